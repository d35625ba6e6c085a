/*
 * Extends the key and IV contract with PlayReadyKeyInfo; getEncKeyBytes is redeclared with the
 * same signature.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

public interface IEncryptionInfoPlayReady extends IEncryptionInfo
{
	public byte[] getEncKeyBytes();
	public PlayReadyKeyInfo getPlayReadyKeyInfo();
}
