/*
 * Listener for a ConnectionCounter's outcomes: accepted, rejected with an int reason, or
 * disconnected with whether it had been accepted, each with a Date and a long stamp.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date date, long stamp);
	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int reason, Date date, long stamp);
	public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean wasAccepted, Date date, long stamp);
}
