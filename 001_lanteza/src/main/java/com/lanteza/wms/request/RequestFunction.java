/*
 * Header values come in through setters and the body through addData. getMessage parses the body
 * as AMF and caches the result until more data arrives.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

/*
 * One RTMP message read from a client or a net connection: its header values and its body, which may
 * arrive over several chunks (partial until size bytes are in)
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = new byte[0];
	private int dataLen = 0;
	private AMFDataList message = null;

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSize()
	{
		return size;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getSrc()
	{
		return src;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void addData(byte[] buffer, int offset, int len)
	{
		// Grows to the declared size at once: a size of 300 and a first chunk of 128 allocate 300,
		// so later chunks fit. Bytes past size grow the array to just what is needed.
		if (dataLen + len > data.length)
		{
			byte[] newData = new byte[Math.max(size, dataLen + len)];
			System.arraycopy(data, 0, newData, 0, dataLen);
			data = newData;
		}
		System.arraycopy(buffer, offset, data, dataLen, len);
		dataLen += len;
		// New bytes make any parsed message stale.
		message = null;
	}

	public boolean isPartial()
	{
		// With a size of 0, the message is never partial.
		return dataLen < size;
	}

	public byte[] getData()
	{
		// The internal array is returned when it is exactly full, so callers share it; otherwise a
		// trimmed copy is returned.
		if (dataLen == data.length)
			return data;
		byte[] ret = new byte[dataLen];
		System.arraycopy(data, 0, ret, 0, dataLen);
		return ret;
	}

	// AMF3 commands and data (17, 15) start with a format byte before the AMF0 values
	public AMFDataList getMessage()
	{
		if (message == null)
		{
			int offset = 0;
			if ((type == 17 || type == 15) && dataLen > 0 && data[0] == 0)
				offset = 1;
			message = new AMFDataList(data, offset, dataLen - offset);
		}
		return message;
	}
}
