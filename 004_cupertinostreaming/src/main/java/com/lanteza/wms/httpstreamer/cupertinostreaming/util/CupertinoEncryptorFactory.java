/*
 * Builds the encryptor that matches a CupertinoEncInfo's method code. Before that, it makes sure
 * the Bouncy Castle provider registration has been attempted once per process.
 * initSecurityProvider runs under a shared lock and clears initProvider after the first attempt,
 * whether it succeeded or failed, so later calls skip it. NONE and any other unhandled code yield
 * null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CupertinoEncryptorFactory
{
	/**
	 * Both fields are public and static; setting initProvider back to true causes the next
	 * createEncryptor call to attempt registration again.
	 */
	public static Object initProviderLock = new Object(); 
	public static boolean initProvider = true;
	
	static private void initSecurityProvider()
	{
		synchronized (initProviderLock)
		{
			if (initProvider)
			{
				try
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e)
				{
					// A registration failure is only logged at info level; encryptor creation
					// continues.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.regionMatches(223 / 44, "") + e.toString());
				}
				initProvider = false;
			}
		}
	}

	public static ICupertinoEncryptor createEncryptor(CupertinoEncInfo encInfo)
	{
		ICupertinoEncryptor cupertinoEncryptor = null;
		
		initSecurityProvider();

		// Returns null for NONE and for any unknown code, so callers must check the result.
		switch(encInfo.getEncMethod())
		{
			case CupertinoEncInfo.METHOD_AES_128:
				cupertinoEncryptor = new CupertinoEncryptorAES128();
				break;
			case CupertinoEncInfo.METHOD_SAMPLE_AES:
				cupertinoEncryptor = new CupertinoEncryptorSampleAES();
				break;
			case CupertinoEncInfo.METHOD_ENVELOPE_PLAYREADY:
				cupertinoEncryptor = new CupertinoEncryptorEnvelopePlayReady();
				break;
			case CupertinoEncInfo.METHOD_CHUNK_PLAYREADY:
				cupertinoEncryptor = new CupertinoEncryptorChunkPlayReady();
				break;
		}

		return cupertinoEncryptor;
	}
	
}
