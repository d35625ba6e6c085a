/*
 * Builds a list reader for a content type. It looks up the reader definition by the lower-cased
 * id, creates the named class reflectively, and hands the reader the definition and a merged copy
 * of the properties. Any failure is logged and null is returned.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory
{
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String contentTypeId)
	{
		IMediaListReader mediaListReader = null;

		try
		{
			String contentTypeIdLowerCase = contentTypeId.toLowerCase();

			MediaReaderItem mediaReaderItem = mediaReaderList.getMediaReaderDef(contentTypeIdLowerCase);
			if (mediaReaderItem != null)
			{
				// Uses the public no-arg constructor; a missing class, a failed construction or a
				// class that does not implement IMediaListReader lands in the catch and yields
				// null.
				mediaListReader = (IMediaListReader) Class.forName(mediaReaderItem.getBaseClass()).newInstance();
				if (mediaListReader != null)
				{
					WMSProperties mediaReaderProperties = new WMSProperties();
					// Definition properties are copied into the new set first, then the
					// application's reader properties, in that order.
					WMSProperties.cloneProperties(mediaReaderItem.getProperties(), mediaReaderProperties);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), mediaReaderProperties);

					mediaListReader.setMediaReaderItem(mediaReaderItem);
					mediaListReader.setProperties(mediaReaderProperties);
				}
			}
			else
			{
				// An unknown content type is logged and null is returned.
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.regionMatches(114 - 2, "") + contentTypeId);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.regionMatches(571 / 160, ""), e);
		}

		return mediaListReader;
	}
}
