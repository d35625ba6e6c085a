/*
 * Sets up the store's file system and manifest writer from the DVR manager's settings, and creates
 * a manifest that persists through that writer. Chunks are read back by their artifact path. On
 * purge, each removed entry's file is deleted and the container manifests those entries came from
 * are pruned. initializeStorageSystem has to run before createManifest, since the manifest is
 * handed the writer left in manifestWriter. Both retrieval and removal do nothing while fileSystem
 * is null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The stream store of a stream that is recorded to DVR storage: chunks and manifests are
 * written under the DVR storage directory, in [application context]/[stream name], chunks are read
 * back from there and purged with their files.
 */
public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRecordableStreamStore> logClass = DvrRecordableStreamStore.class;

	public DvrRecordableStreamStore(IDvrStreamManager streamManager, String streamName)
	{
		super(streamManager, streamName);
		canRecord = true;
		canPlay = true;
	}

	protected void initializeStorageSystem()
	{
		IApplicationInstance appInstance = dvrManager.getApplicationInstance();
		// The file system is rooted at the DVR storage directory, with context/streamName below
		// it. The class named in the manager's settings picks the implementation, and a null
		// result means it couldn't be made.
		fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrManager.getDvrFileSystemClass(), dvrManager.getDvrStorageDir(), appInstance.getContextStr() + IDvrFileSystem.separator + streamName);
		if (fileSystem == null)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrRecordableStreamStore.initializeStorageSystem: no file system: " + getContextStr());
			return;
		}
		// Creation is tried only when the file system doesn't exist yet. A failure is logged, but
		// setup still goes on to build the manifest writer.
		if (!fileSystem.doesFileSystemExist() && !fileSystem.createFileSystem())
			WMSLoggerFactory.getLogger(logClass).error("DvrRecordableStreamStore.initializeStorageSystem: cannot create: " + fileSystem.getBasePath());

		// An empty persister class setting falls back to DvrManifestPersister.
		String persisterClass = StringUtils.isEmpty(manifestPersisterClass) ? DvrManifestPersister.class.getName() : manifestPersisterClass;
		manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, persisterClass, fileSystem, this);
	}

	protected void initPurgeController()
	{
		purgeController = new DvrPurgeController(this);
	}

	public void createManifest()
	{
		// The writer made in initializeStorageSystem becomes the manifest's persister. If it is
		// null, the manifest keeps its entries in memory only.
		manifest = new DvrRecordableManifest(manifestWriter);
		manifest.initialize();
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry entry)
	{
		DvrChunkArtifact artifact = entry.getDvrArtifact();
		// An entry with no artifact, or a store whose file system couldn't be made, gives null
		// instead of a chunk.
		if (artifact == null || fileSystem == null)
			return null;
		return DvrChunkReaderUtils.retrieveChunk(this, dvrManager.getApplicationInstance(), artifact.getPath());
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> removedEntries)
	{
		if (removedEntries == null || fileSystem == null)
			return;
		// The sorted set lists each container once, however many of its entries were removed.
		SortedSet<String> containers = new TreeSet<String>();
		for (DvrManifestEntry entry : removedEntries)
		{
			DvrChunkArtifact artifact = null;
			if (entry instanceof DvrManifestChunkEntry)
				artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
			else if (entry instanceof DvrManifestOnMetadataEntry)
				artifact = ((DvrManifestOnMetadataEntry)entry).getDvrArtifact();
			if (artifact == null)
				continue;
			// A file that is already gone is not an error. Only a failed delete of an existing
			// file is logged, and the entry's container is still listed for pruning.
			if (fileSystem.exists(artifact.getPath()) && !fileSystem.delete(artifact.getPath()))
				WMSLoggerFactory.getLogger(logClass).warn("DvrRecordableStreamStore.removeArtifacts: cannot delete: " + artifact.getPath());
			containers.add(artifact.container);
		}
		// Containers are pruned in one call, after all files have been handled.
		if (manifestWriter != null && !containers.isEmpty())
			manifestWriter.purgeIndividualManifests(containers);
	}
}
