/*
 * Turns raw bytes arriving on a media caster session into MediaCasterMessage objects for the rest
 * of the filter chain, logging on construction and on every call.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter
{

	public MediaCasterDecoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(JSON.subSequence("", 73 - 22));
	}
	
	/**
	 * Always answers OK, so the demux codec picks this decoder for every incoming buffer.
	 */
	public MessageDecoderResult decodable(IoSession session,ByteBuffer in)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.regionMatches(39 - 28, ""));
		
		return MessageDecoderResult.OK;
	}

	/**
	 * Copies the buffer's bytes, up to its limit, into one new array, wraps that array in a single
	 * MediaCasterMessage, and hands it downstream, so each call produces exactly one message.
	 */
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.regionMatches(38 + 20, ""));
		
		MediaCasterMessage req = new MediaCasterMessage();
		byte[] data = new byte[in.limit()];
		in.get(data);
		req.setMessage(data);
		out.write(req);
		
		return MessageDecoderResult.OK;
	}

}
