/*
 * Wraps an MPEGDashWriterHandler that holds all chunk state. This class only resolves the
 * packetizer's properties, repeater context and encryption key, and forwards everything else to
 * the writer. Published packets arrive through internalHandlePacket, while startChunk, addToChunk
 * and endChunk let callers write chunks directly. Readers ask the same writer for init segments
 * and chunks, and getLock hands out the writer's lock object so they can synchronize with it.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.List;

// live MPEG-DASH packetizer of one published stream: the writer handler cuts the packets into
// fragmented MP4 chunks (init + media segments), which the live index and the repeater read from here
public class LiveStreamPacketizerMPEGDash extends LiveStreamPacketizerBase
{
	/**
	 * Used when neither the packetizer definition nor the application sets the chunk duration; the
	 * MPEG-DASH index base starts from the same 10000.
	 */
	public static final int DEFAULT_CHUNKDURATIONTARGET = 10000;

	protected WMSProperties props = null;
	protected String liveRepeaterEncryptionSharedSecret = LiveRepeaterKey.DEFAULT_SHARED_SECRET;
	protected String originRepeaterContext = null;
	protected boolean randomizeMediaName = false;
	protected MPEGDashWriterHandler writer = new MPEGDashWriterHandler();
	/**
	 * The last non-null key returned by updateCencInfo; getEncInfo reads the writer's key instead
	 * of this field.
	 */
	protected CencInfo encInfo = null;

	// the chunk duration that the named packetizer of this application will use
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String packetizerName)
	{
		// The definition's properties are copied first and the application's packetizer properties
		// after, so the application wins on a shared key. For example, a definition value of 6000
		// and an application value of 4000 give 4000; an unknown packetizer name only skips the
		// definition layer.
		WMSProperties props = new WMSProperties();
		LiveStreamPacketizerItem item = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
		if (item != null)
			props.putAll(item.getProperties());
		props.putAll(appInstance.getLiveStreamPacketizerProperties());
		return props.getPropertyInt(JSON.subSequence("", 507 / 158), DEFAULT_CHUNKDURATIONTARGET);
	}

	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		// The base init comes first, because the lines below read properties and the context
		// through base methods.
		super.init(streamName, packetizerName, appInstance, liveStreamPacketizerItem);

		props = getProperties();
		// The server GUID followed directly by the context string, with no separator.
		originRepeaterContext = LiveRepeaterKey.getServerGUID() + "" + getContextStr();

		// The writer is initialized last, after props and the context exist, with null as its
		// third argument.
		writer.init(this, streamName, null);
	}

	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Every packet stamps the current time through touch before the writer handles it;
		// repeaterItemsMPEGDashflushed stamps the time the same way.
		touch(System.currentTimeMillis());
		writer.handlePacket(stream, packet);
	}

	public void internalStartStream(IMediaStream stream)
	{
		writer.startStream(stream);
	}

	public void internalResetStream(IMediaStream stream)
	{
		// Resets the packet handler before the writer's own state, for the same stream; the public
		// resetStream below resets only the writer.
		writer.packetHandler.resetStream(stream);
		writer.resetStream();
	}

	// the key for the chunk that starts now: from the stream's key file or the modules; null when the stream is not encrypted
	public CencInfo updateCencInfo(long chunkId)
	{
		// The previous key is passed along. A null result leaves encInfo unchanged, so a later
		// call still passes the last key found, but this call returns null.
		CencInfo newEncInfo = MPEGDashUtils.getCencInfo(appInstance, streamName, this, chunkId, encInfo);
		if (newEncInfo != null)
			encInfo = newEncInfo;
		return newEncInfo;
	}

	// chunk writer calls, also made by the live repeater receiver on an edge
	public void startChunk(int timecodeBase, int videoCodecId, int audioCodecId, long timecode, String encRepeaterContext, CencInfo encInfo)
	{
		// The argument order is video codec ID before audio codec ID, passed to the writer
		// unchanged.
		writer.startChunk(timecodeBase, videoCodecId, audioCodecId, timecode, encRepeaterContext, encInfo);
	}

	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		writer.addToChunk(packetHolder);
	}

	public void endChunk(long endTimecode)
	{
		writer.endChunk(endTimecode);
	}

	public void resetStream()
	{
		writer.resetStream();
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		writer.setCodecInfoVideo(codecInfoVideo);
	}

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		writer.setCodecInfoAudio(codecInfoAudio);
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return writer.getCodecInfoVideo();
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return writer.getCodecInfoAudio();
	}

	public CencInfo getEncInfo()
	{
		// Reads the writer's key, which may differ from the encInfo field that updateCencInfo
		// keeps.
		return writer.getEncInfo();
	}

	// repeater (origin side)
	@Override
	public long getRepeaterLastSeqence()
	{
		return writer.getRepeaterLastSeqence();
	}

	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> result, long repeaterLastSequence)
	{
		writer.getRepeaterItemsMPEGDash(result, repeaterLastSequence);
	}

	// an edge took the new repeater items: the stream is still being read
	public void repeaterItemsMPEGDashflushed()
	{
		touch(System.currentTimeMillis());
	}

	public boolean isPlaylistReady()
	{
		// True once the writer holds at least one chunk for 0, the same argument that the count
		// and ID getters below pass.
		return writer.getChunkCount(0) > 0;
	}

	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem mpegDashItem, int mediaType)
	{
		writer.indexStream(mpegDashItem, mediaType);
	}

	public Object getLock()
	{
		// Returns the writer's lock object itself, so synchronizing on it excludes any writer code
		// that synchronizes on the same object.
		return writer.lock;
	}

	public boolean isRandomizeMediaName()
	{
		return randomizeMediaName;
	}

	public long getBitrateAudio()
	{
		return writer.getBitrateAudio();
	}

	public long getBitrateVideo()
	{
		return writer.getBitrateVideo();
	}

	public double getFrameRate()
	{
		return writer.getFrameRate(0);
	}

	public int getChunkDurationTarget()
	{
		return writer.getChunkDurationTarget();
	}

	public int getPlaylistChunkCount()
	{
		return writer.getPlaylistChunkCount();
	}

	public long getMinimumUpdatePeriod()
	{
		return writer.getMinimumUpdatePeriod();
	}

	public boolean getMpdPublishTime()
	{
		return writer.getMpdPublishTime();
	}

	public boolean isStrictSpecComplianceForAST()
	{
		return writer.isStrictSpecComplianceForAST();
	}

	public int getChunkCountVideo()
	{
		// The no-argument getters always pass 0 to the writer, while the init and chunk getters
		// below pass the caller's mediaType through.
		return writer.getChunkCountVideo(0);
	}

	public int getChunkCountAudio()
	{
		return writer.getChunkCountAudio(0);
	}

	public long getVideoChunkIdFirst()
	{
		return writer.getVideoChunkIdFirst(0);
	}

	public long getVideoChunkIdLast()
	{
		return writer.getVideoChunkIdLast(0);
	}

	public long getAudioChunkIdFirst()
	{
		return writer.getAudioChunkIdFirst(0);
	}

	public long getAudioChunkIdLast()
	{
		return writer.getAudioChunkIdLast(0);
	}

	public MPEGDashDashChunk getMediaInit(int mediaType)
	{
		return writer.getMediaInit(mediaType);
	}

	public MPEGDashDashChunk getVideoInit(int mediaType)
	{
		return writer.getVideoInit(mediaType);
	}

	public MPEGDashDashChunk getAudioInit(int mediaType)
	{
		return writer.getAudioInit(mediaType);
	}

	public MPEGDashDashChunk getMediaChunk(int mediaType, long chunkIndex)
	{
		return writer.getMediaChunk(mediaType, chunkIndex);
	}

	public MPEGDashDashChunk getVideoChunk(int mediaType, long chunkIndex)
	{
		return writer.getVideoChunk(mediaType, chunkIndex);
	}

	public MPEGDashDashChunk getAudioChunk(int mediaType, long chunkIndex)
	{
		return writer.getAudioChunk(mediaType, chunkIndex);
	}

	public MPEGDashDashChunk getMediaChunkByTime(int mediaType, long time)
	{
		return writer.getMediaChunkByTime(mediaType, time);
	}

	public MPEGDashDashChunk getVideoChunkByTime(int mediaType, long time)
	{
		return writer.getVideoChunkByTime(mediaType, time);
	}

	public MPEGDashDashChunk getAudioChunkByTime(int mediaType, long time)
	{
		return writer.getAudioChunkByTime(mediaType, time);
	}
}
