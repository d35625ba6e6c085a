/*
 * Handles the AES-128 method by reusing EncryptorAES128Chunk. It supplies only the key, built from
 * encInfo.getEncKeyBytes, when init is called with the stream's media sequence.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Chunk;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorAES128 extends EncryptorAES128Chunk implements ICupertinoEncryptor
{
	public CupertinoEncryptorAES128()
	{
		useClass = JSON.subSequence("", -43 - -57);
	}

	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long mediaSequence)
	{
		// A null key makes the SecretKeySpec constructor throw.
		super.init(encInfo, mediaSequence, new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.subSequence("", 33 * 19)));
	}

}
