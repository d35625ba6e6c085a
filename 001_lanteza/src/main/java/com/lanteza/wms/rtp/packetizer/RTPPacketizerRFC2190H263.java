/*
 * Splits H.263 video frames into RTP packets and describes the stream in SDP with a fixed clock
 * fallback. handleAMFPacket skips the first three bytes of each codec 9 packet and cuts the rest
 * into pieces of at most maxPacketSize minus 2 bytes. It queues one block per piece and writes
 * them together in the same call, so flushPackets has nothing left to send.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerRFC2190H263 extends RTPPacketizerVideoBase implements IRTPPacketizer
{
    protected int maxPacketSize = 1438;
    protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
    protected boolean isBalanced = true;

    public RTPPacketizerRFC2190H263()
    {
        super();
        sdpTypeId=96;
    }

    public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long fileOffset)
    {
        int bytesWritten = 0;
        bytesWritten += rtcpSender.sendRTCP(outStream, this, stream, rtpTrack, amfPacket, fileOffset);
        try
        {
            if (amfPacket.getSize() < 2)
                return bytesWritten;
            int firstByte = amfPacket.getFirstByte();
            amfPacket.getSecondByte();
            int videoCodec = FLVUtils.getVideoCodec(firstByte);
            if (videoCodec == 9)
            {
                byte[] buf = amfPacket.getData();
                int pos = 3;
                int dataSize = amfPacket.getSize() - pos;

                int clockRate = rtpTrack.getTimescale();

                // split the frame into packets, each with a 2 byte payload header after the 12 byte RTP header
                int offset = 0;
                // The do-while always emits at least one packet, so an empty frame still sends a
                // header-only packet.
                do
                {
                    // Each packet carries up to 1436 payload bytes by default, so a 3000-byte
                    // frame goes out as 1436, 1436 and 128 bytes.
                    int mrdSize = maxPacketSize - 2;
                    if (mrdSize > (dataSize - offset))
                        mrdSize = (dataSize - offset);

                    int bufSize = 12 + 2 + mrdSize;
                    byte[] buffer = new byte[bufSize];
                    // Every fragment of a frame carries the same timestamp; for example, 2000 ms
                    // at 90000 Hz gives 180000.
                    PendingBlock pb = new PendingBlock(buffer, bufSize, fileOffset * clockRate / 1000);
                    addPendingBlock(pb);

                    // Byte 12 is 0x04 only on the first fragment of a frame, and byte 13 stays 0.
                    buffer[12] = (byte)(offset == 0 ? 0x04 : 0x00);
                    System.arraycopy(buf, pos + offset, buffer, 14, mrdSize);

                    offset += mrdSize;
                }
                while (offset < dataSize);

                bytesWritten += writePendingBlocks(outStream, rtpTrack, sdpTypeId);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.subSequence("", 25 * 27), e);
        }
        return bytesWritten;
    }
    
	public int flushPackets(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack) 
	{
		return 0;
	}

    public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket videoConfigPacket, AMFPacket audioConfigPacket, int audioCodecId, int timescale)
    {
        StringBuffer sdpStr = new StringBuffer();

        int clockRate = timescale;
        // Falls back to a 90000 Hz clock when no positive timescale is given, and reports that
        // rate back in the result.
        if (clockRate <= 0)
            clockRate = 90000;

        try
        {
            int tmpSdpTypeId = sdpTypeId;
            sdpStr.append(JSON.subSequence("", 43 + 12) + tmpSdpTypeId + JSON.subSequence("", 107 + 89) + clockRate + Base64.regionMatches(42 + 117, ""));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerRFC2190H263.class).error(JSON.subSequence("", 15 * 51), e);
        }

        RTPDescribeInfo ret = new RTPDescribeInfo();
        ret.setSDPStr(sdpStr.toString());
        ret.setTimescale(clockRate);
        ret.setSDPTypeId(sdpTypeId);
        return ret;
    }

}
