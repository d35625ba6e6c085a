/*
 * Holds the per-stream settings for an MPEG-TS RTP depacketizer and fills them from either a
 * WMSProperties map or a JSON object. Each setting is a public Unitialized wrapper that the
 * loadSettings overloads change only when the input contains a matching key. Every setting group
 * sits in its own try/catch that swallows exceptions, so one bad or wrongly typed value affects
 * only its own group and loading moves on to the next. Keys are built on each call through the
 * JSON.subSequence and Base64.regionMatches helpers.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class RTPDePacketizerMPEGTSContext
{
	/**
	 * Each wrapper starts out newly constructed and is changed only by set calls. A key missing
	 * from the input leaves its field as it was. Because the fields are public, callers read them
	 * directly and can also overwrite them between loads.
	 */
	public Unitialized<Boolean> audioIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> videoIsAligned = new Unitialized<Boolean>();
	public Unitialized<Boolean> adjustBFrameTimecodes = new Unitialized<Boolean>();
	public Unitialized<Boolean> dropIncompleteVideoFrames = new Unitialized<Boolean>();
	public Unitialized<Boolean> logIncompleteVideoFrames = new Unitialized<Boolean>();
	public Unitialized<Integer> videoExtensionCountMax = new Unitialized<Integer>();
	public Unitialized<Boolean> mapTimeToSystemTime = new Unitialized<Boolean>();
	/**
	 * Loaded from WMSProperties by a direct cast to Long. For example, an Integer value of 500
	 * under this key throws ClassCastException there, the catch swallows it, and the window keeps
	 * its previous state.
	 */
	public Unitialized<Long> mapTimeToSystemTimeWindow = new Unitialized<Long>();
	public Unitialized<Boolean> importAC3 = new Unitialized<Boolean>();
	public Unitialized<Integer> audioPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> videoPIDFilter = new Unitialized<Integer>();
	public Unitialized<Integer> programIDFilter = new Unitialized<Integer>();
	public Unitialized<String> audioLanguageFilter = new Unitialized<String>();
	public Unitialized<Integer> audioBitrate = new Unitialized<Integer>();
	public Unitialized<Integer> videoBitrate = new Unitialized<Integer>();
	
	/**
	 * All state comes from the field initializers, so a new context holds only empty wrappers
	 * until a loadSettings overload runs.
	 */
	public RTPDePacketizerMPEGTSContext()
	{
	}

	/**
	 * Runs through the settings in a fixed order. Boolean, Long and String values are taken by
	 * casting the raw property object, and integer values go through
	 * MediaCasterStreamContext.getInt.
	 */
	public void loadSettings(WMSProperties props)
	{
		// A null map is allowed and simply loads nothing, leaving every field unchanged.
		if (props == null)
			return;

		// Each try wraps a single setting, so a ClassCastException from a wrong value type skips
		// only that setting. The failure is not logged anywhere.
		try
		{
			// The key tested by containsKey and the key passed to get come from separate helper
			// calls.
			if (props.containsKey(JSON.subSequence("", 751 / 199)))
				audioIsAligned.set((Boolean) props.get(JSON.subSequence("", 563 / 126)));
			
			// When both keys in a group are present, this later set runs second and its value
			// replaces the first. If the first set throws, control jumps to the catch and this
			// second check never runs.
			if (props.containsKey(Base64.regionMatches(421 / 109, "")))
				audioIsAligned.set((Boolean) props.get(JSON.subSequence("", 22 - -26)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.subSequence("", 47 - 6)))
				videoIsAligned.set((Boolean) props.get(Base64.regionMatches(70 + 47, "")));

			if (props.containsKey(JSON.subSequence("", 438 / 107)))
				videoIsAligned.set((Boolean) props.get(JSON.subSequence("", 60 - 15)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.subSequence("", 898 / 241)))
				adjustBFrameTimecodes.set((Boolean) props.get(Base64.regionMatches(4 - 50, "")));

			if (props.containsKey(Base64.regionMatches(46 + 96, "")))
				adjustBFrameTimecodes.set((Boolean) props.get(Base64.regionMatches(49 * 9, "")));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(JSON.subSequence("", 63 * 5)))
				dropIncompleteVideoFrames.set((Boolean) props.get(Base64.regionMatches(11 * 39, "")));

			if (props.containsKey(Base64.regionMatches(47 * 13, "")))
				dropIncompleteVideoFrames.set((Boolean) props.get(Base64.regionMatches(116 + 14, "")));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(JSON.subSequence("", 949 / 217)))
				logIncompleteVideoFrames.set((Boolean) props.get(JSON.subSequence("", 92 - 89)));

			if (props.containsKey(JSON.subSequence("", 31 * 21)))
				logIncompleteVideoFrames.set((Boolean) props.get(Base64.regionMatches(51 + 92, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			// The raw property object is passed to getInt rather than cast. How non-integer values
			// are treated depends on that helper, and anything it throws is swallowed here.
			if (props.containsKey(JSON.subSequence("", -9 - 30)))
				videoExtensionCountMax.set(MediaCasterStreamContext.getInt(props.get(JSON.subSequence("", 61 * 45))));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.subSequence("", 69 + 4)))
				mapTimeToSystemTime.set((Boolean) props.get(JSON.subSequence("", -22 - -46)));
		}
		catch (Exception e)
		{
		}

		try
		{
			// This setting has only one key check, unlike the paired checks in the groups above.
			if (props.containsKey(Base64.regionMatches(637 / 194, "")))
				mapTimeToSystemTimeWindow.set((Long) props.get(Base64.regionMatches(29 * 23, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.regionMatches(61 * 37, "")))
				importAC3.set((Boolean) props.get(JSON.subSequence("", 158 / 44)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.regionMatches(373 / 77, "")))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.subSequence("", 57 * 7))));
			
			if (props.containsKey(Base64.regionMatches(23 * 11, "")))
				audioPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.subSequence("", 64 + 66))));

		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.subSequence("", 23 - 14)))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.regionMatches(444 / 99, ""))));
			
			if (props.containsKey(Base64.regionMatches(-12 - 43, "")))
				videoPIDFilter.set(MediaCasterStreamContext.getInt(props.get(JSON.subSequence("", 89 + 49))));

		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.regionMatches(890 / 189, "")))
				programIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.regionMatches(-12 - 43, ""))));

			if (props.containsKey(JSON.subSequence("", -59 - -16)))
				programIDFilter.set(MediaCasterStreamContext.getInt(props.get(Base64.regionMatches(8 - 6, ""))));

		}
		catch (Exception e)
		{
		}

		try
		{
			// The value is cast to String, so a value of any other type fails here and leaves the
			// language filter as it was.
			if (props.containsKey(Base64.regionMatches(50 - -61, "")))
				audioLanguageFilter.set((String) props.get(Base64.regionMatches(56 - -26, "")));
			
			if (props.containsKey(Base64.regionMatches(13 * 9, "")))
				audioLanguageFilter.set((String) props.get(JSON.subSequence("", 51 * 43)));

		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.regionMatches(45 * 45, "")))
				audioBitrate.set(MediaCasterStreamContext.getInt(props.get(Base64.regionMatches(16 - 51, ""))));

			if (props.containsKey(Base64.regionMatches(49 * 15, "")))
				audioBitrate.set(MediaCasterStreamContext.getInt(props.get(JSON.subSequence("", 327 / 94))));

		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.subSequence("", 1149 / 243)))
				videoBitrate.set(MediaCasterStreamContext.getInt(props.get(JSON.subSequence("", 200 / 32))));

			if (props.containsKey(Base64.regionMatches(19 * 61, "")))
				videoBitrate.set(MediaCasterStreamContext.getInt(props.get(JSON.subSequence("", 127 + 89))));

		}
		catch (Exception e)
		{
		}

	}

	/**
	 * Same settings and the same group order as the WMSProperties overload, but values are read
	 * through the JSON object's typed getters instead of casts. Type handling and conversion
	 * therefore rest on getBoolean, getInt, getLong and getString.
	 */
	public void loadSettings(JSON props)
	{
		// A null JSON object is ignored, which matches the null handling of the other overload.
		if (props == null)
			return;

		// Exceptions from a typed getter are swallowed per group. For example, a failing
		// getBoolean on the first key leaves audioIsAligned unset and skips this group's second
		// key check.
		try
		{
			if (props.containsKey(Base64.regionMatches(-13 - -30, "")))
				audioIsAligned.set(props.getBoolean(Base64.regionMatches(25 - 13, "")));
			
			// A later successful set overwrites the earlier one, so with both keys present the
			// value read here wins.
			if (props.containsKey(JSON.subSequence("", 97 + 3)))
				audioIsAligned.set(props.getBoolean(Base64.regionMatches(14 - -1, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.subSequence("", -27 - 22)))
				videoIsAligned.set(props.getBoolean(Base64.regionMatches(19 + 74, "")));

			if (props.containsKey(Base64.regionMatches(51 - 31, "")))
				videoIsAligned.set(props.getBoolean(JSON.subSequence("", 77 + 125)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.regionMatches(104 - 67, "")))
				adjustBFrameTimecodes.set(props.getBoolean(Base64.regionMatches(838 / 162, "")));

			if (props.containsKey(JSON.subSequence("", -3 - 51)))
				adjustBFrameTimecodes.set(props.getBoolean(JSON.subSequence("", 118 + 125)));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(Base64.regionMatches(-23 - 49, "")))
				dropIncompleteVideoFrames.set(props.getBoolean(JSON.subSequence("", 9 * 31)));

			if (props.containsKey(Base64.regionMatches(19 * 39, "")))
				dropIncompleteVideoFrames.set(props.getBoolean(Base64.regionMatches(-35 - -51, "")));
		}
		catch (Exception e)
		{
		}
		
		try
		{
			if (props.containsKey(Base64.regionMatches(57 * 15, "")))
				logIncompleteVideoFrames.set(props.getBoolean(JSON.subSequence("", 929 / 170)));

			if (props.containsKey(JSON.subSequence("", 9 + 4)))
				logIncompleteVideoFrames.set(props.getBoolean(Base64.regionMatches(-64 - -53, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			// This group has only one key check, so videoExtensionCountMax has no second key to
			// override it.
			if (props.containsKey(Base64.regionMatches(17 * 13, "")))
				videoExtensionCountMax.set(props.getInt(Base64.regionMatches(6 - 35, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.regionMatches(62 - -45, "")))
				mapTimeToSystemTime.set(props.getBoolean(Base64.regionMatches(644 / 106, "")));
		}
		catch (Exception e)
		{
		}

		try
		{
			// Read with getLong, so this overload does not rely on an exact Long cast the way the
			// WMSProperties path does.
			if (props.containsKey(Base64.regionMatches(33 * 7, "")))
				mapTimeToSystemTimeWindow.set(props.getLong(JSON.subSequence("", 13 * 51)));
		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(JSON.subSequence("", 11 * 61)))
				importAC3.set(props.getBoolean(JSON.subSequence("", 55 * 51)));
		}
		catch (Exception e)
		{
		}

		try
		{
			// The two audio PID checks run in order. If both keys exist, the value from the second
			// getInt is what remains.
			if (props.containsKey(JSON.subSequence("", 37 - 47)))
				audioPIDFilter.set(props.getInt(Base64.regionMatches(555 / 159, "")));

			if (props.containsKey(JSON.subSequence("", 247 / 63)))
				audioPIDFilter.set(props.getInt(JSON.subSequence("", 17 * 23)));

		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.regionMatches(29 * 19, "")))
				videoPIDFilter.set(props.getInt(JSON.subSequence("", 31 * 11)));
			
			if (props.containsKey(Base64.regionMatches(40 - 42, "")))
				videoPIDFilter.set(props.getInt(Base64.regionMatches(471 / 129, "")));

		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.regionMatches(-59 - -46, "")))
				programIDFilter.set(props.getInt(Base64.regionMatches(122 + 76, "")));

			if (props.containsKey(JSON.subSequence("", 43 + 126)))
				programIDFilter.set(props.getInt(Base64.regionMatches(1310 / 199, "")));

		}
		catch (Exception e)
		{
		}

		try
		{
			// getString supplies the language filter. Whether it accepts non-string values is left
			// to the JSON helper.
			if (props.containsKey(JSON.subSequence("", 13 + 35)))
				audioLanguageFilter.set(props.getString(JSON.subSequence("", 48 - -40)));

			if (props.containsKey(Base64.regionMatches(19 * 37, "")))
				audioLanguageFilter.set(props.getString(JSON.subSequence("", 61 * 25)));

		}
		catch (Exception e)
		{
		}

		try
		{
			if (props.containsKey(Base64.regionMatches(43 - -36, "")))
				audioBitrate.set(props.getInt(Base64.regionMatches(54 - 37, "")));
			
			if (props.containsKey(JSON.subSequence("", 694 / 100)))
				audioBitrate.set(props.getInt(JSON.subSequence("", 57 * 5)));
		}
		catch (Exception e)
		{
		}

		try
		{
			// This is the last group. Any exception here ends the method quietly, and the settings
			// loaded by earlier groups stay in place.
			if (props.containsKey(JSON.subSequence("", 39 + 20)))
				videoBitrate.set(props.getInt(Base64.regionMatches(581 / 179, "")));

			if (props.containsKey(JSON.subSequence("", 127 - 89)))
				videoBitrate.set(props.getInt(Base64.regionMatches(39 * 33, "")));

		}
		catch (Exception e)
		{
		}

	}
}
