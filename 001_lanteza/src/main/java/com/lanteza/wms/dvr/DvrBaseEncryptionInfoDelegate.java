/*
 * Looks up the encryption info stored on a chunk entry for the requested encryption type.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

/**
 * Gives the encryption info recorded with a chunk for the asked encryption type. Subclasses may supply other keys.
 */
public class DvrBaseEncryptionInfoDelegate
{
	public IDvrEncryptionInfo getEncryptionInfo(int encryptionType, int streamVersion, DvrManifestEntry manifestEntry, IHTTPStreamerApplicationContext httpCtx, IDvrStreamStore streamStore)
	{
		// Only chunk entries carry encryptions, so other entry types and null both yield null.
		if (!(manifestEntry instanceof DvrManifestChunkEntry))
			return null;
		DvrEncryptionInfoHolder encryptions = ((DvrManifestChunkEntry)manifestEntry).getEncryptions();
		// A chunk without an encryption holder also yields null.
		return encryptions == null ? null : encryptions.getEncryption(encryptionType);
	}
}
