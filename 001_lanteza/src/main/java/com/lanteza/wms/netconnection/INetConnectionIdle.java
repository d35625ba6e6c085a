/*
 * Told about a connection's MINA IoSession: when it opens, when it goes idle and when it closes.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle
{
	public void onIdle(INetConnection connection, IoSession session);
	public void onSessionOpened(INetConnection connection, IoSession session);
	public void onSessionClosed(INetConnection connection, IoSession session);
}
