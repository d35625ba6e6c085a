/*
 * Builds a playlist request delegate by reflection from a class name, and gives back null, logging
 * an error, when the class can't be loaded or instantiated, or isn't a
 * DvrBasePlaylistRequestDelegate.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{
	private static final Class<DvrPlaylistRequestDelegateFactory> logClass = DvrPlaylistRequestDelegateFactory.class;

	public static DvrBasePlaylistRequestDelegate createInstance(String className)
	{
		DvrBasePlaylistRequestDelegate delegate = null;
		try
		{
			// The class needs an accessible no-argument constructor. Every call makes a new
			// instance, and nothing is cached between calls.
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof DvrBasePlaylistRequestDelegate)
				delegate = (DvrBasePlaylistRequestDelegate)obj;
			else
				WMSLoggerFactory.getLogger(logClass).error("DvrPlaylistRequestDelegateFactory.createInstance: not a playlist request delegate: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPlaylistRequestDelegateFactory.createInstance: " + className, e);
		}
		return delegate;
	}
}
