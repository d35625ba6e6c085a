/*
 * Extends the base manifest so that each batch of added entries is also written out as records
 * through the persister.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrManifestBase;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;

import java.util.List;

/**
 * The manifest of a recording stream store: new entries are appended to the container manifests
 * and a refresh rewrites the main manifest (the store's state) through the manifest persister.
 * Nothing is written while refresh is disabled (while the manifest is loaded from storage).
 */
public class DvrRecordableManifest extends DvrManifestBase
{
	protected IDvrManifestPersister persister;

	public DvrRecordableManifest(IDvrManifestPersister persister)
	{
		this.persister = persister;
	}

	@Override
	public void addToManifest(List<DvrManifestEntry> entries)
	{
		super.addToManifest(entries);
		// The base manifest takes the entries first. With no persister, or while refresh is
		// disabled, they stay in memory only.
		if (persister != null && !manifestRefreshDisabled)
			persister.persistManifestRecord(entries);
	}

	public void refreshManifest()
	{
		// Does nothing when there is no persister.
		if (persister != null && !manifestRefreshDisabled)
			persister.persistMainManifest(true);
	}
}
