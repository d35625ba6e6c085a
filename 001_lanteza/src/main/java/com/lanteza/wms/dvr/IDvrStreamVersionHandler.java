/*
 * Resolves versioned stream names. It chooses which existing store a recording or a player should
 * use and whether an archived store should be deleted. It also decides how to handle an archived
 * stream found in storage, given its stored versions and manifest holder.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import java.util.SortedSet;
public interface IDvrStreamVersionHandler
{
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String versionedStreamName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String versionedStreamName);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore existingArchivedStore);
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String versionedStreamName, SortedSet<Integer> storedVersions, DvrManifestHolder archivedManifestHolder);
}
