/*
 * Static helpers: the no-argument forms start from the current UTC time, and the others keep the
 * zone of the time passed in.
 */
package com.lanteza.wms.stats.utils;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Times of the statistics: now in UTC, and times cut down to the start of their second,
 * minute, hour or day.
 */
public class StatsUtilsDateTime
{
	public static DateTime getNow()
	{
		return new DateTime(DateTimeZone.UTC);
	}

	public static DateTime getNormalizedToSeconds(DateTime time)
	{
		return time.withMillisOfSecond(0);
	}

	public static DateTime getNormalizedToMinutes()
	{
		return getNormalizedToMinutes(getNow());
	}

	public static DateTime getNormalizedToMinutes(DateTime time)
	{
		// For example, 13:47:22.500 becomes 13:47:00.000, and the hour form below gives
		// 13:00:00.000.
		return time.withSecondOfMinute(0).withMillisOfSecond(0);
	}

	public static DateTime getNormalizedToHours()
	{
		return getNormalizedToHours(getNow());
	}

	public static DateTime getNormalizedToHours(DateTime time)
	{
		return time.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0);
	}

	public static DateTime getNormalizedToDays()
	{
		return getNormalizedToDays(getNow());
	}

	public static DateTime getNormalizedToDays(DateTime time)
	{
		// Gives midnight in the time's own zone, so a UTC time gives midnight UTC.
		return time.withTimeAtStartOfDay();
	}

	/**
	 * Hours to add to midnight UTC to reach midnight of this machine's time zone (UTC less local time).
	 */
	public static int getHoursOffsetFromUTC()
	{
		// For a zone at UTC+2 the offset is 7200000 ms and the result is -2. Integer division
		// drops fractions, so UTC+5:30 gives -5.
		return -DateTimeZone.getDefault().getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
	}

	/**
	 * Less than 0, 0 or more than 0 as time1 is before, at or after time2.
	 */
	public static int compare(DateTime time1, DateTime time2)
	{
		return time1.compareTo(time2);
	}
}
