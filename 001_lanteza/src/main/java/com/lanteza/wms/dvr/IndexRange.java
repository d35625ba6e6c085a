package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

/**
 * Represents a subselection of from the index map
 */
public class IndexRange
{
	private static final Class<IndexRange> logClass = IndexRange.class;
	
	private int startIndex = -1;
	private int endIndex = -1;
	
	public IndexRange()
	{
		startIndex = -1;
		endIndex = -1;
	}
	public boolean isInRange(int index)
	{
		if (isEmpty())
			return false;
		if (index >= startIndex && index <= endIndex)
			return true;
		return false;
	}
	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		if (this.endIndex < this.startIndex)
			this.endIndex = this.startIndex; 
	}
	
	/**
	 * Returns the intersection of the two specified index ranges 
	 */
	public static IndexRange intersection(IndexRange a, IndexRange b)
	{
		if (a.isEmpty() || b.isEmpty())	
			return new IndexRange();
		int largestStartIndex = Math.max(a.getStartIndex(), b.getStartIndex()); 
		int smallestEndIndex = Math.min(a.getEndIndex(), b.getEndIndex());
		if (smallestEndIndex < largestStartIndex)
			return new IndexRange();
		return new IndexRange(largestStartIndex, smallestEndIndex);
	}
	
	/**
	 * Returns true if this index range contains no elements.
	 */
	public boolean isEmpty()
	{
		if (startIndex<0 || startIndex > endIndex)
			return true;
		else
			return false;
	}
	/**
	 * Returns start index of this index range.
	 */
	public int getStartIndex()
	{
		return startIndex;
	}
	/**
	 * Returns end index of this index range.
	 */
	public int getEndIndex()
	{
		return endIndex;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.subSequence("", 73), Base64.regionMatches(0x5, ""), startIndex, endIndex);
	}

}
