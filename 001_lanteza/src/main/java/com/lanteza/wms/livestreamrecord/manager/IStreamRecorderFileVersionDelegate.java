/*
 * Chosen per recorder through getFileVersionDelegate; the name is built only from the recorder
 * passed in.
 */
package com.lanteza.wms.livestreamrecord.manager;

// names the file each segment of a stream recorder is written to
public interface IStreamRecorderFileVersionDelegate
{
	public String getFilename(IStreamRecorder recorder);
}
