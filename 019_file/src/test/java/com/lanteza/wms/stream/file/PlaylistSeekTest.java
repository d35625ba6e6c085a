/*
 * Drives a seek through a file-play stream whose reader is the stub LengthReader. The test
 * registers the file stream type and maps the mp4 extension to the stub. It gives three items
 * fixed lengths, adds them to the player's playlist, then seeks twice and checks what the stub
 * recorded. Because the reader is registered by class name, the stub keeps its lengths and its
 * record in static fields, which the test fills and reads directly.
 */
package com.lanteza.wms.stream.file;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.StreamTestContext;
import com.lanteza.wms.stream.record.MediaStreamRecord;
import com.lanteza.wms.vhost.StreamItem;

public class PlaylistSeekTest
{
	// a media reader reporting each item's length as reading it would, and keeping the seeks it is asked for and its moves
	public static class LengthReader implements IMediaReader
	{
		/**
		 * Static because reader instances are built from the class name, so the test has no handle
		 * on them; both collections outlive a test, which is why seeks is cleared before use.
		 */
		static Map<String, Long> lengths = new HashMap<String, Long>();
		static List<String> seeks = new ArrayList<String>();
		String name = null;

		public void init(IApplicationInstance appInstance, IMediaStream stream, String ext, String contentPath, String name)
		{
		}

		public void open(String contentPath, String name)
		{
			this.name = name;
		}

		public boolean isOpen()
		{
			return name != null;
		}

		/**
		 * The map's Long is unboxed, so an item name missing from lengths throws
		 * NullPointerException; every playlist item needs an entry.
		 */
		public long getDuration()
		{
			return lengths.get(name);
		}

		/**
		 * Records name@timecode and answers with a result at exactly the requested time, so the
		 * recorded times show what the player asked for.
		 */
		public PlaylistSeekResult seek(long timecode, int seekMode)
		{
			seeks.add(name + "@" + timecode);
			PlaylistSeekResult result = new PlaylistSeekResult(timecode);
			result.setResults(null, timecode, 0, seekMode);
			return result;
		}

		public void close()
		{
			name = null;
		}

		public long getLength()
		{
			return 0;
		}

		public String getMediaExtension()
		{
			return null;
		}

		public List getMetadata()
		{
			return null;
		}

		public String getPath()
		{
			return null;
		}

		public IMediaReaderStreamPosition getStreamPosition()
		{
			return null;
		}

		public void rewind()
		{
		}

		public int sendZeroLengthPacket(int packetType, int timecode, boolean absTimecode, IMediaStream stream, OutputStream outStream, AMFObj obj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] outputByteCount, boolean dontModifyTimecode)
		{
			return 0;
		}

		public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
		{
		}

		public void setProperties(WMSProperties properties)
		{
		}

		/**
		 * Records only the word moved, marking that the reader was repositioned after a seek.
		 */
		public void setStreamPosition(IMediaReaderStreamPosition pos)
		{
			seeks.add("moved");
		}

		public void startPlayback()
		{
		}

		public int writeGeneratedKeyFrame(IMediaStream stream, OutputStream outStream, AMFObj aobj, AMFObj vobj, AMFObj dobj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] outputByteCount, FastPlaySettings fastPlaySettings, boolean dontModifyTimecode)
		{
			return 0;
		}

		public int writePackets(IMediaStream stream, OutputStream outStream, AMFObj aobj, AMFObj vobj, AMFObj dobj, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] outputByteCount, FastPlaySettings fastPlaySettings, boolean dontModifyTimecode)
		{
			return 0;
		}

		public int writePackets(List<AMFPacket> outPackets, PlaylistCursor cursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] outputByteCount, FastPlaySettings fastPlaySettings)
		{
			return 0;
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private StreamTestContext context;

	@Before
	public void setUp()
	{
		// Each test gets a context rooted in a fresh temporary folder, shut down again in
		// tearDown.
		context = new StreamTestContext(tmp.getRoot());
	}

	@After
	public void tearDown()
	{
		context.shutdown();
	}

	// MediaStreamFilePlay.setName makes each item's URL behind a hidden scheme, and the reader of an extension comes
	// from MediaReaders.xml (hidden XPath): this starts just behind them, with the items setName would add.
	// A seek into the playlist lands on the item holding that time, at the time within it, and moves its reader there.
	@Test
	public void seekLandsOnItemAndTimeWithin()
	{
		// Registering file with MediaStreamFilePlay as its player is what makes the cast to
		// MediaStreamFilePlay below hold.
		context.vhost.getStreamTypes().getStreamDefs().put("file", new StreamItem("file", MediaStreamRecord.class.getName(), MediaStreamFilePlay.class.getName()));
		context.vhost.getMediaReaders().getMediaReaderDefs().put("mp4", new MediaReaderItem("mp4", LengthReader.class.getName()));
		LengthReader.lengths.put("a", 5000L);
		LengthReader.lengths.put("b", 3000L);
		LengthReader.lengths.put("c", 4000L);
		// Cleared so seeks left in the static list by an earlier test do not reach the assertion.
		LengthReader.seeks.clear();

		MediaStreamMap streams = context.appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), "file");
		stream.setOpen(true);
		stream.setPlay(true);
		Playlist playlist = ((MediaStreamFilePlay)stream.getPlayer()).getPlaylist();
		for (String name : new String[] {"a", "b", "c"})
		{
			PlaylistNode node = new PlaylistNode();
			node.setName(name);
			node.setStreamExt("mp4");
			node.setQueryStr("");
			playlist.add(node);
		}

		// 6500 is past a (5000) and lands 1500 into b; 9000 is past a and b (8000) and lands 1000
		// into c.
		stream.getPlayer().seek(6500);
		stream.getPlayer().seek(9000);
		assertEquals(Arrays.asList("b@1500", "moved", "c@1000", "moved"), LengthReader.seeks);
	}
}
