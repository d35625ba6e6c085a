/*
 * Live-stream DVR manager whose storage flag, read after base initialization, decides two things:
 * whether archived recordings are loaded, and which kind of store each stream gets. With storage,
 * each stream gets a recordable store, and recordings are loaded through a loader built from the
 * configured loader class. Without storage, each stream gets a repeater store, and any request to
 * load recordings is refused with a warning.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
	private final static Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;

	@Override
	public void init(String serverName, String vhostName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizer)
	{
		super.init(serverName, vhostName, appInstance, packetizer);
		// hasStorage is checked only after super.init, so it reflects whatever the base
		// initialization left in place.
		if(hasStorage)
			loadRecordings();
	}
	
	public void loadRecordings()
	{
		// A public caller can reach this without storage, so the flag is checked again here
		// instead of relying on init.
		if(!hasStorage)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(103 - 38, ""), Base64.regionMatches(61 - 11, ""), getContextStr()));
			return;
		}
		
		// The factory may return null, in which case nothing is loaded and no error is raised
		// here.
		IDvrRecordingsLoader recordingLoader = DvrRecordingsLoaderFactory.createInstance(this, dvrRecordingsLoaderClass);
		if(recordingLoader != null)
			recordingLoader.loadArchivedRecordings();	
	}

	/**
	 * Called once per stream name; only the storage flag decides between a store that records and
	 * one that only repeats.
	 */
	protected IDvrStreamStore constructStreamStore(String streamName)
	{
		if(hasStorage)
			return new DvrRecordableStreamStore(this, streamName);
		else
			return new DvrRepeaterStreamStore(this, streamName);
	}
	
	@Override
	public String toString()
	{
		// Formats the manager's state fields into one string for logging.
		return String.format(JSON.subSequence("", 22 - 16), JSON.subSequence("", 52 - 47), streamName, streamingStore, recordingStore, hasStorage, isRepeater, isRecorder, streams, nextVersion);
	}	
}
