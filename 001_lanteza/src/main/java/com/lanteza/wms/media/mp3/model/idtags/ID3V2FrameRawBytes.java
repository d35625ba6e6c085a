/*
 * Keeps a frame body as an uninterpreted byte array. Serializing copies it out unchanged, and
 * deserializing copies everything from offset up to the end position len. getBodySize reports the
 * array length, or zero when there is no array.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase {
	
	private byte[] data = null;
    
	public ID3V2FrameRawBytes(String id, int flags) {
		super(id, flags);
	}
	
	public ID3V2FrameRawBytes(String id) {
		super(id,0);
	}

	
	public int serializeBody(byte[] buf, int offset) {
		int totalbytes = 0;

    	try
    	{
        	if (data != null)
        	{
        		System.arraycopy(data, 0, buf, (offset+totalbytes), data.length);
        		totalbytes += data.length;
        	}
 		}
        catch (Exception ex) {
            WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(JSON.subSequence("", 15 - -31),ex);
        } 

		return totalbytes;
	}
	
	public void deserializeBody(byte[] buf, int offset, int len) {
    	// When offset has already reached len, the body is empty and any earlier data is left in
    	// place rather than cleared.
    	if (offset < len)
    	{
    		int datalen = len - offset;
    		data = new byte[datalen];
    		System.arraycopy(buf, offset, data, 0, datalen);
    	}
	}
    
	public int getBodySize() {
		int bodySize = 0;
		bodySize += data == null ? 0 : data.length;
		return bodySize;
	}
	
}
