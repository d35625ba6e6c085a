/*
 * Shared send step for video depacketizers: sendPacket takes an assembled RTPPacket, tries to
 * recover codec config from the packet's own contents for codec ids 7 and 12, and writes the frame
 * to the track only once RTCP time sync is ready. Subclasses supply isCodecConfig and
 * getCodecConfig; the base versions report no config. The first frame written is preceded by
 * whatever config getCodecConfig returns, stamped with the same converted timecode.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared after the first frame is written, so config goes out ahead of that frame only; it is
	 * kept per instance, not per track.
	 */
	protected boolean isFirstPacket = true;
	
	public RTPDePacketizerVideoBase()
	{
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		super.init(rtpContext, dePacketizerItem);
		
	}
	
	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}
	
	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}

	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean discardable)
	{
		try
		{
			int timescale = track.getTimescale();
			// Hook result; when false, codec 7 and 12 packets try below to recover config from
			// their own contents.
			boolean isCodecConfig = isCodecConfig(track);
			boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());

			if(packet.getCodec() == 7)
			{
				if(!isCodecConfig)
				{
					// On null nothing is stored and isCodecConfig stays false, so this frame is
					// not written.
					RTPPacketCodecConfigInfo codecConfigInfo = packet.getH264CodecConfigInfo(track);
					if(codecConfigInfo != null)
					{
						byte[] configData = track.getProfileLevelIdBytes();
						track.setCodecConfig(RTPUtils.formatH264CodecConfig(codecConfigInfo.sps, codecConfigInfo.ppss, configData));
						isCodecConfig=true;
					}
				}			
			}
			else if(packet.getCodec() == 12)
			{
				if(!isCodecConfig)
				{
					RTPPacketCodecConfigInfo codecConfigInfo = packet.getH265CodecConfigInfo(track);
					if(codecConfigInfo != null)
					{
						byte[] configData = track.getProfileLevelIdBytes();
						byte[] hevcConfig = H265Utils.codecConfigInfoToHVCC(codecConfigInfo);
						track.setCodecConfig(hevcConfig);
						isCodecConfig=true;
					}
				}			
			}
			if (!isTimeSyncReady && !isTimeSyncReady)
			{
				this.checkRTCPMissingWarning();
			}

			// Frames are written only after time sync; codec ids 7, 12 and 8 also need config. A
			// codec 8 packet is dropped while the subclass reports no config, since nothing here
			// extracts config for it. Packets that fail this test are discarded, not queued.
			if (isTimeSyncReady && ((packet.getCodec() != 7 && packet.getCodec() != 12 && packet.getCodec() != 8) || isCodecConfig))		
			{
				long srcTimecode = packet.getTimecode();		
				// RTP timestamp mapped onto the RTCP-synchronised timeline in the track's
				// timescale; the same value stamps both the config and the frame.
				long calcTimecode = rtcpHandler.convertTimeSyncTimecode(srcTimecode, timescale);
		
				if(isFirstPacket)
				{
					if(packet.getCodec() == 7 || packet.getCodec() == 12)
					{
						// Asked separately from isCodecConfig; with the base null result no config
						// is written, yet isFirstPacket is still cleared below.
						byte[] codecConfig = getCodecConfig(track);
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(JSON.subSequence("", 33 * 47)+(codecConfig==null?Base64.regionMatches(64 + 41, ""):DebugUtils.formatBytes(codecConfig)));
						}
		
						if (codecConfig != null)
						{
							RTPUtils.writeCodecConfig(track, calcTimecode, codecConfig);
						}
					}
					else if(packet.getCodec() == 8)
					{
						byte[] codecConfig = getCodecConfig(track);
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(JSON.subSequence("", -29 - 61)+(codecConfig==null?JSON.subSequence("", -11 + 56):DebugUtils.formatBytes(codecConfig)));
						}
		
						if (codecConfig != null)
						{
							// This variant of the call also passes the codec id.
							RTPUtils.writeCodecConfig(track, calcTimecode, codecConfig, packet.getCodec());
						}					
					}
					isFirstPacket=false;
				}
				if (debugLog)
					packet.setDebugLog(true);
				packet.write(track, calcTimecode, discardable);
			}
		}
		catch (Exception e)
		{
			// Any exception drops this packet after logging; isFirstPacket stays set if the
			// failure came before it was cleared.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(JSON.subSequence("", 124 + 58), e);
		}
	}

}
