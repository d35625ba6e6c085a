/*
 * Reads a chunk as raw bytes from a file under the file system's base path, opened read-only. init
 * must come before open, and open before read.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Reads a chunk file of a DVR stream container (the name is relative to the container).
 */
public class DvrDefaultChunkReader implements IDvrChunkReader
{
	protected IDvrFileSystem fileSystem;
	protected String name;
	protected RandomAccessFile file;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String name)
	{
		this.fileSystem = fileSystem;
		this.name = name;
	}

	public String getMediaName()
	{
		return name;
	}

	public void open() throws IOException
	{
		file = new RandomAccessFile(new File(fileSystem.getBasePath(), name), "r");
	}

	public long length() throws IOException
	{
		// Before open, the size comes from the file on disk, which is 0 when the file doesn't
		// exist.
		return file != null ? file.length() : new File(fileSystem.getBasePath(), name).length();
	}

	public int read(byte[] buf, int off, int len) throws IOException
	{
		return file.read(buf, off, len);
	}

	public void close() throws IOException
	{
		if (file != null)
			file.close();
		// Clearing the field means a second close does nothing, and length falls back to the file
		// on disk.
		file = null;
	}
}
