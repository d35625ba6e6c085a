/*
 * Builds a disconnected stream named after the request, lets the reader registered for the
 * extension open it, and returns that reader's media list. The result is null when no reader fits
 * the extension, the reader does not open, or anything throws. doesMediaListExist parses the whole
 * list just to test for it.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;

// reads a media list (SMIL and the like) through the media list reader of its type
public class MediaListUtils
{
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		MediaList mediaList = null;
		try
		{
			// The reader is picked by the extension, so the same name with another extension may
			// give no list.
			IMediaListReader reader = MediaListReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (reader == null)
				return null;
			IMediaStream stream = new MediaStreamDisconnected();
			stream.init(appInstance.getStreams(), 0, new WMSProperties());
			stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
			stream.setHTTPStreamerSession(httpSession);
			reader.init(appInstance, stream, streamExt, appInstance.getStreamStoragePath(), streamName, httpSession);
			reader.open(streamName, null);
			// A reader that fails to open still reaches close, and null is returned.
			if (reader.isOpen())
				mediaList = reader.getMediaList();
			reader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("parseMediaList: " + streamName, e);
		}
		return mediaList;
	}

	public static boolean doesMediaListExist(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		return parseMediaList(appInstance, streamName, streamExt, httpSession) != null;
	}
}
