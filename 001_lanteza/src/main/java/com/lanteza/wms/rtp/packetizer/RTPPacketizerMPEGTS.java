/*
 * Turns FLV-style audio and video packets into MPEG transport stream packets and sends them, in
 * blocks, on a transport track. handleAMFPacket is the entry point. On its first call it reads
 * tuning values from the stream properties. It then emits a PAT and PMT pair on a wall-clock
 * interval. Audio frames are queued in waitingAAC until a group is complete, while each video
 * frame is split into start-code-prefixed NAL units, gains an AUD and parameter sets where needed,
 * and is cut into PES packets. Every 188-byte TS packet is reserved through reserveTSPacket in the
 * shared block, which sendBlock sends, RTP-wrapped or not, once it holds mpegtsPacketsPerBlock
 * packets. extractStreamInfo should run first, since the codec fields it sets choose the PMT
 * stream types and whether audio or video carries the PCR.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer {

	public static final int PATINTERVAL		= 1000;

	public static final int PCRINTERVAL		= 36;

	public static final int TS_PACKETLEN 	= 188;			// length of a TS packet
	public static final int TS_RTPHEADER 	= 12;			// length of the RTP header
	public static final int TS_SYNCBYTE 	= 0x47;			// sync byte
	
	/**
	 * Default for mpegtsPacketsPerBlock: 7 packets give 7*188 = 1316 payload bytes, or 1328 with
	 * the 12-byte RTP header.
	 */
	public static final int TS_PACKETPERBLOCK = 7;
	public static final int TS_AUDIOGROUPCOUNT = 3;			// number of audio frames put into one PES packet

	
	
	/**
	 * Queues audio frames (AAC as header plus payload fragments, codecs 1 and 2 as payload only)
	 * until mpegtsAudioGroupCount frames can share one PES packet; byteCount is the total of all
	 * fragment lengths.
	 */
	class WaitingAAC {
		long firstTimecode = -1;
		long firstPts = -1;
		long lastTimecode = -1;
		long lastPts = -1;
		int frameCount = 0;
		int byteCount = 0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();
		
		/**
		 * firstPts and lastPts are not reset here, but both are overwritten whenever firstTimecode
		 * is -1 or a frame is added, so resetting firstTimecode is enough.
		 */
		public void clear() {
			firstTimecode = -1;
			lastTimecode = -1;			
			frameCount = 0;
			byteCount = 0;
			fragments.clear();
		}
	}
	
	/**
	 * Looked up by name on the first handleAMFPacket call and kept; all TS output goes here,
	 * whatever rtpTrack the caller passes.
	 */
	protected RTPTrack transportTrack = null;

	/**
	 * Wall-clock milliseconds of the last PAT/PMT; -1 forces one on the very first packet.
	 */
	protected long lastPAT = -1;
	protected int patInterval = 1000; // every 1 second
	protected boolean disablePCRPID = false;

	/**
	 * Holds up to mpegtsPacketsPerBlock TS packets, after a gap for the RTP header when
	 * isRTPWrapped; pcount is the number reserved so far and pptr is the offset of the packet
	 * being written.
	 */
	protected byte[] block = null;
	protected int pcount = 0;
	protected int pptr = 0;

	/**
	 * Default elementary PIDs; the PMT written by writePATAndPMT announces these same values, so
	 * the PMT and the packets stay consistent when properties change them.
	 */
	protected int videoPID = 0x100;
	protected byte videoStreamID = (byte)0xe0;
	protected int videoCodec = -1;

	protected int audioPID = 0x101;
	protected byte audioStreamID = (byte)0xc0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;
	protected int dataPID = 0x102;

	/**
	 * Per-PID continuity counters; -1 makes the first packet use 1, and only the low 4 bits are
	 * ever written, so they wrap every 16 packets.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	protected long patCCounter = 0;
	
	/**
	 * Decoded from the AAC sequence header; raw AAC frames are dropped until it is set, because
	 * each frame's 7-byte header is built from it.
	 */
	protected AACFrame aacFrame = null;

	/**
	 * Kept from the last video config packet: the parts supply SPS/PPS/VPS to re-insert into key
	 * frames, and the info supplies the NAL length-prefix size.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	protected H265CodecConfigParts h265CodecConfigPart = null;
	protected H265CodecConfigInfo h265CodecConfigInfo = null;

	/**
	 * Millisecond timecodes of the latest audio group and video frame; computePCRTimecode derives
	 * the PCR from one of them.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;

	/**
	 * Each becomes false after its first TS packet, so the discontinuity bit (0x80) is set only in
	 * the first PCR adaptation field of that media type.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;

	protected WaitingAAC waitingAAC = new WaitingAAC();

	protected boolean inited = false;	
	/**
	 * Milliseconds the PCR is held behind the latest media timestamp, giving receivers that much
	 * decode headroom.
	 */
	protected int pcrBufferTime = 750;
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	/**
	 * When true, the PES length field is written as 0 and video frames are no longer split at
	 * 0xfff2 bytes per PES.
	 */
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;	
	/**
	 * AAC timestamp smoothing state; lastAACTimecode counts samples at lastAACSampleRate, not
	 * milliseconds.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;
	/**
	 * Values of -1 mean the stream type comes from the codec; a property value of 0 or more
	 * overrides it in writePATAndPMT.
	 */
	protected int audioStreamType = -1;	
	protected int videoStreamType = -1;
	
	protected int nalUnitLen = 4;
	private boolean debugEnabled = false;
	
	public RTPPacketizerMPEGTS() {
		// Payload type 33 is the static RTP payload type for MPEG-2 transport streams, and
		// getDescribeInfo reuses it in the SDP.
		sdpTypeId = 33;
	}
	
	/**
	 * Example with 7 packets per block and RTP wrapping: the first call allocates 1328 bytes and
	 * sets pptr to 12, the seventh call leaves pptr at 12+6*188 = 1140, and the eighth call sends
	 * the full block and starts a new one. The block being sent is stamped with the pts of the
	 * packet that overflowed it.
	 */
	private final void reserveTSPacket(OutputStream outputStream, RTPTrack rtpTrack, long pts) {
		if (block == null || pcount >= mpegtsPacketsPerBlock) {
			if (block != null) {
				sendBlock(outputStream, rtpTrack, false, pts, false);
			} 			
			// A new array is allocated each time, so the array just passed to sendBlock is never
			// written to again by this class; unwritten bytes start at zero.
			block = new byte[(isRTPWrapped ? TS_RTPHEADER : 0)+mpegtsPacketsPerBlock*TS_PACKETLEN];
			pcount = 1;
			pptr = (isRTPWrapped ? TS_RTPHEADER : 0);
		} else {
			pcount++;
			pptr += TS_PACKETLEN;
		}
	}

	/**
	 * Sends whatever packets are reserved, even a partial block, and drops the buffer so the next
	 * reserveTSPacket starts a fresh one.
	 */
	private final void flushBlock(OutputStream outputStream, RTPTrack rtpTrack, boolean validateFrameInfo, long pts, boolean isVideoPacket) {
		if (block != null) {
			sendBlock(outputStream, rtpTrack, validateFrameInfo, pts, isVideoPacket);
		} 			
		block = null;
	}
	
	/**
	 * The RTP sequence number advances once per sent block and only when isRTPWrapped; the length
	 * covers only reserved packets, e.g. 3 packets wrapped gives 12+3*188 = 576 bytes.
	 */
	private final void sendBlock(OutputStream outputStream, RTPTrack rtpTrack, boolean validateFrameInfo, long pts, boolean isVideoPacket) {
		if (block != null) {
			if (isRTPWrapped) {
				long ssrc = rtpTrack.getSSRC();
				fillHeader(block, isVideoPacket, sequence, pts, ssrc, sdpTypeId);
				sequence++;
			}
			int len = (isRTPWrapped ? TS_RTPHEADER : 0) + pcount*TS_PACKETLEN;
			rtpTrack.sendRTPMessage(outputStream, block, 0, len);
		}
	}

	/**
	 * Writes a PAT and a PMT into two consecutive reserved slots of the block for transportTrack.
	 * The PMT's stream types come from the codec fields set by extractStreamInfo, unless the
	 * property overrides are 0 or more. Both tables share patCCounter, which advances once per
	 * pair.
	 */
	private final int writePATAndPMT(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, long timecode) {
		
		int byteCount = 0;

		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);

		if (this.audioStreamType >= 0) {
			audioStreamType = this.audioStreamType;
		}
		
		if (this.videoStreamType >= 0) {
			videoStreamType = this.videoStreamType;
		}
		
		if (debugEnabled)
			logInfo(Base64.regionMatches(27 + 8, "") + (videoStreamType & 0xff) + JSON.subSequence("", 61 * 5) + (audioStreamType & 0xff));

		// The slot must be reserved before filling, because fillPAT and fillPMT write at the pptr
		// that reserveTSPacket sets.
		reserveTSPacket(outputStream, transportTrack, timecode);
		byteCount += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);
		byteCount += TS_PACKETLEN;

		reserveTSPacket(outputStream, transportTrack, timecode);
		byteCount += TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, disablePCRPID, videoPID, audioPID, videoStreamType, audioStreamType);
		byteCount += TS_PACKETLEN;
		
		patCCounter++;
		
		return byteCount;
	}

	/**
	 * Picks the video timecode whenever a video codec is known, otherwise the audio one, and then
	 * steps back by pcrBufferTime. With buffer 750, timecode 2000 gives 1250, while timecode 300
	 * wraps to 95443717 - 450 = 95443267. The result is also kept in lastPCRTimecode.
	 */
	private final long computePCRTimecode() {
		
		long timecode = -1;

		if (videoCodec != -1) {
			timecode = lastVideoTimecode;			
		} else {
			timecode = lastAudioTimecode;
		}

		if (timecode < 0)
			timecode = 0;
		
		// convert back to modulo of 95443717 and adjust for buffer time
		if (timecode >= pcrBufferTime)
			timecode = timecode - pcrBufferTime;
		else
			timecode = 95443717 - (pcrBufferTime - timecode);
		
		lastPCRTimecode = timecode;

		return timecode;

	}
	
	/**
	 * Returns the number of TS bytes produced for this packet, 188 per TS packet plus the PAT/PMT
	 * contribution. Type 8 is audio and type 9 is video. Anything unusable exits the process block
	 * with nothing written.
	 */
	@Override
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecode) {

		int count = 0;

		// Converts milliseconds to 90 kHz ticks, e.g. 1000 ms becomes 90000; this is the default
		// PTS and block timestamp.
		long packetPTS = timecode * 90;
		long writeTimecode = packetPTS;

		// Properties are read only once; if no stream can be found, inited is still set and the
		// defaults stay for the packetizer's lifetime.
		if (!inited) {		
			if (stream == null)
				stream = rtpTrack.getRTPStream().getStream();
					
			if (stream != null) {
				WMSProperties props = stream.getProperties();
				
				if (props != null) {
					pcrBufferTime = props.getPropertyInt(Base64.regionMatches(16 - 60, ""), pcrBufferTime);
					// Two keys feed pcrBufferTime; when both are set, the second one read wins.
					pcrBufferTime = props.getPropertyInt(JSON.subSequence("", 33 - 8), pcrBufferTime);
					mpegtsPacketsPerBlock = props.getPropertyInt(Base64.regionMatches(31 * 9, ""), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt(Base64.regionMatches(62 - -11, ""), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = props.getPropertyBoolean(Base64.regionMatches(275 / 81, ""), mpegtsFlushEveryPacket);
					debugAACTimecodes = props.getPropertyBoolean(JSON.subSequence("", 1230 / 205), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.regionMatches(1392 / 239, ""), mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = props.getPropertyBoolean(Base64.regionMatches(797 / 148, ""), moreAccurateTimecodes);
					
					videoPID = props.getPropertyInt(JSON.subSequence("", 538 / 77), videoPID);
					// Stream IDs are masked to a single byte because they are written straight
					// into the PES start code.
					videoStreamID = (byte) (props.getPropertyInt(JSON.subSequence("", 431 / 127), videoStreamID) & 0xff);
					videoStreamType = props.getPropertyInt(Base64.regionMatches(18 - 9, ""), videoStreamType);
					audioPID = props.getPropertyInt(Base64.regionMatches(-45 - 19, ""), audioPID);
					audioStreamID = (byte) (props.getPropertyInt(Base64.regionMatches(7 * 17, ""), audioStreamID) & 0xff);
					audioStreamType = props.getPropertyInt(Base64.regionMatches(550 / 91, ""), audioStreamType);
					
					patInterval = props.getPropertyInt(Base64.regionMatches(23 - 13, ""), patInterval);
					
					disablePCRPID = props.getPropertyBoolean(JSON.subSequence("", -67 + 82), disablePCRPID);
					
					debugEnabled = props.getPropertyBoolean(Base64.regionMatches(579 / 96, ""), debugEnabled);
					if (debugEnabled)
						logInfo(JSON.subSequence("", 19 * 19));
					
					if (mpegtsFlushEveryPacket)
						logInfo(JSON.subSequence("", 29 * 35) + mpegtsFlushEveryPacket);
				}
			}
			inited = true;
		}

		long systemTime = System.currentTimeMillis();
		
		// The PAT/PMT repeat on wall-clock time, not media time, so a stalled stream emits none
		// until packets arrive again.
		if (lastPAT == -1 || systemTime - lastPAT > patInterval) {
			lastPAT = systemTime;
 			count += writePATAndPMT(outputStream, stream, rtpTrack, packetPTS);
		} 
		
		int type = amfPacket.getType();

		// Until a track with this name exists, the process block exits immediately and no audio or
		// video TS packets are produced.
		if (transportTrack == null)
			transportTrack = rtpTrack.getRTPStream().getTrack(JSON.subSequence("", 49 * 33));

		process: {
			if (transportTrack == null)
				break process;

			rtpTrack.getRTPStream();

			// The first two bytes are always read below, so shorter packets are skipped.
			if (amfPacket.getSize() < 2)
				break process;

			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();

			if (type == 8) { // audio

				byte[] data = amfPacket.getData();
				int packetSize = amfPacket.getSize();
				// This local shadows the audioCodec field; the field, set by extractStreamInfo,
				// still drives the PMT and the PCR source.
				int audioCodec = FLVUtils.getAudioCodec(firstByte);

				// For AAC, a second byte of 1 means raw frame data; 0 is the sequence header, and
				// any other value is dropped.
				if (audioCodec == 10 && secondByte != 1) { // AAC, not raw frame data

					if (secondByte == 0) { // AAC sequence header
						aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
						if (debugEnabled && aacFrame != null)
							logInfo(JSON.subSequence("", -18 + 26) + aacFrame.toString());
					}

					break process;
				}

				if (audioCodec == 10 && aacFrame == null) { // we don't have the header yet, skip
					break process;
				}

				if (audioCodec == 10) { // AAC codec type

					// Smooths AAC timestamps by counting samples. At 44100 Hz a packet at 1000 ms
					// sets lastAACTimecode to 44100. The next 1024-sample frame predicts 45124
					// samples, which is 1023 ms. If the packet's timecode is within 1 ms of that,
					// its PTS becomes round(45124*90000/44100) = 92090 instead of 1023*90 = 92070;
					// otherwise the counter resyncs to the packet time.
					if (moreAccurateTimecodes) {
						if (lastAACSampleRate == -1 || lastAACSampleRate != aacFrame.getSampleRate()) { 
							lastAACSampleRate = aacFrame.getSampleRate();
							lastAACTimecode = Math.round(((double)(timecode * lastAACSampleRate) / 1000.0));
						} else {
							long nextAACTimecode = (lastAACTimecode + aacFrame.getSampleCount());
							long lastTCMillis = Math.round(((double)nextAACTimecode * 1000.0) / (double)lastAACSampleRate);
							int tcDiff = (int) Math.abs(lastTCMillis - timecode);
							if (debugAACTimecodes)
								logInfo(JSON.subSequence("", 7 * 5) + tcDiff + JSON.subSequence("", 33 * 17) + lastTCMillis + "" + timecode + "" + lastAACSampleRate);
							if (tcDiff > 1) {
								lastAACTimecode = (long) Math.round((double)(timecode * lastAACSampleRate) / 1000.0);
								if (debugAACTimecodes)
									logInfo(JSON.subSequence("", 1099 / 247) + tcDiff + JSON.subSequence("", 60 + 53) + lastAACTimecode);
							} else {
								packetPTS = (long) Math.round((double) (nextAACTimecode * 90000) / (double) lastAACSampleRate);
								lastAACTimecode = nextAACTimecode;
							}
						}
					}

					// The frame size includes the 7-byte header, e.g. a 300-byte packet has 298
					// payload bytes and a frame size of 305.
					aacFrame.setSize(packetSize - 2 + 7);

					byte[] aacFrameBuffer = new byte[7];
					AACUtils.frameToDTSBuffer(aacFrame, aacFrameBuffer, 0);

					// The header goes in as its own fragment ahead of the payload fragment, which
					// points into the packet's data array from offset 2.
					waitingAAC.fragments.add(new PacketFragment(aacFrameBuffer, 0, aacFrameBuffer.length));
					waitingAAC.byteCount += aacFrameBuffer.length;

					waitingAAC.fragments.add(new PacketFragment(data, 2, packetSize - 2));
					waitingAAC.byteCount += (packetSize - 2);

					waitingAAC.frameCount++;

					if (waitingAAC.firstTimecode == -1) {					
						waitingAAC.firstTimecode = timecode;
						waitingAAC.firstPts = packetPTS;
					}

					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastPts = packetPTS;

				} else if (audioCodec == 2 || audioCodec == 1) {

					// For codecs 1 and 2, only the single flag byte is stripped; no header is
					// added.
					waitingAAC.fragments.add(new PacketFragment(data, 1, packetSize - 1));
					waitingAAC.byteCount += (packetSize - 1);

					waitingAAC.frameCount++;

					if (waitingAAC.firstTimecode == -1) {
						waitingAAC.firstTimecode = timecode;
						waitingAAC.firstPts = packetPTS;
					}

					waitingAAC.lastTimecode = timecode;
					waitingAAC.lastPts = packetPTS;

				} else {
					break process;
				}

				// Frames wait here until the group is full, e.g. three frames with the default
				// count; a partial group stays queued for later calls.
				if (waitingAAC.frameCount < mpegtsAudioGroupCount) {
					break process;
				}

				// The whole group is timed by its first frame: both the PES PTS and the audio PCR
				// source use it.
				lastAudioTimecode = waitingAAC.firstTimecode;

				int frameByteCount = waitingAAC.byteCount;
				long firstAudioPTS = waitingAAC.firstPts;
				boolean hasDTSPTS = false;

				int framePos = 0;

				// The fragment list is consumed from the front while copying; each TS packet may
				// span fragment boundaries.
				PacketFragment fragment = waitingAAC.fragments.remove(0);

				int fragmentOffset = 0;
				int fragmentStart = fragment.getOffset();
				int fragmentLen = fragment.getLen();
				byte[] frameByteBuffer = fragment.getBuffer(); // we may use the same buffer through here, to chunk out the packets

				boolean isFirstTimecodePacket = true;

				boolean isPCRPacket = false;
				long pcrTimecode = firstAudioPTS;

				// without video the audio packets carry the PCR
				if (videoCodec == -1) {
					pcrTimecode = computePCRTimecode();
					isPCRPacket = true;
				}

				// Each pass of this loop fills one 188-byte TS packet for the audio PID.
				do {
					count += TS_PACKETLEN;

					writeTimecode = firstAudioPTS;
					reserveTSPacket(outputStream, transportTrack, writeTimecode);

					int readOffset = 0;

					// TS header: the sync byte, then the payload-unit-start bit 0x40 plus the top
					// 5 PID bits, then the low PID byte, then 0x10 (payload present) plus the
					// continuity counter.
					block[pptr + (readOffset++)] = (byte) TS_SYNCBYTE;
					block[pptr + (readOffset++)] = (byte) (
							(isFirstTimecodePacket ? 0x40 : 0) +
							((audioPID >> 8) & 0x1F));
					block[pptr + (readOffset++)] = (byte) (audioPID & 0xFF);

					if (audioCCounter == -1)
						audioCCounter = 1;
					else
						audioCCounter++;

					block[pptr + (readOffset++)] = (byte) (0x10 + (audioCCounter & 0x0F));

					int headerByteCount = 0;

					// The first packet of a PES also holds 9 fixed PES header bytes and a 5-byte
					// PTS (10 with a DTS); hasDTSPTS stays false for audio, so audio never writes
					// a DTS.
					if (isFirstTimecodePacket) {
						headerByteCount += 9;
						headerByteCount += (hasDTSPTS ? 10 : 5);
					}

					// Payload room is 188-4-14 = 170 bytes in the first packet and 184 afterwards,
					// capped by the bytes still unsent.
					int frameByteReadCount = TS_PACKETLEN - readOffset - headerByteCount;

					if (frameByteReadCount > frameByteCount - framePos)
						frameByteReadCount = frameByteCount - framePos;

					// The adaptation field sets bit 0x20 in the header and takes 8 bytes: a length
					// byte, a flags byte and 6 PCR bytes. Stuffing bytes are added when the
					// remaining payload is too small to fill the packet.
					if (isPCRPacket) {
						// adaptation field with PCR
						block[pptr + 3] = (byte) (block[pptr + 3] | 0x20);
						int adaptationHeaderLen = 8;
						frameByteReadCount = TS_PACKETLEN - readOffset - headerByteCount - adaptationHeaderLen;
						if (frameByteReadCount > frameByteCount - framePos)
							frameByteReadCount = frameByteCount - framePos;

						int fillBytesCount = TS_PACKETLEN - (readOffset + frameByteReadCount + headerByteCount + adaptationHeaderLen);
						if (fillBytesCount < 0)
							fillBytesCount = 0;

						// The adaptation field length excludes the length byte itself, hence the
						// -1.
						block[pptr + (readOffset++)] = (byte) ((adaptationHeaderLen - 1 + fillBytesCount) & 0xFF);
						// 0x10 is the PCR flag, and 0x80 additionally marks a discontinuity on the
						// very first audio packet.
						block[pptr + (readOffset++)] = (byte) ((isFirstAudioPacket ? 0x90 : 0x10)); 

						long pcrVal = pcrTimecode * 90;

						if (debugEnabled)
							logInfo(JSON.subSequence("", 563 / 182) + pcrVal);

						// Shifting by 7 puts the 33-bit PCR base into the top of bytes 3 to 7 of
						// the big-endian long. The last byte keeps the base's lowest bit and adds
						// 0x7E for the six reserved bits. The sixth PCR byte is not written and
						// keeps the block's initial zero.
						byte bval[] = BufferUtils.longToByteArray(pcrVal << 7);
						block[pptr + (readOffset+4)] = (byte) ((bval[7] & 0x80) + 0x7E);
						block[pptr + (readOffset+3)] = (byte) (bval[6] & 0xFF);
						block[pptr + (readOffset+2)] = (byte) (bval[5] & 0xFF);
						block[pptr + (readOffset+1)] = (byte) (bval[4] & 0xFF);
						block[pptr + (readOffset+0)] = (byte) (bval[3] & 0xFF);
						readOffset += 6;	

						if (fillBytesCount > 0) {
							System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + (readOffset), fillBytesCount);
							readOffset += fillBytesCount;
						}

						isPCRPacket = false;

						// Recomputed because readOffset now includes the adaptation field and its
						// stuffing.
						frameByteReadCount = TS_PACKETLEN - readOffset - headerByteCount;
						if (frameByteReadCount > frameByteCount - framePos)
							frameByteReadCount = frameByteCount - framePos;

					} else if (readOffset + frameByteReadCount + headerByteCount < TS_PACKETLEN) {

						// Pads a short final packet with a stuffing-only adaptation field. For
						// example, 100 bytes left in a non-first packet leave 84 spare bytes,
						// written as length 83, a zero flags byte and 82 fill bytes. A single
						// spare byte becomes a zero length byte.
						int fillCount = TS_PACKETLEN - (readOffset + frameByteReadCount + headerByteCount);
						// adaptation field
						block[pptr + 3] = (byte) (block[pptr + 3] | 0x20);
						if (fillCount > 1) {
							fillCount--;
							block[pptr + (readOffset++)] = (byte) (fillCount & 0xFF);
							block[pptr + (readOffset++)] = (byte) 0;		

							fillCount--;
							if (fillCount > 0) {
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + (readOffset), fillCount);
								readOffset += fillCount;						
							}

						} else {
							block[pptr + (readOffset++)] = (byte) 0;
						}

					} 

					// The PES header begins with the 00 00 01 start code prefix and then the
					// stream ID.
					if (isFirstTimecodePacket) {
						// PES header
						block[pptr + (readOffset++)] = 0x00;
						block[pptr + (readOffset++)] = 0x00;
						block[pptr + (readOffset++)] = 0x01;
						block[pptr + (readOffset++)] = audioStreamID; 

						int timecodeHeaderLen = (hasDTSPTS ? 10 : 5);					
						// The PES length counts everything after the length field: 3 flag and
						// length bytes, the 5-byte PTS and the payload. For example, 900 payload
						// bytes give 908.
						int packetLen = frameByteCount + timecodeHeaderLen + 3;
						if (mpegtsAlwaysSendZeroPacketLen)
							packetLen = 0;
						BufferUtils.intToByteArray(packetLen, block, pptr+readOffset, 2);
						readOffset += 2;
						// 0x80 carries the required '10' marker bits; the next byte flags PTS only
						// (0x80) or PTS and DTS (0xC0).
						block[pptr + (readOffset++)] = (byte) 0x80; 
						block[pptr + (readOffset++)] = (byte) (hasDTSPTS ? 0xC0 : 0x80); 
						block[pptr + (readOffset++)] = (byte) (timecodeHeaderLen); 

						long pts = firstAudioPTS;

						if (debugEnabled)
							logInfo(Base64.regionMatches(37 * 45, "") + pts);

						// The 33-bit PTS is spread over 5 bytes with a marker bit of 1 after each
						// part, written last byte first: 7+8 bits, 7+8 bits, then the top 3 bits
						// with a 4-bit prefix (0x20 for PTS only, 0x30 when a DTS follows).
						block[pptr + (readOffset+4)] = (byte) (((pts & 0x7F) << 1) + 1);
						pts = pts >> 7;
						block[pptr + (readOffset+3)] = (byte) (pts & 0xFF);
						pts = pts >> 8;
						block[pptr + (readOffset+2)] = (byte) (((pts & 0x7F) << 1) + 1);
						pts = pts >> 7;
						block[pptr + (readOffset+1)] = (byte) (pts & 0xFF);
						pts = pts >> 8;
						block[pptr + (readOffset+0)] = (byte) ((((pts & 0x07) << 1) + 1) + (hasDTSPTS ? 0x30 : 0x20));
						readOffset += 5;

						if (hasDTSPTS) {
							pts = firstAudioPTS;
							block[pptr + (readOffset+4)] = (byte) (((pts & 0x7F) << 1) + 1);
							pts = pts >> 7;
							block[pptr + (readOffset+3)] = (byte) (pts & 0xFF);
							pts = pts >> 8;
							block[pptr + (readOffset+2)] = (byte) (((pts & 0x7F) << 1) + 1);
							pts = pts >> 7;
							block[pptr + (readOffset+1)] = (byte) (pts & 0xFF);
							pts = pts >> 8;
							block[pptr + (readOffset+0)] = (byte) ((((pts & 0x07) << 1) + 1) + (hasDTSPTS ? 0x10 : 0x20));
							readOffset += 5;
						}
					}

					// Copies until this TS packet is full or the group is exhausted, moving to the
					// next fragment whenever one runs out.
					int copyCount;
					do {
						copyCount = frameByteReadCount;

						if (copyCount > fragmentLen - fragmentOffset) {
							copyCount = fragmentLen - fragmentOffset;
						}

						System.arraycopy(frameByteBuffer, fragmentStart+fragmentOffset, block, pptr + readOffset, copyCount);
						fragmentOffset += copyCount;
						readOffset += copyCount;
						framePos += copyCount;
						frameByteReadCount -= copyCount;

						// When the list is empty the last fragment stays current, which is
						// harmless because framePos has reached frameByteCount and both loops end.
						if (fragmentOffset >= fragmentLen) {
							fragmentOffset = 0;
							if (waitingAAC.fragments.size() > 0) {
								fragment = waitingAAC.fragments.remove(0);
								fragmentStart = fragment.getOffset();
								fragmentLen = fragment.getLen();
								frameByteBuffer = fragment.getBuffer();
							}
						}

					} while (readOffset < TS_PACKETLEN && framePos < frameByteCount);

					isFirstTimecodePacket = false;
					isFirstAudioPacket = false;

				} while (framePos < frameByteCount);

				// Resets the queue so the next audio packet starts a new group.
				waitingAAC.clear();

			} else if (type == 9) { // video

				// Set even for config packets, so the PCR tracks the latest video time.
				lastVideoTimecode = timecode;

				int videoCodec = FLVUtils.getVideoCodec(firstByte);

				byte[] data = amfPacket.getData();
				int packetSize = amfPacket.getSize();

				// The AVCC or HVCC record starts at offset 5, after the flag byte, the packet-type
				// byte and 3 composition-time bytes.
				if (FLVUtils.isVideoCodecConfig(firstByte, secondByte)) {
					// config type
					if (secondByte == 0) {
						switch (videoCodec) {
						case 7: // H.264
							h264CodecConfigPart = H264Utils.breakApartAVCC(data, 5, packetSize - 5);
							h264CodecConfigInfo = H264Utils.decodeAVCC(data, 5);
							break;
						case 12: // H.265
							h265CodecConfigPart = H265Utils.breakApartHVCC(data, 5, packetSize - 5);
							h265CodecConfigInfo = H265Utils.decodeHVCC(data, 5);
							break;
						default:
							break;
						}
					}
				} else {

					boolean hasVPS = false;
					boolean hasSPS = false;
					boolean hasPPS = false;
					boolean hasAUD = false;

					// The composition offset shifts the PTS away from the DTS, e.g. timecode 1000
					// and offset 80 give DTS 90000 and PTS 97200; a DTS is written only when the
					// offset is nonzero.
					int offsetMillis = FLVUtils.getVideoTimecodeOffset(data);
					long videoDTS = timecode * 90;
					long videoPTS = offsetMillis == 0 ? videoDTS : (timecode + offsetMillis) * 90;
					boolean hasDTSPTS = offsetMillis != 0;

					List<PacketFragment> fragments = new ArrayList<PacketFragment>();

					// One 00 00 00 01 start code array is shared by every NAL unit of this frame,
					// replacing each length prefix.
					byte[] header = new byte[4];
					header[3] = 1;

					// The length-prefix size comes from the stored config, defaulting to 4 bytes.
					int headerLen = 4;
					if (h264CodecConfigInfo != null) {
						headerLen = h264CodecConfigInfo.getNALUnitLen();
					} else if (h265CodecConfigInfo != null) {
						headerLen = h265CodecConfigInfo.getNALUnitLen();
					}

					int frameByteCount = 0;
					int fragmentCount = 0;
					int pos = 5;

					// split the frame into NAL units
					while (pos+headerLen <= packetSize) {
						// A zero, negative or overrunning length ends parsing; NAL units already
						// collected are still sent.
						int len = BufferUtils.byteArrayToInt(data, pos, headerLen);
						pos += headerLen;

						if (len <= 0 || pos+len > packetSize) {
							break;
						}

						switch (videoCodec) {
						case 7: {
							// H.264 NAL type is the low 5 bits: 7 is SPS, 8 is PPS and 9 is AUD.
							int nalUnitType = data[pos] & 0x1f;
							if (nalUnitType == 7) {
								hasSPS = true;
								break;
							}
							if (nalUnitType == 8) {
								hasPPS = true;
								break;
							}
							if (nalUnitType == 9) {
								hasAUD = true;
							}
							break;
						}
						case 12: {
							// H.265 NAL type is bits 1 to 6 of the first header byte: 32 is VPS,
							// 33 SPS, 34 PPS and 35 AUD.
							int nalUnitType = (data[pos] >> 1) & 0x3f;
							if (nalUnitType == 32) {
								hasVPS = true;
								break;
							}
							if (nalUnitType == 33) {
								hasSPS = true;
								break;
							}
							if (nalUnitType == 34) {
								hasPPS = true;
								break;
							}
							if (nalUnitType == 35) {
								hasAUD = true;
							}
							break;
						}
						default:
							break;
						}

						// Each NAL unit adds two list entries (start code, then payload) and len+4
						// bytes; fragmentCount counts NAL units, not list entries.
						fragments.add(new PacketFragment(header, 0, header.length));
						fragments.add(new PacketFragment(data, pos, len));
						frameByteCount += (len+header.length);
						fragmentCount++;

						pos += len;
						if (pos >= packetSize)
							break;
					}

					int frameType = FLVUtils.getFrameType(firstByte);

					// fragmentPos is the list index where missing AUD or parameter-set units get
					// inserted; skipping a NAL unit already in the frame advances it by 2 entries,
					// while an inserted AUD advances it by 1.
					int fragmentPos = 0;

					if (hasAUD) {
						fragmentPos += 2;
					} else { // AUD
						byte[] nal = null;
						switch(videoCodec) {
						case 7:
							// The built AUD is the start code, NAL header 9 and one byte chosen by
							// frameType (1, 3 or anything else).
							nal = new byte[6];
							nal[3] = 0x01;
							nal[4] = 9;

							if (frameType == 1)
								nal[5] = (byte) 0x10;
							else if (frameType == 3)
								nal[5] = (byte) 0x50;
							else 
								nal[5] = (byte) 0x30;
							break;
						case 12:
							// The H.265 AUD has a 2-byte NAL header, 0x46 then 0x01, followed by
							// the byte chosen by frameType.
							nal = new byte[7];
							nal[3] = 0x01;
							nal[4] = (0x23 << 1); // AUD
							nal[5] = 0x01;

							if (frameType == 1)
								nal[6] = (byte) 0x10;
							else if (frameType == 3)
								nal[6] = (byte) 0x50;
							else 
								nal[6] = (byte) 0x30;
							break;
						default:
							break;
						}

						if (nal != null) {
							fragments.add(fragmentPos, new PacketFragment(nal, 0, nal.length));
							fragmentPos += 1;
							frameByteCount += nal.length;
							fragmentCount++;
						}
					}

					// if we are an iframe and we didn't find SPS/PPS/VPS, then we need to add it to the front of the sequence
					// so it can be decoded correctly
					switch(videoCodec) {
					case 7:
						// Only key frames (frameType 1) lacking a parameter set get copies from
						// the stored config, so decoders can start at any key frame.
						if (frameType == 1 && (!hasSPS || !hasPPS)) {

							if (frameType == 1) {
								if (hasSPS) {
									fragmentPos += 2;
								} else {
									// add SPS
									if (h264CodecConfigPart != null && h264CodecConfigPart.sps != null) {
										// Each inserted set gets its own 4-byte start code array
										// and counts as one more NAL unit in fragmentCount.
										byte[] nalu = new byte[4];
										nalu[3] = 0x01;
										fragments.add(fragmentPos, new PacketFragment(nalu, 0, nalu.length));
										fragmentPos += 1;

										fragments.add(fragmentPos, new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
										fragmentPos += 1;

										frameByteCount += (h264CodecConfigPart.sps.length+nalu.length);
										fragmentCount++;							
									}
								}
							}

							if (frameType == 1) {
								if (hasPPS) {
									fragmentPos += 2;
								} else {
									// add PPS
									if (h264CodecConfigPart != null && h264CodecConfigPart.ppss != null) {
										// Every PPS from the stored config is inserted in order,
										// each behind its own start code.
										for (byte[] pps : h264CodecConfigPart.ppss) {
											byte[] nalu = new byte[4];
											nalu[3] = 0x01;
											fragments.add(fragmentPos, new PacketFragment(nalu, 0, nalu.length));
											fragmentPos += 1;

											fragments.add(fragmentPos, new PacketFragment(pps, 0, pps.length));
											fragmentPos += 1;

											frameByteCount += (pps.length+nalu.length);
											fragmentCount++;														
										}
									}
								}
							}
						}
						break;

					case 12:
						// H.265 key frames need VPS, SPS and PPS; any missing kind is inserted
						// from the stored HVCC parts, in that order.
						if (frameType == 1 && (!hasVPS || !hasSPS || !hasPPS)) {

							if (frameType == 1) {
								if (hasVPS) {
									fragmentPos += 2;
								} else {
									// add VPS
									if (h265CodecConfigPart != null && h265CodecConfigPart.vps != null) {
										byte[] nalu = new byte[4];
										nalu[3] = 0x01;
										fragments.add(fragmentPos, new PacketFragment(nalu, 0, nalu.length));
										fragmentPos += 1;

										fragments.add(fragmentPos, new PacketFragment(h265CodecConfigPart.vps, 0, h265CodecConfigPart.vps.length));
										fragmentPos += 1;

										frameByteCount += (h265CodecConfigPart.vps.length+nalu.length);
										fragmentCount++;							
									}
								}
							}

							if (frameType == 1) {
								if (hasSPS) {
									fragmentPos += 2;
								} else {
									// add SPS
									if (h265CodecConfigPart != null && h265CodecConfigPart.psps != null) {
										// psps holds the SPS list from the HVCC record.
										for (byte[] sps : h265CodecConfigPart.psps) {
											byte[] nalu = new byte[4];
											nalu[3] = 0x01;
											fragments.add(fragmentPos, new PacketFragment(nalu, 0, nalu.length));
											fragmentPos += 1;

											fragments.add(fragmentPos, new PacketFragment(sps, 0, sps.length));
											fragmentPos += 1;

											frameByteCount += (sps.length+nalu.length);
											fragmentCount++;														
										}
									}
								}
							}

							if (frameType == 1) {
								if (hasPPS) {
									fragmentPos += 2;
								} else {
									// add PPS
									if (h265CodecConfigPart != null && h265CodecConfigPart.ppss != null) {
										for (byte[] pps : h265CodecConfigPart.ppss) {
											byte[] nalu = new byte[4];
											nalu[3] = 0x01;
											fragments.add(fragmentPos, new PacketFragment(nalu, 0, nalu.length));
											fragmentPos += 1;

											fragments.add(fragmentPos, new PacketFragment(pps, 0, pps.length));
											fragmentPos += 1;

											frameByteCount += (pps.length+nalu.length);
											fragmentCount++;														
										}
									}
								}
							}
						}
						break;
					default:
						break;
					}

					// A frame with no parseable NAL units produces no TS packets.
					if (fragmentCount > 0) {				

						int framePos = 0;

						PacketFragment firstVideoFragment = fragments.remove(0);

						int fragmentOffset = 0;
						int fragmentStart = firstVideoFragment.getOffset();
						int fragmentLen = firstVideoFragment.getLen();
						byte[] frameByteBuffer = firstVideoFragment.getBuffer(); 

						// Computed once per frame; the first TS packet of every PES piece of this
						// frame carries the same PCR.
						long pcrTimecode = computePCRTimecode();

						int videoRTPPacketCount = 0;

						// 0xfff2 = 65522 payload bytes keeps the PES length within 16 bits even
						// with PTS and DTS: 65522+10+3 = 65535.
						int maxFrameFragmentLen = 0xfff2;
						if (mpegtsAlwaysSendZeroPacketLen)
							maxFrameFragmentLen = Integer.MAX_VALUE;

						// Each pass writes one PES packet; large frames are split, e.g. 150000
						// bytes become 65522, 65522 and 18956, all with the same PTS.
						do {

							boolean isFirstFragmentPacket = true;
							boolean isPCRPacket = true;
							int frameFragmentPos = 0;

							int frameByteReadLen = frameByteCount - framePos;

							if (frameByteReadLen > maxFrameFragmentLen) {
								frameByteReadLen = maxFrameFragmentLen;
							} 

							// Only the first PES of a frame sets the 0x04 data-alignment bit in
							// its flags byte.
							videoRTPPacketCount++;

							do {
								count += TS_PACKETLEN;

								writeTimecode = packetPTS;
								reserveTSPacket(outputStream, transportTrack, writeTimecode);

								int readOffset = 0;
								block[pptr + (readOffset++)] = (byte) TS_SYNCBYTE;
								block[pptr + (readOffset++)] = (byte) (
										(isFirstFragmentPacket ? 0x40 : 0) +
										((videoPID >> 8) & 0x1F));
								block[pptr + (readOffset++)] = (byte) (videoPID & 0xFF);

								if (videoCCounter == -1)
									videoCCounter = 1;
								else
									videoCCounter++;
								block[pptr + (readOffset++)] = (byte) (0x10 + (videoCCounter & 0x0F));

								int headerByteCount = 0;

								if (isFirstFragmentPacket) {
									headerByteCount += 9;								
									headerByteCount += (hasDTSPTS ? 10 : 5);
								}

								// Same payload arithmetic as for audio, but capped by the bytes
								// left in this PES piece, not the whole frame.
								int frameByteReadCount = TS_PACKETLEN - readOffset - headerByteCount;
								if (frameByteReadCount > frameByteReadLen - frameFragmentPos)
									frameByteReadCount = frameByteReadLen - frameFragmentPos;

								if (isPCRPacket) {
									// adaptation field with PCR
									block[pptr + 3] = (byte) (block[pptr + 3] | 0x20);
									int pcrAdaptationHeaderLen = 8;
									frameByteReadCount = TS_PACKETLEN - readOffset - headerByteCount - pcrAdaptationHeaderLen;
									if (frameByteReadCount > frameByteReadLen - frameFragmentPos)
										frameByteReadCount = frameByteReadLen - frameFragmentPos;

									int fillCount = 0;
									if (readOffset + frameByteReadCount + headerByteCount + pcrAdaptationHeaderLen < TS_PACKETLEN) {
										fillCount = TS_PACKETLEN - (readOffset + frameByteReadCount + headerByteCount + pcrAdaptationHeaderLen);
									}

									block[pptr + (readOffset++)] = (byte) ((pcrAdaptationHeaderLen - 1 + fillCount) & 0xFF);
									// 0x10 is the PCR flag; 0x40 marks random access on key frames
									// and 0x80 a discontinuity on the first video packet.
									block[pptr + (readOffset++)] = (byte) ((isFirstVideoPacket ? 0x90 : 0x10) | (frameType == 1 ? 0x40 : 0));

									long pcrVal = pcrTimecode * 90;

									if (debugEnabled)
										logInfo(JSON.subSequence("", 50 + 63) + pcrVal);

									byte bval[] = BufferUtils.longToByteArray(pcrVal << 7);

									block[pptr + (readOffset+4)] = (byte) ((bval[7] & 0x80) + 0x7E);
									block[pptr + (readOffset+3)] = (byte) (bval[6] & 0xFF);
									block[pptr + (readOffset+2)] = (byte) (bval[5] & 0xFF);
									block[pptr + (readOffset+1)] = (byte) (bval[4] & 0xFF);
									block[pptr + (readOffset+0)] = (byte) (bval[3] & 0xFF);
									readOffset += 6;	

									if (fillCount > 0) {
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + (readOffset), fillCount);
										readOffset += fillCount;
									}

									frameByteReadCount = TS_PACKETLEN - readOffset - headerByteCount;
									if (frameByteReadCount > frameByteReadLen - frameFragmentPos)
										frameByteReadCount = frameByteReadLen - frameFragmentPos;

								} else if (readOffset + frameByteReadCount + headerByteCount < TS_PACKETLEN) {

									// Stuffing-only adaptation field for a short last packet,
									// built exactly as in the audio path.
									int fillBytesCount = 0;
									if (readOffset + frameByteReadCount + headerByteCount < TS_PACKETLEN) {
										fillBytesCount = TS_PACKETLEN - (readOffset + frameByteReadCount + headerByteCount);
									}

									// adaptation field
									block[pptr + 3] = (byte) (block[pptr + 3] | 0x20);
									if (fillBytesCount > 1) {
										fillBytesCount--;
										block[pptr + (readOffset++)] = (byte) (fillBytesCount & 0xFF);
										block[pptr + (readOffset++)] = (byte) 0;		

										fillBytesCount--;
										if (fillBytesCount > 0) {
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + (readOffset), fillBytesCount);
											readOffset += fillBytesCount;						
										}
									} else {
										block[pptr + (readOffset++)] = (byte) 0;
									}

								} 

								isPCRPacket = false;

								if (isFirstFragmentPacket) {
									// PES header
									block[pptr + (readOffset++)] = 0x00;
									block[pptr + (readOffset++)] = 0x00;
									block[pptr + (readOffset++)] = 0x01;
									block[pptr + (readOffset++)] = videoStreamID; 

									int timecodeHeaderLen = (hasDTSPTS ? 10 : 5);

									// The length covers only this PES piece, frameByteReadLen, not
									// the whole frame.
									int packetLen = frameByteReadLen + timecodeHeaderLen + 3;
									if (mpegtsAlwaysSendZeroPacketLen)
										packetLen = 0;

									if (packetLen >= 65536) {
										System.out.println(Base64.regionMatches(-41 - -8, "")+packetLen);
									}

									BufferUtils.intToByteArray(packetLen, block, pptr+readOffset, 2);
									readOffset += 2;
									block[pptr + (readOffset++)] = (byte) (videoRTPPacketCount > 1 ? 0x80 : (0x84)); 
									block[pptr + (readOffset++)] = (byte) (hasDTSPTS ? 0xC0 : 0x80); 
									block[pptr + (readOffset++)] = (byte) (timecodeHeaderLen); 

									long pts = videoPTS;

									if (debugEnabled)
										logInfo(Base64.regionMatches(145 / 35, "") + pts);

									// PTS is written first with prefix 0x30 when a DTS follows,
									// and the DTS follows with prefix 0x10.
									block[pptr + (readOffset+4)] = (byte) (((pts & 0x7F) << 1) + 1);
									pts = pts >> 7;
									block[pptr + (readOffset+3)] = (byte) (pts & 0xFF);
									pts = pts >> 8;
									block[pptr + (readOffset+2)] = (byte) (((pts & 0x7F) << 1) + 1);
									pts = pts >> 7;
									block[pptr + (readOffset+1)] = (byte) (pts & 0xFF);
									pts = pts >> 8;
									block[pptr + (readOffset+0)] = (byte) ((((pts & 0x07) << 1) + 1) + (hasDTSPTS ? 0x30 : 0x20));
									readOffset += 5;

									if (hasDTSPTS) {
										pts = videoDTS;
										block[pptr + (readOffset+4)] = (byte) (((pts & 0x7F) << 1) + 1);
										pts = pts >> 7;
										block[pptr + (readOffset+3)] = (byte) (pts & 0xFF);
										pts = pts >> 8;
										block[pptr + (readOffset+2)] = (byte) (((pts & 0x7F) << 1) + 1);
										pts = pts >> 7;
										block[pptr + (readOffset+1)] = (byte) (pts & 0xFF);
										pts = pts >> 8;
										block[pptr + (readOffset+0)] = (byte) ((((pts & 0x07) << 1) + 1) + (hasDTSPTS ? 0x10 : 0x20));
										readOffset += 5;
									}
								}

								// The copy is bounded by the TS packet, the current PES piece and
								// the frame, so a piece boundary never lands inside another
								// piece's packet.
								int copyCount;
								do {

									copyCount = frameByteReadCount;

									if (copyCount > fragmentLen - fragmentOffset) {
										copyCount = fragmentLen - fragmentOffset;
									}

									System.arraycopy(frameByteBuffer, fragmentStart+fragmentOffset, block, pptr + readOffset, copyCount);
									fragmentOffset += copyCount;
									readOffset += copyCount;
									framePos += copyCount;
									frameByteReadCount -= copyCount;
									frameFragmentPos += copyCount;

									if (fragmentOffset >= fragmentLen) {
										fragmentOffset = 0;
										if (fragments.size() > 0) {
											PacketFragment nextFragment = fragments.remove(0);
											fragmentStart = nextFragment.getOffset();
											fragmentLen = nextFragment.getLen();
											frameByteBuffer = nextFragment.getBuffer();
										}
									}

								} while (readOffset < TS_PACKETLEN && frameFragmentPos < frameByteReadLen && framePos < frameByteCount);

								isFirstFragmentPacket = false;
								isFirstVideoPacket = false;

							} while (frameFragmentPos < frameByteReadLen && framePos < frameByteCount);

						} while (framePos < frameByteCount);
					}

				}

			}
		}
		
		// Without flushEveryPacket, blocks are sent only when full, so TS packets may wait for
		// later input.
		if (transportTrack != null && count > 0 && (mpegtsFlushEveryPacket)) {
			flushBlock(outputStream, transportTrack, false, writeTimecode, type == 9);
		}
		
		return count;
	}

	/**
	 * Does nothing and reports zero bytes; a partly filled block stays buffered.
	 */
	@Override
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack) {
		return 0;
	}
	
	/**
	 * Records the codec of the starting packet: audio also yields the AAC object type for the PMT,
	 * and video sets videoCodec, which makes video carry the PCR. Each call updates only the
	 * fields for its packet's type.
	 */
	@Override
	public void extractStreamInfo(RTPTrack trackInfo, AMFPacket startTimecodeAMFPacket, AMFPacket startAACAMFPacket) {
		
		if (startTimecodeAMFPacket == null)
			return;
		
		if (startTimecodeAMFPacket.getType() == 8) {
			
			audioCodec = FLVUtils.getAudioCodec(startTimecodeAMFPacket);
			if (audioCodec == 10) {
				if (startAACAMFPacket != null && startAACAMFPacket.getSize() > 2) {
					byte[] data = startAACAMFPacket.getData();
					if (data != null) {
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
						if (aacFrame != null)
							audioObjectType = aacFrame.getProfileObjectType();
					}
				} 
			}
			
			if (debugEnabled)
				logInfo(JSON.subSequence("", 965 / 177) + audioCodec + Base64.regionMatches(1207 / 247, "") + audioObjectType);

			
		} else if (startTimecodeAMFPacket.getType() == 9) {
			videoCodec = FLVUtils.getVideoCodec(startTimecodeAMFPacket);
		}	
	}

	/**
	 * Builds the SDP text from sdpTypeId and the 90000 Hz clock; if building it throws, the error
	 * is logged and an empty SDP string is returned with the same timescale and type.
	 */
	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack trackInfo, IMediaStream stream, AMFPacket startTimecodeAMFPacket, AMFPacket startAACAMFPacket, int width, int height) {
		StringBuffer buff = new StringBuffer();

		int scaleRate = 90000;
		
		try {
			buff.append(Base64.regionMatches(43 - 2, "") + sdpTypeId + Base64.regionMatches(41 + 110, "") + scaleRate + Base64.regionMatches(5 * 49, ""));
		} catch (Exception e) {
			logError(Base64.regionMatches(410 / 97, ""), e);
		}
		
		RTPDescribeInfo descInfo = new RTPDescribeInfo();
		descInfo.setSDPStr(buff.toString());
		descInfo.setTimescale(scaleRate);
		descInfo.setSDPTypeId(sdpTypeId);
		
		return descInfo;
	}

	private String logPrefix = null;

	/**
	 * The prefix is built once transportTrack is known and then cached; a failure leaves it null,
	 * so later calls try again, and the empty string is used meanwhile.
	 */
	private final String getLogPrefix() {
		if (logPrefix == null && transportTrack != null) {
			try {
				logPrefix = "" + transportTrack.getStream().getAppName() + "" + transportTrack.getStream().getAppInstanceName() + "" + transportTrack.getStream().getStreamName() + JSON.subSequence("", -64 - -19);
			} catch (Exception e) {}
		}
		if (logPrefix == null)
			return "";
		return logPrefix;
	}

	/**
	 * Every log line goes through getLogPrefix, so messages name the stream once the transport
	 * track is known.
	 */
	private final void logInfo(String log) {
		WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class).info(getLogPrefix() + log);
	}

	private final void logError(String logStr, Throwable e) {
		WMSLoggerFactory.getLogger(RTPPacketizerMPEGTS.class).error(getLogPrefix() + logStr, e);
	}


}
