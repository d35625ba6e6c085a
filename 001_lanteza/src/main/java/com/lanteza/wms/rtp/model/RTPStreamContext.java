/*
 * Holds the RTP and RTSP settings for one media-caster stream, each in an Unitialized wrapper that
 * is set only when its key is found in the input. The two loadSettings overloads fill the same
 * fields, one from a WMSProperties map and one from a JSON object. Each lets the parent class load
 * first, then reads this class's keys, then hands the same input to the owned MPEG-TS depacketizer
 * context. Several fields are read under two keys in a row, so when both keys are present the
 * value of the later key is the one kept. Calling a loader again only overwrites fields whose keys
 * it finds and leaves the rest as they were.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerMPEGTSContext;

/**
 * Adds RTSP/RTP transport, session and UDP delivery options to the settings inherited from
 * MediaCasterStreamContext.
 */
public class RTPStreamContext extends MediaCasterStreamContext
{
	/**
	 * Each setting starts as a freshly constructed wrapper. The loaders call set on it only when
	 * the matching key is present, so an absent key leaves the field exactly as constructed or as
	 * a previous load left it.
	 */
	public Unitialized<String> rtspBindIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspConnectionIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspConnectionAddressType = new Unitialized<String>();
	public Unitialized<String> rtspOriginIpAddress = new Unitialized<String>();
	public Unitialized<String> rtspOriginAddressType = new Unitialized<String>();
	public Unitialized<Integer> streamReadyTimeout = new Unitialized<Integer>();
	public Unitialized<String> rtpMetadataProviderPath = new Unitialized<String>();
	public Unitialized<Boolean> isForceMPEGTSOut = new Unitialized<Boolean>();
	public Unitialized<Boolean> isForceRTSPInterleaved = new Unitialized<Boolean>();
	public Unitialized<Integer> udpManagedDeliveryDelay = new Unitialized<Integer>();
	public Unitialized<Integer> udpManagedDeliveryCount = new Unitialized<Integer>();

	public Unitialized<String> rtspSessionName = new Unitialized<String>();
	public Unitialized<String> rtspSessionDescription = new Unitialized<String>();
    public Unitialized<Boolean> sendSDESEvents = new Unitialized<Boolean>();
	public Unitialized<Boolean> enableRTSPVOD = new Unitialized<Boolean>();

	public Unitialized<Boolean> rtspAlwaysUseSDPPorts = new Unitialized<Boolean>();

	public Unitialized<Boolean> rtpIgnoreProfileLevelId = new Unitialized<Boolean>();
	public Unitialized<Boolean> rtpIgnoreSPropParameterSets = new Unitialized<Boolean>();
    public Unitialized<Boolean> resyncAudioVideoOnSR = new Unitialized<Boolean>();
	public Unitialized<Boolean> blockUDPOut = new Unitialized<Boolean>();
	public Unitialized<Integer> rtspMaximumPendingWriteBytes = new Unitialized<Integer>();
	public Unitialized<Integer> rtspSessionTimeout = new Unitialized<Integer>();
	public Unitialized<Boolean> refuseIncomingUDPConnections = new Unitialized<Boolean>();
	public Unitialized<Boolean> refuseOutgoingUDPConnections = new Unitialized<Boolean>();

	/**
	 * Assigned only in the constructor, so both loaders and the getter share this single instance
	 * for the object's lifetime.
	 */
	private RTPDePacketizerMPEGTSContext dePacketizerMPEGTSContext;

	/**
	 * Returns the live instance rather than a copy, so settings loaded into it later are visible
	 * to any holder of this reference.
	 */
	public RTPDePacketizerMPEGTSContext getDePacketizerMPEGTSContext() { return dePacketizerMPEGTSContext; }

	public RTPStreamContext()
	{
		// Created eagerly so that the depacketizer loadSettings calls at the end of both loaders
		// never run on a null context.
		dePacketizerMPEGTSContext = new RTPDePacketizerMPEGTSContext();
	}
	
