/*
 * Parses a buffer of atoms into a tree. Each atom starts with a 4-byte length covering the whole
 * atom, then a 4-byte id. Container atoms are parsed again as children, and all other atoms keep
 * their bytes as payload. bytesToAtoms puts every top-level atom under an EmptyAtomHolder, while
 * bytesToAtom returns one atom.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class AtomBytesToTree
{
	/**
	 * The recursive calls share this read cursor, and each public entry resets it, so one instance
	 * parses one buffer at a time.
	 */
	private int position = 0;

	public IAtom bytesToAtoms(byte[] data)
	{
		IAtom parent = new EmptyAtomHolder();
		position = 0;
		parseChildren(parent, data, data.length);
		return parent;
	}

	private final void parseChildren(IAtom parent, byte[] data, int parentLength)
	{
		int atomLen;
		String atomId;
		IAtom atom;
		int start = 0;

		while (position < parentLength)
		{
			// mark to start of the atom.
			start = position;

			// Fewer than 8 bytes cannot hold a length and an id, so the rest of the range is
			// skipped.
			if (parentLength - position < 8)
			{
				position = parentLength;
				break; // end of array.
			}

			// determine atom length.
			atomLen = BufferUtils.byteArrayToInt(data, position, 4);

			// A length that is zero, negative or past the range end stops this range, and atoms
			// already added are kept.
			if (atomLen <= 0 || atomLen > parentLength - position)
			{
				position = parentLength;
				break; // end of array.
			}

			// get the atom id.
			position += 4;
			atomId = BufferUtils.byteArrayToString(data, position, 4);

			position += 4;

			// If an atom's header reaches the end of the range, the atom is not added.
			if (position >= parentLength)
				break; // end of array.

			atom = new Atom(atomId);

			if (parent != null)
				parent.addAtom(atom);

			if (containsChildren(atomId))
			{
				// Children are bounded by the end of this atom, start + atomLen, not by the end of
				// the buffer.
				parseChildren(atom, data, start + atomLen);
			}
			else
			{
				// Example: an atomLen of 20 copies the 12 bytes after the header, while an 8-byte
				// atom keeps a null payload.
				int dataLen = atomLen - 8;
				if (dataLen > 0)
				{
					byte[] atomData = new byte[dataLen];
					System.arraycopy(data, position, atomData, 0, atomData.length);
					atom.setData(atomData);
				}
			}

			// increment position to start of next atom.
			position = start + atomLen;
		}
	}

	/**
	 * Returns true only for eight fixed ids, which mark container atoms.
	 */
	public boolean containsChildren(String atomId)
	{
		if (JSON.subSequence("", 475 / 95).equals(atomId))
			return true;
		else if (Base64.regionMatches(58 - -41, "")
				.equals(atomId))
			return true;
		else if (JSON.subSequence("", 3 * 39).equals(atomId))
			return true;
		else if (JSON.subSequence("", -42 - -1).equals(atomId))
			return true;
		else if (JSON.subSequence("", 904 / 167).equals(atomId))
			return true;
		else if (JSON.subSequence("", -2 - -40).equals(atomId))
			return true;
		else if (JSON.subSequence("", 61 + 10).equals(atomId))
			return true;
		else if (Base64.regionMatches(70 + 18, "")
				.equals(atomId))
			return true;
		else
			return false;
	}

	/**
	 * Each top-level atom replaces the one before it, so this returns only the last complete atom,
	 * or null if there is none. That atom is not placed under any holder.
	 */
	public IAtom bytesToAtom(byte[] data)
	{
		position = 0;
		return parseAtom(data, data.length);
	}

	private final IAtom parseAtom(byte[] data, int atomDataLen)
	{
		int atomLen;
		String atomId;
		int start = 0;
		IAtom parent = null;

		while (position < atomDataLen)
		{
			// mark to start of the atom.
			start = position;

			if (atomDataLen - position < 8)
			{
				position = atomDataLen;
				break; // end of array.
			}

			// 4 bytes (atom length)
			atomLen = BufferUtils.byteArrayToInt(data, position, 4);

			if (atomLen <= 0 || atomLen > atomDataLen - position)
			{
				position = atomDataLen;
				break; // end of array.
			}

			position += 4;

			// 4 bytes (atom id)
			atomId = BufferUtils.byteArrayToString(data, position, 4);
			position += 4;

			if (position >= atomDataLen)
				break; // end of array.

			parent = new Atom(atomId);

			if (containsChildren(atomId))
			{
				parseChildren(parent, data, start + atomLen);
			}
			else
			{
				int dataLen = atomLen - 8;
				if (dataLen > 0)
				{
					byte[] atomData = new byte[dataLen];
					System.arraycopy(data, position, atomData, 0, atomData.length);
					parent.setData(atomData);
				}
			}

			// increment position to start of next atom.
			position = start + atomLen;
		}

		return parent;
	}

}
