/*
 * Creates the encryptor that matches a CencInfo's algorithm code, after registering the
 * BouncyCastle security provider once under a shared lock. Code 1 yields a CencEncryptorAESCTR
 * initialised with the CencInfo itself; any other code is logged and yields null.
 * CencEncryptorAESCTR.init also runs its own once-only registration with its own flag.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class CencEncryptorFactory 
{
	public static Object initProviderLock = new Object();
	public static boolean initProvider = true;
	
	private static void ensureProviderInitialized()
	{
		// The lock makes the check-and-clear of initProvider atomic across threads, so
		// registration is attempted at most once.
		synchronized(initProviderLock)
		{
			if(initProvider)
			{
				try 
				{
					SystemUtils.addBouncyCastleSecurityProvider();
				}
				catch (Exception e) 
				{
					WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(Base64.regionMatches(-24-51, "") + e.toString());	
				}
				// The flag is cleared even after a failed registration, so no later call retries
				// it.
				initProvider = false;
			}
		}
	}
	

	public static ICencEncryptor createEncryptor(CencInfo cencInfo)
	{
		ensureProviderInitialized();
		ICencEncryptor encryptor = null;
		switch(cencInfo.getAlgorithm())
		{
		case 1:
			encryptor = new CencEncryptorAESCTR();
			encryptor.init(cencInfo);
			break;
		default:
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndex.class).info(JSON.subSequence("", 33+100) + cencInfo.getAlgorithm());
			break;
		}
		// Null for unsupported algorithms; callers must check before encrypting.
		return encryptor;
	}
}
