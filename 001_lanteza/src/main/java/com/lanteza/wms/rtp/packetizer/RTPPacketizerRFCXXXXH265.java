/*
 * Turns H.265 video from FLV-style AMF packets into RTP payload blocks and builds the SDP text
 * that describes the track. A codec config packet with packet type 0 is parsed into HVCC parts and
 * info, which stay in fields for later frames. Each frame is scanned twice over its
 * length-prefixed NAL units: the first pass measures them, and the second either packs them all
 * into one aggregation packet (type 48) or sends each unit alone, splitting large ones into
 * fragmentation units (type 49). Blocks are queued with addPendingBlock and written by
 * writePendingBlocks within the same call. getDescribeInfo works on its own and re-parses the
 * config packet it is given.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265CodecConfigParts;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFCXXXXH265 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	public static final Class<RTPPacketizerRFCXXXXH265> CLASS = RTPPacketizerRFCXXXXH265.class;
	public static final String CLASSNAME = "";
	
	/**
	 * Payload header types written into bits 9 to 14 of the 2-byte NAL unit header: 48 marks an
	 * aggregation packet and 49 a fragmentation unit.
	 */
	public static final int PAYLOADHEADERTYPE_MULTI 	= 48; 
	public static final int PAYLOADHEADERTYPE_FRAG 	= 49; 

	/**
	 * Largest NAL unit sent whole, and the largest total aggregation payload; the 12 bytes
	 * reserved at the front of each block buffer are not counted.
	 */
	protected int maxPacketSize = 1360;
	protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
	protected boolean isBalanced = true;
	protected int pendingCount = 0;
	protected int pendingSize = 0;
	/**
	 * Holds the RTP-clock timecode of the last frame packetized, and stays -1 until the first
	 * frame.
	 */
	protected long lastTimecode = -1;
	protected boolean singleOptimization = true;
	protected boolean inited = false;
	/**
	 * Both config fields are replaced on each config packet with packet type 0; the info supplies
	 * the NAL length field size for every frame that follows.
	 */
	protected H265CodecConfigParts h265CodecConfigPart = null;
	protected H265CodecConfigInfo h265CodecConfigInfo = null;
	
	public RTPPacketizerRFCXXXXH265()
	{
		// 97 lies in the RTP dynamic payload type range, 96 to 127.
		sdpTypeId = 97;
	}

	@Override
	public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket videoPacket, long curTimecode)
	{
		// The property is read only on the first packet, and inited is set even when stream is
		// null, so the read is never retried.
		if(!inited)
		{
			if(stream != null)
			{
				WMSProperties props = stream.getProperties();
				if(props != null)
					singleOptimization = props.getPropertyBoolean(JSON.subSequence("", 392 / 65), singleOptimization);
			}
			
			inited = true;
		}
		
		return handleAMFPacketSingleOptimization(outStream, stream, rtpTrack, videoPacket, curTimecode);
	}

	@Override
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack)
	{
		// Returns 0 because every frame's blocks are written before
		// handleAMFPacketSingleOptimization returns, so nothing is left queued between calls.
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket videoPacket, AMFPacket configPacket, int format, int timescale)
	{
		StringBuffer sb = new StringBuffer();

		// A non-positive timescale falls back to 90000, the usual RTP video clock rate.
		if(timescale <= 0)
			timescale = 90000;

		try
		{
			String fmtpStr = "";
			String sizeStr = null;
			String fvaluestr = null;
			double frameRate = 0.0;
			
			boolean useDisplaySize = false;
			
			if(rtpTrack != null)
			{
				RTPStream rtpStream = rtpTrack.getRTPStream();
				if(rtpStream != null)
				{
					IApplicationInstance appInstance = rtpStream.getAppInstance();
					if (appInstance != null)
					{	
						WMSProperties props = appInstance.getRTPProperties();
						useDisplaySize = props.getPropertyBoolean(JSON.subSequence("", 39 * 11), useDisplaySize);
					}
				}
			}
			
			long curTimecode = 0;
			if(videoPacket != null)
				curTimecode = videoPacket.getAbsTimecode();

			// HVCC data starts at offset 5, after the FLV video tag header: one flags byte, one
			// packet type byte and a 3-byte composition time.
			if(configPacket != null && configPacket.getSize() >= 7)
			{
				int pos = 5;
				H265CodecConfigParts parts = H265Utils.breakApartHVCC(configPacket.getData(), pos, configPacket.getSize()-pos);
				if(parts != null)
				{
					try
					{
						// A decode failure is swallowed by the inner catch, so the VPS, SPS and
						// PPS strings from parts are still appended.
						H265CodecConfigInfo h265CodecConfigInfo = H265Utils.decodeHVCC(configPacket.getData(), pos);
						if(h265CodecConfigInfo != null)
						{
							frameRate = h265CodecConfigInfo.frameRate;
							// useDisplaySize selects the display dimensions over the coded frame
							// dimensions, both here and in the track fallback below.
							if(useDisplaySize)
							{
								fvaluestr = h265CodecConfigInfo.displayWidth + "" + h265CodecConfigInfo.displayHeight;
								sizeStr = Base64.regionMatches(52+74, "") + h265CodecConfigInfo.displayHeight + ""  + h265CodecConfigInfo.displayWidth + "";
							}
							else
							{
								fvaluestr = h265CodecConfigInfo.getFrameWidth() + "" + h265CodecConfigInfo.getFrameHeight();
								sizeStr = Base64.regionMatches(13*39, "") + h265CodecConfigInfo.getFrameHeight() + "" + h265CodecConfigInfo.getFrameWidth() + ""; 
							}

							fmtpStr += Base64.regionMatches(-2-(-22), "") + h265CodecConfigInfo.getProfileSpace(-1);
							fmtpStr += Base64.regionMatches(-52-(-33), "") + h265CodecConfigInfo.getProfileId(-1);
							fmtpStr += JSON.subSequence("", 415 / 65) + h265CodecConfigInfo.getTierFlag(-1);
							fmtpStr += JSON.subSequence("", 341 / 93) + h265CodecConfigInfo.getLevelId(-1);
							
							int[] interopConstraints = h265CodecConfigInfo.getInteropConstraints(-1);
							fmtpStr += JSON.subSequence("", 4-(-32));
							// Each constraint value is masked to one byte, 0 to 255, and appended
							// as hex.
							for(int i=0;i<interopConstraints.length;i++)
							{
								String h = Integer.toHexString(interopConstraints[i]&0xff);
								if(h.length() < 2)
									h = "" + h;
								fmtpStr += h;
							}

							int[] profileCompatibilityFlag = h265CodecConfigInfo.getProfileCompatibilityFlag(-1);
							fmtpStr += JSON.subSequence("", 97+119);
							for(int i=0;i<profileCompatibilityFlag.length;i++)
							{
								String h = Integer.toHexString(profileCompatibilityFlag[i]&0xff);
								if(h.length() < 2)
									h = "" + h;
								fmtpStr += h;
							}

						}
					}
					catch(Exception e)
					{
					}
					
					// A parameter set string is added only when it is non-empty.
					String spropVPS = parts.getSpropVPS();
					if(spropVPS.length() > 0)
						fmtpStr += Base64.regionMatches(-66-(-12), "") + spropVPS;
					
					String spropSPS = parts.getSpropSPS();
					if(spropSPS.length() > 0)
						fmtpStr += JSON.subSequence("", 64-61) + spropSPS;
					
					String spropPPS = parts.getSpropPPS();
					if(spropPPS.length() > 0)
						fmtpStr += JSON.subSequence("", -35-52) + spropPPS;
				}
			}
			
			// Track data fills only the values the config packet did not supply, so the HVCC
			// values win whenever both are present.
			if((sizeStr == null || fvaluestr == null) && stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if(rtpStream != null)
				{
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if(videoTrack != null)
					{
						if(sizeStr == null)
						{
							String tid = videoTrack.getTrackInfo(JSON.subSequence("", 15-(-10)));
							if(tid != null)
								sizeStr = tid;
						}
						
						if(fvaluestr == null)
						{
							int w = videoTrack.getFrameWidth();
							int h = videoTrack.getFrameHeight();
							
							if(useDisplaySize)
							{
								w = videoTrack.getDisplayWidth();
								h = videoTrack.getDisplayHeight();
							}
							// A zero or negative width or height leaves fvaluestr null, and its
							// SDP line is then left out.
							if(w > 0 && h > 0)
								fvaluestr = w + "" + h; 
						}
					}
				}
			}
				
			if(fmtpStr.startsWith(""))
				fmtpStr = fmtpStr.substring(1);

			int sdpTypeId = this.sdpTypeId;
			// The size, frame-size and frame-rate lines are appended only when their values exist,
			// and frame rate only when it is positive.
			sb.append(JSON.subSequence("", -41-19) + sdpTypeId + Base64.regionMatches(61*15, "") + timescale + Base64.regionMatches(79+13, ""));
			sb.append(JSON.subSequence("", -44-4) + sdpTypeId + " " + fmtpStr + JSON.subSequence("", 2-(-34)));
			if(sizeStr != null)
				sb.append(Base64.regionMatches(703/135, "") + sizeStr + JSON.subSequence("", 1152/241));
			if(fvaluestr != null)
				sb.append(Base64.regionMatches(-29-22, "") + sdpTypeId + " " + fvaluestr + Base64.regionMatches(15+25, ""));
			if(frameRate > 0.0)
				sb.append(Base64.regionMatches(1723/250, "") + frameRate + Base64.regionMatches(-8-25, ""));
		}
		catch (Exception e)
		{
			// On an exception the describe info is still returned, holding whatever text was built
			// before the failure.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 179/40), e);
		}

		RTPDescribeInfo descInfo = new RTPDescribeInfo();
		descInfo.setSDPStr(sb.toString());
		descInfo.setTimescale(timescale);
		descInfo.setSDPTypeId(sdpTypeId);

		return descInfo;		
	}

	/**
	 * Packetizes one AMF video packet and returns the bytes written, RTCP included.
	 */
	public int handleAMFPacketSingleOptimization(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket videoPacket, long curTimecode)
	{
		int bytesOut = 0;
		
		// RTCP is sent before the packet is checked, so its bytes count even when the packet is
		// skipped.
		bytesOut += rtcpSender.sendRTCP(outStream, this, stream, rtpTrack, videoPacket, curTimecode);

		try
		{
			// Packets under 9 bytes are skipped: 5 header bytes plus a 4-byte NAL length leave no
			// room for a NAL unit.
			if(videoPacket.getSize() < 9)
				return bytesOut;

			byte[] videoBuffer = videoPacket.getData();
			int frameLen = videoPacket.getSize();

			int byte1 = videoPacket.getFirstByte();
			int byte2 = videoPacket.getSecondByte();
			int codecId = FLVUtils.getVideoCodec(byte1);

			if (FLVUtils.isVideoCodecConfig(byte1, byte2))
			{
				if (byte2 == 0)
				{
					h265CodecConfigPart = H265Utils.breakApartHVCC(videoBuffer, 5, frameLen-5);
					h265CodecConfigInfo = H265Utils.decodeHVCC(videoBuffer, 5);
				}
			}
			else if (FLVUtils.isVideoCodecConfig(videoPacket))
			{
				// skip video codec config
			}
			else
			{

				int rtpTimescale = rtpTrack.getTimescale();
				// Milliseconds plus the composition offset are converted to the track clock; for
				// example 1000 ms plus a 40 ms offset at 90000 gives 1040*90000/1000 = 93600.
				long timecode = (curTimecode + FLVUtils.getVideoTimecodeOffset(videoBuffer)) * rtpTimescale / 1000;
				lastTimecode = timecode;
				
				// Without a config packet, NAL length fields are assumed to be 4 bytes.
				int nalLengthBytes = 4;
				if(h265CodecConfigInfo != null)
				{
					nalLengthBytes = h265CodecConfigInfo.getNALUnitLen();
				}

				int nalUnitCount = 0;
				int bytesNeeded = 0;
				int nalUnitTooBig = 0;
				int t_f = 0;
				// lay and tid become the smallest layer id and temporal id over all units, and t_f
				// is set if any unit has its F bit set; together they form the aggregation header.
				int lay = Integer.MAX_VALUE;
				int tid = Integer.MAX_VALUE;

				// scan NAL units to decide between aggregation and single/fragmented packets
				int bytesConsumed = 5;
				while(true)
				{
					if(bytesConsumed + nalLengthBytes > frameLen)
						break;
					int naluSize = BufferUtils.byteArrayToInt(videoBuffer, bytesConsumed, nalLengthBytes);
					bytesConsumed += nalLengthBytes;

					// The scan stops at a unit of 2 bytes or fewer, or one that runs past the
					// frame end, so later units are not counted.
					if (naluSize <= 2 || bytesConsumed + naluSize > frameLen)
						break;

					int naluheader = BufferUtils.byteArrayToInt(videoBuffer, bytesConsumed, 2);
					// NAL header layout: bit 15 is F, bits 9 to 14 the type, bits 3 to 8 the layer
					// id and bits 0 to 2 the temporal id.
					int f = ((naluheader>>15)&0x01) == 1 ? 1 : 0; 
					int idval = (naluheader>>3)&0x3f;
					int tidval = naluheader&0x07;
					
					if(f != 0)
						t_f = 1;
					if(idval < lay)
						lay = idval;
					if(tidval < tid)
						tid = tidval;
					
					nalUnitCount ++;
					// In an aggregation packet each unit costs its size plus a 2-byte length
					// field; units of 500 and 600 bytes give 502+602+2 = 1106, which is within
					// 1360, so they are aggregated.
					bytesNeeded += naluSize + 2;

					if(naluSize > maxPacketSize)
						nalUnitTooBig = 1;
					
					bytesConsumed += naluSize;
					
					if(bytesConsumed >= frameLen)
						break;
				}

				// payload header of the aggregation packet
				bytesNeeded += 2;
					
				// Aggregation needs at least two units, none over maxPacketSize, and a total that
				// fits.
				if (nalUnitTooBig != 0 || nalUnitCount <= 1 || bytesNeeded > maxPacketSize)
				{
					// send each NAL unit in its own packet, fragmenting the large ones

                    bytesConsumed = 5;
                    while(true)
                    {
                        if(bytesConsumed + nalLengthBytes > frameLen)
                            break;
                        int nalLength = BufferUtils.byteArrayToInt(videoBuffer, bytesConsumed, nalLengthBytes);
                        bytesConsumed += nalLengthBytes;
                        if (nalLength <= 0 || bytesConsumed + nalLength > frameLen)
                            break;

                        if(nalLength > maxPacketSize)
                        {
                            int bytesSent = 0;
                            int fuStartBit = 1;
                            int fuEndBit = 0;
                            
                            // The 2-byte NAL header is not copied, which is why bytesSent starts
                            // at 2; the original type is kept in z for the FU header, and the
                            // header's type is replaced by 49.
                            int naluheader = BufferUtils.byteArrayToInt(videoBuffer, bytesConsumed, 2);
                            bytesSent += 2;
                            int z = (naluheader>>9)&0x3f;
                            naluheader &= ~(0x3f<<9);
                            naluheader |= (PAYLOADHEADERTYPE_FRAG<<9); 

                            while (bytesSent < nalLength) {
                                // Each fragment holds up to maxPacketSize-3 payload bytes, after
                                // the 2-byte header and the 1-byte FU header; a 3000-byte unit
                                // sends 2998 bytes as 1357, 1357 and 284, with the start bit on
                                // the first and the end bit on the last.
                                int bytesInPacket = maxPacketSize - 3;
                                if (bytesSent+bytesInPacket > nalLength)
                                    bytesInPacket = nalLength - bytesSent;
                                if (bytesSent+bytesInPacket >= nalLength)
                                    fuEndBit = 1;
                                int contSize = 2 + 1 + bytesInPacket;

                                RTPPacketizerBase.PendingBlock pblock = new RTPPacketizerBase.PendingBlock(new byte[12 + contSize], 12 + contSize, timecode);
                                addPendingBlock(pblock);

                                BufferUtils.intToByteArray(naluheader, pblock.data, 12 + 0, 2);
                                int fuh = (((fuStartBit & 0x01) << 7) | ((fuEndBit & 0x01) << 6) | (z & 0x3F));
                                pblock.data[14] = (byte)fuh;
                                // Fragment data goes right after the 3 header bytes, at offset 15
                                // in the block.
                                System.arraycopy(videoBuffer, bytesConsumed + bytesSent, pblock.data, 12 + contSize - bytesInPacket, bytesInPacket);

                                bytesSent += bytesInPacket;
                                fuStartBit = 0;
                            }

                        }
                        else
                        {
                            // A unit that fits is sent whole with its own NAL header as the
                            // payload.
                            RTPPacketizerBase.PendingBlock pblock = new RTPPacketizerBase.PendingBlock(new byte[12 + nalLength], 12 + nalLength, timecode);
                            addPendingBlock(pblock);
                            System.arraycopy(videoBuffer, bytesConsumed, pblock.data, 12, nalLength);
                        }

                        bytesConsumed += nalLength;
                        if(bytesConsumed >= frameLen)
                            break;
                    }
				}
				else
				{
					// send all NAL units in one aggregation packet

					byte[] avpbuf = new byte[12 + bytesNeeded];

					RTPPacketizerBase.PendingBlock pblock = new RTPPacketizerBase.PendingBlock(avpbuf, 12 + bytesNeeded, timecode);
					addPendingBlock(pblock);
					
					int pidx = 0;

					// The aggregation header keeps the usual NAL header layout, with type 48 and
					// the combined F, layer id and temporal id.
					int naluheader = PAYLOADHEADERTYPE_MULTI << 9;
					if(t_f != 0)
						naluheader |= 0x8000;
					naluheader |= lay<<3;
					naluheader |= tid;
					
					BufferUtils.intToByteArray(naluheader, pblock.data, 12 + pidx, 2);
					pidx += 2;

					bytesConsumed = 5;
					while(true)
					{
						if (bytesConsumed + nalLengthBytes > frameLen)
							break;
						int naluSize = BufferUtils.byteArrayToInt(videoBuffer, bytesConsumed, nalLengthBytes);
						bytesConsumed += nalLengthBytes;

						if (naluSize <= 0 || bytesConsumed + naluSize > frameLen)
							break;
						
						// Each unit is written behind a 2-byte size, so sizes above 65535 could
						// not be represented, but the check at 323 keeps units at or below
						// maxPacketSize.
						BufferUtils.intToByteArray(naluSize, pblock.data, 12 + pidx, 2);
						pidx += 2;
						System.arraycopy(videoBuffer, bytesConsumed, pblock.data, 12 + pidx, naluSize);
						bytesConsumed += naluSize;
						pidx += naluSize;
						
						if(bytesConsumed >= frameLen)
							break;
					}
				}

				// All blocks queued for this frame are written here, using the packetizer's
				// payload type.
				bytesOut += writePendingBlocks(outStream, rtpTrack, sdpTypeId);
			}
		}
		catch (Exception e)
		{
			// On an exception the bytes already counted, RTCP included, are still returned.
			WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 59*5), e);
		}

		return bytesOut;

	}
}
