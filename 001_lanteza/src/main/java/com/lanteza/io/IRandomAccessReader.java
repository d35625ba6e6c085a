/*
 * Declares the reader lifecycle: init with the application instance, the stream and the name
 * parts, then open, then seek and read against a file pointer, then close. The metadata calls
 * (exists, lastModified, length, getPath) describe the underlying source.
 */
package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

/**
 * Random access to the bytes of a media source (local file, HTTP, cache). The class to use is named in the
 * configuration and made by RandomAccessReaderFactory.
 */
public interface IRandomAccessReader
{
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String mediaExtension);

	public void open() throws IOException;

	public void close() throws IOException;

	public boolean isOpen();

	public long getFilePointer();

	public void seek(long pos);

	public int read(byte[] buffer, int off, int len);

	/**
	 * Reading direction (1 forward, -1 backward), a hint for read ahead.
	 */
	public int getDirecton();

	/**
	 * The methods are spelled getDirecton and setDirecton; implementations must use that spelling
	 * to satisfy the interface.
	 */
	public void setDirecton(int direction);

	public String getBasePath();

	public String getMediaName();

	public String getMediaExtension();

	public String getPath();

	public boolean exists();

	public long lastModified();

	public long length();
}
