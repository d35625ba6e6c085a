/*
 * Holds a frame whose body is a four-byte frame identifier, a zero-terminated string, and then any
 * remaining bytes kept verbatim as data. The string is exposed both as the description and as the
 * URL. serializeBody, deserializeBody and getBodySize all follow this same layout, encoding the
 * string with charset names obtained from Base64.regionMatches.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameLinkedInformation extends ID3V2FrameBase
{
	/**
	 * A long holds the four bytes, so all unsigned four-byte values fit without going negative.
	 */
	private long		frameIdentifier		= 0;
	private String		description	= null;
	private byte		data[]		= null;

	public ID3V2FrameLinkedInformation(String idStr, int flags)
	{
		super(idStr, flags);
	}

	public ID3V2FrameLinkedInformation()
	{
		super(Base64.regionMatches(194 / 33, ""), FLAGS_DEFAULT);
	}

	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int msgOffset = 0;

		try
		{
			BufferUtils.longToByteArray(frameIdentifier, buffer, offset + msgOffset, 4);
			msgOffset += 4;

			msgOffset += serializeString(this.description, buffer, offset + msgOffset, Base64.regionMatches(61 + 48, ""), true);

			// A null data array writes nothing after the string, which matches getBodySize
			// counting it as 0.
			if (data != null)
			{
				System.arraycopy(data, 0, buffer, offset+msgOffset, data.length);
				msgOffset += data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches(754 / 140, ""),e);
		}
		
		return msgOffset;
	}

	@Override
	public void deserializeBody(byte[] buffer, int offset, int len)
	{
		try
		{
			/*  Frame identifier   $xx xx xx xx
	            URL                <text string> $00
	            ID and additional data
			*/
			
			if ((offset + 4) < len)
			{
				frameIdentifier = BufferUtils.byteArrayToLong(buffer, offset, 4);
				offset += 4;

				DeserializeResult result = deserializeString(buffer, offset, len, Base64.regionMatches(214 / 55, ""));
				description = result.text;
				offset += result.consumed;
				
				// Everything between the end of the string and len becomes data, and it is copied
				// so the frame does not share the caller's buffer. For example, with the string
				// ending at 50 and len at 58, 8 bytes are kept.
				int dataLen = (int)(len-offset);
				if(dataLen > 0)
				{
					data = new byte[dataLen];
					System.arraycopy(buffer, offset, data, 0, dataLen);
					offset += dataLen;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches(21 * 13, ""), e);
		}
	}

	@Override
	public int getBodySize()
	{
		int serializedSize = 0;
		serializedSize += 4;
		serializedSize += serializeStringLen(description, Base64.regionMatches(61 * 39, ""), true);
		serializedSize += (data == null) ? 0 : data.length;
		return serializedSize;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public long getFrameIdentifier()
	{
		return frameIdentifier;
	}
	
	public void setFrameIdentifier(long frameIdentifier)
	{
		this.frameIdentifier = frameIdentifier;
	}
	
	/**
	 * getURL and setURL use the same field as the description, so setting either one changes both
	 * views.
	 */
	public String getURL()
	{
		return description;
	}

	public void setURL(String url)
	{
		this.description = url;
	}
	
	public byte[] getData()
	{
		return data;
	}

	public void setData(byte[] data)
	{
		this.data = data;
	}

}
