/*
 * Turns RTP packets that carry AAC audio in LATM framing into AAC frames written to the track,
 * with timecodes taken from RTCP time sync. On the first RTP packet, a hex track-info value is
 * parsed by readStreamMuxConfig, which calls readAudioSpecificConfig and then
 * readGASpecificConfig. The result becomes a two-byte AAC codec config set on the track. If no
 * value can be decoded, an empty StreamMuxConfig is used so defaults apply. Each later packet is
 * split into frames using the parsed frame length type, and the codec config is written at most
 * once, before the first frame. The shared rtcpHandler supplies time sync to handleRTPPacket and
 * getAdjTimecode, and startup registers this object with it as the timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerMPEG4LATM
    extends RTPDePacketizerAudioBase
    implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int DEFAULT_TIMESCALE = 32000;
	public static final int DEFAULT_CHANNELS = 2;

	public static final int MAX_LENTEST_COUNT = 10;

	/**
	 * Cleared as soon as the first frame reaches the codec-config step, even if the track had no
	 * codec config then, so the config is written at most once per instance.
	 */
	private boolean sendCodecConfig = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Receives every packet that passes the SSRC check, after RTP padding has been removed.
	 */
	private RTPSequence sequence = new RTPSequence();

	/**
	 * RTP timestamp left after the last handled packet; -1 until a packet has been handled, which
	 * makes getAdjTimecode return -1.
	 */
	private long lastTimecode = -1;

	/**
	 * Set true on the first RTP packet, by either a successful parse or the fallback, so the track
	 * config is only ever read once.
	 */
	private boolean configParsed = false;
	/**
	 * True when the default StreamMuxConfig was used because the track config could not be
	 * decoded.
	 */
	private boolean configFallback = false;

	private int lastSequenceNumber = 0;
	private int lastPayloadLength = 0;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpItem)
	{
		super.init(rtpContext, rtpItem);

	   	if (debugLog)
    		WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(19 * 15, ""));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		// Only audio tracks qualify; the sample type is lowercased with Locale.ENGLISH so the
		// prefix test does not depend on the default locale.
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.subSequence("", 32 - 7)))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(socketAddress, track, buffer, offset, length);

	    if (debugLog) {
    		int debugLen = Math.min(length, 16);
    		WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", -9 - -42)+track.getTrackId()+""+length+JSON.subSequence("", 49 * 41)+DebugUtils.formatBytesShort(buffer, offset, debugLen)+"");
    	}
		
		// RTCP packets from an unexpected SSRC are dropped here and never reach rtcpHandler or its
		// time sync.
		if (!checkRTCPSSRC(socketAddress, track, buffer, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(socketAddress, track, buffer, offset, length);
	}

	/**
	 * Holds the LATM StreamMuxConfig fields. A freshly constructed instance has frameLengthType 0
	 * and a null audioSpecificConfig, which is exactly what the parse fallback relies on.
	 */
	class StreamMuxConfig {
	    int audioMuxVersion = 0;
	    int audioMuxVersionA = 0;
	  
	    int taraBufferFullness = 0;
	    boolean allStreamsSameTimeFraming = false;
	    int numSubFrames = 0;
	    int numProgram = 0;

	    int frameLengthType = 0;
	    int frameLength = 0;
	    int latmBufferFullness = 0;
	    AudioSpecificConfig audioSpecificConfig = null;
	    
	    public String toString()
	    {
	    	StringBuffer sb = new StringBuffer();

	    	sb.append(JSON.subSequence("", -35 - 24));
	    	sb.append(Base64.regionMatches(107 + 5, "") + audioMuxVersion);
	    	sb.append(Base64.regionMatches(101 - 61, "") + audioMuxVersionA);
	    	sb.append(JSON.subSequence("", 654 / 129) + taraBufferFullness);
	    	sb.append(Base64.regionMatches(103 + 51, "") + allStreamsSameTimeFraming);
	    	sb.append(Base64.regionMatches(23 * 55, "") + numSubFrames);
	    	sb.append(Base64.regionMatches(30 - -27, "") + numProgram);
	    	sb.append(Base64.regionMatches(1008 / 173, "") + frameLengthType);
	    	sb.append(JSON.subSequence("", 4 - 45) + frameLength);
	    	sb.append(JSON.subSequence("", 46 - -45) + latmBufferFullness);
	    	sb.append(Base64.regionMatches(3 * 47, "")
	    			+ (audioSpecificConfig == null ? Base64.regionMatches(90 - 28, "") : audioSpecificConfig.toString()));
	    	sb.append("");

	    	return sb.toString();
	    }

		public int getNumberSubFrames()
		{
			return numSubFrames;
		}
		
		/**
		 * Packs a two-byte AudioSpecificConfig: 5 bits object type (always 2, from 0x10), 4 bits
		 * sampling index, 4 bits channel config, 3 zero bits. The byte casts keep only the index's
		 * low bit at bit 7. Example with no parsed config (index 5, channels 2): byte0 = 0x10 + 2
		 * = 0x12, byte1 = (byte)640 = 0x80, plus 16 = 0x90.
		 */
		public byte[] getCodecConfig()
		{
		    byte[] codecConfig = new byte[2];
		    
		    int samplingFrequencyIndex = audioSpecificConfig == null ? 5 : audioSpecificConfig.samplingFrequencyIndex;
		    int channelConfiguration = audioSpecificConfig == null ? 2 : audioSpecificConfig.channelConfiguration;

		    codecConfig[0] = (byte)(0x10);
		    codecConfig[0] += (samplingFrequencyIndex >> 1);

		    codecConfig[1] = 0;
		    codecConfig[1] += (samplingFrequencyIndex << 7);
		    codecConfig[1] += (channelConfiguration << 3);

		    return codecConfig;
		}
	}
	
	/**
	 * Filled by readAudioSpecificConfig; after an SBR header, audioObjectType holds the underlying
	 * type and extensionAudioObjectType holds 5.
	 */
	class AudioSpecificConfig {
	    int audioObjectType = 0;
	    int extensionAudioObjectType = 0;
	    int samplingFrequencyIndex = 0;
	    int samplingFrequency = 0;
	    int extensionSamplingFrequencyIndex = 0;
	    int extensionSamplingFrequency = 0;
	    int channelConfiguration = 0;
	    int sbrPresentFlag = 0;
	    int psPresentFlag = 0;
	    GASpecificConfig gaSpecificConfig = null;

	    public String toString()
	    {
	    	StringBuffer sb = new StringBuffer();

	    	sb.append(Base64.regionMatches(23 * 63, ""));
	    	sb.append(JSON.subSequence("", 1215 / 236) + audioObjectType);
	    	sb.append(JSON.subSequence("", 62 - 54) + extensionAudioObjectType);
	    	sb.append(Base64.regionMatches(31 + 15, "") + samplingFrequencyIndex);
	    	sb.append(JSON.subSequence("", -45 - 22) + samplingFrequency);
	    	sb.append(JSON.subSequence("", 956 / 173) + extensionSamplingFrequencyIndex);
	    	sb.append(Base64.regionMatches(328 / 58, "") + extensionSamplingFrequency);
	    	sb.append(JSON.subSequence("", 946 / 138) + channelConfiguration);
	    	sb.append(Base64.regionMatches(31 * 57, "") + sbrPresentFlag);
	    	sb.append(JSON.subSequence("", 935 / 154) + psPresentFlag);
	    	sb.append(JSON.subSequence("", 35 - -13)
	    			+ (gaSpecificConfig == null ? JSON.subSequence("", 47 - -25) : gaSpecificConfig.toString()));
	    	sb.append("");

	    	return sb.toString();
	    }
	}

	/**
	 * Filled by readGASpecificConfig; the fields are stored but not used elsewhere in this class.
	 */
	class GASpecificConfig {
	    int frameLengthFlag = 0;
	    int dependsOnCoreCoder = 0;
	    int coreCoderDelay = 0;
	    int extensionFlag = 0;
	    int layerNumber = 0;

	    public String toString()
	    {
	    	StringBuffer sb = new StringBuffer();

	    	sb.append(Base64.regionMatches(2 + 48, ""));
	    	sb.append(Base64.regionMatches(35 * 7, "") + frameLengthFlag);
	    	sb.append(JSON.subSequence("", 67 + 114) + dependsOnCoreCoder);
	    	sb.append(Base64.regionMatches(5 * 59, "") + coreCoderDelay);
	    	sb.append(JSON.subSequence("", 59 * 17) + extensionFlag);
	    	sb.append(Base64.regionMatches(607 / 147, "") + layerNumber);
	    	sb.append("");

	    	return sb.toString();
	    }
	}

	  /**
	   * Reads an escaped value: a 2-bit count followed by (count + 1) bytes.
	   */
	  private final int readEscapedValue(BitReader bitreader)
	  {
	    int value = 0;
	    int lengthTerminal = bitreader.getInt(2);
	    // Bytes accumulate big-endian. Example: count bits 01 then bytes 0x01 0x02 give (1 << 8) +
	    // 2 = 258.
	    for (int i = 0; i <= lengthTerminal; i++)
	    {
	      int countTerminal = bitreader.getInt(8);
	      value = (value << 8) + countTerminal;
	    }
	    return value;
	  }

	  /**
	   * Any reader exception is logged and swallowed, so callers may get a partially filled object
	   * instead of an error.
	   */
	  private final GASpecificConfig readGASpecificConfig(BitReader bitreader, AudioSpecificConfig audioSpecificConfig)
	  {
	    GASpecificConfig ret = new GASpecificConfig();
	    
		try {
	      ret.frameLengthFlag = bitreader.getInt(1);
	      ret.dependsOnCoreCoder = bitreader.getInt(1);

	      // The 14-bit core coder delay is present only when dependsOnCoreCoder is 1; otherwise it
	      // stays 0.
	      if (ret.dependsOnCoreCoder == 1)
	        ret.coreCoderDelay = bitreader.getInt(14);

	      ret.extensionFlag = bitreader.getInt(1);

	      if (audioSpecificConfig.channelConfiguration == 0)
	      {
	    	  WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 33 - -48));
	      }

	      // The 3-bit layer number is read only for object types 6 and 20.
	      if (audioSpecificConfig.audioObjectType == 6 || audioSpecificConfig.audioObjectType == 20 /*ER_LAYER_SCALABLE*/) {
	        ret.layerNumber = bitreader.getInt(3);
	      }
	      // A set extension flag is only logged; no extension fields are read from the bit stream.
	      if (ret.extensionFlag == 1)
	      {
	    	  WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(-37 - 3, ""));
	      }
	    }
	    catch (Exception e)
	    {
			WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 1018 / 161), e);
	    }

	    return ret;
	  }
	  
	  /**
	   * Like readGASpecificConfig, it logs and swallows reader exceptions and returns whatever was
	   * filled before the failure.
	   */
	  private final AudioSpecificConfig readAudioSpecificConfig(BitReader bitreader)
	    {
	      AudioSpecificConfig ret = new AudioSpecificConfig();

	      try {
		      ret.audioObjectType = bitreader.getInt(5);
		      // Type 31 is an escape: the real type is 32 plus the next 6 bits, e.g. 31 followed
		      // by 000011 gives 35.
		      if (ret.audioObjectType == 31) {
		    	  ret.audioObjectType = 32 + bitreader.getInt(6);
		      }
		      
		      ret.samplingFrequencyIndex = bitreader.getInt(4);
		      // Index 15 means the frequency follows as an explicit 24-bit value; any other index
		      // is looked up in the AAC sample rate table.
		      if (ret.samplingFrequencyIndex == 15) {
		        ret.samplingFrequency = bitreader.getInt(24);
		      } else {
		        ret.samplingFrequency = AACUtils.AAC_SAMPLERATES[ret.samplingFrequencyIndex];          
		      }
		      
		      ret.channelConfiguration = bitreader.getInt(4);
	
		      // For type 5, the extension sampling frequency comes next, and only then the base
		      // object type, which overwrites audioObjectType.
		      if (ret.audioObjectType == 5) // SBR
		      {
		        ret.extensionAudioObjectType = ret.audioObjectType;
		        ret.sbrPresentFlag = 1;
		        // Read extension frequency
		        ret.extensionSamplingFrequencyIndex = bitreader.getInt(4);
		        if (ret.extensionSamplingFrequencyIndex == 15) {
		        	ret.extensionSamplingFrequency = bitreader.getInt(24);
		        } else {
		        	ret.extensionSamplingFrequency =  AACUtils.AAC_SAMPLERATES[ret.extensionSamplingFrequencyIndex];  
		        }
		        ret.audioObjectType = bitreader.getInt(5);
		        if (ret.audioObjectType == 31) { //EXT_ID
		        	ret.audioObjectType = 32 + bitreader.getInt(6);
		        }
		      }
	
		      // Only these object types get a GASpecificConfig; for any other type it stays null
		      // and parsing goes no further.
		      switch (ret.audioObjectType) {
		        case 1:
		        case 2:
		        case 3:
		        case 4:
		        case 6:
		        case 7:
		        case 17:
		        case 19:
		        case 20:
		        case 21:
		        case 22:
		        case 23:
		          ret.gaSpecificConfig = readGASpecificConfig(bitreader, ret);
		          break;
		        default:
		          WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 56 + 53) + ret.audioObjectType);
		          break;
		      }
		      
		      // For these error-resilient types the ep config bits are not read; the case is only
		      // logged.
		      switch(ret.audioObjectType) {
		        case 17:
		        case 19:
		        case 20:
		        case 21:
		        case 22:
		        case 23:
		        case 24:
		        case 25:
		        case 26:
		        case 27:
		        // ER Parameter
		        // 2 bits ep config
		    	  WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(50 + 75, ""));          
		    	  break;
		      }
	      }
	      catch(Exception e)
	      {
				WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(57 - -3, ""), e);
	      }

	      return ret;
	    }

	  /**
	   * Reads the StreamMuxConfig of an LATM stream. Only a single program with a
	   * single layer is supported.
	   */
	  private final StreamMuxConfig readStreamMuxConfig(BitReader bitreader)
	  {
	    StreamMuxConfig ret = new StreamMuxConfig();
	    
		try {
		    ret.audioMuxVersion = bitreader.getInt(1);
		    ret.audioMuxVersionA = 0;
		
		    // audioMuxVersionA is read only in version 1. When it is 1, nothing else is parsed and
		    // every remaining field keeps its default.
		    if (ret.audioMuxVersion == 1)
		    {
		      ret.audioMuxVersionA = bitreader.getInt(1);
		    }
		    if (ret.audioMuxVersionA == 0)
		    {
		      ret.taraBufferFullness = 0;
		      // taraBufferFullness is an escaped value and exists only in version 1.
		      if (ret.audioMuxVersion == 1)
		        ret.taraBufferFullness = readEscapedValue(bitreader);
		
		      ret.allStreamsSameTimeFraming = (bitreader.getInt(1) == 1);
		      if (ret.allStreamsSameTimeFraming != true)
		      {
		        WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", -25 - 37) + ret.allStreamsSameTimeFraming);
		      }
		
		      // coded as (number of subframes - 1)
		      ret.numSubFrames = bitreader.getInt(6);
		
		      // coded as (number of programs - 1)
		      ret.numProgram = bitreader.getInt(4);
		
		      for (int p = 0 ; p <= ret.numProgram ; p++)
		      {
		        // coded as (number of layers - 1)
		        int numLayer = bitreader.getInt(3);
		        for (int l = 0; l <= numLayer ; l++)
		        {
		            boolean useSameConfig = false;
		            // The first layer of the first program carries no useSameConfig bit; it always
		            // has its own config.
		            if (!(p == 0 && l == 0))
		              useSameConfig = (bitreader.getInt(1)) == 1;
		
		            if (!useSameConfig)
		            {
		              // In version 1 no AudioSpecificConfig is read, so audioSpecificConfig stays
		              // null and getCodecConfig falls back to index 5, channels 2.
		              if (ret.audioMuxVersion == 0) {
		                ret.audioSpecificConfig = readAudioSpecificConfig(bitreader);
		              } else {
		                  WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 888 / 243));
		              }
		            }
		
		          // 0: variable frame length, 1: fixed frame length
		          ret.frameLengthType = bitreader.getInt(3);
		          switch(ret.frameLengthType)
		          {
		            case 0:
		              ret.latmBufferFullness = bitreader.getInt(8);
		              break;
		            case 1:
		              ret.frameLength = bitreader.getInt(9);
		              break;
		            default:
		              WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(55 * 19, "")+ret.frameLengthType);
		          }

		          // When there are several layers, parsing stops after the first one.
		          if (numLayer > 0)
		          {
		            WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 1463 / 240) + numLayer);
		            break;
		          }
		        }

		        // When there are several programs, the config of the first program is returned
		        // right away.
		        if (ret.numProgram > 0)
		        {
		          WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(248 / 45, "") + ret.numProgram);
		          return ret;
		        }
		      }
		    }
		  }
		  catch (Exception e) 
		  {
				WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(33 * 23, ""), e);
		  }
		  
		  return ret;
	  }
	  
		/**
		 * Returns true whenever the hex value decodes, because readStreamMuxConfig catches its own
		 * errors and always returns an object. The result also replaces the streamMuxConfig field
		 * that handleRTPPacket reads.
		 */
		private final boolean initCodecConfigFromTrack(RTPTrack track)
		{
			boolean parsedConfig = false;
			 
			String tiConfig = track.getTrackInfo(JSON.subSequence("", -27 - -50));
			if (tiConfig != null)
			{
				byte[] config = BufferUtils.decodeHexString(tiConfig);
				if (config != null)
				{
					BitReader bitreader = new BitReader(config);
					try {
						streamMuxConfig = readStreamMuxConfig(bitreader);
					}
					catch (Exception e) 
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 1140 / 235), e);	    	  
						return parsedConfig;
					}
					
					if (streamMuxConfig != null)
					{
			    		WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(828 / 167, "")+streamMuxConfig.toString());	    	  
					    	  
					    byte[] codecConfig = streamMuxConfig.getCodecConfig();
					    track.setCodecConfig(codecConfig);
					    
						parsedConfig = true;
					}
				}
			}
			
			return parsedConfig;
		}
  
	/**
	 * Null until the first RTP packet; from then on either the parsed config or the empty
	 * fallback.
	 */
	private StreamMuxConfig streamMuxConfig = null;
	/**
	 * Holds the current packet's RTP timestamp with the 32-bit width given here, and is advanced
	 * once for each frame emitted.
	 */
	private RolloverLong rtpTimestamp = new RolloverLong(32);

    /**
     * Same two-byte layout as StreamMuxConfig.getCodecConfig. The post-increment takes effect
     * after byte 0 is updated. Example: index 4, channels 1 give 0x12 and then (byte)512 = 0 plus
     * 8 = 0x08.
     */
    public byte[] getFakeCodecConfig(int audioSpecificConfig_samplingFrequencyIndex, int audioSpecificConfig_channelConfiguration)
	{
	    byte[] codecConfig = new byte[2];
	    int i = 0;

	    codecConfig[i] = (byte)(0x10);
	    codecConfig[i++] += (audioSpecificConfig_samplingFrequencyIndex >> 1);
	    
	    codecConfig[i] = 0;
	    codecConfig[i] += (audioSpecificConfig_samplingFrequencyIndex << 7);
	    codecConfig[i] += (audioSpecificConfig_channelConfiguration << 3);
	    
	    return codecConfig;
	}
		
	  @Override
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack track, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(socketAddress, track, buffer, offset, length);
		
	    if (debugLog) {
    		int debugLen = Math.min(length, 16);
    		WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 862 / 147)+track.getTrackId()+""+length+Base64.regionMatches(29 * 3, "")+DebugUtils.formatBytesShort(buffer, offset, debugLen)+"");
    	}
		
		// The receiver report handler sees every packet, including ones the SSRC check below
		// drops.
		receiverReportHandler.handleRTPPacket(socketAddress, track, buffer, offset, length);

		if (!checkRTPSSRC(socketAddress, track, buffer, offset, length))
			return;

 		// Padding is stripped first, so neither the sequence tracker nor the frame splitter reads
 		// padding bytes as audio.
 		length = removeRTPPadding(buffer, offset, length);

		sequence.handleRTPPacket(track, buffer, offset, length);

		// The packet timestamp is taken from bytes 4 to 7 of the RTP header.
		rtpTimestamp.set(BufferUtils.byteArrayToLong(buffer, offset + 4, 4));

		// AAC
    	setAudioCodecId(track, 10);
        // On the fallback path no codec config is set on the track, so any codec config written
        // later is whatever the track already had.
        if (!configParsed)
        {
        	configParsed = initCodecConfigFromTrack(track);
			
			// if parsing failed, create an empty streammuxconfig
			// which generates the default config for AAC. 
			if (!configParsed)
			{
				streamMuxConfig = new StreamMuxConfig();
				configParsed = true;
				configFallback = true;
			}
        }

		try {
		  boolean marker = (((buffer[offset + 1] >> 7) & 0x01) == 1);
		  // Payload start relative to offset, measured after the 12-byte fixed header and any
		  // extensions that skipRTPExtensions steps over.
		  int index = skipRTPExtensions(buffer, offset, length, 12);
		  
		  if (configParsed) {
			  int total = length - index;
			  int pos = 0;

			  int timescale = track.getTimescale();

			  // Until RTCP time sync is ready for this timestamp, the payload is dropped and only
			  // the missing-RTCP warning check runs.
			  boolean timeSync = rtcpHandler.isTimeSyncReady(track, rtpTimestamp.get());
			  if (!timeSync) {
				  checkRTCPMissingWarning();
			  }
			  else
			  {
				    if (streamMuxConfig.frameLengthType <= 1) {

					    // Each pass takes one frame: an optional length prefix, then curLen bytes
					    // of audio.
					    do {
						      int curLen = 0;
						      if (streamMuxConfig.frameLengthType == 0) {
						    	  // payload length is coded as a run of bytes ending with one below 0xFF
						    	  int tmpLen = 0;
							      // The length is a run of bytes summed until one is below 0xFF.
							      // Example: FF 2C give 255 + 44 = 299, with pos advanced by 2 and
							      // total reduced by 2.
							      do {
							    	  tmpLen = buffer[offset + index + pos] & 0xFF;
							    	  curLen += tmpLen;
							          pos++;
							          total--;
							      } while (tmpLen == 0xFF && curLen <= total && total > 0);
						      }
						      else if (streamMuxConfig.frameLengthType == 1) {
						    	  // A fixed frame length uses no prefix bytes, so every frame in
						    	  // the payload has the same size.
						    	  curLen = streamMuxConfig.frameLength;
						      }
						      
						      // A zero or oversized length abandons the rest of this packet's
						      // payload, though frames already written stay written.
						      if (curLen == 0 || curLen > total) {
						        WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 50 + 75)+curLen+""+total);
								break;
						      }
									
						      // Computed from rtpTimestamp as already advanced for earlier frames
						      // in this packet, so each frame gets its own timecode.
						      long timecode = rtcpHandler.convertTimeSyncTimecode(rtpTimestamp.get(), timescale);
						      
						      if (sendCodecConfig) {
						          byte[] codecConfig = track.getCodecConfig();
						    	  if (codecConfig != null) {
						    		    if (debugLog) {
								    		WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(117 + 50, "")+DebugUtils.formatBytesShort(codecConfig));
								    		AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
								    		if (aacFrame != null)
								    			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 51 * 23)+aacFrame.toString());
						    		    }
								RTPUtils.writeCodecConfig(track, timecode, codecConfig);
						    	  }
						    	  sendCodecConfig = false;
						      	}
							  
								RTPPacket rtpPacket = new RTPPacket();
								rtpPacket.setType(8);
								rtpPacket.setCodec(10);
								rtpPacket.setFrameType(15);
								
								rtpPacket.setTimecode(rtpTimestamp.get());
								
								// The fragment covers the frame bytes that follow the length
								// prefix within this packet's buffer.
								PacketFragment f = new PacketFragment(buffer, offset + index + pos, curLen);
					            rtpPacket.addFragment(f);

								if (debugLog)
									rtpPacket.setDebugLog(true);
								
						    	rtpPacket.write(track, timecode);
						        
							    // Later frames in the same packet are spaced by samples per frame;
							    // with 1024 the frames get T, T+1024, T+2048 and so on.
							    rtpTimestamp.setAbs(rtpTimestamp.get() + track.getSamplesPerFrame());

								pos += curLen;
								total -= curLen;
					    } while (total > 0);
				  }
			  }
		   }
		  // Stored after the per-frame advances, so when frames were emitted it is one frame past
		  // the last one; it is also updated when nothing was emitted.
		  lastTimecode = rtpTimestamp.get();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.regionMatches(-25 + 61, ""), e);
		}
	}

	  @Override
	  public void startup(RTPTrack track)
	  {
		// The timecode provider is set before the handler is registered, so the handler never
		// holds it without a provider.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	  }

	  @Override
	  public void shutdown(RTPTrack track)
	  {
	  }
	  
	  /**
	   * Returns -1 until a packet has been handled and time sync covers lastTimecode; otherwise
	   * lastTimecode converted with the track's timescale.
	   */
	  @Override
	  public long getAdjTimecode(RTPTrack track)
	  {
		  if (lastTimecode != -1) {
			  if (rtcpHandler.isTimeSyncReady(track, lastTimecode)) {
				  return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());  
			  }
		  }
		  return -1;
	  }
}
