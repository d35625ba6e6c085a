/*
 * Callbacks that take a HostPort and a raw property map when an acceptor is created or destroyed.
 */
package com.lanteza.wms.vhost;

import java.util.Map;

public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map properties);
	public void onAcceptorDestroy(HostPort hostPort, Map properties);
}
