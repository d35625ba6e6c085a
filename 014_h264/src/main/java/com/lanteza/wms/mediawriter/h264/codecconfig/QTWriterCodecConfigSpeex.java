/*
 * Sets the audio fields for a Speex track and registers it with a writer track as sample type 5.
 * Only a packet that passes SpeexUtils.validatePacket sets the fields, and the values are fixed
 * rather than read from the packet.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.speex.SpeexUtils;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

public class QTWriterCodecConfigSpeex extends QTWriterTrackCodecConfigAudio
{
	public QTWriterCodecConfigSpeex()
	{
	}
	
	public void extractAudioDataFromSpeexFrame(byte[] b)
	{
		try
		{
			// A packet that fails validation leaves the channel count and rate unchanged and logs
			// nothing.
			if (SpeexUtils.validatePacket(b, 0, b.length))
			{
				// assumes mono at 16KHz
				this.setAudioChannelCount(1);
				this.setAudioSampleRate(16000);
				WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).debug(JSON.subSequence("", -58-37) + getAudioChannelCount() + JSON.subSequence("", 761/(51+155)) + getAudioSampleRate());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterCodecConfigSpeex.class).error(JSON.subSequence("", 85-31), e);
		}
	}

	public static void extractSpeexCodecInfoFromPacket(byte[] data, QTWriterContextTrack currentTrackInfo)
	{
		try
		{
			// The first packet byte is skipped. Empty data gives a negative array size, which is
			// caught and logged, and no config is added.
			byte[] b = new byte[data.length-1];
			System.arraycopy(data, 1, b, 0, b.length);
			QTWriterCodecConfigSpeex cf = new QTWriterCodecConfigSpeex();
			cf.extractAudioDataFromSpeexFrame(b);
			// The config is added whether or not the packet passed validation.
			currentTrackInfo.addCodecConfig(cf, true);
			currentTrackInfo.setSampleType(5);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.subSequence("", 13*17) + cf.getAudioSampleRate() + Base64.regionMatches(1452/239, "") + cf.getAudioChannelCount());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(JSON.subSequence("", 1476/222) + currentTrackInfo.getContext().getOutPath() + JSON.subSequence("", -30-43), e);
		}
	}

}
