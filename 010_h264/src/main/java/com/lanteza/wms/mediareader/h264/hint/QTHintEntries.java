/*
 * Parses the packet table of one hint sample into reusable QTHintEntry objects and prints it.
 * parseEntry reads the entry count and grows the entry array if needed. For each entry it then
 * reads the fixed header fields, an optional block of typed sub-atoms, and the list of 16-byte
 * data entries, writing straight into the objects already held. The arrays only grow, so one
 * instance can be reused for successive samples; entryCount, not the array length, tells how many
 * slots hold current data.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class QTHintEntries
{
	/**
	 * Number of slots in hintEntries that hold current data; it may be smaller than the array.
	 */
	public int entryCount = 0;
	public QTHintEntry[] hintEntries = null;

	public QTHintEntries()
	{
		hintEntries = new QTHintEntry[8];
		for(int i=0;i<hintEntries.length;i++)
		{
			hintEntries[i] = new QTHintEntry();
		}
	}
	
	/**
	 * Grows the array to exactly entryCount, keeping the existing objects and filling only the new
	 * slots. It never shrinks, so a count of 3 after a count of 10 keeps all 10 slots.
	 */
	private final void resizeEntries()
	{
		if (entryCount > hintEntries.length)
		{
			QTHintEntry[] newEntries = new QTHintEntry[entryCount];
			for(int i=0;i<newEntries.length;i++)
			{
				if (i < hintEntries.length)
					newEntries[i] = hintEntries[i];
				else
					newEntries[i] = new QTHintEntry();
			}
			hintEntries = newEntries;
		}
	}
	
	public void setEntryCount(int entryCount)
	{
		this.entryCount = entryCount;
		resizeEntries();
	}
	
	/**
	 * The buffer must hold the whole table from offset on, since every bound here comes from
	 * counts read out of the data itself. Fields that this parse doesn't overwrite keep their
	 * values from the previous use of a reused object.
	 */
	public void parseEntry(byte[] data, int offset, int length)
	{
		int off = offset;

		int entryCount = BufferUtils.byteArrayToInt(data, off, 2);
        off += 4;      	// skip the 4-byte header holding the entry count
        
        setEntryCount(entryCount);
        
        for (int i = 0; i < entryCount; i++)
        {
			// Reuses the object already in the slot; each field set below replaces the previous
			// sample's value.
			QTHintEntry hintEntry = hintEntries[i];
			
			hintEntry.relativeTransmissionTime = BufferUtils.byteArrayToInt(data, off, 4);
			off += 4;
			
			System.arraycopy(data, off, hintEntry.headerInfo, 0, 2);
			off += 2;
			hintEntry.headerInfo[0] |= (byte)0x80;	// force the top bit on
			 
			hintEntry.seqNum = BufferUtils.byteArrayToInt(data, off, 2);
			off += 2;
			
			System.arraycopy(data, off, hintEntry.flags, 0, 2);
			off += 2;
			
			int dataCount = BufferUtils.byteArrayToInt(data, off, 2);
			off += 2;
			
			// Must run before the data entry loop so that dataEntries has a slot for every x below
			// dataCount.
			hintEntry.setDataCount(dataCount);
			
			// Only the second flag byte is tested: 0x4 marks the sub-atom block, and 0x2 and 0x1
			// set the two frame markers.
			hintEntry.hasTLV = (hintEntry.flags[1] & QTHintEntries.FLAG_HASTLV) == QTHintEntries.FLAG_HASTLV;
			hintEntry.isBFrame = (hintEntry.flags[1] & QTHintEntries.FLAG_ISBFRAME) == QTHintEntries.FLAG_ISBFRAME;
			hintEntry.isRFrame = (hintEntry.flags[1] & QTHintEntries.FLAG_ISRFRAME) == QTHintEntries.FLAG_ISRFRAME;
			
			// Reset so that an entry without the matching sub-atom doesn't keep the previous
			// sample's offset.
			hintEntry.timecodeOffset = 0;
			if (hintEntry.hasTLV == true)
			{
				
				// sizeOfAtom counts its own 4 bytes, which is why totalAtomBytes starts at 4. For
				// example, a size of 20 holding one 16-byte sub-atom gives 4 + 4 + 4 + 8 = 20, and
				// the loop ends.
				int sizeOfAtom = BufferUtils.byteArrayToInt(data, off, 4);
				off += 4;
				int totalAtomBytes = 4;
				
				do
				{
					int sizeOfData = BufferUtils.byteArrayToInt(data, off, 4);
					off += 4;
					totalAtomBytes += 4;
					// A sub-atom size smaller than its 8-byte header ends the scan at once,
					// leaving off just past that size field.
					if (sizeOfData < 8)
						break;
					
					byte[] type = new byte[4];
					System.arraycopy(data,off,type,0,4);
					off += 4;
					totalAtomBytes += 4;
					
					String typeString = new String(type);
					// For the matching type, the first 4 payload bytes become timecodeOffset; the
					// payload is skipped either way.
					if (typeString.equals(Base64.regionMatches(5 + 54, "")))
					{
						hintEntry.timecodeOffset = BufferUtils.byteArrayToInt(data, off, 4);
					}
					totalAtomBytes += (sizeOfData-8);
					off += (sizeOfData-8);		// jump to the next atom
				}
				while(totalAtomBytes < sizeOfAtom);
			}
			
			for(int x=0;x<dataCount;x++)
			{
				QTHintDataEntry dataEntry = hintEntry.dataEntries[x];
				// Each data entry is one mode byte plus 15 more bytes for the three modes handled
				// below. A no-op or unknown mode consumes only the mode byte.
				dataEntry.dataSource = data[off];
				off += 1;

	            switch (dataEntry.dataSource)
	            {
		            case QTHintEntry.DATAMODE_IMMEDIATE:
		            {
		            	// The size byte is clamped to the 14-byte buffer, but all 14 bytes are
		            	// always copied, so off stays aligned with the 16-byte layout.
		            	dataEntry.dataSize = Math.min(BufferUtils.byteArrayToShort(data, off, 1), dataEntry.data.length);
		            	off += 1;
		            	System.arraycopy(data,off,dataEntry.data,0,14);
		            	off += 14;
		                break;
		            }
		            case QTHintEntry.DATAMODE_SAMPLE:
		            {
		            	dataEntry.trackRefIndex = data[off];
		            	off += 1;
		                
		            	dataEntry.length = BufferUtils.byteArrayToInt(data, off, 2);
		            	off += 2;
		            	dataEntry.sampleNumber = BufferUtils.byteArrayToInt(data, off, 4);
		            	off += 4;

		            	// A stored 0 stays 0, so stored numbers 1 and 0 both map to the first
		            	// sample.
		            	if (dataEntry.sampleNumber > 0)	// make the sample number zero-based
		            		dataEntry.sampleNumber -= 1; 
		            	
		            	dataEntry.offset = BufferUtils.byteArrayToInt(data, off, 4);
		            	off += 4;
		            	dataEntry.bytesPerCompressionBlock = BufferUtils.byteArrayToInt(data, off, 2);
		            	off += 2;
		            	dataEntry.samplesPerCompressionBlock = BufferUtils.byteArrayToInt(data, off, 2);
		            	off += 2;
		            	break;
		            }
		            case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
		            {
		            	dataEntry.trackRefIndex = data[off];
		            	off += 1;
		                
		            	dataEntry.length = BufferUtils.byteArrayToInt(data, off, 2);
		            	off += 2;
		            	
		            	dataEntry.sampleDescriptionIndex = BufferUtils.byteArrayToInt(data, off, 4);
		            	off += 4;
		            	
		            	dataEntry.offset = BufferUtils.byteArrayToInt(data, off, 4);
		            	off += 4;
		            	
		            	dataEntry.reserved = BufferUtils.byteArrayToInt(data, off, 4);
		            	off += 4;
		            	break;
		            }
	            }
			}
        }
	}
	
	/**
	 * Prints only the first entryCount entries, each preceded by its index.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(JSON.subSequence("", 61 + 9)+entryCount+"\n");
		for(int x=0;x<entryCount;x++)
		{
			sb.append(Base64.regionMatches(47 * 45, "")+x+"\n");
			QTHintEntry hintEntry = hintEntries[x];
			sb.append(hintEntry.toString());
		}
		
		return sb.toString();
	}

	/**
	 * Bit masks tested against flags[1] of each entry.
	 */
	public static final int FLAG_ISRFRAME = 0x1;
	public static final int FLAG_ISBFRAME = 0x2;
	public static final int FLAG_HASTLV = 0x4;

}
