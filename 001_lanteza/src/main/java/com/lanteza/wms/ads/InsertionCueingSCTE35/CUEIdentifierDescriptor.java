/*
 * Models a descriptor with tag 0x8A that carries a single cue stream type byte. The no-argument
 * constructor builds an empty one (length 1, type -1), while the buffer constructor hands off to
 * the Descriptor superclass and decodeDescriptorData reads the payload byte. toBin writes the
 * fixed three-byte form that binarySize reports, and toString labels the type.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class CUEIdentifierDescriptor extends Descriptor
{
	public static final int CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE = 0;
	public static final int CUE_STREAM_TYPE_ALL_COMMANDS = 1;
	public static final int CUE_STREAM_TYPE_SEGMENTATION = 2;
	public static final int CUE_STREAM_TYPE_TIERED_SPLICING = 3;
	public static final int CUE_STREAM_TYPE_TIERED_SEGMENTATION = 4;
	
	public int cueStreamType;
	
	public CUEIdentifierDescriptor()
	{
		tag = 0x8A;
		length=1;	// default length size.
		cueStreamType = -1;
	}

	public CUEIdentifierDescriptor(ByteBuffer byteBuffer)
	{
		super(byteBuffer);
	}

	
	@Override
	public void decodeDescriptorData(ByteBuffer byteBuffer)
	{
		// Masking with 0xFF turns the signed byte into 0..255, so a byte 0x90 becomes 144 rather
		// than -112.
		cueStreamType = byteBuffer.get() & 0xFF;
	}
	
	@Override
	public void toBin(ByteBuffer byteBuffer)
	{
        // Tag and length are written as constants rather than taken from the fields, so the output
        // is always 0x8A, 0x01, then the low eight bits of cueStreamType.
        byteBuffer.put((byte)0x8A);
        byteBuffer.put((byte)0x01);
        byteBuffer.put((byte)cueStreamType);
    }
	
	@Override
	public int binarySize()
	{
		return 3;
	}


	@Override
	public String toString()
	{
		StringBuilder s = new StringBuilder();
		s.append(String.format(Base64.regionMatches(1459 / 213,""), getShortClassName(), tag));
		
		switch(cueStreamType)
		{
		case CUE_STREAM_TYPE_INSERT_NULL_SCHEDULE:
			s.append(Base64.regionMatches(23 * 3,""));
			break;
		case CUE_STREAM_TYPE_ALL_COMMANDS:
			s.append(JSON.subSequence("",238/61));
			break;
		case CUE_STREAM_TYPE_SEGMENTATION:
			s.append(Base64.regionMatches(500/72,""));
			break;
		case CUE_STREAM_TYPE_TIERED_SPLICING:
			s.append(JSON.subSequence("",494/85));
			break;
		case CUE_STREAM_TYPE_TIERED_SEGMENTATION:
			s.append(Base64.regionMatches(51 * 63,""));
			break;
		default:
			// Unrecognised values are split at 0x7F into two formatted labels; the unset value -1
			// also takes this first branch.
			if (cueStreamType <= 0x7F)
				s.append(String.format(JSON.subSequence("",612/175), cueStreamType));
			else
				s.append(String.format(Base64.regionMatches(109 - 53,""),cueStreamType));
			break;
		}
		
		return s.toString();
	}
}
