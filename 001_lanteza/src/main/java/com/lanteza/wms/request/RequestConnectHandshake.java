/*
 * Builds and checks the 1536-byte handshake blocks. Each digest is an HMAC-SHA256 over the block
 * without its 32-byte digest slot, and digestOffset derives the slot's place from four bytes of
 * the block. Server blocks are signed with SERVER_KEY, and incoming client blocks are checked with
 * CLIENT_KEY. The four static blocks are made once at class loading and shared by every
 * connection.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/*
 * RTMP handshake blocks. The server answers C0+C1 with S0+S1+S2: S2 echoes C1 when the client sends the
 * simple handshake (version bytes of C1 zero), else S2 carries the digest made from the client's digest
 * (its place in C1 given by one of the two offset schemes). The client side (net connections) sends a
 * simple C1 and echoes S1 as C2.
 */
public class RequestConnectHandshake
{
	public static final int HANDSHAKE_SIZE = 1536;
	public static final int DIGEST_SIZE = 32;

	private static final byte[] KEY_TAIL = {
		(byte)0xD4, (byte)0xB9, (byte)0xAF, (byte)0x30, (byte)0xFA, (byte)0x18, (byte)0xB2, (byte)0xD4,
		(byte)0x7D, (byte)0x57, (byte)0xFB, (byte)0xAB, (byte)0x02, (byte)0xD6, (byte)0x37, (byte)0x79,
		(byte)0x0E, (byte)0xB3, (byte)0x53, (byte)0x2F, (byte)0x43, (byte)0xE7, (byte)0x25, (byte)0xA3,
		(byte)0x9A, (byte)0xCA, (byte)0x97, (byte)0x20, (byte)0xD6, (byte)0x9B, (byte)0x7F, (byte)0x9D };
	private static final byte[] CLIENT_KEY = key("Genuine Adobe Flash Player 001");
	private static final byte[] SERVER_KEY = key("Genuine Adobe Flash Media Server 001");

	// handler of encrypted handshakes (type 6); none in this build, so such handshakes are refused
	public static Object rtmpTransportSecureHandshakeProvider = null;

	public static final byte[] clientHandshakeRTMPFMS3 = serverHandshake(0);
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = serverHandshake(WOWZSession.VERSION);
	public static final byte[] clientHandshakeRTMPFLASH10 = clientHandshake(0);
	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = clientHandshake(WOWZSession.VERSION);

	/**
	 * The key bytes are the ASCII name followed by KEY_TAIL.
	 */
	private static byte[] key(String name)
	{
		byte[] text = name.getBytes(StandardCharsets.US_ASCII);
		byte[] ret = new byte[text.length + KEY_TAIL.length];
		System.arraycopy(text, 0, ret, 0, text.length);
		System.arraycopy(KEY_TAIL, 0, ret, text.length, KEY_TAIL.length);
		return ret;
	}

