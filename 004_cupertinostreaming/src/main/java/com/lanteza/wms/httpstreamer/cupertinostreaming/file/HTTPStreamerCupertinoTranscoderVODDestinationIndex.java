/*
 * Public fields that HTTPStreamerSessionCupertino.indexTranscoderVOD fills for each usable
 * transcoder output. The empty strings remain when no codec or resolution was found.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerTranscoderVODDestinationIndex;

/*
 * One output of a transcoder VOD session as it appears in the variant playlist
 */
public class HTTPStreamerCupertinoTranscoderVODDestinationIndex implements IHTTPStreamerTranscoderVODDestinationIndex
{
	public String codecStr = "";
	public String resolutionStr = "";
	public boolean addAudioOnlyParam = false;
	public boolean addVideoOnlyParam = false;
	public boolean addKeyFrameOnlyParam = false;
}
