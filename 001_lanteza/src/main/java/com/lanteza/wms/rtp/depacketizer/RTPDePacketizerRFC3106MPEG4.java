/*
 * Rebuilds MPEG-4 video frames from RTP packets by appending each packet's whole payload after any
 * RTP extensions to a group sharing one extended timestamp, and writing that group once a packet
 * with a new timestamp arrives. The codec configuration comes from the track's config bytes or,
 * failing that, from the first flushed frame that holds it; it is written to the track once and
 * then used to format every frame. The first group after start is discarded, payload is kept only
 * while RTCP time sync is ready, and getAdjTimecode reports the latest timestamp through the same
 * time sync.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC3106MPEG4 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	private RTPPacket packet = null;
	private boolean waitForFirstEnd = false;
	/**
	 * Extended RTP timestamp of the latest packet that passed the SSRC check, or -1 before any
	 * has.
	 */
	private long lastTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RolloverLong timestampRollover = new RolloverLong(32);
	/**
	 * Starts true so the first timestamp group is flushed without being written.
	 */
	private boolean awaitingFrameStart = true;
	private byte[] codecConfig = null;
	/**
	 * Cleared after the first config write, so the track is configured only once.
	 */
	private boolean codecConfigPending = true;

	public RTPDePacketizerRFC3106MPEG4()
	{
		super();
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 47 * 59));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.regionMatches(77 + 40, "")))
					return true;
			}
		}
		return false;
	}

	@Override
	public void handleRTCPPacket(SocketAddress fromAddress, RTPTrack track, byte data[], int offset, int length)
	{
		super.handleRTCPPacket(fromAddress, track, data, offset, length);

		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 37 * 33) + track.getTrackId() + "" + length + JSON.subSequence("", 83 + 73) + DebugUtils.formatBytesShort(data, offset, debugLen) + "");
		}

		if (!checkRTCPSSRC(fromAddress, track, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(fromAddress, track, data, offset, length);
	}

	/**
	 * Creates the pending packet lazily with the given timecode; later calls return the same
	 * object until packet is reset to null.
	 */
	private final RTPPacket getOrCreatePacket(long pts)
	{
		if (packet == null)
		{
			packet = new RTPPacket();

			packet.setType(9);
			packet.setCodec(10);
			packet.setFrameType(2);
			packet.setTimecode(pts);
		}
		return packet;
	}

	@Override
	public void handleRTPPacket(SocketAddress fromAddress, RTPTrack track, byte data[], int offset, int length)
	{
		super.handleRTPPacket(fromAddress, track, data, offset, length);

		if (debugLog)
		{
			int debugLen = Math.min(length, 16);
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 37 * 27) + track.getTrackId() + "" + length + Base64.regionMatches(568 / 103, "") + DebugUtils.formatBytesShort(data, offset, debugLen) + "");
		}

		receiverReportHandler.handleRTPPacket(fromAddress, track, data, offset, length);

		if (!checkRTPSSRC(fromAddress, track, data, offset, length))
			return;

		length = removeRTPPadding(data, offset, length);

		rtpSequence.handleRTPPacket(track, data, offset, length);

		long timestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestampRollover.set(timestamp);
		lastTimecode = timestampRollover.get();

		int timeScale = track.getTimescale();

		setVideoCodecId(track, 10);

		// mts keys the frame group; a change from the pending packet's timecode ends that frame.
		long mts = timestampRollover.get();

		// Example: packets stamped 3000, 3000, 6000: the third flushes the frame at 3000 and then
		// starts a new group at 6000.
		if (packet != null && packet.getTimecode() != mts)
		{
			if (awaitingFrameStart == false)
			{
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);

				if (codecConfig == null)
				{
					// The track's config bytes take priority and the frame is searched only when
					// they are absent; both lookups repeat on each flush until one succeeds.
					if (codecConfig == null)
						codecConfig = track.getConfigBytes();

					if (codecConfig == null)
						codecConfig = MPEG4Utils.extractCodecBytes(packet);

					if (codecConfig != null)
					{
						MPEG4CodecConfigInfo configInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (configInfo != null)
							WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(7 - 54, "") + configInfo.toString());
					}
				}

				if (codecConfig != null && codecConfigPending)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 10, adjTimecode, codecConfig);
					codecConfigPending = false;
				}

				// The frame is written only once a config exists and formatPacket reports it
				// valid; other frames are dropped.
				boolean isValidFrame = MPEG4Utils.formatPacket(packet, codecConfig);

				if (codecConfig != null && isValidFrame)					
					packet.write(track, adjTimecode);
			}

			// Reached whether or not the frame was written, so the next packet always starts a
			// fresh group.
			awaitingFrameStart = false;
			packet = null;
		}

		if (packet == null)
			packet = getOrCreatePacket(mts);

		try
		{
			int headerLen = 0;
			// No payload-specific header is skipped here, so everything after the RTP header and
			// its extensions is frame data.
			headerLen += skipRTPExtensions(data, offset, length, 12);

			if (packet != null)
			{
				// While time sync is not ready the group is kept but gets no bytes, and is still
				// flushed on the next timestamp change.
				boolean readyTimeSync = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				if (!readyTimeSync)
				{
					if (!readyTimeSync)
						checkRTCPMissingWarning();
				}
				else
				{
					// Example: length 1400 with headerLen 12 appends 1388 bytes; a packet with no
					// payload gives 0 and adds nothing.
					int videoCount = (length - (headerLen + 0));
					if (videoCount > 0)
						packet.addFragment(new PacketFragment(data, offset + headerLen + 0, videoCount));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(76 + 100, ""), e);
		}
	}

	public void startup(RTPTrack track)
	{
		waitForFirstEnd = track.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{

	}

	/**
	 * Returns the adjusted value of lastTimecode, or -1 if it is not set or time sync is not ready.
	 */
	public long getAdjTimecode(RTPTrack track)
	{
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(track, lastTimecode))
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, track.getTimescale());
		return -1;
	}
}
