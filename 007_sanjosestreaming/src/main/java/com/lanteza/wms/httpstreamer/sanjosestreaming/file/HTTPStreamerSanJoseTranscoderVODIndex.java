/*
 * Holds two public integers, maxWidth and maxHeight, that start at 0; it implements the transcoder
 * VOD index interface with no methods of its own.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODIndex;

/*
 * What the F4M manifest needs of a transcoder VOD session: the largest frame size of its video outputs
 */
public class HTTPStreamerSanJoseTranscoderVODIndex implements IHTTPStreamerTranscoderVODIndex
{
	public int maxWidth = 0;
	public int maxHeight = 0;
}
