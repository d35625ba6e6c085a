/*
 * Set up through init with encryption info; startEncryption and encryptData return byte arrays,
 * and getBlockSize reports the block size.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;

public interface ICencEncryptor
{
	public void init(IEncryptionInfo encInfo);
	public byte[] startEncryption();
	public byte[] encryptData(byte[] data, int offset, int length);
	public int getBlockSize();
}
