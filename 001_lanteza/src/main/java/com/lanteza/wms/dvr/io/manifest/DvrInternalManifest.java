/*
 * Takes all manifest handling from DvrManifestBase; only refreshManifest is overridden, with an
 * empty body, so calling it at any time has no effect.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrManifestBase;

/**
 * A manifest that lives in memory only (read from storage or received from an origin): refreshing it has nothing to do.
 */
public class DvrInternalManifest extends DvrManifestBase
{
	public void refreshManifest()
	{
	}
}
