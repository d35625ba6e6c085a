/*
 * Runs the whole server process. startServer reads the server configuration, sizes and starts the
 * server pools, opens the command interface, starts the watchdog and admin agent, then starts each
 * configured vhost and binds its host ports to MINA socket acceptors. stopServer undoes this in
 * roughly reverse order. Vhosts report connections and licence use through notifiers attached in
 * onNewVHost, which feed the server-wide counters and trackers. Validators on those counters gate
 * each accept against the limits and the key bytes of ModuleConnect. The watchdog calls doWatchdog
 * to fold each vhost's IO into the server totals.
 */
package com.lanteza.wms.server;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.wms.admin.AdminAgent;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandFactory;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.logging.ILogNotify;
import com.lanteza.wms.logging.LogNotifyCalculateIncremental;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rest.restserver.RESTServer;
import com.lanteza.wms.stats.StatsManager;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.util.ServerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.SimpleByteBufferAllocator;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.SSLFilter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.demux.DemuxingProtocolCodecFactory;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.SocketAcceptor;
import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

/**
 * The server: loads Server.xml and VHosts.xml, starts and stops the virtual hosts and their host ports,
 * holds the server wide thread pools, counters, listeners and the command interface.
 */
public class Server implements IServer
{
	/**
	 * Names under which filters are added to an acceptor chain, in this order: SSL first when
	 * configured, then the codec, then the executor.
	 */
	public static final String FILTER_SSL = "sslFilter";
	public static final String FILTER_CODEC = "protocolFilter";
	public static final String FILTER_EXECUTOR = "executorFilter";
	public static final String PROP_RTMPTHEADERSERVER = "rtmptHeaderServer";
	public static final String PROP_HTTPHEADERSERVER = "httpHeaderServer";
	public static final String PROP_ACCEPTWOWZCONNECTIONS = "acceptWOWZConnections";
	public static final String PROP_INITIATEWOWZCONNECTIONS = "initiateWOWZConnections";
	public static final String PROP_DEBUGWOWZPROTOCOL = "debugWOWZProtocol";
	public static final int WATCHDOG_INTERVAL = 1000;
	// licence types, as the counters' users number them
	public static final int LICENSE_TRANSCODER = 1;
	public static final int LICENSE_DVR = 3;
	/**
	 * DRM counts as available when any one of these types has a nonzero limit, and as in use when
	 * any one has a current count above zero.
	 */
	public static final int[] LICENSES_DRM = {4, 5, 6, 7, 9, 10};

	/**
	 * Licence use per type, gathered between two reports to the licence service.
	 */
	public class LicenseSessionTracker
	{
		/**
		 * Slot 0 holds the peak count seen, slot 1 the number of track calls, and slot 2 the
		 * latest count; getAndClear resets all three together.
		 */
		private long[] usage = new long[3];

		public synchronized void track(long current)
		{
			// For example, track(3), track(5), track(2) leaves {5, 3, 2}.
			usage[0] = Math.max(usage[0], current);
			usage[1]++;
			usage[2] = current;
		}

		public synchronized long[] getAndClear(byte[] auth)
		{
			// The caller's auth bytes are changed in place, then the old array is returned and
			// replaced by a zeroed one. Both steps happen under the lock, so a concurrent track
			// call lands wholly before or wholly after the swap.
			signAuth(auth);
			long[] ret = usage;
			usage = new long[3];
			return ret;
		}
	}

	/**
	 * Protocols used (per connection type) between two reports to the licence service.
	 */
	public class ProtocolUsageSessionTracker
	{
		/**
		 * Indexed [connectionType][0 for accepted, 1 for rejected]. A flag records only that
		 * something happened, not how often. A connection type outside 0..7 throws
		 * ArrayIndexOutOfBoundsException in track.
		 */
		private boolean[][] usage = new boolean[8][2];

		public synchronized void track(int connectionType, boolean accepted)
		{
			usage[connectionType][accepted ? 0 : 1] = true;
		}

		public synchronized boolean[][] getAndClear(byte[] auth)
		{
			signAuth(auth);
			boolean[][] ret = usage;
			usage = new boolean[8][2];
			return ret;
		}
	}

