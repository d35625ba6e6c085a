/*
 * Builds a media writer for a stream. It looks up the writer definition under the lowercased
 * writer type, creates the definition's base class by reflection, and then attaches the definition
 * and the parent stream. An unknown type or any exception is logged, and the method returns null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriterList mediaWriters, String writerType, IMediaStream stream)
	{
		IMediaWriter result = null;

		try
		{
			// A null writerType throws here. The catch below logs it and the method returns null.
			MediaWriterItem mediaWriterDef = mediaWriters.getMediaWriterDef(writerType.toLowerCase());
			if (mediaWriterDef != null)
			{
				result = (IMediaWriter) Class.forName(mediaWriterDef.getBaseClass()).newInstance();

				if (result != null)
				{
					result.setMediaWriterItem(mediaWriterDef);
					result.setParent(stream);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(JSON.subSequence("", 66 + 22) + writerType);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(Base64.regionMatches(87 + 46, ""), e);
		}

		return result;
	}
}
