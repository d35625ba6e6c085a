/*
 * Holds one frame's timestamps on the DVR, packet, auxiliary and UTC scales, plus an optional
 * name. It writes and reads them in a fixed binary layout: a version byte of 1, four 8-byte longs
 * in the order dvr, packet, aux, utc, a 4-byte name length, then the name bytes. getSerializeSize
 * gives the space serialize needs, and serialize returns the position just past what it wrote.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

/**
 * Represents a packet/dvr/utc timestamp mapping for a frame/script packet
 */
public class TimeMapRecord {
	
	public long dvrTime = 0;			// recorded time (dvr time)
	public long packetTimecode = 0;	    // packet time
	/**
	 * It has no accessor; it is only carried through serialization and compared in equals.
	 */
	private long auxTimecode = 0;       // auxiliary time
	public long utcTimecode = 0;		// utc time
	public String name = null;          // name of the record

	public TimeMapRecord() 
	{
    }
		
	public TimeMapRecord(long dvrTimecode, long packetTimecode, long utcTimecode)
	{
		this.dvrTime  = dvrTimecode;
		this.packetTimecode = packetTimecode; 
		this.utcTimecode = utcTimecode;
    }

	public TimeMapRecord(long dvrTimecode, long packetTimecode, long utcTimecode, String name)
	{
		this(dvrTimecode, packetTimecode, utcTimecode);
		this.name = name;
    }

	/**
	 * Compares the four timestamps only; name is not part of the comparison.
	 */
	public boolean equals(TimeMapRecord b)
	{
		return ((dvrTime == b.dvrTime) && (packetTimecode == b.packetTimecode) && (auxTimecode == b.auxTimecode) && (utcTimecode == b.utcTimecode));
	}

	@Override
	public int hashCode() {
	       final int prime = 31;
	       int result = super.hashCode();
	       result = prime * result + (int) dvrTime;
	       result = prime * result + (int) packetTimecode;
	       result = prime * result + (int) auxTimecode;
	       result = prime * result + (int) utcTimecode;
	       result = prime * result + ((name == null) ? 0 : name.hashCode());
	       return result;
	   }

	public long getDvrTime()
	{
		return dvrTime;
	}

	/**
	 * @return the packetTimecode
	 */
	public long getPacketTimecode()
	{
		return packetTimecode;
	}

	public long getUtcTimecode()
	{
		return utcTimecode;
	}

	public String getName()
	{
		return name;
	}

	/**
	 * Example: a record without a name needs 1 + 4*8 + 4 = 37 bytes, and with the name "cam1" it
	 * needs 41. The name is counted in chars.
	 */
	public int getSerializeSize()
	{
		int bytes = 0;
		bytes += 1;
		bytes += Long.SIZE/8;
		bytes += Long.SIZE/8;
		bytes += Long.SIZE/8;
		bytes += Long.SIZE/8;
		bytes += Integer.SIZE/8;
		if (name != null)
		{
			bytes += name.length();
		}
		return bytes;
	}

	public int serialize(byte[] bytes, int pos)
	{
		bytes[pos] = (byte)(1);
		pos+=1;
		BufferUtils.longToByteArray(dvrTime, bytes, pos, Long.SIZE/8);
		pos += Long.SIZE/8;
		BufferUtils.longToByteArray(packetTimecode, bytes, pos, Long.SIZE/8);
		pos += Long.SIZE/8;
		BufferUtils.longToByteArray(auxTimecode, bytes, pos, Long.SIZE/8);
		pos += Long.SIZE/8;
		BufferUtils.longToByteArray(utcTimecode, bytes, pos, Long.SIZE/8);
		pos += Long.SIZE/8;
		// A null name is written as length 0 with no bytes following.
		int nameLen = 0;
		if (name != null)
		{
			nameLen = name.length();
		}
		BufferUtils.intToByteArray(nameLen, bytes, pos, Integer.SIZE/8);
		pos += Integer.SIZE/8;
		if (name != null)
		{
			// getBytes uses the platform default charset, the same one new String uses when
			// reading back.
			byte[] nameData = name.getBytes();
			System.arraycopy(nameData, 0, bytes, pos, nameLen);
			pos += nameLen;
		}
		return pos;
	}

	public int deserialize(byte[] bytes, int pos, int posEnd)
	{
		byte version = bytes[pos];
		pos+=1;
		dvrTime = BufferUtils.byteArrayToLong(bytes, pos, Long.SIZE/8);
		pos += Long.SIZE/8;
		packetTimecode = BufferUtils.byteArrayToLong(bytes, pos, Long.SIZE/8);
		pos += Long.SIZE/8;
		auxTimecode = BufferUtils.byteArrayToLong(bytes, pos, Long.SIZE/8);
		pos += Long.SIZE/8;
		utcTimecode = BufferUtils.byteArrayToLong(bytes, pos, Long.SIZE/8);
		pos += Long.SIZE/8;
		int nameLen = BufferUtils.byteArrayToInt(bytes, pos, Integer.SIZE/8);
		pos += Integer.SIZE/8;
		// With length 0 the name field keeps its current value, which is null on a freshly
		// constructed record.
		if (nameLen > 0)
		{
			byte[] nameData = new byte[nameLen];
			System.arraycopy(bytes, pos, nameData, 0, nameLen);
			name = new String(nameData);
		}
		return pos;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.subSequence("", 0x729), dvrTime, utcTimecode, packetTimecode); 
	}
}
