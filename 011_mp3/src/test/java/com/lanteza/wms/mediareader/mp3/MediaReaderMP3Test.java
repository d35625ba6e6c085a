/*
 * Builds a small MP3 file in a temporary folder, opens it through a MediaReaderMP3 made by
 * MediaReaderFactory, and checks its duration, its ID3v2 text tags given as metadata, the audio
 * packets written per frame, and seeking. The reader is given init and then open before it is
 * asked for anything. After a seek, the result's stream position goes to setStreamPosition before
 * the next writePackets call. The I/O scheduler started first is terminated, and the reader
 * closed, whatever the outcome.
 */
package com.lanteza.wms.mediareader.mp3;

import static com.lanteza.wms.stream.StreamTestContext.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.io.ReadModeDirectRandomAccessReader;
import com.lanteza.io.IOScheduler;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.vhost.IVHost;

public class MediaReaderMP3Test
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes one ID3v2.3 text frame: a 4-byte id, a 4-byte size that counts the encoding byte plus
	 * the text, 2 flag bytes, then the encoding byte and the text.
	 */
	static void text(ByteArrayOutputStream out, String id, String value)
	{
		byte[] v = value.getBytes();
		out.write(id.getBytes(), 0, 4);
		// Only the low size byte is set, so a value must stay under 255 bytes; "Artist" gives size
		// 7.
		out.write(new byte[] {0, 0, 0, (byte)(v.length + 1), 0, 0, 0}, 0, 7); // size, flags, ISO-8859-1
		out.write(v, 0, v.length);
	}

	// ID3v2.3 tag, then 20 MPEG-1 layer III frames (128 kbit/s, 44.1 kHz, mono, 417 bytes), then an ID3v1 tag
	static byte[] mp3()
	{
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		text(frames, "TIT2", "Title");
		text(frames, "TPE1", "Artist");
		byte[] tag = frames.toByteArray();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The tag size goes in the last header byte alone, so the frames must total under 128
		// bytes: here 16 + 17 = 33.
		out.write(new byte[] {'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte)tag.length}, 0, 10);
		out.write(tag, 0, tag.length);
		for (int i = 0; i < 20; i++)
		{
			byte[] frame = new byte[417];
			frame[0] = (byte)0xFF;
			frame[1] = (byte)0xFB;
			frame[2] = (byte)0x90;
			frame[3] = (byte)0xC0;
			// Numbers each frame so the packets' order can be checked; in a packet this byte sits
			// at index 5, behind the tag byte.
			frame[4] = (byte)i;
			out.write(frame, 0, frame.length);
		}
		byte[] id3v1 = new byte[128];
		id3v1[0] = 'T';
		id3v1[1] = 'A';
		id3v1[2] = 'G';
		out.write(id3v1, 0, id3v1.length);
		return out.toByteArray();
	}

	@Test
	public void readsFramesAndID3Tags() throws Exception
	{
		File file = folder.newFile("song.mp3");
		Files.write(file.toPath(), mp3());

		IOScheduler scheduler = new IOScheduler();
		scheduler.init(2);
		// The vhost gives the I/O scheduler and an empty tag map; the stream gives the file to
		// read and an empty query string.
		IVHost vhost = stub(IVHost.class, "getIOScheduler", scheduler, "getMp3TagMap", new HashMap<Object, Object>());
		IApplicationInstance appInstance = stub(IApplicationInstance.class, "getVHost", vhost, "getDvrProperties", new WMSProperties(), "getMediaReaderProperties", new WMSProperties());
		IMediaStream stream = stub(IMediaStream.class, "getStreams", new MediaStreamMap(appInstance), "getStreamFileForRead", file, "getQueryStr", "");

		MediaReaderList readers = new MediaReaderList();
		MediaReaderItem item = new MediaReaderItem("mp3", MediaReaderMP3.class.getName());
		item.setFileExtension("mp3");
		readers.getMediaReaderDefs().put("mp3", item);
		MediaReaderMP3 reader = (MediaReaderMP3)MediaReaderFactory.getInstance(appInstance, readers, "mp3");
		// the reader class setting has a hidden name and default (MediaReaderMP3.java:95, :126): the test names the file reader
		reader.randomAccessReaderClass = ReadModeDirectRandomAccessReader.class.getName();
		try
		{
			reader.init(appInstance, stream, "mp3", folder.getRoot().getPath(), "song");
			reader.open(folder.getRoot().getPath(), "song");

			// 1000 * 1152 * 20 / 44100 = 522.45, so 522 ms.
			assertEquals(Math.round(1000.0 * 1152 * 20 / 44100), reader.getDuration());
			List<?> metadata = reader.getMetadata();
			assertEquals(2, metadata.size());
			AMFDataObj tags = (AMFDataObj)new AMFDataList((ByteBuffer)metadata.get(0)).get(1);
			assertEquals("Title", tags.getString("TIT2"));
			assertEquals("Artist", tags.getString("TPE1"));

			List<AMFPacket> packets = new ArrayList<AMFPacket>();
			PlaylistCursor cursor = new PlaylistCursor();
			PlaylistReaderWriteResults results = new PlaylistReaderWriteResults();
			// Caps the calls at 30 so the loop ends even if the end is never reported.
			for (int i = 0; i < 30 && !results.isHitEnd(); i++)
				reader.writePackets(packets, cursor, new PlaylistWriteControl(), results, new long[2], new FastPlaySettings());
			// no frame header follows the last frame, only the ID3v1 tag: the decoder's sync check drops it
			assertEquals(19, packets.size());
			for (int i = 0; i < packets.size(); i++)
			{
				AMFPacket packet = packets.get(i);
				byte[] data = packet.getData();
				assertEquals(8, packet.getType());
				assertEquals(1 + 417, packet.getSize()); // tag byte, then the whole frame
				assertEquals(0x2E, data[0]); // MP3, 44 kHz, 16 bit, mono
				assertEquals((byte)0xFF, data[1]);
				assertEquals((byte)0xFB, data[2]);
				assertEquals(i, data[5]); // the frame's own bytes, in file order
				// Integer division gives 26 ms steps that round down: frame 1 at 26, frame 2 at
				// 52.
				assertEquals(1152L * 1000 * i / 44100, packet.getAbsTimecode());
			}
			assertTrue(results.isHitEnd());

			// seek, once the reading met the end at the ID3v1 tag: the frame found after the byte position in
			// proportion to the time, sent at the time asked
			PlaylistSeekResult seek = reader.seek(300, 0);
			reader.setStreamPosition(seek.getStreamPos());
			packets.clear();
			reader.writePackets(packets, new PlaylistCursor(), new PlaylistWriteControl(), new PlaylistReaderWriteResults(), new long[2], new FastPlaySettings());
			assertEquals(11, packets.get(0).getData()[5]);
			assertEquals(300, seek.getResultTimecode());
			assertEquals(300, packets.get(0).getAbsTimecode());

			// a seek past the end stops at the end: nothing is left to send
			seek = reader.seek(10000, 0);
			assertEquals(reader.getDuration(), seek.getResultTimecode());
			reader.setStreamPosition(seek.getStreamPos());
			packets.clear();
			results = new PlaylistReaderWriteResults();
			reader.writePackets(packets, new PlaylistCursor(), new PlaylistWriteControl(), results, new long[2], new FastPlaySettings());
			assertTrue(packets.isEmpty());
			assertTrue(results.isHitEnd());
		}
		finally
		{
			// Runs even when an assertion fails, so the file is released and the scheduler's
			// threads stop.
			reader.close();
			scheduler.terminate();
		}
	}
}
