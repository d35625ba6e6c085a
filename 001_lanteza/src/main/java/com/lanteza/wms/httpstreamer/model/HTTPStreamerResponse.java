/*
 * Adapts an RtmpResponseMessage to the HTTPResponse type used by HTTP streaming, and every setter
 * and getter here delegates to the wrapped message. The constructor stores the message and resets
 * it to minimal headers. toString summarizes the status code, the body length and, for partial
 * responses, one range header value.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerResponse extends HTTPResponse
{

	public HTTPStreamerResponse(RtmpResponseMessage resp)
	{
		super();
		this.resp = resp;
		resp.initHeadersMinimal();
	}

	/**
	 * This method and setForcedContentLength both write the same forced content length on the
	 * message; this one accepts a long.
	 */
	public void setContentLength(long len)
	{
		resp.setForcedContentLength(len);
	}

	public void setProtocolStr(String protocolStr)
	{
		this.resp.setProtocolStr(protocolStr);
	}

	public void setSendHeader(boolean sendHeader)
	{
		this.resp.setSendHeader(sendHeader);
	}

	public boolean isSendHeader()
	{
		return this.resp.isSendHeader();
	}

	public void setSendBody(boolean sendBody)
	{
		this.resp.setSendBody(sendBody);
	}

	public boolean isSendBody()
	{
		return this.resp.isSendBody();
	}

	public void setForcedContentLength(int forcedContentLength)
	{
		this.resp.setForcedContentLength(forcedContentLength);
	}

	public long getForcedContentLength()
	{
		return this.resp.getForcedContentLength();
	}

	@Override
	public String toString()
	{
		String resRangeHdrStr = "";

		// Headers are searched only for a 206 Partial Content response. The first entry whose key
		// matches the fixed name supplies the suffix; otherwise the suffix stays empty.
		if (this.resp.getResponseCode() == 206)
		{
			Map<String, String> hdrs = this.resp.getHeaders();
			Set<Map.Entry<String, String>> entries = hdrs.entrySet();
			Iterator<Map.Entry<String, String>> i = entries.iterator();

			while (i.hasNext())
			{
				Map.Entry<String, String> e = i.next();
				if (JSON.subSequence("", -51 - 50).equals(e.getKey()))
				{
					resRangeHdrStr = Base64.regionMatches(864 / 133, "") + e.getValue();
					break;
				}
			}
		}

		return String.format(JSON.subSequence("", -5 + 16), this.resp.getResponseCode(), this.resp.getBodyLength(), resRangeHdrStr);
	}
}
