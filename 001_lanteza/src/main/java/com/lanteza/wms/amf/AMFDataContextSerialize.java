/*
 * Tracks what an AMF write has already sent: the current object encoding, an AMF3 object table
 * keyed by instance identity, and an AMF3 string table keyed by equality. Indexes grow in write
 * order, which must match the order in which the reader adds entries.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/*
 * reference tables and state while writing AMF0/AMF3
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * Identity, not equals: the same instance written twice becomes a reference, while two equal
	 * but distinct objects are both written inline.
	 */
	private Map<AMFData, Integer> objects = new IdentityHashMap<AMFData, Integer>();
	private Map<String, Integer> strings = new HashMap<String, Integer>();

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		if (objectEncoding == 0 && this.objectEncoding != 0)
		{
			objects.clear();
			strings.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	/*
	 * AMF3: index of an object written before, else -1 (and the object is remembered)
	 */
	public int getObjectReference(AMFData obj)
	{
		Integer index = objects.get(obj);
		if (index != null)
			return index.intValue();
		// The first call registers the object and returns -1, so the caller must write it inline
		// right away. Example: an array and then its member object get 0 and 1, and writing that
		// object again sends U29 1 << 1 = 2.
		objects.put(obj, objects.size());
		return -1;
	}

	/*
	 * AMF3 string: a reference when written before, else inline
	 */
	public void writeString(DataOutputStream outStream, String str) throws IOException
	{
		if (str.length() == 0)
		{
			AMF3Utils.serializeZeroLengthString(outStream);
			return;
		}
		Integer index = strings.get(str);
		if (index != null)
		{
			AMF3Utils.serializeInt(outStream, index.intValue() << 1);
			return;
		}
		strings.put(str, strings.size());
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		AMF3Utils.serializeInt(outStream, (bytes.length << 1) | 0x01);
		outStream.write(bytes);
	}
}
