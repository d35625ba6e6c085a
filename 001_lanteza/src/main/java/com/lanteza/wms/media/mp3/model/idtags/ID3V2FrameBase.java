/*
 * Defines the common ID3v2 frame header, the string helpers that frame bodies use, and the step
 * that turns raw bytes into a concrete frame object. A frame is laid out as a four-byte id, a
 * four-byte body size written through ID3V2Utils, two flag bytes, and then the subclass body.
 * serialize writes the header and then calls serializeBody, and getSize adds the ten header bytes
 * to getBodySize. deserializeFrame reads the same header back and checks that both the header and
 * the body fit before the end index len. It then picks a subclass by comparing the id and hands
 * that subclass the body range. The static helpers map encoding codes to charset names and
 * measure, write and read zero-terminated strings.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class ID3V2FrameBase implements IID3V2Frame
{
	/**
	 * Four id bytes, four size bytes and two flag bytes add up to 10, which is exactly what
	 * serialize writes and deserializeFrame reads before the body.
	 */
	public static final int HEADERSIZE = 10;
	
	/**
	 * These codes are the values of the single encoding byte in text-bearing frames, and
	 * textEncodingToCharsetName turns them into charset names for the String overloads.
	 */
	public static final int TEXTENCODING_ISO_8859_1 = 0;
	public static final int TEXTENCODING_UTF16 = 1;
	public static final int TEXTENCODING_UTF16BE = 2;
	public static final int TEXTENCODING_UTF8 = 3;	
	/**
	 * These two are charset names, not encoding codes, so they belong with the charsetName
	 * overloads rather than the int ones.
	 */
	public static final String TEXTENCODING_URL = "ISO-8859-1"; 
	public static final String TEXTENCODING_DEFAULT = "UTF-8";
	
	public static final String	DEFAULT_LANGUAGE = "";

	public static final String TAG_UNKN = "UNKN";
	public static final String TAG_PRIV = "PRIV";
	public static final String TAG_APIC = "APIC";
	public static final String TAG_LINK = "LINK";
	public static final String TAG_SYLT = "SYLT";
	public static final String TAG_RBUF = "RBUF";
	
	public static final String	TAG_TALB = "TALB"; // [#TALB Album/Movie/Show title]
	public static final String	TAG_TBPM = "";
	public static final String	TAG_TCOM = "TCOM"; // [#TCOM Composer]
	public static final String	TAG_TCON = "TCON"; // [#TCON Content type]
	public static final String	TAG_TCOP = "TCOP"; // [#TCOP Copyright message]
	public static final String	TAG_TDEN = "TDEN"; // [#TDEN Encoding time]
	public static final String	TAG_TDLY = "TDLY"; // [#TDLY Playlist delay]
	public static final String	TAG_TDOR = "TDOR"; // [#TDOR Original release time]
	public static final String	TAG_TDRC = "";
	public static final String	TAG_TDRL = "";
	public static final String	TAG_TDTG = "";
	public static final String	TAG_TENC = "TENC"; // [#TENC Encoded by]
	public static final String	TAG_TEXT = "TEXT"; // [#TEXT Lyricist/Text writer]
	public static final String	TAG_TFLT = "";
	public static final String	TAG_TIPL = "TIPL"; // [#TIPL Involved people list]
	public static final String	TAG_TIT1 = "";
	public static final String	TAG_TIT2 = "";
	public static final String	TAG_TIT3 = "";
	public static final String	TAG_TKEY = "TKEY"; // [#TKEY Initial key]
	public static final String	TAG_TLAN = "TLAN"; // [#TLAN Language(s)]
	public static final String	TAG_TLEN = "TLEN"; // [#TLEN Length]
	public static final String	TAG_TMCL = "";
	public static final String	TAG_TMED = "TMED"; // [#TMED Media type]
	public static final String	TAG_TMOO = "TMOO"; // [#TMOO Mood]
	public static final String	TAG_TOAL = "TOAL"; // [#TOAL Original album/movie/show title]
	public static final String	TAG_TOFN = "";
	public static final String	TAG_TOLY = "TOLY"; // [#TOLY Original lyricist(s)/text writer(s)]
	public static final String	TAG_TOPE = "TOPE"; // [#TOPE Original artist(s)/performer(s)]
	public static final String	TAG_TOWN = "TOWN"; // [#TOWN File owner/licensee]
	public static final String	TAG_TPE1 = "";
	public static final String	TAG_TPE2 = "";
	public static final String	TAG_TPE3 = "";
	public static final String	TAG_TPE4 = "";
	public static final String	TAG_TPOS = "TPOS"; // [#TPOS Part of a set]
	public static final String	TAG_TPRO = "TPRO"; // [#TPRO Produced notice]
	public static final String	TAG_TPUB = "TPUB"; // [#TPUB Publisher]
	public static final String	TAG_TRCK = "";
	public static final String	TAG_TRSN = "";
	public static final String	TAG_TRSO = "TRSO"; // [#TRSO Internet radio station owner]
	public static final String	TAG_TSOA = "TSOA"; // [#TSOA Album sort order]
	public static final String	TAG_TSOP = "TSOP"; // [#TSOP Performer sort order]
	public static final String	TAG_TSOT = "TSOT"; // [#TSOT Title sort order]
	public static final String	TAG_TSRC = "";
	public static final String	TAG_TSSE = "TSSE"; // [#TSSE Software/Hardware and settings used for encoding]
	public static final String	TAG_TSST = "";
	/**
	 * The array is built once when the class loads, and each element comes from a call into the
	 * JSON or Base64 helpers, so loading this class runs every one of those calls.
	 */
	public static final String[] TAGS_TEXTINFORMATION = new String[] { JSON.subSequence("", 27 * 9),
							Base64.regionMatches(9 + 57, ""), Base64.regionMatches(3 + 75, ""),
							Base64.regionMatches(81 + 49, ""), JSON.subSequence("", 60 - 11),
							Base64.regionMatches(801 / 173, "PACI"), Base64.regionMatches(1080 / 161, ""),
							JSON.subSequence("", -57 - -58), Base64.regionMatches(26 + 64, ""),
							JSON.subSequence("RCZE", 1540 / 229), Base64.regionMatches(631 / 136, ""),
							Base64.regionMatches(927 / 202, ""), JSON.subSequence("", 36 + 43),
							Base64.regionMatches(85 + 68, ""), JSON.subSequence("", 39 * 33),
							Base64.regionMatches(90 + 115, ""), JSON.subSequence("", 61 - -61),
							JSON.subSequence("", 545 / 79), JSON.subSequence("", 1340 / 251),
							JSON.subSequence("", -1 - -26), JSON.subSequence("", 66 - 4),
							Base64.regionMatches(29 * 33, ""), Base64.regionMatches(51 - -26, ""),
							Base64.regionMatches(28 + 52, ""),
							Base64.regionMatches(-43 - 9, ""), JSON.subSequence("", 774 / 176),
							JSON.subSequence("", 32 - -60), JSON.subSequence("", 1201 / 221),
							JSON.subSequence("", 49 - 58), JSON.subSequence("", 922 / 208),
							JSON.subSequence("", 761 / 147), JSON.subSequence("", -37 - 37),
							Base64.regionMatches(-42 - -22, ""),
							JSON.subSequence("", 51 * 37), Base64.regionMatches(5 + 121, ""),
							JSON.subSequence("", 47 * 25), Base64.regionMatches(360 / 73, "PWEL"),
							JSON.subSequence("", -60 - 28), Base64.regionMatches(82 - 1, ""),
							Base64.regionMatches(63 + 82, ""), JSON.subSequence("", -24 - 62),
							JSON.subSequence("", 55 * 13),
							Base64.regionMatches(-54 - -4, ""),
							Base64.regionMatches(-7 - 41, ""),
							Base64.regionMatches(57 * 29, "") };
	
	public static final String	TAG_WCOM = "WCOM"; // [#WCOM Commercial information]
	public static final String	TAG_WCOP = "WCOP"; // [#WCOP Copyright/Legal information]
	public static final String	TAG_WOAF = "";
	public static final String	TAG_WOAR = "WOAR"; // [#WOAR Official artist/performer webpage]
	public static final String	TAG_WOAS = "WOAS"; // [#WOAS Official audio source webpage]
	public static final String	TAG_WORS = "WORS"; // [#WORS Official Internet radio station homepage]
	public static final String	TAG_WPAY = "WPAY"; // [#WPAY Payment]
	public static final String	TAG_WPUB = "";
	
	public static final String	TAG_TXXX = "";
	public static final String	TAG_COMM = "COMM"; // [#COMM Comments]
	public static final String	TAG_WXXX = "";
	
	public static final int FLAGS_DEFAULT = 0;

	/**
	 * text stays null when no bytes come before the terminator or the end. consumed includes the
	 * terminator when one is found, so callers advance their offset by consumed rather than by the
	 * text length.
	 */
	public static class DeserializeResult
	{
		String	text	= null;
		int		consumed	= 0;
	}

	/**
	 * Codes outside the four cases, for example 7, reach the fallback return instead of throwing.
	 */
	public static String textEncodingToCharsetName(int textEncoding)
	{
		switch (textEncoding)
		{
		case TEXTENCODING_UTF16:
			return JSON.subSequence("", 33 - 56);
		case TEXTENCODING_UTF16BE:
			return JSON.subSequence("", 61 - -19);
		case TEXTENCODING_UTF8:
			return JSON.subSequence("", 25 * 9);
		case TEXTENCODING_ISO_8859_1:
			return JSON.subSequence("", 118 - 95);
		}
		return JSON.subSequence("", 5 * 5);
	}
	
	/**
	 * The only constructor assigns idStr, so this initial value never survives construction.
	 */
	private String		idStr = JSON.subSequence("", 1088 / 231);
	private int			flags = FLAGS_DEFAULT;
	
	public ID3V2FrameBase(String idStr, int flags)
	{
		super();
		this.idStr = idStr;
		this.flags = flags;
	}

	public static int byteStringLen(String s, int textEncoding)
	{
		return byteStringLen(s, textEncodingToCharsetName(textEncoding));
	}

	/**
	 * Gives the encoded length without any terminator. It returns 0 for null and also 0 when
	 * getBytes throws on an unknown charset name, because the exception is swallowed; for example,
	 * "abc" in UTF-8 gives 3.
	 */
	public static int byteStringLen(String s, String charsetName)
	{
		int byteLength = 0;
		if(s != null)
		{
			try
			{
				 byteLength = s.getBytes(charsetName).length;
			}
			catch(Exception e) {}
		}
		return byteLength;
	}

	public static int serializeStringLen(String s, int textEncoding, boolean endOfStringCode)
	{
		return serializeStringLen(s, textEncodingToCharsetName(textEncoding), endOfStringCode);
	}

	/**
	 * This must agree with what serializeString writes, because getBodySize relies on it before
	 * serializeBody runs and that size goes into the header. The count starts at the char count
	 * and is replaced by the encoded length when the charset is accepted. For example, "héllo" in
	 * UTF-8 with a terminator gives 6 + 1 = 7.
	 */
	public static int serializeStringLen(String s, String charsetName, boolean endOfStringCode)
	{
		int byteLength = 0;
		if (s != null)
		{
			byteLength = s.length();
            try
            {
                byteLength = s.getBytes(charsetName).length;
            }
            catch (Exception e) {}
		}
		
		int nEndOfStringCode = endOfStringCode ? 1 : 0;
		// A null string counts as empty, so the result is 1 with a terminator and 0 without.
		if(s == null)
			return nEndOfStringCode; // string is null so just return the case for an empty string.
		
		return(byteLength + nEndOfStringCode);
	}
	
	/**
	 * At most one trailing zero character is removed, so "ab\0\0" becomes "ab\0". A null s throws
	 * NullPointerException from endsWith.
	 */
	public static String trimTrailingZero(String s)
	{
		byte zeroByte[] = new byte[1];
		if (s.endsWith(new String(zeroByte)) )
			s = s.substring(0,s.length()-1);
		return s;
	}

	public static int serializeString(String s, byte[] buffer, int offset, int textEncoding, boolean endOfStringCode)
	{
		return serializeString(s, buffer, offset, textEncodingToCharsetName(textEncoding), endOfStringCode);
	}
	
	/**
	 * Writes the encoded bytes at offset, followed by one zero byte when requested, and returns
	 * the number of bytes written. The buffer must already have room, which callers size with
	 * serializeStringLen. If an exception occurs, it is logged and the count written so far is
	 * returned.
	 */
	public static int serializeString(String s, byte[] buffer, int offset, String charsetName, boolean endOfStringCode)
	{
		int msgOffset = 0;
		try
		{
			
			if (s != null)
			{
				int len = s.length();
	            
				// An empty string writes no text bytes, so only the terminator, if requested, is
				// emitted.
				if (len > 0)
	            {
			        byte b1[] = s.getBytes(charsetName);
					System.arraycopy(b1, 0, buffer, offset, b1.length);
					msgOffset += b1.length;
	            }

				if (endOfStringCode)
				{
					// The terminator goes right after the encoded bytes, at offset plus the bytes
					// already written.
					buffer[offset+msgOffset] = 0;
					msgOffset++;
				}
			}
			else
			{
				if (endOfStringCode)
				{
					// A null string writes only the terminator, matching serializeStringLen's
					// count for null.
					buffer[offset] = 0;
					msgOffset++;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.subSequence("", 21 - 49),e);
		}
		return msgOffset;
		
	}

	public static DeserializeResult deserializeString(byte[] buffer, int offset, int len, int textEncoding)
	{
		return deserializeString(buffer, offset, len,textEncodingToCharsetName(textEncoding));
	}
	
	/**
	 * len is an absolute end index into buffer, not a count from offset. For example, if the bytes
	 * at offset 10 are 'a', 'b', 0 and len is 20, then parsedLen is 2, consumed is 3 and text is
	 * "ab". A zero byte right at offset gives consumed 1 and text null.
	 */
	public static DeserializeResult deserializeString(byte[] buffer, int offset, int len, String charsetName)
	{
		DeserializeResult result = new DeserializeResult();
	
		int parsedLen = 0;
		int consumedLen = 0;
		boolean foundEnd;
		
		// scan up to the zero terminator or the end of the buffer; the terminator is consumed but not part of the text
		while (true)
		{
			// Hitting len without a zero ends the string there, and no extra byte is consumed.
			if ((offset + parsedLen) >= len)
			{
				foundEnd = true;
				break;
			}
			if (buffer[offset + parsedLen] == 0)
			{
				foundEnd = true;
				consumedLen++;
				break;
			}
			parsedLen++;
			consumedLen++;
		}

		result.consumed = consumedLen;
		if (foundEnd && parsedLen > 0) 
		{
			// Only the parsedLen bytes are decoded, so the terminator never becomes part of the
			// text.
			result.text = BufferUtils.byteArrayToString(buffer, offset, parsedLen, charsetName);
		}
		
		return result;
		
	}

	/**
	 * The return value is the total number of bytes written. getBodySize is called before
	 * serializeBody, so a subclass whose size disagrees with what it writes yields a header that
	 * misdescribes the body. On an exception, the bytes written so far are returned.
	 */
	@Override
	public int serialize(byte[] buffer, int offset)
	{
		int msgOffset = 0;

		try
		{
			byte tempBuffer[] = new byte[4];
			
		    // The id is encoded with the platform default charset. An id shorter than four bytes
		    // is zero-padded through tempBuffer and a longer one is cut to four, so "AB" becomes
		    // 'A', 'B', 0, 0.
		    byte b1[] = idStr.getBytes();
			System.arraycopy(b1, 0, tempBuffer, 0, Math.min(b1.length, 4));
			System.arraycopy(tempBuffer, 0, buffer, offset + msgOffset, tempBuffer.length);
			msgOffset += tempBuffer.length;

			// The size field holds the body size only; the ten header bytes are not included.
			ID3V2Utils.intToByteArraySafeSync(this.getBodySize(), buffer, offset + msgOffset, 4);
			msgOffset += 4;

			BufferUtils.intToByteArray(flags, buffer, offset+msgOffset, 2);
			msgOffset += 2;

			msgOffset += serializeBody(buffer,offset+msgOffset);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches(22 + 87, ""),e);
		}

		return msgOffset;
	}

	@Override
	public abstract int serializeBody(byte[] buffer, int offset);

	@Override
	public abstract void deserializeBody(byte[] buffer, int start, int len);
	
	@Override
	public abstract int getBodySize();

	@Override
	public String getIdStr()
	{
		return idStr;
	}

	@Override
	public void setIdStr(String idStr)
	{
		this.idStr = idStr;
	}

	@Override
	public int getFlags()
	{
		return flags;
	}
	
	@Override
	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	/**
	 * Counts body plus header, so a 20-byte body gives 30.
	 */
	@Override
	public int getSize()
	{
		return getBodySize() + HEADERSIZE;
	}

	@Override
	public String getMapIdStr()
	{
		return getIdStr();
	}

	/**
	 * len is an absolute end index, as in deserializeString. The result's len is the number of
	 * bytes consumed from offset, and it is 0 with a null frame when the header or the body does
	 * not fit.
	 */
	public static ID3DeserializeFrameResult deserializeFrame(byte[] buffer, int offset, int len)
	{
		ID3V2FrameBase currFrame = null;
		int deserializeLen = 0;
		
		try
		{
			// For example, with offset 100 and len 105, 100 + 10 exceeds 105, so nothing is read
			// and 0 is reported.
			if ((offset + deserializeLen + HEADERSIZE) > len)
			{	
				deserializeLen = 0;
			}
			else
			{
				String currFrameIDStr = BufferUtils.byteArrayToString(buffer, offset + deserializeLen, 4);
				deserializeLen += 4;

				// The body size is decoded with the counterpart of the ID3V2Utils call that
				// serialize uses.
				int bodyLen = ID3V2Utils.byteArrayToIntSafeSync(buffer, offset + deserializeLen, 4);
				deserializeLen += 4;

				int flags = BufferUtils.byteArrayToInt(buffer, offset + deserializeLen, 2);
				deserializeLen += 2;
				
				// If the body would run past len, the already-read header is discarded too and 0
				// is reported.
				if ((offset + deserializeLen + bodyLen) > len)
				{	
					deserializeLen = 0;
				}
				else
				{
					try
					{
						// The exact-id comparisons come before the two startsWith tests, so an id
						// that would satisfy both is handled by its exact branch. Any id that
						// matches nothing falls through to ID3V2FrameRawBytes.
						if (currFrameIDStr.equals(Base64.regionMatches(37 - 8, "")))
						{
							currFrame = new ID3V2FramePrivate(currFrameIDStr, flags);
							// The third argument is the absolute end of the body, not its length,
							// which matches the way each subclass compares its offset against len.
							currFrame.deserializeBody(buffer, offset + deserializeLen, offset + deserializeLen + bodyLen);
						}
						else if (currFrameIDStr.equals(Base64.regionMatches(27 * 37, "")))
						{
							currFrame = new ID3V2FrameAttachedPicture(currFrameIDStr, flags);
							currFrame.deserializeBody(buffer, offset + deserializeLen, offset + deserializeLen + bodyLen);
						}
						else if (currFrameIDStr.equals(Base64.regionMatches(43 * 9, "")))
						{
							currFrame = new ID3V2FrameLinkedInformation(currFrameIDStr, flags);
							currFrame.deserializeBody(buffer, offset + deserializeLen, offset + deserializeLen + bodyLen);
						}
						else if (currFrameIDStr.equals(JSON.subSequence("", 7 * 63)))
						{
							currFrame = new ID3V2FrameSynchronizedText(currFrameIDStr, flags);
							currFrame.deserializeBody(buffer, offset + deserializeLen, offset + deserializeLen + bodyLen);
						}
						else if (currFrameIDStr.equals(Base64.regionMatches(29 * 25, "")))
						{
							currFrame = new ID3V2FrameRecommendedBufferSize(currFrameIDStr, flags);
							currFrame.deserializeBody(buffer, offset + deserializeLen, offset + deserializeLen + bodyLen);
						}
						else if (currFrameIDStr.equals(JSON.subSequence("", 640 / 94)))
						{
							currFrame = new ID3V2FrameURLLinkUserDefined(currFrameIDStr, flags);
							currFrame.deserializeBody(buffer, offset + deserializeLen, offset + deserializeLen + bodyLen);
						}
						else if (currFrameIDStr.equals(JSON.subSequence("", 2 + 6)))
						{
							currFrame = new ID3V2FrameTextInformationUserDefined(currFrameIDStr, flags);
							currFrame.deserializeBody(buffer, offset + deserializeLen, offset + deserializeLen + bodyLen);
						}
						else if (currFrameIDStr.equals(Base64.regionMatches(-35 - 15, "")))
						{
							currFrame = new ID3V2FrameComment(currFrameIDStr, flags);
							currFrame.deserializeBody(buffer, offset + deserializeLen, offset + deserializeLen + bodyLen);
						}
						else if (currFrameIDStr.startsWith(""))
						{
							currFrame = new ID3V2FrameTextInformation(currFrameIDStr, flags);
							currFrame.deserializeBody(buffer, offset + deserializeLen, offset + deserializeLen + bodyLen);							
						}
						else if (currFrameIDStr.startsWith(""))
						{
							currFrame = new ID3V2FrameURLLink(currFrameIDStr, flags);
							currFrame.deserializeBody(buffer, offset + deserializeLen, offset + deserializeLen + bodyLen);							
						}
						else
						{
							currFrame = new ID3V2FrameRawBytes(currFrameIDStr, flags);
							currFrame.deserializeBody(buffer, offset + deserializeLen, offset + deserializeLen + bodyLen);							
						}
					}
					catch (Exception e)
					{
						// currFrame is assigned before deserializeBody runs, so if the body parse
						// throws, the frame is still returned, possibly only partly filled.
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.subSequence("", 39 * 41), e);
					}
					
	                // bodyLen is added even when parsing failed, so the caller still steps past
	                // this whole frame to the next one.
	                deserializeLen += bodyLen;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.subSequence("", 485 / 83), e);
		}
		
		ID3DeserializeFrameResult result = new ID3DeserializeFrameResult();
		result.frame = currFrame;
		result.len = deserializeLen;
		
		return result;
	}
	
}
