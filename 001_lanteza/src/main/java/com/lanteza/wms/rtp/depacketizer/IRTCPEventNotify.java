/*
 * Receives RTCP source description items per track and SSRC, and a timecode provider.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.Map;

import com.lanteza.wms.rtp.model.RTPTrack;

public interface IRTCPEventNotify
{
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider);
	public void onSDES(RTPTrack rtpTrack, long ssrc, Map<String, String> sdesValues);
}
