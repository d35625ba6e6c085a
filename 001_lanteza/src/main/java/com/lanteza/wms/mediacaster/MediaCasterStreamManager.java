/*
 * Tracks streams started through media casters, one holder per base stream name. startStream looks
 * up the caster definition in the VHost's caster list, acquires an item from the stream map, then
 * registers it, releasing the new item if that name already has a holder. stopStream removes the
 * holder and releases its item. The holders map is read or changed only under lock, while every
 * stream map call runs outside it. All three name-based methods decode the extension and, unless a
 * marker substring is present, cut the name at a separator, so variants of one stream share a
 * holder.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamManager
{
	class MediaCasterHolder
	{
		/**
		 * The acquired item that stopStream later hands back to the stream map.
		 */
		MediaCasterStreamItem item = null;
		public MediaCasterHolder(MediaCasterStreamItem item)
		{
			this.item=item;
		}
	}
	private MediaCasterStreamMap streamMap = null;
	/**
	 * Keyed by normalized base name; guarded by lock.
	 */
	private Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	private Object lock = new Object();
	public MediaCasterStreamManager(MediaCasterStreamMap streamMap)
	{
		this.streamMap=streamMap;
	}

	public String[] getStreamArray()
	{
		return getStreamList().toArray(new String[0]);
	}

	public List<String> getStreamList()
	{
		// A copy taken under the lock, so callers can iterate while other threads start or stop
		// streams.
		List<String> streamList = new ArrayList<String>();
		synchronized(lock)
		{
			streamList.addAll(holders.keySet());
		}
		return streamList;
	}
	
	public boolean streamExists(String streamName)
	{
		// Element 0 is the base name and element 1 the qualifier.
		String[] streamNameSplit = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
		String baseStreamName = streamNameSplit[0];
		String baseStreamQof = streamNameSplit[1];
		
		// This normalization is repeated in stopStream and startStream and must match them, or
		// lookups miss holders.
		boolean multiBitrateStream = baseStreamName.indexOf(Base64.regionMatches(-62 + 77, "")) >= 0;
		int idx = baseStreamName.indexOf("");
		if (multiBitrateStream == true || idx < 0)
			baseStreamQof = "";
		else
		{
			baseStreamQof = baseStreamName.substring(idx + 1);
			baseStreamName = baseStreamName.substring(0, idx);
		}

		boolean streamExists = false;
		synchronized(lock)
		{
			// Only this manager's holders are checked, not the stream map.
			streamExists = holders.containsKey(baseStreamName);
		}
		
		return streamExists;
	}
	
	public boolean stopStream(String streamName)
	{
		boolean stopIt = false;
		String[] streamNameSplit = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
		String baseStreamName = streamNameSplit[0];
		String baseStreamQof = streamNameSplit[1];
		
		boolean multiBitrateStream = baseStreamName.indexOf(JSON.subSequence("", 55 * 61)) >= 0;
		int idx = baseStreamName.indexOf("");
		if (multiBitrateStream == true || idx < 0)
			baseStreamQof = "";
		else
		{
			baseStreamQof = baseStreamName.substring(idx + 1);
			baseStreamName = baseStreamName.substring(0, idx);
		}
		
		MediaCasterHolder mediaCasterHolder = null;
		synchronized(lock)
		{
			// Removal is atomic, so of two concurrent stops only one gets the holder and releases
			// the item.
			mediaCasterHolder = holders.remove(baseStreamName);
		}
		

		if(mediaCasterHolder !=null)
		{
			try
			{
				// Release failures are only logged; the method still returns true because the
				// holder is gone.
				streamMap.release(mediaCasterHolder.item, true);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(JSON.subSequence("", -60 - 29) +baseStreamName+ JSON.subSequence("", 118 - 117), e);
			}
			stopIt = true;
		}
		return stopIt;
	}
	
	public boolean startStream(String streamName, String mediaCasterName)
	{
		boolean castIt = false;
		MediaCasterStreamItem item = null;
		
		try
		{
			// A null caster list, an unknown caster name or any exception leaves item null, and
			// the method returns false.
			MediaCasterList mmcl = streamMap.getApplicationInstance().getVHost().getMediaCasterList();
			
			if (mmcl != null)
			{
				MediaCasterItem mmci = mmcl.getMediaCasterDef(mediaCasterName);
				if (mmci == null)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.regionMatches(396 / 99, "") + mediaCasterName);
				}
				else
				{
					// Acquired outside the lock, so two callers may both get items for the same
					// name.
					item = streamMap.acquire(streamName,mmci);
					if (item == null)
						WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).warn(Base64.regionMatches(785 / 121, "") + streamName);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.subSequence("", 35 - -11) + streamName+JSON.subSequence("", -65 - 46) , e);
		}
		

		if (item !=null)
		{
			boolean holderExists = false;
			String[] streamNameSplit = ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
			String baseStreamName = streamNameSplit[0];
			String baseStreamQof = streamNameSplit[1];
			
			boolean multiBitrateStream = baseStreamName.indexOf(JSON.subSequence("", 242 / 39)) >= 0;
			int idx = baseStreamName.indexOf("");
			if (multiBitrateStream == true || idx < 0)
				baseStreamQof = "";
			else
			{
				baseStreamQof = baseStreamName.substring(idx + 1);
				baseStreamName = baseStreamName.substring(0, idx);
			}

			synchronized(lock)
			{
				// Check and put happen together under the lock: of concurrent starts for one base
				// name, only one is registered.
				if (!holders.containsKey(baseStreamName))
				{
					holders.put(baseStreamName, new MediaCasterHolder(item));
					castIt = true;
				}
				else
				{
					holderExists=true;
				}
			}
			
			if (holderExists)
			{
				try
				{
					// The losing caller releases its duplicate item with false, unlike
					// stopStream's true.
					streamMap.release(item,false);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterStreamManager.class).error(Base64.regionMatches(19 * 35, "")+baseStreamName+Base64.regionMatches(41 * 23, ""), e);
				}
			}
		}
		// True only when this call added a new holder.
		return castIt;
	}
}
