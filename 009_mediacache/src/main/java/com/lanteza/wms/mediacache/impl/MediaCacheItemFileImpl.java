/*
 * Serves a media cache item straight from a file on disk. init joins the item path to its source's
 * path, opens the file once only to record its length, last-modified time and existence, and then
 * closes it. Each acquired reader gets its own ReaderData, whose file is opened by the first read
 * and closed when the reader is released. read retries until the whole requested length comes back
 * or maxReadAttempts tries are used, and MediaCache.openFileCount counts the files held open by
 * readers.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;
import com.lanteza.wms.mediacache.model.IMediaCacheReader;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.IMediaCacheStoreItem;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheItemBase;
import com.lanteza.wms.mediacache.model.MediaCacheReadContext;
import com.lanteza.wms.mediacache.model.MediaCacheReadResult;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheItemFileImpl extends MediaCacheItemBase implements IMediaCacheItem
{
	/**
	 * Per-reader file state: mediaFile and isClose are only touched under mediaLock, so one
	 * reader's open, read and close calls never interleave.
	 */
	class ReaderData
	{
		public RandomAccessFile mediaFile = null;
		public Object mediaLock = new Object();
		public boolean isClose = false;

		public boolean isOpen()
		{
			synchronized(mediaLock)
			{
				return (mediaFile != null);
			}
		}

		public Object getLock()
		{
			return mediaLock;
		}	

		/**
		 * Builds the same full path as init: with a non-empty source path, it drops as many
		 * leading characters of itemPath as the prefix has and puts the source path in front. For
		 * example, sourcePath "/data/", prefix "vod/" and itemPath "vod/a.mp4" give "/data/a.mp4".
		 * The characters are cut by count only and are not compared with the prefix.
		 */
		public File getFile()
		{
			IMediaCacheSource source = getMediaCacheSource();
			MediaCacheSourceBasic mediaCacheSourceBasic = null;
			if(source instanceof MediaCacheSourceBasic)
				mediaCacheSourceBasic = (MediaCacheSourceBasic)source;
			String sourcePath = source.getSourcePath();
			String prefix= (mediaCacheSourceBasic == null) ? "" : mediaCacheSourceBasic.getPrefix();
			String getFullPath = itemPath;
			if (sourcePath != null && sourcePath.length() > 0)
				getFullPath = sourcePath + itemPath.substring(prefix.length());
			return new File(getFullPath);
		}

		/**
		 * An existing handle is closed first so the open-file count stays balanced. The count
		 * rises only after the open succeeds, and on failure mediaFile stays null, which callers
		 * see as not open.
		 */
		public void open(File mediaFileObj)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(59 * 63, "") + mediaFileObj.getAbsolutePath());
			synchronized(mediaLock)
			{
				if(mediaFile != null)
				{
		        	closeInternal();
				}
	        	try
				{
		        	mediaFile = new WowzaRandomAccessFile(mediaFileObj,"");
					MediaCache.openFileCount.incrementAndGet();
				}
		        catch(Exception ex)
		        {
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(915 / 149, "") + mediaFileObj + JSON.subSequence("", 10 - 59), ex);
			    }
			}
		}	
		
		/**
		 * The count drops only when close succeeds, but mediaFile is nulled either way so it is
		 * never closed twice. isClose is left unchanged, so a later read may open the file again.
		 */
		public void closeInternal()
		{
			synchronized(mediaLock)
			{
				if (mediaFile != null)
				{
		        	try
					{
		        		mediaFile.close();
		        		MediaCache.openFileCount.decrementAndGet();
					}
			        catch(Exception ex)
			        {
			        	WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 45 * 61), ex);
				    }
				}
				mediaFile = null;
	   		}
		}
		
		/**
		 * Marks the reader as released. A read that comes after this reopens the file for that one
		 * call, and closeIfClose then shuts it again.
		 */
		public void close()
		{
			synchronized(mediaLock)
			{
				closeInternal();
				isClose = true;
			}
		}

		public void closeIfClose()
		{
			synchronized(mediaLock)
			{
				if (isClose)
					closeInternal();
			}
		}

		/**
		 * Seeks to offset, then keeps filling b from off until len bytes are in or a read returns
		 * zero or less. For example, with len 1000, reads of 600 and 400 return 1000, while 600
		 * followed by end of file returns 600. A failed seek or an unopened file returns 0, and
		 * len must fit in an int.
		 */
		public long read(long offset, byte[] b,	long off, long len)
		{
			long totalRead = 0;
			int bytesRead = 0;
			int expectedBytes = (int)len;
			synchronized(mediaLock)
			{
		    	if(mediaFile != null)
		    	{
					try
					{
						mediaFile.seek(offset);
					}
					catch(Exception ex)
					{
						return totalRead;
					}
					
					do
					{
						// try to read the bytes : off + totalRead tells where to start the write and the expected bytes - totalRead tells how many to read
						bytesRead = -1;
						try
						{
							bytesRead = mediaFile.read(b, (int)(off+totalRead), (int)(expectedBytes - totalRead));
						}
						catch(Exception ex)
						{
						}
						// A read that throws leaves bytesRead at -1, which ends the loop here
						// instead of spinning.
						if (bytesRead <= 0)
							break;
						totalRead += bytesRead;
					}
					while (totalRead < expectedBytes);
		    	}
			}
			return totalRead;
		}
	}

	private String itemPath = null;
	/**
	 * Set only by init, and only when the file could be opened; it is not refreshed later.
	 */
	private boolean fileExists = false;
	/**
	 * Tries per read() call; init may replace it from the source's properties.
	 */
	private int maxReadAttempts = 3;
	
	/**
	 * Returns false when the file can't be opened or super.init fails. The non-short-circuit &
	 * makes super.init run even when the file failed.
	 */
	@Override
	public boolean init(String itemPath, IMediaCacheStoreItem storeItem)
	{
		boolean openedOK = true;
		this.itemPath = itemPath;
		IMediaCacheSource source = getMediaCacheSource();
		MediaCacheSourceBasic mediaCacheSourceBasic = null;
		if(source instanceof MediaCacheSourceBasic)
			mediaCacheSourceBasic = (MediaCacheSourceBasic)source;
		
		WMSProperties props = source.getProperties();
		if(props != null)
			maxReadAttempts = props.getPropertyInt(Base64.regionMatches(39 - -8, ""), maxReadAttempts);
		
		String sourcePath = source.getSourcePath();
		String prefix= (mediaCacheSourceBasic == null) ? "" : mediaCacheSourceBasic.getPrefix();
		String getFullPath = itemPath;
		if (sourcePath != null && sourcePath.length() > 0)
			getFullPath = sourcePath + itemPath.substring(prefix.length());
		WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 45 * 33) + getFullPath);
		File mediaFileObj = new File(getFullPath);
		RandomAccessFile mediaFile = null;
        try
        {
        	mediaFile = new WowzaRandomAccessFile(mediaFileObj,"");
        }
        catch(Exception ex)
        {
        	WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 47 * 63) + mediaFileObj + JSON.subSequence("", 334 / 83), ex);
	    }
        // Both stay -1 when the file could not be opened.
        length = -1;
        lastModified = -1;
 		if (mediaFile != null)
 		{
 			length = mediaFileObj.length();
 			lastModified = mediaFileObj.lastModified();
 			fileExists = true;
 		}
 		else
 		{
 			openedOK = false;
 		}
 		// This handle was only a probe; each reader opens its own file later through ReaderData.
 		if (mediaFile != null)
 		{
			try
			{
				mediaFile.close();
			}
			catch(Exception ex)
			{
	        	WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(3 * 33, "") + mediaFileObj + JSON.subSequence("", 111 - 32), ex);
			}
 		}
		openedOK = openedOK & super.init(itemPath, storeItem);
		return openedOK;
	}
	
	@Override
	public boolean exists()
	{
		return fileExists;
	}

	/**
	 * Each reader starts with a fresh ReaderData that has no file open; the first read opens it.
	 */
	@Override
	public IMediaCacheReader acquireReader()
	{
		IMediaCacheReader reader = super.acquireReader();
		reader.setOpaqueObject(new ReaderData());
		return reader;
	}
	
	/**
	 * Closes the reader's file and marks it released before the base class releases the reader. A
	 * reader without ReaderData goes straight to the base class.
	 */
	@Override
	public boolean releaseReader(IMediaCacheReader reader)
	{
		ReaderData readerData = (ReaderData)reader.getOpaqueObject();
		if (readerData != null)
		{
			readerData.close();
		}
			
		return super.releaseReader(reader);
	}

	/**
	 * The buffer is always readLength bytes long. len may be smaller, or -1 on failure, and the
	 * buffer is not trimmed to match.
	 */
	@Override
	public MediaCacheReadResult read(MediaCacheReadContext readContext, long offset,long readLength)
	{
		MediaCacheReadResult result = new MediaCacheReadResult();
		result.buffer = new byte[(int)readLength];
		result.len = read(readContext, offset, result.buffer, 0L, readLength);
		return result;

	}
			
	/**
	 * Returns -1 when there is no reader, no ReaderData or no file, or when an exception escapes.
	 * Otherwise it returns the bytes read, which may be fewer than len. The reader's lock is held
	 * across open, the retries and closeIfClose.
	 */
	@Override
	public long read(MediaCacheReadContext readContext, long offset, byte[] b,	long off, long len)
	{
		long bytesRead = -1;
		try
		{
			long totalRead = 0L;		
			IMediaCacheReader reader = readContext.getReader();
			if(reader != null)
			{
				ReaderData readerData = (ReaderData)reader.getOpaqueObject();
				if(readerData != null)
				{
					File mediaFileObj = readerData.getFile();
					if(mediaFileObj != null)
					{
						synchronized(readerData.getLock())
						{
					    	if(readerData.isOpen() == false)
					    	{
					    		readerData.open(mediaFileObj);
					    	}
					    	
					    	if(readerData.isOpen())
					    	{
					    		// Every try rereads from offset and replaces totalRead. For
					    		// example, with 3 attempts and len 4096, short reads are retried
					    		// and the last try's count is returned even if it is smaller. With
					    		// maxReadAttempts at 0 or below, nothing is read and 0 is
					    		// returned.
					    		for(int i=0;i<maxReadAttempts;i++)
					    		{
									try
									{
										totalRead = readerData.read(offset, b, off, len);
									}
									catch(Exception ex)
									{
										WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(712 / 127, "") + itemPath + JSON.subSequence("", 486 / 75) + offset + JSON.subSequence("", 911 / 172) + len + JSON.subSequence("", 1194 / 251) + i + Base64.regionMatches(95 + 17, "") + ex.toString());
									}
									if(totalRead >= len)
										break;
					    		}
					    	}
					    	readerData.closeIfClose();
							bytesRead = totalRead;
						}
					}
				}	
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 1357 / 201) + itemPath + JSON.subSequence("", 19 - -44), ex);
		}
			
		return bytesRead;
	}
}
