/*
 * Adds optional text pieces, each null until set, and the chunk's duration as a double starting at
 * 0.0; the name, id and delete flag come from PushPublishHTTPPlaylistEntry.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistEntry;

// one chunk of a pushed HLS chunk list, with the tag lines that go before it
public class PushPublishHTTPCupertinoPlaylistEntry extends PushPublishHTTPPlaylistEntry
{
	public String playlistHeader = null;
	public String playlistChunkKey = null;
	public String playlistChunkDiscontinuity = null;
	public String playlistChunkMap = null;
	public String playlistChunkByteRange = null;
	public String playlistChunkDescription = null;
	public double playlistDuration = 0.0;
}
