/*
 * Rebuilds H.264 video frames from incoming RTP packets, using the NAL unit types of the RFC 3984
 * payload format. handleRTPPacket checks the SSRC, strips padding, tracks the sequence number and
 * RTP timestamp, and groups every payload with the same timestamp into one RTPPacket. Each NAL
 * unit in that packet is preceded by a 4-byte big-endian length. A timestamp change closes the
 * frame and hands it to sendPacket, which holds it back by one frame so an out-of-order timecode
 * can be corrected. RTCP packets feed rtcpHandler, which getAdjTimecode uses to turn the last
 * accepted timestamp into a synchronized timecode.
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

import org.apache.commons.lang.time.FastDateFormat;

public class RTPDePacketizerRFC3984H264 extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Frame being built for the current RTP timestamp; null until the first payload of a new
	 * timestamp arrives or after a drop or reset.
	 */
	private RTPPacket currentPacket = null;
	private byte[] spareBuffer = null;
	private byte[] sequenceBuffer = null;
	private Object lock = new Object();

	/**
	 * Despite the name, this holds the RTP timestamp value of the last accepted packet, not a
	 * sequence number; -1 means nothing has been accepted yet and makes getAdjTimecode return -1.
	 */
	private long lastSyncSeq = -1;
	/**
	 * Sequence value of the last accepted packet; the next packet must equal this plus one, and -1
	 * turns the gap check off.
	 */
	private long expectedSeq = -1;
	/**
	 * While true, packets are dropped until one arrives with a new timestamp, so assembly restarts
	 * on a frame boundary.
	 */
	private boolean waitForFirstEnd = false;

	private int skippedCount = 0;
	private boolean reserved = false;

	/**
	 * Running FU-A NAL length, including the rebuilt one-byte NAL header; written into
	 * pendingHeader by flushFragmentLength.
	 */
	private int pendingLength = 0;
	/**
	 * Five bytes added to the frame when an FU-A starts: four length bytes, filled in later, then
	 * the rebuilt NAL header.
	 */
	private byte[] pendingHeader = null;

	private RTCPEventHandlerGeneric timecodeEventHandler = new RTCPEventHandlerGeneric();

	// RTP rolls at end of range 0 to 0xFFFFFFFF

	private RolloverLong extendedSequence = new RolloverLong(32);
	/**
	 * Once true, this stays true, so the track is not asked again.
	 */
	private boolean codecConfigFound = false;

	/**
	 * Timecode of the last packet actually sent, after any change; used to average a corrected
	 * timecode.
	 */
	private long previousTimecode = -1;
	private long lastTimestamp = -1;

	/**
	 * One-frame delay buffer; each new frame replaces it, and the frame it held is then sent.
	 */
	private RTPPacket heldPacket = null;
	/**
	 * Consecutive sequence mismatches; reset to 0 by any accepted packet.
	 */
	private int lossCount = 0;

	private WMSLoggingThrottle loggingThrottle = new WMSLoggingThrottle();
	private boolean rawFragmentMode = false;
	/**
	 * A value of 0 or less turns off the oversize check.
	 */
	private long maxPacketSize = 0;

	private String streamContext = Base64.regionMatches(41 * 25, "");

	/**
	 * One bit per unsupported payload type (0x1, 0x2, 0x4, 0x8), so each warning is logged only
	 * once per instance.
	 */
	private int warnedFlags = 0;

	public RTPDePacketizerRFC3984H264()
	{
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDPI)
	{
		super.init(rtpContext, rtpDPI);

		// Both property reads default to the current field values, so a missing property keeps the
		// value set at construction.
		rawFragmentMode = properties.getPropertyBoolean(JSON.subSequence("", 43 * 37), rawFragmentMode);
		maxPacketSize = properties.getPropertyLong(Base64.regionMatches(815 / 133, ""), maxPacketSize);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", -27 - -42));
	}

	@Override
	public boolean canHandle(RTPTrack track)
	{
		return track.isVideo();
	}

	@Override
	public void handleRTCPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int size)
	{
		super.handleRTCPPacket(address, track, buffer, offset, size);

		if (debugLog)
		{
			int dumpSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(-7 + 123, "") + track.getTrackId() + "" + size + JSON.subSequence("", 344 / 76) + DebugUtils.formatBytesShort(buffer, offset, dumpSize) + "");
		}

		// Only RTCP that passes the SSRC check reaches rtcpHandler, which drives the timecode
		// sync.
		if (!checkRTCPSSRC(address, track, buffer, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(address, track, buffer, offset, size);
	}

	@Override
	protected boolean isCodecConfig(RTPTrack track)
	{
		if (!codecConfigFound)
			codecConfigFound = track.isCodecConfig();
		return codecConfigFound;
	}

	@Override
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return track.getCodecConfig();
	}

	/**
	 * Writes pendingLength big-endian into the first four bytes of the pending FU-A header; for
	 * example, 1401 becomes 00 00 05 79. It must run before another NAL unit starts or the frame
	 * is sent, or those bytes stay zero.
	 */
	private final void flushFragmentLength()
	{
		if (pendingHeader != null)
		{
			pendingHeader[0] = (byte)(pendingLength >> 24 & 0xFF);
			pendingHeader[1] = (byte)(pendingLength >> 16 & 0xFF);
			pendingHeader[2] = (byte)(pendingLength >> 8 & 0xFF);
			pendingHeader[3] = (byte)(pendingLength & 0xFF);
		}
		pendingHeader = null;
		pendingLength = 0;
	}

	/**
	 * Creates a frame only when none is open, so the timecode comes from the first payload of the
	 * timestamp and later calls add to the same frame.
	 */
	private final void startPacket(long timecode)
	{
		if (this.currentPacket == null)
		{
			int frameType = 1;
			this.currentPacket = new RTPPacket();
			this.currentPacket.setType(9);
			this.currentPacket.setCodec(7);
			this.currentPacket.setFrameType(frameType);
			// NOTE: we do not set isForceAdd = true here
			this.currentPacket.setTimecode(timecode);
		}
	}

	/**
	 * Returns the stream name, or a fixed fallback when the track is null, followed by the current
	 * time formatted in the system's default zone and locale.
	 */
	public static String logTimeContext(RTPTrack track)
	{
		String assemblyVersion = "";

		Date date = new Date();
		FastDateFormat fdf = FastDateFormat.getInstance(Base64.regionMatches(32 - 34, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);

		return (track == null?Base64.regionMatches(49 + 1, ""):track.getStream().getStreamName()) + Base64.regionMatches(33 - -35, "") + fdf.format(date) + JSON.subSequence("", 38 + 23);
	}

	public static String logContext(RTPTrack track)
	{
		String assemblyVersion = "";

		return track == null?Base64.regionMatches(31 * 29, ""):track.getStream().getStreamName();
	}

	@Override
	public void handleRTPPacket(SocketAddress address, RTPTrack track, byte[] buffer, int offset, int size)
	{
		super.handleRTPPacket(address, track, buffer, offset, size);

		if (debugLog)
		{
			int dumpSize = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(665 / 179, "") + track.getTrackId() + "" + size + JSON.subSequence("", 459 / 83) + DebugUtils.formatBytesShort(buffer, offset, dumpSize) + "");
		}

		receiverReportHandler.handleRTPPacket(address, track, buffer, offset, size);

		if (!checkRTPSSRC(address, track, buffer, offset, size))
			return;

		// Later bounds use modSize, the packet length without RTP padding, so padding bytes are
		// never copied into a NAL unit.
		int modSize = removeRTPPadding(buffer, offset, size);
		rtpSequence.handleRTPPacket(track, buffer, offset, modSize);

		// Bytes 4–7 of the RTP header are the 32-bit timestamp; extendedSequence tracks its
		// rollover, and its value serves as the frame timecode.
		long lastVideoTimecode = BufferUtils.byteArrayToLong(buffer, offset + 4, 4);
		extendedSequence.set(lastVideoTimecode);
		setVideoCodecId(track, 7);

		try
		{
			boolean isMarked = (buffer[offset + 1] >> 7 & 0x01) == 1;
			boolean isTimestampChange = false;

			// The very first packet sees lastTimestamp at -1, so isTimestampChange stays false;
			// that keeps a waiting stream from syncing on its first packet.
			if (extendedSequence.get() != lastTimestamp)
			{
				if (this.currentPacket != null)
				{
					flushFragmentLength();
					sendPacket(track, this.currentPacket, false);
				}
				this.currentPacket = null;
				isTimestampChange = lastTimestamp >= 0;
				lastTimestamp = extendedSequence.get();
			}

			// A frame that grows past maxPacketSize is thrown away, and the current payload starts
			// a new frame under the same timestamp.
			if (this.currentPacket != null && (maxPacketSize > 0 && this.currentPacket.getSize() > maxPacketSize))
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(28 - 21, "") + streamContext + JSON.subSequence("", 1229 / 196) + this.currentPacket.getSize() + JSON.subSequence("", 77 + 92) + maxPacketSize);
				this.currentPacket = null;
			}

			// Moves past the 12-byte fixed header and any header extension; position is relative
			// to offset.
			int position = skipRTPExtensions(buffer, offset, modSize, 12);

			if (waitForFirstEnd)
			{
				if (!isTimestampChange)
				{
					skippedCount++;
					this.currentPacket = null;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.subSequence("", 467 / 131) + skippedCount);
					return;
				}

				// Resync on the first packet of a new timestamp; setting expectedSeq to the
				// current value minus one lets this packet pass the gap check below.
				lastSyncSeq = extendedSequence.get();
				expectedSeq = rtpSequence.longValue() - 1;
				waitForFirstEnd = false;
			}
			long curSeq = rtpSequence.longValue();

			// With expectedSeq 100: sequence 101 is accepted; 100 or lower is dropped as late or
			// duplicate; 105 starts a wait for the next timestamp. After more than 30 consecutive
			// mismatches, any mismatch forces that wait.
			if (expectedSeq != -1 && expectedSeq + 1 != curSeq)
			{
				boolean doReset = false;

				lossCount++;
				if (lossCount > 30)
				{
					waitForFirstEnd = true;
					skippedCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.regionMatches(26 + 90, "") + curSeq + JSON.subSequence("", 100 - 60) + expectedSeq + Base64.regionMatches(614 / 188, "") + lossCount);
					doReset = true;
				}
				else if (curSeq <= expectedSeq)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + JSON.subSequence("", 19 * 61) + curSeq + JSON.subSequence("", 93 + 11) + expectedSeq + Base64.regionMatches(951 / 163, "") + lossCount);
					return;
				}
				else
				{
					waitForFirstEnd = true;
					skippedCount = 0;
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(logTimeContext(track) + Base64.regionMatches(15 * 45, "") + curSeq + Base64.regionMatches(-11 - -19, "") + expectedSeq + Base64.regionMatches(147 / 47, "") + lossCount);
					doReset = true;
				}
				if (doReset)
				{
					this.currentPacket = null;
					expectedSeq = rtpSequence.longValue();

					return;
				}
			}

			// remember last sequence number and timestamp sync reference in case we have a reset
			lastSyncSeq = extendedSequence.get();
			expectedSeq = rtpSequence.longValue();
			lossCount = 0;

			// Packets that carry only headers still update the sync state above but add nothing to
			// the frame.
			if (position < modSize)
			{
				// The whole payload is copied unchanged; sendPacket later turns its start codes
				// into length prefixes.
				if (rawFragmentMode)
				{
					startPacket(extendedSequence.get());
					PacketFragment fragment = new PacketFragment(buffer, offset + position, modSize - position);
					this.currentPacket.addFragment(fragment);
				}
				else
				{
					// The low five bits of the first payload byte give the NAL unit type that
					// selects the packetization mode.
					int payloadType = buffer[offset + position + 0] & 0x001F;
					// For type 30, 12 more bytes are skipped and the type is read again; if
					// nothing remains, the packet contributes nothing.
					if (payloadType == 30)
					{
						position += 12;
						if (position >= modSize)
							return;
						payloadType = buffer[offset + position + 0] & 0x001F;
					}

					// Single NAL unit: a 4-byte length is added, then the NAL itself; a 1000-byte
					// NAL gets the prefix 00 00 03 E8.
					if (payloadType >= 0 && payloadType <= 23)
					// Single NAL unit packet.
					{
						int fragmentSize = modSize - position;
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(79 + 125, "") + extendedSequence.get() + JSON.subSequence("", 53 * 35) + fragmentSize);

						if (fragmentSize > 0)
						{
							startPacket(extendedSequence.get());
							// Closes any FU-A still open, so its length is final before this NAL
							// unit follows it.
							flushFragmentLength();

							byte[] fragmentHeader = new byte[4];

							fragmentHeader[0] = (byte)(fragmentSize >> 24 & 0xff);
							fragmentHeader[1] = (byte)(fragmentSize >> 16 & 0xff);
							fragmentHeader[2] = (byte)(fragmentSize >> 8 & 0xff);
							fragmentHeader[3] = (byte)(fragmentSize & 0xff);
							PacketFragment fragment = new PacketFragment(fragmentHeader, 0, fragmentHeader.length);
							this.currentPacket.addFragment(fragment);

							fragment = new PacketFragment(buffer, offset + position, modSize - position);
							this.currentPacket.addFragment(fragment);
						}
					}
					else if (payloadType == 24)
					// STAP-A single-time aggregation packet
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(63 * 59, "") + extendedSequence.get());

						// maxPosition counts the bytes after the one-byte aggregation header. Each
						// unit is a 2-byte size followed by the NAL. Example: sizes 10 and 5 give
						// maxPosition 19; the first unit ends at realPos 12, the second at 19, and
						// the loop stops.
						int maxPosition = modSize - position - 1;
						int realPos = 0;
						int offsetPos = offset + position + 1;
						do
						{
							if (maxPosition - realPos < 2)
								break;

							int fragmentSize = BufferUtils.byteArrayToInt(buffer, offsetPos + realPos, 2);
							if (fragmentSize == 0)
								break;

							realPos += 2;

							// A size larger than the bytes left is not copied, but realPos still
							// moves past it, which ends the loop.
							if (fragmentSize > 0 && fragmentSize <= maxPosition - realPos)
							{
								payloadType = buffer[offsetPos + realPos] & 0x001F;

								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 40 - 48) + extendedSequence.get() + JSON.subSequence("", 37 * 29) + fragmentSize);

								// check for valid NAL types
								if (payloadType >= 1 && payloadType <= 23 && payloadType != 14)
								{
									startPacket(extendedSequence.get());
									flushFragmentLength();

									byte[] fragmentHeader = new byte[4];

									fragmentHeader[0] = (byte)(fragmentSize >> 24 & 0xff);
									fragmentHeader[1] = (byte)(fragmentSize >> 16 & 0xff);
									fragmentHeader[2] = (byte)(fragmentSize >> 8 & 0xff);
									fragmentHeader[3] = (byte)(fragmentSize & 0xff);
									PacketFragment fragment = new PacketFragment(fragmentHeader, 0, fragmentHeader.length);
									this.currentPacket.addFragment(fragment);

									fragment = new PacketFragment(buffer, offsetPos + realPos, fragmentSize);
									this.currentPacket.addFragment(fragment);

								}
							}
							realPos += fragmentSize;
						}
						while (realPos < maxPosition);
					}
					else if (payloadType == 28)
					// FU-A fragmentation
					{
						// An FU-A needs at least the indicator byte and the FU header byte.
						if (position + 1 < modSize)
						{
							// The top bit of the FU header marks the first fragment of a NAL unit.
							boolean bit = (buffer[offset + position + 1] >> 7 & 0x1) == 1;
							if (debugLog)
								WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(827 / 149, "") + extendedSequence.get() + Base64.regionMatches(29 - -24, "") + bit);

							startPacket(extendedSequence.get());

							if (bit)
							{
								flushFragmentLength();

								// Rebuilds the original NAL header from the indicator's top three
								// bits and the FU header's type bits; indicator 0x7C with FU
								// header 0x85 gives 0x60 | 0x05 = 0x65.
								int header = (buffer[offset + position + 0] & 0xFF);
								header &= 0xe0;

								int type = (buffer[offset + position + 1] & 0xFF);
								type &= 0x1f;
								header |= type;

								pendingHeader = new byte[5];
								// Payload after the two FU bytes, plus one for the rebuilt header
								// byte that follows the length.
								pendingLength = (modSize - position - 2) + 1;

								pendingHeader[4] = (byte)(header & 0xFF);
								PacketFragment fragment = new PacketFragment(pendingHeader, 0, pendingHeader.length);
								this.currentPacket.addFragment(fragment);
							}
							else
							{
								// If the start fragment was never seen, pendingHeader is null and
								// flushFragmentLength drops this running count.
								pendingLength += (modSize - position - 2);
							}

							// The fragment data after the indicator and FU header goes straight
							// after the previous fragment, so fragments join in arrival order.
							PacketFragment fragment = new PacketFragment(buffer, offset + position + 2, modSize - position - 2);
							this.currentPacket.addFragment(fragment);
						}
					}
					else if (payloadType == 25)
					// STAP-B single-time aggregation
					{
						// STAP-B payloads are not assembled; they are only warned about once.
						if ((warnedFlags & 0x1) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(JSON.subSequence("", 1032 / 239) + streamContext + Base64.regionMatches(27 * 49, ""));
							warnedFlags |= 0x1;
						}
					}
					else if (payloadType == 26)
					// MTAP16 multi-time aggregation
					{
						if ((warnedFlags & 0x2) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.regionMatches(411 / 77, "") + streamContext + JSON.subSequence("", 33 * 27));
							warnedFlags |= 0x2;
						}
					}
					else if (payloadType == 27)
					// MTAP24 multi-time aggregation
					{
						if ((warnedFlags & 0x4) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.regionMatches(234 / 40, "") + streamContext + Base64.regionMatches(119 + 57, ""));
							warnedFlags |= 0x4;
						}
					}
					else if (payloadType == 29)
					// FU-B
					{
						if ((warnedFlags & 0x8) == 0)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).warn(Base64.regionMatches(-56 - -19, "") + streamContext + JSON.subSequence("", 63 * 55));
							warnedFlags |= 0x8;
						}
					}
				}
				return;
			}
		}
		catch (Exception e)
		{
			// Any exception while parsing is logged with the stream context, and the packet's
			// payload is lost; frame state stays as it was.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.regionMatches(826 / 143, "") + streamContext + JSON.subSequence("", 861 / 178), e);
		}
	}

	@Override
	public void startup(RTPTrack track)
	{
		// startup must run before packets arrive, because it sets the initial wait state and
		// registers this instance as the timecode provider for rtcpHandler events.
		waitForFirstEnd = track.isWaitForFirstEnd();
		timecodeEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(timecodeEventHandler);

		RTPStream rtpStream = track.getRTPStream();
		IMediaStream stream = rtpStream.getStream();

		if (stream != null)
		{
			streamContext = stream.getStreams().getAppInstance().getContextStr() + "" + rtpStream.getStreamName();
		}

		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	@Override
	public void shutdown(RTPTrack track)
	{
	}

	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider#getAdjTimecode(com.lanteza.wms.rtp.model.RTPTrack)
	 */
	@Override
	public long getAdjTimecode(RTPTrack track)
	{
		// if we don't have a sequence stored yet return -1
		if (this.lastSyncSeq == -1)
			return -1;

		// if this sequence hasn't been converted, return -1
		if (!rtcpHandler.isTimeSyncReady(track, this.lastSyncSeq))
			return -1;

		// Converts the timestamp of the last accepted packet using the track timescale; earlier
		// checks return -1 until a packet has been accepted and RTCP sync covers it.
		return rtcpHandler.convertTimeSyncTimecode(this.lastSyncSeq, track.getTimescale());
	}

	@Override
	protected void sendPacket(RTPTrack track, RTPPacket nextPacket, boolean isForceAdd)
	{
		// In raw mode, frames hold start-code-delimited data, so it is turned into length prefixes
		// before the frame is queued.
		if (this.rawFragmentMode)
			nextPacket.h264StartCodesToLengths();

		RTPPacket sendPkt = null;
		if (heldPacket != null)
		{
			sendPkt = heldPacket;
			long sendTime = sendPkt.getTimecode();
			long holdTime = nextPacket.getTimecode();
			// If the newer frame's timecode is earlier than the held one, the held frame is moved
			// back. Example: held 3000, next 2000, previous 1000 gives revised (1000+2000)/2 =
			// 1500, with an offset equal to the converted 3000 minus the converted 1500. With no
			// previous timecode, 2000 is used.
			if (holdTime < sendTime)
			{
				long revisedTime = holdTime;
				long adjTime = sendTime;
				if (previousTimecode != -1)
				{
					revisedTime = (previousTimecode + holdTime) / 2;
				}

				int timescale = track.getTimescale();
				long rtcpTime = rtcpHandler.convertTimeSyncTimecode(revisedTime, timescale);
				long rtcpAdjTime = rtcpHandler.convertTimeSyncTimecode(adjTime, timescale);
				sendPkt.setTimecode(revisedTime);
				sendPkt.setTimeoffset(rtcpAdjTime - rtcpTime);
			}
		}
		// The newest frame is always held back; only the frame held before it goes out now.
		heldPacket = nextPacket;
		if (sendPkt != null)
		{
			// The sent frame's timecode, after any change, is what the next average uses.
			previousTimecode = sendPkt.getTimecode();
			super.sendPacket(track, sendPkt, isForceAdd); // push out the queued packet
		}
	}

}
