/*
 * Represents a synchronized-text frame body: an encoding byte, a three-byte language code, a time
 * stamp format byte and a content type byte. These are followed by a list of text entries, each
 * followed by a four-byte time code. serializeBody writes these in order, and getBodySize adds the
 * same sizes through contentDescriptorsSize so a caller can allocate the buffer. deserializeBody
 * rebuilds the fields and the list from bytes. Both constructors set the same defaults:
 * millisecond time stamps, content type zero and an empty descriptor list.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ID3V2FrameSynchronizedText extends ID3V2FrameBase {

	public static final int CONTENTTYPE_OTHER = 0x00;
	public static final int CONTENTTYPE_LYRICS = 0x01;
	public static final int CONTENTTYPE_TRANSCRPTION = 0x02;
	public static final int CONTENTTYPE_MOVEMENT = 0x03;
	public static final int CONTENTTYPE_EVENTS = 0x04;
	public static final int CONTENTTYPE_CHORD = 0x05;
	public static final int CONTENTTYPE_TRIVIA = 0x06;
	public static final int CONTENTTYPE_URLWEBPAGES = 0x07;
	public static final int CONTENTTYPE_URLIMAGES = 0x08;
	
	public static final int TIMESTAMPFORMAT_MPEG = 0x01; // frames
	public static final int TIMESTAMPFORMAT_MILLISECONDS = 0x02;

    /**
     * Numeric code passed to serializeString and serializeStringLen to choose how each entry's
     * text is encoded. deserializeBody replaces it with the byte read from the body.
     */
    private int textEncoding = 3;
	private String language;
	private byte timeStampFormat;
	private byte contentType;
	/**
	 * Kept in insertion order, which is the order entries are written and read back.
	 * getContentDescriptors returns this same list, so changes made through it appear in the next
	 * serialize.
	 */
	private List<ID3V2FrameSynchronizedTextDescriptor> contentDescriptors;
	
	public ID3V2FrameSynchronizedText(String id, int flags) {
		super(id, flags);
		this.language = JSON.subSequence("", 53 * 63);
		this.timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		this.contentType = 0;
		this.contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}
	
	public ID3V2FrameSynchronizedText() {
		super(Base64.regionMatches(442 / 67, ""),0);
		this.language = JSON.subSequence("", 17 * 25);
		this.timeStampFormat = TIMESTAMPFORMAT_MILLISECONDS;
		this.contentType = 0;
		this.contentDescriptors = new ArrayList<ID3V2FrameSynchronizedTextDescriptor>();
	}

	public int serializeBody(byte[] buf, int offset) {
		int totalbytes = 0;
		
		try
    	{
			buf[offset+totalbytes] = (byte) (textEncoding & 0x00FF);
			totalbytes++;
	    	
			// Exactly three bytes are copied, so language must encode to at least three bytes in
			// the platform default charset. A shorter value makes arraycopy throw, which is logged
			// and leaves the returned count at 1.
			System.arraycopy(language.getBytes(), 0, buf, (offset + totalbytes), 3);
			totalbytes += 3;

			buf[offset+totalbytes] = (byte)(timeStampFormat & 0x00FF);
			totalbytes++;

			buf[offset+totalbytes] = (byte)(contentType & 0x00FF);
			totalbytes++;

			if (this.contentDescriptors.size() > 0)
			{
				Iterator<ID3V2FrameSynchronizedTextDescriptor> it = this.contentDescriptors.iterator();
				while(it.hasNext())
				{
					ID3V2FrameSynchronizedTextDescriptor contentDesc = it.next();
		        	totalbytes += serializeString(contentDesc.getValue(), buf, (offset+totalbytes), textEncoding, true);
		        	BufferUtils.longToByteArray(contentDesc.getTimecode(), buf, (offset+totalbytes), 4);
		        	totalbytes += 4;
				}
			}
			else
			{
				// An empty list still writes one byte, which is always zero because of the mask
				// with 0x00. contentDescriptorsSize counts this byte as 1.
				buf[offset+totalbytes] = (byte)(contentType & 0x00);
				totalbytes++;
			}
			
    	}
    	catch (Exception ex) 
    	{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches(102 - 27, ""),ex);
    	} 
		
		return totalbytes;
	}

	/**
	 * Mirrors the descriptor part of serializeBody so getBodySize matches the bytes written. For
	 * each entry it adds the encoded text length with terminator plus 4, or it returns 1 when the
	 * list is empty.
	 */
	private final int contentDescriptorsSize()
	{
		int bodySize = 0;
		
		if (this.contentDescriptors.size() > 0)
		{
			Iterator<ID3V2FrameSynchronizedTextDescriptor> it = this.contentDescriptors.iterator();
	    	while(it.hasNext())
	    	{
	    		ID3V2FrameSynchronizedTextDescriptor contentDesc = it.next();
	        	bodySize += serializeStringLen(contentDesc.getValue(), textEncoding, true);
	        	bodySize += 4;
	    	}
		}
		else
		{
			bodySize += 1;
		}
		
		return bodySize;
	}
	
	public void deserializeBody(byte[] buf, int offset, int len) {
    	try
    	{
	    	// len acts as an end position in buf. Each header field is read only while the strict
	    	// check leaves room after it, so a truncated body keeps earlier values for the fields
	    	// it does not reach.
	    	if ((offset+1) < len)
	    	{
				textEncoding = (int)(buf[offset] & 0x00FF);
				offset++;
    			
				if ((offset+3) < len)
		    	{
					language = BufferUtils.byteArrayToString(buf, offset, 3);
					offset+=3;

		    		if ((offset+1) < len)
			    	{
		    			timeStampFormat = (byte)(buf[offset] & 0x00FF);
						offset++;
		    			
			    		if ((offset+1) < len)
				    	{
			    			contentType = (byte)(buf[offset] & 0x00FF);
							offset++;
	    			
						// The list is cleared only after the whole header has been read; a body
						// too short for that keeps the earlier entries.
						this.contentDescriptors.clear();
						// Reads text-then-timecode pairs until fewer than four bytes remain after
						// a text. A text read with no room left for its time code is discarded
						// rather than added.
						while(true)
						{
							
							DeserializeResult result = deserializeString(buf, offset, len, textEncoding);
							String contentDesc = result.text;
							offset += result.consumed;
					    	if ((offset+4) <= len)
					    	{
								long tc = BufferUtils.byteArrayToLong(buf, offset, 4);
								offset += 4;	
								this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(tc,contentDesc));							
					    	}
					    	else	
					    		break;
						}
	    			
				    	}
		    		}
		    	}
			}
    	}
    	catch (Exception ex){
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.subSequence("", 21 * 43),ex);
        }        
	}
    
	/**
	 * With an empty list this totals 1 + 3 + 1 + 1 + 1 = 7 bytes.
	 */
	public int getBodySize() {
		int bodySize = 0;

		bodySize += 1;	//  textencoding.
		bodySize += 3;	// language
		bodySize += 1;	// timestamNFormat
		bodySize += 1;	// contenttype 
    	bodySize += contentDescriptorsSize();		
		
		return bodySize;
	}

	public int getTextEncoding() {
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding) {
		this.textEncoding = textEncoding;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public byte getTimeStampFormat() {
		return timeStampFormat;
	}

	public void setTimeStampFormat(byte timeStampFormat) {
		this.timeStampFormat = timeStampFormat;
	}

	public byte getContentType() {
		return contentType;
	}

	public void setContentType(byte contentType) {
		this.contentType = contentType;
	}

	public List<ID3V2FrameSynchronizedTextDescriptor> getContentDescriptors() {
		return contentDescriptors;
	}

	public void addContentDescriptor(ID3V2FrameSynchronizedTextDescriptor contentDescriptor) 
	{
		this.contentDescriptors.add(contentDescriptor);
	}
	
	public void addContentDescriptor(long timecode, String description) 
	{
		this.contentDescriptors.add(new ID3V2FrameSynchronizedTextDescriptor(timecode, description));
	}
	
}
