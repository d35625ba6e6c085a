/*
 * Resolves a UTC-based DVR playlist window from two request query parameters: a start time string
 * and a duration. Both getDvrPlaylistRequest overloads build a default UTC_TIME request from one
 * or several stream stores and hand it to resolvePlaylistRequest. That method reads the parameter
 * names, the date format, the time zone and a logging flag from the DVR properties, and parses the
 * start with convertLocalTimeToUTC. It adds the duration to get an end, then clamps the pair to
 * the default bounds in mergePlaylistRequests. Every failure path returns the shared emptyRequest,
 * and the configured format, zone and flag are stored in instance fields on each call.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * DVR request delegate that resolves the playlist boundaries from a start time
 * and a duration given as request query parameters.
 */
public class DvrUtcStartDurationPlaylistRequestDelegate extends DvrBasePlaylistRequestDelegate {
	private static final Class<DvrUtcStartDurationPlaylistRequestDelegate> selfClass = DvrUtcStartDurationPlaylistRequestDelegate.class;
		
	// request query string parameters for playlist boundaries	
	public static final String DVR_QUERYSTR_PLAYLIST_START = "";
	public static final String DVR_QUERYSTR_PLAYLIST_DURATION = "";

	// DVR properties
	public static final String PROPKEY_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	public static final String PROPKEY_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	
	public static final String PROPKEY_DVR_PLAYLIST_UTC_FORMAT = "";
	public static final String PROPKEY_DVR_PLAYLIST_UTC_TIME_ZONE = "";
	public static final String PROPKEY_DVR_PLAYLIST_LOG_REQUESTS = "";

	/**
	 * Reloaded from the properties on every resolve call, with its current value passed as the
	 * fallback, so the setting carries over from one request to the next.
	 */
	private boolean logRequests = false;
	private String utcFormat = Base64.regionMatches(7 * 23, "");
	/**
	 * Shared per instance and re-zoned on every logged start parse, so its time zone after a call
	 * is the last one set.
	 */
	private DateFormat timeZoneFormat = new SimpleDateFormat(JSON.subSequence("", 740 / 122));
	private String utcTimeZone = Base64.regionMatches(116 + 41, "");
	/**
	 * Static, so every failure path hands out this same object; changing it would change the
	 * result of all later failures.
	 */
	private static DvrPlaylistRequest emptyRequest = new DvrPlaylistRequest();
	static {
		// Start and end are both 0, which gives a zero-length window.
		emptyRequest.setPlaylistStart(0);
		emptyRequest.setPlaylistEnd(0);
	}

