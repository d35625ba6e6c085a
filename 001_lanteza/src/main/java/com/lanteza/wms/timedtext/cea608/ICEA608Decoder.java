/*
 * A CEA-608 decoder exposes the media stream it decodes captions from.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.wms.stream.IMediaStream;

public interface ICEA608Decoder
{
	public IMediaStream getStream();
}