	/**
	 * With skip set, data is ignored and the whole skip block is hashed except the 32 bytes at
	 * skipOffset: skipOffset 22 hashes bytes 0-21 and 54-1535. Any failure of the Mac comes back
	 * as an IllegalStateException.
	 */
	private static byte[] hmac(byte[] key, int keyLen, byte[] data, int offset, int len, byte[] skip, int skipOffset)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key, 0, keyLen, "HmacSHA256"));
			if (skip == null)
				mac.update(data, offset, len);
			else
			{
				mac.update(skip, 0, skipOffset);
				mac.update(skip, skipOffset + DIGEST_SIZE, HANDSHAKE_SIZE - skipOffset - DIGEST_SIZE);
			}
			return mac.doFinal();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	// hType 1: the digest offset is summed from bytes 8-11, hType 2: from bytes 772-775
	private static int digestOffset(byte[] block, int offset, int hType)
	{
		// Bytes 8-11 of 1, 2, 3 and 4 sum to 10, giving 10 % 728 + 8 + 4 = 22. The sum is at most
		// 1020, so the slot of scheme 1 stays below byte 772 and the slot of scheme 2 stays within
		// the 1536 bytes.
		int base = (hType == 2) ? 772 : 8;
		int sum = 0;
		for (int i = 0; i < 4; i++)
			sum += 0xff & block[offset + base + i];
		return (sum % 728) + base + 4;
	}

	private static byte[] randomBlock()
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		new SecureRandom().nextBytes(block);
		// The first 8 bytes start at zero, and serverHandshake fills bytes 4-7.
		for (int i = 0; i < 8; i++)
			block[i] = 0;
		return block;
	}

	private static byte[] serverHandshake(int wowzVersion)
	{
		byte[] block = randomBlock();
		block[4] = 3;
		block[5] = 5;
		block[6] = 1;
		block[7] = 1;
		// The mark fills bytes 8-15, which digestOffset reads for scheme 1, so it must be written
		// before the offset is taken; version 0 still writes MAGIC.
		if (wowzVersion > 0)
			WOWZUtils.markHandshake(block, 0, wowzVersion);
		else
			WOWZUtils.markHandshake(block, 0, 0);
		int pos = digestOffset(block, 0, 1);
		// Signed with the first 36 bytes of SERVER_KEY, and the digest then goes into the slot it
		// skipped.
		byte[] digest = hmac(SERVER_KEY, 36, null, 0, 0, block, pos);
		System.arraycopy(digest, 0, block, pos, DIGEST_SIZE);
		return block;
	}

	private static byte[] clientHandshake(int wowzVersion)
	{
		byte[] block = randomBlock();
		WOWZUtils.markHandshake(block, 0, wowzVersion);
		return block;
	}

	/**
	 * Types 6 and 8 are echoed back, and any other client type is answered with 3.
	 */
	public static byte getServerHandshakeType(byte clientType)
	{
		if (clientType == 6 || clientType == 8)
			return clientType;
		return 3;
	}

	/**
	 * data needs 1536 bytes from offset. The block is copied, so the check works at offset 0 and
	 * leaves data as it was.
	 */
	private static boolean isDigestValid(byte[] data, int offset, int hType)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		System.arraycopy(data, offset, block, 0, HANDSHAKE_SIZE);
		int pos = digestOffset(block, 0, hType);
		// Checked with the first 30 bytes of CLIENT_KEY.
		byte[] digest = hmac(CLIENT_KEY, 30, null, 0, 0, block, pos);
		for (int i = 0; i < DIGEST_SIZE; i++)
		{
			if (digest[i] != block[pos + i])
				return false;
		}
		return true;
	}

	public static int getClientHandshakeLocation(byte[] data, int offset)
	{
		// Scheme 2 is tried first; when it fails, 1 is returned without a check of its own.
		if (isDigestValid(data, offset, 2))
			return 2;
		return 1;
	}

	// S2: random bytes closed by the digest keyed with the digest of the client's C1
	public static byte[] generateServerHandshake(byte[] data, int offset, int hType, boolean encrypted)
	{
		// pos counts from the start of the block, so the client's digest is read at offset + pos.
		int pos = digestOffset(data, offset, hType);
		byte[] clientDigest = new byte[DIGEST_SIZE];
		System.arraycopy(data, offset + pos, clientDigest, 0, DIGEST_SIZE);
		// The full SERVER_KEY signs the client's digest, and that result becomes the key for S2.
		byte[] key = hmac(SERVER_KEY, SERVER_KEY.length, clientDigest, 0, DIGEST_SIZE, null, 0);

		byte[] block = randomBlock();
		// The last 32 bytes of S2 are the HMAC of its first 1504 random bytes.
		byte[] digest = hmac(key, key.length, block, 0, HANDSHAKE_SIZE - DIGEST_SIZE, null, 0);
		System.arraycopy(digest, 0, block, HANDSHAKE_SIZE - DIGEST_SIZE, DIGEST_SIZE);
		return block;
	}

	// S1 of an encrypted handshake: reached only with a secure handshake provider, which sets the client's ciphers
	public static byte[] generateServerHandshake(Client client, byte[] data, int offset, int hType, boolean encrypted)
	{
		byte[] block = new byte[HANDSHAKE_SIZE];
		// The block is a copy, so changes to it leave the shared static block as it was.
		System.arraycopy(clientHandshakeRTMPFMS3, 0, block, 0, HANDSHAKE_SIZE);
		return block;
	}

	// C2 echoes S1 (data holds S0, S1, S2 from offset - 1)
	public static byte[] generateClientHandshake(byte[] data, int offset)
	{
		// Copies the 1536 bytes from offset as they are.
		byte[] block = new byte[HANDSHAKE_SIZE];
		System.arraycopy(data, offset, block, 0, HANDSHAKE_SIZE);
		return block;
	}

	public static byte[] generateWOWZClientHandshake(byte[] data, int offset)
	{
		return generateClientHandshake(data, offset);
	}
}
