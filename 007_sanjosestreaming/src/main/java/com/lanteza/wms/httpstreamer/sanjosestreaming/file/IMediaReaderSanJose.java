/*
 * Reads media for a San Jose index item: indexFile builds its index, fillChunk fills one chunk
 * from a seek time in milliseconds, and close ends reading.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

public interface IMediaReaderSanJose
{
	public void indexFile(HTTPStreamerSanJoseIndexItem indexItem);
	public void fillChunk(HTTPStreamerSanJoseIndexItem indexItem, IHTTPStreamerSanJoseIndexItem indexItemData, LiveStreamPacketizerSanJoseChunk chunk, int seekTimeMs);
	public void close();
}
