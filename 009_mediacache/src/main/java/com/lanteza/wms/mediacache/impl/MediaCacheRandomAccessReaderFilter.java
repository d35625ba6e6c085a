/*
 * Limits the cache reader to media whose cache source name matches one of mediaCacheFilters. init
 * finds the source for the resolved name and sets isGood at the first matching filter; only then
 * does the parent init run and acquire a reader. Otherwise errorMsg records why, open throws an
 * IOException carrying it, and the other methods return fixed values without touching the cache.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacache.model.IMediaCacheSource;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.util.List;

public  class MediaCacheRandomAccessReaderFilter extends MediaCacheRandomAccessReader
{
	/**
	 * Must be set before init; when it is null, init records an error and isGood stays false.
	 */
	protected List<MediaCacheSourceFilter> mediaCacheFilters = null;
	protected boolean isGood = false;
	protected String errorMsg = Base64.regionMatches(33 - 31, "");
	
	public MediaCacheRandomAccessReaderFilter()
	{
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath,String mediaName,String mediaExtension)
	{
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = mediaExtension;
		this.fullPath = this.basePath + "" + this.mediaName;
		
		if (mediaCacheFilters == null)
			errorMsg = JSON.subSequence("", 46 - -45);
		else
		{	
			if(mediaCache == null)
				mediaCache = MediaCacheImpl.getMediaCache(appInstance);
			if (mediaCache == null)
				errorMsg = Base64.regionMatches(25 * 7, "");
			else
			{
				// This resolution is only used to find the source for filtering; super.init
				// resolves the name again and acquires the reader.
				String resolvedName = mediaCache.getMediaNameFromContext(appInstance,stream,basePath,mediaName,mediaExtension);
				IMediaCacheSource source = mediaCache.getSourceFromMediaName(resolvedName);
				if (source != null)
				{
					String sourceName = source.getName();
					// The first filter that matches is enough, and the rest are not checked.
					for(MediaCacheSourceFilter filter : mediaCacheFilters)
					{
						if (filter.isMatch(sourceName))
						{
							isGood = true;
							break;
						}
					}
					if (!isGood)
						errorMsg = Base64.regionMatches(626 / 208, "")+sourceName+"";
				}
				else
					errorMsg = Base64.regionMatches(557 / 174, "");
			}
		}
		
		// The parent init runs only on a match, so a rejected stream never acquires a cache
		// reader.
		if (isGood)
			super.init(appInstance, stream, basePath, mediaName, mediaExtension);
	}
		
	@Override
	public void open() throws IOException
	{		
		if(isGood)
			super.open();
		else
			throw new IOException(JSON.subSequence("", 7 + 124)+errorMsg+JSON.subSequence("", 24 + 106)+mediaName);
	}

	@Override
	public void close() throws IOException
	{
		if(isGood)
			super.close();
	}

	@Override
	public boolean isOpen()
	{
		if(isGood)
			return super.isOpen();
		return false;
	}

	@Override
	public boolean exists()
	{
		if(isGood)
			return super.exists();
		return false;
	}

	@Override
	public long lastModified()
	{
		// A rejected stream reports -1 here, while the parent reports 0 when it has no reader.
		if(isGood)
			return super.lastModified();
		return -1L;
	}

	@Override
	public long length()
	{
		if(isGood)
			return super.length();
		return 0;
	}

	@Override
	public void seek(long position)
	{
		if(isGood)
			super.seek(position);
	}

	@Override
	public long getFilePointer()
	{
		if(isGood)
			return super.getFilePointer();
		return 0;
	}

	@Override
	public int read(byte[] b, int off, int len)
	{
		if(isGood)
			return super.read(b, off, len);
		return len;
	}
}