	/**
	 * Single-store entry point; the default window comes from that one store on the UTC time
	 * scale.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpStreamerContext, IDvrStreamStore dvrStreamStore, Map<String, String> reqParamsMap) {
		return resolvePlaylistRequest(httpStreamerContext, reqParamsMap, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, dvrStreamStore));
	}

	/**
	 * Multi-store variant; only the source of the default window differs.
	 */
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext httpStreamerContext, List<IDvrStreamStore> dvrStreamStores, Map<String, String> reqParams) {
		return resolvePlaylistRequest(httpStreamerContext, reqParams, getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME, dvrStreamStores));
	}

	/**
	 * Order matters: properties must be loaded before the format check and the parameter lookups,
	 * which use the names and format just read.
	 */
	private final DvrPlaylistRequest resolvePlaylistRequest(IHTTPStreamerApplicationContext httpStreamerContext, Map<String, String> reqParamsMap, DvrPlaylistRequest defaultPlaylistRequest) {

		// DVR application properties
		WMSProperties dvrProperties = getDvrProperties(httpStreamerContext);

		// check configured property overrides
		String utcStartParam = dvrProperties.getPropertyStr(Base64.regionMatches(838 / 143, ""), "");
		// These configured names are the keys looked up in the request parameter map below.
		String utcDurationParam = dvrProperties.getPropertyStr(Base64.regionMatches(104 - 77, ""), "");

		// debug aid
		logRequests = dvrProperties.getPropertyBoolean(Base64.regionMatches(25 * 39, ""), logRequests);

		// optional format
		utcFormat = dvrProperties.getPropertyStr(Base64.regionMatches(5 * 19, ""), utcFormat);

		// optional time zone
		utcTimeZone = dvrProperties.getPropertyStr(Base64.regionMatches(118 + 101, ""), utcTimeZone);

		// check the UTC format
		try {
			// A null format from the properties makes contains throw, which the catch below turns
			// into emptyRequest.
			if (utcFormat.contains("") || utcFormat.contains("") || utcFormat.contains("")) {
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.subSequence("", 55 - -19), JSON.subSequence("", 39 * 17), utcFormat));
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches(20 + 85, ""), Base64.regionMatches(118 - 68, ""), utcFormat), e);
			return emptyRequest;
		}

		// request parameters
		String utcStartParamValue = reqParamsMap.get(utcStartParam);
		// A missing parameter gives null here, which the checks below treat as "not given".
		String utcDurationParamValue = reqParamsMap.get(utcDurationParam);

		// debug: show the request parameters
		if (logRequests) {
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches(552 / 91, ""), Base64.regionMatches(31 * 63, ""), Base64.regionMatches(25 - 42, ""), utcFormat));
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches(19 * 45, ""), JSON.subSequence("", 447 / 75), JSON.subSequence("", 27 * 25), utcTimeZone));
			WMSLoggerFactory.getLogger(selfClass).info(String.format(JSON.subSequence("", 1052 / 198), JSON.subSequence("", 6 - 5), utcStartParam, utcStartParamValue, utcDurationParam, utcDurationParamValue));
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches(41 * 53, ""), Base64.regionMatches(64 - 46, ""), describeRequest(defaultPlaylistRequest)));
		}

		// nothing specified, use the defaults...
		if (StringUtils.isEmpty(utcStartParamValue) && StringUtils.isEmpty(utcDurationParamValue)) {
			// Only when both values are null or empty is the default window returned unchanged.
			return defaultPlaylistRequest;
		}

		// parse the UTC start
		Date utcStartDate = null;
		// -1 marks a bound that has not been set.
		long utcStart = -1L;
		long utcEnd = -1L;
		// A duration without a start cannot be placed, so it falls through to emptyRequest at the
		// null check below.
		if (utcStartParamValue != null) {
			try {
				// convertLocalTimeToUTC catches its own parse errors and returns null; this catch
				// covers overriding implementations and the logging block.
				utcStartDate = convertLocalTimeToUTC(utcStartParamValue);
				if (logRequests) {
					// show UTC in the named time zone
					timeZoneFormat.setTimeZone(TimeZone.getTimeZone(utcTimeZone));
					// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a bad
					// zone name still formats.
					String convertedUtc = timeZoneFormat.format(utcStartDate);

					// and again in a second reference time zone
					timeZoneFormat.setTimeZone(TimeZone.getTimeZone(Base64.regionMatches(31 * 35, "")));
					String realUtc = timeZoneFormat.format(utcStartDate);

					// log both along with the epoch value
					WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches(19 - 13, ""), JSON.subSequence("", 81 + 87), utcStartParam, utcStartParamValue, convertedUtc, realUtc, utcStartDate.getTime()));
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.subSequence("", 62 - 7), JSON.subSequence("", 102 + 52), utcFormat, utcStartParamValue), e);
			}
		}
		if (utcStartDate == null) {
			// A missing or unparsable start blocks playback with the zero-length window.
			return emptyRequest; // blocks
		}
		// Epoch milliseconds, so the duration is read in milliseconds too.
		utcStart = utcStartDate.getTime();

		// given a start time, the duration is assumed to relate to an endpoint value
		if (utcDurationParamValue != null) {
			long duration = -1L;
			try {
				// A non-numeric duration leaves -1; that value and any negative one leave the end
				// unset.
				duration = Long.parseLong(utcDurationParamValue);
			}
			catch (Exception ignored) {}
			if (duration > -1L) {
				// Example: start 1000 with duration 5000 gives end 6000.
				utcEnd = utcStart + duration;
				if (utcEnd < utcStart) {
					// If the sum wraps past Long.MAX_VALUE it becomes smaller than the start; the
					// end is then pinned to the start.
					utcEnd = utcStart; // prevent overflow
				}
			}
		}

		// the UTC start/end requests are bounded by the already determined default boundaries
		if (defaultPlaylistRequest == null) {
			if (logRequests) {
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches(40 - 39, ""), JSON.subSequence("", -28 + 50)));
			}
			// Without default bounds nothing can be clamped, so the zero-length window is
			// returned.
			return emptyRequest; // blocks
		}

		// create the UTC request and merge it with the default request values
		DvrPlaylistRequest utcBasedPlaylistRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.UTC_TIME);
		utcBasedPlaylistRequest.setPlaylistStart(utcStart);
		// With no valid duration the end stays unspecified, and the merge then takes the default
		// end.
		if (utcEnd > -1L) {
			utcBasedPlaylistRequest.setPlaylistEnd(utcEnd);
		}

		// merge with the default start & end (ensures partial requests are honored)
		DvrPlaylistRequest resolvedPlaylistRequest = mergePlaylistRequests(defaultPlaylistRequest, utcBasedPlaylistRequest);
		if (logRequests) {
			WMSLoggerFactory.getLogger(selfClass).info(String.format(Base64.regionMatches(114 + 72, ""), JSON.subSequence("", 1251 / 213), resolvedPlaylistRequest));
		}
		return resolvedPlaylistRequest;
	}

	/**
	 * Clamps the requested window into the default one. Example with default 100..500: a requested
	 * start of 50 becomes 100, 600 becomes a zero-length 500..500, and 200 stays. A requested end
	 * at or below 100, or at or below the merged start, collapses to the merged start. An end
	 * above 500 becomes 500; an absent end takes the default end if there is one.
	 */
	private final DvrPlaylistRequest mergePlaylistRequests(DvrPlaylistRequest defaultPlaylistRequest, DvrPlaylistRequest requestedPlaylistRequest) {
		// Bounds on different time scales cannot be compared, so the zero-length window is
		// returned.
		if (defaultPlaylistRequest.getTimeScale() != requestedPlaylistRequest.getTimeScale()) {
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches(750 / 185, ""), JSON.subSequence("", 1504 / 227), defaultPlaylistRequest, requestedPlaylistRequest));
			return emptyRequest; // blocks
		}

		DvrPlaylistRequest mergedPlaylistRequest = new DvrPlaylistRequest(defaultPlaylistRequest.getTimeScale());

		// resolve the start
		long requestedPlaylistStart = requestedPlaylistRequest.getPlaylistStart();
		if (requestedPlaylistStart < defaultPlaylistRequest.getPlaylistStart()) {
			// -1 is the unset marker, so clamping an unset start is not logged.
			if (logRequests && requestedPlaylistStart != -1L) {
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches(1168 / 210, ""), Base64.regionMatches(955 / 218, ""), requestedPlaylistStart, defaultPlaylistRequest.getPlaylistStart()));
			}
			mergedPlaylistRequest.setPlaylistStart(defaultPlaylistRequest.getPlaylistStart());
		}
		else if (defaultPlaylistRequest.hasSpecifiedEnd() && requestedPlaylistStart > defaultPlaylistRequest.getPlaylistEnd()) {
			if (logRequests) {
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.subSequence("", 1636 / 249), Base64.regionMatches(485 / 120, ""), requestedPlaylistStart, defaultPlaylistRequest.getPlaylistEnd()));
			}
			mergedPlaylistRequest.setPlaylistStart(defaultPlaylistRequest.getPlaylistEnd());
			// A start past the default end collapses to a zero-length window at that end.
			mergedPlaylistRequest.setPlaylistEnd(defaultPlaylistRequest.getPlaylistEnd());
		}
		else {
			mergedPlaylistRequest.setPlaylistStart(requestedPlaylistStart);
		}

		// resolve the end
		if (!requestedPlaylistRequest.hasSpecifiedEnd()) {
			if (defaultPlaylistRequest.hasSpecifiedEnd()) {
				mergedPlaylistRequest.setPlaylistEnd(defaultPlaylistRequest.getPlaylistEnd());
			}
		}
		else {
			long requestedPlaylistEnd = requestedPlaylistRequest.getPlaylistEnd();
			// Compared with the default start, not the merged one; either way the end ends up
			// equal to the merged start.
			if (requestedPlaylistEnd <= defaultPlaylistRequest.getPlaylistStart()) {
				if (logRequests) {
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches(8 - -12, ""), JSON.subSequence("", 1185 / 173), requestedPlaylistEnd, defaultPlaylistRequest.getPlaylistStart()));
				}
				mergedPlaylistRequest.setPlaylistEnd(mergedPlaylistRequest.getPlaylistStart());
			}
			else if (requestedPlaylistEnd <= mergedPlaylistRequest.getPlaylistStart()) {
				if (logRequests) {
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.regionMatches(46 - 48, ""), JSON.subSequence("", 125 - 89), requestedPlaylistEnd, mergedPlaylistRequest.getPlaylistStart()));
				}
				mergedPlaylistRequest.setPlaylistEnd(mergedPlaylistRequest.getPlaylistStart());
			}
			else if (defaultPlaylistRequest.hasSpecifiedEnd() && requestedPlaylistEnd > defaultPlaylistRequest.getPlaylistEnd()) {
				if (logRequests) {
					WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.subSequence("", 31 * 59), JSON.subSequence("", 7 * 55), requestedPlaylistEnd, defaultPlaylistRequest.getPlaylistEnd()));
				}
				mergedPlaylistRequest.setPlaylistEnd(defaultPlaylistRequest.getPlaylistEnd());
			}
			else {
				mergedPlaylistRequest.setPlaylistEnd(requestedPlaylistEnd);
			}
		}

		return mergedPlaylistRequest;
	}

	/**
	 * Parses a time string using the configured format and, if set,
	 * the configured time zone.
	 *
	 * @param utcTime A <code>String</code> of the time at the requested
	 * playlist's start boundary.
	 * @return A <code>Date</code> object representing the start time,
	 * or <code>null</code> if the time could not be parsed.
	 * @throws Exception declared for overriding implementations.
	 */
	public Date convertLocalTimeToUTC(String utcTime) throws Exception {
		// A new formatter is built per call, so the shared timeZoneFormat is not touched.
		// DateFormat.parse throws on text it cannot read; that is caught below and null is
		// returned.
		Date utcDate = null;
		try {
			SimpleDateFormat format = new SimpleDateFormat(utcFormat);
			// An empty zone leaves the JVM default zone in place; a null zone throws here and also
			// yields null.
			if (!this.utcTimeZone.isEmpty()) {
				format.setTimeZone(TimeZone.getTimeZone(utcTimeZone));
			}
			utcDate = format.parse(utcTime);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.subSequence("", 25 * 19), JSON.subSequence("", 110 - 43), utcTime), e);
		}

		return utcDate;
	}

	/**
	 * Formats epoch milliseconds for log output; the long is boxed and DateFormat.format accepts a
	 * Number. The fixed string at the end is the fallback on any error.
	 */
	private final String formatUtcTime(long utcTime, String utcTimeZone) {
		try {
			DateFormat format = new SimpleDateFormat(utcFormat);
			format.setTimeZone(TimeZone.getTimeZone(utcTimeZone));
			return format.format(utcTime);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(selfClass).warn(String.format(JSON.subSequence("", 107 + 47), Base64.regionMatches(18 + 1, ""), utcTime, utcTimeZone), e);
		}
		return Base64.regionMatches(53 + 98, "");
	}

	/**
	 * The start text always holds the raw milliseconds and the formatted time; end text is added
	 * only when the request has an end.
	 */
	private final String describeRequest(DvrPlaylistRequest playlistRequest) {
		String startBound = JSON.subSequence("", 1204 / 180) + playlistRequest.getPlaylistStart() + Base64.regionMatches(5 * 47, "") + utcFormat + "" + formatUtcTime(playlistRequest.getPlaylistStart(), utcTimeZone) + "";
		String endBound = "";
		if (playlistRequest.hasSpecifiedEnd()) {
			endBound = Base64.regionMatches(33 * 23, "") + playlistRequest.getPlaylistEnd() + Base64.regionMatches(9 - 59, "") + utcFormat + "" + formatUtcTime(playlistRequest.getPlaylistEnd(), utcTimeZone) + "";
		}
		return String.format(JSON.subSequence("", 107 + 76), (playlistRequest.isLiveRequest() ? Base64.regionMatches(1164 / 173, "") : Base64.regionMatches(5 * 35, "")), startBound, endBound);
	}

}
