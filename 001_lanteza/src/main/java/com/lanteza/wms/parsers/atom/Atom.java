/*
 * A box whose length is its 8 header bytes plus its data and children: 12 data bytes and no
 * children give 20.
 */
package com.lanteza.wms.parsers.atom;

public class Atom extends AtomBase
{
	public Atom(String atomId)
	{
		super(atomId);
	}

	@Override
	public int getAtomLength()
	{
		return 8 + getDataLen() + getChildrenAtomLength();
	}
}
