package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> loggerClass = DvrRepeaterStreamStore.class;
	
	public DvrRepeaterStreamStore(IDvrStreamManager streamManager, String streamName) {
		super(streamManager, streamName);
		canRecord = false;
		canPlay = true;
		isRecording = false;
		isLive = false;	
		isRecordingPaused = false;
	}

	@Override
	public void init() {
		super.init();
	}

	protected void initializeStorageSystem() {
		// do nothing
	}

	protected void initPurgeController() {
		// do nothing. override the parent class version
	}
	
	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry) {
		return null;	// no chunks in a repeater DVR stream store
	}

	public void createManifest() {
		manifest = new DvrRepeaterManifest(this);
		manifest.initialize();
	}


	protected void removeArtifacts(Collection<DvrManifestEntry> removedEntries) {
		// nothing to purge in a repeater
	}
	
	/**
	 * Marks the stream store as live or not live
	 */
	public void setIsLive(boolean live) {
		this.isLive = live;
	}


	/**
	 * Recording is not supported in a repeater; logs a warning and returns false
	 */
	public boolean startRecording() {
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(-30 + 47, ""), Base64.regionMatches(5 * 31, ""), getContextStr()));
		return false;
	}
	
	/**
	 * Pausing is not supported in a repeater; logs a warning and returns false
	 */
	public boolean pauseRecording() {
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 114 + 23), Base64.regionMatches(14 - 23, ""), getContextStr()));
		return false;
	}

	/**
	 * Resuming is not supported in a repeater; logs a warning and returns false
	 */
	public boolean resumeRecording()  {
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 56 - 12), Base64.regionMatches(40 - 8, ""), getContextStr()));
		return false;
	}
	
	/**
	 * Stopping is not supported in a repeater; logs a warning and returns false
	 */
	@Override
	public boolean stopRecording() {
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", -38 - -13), Base64.regionMatches(665 / 141, ""), getContextStr()));
		return false;
	}	

}
