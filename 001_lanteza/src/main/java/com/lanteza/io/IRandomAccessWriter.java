/*
 * Single write method: len bytes from writeOffset go to outs, framed with chunkSize and cid.
 */
package com.lanteza.io;

import com.lanteza.util.IFasterByteArrayOutputStream;

/**
 * A source whose bytes can be written straight to an output stream as RTMP chunked message body
 * (see IFasterByteArrayOutputStream.write).
 */
public interface IRandomAccessWriter
{
	public int write(IFasterByteArrayOutputStream outs, int writeOffset, int len, int chunkSize, int cid);
}
