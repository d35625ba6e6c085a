/*
 * Round-trips and boundary values for the util package's encoders and readers: Base64 in both
 * alphabets, big- and little-endian byte-array number conversions and hex strings, a counter that
 * extends wrapping timestamps, a bit reader's signed Exp-Golomb codes, and HTTP requests sent to a
 * loopback server. Each test builds its own input and checks the decoded value against the encoded
 * one, so the tests share no state.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class UtilTest
{
	@Test
	public void base64RoundTrip()
	{
		byte[] data = new byte[256];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte)i;
		// Lengths 0 through 5 cover every remainder of length mod 3, so input needing no padding,
		// one '=' and two '=' is each decoded back, including the empty array.
		for (int len = 0; len <= 5; len++)
		{
			byte[] part = java.util.Arrays.copyOf(data, len);
			assertArrayEquals(part, Base64.decode(Base64.encodeBytes(part)));
		}
		// Bytes 00 01 02 are one full group and encode to "AAEC"; the lone 03 is six zero bits
		// then 11 padded to 110000, giving "Aw" plus two '='.
		assertEquals("AAECAw==", Base64.encodeBytes(new byte[] {0, 1, 2, 3}));
		assertArrayEquals(data, Base64.decode(Base64.encodeBytes(data)));
		// All 256 byte values include those whose encodings use the characters where the two
		// alphabets differ, so the URL-safe option is passed to both encode and decode.
		assertArrayEquals(data, Base64.decode(Base64.encodeBytes(data, Base64.URL_SAFE), Base64.URL_SAFE));
	}

	@Test
	public void bufferNumberConversionsAtTheirBoundaries()
	{
		// -1 in two's complement is all ones, so each of its four big-endian bytes is 0xff.
		assertArrayEquals(new byte[] {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff}, BufferUtils.intToByteArray(-1));
		assertEquals(Integer.MIN_VALUE, BufferUtils.byteArrayToInt(BufferUtils.intToByteArray(Integer.MIN_VALUE)));
		assertEquals(Integer.MAX_VALUE, BufferUtils.byteArrayToInt(BufferUtils.intToByteArray(Integer.MAX_VALUE)));
		// A three-byte 0xffffff read back with length 3 stays positive instead of taking a sign
		// from its top byte.
		assertEquals(0xffffff, BufferUtils.byteArrayToInt(BufferUtils.intToByteArray(0xffffff, 3), 0, 3));
		// The trailing true reads the bytes least significant first: 3, 2, 1 gives 0x010203.
		assertEquals(0x010203, BufferUtils.byteArrayToInt(new byte[] {3, 2, 1}, 0, 3, true));
		assertEquals(Long.MIN_VALUE, BufferUtils.byteArrayToLong(BufferUtils.longToByteArray(Long.MIN_VALUE)));
		// Four 0xff bytes read as a long give 4294967295, not -1: they fill only the low 32 bits.
		assertEquals(0xffffffffL, BufferUtils.byteArrayToLong(new byte[] {(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff}, 0, 4));
		// 0xfffe read as a signed short is -2.
		assertEquals((short)-2, BufferUtils.byteArrayToShort(new byte[] {(byte)0xff, (byte)0xfe}, 0));
		assertEquals("00ff10", BufferUtils.encodeHexString(new byte[] {0, (byte)0xff, 0x10}));
		assertArrayEquals(new byte[] {0, (byte)0xff, 0x10}, BufferUtils.decodeHexString("00ff10"));
	}

	@Test
	public void rolloverLongAcrossWrapAndWithMappedHighBits()
	{
		// 32 bits, as RTP timestamps wrap: 0xffffff00 then 0x100 is a step of 0x200 forward across
		// the wrap, so the high part gains one, giving 0x100000100.
		RolloverLong rtp = new RolloverLong(32);
		rtp.set(0xffffff00L);
		rtp.set(0x100);
		assertEquals(0x100000100L, rtp.get());
		// From 0x100, 0xfffffff0 is 0x110 back but almost 2^32 forward, so the nearer step wins
		// and the value drops into the previous epoch instead of becoming 0x1fffffff0.
		rtp.set(0xfffffff0L);
		assertEquals("a late packet from before the wrap", 0xfffffff0L, rtp.get());

		// With 33 bits, 2^33 - 10 followed by 5 is 15 ticks forward, so the result is 2^33 + 5.
		RolloverLong pts = new RolloverLong(33);
		pts.set((1L << 33) - 10);
		pts.set(5);
		assertEquals((1L << 33) + 5, pts.get());

		// MPEG-TS mapped to system time: the high bits are set before the first timestamp
		RolloverLong mapped = new RolloverLong(33);
		mapped.setHighBits(5L << 33);
		mapped.set(1000);
		assertEquals((5L << 33) + 1000, mapped.get());
	}

	@Test
	public void bitReaderSignedExpGolombAndPastTheEnd()
	{
		// se(v) 1, -1, 2, -2: 010 011 00100 00101
		BitReader reader = new BitReader(new byte[] {0x7f, 0x4c, (byte)0x85, (byte)0xf0}, 1, 2);
		// From offset 1 with length 2 only 0x4c 0x85 are read; codes 010, 011, 00100 and 00101 are
		// codeNums 1 to 4, mapped to +1, -1, +2, -2.
		assertEquals(1, reader.readExpGolombSigned());
		assertEquals(-1, reader.readExpGolombSigned());
		assertEquals(2, reader.readExpGolombSigned());
		assertEquals(-2, reader.readExpGolombSigned());
		// 3 + 3 + 5 + 5 bits use exactly the two bytes in the window.
		assertEquals(16, reader.count());
		assertEquals(0, reader.remaining());
		assertEquals("zero bits past the end", 0, reader.getInt(4));
		// The top four bits of 0xf0 are 1111, which as a 4-bit signed value is -1.
		assertEquals(-1, new BitReader(new byte[] {(byte)0xf0}).getIntSigned(4));
	}

	@Test
	public void httpRequestsSendTheGivenMethod() throws Exception
	{
		// Port 0 lets the system pick a free loopback port, read back through getAddress to build
		// the URL; the handler echoes the request method as the body, so the response tells which
		// method the client sent.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex ->
		{
			byte[] method = ex.getRequestMethod().getBytes();
			// The content length is set to the body's byte count before the body is written.
			ex.sendResponseHeaders(200, method.length);
			ex.getResponseBody().write(method);
			ex.close();
		});
		server.start();
		try
		{
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			assertEquals("DELETE", new String(HTTPUtils.HTTPRequestToByteArray(url, "DELETE", null, null)));
			// The PUT response body goes to a temporary file that is removed when the JVM exits.
			File file = File.createTempFile("method", ".txt");
			file.deleteOnExit();
			assertTrue(HTTPUtils.HTTPRequestToFile(file, url, "PUT", null, null));
			assertEquals("PUT", new String(Files.readAllBytes(file.toPath())));
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion above fails.
			server.stop(0);
		}
	}
}
