/*
 * Adapts a media cache reader to the random-access reader interface. init resolves the media name
 * through the application's MediaCache and acquires a cache reader, keeping its item and length.
 * open acquires again if needed and throws when there is no item or the item doesn't exist. close
 * hands the reader back to the cache. Reads are clipped at the stored length and added to the
 * optional stream and client counters.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;

public class MediaCacheRandomAccessReader implements IRandomAccessReader, ITrackRandomAccessReaderPerformance
{
	private IOPerformanceCounter streamTracker = null;
	private IOPerformanceCounter clientTracker = null;

	protected String basePath = "";
	protected String mediaName = "";
	protected String mediaExtension = "";
	protected String fullPath = "";
	protected int	direction = 1;
	protected MediaCache mediaCache = null;
	private IMediaCacheItem item = null;
	private IMediaCacheReader reader = null;
	private boolean opened = false;

	/**
	 * Taken once at acquire; read clips against this value rather than calling length().
	 */
	private long fileLength = 0;
	private String resolvedName = null;
	
	public MediaCacheRandomAccessReader()
	{
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath,String mediaName,String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.fullPath = this.basePath + "" + this.mediaName;
		if(mediaCache == null)
			mediaCache = MediaCacheImpl.getMediaCache(appInstance);
		if(mediaCache != null)
		{
			resolvedName = mediaCache.getMediaNameFromContext(appInstance,stream,basePath,mediaName,mediaExtension);
			acquire();
		}
	}
		
	/**
	 * Does nothing while resolvedName is null. If the cache returns no reader, item, reader and
	 * fileLength keep their earlier values.
	 */
	private final void acquire()
	{
		if(resolvedName != null)
		{
			reader = mediaCache.acquireReader(resolvedName);
			if(reader != null)
			{
				item = reader.getMediaCacheItem();
				fileLength = reader.length();
			}	
		}
	}

	public void open() throws IOException
	{		
		if(item == null || reader == null)
			acquire();
		if(item == null)
			throw new IOException(Base64.regionMatches(55 + 78, "") + this.mediaName);
		if(!item.exists())
			throw new IOException(Base64.regionMatches(666 / 119, "") + this.mediaName);

		opened = true;
	}

	/**
	 * The reader is released only when both item and reader are set. Clearing them makes the next
	 * open acquire a fresh reader.
	 */
	public void close() throws IOException
	{
		if(item != null && reader != null)
			mediaCache.releaseReader(reader);

		item = null;
		reader = null;
		opened = false;
	}

	public boolean isOpen()
	{
		return opened;
	}

	public boolean exists()
	{
		// TODO:  should this be a "real" exists call
		return (reader != null);
	}

	public String getBasePath()
	{
		return basePath;
	}

	public int getDirecton()
	{
		return direction;
	}

	public void setDirecton(int direction)
	{
		this.direction = direction;
	}

	public String getMediaExtension()
	{
		return mediaExtension;
	}

	public String getMediaName()
	{
		return mediaName;
	}

	public String getPath()
	{
		return fullPath;
	}

	public long lastModified()
	{
		return reader != null ? reader.lastModified() : 0;
	}

	public long length()
	{
		return reader != null ? reader.length() : 0;
	}

	public void seek(long position)
	{
		// Negative positions are moved to the start of the file.
		if (position < 0)
			position = 0;

		if(reader != null)
			reader.seek(position);
	}

	public long getFilePointer()
	{
		return reader != null ? reader.getFilePointer() : 0;
	}

	/**
	 * Returns 0 when not open. len is cut so reading stops at fileLength: for example, fileLength
	 * 1000, pointer 900 and len 200 read 100 bytes. At or past the end, 0 is returned without
	 * calling the reader. The counters record whatever the reader returned.
	 */
	public int read(byte[] b, int off, int len)
	{
		if (!isOpen())
			return 0;

		int bytesRead = 0;
		if(reader != null)
		{
	    	if(reader.getFilePointer() + len > fileLength)
	    		len = (int)(fileLength - reader.getFilePointer());
			if (len > 0){
				bytesRead = reader.read(b, off, len);
				if (streamTracker!=null) streamTracker.incrementFileIn(bytesRead);
				if (clientTracker!=null) clientTracker.incrementFileIn(bytesRead);
			}	
		}

		return bytesRead;
	}
	
	public void setClientIOTracker(IOPerformanceCounter counter)
	{
		clientTracker = counter; 
	}

	public void setStreamIOTracker(IOPerformanceCounter counter)
	{
		streamTracker = counter; 
	}
}
