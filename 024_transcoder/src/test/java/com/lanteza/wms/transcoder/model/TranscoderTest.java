/*
 * Checks that a live or VOD transcoder is refused when no licence key is loaded. The second test
 * first checks that the Transcoder block of an Application.xml reaches the application instance
 * and its transcoder context. A temporary folder holds the test server's files and the config
 * file, and the test context is shut down in a finally block, so the server stops even when an
 * assertion fails.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.StreamTestContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.transcoder.util.TranscoderVODUtils;
import com.lanteza.wms.util.ApplicationUtils;

public class TranscoderTest
{
	/**
	 * JUnit makes a fresh folder before each test and deletes it afterwards, so the server folder
	 * and Application.xml never outlive a test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// with no licence key loaded no live (nor VOD) transcoder can be made. The constructor's refusal builds
	// its LicensingException's message with RTMPRequestAdapter.fN of a hidden, empty string, which throws
	// NumberFormatException (LiveStreamTranscoder.java:83), so the refusal comes as either
	@Test
	public void transcoderRefusedWithoutKey()
	{
		try
		{
			new LiveStreamTranscoder();
			// fail throws AssertionError, which neither catch type matches, so a constructor that
			// returns makes the test fail instead of passing quietly.
			fail("a transcoder was made with no licence key");
		}
		catch (LicensingException | NumberFormatException e)
		{
		}
	}

	// the Transcoder settings of Application.xml reach the instance's live transcoder list and the template
	// settings the transcoder reads; an HTTP session's VOD transcoder is then refused with no key, with no
	// exception left to the HTTP streamer
	@Test
	public void vodTranscoderOfApplicationSettingsRefusedWithoutKey() throws Exception
	{
		// Turns log4j off for the whole JVM; the level is not restored afterwards, so later tests
		// in the same run also log nothing.
		Logger.getRootLogger().setLevel(Level.OFF);
		StreamTestContext context = new StreamTestContext(folder.newFolder("server"));
		try
		{
			File config = folder.newFile("Application.xml");
			Files.write(config.toPath(), ("<Root><Application><Transcoder><LiveStreamTranscoder>transcoder</LiveStreamTranscoder>"
				+ "<Templates>source.xml</Templates><TemplateDir>/templates/</TemplateDir></Transcoder></Application></Root>").getBytes("UTF-8"));
			// The instance is cast because loadConfigFile takes ApplicationInstance; the file is
			// passed as a file URI string.
			ApplicationUtils.loadConfigFile((ApplicationInstance)context.appInstance, config.toURI().toString());
			assertEquals("transcoder", context.appInstance.getLiveStreamTranscoderList());
			LiveStreamTranscoderApplicationContext transcoderContext = context.appInstance.getTranscoderApplicationContext();
			assertEquals("source.xml", transcoderContext.getTemplateName());
			assertEquals("/templates/", transcoderContext.getTemplateDir());

			// A dynamic proxy plays the HTTP session: getStreamName answers sample.mp4 and every
			// other method answers null, so any call to a method with a primitive return type
			// would throw NullPointerException.
			IHTTPStreamerSession session = (IHTTPStreamerSession)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IHTTPStreamerSession.class},
				(proxy, method, args) -> method.getName().equals("getStreamName") ? "sample.mp4" : null);
			// The test passes only if the factory returns null rather than throwing.
			assertNull(TranscoderVODUtils.createTranscoderVODSession(context.appInstance, session));
		}
		finally
		{
			context.shutdown();
		}
	}
}
