/*
 * Holds an ordered list of AMF values that are read and written back to back, with no count or
 * terminator of their own. Reading calls AMFData.deserializeInnerObject until the buffer is empty,
 * sharing one context and resetting its object encoding to 0 after each item. Writing walks the
 * same list and writes byte 17 before any item for which triggerAMF3Switch is true, if the
 * context's object encoding is below its target, then resets the encoding to 0. The typed add and
 * set overloads wrap values in AMFDataItem, and the typed getters cast back, returning 0, false or
 * null for indexes past the end.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AMFDataList extends AMFData
{
    /**
     * Wire order of the values; getValue returns this same list, so changes made through it show
     * up in later serialization.
     */
    private List<AMFData> items = new ArrayList<AMFData>();

    public AMFDataList()
    {
    	// Every constructor sets type code 10 before any parsing.
    	type = 10;
    }
    
    public AMFDataList(byte[] inBytes)
    {
    	type = 10;
    	ByteBuffer inBuffer = ByteBuffer.wrap(inBytes);
    	deserialize(inBuffer);
    }
    
    public AMFDataList(byte[] inBytes, int offset, int len)
    {
    	type = 10;
    	// The wrapped buffer starts at offset with its limit at offset+len, so parsing stops there
    	// even if the array is longer.
    	ByteBuffer inBuffer = ByteBuffer.wrap(inBytes, offset, len);
    	deserialize(inBuffer);
    }
    
    public AMFDataList(ByteBuffer inBuffer)
    {
    	type = 10;
    	deserialize(inBuffer);
    }
    
    public AMFDataList(ByteBuffer inBuffer, AMFDataContextDeserialize context)
    {
    	type = 10;
    	deserialize(inBuffer,context);
    }
    
    public AMFData remove(int offset) {
		// Only the upper bound is checked; a negative offset reaches List.remove and throws
		// IndexOutOfBoundsException.
		if (offset < items.size()) {
			return items.remove(offset);
		}
		return null;
	}
    
    public int size()
    {
    	return items.size();
    }
    
    public void add(AMFData item)
    {
    	items.add(item);
    }

    public void add(String item)
    {
    	items.add(new AMFDataItem(item));
    }
    
    public void add(double item)
    {
    	items.add(new AMFDataItem(item));
    }
    
    public void add(int item)
    {
    	items.add(new AMFDataItem(item));
    }
    
    public void add(long item)
    {
    	items.add(new AMFDataItem(item));
    }
    
    public void add(Date item)
    {
    	items.add(new AMFDataItem(item));
    }
    
    public void add(boolean item)
    {
    	items.add(new AMFDataItem(item));
    }
    
    public void add(int index, AMFData item)
    {
    	// Delegates to ArrayList.add, which throws if index is greater than size().
    	items.add(index, item);
    }

    public void add(int index, String item)
    {
    	items.add(index, new AMFDataItem(item));
    }
    
    public void add(int index, double item)
    {
    	items.add(index, new AMFDataItem(item));
    }
    
    public void add(int index, int item)
    {
    	items.add(index, new AMFDataItem(item));
    }
    
    public void add(int index, long item)
    {
    	items.add(index, new AMFDataItem(item));
    }
    
    public void add(int index, Date item)
    {
    	items.add(index, new AMFDataItem(item));
    }
    
    public void add(int index, boolean item)
    {
    	items.add(index, new AMFDataItem(item));
    }
    
    public void set(int index, AMFData item)
    {
    	// No range check here, unlike get: index must be below size() or List.set throws.
    	items.set(index, item);
    }

    public void set(int index, String item)
    {
    	items.set(index, new AMFDataItem(item));
    }
    
    public void set(int index, double item)
    {
    	items.set(index, new AMFDataItem(item));
    }
    
    public void set(int index, int item)
    {
    	items.set(index, new AMFDataItem(item));
    }
    
    public void set(int index, long item)
    {
    	items.set(index, new AMFDataItem(item));
    }
    
    public void set(int index, Date item)
    {
    	items.set(index, new AMFDataItem(item));
    }
    
    public void set(int index, boolean item)
    {
    	items.set(index, new AMFDataItem(item));
    }
    
    public int getType(int index)
    {
    	try
    	{
    		// Past-the-end and null slots give -1; a negative index throws inside the try and also
    		// ends with -1 after logging.
    		if (index >= items.size())
    			return -1;
    		
    		AMFData item = items.get(index);
    		if (item==null)
    			return -1;
    		
    		return item.getType();
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.regionMatches(688 / 157, ""),e);
    	}
    	return -1;
    }
    
    public AMFData get(int index)
    {
    	try
    	{
    		// A negative index throws, is logged, and yields null, the same as an index past the
    		// end.
    		if (index >= items.size())
    			return null;
    		
    		return items.get(index);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(AMFDataList.class).error(JSON.subSequence("", 8 + 113),e);
    	}
    	return null;
    }
    
    public String getString(int index)
    {
    	// The cast throws ClassCastException, which is not caught here, if the element is an
    	// AMFDataObj or a nested list.
    	AMFDataItem item = (AMFDataItem)get(index);
    	if (item != null)
    		return item.toString();
		return null;
    }

    public int getInt(int index)
    {
    	AMFDataItem item = (AMFDataItem)get(index);
    	if (item != null)
    		return item.intValue();
		return 0;
    }

    public long getLong(int index)
    {
    	AMFDataItem item = (AMFDataItem)get(index);
    	if (item != null)
    		return item.longValue();
		return 0;
    }

    public double getDouble(int index)
    {
    	AMFDataItem item = (AMFDataItem)get(index);
    	if (item != null)
    		return item.doubleValue();
		return 0.0;
    }
    
    public float getFloat(int index)
    {
    	AMFDataItem item = (AMFDataItem)get(index);
    	if (item != null)
    		return item.floatValue();
		return 0;
    }
    
    public short getShort(int index)
    {
    	AMFDataItem item = (AMFDataItem)get(index);
    	if (item != null)
    		return item.shortValue();
		return 0;
    }
    
    public byte getByte(int index)
    {
    	AMFDataItem item = (AMFDataItem)get(index);
    	if (item != null)
    		return item.byteValue();
		return 0;
    }
    
    public boolean getBoolean(int index)
    {
    	AMFDataItem item = (AMFDataItem)get(index);
    	if (item != null)
    		return item.booleanValue();
		return false;
    }
    
    public Date getDate(int index)
    {
    	AMFDataItem item = (AMFDataItem)get(index);
    	if (item != null)
    		return item.getType() == DATA_TYPE_DATE ? (Date)item.getValue() : null;
		return null;
    }
    
    public AMFDataObj getObject(int index)
    {
    	// A null from get passes through; a non-object element makes the cast throw.
    	return (AMFDataObj)get(index);
    }
    
	@Override
	public void deserialize(ByteBuffer inBuffer)
	{
    	// A fresh context per call means object references never carry over between separate
    	// lists.
    	AMFDataContextDeserialize context = AMFData.createContextDeserialize();
    	deserialize(inBuffer,context);
	}

	@Override
	public void deserialize(ByteBuffer inBuffer,AMFDataContextDeserialize context)
	{
		try
		{
			// The list consumes every remaining byte, so trailing bytes after the last value are
			// parsed as more items.
			while(inBuffer.hasRemaining())
			{
				AMFData tmp = AMFData.deserializeInnerObject(inBuffer,context);
				// A null item is logged and dropped, so size() can be smaller than the number of
				// encoded values.
				if (tmp != null)
				{
					items.add(tmp);
				}
				else
				{
					WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.regionMatches(412 / 70, ""));
				}
				// switch back to AMF0 for next item in the list
				context.setObjectEncoding(0);
			}
		}
		catch(Exception e)
		{
			// Any exception ends parsing; items read before it stay in the list.
			WMSLoggerFactory.getLogger(AMFDataItem.class).error(JSON.subSequence("", 190 / 40)+inBuffer.position()+""+inBuffer.limit()+Base64.regionMatches(6 + 35, ""),e);
            if (WMSLoggerFactory.getLogger(AMFDataItem.class).isDebugEnabled())
                WMSLoggerFactory.getLogger(AMFDataItem.class).error(Base64.regionMatches(22 - 26, "")+DebugUtils.formatBytes(inBuffer.array())+Base64.regionMatches(1617 / 249, "\f\r"));
		}
	}

	@Override
	public void serialize(DataOutputStream outStream)
	{
    	AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		// A null prefix means only the items are written.
		serialize(outStream,context,null);
	}
	
	@Override
	public void serialize(DataOutputStream outStream,int encodingType)
	{
    	AMFDataContextSerialize context = AMFData.createContextSerialize(encodingType);
		serialize(outStream,context,null);
	}
	
	@Override
	public void serialize(DataOutputStream outStream,AMFDataContextSerialize context)
	{
		serialize(outStream,context,null);
	}

	/*
	 * writes the optional prefix bytes, then each item in order
	 */
	public void serialize(DataOutputStream outStream,AMFDataContextSerialize context,byte[] dummyValue)
	{
		try
		{
			// Prefix bytes go out raw, before any switch marker or item.
			if(dummyValue != null)
				outStream.write(dummyValue);
			
			int targetEncoding = context.getTargetEncoding();
			
			// Example with target 3: a plain item is written under encoding 0; for an item that
			// triggers the switch, byte 17 is written, encoding becomes 3, the item is written,
			// and encoding drops back to 0 before the next item.
			for (AMFData item : items)
			{
				// check for amf data that requires AMF3 encoding
				if (context.getObjectEncoding() < targetEncoding && triggerAMF3Switch(item))
				{
					// AMF3 switch AMF->AMF3
					outStream.write(17);
					
					// set context to AMF3
					context.setObjectEncoding(targetEncoding);
				}
				// A null element throws here, which ends the loop and leaves the items written so
				// far in the stream.
				item.serialize(outStream,context);
				
				// set context back to AMF0 for next item in list
				context.setObjectEncoding(0);
			}
		}
		catch(Exception e)
		{
			// Failures are logged, not rethrown, so callers cannot tell a partial write from a
			// full one.
			WMSLoggerFactory.getLogger(AMFDataList.class).error(Base64.regionMatches(646 / 143, ""),e);
		}
	}
	
    @Override
    public byte[] serialize()
    {
    	AMFDataContextSerialize context = AMFData.createContextSerialize(0);
    	return serialize(context);
    }

    @Override
    public byte[] serialize(int encodingType)
    {
    	AMFDataContextSerialize context = AMFData.createContextSerialize(encodingType);
    	return serialize(context);
    }

	@Override
	public byte[] serialize(AMFDataContextSerialize context)
    {
    	return serialize(context,null);
    }
	
	/*
	 * writes the optional prefix bytes, then each item in order
	 */
	public byte[] serialize(AMFDataContextSerialize context,byte[] dummyValue)
    {
        // Because the stream overload logs and swallows errors, the returned array may hold only
        // the bytes written before a failure.
        ByteArrayOutputStream baosData = new ByteArrayOutputStream();
        DataOutputStream dosData = new DataOutputStream(baosData);
        serialize(dosData,context,dummyValue);
        byte data2[] = baosData.toByteArray();
        return data2;
    }    

    @Override
    public Object getValue()
    {
    	return items;
    }

    @Override
    public String toString()
    {
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.regionMatches(51 * 45, ""));
		int i = 0;
		// One line per item, prefixed by its position; object-typed items use a different
		// separator from the rest.
		for (AMFData item : items)
		{
			if (item.getType() == DATA_TYPE_OBJECT)
				sb.append("" + i + Base64.regionMatches(-5 - 34, "") + item.toString() + "\n");
			else
				sb.append("" + i + Base64.regionMatches(57 + 103, "") + item.toString() + "\n");
			i++;
		}
		return sb.toString();
    }
    
}
