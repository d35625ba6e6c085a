/*
 * Plain holder of a byte range with public fields; AMFObj always stores a fresh copy with offset
 * 0.
 */
package com.lanteza.wms.amf;

/*
 * bytes of one received RTMP chunk
 */
public class AMFObjChunk
{
	public byte[] buffer;
	public int offset;
	public int len;

	public AMFObjChunk(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}
}
