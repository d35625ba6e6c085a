/*
 * Reassembles H.265 access units from the RTP packets of one video track and hands each finished
 * unit to the base class for delivery. Each packet has its padding removed, its sequence number
 * checked against the last one and its 32-bit timestamp read; a change of timestamp closes the
 * pending unit and sends it. NAL units that arrive singly, several to a packet, or split over
 * fragmentation packets are all written into the pending packet with a 4-byte big-endian length
 * before each unit. Sending holds one packet back so that a timecode going backwards can be
 * smoothed, and RTCP reports supply the time sync behind getAdjTimecode.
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
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.net.SocketAddress;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFCXXXXH265 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	public static final Class<RTPDePacketizerRFCXXXXH265> CLASS = RTPDePacketizerRFCXXXXH265.class;
	public static final String CLASSNAME = "";

	/**
	 * Fed every packet that passes the SSRC check; its longValue() is compared with lastSequence
	 * to find gaps.
	 */
	private RTPSequence sequence = new RTPSequence();
	/**
	 * Access unit being built for the current timestamp; null between units and after a drop or
	 * resync.
	 */
	private RTPPacket pendingPacket = null;
	/**
	 * Timestamp of the last packet accepted in order; stays -1 until one arrives, and
	 * getAdjTimecode returns -1 while it does.
	 */
	private long syncTimecode = -1;
	private long lastSequence = -1;
	/**
	 * While true, packets are dropped until one arrives with a new timestamp.
	 */
	private boolean waitingForFirstEnd = false;
	private int droppedPackets = 0;
	private boolean pendingFlag = false;
	/**
	 * Bytes of the open fragmented NAL unit so far, counting its 2 header bytes; written into
	 * headerBuffer by flushHeaderBuffer.
	 */
	private int fragmentBytes = 0;
	/**
	 * 6-byte prefix of an open fragmented unit: 4 length bytes filled in at flush, then the
	 * rebuilt 2-byte NAL header.
	 */
	private byte headerBuffer[] = null;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	/**
	 * Holds the 32-bit RTP timestamp; get() is the value compared and stored everywhere below.
	 */
	private RolloverLong timestamp = new RolloverLong(32);
	private boolean codecConfigFound = false;
	/**
	 * Timecode of the last packet handed to super.sendPacket, used as the lower end when smoothing
	 * a backwards timecode.
	 */
	private long lastTimecode = -1;
	/**
	 * Starts at -1 so the very first packet is not counted as the start of a new frame.
	 */
	private long lastTimestamp = -1;
	/**
	 * Packet held back one call so its timecode can be compared with the one that follows it.
	 */
	private RTPPacket previousPacket = null;
	/**
	 * Count of consecutive packets that were not next in sequence; reset by any in-order packet.
	 */
	private int gapCount = 0;
	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	private boolean convertStartCodes = false;
	/**
	 * Upper limit on the pending packet's size; 0 turns the check off.
	 */
	private long maxPacketSize = 0;
	private String contextName = Base64.regionMatches(55 * 37, "");
	/**
	 * Bit mask of unsupported NAL types already warned about, so each type is logged once.
	 */
	private long warnedNalTypes = 0;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rDPI)
	{
		super.init(rtpContext, rDPI);
		// Both lookups default to the current field values, so when the properties are absent
		// conversion stays off and the size limit stays disabled.
		convertStartCodes = properties.getPropertyBoolean(JSON.subSequence("", -16 - 47), convertStartCodes);
		maxPacketSize = properties.getPropertyLong(Base64.regionMatches(-63 - 14, ""), maxPacketSize);
		if (debugLog)
			WMSLoggerFactory.getLogger(CLASS).debug(JSON.subSequence("", -24 - 59));
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		// Accepts only video tracks whose sample type, lower-cased, begins with a fixed prefix; a
		// null sample type is rejected.
		if (rtpTrack.isVideo())
		{
			String libcClassNames = rtpTrack.getSampleType();
			if (libcClassNames != null && libcClassNames.toLowerCase(Locale.ENGLISH).startsWith(JSON.subSequence("", 33 * 31)))
				return true;
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress sourceAddress, RTPTrack rtpTrack, byte[] packetData, int offset, int length)
	{
		super.handleRTCPPacket(sourceAddress, rtpTrack, packetData, offset, length);

		if (debugLog)
		{
			int decodeSize = Math.min(length, 16);
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches(112 + 75, "") + rtpTrack.getTrackId() + "" + length + JSON.subSequence("", 22 + 15) + DebugUtils.formatBytesShort(packetData, offset, decodeSize) + "");
		}

		// RTCP from a mismatched SSRC is dropped before it can affect time sync.
		if (!checkRTCPSSRC(sourceAddress, rtpTrack, packetData, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(sourceAddress, rtpTrack, packetData, offset, length);
	}

	@Override
	protected boolean isCodecConfig(RTPTrack rtpTrack)
	{
		// cached once the track reports a codec config
		if (!codecConfigFound)
			codecConfigFound = rtpTrack.isCodecConfig();
		return codecConfigFound;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack rtpTrack)
	{
		return rtpTrack.getCodecConfig();
	}

	/**
	 * Patches the open fragmented unit's length into headerBuffer, big-endian; for example,
	 * fragments of 1000 and 500 bytes give fragmentBytes 2+1000+500 = 1502, written as 00 00 05
	 * DE. It runs before any new unit starts and before a unit is sent, so every unit is closed
	 * before another begins.
	 */
	private final void flushHeaderBuffer()
	{
		if (headerBuffer != null)
		{
			headerBuffer[0] = (byte)((fragmentBytes >> 24) & 0xFF);
			headerBuffer[1] = (byte)((fragmentBytes >> 16) & 0xFF);
			headerBuffer[2] = (byte)((fragmentBytes >> 8) & 0xFF);
			headerBuffer[3] = (byte)((fragmentBytes >> 0) & 0xFF);
		}
		headerBuffer = null;
		fragmentBytes = 0;
	}

	/**
	 * Creates the pending packet only when none exists, so all units of one timestamp share one
	 * packet and the first call's timecode wins.
	 */
	private final void startPacket(long timecode)
	{
		if (pendingPacket == null)
		{
			int frameType = 1;
			pendingPacket = new RTPPacket();
			pendingPacket.setType(9);
			pendingPacket.setCodec(12);
			pendingPacket.setFrameType(frameType);
			pendingPacket.setTimecode(timecode);
		}
	}

	/**
	 * Stream name plus the current time formatted in the system default zone and locale; a null
	 * track uses a fixed placeholder in place of the name.
	 */
	public static String logTimeContext(RTPTrack rtpTrack)
	{
		String timeStr = "";
		Date dte = new Date();
		FastDateFormat dateTimeFormat = FastDateFormat.getInstance(Base64.regionMatches(-24 - -55, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		String contextName = rtpTrack == null ? Base64.regionMatches(43 - -59, "") : rtpTrack.getStream().getStreamName();

		timeStr = dateTimeFormat.format(dte);

		return contextName + JSON.subSequence("", 23 * 7) + timeStr + JSON.subSequence("", 31 * 57);
	}

	/**
	 * Same as logTimeContext without the time part.
	 */
	public static String logContext(RTPTrack rtpTrack)
	{
		String timeStr = "";
		String contextName = rtpTrack == null ? Base64.regionMatches(53 * 25, "") : rtpTrack.getStream().getStreamName();

		return contextName;
	}

	@Override
	public void handleRTPPacket(SocketAddress sourceAddress, RTPTrack rtpTrack, byte[] packetData, int packetOffset, int packetSize)
	{
		super.handleRTPPacket(sourceAddress, rtpTrack, packetData, packetOffset, packetSize);

		if (debugLog)
		{
			int decodeSize = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches(691 / 187, "") + rtpTrack.getTrackId() + "" + packetSize + Base64.regionMatches(720 / 127, "") + DebugUtils.formatBytesShort(packetData, packetOffset, decodeSize) + "");
		}

		receiverReportHandler.handleRTPPacket(sourceAddress, rtpTrack, packetData, packetOffset, packetSize);

		if (!checkRTPSSRC(sourceAddress, rtpTrack, packetData, packetOffset, packetSize))
			return;

		// Padding is removed first, so every packetSize check below excludes padding bytes.
		packetSize = removeRTPPadding(packetData, packetOffset, packetSize);
		sequence.handleRTPPacket(rtpTrack, packetData, packetOffset, packetSize);

		// The RTP timestamp sits in header bytes 4 to 7, read as an unsigned 32-bit big-endian
		// value.
		long ts = BufferUtils.byteArrayToLong(packetData, (packetOffset + 4), 4);
		timestamp.set(ts);

		// ensure we've got the codec set, if we're on this depacketizer
		setVideoCodecId(rtpTrack, 12);

		try
		{
			boolean marker = ((packetData[packetOffset + 1] >> 7) & 1) == 1 ? true : false;
			boolean newFrm = false; // new video frame

			// A new timestamp means the previous access unit is complete: close any open fragment,
			// send it, and start fresh.
			if (timestamp.get() != lastTimestamp)
			{
				if (pendingPacket != null)
				{
					flushHeaderBuffer();
					sendPacket(rtpTrack, pendingPacket, false);
				}
				pendingPacket = null;
				// True only when a timestamp was seen before, so the first packet of a session
				// cannot end the wait below.
				newFrm = lastTimestamp >= 0;
				lastTimestamp = timestamp.get();

			}
			
			// An oversized unit is discarded with a warning; later packets with the same timestamp
			// start a new one through startPacket.
			if (pendingPacket != null && maxPacketSize > 0 && pendingPacket.getSize() > maxPacketSize)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 392 / 74) + contextName + Base64.regionMatches(107 + 40, "") + pendingPacket.getSize() + Base64.regionMatches(-52 - 45, "") + maxPacketSize);
				pendingPacket = null;
			}

			int payloadOffset = 12; // Min RTP header size
			// Payload starts after the fixed 12-byte header plus any header extension.
			payloadOffset = skipRTPExtensions(packetData, packetOffset, packetSize, payloadOffset);

			// wait for first End Marker on startup
			if (waitingForFirstEnd)
			{
				// Until the timestamp changes, every packet is counted and dropped; the first
				// packet of the next frame ends the wait.
				if (!newFrm)
				{
					droppedPackets++;
					pendingPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(rtpTrack) + JSON.subSequence("", 11 + 82) + droppedPackets);
					return;
				}
				syncTimecode = timestamp.get();
				// Setting lastSequence to one below the current number makes the in-order test
				// below pass for this packet.
				lastSequence = sequence.longValue() - 1;
				waitingForFirstEnd = false;
			}

			long sq = sequence.longValue();
			// In order when no packet has been seen yet or the number is exactly one more, for
			// example lastSequence 100 and sq 101.
			if (lastSequence == -1L || lastSequence + 1 == sq)
			{
				syncTimecode = timestamp.get();
				lastSequence = sequence.longValue();
				gapCount = 0;
			}
			else
			{
				// With lastSequence 100, sq 103 forces a resync while sq 98 is only dropped; once
				// more than 30 such packets arrive in a row, any of them forces a resync.
				boolean resync = false;
				// count consecutive sequence gaps
				gapCount++;

				// too many gaps in a row: resync
				if (gapCount > 30)
				{
					resync = true;
					waitingForFirstEnd = true;
					droppedPackets = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(rtpTrack) + JSON.subSequence("", 15 * 13) + sq + Base64.regionMatches(19 - -16, "") + lastSequence + JSON.subSequence("", 16 - -32) + gapCount);
				}
				else if (sq > lastSequence)
				{
					// Note, this is an out of sequence packet
					resync = true;
					waitingForFirstEnd = true;
					droppedPackets = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(rtpTrack) + JSON.subSequence("", 49 + 15) + sq + JSON.subSequence("", 11 * 25) + lastSequence + Base64.regionMatches(15 * 55, "") + gapCount);
				}
				else
				{
					// A late or repeated packet is dropped without changing lastSequence, so the
					// stream continues from where it was.
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).debug(logTimeContext(rtpTrack) + Base64.regionMatches(1141 / 194, "") + sq + JSON.subSequence("", 34 - -2) + lastSequence + Base64.regionMatches(609 / 141, "") + gapCount);
					return;
				}

				if (resync)
				{
					// Resync throws away the partial unit and waits for the next timestamp change
					// before accepting data again.
					pendingPacket = null;
					// Note, this is an out of sequence packet
					lastSequence = sequence.longValue();
					return;
				}
			}

			// Packets with no payload, or too short to hold the 2-byte payload header, are
			// ignored.
			if (payloadOffset >= packetSize)
				return;

			// the 2-byte payload header must be present
			if ((payloadOffset + 2) > packetSize)
				return;

			// NAL unit type from the first byte of the payload header
			int nal_hdr = packetData[packetOffset + payloadOffset];
			// Type is bits 1 to 6 of the first header byte; 0x40 gives 32, 0x60 gives 48
			// (aggregation) and 0x62 gives 49 (fragmentation).
			int type = (nal_hdr >> 1) & 0x3F;

			boolean hasDONL = false;

			if (type < 48)
			{
				// Single NAL unit packets
				startPacket(timestamp.get());

				// A whole NAL unit closes any fragmented unit still open.
				flushHeaderBuffer();

				if (hasDONL)
				{
					if ((payloadOffset + 2 + 2) > packetSize)
						return;
					int donl = BufferUtils.byteArrayToInt(packetData, packetOffset + payloadOffset + 2, 2);

					// NAL unit length without the DONL field
					int pl = packetSize - (payloadOffset + 2);

					// Add extra packet length field to the payload
					byte plen[] = new byte[4];
					plen[0] = (byte)((pl >> 24) & 0xFF);
					plen[1] = (byte)((pl >> 16) & 0xFF);
					plen[2] = (byte)((pl >> 8) & 0xFF);
					plen[3] = (byte)((pl >> 0) & 0xFF);

					PacketFragment fragment = new PacketFragment(plen, 0, plen.length);
					pendingPacket.addFragment(fragment);

					// Add the NAL unit header
					PacketFragment fragment2 = new PacketFragment(packetData, packetOffset + payloadOffset, 2);
					pendingPacket.addFragment(fragment2);

					// skip the NAL unit header and the DONL field
					payloadOffset += 4;
					pl = packetSize - (payloadOffset);
					if (pl > 0)
					{
						// Add the payload
						PacketFragment fragment3 = new PacketFragment(packetData, packetOffset + payloadOffset, pl);
						pendingPacket.addFragment(fragment3);
					}
				}
				else
				{
					// The copied unit includes its 2-byte NAL header; a 300-byte payload is
					// prefixed with 00 00 01 2C.
					int pl = packetSize - (payloadOffset);
					if (pl > 0)
					{
						// Add extra packet length field to the payload
						byte plen[] = new byte[4];
						plen[0] = (byte)((pl >> 24) & 0xFF);
						plen[1] = (byte)((pl >> 16) & 0xFF);
						plen[2] = (byte)((pl >> 8) & 0xFF);
						plen[3] = (byte)((pl >> 0) & 0xFF);

						PacketFragment fragment = new PacketFragment(plen, 0, plen.length);
						pendingPacket.addFragment(fragment);

						// Add the payload
						PacketFragment fragment3 = new PacketFragment(packetData, packetOffset + payloadOffset, pl);
						pendingPacket.addFragment(fragment3);
					}
				}
			}
			else if (type == 48)
			{
				// Aggregation packet: each NAL unit gets a 4-byte length prefix

				// Skip PayloadHdr (2 bytes)
				payloadOffset += 2;

				// Each aggregated unit is a 2-byte length followed by that many bytes; for
				// example, 00 05 then 5 bytes becomes 00 00 00 05 and the same 5 bytes.
				while (true)
				{
					int iCountNalUnitLength = 0;

					if (hasDONL)
					{
						if ((payloadOffset + 2) > packetSize)
							return;
						int donl = BufferUtils.byteArrayToInt(packetData, packetOffset + payloadOffset, 2);
						payloadOffset += 2;
					}

					if ((payloadOffset + 2) > packetSize)
						return;
					iCountNalUnitLength = BufferUtils.byteArrayToInt(packetData, packetOffset + payloadOffset, 2);
					payloadOffset += 2;

					// A zero length ends the list early.
					if (iCountNalUnitLength == 0)
						break;

					// A length running past the packet stops parsing; units already added stay in
					// the pending packet.
					if (payloadOffset + iCountNalUnitLength > packetSize)
						return;

					{
						startPacket(timestamp.get());

						flushHeaderBuffer();

						byte[] plen = new byte[4];
						plen[0] = (byte)((iCountNalUnitLength >> 24) & 0xFF);
						plen[1] = (byte)((iCountNalUnitLength >> 16) & 0xFF);
						plen[2] = (byte)((iCountNalUnitLength >> 8) & 0xFF);
						plen[3] = (byte)((iCountNalUnitLength >> 0) & 0xFF);

						PacketFragment fragment = new PacketFragment(plen, 0, plen.length);
						pendingPacket.addFragment(fragment);

						PacketFragment fragment2 = new PacketFragment(packetData, packetOffset + payloadOffset, iCountNalUnitLength);
						pendingPacket.addFragment(fragment2);
					}

					payloadOffset += iCountNalUnitLength;
				}
			}
			else if (type == 49)
			{
				// Fragmentation Unit Header
				// Skip PayloadHdr (2 bytes)
				payloadOffset += 2;

				if (payloadOffset + 1 > packetSize)
					return;

				// The fragmentation header byte holds start and end flags in bits 7 and 6 and the
				// real NAL type in the low 6 bits; 0x81 means start, not end, type 1.
				boolean sBit = ((packetData[packetOffset + payloadOffset] >> 7) & 0x01) == 0x01;
				boolean eBit = ((packetData[packetOffset + payloadOffset] >> 6) & 0x01) == 0x01;
				int fuType = packetData[packetOffset + payloadOffset] & 0x3F;
				payloadOffset += 1;

				startPacket(timestamp.get());

				if (sBit)
				{
					flushHeaderBuffer();

					// A start fragment opens a new prefix; its length is written later by
					// flushHeaderBuffer.
					headerBuffer = new byte[6];

					// Record the original NON fragmented NAL header
					headerBuffer[4] = packetData[packetOffset + payloadOffset - 3];
					// Over write the type
					headerBuffer[4] = (byte)((headerBuffer[4] & ~0x7e) | (fuType << 1));

					headerBuffer[5] = (byte)(packetData[packetOffset + payloadOffset - 2]);

					// add Nalu header without fuNalu header
					PacketFragment fragment = new PacketFragment(headerBuffer, 0, headerBuffer.length);
					pendingPacket.addFragment(fragment);
					fragmentBytes += 2; // the first 4 bytes get the NAL unit length in flushHeaderBuffer()
				}

				// Fragment data after the 3 header bytes is appended and counted toward the unit's
				// length.
				if (packetSize - (payloadOffset) > 0)
				{
					PacketFragment fragment = new PacketFragment(packetData, packetOffset + payloadOffset, packetSize - (payloadOffset));
					pendingPacket.addFragment(fragment);
					fragmentBytes += packetSize - (payloadOffset);
				}
			}
			else
			{
				// Types 50 to 63 each map to their own bit; type 50 gives 1 << 1 = 2.
				long nalFilter = (1 << (type - 49));
				if ((warnedNalTypes & nalFilter) != nalFilter)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 271 / 41) + contextName + JSON.subSequence("", 108 - 77) + type);
					warnedNalTypes = warnedNalTypes | nalFilter;
				}
			}
		}
		catch (Exception e)
		{
			// Any exception while parsing is logged with the stream context, and the rest of this
			// packet is skipped.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(31 * 37, "") + contextName + Base64.regionMatches(848 / 144, ""), e);
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// Whether to drop packets until the first frame boundary comes from the track.
		waitingForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		RTPStream rtpStream = rtpTrack.getRTPStream();
		IMediaStream stream = rtpStream.getStream();
		 // When a stream exists, log messages are prefixed with the application context and stream
		 // name.
		 if (stream != null)
			 contextName = stream.getStreams().getAppInstance().getContextStr()+""+rtpStream.getStreamName();
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{
	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns the last in-order timestamp converted through RTCP time sync, or -1 before the
		// first packet or before sync is ready.
		if (syncTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, syncTimecode))
			return rtcpHandler.convertTimeSyncTimecode(syncTimecode, rtpTrack.getTimescale());
		return -1L;
	}

	@Override
	protected void sendPacket(RTPTrack rtpTrack, RTPPacket packet, boolean relativeTimecodes)
	{
		// Start codes are converted before the packet is held, so every packet sent is already
		// converted.
		if (convertStartCodes)
			packet.h265StartCodesToLengths();

		RTPPacket outPacket = null;

		if (previousPacket != null)
		{
			outPacket = previousPacket;

			// adjust the previous packet timecode and set a time offset so the packet can be converted back to the original timecode
			long pktTimecode = outPacket.getTimecode();
			long nextPktTimecode = packet.getTimecode();
			// A backwards timecode is smoothed. With lastTimecode 9000, held 12000 and next 10500,
			// the held packet becomes (9000+10500)/2 = 9750, and its offset is the converted 12000
			// minus the converted 9750.
			if (nextPktTimecode < pktTimecode)
			{
				long adjTimecode = nextPktTimecode;
				long timecode = pktTimecode;
				if (lastTimecode != -1)
					adjTimecode = (lastTimecode + nextPktTimecode) / 2L;
				int timescale = rtpTrack.getTimescale();
				long adjTimecodePkt = rtcpHandler.convertTimeSyncTimecode(adjTimecode, timescale);
				long timecodePkt = rtcpHandler.convertTimeSyncTimecode(timecode, timescale);
				outPacket.setTimecode(adjTimecode);
				long timeOffset = timecodePkt - adjTimecodePkt;
				outPacket.setTimeoffset(timeOffset);
			}
		}

		// The newest packet waits here until the next call; the first call only stores its packet.
		previousPacket = packet;

		if (outPacket != null)
		{
			lastTimecode = outPacket.getTimecode();
			super.sendPacket(rtpTrack, outPacket, relativeTimecodes);
		}
	}

}
