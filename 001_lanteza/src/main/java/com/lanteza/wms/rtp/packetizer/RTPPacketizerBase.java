/*
 * Holds the state that RTP packetizers share. Subclasses queue whole packet buffers as
 * PendingBlocks with the first RTPHEADERSIZE bytes left free. writePendingBlocks stamps each
 * buffer with a 12-byte RTP header, sends it through the track and updates the atomic packet and
 * byte counters. The sequence number is kept per packetizer, and init must run before packets are
 * handled so that rtcpSender exists.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTPHEADERSIZE = 12;
	public static final int UDPOVERHEAD = 28;
	
	/**
	 * data holds the complete RTP packet, len is how many of its bytes are sent, and timecode
	 * becomes the RTP timestamp.
	 */
	protected class PendingBlock
	{
		byte[] data = null;
		int len = 0;
		long timecode = 0;
		public PendingBlock(byte[] data, int len, long timecode)
		{
			this.data = data;
			this.len = len;
			this.timecode = timecode;
		}
	}
	
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();	

	protected long sequence = 0;
	
	protected IRTPPacketizerRTCPSender rtcpSender = null;
	protected AtomicLong packetCount = new AtomicLong();
	protected AtomicLong byteCount = new AtomicLong();
	
	protected boolean isRTPWrapped = false;
	
	protected String baseType = Base64.regionMatches(161, "");
	protected int sdpTypeId = 0;
	
	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
	}
	
	protected void addPendingBlock(PendingBlock pendingBlock)
	{
		pendingBlocks.add(pendingBlock);
	}

	
	/**
	 * Writes exactly RTPHEADERSIZE bytes at the start of response; the payload type is added to
	 * the marker bit, so type must be below 128.
	 */
	protected void fillHeader(byte[] response, boolean marker, long sequence, long timestamp, long ssrc, int type)
	{
		int pos = 0;
		
		// Version(2), Padding(0), Extension(0), CC(0)
		response[pos] = (byte)(0x80);
		pos++;
		
		// Marker (if present) and payload type
		response[pos] = (byte)((marker?0x80:0x00) + type);
		pos++;
		
		// Sequence number
		BufferUtils.longToByteArray(sequence, response, pos, 2);
		pos += 2;
		
		// Timestamp
		BufferUtils.longToByteArray(timestamp, response, pos, 4);
		pos += 4;

		// SSRC
		BufferUtils.longToByteArray(ssrc, response, pos, 4);
		pos += 4;
	}

	public long getPacketCount()
	{
		return packetCount.get();
	}
	
	public long getByteCount()
	{
		return byteCount.get();
	}
	
	public long getRTCPOctetCount()
	{
		// Counts payload octets only, e.g. 10 packets totalling 1000 bytes give 1000 - 10*12 =
		// 880.
		long rtcpOctetCount = byteCount.get() -  (packetCount.get() * RTPHEADERSIZE);
		return rtcpOctetCount; 
	}

	protected int writePendingBlocks(OutputStream out, RTPTrack rtpTrack, int type)
	{
		int sent = 0;
		int len = pendingBlocks.size();
		long ssrc = rtpTrack.getSSRC();
		
		if (len > 0)
		{
			for(int i = 0; i < len; i++)
			{
				PendingBlock pendingBlock = pendingBlocks.get(i);
				// Incremented before use, so the first packet after resetSequence carries 1, the
				// value getNextSequence reports beforehand.
				sequence++;
				// The marker bit is set only on the last block of the batch, so a frame split over
				// several blocks is marked at its end.
				fillHeader(pendingBlock.data, i == len-1, sequence, pendingBlock.timecode, ssrc, type);
				rtpTrack.sendRTPMessage(out, pendingBlock.data, 0, pendingBlock.len);
				sent += pendingBlock.len;
				packetCount.incrementAndGet();
				byteCount.addAndGet(pendingBlock.len);
			}
			// Clearing after the loop ensures each queued block is sent once.
			pendingBlocks.clear();
		}	
		return sent;
	}
	
	public boolean isRTPWrapped()
	{
		return isRTPWrapped;
	}
	
	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	public void resetSequence()
	{
		sequence = 0;
	}
	
	public int getNextSequence()
	{
		// Masked to the 16-bit header field, e.g. a sequence of 65535 reports 0.
		return (int)((sequence + 1) & 0xFFFF);
	}

	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket audioPacket, AMFPacket videoPacket)
	{
	}
	
	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}

}
