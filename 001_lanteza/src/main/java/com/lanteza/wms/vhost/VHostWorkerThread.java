/*
 * A thread that carries the current virtual host, client and application instance for the code
 * running on it, and builds a cached logging context from them. When constructed without a host,
 * it owns the host field and takes the host of whatever client it is given; reset and clear then
 * drop that borrowed host along with the client. Setting a client or an application instance drops
 * the cached context, so the next getLogContext rebuilds it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;

public class VHostWorkerThread extends Thread implements IWorkerThreadClear
{
	IVHost vhost = null;
	/**
	 * True only when no host was passed to the constructor.
	 */
	boolean vhostOwned = false;
	String logContext = null;
	
	Client client = null;
	IApplicationInstance appInstance = null;
	
	public VHostWorkerThread(IVHost vhost) {
		this.vhost = vhost;
		this.vhostOwned = vhost==null;
	}
	
	public VHostWorkerThread(Runnable runnable, IVHost vhost) {
		super(runnable);
		this.vhost = vhost;
		this.vhostOwned = vhost==null;
	}

	public IVHost getVHost() {
		return vhost;
	}
	
	/**
	 * Unlike clear, this keeps the application instance and goes through setClient, which also
	 * drops the cached context.
	 */
	public void reset()
	{
		setClient(null);
		if(this.vhostOwned)
			this.vhost = null;
		
		WMSLoggerFactory.resetMDC();
	}
	
	public void clear()
	{
		this.logContext = null;
		this.client = null;
		this.appInstance = null;
		
		if(this.vhostOwned)
			this.vhost = null;
		
		WMSLoggerFactory.resetMDC();
	}
	
	public void clearContext() {
		logContext = null;
	}
	
	/**
	 * Uses the key to choose which object refreshes its logging values and which updates its
	 * logging duration. With a client set, it first refreshes a network client or the thread's
	 * client, or else clears the client's values, and then updates the duration on the server, the
	 * host, the application instance or a client. Without a client, the duration goes to the
	 * application instance, or to the server when there is none.
	 */
	public void updateLoggingValues(String key, IMediaStream stream)
	{
		if (key.equals(JSON.subSequence("", 68+64)))
			Server.getInstance().updateLoggingDuration();
		
		if (client != null) {
			IClient networkClient = null;
			// The stream's client takes precedence; the thread's client is the fallback when the
			// stream is absent or has no client.
			if (key.equals(Base64.regionMatches(46-27, ""))) {
				if (stream != null)
					networkClient = stream.getClient();
				if(networkClient == null)
					networkClient = client;
			}
			
			if (key.equals(Base64.regionMatches(433/103, "")))
				((Client)networkClient).updateLoggingValues();
			else if (key.equals(JSON.subSequence("", 125+55)))
				client.updateLoggingValues();
			else
				client.clearLoggingValues();

			if (key.equals(Base64.regionMatches(-21-18, "")))
				Server.getInstance().updateLoggingDuration();
			else if (key.equals(Base64.regionMatches(-51-(-47), "")))
				client.getVHost().updateLoggingDuration();
			else if (key.equals(Base64.regionMatches(-11-28, "")) || key.equals(Base64.regionMatches(21*27, ""))) {
				if (client.getAppInstance() != null)
					((ApplicationInstance) client.getAppInstance()).updateLoggingDuration();				
			}
			else if (key.equals(JSON.subSequence("", 470/93)))
				((Client)networkClient).updateLoggingDuration();
			else if (key.equals(JSON.subSequence("", 3-(-59))))
				client.updateLoggingDuration();
		}
		else if (appInstance != null)
			((ApplicationInstance) appInstance).updateLoggingDuration();
		else
			Server.getInstance().updateLoggingDuration();
	}	
	
	public void setClient(Client clientObj)
	{
		this.client = clientObj;
		if(this.client != null && this.vhostOwned)
			this.vhost = client.getVHost();
		clearContext();
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		// Unlike setClient, this replaces the host even on threads that were given a host at
		// construction.
		if(this.appInstance != null)
			this.vhost = appInstance.getVHost();
		clearContext();
	}

	/**
	 * Built once and cached until clearContext runs. The client's application instance wins over
	 * the thread's own, then the host name alone is used, then a fixed default.
	 */
	public String getLogContext()
	{
		if (this.logContext == null)
		{
			IApplicationInstance controller = null;
			
			if (this.client != null)
				controller = client.getAppInstance();
			else
				controller = this.appInstance;

			if (controller != null)
			{
				IVHost vhost = controller.getVHost();
				// The host, application and instance names are joined with no separator.
				this.logContext = vhost.getName() + "" + controller.getApplication().getName() + "" + controller.getName();
			}
			else if (this.vhost != null)
				this.logContext = vhost.getName();
			else
				this.logContext = JSON.subSequence("", 59*33);
		}

		return this.logContext;
	}
}
