/*
 * Holds video codec parameters (coded and display size, profile, level and frame rate) on top of
 * the shared base fields, and also serves as an ICodecConfigInfoVideo by mapping that interface's
 * getters onto the same fields. Its binary record appends six 4-byte ints and an 8-byte frame rate
 * after the base block, and the frame rate is optional on read. parseCodecStr derives the codec
 * id, profile and level from a codec string. toCodecsStr goes the other way, and for id 12 it
 * prefers a string built from the decoded codec config.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;

import java.util.Locale;
import java.util.regex.Pattern;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
	protected int videoWidth = 0;
	protected int videoHeight = 0;
	protected int displayWidth = 0;
	protected int displayHeight = 0;
	protected int videoProfile = 0;
	protected int videoLevel = 0;
	protected double frameRate = 0.0;
	
	public MediaCodecInfoVideo()
	{
		// Type 9 is the value isVideo in the base class checks.
		type = 9;
	}

	public void deepCopy(MediaCodecInfoVideo source)
	{
		super.deepCopy(source);
		videoWidth = source.videoWidth;
		videoHeight = source.videoHeight;
		displayWidth = source.displayWidth;
		displayHeight = source.displayHeight;
		videoProfile = source.videoProfile;
		videoLevel = source.videoLevel;
		frameRate = source.frameRate;
	}

	public boolean equals(MediaCodecInfoVideo other)
	{
		if (!super.equals(other))
			return false;
		
		// Compares all seven video fields after the base check; the frame rates must match
		// exactly.
		if (this.videoWidth == other.videoWidth &&
				this.videoHeight == other.videoHeight &&
				this.displayWidth == other.displayWidth &&
				this.displayHeight == other.displayHeight &&
				this.videoProfile == other.videoProfile &&
				this.videoLevel == other.videoLevel &&
				this.frameRate == other.frameRate)
		{
			return true;
		}
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		int hc = super.hashCode();
		
		hc = 31 * hc + this.videoWidth;
		hc = 31 * hc + this.videoHeight;
		hc = 31 * hc + this.displayWidth;
		hc = 31 * hc + this.displayHeight;
		hc = 31 * hc + this.videoProfile;
		hc = 31 * hc + this.videoLevel;
		// The double is hashed through its raw bits, which are split into high and low 32-bit
		// halves and folded in one after the other.
		long frameRateL = Double.doubleToLongBits(this.frameRate);
		hc = 31 * hc + (int)(frameRateL>>>32);
		hc = 31 * hc + (int)(frameRateL&0xFFFFFFFF);
		
		return hc;
	}
	
	public int getVideoWidth()
	{
		return videoWidth;
	}
	
	public void setVideoWidth(int videoWidth)
	{
		this.videoWidth = videoWidth;
	}
	
	public int getVideoHeight()
	{
		return videoHeight;
	}
	
	public void setVideoHeight(int videoHeight)
	{
		this.videoHeight = videoHeight;
	}
	
	public int getVideoProfile()
	{
		return videoProfile;
	}
	
	public void setVideoProfile(int videoProfile)
	{
		this.videoProfile = videoProfile;
	}
	
	public int getVideoLevel()
	{
		return videoLevel;
	}
	
	public void setVideoLevel(int videoLevel)
	{
		this.videoLevel = videoLevel;
	}
	
	@Override
	public int getSerializeSize()
	{
		// Six 4-byte ints plus an 8-byte frame rate add 32 bytes after the base block; with no
		// config the total is 12+32 = 44 bytes.
		return super.getSerializeSize()+6*4+1*8;
	}
	
	@Override
	public int serialize(byte[] buf, int offset)
	{
		int p = offset;
		// Base fields go first, then the video fields in the order deserialize reads them; the
		// frame rate is written as the raw 64-bit pattern of the double so that it reads back
		// exactly.
		p = super.serialize(buf, p);

		// 4
		BufferUtils.intToByteArray(videoWidth, buf, p, 4);
		p+=4;
		
		// 4
		BufferUtils.intToByteArray(videoHeight, buf, p, 4);
		p+=4;
		
		// 4
		BufferUtils.intToByteArray(displayWidth, buf, p, 4);
		p+=4;
		
		// 4
		BufferUtils.intToByteArray(displayHeight, buf, p, 4);
		p+=4;
		
		// 4
		BufferUtils.intToByteArray(videoProfile, buf, p, 4);
		p+=4;
		
		// 4
		BufferUtils.intToByteArray(videoLevel, buf, p, 4);
		p+=4;

		// 8
		BufferUtils.longToByteArray(Double.doubleToLongBits(frameRate), buf, p, 8);
		p+=8;
		
		return p;
	}
	
	public byte[] serialize()
	{
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}
	
	@Override
	public int deserialize(byte[] buf, int offset, int length)
	{
		int p = offset;
		// Reads the base block first, which also sets version for the frame-rate check. With
		// offset 0 and no config, p reaches 36 after the ints, so the frame rate is read only if
		// length is at least 44; otherwise frameRate keeps its previous value.
		p = super.deserialize(buf, p, length);
		
		// 4
		videoWidth = BufferUtils.byteArrayToInt(buf, p, 4);
		p+=4;
		
		// 4
		videoHeight = BufferUtils.byteArrayToInt(buf, p, 4);
		p+=4;
		
		// 4
		displayWidth = BufferUtils.byteArrayToInt(buf, p, 4);
		p+=4;
		
		// 4
		displayHeight = BufferUtils.byteArrayToInt(buf, p, 4);
		p+=4;
		
		// 4
		videoProfile = BufferUtils.byteArrayToInt(buf, p, 4);
		p+=4;
		
		// 4
		videoLevel = BufferUtils.byteArrayToInt(buf, p, 4);
		p+=4;

		// frame rate is only read for versions above 1 and when enough bytes remain
		if (version>1 && p+8<=length)
		{
			// 8
			frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buf, p, 8));
			p+=8;
		}
		
		return p;
	}

	@Override
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	@Override
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	
	@Override
	public double getFrameRate()
	{
		return frameRate;
	}
	
	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	@Override
	public String toString()
	{
		// For codec ids 7 and 12, profile and level are printed as names through H264Utils; for
		// other ids they are printed as numbers.
		String ret = String.format(
			Base64.regionMatches(5 - 38, ""),
			MediaUtils.videoCodecTypeToString(codecId),
			(codecId==7 || codecId==12)?H264Utils.profileIDCToString(videoProfile):videoProfile+"",
			(codecId==7 || codecId==12)?H264Utils.levelIDCToString(videoLevel):videoLevel+"",
			videoWidth,
			videoHeight,
			displayWidth,
			displayHeight,
			frameRate
		);
		
		return ret;
	}
	
	public void parseCodecStr(String codecStr)
	{
		String objectTypeStr = null;
		String lcubStr = null;
		int level = -1;
		
		// The lowercased string is split: the first part names the codec, the second carries a
		// profile token and the third an optional decimal level.
		String[] parts = codecStr.toLowerCase(Locale.ENGLISH).split(Pattern.quote(""));
		
		if (parts.length>0)
			objectTypeStr = parts[0];
		if (parts.length>1)
			lcubStr = parts[1];
		
		if (parts.length>2)
		{
			try
			{
				level = Integer.parseInt(parts[2]);
			}
			catch(Exception e){}
		}
		
		// The level from the third part is set before the second part is examined, so a hex level
		// found there overrides it.
		if (level>=0)
		{
			videoLevel = level;
		}

		if (objectTypeStr != null)
		{
			if (JSON.subSequence("", 50 - 24).equals(objectTypeStr))
			{
				codecId = 7;
				
				// Named profile tokens map to the fixed profile numbers 66, 77, 88, 100, 110, 122,
				// 244 or 44; any other token of six or more characters is tried as hex.
				if (lcubStr != null)
				{
					if (JSON.subSequence("", 13 + 79).equals(lcubStr))
						videoProfile=66;
					else if (JSON.subSequence("", -66 - 34).equals(lcubStr))
						videoProfile=77;
					else if (JSON.subSequence("", 15 * 51).equals(lcubStr))
						videoProfile=88;
					else if (JSON.subSequence("", 107 + 87).equals(lcubStr))
						videoProfile=100;
					else if (Base64.regionMatches(11 * 21, "").equals(lcubStr))
						videoProfile=110;
					else if (Base64.regionMatches(680 / 169, "").equals(lcubStr))
						videoProfile=122;
					else if (JSON.subSequence("", 17 * 63).equals(lcubStr))
						videoProfile=244;
					else if (Base64.regionMatches(1117 / 202, "").equals(lcubStr))
						videoProfile=44;
					else if (lcubStr.length()>=6)
					{
						// profile and level as two-digit hex values
						int profile = -1;
						int level2 = -1;

						try
						{
							// Example: the token 64001f gives profile 0x64 = 100 and level 0x1f =
							// 31; characters 2 and 3 are not used.
							profile = Integer.parseInt(lcubStr.substring(0, 2), 16);
						}
						catch(Exception e){}
						
						try
						{
							level2 = Integer.parseInt(lcubStr.substring(4, 6), 16);
						}
						catch(Exception e){}
						
						// A parsed value of 0, or a pair that fails to parse, leaves the existing
						// profile or level unchanged.
						if (profile>0)
							videoProfile = profile;
						if (level2>0)
							videoLevel = level2;
					}
				}
			}
			else if (Base64.regionMatches(51 * 11, "").equals(objectTypeStr))
			{
				codecId = 12;
			}
		}
	}

	@Override
	public String toCodecsStr()
	{
		// Ids without a case below (0, 1, negatives, 13 and above) keep this default string.
		String codecsStr = JSON.subSequence("", 23 + 19);

		switch(getCodecId())
		{
			case 2:
				codecsStr = JSON.subSequence("", -47 - 34);
				break;
			case 3:
				codecsStr = JSON.subSequence("", 695 / 130);
				break;
			case 4:
				codecsStr = Base64.regionMatches(10 - -17, "");
				break;
			case 5:
				codecsStr = JSON.subSequence("", 476 / 138);
				break;
			case 6:
				codecsStr = Base64.regionMatches(304 / 76, "");
				break;
			case 7:
			{
				int videoLevel = getVideoLevel();
				int videoProfile = getVideoProfile();
				
				// Profile and level are appended in decimal with no separator, so profile 100 and
				// level 31 give the prefix plus 10031; if either is 0 or less, a fixed string is
				// used instead.
				if (videoLevel>0 && videoProfile>0)
					codecsStr = Base64.regionMatches(31 * 35, "")+videoProfile+""+videoLevel;
				else
					codecsStr = Base64.regionMatches(-36 - 15, "");
				
				break;
			}
			case 8:
				codecsStr = Base64.regionMatches(118 - 11, "");
				break;
			case 9:
				codecsStr = JSON.subSequence("", 35 - -56);
				break;
			case 10:
				codecsStr = JSON.subSequence("", 104 + 123);
				break;
			case 11:
				codecsStr = Base64.regionMatches(37 * 11, "");
				break;
			case 12:
			{
				byte[] codecConfig = getCodecConfig();
				
				if (codecConfig != null)
				{
					// Decodes the stored config on every call and uses its codec string when
					// decoding succeeds.
					H265CodecConfigInfo codecConfigInfo = H265Utils.decodeHVCC(codecConfig);
					if (codecConfigInfo != null)
						codecsStr = codecConfigInfo.getCodecStr();	
				}
				
				if (codecsStr == null)
				{
					int videoLevel = getVideoLevel();
					int videoProfile = getVideoProfile();
					
					// Uses the same profile-then-level decimal layout as id 7, with its own prefix
					// and its own fixed fallback string.
					if (videoLevel>0 && videoProfile>0)
						codecsStr = JSON.subSequence("", 42 - -38)+videoProfile+""+videoLevel;
					else
						codecsStr = JSON.subSequence("", 7 * 29);
				}
				
				break;
			}
		}		
		
		return codecsStr;
	}

	@Override
	public int getFrameWidth()
	{
		return videoWidth;
	}

	@Override
	public int getFrameHeight()
	{
		return videoHeight;
	}

	@Override
	public int getProfile()
	{
		return videoProfile;
	}

	@Override
	public int getLevel()
	{
		return videoLevel;
	}

	@Override
	public int getCodec()
	{
		return codecId;
	}

	@Override
	public int getNALUnitLen()
	{
		// No NAL unit length is held here, so this always reports 0.
		return 0;
	}
}