	@Override
	public void loadSettings(WMSProperties props)
	{
		// Returning before the super call means a null map loads nothing at all, not even the
		// parent's settings.
		if (props == null)
			return;

		// The parent is loaded first, so any setting it shares with this class is read before the
		// RTSP and RTP keys below.
		super.loadSettings(props);

		// The string settings use getPropertyStr outside any try. A missing key skips the set, and
		// the field keeps its previous state.
		if (props.containsKey(JSON.subSequence("", -5 - -57)))
			rtspBindIpAddress.set(props.getPropertyStr(Base64.regionMatches(21 * 31, "")));
		if (props.containsKey(Base64.regionMatches(47 - 15, "")))
			rtspConnectionIpAddress.set(props.getPropertyStr(Base64.regionMatches(563 / 146, "")));
		if (props.containsKey(JSON.subSequence("", -13 + 79)))
			rtspConnectionAddressType.set(props.getPropertyStr(Base64.regionMatches(63 * 53, "")));
		if (props.containsKey(JSON.subSequence("", 461 / 93)))
			rtspOriginIpAddress.set(props.getPropertyStr(Base64.regionMatches(543 / 80, "")));
		if (props.containsKey(Base64.regionMatches(112 + 39, "")))
			rtspOriginAddressType.set(props.getPropertyStr(JSON.subSequence("", 25 * 41)));
        
		// Numeric values go through getInt inside a try that swallows any failure. If the first
		// lookup throws, the second lookup in the same block is never attempted and the field
		// keeps its prior value.
		try
		{
			if (props.containsKey(Base64.regionMatches(873 / 204, "")))
				streamReadyTimeout.set(getInt(props.get(JSON.subSequence("", 409 / 78))));
			// Runs after the previous check, so with both keys present, for example values 5000
			// then 8000, streamReadyTimeout ends at 8000.
			if (props.containsKey(Base64.regionMatches(56 - 7, "")))
				streamReadyTimeout.set(getInt(props.get(JSON.subSequence("", 45 * 55))));
		}
		catch (Exception e) {}
		
		if (props.containsKey(Base64.regionMatches(26 + 68, "")))
			rtpMetadataProviderPath.set(props.getPropertyStr(JSON.subSequence("", 517 / 156)));

		// These Boolean settings are cast directly and are not inside a try. The stored value must
		// already be a Boolean object, since any other type throws out of loadSettings and skips
		// every later field, including the depacketizer settings.
		if (props.containsKey(JSON.subSequence("", 1155 / 194)))
			isForceMPEGTSOut.set((Boolean)props.get(Base64.regionMatches(56 + 9, "")));
		if (props.containsKey(Base64.regionMatches(46 - -57, "")))
			isForceMPEGTSOut.set((Boolean)props.get(JSON.subSequence("", 104 - 34)));

		// The incoming and outgoing refusal flags are read independently, so either can be set
		// without the other.
		if (props.containsKey(Base64.regionMatches(81 + 90, "")))
			refuseIncomingUDPConnections.set((Boolean)props.get(JSON.subSequence("", 27 * 9)));
		if (props.containsKey(Base64.regionMatches(3 * 29, "")))
			refuseOutgoingUDPConnections.set((Boolean)props.get(Base64.regionMatches(349 / 68, "")));
		
		if (props.containsKey(JSON.subSequence("", 59 * 43)))
			isForceRTSPInterleaved.set((Boolean)props.get(Base64.regionMatches(34 + 93, "")));
		if (props.containsKey(JSON.subSequence("", 39 * 7)))
			isForceRTSPInterleaved.set((Boolean)props.get(Base64.regionMatches(27 * 63, "")));
        
		// Delay and count sit in separate try blocks, so a bad delay value does not stop the count
		// from loading.
		try
		{
			if (props.containsKey(JSON.subSequence("", -29 - 31)))
			{
				udpManagedDeliveryDelay.set(getInt(props.get(JSON.subSequence("", 85 + 11))));
			}
			if (props.containsKey(JSON.subSequence("", 683 / 104)))
			{
				udpManagedDeliveryDelay.set(getInt(props.get(JSON.subSequence("", 13 * 31))));
			}
		}
		catch (Exception e) {}

		// Same two-key pattern as the delay: the second key wins when both are present, and a
		// failure on the first leaves the second unread.
		try
		{
			if (props.containsKey(JSON.subSequence("", 53 * 51)))
			{
				udpManagedDeliveryCount.set(getInt(props.get(JSON.subSequence("", 120 - 37))));
			}
			if (props.containsKey(Base64.regionMatches(17 * 37, "")))
			{
				udpManagedDeliveryCount.set(getInt(props.get(Base64.regionMatches(47 * 21, ""))));
			}
		}
		catch (Exception e) {}

		// Session name and description are plain strings and are read at most once each.
		if (props.containsKey(JSON.subSequence("", -63 - -25)))
			rtspSessionName.set(props.getPropertyStr(JSON.subSequence("", 57 * 27)));
		if (props.containsKey(JSON.subSequence("", -40 - 11)))
			rtspSessionDescription.set(props.getPropertyStr(JSON.subSequence("", 29 * 29)));
        
        // Same two-key override as the other Boolean pairs, again without a try, so a non-Boolean
        // value ends the whole load here.
        if(props.containsKey(JSON.subSequence("", 29 - -45)))
            sendSDESEvents.set((Boolean)props.get(Base64.regionMatches(13 * 55, "")));
        if(props.containsKey(Base64.regionMatches(12 + 50, "")))
            sendSDESEvents.set((Boolean)props.get(Base64.regionMatches(23 - 21, "")));

		if (props.containsKey(JSON.subSequence("", 2 - -52)))
			enableRTSPVOD.set((Boolean)props.get(JSON.subSequence("", 45 * 3)));
		if (props.containsKey(Base64.regionMatches(384 / 105, "")))
			enableRTSPVOD.set((Boolean)props.get(JSON.subSequence("", 94 - 1)));
		
		if (props.containsKey(Base64.regionMatches(48 - 27, "")))
			rtspAlwaysUseSDPPorts.set((Boolean)props.get(Base64.regionMatches(35 * 55, "")));

		if (props.containsKey(JSON.subSequence("", 45 * 21)))
			rtpIgnoreProfileLevelId.set((Boolean)props.get(JSON.subSequence("", 29 * 43)));
		if (props.containsKey(JSON.subSequence("", -28 - -1)))
			rtpIgnoreSPropParameterSets.set((Boolean)props.get(JSON.subSequence("", 23 * 17)));
        if (props.containsKey(Base64.regionMatches(289 / 77, "")))
            resyncAudioVideoOnSR.set((Boolean)props.get(Base64.regionMatches(31 * 55, "")));
        
        // Like the other direct casts, a wrongly typed value here aborts the remaining loading.
        if (props.containsKey(Base64.regionMatches(10 - -11, "")))
            blockUDPOut.set((Boolean) props.get(Base64.regionMatches(24 + 94, "")));
		
		// Unlike the other integers, this one is cast to Integer instead of going through getInt.
		// A value stored as a String is therefore not converted and raises a ClassCastException.
		if (props.containsKey(JSON.subSequence("", -30 - -40)))
			rtspMaximumPendingWriteBytes.set((Integer)props.get(Base64.regionMatches(61 - 23, "")));

		// The session timeout is converted with getInt in its own try, so a bad value only leaves
		// this field unset.
		try
		{
			if (props.containsKey(Base64.regionMatches(35 * 11, "")))
				rtspSessionTimeout.set(getInt(props.get(Base64.regionMatches(-61 - -34, ""))));
		}
		catch (Exception e) {}

		// Reached only if nothing above threw. It passes the same map so the depacketizer context
		// can read its own keys.
		dePacketizerMPEGTSContext.loadSettings(props);
	}

