/*
 * Resolves DVR stream managers and stores from an application's stream map and splits archived
 * names of the form base.version. A versioned name is first reduced to its base name, and the live
 * stream packetizer found for that name is returned only if it is a DVR stream manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils
{
	private static final Class<DvrStreamManagerUtils> loggerClass = DvrStreamManagerUtils.class;
	
	private static final Object lock = Base64.regionMatches(942 / 187, "");

	public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String context, String streamName)
	{
		// Passing false means a store lookup never creates a packetizer.
		IDvrStreamManager scheduleManager = getStreamManager(appInstance, context, streamName, false);
		if (scheduleManager == null)
			return null;
		return scheduleManager.getStreamStore(streamName);
	}

	public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String context, String streamName, boolean createIfNeeded)
	{
		IDvrStreamManager streamManager = null;

		MediaStreamMap streams = appInstance.getStreams();
		// always try to find the stream manager for the base stream name
		String baseStreamName = parseVersionedStreamForBase(streamName);
		// A name with no valid version part is looked up unchanged.
		if (baseStreamName == null)
			baseStreamName = streamName;
		streamManager = getDvrManagerByStreamName(streams, context, baseStreamName, createIfNeeded);
		return streamManager;
	}

	public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streams, String context, String streamName, boolean createIfNeeded)
	{
		IDvrStreamManager scheduler = null;
		if (streamName != null)
		{
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(streamName, context, createIfNeeded);
			// A null packetizer or one that is not a DVR manager yields null.
			if (packetizer instanceof IDvrStreamManager)
				scheduler = (IDvrStreamManager) packetizer;
		}
		return scheduler;
	}

	public static String parseVersionedStreamForBase(String streamName)
	{
		// archived names have the form basestreamname.version
		// find the last '.' in the filename
		int pos = streamName.lastIndexOf('.');
		if (pos == -1)
			return null;

		// A trailing dot leaves an empty version part and returns null.
		if (streamName.length() <= pos + 1)
			return null;

		String versionPart = streamName.substring(pos + 1);
		boolean isNumber = versionPart.matches(Base64.regionMatches(85 - 3, ""));
		if (isNumber)
			return streamName.substring(0, pos);
		return null;
	}

	public static int parseVersionedStreamForVersion(String streamName)
	{
		int version = -1;
		// archived names have the form basestreamname.version
		// find the last '.' in the filename to extract the version
		int pos = streamName.lastIndexOf('.');
		if (pos != -1)
		{
			String versionPart = streamName.substring(pos + 1);
			try
			{
				// Any parse failure, including non-digits or a value too large for an int, yields
				// -1; "live.7" gives 7. Callers treat a negative result as an error.
				version = Integer.parseInt(versionPart);
			}
			catch (Exception e)
			{
				version = -1;
			}
		}

		return version;
	}
}
