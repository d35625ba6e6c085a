/*
 * Reassembles video frames from RTP packets. Packets with the same RTP timestamp are collected
 * into one pending RTPPacket, which is sent when the marker bit is set or a new timestamp arrives.
 * Each payload begins with a VP8 RTP payload descriptor, which is parsed and skipped; the
 * remaining bytes are appended as fragments. Sequence gaps are tracked. A backwards packet is
 * dropped. A forward gap, or more than 30 gaps without an in-order packet between them, starts a
 * resync in which packets are discarded until one carries the marker bit. The first usable key
 * frame supplies width and height for the track's codec config.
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
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerVP8 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{	
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * The frame being assembled; null when no frame is pending.
	 */
	private RTPPacket packet = null;
	private byte[] pendingPayload = null;
	private byte[] spareBuffer = null;
	private Object lock = new Object();
	/**
	 * Updated on in-order packets and when a resync ends; -1 until then, which makes
	 * getAdjTimecode return -1.
	 */
	private long syncTimecode = -1;
	/**
	 * -1 means no packet has been accepted yet, so the first packet can never count as a gap.
	 */
	private long lastSequenceNumber = -1;
	/**
	 * While true, packets are discarded until one with the marker bit set ends the resync.
	 */
	private boolean resyncing = false;
	private int skippedFrames = 0;
	private boolean partitionFlag = false;
	private int partitionCount = 0;
	private byte[] scratchBuffer = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);
	/**
	 * Once true it stays true, so isCodecConfig queries the track only until a config is reported.
	 */
	private boolean codecConfigFound = false;
	private long pendingTimecode = -1;
	/**
	 * RTP timestamp of the frame being assembled; a different timestamp flushes the pending
	 * packet.
	 */
	private long lastTimestamp = -1;
	private RTPPacket currentPacket = null;
	/**
	 * Counts gaps since the last in-order packet; backwards packets return before the reset, so
	 * they keep adding to it.
	 */
	private int outOfOrderCount = 0;
    private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();
    /**
     * Cleared after the first key frame that is long enough to supply width and height, so the
     * codec config is built only once.
     */
    private boolean needCodecConfig = true;
    
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizer)
	{
		super.init(rtpContext, depacketizer);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", -17 - 61));
	}
	
	// Basic checkup
	public boolean canHandle(RTPTrack track)			
	{
		if (track.isVideo())
		{
			String codecType = track.getSampleType();
			if (codecType != null && codecType.toLowerCase(Locale.ENGLISH).startsWith(Base64.regionMatches(148 / 33, "")))
				return true;
		}
		return false;

	}

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTCPPacket(socketAddress, rtpTrack, buffer, offset, length);

		if (debugLog)
		{
			int brlen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 85 - 73) + rtpTrack.getTrackId() + "" + length + JSON.subSequence("", -40 - 40) + DebugUtils.formatBytesShort(buffer, offset, brlen)+"");
		}

		@SuppressWarnings("unused")
		int port = rtpTrack.getRTCPInPortNum();
		
		if (!checkRTCPSSRC(socketAddress, rtpTrack, buffer, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(socketAddress, rtpTrack, buffer, offset, length);
	}


	/**
	 * Creates a packet only when none is pending, so later fragments of the same frame keep the
	 * first packet's timecode; frame type 2 is the default until a key frame sets 1.
	 */
	private final void startPacket(long timecode)
	{
    	if (packet == null)
        {
        	packet = new RTPPacket();
        	packet.setType(9);
        	packet.setCodec(8);

        	packet.setFrameType(2);
            packet.setTimecode(timecode);
        }
	}
	
    /**
     * Builds a log prefix from the stream name, or a fixed text when the track is null, followed
     * by the current time formatted in the system's default zone and locale.
     */
    public static String logTimeContext(RTPTrack rtpTrack) 
    {
    	String out="";
    	Date date = new Date();
    	FastDateFormat df = FastDateFormat.getInstance(Base64.regionMatches(15 * 37, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
    	String trackName = JSON.subSequence("", 93 + 29);
    	if (rtpTrack != null)
    		trackName = rtpTrack.getStream().getStreamName();

    	out += trackName + JSON.subSequence("", 114 - 57)+df.format(date)+JSON.subSequence("", -26 - 14);
    	
        return out;
    }
	
    protected boolean isCodecConfig(RTPTrack rtpTrack)
    {
    	if (!codecConfigFound)
    	{
    		codecConfigFound = rtpTrack.isCodecConfig();
    	}
    	return codecConfigFound;
    }
    
    protected byte[] getCodecConfig(RTPTrack rtpTrack)
    {
    	return rtpTrack.getCodecConfig();
    }	
	
	public void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		super.handleRTPPacket(socketAddress, rtpTrack, buffer, offset, length);

		if (debugLog)
		{
			int brlen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 468 / 131) + rtpTrack.getTrackId() + "" + length + Base64.regionMatches(73 + 76, "") + DebugUtils.formatBytesShort(buffer, offset, brlen)+"");
		}
		
		@SuppressWarnings("unused")
		int port = rtpTrack.getRTPInPortNum();

		receiverReportHandler.handleRTPPacket(socketAddress, rtpTrack, buffer, offset, length);

		if (!checkRTPSSRC(socketAddress, rtpTrack, buffer, offset, length))
			return;

		length = removeRTPPadding(buffer, offset, length);
		
		rtpSequence.handleRTPPacket(rtpTrack, buffer, offset, length);

		long ts = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		timestamp.set(ts);
		
		setVideoCodecId(rtpTrack, 8);
		long ntimestamp = timestamp.get();

	 	try
		{
			int hdrlen = skipRTPExtensions(buffer, offset, length, 12);

			// The marker bit is the top bit of the second RTP header byte and flags the last
			// packet of a frame.
			int marker = (buffer[offset + 1] >> 7) & 1;

			// This flush runs before any gap or resync check, so a pending frame is sent even when
			// the current packet is later discarded.
			if (ntimestamp != this.lastTimestamp)
			{
				if (this.packet != null)
					sendPacket(rtpTrack, packet, false);

				packet = null;
				lastTimestamp = ntimestamp;
			}
		
			if(resyncing == true)
			{
				if(marker != 0)
				{
					syncTimecode = timestamp.get();
					lastSequenceNumber = rtpSequence.longValue();
					resyncing = false;
				}
				skippedFrames++;
				
				packet = null;
				if (debugLog)
					WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + JSON.subSequence("", 118 + 38)+skippedFrames);
			}
			else
			{		
				long realsn = rtpSequence.longValue();
				
				// With lastSequenceNumber 100, a packet numbered 102 is a forward gap and starts a
				// resync, while 99 is logged and dropped without changing lastSequenceNumber.
				if (lastSequenceNumber != -1 && ((lastSequenceNumber + 1) != realsn))
				{			
					// Sequence gap: older packets are dropped, anything else starts a resync
					// that lasts until the next packet with the marker bit set.
					
					outOfOrderCount++;
					
					if (outOfOrderCount > 30)
					{
						resyncing = true;
						skippedFrames = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.regionMatches(49 - 63, "")+realsn+JSON.subSequence("", 38 + 98)+lastSequenceNumber + Base64.regionMatches(84 + 107, "")+outOfOrderCount);

					}
					else if(realsn > lastSequenceNumber)
					{					
						resyncing = true;
						skippedFrames = 0;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.regionMatches(49 - 43, "")+realsn+Base64.regionMatches(9 * 35, "")+lastSequenceNumber+ Base64.regionMatches(2 + 59, "")+outOfOrderCount);

					}
					else
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(logTimeContext(rtpTrack) + Base64.regionMatches(40 + 61, "")+realsn+JSON.subSequence("", -44 - -41)+lastSequenceNumber+ JSON.subSequence("", 85 - 64)+outOfOrderCount);
						return;
					}
					
					// While resyncing the packet is thrown away
					if (resyncing == true)
					{
						packet = null;

						// The discarded packet's number is stored so the gap is not counted again
						// against it.
						lastSequenceNumber = rtpSequence.longValue();

						return;
					}
				}
					
				// Reached for in-order packets, and for the first packet after startup or after a
				// resync ends.
				syncTimecode = timestamp.get();

				lastSequenceNumber = rtpSequence.longValue();
				outOfOrderCount = 0;

				int p = hdrlen;
				if (p < length)
				{
					// First descriptor byte: X (bit 7) announces an extension byte, N is bit 5, S
					// (bit 4) marks a partition start, and PID (low three bits) is the partition
					// index.
					byte d = buffer[offset + p++];					
					int x = (d >> 7) & 1;
					int n = (d >> 5) & 1;
					int s = (d >> 4) & 1;
					int pid = d & 7;
					int i = 0;					
					int l = 0;					
					int t = 0;					
					int k = 0;
					
					// Each early return below drops a packet whose descriptor runs past the
					// payload end; lastSequenceNumber has already advanced, so the next packet is
					// not treated as a gap.
					if (x != 0)
					{
						if (p < length)
							d = buffer[offset + p++];					
						else
							return;
						
						i = (d >> 7) & 1;
						l = (d >> 6) & 1;
						t = (d >> 5) & 1;
						k = (d >> 4) & 1;
					}
					
					int pic_id = 0;
					
					// The picture id is 7 bits, or 15 bits when its top bit M is set. For example,
					// bytes 0x81 0x23 give pic_id 1, then (1 << 8) | 0x23 = 291.
					if (i != 0)
					{
						if (p < length)
							d = buffer[offset + p++];
						else
							return;
						
						pic_id = d & 127;
												
						int m = (d >> 7) & 1;
						if (m != 0)
						{
							if (p < length)
								d = buffer[offset + p++];					
							else
								return;

							pic_id = (pic_id << 8) | (d & 255);
						}
					}
					
					int tl0picidx = 0;
					
					if (l != 0)
					{
						if (p < length)
							d = buffer[offset + p++];					
						else
							return;
						tl0picidx = d;
					}
					
					int tid = 0;
					int keyidx = 0;
					
					// TID and KEYIDX share one byte, which is consumed if either T or K is set.
					if (t != 0 || k != 0)
					{
						if (p < length)
							d = buffer[offset + p++];					
						else
							return;
						if (t != 0)
							tid = (d >> 6) & 3;
						if (k != 0)
							keyidx = (d >> 8) & 7;
					}					
					
					// Fragments are added only when payload bytes remain after the descriptor.
					if (p < length)
					{
				       	startPacket(timestamp.get());

				       	// S set with PID 0 means this packet starts the first partition, where the
				       	// frame header begins.
				       	if (s != 0 && pid == 0)
				       	{
				       		// A clear low bit in the first payload byte marks a key frame
				       		if ((buffer[offset + p] &0x01) == 0)
				       		{
					       		packet.setFrameType(1);
					       		
					       		if (needCodecConfig)
					       		{
					       			// The bytes read go up to p+9, so the check needs more than
					       			// ten bytes from p. Width and height are little-endian 14-bit
					       			// values with the top two bits masked off. For example, bytes
					       			// 6 and 7 of 0x80 0x02 give (0x02 << 8) | 0x80 = 640.
					       			if (p+10 < length)
					       			{
					       				int width = ((buffer[offset+p+7] & 0x3f) << 8) | (buffer[offset+p+6] & 0xff);
					       				int height = ((buffer[offset+p+9] & 0x3f) << 8) | (buffer[offset+p+8] & 0xff);
					       				MediaCodecInfoVideo videoCodecConfig = new MediaCodecInfoVideo();
					       				videoCodecConfig.setCodecId(8);
					       				videoCodecConfig.setVideoWidth(width);
					       				videoCodecConfig.setVideoHeight(height);
					       				videoCodecConfig.setDisplayWidth(width);
					       				videoCodecConfig.setDisplayHeight(height);
					       				// Display size is set equal to the coded size, and the
					       				// result is stored on the track in WebM track form.
					       				rtpTrack.setCodecConfig(WebMUtils.videoCodecConfigToWebMTrack(videoCodecConfig, 0, 0));
					       				needCodecConfig = false;
					       			}
					       		}
				       		}
				       	}

						// The fragment covers everything after the descriptor to the end of the
						// unpadded packet.
						PacketFragment packetFragment = new PacketFragment(buffer, offset + p, length - p);
					       	
						packet.addFragment(packetFragment);

						// The marker bit closes the frame at once, without waiting for the next
						// timestamp.
						if (marker != 0)
						{
							if (packet != null)
								sendPacket(rtpTrack, packet, false);
							packet = null;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and pending state is left as it was, so a partial packet may
			// receive further fragments.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.subSequence("", 1056 / 208), e);
		}
	}	
	
	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		this.setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{
	}

	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns -1 before any in-order packet and while RTCP time sync is not ready; otherwise
		// syncTimecode is converted using the track's timescale.
		if (syncTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
				return rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
		}

		return -1;
	}
	
}
