/*
 * Streams a live source to one client. Each play pass takes the source stream's buffered packets
 * that come after lastSeq, rebases their timecodes so the first packet sent is at zero, and writes
 * them through StreamUtils.packetOutput between burst start and end markers. Before the first key
 * frame goes out, a pass can wait for the buffer to fill, choose an instant-on start point, and
 * send metadata, codec configuration and a key frame. LiveTracker records stored on the client's
 * write listener let later passes estimate how far behind the client is and drop audio or classes
 * of video frames. switchName queues a LivePlayerSwitch that later passes turn into a cut to
 * another stream, and reset and close rewind the shared position under lock.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Play passes read and write the fields below while holding lock. setName does not take the lock,
 * and switchName hands its request over through the atomic reference.
 */
public class LivePlayer implements ILivePlayer {
	/**
	 * Timing samples for the optional per-packet log. Each StartTime/StartTC pair ties a
	 * wall-clock time to a stream timecode, so later packets can be compared with the moment they
	 * would be due. init creates it only when its property or debug logging is on.
	 */
	private class PacketTimecodeDebug {
		long videoStartTime = -1;
		long videoStartTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;
		long audioStartTime = -1;
		long audioStartTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;
		long lastLoopTime = -1;
	}

	/**
	 * Record of one play pass's output: the first and last absolute timecodes written and the
	 * total bytes. It is stored on the client's pending write tracker. Later passes read it back
	 * from the last completed tracker to estimate how much of that pass the client has received.
	 * trackerSeq orders the records so passes sent before the first key frame can be ignored.
	 */
	protected class LiveTracker {
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
		
		public LiveTracker() {
			// Numbers come from the outer player's counter, so they are per player and rise by one
			// per record. Records are only created inside playAllInternal while lock is held.
			this.trackerSeq = ++trackerSeqSource;
		}
	}
	/**
	 * Counter behind LiveTracker.trackerSeq. It is never reset, so sequence numbers keep rising
	 * across resets.
	 */
	protected long trackerSeqSource = 0;
	protected IMediaStreamPlay stream = null;
	
	/**
	 * Scratch buffer passed to packetOutput. checkWorkBuffer grows it to the client's send chunk
	 * size and never shrinks it.
	 */
	protected byte[] workBuffer = null;
	
	protected boolean isDebugLog = false;
	
	/**
	 * Sequence number of the last buffered packet a pass went through, whether or not it was sent.
	 * The next pass resumes at the packet after it, and -1 means start at the head of the buffer
	 * or at the instant-on point.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;
	/**
	 * Absolute timecode of the first audio, video or data packet handled. Later timecodes are sent
	 * relative to it, so the client sees playback start at 0, unless sendOriginalTimecodes is set.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	/**
	 * True until the first pass that writes a packet. That pass puts metadata and a key frame in
	 * front of it. While it is true, buffer-fill waiting and instant-on start selection are also
	 * active.
	 */
	protected boolean sendFirstKeyFrame = true;
	/**
	 * Makes the next pass query client capabilities once. The pass then clears it, and
	 * resetInternal sets it again.
	 */
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	/**
	 * sentPlayStart makes play start go out only once per reset. sendPlayStop records that a play
	 * start has been sent and still needs a matching stop.
	 */
	protected boolean sentPlayStart = false;
	protected boolean sendPlayStop = false;
	/**
	 * Set by playAll after a switch, so the next packet written is preceded by a play-switch
	 * notice and the new stream's metadata.
	 */
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;
	/**
	 * While set, video frames that are not key frames are skipped. The first key frame that passes
	 * the filter clears it.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * Lag computed on the last pass, exposed through getLastTimecodeOffset. It is 0 when no
	 * tracker was usable.
	 */
	protected long lastTCOffset = 0;
	/**
	 * Video filter chosen on the previous pass, used to log only when it changes. 7 passes every
	 * frame, 3 drops disposable frames, 1 keeps key frames only and 0 drops all video.
	 */
	protected int lastTCFilter = 7;
	protected LiveTracker lastSentLiveTracker = null;
	/**
	 * Span of buffered media that the instant-on start point reached back over. It is subtracted
	 * from the measured lag, so deliberately sent backlog is not counted as the client falling
	 * behind.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * trackerSeq of the record made on the first-key-frame pass. Records with a lower number are
	 * ignored when measuring lag.
	 */
	protected long trackerStartSeq = -1;
	protected boolean sendStreamNotFound = true;
	/**
	 * When waitForBufferFill is on, the first key frame is held back until the buffer spans the
	 * buffer time or the wait times out. waitForBufferKeyFrame makes the wait also cover the case
	 * where no key frame exists yet.
	 */
	protected boolean waitForBufferFill = true;
	protected boolean waitForBufferKeyFrame = false;
	/**
	 * Wall-clock time of the first pass that began waiting for the buffer to fill, or -1 before
	 * that.
	 */
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Upper bound on the buffer-fill wait. The wait uses the smaller of this and the stream's
	 * buffer time.
	 */
	protected int maximumLiveLatency = 8000;
	protected boolean disableLowBandwidthThrottling = false;
	/**
	 * instantOn starts the first pass about one buffer time behind the newest packet rather than
	 * at the next unsent one. instantOnBufferTime, when positive, is the least span to reach back
	 * with enhanced seek.
	 */
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	/**
	 * Lag thresholds in timecode units. Past 500 disposable frames are dropped, past 1500 only key
	 * frames are sent, past 3000 no video is sent, and audio is dropped past behindDropAudio.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;
	/**
	 * Receive flags seen on the previous pass. A change triggers a key-frame wait for video, or a
	 * seek notice and an empty audio packet for audio.
	 */
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;
	/**
	 * Play range from setName. A playLen of 0 selects single-key-frame mode, and a positive
	 * playLen ends playback once a sent timecode reaches it.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;
	/**
	 * Once set, every play pass returns 0 until resetInternal clears it.
	 */
	protected boolean playlistEnd = false;
	/**
	 * Records that some pass found the buffer empty. Instant-on then applies only if
	 * waitForBufferFill is also on.
	 */
	protected boolean bufferEmptyOnce = false;
	
	/**
	 * Monitor held by every play pass and by reset and close.
	 */
	protected Object lock = new Object();
	
	/**
	 * Pending stream switch from switchName. Play passes read it, and playAll clears it once the
	 * cut has been made.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	
	/**
	 * When true, absolute packet timecodes are sent unchanged. It is also forced on when the
	 * client reports live repeater capabilities.
	 */
	protected boolean sendOriginalTimecodes = false;
	
	/**
	 * packetsSent counts packetOutput calls. Each pass copies it into startPacketsSent first, so
	 * equal values mean the pass has written nothing yet, and a difference at the end means a
	 * burst end is due.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	
	/**
	 * Passed to StreamUtils.packetOutput. After enough samples it is recomputed from the running
	 * average packet size.
	 */
	protected boolean referenceWrite = true;
	/**
	 * Ring of the last 8 payload sizes. avgPacketSizeTotal holds their sum and avgPacketSizeCount
	 * picks the slot to overwrite.
	 */
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	protected int referenceWritePacketSizeThreshold = 500;
	/**
	 * When false, isBurstCapable keeps its current value instead of being re-queried from the
	 * client.
	 */
	private boolean checkBurstCapable=true;
	
	private PacketTimecodeDebug timecodeDebug = null;
	
	public LivePlayer(IMediaStreamPlay stream) {
		this.stream = stream;
	}
	
	/**
	 * The monitor that play passes, reset and close synchronize on.
	 */
	public Object getLock() {
		return lock;
	}

	/**
	 * A pass already running keeps the monitor it entered with, so a new lock only applies to
	 * later passes.
	 */
	public void setLock(Object lock) {
		this.lock = lock;
	}

