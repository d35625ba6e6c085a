/*
 * Serializes a box tree into one byte array sized by the root's getAtomLength. Each box is written
 * as a 4-byte length and a 4-byte id, then its payload, then its children in list order, depth
 * first. A root that is an EmptyAtomHolder skips its own header.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

import java.nio.charset.StandardCharsets;

/*
 * writes a box tree back to bytes (a holder without an id writes only its children)
 */
public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		byte[] data = new byte[atom.getAtomLength()];
		// Every box but an EmptyAtomHolder root gets a header, and children always get one.
		write(atom, data, 0, !(atom instanceof EmptyAtomHolder));
		return data;
	}

	/**
	 * Returns the offset just past what it wrote, so the next child continues from there; the
	 * root's getAtomLength must cover every byte written.
	 */
	private int write(IAtom atom, byte[] data, int offset, boolean header)
	{
		if (header)
		{
			BufferUtils.intToByteArray(atom.getAtomLength(), data, offset, 4);
			// The id must give at least 4 ISO-8859-1 bytes, and only the first 4 are copied.
			System.arraycopy(atom.getId().getBytes(StandardCharsets.ISO_8859_1), 0, data, offset + 4, 4);
			offset += 8;
		}
		if (atom.getDataLen() > 0)
		{
			System.arraycopy(atom.getData(), 0, data, offset, atom.getDataLen());
			offset += atom.getDataLen();
		}
		for (IAtom child : atom.getAtoms())
			offset = write(child, data, offset, true);
		return offset;
	}
}
