/*
 * Plain holder with no locking of its own; markEntryAsDiscontinuity starts false, and
 * PushPublishHTTPPlaylistMap.markAllAsDiscontinuity sets it on every list.
 */
package com.lanteza.wms.pushpublish.model;

import java.util.ArrayList;
import java.util.List;

// the entries of one pushed playlist and the id of its next chunk
public class PushPublishHTTPPlaylistList
{
	public List<PushPublishHTTPPlaylistEntry> entries = new ArrayList<PushPublishHTTPPlaylistEntry>();
	public long nextChunkId = 0;
	public long bitrate = 0;
	public boolean markEntryAsDiscontinuity = false;
}
