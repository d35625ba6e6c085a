/*
 * Creates an IDvrManifestPersister by reflection from a class name and initializes it with the
 * application, the file system holding the data, and the stream store. A class that cannot be
 * loaded or instantiated, or does not implement the interface, is logged and null is returned.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory {

	private static final Class<DvrManifestWriterFactory> loggerClass = DvrManifestWriterFactory.class;
	
    public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String writerClassName, IDvrFileSystem dataProvider, IDvrStreamStore streamStore)
	{
		IDvrManifestPersister manifestWriter = null;
		
    	try
		{
			// Needs an accessible no-argument constructor; otherwise the catch below logs the
			// exception.
			Object o = Class.forName(writerClassName).newInstance();
			if (o instanceof IDvrManifestPersister)
				manifestWriter = (IDvrManifestPersister) o;
			else
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(724 / 106, "") + writerClassName + Base64.regionMatches(35 * 53, ""));

			// The persister receives both the file system and the stream store in one init call.
			if (manifestWriter != null)
	    		manifestWriter.init(appInstance, dataProvider, streamStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(-82 + 105, ""), e);
		}
		
		return manifestWriter;
	}
	
}
