/*
 * Process-wide singleton that caches playlist alignments under an ID built from the stores'
 * context strings. The first request for a set of stores builds either a simple or a full
 * alignment, chosen by an application property. It fills that alignment through its resolver and
 * registers one shared listener on each store's DVR manager. Later requests for the same store
 * set, in any order, return the cached object. The listener drops the entry once a store is
 * destroyed and none of the set's other streams can be found. Every map access locks the manager
 * instance.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStoreListener;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

public class DvrMbrAlignmentManager {
	
	/**
	 * volatile makes the double-checked locking in getInstance publish a fully constructed
	 * instance to threads that skip the synchronized block.
	 */
	private volatile static DvrMbrAlignmentManager instance = null;
	
	private DvrMbrAlignmentManager() {
		
	}
	
	public static DvrMbrAlignmentManager getInstance() {
		if (instance == null)
		{
			synchronized(DvrMbrAlignmentManager.class)
			{
				if (instance == null)
				{
					instance = new DvrMbrAlignmentManager();
				}
			}
		}
		return instance;
	}
	
	private final HashMap<String, IDvrMbrPlaylistAlignment> alignmentsById = new HashMap<>();
	
	/**
	 * Lookup only: returns null for an unknown ID and never creates an alignment.
	 */
	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(String alignmentId) {
		return alignmentsById.get(alignmentId);
	}

	public synchronized IDvrMbrPlaylistAlignment getDvrMbrPlaylistAlignment(IHTTPStreamerApplicationContext httpAppContext, List<Long> masterPlaylistStreamIndex, List<IDvrStreamStore> stores) {
		
		// When CollectionUtils.isEmpty reports no stores, returns null and caches nothing.
		if (CollectionUtils.isEmpty(stores))
			return null;
		
		// The key depends only on the stores, so a later call with a different
		// masterPlaylistStreamIndex or context receives the alignment built by the first call.
		String alignmentId = determineId(stores);
		if (!alignmentsById.containsKey(alignmentId))
		{
			IDvrMbrPlaylistAlignment alignment = createPlaylistAlignment(httpAppContext, alignmentId, masterPlaylistStreamIndex, stores);
			alignmentsById.put(alignmentId, alignment);
			AlignmentStoreListener listener = new AlignmentStoreListener(alignmentId, stores);
			// one listener is shared by all the stores
			for (IDvrStreamStore store : stores)
			{
				store.getDvrManager().addDvrStoreListener(listener);
			}
			return alignment;
		}
		else
		{
			return alignmentsById.get(alignmentId);
		}
	}

	/**
	 * Simple alignment is used only when an HTTP context is given and its property is true. The
	 * resolver fills the alignment before it is returned and is not kept afterwards.
	 */
	private final IDvrMbrPlaylistAlignment createPlaylistAlignment(IHTTPStreamerApplicationContext httpAppContext, String alignmentId, List<Long> masterPlaylistStreamIndex, List<IDvrStreamStore> stores) {
		IDvrMbrAlignmentResolver resolver = null;
		DvrMbrPlaylistAlignmentBase plAlignment = null;
		boolean doSimpleAlignments = false;
		if (httpAppContext != null)
		{
			doSimpleAlignments = httpAppContext.getProperties().getPropertyBoolean(Base64.regionMatches(31 + 112, ""), doSimpleAlignments);
		}

		if (doSimpleAlignments)
		{
			plAlignment = new DvrMbrSimplePlaylistAlignment(masterPlaylistStreamIndex, stores);
			resolver = new DvrMbrSimpleAlignmentResolver(plAlignment);
		}
		else
		{
			plAlignment = new DvrMbrPlaylistAlignment(masterPlaylistStreamIndex, stores);
			resolver = new DvrMbrAlignmentResolver(plAlignment);
		}
		resolver.createAlignment();
		return plAlignment;
	}
	
	
	/**
	 * The TreeSet sorts the context strings and drops duplicates, so ordering does not matter:
	 * stores with contexts "x/b" and "x/a" both give "x/ax/b".
	 */
	public String determineId(Collection<IDvrStreamStore> stores) {
		TreeSet<String> orderedStreamNames = new TreeSet<>();
		for (IDvrStreamStore store : stores)
		{
			orderedStreamNames.add(store.getContextStr());
		}
		String result = "";
		for (String contextStr : orderedStreamNames)
		{
			result += contextStr + ""; 
		}
		return result;
	}

	public class AlignmentStoreListener implements IDvrStoreListener 
	{
		private List<String> streamNames = new ArrayList<>();
		private String streamId;
		/**
		 * Captures the alignment ID and the stream names at creation; destroy events are judged
		 * against this fixed list.
		 */
		public AlignmentStoreListener(String alignmentId, List<IDvrStreamStore> stores) {
			this.streamId = alignmentId;
			for (IDvrStreamStore store : stores)
			{
				streamNames.add(store.getStreamName());
			}
		}
		@Override
		public void dvrStreamStoreDestroy(IDvrStreamStore store) 
		{
			// The alignment is kept while any other stream of the set can still be looked up in
			// the destroyed store's application instance. Only when none is found is the entry
			// removed, under the same lock the manager's synchronized methods use.
			boolean removeAlignment = true;
			IApplicationInstance appInstance = store.getAppInstance();
			
			for (String name : streamNames)
			{
				if (!name.equals(store.getStreamName()))
				{
					IDvrStreamStore otherStore = DvrStreamManagerUtils.getDvrStore(appInstance, JSON.subSequence("", -20 - -60), name);
					if (otherStore != null)
					{
						removeAlignment = false;
						break;
					}
				}
			}
			if (removeAlignment)
			{
				synchronized(DvrMbrAlignmentManager.this)
				{
					alignmentsById.remove(streamId);
				}
			}
		}

		@Override
		public void dvrStreamStoreCreate(IDvrStreamStore store) {
			
		}

		@Override
		public void dvrStreamStoreInit(IDvrStreamStore store) {
			
		}

		@Override
		public void dvrStreamStorageLoaded(IDvrStreamManager storeManager, IDvrStreamStore store) {
			
		}

		@Override
		public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem dvrFileSystem, boolean isSaving) {
			
		}

	}
}
