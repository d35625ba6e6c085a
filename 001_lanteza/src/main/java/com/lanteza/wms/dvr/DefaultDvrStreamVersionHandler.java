/*
 * Decides, from the stream manager's archive strategy string, which DVR stream store to record
 * into or play from, and whether an archived store should be loaded or deleted. Each decision
 * first calls getArchiveStrategy, which falls back to a fixed constant if the manager throws.
 * Store selection reverses the manager's store list and takes the first store that can record or
 * play, so later entries in the list are preferred. handleArchivedStream wraps
 * shouldLoadArchivedStream: on yes it has the manager load the store, and on no it logs an info
 * line.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler {

	private static final Class<DefaultDvrStreamVersionHandler> logClass = DefaultDvrStreamVersionHandler.class;

	/**
	 * versionedStreamName is not used here; the strategy comes only from the manager.
	 */
	public String getArchiveStrategy(IDvrStreamManager streamManager, String versionedStreamName) {
		String archiveStrategy;
		try
		{
			// ask the stream manager what the archive pref is for now
			archiveStrategy = streamManager.getArchiveStrategy();
		} catch (Exception e)
		{
			// fall back to a default strategy on an error
			archiveStrategy = JSON.subSequence("", 390/113);
		}
		
		return archiveStrategy;
	}


	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String versionedStreamName)
	{
		IDvrStreamStore store = null;
		String archiveStrategy = getArchiveStrategy(streamManager, versionedStreamName);

		// Only this one strategy value allows reuse of an existing store; under any other value
		// the method returns null.
		if(Base64.regionMatches(61+121, "").equals(archiveStrategy))
		{
			// Pick the most recent version to determine if we should really record to it.
			List<IDvrStreamStore> stores = streamManager.getStreamStores();
			if(stores != null && !stores.isEmpty())
			{
				// Collections.reverse reorders the list in place, so if getStreamStores hands back
				// the manager's own list, its order is flipped for every other user as well. With
				// stores [v1, v2, v3] where v3 cannot record, v2 is chosen.
				Collections.reverse(stores);
				for(IDvrStreamStore possibleStore : stores )
				{
					if(possibleStore.canRecord())
					{
						store = possibleStore;
						break;
					}
				}
			}
		}

		return store;
	}
	
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String versionedStreamName)
	{
		IDvrStreamStore store = null;
		
		IDvrStreamStore recordingStore = streamManager.getRecordingStreamStore();
		// A recording store that can play wins outright, and the stored versions are searched only
		// when it is absent or cannot play.
		if(recordingStore != null && recordingStore.canPlay())
		{
			store = recordingStore;
		}
		else
		{
			List<IDvrStreamStore> stores = streamManager.getStreamStores();
			if(stores != null && !stores.isEmpty())
			{
				Collections.reverse(stores);
				for(IDvrStreamStore possibleStore : stores )
				{
					if(possibleStore.canPlay())
					{
						store = possibleStore;
						break;
					}
				}
			}
		}

		return store;
	}
	
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String versionedStreamName, SortedSet<Integer> storedVersions, DvrManifestHolder archivedManifestHolder)
	{
		boolean loadArchivedStream = false;
		
		if(shouldLoadArchivedStream(streamManager, streamBaseName, versionedStreamName, storedVersions, archivedManifestHolder))
		{
			streamManager.loadArchivedStore(versionedStreamName, archivedManifestHolder);			
			loadArchivedStream = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 47*53), JSON.subSequence("", 1278/190), streamManager.getApplicationInstance().getContextStr(), versionedStreamName));
		}
		
		return loadArchivedStream;
	}

	/**
	 * The strategy is looked up with the base name, not the versioned name.
	 */
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String versionedStreamName, SortedSet<Integer> storedVersions, DvrManifestHolder archivedManifestHolder)
	{
		String archiveStrategy = getArchiveStrategy(streamManager, streamBaseName);
		boolean shouldLoadArchivedStream = false;
		
		// Under this strategy only the highest stored version loads. With storedVersions {1, 2,
		// 3}, a name that parses to version 3 loads and one that parses to version 2 does not.
		// last() throws NoSuchElementException if the set is empty.
		if (archiveStrategy.equals(JSON.subSequence("", 907/153)))
		{
			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamName);
			if(storedVersions.last() == version )
			{
				shouldLoadArchivedStream = true;
			}
		}
		else
		{
			
			// Otherwise the manifest decides: either of two boolean properties is enough to load,
			// and each defaults to false when absent.
			boolean firstPropertyValue = archivedManifestHolder.getPropertyBoolean(JSON.subSequence("", 25*33), false);
			boolean secondPropertyValue = archivedManifestHolder.getPropertyBoolean(JSON.subSequence("", 478/104), false);

			if( firstPropertyValue || secondPropertyValue )
			{
				shouldLoadArchivedStream = true;
			}
		}
		return shouldLoadArchivedStream;
	}
	

	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore existingArchivedStore)
	{
		String streamBaseName = streamManager.getStreamBaseName();
		String archiveStrategy = getArchiveStrategy(streamManager, streamBaseName);
		boolean deleteArchived = false;
		
		// Deletion depends on the strategy alone; the existingArchivedStore argument is never
		// consulted.
		if(archiveStrategy.equals(Base64.regionMatches(26+80, ""))) 
		{
			deleteArchived = true;
		}
		
		return deleteArchived;
	}
}
