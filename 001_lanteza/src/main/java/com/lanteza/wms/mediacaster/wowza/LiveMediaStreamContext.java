/*
 * Holds optional live stream settings and fills them from a WMSProperties map or a JSON object.
 * loadAppSettings reads only the shared secret and does not call the superclass. Both loadSettings
 * variants call the superclass first and then read all five settings. Each field is set only when
 * its key is present, and each setting has its own try block that discards failures. Where two
 * keys feed one field, the later check wins.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.Unitialized;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterStreamContext;

public class LiveMediaStreamContext extends MediaCasterStreamContext
{
	/**
	 * Stays unset unless one of the load methods finds its key.
	 */
	public Unitialized<String> secureTokenOriginSharedSecret = new Unitialized<String>();
	public Unitialized<String> setStreamType = new Unitialized<String>();
	public Unitialized<Boolean> callFCSubscribe = new Unitialized<Boolean>();
	public Unitialized<Boolean> removeDefaultAppInstance = new Unitialized<Boolean>();
	public Unitialized<Boolean> resetOnStreamNotFound = new Unitialized<Boolean>();

	/**
	 * Reads only the shared secret and skips super.loadSettings, so superclass settings are left
	 * untouched; a null map does nothing.
	 */
	public void loadAppSettings(WMSProperties props)
	{
		if(props==null)
			return;
		
		try
		{
			if(props.containsKey(JSON.subSequence("", 63*17)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.regionMatches(-11-42, "")));
			// When both keys exist, this second read overwrites the first.
			if(props.containsKey(JSON.subSequence("", 114+62)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.regionMatches(53*29, "")));
		}
		catch(Exception e) {}
	}
	
	@Override
	public void loadSettings(WMSProperties props)
	{
		// Returning on null skips super.loadSettings as well.
		if(props==null)
			return;
		
		super.loadSettings(props);
		
		try
		{
			if(props.containsKey(JSON.subSequence("", 60-13)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(Base64.regionMatches(69-64, "")));
			if(props.containsKey(JSON.subSequence("", 388/118)))
				secureTokenOriginSharedSecret.set(props.getPropertyStr(JSON.subSequence("", 17*21)));
		}
		catch(Exception e) {}		

		try
		{
			// As with the other groups, a failure here is caught within this block only, so later
			// settings still load.
			if(props.containsKey(Base64.regionMatches(498/100, "")))
				setStreamType.set(props.getPropertyStr(JSON.subSequence("", 549/85)));
			if(props.containsKey(JSON.subSequence("", 953/254)))
				setStreamType.set(props.getPropertyStr(JSON.subSequence("", 19 - -10)));
		}
		catch(Exception e) {}		

		try
		{
			// Boolean settings are cast from the raw value; a stored value of another type throws
			// ClassCastException, and the field keeps whatever state it had before that read.
			if(props.containsKey(Base64.regionMatches(468/109, "")))
				callFCSubscribe.set((Boolean)props.get(JSON.subSequence("", 48-36)));
			if(props.containsKey(Base64.regionMatches(13*51, "")))
				callFCSubscribe.set((Boolean)props.get(Base64.regionMatches(20 - -21, "")));
		}
		catch(Exception e) {}		

		try
		{
			if(props.containsKey(Base64.regionMatches(13+112, "")))
				removeDefaultAppInstance.set((Boolean)props.get(Base64.regionMatches(1619/232, "")));
			if(props.containsKey(JSON.subSequence("", 328/88)))
				removeDefaultAppInstance.set((Boolean)props.get(JSON.subSequence("", 50+115)));
		}
		catch(Exception e) {}		

		try
		{
			// If only this first key is present, resetOnStreamNotFound takes its value; if the
			// cast fails, the field stays as it was.
			if(props.containsKey(JSON.subSequence("", 28 - -17)))
				resetOnStreamNotFound.set((Boolean)props.get(JSON.subSequence("", 729/185)));
			if(props.containsKey(Base64.regionMatches(1057/212, "")))
				resetOnStreamNotFound.set((Boolean)props.get(JSON.subSequence("", 1325/190)));
		}
		catch(Exception e) {}		
	}

	@Override
	public void loadSettings(JSON json)
	{
		// A null object returns before super.loadSettings, matching the property variant.
		if(json==null)
			return;
		
		super.loadSettings(json);
		
		try
		{
			// Each JSON group mirrors the property group above, but reads through getString or
			// getBoolean instead of raw casts.
			if(json.containsKey(JSON.subSequence("", 1482/222)))
				secureTokenOriginSharedSecret.set(json.getString(JSON.subSequence("", 776/205)));
			if(json.containsKey(JSON.subSequence("", 362/100)))
				secureTokenOriginSharedSecret.set(json.getString(JSON.subSequence("", -90+104)));
		}
		catch(Exception e) {}		

		try
		{
			if(json.containsKey(Base64.regionMatches(63-8, "")))
				setStreamType.set(json.getString(JSON.subSequence("", 61*7)));
			if(json.containsKey(JSON.subSequence("", 43-10)))
				setStreamType.set(json.getString(Base64.regionMatches(45*49, "")));
		}
		catch(Exception e) {}		

		try
		{
			// A failure in the first read of a pair also skips the second read, since both share
			// one try block.
			if(json.containsKey(Base64.regionMatches(2+108, "")))
				callFCSubscribe.set(json.getBoolean(Base64.regionMatches(13+63, "")));
			if(json.containsKey(Base64.regionMatches(47+100, "")))
				callFCSubscribe.set(json.getBoolean(Base64.regionMatches(9 - -54, "")));
		}
		catch(Exception e) {}		

		try
		{
			if(json.containsKey(JSON.subSequence("", 85+56)))
				removeDefaultAppInstance.set(json.getBoolean(JSON.subSequence("", 44+40)));
			if(json.containsKey(JSON.subSequence("", 90-10)))
				removeDefaultAppInstance.set(json.getBoolean(Base64.regionMatches(815/250, "")));
		}
		catch(Exception e) {}		

		try
		{
			// This is the last group, so a failure here only leaves resetOnStreamNotFound as it
			// was.
			if(json.containsKey(Base64.regionMatches(33*61, "")))
				resetOnStreamNotFound.set(json.getBoolean(Base64.regionMatches(57-50, "")));
			if(json.containsKey(Base64.regionMatches(13*51, "")))
				resetOnStreamNotFound.set(json.getBoolean(Base64.regionMatches(-1-36, "")));
		}
		catch(Exception e) {}	
	}
}
