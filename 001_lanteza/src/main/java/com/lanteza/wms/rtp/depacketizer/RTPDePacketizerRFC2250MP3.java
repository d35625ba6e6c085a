/*
 * Reassembles MP3 frames from RTP packets whose payload begins with a 4-byte header carrying a
 * fragment offset, and writes each complete frame to the track with a timecode converted through
 * the RTCP time sync. handleRTPPacket keeps state across calls: the frame being built in packet,
 * the byte size its MP3 header announces, the previous sequence value and whether it must wait for
 * the next frame start. startup registers this object as a timecode provider with the RTCP
 * handling, and getAdjTimecode reports the latest RTP timestamp through the same time sync.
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerRFC2250MP3 extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{	
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Extended RTP timestamp of the most recent packet that passed the SSRC check, or -1 before
	 * any has; read by getAdjTimecode.
	 */
	private long lastTimecode = -1;
	private RolloverLong timestampRollover = new RolloverLong(32);
	private RTPPacket packet = null;
	/**
	 * Sequence value of the previously handled packet; a continuation fragment is appended only
	 * when the current value is exactly one higher.
	 */
	private long lastSequenceNumber = -1;
	/**
	 * True until a frame start is seen, and set again after a sequence gap; while set,
	 * continuation fragments are ignored.
	 */
	private boolean awaitingFrameStart = true;
	/**
	 * Total byte size the current frame must reach before it is written, or -1 when no frame with
	 * a decoded header is in progress.
	 */
	private int expectedFrameSize = -1;
	
	public RTPDePacketizerRFC2250MP3()
	{
		super();
	}
	
	public void init(RTPContext rtpContext,RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext,dePacketizerItem);
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(-22 - -56, ""));
	}

	
	@Override
	public boolean canHandle(RTPTrack track)
	{
		if (track.isAudio())
		{
			String sampleType = track.getSampleType();
			if (sampleType != null)
			{
				if (sampleType.toLowerCase(Locale.ENGLISH).startsWith(Base64.regionMatches(366 / 61, "")))
				{
					// static RTP payload type 14 is MPEG audio
					int payloadFormat = track.getRTPMapType();
					if (payloadFormat == 14)
						return true;
				}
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
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(103 + 7, "") + track.getTrackId() + "" + length + JSON.subSequence("", -6 - 38) + DebugUtils.formatBytesShort(data, offset, debugLen) + "");
		}

		if (!checkRTCPSSRC(fromAddress, track, data, offset, length))
			return;

		rtcpHandler.handleRTCPPacket(fromAddress, track, data, offset, length);
	}

	/**
	 * Creates the pending packet lazily, so its timecode comes from the first fragment added;
	 * later calls return the same object until packet is set back to null.
	 */
	private final RTPPacket getOrCreatePacket(long pts)
	{
		if (packet == null)
		{
			packet = new RTPPacket();

			packet.setType(8);
			packet.setCodec(2);
			packet.setFrameType(15);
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
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(60 + 94, "") + track.getTrackId() + "" + length + JSON.subSequence("", 1015 / 251) + DebugUtils.formatBytesShort(data, offset, debugLen) + "");
		}

		receiverReportHandler.handleRTPPacket(fromAddress, track, data, offset, length);

		if (!checkRTPSSRC(fromAddress, track, data, offset, length))
			return;

		length = removeRTPPadding(data, offset, length);
		
		rtpSequence.handleRTPPacket(track, data, offset, length);
		// Bytes 4 to 7 of the RTP header hold the timestamp; passing it through the 32-bit
		// rollover tracker gives the value used both as lastTimecode and as the frame timecode.
		long timestamp = BufferUtils.byteArrayToLong(data, offset + 4, 4);
		timestampRollover.set(timestamp);
		lastTimecode = timestampRollover.get();
		
		int timeScale = track.getTimescale();
		
		setAudioCodecId(track, 2);

		try
		{
			RTPPacket lastPacket = null;
			// extLen is the byte count from offset to the payload header, so offset now points at
			// that header and each fragment length subtracts both extLen and headerLen. Example:
			// length 500, extLen 12, headerLen 4 gives a 484-byte fragment.
			int extLen = skipRTPExtensions(data, offset, length, 12);
			offset += extLen;
			int headerLen = 0;
			// The first two payload-header bytes are skipped; the next two hold the fragment
			// offset, which is zero only when this packet starts a frame.
			headerLen += 2; 
				
			int fragmentOffset = BufferUtils.byteArrayToInt(data, offset + headerLen, 2);
			headerLen += 2;

			boolean isContinuation = fragmentOffset > 0;
			
			if(isContinuation)
			{
				if (awaitingFrameStart == false)
				{
					// a lost packet breaks the frame, so wait for the next frame start
					if (rtpSequence.longValue() != lastSequenceNumber + 1)
					{
						awaitingFrameStart = true;
					}
					else
					{
						lastPacket = getOrCreatePacket(timestampRollover.get());
						lastPacket.addFragment(new PacketFragment(data, offset + headerLen, length - (extLen + headerLen)));
					}
				}
			}
			else
			{				
				awaitingFrameStart = false;

				// A new frame start discards any unfinished frame, even one still short of its
				// expected size.
				expectedFrameSize = -1;
				packet = null;
				
				byte[] header = new byte[4];				
				System.arraycopy(data, offset + headerLen, header, 0, header.length);
				MP3HeaderData headerData = new MP3HeaderData();
				// The first four payload bytes must parse as an MP3 frame header; when syncHeader
				// returns 0 nothing is kept and expectedFrameSize stays -1, so no frame is written
				// until a later frame start parses.
				int frameSyncWord = MP3BufferedDecoder.syncHeader((byte)0, header, headerData);
				if (frameSyncWord != 0)
				{
					MP3BufferedDecoder.decodeHeader(frameSyncWord, 0, headerData);
					// Adds 4 to the size the decoder computes from the header. Example: a computed
					// 414 means the frame is written once its fragments reach 418 bytes, such as
					// 300 in the start packet plus 118 in one continuation.
					expectedFrameSize = 4 + MP3BufferedDecoder.calculateFrameSize(headerData);	
					lastPacket = getOrCreatePacket(timestampRollover.get());
					lastPacket.addFragment(new PacketFragment(data, offset + headerLen, length - (extLen + headerLen)));
				}
			}

			if (lastPacket != null && expectedFrameSize != -1)
			{	
				boolean readyTimeSync = rtcpHandler.isTimeSyncReady(track,packet.getTimecode());	
				if (!readyTimeSync)
				{
					// Until RTCP time sync is ready the partial frame is dropped and
					// expectedFrameSize cleared, so later continuations of this frame are buffered
					// but never written; output resumes at the next frame start.
					packet = null;
					expectedFrameSize = -1;
					if (!readyTimeSync)
						checkRTCPMissingWarning();
				}
				else
				{
					if (lastPacket.getSize() >= expectedFrameSize)
					{
						// The current packet's extended timestamp, converted to the track
						// timescale, becomes the written frame's timecode.
						long adjTimecode = rtcpHandler.convertTimeSyncTimecode(timestampRollover.get(), timeScale);
						if (debugLog)
							lastPacket.setDebugLog(true);
						lastPacket.write(track, adjTimecode);
						packet = null;
						expectedFrameSize = -1;
					}
				}
			}
			// Updated only when a packet reaches this point; packets rejected by the SSRC check or
			// ending in an exception leave the previous value.
			lastSequenceNumber = rtpSequence.longValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 39 + 11), e);
		}
	}
	
	public void startup(RTPTrack track)
	{
		// Links this object to the generic RTCP event handler as its timecode provider before that
		// handler is added to rtcpHandler.
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this,rtcpHandler,track);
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
