/*
 * Looks up fixed-width numbers in a table of equal-sized entries, either in one in-memory array or
 * through one window refilled from a reader. All setters run before the first lookup; in reader
 * mode allocateBuffer must follow setTotalSize and setBufferSize, which size the window. A lookup
 * turns index and field into a byte offset and reloads the window only when that offset falls
 * outside it.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A table of fixed size entries, each holding entrySize / dataSize big-endian numbers of dataSize bytes.
 * The table is either held in memory (setData) or read from a file through a window of bufferSize bytes
 * (setRandomAccessReader, setRandomAccessReaderStartPos, setTotalSize, allocateBuffer).
 */
abstract class FastBufferBase
{
	protected String name = null;
	protected int entrySize = 4;
	protected int dataSize = 4;
	protected byte[] data = null;

	protected IRandomAccessReader reader = null;
	protected long readerStartPos = 0;
	protected int totalSize = 0;
	protected int bufferSize = 65536;
	protected int windowStart = -1;
	protected int windowLen = 0;

	public void setName(String name)
	{
		this.name = name;
	}

	public void setEntrySize(int entrySize)
	{
		this.entrySize = entrySize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public void setData(byte[] data)
	{
		this.data = data;
		this.totalSize = data.length;
		this.windowStart = 0;
		this.windowLen = data.length;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long readerStartPos)
	{
		this.readerStartPos = readerStartPos;
	}

	public void setTotalSize(int totalSize)
	{
		this.totalSize = totalSize;
	}

	public void allocateBuffer()
	{
		// Never larger than the table, so a 1000-byte table gets a 1000-byte array; windowStart -1
		// makes the first lookup load.
		data = new byte[Math.min(bufferSize, totalSize)];
		windowStart = -1;
		windowLen = 0;
	}

	/**
	 * Loads the table's first window ahead of the first lookup.
	 */
	public void generateIndex()
	{
		if (size() > 0)
			readValue(0, 0);
	}

	public int size()
	{
		// Whole entries only: totalSize 10 with entrySize 4 gives 2.
		return entrySize > 0 ? totalSize / entrySize : 0;
	}

	protected long readValue(int index, int field)
	{
		// Example: entrySize 12, dataSize 4, index 3, field 2 gives byte 44.
		int pos = index * entrySize + field * dataSize;
		if (reader == null)
			return BufferUtils.byteArrayToLong(data, pos, dataSize);
		// The window fields and array are shared by all callers, so the test and the refill run
		// under this object's lock.
		synchronized (this)
		{
			if (windowStart < 0 || pos < windowStart || pos + dataSize > windowStart + windowLen)
			{
				// load the window that starts at the entry holding pos
				windowStart = (pos / entrySize) * entrySize;
				// Example: 65536-byte buffer, totalSize 100000, entrySize 8, pos 70000: the window
				// holds bytes 70000 to 99999.
				windowLen = Math.min(data.length, totalSize - windowStart);
				synchronized (reader)
				{
					reader.seek(readerStartPos + windowStart);
					int read = 0;
					while (read < windowLen)
					{
						int len = reader.read(data, read, windowLen - read);
						if (len <= 0)
							break;
						read += len;
					}
				}
			}
			return BufferUtils.byteArrayToLong(data, pos - windowStart, dataSize);
		}
	}
}
