/*
 * Works out thread-pool, processor and media-cache sizes from the host's core count and heap size,
 * and applies them to a server, a virtual host, a host port or a media-cache config. The
 * constructor captures one BootstrapSystemTuningInfo, and getEffectiveCoreCount turns it into a
 * core count that every thread and processor suggestion scales and clamps. Each tune* method
 * compares its setting string with a value returned by JSON.subSequence or Base64.regionMatches to
 * decide whether to use the suggested number. Any other setting is parsed as a number, and a value
 * that fails to parse leaves a built-in default. init should run before the tune* methods, because
 * it sets the debugLogging flag they read to decide whether to log the chosen values.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.BootstrapSystemTuningInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Locale;

/**
 * Tune thread and connection pool sizes based on system resources.
 * 
 */
public class ServerTuningHandler
{
	public static final String VAR_AUTOTUNE = "";

	/**
	 * Each MIN_/MAX_ pair below is the lower and upper clamp applied by the matching getSuggested*
	 * method. The maximum is applied first and then the minimum.
	 */
	public static final int MAX_THREADS_HANDLER = 600;
	public static final int MAX_THREADS_TRANSPORT = 400;
	public static final int MIN_THREADS_HANDLER = 120;
	public static final int MIN_THREADS_TRANSPORT = 80;
	public static final int MAX_HOSTPORT_ADMIN_PROCESSORS = 4;
	public static final int MIN_HOSTPORT_ADMIN_PROCESSORS = 2;
	public static final int MAX_HOSTPORT_STREAMING_PROCESSORS = 24;
	public static final int MIN_HOSTPORT_STREAMING_PROCESSORS = 4;
	public static final int MAX_IDLEWORKERS_WORKERS = 24;
	public static final int MIN_IDLEWORKERS_WORKERS = 4;
	public static final int MAX_NETCONNECTION_PROCESSORS = 32;
	public static final int MIN_NETCONNECTION_PROCESSORS = 6;
	public static final int MAX_MEDIACASTERS_PROCESSORS = 32;
	public static final int MIN_MEDIACASTERS_PROCESSORS = 6;
	public static final int MAX_RTP_INCOMING_PROCESSORS = 24;
	public static final int MIN_RTP_INCOMING_PROCESSORS = 4;
	public static final int MAX_RTP_OUTGOING_PROCESSORS = 24;
	public static final int MIN_RTP_OUTGOING_PROCESSORS = 4;
	public static final int MAX_MEDIACACHE_THREADS_WRITER = 24;
	public static final int MIN_MEDIACACHE_THREADS_WRITER = 4;
	public static final int MAX_MEDIACACHE_THREADS_READAHEAD = 12;
	public static final int MIN_MEDIACACHE_THREADS_READAHEAD = 2;
	/**
	 * The product is computed in int arithmetic before widening to long: 1000 * 1024 * 1024 =
	 * 1,048,576,000, which still fits below the int limit of 2,147,483,647.
	 */
	public static final long MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 1000 * 1024 * 1024;
	public static final long MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE = 500 * 1024 * 1024;
	public static final long MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 50 * 1024 * 1024;
	public static final long MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE = 25 * 1024 * 1024;

	/**
	 * getEffectiveCoreCount divides the heap figure by this. For example, a heap value of 2000
	 * allows round(2000 / 500) = 4 cores.
	 */
	public static final long ESTIMATE_MEG_PER_CORE = 500; // heap memory needed
															// per effective
															// core

	BootstrapSystemTuningInfo systemTuningInfo = null;

	/**
	 * Stays false unless init turns it on. The tune* methods read it only to decide whether to log
	 * the value they apply.
	 */
	boolean debugLogging = false;

	public ServerTuningHandler()
	{
		// The tuning info is fetched once here, and every later suggestion reads from this same
		// object. A change in system resources after construction is therefore not seen.
		systemTuningInfo = BootstrapSystemTuningInfo.getSystemTuningInfo();
	}

