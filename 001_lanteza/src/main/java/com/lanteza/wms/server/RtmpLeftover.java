/*
 * A plain mutable holder: the kept bytes lie in buffer, starting at offset and running for len
 * bytes.
 */
package com.lanteza.wms.server;

/**
 * Bytes of a session that could not be parsed yet: kept until more data comes in.
 */
public class RtmpLeftover
{
	public byte[] buffer = null;
	public int offset = 0;
	public int len = 0;
}
