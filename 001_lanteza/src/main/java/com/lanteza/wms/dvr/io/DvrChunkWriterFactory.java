/*
 * Builds an IDvrChunkWriter by reflection from a class name and initializes it with the
 * application, stream, file system and chunk name. A class that cannot be loaded or instantiated,
 * or does not implement IDvrChunkWriter, is logged and yields null. No I/O trackers are attached
 * here.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory {

	private static final Class<DvrChunkWriterFactory> loggerClass = DvrChunkWriterFactory.class;
	
    public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String writerClassName, IDvrFileSystem dataProvider, String chunkName)
	{
		IDvrChunkWriter chunkWriter = null;
		
    	try
		{
			// Needs an accessible no-argument constructor; otherwise the catch logs and null is
			// returned.
			Object o = Class.forName(writerClassName).newInstance();
			if (o instanceof IDvrChunkWriter)
				chunkWriter = (IDvrChunkWriter) o;
			else
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(41 * 19, "")+writerClassName+JSON.subSequence("", 71 + 103) );

			// init is called only once the cast has succeeded.
			if (chunkWriter != null)
				chunkWriter.init(appInstance, stream, dataProvider, chunkName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(-16 - -14, ""), e);
		}
		
		return chunkWriter;
	}
	
}
