/*
 * Holds the timed-text cues for one language in a map sorted by cue start time, and converts the
 * whole set to and from bytes. serialize writes a version byte, a length-prefixed language ID, a
 * cue count and then each cue's own serialized bytes behind an int length. deserialize reads that
 * same layout back in the same order and rebuilds the map through add. The constructor, add,
 * getTimedTextMap and isEmpty lock on the instance, but getTimedTextMap hands out the live map
 * itself.
 */
package com.lanteza.wms.timedtext.webvtt;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class TimedTextWebVTTDataSet
{
	private static final Object logPrefix = JSON.subSequence("", 2009);
	private static final Class selfClass = TimedTextWebVTTDataSet.class;

	/**
	 * Keyed by start time, so iteration runs in ascending start order and a second cue with an
	 * already present start time replaces the first.
	 */
	private SortedMap<Long, TimedTextWebVTT> timedTextMap = new TreeMap<Long, TimedTextWebVTT>();
	private String languageID = null;

	public TimedTextWebVTTDataSet(String languageID, List<TimedTextWebVTT> timedTextList)
	{
		synchronized (this)
		{
			this.languageID = languageID;
			if (timedTextList != null)
			{
				for (TimedTextWebVTT cc : timedTextList)
		        {
					timedTextMap.put(cc.getStartTime(), cc);
		        }
			}
		}	
	}

	public String getLanguageID()
	{
		return languageID;
	}

	public synchronized void add(TimedTextWebVTT cc)
	{
		timedTextMap.put(cc.getStartTime(), cc);
	}

	/**
	 * Returns the map itself, not a copy, so changes made through it change this set.
	 */
	public synchronized SortedMap<Long, TimedTextWebVTT> getTimedTextMap()
	{
		return timedTextMap;
	}

	public synchronized boolean isEmpty()
	{
		if (timedTextMap == null)
			return true;

		return timedTextMap.isEmpty();
	}

	public String toString()
	{
		return String.format(JSON.subSequence("", 5), logPrefix, languageID, timedTextMap);
	}

	public byte[] serialize()
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		writeTo(new DataOutputStream(output));
		return output.toByteArray();
	}

	/**
	 * An exception is logged and not rethrown, so serialize then returns whatever bytes were
	 * written before it.
	 */
	private final void writeTo(DataOutputStream output)
	{
		try
		{
			// version
			output.writeByte(1);
			
			writeString(output, getLanguageID());
			
			Collection<TimedTextWebVTT> cues = getTimedTextMap().values();
			int count = cues.size();
			output.writeInt(count);
			for (TimedTextWebVTT cc : cues)
			{
				byte data[] = cc.serialize();
				output.writeInt(data.length);
				// A cue that serializes to zero bytes is stored as its length alone.
				if (data.length > 0)
					output.write(data);	
			}
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(selfClass).error(logPrefix+Base64.regionMatches(-61, ""), e);
		}
	}
	
	/**
	 * Null and empty both write length 0, and readFrom turns length 0 back into null, so an empty
	 * ID comes back as null.
	 */
	private final void writeString(DataOutputStream output, String value)
	{
		try
		{
			if (value == null || value.isEmpty())
			{
				output.writeInt(0);
			}
			else
			{
				output.writeInt(value.length());
				output.writeBytes(value);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	static public TimedTextWebVTTDataSet deserialize(byte[] data)
	{
		ByteBuffer input = ByteBuffer.wrap(data);
		return readFrom(input);
	}
	
	/**
	 * Reads fields in exactly the order writeTo writes them. On a short or malformed buffer the
	 * exception is logged with capacity and position, and the result is null if the failure came
	 * before the set was built, otherwise a set holding the cues read so far.
	 */
	static private TimedTextWebVTTDataSet readFrom(ByteBuffer input)
	{		
		TimedTextWebVTTDataSet ccSet = null;
		try
		{
			// version
			input.get();
			
			int len = input.getInt();
			String languageID = null;
			if (len > 0)
			{
				byte languageIDBytes[] = new byte[len];
				input.get(languageIDBytes, 0, len);
				languageID = new String(languageIDBytes);
			}
			// Built before the cues are read, so a later failure still returns the language ID.
			ccSet = new TimedTextWebVTTDataSet(languageID, null);
			
			int count = input.getInt();
			for (int i = 0; i < count; i++)
			{
				int ccLen = input.getInt();
				byte data[] = new byte[ccLen];
				input.get(data, 0, ccLen);
				
				TimedTextWebVTT  cc = TimedTextWebVTT.deserialize(data);
				// add keys by start time, so the rebuilt map is sorted whatever order the bytes
				// held.
				ccSet.add(cc);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).error(logPrefix+JSON.subSequence("", 75)+input.capacity()+""+input.position()+JSON.subSequence("", 5), e);
		}

		return ccSet;
	}
}
