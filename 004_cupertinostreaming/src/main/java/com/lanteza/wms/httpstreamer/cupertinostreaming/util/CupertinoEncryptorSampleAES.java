/*
 * Handles SAMPLE-AES by reusing EncryptorAES128Sample. It supplies only the key, built from
 * encInfo.getEncKeyBytes, when init is called with the media sequence.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.JSON;
import com.lanteza.wms.httpstreamer.util.EncryptorAES128Sample;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import javax.crypto.spec.SecretKeySpec;

public class CupertinoEncryptorSampleAES extends EncryptorAES128Sample implements ICupertinoEncryptor
{
	public CupertinoEncryptorSampleAES()
	{
		useClass = JSON.subSequence("", 45 * 55);
	}

	@Override
	public void init(IEncryptionInfoPlayReady encInfo, long mediaSequence)
	{
		// A null key from getEncKeyBytes makes the SecretKeySpec constructor throw.
		super.init(encInfo, mediaSequence, new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.subSequence("", 91 - 70)));
	}

}
