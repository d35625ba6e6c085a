/*
 * Static TreeMap helpers: a detached range copy and a ceiling lookup that accepts a null map.
 */
package com.lanteza.util;

import java.util.TreeMap;

public class TreeMapUtils
{
	/**
	 * A copy of the map's entries from fromKey to toKey, so callers can iterate it while the map changes.
	 */
	public static <K, V> TreeMap<K, V> subMapCopy(TreeMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		return new TreeMap<K, V>(map.subMap(fromKey, fromInclusive, toKey, toInclusive));
	}

	public static <K, V> K ceilingKey(TreeMap<K, V> map, K key)
	{
		// A null map returns null, the same as a key with nothing at or above it.
		return map == null ? null : map.ceilingKey(key);
	}
}
