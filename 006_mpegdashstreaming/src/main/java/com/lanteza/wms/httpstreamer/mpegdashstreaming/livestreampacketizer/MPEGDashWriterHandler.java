/*
 * Turns a live stream's audio and video packets into MPEG-DASH fragmented MP4 segments and keeps
 * the newest of them in a chunk cache for manifest building. A LiveStreamPacketizerPacketHandler,
 * wired up in init, drives each cycle: startChunk records the chunk's start timecode, codec ids
 * and encryption info, addToChunk queues non-config packets per track, and endChunk builds the
 * segments through createChunkM4S and then advances chunkId. createChunkM4S merges the queues by
 * timecode, optionally CENC-encrypts samples, writes combined, audio-only and video-only media and
 * init segments, and caches the audio and video ones in chunkSets[0]. Codec changes, chunk
 * boundaries and queued packets are also recorded as sequenced repeater holders for downstream
 * repeaters. Most shared fields are read and written under lock, which the chunk set also uses.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencDRMInfo;
import com.lanteza.wms.drm.cenc.CencEncryptorFactory;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.drm.cenc.ICencEncryptor;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.httpstreamer.model.ILiveStreamPacketizerChunkWriter;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHandler;
import com.lanteza.wms.httpstreamer.model.LiveStreamPacketizerPacketHolder;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndexItemH264;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndexItem;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashSampleAuxiliaryData;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implements the chunk-writer callbacks that the packet handler calls, plus the lookups that
 * manifest and segment requests use to read the cached chunks and init segments.
 */
public class MPEGDashWriterHandler implements ILiveStreamPacketizerChunkWriter
{
	protected static final Class<MPEGDashWriterHandler> CLASS = MPEGDashWriterHandler.class;
	protected static final String CLASSNAME = "";

	protected IApplicationInstance appInstance = null;

	public static final int BITRATE_DEFAULT_AUDIO = 96 * 1000; // default to 96kbps for audio
	public static final int BITRATE_DEFAULT_VIDEO = 500 * 1000; // default to 500kbps for video

	protected LiveStreamPacketizerMPEGDash liveStreamPacketizer = null;
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;
	protected LiveStreamPacketizerPacketHandler packetHandler = new LiveStreamPacketizerPacketHandler();

	protected IMediaStream stream = null;

	/**
	 * Replaced by the name given to init and again by stream.getName() in startStream.
	 */
	protected String streamName = JSON.subSequence("", -58 - 40);
	
	/**
	 * initChunkSet hands this same object to each chunk set through setLock, so the handler and
	 * its cache wait on one monitor and a reader never sees a chunk set half updated by
	 * createChunkM4S.
	 */
	protected Object lock = new Object(); // this gets shared with our live chunk set

	/**
	 * Set by startChunk to the chunk's first timecode and reset to -1 by doReset.
	 */
	protected long startTimecode = -1;

	/**
	 * Codec ids from the latest startChunk; endChunk only builds segments when at least one of
	 * them passes isValidVideoCodecId or isValidAudioCodecId.
	 */
	protected int audioCodecId = -1;
	protected int videoCodecId = -1;

	/**
	 * Per-track queues for the chunk being built: filled by addToChunk, drained by
	 * getSortedPackets and cleared by startChunk, endChunk and doReset.
	 */
	protected List<LiveStreamPacketizerPacketHolder> audioPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();
	protected List<LiveStreamPacketizerPacketHolder> videoPackets = new ArrayList<LiveStreamPacketizerPacketHolder>();

	/**
	 * Starts at 1 and goes up by one at the end of every endChunk; it is the cache key, the
	 * segment sequence number and the chunk tag on each repeater holder.
	 */
	protected long chunkId = 1;

	protected static final int VIDEOTRACKID = 2;
	protected static final int AUDIOTRACKID = 1;

	/**
	 * Indexed through getChunkSetIndex, which yields 0 to 3, but initChunkSet is only ever called
	 * for slot 0, so lookups that land on another slot find null and return null.
	 */
	protected MPEGDashChunkSet chunkSets[] = new MPEGDashChunkSet[4];

	/**
	 * Passed to chunkSet.trim after each stored chunk to bound how many chunks the cache keeps.
	 */
	private int trimChunkCount = 5; // how many chunks to save
	/**
	 * doLogging in createChunkM4S is true when this is 0 or less, or when chunkId is at most this
	 * value; with 10, chunks 1 to 10 log and chunk 11 onward stays quiet.
	 */
	private int warnAfterChunkId = 10; // chunk details are logged only up to this chunk ID

	private boolean debugLogging = false;
	private boolean indexLogging = false;

	/**
	 * indexStream lists at most this many of the newest cached chunks per track.
	 */
	private int playlistChunkCount = 5; // master playlist includes 5 chunks per rendition
	/**
	 * trimRepeaterItems drops holders whose chunk id is below the current chunk minus this; at
	 * chunk 12 with 5, holders from chunks 1 to 6 go.
	 */
	private int repeaterRetainChunks = 5;

	/**
	 * A value of -1 means not yet measured; createChunkM4S sets each once from the first chunk
	 * with a positive duration, and the getters report 0 until then.
	 */
	private long audioBitrate = -1;
	private long videoBitrate = -1;

	/**
	 * Converts endTimecode, in milliseconds, to the 90 kHz video timescale when the last video
	 * timestamp is fixed.
	 */
	private int timecodeDivisor = 1000; 
	/**
	 * Computed once from the first chunk that has video and a positive duration; -1 until then.
	 */
	private double frameRate = -1.0;

	private boolean mpdPublishTime = false;

	/**
	 * Default chunk length handed to the packet handler, overridable by property in init.
	 */
	private int chunkDurationTarget = 10000;
	private long minimumUpdatePeriod = -1;
	private boolean strictAstCompliance = false;

	/**
	 * Encryption settings for the current chunk; startChunk may replace them, and endChunk builds
	 * a new encryptor from them whenever they are non-null.
	 */
	private CencInfo encInfo = null;
	private ICencEncryptor encryptor = null;
	/**
	 * Remembered so startChunk logs the key id only when it differs from the previous chunk's.
	 */
	private String lastKeyId = null;

	/**
	 * Sequence number given to the next repeater holder; each holder takes the current value
	 * before it is incremented, so stored holders carry consecutive numbers.
	 */
	private long repeaterSequence = 0;
	private List<MPEGDashRepeaterHolder> repeaterItems = new ArrayList<MPEGDashRepeaterHolder>();
	private int repeaterPeakCount = 0;
	private String liveRepeaterSharedSecret = null;
	protected String originRepeaterContext = null;

	/**
	 * Delegates to the packetizer, so init must have run before any method that logs.
	 */
	protected String getContextStr()
	{
		return liveStreamPacketizer.getContextStr();
	}

	// getBitrate* methods return bits per second values
	public long getBitrateAudio()
	{
		// Reads under lock because createChunkM4S writes the field under the same monitor; a value
		// not yet measured comes back as 0.
		synchronized(lock)
		{
			return audioBitrate >= 0 ? audioBitrate : 0;
		}
	}

	public long getBitrateVideo()
	{
		synchronized(lock)
		{
			return videoBitrate >= 0 ? videoBitrate : 0;
		}
	}

	public long getBitrate()
	{
		// The nested getters take the same monitor again, which Java's reentrant locks allow, so
		// the sum is taken under one hold of the lock.
		synchronized(lock)
		{
			return getBitrateAudio() + getBitrateVideo();
		}
	}

	/**
	 * Creates a fresh chunk set in the given slot, replacing and so discarding any chunks cached
	 * there, and shares lock with it. Only slot 0 gets its audio, video and combined MIME types
	 * set.
	 */
	private final MPEGDashChunkSet initChunkSet(int type)
	{
		MPEGDashChunkSet chunkSet = chunkSets[type] = new MPEGDashChunkSet();
		chunkSet.setLock(lock);
		
		switch (type)
		{
		case 0:
			chunkSet.setAudioMimeType(Base64.regionMatches(47 - -22, ""));
			chunkSet.setVideoMimeType(Base64.regionMatches(57 * 27, ""));
			chunkSet.setMediaMimeType(JSON.subSequence("", 15 * 17));
			break;
		}
		
		
		return chunkSet;
	}


	/**
	 * Returns the writer to its starting chunk state: no start timecode, empty queues, chunk
	 * numbering back to 1 and an empty chunk set in slot 0. Repeater holders and measured bitrates
	 * are left as they are.
	 */
	protected void doReset()
	{
		synchronized(lock)
		{
			startTimecode = -1;

			audioPackets.clear();
			videoPackets.clear();

			chunkId = 1;
			
			initChunkSet(0);
		}
	}

	/**
	 * Reads tuning properties from the packetizer, each falling back to the field's current value
	 * when the property is absent. It then wires the packet handler and creates chunk set 0, which
	 * createChunkM4S later writes into, so this must run before packets arrive.
	 */
	public void init(LiveStreamPacketizerMPEGDash liveStreamPacketizer, String streamName, CencInfo encInfo)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;

		trimChunkCount = liveStreamPacketizer.props.getPropertyInt(Base64.regionMatches(42 + 93, ""), trimChunkCount);
		playlistChunkCount = liveStreamPacketizer.props.getPropertyInt(JSON.subSequence("", 401 / 104), playlistChunkCount);
		repeaterRetainChunks = liveStreamPacketizer.props.getPropertyInt(JSON.subSequence("", 5 * 53), repeaterRetainChunks);

		chunkDurationTarget = liveStreamPacketizer.props.getPropertyInt(JSON.subSequence("", 507 / 158), chunkDurationTarget);
		minimumUpdatePeriod = liveStreamPacketizer.props.getPropertyLong(JSON.subSequence("", 1133 / 170), minimumUpdatePeriod);
		mpdPublishTime = liveStreamPacketizer.props.getPropertyBoolean(JSON.subSequence("", -5 - -33), mpdPublishTime);
		strictAstCompliance = liveStreamPacketizer.props.getPropertyBoolean(Base64.regionMatches(39 + 95, ""), strictAstCompliance);

