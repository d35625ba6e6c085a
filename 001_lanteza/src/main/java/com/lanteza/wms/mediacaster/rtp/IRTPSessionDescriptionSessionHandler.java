/*
 * Has a single callback with no arguments; a handler keeps whatever state it needs itself.
 */
package com.lanteza.wms.mediacaster.rtp;

// told when the session that described an RTP media caster's stream goes away
public interface IRTPSessionDescriptionSessionHandler
{
	public void onDisconnect();
}
