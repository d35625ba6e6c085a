/*
 * Adapts the inherited template file namer to IStreamRecorder by passing it the recorder's base
 * path, stream name, start time, segment number and version flag.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.livestreamrecord.model.LiveStreamRecordFileVersionDelegate;

// file names from the file template (stream name, base name, segment number, times), versioned
public class StreamRecorderFileVersionDelegate extends LiveStreamRecordFileVersionDelegate implements IStreamRecorderFileVersionDelegate
{
	public String getFilename(IStreamRecorder recorder)
	{
		return createFileName(recorder.getBaseFilePath(), recorder.getStreamName(), recorder.getStartTime(), recorder.getSegmentNumber(), recorder.isVersionFile());
	}
}
