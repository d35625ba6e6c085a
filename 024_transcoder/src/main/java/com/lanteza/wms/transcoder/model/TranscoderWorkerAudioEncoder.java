/*
 * Encodes decoded audio for one output destination through a native encoder, or forwards
 * pass-through packets unchanged, and delivers each result either to the session's packet sorter
 * or straight to the destination publisher. init binds the session objects and must run first.
 * setupEncoder then adds the native encoder and records its id, and initializeEncoder configures
 * that encoder and builds the codec private data from its headers. Producers queue work with
 * addEncoderFrame or addPassThroughPacket under the shared session audio lock, and run drains that
 * queue. For AAC or Vorbis output, run sends a codec config packet before any media packet
 * whenever the destination asks for one.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.publish.Publisher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TranscoderWorkerAudioEncoder extends TranscoderWorkerBase {
	
	
	private String destinationName = null;
	private TranscoderStreamDestinationAudio audioDestination = null;
	private TranscoderSessionAudio sessionAudio = null;
	private TranscoderSessionDestination sessionDestination = null;
	private TranscoderVideoFrameSize videoFrameSize = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * Stays -1 when setupEncoder skips or fails to add a native encoder; every later native call
	 * passes this id.
	 */
	private long encoderId = -1L;
	/**
	 * Work queue guarded by lock; add methods append to the tail and run removes from the head, so
	 * frames are encoded and sent in arrival order.
	 */
	private List<TranscoderEncodeFrameHolder> pendingFrames = new LinkedList<TranscoderEncodeFrameHolder>();
	private boolean passThrough = false;
	private boolean disabled = false;
	private int codecId = -1;
	private byte[] codecPrivateData = null;
	private int channels = 0;
	private int sampleRate = 0;
	private TranscoderSessionAudioEncode sessionAudioEncode = null;
	/**
	 * Cleared after the first non-config pass-through packet, so the MP3 layer check in
	 * sendPassThroughPacket runs once.
	 */
	private boolean checkFirstPacket = true;
	private ITranscoderWorkerSorterSender sortSender = null;
	/**
	 * -1 means no override; initializeEncoder sets 5 or 29 from the AAC profile parameter, and
	 * sendAACCodecConfig applies it only to frames reporting object type 2.
	 */
	private int aacProfileOverride = -1;

	public TranscoderWorkerAudioEncoder()
	{
		super();
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationAudio audioDestination)
	{
		// contextStr is set before super.init so it is already in place while the base
		// initialization runs.
		this.contextStr = liveStreamTranscoder.getContextStr() + "" + audioDestination.getDestination().getName();
		super.init(liveStreamTranscoder);
		destinationName = audioDestination.getDestination().getName();
		sessionAudio = transcodingSession.getSessionAudio();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sortSender = transcodingSession.getSortAdderWorker(destinationName);
		// The lock is the session audio lock, not a per-worker object, so this worker's queue
		// shares one monitor with the rest of the session's audio state.
		lock = sessionAudio.getLock();
		passThrough = audioDestination.isPassThrough();
		this.disabled = audioDestination.isDisable();
		this.audioDestination = audioDestination;
		audioDecoderWorker = transcodingSession.getAudioDecoderWorker();
		codecId = audioDestination.getCodec();
		sessionAudioEncode = sessionAudio.getEncode(destinationName);
	}
	
	/**
	 * Each native step runs only if the one before it returned 0; a nonzero result is logged and
	 * ends the chain, leaving codecPrivateData null and the encode info unpublished. Channels and
	 * sampleRate are stored even for pass-through or disabled destinations.
	 */
	public void initializeEncoder(int channels, int sampleRate)
	{
		long result = 0L;
		try
		{
			this.channels = channels;
			this.sampleRate = sampleRate;
			if (!audioDestination.isPassThrough() && !audioDestination.isDisable())
			{
			
				// Native results are checked in a fixed order: sample rate, channels, quality,
				// bitrate, then optional parameters, apply, and initialize.
				long sampleRateResult = nativeSession.audioEncoderSetSampleRate(nativeObj, encoderId, sampleRate);
				doNativeLogging();
				
				if (sampleRateResult != 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.regionMatches(-53 - 14, "")+ getContextStr()+ Base64.regionMatches(606 / 117, "")+ sampleRateResult);
				}
				else
				{
					long channelsResult = nativeSession.audioEncoderSetChannels(nativeObj, encoderId, channels);
					doNativeLogging();
					if (channelsResult != 0)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.warn(JSON.subSequence("", 332 / 61)+ getContextStr()+ Base64.regionMatches(116 / 31, "")+ channelsResult);
					}
					else
					{
						// Quality is always requested as 1.0; the configured bitrate is set next.
						long qualityResult = nativeSession.audioEncoderSetQuality(nativeObj, encoderId, 1.0);
						doNativeLogging();
						if (qualityResult != 0)
						{
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.warn(Base64.regionMatches(21 - -64, "")+ getContextStr() + JSON.subSequence("", 935 / 153)+ qualityResult);
						}
						else
						{
							long bitrateResult = nativeSession.audioEncoderSetBitrate(nativeObj, encoderId, audioDestination.getBitrate());
							doNativeLogging();
							if (bitrateResult != 0)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
								logger.warn(JSON.subSequence("", 50 + 15)+ getContextStr()+ JSON.subSequence("", 686 / 222)+ bitrateResult);
							}
							else
							{
								
								Map<String, String> encodingParameters = audioDestination.getEncodingParameters();

								// Custom parameters are optional; with none, the encoder goes
								// straight to applying its settings.
								if (encodingParameters != null && encodingParameters.size() > 0)
								{
									List<TranscoderNativeParameterValue> resolvedParameters = TranscoderNativeParameterInfo.resolveAudioEncodeParameters(encodingParameters, audioDestination.getCodec(), audioDestination.getImplementation());
									
									if (resolvedParameters != null && resolvedParameters.size() > 0)
									{
										// Codec id 10 is the id that sendAACCodecConfig reports
										// for AAC, so the profile override is only derived for AAC
										// output.
										if (codecId == 10)
										{
											long aacProfileId = -1;
											String aacProfileVal = null;
											// aacProfileVal is always null at this check, so the
											// first key is always looked up; the second key is
											// read only when the first is absent.
											if (aacProfileVal == null)
												aacProfileVal = encodingParameters.get(JSON.subSequence("", -2 - -62));
											if (aacProfileVal == null)
												aacProfileVal = encodingParameters.get(JSON.subSequence("", 5 * 35));
											if (aacProfileVal != null)
											{
												try
												{
													aacProfileId = Long.parseLong(aacProfileVal);
												}
												catch(Exception e)
												{
													// A value that does not parse as a number gives -1,
													// which leaves aacProfileOverride untouched.
													aacProfileId = -1;
												}
											}
											
											if (aacProfileId >= 0)
											{
												// Only 1 and 2 map to an override: a value of "2"
												// sets 29 and "1" sets 5. Any other number leaves
												// the field at -1.
												switch((int) aacProfileId)
												{
													case 1:
														aacProfileOverride = 5;
														break;
													case 2:
														aacProfileOverride = 29;
														break;
												}
											}
										}
										
										TranscoderNativeParameterValue[] resolvedParameterArray = resolvedParameters.toArray(new TranscoderNativeParameterValue[resolvedParameters.size()]);
										// All resolved parameters go to the native encoder in one
										// call. A failure is only logged, and the encoder still
										// goes on to apply its settings below.
										result = nativeSession.audioEncoderSetParameterValues(nativeObj, encoderId, resolvedParameterArray);
										doNativeLogging();
										if (result != 0)
										{
											WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
											logger.warn(JSON.subSequence("", 11 * 13)+ getContextStr()+ Base64.regionMatches(1389 / 203, "") + MediaUtils.audioCodecTypeToString(audioDestination.getCodec()) + JSON.subSequence("", -20 - 15) + result);
										}
									}
								}
								
								long applyResult = nativeSession.audioEncoderApplyParameters(nativeObj, encoderId);
								doNativeLogging();
								if (applyResult != 0)
								{
									WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
									logger.warn(Base64.regionMatches(9 * 55, "")+ getContextStr()+ JSON.subSequence("", 77 + 62)+ applyResult);
								}
								else
								{
									// Optional diagnostics: reads the current values back from the
									// native encoder and logs each parameter's type, description,
									// group/name and value.
									if (audioDestination.isLogEncodingParameters())
									{
										List<TranscoderNativeParameterValue> encoderParameterList = TranscoderNativeParameterInfo.getAudioEncodeParameterListByImplementation(audioDestination.getCodec(), audioDestination.getImplementation(), true);

										if (encoderParameterList != null && encoderParameterList.size() > 0)
										{
											TranscoderNativeParameterValue[] encoderParameterArray = encoderParameterList.toArray(new TranscoderNativeParameterValue[encoderParameterList.size()]);

											result = nativeSession.audioEncoderGetParameterValues(nativeObj, encoderId, encoderParameterArray);
											doNativeLogging();
											if (result != 0)
											{
												WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
												logger.warn(Base64.regionMatches(702 / 158, "")+ getContextStr()+ Base64.regionMatches(1012 / 240, "")+ MediaUtils.audioCodecTypeToString(audioDestination.getCodec()) + Base64.regionMatches(814 / 224, "")+ result);
											}
											else
											{
												WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);

												logger.info(JSON.subSequence("", -40 - -1) + getContextStr() + JSON.subSequence("", 1123 / 197));
												
												for(int pp=0; pp<encoderParameterArray.length; pp++)
												{
													// The cast assumes the parameter list holds
													// TranscoderNativeParameterHolder instances.
													TranscoderNativeParameterHolder encodeParameterHolder = (TranscoderNativeParameterHolder)encoderParameterArray[pp];
													
													logger.info(JSON.subSequence("", 114 + 29)+ encodeParameterHolder.dataTypeToString() + JSON.subSequence("", 17 * 59) + encodeParameterHolder.getDescription());
													logger.info(encodeParameterHolder.getGroupName() + "" + encodeParameterHolder.getVariableName() + Base64.regionMatches(1537 / 228, "") + encodeParameterHolder.valueToString());
												}
											}
										}
									}
									
									
									long initializeResult = nativeSession.audioEncoderInitialize(nativeObj, encoderId);
									doNativeLogging();
									if (initializeResult != 0)
									{
										WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
										logger.warn(Base64.regionMatches(27 - -22, "")+ getContextStr()+ JSON.subSequence("", -46 - -57)+ initializeResult);
									}
									else
									{
										List<TranscoderPacket> headerList = new ArrayList<TranscoderPacket>();
										// The native call fills headerList with the encoder's
										// header packets, which become codecPrivateData.
										nativeSession.audioEncoderGetHeaders(nativeObj, encoderId, headerList);
										doNativeLogging();

										int codecConfigLen = 0;
										Iterator<TranscoderPacket> hi = headerList.iterator();
										// Sums the header lengths to size the private data; the
										// index i is not used.
										for(int i=0; hi.hasNext(); i++)
										{
											TranscoderPacket packet = hi.next();
											codecConfigLen += packet.len;
										}
										
										// With no header bytes, codecPrivateData stays null and
										// sendVorbisCodecConfig sends its config without it.
										if (codecConfigLen > 0)
										{
											// layout: 0x02, length of first header, length of second header, then all headers
											codecPrivateData = new byte[codecConfigLen+3];
											int offs = 3;
											
											for (TranscoderPacket packet : headerList)
											{
												System.arraycopy(packet.buffer, 0, codecPrivateData, offs, (int) packet.len);
												offs += packet.len;
											}
											
											codecPrivateData[0] = 0x02;
											// At least two headers are read here. Only the low 8
											// bits of each length are kept, so a 300-byte header
											// would be recorded as 44.
											codecPrivateData[1] = (byte) (headerList.get(0).len & 0xff);
											codecPrivateData[2] = (byte) (headerList.get(1).len & 0xff);
											
											// Private data and channels/sample rate are set
											// together under the session lock so a reader of the
											// session encode sees them as one update.
											synchronized (lock)
											{
												TranscoderSessionAudioEncode audioEncode = sessionAudio.getEncode(destinationName);
												if (audioEncode != null)
												{
													audioEncode.setAudioPrivateData(codecPrivateData);
													audioEncode.setEncoderAudioInfo(channels, sampleRate);
												}
											}
										}
										
										
										
									}
								}
							}
						}
					}
				}
			}
		}
		catch(Exception topException)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			// Any exception in the chain is logged with the last value held in result; the method
			// never throws.
			logger.warn(Base64.regionMatches(104 + 112, "")+ getContextStr()+ JSON.subSequence("", 288 / 68)+ result);
		}
	}

	/**
	 * Adds a native encoder of the destination's codec. The setup flag and notification run even
	 * for pass-through, disabled or failed setups, so listeners are always told setup finished.
	 */
	public void setupEncoder()
	{
		long result = 0L;
		try
		{
			if (!audioDestination.isPassThrough() && !audioDestination.isDisable())
			{
				TranscoderLongByReference encoderIdRef = new TranscoderLongByReference();
				result = nativeSession.audioEncoderAdd(nativeObj, audioDestination.getCodec(), 0, encoderIdRef);
				
				if (result != 0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
					logger.warn(Base64.regionMatches(171 / 40, "")+ getContextStr() + JSON.subSequence("", 95 - 39)+ result);
				}
				else
				{
					// The id comes back through the by-reference holder and is only taken when the
					// add call returned 0.
					encoderId = encoderIdRef.value;
					// Maps the encoder id to the destination name in the session's log context.
					transcodingSession.addLogContextMap(JSON.subSequence("", 1094 / 161)+encoderId, destinationName);
					doNativeLogging();
				}
			}
		}
		catch(Exception topException)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.warn(Base64.regionMatches(82 - 36, "")+ getContextStr() + JSON.subSequence("", 38 - -24)+ result);
		}
		
		
		sessionAudioEncode.setSetup(true);
		liveStreamTranscoder.notifySessionAudioEncodeSetup(sessionAudioEncode);
	}

	/**
	 * Builds one log line with the destination name and bitrate and, when codec info exists,
	 * codec, profile, sample rate and channels.
	 */
	private final void logCodecInfo()
	{
		MediaCodecInfoAudio codecInfoAudio = sessionAudioEncode.getCodecInfo();

		StringBuffer logSB = new StringBuffer();
		logSB.append(Base64.regionMatches(13 * 9, "") + destinationName+JSON.subSequence("", 301 / 57));
		logSB.append(Base64.regionMatches(61 * 31, "") + audioDestination.getBitrate() + JSON.subSequence("", -10 - -58));
		if (codecInfoAudio != null)
		{
			logSB.append(JSON.subSequence("", 21 * 37)+ MediaUtils.audioCodecTypeToString(codecInfoAudio.getCodecId())+Base64.regionMatches(29 + 44, ""));
			// For codec ids 10 and 2 the object type is printed through
			// AACUtils.profileObjectTypeToString; for other codecs the raw number is printed.
			logSB.append(JSON.subSequence("", 35 * 3)+ (codecInfoAudio.getCodecId() != 10 && codecInfoAudio.getCodecId() != 2 ? codecInfoAudio.getAudioObjectType()+"" : AACUtils.profileObjectTypeToString(codecInfoAudio.getAudioObjectType()))+Base64.regionMatches(51 * 57, ""));
			logSB.append(Base64.regionMatches(-43 - 40, "")+ codecInfoAudio.getAudioSampleFrequency()+Base64.regionMatches(45 + 60, ""));
			logSB.append(JSON.subSequence("", 45 * 55)+ codecInfoAudio.getAudioChannels());
		}

		// The line is logged only when getAndSetLogStop() returns false.
		if (!audioDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerAudioDecoder.class).info(""+logSB.toString()+"", null, Base64.regionMatches(947 / 217, ""), "", 200, liveStreamTranscoder.getStreamName());
		
	}	
	
	/**
	 * Queues a pass-through packet under the lock and calls runIfNeeded so the worker is
	 * scheduled.
	 */
	public void addPassThroughPacket(AMFPacket packet)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(packet));
			runIfNeeded();
		}
	}

	/**
	 * Queues a decoded frame for encoding; run later marks it done on the audio decoder worker.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame decodedFrame)
	{
		synchronized(lock)
		{
			pendingFrames.add(new TranscoderEncodeFrameHolder(decodedFrame));
			runIfNeeded();
		}
	}
	
	@Override
	protected boolean isWorkWaiting()
	{
		// Reports no work once the worker is inactive, even if frames are still queued.
		synchronized(lock)
		{
			if (!active)
				return false;
			return pendingFrames.size() > 0;
		}
	}
	
	public String getName()
	{
		return destinationName;
	}

	public void setName(String name)
	{
		this.destinationName = name;
	} 
	
	/**
	 * Returns true once the packet has been handed on, even when there is no publisher; it returns
	 * false only if an exception is thrown.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet)
	{
		boolean ret = false;
		
		try
		{
			TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
			
			if (packetSorterSession != null)
			{
				// With a sorter, the packet goes in a holder of type 8 stamped with its absolute
				// timecode so the sorter can order it against other streams.
				TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortSender, 8, packet.getAbsTimecode(), null);
				holder.addFragment(packet.getData(), 0, packet.getSize());
				packetSorterSession.addAudioPacket(destinationName, holder);
			}
			else
			{
				// Without a sorter, the packet goes straight to the publisher under the
				// destination lock; a null publisher drops it silently.
				synchronized(sessionDestination.getLock())
				{
					Publisher publisher = sessionDestination.getPublisher();
					
					if (publisher != null)
					{
						publisher.addAudioData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}
			ret = true;
			
			// Codec config packets are skipped, so the check applies to the first media packet.
			// For codec id 2, a layer below 3 produces a warning.
			if (checkFirstPacket && !FLVUtils.isAudioCodecConfig(packet))
			{
				if (FLVUtils.getAudioCodec(packet) == 2)
				{
					int l = FLVUtils.getAudioMP3Layer(packet);
					if (l < 3)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 35 + 13)+ getContextStr() + JSON.subSequence("", -41 - -16)+ l + Base64.regionMatches(-11 - -2, ""));
					}
				}
				checkFirstPacket = false;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 43 - 55)+ getContextStr() + Base64.regionMatches(677 / 111, ""), e);
		}
		
		return ret;
	}	
	
	public boolean sendAACFrame(TranscoderPacket packet)
	{
		return sendAACFrame(packet, null);
	}
	
	/**
	 * Sends one encoded AAC frame, or the given audioData in place of the frame body. Without
	 * audioData, the packet's first 7 bytes are skipped and a two-byte 0xaf 0x01 prefix is added.
	 * With audioData, the bytes are sent whole, with no prefix.
	 */
	public boolean sendAACFrame(TranscoderPacket packet, byte[] audioData)
	{
		boolean ret = false;
		try
		{
			// Packets of 7 bytes or fewer carry no payload past the skipped header and return
			// false.
			if (packet.buffer != null && packet.len > 0 &&  packet.len> 7)
			{
				byte[] audioHeader = null;
				int src_offs = 0;
				int src_remaining = 0;
				if (audioData == null)
				{
					audioData = packet.buffer;
					src_offs = 7;
					src_remaining = (int)(packet.len-src_offs);
					
					audioHeader = new byte[2];
					audioHeader[0] = (byte)0xaf;
					audioHeader[1] = 0x01;
				}
				else
				{
					src_remaining = audioData.length;
				}
					
			 	// Converts the sample-count timecode to milliseconds: at 44100 Hz, a timecode of
			 	// 44100 gives (441000000+5000)/441000 = 1000. A sampleRate of 0 throws here, and
			 	// the outer catch logs it and returns false.
			 	long abslTimecode = (packet.timecode * 10000L + (10000L/2)) / (sampleRate * 10);
				
			 	try
				{
					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
				
					if (packetSorterSession != null)
					{
						// Same holder path as pass-through packets; the prefix, when present, is
						// added before the payload.
						TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortSender, 8, abslTimecode, null);

						if (audioHeader != null)
							holder.addFragment(audioHeader, 0, audioHeader.length);
						
						holder.addFragment(audioData, src_offs, src_remaining);
						packetSorterSession.addAudioPacket(destinationName, holder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								// startAudioData is given the total size first, then the prefix
								// and body are added in order.
								publisher.startAudioData((int)(packet.len-7+(audioHeader==null?0:audioHeader.length)), abslTimecode);
								
								if (audioHeader != null)
									publisher.addAudioDataInc(audioHeader, 0, audioHeader.length);
								
								publisher.addAudioDataInc(audioData, src_offs, src_remaining);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 36 - 8)+ getContextStr() + Base64.regionMatches(70 - 4, ""), e);
				}
			 	
				// Still true if the inner send threw, because that exception is caught and logged
				// above.
				ret = true;			
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 43 * 25)+ getContextStr() + Base64.regionMatches(11 + 29, ""), e);
		}
		return ret;
	}	
	
	public boolean sendVorbisFrame(TranscoderPacket packet)
	{
		return sendVorbisFrame(packet, null);
	}
	
	/**
	 * Like sendAACFrame, except that nothing is skipped from the packet buffer, the whole buffer
	 * is sent, and the added prefix is 0x90 0x01. With audioData, no prefix is added.
	 */
	public boolean sendVorbisFrame(TranscoderPacket packet, byte[] audioData)
	{
		boolean ret = false;
		try
		{
			if (packet.buffer != null && packet.len > 0)
			{
				byte[] audioHeader = null;
				if (audioData == null)
				{
					audioData = packet.buffer;
					audioHeader = new byte[2];
					audioHeader[0] = (byte)0x90;
					audioHeader[1] = 0x01;
				}
					
			 	// Same sample-to-millisecond conversion as in sendAACFrame.
			 	long abslTimecode = (packet.timecode * 10000L + (10000L/2)) / (sampleRate * 10);
				
			 	try
				{
					TranscoderPacketSorterSession packetSorterSession = transcodingSession.getPacketSorter();
				
					if (packetSorterSession != null)
					{
						TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(sortSender, 8, abslTimecode, null);

						if (audioHeader != null)
							holder.addFragment(audioHeader, 0, audioHeader.length);
						
						holder.addFragment(audioData, 0, audioData.length);

						packetSorterSession.addAudioPacket(destinationName, holder);
					}
					else
					{
						synchronized(sessionDestination.getLock())
						{
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null)
							{
								publisher.startAudioData((int)((audioHeader==null?0:audioHeader.length)+audioData.length), abslTimecode);
								
								if (audioHeader != null)
									publisher.addAudioDataInc(audioHeader, 0, audioHeader.length);
	
								publisher.addAudioDataInc(audioData, 0, audioData.length);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(-37 - 44, "")+ getContextStr() + Base64.regionMatches(9 * 61, ""), e);
				}
			 	
				ret = true;			
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 83 + 100)+ getContextStr() + Base64.regionMatches(107 - 96, ""), e);
		}
		return ret;
	}	
	
	/**
	 * Publishes Vorbis codec info (id 9) built from the stored channels, sample rate and header
	 * private data. It then sends the config bytes as a frame with the packet's timecode.
	 */
	public boolean sendVorbisCodecConfig(TranscoderPacket packet)
	{
		boolean ret = false;
		
		try
		{
			MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
			codecInfoAudio.setCodecId(9);
			codecInfoAudio.setAudioChannels(channels);
			codecInfoAudio.setAudioSampleFrequency(sampleRate);
		 	if (codecPrivateData != null)
		 		codecInfoAudio.setCodecConfig(codecPrivateData);
	
		 	long timecode = (packet.timecode * 10000L + (10000L/2)) / (sampleRate * 10);
	
		 	// Codec info is stored on the session and destination and listeners are notified
		 	// before the config frame is sent.
		 	sessionAudioEncode.setCodecInfo(codecInfoAudio);
			sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfoAudio);
			
			liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfoAudio);
			
			logCodecInfo();
			
	    	// The WebM conversion is asked to leave 2 leading bytes, which are overwritten with
	    	// 0x9f 0x00; passing these bytes as audioData stops sendVorbisFrame from adding its
	    	// own prefix.
	    	byte[] audioCodecConfig = WebMUtils.audioCodecConfigToWebMTrack(codecInfoAudio, 0, 2);
	    	audioCodecConfig[0] = (byte)0x9f;
	    	audioCodecConfig[1] = 0x00;
			
			sendVorbisFrame(packet, audioCodecConfig);
			ret = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(1140 / 168, "")+ getContextStr() + Base64.regionMatches(1142 / 197, ""), e);
		}
			
		return ret;
	}
	
	/**
	 * Reads the header of the first encoded packet to build the AAC codec config, publishes it,
	 * and sends it wrapped as a config frame.
	 */
	public boolean sendAACCodecConfig(TranscoderPacket packet)
	{
		boolean ret = false;
		
		try
		{
			if (packet.buffer != null)
			{
				// Returns false without sending when the buffer is null or no frame header can be
				// decoded.
				AACFrame aacFrame = AACUtils.decodeFrame(packet.buffer, 0);
				if (aacFrame != null)
				{
					// sampleRate is replaced by the rate in the frame header, so this and later
					// timecode conversions use the encoder's actual output rate.
					sampleRate = aacFrame.getSampleRate();
					
					byte[] aacCodecConfig = new byte[2];
				
					int aacProfileObjectType = aacFrame.getProfileObjectType();
					// Object type 2 (AAC LC) is replaced by the override when one is set: a
					// profile parameter of 2 makes the config report type 29.
					if (aacProfileObjectType == 2 && aacProfileOverride > 0)
						aacProfileObjectType = aacProfileOverride;
					aacFrame.setProfileObjectType(aacProfileObjectType);
					// The frame's fields are written into a 2-byte codec config.
					AACUtils.encodeAACCodecConfig(aacFrame, aacCodecConfig, 0);
	
					MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
					codecInfoAudio.setCodecId(10);
					codecInfoAudio.setAudioChannels(channels);
					codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
					codecInfoAudio.setAudioObjectType(aacProfileObjectType);
					codecInfoAudio.setCodecConfig(aacCodecConfig);
				 	
				 	
				 	// Converted with the updated sampleRate.
				 	long timecode = (packet.timecode * 10000L + (10000L/2)) / (sampleRate * 10);
			
				 	sessionAudioEncode.setCodecInfo(codecInfoAudio);
					sessionDestination.updateEncodeCodecInfoAudio(timecode, codecInfoAudio);
					
					liveStreamTranscoder.notifySessionAudioEncodeCodecInfo(sessionAudioEncode, codecInfoAudio);
					
					logCodecInfo();
					

				 	// wrap the codec config with the FLV AAC sequence header bytes
					byte[] audioCodecConfig = new byte[aacCodecConfig.length+2];
		        	audioCodecConfig[0] = (byte)0xaf;
		        	audioCodecConfig[1] = 0x00;
		        	System.arraycopy(aacCodecConfig, 0, audioCodecConfig, 2, aacCodecConfig.length);
		        	// Passing the wrapped config as audioData makes sendAACFrame send these bytes
		        	// without skipping or adding a prefix.
		        	sendAACFrame(packet, audioCodecConfig);
					ret = true;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(37 * 5, "")+ getContextStr() + JSON.subSequence("", 53 * 61), e);
		}
			
		
		return ret;
	}
	
	/**
	 * Sets the codec id on the publisher's stream under the destination lock; does nothing when
	 * there is no publisher.
	 */
	public void setPublishCodec(int codecId)
	{
		synchronized(sessionDestination.getLock())
		{
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null)
			{
	        	publisher.getStream().setPublishAudioCodecId(codecId);
			}
		}
		
	}
	
	/**
	 * Drains the queue until the worker is inactive, the queue is empty, or the cycle limit is
	 * passed. Because the check comes before the increment, maxCycleCount 10 allows 11 frames per
	 * run. Exceptions are logged per frame and the loop continues.
	 */
	@Override
	public void run()
	{
		int framesProcessed = 0;
		
		// Read once per run and used as the modulus for decoder frame indexes.
		long videoDecoderTotalFrames = sessionAudio.getDecoderTotalFrames();
		
		boolean result = true;
		
		while(true)
		{
			try
			{
				TranscoderEncodeFrameHolder frameHolder = null;
				
				synchronized(lock)
				{
					result = true;
					if (!active || framesProcessed > maxCycleCount || pendingFrames.size() == 0)
						result = false;
					
					if (result)
					{
						framesProcessed++;
						frameHolder = pendingFrames.remove(0);
					}
					else
					{
						// stopping
						isRunning = false;
						runIfNeeded();
						return;
					}	
				} // synchronized
				
				if (frameHolder.encoderNextFrame != null)
				{
					if (!disabled)
					{
						try
						{
							// Counts only frames that are actually passed to the native encoder.
							incFrameCount();
							
							List<TranscoderPacket> packetList = new ArrayList<TranscoderPacket>();
							
							// The decoder's frame index is reduced modulo the total frame count
							// before it goes to the native encoder, which fills packetList with
							// any packets it produced; a total of 0 throws and the frame is
							// skipped but still marked done.
							nativeSession.audioEncoderAddSampleBuffer(nativeObj, encoderId, frameHolder.encoderNextFrame.decoderNextFrame % videoDecoderTotalFrames, packetList);
							doNativeLogging();
							
							for (TranscoderPacket packet : packetList)
							{
								// The flag is read for each packet; while it is set, a config is
								// built from that packet before any media is sent.
								boolean sendPublisherCodecConfig = sessionDestination.isSendPublisherCodecConfigAudio();
								
								if (sendPublisherCodecConfig)
								{
							 		setPublishCodec(codecId);
									switch(codecId)
									{
										case 10:
										{
											if (sendAACCodecConfig(packet))
												sendPublisherCodecConfig = false;
											break;
										}
										case 9:
										{
											if (sendVorbisCodecConfig(packet))
												sendPublisherCodecConfig = false;
											break;
										}
										// Codecs other than AAC (10) and Vorbis (9) send no config
										// and clear the flag.
										default:
											sendPublisherCodecConfig = false;
											break;
									}
									sessionDestination.setSendPublisherCodecConfigAudio(sendPublisherCodecConfig);
								}
								
								// If the config send failed, the flag stays set and this packet is
								// dropped; the next packet tries again.
								if (sendPublisherCodecConfig)
								{
									continue;
								}
								
								// Codecs other than 10 and 9 produce no output here.
								switch(codecId)
								{
									case 10:
										sendAACFrame(packet);
										break;
									case 9:
										sendVorbisFrame(packet);
										break;
									default:
										break;
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.regionMatches(-16 - 55, "")+ getContextStr() + JSON.subSequence("", -27 - -21), e);
						}
					}
					
					// Marked done even when the encoder is disabled or encoding threw, so the
					// decoder worker is released for every queued frame.
					audioDecoderWorker.markEncoderFrameDone(frameHolder.encoderNextFrame.decoderNextFrame);
				}

				if (frameHolder.packet != null)
					sendPassThroughPacket(frameHolder.packet);

				// Runs after every frame, encoded or pass-through.
				sessionDestination.sendOnMetadataUpdate();
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(JSON.subSequence("", 29 * 41)+ getContextStr() + Base64.regionMatches(-52 - 22, ""), e);
			}
		}
		
		
	}
	
	/**
	 * Value captured in init; not updated later.
	 */
	public boolean isPassThrough()
	{
		return passThrough;
	}
	
}
