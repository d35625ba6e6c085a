/*
 * Stores one scalar AMF value as an Object whose class follows type (Double, Boolean, String,
 * Date, byte[] or null), converts it to Java primitives on demand, and writes it in AMF0 or AMF3
 * according to the context. Reading delegates to deserializeInnerObject and copies the result, so
 * the marker decides the type. Numeric conversions never throw: text that does not parse falls
 * back to zero.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/*
 * a single AMF value: number, boolean, string, date, xml, null or undefined
 */
public class AMFDataItem extends AMFData
{
	private Object value = null;

	public AMFDataItem()
	{
		type = DATA_TYPE_NULL;
	}

	public AMFDataItem(String value)
	{
		type = (value == null) ? DATA_TYPE_NULL : DATA_TYPE_STRING;
		this.value = value;
	}

	public AMFDataItem(double value)
	{
		type = DATA_TYPE_NUMBER;
		this.value = Double.valueOf(value);
	}

	public AMFDataItem(boolean value)
	{
		type = DATA_TYPE_BOOLEAN;
		this.value = Boolean.valueOf(value);
	}

	public AMFDataItem(Date value)
	{
		type = (value == null) ? DATA_TYPE_NULL : DATA_TYPE_DATE;
		this.value = value;
	}

	/*
	 * bytes: written as an AMF3 byte array
	 */
	public AMFDataItem(byte[] value)
	{
		type = (value == null) ? DATA_TYPE_NULL : DATA_TYPE_BYTEARRAY;
		this.value = value;
	}

	public Object getValue()
	{
		return value;
	}

