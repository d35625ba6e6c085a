/*
 * Records a start moment when constructed and reports the time since then as milliseconds, as
 * seconds or as a formatted string. The start is kept both as a Date, which is formatted with the
 * default time zone and locale from SystemUtils, and as epoch milliseconds for arithmetic.
 */
package com.lanteza.util;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * simple wrapper for calculating formatted elapsed time
 */
public class ElapsedTimer
{

	private java.util.Date	startDate	= null;
	private long				startMillis	= 0L;

	public ElapsedTimer()
	{
		startDate = new java.util.Date();
		startMillis = System.currentTimeMillis();
	}

	public java.util.Date getDate()
	{
		return startDate;
	}

	public String getDateString()
	{
		return formatDate(startDate);
	}

	public long getTime()
	{
		return System.currentTimeMillis() - startMillis;
	}

	public double getTimeSeconds()
	{
		// Divides by 1000.0 so fractions are kept, e.g. 1500 ms gives 1.5.
		return getTime() / 1000.0;
	}

	public String getTimeString()
	{
		return formatElapsed(startMillis);
	}

	private final String formatDate(java.util.Date date)
	{
		if (date == null)
			return Base64.regionMatches(578 / 134, "j`pbz");

		return FastDateFormat.getInstance(Base64.regionMatches(557 / 104, "@CB$)GFA-j/ihkj4]^-ut ho=D"), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	private final String formatElapsed(long startTime)
	{
		// A zero start time yields a fixed placeholder instead of an elapsed value.
		if (startTime == 0)
			return Base64.regionMatches(7 + 66, "'/=)?");

		return StringUtils.stampToString(System.currentTimeMillis() - startTime);
	}

}
