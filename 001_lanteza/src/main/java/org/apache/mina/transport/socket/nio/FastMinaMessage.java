/*
 * Holds a list of buffers and a byte count supplied by the caller; SocketFilterChain counts that
 * size for a queued write, and SocketIoProcessor hands the list to one gathering write.
 */
package org.apache.mina.transport.socket.nio;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * A message sent as a list of buffers (header and body parts) in one gathering write,
 * without copying them into one buffer. It rides as the extra of a one-byte placeholder
 * buffer (ByteBuffer.setExtra); SocketIoProcessor writes the list in its place.
 */
public class FastMinaMessage
{
	private List<ByteBuffer> bufList = null;
	private int size = 0;

	public FastMinaMessage(List<ByteBuffer> bufList, int size)
	{
		this.bufList = bufList;
		this.size = size;
	}

	public List<ByteBuffer> getBufList()
	{
		return bufList;
	}

	public int getSize()
	{
		return size;
	}
}