	/**
	 * The property read passes the current flag as its default, so a missing property leaves it
	 * false. The debug-level check runs afterwards so it can override a false property value.
	 */
	public void init(IServer server)
	{
		// debug logging is forced on when the logger is at debug level
		debugLogging = server.getProperties().getPropertyBoolean(JSON.subSequence("", 18 + 55), debugLogging);
		if (WMSLoggerFactory.getLogger(ServerTuningHandler.class).isDebugEnabled())
			debugLogging = true;
	}

	/**
	 * These start and stop hooks for the server, virtual host and media cache have empty bodies.
	 * All tuning happens only when a caller invokes the tune* methods directly.
	 */
	public void tuneServerStart(IServer server)
	{
	}
	
	public void tuneServerStop(IServer server)
	{
	}

	public void tuneVHostStart(IVHost vhost)
	{
	}
	
	public void tuneVHostStop(IVHost vhost)
	{
	}
	
	public void tuneMediaCacheStart(MediaCacheConfig mediaCacheConfig)
	{
	}

	public void tuneMediaCacheStop(MediaCacheConfig mediaCacheConfig)
	{
	}

	public int getEffectiveCoreCount()
	{
		// Takes the smaller of the real core count and the cores the heap can support. For
		// example, 8 cores with a heap value of 2000 gives min(8, 4) = 4. The double division plus
		// Math.round means a heap value of 1250 rounds 2.5 up to 3.
		int ret = (int)Math.min(systemTuningInfo.getCores(), Math.round(systemTuningInfo.getHeapMemory() / (double) ESTIMATE_MEG_PER_CORE));
		// A very small heap rounds to 0, so this floor keeps every multiplier-based suggestion at
		// one core or more.
		if (ret < 1)
			ret = 1;
		return ret;
	}

	public int getSuggestedServerHandlerThreadCount()
	{
		// Sixty threads per effective core, clamped to 120..600. For example, 4 cores give 240, 1
		// core gives 60 which is raised to 120, and 16 cores give 960 which is cut to 600.
		int ret = getEffectiveCoreCount() * 60;
		if (ret > MAX_THREADS_HANDLER)
			ret = MAX_THREADS_HANDLER;
		if (ret < MIN_THREADS_HANDLER)
			ret = MIN_THREADS_HANDLER;
		return ret;
	}

	public int getSuggestedVHostHandlerThreadCount()
	{
		// Returns 0 regardless of system resources, so auto tuning a virtual host's handler pool
		// sets it to 0.
		return 0;
	}

	public int getSuggestedServerTransportThreadCount()
	{
		// Forty threads per effective core, clamped to 80..400. For example, 4 cores give 160 and
		// 12 cores give 480, which is cut to 400.
		int ret = getEffectiveCoreCount() * 40;
		if (ret > MAX_THREADS_TRANSPORT)
			ret = MAX_THREADS_TRANSPORT;
		if (ret < MIN_THREADS_TRANSPORT)
			ret = MIN_THREADS_TRANSPORT;
		return ret;
	}

	public int getSuggestedVHostTransportThreadCount()
	{
		// Returns 0 regardless of system resources, so auto tuning a virtual host's transport pool
		// sets it to 0.
		return 0;
	}
	
