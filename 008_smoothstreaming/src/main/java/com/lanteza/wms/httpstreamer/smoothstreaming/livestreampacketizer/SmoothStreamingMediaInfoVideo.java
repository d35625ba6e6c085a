/*
 * Holds a video track description with a versioned binary layout. serialize writes version 2:
 * bitrate, width, height, duration, fourCC, a short length with codec private data, then display
 * width and height. deserialize reads the display size only when the version byte is above 1;
 * otherwise it copies the coded width and height. Failures are logged and deserialize returns the
 * partly filled object, while serialize returns null.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public class SmoothStreamingMediaInfoVideo
{
	/**
	 * -1 marks unset sizes and bitrate; fourCC starts empty rather than null.
	 */
	private int bitrate = -1;
	private int width = -1;
	private int height = -1;
	private int displayWidth = -1;
	private int displayHeight = -1;
	private long trackDuration = 0;
	private String fourCC = "";
	private byte[] codecPrivateData = null;
	
	public static SmoothStreamingMediaInfoVideo deserialize(byte[] bBuffer, int offset, int len)
	{
		SmoothStreamingMediaInfoVideo mediaInfo = new SmoothStreamingMediaInfoVideo();
		try
		{
			ByteArrayInputStream byteStream = new ByteArrayInputStream(bBuffer,offset,len);
			DataInputStream dataInputStream = new DataInputStream(byteStream);
			// Unlike the audio form, the version here decides whether the trailing display fields
			// are present.
			byte version = dataInputStream.readByte(); // always first byte for version.
			mediaInfo.bitrate = dataInputStream.readInt();
			mediaInfo.width = dataInputStream.readInt();
			// Display size defaults to the coded size, so version 1 data gives display equal to
			// coded, e.g. 1280x720 for both.
			mediaInfo.displayWidth = mediaInfo.width;
			mediaInfo.height = dataInputStream.readInt();
			mediaInfo.displayHeight = mediaInfo.height;
			mediaInfo.trackDuration = dataInputStream.readLong();
			mediaInfo.fourCC = dataInputStream.readUTF();

			// Signed short length; zero or negative leaves codecPrivateData null.
			short codecLength = dataInputStream.readShort();
			if (codecLength > 0)
			{
				mediaInfo.codecPrivateData = new byte[codecLength];
				dataInputStream.read(mediaInfo.codecPrivateData);
			}

			if (version > 1)
			{
				// Data from serialize carries version 2, so these reads replace the copies made
				// above.
				mediaInfo.displayWidth = dataInputStream.readInt();
				mediaInfo.displayHeight = dataInputStream.readInt();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(Base64.regionMatches(93, ""), e);
		}
		return mediaInfo;
	}
	
	public byte[] serialize()
	{
		byte[] ret = null;
		try
		{
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteStream);
			dataOutputStream.writeByte(2); // version
			dataOutputStream.writeInt(this.bitrate);
			dataOutputStream.writeInt(this.width);
			dataOutputStream.writeInt(this.height);
			dataOutputStream.writeLong(this.trackDuration);
			// A null fourCC is written as "", so it reads back as an empty string.
			dataOutputStream.writeUTF((this.fourCC == null) ? "" : this.fourCC);
			if (this.codecPrivateData != null)
			{
				dataOutputStream.writeShort(this.codecPrivateData.length);
				dataOutputStream.write(this.codecPrivateData);
			}
			else
				dataOutputStream.writeShort(0);
			// Display size is written last to match the version > 1 branch of deserialize.
			dataOutputStream.writeInt(this.displayWidth);
			dataOutputStream.writeInt(this.displayHeight);
			ret = byteStream.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SmoothStreamingMediaInfoVideo.class).error(JSON.subSequence("", -84), e);
		}

		return ret;		
	}	
		
	public int getVideoBitrate()
	{
		return bitrate;
	}

	public void setVideoBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public String getVideoFourCC()
	{
		return fourCC;
	}

	public void setVideoFourCC(String fourCC)
	{
		this.fourCC = fourCC;
	}

	public int getVideoWidth()
	{
		return width;
	}

	public void setVideoWidth(int width)
	{
		this.width = width;
	}

	public int getVideoHeight()
	{
		return height;
	}

	public void setVideoHeight(int height)
	{
		this.height = height;
	}

	public long getVideoTrackDuration()
	{
		return trackDuration;
	}

	public void setVideoTrackDuration(long trackDuration)
	{
		this.trackDuration = trackDuration;
	}
	
	public byte[] getVideoCodecPrivateData()
	{
		return codecPrivateData;
	}

	public void setVideoCodecPrivateData(byte[] codecPrivateData)
	{
		this.codecPrivateData = codecPrivateData;
	}

	/**
	 * Display size is kept separately from width and height; setting one pair does not change the
	 * other.
	 */
	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

}
