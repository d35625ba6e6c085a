/*
 * Holds one sequence number and formats it with a fixed format string.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class MfhdData
{
	public MfhdData(int sequence)
	{
		this.sequence = sequence;
	}

	public int sequence;

	public String toString()
	{
		return String.format(Base64.regionMatches(-31 + 79, ""), sequence);
	}
}
