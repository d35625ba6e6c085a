/*
 * Decodes a live stream's video packets through a native decoder session and hands matched decoded
 * frames to the video scaler worker. Packets arrive through handlePacket and are queued in the
 * shared video session under its lock; run takes them one at a time, applies the decoder filter
 * and key-frame wait, and calls decodePacket outside the lock. The first codec config packet
 * drives a one-time setup: decoder creation, decoder buffers, encoder buffers sized from the
 * source dimensions, and encoder setup. The config bytes are then fed to the native decoder.
 * Submitted frames are tracked by timecode so decoder output can be matched back, and no frame is
 * decoded until decoder setup, encoder setup and codec config have all completed.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderWorkerVideoDecoder extends TranscoderWorkerBase
{
	
	private TranscoderStreamSourceVideo streamSourceVideo = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	
	/**
	 * Cleared once the decoder is created and its buffers allocated, which happens only when a
	 * codec config packet arrives while at least one encoder exists.
	 */
	private boolean decoderSetupPending = true;
	/**
	 * Cleared after every video encoder worker has been given the source size and frame rate and
	 * set up, on the first codec config packet.
	 */
	private boolean encoderSetupPending = true;
	
	/**
	 * Frames submitted to the native decoder and awaiting output, keyed by presentation timecode
	 * (absolute timecode plus composition offset); a second frame with the same timecode replaces
	 * the first.
	 */
	private TreeMap<Long, TranscoderDecodedFrame> decodedFrames = new TreeMap<Long, TranscoderDecodedFrame>();
	/**
	 * Limit on the size of decodedFrames, checked only when a key frame arrives; init replaces it
	 * with the session setting, and zero or less turns the check off.
	 */
	private int decoderPendingFrameMax = 150;
	
	/**
	 * Copy, including its 5 leading header bytes, of the last config the native decoder accepted;
	 * it is replayed after the decoder is reset for too many pending frames.
	 */
	private byte[] lastCodecConfigBytes = null;
	/**
	 * Length-prefix size used to split H.264 frame data into NAL units; it stays 4 until an AVCC
	 * config supplies the parsed value.
	 */
	private int h264NalUnitLength = 4;
	private int h265NalUnitLength = 4;
	
	/**
	 * Count of native decode calls, appended to the context string so log lines show how far
	 * decoding has progressed.
	 */
	private long decodeCallCount = 0;
	
	/**
	 * One-shot flags: each of these warnings or info logs is emitted once, after which its flag is
	 * cleared.
	 */
	private boolean frameRateWarningPending = true;
	private boolean maxFrameRateWarningPending = true;
	/**
	 * Stays true until the native decoder accepts a config; while it is true and encoders exist,
	 * each regular frame is searched for in-band parameter sets, and no frame is decoded.
	 */
	private boolean codecConfigPending = true;
	/**
	 * Set when the native decoder rejects a config, so the next attempt re-initializes the decoder
	 * first.
	 */
	private boolean codecConfigDecodeFailed = false;
	private boolean codecInfoLogPending = true;
	private boolean firstFrameLogPending = true;

	/**
	 * Must run before any packet is handled. The context string is set before the base init, and
	 * then the pending-frame limit, the video session, its lock (used by every synchronized block
	 * here) and the scaler worker are all taken from the transcoding session.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo streamSourceVideo)
	{
		this.contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
		this.decoderPendingFrameMax = this.transcodingSession.getDecoderVideoPendingFrameMax();
		this.sessionVideo = this.transcodingSession.getSessionVideo();
		this.lock = sessionVideo.getLock();
		this.streamSourceVideo = streamSourceVideo;
		this.videoScalerWorker = this.transcodingSession.getVideoScalerWorker();
	}
	
	@Override
	public String getContextStr()
	{
		// The decode call count at the end changes as decoding proceeds, so successive calls can
		// return different strings.
		return contextStr+Base64.regionMatches(57 - 25, "") + this.decodeCallCount;
	}

	/**
	 * Creates the native encoder buffer sets for the session's total encoder frames, then
	 * registers one buffer per configured output frame size, each size resolved against the given
	 * source dimensions. If the sets cannot be created, the method stops; if one frame size fails,
	 * only that size is skipped and it gets no frame index.
	 */
	public void allocateEncoderBuffers(long width, long height)
	{
		long val = 0;
		
		try
		{
			long numFrames = this.sessionVideo.getEncoderTotalFrames();
			val = this.nativeSession.videoEncoderBufferSetsCreate(this.nativeObj, numFrames);
			this.doNativeLogging();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 81 + 77) + getContextStr()+JSON.subSequence("", 231 / 47), e);
		}
		
		// A nonzero native result means the sets were not created, so no per-size buffers are
		// added.
		if (val != 0)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(749 / 136, "")+getContextStr()+JSON.subSequence("", 36 - -22) + this.sessionVideo.getEncoderTotalFrames());
			return;
		}
		
		try
		{
			for(TranscoderVideoFrameSizeHolder f : this.sessionVideo.getEncoderFrameSizes())
			{
				// Resolves the output width and height against the source size before they are
				// passed to the native call.
				f.calculateActualSize(width,height);
				TranscoderLongByReference frameIndex = new TranscoderLongByReference();
				// Starts at -1 so that a call that throws, leaving val at its earlier 0, is still
				// treated as a failure by the frameIndex check below.
				frameIndex.value = -1;
				TranscoderVideoFrameSize scaledVideoFrameSize = f.getVideoFrameSize();
				
				try
				{
					val = this.nativeSession.videoEncoderBufferAdd(this.nativeObj, f.getActualWidth(), f.getActualHeight(), scaledVideoFrameSize.getFitMode(), scaledVideoFrameSize.getFourcc(), frameIndex);
					this.doNativeLogging();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 634 / 165) + getContextStr()+Base64.regionMatches(51 + 32, "")+f.toString()+Base64.regionMatches(29 - 57, ""), e);
				}
				
				if (val != 0 || frameIndex.value < 0)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(1003 / 226, "")+getContextStr()+Base64.regionMatches(51 * 55, "")+f.toString()+JSON.subSequence(""	, 45 * 5));
					continue;
				}
				
				// Only frame sizes that received a native buffer are given an index here.
				f.setFrameIndex(frameIndex.value);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(957 / 229, "")+getContextStr()+JSON.subSequence("", 5 * 43), e);
		}
	}

	/**
	 * Creates and configures the native video decoder for the codec id in a fixed order: size
	 * limits, create, GPU id, optional parameters, apply, optional parameter readback, initialize.
	 * A nonzero result at any step is logged, but the later steps still run. It is called with
	 * logDecoderCreate true on first setup, and with false to reset the decoder after a rejected
	 * config or too many pending frames.
	 */
	private final void initDecoder(int videoCodecId, boolean logDecoderCreate)
	{
		try
		{
			long val = 0;
	
			TranscoderStreamSource source = this.liveStreamTranscoder.getTranscodingStream().getSource();
			// Size limits are set only when the transcoding stream has a source.
			if (source != null)
			{
				this.nativeSession.videoDecoderSetFrameSizeLimits(this.nativeObj, source.getDecoderFrameSizeWidthMax(), source.getDecoderFrameSizeHeightMax(), source.getDecoderFrameSizeWidthMin(), source.getDecoderFrameSizeHeightMin());
				this.doNativeLogging();
			}
	
			// The transcoder chooses the implementation per codec id, and the fourcc comes from
			// the source video settings.
			val = this.nativeSession.videoDecoderCreate(this.nativeObj, videoCodecId, this.liveStreamTranscoder.getDecoderVideoImplementation(videoCodecId), this.streamSourceVideo.getFourcc());
			this.doNativeLogging();
	
			if (val != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", -9 - -52) + getContextStr()+JSON.subSequence("", 71 + 10)+val);
	
			val = this.nativeSession.videoDecoderSetGPUID(this.nativeObj, this.streamSourceVideo.getGPUID());
			this.doNativeLogging();
	
			if (val != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(626 / 139, "")+getContextStr()+Base64.regionMatches(62 - -6, "")+val);
	
			Map encodingParameters = this.streamSourceVideo.getEncodingParameters();
			// Parameters are resolved from the source's encoding parameter map; a null or empty
			// map skips this step.
			if (encodingParameters != null && encodingParameters.size() > 0)
			{
				List nativeParamList = TranscoderNativeParameterInfo.resolveVideoDecodeParameters(encodingParameters, 0);
				if (nativeParamList != null && nativeParamList.size() > 0)
				{
					TranscoderNativeParameterValue[] nativeParamValues = (TranscoderNativeParameterValue[]) nativeParamList.toArray(new TranscoderNativeParameterValue[nativeParamList.size()]);
					val = this.nativeSession.videoDecoderSetParameterValues(this.nativeObj, nativeParamValues);
					this.doNativeLogging();
					if (val != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 877 / 242) + getContextStr()+JSON.subSequence("", 43 * 23)+val);
				}
			}
	
			// Applied even when no parameters were set, so this call always precedes initialize.
			val = this.nativeSession.videoDecoderApplyParameters(this.nativeObj);
			this.doNativeLogging();
			if (val != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 30 + 61) + getContextStr()+Base64.regionMatches(21 - -49, "")+val);
	
			// Readback happens only on first setup and only when the source asks for decoding
			// parameters to be logged. Values are read after apply, so they reflect what the
			// native decoder holds.
			if (logDecoderCreate && this.streamSourceVideo.isLogDecodingParameters())
			{
				List decodeParameterList = TranscoderNativeParameterInfo.getVideoDecodeParameterListByImplementation(0, true);
				if (decodeParameterList != null && decodeParameterList.size() > 0)
				{
					TranscoderNativeParameterValue[] nativeParamValues = (TranscoderNativeParameterValue[]) decodeParameterList.toArray(new TranscoderNativeParameterValue[decodeParameterList.size()]);
					val = this.nativeSession.videoDecoderGetParameterValues(this.nativeObj, nativeParamValues);
					this.doNativeLogging();
					if (val != 0)
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(-66 - -1, "")+getContextStr()+JSON.subSequence("", -52 - 7)+val);
					else
					{
						WMSLogger wl = WMSLoggerFactory.getLogger(TranscoderSession.class);
						wl.info(Base64.regionMatches((1047 / 152), "") + this.getContextStr() + JSON.subSequence("", 1256 / 249));
						// Logs two lines per parameter: its type and description, then its group
						// and variable name with its value.
						for (int i = 0; i < nativeParamValues.length; i++)
						{
							TranscoderNativeParameterHolder nativeParam = (TranscoderNativeParameterHolder) nativeParamValues[i];
							wl.info(Base64.regionMatches(670 / 214, "")+nativeParam.dataTypeToString()+JSON.subSequence("", 44+20)+nativeParam.getDescription());
							wl.info(nativeParam.getGroupName()+""+nativeParam.getVariableName()+JSON.subSequence("", 5*49)+nativeParam.valueToString());
						}
					}
				}
			}
	
			val = this.nativeSession.videoDecoderInitialize(this.nativeObj);
			this.doNativeLogging();
			if (val != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 497 / 78) + getContextStr()+JSON.subSequence("", 1041 / 194)+val);
	
			// Only codec ids 7 and 12 have profile and level turned into names by the H264Utils
			// helpers; other codecs print the raw numbers. With no codec info stored, the message
			// body is empty.
			if (logDecoderCreate)
			{
				MediaCodecInfoVideo vci = this.sessionVideo.getCodecInfo();
				StringBuffer msg = new StringBuffer();
				if (vci != null)
				{
					msg.append(JSON.subSequence("", 113 - 16) + MediaUtils.videoCodecTypeToString(vci.getCodecId()) + Base64.regionMatches(-42 - -58, ""));
					msg.append(JSON.subSequence("", 29 * 19) + ((vci.getCodecId() != 7 && vci.getCodecId() != 12) ? vci.getVideoProfile() + "" : H264Utils.profileIDCToString(vci.getVideoProfile())) + Base64.regionMatches(23 + 64, ""));
					msg.append(JSON.subSequence("", 611 / 133) + ((vci.getCodecId() != 7 && vci.getCodecId() != 12) ? vci.getVideoLevel() + "" : H264Utils.levelIDCToString(vci.getVideoLevel())) + Base64.regionMatches(23 * 19, ""));
					msg.append(JSON.subSequence("", 1245 / 253) + vci.getVideoWidth() + "" + vci.getVideoHeight() + JSON.subSequence("", 47 * 51));
					msg.append(Base64.regionMatches(64 - 32, "") + vci.getDisplayWidth() + "" + vci.getDisplayHeight() + Base64.regionMatches(71 + 46, ""));
					msg.append(Base64.regionMatches(-1 - 18, "") + vci.getFrameRate());
				}
	
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info("" + msg.toString() + "", null, Base64.regionMatches( 541 / 96, ""), "", 200, this.liveStreamTranscoder.getStreamName());
				this.streamSourceVideo.setLogStop(true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.subSequence("", 11 - -9) + getContextStr()+JSON.subSequence("", 708 / 206), e);
		}
	}
	
	/**
	 * Allocates the native decoder's frame buffers, one per decoder frame slot; decodePacket later
	 * decodes into slot currentFrame modulo that total.
	 */
	private final void createDecoderBuffers()
	{
		try {
			long val = 0;

			val = this.nativeSession.videoDecoderBuffersCreate(this.nativeObj, this.sessionVideo.getDecoderTotalFrames());
			this.doNativeLogging();

			if (val != 0)
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(66 + 124, "") + getContextStr() + Base64.regionMatches(53 * 11, "")+val);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.subSequence("", 3 * 53) + getContextStr()+JSON.subSequence("", 120 + 38), e);
		}
	}
	
	/**
	 * Reports work only while the worker is active and the video session has decoder work waiting,
	 * checked under the shared lock.
	 */
	@Override
	protected boolean isWorkWaiting()
	{
		synchronized(this.lock)
		{
			if (!active)
				return false;
			return this.sessionVideo.isDecoderWorkWaiting();
		}
	}
	
	/**
	 * Queues the packet and restarts the worker if needed, both under the lock so run sees a
	 * consistent queue.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		synchronized(this.lock)
		{
			sessionVideo.addPacket(new TranscoderAMFPacketHolder(packet));
			runIfNeeded();
		}
	}

	/**
	 * Advancing the decoder's frame slot can free a slot that run was waiting on, since run stops
	 * when none is available, so the worker is restarted if needed.
	 */
	public void incDecoderCurrentFrame()
	{
		synchronized(this.lock)
		{
			sessionVideo.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}
	
	/**
	 * Each pass handles at most one packet: queue and filter decisions are made under the lock,
	 * and native decoding happens outside it. The loop stops, clearing isRunning and calling
	 * runIfNeeded so that newly arrived work restarts it, when the worker is inactive, after more
	 * than maxCycleCount decode passes, when no decoder frame slot is free, or when the queue is
	 * empty. Exceptions are logged and the loop goes on.
	 */
	@Override
	public void run()
	{
		boolean decodePacket = false;
		long nextFrame = -1;
		AMFPacket packet = null;
		int cycleCount = 0;
		long lastDecodedFrame = -1;
		boolean isLastDecodeKeyFrame = false;
		boolean isKeyFrame = false;

		while (true)
		{
			try
			{
				packet = null;
				nextFrame = -1;
				decodePacket = true;
				
				synchronized(this.lock)
				{
					if (!this.active || cycleCount > this.maxCycleCount)
					{
						this.isRunning = false;
						this.runIfNeeded();
						return;
					}

					nextFrame = this.sessionVideo.getDecoderNextFrame();
					if (nextFrame < 0)
					{
						this.isRunning = false;
						this.runIfNeeded();
						return;
					}
					
					// While a packet is still in process no new one is popped; packet stays null,
					// and decodePacket then only polls the native decoder for the current slot.
					if (!this.sessionVideo.isPacketInProcess())
					{
						TranscoderAMFPacketHolder packetHolder = this.sessionVideo.popPacket();
						if (packetHolder == null)
						{
							this.isRunning = false;
							this.runIfNeeded();
							return;
						}
						
						packet = packetHolder.packet;
						
						// Config packets bypass all filtering, so setup always sees them.
						if (packet != null && !FLVUtils.isVideoCodecConfig(packet))
						{
							isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
							isLastDecodeKeyFrame = this.sessionVideo.isLastDecodeKeyFrame();
							int decoderFilter = this.sessionVideo.getDecoderFilter();
							// filter 255 skips all frames; filter 1 keeps key frames and the frames right after them
							if (decoderFilter == 255 || (decoderFilter == 1 && !isKeyFrame && !isLastDecodeKeyFrame))
								decodePacket = false;
							else if (this.sessionVideo.isWaitForKeyFrame())
							{
								// While the session waits for a key frame, non-key frames are
								// dropped, and the first key frame clears the wait.
								if (!isKeyFrame)
									decodePacket = false;
								else
									this.sessionVideo.setWaitForKeyFrame(false);
							}
						}
					}

					// Only passes that reach decodePacket count toward maxCycleCount; filtered
					// packets are popped and discarded without counting.
					if (decodePacket)
						cycleCount++;
				}

				// Native work runs outside the lock, so handlePacket can keep queueing meanwhile.
				if (decodePacket)
					this.decodePacket(packet, nextFrame);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.subSequence("", 21*59)+getContextStr()+JSON.subSequence("", 36 + 86), e);
			}
		}
	}
	
	/**
	 * Tries the RTP video track's track info first, parsed as a number, then the frame rate in the
	 * first onMetaData packet the stream's metadata provider produces. Returns 0.0 when there is
	 * no stream or neither source yields a positive value; a parse error is ignored.
	 */
	private final double estimateStreamFrameRate()
	{
		double frameRate = 0.0;
		IMediaStream stream = this.liveStreamTranscoder.getStream();
		if (stream != null)
		{
			if (frameRate <= 0.0)
			{
		
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if (videoTrack != null)
					{
						String trackInfo = videoTrack.getTrackInfo(JSON.subSequence("", 59 - 16));
						if (trackInfo != null)
						{
							try
							{
								frameRate = Double.parseDouble(trackInfo);
							}
							catch(Exception e) {}
						}
					}
				}
			}
		
			if (frameRate <= 0.0)
			{
				IMediaStreamMetaDataProvider provider = stream.getMetaDataProvider();
				if (provider != null)
				{
					List<AMFPacket> onMetadataPackets = new ArrayList<AMFPacket>();
					// The provider is asked for start packets at the later of the audio and video
					// timecodes.
					long timecode = Math.max(stream.getAudioTC(),stream.getVideoTC());
					provider.onStreamStart(onMetadataPackets, timecode);
					if (onMetadataPackets.size() > 0)
					{
						OnMetadataBasic omd = FLVUtils.getOnMetadataData(onMetadataPackets.get(0));
						if (omd != null)
							frameRate = omd.framerate;
					}
				}
			}
		}
		return frameRate;
	}

	/**
	 * Handles one packet for decoder slot currentFrame; with a null packet it only polls the
	 * decoder. A packet goes through pass-through forwarding, config parsing and one-time setup,
	 * config submission, then frame submission. Afterwards the native decoder is polled until it
	 * ends the packet or reports an output frame, which is matched by timecode and passed to the
	 * scaler.
	 */
	private final void decodePacket(AMFPacket packet, long currentFrame)
	{
		try
		{
			long val = 0;
	
			long numFrames = this.sessionVideo.getDecoderTotalFrames();
			boolean decodePacket = true;
			if (packet != null)
			{
				// Packets of any type other than 9 return without touching the decoder.
				if (packet.getType() != 9)
					return;
				// Pass-through encoders get the raw packet. If every encoder is pass-through, the
				// frame is counted as sent and marked done for all encoders and decoding is
				// skipped, though config handling below still runs.
				if (sessionVideo.getPassThroughCount() > 0)
				{
					Iterator<TranscoderWorkerVideoEncoder> videoEncoderIter = this.transcodingSession.getVideoEncoderWorkers().iterator();
					int activeEncoders = 0;
					while (videoEncoderIter.hasNext())
					{
						TranscoderWorkerVideoEncoder encoderWorker = videoEncoderIter.next();
						if (encoderWorker.isPassThrough())
							encoderWorker.addPassThroughPacket(packet);
						else
							activeEncoders++;
					}
	
					if (activeEncoders == 0)
					{
						this.sessionVideo.incDecoderSentFrames();
						this.sessionVideo.markEncoderAllFramesDone();
						decodePacket = false;
					}
				}
	
				boolean isVideoCodecConfig = FLVUtils.isVideoCodecConfig(packet);
				boolean isKeyFrame = FLVUtils.isVideoKeyFrame(packet);
				// Config packets leave the last key-frame state alone, so the filter in run judges
				// the next frame by the last real frame.
				if (!isVideoCodecConfig)
				{
					this.sessionVideo.setLastDecodeKeyFrame(isKeyFrame);
				}
	
				byte[] frameData = packet.getData();
				int frameDataLen = packet.getSize();
				// The codec payload starts after a 5-byte header, so a packet of 5 bytes or fewer
				// carries nothing to decode.
				if (frameDataLen <= 5)
					return;
	
				long timecode = packet.getAbsTimecode();
				long compositionTimecodeOffset = FLVUtils.getVideoTimecodeOffset(packet);
	
				long frameType = FLVUtils.getFrameType(frameData[0]);
				int codecId = FLVUtils.getVideoCodec(frameData[0]);
	
				// Example: a packet at 1000 ms with an 80 ms composition offset is tracked as
				// 1080.
				timecode += compositionTimecodeOffset;
	
				// Each codec branch parses the config after the 5-byte header, stores the parsed
				// config and a MediaCodecInfoVideo holding a copy of the config bytes in the
				// session, and notifies the transcoder. An unknown codec id or a parse failure
				// leaves width, height and frame rate at 0.
				if (isVideoCodecConfig)
				{
					long codecTag = 0;
					int sourceVideoWidth = 0;
					int sourceVideoHeight = 0;
					double frameRate = 0.0;
					MediaCodecInfoVideo videoCodecInfo = null;
					switch (codecId)
					{
						case 7:
							H264CodecConfigInfo h264Info = H264Utils.decodeAVCC(frameData, 5);
							if (h264Info != null)
							{
								this.sessionVideo.setDecoderConfigInfo(h264Info);
								videoCodecInfo = new MediaCodecInfoVideo();
								byte[] codecBytes = new byte[frameData.length - 5];
								System.arraycopy(frameData,5,codecBytes,0,codecBytes.length);
								videoCodecInfo.setCodecId(codecId);
								videoCodecInfo.setVideoLevel(h264Info.levelIDC);
								videoCodecInfo.setVideoProfile(h264Info.profileIDC);
								videoCodecInfo.setVideoWidth(h264Info.width);
								videoCodecInfo.setVideoHeight(h264Info.height);
								videoCodecInfo.setDisplayWidth(h264Info.displayWidth);
								videoCodecInfo.setDisplayHeight(h264Info.displayHeight);
								videoCodecInfo.setFrameRate(h264Info.frameRate);
								videoCodecInfo.setCodecConfig(codecBytes);
								// This prefix size is used later for in-band config extraction and
								// SEI extraction on codec id 7 frames.
								this.h264NalUnitLength = h264Info.getNALUnitLen();
								sourceVideoWidth = h264Info.displayWidth;
								sourceVideoHeight = h264Info.displayHeight;
								frameRate = h264Info.frameRate;
								this.sessionVideo.setCodecInfo(videoCodecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
							}
							break;
						case 11:
							MPEG2CodecConfigInfo mpeg2Info = MPEG2Utils.decodeConfigBytes(frameData, 5, frameData.length-5);
							if (mpeg2Info != null)
							{
								this.sessionVideo.setDecoderConfigInfo(mpeg2Info);
								videoCodecInfo = new MediaCodecInfoVideo();
								byte[] codecBytes = new byte[frameData.length - 5];
								System.arraycopy(frameData,5,codecBytes,0,codecBytes.length);
								videoCodecInfo.setCodecId(codecId);
								videoCodecInfo.setVideoLevel(mpeg2Info.level);
								videoCodecInfo.setVideoProfile(mpeg2Info.profile);
								videoCodecInfo.setVideoWidth(mpeg2Info.frameWidth);
								videoCodecInfo.setVideoHeight(mpeg2Info.frameHeight);
								videoCodecInfo.setDisplayWidth(mpeg2Info.displayWidth);
								videoCodecInfo.setDisplayHeight(mpeg2Info.displayHeight);
								videoCodecInfo.setFrameRate(mpeg2Info.frameRate);
								videoCodecInfo.setCodecConfig(codecBytes);
								sourceVideoWidth = mpeg2Info.displayWidth;
								sourceVideoHeight = mpeg2Info.displayHeight;
								frameRate = mpeg2Info.frameRate;
								this.sessionVideo.setCodecInfo(videoCodecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
							}
							break;
						case 10:
							MPEG4CodecConfigInfo mpeg4Info = MPEG4Utils.decodeConfigBytes(frameData, 5, frameData.length-5);
							if (mpeg4Info != null)
							{
								this.sessionVideo.setDecoderConfigInfo(mpeg4Info);
								videoCodecInfo = new MediaCodecInfoVideo();
								byte[] codecBytes = new byte[frameData.length - 5];
								System.arraycopy(frameData,5,codecBytes,0,codecBytes.length);
								videoCodecInfo.setCodecId(codecId);
								videoCodecInfo.setVideoLevel(mpeg4Info.level);
								videoCodecInfo.setVideoProfile(mpeg4Info.profile);
								videoCodecInfo.setVideoWidth(mpeg4Info.frameWidth);
								videoCodecInfo.setVideoHeight(mpeg4Info.frameHeight);
								videoCodecInfo.setDisplayWidth(mpeg4Info.displayWidth);
								videoCodecInfo.setDisplayHeight(mpeg4Info.displayHeight);
								videoCodecInfo.setFrameRate(mpeg4Info.frameRate);
								videoCodecInfo.setCodecConfig(codecBytes);
								sourceVideoWidth = mpeg4Info.displayWidth;
								sourceVideoHeight = mpeg4Info.displayHeight;
								frameRate = mpeg4Info.frameRate;
								this.sessionVideo.setCodecInfo(videoCodecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
							}
							break;
						case 12:
							H265CodecConfigInfo h265Info = H265Utils.decodeHVCC(frameData, 5, frameData.length-5);
							if (h265Info != null)
							{
								this.sessionVideo.setDecoderConfigInfo(h265Info);
								videoCodecInfo = new MediaCodecInfoVideo();
								byte[] codecBytes = new byte[frameData.length - 5];
								System.arraycopy(frameData,5,codecBytes,0,codecBytes.length);
								videoCodecInfo.setCodecId(codecId);
								videoCodecInfo.setVideoLevel(h265Info.getLevel());
								videoCodecInfo.setVideoProfile(h265Info.getProfile());
								videoCodecInfo.setVideoWidth(h265Info.getFrameWidth());
								videoCodecInfo.setVideoHeight(h265Info.getFrameHeight());
								videoCodecInfo.setDisplayWidth(h265Info.getDisplayWidth());
								videoCodecInfo.setDisplayHeight(h265Info.getDisplayHeight());
								videoCodecInfo.setFrameRate(h265Info.getFrameRate());
								videoCodecInfo.setCodecConfig(codecBytes);
								this.h265NalUnitLength = h265Info.getNALUnitLen();
								sourceVideoWidth = h265Info.getDisplayWidth();
								sourceVideoHeight = h265Info.getDisplayHeight();
								frameRate = h265Info.getFrameRate();
								this.sessionVideo.setCodecInfo(videoCodecInfo);
								this.liveStreamTranscoder.notifySessionVideoDecodeCodecInfo(videoCodecInfo);
							}
							break;
	
					}
					
					if (this.codecInfoLogPending)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).info(Base64.regionMatches(41 * 59, "")+getContextStr()+JSON.subSequence("", 45*51)+(videoCodecInfo == null ? "": videoCodecInfo.toString()));
						this.codecInfoLogPending = false;
					}
					
					// Frame rate falls back in order: codec config, then stream estimate, then the
					// transcoder's source frame rate with a one-time warning.
					if (frameRate <= 0.0)
					{
						double estimatedFrameRate = this.estimateStreamFrameRate();
						if (estimatedFrameRate > 0)
							frameRate = estimatedFrameRate;
					}
					
					if (frameRate <= 0.0)
					{
						frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
						if (this.frameRateWarningPending)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 340 / 55) + getContextStr()+JSON.subSequence("", 38+58)+frameRate);
							this.frameRateWarningPending = false;
						}
					}
					
					double maxSourceFrameRate = this.liveStreamTranscoder.getSourceStreamMaxFrameRate();
					// A maximum above zero caps the rate. For example, with a maximum of 60 and a
					// parsed rate of 120, the configured source frame rate is used instead.
					if (maxSourceFrameRate > 0 && frameRate > this.liveStreamTranscoder.getSourceStreamMaxFrameRate())
					{
						frameRate = this.liveStreamTranscoder.getSourceStreamFrameRate();
						
						if (this.maxFrameRateWarningPending)
						{
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(15 + 62, "")+getContextStr()+JSON.subSequence("",1+56)+maxSourceFrameRate+Base64.regionMatches(91 + 60, "")+frameRate);
							this.maxFrameRateWarningPending = false;
						}
					}
	
					// check if encoders are present to allocate the buffers
					if (this.sessionVideo.getEncoderCount() > 0)
					{
						// Done once per worker. Encoder buffers are allocated only when both
						// display dimensions are positive, so a config that failed to parse skips
						// them.
						if (this.decoderSetupPending)
						{
							this.initDecoder(codecId, true);
							this.createDecoderBuffers();
							if (sourceVideoWidth > 0 && sourceVideoHeight > 0)
								this.allocateEncoderBuffers(sourceVideoWidth, sourceVideoHeight);
							this.decoderSetupPending = false;
						}
					}
	
					// Runs on the first config packet even with no encoders, so each video encoder
					// worker is set up once with the size and rate found here, which may be 0.
					if (this.encoderSetupPending)
					{
						for(TranscoderWorkerVideoEncoder encoder : this.transcodingSession.getVideoEncoderWorkers())
						{
							encoder.setSourceVideoParams(sourceVideoWidth, sourceVideoHeight, frameRate);
							encoder.setupEncoder();
						}
						this.encoderSetupPending = false;
					}
				}
	
				// Config is sent when this packet is a config packet, or, until a config has been
				// accepted, from a regular frame that may carry parameter sets in-band. Nothing is
				// sent when there are no encoders.
				if ((isVideoCodecConfig || this.codecConfigPending) && this.sessionVideo.getEncoderCount() > 0)
				{
					byte[] codecConfigBytes = null;
					if (isVideoCodecConfig)
						codecConfigBytes = frameData;
					else
					{
						byte[] codecBytes = null;
						// For in-band extraction, codec 7 needs SPS and PPS, and codec 12 also
						// needs a VPS, before a config record is built; the MPEG branches work on
						// a copy of the payload.
						switch (codecId)
						{
							case 7:
								RTPPacketCodecConfigInfo h264CodecConfig = H264Utils.extractCodecConfigFromFrame(frameData, 5, frameDataLen - 5, this.h264NalUnitLength);
								if (h264CodecConfig != null && h264CodecConfig.sps != null && h264CodecConfig.ppss != null)
									codecBytes = H264Utils.codecConfigInfoToAVCC(h264CodecConfig);
								break;
							case 11:
								byte[] mpeg2FrameData = new byte[frameDataLen-5];
								System.arraycopy(frameData,5,mpeg2FrameData,0,mpeg2FrameData.length);
								codecBytes = MPEG2Utils.extractCodecBytes(mpeg2FrameData);
								break;
							case 10:
								byte[] mpeg4FrameData = new byte[frameDataLen-5];
								System.arraycopy(frameData,5,mpeg4FrameData,0,mpeg4FrameData.length);
								codecBytes = MPEG4Utils.extractCodecBytes(mpeg4FrameData);
								break;
							case 12:
								RTPPacketCodecConfigInfo h265CodecConfig = H265Utils.extractCodecConfigFromFrame(frameData, 5, frameDataLen - 5, this.h265NalUnitLength);
								if (h265CodecConfig != null && h265CodecConfig.vps != null && h265CodecConfig.sps != null && h265CodecConfig.ppss != null)
									codecBytes = H265Utils.codecConfigInfoToHVCC(h265CodecConfig);
								break;
						}
						if (codecBytes != null)
						{
							// The extracted config is placed after 5 leading bytes so it has the
							// same layout as a config packet and can be passed at offset 5 below.
							byte[] codecRepackedBytes = new byte[codecBytes.length + 5];
							System.arraycopy(codecBytes, 0, codecRepackedBytes, 5, codecBytes.length);
							codecConfigBytes = codecRepackedBytes;
							WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.subSequence("", 26 - -3) + getContextStr()+JSON.subSequence("", 1628/245));
						}
					}
					
					if (codecConfigBytes != null && codecConfigBytes.length > 5)
					{
						// After a rejected config, the decoder is re-initialized before the next
						// attempt.
						if (this.codecConfigDecodeFailed)
							this.initDecoder(codecId, false);
						
						val = this.nativeSession.videoDecoderDecodeCodecConfig(this.nativeObj, codecConfigBytes, 5, codecConfigBytes.length-5);
						this.doNativeLogging();
						if (val != 0)
						{
							// The warning hex-dumps at most 256 payload bytes: a config with 1000
							// payload bytes logs 256, and one with 40 logs all 40.
							int dumpLen = Math.min(256, codecConfigBytes.length-5);
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(13*17, "")+getContextStr()+Base64.regionMatches(45*49, "")+val+""+ dumpLen + ""+(codecConfigBytes.length - 5)+JSON.subSequence("", 840/127) + BufferUtils.encodeHexString(codecConfigBytes,5,dumpLen));
							this.codecConfigDecodeFailed = true;
						}
						else
						{
							this.codecConfigDecodeFailed = false;
							if (codecConfigBytes != null && codecConfigBytes.length > 5)
							{
								// Copied, because codecConfigBytes may be the packet's own data
								// array.
								this.lastCodecConfigBytes = new byte[codecConfigBytes.length];
								System.arraycopy(codecConfigBytes, 0, this.lastCodecConfigBytes, 0, this.lastCodecConfigBytes.length);
							}
							this.codecConfigPending = false;
						}
					}
				}
				
				// Config handling has already run for pass-through-only and config packets, but
				// neither kind submits a frame or polls the decoder.
				if (!decodePacket)
					return;
				
				if (isVideoCodecConfig)
					return;
				
				// Frames that arrive before setup completes are dropped, not held.
				if (this.decoderSetupPending || this.encoderSetupPending || this.codecConfigPending)
					return;
				
				// Checked only on key frames, so decoding resumes at a key frame after a reset.
				// When the number of frames awaiting output reaches the limit, they are discarded,
				// the decoder is re-created and the last accepted config is replayed.
				if (this.decoderPendingFrameMax > 0 && isKeyFrame)
				{
					if (this.decodedFrames.size() >=  this.decoderPendingFrameMax)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 578 / 181) + getContextStr()+JSON.subSequence("", 841 / 122)+this.decodedFrames.size()+JSON.subSequence("", 26-16)+this.decoderPendingFrameMax+Base64.regionMatches(-53-50, ""));
						
						decodedFrames.clear();
						
						// attempt to clear out the decoder
						this.initDecoder(codecId,false);
						if (this.lastCodecConfigBytes != null)
						{
							val = this.nativeSession.videoDecoderDecodeCodecConfig(this.nativeObj, this.lastCodecConfigBytes, 5, this.lastCodecConfigBytes.length-5);
							this.doNativeLogging();
							if (val != 0)
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 746 / 167) + getContextStr()+JSON.subSequence("", 117-114)+val);
						}
					}
				}
				
				// frameCount numbers the submitted frames; the before and after notifications
				// bracket each native submission.
				this.sessionVideo.notifyOnBeforeDecodeFrame(this.streamSourceVideo, this.frameCount);
	
				TranscoderDecodedFrame decodedFrame = new TranscoderDecodedFrame();
				decodedFrame.timecode = timecode;
				decodedFrame.frameType = frameType;
				TranscoderVideoFrameInfo frameInfo = null;
				
				// SEI NAL units are collected only for codec ids 7 and 12, and only when the
				// transcoder asks for them.
				if (codecId == 7 || codecId == 12)
				{
					boolean extractSEIData = this.liveStreamTranscoder.isExtractSEIDataFromDecodedStream();
					if (extractSEIData)
					{
						List seiNALUnits = new ArrayList();
						switch(codecId)
						{
							case 7:
								H264Utils.getSEINALUnits(frameData, 5, frameDataLen - 5, seiNALUnits, this.h264NalUnitLength);
								break;
							case 12:
								H265Utils.getSEINALUnits(frameData, 5, frameDataLen - 5, seiNALUnits, this.h265NalUnitLength);
								break;
						}
						if (seiNALUnits.size() > 0)
						{
							if (frameInfo == null)
								frameInfo = new TranscoderVideoFrameInfo(decodedFrame);
							frameInfo.setSEINALUnits(seiNALUnits);
						}
					}
					
				}
				
				// SEI units and cloned extra data go into a frame info that is created on first
				// need, stored on the source by timecode, and then trimmed.
				if (packet.isExtraData())
				{
					Map extraDataMap = packet.extraDataClone();
					if (extraDataMap != null)
					{
						if (frameInfo == null)
							frameInfo = new TranscoderVideoFrameInfo(decodedFrame);
						frameInfo.setExtraData(extraDataMap);
					}
				}
				
				if (frameInfo != null)
				{
					this.streamSourceVideo.putFrameInfo(timecode, frameInfo);
					this.streamSourceVideo.trimFrameInfo();
				}

				// Registered before submission so the output timecode can be matched back to this
				// frame's type.
				this.decodedFrames.put(new Long(timecode), decodedFrame);
				if (this.firstFrameLogPending)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).info(JSON.subSequence("", 69 + 57) + getContextStr()+Base64.regionMatches(-45 - -14, "")+frameDataLen+Base64.regionMatches(39 + 74, "")+timecode+JSON.subSequence("", 45 * 55) + frameType);
					this.firstFrameLogPending = false;
				}
				this.nativeSession.videoDecoderAddFrame(this.nativeObj, frameData, 5, frameDataLen-5, timecode, frameType);
				this.doNativeLogging();
				// Marks the packet in process so run pops no new packet until a decode call ends
				// it.
				this.sessionVideo.setPacketInProcess(true);
				this.sessionVideo.notifyOnAfterDecodeFrame(this.streamSourceVideo, this.frameCount);
				this.frameCount++;
			}
			
			// Each call decodes into slot currentFrame modulo the decoder frame total; for
			// example, frame 19 with 8 buffers uses slot 3. After 100 calls the loop gives up.
			TranscoderLongByReference flags = new TranscoderLongByReference();
			TranscoderLongByReference timecodeRef = new TranscoderLongByReference();
			
			boolean done = false;
			int decodeCount = 0;
			TranscoderDecodedFrame decodedFrame = null;
			
			do
			{
				// When the worker stops, the in-process mark is cleared so a later run can pop a
				// new packet.
				if (!this.isActive())
				{
					this.sessionVideo.setPacketInProcess(false);
					return;
				}

				decodeCount++;
				if (decodeCount > 100)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(-59-(-11), "") + getContextStr()+JSON.subSequence("", 5 * 29));
					this.sessionVideo.setPacketInProcess(false);
					return;
				}
				
				flags.value = 0;
				timecodeRef.value = -1;
				
				val = this.nativeSession.videoDecoderDecode(this.nativeObj, currentFrame % numFrames, flags, timecodeRef);
				this.doNativeLogging();
				
				decodeCallCount++;
				
				// A nonzero native result abandons the packet: the in-process mark is cleared and
				// no frame is sent.
				if (val != 0)
				{
					this.sessionVideo.setPacketInProcess(false);
					return;
				}
				
				// status bits reported by the native decoder
				decodedFrame = null;
				// Flag bit 1 or 0x40 releases the packet and ends polling; an output frame may
				// still be handled in the same call.
				if ((flags.value & 1L) == 1L || (flags.value & 0x40L) == 0x40L)
				{
					this.sessionVideo.setPacketInProcess(false);
					done = true;
				}

				// Bits 2 and 4 together report an output frame. Entries with earlier timecodes are
				// discarded through the head-map view, which removes them from decodedFrames
				// itself, and the exact match is removed and forwarded. Example: with 1000, 1033
				// and 1066 pending and output 1033, entry 1000 is dropped, 1033 is sent and 1066
				// stays.
				if ((flags.value & 2L) == 2L && (flags.value & 4L) == 4L)
				{
					if (timecodeRef.value != -1)
					{
						Long decodedTimecodeLong = new Long(timecodeRef.value);
						SortedMap<Long, TranscoderDecodedFrame> droppedFrames = this.decodedFrames.headMap(decodedTimecodeLong);
						int droppedFrameCount = droppedFrames.size();
						
						if (!droppedFrames.isEmpty())
							droppedFrames.clear();
						
						decodedFrame = this.decodedFrames.remove(decodedTimecodeLong);
					}

					boolean isKeyFrame = (flags.value & 8L) == 8L;

					synchronized(this.lock)
					{
						// A matched frame counts as sent and, when a scaler exists, carries its
						// decoder slot to the scaler; an output timecode with no match sends
						// nothing.
						if (decodedFrame != null)
						{
							this.sessionVideo.incDecoderSentFrames();
							if (this.videoScalerWorker != null)
							{
								decodedFrame.decoderNextFrame = currentFrame;
								this.videoScalerWorker.addDecodedFrame(decodedFrame);
							}
						}
					}

					// An output frame ends polling even if the packet is still marked in process;
					// the next run pass then polls again with a null packet.
					done = true;
				}
			}
			while (!done);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 1396 / 234) + getContextStr()+Base64.regionMatches(63 + 85, ""), e);
		}
	}
}
