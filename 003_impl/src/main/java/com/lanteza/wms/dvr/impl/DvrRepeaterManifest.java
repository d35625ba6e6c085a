/*
 * Keeps a reference to the store the repeater manifest belongs to. Apart from that reference, it
 * behaves as DvrInternalManifest.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;

/**
 * The manifest of a repeater stream store: it holds the entries received from the origin in
 * memory only, so refreshing it has nothing to persist.
 */
public class DvrRepeaterManifest extends DvrInternalManifest
{
	protected IDvrStreamStore store;

	public DvrRepeaterManifest(IDvrStreamStore store)
	{
		this.store = store;
	}
}
