/*
 * Holds a named, numbered group of stream names plus an optional media list, properties and a
 * transcode flag. Access to the name set is synchronized on the set. toHashString builds a sorted
 * identity string and caches it. Every add or remove clears that cache.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup {

	private Set<String> names = new HashSet<String>();
	/**
	 * Default group name comes from the helper, used until setName is called.
	 */
	private String name = Base64.regionMatches(60 - -33, "(04..5-");
	/**
	 * -1 until setId assigns an id.
	 */
	private long id = -1L;

	private String hashString = null;
	private MediaList mediaList = null;

	private WMSProperties properties = null;

	private boolean transcodeResult = false;

	public boolean add(String streamName) {
		boolean ret = false;
		synchronized (names) {
			// The cached string is cleared even when the name was already present and the set does
			// not change.
			hashString = null;
			ret = names.add(streamName);
		}
		return ret;
	}

	public boolean addAll(Collection<String> streamNames) {
		boolean ret = false;
		synchronized (names) {
			hashString = null;
			ret = names.addAll(streamNames);
		}

		return ret;
	}

	public boolean remove(String streamName) {
		boolean ret = false;

		synchronized (names) {
			hashString = null;
			ret = names.remove(streamName);
		}

		return ret;
	}

	public boolean contains(String streamName) {
		boolean ret = false;

		synchronized (names) {
			ret = names.contains(streamName);
		}

		return ret;
	}

	/**
	 * Copies this group's names into the caller's set; the caller's set is not locked here.
	 */
	public void addNamesToSet(Set<String> names) {
		synchronized (this.names) {
			names.addAll(this.names);
		}
	}

	/**
	 * Returns a Set of names of the group
	 * 
	 * @return Set of names
	 */
	public Set<String> getNames() {
		// Returns a copy, so callers can change it without touching the group.
		Set<String> ret = new HashSet<String>();

		synchronized (names) {
			ret.addAll(names);
		}

		return ret;
	}

	/**
	 * Returns a string that can be used as a unique identifier for the collection of names in the group
	 * 
	 * @return a hash string
	 */
	public String toHashString() {
		// Returns the cached string when no add, addAll or remove has happened since it was built.
		synchronized (names) {
			if (hashString != null)
				return hashString;
		}

		// Uses the current group name; setName does not clear the cache, so a string built earlier
		// keeps the earlier name.
		String ret = "|" + name + "|";

		// sort so the same names always give the same string
		List<String> list = new ArrayList<String>();

		synchronized (names) {
			list.addAll(names);
			// Sorting makes the result independent of insertion order: name g with names {b, a}
			// gives "|g|a|b|".
			Collections.sort(list);

			for (String streamName : list) {
				ret += streamName + "|";
			}

			hashString = ret;
		}

		return ret;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public MediaList getMediaList() {
		return mediaList;
	}

	public void setMediaList(MediaList mediaList) {
		this.mediaList = mediaList;
	}

	public WMSProperties getProperties() {
		return properties;
	}

	/**
	 * With ensure true, an empty property set is created on first use; the other getter may return
	 * null.
	 */
	public WMSProperties getProperties(boolean ensure) {
		if (ensure && properties == null) {
			properties = new WMSProperties();
		}

		return properties;
	}

	public boolean isTranscodeResult() {
		return transcodeResult;
	}

	public void setTranscodeResult(boolean transcodeResult) {
		this.transcodeResult = transcodeResult;
	}
}
