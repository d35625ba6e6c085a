/*
 * Builds the server, vhost and application instance that stream tests run against, in the order
 * they depend on each other: client ids first, then the vhost on its home folder, then the stream
 * type, then the application folder and its instance. A test makes one context per run and must
 * call shutdown when done.
 */
package com.lanteza.wms.stream;

import java.io.File;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.MediaStreamLive;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

/**
 * A server, a vhost started on a temporary home folder and the instance of application "live",
 * made the way the program makes them. The vhost's stream types get the "live" type that
 * Streams.xml would give (its XPath is hidden, so the file loads nothing).
 */
public class StreamTestContext
{
	/**
	 * Started in the constructor and stopped only by shutdown.
	 */
	public VHost vhost;
	/**
	 * The "_definst_" instance of application "live", with its stream storage pointed at the
	 * temporary root.
	 */
	public IApplicationInstance appInstance;

	public StreamTestContext(File root)
	{
		// the home's sub-paths are joined with hidden separators, so they land beside it: keep all under root
		File home = new File(root, "home");
		home.mkdirs();
		Server server = new Server();
		// Clients take their ids from the server's generator, so it is set up from the server's
		// properties before the vhost exists.
		server.getClientIdGenerator().init(server.getProperties());
		vhost = new VHost("_defaultVHost_");
		vhost.setCoreHandlerPoolSize(2);
		vhost.init(home.getPath());
		// The definition goes straight into the map, because loading Streams.xml gives none here.
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		// The application's folder is created before the application is asked for, as VHostTest
		// does too.
		new File(Application.getApplicationPath(vhost, "live")).mkdirs();
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		((ApplicationInstance)appInstance).setStreamStorageDir(root.getPath());
	}

	public void shutdown()
	{
		vhost.shutdown();
	}
}
