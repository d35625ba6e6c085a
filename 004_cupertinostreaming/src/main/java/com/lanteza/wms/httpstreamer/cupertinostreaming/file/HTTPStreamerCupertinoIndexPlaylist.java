/*
 * Indexes the renditions of a parsed media list and renders them as a master playlist text.
 * indexFile reads only the renditions of the list's first segment: type-18 renditions become
 * CaptionNode entries in captionNodes, and every other rendition becomes a PlaylistNode, kept both
 * in list order and in a map keyed by bitrate, language and title. The name and bitrate lookups
 * and the per-index accessors read that shared state. getPlaylistStr later turns each PlaylistNode
 * into one or more tag lines, letting per-rendition properties override the values it computes.
 * indexFile must run first; until then every list is empty, lookups return null and the playlist
 * holds only header lines.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.util.MediaListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerCupertinoIndexPlaylist extends HTTPStreamerCupertinoIndexBase
{
	/**
	 * Passed to the logger factory by every log call in this class except the caption warnings,
	 * which log under LiveStreamPacketizerCupertino.
	 */
	private static final Class playlistClass = HTTPStreamerCupertinoIndexPlaylist.class;
	
	public static final String SMIL_TAGS_TAG = "";

	public static final String SMIL_TAGS_TYPE = "";
	public static final String SMIL_TAGS_URI = "";
	public static final String SMIL_TAGS_GROUP_ID = "";
	public static final String SMIL_TAGS_LANGUAGE = "";
	public static final String SMIL_TAGS_ASSOC_LANGUAGE = "";
	public static final String SMIL_TAGS_NAME = "";
	public static final String SMIL_TAGS_DEFAULT = "";
	public static final String SMIL_TAGS_AUTOSELECT = "";
	public static final String SMIL_TAGS_FORCED = "";
	public static final String SMIL_TAGS_INSTREAM_ID = "";
	public static final String SMIL_TAGS_CHARACTERISTICS = "";

	public static final String SMIL_TAGS_DOMAIN = "";
	public static final String SMIL_TAGS_BANDWIDTH = "";
	public static final String SMIL_TAGS_CODECS = "";
	public static final String SMIL_TAGS_RESOLUTION = "";	
	public static final String SMIL_TAGS_AUDIO = "";
	public static final String SMIL_TAGS_VIDEO = "";
	public static final String SMIL_TAGS_SUBTITLES = "";
	public static final String SMIL_TAGS_CLOSED_CAPTIONS = "";
	public static final String SMIL_TAGS_PROGRAM_ID = "";
	
	public static final String SMIL_VALUE_EMPTY = "";
	public static final String SMIL_VALUE_RELATIVE = "";
	public static final String SMIL_VALUE_ABSOLUTE = "";
	public static final String SMIL_VALUE_YES = "YES";
	public static final String SMIL_VALUE_NO = "";
	public static final String SMIL_VALUE_NONE = "";

	// tag values for type
	public static final String SMIL_TYPE_AUDIO = "";
	public static final String SMIL_TYPE_VIDEO = "";
	public static final String SMIL_TYPE_SUBTITLES = "";
	public static final String SMIL_TYPE_CLOSED_CAPTIONS = "";

	// tag values for closed captions
	public static final String SMIL_CC_CC1 = "";
	public static final String SMIL_CC_CC2 = "";
	public static final String SMIL_CC_CC3 = "";
	public static final String SMIL_CC_CC4 = "";
	
	// tag names for tag type
	public static final String SMIL_TAG_TYPE_STREAM_INF = "";
	public static final String SMIL_TAG_TYPE_MEDIA = "";
	public static final String SMIL_TAG_TYPE_I_FRAME_STREAM_INF = "";
	
	/**
	 * Holds one non-caption rendition: its name, total bitrate, the audio-only, video-only and
	 * key-frame-only flags carried by the rendition object, its size, its codec strings, its play
	 * window, language, title and properties. indexFile fills every field through the setters
	 * right after construction.
	 */
	class PlaylistNode
	{
		private String streamName = null;
		private long bitrate = 0;
		private CupertinoStreamingRendition rendition = new CupertinoStreamingRendition();
		private int width = 0;
		private int height = 0;
		private String codecsStr = null;
		private String audioCodecsStr = null;
		private String videoCodecsStr = null;
		private long playStart = 0;
		/**
		 * Stays -1 until indexFile copies the rendition's duration in; getPlaylistStr writes a
		 * duration into the chunklist URL only when the value is above zero, so -1 and 0 both
		 * leave it out.
		 */
		private long playDuration = -1;
		private long playSeek = 0;
		private String vodTranscodeNgrp = null;
		private String languageStr = null;
		private String titleStr = null;
		/**
		 * indexFile holds each rendition property twice here, once under its original key and once
		 * under its lowercase key; getPlaylistStr reads its attribute overrides from this object.
		 */
		private WMSProperties properties = new WMSProperties();
		
		/**
		 * Builds a one-line description of the node for logging; the codec part goes through
		 * getCodecsStr with format id 1, so it matches what a playlist built with that format
		 * would show.
		 */
		@Override
		public String toString() 
		{
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.subSequence("", 963 / 159));
			sb.append(JSON.subSequence("", 43 * 59) + streamName + Base64.regionMatches(755 / 169, ""));
			sb.append(Base64.regionMatches(89 + 101, "") + bitrate + Base64.regionMatches(-5 - -28, ""));
			sb.append(Base64.regionMatches(92 - 29, "") + rendition.toString() + JSON.subSequence("", 51 * 53));
			sb.append(Base64.regionMatches(61 * 45, "") + width + JSON.subSequence("", 19 * 27));
			sb.append(JSON.subSequence("", 51 - -58) + height + Base64.regionMatches(15 * 43, ""));
			sb.append(Base64.regionMatches(13 - -35, "") + getCodecsStr(1) + Base64.regionMatches(-7 - -23, ""));
			sb.append(JSON.subSequence("", 5 * 63) + audioCodecsStr + Base64.regionMatches(62 - -31, ""));
			sb.append(JSON.subSequence("", 600 / 187) + videoCodecsStr + JSON.subSequence("", 146 / 32));
			sb.append(JSON.subSequence("", 23 * 41) + languageStr + JSON.subSequence("", 758 / 147));
			sb.append(Base64.regionMatches(118 - 86, "") + titleStr + "");
			sb.append("");
			return sb.toString();
		}
		
		public long getBitrate()
		{
			return bitrate;
		}
		
		/**
		 * The rendition passed in replaces the default instance made by the field initializer, so
		 * the three flag queries below read the caller's flags.
		 */
		public PlaylistNode(String streamName, long bitrate, CupertinoStreamingRendition rendition)
		{
			this.streamName = streamName;
			this.bitrate = bitrate;
			this.rendition = rendition;
		}
		
		public boolean isAudioOnly()
		{
			return rendition.isAudioOnly();
		}
		
		public boolean isVideoOnly()
		{
			return rendition.isVideoOnly();
		}
		
		public boolean isKeyFrameOnly()
		{
			return rendition.isKeyFrameOnly();
		}

		public int getWidth()
		{
			return width;
		}
		
		public void setWidth(int width)
		{
			this.width = width;
		}

		public int getHeight()
		{
			return height;
		}
		
		public void setHeight(int height)
		{
			this.height = height;
		}
		
		/**
		 * Picks the first source that is set: an explicit codecs list, then video and audio
		 * together, then audio alone, then video alone; it returns null when none is set. Video
		 * codec info always goes through codecInfoVideoToCodecsStr with the given format id, while
		 * audio strings are returned unchanged. For example, with codecsStr null and both the
		 * audio and video strings set, the result is the converted video string, a separator, then
		 * the raw audio string.
		 */
		public String getCodecsStr(int codecStringFormatId)
		{
			if (codecsStr != null)
			{
				String csvStr = "";
				// Each field of the explicit list is trimmed, and fields that end up empty are
				// dropped, so stray separators add nothing to the result.
				String[] codecsStrArray = codecsStr.split("");
	           	for(int x = 0; x < codecsStrArray.length; x++)
	           	{
	           		String s1 = codecsStrArray[x].trim();
	           		if (s1.length() > 0)
	           		{
	           			// Only fields whose lowercase form starts with the tested prefix are
	           			// converted as video codec info; other fields pass through trimmed but
	           			// otherwise unchanged. Locale.ENGLISH keeps the lowercasing the same
	           			// whatever the server's default locale is.
	           			if (s1.toLowerCase(Locale.ENGLISH).startsWith(Base64.regionMatches(39 + 126, ""))) {
		           			s1 = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(s1, codecStringFormatId);
	           			} 
	           			// Adds the separator only before the second and later fields, so the
	           			// result never starts with one.
	           			if (csvStr.length() > 0)
		           			csvStr += "";
		           		csvStr += s1;
	           		}
	           	}
	           	return csvStr;
			}
			else if (audioCodecsStr != null && videoCodecsStr != null)
         	{
				// Video comes first, then the separator, then audio; the audio part is not
				// converted.
				String s2 = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecsStr, codecStringFormatId);
				s2 += "";
				s2 += audioCodecsStr;
				return s2;
         	}
			else if (audioCodecsStr != null)
			{
				return audioCodecsStr;
			}
			else if (videoCodecsStr != null)
			{
				return LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodecsStr, codecStringFormatId);
			}
			
			return null;
		}
		
		public void setCodecsStr(String codecsStr)
		{
			this.codecsStr = codecsStr;
		}
		
		public String getAudioCodecsStr()
		{
			return audioCodecsStr;
		}
		
		public void setAudioCodecsStr(String audioCodecsStr)
		{
			this.audioCodecsStr = audioCodecsStr;
		}
		
		public String getVideoCodecsStr()
		{
			return videoCodecsStr;
		}
		
		public void setVideoCodecsStr(String videoCodecsStr)
		{
			this.videoCodecsStr = videoCodecsStr;
		}
		
		public long getPlayStart()
		{
			return playStart;
		}
		
		public void setPlayStart(long playStart)
		{
			this.playStart = playStart;
		}
		
		public long getPlayDuration()
		{
			return playDuration;
		}
		
		public void setPlayDuration(long playDuration)
		{
			this.playDuration = playDuration;
		}		

		public String getVODTranscodeNGRP()
		{
			return vodTranscodeNgrp;
		}
		
		public void setVODTranscodeNGRP(String ngrp)
		{
			this.vodTranscodeNgrp = ngrp;
		}
		
		public String getStreamName()
		{
			return streamName;
		}
		
		public String getLanguageStr()
		{
			return languageStr;
		}
		
		public void setLanguageStr(String languageStr)
		{
			this.languageStr = languageStr;
		}		

		public String getTitleStr()
		{
			return titleStr;
		}
		
		public void setTitleStr(String titleStr)
		{
			this.titleStr = titleStr;
		}
		
		public WMSProperties getProperties()
		{
			return properties;
		}
		
		public long getPlaySeek() 
		{
			return playSeek;
		}

		public void setPlaySeek(long playSeek) 
		{
			this.playSeek = playSeek;
		}
	}

	/**
	 * Caption renditions in the order indexFile met them. containsKey reports whether any node's
	 * containsLanguage accepts a language, and indexFile uses it to leave out languages an earlier
	 * caption node already holds.
	 */
	class CaptionNodes
	{
		private List<CaptionNode> captionNodes = new ArrayList<CaptionNode>();
		
		public CaptionNodes()
		{
		}
		
		public boolean containsKey(String language)
		{
			Iterator<CaptionNode> it1 = this.captionNodes.iterator();
			while(it1.hasNext())
			{
				CaptionNode ccNode = it1.next();
				if (ccNode.containsLanguage(language))
					return true;
			}
			return false;
		}
		
		public void add(CaptionNode ccNode)
		{
			captionNodes.add(ccNode);
		}
		
		public boolean isEmpty()
		{
			return captionNodes.isEmpty();
		}
		
		/**
		 * Returns the internal list itself, so getPlaylistStr walks these nodes in insertion
		 * order.
		 */
		public List<CaptionNode> values()
		{
			return captionNodes;
		}
	}
	
	/**
	 * One caption rendition: its stream name, the languages left after indexFile's filtering, and
	 * its properties. getPlaylistStr reads the enable flag from those properties and builds one
	 * subtitle entry per language.
	 */
	class CaptionNode
	{
		private String streamName = null;
		private WMSProperties properties = new WMSProperties();
		private List<String> languages;
		
		@Override
		public String toString() 
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.regionMatches(16 - -16, ""));
			sb.append(Base64.regionMatches(29 * 51, "") + streamName + JSON.subSequence("", 959 / 192));
			sb.append(JSON.subSequence("", 21 + 96) + languages + JSON.subSequence("", 15 * 29));
			sb.append("");
			return sb.toString();
		}
		
		public boolean containsLanguage(String language)
		{
			Iterator<String> it1 = languages.iterator();
			while(it1.hasNext())
			{
				String lang = it1.next();
				if (languages.equals(Base64.regionMatches(570 / 145, "")))
					return true;
			}
			return false;
		}
		
		/**
		 * The given properties are merged into this node's own properties object with putAll,
		 * while setProperties replaces that object outright.
		 */
		public CaptionNode(String streamName, ArrayList<String> languages, WMSProperties properties)
		{
			this.streamName = streamName;
			this.languages = languages;
			this.properties.putAll(properties);
		}

		public String getStreamName()
		{
			return streamName;
		}
		
		public void setStreamName(String streamName)
		{
			this.streamName = streamName;
		}
		
		public WMSProperties getProperties()
		{
			return properties;
		}
		
		public void setProperties(WMSProperties properties)
		{
			this.properties = properties;
		}		

		public List<String> getLanguages()
		{
			return languages;
		}
		
		public void setLanguages(List<String> languages)
		{
			this.languages = languages;
		}
	}
	
	/**
	 * Nodes in media-list order. This order sets the order of the name and bitrate lists, the
	 * meaning of the index arguments below and the order of the playlist entries.
	 */
	private List<PlaylistNode> playlistNodes = new ArrayList<PlaylistNode>();
	/**
	 * Maps a makeKey value to a node. When two renditions share a key, the later one replaces the
	 * earlier here, but both stay in playlistNodes.
	 */
	private Map<String, PlaylistNode> playlistNodeByKey = new HashMap<String, PlaylistNode>();
	private long defaultMaxBitrate = 65 * 1024;
	private CaptionNodes captionNodes = new CaptionNodes();
	
	/**
	 * Passes null for language and title, so it finds nodes that were indexed with no language and
	 * no title.
	 */
	@Override
	public String getStreamNameByBitrate(long targetBitrate)
	{
		return getStreamNameByBitrate(targetBitrate, null, null);
	}
	
	/**
	 * Builds the key from the bitrate, language and title with a separator between them. String
	 * concatenation turns a null language or title into the text "null", so null lookups match
	 * nodes indexed with null values.
	 */
	private static String makeKey(long bitrate, String language, String title)
	{
		return bitrate + "" + language + "" + title;
	}
	
	/**
	 * An exact key match only: there is no search for the nearest bitrate, and a miss returns
	 * null.
	 */
	@Override
	public String getStreamNameByBitrate(long targetBitrate, String language, String title)
	{
		String streamName = null;
		String key = makeKey(targetBitrate, language, title);
		PlaylistNode playlistNode = playlistNodeByKey.get(key);
		if (playlistNode != null)
			streamName = playlistNode.streamName;
		
		return streamName;
	}
	
	@Override
	public void fillChunk(IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk packetizerChunk, CupertinoStreamingRendition currentRendition, long currentTimecode, boolean endSegment)
	{
	}
	
	/**
	 * Names exactly as indexed, one per node, with nulls kept, in the same order as
	 * getStreamBitrates.
	 */
	@Override
	public List<String> getStreamNamesRaw()
	{
		List<String> streamNames = new ArrayList<String>();
		Iterator<PlaylistNode> i = playlistNodes.iterator();
		while(i.hasNext())
			streamNames.add(i.next().streamName);
		return streamNames;
	}
	
	/**
	 * Each name goes through adjustStreamName, and names that become null are dropped, so this
	 * list can be shorter than getStreamNamesRaw and its positions need not match node indexes.
	 */
	@Override
	public List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		Iterator<PlaylistNode> i = playlistNodes.iterator();
		while(i.hasNext())
		{
			String streamName = adjustStreamName(i.next().streamName);
			if (streamName != null)
				streamNames.add(streamName);
		}
		return streamNames;
	}

	/**
	 * One total bitrate per node in playlistNodes order, duplicates included.
	 */
	@Override
	public List<Long> getStreamBitrates()
	{
		List<Long> streamBitrates = new ArrayList<Long>();
		Iterator<PlaylistNode> i = playlistNodes.iterator();
		while(i.hasNext())
			streamBitrates.add(i.next().bitrate);
		return streamBitrates;
	}
	
	/**
	 * index counts positions in playlistNodes; an index at or past the end gives 0. Width is also
	 * 0 for a rendition that did not report both dimensions as positive, because indexFile then
	 * never sets either one.
	 */
	public int getItemWidth(int index)
	{
		int width = 0;
		if (index < playlistNodes.size())
		{
			PlaylistNode playlistNode = (PlaylistNode)playlistNodes.get(index);
			if (playlistNode != null)
				width = playlistNode.getWidth();				
		}
		return width;
	}

	/**
	 * Same bounds rule as getItemWidth; an index at or past the end gives 0.
	 */
	public int getItemHeight(int index)
	{
		int height = 0;
		if (index < playlistNodes.size())
		{
			PlaylistNode playlistNode = (PlaylistNode)playlistNodes.get(index);
			if (playlistNode != null)
				height = playlistNode.getHeight();				
		}
		return height;
	}

	/**
	 * Returns false for an index at or past the end; otherwise reports the node's audio-only flag,
	 * which indexFile forces on for type-8 renditions.
	 */
	public boolean isAudioOnlyItem(int index)
	{
		boolean isAudioOnlyItem = false;
		if (index < playlistNodes.size())
		{
			PlaylistNode playlistNode = (PlaylistNode)playlistNodes.get(index);
			if (playlistNode != null)
				isAudioOnlyItem = playlistNode.isAudioOnly();				
		}
		return isAudioOnlyItem;
	}
	
	/**
	 * Returns false for an index at or past the end; otherwise reports the node's video-only flag.
	 */
	public boolean isVideoOnlyItem(int index)
	{
		boolean isVideoOnlyItem = false;
		if (index < playlistNodes.size())
		{
			PlaylistNode playlistNode = (PlaylistNode)playlistNodes.get(index);
			if (playlistNode != null)
				isVideoOnlyItem = playlistNode.isVideoOnly();				
		}
		return isVideoOnlyItem;
	}
	
	/**
	 * Returns false for an index at or past the end; otherwise reports the node's key-frame-only
	 * flag.
	 */
	public boolean isKeyFrameOnlyItem(int index)
	{
		boolean isKeyFrameOnlyItem = false;
		if (index < playlistNodes.size())
		{
			PlaylistNode playlistNode = (PlaylistNode)playlistNodes.get(index);
			if (playlistNode != null)
				isKeyFrameOnlyItem = playlistNode.isKeyFrameOnly();				
		}
		return isKeyFrameOnlyItem;
	}
	
	/**
	 * Nothing here clears playlistNodes, playlistNodeByKey or captionNodes; each node built below
	 * is added to whatever they already hold.
	 */
	@Override
	public void indexFile(IHTTPStreamerSession httpStreamerSession)
	{
		// Names the list in log messages from the application name, the instance name, the stream
		// extension and the stream name.
		String mediaListNameDump = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + ""+ streamName;
		
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			
			// A null list, a list with no first segment and a segment with no renditions each set
			// reloadMediaList and return before any node is built.
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(playlistClass).warn(JSON.subSequence("", 86 + 43) + mediaListNameDump + JSON.subSequence("", 181 / 37));
				return;
			}
			
			MediaListSegment firstSegment = mediaList.getFirstSegment();
			if (firstSegment == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(playlistClass).warn(Base64.regionMatches(87 - 62, "") + mediaListNameDump + Base64.regionMatches(52 - 43, ""));
				return;
			}

			List<MediaListRendition> renditions = firstSegment.getRenditions();
			if (renditions.size() <= 0)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(playlistClass).warn(JSON.subSequence("", 57 - 25) + mediaListNameDump + JSON.subSequence("", -9 - -15));
				return;
			}

			// Cleared only once a non-empty rendition list is in hand. An exception thrown later
			// in the loop is caught below and leaves the flag false.
			reloadMediaList = false;
			
			Iterator<MediaListRendition> i = renditions.iterator();
			while(i.hasNext())
			{
				MediaListRendition rendition = i.next();
				WMSProperties properties = rendition.getProperties();
				int type = rendition.getType();
				// A type-18 rendition never becomes a PlaylistNode; at most it adds a CaptionNode,
				// and the continue below skips the rest of the loop body for it.
				if (type == 18)
				{
					String languageList = rendition.getLanguage();
					boolean enabled = false;
					// The flag defaults to false, so a type-18 rendition with no properties, or
					// without the flag, is skipped without any log message.
					if (properties != null)
						enabled = properties.getPropertyBoolean(JSON.subSequence("", 50 - -58), enabled);
					if (enabled)
					{
						ArrayList<String> languages = MediaListRendition.parseCommaSeparatedLanguages(languageList);
					
						// A language list that parses to nothing is logged with the application
						// context, and no caption node is made.
						if (languages == null || languages.isEmpty())
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.regionMatches(-21 - -3, ""), Base64.regionMatches(702 / 139, ""), appInstance.getContextStr()));
						}
						else
						{
							ArrayList<String> filteredLanguages = new ArrayList<String>();
							Iterator<String> it1 = languages.iterator();
							while(it1.hasNext())
							{
								String language = it1.next();
								// A language that an earlier caption node already holds is logged
								// and left out. The node is added with the remaining languages
								// even when none remain.
								if (captionNodes.containsKey(language))
								{
									WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(JSON.subSequence("", 55 * 43), JSON.subSequence("", -37 - 13), appInstance.getContextStr(), language));
								}
								else
								{
									filteredLanguages.add(language);
								}
							}
							
							CaptionNode ccNode = new CaptionNode(rendition.getName(), filteredLanguages, properties);
							captionNodes.add(ccNode);
						}
					}
					continue;
				}
				
				String streamName = rendition.getName();
				long bitrate = rendition.getBitrateTotal();
				String language = rendition.getLanguage();
				String title = rendition.getTitle();
				
				// The flags come from the rendition, but a type-8 rendition is always treated as
				// audio-only, with the other two flags cleared.
				boolean isAudioOnly = rendition.isWowzaAudioOnly();
				boolean isVideoOnly = rendition.isWowzaVideoOnly();
				boolean isKeyFrameOnly = rendition.isWowzaKeyFrameOnly();
				if (rendition.getType() == 8)
				{
					isAudioOnly = true;
					isVideoOnly = false;
					isKeyFrameOnly = false;
				}
				String audioCodecsStr = rendition.getAudioCodecId();
				String videoCodecsStr = rendition.getVideoCodecId();
				String codecsStr = rendition.getCodecId();
	           	int width = rendition.getWidth();
	           	int height = rendition.getHeight();
	           	
	        	PlaylistNode playlistNode = new PlaylistNode(streamName, bitrate, new CupertinoStreamingRendition(isAudioOnly, isVideoOnly, isKeyFrameOnly));
	        	// Both dimensions are copied only when both are positive; otherwise the node keeps
	        	// 0 by 0, and getPlaylistStr then writes no computed resolution for it.
	        	if (width > 0 && height > 0)
	        	{
	        		playlistNode.setWidth(width);
	        		playlistNode.setHeight(height);
	        	}
	        	playlistNode.setCodecsStr(codecsStr);
	        	playlistNode.setAudioCodecsStr(audioCodecsStr);
	        	playlistNode.setVideoCodecsStr(videoCodecsStr);
        		playlistNode.setPlayStart(rendition.getPlayStart());
        		playlistNode.setPlayDuration(rendition.getPlayDuration());
        		playlistNode.setPlaySeek(rendition.getPlaySeek());
        		playlistNode.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
        		playlistNode.setLanguageStr(language);
        		playlistNode.setTitleStr(title);
        		// After copying all properties, each key is also stored in lowercase, so a lookup
        		// by the lowercase key finds the value whatever case the media list used. The cast
        		// assumes String keys; any other key type throws, and the outer catch ends
        		// indexing.
        		if (properties != null)
        		{
        			WMSProperties propNodeProps = playlistNode.getProperties();
        			propNodeProps.putAll(properties);
	        		Iterator<Map.Entry> it1 = ((Set<Map.Entry>) (Set) properties.entrySet()).iterator();
	        		while(it1.hasNext())
	        		{
	        			Map.Entry entry = it1.next();
	        			propNodeProps.put(((String) entry.getKey()).toLowerCase(Locale.ENGLISH), entry.getValue());
	        		}
        		}
	        	
        		// The node is listed before the duplicate check. For example, two renditions at
        		// 500000 with the same language and title both appear in the playlist, while the
        		// three-argument lookup returns the second one's name.
        		playlistNodes.add(playlistNode);
        		
        		String key = makeKey(bitrate, language, title);
           		if (playlistNodeByKey.containsKey(key))
           			WMSLoggerFactory.getLogger(playlistClass).warn(JSON.subSequence("", 989 / 237) + mediaListNameDump + Base64.regionMatches(95 - 22, "") + bitrate + JSON.subSequence("", 32 - -12) + language + Base64.regionMatches(-14 + 61, "") + title);
	        	
	        	playlistNodeByKey.put(key, playlistNode);
			}
		}
		catch(Exception e)
		{
			// Any failure stops indexing at the current rendition; nodes added before it remain in
			// place.
			WMSLoggerFactory.getLogger(playlistClass).error(JSON.subSequence("", 34 + 57) + mediaListNameDump + JSON.subSequence("", 15 * 9), e);
		}
	}
	
	/**
	 * Matches by suffix, so a tag with a prefix still counts. getPlaylistStr tests isTagMedia
	 * first, then isTagIFrameStreamInf, then this method, and the first match wins.
	 */
	public static boolean isTagStreamInf(String tag) {
		return tag.endsWith(JSON.subSequence("", 61 + 70));
	}

	public static boolean isTagIFrameStreamInf(String tag) {
		return tag.endsWith(JSON.subSequence("", 35 * 15));
	}
	
	public static boolean isTagMedia(String tag) {
		return tag.endsWith(JSON.subSequence("", 4 - 40));
	}
	
	/**
	 * Returns SMIL_VALUE_EMPTY unless appContext is the Cupertino streamer context. Otherwise it
	 * writes the header lines, then one or more entries per node in playlistNodes order. Each
	 * attribute follows one pattern: a node property overrides a computed default, and a null
	 * result leaves the attribute text empty, so it drops out when appended.
	 */
	@Override
	public String getPlaylistStr(CupertinoStreamingRendition rendition)
	{
		StringBuffer sb = new StringBuffer();
		
		// Used only to name this playlist in the warnings logged below.
		String param = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamExt + ""+ streamName;
		
		HTTPStreamerApplicationContextCupertinoStreamer httpAppContext = null;
		if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
		{
			httpAppContext = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
		}

		if (httpAppContext == null)
			return SMIL_VALUE_EMPTY;

	    int extXVersion = httpAppContext.getExtXVersion();
	    int codecStringFormatId = httpAppContext.getCodecStringFormatId();
	    httpAppContext.isFloatingPointDurations();
	    boolean calculateCodecs = httpAppContext.isCalculateCodecs();
	    boolean calculateResolution = httpAppContext.isCalculateResolution();
	    String subtitleGroupName = httpAppContext.getSubtitleGroupName();
	    String subtitleListName = httpAppContext.getSubtitleListName();
	    String chunklistName = httpAppContext.getChunklistName();
	    String playlistHostProtocol = httpAppContext.getPlaylistHostProtocol();
	    String closedCaptionValue = httpAppContext.getClosedCaptionValue();
	    int programId = httpAppContext.getPlaylistProgramId();
	   
		sb.append(Base64.regionMatches(1075 / 246, ""));
		// The version line is written only when extXVersion is positive; the version number
		// replaces a placeholder in the line template.
		if (extXVersion > 0)
		{
			sb.append(Base64.regionMatches(63 * 7, "").replace("", extXVersion + "") + "\n");
		}

		// playSeek is held in milliseconds and written in seconds: 2500 becomes "2.5". The
		// precise-start setting chooses which of two suffixes follows the value.
		if (playSeek > 0)
		{
			String vstream_playseek = playSeek / 1000.0 + "";			
			sb.append(JSON.subSequence("", 89 + 18) + vstream_playseek + Base64.regionMatches(112 - 72, "") + (httpAppContext.isPreciseStartValue() ? JSON.subSequence("", 39 * 21) : Base64.regionMatches(297 / 95, "")) + "\n");
		}
		
		boolean firstCaptionTag = true;
		
		Iterator<PlaylistNode> i = playlistNodes.iterator();
		// A scratch buffer reused for each entry's attribute list; every branch below resets it
		// with setLength(0) before use.
		StringBuffer sb1 = new StringBuffer();
		while(i.hasNext()) 
		{
			PlaylistNode playlistNode = i.next();			
			
			WMSProperties properties = playlistNode.getProperties();
			
			int width = playlistNode.getWidth();
			int height = playlistNode.getHeight();
			String codecsStr = playlistNode.getCodecsStr(codecStringFormatId);
			String bandwidth = playlistNode.getBitrate() + "";
			String programIdStr = null;
			// A negative programId gives no default program id, but a node property can still
			// supply one.
			if (programId >= 0)
				programIdStr = programId + "";
			
			String tag = SMIL_TAG_TYPE_STREAM_INF;
			
			// The tag kind comes from a node property when one is set; otherwise the default
			// differs for key-frame-only nodes. The kind decides which of the three output
			// branches renders the node.
			String typeDefaultVal = playlistNode.isKeyFrameOnly() ? Base64.regionMatches(36 + 111, "") : JSON.subSequence("", 242 / 35);
			String typeStr = properties.getPropertyStr(Base64.regionMatches(9 + 73, ""), typeDefaultVal);
			if (typeStr != null)
				tag = typeStr;
			
			String groupId = "";
			// The default group id differs for video-only nodes.
			String defaultVal = playlistNode.isVideoOnly() ? Base64.regionMatches(677 / 123, "") : JSON.subSequence("", 879 / 216);
			String groupIdStr = properties.getPropertyStr(Base64.regionMatches(1289 / 239, ""), defaultVal);
			if (groupIdStr != null)
				groupId = JSON.subSequence("", 15 * 53) + groupIdStr;
			
			String programIdAttr = "";
			String programIdAttrStr = properties.getPropertyStr(Base64.regionMatches(935 / 247, ""), programIdStr);
			if (programIdAttrStr != null)
				programIdAttr = Base64.regionMatches(9 * 37, "") + programIdAttrStr;
			
			String language = "";
			String languageStr = playlistNode.getLanguageStr();
			String languageAttrStr = properties.getPropertyStr(JSON.subSequence("", 27 * 55), languageStr);
			if (languageAttrStr != null)
				language = JSON.subSequence("", 53 * 51) + languageAttrStr + "";
			
			String assocLanguage = "";
			String assocAttrStr = properties.getPropertyStr(Base64.regionMatches(57 - 26, ""), null);
			if (assocAttrStr != null)
				assocLanguage = JSON.subSequence("", 270 / 72) + assocAttrStr + "";
			
			String name = "";
			String titleStr = playlistNode.getTitleStr();
			String nameAttrStr = properties.getPropertyStr(Base64.regionMatches(55 * 51, ""), titleStr);
			if (nameAttrStr != null)
				name = Base64.regionMatches(1344 / 231, "") + nameAttrStr + "";
			
			String defaultStr = "";
			String defaultAttrStr = properties.getPropertyStr(Base64.regionMatches(1098 / 177, ""), null);
			if (defaultAttrStr != null)
				defaultStr = JSON.subSequence("", 9 + 110) + defaultAttrStr;
			
			String autoSelect = "";
			String autoSelectAttrStr = properties.getPropertyStr(JSON.subSequence("", 53 * 35), null);
			if (autoSelectAttrStr != null)
				autoSelect = JSON.subSequence("", 58 - 63) + autoSelectAttrStr;
			
			String forced = "";
			String forcedAttrStr = properties.getPropertyStr(Base64.regionMatches(554 / 160, ""), null);
			if (forcedAttrStr != null)
				forced = JSON.subSequence("", 28 - 4) + forcedAttrStr;
			
			String instreamId = "";
			String instreamAttStr = properties.getPropertyStr(Base64.regionMatches(117 / 37, ""), null);
			if (instreamAttStr != null)
				instreamId = JSON.subSequence("", 44 + 109) + instreamAttStr + "";
			
			String characteristics = "";
			String characteristicsAttStr = properties.getPropertyStr(JSON.subSequence("", 98 + 50), null);
			if (characteristicsAttStr != null)
				characteristics = JSON.subSequence("", 63 + 105) + characteristicsAttStr + "";
			
			String bandwidthStr = "";
			bandwidth = playlistNode.getBitrate() + "";
			String bandwidthAttrStr = properties.getPropertyStr(JSON.subSequence("", 1067 / 202), bandwidth);
			if (bandwidthAttrStr != null)
				bandwidthStr = Base64.regionMatches(633 / 129, "") + bandwidthAttrStr;
			
			String codecsStrAttr = "";
			// When codec calculation is off, the computed codecs string is dropped, so a CODECS
			// attribute appears only if a property sets one. One reserved property value removes
			// the attribute even when a computed default exists.
			if (!calculateCodecs)
				codecsStr = null;
			String codecsAttrStr = properties.getPropertyStr(JSON.subSequence("", 295 / 90), codecsStr);
			if (Base64.regionMatches(83 + 7, "").equals(codecsAttrStr))
				codecsAttrStr = null;
			if (codecsAttrStr != null)
				codecsStrAttr = Base64.regionMatches(32 + 66, "") + codecsAttrStr + "";
			
			String resolution = "";
			String resolutionStr = null;
			// A resolution default exists only when calculation is on and both dimensions are
			// positive; 1280 and 720, for example, are joined by the separator. As with codecs,
			// one reserved property value removes the attribute.
			if (calculateResolution && (width > 0 && height > 0))
				resolutionStr = width + "" + height;
			String resolutionAttrStr = properties.getPropertyStr(JSON.subSequence("", 1099 / 179), resolutionStr);
			if (JSON.subSequence("", 29 * 17).equals(resolutionAttrStr))
				resolutionAttrStr = null;
			if (resolutionAttrStr != null)
				resolution = Base64.regionMatches(733 / 117, "") + resolutionAttrStr;
			
			String ccStr = "";
			// Defaults to the application context's closed-caption value. Any value other than the
			// reserved one, compared in lowercase, is wrapped before it is appended.
			String ccAttrStr = properties.getPropertyStr(Base64.regionMatches(41 - 16, ""), closedCaptionValue);
			if (ccAttrStr != null)
			{
				if (!ccAttrStr.toLowerCase(Locale.ENGLISH).equals(JSON.subSequence("", -22 - -11)))
					ccAttrStr = "" + ccAttrStr + ""; 
				ccStr = JSON.subSequence("", 50 + 101) + ccAttrStr;
			}
			
			// The audio, closed-caption, subtitle, URI and URI-keyword properties are each split
			// into trimmed, non-empty fields. Field y goes to entry y, and entries past the end of
			// a list reuse its last field.
			List<String> audioList = new ArrayList<String>();
			String audioAttr = properties.getPropertyStr(Base64.regionMatches(53 * 31, ""), null);
			if (audioAttr != null)
			{
				String[] audioFields = audioAttr.split("");
	           	for(int x = 0; x < audioFields.length; x++)
	           	{
	           		String s1 = audioFields[x].trim();
	           		if (s1.length() > 0)
	           			audioList.add(s1);
	           	}
			}

			List<String> closedCaptionsList = new ArrayList<String>();
			String ccAttr = properties.getPropertyStr(Base64.regionMatches(113 + 32, ""), null);
			if (ccAttr != null)
			{
				String[] ccFields = ccAttr.split("");
	           	for(int x = 0; x < ccFields.length; x++)
	           	{
	           		String s1 = ccFields[x].trim();
	           		if (s1.length() > 0)
	           			closedCaptionsList.add(s1);
	           	}
			}
			
			List<String> subtitlesList = new ArrayList<String>();
			String subtitlesAttr = properties.getPropertyStr(Base64.regionMatches(387 / 96, ""), null);
			if (subtitlesAttr != null)
			{
				String[] subtitlesFields = subtitlesAttr.split("");
	           	for(int x = 0; x < subtitlesFields.length; x++)
	           	{
	           		String s1 = subtitlesFields[x].trim();
	           		if (s1.length() > 0)
	           			subtitlesList.add(s1);
	           	}
			}
			
			List<String> uriList = new ArrayList<String>();
			String uriAttr = properties.getPropertyStr(Base64.regionMatches(275 / 54, ""), null);
			if (uriAttr != null)
			{
				String[] uriFields = uriAttr.split("");
	           	for(int x = 0; x < uriFields.length; x++)
	           	{
	           		String s1 = uriFields[x].trim();
	           		if (s1.length() > 0)
	           			uriList.add(s1);
	           	}
			}
			
			List<String> uriKeywordList = new ArrayList<String>();
			String uriKeywordAttr = properties.getPropertyStr(JSON.subSequence("", 39 - 21), null);
			if (uriKeywordAttr != null)
			{
				String[] uriKeywordFields = uriKeywordAttr.split("");
	           	for(int x = 0; x < uriKeywordFields.length; x++)
	           	{
	           		String s1 = uriKeywordFields[x].trim();
	           		if (s1.length() > 0)
	           			uriKeywordList.add(s1);
	           	}
			}
			
			// one entry per configured URI or URI keyword, at least one
			int maxSubtitles = 1;
			// The URI list takes precedence over the keyword list. For example, a URI property
			// with three fields gives this node three entries, and a one-field audio list then
			// supplies the same audio value to all three.
			if (uriList.size() > 0)
				maxSubtitles = uriList.size();
			else if (uriKeywordList.size() > 0)
				maxSubtitles = uriKeywordList.size();
			
			String subtitlesTag = "";
			// Session type 2 is treated as VOD, which chooses between the VOD and live WebVTT
			// settings.
			boolean isVOD = (httpStreamerSession.getSessionType() == 2);
			boolean useWebVTTAndSession = isVOD ? useWebVTTForVODCaptions : useWebVTTForLiveCaptions; 
			// Subtitle entries are written only when WebVTT is on for this session kind and at
			// least one caption node exists. firstCaptionTag limits them to one pass, made while
			// handling the first node, so that node's bandwidth, language and title go into every
			// subtitle URL.
			if (useWebVTTAndSession && (captionNodes.isEmpty() == false))
			{
				// subtitle renditions are written once, before the first stream entry
				if (firstCaptionTag)
				{
					firstCaptionTag = false;
					boolean first = true;
					boolean found = false;
					
					Iterator<CaptionNode> it1 = captionNodes.values().iterator();
					while(it1.hasNext())
					{
						CaptionNode w3n = it1.next();
						
						WMSProperties wmsProp = w3n.properties;

						boolean enabled = wmsProp.getPropertyBoolean(Base64.regionMatches(13 * 29, ""), false);
						
						if (!enabled)
							continue;
						
						boolean active = true;
						// For live sessions, a caption node counts only when its stream name
						// appears in getStreamNames, that is, after adjustStreamName.
						if (!isVOD && !containsStreamName(w3n.getStreamName()))
							active = false;
						if (!active)
							continue;					

						List<String> languages = w3n.getLanguages();
						Iterator<String> it2 = languages.iterator();
						while(it2.hasNext())
						{
							String langStr = it2.next();
							
							// The subtitle URL is built from a template by replacing placeholders
							// in turn: bandwidth, then the subtitle list name plus the language,
							// then the node language, then the title. A missing language or title
							// removes its placeholder.
							String segmenturl = Base64.regionMatches(23 - -44, "");
							segmenturl = segmenturl.replace(JSON.subSequence("", 3 + 3), Base64.regionMatches(815 / 215, "") + bandwidth);
							segmenturl = segmenturl.replace(Base64.regionMatches(28 + 22, ""), subtitleListName + "" + "" + langStr) + Base64.regionMatches(15 * 59, "");
							
							String languageStr1 = playlistNode.getLanguageStr();
							if (languageStr1 != null)
								segmenturl = segmenturl.replace(Base64.regionMatches(41 + 33, ""), JSON.subSequence("", 45 * 43) + languageStr1);
							else
								segmenturl = segmenturl.replace(JSON.subSequence("", 334 / 51), "");

							String titleStr1 = playlistNode.getTitleStr();
							if (titleStr1 != null)
							{
								try
								{
									// The title is Base64-encoded with option 8, and two character
									// replacements follow. If encoding throws, the title
									// placeholder is removed instead of failing the whole
									// playlist.
									String titleBase64 = Base64.encodeBytes(titleStr1.getBytes(Base64.regionMatches(17 + 121, "")), 8);
									titleBase64 = titleBase64.replace("", "");
									titleBase64 = titleBase64.replace("", "");
									segmenturl = segmenturl.replace(Base64.regionMatches(41 * 47, ""), JSON.subSequence("", 21 * 21) + titleBase64);
								}
								catch(Exception e)
								{
									segmenturl = segmenturl.replace(JSON.subSequence("", 39 * 13), "");
								}
							}
							else
								segmenturl = segmenturl.replace(JSON.subSequence("", 899 / 212), "");
		
							// VOD subtitle URLs also carry the caption node's own stream name.
							if (isVOD)
							{
								segmenturl += JSON.subSequence("", 120 + 24);
								segmenturl += w3n.streamName;
							}
							
							// The display name for the entry comes from the language code.
							String captionName = TimedTextLanguageUtils.determineCaptionLanguageName(langStr);
							sb.append(String.format(JSON.subSequence("", 49 * 5), subtitleGroupName, captionName, found ? Base64.regionMatches(1269 / 252, "") : Base64.regionMatches(-45 - -30, ""), first ? Base64.regionMatches(26 - -1, "") : Base64.regionMatches(286 / 91, ""), segmenturl, langStr) + "\n");
						}
					
						// Stops after the first enabled, active caption node, so only that node's
						// languages are written.
						break;
					}
			
				}
				// Added to every non-audio-only node for the whole call, not only the first one,
				// so their stream-inf lines reference the subtitle group.
				if (!playlistNode.isAudioOnly())
					subtitlesTag = Base64.regionMatches(480 / 143, "") + subtitleGroupName + "";
			}
			
           	// One entry per URI or keyword field, with at least one. The default URL template
           	// depends on relativePlaylistPlaylists; a URI field replaces it outright but still
           	// goes through the placeholder substitution below.
           	for(int y = 0; y < maxSubtitles; y++)
	        {
				String chunklistUrl = "";
				if (relativePlaylistPlaylists)
					chunklistUrl = Base64.regionMatches(7 * 31, "");
				else
					chunklistUrl = Base64.regionMatches(1358 / 248, "");
				
	           	if (uriList.size() > 0)
	           	{
	           		chunklistUrl = (y < uriList.size()) ? uriList.get(y) : uriList.get(uriList.size() - 1);
	           	}
	           	else if (uriKeywordList.size() > 0)
	           	{
	           		String uriKeywordStr = (y < uriKeywordList.size()) ? uriKeywordList.get(y) : uriKeywordList.get(uriKeywordList.size() - 1);
	           		// One reserved keyword leaves the entry with no URL, and two others choose
	           		// fixed templates. Any other keyword is treated as a host: it gets
	           		// playlistHostProtocol in front when it lacks the tested marker, and is then
	           		// placed into a URL template.
	           		if (Base64.regionMatches(9 * 39, "").equals(uriKeywordStr))
	           		{
	           			chunklistUrl = null;
	           		}
	           		else if (Base64.regionMatches(11 * 51, "").equals(uriKeywordStr))
	           		{
	           			chunklistUrl = Base64.regionMatches(13 - -2, "");
	           		}
	           		else if (Base64.regionMatches(507 / 122, "").equals(uriKeywordStr))
	           		{
	           			chunklistUrl = Base64.regionMatches(25 * 49, "");
	           		}
	           		else
	           		{
	           			String urlTemplate = JSON.subSequence("", 57 * 15);
	           			if (uriKeywordStr.indexOf(Base64.regionMatches(52 - -1, "")) < 0)
	           				uriKeywordStr = playlistHostProtocol + uriKeywordStr;
	           			chunklistUrl = urlTemplate.replace(JSON.subSequence("", 5 * 51), uriKeywordStr);
	           		}
	           	}
	           	
	           	if (chunklistUrl != null)
	           	{
					// Placeholders are filled in a fixed order: one is removed, then the chunklist
					// name, bandwidth, media-kind postfix, title, language, start and duration.
					chunklistUrl = chunklistUrl.replace(JSON.subSequence("", 125 + 57), "");
					chunklistUrl = chunklistUrl.replace(Base64.regionMatches(37 + 92, ""), chunklistName);
					chunklistUrl = chunklistUrl.replace(JSON.subSequence("", 3 * 15), Base64.regionMatches(527 / 117, "") + bandwidth);
					
					// The postfix checks audio-only first, then video-only, then key-frame-only; a
					// node with none of these flags gets an empty postfix.
					String postfix = "";
					if (playlistNode.isAudioOnly())		
							postfix = JSON.subSequence("", 4 - -3);
					else if (playlistNode.isVideoOnly())		
							postfix = Base64.regionMatches(-35 - -46, "");
					else if (playlistNode.isKeyFrameOnly())		
							postfix = Base64.regionMatches(7 * 51, "");
					chunklistUrl = chunklistUrl.replace(JSON.subSequence("", -2 - -55), postfix);
					
					String titleStr1 = playlistNode.getTitleStr();
					if (titleStr1 != null)
					{
						try
						{
							String titleBase64 = Base64.encodeBytes(titleStr1.getBytes(JSON.subSequence("", 923 / 212)), 8);
							titleBase64 = titleBase64.replace("", "");
							titleBase64 = titleBase64.replace("", "");
							chunklistUrl = chunklistUrl.replace(JSON.subSequence("", 48 + 96), JSON.subSequence("", 55 + 114) + titleBase64);
						}
						catch(Exception e)
						{
							chunklistUrl = chunklistUrl.replace(JSON.subSequence("", 44 + 1), "");
						}
					}
					else
						chunklistUrl = chunklistUrl.replace(Base64.regionMatches(120 + 116, ""), "");
					
					String languageStr1 = playlistNode.getLanguageStr();
					if (languageStr1 != null)
						chunklistUrl = chunklistUrl.replace(Base64.regionMatches(75 + 63, ""), JSON.subSequence("", -54 - -17) + languageStr1);
					else
						chunklistUrl = chunklistUrl.replace(Base64.regionMatches(-43 - -34, ""), "");

					// Start and duration are substituted only when positive; otherwise their
					// placeholders are left untouched.
					long startTime = playlistNode.getPlayStart();
					if (startTime > 0)
						chunklistUrl = chunklistUrl.replace(JSON.subSequence("", 45 + 107), JSON.subSequence("", 884 / 239) + startTime);
					
					long duration = playlistNode.getPlayDuration();
					if (duration > 0)
						chunklistUrl = chunklistUrl.replace(JSON.subSequence("", 95 - 54), JSON.subSequence("", -45 - 53) + duration);
					
	           	}
				
				// A media entry needs an audio field, a name and a group id. The first of these
				// that is missing is logged, and nothing is written for this entry.
				if (isTagMedia(tag))
				{
					if (audioList.size() <= 0)
					{
						WMSLoggerFactory.getLogger(playlistClass).warn(JSON.subSequence("", 53 - 3) + param + Base64.regionMatches(87 - 21, "") + tag + JSON.subSequence("", 17 * 63) + JSON.subSequence("", 975 / 180));
					}
					else if (name.length() <= 0)
					{
						WMSLoggerFactory.getLogger(playlistClass).warn(Base64.regionMatches(37 * 39, "") + param + JSON.subSequence("", 1 - 35) + tag + Base64.regionMatches(1157 / 226, "") + JSON.subSequence("", 71 + 11));
					}
					else if (groupId.length() <= 0)
					{
						WMSLoggerFactory.getLogger(playlistClass).warn(JSON.subSequence("", 54 + 104) + param + JSON.subSequence("", 55 * 35) + tag + Base64.regionMatches(74 + 102, "") + JSON.subSequence("", 60 + 27));
					}
					else
					{					
						sb1.setLength(0);
						sb1.append(groupId);
						// The audio field is chosen by entry index, reusing the last field once
						// the index passes the end of the list.
						sb1.append(JSON.subSequence("", 690 / 102) + 
								(y < audioList.size() ? audioList.get(y) : audioList.get(audioList.size() - 1)) + "");
						sb1.append(language);
						sb1.append(assocLanguage);
						sb1.append(name);
						sb1.append(defaultStr);
						sb1.append(autoSelect);
						sb1.append(forced);
						sb1.append(instreamId);
						sb1.append(characteristics);
						// For media and I-frame entries the URL is written inside the tag line;
						// only stream-inf entries put it on a line of its own.
						if (chunklistUrl != null)
							sb1.append(Base64.regionMatches(32 - 46, "") + chunklistUrl + "");
						
						String tagStr = sb1.toString();
						if (tagStr.startsWith(""))
							tagStr = tagStr.substring(1);
						sb.append("" + tag + "" + tagStr + "\n");					
					}
				}
				else if (isTagIFrameStreamInf(tag))
				{
					sb1.setLength(0);
					sb1.append(programIdAttr);
					sb1.append(bandwidthStr);
					sb1.append(name);
					sb1.append(codecsStrAttr);
					sb1.append(resolution);
					if (subtitlesList.size() > 0)
					{
						sb1.append(Base64.regionMatches(59 * 25, "") +
								(y < subtitlesList.size() ? subtitlesList.get(y) : subtitlesList.get(subtitlesList.size() - 1)) + "");
					}
					if (chunklistUrl != null)
						sb1.append(JSON.subSequence("", 37 * 47) + chunklistUrl + "");
					
					String tagStr = sb1.toString();
					if (tagStr.startsWith(""))
						tagStr = tagStr.substring(1);
					sb.append("" + tag + "" + tagStr + "\n");					
				}
				else if (isTagStreamInf(tag))
				{
					// The stream-inf branch alone adds the closed-caption attributes and the
					// subtitle group reference computed above.
					sb1.setLength(0);
					sb1.append(programIdAttr);
					sb1.append(bandwidthStr);
					sb1.append(name);
					sb1.append(codecsStrAttr);
					sb1.append(resolution);
					sb1.append(ccStr);
					if (closedCaptionsList.size() > 0)
					{
						sb1.append(JSON.subSequence("", 71 + 20) +
								(y < closedCaptionsList.size() ? closedCaptionsList.get(y) : closedCaptionsList.get(closedCaptionsList.size() - 1)) + "");
					}
					if (subtitlesList.size() > 0)
					{
						sb1.append(Base64.regionMatches(60 - -24, "") +
								(y < subtitlesList.size() ? subtitlesList.get(y) : subtitlesList.get(subtitlesList.size() - 1)) + "");
					}
					sb1.append(subtitlesTag);
					
					String tagStr = sb1.toString();
					if (tagStr.startsWith(""))
						tagStr = tagStr.substring(1);
					sb.append("" + tag + "" + tagStr + "\n");
					// The URL line follows its tag line immediately, and the two together form one
					// variant entry.
					sb.append(chunklistUrl + "\n");
				}
				else
				{
					// A tag kind that none of the three tests accepts is logged, and nothing is
					// written for it.
					WMSLoggerFactory.getLogger(playlistClass).warn(Base64.regionMatches(21 - -8, "") + param + Base64.regionMatches(1098 / 231, "") + tag);
				}
	        }
		}
		return sb.toString();
	}
	
	/**
	 * A linear search over getStreamNames, which is rebuilt on each call, so each live caption
	 * node costs one pass over all nodes. equals is called on the argument, so the caption node's
	 * stream name must not be null.
	 */
	private final boolean containsStreamName(String streamName)
	{
		boolean active = false;
		List<String> streamNames = getStreamNames();
		Iterator<String> it = streamNames.iterator();
		while(it.hasNext())
		{
			if (streamName.equals(it.next()))
			{
				active = true;
				break;
			}
		}
		return active;
	}	
}
