/*
 * Pairs one INetConnection, fixed at construction, with its IoSession. publishStream starts null
 * and streamsToPublish starts empty; both are protected fields with no accessors here.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

// one outgoing RTMP connection of a push: its net connection, socket session, the stream created on it and the streams it publishes
public class PushPublishRTMPNetConnectionSession
{
	protected INetConnection netConnection = null;
	protected IoSession session = null;
	protected IMediaStream publishStream = null;
	protected List<IMediaStream> streamsToPublish = new ArrayList<IMediaStream>();

	public PushPublishRTMPNetConnectionSession(INetConnection netConnection, IoSession session)
	{
		this.netConnection = netConnection;
		this.session = session;
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public IoSession getSession()
	{
		return session;
	}

	/**
	 * Only the IoSession can be replaced after construction; the INetConnection stays for the
	 * object's whole life.
	 */
	public void setSession(IoSession session)
	{
		this.session = session;
	}
}
