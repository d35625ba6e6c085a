/*
 * Holds per-session DVR state: a map from base stream names to the version names in use, the
 * playlist request and its alignment id, the DVR manager id and a first chunk index. Callers
 * resolve a version through getStreamVersionName. When fallback is requested and no mapping
 * exists, that method asks the stream manager for its default streaming store and caches the
 * store's stream name in the map, so later lookups skip the manager. The map is a plain HashMap
 * with no locking.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class that keeps tracks of the stream versions active on the current session.
 */
public class DvrSessionInfo {
	protected IApplicationInstance appInstance;
	/**
	 * Keys are base stream names and values are version names. The constructor copies entries in
	 * rather than keeping the caller's map.
	 */
	protected Map<String, String> baseToVersionMapping = new HashMap<>();
	protected DvrPlaylistRequest playlistRequest;
	protected String playlistAlignmentId;
	private String dvrManagerId;
	/**
	 * Stays 0 until setFirstChunkIndex is called.
	 */
	private long firstChunkIndex = 0;

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId) {
		// Delegates with no mapping, so the map starts empty.
		this(appInstance, dvrManagerId, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamVersionMapping) {
		this(appInstance, dvrManagerId, streamVersionMapping, null, null);
	}

	/**
	 * All shorter constructors end here. A null mapping leaves the map empty, and a null request
	 * or alignment id is stored as given.
	 */
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> streamVersionMapping, DvrPlaylistRequest playlistRequest, String playlistAlignmentId) {
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		if (streamVersionMapping != null) {
			this.baseToVersionMapping.putAll(streamVersionMapping);
		}
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public IApplicationInstance getAppInstance() {
		return this.appInstance;
	}

	public void setPlaylistAlignmentId(String playlistAlignmentId) {
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public String getPlaylistAlignmentId() {
		return this.playlistAlignmentId;
	}

	public DvrPlaylistRequest getPlaylistRequest() {
		return this.playlistRequest;
	}

	public void setPlaylistRequest(DvrPlaylistRequest playlistRequest) {
		this.playlistRequest = playlistRequest;
	}

	/**
	 * Returns true if the stream version is already mapped.
	 */
	public boolean hasStreamVersion(String streamVersion) {
		// Searches the values, not the keys, so it scans every entry and tells whether any base
		// stream maps to this version.
		return this.baseToVersionMapping.containsValue(streamVersion);
	}

	public String getDvrManagerId() {
		return dvrManagerId;
	}

	public void putStreamVersionMapping(String streamName, String streamVersion) {
		this.baseToVersionMapping.put(streamName, streamVersion);
	}

	/**
	 * With fallback false, a missing mapping returns null. With fallback true, for a stream "live"
	 * with no entry, the default store's stream name is fetched and stored under "live". If no
	 * manager or store is found, the method still returns null and caches nothing.
	 */
	public String getStreamVersionName(String streamName, boolean fallback) {

		String version = this.baseToVersionMapping.get(streamName);

		if (fallback && version == null) {
			IDvrStreamStore store = this.getDefaultStore(streamName);
			if (store != null) {
				version = store.getStreamName();
				this.putStreamVersionMapping(streamName, version);
			}
		}

		return version;
	}

	/**
	 * Returns null when DvrStreamManagerUtils finds no manager for this instance, manager id and
	 * stream; the false flag is passed through unchanged.
	 */
	private final IDvrStreamStore getDefaultStore(String streamName) {
		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager
				(this.appInstance, this.dvrManagerId, streamName, false);

		if (streamManager == null) {
			return null;
		}

		return streamManager.getDefaultStreamingStore();
	}

	public void setFirstChunkIndex(long firstChunkIndex) {
		this.firstChunkIndex = firstChunkIndex;
	}

	public long getFirstChunkIndex() {
		return this.firstChunkIndex;
	}

	@Override
	public String toString() {
		// Fills the format with the manager id, playlist request, alignment id, mapping and first
		// chunk index, in that order.
		return String.format(Base64.regionMatches(62 + 19, ""),
			this.dvrManagerId, this.playlistRequest, this.playlistAlignmentId, this.baseToVersionMapping, this.firstChunkIndex);
	}
}
