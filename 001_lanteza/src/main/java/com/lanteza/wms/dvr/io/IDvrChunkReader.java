/*
 * Reads one stored chunk as bytes: init binds it to an application, stream, file system and chunk
 * name, then open, length, read and close.
 */
package com.lanteza.wms.dvr.io;

import java.io.IOException;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

public interface IDvrChunkReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String name);
	public String getMediaName();
	public void open() throws IOException;
	public long length() throws IOException;
	public int read(byte[] buf, int off, int len) throws IOException;
	public void close() throws IOException;
}
