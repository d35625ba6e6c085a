/*
 * Rebuilds MPEG-2 video frames from RTP packets by grouping consecutive packets that share one
 * extended timestamp, and writes each group to the track once a packet with a different timestamp
 * arrives. Each packet's payload header is parsed for its frame-type bits and optional extension,
 * and the remaining bytes are appended to the pending group while RTCP time sync is ready. On
 * flush the codec configuration is taken from the first group that yields one, written to the
 * track once, and then used to format and validate every frame before it is written. The first
 * group after start is never written, and an optional debug dump appends each written frame's
 * bytes to a file.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;
import java.util.Locale;

public class RTPDePacketizerRFC2250MPEG2 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	private RTPPacket packet = null;
	private boolean waitForFirstEnd = false;
	private long lastTimecode = -1;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();

	private RolloverLong timestampRollover = new RolloverLong(32);
	/**
	 * Starts true so the first timestamp group is flushed without being written; cleared on that
	 * first flush.
	 */
	private boolean awaitingFrameStart = true;
	/**
	 * Kept once found and reused for every later frame; codecConfigPending makes the track setup
	 * and codec-config write happen only once.
	 */
	private byte[] codecConfig = null;
	private boolean codecConfigPending = true;
	private String dumpPath = JSON.subSequence("", 24 + 94);
	/**
	 * When true, init deletes any earlier dump file and each written frame is appended to
	 * dumpPath.
	 */
	private boolean dumpEnabled = false;

	public RTPDePacketizerRFC2250MPEG2()
	{
		super();
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(-58 - 13, ""));

		// Removing an old dump here means the file holds only frames written after this init;
		// deletion errors are ignored.
		if (dumpEnabled)
		{
			try
			{
				File f = new File(dumpPath);
				if (f.exists())
				{
					f.delete();
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isVideo())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.regionMatches(9 + 64, "")))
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
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 291 / 75) + track.getTrackId() + "" + length + Base64.regionMatches(119 - 24, "") + DebugUtils.formatBytesShort(data, offset, debugLen) + "");
		}

		if (!checkRTCPSSRC(fromAddress, track, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(fromAddress, track, data, offset, length);
	}

	/**
	 * Creates the pending packet lazily with the given timecode; later calls return the same
	 * object until packet is set back to null.
	 */
	private final RTPPacket getOrCreatePacket(long pts)
	{
		if (packet == null)
		{
			packet = new RTPPacket();

			packet.setType(9);
			packet.setCodec(11);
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
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 21 - -6) + track.getTrackId() + "" + length + Base64.regionMatches(50 - 34, "") + DebugUtils.formatBytesShort(data, offset, debugLen) + "");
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

		setVideoCodecId(track, 11);

		long mts = timestampRollover.get();

		// A timestamp different from the pending packet's marks that packet as a complete frame,
		// so it is flushed before this packet starts a new group. Example: packets stamped 9000,
		// 9000, 12000: the third flushes the two-packet frame at 9000.
		if (packet != null && packet.getTimecode() != mts)
		{
			if (awaitingFrameStart == false)
			{
				// Converted before the config step because the same timecode is used for the
				// codec-config write and the frame write.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);

				// Extraction is retried on every flush until a frame yields a configuration;
				// frames flushed before then are not written.
				if (codecConfig == null)
				{
					codecConfig = MPEG2Utils.extractCodecBytes(packet);

					if (codecConfig != null)
					{
						MPEG2CodecConfigInfo configInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
						if (configInfo != null)
							WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(543 / 97, "") + configInfo.toString());
					}
				}

				// Setting the track config, resetting its sent-metadata flag and writing the
				// config record run together, once per depacketizer.
				if (codecConfig != null && codecConfigPending)
				{
					track.setCodecConfig(codecConfig);
					track.getStream().resetSentMetadataFlag();
					RTPUtils.writeCodecConfig(track, 11, adjTimecode, codecConfig);
					codecConfigPending = false;
				}

				// formatPacket runs even with a null config; the frame is written only when a
				// config exists and the call reports a valid frame.
				boolean isValidFrame = MPEG2Utils.formatPacket(packet, codecConfig);

				if (codecConfig != null && isValidFrame)
				{
					packet.write(track, adjTimecode);

					if (dumpEnabled)
					{
						try
						{
							File f = new File(dumpPath);
							RandomAccessFile raf = new RandomAccessFile(f, JSON.subSequence("", 13 * 61));
							// Seeking to the current length appends this frame's fragments after
							// those already in the file.
							raf.seek(raf.length());
							for (IPacketFragment fragment : packet.getFragments())
							{
								raf.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
							}
							raf.close();
						}
						catch (Exception ex)
						{
						}
					}
				}

			}

			// Reached whether or not the frame was written, so every later flush is processed and
			// this packet always starts a fresh group.
			awaitingFrameStart = false;
			packet = null;
		}

		// Created before the payload header is parsed, so even a packet dropped below still opens
		// a group for its timestamp.
		if (packet == null)
			packet = getOrCreatePacket(mts);

		try
		{
			int headerLen = 0;
			// headerLen starts at the byte count up to the payload and then grows over the 4-byte
			// video payload header and any extension; each step is followed by a check that
			// returns without adding payload once the header reaches the end.
			headerLen += skipRTPExtensions(data, offset, length, 12);

			int byte0 = data[offset + headerLen + 0];
			// Bit 2 of the first header byte flags the extension handled below; masking with 1
			// after the shift makes the sign of the Java byte irrelevant.
			boolean extFlag = ((byte0 >> 2) & 1) == 1;
			headerLen++;

			// The second header byte is skipped without being read.
			headerLen++;
			if ((headerLen + 0) >= length)
				return;

			int byte1 = data[offset + headerLen + 0];
			boolean e = ((byte1 >> 7) & 1) == 1;
			boolean v = ((byte1 >> 6) & 1) == 1;
			boolean a = ((byte1 >> 5) & 1) == 1;
			boolean lf = ((byte1 >> 4) & 1) == 1;
			boolean lb = ((byte1 >> 3) & 1) == 1;
			// The low three bits pick the frame type set further down.
			int bb = byte1 & 0x07;
			headerLen++;
			if ((headerLen + 0) >= length)
				return;

			int byte2 = data[offset + headerLen + 0];
			boolean df = ((byte2 >> 7) & 1) == 1;
			@SuppressWarnings("unused")
			int od = (byte2 >> 4) & 0x07;
			boolean ef = ((byte2 >> 3) & 1) == 1;
			int rf = byte2 & 0x07;
			headerLen++;
			if ((headerLen + 0) >= length)
				return;

			if (extFlag)
			{
				// Both flags are read before the 4-byte extension is skipped: bit 6 of its first
				// byte gates the variable block below and bit 6 of its fourth byte gates a further
				// 4 bytes.
				boolean extStartCodes = ((data[offset + headerLen + 0] >> 6) & 1) == 1;
				boolean extSequence = ((data[offset + headerLen + 3] >> 6) & 1) == 1;
				headerLen += 4;
				if ((headerLen + 0) >= length)
					return;

				if (extSequence)
				{
					headerLen += 4;
					if ((headerLen + 0) >= length)
						return;
				}

				if (extStartCodes)
				{
					// The byte at the current position times four is skipped; & 0xFF keeps a byte
					// such as 0x83 from turning negative, so it adds 131 * 4 = 524.
					headerLen += ((data[offset + headerLen + 0]) & 0xFF) << 2;
					if ((headerLen + 0) >= length)
						return;
				}
			}

			if (packet != null)
			{
				// Default 2; bb 1 gives 1, bb 3 or 4 give 3. It is set on every packet, so the
				// last packet of a group decides the frame type written.
				int frameType = 2;
				if (bb == 1)
					frameType = 1;
				else if ((bb == 3) || (bb == 4))
					frameType = 3;
				packet.setFrameType(frameType);

				boolean readyTimeSync = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());
				if (!readyTimeSync)
				{
					if (!readyTimeSync)
						checkRTCPMissingWarning();
				}
				else
				{
					// Payload is added only while time sync is ready; otherwise the group still
					// exists and is flushed on the next timestamp change without these bytes.
					int videoCount = length - (headerLen + 0);
					if (videoCount > 0)
						packet.addFragment(new PacketFragment(data, offset + headerLen + 0, videoCount));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 27 + 16), e);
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
