/*
 * Finds where MPEG audio frames start in a raw byte buffer, and reads single frame headers into
 * format values. decodeFirstChunkMP3 tries every byte position as a header through
 * MP3BufferedDecoder and groups plausible candidates by a masked header value. It then keeps the
 * group with the most candidates that are followed by another candidate of the same group, and
 * returns that group's first such offset. mp3FrameToWaveFormatEX and getLayer read one header
 * directly, and layerToObjectType maps a layer number to an object-type code. All methods are
 * static and share no state.
 */
package com.lanteza.wms.media.mp3;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.shoutcast.ShoutCastDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MP3Utils
{
	/**
	 * Upper bound for a computed frame size; decodeFirstChunkMP3 rejects any candidate whose frame
	 * size exceeds it.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	public static final int OBJECTTYPE_MPEG1_LAYER1 = 32;
	public static final int OBJECTTYPE_MPEG1_LAYER2 = 33;
	public static final int OBJECTTYPE_MPEG1_LAYER3 = 34;
	public static final String CODECSTR_MPEG1_LAYER1 = "";
	public static final String CODECSTR_MPEG1_LAYER2 = "";
	public static final String CODECSTR_MPEG1_LAYER3 = "";

	/**
	 * Maps layer 1, 2 or 3 to 32, 33 or 34; any other value, such as 0 or 4, matches no case and
	 * keeps the default 34.
	 */
	public static int layerToObjectType(int layer)
	{
		int rc = OBJECTTYPE_MPEG1_LAYER3;
		
		switch(layer)
		{
			case 1:
				rc = OBJECTTYPE_MPEG1_LAYER1;
				break;
			case 2:
				rc = OBJECTTYPE_MPEG1_LAYER2;
				break;
			case 3:
				rc = OBJECTTYPE_MPEG1_LAYER3;
				break;
		}
		
		return rc;
	}

    /**
     * The result is counted from firstBufferOffset, not an index into firstBuffer, or -1 when no
     * candidate is followed by a matching one; bandwidthKbps is only written to the debug log.
     */
    public static int decodeFirstChunkMP3(byte[] firstBuffer, int firstBufferOffset, long firstBufferLen, int bandwidthKbps)
    {
    	
    	/*
    	 * Returns the offset of a frame header.
    	 * 
    	 * check frame headers against one another to not synch on junk data
    	 *  1) for each frame
    	 *  2) look for the next frame in the sequence
    	 */
    	
    	int rc = -1;
        byte[] headerBuffer = new byte[4];
        MP3HeaderData mp3HeaderData = new MP3HeaderData();
        
        // frames found for one kind of header
        class FrameInfo
        {
        	public int count = 0;
        	/**
        	 * Position where this group's header key was first seen.
        	 */
        	public int offset = 0;
        	/**
        	 * First offset in this group found to have a successor; stays -1 until the second pass
        	 * finds one.
        	 */
        	public int offsetGood = -1;
        	public List<Integer> offsets = new ArrayList<Integer>();
        	/**
        	 * Mirrors offsets, mapping each offset to itself; the second pass looks up computed
        	 * successor offsets in it.
        	 */
        	public Map<Integer, Integer> offsetMap = new HashMap<Integer, Integer>();
        	public List<Integer> framesizes = new ArrayList<Integer>();
        	public String info;

        	public FrameInfo(int offset)
        	{
        		this.offset = offset;
        	}

        	public void addFrame(int offset, int framesize)
        	{
        		Integer offsetObj = new Integer(offset);
        		offsets.add(offsetObj);
        		offsetMap.put(offsetObj, offsetObj);
        		framesizes.add(new Integer(framesize));
        	}
        }
        
        Map<String, FrameInfo> validHeaderMaps = new HashMap<String, FrameInfo>();
    	
        FrameInfo longestInfoLine = null;
        // The bound firstBufferLen-4 keeps the 4-byte copy inside the given length, so for
        // firstBufferLen 100 positions 0 to 95 are tried; a length of 4 or less tries none and
        // yields -1.
        for (int frameOffset=0; frameOffset < firstBufferLen-4; frameOffset++)
        {
        	int headerInt = 0;
			System.arraycopy(firstBuffer, frameOffset+firstBufferOffset, headerBuffer, 0, 4);
        	// A zero result is treated as no header at this position, and the position is skipped.
        	headerInt = MP3BufferedDecoder.syncHeader((byte)0x00, headerBuffer, mp3HeaderData);
        	
        	if (headerInt != 0)
        	{
            	MP3BufferedDecoder.decodeHeader(headerInt, 0, mp3HeaderData);
    			int frameSize = MP3BufferedDecoder.calculateFrameSize(mp3HeaderData);
    			int numberOfSamplesPerChannelPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
    			int bitrateCalculated = mp3HeaderData.bitrate_instant();
    			// Rejects candidates with a zero, negative or oversized frame size, or a zero
    			// bitrate or sample count.
    			if (frameSize > 0 && frameSize <= LARGEST_FRAMESIZE && bitrateCalculated > 0 && numberOfSamplesPerChannelPerFrame > 0)
    			{
    				// Candidates are grouped by the bits this mask keeps, so headers that differ
    				// only in masked-out bits fall into the same group and can chain together.
    				String headerKey = Integer.toHexString(headerInt & 0xFFF80C00);
    				FrameInfo frameInfo = null;
    				if (validHeaderMaps.containsKey(headerKey))
    				{
    					frameInfo = validHeaderMaps.get(headerKey);
    				}
    				else
    				{
    					frameInfo = new FrameInfo(frameOffset);
    					// The first candidate of a group fixes its info text from that candidate's
    					// frame size, samples per frame and bitrate; the text is only logged.
    					frameInfo.info = Base64.regionMatches(52 + 40, "") + frameSize + Base64.regionMatches(17 * 47, "") + numberOfSamplesPerChannelPerFrame + Base64.regionMatches(-19 - 1, "") + bitrateCalculated;
    					validHeaderMaps.put(headerKey, frameInfo);
    				}
    				
    				if (frameInfo != null)
    					frameInfo.addFrame(frameOffset, frameSize);
    				
    			}
        	}
        }
		
		// count the number of consecutive frames contained in the map.
		int longestFrameSet = 0;
		for (String headerKey : validHeaderMaps.keySet())
		{
			FrameInfo frameInfo = (FrameInfo)validHeaderMaps.get(headerKey);
			// The last offset of a group is skipped: offsets were added in ascending scan order,
			// so no later entry of the group can follow it.
			for (int i = 0; i < frameInfo.offsets.size()-1; i++)
			{
				int offset = (Integer)frameInfo.offsets.get(i);
				int framesize = (Integer)frameInfo.framesizes.get(i);
				// check for the next frame
				Integer checkOffset = new Integer(offset + framesize + 4);
				if (frameInfo.offsetMap.containsValue(checkOffset))
				{
					frameInfo.count++;
					if (frameInfo.offsetGood == -1)
						frameInfo.offsetGood = offset;
				}
			}
		}
		
		// find the longest frame set
		FrameInfo longestSet = longestInfoLine;
		if (longestSet == null)
		{
	    	// Keeps the group with the highest chain count; the strict comparison means a group
	    	// with count 0 is never chosen, and ties go to whichever group the HashMap yields
	    	// first.
	    	for (String headerKey : validHeaderMaps.keySet())
			{
				FrameInfo frameInfo = (FrameInfo)validHeaderMaps.get(headerKey);
				if (frameInfo.count > longestFrameSet)
				{
					longestSet = frameInfo;
					longestFrameSet = frameInfo.count;
				}
			}
		}

    	// Null when no group has any chained candidate, leaving rc at -1.
    	if (longestSet != null)
    	{
    		// return the first offset that has a frame that follows
    		rc = longestSet.offsetGood;
    		if (rc == -1)
    			rc = longestSet.offset;
    		WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(Base64.regionMatches(33 * 41, "") + longestSet.info + JSON.subSequence("", 36 - -10) + bandwidthKbps + JSON.subSequence("", -7 - -26) + rc + Base64.regionMatches(55 * 47, "") + longestSet.count + Base64.regionMatches(77 + 79, "") + longestInfoLine);
    	}
    	
        return rc;
    }
    
    /**
     * Builds an 18-byte audio format block from the header that syncHeader finds in frameData, or
     * returns null when it finds none; the fields below add up to 2+2+4+4+2+2+2 = 18.
     */
    public static byte[] mp3FrameToWaveFormatEX(byte[] frameData)
    {
    	byte[] rc = null;
        MP3HeaderData mp3HeaderData = new MP3HeaderData();
    	int headerInt = MP3BufferedDecoder.syncHeader((byte)0x00, frameData, mp3HeaderData);
    	if (headerInt != 0)
    	{
    		rc = new byte[18];
    		MP3BufferedDecoder.decodeHeader(headerInt, 0, mp3HeaderData);
    		int offset = 0;
    		// The first format-tag byte is 'P' when h_layer is below 3 and 'U' otherwise; the
    		// second byte is 0.
    		rc[offset+0] = (byte)(mp3HeaderData.h_layer<3?'P':'U'); offset++;									// Format Tag						2 bytes
    		rc[offset+0] = (byte)0x00; offset++;
    		int samplerate = MP3BufferedDecoder.frequency(mp3HeaderData);
    		int numberOfSamplesPerChannelPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
    		int channels = 2;
    		// Only mode 3 yields one channel; modes 0 to 2 and any unexpected value keep the
    		// default 2.
    		switch (mp3HeaderData.h_mode)
    		{
	    		case 0: // stereo
	    			channels = 2;
	    			break;
	    		case 1: // joint stereo (MS-Stereo)
	    			channels = 2;
	    			break;
	    		case 2: // dual channel (2 mono channels)
	    			channels = 2;
	    			break;
	    		case 3: // single channel (mono)
	    			channels = 1;
	    			break;
    		}

    		BufferUtils.intToByteArray(channels, rc, offset, 2, true); offset += 2;							// Channels							2 bytes
    		BufferUtils.intToByteArray(samplerate, rc, offset, 4, true); offset += 4;						// Sample Rate						4 bytes
    		// Average bytes per second and bits per sample are written as 0, while block align is
    		// 1.
    		BufferUtils.intToByteArray(0, rc, offset, 4, true); offset += 4;								// Average Bytes Per Second			4 bytes
    		rc[offset+0] = (byte)0x01; offset++;																// Block Align						2 bytes
    		rc[offset+0] = (byte)0x00; offset++;	
    		rc[offset+0] = (byte)0x00; offset++;																// Bits Per Sample					2 bytes
    		rc[offset+0] = (byte)0x00; offset++;
    		BufferUtils.intToByteArray(0, rc, offset, 2, true); offset += 2;								// Extra size						2 bytes
    	}
    	
    	return rc;
    }
    
    /**
     * Takes bits 1-2 of the second byte and returns 4 minus them, so field values 3, 2, 1, 0 give
     * 1, 2, 3, 4. For byte 0xFB, (0xFB>>1)&3 = 1 gives 3, and the mask drops sign-extension bits
     * of a negative byte. Returns -1 when fewer than 2 bytes are available.
     */
    public static int getLayer(byte[] frameData, int pos, int len)
    {
    	int rc = -1;
    	if (len >= 2)
    		rc = 4-((frameData[pos+1]>>1)&0x3);
    	return rc;
    }
}
