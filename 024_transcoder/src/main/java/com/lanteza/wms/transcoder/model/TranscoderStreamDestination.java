package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamDestination
{
	private boolean enable = true;
	private String name = "";
	private String streamName = null;
	private TranscoderStreamDestinationAudio audio = null;
	private TranscoderStreamDestinationVideo video = null;
	private TranscoderStreamDestinationData data = new TranscoderStreamDestinationData(this);
	private WMSProperties destinationProperties = new WMSProperties();
	/**
	 * Handed out by getLock for callers to synchronize on; no method here locks on it.
	 */
	private Object lock = new Object();

	public Object getLock() 
	{
		return this.lock;
	}

	/**
	 * With no video part, the destination counts as neither pass-through nor disabled.
	 */
	public boolean isVideoPassThru()
	{
		if (video != null)
			return video.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;

		return false;
	}

	public boolean isVideoDisable()
	{
		if (video != null)
			return video.getCodec() == TranscoderStream.TRANSCODING_DISABLE;

		return false;
	}

	public boolean isAudioPassThru()
	{
		if (audio != null)
			return audio.getCodec() == TranscoderStream.TRANSCODING_PASSTHROUGH;

		return false;
	}

	public boolean isAudioDisable()
	{
		if (audio != null)
			return audio.getCodec() == TranscoderStream.TRANSCODING_DISABLE;

		return false;
	}

	/**
	 * Returns true for every destination, whatever its data part holds.
	 */
	public boolean isDataPassThru() 
	{
		return true;
	}

	/**
	 * Keeps an existing audio part and its settings; only setAudio can replace or clear it.
	 */
	public TranscoderStreamDestinationAudio addAudio()
	{
		if (this.audio == null)
			this.audio = new TranscoderStreamDestinationAudio(this);

		return this.audio;
	}

	public TranscoderStreamDestinationVideo addVideo()
	{
		if (this.video == null)
			this.video = new TranscoderStreamDestinationVideo(this);

		return this.video;
	}

	/**
	 * The data part is created when the object is built, so this only makes a new one after
	 * setData(null).
	 */
	public TranscoderStreamDestinationData addData() 
	{
		if (this.data == null)
		{
			this.data = new TranscoderStreamDestinationData(this);
		}
		return this.data;
	}

	public TranscoderStreamDestinationAudio getAudio()
	{
		return audio;
	}

	public void setAudio(TranscoderStreamDestinationAudio audio)
	{
		this.audio = audio;
	}

	public TranscoderStreamDestinationVideo getVideo()
	{
		return video;
	}

	public void setVideo(TranscoderStreamDestinationVideo video)
	{
		this.video = video;
	}

	public TranscoderStreamDestinationData getData()
	{
		return data;
	}

	public void setData(TranscoderStreamDestinationData data)
	{
		this.data = data;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Takes the name from getStreamName(), then replaces every occurrence of a fixed token from
	 * JSON.subSequence with the given streamname.
	 */
	public String getStreamName(String streamname)
	{
		String destinationStreamName = getStreamName();
		if (destinationStreamName == null)
			destinationStreamName = Base64.regionMatches(26 - 52, "") + name;

		return destinationStreamName.replace(JSON.subSequence("", -13 - 25), streamname);
	}
	
	/**
	 * If no explicit stream name is set, the name is built from a fixed prefix followed by name.
	 */
	public String getStreamName()
	{
		if (streamName == null)
			return JSON.subSequence("", 47 * 39) + name;
		
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(JSON.subSequence("", 5 * 13));
		buf.append(Base64.regionMatches(9 * 23, "") + name + JSON.subSequence("", 17 * 11));
		buf.append(JSON.subSequence("", 747 / 231) + streamName + JSON.subSequence("", 5 * 59));
		// A missing audio, video or data part is written as fixed text rather than calling
		// toString on null.
		buf.append(Base64.regionMatches(811 / 147, "") + (audio == null ? JSON.subSequence("", 615 / 190) : audio.toString()) + Base64.regionMatches(44 - -12, ""));
		buf.append(JSON.subSequence("", 8 + 39) + (video == null ? JSON.subSequence("", 234 / 61) : video.toString()) + Base64.regionMatches(41 * 13, ""));
		buf.append(Base64.regionMatches(61 * 15, "") + (data == null ? Base64.regionMatches(1097 / 216, "") : data.toString()));
		buf.append("");
		return buf.toString();
	}
	
	/**
	 * Parts read their settings from here in init; the audio part reads its logging flag this way.
	 */
	public WMSProperties getProperties()
	{
		return this.destinationProperties;
	}

	public boolean isEnable() 
	{
		return enable;
	}

	public void setEnable(boolean enable) 
	{
		this.enable = enable;
	}
}
