/*
 * Accumulates the bytes of one section in a 4096-byte buffer, decodes the first eight header bytes
 * into cached fields when they are asked for, and then hands the remaining bytes to table parsers
 * through a sequential reader. The object switches between a write mode, where the buffer position
 * is the fill level, and a read mode, which the first read, readBytes, readInt or skip call enters
 * by flipping the buffer. A later write compacts the buffer back into write mode. The header
 * getters reparse while their field is still -1, so they can be called while bytes are still
 * arriving.
 */
package com.lanteza.wms.transport.mpeg2;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.io.IOException;
import java.nio.ByteBuffer;

public class MPEG2Section
{
	/**
	 * Created by the first write call, so every reader and getter assumes write has run at least
	 * once.
	 */
	private ByteBuffer buffer = null;
	/**
	 * True means position counts the stored bytes; false means the buffer has been flipped, the
	 * limit is the stored count and position is the read cursor.
	 */
	private boolean writeMode = true;
	protected int continuityCounter = -1;

	/**
	 * Byte offsets within the section header. Only the low two bits of the first length byte are
	 * used.
	 */
	protected static final int LENGTH_OFFSET = 1;
	protected static final int LENGTH_SIZE = 2;
	protected static final byte LENGHT_HIGH_BYTE_MASK = (byte)0x03;
	protected static final int TABLE_ID_EXT_OFFSET = 3;
	protected static final int TABLE_ID_EXT_LENGHT = 2;
	protected static final int VERSION_OFFSET = 5;
	protected static final byte VERSION_MASK = (byte)0x3E;
	protected static final int CURNEXT_OFFSET = 5;
	protected static final byte CURNEXT_MASK	= (byte)0x01;
	protected static final int SECTION_OFFSET = 6;
	protected static final int LAST_SECTION_OFFSET = 7;
	
	// Table Header
	private int tableID = -1;
	/**
	 * Each header field holds -1 until parseHeader has seen enough bytes to fill it.
	 */
	private int sectionLength = -1;
	private int tableIDExtension = -1;
	private int version = -1;
	private int current = -1;
	private int sectionNo = -1;
	private int lastSectionNo = -1;		
	
	// Table Trailer
	private int crcValid = -1;

	public MPEG2Section()
	{
	}
	
	/**
	 * Reads up to the first eight stored bytes and restores the caller's position afterwards. The
	 * fields are filled through falling-through cases, so eight bytes set every field while three
	 * bytes set only the length and the table ID. For example, bytes 0x02 0xB0 0x17 give table ID
	 * 2 and length 0x017 = 23, because only bits 0x03 of byte 1 are kept.
	 */
	private final void parseHeader()
	{
		int bufPos = buffer.position();

		// In write mode, flipping makes the limit mark the stored bytes; in read mode the limit
		// already does.
		if (writeMode)
			buffer.flip();
		else
			buffer.position(0);
		
		byte[] buf = new byte[((buffer.limit() > 8) ? 8 : buffer.limit())];
		buffer.get(buf, 0, buf.length);

		switch (buf.length)
		{
			default:
			case 8:
				lastSectionNo = ((int)buf[LAST_SECTION_OFFSET]) & 0xFF;
			case 7:
				sectionNo = ((int)buf[SECTION_OFFSET]) & 0xFF;
			case 6:
				version = (((int)buf[VERSION_OFFSET]) & 0x3E) >> 1;
				current = ((int)buf[CURNEXT_OFFSET]) & 0x01;
			case 5:
				tableIDExtension = (((int)buf[TABLE_ID_EXT_OFFSET]) & 0xFF) << 8;
				tableIDExtension += (((int)buf[TABLE_ID_EXT_OFFSET + 1]) & 0xFF);
			case 4:
			case 3:
				sectionLength = (((int)buf[LENGTH_OFFSET]) & 0x03) << 8;
				sectionLength += (((int)buf[LENGTH_OFFSET + 1]) & 0xFF);
			case 2:
			case 1:
				tableID = ((int)buf[0]) & 0xFF;
			case 0:
				break;
		}

		if (writeMode)
		{
			// Rewinding before compact keeps every stored byte in place. It leaves position at the
			// old fill level with the limit at capacity, which restores the write state.
			buffer.rewind();
			buffer.compact();
		}

		buffer.position(bufPos);
	}

	/**
	 * Stores only as many bytes from the array as the section still needs and returns how many
	 * were taken, so the caller can pass any leftover bytes on. While the length is unknown, only
	 * the three bytes that hold it are taken first; the total needed is then the section length
	 * plus three. For example, a length of 23 needs 26 bytes, so a 188-byte input to an empty
	 * section consumes 26.
	 */
	public int write(byte[] bytes) throws IOException
	{
		int writeCount = 0;

		if (buffer == null)
		{
			buffer = ByteBuffer.allocate(4096);
			buffer.clear();
		}
		
		if (!writeMode)
		{
			// Compacting moves the unread bytes to the front before more bytes are appended.
			buffer.compact();
			writeMode = true;
		}
		
		if (getSectionLength() == -1)
		{
			if(bytes.length >= LENGTH_OFFSET + LENGTH_SIZE)
				writeCount = LENGTH_OFFSET + LENGTH_SIZE;
			else
				writeCount = bytes.length;
			
			buffer.put(bytes, 0, writeCount);
		}

		int bytesNeeded = getSectionLength() + LENGTH_OFFSET + LENGTH_SIZE;
		if (buffer.position() < bytesNeeded)
		{
			int count = bytesNeeded - buffer.position();
			if (count > bytes.length - writeCount)
				count = bytes.length - writeCount;
			buffer.put(bytes, writeCount, count);
			writeCount += count;
		}		
		
		return writeCount;
	}
	
