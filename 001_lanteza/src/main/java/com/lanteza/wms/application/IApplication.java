/*
 * Contract of an application on a vhost. It owns application instances that are looked up,
 * checked, shut down and removed by name, and tells IApplicationInstanceNotify listeners when
 * instances are created and destroyed. It also exposes its paths, properties, connection and IO
 * counters (overall, per connection type or per pool), run time figures, and named config text to
 * read and write.
 */
package com.lanteza.wms.application;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.vhost.IVHost;
import java.util.List;

public interface IApplication
{
	public void shutdown(boolean terminate);
	public void shutdownAppInstance(String instanceName);
	public List<String> getAppInstanceNames();
	/**
	 * Takes the instance object, while shutdownAppInstance takes its name.
	 */
	public void removeAppInstance(IApplicationInstance app);
	public String getApplicationPath();
	public String getConfigPath();
	public boolean isAppInstanceLoaded(String appInstanceName);
	public IApplicationInstance getAppInstance(String appInstanceName);
	public String getName();
	public void setName(String name);
	public IVHost getVHost();
	public WMSProperties getProperties();
	public void addApplicationInstanceListener(IApplicationInstanceNotify listener);
	public void removeApplicationInstanceListener(IApplicationInstanceNotify listener);
	public ConnectionCounter getConnectionCounter();
	/**
	 * The int selects one connection type, while the no-argument form gives the overall counter.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionType);
	public String getDateStarted();
	public String getTimeRunning();
	public double getTimeRunningSeconds();
	public IOPerformanceCounter getIoPerformanceCounter();
	/**
	 * The int selects one pool's counter.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int poolId);
	public String readAppConfig(String configName);
	public boolean writeAppConfig(String configName, String config);
	public void getProtocolUsage(boolean[] ports);
	public boolean isRunning();
}
