/*
 * Receives what is read from a ShoutCast stream: AAC codec configuration and AAC frames with their
 * buffer offsets, and MP3 frames with frequency, samples per frame and channels. It also gets the
 * header and metadata maps and a call to trim.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.wms.media.aac.AACFrame;
import java.util.Map;

public interface IShoutCastFrameReceiver
{
	public void onCodecConfigAAC(AACFrame aacFrame, byte[] buffer, long bufferOffset);
	public void onFrameAAC(AACFrame aacFrame, byte[] buffer, long bufferOffset);
	public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] buffer, byte[] dataBufferHeader, byte[] mpegTrailer);
	public void onHeaderData(Map<String, String> headerData);
	public void onMetaData(Map<String, String> metaData);
	public void onTrim();
}
