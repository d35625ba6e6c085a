/*
 * Serves DVR playback to HTTP players. It picks the stream version to play, builds a
 * DvrPlaylistRequest from request parameters, tells when a playlist can be served and works out
 * bitrates. Each playlist method has a single-store form and a list form for multi-bitrate sets,
 * and getPlaylistAlignment gives the alignment of such a set for one HTTP session.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import java.util.List;
import java.util.Map;

public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager dvrStreamManager, String streamName);
	public boolean isPlaylistReady(IDvrStreamStore dvrStore, DvrPlaylistRequest playlistReq);
	public boolean isPlaylistReady(List<IDvrStreamStore> allStores, DvrPlaylistRequest playlistReq);
	public int calcBitrate(IDvrStreamStore dvrStore, int mediaType, long startTime);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, IDvrStreamStore store, Map<String, String> parameters);
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, List<IDvrStreamStore> alternateStores, Map<String, String> parameters);
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession);
}
