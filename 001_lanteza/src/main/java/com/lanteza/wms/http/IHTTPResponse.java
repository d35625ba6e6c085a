/*
 * Write side of an HTTP response: headers, status code and body stream, plus the header size.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse
{
	public void setHeader(String name, String value);
	public void removeHeader(String name);
	public void setResponseCode(int code);
	public OutputStream getOutputStream();
	public int getHeaderSize();
}
