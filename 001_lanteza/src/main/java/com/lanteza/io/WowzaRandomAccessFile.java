package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The RandomAccessFile the media readers and writers open. A mode that RandomAccessFile knows is
 * taken as it is; any other opens the file for reading and writing where it may be written, else
 * for reading.
 */
public class WowzaRandomAccessFile extends RandomAccessFile
{
	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, openMode(file, mode));
	}

	private static String openMode(File file, String mode)
	{
		if (mode != null && (mode.equals("r") || mode.equals("rw") || mode.equals("rws") || mode.equals("rwd")))
			return mode;
		return (file.exists() ? file.canWrite() : file.getAbsoluteFile().getParentFile() != null && file.getAbsoluteFile().getParentFile().canWrite()) ? "rw" : "r";
	}
}
