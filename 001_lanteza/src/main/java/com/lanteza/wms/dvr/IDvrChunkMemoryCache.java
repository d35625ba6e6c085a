/*
 * Cache of raw DVR chunks keyed by manifest chunk entry: init with a store, then add or retrieve
 * chunks.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunkMemoryCache
{
	public void init(IDvrStreamStore store);
	public DvrChunk retrieveRawChunk(DvrManifestChunkEntry manifestChunkEntry);
	public void addToCache(DvrManifestChunkEntry manifestChunkEntry, DvrChunk rawChunk);
}