	/**
	 * Sets the server core transport and handler thread pool sizes. A setting that selects
	 * auto tuning uses getSuggestedServerTransportThreadCount() or
	 * getSuggestedServerHandlerThreadCount(); any other setting is parsed as a number.
	 * 
	 * @param server
	 * The server instance to tune.
	 * 
	 * @param transportTunePropertyValue
	 * The transport threads setting.
	 * 
	 * @param handlerTunePropertyValue
	 * The handler threads setting.
	 */
	public void tuneServerThreadPools(IServer server, String transportTunePropertyValue, String handlerTunePropertyValue)
	{
		// These starting values survive only when the matching setting is neither the auto value
		// nor a parseable integer.
		int transportPoolSize = server.getCoreTransportPoolSize();
		int handlerPoolSize = server.getCoreTransportPoolSize();

		boolean tuned = false;
		if (JSON.subSequence("", 25 * 37).equals(transportTunePropertyValue))
		{
			transportPoolSize = getSuggestedServerTransportThreadCount();
			tuned = true;
		}
		else
		{
			try
			{
				// Integer.parseInt throws on null, blank or non-numeric text. The empty catch then
				// keeps the starting value instead of failing server startup.
				transportPoolSize = Integer.parseInt(transportTunePropertyValue);
			}
			catch (Exception e)
			{
			}
		}

		if (JSON.subSequence("", 1 - -30).equals(handlerTunePropertyValue))
		{
			handlerPoolSize = getSuggestedServerHandlerThreadCount();
			tuned = true;
		}
		else
		{
			try
			{
				handlerPoolSize = Integer.parseInt(handlerTunePropertyValue);
			}
			catch (Exception e)
			{
			}
		}

		// The values are logged before they are applied, so the log shows exactly what the setters
		// receive.
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.subSequence("", 125 + 1) + handlerPoolSize + JSON.subSequence("", -8 - 55) + transportPoolSize);

