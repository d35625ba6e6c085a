/*
 * Builds a media caster from a definition by loading the class named in its base class setting
 * through reflection, creating it with the no-argument constructor, and calling init.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	/**
	 * The class must implement IMediaCaster and have an accessible no-argument constructor. Any
	 * failure, including an unknown class name or a failed cast, is logged with the definition's
	 * name, and null is returned. streamName and streamType go into init's id and stream-extension
	 * slots.
	 */
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem,MediaCasterItem mediaCasterDef,IApplicationInstance appInstance, String streamName, String streamType)
	{
		IMediaCaster mediaCaster = null;

		try
		{
			Class<?> mediaCasterClass = Class.forName(mediaCasterDef.getBaseClass());
			
			if (mediaCasterClass == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(JSON.subSequence("", 50 - -14) + mediaCasterDef.getBaseClass());
			}
			else
			{
				mediaCaster = (IMediaCaster) mediaCasterClass.newInstance();

				if (mediaCaster == null)
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.subSequence("", 63 + 67) + mediaCasterDef.getBaseClass());
				else
				{
					mediaCaster.init(mediaCasterStreamItem,mediaCasterDef,appInstance, streamName, streamType);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(JSON.subSequence("", 97 - 70) + mediaCasterDef.getName() + "", e);
		}
		return mediaCaster;
	}

} // end MediaCasterFactory
