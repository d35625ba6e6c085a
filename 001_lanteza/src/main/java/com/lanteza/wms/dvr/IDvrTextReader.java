/*
 * Reads a named text artifact of a stream from a DVR file system: init names it and exists checks
 * for it, then open, length, read into a char buffer, and close.
 */
package com.lanteza.wms.dvr;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrTextReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String name);
	public boolean exists();
	public void open() throws IOException;
	public long length() throws IOException;
	public int read(char[] buf, int off, int len) throws IOException;
	public void close() throws IOException;
}
