/*
 * Three public int fields for a transcoder VOD session, each starting at 0; the class has no logic
 * and nothing here keeps them consistent.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

/*
 * What the manifest needs of a transcoder VOD session: the audio bitrate and the largest frame size of its video outputs
 */
public class HTTPStreamerSmoothStreamerTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	public int audioBitrate = 0;
	public int maxWidth = 0;
	public int maxHeight = 0;
}
