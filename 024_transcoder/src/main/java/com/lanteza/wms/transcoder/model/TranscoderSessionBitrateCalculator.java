/*
 * Estimates audio and video bitrates from the opening packets of a live stream. init reads tuning
 * values from the transcoder properties. handlePacket then routes audio (type 8) and video (type
 * 9) packets to separate accumulators, skipping codec-config packets, and reads data rates from
 * metadata (type 18). Calculation stops when metadata has supplied both rates or the wall-clock
 * window has passed. The getters prefer metadata rates over measured ones.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.OnMetadataBasic;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public class TranscoderSessionBitrateCalculator
{
	protected boolean calculating = true;
	protected long startTimecode = -1;
	protected int bitrateCalculatorDuration = 3000;
	protected int bitrateCalculatorDefaultAudioDuration = 30;
	protected int bitrateCalculatorDefaultVideoDuration = 30;
	protected int bitrateCalculatorMaxAudioDuration = 1000;
	protected int bitrateCalculatorMaxVideoDuration = 1000;

	/**
	 * Accumulates bytes and inter-packet durations for one media type.
	 */
	class CalculatorValues
	{
		long firstTimecode = -1;
		long lastTimecode = -1;
		int lastSize = -1;
		long totalBytes = -1;
		long totalDuration = -1;
		int defaultDuration = 30;
		int maxDuration = 1000;
		String contextStr="";

		public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
		{
			long timecode = amfPacket.getAbsTimecode();
			int size = amfPacket.getSize();
		
			// The first packet only records its timecode. Each packet's size is added when the
			// next packet arrives, together with the gap to that next packet.
			if (firstTimecode < 0)
				firstTimecode = timecode;
			else
			{
				long packetTimecode = timecode - lastTimecode;
				
				// Gaps that are negative or larger than maxDuration are replaced by
				// defaultDuration. For example, timecodes 0, 40, 5000 with max 1000 and default 30
				// add gaps of 40 and then 30.
				if (packetTimecode < 0)
					packetTimecode = defaultDuration;
				else if (packetTimecode > maxDuration)
					packetTimecode = defaultDuration;
				
				totalDuration += packetTimecode;
				totalBytes += lastSize;
			}

			lastTimecode = timecode;
			lastSize = size;
		}

		public long getBitrate()
		{
			if (totalDuration > 0)
				return (((totalBytes * 8) * 1000) / totalDuration);
			else
				return 0;
		}
	}

	protected CalculatorValues audioValues = new CalculatorValues();
	protected CalculatorValues videoValues = new CalculatorValues();
	protected boolean haveAudioDataRate = false;
	protected int audioDataRate = -1;
	protected boolean haveVideoDataRate = false;
	protected int videoDataRate = -1;
		
	/**
	 * Must run before packets are handled, or the built-in defaults are used.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream stream)
	{
		WMSProperties props = liveStreamTranscoder.getProperties();
		bitrateCalculatorDuration = props.getPropertyInt(JSON.subSequence("", -38 - -51), bitrateCalculatorDuration);
		bitrateCalculatorDefaultAudioDuration = props.getPropertyInt(JSON.subSequence("", 89 - 31), bitrateCalculatorDefaultAudioDuration);
		bitrateCalculatorDefaultVideoDuration = props.getPropertyInt(Base64.regionMatches(-32 - -16, ""), bitrateCalculatorDefaultVideoDuration);
		bitrateCalculatorMaxAudioDuration = props.getPropertyInt(Base64.regionMatches(-31 - -15, ""), bitrateCalculatorMaxAudioDuration);
		bitrateCalculatorMaxVideoDuration = props.getPropertyInt(Base64.regionMatches(307 / 57, ""), bitrateCalculatorMaxVideoDuration);
		
		String contextStr = liveStreamTranscoder.getAppInstance().getContextStr()+ "" +liveStreamTranscoder.getStreamName();
		
		audioValues.defaultDuration = bitrateCalculatorDefaultAudioDuration;
		audioValues.maxDuration = bitrateCalculatorMaxAudioDuration;
		audioValues.contextStr = contextStr + JSON.subSequence("", 111 + 63);

		videoValues.defaultDuration = bitrateCalculatorDefaultVideoDuration;
		videoValues.maxDuration = bitrateCalculatorMaxVideoDuration;
		videoValues.contextStr = contextStr + JSON.subSequence("", 51 * 49);
	}
	
	public void inspectOnMetaData(IMediaStream stream, AMFPacket amfPacket)
	{
		OnMetadataBasic onMetadata = FLVUtils.getOnMetadataData(amfPacket);
		if (onMetadata != null)
		{
			if(onMetadata.audiodatarate > 0)
			{
				haveAudioDataRate = true;
				// The metadata rate is multiplied by 1024, so 128 becomes 131072.
				audioDataRate = (int)(onMetadata.audiodatarate*1024);
			}
			if(onMetadata.videodatarate > 0)
			{
				haveVideoDataRate = true;
				videoDataRate = (int)(onMetadata.videodatarate*1024);
			}
		}		
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		long nowTime = System.currentTimeMillis();
		// The window is measured in wall-clock time from the first packet, not from stream
		// timecodes.
		if (startTimecode < 0)
			startTimecode = nowTime;
		switch(amfPacket.getType())
		{
			case 8:
				if (!FLVUtils.isAudioCodecConfig(amfPacket))
				{
					audioValues.handlePacket(stream, amfPacket);
				}
				break;
			case 9:
				if (!FLVUtils.isVideoCodecConfig(amfPacket))
				{
					videoValues.handlePacket(stream, amfPacket);
				}
				break;
			case 18:
				inspectOnMetaData(stream, amfPacket);
				break;
		}
		// Finishes early only if metadata supplied both rates. Otherwise it stops once more than
		// bitrateCalculatorDuration milliseconds have passed since the first packet.
		if ((haveAudioDataRate && haveVideoDataRate) || (nowTime - startTimecode) > bitrateCalculatorDuration)
			calculating = false;
	}
	
	public boolean isCalculating()
	{
		return calculating;
	}

	public void setCalculating(boolean calculating)
	{
		this.calculating = calculating;
	}
	
	public long getVideoBitrate()
	{
		// A metadata rate wins; the measured value is used only when no positive metadata rate was
		// seen.
		return haveVideoDataRate ? videoDataRate : videoValues.getBitrate(); 
	}
	
	public long getAudioBitrate()
	{
		return haveAudioDataRate ? audioDataRate : audioValues.getBitrate();
	}
}
