/*
 * Packetizes MP3 audio into RTP packets with a 4-byte MPEG audio header and describes the stream
 * in SDP using static payload type 14. handleAMFPacket drops the first byte of each codec 2 packet
 * and splits the rest into pieces of at most maxPacketSize minus 4 bytes. Each piece is tagged
 * with its byte offset in the frame, and all pieces are written in the same call. getDescribeInfo
 * parses one MP3 frame header to supply the timescale when the caller gives none and to pick the
 * channel count.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPPacketizerRFC2250MP3 extends RTPPacketizerAudioBase implements IRTPPacketizer
{
    protected int maxPacketSize = 1360;
    protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();
    protected int timescale = -1;
    protected int channels = -1;

    public RTPPacketizerRFC2250MP3()
    {
        super();
        sdpTypeId=14;
    }

    public int handleAMFPacket(OutputStream outStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long fileOffset)
    {
        int bytesWritten = 0;
        // RTCP is sent first, so its bytes are counted even when the packet is then skipped.
        bytesWritten += rtcpSender.sendRTCP(outStream, this, stream, rtpTrack, amfPacket, fileOffset);
        try
        {
            if (amfPacket.getSize() < 2)
                return bytesWritten;
            int firstByte = amfPacket.getFirstByte();
            int audioCodec = FLVUtils.getAudioCodec(firstByte);
            if (audioCodec == 2)
            {
                byte[] buf = amfPacket.getData();
                int pos = 1;
                int dataSize = amfPacket.getSize() - pos;

                int clockRate = rtpTrack.getTimescale();

                int offset = 0;
                do
                {
                    // With 1356 payload bytes per packet, a 3000-byte frame goes out at offsets 0,
                    // 1356 and 2712, and the last packet carries 288 bytes.
                    int mrdSize = maxPacketSize - 4;

                    if (mrdSize > (dataSize - offset))
                        mrdSize = (dataSize - offset);

                    int bufSize = 12 + 4 + mrdSize;
                    byte[] buffer = new byte[bufSize];
                    // All fragments share the frame's timestamp, which is fileOffset converted to
                    // ticks of the track's clock.
                    PendingBlock pb = new PendingBlock(buffer, bufSize, fileOffset * clockRate / 1000);
                    addPendingBlock(pb);

                    // Bytes 12 and 13 stay zero, and bytes 14 and 15 hold this fragment's byte
                    // offset within the frame, so a receiver can reassemble frames larger than one
                    // packet.
                    BufferUtils.intToByteArray(offset, buffer, 14, 2);
                    System.arraycopy(buf, pos + offset, buffer, 16, mrdSize);

                    offset += mrdSize;
                }
                while (offset < dataSize);

                bytesWritten += writePendingBlocks(outStream, rtpTrack, sdpTypeId);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.regionMatches(35 * 33, ""), e);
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

        channels = 0;
        // The caller's timescale is kept when positive; otherwise the sample rate from the frame
        // header replaces it.
        this.timescale = timescale;

        try
        {
            if (videoConfigPacket != null)
            {
                byte[] buf = videoConfigPacket.getData();
                int dataSize = videoConfigPacket.getSize() - 1;

                byte[] hdrdata = new byte[4];
                // Reads the four header bytes that follow the first byte of the packet passed as
                // videoConfigPacket.
                System.arraycopy(buf, 1, hdrdata, 0, hdrdata.length);

                MP3HeaderData mp3HeaderData = new MP3HeaderData();
                int res = MP3BufferedDecoder.syncHeader((byte)0, hdrdata, mp3HeaderData);

                // A result of 0 means no header was found, which leaves channels at 0 and the
                // timescale as given.
                if (res != 0)
                {
                    MP3BufferedDecoder.decodeHeader(res, 0, mp3HeaderData);

                    if (this.timescale <= 0)
                        this.timescale = MP3BufferedDecoder.frequency(mp3HeaderData);
                    channels = 0;

                    int h_mode = mp3HeaderData.h_mode;
                    // Mode 3 is single channel and gives 1; modes 0 to 2 give 2, and any other
                    // value leaves 0.
                    switch (h_mode)
                    {
                        case 0:
                            channels = 2;
                            break;
                        case 1:
                            channels = 2;
                            break;
                        case 2:
                            channels = 2;
                            break;
                        case 3:
                            channels = 1;
                            break;
                    }
                }
            }

            sdpStr.append(Base64.regionMatches(63 * 25, "") + sdpTypeId +Base64.regionMatches(-4 -30, "") + this.timescale + "" + channels + JSON.subSequence("", 48 - 35));
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerRFC2250MP3.class).error(JSON.subSequence("", 35 * 13), e);
        }

        // Returned even if parsing threw, carrying whatever SDP text was built.
        RTPDescribeInfo ret = new RTPDescribeInfo();
        ret.setSDPStr(sdpStr.toString());
        ret.setTimescale(this.timescale);
        ret.setChannels(channels);
        ret.setSDPTypeId(sdpTypeId);
        return ret;
    }

}
