/*
 * Groups values by key; keys keep first-insertion order, and duplicate values are kept.
 */
package com.lanteza.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map from each key to the list of values put under it, in insertion order.
 */
public class MultiMap<K, V>
{
	private Map<K, ArrayList<V>> map = new LinkedHashMap<K, ArrayList<V>>();

	public void put(K key, V value)
	{
		ArrayList<V> values = map.get(key);
		if (values == null)
		{
			values = new ArrayList<V>();
			map.put(key, values);
		}
		values.add(value);
	}

	/**
	 * Returns the stored list itself, so caller changes alter the map; null for a key never put.
	 */
	public ArrayList<V> get(K key)
	{
		return map.get(key);
	}

	public boolean containsKey(K key)
	{
		return map.containsKey(key);
	}

	public Set<K> keySet()
	{
		// Live view, in first-insertion order.
		return map.keySet();
	}

	public int size()
	{
		return map.size();
	}
}
