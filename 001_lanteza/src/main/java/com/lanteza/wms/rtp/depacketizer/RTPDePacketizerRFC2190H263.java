/*
 * Assembles H.263 video frames from RTP packets by grouping payloads by timestamp. When a packet
 * arrives with a new timestamp, the frame being built is sent and a new one is started, without
 * waiting for a marker bit. After the 2-byte payload header, bytes are added only once RTCP time
 * sync is ready for the frame's timecode; until then, the missing-RTCP warning check runs instead.
 * The first payload of each frame is decoded to set its frame type, and if no keyframe is seen
 * after a set number of frames, frames at fixed intervals are flagged as keyframes. startup
 * registers the RTCP listener, and getAdjTimecode converts the latest packet timestamp.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h263.H263Frame;
import com.lanteza.wms.media.h263.H263Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC2190H263 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{	
	private RTPSequence sequence = new RTPSequence();
	private RTPPacket packet = null;
	private byte[] buffer = null;
	private BitWriter bitWriter = null;
	private long firstSeq = -1;
	private int gobCount = 0;
	private int mbCount = 0;
	private H263Frame frame = null; 

	private byte[] sbitBuffer = null;
	private byte[] eBuffer = null;	
	
	private Object lock = new Object();
	
	private long startTimecode = -1;
	private long lastTimecode = -1;
	private boolean waitingForStart = false;
	
	private int tempCount = 0;
	private boolean tempFlag = false;
	private int tempIndex = 0;
	private byte[] tempBuffer = null;
	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();	
	private RolloverLong timestamp = new RolloverLong(32);
	
	private boolean tempEnabled = false;
	private long tempTimecode = -1;
	private RTPPacket tempPacket = null;
	private boolean tempReady = true;

	/**
	 * Two-byte array created in init and added as a fragment whenever the p bit is set.
	 */
	private byte[] extraHeader = null;
	
	/**
	 * Number of frames sent so far; it indexes frames in the keyframe logic.
	 */
	private long packetCount = 0;
	/**
	 * Value of packetCount at the last decoded keyframe, -1 until one is seen.
	 */
	private long frameIndex = -1;
	private boolean keyframeTimedOut = false;
	/**
	 * Frames allowed without a keyframe before periodic flagging starts, and the spacing of the
	 * flagged frames.
	 */
	private int keyframeTimeout = 300;
	private int keyframeInterval = 48;
	
	public RTPDePacketizerRFC2190H263()
	{
	}

	public void init(RTPContext rtpContext,RTPDePacketizerItem rtpPacketizerItem)
	{
		super.init(rtpContext,rtpPacketizerItem);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(41 * 7, ""));
		extraHeader = new byte[2];
	}  
	
	/**
	 * True only for video tracks whose sample type, lowercased with the English locale, starts
	 * with a fixed prefix; a null sample type gives false.
	 */
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String sampleType = rtpTrack.getSampleType();
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.subSequence("", 384 / 127)))
				return true;
		}
		
		return false;
	}
   	
	public void handleRTCPPacket(SocketAddress address,RTPTrack rtpTrack,final byte[] buf, int offset, int length)
	{
		super.handleRTCPPacket(address,rtpTrack, buf, offset, length);
				
		if (debugLog)
		{
			int len = Math.min(length, 16);
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.regionMatches(93 - 23, ""));
			sb.append(rtpTrack.getTrackId());
			sb.append("");
			sb.append(length);
			sb.append(JSON.subSequence("", 955 / 149));
			sb.append(DebugUtils.formatBytesShort(buf, offset, len));
			WMSLoggerFactory.getLogger(null).debug(sb.toString());
		}
		
		if (!checkRTCPSSRC(address,rtpTrack, buf, offset, length))
			return;
			
		rtcpHandler.handleRTCPPacket(address,rtpTrack, buf, offset, length);
	}

	/**
	 * A new packet defaults to frame type 2 until the first payload's header is decoded.
	 */
	private final RTPPacket getOrCreatePacket(long ts)
	{
   		if (packet == null)
   		{
   			packet = new RTPPacket();
   			packet.setType(9);
   			packet.setCodec(9);
   			packet.setFrameType(2);
   			packet.setTimecode(ts);
   		}
   		return packet;
	}
	
	@Override
	public void handleRTPPacket(SocketAddress address,RTPTrack rtpTrack,final byte[] buf, int offset, int length)
	{
		super.handleRTPPacket(address,rtpTrack,buf, offset, length);

		if (debugLog)
		{
			int len = Math.min(length, 16);
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.subSequence("", 597 / 105));
			sb.append(rtpTrack.getTrackId());
			sb.append("");
			sb.append(length);
			sb.append(JSON.subSequence("", 220 / 32));
			sb.append(DebugUtils.formatBytesShort(buf, offset, len));
			WMSLoggerFactory.getLogger(null).debug(sb.toString());
		}
		
		receiverReportHandler.handleRTPPacket(address,rtpTrack, buf, offset, length);

		if (!checkRTPSSRC(address,rtpTrack, buf, offset, length))
			return;

		//remove RTP padding first
		length = removeRTPPadding(buf, offset, length);
		
		sequence.handleRTPPacket(rtpTrack,buf, offset, length);
		    
		int len = 0;
		int off = 0;
		int v = 0;
		int plen = 0;
		int pebit = 0;
		int p = 0;
		
		long ts = BufferUtils.byteArrayToLong(buf,offset+4,4);

		timestamp.set(ts);
		// Updated on every packet, so getAdjTimecode converts the most recent timestamp.
		startTimecode = timestamp.get();
		
		rtpTrack.getTimescale();

		setVideoCodecId(rtpTrack, 9);
		
		long tc = timestamp.get();
		
		// A timestamp change ends the previous frame; it is sent and counted even when no marker
		// bit arrived.
		if (packet != null && packet.getTimecode() != tc)
		{	
			sendPacket(rtpTrack, packet, false);

			packetCount++;
			packet = null;
		}
		
		if (packet == null)
		{
			packet = getOrCreatePacket(tc);
		}
		
		try
		{
			int headerOffset = 12;
			headerOffset = skipRTPExtensions(buf, offset, length, headerOffset);
			
			off = 0;
			// In the first header byte, bit 1 is v and bit 2 is p. plen joins bit 0 of that byte
			// with the top 5 bits of the next, so bytes 0x01 and 0x28 give 32+5=37.
			v = ((buf[offset+headerOffset + off] >> 1) & 0x01) == 1?1:0;
			p = ((buf[offset+headerOffset + off] >> 2) & 0x01) == 1?1:0;
			plen = buf[offset+headerOffset + off] & 0x1;
			
			off+=1;			
			plen = (plen << 5) + ((buf[offset+headerOffset + off] >> 3) & 0x1F);
			pebit = buf[offset+headerOffset + off] & 0x7;
			
			off+=1;

			// skip the extra header byte when the v bit is set
			if (v==1)
				off+=1;
				
			if (packet != null)
			{
		   		// Payload is dropped until RTCP time sync covers this frame's timecode.
		   		boolean timeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
				if (!timeSyncReady)
		   		{
		   			if (!timeSyncReady)
		   				checkRTCPMissingWarning();
		   		}
		   		else
		   		{
		   			// skip the extra picture header
		   			if (plen > 0)
		   				off += plen;

		   			int addHeader = 0;
		   			
		   			//if new frame
		   			if (packet.getSize() <= 0)
		   			{
		   				addHeader = 1;
		   			}

					if (p == 1)
		   			{
		   				packet.addFragment(new PacketFragment(extraHeader));
		   			}

					len = (length-(headerOffset+off));
		   			if (len > 0)
		   			{   		
		   				// The header is decoded only when at least 5 bytes remain; a null result
		   				// leaves frame type 2.
		   				if (addHeader == 1 && len >= 5)
		   				{
		   					int frameType = 2;
			                H263Frame frame = null;
			                frame = H263Utils.decodeH263Header(buf,offset+headerOffset + off,len);
			                if (frame != null)
			                	frameType = frame.frameType;
	
	                		//incoming video was keyframe
			                if (frameType == 1)
			                	frameIndex = packetCount;
	
	                		//no keyframe by now
			                if (frameIndex < 0 && packetCount == keyframeTimeout)
			                {
			                	WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(-20 - -39, "")+keyframeTimeout);
			                	keyframeTimedOut = true;
			                }
	                		//periodically flag a keyframe
			                if (keyframeTimedOut && (packetCount-keyframeTimeout)%keyframeInterval == 0)
			                	frameType = 1;
			                packet.setFrameType(frameType);
		   				}
		   				
		   				packet.addFragment(new PacketFragment(buf, offset+headerOffset + off, len));
					}
		   		}
			}
		}
		catch(Exception ex)
		{
			// Errors are logged and the partly filled packet is kept for the next call.
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(1551 / 238, ""),ex);
		}
	}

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
    	// Returns -1 before any packet has arrived or while time sync is not ready for the latest
    	// timestamp.
    	if (startTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, startTimecode))
    		return rtcpHandler.convertTimeSyncTimecode(startTimecode,rtpTrack.getTimescale());
    	return -1;
    }	
}
