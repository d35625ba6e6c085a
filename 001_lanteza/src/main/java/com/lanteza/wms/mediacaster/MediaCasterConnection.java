/*
 * Opens outbound TCP sessions for media casters on behalf of one virtual host. The socket
 * connector and its config are created lazily on the first connect, sized and configured from the
 * host's media caster settings, and then reused. connect blocks until the attempt finishes and
 * returns the session, or null when the connection fails.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
		
	public MediaCasterConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	/**
	 * Builds the connector once, with the processor count from the media caster settings and the
	 * vhost thread-pool executor; later calls reuse it and its config.
	 */
	private final SocketConnector getConnector()
	{
		 if (connector == null)
		 {
			 connector = new SocketConnector(vhost.getMediaCasterSettings().getMediaCasterProcessorCount(), vhost.getThreadPool().getExecutor());
		     connectorConfig = new SocketConnectorConfig();
		     vhost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		 }
		
		 return connector;
	}
	
	/**
	 * Same as the five-argument form without binding to a local address.
	 */
	public IoSession connect(IoHandlerAdapter handler,String host, int port, int connectionTimeout)
	{
		return connect(handler,host,port,connectionTimeout,null);
	}
	
	public IoSession connect(IoHandlerAdapter handler,String host, int port, int connectionTimeout, String localAddress)
	{
		SocketConnector socketConnector = getConnector();
		IoSession session = null;
		try
		{
			ConnectFuture cf = null;
			
			if (localAddress != null)
			{
				int localPort = 0;
				int pos = localAddress.indexOf("");
				if (pos >= 0)
				{
					try{localPort = Integer.parseInt(localAddress.substring(pos+1));}catch(Exception e){localPort=0;}
					localAddress = localAddress.substring(0,pos);
				}
				cf = socketConnector.connect(new InetSocketAddress(host,port), new InetSocketAddress(localAddress, localPort), handler,connectorConfig);
			}
			else
				cf = socketConnector.connect(new InetSocketAddress(host,port), handler,connectorConfig);
			
			// join blocks the caller until the connect attempt completes.
			cf.join();
			session = cf.getSession();
		}
		catch(RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(JSON.subSequence("", 210 / 41)+host+""+port+JSON.subSequence("", -2 + 39),e);
		}
		return session;
	}
}
