/*
 * Caches raw DVR chunks in memory, split by manifest entry type into two per-type caches that init
 * creates for types 8 and 9. Entries of any other type are neither stored nor found, and before
 * init every lookup misses because the map is empty.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrDefaultChunkMemoryCache implements IDvrChunkMemoryCache
{
	private static final Object cacheLabel = JSON.subSequence("", 61 * 7);
	
	Map<Integer, DvrDefaultSingleTypeMemoryCache> typeCaches = new HashMap<Integer, DvrDefaultSingleTypeMemoryCache>();
	
	protected int size = 10;
 
	@Override
	public void init( IDvrStreamStore store )
	{
		// Read once in init with a default of 10, and applied to each type separately, so up to
		// twice that many chunks are held.
		size = store.getProperties().getPropertyInt(JSON.subSequence("", 9+114), size);
		typeCaches.put( 8, new DvrDefaultSingleTypeMemoryCache( 8, this.size ) );
		typeCaches.put( 9, new DvrDefaultSingleTypeMemoryCache( 9, this.size ) );
	}
	
	public synchronized DvrChunk retrieveRawChunk(DvrManifestChunkEntry manifestChunkEntry)
	{
		DvrChunk rawChunk = null;
		
		int type = manifestChunkEntry.getType();
		DvrDefaultSingleTypeMemoryCache typeCache = typeCaches.get(type);
		if ( typeCache != null ) {
			rawChunk = typeCache.retrieveRawChunk( manifestChunkEntry.getIndex() );
		}
		
		return rawChunk;
	}
	
	public void addToCache(DvrManifestChunkEntry manifestChunkEntry, DvrChunk rawChunk)
	{
		int type = manifestChunkEntry.getType();
		DvrDefaultSingleTypeMemoryCache typeCache = typeCaches.get(type);
		if ( typeCache != null ) {
			// When full, a type cache adds only an index above its largest and evicts its
			// smallest: with size 10 holding 5 to 14, adding 15 drops 5, while 3 or an index
			// already present is ignored.
			typeCache.addToCache( manifestChunkEntry.getIndex(), rawChunk );
		}
	}

	
	public String toString() {
		return String.format(JSON.subSequence("", 96 + 43), 
				cacheLabel, this.size);
	}
}
