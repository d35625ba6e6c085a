/*
 * Chooses the time scale for aligning stores of several bitrates. Packet time is used only while
 * every store's packet times rise strictly through its time map; otherwise UTC time is used.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils
{
	/**
	 * True if every time mapping of the store starts at a later packet time than the one before it.
	 */
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		IDvrManifest manifest = store == null ? null : store.getManifest();
		IDvrTimeMap timeMap = manifest == null ? null : manifest.getTimeMap();
		// A null store, or one without a manifest or time map, counts as increasing, and so does
		// an empty map.
		if (timeMap == null)
			return true;
		long last = Long.MIN_VALUE;
		for (TimeMapRecord rec : timeMap.getTimeMap())
		{
			// Equal times fail too: records at 0, 5000 and 5000 return false.
			if (rec.packetTimecode <= last)
				return false;
			last = rec.packetTimecode;
		}
		return true;
	}

	/**
	 * Packet time if the packet times of every store increase, UTC time otherwise.
	 */
	public static DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		// A null list, or a list holding only null stores, gives PACKET_TIME.
		if (stores != null)
		{
			for (IDvrStreamStore store : stores)
			{
				if (store != null && !arePacketTimesIncreasing(store))
					return DvrTimeScale.UTC_TIME;
			}
		}
		return DvrTimeScale.PACKET_TIME;
	}
}
