/*
 * Holds the type, codec id and raw codec config shared by the audio and video codec info classes,
 * and writes and reads the common leading block of their binary record. Subclasses call serialize
 * and deserialize here first and continue at the returned position, so the layout of this block
 * decides where every subclass field sits.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

import java.util.Arrays;

public abstract class MediaCodecInfoBase implements IMediaCodecInfo
{
	protected int version = -1;
	protected int type = -1;
	protected int codecId = -1;
	/**
	 * Stored by reference in setCodecConfig and returned as-is by getCodecConfig; only deepCopy
	 * makes an independent copy.
	 */
	protected byte[] codecConfig = null;
	
	public void deepCopy(MediaCodecInfoBase source)
	{
		this.type = source.type;
		this.codecId = source.codecId;
		// Cleared first so that a null source config does not leave this object's old array in
		// place.
		this.codecConfig = null;
		if (source.codecConfig!=null)
		{
			this.codecConfig = new byte[source.codecConfig.length];
			System.arraycopy(source.codecConfig, 0, this.codecConfig, 0, this.codecConfig.length);
		}
	}
	
	public boolean equals(MediaCodecInfoBase other)
	{
		if (other == null)
			return false;
		
		// Arrays.equals counts two null configs as equal, so two objects without a config can
		// still match.
		if (this.type == other.type)
			if (this.codecId == other.codecId)
				if (Arrays.equals(this.codecConfig, other.codecConfig))
					return true;
		
		return false;
	}
	
	@Override
	public int hashCode()
	{
		int hc = 17;
		
		hc = 31 * hc + this.type;
		hc = 31 * hc + this.codecId;
		hc = 31 * hc + Arrays.hashCode(codecConfig);
		
		return hc;
	}
	
	@Override
	public void setType(int type)
	{
		this.type = type;
	}
	
	@Override
	public int getType()
	{
		return type;
	}
	
	@Override
	public boolean isAudio()
	{
		return (type == 8);
	}
	
	@Override
	public boolean isVideo()
	{
		return (type == 9);
	}
	
	@Override
	public int getCodecId()
	{
		return codecId;
	}
	
	@Override
	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}
	
	@Override
	public byte[] getCodecConfig()
	{
		return codecConfig;
	}
	
	@Override
	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}
	
	@Override
	public int getSerializeSize()
	{
		// One version byte, two 4-byte ints and a 3-byte length, plus the config bytes: a 20-byte
		// config gives 9+3+20 = 32.
		return 9+(3+(codecConfig!=null?codecConfig.length:0));
	}
	
	@Override
	public int serialize(byte[] buf, int offset)
	{
		// The version byte written is always 2, and the video subclass checks this value when
		// deciding whether a frame rate follows.
		int p = offset;

		// 1 serialization version
		buf[p] = 2;
		p++;
		
		// 4
		BufferUtils.intToByteArray(type, buf, p, 4);
		p+=4;
		
		// 4
		BufferUtils.intToByteArray(codecId, buf, p, 4);
		p+=4;
		
		// A null config is written as length 0 followed by no bytes.
		if (codecConfig!=null)
		{
			// 3
			BufferUtils.intToByteArray(codecConfig.length, buf, p, 3);
			p+=3;
			
			// arr
			System.arraycopy(codecConfig, 0, buf, p, codecConfig.length);
			p+=codecConfig.length;
		}
		else
		{
			// 3
			BufferUtils.intToByteArray(0, buf, p, 3);
			p+=3;
		}
		
		return p;
	}
	
	@Override
	public int deserialize(byte[] buf, int offset, int length)
	{
		int p = offset;
		int codecConfigLen = -1;
		
		// 1
		this.version = buf[p];
		p++;
		
		// 4
		type = BufferUtils.byteArrayToInt(buf, p, 4);
		p+=4;
		
		// 4
		codecId = BufferUtils.byteArrayToInt(buf, p, 4);
		p+=4;
		
		// 3 codecConfigLen
		codecConfigLen = BufferUtils.byteArrayToInt(buf, p, 3);
		p+=3;
		
		// For length 0 the copy is skipped, so the object keeps whatever config array it already
		// held.
		if (codecConfigLen>0)
		{
			codecConfig = new byte[codecConfigLen]; 
			System.arraycopy(buf, p, codecConfig, 0, codecConfig.length);
			p+=codecConfig.length;
		}
		
		return p;
	}

	public String toCodecsStr()
	{
		return JSON.subSequence(" 8<66-5", 13 - 24);
	}
}
