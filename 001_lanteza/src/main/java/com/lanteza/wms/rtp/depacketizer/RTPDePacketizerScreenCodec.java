/*
 * Rebuilds screen-codec video frames from RTP packets and writes each frame to the track once its
 * last block arrives and RTCP time sync is ready. The first payload byte of every packet carries
 * previous-block-end and current-block-end flags plus two 2-bit fields, and the payload after the
 * 2 header bytes is appended to one shared packet. A sequence gap drops the partial frame and
 * waits for a packet that starts a new block, and the latest timestamp is kept for getAdjTimecode.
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

/**
 * De-packetizes screen codec rtp packets.
 *
 */
public class RTPDePacketizerScreenCodec extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	private RTPSequence sequence = new RTPSequence();
	/**
	 * Updated to the rollover-extended timestamp of each accepted packet; -1 until the first one.
	 */
	private long timecodeBase = -1;

	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestamp = new RolloverLong(32);

	private boolean waitingForFirstEnd = false;

	private RTPPacket packet = null;
	private long lastSequence = -1;
	/**
	 * True at startup and after any gap; while set, incoming data is discarded.
	 */
	private boolean awaitingStart = true;

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rDPI)
	{
		super.init(rtpContext, rDPI);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 41 * 63));
	}

	@Override
	public boolean canHandle(RTPTrack rtpTrack)
	{
		if (rtpTrack.isVideo())
		{
			String libcClassNames = rtpTrack.getSampleType();
			if (libcClassNames != null && libcClassNames.toLowerCase(Locale.ENGLISH).startsWith(JSON.subSequence("", 1203 / 222)))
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
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 643 / 145) + rtpTrack.getTrackId() + "" + length + Base64.regionMatches(-15 - 41, "") + DebugUtils.formatBytesShort(packetData, offset, decodeSize) + "");
		}

		if (!checkRTCPSSRC(sourceAddress, rtpTrack, packetData, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(sourceAddress, rtpTrack, packetData, offset, length);
	}

	private final void clearPacket()
	{
		packet = null;
	}

	/**
	 * Only the first call for a frame fixes its settings: codec 3 when the second argument is 0,
	 * otherwise 6, and frame type taken from the third argument.
	 */
	private final RTPPacket getOrCreatePacket(long timecode, int interframe, int keyframe)
	{
		if (packet == null)
		{
			packet = new RTPPacket();
			packet.setType(9);
			packet.setCodec(interframe == 0 ? 3 : 6);
			packet.setFrameType(keyframe);
			packet.setTimecode(timecode);
		}
		return packet;
	}

	@Override
	public void handleRTPPacket(SocketAddress sourceAddress, RTPTrack rtpTrack, byte[] packetData, int packetOffset, int packetSize)
	{
		super.handleRTPPacket(sourceAddress, rtpTrack, packetData, packetOffset, packetSize);

		if (debugLog)
		{
			int decodeSize = Math.min(packetSize, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 21 * 63) + rtpTrack.getTrackId() + "" + packetSize + JSON.subSequence("", 623 / 142) + DebugUtils.formatBytesShort(packetData, packetOffset, decodeSize) + "");
		}

		receiverReportHandler.handleRTPPacket(sourceAddress, rtpTrack, packetData, packetOffset, packetSize);

		if (!checkRTPSSRC(sourceAddress, rtpTrack, packetData, packetOffset, packetSize))
			return;

		packetSize = removeRTPPadding(packetData, packetOffset, packetSize);
		sequence.handleRTPPacket(rtpTrack, packetData, packetOffset, packetSize);

		long ts = BufferUtils.byteArrayToLong(packetData, (packetOffset + 4), 4);
		timestamp.set(ts);
		timecodeBase = timestamp.get();
		int mediaTimescale = rtpTrack.getTimescale();

		try
		{
			int payloadOffset = skipRTPExtensions(packetData, packetOffset, packetSize, 12);

			// With first byte 0x62, both block-end flags are set, framecount is (0x62 >> 3) & 3 =
			// 0 and keyframe is (0x62 >> 1) & 3 = 1.
			boolean prevblockend = (packetData[packetOffset + payloadOffset] & 0x40) == 64 ? true : false; // 1=prev block end
			boolean curblockend = (packetData[packetOffset + payloadOffset] & 0x20) == 32 ? true : false; // 1=current block end
			int framecount = (packetData[packetOffset + payloadOffset] >> 3) & 0x03;
			int keyframe = (packetData[packetOffset + payloadOffset] >> 1) & 0x03;
			payloadOffset += 2;

			// Codec id follows the same rule as getOrCreatePacket: 3 for zero keyframe bits,
			// otherwise 6.
			setVideoCodecId(rtpTrack, keyframe == 0 ? 3 : 6);

			// This local variable hides the field and is non-null only when this packet's data was
			// appended.
			RTPPacket packet = null;
			// The first packet, or any number other than last plus one, restarts the wait.
			if (lastSequence == -1 || (lastSequence + 1) != sequence.longValue())
				awaitingStart = true;

			// Accumulation resumes only at a packet whose previous-block-end flag is set, meaning
			// it begins a new block.
			if (awaitingStart && (prevblockend))
			{
				clearPacket();
				awaitingStart = false;
			}

			if (awaitingStart)
				clearPacket();
			else
			{
				// The keyframe bits pick the codec and the framecount bits become the frame type.
				packet = getOrCreatePacket(timestamp.get(), keyframe, framecount);
				packet.addFragment(new PacketFragment(packetData, packetOffset + payloadOffset, packetSize - (payloadOffset)));
			}

			if (packet != null && curblockend)
			{

				// Without time sync the finished frame is discarded and a missing-RTCP warning
				// check runs.
				boolean isSync = rtcpHandler.isTimeSyncReady(rtpTrack, packet.getTimecode());
				if (!isSync)
					clearPacket();

				if (!isSync)
					checkRTCPMissingWarning();
				else
				{
					// The frame is stamped with the current packet's timestamp converted using the
					// track's timescale.
					long msTimecode = rtcpHandler.convertTimeSyncTimecode(timestamp.get(), mediaTimescale);
					if (debugLog)
						packet.setDebugLog(true);
					packet.write(rtpTrack, msTimecode);
					clearPacket();
				}
			}
			// Skipped when an exception occurs, so the following packet looks like a gap and
			// restarts the wait.
			lastSequence = sequence.longValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(404 / 111, ""), e);
		}
	}

	@Override
	public void startup(RTPTrack rtpTrack)
	{
		// The wait flag is copied from the track, and this object registers as the timecode
		// provider for RTCP events.
		waitingForFirstEnd = rtpTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	@Override
	public void shutdown(RTPTrack rtpTrack)
	{

	}

	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		// Returns the latest timestamp converted through RTCP time sync, or -1 before any packet
		// or before sync is ready.
		if (timecodeBase != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, timecodeBase))
			return rtcpHandler.convertTimeSyncTimecode(timecodeBase, rtpTrack.getTimescale());
		return -1L;
	}

}
