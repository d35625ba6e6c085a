/*
 * Maps whole seconds of stream time to long positions held in a growable array, where slot n holds
 * the position recorded for second n. indexFileSet writes slots, grows the array in steps of 3600
 * and sets length to the last written slot plus one. indexFileShrink trims the array to length,
 * and indexFileGet looks a position up from a millisecond timestamp. hitEnd marks the index as
 * complete.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaStreamIndex
{
	private long[]				index							= null;							// index
																							// file
																							// record
	private int					length							= 0;							// number
																							// of
																							// records
																							// in
																							// index
	private boolean				hitEnd							= false;						// index
																							// is
																							// complete
																							// and
																							// end
																							// of
																							// stream
																							// reached

	public void reset()
	{
		this.index = null;
		this.length = 0;
		this.hitEnd = false;
	}

	@Override
	public MediaStreamIndex clone()
	{
		// The copy gets its own array, takes its length from that array's size and copies hitEnd;
		// a null index yields an empty copy.
		MediaStreamIndex copy = new MediaStreamIndex();
		copy.length = 0;

		copy.hitEnd = hitEnd;
		if (this.index != null)
		{
			copy.index = new long[this.index.length];
			System.arraycopy(this.index, 0, copy.index, 0, copy.index.length);
			copy.length = copy.index.length;
		}
		return copy;
	}

	public void indexFileDump()
	{
		WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(JSON.subSequence("", 33 * 43) + length);
		for (int i = 0; i < length; i++)
			WMSLoggerFactory.getLogger(MediaStreamIndex.class).info(Base64.regionMatches(101 + 4, "") + i + JSON.subSequence("", 15 * 25) + index[i]);
	}

	/**
	 * Only grows the array: a newSize at or below the current capacity changes nothing. Existing
	 * entries are kept and new slots start at zero.
	 */
	public void indexFileIncSize(int newSize)
	{
		if (newSize > (index == null ? 0 : index.length))
		{
			long[] oldIndex = index;
			index = new long[newSize];
			if (oldIndex != null)
				System.arraycopy(oldIndex, 0, index, 0, oldIndex.length);
		}
	}

	public void indexFileShrink()
	{
		if (index == null)
			return;
		// With no recorded entries the array is dropped entirely, so lookups return -1 afterwards.
		if (length == 0)
		{
			index = null;
			return;
		}
		if (length != index.length)
		{
			long[] oldIndex = index;
			index = new long[length];
			System.arraycopy(oldIndex, 0, index, 0, length);
		}
	}

	/**
	 * Sets length to cursor + 1, so writing a lower cursor shortens the logical length.
	 */
	public void indexFileSet(int cursor, long position)
	{
		int size = index == null ? 0 : index.length;

		// Example: capacity 3600 and cursor 3600 grows the array to 7200. A cursor at or past size
		// + 3600 still fails the check below and is ignored.
		if (cursor >= size)
		{
			indexFileIncSize(size + 60 * 60);
		}

		if (cursor < index.length)
		{
			index[cursor] = position;
			length = cursor + 1;
		}

	}

	/**
	 * Negative times clamp to 0 and milliseconds are truncated to seconds, so 2500 ms reads slot
	 * 2. Times past the last recorded second return the last entry, and -1 means there is no
	 * array.
	 */
	public long indexFileGet(long atTimestamp)
	{
		if (atTimestamp < 0)
			atTimestamp = 0;

		int seconds = (int) (atTimestamp / 1000l);

		if (index != null)
		{
			if (seconds < length)
				return index[seconds];
			return index[length - 1];
		}

		return -1;
	}

	public long indexFileLast()
	{
		if (index != null)
			return index[length - 1];
		return -1;
	}

	public long get(int cursor)
	{
		return index[cursor];
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}

	/**
	 * Returns the field itself rather than a copy; setIndex stores the given array without
	 * changing length.
	 */
	public long[] getIndex()
	{
		return index;
	}

	public void setIndex(long[] index)
	{
		this.index = index;
	}

	public int getLength()
	{
		return length;
	}

	public void setLength(int length)
	{
		this.length = length;
	}

}
