/*
 * Server operations used by the rest of the program: starting and stopping vhosts by name,
 * registering lifecycle listeners, and reaching shared services such as the UDP port manager,
 * tuning, the command interface, properties and thread pools. Connection counters and IO counters
 * come both as one server-wide total and per connection type through the int overloads.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;
import java.util.List;
import java.util.Properties;

public interface IServer
{
	public void startVHost(String vhostName);
	public void stopVHost(String vhostName);
	public void addServerListener(IServerNotify listener);
	public UDPPortManager getUDPPortManager();
	public ServerTuningHandler getTuningHandler();
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();
	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort);
	public WMSProperties getProperties();
	public WMSProperties getManagerProperties();
	public Properties getDynamicLogProperties();
	public void setDynamicLogProperties(Properties dynamicLogProperties);
	/**
	 * In Server, the first call for a context returns false and records it; later calls return
	 * true.
	 */
	public boolean isDynamicLogContextLoaded(String context);
	public List<String> getAdminInterfaceObjectList();
	public ConnectionCounter getConnectionCounter();
	public ConnectionCounterSimple getConnectionCounter(int connectionType);
	public IOPerformanceCounter getIoPerformanceCounter();
	public IOPerformanceCounter getIoPerformanceCounter(int connectionType);
	public ThreadPool getTransportThreadPool();
	public ThreadPool getHandlerThreadPool();
	/**
	 * Server reads these sizes when it builds its pools; a value of zero or less lets tuning
	 * choose the size.
	 */
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int coreTransportPoolSize);
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);
	public String getDefaultStreamPrefix();
	public void setDefaultStreamPrefix(String defaultStreamPrefix);
	public String[] getUserAgents();
	public void setUserAgents(String[] userAgents);
	public void setRestServerEnabled(boolean restServerEnabled);
	public String getRTMPTHeaderServer();
	public String getHTTPHeaderServer();
	public boolean isAcceptWOWZConnections();
	public boolean isInitiateWOWZConnections();
}
