/*
 * Repackages live FLV-style packets (type 8 audio, type 9 H.264 video, types 15 and 18 data) into
 * fragmented-MP4 Smooth Streaming fragments for the owning LiveStreamPacketizerSmoothStreaming.
 * handlePacket optionally reorders packets through a LiveReceiverPacketSorter and then feeds
 * handlePacketSorted, which converts millisecond timecodes to 100-nanosecond units, learns codec
 * settings from config packets, and groups media packets into one open audio fragment and one open
 * video fragment. Each packet is also passed to the packetizer straight away, while closed
 * fragments wait in lists until enough later fragments exist to fill the read-ahead fields, and
 * only then are their moof/mdat headers built and handed back. init must run before startStream,
 * because the reset logic and every packet path call into the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrPacketHandler;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.media.mp4.fragment.MP4TextTrackFragmentWriter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Holds per-stream state, so one instance serves a single live stream and its methods share the
 * fields below without any synchronization of their own.
 */
public class SmoothStreamingPacketHandler
{
	/**
	 * Set from an AVC config packet or fetched from the stream on demand; while it is null, video
	 * frames are not packaged at all.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;	
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	/**
	 * Samples per audio frame learnt from the AAC config, MP3 header or AC3 frame; -1 until one of
	 * them has been decoded, which turns off the sample-count timecode smoothing below.
	 */
	protected int audioSamplesPerFrame = -1;
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();

	/**
	 * The fragment currently collecting frames for each track; null between closing one fragment
	 * and the next packet of that track.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;

	/**
	 * Closed fragments waiting for their headers; an entry leaves the list only once more than
	 * readAheadSize fragments follow it.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * Starts true so that video packaging begins on a key frame; resetStream leaves it alone, only
	 * resetState sets it again.
	 */
	protected boolean waitingForKeyFrame = true;
	
	/**
	 * Last accepted audio and video times in 100-nanosecond units, used to drop packets that go
	 * backwards; -1 means nothing accepted yet.
	 */
	protected long lastAdjAudioTimecode = -1L;
	protected long lastAdjVideoTimecode = -1L;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	protected boolean lastAudioCodecWarning = true;
	
	/**
	 * Counts dropped backwards packets since the last accepted one of that track; more than ten of
	 * either triggers resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	
	protected boolean videoExists = false;
	/**
	 * Set when a video key frame is packaged and cleared when an audio fragment closes, so in
	 * aligned mode audio closes its fragment on the first audio packet after each video key frame.
	 */
	protected boolean videoHitKeyFrame = false;	// track video frames
	/**
	 * Counts key frames that were not allowed to close a video fragment because it was still
	 * shorter than the minimum duration.
	 */
	protected int videoMinDurationSkipBreakCount = 0;
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	/**
	 * Ring of the last three closed video fragment durations, used only for the duration log line.
	 */
	protected long[] fragmentDurations = new long[3];
	protected int fragmentDurationIndex = 0;
	
    /**
     * Recreated on each reset so that no packets buffered before the reset are released
     * afterwards.
     */
    protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
    
    protected List<SmoothStreamingPendingDataFragment> pendingDataFragments = new ArrayList<SmoothStreamingPendingDataFragment>();
	protected long lastLiveDataRequestTimecode = -1L;

	/**
	 * State for deriving audio times from running sample counts: the sample rate in use, the same
	 * rate as a BigInteger, and the running sample position.
	 */
	protected long lastAudioAdjSampleRate = -1L;
	protected BigInteger lastAudioAdjSampleRateObj = null;
	protected long lastAudioAdjTimecode = -1L;	
	protected boolean debugAudioAdjTimecodes = false;
	/**
	 * Multiplier used only on the BigInteger path of the audio time calculation, where the plain
	 * long product could overflow.
	 */
	protected BigInteger audioAdjFactor = new BigInteger(Base64.regionMatches(69 + 91, "11234567"));

	/**
	 * Must be called before startStream, since resetState dereferences the packetizer.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
	}
	
	/**
	 * Performs a full reset, including the packetizer's stored fragments, then logs the stream
	 * context.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.regionMatches(222 / 54, "")+smoothStreamingPacketizer.getContextStr()+"");
	}

	/**
	 * Partial reset used after too many backwards packets: it clears timing checks, warning flags
	 * and the sorter but keeps pending fragments, learnt codec info, the key-frame wait flag and
	 * the audio sample-count state.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1L;
		lastAdjVideoTimecode = -1L;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;
		lastLiveDataRequestTimecode = -1L;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Full reset: besides the timing state it drops every open and pending fragment and re-arms
	 * the key-frame wait, so the next video output starts from a key frame.
	 */
	private final void resetState()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1L;
		lastAdjVideoTimecode = -1L;

		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAudioCodecWarning = true;
		
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;

		videoExists = false;
		videoHitKeyFrame = false;
		
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;
		
		lastLiveDataRequestTimecode = -1L;
        packetSorter = new LiveReceiverPacketSorter();

		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
        pendingDataFragments.clear();
		
