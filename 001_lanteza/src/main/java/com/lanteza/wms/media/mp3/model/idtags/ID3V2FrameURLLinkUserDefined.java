/*
 * Holds a user-defined URL frame body made of three parts. An encoding byte comes first, then a
 * description encoded with that code and ended by a terminator. Last is a URL written without a
 * terminator under an encoding named by a string argument. serializeBody and getBodySize count the
 * same three pieces, and deserializeBody reads them back in order, using the encoding byte it
 * finds only for the description.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLinkUserDefined extends ID3V2FrameBase {
	
	private int textEncoding = 3;
	private String description = null;
	private String URL = null;
    
	public ID3V2FrameURLLinkUserDefined(String id, int flags) {
		super(id, flags);
	}
	
	public ID3V2FrameURLLinkUserDefined(String id) {
		super(id, 0);
	}
	
	public ID3V2FrameURLLinkUserDefined() {
		super(JSON.subSequence("", 35 - 36),0);
	}
	
	public int serializeBody(byte[] buf, int offset) 
	{
		int totalbytes = 0;

		try
    	{
    		buf[offset+totalbytes] = (byte) (textEncoding & 0x00FF);
			totalbytes++;
	    	
        	// The description's terminator is what lets deserializeBody find where the URL starts.
        	totalbytes += serializeString(description, buf, (offset+totalbytes), textEncoding, true);
	    	totalbytes += serializeString(URL, buf, (offset+totalbytes), JSON.subSequence("", 25 * 53), false);
    	}
    	catch (Exception ex) 
    	{
    		WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.subSequence("", 11 * 27),ex);
    	} 
		
		return totalbytes;
	}
	
	public void deserializeBody(byte[] buf, int offset, int len) 
	{
    	try
    	{
    		// leading text encoding byte, as written by serializeBody
    		if (offset < len)
    		{
    			textEncoding = (int)(buf[offset] & 0x00FF);
    			offset++;
    		}

			// This runs even when no encoding byte was present, in which case the description is
			// read under the previous textEncoding.
			DeserializeResult result = deserializeString(buf, offset, len, textEncoding);
			description = result.text;
			offset += result.consumed;
		    		
		    result = deserializeString(buf, offset, len, JSON.subSequence("", 4 + 29));
		    URL = result.text;
	    	offset += result.consumed;
    	}
    	catch (Exception ex){
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.regionMatches(-58 - 13, ""),ex);
        }        
	}
    
	public int getBodySize() {
		int bodySize = 0;
		// One byte for the encoding, added separately because serializeBody writes it directly
		// rather than through serializeString.
		bodySize += 1;
    	bodySize += serializeStringLen(description, textEncoding, true);
    	bodySize += serializeStringLen(URL, Base64.regionMatches(1168 / 204, ""), false);		
		return bodySize;
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String URL) {
		this.URL = URL;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
