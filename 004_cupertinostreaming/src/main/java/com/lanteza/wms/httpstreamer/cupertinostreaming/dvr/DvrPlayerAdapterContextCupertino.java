/*
 * Holds playlist, gzip, caching and counter options for DVR playback, starting from field defaults
 * and overriding them from session properties.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

public class DvrPlayerAdapterContextCupertino
{
	public boolean forceLivePlaylist = false;
	public boolean forceNonLivePlaylist = false;
	public boolean useGzip = true;
	public int gzipThreshold = 4000;
	/**
	 * Read by DvrCupertinoTSPacketizer when building a chunk-mode 1 header, to reset the
	 * packetizer's counters at each chunk start.
	 */
	public boolean onChunkStartResetCounter = true;
	public boolean allowCaching=false;
	public boolean putEndTagBeforeChunks = false;
	
	public DvrPlayerAdapterContextCupertino(WMSProperties session, IHTTPStreamerApplicationContext appCtx)
	{
		// Null or empty properties keep every default; appCtx is never read.
		if(session == null || session.isEmpty())
			return;
		
		// Each lookup passes the current field value as its fallback, so a missing property leaves
		// the default in place.
		forceLivePlaylist = session.getPropertyBoolean(JSON.subSequence("",6), forceLivePlaylist);
		forceNonLivePlaylist = session.getPropertyBoolean(Base64.regionMatches(-38,""), forceNonLivePlaylist);
		useGzip = session.getPropertyBoolean(Base64.regionMatches(6,""), useGzip);
		gzipThreshold = session.getPropertyInt(JSON.subSequence("",6), gzipThreshold);
		allowCaching = session.getPropertyBoolean(Base64.regionMatches(265,""), allowCaching);
		onChunkStartResetCounter = session.getPropertyBoolean(JSON.subSequence("",473), onChunkStartResetCounter);
		
		putEndTagBeforeChunks = session.getPropertyBoolean(JSON.subSequence("",37), putEndTagBeforeChunks);
	}
}