		// The packetizer's copies of any partly built fragments are cleared as well, keeping both
		// sides consistent after the local pending lists are emptied.
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();    	
	}

	/**
	 * Rebuilds a fragment duration from its frame timecodes when end minus start came out
	 * negative. It sums the gaps between consecutive frames, reusing the previous non-negative gap
	 * whenever a gap is negative, and then adds the gap to lastDuration. Example: frames 0, 100,
	 * 90, 200 with lastDuration 300 give 100 + 100 (replacing -10) + 110 + 100 = 410. An empty
	 * frame list returns 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long lastDuration)
	{
		long duration = 0;
		long lastTimecode = -1L;
		long lastPacketDuration = 0L;
		for(IMP4MediaPacket mediaPacket : (List<IMP4MediaPacket>)(List)pendingFragment.frames)
		{
			long timecode = mediaPacket.getTimecode();
			if (lastTimecode >= 0L)
			{
				long packetDuration = timecode - lastTimecode;
				// A frame that steps back counts with the last forward gap; the replacement is 0
				// if no forward gap has been seen yet.
				if (packetDuration < 0L)
					packetDuration = lastPacketDuration;
				else
					lastPacketDuration = packetDuration;
				duration += packetDuration;
			}
			lastTimecode = timecode;
		}
		// The closing gap runs from the last frame to the time that ends the fragment, which is
		// the next fragment's start as passed by the callers.
		if (lastTimecode >= 0L)
		{
			long packetDuration = lastDuration - lastTimecode;
			if (packetDuration < 0L)
				packetDuration = lastPacketDuration;
			duration += packetDuration;
		}
		return duration;
	}

	/**
	 * With packetSortTime of zero or less, packets are handled in arrival order; otherwise every
	 * packet goes through the sorter first, and it may release none, one or several packets per
	 * call.
	 */
	public void handlePacket(long clockTime, IMediaStream stream, AMFPacket packet)
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0)
			handlePacketSorted(clockTime, stream, packet);
		else
		{
			packetSorter.addPacket(packet, clockTime);
			// All released packets are handled with the current clock time, not the time they
			// arrived.
			List<AMFPacket> packets = packetSorter.getPackets(clockTime, smoothStreamingPacketizer.packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket p : packets)
					handlePacketSorted(clockTime, stream, p);
			}
		}
	}
	
	/**
	 * Handles one packet in sorted order. Timecodes are converted to 100-nanosecond units, and
	 * each packet either updates codec info, closes and opens fragments and is appended, or is
	 * skipped through the labelled break. Any exception is logged and the packet is lost, but the
	 * backwards-count check still runs afterwards.
	 */
	public void handlePacketSorted(long clockTime, IMediaStream stream, AMFPacket packet)
	{
		int packetType = packet.getType();
		int bodySize = packet.getSize();
		long timecode = packet.getAbsTimecode();
		// Milliseconds to 100-nanosecond units: 1500 ms becomes 15,000,000. Audio may later
		// replace this value with a sample-derived one.
		long duration = timecode*10000L;

		// leaving this block still runs the out-of-order check below
		packetProcessing:
		try
		{			
			if (smoothStreamingPacketizer.enableDataEvents)
			{
				// Data-track callbacks fire on any packet type, at most once per
				// dataEventFrequency milliseconds of packet time; the first packet always fires
				// one.
				if (lastLiveDataRequestTimecode == -1L || timecode >= lastLiveDataRequestTimecode+smoothStreamingPacketizer.dataEventFrequency)
				{
					performDataTrackCallbacks(timecode);
					lastLiveDataRequestTimecode = timecode;
				}
			}
			
			if (packetType == 8)	// audio
			{
				// At least the flags byte and one payload byte are needed before bytes 0 and 1 can
				// be read.
				if (bodySize < 2)
					break packetProcessing;
				
				byte[] packetData = packet.getData();
				
				int flags = packetData[0] & 0xFF;
				int packetPayloadType = packetData[1] & 0xFF;
				int audioCodecId = FLVUtils.getAudioCodec(flags);
				
				// only AAC (10), MP3 (2) and AC3 (1) are packaged
				if (audioCodecId != 10 && audioCodecId != 2 && audioCodecId != 1)
					break packetProcessing;
				
				if (audioCodecId == 10 && packetPayloadType != 1)
				{
					if (packetPayloadType == 0)
					{
						// A config that fails to decode leaves the sample rate, channels and
						// samples per frame unchanged, but the FourCC, tag and WAVEFORMATEX are
						// still set.
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(packetData, 2);
						
						if (aacFrame != null)
						{
							mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
							mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
							mediaInfoAudio.setAudioBitsPerSample(16);
							// Block size is two bytes per channel for 16-bit samples, for example
							// 4 for stereo.
							mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels()<<1);
							audioSamplesPerFrame = aacFrame.getSampleCount();
						}
						mediaInfoAudio.setAudioFourCC(Base64.regionMatches(726 / 169, ""));
						mediaInfoAudio.setAudioTag(JSON.subSequence("", -54 - -9));
						// The codec private data is taken from the config bytes after the two-byte
						// FLV audio header.
						byte[] audioWaveFormatEx = AACUtils.codecConfigToWaveFormatEX(packetData, 2, bodySize-2);
						mediaInfoAudio.setAudioWaveFormatEx(audioWaveFormatEx);
					}
					// AAC codec config packets carry no media
					break packetProcessing;
				}	
				else if (audioCodecId == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null)
				{
					// MP3 setup runs only until a WAVEFORMATEX exists, so normally only on the
					// first MP3 packet; it needs four header bytes after the flags byte.
					if (bodySize < 5)
						break packetProcessing;

					byte[] mp3header = new byte[4];
					// The MPEG frame header starts right after the single FLV audio flags byte.
					System.arraycopy(packetData, 1, mp3header, 0, mp3header.length);
					
					byte[] audioWaveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(mp3header);
					if (audioWaveFormatEx != null)
						mediaInfoAudio.setAudioWaveFormatEx(audioWaveFormatEx);
					
					MP3HeaderData mp3HeaderData = new MP3HeaderData();		
					// If no header sync is found, the sample rate, channels and samples per frame
					// are left as they were, while the FourCC and tag below are still set.
					int header = MP3BufferedDecoder.syncHeader((byte)0, mp3header, mp3HeaderData);
					if (header != 0)
					{
						MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
						// Channel mode 3 gives mono; every other mode value is treated as two
						// channels.
						int channels = 2;
						int frequency = MP3BufferedDecoder.frequency(mp3HeaderData);
						switch(mp3HeaderData.h_mode)
						{
							case 0:
								channels = 2;
								break;
							case 1:
								channels = 2;
								break;
							case 2:
								channels = 2;
								break;
							case 3:
								channels = 1;
								break;
						}
						mediaInfoAudio.setAudioSamplingRate(frequency);
						mediaInfoAudio.setAudioChannels(channels);
						mediaInfoAudio.setAudioBitsPerSample(16);
						mediaInfoAudio.setAudioPacketSize(channels<<1);
						audioSamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
					}
					mediaInfoAudio.setAudioFourCC(Base64.regionMatches(7 * 37, ""));
					// Layer values below 3 pick a different tag and log a warning, at most once
					// until the next full reset.
					mediaInfoAudio.setAudioTag(mp3HeaderData.h_layer < 3 ? JSON.subSequence("", 1026 / 148) : JSON.subSequence("", 29 * 9));
					if (mp3HeaderData.h_layer < 3)
					{
						String layerType = Base64.regionMatches(-36 - 17, "")+MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
						if (lastAudioCodecWarning)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.subSequence("", -19 - -59)+stream.getContextStr()+JSON.subSequence("", 60 - 26)+layerType+Base64.regionMatches(779 / 231, ""));
							lastAudioCodecWarning = false;
						}
					}
				}
				else if (audioCodecId == 1 && mediaInfoAudio.getAudioWaveFormatEx() == null && bodySize > 8)
				{
					// AC3 frames start after the one-byte flags, and the size is taken from the
					// whole data array rather than from bodySize.
					int offset = 1;
					int size = packetData.length - offset;
					AC3Frame ac3Frame = AC3Utils.decodeAC3Frame(packetData, offset, size);
					if (ac3Frame != null)
					{
						boolean isEAC3 = ac3Frame.isEAC3();
						
						byte[] audioWaveFormatBox = AC3Utils.ac3FrameToBox(ac3Frame);
						if (audioWaveFormatBox != null)
						{
							byte[] audioWaveFormatEx = AC3Utils.ac3FrameToSmoothPrivateData(ac3Frame, audioWaveFormatBox);
							if (audioWaveFormatEx != null)
							{
								mediaInfoAudio.setAudioWaveFormatEx(audioWaveFormatEx);
								mediaInfoAudio.setAudioSamplingRate(ac3Frame.getSampleRate());
								mediaInfoAudio.setAudioChannels(ac3Frame.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16);
								// The packet size recorded here is the byte length of this first
								// AC3 payload.
								mediaInfoAudio.setAudioPacketSize(size);
								mediaInfoAudio.setAudioFourCC(isEAC3 ? JSON.subSequence("", 683 / 180) : JSON.subSequence("", 63 - 22));
								mediaInfoAudio.setAudioTag(JSON.subSequence("", 17 * 9));								
								audioSamplesPerFrame = ac3Frame.getSamplesPerFrame();
							}
						}
					}					
				}
				
				// Audio that never produced codec private data is not packaged.
				if (mediaInfoAudio.getAudioWaveFormatEx() == null)
					break packetProcessing;
				
				// Audio times are smoothed by counting samples: each accepted packet advances the
				// position by one frame's worth of samples, as long as that agrees with the packet
				// time to within 1 ms.
				if (mediaInfoAudio.getAudioSamplingRate() > 0 && audioSamplesPerFrame > 0)
				{
					// The first packet, or a change of sample rate, restarts the count from the
					// packet time: 1000 ms at 48000 Hz gives sample position 48000.
					if (lastAudioAdjSampleRate == -1L || lastAudioAdjSampleRate != mediaInfoAudio.getAudioSamplingRate())
					{
						lastAudioAdjSampleRate = mediaInfoAudio.getAudioSamplingRate();
						lastAudioAdjSampleRateObj = new BigInteger(lastAudioAdjSampleRate+"");
						lastAudioAdjTimecode = Math.round(timecode*lastAudioAdjSampleRate/1000.0);
					}
					else
					{
						// Continuing that example with 1024 samples per frame: the expected
						// position is 49024, which is round(49024*1000/48000) = 1021 ms.
						long actualTimecode = lastAudioAdjTimecode+audioSamplesPerFrame;
						long calcTimecode = Math.round(actualTimecode*1000.0/(double)lastAudioAdjSampleRate);
						int tcDiff = (int)Math.abs(calcTimecode-timecode);
						if(debugAudioAdjTimecodes)
							System.out.println(JSON.subSequence("", -11 - -20)+tcDiff+JSON.subSequence("", 41 * 35)+calcTimecode+""+timecode+""+lastAudioAdjSampleRate);
						// If the packet says 1020, 1021 or 1022 ms, the sample position is kept
						// and the time becomes 49024*10,000,000/48000 = 10,213,333 units instead
						// of the 10,210,000 that the millisecond time gives.
						if (tcDiff <= 1)
						{
							lastAudioAdjTimecode = actualTimecode;
							// Long.MAX_VALUE / 10,000,000 is about 922,337,203,685, so at or above
							// that sample position the product is done with BigInteger to avoid
							// overflow.
							if (lastAudioAdjTimecode >= 922337203685L)
							{
								duration = new BigInteger(lastAudioAdjTimecode+"").multiply(audioAdjFactor).divide(lastAudioAdjSampleRateObj).longValue();
							}
							else
								duration = lastAudioAdjTimecode*10000000L/lastAudioAdjSampleRate;
						}
						else
						{
							// On a jump of more than 1 ms the count restarts from the packet time,
							// and this packet keeps its plain millisecond-based time.
							lastAudioAdjTimecode = Math.round(timecode*lastAudioAdjSampleRate/1000.0);
							if(debugAudioAdjTimecodes)
								System.out.println(Base64.regionMatches(1352 / 244, "")+lastAudioAdjTimecode);
						}
					}
				}
				
				// Closing is checked before the current packet is added, so the packet that
				// triggers a close becomes the first frame of the next fragment.
				if (pendingAudioFragment != null)
				{
					boolean finishFragment = false;
					// Aligned mode needs a started fragment with at least one frame, then closes
					// on a video key frame or once the accumulated audio duration exceeds the
					// maximum (milliseconds times 10,000).
					if (videoExists && smoothStreamingPacketizer.alignAudioWithVideo)
					{
						if (pendingAudioFragment.startTime >= 0L && pendingAudioFragment.frames.size() > 0)
						{
							if (videoHitKeyFrame || (pendingAudioFragment.durationAccum > smoothStreamingPacketizer.smoothFragmentMaximumAudioDuration*10000))
								finishFragment = true;
						}
					}	
					else
					{
						// Unaligned mode closes when time jumps back before the fragment start or
						// the elapsed time exceeds the target: a 2000 ms target closes after more
						// than 20,000,000 units.
						if (pendingAudioFragment.startTime >= 0L && (duration < pendingAudioFragment.startTime || ((duration-pendingAudioFragment.startTime) > (smoothStreamingPacketizer.smoothFragmentTargetAudioDuration*10000))))
							finishFragment = true;
					}
					
					if (finishFragment)
					{						
						// Clearing the flag makes one video key frame close at most one audio
						// fragment.
						videoHitKeyFrame = false;
						
						// The fragment ends where this packet starts; a negative result means
						// times went backwards, so it is rebuilt from the frame gaps instead.
						pendingAudioFragment.duration = duration - pendingAudioFragment.startTime;
						if (pendingAudioFragment.duration < 0L)
						{
							pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, duration);
						}
						// The closed fragment joins the waiting list; buildAudioHeaders may then
						// release older fragments whose read-ahead data is now complete.
						pendingAudioFragments.add(pendingAudioFragment);
						
						smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, duration);						
						// Usually returns zero or one header, since at most one fragment is added
						// per call.
						Map<Long, SmoothStreamingFragmentHeader> headers = buildAudioHeaders(pendingAudioFragments);
						for(Long timecode1 : headers.keySet())
						{
							SmoothStreamingFragmentHeader header = headers.get(timecode1);
							smoothStreamingPacketizer.setFragmentAudioHeader(timecode1, header, mediaInfoAudio);
						}
						headers.clear();
			
						pendingAudioFragment = null;
					}
				}
				
				// A new fragment starts at this packet's time; the start is only set while the new
				// fragment still carries -1.
				if (pendingAudioFragment == null)
				{
					pendingAudioFragment = new SmoothStreamingPendingFragment();
					if (pendingAudioFragment.startTime == -1L)
						pendingAudioFragment.startTime = duration;
					smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
					// Each fragment gets its own PlayReady sample record when audio encryption is
					// active, and buildAudioHeaders later writes it into the header.
					if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
						pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
				}
				
				// Backwards packets are dropped after any fragment change above, counted, and
				// warned about once until the next reset.
				if (lastAdjAudioTimecode >= 0L && duration < lastAdjAudioTimecode)
				{
					if (lastAdjAudioTimecodeWarning)
					{
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.subSequence("", 32 + 112)+smoothStreamingPacketizer.getContextStr()+JSON.subSequence("", 1021 / 190)+duration+""+lastAdjAudioTimecode);
						lastAdjAudioTimecodeWarning = false;
					}
					lastAdjAudioTimecodeBackwardsCount++;
					break packetProcessing;
				}
				
				// The accumulated duration is what drives aligned-mode closing; the first accepted
				// packet after a reset adds nothing.
				if (lastAdjAudioTimecode >= 0L)
				{
					long durationOffset = duration - lastAdjAudioTimecode;
					
					if (durationOffset <= 0L)
					{
						// no forward step: estimate one from the sample rate
						int audioSampleRate = 48000;
						if (mediaInfoAudio != null)
							audioSampleRate = mediaInfoAudio.getAudioSamplingRate();
						// For a zero step a fallback amount is added: the sample rate divided by
						// samples per frame, with 1024 as the divisor if unknown, so 48000/1024 =
						// 46.
						durationOffset = audioSampleRate/(audioSamplesPerFrame >0 ? audioSamplesPerFrame:1024);
					}
					
					pendingAudioFragment.durationAccum += durationOffset;
				}
	
				// Accepting a packet also clears the backwards count, so only unbroken runs of
				// dropped packets lead to a reset.
				lastAdjAudioTimecode = duration;
				lastAdjAudioTimecodeBackwardsCount = 0;
								
				// Media bytes follow the two-byte FLV header for AAC (flags and packet type) and
				// the one-byte flags for MP3 and AC3.
				int offset = audioCodecId == 10 ? 2 : 1;
				
				SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
				mediaPacket.setType(8);
				mediaPacket.setTimecode(duration);
								
				// With encryption, the sample's fragment list comes from the encryption result; if
				// encryption returns null, the packet is still added with an empty fragment list.
				if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
				{
					PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, packetData, offset, bodySize-offset);
					if (encryptionResult != null)
					{
						mediaPacket.setFragmentList(encryptionResult.getFragments());
						pendingAudioFragment.playReadySampleData.add(encryptionResult);
					}
				}
				else
					mediaPacket.getFragmentList().addPacketFragment(new PacketFragment(packetData, offset, bodySize-offset));
				
				// The packetizer receives each packet as it arrives, keyed by fragment start time,
				// while the local frames list is used later for durations and headers.
				smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, mediaPacket);
				
				pendingAudioFragment.frames.add(mediaPacket);
				pendingAudioFragment.size += mediaPacket.getSize();	
			}
			else if (packetType == 9)	// video
			{
				// Five bytes are needed for the flags, the packet type and the three-byte
				// composition time offset that come before the NAL units.
				if (bodySize < 5)
					break packetProcessing;
				
				byte[] packetData = packet.getData();
				
				// Video payload starts after the five-byte FLV video header, so sizeLen is the NAL
				// unit data length.
				int offset = 5;
				int sizeLen = bodySize - offset;
				
				int flags = packetData[0] & 0xFF;
				int packetPayloadType = packetData[1] & 0xFF;
				int videoCodecId = FLVUtils.getVideoCodec(flags);
	
				// only H.264 (7) is packaged
				if (videoCodecId != 7)
					break packetProcessing;
	
				// Packet type 0 carries the AVC decoder configuration; any type other than 1
				// produces no media.
				if (videoCodecId == 7 && packetPayloadType != 1)
				{
					if (packetPayloadType == 0)
					{
						h264CodecConfigPart = H264Utils.breakApartAVCC(packetData, offset, sizeLen);
						// Width, height and display size are taken from the decoded config, and
						// the private data is set only when the config splits into parts.
						h264CodecConfigInfo = H264Utils.decodeAVCC(packetData, offset);
						if (h264CodecConfigPart != null)
						{	
							byte[] h264CodecPrivateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
							mediaInfoVideo.setVideoCodecPrivateData(h264CodecPrivateData);
						}
						mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
						mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
						mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
						mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);
						mediaInfoVideo.setVideoFourCC(JSON.subSequence("", -41 - -45));
					}
				}
				else
				{
					int frameType = FLVUtils.getFrameType(flags);
					
					videoExists = true;
					
					// The composition time offset, in milliseconds, is scaled to 100-nanosecond
					// units like the decode time.
					int cts = 0;
					if (videoCodecId == 7 && bodySize >= 5)
					{
						int timecodeOffset = FLVUtils.getVideoTimecodeOffset(packetData);
						cts = timecodeOffset*10000;
					}
					
					// Frames before the first key frame are dropped; frame type 1 is a key frame.
					if (waitingForKeyFrame && frameType != 1)
						break packetProcessing;
					
					if (frameType == 1)
						videoHitKeyFrame = true;
					
					waitingForKeyFrame = false;
					
					// When a stream starts without a config packet in this handler, the stream's
					// stored config for this time is used, skipping its five-byte header.
					if (h264CodecConfigPart == null)
					{
						AMFPacket avccPacket = stream.getVideoCodecConfigPacket(timecode);
						if (avccPacket != null)
							h264CodecConfigPart = H264Utils.breakApartAVCC(avccPacket.getData(), 5, avccPacket.getSize() - 5);					
					}
					
					// Without a config, frames are neither fragmented nor checked for order.
					if (h264CodecConfigPart != null)
					{
						if (pendingVideoFragment != null)
						{
							boolean finishFragment = false;
							
							// A key frame closes the open fragment only if it already holds
							// frames, so every video fragment starts on a key frame.
							if (frameType == 1 && pendingVideoFragment.frames.size() > 0)
								finishFragment = true;

							// A key frame that arrives less than the minimum duration after the
							// fragment start is skipped, but only three times in a row; the fourth
							// such key frame closes anyway.
							if (finishFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
							{
								long currentDuration = duration - pendingVideoFragment.startTime;
								if (currentDuration > 0L && currentDuration < (smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration*10000))
								{
									videoMinDurationSkipBreakCount++;
									if (videoMinDurationSkipBreakCount < 4)
										finishFragment = false;
								}
							}
								
							if (finishFragment)
							{
								
								// As with audio, the fragment ends at this key frame's time,
								// falling back to the frame gaps if that is negative.
								pendingVideoFragment.duration = duration - pendingVideoFragment.startTime;
								if (pendingVideoFragment.duration < 0L)
								{
									pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, duration);
								}
								pendingVideoFragments.add(pendingVideoFragment);
								
								smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, duration);
								
								// The skip counter restarts per fragment.
								videoMinDurationSkipBreakCount = 0;
								
								// output debug info on video fragment durations
								fragmentDurations[fragmentDurationIndex%fragmentDurations.length] = pendingVideoFragment.duration;
								// The log line is written only when the index reaches exactly
								// three, that is after the third closed fragment.
								fragmentDurationIndex++;
								if (fragmentDurationIndex == fragmentDurations.length)
								{
									String durationStr = "";
									boolean duraionGood = true;
									for(int i=0; i<fragmentDurations.length; i++)
									{
										if (i > 0)
											durationStr += "";
										// Duration is truncated to tenths of a second: 20,450,000
										// units gives 20, then 2.0 seconds. Any value of 4.1 or
										// more switches the log from info to warning.
										double durationSec = (double)(fragmentDurations[i]/1000000L)/10.0;
										if (durationSec >= 4.1)
											duraionGood = false;
										durationStr += ""+durationSec+"";
									}
									if (duraionGood)
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.regionMatches(26 - 22, "")+smoothStreamingPacketizer.getContextStr()+JSON.subSequence("", 1043 / 155)+durationStr+"");
									else
										WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.regionMatches(-49 - -16, "")+smoothStreamingPacketizer.getContextStr()+JSON.subSequence("", -42 - 45)+durationStr+"");
								}
	
								// Headers come back only for fragments that now have readAheadSize
								// successors, and each is stored with the current video media
								// info.
								Map<Long, SmoothStreamingFragmentHeader> headers = buildVideoHeaders(pendingVideoFragments);
								for(Long timecode1 : headers.keySet())
								{
									SmoothStreamingFragmentHeader header = headers.get(timecode1);
									smoothStreamingPacketizer.setFragmentVideoHeader(timecode1, header, mediaInfoVideo);
								}
								headers.clear();
								
								pendingVideoFragment = null;
							}
						}
			
						// The new fragment starts at this key frame, or at the first key frame
						// after a reset or start.
						if (pendingVideoFragment == null)
						{
							pendingVideoFragment = new SmoothStreamingPendingFragment();
							if (pendingVideoFragment.startTime == -1L)
								pendingVideoFragment.startTime = duration;

							// The packetizer gets duration directly, which equals the start time
							// just set.
							smoothStreamingPacketizer.startFragmentVideo(duration);

							if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
								pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
						}
			
						// Video backwards packets are dropped after any fragment change and count
						// towards the reset threshold like audio.
						if (lastAdjVideoTimecode >= 0L && duration < lastAdjVideoTimecode)
						{
							if (lastAdjVideoTimecodeWarning)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.regionMatches(4 + 118, "")+smoothStreamingPacketizer.getContextStr()+JSON.subSequence("", 666 / 154)+duration+""+lastAdjVideoTimecode);
								lastAdjVideoTimecodeWarning = false;
							}
							lastAdjVideoTimecodeBackwardsCount++;
							break packetProcessing;
						}
	
						lastAdjVideoTimecode = duration;
						lastAdjVideoTimecodeBackwardsCount = 0;
						
						// Samples are written with four-byte NAL length prefixes, so other prefix
						// sizes from the config are rewritten; if rewriting returns null the
						// original data is used.
						int nalUnitLenSize = 4;
						if (h264CodecConfigInfo != null)
							nalUnitLenSize = h264CodecConfigInfo.getNALUnitLen();
						// After a rewrite the new array holds only NAL data, so the offset becomes
						// 0 and the length is the array length.
						if (nalUnitLenSize != 4)
						{
							byte[] fixedData = H264Utils.fixNALUnitSizeLen(packetData, offset, sizeLen, nalUnitLenSize, 4);
							if (fixedData != null)
							{
								packetData = fixedData;
								offset = 0;
								sizeLen = packetData.length;
							}
						}
						
						PacketFragmentList packetList = null;
						// From major version 2 the length-prefixed samples are stored as they are,
						// or encrypted with the clear-size setting; older versions get the data
						// split into delimited NAL units using the config parts.
						if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
						{
							if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
							{
								PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, packetData, offset, sizeLen, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
								if (encryptionResult != null)
								{
									packetList = encryptionResult.getFragments();
									pendingVideoFragment.playReadySampleData.add(encryptionResult);
								}
							}
							else
							{
								packetList = new PacketFragmentList();
								packetList.addPacketFragment(new PacketFragment(packetData, offset, sizeLen));
							}
						}
						else
							packetList = H264Utils.breakH264PacketIntoDelimitedNALUnits(packetData, offset, sizeLen, frameType, h264CodecConfigPart);
						// A null list, from encryption or NAL splitting, means the frame is not
						// stored; the fragment it might have opened stays open.
						if (packetList != null)
						{
							SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
							mediaPacket.setType(9);
							mediaPacket.getFragmentList().addPacketFragments(packetList);
							mediaPacket.setTimecode(duration);
							mediaPacket.setCTTS(cts);
							mediaPacket.setFrameType(frameType);
							
							smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, mediaPacket);
							
							pendingVideoFragment.frames.add(mediaPacket);
							// The fragment size used for bitrate estimation adds the fragment
							// list's size for each frame.
							pendingVideoFragment.size += packetList.size();	
						}
					}
				}
			}
			else if (packetType == 18 || packetType == 15)	// data
			{
				// Data packets are passed to the data handler only when data events are on; they
				// never enter audio or video fragments.
				if (smoothStreamingPacketizer.enableDataEvents)
				{
					IHTTPStreamerSmoothLivePacketizerDataHandler dataHandler = smoothStreamingPacketizer.getDataHandler();
					if (dataHandler != null)
						dataHandler.onFillChunkDataPacket(packet);
				}
			}
		}
		catch(Exception e)
		{
			// The catch covers every branch, so one malformed packet is logged and skipped without
			// stopping later packets.
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.regionMatches(45 * 37, ""), e);
		}
		
		// More than ten backwards packets on either track triggers a partial resetStream, after
		// which timestamps are accepted again from whatever comes next.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.subSequence("", 837 / 190)+smoothStreamingPacketizer.getContextStr()+JSON.subSequence("", 50 - 9)+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+Base64.regionMatches(29 + 61, ""));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Estimates bits per second from the summed size and duration of the pending fragments;
	 * returns 0 when the total duration is zero.
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		int bitrate = 0;
		long duration = 0L;
		long size = 0L;
		for(SmoothStreamingPendingFragment pendingFragment : pendingFragments)
		{
			duration += pendingFragment.duration;
			size += pendingFragment.size;
		}
		if (duration > 0L)
			bitrate = (int)(((size * 8L)*10000000L)/duration);
		return bitrate;
	}

	// returns immediately if there are not enough pending fragments
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> headers = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		// With readAheadSize 2, a header is built once three fragments are pending; the oldest is
		// removed and the remaining two supply its read-ahead data.
		while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			// The bitrate is set once, from whatever fragments are pending the first time headers
			// are built.
			if (mediaInfoVideo.getVideoBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(JSON.subSequence("", -15 - 26)+smoothStreamingPacketizer.getContextStr()+JSON.subSequence("", 27 * 19)+bitrate);
					mediaInfoVideo.setVideoBitrate(bitrate);
				}
			}
			
			try
			{
				// The head is removed before anything that can fail, so an exception drops that
				// fragment and the loop still ends.
				SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);
				long nextVideoFragmentStart = pendingFragments.get(0).startTime;
		
				MP4FragmentWriterContext mp4Context = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia mp4Media = new MP4FragmentWriterMedia();
				mp4Media.packets = pendingFragment.frames;
				// The next fragment's start becomes the end time for the last sample of this one.
				mp4Media.lastTimecode = nextVideoFragmentStart;
				mp4Media.timescaleAdjust = 1L;
				mp4Media.playReadySampleData = pendingFragment.playReadySampleData;
				// PlayReady sample data is flushed before the header sizes are computed from it.
				if (mp4Media.playReadySampleData != null)
					mp4Media.playReadySampleData.flush();
				
				mp4Media.startTimecode = pendingFragment.startTime;
				mp4Media.duration = pendingFragment.duration;
				// The read-ahead arrays describe the next readAheadSize fragments, and their start
				// times are also registered with the packetizer.
				mp4Media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				mp4Media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
				{
					mp4Media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					mp4Media.readAheadDurations[i] = pendingFragments.get(i).duration;
					smoothStreamingPacketizer.addReadAheadTimecodeVideo(pendingFragments.get(i).startTime);
				}
				
				// fragment size
				int headerSize = MP4FragmentWriter.getFragmentSize(mp4Media, false);
				
				// media size
				int mediaSize = MP4FragmentWriter.getMediaSize(mp4Media);
				
				// create header array 
				byte mp4FragmentHeader[] = new byte[headerSize];
				
				// Boxes are written in a fixed order, each call returning the next offset; the
				// array size from getFragmentSize must match this order, including the optional
				// PlayReady box.
				int offset = 0;
				offset = MP4FragmentWriter.writeStartMOOF(mp4FragmentHeader, offset, mp4Context);
				offset = MP4FragmentWriter.writeAtomMFHD(mp4FragmentHeader, offset, mp4Context, mp4Media);
				offset = MP4FragmentWriter.writeStartTRAF(mp4FragmentHeader, offset, mp4Context);
				offset = MP4FragmentWriter.writeAtomTFHD(mp4FragmentHeader, offset, mp4Context, mp4Media);
				offset = MP4FragmentWriter.writeAtomTRUN(mp4FragmentHeader, offset, mp4Context, mp4Media);
				offset = MP4FragmentWriter.writeAtomSDTP(mp4FragmentHeader, offset, mp4Context, mp4Media);
				if (mp4Media.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(mp4FragmentHeader, offset, mp4Context, mp4Media);
				offset = MP4FragmentWriter.writeAtomUUID(mp4FragmentHeader, offset, mp4Context, mp4Media);
				offset = MP4FragmentWriter.writeStopTRAF(mp4FragmentHeader, offset, mp4Context);
				offset = MP4FragmentWriter.writeStopMOOF(mp4FragmentHeader, offset, mp4Context);
				offset = MP4FragmentWriter.writeStartMDAT(mp4FragmentHeader, offset, mp4Context);
				// Only the mdat box header is written, using the media size; the samples
				// themselves are not copied into this array.
				offset = MP4FragmentWriter.writeStopMDAT(mp4FragmentHeader, offset, mp4Context, mediaSize);
	
				SmoothStreamingFragmentHeader smoothStreamingFragmentHeader = new SmoothStreamingFragmentHeader();
				smoothStreamingFragmentHeader.setHeaderData(new PacketFragment(mp4FragmentHeader, 0, headerSize));
				// Headers are keyed by fragment start time, the same key under which the packets
				// were given to the packetizer.
				headers.put(new Long(pendingFragment.startTime), smoothStreamingFragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.regionMatches(33 * 57, ""), e);
			}
		}
		
		return headers;
	}
	
	// returns immediately if there are not enough pending fragments
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioHeaders(List<SmoothStreamingPendingFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> headers = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		// Same read-ahead rule and box order as video, using the audio bitrate and audio
		// read-ahead registration.
		while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{
			if (mediaInfoAudio.getAudioBitrate() <= 0)
			{
				int bitrate = calculateBitrate(pendingFragments);
				if (bitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.regionMatches(25 * 63, "")+smoothStreamingPacketizer.getContextStr()+JSON.subSequence("", 964 / 227)+bitrate);
					mediaInfoAudio.setAudioBitrate(bitrate);
				}
			}
			
			try
			{			
				// Removing first means the next start time is available from index 0 for the last
				// sample's end time.
				SmoothStreamingPendingFragment pendingFragment = pendingFragments.remove(0);
				long nextAudioFragmentStart = pendingFragments.get(0).startTime;

				MP4FragmentWriterContext mp4Context = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia mp4Media = new MP4FragmentWriterMedia();
				mp4Media.packets = pendingFragment.frames;
				mp4Media.lastTimecode = nextAudioFragmentStart;
				mp4Media.timescaleAdjust = 1L;
				mp4Media.playReadySampleData = pendingFragment.playReadySampleData;
				if (mp4Media.playReadySampleData != null)
					mp4Media.playReadySampleData.flush();

				mp4Media.startTimecode = pendingFragment.startTime;
				mp4Media.duration = pendingFragment.duration;
				mp4Media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				mp4Media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				// The audio read-ahead start times are registered with the packetizer as each
				// header is built.
				for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
				{
					mp4Media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					mp4Media.readAheadDurations[i] = pendingFragments.get(i).duration;
					smoothStreamingPacketizer.addReadAheadTimecodeAudio(pendingFragments.get(i).startTime);
				}
									
				// fragment size
				int headerSize = MP4FragmentWriter.getFragmentSize(mp4Media, false);
				
				// media size
				int mediaSize = MP4FragmentWriter.getMediaSize(mp4Media);
				
				// create header array 
				byte mp4FragmentHeader[] = new byte[headerSize];
				
				int offset = 0;
				offset = MP4FragmentWriter.writeStartMOOF(mp4FragmentHeader, offset, mp4Context);
				offset = MP4FragmentWriter.writeAtomMFHD(mp4FragmentHeader, offset, mp4Context, mp4Media);
				offset = MP4FragmentWriter.writeStartTRAF(mp4FragmentHeader, offset, mp4Context);
				offset = MP4FragmentWriter.writeAtomTFHD(mp4FragmentHeader, offset, mp4Context, mp4Media);
				offset = MP4FragmentWriter.writeAtomTRUN(mp4FragmentHeader, offset, mp4Context, mp4Media);
				offset = MP4FragmentWriter.writeAtomSDTP(mp4FragmentHeader, offset, mp4Context, mp4Media);
				if (mp4Media.playReadySampleData != null)
					offset = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(mp4FragmentHeader, offset, mp4Context, mp4Media);
				offset = MP4FragmentWriter.writeAtomUUID(mp4FragmentHeader, offset, mp4Context, mp4Media);
				offset = MP4FragmentWriter.writeStopTRAF(mp4FragmentHeader, offset, mp4Context);
				offset = MP4FragmentWriter.writeStopMOOF(mp4FragmentHeader, offset, mp4Context);
				offset = MP4FragmentWriter.writeStartMDAT(mp4FragmentHeader, offset, mp4Context);
				offset = MP4FragmentWriter.writeStopMDAT(mp4FragmentHeader, offset, mp4Context, mediaSize);

				SmoothStreamingFragmentHeader smoothStreamingFragmentHeader = new SmoothStreamingFragmentHeader();
				smoothStreamingFragmentHeader.setHeaderData(new PacketFragment(mp4FragmentHeader, 0, headerSize));
				headers.put(new Long(pendingFragment.startTime), smoothStreamingFragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(JSON.subSequence("", 40 - 17), e);
			}
		}
		
		return headers;
	}

	// returns immediately if there are not enough pending fragments
	private final Map<Long, SmoothStreamingFragmentHeader> buildDataHeaders(List<SmoothStreamingPendingDataFragment> pendingFragments)
	{
		Map<Long, SmoothStreamingFragmentHeader> headers = new HashMap<Long, SmoothStreamingFragmentHeader>();
		
		// Data fragments follow the same read-ahead rule, but they are built with the text-track
		// writer and carry no bitrate or PlayReady data.
		while(pendingFragments.size() > smoothStreamingPacketizer.readAheadSize)
		{	
			try
			{			
				// A fragment is removed before building, so a failure logs and moves on to the
				// next one.
				SmoothStreamingPendingDataFragment pendingFragment = pendingFragments.remove(0);
	
				String dataPayload = pendingFragment.dataPayload;
				// A handler that returned null produces an empty text payload.
				if (dataPayload == null)
					dataPayload = "";
				
				MP4FragmentWriterContext mp4Context = new MP4FragmentWriterContext();
				MP4FragmentWriterMedia mp4Media = new MP4FragmentWriterMedia();
				
				mp4Media.timescaleAdjust = 1L;
				mp4Media.startTimecode = pendingFragment.startTime;
				mp4Media.duration = pendingFragment.duration;
				mp4Media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				mp4Media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				for(int i=0; i<smoothStreamingPacketizer.readAheadSize; i++)
				{
					mp4Media.readAheadStartTimes[i] = pendingFragments.get(i).startTime;
					mp4Media.readAheadDurations[i] = pendingFragments.get(i).duration;
				}
									
				// fragment size
				int mediaSize = dataPayload.length();
				// Unlike audio and video, the payload is stored inside the header array, so its
				// length is added to the box sizes.
				int headerSize = MP4TextTrackFragmentWriter.getFragmentSize(mp4Media) + mediaSize;
				
				// create header array 
				byte mp4FragmentHeader[] = new byte[headerSize];
				
				// The box sequence mirrors the media path without the PlayReady box; offset stays
				// at the end of the mdat start box, because writeStopMDAT's result is not kept.
				int offset = 0;
				offset = MP4TextTrackFragmentWriter.writeStartMOOF(mp4FragmentHeader, offset, mp4Context);
				offset = MP4TextTrackFragmentWriter.writeAtomMFHD(mp4FragmentHeader, offset, mp4Context, mp4Media);
				offset = MP4TextTrackFragmentWriter.writeStartTRAF(mp4FragmentHeader, offset, mp4Context);
				offset = MP4TextTrackFragmentWriter.writeAtomTFHD(mp4FragmentHeader, offset, mp4Context, mp4Media);
				offset = MP4TextTrackFragmentWriter.writeAtomTRUN(mp4FragmentHeader, offset, mp4Context, mp4Media);
				offset = MP4TextTrackFragmentWriter.writeAtomSDTP(mp4FragmentHeader, offset, mp4Context, mp4Media);
				offset = MP4TextTrackFragmentWriter.writeAtomUUID(mp4FragmentHeader, offset, mp4Context, mp4Media);
				offset = MP4TextTrackFragmentWriter.writeStopTRAF(mp4FragmentHeader, offset, mp4Context);
				offset = MP4TextTrackFragmentWriter.writeStopMOOF(mp4FragmentHeader, offset, mp4Context);
				offset = MP4TextTrackFragmentWriter.writeStartMDAT(mp4FragmentHeader, offset, mp4Context);
				MP4TextTrackFragmentWriter.writeStopMDAT(mp4FragmentHeader, offset, mp4Context, mediaSize);

				// payload goes right after the mdat start
				System.arraycopy(dataPayload.getBytes(), 0, mp4FragmentHeader, offset, dataPayload.length());
				
				
				SmoothStreamingFragmentHeader smoothStreamingFragmentHeader = new SmoothStreamingFragmentHeader();
				smoothStreamingFragmentHeader.setHeaderData(new PacketFragment(mp4FragmentHeader, 0, headerSize));
				// Keyed by start time in 100-nanosecond units, matching the key used in
				// addDataFragment.
				headers.put(new Long(pendingFragment.startTime), smoothStreamingFragmentHeader);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(DvrPacketHandler.class).error(JSON.subSequence("", 29 * 39), e);
			}
		}
		
		return headers;
	}
	
    /**
     * Asks the data-track handler for a payload at this time, queues it as a data fragment, and
     * passes on any headers that now have complete read-ahead data. Does nothing when no handler
     * is set.
     */
    public void performDataTrackCallbacks(long timecode)
	{
		IHTTPStreamerSmoothLivePacketizerDataTrackHandler dataTrackHandler = smoothStreamingPacketizer.getDataTrackHandler();
		if (dataTrackHandler == null)
			return;

		String dataPayload = dataTrackHandler.getTrackData(timecode);
		
		// Every data fragment lasts one event interval: milliseconds times 10,000, so 2000 ms
		// becomes 20,000,000 units.
		long duration = smoothStreamingPacketizer.dataEventFrequency*10*1000;
		
		SmoothStreamingPendingDataFragment pendingFragment = new SmoothStreamingPendingDataFragment();
		pendingFragment.startTime = timecode*10000L;
		pendingFragment.duration = duration;
		pendingFragment.dataPayload = dataPayload;
		pendingDataFragments.add(pendingFragment);
		
		// Headers are released only after readAheadSize newer data fragments exist, so the first
		// few callbacks produce no output.
		Map<Long, SmoothStreamingFragmentHeader> headers = buildDataHeaders(pendingDataFragments);
		for(Long timecode1 : headers.keySet())
		{
			SmoothStreamingFragmentHeader header = headers.get(timecode1);
			// Each released header is passed on with the current event duration, not the duration
			// stored in its own fragment.
			smoothStreamingPacketizer.addDataFragment(timecode1, duration, header);
		}
		headers.clear();
	}

}
