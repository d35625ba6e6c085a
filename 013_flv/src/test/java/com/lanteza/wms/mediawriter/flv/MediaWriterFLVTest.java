package com.lanteza.wms.mediawriter.flv;

import static com.lanteza.wms.stream.StreamTestContext.stub;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterFactory;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

public class MediaWriterFLVTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static List<Object> list(Object... items)
	{
		return new ArrayList<Object>(Arrays.asList(items));
	}

	static ByteBuffer packet(int... bytes)
	{
		ByteBuffer buffer = ByteBuffer.allocate(bytes.length);
		for (int b : bytes)
			buffer.put((byte)b);
		buffer.flip();
		return buffer;
	}

	// the FLV writer as the record stream makes it, for a stream that records to file (appending or not)
	IMediaWriter writer(File file, boolean append)
	{
		IApplicationInstance appInstance = stub(IApplicationInstance.class, "getDvrProperties", new WMSProperties());
		IMediaStream stream = stub(IMediaStream.class, "getStreamFileForWrite", file, "getStreams", new MediaStreamMap(appInstance), "isAppend", append);
		MediaWriterList writers = new MediaWriterList();
		writers.getMediaWriterDefs().put("flv", new MediaWriterItem("flv", MediaWriterFLV.class.getName()));
		return MediaWriterFactory.getInstance(writers, "flv", stream);
	}

	// reads the file by the FLV layout: header, then tags (type, timecode and the packet's third byte) each
	// followed by its size; the onMetaData tag's duration
	static void assertFLV(File file, double duration, int[]... tags) throws Exception
	{
		try (DataInputStream in = new DataInputStream(new FileInputStream(file)))
		{
			byte[] header = new byte[9];
			in.readFully(header);
			assertArrayEquals(new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9}, header); // has audio and video
			assertEquals(0, in.readInt());
			for (int[] tag : tags)
			{
				int type = in.readUnsignedByte();
				int size = (in.readUnsignedShort() << 8) | in.readUnsignedByte();
				int timecode = (in.readUnsignedShort() << 8) | in.readUnsignedByte() | (in.readUnsignedByte() << 24);
				in.skipBytes(3);
				byte[] body = new byte[size];
				in.readFully(body);
				assertEquals(11 + size, in.readInt());
				assertEquals(tag[0], type);
				assertEquals(tag[1], timecode);
				if (type == 18)
				{
					// onMetaData's ECMA array: the number after the key "duration" (AMF0 number marker 0)
					int key = new String(body, "ISO-8859-1").indexOf("duration");
					assertEquals(0, body[key + 8]);
					assertEquals(duration, ByteBuffer.wrap(body, key + 9, 8).getDouble(), 1e-9);
				}
				else if (tag.length > 2)
					assertEquals(tag[2], body[2]);
				else
					assertEquals(0, size);
			}
			assertEquals(-1, in.read());
		}
	}

	@Test
	public void recordsPacketsToFLV() throws Exception
	{
		File file = new File(folder.getRoot(), "rec.flv");
		IMediaWriter writer = writer(file, false);
		// two commits as the record writer hands them over: audio, video and data packets, then the time
		// since the previous packet of each kind (audio, video, data) and the data packets' types
		writer.writePackets(list(packet(0xAF, 1, 10), packet(0xAF, 1, 11)), list(packet(0x17, 1, 20), packet(0x27, 1, 21)), list(),
			list(0L, 23L), list(0L, 40L), list(), list(), true, false);
		writer.writePackets(list(packet(0xAF, 1, 12)), list(packet(0x27, 1, 22)), list(), list(23L), list(40L), list(), list(), false, true);
		assertEquals(80, writer.getDuration());
		assertFLV(file, 0.08, new int[] {18, 0}, new int[] {8, 0}, new int[] {8, 0, 10}, new int[] {9, 0, 20}, new int[] {8, 23, 11},
			new int[] {9, 40, 21}, new int[] {8, 46, 12}, new int[] {9, 80, 22});

		// a new recording of an appending stream goes on from the file's last timecode, under the same header
		writer = writer(file, true);
		writer.writePackets(list(packet(0xAF, 1, 13), packet(0xAF, 1, 14)), list(), list(), list(0L, 23L), list(), list(), list(), true, true);
		assertEquals(103, writer.getDuration());
		assertFLV(file, 0.103, new int[] {18, 0}, new int[] {8, 0}, new int[] {8, 0, 10}, new int[] {9, 0, 20}, new int[] {8, 23, 11},
			new int[] {9, 40, 21}, new int[] {8, 46, 12}, new int[] {9, 80, 22}, new int[] {8, 80, 13}, new int[] {8, 103, 14});
	}
}
