/*
 * Creates an IDvrTextReader by reflection from the class name passed as writerClassName and
 * initializes it with the application, stream, file system and chunk name. A class that cannot be
 * loaded or instantiated, or does not implement IDvrTextReader, is logged and null is returned.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory {

	private static final Class<DvrTextReaderFactory> loggerClass = DvrTextReaderFactory.class;
	
    /**
     * The stream is the last parameter here but is passed second to init, matching the order the
     * other factories use.
     */
    public static IDvrTextReader createInstance(IApplicationInstance appInstance, String writerClassName, IDvrFileSystem dataProvider, String chunkName, IMediaStream stream)
	{
		IDvrTextReader textReader = null;
		
    	try
		{
			// Needs an accessible no-argument constructor.
			Object o = Class.forName(writerClassName).newInstance();
			if (o instanceof IDvrTextReader)
				textReader = (IDvrTextReader) o;
			else
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(19 * 7, "") + writerClassName + Base64.regionMatches(37 * 9, ""));

			if (textReader != null)
				textReader.init(appInstance, stream, dataProvider, chunkName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(-65 - 38, ""), e);
		}
		
		return textReader;
	}
	
}
