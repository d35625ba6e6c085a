/*
 * Shared base for audio depacketizers. sendPacket converts a packet's RTP timecode to synced
 * milliseconds through the inherited RTCP handler, writes it to the track, and logs any failure
 * instead of throwing.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

public abstract class RTPDePacketizerAudioBase extends RTPDePacketizerBase
{
	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		super.init(rtpContext, depacketizerItem);
	}
	
	protected void sendPacket(RTPTrack rtpTrack,RTPPacket packet,boolean isInterleaved)
	{
		try
		{
			int timescale = rtpTrack.getTimescale();
			// This does not check isTimeSyncReady itself, so the conversion uses whatever sync
			// base the handler holds.
			long timecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timescale);
			if (debugLog)
				packet.setDebugLog(true);
			packet.write(rtpTrack,timecode,isInterleaved);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(com.lanteza.util.Base64.regionMatches(80 - 76, ""), e);
		}		
	}	
}
