/*
 * Collects written bytes as an ordered list of buffer slices. Ordinary writes are copied into a
 * current block, while reference writes add the caller's array itself. flushBlock seals the
 * block's used part before anything else is appended, which keeps the list in write order for
 * getBuffers, toByteArray and encrypt.
 */
package com.lanteza.util;

import com.lanteza.wms.request.IRTMPEncrypt;

import org.apache.mina.common.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Byte array output stream that grows by adding blocks (no copying of what is written) and can hold references.
 */
public class FasterByteArrayOutputStream extends IFasterByteArrayOutputStream implements IFasterByteArrayWriteReference
{
	private final int blockSize;
	private List<ByteBuffer> buffers = new ArrayList<ByteBuffer>();
	private byte[] block = null;
	private int blockStart = 0;
	private int blockPos = 0;
	private int size = 0;

	public FasterByteArrayOutputStream()
	{
		this(8192);
	}

	public FasterByteArrayOutputStream(int blockSize)
	{
		this.blockSize = Math.max(blockSize, 16);
	}

	// closes the filled part of the current block into the buffer list
	private void flushBlock()
	{
		if (block != null && blockPos > blockStart)
		{
			buffers.add(ByteBuffer.wrap(block, blockStart, blockPos - blockStart).slice());
			blockStart = blockPos;
		}
	}

	private void ensure(int len)
	{
		// A write is never split across blocks: with 8192-byte blocks and 8000 used, a 500-byte
		// write starts a new block and the old tail stays unused.
		if (block == null || block.length - blockPos < len)
		{
			flushBlock();
			block = new byte[Math.max(blockSize, len)];
			blockStart = 0;
			blockPos = 0;
		}
	}

	public void write(int b)
	{
		ensure(1);
		block[blockPos++] = (byte)b;
		size++;
	}

	public void write(byte[] buf, int off, int len)
	{
		if (len <= 0)
			return;
		ensure(len);
		System.arraycopy(buf, off, block, blockPos, len);
		blockPos += len;
		size += len;
	}

	public void write(byte[] buf, int off, int len, boolean byReference)
	{
		if (!byReference)
		{
			write(buf, off, len);
			return;
		}
		if (len <= 0)
			return;
		// The block's pending bytes must be sealed first, or they would end up after the
		// referenced bytes.
		flushBlock();
		buffers.add(ByteBuffer.wrap(buf, off, len).slice());
		size += len;
	}

	public int write(byte[] buf, int off, int len, int messageOffset, int chunkSize, int cid)
	{
		int written = 0;
		int end = off + len;
		while (off < end)
		{
			// Example: 300 bytes, messageOffset 0, chunkSize 128, cid 3 writes 128 bytes, 0xC3,
			// 128 bytes, 0xC3, 44 bytes and returns 302. Ids from 64 take a second byte holding
			// cid minus 64.
			if (messageOffset > 0 && chunkSize > 0 && messageOffset % chunkSize == 0)
			{
				if (cid >= 64)
				{
					write(0xC0);
					write((cid - 64) & 0xff);
					written += 2;
				}
				else
				{
					write((cid & 0xff) | 0xC0);
					written += 1;
				}
			}
			int part = end - off;
			if (chunkSize > 0)
				part = Math.min(part, chunkSize - (messageOffset % chunkSize));
			write(buf, off, part);
			off += part;
			messageOffset += part;
			written += part;
		}
		return written;
	}

	// works on a copy: referenced buffers belong to the caller
	public void encrypt(IRTMPEncrypt encrypter, boolean skipFirstByte)
	{
		byte[] data = toByteArray();
		int skip = skipFirstByte ? Math.min(1, data.length) : 0;
		encrypter.encrypt(data, skip, data.length - skip);
		// Referenced slices are dropped, and the encrypted copy is written back as one block.
		reset();
		write(data, 0, data.length);
	}

	public int size()
	{
		return size;
	}

	public void reset()
	{
		buffers.clear();
		block = null;
		blockStart = 0;
		blockPos = 0;
		size = 0;
	}

	public List<ByteBuffer> getBuffers()
	{
		// Seals pending bytes so they appear in the list; later writes continue in the same block
		// as a new slice.
		flushBlock();
		List<ByteBuffer> list = new ArrayList<ByteBuffer>();
		for (ByteBuffer buffer : buffers)
			list.add(buffer.duplicate());
		return list;
	}

	public byte[] toByteArray()
	{
		byte[] data = new byte[size];
		int pos = 0;
		for (ByteBuffer buffer : getBuffers())
		{
			int len = buffer.remaining();
			buffer.get(data, pos, len);
			pos += len;
		}
		return data;
	}

	public ByteBuffer toByteBuffer()
	{
		return ByteBuffer.wrap(toByteArray());
	}
}
