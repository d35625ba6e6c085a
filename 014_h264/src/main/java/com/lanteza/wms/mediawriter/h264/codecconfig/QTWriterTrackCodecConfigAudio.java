/*
 * Holds an audio track's channel count, sample size and sample rate and converts them to and from
 * the 20-byte sample entry body, unless the base class holds preformatted bytes.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

// audio sample entry fields (ISO/IEC 14496-12 AudioSampleEntry) that follow the reserved bytes and the data reference index
public class QTWriterTrackCodecConfigAudio extends QTWriterTrackCodecConfig
{
	public static final int AUDIO_DATA_SIZE = 20;

	private int audioChannelCount = 2;
	private int audioSampleSize = 16;
	private int audioSampleRate = 0;

	public QTWriterTrackCodecConfigAudio()
	{
	}

	public int getAudioChannelCount()
	{
		return audioChannelCount;
	}

	public void setAudioChannelCount(int audioChannelCount)
	{
		this.audioChannelCount = audioChannelCount;
	}

	public int getAudioSampleRate()
	{
		return audioSampleRate;
	}

	public void setAudioSampleRate(int audioSampleRate)
	{
		this.audioSampleRate = audioSampleRate;
	}

	public int getSize()
	{
		return AUDIO_DATA_SIZE;
	}

	public byte[] getBytes()
	{
		if (isPreFormatted())
			return super.getBytes();
		// Layout: version 2, revision 2, vendor 4, channels 2, sample size 2, compression id 2,
		// packet size 2, rate 4, for 20 bytes.
		byte[] b = new byte[AUDIO_DATA_SIZE];
		BufferUtils.intToByteArray(getEncodingVersion(), b, 0, 2);
		BufferUtils.intToByteArray(getEncodingRevision(), b, 2, 2);
		// vendor (4) stays 0
		BufferUtils.intToByteArray(audioChannelCount, b, 8, 2);
		BufferUtils.intToByteArray(audioSampleSize, b, 10, 2);
		// compression id (2) and packet size (2) stay 0
		BufferUtils.intToByteArray((audioSampleRate & 0xFFFF) << 16, b, 16, 4);
		return b;
	}

	public boolean equals(Object t)
	{
		if (t instanceof QTWriterTrackCodecConfigAudio)
		{
			QTWriterTrackCodecConfigAudio c = (QTWriterTrackCodecConfigAudio)t;
			return (audioChannelCount == c.audioChannelCount && audioSampleRate == c.audioSampleRate && audioSampleSize == c.audioSampleSize && super.equals(t));
		}
		return false;
	}

	public int parse(byte[] b)
	{
		int p = super.parse(b);
		// The 16 bytes read below are the layout from the vendor field on, so super.parse must
		// leave p at the vendor field; a short buffer or a failed base parse gives 0.
		if (p <= 0 || p + AUDIO_DATA_SIZE - 4 > b.length)
			return 0;
		p += 4;
		audioChannelCount = BufferUtils.byteArrayToInt(b, p, 2);
		p += 2;
		audioSampleSize = BufferUtils.byteArrayToInt(b, p, 2);
		p += 6;
		// Read as a long and shifted unsigned, so a rate of 32768 or more does not come out
		// negative.
		audioSampleRate = (int)(BufferUtils.byteArrayToLong(b, p, 4) >>> 16);
		p += 4;
		return p;
	}
}
