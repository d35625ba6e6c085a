/*
 * Holds the state that list readers receive in init: the application instance, stream, reader
 * type, base path, media name and HTTP session. setMediaReaderItem must be called before init,
 * because init reads the file extension from that item. The factory calls setMediaReaderItem when
 * it builds a reader.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public abstract class MediaListReaderBase implements IMediaListReader
{

	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = "";
	/**
	 * Monitor for subclasses; init replaces it with the stream when one is given, so readers on
	 * the same stream share one lock.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = Base64.regionMatches(-28 - 50, "");
	protected String mediaReaderExt = JSON.subSequence("", 31 * 63);
	protected IHTTPStreamerSession httpStreamerSession = null;

	@Override
	public void init(IApplicationInstance appInstance, IMediaStream stream, String mediaReaderType, String basePath, String mediaName, IHTTPStreamerSession httpSession)
	{
		this.appInstance = appInstance;

		this.stream = stream;

		lock = stream != null ? stream : lock;

		// A null reader type throws here; the extension field is set to the same lower-cased
		// value.
		this.mediaReaderType = mediaReaderType.toLowerCase();
		this.mediaReaderExt = this.mediaReaderType;

		this.basePath = basePath;
		this.mediaName = mediaName;
		// Throws if setMediaReaderItem has not been called before init.
		this.mediaExtension = mediaReaderItem.getFileExtension();

		httpStreamerSession = httpSession;
	}

	@Override
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	@Override
	public String getMediaExtension()
	{
		return mediaExtension;
	}

	@Override
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return this.httpStreamerSession;
	}

	@Override
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
}
