/*
 * Node of a box tree: AtomTreeToBytes reads its id, its payload and its children to write it out.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

/*
 * an ISO base media file format box: id, payload and child boxes
 */
public interface IAtom
{
	public String getId();

	public byte[] getData();

	/**
	 * Count of getData bytes that belong to the payload; writers copy just this many.
	 */
	public int getDataLen();

	public void setData(byte[] data);

	// size of the whole box, header and children included
	public int getAtomLength();

	public List<IAtom> getAtoms();

	public void addAtom(IAtom atom);

	public IAtom getAtom(String id);

	public IAtom getAtom(String id, byte[] data);

	public void removeAtom(String id);

	public void removeAtom(String id, byte[] data);
}
