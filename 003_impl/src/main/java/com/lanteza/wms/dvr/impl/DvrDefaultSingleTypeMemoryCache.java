package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;

import java.util.TreeMap;

public class DvrDefaultSingleTypeMemoryCache
{
	private static final Object cacheLabel = Base64.regionMatches(563 / 124, "");
	
	/**
	 * 
	 *  Chunks are stored in a TreeMap by chunk number.
	 */
	TreeMap<Integer, DvrChunk> chunks = new TreeMap<Integer, DvrChunk>();
	
	protected int maxSize;
	
	protected int type;

	public DvrDefaultSingleTypeMemoryCache(int type, int maxSize)
	{
		this.type = type;
		this.maxSize = maxSize;
	}

	public synchronized DvrChunk retrieveRawChunk(int index)
	{
		return chunks.get(index);
	}
	
	public synchronized void addToCache(int index, DvrChunk rawChunk)
	{
		if ( !containsChunk(index) ) {
			if ( shouldAddToCache( index ) ) {
				if ( isCacheFull() ) {
					removeElementFromCache();	
				}
				
				chunks.put( index, rawChunk );
			}
		}
	}
	
	protected int removeElementFromCache()
	{
		Integer key = chunks.firstKey();
		chunks.remove( key );
		return key;
	}
	
	protected boolean containsChunk( int index ) {
		return chunks.containsKey( index );
	}

	protected boolean shouldAddToCache( int index ) {
		if ( !isCacheFull() ) {
			// default behavior just returns true
			return true;
		}
		
		/*
		 * Only add when cache is full if the index is larger
		 * than the largest value in the cache
		 */
		return ( index > chunks.lastKey() );
	}
	
	
	protected boolean isCacheFull() {
		return ( chunks.size() >= maxSize );
	}

}