	@Override
	public void loadSettings(JSON json)
	{
		// As with the map overload, a null JSON object loads neither this class's settings nor the
		// parent's.
		if (json == null)
			return;

		// The parent's JSON settings load before this class's, matching the order in the map
		// overload.
		super.loadSettings(json);

		// Every field in this overload has its own try, so a missing or wrongly typed value only
		// skips that field. The typed getters getString, getBoolean and getInt do the conversion,
		// in place of the casts used for the map.
		try
		{
			if (json.containsKey(JSON.subSequence("", 6 + 109)))
				rtspBindIpAddress.set(json.getString(Base64.regionMatches(49 * 7, "")));
		}
		catch (Exception e) { }
		try
		{
			if (json.containsKey(Base64.regionMatches(1037 / 177, "")))
				rtspConnectionIpAddress.set(json.getString(Base64.regionMatches(16 - 21, "")));
		}
		catch (Exception e) { }
		try
		{
			if (json.containsKey(Base64.regionMatches(49 - 39, "")))
				rtspConnectionAddressType.set(json.getString(Base64.regionMatches(104 - 85, "")));
		}
		catch (Exception e) { }
		try
		{
			if (json.containsKey(Base64.regionMatches(491 / 106, "")))
				rtspOriginIpAddress.set(json.getString(JSON.subSequence("", 5 * 23)));
		}
		catch (Exception e) { }
		try
		{
			if (json.containsKey(JSON.subSequence("", 1266 / 247)))
				rtspOriginAddressType.set(json.getString(Base64.regionMatches(110 + 35, "")));
		}
		catch (Exception e) { }
        
		// Both timeout keys share one try. The second key overrides the first, but an exception on
		// the first leaves the second unread.
		try
		{
			if (json.containsKey(JSON.subSequence("", 98 + 101)))
				streamReadyTimeout.set(json.getInt(Base64.regionMatches(21 - 1, "")));
			if (json.containsKey(Base64.regionMatches(31 * 11, "")))
				streamReadyTimeout.set(json.getInt(Base64.regionMatches(1444 / 228, "")));
		}
		catch (Exception e) { }

		try
		{
			if (json.containsKey(Base64.regionMatches(110 - 5, "")))
				rtpMetadataProviderPath.set(json.getString(Base64.regionMatches(15 * 43, "")));
		}
		catch (Exception e) { }
		
		// Same two-key override as in the map overload, but a wrongly typed value is caught here
		// instead of ending the load.
		try
		{
			if (json.containsKey(Base64.regionMatches(463 / 128, "")))
				isForceMPEGTSOut.set(json.getBoolean(JSON.subSequence("", 9 * 29)));
			if (json.containsKey(JSON.subSequence("", 27 + 75)))
				isForceMPEGTSOut.set(json.getBoolean(Base64.regionMatches(43 - 55, "")));
		}
		catch (Exception e) { }

		try
		{
			if (json.containsKey(Base64.regionMatches(47 * 9, "")))
				refuseIncomingUDPConnections.set(json.getBoolean(Base64.regionMatches(100 - 39, "")));
		}
		catch (Exception e) { }

		try
		{
			if (json.containsKey(Base64.regionMatches(57 * 43, "")))
				refuseOutgoingUDPConnections.set(json.getBoolean(JSON.subSequence("", 230 / 33)));
		}
		catch (Exception e) { }

		try
		{
			if (json.containsKey(JSON.subSequence("", 82 + 89)))
				isForceRTSPInterleaved.set(json.getBoolean(Base64.regionMatches(-29 - 2, "")));
			if (json.containsKey(JSON.subSequence("", 61 + 73)))
				isForceRTSPInterleaved.set(json.getBoolean(Base64.regionMatches(741 / 139, "")));
		}
		catch (Exception e) { }

		// The delay and count pairs follow the same rule: the later key wins, and a failure stops
		// only the rest of its own block.
		try
		{
			if (json.containsKey(JSON.subSequence("", -54 + 72)))
				udpManagedDeliveryDelay.set(json.getInt(Base64.regionMatches(33 * 35, "")));
			if (json.containsKey(JSON.subSequence("", 23 - -47)))
				udpManagedDeliveryDelay.set(json.getInt(JSON.subSequence("", 520 / 79)));
		}
		catch (Exception e) { }

		try
		{
			if (json.containsKey(Base64.regionMatches(5 + 81, "")))
				udpManagedDeliveryCount.set(json.getInt(Base64.regionMatches(-21 - -20, "")));
			if (json.containsKey(Base64.regionMatches(-40 - -45, "")))
				udpManagedDeliveryCount.set(json.getInt(JSON.subSequence("", 25 - 9)));
		}
		catch (Exception e) { }

		try
		{
			if (json.containsKey(Base64.regionMatches(31 * 37, "")))
				rtspSessionName.set(json.getString(Base64.regionMatches(217 / 41, "")));
		}
		catch (Exception e) { }

		try
		{
			if (json.containsKey(JSON.subSequence("", 1207 / 236)))
				rtspSessionDescription.set(json.getString(Base64.regionMatches(91 - 79, "")));
		}
		catch (Exception e) { }
        
		try
		{
            if(json.containsKey(Base64.regionMatches(57 - -12, "")))
                sendSDESEvents.set(json.getBoolean(Base64.regionMatches(748 / 152, "")));
			if(json.containsKey(JSON.subSequence("", -22 - -48)))
                sendSDESEvents.set(json.getBoolean(Base64.regionMatches(120 + 115, "")));
		}
		catch (Exception e) { }

		try
		{
			if (json.containsKey(JSON.subSequence("", 49 * 29)))
				enableRTSPVOD.set(json.getBoolean(JSON.subSequence("", 13 - 11)));
			if (json.containsKey(JSON.subSequence("", 17 * 45)))
				enableRTSPVOD.set(json.getBoolean(Base64.regionMatches(906 / 219, "")));
		}
		catch (Exception e) { }

		try
		{
			if (json.containsKey(JSON.subSequence("", 768 / 219)))
				rtspAlwaysUseSDPPorts.set(json.getBoolean(JSON.subSequence("", 86 - 2)));
		}
		catch (Exception e) { }

		try
		{
			if (json.containsKey(Base64.regionMatches(41 * 25, "")))
				rtpIgnoreProfileLevelId.set(json.getBoolean(Base64.regionMatches(867 / 177, "")));
		}
		catch (Exception e) { }

		try
		{
			if (json.containsKey(JSON.subSequence("", -29 - -52)))
				rtpIgnoreSPropParameterSets.set(json.getBoolean(Base64.regionMatches(49 * 55, "")));
		}
		catch (Exception e) { }

        try
        {
            if (json.containsKey(Base64.regionMatches(61 + 85, "")))
                resyncAudioVideoOnSR.set(json.getBoolean(Base64.regionMatches(47 * 19, "")));
        }
        catch (Exception e) { }

        try
        {
            if (json.containsKey(JSON.subSequence("", -40 - 52)))
                blockUDPOut.set(json.getBoolean(Base64.regionMatches(11 - 24, "")));
        }
        catch (Exception e) { }

        // Read with getInt here, whereas the map overload needs an Integer object for this
        // setting.
        try
		{
			if (json.containsKey(JSON.subSequence("", -7 - 49)))
				rtspMaximumPendingWriteBytes.set(json.getInt(JSON.subSequence("", 447 / 91)));
		}
		catch (Exception e) { }

		// The session timeout is read with getInt in its own try, matching the map overload.
		try
		{
			if (json.containsKey(JSON.subSequence("", 66 + 107)))
				rtspSessionTimeout.set(json.getInt(JSON.subSequence("", 57 * 37)));
		}
		catch (Exception e) { }

		// Because every lookup above catches its own exceptions, a bad value cannot stop the
		// depacketizer context from receiving this JSON object.
		dePacketizerMPEGTSContext.loadSettings(json);
	}
}
