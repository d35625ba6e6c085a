/*
 * Turns recorded DVR stream stores into Smooth Streaming manifests and media fragments.
 * getAbsolutePlaylist writes a manifest for one store, and getMultibitratePlaylist merges several
 * bitrate stores into one manifest. Both build text from format templates through the stream
 * index, quality level and chunk timeline helpers; times are held in milliseconds and written in
 * 100-nanosecond units, which is milliseconds times 10,000. The two fragment methods fetch a
 * stored chunk by aligned playlist index or by time, can encrypt its packets with PlayReady, and
 * rewrite its atom tree with read-ahead timing (plus a new index and time offset for index
 * lookups) before returning the bytes as one fragment. timeToPlaylistIndex maps a timecode back to
 * the playlist index that the index-based fragment method takes, and the only mutable state shared
 * between calls is the encryption lock object and a static counter that limits error logging.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Smooth Streaming player adapter built on DvrPlayerAdapterBase. Inherited helpers such as
 * getEntries, dvrEntriesToShiftedEntries, calculateDuration, calcBitrate and getChunkHeader choose
 * entries and supply their timing, and this class formats and packages their results. A new
 * DvrPlayerAdapterContextSmooth is made from the DVR properties on each request, so property
 * changes apply to the next call.
 */
public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSmoothStreaming> logClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Prefix passed as the first argument to every log format string in this class.
	 */
	private static final Object logPrefix = JSON.subSequence("", 47 * 11);
	/**
	 * Passed unchanged to PlayReadyUtils.encryptVideo for every video packet. It is protected so a
	 * subclass can set another value.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;
	/**
	 * Tolerance passed to every getDvrChunkNearTime call in the by-time fragment path, in the same
	 * units as the time key.
	 */
	private long nearTimeTolerance = 50L;
	/**
	 * Monitor for the synchronized blocks around PlayReady encryptor setup and packet encryption.
	 * Both fragment methods assign a fresh Object to it before locking.
	 */
	private Object encryptLock = new Object();
	/**
	 * Static, so all adapter instances share one count. Encryption and PlayReady header errors are
	 * logged only while it is below eight, and nothing in this class resets it.
	 */
	private static int encryptErrorCount = 0;

	/**
	 * Starts from the base class result, then lets the context's own properties decide, then the
	 * application instance's DVR properties. Each lookup takes the value so far as its fallback,
	 * so the last level consulted has the final say. A null context returns the base result
	 * unchanged, and the DVR level is skipped when the context has no application instance.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext context)
	{
		boolean debug = super.isDebug(context);

		if (context != null)
		{
			debug = context.getProperties().getPropertyBoolean(Base64.regionMatches(11 * 11, ""), debug);
			if (context.getAppInstance() != null)
				debug = context.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.subSequence("", 125 - 33), debug);
		}

		return debug;
	}

	/**
	 * Builds a manifest for one stream store and returns it as bytes in the platform default
	 * charset. It returns null when the store is null, has no video, or yields no video or shifted
	 * entries, and also when any step throws (the exception is logged). Output order is header,
	 * video stream index, optional audio stream index, optional PlayReady block, then the closing
	 * template.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext context, IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		if (store == null)
			return null;

		boolean debug = isDebug(context);

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 223 / 51), logPrefix, playlistRequest, store.getContextStr()));

		// Created once here and shared by every builder call below, so all of them read the same
		// flags and version numbers.
		DvrPlayerAdapterContextSmooth playerContext = getSmoothContext(context);
		try
		{
			long playlistStart = 0;
			boolean isLiveRequest = true;
			// The request start is converted to the store's DVR time scale only to pick the codec
			// entry. A null request keeps start 0 and counts as a live request.
			if (playlistRequest != null)
			{
				DvrPlaylistRequest tempRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store, playlistRequest);
				if (tempRequest != null)
					playlistStart = tempRequest.getPlaylistStart();

				isLiveRequest = playlistRequest.isLiveRequest();
			}

			// The live header is used only when the caller asked for live and the store reports
			// itself live. A live request on a store that is not live gets the non-live header.
			boolean liveRequest = isLiveRequest && store.isLive();

			// Used below as minAvailChunks - 1 in the live header; for example, 3 gives 2.
			int minAvailChunks = store.getDvrManager().getMinimumAvailableChunks();

			StringBuffer result = new StringBuffer();
			result.append(Base64.regionMatches(30 - 40, "")).append("\n");

			if (!store.hasVideo())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 40 - 36), logPrefix, store));
				return null;
			}

			// Track type 9 selects the video entries. The fragment methods encrypt type 9 packets
			// with encryptVideo and type 8 packets with encryptAudio.
			List<DvrManifestEntry> validEntries = getEntries(9, store, playlistRequest, true);
			if (validEntries == null || validEntries.isEmpty())
				return null;

			// One codec entry, chosen by the request start, supplies the codec data for both the
			// video and the audio quality levels.
			DvrManifestCodecEntry codecEntry = store.getManifest().getCodecEntryForTime(playlistStart);

			// codecEntryX stays null when no codec entry covers the start. The stream index
			// builders dereference it as soon as there are shifted entries, so a null here ends in
			// the catch block and a null result.
			DvrManifestCodecEntry codecEntryX = null;
			if ((codecEntry != null) && (codecEntry instanceof DvrManifestCodecEntry))
				codecEntryX = codecEntry;

			// Shifting turns manifest entries into start/stop pairs on the playlist timeline. No
			// alignment is passed, so only this store is considered. An empty result can log
			// diagnostics and then returns null.
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(context, store, validEntries, playlistRequest, null);

			if (CollectionUtils.isEmpty(shiftedEntries))
			{
				if (isMbrDebugOnEmptyShiftedEntries(context))
					logDetailsWhenShiftingFails(store, validEntries, playlistRequest, null);
				return null;
			}
			// Durations are in milliseconds, and multiplying by 10,000 gives the units of the
			// 10,000,000 time scale. Example: 120,000 ms of chunks becomes 1,200,000,000; a
			// 3,600-second window becomes 3,600,000 ms and then 36,000,000,000.
			long shiftedDuration = calculateDuration(shiftedEntries);
			long dvrWindowDurationMS = determineDvrWindowDuration(store.getDvrStorageWindowSeconds());

			long shiftedDurationHNS = shiftedDuration * 10000L;
			long dvrWindowDurationHNS = dvrWindowDurationMS * 10000L;

			long timeScale = 10000000L;

			// In the live header, the pause and rewind flags each choose between two fixed
			// fragments, and a second line adds the look-ahead count and the window length. In the
			// non-live header, the live-seek and fast-forward flags choose the fragments, and the
			// duration is the shifted duration only when timeshift is allowed, otherwise 0.
			if (liveRequest)
			{
				StringBuilder subExists = new StringBuilder();
				if (playerContext.allowPause)
					subExists.append(Base64.regionMatches(247 / 58, ""));
				else
					subExists.append(JSON.subSequence("", 5 * 23));

				StringBuilder isLive = new StringBuilder();
				if (playerContext.allowRewind)
					isLive.append(JSON.subSequence("", -50 - 23));
				else
					isLive.append(Base64.regionMatches(-13 - -4, ""));

				result.append(String.format(Base64.regionMatches(-65 - -10, ""), Integer.valueOf(playerContext.majorVersion), Integer.valueOf(playerContext.minorVersion), Long.valueOf(timeScale), subExists.toString(), isLive.toString()));
				result.append(String.format(JSON.subSequence("", -54 - 42), Integer.valueOf(minAvailChunks - 1), Long.valueOf(dvrWindowDurationHNS)));
			}
			else
			{
				StringBuilder canSeek = new StringBuilder();
				StringBuilder canPause = new StringBuilder();

				if (playerContext.allowLiveSeek)
					canSeek.append(JSON.subSequence("", 62 - -63));
				else
					canSeek.append(JSON.subSequence("", 58 - -25));

				if (playerContext.allowFastForward)
					canPause.append(JSON.subSequence("", 543 / 157));
				else
					canPause.append(JSON.subSequence("", 10 - 1));

				result.append(String.format(JSON.subSequence("", 441 / 125), Integer.valueOf(playerContext.majorVersion), Integer.valueOf(playerContext.minorVersion), Long.valueOf(timeScale), canSeek.toString(), canPause.toString()));
				result.append(String.format(JSON.subSequence("", 245 / 67), Long.valueOf(playerContext.allowTimeshift ? shiftedDurationHNS : 0L)));
			}

			result.append("\n");

			// calcBitrate returns zero or less when it has no estimate. Fixed defaults then keep
			// the quality level bitrate positive: 400,000 for video here and 12,500 for audio
			// below.
			int bitrateX = calcBitrate(validEntries);
			if (bitrateX <= 0)
				bitrateX = 400000;
			result.append(buildVideoStreamIndex(store, playerContext, shiftedEntries, codecEntryX, bitrateX, null));

			if (store.hasAudio())
			{
				// Audio entries are fetched and shifted on their own. This reassigns validEntries
				// and shiftedEntries, so later code sees the audio lists.
				validEntries = getEntries(8, store, playlistRequest, true);
				shiftedEntries = dvrEntriesToShiftedEntries(context, store, validEntries, playlistRequest, null);
				bitrateX = calcBitrate(validEntries);
				if (bitrateX <= 0)
					bitrateX = 12500;
				result.append(buildAudioStreamIndex(store, playerContext, shiftedEntries, codecEntryX, bitrateX, null));
			}

			// shiftedEntries is the audio list when the store has audio and the video list
			// otherwise. Only its first entry is used for the key lookup.
			String playReadyBlock = buildPlayReadyHeader(context, store, shiftedEntries);
			if (!StringUtils.isEmpty(playReadyBlock))
				result.append(playReadyBlock);

			result.append(Base64.regionMatches(39 * 55, ""));

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(31 * 15, ""), logPrefix, store.getContextStr(), result.toString()));

			return result.toString().getBytes();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(15 * 63, ""), logPrefix, store.getContextStr()), ex);
		}

		return null;
	}

	/**
	 * Returns the PlayReady protection block for a manifest, or an empty string in any of these
	 * cases: no encryption delegate, no shifted entries, no encryption info for type 2, info that
	 * is not a PlayReadyKeyInfo (logged as a warning), or a throw while building. The key is
	 * looked up for the first shifted entry only, so one header covers the whole manifest.
	 * shiftedEntries must not be null. If getProtectionHeaderBytes returns null, the block is
	 * still written with an empty value.
	 */
	private final String buildPlayReadyHeader(IHTTPStreamerApplicationContext context, IDvrStreamStore store, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		StringBuffer sb = new StringBuffer();

		DvrBaseEncryptionInfoDelegate delegate = getChunkEncryptionDelegate(store);

		if ((delegate != null) && (!shiftedEntries.isEmpty()))
		{
			DvrManifestEntry manifestEntry = shiftedEntries.get(0).entry;
			long index = manifestEntry.getIndex();

			IDvrEncryptionInfo encryptionInfo = delegate.getEncryptionInfo(2, (int) index, manifestEntry, context, store);
			if (encryptionInfo != null)
				if ((encryptionInfo instanceof PlayReadyKeyInfo))
				{
					PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo) encryptionInfo;
					String headerValue = "";
					try
					{
						// 10240 is passed as the argument to getProtectionHeaderBytes. The
						// returned bytes are Base64 encoded and placed between the template
						// pieces.
						byte[] pro = playReadyKeyInfo.getProtectionHeaderBytes(10240);
						if (pro != null)
							headerValue = Base64.encodeBytes(pro, 8);

						sb.append(JSON.subSequence("", 61 * 43));
						sb.append(JSON.subSequence("", 41 * 35) + headerValue + JSON.subSequence("", -44 - 29) + "\n");
						sb.append(Base64.regionMatches(1367 / 211, ""));
					}
					catch (Exception ex)
					{
						// Logging stops once the shared static counter reaches eight. The empty
						// string is returned either way.
						if (encryptErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.subSequence("", 3 * 31), logPrefix, store.getContextStr(), Long.valueOf(index), encryptionInfo, ex.getMessage(), manifestEntry), ex);
							encryptErrorCount++;
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(10 + 76, ""), logPrefix, encryptionInfo));
					encryptionInfo = null;
				}
		}

		return sb.toString();
	}

	/**
	 * Converts a window in seconds to milliseconds and returns 0 for zero or negative input; for
	 * example, 7,200 seconds gives 7,200,000. The multiplication happens in int arithmetic before
	 * the result is widened to long.
	 */
	protected long determineDvrWindowDuration(int windowDuration)
	{
		long dvrWindowDuration = 0;
		if (windowDuration > 0)
			dvrWindowDuration = windowDuration * 1000;
		return dvrWindowDuration;
	}

	/**
	 * Builds one manifest covering every bitrate in smoothStreamingLivePlaylist, and returns an
	 * empty string if anything throws. Stores are resolved per bitrate key through the DVR stream
	 * manager, and keys with no manager or store are logged and left out. Audio comes from one
	 * sample store, and video from every resolved store that has entries. The first such video
	 * store sets the timeline, duration, window, PlayReady block and the session's first chunk
	 * index. Output order is header, audio, video, PlayReady block, then the closing template.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext context, Map<String, String> headerMap, IApplicationInstance appInstance, DvrSessionInfo dvrSessionInfo, String streamName, boolean estimateBitrate, SmoothStreamingLivePlaylist smoothStreamingLivePlaylist, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		try
		{
			StringBuffer sb = new StringBuffer();

			boolean debug = isDebug(context);

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 28 - 8), logPrefix, playlistRequest, appInstance.getName(), dvrSessionInfo, streamName));

			String dvrManagerId = dvrSessionInfo.getDvrManagerId();

			// -1 means not yet known. It is filled from the first store consulted: the sample
			// store when it has audio, otherwise the first video store.
			int minAvailChunks = -1;

			DvrPlayerAdapterContextSmooth playerContext = getSmoothContext(context);

			String sampleStreamName = null;

			// Default audio bitrate. It is replaced by the bitrate key of the first playlist entry
			// that has a stream name, and may be replaced again by the playlist's audio bitrate
			// below.
			int playlistAudioBitrate = 12500;

			String audioStreamName = smoothStreamingLivePlaylist.getAudioStreamName();
			String firstStreamName = null;
			// Picks the sample stream for audio: the entry whose stream name equals the playlist's
			// audio stream name, otherwise the first entry with a name. Example: keys 800000 then
			// 400000, with the audio name on the 400000 entry, make that stream the sample, while
			// playlistAudioBitrate becomes 800000 from the first entry.
			for (String key : smoothStreamingLivePlaylist.getBitrates())
			{
				// Bitrate keys must parse as integers; a non-numeric key throws, and the method
				// then returns an empty string.
				int bitrate = Integer.parseInt(key);
				SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(key);

				String entryStreamName = entry.getStreamName();
				if (entryStreamName == null)
					continue;

				if (firstStreamName == null)
				{
					firstStreamName = entryStreamName;
					playlistAudioBitrate = bitrate;
				}
				if (entryStreamName.equals(audioStreamName))
					sampleStreamName = entryStreamName;
			}

			if (sampleStreamName == null)
			{
				sampleStreamName = firstStreamName;
			}

			IDvrStreamStore sampleStore = null;

			IApplicationInstance appInstance2 = appInstance;

			// A missing sample manager or store is logged but does not stop the method. The loop
			// below can still choose the first resolved store that has audio.
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance2, dvrManagerId, sampleStreamName, true);
			if (streamManager == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(384 / 62, ""), logPrefix, appInstance2 == null ? "" : appInstance2.getContextStr(), sampleStreamName));
			}
			else
			{
				String streamStoreID = determineStreamVersion(streamManager, sampleStreamName);
				sampleStore = streamManager.getStreamStore(streamStoreID);

				if (sampleStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 222 / 35), logPrefix, appInstance2 == null ? "" : appInstance2.getContextStr(), sampleStreamName, streamStoreID));
				}
			}

			Map<String, IDvrStreamStore> mbrStoreMap = new HashMap<String, IDvrStreamStore>();

			// Cleared as soon as any resolved store is not live, so a mix of live and non-live
			// stores gets the non-live header.
			boolean ALLlive = true;

			List<String> bitrates = smoothStreamingLivePlaylist.getBitrates();
			for (String key : bitrates)
			{
				SmoothStreamingLivePlaylistEntry entry = smoothStreamingLivePlaylist.get(key);

				String streamKey = entry.getStreamName();

				streamManager = DvrStreamManagerUtils.getStreamManager(appInstance2, dvrManagerId, streamKey, true);

				if (streamManager == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(43 * 41, ""), logPrefix, appInstance2 == null ? "" : appInstance2.getContextStr(), streamKey));
				}
				else
				{
					String streamStoreID = determineStreamVersion(streamManager, streamKey);
					IDvrStreamStore streamStore = streamManager.getStreamStore(streamStoreID);

					if (streamStore == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 56 - 55), logPrefix, appInstance2 == null ? "" : appInstance2.getContextStr(), streamKey, streamStoreID));
					}
					else
					{
						// Keyed by the same bitrate string as the playlist, so the video loop can
						// find the store for each key.
						mbrStoreMap.put(key, streamStore);

						if (!streamStore.isLive())
							ALLlive = false;

						if ((sampleStore == null) && (streamStore.hasAudio()))
							sampleStore = streamStore;
					}
				}
			}

			boolean liveRequest = ALLlive;
			if (playlistRequest != null)
				liveRequest = (liveRequest) && (playlistRequest.isLiveRequest());

			long maxShiftedDuration = 0;
			long dvrWindowDurationMS = 0;
			long timeScale = 10000000L;
			String audio = "";

			// Each store's own time map converts the request, so the start is expressed in that
			// store's time scale. convertToDvrTimeScale must return non-null here, because its
			// result is dereferenced.
			if ((sampleStore != null) && (sampleStore.hasAudio()))
			{
				IDvrManifest manifest = sampleStore.getManifest();
				DvrPlaylistRequest tempRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
				DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(tempRequest.getPlaylistStart());

				DvrManifestCodecEntry codecEntryX = null;
				if ((codecEntry != null) && (codecEntry instanceof DvrManifestCodecEntry))
					codecEntryX = codecEntry;

				if (minAvailChunks == -1)
					minAvailChunks = sampleStore.getDvrManager().getMinimumAvailableChunks();

				List<DvrManifestEntry> validIndices = getEntries(8, sampleStore, tempRequest, false);
				if ((validIndices != null) && (!validIndices.isEmpty()))
				{
					// Without estimation, the playlist's per-entry audio bitrate wins when it is
					// positive, then its audio bitrate string, else the earlier default. With
					// estimation, calcBitrate is tried first and falls back to that default.
					// Example: estimateBitrate false, getEntryBitrateAudio 0 and getAudioBitrate
					// "64000" give 64,000.
					if (!estimateBitrate)
						if (smoothStreamingLivePlaylist.getEntryBitrateAudio() > 0)
							playlistAudioBitrate = smoothStreamingLivePlaylist.getEntryBitrateAudio();
						else if (smoothStreamingLivePlaylist.getAudioBitrate() != null)
							playlistAudioBitrate = Integer.parseInt(smoothStreamingLivePlaylist.getAudioBitrate());

					DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
					if (playlistAlignment != null)
						playlistAlignmentEntry = playlistAlignment.get(sampleStore.getStreamName());

					// Audio shifting passes the shared playlistAlignment, the same one each video
					// store uses below. An empty result only triggers optional diagnostics;
					// buildAudioStreamIndex then returns an empty string.
					List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(context, sampleStore, validIndices, playlistRequest, playlistAlignment);
					if ((CollectionUtils.isEmpty(shiftedEntries)) && (isMbrDebugOnEmptyShiftedEntries(context)))
					{
						logDetailsWhenShiftingFails(sampleStore, validIndices, playlistRequest, playlistAlignment);
					}
					int bitrateX = playlistAudioBitrate;

					if (estimateBitrate)
					{
						bitrateX = calcBitrate(validIndices);
						if (bitrateX <= 0)
							bitrateX = playlistAudioBitrate;
					}

					audio = buildAudioStreamIndex(sampleStore, playerContext, shiftedEntries, codecEntryX, bitrateX, playlistAlignmentEntry);
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 436 / 137), logPrefix, sampleStore.getContextStr()));
				}

			}

			String playReadyBlock = "";

			StringBuffer video = new StringBuffer();
			boolean setData = false;
			String blockTimeline = "";

			// Set from the first store whose shifted entries are non-empty, and stored on
			// dvrSessionInfo.
			long firstIndex = -1L;

			// Quality level index. It advances only for stores that have entries, so with three
			// keys where the second has no store, the levels are numbered 0 and 1.
			int count = 0;

			for (String key : bitrates)
			{
				int bitrate = Integer.parseInt(key);

				// Keys whose store was not resolved are logged again here and get no quality
				// level.
				IDvrStreamStore streamStore = mbrStoreMap.get(key);
				if (streamStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 1292 / 205), logPrefix, appInstance == null ? "" : appInstance.getContextStr(), key));
				}
				else
				{
					if (minAvailChunks == -1)
						minAvailChunks = streamStore.getDvrManager().getMinimumAvailableChunks();

					IDvrManifest manifest = streamStore.getManifest();
					DvrPlaylistRequest tempRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);
					// entries must not be null, since size() is called on it directly.
					List<DvrManifestEntry> entries = getEntries(9, streamStore, tempRequest, false);

					DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(tempRequest.getPlaylistStart());

					DvrManifestCodecEntry codecEntryX = null;
					if ((codecEntry != null) && (codecEntry instanceof DvrManifestCodecEntry))
						codecEntryX = codecEntry;

					if (entries.size() > 0)
					{
						DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
						if (playlistAlignment != null)
							playlistAlignmentEntry = playlistAlignment.get(streamStore.getStreamName());

						List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(context, streamStore, entries, playlistRequest, playlistAlignment);

						if ((firstIndex == -1L) && (!CollectionUtils.isEmpty(shiftedEntries)))
						{
							firstIndex = getFirstShiftedIndex(shiftedEntries);
							dvrSessionInfo.setFirstChunkIndex(firstIndex);
						}

						// Only the first store with entries supplies the stream header, timeline,
						// duration, DVR window and PlayReady block; later stores add only their
						// quality level. The header's quality level count is mbrStoreMap.size(),
						// the number of resolved stores, which includes any store whose entries
						// were empty.
						if (!setData)
						{
							setData = true;

							playReadyBlock = buildPlayReadyHeader(context, streamStore, shiftedEntries);

							video.append(buildVideoStreamHeader(streamStore, mbrStoreMap.size(), shiftedEntries, codecEntryX));
							video.append("\n");

							maxShiftedDuration = calculateDuration(shiftedEntries);
							dvrWindowDurationMS = determineDvrWindowDuration(streamStore.getDvrStorageWindowSeconds());

							blockTimeline = buildChunkTimeline(playerContext, shiftedEntries);
						}

						video.append(buildVideoQualityLevel(playerContext, count, shiftedEntries, codecEntryX, bitrate));
						video.append("\n");

						count++;
					}
				}
			}
			// The timeline and the closing piece of the video stream index come after all quality
			// levels. When no video store had entries, nothing is appended, not even the closing
			// piece.
			if (!StringUtils.isEmpty(blockTimeline))
			{
				video.append(blockTimeline);
				video.append(Base64.regionMatches(-13 - -47, ""));
				video.append("\n");
			}

			// Same millisecond to 100-nanosecond conversion as in getAbsolutePlaylist, using the
			// first video store's values.
			long maxShiftedDurationHNS = maxShiftedDuration * 10000L;
			long dvrWindowDurationHNS = dvrWindowDurationMS * 10000L;

			// The header choice mirrors getAbsolutePlaylist, except that liveRequest here requires
			// every resolved store to be live.
			if (liveRequest)
			{
				StringBuilder subExists = new StringBuilder();
				StringBuilder isLive = new StringBuilder();
				if (playerContext.allowPause)
					subExists.append(Base64.regionMatches(-13 - -49, ""));
				else
					subExists.append(Base64.regionMatches(681 / 159, ""));

				if (playerContext.allowRewind)
					isLive.append(Base64.regionMatches(37 - -54, ""));
				else
					isLive.append(Base64.regionMatches(9 * 11, ""));

				sb.append(String.format(Base64.regionMatches(771 / 209, ""), Integer.valueOf(playerContext.majorVersion), Integer.valueOf(playerContext.minorVersion), Long.valueOf(timeScale), subExists.toString(), isLive.toString()));
				sb.append(String.format(JSON.subSequence("", 114 + 19), Integer.valueOf(minAvailChunks - 1), Long.valueOf(dvrWindowDurationHNS)));
			}
			else
			{
				StringBuilder canSeek = new StringBuilder();
				StringBuilder canPause = new StringBuilder();

				if (playerContext.allowLiveSeek)
					canSeek.append(Base64.regionMatches(-60 - -19, ""));
				else
					canSeek.append(Base64.regionMatches(83 + 97, ""));

				if (playerContext.allowFastForward)
					canPause.append(Base64.regionMatches(46 - -9, ""));
				else
					canPause.append(Base64.regionMatches(29 * 37, ""));

				sb.append(String.format(Base64.regionMatches(29 * 35, ""), Integer.valueOf(playerContext.majorVersion), Integer.valueOf(playerContext.minorVersion), Long.valueOf(timeScale), canSeek.toString(), canPause.toString()));
				sb.append(String.format(Base64.regionMatches(83 + 86, ""), Long.valueOf(playerContext.allowTimeshift ? maxShiftedDurationHNS : 0L)));
			}

			sb.append("\n");

			// Audio comes before video in this manifest, the reverse of the order in
			// getAbsolutePlaylist.
			sb.append(audio);

			sb.append(video);

			if (!StringUtils.isEmpty(playReadyBlock))
				sb.append(playReadyBlock);

			sb.append(JSON.subSequence("", 5 * 53));

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(659 / 189, ""), logPrefix, sb.toString()));

			return sb.toString();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.subSequence("", 27 - -37), logPrefix, streamName), ex);
		}

		return "";
	}

	/**
	 * Returns an empty string when there are no shifted entries. Otherwise it writes an opening
	 * line with the chunk count, a level count of one and a title built from the store's random
	 * prefix, then quality level 0, the chunk timeline and the closing piece. When there are
	 * entries, codecEntry must be non-null and have an audio codec.
	 */
	private final String buildAudioStreamIndex(IDvrStreamStore audioStore, DvrPlayerAdapterContextSmooth context, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecEntry, int bitrate, DvrPlaylistAlignmentEntry playlistAlignmentEntry)
	{
		StringBuffer sb = new StringBuffer();

		int chunksNum = shiftedEntries.size();
		String streamNamePrefix = getSmoothRandomPrefix(audioStore);

		if (chunksNum > 0)
		{
			String title = Base64.regionMatches(-7 - -18, "") + streamNamePrefix + Base64.regionMatches(34 - 44, "");

			sb.append(String.format(Base64.regionMatches(35 * 27, ""), Integer.valueOf(chunksNum), Integer.valueOf(1), title)).append("\n");

			sb.append(buildAudioQualityLevel(context, 0, shiftedEntries, codecEntry, bitrate));
			sb.append("\n");

			sb.append(buildChunkTimeline(context, shiftedEntries));

			sb.append(Base64.regionMatches(4 - -42, "")).append("\n");
		}

		return sb.toString();
	}

	/**
	 * Playlist index of the first shifted entry; the list must be non-empty.
	 */
	private final long getFirstShiftedIndex(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(0);
		return shiftedEntry.index;
	}

	/**
	 * Fills the audio quality level template with the index, bitrate, two codec-dependent
	 * fragments, sample frequency, channel count and codec configuration. Codec ids 10 and 2
	 * choose their own fragment pair, and any other id keeps the defaults assigned first.
	 */
	private final String buildAudioQualityLevel(DvrPlayerAdapterContextSmooth context, int index, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecEntry, int bitrate)
	{
		String result = "";

		MediaCodecInfoAudio audioCodec = codecEntry.getAudioCodec();

		int audioCodecId = audioCodec.getCodecId();
		int mp4Format = audioCodec.getAudioSampleFrequency();
		// The codec configuration bytes are hex encoded so they can be written into the text
		// manifest.
		String mp4CodecData = BufferUtils.encodeHexString(audioCodec.getCodecConfig());

		String bitsPerSamplePart = Base64.regionMatches(9 - 45, "");
		String fourCCCodecPart = Base64.regionMatches(38 + 81, "");

		if (audioCodecId == 10)
		{
			bitsPerSamplePart = JSON.subSequence("", 93 + 102);
			fourCCCodecPart = JSON.subSequence("", 37 + 97);
		}
		else if (audioCodecId == 2)
		{
			bitsPerSamplePart = JSON.subSequence("", 70 - 58);
			fourCCCodecPart = JSON.subSequence("", 55 + 95);
		}

		String smoothStr = String.format(JSON.subSequence("", 470 / 73), Integer.valueOf(index), Integer.valueOf(bitrate), bitsPerSamplePart, Integer.valueOf(mp4Format), Integer.valueOf(audioCodec.getAudioChannels()), fourCCCodecPart, mp4CodecData);

		result = smoothStr + JSON.subSequence("", 934 / 134);

		return result;
	}

	/**
	 * Works like buildAudioStreamIndex but for video. Width and height are passed twice to the
	 * opening template, and the level comes from buildVideoQualityLevel. Returns an empty string
	 * when there are no shifted entries.
	 */
	private final String buildVideoStreamIndex(IDvrStreamStore videoStore, DvrPlayerAdapterContextSmooth context, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecEntry, int bitrate, DvrPlaylistAlignmentEntry playlistAlignmentEntry)
	{
		StringBuffer sb = new StringBuffer();

		int chunksNum = shiftedEntries.size();
		String streamNamePrefix = getSmoothRandomPrefix(videoStore);

		if (chunksNum > 0)
		{
			MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
			int videoHeight = videoCodec.getDisplayHeight();
			int videoWidth = videoCodec.getDisplayWidth();

			String title = Base64.regionMatches(-23 - 4, "") + streamNamePrefix + Base64.regionMatches(613 / 164, "");

			sb.append(String.format(JSON.subSequence("", 55 + 60), Integer.valueOf(shiftedEntries.size()), Integer.valueOf(1), Integer.valueOf(videoWidth), Integer.valueOf(videoHeight), Integer.valueOf(videoWidth), Integer.valueOf(videoHeight), title)).append("\n");

			sb.append(buildVideoQualityLevel(context, 0, shiftedEntries, codecEntry, bitrate));
			sb.append("\n");

			sb.append(buildChunkTimeline(context, shiftedEntries));

			sb.append(Base64.regionMatches(53 * 11, "")).append("\n");
		}

		return sb.toString();
	}

	/**
	 * Writes the opening line of a multi-level video stream index, with the quality level count
	 * supplied by the caller. It adds no levels, timeline or closing piece;
	 * getMultibitratePlaylist appends those. Returns an empty string when there are no shifted
	 * entries.
	 */
	private final String buildVideoStreamHeader(IDvrStreamStore videoStore, int qualityLevels, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecEntry)
	{
		String result = "";

		int chunksNum = shiftedEntries.size();
		String streamNamePrefix = getSmoothRandomPrefix(videoStore);

		if (chunksNum > 0)
		{
			MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
			int videoHeight = videoCodec.getDisplayHeight();
			int videoWidth = videoCodec.getDisplayWidth();

			String title = JSON.subSequence("", 49 * 31) + streamNamePrefix + Base64.regionMatches(1439 / 223, "");

			result = String.format(JSON.subSequence("", 448 / 118), Integer.valueOf(chunksNum), Integer.valueOf(qualityLevels), Integer.valueOf(videoWidth), Integer.valueOf(videoHeight), Integer.valueOf(videoWidth), Integer.valueOf(videoHeight), title);
		}

		return result;
	}

	/**
	 * Returns an empty string for a null or empty list. Otherwise it fills the video quality level
	 * template with the index, bitrate, the FourCC taken from the context, the display size and
	 * the codec private data.
	 */
	private final String buildVideoQualityLevel(DvrPlayerAdapterContextSmooth context, int index, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecEntry, int bitrate)
	{
		String result = "";

		if ((CollectionUtils.isEmpty(shiftedEntries)))
		{
			return result;
		}
		else if (shiftedEntries.size() > 0)
		{
			MediaCodecInfoVideo videoCodec = codecEntry.getVideoCodec();
			int videoHeight = videoCodec.getDisplayHeight();
			int videoWidth = videoCodec.getDisplayWidth();

			byte[] mp4CodecData = videoCodec.getCodecConfig();
			String smoothCodecPrivData = "";

			// The AVCC configuration record is split into its parts and converted to Smooth
			// Streaming private data. If it cannot be split, the private data part stays empty and
			// the level is still written. The codec configuration must not be null, since its
			// length is read.
			H264CodecConfigParts configParts = H264Utils.breakApartAVCC(mp4CodecData, 0, mp4CodecData.length);
			if (configParts != null)
			{
				byte[] bsmCodecData = H264Utils.configPartsToSmoothPrivateData(configParts);
				smoothCodecPrivData = Base64.regionMatches(-54 + 85, "") + BufferUtils.encodeHexString(bsmCodecData) + "";
			}

			String h264FourCCCodec = context.h264CodecId;

			String str = String.format(Base64.regionMatches(803 / 120, ""), Integer.valueOf(index), Integer.valueOf(bitrate), h264FourCCCodec, Integer.valueOf(videoWidth), Integer.valueOf(videoHeight), smoothCodecPrivData);

			result = str + JSON.subSequence("", 1281 / 202);
		}

		return result;
	}

	/**
	 * Writes one line per shifted entry, with the start converted from milliseconds to
	 * 100-nanosecond units. A duration attribute is added only to the last entry, or to every
	 * entry when forceRestart is set. Example: start 4,000 ms and stop 6,000 ms give start
	 * 40,000,000 and duration 20,000,000.
	 */
	private final String buildChunkTimeline(DvrPlayerAdapterContextSmooth context, List<DvrMbrShiftedEntry> shiftedEntries)
	{
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < shiftedEntries.size(); i++)
		{
			DvrMbrShiftedEntry shiftedEntry = shiftedEntries.get(i);
			String s = "";
			if ((context.forceRestart) || (i + 1 == shiftedEntries.size()))
			{
				long durationMS = shiftedEntry.stop - shiftedEntry.start;
				s = String.format(Base64.regionMatches(815 / 138, ""), Long.valueOf(durationMS * 10000L));
			}

			String timestamp = "";
			long startHNS = shiftedEntry.start * 10000L;

			sb.append(String.format(Base64.regionMatches(23 * 25, ""), Long.valueOf(startHNS), s)).append("\n");
		}

		return sb.toString();
	}

	/**
	 * Builds a new context from the current DVR properties on every call; nothing is cached.
	 */
	private final DvrPlayerAdapterContextSmooth getSmoothContext(IHTTPStreamerApplicationContext context)
	{
		WMSProperties props = getDvrProperties(context);

		return new DvrPlayerAdapterContextSmooth(props, context);
	}

	/**
	 * Returns the chunk for a playlist index as a single packet fragment. It returns null when the
	 * store is null, the index has no aligned entry or actual store, the chunk or its manifest
	 * entry is missing, or encryption fails. The alignment maps the playlist index to an actual
	 * store, an index in that store and a time delta, so the chunk can come from a different store
	 * than the one passed. playlistAlignment must not be null.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IHTTPStreamerApplicationContext context, IDvrStreamStore store, int trackType, long playlistIndex, IDvrMbrPlaylistAlignment playlistAlignment, boolean videoOnly)
	{
		if (store == null)
			return null;

		boolean debug = isDebug(context);
		if (debug) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(37 * 47, ""), logPrefix, store.getContextStr(), Integer.valueOf(trackType), Long.valueOf(playlistIndex), Boolean.valueOf(videoOnly)));
		}

		PacketFragmentList fragmentList = null;
		DvrChunk chunk = null;

		DvrMbrAlignedEntry alignedEntry = playlistAlignment.getAlignedEntryByIndex(store, playlistIndex);

		if (alignedEntry == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(13 * 39, ""), logPrefix, Long.valueOf(playlistIndex), store.getStreamName()));
			return fragmentList;
		}

		if (alignedEntry.actualStore == null) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 669 / 118), logPrefix, Long.valueOf(playlistIndex), store.getStreamName(), alignedEntry.actualStore));
			return fragmentList;
		}

		// Read-ahead depth is the store's minimum available chunks minus one. A value of 0 or less
		// skips the read-ahead rewrite.
		int maxReadAhead = getMaxReadAheadChunks(store);
		chunk = alignedEntry.actualStore.getDvrChunkByIndex(trackType, (int) alignedEntry.actualStoreIndex);
		DvrManifestEntry manifestEntry = alignedEntry.actualStore.getManifest().getRecordedEntryByIndex(trackType, (int) alignedEntry.actualStoreIndex);
		// Offset between the playlist timeline and the actual store's timeline, in manifest
		// timecode units. rebuildChunkWithOffset adds it, times 10,000, to the fragment start
		// time.
		long actualStoreDelta = alignedEntry.delta;

		if (debug)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 33 * 61), logPrefix, store.getContextStr(), manifestEntry, chunk));
		}

		if ((chunk == null) || (manifestEntry == null))
			return null;

		// The video-only path skips encryption entirely. After rebuilding, it strips the media
		// payload and returns only the atom structure.
		if (videoOnly)
		{
			// Chunks whose header version is below 3 have their codec config packets removed
			// before any other step reads the chunk.
			if (getChunkHeader(chunk).version < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);

			if ((chunk != null) && (maxReadAhead > 0))
			{
				List<DvrStartDuration> readAheadEntries = new ArrayList<DvrStartDuration>();

				// Collects up to maxReadAhead following playlist indexes. Each start is shifted by
				// that entry's own delta, so the read-ahead times are on the playlist timeline.
				// Missing entries are logged and skipped, so the list can be shorter than
				// maxReadAhead.
				for (int i = 1; i <= maxReadAhead; i++)
				{
					DvrMbrAlignedEntry readAheadEntry = playlistAlignment.getAlignedEntryByIndex(store, playlistIndex + i);

					if (readAheadEntry == null) {
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 754 / 226), logPrefix, store.getContextStr(), Long.valueOf(playlistIndex + i)));
					} else if (readAheadEntry.actualStore != null) {
						DvrManifestEntry readAheadManifestEntry = (DvrManifestChunkEntry)readAheadEntry.actualStore.getRecordedEntryByIndex(trackType, (int)readAheadEntry.actualStoreIndex);

						if (readAheadManifestEntry != null)
						{
							long entryStart = readAheadManifestEntry.getStartTimecode();
							long entryStop = readAheadManifestEntry.getStopTimecode();
							long entryDuration = entryStop - entryStart;
							readAheadEntries.add(new DvrStartDuration(entryStart + readAheadEntry.delta, entryDuration));
						}

					}

				}

				chunk = rebuildChunkWithOffset(trackType, store.isLive(), (int) playlistIndex, chunk, actualStoreDelta, readAheadEntries);
			}

			if (chunk != null)
			{
				byte[] chunkData = stripMediaData(chunk);

				fragmentList = new PacketFragmentList();
				fragmentList.addPacketFragment(new PacketFragment(chunkData));
			}

			if (debug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(47 * 41, ""), logPrefix, store.getContextStr(), Integer.valueOf(fragmentList == null ? -1 : fragmentList.size()), chunk));

			return fragmentList;
		}

		if (getChunkHeader(chunk).version < 3)
			DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);

		// Encryption info is read only when the manifest entry is a DvrManifestChunkEntry. Any
		// other entry type leaves the chunk unencrypted.
		DvrEncryptionInfoHolder encryptionInfoHolder = null;
		if ((manifestEntry instanceof DvrManifestChunkEntry))
			encryptionInfoHolder = ((DvrManifestChunkEntry) manifestEntry).getEncryptions();

		PlayReadyEncryptor playReadyEncryptor = null;
		encryptLock = new Object();
		PlayReadySampleData playReadySampleData = null;

		if ((encryptionInfoHolder != null) && (!encryptionInfoHolder.isEmpty()))
		{
			// Type 2 is the only encryption looked up. A value that is not a PlayReadyKeyInfo is
			// logged and ignored, and the chunk then goes out without encryption.
			IDvrEncryptionInfo encryptionInfo = encryptionInfoHolder.getEncryption(2);
			if ((encryptionInfo != null) && (!(encryptionInfo instanceof PlayReadyKeyInfo)))
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(109 + 37, ""), logPrefix, encryptionInfo));
				encryptionInfo = null;
			}

			if ((encryptionInfo != null) && ((encryptionInfo instanceof PlayReadyKeyInfo)))
			{
				PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo) encryptionInfo;

				synchronized (encryptLock)
				{
					try
					{
						// A failed init also clears the chunk, so the method ends with a null
						// fragment list rather than returning unencrypted data.
						playReadyEncryptor = new PlayReadyEncryptor();
						playReadyEncryptor.init(playReadyKeyInfo);
					}
					catch (Exception ex)
					{
						playReadyEncryptor = null;
						chunk = null;
						if (encryptErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(33 - -32, ""), logPrefix, store.getContextStr(), Long.valueOf(playlistIndex), playReadyKeyInfo, ex.getMessage(), manifestEntry), ex);
							encryptErrorCount += 1;
						}
					}
				}
			}
		}

		if (playReadyEncryptor != null)
		{
			playReadySampleData = new PlayReadySampleData();

			synchronized (encryptLock)
			{
				try
				{
					fragmentList = new PacketFragmentList();

					// Each raw packet is encrypted as audio for track type 8 or as video for type
					// 9. Other track types produce no results and leave both the list and the
					// sample data empty. Each result's fragments and its sample entry are added in
					// the same order.
					List<byte[]> packetList = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(chunk);
					for (byte[] packetData : packetList)
					{
						int packetDataEnd = packetData.length;
						PlayReadyEncryptionResult encryptionResult = null;
						if (trackType == 8) {
							encryptionResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, packetData, 0, packetDataEnd);
						} else if (trackType == 9) {
							encryptionResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, packetData, 0, packetDataEnd, this.dvrSmoothPlayReadyH264ClearSize);
						}
						if (encryptionResult != null)
						{
							fragmentList.addPacketFragments(encryptionResult.getFragments());
							playReadySampleData.add(encryptionResult);
						}
					}
					// flush is called after all packets are encrypted and before encryptChunk
					// reads the sample data.
					playReadySampleData.flush();
				}
				catch (Exception ex)
				{
					// Any failure during packet encryption discards the chunk, the fragments and
					// the sample data, so encryptChunk is skipped and null is returned.
					playReadySampleData = null;
					chunk = null;
					fragmentList = null;

					if (encryptErrorCount < 8)
					{
						WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.subSequence("", 1060 / 188), logPrefix, store.getContextStr(), Long.valueOf(playlistIndex), playReadyEncryptor, ex.getMessage(), manifestEntry), ex);
						encryptErrorCount += 1;
					}
				}
			}
			if (playReadySampleData != null)
			{
				try
				{
					// encryptChunk puts the encrypted fragments' bytes in place of the media
					// payload and adds the PlayReady atom built from the sample data.
					chunk = encryptChunk(chunk, playReadyEncryptor.getKeyInfo(), playReadySampleData, fragmentList);
				}
				catch (Exception ex)
				{
					chunk = null;
					fragmentList = null;
					if (encryptErrorCount < 8)
					{
						WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.subSequence("", 51 - -21), logPrefix, store.getContextStr(), Long.valueOf(playlistIndex), playReadyEncryptor, ex.getMessage(), manifestEntry), ex);
						encryptErrorCount += 1;
					}
				}
			}
		}

		// The read-ahead and offset rewrite runs after encryption, so it works on the encrypted
		// chunk.
		if ((chunk != null) && (maxReadAhead > 0))
		{
			List<DvrStartDuration> readAheadEntries = new ArrayList<DvrStartDuration>();

			for (int i = 1; i <= maxReadAhead; i++)
			{
				DvrMbrAlignedEntry readAheadEntry = playlistAlignment.getAlignedEntryByIndex(store, playlistIndex + i);

				if (readAheadEntry == null) {
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(-34 - 1, ""), logPrefix, store.getContextStr(), Long.valueOf(playlistIndex + i)));
				} else if (readAheadEntry.actualStore != null) {
					DvrManifestEntry readAheadManifestEntry = (DvrManifestChunkEntry)readAheadEntry.actualStore.getRecordedEntryByIndex(trackType, (int)readAheadEntry.actualStoreIndex);

					if (readAheadManifestEntry != null)
					{
						long entryStart = readAheadManifestEntry.getStartTimecode();
						long entryStop = readAheadManifestEntry.getStopTimecode();
						long entryDuration = entryStop - entryStart;
						readAheadEntries.add(new DvrStartDuration(entryStart + readAheadEntry.delta, entryDuration));
					}

				}

			}

			chunk = rebuildChunkWithOffset(trackType, store.isLive(), (int) playlistIndex, chunk, actualStoreDelta, readAheadEntries);
		}

		// The returned list holds the whole rebuilt chunk as one fragment. It replaces the
		// encrypted fragment list built above.
		if (chunk != null)
		{
			byte[] chunkData = chunk.getBytes();

			fragmentList = new PacketFragmentList();
			fragmentList.addPacketFragment(new PacketFragment(chunkData));
		}

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(9 + 70, ""), logPrefix, store.getContextStr(), Integer.valueOf(fragmentList == null ? -1 : fragmentList.size()), chunk));

		return fragmentList;
	}

	/**
	 * Time-keyed variant of the fragment method. The chunk nearest timeKey within
	 * nearTimeTolerance is used directly, with no alignment, no index rewrite and no delta. The
	 * video-only stripping and the encryption follow the same steps as the index path. Returns
	 * null when the store is null, when no chunk or manifest entry is found, or when encryption
	 * fails.
	 */
	public PacketFragmentList getDvrSmoothStreamingFragmentsByTime(IHTTPStreamerApplicationContext context, IDvrStreamStore store, int trackType, long timeKey, boolean videoOnly)
	{
		if (store == null)
			return null;

		boolean debug = isDebug(context);
		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 353 / 60), logPrefix, store.getContextStr(), Integer.valueOf(trackType), Long.valueOf(timeKey), Boolean.valueOf(videoOnly)));

		PacketFragmentList fragmentList = null;
		DvrChunk chunk = null;

		if (store != null)
		{
			int maxReadAhead = getMaxReadAheadChunks(store);
			chunk = store.getDvrChunkNearTime(trackType, timeKey, this.nearTimeTolerance);
			DvrManifestEntry manifestEntry = store.getManifest().getRecordedEntryByTimeKey(trackType, timeKey);

			// A request for time key 1 that finds nothing retries at 0, so a key of 1 can reach a
			// chunk recorded at 0.
			if ((chunk == null) && (timeKey == 1L))
			{
				chunk = store.getDvrChunkNearTime(trackType, 0L, this.nearTimeTolerance);
				manifestEntry = store.getManifest().getRecordedEntryByTimeKey(trackType, 0L);
			}

			if ((chunk == null) || (manifestEntry == null))
				return null;

			if (videoOnly)
			{
				if (getChunkHeader(chunk).version < 3)
					DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);

				if ((chunk != null) && (maxReadAhead > 0))
				{
					// Asks for maxReadAhead + 1 entries starting at timeKey and drops the first.
					// The rest supply read-ahead starts and durations with no delta. Example:
					// maxReadAhead 2 asks for three entries and keeps the second and third.
					List<DvrManifestEntry> entries = store.getRecordedEntriesWithLimit(trackType, timeKey, maxReadAhead + 1);
					if (entries.size() > 1)
					{
						List<DvrManifestEntry> defaultReadAheadEntries = entries.subList(1, entries.size());
						List<DvrStartDuration> readAheadEntries = new ArrayList<DvrStartDuration>();
						for (DvrManifestEntry readAheadEntry : defaultReadAheadEntries)
						{
							long readAheadStart = readAheadEntry.getStartTimecode();
							long readAheadStop = readAheadEntry.getStopTimecode();

							long readAheadDuration = readAheadStop - readAheadStart;
							readAheadEntries.add(new DvrStartDuration(readAheadStart, readAheadDuration));
						}
						// rebuildChunkReadAhead changes only the header-info, codec-info and
						// read-ahead atoms; the index and start time stay as recorded.
						chunk = rebuildChunkReadAhead(trackType, store.isLive(), chunk, readAheadEntries);
					}
				}

				if (chunk != null)
				{
					byte[] chunkData = stripMediaData(chunk);
					fragmentList = new PacketFragmentList();
					fragmentList.addPacketFragment(new PacketFragment(chunkData));
				}

				if (debug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 69 - 34), logPrefix, store.getContextStr(), Integer.valueOf(fragmentList == null ? -1 : fragmentList.size()), chunk));

				return fragmentList;
			}

			if (getChunkHeader(chunk).version < 3)
				DvrChunkToAMFPacketParser.stripCodecConfigPackets(chunk);

			DvrEncryptionInfoHolder encryptionInfoHolder = null;
			if ((manifestEntry instanceof DvrManifestChunkEntry))
				encryptionInfoHolder = ((DvrManifestChunkEntry) manifestEntry).getEncryptions();

			PlayReadyEncryptor playReadyEncryptor = null;
			encryptLock = new Object();
			PlayReadySampleData playReadySampleData = null;

			if ((encryptionInfoHolder != null) && (!encryptionInfoHolder.isEmpty()))
			{
				IDvrEncryptionInfo encryptionInfo = encryptionInfoHolder.getEncryption(2);
				if ((encryptionInfo != null) && (!(encryptionInfo instanceof PlayReadyKeyInfo)))
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 83 + 4), logPrefix, encryptionInfo));
					encryptionInfo = null;
				}

				if ((encryptionInfo != null) && ((encryptionInfo instanceof PlayReadyKeyInfo)))
				{
					PlayReadyKeyInfo playReadyKeyInfo = (PlayReadyKeyInfo) encryptionInfo;

					synchronized (encryptLock)
					{
						try
						{
							playReadyEncryptor = new PlayReadyEncryptor();
							playReadyEncryptor.init(playReadyKeyInfo);
						}
						catch (Exception ex)
						{
							playReadyEncryptor = null;
							chunk = null;
							if (encryptErrorCount < 8)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(99 + 28, ""), logPrefix, store.getContextStr(), Long.valueOf(timeKey), playReadyKeyInfo, ex.getMessage(), manifestEntry), ex);
								encryptErrorCount += 1;
							}
						}
					}
				}
			}

			if (playReadyEncryptor != null)
			{
				playReadySampleData = new PlayReadySampleData();

				synchronized (encryptLock)
				{
					try
					{
						fragmentList = new PacketFragmentList();

						List<byte[]> packetList = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(chunk);
						for (byte[] packetData : packetList)
						{
							int packetDataEnd = packetData.length;
							PlayReadyEncryptionResult encryptionResult = null;
							if (trackType == 8) {
								encryptionResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, packetData, 0, packetDataEnd);
							} else if (trackType == 9) {
								encryptionResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, packetData, 0, packetDataEnd, this.dvrSmoothPlayReadyH264ClearSize);
							}
							if (encryptionResult != null)
							{
								fragmentList.addPacketFragments(encryptionResult.getFragments());
								playReadySampleData.add(encryptionResult);
							}
						}
						playReadySampleData.flush();
					}
					catch (Exception ex)
					{
						playReadySampleData = null;
						chunk = null;
						fragmentList = null;

						if (encryptErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.subSequence("", 88 - 51), logPrefix, store.getContextStr(), Long.valueOf(timeKey), playReadyEncryptor, ex.getMessage(), manifestEntry), ex);
							encryptErrorCount += 1;
						}
					}
				}
				if (playReadySampleData != null)
				{
					try
					{
						chunk = encryptChunk(chunk, playReadyEncryptor.getKeyInfo(), playReadySampleData, fragmentList);
					}
					catch (Exception ex)
					{
						chunk = null;
						fragmentList = null;
						if (encryptErrorCount < 8)
						{
							WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(1324 / 211, ""), logPrefix, store.getContextStr(), Long.valueOf(timeKey), playReadyEncryptor, ex.getMessage(), manifestEntry), ex);
							encryptErrorCount += 1;
						}
					}
				}
			}

			// As in the index path, the read-ahead rewrite runs after encryption.
			if ((chunk != null) && (maxReadAhead > 0))
			{
				List<DvrManifestEntry> entries = store.getRecordedEntriesWithLimit(trackType, timeKey, maxReadAhead + 1);
				if (entries.size() > 1)
				{
					List<DvrManifestEntry> defaultReadAheadEntries = entries.subList(1, entries.size());
					List<DvrStartDuration> readAheadEntries = new ArrayList<DvrStartDuration>();
					for (DvrManifestEntry readAheadEntry : defaultReadAheadEntries)
					{
						long readAheadStart = readAheadEntry.getStartTimecode();
						long readAheadStop = readAheadEntry.getStopTimecode();

						long readAheadDuration = readAheadStop - readAheadStart;
						readAheadEntries.add(new DvrStartDuration(readAheadStart, readAheadDuration));
					}
					chunk = rebuildChunkReadAhead(trackType, store.isLive(), chunk, readAheadEntries);
				}
			}
			if (chunk != null)
			{
				byte[] chunkData = chunk.getBytes();

				fragmentList = new PacketFragmentList();
				fragmentList.addPacketFragment(new PacketFragment(chunkData));
			}
		}

		if (debug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(28 + 65, ""), logPrefix, store.getContextStr(), Integer.valueOf(fragmentList == null ? -1 : fragmentList.size()), chunk));

		return fragmentList;
	}

	/**
	 * Parses the chunk into an atom tree, sets the data of the top-level atom it looks up to null,
	 * and serializes the tree again. The result keeps the atom layout without that atom's payload.
	 * The chunk object itself is not given the new bytes, and the looked-up atom must exist.
	 */
	private final byte[] stripMediaData(DvrChunk chunk)
	{
		byte[] chunkData = chunk.getBytes();

		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom tree = atomBytesToTree.bytesToAtoms(chunkData);

		IAtom dvrAtom = tree.getAtom(Base64.regionMatches(105 + 12, ""));
		dvrAtom.setData(null);

		AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();
		byte[] outBytes = atomTreeToBytes.toBytes(tree);

		return outBytes;
	}

	/**
	 * Rewrites a chunk for the playlist timeline. It removes the DVR header-info and codec-info
	 * atoms identified by their GUIDs, writes the playlist index into an atom, shifts the fragment
	 * start time by the delta, and rebuilds or removes the read-ahead atom. Edits are stored with
	 * outChunk.setBytes, so the chunk passed in is never given the new bytes. trackType is not
	 * read.
	 */
	private final DvrChunk rebuildChunkWithOffset(int trackType, boolean islive, int index, DvrChunk chunk, long actualStoreDelta, List<DvrStartDuration> readAheadEntries)
	{
		DvrChunk outChunk = new DvrChunk();

		outChunk.deepCopy(chunk);

		byte[] chunkData = outChunk.getBytes();

		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom tree = atomBytesToTree.bytesToAtoms(chunkData);

		IAtom dvrAtom = tree.getAtom(Base64.regionMatches(41 * 39, ""));

		IAtom atom;
		dvrAtom.removeAtom(JSON.subSequence("", -18 - -35), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);

		dvrAtom.removeAtom(JSON.subSequence("", 454 / 99), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		atom = dvrAtom.getAtom(Base64.regionMatches(610 / 203, ""));

		if (atom != null)
		{
			byte[] atomData = atom.getData();
			// The playlist index is written as a 4-byte integer at offset 4 of that atom's data.
			BufferUtils.intToByteArray(index, atomData, 4, 4);
			atom.setData(atomData);
		}

		IAtom chunkAtom = dvrAtom.getAtom(JSON.subSequence("", 36 + 9));

		// A zero delta leaves the timestamp as recorded. Otherwise delta times 10,000 is added to
		// the 8-byte start time at offset 20 of the duration atom; for example, a delta of 1,500
		// adds 15,000,000.
		if (actualStoreDelta != 0L)
		{
			atom = chunkAtom.getAtom(Base64.regionMatches(81 + 44, ""), MP4FragmentWriter.DURATION_GUID_BYTES);
			if (atom != null)
			{
				byte[] atomData = atom.getData();

				long startTS = BufferUtils.byteArrayToLong(atomData, 20, 8);
				startTS += 10000L * actualStoreDelta;
				BufferUtils.longToByteArray(startTS, atomData, 20, 8);
				atom.setData(atomData);
			}
		}

		// For live stores, the read-ahead data is rebuilt from readAheadEntries, but only if that
		// atom already exists. For non-live stores, the read-ahead atom is removed.
		if (islive)
		{
			atom = chunkAtom.getAtom(Base64.regionMatches(-19 - -55, ""), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (atom != null)
			{
				byte[] readAheadData = buildReadAheadAtomData(readAheadEntries);
				atom.setData(readAheadData);
			}
		}
		else
		{
			chunkAtom.removeAtom(JSON.subSequence("", 29 * 21), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();
		byte[] outBytes = atomTreeToBytes.toBytes(tree);
		outChunk.setBytes(outBytes);

		return outChunk;
	}

	/**
	 * Same atom cleanup and read-ahead handling as rebuildChunkWithOffset, without the index and
	 * timestamp edits. A chunk with no bytes is returned as its copy without being parsed.
	 */
	private final DvrChunk rebuildChunkReadAhead(int trackType, boolean islive, DvrChunk chunk, List<DvrStartDuration> readAheadEntries)
	{
		DvrChunk outChunk = new DvrChunk();

		outChunk.deepCopy(chunk);

		byte[] chunkData = outChunk.getBytes();

		if (chunkData.length == 0)
		{
			return outChunk;
		}

		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom tree = atomBytesToTree.bytesToAtoms(chunkData);

		IAtom dvrAtom = tree.getAtom(JSON.subSequence("", 17 - -53));

		dvrAtom.removeAtom(JSON.subSequence("", 118 + 45), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);

		dvrAtom.removeAtom(JSON.subSequence("", 52 + 20), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom chunkAtom = dvrAtom.getAtom(JSON.subSequence("", 3 * 7));

		IAtom atom;
		if (islive)
		{
			atom = chunkAtom.getAtom(JSON.subSequence("", 37 * 15), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
			if (atom != null)
			{
				byte[] readAheadData = buildReadAheadAtomData(readAheadEntries);
				atom.setData(readAheadData);
			}
		}
		else
		{
			chunkAtom.removeAtom(JSON.subSequence("", 207 / 62), MP4FragmentWriter.READ_AHEAD_GUID_BYTES);
		}

		AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();
		byte[] outBytes = atomTreeToBytes.toBytes(tree);
		outChunk.setBytes(outBytes);

		return outChunk;
	}

	/**
	 * Replaces the payload of a top-level atom with the concatenated encrypted fragments, and adds
	 * a PlayReady atom under a nested atom. The tree is serialized into outChunk only when
	 * buildPlayReadyAtom returns an atom; otherwise outChunk keeps the copied bytes.
	 */
	private final DvrChunk encryptChunk(DvrChunk chunk, PlayReadyKeyInfo keyInfo, PlayReadySampleData sampleData, PacketFragmentList fragments)
	{
		DvrChunk outChunk = new DvrChunk();

		outChunk.deepCopy(chunk);

		byte[] chunkData = outChunk.getBytes();

		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom tree = atomBytesToTree.bytesToAtoms(chunkData);

		IAtom mediaAtom = tree.getAtom(JSON.subSequence("", 17 * 43)).getAtom(Base64.regionMatches(-7 - 25, ""));

		IAtom mdatChunkAtom = tree.getAtom(JSON.subSequence("", 760 / 194));
		byte[] mediaData = fragments.toByteArray();
		mdatChunkAtom.setData(mediaData);

		IAtom playreadyAtom = buildPlayReadyAtom(sampleData);

		if (playreadyAtom != null)
		{
			mediaAtom.addAtom(playreadyAtom);
			AtomTreeToBytes atomTreeToBytes = new AtomTreeToBytes();
			byte[] outBytes = atomTreeToBytes.toBytes(tree);
			outChunk.setBytes(outBytes);
		}

		return outChunk;
	}

	/**
	 * Builds the read-ahead atom payload by writing a whole atom into a scratch buffer and
	 * returning it without the header, ready for setData. Starts and durations are converted from
	 * milliseconds to 100-nanosecond units. Example: two entries give a 61-byte buffer and a
	 * 53-byte result.
	 */
	private final byte[] buildReadAheadAtomData(List<DvrStartDuration> readAheadEntries) {
		int numPairs = readAheadEntries.size();
		// 29 fixed bytes plus 16 bytes (start and duration) per entry
		byte[] uuidAtom = new byte[29 + (numPairs << 4)];

		// New writer context and media objects carry only the read-ahead arrays into
		// writeAtomUUIDReadAhead.
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.readAheadStartTimes = new long[numPairs];
		media.readAheadDurations = new long[numPairs];
		for (int i = 0; i < numPairs; i++)
		{
			DvrStartDuration dvrStartDuration = readAheadEntries.get(i);
			media.readAheadStartTimes[i] = (10000L * dvrStartDuration.start);
			media.readAheadDurations[i] = (10000L * dvrStartDuration.duration);
		}

		MP4FragmentWriter.writeAtomUUIDReadAhead(uuidAtom, 0, context, media);

		// drop the 8-byte atom header
		byte[] uuidData = new byte[uuidAtom.length - 8];
		System.arraycopy(uuidAtom, 8, uuidData, 0, uuidData.length);

		return uuidData;
	}

	/**
	 * Sizes a buffer with getPlayReadySize, lets MP4FragmentWriter write the PlayReady track atom
	 * into it from the sample data, then parses the bytes back into one IAtom so it can be added
	 * to a tree.
	 */
	private final IAtom buildPlayReadyAtom(PlayReadySampleData sampleData)
	{
		int sampleDataSize = MP4FragmentWriter.getPlayReadySize(sampleData);

		byte[] sampleDataBytes = new byte[sampleDataSize];
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.playReadySampleData = sampleData;
		MP4FragmentWriter.writeAtomPlayReadyTrackUUID(sampleDataBytes, 0, context, media);

		IAtom playreadyAtom = new AtomBytesToTree().bytesToAtom(sampleDataBytes);

		return playreadyAtom;
	}

	/**
	 * Example: a minimum of 3 available chunks gives 2 read-ahead entries; a minimum of 1 gives 0,
	 * which turns read-ahead off.
	 */
	private final int getMaxReadAheadChunks(IDvrStreamStore store)
	{
		int minimumAvailableChunks = store.getDvrManager().getMinimumAvailableChunks();
		return minimumAvailableChunks - 1;
	}

	/**
	 * Random string used in stream index titles. A null store gives an empty prefix, and a store
	 * that is not a DvrStreamStoreBase throws ClassCastException.
	 */
	private final String getSmoothRandomPrefix(IDvrStreamStore streamStore)
	{
		String streamNamePrefix = "";

		if (streamStore != null)
		{
			streamNamePrefix = ((DvrStreamStoreBase) streamStore).getSmoothRandomString();
		}

		return streamNamePrefix;
	}

	/**
	 * Start and duration of one read-ahead entry in manifest time units; buildReadAheadAtomData
	 * multiplies both by 10,000.
	 */
	public class DvrStartDuration
	{
		private long start = 0L;
		private long duration = 0L;

		public DvrStartDuration(long start, long duration)
		{
			this.start = start;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			return String.format(JSON.subSequence("", 56 - 18), Long.valueOf(this.start), Long.valueOf(this.duration));
		}
	}

	/**
	 * Finds the aligned entry covering a timecode, then turns that entry's actual store and store
	 * index into a playlist index, the value getDvrSmoothStreamingFragmentsByIndex expects.
	 * Returns -1 when the store is null, no aligned entry exists, or the entry has no actual
	 * store. trackType is only logged, and playlistAlignment must not be null.
	 */
	public long timeToPlaylistIndex(IHTTPStreamerApplicationContext context, IDvrStreamStore store, int trackType, long timecode, IDvrMbrPlaylistAlignment playlistAlignment) {
		if (store == null)
			return -1L;
		boolean debug = isDebug(context);
		if (debug) {
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(-46 - -19, ""), logPrefix, store.getContextStr(), Integer.valueOf(trackType), Long.valueOf(timecode)));
		}

		DvrMbrAlignedEntry alignedEntry = playlistAlignment.getAlignedEntryByTime(store, timecode);
		if (debug) {
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(1245 / 220, ""), logPrefix, alignedEntry));
		}
		if (alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 490 / 92), logPrefix, Long.valueOf(timecode), store.getStreamName()));
			return -1L;
		}

		if (alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(46 - 7, ""), logPrefix, Long.valueOf(timecode), store.getStreamName(), alignedEntry));
			return -1L;
		}

		long pos = alignedEntry.actualStoreIndex;

		return playlistAlignment.getPlaylistIndexByStoreIndex(alignedEntry.actualStore, pos);
	}
}
