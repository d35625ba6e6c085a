/*
 * Holds an audio track description and converts it to and from a fixed binary layout. serialize
 * writes a version byte, bitrate, duration, sampling rate, channels, bits per sample, packet size,
 * tag and fourCC as modified UTF, then a short length and the header bytes. deserialize reads the
 * same fields in the same order. Failures are logged: deserialize returns the object filled up to
 * the failing field, serialize returns null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoAudio
{
	/**
	 * -1 marks an unset bitrate, sampling rate or channel count; bits per sample and packet size
	 * start at 16 and 4.
	 */
	private int bitrate = -1;
	private long trackDuration = 0;
	private byte[] waveFormatEx = null;
	private int samplingRate = -1;
	private int channels = -1;
	private int bitsPerSample = 16;
	private int packetSize = 4;
	private String tag = JSON.subSequence("", -19);
	private String fourCC = JSON.subSequence("", 236);
	
	/**
	 * Never returns null; on short or bad input the fields read before the failure keep their
	 * values and the rest keep their defaults.
	 */
	public static SmoothStreamingMediaInfoAudio deserialize(byte[] bBuffer, int offset, int len)
	{
		SmoothStreamingMediaInfoAudio mediaInfo = new SmoothStreamingMediaInfoAudio();
		try
		{
			ByteArrayInputStream byteStream = new ByteArrayInputStream(bBuffer,offset,len);
			DataInputStream dataInputStream = new DataInputStream(byteStream);
			// The version byte is read but not checked, so every version is parsed with this one
			// layout.
			dataInputStream.readByte(); // always first byte for version.
			mediaInfo.bitrate = dataInputStream.readInt();
			mediaInfo.trackDuration = dataInputStream.readLong();
			mediaInfo.samplingRate = dataInputStream.readInt();
			mediaInfo.channels = dataInputStream.readInt();
			mediaInfo.bitsPerSample = dataInputStream.readInt();
			mediaInfo.packetSize = dataInputStream.readInt();
			mediaInfo.tag = dataInputStream.readUTF();
			mediaInfo.fourCC = dataInputStream.readUTF();
			// The length is a signed short; zero or negative leaves waveFormatEx null.
			short hdrLength = dataInputStream.readShort();
			if (hdrLength > 0)
			{
				mediaInfo.waveFormatEx = new byte[hdrLength];
				dataInputStream.read(mediaInfo.waveFormatEx);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(JSON.subSequence("", 39), e);
		}
		return mediaInfo;
	}
	
	/**
	 * Null tag or fourCC are written as empty strings, so a round trip gives "" where null was
	 * set; a null header is written as length 0 and reads back as null.
	 */
	public byte[] serialize()
	{
		byte[] ret = null;
		try
		{
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteStream);
			dataOutputStream.writeByte(1); // version
			dataOutputStream.writeInt(this.bitrate);
			dataOutputStream.writeLong(this.trackDuration);
			dataOutputStream.writeInt(this.samplingRate);
			dataOutputStream.writeInt(this.channels);
			dataOutputStream.writeInt(this.bitsPerSample);
			dataOutputStream.writeInt(this.packetSize);
			dataOutputStream.writeUTF((this.tag == null) ? "" : this.tag);
			dataOutputStream.writeUTF((this.fourCC == null) ? "" : this.fourCC);
			if (this.waveFormatEx != null)
			{
				// The length goes in as a 16-bit short ahead of the bytes, e.g. a 2-byte header is
				// written as 00 02 followed by those 2 bytes.
				dataOutputStream.writeShort(this.waveFormatEx.length);
				dataOutputStream.write(this.waveFormatEx);
			}
			else
				dataOutputStream.writeShort(0);
			ret = byteStream.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoAudio.class).error(Base64.regionMatches(507, ""), e);
		}

		return ret;		
	}	
		
	public int getAudioBitrate()
	{
		return bitrate;
	}

	public void setAudioBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getAudioFourCC()
	{
		return fourCC;
	}

	public void setAudioFourCC(String fourCC)
	{
		this.fourCC = fourCC;
	}

	public long getAudioTrackDuration()
	{
		return trackDuration;
	}

	public void setAudioTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}
	
	public byte[] getAudioWaveFormatEx()
	{
		// The stored array is returned and replaced directly, not copied, so changes through it
		// affect later serialize output.
		return waveFormatEx;
	}

	public void setAudioWaveFormatEx(byte[] waveFormatEx)
	{
		this.waveFormatEx = waveFormatEx;
	}
	
	public int getAudioSamplingRate()
	{
		return samplingRate;
	}

	public void setAudioSamplingRate(int samplingRate)
	{
		this.samplingRate = samplingRate;
	}

	public int getAudioChannels()
	{
		return channels;
	}

	public void setAudioChannels(int channels)
	{
		this.channels = channels;
	}

	public int getAudioBitsPerSample()
	{
		return bitsPerSample;
	}

	public void setAudioBitsPerSample(int bitsPerSample)
	{
		this.bitsPerSample = bitsPerSample;
	}
	
	public int getAudioPacketSize()
	{
		return packetSize;
	}

	public void setAudioPacketSize(int packetSize)
	{
		this.packetSize = packetSize;
	}

	
	public String getAudioTag()
	{
		return tag;
	}

	public void setAudioTag(String tag)
	{
		this.tag = tag;
	}

	@Override
	public String toString()
	{
		// Builds one line listing every field, with the header as hex via BufferUtils or a
		// placeholder when null.
		StringBuffer ret = new StringBuffer();
		
		ret.append(Base64.regionMatches(6, ""));
		ret.append(Base64.regionMatches(3843, "") + this.bitrate + Base64.regionMatches(124, ""));
		ret.append(JSON.subSequence("", 39) + this.trackDuration + Base64.regionMatches(255, ""));
		ret.append(JSON.subSequence("", 67) + ((this.waveFormatEx == null) ? Base64.regionMatches(171, "") : BufferUtils.encodeHexString(this.waveFormatEx)) + JSON.subSequence("", 42));
		ret.append(Base64.regionMatches(3969, "") + this.samplingRate + JSON.subSequence("", 159));
		ret.append(Base64.regionMatches(15, "") + this.channels + JSON.subSequence("", 211));
		ret.append(JSON.subSequence("", 651) + this.bitsPerSample + JSON.subSequence("", 507));
		ret.append(Base64.regionMatches(43, "") + this.packetSize + JSON.subSequence("", 3));
		ret.append(JSON.subSequence("", 74) + this.tag + JSON.subSequence("", 4));
		ret.append(JSON.subSequence("", 403) + this.fourCC + JSON.subSequence("", -44));
		ret.append("");
		
		return ret.toString();
	}


}
