/*
 * Lets callers use FastIntBuffer or FastIntDirect interchangeably. Unlike IFastLongBuffer it lacks
 * generateIndex, though both classes inherit that method from FastBufferBase.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * A table of int values (see FastBufferBase); get(index, field) is field number field of entry number index.
 */
public interface IFastIntBuffer
{
	public void setName(String name);

	public void setEntrySize(int entrySize);

	public void setDataSize(int dataSize);

	public void setData(byte[] data);

	public void setBufferSize(int bufferSize);

	public void setRandomAccessReader(IRandomAccessReader reader);

	public void setRandomAccessReaderStartPos(long pos);

	public void setTotalSize(int totalSize);

	public void allocateBuffer();

	public int get(int index, int field);
}
