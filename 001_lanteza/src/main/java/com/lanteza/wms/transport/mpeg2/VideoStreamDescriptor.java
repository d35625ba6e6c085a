/*
 * Describes a tag-2 descriptor that carries frame-rate and MPEG-1 flags. DecodeDescriptorData
 * unpacks a flag byte, plus two optional bytes, from a ByteBuffer into the public fields. toBin
 * packs those fields back into tag, length and payload bytes, and binarySize gives the total
 * encoded size used for the length byte. toString builds a readable summary from the same fields.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;

public class VideoStreamDescriptor extends Descriptor
{
	/**
	 * Values of the 4-bit frame-rate field; toString switches on them to choose its text, and any
	 * other code falls to the default branch, which formats the raw number.
	 */
	public static final int FRAME_RATE_23_976			= 0x01;
	public static final int FRAME_RATE_24				= 0x02;
	public static final int FRAME_RATE_25				= 0x03;
	public static final int FRAME_RATE_29_97			= 0x04;
	public static final int FRAME_RATE_30				= 0x05;
	public static final int FRAME_RATE_50				= 0x06;
	public static final int FRAME_RATE_59_94			= 0x07;
	public static final int FRAME_RATE_60				= 0x08;

	public boolean	multipleFrameRate					= false;
	/**
	 * Stays -1 until decoded; after DecodeDescriptorData it is always in 0..15 because it comes
	 * from a 4-bit mask.
	 */
	public int		frameRateCode						= -1;
	public boolean	mpeg1Only							= false;
	public boolean	constrainedParameter				= false;
	public boolean	stillPicture						= false;
	/**
	 * Stays -1 unless the two extra payload bytes were read.
	 */
	public int		mpeg1ProfileLevel					= -1;
	public int		mpeg1ChromaFormat					= -1;
	public boolean	mpeg1FrameRateExt					= false;

	
	public VideoStreamDescriptor()
	{
		super();
		tag = 2;
		// Length counts only the payload bytes after tag and length, so it equals binarySize() of
		// 5 minus the 2 header bytes.
		length = 5;
	}
	
	public VideoStreamDescriptor(ByteBuffer buffer)
	{
		super(buffer);
	}
	
	public void DecodeDescriptorData(ByteBuffer buffer)
	{
		byte b;
		
		b = buffer.get();
		multipleFrameRate = (b & (byte)0x80) == (byte)0x80;
		// Bits 6..3 hold the code. For example, b = 0x9B gives multipleFrameRate true, (0x9B &
		// 0x78) >> 3 = 0x18 >> 3 = 3 (FRAME_RATE_25), mpeg1Only false, constrainedParameter true
		// and stillPicture true.
		frameRateCode = (b & (byte)0x78) >> 3;
		mpeg1Only = (b & (byte)0x04) == (byte)0x04;
		constrainedParameter = (b & (byte)0x02) == (byte)0x02;
		stillPicture = (b & (byte)0x01) == (byte)0x01;
		
		// The two extra bytes are read when mpeg1Only is set or when the length from the base
		// constructor says the payload has more than the flag byte.
		if(mpeg1Only || length > 1)
		{
			// Masking with 0xff keeps the profile in 0..255 instead of a negative byte value.
			mpeg1ProfileLevel = buffer.get() & 0xff;

			b = (byte)(buffer.get());
			// The byte is sign-extended to int, but the mask leaves only bits 7..6, so the result
			// is 0..3. For example, 0xA0 gives chroma 2 and sets mpeg1FrameRateExt.
			mpeg1ChromaFormat = (b & 0xC0) >> 6;
			mpeg1FrameRateExt = (b & (byte)0x20) == (byte)0x20;
		}
		

	}

	@Override
	public void toBin(ByteBuffer buffer)
	{
		byte b;
		buffer.put((byte)tag); // tag
		// The length byte excludes the tag and length bytes themselves, so it is 1 or 3.
		buffer.put((byte)(binarySize()-2)); // length

		b = 0;
		if(multipleFrameRate)
			b |= (byte)0x80;
		// Shifting then masking confines the code to bits 6..3, dropping bits above 15; the
		// default of -1 encodes as 15.
		b |= (byte)((frameRateCode << 3) & (byte)0x78);
		if(mpeg1Only)
			b |= (byte)0x04;
		if(constrainedParameter)
			b |= (byte)0x02;
		if(stillPicture)
			b |= (byte)0x01;
		buffer.put(b);
		
		b = 0;
		// The profile and chroma bytes are written only when mpeg1Only is false, which matches
		// binarySize counting these two bytes only in that case.
		if(!mpeg1Only)
		{
			buffer.put((byte)mpeg1ProfileLevel);

			b |= (byte)((mpeg1ChromaFormat << 6) & 0xC0);
			if(mpeg1FrameRateExt)
				b |= (byte)0x20;
			buffer.put(b);
		}
	}


	@Override
	public int binarySize()
	{
		// 3 is tag, length and flag byte; 5 adds the profile byte and the chroma/extension byte.
		return mpeg1Only ? 3 : 5;
	}
	
	@Override
	public String toString()
	{
		// The summary starts with the short class name and tag, then adds frame-rate text only
		// when multipleFrameRate is false, then MPEG-1 details and the constrained and still
		// flags.
		StringBuilder out = new StringBuilder();
		
		out.append(String.format(JSON.subSequence("", 7 * 45), this.getShortClassName(), tag));
		if(multipleFrameRate)
			out.append(JSON.subSequence("", 37 * 25));
		else
		{
			switch(frameRateCode)
			{
				case FRAME_RATE_23_976:
					out.append(JSON.subSequence("", -45 - -34));
					break;
				case FRAME_RATE_24:
					out.append(JSON.subSequence("", 53 - -42));
					break;
				case FRAME_RATE_25:
					out.append(JSON.subSequence("", 26 - -43));
					break;
				case FRAME_RATE_29_97:
					out.append(Base64.regionMatches(95 + 36, ""));
					break;
				case FRAME_RATE_30:
					out.append(Base64.regionMatches(30 - -34, ""));
					break;
				case FRAME_RATE_50:
					out.append(JSON.subSequence("", 22 - 57));
					break;
				case FRAME_RATE_59_94:
					out.append(JSON.subSequence("", -37 - -50));
					break;
				case FRAME_RATE_60:
					out.append(JSON.subSequence("", 5 * 23));
					break;
				default:
					out.append(String.format(Base64.regionMatches(57 * 57, ""), frameRateCode));
					break;
			} 
		}
		// MPEG-1 profile, chroma and extension are reported only when mpeg1Only is set.
		if(mpeg1Only)
		{
			out.append(Base64.regionMatches(-51 - 38, ""));
			out.append(String.format(JSON.subSequence("", 5 - -31), mpeg1ProfileLevel));
			out.append(String.format(JSON.subSequence("", 49 * 41), mpeg1ChromaFormat));
			if(mpeg1FrameRateExt)
				out.append(JSON.subSequence("", 975 / 250));
			out.append("");
		}
		if(constrainedParameter)
			out.append(JSON.subSequence("", 39 * 59));
		if(stillPicture)
			out.append(JSON.subSequence("", -25 - 47));

		return out.toString();
	}
}
