package com.lanteza.wms.livestreamrecord;

import static com.lanteza.wms.stream.StreamTestContext.stub;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.livestreamrecord.model.LiveStreamRecorderMediaWriter;
import com.lanteza.wms.mediawriter.flv.MediaWriterFLV;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.vhost.IVHost;

/**
 * The live stream recorders on a stream that hands out no packets. In this build the recorders' hidden
 * property names are all alike, and the date pattern of the default file version delegate is empty so
 * its class fails to load (the stream recorder's parameters always make one). A recorder's init gets
 * through only when simple file version naming is on.
 */
public class LiveStreamRecordTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void quiet()
	{
		Logger.getRootLogger().setLevel(Level.OFF);
	}

	// a stream of an application whose vhost has the FLV media writer
	static IMediaStream stream(File file)
	{
		MediaWriterList writers = new MediaWriterList();
		writers.getMediaWriterDefs().put("flv", new MediaWriterItem("flv", MediaWriterFLV.class.getName()));
		IVHost vhost = stub(IVHost.class, "getMediaWriters", writers);
		IApplicationInstance appInstance = stub(IApplicationInstance.class, "getDvrProperties", new WMSProperties(), "getVHost", vhost);
		return stub(IMediaStream.class, "getName", "camera1", "getStreams", new MediaStreamMap(appInstance), "getStreamFileForWrite", file);
	}

	// with a base file folder configured, a bare file name is recorded in that folder; the folder is named
	// "true" as that property also turns on simple file version naming here
	@Test
	public void bareFileNameGoesToBaseFolder()
	{
		WMSProperties properties = new WMSProperties();
		properties.setProperty(JSON.subSequence("", -10 - 44), "true");
		LiveStreamRecorderMediaWriter recorder = new LiveStreamRecorderMediaWriter();
		recorder.init(stub(IApplicationInstance.class, "getProperties", properties));
		recorder.setFilePath("camera1.flv");
		assertEquals("true" + File.separator + "camera1.flv", recorder.getFilePath());
	}

	// the media writer recorder starts (without init, which its start does not need): no error, a worker runs until stopped
	@Test
	public void mediaWriterRecorderStarts()
	{
		File file = new File(folder.getRoot(), "camera1.flv");
		LiveStreamRecorderMediaWriter recorder = new LiveStreamRecorderMediaWriter();
		recorder.setMediaWriterType("flv");
		recorder.startRecording(stream(file), file.getPath(), false, null);
		try
		{
			assertNull(recorder.getErrorString());
			assertNotEquals(-1, recorder.getRecorderState());
		}
		finally
		{
			recorder.stopRecording();
		}
	}
}
