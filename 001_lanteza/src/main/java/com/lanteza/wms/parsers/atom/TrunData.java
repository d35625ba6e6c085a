/*
 * Holds a run header and its per-sample records, and renders them as one block of text.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
	public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> records)
	{
		this.version = version;
		this.flags = flags;
		this.dataOffset = dataOffset;
		this.firstSampleFlags = firstSampleFlags;
		// Copies the records into this object's own list, so records must not be null, and later
		// changes to the caller's list do not show here.
		this.records.addAll(records);
	}

	public int version = -1;
	public int flags = 0;
	public int dataOffset = -1;
	public int firstSampleFlags = -1;
	public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();

	public String toString()
	{
		int count = records.size();
		// dataOffset and firstSampleFlags are left out when -1, and each record's text is followed
		// by a fixed separator.
		String ret = String.format(Base64.regionMatches(-66 - -33, ""), version, flags, count, dataOffset == -1 ? "" : Base64.regionMatches(52 - -29, "") + dataOffset + " ",
				firstSampleFlags == -1 ? "" : String.format(JSON.subSequence("", 305 / 100), firstSampleFlags));
		for (int i = 0; i < count; i++)
		{
			ret += records.get(i).toString() + Base64.regionMatches(43 - 2, "");
		}
		return ret;
	}
}
