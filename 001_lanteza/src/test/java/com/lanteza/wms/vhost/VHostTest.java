/*
 * Tests the virtual host lifecycle in two ways. One test drives the watchdog by hand against a
 * short application timeout and watches an idle application instance, and then its application,
 * unload. The other sends eight threads at once through the singleton lookup with creation turned
 * on and counts the create notices. Each test undoes its setup in a finally block: it shuts the
 * vhost down, or removes the listener and the named vhost.
 */
package com.lanteza.wms.vhost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.Server;

public class VHostTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void quiet()
	{
		// Turns off all log4j output through the root logger; nothing in this class turns it back
		// on.
		Logger.getRootLogger().setLevel(Level.OFF);
	}

	// the vhost's watchdog keeps an application instance while it is within its timeout after its last
	// client left, and shuts it down, and the application with it, once past it
	@Test
	public void idleApplicationInstanceExpires() throws Exception
	{
		Server server = new Server();
		server.getClientIdGenerator().init(server.getProperties());
		VHost vhost = new VHost("_defaultVHost_");
		vhost.setCoreHandlerPoolSize(2);
		vhost.init(folder.newFolder("home").getPath());
		try
		{
			vhost.setApplicationTimeout(200);
			new File(Application.getApplicationPath(vhost, "live")).mkdirs();
			Application application = (Application)vhost.getApplication("live");
			IApplicationInstance appInstance = application.getAppInstance("_definst_");
			Client client = (Client)vhost.getClient(-1, true);
			client.init(appInstance);
			// With a client still attached, this watchdog pass keeps the instance loaded.
			vhost.doWatchdog();
			assertTrue(application.isAppInstanceLoaded("_definst_"));

			vhost.removeClient(client.getClientId());
			// The client has just left, so the instance is still inside its 200 ms timeout and
			// stays loaded.
			vhost.doWatchdog();
			assertTrue(application.isAppInstanceLoaded("_definst_"));

			// Sleeping 300 ms puts the instance past the 200 ms timeout, so this watchdog pass
			// unloads it; a sleep shorter than the timeout would leave it loaded and fail the
			// checks below.
			Thread.sleep(300);
			vhost.doWatchdog();
			assertFalse(application.isAppInstanceLoaded("_definst_"));
			assertFalse(vhost.isApplicationLoaded("live"));
		}
		finally
		{
			vhost.shutdown();
		}
	}

	// threads asking at once for the same new vhost make it, and announce it, once
	@Test
	public void concurrentGetInstanceCreatesOnce() throws Exception
	{
		new Server();
		AtomicInteger created = new AtomicInteger();
		IVHostNotify listener = new IVHostNotify()
		{
			public void onVHostCreate(IVHost vhost)
			{
				created.incrementAndGet();
			}
			public void onVHostInit(IVHost vhost) {}
			public void onVHostShutdownStart(IVHost vhost) {}
			public void onVHostShutdownComplete(IVHost vhost) {}
			public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params) {}
		};
		VHostSingleton.addVHostListener(listener);
		try
		{
			// The barrier holds all eight tasks until every one has arrived, so their getInstance
			// calls overlap instead of running one after another.
			CyclicBarrier barrier = new CyclicBarrier(8);
			ExecutorService executor = Executors.newFixedThreadPool(8);
			// invokeAll returns only after every task has finished, so the count read below covers
			// all eight calls.
			executor.invokeAll(Collections.nCopies(8, () -> {
				barrier.await();
				return VHostSingleton.getInstance("concurrent", true);
			}));
			executor.shutdown();
			// One create notice among eight callers shows the vhost was built once, not once per
			// caller.
			assertEquals(1, created.get());
		}
		finally
		{
			VHostSingleton.removeApplicationListener(listener);
			// Removing the named vhost keeps it from carrying over into other tests that use the
			// singleton.
			VHostSingleton.remove("concurrent");
		}
	}
}
