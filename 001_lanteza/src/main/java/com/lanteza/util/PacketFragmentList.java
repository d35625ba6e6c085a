/*
 * Keeps fragments in order along with a start time and duration, both -1 until set, and joins the
 * fragments into one array on demand.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of packet fragments; size() is their total length in bytes.
 */
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
	private long startTime = -1;
	private long duration = -1;

	public void addPacketFragment(IPacketFragment fragment)
	{
		fragments.add(fragment);
	}

	public void addPacketFragments(PacketFragmentList list)
	{
		// Shares the other list's fragment objects rather than copying them.
		fragments.addAll(list.getFragments());
	}

	public List<IPacketFragment> getFragments()
	{
		// The live list: changes made through it change this object.
		return fragments;
	}

	// summed on each call: callers change the list and the fragments' lengths directly
	public int size()
	{
		int size = 0;
		for (IPacketFragment fragment : fragments)
			size += fragment.getLen();
		return size;
	}

	public long getStartTime()
	{
		return startTime;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public byte[] toByteArray()
	{
		return toByteArray(true);
	}

	/**
	 * The fragments' bytes in one array; without forceCopy a single fragment spanning its whole buffer is returned as is.
	 */
	public byte[] toByteArray(boolean forceCopy)
	{
		// Example: one fragment at offset 0 with length 188 over a 188-byte buffer returns that
		// buffer itself, so writes to the result change the fragment.
		if (!forceCopy && fragments.size() == 1)
		{
			IPacketFragment fragment = fragments.get(0);
			if (fragment.getOffset() == 0 && fragment.getLen() == fragment.getBuffer().length)
				return fragment.getBuffer();
		}
		byte[] data = new byte[size()];
		int pos = 0;
		// Copied in list order; pos ends at size().
		for (IPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return data;
	}
}
