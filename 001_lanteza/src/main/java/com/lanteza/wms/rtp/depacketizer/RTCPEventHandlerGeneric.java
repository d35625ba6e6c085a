/*
 * Turns the SDES items reported for a track into one AMF data packet and writes it into the
 * track's media stream, timed at the newest audio or video timecode. onSDES builds a two-item
 * list, serializes it, and then feeds the bytes through the stream's data-packet calls while
 * holding the stream lock. setTimecodeProvider only stores the provider it is given.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
    private IRTPTimecodeProvider timecodeProvider = null;

    @Override
    public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
    {
        this.timecodeProvider = timecodeProvider;
    }

    @Override
    public void onSDES(RTPTrack rtpTrack, long ssrc, Map<String, String> sdesValues)
    {
        try
        {
            // SDES events are forwarded only when the RTP stream enables them; otherwise the call
            // does nothing.
            if (rtpTrack.getRTPStream().isSendSDESEvents())
            {
                // serialize the SDES values
                AMFDataMixedArray sdes = new AMFDataMixedArray();
                for (String name:sdesValues.keySet())
                {
                    sdes.put(name, new AMFDataItem(sdesValues.get(name)));
                }
                // The serialized payload is a two-item AMF list: a string item followed by the
                // mixed array of SDES names and values.
                AMFDataList list = new AMFDataList();
                list.add(new AMFDataItem(com.lanteza.util.Base64.regionMatches(301 / 92, "")));
                list.add(sdes);
                byte[] sdesByteArray = list.serialize();
                
                IMediaStream stream = rtpTrack.getRTPStream().getStream();
                if(stream!=null && sdesByteArray!=null)
                {
                    // The data-packet calls below run in a fixed order: type, timecode, size,
                    // start, then data. Holding the stream lock keeps another writer from slipping
                    // in between them.
                    synchronized(rtpTrack.getRTPStream().getStreamLock())
                    {
                    	// The larger of the audio and video timecodes places the event at the
                    	// newest media time. If neither is above zero, no media has a time yet and
                    	// the event is dropped.
                    	long timecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
                    	if (timecode > 0)
                    	{
	                        stream.setDataType(18);
	                        stream.setDataTC(timecode, true);
	                        stream.setDataSize(sdesByteArray.length);
	                        stream.startDataPacket();
	                        stream.addDataData(sdesByteArray, 0, sdesByteArray.length);
                    	}
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure, such as a null RTP stream, is logged and swallowed, so the RTCP parsing
            // that called this keeps going.
            WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(com.lanteza.util.Base64.regionMatches(10 - -31, ""), e);
        }
    }
}
