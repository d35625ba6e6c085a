/*
 * A message body is assembled in a growable array, and filled marks the furthest byte written.
 * getMissing is size minus filled, so a packet is complete when it returns 0. Clones share or copy
 * the body. serializePacket and deserializePacket turn the header fields and body into a flat byte
 * layout and back.
 */
package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/*
 * one RTMP message: header fields (type, stream id, size, timecodes) and its body,
 * which is filled chunk by chunk until nothing is missing
 */
public class AMFPacket
{
	private int type = 0;
	private int src = 0;
	private int size = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private long seq = 0;
	private byte[] data = new byte[0];
	/**
	 * Highest end offset written so far, not a byte count; writing an earlier range never lowers
	 * it.
	 */
	private int filled = 0;
	private Map<String, IAMFPacketExtraData> extraData = null;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	public AMFPacket clone()
	{
		return clone(false);
	}

	/*
	 * a packet with the same header fields; the body is shared unless copyData
	 */
	public AMFPacket clone(boolean copyData)
	{
		AMFPacket packet = new AMFPacket();
		packet.type = type;
		packet.src = src;
		packet.size = size;
		// Without copyData both packets use one array, so a write through either is seen by the
		// other; the extra-data map is copied shallowly.
		packet.data = copyData ? data.clone() : data;
		packet.filled = filled;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		packet.extraData = extraDataClone(extraData);
		return packet;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		// The array only grows, so setSize(4) on a 10-byte array keeps all 10 bytes and only size
		// changes.
		if (size > data.length)
		{
			byte[] newData = new byte[size];
			System.arraycopy(data, 0, newData, 0, data.length);
			data = newData;
		}
		this.size = size;
	}

	public void truncatePacket(int size)
	{
		// Only shrinks: a size at or above the current one is ignored, and the array is kept.
		if (size < this.size)
		{
			this.size = size;
			if (filled > size)
				filled = size;
		}
	}

	public int getMissing()
	{
		return size - filled;
	}

	/*
	 * appends bytes to the body; returns what is still missing
	 */
	public int addData(byte[] b, int o, int l)
	{
		return addDataEx(b, o, filled, l);
	}

	/*
	 * copies l bytes from b[o] into the body at offset dest; returns what is still missing
	 */
	public int addDataEx(byte[] b, int o, int dest, int l)
	{
		// Writing past the array grows it and raises size. Example: size 10, filled 0,
		// addDataEx(b, 0, 8, 4) calls setSize(12), filled becomes 12, and 0 is returned.
		if (dest + l > data.length)
			setSize(dest + l);
		// With a null source or l of 0 nothing is copied, but filled still moves to dest + l.
		if (b != null && l > 0)
			System.arraycopy(b, o, data, dest, l);
		if (dest + l > filled)
			filled = dest + l;
		return getMissing();
	}

	public byte[] getData()
	{
		return data;
	}

	public ByteBuffer getDataBuffer()
	{
		// The buffer is limited to size, so a longer array's tail stays out of view.
		return ByteBuffer.wrap(data, 0, size);
	}

	public void setDataBuffer(ByteBuffer dataBuffer)
	{
		byte[] bytes = new byte[dataBuffer.remaining()];
		// Reads through a duplicate, so the caller's buffer position does not move; only the
		// remaining bytes are taken.
		dataBuffer.duplicate().get(bytes);
		setDataBuffer(bytes);
	}

	public void setDataBuffer(byte[] dataArray)
	{
		// The array is taken without copying, and filled equal to size marks the packet complete.
		data = dataArray;
		size = dataArray.length;
		filled = size;
	}

	public int getFirstByte()
	{
		// Masking gives 0 to 255; an empty body gives 0.
		return size > 0 ? (data[0] & 0xFF) : 0;
	}

	public int getSecondByte()
	{
		return size > 1 ? (data[1] & 0xFF) : 0;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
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

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public boolean isExtraData()
	{
		return extraData != null && extraData.size() > 0;
	}

	public void putAllExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		if (extraData == null)
			return;
		if (this.extraData == null)
			this.extraData = new HashMap<String, IAMFPacketExtraData>();
		// Entries are copied in, and a key already present is replaced.
		this.extraData.putAll(extraData);
	}

	public Map<String, IAMFPacketExtraData> extraDataClone()
	{
		return extraDataClone(extraData);
	}

	public static Map<String, IAMFPacketExtraData> extraDataClone(Map<String, IAMFPacketExtraData> extraData)
	{
		// New map with the same entries; the values themselves are shared.
		return extraData == null ? null : new HashMap<String, IAMFPacketExtraData>(extraData);
	}

	/*
	 * header fields and body in one byte array (read back by deserializePacket)
	 */
	public byte[] serializePacket()
	{
		try
		{
			// 33 is the header length: 1 type byte, 4 for src, 8 each for timecode, absTimecode
			// and seq, and 4 for size.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream(size + 33);
			DataOutputStream out = new DataOutputStream(bytes);
			// Only the low byte of type is written; deserializePacket reads it back as 0 to 255.
			out.write(type);
			out.writeInt(src);
			out.writeLong(timecode);
			out.writeLong(absTimecode);
			out.writeLong(seq);
			out.writeInt(size);
			out.write(data, 0, size);
			return bytes.toByteArray();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static AMFPacket deserializePacket(byte[] bytes)
	{
		ByteBuffer in = ByteBuffer.wrap(bytes);
		// Fields are read in exactly the order serializePacket writes them.
		int type = in.get() & 0xFF;
		int src = in.getInt();
		long timecode = in.getLong();
		long absTimecode = in.getLong();
		long seq = in.getLong();
		int size = in.getInt();
		AMFPacket packet = new AMFPacket(type, src, size);
		in.get(packet.data, 0, size);
		// Extra data is not part of the serialized form, so a deserialized packet has none.
		packet.filled = size;
		packet.setTimecodes(timecode, absTimecode);
		packet.seq = seq;
		return packet;
	}
}
