/*
 * put keeps two maps in step: a hash map from sample to time, and a tree map from time to sample
 * ordered by time.
 */
package com.lanteza.wms.timedtext.model;

import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

// sample numbers and their times, looked up either way
public class SampleTimeBiMap<S, T>
{
	private Map<S, T> timeBySample = new HashMap<S, T>();
	private TreeMap<T, S> sampleByTime = new TreeMap<T, S>();

	public void put(S sample, T time)
	{
		timeBySample.put(sample, time);
		// A time that is already present overwrites its earlier sample here, while that sample's
		// entry in timeBySample remains.
		sampleByTime.put(time, sample);
	}

	public T getTime(S sample)
	{
		return timeBySample.get(sample);
	}

	// the samples at or before the given time, by time
	public SortedMap<T, S> headMapByTime(T time)
	{
		return sampleByTime.headMap(time, true);
	}

	public T lastTime()
	{
		return sampleByTime.isEmpty() ? null : sampleByTime.lastKey();
	}
}
