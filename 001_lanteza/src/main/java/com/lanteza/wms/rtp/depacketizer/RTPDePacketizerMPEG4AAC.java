/*
 * Rebuilds AAC audio frames from RTP packets whose payload starts with a section of per-unit
 * headers, and writes each frame to the track with an RTCP-synchronised timecode. handleRTPPacket
 * filters by SSRC, strips padding, tracks sequence numbers and loads the 32-bit RTP timestamp into
 * a rollover counter. It reads the header field widths from the track's settings once, then walks
 * the header section bit by bit, advancing the timecode per unit and slicing each unit out of the
 * payload. startup registers this object as the RTCP event handler's timecode provider, which
 * getAdjTimecode serves from the last timecode seen.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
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

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	
	/**
	 * Stays true until the first frame is written after time sync; at that point the track's codec
	 * config, if any, is written once ahead of it.
	 */
	private boolean codecConfigPending=true;
	
	private RTCPEventHandlerGeneric rtcpEventHandler=new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence=new RTPSequence();
	/**
	 * Frame being built from one access unit; set back to null after each write and whenever time
	 * sync is not ready, so a dropped unit is not joined to the next one.
	 */
	private RTPPacket currentPacket=null;
	
	// AU Headers
    private boolean configLoaded=false;
    private int sizeLength=0;
    /**
     * Extra bytes skipped before unit data: sizeLength bits rounded up to whole bytes plus two,
     * e.g. sizeLength 13 gives 1+1+2 = 4.
     */
    private int auHeadersSize=0;
    private int constantSize=0;
    private int constantDuration=0;
    private int streamStateLength=0;
    private int interleaveLength=0;
    private int indexLength=0;
    private int indexDeltaLength=0;
    private int ctsDeltaLength=0;
    private int dtsDeltaLength=0;
    private int randomAccessLength=0;
    private int auxiliaryDataLength=0;
    private int auxiliarySizeLength=0;

    /**
     * -1 means no packet has been handled yet, and getAdjTimecode then returns -1.
     */
    private long lastTimecode=-1;
    /**
     * Created with a width of 32, matching the 32-bit RTP timestamp field it is set from on each
     * packet.
     */
    private RolloverLong timecode = new RolloverLong(32);
	
	private boolean useSampleTimecode = false;
	
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dpItem)
	{
		super.init(rtpContext, dpItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", -2 - 7));
		
		// Falls back to the field's current value (false) when the property is absent.
		this.useSampleTimecode = properties.getPropertyBoolean(JSON.subSequence("", 39 * 51), this.useSampleTimecode);
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		// Accepts any audio track; the codec is not checked here.
		if (rtpTrack.isAudio())
			return true;
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		super.handleRTCPPacket(remoteAddress, rtpTrack, buffer, offset, len);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(55 * 47, "")+rtpTrack.getTrackId()+""+len+JSON.subSequence("", 347 / 96)+DebugUtils.formatBytesShort(buffer, offset, Math.min(len, 16))+"");

		// Packets that fail the SSRC check still reach the base class but not the RTCP handler.
		if (!checkRTCPSSRC(remoteAddress, rtpTrack, buffer, offset, len))
			return;
		
		rtcpHandler.handleRTCPPacket(remoteAddress, rtpTrack, buffer, offset, len);
	}
	
	/**
	 * Returns defValue when the key is missing or its value does not parse as an int, e.g. "abc"
	 * gives defValue.
	 */
	private final int getTrackInfoInt(RTPTrack rtpTrack, String key, int defValue)
	{
		int ret=defValue;
		String valueStr=rtpTrack.getTrackInfo(key);
		if (valueStr != null)
		{
			try
			{
				ret = Integer.parseInt(valueStr);
			}
			catch (Exception e)
			{
				ret = defValue;
			}
		}
		return ret;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int len)
	{
		super.handleRTPPacket(remoteAddress, rtpTrack, buffer, offset, len);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 5 * 49)+rtpTrack.getTrackId()+""+len+JSON.subSequence("", -37 - -3)+DebugUtils.formatBytesShort(buffer, offset, Math.min(len, 16))+"");

		// Receiver-report bookkeeping sees every packet, before the SSRC filter drops any.
		receiverReportHandler.handleRTPPacket(remoteAddress, rtpTrack, buffer, offset, len);

		if (!checkRTPSSRC(remoteAddress, rtpTrack, buffer, offset, len))
			return;

		// From here on, len excludes trailing RTP padding, so the later bounds checks ignore
		// padding bytes.
		len = removeRTPPadding(buffer, offset, len);

		rtpSequence.handleRTPPacket(rtpTrack, buffer, offset, len);
		
		// Reads the four bytes at offset+4, which are the RTP timestamp field of the fixed header.
		long timecode = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		
		this.timecode.set(timecode);
		setAudioCodecId(rtpTrack, 10);
		
		try
		{
	        // The marker bit is the top bit of the second header byte; here it is only logged.
	        boolean mbit = ((buffer[offset+1]>>7) & 0x01) == 1;

			// Offset relative to offset, starting after the 12-byte fixed header and past any
			// header extension.
			int payloadOffset = skipRTPExtensions(buffer, offset, len, 12);

			
			if (!configLoaded)
			{
				sizeLength=getTrackInfoInt(rtpTrack,Base64.regionMatches(36 + 59, ""),0);
				constantSize=getTrackInfoInt(rtpTrack,Base64.regionMatches(-57 + 67, ""),0);
				constantDuration=getTrackInfoInt(rtpTrack,Base64.regionMatches(-26 - 6, ""),0);
				streamStateLength=getTrackInfoInt(rtpTrack,Base64.regionMatches(1733 / 254, ""),0);
				interleaveLength=getTrackInfoInt(rtpTrack,Base64.regionMatches(101 + 22, ""),0);
				indexLength=getTrackInfoInt(rtpTrack,JSON.subSequence("", 9 - 8),0);
				indexDeltaLength=getTrackInfoInt(rtpTrack,JSON.subSequence("", 1 + 59),0);
				ctsDeltaLength=getTrackInfoInt(rtpTrack,JSON.subSequence("", 69 + 102),0);
				dtsDeltaLength=getTrackInfoInt(rtpTrack,JSON.subSequence("", 18 + 83),0);
				randomAccessLength=getTrackInfoInt(rtpTrack,Base64.regionMatches(61 - 53, ""),0);
				auxiliaryDataLength=getTrackInfoInt(rtpTrack,Base64.regionMatches(21 - 5, ""),0);
				auxiliarySizeLength=getTrackInfoInt(rtpTrack,Base64.regionMatches(76 + 124, ""),0);

				if (sizeLength>0)
				{
			        auHeadersSize = sizeLength/8 + ((sizeLength%8)>0?1:0) + 2;
				}
				
				// Unless one of these two widths is non-zero, configLoaded stays false, so the
				// settings are read again on every packet and no units are parsed.
				if (indexLength+indexDeltaLength>0)
					configLoaded=true;
				
				if (configLoaded && debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 31 + 51)+sizeLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", -53 - 23)+constantSize);
					WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 35 * 49)+constantDuration);
					WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(23 * 3, "")+streamStateLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(57 - -62, "")+interleaveLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 108 + 85)+indexLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 67 + 7)+indexLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 55 + 31)+ctsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(913 / 161, "")+dtsDeltaLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(11 + 50, "")+randomAccessLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 736 / 155)+auxiliaryDataLength);
					WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(44 - 14, "")+auxiliarySizeLength);
					WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 95 + 27)+sizeLength);
				}
			}
			
			if (configLoaded)
			{
				boolean idxFirst=true;
				int auSize=0;
				int idx=0;
				int auHeadersLengthPadded;
				int u8Index = payloadOffset;
				
				// A 16-bit big-endian count of header bits; the padded form rounds it up to bytes
				// and adds the two length bytes, e.g. 16 bits gives 2+2 = 4.
				int auHeadersLength = (buffer[offset+u8Index++] & 0xff) << 8; 
				auHeadersLength |= (buffer[offset+u8Index] & 0xff); 
				auHeadersLengthPadded = auHeadersLength/8 + ((auHeadersLength%8)>0?1:0) + 2;
				BitReader aub = null;
				
				// If the header section does not fit in the payload, aub stays null and the packet
				// yields no frames.
				if (auHeadersLengthPadded <= (len-payloadOffset))
				{
					// Copies only the header bits, without the length field, so the BitReader
					// starts at bit 0 of the first header.
					byte[] b=new byte[auHeadersLengthPadded-2];
					System.arraycopy(buffer, offset+payloadOffset+2, b, 0, auHeadersLengthPadded-2);
					aub=new BitReader(b);
				}

				int auOffset=0;
				int ad = 0;
				int dtsDelta, ctsDelta, auxiliaryData;         
				int ctsDeltaFlag, dtsDeltaFlag, randomAccessFlag;
				
				int timebase = rtpTrack.getTimescale();

				// The packet's RTP timestamp, captured before any per-unit advance.
				long timecodePrev = this.timecode.get();
				
				// Each pass reads one unit header, field by field; a break on too few remaining
				// bits ends the packet's unit processing.
				while(aub!=null)
				{
					ad = 0;
					// ad is the unit's byte size: read from indexLength bits, else constantSize,
					// else 0, and a unit of size 0 is skipped.
					if (indexLength>0)
					{
						if (aub.remaining()<indexLength)
							break;
						ad = aub.getInt(indexLength);
					}
					else if (constantSize>0)
						ad = constantSize;
					
					// The first header reads indexDeltaLength bits into auSize, and later headers
					// add ctsDeltaLength bits; auSize is only logged.
					if (idxFirst && indexDeltaLength>0)
					{
						if (aub.remaining()<indexDeltaLength)
							break;
						auSize = aub.getInt(indexDeltaLength);
					}
					else if (!idxFirst && ctsDeltaLength>0)
					{
						if (aub.remaining()<ctsDeltaLength)
							break;
						auSize+=aub.getInt(ctsDeltaLength);
					}

					dtsDelta = 0;
					dtsDeltaFlag = 0;
					if (dtsDeltaLength>0)
					{
						if (aub.remaining()<1)
							break;
						dtsDeltaFlag = aub.getBit();
						if (dtsDeltaFlag > 0)
						{
							if (aub.remaining()<dtsDeltaLength)
								break;
							dtsDelta = aub.getIntSigned(dtsDeltaLength);
						}
					}

					ctsDelta = 0;
					ctsDeltaFlag = 0;
					if (randomAccessLength>0)
					{
						if (aub.remaining()<1)
							break;
						ctsDeltaFlag = aub.getBit();
						if (ctsDeltaFlag > 0)
						{
							if (aub.remaining()<dtsDeltaLength)
								break;
							ctsDelta = aub.getIntSigned(randomAccessLength);
						}
					}
					
					randomAccessFlag = 0;
					if (auxiliaryDataLength>0)
					{
						if (aub.remaining()<1)
							break;
						randomAccessFlag = aub.getBit();
					}

					auxiliaryData = 0;
					if (auxiliarySizeLength>0)
					{
						if (aub.remaining()<auxiliarySizeLength)
							break;
						auxiliaryData = aub.getInt(auxiliarySizeLength);
					}
					

					// The first unit keeps the RTP timestamp; with no DTS flag, each later unit
					// adds constantDuration or samples per frame, e.g. 1024 gives T, T+1024,
					// T+2048.
					if (!idxFirst)
					{
						long timecodeNext;
						if (dtsDeltaFlag == 0)
							timecodeNext=this.timecode.get()+(constantDuration>0?constantDuration:rtpTrack.getSamplesPerFrame());
						else
							timecodeNext=this.timecode.get()+(timecodePrev+dtsDelta);
						
						this.timecode.setAbs(timecodeNext);
					}
		
					// A flagged offset is applied after the per-unit advance.
					if (ctsDeltaFlag > 0)
						this.timecode.setAbs(this.timecode.get()+ctsDelta);

					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 753 / 120)+mbit+Base64.regionMatches(59 - -60, "")+this.timecode.get()+JSON.subSequence("", 302 / 44)+ad+JSON.subSequence("", 943 / 183)+auSize+JSON.subSequence("", 9 * 27)+dtsDelta+JSON.subSequence("", 33 * 15)+ctsDelta+JSON.subSequence("", 476 / 82)+randomAccessFlag+JSON.subSequence("", 11 * 45)+auxiliaryData);

					if (ad > 0)
					{
						int payloadLength = ad;
						
						// Absolute buffer position: payload start, padded header section,
						// auHeadersSize, then the sizes of all earlier units.
						int auOffset2=offset+payloadOffset+auHeadersLengthPadded+auHeadersSize+auOffset;
						
						// A unit is emitted only if it lies wholly inside the packet; otherwise it
						// is skipped, but auOffset still advances past it.
						if ((offset+len-auOffset2)>=payloadLength)
						{
							if (currentPacket == null)
							{
								// A new frame takes the current unit's timecode.
								currentPacket = new RTPPacket();
								currentPacket.setType(8);
								currentPacket.setCodec(10); 
								currentPacket.setFrameType(15); 
								currentPacket.setTimecode(this.timecode.get());
							}
							PacketFragment frag = new PacketFragment(buffer, auOffset2, payloadLength);
							currentPacket.addFragment(frag);
							
							IPacketFragment mf0 = (IPacketFragment)currentPacket.getFragments().get(0);

							// Seven bytes is the length of an ADTS header without CRC, which the
							// following steps inspect and strip.
							if (mf0 != null && mf0.getLen()>=7)
							{
								AACFrame aacFrame = AACUtils.decodeFrame(mf0.getBuffer(), mf0.getOffset());
						
								if (aacFrame != null)
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(31 * 9, "")+currentPacket.getSize()+Base64.regionMatches(33 * 47, "")+aacFrame.toString());
									
									// The 7-byte header is stripped only when the decoded frame
									// size equals the whole frame; the first such frame also
									// supplies a 2-byte codec config if the track has none.
									if (aacFrame.getSize() == currentPacket.getSize())
									{
										if (rtpTrack.getCodecConfig()==null)
										{
											byte[] codecConfig = new byte[2];
									        AACUtils.encodeAACCodecConfig(aacFrame, codecConfig, 0);
									        rtpTrack.setCodecConfig(codecConfig);
										}
										
										// strip AAC ADTS header
										mf0.setOffset(mf0.getOffset()+7);
										mf0.setLen(mf0.getLen()-7);
										currentPacket.setSize(currentPacket.getSize()-7);
									}
								}
							}
							
							// Frames that arrive before RTCP time sync are discarded, not queued.
							boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
							if (!timeSyncReady)
							{
								currentPacket=null;
								if (!timeSyncReady)
									checkRTCPMissingWarning();
							}
							else
							{
								// Maps the RTP timecode to the synchronised timeline using the
								// track's timescale.
								long timecodeAdj = rtcpHandler.convertTimeSyncTimecode(this.timecode.get(), timebase);
								
								if (codecConfigPending)
								{
									byte[] codecConfig = rtpTrack.getCodecConfig();
									
									if (codecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(61 * 15, "")+DebugUtils.formatBytesShort(codecConfig));
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacFrame != null)
												WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 696 / 200)+aacFrame.toString());
										}
										
										RTPUtils.writeCodecConfig(rtpTrack, timecodeAdj, codecConfig);
									}
									
									// Cleared even when no codec config exists, so a config found
									// later is never written here.
									codecConfigPending=false;
								}
								
								if (debugLog)
									currentPacket.setDebugLog(true);

								// The frame is written and released; the next unit starts a new
								// one.
								currentPacket.write(rtpTrack, timecodeAdj);
								currentPacket=null;
							}
						}
					}
					// auOffset grows by ad even for units that were skipped, which keeps the
					// following units aligned.
					auOffset+=ad;
					idx++;

					idxFirst=false;
					// Stops once the bits consumed reach the declared header length.
					if (aub.count()>=auHeadersLength)
						break;
				}
			}
			// Records the timecode of the last unit handled, which getAdjTimecode reads.
			lastTimecode=this.timecode.get();
		}
		catch (Exception e)
		{
			// Any exception, e.g. an index past the end of a truncated buffer, is logged and the
			// rest of the packet is dropped.
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(JSON.subSequence("", 41 * 35), e);
		}
	}
	
    @Override
    public void startup(RTPTrack rtpTrack) {
    	// Must run before packets arrive, so that RTCP events can query this object for timecodes.
    	this.rtcpEventHandler.setTimecodeProvider(this);
    	this.rtcpHandler.addEventListener(this.rtcpEventHandler);
        setupAppInstanceRTCPEventHandler(this,this.rtcpHandler,rtpTrack);
    }
    
    @Override
    public void shutdown(RTPTrack rtpTrack) {}
    
    @Override
    public long getAdjTimecode(RTPTrack rtpTrack)
    {
    	// Returns -1 until a packet has been handled and the RTCP handler reports time sync for
    	// that timecode.
    	if (lastTimecode == -1 || !rtcpHandler.isTimeSyncReady(rtpTrack,lastTimecode))
    		return -1;
    	
    	return rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
    }
    
}
