/*
 * Writes and reads an 8-byte mark at byte 8 of a handshake block: the MAGIC constant, then the
 * version, 4 bytes each.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.BufferUtils;

/*
 * The peers mark their handshake blocks (C1 and S1, 1536 bytes) with a magic number at byte 8 followed
 * by their protocol version; an RTMP peer leaves it out, so its version reads as 0.
 */
public class WOWZUtils
{
	public static final int MAGIC = 0x5A7E1D04;
	public static final int MAGIC_OFFSET = 8;

	public static void markHandshake(byte[] handshake, int offset, int version)
	{
		BufferUtils.intToByteArray(MAGIC, handshake, offset + MAGIC_OFFSET, 4);
		BufferUtils.intToByteArray(version, handshake, offset + MAGIC_OFFSET + 4, 4);
	}

	private static int getVersion(byte[] handshake, int offset)
	{
		// A null or short block, or one without MAGIC, counts as version 0, the same as an
		// unmarked peer.
		if (handshake == null || handshake.length < offset + MAGIC_OFFSET + 8)
			return 0;
		if (BufferUtils.byteArrayToInt(handshake, offset + MAGIC_OFFSET, 4) != MAGIC)
			return 0;
		return BufferUtils.byteArrayToInt(handshake, offset + MAGIC_OFFSET + 4, 4);
	}

	/**
	 * Client and server blocks carry the mark in the same place, so both read it through
	 * getVersion.
	 */
	public static int getWOWZClientVersion(byte[] handshake, int offset)
	{
		return getVersion(handshake, offset);
	}

	public static int getWOWZServerVersion(byte[] handshake, int offset)
	{
		return getVersion(handshake, offset);
	}
}
