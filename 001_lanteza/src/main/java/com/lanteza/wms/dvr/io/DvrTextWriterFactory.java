/*
 * Creates an IDvrTextWriter by reflection from a class name and initializes it with the
 * application, stream, file system and chunk name. A class that cannot be loaded or instantiated,
 * or does not implement IDvrTextWriter, is logged and null is returned, so callers must check for
 * null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory {

	private static final Class<DvrTextWriterFactory> loggerClass = DvrTextWriterFactory.class;
	
    public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String writerClassName, IDvrFileSystem dataProvider, String chunkName)
	{
		IDvrTextWriter textWriter = null;
		
    	try
		{
			// Needs an accessible no-argument constructor; otherwise the catch logs the exception.
			Object o = Class.forName(writerClassName).newInstance();
			if (o instanceof IDvrTextWriter)
				textWriter = (IDvrTextWriter) o;
			else
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(-8 - 56, "")+writerClassName+Base64.regionMatches(3 * 29, ""));

			// init is called only once the cast has succeeded.
			if (textWriter != null)
				textWriter.init(appInstance, stream, dataProvider, chunkName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(12 + 118, ""), e);
		}
		
		return textWriter;
	}
	
}
