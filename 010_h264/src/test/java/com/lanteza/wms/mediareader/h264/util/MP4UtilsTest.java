/*
 * Writes the body of an esds atom to a temporary file, opens it through a
 * ReadModeDirectRandomAccessReader whose stream is a proxy handing back that file, and checks the
 * fields MP4Utils.readEsdsData pulls out of the nested descriptors.
 */
package com.lanteza.wms.mediareader.h264.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.io.ReadModeDirectRandomAccessReader;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.stream.IMediaStream;

public class MP4UtilsTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// the AAC codec config of an MP4 audio track: the body of its esds atom, read where the sample
	// description parser would read it (the parser itself can't reach it: QTUtils.readAtomHeader names
	// a hidden charset and compares atom types with hidden names)
	@Test
	public void readsAACConfigFromEsds() throws Exception
	{
		// Each descriptor length counts what follows it: 17 is the 13 decoder config bytes plus
		// the 4-byte tag 5 descriptor nested in it, and 25 is the 3 id and flag bytes, the 19-byte
		// decoder config and the 3-byte tag 6 descriptor.
		byte[] esds = {0, 0, 0, 0, // version, flags
			3, 25, 0, 1, 0, // ES descriptor: id, flags
			4, 17, 0x40, 0x15, 0, 0x18, 0, 0, 1, (byte)0xF4, 0, 0, 0, (byte)0xFA, 0, // decoder config: AAC, audio, buffer, max and average bit rate
			5, 2, 0x12, 0x10, // AAC LC, 44.1 kHz, stereo
			6, 1, 2};
		File file = folder.newFile("audio.esds");
		Files.write(file.toPath(), esds);
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[] {IMediaStream.class},
			(proxy, method, args) -> method.getName().equals("getStreamFileForRead") ? file : null);
		ReadModeDirectRandomAccessReader reader = new ReadModeDirectRandomAccessReader();
		reader.init(null, stream, folder.getRoot().getPath(), "audio", "esds");
		reader.open();
		try
		{
			ESDSData data = MP4Utils.readEsdsData(reader);
			assertEquals(0x40, data.objecType);
			assertEquals(0x15, data.streamType);
			assertEquals(0x1800, data.bufferSize);
			assertEquals(128000, data.maxBitRate);
			assertEquals(64000, data.avgBitRate);
			assertArrayEquals(new byte[] {0x12, 0x10}, data.getSpecData());
		}
		finally
		{
			reader.close();
		}
	}
}
