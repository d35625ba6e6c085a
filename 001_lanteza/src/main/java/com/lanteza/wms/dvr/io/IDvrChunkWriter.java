/*
 * Writes one chunk's bytes to a DVR file system: init names the chunk, then open, write byte
 * ranges, and close.
 */
package com.lanteza.wms.dvr.io;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface IDvrChunkWriter
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String name);
	public void open() throws IOException;
	public void write(byte[] buf, int off, int len) throws IOException;
	public void close() throws IOException;
}
