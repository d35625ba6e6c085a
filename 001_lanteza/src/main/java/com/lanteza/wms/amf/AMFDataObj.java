/*
 * Keeps named AMF values in a map, plus a list that records the order in which names were first
 * added. It reads and writes them as an AMF0 object (optionally typed by class name) or as an AMF3
 * object with traits. Typed getters convert items through AMFDataItem and return null, 0 or false
 * when a member is missing or is not an item. Nested values go through
 * AMFData.deserializeInnerObject with the same context, and the object registers itself before
 * reading its members so they can refer back to it.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * AMF object: named members in the order they were put
 */
public class AMFDataObj extends AMFData implements IAMFDataObj
{
	/*
	 * AMF3 traits: class name, sealed member names, dynamic flag
	 */
	static class Traits
	{
		String className = "";
		List<String> names = new ArrayList<String>();
		boolean dynamic = false;
		boolean externalizable = false;
	}

	protected Map<String, AMFData> members = new HashMap<String, AMFData>();
	protected List<String> order = new ArrayList<String>();
	protected String className = null;

	public AMFDataObj()
	{
		type = DATA_TYPE_OBJECT;
	}

	public Object getValue()
	{
		return members;
	}

	public int size()
	{
		return order.size();
	}

	public boolean containsKey(String name)
	{
		return members.containsKey(name);
	}

	public List<String> getKeys()
	{
		// A copy, so callers cannot change the member order.
		return new ArrayList<String>(order);
	}

	public String getKey(int index)
	{
		return (index >= 0 && index < order.size()) ? order.get(index) : null;
	}

	public AMFData get(String name)
	{
		return members.get(name);
	}

	public AMFData get(int index)
	{
		String key = getKey(index);
		return key == null ? null : members.get(key);
	}

	public AMFDataObj getObject(String name)
	{
		AMFData data = members.get(name);
		return (data instanceof AMFDataObj) ? (AMFDataObj)data : null;
	}

	public String getString(String name)
	{
		AMFData data = members.get(name);
		// Converts through AMFDataItem.toString, so a number 5.0 comes back as "5".
		return (data instanceof AMFDataItem) ? data.toString() : null;
	}

	public int getInt(String name)
	{
		AMFData data = members.get(name);
		return (data instanceof AMFDataItem) ? ((AMFDataItem)data).intValue() : 0;
	}

	public long getLong(String name)
	{
		AMFData data = members.get(name);
		return (data instanceof AMFDataItem) ? ((AMFDataItem)data).longValue() : 0;
	}

	public double getDouble(String name)
	{
		AMFData data = members.get(name);
		return (data instanceof AMFDataItem) ? ((AMFDataItem)data).doubleValue() : 0;
	}

	public boolean getBoolean(String name)
	{
		AMFData data = members.get(name);
		return (data instanceof AMFDataItem) ? ((AMFDataItem)data).booleanValue() : false;
	}

	public void put(String name, AMFData data)
	{
		// Replacing an existing name keeps its original position; only a new name is appended.
		if (members.put(name, data) == null)
			order.add(name);
	}

	public void put(String name, String value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, double value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, boolean value)
	{
		put(name, new AMFDataItem(value));
	}

	public void put(String name, Date value)
	{
		put(name, new AMFDataItem(value));
	}

	public AMFData remove(String name)
	{
		// Removes the first occurrence of the name from the order list.
		order.remove(name);
		return members.remove(name);
	}

	/*
	 * AMF0: the object end marker follows an empty name
	 */
	public boolean isObjEnd(ByteBuffer inBuffer, AMFDataContextDeserialize context)
	{
		if (inBuffer.hasRemaining() && inBuffer.get(inBuffer.position()) == 9)
		{
			// The 0x09 is consumed only when present, so an empty name not followed by it is read
			// as an ordinary member.
			inBuffer.get();
			return true;
		}
		return false;
	}

