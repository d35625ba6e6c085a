/*
 * Registers one decoder class and one encoder class with MINA's demuxing factory, which builds its
 * codec from them. Registration happens in the constructor, so every new factory has both.
 */
package com.lanteza.wms.server;

import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;

/**
 * Codec of the streaming host ports: decodes requests with RtmpRequestDecoder, encodes responses with RtmpResponseEncoder.
 */
public class RtmpServerProtocolCodecFactory extends DemuxingProtocolCodecFactory
{
	public RtmpServerProtocolCodecFactory()
	{
		super.register(RtmpRequestDecoder.class);
		super.register(RtmpResponseEncoder.class);
	}
}
