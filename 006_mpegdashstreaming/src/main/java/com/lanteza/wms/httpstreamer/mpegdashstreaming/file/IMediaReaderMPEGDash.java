/*
 * Reads media for an MPEG-DASH index: indexFile builds an index item, fillChunk fills a chunk for
 * one of its items, and close ends the reader.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;

public interface IMediaReaderMPEGDash
{
	public void indexFile(HTTPStreamerMPEGDashIndexItem index);
	public void fillChunk(HTTPStreamerMPEGDashIndexItem index, IHTTPStreamerMPEGDashIndexItem indexItem, MPEGDashDashChunk chunk);
	public void close();
}
