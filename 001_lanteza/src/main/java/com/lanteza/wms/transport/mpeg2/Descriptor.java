/*
 * Models an MPEG-2 transport descriptor as a one-byte tag, a one-byte length and length payload
 * bytes. decodeDescriptor peeks the tag without consuming it and picks a subclass for
 * registration, language, video stream, stream identifier and cue identifier tags, or this base
 * class for any other tag. The chosen constructor then reads the two header bytes and
 * decodeDescriptorData reads the payload. Finally, any payload bytes the subclass left unread are
 * skipped, so the buffer ends at the next descriptor. toBin and binarySize write and measure the
 * same header-plus-payload layout, and getDescriptorName turns a tag into a display string.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.ads.InsertionCueingSCTE35.CUEIdentifierDescriptor;
import com.lanteza.wms.ads.InsertionCueingSCTE35.StreamIdentifierDescriptor;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class Descriptor
{
	// Program and program element descriptor tags
	public static final int DESCRIPTOR_TAG_VIDEO = 2;
	public static final int DESCRIPTOR_TAG_AUDIO = 3;
	public static final int DESCRIPTOR_TAG_HIERARCHY = 4;
	public static final int DESCRIPTOR_TAG_REGISTRATION = 5;
	public static final int DESCRIPTOR_TAG_DATA_STREAM_ALIGN = 6;
	public static final int DESCRIPTOR_TAG_TGT_BACKGRD_GRID = 7;
	public static final int DESCRIPTOR_TAG_VIDEO_WINDOWS = 8;
	public static final int DESCRIPTOR_TAG_CA = 9;
	public static final int DESCRIPTOR_TAG_ISO_639_LANG = 10;
	public static final int DESCRIPTOR_TAG_SYSTEM_CLOCK = 11;
	public static final int DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL = 12;
	public static final int DESCRIPTOR_TAG_COPYRIGHT = 13;
	public static final int DESCRIPTOR_TAG_MAX_BITRATE = 14;
	public static final int DESCRIPTOR_TAG_PRIVATE_DATA = 15;
	public static final int DESCRIPTOR_TAG_SMOOTHING_BUF = 16;
	public static final int DESCRIPTOR_TAG_STD = 17;
	public static final int DESCRIPTOR_TAG_IBP = 18;
	public static final int DESCRIPTOR_TAG_MP4_VIDEO = 27;
	public static final int DESCRIPTOR_TAG_MP4_AUDIO = 28;
	public static final int DESCRIPTOR_TAG_IOD = 29;
	public static final int DESCRIPTOR_TAG_SL = 30;
	public static final int DESCRIPTOR_TAG_FMC = 31;
	public static final int DESCRIPTOR_TAG_EXT_ES_ID = 32;
	public static final int DESCRIPTOR_TAG_MUXCODE = 33;
	public static final int DESCRIPTOR_TAG_FMX_BUFSIZE = 34;
	public static final int DESCRIPTOR_TAG_MULTIPLE_BUF = 35;
	public static final int DESCRIPTOR_TAG_FLEX_MUX_TIMING = 36;
	
	public final static int DESCRIPTOR_TAG_STREAM_IDENTIFIER = 0x52; // 82 
	
	public final static int DESCRIPTOR_TAG_AC3 = 0x6a; // 106
	
	public final static int DESCRIPTOR_TAG_ENHANCED_AC3 = 0x7a; // 122
	
	public final static int DESCRIPTOR_TAG_CUE_IDENTIFIER = 0x8a; // 138
	

	/**
	 * tag and length hold unsigned byte values 0 to 255 once decoded.
	 */
	public int tag = 0;
	public int length = 0;

	/**
	 * Stays null until decodeDescriptorData runs, and toBin then writes only the two header bytes.
	 */
	public byte data[] = null;

	public Descriptor()
	{
	}

	/**
	 * Reads only the header, with the buffer expected at the tag byte. The 0xff mask makes signed
	 * bytes unsigned, so byte 0x8a, read as -118, becomes 138.
	 */
	public Descriptor(ByteBuffer input)
	{
		tag = (int)input.get() & 0xff;
		length = (int)input.get() & 0xff;
	}


	/**
	 * Copies exactly length bytes and throws BufferUnderflowException if fewer remain. Subclasses
	 * override this to parse the payload instead of keeping it raw.
	 */
	public void decodeDescriptorData(ByteBuffer input)
	{
		data = new byte[length];
		input.get(data, 0, length);
	}

	public void toBin(ByteBuffer output)
	{
		output.put((byte)(tag & 0xff));
		output.put((byte)(length & 0xff));

		if(data != null)
		{
			for(int i=0;i < data.length;i++)
				output.put(data[i]);
		}
	}

	/**
	 * Two header bytes plus the payload, so a length of 4 gives 6.
	 */
	public int binarySize()
	{
		return 2 + length;
	}
	
	static public Descriptor decodeDescriptor(ByteBuffer input)
	{
		Descriptor descriptor = null;
		try
		{
			// mark and reset return the buffer to the tag byte, so the chosen constructor reads
			// the tag again itself.
			input.mark();
			int start = input.position();
			int tag = (int)input.get() & 0xff;
			input.reset();

			switch(tag)
			{
				case DESCRIPTOR_TAG_REGISTRATION:
					descriptor = new RegistrationDescriptor(input);
					break;
				case DESCRIPTOR_TAG_ISO_639_LANG:
					descriptor = new LanguageDescriptor(input);
					break;
				case DESCRIPTOR_TAG_VIDEO:
					descriptor = new VideoStreamDescriptor(input);
					break;
				case DESCRIPTOR_TAG_STREAM_IDENTIFIER:
					descriptor = new StreamIdentifierDescriptor(input);
					break;
				case DESCRIPTOR_TAG_CUE_IDENTIFIER:
					descriptor = new CUEIdentifierDescriptor(input);
					break;
				default:
					descriptor = new Descriptor(input);
					break;
			}
			descriptor.decodeDescriptorData(input);

			// Skips payload that a subclass did not consume. With start 10 and length 6 the
			// descriptor ends at 18, so if decoding stopped at 15, 3 bytes are read and discarded.
			if (input.position() < start + 2 + descriptor.length) {
				byte[] extraBytes = new byte[start + 2 + descriptor.length - input.position()];
				input.get(extraBytes, 0, extraBytes.length);
			}
		}
		catch(Exception e)
		{
			// Only logs, so the caller gets null if the failure came before construction, or a
			// partly decoded descriptor, with the buffer left where reading stopped.
			WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 74)+e);
		}
		
		return descriptor;
	}

	
	/**
	 * Returns the last piece of the full class name after splitting it on the pattern from
	 * JSON.subSequence.
	 */
	public String getShortClassName()
	{
		String classNames[] = getClass().getName().split(JSON.subSequence("", 3));
		return classNames[classNames.length-1];	
	}
	
	
	/**
	 * Unlisted tags take the default name. The decimal tag is always appended after a fixed
	 * separator, so the number stays visible even for unknown tags.
	 */
	public static String getDescriptorName(int descriptorTag)
	{
		String descriptorName = null;
		switch(descriptorTag)
		{
			case Descriptor.DESCRIPTOR_TAG_VIDEO:
				descriptorName = JSON.subSequence("", 15);
				break;
			case Descriptor.DESCRIPTOR_TAG_AUDIO:
				descriptorName = Base64.regionMatches(5, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_HIERARCHY:
				descriptorName = Base64.regionMatches(119, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_REGISTRATION:
				descriptorName = Base64.regionMatches(741, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_DATA_STREAM_ALIGN:
				descriptorName = JSON.subSequence("", 1575);
				break;
			case Descriptor.DESCRIPTOR_TAG_TGT_BACKGRD_GRID:
				descriptorName = Base64.regionMatches(363, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_VIDEO_WINDOWS:
				descriptorName = JSON.subSequence("", 9);
				break;
			case Descriptor.DESCRIPTOR_TAG_CA:
				descriptorName = JSON.subSequence("", 3);
				break;
			case Descriptor.DESCRIPTOR_TAG_ISO_639_LANG:
				descriptorName = JSON.subSequence("", 4);
				break;
			case Descriptor.DESCRIPTOR_TAG_SYSTEM_CLOCK:
				descriptorName = JSON.subSequence("", 1581);
				break;
			case Descriptor.DESCRIPTOR_TAG_MULTIPLEX_BUF_UTIL:
				descriptorName = Base64.regionMatches(-8, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_COPYRIGHT:
				descriptorName = JSON.subSequence("", 125);
				break;
			case Descriptor.DESCRIPTOR_TAG_MAX_BITRATE:
				descriptorName = Base64.regionMatches(154, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_PRIVATE_DATA:
				descriptorName = Base64.regionMatches(5, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_SMOOTHING_BUF:
				descriptorName = Base64.regionMatches(611, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_STD:
				descriptorName = Base64.regionMatches(5, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_IBP:
				descriptorName = JSON.subSequence("", 2);
				break;
			case Descriptor.DESCRIPTOR_TAG_MP4_VIDEO:
				descriptorName = Base64.regionMatches(247, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_MP4_AUDIO:
				descriptorName = Base64.regionMatches(57, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_IOD:
				descriptorName = Base64.regionMatches(893, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_SL:
				descriptorName = JSON.subSequence("", 3);
				break;
			case Descriptor.DESCRIPTOR_TAG_FMC:
				descriptorName = JSON.subSequence("", 142);
				break;
			case Descriptor.DESCRIPTOR_TAG_EXT_ES_ID:
				descriptorName = Base64.regionMatches(3, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_MUXCODE:
				descriptorName = Base64.regionMatches(-1, "");
				break;
			case Descriptor.DESCRIPTOR_TAG_FMX_BUFSIZE:
				descriptorName = JSON.subSequence("", 69);
				break;
			case Descriptor.DESCRIPTOR_TAG_MULTIPLE_BUF:
				descriptorName = JSON.subSequence("", -56);
				break;
			case Descriptor.DESCRIPTOR_TAG_FLEX_MUX_TIMING:
				descriptorName = JSON.subSequence("", 4);
				break;
			case DESCRIPTOR_TAG_STREAM_IDENTIFIER:
				descriptorName = JSON.subSequence("", 28);
				break;
			case Descriptor.DESCRIPTOR_TAG_AC3:
				descriptorName = JSON.subSequence("", 273);
				break;
			case Descriptor.DESCRIPTOR_TAG_ENHANCED_AC3:
				descriptorName = JSON.subSequence("", 2279);
				break;
			case DESCRIPTOR_TAG_CUE_IDENTIFIER:
				descriptorName = Base64.regionMatches(37, "");
				break;
			default:
				descriptorName = Base64.regionMatches(73, "");
		}
		
		return descriptorName+JSON.subSequence("", 273)+descriptorTag+"";
	}
	
	public String toString()
	{
		// Formats the short class name, tag and length, without the payload.
		return String.format(Base64.regionMatches(22, ""), getShortClassName(), tag, length);
	}
}