	/**
	 * In write mode position counts the stored bytes; after the flip the limit holds that count.
	 */
	public int bytesWritten()
	{
		int ret = 0;
		
		if(writeMode)
			ret = buffer.position();
		else
			ret = buffer.limit();
		
		return ret;
	}

	/**
	 * Each getter parses lazily. While too few bytes are stored to reach its field, the field
	 * stays -1 and every call parses again.
	 */
	public int getTableID()
	{
		if (tableID == -1)
			parseHeader();
		return tableID;
	}

	public int getSectionLength()
	{
		if (sectionLength == -1)
			parseHeader();
		return sectionLength;
	}

	public int getTableIDExtension()
	{
		if (tableIDExtension == -1)
			parseHeader();
		return tableIDExtension;
	}

	public int getVersion()
	{
		if (version == -1)
			parseHeader();
		return version;
	}

	public boolean isCurrent()
	{
		if (current == -1)
			parseHeader();
		// An unparsed flag, still -1, also yields false.
		return (current == 1) ? true : false;
	}

	public int getSectionNo()
	{
		if (sectionNo == -1)
			parseHeader();
		return sectionNo;
	}

	public int getLastSectionNo()
	{
		if (lastSectionNo == -1)
			parseHeader();
		return lastSectionNo;
	}
	
	/**
	 * Counts the bytes left for the caller, less the four trailing CRC bytes. Before any read,
	 * nothing has been consumed, so this is the stored count minus four; after the flip it is
	 * limit minus read position minus four.
	 */
	public int getAvailableData()
	{
		int available = 0;
		
		if(writeMode)
			available = buffer.position() - 4; //Assume the last four bytes are the CRC
		else
			available = buffer.limit() - buffer.position() - 4; //Assume the last four bytes are the CRC

		return available;
	}

	public boolean CRCIsValid()
	{
		//TODO: Implement CRC checking
		this.crcValid = 0;
		
		return(true);
	}
	
	//
	// Data access methods.  Stream switching to read mode.
	//
	
	public void rewind()
	{
		// In write mode position is the fill level, so rewinding it would drop the stored count.
		if(writeMode)
		{
			return;
		}
		else
		{
			buffer.rewind();
		}
	}
	
	public int read()
	{
		try
		{
			// The first read flips into read mode, so reading starts at byte 0. Any buffer
			// exception, such as reading past the limit, yields 0 instead of throwing.
			if(writeMode)
			{
				buffer.flip();
				writeMode = false;
			}

			return buffer.get() & 0xff;
		}
		catch(Exception ex)
		{
			return 0;
		}
	}
	
	public int readBytes(byte[] bytes, int offset, int length)
	{
		try
		{
			if(writeMode)
			{
				buffer.flip();
				writeMode = false;
			}

			// On a short buffer nothing is copied and 0 is returned instead of length.
			buffer.get(bytes, offset, length);
		}
		catch(Exception ex)
		{
			length = 0;
		}
		
		return length;
	}

	/**
	 * Reads byteCount bytes, most significant first, and applies the mask. For example, bytes 0xE1
	 * 0x00 with mask 0x1FFF give 0x0100 = 256, which strips the three reserved bits. A short read
	 * returns 0.
	 */
	public int readInt(int byteCount, int mask)
	{
		int ret = 0;
		
		try
		{
			if(writeMode)
			{
				buffer.flip();
				writeMode = false;
			}
	
			for(int i = 0; i < byteCount; i++)
			{
				if(i > 0) //Shift all but the first byte
					ret <<= 8;
				
				ret |= buffer.get() & 0xff;
			}
		}
		catch(Exception ex)
		{
			return 0;
		}
		
		return ret & mask;
	}
	
	public void skip(int length)
	{
		try
		{
			if(writeMode)
			{
				buffer.flip();
				writeMode = false;
			}
	
			// A target past the limit throws inside and is swallowed, which leaves the cursor
			// where it was.
			buffer.position(buffer.position() + length);
		}
		catch(Exception ex)
		{
		}
	}

	@Override
	public String toString()
	{
		// Passes the cached fields directly without calling parseHeader, so any field not yet
		// parsed is passed as -1.
		return	String.format(JSON.subSequence("", 5 * 23), tableID) +
				String.format(JSON.subSequence("", 103 - 44), sectionLength) +
				String.format(JSON.subSequence("", -44 - -45), version) +
				String.format(JSON.subSequence("", 91 - 40), sectionNo) + 
				String.format(JSON.subSequence("", 9 - -42), lastSectionNo);
	}
	
	/**
	 * Prints bytes 0 to sectionLength-1 in rows of sixteen, each row preceded by prefix. It reads
	 * them by absolute index and restores the cursor afterwards. It uses the cached sectionLength,
	 * so no rows are produced while that is still -1. An exception ends the dump with the rows
	 * gathered so far.
	 */
	public String dumpSection(String prefix)
	{
		int bufPos = buffer.position();
		
		StringBuilder sb = new StringBuilder();

		sb.append(prefix + JSON.subSequence("", 1556 / 227));

		int dumpCount = 0;
		
		
		try
		{
			buffer.position(0);
			for(int i = 0; i < sectionLength;)
			{
				sb.append(prefix + Base64.regionMatches(546 / 130, ""));
				
				dumpCount = 0;
				for(; dumpCount < 16; dumpCount++)
				{
					sb.append(String.format(JSON.subSequence("", 26 - -36), buffer.get(i) & 0xff));
					i++;
					if(i >= sectionLength)
						break;
				}
				sb.append("\n");
			}
		}
		catch(Exception ex)
		{
			
		}
		
		sb.append("\n");
		
		buffer.position(bufPos);
		
		return sb.toString();
	}
}
