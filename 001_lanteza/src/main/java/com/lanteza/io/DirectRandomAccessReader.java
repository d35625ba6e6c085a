/*
 * Reads bytes from a media file that the stream picks at init, through a RandomAccessFile that
 * open creates and close releases. Every use of that handle holds randomFileLock, so seek,
 * getFilePointer, read and open/close from different threads never overlap on it. Before open or
 * after close there is no handle, so calls return 0 or do nothing instead of failing. Each read
 * passes its byte count to the optional stream and client performance counters and adds to the
 * running read statistics.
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

public class DirectRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected File file = null;
	protected RandomAccessFile randomFile = null;
	/**
	 * Held whenever randomFile is read or used, so close cannot null or close the handle while
	 * another thread is partway through a read or seek.
	 */
	protected Object randomFileLock = new Object();	
	protected int direction = 1;
	/**
	 * Set once the first seek failure has been logged and never cleared here, so later seek
	 * failures on this instance produce no log.
	 */
	protected boolean sentSeekError = false;
	protected IOPerformanceCounter streamIOPerformanceCounter = null;
	protected IOPerformanceCounter clientIOPerformanceCounter = null;
	/**
	 * Open and close reset readCount to zero, while readBytes keeps growing across reopens.
	 */
	protected long readCount = 0L;
	protected long readBytes = 0L;
	
	public DirectRandomAccessReader()
	{
	}

	/**
	 * Must run before open, exists, lastModified or length, since those use file or fullPath. The
	 * stream resolves the file from prefix, extension and its own query string, and fullPath keeps
	 * the absolute path that open reopens.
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
	 * Returns 0 both when nothing is open and when the query throws, so callers cannot tell either
	 * case from a real offset of 0.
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
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.subSequence("", -5 - 45), e);
		}
		return 0;
	}

	@Override
	public void seek(long pos)
	{
		try
		{
			// Negative targets are clamped to the start, because RandomAccessFile.seek throws for
			// them.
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
			// Only the first failure is logged, with the exception text and its top stack frame
			// folded into the message.
			if (!sentSeekError)
			{
				String traceStr = JSON.subSequence("", 29 + 113);

				Throwable t = e;
				if (t != null)
				{
					StackTraceElement ste[] = t.getStackTrace();
					if (ste != null && ste.length > 0)
						traceStr = ste[0].getClassName() + "" + ste[0].getMethodName() + "" + ste[0].getFileName() + "" + ste[0].getLineNumber() + "";
					traceStr = t.toString() + Base64.regionMatches(25 * 59, "") + traceStr + "";
				}

				WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.subSequence("", 13 * 51) + mediaName + "" + traceStr + Base64.regionMatches(1191 / 238, ""), e);
				sentSeekError = true;
			}
		}
	}

	/**
	 * Fills up to len bytes at off by looping over partial reads and returns the count actually
	 * read. Failures are logged and reported as 0.
	 */
	@Override
	public int read(byte[] buffer, int off, int len)
	{
		try
		{
			long filePosition = 0;
			long fileSize = 0;
			
			// Position and length are captured once under the lock and serve as the loop's end, so
			// bytes appended during the call are not read by it.
			synchronized (randomFileLock)
			{
				if (randomFile != null)
				{
					filePosition = randomFile.getFilePointer();
					fileSize = randomFile.length();
				}
			}

			// Covers both no open file and an empty file: the method returns 0 without touching
			// the counters or statistics.
			if (fileSize <= 0)
				return 0;
			
			int readSize = 0;
			int bufferLen = len;
			
			// Example: len 100, length 250, position 200. The first pass reads 50, then 200 + 50
			// is not below 250, so the loop stops and returns 50.
			do
			{
				int bytesRead = 0;
				synchronized (randomFileLock)
				{
					if (randomFile != null)
						bytesRead = randomFile.read(buffer, off + readSize, bufferLen);
				}
				
				if (bytesRead > 0)
				{
					readSize += bytesRead;
					bufferLen -= bytesRead;
				}
				else
				{
					break;
				}
				
			}while (bufferLen > 0 && (filePosition + readSize) < fileSize);

			// The counters get the bytes actually read, which can be fewer than len.
			if (streamIOPerformanceCounter!=null)
				streamIOPerformanceCounter.incrementFileIn(readSize);
			if (clientIOPerformanceCounter!=null)
				clientIOPerformanceCounter.incrementFileIn(readSize);
			
			readCount++;
			readBytes += readSize;
			
			return readSize;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.regionMatches(-24 - -11, ""), e);
		}

		return 0;
	}

	/**
	 * Closes any current handle first. The nested close takes the same lock again, which Java's
	 * reentrant monitors allow. The new handle starts at offset 0.
	 */
	@Override
	public void open() throws IOException
	{
		synchronized (randomFileLock)
		{
			if (randomFile != null)
				close();
			
			randomFile = new WowzaRandomAccessFile(new File(fullPath), "");
			readCount = 0;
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
			readCount = 0;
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
		// Returns 0 on failure, which is also what File.lastModified gives for a missing file.
		try
		{
			return file.lastModified();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(JSON.subSequence("", -42 - -19), e);
		}
		return 0;
	}

	@Override
	public long length()
	{
		// Length comes from the filesystem through File, not the open handle, so it works without
		// open.
		try
		{
			return file.length();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DirectRandomAccessReader.class).error(Base64.regionMatches(517 / 133, ""), e);
		}
		return 0;
	}

	@Override
	public String getPath()
	{
		return fullPath;
	}

	@Override
	public void setClientIOTracker(IOPerformanceCounter counter)
	{
		clientIOPerformanceCounter = counter;
	}

	@Override
	public void setStreamIOTracker(IOPerformanceCounter counter)
	{
		streamIOPerformanceCounter = counter;
	}

	/**
	 * Counts read calls that got past the empty-file check since the last open or close.
	 */
	public long getReadCount()
	{
		return readCount;
	}

	public long getReadBytes()
	{
		return readBytes;
	}	
}
