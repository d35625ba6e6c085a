/*
 * Holds one origin's connection settings and stamps them onto every reader the pool asks for. The
 * setters fill the fields first, then init makes the origin the proxy target if no proxy was
 * given. Each newInstance call then builds a fresh MediaCacheHTTPByteReader from the current
 * fields, copies in the gathered properties and initializes it. Settings changed after a reader is
 * made reach only readers made later.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacache.model.IMediaCacheItem;

/**
 * Default reader factory of HTTP cache items: each reader is a MediaCacheHTTPByteReader set up with the
 * origin, proxy, timeouts and buffer sizes of the source (and its S3 credentials from the properties).
 */
public class MediaCacheItemHTTPReaderFactory implements IMediaCacheItemHTTPReaderFactory
{
	protected IMediaCacheItem mediaCacheItem = null;
	protected String host = null;
	/**
	 * Stays 80 unless setDestinationAddress is called; init copies it into proxyPort when no proxy
	 * was set.
	 */
	protected int port = 80;
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected boolean requestFullURL = false;
	protected int readTimeout = MediaCacheHTTPByteReader.TIMEOUT;
	protected int connectionTimeout = MediaCacheHTTPByteReader.TIMEOUT;
	/**
	 * Handed to each reader as its maximum retry count.
	 */
	protected int readRetries = 3;
	protected int sendBufferSize = MediaCacheHTTPByteReader.SENDBUFFERSIZE;
	protected int receiveBufferSize = MediaCacheHTTPByteReader.RECEIVEBUFFERSIZE;
	/**
	 * Gathers the entries from every addProperties call; a later call overwrites a key that was
	 * already set.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init()
	{
		// without a proxy the readers connect to the origin itself
		if (proxyHost == null)
		{
			// For example, with origin host "h" on port 8080 and no proxy, every reader gets
			// h:8080 as its proxy address. The fallback runs only here, so a proxy cleared after
			// init stays null for readers made later.
			proxyHost = host;
			proxyPort = port;
		}
	}

	public IMediaCacheHTTPByteReader newInstance()
	{
		MediaCacheHTTPByteReader reader = new MediaCacheHTTPByteReader();
		reader.setDestinationAddress(host, port);
		reader.setProxyAddress(proxyHost, proxyPort);
		reader.setRequestFullURL(requestFullURL);
		reader.setReadTimeout(readTimeout);
		reader.setConnectionTimeout(connectionTimeout);
		reader.setMaxRetries(readRetries);
		reader.setSendBufferSize(sendBufferSize);
		reader.setReceiveBufferSize(receiveBufferSize);
		reader.addProperties(properties);
		// init runs last, once every setting is applied to the reader.
		reader.init();
		return reader;
	}

	public void setMediaCacheItem(IMediaCacheItem mediaCacheItem)
	{
		this.mediaCacheItem = mediaCacheItem;
	}

	public void setDestinationAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public void setReadRetries(int readRetries)
	{
		this.readRetries = readRetries;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public void addProperties(WMSProperties properties)
	{
		// Copies the entries as they are now; later changes to the caller's object do not reach
		// the readers.
		this.properties.putAll(properties);
	}
}
