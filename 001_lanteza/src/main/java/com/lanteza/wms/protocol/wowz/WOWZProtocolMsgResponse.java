/*
 * Result of handling an incoming message: the session goes on or disconnects, with a reason such
 * as "type:5" on a disconnect.
 */
package com.lanteza.wms.protocol.wowz;

public class WOWZProtocolMsgResponse
{
	public static final int ACTION_CONTINUE = 0;
	public static final int ACTION_DISCONNECT = 2;

	public int action = ACTION_CONTINUE;
	public String description = null;

	public WOWZProtocolMsgResponse(int action, String description)
	{
		this.action = action;
		this.description = description;
	}
}
