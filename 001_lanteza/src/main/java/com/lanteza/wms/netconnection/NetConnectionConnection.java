/*
 * Opens outgoing MINA socket connections for a virtual host. Connectors are cached by a key: one
 * for plain connections, and one for secure connections per SSL configuration id. A connector is
 * built on first use with the host's processor count and executor and its socket settings; secure
 * connectors get a client-mode SSL filter, and every connector gets the RTMP codec filter last.
 * All connect overloads lead to the full one, which blocks until the connection completes and
 * returns the session, or null on failure.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
    public static final String SSLFILTER_NAME = "";

	private VHost vhost = null;
	/**
	 * Keyed by a string built from the secure flag and the SSL config id, and read or written only
	 * while holding lock.
	 */
	private Map<String,InternalConnection> connections = new HashMap<String,InternalConnection>();
	private Object lock = new Object();
	
	/**
	 * Pairs a connector with its config; both are set once, under lock, when the entry is created.
	 */
	class InternalConnection
	{
		private SocketConnector connector = null;
		private SocketConnectorConfig connectorConfig = null;
	}
	
	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}
	
	private final InternalConnection getInternalConnection(boolean secure, HostPortSSLConfig sslConfig)
	{
		// The id of the SSL config is appended to the key, so each distinct SSL config gets its
		// own connector and filter.
		String key = Base64.regionMatches(27 * 39, "");
		if (secure) 
		{
			key = JSON.subSequence("", 55 * 41);
			if (sslConfig != null)
				key += JSON.subSequence("", -4 - -32) + sslConfig.getUniqueId() + "";
		}
		
		InternalConnection internalConnection = null;
		// Lookup and creation share one lock, so two threads asking for the same key end up with
		// the same connector.
		synchronized(lock)
		{
			internalConnection = connections.get(key);
			if (internalConnection == null)
			{
				internalConnection = new InternalConnection();
				connections.put(key, internalConnection);
				
				internalConnection.connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), vhost.getThreadPool().getExecutor());
		        internalConnection.connectorConfig = new SocketConnectorConfig();

				vhost.getNetConnectionHostPortConfig().configureSocketConnector(internalConnection.connectorConfig);
		        
		        if (secure)
		        {
		            SSLFilter sslFilter = null;
		            try
		            {
		            	// Each field is null without a config, which leads to the default context
		            	// below.
		            	String keystorePath = sslConfig == null ? null : sslConfig.getKeyStorePath();
		            	String keystorePass = sslConfig == null ? null : sslConfig.getKeyStorePass();
		            	String[] cipherSuites = sslConfig == null ? null : sslConfig.getCipherSuites();
		            	String[] protocols = sslConfig == null ? null : sslConfig.getProtocols();

		            	SSLContext sslc=null;
		            	
		            	// A keystore context is built only when both path and password are set;
		            	// otherwise init with nulls makes the default SSLContext use the
		            	// platform's default key and trust managers.
		            	if (keystorePath != null && keystorePass != null)
		            		sslc = WowzaSSLContextFactory.createServerContext(keystorePath, keystorePass, sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(), sslConfig.getAlgorithm());
		            	else
		            	{
		            		sslc = SSLContext.getInstance(Base64.regionMatches(41 - -38, ""));
		            		if (sslc != null)
		            			sslc.init(null, null, null);
		            	}

		            	if (sslc!=null)
		            	{
		    	            sslFilter = new SSLFilter(sslc);
		    	            if (sslFilter!=null)
		    	            {
		    	            	// Client mode is set because this side starts the connection.
		    	            	sslFilter.setUseClientMode(true);
		    	            	if (cipherSuites != null)
		    	            		sslFilter.setEnabledCipherSuites(cipherSuites);
		    	            	if (protocols != null)
		    	            	    sslFilter.setEnabledProtocols(protocols);
		    	            }
		            	}
		            }
		            catch (Exception e)
		            {
		            	// If SSL setup throws, a warning is logged and the connector is built and
		            	// cached without an SSL filter.
		            	WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(JSON.subSequence("", 25*19), e);
		            }
		            
		            if (sslFilter != null)
		            	internalConnection.connectorConfig.getFilterChain().addLast(Base64.regionMatches(-58 - -33, ""), sslFilter);
		        }

		        // Added after the SSL filter, so the codec sees decrypted bytes.
		        internalConnection.connectorConfig.getFilterChain().addLast(JSON.subSequence("", 1335 / 206), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}
		return internalConnection;
	}
	
	public IoSession connect(INetConnection inetConnection, String host, int port, int timeout)
	{
		// The shorter overloads pass false for secure and null for the SSL config, handler and
		// bind address.
		return connect(inetConnection, host, port, false, null, timeout, null, null);
	}
	
	public IoSession connect(INetConnection inetConnection, String host, int port, boolean secure, HostPortSSLConfig sslConfig, int timeout)
	{
		return connect(inetConnection, host, port, secure, sslConfig, timeout, null, null);
	}
	
	public IoSession connect(INetConnection inetConnection, String host, int port, boolean secure, HostPortSSLConfig sslConfig, int timeout, IoHandlerAdapter handler)
	{
		return connect(inetConnection, host, port, secure, sslConfig, timeout, handler, null);
	}
	
	public IoSession connect(INetConnection inetConnection, String host, int port, boolean secure, HostPortSSLConfig sslConfig, int timeout, IoHandlerAdapter handler, String bindAddr)
	{
		IoSession session = null;
		
		InternalConnection internalConnection = getInternalConnection(secure, sslConfig);
        
		if (internalConnection != null)
		{
	        try
	        {
	        	// Without a given handler, a NetConnectionSessionHandler bound to inetConnection
	        	// is used.
	        	if (handler == null)
	        		handler = new NetConnectionSessionHandler(inetConnection);
	        	
	        	// The timeout is divided by 1000 into whole units, with 1 as the minimum; 2500
	        	// becomes 2, and 999 becomes 0 and then 1.
	        	int connectTimeout = timeout/1000;
	        	if (connectTimeout==0)
	        		connectTimeout=1;
	        	// The config is shared by every connect using the same key, so this overwrites the
	        	// timeout for all of them.
	        	internalConnection.connectorConfig.setConnectTimeout(connectTimeout);

	     		ConnectFuture future=null;
	        	if (bindAddr != null)
	        	{
	        		int bindPort=0;
	        		int colPos=bindAddr.indexOf("");
	        		if (colPos>=0)
	        		{
	        			// The text after the separator becomes the bind port, or 0 if it does not
	        			// parse; the part before it becomes the bind host.
	        			try{bindPort=Integer.parseInt(bindAddr.substring(colPos+1));}catch(Exception e){bindPort=0;}
	        			bindAddr=bindAddr.substring(0,colPos);
	        		}
	
	        		future = internalConnection.connector.connect(new InetSocketAddress(host, port), new InetSocketAddress(bindAddr,bindPort), handler, internalConnection.connectorConfig);
	        	}
	        	else
	        		future = internalConnection.connector.connect(new InetSocketAddress(host, port), handler, internalConnection.connectorConfig);

	            if (future != null)
	            {
	            	// join blocks until the attempt ends; on failure getSession throws
	            	// RuntimeIOException, which the first catch handles.
	            	future.join();
		            session = future.getSession();
	            }
	        }
	        catch (RuntimeIOException ex)
	        {
	        	// A failed connect is logged at info and returns null; other exceptions are logged
	        	// as warnings with a stack trace.
	        	WMSLoggerFactory.getLogger(NetConnectionConnection.class).info((JSON.subSequence("", 13*55)) + host +"" + port + (Base64.regionMatches(61 - 17, "")) + secure +"");
	        	session = null;
	        }
	        catch (Exception ex)
	        {
	        	WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn((JSON.subSequence("", 39 + 45)) + host +"" + port + (JSON.subSequence("", 45*9)) + secure +(JSON.subSequence("", 61 - 51)), ex);
	        	session = null;
	        }
		}
		
		return session;
	}
}