	/**
	 * True only when the stream has a client and that client's version test against an empty
	 * version list returns a non-negative result. With no client it is false.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return (client.testFlashVersion(new int[] {}) >= 0);
		return false;
	}

	/**
	 * Uses the same client version test as isEnhancedSeekCapable, so both flags agree whenever
	 * both are refreshed.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return (client.testFlashVersion(new int[] {}) >= 0);
		return false;
	}
	
	/**
	 * Writes the stream's burst-start marker, but only for burst-capable clients. Protocol id 4
	 * outputs go through the stream's session wrapper; others get the raw bytes. Any exception
	 * from the write is discarded, so the pass continues.
	 */
	protected void sendBurstStart(OutputStream outStream,IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstStartStopPacket = stream.getBurstStartStop(true);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outStream) == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(outStream).wrapWrite(outStream, burstStartStopPacket, 0, burstStartStopPacket.length);
				}
				else
				{
					outStream.write(burstStartStopPacket);
				}
			}
			catch (Exception e)
			{

			}
		}
	}
	
	/**
	 * Mirror of sendBurstStart with the end marker. playAll and playKeyFrame call it once per
	 * pass, only when the pass wrote at least one packet.
	 */
	protected void sendBurstEnd(OutputStream outStream,IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstStartStopPacket = stream.getBurstStartStop(false);
			try
			{
				if (IFasterByteArrayOutputStream.getProtocol(outStream) == 4)
				{
					IFasterByteArrayOutputStream.getWOWZSession(outStream).wrapWrite(outStream, burstStartStopPacket, 0, burstStartStopPacket.length);
				}
				else
				{
					outStream.write(burstStartStopPacket);
				}
			}
			catch (Exception e)
			{

			}
		}
	}
	
	/**
	 * Counts each packet. When it is the first packet of the current pass it writes the
	 * burst-start marker first, so every pass that outputs anything is opened exactly once. The
	 * return value is the byte count from StreamUtils.packetOutput.
	 */
	protected int packetOutput(OutputStream outStream, IMediaStream stream, AMFPacket amfPacket, long timecode, AMFObj amfObj, byte workBuffer[], int sendChunkSize)
	{
		if (startPacketsSent == packetsSent)
			sendBurstStart(outStream, stream);
		packetsSent++;
		return StreamUtils.packetOutput(outStream, stream, amfPacket, timecode, amfObj, workBuffer, sendChunkSize,referenceWrite);
	}
	
	
	
	/**
	 * Writes a cut to another stream at one timecode. In order, it sends an empty audio packet, a
	 * codec header for codec ids 7 and 12, play status 1, play start and the empty audio packet
	 * again. Then come the seek message with the stream-start packet, and finally a header, the
	 * key frame and the data packet. The client and chunk size come from the stream argument, not
	 * from this player's parent. packetCounts gains the header and key-frame bytes, and the return
	 * value is the total bytes written.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream outStream, AMFObj audioAmfObj, AMFObj videoAmfObj, AMFObj dataAmfObj, long packetCounts[], long timecode, byte videoCodec, AMFPacket streamStartPacket, AMFPacket dataPacket, AMFPacket keyFramePacket) {
		AMFPacket audioKeyFramePacket,videoKeyFramePacket;
		int totalLen = 0;
		
		Client client = (Client)stream.getClient();
		int sendChunkSize = client.getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		// The audio packet has no payload, so each time it is written it adds one packet but zero
		// bytes to the counts.
		audioKeyFramePacket = new AMFPacket(8, stream.getSrc(), 0);
		if (audioKeyFramePacket != null) {
			// packet counts: [0]/[1] audio bytes/packets, [2]/[3] video bytes/packets
			packetCounts[0] += 0;
			packetCounts[1] += 1;
			totalLen += packetOutput(outStream, stream, audioKeyFramePacket, timecode, audioAmfObj, workBuffer, sendChunkSize);
			audioAmfObj.setNew(true);
		}
		videoKeyFramePacket = null;
		// The low nibble of videoCodec selects the codec. The 5-byte packet puts frame type 1 in
		// the high nibble and the codec in the low nibble, so codec 7 gives a first byte of 0x17.
		if ((videoCodec & 0x0f) == 7 || (videoCodec & 0x0f) == 12) {
			videoKeyFramePacket = new AMFPacket(9, stream.getSrc(), 5);
			if (videoKeyFramePacket != null) {
				byte packetBuffer[] = new byte[5];
				packetBuffer[0] = (byte)(0x10 + (byte)(videoCodec & 0x0f));
				packetBuffer[1] = 0x02;
				packetBuffer[2] = 0;
				packetBuffer[3] = 0;
				packetBuffer[4] = 0;
				videoKeyFramePacket.addData(packetBuffer, 0, packetBuffer.length);
			}
		}
		if (videoKeyFramePacket != null) {
			packetCounts[2] += videoKeyFramePacket.getSize();
			packetCounts[3] += 1;
			totalLen += packetOutput(outStream, stream, videoKeyFramePacket, timecode, videoAmfObj, workBuffer, sendChunkSize);
			videoAmfObj.setNew(true);
		}

		//switch start
		totalLen += stream.sendPlayStatus(outStream, timecode, 1, 0.0, 0.0);
		totalLen += stream.sendPlayStart(outStream, stream.getName(), true, true, timecode, null);
		
		if (audioKeyFramePacket != null) {
			packetCounts[0] += 0;
			packetCounts[1] += 1;
			totalLen += packetOutput(outStream, stream, audioKeyFramePacket, timecode, audioAmfObj, workBuffer, sendChunkSize);
			audioAmfObj.setNew(true);
		}
		// A seek message with a one-entry body is written ahead of the stream-start packet, both
		// on the data channel.
		if (streamStartPacket != null) {
			
			ResponseFunction respobj = null;
			respobj = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			String seekStr = Base64.regionMatches(15 - -14, "");
			respobj.createSeekMessage(seekStr);
			respobj.setSrc(stream.getSrc());
			respobj.setType(18);
			respobj.setTimecode(timecode);
			AMFDataObj respobjData = new AMFDataObj();
			String strName = Base64.regionMatches(41 - 23, "");
			AMFDataItem strVal = new AMFDataItem(JSON.subSequence("", 781 / 147));
			respobjData.put(strName, strVal);
			respobj.addBody(respobjData);
			totalLen += respobj.write(outStream, true, sendChunkSize);
		
			totalLen += packetOutput(outStream, stream, streamStartPacket, timecode, dataAmfObj, workBuffer, sendChunkSize);
		}
		
		if (keyFramePacket != null) {
			// The codec is re-read from the key frame's first byte, so the header written next
			// matches the key frame and not the videoCodec argument.
			videoCodec = (byte)keyFramePacket.getFirstByte();
			videoKeyFramePacket = null;
			if ((videoCodec & 0x0f) == 7 || (videoCodec & 0x0f) == 12) {
				videoKeyFramePacket = new AMFPacket(9, stream.getSrc(), 5);
				if (videoKeyFramePacket != null) {
					byte packetBuffer[] = new byte[5];
					packetBuffer[0] = (byte)(0x10 + (byte)(videoCodec & 0x0f));
					packetBuffer[1] = 0x02;
					packetBuffer[2] = 0;
					packetBuffer[3] = 0;
					packetBuffer[4] = 0;
					videoKeyFramePacket.addData(packetBuffer, 0, packetBuffer.length);
				}
			}
			
			// With enhanced seek, the header, the key frame and the header's matching end packet
			// are enclosed between a start and an end seek packet built from the same codec byte.
			if (isEnhancedSeekCapable && videoKeyFramePacket != null) {
				totalLen += packetOutput(outStream, stream, getEnhanceSeekPacket(stream, videoCodec, true), timecode, videoAmfObj, workBuffer, sendChunkSize);
			}
			
			if (videoKeyFramePacket != null) {
				packetCounts[2] += videoKeyFramePacket.getSize();
				packetCounts[3] += 1;
				totalLen += packetOutput(outStream, stream, videoKeyFramePacket, timecode, videoAmfObj, workBuffer, sendChunkSize);
			}
			
			packetCounts[2] += keyFramePacket.getSize();
			packetCounts[3] += 1;
			totalLen += packetOutput(outStream, stream, keyFramePacket, timecode, videoAmfObj, workBuffer, sendChunkSize);
			
			if (isEnhancedSeekCapable && videoKeyFramePacket != null) {
				totalLen += packetOutput(outStream, stream, getEnhanceSeekPacket(stream, videoCodec, false), timecode, videoAmfObj, workBuffer, sendChunkSize);
			}
			
			// The trailing data packet goes out on videoAmfObj, the same channel object used for
			// the key frame.
			if (dataPacket != null) {
				totalLen += packetOutput(outStream, stream, dataPacket, timecode, videoAmfObj, workBuffer, sendChunkSize);
			}
			
		}
		
		return totalLen;
		
	}

	/**
	 * Reads tuning values from the properties of this player's parent stream. The stream and
	 * streamMap arguments are not consulted. Each lookup falls back to the field's current value,
	 * so missing properties keep the defaults shown on the fields.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap) {
		WMSProperties props = this.stream.getParent().getProperties();
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		if (props != null) {
			disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.regionMatches(1049 / 201, ""), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(JSON.subSequence("", 120 + 91), instantOn);
			instantOnBufferTime = props.getPropertyInt(JSON.subSequence("", 435 / 84), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(JSON.subSequence("", 31 - -45), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(Base64.regionMatches(33 + 66, ""), waitForBufferKeyFrame);
			behindDropDFrames = props.getPropertyInt(JSON.subSequence("", 63 * 53), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(Base64.regionMatches(17 * 47, ""), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(JSON.subSequence("", 70 + 83), behindDropKFrames);
			// behindDropAudio starts from the key-frame threshold, so unless its own property is
			// set, audio is dropped at the same lag at which all video is dropped.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(Base64.regionMatches(23 * 57, ""), behindDropAudio);
			maximumLiveLatency = props.getPropertyInt(JSON.subSequence("", 700 / 151), maximumLiveLatency);
			sendOriginalTimecodes = props.getPropertyBoolean(JSON.subSequence("", 120 + 127), sendOriginalTimecodes);
			referenceWritePacketSizeThreshold = props.getPropertyInt(JSON.subSequence("", 61 * 53), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(Base64.regionMatches(39 * 25, ""), referenceWrite);
			checkBurstCapable = props.getPropertyBoolean(Base64.regionMatches(1142 / 208, ""), checkBurstCapable);
			
			// The debug timing record is made when its property is true or debug logging is
			// enabled. Its log lines then go to debug or info to match.
			if (props.getPropertyBoolean(Base64.regionMatches(61 + 23, ""), false) || isDebugLog)
				timecodeDebug = new PacketTimecodeDebug();
		}
	}

	/**
	 * Frame type comes from bits 4-5 of the first byte and selects the mask bit one below it. For
	 * example, 0x27 gives type 2 and bit 1, so mask 3 passes it and mask 1 rejects it, while 0x17
	 * gives bit 0 and passes both.
	 */
	protected boolean testVideoFrame(int mask, int firstByte) {
		// one mask bit per frame type: bit 0 key, bit 1 inter, bit 2 disposable
		int maskBit = (mask & (1 << (((firstByte & 0x30) >> 4) - 1)));
		return (maskBit != 0);
	}
	
	/**
	 * Only grows the buffer. A smaller chunk size keeps the existing larger array, and its
	 * contents are not preserved when it is reallocated.
	 */
	protected void checkWorkBuffer(int chunkSize) {
		boolean alloc=false;
		if (workBuffer == null)
			alloc=true;
		else if (workBuffer.length < chunkSize)
			alloc=true;
		
		if (alloc)
			workBuffer = new byte[chunkSize];
	}
	
	/**
	 * Builds a 2-byte video packet. The first byte has 5 in the high nibble and the codec nibble
	 * of firstByte in the low nibble; the second byte is 0 for the start of a seek and 1 for its
	 * end. Callers write a start before and an end after the frames they wrap.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int firstByte, boolean startSeek) {
		AMFPacket amfPacket = new AMFPacket(9, stream.getSrc(), 2);
		byte packetBuffer[] = new byte[2];
		packetBuffer[0] = (byte)(0x50 | (byte)(firstByte & 0x0f));
		packetBuffer[1] = (byte)((startSeek)?0:1);
		amfPacket.addData(packetBuffer, 0, packetBuffer.length);
		return amfPacket;
	}
	
	/**
	 * Single-key-frame mode, used when playLen is 0. Under lock it sends, at timecode 0, play
	 * start once, metadata, codec configuration and the last key frame (wrapped in enhanced seek
	 * when supported). It follows these with an empty audio packet, for codec 7 or 12 a 5-byte
	 * header, play status 2 and play stop, then sets playlistEnd so later passes send nothing.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj audioAmfObj, AMFObj videoAmfObj, AMFObj dataAmfObj, long packetCounts[]) {
		AMFPacket audioKeyFramePacket,videoKeyFramePacket;
		int totalLen = 0;
		
		if (!this.stream.getParent().isOpen())
			return 0;
		
		if (playlistEnd)
			return 0;

		// Marks the start of a pass so packetOutput adds a burst-start before the first packet
		// written.
		startPacketsSent = packetsSent;
		
		synchronized(lock) {
			Client client = (Client)this.stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();
			checkWorkBuffer(sendChunkSize);
			
			// Capabilities are re-queried on every call here, unlike playAllInternal, which checks
			// them once per reset.
			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
			
			if (checkBurstCapable)
				isBurstCapable = isBurstCapable(this.stream.getParent());
			
			videoKeyFramePacket = null;
			int videoCodec = -1;
			
			// Without a key frame nothing is written and playlistEnd stays false, so the next call
			// tries again.
			AMFPacket keyFramePacket = getLastKeyFrame(stream);
			
			if (keyFramePacket != null) {
				// Every packet in this mode is written at timecode 0.
				long timecode = 0;
				videoCodec = FLVUtils.getVideoCodec(keyFramePacket.getFirstByte());
				// Play start is sent only once. Any stop still owed from an earlier start is sent
				// first, and the channel objects are marked new so the following packets start
				// fresh headers.
				if (!sentPlayStart) {
					if (sendPlayStop) {
						totalLen += this.stream.getParent().sendPlayStop(outStream, timecode, this.stream.getParent().getName());
						sendPlayStop = false;
					}
					
					totalLen += this.stream.getParent().sendLivePlayStart(outStream, this.stream.getParent().getName(), timecode, firstPacketTC);
					sentPlayStart = true;
					
					sendPlayStop = true;
					
					this.stream.getParent().setSendPlayStopLogEvent(true);
					
					WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(24 - 1, ""), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.subSequence("", 13 * 51), "", 200, this.stream.getParent().getName());
					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);
					
					dataAmfObj.setNew(true);
					audioAmfObj.setNew(true);
					videoAmfObj.setNew(true);
				}
				// Runs once per reset. Later calls in this mode only set playlistEnd again.
				if (sendFirstKeyFrame) {
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null) {
						
						
						// The metadata provider fills the list for stream position 0. When it
						// yields packets, a seek message is written ahead of them.
						List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(dataPackets, 0);
						if (dataPackets.size() > 0) {
							
							ResponseFunction respobj = null;
							respobj = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
							String seekStr = JSON.subSequence("", 118 + 23);
							respobj.createSeekMessage(seekStr);
							respobj.setSrc(this.stream.getParent().getSrc());
							respobj.setType(18);
							respobj.setTimecode(timecode);
							AMFDataObj respobjData = new AMFDataObj();
							String strName = Base64.regionMatches(189 / 60, "");
							AMFDataItem strVal = new AMFDataItem(Base64.regionMatches(17 * 63, ""));
							respobjData.put(strName, strVal);
							respobj.addBody(respobjData);
							totalLen += respobj.write(outStream, true, sendChunkSize);
							
							for (AMFPacket dataPacket : dataPackets) {
								totalLen += packetOutput(outStream, this.stream.getParent(), dataPacket, timecode, dataAmfObj, workBuffer, sendChunkSize);
							}
						}
					}

					boolean sendEnhanceSeek = false;
					// Codec configuration for the key frame's timecode is sent only if not already
					// sent. That case is also the one that turns on the enhanced-seek bracket
					// around the key frame.
					if (sendFirstVideoFrame) {
						AMFPacket videoPlayStartPacket = stream.getVideoCodecConfigPacket(keyFramePacket.getAbsTimecode());
						if (videoPlayStartPacket != null) {
							totalLen += packetOutput(outStream, this.stream.getParent(), videoPlayStartPacket, timecode, videoAmfObj, workBuffer, sendChunkSize);
						}
						sendFirstVideoFrame = false;
						sendEnhanceSeek = true;
					}
					
					if (sendEnhanceSeek && isEnhancedSeekCapable) {
						totalLen += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), keyFramePacket.getFirstByte(), true), timecode, videoAmfObj, workBuffer, sendChunkSize);
					}
					
					// send key frame
					packetCounts[2] += keyFramePacket.getSize();
					packetCounts[3] += 1;
					totalLen += packetOutput(outStream, this.stream.getParent(), keyFramePacket, timecode, videoAmfObj, workBuffer, sendChunkSize);
					
					if (sendEnhanceSeek && isEnhancedSeekCapable) {
						totalLen += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), keyFramePacket.getFirstByte(), false), timecode, videoAmfObj, workBuffer, sendChunkSize);
					}

					// An empty audio packet after the key frame marks the audio channel as new.
					audioKeyFramePacket = new AMFPacket(8, stream.getSrc(), 0);
					if (audioKeyFramePacket != null) {
						packetCounts[0] += 0;
						packetCounts[1] += 1;
						totalLen += packetOutput(outStream, this.stream.getParent(), audioKeyFramePacket, timecode, audioAmfObj, workBuffer, sendChunkSize);
						audioAmfObj.setNew(true);
					}
					
					// For codec 7 or 12 a fixed 5-byte header with first byte 0x17 is appended
					// after the key frame, and its 5 bytes are added to the video counts.
					if (videoCodec == 7 || videoCodec == 12) {
						videoKeyFramePacket = new AMFPacket(9, stream.getSrc(), 5);
						if (videoKeyFramePacket != null) {
							packetCounts[2] += 5;
							packetCounts[3] += 1;
							byte packetBuffer[] = new byte[5];
							packetBuffer[0] = 0x17;
							packetBuffer[1] = 0x02;
							packetBuffer[2] = 0;
							packetBuffer[3] = 0;
							packetBuffer[4] = 0;
							videoKeyFramePacket.addData(packetBuffer, 0, packetBuffer.length);
							totalLen += packetOutput(outStream, this.stream.getParent(), videoKeyFramePacket, timecode, videoAmfObj, workBuffer, sendChunkSize);
						}
					}
					
					// The play-stop log event and the stop action fire only if a play start armed
					// them and nothing has closed them yet.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.subSequence("", 1051 / 151), "", 200, this.stream.getParent().getName());
						this.stream.getParent().notifyActionStop();
					}
					// Play status code 2 and play stop end the session, so sendPlayStop is
					// cleared.
					totalLen += this.stream.getParent().sendPlayStatus(outStream, timecode, 2, 0.0, 0.0);
					totalLen += this.stream.getParent().sendPlayStop(outStream, timecode, this.stream.getParent().getName());
					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}
				// Set whenever a key frame was found, so later calls return 0 until reset.
				playlistEnd = true;
			}
		}
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outStream, this.stream.getParent());
		return totalLen;
	}

	/**
	 * Overridable access to the source buffer. playAllInternal indexes the list by position and
	 * assumes consecutive entries carry consecutive sequence numbers.
	 */
	protected List getPlayPackets(IMediaStream mediaStream) {
		return mediaStream.getPlayPackets();
	}
	
	protected AMFPacket getLastKeyFrame(IMediaStream mediaStream) {
		return mediaStream.getLastKeyFrame();
	}
	
	protected AMFPacket getLastPacket(IMediaStream mediaStream) {
		return mediaStream.getLastPacket();
	}

	/**
	 * Scans from the newest packet backwards and returns the absolute timecodes of the newest
	 * audio (index 0) and newest video (index 1) packets. It stops as soon as both are found, and
	 * a slot stays -1 when the list has no packet of that type. For example, types 8, 9, 8 with
	 * timecodes 100, 120, 140 give {140, 120}.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> list) {
		long[] tcs = new long[2];	// audio, video
		tcs[0] = -1;
		tcs[1] = -1;
		for(int i=list.size() - 1; i >= 0; i--) {
			AMFPacket packet = list.get(i);
			int packetType = packet.getType();
			long packetTC = packet.getAbsTimecode();
			
			if (packetType == 8) {
				if (tcs[0] == -1)
					tcs[0] = packetTC;
			}
			else if (packetType == 9) {
				if (tcs[1] == -1)
					tcs[1] = packetTC;
			}
			
			if (tcs[0] >= 0 && tcs[1] >= 0)
				break;
		}
		
		return tcs;
	}
	
	/**
	 * One play pass. It sends from the current stream, and if that pass reached a pending switch's
	 * cut point, it renames the parent stream, switches the player and sends from the new stream
	 * in the same pass. The burst end covers both parts.
	 */
	protected int playAll(IMediaStream stream, OutputStream outStream, AMFObj audioAmfObj, AMFObj videoAmfObj, AMFObj dataAmfObj, long packetCounts[]) {
		int totalLen = 0;
		
		startPacketsSent = packetsSent;
		
		totalLen += playAllInternal(stream, outStream, audioAmfObj, videoAmfObj, dataAmfObj, packetCounts);
		
		IMediaStream newStream = null;
		LivePlayerSwitch livePlayerSwitch = liveSwitch.get();
		// switchTimecodeFound is set inside playAllInternal when a video packet reaches the switch
		// target. Only then is the switch carried out.
		if (livePlayerSwitch != null && livePlayerSwitch.switchTimecodeFound) {
			sendPlaySwitch = true;
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			// The new stream resumes after the packet just before its chosen key frame, so its
			// first packet sent is that key frame. Both first-frame flags force codec
			// configuration to be resent.
			this.lastSeq = livePlayerSwitch.switchVideoKeyFrameSeq;
			
			MediaStream mediaStream = (MediaStream)this.stream.getParent();
			mediaStream.setJustName(livePlayerSwitch.getName());
			newStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
			
			// The switch is cleared after the player is told about it, so later passes run without
			// the switch logic.
			this.stream.getParent().getPlayer().switchPlay();
			
			liveSwitch.set(null);
		}
		
		// newStream is looked up by the parent's new name and is null when no switch happened or
		// no such stream exists.
		if (newStream != null)
			totalLen += playAllInternal(newStream, outStream, audioAmfObj, videoAmfObj, dataAmfObj, packetCounts);
		
		// A single burst end closes everything written by either part of the pass.
		if (startPacketsSent != packetsSent)
			sendBurstEnd(outStream, this.stream.getParent());

		return totalLen;
	}
	
	/**
	 * Sends every buffered packet after lastSeq from the given stream. Along the way it handles
	 * the buffer-fill wait, instant-on start, lag-based frame dropping, receive flags, switch
	 * targeting and first-key-frame setup. It returns the bytes written and adds to packetCounts,
	 * with slots 4/5 for data and 6/7 for filtered video. Each pass that writes stores one
	 * LiveTracker on the client's write listener for the next pass to read.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream outStream, AMFObj audioAmfObj, AMFObj videoAmfObj, AMFObj dataAmfObj, long packetCounts[])
	{
		int totalLen = 0;
		
		if (!this.stream.getParent().isOpen())
			return 0;
		
		if (playlistEnd)
			return 0;
		
		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;
		// Receive settings are read together under the parent stream's monitor, so the pass works
		// from one consistent snapshot.
		synchronized (this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
			
		}
		

		long timeStamp = System.currentTimeMillis();
		
		// Logs the wall-clock gap since the previous pass, which is 0 on the first pass.
		if (timecodeDebug != null)
		{
			long timeLapse = 0;
			if (timecodeDebug.lastLoopTime >= 0)
				timeLapse = timeStamp - timecodeDebug.lastLoopTime;
			timecodeDebug.lastLoopTime = timeStamp;
			String logStr = JSON.subSequence("", 83 - 58) + this.stream.getParent().getContextStr() + Base64.regionMatches(58 - 37, "") + timeLapse;
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(logStr);
			else
				WMSLoggerFactory.getLogger(null).info(logStr);
				
		}
		
		synchronized(lock) {
			LivePlayerSwitch livePlayerSwitch = liveSwitch.get();

			List playPackets = getPlayPackets(stream);
			AMFPacket keyFrame = stream.getLastKeyFrame();
			
			// Capabilities are checked on the first pass after a reset only. Any positive live
			// repeater capability forces original timecodes.
			if (checkStreamProperties) {
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				if (checkBurstCapable)
					isBurstCapable = isBurstCapable(this.stream.getParent());
				
				IClient client = this.stream.getParent().getClient();
				if (client != null) {
					int repeaterCaps = client.getLiveRepeaterCapabilities();
					if (repeaterCaps > 0)
						sendOriginalTimecodes = true;
				}
				
				checkStreamProperties = false;
			}
			
			Client client = (Client)this.stream.getParent().getClient();
			int sendChunkSize = client.getSendChunkSize();
			
			// The video filter starts with all frames allowed each pass and is narrowed below by
			// lag or frame-rate settings.
			int vFilter = 7;	// all video frames
			boolean dropAudio = false;
			long timecodeDiff = 0;
			AMFPacket firstKeyFrameOrAbove = null;
	
			
			// At most one tracker per pass. It is created when the first packet is written and
			// stored on the listener after the loop under a per-source key.
			LiveTracker lastTracker = null;
			ClientWriteListener listener = client.getWriteListener();
			String trackerID = Base64.regionMatches(952 / 193, "") + this.stream.getParent().getSrc();
			
			// An empty buffer is remembered; once that has happened, instant-on applies only when
			// waitForBufferFill is on.
			int seekSize = playPackets.size();
			if (seekSize == 0)
				bufferEmptyOnce = true;
			
			// Labelled so the buffer-fill checks can skip sending for this pass with break
			// sendBuffer.
			sendBuffer:
			if (seekSize != 0) {
				AMFPacket firstPacket = (AMFPacket)playPackets.get(0);
				// Waiting applies only before the first key frame is sent. The wait uses the
				// smaller of the stream buffer time and maximumLiveLatency; for example, buffer
				// 3000 and cap 8000 give 3000.
				if (waitForBufferFill && sendFirstKeyFrame)
				{
					// check if buffer is full enough to play
					boolean bufferOK = true; 
					long bufferTime = this.stream.getParent().getBufferTime();
					bufferTime = Math.min(bufferTime, maximumLiveLatency);
					// The first waiting pass starts the clock. Once the wait exceeds bufferTime,
					// sending proceeds even if the buffer is short, unless waitForBufferKeyFrame
					// keeps it waiting.
					if (waitForBufferFillStarTime == -1)
						waitForBufferFillStarTime = timeStamp;
					else if (timeStamp - waitForBufferFillStarTime > bufferTime)
					{
						if (!waitForBufferKeyFrame)
							bufferOK = false;
					}
					
					if (bufferOK && bufferTime > 0)
					{
						if (playPackets.size() > 0)
						{
							AMFPacket lastPacket = (AMFPacket)playPackets.get(playPackets.size() - 1);
							// Sends nothing while the buffer spans less than bufferTime. For
							// example, packets from 1000 to 2500 span 1500, which is less than
							// 3000, so the pass waits.
							if (lastPacket.getAbsTimecode() - firstPacket.getAbsTimecode() < bufferTime)
								break sendBuffer;
							else if (waitForBufferKeyFrame && keyFrame == null)
							{
								// With no key frame yet, the pass keeps waiting once more than two
								// video packets are buffered; it stops counting at the third.
								int videoFrameCnt = 0;
								for(int bk=0;bk<seekSize;bk++)
								{
									AMFPacket bufferPacket = (AMFPacket)playPackets.get(bk);
									if (bufferPacket.getType() == 9)
									{
										videoFrameCnt++;
										if (videoFrameCnt > 2)
											break;
									}
								}
								
								if (videoFrameCnt > 2)
									break sendBuffer;
							}
						}
					}
				}
				
				// Index of the first packet after lastSeq, assuming consecutive sequence numbers.
				// For example, first seq 100 and lastSeq 104 give index 5, the packet with seq
				// 105. A lastSeq older than the buffer clamps to 0, and an index at or past the
				// end means nothing new.
				long firstSeq = firstPacket.getSeq();
				int seekIncr = 0;
				if (lastSeq != -1)
					seekIncr = (int)(lastSeq - firstSeq + 1);
				if (seekIncr < 0)
					seekIncr = 0;
					
				if (seekIncr < seekSize) {
					
					int bufferStartIndex = seekIncr;
					int bufferEndIndex = -1;
					// Instant-on start selection for the first key frame. It scans audio and video
					// packets from the newest backwards to the first one more than one buffer time
					// older than the newest. For example, with the newest at 20000 and a window of
					// 3000, a packet at 16900 ends the window and trackerBufferTime becomes 3100.
					if ((!bufferEmptyOnce || waitForBufferFill) && instantOn && sendFirstKeyFrame)
					{
						trackerBufferTime = 0;
						
						long bufferWindow = this.stream.getParent().getBufferTime();
						long nearTime = -1;
						for(int k=playPackets.size()-1;k>=0;k--)
						{
							AMFPacket bufPacket = (AMFPacket)playPackets.get(k);
							int bufPacketType = bufPacket.getType();
							if (bufPacketType == 9
									||
								bufPacketType == 8)
							{
								long bufputPacketTimecode = bufPacket.getAbsTimecode();
								if (nearTime == -1)
									nearTime = bufputPacketTimecode;
								else 
								{
									if (bufferEndIndex == -1)
										trackerBufferTime = nearTime - bufputPacketTimecode;
									// trackerBufferTime tracks the span up to and including the
									// packet that first exceeds the window, then stops changing.
									if (bufferEndIndex == -1 && nearTime - bufputPacketTimecode > bufferWindow)
										bufferEndIndex = k;
								}
						
								if (bufPacketType == 9)
								{
									boolean isKeyFrame = FLVUtils.isVideoKeyFrame(bufPacket); 
									// With enhanced seek the scan continues past the window to the
									// nearest earlier key frame, and with instantOnBufferTime set,
									// to one at least that far from the newest. Without enhanced
									// seek, the earliest key frame seen before the boundary is
									// kept.
									if (isEnhancedSeekCapable)
									{
										if (bufferEndIndex != -1 && isKeyFrame)
										{
											firstKeyFrameOrAbove = bufPacket;
											if (instantOnBufferTime > 0)
											{
												if (nearTime - bufputPacketTimecode >= instantOnBufferTime)
													break;
											}
											else
												break;
										}
									}
									else
									{
										// move forward and get the closest key frame
										if (isKeyFrame)
											firstKeyFrameOrAbove = bufPacket;
									}
								}
								
								// Without enhanced seek the scan stops at the window boundary. If
								// the window is never exceeded, the start falls back to index 0.
								if (!isEnhancedSeekCapable)
								{
									if (bufferEndIndex != -1)
										break;
								}
							}
						}
						if (bufferEndIndex < 0)
							bufferEndIndex = 0;
						bufferStartIndex = bufferEndIndex;
						
					}

					// Starting at the head of the buffer when its first packet does not follow
					// lastSeq means packets were lost, so video waits for the next key frame.
					if (bufferStartIndex == 0)
					{
						if (lastSeq != -1 && ((AMFPacket)playPackets.get(bufferStartIndex)).getSeq() != lastSeq + 1)
							waitForKeyFrame = true;
					}
					
					
					long packetTimecode;
					// The last tracker the client finished writing, if any, carries this player's
					// LiveTracker under the per-source key.
					ClientResponseTracker clientResponseTracker = listener.getLastTracker();
					LiveTracker liveTracker = null;
					if (clientResponseTracker != null)
						liveTracker = (LiveTracker)clientResponseTracker.getInfo(trackerID);
					
					if (liveTracker != null)
					{
						// Lag is measured only once a tracker has been sent and only against
						// records from the first-key-frame pass onwards.
						if (lastSentLiveTracker != null && liveTracker.trackerSeq >= trackerStartSeq)
						{
							long byteCount = clientResponseTracker.getSent();
							long totalCount = clientResponseTracker.getSize();
							
							// Interpolates the timecode the client has reached from the share of
							// that pass's bytes sent. For example, firstTC 10000, lastTC 10400 and
							// 300 of 600 bytes give 10200. With the newest sent lastTC at 12000
							// and trackerBufferTime 0, the lag is 1800, so only key frames are
							// sent and audio is kept.
							long ldt = liveTracker.lastTC - liveTracker.firstTC;
							long curTimcodeOffset = liveTracker.firstTC + (ldt * byteCount / totalCount);
	
							timecodeDiff = (lastSentLiveTracker.lastTC - curTimcodeOffset) - trackerBufferTime;
							// Disabling throttling keeps every frame. The lag is still computed
							// and reported.
							if (!disableLowBandwidthThrottling)
							{
								if (timecodeDiff > behindDropAudio) {
									dropAudio = true;
								}
								if (timecodeDiff > behindDropKFrames) {
									vFilter = 0;	// no video frames
								} else if (timecodeDiff > behindDropPFrames) {
									vFilter = 1;	// key frames only
								} else if (timecodeDiff > behindDropDFrames) {
									vFilter = 3;	// key and inter frames
								}
							}
							
							// The debug line is written only when the filter changes from the
							// previous pass.
							if (lastTCFilter != vFilter) {
								WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.regionMatches(26 - -44, "") + trackerID+Base64.regionMatches(6 - -7, "")+lastTCFilter+""+vFilter+Base64.regionMatches(44 + 120, "")+timecodeDiff+JSON.subSequence("", 8 - 40)+this.lastSentLiveTracker.lastTC+JSON.subSequence("", 3 - -5)+liveTracker.lastTC+JSON.subSequence("", 16 + 86)+trackerBufferTime+Base64.regionMatches(-4 - 18, "")+lastTC);
							}
							
							lastTCFilter = vFilter;
						}
					}

					lastTCOffset = timecodeDiff;
					
					
					
					// Frame-rate hints below -1: -2 drops disposable frames, and -3 keeps key
					// frames only and waits for the next one. A filter already narrowed by lag is
					// left alone.
					int canPlayVFPS = receiveVideoFPS;
					if (canPlayVFPS < -1)
					{
						if (canPlayVFPS == -2)
						{
							if (vFilter == 7)
								vFilter = 3;
						}
						else if (canPlayVFPS == -3)
						{
							if (vFilter == 7 || vFilter == 3)
							{
								vFilter = 1;
								waitForKeyFrame = true;
							}
						}
					}
					
					// Largest gap between the two streams' newest timecodes that still counts as
					// aligned.
					int switchTimecodeWindow = 300;

					// The switch target is resolved over several passes. First the mode and
					// timecode offset are chosen, then a start point in the new buffer, then the
					// key frame to cut on.
					if (livePlayerSwitch != null) {
						IMediaStream newStream = this.stream.getParent().getStreams().getStream(livePlayerSwitch.getName());
						List newPlayPackets = null;
						if (newStream != null)
							newPlayPackets = newStream.getPlayPackets();
						

						if (livePlayerSwitch.switchMode == -1) {
							// switch modes: 0 = nearest, 1 = timecode offset
							if (livePlayerSwitch.getPlayerTransition() == 12) {
								// Transition code 12 forces offset mode, which skips the alignment
								// test; the offset then stays 0.
								livePlayerSwitch.switchMode = 1;
							}

							long switchOffset = 0;
							if (livePlayerSwitch.switchMode == -1) {
								int switchMode = 1;
								// Compares the newest audio and newest video timecodes of both
								// buffers and keeps the smaller difference. For example, video
								// 50000 vs 50120 gives 120 and audio gives 400, so 120 is chosen;
								// being 300 or less, it selects mode 0. If neither type is in both
								// buffers, aDiff stays -1 and mode 0 is chosen. An empty new
								// buffer leaves mode 1 with offset 0.
								if (newPlayPackets != null && newPlayPackets.size() > 0) {
									
									long[] lastTCs = getLastPacketTimecodes(playPackets);		// 0=audio 1=video
									long[] newLastTCs = getLastPacketTimecodes(newPlayPackets);		// 0=audio 1=video
									
									long aDiff = -1;
									boolean switchMatchAudio = false;
									long vDiff = -1;
									boolean switchMatchVideo = false;
									if (lastTCs[0] >= 0 && newLastTCs[0] >= 0) {
										aDiff = newLastTCs[0] - lastTCs[0];
										switchMatchAudio = true;
									}
									if (lastTCs[1] >= 0 && newLastTCs[1] >= 0) {
										vDiff = newLastTCs[1] - lastTCs[1];
										switchMatchVideo = true;
									}
									
									if (switchMatchAudio && switchMatchVideo) {
										if (Math.abs(vDiff) < Math.abs(aDiff)) {
											switchOffset = vDiff;
										} else {
											switchOffset = aDiff;
										}
									} else if (switchMatchVideo) {
										switchOffset = vDiff;
									} else {
										switchOffset = aDiff;
									}
									
									if (Math.abs(switchOffset) <= switchTimecodeWindow)
										switchMode = 0;
									
								}
								livePlayerSwitch.switchMode = switchMode;
							}
							
							// Mode 0 cuts at the new stream's key-frame timecode unchanged, while
							// mode 1 shifts the target by the measured offset.
							switch (livePlayerSwitch.switchMode) {
							case 0:
								livePlayerSwitch.switchTimecodeOffset = 0;
								break;
							case 1:
								livePlayerSwitch.switchTimecodeOffset = switchOffset;
								break;
							}
						}

						// Picks where to start reading the new buffer. curDiff is the larger of
						// the audio and video spans still unsent in the current buffer. The new
						// buffer is scanned from the newest packet back to the first packet at
						// least curDiff older than the newest of its type, falling back to index
						// 0.
						if (livePlayerSwitch.lastSeq == -1 && newPlayPackets != null && newPlayPackets.size() > 0) {
							long curAudioTC = -1;
							long lastAudioTC = -1;
							long curVideoTC = -1;
							long lastVideoTC = -1;
							int newPlayPacketsSize = newPlayPackets.size();
							for(int s=bufferStartIndex;s<seekSize;s++) {
								AMFPacket seekPacket = (AMFPacket)playPackets.get(s);
								int seekPacketType = seekPacket.getType();
								long packetAbsTimecode = seekPacket.getAbsTimecode();
								if (seekPacketType == 8) {
									if (curAudioTC == -1)
										curAudioTC = packetAbsTimecode;
									lastAudioTC = packetAbsTimecode;
								}
								else if (seekPacketType == 9) {
									if (curVideoTC == -1)
										curVideoTC = packetAbsTimecode;
									lastVideoTC = packetAbsTimecode;
								}
							}
							
							long curDiff = Math.max(lastVideoTC - curVideoTC, lastAudioTC - curAudioTC);
							curAudioTC = -1;
							lastAudioTC = -1;
							curVideoTC = -1;
							lastVideoTC = -1;
							int firstPacketIndex = -1;
							for(int n=newPlayPacketsSize - 1;n>=0;n--) {
								AMFPacket newSeekPacket = (AMFPacket)newPlayPackets.get(n);
								int newSeekPacketType = newSeekPacket.getType();
								long newPacketAbsTimecode = newSeekPacket.getAbsTimecode();
								if (newSeekPacketType == 8) {
									if (lastAudioTC == -1)
										lastAudioTC = newPacketAbsTimecode;
									else if (lastAudioTC - newPacketAbsTimecode >= curDiff) {
										firstPacketIndex = n;
										break;
									}
								}
								else if (newSeekPacketType == 9) {
									if (lastVideoTC == -1)
										lastVideoTC = newPacketAbsTimecode;
									else if (lastVideoTC - newPacketAbsTimecode >= curDiff) {
										firstPacketIndex = n;
										break;
									}
								}
							}
							if (firstPacketIndex < 0)
								firstPacketIndex = 0;
							livePlayerSwitch.lastSeq = ((AMFPacket)newPlayPackets.get(firstPacketIndex)).getSeq();
						}

						// Walks the new buffer after the chosen start. It records each packet's
						// sequence number, so the next pass resumes there, and takes key frames as
						// cut candidates.
						if (livePlayerSwitch.lastSeq >= 0 && livePlayerSwitch.switchVideoKeyFrameSeq < 0 && newPlayPackets != null && newPlayPackets.size() > 0) {
							int seekIncr2 = 0;
							int newPlayPacketsSize = newPlayPackets.size();
							long newFirstSeq = ((AMFPacket)newPlayPackets.get(0)).getSeq();
							if (livePlayerSwitch.lastSeq != -1)
								seekIncr2 = (int)(livePlayerSwitch.lastSeq - newFirstSeq + 1);
							if (seekIncr2 < 0)
								seekIncr2 = 0;
							if (seekIncr2 < newPlayPacketsSize) {
								for(int n=seekIncr2;n<newPlayPacketsSize;n++) {
									AMFPacket newPacket = (AMFPacket)newPlayPackets.get(n);
									long newPacketSeq = newPacket.getSeq();
									int newPacketType = newPacket.getType();
									// The loop does not stop at a key frame, so the last key frame
									// in the scanned range sets the target.
									livePlayerSwitch.lastSeq = newPacketSeq;
									if (newPacketType == 9 && FLVUtils.isVideoKeyFrame(newPacket)) {
										long newPacketAbsTimecode = newPacket.getAbsTimecode();
									
										// One before the key frame's sequence, so that when
										// playAll copies it into lastSeq the new stream resumes
										// exactly at the key frame.
										livePlayerSwitch.switchVideoKeyFrameSeq = newPacketSeq - 1;
										livePlayerSwitch.switchTimecodeTarget = newPacketAbsTimecode + livePlayerSwitch.switchTimecodeOffset;
									}
								}
							}
						}
					}

					
					// After the first key frame, turning video back on makes video wait for a key
					// frame before frames resume.
					if (!sendFirstKeyFrame)
					{
						if (lastReceiveVideo != receiveVideo)
						{
							if (receiveVideo)
							{
								waitForKeyFrame = true;
							}
							
							lastReceiveVideo = receiveVideo;
						}
					}
					
					// send buffer
					long lastSeqOut = -1;
					
					// Grows the scratch buffer to the chunk size in effect for this pass before
					// any packet is written.
					checkWorkBuffer(sendChunkSize);
					int curIndex;
					for(curIndex=bufferStartIndex;curIndex<seekSize;curIndex++) {
						AMFPacket seekPacket = (AMFPacket)playPackets.get(curIndex);

						AMFObj flvAmfObj = null;
						
						packetTimecode = seekPacket.getAbsTimecode();
						long timecode = 0;

						
						int packetSeekType = seekPacket.getType();
						
						int payloadSize = 0;

						// Once a video packet in the current stream reaches the switch target, the
						// loop stops before sending it. playAll then cuts over.
						if (livePlayerSwitch != null) {
							if (packetSeekType == 9 && livePlayerSwitch.switchVideoKeyFrameSeq >= 0 && packetTimecode >= livePlayerSwitch.switchTimecodeTarget) {
								if (!livePlayerSwitch.switchTimecodeFound) {
									livePlayerSwitch.switchTimecodeFound = true;
								}
							}
							if (livePlayerSwitch.switchTimecodeFound) {
								break;
							}
						}

						switch(packetSeekType) {
						case 8:
							if (receiveAudio && !dropAudio)
							{
								// The first packet handled defines timecode zero, so a packet at
								// 90480 after a first packet at 90000 is sent at 480. Negative
								// results skip audio and video packets but are clamped to 0 for
								// data packets.
								if (firstPacketTC == -1) {
									timecode = 0;
									firstPacketTC = packetTimecode;
								}
								else
									timecode = packetTimecode - firstPacketTC;
									
								if (sendOriginalTimecodes)
									timecode = packetTimecode;
								
								if (timecode < 0)
									break;
								flvAmfObj = audioAmfObj;
								lastTC = timecode;
								lastAudioTC = timecode;
								payloadSize = seekPacket.getSize();
								packetCounts[0] += payloadSize;
								packetCounts[1] += 1;
							}
							break;
						case 9:
							int firstByte = seekPacket.getFirstByte();
							int videoCodec = FLVUtils.getVideoCodec(firstByte);
							
							// With video turned off, codec 7 and 12 frames are still sent, but as
							// a clone cut to at most 5 bytes, so the original buffered packet is
							// left intact.
							if (receiveVideo || videoCodec == 7 || videoCodec == 12)
							{
								boolean sendVideo = false;
								// with no frame filter active every frame is sent
								if (vFilter == 7)
									sendVideo = true;
								else
									sendVideo = testVideoFrame(vFilter, firstByte);
								
								if (sendVideo) {
									// A frame that fails the key-frame wait is skipped, though its
									// sequence still advances lastSeq.
									if (waitForKeyFrame) {
										if (!FLVUtils.isVideoKeyFrame(seekPacket))
											break;
		
										WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.regionMatches(44 - -21, ""));
		
										waitForKeyFrame = false;	// KeyFrame found
									}
									
									
									if (firstPacketTC == -1) {
										timecode = 0;
										firstPacketTC = packetTimecode;
									}
									else
										timecode = packetTimecode - firstPacketTC;
									
									if (sendOriginalTimecodes)
										timecode = packetTimecode;
									
									if (timecode < 0)
										break;
									flvAmfObj = videoAmfObj;
									lastTC = timecode;
									lastVideoTC = timecode;
									
									int packetLen = seekPacket.getSize();
									
									if (!receiveVideo && (videoCodec == 7 || videoCodec == 12))
									{
										int truncTo = 5;
										truncTo = Math.min(packetLen, truncTo);
										seekPacket = seekPacket.clone();
										seekPacket.truncatePacket(truncTo);
									}
									
									int parseLen = seekPacket.getSize();
									packetCounts[2] += parseLen;
									packetCounts[3] += 1;
									payloadSize = seekPacket.getSize();
									
								}
								else
								{
									// Frames removed by the filter are only counted: flvAmfObj
									// stays null, so nothing is written, but their size still
									// feeds the average packet size.
									int packetLen = seekPacket.getSize();
									int parseLen = packetLen;
									// filtered video bytes/packets
									packetCounts[6] += parseLen;
									packetCounts[7] += 1;
									payloadSize = packetLen;
									
								}
							}
							break;
						case 18:
						case 15:
						
							if (firstPacketTC == -1) {
								timecode = 0;
								firstPacketTC = packetTimecode;
							}
							else
								timecode = packetTimecode - firstPacketTC;
							
							if (sendOriginalTimecodes)
								timecode = packetTimecode;
							
							if (timecode < 0)
								timecode = 0;
						
							flvAmfObj = dataAmfObj;
							lastTC = timecode;
							lastDataTC = timecode;
							// data bytes/packets
							packetCounts[4] += seekPacket.getSize();
							packetCounts[5] += 1;
							break;
						// Other packet types are logged and not sent.
						default:
							WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.regionMatches(737 / 149, "")+seekPacket.getType());
							break;
						}
						// Running sum over the 8-slot ring: the slot's old size is subtracted
						// before the new size replaces it.
						if (payloadSize > 0)
						{
							avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)];
							avgPacketSizeTotal += payloadSize;
							avgPacketSizes[(int)(avgPacketSizeCount % avgPacketSizes.length)] = payloadSize;
							avgPacketSizeCount++;
						}
						
						// Only packets assigned a channel object are written; skipped and filtered
						// ones fall through to the sequence update.
						if (flvAmfObj != null) {
							if (!sentPlayStart) {
								if (sendPlayStop) {
									totalLen += this.stream.getParent().sendPlayStop(outStream, timecode, this.stream.getParent().getName());
									sendPlayStop = false;
								}
								
								// Play start is sent before the first packet written. It carries
								// the zero-point timecode, or 0 when original timecodes are sent.
								totalLen += this.stream.getParent().sendLivePlayStart(outStream, this.stream.getParent().getName(), timecode, sendOriginalTimecodes?0:firstPacketTC);
								sentPlayStart = true;
								
								sendPlayStop = true;
								
								this.stream.getParent().setSendPlayStopLogEvent(true);
								
								WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(42 + 108, ""), new Long(0));
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.subSequence("", 27 * 63), "", 200, this.stream.getParent().getName());
								this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

								dataAmfObj.setNew(true);
								audioAmfObj.setNew(true);
								videoAmfObj.setNew(true);
							}
							
							
							// First packet after a switch: a play-switch notice and the new
							// stream's metadata for this packet's timecode go out ahead of it.
							if (sendPlaySwitch) {
								sendPlaySwitch = false;
								totalLen += this.stream.getParent().sendLivePlaySwitch(outStream, stream.getName(), timecode);
								
								IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
								List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
								metaDataProvider.onStreamStart(dataPackets, seekPacket.getAbsTimecode());
								if (dataPackets.size() > 0) {
									
									for (AMFPacket dataPacket : dataPackets) {
										totalLen += packetOutput(outStream, this.stream.getParent(), dataPacket, timecode, dataAmfObj, workBuffer, sendChunkSize);
									}
								}
							}
							
							// The pass's tracker spans from the first to the last absolute
							// timecode actually written.
							if (lastTracker == null) {
								lastTracker = new LiveTracker();
								lastTracker.firstTC = packetTimecode;
							}
							lastTracker.lastTC = packetTimecode;
							
							AMFPacket resendPacket = null;
							boolean sendEnhanceSeek = false;
							// First key frame setup. It writes metadata with a seek message, then
							// the chosen key frame: the instant-on key frame, or else the stream's
							// last key frame, and none when video is off. Codec configuration
							// comes first if still owed, and the enhanced-seek bracket is added
							// when the configuration was just sent.
							if (sendFirstKeyFrame) {
								
								IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
								if (metaDataProvider != null)
								{
									
									List<AMFPacket> dataPackets = new ArrayList<AMFPacket>();
									metaDataProvider.onStreamStart(dataPackets, seekPacket.getAbsTimecode());
									if (dataPackets.size() > 0) {
										
										ResponseFunction respobj = null;
										respobj = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
										String seekStr = Base64.regionMatches(12 - -58, "");
										respobj.createSeekMessage(seekStr);
										respobj.setSrc(this.stream.getParent().getSrc());
										respobj.setType(18);
										respobj.setTimecode(timecode);
										AMFDataObj respobjData = new AMFDataObj();
										String strName = JSON.subSequence("", 923 / 138);
										AMFDataItem strVal = new AMFDataItem(JSON.subSequence("", (53 * 59)));
										respobjData.put(strName, strVal);
										respobj.addBody(respobjData);
										totalLen += respobj.write(outStream, true, sendChunkSize);
										
										for (AMFPacket dataPacket : dataPackets) {
											totalLen += packetOutput(outStream, this.stream.getParent(), dataPacket, timecode, dataAmfObj, workBuffer, sendChunkSize);
										}
		
									}
								}

								resendPacket = firstKeyFrameOrAbove;
								boolean isWantedKeyFrame = true;
								if (resendPacket == null) {
									resendPacket = getLastKeyFrame(stream);
									isWantedKeyFrame = false;
								}
								
								if (!receiveVideo)
									resendPacket = null;
								
								if (resendPacket != null) {
									if (sendFirstVideoFrame) {
										AMFPacket videoPlayPacket = stream.getVideoCodecConfigPacket(resendPacket.getAbsTimecode());
										if (videoPlayPacket != null) {
											totalLen += packetOutput(outStream, this.stream.getParent(), videoPlayPacket, timecode, flvAmfObj, workBuffer, sendChunkSize);
										}
										sendFirstVideoFrame = false;
										sendEnhanceSeek = true;
									}

									if (sendEnhanceSeek && isEnhancedSeekCapable) {
										totalLen += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), resendPacket.getFirstByte(), true), timecode, flvAmfObj, workBuffer, sendChunkSize);
									}
									
									// send key frame
									packetCounts[2] += resendPacket.getSize();
									packetCounts[3] += 1;
									totalLen += packetOutput(outStream, this.stream.getParent(), resendPacket, timecode, videoAmfObj, workBuffer, sendChunkSize);
									videoAmfObj.setNew(true);
									
									// With enhanced seek and an instant-on key frame inside the
									// buffer, video packets from after the key frame up to the
									// current index are replayed immediately.
									int videoCodecResendPacket = FLVUtils.getVideoCodec(resendPacket);
									
									if (isEnhancedSeekCapable)
									{
										// The +1 starts after the key frame itself, which has just
										// been written.
										int keyFrameLoopIndex = (int)(resendPacket.getSeq() - firstSeq + 1);
										
										if (isWantedKeyFrame)
											waitForKeyFrame = false;
										
										if (isWantedKeyFrame && keyFrameLoopIndex >= 0 && keyFrameLoopIndex < seekSize)
										{
											int sentPackCnt = 0;
											for(int p=keyFrameLoopIndex;p<curIndex;p++)
											{
												AMFPacket nextResendPacket = (AMFPacket)playPackets.get(p);
												if (nextResendPacket.getType() == 9)
												{
													int nextResendPacketSize = nextResendPacket.getSize();
													// Every replayed packet is written at the current
													// timecode, so for codec 7 or 12 the packet's 3-byte
													// offset at bytes 2-4 is increased by its distance
													// from the current packet, on a copy. For other
													// codecs frame type 3 is skipped.
													if ((videoCodecResendPacket == 7 || videoCodecResendPacket == 12) && nextResendPacketSize >= 5)
													{
														nextResendPacket = nextResendPacket.clone(true);
														byte[] nextResendData = nextResendPacket.getData();
														
														long offsetTC = FLVUtils.getVideoTimecodeOffset(nextResendData);
														offsetTC += nextResendPacket.getAbsTimecode() - seekPacket.getAbsTimecode();
														BufferUtils.intToByteArray((int)offsetTC, nextResendData, 2, 3);
													}
													else if (FLVUtils.getFrameType(nextResendPacket.getFirstByte()) == 3)
														continue;
													
													packetCounts[2] += nextResendPacket.getSize();
													packetCounts[3] += 1;
													totalLen += packetOutput(outStream, this.stream.getParent(), nextResendPacket, timecode, videoAmfObj, workBuffer, sendChunkSize);
													
													sentPackCnt++;
												}
											}
										}
									}
									
									if (sendEnhanceSeek && isEnhancedSeekCapable) {
										totalLen += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), resendPacket.getFirstByte(), false), timecode, flvAmfObj, workBuffer, sendChunkSize);
									}
									
									sendEnhanceSeek = false;
								}
								// Later lag measurements only use trackers from this pass onwards,
								// and the receive flags seen now become the baseline for change
								// detection.
								trackerStartSeq = lastTracker.trackerSeq;
								sendFirstKeyFrame = false;
								lastReceiveAudio = receiveAudio;
								lastReceiveVideo = receiveVideo;
								lastReceiveVideoFPS = receiveVideoFPS;
							} else if (lastReceiveAudio != receiveAudio) {
								// Audio toggled: a seek notice is sent when it comes back on, and
								// an empty audio packet is written either way.
								if (receiveAudio) {
									totalLen += this.stream.getParent().sendLivePlaySeek(outStream, this.stream.getParent().getName(), timecode);
								}
								
								AMFPacket audioKeyFramePacket = new AMFPacket(8, stream.getSrc(), 0);
								if (audioKeyFramePacket != null) {
									packetCounts[0] += 0;
									packetCounts[1] += 1;
									totalLen += packetOutput(outStream, this.stream.getParent(), audioKeyFramePacket, timecode, audioAmfObj, workBuffer, sendChunkSize);
								}
								
								lastReceiveAudio = receiveAudio;
							}
							
							// Codec configuration precedes the first audio or first video packet.
							// For video, the packet is also wrapped in enhanced seek.
							if (sendFirstAudioFrame || sendFirstVideoFrame) {
								if (packetSeekType == 8 && sendFirstAudioFrame) {
									AMFPacket audioKeyFramePacket = new AMFPacket(8, stream.getSrc(), 0);
									if (audioKeyFramePacket != null) {
										packetCounts[0] += 0;
										packetCounts[1] += 1;
										totalLen += packetOutput(outStream, this.stream.getParent(), audioKeyFramePacket, timecode, audioAmfObj, workBuffer, sendChunkSize);
										audioAmfObj.setNew(true);
									}
									
									AMFPacket audioPlayPacket = stream.getAudioCodecConfigPacket(seekPacket.getAbsTimecode());
									if (audioPlayPacket != null) {
										totalLen += packetOutput(outStream, this.stream.getParent(), audioPlayPacket, timecode, flvAmfObj, workBuffer, sendChunkSize);
									}
									sendFirstAudioFrame = false;
								}
								else if (packetSeekType == 9 && sendFirstVideoFrame) {
									AMFPacket videoPlayPacket = stream.getVideoCodecConfigPacket(seekPacket.getAbsTimecode());
									if (videoPlayPacket != null) {
										totalLen += packetOutput(outStream, this.stream.getParent(), videoPlayPacket, timecode, flvAmfObj, workBuffer, sendChunkSize);
									}
									sendFirstVideoFrame = false;
									sendEnhanceSeek = true;
								}
							}
							// The first 30 packets of each type only move the reference point.
							// After that, each packet logs its timecode, the gap since the
							// previous one, and how far its due time (reference time plus timecode
							// advance) lies from now.
							if (timecodeDebug != null)
							{
								long debugTS = System.currentTimeMillis();

								if (packetSeekType == 8)
								{
									if (timecodeDebug.audioCount < 30)
									{
										timecodeDebug.audioStartTime = debugTS;
										timecodeDebug.audioStartTC = timecode;
										timecodeDebug.audioCount++;
										
										timecodeDebug.audioLastTC = timecode;
									}
									else
									{
										
										String firstByteHex = StringUtils.intToHexStr((int)seekPacket.getFirstByte() & 0xFF, 2);
										String packetSize = StringUtils.intToStr(seekPacket.getSize(), 5); 
										
										long lapStartTS = timecodeDebug.audioStartTime + (timecode - timecodeDebug.audioStartTC);
										long lapRemain = lapStartTS - debugTS;
										String lapRemainStr = lapRemain + "";
										if (lapRemain > 0)
											lapRemainStr = " " + lapRemain;
										
										long lastLap = timecode - timecodeDebug.audioLastTC;
										
										String logMsg = Base64.regionMatches(88 - 28, "") +
														this.stream.getParent().getContextStr() +
														JSON.subSequence("", 1602 / 244) + 
														firstByteHex +
														JSON.subSequence("", -28 - -58) +
														packetSize +
														Base64.regionMatches(52 - -40, "") +
														timecode +
														"" +
														lastLap +
														"" +
														debugTS +
														"" +
														lapRemainStr;
										
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(logMsg);
										else
											WMSLoggerFactory.getLogger(null).info(logMsg);

										timecodeDebug.audioLastTC = timecode;
									}
								}
								else if (packetSeekType == 9)
								{
									if (timecodeDebug.videoCount < 30)
									{
										timecodeDebug.videoStartTime = debugTS;
										timecodeDebug.videoStartTC = timecode;
										timecodeDebug.videoLastTC = timecode;
										timecodeDebug.videoCount++;
									}
									else
									{
										String firstByteHex = StringUtils.intToHexStr((int)seekPacket.getFirstByte() & 0xFF, 2);
										String packetSize = StringUtils.intToStr(seekPacket.getSize(), 5); 
									
										long lapStartTS = timecodeDebug.videoStartTime + (timecode - timecodeDebug.videoStartTC);
										long lapRemain = lapStartTS - debugTS;
										String lapRemainStr = lapRemain + "";
										if (lapRemain > 0)
											lapRemainStr = " " + lapRemain;
										
										long lastLap = timecode - timecodeDebug.videoLastTC;
										
										String logMsg = JSON.subSequence("", 952 / 204) +
														this.stream.getParent().getContextStr() +
														Base64.regionMatches(89 + 90, "") +
														firstByteHex +
														JSON.subSequence("", 42 + 13) +
														packetSize +
														JSON.subSequence("", 109 + 125) +
														timecode +
														"" +
														lastLap + 
														"" +
														debugTS +
														"" +
														lapRemainStr;
										
										if (isDebugLog)
											WMSLoggerFactory.getLogger(null).debug(logMsg);
										else
											WMSLoggerFactory.getLogger(null).info(logMsg);
										
										timecodeDebug.videoLastTC = timecode;
									}
								}
							}
								
							if (sendEnhanceSeek && isEnhancedSeekCapable) {
								totalLen += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), seekPacket.getFirstByte(), true), timecode, flvAmfObj, workBuffer, sendChunkSize);
							}
								
							totalLen += packetOutput(outStream, this.stream.getParent(), seekPacket, timecode, flvAmfObj, workBuffer, sendChunkSize);
								
							
							if (sendEnhanceSeek && isEnhancedSeekCapable) {
								totalLen += packetOutput(outStream, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), seekPacket.getFirstByte(), false), timecode, flvAmfObj, workBuffer, sendChunkSize);
							}
	
							sendEnhanceSeek = false;
						}

						// Every packet examined advances lastSeqOut, including dropped and
						// filtered ones, so they are not revisited. A packet that triggers the
						// switch break is not counted.
						lastSeqOut = seekPacket.getSeq();
						// A positive playLen ends playback when a timecode reaches it, with play
						// status 2 and play stop; playlistEnd then stops all later passes.
						if (playLen > 0 && timecode >= Math.round(playLen)) {
							if (this.stream.getParent().isSendPlayStopLogEvent())
							{
								this.stream.getParent().setSendPlayStopLogEvent(false);
								WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), JSON.subSequence("", 1062 / 180), "", 200, this.stream.getParent().getName());
								this.stream.getParent().notifyActionStop();
								
							}
							
							totalLen += this.stream.getParent().sendPlayStatus(outStream, timecode, 2, 0.0, 0.0);
							totalLen += this.stream.getParent().sendPlayStop(outStream, timecode, this.stream.getParent().getName());
							playlistEnd = true;
							break;
						}
					}
					// After a pass with key-only or no video, the next pass waits for a key frame,
					// so video resumes cleanly when the filter relaxes.
					if (vFilter == 0 || vFilter == 1) {
						waitForKeyFrame = true;
					}

					if (lastSeqOut != -1)
						lastSeq = lastSeqOut;
				}
			}
			
			// The average is used only after more than 16 samples. For example, 8 sizes totalling
			// 3200 average 400, below the default threshold of 500, so referenceWrite becomes
			// false.
			long avgSize = 0;
			if (avgPacketSizeCount > 2*avgPacketSizes.length)
			{
				avgSize = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = avgSize >= referenceWritePacketSizeThreshold;
			}
			
			if (isDebugLog) {
				timeStamp = System.currentTimeMillis();
				long sendInterval = 0;
				if (lastSendTime != -1)
					sendInterval = timeStamp - lastSendTime;
				lastSendTime = timeStamp;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.regionMatches(14 - 41, "")+this.stream.getParent().getClientId()+Base64.regionMatches(6 - -12, "")+totalLen+""+avgSize+JSON.subSequence("", -25 - 4)+vFilter+JSON.subSequence("", 23 * 5)+sendInterval+Base64.regionMatches(27 * 23, "")+timecodeDiff+Base64.regionMatches(33 * 21, "")+referenceWrite);
			}
			
			
			// The pass's tracker, with the bytes written, goes on the client's pending tracker and
			// becomes lastSentLiveTracker for the next lag measurement.
			if (lastTracker != null) {
				lastTracker.totalLen = totalLen;
				lastSentLiveTracker = lastTracker;
				listener.getPendingTracker().putInfo(trackerID, lastTracker);
			}
		}
		return totalLen;
	}

	/**
	 * A playLen of 0 means single-key-frame mode; any other value streams continuously.
	 */
	public int play(IMediaStream stream, OutputStream outStream, AMFObj audioAmfObj, AMFObj videoAmfObj, AMFObj dataAmfObj, long packetCounts[]) {
		if (playLen == 0)
			return playKeyFrame(stream, outStream, audioAmfObj, videoAmfObj, dataAmfObj, packetCounts);
		return playAll(stream, outStream, audioAmfObj, videoAmfObj, dataAmfObj, packetCounts);
	}
	
	/**
	 * Looks up the live stream by the parent's current name each time, so a rename after a switch
	 * takes effect. It writes nothing when the parent is closed or the stream is absent.
	 */
	public int play(OutputStream outStream, AMFObj audioAmfObj,	AMFObj videoAmfObj, AMFObj dataAmfObj, long packetCounts[]) {
		int totalLen = 0;

		if (!this.stream.getParent().isOpen())
			return 0;
		
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream != null)
			totalLen += play(stream, outStream, audioAmfObj, videoAmfObj, dataAmfObj, packetCounts);
		
		return totalLen;
	}

	public boolean play(IMediaStream stream) {
		return this.stream.getParent().isOpen();
	}

	/**
	 * The stream-not-found notice is sent at most once per reset, even if the stream stays absent.
	 */
	public boolean play() {
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream == null && sendStreamNotFound)
				this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
		sendStreamNotFound = false;
		return stream != null;
	}

	/**
	 * Only rewinds the read position; the next pass starts at the head of the buffer.
	 */
	public void close() {
		synchronized(lock) {
			lastSeq = -1;
		}
	}

	/**
	 * Restores first-play state and clears any pending switch. lastSeq is set to -1, and with
	 * lookupLastSeq it becomes the newest buffered packet's sequence, so playback resumes with new
	 * packets instead of the backlog.
	 */
	protected void resetInternal(boolean resetLastSeq, boolean lookupLastSeq) {
		synchronized(lock) {
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			
			liveSwitch.set(null);
			sendPlaySwitch = false;
			if (lookupLastSeq) {
				IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (stream != null) {
					AMFPacket lastPacket = getLastPacket(stream);
					if (lastPacket != null) {
						lastSeq = lastPacket.getSeq();
					}
				}
			}
		}
	}
	
	/**
	 * Closes an open play-stop log event using the last sent timecode, then resets without looking
	 * up the newest packet, so the next pass starts at the head of the buffer.
	 */
	public void resetNoLookup() {
		// close off log event if it's not already closed
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(37 + 5, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), JSON.subSequence("", 96 + 114), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		
		resetInternal(true, false);
	}


	/**
	 * Like resetNoLookup, but positions lastSeq at the newest buffered packet when the stream
	 * exists.
	 */
	public void reset(boolean resetLastSeq) {
		
		// close off log event if it's not already closed
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 37 * 33), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.regionMatches(467 / 91, ""), "", 200, stream.getParent().getName());
			stream.getParent().notifyActionStop();
		}
		resetInternal(resetLastSeq, true);
	}

	/**
	 * Pause, seek, buffer time, shutdown, stop and the play hooks below have empty bodies here.
	 */
	public void pause(int position, long timecode) {
	}
	
	public void pauseRaw(int position, long timecode) {
	}

	public void seek(int offset) {
	}

	public void setBufferTime(int bufferTime) {
	}

	public void shutdown() {
	}

	public void stopName(String streamName, String parentName, String streamExt, String queryStr, double playStart, double playLen, int playTransition) {
	}

	/**
	 * Queues a switch that the next play passes resolve. With aliasing enabled for the stream's
	 * type, the name is first mapped through the media caster helper. A newer call replaces any
	 * switch still pending.
	 */
	public void switchName(String streamName, String parentName, String streamExt, String queryStr, double playStart, double playLen, int playTransition) {
		IMediaStream mediaStream = stream.getParent();
		IApplicationInstance appInstance = mediaStream.getStreams().getAppInstance();
		String streamNameType = stream.getParent().getStreamType();
		boolean enableAliasing = false;

		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamNameType);
		if (streamItem != null)
			enableAliasing = streamItem.getProperties().getPropertyBoolean(JSON.subSequence("", 91 - 46), enableAliasing);
		if (enableAliasing)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, mediaStream.getClient(), streamName);

		LivePlayerSwitch livePlayerSwitch = new LivePlayerSwitch(streamName, parentName, playTransition);
		liveSwitch.set(livePlayerSwitch);
	}
	
	/**
	 * Only the play range is kept; the names are not stored.
	 */
	public void setName(String streamName, String parentName, String streamExt, String queryStr, double playStart, double playLen, int playTransition) {
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
	}

	public void interruptPlay() {
	}

	public void startPlay() {
	}

	public void switchPlay() {
	}

	/**
	 * Publishes the last sent timecode, clamped to 0, only when no value has been set globally
	 * yet.
	 */
	public void updateLoggingValues() {
		long tc = lastTC;
		if (tc < 0)
			tc = 0;		
		
		if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.subSequence("", 1335 / 202)))
			WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 104 + 11), new Long(tc));
	}

	public double length() {
		return 0;
	}

	public long size() {
		return 0;
	}

	/**
	 * Lag from the most recent pass that ran the throttling step, or 0 when no tracker was usable.
	 */
	public long getLastTimecodeOffset() {
		return lastTCOffset;
	}

	public long getLastSentVideoTC() {
		return lastVideoTC;
	}

	public long getLastSentAudioTC() {
		return lastAudioTC;
	}

	public long getLastSentDataTC() {
		return lastDataTC;
	}

	/**
	 * The video filter in effect on the most recent lag measurement: 7, 3, 1 or 0.
	 */
	public int getLastVideoFilter() {
		return lastTCFilter;
	}
	
	

}
