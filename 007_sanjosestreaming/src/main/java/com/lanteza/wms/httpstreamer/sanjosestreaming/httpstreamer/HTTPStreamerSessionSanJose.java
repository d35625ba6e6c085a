/*
 * Represents one client session for this HTTP streaming mode, caching opened stream indexes by
 * stream key and tracking playback position for logging. Live lookups go through getIndexLive and
 * VOD lookups through getIndex. On a cache miss, both build, open and index a new index while
 * holding the indexes lock, and store it only if every step succeeded. shutdown closes all cached
 * indexes before the base shutdown. logLiveChunk and logVODChunk advance the stream position from
 * chunk timing under the inherited lock. indexTranscoderVOD builds the bitrate-keyed list of
 * transcoder destinations that describe the adaptive renditions.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseTranscoderVODIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODDestination;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Cache of opened indexes keyed by stream key; every read and write synchronizes on the map
	 * itself.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();	
	/**
	 * Chunk index of the last VOD chunk logged; -1 means none yet, so the first chunk is never
	 * treated as a seek.
	 */
	private long lastChunkIndex = -1;
	/**
	 * HTTP session ids already recorded by addFirstABSTRequest; guarded by synchronizing on the
	 * set.
	 */
	private Set<String> firstABSTRequests = new HashSet<String>();

	public HTTPStreamerSessionSanJose()
	{
		super();
		
		// Fixes the connection type, session protocol and session timeout codes used by the base
		// session before any request is handled.
		connectionHolder.setConnectionType(4);
		setSessionProtocol(2);
		setSessionTimeout(20000);
	}
	
	private final void closeIndexes()
	{
    	// The indexes are copied out and the map cleared under the lock, then closed outside it,
    	// so a slow close does not block threads waiting on indexes.
    	List<IHTTPStreamerSanJoseIndex> closeList = new ArrayList<IHTTPStreamerSanJoseIndex>();
   		synchronized(indexes)
   		{
   			closeList.addAll(indexes.values());
   			indexes.clear();
   		}
   		     		
   		for(IHTTPStreamerSanJoseIndex index : closeList)
   			index.close();
	}

	@Override
	public void shutdown()
	{
    	closeIndexes();
		
    	super.shutdown();
    	
		if (isValidated())
		{
			// The global logging values are set only around the disconnect entry that follows and
			// are cleared right after it.
			updateLoggingValues();
			
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, Base64.regionMatches(47 * 51, ""), "disconnect", 200, getSessionId());
			
			clearLoggingValues();
		}
	}

	public boolean containsIndex(String thisKey)
	{
		boolean result = false;
   		synchronized(indexes)
   		{
   			result = indexes.containsKey(thisKey);
   		}
   		return result;
	}
	
	/**
	 * Builds a live index with a zero start, a -1 end and no timed-text request or transcode id.
	 * An exception from init, open or indexFile is logged and the partly built index is closed,
	 * ignoring any error from close. Null is then returned, so callers must handle a null result.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String streamsFileName, String streamKey)
	{
		IHTTPStreamerSanJoseIndex index = null;
		boolean indexCreated = false;
		try
		{
			index = new HTTPStreamerSanJoseLiveIndex();
			index.init(appCtx, httpSession, streamName, streamsFileName, streamKey, 0, -1, 0, null, null);
			index.open();

			index.indexFile(httpSession);
			
			indexCreated = true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.subSequence("", -52 - 37), e);
		}
		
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
		
		return index;
	}	
	
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String streamName, String streamsFileName, String streamKey)
	{
		IHTTPStreamerSanJoseIndex index = null;
		synchronized(indexes)
		{
			index = indexes.get(streamKey);
			
			if (index != null)
			{
				// For origin sessions, an index that reports it must reload its media list is
				// removed from the map, and a fresh one is built just below.
				if ((httpSession != null) && httpSession.isHTTPOrigin() && index.isReloadMediaList())
				{
					index = null;
					indexes.remove(streamKey);					
				}
			}
			
			if (index == null)
			{
				// Creation runs while holding the indexes lock, so concurrent requests for the
				// same key wait and then reuse the stored index instead of building a second one.
				index = createIndexLive(appCtx, httpSession, streamName, streamsFileName, streamKey);
				if (index != null)
					indexes.put(streamKey, index);
			}
		}
		
		return index;
	}
	
	/**
	 * VOD counterpart of getIndexLive. On a miss it builds an HTTPStreamerSanJoseIndex from all
	 * the given range and timecode parameters and indexes it. It then asks the session's
	 * transcoder VOD session, if there is one, to index the transcode id. The index is cached only
	 * after all these steps succeed; otherwise it is closed and null is returned. httpSession must
	 * be non-null here.
	 */
	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appCtx, IHTTPStreamerSession httpSession, String vodTranscodeNGRP, String streamName, String streamKey, long startTimecode, long endTimecode, long playStartTimecode, TimedTextRequest timedTextReq, String vodTranscodeId)
	{
		IHTTPStreamerSanJoseIndex index = null;
		appCtx.getAppInstance();
		synchronized(indexes)
		{
			index = indexes.get(streamKey);
			
			if (index == null)
			{
				boolean indexCreated = false;
				try
				{
					index = new HTTPStreamerSanJoseIndex();
					index.init(appCtx, httpSession, vodTranscodeNGRP, streamName, streamKey, startTimecode, endTimecode, playStartTimecode, timedTextReq, vodTranscodeId);
					index.open();
					
					index.indexFile(httpSession);

					TranscoderVODSession vodSession = httpSession.getTranscoderVODSession();
					if (vodSession != null)
						vodSession.index(appCtx, vodTranscodeId);
					
					indexes.put(streamKey, index);
					indexCreated = true;
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(JSON.subSequence("", 510 / 137), e);
				}
				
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
	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
    	// Adds the streaming-type label to the global log values after the base class has set its
    	// own.
    	WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", -24 - 61), "http (sanjose)");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	/**
	 * Sets the position to the chunk's end, for example start 10000 plus duration 4000 gives
	 * 14000; a null chunk is ignored.
	 */
	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk == null)
			return;
		
		synchronized(lock)
		{
			setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
		}
	}

	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk == null)
			return;

		synchronized(lock)
		{
			long chunkIndex = chunk.getChunkIndex();
			long segmentStartTimecode = chunk.getStartTimecode();
			long segmentDuration = chunk.getDuration();
			
			// A chunk that is not the immediate successor of the previous one counts as a seek:
			// the position first jumps to the chunk start and a seek event is logged. For example,
			// last 5 then 9 is a seek, while last 5 then 6 is not.
			if ((lastChunkIndex >= 0) && (chunkIndex != (lastChunkIndex + 1)))
			{
				setStreamPosition(segmentStartTimecode);
				
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.subSequence("", 27 * 59), "seek", 200, stream.getName());
			}
			
			lastChunkIndex = chunkIndex;
			// On either path the position ends at the chunk's end timecode.
			setStreamPosition(segmentStartTimecode + segmentDuration);
		}
	}
	
	/**
	 * Returns true until the id has been added through addFirstABSTRequest, so callers can act
	 * once per HTTP session id.
	 */
	public boolean isFirstABSTRequest(String httpSessionId)
	{
		boolean result = false;
    	synchronized(firstABSTRequests)
    	{
    		result = !firstABSTRequests.contains(httpSessionId);
    	}
		return result;
	}

	public void addFirstABSTRequest(String httpSessionId)
	{
    	synchronized(firstABSTRequests)
    	{
    		firstABSTRequests.add(httpSessionId);
    	}	
	}
	
	// implement IHTTPSessionNotify methods
	
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The cast means only HTTPStreamerSessionSanJose sessions may be passed; any other type
		// throws ClassCastException.
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose)httpSession);
	}
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose)httpSession);
	}
	
	/**
	 * Returns at once when there is no transcoder VOD session. Otherwise it installs a fresh
	 * transcoder VOD index, then, under the VOD session's lock, appends one destination index per
	 * usable destination to the inherited order list and map, keyed by the bitrate as a string.
	 */
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appCtx, String vodTranscodeID)
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if (transcoderVODSession == null)
			return;

		List<TranscoderVODDestination> transcoderVODDestinations = transcoderVODSession.getVODDestinations();
		List<String> transcoderVODIndexDestinationsOrder = getTranscoderVODIndexDestinationsOrder();
		Map transcoderVODIndexDestinationsMap = getTranscoderVODIndexDestinationsMap();

		HTTPStreamerSanJoseTranscoderVODIndex transcoderVODIndex = new HTTPStreamerSanJoseTranscoderVODIndex();

		int audioPassthruBitrate = transcoderVODSession.getAudioBitrate();
		int videoPassthruBitrate = transcoderVODSession.getVideoBitrate();
		
		MediaCodecInfoAudio audioInfo = transcoderVODSession.getCodecInfoAudio();
		MediaCodecInfoVideo videoInfo = transcoderVODSession.getCodecInfoVideo();

		synchronized(transcoderVODSession.getLock())
		{
			setTranscoderVODIndex(transcoderVODIndex);
			
			for(TranscoderVODDestination transcoderVODDestination : transcoderVODDestinations)
			{
				TranscoderStreamDestination streamDestination = transcoderVODDestination.getStreamDestination();
				if (streamDestination == null)
					continue;
				
				TranscoderStreamDestinationAudio audioDest = streamDestination.getAudio();
				TranscoderStreamDestinationVideo videoDest = streamDestination.getVideo();
				
				HTTPStreamerSanJoseTranscoderVODDestinationIndex tsTranscoderVODDestIndex = new HTTPStreamerSanJoseTranscoderVODDestinationIndex();
				tsTranscoderVODDestIndex.setTranscoderVODDestination(transcoderVODDestination);
				
				// packetBitrate sums the accepted audio and video bitrates. Any failed check
				// continues the loop, which drops the whole destination even when its other track
				// was valid.
				int packetBitrate = 0;
				
				if (audioDest != null && !audioDest.isDisable())
				{
					// Passthrough audio uses the source bitrate and needs source codec info.
					// Transcoded audio needs a positive bitrate and codec id 10.
					if (audioDest.isPassThrough())
					{
						if (audioPassthruBitrate <= 0)
							continue;
						if (audioInfo != null)
						{
							packetBitrate += audioPassthruBitrate;
							tsTranscoderVODDestIndex.isAudio = true;
						}
						else
							continue;					
					}
					else
					{
						if (audioDest.getBitrate() <= 0)
							continue;

						if (audioDest.getCodec() != 10)
							continue;

						packetBitrate += audioDest.getBitrate();
						tsTranscoderVODDestIndex.isAudio = true;
						tsTranscoderVODDestIndex.isAudioTranscode = true;
					}
				}
					
				// Video is considered only when the destination is not audio-only; transcoded
				// video needs a positive bitrate and codec id 7.
				if (videoDest != null && !videoDest.isDisable() && !transcoderVODDestination.isAudioOnly())
				{
					if (videoDest.isPassThrough())
					{
						if (videoPassthruBitrate <= 0)
							continue;
						if (videoInfo != null)
						{
							packetBitrate += videoPassthruBitrate;
							tsTranscoderVODDestIndex.isVideo = true;
							
							// Passthrough video copies the source display size only when both
							// dimensions are positive.
							if (videoInfo.getDisplayWidth() > 0 && videoInfo.getDisplayHeight() > 0)
							{
								tsTranscoderVODDestIndex.width = videoInfo.getDisplayWidth();
								tsTranscoderVODDestIndex.height = videoInfo.getDisplayHeight();
							}
						}
						else
							continue;					
					}
					else
					{
						if (videoDest.getBitrate() <= 0)
							continue;

						if (videoDest.getCodec() != 7)
							continue;
						
						packetBitrate += videoDest.getBitrate();
						tsTranscoderVODDestIndex.isVideo = true;
						tsTranscoderVODDestIndex.isVideoTranscode = true;
						tsTranscoderVODDestIndex.profile = TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(videoDest.getProfile()));
						// The frame rate falls back to the transcoder's source frame rate when
						// codec info lacks it. It is then divided by the skip count, for example
						// 30 fps with a skip count of 2 gives 15.
						tsTranscoderVODDestIndex.frameRate = videoInfo==null?0.0:videoInfo.getFrameRate();
						
						if (tsTranscoderVODDestIndex.frameRate <= 0.0)
						{
							LiveStreamTranscoder lstTranscoder = (LiveStreamTranscoder)transcoderVODSession.getLiveStreamTranscoder();
							tsTranscoderVODDestIndex.frameRate = lstTranscoder.getSourceStreamFrameRate();
						}
						
						int skipFrameCount = videoDest.getSkipFrameCount();
						if (skipFrameCount > 0)
							tsTranscoderVODDestIndex.frameRate = tsTranscoderVODDestIndex.frameRate / skipFrameCount;

						TranscoderStreamUtils.videoProfileIdToNumber(TranscoderStreamUtils.videoProfileToId(videoDest.getProfile()));
						
						// The frame size defaults to 640x360 unless the frame size holder reports
						// positive actual dimensions. The H.264 level is then estimated from the
						// size, frame rate and bitrate.
						tsTranscoderVODDestIndex.width = 640;
						tsTranscoderVODDestIndex.height = 360;

						TranscoderVideoFrameSizeHolder videoFrameSizeHolder = transcoderVODDestination.getVideoFrameSizeHolder();
						if (videoFrameSizeHolder != null && videoFrameSizeHolder.getActualWidth() > 0 && videoFrameSizeHolder.getActualHeight() > 0)
						{
							tsTranscoderVODDestIndex.width = (int)videoFrameSizeHolder.getActualWidth();
							tsTranscoderVODDestIndex.height = (int)videoFrameSizeHolder.getActualHeight();
						}
						
						tsTranscoderVODDestIndex.level = H264Utils.estimateLevel(tsTranscoderVODDestIndex.width, tsTranscoderVODDestIndex.height, tsTranscoderVODDestIndex.frameRate, (int)videoDest.getBitrate());
					}
				}
					
				// Destinations where no track was accepted are left out of the list.
				if (packetBitrate <= 0)
					continue;
				
				// Keeps the largest frame area seen as the index maximum; for example 1280x720
				// (921600) replaces 640x360 (230400).
				if ((tsTranscoderVODDestIndex.width * tsTranscoderVODDestIndex.height) > (transcoderVODIndex.maxWidth * transcoderVODIndex.maxHeight))
				{
					transcoderVODIndex.maxWidth = tsTranscoderVODDestIndex.width;
					transcoderVODIndex.maxHeight = tsTranscoderVODDestIndex.height;
				}
					
				// Map keys must be unique, so a clashing bitrate is bumped by one until it is
				// free: two 800000 destinations become 800000 and 800001, and the stored bitrate
				// changes to match.
				while(transcoderVODIndexDestinationsMap.containsKey(packetBitrate+""))
					packetBitrate++;
				
				tsTranscoderVODDestIndex.setBitrate(packetBitrate);
				transcoderVODIndexDestinationsOrder.add(packetBitrate+"");
				transcoderVODIndexDestinationsMap.put(packetBitrate+"", tsTranscoderVODDestIndex);
			}
		}		
	}
}
