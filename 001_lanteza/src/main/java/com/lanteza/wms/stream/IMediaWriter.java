/*
 * Writer that receives a stream's packets as separate lists of audio, video and data buffers with
 * timecodes, lengths, sources and extra values, plus reset and finish flags.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFData;
import java.util.List;

public interface IMediaWriter
{
	public long getDuration();
	public void putMetaData(String key, AMFData value);
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream stream);
	public void setVersionFile(boolean versionFile);
	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame);
	public void writePackets(List audioBuffers, List videoBuffers, List dataBuffers, List timecodes, List lengths, List sources, List aux, boolean reset, boolean finish);
}
