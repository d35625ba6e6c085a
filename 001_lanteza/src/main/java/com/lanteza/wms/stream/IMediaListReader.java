/*
 * Reader that yields a MediaList for a named media item. It is given its reader definition and
 * properties, initialised with the application instance, stream, reader type, base path, media
 * name and HTTP streamer session, then opened with a file name and query string; getMediaList
 * returns the list and close ends it.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

public interface IMediaListReader
{
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName, IHTTPStreamerSession httpSession);
	public String getMediaExtension();
	public IHTTPStreamerSession getHTTPStreamerSession();
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession);
	public void close();
	public MediaList getMediaList();
	public boolean isOpen();
	public void open(String fileName, String queryString);
}