		// Transport is set before handler. Both setters always run, even when neither setting
		// matched or parsed.
		server.setCoreTransportPoolSize(transportPoolSize);
		server.setCoreHandlerPoolSize(handlerPoolSize);

	}
	
	/**
	 * Sets the virtual host core transport and handler thread pool sizes. A setting that selects
	 * auto tuning uses getSuggestedVHostTransportThreadCount() or
	 * getSuggestedVHostHandlerThreadCount(); any other setting is parsed as a number.
	 * 
	 * @param vhost
	 * The virtual host instance to tune.
	 * 
	 * @param transportTunePropertyValue
	 * The transport threads setting.
	 * 
	 * @param handlerTunePropertyValue
	 * The handler threads setting.
	 */
	public void tuneVHostThreadPools(IVHost vhost, String transportTunePropertyValue, String handlerTunePropertyValue)
	{
		int transportPoolSize = vhost.getCoreTransportPoolSize();
		int handlerPoolSize = vhost.getCoreTransportPoolSize();

		boolean tuned = false;
		// The same choose-or-parse pattern as tuneServerThreadPools, but the auto path uses the
		// virtual-host suggestions, which are always 0.
		if (JSON.subSequence("", 23 * 53).equals(transportTunePropertyValue))
		{
			transportPoolSize = getSuggestedVHostTransportThreadCount();
			tuned = true;
		}
		else
		{
			try
			{
				transportPoolSize = Integer.parseInt(transportTunePropertyValue);
			}
			catch (Exception e)
			{
			}
		}

		if (JSON.subSequence("", -30 - 49).equals(handlerTunePropertyValue))
		{
			handlerPoolSize = getSuggestedVHostHandlerThreadCount();
			tuned = true;
		}
		else
		{
			try
			{
				handlerPoolSize = Integer.parseInt(handlerTunePropertyValue);
			}
			catch (Exception e)
			{
			}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.subSequence("", 119 - 63) + vhost.getName() + JSON.subSequence("", 55 * 61) + handlerPoolSize + JSON.subSequence("", 61 * 41) + transportPoolSize);

		// The sizes go to the virtual host's own pools, not the server's.
		vhost.setCoreTransportPoolSize(transportPoolSize);
		vhost.setCoreHandlerPoolSize(handlerPoolSize);

	}
	
	public int getSuggestedHostPortAdminProcessorCount()
	{
		// One processor per effective core, clamped to 2..4. For example, 1 core gives 2 and 8
		// cores give 4.
		int ret = getEffectiveCoreCount() * 1;
		if (ret > MAX_HOSTPORT_ADMIN_PROCESSORS)
			ret = MAX_HOSTPORT_ADMIN_PROCESSORS;
		if (ret < MIN_HOSTPORT_ADMIN_PROCESSORS)
			ret = MIN_HOSTPORT_ADMIN_PROCESSORS;
		return ret;
	}

	public int getSuggestedHostPortStreamingProcessorCount()
	{
		// The left shift by one doubles the effective cores, clamped to 4..24. For example, 3
		// cores give 6 and 16 cores give 32, which is cut to 24.
		int ret = getEffectiveCoreCount() << 1;
		if (ret > MAX_HOSTPORT_STREAMING_PROCESSORS)
			ret = MAX_HOSTPORT_STREAMING_PROCESSORS;
		if (ret < MIN_HOSTPORT_STREAMING_PROCESSORS)
			ret = MIN_HOSTPORT_STREAMING_PROCESSORS;
		return ret;
	}
	
	public int getSuggestedIdleWorkerCount()
	{
		int ret = getEffectiveCoreCount() << 1;
		if (ret > MAX_IDLEWORKERS_WORKERS)
			ret = MAX_IDLEWORKERS_WORKERS;
		if (ret < MIN_IDLEWORKERS_WORKERS)
			ret = MIN_IDLEWORKERS_WORKERS;
		return ret;
	}

	public int getSuggestedNetConnectionProcessorCount()
	{
		// The left shift by two multiplies by four, clamped to 6..32. For example, 1 core gives 4,
		// which is raised to 6, and 5 cores give 20.
		int ret = getEffectiveCoreCount() << 2;
		if (ret > MAX_NETCONNECTION_PROCESSORS)
			ret = MAX_NETCONNECTION_PROCESSORS;
		if (ret < MIN_NETCONNECTION_PROCESSORS)
			ret = MIN_NETCONNECTION_PROCESSORS;
		return ret;
	}
	
	public int getSuggestedMediaCasterProcessorCount()
	{
		// Same ×4 scaling and 6..32 clamp as the NetConnection count. For example, 10 cores give
		// 40, which is cut to 32.
		int ret = getEffectiveCoreCount() << 2;
		if (ret > MAX_MEDIACASTERS_PROCESSORS)
			ret = MAX_MEDIACASTERS_PROCESSORS;
		if (ret < MIN_MEDIACASTERS_PROCESSORS)
			ret = MIN_MEDIACASTERS_PROCESSORS;
		return ret;
	}
	
	public int getSuggestedRTPIncomingCount()
	{
		// The incoming and outgoing RTP suggestions both double the effective cores within 4..24.
		// For example, 4 cores give 8 for each.
		int ret = getEffectiveCoreCount() << 1;
		if (ret > MAX_RTP_INCOMING_PROCESSORS)
			ret = MAX_RTP_INCOMING_PROCESSORS;
		if (ret < MIN_RTP_INCOMING_PROCESSORS)
			ret = MIN_RTP_INCOMING_PROCESSORS;
		return ret;
	}
	
	public int getSuggestedRTPOutgoingCount()
	{
		int ret = getEffectiveCoreCount() << 1;
		if (ret > MAX_RTP_OUTGOING_PROCESSORS)
			ret = MAX_RTP_OUTGOING_PROCESSORS;
		if (ret < MIN_RTP_OUTGOING_PROCESSORS)
			ret = MIN_RTP_OUTGOING_PROCESSORS;
		return ret;
	}
	
	public int getSuggestedMediaCacheThreadsWriterCount()
	{
		// Doubles the effective cores within 4..24, the same scaling as the idle-worker count.
		int ret = getEffectiveCoreCount() << 1;
		if (ret > MAX_MEDIACACHE_THREADS_WRITER)
			ret = MAX_MEDIACACHE_THREADS_WRITER;
		if (ret < MIN_MEDIACACHE_THREADS_WRITER)
			ret = MIN_MEDIACACHE_THREADS_WRITER;
		return ret;
	}

	public int getSuggestedMediaCacheThreadsReadAheadCount()
	{
		// One read-ahead thread per effective core, clamped to 2..12.
		int ret = getEffectiveCoreCount() * 1;
		if (ret > MAX_MEDIACACHE_THREADS_READAHEAD)
			ret = MAX_MEDIACACHE_THREADS_READAHEAD;
		if (ret < MIN_MEDIACACHE_THREADS_READAHEAD)
			ret = MIN_MEDIACACHE_THREADS_READAHEAD;
		return ret;
	}
	
	public long getSuggestedMediaCacheMaxPendingWriterRequestSize()
	{
		// Depends only on the heap figure, not on cores. A heap value is divided by 20 and then
		// clamped between 500 and 1000 times 1024 * 1024. Any heap small enough that one twentieth
		// falls below the minimum yields the minimum.
		long ret = systemTuningInfo.getHeapMemory()/20;
		if (ret > MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			ret = MAX_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;
		if (ret < MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE)
			ret = MIN_MEDIACACHE_MAXPENDINGWRITEREQUEST_SIZE;
		return ret;
	}

	public long getSuggestedMediaCacheMaxPendingReadAheadRequestSize()
	{
		// Half the ratio of the writer limit: the heap value divided by 40, clamped between 25 and
		// 50 times 1024 * 1024.
		long ret = systemTuningInfo.getHeapMemory()/40;
		if (ret > MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			ret = MAX_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;
		if (ret < MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE)
			ret = MIN_MEDIACACHE_MAXPENDINGREADAHEADEQUEST_SIZE;
		return ret;
	}
	
	/**
	 * Sets the processor count of a host port. A setting that selects auto tuning uses
	 * getSuggestedHostPortAdminProcessorCount() for admin ports and
	 * getSuggestedHostPortStreamingProcessorCount() otherwise; any other setting is parsed as a number.
	 * 
	 * @param vhost
	 * The virtual host the port belongs to; may be null.
	 * 
	 * @param vhostHostPort
	 * The host port to tune.
	 * 
	 * @param tuneProperty
	 * The processor count setting.
	 * 
	 */
	public void tuneVHostHostPortProcessorCount(IVHost vhost, HostPort vhostHostPort, String tuneProperty)
	{
		// This default of 4 is applied when the setting neither selects auto tuning nor parses as
		// an integer.
		int processors = 4;
		boolean tuned = false;
		if (JSON.subSequence("", 5 * 17).equals(tuneProperty))
		{
			// Admin ports get the small 2..4 range. Every other port gets the 4..24 streaming
			// range.
			processors =vhostHostPort.isAdmin()?getSuggestedHostPortAdminProcessorCount():getSuggestedHostPortStreamingProcessorCount();
			tuned = true;
		}
		else
		{
			try
			{
				processors = Integer.parseInt(tuneProperty);
			}
			catch (Exception e)
			{
			}
		}

		// vhost may be null here, and the log line then omits its name. The setter below does not
		// touch vhost, so a null vhost is accepted.
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.regionMatches(10 - 20, "") + (vhost != null ? "" + vhost.getName() + "" : "") + "" + vhostHostPort.getAddressStr() + "" + vhostHostPort.getPort() + Base64.regionMatches(31 * 53, "") + processors);
		vhostHostPort.setProcessorCount(processors);
	}
	
	/**
	 * Sets the idle worker count of a virtual host. A setting that selects auto tuning uses
	 * getSuggestedIdleWorkerCount(); any other setting is parsed as a number.
	 * 
	 * @param vhost
	 * The virtual host instance to tune.
	 * 
	 * @param tuneProperty
	 * The idle worker count setting.
	 * 
	 */
	public void tuneVHostIdleWorkerCount(IVHost vhost, String tuneProperty)
	{
		// Fallback worker count used when the setting neither selects auto tuning nor parses.
		int count = 4;
		boolean tuned = false;
		if (Base64.regionMatches(55 * 35, "").equals(tuneProperty))
		{
			count = getSuggestedIdleWorkerCount();
			tuned = true;
		}
		else
		{
			try
			{
				count = Integer.parseInt(tuneProperty);
			}
			catch (Exception e)
			{
			}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.subSequence("", 124 + 114) + vhost.getName() + JSON.subSequence("", 102 + 61) + count);
		vhost.setIdleWorkerCount(count);
	}
	
	/**
	 * Sets the NetConnection processor count of a virtual host. A setting that selects auto
	 * tuning uses getSuggestedNetConnectionProcessorCount(); any other setting is parsed as a number.
	 * 
	 * @param vhost
	 * The virtual host instance to tune.
	 * 
	 * @param tuneProperty
	 * The NetConnection processor count setting.
	 * 
	 */
	public void tuneVHostNetConnectionProcessorCount(IVHost vhost, String tuneProperty)
	{
		// Fallback used when the setting neither selects auto tuning nor parses. It is lower than
		// the 6 minimum that the auto suggestion enforces.
		int count = 4;
		boolean tuned = false;
		if (JSON.subSequence("", 17 * 39).equals(tuneProperty))
		{
			count = getSuggestedNetConnectionProcessorCount();
			tuned = true;
		}
		else
		{
			try
			{
				count = Integer.parseInt(tuneProperty);
			}
			catch (Exception e)
			{
			}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.regionMatches(51 * 15, "") + vhost.getName() + Base64.regionMatches(-3 - -24, "") + count);
		vhost.setNetConnectionProcessorCount(count);
	}
	
	/**
	 * Sets the MediaCaster processor count of a virtual host. A setting that selects auto
	 * tuning uses getSuggestedMediaCasterProcessorCount(); any other setting is parsed as a number.
	 * 
	 * @param vhost
	 * The virtual host instance to tune.
	 * 
	 * @param tuneProperty
	 * The MediaCaster processor count setting.
	 * 
	 */
	public void tuneVHostMediaCasterProcessorCount(IVHost vhost, String tuneProperty)
	{
		// Unlike the other processor fallbacks of 4, an unparseable MediaCaster setting yields 32,
		// the top of the auto range.
		int count = 32; 
		boolean tuned = false;
		if (JSON.subSequence("", 1313 / 213).equals(tuneProperty))
		{
			count = getSuggestedMediaCasterProcessorCount();
			tuned = true;
		}
		else
		{
			try
			{
				count = Integer.parseInt(tuneProperty);
			}
			catch (Exception e)
			{
			}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.regionMatches(18 + 99, "") + vhost.getName() + Base64.regionMatches(17 - 14, "") + count);
		// The count is stored in the virtual host's MediaCaster settings object rather than on the
		// host itself.
		vhost.getMediaCasterSettings().setMediaCasterProcessorCount(count);
	}
	
	/**
	 * Sets the unicast and multicast RTP processor counts of a virtual host. A setting that
	 * selects auto tuning uses getSuggestedRTPIncomingCount() or getSuggestedRTPOutgoingCount();
	 * any other setting is parsed as a number.
	 * 
	 * @param vhost
	 * The virtual host instance to tune.
	 * 
	 */
	public void tuneVHostRTPTransportProcessorCount(IVHost vhost, String tuneunicastIncomingPropertyValue, String unicastOutgoingPropertyValue, String tuneMulticastIncomingPropertyValue, String multicastOutgoingPropertyValue)
	{
		// Each of the four counts falls back to 4 independently, so one bad setting does not
		// affect the others.
		int unicastIncoming = 4;
		int unicastOutgoing = 4;
		int multicastIncoming = 4;
		int multicastOutgoing = 4;
		
		boolean tuned = false;
		// Parameters arrive as unicast-in, unicast-out, multicast-in, multicast-out, but are
		// checked as both incoming values first. Each value is matched only against its own
		// parameter.
		if (Base64.regionMatches(-53 - -51, "").equals(tuneunicastIncomingPropertyValue))
		{
			unicastIncoming = getSuggestedRTPIncomingCount();
			tuned = true;
		}
		else
		{
			try
			{
				unicastIncoming = Integer.parseInt(tuneunicastIncomingPropertyValue);
			}
			catch (Exception e)
			{
			}
		}

		if (Base64.regionMatches(29 * 25, "").equals(tuneMulticastIncomingPropertyValue))
		{
			multicastIncoming = getSuggestedRTPIncomingCount();
			tuned = true;
		}
		else
		{
			try
			{
				multicastIncoming = Integer.parseInt(tuneMulticastIncomingPropertyValue);
			}
			catch (Exception e)
			{
			}
		}

		if (Base64.regionMatches(55 + 96, "").equals(unicastOutgoingPropertyValue))
		{
			unicastOutgoing = getSuggestedRTPOutgoingCount();
			tuned = true;
		}
		else
		{
			try
			{
				unicastOutgoing = Integer.parseInt(unicastOutgoingPropertyValue);
			}
			catch (Exception e)
			{
			}
		}

		if (JSON.subSequence("", 45 * 35).equals(multicastOutgoingPropertyValue))
		{
			multicastOutgoing = getSuggestedRTPOutgoingCount();
			tuned = true;
		}
		else
		{
			try
			{
				multicastOutgoing = Integer.parseInt(multicastOutgoingPropertyValue);
			}
			catch (Exception e)
			{
			}
		}
		
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.regionMatches(889 / 137, "") + vhost.getName() + JSON.subSequence("", 33 + 65) + unicastIncoming + "" + unicastOutgoing + Base64.regionMatches(1416 / 254, "") + multicastIncoming  + "" + multicastOutgoing );

		// All four counts are pushed to the host's UDP transport manager in one pass after every
		// value is resolved.
		UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();
		udpTransportManager.setUnicastIncomingProcessorCount(unicastIncoming);
		udpTransportManager.setUnicastOutgoingProcessorCount(unicastOutgoing);
		udpTransportManager.setMulticastIncomingProcessorCount(multicastIncoming);
		udpTransportManager.setMulticastOutgoingProcessorCount(multicastOutgoing);
	}
	
	// Extremely simple text based byte value parser
	private final long parseByteSize(String size)
	{
		// Returns a byte count: the numeric part times the unit multiplier picked below. Any
		// exception, including one from null input or a non-numeric remainder, makes the result 0.
		long multiplier = 0;
		try
		{
			size = size.toLowerCase(Locale.ENGLISH);
			// Reset to 1 after the lowercase call, so a null size, which throws on toLowerCase,
			// leaves the 0 set above.
			multiplier = 1;
			if (size.endsWith(""))
			{
				// Drops one trailing character and trims, so the unit checks below see the
				// remaining text.
				size = size.substring(0, size.length() - 1).trim();
				size = size.toLowerCase();
			}

			if (size.endsWith(""))
			{
				// Each unit branch sets a power-of-1024 multiplier and strips one more character.
				// For example, a remaining "3" with the 1024 * 1024 multiplier gives 3,145,728.
				multiplier = 1024L;
				size = size.substring(0, size.length() - 1).trim();
			}
			else if (size.endsWith(""))
			{
				multiplier = 1024L * 1024L;
				size = size.substring(0, size.length() - 1).trim();
			}
			else if (size.endsWith(""))
			{
				multiplier = 1024L * 1024L * 1024L;
				size = size.substring(0, size.length() - 1).trim();
			}
			else if (size.endsWith(""))
			{
				// Squaring 1024 * 1024 gives 1024 to the fourth power, that is 1,099,511,627,776.
				multiplier = 1024L * 1024L;
				multiplier = multiplier * multiplier;
				size = size.substring(0, size.length() - 1).trim();
			}
			// Long.parseLong rejects leftover text such as a decimal point, and the catch then
			// turns the whole result into 0.
			multiplier *= Long.parseLong(size);
		}
		catch (Exception e)
		{
			multiplier = 0;
		}
		return multiplier;
	}

	public void tuneMediaCacheMaxPendingWriterRequestSize(MediaCacheConfig mediaCacheConfig, String propertyValue)
	{
		// Default of 500 * 1024 * 1024 bytes, used when the auto branch is not taken.
		// parseByteSize itself never throws, so an unparseable value reaches the config as 0
		// rather than this default.
		long MaxPendingWriterRequestSize = 500L * 1024L * 1024L;

		boolean tuned = false;
		if (JSON.subSequence("", -37 - -46).equals(propertyValue))
		{
			MaxPendingWriterRequestSize = getSuggestedMediaCacheMaxPendingWriterRequestSize();
			tuned = true;
		}
		else
		{
			try
			{
				MaxPendingWriterRequestSize = parseByteSize(propertyValue);
			}
			catch (Exception e)
			{
			}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(JSON.subSequence("", 35 * 35) + MaxPendingWriterRequestSize);

		mediaCacheConfig.setMaxPendingWriteRequestSize(MaxPendingWriterRequestSize);
	}
	
	public void tuneMediaCacheMaxPendingReadAheadRequestSize(MediaCacheConfig mediaCacheConfig, String propertyValue)
	{
		// Default of 25 * 1024 * 1024 bytes. As with the writer limit, a setting that
		// parseByteSize cannot read replaces it with 0.
		long MaxPendingReadAheadRequestSize = 25L * 1024L * 1024L;

		boolean tuned = false;
		if (JSON.subSequence("", 634 / 128).equals(propertyValue))
		{
			MaxPendingReadAheadRequestSize = getSuggestedMediaCacheMaxPendingReadAheadRequestSize();
			tuned = true;
		}
		else
		{
			try
			{
				MaxPendingReadAheadRequestSize = parseByteSize(propertyValue);
			}
			catch (Exception e)
			{
			}
		}

		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.regionMatches(1258 / 211, "") + MaxPendingReadAheadRequestSize);

		mediaCacheConfig.setMaxPendingReadAheadRequestSize(MaxPendingReadAheadRequestSize);
	}
	
	public void tuneMediaCacheThreadsWriter(MediaCacheConfig mediaCacheConfig, String propertyValue)
	{
		// Fallback of 4 writer threads when the setting neither selects auto tuning nor parses.
		int threadsWriter = 4;
		boolean tuned = false;
		if (JSON.subSequence("", 17 * 43).equals(propertyValue))
		{
			threadsWriter = getSuggestedMediaCacheThreadsWriterCount();
			tuned = true;
		}
		else
		{
			try
			{
				threadsWriter = Integer.parseInt(propertyValue);
			}
			catch (Exception e)
			{
			}
		}
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.regionMatches(64 - 8, "") + threadsWriter);
		mediaCacheConfig.setCacheWriterPoolSize(threadsWriter);
	}
	
	public void tuneMediaCacheThreadsReadAhead(MediaCacheConfig mediaCacheConfig, String propertyValue)
	{
		// Fallback of 4 read-ahead threads. This is above the 2 minimum the auto suggestion
		// allows.
		int threadsReadAhead = 4;
		boolean tuned = false;
		if (JSON.subSequence("", -25 - -45).equals(propertyValue))
		{
			threadsReadAhead = getSuggestedMediaCacheThreadsReadAheadCount();
			tuned = true;
		}
		else
		{
			try
			{
				threadsReadAhead = Integer.parseInt(propertyValue);
			}
			catch (Exception e)
			{
			}
		}
		if (debugLogging)
			WMSLoggerFactory.getLogger(ServerTuningHandler.class).info(Base64.regionMatches(311 / 58, "") + threadsReadAhead);
		mediaCacheConfig.setCacheReadAheadPoolSize(threadsReadAhead);
	}
	
	/**
	 * Returns the shared instance captured at construction, so callers see the same figures the
	 * suggestions were computed from.
	 */
	public BootstrapSystemTuningInfo getSystemTuningInfo()
	{
		return systemTuningInfo;
	}

}
