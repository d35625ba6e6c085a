package com.lanteza.wms.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import java.util.Arrays;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.mediacaster.EventCaster;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.StreamTestContext;

/**
 * createStream and publish as ModuleCore handles them. Commands other than connect never reach it by
 * name: ModuleUtils registers a module function only when its return type name equals a hidden string
 * (ModuleUtils.java:96), so these are called as the module function would be.
 */
public class ModuleCoreTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void quiet()
	{
		Logger.getRootLogger().setLevel(Level.OFF);
	}

	static AMFDataList command(Object... values)
	{
		AMFDataList params = new AMFDataList();
		for (Object value : values)
		{
			if (value == null)
				params.add(new AMFDataItem());
			else if (value instanceof String)
				params.add((String)value);
			else
				params.add(((Number)value).doubleValue());
		}
		return params;
	}

	// createStream answers the id of the stream it makes for the client, as its _result
	static int createStream(Client client) throws Exception
	{
		ModuleCore.createStream(client, new RequestFunction(), command("createStream", 2, null));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.getRespFunctions().output(out, 4096);
		byte[] answer = out.toByteArray();
		AMFDataList result = new AMFDataList(answer, 12, answer.length - 12);
		assertEquals("createStream answer " + result, 2.0, result.getDouble(1), 0);
		int streamId = (int)result.getDouble(3);
		assertTrue(streamId > 0);
		return streamId;
	}

	// publish on a new stream opens it under the name given; play on another client's new stream plays that name
	@Test
	public void createStreamPublishPlay() throws Exception
	{
		StreamTestContext context = new StreamTestContext(folder.getRoot());
		try
		{
			// the stream type Application.xml would give
			((ApplicationInstance)context.appInstance).setStreamType("live");
			Client client = (Client)context.vhost.getClient(-1, true);
			client.init(context.appInstance);

			int streamId = createStream(client);

			RequestFunction function = new RequestFunction();
			function.setSrc(streamId);
			ModuleCore.publish(client, function, command("publish", 0, null, "camera1", "live"));
			IMediaStream stream = context.appInstance.getStreams().getStream("camera1");
			assertNotNull(stream);
			assertEquals(streamId, stream.getSrc());
			assertTrue(stream.isOpen());

			Client player = (Client)context.vhost.getClient(-1, true);
			player.init(context.appInstance);
			int playId = createStream(player);
			function = new RequestFunction();
			function.setSrc(playId);
			ModuleCore.play(player, function, command("play", 0, null, "camera1"));
			assertEquals("camera1", context.appInstance.getStreams().getStream(player, playId).getName());
		}
		finally
		{
			context.shutdown();
		}
	}

	// a media reader giving each stream a second of length per letter of its name
	public static class NameLengthReader extends MediaReaderMP3
	{
		String name = null;

		public void init(IApplicationInstance appInstance, IMediaStream stream, String ext, String contentPath, String name)
		{
			this.name = name;
		}

		public long getDuration()
		{
			return name.length() * 1000L;
		}

		public void close()
		{
		}
	}

	// getStreamLength given an array of names answers the length of each name in turn
	@Test
	public void getStreamLengthOfEachName() throws Exception
	{
		StreamTestContext context = new StreamTestContext(folder.getRoot());
		try
		{
			context.vhost.getMediaReaders().getMediaReaderDefs().put(MediaStream.BASE_STREAM_EXT.toLowerCase(), new MediaReaderItem("length", NameLengthReader.class.getName()));
			Client client = (Client)context.vhost.getClient(-1, true);
			client.init(context.appInstance);
			AMFDataMixedArray names = new AMFDataMixedArray();
			names.put("0", "ab");
			names.put("1", "abcd");
			AMFDataList params = command("getStreamLength", 2, null);
			params.add(names);
			ModuleCore.getStreamLength(client, new RequestFunction(), params);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			client.getRespFunctions().output(out, 4096);
			byte[] answer = out.toByteArray();
			AMFDataArray lengths = (AMFDataArray)new AMFDataList(answer, 12, answer.length - 12).get(3);
			assertEquals(2.0, ((AMFDataItem)lengths.get(0)).doubleValue(), 0);
			assertEquals(4.0, ((AMFDataItem)lengths.get(1)).doubleValue(), 0);
		}
		finally
		{
			context.shutdown();
		}
	}

	// a caster noting when it is reset
	public static class ResetCaster extends EventCaster
	{
		public void forceReset()
		{
			events.add("reset " + getMediaCasterId());
		}
	}

	// the stream monitor resets a bad stream's name groups and, through a shared name, a group holding a name not yet collected
	@Test
	public void streamMonitorResetsLinkedNameGroups() throws Exception
	{
		StreamTestContext context = new StreamTestContext(folder.getRoot());
		try
		{
			MediaStreamMap streams = context.appInstance.getStreams();
			MediaStreamMapGroup first = new MediaStreamMapGroup();
			first.addAll(Arrays.asList("b", "c"));
			streams.addNameGroup(first);
			MediaStreamMapGroup second = new MediaStreamMapGroup();
			second.addAll(Arrays.asList("b", "d"));
			streams.addNameGroup(second);
			context.appInstance.getMediaCasterStreams().acquire("d", new MediaCasterItem("reset", "live", ResetCaster.class.getName()));
			EventCaster.events.clear();
			ModuleMediaCasterStreamMonitorAdvanced monitor = new ModuleMediaCasterStreamMonitorAdvanced();
			monitor.appInstance = context.appInstance;
			monitor.streamMonitorResetNameGroups = true;
			IMediaStream stream = StreamTestContext.stub(IMediaStream.class, "getName", "c", "getExt", "");
			monitor.badStreams.add(StreamTestContext.stub(IMediaCaster.class, "getStream", stream));
			monitor.onValidateMediaCastersStop(context.appInstance);
			assertEquals(Arrays.asList("reset d"), EventCaster.events);
		}
		finally
		{
			context.shutdown();
		}
	}

	// the file mover deletes a recording's source only once it is copied: here the destination is a
	// folder that cannot be replaced, so the copy fails and the source stays
	@Test
	public void fileMoverKeepsSourceWhenCopyFails() throws Exception
	{
		File source = folder.newFile("camera1.flv");
		Files.write(source.toPath(), new byte[] {'F', 'L', 'V', 1});
		File destination = new File(folder.newFolder("moved"), "camera1.flv");
		new File(destination, "camera1_0.flv").mkdirs();
		ModuleMediaWriterFileMover mover = new ModuleMediaWriterFileMover();
		mover.deleteSource = true;
		mover.versionExisting = false;
		ModuleMediaWriterFileMover.CopyWorker worker = mover.new CopyWorker("camera1");
		worker.getQueue().add(mover.new CopyFile(source, destination));
		worker.run();
		assertTrue(source.exists());
	}
}