		warnAfterChunkId = liveStreamPacketizer.props.getPropertyInt(Base64.regionMatches(875 / 162, ""), warnAfterChunkId);
		// A second property read into warnAfterChunkId; when present it overrides the first, and
		// when absent the value from the previous line is kept.
		warnAfterChunkId = liveStreamPacketizer.props.getPropertyInt(Base64.regionMatches(-47 - 44, ""), warnAfterChunkId);
		debugLogging = liveStreamPacketizer.props.getPropertyBoolean(JSON.subSequence("", 39 * 53), debugLogging);
		indexLogging = liveStreamPacketizer.props.getPropertyBoolean(JSON.subSequence("", 29 * 41), indexLogging);

		liveRepeaterSharedSecret = liveStreamPacketizer.liveRepeaterEncryptionSharedSecret;
		originRepeaterContext = liveStreamPacketizer.originRepeaterContext;
		
		this.encInfo = encInfo;

		appInstance = liveStreamPacketizer.getApplicationInstance();

		this.streamName = streamName;

		// The handler calls back into startChunk, addToChunk and endChunk on this object; packets
		// are held for the sort time so each track's queue reaches this class in timecode order.
		packetHandler.setChunkWriter(this);
		packetHandler.setPacketSortTime(600);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);

		initChunkSet(0);
	}

	/**
	 * Forwards every incoming packet to the handler, which decides chunk boundaries and calls back
	 * into this class.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetHandler != null)
			packetHandler.handlePacket(stream, packet);
	}

	/**
	 * Records the stream and takes its name under lock, then lets the handler begin its own
	 * per-stream setup outside the lock.
	 */
	public void startStream(IMediaStream stream)
	{
		synchronized(lock)
		{
			this.stream = stream;
			this.streamName = stream.getName();
		}

		if (packetHandler != null)
			packetHandler.startStream(stream);
	}

	/**
	 * Stores the new audio codec info, then appends a repeater holder carrying it, tagged with the
	 * current repeater sequence and chunk id, so repeaters see the codec change at the right point
	 * in the stream.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
		}
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		repeaterHolder.setRepeaterType(MPEGDashRepeaterHolder.REPEATER_SETCODECINFOAUDIO);
		repeaterHolder.setCodecInfoAudio(codecInfoAudio);
		addRepeaterHolder(repeaterHolder);
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized(lock)
		{
			return codecInfoAudio;
		}
	}

	/**
	 * Same pattern as setCodecInfoAudio, for the video codec info.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;
		}
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		repeaterHolder.setRepeaterType(MPEGDashRepeaterHolder.REPEATER_SETCODECINFOVIDEO);
		repeaterHolder.setCodecInfoVideo(codecInfoVideo);
		addRepeaterHolder(repeaterHolder);
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized(lock)
		{
			return codecInfoVideo;
		}
	}
	
	
	public void setEncInfo(CencInfo encInfo)
	{
		synchronized(lock)
		{
			this.encInfo = encInfo;
		}
	}

	public CencInfo getEncInfo()
	{
		synchronized(lock)
		{
			return encInfo;
		}
	}

	/**
	 * All three track kinds are always packetized; data packets reach addToChunk and are recorded
	 * as repeater holders but are not queued for segments.
	 */
	public boolean isPacketizeAudio()
	{
		return true;
	}

	public boolean isPacketizeVideo()
	{
		return true;
	}

	public boolean isPacketizeData()
	{
		return true;
	}
	
	/**
	 * Holders are built with repeaterSequence before this increments it, so numbering runs 0, 1, 2
	 * in call order. The increment itself happens outside lock, so callers are expected to come
	 * from one packetizing thread.
	 */
	private final void addRepeaterHolder(MPEGDashRepeaterHolder repeaterHolder)
	{
		repeaterSequence++;
		synchronized(lock)
		{
			repeaterItems.add(repeaterHolder);
		}
	}

	/**
	 * Returns the sequence number of the newest holder, or -1 when none are kept.
	 */
	public long getRepeaterLastSeqence()
	{
		long id = -1;
		synchronized(lock)
		{
			int size = repeaterItems.size();
			if (size > 0)
				id = repeaterItems.get(size - 1).getSequence();
		}
		return id;
	}

	/**
	 * Copies every holder when repeaterLastSequence is negative; otherwise copies from the holder
	 * with that sequence onward, inclusive. The index relies on consecutive numbering: with the
	 * first kept holder at 40 and a request for 43, copying starts at list index 3. A request
	 * older than the first kept holder gives a negative index and copies nothing, and one past the
	 * newest copies nothing.
	 */
	public void getRepeaterItemsMPEGDash(List<MPEGDashRepeaterHolder> result, long repeaterLastSequence)
	{
		synchronized(lock)
		{
			if (repeaterLastSequence < 0)
				result.addAll(repeaterItems);
			else
			{
				int size = repeaterItems.size();
				if (size > 0)
				{
					int index = (int)(repeaterLastSequence - repeaterItems.get(0).getSequence());
					if (index >= 0)
					{
						for(int i=index; i<size; i++)
							result.add(repeaterItems.get(i));
					}
				}
			}
		}
	}

	/**
	 * Called under lock from endChunk. Holders are stored in chunk order, so removal from the head
	 * stops at the first holder still inside the retention window; the peak list size is recorded
	 * for reporting.
	 */
	private final void trimRepeaterItems(long cId)
	{
		int repeaterItemCount = repeaterItems.size();
		while (repeaterItemCount > 0)
		{
			MPEGDashRepeaterHolder repeaterItem = repeaterItems.get(0);
			if (repeaterItem.getChunkId() < (cId - repeaterRetainChunks))
			{
				repeaterItems.remove(0);
				repeaterItemCount--;
			}
			else
				break;
		}

		if (repeaterItems.size() > repeaterPeakCount)
			repeaterPeakCount = repeaterItems.size();
	}

	
	/**
	 * Records a holder with no repeater type set, marking a stream reset in the repeater sequence
	 * at the current chunk.
	 */
	public void resetStream()
	{
		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId);
		addRepeaterHolder(repeaterHolder);
	}	
	
	/**
	 * Begins a chunk: records the start timecode and codec ids, empties the queues and settles the
	 * encryption info, then records a holder with all of these so a repeater can rebuild the same
	 * chunk boundaries.
	 */
	public void startChunk(int timecodeBase, int videoCodecId, int audioCodecId, long timecode, String encRepeaterContext, CencInfo encInfo)
	{
		synchronized(lock)
		{
			startTimecode = timecode;

			audioPackets.clear();
			videoPackets.clear();

			this.audioCodecId = audioCodecId;
			this.videoCodecId = videoCodecId;
			
			// With encryption info supplied, adopts it, derives the content key from the repeater
			// key bytes using the shared secret and context when such bytes are present, and logs
			// when the key id changes.
			if (encInfo != null)
			{
				this.encInfo = encInfo;

				byte[] encRepeaterBytes = this.encInfo.getEncRepeaterBytes();
				if (encRepeaterBytes != null)
				{
					byte[] encKeyBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(encRepeaterBytes, liveRepeaterSharedSecret, encRepeaterContext);
					if (encKeyBytes != null)
					{
						this.encInfo.setEncKeyBytes(encKeyBytes);
					}
				}
				
				String kid = encInfo.getKID();
				if (!kid.equals(lastKeyId))
				{
					WMSLoggerFactory.getLogger(MPEGDashWriterHandler.class).info(Base64.regionMatches(-31 - -13, "") + getContextStr() + Base64.regionMatches(33 * 59, "") + chunkId + Base64.regionMatches(5 * 39, "") + kid);
					lastKeyId = kid;
				}
			}
			else
			{
				// Without supplied info the packetizer is asked for the encryption info to use for
				// this chunk id, which may be null.
				this.encInfo = liveStreamPacketizer.updateCencInfo(chunkId);
			}
			

			// The fallback to the origin context only affects the holder below; the key derivation
			// above already used the argument as passed.
			if (encRepeaterContext == null)
				encRepeaterContext = originRepeaterContext;
		}



		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, timecodeBase, videoCodecId, audioCodecId, timecode, encRepeaterContext, this.encInfo);
		addRepeaterHolder(repeaterHolder);
	}


	/**
	 * Queues a packet into the current chunk. Type 8 is audio and 9 is video, as in FLV tags;
	 * codec-config packets are neither queued nor recorded, because their data reaches the track
	 * through setCodecInfoAudio and setCodecInfoVideo. Packets of any other type are not queued
	 * but are still recorded as repeater holders.
	 */
	public void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		int packetType = packetHolder.getType();
		AMFPacket packet = packetHolder.getPacket();

		boolean isHandled = false;
		synchronized(lock)
		{
			switch(packetType)
			{
			case 8: 
			{
				isHandled = FLVUtils.isAudioCodecConfig(packet);
				if (!isHandled)
					audioPackets.add(packetHolder);
			}
			break;
			case 9: 
			{
				isHandled = FLVUtils.isVideoCodecConfig(packet);
				if (!isHandled)
					videoPackets.add(packetHolder);
			}
			break;
			}
		}

		if (!isHandled)
		{
			MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, packetHolder);
			addRepeaterHolder(repeaterHolder);
		}
	}

	/**
	 * Merges the two queues, each already in timecode order, into one list by always taking the
	 * earlier head, with ties going to audio. With audio at 0 and 23 and video at 0 and 33, the
	 * result is audio 0, video 0, audio 23, video 33. Both queues are empty afterwards.
	 */
	protected List<LiveStreamPacketizerPacketHolder> getSortedPackets()
	{
		List<LiveStreamPacketizerPacketHolder> packets = new ArrayList<LiveStreamPacketizerPacketHolder>();

		synchronized(lock)
		{
			LiveStreamPacketizerPacketHolder packet;

			int audioPacketsCount = audioPackets.size();
			int videoPacketsCount = videoPackets.size();

			while (audioPacketsCount != 0 || videoPacketsCount != 0)
			{
				long audioPacketTime = audioPacketsCount > 0 ? audioPackets.get(0).getTimecode() : Long.MAX_VALUE;
				long videoPacketTime = videoPacketsCount > 0 ? videoPackets.get(0).getTimecode() : Long.MAX_VALUE;

				if (audioPacketTime <= videoPacketTime)
				{
					packet = audioPackets.remove(0);
					audioPacketsCount--;
				}
				else
				{
					packet = videoPackets.remove(0);
					videoPacketsCount--;
				}

				packets.add(packet);

				if (audioPacketsCount == 0 && videoPacketsCount == 0)
					break;
			}
		}

		return packets;
	}

	/**
	 * Accepts codec id 7, AVC in FLV numbering, and 12, which createChunkM4S treats as HEVC
	 * through its H.265 branch.
	 */
	private final boolean isValidVideoCodecId(int videoCodecId)
	{
		return videoCodecId == 7 || videoCodecId == 12;
	}
	
	/**
	 * Accepts 10, handled as AAC, plus 2 and 1, whose FLV audio packets createChunkM4S reads with
	 * a one-byte header.
	 */
	private final boolean isValidAudioCodecId(int audioCodecId)
	{
		return audioCodecId == 10 || audioCodecId == 2 || audioCodecId == 1;
	}
	
	public boolean isValidAudioCodec(int audioCodecId)
	{
		return isValidAudioCodecId(audioCodecId);
	}	

	public boolean isValidVideoCodec(int videoCodecId)
	{
		return isValidVideoCodecId(videoCodecId);
	}

	/**
	 * Finishes a chunk: builds a new encryptor from the current encryption info when there is one,
	 * writes and caches the segments when a codec is usable, then records an end holder, trims old
	 * holders, advances chunkId and clears the queues. createChunkM4S reads chunkId before the
	 * increment, so the segments carry the id of the chunk just ended.
	 */
	public void endChunk(long endTimecode)
	{
		if (encInfo != null)
			encryptor = CencEncryptorFactory.createEncryptor(encInfo);
		
		if (isValidVideoCodecId(videoCodecId) || isValidAudioCodecId(audioCodecId))
			createChunkM4S(startTimecode, endTimecode);

		MPEGDashRepeaterHolder repeaterHolder = new MPEGDashRepeaterHolder(repeaterSequence, chunkId, endTimecode);
		repeaterSequence++;

		synchronized(lock)
		{
			repeaterItems.add(repeaterHolder);

			trimRepeaterItems(chunkId);

			chunkId++;
			audioPackets.clear();
			videoPackets.clear();
		}

	}

	/**
	 * AAC decoder config and sample-continuity state, kept across chunks so timestamps can be
	 * checked against the exact sample count from one chunk into the next.
	 */
	private AACFrame aacFrame = null;

	private int lastAacSampleRate = -1;
	private long lastAacTimecode = -1;
	private int lastAacSampleCount = -1;

	private boolean debugTrace = false; 
	
	
	/**
	 * Builds the DASH segments for the current chunk. It converts each queued packet into an MP4
	 * sample with track-timescale timestamps, encrypting payloads when an encryptor exists, then
	 * writes three media segments (combined, audio-only, video-only) and three matching init
	 * segments. It finishes by setting chunk timing, measuring bitrate and frame rate once, and
	 * caching the audio and video results under chunkId.
	 */
	public void createChunkM4S(long startTimecode, long endTimecode)
	{
		List<LiveStreamPacketizerPacketHolder> packets = getSortedPackets();
		AMFPacket packet;
		long chunkId = -1;

		MediaCodecInfoAudio infoAudio = null;
		MediaCodecInfoVideo infoVideo = null;
		synchronized(lock)
		{
			// Takes the chunk id and codec info together under lock so the whole build uses one
			// consistent snapshot, even if setCodecInfo* runs meanwhile.
			chunkId = this.chunkId;

			infoAudio = this.codecInfoAudio;
			infoVideo = this.codecInfoVideo;
		}

		Long chunkIdLong = new Long(chunkId);

		boolean doLogging = warnAfterChunkId > 0 && chunkId > warnAfterChunkId ? false : true;
		
		int size = packets.size();
		// With no queued packets nothing is built or cached, yet endChunk still advances chunkId,
		// leaving a gap in the cached ids.
		if (size <= 0)
		{
			if (doLogging)
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 19 - 46) + getContextStr() + JSON.subSequence("", 314 / 88) + chunkId + JSON.subSequence("", 4 + 99));

			return;
		}
		
		
		
		// Chunk type codes used here: 0 for combined, 1 for video and 2 for audio; each holds a
		// fragment list that the segment bytes are appended to.
		MPEGDashDashChunk dcCombined = new MPEGDashDashChunk(0, chunkId);
		PacketFragmentList fragmentsCombined = dcCombined.getFragments();

		MPEGDashDashChunk dcAudio = new MPEGDashDashChunk(2, chunkId);
		PacketFragmentList fragmentsAudio = dcAudio.getFragments();

		MPEGDashDashChunk dcVideo = new MPEGDashDashChunk(1, chunkId);
		PacketFragmentList fragmentsVideo = dcVideo.getFragments();



		
		PacketFragmentList fragmentsCombinedInit = new MPEGDashDashChunk(0, chunkId).getFragments();

		MPEGDashDashChunk dcAudioInit = new MPEGDashDashChunk(2, chunkId);
		PacketFragmentList fragmentsAudioInit = dcAudioInit.getFragments();

		MPEGDashDashChunk dcVideoInit = new MPEGDashDashChunk(1, chunkId);
		PacketFragmentList fragmentsVideoInit = dcVideoInit.getFragments();

		
		// Collect each track's MP4 samples, total payload bytes and first timestamp while packets
		// are converted.
		HTTPStreamerPendingFragment videoFragment = new HTTPStreamerPendingFragment();
		HTTPStreamerPendingFragment audioFragment = new HTTPStreamerPendingFragment();


		long videoTimecodeLast = -1L;
		long videoTimecodeDelta = -1L;
		long audioTimecodeLast = -1L;
		long audioTimecodeDelta = -1L;

		// Video always uses 90 kHz; audio starts at 48000 and becomes the AAC sample rate when the
		// decoder config parses, so audio timestamps count samples.
		int videoTimecodeScale = 90000;
		int audioTimecodeScale = 48000;

		int audioFrameCount = 0;
		int videoFrameCount = 0;
		int videoKeyframeCount = 0;
		int audioBytes = 0;
		int videoBytes = 0;
		
		
		int audioCodecId = -1;
		int videoCodecId = -1;

		if (infoAudio != null)
		{
			byte[] codecConfig = infoAudio.getCodecConfig();
			if (codecConfig != null)
			{
				audioCodecId = infoAudio.getCodecId();
				if (audioCodecId == 10)
				{
					aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
					if (aacFrame != null)
						audioTimecodeScale = aacFrame.getSampleRate();
				}
			}
		}

		if (infoVideo != null)
		{
			byte[] codecConfig = infoVideo.getCodecConfig();
			if (codecConfig != null)
			{
				videoCodecId = infoVideo.getCodecId();
			}
		}


		List<MPEGDashSampleAuxiliaryData> videoSampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();
		List<MPEGDashSampleAuxiliaryData> audioSampleAuxData = new ArrayList<MPEGDashSampleAuxiliaryData>();
		
		
		
		int size2 = 0;
		long absTimecode = 0;
		long videoTimecode = -1;
		long audioTimecode = -1;
		
		MPEGDashSampleAuxiliaryData sad;
		LiveStreamPacketizerPacketHolder packetHolder;

		// loop through audio and video packets and convert to MP4 media box packets
		for(int i=0; i<size; i++)
		{
			packetHolder = packets.get(i);
			packet = packetHolder.getPacket();
			int messageType = packet.getType();
			size2 = packet.getSize();
			byte[] data = packet.getData();

			absTimecode = packet.getAbsTimecode();
			// Converts milliseconds to each track's timescale; 1000 ms becomes 90000 for video and
			// 44100 for audio at 44.1 kHz.
			videoTimecode = absTimecode * videoTimecodeScale / 1000;
			audioTimecode = absTimecode * audioTimecodeScale / 1000;

			// track AAC sample continuity across packets
			if (messageType == 8 && (FLVUtils.getAudioCodec(packet) == 10 && !FLVUtils.isAudioCodecConfig(packet) && aacFrame != null))
			{
				if (lastAacSampleRate != -1 && lastAacSampleRate == audioTimecodeScale)
				{
					long nextAacTimecode = lastAacTimecode + lastAacSampleCount;
					long expectedPacketTime = Math.round(nextAacTimecode * 1000.0 / lastAacSampleRate);
					int deltaTime = (int)Math.abs(expectedPacketTime - absTimecode);
					if (debugTrace)
						System.out.println(JSON.subSequence("", 1 + 94) + deltaTime + Base64.regionMatches(-42 - 42, "") + expectedPacketTime + "" + absTimecode + "" + lastAacSampleRate);

					// A packet within 1 ms of the prediction counts as contiguous, and the sample
					// position moves by the exact count, so millisecond rounding in the source
					// timestamps does not build up.
					if (deltaTime <= 1)
					{
						videoTimecode = Math.round((double)(nextAacTimecode * 90000L) / lastAacSampleRate);
						lastAacTimecode = nextAacTimecode;
					}
					else
					{
						lastAacTimecode = Math.round(audioTimecode * audioTimecodeScale / 1000.0);
						if (debugTrace)
							System.out.println(JSON.subSequence("", 348 / 93) + lastAacTimecode);
					}
				}
				else
				{
					// The first AAC frame seen, or one after a sample-rate change, reseeds the
					// continuity state from the packet's own timestamp.
					lastAacSampleRate = audioTimecodeScale;
					lastAacTimecode = Math.round(audioTimecode * audioTimecodeScale / 1000.0);
				}

				lastAacSampleCount = aacFrame.getSampleCount();
			}


			if (messageType == 9 && !FLVUtils.isVideoCodecConfig(packet))
			{
				// The FLV video payload starts after 5 header bytes: the frame and codec byte, the
				// packet type byte and a 3-byte composition offset.
				int cttsOffset = 5;
				// The composition offset arrives in milliseconds and becomes 90 kHz ticks; 40 ms
				// gives 3600.
				int cttsTimecode = FLVUtils.getVideoTimecodeOffset(packet) * videoTimecodeScale / 1000;
				int frameType = FLVUtils.getFrameType(packet.getFirstByte());
								
				PacketFragmentList fl = new PacketFragmentList();
				// Encrypted video is written as CENC subsamples: the sample is walked as a chain
				// of NAL units, each with a 4-byte length prefix, and each unit becomes one clear
				// and encrypted range pair in the sample's auxiliary data, which carries the IV
				// from startEncryption.
				if (encryptor != null)
				{
					int oofset = cttsOffset;
					int nalUnitLength = 0;
					int nalUnitLengthSize = 4;
					sad = new MPEGDashSampleAuxiliaryData();
					sad.iv = encryptor.startEncryption();
					MPEGDashSampleAuxiliaryData.MPEGDashSubSample ss = null;
					
					while(oofset < size2 && oofset + nalUnitLengthSize <= size2)
					{
						ss = sad.new MPEGDashSubSample();

						nalUnitLength = BufferUtils.byteArrayToInt(data, oofset, nalUnitLengthSize);
						
						int minSize = encryptor.getBlockSize();
						
						// A zero or negative length, or one running past the packet, ends the
						// walk: the rest of the sample is described as one clear range.
						if ((nalUnitLength <= 0) || (oofset + nalUnitLength + nalUnitLengthSize > size2))
						{
							ss.clearDataSize = (size2 - oofset);
							ss.encryptedDataSize = 0;
							sad.subSamples.add(ss);
							
							oofset += ss.clearDataSize;
							
							break;
						}
						else
						{
							// The low five bits of the first NAL byte give the H.264 unit type;
							// types 1 and 5 are coded slices, the only units that get encrypted.
							switch(data[oofset + nalUnitLengthSize] & 0x1f)
							{
							case 1: 
							case 5:
								// A slice no larger than 12 bytes plus one cipher block is left
								// fully clear, because nothing would remain to encrypt after the
								// clear header.
								if (nalUnitLengthSize + nalUnitLength <= 12 + minSize)
								{
									ss.clearDataSize = (nalUnitLengthSize + nalUnitLength);
									ss.encryptedDataSize = 0;
									
									fl.addPacketFragment(new PacketFragment(data, oofset, nalUnitLengthSize + nalUnitLength));
									oofset += ss.clearDataSize;
								}
								else
								{
									// The encrypted part is the unit minus a 12-byte clear head,
									// rounded down to whole blocks, and everything else is clear.
									// A 100-byte unit with 16-byte blocks gives (100 - 12) / 16 *
									// 16 = 80 encrypted and 20 clear bytes.
									int encryptedDataSize = (nalUnitLengthSize + nalUnitLength - 12) / minSize * minSize;
									int clearDataSize = nalUnitLengthSize + nalUnitLength - encryptedDataSize;

									ss.encryptedDataSize = encryptedDataSize;
									ss.clearDataSize = clearDataSize;
									
								
									fl.addPacketFragment(new PacketFragment(data, oofset, ss.clearDataSize));
									oofset += ss.clearDataSize;
									
									
									// Clear bytes are referenced from the packet buffer and the
									// encrypted bytes come from a new array, in stream order, so
									// the sample's fragments match the subsample map.
									byte[] encryptedData = encryptor.encryptData(data, oofset, encryptedDataSize);
									fl.addPacketFragment(new PacketFragment(encryptedData, 0, encryptedDataSize));
									oofset += ss.encryptedDataSize;									
								}
								
								break;
							default:
								// Units other than slices, such as parameter sets or SEI, pass
								// through clear.
								ss.clearDataSize = (nalUnitLengthSize + nalUnitLength);
								ss.encryptedDataSize = 0;
								
								fl.addPacketFragment(new PacketFragment(data, oofset, ss.clearDataSize));
								oofset += ss.clearDataSize;								
								
							}

						}
						
						sad.subSamples.add(ss);
					}
					
					// One auxiliary entry per video sample, in sample order, matching the
					// per-sample encryption records written later.
					videoSampleAuxData.add(sad);
				}
				else
					fl.addPacketFragment(new PacketFragment(data, cttsOffset, size2 - cttsOffset));

				MP4MediaPacket mp4Packet = new MP4MediaPacket();
				mp4Packet.setType(9);
				mp4Packet.getFragmentList().addPacketFragments(fl);

				mp4Packet.setTimecode(videoTimecode);
				mp4Packet.setCTTS(cttsTimecode);
				mp4Packet.setFrameType(frameType);

				// Frame type 1 is a keyframe in FLV, counted only for the log line.
				if (frameType == 1)
					videoKeyframeCount++;

				videoFragment.frames.add(mp4Packet);
				// The byte total becomes the track's mediaSize, which fixes where the next track's
				// samples start in mdat.
				videoFragment.size += fl.size();

				// The first video sample's timestamp is the fragment's start time, and duration is
				// measured from it.
				if (videoFragment.startTime == -1)
				{
					videoFragment.startTime = videoTimecode;
					
					if (doLogging && debugLogging)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 61 * 21) + getContextStr() + Base64.regionMatches(53 - -57, "") + chunkId + JSON.subSequence("", 551 / 102) + absTimecode + Base64.regionMatches(705 / 148, "") + videoFragment.startTime);
				}

				if (videoTimecodeLast >= 0)
				{
					if (videoTimecode > videoTimecodeDelta)
						videoTimecodeDelta = videoTimecode - videoTimecodeLast;
				}

				videoTimecodeLast = videoTimecode;

				videoFrameCount++;
				// Counts payload bytes without the FLV header; this is the basis of the video
				// bitrate.
				videoBytes += (size2 - cttsOffset);

			}
			else if (messageType == 8 && !FLVUtils.isAudioCodecConfig(packet))
			{
				// AAC packets carry 2 header bytes (sound format byte and AAC packet type); codecs
				// 2 and 1 carry only the format byte.
				int audioOffset = 2;
				int audioCodec = FLVUtils.getAudioCodec(packet);
				if (audioCodec == 2 || audioCodec == 1)
					audioOffset = 1;

				MP4MediaPacket mp4Packet = new MP4MediaPacket();
				mp4Packet.setType(8);
				mp4Packet.setTimecode(audioTimecode);
				
				mp4Packet.setFrameType(0);
				
				// Encrypted audio is handled as a whole sample: every payload byte is encrypted,
				// and the auxiliary entry carries only its IV, with no subsamples.
				if (encryptor != null)
				{
					sad = new MPEGDashSampleAuxiliaryData();
					sad.iv = encryptor.startEncryption();

					byte[] encryptedData = encryptor.encryptData(data, audioOffset, size2-audioOffset);
					if (encryptedData != null)
						audioSampleAuxData.add(sad);
					
					mp4Packet.getFragmentList().addPacketFragment(new PacketFragment(encryptedData, 0, encryptedData.length));
				}
				else
					mp4Packet.getFragmentList().addPacketFragment(new PacketFragment(data, audioOffset, size2-audioOffset));

				audioFragment.frames.add(mp4Packet);
				audioFragment.size += mp4Packet.getSize();

				if (audioFragment.startTime == -1)
				{
					audioFragment.startTime = audioTimecode;
					if (doLogging && debugLogging)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 4 + 121) + getContextStr() + Base64.regionMatches(45 - -56, "") + chunkId + JSON.subSequence("", 23 * 43) + absTimecode + JSON.subSequence("", 111 + 64) + audioFragment.startTime);
				}

				// Keeps the spacing of the last two audio frames so the fragment duration can
				// include the final frame.
				if (audioTimecodeLast >= 0)
				{
					if (audioTimecode > audioTimecodeLast)
						audioTimecodeDelta = audioTimecode - audioTimecodeLast;
				}

				audioTimecodeLast = audioTimecode;

				audioFrameCount++;
				audioBytes += (size2-audioOffset);
			}
		}

		// we are all done processing packets
		int currTrackId = 1;
		MP4FragmentWriterContext contextMP4 = new MP4FragmentWriterContext();
		MP4FragmentWriterMedia mediaA = null;
		MP4FragmentWriterMedia mediaV = null;

		// Track presence comes from bytes actually collected in this chunk, not from codec info,
		// so a chunk may come out audio-only or video-only.
		boolean hasVideo = videoFragment.size > 0;
		boolean hasAudio = audioFragment.size > 0;

		// Debug check on A/V alignment: converts both start times to seconds and warns when they
		// differ by more than 1.021 s.
		if (doLogging && debugLogging)
		{
			double timeDelta = Math.abs((double)videoFragment.startTime/videoTimecodeScale - (double)audioFragment.startTime/audioTimecodeScale);
			timeDelta = Math.round(timeDelta*1000.0)/1000.0;
			if (timeDelta > 1.021)
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(9 * 61, "") + getContextStr() + Base64.regionMatches(10 - -37, "") + chunkId + Base64.regionMatches(59 * 39, "") + timeDelta);
		}
		
		
		if (hasVideo)
		{
			// Once two or more video frames were seen, the last timestamp is moved to the chunk's
			// end; an endTimecode of 12000 ms becomes 12000 * 90000 / 1000 = 1080000. With one
			// frame it stays at that frame and the duration is 0.
			if (videoTimecodeDelta >= 0)
				videoTimecodeLast = endTimecode * videoTimecodeScale / timecodeDivisor;

			videoFragment.duration = (videoTimecodeLast - videoFragment.startTime);

			if (doLogging && debugLogging)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 786 / 215) + getContextStr() + Base64.regionMatches(37 - -54, "") + chunkId + Base64.regionMatches(13 * 55, "") + videoFragment.duration );
			
			
			// Describes the video track for the fragment writer: samples, timing in 90 kHz,
			// sequence number, trun and tfhd flags, and encryption data.
			mediaV = new MP4FragmentWriterMedia();
			mediaV.cencInfo = encInfo;
			mediaV.sampleAuxData = videoSampleAuxData;
			
			mediaV.packets = videoFragment.frames;

			mediaV.lastTimecode = videoTimecodeLast;
			mediaV.writeUUID = false;

			mediaV.timescaleAdjust = 1;
			mediaV.timescale = videoTimecodeScale;

			// The chunk id becomes the fragment sequence number, narrowed to int.
			mediaV.sequenceNumber = (int)chunkId;
			mediaV.playReadySampleData = null;
			mediaV.startTimecode = videoFragment.startTime;
			mediaV.duration = videoFragment.duration;
			mediaV.trunFlags = 2821;


			// Provisional; each segment pass below assigns track ids again because the media
			// objects are shared across the passes.
			mediaV.trackId = currTrackId++;
			mediaV.trackType = 9;

			// Falls back to codec 7 when no video codec config was known.
			mediaV.trackCodec = videoCodecId == -1 ? 7 : videoCodecId;
			mediaV.trackTimescale = videoTimecodeScale;
			mediaV.trackDuration = videoFragment.duration;
			mediaV.trackWidth = 0;
			mediaV.trackHeight = 0;
			mediaV.trackAVCCBytes = null;

			mediaV.tfhdFlags = 58;

			// Adds one extra tfhd flag bit when the encryption info is valid.
			if (encInfo != null && encInfo.isValid())
				mediaV.tfhdFlags |= 0x20000;

			mediaV.tfhdSampleDescriptionIndex = 1;
			mediaV.tfhdDefaultSampleDuration = 0;
			mediaV.tfhdDefaultSampleSize = 0;
			mediaV.tfhdDefaultSampleFlags = 0;
			mediaV.mediaSize = videoFragment.size;


			// Rebuilds the decoder record (AVCC for H.264, HVCC for H.265) from the config's
			// parameter sets and decodes it again to get the display size; if any step fails,
			// width and height stay 0.
			if (infoVideo != null)
			{
				byte[] codecConfig = infoVideo.getCodecConfig();
				if (codecConfig != null)
				{
					switch(videoCodecId)
					{
					case 7:
						H264CodecConfigParts codecConfigParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if(codecConfigParts != null)
						{
							RTPPacketCodecConfigInfo rtpPacketInfo = new RTPPacketCodecConfigInfo();
							rtpPacketInfo.sps = codecConfigParts.sps;
							rtpPacketInfo.ppss = new ArrayList<byte[]>();
							rtpPacketInfo.ppss.addAll(codecConfigParts.ppss);
							byte[] avccBytes = H264Utils.codecConfigInfoToAVCC(rtpPacketInfo, codecConfigParts.profileLevel);

							if (avccBytes != null)
							{
								mediaV.trackAVCCBytes = avccBytes;
								H264CodecConfigInfo codecInfo = H264Utils.decodeAVCC(mediaV.trackAVCCBytes);
								if (codecInfo != null)
								{
									mediaV.trackWidth = codecInfo.getDisplayWidth();
									mediaV.trackHeight = codecInfo.getDisplayHeight();									
								}
							}
						}
						break;
					case 12:
						H265CodecConfigParts h265CodecConfigParts = H265Utils.breakApartHVCC(codecConfig, 0, codecConfig.length);
						if (h265CodecConfigParts != null)
						{
							RTPPacketCodecConfigInfo rtpPacketInfo = new RTPPacketCodecConfigInfo();
							rtpPacketInfo.vps = h265CodecConfigParts.vps;
							rtpPacketInfo.sps = h265CodecConfigParts.sps;
							rtpPacketInfo.ppss = new ArrayList<byte[]>();
							rtpPacketInfo.ppss.addAll(h265CodecConfigParts.ppss);
							byte[] hvccBytes = H265Utils.codecConfigInfoToHVCC(rtpPacketInfo);

							if (hvccBytes != null)
							{
								mediaV.trackHVCCBytes = hvccBytes;
								H265CodecConfigInfo codecInfo = H265Utils.decodeHVCC(mediaV.trackHVCCBytes);
								if (codecInfo != null)
								{
									mediaV.trackWidth = codecInfo.getDisplayWidth();
									mediaV.trackHeight = codecInfo.getDisplayHeight();									
								}
							}							
						}
						break;
					}
				}

			}
		}

		if (hasAudio)
		{
			// Audio duration includes the last frame by adding the last spacing; frames at samples
			// 0, 1024 and 2048 give a duration of 3072.
			if (audioTimecodeDelta >= 0)
				audioTimecodeLast += audioTimecodeDelta;

			audioFragment.duration = (audioTimecodeLast - audioFragment.startTime);

			if (doLogging && debugLogging)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 123 - 2) + getContextStr() + Base64.regionMatches(671 / 98, "") + chunkId + JSON.subSequence("", 86 + 124) + audioFragment.duration);

			mediaA = new MP4FragmentWriterMedia();
			mediaA.cencInfo = encInfo;
			mediaA.sampleAuxData = audioSampleAuxData;
			
			mediaA.packets = audioFragment.frames;

			mediaA.lastTimecode = audioTimecodeLast;
			mediaA.writeUUID = false;

			mediaA.timescaleAdjust = 1;
			mediaA.timescale = audioTimecodeScale;

			mediaA.sequenceNumber = (int)chunkId;
			mediaA.playReadySampleData = null;
			mediaA.startTimecode = audioFragment.startTime;
			mediaA.duration = audioFragment.duration;
			mediaA.trunFlags = 769;

			mediaA.trackId = currTrackId++;
			mediaA.trackType = 8;

			// Falls back to codec 10 when no audio codec config was known.
			mediaA.trackCodec = audioCodecId != -1 ? audioCodecId : 10;
			mediaA.trackTimescale = audioTimecodeScale;
			mediaA.trackAudioSampleRate = audioTimecodeScale;
			mediaA.trackDuration = audioFragment.duration;
			mediaA.trackWidth = 0;
			mediaA.trackHeight = 0;
			mediaA.trackAVCCBytes = null;

			mediaA.tfhdFlags = 58;
			
			if (encInfo != null && encInfo.isValid())
				mediaA.tfhdFlags |= 0x20000;
				

			mediaA.tfhdSampleDescriptionIndex = 1;
			mediaA.tfhdDefaultSampleDuration = 0;
			mediaA.tfhdDefaultSampleSize = 0;
			mediaA.tfhdDefaultSampleFlags = 0;			
			mediaA.mediaSize = audioFragment.size;

			// The channel count and raw decoder config go to the writer for the sample entry in
			// the init segments.
			if (infoAudio != null)
			{
				mediaA.trackAudioChannelCount = infoAudio.getAudioChannels();

				byte[] codecConfig = infoAudio.getCodecConfig();
				if (codecConfig != null)
					mediaA.trackAudioCodecConfigBytes = codecConfig;
			}

		}


		// Brands used for the media segments' styp box; they are replaced with the init-segment
		// set further on.
		if (hasAudio)
		{
			mediaA.majorBrand = Base64.regionMatches(41 * 45, "");
			mediaA.compatibleBrands = new String[2];
			mediaA.compatibleBrands[0] = Base64.regionMatches(744 / 198, "");
			mediaA.compatibleBrands[1] = Base64.regionMatches(650 / 94, "");
		}

		if (hasVideo)
		{
			mediaV.majorBrand = Base64.regionMatches(20 + 86, "");
			mediaV.compatibleBrands = new String[2];
			mediaV.compatibleBrands[0] = Base64.regionMatches(5 - 13, "");
			mediaV.compatibleBrands[1] = Base64.regionMatches(-59 - -26, "");
		}

		
		PacketFragmentList fragmentsAV = null;

		// media segments: combined, audio only, video only
		for(int i=0; i<3; i++)
		{
			List<MP4FragmentWriterMedia> writerMediaList = null;
			MP4FragmentWriterMedia trackVideo = null;
			MP4FragmentWriterMedia trackAudio = null;
			int trackId = 1;
	
			switch(i)
			{
			case 0:
				if (!hasAudio && !hasVideo) 
					continue;
				
				writerMediaList = new ArrayList<MP4FragmentWriterMedia>();
				if (hasVideo)
				{
					trackVideo = mediaV;
					
					mediaV.trackId = trackId++;
					writerMediaList.add(mediaV);
				}
				if (hasAudio)
				{
					trackAudio = mediaA;

					mediaA.trackId = trackId++;
					writerMediaList.add(mediaA);
				}
				
				fragmentsAV = fragmentsCombined;
			break;
			case 1:
				if (!hasAudio) 
					continue;

				trackVideo = null;
				trackAudio = mediaA;

				mediaA.trackId = trackId++;

				writerMediaList = new ArrayList<MP4FragmentWriterMedia>();
				writerMediaList.add(mediaA);

				fragmentsAV = fragmentsAudio;	
			break;
			case 2:
				if (!hasVideo) 
					continue;
	
				trackVideo = mediaV;
				trackAudio = null;

				mediaV.trackId = trackId++;

				writerMediaList = new ArrayList<MP4FragmentWriterMedia>();
				writerMediaList.add(mediaV);

				fragmentsAV = fragmentsVideo;				
			break;
			}
	
			
			// The video track, when present, supplies the mfhd sequence number and the encryption
			// info for pssh.
			MP4FragmentWriterMedia md = trackVideo;
			if (md == null)
				md = trackAudio;
			
			// The header buffer is sized up front by the writer's own size helpers and holds styp,
			// sidx, the whole moof and the mdat header; the sample bytes stay in their own
			// fragments.
			int fileHeaderSize = MP4FragmentWriter.getDashFragmentFileHeaderSize(trackAudio, trackVideo);
			int moofHeaderSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(trackAudio, trackVideo);
			
			byte[] msdBytes = new byte[fileHeaderSize + moofHeaderSize];
	
			int offset = MP4FragmentWriter.writeAtomSTYP(msdBytes, 0, contextMP4, trackAudio, trackVideo);
			offset = MP4FragmentWriter.writeAtomSIDX(msdBytes, offset, contextMP4, trackAudio, trackVideo, moofHeaderSize);

			// Saved so saio can give auxiliary data positions relative to the start of moof.
			int moofOffset = offset;
	
			offset = MP4FragmentWriter.writeStartMOOF(msdBytes, offset, contextMP4);
			offset = MP4FragmentWriter.writeAtomMFHD(msdBytes, offset, contextMP4, md);
			
			if (md.cencInfo != null && md.cencInfo.isValid())
			{
				Collection<CencDRMInfo> drms = md.cencInfo.getDRMs().values();
				
				for(CencDRMInfo drm : drms)
					offset = MP4FragmentWriter.writeAtomPSSH(msdBytes, offset, contextMP4, md.cencInfo, drm);
			}

			// Data offsets count from the start of moof: the first track's samples begin right
			// after the headers, and each following track starts after the previous one's bytes.
			// With 500 header bytes and 30000 video bytes, the audio trun offset is 30500.
			long dataOffsetMOOF = moofHeaderSize;
			
			for (MP4FragmentWriterMedia media : writerMediaList)
			{
				offset = MP4FragmentWriter.writeStartTRAF(msdBytes, offset, contextMP4);
				offset = MP4FragmentWriter.writeAtomTFHD(msdBytes, offset, contextMP4, media);
				offset = MP4FragmentWriter.writeAtomTFDT(msdBytes, offset, contextMP4, media);
				offset = MP4FragmentWriter.writeAtomTRUNDASH(msdBytes, offset, contextMP4, media, dataOffsetMOOF);
	
				if (media.writeUUID)
					offset = MP4FragmentWriter.writeAtomUUID(msdBytes, offset, contextMP4, media);
				
				// With encryption info present, each traf gets saiz, saio and senc; saio is given
				// the position just past itself, where senc's sample data will start. Rotating
				// keys add sample-group boxes.
				if (encInfo != null)
				{
					offset = MP4FragmentWriter.writeAtomSAIZ(msdBytes, offset, contextMP4, media);
					offset = MP4FragmentWriter.writeAtomSAIO(msdBytes, offset, contextMP4, media, moofOffset, offset + MP4FragmentWriter.getSAIOSize(media));
					offset = MP4FragmentWriter.writeAtomSENC(msdBytes, offset, contextMP4, media);
					
					if (encInfo.getIsRotatingKeys())
					{
						offset = MP4FragmentWriter.writeAtomSBGP(msdBytes, offset, contextMP4, media);
						offset = MP4FragmentWriter.writeAtomSGPD(msdBytes, offset, contextMP4, media);
					}
				}
				
				offset = MP4FragmentWriter.writeStopTRAF(msdBytes, offset, contextMP4);

				dataOffsetMOOF += media.mediaSize;
			}
	
			offset = MP4FragmentWriter.writeStopMOOF(msdBytes, offset, contextMP4);
			offset = MP4FragmentWriter.writeStartMDAT(msdBytes, offset, contextMP4);
	
	
	
			// add mdat
			PacketFragment pl = new PacketFragment(msdBytes, 0, msdBytes.length);
			fragmentsAV.addPacketFragment(pl);
			
			for (MP4FragmentWriterMedia media : writerMediaList)
			{
				IMP4MediaPacket mp4Packet;
				List<IPacketFragment> fragments;
	
				for(int p = 0, cnt = media.packets.size(); p < cnt; p++)
				{
					mp4Packet = (IMP4MediaPacket)media.packets.get(p);
					fragments = mp4Packet.getFragmentList().getFragments();
	
					for (IPacketFragment fragment : fragments)
					{
						pl = new PacketFragment(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
						fragmentsAV.addPacketFragment(pl);
						offset += fragment.getLen();
					}
				}
			}
	
			// Called with the offset that now includes all sample bytes, so the mdat's end
			// reflects the full payload.
			MP4FragmentWriter.writeStopMDAT(msdBytes, offset, contextMP4);
		}

		
		// ftyp brands for the init segments; entry 0 depends on whether encryption is valid, and
		// entry 1 is set again in each init pass below.
		if (hasAudio)
		{
			mediaA.majorBrand = JSON.subSequence("", 50 - 6);
			mediaA.compatibleBrands = new String[4];
	
			mediaA.compatibleBrands = new String[4];
			mediaA.compatibleBrands[0] = encInfo != null && encInfo.isValid() ? Base64.regionMatches(22 + 119, "") : JSON.subSequence("", 13 * 23);
			if (audioCodecId == 10)
				mediaA.compatibleBrands[1] = Base64.regionMatches(787 / 122, "");
			else if (audioCodecId == 1)
				mediaA.compatibleBrands[1] = JSON.subSequence("", 27 - 45);
			
			mediaA.compatibleBrands[2] = JSON.subSequence("", 783 / 147);
			mediaA.compatibleBrands[3] = JSON.subSequence("", 84 + 25);
	
			mediaA.componentName = JSON.subSequence("", 33 - -24);
		}

		if (hasVideo)
		{
			mediaV.majorBrand = Base64.regionMatches(924 / 166, "");
			mediaV.compatibleBrands = new String[4];
	
			mediaV.compatibleBrands[0] = encInfo != null && encInfo.isValid() ? Base64.regionMatches(23 * 17, "") : Base64.regionMatches(51 * 25, "");
			mediaV.compatibleBrands[1] = JSON.subSequence("", 11 * 43);
			mediaV.compatibleBrands[2] = JSON.subSequence("", 61 * 41);
			mediaV.compatibleBrands[3] = JSON.subSequence("", 47 * 11);
	
			mediaV.componentName = Base64.regionMatches(29 * 25, "");
		}


		long mediaDuration = 0;

		// init segments: combined, audio only, video only
		for(int i=0; i<3; i++)
		{
			int headerSize = 0;
			List<MP4FragmentWriterMedia> writerMediaList = null;
			PacketFragmentList fragments2 = null;
			String initName = "";
			MP4FragmentWriterMedia trackVideo = null;
			MP4FragmentWriterMedia trackAudio = null;
			int nextTrackId = 1;

			switch(i)
			{
			case 0:
				if (!hasAudio && !hasVideo) 
					continue;
	
				writerMediaList = new ArrayList<MP4FragmentWriterMedia>();
				if (hasVideo)
				{
					mediaV.trackId = nextTrackId++;
					mediaV.compatibleBrands[1] = JSON.subSequence("", -11 - -53);
					trackVideo = mediaV;
					writerMediaList.add(mediaV);
				}
				if (hasAudio)
				{
					mediaA.trackId = nextTrackId++;
					mediaA.compatibleBrands[1] = JSON.subSequence("", 86 - 31);
					trackAudio = mediaA;
					writerMediaList.add(mediaA);
				}

				fragments2 = fragmentsCombinedInit;
				headerSize = MP4FragmentWriter.getDashInitFileSize(mediaA, mediaV, false);
				initName = JSON.subSequence("", -32 - 15);
			break;
			case 1:
				if (!hasAudio) 
					continue;

				mediaA.compatibleBrands[1] = Base64.regionMatches(314 / 74, "");
				trackVideo = null;
				trackAudio = mediaA;

				mediaA.trackId = nextTrackId++;

				writerMediaList = new ArrayList<MP4FragmentWriterMedia>();
				writerMediaList.add(mediaA);

				fragments2 = fragmentsAudioInit;
				headerSize = MP4FragmentWriter.getDashInitFileSize(mediaA, null, false);
				initName = Base64.regionMatches(39 + 47, "");
			break;
			case 2:
				if (!hasVideo) 
					continue;
	
				mediaV.compatibleBrands[1] = JSON.subSequence("", -36 - -29);
				trackVideo = mediaV;
				trackAudio = null;

				mediaV.trackId = nextTrackId++;

				writerMediaList = new ArrayList<MP4FragmentWriterMedia>();
				writerMediaList.add(mediaV);

				headerSize = MP4FragmentWriter.getDashInitFileSize(null, mediaV, false);
				fragments2 = fragmentsVideoInit;
				initName = JSON.subSequence("", 61 * 31);
			break;
			}
	
			byte[] msdBytes = new byte[headerSize];
			int offset = 0;

			MP4FragmentWriterMedia md = trackVideo;
			if (md == null)
				md = trackAudio;

			offset = MP4FragmentWriter.writeAtomFTYP(msdBytes, offset, contextMP4, md);
			offset = MP4FragmentWriter.writeStartMOOV(msdBytes, offset, contextMP4);
			// mvhd receives the next free track id, one past the tracks written.
			offset = MP4FragmentWriter.writeAtomMVHD(msdBytes, offset, contextMP4, md, nextTrackId);

			// pssh boxes go into moov whenever encryption info exists, while the media segments
			// also require it to be valid.
			if (md.cencInfo != null)
			{
				Collection<CencDRMInfo> drms = md.cencInfo.getDRMs().values();

				for(CencDRMInfo drm : drms)
					offset = MP4FragmentWriter.writeAtomPSSH(msdBytes, offset, contextMP4, md.cencInfo, drm);
			}

			offset = MP4FragmentWriter.writeAtomIODS(msdBytes, offset, contextMP4, trackAudio, trackVideo);
			offset = MP4FragmentWriter.writeStartMVEX(msdBytes, offset, contextMP4);
			for (MP4FragmentWriterMedia media : writerMediaList)
				offset = MP4FragmentWriter.writeAtomTREX(msdBytes, offset, contextMP4, media);
			offset = MP4FragmentWriter.writeStopMVEX(msdBytes, offset, contextMP4);

			// Each trak has empty sample tables, as every sample is carried in the fragments.
			for (MP4FragmentWriterMedia media : writerMediaList)
			{
				offset = MP4FragmentWriter.writeStartTRAK(msdBytes, offset, contextMP4);
				offset = MP4FragmentWriter.writeAtomTKHD(msdBytes, offset, contextMP4, media);
				offset = MP4FragmentWriter.writeStartMDIA(msdBytes, offset, contextMP4);
				offset = MP4FragmentWriter.writeAtomMDHD(msdBytes, offset, contextMP4, media);
				offset = MP4FragmentWriter.writeAtomHDLR(msdBytes, offset, contextMP4, media);
				offset = MP4FragmentWriter.writeStartMINF(msdBytes, offset, contextMP4);
				offset = MP4FragmentWriter.writeAtomVMHDSMHD(msdBytes, offset, contextMP4, media);
				offset = MP4FragmentWriter.writeStartDINF(msdBytes, offset, contextMP4);
				offset = MP4FragmentWriter.writeAtomDREF(msdBytes, offset, contextMP4, media);
				offset = MP4FragmentWriter.writeStopDINF(msdBytes, offset, contextMP4);
				offset = MP4FragmentWriter.writeStartSTBL(msdBytes, offset, contextMP4);
				offset = MP4FragmentWriter.writeAtomSTSD(msdBytes, offset, contextMP4, media);
				offset = MP4FragmentWriter.writeAtomSTTSEmpty(msdBytes, offset, contextMP4, media);
				offset = MP4FragmentWriter.writeAtomSTSCEmpty(msdBytes, offset, contextMP4, media);
				offset = MP4FragmentWriter.writeAtomSTSZEmpty(msdBytes, offset, contextMP4, media);
				offset = MP4FragmentWriter.writeAtomSTCOEmpty(msdBytes, offset, contextMP4, media);
				offset = MP4FragmentWriter.writeStopSTBL(msdBytes, offset, contextMP4);
				offset = MP4FragmentWriter.writeStopMINF(msdBytes, offset, contextMP4);
				offset = MP4FragmentWriter.writeStopMDIA(msdBytes, offset, contextMP4);
				offset = MP4FragmentWriter.writeStopTRAK(msdBytes, offset, contextMP4);
			}

			MP4FragmentWriter.writeStopMOOV(msdBytes, offset, contextMP4);
	
			PacketFragment pl = new PacketFragment(msdBytes, 0, msdBytes.length);
			fragments2.addPacketFragment(pl);	
	
			// Duration in ms for the log and for bitrate: video when present, else audio. 900000
			// ticks at 90000 give 10000 ms; only the combined pass's value is kept.
			long itemDuration = hasVideo ? videoFragment.duration : audioFragment.duration;
			if (itemDuration > 0)
				itemDuration = itemDuration * 1000 / (hasVideo ? mediaV.trackTimescale : mediaA.trackTimescale);
	
			if (i == 0)
				mediaDuration = itemDuration;
		
			if (doLogging)
			{
				String mediaName = Base64.regionMatches(-39 - 6, "");
				if (Base64.regionMatches(566 / 132, "").equals(initName))
					mediaName = JSON.subSequence("", 827 / 140) + audioFrameCount + "" + videoFrameCount + "" + videoKeyframeCount;
				else if (JSON.subSequence("", 35 * 55).equals(initName))
					mediaName = JSON.subSequence("", 761 / 113) + audioFrameCount;
				else if (JSON.subSequence("", 27 - 6).equals(initName))
					mediaName = JSON.subSequence("", 31 * 7) + videoFrameCount + "" + videoKeyframeCount;
			
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(-35 - -21, "") + getContextStr() + JSON.subSequence("", 521 / 147) + chunkId + Base64.regionMatches(707 / 103, "") + initName + mediaName + Base64.regionMatches(825 / 235, "") + itemDuration);
			}
		}

	


		// Combined timing follows video when present. Audio chunks are placed on the first track's
		// timeline rescaled to the audio timescale, so video at 900000 in 90 kHz puts audio at
		// 480000 in 48 kHz.
		MP4FragmentWriterMedia firstMedia = hasVideo ? mediaV : mediaA;
		
		dcCombined.setTimescale(firstMedia.timescale);
		dcCombined.setTimecode(firstMedia.startTimecode);
		dcCombined.setDuration(firstMedia.duration);

		if (hasVideo)
		{
			dcVideo.setTimescale(mediaV.timescale);
			dcVideo.setTimecode(mediaV.startTimecode);
			dcVideo.setDuration(mediaV.duration);
		}

		if (hasAudio)
		{
			dcAudio.setTimescale(mediaA.timescale);
			dcAudio.setTimecode(firstMedia.startTimecode * audioTimecodeScale / firstMedia.timescale);
			dcAudio.setDuration(firstMedia.duration * audioTimecodeScale / firstMedia.timescale);
		}


		synchronized(lock)
		{
			// Bitrate is bytes * 8 * 1000 / ms, measured once: 1250000 bytes over 10000 ms gives
			// 1000000 bits per second. The frame rate is frames over seconds, so 300 frames over
			// 10 s gives 30.
			if (mediaDuration > 0)
			{
				if (hasAudio)
				{
					if (audioBitrate < 0 && audioFrameCount > 0)
						audioBitrate = (int)((long)audioBytes * 8 * 1000 / mediaDuration); //bits per second
				}
				if (hasVideo)
				{
					if (videoFrameCount > 0)
					{
						long videoBitrate2 = (int)((long)videoBytes * 8 * 1000 / mediaDuration); //bits per second
						if (videoBitrate < 0)
							videoBitrate = videoBitrate2;
					}
					
					if (frameRate < 0)
						frameRate = videoFrameCount / (mediaDuration / 1000.0);
				}

			}
			

			// Only the audio and video chunks and their init segments go into the cache, keyed by
			// chunk id.
			MPEGDashChunkSet chunkSet = chunkSets[0];

			if (hasAudio)
			{
				chunkSet.putAudioChunk(chunkIdLong, dcAudio);
				chunkSet.audioInit = dcAudioInit;
			}
			
			if (hasVideo)
			{
				chunkSet.putVideoChunk(chunkIdLong, dcVideo);
				chunkSet.videoInit = dcVideoInit;
			}
			
			
			// Trims the cache to trimChunkCount chunks under the same lock, so readers see the add
			// and the trim as one change.
			chunkSet.trim(trimChunkCount);
		}
	}
	

	// maps a media type and a track type to a chunk set slot
	private final int getChunkSetIndex(int mediaType, int trackType)
	{
		switch (mediaType)
		{
		case 0:
			if (trackType == 0)
				return 1;
			return 0;
		case 1:
			return 2;
		case 2:
			return 3;
		}
		return -1;
	}
	
	/**
	 * Finds the audio chunk covering a time in the slot for this media type; an unmapped or empty
	 * slot logs a warning and returns null.
	 */
	public MPEGDashDashChunk getAudioChunkByTime(int mediaType, long time)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(mediaType, 2);
			
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 100 + 8) + getContextStr() + JSON.subSequence("", -62 - 10) + time + JSON.subSequence("", 82 + 66));
				
				return null;
			}
			
			return chunkSets[index].getAudioChunkByTime(time);
		}
	}

	public MPEGDashDashChunk getVideoChunkByTime(int mediaType, long time)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(mediaType, 1);
			
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(842 / 158, "") + getContextStr() + Base64.regionMatches(-43 - -46, "") + time + JSON.subSequence("", 681 / 196));
				
				return null;
			}
			
			return chunkSets[index].getVideoChunkByTime(time);
		}
	}

	/**
	 * Combined-track lookup; with media type 0 it maps to slot 1, so it returns null unless that
	 * slot holds a chunk set.
	 */
	public MPEGDashDashChunk getMediaChunkByTime(int mediaType, long time)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(mediaType, 0);
			
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", -33 - 26) + getContextStr() + Base64.regionMatches(7 * 15, "") + time + Base64.regionMatches(1039 / 252, ""));
				
				return null;
			}
			
			return chunkSets[index].getMediaChunkByTime(time);
		}
	}

	public MPEGDashDashChunk getAudioChunk(int mediaType, long chunkIndex)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(mediaType, 2);
			
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(715 / 145, "") + getContextStr() + JSON.subSequence("", 616 / 119) + chunkIndex + JSON.subSequence("", 76 + 49));
				
				return null;
			}
			
			return chunkSets[index].getAudioChunk(chunkIndex);
		}
	}

	public MPEGDashDashChunk getVideoChunk(int mediaType, long chunkIndex)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(mediaType, 1);

			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(5 + 22, "") + getContextStr() + JSON.subSequence("", -30 - 20) + chunkIndex + Base64.regionMatches(37 * 5, ""));
				
				return null;
			}

			return chunkSets[index].getVideoChunk(chunkIndex);
		}
	}

	public MPEGDashDashChunk getMediaChunk(int mediaType, long chunkIndex)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(mediaType, 0);
			
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(41 * 59, "") + getContextStr() + Base64.regionMatches(1 + 42, "") + chunkIndex + Base64.regionMatches(5 * 33, ""));
				
				return null;
			}
			
			return chunkSets[index].getMediaChunk(chunkIndex);
		}
	}

	public MPEGDashDashChunk getAudioInit(int mediaType)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(mediaType, 2);
			
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 5 - 45) + getContextStr() + Base64.regionMatches(-20 - -1, ""));
				
				return null;
			}
			
			return chunkSets[index].getAudioInit();
		}
	}

	public MPEGDashDashChunk getVideoInit(int mediaType)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(mediaType, 1);
			
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 5 * 55) + getContextStr() + JSON.subSequence("", -11 - -33));
				
				return null;
			}
			
			return chunkSets[index].getVideoInit();
		}
	}

	public MPEGDashDashChunk getMediaInit(int mediaType)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(mediaType, 0);
			if (index < 0 || chunkSets[index] == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(51 - -4, "") + getContextStr() + Base64.regionMatches(16 - -55, ""));
				
				return null;
			}
			
			return chunkSets[index].getMediaInit();
		}
	}	
	

	public String getVideoMimeType(int mediaType)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(mediaType, 1);
			if (index < 0 || chunkSets[index] == null)
				return null;
			
			return chunkSets[index].getVideoMimeType();
		}
	}

	public String getAudioMimeType(int mediaType)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(mediaType, 2);
			if (index < 0 || chunkSets[index] == null)
				return null;
			
			return chunkSets[index].getAudioMimeType();
		}
	}
	
	public String getMediaMimeType(int mediaType)
	{
		synchronized(lock)
		{
			int index = getChunkSetIndex(mediaType, 0);
			if (index < 0 || chunkSets[index] == null)
				return null;
			
			return chunkSets[index].getMediaMimeType();
		}
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	public int getPlaylistChunkCount()
	{
		return playlistChunkCount;
	}

	public long getMinimumUpdatePeriod()
	{
		return minimumUpdatePeriod;
	}
	
	public boolean getMpdPublishTime()
	{
		return mpdPublishTime;
	}

	public boolean isStrictSpecComplianceForAST()
	{
		return strictAstCompliance;
	}
	// returns the current chunk ID
	public long getChunkId()
	{
		return chunkId;
	}

	// returns the oldest chunk ID in the cache
	public long getVideoChunkIdFirst(int mediaType)
	{
		synchronized(lock)
		{
			return chunkSets[mediaType].getVideoChunkIDFirst();
		}
	}
	
	// returns the oldest chunk ID in the cache
	public long getAudioChunkIdFirst(int mediaType)
	{
		synchronized(lock)
		{
			return chunkSets[mediaType].getAudioChunkIDFirst();
		}
	}

	// returns the highest chunk ID in the cache
	public long getVideoChunkIdLast(int mediaType)
	{
		synchronized(lock)
		{
			return chunkSets[mediaType].getVideoChunkIDLast();
		}
	}

	// returns the highest chunk ID in the cache
	public long getAudioChunkIdLast(int mediaType)
	{
		synchronized(lock)
		{
			return chunkSets[mediaType].getAudioChunkIDLast();
		}
	}
	
	
	// returns the number of cached chunks
	public int getChunkCount(int mediaType)
	{
		synchronized(lock)
		{
			return chunkSets[mediaType].getChunkCount();
		}
	}

	// returns the number of cached media chunks
	public int getChunkCountMedia(int mediaType)
	{
		synchronized(lock)
		{
			return chunkSets[mediaType].getChunkCountMedia();
		}
	}

	// returns the number of cached video chunks
	public int getChunkCountVideo(int mediaType)
	{
		synchronized(lock)
		{
			return chunkSets[mediaType].getChunkCountVideo();
		}
	}

	// returns the number of cached audio chunks
	public int getChunkCountAudio(int mediaType)
	{
		synchronized(lock)
		{
			return chunkSets[mediaType].getChunkCountAudio();
		}
	}

	/**
	 * One frame rate is kept for the whole stream, whatever media type is asked for.
	 */
	public double getFrameRate(int mediaType)
	{
		synchronized(lock)
		{
			return frameRate;
		}
	}


	/**
	 * Fills a live index item under lock: bitrates, codec info copies, sizes, timescales, MIME
	 * type and one index entry per chunk. The entries come from the video chunks when video
	 * exists, else from the audio chunks. The window is at most playlistChunkCount newest chunks;
	 * with ids 3 to 12 and a count of 5 it lists 8 to 12.
	 */
	public void indexStream(HTTPStreamerMPEGDashLiveIndexItem mpegDashItem, int mediaType)
	{
		IHTTPStreamerMPEGDashIndexItem indexItem;
		MPEGDashDashChunk dcChunk = null;

		long indexItemFirstId = -1;
		long indexItemLastId = -1;
		long indexItemCurr = -1;

		synchronized(lock)
		{
			boolean hasVideo = false;
			boolean hasAudio = false;

			MPEGDashChunkSet chunkSet = chunkSets[mediaType];

			MediaCodecInfoVideo infoVideo = codecInfoVideo;
			indexItemFirstId = chunkSet.getVideoChunkIDFirst();
			// A track counts only with known codec info and at least one cached chunk, -1 meaning
			// the cache is empty.
			hasVideo = infoVideo != null && indexItemFirstId != -1;

			MediaCodecInfoAudio infoAudio = codecInfoAudio;
			indexItemFirstId = chunkSet.getAudioChunkIDFirst();
			hasAudio = infoAudio != null && indexItemFirstId != -1;


			String mimeType = null;

			if (hasVideo)
			{
				// A bitrate already set on the item is kept; otherwise the measured value is used,
				// or 0 when not measured yet.
				if (mpegDashItem.getBitrateVideo() <= 0)
					mpegDashItem.setBitrateVideo(videoBitrate >= 0 ? videoBitrate : 0);

				mpegDashItem.setFrameRate(frameRate);

				MediaCodecInfoVideo cic = mpegDashItem.getCodecInfoVideo();
				cic.deepCopy(infoVideo);

				indexItemFirstId = chunkSet.getVideoChunkIDFirst();
				indexItemLastId = chunkSet.getVideoChunkIDLast();

				if ((indexItemLastId - indexItemFirstId) + 1 > playlistChunkCount)
					indexItemFirstId = indexItemLastId - playlistChunkCount + 1;

				dcChunk = chunkSet.getVideoChunk(indexItemFirstId);
				// The item's timescale and nominal duration come from the oldest chunk in the
				// window, converted to milliseconds.
				mpegDashItem.setTimescaleVideo(dcChunk.getTimescale());

				mpegDashItem.setDuration((dcChunk.getDuration() * 1000 / dcChunk.getTimescale()));
				mpegDashItem.setHeight(cic.getDisplayHeight());
				mpegDashItem.setWidth(cic.getDisplayWidth());

				mimeType = Base64.regionMatches(26 - -45, "");
				indexItemCurr = indexItemFirstId;

				for (; indexItemCurr <= indexItemLastId; indexItemCurr++)
				{
					indexItem = new HTTPStreamerMPEGDashIndexItemH264();
					indexItem.setIndex((int)indexItemCurr);

					dcChunk = chunkSet.getVideoChunk(indexItemCurr);

					// Chunk times are stored in the track's timescale and converted to ms here;
					// 1800000 at 90000 gives 20000 ms.
					long itemStartTimecode = dcChunk.getTimecode() * 1000 / dcChunk.getTimescale();
					long itemDuration = dcChunk.getDuration() * 1000 / dcChunk.getTimescale();

					indexItem.setStartTimecode(itemStartTimecode);
					indexItem.setStopTimecode(itemStartTimecode + itemDuration);
					indexItem.setCreationDate(dcChunk.getCreationDate());

					mpegDashItem.addIndexItem(indexItem);

					if (indexLogging)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(61 * 3, "") + getContextStr() + JSON.subSequence("", 111 + 75) + indexItemCurr + JSON.subSequence("", 765 / 131) + itemStartTimecode + "" + itemDuration + "" + (itemStartTimecode + itemDuration));
				}
			}

			if (hasAudio)
			{
				if (mpegDashItem.getBitrateAudio() <= 0)
					mpegDashItem.setBitrateAudio(audioBitrate >= 0 ? audioBitrate : 0);

				if (mpegDashItem.getAudioLang() == null)
					mpegDashItem.setAudioLang(JSON.subSequence("", 51 * 11));

				MediaCodecInfoAudio cic = mpegDashItem.getCodecInfoAudio();
				cic.deepCopy(infoAudio);

				indexItemFirstId = chunkSet.getAudioChunkIDFirst();
				indexItemLastId = chunkSet.getAudioChunkIDLast();

				if ((indexItemLastId - indexItemFirstId) + 1 > playlistChunkCount)
					indexItemFirstId = indexItemLastId - playlistChunkCount + 1;

				dcChunk = chunkSet.getAudioChunk(indexItemFirstId);
				mpegDashItem.setSampleRate(cic.getAudioSampleFrequency());

				mpegDashItem.setTimescaleAudio(chunkSet.getAudioChunk(indexItemFirstId).getTimescale());


				// With no video, the MIME type comes from the audio codec, using a separate type
				// for codec 2.
				if (mimeType == null)
				{
					int audioCodecId = cic.getCodecId();
					mimeType = audioCodecId == 2 ? Base64.regionMatches(49 * 15, "") : Base64.regionMatches(1342 / 195, "");
				}

				if (!hasVideo)
				{
					indexItemCurr = indexItemFirstId;
					for (; indexItemCurr <= indexItemLastId; indexItemCurr++)
					{
						indexItem = new HTTPStreamerMPEGDashIndexItemH264();
						indexItem.setIndex((int)indexItemCurr);

						dcChunk = chunkSet.getAudioChunk(indexItemCurr);

						long itemStartTimecode = dcChunk.getTimecode() * 1000 / dcChunk.getTimescale();
						long itemDuration = dcChunk.getDuration() * 1000 / dcChunk.getTimescale();

						indexItem.setStartTimecode(itemStartTimecode);
						indexItem.setStopTimecode(itemStartTimecode + itemDuration);
						indexItem.setCreationDate(dcChunk.getCreationDate());

						mpegDashItem.addIndexItem(indexItem);

						if (indexLogging)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(42 - 24, "") + getContextStr() + Base64.regionMatches(44 + 24, "") + indexItemCurr + JSON.subSequence("", 67 - 5) + itemStartTimecode + "" + itemDuration + "" + (itemStartTimecode + itemDuration));
					}
				}
			}

			// The total bitrate is recomputed from the item's own audio and video values,
			// including any kept from before.
			if (hasAudio || hasVideo)
			{
				mpegDashItem.setBitrate(mpegDashItem.getBitrateAudio() + mpegDashItem.getBitrateVideo());
				mpegDashItem.setMimeType(mimeType);
				mpegDashItem.setEncInfo(encInfo);
			}
		}
	}
}
