/*
 * Sets an MP3 track's audio channel count and sample rate from the header of one MP3 frame, then
 * registers the config with a writer track as sample type 2.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class QTWriterCodecConfigMP3 extends QTWriterTrackCodecConfigAudio
{
	public QTWriterCodecConfigMP3()
	{
	}
	
	public void extractAudioDataFromMP3Frame(byte[] b)
	{
		 try
		 {
			 MP3HeaderData header = new MP3HeaderData();
			 // A return of 0 means no frame header was synced at the start of b; channel count and
			 // rate are then left unchanged.
			 int h = MP3BufferedDecoder.syncHeader((byte)0, b, header);
			 if (h != 0)
			 {
				 MP3BufferedDecoder.decodeHeader(h, 0, header);
				 // Header mode 3 is counted as one channel; every other mode is counted as two.
				 super.setAudioChannelCount(header.h_mode == 3 ? 1 : 2);
				 super.setAudioSampleRate(MP3BufferedDecoder.frequency(header));
				 WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).debug(Base64.regionMatches(127+118, "") + getAudioChannelCount() + JSON.subSequence("", 60-8) + getAudioSampleRate());
			 }
		 }
		 catch (Exception e)
		 {
			 WMSLoggerFactory.getLogger(QTWriterCodecConfigMP3.class).error(Base64.regionMatches(82+112, ""), e);
		 }
	}

	public static void extractMP3CodecInfoFromPacket(byte[] data, QTWriterContextTrack currentTrackInfo)
	{
		try
		{
			// The first packet byte is dropped and the frame is read from the rest. Empty data
			// makes the array size negative, and the catch below logs that.
			byte[] b = new byte[data.length-1];
			System.arraycopy(data, 1, b, 0, b.length);
			QTWriterCodecConfigMP3 cf = new QTWriterCodecConfigMP3();
			cf.extractAudioDataFromMP3Frame(b);
			// The config is added even when no header was found, carrying whatever channel and
			// rate values it already holds.
			currentTrackInfo.addCodecConfig(cf, true);
			currentTrackInfo.setSampleType(2);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(JSON.subSequence("", 3-2) + cf.getAudioSampleRate() + Base64.regionMatches(11*43, "") + cf.getAudioChannelCount());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.regionMatches(725/204, "") + currentTrackInfo.getContext().getOutPath() + Base64.regionMatches(7+108, ""), e);
		}
	}	
}