	public void deserialize(ByteBuffer inBuffer, AMFDataContextDeserialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				context.addObject(this);
				// Stops at the end marker, or when fewer than 3 bytes remain, the size of the 00
				// 00 09 end sequence.
				while (inBuffer.remaining() >= 3)
				{
					int len = inBuffer.getShort() & 0xFFFF;
					if (len == 0 && isObjEnd(inBuffer, context))
						break;
					String name = AMF3Utils.readUTF8(inBuffer, len);
					AMFData value = AMFData.deserializeInnerObject(inBuffer, context);
					if (value != null)
						put(name, value);
				}
				return;
			}

			int value = context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(inBuffer);
			Traits traits;
			// Header bits: 0x02 set means inline traits, otherwise value >> 2 indexes the traits
			// table; 0x04 marks externalizable, 0x08 dynamic, and value >> 4 is the sealed name
			// count. Example: 0x0B gives new dynamic traits with no sealed names.
			if ((value & 0x02) == 0)
				traits = context.getTraits(value >> 2);
			else
			{
				traits = new Traits();
				traits.externalizable = (value & 0x04) != 0;
				traits.dynamic = (value & 0x08) != 0;
				traits.className = AMF3Utils.deserializeString(inBuffer, context);
				for (int i = 0; i < (value >> 4); i++)
					traits.names.add(AMF3Utils.deserializeString(inBuffer, context));
				// Traits and objects are indexed in separate tables.
				context.addTraits(traits);
			}
			context.addObject(this);
			// An unknown traits reference or an externalizable class is logged, and the method
			// returns with no members read.
			if (traits == null || traits.externalizable)
			{
				WMSLoggerFactory.getLogger(AMFDataObj.class).error(traits == null ? "" : traits.className);
				return;
			}
			if (traits.className.length() > 0)
				className = traits.className;
			// Sealed values come in traits order with no names on the wire; dynamic ones follow as
			// name/value pairs until an empty name.
			for (String name : traits.names)
			{
				AMFData data = AMFData.deserializeInnerObject(inBuffer, context);
				if (data != null)
					put(name, data);
			}
			while (traits.dynamic)
			{
				String name = AMF3Utils.deserializeString(inBuffer, context);
				if (name.length() == 0)
					break;
				AMFData data = AMFData.deserializeInnerObject(inBuffer, context);
				if (data != null)
					put(name, data);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("", e);
		}
	}

	public void serialize(DataOutputStream outStream, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				// Typed objects use marker 16 with the class name; plain ones use marker 3.
				if (className != null)
				{
					outStream.write(16);
					writeUTF8(outStream, className);
				}
				else
					outStream.write(3);
				for (String key : order)
				{
					writeUTF8(outStream, key);
					// Members are written in insertion order, each with its own marker, followed
					// by the 00 00 09 end sequence.
					members.get(key).serialize(outStream, context);
				}
				outStream.writeShort(0);
				outStream.write(9);
				return;
			}

			outStream.write(10);
			int ref = context.getObjectReference(this);
			if (ref >= 0)
			{
				AMF3Utils.serializeInt(outStream, ref << 1);
				return;
			}
			AMF3Utils.serializeInt(outStream, 0x0B); // inline, inline traits, dynamic, no sealed members
			context.writeString(outStream, className == null ? "" : className);
			// Every member is sent as a dynamic name/value pair, so the traits never list sealed
			// names and an empty string ends the object.
			for (String key : order)
			{
				context.writeString(outStream, key);
				members.get(key).serialize(outStream, context);
			}
			AMF3Utils.serializeZeroLengthString(outStream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataObj.class).error("", e);
		}
	}

	private static void writeUTF8(DataOutputStream outStream, String str) throws Exception
	{
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		// Names are limited to a 16-bit byte length, as in AMF0.
		outStream.writeShort(bytes.length);
		outStream.write(bytes);
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer("{");
		for (int i = 0; i < order.size(); i++)
		{
			String key = order.get(i);
			if (i > 0)
				sb.append(", ");
			sb.append(key + ": " + members.get(key));
		}
		sb.append("}");
		return sb.toString();
	}
}
