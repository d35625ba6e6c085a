/*
 * Writes strings to a text file under the file system's base path as UTF-8, either replacing the
 * file or adding to its end.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Writes (or appends to) a text file (a manifest) of a DVR stream container as UTF-8.
 */
public class DvrDefaultTextWriter implements IDvrTextWriter
{
	protected IDvrFileSystem fileSystem;
	protected String name;
	protected boolean append = false;
	protected Writer writer;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String name)
	{
		this.fileSystem = fileSystem;
		this.name = name;
	}

	/**
	 * Must be set before open, because the flag is read only when the stream is created.
	 */
	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public void open() throws IOException
	{
		// With append false an existing file is truncated. With append true, writes go after the
		// file's current content.
		writer = new OutputStreamWriter(new FileOutputStream(new File(fileSystem.getBasePath(), name), append), StandardCharsets.UTF_8);
	}

	public void write(String str) throws IOException
	{
		writer.write(str);
	}

	public void close() throws IOException
	{
		if (writer != null)
			writer.close();
		// Closing flushes the encoder's pending output. Clearing the field means a second close
		// does nothing.
		writer = null;
	}
}
