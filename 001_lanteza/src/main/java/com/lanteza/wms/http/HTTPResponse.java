/*
 * Adapts an RtmpResponseMessage to IHTTPResponse by passing header, status and output calls
 * straight through, and keeps its own flag for whether the response answers a HEAD request.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

public class HTTPResponse implements IHTTPResponse
{
	protected RtmpResponseMessage resp = null;
	private boolean headResponse = false;

	/**
	 * Leaves resp null, so resp must be set, by a subclass through the protected field, before any
	 * delegating method is used.
	 */
	public HTTPResponse()
	{
	}

	public HTTPResponse(RtmpResponseMessage resp)
	{
		this.resp = resp;
	}

	public void setHeader(String name, String value)
	{
		resp.setHeader(name, value);
	}

	public void removeHeader(String name)
	{
		resp.removeHeader(name);
	}

	public void setResponseCode(int code)
	{
		resp.setResponseCode(code);
	}

	public OutputStream getOutputStream()
	{
		return resp.getOutputStream();
	}

	public int getHeaderSize()
	{
		return resp.getHeaderSize();
	}

	public boolean isHeadResponse()
	{
		return headResponse;
	}

	public void setHeadResponse(boolean headResponse)
	{
		this.headResponse = headResponse;
	}
}
