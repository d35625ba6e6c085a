/*
 * Holds audio codec parameters on top of the shared base fields, and extends the base binary
 * record with four 4-byte ints written after the base block. The same four fields drive equality,
 * hashing, copying and the record, so a new field has to be added to all of them together.
 * parseCodecStr fills the codec id and object type from a codec string, and toCodecsStr turns the
 * codec id back into a codec string.
 */
package com.lanteza.wms.media.model;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.media.aac.AACUtils;

import java.util.Locale;
import java.util.regex.Pattern;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency = 0;
	protected int audioChannels = 0;
	protected int audioSamplesPerFrame = 0;
	protected int audioObjectType = 0;
	protected int audioPurposeCSTermID = 0;
	
	/**
	 * Type 8 is the value isAudio in the base class checks.
	 */
	public MediaCodecInfoAudio()
	{
		type = 8;
	}
	
	public boolean equals(MediaCodecInfoAudio other)
	{
		if (!super.equals(other))
			return false;
		
		if (this.audioSampleFrequency == other.audioSampleFrequency &&
				this.audioChannels == other.audioChannels &&
				this.audioSamplesPerFrame == other.audioSamplesPerFrame &&
				this.audioObjectType == other.audioObjectType)
		{
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode()
	{
		// Starts from the base hash and folds in the same four fields that equals compares, each
		// multiplied in by 31, so objects equal here also hash equally.
		int hc = super.hashCode();
		
		hc = 31 * hc + this.audioSampleFrequency;
		hc = 31 * hc + this.audioChannels;
		hc = 31 * hc + this.audioSamplesPerFrame;
		hc = 31 * hc + this.audioObjectType;
		
		return hc;
	}
	
	public void deepCopy(MediaCodecInfoAudio source)
	{
		super.deepCopy(source);
		this.audioSampleFrequency = source.audioSampleFrequency;
		this.audioChannels = source.audioChannels;
		this.audioSamplesPerFrame = source.audioSamplesPerFrame;
		this.audioObjectType = source.audioObjectType;
	}
	
	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}
	
	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}
	
	public int getAudioChannels()
	{
		return audioChannels;
	}
	
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	
	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}
	
	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}
	
	public int getAudioObjectType()
	{
		return audioObjectType;
	}
	
	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}
	
	public int getAudioPurposeCSTermID()
	{
		return audioPurposeCSTermID;
	}
	
	public void setAudioPurposeCSTermID(int audioPurposeCSTermID)
	{
		this.audioPurposeCSTermID = audioPurposeCSTermID;
	}

	@Override
	public int getSerializeSize()
	{
		// Four 4-byte ints follow the base block; for a 10-byte config that is 9+3+10 from the
		// base plus 16, or 38 bytes.
		return super.getSerializeSize()+4*4;
	}
	
	@Override
	public int serialize(byte[] buf, int offset)
	{
		int p = offset;
		// The base block is written first and returns the position where the audio fields start;
		// deserialize reads them in the same order.
		p = super.serialize(buf, p);

		// 4
		BufferUtils.intToByteArray(audioSampleFrequency, buf, p, 4);
		p+=4;

		// 4
		BufferUtils.intToByteArray(audioChannels, buf, p, 4);
		p+=4;
		
		// 4
		BufferUtils.intToByteArray(audioSamplesPerFrame, buf, p, 4);
		p+=4;

		// 4
		BufferUtils.intToByteArray(audioObjectType, buf, p, 4);
		p+=4;
		
		return p;
	}
	
	public byte[] serialize()
	{
		// The buffer is sized from getSerializeSize, so that method and serialize(byte[], int)
		// must stay in step or the writes run past the end.
		byte[] buf = new byte[getSerializeSize()];
		serialize(buf, 0);
		return buf;
	}
	
	@Override
	public int deserialize(byte[] buf, int offset, int length)
	{
		int p = offset;
		// Reads the base block first; positions are absolute within buf, and the method returns
		// the position just past the last audio field.
		p = super.deserialize(buf, p, length);
		
		// 4
		audioSampleFrequency = BufferUtils.byteArrayToInt(buf, p, 4);
		p+=4;
		
		// 4
		audioChannels = BufferUtils.byteArrayToInt(buf, p, 4);
		p+=4;
		
		// 4
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buf, p, 4);
		p+=4;
		
		// 4
		audioObjectType = BufferUtils.byteArrayToInt(buf, p, 4);
		p+=4;
		
		return p;
	}
	
	@Override
	public String toString()
	{
		// The object type is shown as an AAC profile name only for codec ids 10 and 2; for other
		// ids it is printed as a plain number.
		String ret = String.format(
			JSON.subSequence("", 495 / 87),
			MediaUtils.audioCodecTypeToString(codecId),
			audioChannels,
			audioSampleFrequency,
			audioSamplesPerFrame,
			(codecId==10 || codecId==2)?
				AACUtils.profileObjectTypeToString(audioObjectType):
				audioObjectType+""
		);
		
		return ret;
	}
	
	public void parseCodecStr(String codecStr)
	{
		String objectTypeStr = null;
		String lcubStr = null;
		int objectType = -1;
		
		// The lowercased string is split, and its first three parts are taken as the codec name, a
		// second token and a decimal object type.
		String[] parts = codecStr.toLowerCase(Locale.ENGLISH).split(Pattern.quote(""));
		
		if (parts.length>0)
			objectTypeStr = parts[0];
		if (parts.length>1)
			lcubStr = parts[1];
		
		if (parts.length>2)
		{
			try
			{
				// A non-numeric third part is ignored, leaving objectType at -1 so that the final
				// step does not touch audioObjectType.
				objectType = Integer.parseInt(parts[2]);
			}
			catch(Exception e){}
		}
		
		if (objectTypeStr != null)
		{
			if (JSON.subSequence("", 3 * 25).equals(objectTypeStr))
			{
				// object types 32 to 34 select codec 2, all others codec 10
				if (objectType>=32 && objectType<=34)
					codecId = 2;
				else
					codecId = 10;
			}
			else if (JSON.subSequence("", 810 / 205).equals(objectTypeStr) || JSON.subSequence("", -47 - 1).equals(objectTypeStr))
				codecId = 1;
		}
		
		// Example: a matching first part with a third part of 33 sets codecId 2 and
		// audioObjectType 33; with 2 it sets codecId 10 and audioObjectType 2.
		if (objectType>=0)
		{
			audioObjectType = objectType;
		}
	}

	@Override
	public String toCodecsStr()
	{
		// Ids without a case below (12 to 14, 16 and above, negatives) keep this default string.
		String codecsStr = JSON.subSequence("", 838 / 144);

		switch(getCodecId())
		{
			case 0:
				codecsStr = JSON.subSequence("", 23 * 21);
				break;
			case 1:
				codecsStr = JSON.subSequence("", 5 * 59);
				break;
			case 2:
				// For ids 2 and 15, the audio object type is appended in decimal to a fixed
				// prefix.
				codecsStr = Base64.regionMatches(31 * 13, "")+getAudioObjectType();
				break;
			case 3:
				codecsStr = Base64.regionMatches(227 / 34, "");
				break;
			case 4:
				codecsStr = JSON.subSequence("", 19 - -11);
				break;
			case 5:
				codecsStr = Base64.regionMatches(452 / 144, "");
				break;
			case 6:
				codecsStr = JSON.subSequence("", 33 - -35);
				break;
			case 7:
				codecsStr = JSON.subSequence("", 985 / 181);
				break;
			case 8:
				codecsStr = JSON.subSequence("", -10 - 25);
				break;
			case 9:
				codecsStr = Base64.regionMatches(29 + 110, "");
				break;
			case 10:
				// Id 10 appends the object type only when it is positive; 0 or a negative value
				// gives a fixed string without it.
				if (getAudioObjectType()>0)
				{
					codecsStr = JSON.subSequence("", -7 + 106)+getAudioObjectType();
				}
				else
				{
					codecsStr = Base64.regionMatches(19 * 57, "");
				}
				
				break;
			case 11:
				codecsStr = JSON.subSequence("", 17 * 13);
				break;
			case 15:
				codecsStr = Base64.regionMatches(506 / 157, "")+getAudioObjectType();
				break;
		}		
		
		return codecsStr;
	}
}
