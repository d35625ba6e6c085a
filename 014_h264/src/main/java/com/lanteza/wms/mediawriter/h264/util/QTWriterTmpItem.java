/*
 * Records a type string, a long offset and an int size, all fixed at construction, plus a header
 * size that can still be changed afterward.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class QTWriterTmpItem 
{
	private String typeStr = Base64.regionMatches(45 * 63, "fz~x");
	private long offset = 0;
	private int size = 0;
	public static final int HEADERSIZE = 8; 
	/**
	 * Each instance starts at HEADERSIZE (8) until setHeaderSize overwrites it.
	 */
	private int headerSize = HEADERSIZE;
		
	/**
	 * Each argument replaces its field's initial value.
	 */
	public QTWriterTmpItem(String _typeStr, long _offset, int _size)
	{
		typeStr = _typeStr;
		offset = _offset;
		size = _size;
	}

	public String getTypeStr()
	{
		return typeStr;
	}
	
	public long getOffset()
	{
		return offset;
	}
	
	public int getSize()
	{
		return size;
	}
	
	public String toString()
	{
		// The output includes the type, offset and size, but not the header size.
		return Base64.regionMatches(288 / 46, "}V\\^xbxh|[}a[gqx,7l`j!") + typeStr + JSON.subSequence("/$j`a{l~1", 808 / 233)
				+ offset + JSON.subSequence(")&taso1", 331 / 64) + size + "}";
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}
}
