/*
 * Reassembles audio RTP packets into frames: each packet's payload, after the header, extensions
 * and a one-byte flag field, is appended as a fragment to a pending RTPPacket, and a packet with
 * the marker bit completes it and hands it to sendPacket. Sequence numbers are tracked so that
 * gaps discard the partial frame and switch to a wait-for-sync state that resumes after the next
 * marker packet. RTCP packets feed rtcpHandler, and the last in-order timestamp is offered through
 * getAdjTimecode once RTCP time sync is ready.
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
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVorbis extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final int FLAGS_ISKEY = 1;
	public static final int FLAGS_ISLAST = 0x40;
	public static final int FLAGS_ISFIRST = 0x80;
	
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Frame being assembled; null between frames, after a gap and while waiting for sync.
	 */
	private RTPPacket currentPacket = null;

	private byte[] configBytes = null;
	private byte[] setupBytes = null;
	private Object lock = new Object();

	/**
	 * Timestamp of the last in-order or sync packet; -1 until one is seen, which makes
	 * getAdjTimecode return -1.
	 */
	private long syncTimecode = -1;
	/**
	 * Sequence number of the last accepted packet; -1 skips the gap check for the very first
	 * packet.
	 */
	private long lastSequence = -1;
	/**
	 * While true, packets are discarded until one with the marker bit arrives; set at startup from
	 * the track and after sequence gaps.
	 */
	private boolean waitingForSync = false;
	private int packetsSinceSync = 0;
	private boolean pendingFlag = false;
	private int unusedCount = 0;

	private byte[] extraBytes = null;
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);

	private boolean enabled = false;
	private long unusedTimecode = -1;
	private long unusedTimecode2 = -1;

	private RTPPacket unusedPacket = null;
	private int outOfOrderCount = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();

	public RTPDePacketizerVorbis()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if(debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 41 * 59));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			// Case-insensitive prefix match on the sample type; non-audio tracks are never
			// accepted.
			if (sampleType != null && sampleType.toLowerCase(Locale.ENGLISH).startsWith(JSON.subSequence("", 101 + 115)))
				return true;
		}
			
		return false;
	}

	public void handleRTCPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buf, int offset, int length)
	{
		super.handleRTCPPacket(remoteAddress, track, buf, offset, length);
		
		if (debugLog)
		{
			int availableLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 84 + 59)+track.getTrackId()+""+length+Base64.regionMatches(-36 - 39, "") + DebugUtils.formatBytesShort(buf, offset, availableLength)+"");
		}

		// Packets from an unexpected SSRC stop here, after the base class and the debug log have
		// seen them.
		if (!checkRTCPSSRC(remoteAddress, track, buf, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(remoteAddress, track, buf, offset, length);

	}

	private final void ensureCurrentPacket(long timecode)
	{
		// Created by the first fragment of a frame, so the frame's timecode is that fragment's
		// timestamp; later fragments do not change it.
		if (currentPacket == null)
		{
			currentPacket = new RTPPacket();
			currentPacket.setType(8);
			currentPacket.setCodec(9);
			currentPacket.setTimecode(timecode);
		}
	}

	public static String logTimeContext(RTPTrack track)
	{
		String ret = "";
		Date dt = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(Base64.regionMatches(1206 / 244, ""), SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);
		// A null track gets fixed text in place of the stream name.
		ret = (track == null ? JSON.subSequence("", 11 + 98) : track.getStream().getStreamName()) + JSON.subSequence("", 279 / 63) + fdf.format(dt) + JSON.subSequence("", -29 + 39);
		return ret;
	}

	public void handleRTPPacket(SocketAddress remoteAddress, RTPTrack track, byte[] buf, int offset, int length)
	{
		super.handleRTPPacket(remoteAddress, track, buf, offset, length);
		if (debugLog)
		{
			int availableLength = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 116 + 20)+track.getTrackId()+""+length+Base64.regionMatches(59 * 11, "") + DebugUtils.formatBytesShort(buf, offset, availableLength)+"");
		}

		// Receiver reports see every packet, including ones the SSRC check then rejects.
		receiverReportHandler.handleRTPPacket(remoteAddress, track, buf, offset, length);

		if (!checkRTPSSRC(remoteAddress, track, buf, offset, length))
			return;

		// Length after padding removal; every later offset is relative to offset.
		length = removeRTPPadding(buf, offset, length);

		sequence.handleRTPPacket(track, buf, offset, length);

		// RTP timestamp is bytes 4 to 7 of the fixed header.
		long timecode = BufferUtils.byteArrayToLong(buf, offset+4, 4);
		timestampRollover.set(timecode);

		setVideoCodecId(track, 8);

		try
		{
			int rtpHeaderLength=12;

			int secondByte = buf[offset+1] & 0xff;

			//skip headers if present 	
			int fptr = skipRTPExtensions(buf, offset, length, rtpHeaderLength);

			boolean needsReset = false;

			//get marker bit (it's usually used to mark the end of a frame)
			boolean markerBit = ((secondByte >> 7) & 1) ==1;

			// A marker packet ends a frame, so the next packet should start a new one: it records
			// the sync point, yet is itself discarded like the packets before it.
			if (waitingForSync)
			{
				if (markerBit)
				{
					this.syncTimecode = timestampRollover.get();
					this.lastSequence = sequence.longValue();
					waitingForSync = false;
				}
				packetsSinceSync++;
				this.currentPacket = null;
				if(debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+JSON.subSequence("", 7 * 23) + this.packetsSinceSync);
				return;
			}

			long seqNumber = sequence.longValue();
			// Example: with lastSequence 100, seqNumber 105 is a forward gap and enters
			// wait-for-sync; seqNumber 98 is dropped on its own unless outOfOrderCount has passed
			// 30, which also forces a resync. Both resync paths clear the partial frame and move
			// lastSequence to this packet.
			if (this.lastSequence != -1 && this.lastSequence + 1 != seqNumber )
			{
				needsReset = true;
				outOfOrderCount++;
				if (outOfOrderCount > 30)
				{
					//Reset if we have 30 packets out of sequence. We're probably out of sync
					waitingForSync = true;
					packetsSinceSync = 0;
					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+Base64.regionMatches(89 + 1, "") + seqNumber + JSON.subSequence("", 5 - 62) + this.lastSequence + Base64.regionMatches(604 / 115, "") + outOfOrderCount);
				}
				else if (seqNumber > this.lastSequence )
				{
					waitingForSync = true;
					packetsSinceSync = 0;
					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+JSON.subSequence("", 63 * 33) + seqNumber + Base64.regionMatches(512 / 89, "") + this.lastSequence + JSON.subSequence("", 834 / 202) + outOfOrderCount);
				}
				else
				{
					if(debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track)+JSON.subSequence("", 45 + 30) + seqNumber + Base64.regionMatches(-24 - 1, "") + this.lastSequence + JSON.subSequence("", 1229 / 178) + outOfOrderCount);
					// Older or duplicate packets leave lastSequence and the partial frame
					// untouched.
					return;
				}
				if (needsReset)
				{
					this.currentPacket = null;
					this.lastSequence = sequence.longValue();
					return;
				}
			}
			else
			{
				// Only in-order packets refresh the sync point and reset the gap counter.
				syncTimecode = timestampRollover.get();
				lastSequence = sequence.longValue();
				outOfOrderCount = 0;
			}



			int bytesRemaining = length;
			
			// A packet holding only the header, or the header plus the flag byte, adds nothing.
			if (fptr < length)
			{
				int vorbisFlags = buf[fptr+offset] & 0xff;
				// The flag byte is stepped over without being interpreted.
				fptr++;
				bytesRemaining = length - fptr;
				if (bytesRemaining <= 0)
					return;
				ensureCurrentPacket(timestampRollover.get());
				PacketFragment bfr = new PacketFragment(buf, offset + fptr, bytesRemaining);
				currentPacket.addFragment(bfr);
				if (markerBit)
				{
					if (currentPacket != null)
						sendPacket(track, currentPacket, false);
						
					currentPacket = null;
				}			
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.regionMatches(36 - 7, ""), e);
		}
	}
	
	@Override
	public void startup(RTPTrack track)
	{
		// Whether the first frame must wait for a marker packet is decided by the track.
		waitingForSync = track.isWaitForFirstEnd();
	
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}
	
	@Override
	public void shutdown(RTPTrack track)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 before any sync point or while time sync is not ready for it; otherwise the
		// sync timestamp in the track's timescale.
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(track, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, track.getTimescale());
		else
			return -1;
	}

}
