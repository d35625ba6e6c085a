/*
 * Builds a base HTTP streamer session, then sets its connection holder's type to 5 and its session
 * protocol to 6.
 */
package com.lanteza.wms.httpstreamer.directstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;

/*
 * HTTP session of a direct streaming client
 */
public class HTTPStreamerSessionDirect extends HTTPStreamerSessionBase
{
	public HTTPStreamerSessionDirect()
	{
		super();
		connectionHolder.setConnectionType(5);
		setSessionProtocol(6);
	}
}
