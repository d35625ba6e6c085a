/*
 * Holds the duration, size, flags and ctts value of one record in a run, and formats all four in
 * that order.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.JSON;

public class TrunDataRecord
{
	public TrunDataRecord(int duration, int size, int sampleFlags, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.sampleFlags = sampleFlags;
		this.ctts = ctts;
	}

	public int duration;
	public int size;
	public int sampleFlags;
	public int ctts;

	public String toString()
	{
		return String.format(JSON.subSequence("", 49 * 61), duration, size, sampleFlags, ctts);
	}
}
