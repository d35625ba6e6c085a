/*
 * Holds a destination's audio settings. Codec, implementation and bitrate come from the base
 * class; this class adds a map of encoding parameters and a flag for logging them. init fills the
 * flag from the destination's properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.JSON;

import java.util.HashMap;
import java.util.Map;

public class TranscoderStreamDestinationAudio extends TranscoderStreamDestinationBase
{
	/**
	 * getEncodingParameters returns this map itself, so caller edits change it;
	 * addEncodingParameter overwrites an existing key.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;

	public TranscoderStreamDestinationAudio(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		// The current flag value is the default, so if the property is absent the flag stays false
		// or keeps whatever setLogEncodingParameters set before init.
		logEncodingParameters = destination.getProperties().getPropertyBoolean(Base64.regionMatches(24 + 90, ""), logEncodingParameters);
	}

	public void addEncodingParameter(String key, String value)
	{
		this.encodingParameters.put(key, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return this.encodingParameters;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(Base64.regionMatches(846 / 188, ""));
		// A pass-through codec is shown as fixed text; any other codec is named through
		// MediaUtils.audioCodecTypeToString.
		buf.append(Base64.regionMatches(48 - 20, "") + (codec == TranscoderStream.TRANSCODING_PASSTHROUGH ? Base64.regionMatches(59 * 51, "") : MediaUtils.audioCodecTypeToString(codec)) + JSON.subSequence("", 1037 / 216));
		buf.append(Base64.regionMatches(49 * 13, "") + implementation + JSON.subSequence("", 15 * 39));
		buf.append(JSON.subSequence("", 979 / 208) + bitrate + "");
		buf.append("");
		return buf.toString();
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
}
