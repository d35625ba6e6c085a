/*
 * Holds an ordered list of AMF values and reads or writes it as an AMF0 strict array (marker 10
 * and a 32-bit count) or as an AMF3 array (marker 9 and a U29 count header). It registers itself
 * in the context's object table so that nested references resolve.
 */
package com.lanteza.wms.amf;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/*
 * AMF0 strict array / AMF3 dense array
 */
public class AMFDataArray extends AMFData
{
	private List<AMFData> items = new ArrayList<AMFData>();

	public AMFDataArray()
	{
		type = DATA_TYPE_ARRAY;
	}

	public AMFDataArray(ByteBuffer inBuffer, AMFDataContextDeserialize context)
	{
		type = DATA_TYPE_ARRAY;
		deserialize(inBuffer, context);
	}

	public Object getValue()
	{
		return items;
	}

	public int size()
	{
		return items.size();
	}

	public void add(AMFData item)
	{
		items.add(item);
	}

	public AMFData get(int index)
	{
		// Out-of-range indexes give null instead of throwing.
		return (index >= 0 && index < items.size()) ? items.get(index) : null;
	}

	public AMFData remove(int index)
	{
		return (index >= 0 && index < items.size()) ? items.remove(index) : null;
	}

	public void deserialize(ByteBuffer inBuffer, AMFDataContextDeserialize context)
	{
		try
		{
			int count;
			if (context.isAMF0())
			{
				context.addObject(this);
				count = inBuffer.getInt();
			}
			else
			{
				// The count is header >> 1; example: header 5 means 2 dense items. Any AMF3
				// associative name/value pairs before the dense part are read and dropped.
				count = (context.isIntData() ? context.clearIntData() : AMF3Utils.deserializeInt(inBuffer)) >> 1;
				context.addObject(this);
				while (AMF3Utils.deserializeString(inBuffer, context).length() > 0)
					AMFData.deserializeInnerObject(inBuffer, context);
			}
			for (int i = 0; i < count; i++)
				items.add(AMFData.deserializeInnerObject(inBuffer, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("", e);
		}
	}

	public void serialize(DataOutputStream outStream, AMFDataContextSerialize context)
	{
		try
		{
			if (context.isAMF0())
			{
				outStream.write(10);
				outStream.writeInt(items.size());
			}
			else
			{
				outStream.write(9);
				int ref = context.getObjectReference(this);
				if (ref >= 0)
				{
					AMF3Utils.serializeInt(outStream, ref << 1);
					return;
				}
				// Example: 2 items give header (2 << 1) | 1 = 5; the empty string that follows
				// says there is no associative part.
				AMF3Utils.serializeInt(outStream, (items.size() << 1) | 0x01);
				AMF3Utils.serializeZeroLengthString(outStream);
			}
			for (AMFData item : items)
			{
				// Null entries, such as those left by unreadable values, are written as AMF null.
				if (item == null)
					item = new AMFDataItem();
				item.serialize(outStream, context);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AMFDataArray.class).error("", e);
		}
	}

	public String toString()
	{
		return items.toString();
	}
}
