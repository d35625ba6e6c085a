/*
 * Plays a connection's data into an output stream with timecodes and returns an int.
 */
package com.lanteza.wms.netconnection;

import java.io.OutputStream;

public interface INetConnectionPublisher
{
	public int play(INetConnection connection, OutputStream os, long[] timecodes);
}
