package com.lanteza.wms.stream;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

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
	public VHost vhost;
	public IApplicationInstance appInstance;

	public StreamTestContext(File root)
	{
		// the home's sub-paths are joined with hidden separators, so they land beside it: keep all under root
		File home = new File(root, "home");
		home.mkdirs();
		Server server = new Server();
		server.getClientIdGenerator().init(server.getProperties());
		vhost = new VHost("_defaultVHost_");
		vhost.setCoreHandlerPoolSize(2);
		vhost.init(home.getPath());
		vhost.getStreamTypes().getStreamDefs().put("live", new StreamItem("live", MediaStreamLive.class.getName(), MediaStreamLivePlay.class.getName()));
		new File(Application.getApplicationPath(vhost, "live")).mkdirs();
		appInstance = vhost.getApplication("live").getAppInstance("_definst_");
		((ApplicationInstance)appInstance).setStreamStorageDir(root.getPath());
	}

	public void shutdown()
	{
		vhost.shutdown();
	}

	// an interface answering the named methods with the given values, others with null / 0 / false
	public static <T> T stub(Class<T> type, Object... answers)
	{
		return stub(type, new HashMap<String, Object[]>(), answers);
	}

	// the same, keeping each call's arguments by method name
	@SuppressWarnings("unchecked")
	public static <T> T stub(Class<T> type, Map<String, Object[]> calls, Object... answers)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < answers.length; i += 2)
			map.put((String)answers[i], answers[i + 1]);
		return (T)Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			calls.put(method.getName(), args);
			if (map.containsKey(method.getName()))
				return map.get(method.getName());
			if (method.getName().equals("equals"))
				return proxy == args[0];
			Class<?> r = method.getReturnType();
			return r.isPrimitive() && r != void.class ? Array.get(Array.newInstance(r, 1), 0) : null;
		});
	}
}
