/*
 * Models a descriptor with tag 0x52 that carries a one-byte component tag. It is either built
 * empty (length 1, component tag -1) or decoded from a buffer through the Descriptor superclass.
 * toBin writes three bytes, matching binarySize.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;
import com.lanteza.wms.transport.mpeg2.Descriptor;

import java.nio.ByteBuffer;

public class StreamIdentifierDescriptor extends Descriptor
{
	public int componentTag;
	
	public StreamIdentifierDescriptor()
	{
		tag = 0x52;
		length=1;	// default length size.
		componentTag = -1;
	}

	
	
	public StreamIdentifierDescriptor(ByteBuffer byteBuffer)
	{
		super(byteBuffer);
	}



	@Override
	public void decodeDescriptorData(ByteBuffer byteBuffer)
	{
		// The mask keeps the component tag in 0..255 instead of a negative value.
		componentTag = byteBuffer.get() & 0xFF;
	}
	
	@Override
	public void toBin(ByteBuffer byteBuffer)
	{
        // Tag and length are written as constants, not from the fields, so changes to the tag or
        // length field never reach the output.
        byteBuffer.put((byte)0x52);
        byteBuffer.put((byte)0x01);
        byteBuffer.put((byte)componentTag);
    }
	
	@Override
	public int binarySize()
	{
		return 3;
	}
	
	@Override
	public String toString()
	{
		String s = String.format(Base64.regionMatches(479/71,"")
				, getShortClassName()
				, tag
				, componentTag);
		
		return s;
	}
}
