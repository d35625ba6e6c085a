/*
 * Collects read requests keyed by file offset, then performs them in one flush. The flush walks
 * requests in ascending offset order and merges runs of exactly contiguous requests whose total
 * fits in `bufferSize`. Each run becomes one seek and read into a scratch array, and slices of
 * that array are copied into each requester's buffer. A lone request, or one larger than
 * `bufferSize`, is read straight into its own buffer. The pending set is emptied after every
 * flush, while the grouped and single counters accumulate for the object's lifetime.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RandomAccessReadOptimizer implements IRandomAccessReadOptimizer2
{
	/**
	 * One caller request: file offset, byte count, destination array and start index within it.
	 */
	class ReadHolder
	{
		long offset = 0;
		int length = 0;
		byte[] buffer = null;
		int bufferOffset = 0;
		
		public ReadHolder(long offset,int length, byte[] buffer, int bufferOffset)
		{
			this.offset = offset;
			this.length = length;
			this.buffer = buffer;
			this.bufferOffset = bufferOffset;
		}
	}
	
	/**
	 * 49152 bytes (48 KiB) caps both the size of a merged group and the scratch array.
	 */
	private int bufferSize = 49152;
	/**
	 * The `TreeMap` yields requests in ascending offset order, which the contiguity check in the
	 * flush depends on.
	 */
	private SortedMap<Long, ReadHolder> pendingReads = new TreeMap<Long, ReadHolder>();
	private IRandomAccessReader reader = null;
	private String contextStr = Base64.regionMatches(897 / 155, "");
	private int groupedReadCount = 0;
	private int singleReadCount = 0;
	private boolean debugLog = false;
	
	public RandomAccessReadOptimizer()
	{
		if (WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).isDebugEnabled())
			debugLog = true;
	}
	
	public void addRequest(long seekOffset,int readLength, byte[] buffer, int bufferOffset)
	{
		// A second request at the same offset replaces the first, so only the later one is read.
		pendingReads.put(new Long(seekOffset), new ReadHolder(seekOffset, readLength, buffer, bufferOffset));
	}

	/**
	 * Reads directly into the caller's array. An exception leaves `readBytes` at 0, so any short
	 * read or failure is logged and returns false. The caller's array may then hold partial data.
	 */
	private final boolean readSingle(ReadHolder readHolder)
	{
		boolean ret = true;
		
		singleReadCount++;
		
    	int readBytes = 0;
    	try
    	{
			// Locking the reader keeps this seek and read atomic against other threads sharing the
			// same reader. The reader must be set with `setReader` before any flush.
			synchronized (reader)
			{
	    		reader.seek(readHolder.offset);
				readBytes = reader.read(readHolder.buffer, readHolder.bufferOffset, readHolder.length);
			}
		}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(Base64.regionMatches(1143 / 192, "")+contextStr+Base64.regionMatches(9 * 5, ""), e);
		}
		
		if (readBytes != readHolder.length)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(Base64.regionMatches(27 * 49, "") + contextStr + Base64.regionMatches(75 + 17, "")+readBytes + "" + readHolder.length);
			ret = false;
		}
		
		return ret;
	}
		
	/**
	 * A one-request group skips the scratch copy and reads straight into the destination.
	 */
	private final boolean readGroup(List<ReadHolder> requests, long groupOffset, int groupLength, byte[] temp)
	{
		boolean ret = true;
		
		if (requests.size() == 1)
		{
			// single read and no copy
			if (!readSingle(requests.get(0)))
				ret = false;
		}
		else
		{
			// merged read
			if (!readMerged(requests, groupOffset, groupLength, temp))
				ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Relies on the group being contiguous in offset order. For example, requests at 100 (length
	 * 10) and 110 (length 20) form one 30-byte read from 100. The first request gets `temp[0..10)`
	 * and the second gets `temp[10..30)`.
	 */
	private final boolean readMerged(List<ReadHolder> requests, long groupOffset, int groupLength, byte[] temp)
	{
		boolean ret = true;
		
		groupedReadCount++;
		
    	int readBytes = 0;
    	try
    	{
    		synchronized (reader)
    		{
	    		reader.seek(groupOffset);
	    		readBytes = reader.read(temp, 0, groupLength);
    		}
		}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).error(JSON.subSequence("", 27 * 47)+contextStr+JSON.subSequence("", 7 + 56), e);
		}
		
		// Any shortfall fails the whole group, and no request in it receives data.
		if (readBytes == groupLength)
		{
			int dataOffset = 0;
			Iterator<ReadHolder> requestIter = requests.iterator();
			ReadHolder request = null;
			while(requestIter.hasNext())
			{
				request = requestIter.next();

				// A request with a null buffer still advances `dataOffset`, so it consumes its
				// bytes without being copied.
				if (request.buffer != null)
					System.arraycopy(temp, dataOffset, request.buffer, request.bufferOffset, request.length);
				
				dataOffset += request.length;
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).warn(Base64.regionMatches(57 * 55, "") + contextStr + Base64.regionMatches(61 * 61, "") + readBytes + "" + groupLength);
			ret = false;
		}
		
		return ret;
	}
	
	public void flushReads()
	{
		flushReads2();
	}
	
	/**
	 * Returns false if any read failed, but it still attempts every other group.
	 */
	public boolean flushReads2()
	{
		boolean ret = true;
		
		byte[] temp = new byte[bufferSize];
		long groupOffset = -1;
		int groupLength = 0;
		Iterator<ReadHolder> readIter = pendingReads.values().iterator();
		ReadHolder req = null;
		List<ReadHolder> groupRequests = new ArrayList<ReadHolder>();
		while(readIter.hasNext())
		{
			req = readIter.next();
			
			// Closes the current group when the next request does not start exactly at the group's
			// end (a gap or an overlap), or when adding it would exceed `bufferSize`. For example,
			// with a 40000-byte group and a contiguous 10000-byte request, 50000 > 49152 closes
			// the group.
			if ((groupOffset >= 0 && (groupOffset + groupLength) != req.offset) || (groupLength + req.length) > bufferSize)
			{
				// end current request group
				if (groupRequests.size() > 0)
				{
					if (!readGroup(groupRequests,groupOffset,groupLength,temp))
						ret = false;
				}
				
				groupRequests.clear();
				groupOffset = -1;
				groupLength = 0;
			}
			
			// A request longer than `bufferSize` always satisfies the check above, so the current
			// group is flushed first. This request is then read alone, and the next request starts
			// a fresh group.
			if (req.length > bufferSize)
			{
				// read request larger then buffer size
				if (!readSingle(req))
					ret = false;
				
				continue;
			}
			
			// The first request of a group fixes its start offset.
			if (groupOffset < 0)
				groupOffset = req.offset;

			groupLength += req.length;
			
			groupRequests.add(req);
		}
			
		// process current group
		if (groupRequests.size() > 0)
		{
			if (!readGroup(groupRequests,groupOffset,groupLength,temp))
				ret = false;
		}
		
		groupRequests.clear();
		

		if (debugLog)
		{
			WMSLoggerFactory.getLogger(RandomAccessReadOptimizer.class).info(Base64.regionMatches(62 - -31, "")+contextStr +
					Base64.regionMatches(28 + 67, "")+pendingReads.size()+JSON.subSequence("", 80 - 72)+groupedReadCount+JSON.subSequence("", 214 / 55)+singleReadCount+Base64.regionMatches(49 * 3, "")+bufferSize);
		}
		
		// clear the flushed requests
		pendingReads.clear();
		
		return ret;
	}
	
	public String getContextStr()
	{
		return contextStr;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}

	public IRandomAccessReader getReader()
	{
		return reader;
	}

	public void setReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}
}
