/*
 * Persists a store's manifest to its DVR file system: the main manifest, optionally overwriting
 * it, and manifest records for given entries. purgeIndividualManifests takes a sorted set of
 * container names.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.dvr.DvrManifestEntry;
import java.util.List;
import java.util.SortedSet;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;

public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store);
	public void purgeIndividualManifests(SortedSet<String> containers);
	public void persistMainManifest(boolean overwrite);
	public void persistManifestRecord(List<DvrManifestEntry> entries);
}
