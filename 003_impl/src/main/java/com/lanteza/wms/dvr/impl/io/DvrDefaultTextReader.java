/*
 * Opens a text file under the file system's base path as a UTF-8 character stream. exists asks the
 * file system using the relative name, while open and length go to the file directly.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reads a text file (a manifest) of a DVR stream container as UTF-8.
 */
public class DvrDefaultTextReader implements IDvrTextReader
{
	protected IDvrFileSystem fileSystem;
	protected String name;
	protected Reader reader;

	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String name)
	{
		this.fileSystem = fileSystem;
		this.name = name;
	}

	public boolean exists()
	{
		return fileSystem.exists(name);
	}

	public void open() throws IOException
	{
		reader = new InputStreamReader(new FileInputStream(new File(fileSystem.getBasePath(), name)), StandardCharsets.UTF_8);
	}

	public long length() throws IOException
	{
		// The length is in bytes, not characters, so for multi-byte UTF-8 text it is larger than
		// the number of chars that read returns.
		return new File(fileSystem.getBasePath(), name).length();
	}

	public int read(char[] buf, int off, int len) throws IOException
	{
		return reader.read(buf, off, len);
	}

	public void close() throws IOException
	{
		if (reader != null)
			reader.close();
		// Cleared so that a second close does nothing.
		reader = null;
	}
}
