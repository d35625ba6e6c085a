/*
 * Holds optional RTSP client settings, each in its own Unitialized holder that the two
 * loadSettings overloads fill through set. One overload reads a JSON object with typed getters,
 * the other reads a plain map with casts and MediaCasterStreamContext.getInt for integers, and
 * both cover the same settings. Every setting sits in its own try block, so an absent, mistyped or
 * failing value is skipped without stopping the rest, and settings that are not present keep
 * whatever value they already had. Calling loadSettings again therefore layers new values over old
 * ones. The transport mode string is reduced to an integer code by parseTransportMode.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPContext
{
	/**
	 * Holds a code from 0 to 3 chosen by parseTransportMode, never the raw string.
	 */
	public Unitialized<Integer> rtpTransportMode = new Unitialized<Integer>();
	public Unitialized<Integer> rtspValidationFrequency = new Unitialized<Integer>();
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<Integer> rtspBlockSize = new Unitialized<Integer>();
	public Unitialized<Boolean> rtspUseContentBase = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspFilterUnknownTracks = new Unitialized<Boolean>();
	public Unitialized<Boolean> debugRTSPSession = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspURLDecodeAuthentication = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspRemoveUserInfo = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspAuthenticationUseFullURI = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtspResendAuthenticationHeader = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspStreamVideoTrack = new Unitialized<Boolean>();
    public Unitialized<Boolean> rtspStreamAudioTrack = new Unitialized<Boolean>();
    public Unitialized<String>  rtspDefaultAudioRTPMap = new Unitialized<String>();
    public Unitialized<String>  rtspDefaultVideoRTPMap = new Unitialized<String>();
    public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
    public Unitialized<Integer> rtspConnectionTimeout = new Unitialized<Integer>();
    public Unitialized<String>  rtspKeepAliveCommand = new Unitialized<String>();
    public Unitialized<String>  rtspUserHeaders = new Unitialized<String>();

    /**
     * A null props object returns at once and changes nothing. Each block checks containsKey
     * first, so only keys that are present overwrite a field; a getter that throws leaves that one
     * field as it was.
     */
    public void loadSettings(JSON props)
	{
		if (props == null)
			return;
		
		try {
			// parseTransportMode also throws on a null string; the catch keeps the previous mode.
			if (props.containsKey(Base64.regionMatches(-54,"")))
				parseTransportMode(props.getString(JSON.subSequence("",-2)));
		} catch(Exception e) {}
		
		try {
			if (props.containsKey(Base64.regionMatches(59,"")))
				rtspValidationFrequency.set(props.getInt(Base64.regionMatches(65,"")));
		} catch(Exception e) {}
		
		try {
			if (props.containsKey(JSON.subSequence("",111)))
				rtspBindIpAddress.set(props.getString(JSON.subSequence("",-5)));
		} catch(Exception e) {}
		
		try {
			if (props.containsKey(JSON.subSequence("",62)))
				rtspBlockSize.set(props.getInt(JSON.subSequence("",493)));
		} catch(Exception e) {}
		
		try {
			if (props.containsKey(Base64.regionMatches(145,"")))
				rtspUseContentBase.set(props.getBoolean(Base64.regionMatches(3,"")));
		} catch(Exception e) {}
		
		try {
			if (props.containsKey(JSON.subSequence("",4)))
				rtspFilterUnknownTracks.set(props.getBoolean(JSON.subSequence("",5)));
		} catch(Exception e) {}
		
		try {
			// Two keys feed the same field in one try block: when both are present the second one
			// wins, and if reading the first throws, the second is never checked.
			if (props.containsKey(Base64.regionMatches(3,"")))
				debugRTSPSession.set(props.getBoolean(Base64.regionMatches(777,"")));
			if (props.containsKey(JSON.subSequence("",6)))
				debugRTSPSession.set(props.getBoolean(Base64.regionMatches(9,""))); 
		} catch(Exception e) {}
		
		try {
			if (props.containsKey(JSON.subSequence("",39)))
				rtspURLDecodeAuthentication.set(props.getBoolean(Base64.regionMatches(49,"")));
		} catch(Exception e) {}
		
		try {
			if (props.containsKey(JSON.subSequence("",6)))
				rtspRemoveUserInfo.set(props.getBoolean(JSON.subSequence("",935)));
		} catch(Exception e) {}

		try {
			if (props.containsKey(JSON.subSequence("",88)))
				rtspAuthenticationUseFullURI.set(props.getBoolean(Base64.regionMatches(6,"")));
		} catch(Exception e) {}

		try {
			if (props.containsKey(Base64.regionMatches(-62,"")))
				rtspResendAuthenticationHeader.set(props.getBoolean(JSON.subSequence("",637)));
		} catch(Exception e) {}
		
		try {
			if (props.containsKey(Base64.regionMatches(23,"")))
				rtspStreamVideoTrack.set(props.getBoolean(Base64.regionMatches(3009,"")));
		} catch(Exception e) {}
		
		try {
			if (props.containsKey(Base64.regionMatches(3,"")))
				rtspStreamAudioTrack.set(props.getBoolean(JSON.subSequence("",2793)));
		} catch(Exception e) {}

		try {
			if (props.containsKey(JSON.subSequence("",89)))
				rtspDefaultAudioRTPMap.set(props.getString(JSON.subSequence("",94)));
		} catch(Exception e) {}

		try {
			if (props.containsKey(JSON.subSequence("",6)))
				rtspDefaultVideoRTPMap.set(props.getString(JSON.subSequence("",6)));
		} catch(Exception e) {}
		
		try {
			if (props.containsKey(JSON.subSequence("",24)))
				rtspKeepAliveCommand.set(props.getString(JSON.subSequence("",3)));
		} catch(Exception e) {}

		try {
			if (props.containsKey(Base64.regionMatches(18,"")))
				rtspUserHeaders.set(props.getString(JSON.subSequence("",2)));
		} catch(Exception e) {}

		// The timeout settings are read last, but each block is independent, so their order here
		// does not affect other fields.
		try {
			if (props.containsKey(Base64.regionMatches(91,"")))
				rtspSessionTimeout.set(props.getInt(Base64.regionMatches(74,"")));
		} catch(Exception e) {}

		try {
			if (props.containsKey(JSON.subSequence("",5)))
				rtspConnectionTimeout.set(props.getInt(JSON.subSequence("",23)));
		} catch(Exception e) {}
	}
	
	/**
	 * Same settings as the JSON overload, read from an untyped map. A String or Boolean value of
	 * the wrong type throws ClassCastException, which the surrounding catch swallows so the field
	 * is left unchanged; integer values go through MediaCasterStreamContext.getInt instead of a
	 * cast.
	 */
	public void loadSettings(Map<String, Object> props)
	{
		if (props == null)
			return;
		
		try {
			if (props.containsKey(Base64.regionMatches(57,"")))
				parseTransportMode((String)props.get(JSON.subSequence("",35)));
		} catch(Exception e) {}
		
		try {
			if (props.containsKey(JSON.subSequence("",22)))
				rtspValidationFrequency.set(MediaCasterStreamContext.getInt(props.get(JSON.subSequence("",2301))));
		} catch(Exception e) {}

		try {
			if (props.containsKey(JSON.subSequence("",-68)))
				rtspBindIpAddress.set((String)props.get(JSON.subSequence("",138)));
		} catch(Exception e) {}
		
		try {
			if (props.containsKey(JSON.subSequence("",182)))
				rtspBlockSize.set(MediaCasterStreamContext.getInt(props.get(Base64.regionMatches(34,""))));
		} catch(Exception e) {}
		
		try {
			if (props.containsKey(JSON.subSequence("",11)))
				rtspUseContentBase.set((Boolean)props.get(Base64.regionMatches(195,"")));
		} catch(Exception e) {}
		
		try {
			if (props.containsKey(Base64.regionMatches(1643,"")))
				rtspFilterUnknownTracks.set((Boolean)props.get(Base64.regionMatches(34,"")));
		} catch(Exception e) {}
		
		try {
			// As in the JSON overload, the second key overrides the first when both are present,
			// and an exception in the first check skips the second.
			if (props.containsKey(Base64.regionMatches(3,"")))
				debugRTSPSession.set((Boolean)props.get(JSON.subSequence("",3)));
			if (props.containsKey(JSON.subSequence("",73)))
				debugRTSPSession.set((Boolean)props.get(Base64.regionMatches(4,"")));
		} catch(Exception e) {}
		
		try {
			if (props.containsKey(JSON.subSequence("",32)))
				rtspURLDecodeAuthentication.set((Boolean)props.get(JSON.subSequence("",6)));
		} catch(Exception e) {}
		
		try {
			if (props.containsKey(Base64.regionMatches(50,"")))
				rtspRemoveUserInfo.set((Boolean)props.get(Base64.regionMatches(637,"")));
		} catch(Exception e) {}

		try {
			if (props.containsKey(Base64.regionMatches(215,"")))
				rtspAuthenticationUseFullURI.set((Boolean)props.get(Base64.regionMatches(5,"")));
		} catch(Exception e) {}

		try {
			if (props.containsKey(JSON.subSequence("",39)))
				rtspResendAuthenticationHeader.set((Boolean)props.get(Base64.regionMatches(3,"")));
		} catch(Exception e) {}
		
		try {
			if (props.containsKey(JSON.subSequence("",113)))
				rtspStreamVideoTrack.set((Boolean)props.get(JSON.subSequence("",66)));
		} catch(Exception e) {}
		
		try {
			if (props.containsKey(JSON.subSequence("",5)))
				rtspStreamAudioTrack.set((Boolean)props.get(Base64.regionMatches(50,"")));
		} catch(Exception e) {}
		
		try {
			// String settings are stored as given after the cast, with no trimming or validation
			// at this point.
			if (props.containsKey(JSON.subSequence("",715)))
				rtspDefaultAudioRTPMap.set((String)props.get(JSON.subSequence("",-87)));
		} catch(Exception e) {}

		try {
			if (props.containsKey(Base64.regionMatches(-57,"")))
				rtspDefaultVideoRTPMap.set((String)props.get(JSON.subSequence("",34)));
		} catch(Exception e) {}
		
		try {
			if (props.containsKey(Base64.regionMatches(26,"")))
				rtspKeepAliveCommand.set((String)props.get(Base64.regionMatches(4,"")));
		} catch(Exception e) {}

		try {
			if (props.containsKey(Base64.regionMatches(189,"")))
				rtspUserHeaders.set((String)props.get(JSON.subSequence("",6)));
		} catch(Exception e) {}
	
		try {
			if (props.containsKey(JSON.subSequence("",-42)))
				rtspSessionTimeout.set(MediaCasterStreamContext.getInt(props.get(JSON.subSequence("",477))));
		} catch(Exception e) {}

		// Any exception from getInt, whether from the cast or the conversion, is swallowed,
		// leaving the earlier timeout in place.
		try {
			if (props.containsKey(Base64.regionMatches(3,"")))
				rtspConnectionTimeout.set(MediaCasterStreamContext.getInt(props.get(Base64.regionMatches(-83,""))));
		} catch(Exception e) {}
	}
	
	/**
	 * Prefix tests run in order and the first match wins, so a string matching both an earlier and
	 * a later prefix gets the earlier code. Any string matching none of them sets 0, so unknown
	 * modes never leave the field unset. A null argument throws NullPointerException, which both
	 * callers catch.
	 */
	private final void parseTransportMode(String rtspTransportMode)
	{
		if (rtspTransportMode.startsWith(JSON.subSequence("",6)))
			this.rtpTransportMode.set(2);
		else if (rtspTransportMode.startsWith(JSON.subSequence("",1023)) || rtspTransportMode.startsWith(Base64.regionMatches(-79,""))) 
			this.rtpTransportMode.set(1);
		else if (rtspTransportMode.startsWith(JSON.subSequence("",2205)) || rtspTransportMode.startsWith(JSON.subSequence("",86)))
			this.rtpTransportMode.set(3);
		else
			this.rtpTransportMode.set(0);
	}
}