	/**
	 * Server end of the licence chain: a connection of a licensed type passes only while the licence
	 * held by the server allows it; with no licence key nothing is allowed.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		public boolean validateLicense(LicenseCounter counter, LicenseHolder licenseHolder, byte[] lc)
		{
			int licenseType = counter.getLicenseType();
			// Limits are server-wide per licence type; types outside 0..19 get 0.
			long limit = getLicenseLimit(licenseType);
			// A negative limit means no cap and zero always refuses. A positive limit refuses once
			// the current count has reached it; for example, with limit 2 and 2 current, the third
			// is refused. Passing this check still requires the key match.
			if (limit == 0 || (limit > 0 && getLicenseCounter(licenseType).getCurrent() >= limit))
				return false;
			return checkKey(lc);
		}
	}

	class ConnectionValidator implements IConnectionValidator
	{
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] lc)
		{
			// Same rule as the licence check, applied to connectionsMaximum and the server-wide
			// connection count: negative means unbounded, zero refuses everything.
			if (connectionsMaximum == 0 || (connectionsMaximum > 0 && getConnectionCounter().getCurrent() >= connectionsMaximum))
				return false;
			return checkKey(lc);
		}
	}

	class LicenseNotifier implements ILicenseNotify
	{
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date acceptDate, long elapsedMS)
		{
			// Every vhost counter of a type reports here, and the server counter of that type is
			// updated with a fresh copy of the key bytes.
			LicenseCounter counter = getLicenseCounter(licenseCounter.getLicenseType());
			counter.incrementAccept(licenseHolder, acceptDate, elapsedMS, keyBytes());
			// The count is read after the increment, so the tracker's peak includes this accept.
			licenseTrackers[licenseCounter.getLicenseType()].track(counter.getCurrent());
		}

		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int errorCode, Date rejectDate, long elapsedMS)
		{
			getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(licenseHolder, errorCode, rejectDate, elapsedMS, keyBytes());
		}

		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean rejected, Date disconnectDate, long elapsedMS)
		{
			getLicenseCounter(licenseCounter.getLicenseType()).decrement(licenseHolder, rejected, disconnectDate, elapsedMS, keyBytes());
		}
	}

	class ConnectionNotifier implements IConnectionNotify
	{
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date acceptDate, long elapsedMS)
		{
			// Updates the server-wide counter, then the per-type counter, then marks the protocol
			// as used. The connection type must be within 0..7 for the array lookups.
			connectionCounter.incrementAccept(connectionHolder, acceptDate, elapsedMS, keyBytes());
			connectionCounterSimples[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, acceptDate, elapsedMS);
			protocolUsageTracker.track(connectionHolder.getConnectionType(), true);
		}

		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int reason, Date rejectDate, long elapsedMS)
		{
			connectionCounter.incrementReject(connectionHolder, reason, rejectDate, elapsedMS, keyBytes());
			connectionCounterSimples[connectionHolder.getConnectionType()].incrementReject(connectionHolder, reason, rejectDate, elapsedMS);
			protocolUsageTracker.track(connectionHolder.getConnectionType(), false);
		}

		public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean wasAccepted, Date disconnectDate, long elapsedMS)
		{
			// A disconnect leaves the protocol tracker alone; only accepts and rejects mark a
			// protocol as used.
			connectionCounter.decrement(connectionHolder, wasAccepted, disconnectDate, elapsedMS, keyBytes());
			connectionCounterSimples[connectionHolder.getConnectionType()].decrement(connectionHolder, wasAccepted, disconnectDate, elapsedMS);
		}
	}

	/**
	 * Set by the constructor, so getInstance returns the most recently built server, or null
	 * before any is built.
	 */
	private static Server instance = null;
	public static ILogNotify logNotifier = new LogNotifyCalculateIncremental();
	public boolean debugWOWZProtocol = false;

