/*
 * Base for a tree of atoms. Each atom keeps a string id, an optional raw payload and an ordered
 * list of children, and it finds children by id, optionally also by a leading payload prefix.
 * Subclasses supply the rest of IAtom, including the atom length that getChildrenAtomLength adds
 * up.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
	private String atomId = null;
	/**
	 * Children stay in insertion order, so when several share an id, the lookups and removals
	 * always act on the first one.
	 */
	private List<IAtom> children = new ArrayList<IAtom>();
	private byte[] payload = null;
	
	public AtomBase(String atomId)
	{
		super();
		this.atomId = atomId;
	}

	@Override
	public String getId()
	{
		return atomId;
	}

	@Override
	public byte[] getData()
	{
		return payload;
	}

	@Override
	public int getDataLen()
	{
		return payload == null ? 0 : payload.length;
	}

	@Override
	public void setData(byte[] data)
	{
		payload = data;
	}

	public int getChildrenAtomLength()
	{
		int length = 0;
		for (IAtom atom : children)
		{
			length += atom.getAtomLength();
		}

		return length;
	}

	@Override
	public List<IAtom> getAtoms()
	{
		// Returns the live list, so changes made through it alter this atom's children.
		return this.children;
	}

	@Override
	public void addAtom(IAtom atom)
	{
		this.children.add(atom);
	}

	@Override
	public IAtom getAtom(String id)
	{
		for (IAtom atom : children)
		{
			if (id.equals(atom.getId()))
				return atom;
		}

		return null;
	}

	@Override
	public IAtom getAtom(String id, byte[] data)
	{
		// A null prefix matches nothing, while an empty one falls back to matching by id alone.
		if (data == null)
			return null;

		int len = data.length;

		if (len == 0)
			return getAtom(id);

		for (IAtom atom : children)
		{
			if (id.equals(atom.getId()))
			{
				// Example: a 3-byte prefix matches a child whose 10-byte payload starts with it,
				// and a child with a 2-byte payload fails the length check.
				if (len <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), data))
					return atom;
			}
		}

		return null;
	}

	@Override
	public void removeAtom(String id)
	{
		int index = -1;

		for (int i = 0; i < children.size(); i++)
		{
			IAtom atom = children.get(i);
			if (id.equals(atom.getId()))
			{
				index = i;
				break;
			}
		}

		if (index != -1)
		{
			children.remove(index);
		}
	}

	@Override
	public void removeAtom(String id, byte[] data)
	{
		if (data == null)
			return;

		int len = data.length;

		if (len == 0)
		{
			removeAtom(id);
			return;
		}

		int index = -1;

		for (int i = 0; i < children.size(); i++)
		{
			IAtom atom = children.get(i);
			if (id.equals(atom.getId()))
			{
				if (len <= atom.getDataLen() && BufferUtils.startsWith(atom.getData(), data))
				{
					index = i;
					break;
				}
			}
		}
		if (index != -1)
		{
			children.remove(index);
		}
	}

	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches(59 + 44, ""), getId(), getDataLen(), getDebugAtomBytes(payload));
	}

	protected String getDebugAtomBytes(byte[] data)
	{
		if (data == null)
			return "";

		// Shows at most 16 bytes and strips line breaks, so toString stays on one line.
		return DebugUtils.formatBytes(data, 0, Math.min(data.length, 16)).replaceAll("\n", "");
	}
}
