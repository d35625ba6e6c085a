/*
 * Wraps raw bytes as an AMF3 byte array: marker 12, a U29 length header, then the bytes.
 * deserialize replaces the bytes only when the next value read is itself a byte array.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;

/*
 * AMF3 byte array; in an AMF0 stream it is written after the AMF3 switch marker
 */
public class AMFDataByteArray extends AMFData
{
	private byte[] bytes = new byte[0];

	public AMFDataByteArray(byte[] bytes)
	{
		type = DATA_TYPE_BYTEARRAY;
		this.bytes = bytes;
	}

	public Object getValue()
	{
		return bytes;
	}

	public void deserialize(ByteBuffer inBuffer, AMFDataContextDeserialize context)
	{
		AMFData data = AMFData.deserializeInnerObject(inBuffer, context);
		if (data instanceof AMFDataByteArray)
			bytes = ((AMFDataByteArray)data).bytes;
	}

	public void serialize(DataOutputStream outStream, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
				outStream.write(17);
			outStream.write(12);
			// In AMF0 the object table is bypassed, so the bytes always go inline after the 17
			// switch marker.
			int ref = context.isAMF0() ? -1 : context.getObjectReference(this);
			if (ref >= 0)
			{
				AMF3Utils.serializeInt(outStream, ref << 1);
				return;
			}
			// Example: 3 bytes give header (3 << 1) | 1 = 7.
			AMF3Utils.serializeInt(outStream, (bytes.length << 1) | 0x01);
			outStream.write(bytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataByteArray.class).error("", e);
		}
	}

	public String toString()
	{
		return "" + bytes.length;
	}
}
