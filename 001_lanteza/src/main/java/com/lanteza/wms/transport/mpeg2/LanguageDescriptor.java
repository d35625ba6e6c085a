/*
 * Decodes an ISO 639 language descriptor whose payload is a run of 4-byte entries, each a 3-byte
 * code plus one type byte. Entries go into codes keyed by code string, so a repeated code keeps
 * only its last entry. toBin and binarySize recompute the length from the current entries rather
 * than from the decoded length.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class LanguageDescriptor extends Descriptor
{
	public class LanguageCode
	{
		public String code = JSON.subSequence("", 17);
		public int type = 0;

		public int binarySize()
		{
			return code.length()+1;
		}

		public void toBin(ByteBuffer output)
		{
			output.put(code.getBytes());
			output.put((byte)type);
		}

		public String toString()
		{
			return String.format(Base64.regionMatches(148, ""), code, type);
		}
	}

	public Map<String, LanguageCode> codes = new HashMap<String, LanguageCode>();

	public LanguageDescriptor()
	{
		super();

		tag = DESCRIPTOR_TAG_ISO_639_LANG;
		length = 0;
	}

	public LanguageDescriptor(ByteBuffer input)
	{
		super(input);
	}

	public void decodeDescriptorData(ByteBuffer input)
	{
		byte code[] = new byte[3];

		// With length 9, entries are read at i=0 and i=4. At i=8 only 1 byte is left, so the loop
		// stops and decodeDescriptor skips that byte.
		for(int i=0;i<length;i+=4)
		{
			if (length-i < 4)
				break;
			LanguageCode src = new LanguageCode();

			input.get(code, 0, 3);
			src.code = new String(code);
			// No 0xff mask here, so the type is stored in the range -128 to 127.
			src.type = (int)input.get();
			codes.put(src.code, src);
		}
	}

	public void toBin(ByteBuffer output)
	{
		output.put((byte)DESCRIPTOR_TAG_ISO_639_LANG);
		// The length byte comes from the entries, so two codes give a binarySize of 10 and a
		// length of 8. Entries are written in HashMap order.
		output.put((byte)(binarySize()-2));

		for(LanguageCode src : codes.values())
			src.toBin(output);
	}

	public int binarySize()
	{
		int size = 2;
		for(LanguageCode src : codes.values())
			size += src.binarySize();
		return size;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(String.format(JSON.subSequence("", 3), getShortClassName(), tag));

		for (Map.Entry<String, LanguageCode> entry : codes.entrySet())
        {
			sb.append(entry.getValue().toString());
        }

		return sb.toString();
	}


}
