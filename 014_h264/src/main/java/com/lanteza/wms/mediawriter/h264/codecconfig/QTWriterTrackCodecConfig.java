/*
 * Holds a track codec config's encoding version and revision, each 2 bytes, serialized as 4 bytes.
 * If preformatted bytes were supplied, those bytes are returned as they are instead, and their
 * length-prefixed items are counted. Subclasses call parse first and continue from the offset it
 * returns.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

import java.util.Arrays;

public class QTWriterTrackCodecConfig
{
	/**
	 * Two 2-byte fields. getSize returns this value, and encodeBytes sizes its array from it.
	 */
	public static int DATA_SIZE = 4;
	
	private int itemCount = 1;
	private String label = null;
	private byte[] preFormattedBytes = null;

	private short encodingVersion = 0;
	private short encodingRevision = 0;

	public QTWriterTrackCodecConfig()
	{
	}
	
	public boolean isPreFormatted()
	{
		return (preFormattedBytes != null);
	}
	
	public byte[] getBytes()
	{
		if (isPreFormatted())
			return preFormattedBytes;
		return encodeBytes();
	}

	public void setBytes(byte[] b)
	{
		preFormattedBytes = b;
		// Passing null clears the preformatted state but keeps the previous item count.
		if (preFormattedBytes != null)
			itemCount = countItems(preFormattedBytes);
	}

	public void setEncodingVersion(short encodingVersion)
	{
		this.encodingVersion = encodingVersion;
	}
	
	public short getEncodingVersion()
	{
		return encodingVersion;
	}
	
	public void setEncodingRevision(short encodingRevision)
	{
		this.encodingRevision = encodingRevision;
	}
	
	public short getEncodingRevision()
	{
		return encodingRevision;
	}

	public int getSize()
	{
		return DATA_SIZE;
	}
	
	public int getItemCount()
	{
		return itemCount;
	}
	
	public void setItemCount(int itemCount)
	{
		this.itemCount = itemCount;
	}
	
	public boolean equals(Object t)
	{
		if (t instanceof QTWriterTrackCodecConfig)
		{
			QTWriterTrackCodecConfig c = (QTWriterTrackCodecConfig)t;
			// When preformatted bytes are set, only those bytes are compared, and version and
			// revision are ignored.
			if (preFormattedBytes != null)
				return(Arrays.equals(preFormattedBytes, c.preFormattedBytes));
			return(encodingRevision == c.encodingRevision && encodingVersion == c.encodingVersion);
		}
		return false;
	}
	
	public int parse(byte[] b)
	{
		int p = 0;
		// Rejects input whose leading 4-byte size exceeds b. Otherwise it skips to offset 16,
		// reads the version and revision, and returns 20.
		int reportedSize = BufferUtils.byteArrayToInt(b, 0, 4);
		if (reportedSize > b.length)
			return 0;
		p = 16;
		encodingVersion = (short)BufferUtils.byteArrayToShort(b, p);
		p += 2;
		encodingRevision = (short)BufferUtils.byteArrayToShort(b, p);
		p += 2;
		return p;
	}
	
	/**
	 * Walks items that each start with a 4-byte size. Example: 12 bytes with sizes 8 and 4 give
	 * p=8 and c=1, then p=12 and c=2, and p reaching the end stops the loop with 2.
	 */
	private final int countItems(byte[] b)
	{
		int c = 0;
		int p = 0;
		while(p+4 <= b.length)
		{
			int sz = (int)BufferUtils.byteArrayToLong(b, p, 4);
			p += sz;
			c++;
			// a non-positive item size cannot advance the scan
			if (sz <= 0 || p >= b.length)
				break;
		}
		return c;
	}
	
	private byte[] encodeBytes()
	{
		byte[] b = new byte[DATA_SIZE];
		int p = 0;
		BufferUtils.intToByteArray(getEncodingVersion(), b, p, 2);
		p += 2;
		BufferUtils.intToByteArray(getEncodingRevision(), b, p, 2);
		return b;
	}

}
