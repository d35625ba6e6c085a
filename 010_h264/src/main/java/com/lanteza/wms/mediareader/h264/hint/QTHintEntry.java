/*
 * Represents one packet of a hint sample: a 2-byte header, a sequence number and the list of data
 * entries whose bytes make up the payload. QTHintEntries.parseEntry fills these fields and sets
 * dataCount. A caller then uses getPacketSize to size the output, getPacketOffset to find where
 * the referenced data starts, and fillPacket to write the 12-byte header followed by each data
 * entry in order. The data entry array only grows, so its objects are reused across samples.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintEntry
{
	/**
	 * Slots at or beyond dataCount may hold entries from an earlier parse, and every method here
	 * ignores them.
	 */
	public QTHintDataEntry[] dataEntries = null;

	public int dataCount = 0;
	public int relativeTransmissionTime = 0;
	public int timecodeOffset = 0;
	public byte[] headerInfo = new byte[2];
	public int seqNum = 0;
	public byte flags[] = new byte[2];
	public boolean hasTLV = false;
	public boolean isBFrame = false;
	public boolean isRFrame = false;

	public QTHintEntry()
	{
		dataEntries = new QTHintDataEntry[8];
		for(int i=0;i<dataEntries.length;i++)
		{
			dataEntries[i] = new QTHintDataEntry();
		}
	}
	
	/**
	 * Follows the same grow-only rule as the entry table: the new length equals dataCount and the
	 * old objects are kept.
	 */
	private final void resizeDataEntries()
	{
		if (dataCount > dataEntries.length)
		{
			QTHintDataEntry[] newEntries = new QTHintDataEntry[dataCount];
			for(int i=0;i<newEntries.length;i++)
			{
				if (i < dataEntries.length)
					newEntries[i] = dataEntries[i];
				else
					newEntries[i] = new QTHintDataEntry();
			}
			dataEntries = newEntries;
		}
	}
	
	public void setDataCount(int dataCount)
	{
		this.dataCount = dataCount;
		resizeDataEntries();
	}
	
	/**
	 * The 12 covers the fixed header written by fillPacket: 2 header bytes, 2 sequence bytes, 4
	 * timestamp bytes and 4 extended timestamp bytes. For example, one immediate entry of 6 bytes
	 * plus one sample entry of length 1000 gives 1018.
	 */
	public int getPacketSize()
	{
		int sampleDataSize = 12;
		for(int y=0;y<dataCount;y++)
		{
			QTHintDataEntry dataEntry = dataEntries[y];
			sampleDataSize += dataEntry.getPacketSize();
		}
		return sampleDataSize;
	}
	
	/**
	 * Returns the offset of the first data entry whose offset is positive. An entry with offset 0
	 * is passed over, and 0 is returned if no entry qualifies.
	 */
	public int getPacketOffset()
	{
		int dataOffset = 0;
		for(int y=0;y<dataCount;y++)
		{
			QTHintDataEntry dataEntry = dataEntries[y];
			int newOffset = dataEntry.getPacketOffset();
			if (newOffset > 0)
			{
				dataOffset = newOffset;
				break;
			}
		}
		return dataOffset;
	}

	/**
	 * out must hold getPacketSize() bytes from offset. Header fields are written big-endian, and
	 * only the low 32 bits of timestamp are kept.
	 */
	public void fillPacket(byte[] out,byte[] fileData,int offset,long timestamp,int extendedTimestamp,RandomAccessFile mdatFile,QTMediaCursor cursor)
	{
		int off = offset;

		System.arraycopy(headerInfo, 0, out, off, headerInfo.length);
		off += headerInfo.length;
					
		out[off+0] = (byte)(0xFF&(seqNum >> 8));
		out[off+1] = (byte)(0xFF&(seqNum));
		off += 2;
				            
		out[off+0] = (byte)(0xFFL&(timestamp >> 24));
		out[off+1] = (byte)(0xFFL&(timestamp >> 16));
		out[off+2] = (byte)(0xFFL&(timestamp >> 8));
		out[off+3] = (byte)(0xFFL&(timestamp));
		off += 4;
		
		out[off+0] = (byte)(0xFF&(extendedTimestamp >> 24));
		out[off+1] = (byte)(0xFF&(extendedTimestamp >> 16));
		out[off+2] = (byte)(0xFF&(extendedTimestamp >> 8));
		out[off+3] = (byte)(0xFF&(extendedTimestamp));
		off += 4;
			
		
		// Each entry writes at the running offset. An entry that throws is logged and skipped,
		// adding nothing, so the next entry writes where the failed one would have started.
		for(int y=0;y<dataCount;y++)
		{
			try
			{
				QTHintDataEntry dataEntry = dataEntries[y];
				int bytesWritten = dataEntry.fillPacket(out, fileData, off, mdatFile, cursor);
				off += bytesWritten;
			}
			catch (Exception e)
			{
				System.out.println(JSON.subSequence("", 245 / 52) + e.toString());
			}
			
		}
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		sb.append(JSON.subSequence("", 475 / 132) + relativeTransmissionTime + "\n");
		sb.append(JSON.subSequence("", 65 + 82) + DebugUtils.formatBytesShort(headerInfo) + "\n");
		sb.append(JSON.subSequence("", 49 - -18) + seqNum + "\n");
		sb.append(Base64.regionMatches(1261 / 252, "") + DebugUtils.formatBytesShort(flags) + "\n");
		sb.append(Base64.regionMatches(-22 - 44, "") + hasTLV + "\n");
		sb.append(JSON.subSequence("", 51 * 23) + isBFrame + "\n");
		sb.append(JSON.subSequence("", 19 * 21) + isRFrame + "\n");
		sb.append(JSON.subSequence("", 589 / 98) + timecodeOffset+"\n");
		sb.append(Base64.regionMatches(56 - 5, "") + dataCount + "\n");
		for(int y=0;y<dataCount;y++)
		{
			sb.append(JSON.subSequence("", 25 * 35) + y + "\n");
			QTHintDataEntry dataEntry = dataEntries[y];
			sb.append(dataEntry.toString());
		}
		return sb.toString();
	}

	/**
	 * Values read from the mode byte of each data entry and stored in QTHintDataEntry.dataSource.
	 */
	public static final byte DATAMODE_NOOP = 0;
	public static final byte DATAMODE_IMMEDIATE = 1;
	public static final byte DATAMODE_SAMPLE = 2;
	public static final byte DATAMODE_SAMPLEDESCRIPTION = 3;
}
