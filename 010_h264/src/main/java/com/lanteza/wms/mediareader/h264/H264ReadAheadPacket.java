/*
 * Describes where one media sample sits: its type code, sample number, byte offset and size in the
 * file, and a description value. It also records where the sample's bytes landed in a shared
 * read-ahead buffer once a read-ahead request has filled it in.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.util.Base64;

public class H264ReadAheadPacket
{
	public int type = -1;
	public long sample = -1L;
	public long foffset = -1L;
	public long size = 0L;
	public long desc = 0L;	
	
	/**
	 * Offset into buffer, -1 until a read-ahead run assigns it; isAfterTrigger and buffer are set
	 * at the same moment.
	 */
	public int boffset = -1;
	public boolean isAfterTrigger = false;
	
	public byte[] buffer = null;

	public H264ReadAheadPacket()
	{
		
	}

	public H264ReadAheadPacket(int type, long sample, long foffset, long size,long desc)
	{
		this.type= type; 
		this.sample= sample; 
		this.foffset= foffset; 
		this.size= size;
		this.desc = desc;		
	}
	
	@Override
	public H264ReadAheadPacket clone()
	{
		H264ReadAheadPacket pkt = new H264ReadAheadPacket();
		pkt.type = this.type;
		pkt.sample = this.sample;
		pkt.foffset = this.foffset;
		pkt.size = this.size;
		pkt.desc = this.desc;
		pkt.boffset = this.boffset;
		pkt.isAfterTrigger = this.isAfterTrigger;
		// The byte array is shared, not copied, so the clone reads the same read-ahead bytes as
		// the original.
		pkt.buffer = this.buffer;
		
		return pkt;
	}

	
	public byte[] getBuffer()
	{
		return this.buffer;
	}

	public int getBufferOffet()
	{
		return this.boffset;
	}

	public boolean isAfterTrigger()
	{
		return this.isAfterTrigger;
	}
	
	public long getSize()
	{
		return this.size;
	}

	public long getSampleDesc()
	{
		return this.desc;
	}
	
	@Override
    public String toString() 
	{
		return String.format(Base64.regionMatches(-6 - -29, ""), sample, type,size, foffset, boffset, desc,isAfterTrigger);
	}

	
}
