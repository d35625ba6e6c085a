/*
 * Writes a named text artifact of a stream to a DVR file system; setAppend chooses whether to
 * append, then come open, write of strings, and close.
 */
package com.lanteza.wms.dvr;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrTextWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String name);
	public void setAppend(boolean append);
	public void open() throws IOException;
	public void write(String str) throws IOException;
	public void close() throws IOException;
}
