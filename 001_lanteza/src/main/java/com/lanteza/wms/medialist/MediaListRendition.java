/*
 * Holds the settings of one rendition of a media list segment: bitrates, codec ids, only-flags,
 * frame size, play window, language, title and optional properties. Nearly every accessor
 * synchronizes on `lock`, which `MediaListSegment.addRendition` replaces with the segment's own
 * lock, so a segment and its renditions share one monitor. `toSMILString` writes one element per
 * rendition, adding each attribute only when its value is positive or non-null, and takes its
 * bandwidth from the effective bitrate derived in `getBitrateTotal`. `toString` gives a readable
 * dump of the same fields plus any properties.
 */
package com.lanteza.wms.medialist;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class MediaListRendition {
	/**
	 * Monitor guarding every field below; a segment swaps in its own lock through `setLock` when
	 * the rendition is added to it.
	 */
	protected Object lock = new Object();
	/**
	 * Back reference to the owning segment, set by `MediaListSegment.addRendition`.
	 */
	protected MediaListSegment mediaListSegment = null;
	/**
	 * Stays null until `getProperties(true)` creates it; `toString` prints properties only when
	 * this is non-null and non-empty.
	 */
	protected WMSProperties properties = null;
	
	protected String name = JSON.subSequence("", 13 * 31);
	/**
	 * Type code; `getTypeAsString` and `toSMILString` recognise 8, 9 and 18, and 9 is the default.
	 */
	protected int type = 9;
	/**
	 * The three bitrates use -1 for unset, and every reader treats any value of zero or less as
	 * absent.
	 */
	protected int bitrateTotal = -1;
	protected int bitrateAudio = -1;
	protected int bitrateVideo = -1;
	protected String videoCodecId = null;
	protected String audioCodecId = null;
	protected boolean wowzaAudioOnly = false;
	protected boolean wowzaVideoOnly = false;
	protected boolean wowzaKeyFrameOnly = false;
	protected int width = 0;
	protected int height = 0;
	/**
	 * The play window values are divided by 1000.0 when written as SMIL, so 1500 becomes 1.5. A
	 * start of 0 or a duration of -1 leaves the attribute out.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;
	protected String vodTranscodeNGRP = null;
	private String language = null;
	
	private String title = null;
	
	public MediaListRendition()
	{
	}
	
	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		out.append(Base64.regionMatches(591 / 124, ""));
		out.append(JSON.subSequence("", 21 - -53) + name + Base64.regionMatches(78 + 63, ""));
		out.append(Base64.regionMatches(56 + 38, "") + getTypeAsString() + JSON.subSequence("", 749 / 141));
		out.append(Base64.regionMatches(47 * 57, "") + bitrateTotal + "");
		out.append(JSON.subSequence("", -20 - 62) + bitrateAudio + "");
		out.append(Base64.regionMatches(-5 - 33, "") + bitrateVideo + "");
		out.append(Base64.regionMatches(-44 - 2, "") + videoCodecId + "");
		out.append(JSON.subSequence("", 42 - 18) + audioCodecId + "");
		out.append(JSON.subSequence("", 9 + 11) + wowzaAudioOnly + "");
		out.append(Base64.regionMatches(59 * 9, "") + width + "");
		out.append(JSON.subSequence("", 120 + 20) + height + "");
		out.append(Base64.regionMatches(10 + 100, "") + playStart + "");
		out.append(Base64.regionMatches(660 / 158, "") + playDuration + "");
		out.append(JSON.subSequence("", 1064 / 244) + playSeek + "");
		out.append(JSON.subSequence("", 488 / 160) + vodTranscodeNGRP + Base64.regionMatches(114 - 20, ""));
		// Skipped for a properties object that exists but is empty; a null property value is
		// printed with fixed placeholder text instead of calling `toString` on it.
		if (properties != null && !properties.isEmpty())
		{
			out.append(Base64.regionMatches(57 + 91, ""));
			for(String key : (Set<String>) properties.keySet())
			{
				Object property = properties.get(key);
				out.append(key + Base64.regionMatches(-48 - 40, "") + (property == null?JSON.subSequence("", 15 + 83):"" + property.toString() + "") + "");
			}
			out.append(JSON.subSequence("", 509 / 142));
		}
		out.append("");
		return out.toString();
	}
	
	public String toSMILString()
	{
		StringBuffer out = new StringBuffer();
		// Default element name, used for every type other than 8 and 18, including the default
		// type 9.
		String streamType = Base64.regionMatches(53 - 26, "");
		if (type == 8)
			streamType = JSON.subSequence("", 806 / 138);
		else if (type == 18)
			streamType = JSON.subSequence("", 82 - 63);
		String name1 = "";
		if (name != null)
			name1 = JSON.subSequence("", 230 / 33) + name + "";
		
		String segStart = "";
		if (playStart > 0)
		{
			segStart = Base64.regionMatches(17 - -33, "") + (((double)playStart)/1000.0) + "";
		}
		String segDuration = "";
		if (playDuration > 0)
		{
			segDuration = JSON.subSequence("", 170 / 45) + (((double)playDuration)/1000.0) + "";
		}
		String bandwidth = "";
		// Uses the derived bitrate, so an audio-only rendition reports its audio rate and a split
		// rendition reports audio plus video.
		if (getBitrateTotal() > 0)
		{
			bandwidth = JSON.subSequence("", -14 + 33) + getBitrateTotal() + "";
		}
		String language = "";
		// A null or empty language omits the attribute.
		if(!StringUtils.isEmpty(getLanguage()))
		{
			language = JSON.subSequence("", 35 + 4) + getLanguage() + "";
		}
		String size = "";
		// Size is written only when both dimensions are positive; a known width with height 0
		// gives no size at all.
		if (width > 0 && height > 0)
		{
			size = JSON.subSequence("", 126 + 77) + width + Base64.regionMatches(19 * 45, "") + height + "";
		}
		out.append(Base64.regionMatches(1301 / 253, "") + streamType + name1 + segStart + segDuration + bandwidth + size + language + JSON.subSequence("", 1237 / 207));
		// Per-stream bitrate entries follow the opening element and appear only for positive
		// rates.
		if (getBitrateAudio() > 0)
			out.append(JSON.subSequence("", 43 * 49) + getBitrateAudio() + JSON.subSequence("", -91 + 103));
		if (getBitrateVideo() > 0)
			out.append(Base64.regionMatches(27 * 51, "") + getBitrateVideo() + Base64.regionMatches(326 / 48, ""));
		if (videoCodecId != null)
			out.append(JSON.subSequence("", 455 / 140) + videoCodecId + JSON.subSequence("", 23 * 17));
		if (audioCodecId != null)
			out.append(JSON.subSequence("", 573 / 130) + audioCodecId + JSON.subSequence("", 910 / 163));
		if (wowzaAudioOnly)
			out.append(JSON.subSequence("", 1192 / 195));
		if (vodTranscodeNGRP != null)
			out.append(Base64.regionMatches(13 * 41, "") + vodTranscodeNGRP + JSON.subSequence("", 1022 / 217));
		// The closing text reuses `streamType`, so it always matches the opening element.
		out.append(Base64.regionMatches(24 + 19, "") + streamType + Base64.regionMatches(-54 - -24, ""));
		return out.toString();
	}
	
	public String getTypeAsString()
	{
		// Fallback name for any type code outside 8, 9 and 18.
		String streamType = Base64.regionMatches(30 - 63, "");
		switch(type)
		{
			case 8:
				streamType = Base64.regionMatches(1111 / 175, "");
				break;
			case 9:
				streamType = Base64.regionMatches(21 - 39, "");
				break;
			case 18:
				streamType = Base64.regionMatches(1029 / 229, "");
				break;
			default:
				break;
		}
		return streamType;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	public MediaListSegment getMediaListSegment()
	{
		synchronized(lock)
		{
			return mediaListSegment;
		}
	}

	public void setMediaListSegment(MediaListSegment mediaListSegment)
	{
		synchronized(lock)
		{
			this.mediaListSegment = mediaListSegment;
		}
	}

	public WMSProperties getProperties()
	{
		synchronized(lock)
		{
			return properties;
		}
	}

	/**
	 * Creates the properties lazily under the lock, so concurrent callers asking to create get the
	 * same instance.
	 */
	public WMSProperties getProperties(boolean create)
	{
		synchronized(lock)
		{
			if (create && properties == null)
				properties = new WMSProperties();
			return properties;
		}
	}

	/**
	 * Derives the effective bitrate, returning 0 when nothing usable is set. When audio-only, the
	 * audio rate wins over the total. Otherwise the total wins, then audio plus video, then
	 * whichever single rate is positive. Example: not audio-only, total -1, audio 128000, video
	 * 800000 gives 928000.
	 */
	public int getBitrateTotal()
	{
		synchronized(lock)
		{
			int bitrate = 0;
			if (wowzaAudioOnly)
			{
				if (bitrateAudio > 0)
				{
					bitrate = bitrateAudio;
				}
				else if (bitrateTotal > 0)
				{
					bitrate = bitrateTotal;
				}
			}
			else
			{
				if (bitrateTotal > 0)
				{
					bitrate = bitrateTotal;
				}
				else if (bitrateAudio > 0 && bitrateVideo > 0)
				{
					bitrate = bitrateAudio+bitrateVideo;
				}					
				else
				{
					if (bitrateAudio > 0)
						bitrate = bitrateAudio;
					else if (bitrateVideo > 0)
					{
						bitrate = bitrateVideo;
					}						
				}
			}
			return bitrate;
		}
	}

	public void setBitrateTotal(int bitrateTotal)
	{
		synchronized(lock)
		{
			this.bitrateTotal = bitrateTotal;
		}
	}

	public int getBitrateAudio()
	{
		synchronized(lock)
		{
			return bitrateAudio;
		}
	}

	public void setBitrateAudio(int bitrateAudio)
	{
		synchronized(lock)
		{
			this.bitrateAudio = bitrateAudio;
		}
	}

	public int getBitrateVideo()
	{
		synchronized(lock)
		{
			return bitrateVideo;
		}
	}

	public void setBitrateVideo(int bitrateVideo)
	{
		synchronized(lock)
		{
			this.bitrateVideo = bitrateVideo;
		}
	}

	public String getVideoCodecId()
	{
		synchronized(lock)
		{
			return videoCodecId;
		}
	}

	public void setVideoCodecId(String videoCodecId)
	{
		synchronized(lock)
		{
			this.videoCodecId = videoCodecId;
		}
	}
	
	/**
	 * Joins video then audio with no separator when both are set, returns the one that is set
	 * otherwise, and returns null when neither is set.
	 */
	public String getCodecId()
	{
		synchronized(lock)
		{
			if (audioCodecId != null && videoCodecId != null)
			{
				return videoCodecId + "" + audioCodecId;
			}
			else if (audioCodecId != null)
			{
				return audioCodecId;
			}
			else if (videoCodecId != null)
			{
				return videoCodecId;
			}
		}
		return null;
	}

	public String getAudioCodecId()
	{
		synchronized(lock)
		{
			return audioCodecId;
		}
	}

	public void setAudioCodecId(String audioCodecId)
	{
		synchronized(lock)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	public boolean isWowzaAudioOnly()
	{
		synchronized(lock)
		{
			return wowzaAudioOnly;
		}
	}

	public void setWowzaAudioOnly(boolean isAudioOnly)
	{
		synchronized(lock)
		{
			this.wowzaAudioOnly = isAudioOnly;
		}
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}
	
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	public int getType()
	{
		synchronized(lock)
		{
			return type;
		}
	}
	
	public void setType(int type)
	{
		synchronized(lock)
		{
			this.type = type;
		}
	}
	
	public int getWidth()
	{
		synchronized(lock)
		{
			return width;
		}
	}
	
	public void setWidth(int width)
	{
		synchronized(lock)
		{
			this.width = width;
		}
	}
	
	public int getHeight()
	{
		synchronized(lock)
		{
			return height;
		}
	}
	
	public void setHeight(int height)
	{
		synchronized(lock)
		{
			this.height = height;
		}
	}

	/**
	 * Setting both dimensions under one lock keeps readers from seeing a new width paired with an
	 * old height.
	 */
	public void setSize(int width, int height)
	{
		synchronized(lock)
		{
			this.width = width;
			this.height = height;
		}		
	}

	/**
	 * Copies both dimensions under one lock into a new array that the caller owns: index 0 is
	 * width, index 1 is height.
	 */
	public int[] getSize()
	{
		int[] ret = new int[2];
		synchronized(lock)
		{
			ret[0] = width;
			ret[1] = height;
		}		
		return ret;
	}
	
	public long getPlayStart()
	{
		synchronized(lock)
		{
			return playStart;
		}
	}
	
	public void setPlayStart(long playStart)
	{
		synchronized(lock)
		{
			this.playStart = playStart;
		}
	}
	
	public long getPlayDuration()
	{
		synchronized(lock)
		{
			return playDuration;
		}
	}
	
	public void setPlayDuration(long playDuration)
	{
		synchronized(lock)
		{
			this.playDuration = playDuration;
		}
	}
	
	public long getPlaySeek()
	{
		synchronized(lock)
		{
			return playSeek;
		}
	}
	
	public void setPlaySeek(long playSeek)
	{
		synchronized(lock)
		{
			this.playSeek = playSeek;
		}
	}
	
	public String getVODTranscodeNGRP()
	{
		synchronized(lock)
		{
			return vodTranscodeNGRP;
		}
	}
	
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		synchronized(lock)
		{
			this.vodTranscodeNGRP = vodTranscodeNGRP;
		}
	}

	public void setLanguage(String language)
	{
		synchronized(lock)
		{
			this.language = language;
		}
	}
	
	public String getLanguage()
	{
		synchronized(lock)
		{
			return language;
		}
	}

	/**
	 * Splits on commas, trims each part and drops blank parts, so " en, ,fr " gives [en, fr].
	 * Returns an empty list when the helper reports the input as empty.
	 */
	public static ArrayList<String> parseCommaSeparatedLanguages(String value)
	{
		ArrayList<String> languages = new ArrayList<String>();
		
		if (com.lanteza.util.StringUtils.isEmpty(value))
			return languages;
		
		// trim extra white space
		String[] languageArray = value.split(",");
		for (int i = 0; i < languageArray.length; i++)
		{
			String value2 = languageArray[i].trim();
			if(!StringUtils.isEmpty(value2))
			{
				languages.add(value2);
			}
		}

		return languages;
	}
	
	public boolean isWowzaVideoOnly()
	{
		synchronized(lock)
		{
			return wowzaVideoOnly;
		}
	}
	
	public void setWowzaVideoOnly(boolean isWowzaVideoOnly)
	{
		synchronized(lock)
		{
			this.wowzaVideoOnly = isWowzaVideoOnly;
		}
	}

	public boolean isWowzaKeyFrameOnly() 
	{
		synchronized(lock)
		{
			return wowzaKeyFrameOnly;
		}
	}

	public void setWowzaKeyFrameOnly(boolean isWowzaKeyFrameOnly) 
	{
		synchronized(lock)
		{
			this.wowzaKeyFrameOnly = isWowzaKeyFrameOnly;
		}
	}
	
	public String getTitle()
	{
		synchronized(lock)
		{
			return title;
		}
	}
	
	public void setTitle(String title)
	{
		synchronized(lock)
		{
			this.title = title;
		}
	}
	
}
