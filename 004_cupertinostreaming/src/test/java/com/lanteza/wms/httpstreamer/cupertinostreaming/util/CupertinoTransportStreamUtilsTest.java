/*
 * Checks the transport stream helpers end to end. It builds PES headers, splits them into packets,
 * then parses the packets back by hand: header bytes, counters and adaptation fields are read
 * directly, and the payload bytes are reassembled and compared with header plus payload.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class CupertinoTransportStreamUtilsTest
{
	// a video PES split into 188 byte packets: PCR and random access in the first, a last packet one byte short
	// of full (an adaptation field of its length byte alone), continuity counters wrapping past 15; then a short
	// PES with no flags, padded by adaptation field stuffing
	@Test
	public void pesSplitIntoPacketsWithStuffingAndCounters()
	{
		// 19 header bytes + 524 = 176 (first packet, 8 adaptation bytes) + 184 + 183
		byte[] payload = new byte[524];
		// Fills the payload with 1, 2, 3 and so on, so any misplaced or dropped byte shows up in
		// the final comparison.
		for (int i = 0; i < payload.length; i++)
			payload[i] = (byte)(i + 1);
		byte[] header = CupertinoTransportStreamUtils.createPESHeader(0xE0, payload.length, 90000, 87000, false);
		assertEquals(19, header.length);
		assertEquals(3 + 10 + 524, ((header[4] & 0xff) << 8) | (header[5] & 0xff));
		assertEquals(0xC0, header[7] & 0xff);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long pcr = 0x1ABCDEF01L;
		// The counter starts at 14, so the three packets use 14, 15 and 0, and the call returns 1.
		assertEquals(1, CupertinoTransportStreamUtils.writePES(out, 0x100, 14, header, payload, 0, payload.length, pcr, true));
		byte[] ts = out.toByteArray();
		assertEquals(3 * 188, ts.length);
		ByteArrayOutputStream pes = new ByteArrayOutputStream();
		int[] counters = {14, 15, 0};
		for (int i = 0; i < 3; i++)
		{
			int p = i * 188;
			assertEquals(0x47, ts[p] & 0xff);
			// 0x40 marks the first packet, and the low bits are the top of pid 0x100.
			assertEquals(i == 0 ? 0x41 : 0x01, ts[p + 1] & 0xff);
			assertEquals(0x00, ts[p + 2] & 0xff);
			assertEquals(counters[i], ts[p + 3] & 0x0f);
			int data = p + 4;
			// Skips the adaptation field, which is its length byte plus that many bytes.
			if ((ts[p + 3] & 0x20) != 0)
				data += 1 + (ts[p + 4] & 0xff);
			pes.write(ts, data, p + 188 - data);
		}
		// first: adaptation field of 7 bytes, random access and PCR flags, the 33 bit PCR base
		assertEquals(7, ts[4]);
		assertEquals(0x50, ts[5] & 0xff);
		long base = ((ts[6] & 0xffL) << 25) | ((ts[7] & 0xffL) << 17) | ((ts[8] & 0xffL) << 9) | ((ts[9] & 0xffL) << 1) | ((ts[10] & 0x80) >> 7);
		assertEquals(pcr, base);
		// second: payload only; third: an adaptation field of length 0
		assertEquals(0x10, ts[188 + 3] & 0xf0);
		assertEquals(0x30, ts[376 + 3] & 0xf0);
		assertEquals(0, ts[376 + 4]);
		byte[] whole = Arrays.copyOf(header, header.length + payload.length);
		System.arraycopy(payload, 0, whole, header.length, payload.length);
		assertArrayEquals(whole, pes.toByteArray());

		out.reset();
		byte[] audioHeader = CupertinoTransportStreamUtils.createPESHeader(0xC0, 6, 1000, -1, false);
		assertEquals(14, audioHeader.length);
		// With no PCR and no random access, this is one packet with counter 5, so the call returns
		// 6.
		assertEquals(6, CupertinoTransportStreamUtils.writePES(out, 0x101, 5, audioHeader, payload, 10, 6, -1, false));
		ts = out.toByteArray();
		assertEquals(188, ts.length);
		assertEquals(0x35, ts[3] & 0xff);
		// The 20 data bytes leave 164 bytes of adaptation field, whose length byte reads 163. Its
		// flags byte is 0, and the rest is 0xFF stuffing up to byte 168.
		assertEquals(184 - 20 - 1, ts[4] & 0xff);
		assertEquals(0, ts[5]);
		for (int i = 6; i < 188 - 20; i++)
			assertEquals(0xFF, ts[i] & 0xff);
		assertArrayEquals(audioHeader, Arrays.copyOfRange(ts, 168, 182));
		assertArrayEquals(Arrays.copyOfRange(payload, 10, 16), Arrays.copyOfRange(ts, 182, 188));
	}
}
