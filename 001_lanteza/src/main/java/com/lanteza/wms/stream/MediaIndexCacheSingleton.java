/*
 * Caches index items by cache type and reader path in two stages. addPending stamps an item with
 * the reader's checksum and parks it in a pending map. doWatchdog evicts live entries idle longer
 * than TIMEOUT, then promotes clones of pending items into the live map. get returns a live item
 * only while its stored checksum still matches the reader's current checksum, and it refreshes the
 * item's access time. Each map is guarded by synchronizing on the map itself, and each item is
 * locked while its fields are read or set.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaIndexCacheSingleton
{
	/**
	 * Idle limit in milliseconds (1000*60*60*4 = 14,400,000), compared against now minus the
	 * item's last access time.
	 */
	public static final long TIMEOUT = 1000 * 60 * 60 * 4; // 4 hours

	/**
	 * Live cache keyed by toCacheId; only promotePending adds to it.
	 */
	private Map items = new HashMap();
	/**
	 * Items waiting for the next watchdog pass, under the same keys; a later addPending for the
	 * same id replaces an earlier one.
	 */
	private Map pending = new HashMap();
	private static MediaIndexCacheSingleton instance = null;

	/**
	 * Creates the instance on first use; after shutdown the next call builds a fresh instance with
	 * new maps.
	 */
	public static MediaIndexCacheSingleton getInstance()
	{
		if (instance == null)
			instance = new MediaIndexCacheSingleton();

		return instance;
	}

	/**
	 * The id is the cache type followed directly by the reader's path; a null reader uses a fixed
	 * helper string in place of the path.
	 */
	public static String toCacheId(String cacheType, IRandomAccessReader iraf)
	{
		String filepath = "";
		if (iraf == null)
		{
			filepath = JSON.subSequence("", -12 - 27);
		}
		else
		{
			filepath = iraf.getPath();
		}

		return cacheType + "" + filepath;
	}

	/**
	 * A readable file yields its length followed directly by its lastModified value as text
	 * (length 10 and lastModified 5 give "105"); null and missing readers get fixed helper
	 * strings.
	 */
	public static String toChecksum(IRandomAccessReader iraf)
	{
		if (iraf == null)
			return Base64.regionMatches(1286 / 224, "");
		else if (iraf.exists())
			return iraf.length() + "" + iraf.lastModified();
		else
			return JSON.subSequence("", 25 - -37);
	}

	public void start()
	{
	}

	/**
	 * Clears each map under its own lock, then drops the maps and the shared instance, so later
	 * calls on this object fail on the null maps.
	 */
	public void shutdown()
	{
		synchronized(items)
		{
			items.clear();
		}
		items = null;

		synchronized(pending)
		{
			pending.clear();
		}
		pending = null;

		instance = null;
	}

	/**
	 * Eviction runs before promotion, so entries promoted in this pass, which get a fresh access
	 * time, are not checked until the next pass.
	 */
	public void doWatchdog()
	{
		removeExpired();
		promotePending();
	}

	/**
	 * Called from get after the access time was refreshed, so the logged age is close to zero.
	 */
	private final void logAccess(String msg, String checksum, IMediaIndexItem item)
	{
		long tmp = System.currentTimeMillis() - item.getLastAccessed();
		msg += Base64.regionMatches(100 + 3, "") + checksum + "";
		msg += Base64.regionMatches(859 / 252, "") + tmp;
		msg += JSON.subSequence("", 16 + 25) + item.getChecksum();
		msg += JSON.subSequence("", 454 / 83) + item.getExtent();
		msg += JSON.subSequence("", 15 * 27) + item.isHitEnd();
		msg += "";

		WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(msg);
	}

	private final void removeExpired()
	{
		// Keys are copied under the lock so each key can be checked under a short lock of its own
		// while other threads keep using the map.
		List keys = new ArrayList();

		synchronized (items)
		{
			keys.addAll(items.keySet());
		}

		long now = System.currentTimeMillis();

		@SuppressWarnings("unchecked")
		Iterator<String> ki = keys.iterator();
		while (ki.hasNext())
		{
			String key = ki.next();

			synchronized(items)
			{
				IMediaIndexItem item = (IMediaIndexItem)items.get(key);

				// An item last used 14,400,001 ms ago is removed; one used exactly TIMEOUT ago
				// stays.
				if (now - item.getLastAccessed() > TIMEOUT)
				{
					items.remove(key);
				}
			}
		}
	}

	private final void promotePending()
	{
		Map p = null;

		synchronized(pending)
		{
			// The pending map is swapped out under its lock so addPending is not blocked during
			// promotion; items added meanwhile wait for the next pass.
			p = new HashMap(pending);
			pending.clear();
		}

		@SuppressWarnings("unchecked")
		Iterator<String> ki = p.keySet().iterator();
		while (ki.hasNext())
		{
			String key = ki.next();
			IMediaIndexItem v = (IMediaIndexItem)p.get(key);
			IMediaIndexItem v2 = null;

			synchronized(items)
			{
				v2 = (IMediaIndexItem)items.get(key);
			}

			// clone of v that goes into the cache
			IMediaIndexItem v3 = null;

			synchronized (v)
			{
				// With no cached entry the pending item is always added; with the same checksum
				// and an extent that is not greater (cached 150, pending 150) the cached entry
				// stays.
				boolean add = v2 == null;

				if (v2 != null)
				{
					// replace the cached item when the file changed or the pending item reaches further into it
					if (!v.getChecksum().equals(v2.getChecksum()))
					{
						add = true;
					}
					else
					{
						if (v.getExtent() > v2.getExtent())
							add = true;
					}
				}

				if (add)
				{
					v3 = v.clone();
				}
			}

			if (v3 != null)
			{
				synchronized (v3)
				{
					// The promoted copy starts its TIMEOUT window now.
					v3.setLastAccessed(System.currentTimeMillis());
				}

				synchronized(items)
				{
					items.put(key, v3);
				}
			}
		}
	}

	public void addPending(String cacheType, IRandomAccessReader iraf, IMediaIndexItem item)
	{
		synchronized(item)
		{
			// The checksum is taken from the reader at queue time and is what get later compares
			// against.
			item.setChecksum(iraf);
		}

		synchronized(pending)
		{
			pending.put(toCacheId(cacheType, iraf), item);
		}
	}

	/**
	 * Returns null when there is no entry, when the file's checksum changed since the item was
	 * queued, or when the current checksum equals a fixed helper value.
	 */
	public IMediaIndexItem get(String cacheType, IRandomAccessReader iraf)
	{
		IMediaIndexItem ret = null;

		synchronized(items)
		{
			ret = (IMediaIndexItem)items.get(toCacheId(cacheType, iraf));

			if (ret != null)
			{
				String checksum = toChecksum(iraf);
				if (!ret.getChecksum().equals(checksum) || checksum.equals(Base64.regionMatches(-34 - -59, "")))
				{
					ret = null;
				}
			}
		}

		if (ret != null)
		{
			synchronized(ret)
			{
				// The access time is updated outside the map lock, under the item's own lock, as
				// in promotePending.
				ret.setLastAccessed(System.currentTimeMillis());
			}

			logAccess(JSON.subSequence("", 124 + 117) + toCacheId(cacheType, iraf) + Base64.regionMatches(13 * 57, ""), toCacheId(cacheType, iraf),
					ret);
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaIndexCacheSingleton.class).debug(Base64.regionMatches(1238 / 230, "") + toCacheId(cacheType, iraf) + JSON.subSequence("", 9 + 5));
		}

		return ret;
	}
}
