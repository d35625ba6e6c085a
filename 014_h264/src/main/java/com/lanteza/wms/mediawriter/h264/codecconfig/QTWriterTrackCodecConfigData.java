/*
 * Keeps a list of data type names, with duplicates and order included, which decides the entry
 * count and equality unless the base holds preformatted bytes.
 */
package com.lanteza.wms.mediawriter.h264.codecconfig;

import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

// data (AMF) track sample entries: one entry per data type, each only reserved bytes and the data reference index
public class QTWriterTrackCodecConfigData extends QTWriterTrackCodecConfig
{
	private List<String> dataTypes = new ArrayList<String>();

	public QTWriterTrackCodecConfigData()
	{
	}

	public List<String> getDataTypes()
	{
		return dataTypes;
	}

	public void addDataType(String dataType)
	{
		dataTypes.add(dataType);
	}

	public int getItemCount()
	{
		if (isPreFormatted())
			return super.getItemCount();
		return dataTypes.size();
	}

	public boolean equals(Object t)
	{
		if (t instanceof QTWriterTrackCodecConfigData)
			return dataTypes.equals(((QTWriterTrackCodecConfigData)t).dataTypes) && super.equals(t);
		return false;
	}

	public int parse(byte[] b)
	{
		// Checks only that 16 bytes exist and that the leading 32-bit size fits the buffer, then
		// reports 16 bytes consumed; no field is read.
		if (b.length < 16 || BufferUtils.byteArrayToInt(b, 0, 4) > b.length)
			return 0;
		return 16;
	}
}
