/*
 * Keeps the per-player state of an HLS session. A map from stream key to VOD index is built once
 * per key and shared by all playlist and segment requests for that key. The last VOD segment
 * number is used to tell sequential playback from a seek when the stream position is updated. The
 * map is guarded by its own monitor and the position by the base class's lock. For transcoder VOD,
 * each usable transcoder output becomes a destination index, keyed by a unique bitrate string, for
 * the variant playlist.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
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

/*
 * HTTP session of an HLS player: keeps the VOD indexes it opened, logs the segments it was sent
 */
public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Maps stream key to index. An entry is added only after init, open and indexFile have all
	 * succeeded.
	 */
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * Stays -1 until the first VOD segment is logged, so that first segment never counts as a
	 * seek.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super();
		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
	}

	private final void closeIndexes()
	{
		// The map is copied and cleared under the lock, then the indexes are closed outside it, so
		// a slow close doesn't block getIndex and each index is closed only once.
		List<IHTTPStreamerCupertinoIndex> closeList = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized (indexes)
		{
			closeList.addAll(indexes.values());
			indexes.clear();
		}
		for (IHTTPStreamerCupertinoIndex index : closeList)
			index.close();
	}

	@Override
	public void shutdown()
	{
		closeIndexes();
		super.shutdown();
	}

	/*
	 * The index of a VOD file or media list, made and indexed on first use and kept for the session
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String streamName, String streamExt, String streamKey, long playStart, long playDuration, long playSeek, TimedTextRequest timedTextRequest, String vodTranscodeNGRP)
	{
		IHTTPStreamerCupertinoIndex index = null;
		// Building runs inside the lock, so two requests for the same key can't build two indexes.
		// The second request waits and gets the first one's result.
		synchronized (indexes)
		{
			index = indexes.get(streamKey);
			if (index == null)
			{
				boolean indexCreated = false;
				try
				{
					// A reader content type of 2 selects the media list index, and any other type
					// gets the single-file index.
					if (appContext.getAppInstance().getMediaReaderContentType(streamExt) == 2)
						index = new HTTPStreamerCupertinoIndexPlaylist();
					else
						index = new HTTPStreamerCupertinoIndexFile();
					// The argument order differs from the names: streamName goes in as the media
					// name and streamKey as the index's stream name.
					index.init(appContext, httpSession, streamName, streamExt, streamKey, playStart, playDuration, playSeek, timedTextRequest, vodTranscodeNGRP);
					index.open();
					index.indexFile(httpSession);

					TranscoderVODSession vodSession = httpSession.getTranscoderVODSession();
					// When a transcoder VOD session exists, its outputs are indexed here as well,
					// with the same vodTranscodeNGRP.
					if (vodSession != null)
						vodSession.index(appContext, vodTranscodeNGRP);

					indexes.put(streamKey, index);
					indexCreated = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.class).warn("HTTPStreamerSessionCupertino.getIndex", e);
				}

				// On any failure the half-built index is closed, errors from close are ignored,
				// and null is returned. Nothing is cached, so the next request for the key tries
				// again.
				if (!indexCreated)
				{
					try
					{
						if (index != null)
							index.close();
					}
					catch (Exception e)
					{
					}
					index = null;
				}
			}
		}
		return index;
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		synchronized (lock)
		{
			// The live position is the end of the segment just sent. For example, a start of 30000
			// and a duration of 10000 give 40000.
			setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
		}
	}

	// a segment that does not follow the last one means the player seeked
	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;
		synchronized (lock)
		{
			long chunkIndex = chunk.getChunkIndex();
			// Example: after segment 4, segment 5 only moves the position to its end. Segment 9
			// first sets the position to its own start, marking the jump, and then to its end.
			if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
				setStreamPosition(chunk.getStartTimecode());
			lastChunkIndex = chunkIndex;
			setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
		}
	}

	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The session passed in must be an HTTPStreamerSessionCupertino, or the cast throws
		// ClassCastException.
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino)httpSession);
	}

	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino)httpSession);
	}

	/*
	 * One destination index per transcoder VOD output, keyed by its bitrate, for the variant playlist
	 */
	@Override
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String vodTranscodeId)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if (transcoderVODSession == null)
			return;

		List<String> destinationsOrder = getTranscoderVODIndexDestinationsOrder();
		Map destinationsMap = getTranscoderVODIndexDestinationsMap();
		// Pass-through bitrates and codec info describe the source. They are read once before the
		// loop and used for every pass-through output.
		int audioPassthruBitrate = transcoderVODSession.getAudioBitrate();
		int videoPassthruBitrate = transcoderVODSession.getVideoBitrate();
		MediaCodecInfoAudio audioInfo = transcoderVODSession.getCodecInfoAudio();
		MediaCodecInfoVideo videoInfo = transcoderVODSession.getCodecInfoVideo();

		// The transcoder session's lock is held for the whole walk over its destination list.
		synchronized (transcoderVODSession.getLock())
		{
			for (TranscoderVODDestination vodDestination : transcoderVODSession.getVODDestinations())
			{
				TranscoderStreamDestination streamDestination = vodDestination.getStreamDestination();
				if (streamDestination == null)
					continue;
				TranscoderStreamDestinationAudio audioDest = streamDestination.getAudio();
				TranscoderStreamDestinationVideo videoDest = streamDestination.getVideo();
				HTTPStreamerCupertinoTranscoderVODDestinationIndex destIndex = new HTTPStreamerCupertinoTranscoderVODDestinationIndex();

				int bitrate = 0;
				String audioCodecs = null;
				String videoCodecs = null;
				if (audioDest != null && !audioDest.isDisable())
				{
					if (audioDest.isPassThrough())
					{
						// A pass-through output with an unknown source bitrate or codec info is
						// skipped as a whole, not just its audio part.
						if (audioPassthruBitrate <= 0 || audioInfo == null)
							continue;
						bitrate += audioPassthruBitrate;
						audioCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(audioInfo);
					}
					else
					{
						// Transcoded audio counts only with a positive bitrate and codec id 10.
						// Otherwise the whole output is skipped. Its codec string is never set
						// here.
						if (audioDest.getBitrate() <= 0 || audioDest.getCodec() != 10)
							continue;
						bitrate += audioDest.getBitrate();
					}
				}
				boolean hasVideo = false;
				// Video is left out for audio-only destinations even when a video output is
				// configured, and such a destination is then flagged audio-only.
				if (videoDest != null && !videoDest.isDisable() && !vodDestination.isAudioOnly())
				{
					if (videoDest.isPassThrough())
					{
						if (videoPassthruBitrate <= 0 || videoInfo == null)
							continue;
						bitrate += videoPassthruBitrate;
						videoCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoInfo, 1);
						String resolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoInfo);
						if (resolution != null)
							destIndex.resolutionStr = resolution;
					}
					else
					{
						// The same rule holds for transcoded video, with codec id 7. The
						// resolution comes from the actual frame size cast to int; for example,
						// 1280.0 by 720.0 gives 1280x720.
						if (videoDest.getBitrate() <= 0 || videoDest.getCodec() != 7)
							continue;
						bitrate += videoDest.getBitrate();
						TranscoderVideoFrameSizeHolder frameSize = vodDestination.getVideoFrameSizeHolder();
						if (frameSize != null && frameSize.getActualWidth() > 0 && frameSize.getActualHeight() > 0)
							destIndex.resolutionStr = (int)frameSize.getActualWidth() + "x" + (int)frameSize.getActualHeight();
					}
					hasVideo = true;
				}
				// Reached when both audio and video are disabled or absent, so the output adds
				// nothing to the playlist.
				if (bitrate <= 0)
					continue;

				// Video codecs come first in the joined string. When neither is known, codecStr
				// stays empty.
				if (videoCodecs != null && audioCodecs != null)
					destIndex.codecStr = videoCodecs + "," + audioCodecs;
				else if (videoCodecs != null)
					destIndex.codecStr = videoCodecs;
				else if (audioCodecs != null)
					destIndex.codecStr = audioCodecs;
				destIndex.addAudioOnlyParam = !hasVideo;

				// Equal bitrates are made unique by counting up: a second 800000 output is stored
				// as 800001, and a third as 800002. destinationsOrder keeps them in the order
				// added.
				while (destinationsMap.containsKey(bitrate + ""))
					bitrate++;
				destinationsOrder.add(bitrate + "");
				destinationsMap.put(bitrate + "", destIndex);
			}
		}
	}
}
