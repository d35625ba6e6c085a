/*
 * Packs AAC audio from AMF packets into RTP packets that use MPEG-4 generic AU headers. Small
 * frames collect in pendingFragments until one more frame would exceed maxAudioGroupSize frames or
 * maxPacketSize bytes. emitPendingFragments then builds one packet with an AU header per frame. A
 * frame too large for one packet is split across several packets that share a timestamp. RTP
 * timestamps count samples, at a rate taken from getDescribeInfo or otherwise from the stream's
 * codec config.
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
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	/**
	 * Limit on the payload after the RTP header, including the AU-headers-length field and the AU
	 * headers.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();	
	protected int maxAudioGroupSize = 4;
	
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * -1 while no frame is pending; otherwise the RTP timestamp of the first frame in the group.
	 */
	protected long pendingTimecode = -1;

	/**
	 * Stays -1 until a sample rate is known; while it is not positive, frames are dropped and only
	 * RTCP is sent.
	 */
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;
	protected long lastTimecode = -1;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	
	protected boolean inited = false;
	
	public RTPPacketizerMPEG4AAC()
	{
		sdpTypeId = RTPTYPE_MPEG4AAC;
	}
	
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packetIn, long timeCodeOffset)
	{
		// The group size property is read once, on the first packet; later changes to the property
		// are not picked up.
		if (!inited)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				if (props != null)
				{
					maxAudioGroupSize = props.getPropertyInt(JSON.subSequence("", 35 * 45), maxAudioGroupSize);
				}
			}
			
			inited = true;
		}
		
		int sent = 0;
		// RTCP is sent before any checks, so packets that are later ignored can still trigger it.
		sent += rtcpSender.sendRTCP(out, this, stream, rtpTrack, packetIn, timeCodeOffset);
		
		try
		{
			// Packets need the 2 header bytes plus payload; codec config packets carry no audio
			// and are skipped.
			if (packetIn.getSize() < 4)
				return sent;
			
			int firstByte = packetIn.getFirstByte();
			packetIn.getSecondByte();
	
			FLVUtils.getAudioCodec(firstByte);
			
			if (FLVUtils.isAudioCodecConfig(packetIn))
				return sent;
			
			// Reads the sample rate lazily from the codec config, which requires stream to be
			// non-null here.
			if (timescale < 0)
			{
				AMFPacket packetCodecConfig = stream.getAudioCodecConfigPacket(timeCodeOffset);
				if (packetCodecConfig != null && packetCodecConfig.getSize() >= 4)
				{
					AACFrame frame = AACUtils.decodeAACCodecConfig(packetCodecConfig.getData(), 2);
					if (frame != null)
					{
						timescale = frame.getSampleRate();
						channels = frame.getChannels();
						sampleCount = frame.getSampleCount();
					}
				}
			}
			
			if (timescale > 0)
			{
				// Converts milliseconds to samples, e.g. 1000 ms at 44100 Hz gives 44100.
				long timecode = Math.round((timeCodeOffset*timescale)/(double)1000);

				if (lastAACSampleRate == -1 || lastAACSampleRate != timescale)
				{
					lastAACSampleRate = timescale;
					lastAACTimecode = Math.round((timeCodeOffset*lastAACSampleRate)/(double)1000);
				}
				else
				{
					// Predicts one frame after the last timestamp and keeps the prediction if it
					// maps back to within 1 ms of the packet time, e.g. at 44100 Hz with last
					// 44100 and 1024 samples, 45124 maps to 1023 ms, so a packet at 1023 ms gets
					// 45124 instead of the rounded 45114; otherwise it resyncs.
					long sampleTimecode = lastAACTimecode + sampleCount;

					int aacTimecode = (int)Math.abs(Math.round((sampleTimecode*1000.0)/(double)lastAACSampleRate) - timeCodeOffset);
					if (aacTimecode <= 1)
					{
						lastAACTimecode = sampleTimecode;
						timecode = lastAACTimecode;
					}
					else
					{
						lastAACTimecode = Math.round((timeCodeOffset*lastAACSampleRate)/(double)1000);
					}
				}
				
				// get the payload (AAC audio data minus the first two bytes)
				byte[] audioData = packetIn.getData();
				int inOffset = 2;
				int inLen = packetIn.getSize() - inOffset;
				int bitLen = inLen * 8;
				
				// The 4 bytes are the 2-byte AU-headers-length field plus one 2-byte AU header.
				if (4+inLen > maxPacketSize)
				{
					// need to split the audio into multiple chunks
					
					// emit pending fragments
					emitPendingFragments(out, pendingCount, pendingSize, pendingTimecode);
					sent += writePendingBlocks(out, rtpTrack, sdpTypeId);
					pendingCount = 0;
					pendingSize = 0;
					pendingTimecode = -1;
					
					// max payload size for each packet
					int groupCount = 0;
					// For example, maxPacketSize 1360 gives 1356 bytes per packet, so a 3000-byte
					// frame needs 3 packets, and leveling makes them 1000 bytes each instead of
					// 1356, 1356 and 288.
					int payloadLen = maxPacketSize - 2 - 2; 
					
					// packet count
					int packetCount = inLen / payloadLen + (((inLen % payloadLen) > 0) ? 1 : 0);
					
					// max payload len for each packet (leveled out)
					payloadLen = inLen / packetCount + (((inLen % packetCount) > 0) ? 1 : 0);
					
					int payloadOffset = 0;
					
					do
					{
						int curPayloadLen = payloadLen;
						if (payloadOffset + curPayloadLen > inLen)
							curPayloadLen = inLen - payloadOffset;
						
						// 16 bytes: 12-byte RTP header, 2-byte AU-headers-length set to 16 bits,
						// and one AU header carrying the full frame size in bits.
						int dataLen = 16 + curPayloadLen;
						
						// allocate the next response packet
						byte[] response = new byte[dataLen];
						
						// Every fragment gets the frame's start time in samples, taken directly
						// from timeCodeOffset by integer division, e.g. 1000 ms at 44100 Hz gives
						// 44100.
						long timecodeInSamples = timeCodeOffset * timescale / 1000;
						
						// add this packet to the queue
						addPendingBlock(new PendingBlock(response, dataLen, timecodeInSamples));
						
						// two byte header
						BufferUtils.intToByteArray(0x0010, response, 12, 2);
						
						// length of input payload
						BufferUtils.intToByteArray(bitLen, response, 14, 2);
						
						// copy payload
						System.arraycopy(audioData, inOffset+payloadOffset, response, 16, curPayloadLen);

						groupCount++;
						payloadOffset += curPayloadLen;
					}
					while(payloadOffset < inLen);
					sent += writePendingBlocks(out, rtpTrack, sdpTypeId);
				}
				else
				{	
					// emit pending fragments
					int nextFragmentSize = pendingCount+1;
					// Payload size if this frame joined the group, e.g. 3 pending 600-byte frames
					// plus a 200-byte one give 2 + 8 + 1800 + 200 = 2010, which exceeds 1360, so
					// the group is sent first.
					int nextSize = 2 + (nextFragmentSize*2) + pendingSize + inLen;
					if (pendingCount >= maxAudioGroupSize || nextSize > maxPacketSize)
					{
						emitPendingFragments(out, pendingCount, pendingSize, pendingTimecode);
						sent += writePendingBlocks(out, rtpTrack, sdpTypeId);
						pendingCount = 0;
						pendingSize = 0;
						pendingTimecode = -1;
					}
					
					pendingFragments.add(new PacketFragment(audioData, inOffset, inLen));
					pendingCount++;
					pendingSize += inLen;
					
					// The group takes the timestamp of its first frame.
					if (pendingTimecode < 0)
						pendingTimecode = timecode;				
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(JSON.subSequence("", 369 / 61), e);
		}
		
		return sent; 
	}

	/**
	 * Builds a packet with the AU-headers-length in bits (16 per frame), then each frame size
	 * shifted left 3 with index 0, then the frame bytes, e.g. frames of 200, 210 and 190 bytes
	 * give 12 + 2 + 6 + 600 = 620 bytes and a length of 48. pendingCount and
	 * pendingAudioBytesCount must match the list for the buffer size to fit, and the caller still
	 * sends the block and resets the counters.
	 */
	private final void emitPendingFragments(OutputStream out, int pendingCount, int pendingAudioBytesCount, long timecode)
	{
		int len = pendingFragments.size();
		
		if (len > 0)
		{
			int dataLen = RTPHEADERSIZE + 2 + (pendingCount*2) + pendingAudioBytesCount;
			byte[] response = new byte[dataLen];
			addPendingBlock(new PendingBlock(response, dataLen, timecode));
			
			int pos = 0;
			
			// two byte header
			BufferUtils.intToByteArray((2*pendingCount)<< 3, response, RTPHEADERSIZE+pos, 2);
			pos += 2;
			
			// length of each input payload
			for(int i=0; i<len; i++)
			{
				PacketFragment packetFragment = pendingFragments.get(i);
				BufferUtils.intToByteArray(packetFragment.getLen()<<3, response, RTPHEADERSIZE+pos, 2);
				pos += 2;
			}
			
			// copy the payloads
			for(int i=0; i<len; i++)
			{
				PacketFragment packetFragment = pendingFragments.get(i);
				System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), response, RTPHEADERSIZE+pos, packetFragment.getLen());
				pos += packetFragment.getLen();
			}
			pendingFragments.clear();
		}
	}
	
	/**
	 * Sends any frames still grouped; without this call up to maxAudioGroupSize frames stay queued
	 * after the last handleAMFPacket.
	 */
	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack rtpTrack)
	{
		int sent = 0;
		if (pendingCount > 0)
		{
			emitPendingFragments(out, pendingCount, pendingSize, pendingTimecode);
			sent += writePendingBlocks(out, rtpTrack, sdpTypeId);
			pendingCount = 0;
			pendingSize = 0;
			pendingTimecode = -1;
		}
		
		return sent;
	}
	
	/**
	 * Resets channels and sets timescale to sdpType, so a positive sdpType fixes the rate
	 * handleAMFPacket uses afterwards; otherwise the rate comes from the decoded config. The
	 * config bytes are hex-encoded into the SDP.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioPacket, AMFPacket videoPacket, int sdpVersion, int sdpType)
	{
		StringBuffer sdpStr = new StringBuffer(); 
		channels = 0;
		timescale = sdpType;
		
		try
		{
			long audioStartTS = audioPacket == null ? 0 : audioPacket.getAbsTimecode();
	
			byte[] asc = new byte[1];
			// The codec config is read from videoPacket, skipping its first 2 bytes.
			if (videoPacket != null && videoPacket.getSize() >= 4)
			{
				asc = new byte[videoPacket.getSize()-2];
				System.arraycopy(videoPacket.getData(), 2, asc, 0, asc.length);
				AACFrame decoderConfig = AACUtils.decodeAACCodecConfig(asc, 0);
				if (decoderConfig != null)
				{
					if (timescale <= 0)
						timescale = decoderConfig.getSampleRate();
					channels = decoderConfig.getChannels();
				}
			}
			
			sdpStr.append(Base64.regionMatches(6 - -9, "") + sdpTypeId + JSON.subSequence("", 81 - 33) + timescale + "" + channels + Base64.regionMatches(599 / 139, ""));

			sdpStr.append(JSON.subSequence("", 63 - -42) + sdpTypeId + JSON.subSequence("", 21 * 47) + BufferUtils.encodeHexString(asc) + JSON.subSequence("", 36 - 20));
			
		}
		catch (Exception e)
		{
			// After logging, the description is still returned with whatever SDP text was built
			// before the error.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.regionMatches(100 + 21, ""), e);
		}
		
		RTPDescribeInfo rtpDescribeInfo = new RTPDescribeInfo();
		rtpDescribeInfo.setSDPStr(sdpStr.toString());
		rtpDescribeInfo.setTimescale(timescale);
		rtpDescribeInfo.setChannels(channels);
		rtpDescribeInfo.setSDPTypeId(sdpTypeId);
		
		return rtpDescribeInfo;
	}

	public int getMaxAudioGroupSize()
	{
		return maxAudioGroupSize;
	}

	public void setMaxAudioGroupSize(int maxAudioGroupSize)
	{
		this.maxAudioGroupSize = maxAudioGroupSize;
	}

}
