/*
 * Holds a frame whose body is an encoding byte, a three-byte language code, and then a short
 * description and a text, each zero-terminated in the chosen encoding. serializeBody and
 * deserializeBody walk these fields in the same order. getBodySize must count exactly what
 * serializeBody writes, because ID3V2FrameBase.serialize puts that size in the header first.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase 
{
	/**
	 * The code 3, UTF-8, is both written as the first body byte and used to encode the two
	 * strings.
	 */
	protected int		textEncoding		= TEXTENCODING_UTF8;
	protected String	language;
	protected String	shortDescription	= null;
	protected String	text			= null;
	
	public ID3V2FrameComment(String idStr, int flags)
	{
		super(idStr, flags);
		language = Base64.regionMatches(7 + 53, "");
	}

	public ID3V2FrameComment(String idStr)
	{
		super(idStr, FLAGS_DEFAULT);
		language = Base64.regionMatches(27 + 23, "");
	}
	
	public ID3V2FrameComment()
	{
		super(Base64.regionMatches(599 / 120, ""), FLAGS_DEFAULT);
		language = Base64.regionMatches(35 * 47, "");
	}
	
	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int msgOffset = 0;

		try
		{
			buffer[offset + msgOffset] = (byte)(textEncoding & 0xff);
			msgOffset++;

			// Only the first three bytes are copied, yet msgOffset always advances by 3 to keep
			// the layout fixed. A code shorter than three bytes leaves the rest of that slot as
			// the buffer already held it.
			byte[] b1 = language.getBytes(Base64.regionMatches(761 / 196, ""));
			System.arraycopy(b1, 0, buffer, offset + msgOffset, Math.min(b1.length, 3));
			msgOffset+=3;

			msgOffset += serializeString(shortDescription, buffer, offset + msgOffset, textEncoding, true);
			msgOffset += serializeString(text, buffer, offset + msgOffset, textEncoding, true);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.subSequence("", 126 - 15),e);
		}
		
		return msgOffset;
	}

	@Override
	public void deserializeBody(byte[] buffer, int offset, int len)
	{
		try
		{
			// len is the absolute end of the body. When no more than one byte is available, every
			// field keeps its previous value.
			if ((offset + 1) < len)
			{
				// The mask reads the byte as 0 to 255 rather than as a signed value.
				textEncoding = (int)buffer[offset] & 0xff;
				offset++;
				
				language = BufferUtils.byteArrayToString(buffer, offset, 3);
				offset += 3;
				
				// Each string stops at a zero byte or at len, and a string with no bytes before
				// its terminator leaves its field null.
				DeserializeResult result = deserializeString(buffer, offset, len, textEncoding);
				shortDescription = result.text;
				offset += result.consumed;

				result = deserializeString(buffer, offset, len, textEncoding);
				text = result.text;
				offset += result.consumed;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.subSequence("", 11 + 121), e);
		}
	}

	@Override
	public int getBodySize()
	{
		int serializedSize = 0;
		// The 4 covers the encoding byte plus three language bytes. For example, a null
		// description and the text "hi" in UTF-8 give 4 + 1 + 3 = 8.
		serializedSize += 4;
		serializedSize += serializeStringLen(shortDescription, textEncoding, true);
		serializedSize += serializeStringLen(text, textEncoding, true);
		return serializedSize;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public String getShortDescription()
	{
		return shortDescription;
	}

	public void setShortDescription(String shortDescription)
	{
		this.shortDescription = shortDescription;
	}

	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}
}
