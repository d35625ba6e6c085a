/*
 * Converts an array of arbitrary Java objects into AMF values, one output slot per input slot,
 * choosing the AMF item type from each element's runtime class. ByteBuffer elements are copied
 * through remainingBytes. Failures are handled per element, so one bad value does not stop the
 * loop or leave its slot null.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{
	public AMFUtils()
	{
	}

	/**
	 * Returns null, not an empty array, when params is null or empty. The order of the instanceof
	 * checks matters: specific wrappers are tested before the catch-all Number, so Short 7 becomes
	 * an int item while a BigDecimal 2.5 becomes a double item. Objects of any other class become
	 * their toString text.
	 */
	public static AMFData[] convertParams(Object[] params)
	{
		AMFData[] ret = null;
		if (params != null && params.length > 0)
		{
			ret = new AMFData[params.length];
			for (int i = 0; i < params.length; i++)
			{
				Object val = params[i];
				try
				{
					if (val == null)
						ret[i] = new AMFDataItem();
					else if (val instanceof Double)
						ret[i] = new AMFDataItem(((Double) val).doubleValue());
					else if (val instanceof Float)
						ret[i] = new AMFDataItem(((Float) val).doubleValue());
					else if (val instanceof Long)
						ret[i] = new AMFDataItem(((Long) val).longValue());
					else if (val instanceof Integer)
						ret[i] = new AMFDataItem(((Integer) val).intValue());
					else if (val instanceof Short)
						ret[i] = new AMFDataItem(((Short) val).intValue());
					else if (val instanceof Byte)
						ret[i] = new AMFDataItem(((Byte) val).intValue());
					else if (val instanceof Number)
						ret[i] = new AMFDataItem(((Number) val).doubleValue());
					else if (val instanceof Date)
						ret[i] = new AMFDataItem((Date) val);
					else if (val instanceof Boolean)
						ret[i] = new AMFDataItem(((Boolean) val).booleanValue());
					else if (val instanceof String)
						ret[i] = new AMFDataItem((String) val);
					else if (val instanceof StringBuffer)
						ret[i] = new AMFDataItem(((StringBuffer) val).toString());
					else if (val instanceof byte[])
						ret[i] = new AMFDataItem((byte[]) val);
					else if (val instanceof ByteBuffer)
						ret[i] = new AMFDataItem(remainingBytes((ByteBuffer) val));
					else if (val instanceof AMFData || val instanceof AMFDataMixedArray || val instanceof AMFDataArray || val instanceof AMFDataItem || val instanceof AMFDataList || val instanceof AMFDataObj)
						ret[i] = (AMFData) val;
					else
						ret[i] = new AMFDataItem(val.toString());
				}
				catch (Exception e)
				{
					// Puts an item built from a fixed string into this slot and logs the failing
					// value's class name with the exception, then moves on to the next element.
					ret[i] = new AMFDataItem(JSON.subSequence(">./1-", -6 - 31));
					WMSLoggerFactory.getLogger(AMFUtils.class).error(JSON.subSequence("gjhqm{~[m\u007fobc+2", 70 + 94) + val.getClass().getName() + JSON.subSequence(">?", -63 - 35), e);
				}
			}
		}

		return ret;
	}

	/**
	 * Copies the bytes between position and limit through a duplicate, so the caller's buffer is
	 * not moved: for position 2 and limit 10 it returns 8 bytes, and the original position stays
	 * at 2.
	 */
	private static byte[] remainingBytes(ByteBuffer buf)
	{
		ByteBuffer dup = buf.duplicate();
		byte[] bytes = new byte[dup.remaining()];
		dup.get(bytes);
		return bytes;
	}
}
