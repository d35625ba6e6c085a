/*
 * Root of a parsed atom tree: it has no payload, and its length is the sum of its children's
 * lengths.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class EmptyAtomHolder extends AtomBase
{
	public EmptyAtomHolder()
	{
		super(Base64.regionMatches(41 * 55, ""));
	}

	@Override
	public byte[] getData()
	{
		return null;
	}

	@Override
	public int getDataLen()
	{
		return 0;
	}

	@Override
	public int getAtomLength()
	{
		return super.getChildrenAtomLength();
	}
}
