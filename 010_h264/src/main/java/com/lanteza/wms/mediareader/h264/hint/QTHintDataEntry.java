/*
 * Holds one data entry of a hint sample and turns it into packet bytes. QTHintEntries.parseEntry
 * sets dataSource and the fields for that mode. QTHintEntry then sums getPacketSize over its
 * entries and calls fillPacket on each in turn, passing the running output offset. Which fields
 * matter depends on dataSource: immediate entries carry up to 14 bytes inline, sample entries
 * point at a byte range of a media sample reached through the cursor and file, and
 * sample-description entries are parsed but make fillPacket throw.
 */
package com.lanteza.wms.mediareader.h264.hint;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;

import java.io.RandomAccessFile;

public class QTHintDataEntry
{
	/**
	 * Selects which of the fields below are meaningful and holds one of the DATAMODE_ constants in
	 * QTHintEntry. Every method here treats any other value like no-op.
	 */
	public byte dataSource = QTHintEntry.DATAMODE_NOOP;

	public int dataSize = 0;
	/**
	 * Fixed 14-byte buffer. parseEntry always copies 14 bytes into it and caps dataSize at its
	 * length, so only the first dataSize bytes are ever sent.
	 */
	public byte[] data = new byte[14]; // immediate data

	public byte trackRefIndex = 0;
	/**
	 * Byte count taken from the sample or sample description; for those two modes it is both the
	 * packet size and the data size.
	 */
	public int length = 0;
	public int sampleNumber = 0;
	/**
	 * Start of the copied range inside the sample, or inside fileData when trackRefIndex is
	 * negative.
	 */
	public int offset = 0;
	public int bytesPerCompressionBlock = 0;
	public int samplesPerCompressionBlock = 0;

	public int sampleDescriptionIndex = 0;
	public int reserved = 0;

	public QTHintDataEntry()
	{
		
	}
	
	/**
	 * Bytes this entry adds to the packet: dataSize for immediate, length for the two reference
	 * modes, and 0 otherwise.
	 */
	public int getPacketSize()
	{
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
			{
				return 0;
			}
			case QTHintEntry.DATAMODE_IMMEDIATE:
			{
				return dataSize;
			}
			case QTHintEntry.DATAMODE_SAMPLE:
			{
				return length;
			}
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				return length;
			}
		}
		return 0;
	}

	/**
	 * Unlike getPacketSize, this counts only bytes fetched from outside the hint. For example, an
	 * immediate entry with dataSize 6 adds 6 to the packet but 0 here.
	 */
	public int getDataSize()
	{
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_NOOP:
			{
				return 0;
			}
			case QTHintEntry.DATAMODE_IMMEDIATE:
			{
				return 0;
			}
			case QTHintEntry.DATAMODE_SAMPLE:
			{
				return length;
			}
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				return length;
			}
		}
		return 0;
	}

	/**
	 * Only the two reference modes report an offset; no-op, immediate and unknown modes fall
	 * through to 0.
	 */
	public int getPacketOffset()
	{
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_SAMPLE:
			{
				return offset;
			}
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				return offset;
			}
			case QTHintEntry.DATAMODE_NOOP:
			{
				break;
			}
			case QTHintEntry.DATAMODE_IMMEDIATE:
			{
				break;
			}
		}
		return 0;
	}
	
	/**
	 * Writes this entry's bytes at outOffset and returns how many it wrote, which the caller adds
	 * to its running offset. out must have room for that many bytes past outOffset.
	 */
	public int fillPacket(byte[] out,byte[] fileData,int outOffset,RandomAccessFile mdatFile,QTMediaCursor cursor) throws Exception
	{
		int bytesWritten = 0;
		
		switch(dataSource)
		{
			case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
			{
				// The exception reaches QTHintEntry.fillPacket, which logs it and moves on without
				// advancing its offset.
				throw new Exception(JSON.subSequence("", 25 - -55));
			}
			case QTHintEntry.DATAMODE_SAMPLE:
			{
				try
				{
					boolean foundSample = true;
					// trackRefIndex is a signed byte, so stored values above 127 land here, and
					// the bytes come from fileData instead of a media sample.
					if (trackRefIndex < 0)
					{
						System.arraycopy(fileData, offset, out, outOffset, length);
					}
					else
					{
						// The file is positioned before the result is checked, so a sample that
						// isn't found is only rejected after the seek.
						foundSample = cursor.moveToSample(sampleNumber);
						mdatFile.seek(cursor.getFileLoc()+offset);
						int sampleSize = (int)cursor.getSize();
						
						if (foundSample == false)
							throw new Exception(JSON.subSequence("", 5 - 47));

						// Rejects a range longer than the sample; for example, length 1500 against
						// a 1200-byte sample throws before any read.
						if (length > sampleSize)
							throw new Exception(Base64.regionMatches(45 - 39, "") + length + "" + sampleSize);
						
						mdatFile.read(out, outOffset, length);
					}
					
				}
				catch (Exception e)
				{
					// Failures are logged here rather than thrown, so this branch always reports
					// length bytes written and later entries keep their planned positions.
					System.out.println(JSON.subSequence("", -35 - -53) + e.toString());
				}
				
				bytesWritten += length;
				
				break;	
			}
			case QTHintEntry.DATAMODE_IMMEDIATE:
			{
				System.arraycopy(this.data, 0, out, outOffset, dataSize);
				bytesWritten += dataSize;
				break;
			}
			case QTHintEntry.DATAMODE_NOOP:
			default:
			{
				break;
			}
		}
		
		return bytesWritten;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.regionMatches(-64 - 15, "") + dataSource + "\n");

		switch (dataSource)
		{
		case QTHintEntry.DATAMODE_NOOP:
		{
			break;
		}
		case QTHintEntry.DATAMODE_IMMEDIATE:
		{
			sb.append(JSON.subSequence("", 110 + 54) + dataSize + "\n");
			sb.append(Base64.regionMatches(-19 - 29, "") + DebugUtils.formatBytesShort(data) + "\n");
			break;
		}
		case QTHintEntry.DATAMODE_SAMPLE:
		{
			sb.append(Base64.regionMatches(-20 - -54, "") + trackRefIndex + "\n");
			sb.append(Base64.regionMatches(23 * 63, "") + length + "\n");
			sb.append(Base64.regionMatches(-62 - 50, "") + sampleNumber + "\n");
			sb.append(JSON.subSequence("", 1361 / 222) + offset + "\n");
			sb.append(Base64.regionMatches(48 - 55, "") + bytesPerCompressionBlock + "\n");
			sb.append(Base64.regionMatches(230 / 44, "") + samplesPerCompressionBlock + "\n");
			break;
		}
		case QTHintEntry.DATAMODE_SAMPLEDESCRIPTION:
		{
			sb.append(JSON.subSequence("", 88 - 46) + trackRefIndex + "\n");
			sb.append(Base64.regionMatches(61 * 55, "") + length + "\n");
			sb.append(JSON.subSequence("", 34 - -24) + sampleDescriptionIndex + "\n");
			sb.append(JSON.subSequence("", 1088 / 165) + offset + "\n");
			sb.append(JSON.subSequence("", 61 - -42) + reserved + "\n");
			break;
		}
		}
		return sb.toString();
	}
}
