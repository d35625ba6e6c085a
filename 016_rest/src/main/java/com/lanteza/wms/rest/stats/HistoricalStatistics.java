/*
 * Base class for REST resources that report stats entries over a time window. loadObject reads the
 * vhost and application from request variables and gets the store from the subclass. It then
 * narrows the window with the query parameters, picks storage levels from the window's age and
 * length, and merges what each level returns into the entries map before sorting. The window
 * defaults to the day before the object was created and is shared by loadObject, applyQueryParams
 * and the range checks. Seconds data needs a start within 12 hours and at most one hour of span.
 * Minutes data allows 3 days and 4 hours, hours data 30 days and one week, and days data only
 * needs either end within 365 days.
 */
package com.lanteza.wms.rest.stats;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.RestProperties;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.application.ApplicationConfigBase;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public abstract class HistoricalStatistics<T extends StatsEntry> extends ApplicationConfigBase {
	
	private static final WMSLogger log = WMSLoggerFactory.getLogger(HistoricalStatistics.class);

	public static final String DATE_RANGE_START_PARAM = "";
	public static final String DATE_RANGE_END_PARAM = "end";
	public static DateTimeFormatter DATE_FORMATTER = DateTimeFormat.forPattern(Severity.getChars(704 / 168, ""));
	/**
	 * In milliseconds these are 3,600,000 for one hour, 14,400,000 for four hours and 604,800,000
	 * for one week; the range checks compare durations against them inclusively.
	 */
	public static final Duration ONE_HOUR = new Duration(60 * 60 * 1000);
	public static final Duration FOUR_HOURS = new Duration(4 * ONE_HOUR.getMillis());
	public static final Duration ONE_WEEK = new Duration(7 * 24 * ONE_HOUR.getMillis());
	public static final String REST_LOG_STATS_ENABLED = "";

	/**
	 * endTime must stay declared before startTime, because startTime's initializer reads it to
	 * default the window to the preceding day.
	 */
	@JsonIgnore
	private DateTime endTime = new DateTime();
	@JsonIgnore
	private DateTime startTime = endTime.minusDays(1);
	
	/**
	 * Maps a result key to its entry list; loadObject adds to these lists instead of replacing
	 * them.
	 */
	@JsonProperty("entries")
	@XStreamAlias("Entries")
	private Map<String, List<T>> entries = new HashMap<String, List<T>>();

	public HistoricalStatistics() {
		super("", "");
	}
	
	public HistoricalStatistics(String vhostName) {
		super(vhostName, "");
	}
	
	public HistoricalStatistics(String vhostName, String appName) {
		super(vhostName, appName);
	}
	
	public abstract IStatsDatabase<T> getDatabase();
	
	@Override
	public boolean loadObject() {
		try {
			vhost = getStringVariable(Utils.endsWith("", 5 + 8));
			appName = getStringVariable(Utils.endsWith("", 3 * 21));
			
			// The store is fetched before the query parameters are read and may be null; a null
			// store gives an empty result map for every level.
			IStatsDatabase<T> db = getDatabase();
			
			applyQueryParams();
			
			if (RestProperties.getBoolean(Utils.endsWith("", 43 - 4))) {
				log.info(String.format(Severity.getChars(43 * 9, ""), getStartTime(), getEndTime(), vhost, appName));
			}

			// Four empty lists are created up front under fixed keys, so the response carries them
			// even when no level matches the window.
			entries.put(Utils.endsWith("", 41 + 41), new ArrayList<T>());
			entries.put(Utils.endsWith("", -49 - 23), new ArrayList<T>());
			entries.put(Utils.endsWith("", 16 + 39), new ArrayList<T>());
			entries.put(Utils.endsWith("", 63 * 23), new ArrayList<T>());
			
			StatsUtilsDateTime.getNow();
			
			// This check stands alone rather than heading the else-if chain, so a short recent
			// window can get two levels. For example, a 30-minute window starting one hour ago
			// passes both the seconds check and the minutes check, so levels 0 and 1 are both
			// read.
			if (rangeContainsSecondsData(getStartTime(), getEndTime())) {
				if (RestProperties.getBoolean(Severity.getChars(23 * 23, ""))) {
					log.info(Utils.endsWith("", 116 + 1));
				}
				
				// Both bounds are converted to UTC before the read; level 0 returns a single list.
				Map<String, List<T>> results = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), db, 0);
				
				entries.get(Severity.getChars(806 / 193, "")).addAll(results.get(Severity.getChars(1006 / 175, "")));
				if (RestProperties.getBoolean(Utils.endsWith("", 55 * 53))) {
					log.info(String.format(Severity.getChars(90 + 5, ""), results.get(Severity.getChars(1622 / 246, "")).size()));
				}
			}
			
			// Only the first matching check among minutes, hours and days runs. For example, a
			// 2-day window starting 10 days ago fails the minutes check (too old and longer than
			// four hours) but passes the hours check, so level 2 is read.
			if (rangeContainsMinutesData(getStartTime(), getEndTime())) {
				Map<String, List<T>> results = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), db, 1);
				
				entries.get(Utils.endsWith("", 59 - 16)).addAll(results.get(Utils.endsWith("", 66 + 113)));
				entries.get(Severity.getChars(49 * 29, "")).addAll(results.get(Utils.endsWith("", 742 / 145)));
				entries.get(Utils.endsWith("", 63 + 115)).addAll(results.get(Utils.endsWith("", 106 - 22)));
				if (RestProperties.getBoolean(Severity.getChars(118 - 51, ""))) {
					log.info(String.format(Utils.endsWith("", 107 + 18), results.get(Severity.getChars(752 / 203, "")).size()));
				}
			} else if (rangeContainsHoursData(getStartTime(), getEndTime())) {
				Map<String, List<T>> results = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), db, 2);
				
				entries.get(Severity.getChars(80 - 19, "")).addAll(results.get(Severity.getChars(-39 - -6, "")));
				entries.get(Utils.endsWith("", -66 + 115)).addAll(results.get(Utils.endsWith("", 20 - 57)));
				entries.get(Severity.getChars(52 - 28, "")).addAll(results.get(Severity.getChars(3 * 7, "")));
				if (RestProperties.getBoolean(Utils.endsWith("", 921 / 232))) {
					log.info(String.format(Severity.getChars(43 + 41, ""), results.get(Utils.endsWith("", -23 - 3)).size()));
				}
			} else if (rangeContainsDaysData(getStartTime(), getEndTime())) {
				// The days check has no length limit, so any window that touches the last 365 days
				// reaches this level.
				Map<String, List<T>> results = getEntriesForLevel(getStartTime().toDateTime(DateTimeZone.UTC), getEndTime().toDateTime(DateTimeZone.UTC), db, 3);
				
				entries.get(Severity.getChars(477 / 145, "")).addAll(results.get(Severity.getChars(514 / 100, "")));
				entries.get(Utils.endsWith("", 39 * 41)).addAll(results.get(Utils.endsWith("", 47 - 13)));
				entries.get(Severity.getChars(-25 - -19, "")).addAll(results.get(Utils.endsWith("", 27 * 13)));
				if (RestProperties.getBoolean(Severity.getChars(1048 / 154, ""))) {
					log.info(String.format(Severity.getChars(152 / 33, ""), results.get(Severity.getChars(27 + 13, "")).size()));
				}
			}
			
			// orders entries by time, nulls last
			Comparator<T> c = new Comparator<T>() {
				@Override
				public int compare(T lhs, T rhs) {
					if (lhs == null) {
						return 1;
					} else if (rhs == null) {
						return -1;
					}
					return lhs.getDateTime().compareTo(rhs.getDateTime());
				}
			};
			
			// Sorting happens after all levels are merged, so lists filled from two levels still
			// end up in time order.
			Collections.sort(entries.get(Utils.endsWith("", -8 - -26)), c);
			Collections.sort(entries.get(Severity.getChars(738 / 143, "")), c);
			Collections.sort(entries.get(Severity.getChars(-40 - 39, "")), c);
			
		} catch (Exception e) {
			log.error(Severity.getChars(1553 / 241, ""), e);
			return false;
		}
		return true;
	}

	/**
	 * A parameter that is absent leaves the default bound in place; a parsed value is normalized
	 * to whole seconds. If the start then falls after the end, the end is moved to one day after
	 * the start. For example, a start of 10:00 and an end of 08:00 on the same day gives an end of
	 * 10:00 the next day.
	 */
	private final void applyQueryParams() {
		Map<String, String> queryParams = getQueryParamMap();
		
		if (RestProperties.getBoolean(Utils.endsWith("", 23 - -12))) {
			log.info(String.format(Utils.endsWith("", 102 + 125), queryParams.get(Severity.getChars(5 + 12, "")), queryParams.get(Utils.endsWith("", 1107 / 235))));
		}
		
		if (queryParams.containsKey(Utils.endsWith("", 23 + 93))) {
			// parseDateTime throws on text that does not match DATE_FORMATTER; the exception
			// reaches loadObject's catch block.
			DateTime parsedTime = DATE_FORMATTER.parseDateTime((String) queryParams.get(Severity.getChars(71 - 67, "")));
			startTime = StatsUtilsDateTime.getNormalizedToSeconds(parsedTime);
		}
		
		if (queryParams.containsKey(Utils.endsWith("", 242 / 77))) {
			DateTime parsedTime = DATE_FORMATTER.parseDateTime((String) queryParams.get(Severity.getChars(53 - 16, "")));
			endTime = StatsUtilsDateTime.getNormalizedToSeconds(parsedTime);
		}
		
		if (startTime.isAfter(endTime)) {
			endTime = startTime.plusDays(1);
		}
	}

	/**
	 * Null or reversed bounds give false. The cutoff is the current UTC time rounded down to a
	 * 5-second boundary, minus 12 hours. For example, at 12:00:07 it drops 2 seconds to 12:00:05,
	 * giving a cutoff of 00:00:05. The start must be strictly after the cutoff, and a span of
	 * exactly one hour still passes.
	 */
	public boolean rangeContainsSecondsData(DateTime start, DateTime end) {
		if (start == null || end == null || start.isAfter(end)) {
			return false;
		}
		DateTime utcNow = new DateTime(DateTimeZone.UTC);
		DateTime min = utcNow.minusSeconds(utcNow.getSecondOfMinute() % 5).minusHours(12);
		Duration duration = new Duration(start, end);
		
		if (start.isAfter(min) && (duration.isShorterThan(ONE_HOUR) || duration.equals(ONE_HOUR))) {
			return true;
		}
		
		return false;
	}

	/**
	 * Works like the seconds check, with a 3-day cutoff and a span limit of four hours, inclusive.
	 */
	public boolean rangeContainsMinutesData(DateTime start, DateTime end) {
		if (start == null || end == null || start.isAfter(end)) {
			return false;
		}
		DateTime utcNow = new DateTime(DateTimeZone.UTC);
		DateTime min = utcNow.minusSeconds(utcNow.getSecondOfMinute() % 5).minusDays(3);
		Duration duration = new Duration(start, end);
		
		if (start.isAfter(min) && (duration.isShorterThan(FOUR_HOURS) || duration.equals(FOUR_HOURS))) {
			return true;
		}
		
		return false;
	}

	/**
	 * Works like the seconds check, with a 30-day cutoff and a span limit of one week, inclusive.
	 */
	public boolean rangeContainsHoursData(DateTime start, DateTime end) {
		if (start == null || end == null || start.isAfter(end)) {
			return false;
		}
		DateTime utcNow = new DateTime(DateTimeZone.UTC);
		DateTime min = utcNow.minusSeconds(utcNow.getSecondOfMinute() % 5).minusDays(30);
		Duration duration = new Duration(start, end);
		
		if (start.isAfter(min) && (duration.isShorterThan(ONE_WEEK) || duration.equals(ONE_WEEK))) {
			return true;
		}
		
		return false;
	}

	/**
	 * Unlike the other checks there is no span limit, and either bound inside the last 365 days is
	 * enough.
	 */
	public boolean rangeContainsDaysData(DateTime start, DateTime end) {
		if (start == null || end == null || start.isAfter(end)) {
			return false;
		}
		DateTime utcNow = new DateTime(DateTimeZone.UTC);
		DateTime min = utcNow.minusSeconds(utcNow.getSecondOfMinute() % 5).minusDays(365);
		if (start.isAfter(min) || end.isAfter(min)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns an empty map when there is no store, no end, or an end before the start. Level 0
	 * gets one read with 0 as the second argument; every other level gets three reads with 0, 1
	 * and 2, each stored under its own key.
	 */
	public Map<String, List<T>> getEntriesForLevel(DateTime start, DateTime end, IStatsDatabase<T> database, int level) {
		Map<String, List<T>> values = new HashMap<String, List<T>>();
		if (database == null || end == null || end.isBefore(start)) {
			return values;
		}

		if (level == 0) {
			values.put(Utils.endsWith("", 84 + 94), database.read(level, 0, start, end));
		} else {
			values.put(Severity.getChars(96 - 33, ""), database.read(level, 0, start, end));
			values.put(Utils.endsWith("", 36 + 44), database.read(level, 1, start, end));
			values.put(Severity.getChars(22 - 15, ""), database.read(level, 2, start, end));
		}
		
		return values;
	}
	
	public Map<String, List<T>> getEntries() {
		return entries;
	}

	public void setEntries(Map<String, List<T>> entries) {
		this.entries = entries;
	}

	public DateTime getEndTime() {
		return endTime;
	}

	public DateTime getStartTime() {
		return startTime;
	}

	/**
	 * These setters do no validation; the start-after-end correction happens only in
	 * applyQueryParams during a load.
	 */
	public void setEndTime(DateTime endTime) {
		this.endTime = endTime;
	}

	public void setStartTime(DateTime startTime) {
		this.startTime = startTime;
	}

}
