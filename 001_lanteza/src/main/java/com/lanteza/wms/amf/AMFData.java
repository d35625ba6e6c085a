/*
 * Defines the common shape of AMF values and deserializeInnerObject, the single reader that takes
 * one marker and its body in AMF0 or AMF3 according to the context's current encoding. Subclasses
 * read and write their own bodies and call back into it for nested values, sharing one context so
 * the reference tables stay in step. The convenience serialize and deserialize overloads each
 * build a fresh context, so references never span separate calls. triggerAMF3Switch walks a value
 * tree looking for byte arrays.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Date;

/*
 * base of the AMF values; the type is the AMF0 marker of the value
 */
public abstract class AMFData
{
	public static final int DATA_TYPE_NUMBER = 0;
	public static final int DATA_TYPE_BOOLEAN = 1;
	public static final int DATA_TYPE_STRING = 2;
	public static final int DATA_TYPE_OBJECT = 3;
	public static final int DATA_TYPE_NULL = 5;
	public static final int DATA_TYPE_UNDEFINED = 6;
	public static final int DATA_TYPE_MIXED_ARRAY = 8;
	public static final int DATA_TYPE_ARRAY = 10;
	public static final int DATA_TYPE_DATE = 11;
	public static final int DATA_TYPE_XML = 15;
	public static final int DATA_TYPE_BYTEARRAY = 33;
	public static final int DATA_TYPE_AMF3_XML = 34;

	protected int type;

	public int getType()
	{
		return type;
	}

	public abstract Object getValue();

	public abstract void deserialize(ByteBuffer inBuffer, AMFDataContextDeserialize context);

	public abstract void serialize(DataOutputStream outStream, AMFDataContextSerialize context);

	public void deserialize(ByteBuffer inBuffer)
	{
		deserialize(inBuffer, createContextDeserialize());
	}

	public void serialize(DataOutputStream outStream)
	{
		serialize(outStream, createContextSerialize(0));
	}

	/**
	 * encodingType is stored only as the target encoding; the context's object encoding starts at
	 * AMF0 either way.
	 */
	public void serialize(DataOutputStream outStream, int encodingType)
	{
		serialize(outStream, createContextSerialize(encodingType));
	}

	public byte[] serialize()
	{
		return serialize(createContextSerialize(0));
	}

	public byte[] serialize(int encodingType)
	{
		return serialize(createContextSerialize(encodingType));
	}

