/*
 * Decorates an AMFPacket with a UTC time. Every packet accessor and mutator forwards to the
 * wrapped packet, and only the UTC time is held here. None of the overridden methods touch the
 * state inherited from super(), so the wrapped packet holds all packet data.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket
{
	private AMFPacket wrappedPacket;
	/**
	 * Set at construction and changeable through setUtcTime; it is never passed to the wrapped
	 * packet, so it is kept separately from the packet's own timecodes.
	 */
	private long utcTime;

	public DvrAMFPacket(AMFPacket packet, long utcTime)
	{
		super();
		this.wrappedPacket = packet;
		this.utcTime = utcTime;
	}

	/**
	 * Clones the wrapped packet and copies the UTC time, so the copy's UTC time can later change
	 * without affecting this packet.
	 */
	public AMFPacket clone()
	{
		return new DvrAMFPacket(wrappedPacket.clone(), utcTime);
	}
	
	public long getUtcTime()
	{
		return utcTime;
	}

	public void setUtcTime(long utcTime)
	{
		this.utcTime = utcTime;
	}
	
	public AMFPacket getPacket()
	{
		return wrappedPacket;
	}
	
	public int getSize()
	{
		return wrappedPacket.getSize();
	}

	/**
	 * Mutators change the wrapped object itself, so anyone holding the result of getPacket() sees
	 * the change too.
	 */
	public void setSize(int size)
	{
		wrappedPacket.setSize(size);
	}

	public void truncatePacket(int size)
	{
		wrappedPacket.truncatePacket(size);
	}
	
	public int getMissing()
	{
		return wrappedPacket.getMissing();
	}

	public void setDataBuffer(ByteBuffer dataBufferVal)
	{
		wrappedPacket.setDataBuffer(dataBufferVal);
	}

	public void setDataBuffer(byte[] dataArray)
	{
		wrappedPacket.setDataBuffer(dataArray);
	}
	
	public int addData(byte[] b, int o, int l)
	{
		return wrappedPacket.addData(b, o, l);
	}
	
	public int getType()
	{
		return wrappedPacket.getType();
	}

	public void setType(int type)
	{
		wrappedPacket.setType(type);
	}

	public int getSrc()
	{
		return wrappedPacket.getSrc();
	}
	
	public void setSrc(int src)
	{
		wrappedPacket.setSrc(src);
	}

	public long getTimecode()
	{
		return wrappedPacket.getTimecode();
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		wrappedPacket.setTimecodes(timecode, absTimecode);
	}

	public void setTimecode(long timecode)
	{
		wrappedPacket.setTimecode(timecode);
	}

	public long getAbsTimecode()
	{
		return wrappedPacket.getAbsTimecode();
	}

	public void setAbsTimecode(long absTimecode)
	{
		wrappedPacket.setAbsTimecode(absTimecode);
	}
	
	public long getSeq()
	{
		return wrappedPacket.getSeq();
	}
	
	public void setSeq(long seq)
	{
		wrappedPacket.setSeq(seq);
	}
	
	public boolean isAudio()
	{
		return wrappedPacket.isAudio();
	}
	
	public boolean isVideo()
	{
		return wrappedPacket.isVideo();
	}

	public ByteBuffer getDataBuffer()
	{
		return wrappedPacket.getDataBuffer();
	}

	public byte[] getData()
	{
		return wrappedPacket.getData();
	}

	public int getFirstByte()
	{
		return wrappedPacket.getFirstByte();
	}

	public int getSecondByte()
	{
		return wrappedPacket.getSecondByte();
	}

	public int addDataEx(byte[] b, int o, int dest, int l)
	{
		return wrappedPacket.addDataEx(b, o, dest, l);
	}
	
	
	/**
	 * The format string receives seven values in this order: size, type, src, seq, absolute
	 * timecode, timecode, then the UTC time held here.
	 */
	public String toString() 
	{
		return String.format(JSON.subSequence("", 39), wrappedPacket.getSize(), wrappedPacket.getType(),
				wrappedPacket.getSrc(), wrappedPacket.getSeq(), wrappedPacket.getAbsTimecode(),
				wrappedPacket.getTimecode(), utcTime);
        
    }

}
