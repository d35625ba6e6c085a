/*
 * Depacketizes RTP audio tracks whose sample type starts with a given prefix, turning each RTP
 * packet's payload into one audio packet with codec id 0. The frame-type byte is built from the
 * track's channel count and timescale. Every RTP packet first reaches the receiver-report handler,
 * then is SSRC-checked, stripped of padding and sequence-tracked. Its header timestamp becomes the
 * packet timecode, and the payload after any header extensions is written only once RTCP time sync
 * is ready. RTCP packets go to the inherited RTCP handler, with which startup registers an SDES
 * event handler. getAdjTimecode reports the latest RTP timestamp in synced time, or -1.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerADPCM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();

	/**
	 * Latest RTP timestamp from rolloverTimestamp, -1 until the first packet; getAdjTimecode reads
	 * it.
	 */
	private long pendingTimecode = -1;
	private RolloverLong timestamp = new RolloverLong(32);
	
	/**
	 * Created and written within a single handleRTPPacket call, then reset. Each RTP packet
	 * therefore becomes its own output packet.
	 */
	private RTPPacket currentPacket = null; 
	private int fragmentCount = 0;
	
	private boolean started = true;
	
    public RTPDePacketizerADPCM()
    {
    	
    }

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(com.lanteza.util.Base64.regionMatches(1107 / 240, ""));
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		boolean ret = false;
		if (!rtpTrack.isAudio())
			return ret;

		String sampleType = rtpTrack.getSampleType();
		if (sampleType != null)
		{
			if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(com.lanteza.util.JSON.subSequence("", 925)))
				return true;
		}

		return ret;
	}

	@Override
	public void handleRTCPPacket(SocketAddress srcAddr,RTPTrack rtpTrack,byte[] buffer,int offset,int length)
	{
		super.handleRTCPPacket(srcAddr, rtpTrack, buffer, offset, length);
		
		if (debugLog)
		{
			int debugLen = Math.min(length,16);
			WMSLoggerFactory.getLogger(null).debug(com.lanteza.util.JSON.subSequence("", 6 - -27)+rtpTrack.getTrackId()+""+length+com.lanteza.util.JSON.subSequence("", 23 - -21)+DebugUtils.formatBytesShort(buffer, offset, debugLen)+"");
		}

		// RTCP from an unexpected SSRC is ignored.
		if (!checkRTCPSSRC(srcAddr,rtpTrack,buffer,offset,length))
			return;
		
		rtcpHandler.handleRTCPPacket(srcAddr,rtpTrack,buffer, offset, length);
	}
	
	@Override
	public void handleRTPPacket(SocketAddress srcAddr,RTPTrack rtpTrack,byte[] buffer,int offset,int size)
	{
		super.handleRTPPacket(srcAddr, rtpTrack, buffer, offset,size);

		if (debugLog)
		{
			int debugLen = Math.min(size,16);
			WMSLoggerFactory.getLogger(null).debug(com.lanteza.util.Base64.regionMatches(33 + 3, "")+rtpTrack.getTrackId()+""+size+com.lanteza.util.JSON.subSequence("", 11 * 63)+DebugUtils.formatBytesShort(buffer, offset, debugLen)+"");
		}

		// Every received packet reaches the receiver-report handler, including one that fails the
		// SSRC check below.
		receiverReportHandler.handleRTPPacket(srcAddr, rtpTrack, buffer, offset, size);
		
		if (!checkRTPSSRC(srcAddr,rtpTrack,buffer,offset,size))
			return;

		// Padding is removed before sequence tracking, so the payload length below excludes it.
		size = removeRTPPadding(buffer, offset,size);

		// track the RTP sequence numbers
		rtpSequence.handleRTPPacket(rtpTrack,buffer, offset, size);

		// RTP header timestamp
		long rtpTS = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);

		timestamp.set(rtpTS);
		pendingTimecode = timestamp.get();
		
		int timescale = rtpTrack.getTimescale();
		int channelCount = rtpTrack.getChannelCount();
		
		setAudioCodecId(rtpTrack, 0);

		try
		{
			// start of the payload, relative to offset
			int idx = skipRTPExtensions(buffer, offset, size, 12);
			int headerOffset = 0;

			if (currentPacket == null)
			{
				currentPacket = new RTPPacket();
				currentPacket.setType(8);
				currentPacket.setCodec(0);

				// 16-bit samples plus the stereo flag, then the sample rate bits
				int frameType = 2 + (channelCount - 1);
				if (timescale > 22050)
					frameType = (byte)(frameType | 0x0c);
				else if (timescale > 11025)
					frameType = (byte)(frameType | 0x08);
				else if (timescale > 8000)
					frameType = (byte)(frameType | 0x04);
				
				System.out.println(com.lanteza.util.Base64.regionMatches(63 * 39, "")+timescale+""+channelCount+""+Integer.toHexString(frameType & 0xff));
				
				currentPacket.setFrameType(frameType);
				currentPacket.setTimecode(timestamp.get());
			}

			// The payload runs from past the extensions to the end of the unpadded packet.
			PacketFragment fragment = new PacketFragment(buffer, offset + idx + headerOffset, size - (idx + headerOffset));
			currentPacket.addFragment(fragment);
			fragmentCount++;

			// Until sync is ready the packet is not written. It is still discarded below, so that
			// audio is lost rather than queued.
			boolean rtcpSynced = rtcpHandler.isTimeSyncReady(rtpTrack, currentPacket.getTimecode());
			if (!rtcpSynced)
			{
				if(!rtcpSynced)
					this.checkRTCPMissingWarning();
			}
			else
			{
				long timecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), timescale);
				if (debugLog)
					currentPacket.setDebugLog(true);
				currentPacket.write(rtpTrack, timecode);
			}

			// Reset on both paths, so the next RTP packet starts a fresh output packet.
			currentPacket = null;
			fragmentCount = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).debug(com.lanteza.util.JSON.subSequence("", -8 - 30)+e.toString());
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// The SDES handler must be registered before SDES chunks arrive, or their events are
		// missed.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long adjTC = -1;
		// Returns -1 before any RTP packet, or while sync is not ready.
		if (pendingTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, pendingTimecode))
			adjTC = rtcpHandler.convertTimeSyncTimecode(pendingTimecode, rtpTrack.getTimescale());
		return adjTC;
	}
}
