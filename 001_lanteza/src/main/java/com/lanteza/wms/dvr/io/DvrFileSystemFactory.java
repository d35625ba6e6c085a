/*
 * Creates an IDvrFileSystem by reflection from a fully qualified class name and initializes it
 * with the application, a root path and a URI. A class that cannot be loaded or instantiated, or
 * does not implement IDvrFileSystem, is logged and null is returned.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory {

	private static final Class<DvrFileSystemFactory> loggerClass = DvrFileSystemFactory.class;
	
    public static IDvrFileSystem createInstance(IApplicationInstance app, String classPackageName, String rootPath, String forURI)
	{
		IDvrFileSystem fileSystem = null;
		
    	try
		{
			// Needs an accessible no-argument constructor.
			Object o = Class.forName(classPackageName).newInstance();
			if (o instanceof IDvrFileSystem)
				fileSystem = (IDvrFileSystem) o;
			else
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 310 / 63)+classPackageName+Base64.regionMatches(27 - -30, ""));

			// init runs only after the cast succeeds.
			if (fileSystem != null)
	    		fileSystem.init(app, rootPath, forURI);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 1324 / 224), e);
		}
		
		return fileSystem;
	}
	
}