	private WMSProperties properties = new WMSProperties();
	private WMSProperties managerProperties = new WMSProperties();
	private Properties dynamicLogProperties = null;
	private Set<String> dynamicLogContexts = new HashSet<String>();
	private List<String> adminInterfaceObjectList = new ArrayList<String>();
	private List<IServerNotify> serverListeners = new ArrayList<IServerNotify>();
	private VHostList vhostList = new VHostList();
	private Map<String, IVHost> runningVHosts = new HashMap<String, IVHost>();
	private Map<String, List<IoAcceptor>> vhostAcceptors = new HashMap<String, List<IoAcceptor>>();
	private Map<String, IOPerformanceCounter[]> lastVHostIO = new HashMap<String, IOPerformanceCounter[]>();
	private RandomIdGenerator clientIdGenerator = new RandomIdGenerator();
	private ServerTuningHandler tuningHandler = new ServerTuningHandler();
	private UDPPortManager udpPortManager = new UDPPortManager();
	private UDPPortSharingManager udpPortSharingManager = new UDPPortSharingManager();
	private AdminAgent adminAgent = null;
	private JMXRemoteConfig jmxRemoteConfig = new JMXRemoteConfig();
	private CommandInterfaceCommandHandler commandInterfaceCommandHandler = new CommandInterfaceCommandHandler();
	private HostPort commandInterfaceHostPort = null;
	private IoAcceptor commandInterfaceAcceptor = null;
	private ServerWatchdog watchdog = null;
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	private int coreTransportPoolSize = 0;
	private int coreHandlerPoolSize = 0;
	private String defaultStreamPrefix = "";
	private String[] userAgents = null;
	private boolean restServerEnabled = false;
	private RESTServer restServer = null;
	private boolean running = false;
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * The three identifiers are drawn once per server object and fixed for its lifetime.
	 */
	private String adminGUID = UUID.randomUUID().toString();
	private String serverGUID = UUID.randomUUID().toString();
	private String sessionGUID = UUID.randomUUID().toString();

	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * Eight connection types, indexed by the holder's connection type; the per-type IO counters
	 * and the protocol tracker use the same range.
	 */
	private ConnectionCounterSimple[] connectionCounterSimples = new ConnectionCounterSimple[8];
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * Twenty licence types, indexed by type; each counter is built with its index and wired to the
	 * licence validator in the constructor.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseSessionTracker[] licenseTrackers = new LicenseSessionTracker[20];
	private ProtocolUsageSessionTracker protocolUsageTracker = new ProtocolUsageSessionTracker();
	private LicenseValidator licenseValidator = new LicenseValidator();
	private ConnectionValidator connectionValidator = new ConnectionValidator();
	// the live transcoders the licence let run (kept while they live)
	private Set<ILiveStreamTranscoder> liveStreamTranscoders = Collections.newSetFromMap(new WeakHashMap<ILiveStreamTranscoder, Boolean>());

	// limits granted by a licence key; none is loaded here, so every limit stays 0 (nothing allowed)
	private long[] licenseLimits = new long[20];
	/**
	 * Zero refuses every connection in ConnectionValidator and makes isHTTPOriginAvailable return
	 * false.
	 */
	private long connectionsMaximum = 0;
	private long publishersMaximum = 0;

	public Server()
	{
		// Published as the singleton first, so code reached through VHostSingleton.setServer at
		// the end can already find this server.
		instance = this;
		// Every slot is filled here, so a lookup by type within the array bounds never sees null.
		for (int i = 0; i < connectionCounterSimples.length; i++)
		{
			connectionCounterSimples[i] = new ConnectionCounterSimple();
			ioPerformanceCounters[i] = new IOPerformanceCounter();
		}
		for (int i = 0; i < licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
			licenseTrackers[i] = new LicenseSessionTracker();
		}
		connectionCounter.setConnectionValidator(connectionValidator);
		// Handed to VHostSingleton last, once all counters, trackers and validators exist.
		VHostSingleton.setServer(this);
	}

	public static Server getInstance()
	{
		return instance;
	}

	/**
	 * Hidden text with a key: the text stands as it is.
	 */
	public static String fS(byte[] key, String str)
	{
		return str;
	}

	public static String readXMLConfig(String path)
	{
		File file = new File(path);
		// Returns null both when the file is missing and when reading fails (the failure is
		// logged), so the result alone cannot tell the two apart. Otherwise the whole file is
		// decoded as UTF-8.
		if (!file.exists())
			return null;
		try
		{
			InputStream in = new FileInputStream(file);
			try
			{
				return new String(in.readAllBytes(), "UTF-8");
			}
			finally
			{
				// The stream is closed even when reading throws.
				in.close();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("readXMLConfig: " + path, e);
		}
		return null;
	}

	public static boolean writeXMLConfig(String path, String config)
	{
		try
		{
			File file = new File(path);
			// Missing parent directories are created first; a bare file name has no parent and
			// skips this.
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try
			{
				out.write(config.getBytes("UTF-8"));
			}
			finally
			{
				out.close();
			}
			// True only after the bytes are written and the stream closed; any failure, including
			// on close, is logged and gives false.
			return true;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Server.class).error("writeXMLConfig: " + path, e);
		}
		return false;
	}

