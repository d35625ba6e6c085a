/*
 * Keeps the state one AMF read needs: the current object encoding, separate AMF0 and AMF3 object
 * tables, the AMF3 string and traits tables, and a one-shot handoff of an AMF3 header already
 * read. Readers add entries in the order values appear and look them up by index.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/*
 * reference tables and state while reading AMF0/AMF3
 */
public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	/**
	 * AMF0 and AMF3 objects are indexed separately, so AMF0 references stay valid across an AMF3
	 * switch.
	 */
	private List<AMFData> objects0 = new ArrayList<AMFData>();
	private List<AMFData> objects3 = new ArrayList<AMFData>();
	private List<String> strings = new ArrayList<String>();
	private List<AMFDataObj.Traits> traits = new ArrayList<AMFDataObj.Traits>();
	private boolean intData = false;
	private int intValue = 0;

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	/*
	 * each switch into AMF3 starts with empty AMF3 reference tables
	 */
	public void setObjectEncoding(int objectEncoding)
	{
		if (objectEncoding == 0 && this.objectEncoding != 0)
		{
			objects3.clear();
			strings.clear();
			traits.clear();
		}
		this.objectEncoding = objectEncoding;
	}

	public void addObject(AMFData obj)
	{
		(isAMF0() ? objects0 : objects3).add(obj);
	}

	public AMFData getObject(int index)
	{
		List<AMFData> objects = isAMF0() ? objects0 : objects3;
		return index < objects.size() ? objects.get(index) : null;
	}

	void addString(String str)
	{
		strings.add(str);
	}

	String getString(int index)
	{
		// An unknown string index reads as the empty string, while getTraits answers null instead.
		return index < strings.size() ? strings.get(index) : "";
	}

	void addTraits(AMFDataObj.Traits objTraits)
	{
		traits.add(objTraits);
	}

	AMFDataObj.Traits getTraits(int index)
	{
		return index < traits.size() ? traits.get(index) : null;
	}

	/*
	 * an AMF3 header already read by the caller, handed to the value that reads the rest
	 */
	public void setIntData(int value)
	{
		intValue = value;
		intData = true;
	}

	public boolean isIntData()
	{
		return intData;
	}

	public int clearIntData()
	{
		// Resetting the flag lets only the first reader after setIntData take the value; later
		// reads go back to the buffer.
		intData = false;
		return intValue;
	}
}