	public double doubleValue()
	{
		if (value instanceof Number)
			return ((Number)value).doubleValue();
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue() ? 1 : 0;
		// Dates convert to epoch milliseconds.
		if (value instanceof Date)
			return ((Date)value).getTime();
		if (value instanceof String)
		{
			try
			{
				return Double.parseDouble(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		// Null, byte arrays and text that does not parse all read as 0.
		return 0;
	}

	public long longValue()
	{
		if (value instanceof String)
		{
			try
			{
				// Parsing as a long first keeps every digit of large integers that a double would
				// round; text such as "1.5" falls through to doubleValue and truncates to 1.
				return Long.parseLong(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return (long)doubleValue();
	}

	public int intValue()
	{
		// Narrowing keeps only the low 32 bits, so 4294967297 becomes 1.
		return (int)longValue();
	}

	public float floatValue()
	{
		return (float)doubleValue();
	}

	public short shortValue()
	{
		return (short)longValue();
	}

	public byte byteValue()
	{
		return (byte)longValue();
	}

	public boolean booleanValue()
	{
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof String)
			return Boolean.parseBoolean(((String)value).trim());
		return doubleValue() != 0;
	}

	public void deserialize(ByteBuffer inBuffer, AMFDataContextDeserialize context)
	{
		AMFData data = AMFData.deserializeInnerObject(inBuffer, context);
		// Anything other than an item, such as an object, leaves this item unchanged.
		if (data instanceof AMFDataItem)
		{
			type = data.type;
			value = ((AMFDataItem)data).value;
		}
	}

	public void serialize(DataOutputStream outStream, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
				serializeAMF0(outStream);
			else
				serializeAMF3(outStream, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataItem.class).error("", e);
		}
	}

	private void serializeAMF0(DataOutputStream outStream) throws Exception
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
				outStream.write(0);
				outStream.writeDouble(doubleValue());
				break;
			case DATA_TYPE_BOOLEAN:
				outStream.write(1);
				outStream.write(booleanValue() ? 1 : 0);
				break;
			case DATA_TYPE_STRING:
			{
				byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
				// Above 65535 UTF-8 bytes, the long string marker 12 with a 32-bit length is used
				// instead.
				if (bytes.length > 0xFFFF)
				{
					outStream.write(12);
					outStream.writeInt(bytes.length);
				}
				else
				{
					outStream.write(2);
					outStream.writeShort(bytes.length);
				}
				outStream.write(bytes);
				break;
			}
			case DATA_TYPE_XML:
			case DATA_TYPE_AMF3_XML:
			{
				byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
				outStream.write(15);
				outStream.writeInt(bytes.length);
				outStream.write(bytes);
				break;
			}
			case DATA_TYPE_DATE:
				outStream.write(11);
				outStream.writeDouble(((Date)value).getTime());
				// The time zone field is written as zero.
				outStream.writeShort(0);
				break;
			case DATA_TYPE_UNDEFINED:
				outStream.write(6);
				break;
			case DATA_TYPE_BYTEARRAY:
				outStream.write(17);
				// The body uses a fresh context, so it never refers to AMF3 values written
				// elsewhere.
				serializeAMF3(outStream, AMFData.createContextSerialize(3));
				break;
			default:
				outStream.write(5);
				break;
		}
	}

	private void serializeAMF3(DataOutputStream outStream, AMFDataContextSerialize context) throws Exception
	{
		switch (type)
		{
			case DATA_TYPE_NUMBER:
			{
				double d = doubleValue();
				// Whole values from -268435456 to 268435455 go as marker 4 with a U29. Anything
				// else goes as an 8-byte double, and so does negative zero (where 1 / d is
				// -Infinity), so its sign survives.
				if (d == Math.rint(d) && d >= -0x10000000 && d <= 0x0FFFFFFF && !(d == 0 && 1 / d < 0))
				{
					outStream.write(4);
					AMF3Utils.serializeInt(outStream, (int)d);
				}
				else
				{
					outStream.write(5);
					outStream.writeDouble(d);
				}
				break;
			}
			case DATA_TYPE_BOOLEAN:
				outStream.write(booleanValue() ? 3 : 2);
				break;
			case DATA_TYPE_STRING:
				outStream.write(6);
				context.writeString(outStream, (String)value);
				break;
			case DATA_TYPE_XML:
			case DATA_TYPE_AMF3_XML:
			case DATA_TYPE_DATE:
			{
				// Markers: 8 for a date, 7 for an XML document, 11 for AMF3 XML.
				outStream.write(type == DATA_TYPE_DATE ? 8 : (type == DATA_TYPE_XML ? 7 : 11));
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(outStream, ref << 1);
					break;
				}
				if (type == DATA_TYPE_DATE)
				{
					// A date's header is only the inline flag 0x01, followed by the milliseconds
					// as a double.
					AMF3Utils.serializeInt(outStream, 0x01);
					outStream.writeDouble(((Date)value).getTime());
				}
				else
				{
					byte[] bytes = ((String)value).getBytes(StandardCharsets.UTF_8);
					AMF3Utils.serializeInt(outStream, (bytes.length << 1) | 0x01);
					outStream.write(bytes);
				}
				break;
			}
			case DATA_TYPE_UNDEFINED:
				outStream.write(0);
				break;
			case DATA_TYPE_BYTEARRAY:
			{
				outStream.write(12);
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(outStream, ref << 1);
					break;
				}
				byte[] bytes = (byte[])value;
				AMF3Utils.serializeInt(outStream, (bytes.length << 1) | 0x01);
				outStream.write(bytes);
				break;
			}
			default:
				// Null, and any unknown type, is written as AMF3 null.
				outStream.write(1);
				break;
		}
	}

	public String toString()
	{
		if (value == null)
			return null;
		if (type == DATA_TYPE_NUMBER)
		{
			double d = doubleValue();
			// Whole numbers below 1e15 in size print without a fraction: 5.0 gives "5", while 2.5
			// stays "2.5".
			if (d == Math.rint(d) && !Double.isInfinite(d) && Math.abs(d) < 1e15)
				return Long.toString((long)d);
		}
		return value.toString();
	}
}
