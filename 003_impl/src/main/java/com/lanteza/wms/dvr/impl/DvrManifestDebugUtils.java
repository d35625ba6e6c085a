/*
 * Debug helpers that write manifest contents to the log at info level, one line per manifest
 * entry, each tagged with a caller-supplied label. A whole manifest is dumped as the fixed channel
 * numbers 0, 999, 998, 9 and 8, in that order. Each channel dump walks the channel's index map in
 * its iteration order. In brief mode, a channel with more than two entries shows only its first
 * and last entries, with a single marker line between them.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChannelManifest;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.Set;

public class DvrManifestDebugUtils
{
	private static final Class<DvrManifestDebugUtils> logClass = DvrManifestDebugUtils.class;
	
	public static void dumpManifest(String label, IDvrManifest manifest, boolean briefCombinedMap)
	{
		// Each of these channel lookups must return a non-null channel, because the per-channel
		// dump dereferences it without a check.
		dumpChannelManifest(label, manifest.getManifestChannel(0), briefCombinedMap);
		dumpChannelManifest(label, manifest.getManifestChannel(999), briefCombinedMap);
		dumpChannelManifest(label, manifest.getManifestChannel(998), briefCombinedMap);
		dumpChannelManifest(label, manifest.getManifestChannel(9), briefCombinedMap);
		dumpChannelManifest(label, manifest.getManifestChannel(8), briefCombinedMap);
	}
	
	public static void dumpManifest(String label, IDvrManifest manifest)
	{
		dumpManifest(label, manifest, true);
	}
	
	public static void dumpChannelManifest(String label, IDvrChannelManifest channel)
	{
		dumpChannelManifest(label, channel, true);
	}
	
	public static void dumpChannelManifest(String label, IDvrChannelManifest channel, boolean brief)
	{
		Set<Map.Entry<Integer, DvrManifestEntry>> mapSet = channel.getIndexMap().entrySet();
		int mapSize = mapSet.size();
		// Brief view needs more than two entries, since with two or fewer there is nothing between
		// first and last. For example, five entries give index 0 and 4 dumped, index 1 replaced by
		// the marker, and indexes 2 and 3 skipped.
		boolean briefView = (brief && mapSize > 2) ? true : false;
		
		int partcounter=-1;
		for(Map.Entry<Integer, DvrManifestEntry> entry : mapSet)
		{
			partcounter++;
			if(briefView)
			{
				// in brief view only the first and last entries are dumped
				if(partcounter == 1)
				{
					WMSLoggerFactory.getLogger(logClass).info(label + Base64.regionMatches(115 + 78, ""));
					continue;
				}
				else if(partcounter>=1 && partcounter<(mapSize-1))
				{
					continue;
				}
			}
			
			dumpManifestEntry(label, entry.getValue());
		}
	}

	public static void dumpManifestEntry(String label, DvrManifestEntry entry)
	{
		// The logged content comes from the entry's own toString.
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(120 + 116, "i>nupt!"), label, entry));
	}

}
