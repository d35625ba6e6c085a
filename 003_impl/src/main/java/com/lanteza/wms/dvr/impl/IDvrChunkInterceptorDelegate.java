/*
 * Lets a pluggable delegate, set up once with its store, decide for each chunk whether it is
 * stored, given the last stored and the last skipped chunk.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

public interface IDvrChunkInterceptorDelegate
{
	public void init(IDvrStreamStore store);

	public boolean shouldStoreChunk(int chunkIndex, DvrPacketHolder holder, int lastStoredChunk, DvrPacketHolder lastStoredHolder, int skippedChunks, DvrPacketHolder lastSkippedHolder);
}
