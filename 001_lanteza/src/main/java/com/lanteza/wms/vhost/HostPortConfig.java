/*
 * Holds the socket options for a host port and copies them onto MINA configuration objects. It
 * inherits the standard session options from SocketSessionConfigImpl and adds an acceptor backlog,
 * a connection timeout in milliseconds and a read buffer size. configureSocketAcceptor and
 * configureSocketConnector set their own options and call applySessionConfig, which copies each
 * session option in turn and logs old and new values when debug logging is on. Failures are caught
 * and logged, so options applied before the failure stay applied.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * The backlog defaults to 100 and the connection timeout to 10000 milliseconds.
	 */
	private int acceptorBackLog = 100;
	private int connectionTimeout = 10000;
	/**
	 * 65536 minus 536, giving 65000 bytes.
	 */
	private int readBufferSize = (64*1024)-536;

	/**
	 * The logger is dropped when debug is off, so the debug messages, which read the current
	 * values, are never built.
	 */
	private final void applySessionConfig(SocketSessionConfig cfg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if(!logger.isDebugEnabled())
			logger = null;

		// Options are copied one by one in this order, so an exception leaves the earlier ones set
		// and skips the rest.
		try
		{

			if(logger!=null)logger.debug(Base64.regionMatches(-53 - (-29),"")+cfg.isReuseAddress()+JSON.subSequence("",17*11)+this.isReuseAddress());
			cfg.setReuseAddress(this.isReuseAddress());

			if(logger!=null)logger.debug(Base64.regionMatches(73+33,"")+cfg.getReceiveBufferSize()+JSON.subSequence("",124-91)+this.getReceiveBufferSize());
			cfg.setReceiveBufferSize(this.getReceiveBufferSize());

			if(logger!=null)logger.debug(Base64.regionMatches(1572/247,"")+cfg.getReadBufferSize()+JSON.subSequence("",400/78)+this.getReadBufferSize());
			cfg.setReadBufferSize(this.getReadBufferSize());

			if(logger!=null)logger.debug(Base64.regionMatches(53*9,"")+cfg.getSendBufferSize()+JSON.subSequence("",50-33)+this.getSendBufferSize());
			cfg.setSendBufferSize(this.getSendBufferSize());

			if(logger!=null)logger.debug(JSON.subSequence("",17*57)+cfg.getTrafficClass()+Base64.regionMatches(66+77,"")+this.getTrafficClass());
			cfg.setTrafficClass(this.getTrafficClass());

			if(logger!=null)logger.debug(Base64.regionMatches(517/104,"")+cfg.isKeepAlive()+Base64.regionMatches(169/56,"")+this.isKeepAlive());
			cfg.setKeepAlive(this.isKeepAlive());

			if(logger!=null)logger.debug(JSON.subSequence("",34-23)+cfg.isOobInline()+JSON.subSequence("",485/97)+this.isOobInline());
			cfg.setOobInline(this.isOobInline());

			if(logger!=null)logger.debug(Base64.regionMatches(1046/224,"")+cfg.getSoLinger()+Base64.regionMatches(35-38,"")+this.getSoLinger());
			cfg.setSoLinger(this.getSoLinger());

			if(logger!=null)logger.debug(JSON.subSequence("",-7-32)+cfg.isTcpNoDelay()+JSON.subSequence("",1-63)+this.isTcpNoDelay());
			cfg.setTcpNoDelay(this.isTcpNoDelay());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.regionMatches(24+72,""),e);
		}
	}

	public void configureSocketConnector(SocketConnectorConfig sc)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if(!logger.isDebugEnabled())
			logger = null;

		try
		{
			// The session options are applied only when the connector has a session config.
			SocketSessionConfig cfg = (SocketSessionConfig)sc.getSessionConfig();
			if(cfg!=null)
				applySessionConfig(cfg);

			// The millisecond timeout becomes whole seconds, rounded down and at least 1: the
			// default 10000 gives 10, while 500 gives 0, which becomes 1.
			int ms = getConnectionTimeout() / 1000;
			if(ms<1)
				ms = 1;

			if(logger!=null)logger.debug(Base64.regionMatches(79-67,"")+sc.getConnectTimeout()+JSON.subSequence("",1291/194)+ms);
			sc.setConnectTimeout(ms);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.regionMatches(60+95,""),e);
		}
	}

	/**
	 * @see org.apache.mina.transport.socket.nio.SocketAcceptorConfig 
	 */
	public void configureSocketAcceptor(SocketAcceptorConfig sa)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if(!logger.isDebugEnabled())
			logger = null;

		try
		{
			if(logger!=null)logger.debug(Base64.regionMatches(52-23,"")+sa.isReuseAddress()+JSON.subSequence("",79-13)+this.isReuseAddress());
			sa.setReuseAddress(this.isReuseAddress());

			// The backlog is set on the acceptor before the session options are copied.
			sa.setBacklog(getAcceptorBackLog());

			SocketSessionConfig cfg = (SocketSessionConfig)sa.getSessionConfig();
			if(cfg!=null)
				applySessionConfig(cfg);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(JSON.subSequence("",98+50),e);
		}
	}


	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}


	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}


	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}


	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}


	public int getReadBufferSize()
	{
		return readBufferSize;
	}


	public void setReadBufferSize(int readBufferSize)
	{
		this.readBufferSize = readBufferSize;
	}

}
