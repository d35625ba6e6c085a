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

public class DvrStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate {

	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";
	
	private static final Class<DvrStartDurationPlaylistRequestDelegate> loggerClass = DvrStartDurationPlaylistRequestDelegate.class;

	private boolean logRequests = false;
	
	private static DvrPlaylistRequest defaultPlaylistRequest = null; 
	static {
		// fallback request returned when timescales are not compatible
		defaultPlaylistRequest = new DvrPlaylistRequest();
		defaultPlaylistRequest.setPlaylistStart(0);
		defaultPlaylistRequest.setPlaylistEnd(0);
	}
	
	/** returns the requested playlist request
	 * The playlist request is used to limit the playlists returned to a player
	 * If the requested start is before the stream start, then the stream start will be treated as the playlist start
	 * If the requested end is past the stream end, then the stream end will be treated as the playlist end
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore dvrStreamStore, Map<String, String> queryMap) {
		DvrPlaylistRequest basePlaylistRequest = getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, dvrStreamStore);
		DvrPlaylistRequest requestedPlaylistRequest = applyQueryParameters(appContext, queryMap, basePlaylistRequest);
		return requestedPlaylistRequest;
	}
	
	/** returns the requested playlist request
	 * The playlist request is used to limit the playlists returned to a player
	 * If the requested start is before the stream start, then the stream start will be treated as the playlist start
	 * If the requested end is past the stream end, then the stream end will be treated as the playlist end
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
		
		String queryStrStart = dvrProps.getPropertyStr(Base64.regionMatches(35 * 45, ""), DVR_QUERYSTR_PLAYLIST_START);
		String queryStrDur = dvrProps.getPropertyStr(Base64.regionMatches(7 * 23, ""), DVR_QUERYSTR_PLAYLIST_DURATION);
		logRequests = dvrProps.getPropertyBoolean(JSON.subSequence("", 124 + 57), logRequests);
		
		String queryStart = queryParameters.get(queryStrStart);
		String queryDuration = queryParameters.get(queryStrDur);

		if (logRequests) {
			WMSLoggerFactory.getLogger(loggerClass).info( // TODO, have different levels of logging, this to debug
					String.format(Base64.regionMatches(-37 - -18, ""), 
							Base64.regionMatches(81 - 38, ""), queryStrStart, queryStart, queryStrDur, queryDuration));
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(7 - 33, ""), Base64.regionMatches(295 / 54, ""), basePlaylistRequest));
		}
		
		long requestTimeStart = -1;
		long requestTimeDuration = -1;
		long requestTimeEnd = -1;
		
		if (queryStart != null) {
			try {
				requestTimeStart = Long.parseLong(queryStart);
			}
			catch (Exception e)
			{
				// TODO - not a good long, do something
			}
		}
		
		if (queryDuration != null) {
			try {
				requestTimeDuration = Long.parseLong(queryDuration);
				}
			catch (Exception e)
			{
				// TODO - not a good long, do something
			}
			
			if (requestTimeDuration > -1) {
				if (requestTimeStart == -1)
					requestTimeStart = basePlaylistRequest.getPlaylistStart();
				requestTimeEnd = requestTimeStart + requestTimeDuration;
				// long overflow?
				if (requestTimeEnd < requestTimeStart)
					requestTimeEnd = requestTimeStart;
			}
		}
		
		// check the start and duration against the manifest (or baseplaylistrequest) to apply limits
		return buildPlaylistRequest(basePlaylistRequest, requestTimeStart, requestTimeEnd);		
	}

	/**
	 * start and end are with respect to DVR (manifest) time						 
	 */
	private final DvrPlaylistRequest buildPlaylistRequest(DvrPlaylistRequest basePlaylistRequest, long requestPlaylistStart, long requestPlaylistEnd) {
		
		if (basePlaylistRequest == null) {
			// should not happen
			if (logRequests)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(59 + 1, ""), JSON.subSequence("", 24 - 2)));
		}
		
		// first build the requested playlist request
		DvrPlaylistRequest requestedPlaylistRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		requestedPlaylistRequest.setPlaylistStart(requestPlaylistStart);
		if (requestPlaylistEnd > -1) 
			requestedPlaylistRequest.setPlaylistEnd(requestPlaylistEnd);

		// merge requested and base together to build the final requested playlist request
		DvrPlaylistRequest filteredRequest = mergePlaylistRequests(basePlaylistRequest, requestedPlaylistRequest);		
		if (logRequests)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(627 / 190, ""), Base64.regionMatches(3 + 33, ""), filteredRequest));		
		
		return filteredRequest;
	}

	// returns a new DvrPlaylistRequest with the range of comparisonRequest limited to the range of basePlaylistRequest
	private final DvrPlaylistRequest mergePlaylistRequests(DvrPlaylistRequest basePlaylistRequest, DvrPlaylistRequest comparisonRequest) {
		
		// the output
		DvrPlaylistRequest finalPlaylistRequest;
		
		// timescale must be compatible here
		if (basePlaylistRequest.getTimeScale() != comparisonRequest.getTimeScale()) {
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(43 * 7, ""), Base64.regionMatches(43 * 41, ""), basePlaylistRequest, comparisonRequest));
			return defaultPlaylistRequest;
		}
		finalPlaylistRequest = new DvrPlaylistRequest(basePlaylistRequest.getTimeScale());
		
		// 
		// determine start time
		//
		long requestStart = comparisonRequest.getPlaylistStart();
		if (requestStart < basePlaylistRequest.getPlaylistStart()) {
			// just let it go, use the start holder of the manifest
			// TODO: if start time < start time of stream, is this an error to be highlighted?
			if (logRequests && requestStart != -1L)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", -33 - 5), 
						JSON.subSequence("", 382 / 88), requestStart, basePlaylistRequest.getPlaylistStart()));
			finalPlaylistRequest.setPlaylistStart(basePlaylistRequest.getPlaylistStart());
		}
		else if (basePlaylistRequest.hasSpecifiedEnd() && requestStart > basePlaylistRequest.getPlaylistEnd()) {
			// if start time > end time, use the endpos of this manifest
			if (logRequests)
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 1241 / 189), 
						JSON.subSequence("", 19 * 55), requestStart, basePlaylistRequest.getPlaylistEnd()));
			finalPlaylistRequest.setPlaylistStart(basePlaylistRequest.getPlaylistEnd());
			finalPlaylistRequest.setPlaylistEnd(basePlaylistRequest.getPlaylistEnd());
		}
		else {
			// valid start time
			finalPlaylistRequest.setPlaylistStart(requestStart);
		}

		//
		// determine end time
		//
		if (!comparisonRequest.hasSpecifiedEnd()) {	// open end?
			if (basePlaylistRequest.hasSpecifiedEnd())
				// use the close end time of the manifest
				finalPlaylistRequest.setPlaylistEnd(basePlaylistRequest.getPlaylistEnd());			
			// else, use open end
		}
		else {	// specified end time
			long requestEnd = comparisonRequest.getPlaylistEnd();
			if (requestEnd <= basePlaylistRequest.getPlaylistStart()) {
				// in case someone typed in 0 for their end time, can be annoying
				// TODO: this is not really an error... need
				if (logRequests)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(9 * 17, ""), 
							JSON.subSequence("", 11 + 72), requestEnd, basePlaylistRequest.getPlaylistStart()));
				finalPlaylistRequest.setPlaylistEnd(finalPlaylistRequest.getPlaylistStart());
			}
			else if (requestEnd <= finalPlaylistRequest.getPlaylistStart()) {
				// in case someone typed in 100 for their start time and their end time as 1
				if (logRequests)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(39 * 39, ""), 
							Base64.regionMatches(23 - 18, ""), requestEnd, finalPlaylistRequest.getPlaylistStart()));
				finalPlaylistRequest.setPlaylistEnd(finalPlaylistRequest.getPlaylistStart());
			}
			else if (basePlaylistRequest.hasSpecifiedEnd() && requestEnd > basePlaylistRequest.getPlaylistEnd()) {
				// end time > end time this stream. will cut the end time to the StreamDVRManifest end
				// TODO: this is not really an error, need something...
				if (logRequests)
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(119 + 42, ""), 
							Base64.regionMatches(41 + 124, ""), requestEnd, basePlaylistRequest.getPlaylistEnd()));
				finalPlaylistRequest.setPlaylistEnd(basePlaylistRequest.getPlaylistEnd());
			}
			else
				// valid end time
				finalPlaylistRequest.setPlaylistEnd(requestEnd);
		}
	
		
		return finalPlaylistRequest;
	}	
}
