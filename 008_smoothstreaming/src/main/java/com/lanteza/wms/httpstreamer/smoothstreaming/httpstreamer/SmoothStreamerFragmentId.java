/*
 * Parses a Smooth Streaming fragment request URL into session id, bitrate, start timecode, chunk
 * id, fragment type and info/keyframe flags. parseURL looks for each marker in SECTIONSTARTS and
 * records which ones it found. parseURL2 splits the last path segment into prefixed fields.
 * Callers then read the results through the getters and has*Section methods.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class SmoothStreamerFragmentId
{
	/**
	 * Array position is the section index: it sets the switch cases in parseURL and the fixed
	 * positions 0–7 read by the has*Section getters, so reordering breaks both.
	 */
	public final static String[] SECTIONSTARTS = { Base64.regionMatches(37 * 23, ""), Base64.regionMatches(107 + 48, ""), JSON.subSequence("", 77 + 15), JSON.subSequence("", 64 - 20), JSON.subSequence("", 37 * 21), JSON.subSequence("", -22 - -36), Base64.regionMatches(9 * 59, ""), JSON.subSequence("", 823 / 212) };

	private boolean[] sectionPresent = new boolean[SECTIONSTARTS.length];

	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	/**
	 * Default type 9 stays unless a parsed type prefix or field sets 9 or 8.
	 */
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;

	public SmoothStreamerFragmentId()
	{
	}

	/**
	 * Never returns null. Each marker found in the lowercased URL yields a value, which may carry
	 * a type prefix before a separator found after position 0, and the rest is parsed as a long. A
	 * non-numeric value leaves the section unmarked. Markers 1, 2 and 5 all write startTimecode,
	 * info and keyframes, so the last match in array order wins.
	 */
	public static SmoothStreamerFragmentId parseURL(String url)
	{
		SmoothStreamerFragmentId fragmentId = new SmoothStreamerFragmentId();

		for (int i = 0; i < SECTIONSTARTS.length; i++)
		{
			String start = SECTIONSTARTS[i];
			// The marker search ignores case, but the value is cut from the original URL, so its
			// case is kept.
			int sectionStart = url.toLowerCase().indexOf(start);
			if (sectionStart >= 0)
			{
				int sectionStartEnd = url.indexOf("", sectionStart);
				int sectionEnd = url.indexOf("", sectionStart);
				if (sectionStartEnd >= 0 && sectionEnd >= 0)
				{
					String type = null;
					String value = url.substring(sectionStartEnd + 1, sectionEnd);
					int customSep = value.indexOf("");
					if (customSep > 0)
					{
						type = value.substring(0, customSep);
						value = value.substring(customSep + 1);
					}

					long parsedValue = 0;
					boolean valid = true;
					try
					{
						parsedValue = Long.parseLong(value);
					}
					catch (Exception e)
					{
						valid = false;
					}

					if (valid)
					{
						fragmentId.sectionPresent[i] = true;

						// Indexes 6 and 7 only mark the section as present; their parsed number is
						// not stored.
						switch (i)
						{
							case 0: // QUALITYLEVELSSECTION
							{
								fragmentId.bitrate = (int) parsedValue;
								break;
							}
							case 1: // FRAGMENTSSECTION
							case 2: // FRAGMENTINFOSECTION
							case 5: // KEYFRAMESSECTION
							{
								fragmentId.startTimecode = parsedValue;

								fragmentId.info = (i == 2);
								fragmentId.keyframes = (i == 5);

								// A type equal to the given string gives 9, any other type gives
								// 8, and no type keeps the current value.
								if (type != null)
								{
									if (type.equalsIgnoreCase(Base64.regionMatches(418 / 98, "")))
										fragmentId.fragmentType = 9;
									else
										fragmentId.fragmentType = 8;
								}

								break;
							}
							case 3: // WOWZASESSIONSECTION
							{
								// The id is stored as the decimal form of the parsed long, so
								// "007" becomes "7".
								fragmentId.sessionId = parsedValue + "";
								break;
							}
							case 4: // CHUNKSECTION
							{
								fragmentId.chunkId = parsedValue;
								if (type != null)
								{
									if (type.equalsIgnoreCase(JSON.subSequence("", -4 - 5)))
										fragmentId.fragmentType = 9;
									else
										fragmentId.fragmentType = 8;
								}
								break;
							}
						}
					}
				}
			}
		}

		return fragmentId;
	}

	/**
	 * Returns null when the last-segment delimiter or the extension separator is missing.
	 * Otherwise each field is tested against the prefixes in order, the first match wins, and a
	 * field that fails to parse is skipped without error.
	 */
	public static SmoothStreamerFragmentId parseURL2(String url)
	{
		SmoothStreamerFragmentId fragmentId = null;

		int lastBracket = url.lastIndexOf("");
		if (lastBracket >= 0)
		{
			String mediaFile = url.substring(lastBracket + 1);
			int mediaFileExtension = mediaFile.lastIndexOf("");
			if (mediaFileExtension >= 0)
			{
				mediaFile = mediaFile.substring(0, mediaFileExtension);

				fragmentId = new SmoothStreamerFragmentId();

				String[] mediaFileFields = mediaFile.split("");
				for (int i = 0; i < mediaFileFields.length; i++)
				{
					// Fields are trimmed, and empty ones are ignored.
					String field = mediaFileFields[i].trim();
					if (field.length() <= 0)
						continue;

					try
					{
						if (field.startsWith(""))
							fragmentId.fragmentType = 8;
						else if (field.startsWith(""))
							fragmentId.fragmentType = 9;
						else if (field.startsWith(""))
							fragmentId.sessionId = field.substring(1);
						else if (field.startsWith(""))
							fragmentId.chunkId = Long.parseLong(field.substring(1));
						else if (field.startsWith(""))
							fragmentId.bitrate = Integer.parseInt(field.substring(1));
						else if (field.startsWith(""))
							fragmentId.startTimecode = Long.parseLong(field.substring(1));
					}
					catch (Exception e)
					{
					}
				}
			}
		}

		return fragmentId;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public long getChunkId()
	{
		return chunkId;
	}

	public int getFragmentType()
	{
		return fragmentType;
	}

	public boolean hasQualityLevelsSection()
	{
		return sectionPresent[0];
	}

	public boolean hasFragmentsSection()
	{
		return sectionPresent[1];
	}

	public boolean hasFragmentInfoSection()
	{
		return sectionPresent[2];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionPresent[3];
	}

	public boolean hasChunksSection()
	{
		return sectionPresent[4];
	}

	public boolean hasKeyframesSection()
	{
		return sectionPresent[5];
	}

	public boolean hasUniqueSection()
	{
		return sectionPresent[6];
	}

	public boolean hasStreamsSection()
	{
		return sectionPresent[7];
	}

	/**
	 * Debug text of every parsed field; the section-present flags are not included.
	 */
	@Override
	public String toString()
	{
		StringBuffer fragmentStringValue = new StringBuffer();

		fragmentStringValue.append(Base64.regionMatches(51 - -15, ""));

		fragmentStringValue.append(JSON.subSequence("", 35 + 69) + sessionId + "");
		fragmentStringValue.append(Base64.regionMatches(41 * 27, "") + bitrate + "");
		fragmentStringValue.append(JSON.subSequence("", 61 - 30) + startTimecode + "");
		fragmentStringValue.append(Base64.regionMatches(870 / 201, "") + chunkId + "");
		fragmentStringValue.append(JSON.subSequence("", 40 + 62) + fragmentType + "");
		fragmentStringValue.append(Base64.regionMatches(63 + 54, "") + info + "");
		fragmentStringValue.append(JSON.subSequence("", 40 + 10) + keyframes + "");

		fragmentStringValue.append("");

		return fragmentStringValue.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	/**
	 * Overrides the info flag set while parsing.
	 */
	public void setInfo(boolean info)
	{
		this.info = info;
	}

}
