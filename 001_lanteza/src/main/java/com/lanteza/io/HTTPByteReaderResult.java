/*
 * Plain data holder with public fields; status defaults to 500 and buffer to null until something
 * sets them.
 */
package com.lanteza.io;

/**
 * Answer to an HTTPByteReader request: the status, and the response bytes whose body starts at headerLength.
 */
public class HTTPByteReaderResult
{
	public int status = 500;
	public long contentLength = 0;
	public long headerLength = 0;
	public byte[] buffer = null;
}
