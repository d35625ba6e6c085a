/*
 * Returns each table value unchanged as a long from the shared lookup.
 */
package com.lanteza.util;

public class FastLongBuffer extends FastBufferBase implements IFastLongBuffer
{
	public long get(int index, int field)
	{
		return readValue(index, field);
	}
}
