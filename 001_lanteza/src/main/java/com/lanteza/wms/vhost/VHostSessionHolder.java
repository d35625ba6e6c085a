/*
 * Plain holder of one session's state: its BaseIoSession, IVHost, Client, protocol code,
 * IIdleNotify and start time. The fields are public, unsynchronized and set directly.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.support.BaseIoSession;

/**
 * A session of a vhost host port: when it started, and once identified, its protocol, client and idle handler.
 */
public class VHostSessionHolder
{
	public BaseIoSession session = null;
	public IVHost vhost = null;
	public Client client = null;
	/**
	 * -1 until the protocol of the session is known.
	 */
	public int protocol = -1;
	public IIdleNotify idleNotify = null;
	/**
	 * 0 until a start time is set.
	 */
	public long startTime = 0;
}
