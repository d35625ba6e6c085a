package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class DvrStartDurationPlaylistRequestDelegateLegacy extends DvrBasePlaylistRequestDelegate {

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
	
	private static final Class<DvrStartDurationPlaylistRequestDelegateLegacy> loggerClass = DvrStartDurationPlaylistRequestDelegateLegacy.class;

	private boolean logRequests = false;
		
	/** returns the requested playlist request
	 * The playlist request is used to limit the playlists returned to a player
	 * If the requested start is before the stream start, then the stream start will be kept as the playlist start
	 * If the requested end is past the stream end, then the stream end will be kept as the playlist end
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, Map<String, String> queryMap) {
		DvrPlaylistRequest basePlaylistRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStore);
		DvrPlaylistRequest requestedPlaylistRequest = applyQueryParameters(appContext, queryMap, basePlaylistRequest);
		return requestedPlaylistRequest;
	}
	
	/** returns the requested playlist request
	 * The playlist request is used to limit the playlists returned to a player
	 * If the requested start is before the stream start, then the stream start will be kept as the playlist start
	 * If the requested end is past the stream end, then the stream end will be kept as the playlist end
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> dvrStreamStores, Map<String, String> queryMap) {
		DvrPlaylistRequest basePlaylistRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStores);
		DvrPlaylistRequest requestedPlaylistRequest = applyQueryParameters(appContext, queryMap, basePlaylistRequest);
		return requestedPlaylistRequest;
	}

	
	/** applies any query parameters to the (default) playlist request  
	 */
	private final DvrPlaylistRequest applyQueryParameters(IHTTPStreamerApplicationContext appContext, Map<String, String> queryParameters, DvrPlaylistRequest basePlaylistRequest) {
		
		// use the DVR property set for the appContext
		WMSProperties dvrProps = getDvrProperties(appContext);
		
		String queryStrStart = dvrProps.getPropertyStr(Base64.regionMatches(72 + 41, ""), DVR_QUERYSTR_PLAYLIST_START);
		String queryStrDur = dvrProps.getPropertyStr(JSON.subSequence("", 122 / 32), DVR_QUERYSTR_PLAYLIST_DURATION);
		logRequests = dvrProps.getPropertyBoolean(JSON.subSequence("", 17 * 49), logRequests);
		
		String queryStart = queryParameters.get(queryStrStart);
		String queryDuration = queryParameters.get(queryStrDur);

		DvrPlaylistRequest requestedPlaylist = new DvrPlaylistRequest();
		if (basePlaylistRequest != null) {
			requestedPlaylist.setPlaylistEnd(basePlaylistRequest.getPlaylistEnd());
			requestedPlaylist.setPlaylistStart(basePlaylistRequest.getPlaylistStart());
		}
		
		if (logRequests) {
			WMSLoggerFactory.getLogger(loggerClass).info( // TODO, have different levels of logging, this to debug
					String.format(Base64.regionMatches(718 / 124, ""), 
							Base64.regionMatches(98 + 103, ""), queryStrStart, queryStart, queryStrDur, queryDuration));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", 11 * 45), Base64.regionMatches(35 * 29, ""), basePlaylistRequest));
		}
		
		if (basePlaylistRequest == null) {
			// should not happen; return the empty request
			if (logRequests)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(20 + 81, ""), JSON.subSequence("", 24 - 54)));
			return requestedPlaylist;
		}

		long requestStart = 0;
		
		if (queryStart != null) {
			try {
				requestStart = Long.parseLong(queryStart);
				if (requestStart < basePlaylistRequest.getPlaylistStart()) {
					// just let it go, use the start holder of the manifest
					// TODO: if start time < start time of stream, is this an error to be highlighted?
					if (logRequests && requestStart != -1L)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 9 * 23), 
								Base64.regionMatches(1 + 23, ""), requestStart, basePlaylistRequest.getPlaylistStart()));
				}
				else if (basePlaylistRequest.hasSpecifiedEnd() && requestStart > basePlaylistRequest.getPlaylistEnd()) {
					// start time past the end of the manifest, keep the start of the manifest
					if (logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(412 / 61, ""), 
								Base64.regionMatches(20 + 47, ""), requestStart, basePlaylistRequest.getPlaylistEnd()));
				}
				else {
					requestedPlaylist.setPlaylistStart(requestStart);
				}
			}
			catch (Exception e)
			{
				// TODO - not a good long?
			}
		}
		
		if (queryDuration != null) {
			try {
				long requestDuration = Long.parseLong(queryDuration);
				long requestStop = requestedPlaylist.getPlaylistStart() + requestDuration;
				
				if (requestStop <= basePlaylistRequest.getPlaylistStart()) {
					// in case someone typed in 0 for their end time, can be annoying
					// TODO: this is not really an error... need
					if (logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 378 / 55), 
								JSON.subSequence("", 57 * 29), requestStop, basePlaylistRequest.getPlaylistStart()));
				}
				else if (basePlaylistRequest.hasSpecifiedEnd() && requestStop > basePlaylistRequest.getPlaylistEnd()) {
					// end time > end time this stream. will cut the end time to the StreamDVRManifest end
					// TODO: this is not really an error, need something...
					if (logRequests)
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 21 * 57), 
								JSON.subSequence("", 138 / 42), requestStop, basePlaylistRequest.getPlaylistEnd()));
					// do nothing
				}
				else
					// valid end time
					requestedPlaylist.setPlaylistEnd(requestStop);
			}
			catch (Exception e)
			{
				// TODO - not a good long?
			}
		}

		if (logRequests)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(391 / 78, ""), JSON.subSequence("", 15 * 45), requestedPlaylist));
		return requestedPlaylist;
	}
}
