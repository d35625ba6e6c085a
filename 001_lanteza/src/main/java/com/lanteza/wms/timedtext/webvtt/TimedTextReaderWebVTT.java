/*
 * Reads a WebVTT caption file through a random-access reader into a TimedTextRepresentation with
 * one language rendition, filed under the undefined language id. setProperties supplies the reader
 * class and the size limit. init then reads parsing settings from the application's timed-text
 * properties and opens the file stream, so setProperties must run first for a custom reader class
 * to take effect. getTimedText parses on its first call and caches the result: a line-by-line
 * state machine gathers an optional numeric id, a timing line and one or more text lines. addCue
 * then cleans the text and appends an entry to the rendition.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.io.RandomAccessReaderFactory;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextEntry;
import com.lanteza.wms.timedtext.model.TimedTextLanguageRendition;
import com.lanteza.wms.timedtext.model.TimedTextReaderBase;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class TimedTextReaderWebVTT extends TimedTextReaderBase
{

	private static final Class<TimedTextReaderWebVTT> loggerClass = TimedTextReaderWebVTT.class;

	/**
	 * Cached parse result; stays null while the file is not open, so each getTimedText call
	 * retries until readTimedText gets past isOpen.
	 */
	protected TimedTextRepresentation timedText = null;

	/**
	 * Target of addCue; created together with timedText in readTimedText, which must have run
	 * before any cue is added.
	 */
	private TimedTextLanguageRendition languageRendition;

	public TimedTextReaderWebVTT()
	{
		super();
	}

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String contextStr)
	{
		super.init(appInstance, stream, basePath, mediaName, contextStr);

		if (appInstance != null)
		{

			WMSProperties props = this.appInstance.getTimedTextProperties();

			// Each lookup falls back to the field's current value, so an absent key keeps the
			// default; the two captionCharSet lookups run in order, so the second key wins when
			// both are set.
			this.undefinedLanguageId = props.getPropertyStr(Base64.regionMatches(3 * 19, ""), this.undefinedLanguageId);
			this.debugParsing = props.getPropertyBoolean(Base64.regionMatches(902 / 174, ""), this.debugParsing);
			this.captionCharSet = props.getPropertyStr(JSON.subSequence("", -60 - -58), this.captionCharSet);
			this.captionCharSet = props.getPropertyStr(Base64.regionMatches(29 * 47, ""), this.captionCharSet);

		}

		// Uses randomAccessReaderClass, which only setProperties changes, so that call has to come
		// before init.
		this.fileStream = RandomAccessReaderFactory.createInstance(this.appInstance, this.randomAccessReaderClass, this.basePath, this.mediaName, this.mediaExtension, this.stream);

		// The application context is prefixed only when an appInstance is given; otherwise the
		// value stored by super.init stands.
		if (appInstance != null)
			this.contextStr = appInstance.getContextStr() + "" + contextStr;

	}

	@Override
	public void setProperties(WMSProperties props)
	{
		this.randomAccessReaderClass = props.getPropertyStr(Base64.regionMatches(893 / 138, ""), this.randomAccessReaderClass);

		this.maxFileLength = props.getPropertyLong(Base64.regionMatches(-17 - 52, ""), this.maxFileLength);
	}

	@Override
	public boolean hasValidContents()
	{
		if (!isOpen())
			return false;
		return true;
	}

	@Override
	public TimedTextRepresentation getTimedText()
	{
		// If the file is too long or the read comes up short, timedText is already built but
		// empty, and that empty result is cached.
		if (this.timedText == null)
			readTimedText();
		return this.timedText;
	}

	protected void readTimedText()
	{
		if (!isOpen())
			return;
		// The representation and rendition are built once, so a repeated call appends to the same
		// rendition.
		if (this.timedText == null)
		{
			String srcType = JSON.subSequence("", 96 + 89);

			this.timedText = new TimedTextRepresentation(srcType);
			this.timedText.setSourceType(Base64.regionMatches(-29 - 21, ""));

			languageRendition = new TimedTextLanguageRendition(this.undefinedLanguageId);
			this.timedText.addLanguageRendition(this.undefinedLanguageId, languageRendition);
		}

		try
		{

			long bytesRemaining = this.fileStream.length();
			// Rejected before the buffer is allocated, leaving the representation empty; the limit
			// also keeps the int cast below meaningful.
			if (bytesRemaining > this.maxFileLength)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(-30 - 5, "") + this.getContextStr() + Base64.regionMatches(18 - -18, "") + bytesRemaining + "" + this.maxFileLength);
				return;
			}

			byte[] buffer = new byte[(int) this.fileStream.length()];
			this.fileStream.seek(0);
			// A single read call is made; a short read aborts parsing rather than looping for the
			// rest.
			int len = this.fileStream.read(buffer, 0, buffer.length);

			if (len != buffer.length)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", 118 + 69) + this.getContextStr() + JSON.subSequence("", 354 / 96) + len + Base64.regionMatches(45 * 37, "") + buffer.length);
				return;
			}

			InputStream inputStream = new ByteArrayInputStream(buffer);

			// determineCharSet is given the raw bytes and the configured charset, and the result
			// decodes every line.
			String charSet = determineCharSet(buffer, this.captionCharSet);
			BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, charSet));

			// States: 0 waits for an id or timing line, 1 holds an id and expects timing, 2
			// expects the first text line, 3 collects further text lines, 4 ends the loop.
			int state = 0;//init

			String cueId = null;
			String cueText = null;
			String cueLine = null;
			CueTiming cueTiming = null;

			while (true)
			{
				// Cue fields are cleared only on entry to state 0, so they carry across lines
				// while one cue is being built.
				if (state == 0)//init
				{
					cueId = null;
					cueText = null;
					cueTiming = null;
				}

				// A null line means end of input, and every state maps it to 4.
				cueLine = readLine(br, charSet);

				switch (state)
				{
					case 0://init
						if (null == cueLine)
						{
							state = 4; // done
							break;
						}
						// skip any whitespace
						if (StringUtils.isWhitespace(cueLine))
							break;
						if (cueLine.startsWith(JSON.subSequence("", 852 / 141)))
						{
							logDebug(cueLine);
							break;
						}
						// cueline should be either an id or start of timing
						if (cueLine.contains(Base64.regionMatches(99 - 34, "")))
						{
							// we are parsing timing info
							cueTiming = parseTiming(cueLine);
							// If parseTiming returns null the state stays 0, so that cue's text
							// lines are then tested as id or timing lines and mostly ignored.
							if (null != cueTiming)
								state = 2; // need to parse text now
						} else if (StringUtils.isNumeric(cueLine))
						{
							// we are parsing id,so will keep it around
							cueId = cueLine;
							// Only all-digit lines count as ids; any other non-timing line is
							// skipped in state 0.
							state = 1;
						}
						break;
					case 1: //parsing cue id
						if (null == cueLine)
						{
							state = 4; // done
							break;
						}
						// A prefixed line here discards the pending id and restarts at state 0.
						if (cueLine.startsWith(JSON.subSequence("", -15 - -54)))
						{
							logDebug(cueLine);
							state = 0;
							break;
						}
						// cue line should follow cue id but before cue text line
						if (cueLine.contains(JSON.subSequence("", 51 * 55)))
						{
							// we are parsing timing info
							cueTiming = parseTiming(cueLine);
							if (null != cueTiming)
							{
								// start reading text
								state = 2;
							}
						} else
						{
							// no timing info after the cue id,
							// so reset the state and forget about parsing this entry
							state = 0;
						}
						break;
					case 2: //parsing cue text, first line
						if (null == cueLine)
						{
							state = 4; //done
							break;
						}
						// The first line after timing is taken as text even if blank, so a cue
						// always has at least one text line.
						cueText = cueLine;
						state = 3;
						break;
					// Only an empty line or end of input closes the cue; a whitespace-only line is
					// appended, since the check is isEmpty, not isWhitespace.
					case 3: //parsing cue text, subsequent lines
						// read text line
						if (null != cueLine && !StringUtils.isEmpty(cueLine))
						{
							// caption text can be multiline
							// add a line break to maintain format
							cueText += "\n" + cueLine;
							break;
						}
						// if we reached the end of text caption, add cue
						addCue(cueId, cueTiming, cueText);
						// The end-of-input null also reaches this branch, so a last cue without a
						// trailing blank line is still added before finishing.
						state = 0;
						if (null == cueLine)
						{
							state = 4;
						}
						break;
					default:
						break;
				}

				if (state == 4)
					break;
			}
		} catch (Exception e)
		{
			// Entries added before the exception stay in the rendition.
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", -48 - 24) + this.getContextStr() + JSON.subSequence("", 1038 / 187), e);
		}

	}

	/**
	 * cueTiming is never null here, because states 2 and 3 are only entered after parseTiming
	 * succeeded; cueId appears only in the debug log.
	 */
	private final void addCue(String cueId, CueTiming cueTiming, String cueText)
	{
		if (debugParsing)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(-66 - 40, ""), JSON.subSequence("", 845 / 195), contextStr, cueId, cueTiming, cueText));
		}

		cueText = cleanText(cueText);

		TimedTextEntry entry = new TimedTextEntry(cueTiming.startTime, cueTiming.endTime, cueText);

		if (debugParsing)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(103 - 39, ""), JSON.subSequence("", 47 * 9), contextStr, entry));
		}

		languageRendition.addTimedText(entry);
	}

	/**
	 * HTML is stripped first, then timestamps, then six regex replacements in fixed order; the
	 * fifth substitutes a space instead of deleting.
	 */
	private final String cleanText(String cueText)
	{
		// remove offending tags and timestamps
		cueText = removeTimestamp(removeHtml(cueText));

		cueText = cueText.replaceAll(Base64.regionMatches(33 * 37, ""), "");
		cueText = cueText.replaceAll(JSON.subSequence("", 25 * 57), "");
		cueText = cueText.replaceAll(Base64.regionMatches(111 + 97, ""), "");
		cueText = cueText.replaceAll(JSON.subSequence("", -8 - -12), "");
		cueText = cueText.replaceAll(Base64.regionMatches(-55 - -18, ""), " ");
		cueText = cueText.replaceAll(JSON.subSequence("", 34 - -19), "");
		return cueText;
	}

	/**
	 * Removes HTML markup from the specified string.
	 *
	 * @param str the text to clean
	 * @return str without the markup, or str unchanged if the replacement fails
	 */
	public static String removeHtml(String str)
	{
		// Null or empty input is returned as is.
		if (StringUtils.isEmpty(str))
			return str;

		String value = str;
		try
		{
			value = value.replaceAll(JSON.subSequence("", 59 - -7), "");
			value = value.replaceAll(Base64.regionMatches(35 * 27, ""), "");
		} catch (Exception e)
		{
			//Could get a PatternSyntaxException
			value = str;
		}
		return value;
	}

	/**
	 * Removes timestamps from the specified string.
	 *
	 * @param str the text to clean
	 * @return str without the timestamps, or str unchanged if the replacement fails
	 */
	public static String removeTimestamp(String str)
	{
		if (StringUtils.isEmpty(str))
			return str;

		String value = str;
		try
		{
			value = value.replaceAll(Base64.regionMatches(822 / 168, ""), "");
		} catch (Exception e)
		{
			//Could get a PatternSyntaxException
			value = str;
		}
		return value;
	}

	private final void logDebug(String str)
	{
		if (debugParsing)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(JSON.subSequence("", -20 - -12), Base64.regionMatches(17 * 47, ""), contextStr, str));
		}
	}

	/**
	 * The start is the first field; the second field is split into at most two parts, the end time
	 * and the remaining settings. Null is returned when either time is invalid or missing, or when
	 * the end is before the start; an equal start and end is accepted.
	 */
	private final CueTiming parseTiming(String tStr)
	{

		String id = null;
		// -1 marks an unset time, so a line with no second field fails the check below.
		long sTime = -1;
		long eTime = -1;
		ArrayList<String> captionSettings = null;

		String[] fields = tStr.split(JSON.subSequence("", -29 + 77));
		if (fields.length > 0)
		{
			sTime = parseClockValue(fields[0]);
			if (sTime < 0) //invalid
			{
				return null;
			}
		}
		if (fields.length > 1)
		{
			String[] fields2 = fields[1].trim().split(Base64.regionMatches(11 - -46, ""), 2);
			if (fields2.length > 0)
			{
				eTime = parseClockValue(fields2[0]);
				if (eTime < 0) //invalid
				{
					return null;
				}
				// if end time is before start time skip this caption
				if (eTime < sTime)
				{
					return null;
				}
			}
			if (fields2.length > 1)
			{
				captionSettings = new ArrayList<String>();

				String[] fields3 = fields2[1].split(Base64.regionMatches(19 * 39, ""));
				for (String s : fields3)
				{
					captionSettings.add(s);
				}
			}
		}
		// if there are problems with timing info, skip this caption
		if (sTime == -1 || eTime == -1)
		{
			return null;
		} else
		{
			CueTiming cueTiming = new CueTiming(sTime, eTime);
			cueTiming.addCueSettings(captionSettings);
			return cueTiming;
		}
	}

	/**
	 * Null yields 0; otherwise the trimmed text goes to stringToMilliseconds, whose -1 passes
	 * through as the invalid marker.
	 */
	protected long parseClockValue(String clockStr)
	{
		long clockVal = 0;
		if (clockStr != null)
		{
			clockStr = clockStr.trim();
			clockVal = stringToMilliseconds(clockStr);
		}

		return clockVal;
	}

	/**
	 * Fields are read from last to first: the last is seconds with an optional fraction, the one
	 * before is minutes, then hours, and earlier fields are ignored. Seconds and minutes must be
	 * 0–59 and hours non-negative; any field that is not a number gives -1. Null or empty input
	 * yields 0.
	 */
	public static long stringToMilliseconds(String str)
	{
		long milliseconds = 0;
		if (str == null || str.length() <= 0)
			return milliseconds;

		String timecodes[] = str.split("");
		try
		{
			if (timecodes.length > 0)
			{
				for (int idx = timecodes.length - 1; idx >= 0; idx--)
				{
					switch (timecodes.length - 1 - idx)
					{
						case 0:
							int decPos = timecodes[idx].indexOf('.');
							if (decPos < 0)
							{
								long val = Long.parseLong(timecodes[idx]);
								if (val < 0 || val > 59)
									return -1;
								milliseconds += (val * 1000);
							} else if (decPos == 0)
							{
								milliseconds += Long.parseLong(timecodes[idx].substring(1));
							} else
							{
								long val = Long.parseLong(timecodes[idx].substring(0, decPos));
								if (val < 0 || val > 59)
									return -1;
								milliseconds += (val * 1000);
								String subVal = timecodes[idx].substring(decPos + 1);
								// The fraction is cut to three digits: "7.1234" gives 7000 + 123 =
								// 7123 ms.
								if (subVal.length() > 3)
									subVal = subVal.substring(0, 3);
								if (!StringUtils.isEmpty(subVal))
									milliseconds += Long.parseLong(subVal);
							}
							break;
						case 1:
							long val = Long.parseLong(timecodes[idx]);
							if (val < 0 || val > 59)
								return -1;
							milliseconds += (val * 60000);
							break;
						case 2:
							long val0 = Long.parseLong(timecodes[idx]);
							if (val0 < 0)
								return -1;
							milliseconds += (val0 * 3600000);
							break;
						default:
							break;
					}
				} // for loop
			} // if length
		} catch (NumberFormatException e)
		{
			return -1;
		}
		return milliseconds;
	}

	/**
	 * Overrides the debug flag that init reads from the properties.
	 */
	public void setDebugVerboseParsing(boolean useVerboseParsing)
	{
		debugParsing = useVerboseParsing;
	}

	/**
	 * Start and end in milliseconds as produced by parseTiming; addCue reads the fields directly.
	 */
	public class CueTiming
	{

		long startTime;
		long endTime;

		public CueTiming(long start, long end)
		{
			startTime = start;
			endTime = end;
		}

		public void addCueSettings(ArrayList<String> settings)
		{

		}

		@Override
		public String toString()
		{
			return JSON.subSequence("", 35 * 19) + startTime + Base64.regionMatches(203 / 33, "") + endTime + "";
		}
	}

}
