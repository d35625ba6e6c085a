/*
 * Writes a chunk's bytes to a file under the file system's base path. init names the file, open
 * creates or truncates it, write passes the bytes straight through, and close releases the stream.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a chunk file into a DVR stream container (the name is relative to the container).
 */
public class DvrDefaultChunkWriter implements IDvrChunkWriter
{
	protected IDvrFileSystem fileSystem;
	protected String name;
	protected OutputStream out;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String name)
	{
		this.fileSystem = fileSystem;
		this.name = name;
	}

	public void open() throws IOException
	{
		// There is no append mode, so reopening the same name replaces the chunk. The container
		// directory must already exist, or FileOutputStream throws.
		out = new FileOutputStream(new File(fileSystem.getBasePath(), name));
	}

	public void write(byte[] buf, int off, int len) throws IOException
	{
		out.write(buf, off, len);
	}

	public void close() throws IOException
	{
		if (out != null)
			out.close();
		// Cleared so that a second close does nothing.
		out = null;
	}
}
