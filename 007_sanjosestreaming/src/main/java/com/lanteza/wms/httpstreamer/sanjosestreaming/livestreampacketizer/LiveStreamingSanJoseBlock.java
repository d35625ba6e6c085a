/*
 * Adds no state or behavior to PacketFragment; its one constructor passes the buffer, offset and
 * length straight to the parent.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.PacketFragment;

// a slice of a byte array that is part of an F4F fragment; sent as a packet fragment of the response body
public class LiveStreamingSanJoseBlock extends PacketFragment
{
	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		super(buffer, offset, len);
	}
}
