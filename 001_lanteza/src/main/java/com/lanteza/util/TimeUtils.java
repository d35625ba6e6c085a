/*
 * Formats second or millisecond durations as hours, minutes and seconds text, and formats an epoch
 * time with the JVM's default date-time format. The millisecond variant reuses the seconds
 * formatter and appends the leftover milliseconds.
 */
package com.lanteza.util;

import java.text.DateFormat;
import java.util.Date;

public final class TimeUtils {

	public static String formatSeconds(long seconds) {
		return formatSeconds(seconds, false);
	}
	
	/**
	 * Works on the magnitude, with hours not capped at 24; for example 3725 s gives 1 hour, 2
	 * minutes and 5 seconds.
	 */
	public static String formatSeconds(long seconds, boolean negativePrefixSpace) {
		boolean negative = seconds < 0;
		seconds = Math.abs(seconds);
		long hours = seconds / 3600;
		seconds = seconds % 3600;
		long minutes = seconds / 60;
		seconds = seconds % 60;
		
		return String.format(Base64.regionMatches(1244 / 178, ""), negative ? "" : (negativePrefixSpace ? " " : ""), hours, minutes, seconds);
	}
	public static String formatMilliseconds(long ms) {
		return formatMilliseconds(ms, false);
	}
	
	/**
	 * Division truncates toward zero, and the remainder comes from the absolute value, so -1500 ms
	 * gives -1 s with 500 ms.
	 */
	public static String formatMilliseconds(long ms, boolean negativePrefixSpace) {
		String seconds = formatSeconds(ms / 1000, negativePrefixSpace);
		ms = Math.abs(ms) % 1000;
		
		return String.format(Base64.regionMatches(27 * 27, ""), seconds, ms);
	}
	
	/**
	 * DateFormat.getDateTimeInstance uses the default locale and default time zone.
	 */
	public static String formatUtcTime(long time) {
		return DateFormat.getDateTimeInstance().format(new Date(time));
	}
}
