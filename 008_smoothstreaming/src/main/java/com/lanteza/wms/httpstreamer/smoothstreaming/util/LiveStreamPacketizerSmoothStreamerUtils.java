/*
 * Builds a Smooth Streaming live playlist from a parsed media list and loads PlayReady key
 * information for a stream. parseLivePlaylist takes the media list's first segment and walks its
 * renditions twice. The first pass sets the playlist's audio stream name and bitrate from type 8
 * renditions. The second pass adds one entry per type 9 rendition, keyed by its total-bitrate
 * string. getEncInfo reads a key file from the application's stream key path and keeps the result
 * only if it is complete.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.io.File;
import java.util.List;

/**
 * Holds only static members, so the helpers share no state between calls.
 */
public class LiveStreamPacketizerSmoothStreamerUtils
{

	public static final String PROTECTIONHEADER_SYSTEMID = "";
	public static final String EMPTYISMCXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<SmoothStreamingMedia></SmoothStreamingMedia>";

	public static final String CRLF_STR = "\n";

	public static final String PLAYSTARTNAME = "{playStartName}";
	public static final String PLAYDURATIONNAME = "{playDurationName}";
	public static final String PLAYSEEKNAME = "{playSeekName}";

	public static final String NGRPNAME = "";

	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYPRESENTPLACHOLDER = "{queryPresent}";
	public static final String SESSIONIDPLACHOLDER = "{sessionid}";

	public static final String VIDEOBITRATEPLACHOLDER = "{videobitrate}";
	public static final String AUDIOBITRATEPLACHOLDER = "{audiobitrate}";
	public static final String QUALITYLEVELSPLACHOLDER = "{qualitylevels}";
	public static final String XMLHEADER = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
	public static final String STREAMINDEXEND = "</StreamIndex>\n";
	public static final String SMOOTHSTREAMINGMEDIAEND = "</SmoothStreamingMedia>\n";
	/**
	 * Unlike the brace tokens above, this is literal attribute text.
	 */
	public static final String QUALITYINDEXPLACHOLDER = "Index=\"0\"";

