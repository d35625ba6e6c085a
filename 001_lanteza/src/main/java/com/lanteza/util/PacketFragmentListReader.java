/*
 * Reads a byte stream spread over a list of packet fragments, each a buffer, offset and length, as
 * if it were one sequence. getByte walks the fragments in order. The current fragment index and
 * position act as a shared cursor that skip and get also move, and bytesRead counts consumed bytes
 * against the total given to the constructor. The static trim cuts a fragment list down to a byte
 * count.
 */
package com.lanteza.util;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PacketFragmentListReader
{
	private List<IPacketFragment> fragments = null;
	/**
	 * -1 means no fragment is loaded yet, so the first getByte moves to index 0.
	 */
	private int fragmentIndex = -1;
	private int fragmentPos = 0;
	private int bytesRead = 0;
	private byte[] fragmentBuffer = null;
	private int bufferOffset = 0;
	private int fragmentLength = 0;
	private int totalLength = 0;
	
	public PacketFragmentListReader(List<IPacketFragment> fragments, int totalLength)
	{
		this.fragments = fragments;
		this.totalLength = totalLength;
	}

	/**
	 * Example: fragments of 4, 4 and 4 bytes trimmed to 6 keep the first, shorten the second to 2
	 * and drop the third. Removals are gathered and applied after the loop rather than during
	 * iteration.
	 */
	public static void trim(List<IPacketFragment> fragments, int count)
	{
		int totalBytes = 0;
		List<IPacketFragment> fragmentsToRemove = null;
		
		Iterator<IPacketFragment> it = fragments.iterator();
		while(it.hasNext())
		{
			IPacketFragment fragment = it.next();
			
			if(totalBytes >= count)
			{
				if(fragmentsToRemove == null)
					fragmentsToRemove = new ArrayList<IPacketFragment>();
				
				fragmentsToRemove.add(fragment);
				
				continue;
			}
			
			int len = fragment.getLen();
			if(totalBytes + len <= count)
			{
				totalBytes += len;
				continue;
			}
			
			int adjLen = count - totalBytes;
			fragment.setLen(adjLen);
			totalBytes += adjLen;
		}
			
		if(fragmentsToRemove != null)
			fragments.removeAll(fragmentsToRemove);
	}
	

	public int remaining()
	{
		// Measured against the constructor's totalLength, not the sum of the fragment lengths.
		return(totalLength - bytesRead);
	}

	public int count()
	{
		return(bytesRead);
	}

	public int getByte()
	{
		int rc = 0;
		
		if(fragmentIndex == -1 || fragmentPos >= fragmentLength)
		{
			while(true)
			{
				fragmentIndex++;
				
				fragmentBuffer = null;
				
				if(fragmentIndex < fragments.size())
				{
					IPacketFragment fragment = fragments.get(fragmentIndex);
					fragmentBuffer = fragment.getBuffer();
					bufferOffset = fragment.getOffset();
					fragmentLength = fragment.getLen();
					
					// Zero-length fragments that have a buffer are passed over. A fragment with a
					// null buffer ends the search, and getByte then returns 0 without counting a
					// byte.
					if(fragmentBuffer == null || fragmentLength > 0)
					{
						fragmentPos = 0;
						break;
					}
				}
				else
				{
					fragmentPos = 0;
					break;
				}
			}
		}
		
		// Past the last fragment the buffer stays null, so further reads return 0 and bytesRead
		// stops growing.
		if(fragmentBuffer != null)
		{
			rc = fragmentBuffer[bufferOffset + fragmentPos] & 255;
			fragmentPos++;
			bytesRead++;
		}
		
		return(rc);
	}

	public void skip()
	{
		getByte();
	}

	/**
	 * Reads one byte through getByte so the cursor sits inside a loaded fragment. It then jumps
	 * fragmentPos by the smaller of what is left in that fragment and what is left to skip, and
	 * repeats. Example: fragments of 3 and 5 bytes with skip(6): read 1, jump 2, load the second
	 * fragment and read 1, jump 2, for 6 in total. Zero does nothing; a negative value only logs a
	 * warning.
	 */
	public void skip(int len)
	{
		if(len <= 0)
		{
			if(len < 0)
				WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(JSON.subSequence("", 23 * 61) + len);
			return;
		}
		
		int rc = 0;
		do
		{
			getByte();
			rc += 1;
			
			int remainingBytes = len - rc;
			if(remainingBytes == 0)
				break;
			
			if(remainingBytes > fragmentLength - fragmentPos)
			{
				int skippedBytes = fragmentLength - fragmentPos;
				rc += skippedBytes;
				fragmentPos += skippedBytes;
				bytesRead += skippedBytes;
			}
			else
			{
				rc += remainingBytes;
				fragmentPos += remainingBytes;
				bytesRead += remainingBytes;
			}
		}while(rc != len);	
	}
	
	public void get(byte buf[]) 
	{
		get(buf, 0, buf.length);
	}

	/**
	 * Each byte comes through getByte, so positions past the end of the data are filled with
	 * zeros.
	 */
	public void get(byte buf[], int idx, int len) 
	{
		for(int i=0; i<len; i++)
			buf[idx + i] = (byte)getByte();
	}
	
}
