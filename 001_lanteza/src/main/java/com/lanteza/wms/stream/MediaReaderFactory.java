/*
 * Creates a media reader for a content type in the same way as the list-reader factory. It looks
 * up the definition by lower-cased id, instantiates the named class, and sets the definition and
 * merged properties. Then it tells the application instance about the new reader. Failures are
 * logged and yield null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String contentTypeId)
	{
		IMediaReader mediaReader = null;

		try
		{
			String contentTypeIdLowerCase = contentTypeId.toLowerCase();

			MediaReaderItem mediaReaderItem = mediaReaderList.getMediaReaderDef(contentTypeIdLowerCase);
			if (mediaReaderItem != null)
			{
				mediaReader = (IMediaReader)Class.forName(mediaReaderItem.getBaseClass()).newInstance();
				if (mediaReader != null)
				{
					WMSProperties mediaReaderProperties = new WMSProperties();
					WMSProperties.cloneProperties(mediaReaderItem.getProperties(),mediaReaderProperties);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), mediaReaderProperties);

					mediaReader.setMediaReaderItem(mediaReaderItem);
					mediaReader.setProperties(mediaReaderProperties);

					// The application is notified only after the item and properties are set, so
					// listeners see a configured reader.
					appInstance.notifyMediaReaderCreate(mediaReader);	
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.regionMatches(37 - -16, "") + contentTypeId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.regionMatches(69 + 16, ""),e);
		}
		
		return mediaReader;
	}
}
