/*
 * Rebuilds video frames from RTP packets whose payload starts with a 4-byte header, optionally
 * followed by a payload description block and a second skipped block. handleRTPPacket collects
 * description fragments that arrive with consecutive sequence numbers. When the last fragment
 * arrives it passes the bytes to parsePayloadDescription, which walks nested atoms and stores a
 * matching sub-atom as the track's codec config. The remaining media bytes are added as fragments
 * to an RTPPacket stamped with the extended timestamp, and the packet is sent when the marker bit
 * is set. A sequence gap flushes the partial frame and may return the depacketizer to a waiting
 * state, where packets are dropped until one carries the marker bit. startup registers this object
 * as the timecode provider, and getAdjTimecode converts the last accepted timestamp through the
 * RTCP time sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerQuicktimeH264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	/**
	 * Description bytes gathered so far across fragments; null when no collection is in progress.
	 */
	private byte[] pendingConfig = null;
	/**
	 * Extended sequence number of the fragment last stored in pendingConfig, or -1; a continuation
	 * is accepted only if its sequence number is exactly one higher.
	 */
	private long lastFragmentSeq = -1;
	
	private Object lock = new Object();
	
	/**
	 * Timestamp and sequence number of the last accepted packet, or of the marker packet that
	 * ended the waiting state; -1 until then. They drive gap detection and getAdjTimecode.
	 */
	private long startTimecode = -1;
	private long startSeq = -1;
	/**
	 * While true, every packet is dropped, and a marker packet ends the wait; startup overwrites
	 * the initial value from the track.
	 */
	private boolean waitingForStart = true;
	private int frameCount = 0;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();	
	/**
	 * Receives the raw 32-bit RTP timestamp of each packet; get() gives the value used as frame
	 * timecode and start timecode.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Once true it is never re-read from the track, so isCodecConfig stops querying it.
	 */
	private boolean codecConfigFound = false;
	
	public RTPDePacketizerQuicktimeH264()
	{
	}

	public void init(RTPContext rtpContext,RTPDePacketizerItem rtpPacketizerItem)
	{
		super.init(rtpContext, rtpPacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 307 / 68));
	}  
	
	/**
	 * Returns true only for video tracks whose sample type, lowercased with the English locale,
	 * starts with a fixed prefix; a null sample type gives false.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.subSequence("", 394 / 125)))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Only packets accepted by checkRTCPSSRC reach rtcpHandler; the debug dump shows at most the
	 * first 16 bytes.
	 */
	public void handleRTCPPacket(SocketAddress address,RTPTrack rtpTrack,final byte[] buf, int offset, int length)
	{
		super.handleRTCPPacket(address,rtpTrack, buf, offset, length);
				
		if (debugLog)
		{
			int len = Math.min(length, 16);
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.subSequence("", 14 + 53));
			sb.append(rtpTrack.getTrackId());
			sb.append("");
			sb.append(length);
			sb.append(JSON.subSequence("", 37 * 55));
			sb.append(DebugUtils.formatBytesShort(buf, offset, len));
			WMSLoggerFactory.getLogger(null).debug(sb.toString());
		}
		
		if (!checkRTCPSSRC(address,rtpTrack, buf, offset, length))
			return;
		
		rtcpHandler.handleRTCPPacket(address,rtpTrack, buf, offset, length);
	}

	/**
	 * The size bytes are copied into a new array before being stored on the track, and the flag
	 * makes later isCodecConfig calls answer without the track.
	 */
	public void setCodecConfig(RTPTrack rtpTrack, byte[] buf, int offset, int size)
	{
		synchronized(lock)
		{
			byte[] config = new byte[size];
			System.arraycopy(buf, offset, config, 0, size);
			
			rtpTrack.setCodecConfig(config);
			codecConfigFound = true;
		}
	}
	
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		if (!codecConfigFound)
			codecConfigFound = rtpTrack.isCodecConfig();
		return codecConfigFound;
	}

	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}	
	
    /**
     * Builds a log prefix from the stream name, or fixed text when the track is null, followed by
     * the current time in the default time zone and locale.
     */
    public static String logTimeContext(RTPTrack rtpTrack)
    {
    	Date date = new Date();
    	FastDateFormat formatter = FastDateFormat.getInstance(JSON.subSequence("", -76 + 105), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
    	return ((rtpTrack == null)?Base64.regionMatches(49 + 118, ""):rtpTrack.getStream().getStreamName()) + JSON.subSequence("", -36 - -27) + formatter.format(date) + Base64.regionMatches(1254 / 225, "");
    }	
	
	public void parsePayloadDescription(RTPTrack rtpTrack, byte[] data)
	{			
		String magic = "";
		// With fewer than four bytes, magic stays empty instead of being read past the end of the
		// array.
		if(data.length >= 4)
			magic = BufferUtils.byteArrayToString(data, 0, 4);

		if (!magic.equals(Base64.regionMatches(528 / 108, "")))
			return;
		
		int atomSize = 0;
		String atomName = "";
		// Top-level entries start at byte 8, each with a 2-byte size and a 2-byte name, and the
		// loop moves on by size+4.
		int offset = 8;

		while(offset < data.length)
		{
			atomSize = BufferUtils.byteArrayToInt(data, offset, 2);
			atomName = BufferUtils.byteArrayToString(data, offset+2, 2);
			try
			{
				if (atomName.equals(JSON.subSequence("", 21 + 97)))
				{
					int atomPos = offset + 4;
					// The nested atom has a 4-byte length, counted from atomPos, which sets
					// atomEnd, followed by a 4-byte name.
					int atomEnd = atomPos + BufferUtils.byteArrayToInt(data, atomPos, 4);
					atomName = BufferUtils.byteArrayToString(data, atomPos+4, 4);
					if (atomName.equals(Base64.regionMatches(15 + 85, "")))
					{
						int dataPos = atomPos+8;
						// Skips fixed-width fields: pos reaches 42, then a one-byte
						// length-prefixed string and 30 more bytes; with strLen 5, sub-atoms start
						// at dataPos+78.
						int pos = 8;
						pos += 4;
						pos += 4;
						pos += 4;
						pos += 4;
						pos += 2;
						pos += 2;
						pos += 4;
						pos += 4;
						pos += 4;
						pos += 2;
						int strLen = BufferUtils.byteArrayToInt(data, dataPos+pos, 1);
						BufferUtils.byteArrayToString(data, dataPos+pos+1, strLen);
						pos += strLen + 1;
						pos += 30;
						
						// walk the sub-atoms up to the end of the enclosing atom
						int subOffset = dataPos+pos;
						while(true)
						{
							// Each sub-atom's length includes its 8-byte header; a zero or
							// negative length ends the walk, since subOffset would otherwise not
							// advance.
							int len = BufferUtils.byteArrayToInt(data, subOffset, 4);
							if (len <= 0)
								break;
							
							String subAtomName = BufferUtils.byteArrayToString(data, subOffset+4, 4);
							
							// The body after the 8-byte header becomes the codec config only when
							// the whole sub-atom fits inside data.
							if (subAtomName.equals(JSON.subSequence("", 19 * 39)) && len >= 8 && len <= data.length - subOffset)
								setCodecConfig(rtpTrack, data, subOffset+8, len-8);
							subOffset += len;
							if (subOffset >= atomEnd)
								break;
						}
					}
				}
			}
			catch(Exception ex)
			{
				// A read past the end is logged, and the outer loop still moves on to the next
				// top-level entry.
				WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.regionMatches(-14 - 45, ""),ex);
			}

			offset += atomSize+4;
			// Stops once no full 4-byte entry header remains after the new offset.
			if (offset+4 >= data.length)
				break;
		}	
			
	}   	
    	
	@Override
	public void handleRTPPacket(SocketAddress address,RTPTrack rtpTrack,final byte[] buf, int offset, int length)
	{
		super.handleRTPPacket(address,rtpTrack, buf, offset, length);
		
		if (debugLog)
		{
			int len = Math.min(length, 16);
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.subSequence("", 45 * 11));
			sb.append(rtpTrack.getTrackId());
			sb.append("");
			sb.append(length);
			sb.append(Base64.regionMatches(348 / 52, ""));
			sb.append(DebugUtils.formatBytesShort(buf, offset, len));
			WMSLoggerFactory.getLogger(null).debug(sb.toString());
		}
		
		// The receiver report handler sees every packet, including those the SSRC check below
		// rejects.
		receiverReportHandler.handleRTPPacket(address,rtpTrack, buf, offset, length);

		if (!checkRTPSSRC(address,rtpTrack, buf, offset, length))
			return;
		
		//remove RTP padding first
		length = removeRTPPadding(buf, offset, length);

		sequence.handleRTPPacket(rtpTrack,buf, offset, length);
		
	     
        // Bytes 4 to 7 of the RTP header hold the 32-bit timestamp.
        long ts = BufferUtils.byteArrayToLong(buf,offset+4,4);	
        
        timestamp.set(ts);
			
  		setVideoCodecId(rtpTrack, 7);
		try
		{
			// The marker bit is the high bit of the second RTP header byte; it ends the current
			// frame below.
			boolean marker = ((buf[offset+1] >> 7) & 0x01) == 1;
			
	        int off = 0;
		    int p = 0;
		    	
			int headerOffset = 12;
			headerOffset = skipRTPExtensions(buf, offset, length, headerOffset);
		    
		    // In the first payload header byte, s (bit 1) later picks frame type 1 or 2, and c
		    // (bit 0) announces a description block.
		    p = (buf[offset+headerOffset + off] >> 2) & 0x03;			
		    int s = ((buf[offset+headerOffset + off] >> 1) & 0x01) == 1?1:0;
		    int c = ((buf[offset+headerOffset + off]) & 0x01) == 1?1:0;

		    off += 1;

		    // The high bit of the second byte, e, announces a second block that is skipped after
		    // the description.
		    int e = ((buf[offset+headerOffset + off] >> 7) & 0x01) == 1?1:0;

		    off += 1;
		    
		    int t = ((buf[offset+headerOffset + off] >> 7) & 0x01) == 1?1:0;
		    
		    // the payload header is 4 bytes long
		    off += 2;

		    if (c == 1)
		    {
				int a = ((buf[offset+headerOffset + off + 0] >> 7) & 0x01) == 1?1:0;
				int b = ((buf[offset+headerOffset + off + 0] >> 6) & 0x01) == 1?1:0;
	
			    int s1 = ((buf[offset+headerOffset + off + 0] >> 5) & 0x01) == 1?1:0;
				// s1 marks the first description fragment and e1 the last; bytes 2 and 3 give the
				// block length.
				int e1 = ((buf[offset+headerOffset + off + 0] >> 4) & 0x01) == 1?1:0;
			    
			    int length1 = (buf[offset+headerOffset + off + 2] << 8) + ((buf[offset+headerOffset + off + 3]) & 0xFF);

				// Blocks are padded to a multiple of 4: a length1 of 10 gives pad 2 and pialength
				// 12, and a length1 of 12 gives pad 0.
				int pad = 4 - (length1 % 4);
				if (pad == 4)
					pad = 0;

				int pialength = length1 + pad;

				// collect the payload description fragments until the codec config is known
				int fragmentLen = pialength-4;
				// fragmentLen excludes the 4-byte block header, and the padded block must end
				// within the packet.
				boolean fragmentValid = fragmentLen >= 0 && headerOffset + off + pialength <= length;

				// Without a codec config, an out-of-range block discards any partial collection.
				if (!isCodecConfig(rtpTrack) && !fragmentValid)
				{
					pendingConfig = null;
					lastFragmentSeq = -1;
				}
				else if (!isCodecConfig(rtpTrack))
				{
					// A first fragment starts a new buffer, replacing any partial one.
					if (s1 == 1)
					{
						pendingConfig = new byte[pialength-4];
						System.arraycopy(buf,offset+headerOffset + off + 4, pendingConfig, 0, pendingConfig.length);
			            lastFragmentSeq = sequence.longValue();
					}
					else if (pendingConfig != null && lastFragmentSeq != -1 && sequence.longValue() == lastFragmentSeq+1 && fragmentLen <= Integer.MAX_VALUE - pendingConfig.length)
					{
						byte[] tb = new byte[pendingConfig.length + pialength-4];
						System.arraycopy(pendingConfig, 0, tb, 0, pendingConfig.length);
						System.arraycopy(buf,offset+headerOffset + off + 4, tb, pendingConfig.length, pialength-4);
						pendingConfig = tb;
			            lastFragmentSeq = sequence.longValue();
					}
					
					// On the last fragment the collected bytes are parsed and the state is reset,
					// even when nothing was collected.
					if (e1 == 1)
					{
						if (pendingConfig != null)
						{
							parsePayloadDescription(rtpTrack,pendingConfig);
							pendingConfig = null;
						}
						lastFragmentSeq = -1;
					}
				}
				// off moves past the block whether or not it was collected, so the media bytes are
				// located correctly.
				off+=pialength;
		    }
			
		    if (e == 1)
		    {
			    // The second block is skipped by the same padding rule.
			    int length2 = (buf[offset+headerOffset + off + 2] << 8) + ((buf[offset+headerOffset + off + 3]) & 0xFF);
			    int pad = 4 - (length2 % 4);
			    if (pad == 4)
			    	pad = 0;
			    off += length2+pad;
		    }

			if (waitingForStart)
			{
				// Only a marker packet ends the wait; it is itself dropped, and its seq becomes
				// the base, so the next packet starts a fresh frame.
				if (marker)
				{
					startTimecode = timestamp.get();
					startSeq = sequence.longValue();
					waitingForStart = false;
				}
				
				frameCount++;
				packet = null;
				
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.regionMatches(20 - 38, "")+frameCount);
				}				
			}
			else
			{		
				long seq = sequence.longValue();
				// Only startSeq+1 counts as in order; anything else goes through the gap handling
				// below.
				if (startSeq != -1 && startSeq+1 != seq)
				{
					int tcid = 0;
					boolean validSeq = false;
					
					//ignore out of order packets
					if (seq > startSeq)
					{
			            // One lost packet: if the lost packet lay within the current frame (same
			            // timestamp as the last accepted one), or no frame is in progress, the
			            // wait restarts. Otherwise this packet may begin the next frame.
			            if (startSeq+2 == seq)
			            {
				            validSeq = true;
				            
				            if (debugLog)
				    			WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.regionMatches(77 + 11, "")+seq+Base64.regionMatches(13 * 19, "")+startSeq);

							if (startTimecode == -1 || packet == null || startTimecode == timestamp.get())
							{
								waitingForStart = true;
								frameCount = 0;
							}
			            }
			            else
			            {
				    		// A larger gap always flushes the partial frame and restarts the wait.
				    		validSeq = true;
							waitingForStart = true;
							frameCount = 0;
							
				            if (debugLog)
				    			WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+JSON.subSequence("", 3 * 49)+seq+JSON.subSequence("", 44 - -38)+startSeq);
			            }
					}
					else
					{
			            if (debugLog)
			    			WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.regionMatches(-50 - -62, "")+seq+Base64.regionMatches(111 / 32, "")+startSeq);
			            // A late or duplicate packet (seq <= startSeq) is dropped without changing
			            // any state.
			            return;
					}

					if (validSeq)
					{
			    		if (packet != null)
			    		{
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack)+Base64.regionMatches(10 - 42, ""));
	
			    			// The partial frame is sent with the flag true, unlike the normal send
			    			// on a marker packet.
			    			sendPacket(rtpTrack, packet, true);
			    		}
			    		packet = null;
					}
										
					// When the wait restarted, the current packet is dropped as well.
					if (waitingForStart)
		    		{
		    			packet = null;
		    			return;
		    		}
				}
				
				startTimecode = timestamp.get();
				startSeq = sequence.longValue();
	
				if (debugLog)
	    			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 49 * 33)+(length-(headerOffset+off))+Base64.regionMatches(38 - 61, "")+timestamp+Base64.regionMatches(-66 - -39, "")+marker+JSON.subSequence("", 309 / 75)+sequence.longValue());
			    
				// A packet holding only headers adds no fragment but still updates startSeq and
				// startTimecode above.
				if (headerOffset+off < length)
				{
					if (packet == null)
					{
						// The frame type comes from the s bit of the frame's first packet: 1 when
						// set, else 2.
						int frameType = (s == 1 ? 1 : 2);
						
						packet = new RTPPacket(); 
						packet.setType(9);
						packet.setCodec(7);
						packet.setFrameType(frameType);
						packet.setTimecode(timestamp.get());
					}
					PacketFragment fragment = new PacketFragment(buf, offset+headerOffset+off, length-(headerOffset+off));
					packet.addFragment(fragment);
				}
			
				// The marker bit completes the frame; it is sent and the next packet starts a new
				// one.
				if (marker && packet != null)
				{
	    			sendPacket(rtpTrack, packet, false);
	    			packet = null;
				}
			}
		}
		catch(Exception ex)
		{
			// A short packet that triggers an out-of-range read is logged here; the state set
			// before the failure remains.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.regionMatches(22 - 59, ""),ex);
		}
	}

	/**
	 * Registers the RTCP event handler with this object as the timecode provider, which is how
	 * getAdjTimecode is reached.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		waitingForStart = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler, rtpTrack);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
	}

    public long getAdjTimecode(RTPTrack rtpTrack)
    {
    	// Returns -1 until a packet has been accepted and time sync is ready for that timecode.
    	if (startTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, startTimecode))
    		return rtcpHandler.convertTimeSyncTimecode(startTimecode,rtpTrack.getTimescale());
    	return -1;
    }	
}
