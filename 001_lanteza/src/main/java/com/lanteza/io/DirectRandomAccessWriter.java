/*
 * Writes bytes into a media file that the stream resolves at init, through a RandomAccessFile that
 * open creates and close releases. randomFileLock guards the handle, so writes, seeks and reopen
 * from different threads do not overlap. With no file open, write and seek do nothing and
 * getFilePointer returns 0. Write failures are logged rather than thrown, so callers never see
 * them.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class DirectRandomAccessWriter implements IRandomAccessWriter2
{
	private final static Class<DirectRandomAccessWriter> logClass = DirectRandomAccessWriter.class;
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Held for every use of randomFile, so close cannot release the handle during a write.
	 */
	protected Object randomFileLock = new Object();	
	protected int direction = 1;
	/**
	 * Set after the first seek failure is logged and never cleared, so later seek failures are
	 * silent.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	
	public DirectRandomAccessWriter()
	{
	}

	/**
	 * Must precede open and the file queries. The target comes from the stream's file lookup for
	 * the given prefix, extension and query string, and fullPath keeps the absolute path for open.
	 */
	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaPrefix, String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaPrefix;
		this.mediaExtension = mediaExtension;
			
		// Get file for read based on the stream configuration.
		file = stream.getStreamFileForRead(mediaPrefix, mediaExtension, stream.getQueryStr());
		fullPath = file.getAbsolutePath();
	}

	/**
	 * Returns 0 both when nothing is open and on error, which looks the same as offset 0.
	 */
	@Override
	public long getFilePointer()
	{
		try
		{
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					return randomFile.getFilePointer();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 1390 / 204), e);
		}
		return 0;
	}

	/**
	 * Negative targets clamp to 0. Seeking past the end does not grow the file, but a later write
	 * there extends it.
	 */
	@Override
	public void seek(long pos)
	{
		try
		{
			if (pos < 0)
				pos = 0;
			
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					randomFile.seek(pos);
			}
		}
		catch (Exception e)
		{
			if (!sentSeekError)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(83 + 61, "") + mediaName + Base64.regionMatches(366 / 56, ""), e);
				sentSeekError = true;
			}
		}
	}

	/**
	 * Writes the whole range in one RandomAccessFile.write call, which either writes all len bytes
	 * or throws. The exception is logged and swallowed, so the caller cannot detect a failed
	 * write.
	 */
	@Override
	public void write(byte[] buffer, int off, int len)
	{
		try
		{
			synchronized (randomFileLock)
			{
				if (randomFile != null)
					randomFile.write(buffer, off, len);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(27 - 24, ""), e);
		}
	}

	/**
	 * Closes any current handle first. The nested close reenters the same lock.
	 */
	@Override
	public void open() throws IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				close();
			
			randomFile = new WowzaRandomAccessFile(new File(fullPath), JSON.subSequence("", 25 + 78));
		}
	}

	@Override
	public void close() throws IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				randomFile.close();
			randomFile = null;
		}
	}

	@Override
	public boolean isOpen()
	{
		synchronized (randomFileLock)
		{
			return randomFile != null;
		}
	}

	@Override
	public int getDirecton()
	{
		return direction;
	}

	@Override
	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	@Override
	public String getBasePath()
	{
		return basePath;
	}

	@Override
	public String getMediaName()
	{
		return mediaName;
	}

	@Override
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	@Override
	public boolean exists()
	{
		return file.exists();
	}

	@Override
	public long lastModified()
	{
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(111 + 50, ""), e);
		}
		return 0;
	}

	@Override
	public long length()
	{
		// Taken from the filesystem, so it shows bytes already written through the handle.
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(262 / 47, ""), e);
		}
		return 0;
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}

	public void setClientIOTracker(IOPerformanceCounter counter)
	{
		clientIOPerformanceCounter = counter;
	}

	public void setStreamIOTracker(IOPerformanceCounter counter)
	{
		streamIOPerformanceCounter = counter;
	}	
}
