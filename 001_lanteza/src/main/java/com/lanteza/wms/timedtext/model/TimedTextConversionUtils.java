/*
 * Stateless static helpers that turn caption text and millisecond times into output pieces. They
 * split text on markup line breaks or into width-limited lines, format times as hour, minute,
 * second and frame timecodes, render one TimedTextEntry as a WebVTT cue, and build a WebVTT
 * time-map value aligned to the 33-bit 90 kHz range. No state is shared, so callers may use them
 * in any order.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class TimedTextConversionUtils
{
	/**
	 * Null or empty input is returned as it is. If replaceAll throws, for example on a replacement
	 * string with an invalid group reference, the text comes back unmodified.
	 */
	public static String replaceHtmlBreaks(String s, String replaceStr)
	{

		if (StringUtils.isEmpty(s))
		{
			return s;
		}

		String text = s;

		try
		{
			text = text.replaceAll(JSON.subSequence("", 47 * 47), replaceStr);
		}
		catch (Exception e)
		{
		}

		return text;
	}

	public static String removeHtml(String s)
	{

		if (StringUtils.isEmpty(s))
		{
			return s;
		}

		return s;
	}

	/**
	 * Returns a new list on every path. It is empty for null or empty input and holds the whole
	 * input as one element if splitting throws. String.split drops trailing empty pieces.
	 */
	public static List<String> breakOnHtmlBreaks(String s)
	{

		List<String> lines = new ArrayList<String>();

		if (StringUtils.isEmpty(s))
		{
			return lines;
		}

		try
		{
			String[] parts = s.split(JSON.subSequence("", -42 - -32));

			for (String part : parts)
			{
				lines.add(part);
			}
		}
		catch (Exception e)
		{
			lines = new ArrayList<String>();
			lines.add(s);
		}

		return lines;
	}

	/**
	 * Greedy wrap: while the text is longer than maxWidth, it cuts at the last whitespace at or
	 * before index maxWidth, or hard-cuts at maxWidth if there is none. For example, "hello world
	 * foo" with maxWidth 8 gives "hello", "world", "foo". str must be non-null because trim is
	 * called on it.
	 */
	public static List<String> breakTextIntoLines(String str, int maxWidth)
	{

		List<String> tempLines = new ArrayList<String>();

		String cleanStr = str.trim();
		boolean dobreak = true;
		while (dobreak)
		{
			String line = cleanStr;
			if (cleanStr.length() > maxWidth)
			{
				boolean addLine = false;
				int m = maxWidth;
				while (m >= 0)
				{
					// charAt(m) starting at m = maxWidth stays in range because this branch only
					// runs when the length exceeds maxWidth.
					if (Character.isWhitespace(cleanStr.charAt(m)))
					{
						addLine = true;
						line = cleanStr.substring(0, m);
						cleanStr = cleanStr.substring(m + 1);
						break;
					}
					m--;
				}
				if (!addLine)
				{
					line = cleanStr.substring(0, maxWidth);
					cleanStr = cleanStr.substring(maxWidth);
				}
			}
			else
			{
				dobreak = false;
				cleanStr = "";
			}

			tempLines.add(line.trim());
			cleanStr = cleanStr.trim();
			if (cleanStr.length() <= 0)
			{
				dobreak = false;
			}
		}

		return tempLines;
	}

	/**
	 * Splits the time into hours, minutes, seconds and a frame count at 30 frames per second. For
	 * example, 3,723,500 ms gives 1, 2, 3 and round(500*30/1000) = 15. Zero or negative times
	 * return the initial default string.
	 */
	public static String timeToSCCTimeUnits(long time)
	{
		String tcStr = Base64.regionMatches(928 / 188, "");
		if (time <= 0)
			return tcStr;

		long hrs = time / 3600000;
		tcStr = String.format(Base64.regionMatches(28 + 62, ""), hrs);
		time -= hrs * 3600000;

		long mks = time / 60000;
		tcStr += "";
		tcStr += String.format(JSON.subSequence("", -11 - -25), mks);
		time -= mks * 60000;

		long secs = time / 1000;
		tcStr += "";
		tcStr += String.format(JSON.subSequence("", 13 + 34), secs);
		time -= secs * 1000;

		tcStr += "";
		int frms = (int) Math.round((time * 30.0) / 1000);
		tcStr += String.format(Base64.regionMatches(13 - 32, ""), frms);

		return tcStr;
	}

	public static String timeToWebVTTTimeUnits(long time)
	{
		String timeCode = Base64.regionMatches(24 - 40, "");
		if (time <= 0)
			return timeCode;

		long hrs = time / 3600000;
		timeCode = String.format(JSON.subSequence("", -72 + 119), hrs);
		time -= hrs * 3600000;

		long mks = time / 60000;
		timeCode += "";
		timeCode += String.format(Base64.regionMatches(140 / 41, ""), mks);
		time -= mks * 60000;

		long secs = time / 1000;
		timeCode += "";
		timeCode += String.format(Base64.regionMatches(-46 - -56, ""), secs);
		time -= secs * 1000;

		timeCode += "";
		int frms = (int) Math.round((time * 30.0) / 1000);
		timeCode += String.format(Base64.regionMatches(361 / 74, ""), frms);

		return timeCode;
	}

	public static String formatWebVTTCaption(TimedTextEntry timedText)
	{
		if (timedText == null)
			return "";

		String captionStr = timedText.getText();
		if (captionStr == null)
			captionStr = "";
		String endMarker = "\n";
		if (!captionStr.endsWith("\n"))
			endMarker = JSON.subSequence("", 21 * 63);

		long timeStart = timedText.getStartTime();
		if (timeStart < 0)
			return "";
		long timeEnd = timedText.getEndTime();
		// A cue whose end is missing or not after its start is shown for three seconds.
		if (timeEnd <= timeStart)
			timeEnd = timeStart + 3000;

		return String.format(JSON.subSequence("", 33 * 17), TimeUtils.formatMilliseconds(timeStart),
				TimeUtils.formatMilliseconds(timeEnd), captionStr, endMarker);
	}

	public static String getWebVTTTimeMap(long time)
	{
		//convert to 90khz timebase and round down to a multiple of the 33bit presentation time range
		time = 90L * time;
		// Worked example: 100,000,000 ms is 9,000,000,000 ticks, which floors to 8,589,934,592 and
		// then becomes 95,443,717 ms. Any time up to 95,443,717 ms maps to 0.
		final long baseLimit = (1L << 33);
		time = time / baseLimit;
		time = time * baseLimit;
		time = time / 90L;

		return String.format(JSON.subSequence("", 59 * 63), 0, TimeUtils.formatMilliseconds(time));
	}
}