	public byte[] serialize(AMFDataContextSerialize context)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		serialize(new DataOutputStream(out), context);
		return out.toByteArray();
	}

	public static AMFDataContextSerialize createContextSerialize(int encodingType)
	{
		AMFDataContextSerialize context = new AMFDataContextSerialize();
		context.setTargetEncoding(encodingType);
		return context;
	}

	public static AMFDataContextDeserialize createContextDeserialize()
	{
		return new AMFDataContextDeserialize();
	}

	/*
	 * true when the value can only be written in AMF3 (a byte array, also inside an object or array)
	 */
	public static boolean triggerAMF3Switch(AMFData item)
	{
		if (item == null)
			return false;
		if (item.getType() == DATA_TYPE_BYTEARRAY)
			return true;
		if (item instanceof AMFDataObj)
		{
			AMFDataObj obj = (AMFDataObj)item;
			// Depth-first over members in insertion order; the first byte array found ends the
			// search.
			for (String key : obj.order)
			{
				if (triggerAMF3Switch(obj.members.get(key)))
					return true;
			}
		}
		else if (item instanceof AMFDataArray)
		{
			AMFDataArray array = (AMFDataArray)item;
			for (int i = 0; i < array.size(); i++)
			{
				if (triggerAMF3Switch(array.get(i)))
					return true;
			}
		}
		return false;
	}

	/*
	 * reads one value (marker and body) in the current encoding of the context
	 */
	public static AMFData deserializeInnerObject(ByteBuffer inBuffer, AMFDataContextDeserialize context)
	{
		// An exhausted buffer yields null rather than an exception, so callers must handle a null
		// value.
		if (!inBuffer.hasRemaining())
			return null;
		int marker = inBuffer.get() & 0xFF;
		if (context.isAMF0())
		{
			switch (marker)
			{
				case 0:
					return new AMFDataItem(inBuffer.getDouble());
				case 1:
					return new AMFDataItem(inBuffer.get() != 0);
				case 2:
					// Lengths are unsigned: marker 2 carries a 16-bit length and marker 12 (long
					// string) a 32-bit one, both over UTF-8 bytes.
					return new AMFDataItem(AMF3Utils.readUTF8(inBuffer, inBuffer.getShort() & 0xFFFF));
				case 12:
					return new AMFDataItem(AMF3Utils.readUTF8(inBuffer, inBuffer.getInt()));
				case 15:
				{
					AMFDataItem item = new AMFDataItem(AMF3Utils.readUTF8(inBuffer, inBuffer.getInt()));
					item.type = DATA_TYPE_XML;
					return item;
				}
				case 3:
				case 16:
				{
					AMFDataObj obj = new AMFDataObj();
					// Marker 16 is a typed object: its class name comes before the same member
					// list that marker 3 has.
					if (marker == 16)
						obj.className = AMF3Utils.readUTF8(inBuffer, inBuffer.getShort() & 0xFFFF);
					obj.deserialize(inBuffer, context);
					return obj;
				}
				case 5:
					return new AMFDataItem();
				case 6:
				{
					AMFDataItem item = new AMFDataItem();
					item.type = DATA_TYPE_UNDEFINED;
					return item;
				}
				case 7:
					// AMF0 references index objects and arrays in the order they registered
					// themselves, which each does before reading its members, so a member can
					// refer to its enclosing object; an out-of-range index yields null.
					return context.getObject(inBuffer.getShort() & 0xFFFF);
				case 8:
					return new AMFDataMixedArray(inBuffer, context);
				case 10:
					return new AMFDataArray(inBuffer, context);
				case 11:
				{
					double time = inBuffer.getDouble();
					inBuffer.getShort(); // time zone, not used
					// Milliseconds arrive as a double and are truncated to long.
					return new AMFDataItem(new Date((long)time));
				}
				case 17:
				{
					// the switch covers the one value that follows
					context.setObjectEncoding(3);
					AMFData data = deserializeInnerObject(inBuffer, context);
					context.setObjectEncoding(0);
					return data;
				}
				default:
					// Unknown markers are logged by number and read as null; AMFDataObj drops null
					// members, while AMFDataArray keeps them.
					WMSLoggerFactory.getLogger(AMFData.class).error("" + marker);
					return null;
			}
		}

		switch (marker)
		{
			case 0:
			{
				AMFDataItem item = new AMFDataItem();
				item.type = DATA_TYPE_UNDEFINED;
				return item;
			}
			case 1:
				return new AMFDataItem();
			case 2:
				return new AMFDataItem(false);
			case 3:
				return new AMFDataItem(true);
			case 4:
			{
				int value = AMF3Utils.deserializeInt(inBuffer);
				// Example: -1 arrives as 0x1FFFFFFF; bit 28 is set, so OR with 0xE0000000 gives
				// back -1.
				if ((value & 0x10000000) != 0)
					value |= 0xE0000000; // 29 bit signed
				return new AMFDataItem((double)value);
			}
			case 5:
				return new AMFDataItem(inBuffer.getDouble());
			case 6:
				return new AMFDataItem(AMF3Utils.deserializeString(inBuffer, context));
			case 7:
			case 11:
			{
				int value = AMF3Utils.deserializeInt(inBuffer);
				// For AMF3 complex values, a U29 low bit of 0 means a reference, with value >> 1
				// indexing the AMF3 object table; a low bit of 1 means inline, with the length or
				// count in value >> 1.
				if ((value & 0x01) == 0)
					return context.getObject(value >> 1);
				AMFDataItem item = new AMFDataItem(AMF3Utils.readUTF8(inBuffer, value >> 1));
				item.type = (marker == 7) ? DATA_TYPE_XML : DATA_TYPE_AMF3_XML;
				// Inline XML, dates and byte arrays join the object table, not the string table,
				// so later references can point back at them.
				context.addObject(item);
				return item;
			}
			case 8:
			{
				int value = AMF3Utils.deserializeInt(inBuffer);
				if ((value & 0x01) == 0)
					return context.getObject(value >> 1);
				AMFDataItem item = new AMFDataItem(new Date((long)inBuffer.getDouble()));
				context.addObject(item);
				return item;
			}
			case 9:
			{
				int value = AMF3Utils.deserializeInt(inBuffer);
				if ((value & 0x01) == 0)
					return context.getObject(value >> 1);
				// The header is already consumed, so it is parked in the context for the array
				// reader to take instead of reading it again.
				context.setIntData(value);
				// an empty first key means a dense array only
				if (inBuffer.hasRemaining() && inBuffer.get(inBuffer.position()) == 0x01)
					return new AMFDataArray(inBuffer, context);
				return new AMFDataMixedArray(inBuffer, context);
			}
			case 10:
			{
				int value = AMF3Utils.deserializeInt(inBuffer);
				if ((value & 0x01) == 0)
					return context.getObject(value >> 1);
				context.setIntData(value);
				AMFDataObj obj = new AMFDataObj();
				obj.deserialize(inBuffer, context);
				return obj;
			}
			case 12:
			{
				int value = AMF3Utils.deserializeInt(inBuffer);
				if ((value & 0x01) == 0)
					return context.getObject(value >> 1);
				byte[] bytes = new byte[value >> 1];
				inBuffer.get(bytes);
				AMFDataByteArray array = new AMFDataByteArray(bytes);
				context.addObject(array);
				return array;
			}
			default:
				WMSLoggerFactory.getLogger(AMFData.class).error("" + marker);
				return null;
		}
	}
}
