/*
 * Four calls: give it a reader, queue requests that say where each result lands in a caller
 * buffer, then flush to perform them.
 */
package com.lanteza.io;

/**
 * Collects read requests (file offset, length, target buffer) and carries them out with few large reads.
 */
public interface IRandomAccessReadOptimizer
{
	public void setReader(IRandomAccessReader reader);

	public IRandomAccessReader getReader();

	public void addRequest(long seekOffset, int readLength, byte[] buffer, int bufferOffset);

	public void flushReads();
}