	/**
	 * Loads the configuration, starts the thread pools, the command interface and every vhost of VHosts.xml.
	 */
	public void startServer()
	{
		// the handlers read received MINA buffers through array() and keep them after the read: heap buffers, not pooled
		ByteBuffer.setUseDirectBuffers(false);
		ByteBuffer.setAllocator(new SimpleByteBufferAllocator());
		// Logging is set up before anything else; with no configured URL the setup is skipped.
		String log4jURL = Bootstrap.getServerLog4jPropertiesURL();
		if (log4jURL != null)
			WMSLoggerFactory.initializeLogging(log4jURL);

		// The tuning handler must be ready before pool sizes are taken from it below.
		tuningHandler.init(this);
		String serverXML = Bootstrap.getServerXMLURL();
		if (serverXML != null)
			ServerUtils.loadConfigFile(this, serverXML);
		// the server listeners come with Server.xml
		notifyServerCreate();
		// The id generator and the debug flag read properties, so they must come after Server.xml
		// has filled them.
		clientIdGenerator.init(properties);
		debugWOWZProtocol = properties.getPropertyBoolean(PROP_DEBUGWOWZPROTOCOL, debugWOWZProtocol);
		// Listeners of the extended interface hear this before any pool, command interface or
		// vhost exists.
		notifyServerConfigLoaded();

		// pool sizes that Server.xml leaves unset are tuned to the machine
		if (coreTransportPoolSize <= 0)
			coreTransportPoolSize = tuningHandler.getSuggestedServerTransportThreadCount();
		if (coreHandlerPoolSize <= 0)
			coreHandlerPoolSize = tuningHandler.getSuggestedServerHandlerThreadCount();
		transportThreadPool = new ThreadPool(null, "ServerTransport.");
		transportThreadPool.init(coreTransportPoolSize);
		handlerThreadPool = new ThreadPool(null, "ServerHandler.");
		handlerThreadPool.init(coreHandlerPoolSize);
		udpPortSharingManager.init(this);

		// Commands are loaded into the handler before the command interface starts accepting
		// requests.
		CommandInterfaceCommandFactory.loadCommands(commandInterfaceCommandHandler);
		startCommandInterface();

		watchdog = new ServerWatchdog(this, WATCHDOG_INTERVAL);
		// As a daemon thread, the watchdog does not keep the JVM alive on its own.
		watchdog.setDaemon(true);
		watchdog.start();
		// From here on, stopServer does a full shutdown; before this point it returns at once.
		running = true;

		adminAgent = new AdminAgent(this, vhostList);
		adminAgent.start(jmxRemoteConfig);
		// Vhost definitions are loaded only now, after the admin agent holds the list, and each
		// one is started in the list's order.
		vhostList.loadConfig();
		for (String vhostName : vhostList.getVHostNames())
			startVHost(vhostName);

		StatsManager.getInstance().startManager(this);
		// The REST server starts on its own daemon thread, so a slow or failing start neither
		// blocks nor aborts startup; a failure is only logged.
		if (restServerEnabled)
		{
			restServer = new RESTServer(Bootstrap.getServerHome(Bootstrap.HOME_CONFIG) + File.separator + Bootstrap.CONF_DIR + File.separator);
			Thread restThread = new Thread()
			{
				public void run()
				{
					try
					{
						restServer.start();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(Server.class).error("REST server", e);
					}
				}
			};
			restThread.setDaemon(true);
			restThread.start();
		}

		// Listeners hear onServerInit only after every vhost and the stats manager have been
		// started.
		notifyServerInit();
		WMSLoggerFactory.getLogger(Server.class).info("Server started: " + ReleaseInfo.getVersion());
	}

