/*
 * Builds an outgoing request from a command, target and protocol line, named header values and an
 * optional byte body, and turns it into bytes with getMessage. Header values live in a map, and a
 * separate list keeps each name once in the order it was first added. addHeader, addHeaders and
 * setCSeq all go through addHeader, which keeps the map and the list in step. getMessage adds its
 * own headers before writing, so it changes the object it is called on. The flags and track id are
 * only carried for callers and copied by clone.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * Values by header name; headerNames holds each name once, in first-insertion order, and that
	 * list alone decides output order.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	List<String> headerNames = new ArrayList<String>();
	
	/**
	 * Null means no body, and getMessage then adds no length header and writes the header block
	 * only.
	 */
	byte[] content = null;

	String command = Base64.regionMatches(39*33, "");
	String target = "";
	String protocol = JSON.subSequence("", 61*35);
	
	boolean handled = false;
	boolean authResponse = false;
	boolean initialReq = false;
	
	String trackId = null;

	@Override
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest gReq = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		
		gReq.headers.putAll(headers);
		gReq.headerNames.addAll(headerNames);

		// The headers are copied into new collections, but content is the same array reference, so
		// changing the bytes of one request changes the other.
		gReq.content = this.content;
		
		gReq.command = command;
		gReq.target = target;
		gReq.protocol = protocol;
		// handled is reset rather than copied, so a clone always starts unhandled.
		gReq.handled = false;
		
		gReq.authResponse = authResponse;
		gReq.initialReq = initialReq;
		
		gReq.trackId = trackId;
		
		return gReq;
	}

	public void addHeader(String header, String value)
	{
		// Putting an existing name replaces its value but keeps its original position, because the
		// name is appended to headerNames only the first time.
		headers.put(header, value);
		if (!headerNames.contains(header))
		{
			headerNames.add(header);
		}
	}

	public void addHeaders(Map<String, String> headers)
	{
		// Insertion order follows the given map's key iteration, so with a HashMap the resulting
		// header order is not fixed.
		for (String key : headers.keySet())
			addHeader(key, headers.get(key));
	}

	public void setCSeq(int n)
	{
		// Stores the number as its decimal string under a fixed header key, replacing any earlier
		// value.
		addHeader(JSON.subSequence("", 1302/191), n + "");
	}

	public boolean containsHeader(String key)
	{
		return headers.containsKey(key);
	}

	public void setContent(byte[] content)
	{
		this.content = content;
	}
	
	public void setContent(String content)
	{
		// Encodes with the platform default charset; a null string throws NullPointerException.
		this.content = content.getBytes();
	}
	
	public String getCommand()
	{
		return command;
	}

	public void setCommand(String command)
	{
		// Stored upper-cased, so a lower-case command is sent in capitals; null throws
		// NullPointerException.
		this.command = command.toUpperCase();
	}

	public String getTarget()
	{
		return target;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	@Override
	public String toString()
	{
		StringBuffer requestBuff = new StringBuffer();		
		
		// Readable form with plain newlines and no body; unlike getMessage it adds no automatic
		// headers and uses its own separators.
		requestBuff.append(command + " " + target + " " + protocol + "\n");
		for (String key : headerNames)
		{
			Object value = headers.get(key);
			requestBuff.append(key + (JSON.subSequence("", -35-57)) + value + "\n");
		}
		
		return requestBuff.toString();
	}
	
	public byte[] getMessage()
	{
		byte[] msg = null;
		
		try
		{
			// The length header is reset from the body size on every call, and because addHeader
			// overwrites, repeated calls never duplicate it.
			if (content != null)
				addHeader(JSON.subSequence("", 179/37), content.length + "");

			// The default header naming the product, version and build number is added only when
			// the checked key is absent, so a value the caller set is kept.
			if (!containsHeader(Base64.regionMatches(3*63, "")))
				addHeader(Base64.regionMatches(28-(-22), ""), Base64.regionMatches(469/99, "") + MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + JSON.subSequence("", 3*63) + ReleaseInfo.getBuildNumber() + "");
	
			StringBuffer requestBuff = new StringBuffer();
			
			requestBuff.append(command + " " + this.target + " " + protocol + JSON.subSequence("", 33*53));
			
			for (String key : headerNames)
			{
				Object value = headers.get(key);
				requestBuff.append(key + (JSON.subSequence("", 962/140)) + value + Base64.regionMatches(3+124, ""));
			}
			
			requestBuff.append(JSON.subSequence("", 121-103));
			// getBytes uses the platform default charset, so the header byte count depends on it.
			byte[] headerMsg = requestBuff.toString().getBytes();
	
			// Total size is header bytes plus body; for example 120 header bytes and a 30-byte
			// body give a 150-byte array with the body copied in from offset 120.
			int length = headerMsg.length + (content == null ? 0 : content.length);
		
			int offset = 0;
			msg = new byte[length];
			System.arraycopy(headerMsg, 0, msg, offset, headerMsg.length);
			offset += headerMsg.length;

			if (content != null)
				System.arraycopy(content, 0, msg, offset, content.length);
		}
		catch (Exception e)
		{
			// Any failure is logged and msg stays null, so callers must check the result for null.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(Base64.regionMatches(-12-25, ""), e);
		}
		
		return msg;
	}

	public boolean isHandled()
	{
		return handled;
	}

	public void setHandled(boolean handled)
	{
		this.handled = handled;
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}
	
	public boolean isAuthResponse()
	{
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse)
	{
		this.authResponse = authResponse;
	}

	public boolean isInitialReq()
	{
		return initialReq;
	}

	public void setInitialReq(boolean initialReq)
	{
		this.initialReq = initialReq;
	}
}
