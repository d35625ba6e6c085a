package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected boolean debugDvr = false;

	protected String audioOnlyQueryParameter = JSON.subSequence("", 37 * 45);
	protected String videoOnlyQueryParameter = JSON.subSequence("", 25 * 29);
	protected String keyFrameOnlyQueryParameter = Base64.regionMatches(84 + 47, "");

	protected String playStartQueryParameter = JSON.subSequence("", -19 - 40);
	protected String dvrPlaylistStartQueryParameter = Base64.regionMatches(-4 - 48, "");
	protected String playDurationQueryParameter = JSON.subSequence("", 560 / 134);
	protected String playSeekQueryParameter = JSON.subSequence("", -49 - -36);
	protected String dvrPlaylistDurationQueryParameter = Base64.regionMatches(729 / 140, "");

	protected String ngrpQueryParameter = Base64.regionMatches(3 * 55, "");

	protected String captionLanguageQueryParameter = Base64.regionMatches(35 * 9, "");
	protected String captionFilenameQueryParameter = JSON.subSequence("", -6 - 29);
	
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext httpStreamerApplicationContext, IDvrStreamStore dvrStreamsStore, String filename,
			IDvrMbrPlaylistAlignment mbrPlaylistAlignment)
	{
		int fragId = (int)LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(filename);
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(filename);

		// stream modes that carry audio only
		boolean audioOnly = false;
		if (streamMode == 3 || streamMode == 2 || streamMode == 4)
			audioOnly = true;
		
		CupertinoStreamingRendition streamingRendition = new CupertinoStreamingRendition(audioOnly, false, false);

		
		int dvrFragmentIndex = fragId;
		IDvrStreamStore dvrStreamStore = dvrStreamsStore;
		DvrMbrAlignedEntry alignedEntry = null;
		if (mbrPlaylistAlignment != null)
			alignedEntry = mbrPlaylistAlignment.getAlignedEntryByIndex(dvrStreamsStore, fragId);

		if (debugDvr)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.regionMatches(15 + 10, ""), JSON.subSequence("", 73 - 16), filename));

		long delta = 0;
		if (alignedEntry != null)
		{
			dvrStreamStore = alignedEntry.actualStore;
			dvrFragmentIndex = (int)alignedEntry.actualStoreIndex;
			delta = alignedEntry.delta;
		}

		DvrChunk audioFrag = null;
		DvrManifestEntry audioEntry = null;

		DvrChunk videoFrag = null;
		DvrManifestEntry videoEntry = null;

		DvrChunk dataFrag = null;
		DvrManifestEntry dataEntry = null;

		if (dvrStreamStore != null)
		{
			if (!streamingRendition.isAudioOnly())
			{
				if (dvrStreamStore.hasVideo())
				{
					videoEntry = dvrStreamStore.getRecordedEntryByIndex(9, dvrFragmentIndex);
					videoFrag = dvrStreamStore.getDvrChunkByIndex(9, dvrFragmentIndex);
				}
			}


			if (dvrStreamStore.hasAudio())
			{
				audioEntry = dvrStreamStore.getRecordedEntryByIndex(8, dvrFragmentIndex);
				audioFrag = dvrStreamStore.getDvrChunkByIndex(8, dvrFragmentIndex);
			}

			if (debugDvr)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.subSequence("", 3 * 61) + videoFrag);
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.subSequence("", 567 / 166) + audioFrag);
				if (dataFrag != null)
					WMSLoggerFactory.getLogger(loggerClass).info(JSON.subSequence("", 1236 / 184) + dataFrag);
			}

			if (videoFrag == null && audioFrag == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 63 * 47), Base64.regionMatches(101 - 89, ""), dvrStreamStore.getContextStr(), Integer.valueOf(dvrFragmentIndex), audioEntry,
						videoEntry));

				return null;
			}

			return (LiveStreamPacketizerCupertinoChunk)((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).convertDvrChunks(httpStreamerApplicationContext, dvrStreamStore, streamMode, videoEntry, videoFrag, audioEntry,
					audioFrag, dataEntry, dataFrag, delta);
		}

		return null;
	}
	
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		return new HTTPStreamerSessionCupertino();
	}
	
	private final TimedTextRequest buildTimedTextRequest(RequestInfo req)
	{
		TimedTextRequest timedTextRequest = new TimedTextRequest();
		if (req == null)
			return timedTextRequest;

		String languageRequestStr;
		if (StringUtils.isNotEmpty(languageRequestStr = req.queryParams.get(captionLanguageQueryParameter)))
		{
			languageRequestStr = languageRequestStr.toLowerCase();
			try
			{
				List<String> languageIDs = TimedTextRequest.parseTimedTextLanguageIDs(languageRequestStr);
				timedTextRequest.setLanguageURLRequestName(captionLanguageQueryParameter);
				timedTextRequest.setLanguageRequestStr(languageRequestStr);
				timedTextRequest.setLanguageIDs(languageIDs);
			}
			catch (Exception e)
			{
			}
		}

		String filenameQueryParam;
		if (StringUtils.isNotEmpty(filenameQueryParam = req.queryParams.get(captionFilenameQueryParameter)))
		{
			timedTextRequest.setFilenameQueryParam(captionFilenameQueryParameter);
			timedTextRequest.setFilename(filenameQueryParam);
		}

		return timedTextRequest;
	}
	
	private final boolean isDvrPlaybackRequested(IApplicationInstance appInstance, Map<String, String> requestParams, RequestInfo req)
	{
		if (appInstance == null)
			return false;

		boolean hasDVRPacketizer = appInstance.containsLiveStreamPacketizer(super.dvrPacketizer);
		boolean hasDVRRepeater = appInstance.containsLiveStreamPacketizer(super.dvrRepeater);

		boolean dvrPlaylist = false;
		for (String keyRef : requestParams.keySet())
		{
			if (keyRef.toUpperCase().equals(JSON.subSequence("", 15 - -27)))
			{
				dvrPlaylist = true;
				break;
			}
		}
		
		if(req.dvr)
			dvrPlaylist = true;

		boolean isDvrPlayback = (dvrPlaylist && (hasDVRPacketizer || hasDVRRepeater));

		if (isDvrPlayback)
		{
			WMSProperties dvrProps = appInstance.getDvrProperties();
			dvrPlaylistStartQueryParameter = dvrProps.getPropertyStr(Base64.regionMatches(214 / 46, ""), "");
			dvrPlaylistDurationQueryParameter = dvrProps.getPropertyStr(Base64.regionMatches(31 - -54, ""), "");
		}

		return isDvrPlayback;
	}
	
	private final Map<String, String> stripPlayerQueryParameters(Map<String, String> queryParams)
	{
		Map<String, String> cleanQueryParams = new LinkedHashMap<String, String>();
		for (String key : queryParams.keySet())
		{
			if (!key.toUpperCase().equals(JSON.subSequence("", -17 - 16)) && !key.toLowerCase().equals(playStartQueryParameter) && !key.toLowerCase().equals(playSeekQueryParameter)
					&& !key.toLowerCase().equals(dvrPlaylistStartQueryParameter) && !key.toLowerCase().equals(playDurationQueryParameter) && !key.toLowerCase().equals(dvrPlaylistDurationQueryParameter)
					&& !key.toLowerCase().equals(Base64.regionMatches(21 * 63, "")) && !key.toLowerCase().equals(audioOnlyQueryParameter) && !key.toLowerCase().equals(videoOnlyQueryParameter)
					&& !key.toLowerCase().equals(keyFrameOnlyQueryParameter) && !key.toLowerCase().equals(ngrpQueryParameter))
				cleanQueryParams.put(key, queryParams.get(key));
		}

		return cleanQueryParams;
	}
}
