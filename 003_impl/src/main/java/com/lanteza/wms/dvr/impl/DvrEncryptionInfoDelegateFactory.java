/*
 * Creates an encryption-info delegate by reflection from a class name. No init is called, so the
 * caller gets either a freshly constructed object or null when the class is of the wrong type.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		DvrBaseEncryptionInfoDelegate userObj = null;
		
		try
		{
			Object obj = Class.forName(className).newInstance();
			if(!(obj instanceof DvrBaseEncryptionInfoDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 443 / 121) + className + Base64.regionMatches(23 * 23, ""));
				obj = null;
			}
			
			userObj = (DvrBaseEncryptionInfoDelegate)obj;
		}
		catch (Exception e)
		{
			// A missing class, a missing or inaccessible no-argument constructor, or a throwing
			// constructor is logged here and leaves the result null.
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(53 + 28, ""), e);
		}
		
		return userObj;
	}
}
