/*
 * Same int view of the table as FastIntBuffer, with identical behaviour.
 */
package com.lanteza.util;

public class FastIntDirect extends FastBufferBase implements IFastIntBuffer
{
	public int get(int index, int field)
	{
		return (int)readValue(index, field);
	}
}