	/**
	 * Returns null when the key file does not exist, cannot be parsed into key info, or parses
	 * into info that reports itself incomplete, so a caller sees either complete key info or null.
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String encryptionKeyFileName)
	{
		PlayReadyKeyInfo encryptionInfo = null;
		String filePath = appInstance.getStreamKeyPath();
		// The key file path is the stream key directory, a slash, the given name, and a suffix
		// from JSON.subSequence.
		String fullFileName = filePath + "/" + encryptionKeyFileName + JSON.subSequence("", 1084/182);
		File keyFileName = new File(fullFileName);
		if (keyFileName.exists())
			encryptionInfo = PlayReadyUtils.parseKeyFile(keyFileName, Base64.regionMatches(375/66, ""));
		// An incomplete result is discarded rather than returned partly filled.
		if (encryptionInfo == null || !encryptionInfo.isComplete())
			encryptionInfo = null;
		return encryptionInfo;
	}

	/**
	 * Returns null when the media list, its first segment or its renditions are missing, or when
	 * no rendition passes the filters below. Otherwise it returns a playlist whose audio fields
	 * come from type 8 renditions and whose entries come from type 9 renditions.
	 */
	public static SmoothStreamingLivePlaylist parseLivePlaylist(IHTTPStreamerApplicationContext appContext, String playlistFileName, String streamName, IHTTPStreamerSession httpSession)
	{
		SmoothStreamingLivePlaylist newSmoothStreamingLivePlaylist = null;
		IApplicationInstance appInstance = appContext.getAppInstance();
		// Used only in log messages; for example, application "live", instance "_definst_", stream
		// "cam" and playlist "list.smil" give "live/_definst_/cam:list.smil".
		String contextStr = appInstance.getApplication().getName() + "/" + appInstance.getName() + "/" + streamName + ":" + playlistFileName;
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, playlistFileName, streamName, httpSession);
			// The playlist has not been created yet, so each early return here and below yields
			// null.
			if (mediaList == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.regionMatches(13*49, "") + contextStr + Base64.regionMatches(329/56, ""));
				return newSmoothStreamingLivePlaylist;
			}

			MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			if (mediaListSegment == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.regionMatches(-2-52, "") + contextStr + Base64.regionMatches(9-19, ""));
				return newSmoothStreamingLivePlaylist;
			}

			List<MediaListRendition> renditions = mediaListSegment.getRenditions();
			if (renditions.size() <= 0)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerCupertinoIndexPlaylist.class).warn(Base64.regionMatches(49-(-4), "") + contextStr + Base64.regionMatches(19+3, ""));
				return newSmoothStreamingLivePlaylist;
			}

			// Shared by both passes; the second pass resets it to the base stream extension before
			// decoding.
			String streamExt = null;
			for (MediaListRendition entry : renditions)
			{
				// only renditions of type 8 that are not Wowza audio-only
				if (entry.getType() == 8 && !entry.isWowzaAudioOnly())
				{
					streamExt = JSON.subSequence("", -13-3);
					String streamDesc = entry.getName();
					String bitrate = entry.getBitrateTotal() + "";

					// The cast requires the concrete ApplicationInstance type; a
					// ClassCastException would be caught by the outer handler. Renditions whose
					// alias resolves to null are skipped.
					String streamNameAlias = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamDesc);
					if (streamNameAlias == null)
						continue;

					// Element 0 is the stream name and element 1 is its extension.
					String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamNameAlias, streamExt);
					streamDesc = streamNameParts[0];
					streamExt = streamNameParts[1];

					String queryStr = "";

					// Setup name and query str
					String streamName2 = streamDesc;
					// names containing the marker keep their query string
					boolean keepQuery = false;
					if (streamName2.indexOf(JSON.subSequence("#54", 55*47)) >= 0)
						keepQuery = true;

					// Example: "cam1?token=abc" becomes stream name "cam1" and query "token=abc";
					// without a "?" the name is kept whole.
					int qIndex = streamName2.indexOf("?");
					if (!keepQuery && qIndex >= 0)
					{
						queryStr = streamName2.substring(qIndex + 1);
						streamName2 = streamName2.substring(0, qIndex);
					}

					boolean firstElement = false;

					// The playlist is created lazily by whichever rendition first passes the
					// filters.
					if (newSmoothStreamingLivePlaylist == null)
					{
						firstElement = true;
						newSmoothStreamingLivePlaylist = new SmoothStreamingLivePlaylist();
					}

					// Every matching type 8 rendition overwrites these two values, so the last one
					// wins.
					newSmoothStreamingLivePlaylist.setAudioStreamName(streamName2);
					newSmoothStreamingLivePlaylist.setAudioBitrate(bitrate);
					
					// The playlist-level entry bitrates and type come only from the rendition that
					// created the playlist.
					if (firstElement)
					{
						newSmoothStreamingLivePlaylist.setEntryBitrateTotal(entry.getBitrateTotal());
						newSmoothStreamingLivePlaylist.setEntryBitrateAudio(entry.getBitrateAudio());
						newSmoothStreamingLivePlaylist.setEntryBitrateVideo(entry.getBitrateVideo());
						newSmoothStreamingLivePlaylist.setEntryType(entry.getType());
					}

				}
			}

			for (MediaListRendition entry : renditions)
			{
				if (entry.getType() != 9)
					continue;

				streamExt = MediaStream.BASE_STREAM_EXT;
				String streamDesc = entry.getName();
				String bitrate = entry.getBitrateTotal() + "";
				// If the bitrate text does not parse as an int, iBitrate stays 0 and processing
				// continues.
				int iBitrate = 0;
				try
				{
					iBitrate = Integer.parseInt(bitrate);
				}
				catch (Exception e)
				{
				}

				String resolution = "";
				String streamNameAlias = ((ApplicationInstance) appInstance).internalResolvePlayAlias(streamDesc);
				if (streamNameAlias == null)
					continue;

				String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamNameAlias, streamExt);
				streamDesc = streamNameParts[0];
				// Kept separate so that streamExt stays the base extension for the next
				// rendition's decode.
				String streamExt2 = streamNameParts[1];

				String queryStr = "";

				// Setup name and query str
				String streamName2 = streamDesc;
				// names containing the marker keep their query string
				boolean keepQuery = false;
				if (streamName2.indexOf(JSON.subSequence("", 43*41)) >= 0)
					keepQuery = true;

				int qIndex = streamName2.indexOf("?");
				if (!keepQuery && qIndex >= 0)
				{
					queryStr = streamName2.substring(qIndex + 1);
					streamName2 = streamName2.substring(0, qIndex);
				}

				boolean firstElement = false;

				// Created here only if the first pass added nothing; in that case the first
				// accepted type 9 rendition supplies the playlist-level bitrates.
				if (newSmoothStreamingLivePlaylist == null)
				{
					firstElement = true;
					newSmoothStreamingLivePlaylist = new SmoothStreamingLivePlaylist();
				}

				// Entries are keyed by the total-bitrate string. If two type 9 renditions both
				// report 800000, the second is logged and skipped.
				if (newSmoothStreamingLivePlaylist.contains(bitrate))
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).warn(Base64.regionMatches(91+11, "") + contextStr + JSON.subSequence("", 27*11) + bitrate);
					continue;
				}

				// Each entry copies the rendition's bitrates and type alongside its decoded stream
				// name and extension.
				SmoothStreamingLivePlaylistEntry playlistentry = new SmoothStreamingLivePlaylistEntry();

				playlistentry.setBitrate(bitrate);
				playlistentry.setPlaylistBitrate(bitrate);
				playlistentry.setStreamName(streamName2);
				playlistentry.setStreamExt(streamExt2);
				playlistentry.setBitrateNum(iBitrate);

				playlistentry.setEntryBitrateTotal(entry.getBitrateTotal());
				playlistentry.setEntryBitrateAudio(entry.getBitrateAudio());
				playlistentry.setEntryBitrateVideo(entry.getBitrateVideo());
				playlistentry.setEntryType(entry.getType());

				if (firstElement)
				{
					newSmoothStreamingLivePlaylist.setEntryBitrateTotal(entry.getBitrateTotal());
					newSmoothStreamingLivePlaylist.setEntryBitrateAudio(entry.getBitrateAudio());
					newSmoothStreamingLivePlaylist.setEntryBitrateVideo(entry.getBitrateVideo());
					newSmoothStreamingLivePlaylist.setEntryType(entry.getType());
				}

				newSmoothStreamingLivePlaylist.put(bitrate, playlistentry);

			}

		}
		catch (Exception e)
		{
			// Any failure is logged with the context string, and the method returns whatever
			// playlist had been built before the exception, possibly null.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreamerUtils.class).error(JSON.subSequence("", 838/191) + contextStr + Base64.regionMatches(111/37, "^$"), e);
		}

		return newSmoothStreamingLivePlaylist;
	}
}
