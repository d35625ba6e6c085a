/*
 * Per-chunk-stream state is filled in by the reader as each chunk header arrives. The header
 * fields are set, each chunk's bytes are copied in with addChunk, and incByteContainerLevel adds
 * the chunk's length to a running level. When isByteContainerFull reports that the level has
 * reached size, the caller takes the chunks and calls clearByteContainer before the next message.
 * The absolute timecode can be set whole, have only its low 24 bits replaced from a header, or be
 * advanced by a delta.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/*
 * state of one RTMP chunk stream: the last message header seen or sent on it
 * and the chunks of the message being received
 */
public class AMFObj
{
	/**
	 * Fixed at construction; no setter exists.
	 */
	private int id;
	private int objectEncoding = 0;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean isNew = true;
	private boolean longTimecode = false;
	private boolean lastSentAbsTimecode = false;
	/**
	 * Stored and returned only; nothing in this class changes it by itself.
	 */
	private long chunkCounter = 0;
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id)
	{
		this.id = id;
	}

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/*
	 * a 24 bit header timecode: replaces the low 24 bits, keeps the rollovers above them
	 */
	public void setAbsTimecodeShort(long timecode)
	{
		// The low 24 bits come from the header and the higher bits are kept, e.g. absTimecode
		// 0x01000005 with timecode 0x20 gives 0x01000020.
		absTimecode = (absTimecode & ~0x00FFFFFFL) | (timecode & 0x00FFFFFFL);
	}

	public void incAbsTimecode(long delta)
	{
		absTimecode += delta;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	/*
	 * keeps a copy: the read buffer is reused before the message is complete
	 */
	public void addChunk(byte[] buffer, int offset, int len)
	{
		byte[] copy = new byte[len];
		// Copied chunks start at offset 0, so each AMFObjChunk's len equals its array length.
		System.arraycopy(buffer, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int len)
	{
		// addChunk does not move the level, so callers must add the same length here.
		byteContainerLevel += len;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// A level past size also counts as full, and with size 0 an empty container is already
		// full.
		return byteContainerLevel >= size;
	}

	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		// A new list is assigned rather than clearing the old one, so a list taken earlier from
		// getChunks keeps its chunks.
		chunks = new ArrayList<AMFObjChunk>();
	}
}
