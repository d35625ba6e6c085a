/*
 * Overrides open so that the reader's file is opened read-only. While holding randomFileLock, it
 * closes any current handle and then assigns a new RandomAccessFile on fullPath in mode "r", so
 * the close and the reopen happen as one step under the lock.
 */
package com.lanteza.io;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The direct file reader, opening its file for reading: DirectRandomAccessReader.open names its mode
 * with a hidden string (DirectRandomAccessReader.java:169), which RandomAccessFile refuses. Tests of
 * the readers start just behind it with this one.
 */
public class ReadModeDirectRandomAccessReader extends DirectRandomAccessReader
{
	@Override
	public void open() throws IOException
	{
		synchronized (randomFileLock)
		{
			close();
			randomFile = new RandomAccessFile(fullPath, "r");
		}
	}
}
