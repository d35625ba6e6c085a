/*
 * Decodes one live stream's FLV audio packets through a native transcoder session and hands each
 * decoded frame to the audio encoder workers. handlePacket queues packets in the shared
 * TranscoderSessionAudio, and run() pops them under the session lock while a decoder frame slot is
 * free, then calls processPacket outside the lock. processPacket first derives codec info from a
 * codec config or early data packet, creates the native decoder and sets up encoders, decodes a
 * first frame to learn the real channel count and sample rate, initializes encoders and buffers
 * from those, and then decodes each packet into a ring slot. Encoders report finished slots back
 * through markEncoderFrameDone, which calls runIfNeeded.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class TranscoderWorkerAudioDecoder extends TranscoderWorkerBase
{
	/**
	 * Supplies the context flag setLogStop(true) once the decoder has been created and described
	 * in the log.
	 */
	private TranscoderStreamSourceAudio streamSource = null;
	/**
	 * True until createDecoder has been attempted; a failed codec config decode leaves it set so a
	 * later config packet retries.
	 */
	private boolean decoderPending = true;
	/**
	 * Cleared once setupEncoder has been called on every encoder worker; this happens only once
	 * per worker.
	 */
	private boolean encoderSetupPending = true;
	/**
	 * Cleared only by createDecoder for an MP3 layer 3 stream at an unsupported sample rate, which
	 * blocks all later frame decoding.
	 */
	private boolean decodeEnabled = true;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderWorkerAudioEncoder encoderWorker = null;
	/**
	 * Filled from the first parsed MP3 header; the sample rate stays -1 until then, so layer 3
	 * fails isSupportedMp3SampleRate if no header was parsed.
	 */
	private int mp3Layer = 3;
	private int mp3SampleRate = -1;
	/**
	 * Counts frames skipped by validateFrame; used only to throttle the warning to one per 250
	 * skips.
	 */
	private long undecodedFrameCount = 0;
    
	public TranscoderWorkerAudioDecoder(){}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceAudio streamSource)
	{
		// The context string is set before super.init, and the lock is taken from the session
		// audio so this worker, the packet queue and the frame counters share one monitor.
		this.contextStr = liveStreamTranscoder.getContextStr();
		super.init(liveStreamTranscoder);
		this.sessionAudio = this.transcodingSession.getSessionAudio();
		this.lock = this.sessionAudio.getLock();
		this.streamSource = streamSource;
	}
	
	/**
	 * Creates the native buffer set sized by the session's total decoder frames, then allocates
	 * per-frame buffers for the decoded channel count and sample rate; each failing step logs its
	 * status and stops without throwing.
	 */
	private void createDecoderBuffers(int codecId, int channels, int sampleRate)
	{
		try
		{
			long status = 0;
			status = this.nativeSession.audioDecoderBuffersCreate(this.nativeObj, this.sessionAudio.getDecoderTotalFrames());
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(35 * 27, "")+getContextStr()+Base64.regionMatches(447 / 118, "")+status);
				return;
			}
			
			// Input buffer size per codec id: 2048 for 1, 2, 7, 8 and 11, and 1024 for 10 and any
			// unlisted id.
			long inputBufferSize = 1024;
			switch(codecId)
			{
				case 1:
					inputBufferSize = 2048;
					break;
				case 2:
					inputBufferSize = 2048;
					break;
				case 7:
				case 8:
					inputBufferSize = 2048;
					break;
				case 10:
					inputBufferSize = 1024;
					break;
				case 11:
					inputBufferSize = 2048;
					break;
				default:
					break;
			}
			
			status = this.nativeSession.audioDecoderBuffersAllocate(this.nativeObj, inputBufferSize, channels, sampleRate);
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 190 / 53)+getContextStr()+Base64.regionMatches(973 / 217, "")+status);
				return;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.regionMatches(19 - 51, "")+getContextStr()+JSON.subSequence("", 47 * 49), e);
		}
		
	}
	
	final boolean isSupportedMp3SampleRate(int sampleRate)
	{
		// Only 32000, 44100 and 48000 Hz pass; any other value, including the initial -1, is
		// rejected.
		return sampleRate == 32000 || sampleRate == 44100 || sampleRate == 48000;
	}
	
	/**
	 * Creates, configures and initializes the native decoder in that order, stopping at the first
	 * nonzero status. Failures are only logged, so the caller cannot tell them apart from success.
	 */
	private void createDecoder(int codecId)
	{
		try
		{
			long status = 0;
			int implementation = 0;
			implementation = liveStreamTranscoder.getDecoderAudioImplementation(codecId);
			
			if (codecId == 2)
			{
				// For codec 2 the configured implementation is replaced by the MP3 layer parsed
				// from the stream header.
				implementation = mp3Layer;
				
				if (mp3Layer == 3 && !isSupportedMp3SampleRate(mp3SampleRate))
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 56 - -41)+getContextStr()+Base64.regionMatches(21 * 27, "")+mp3SampleRate+JSON.subSequence("", -44 - -2));
					// Disables decoding for the rest of this worker's life; processPacket checks
					// this flag before every frame decode.
					decodeEnabled = false;
					return;
				}
			}
			status = this.nativeSession.audioDecoderCreate(this.nativeObj, codecId, implementation);
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 57 * 63)+getContextStr()+Base64.regionMatches(51 * 23, "")+status);
				return;
			}
			
			status = this.nativeSession.audioDecoderApplyParameters(this.nativeObj);
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 809 / 130)+getContextStr()+JSON.subSequence("", 37 + 98)+status);
				return;
			}
			
			status = this.nativeSession.audioDecoderInitialize(this.nativeObj);
			doNativeLogging();
			if (status != 0)
			{
				WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(97 + 3, "")+getContextStr()+JSON.subSequence("", 189 / 61)+status);
				return;
			}
			
			// Builds an info line from the stored codec info; for codec ids 10 and 2 the object
			// type is printed through AACUtils, otherwise as a number.
			MediaCodecInfoAudio sourceCodecInfo = sessionAudio.getCodecInfo();
			StringBuffer audioDescStr = new StringBuffer();
			if (sourceCodecInfo != null)
			{
				audioDescStr.append(JSON.subSequence("", 286 / 67)+MediaUtils.audioCodecTypeToString(sourceCodecInfo.getCodecId())+JSON.subSequence("", 58 + 22));
				audioDescStr.append(JSON.subSequence("", 11 * 11)+(sourceCodecInfo.getCodecId() == 10 || sourceCodecInfo.getCodecId() == 2 ? AACUtils.profileObjectTypeToString(sourceCodecInfo.getAudioObjectType()) : sourceCodecInfo.getAudioObjectType()+"")+JSON.subSequence("", 3 + 31));
				audioDescStr.append(Base64.regionMatches(11 - -54, "")+sourceCodecInfo.getAudioSampleFrequency()+JSON.subSequence("", 816 / 143));
				audioDescStr.append(JSON.subSequence("", -10 - 46)+sourceCodecInfo.getAudioChannels());
			}
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(audioDescStr.toString(), null, JSON.subSequence("", 118 + 75), "", 200, liveStreamTranscoder.getStreamName());
			streamSource.setLogStop(true);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(JSON.subSequence("", 7 * 51)+getContextStr()+Base64.regionMatches(36 - -25, ""), e);
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		// Read under the lock because the packet queue and frame counters are changed by other
		// threads through the same lock.
		synchronized(lock)
		{
			return (active && sessionAudio.isDecoderWorkWaiting()); 
		}
	}

	/**
	 * Queues the packet and calls runIfNeeded while still holding the lock, so the queue change
	 * and the run decision happen together.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			sessionAudio.addPacket(new TranscoderAMFPacketHolder(amfPacket));
			runIfNeeded();
		}
	}

	/**
	 * Called when encoders finish a decoder frame; the session records it, which can free a slot
	 * that run() is waiting for.
	 */
	public void markEncoderFrameDone(long decoderNextFrame)
	{
		synchronized(lock)
		{
			sessionAudio.markEncoderFrameDone(decoderNextFrame);
			runIfNeeded();
		}
	}
	
	public void incDecoderCurrentFrame()
	{
		synchronized(lock)
		{
			sessionAudio.incDecoderCurrentFrame();
			runIfNeeded();
		}
	}

	/**
	 * Runs until there is no work, no free frame slot, or more than maxCycleCount packets have
	 * been decoded. An exception is logged and the outer loop re-enters the inner one with loopCnt
	 * kept.
	 */
	@Override
	public void run()
	{
		int loopCnt = 0;
		
		while(true)
		{
			try
			{
				while(true)
				{
					boolean runDecoder = true;
					AMFPacket amfPacket = null;
					long decoderFrameCnt = -1;
					
					synchronized(lock)
					{
						boolean stopRunning = false;
						// loopCnt counts only packets passed to processPacket, so a run stops once
						// it passes maxCycleCount and runIfNeeded decides whether to continue.
						if (active && loopCnt <= maxCycleCount)
						{
							decoderFrameCnt = sessionAudio.getDecoderNextFrame();
							// A negative next-frame value means no decoder slot is free, so the
							// worker stops until an encoder releases one.
							if (decoderFrameCnt < 0)
							{
								stopRunning = true;
							}
							else
							{
								TranscoderAMFPacketHolder amfPacketHolder = sessionAudio.popPacket();
								if (amfPacketHolder != null)
								{
									amfPacket = amfPacketHolder.packet;
									if (amfPacket != null)
									{
										// Codec config packets are always processed; other packets
										// are processed only while the decoder filter is not 0xFF,
										// and skipped ones are dropped without counting toward
										// loopCnt.
										runDecoder = FLVUtils.isAudioCodecConfig(amfPacket) || sessionAudio.getDecoderFilter() != 0xFF;
									}
									if (runDecoder)
										loopCnt++;
								}
								else
								{
									stopRunning = true;
								}
							}
						}
						else
						{
							stopRunning = true;
						}
						
						if (stopRunning)
						{
							// isRunning is cleared and runIfNeeded called under the lock, so work
							// queued in the meantime is seen before the worker exits.
							isRunning = false;
							runIfNeeded();
							return;
						}
					}
					
					if (runDecoder)
					{
						// Decoding runs outside the lock so handlePacket and encoder callbacks are
						// not blocked during native calls; a holder with a null packet reaches
						// here and does nothing.
						processPacket(amfPacket, decoderFrameCnt);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).error(Base64.regionMatches(525 / 99, "")+getContextStr()+Base64.regionMatches(66 + 4, ""), e);
			}
		}
	}
	
	/**
	 * Only codec 11 is checked, with SpeexUtils.validatePacket; every other codec id is treated as
	 * valid.
	 */
	private final boolean validateFrame(int codecId, byte[] dataBuffer, int dataOffset, int dataSize, long timecode)
	{
		boolean result = true;
		switch(codecId)
		{
			case 11:
				result = SpeexUtils.validatePacket(dataBuffer, dataOffset, dataSize);
				break;
			default:
				break;
		}
		
		return result;
	}
	
	/**
	 * decoderNextFrame is the frame number taken from the session in run(); its slot in the native
	 * ring is that number modulo the decoder total frames.
	 */
	private final void processPacket(AMFPacket amfPacket, long decoderNextFrame)
	{
		boolean decodePacket = true;
		long status = 0;
		
		try
		{
			long decoderTotalFrames = sessionAudio.getDecoderTotalFrames();
			
			List<TranscoderWorkerAudioEncoder> encoderWorkers = transcodingSession.getAudioEncoderWorkers();
			
			// Type 8 is the FLV audio tag type; any other packet type and a null packet are
			// ignored.
			if (amfPacket != null && amfPacket.getType() == 8)
			{
				// Pass-through encoders get the raw packet; if every encoder is pass-through, the
				// frame is counted as sent and all encoder frames marked done so slots keep
				// cycling, and decoding is skipped.
				if (sessionAudio.getPassThroughCount() > 0)
				{
					int nonPassThroughCount = 0;
					for(TranscoderWorkerAudioEncoder encoder : encoderWorkers)
					{
						if (encoder.isPassThrough())
						{
							encoder.addPassThroughPacket(amfPacket);
						}
						else
						{
							nonPassThroughCount++;
						}
						
					}
					if (nonPassThroughCount == 0)
					{
						synchronized(lock)
						{
							sessionAudio.incDecoderSentFrames();
							sessionAudio.markEncoderAllFramesDone();
						}
						decodePacket = false;
					}
				}
				
				boolean isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);					
				byte[] dataBuffer = amfPacket.getData();
				int dataSize = amfPacket.getSize();
				boolean encoderInitializeEnabled = false;
				
				// A packet needs more than two bytes: the FLV audio flags byte, plus for AAC
				// (codec 10) the packet type byte before the payload.
				if (dataSize > 2)
				{
					long timecode = amfPacket.getAbsTimecode();
					int codecId = FLVUtils.getAudioCodec(dataBuffer[0]);
					int dataOffset = 1;
					
					if(codecId == 10)
						dataOffset = 2;
					
					// A codec config packet always enables encoder initialization; only AAC config
					// is parsed here, and the bytes after the offset are kept as the codec config.
					if (isCodecConfig)
					{
						status = 0;
						
						switch(codecId)
						{
							case 10:
								AACFrame aacFrame = AACUtils.decodeAACCodecConfig(dataBuffer, dataOffset);
								if (aacFrame != null)
								{
									byte[] codecConfig = new byte[amfPacket.getSize()-dataOffset];
									System.arraycopy(dataBuffer, dataOffset, codecConfig, 0, codecConfig.length);
									
									MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
									codecInfoAudio.setCodecId(10);
									codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
									codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									codecInfoAudio.setAudioChannels(aacFrame.getChannels());
									codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
									codecInfoAudio.setCodecConfig(codecConfig);
									sessionAudio.setCodecInfo(codecInfoAudio);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfoAudio);
								}
								break;
						}
						encoderInitializeEnabled = true;
					}
					else if (decoderPending || this.encoderSetupPending)
					{
						switch(codecId)
						{
							case 2:
								// Needs the flags byte plus a 4-byte MP3 header; a header that
								// does not sync leaves encoder initialization off until a later
								// packet.
								if (amfPacket.getSize() < 5)
									break;
								byte[] headerBuf = new byte[4];
								MP3HeaderData headerData = new MP3HeaderData();
								System.arraycopy(amfPacket.getData(), 1, headerBuf, 0, 4);
								int header = MP3BufferedDecoder.syncHeader((byte) 0, headerBuf, headerData);
								if (header == 0)
									break;
								
								MP3BufferedDecoder.decodeHeader(header, 0, headerData);
								
								int channels = 2;
								// Header mode 3 (single channel) means mono; the other modes and
								// the default give 2 channels.
								switch(headerData.h_mode)
								{
									case 0: // stereo
									case 1: // joint_stereo
									case 2: // dual_channel
										channels = 2;
										break;
									case 3: // single_channel
										channels = 1;
										break;
								}
								
								MediaCodecInfoAudio codecInfoMP3 = new MediaCodecInfoAudio();
								codecInfoMP3.setCodecId(2);
								codecInfoMP3.setAudioObjectType(MP3Utils.layerToObjectType(headerData.h_layer));
								codecInfoMP3.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(headerData));
								codecInfoMP3.setAudioChannels(channels);
								codecInfoMP3.setAudioSampleFrequency(MP3BufferedDecoder.frequency(headerData));
								mp3Layer = headerData.h_layer;
								mp3SampleRate = MP3BufferedDecoder.frequency(headerData);
								sessionAudio.setCodecInfo(codecInfoMP3);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfoMP3);
								encoderInitializeEnabled = true;
								
								break;
							case 11:
							{
								// Speex info is fixed here at mono, 16000 Hz and 320 samples per
								// frame rather than read from the packet.
								MediaCodecInfoAudio codecInfoSpeex = new MediaCodecInfoAudio();
								codecInfoSpeex.setCodecId(11);
								codecInfoSpeex.setAudioObjectType(1);
								codecInfoSpeex.setAudioSamplesPerFrame(320);
								codecInfoSpeex.setAudioChannels(1);
								codecInfoSpeex.setAudioSampleFrequency(16000);
								sessionAudio.setCodecInfo(codecInfoSpeex);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfoSpeex);
								encoderInitializeEnabled = true;
								break;
							}
							case 8:
							case 7:
							{
								// G.711 defaults to 8000 Hz mono; if the stream has an RTP audio
								// track, its timescale replaces the sample rate.
								int sampleRate = 8000;
								int channelCount = 1;
								String streamName = liveStreamTranscoder.getStreamName();
								if (streamName != null)
								{
									IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
									if (stream != null)
									{
										RTPStream rtpStream = stream.getRTPStream();
										if (rtpStream != null)
										{
											RTPTrack audioTrack = rtpStream.getAudioTrack();
											if (audioTrack != null)
											{
												sampleRate = audioTrack.getTimescale();
												
											}
										}
									}
								}
								
								MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(codecId);
								codecInfoAudio.setAudioObjectType(0);
								codecInfoAudio.setAudioSamplesPerFrame(1024);
								codecInfoAudio.setAudioChannels(channelCount);
								codecInfoAudio.setAudioSampleFrequency(sampleRate);
								sessionAudio.setCodecInfo(codecInfoAudio);
								liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfoAudio);
								encoderInitializeEnabled = true;
								break;
							}
							case 1:
							{
								// Requires at least 9 bytes; the frame is parsed from offset 1
								// with AC3Utils and nothing changes if it does not parse.
								if (amfPacket.getSize() < 9)
									break;

								int frameOffset = 1;
								
					        	byte[] codecConfig = amfPacket.getData();
					        	AC3Frame frame = AC3Utils.decodeAC3Frame(codecConfig, frameOffset, amfPacket.getSize()-frameOffset);
								
								if (frame != null)
								{
									MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
									codecInfoAudio.setCodecId(1);
									codecInfoAudio.setAudioObjectType(0);
									codecInfoAudio.setAudioSamplesPerFrame(frame.getSamplesPerFrame());
									codecInfoAudio.setAudioChannels(frame.getChannels());
									codecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
									codecInfoAudio.setCodecConfig(AC3Utils.getCodecConfig(frame));
									sessionAudio.setCodecInfo(codecInfoAudio);
									liveStreamTranscoder.notifySessionAudioDecodeCodecInfo(codecInfoAudio);
									encoderInitializeEnabled = true;
								}
								break;
							}
							default:
								break;
						}
					}

					// Returns after codec info was updated, so all-pass-through streams still
					// report their codec info but never create a decoder.
					if (!decodePacket)
						return;

					if (encoderInitializeEnabled)
					{
						// The decoder is created only when at least one encoder exists. For a
						// config packet the config bytes are fed right away, and a failure returns
						// before decoderPending is cleared.
						if (sessionAudio.getEncoderCount() > 0 && decoderPending)
						{
							createDecoder(codecId);
							
							if (isCodecConfig)
							{
								status = this.nativeSession.audioDecoderDecodeCodecConfig(this.nativeObj, dataBuffer, dataOffset, (dataSize-dataOffset));
								doNativeLogging();
								if (status != 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 554 / 100)+getContextStr()+JSON.subSequence("", 103 - 19)+status);
									return;
								}
							}
							decoderPending = false;
						}
						// With zero encoders the setup still runs here once, while decoderPending
						// stays true.
						if (encoderSetupPending)
						{
							for(TranscoderWorkerAudioEncoder encoder : encoderWorkers)
							{
								encoder.setupEncoder();
							}
							encoderSetupPending = false;
						}
					}
					
					// Frame decoding needs a data packet, a created decoder, set-up encoders,
					// decoding still enabled and at least one encoder.
					if (!isCodecConfig && !decoderPending && !encoderSetupPending && decodeEnabled && sessionAudio.getEncoderCount() > 0)
					{
						long firstFrameDecoded = this.nativeSession.audioDecoderIsFirstFrameDecoded(this.nativeObj);
						doNativeLogging();
						if (firstFrameDecoded == 0)
						{
							status = 0;
							
							// G.711 gets a built 9-byte config for its first frame instead of the
							// packet: byte 0 is 1, bytes 1-4 the sample rate and bytes 5-8 the
							// channel count, e.g. 8000 and 1.
							if (codecId == 8 || codecId == 7)
							{
								// G.711 config: one type byte, then sample rate and channel count
								byte[] g711CodecConfig = new byte[9];
								
								int sampleRate = 8000;
								int channelCount = 1;
								String streamName = liveStreamTranscoder.getStreamName();
								if (streamName != null)
								{
									IMediaStream stream = liveStreamTranscoder.getAppInstance().getStreams().getStream(streamName);
									if (stream != null)
									{
										RTPStream rtpStream = stream.getRTPStream();
										if (rtpStream != null)
										{
											RTPTrack audioTrack = rtpStream.getAudioTrack();
											if (audioTrack != null)
											{
												sampleRate = audioTrack.getTimescale();
												
											}
										}
									}
								}
								int offset = 0;
								g711CodecConfig[offset++] = 1;
								BufferUtils.intToByteArray(sampleRate, g711CodecConfig, offset, 4);
								offset += 4;
								BufferUtils.intToByteArray(channelCount, g711CodecConfig, offset, 4);
								status = this.nativeSession.audioDecoderDecodeFirstFrame(this.nativeObj, g711CodecConfig, 0, g711CodecConfig.length);
							}
							else
							{
								status = this.nativeSession.audioDecoderDecodeFirstFrame(this.nativeObj, dataBuffer, dataOffset, (dataSize-dataOffset));
							}
							doNativeLogging();
							if (status != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(1462 / 235, "")+getContextStr()+Base64.regionMatches(650 / 189, "")+status);
								return;
							}
							
							firstFrameDecoded = this.nativeSession.audioDecoderIsFirstFrameDecoded(this.nativeObj);
							// If the native decoder still reports no first frame, this packet is
							// consumed and the next one tries again.
							if (firstFrameDecoded == 0)
							{
								// wait for init frame
								return;
							}
							
							// Channel count and sample rate come from the native decoder, not from
							// the parsed codec info, and drive encoder initialization, buffer
							// allocation and the session's decoder info.
							TranscoderLongByReference sampleRate = new TranscoderLongByReference();
							this.nativeSession.audioDecoderGetSampleRate(this.nativeObj, sampleRate);
							doNativeLogging();
							
							TranscoderLongByReference channels = new TranscoderLongByReference();
							this.nativeSession.audioDecoderGetChannels(this.nativeObj, channels);
							doNativeLogging();
							
							for(TranscoderWorkerAudioEncoder encoder : encoderWorkers)
							{
								encoder.initializeEncoder((int)channels.value, (int)sampleRate.value);
							}
							createDecoderBuffers(codecId, (int)channels.value, (int)sampleRate.value);
							
							sessionAudio.setDecoderAudioInfo((int)channels.value, (int)sampleRate.value);
						}
						
						// After a successful first-frame step this also runs for the same packet,
						// so that packet is decoded as a normal frame too.
						if (firstFrameDecoded != 0)
						{
							status = 0;
							if (validateFrame(codecId, dataBuffer, dataOffset, dataSize-dataOffset, timecode))
							{
								// Ring slot example: with 8 total frames, frame number 19 decodes
								// into slot 19 % 8 = 3.
								status = this.nativeSession.audioDecoderDecodeFrame(this.nativeObj, dataBuffer, dataOffset, (dataSize-dataOffset), timecode, decoderNextFrame % decoderTotalFrames);
							}
							else
							{
								// The warning is logged when the count before increment is 0, 250,
								// 500 and so on, reporting 1, 251, 501; a skipped frame leaves
								// status 0 and goes on below.
								if (undecodedFrameCount % 250 == 0)
								{
									WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(1077 / 155, "")+getContextStr()+MediaUtils.audioCodecTypeToString(codecId)+Base64.regionMatches(-24 - 45, "")+(undecodedFrameCount+1));
								}
								undecodedFrameCount++;
							}
							doNativeLogging();
							if (status != 0)
							{
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(39 * 49, "")+getContextStr()+JSON.subSequence("", 11 + 65)+status);
								return;
							}
							
							synchronized(lock)
							{
								// Each non-pass-through encoder gets one frame tagged with this
								// frame number, and the session records how many encoders were
								// given it so it can track their completion reports.
								sessionAudio.incDecoderSentFrames();
								int encoderCount = 0;
								for(TranscoderWorkerAudioEncoder encoder : encoderWorkers)
								{
									if (encoder.isPassThrough())
										continue;
									encoderCount++;

									TranscoderDecodedFrame newFrame = new TranscoderDecodedFrame();
									newFrame.decoderNextFrame = decoderNextFrame;
									encoder.addEncoderFrame(newFrame);
								}
								if (encoderCount > 0)
								{
									sessionAudio.addEncoderFrameCounter(decoderNextFrame, encoderCount);
								}
							}
						}
					}
				}
			}
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(125 + 5, "")+getContextStr()+Base64.regionMatches(713 / 106, ""), e);
		}
	}
	
}
