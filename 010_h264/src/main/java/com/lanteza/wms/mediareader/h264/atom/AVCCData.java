/*
 * A plain holder filled through setters. getCodecSpecificBytes serves IQTCodecData and returns the
 * array as it was set; profile and level have getters, while avcProfileCompat is only stored.
 */
package com.lanteza.wms.mediareader.h264.atom;

// the avcc box of a video sample description: the decoder configuration record with profile and level
public class AVCCData implements IQTCodecData
{
	byte[] codecSpecificBytes = null;
	int profile = 0;
	int level = 0;
	int avcProfileCompat = 0;

	public byte[] getCodecSpecificBytes()
	{
		return codecSpecificBytes;
	}

	public void setCodecSpecificBytes(byte[] codecSpecificBytes)
	{
		this.codecSpecificBytes = codecSpecificBytes;
	}

	public int getProfile()
	{
		return profile;
	}

	public void setProfile(int profile)
	{
		this.profile = profile;
	}

	public int getLevel()
	{
		return level;
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public void setAvcProfileCompat(int avcProfileCompat)
	{
		this.avcProfileCompat = avcProfileCompat;
	}
}
