/*
 * Builds an IDvrChunkReader by reflection from a class name and initializes it with the
 * application, stream, file system and chunk name. If the reader also implements
 * ITrackRandomAccessReaderPerformance and a stream is given, it is wired to the stream's I/O
 * counter and, when the stream has a client, to the client's total I/O counter. A class that
 * cannot be loaded or instantiated, or that does not implement IDvrChunkReader, is logged and
 * yields null, so callers must check the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory {

	private static final Class<DvrChunkReaderFactory> loggerClass = DvrChunkReaderFactory.class;
	
    public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String readerClassName, IDvrFileSystem dataProvider, String chunkName)
	{
		IDvrChunkReader chunkReader = null;
		
    	try
		{
			// newInstance needs an accessible no-argument constructor; a missing class or
			// constructor throws here and lands in the catch with chunkReader still null.
			Object o = Class.forName(readerClassName).newInstance();
			if (o instanceof IDvrChunkReader)
				chunkReader = (IDvrChunkReader) o;
			else
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(-31 - -27, "")+readerClassName+Base64.regionMatches(23 * 35, "") );

			if (chunkReader != null)
			{
				// init runs before any tracker is attached, so the reader sees its stream and
				// chunk name first.
				chunkReader.init(appInstance, stream, dataProvider, chunkName);

				if (chunkReader instanceof ITrackRandomAccessReaderPerformance)
				{
					ITrackRandomAccessReaderPerformance chunkReaderPerf = (ITrackRandomAccessReaderPerformance)chunkReader;
		    		// DvrChunkReaderUtils.loadChunkBytes passes a null stream, so readers built on
		    		// that path get no I/O trackers.
		    		if (stream != null )
		    		{
		    			chunkReaderPerf.setStreamIOTracker(stream.getMediaIOPerformance());
		    					    			
		    			IClient client = stream.getClient();
		    			if (client != null)
		    				chunkReaderPerf.setClientIOTracker(client.getTotalIOPerformanceCounter());	    				    				
		    		}					    		
				}    					
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(81 - 70, ""), e);
		}
		
		return chunkReader;
	}
	
}
