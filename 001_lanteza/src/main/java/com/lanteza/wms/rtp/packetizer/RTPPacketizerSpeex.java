/*
 * Turns each Speex audio AMF packet into RTP datagrams. It first adds the count from rtcpSender,
 * then strips the one-byte FLV audio header. The rest is cut into chunks of at most maxPacketSize
 * bytes, each padded to a multiple of 4 with 12 leading bytes reserved, and queued as pending
 * blocks stamped in track clock units. writePendingBlocks then sends them. getDescribeInfo builds
 * the SDP text together with its timescale and channel count.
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

public class RTPPacketizerSpeex extends RTPPacketizerAudioBase implements IRTPPacketizer
{
    /**
     * Largest payload per datagram before padding and the 12 reserved bytes; a full chunk becomes
     * 1438 + 2 pad + 12 = 1452 bytes.
     */
    protected int maxPacketSize = 1438;	
    protected List<PacketFragment> pendingFragments = new ArrayList<PacketFragment>();	
    /**
     * Both stay -1 until getDescribeInfo sets them.
     */
    protected int timescale = -1;
    protected int channels = -1;
	
	public RTPPacketizerSpeex()
	{
		// 96 lies in the dynamic RTP payload type range.
		sdpTypeId = 96;
	}

	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream,RTPTrack track, AMFPacket amfPacket, long timecode)
	{
		int packetsSent = 0;
		
		// send sender report
		packetsSent+=rtcpSender.sendRTCP(outputStream,this,stream,track,amfPacket,timecode);
		
		try
		{
		    if (amfPacket.getSize() < 2)
		        return packetsSent;
			
			// 11 is the FLV sound format id for Speex; any other codec sends nothing beyond the
			// RTCP count.
			int audioCodecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
			if (audioCodecId != 11)
			    return packetsSent;
			
			byte[] amfData = amfPacket.getData();
			
			// The payload starts after the first byte, so a 100-byte packet gives 99 bytes at
			// offset 1.
			int rawPacketSize = amfPacket.getSize()-1;
			int rawOffset = 1;
			int rawRead = 0;
			
			int clockRate = track.getTimescale();
	
			// MARSHAL packets
			int maxMarshalledPacketSize = maxPacketSize;
			do
			{
				// Only the last chunk can be shorter: 3000 payload bytes give chunks of 1438, 1438
				// and 124.
				if (maxMarshalledPacketSize > rawPacketSize-rawRead)
					maxMarshalledPacketSize = rawPacketSize-rawRead;

				int dgSize = maxMarshalledPacketSize;
				
				// pad the payload to a multiple of 4 bytes
				int pad = 0;
				if (dgSize%4 > 0)
					pad = 4 - dgSize%4;
	
				dgSize+=pad;
				
				dgSize+=12;
	
				byte[] datagramData = new byte[dgSize];				
				// Every chunk of one packet gets the same stamp; 2000 ms at a 16000 Hz clock gives
				// 32000.
				long scaledTimecode = (timecode*clockRate)/1000L;
				addPendingBlock(new RTPPacketizerBase.PendingBlock(datagramData,dgSize,scaledTimecode));
				

				System.arraycopy(amfData,rawOffset+rawRead,datagramData,12,maxMarshalledPacketSize);
				
				// for speex, put padding in a speex block
				for(int i=0;i<pad;i++)
					datagramData[12+maxMarshalledPacketSize+i] = i==0?(byte)0x7f:(byte)0xff;
				
				rawRead+=maxMarshalledPacketSize;
			}while(rawRead < rawPacketSize);

			packetsSent+=writePendingBlocks(outputStream,track,sdpTypeId);
		}
		catch(Exception e)
		{
		    // Packets already counted, including the RTCP ones, are still returned after the
		    // exception is logged.
		    WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(Base64.regionMatches(2491,""), e);
		}

		return packetsSent;
	}

    /**
     * Returns 0 because handleAMFPacket writes its pending blocks before it returns.
     */
    public int flushPackets(OutputStream outputStream,IMediaStream stream,RTPTrack track)
    {
        return 0;
    }

	public RTPDescribeInfo getDescribeInfo(RTPTrack track, IMediaStream stream, AMFPacket audioPacket, AMFPacket videoPacket,int trackId,int portHint)
	{		
	    StringBuffer describeData = new StringBuffer();
        // Reset on every call, with portHint used as the timescale; without an audio packet, a
        // non-positive hint is kept as it is.
        channels=1;
        timescale = portHint;
	    try
	    {
	        if (audioPacket != null)
	        {
	            byte[] audioSetupData = audioPacket.getData();
	            int audioSetupLen = audioPacket.getSize()-1;

	            if (timescale <= 0)
	                timescale = 16000;
	            // The low bit of the FLV audio header byte marks stereo.
	            if ((audioSetupData[0] & 0x01) == 1)
	                channels = 2;
	        }
    		describeData.append(JSON.subSequence("", 83 - 22)+sdpTypeId+JSON.subSequence("", 21 * 43)+timescale+""+channels+Base64.regionMatches(-47 - -6,""));
	    }
	    catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPPacketizerSpeex.class).error(JSON.subSequence("", 58+126), e);
        }
		
        // Filled even if building the SDP text threw, in which case the SDP string is empty.
        RTPDescribeInfo result = new RTPDescribeInfo();
        result.setSDPStr(describeData.toString());
        result.setTimescale(timescale);
        result.setChannels(channels);
        result.setSDPTypeId(sdpTypeId);
		return result;
	}

}
