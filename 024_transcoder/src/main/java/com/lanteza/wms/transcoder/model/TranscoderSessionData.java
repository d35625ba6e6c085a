/*
 * Registry of per-destination data encodes by name, guarded by this object's lock.
 * addEncodeSession builds the encode outside the lock and locks only the map insert. Adding a name
 * that already exists replaces the earlier entry.
 */
package com.lanteza.wms.transcoder.model;

import java.util.HashMap;
import java.util.Map;

/**
 * The data (onMetadata, onTextData, ...) side of a transcoder session: one encode session per destination.
 */
public class TranscoderSessionData
{
	private Object lock = new Object();
	private TranscoderSession session = null;
	private Map<String, TranscoderSessionDataEncode> encodeSessions = new HashMap<String, TranscoderSessionDataEncode>();

	public TranscoderSessionData(TranscoderSession session)
	{
		this.session = session;
	}

	public TranscoderSessionDataEncode addEncodeSession(String name)
	{
		TranscoderSessionDataEncode result = new TranscoderSessionDataEncode(name);
		synchronized(lock)
		{
			encodeSessions.put(name, result);
		}
		return result;
	}

	/**
	 * Returns null for a name that was never added.
	 */
	public TranscoderSessionDataEncode getEncode(String name)
	{
		synchronized(lock)
		{
			return encodeSessions.get(name);
		}
	}

	public Object getLock()
	{
		return lock;
	}
}
