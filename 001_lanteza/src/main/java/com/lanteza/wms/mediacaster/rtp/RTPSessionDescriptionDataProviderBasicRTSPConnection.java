/*
 * Opens outbound TCP connections through one lazily built MINA SocketConnector for callers that
 * supply their own IoHandlerAdapter. getInstance hands out a single shared instance created under
 * a static lock, and the constructor sets reuse-address and keep-alive on the HostPortConfig.
 * getConnector builds the connector and its config from those settings on the first connect. Each
 * connect then writes its timeout into that shared config, starts the connection (optionally bound
 * to a local address), blocks until it completes, and returns the session or null on failure.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
    /**
     * Created on the first getInstance call and reused afterwards; the public constructor can
     * still make separate instances, each with its own connector.
     */
    private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
    private static Object lock = new Object();

    private SocketConnector connector = null;
    private SocketConnectorConfig connectorConfig = null;
    /**
     * Its socket options are applied to connectorConfig only once, when getConnector first runs.
     */
    private HostPortConfig hostPortConfig = new HostPortConfig();
    
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
        synchronized(lock)
        {
        	if (instance == null)
        		instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
        	
        	return instance;
        }
	}
	
	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}

	/**
	 * Connector and config are created together, so connectorConfig is non-null from the first
	 * call onward, which connect relies on when it sets the timeout.
	 */
	private final SocketConnector getConnector()
	{
	    if (connector == null)
	    {
	        connector = new SocketConnector();
	        connectorConfig = new SocketConnectorConfig();
	        hostPortConfig.configureSocketConnector(connectorConfig);
	    }
	    return connector;
	}
	
	public IoSession connect(IoHandlerAdapter rtspConnection, String address, int port, int connectionTimeout, String bindIpAddress)
	{
	    IoSession session = null;
		try
		{
	        SocketConnector connector = getConnector();

	        // The timeout is stored in the shared config, so it stays in force for later connects
	        // until another call overwrites it.
	        connectorConfig.setConnectTimeout(connectionTimeout);

	        ConnectFuture future = null;
	        // A local port of 0 lets the operating system pick a free port, so only the local
	        // interface is fixed.
	        if (bindIpAddress != null)
	        	future = connector.connect(new InetSocketAddress(address, port), new InetSocketAddress(bindIpAddress, 0), rtspConnection, connectorConfig);
	        else
	        	future = connector.connect(new InetSocketAddress(address, port), rtspConnection, connectorConfig);
	        
	        // join waits until the attempt finishes; when it failed, getSession throws
	        // RuntimeIOException, which the catch below handles.
	        future.join();
	
           	session = future.getSession();
		}
		catch (RuntimeIOException e)
		{
			// Logs the target address and port with the cause; session stays null.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(JSON.subSequence("",665)+address+""+port+JSON.subSequence("",1769), e);
		}
		
		return session;
	}
}
