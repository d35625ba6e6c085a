/*
 * Produces a recording file name by passing the record's base file path to FileUtils.versionFile
 * and returning that File's absolute path; errors are logged and yield null.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

@Deprecated
public class LiveStreamRecordSimpleFileVersionDelegate implements ILiveStreamRecordFileVersionDelegate {

    private static final Class<LiveStreamRecordSimpleFileVersionDelegate> logClass = LiveStreamRecordSimpleFileVersionDelegate.class;

    @Override
    public String getFilename(ILiveStreamRecord liveStreamRecord){
        return createFileName(liveStreamRecord.getBaseFilePath());
    }

    /**
     * The returned path comes from the same File object given to versionFile, so it is srcPathStr
     * resolved to an absolute path. A null srcPathStr makes the File constructor throw, which is
     * caught and gives null.
     */
    protected String createFileName(String srcPathStr) {
        String fileName = null;
        try {

            File f = new File(srcPathStr);
            FileUtils.versionFile(f);
            fileName = f.getAbsolutePath();
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(101 - 26, ""), e);
        }
        return fileName;
    }
}
