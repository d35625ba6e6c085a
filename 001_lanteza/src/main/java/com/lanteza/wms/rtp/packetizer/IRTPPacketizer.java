/*
 * Defines how a packetizer turns AMF media packets into RTP packets written to an OutputStream.
 * handleAMFPacket may hold data back, flushPackets writes what remains, and getDescribeInfo builds
 * the SDP text for a track. The type constants 96 and 97 are dynamic payload types shared by
 * several codecs. The values 14 and 33 are the static RTP payload types for MPEG audio and MPEG-2
 * transport streams.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public static final int RTPTYPE_RFC3984H264 = 97;
	public static final int RTPTYPE_RFCXXXXH265 = 97;
	public static final int RTPTYPE_MPEG4AAC = 96;
	public static final int RTPTYPE_MPEG4LATM = 96;
	public static final int RTPTYPE_RFC2190H263 = 96;
	public static final int RTPTYPE_SPEEX = 96;
	public static final int RTPTYPE_MP3	= 14;
	public static final int RTPTYPE_MP2T = 33;
	
	public int handleAMFPacket(OutputStream out, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packetIn, long timeCodeOffset);

	public int flushPackets(OutputStream out, IMediaStream stream, RTPTrack rtpTrack);
	
	public long getPacketCount();
	public long getByteCount();
	public long getRTCPOctetCount();
	
	public int getSDPTypeId();
	public void setSDPTypeId(int sdpType);

	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket audioPacket, AMFPacket videoPacket);

	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioPacket, AMFPacket videoPacket, int sdpVersion, int sdpType);

	boolean isRTPWrapped();
	public void setRTPWrapped(boolean isRTPWrapped);

	public void resetSequence();	
	/**
	 * The sequence number the next sent packet will carry.
	 */
	public int getNextSequence();
	
	void init(IApplicationInstance appInstance, RTPSession rtpSession);

	public static final String CRLF_STR = "\r\n";

}
