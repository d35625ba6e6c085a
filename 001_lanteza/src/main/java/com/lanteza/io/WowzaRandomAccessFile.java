/*
 * Adds nothing to RandomAccessFile; the constructor passes file and mode straight through, so mode
 * must be one of r, rw, rws or rwd.
 */
package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

/**
 * The RandomAccessFile the media readers and writers open, in the mode their caller gives.
 */
public class WowzaRandomAccessFile extends RandomAccessFile
{
	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, mode);
	}
}
