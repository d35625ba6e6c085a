/*
 * trim and publish are overridden with empty bodies, so calling them has no effect on this stream.
 */
package com.lanteza.wms.stream;

/**
 * A stream with no client and no packets: gives media readers, indexes and HTTP
 * sessions the stream context (name, properties, application) they read a file for.
 */
public class MediaStreamDisconnected extends MediaStream
{
	public MediaStreamDisconnected()
	{
		super();
	}

	public void trim()
	{
	}

	public void publish()
	{
	}
}
