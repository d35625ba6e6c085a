/*
 * Acts as one client's Smooth Streaming HTTP session and caches media indexes by cache file key.
 * getIndex builds an index on first request, opens and indexes it, runs transcoder VOD indexing,
 * and only then stores it; shutdown closes every cached index. indexTranscoderVOD turns the
 * session's transcoder VOD destinations into bitrate-keyed entries: at most one audio entry,
 * chosen by priority, then one entry for each video destination with a known frame size. The index
 * map is guarded by locking on itself, and transcoder indexing runs under the transcoder session's
 * lock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Open indexes keyed by full media cache file key; every access locks on this map. Entries
	 * leave it only through a reload in getIndex or through closeAllIndexes.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = null;

	/**
	 * Only stored and returned here; other code attaches it through setLivePlaylist.
	 */
	private SmoothStreamingLivePlaylist livePlaylist = null;

	public HTTPStreamerSessionSmoothStreamer()
	{
		super();

		indexes = new HashMap<String, IHTTPStreamerSmoothStreamerIndex>();
		super.connectionHolder.setConnectionType(3);
		setSessionProtocol(0);

		this.setSessionTimeout(50000);
	}

	/**
	 * Snapshots and empties the map under the lock, then closes each index outside it, so slow
	 * close calls do not block containsIndex or getIndex. A getIndex that runs after the clear
	 * builds a fresh index rather than getting one that is being closed.
	 */
	private final void closeAllIndexes()
	{
		List<IHTTPStreamerSmoothStreamerIndex> indexCloseList = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();

		synchronized (indexes)
		{
			indexCloseList.addAll(indexes.values());
			indexes.clear();
		}

		for (IHTTPStreamerSmoothStreamerIndex index : indexCloseList)
			index.close();
	}

	@Override
	public void shutdown()
	{
		// Cached indexes are closed before the base class shuts down.
		closeAllIndexes();
		super.shutdown();

		// Only validated sessions are logged; the logging values are set just for this info call
		// and cleared straight after.
		if (this.isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, JSON.subSequence("", -25 - 23), "", 200, this.getSessionId());
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String key)
	{
		boolean containsKey = false;
		synchronized (indexes)
		{
			containsKey = indexes.containsKey(key);
		}
		return containsKey;
	}

	/**
	 * Returns the cached index for fullMediaCacheFileKey, or builds and caches one, or returns
	 * null if building fails. Lookup and build both run under the map lock, so concurrent requests
	 * for one key share a single index, while other lookups wait during indexing.
	 */
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext httpStreamerAppContext, String fullMediaFilePath, String fullMediaCacheFileKey, long bitrate, long audioTrackId, long videoTrackId, String multiBitrateLiveStream)
	{
		IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();

		IHTTPStreamerSmoothStreamerIndex httpStreamerSmoothStreamerIndex = null;
		synchronized (indexes)
		{
			httpStreamerSmoothStreamerIndex = indexes.get(fullMediaCacheFileKey);
			if (httpStreamerSmoothStreamerIndex != null)
			{
				if (httpSession != null)
				{
					// Only for HTTP origin sessions, an index that reports its media list needs
					// reloading is dropped from the map and rebuilt below; it is not closed here.
					if (httpSession.isHTTPOrigin())
					{
						if (httpStreamerSmoothStreamerIndex.isReloadMediaList())
						{
							httpStreamerSmoothStreamerIndex = null;
							indexes.remove(fullMediaCacheFileKey);
						}
					}
				}

			}

			if (httpStreamerSmoothStreamerIndex == null)
			{
				boolean success = false;
				try
				{
					int iMediaListType = appInstance.getMediaReaderContentType(fullMediaFilePath);
					// A content type of 2 selects the playlist-backed index, and every other value
					// selects the file-backed one.
					if (iMediaListType == 2)
						httpStreamerSmoothStreamerIndex = new HTTPStreamerSmoothStreamerIndexPlaylist();
					else
						httpStreamerSmoothStreamerIndex = new HTTPStreamerSmoothStreamerIndexFile();

					// Steps run in order: init takes the parameters, open prepares the source, and
					// indexFile builds the index; the map entry is written only after all of them
					// and transcoder indexing succeed.
					httpStreamerSmoothStreamerIndex.init(httpSession, httpStreamerAppContext, fullMediaFilePath, fullMediaCacheFileKey, bitrate, audioTrackId, videoTrackId, multiBitrateLiveStream);

					httpStreamerSmoothStreamerIndex.open();
					httpStreamerSmoothStreamerIndex.indexFile();

					// Transcoder VOD indexing runs before caching, so an exception there also
					// discards the new index.
					TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
					if (transcoderVODSession != null)
					{
						transcoderVODSession.index(httpStreamerAppContext, multiBitrateLiveStream);
					}

					indexes.put(fullMediaCacheFileKey, httpStreamerSmoothStreamerIndex);

					success = true;
				}
				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(JSON.subSequence("", 57 - 41), ex);
				}

				// On any exception, put was never reached, so the map is unchanged; the half-built
				// index is closed, any error from close is ignored, and null is returned.
				if (success == false)
				{
					try
					{
						if (httpStreamerSmoothStreamerIndex != null)
							httpStreamerSmoothStreamerIndex.close();
					}
					catch (Exception ex)
					{

					}
					httpStreamerSmoothStreamerIndex = null;
				}
			}
		}

		return httpStreamerSmoothStreamerIndex;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		// Adds one more global log value on top of those set by the base class.
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 514 / 124), "");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	/**
	 * Both fragment log methods have empty bodies, so calling them has no effect.
	 */
	public void logLiveFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList fragmentedPacketList)
	{

	}

	public void logVODFragment(SmoothStreamerFragmentId fragmentId, PacketFragmentList fragmentedPacketList)
	{

	}

	/**
	 * The cast requires the session to be a HTTPStreamerSessionSmoothStreamer; any other type
	 * throws ClassCastException.
	 */
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		HTTPStreamerSessionSmoothStreamer httpStreamerHLSSession = (HTTPStreamerSessionSmoothStreamer) httpSession;
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate(httpStreamerHLSSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		HTTPStreamerSessionSmoothStreamer httpStreamerHLSSession = (HTTPStreamerSessionSmoothStreamer) httpSession;
		appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy(httpStreamerHLSSession);
	}

	/**
	 * Does nothing without a transcoder VOD session. Otherwise it installs a new transcoder VOD
	 * index on this session and appends destination entries to the session's ordered key list and
	 * bitrate map, where each key is the bitrate as a decimal string.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext httpStreamerAppContext, String multiBitrateLiveStream)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if (transcoderVODSession != null)
		{
			List<TranscoderVODDestination> vodDestinations = transcoderVODSession.getVODDestinations();
			List orderedDestinationKeys = getTranscoderVODIndexDestinationsOrder();
			Map bitrateDestinationMap = getTranscoderVODIndexDestinationsMap();

			HTTPStreamerSmoothStreamerTranscoderVODIndex httpStreamerSmoothStreamerTranscoderVODIndex = new HTTPStreamerSmoothStreamerTranscoderVODIndex();

			int audioBitRate = transcoderVODSession.getAudioBitrate();
			int videoBitRate = transcoderVODSession.getVideoBitrate();
			MediaCodecInfoAudio codecInfoAudio = transcoderVODSession.getCodecInfoAudio();
			MediaCodecInfoVideo codecInfoVideo = transcoderVODSession.getCodecInfoVideo();

			// Destination selection and map updates run under the transcoder session's lock, so
			// the destination list is read in a consistent state.
			synchronized (transcoderVODSession.getLock())
			{
				setTranscoderVODIndex(httpStreamerSmoothStreamerTranscoderVODIndex);

				// Three candidate audio slots are filled in one pass; in each slot the first
				// matching destination in list order wins.
				TranscoderVODDestination audioPassthruDestination = null;
				int audioPassthruBitrate = 0;

				TranscoderVODDestination audioVODDestination = null;
				int audioVODBitrate = 0;

				TranscoderVODDestination audioTranscoderOnlyDestination = null;
				int audioTranscodeOnlyBitrate = 0;

				for (TranscoderVODDestination vodDestination : vodDestinations)
				{
					TranscoderStreamDestination transcoderStreamDestination = vodDestination.getStreamDestination();
					if (transcoderStreamDestination == null)
						continue;

					TranscoderStreamDestinationAudio transcoderStreamDestinationAudio = transcoderStreamDestination.getAudio();
					if (transcoderStreamDestinationAudio == null || transcoderStreamDestinationAudio.isDisable())
						continue;

					// Pass-through audio counts only when the source reports a positive bitrate
					// and codec info, and it takes the source bitrate.
					if (transcoderStreamDestinationAudio.isPassThrough())
					{
						if (audioBitRate > 0 && codecInfoAudio != null)
						{
							if (vodDestination.isAudioOnly() && audioVODDestination == null)
							{
								audioVODDestination = vodDestination;
								audioVODBitrate = audioBitRate;
							}
							else if (audioPassthruDestination == null)
							{
								audioPassthruDestination = vodDestination;
								audioPassthruBitrate = audioBitRate;
							}
						}
					}
					else
					{
						// codec 10: AAC audio
						if (transcoderStreamDestinationAudio.getBitrate() > 0 && transcoderStreamDestinationAudio.getCodec() == 10)
						{
							// An audio-only destination takes the audio-only slot first; any
							// others fall into the pass-through or transcode-only slot.
							if (vodDestination.isAudioOnly() && audioVODDestination == null)
							{
								audioVODDestination = vodDestination;
								audioVODBitrate = transcoderStreamDestinationAudio.getBitrate();
							}
							else if (audioTranscoderOnlyDestination == null)
							{
								audioTranscoderOnlyDestination = vodDestination;
								audioTranscodeOnlyBitrate = transcoderStreamDestinationAudio.getBitrate();
							}
						}
					}
				}

				// Priority is the audio-only destination, then pass-through, then transcode-only;
				// with none of them a warning is logged and no audio entry is added.
				int audioBitrate = 0;
				TranscoderVODDestination audioDestination = null;
				if (audioVODDestination != null)
				{
					audioBitrate = audioVODBitrate;
					audioDestination = audioVODDestination;
				}
				else if (audioPassthruDestination != null)
				{
					audioBitrate = audioPassthruBitrate;
					audioDestination = audioPassthruDestination;
				}
				else if (audioTranscoderOnlyDestination != null)
				{
					audioBitrate = audioTranscodeOnlyBitrate;
					audioDestination = audioTranscoderOnlyDestination;
				}
				else
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(Base64.regionMatches(23 - -8, "") + this.getStreamName() + JSON.subSequence("", 29 - 15));
				}

				if (audioBitrate > 0)
				{
					// bump the bitrate until it is a unique key
					while (true)
					{
						String audioBitrateKey = audioBitrate + "";
						if (!bitrateDestinationMap.containsKey(audioBitrateKey))
						{
							break;
						}
						audioBitrate++;
					}
					httpStreamerSmoothStreamerTranscoderVODIndex.audioBitrate = audioBitrate;

					HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex audioDestinationIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
					audioDestinationIndex.setTranscoderVODDestination(audioDestination);
					audioDestinationIndex.setBitrate(audioBitrate);
					audioDestinationIndex.isAudio = true;

					orderedDestinationKeys.add(audioBitrate + "");
					bitrateDestinationMap.put(audioBitrate + "", audioDestinationIndex);
				}

				// Second pass adds video entries; audio-only destinations are skipped even when
				// they carry a video configuration.
				for (TranscoderVODDestination vodDestination : vodDestinations)
				{
					TranscoderStreamDestination transcoderStreamDestination = vodDestination.getStreamDestination();
					if (transcoderStreamDestination == null)
						continue;

					TranscoderStreamDestinationVideo transcoderStreamDestinationVideo = transcoderStreamDestination.getVideo();
					if (transcoderStreamDestinationVideo == null || transcoderStreamDestinationVideo.isDisable() || vodDestination.isAudioOnly())
						continue;

					// A width or height left at 0 means no entry for this destination, even when
					// it has a bitrate.
					int width = 0;
					int height = 0;

					int videoBitrate = 0;

					boolean isVideoTranscode = false;

					if (transcoderStreamDestinationVideo != null && !transcoderStreamDestinationVideo.isDisable() && !vodDestination.isAudioOnly())
					{
						if (transcoderStreamDestinationVideo.isPassThrough())
						{
							// Pass-through video uses the source bitrate and display size, so it
							// is skipped when the source reports no display size.
							if (videoBitRate > 0 && codecInfoVideo != null)
							{
								videoBitrate += videoBitRate;

								if (codecInfoVideo.getDisplayWidth() > 0 && codecInfoVideo.getDisplayHeight() > 0)
								{
									width = codecInfoVideo.getDisplayWidth();
									height = codecInfoVideo.getDisplayHeight();
								}
							}
						}
						else
						{
							// codec 7: H.264 video
							if (transcoderStreamDestinationVideo.getBitrate() > 0 && transcoderStreamDestinationVideo.getCodec() == 7)
							{
								videoBitrate += transcoderStreamDestinationVideo.getBitrate();
								isVideoTranscode = true;

								TranscoderVideoFrameSizeHolder videoFrameSizeHolder = vodDestination.getVideoFrameSizeHolder();
								if (videoFrameSizeHolder != null)
								{
									if (videoFrameSizeHolder.getActualWidth() > 0 && videoFrameSizeHolder.getActualHeight() > 0)
									{
										width = (int) videoFrameSizeHolder.getActualWidth();
										height = (int) videoFrameSizeHolder.getActualHeight();
									}
								}
							}
						}
					}

					if (width > 0 && height > 0)
					{
						// Video keys share the map with audio, so a 96000 video rendition next to
						// a 96000 audio entry is stored as "96001".
						while (true)
						{
							String videoBitrateKey = videoBitrate + "";
							if (!bitrateDestinationMap.containsKey(videoBitrateKey))
							{
								break;
							}
							videoBitrate++;
						}

						HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex videoDestinationIndex = new HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex();
						videoDestinationIndex.setTranscoderVODDestination(vodDestination);
						videoDestinationIndex.setBitrate(videoBitrate);
						videoDestinationIndex.isVideo = true;
						videoDestinationIndex.isVideoTranscode = isVideoTranscode;
						videoDestinationIndex.width = width;
						videoDestinationIndex.height = height;

						// Codec private data is built only for transcoded video, and only when
						// AVCC bytes split into an SPS and at least one PPS; only the first PPS is
						// used.
						if (isVideoTranscode)
						{
							byte[] avccBytes = transcoderVODSession.getVideoTranscoderAVCCBytes(vodDestination);
							if (avccBytes != null)
							{
								H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(avccBytes, 0, avccBytes.length);
								if (codecConfigParts != null && codecConfigParts.sps != null && codecConfigParts.ppss != null)
								{
									byte[] sps = codecConfigParts.sps;
									byte[] pps = (byte[]) codecConfigParts.ppss.get(0);

									// Example: a 20-byte SPS and a 4-byte PPS give 32 bytes: start
									// code at 0–3, SPS at 4–23, start code at 24–27, PPS at 28–31.
									// New Java arrays are zero-filled, so only the last start-code
									// byte needs writing.
									byte[] codecPrivateBytes = new byte[4 + sps.length + 4 + pps.length];

									int offset = 0;

									// 00 00 00 01 start code, then SPS
									codecPrivateBytes[offset + 3] = 1;
									offset += 4;
									System.arraycopy(sps, 0, codecPrivateBytes, offset, sps.length);
									offset += sps.length;

									// 00 00 00 01 start code, then PPS
									codecPrivateBytes[offset + 3] = 1;
									offset += 4;
									System.arraycopy(pps, 0, codecPrivateBytes, offset, pps.length);

									// Stored as a hex string of those bytes.
									videoDestinationIndex.codecPrivateData = BufferUtils.encodeHexString(codecPrivateBytes);
								}
							}
						}

						orderedDestinationKeys.add(videoBitrate + "");

						bitrateDestinationMap.put(videoBitrate + "", videoDestinationIndex);

						// Keeps the largest frame by pixel area: 1280x720 (921600) replaces
						// 960x540 (518400), and on a tie the earlier destination stays.
						if ((width * height) > (httpStreamerSmoothStreamerTranscoderVODIndex.maxWidth * httpStreamerSmoothStreamerTranscoderVODIndex.maxHeight))
						{
							httpStreamerSmoothStreamerTranscoderVODIndex.maxWidth = width;
							httpStreamerSmoothStreamerTranscoderVODIndex.maxHeight = height;
						}
					}
				}
			}
		}
	}

}
