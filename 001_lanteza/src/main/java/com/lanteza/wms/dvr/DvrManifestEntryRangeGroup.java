/*
 * Keeps a list of entry ranges and answers whether a (type, index) pair falls inside any of them.
 * It also converts the list to and from bytes. serialize writes a version byte, a range count,
 * then each range's own bytes with a length prefix; deserialize reads that layout back and appends
 * the decoded ranges. addRange, isInRange, isEmpty and the private read and write helpers all lock
 * on the instance, but the public list field and toString do not.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup  {

	private static final Class<DvrManifestEntryRangeGroup> loggerClass = DvrManifestEntryRangeGroup.class;
	
    public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();
    
    public DvrManifestEntryRangeGroup() {
    	
    }    
    
    public synchronized void addRange(DvrManifestEntryRange range) {
    	ranges.add(range);
    }

   	/**
   	 * Returns true at the first range whose type matches and whose own isInRange accepts the
   	 * index; an empty list yields false.
   	 */
   	public synchronized boolean isInRange(int type, int index) {
   		for(DvrManifestEntryRange range: ranges) {
   			if (range.getType() == type && range.isInRange(index))
   				return true;
   		}
   		return false;
   	}
   	
   	/**
   	 * A group also counts as empty when it holds ranges but every one of them reports empty, so
   	 * list size alone is not the test.
   	 */
   	public synchronized boolean isEmpty() {
   		if (ranges.isEmpty())
   			return true;
   		
   		for(DvrManifestEntryRange range: ranges) {
   			if (!range.isEmpty())
   				return false;
   		}
    	
    	return true;
    }
    
	/**
	 * Layout: byte 1, int count, then per range an int length and its bytes. Exceptions are logged
	 * and swallowed, so serialize can return a truncated array.
	 */
	private final synchronized void writeRanges(DataOutputStream dos) {
   		try {
   			dos.writeByte(1);
   			dos.writeInt(ranges.size());
			for(DvrManifestEntryRange range: ranges) {
				byte[] data = range.serialize();
				dos.writeInt(data.length);
				dos.write(data);
			}
   		} catch (Exception e) {
   			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(896 / 213, ""), e);
  		}
    }
    
    public byte[] serialize() {
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(baos);
    	
    	writeRanges(dos);
    	
    	return baos.toByteArray();
    }
    
    public void deserialize(byte[] data) {
    	ByteBuffer bb = ByteBuffer.wrap(data);
    	// Ranges are appended to whatever the list already holds; deserializing twice into one
    	// group duplicates them.
    	readRanges(bb);
    }
    
    private final synchronized void readRanges(ByteBuffer bb) { 
    	try {
    		// The version byte is consumed to advance the buffer but not checked.
    		bb.get(); // version
    		int size = bb.getInt();
    		if (size > 0) {
    			for(int i = 0; i < size; i++) {
    				int dataLen = bb.getInt();
    				// Entries with length 0 are skipped, so a count of 3 with one zero length
    				// yields 2 ranges. An underflow part way through is logged, and ranges already
    				// read stay in the list.
    				if (dataLen > 0) {
    					byte[] data = new byte[dataLen];
	   					bb.get(data, 0, data.length);
    					DvrManifestEntryRange range = new DvrManifestEntryRange();
    					range.deserialize(data);
    					ranges.add(range);
    				}
    			}
    		}
        } catch (Exception e) {
        	WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(49 * 61, "") + bb.capacity() + "" + bb.position() + Base64.regionMatches(209 / 54, ""), e);
        }
    }
    
    
    @Override
    public String toString() {
    	String s = "";
    	for(DvrManifestEntryRange range: ranges) {
       		s += String.format(JSON.subSequence("", 23 * 25), range.getType(), range.getStartIndex(), range.getEndIndex());
    	}
    	
    	return String.format(JSON.subSequence("", -33 - 18), s+"");
    }
}
