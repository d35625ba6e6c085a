/*
 * Shared base of the Cupertino, MPEGDash and SanJose entries; delete starts false and chunkListId
 * starts at 0.
 */
package com.lanteza.wms.pushpublish.model;

// one chunk named in a pushed playlist; marked for deletion once it falls out of the playlist window
public class PushPublishHTTPPlaylistEntry
{
	public String playlistChunkMediaName = null;
	public long chunkListId = 0;
	public boolean delete = false;
}
