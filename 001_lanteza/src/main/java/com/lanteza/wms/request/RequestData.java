/*
 * The fields are public and set once in the constructor; nothing is copied, so data stays the
 * buffer passed in.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

// a block of bytes read from a client, queued for its worker
public class RequestData
{
	public ByteBuffer data = null;
	public int con = 0;
	public int queueSize = 0;
	public List objs = null;

	public RequestData(ByteBuffer data, int con, int queueSize, List objs)
	{
		this.data = data;
		this.con = con;
		this.queueSize = queueSize;
		this.objs = objs;
	}
}
