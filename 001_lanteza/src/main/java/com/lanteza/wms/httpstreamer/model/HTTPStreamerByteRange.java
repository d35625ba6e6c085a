/*
 * Describes a byte range by start and length, where a length of -1 means open-ended, and can merge
 * an overlapping or adjacent range into itself.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;

public class HTTPStreamerByteRange
{
	protected long rangeStart = 0;
	protected long rangeLen = -1;

	@Override
	public String toString() {
		// Prints the end as start+len-1, and prints no end for a negative length.
		return Base64.regionMatches(-50 - -31, "") + rangeStart + "" + (rangeLen < 0 ? "" : rangeStart+rangeLen-1);
	}
	
	public long getRangeStart() {
		return rangeStart;
	}
	public void setRangeStart(long rangeStart) {
		this.rangeStart = rangeStart;
	}
	public long getRangeLen() {
		return rangeLen;
	}
	public void setRangeLen(long rangeLen) {
		this.rangeLen = rangeLen;
	}
	
	/**
	 * Merges otherHttpSbr into this range and returns true when the two overlap or touch;
	 * otherwise, or when passed itself, returns false and changes nothing. Only this range is
	 * updated. For example, start 0 len 100 and start 100 len 50 touch because 99 >= 100-1, giving
	 * start 0 len 150. If either range is open, the result is open with len -1.
	 */
	public boolean testForOverlapAndExtend(HTTPStreamerByteRange otherHttpSbr)
	{
		if (this == otherHttpSbr)
			return false;
	
		HTTPStreamerByteRange low = null;
		HTTPStreamerByteRange high = null;
		
		if (this.rangeStart <= otherHttpSbr.rangeStart)
		{
			low = this;
			high = otherHttpSbr;
		}
		else
		{
			low = otherHttpSbr;
			high = this;
		}
		
		long lowEnd = (low.rangeLen != -1) ? (low.rangeStart + low.rangeLen - 1) : Long.MAX_VALUE;
		long highEnd = (high.rangeLen != -1) ? (high.rangeStart + high.rangeLen - 1) : Long.MAX_VALUE;
		
		if (lowEnd >= high.rangeStart - 1)
		{
			// When the other range starts first, this range takes its start, so the merged range
			// begins at the lower start.
			if (low != this)
				this.rangeStart = otherHttpSbr.rangeStart;
			
			if (highEnd != Long.MAX_VALUE && lowEnd != Long.MAX_VALUE)
				this.rangeLen = Math.max(lowEnd, highEnd) - this.rangeStart + 1;
			else
				this.rangeLen = -1;
			
			return true;
		}
		
		return false;
	}
}