	/**
	 * Stops every vhost, the command interface, the watchdog and the thread pools.
	 */
	public synchronized void stopServer()
	{
		// Guarded by running and by the lock, so a second call, or a call before startServer sets
		// the flag, does nothing.
		if (!running)
			return;
		running = false;
		notifyServerShutdownStart();
		StatsManager.getInstance().stopManager();
		if (restServer != null)
		{
			try
			{
				restServer.stop();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Server.class).error("REST server", e);
			}
			restServer = null;
		}
		// Iterates a copy because stopVHost removes entries from runningVHosts.
		for (String vhostName : new ArrayList<String>(runningVHosts.keySet()))
			stopVHost(vhostName);
		if (commandInterfaceAcceptor != null)
			commandInterfaceAcceptor.unbindAll();
		commandInterfaceAcceptor = null;
		if (watchdog != null)
			watchdog.halt();
		adminAgent.shutdown();
		udpPortSharingManager.shutdown();
		// The server pools end after the vhosts and the command interface have stopped.
		transportThreadPool.terminate();
		handlerThreadPool.terminate();
		notifyServerShutdownComplete();
		WMSLoggerFactory.getLogger(Server.class).info("Server stopped");
	}

	private final void startCommandInterface()
	{
		// With no command interface host port set, nothing is bound and commandInterfaceAcceptor
		// stays null.
		if (commandInterfaceHostPort == null)
			return;
		try
		{
			// Uses at least one I/O processor even when the host port asks for zero or fewer; the
			// executor is a new cached pool, not one of the server pools.
			SocketAcceptor acceptor = new SocketAcceptor(Math.max(commandInterfaceHostPort.getProcessorCount(), 1), Executors.newCachedThreadPool());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			// MANUAL stops MINA from adding its own executor, and this chain adds none, so
			// commands run on the I/O processor threads.
			config.setThreadModel(ThreadModel.MANUAL);
			commandInterfaceHostPort.configureSocketAcceptor(config);
			DemuxingProtocolCodecFactory codec = new DemuxingProtocolCodecFactory();
			codec.register(CommandInterfaceRequestDecoder.class);
			codec.register(CommandInterfaceRequestEncoder.class);
			config.getFilterChain().addLast(FILTER_CODEC, new ProtocolCodecFilter(codec));
			acceptor.bind(new InetSocketAddress(commandInterfaceHostPort.getAddress(), commandInterfaceHostPort.getPort()), new CommandInterface(this), config);
			commandInterfaceAcceptor = acceptor;
			WMSLoggerFactory.getLogger(Server.class).info("Command interface: " + commandInterfaceHostPort);
		}
		catch (Exception e)
		{
			// A bind failure is logged and leaves the server running without a command interface.
			WMSLoggerFactory.getLogger(Server.class).error("Command interface: " + commandInterfaceHostPort, e);
		}
	}

	/**
	 * Starts a vhost of VHosts.xml: creates and initializes it (config, thread pools, idle workers, watchdog)
	 * then binds its host ports.
	 */
	public synchronized void startVHost(String vhostName)
	{
		VHostItem vhostItem = vhostList.getVHostMap().get(vhostName);
		// Names absent from VHosts.xml and vhosts already running are ignored, so repeated calls
		// have no effect.
		if (vhostItem == null || runningVHosts.containsKey(vhostName))
			return;
		IVHost vhost = VHostSingleton.getInstance(vhostName, true);
		// The connection limit is set before init reads the vhost's configuration directory.
		vhost.setConnectionLimit(vhostItem.getConnectionLimit());
		VHostSingleton.init(vhostName, vhostItem.getConfigDir());
		runningVHosts.put(vhostName, vhost);
		// The vhost is recorded as running and gets an empty acceptor list before any bind,
		// because bindHostPort adds to that list.
		vhostAcceptors.put(vhostName, new ArrayList<IoAcceptor>());
		// A port that fails to bind is logged and skipped; the vhost still counts as running with
		// the ports that did bind.
		for (HostPort hostPort : vhost.getHostPortsList().getHostPorts())
			bindHostPort(vhost, hostPort);
		// The admin interface port, when configured, is bound the same way with the same filter
		// chain.
		if (vhost.getAdminInterfaceHostPort() != null)
			bindHostPort(vhost, vhost.getAdminInterfaceHostPort());
		// Startup streams begin only after all ports have been bound.
		vhost.startStartupStreams();
	}

	private final void bindHostPort(IVHost vhost, HostPort hostPort)
	{
		try
		{
			// Socket I/O runs on the vhost's transport pool, with at least one processor.
			SocketAcceptor acceptor = new SocketAcceptor(Math.max(hostPort.getProcessorCount(), 1), vhost.getTransportThreadPool().getExecutor());
			SocketAcceptorConfig config = new SocketAcceptorConfig();
			// MANUAL stops MINA from adding an executor, since one is added explicitly at the end
			// of the chain.
			config.setThreadModel(ThreadModel.MANUAL);
			hostPort.configureSocketAcceptor(config);
			HostPortSSLConfig sslConfig = hostPort.getSSLConfig();
			// The SSL filter goes first so the codec sees decrypted bytes. Cipher suites and
			// protocols are restricted only when configured; otherwise the context's defaults
			// apply.
			if (sslConfig != null)
			{
				SSLContext sslContext = WowzaSSLContextFactory.createServerContext(sslConfig.getKeyStorePath(), sslConfig.getKeyStorePass(), sslConfig.getKeyStoreType(), sslConfig.getSSLProtocol(), sslConfig.getAlgorithm());
				SSLFilter sslFilter = new SSLFilter(sslContext);
				if (sslConfig.getCipherSuites() != null)
					sslFilter.setEnabledCipherSuites(sslConfig.getCipherSuites());
				if (sslConfig.getProtocols() != null)
					sslFilter.setEnabledProtocols(sslConfig.getProtocols());
				config.getFilterChain().addLast(FILTER_SSL, sslFilter);
			}
			// Decoding and encoding run on the I/O threads, ahead of the executor filter.
			config.getFilterChain().addLast(FILTER_CODEC, new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			// Events after decoding are handed to the vhost's handler pool, so handler work does
			// not hold up the I/O threads.
			config.getFilterChain().addLast(FILTER_EXECUTOR, new ExecutorFilter(vhost.getHandlerThreadPool().getExecutor()));
			// The second argument tells the handler whether this port uses SSL.
			ServerHandler serverHandler = new ServerHandler(vhost.getName(), sslConfig != null, hostPort, this);
			IoHandlerAdapter handler = new ServerHandlerThreaded(serverHandler);
			acceptor.bind(new InetSocketAddress(hostPort.getAddress(), hostPort.getPort()), handler, config);
			// A port is marked active only once its bind has succeeded; stopVHost marks it
			// suspended again.
			hostPort.setSuspended(false);
			if (hostPort.getHttpProviders() != null)
				for (IHTTPProvider provider : hostPort.getHttpProviders())
					provider.onBind(vhost, hostPort);
			// The acceptor is recorded in two places: the per-vhost list that stopVHost unbinds,
			// and the vhost's own map that stopVHost walks to suspend ports. A vhost that is not a
			// VHost throws ClassCastException here, which is caught below.
			vhostAcceptors.get(vhost.getName()).add(acceptor);
			((VHost)vhost).addAcceptor(hostPort, acceptor, handler);
			WMSLoggerFactory.getLogger(Server.class).info("Bind: " + vhost.getName() + " " + hostPort);
		}
		catch (Exception e)
		{
			// Any failure, including building the SSL context, is logged and only that port is
			// skipped.
			WMSLoggerFactory.getLogger(Server.class).error("Bind failed: " + vhost.getName() + " " + hostPort, e);
		}
	}

	/**
	 * Stops a running vhost: unbinds its host ports, stops its startup streams and shuts it down.
	 */
	public synchronized void stopVHost(String vhostName)
	{
		// Removing the entry first makes a second call for the same name return at once.
		IVHost vhost = runningVHosts.remove(vhostName);
		if (vhost == null)
			return;
		// Startup streams stop before the ports are unbound.
		vhost.stopStartupStreams();
		for (IoAcceptor acceptor : vhostAcceptors.remove(vhostName))
			acceptor.unbindAll();
		for (Object key : ((VHost)vhost).getAcceptors().keySet())
		{
			((HostPort)key).setSuspended(true);
			((VHost)vhost).removeAcceptor((HostPort)key);
		}
		// The vhost is shut down only after all of its ports are closed.
		VHostSingleton.shutdown(vhostName);
	}

	public synchronized boolean isVHostRunning(String vhostName)
	{
		return runningVHosts.containsKey(vhostName);
	}

	public void reloadVHostConfig()
	{
		vhostList.reloadConfig();
	}

	public VHostList getVHostList()
	{
		return vhostList;
	}

	public void onNewVHost(IVHost vhost)
	{
		// The vhost learns its server first. Its connection counter and each of its twenty licence
		// counters then get their own notifier, which forwards into the server totals.
		vhost.setServer(this);
		vhost.getConnectionCounter().addConnectionListener(new ConnectionNotifier());
		for (int i = 0; i < licenseCounters.length; i++)
			vhost.getLicenseCounter(i).addLicenseListener(new LicenseNotifier());
	}

	public void doWatchdog()
	{
		clientIdGenerator.doIdle();
		List<IVHost> vhosts = null;
		synchronized (this)
		{
			// The running vhosts are copied under the lock, and the IO work runs outside it, so it
			// does not hold the lock that startVHost and stopVHost take.
			vhosts = new ArrayList<IVHost>(runningVHosts.values());
		}
		// adds what each vhost moved since the last round to the server's io counters
		for (IVHost vhost : vhosts)
		{
			IOPerformanceCounter[] last = lastVHostIO.get(vhost.getName());
			// Nine snapshots are kept per vhost: slot 0 for the vhost total and slots 1..8 for
			// connection types 0..7. On a vhost's first round every slot is null.
			if (last == null)
				last = new IOPerformanceCounter[ioPerformanceCounters.length + 1];
			// The counter is cloned so later changes in the vhost do not alter the stored
			// snapshot. For example, a counter at 1000 last round and 1500 now adds 500 to the
			// server total.
			IOPerformanceCounter current = vhost.updateIOPerformance().clone();
			ioPerformanceCounter.addDifference(current, last[0]);
			last[0] = current;
			for (int i = 0; i < ioPerformanceCounters.length; i++)
			{
				current = vhost.updateIOPerformance(i).clone();
				ioPerformanceCounters[i].addDifference(current, last[i + 1]);
				last[i + 1] = current;
			}
			lastVHostIO.put(vhost.getName(), last);
		}
	}

	public void addServerListener(IServerNotify listener)
	{
		synchronized (serverListeners)
		{
			// Listeners are kept in registration order and notified in that order.
			serverListeners.add(listener);
		}
	}

	private final List<IServerNotify> getServerListeners()
	{
		synchronized (serverListeners)
		{
			// Notifications iterate a copy taken under the lock, so a listener may register
			// another during a callback; the new listener is first called on the next
			// notification.
			return new ArrayList<IServerNotify>(serverListeners);
		}
	}

	private final void notifyServerCreate()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerCreate(this);
	}

	private final void notifyServerConfigLoaded()
	{
		for (IServerNotify listener : getServerListeners())
		{
			// Only listeners of the extended interface get this callback.
			if (listener instanceof IServerNotify2)
				((IServerNotify2)listener).onServerConfigLoaded(this);
		}
	}

	private final void notifyServerInit()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerInit(this);
	}

	private final void notifyServerShutdownStart()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownStart(this);
	}

	private final void notifyServerShutdownComplete()
	{
		for (IServerNotify listener : getServerListeners())
			listener.onServerShutdownComplete(this);
	}

	// the licence key bytes as the counters check them
	private final byte[] keyBytes()
	{
		// A fresh copy on each call, so a counter that changes the array cannot alter
		// ModuleConnect.lc.
		byte[] b = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, b, 0, b.length);
		return b;
	}

	private final boolean checkKey(byte[] lc)
	{
		// Refuses a null key, an empty server key, and a key shorter than the server's. Only the
		// server key's length is compared, so a longer key passes when its leading bytes match;
		// with a 4-byte server key, any key whose first 4 bytes are equal passes.
		if (lc == null || ModuleConnect.lc.length == 0 || lc.length < ModuleConnect.lc.length)
			return false;
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			if (lc[i] != ModuleConnect.lc[i])
				return false;
		}
		return true;
	}

	private final void signAuth(byte[] auth)
	{
		byte[] key = keyBytes();
		// Changes auth in place: byte i is XORed with key byte (i + 6) mod the key length. With a
		// 4-byte key, auth byte 0 uses key byte 2 and auth byte 1 uses key byte 3.
		for (int i = 0; i < auth.length && key.length > 0; i++)
			auth[i] ^= key[(i + 6) % key.length];
	}

	private final long getLicenseLimit(int licenseType)
	{
		// Types outside 0..19 get 0, the same as no licence, instead of an index error.
		return licenseType >= 0 && licenseType < licenseLimits.length ? licenseLimits[licenseType] : 0;
	}

	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}

	public LicenseCounter getLicenseCounter(int licenseType)
	{
		// Unlike getLicenseLimit, there is no bounds check here: a type outside 0..19 throws.
		return licenseCounters[licenseType];
	}

	public LicenseSessionTracker getLicenseTracker(int licenseType)
	{
		return licenseTrackers[licenseType];
	}

	public ProtocolUsageSessionTracker getProtocolUsageTracker()
	{
		return protocolUsageTracker;
	}

	public void registerLiveStreamTranscoder(ILiveStreamTranscoder liveStreamTranscoder, byte[] lc)
	{
		// Without a matching key, the transcoder is not registered and the caller is not told.
		if (!checkKey(lc))
			return;
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.add(liveStreamTranscoder);
		}
	}

	public long getTranscoderLicenseTotal()
	{
		return getLicenseLimit(LICENSE_TRANSCODER);
	}

	public long getTranscoderLicenseInUse()
	{
		// The server counter of this type, kept up to date by the vhost notifiers on accepts and
		// disconnects.
		return licenseCounters[LICENSE_TRANSCODER].getCurrent();
	}

	public boolean isTranscoderWatermark()
	{
		// True exactly when no transcoder licence is granted; a negative limit counts as granted.
		return getLicenseLimit(LICENSE_TRANSCODER) == 0;
	}

	public boolean isDVRAvailable()
	{
		// Any nonzero limit, including a negative one, counts as available.
		return getLicenseLimit(LICENSE_DVR) != 0;
	}

	public boolean isDVRInUse()
	{
		return licenseCounters[LICENSE_DVR].getCurrent() > 0;
	}

	public boolean isDRMAvailable()
	{
		for (int licenseType : LICENSES_DRM)
		{
			if (getLicenseLimit(licenseType) != 0)
				return true;
		}
		return false;
	}

	public boolean isDRMInUse()
	{
		for (int licenseType : LICENSES_DRM)
		{
			if (licenseCounters[licenseType].getCurrent() > 0)
				return true;
		}
		return false;
	}

	public boolean isHTTPOriginAvailable()
	{
		// Tied to connectionsMaximum, so a negative maximum also counts as available.
		return connectionsMaximum != 0;
	}

	public boolean isRESTAPIAvailable()
	{
		return restServerEnabled;
	}

	public long getConnectionsMaximum()
	{
		return connectionsMaximum;
	}

	public long getPublishersMaximum()
	{
		return publishersMaximum;
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTime() / 1000.0;
	}

	public String getVersion()
	{
		return ReleaseInfo.getVersion();
	}

	public String getAdminGUID()
	{
		return adminGUID;
	}

	public String getServerGUID()
	{
		return serverGUID;
	}

	public String getSessionGUID()
	{
		return sessionGUID;
	}

	public void updateLoggingDuration()
	{
		for (IVHost vhost : new ArrayList<IVHost>(runningVHosts.values()))
		{
			vhost.updateLoggingDuration();
			// Stops after the first vhost in the map's iteration order; with no vhost running,
			// nothing happens.
			break;
		}
	}

	public RandomIdGenerator getClientIdGenerator()
	{
		return clientIdGenerator;
	}

	public UDPPortManager getUDPPortManager()
	{
		return udpPortManager;
	}

	public UDPPortSharingManager getUDPPortSharingManager()
	{
		// Returns null unless the port manager has datagram port sharing on, so callers must check
		// for null.
		return udpPortManager.isDatagramPortSharing() ? udpPortSharingManager : null;
	}

	public JMXRemoteConfig getJmxRemoteConfig()
	{
		return jmxRemoteConfig;
	}

	public ServerTuningHandler getTuningHandler()
	{
		return tuningHandler;
	}

	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler()
	{
		return commandInterfaceCommandHandler;
	}

	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort)
	{
		this.commandInterfaceHostPort = commandInterfaceHostPort;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	// true once the dynamic logging of a context has been loaded: it loads once
	public boolean isDynamicLogContextLoaded(String context)
	{
		synchronized (dynamicLogContexts)
		{
			// add returns false when the context is already present: the first call records it and
			// returns false, and later calls return true.
			return !dynamicLogContexts.add(context);
		}
	}

	public List<String> getAdminInterfaceObjectList()
	{
		return adminInterfaceObjectList;
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		// Valid types are 0..7; any other type throws.
		return connectionCounterSimples[connectionType];
	}

	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIoPerformanceCounter(int connectionType)
	{
		return ioPerformanceCounters[connectionType];
	}

	public ThreadPool getTransportThreadPool()
	{
		return transportThreadPool;
	}

	public ThreadPool getHandlerThreadPool()
	{
		return handlerThreadPool;
	}

	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	public String getDefaultStreamPrefix()
	{
		return defaultStreamPrefix;
	}

	public void setDefaultStreamPrefix(String defaultStreamPrefix)
	{
		this.defaultStreamPrefix = defaultStreamPrefix;
	}

	public String[] getUserAgents()
	{
		return userAgents;
	}

	public void setUserAgents(String[] userAgents)
	{
		this.userAgents = userAgents;
	}

	public void setRestServerEnabled(boolean restServerEnabled)
	{
		this.restServerEnabled = restServerEnabled;
	}

	public String getRTMPTHeaderServer()
	{
		// Returns null when the properties set no rtmptHeaderServer value.
		return properties.getPropertyStr(PROP_RTMPTHEADERSERVER, null);
	}

	public String getHTTPHeaderServer()
	{
		return properties.getPropertyStr(PROP_HTTPHEADERSERVER, null);
	}

	public boolean isAcceptWOWZConnections()
	{
		// Unless the properties say otherwise, accepting is on and initiating is off.
		return properties.getPropertyBoolean(PROP_ACCEPTWOWZCONNECTIONS, true);
	}

	public boolean isInitiateWOWZConnections()
	{
		return properties.getPropertyBoolean(PROP_INITIATEWOWZCONNECTIONS, false);
	}
}
