/*
 * Runs one virtual host of the media server: its configuration, its applications, its client and
 * session tables, its listening acceptors, its counters and its periodic upkeep. The constructor
 * needs Server.getInstance() to be ready, and init must run next. init stores the home path, loads
 * each configuration file, sets up logging, starts the watchdog thread, the I/O scheduler, the
 * optional thread pools and the idle workers, then initializes the RTP, HTTP streamer and live
 * record contexts. Applications are created on first request in getApplication, under the
 * read-write applicationLock that also guards clientMap. Each new application gets notifiers that
 * copy its connection and license events into this vhost's counters. doWatchdog runs the periodic
 * upkeep, and shutdown kills clients and removes applications before it stops the threads.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.IOScheduler;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.RandomIdGenerator;
import com.lanteza.util.StringUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.admin.AdminServerNotifier;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientID;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseNotify;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.livestreamrecord.manager.ILiveStreamRecordManager;
import com.lanteza.wms.livestreamrecord.manager.LiveStreamRecordManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterID;
import com.lanteza.wms.mediacaster.MediaCasterList;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.NetConnectionConnection;
import com.lanteza.wms.netconnection.NetConnectionID;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.MediaWriterList;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.timedtext.cea608.CEACaptionConversionContext;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.transcoder.vod.TranscoderVODContext;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.DvrUtils;
import com.lanteza.wms.util.HTTPStreamerConfigUtils;
import com.lanteza.wms.util.IIdleWorkerNotify;
import com.lanteza.wms.util.IdleWorkersUtil;
import com.lanteza.wms.util.LiveStreamPacketizerUtils;
import com.lanteza.wms.util.LiveStreamTranscoderUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.MediaReaderUtils;
import com.lanteza.wms.util.MediaWriterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.PushPublishUtils;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.util.TimedTextProvidersUtils;
import com.lanteza.wms.util.VHostUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.transport.socket.nio.SocketAcceptor;

/**
 * Serves by default as its own HTTP streamer and RTSP request validator:
 * httpStreamerRequestValidator and rtspRequestValidator start out as this object, and the two
 * setters can swap in another implementation.
 */
public class VHost implements IVHost, IVHostHTTPStreamerRequestValidator, IVHostRTSPRequestValidator
{
	public static final String XMLFILE_RESOURCE_PREFIX = "";
	public static final String XMLFILE_RESOURCE_PATH = "";
	
	public static final String AUTHENTICATION_XML = "";
	public static final String STREAMS_XML = "";
	public static final String MEDIAREADERS_XML = "";
	public static final String MEDIAWRITERS_XML = "";
	public static final String MP3TAGS_XML = "";
	public static final String CEACAPTIONCONVERSION_XML = "";
	public static final String HTTPSTREAMERS_XML = "";
	public static final String LIVESTREAMPACKETIZERS_XML = "";
	public static final String LIVESTREAMTRANSCODERS_XML = "";
	public static final String DVR_XML = "";
	public static final String VHOST_XML = "";
	public static final String MEDIACASTERS_XML = "";
	public static final String RTP_XML = "";
	public static final String STARTUPSTREAMS_XML = "";
	public static final String TIMEDTEXTPROVIDERS_XML = "";
	public static final String MEDIACACHESOURCETEMPLATES_XML = "";
	public static final String HOSTPORTTEMPLATES_XML = "";
	public static final String PUSHPUBLISHPROFILES_XML = "";
	
	/**
	 * Starting value of netConnectionIdleFrequency; setNetConnectionIdleFrequency can change it.
	 */
	public static final int NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT = 250;
	/**
	 * Starting value of unidentifiedSessionTimeout, in milliseconds, because
	 * closeUnidentifiedSessions compares it with differences of System.currentTimeMillis. With
	 * this default the sweep runs at most once every 15000 ms.
	 */
	public static final int UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT = 30000;

	/**
	 * License check installed on every vhost LicenseCounter by the constructor. It takes the
	 * answer of the server-wide license validator and can add a vhost-level limit on top of it.
	 */
	class LicenseValidator implements ILicenseValidator
	{
		private VHost vhost = null;

		public LicenseValidator(VHost vhost)
		{
			this.vhost = vhost;
		}

		/**
		 * Turns lc back into its plain bytes in place, then approves only if the server validator
		 * and the local limit test both pass. The caller's array holds the transformed bytes
		 * afterwards, because no copy is made.
		 */
		public boolean validateLicense(LicenseCounter counter, LicenseHolder licenseHolder, byte[] lc)
		{
			// Begin decryption
			byte[] rkb = ((BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", -36-55))).toByteArray();
			// Each byte is XORed with a key byte two places further on, wrapping at the end of the
			// key. With a 4-byte key, lc[0] uses rkb[2], lc[2] uses rkb[0] and lc[5] uses rkb[3].
			// The key is the byte form of a BigInteger from a static map, so its length follows
			// that number.
			for(int i=0; i<lc.length; i++)
				lc[i] ^= rkb[(i+2)%rkb.length];
			// End decryption

			boolean isLicenseValid = true;
			
			// check against other license limited features
			int licenseType = counter.getLicenseType();
			// Reads the vhost-wide count for this type, not the per-application counter that was
			// passed in. The type must be in 0..19, because getLicenseCounter returns null for 20
			// and up.
			long currentCount = vhost.getLicenseCounter(licenseType).getCurrent();
			
			// Only type 1 gets an extra local check. Every other type is decided by the server
			// validator alone.
			switch(licenseType)
			{
				case 1:
					// A limit of 0 or less means no cap. Example: with a limit of 4 and 4 current
					// sessions, 4 >= 4 is true, so the request is refused even when the server
					// approves it.
					int limit = vhost.getLiveStreamTranscoderList().getMaximumConcurrentTranscodes();
					if(limit > 0 && currentCount >= limit)
						isLicenseValid = false;
					break;
			}

			// The server validator is the left operand of &&, so it always runs and always gets
			// the transformed lc, even when the local test has already failed.
			return ((Server)vhost.server).getLicenseValidator().validateLicense(counter, licenseHolder, lc) && isLicenseValid;
		}
	}

	/**
	 * Connection-side counterpart of LicenseValidator, returned by getConnectionValidator. It
	 * applies the vhost's connectionLimit on top of the server's own connection check.
	 */
	class ConnectionValidator implements IConnectionValidator
	{
		private VHost vhost = null;

		public ConnectionValidator(VHost vhost)
		{
			this.vhost = vhost;
		}

		/**
		 * The server is asked first, but its answer is used only if the vhost limit is not
		 * reached. Reaching the limit returns false no matter what the server said.
		 */
		public boolean validateConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, byte[] lc)
		{
			// Begin decryption
			byte[] rkb = ((BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", 954/140))).toByteArray();
			// Same in-place transformation as in LicenseValidator.validateLicense: XOR with key
			// bytes offset by two, wrapping at the end of the key.
			for(int i=0; i<lc.length; i++)
				lc[i] ^= rkb[(i+2)%rkb.length];
			// End decryption

			boolean validConnection = ((Server)vhost.server).getConnectionValidator().validateConnection(connectionCounter, connectionHolder, lc);
			
			// connectionLimit 0, the default, or any negative value turns the vhost cap off.
			// Example: with a limit of 100 and 100 connections already counted, the test is >=, so
			// connection 101 is refused.
			int limit = vhost.getConnectionLimit();
			if (limit > 0)
			{
				long currentCount = vhost.getConnectionCounter().getCurrent();
				if (currentCount >= limit)
				{
					// The admin notification is best effort. Any exception from it is swallowed,
					// so the rejection still returns false.
					try
					{
						IClient c = connectionHolder.getClient();
						// A holder without a client is still refused, but no admin notification is
						// sent for it.
						if (c != null)
							AdminServerNotifier.sendConnectionLicenseLimit(c,JSON.subSequence("", 83-41));
					}
					catch(Exception e)
					{
						; // ignore
					}
					return false;
				}
			}
		
			return validConnection;
		}
	}

	/**
	 * Listener that getApplication attaches to each of an application's license counters. It
	 * copies accept, reject and disconnect events into the vhost counter of the same license type,
	 * then checks the bytes the counter hands back.
	 */
	class LicenseNotifier implements ILicenseNotify
	{
		private VHost vhost = null;
		/**
		 * Reference copy of ModuleConnect.lc, transformed once in the constructor with a key at
		 * offset 11. Every event is compared against it.
		 */
		private byte[] lcsc = null;

		public LicenseNotifier(VHost vhost)
		{
			this.vhost = vhost;
			
			// Copying first leaves the shared ModuleConnect.lc array untouched by the XOR below.
			lcsc = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, lcsc, 0, ModuleConnect.lc.length);
			
			byte[] rkb = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(126-45, ""))).toByteArray();
			// Here the key index is shifted by 11. With a 5-byte key, lcsc[0] uses rkb[1] and
			// lcsc[4] uses rkb[0].
			for(int i=0; i<lcsc.length; i++)
				lcsc[i] ^= rkb[(i+11)%rkb.length];
		}

		/**
		 * XORs lc in place with key bytes at offset 8 and compares each byte with lcsc. At the
		 * first mismatch it logs both byte values and ends the JVM with System.exit(0). It walks
		 * ModuleConnect.lc.length bytes, so lc must be at least that long.
		 */
		private final void verifyLicenseIntegrity(byte[] lc)
		{
			byte[] rkb = ((BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", 795/117))).toByteArray();
			for(int i=0; i<ModuleConnect.lc.length; i++)
			{
				lc[i] ^= rkb[(i+8)%rkb.length];
				if (lc[i] != lcsc[i])
				{
					WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 15*55)+lc[i]+""+lcsc[i]);
					System.exit(0);
				}
			}
		}

		/**
		 * Each event gives the counter a fresh copy of lcsc, so the reference array itself is
		 * never handed out.
		 */
		public void onAcceptLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, Date acceptDate, long elapsedMS)
		{
			byte[] lcscb = new byte[ModuleConnect.lc.length];
			System.arraycopy(lcsc, 0, lcscb, 0, ModuleConnect.lc.length);
			this.vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementAccept(licenseHolder, acceptDate, elapsedMS, lcscb);			
			// The check runs after the counter update, so the vhost count has already changed by
			// the time a mismatch stops the process.
			verifyLicenseIntegrity(lcscb);
		}

		/**
		 * Same copy, update and check sequence as onAcceptLicense, but it goes to incrementReject
		 * and passes the error code along.
		 */
		public void onRejectLicense(LicenseCounter licenseCounter, LicenseHolder licenseHolder, int errorCode, Date rejectDate, long elapsedMS)
		{
			byte[] lcscb = new byte[ModuleConnect.lc.length];
			System.arraycopy(lcsc, 0, lcscb, 0, ModuleConnect.lc.length);
			this.vhost.getLicenseCounter(licenseCounter.getLicenseType()).incrementReject(licenseHolder, errorCode, rejectDate, elapsedMS, lcscb);			
			verifyLicenseIntegrity(lcscb);
		}
		
		/**
		 * Decrements the vhost counter for this type and passes on whether the holder had been
		 * rejected, then checks the returned bytes.
		 */
		public void onDisconnect(LicenseCounter licenseCounter, LicenseHolder licenseHolder, boolean rejected, Date disconnectDate, long elapsedMS)
		{
			byte[] lcscb = new byte[ModuleConnect.lc.length];
			System.arraycopy(lcsc, 0, lcscb, 0, ModuleConnect.lc.length);
			this.vhost.getLicenseCounter(licenseCounter.getLicenseType()).decrement(licenseHolder, rejected, disconnectDate, elapsedMS, lcscb);
			verifyLicenseIntegrity(lcscb);
		}
	}

	/**
	 * Connection counterpart of LicenseNotifier. getApplication attaches one to each new
	 * application's connection counter. It copies events into the vhost-wide ConnectionCounter and
	 * into the simple counter for the holder's connection type.
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		private VHost vhost = null;
		private byte[] lcsc = null;
		
		public ConnectionNotifier(VHost vhost)
		{
			this.vhost = vhost;
			
			lcsc = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, lcsc, 0, ModuleConnect.lc.length);

			// Builds its reference bytes the same way as LicenseNotifier: a copy of
			// ModuleConnect.lc XORed with key bytes at offset 11.
			byte[] rkb = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(105+15, ""))).toByteArray();
			for(int i=0; i<lcsc.length; i++)
				lcsc[i] ^= rkb[(i+11)%rkb.length];
		}

		/**
		 * Same test as verifyLicenseIntegrity: XOR at offset 8, compare with lcsc, and on the
		 * first differing byte log both values and call System.exit(0).
		 */
		private final void verifyConnectionIntegrity(byte[] lc)
		{
			byte[] rkb = ((BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", 13-57))).toByteArray();
			for(int i=0; i<ModuleConnect.lc.length; i++)
			{
				lc[i] ^= rkb[(i+8)%rkb.length];
				if (lc[i] != lcsc[i])
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(877/219, "")+lc[i]+""+lcsc[i]);
					System.exit(0);
				}
			}
		}

		/**
		 * Only the full ConnectionCounter receives the byte copy. The simple per-type counter gets
		 * the same event without bytes.
		 */
		public void onAcceptConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, Date acceptDate, long elapsedMS)
		{
			byte[] lcscb = new byte[ModuleConnect.lc.length];
			System.arraycopy(lcsc, 0, lcscb, 0, ModuleConnect.lc.length);
			this.vhost.connectionCounter.incrementAccept(connectionHolder, acceptDate, elapsedMS, lcscb);
			// connectionCounterSimples has 8 slots, so getConnectionType must return 0..7, or this
			// line throws.
			connectionCounterSimples[connectionHolder.getConnectionType()].incrementAccept(connectionHolder, acceptDate, elapsedMS);
			verifyConnectionIntegrity(lcscb);
		}

		/**
		 * Counts the rejection in both counters, then checks the bytes returned by the full
		 * counter.
		 */
		public void onRejectConnection(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, int errorCode, Date rejectDate, long elapsedMS)
		{
			byte[] lcscb = new byte[ModuleConnect.lc.length];
			System.arraycopy(lcsc, 0, lcscb, 0, ModuleConnect.lc.length);
			this.vhost.connectionCounter.incrementReject(connectionHolder, errorCode, rejectDate, elapsedMS, lcscb);
			connectionCounterSimples[connectionHolder.getConnectionType()].incrementReject(connectionHolder, errorCode, rejectDate, elapsedMS);
			verifyConnectionIntegrity(lcscb);
		}

		/**
		 * Decrements both counters for the closed connection, then runs the same integrity check.
		 */
		public void onDisconnect(ConnectionCounter connectionCounter, ConnectionHolder connectionHolder, boolean rejected, Date disconnectDate, long elapsedMS)
		{
			byte[] lcscb = new byte[ModuleConnect.lc.length];
			System.arraycopy(lcsc, 0, lcscb, 0, ModuleConnect.lc.length);
			this.vhost.connectionCounter.decrement(connectionHolder, rejected, disconnectDate, elapsedMS, lcscb);
			connectionCounterSimples[connectionHolder.getConnectionType()].decrement(connectionHolder, rejected, disconnectDate, elapsedMS);
			verifyConnectionIntegrity(lcscb);
		}
	}
	
	/**
	 * Clients keyed by id. Every read and write of this map goes through applicationLock, the same
	 * lock that guards applicationMap.
	 */
	private Map<Integer, IClient> clientMap = new HashMap<Integer, IClient>();
	/**
	 * Application name mapped to its Application. Entries are added only in getApplication and
	 * removed only in removeApplication, both under applicationLock.
	 */
	private Map applicationMap = new HashMap();
	private ClientID clientIdCounter = new ClientID(100);
	/**
	 * getNextNetConnectionId and getNextMediaCasterId advance these counters under each counter's
	 * own monitor. Both counters are constructed with 100.
	 */
	private NetConnectionID netConnectionIdCounter = new NetConnectionID(100);
	private MediaCasterID mediaCasterIdCounter = new MediaCasterID(100);
	/**
	 * Milliseconds since a client's last touch after which checkClientTimeout kills it.
	 */
	private int clientTimeout = 90000;
	private int clientIdleFrequency = 250;
	private int rtpIdleFrequency = 1000;
	private int netConnectionIdleFrequency = NETCONNECTIONS_IDLE_FREQUENCY_DEFAULT;
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	private int maximumPendingReadBytes = 524288;	// 512k by default
	private int maximumSetBufferTime = 0;
	private int idleWorkerCount = 4;
	private int idleCheckFrequency = 100;
	private int idleMinimumWaitTime = 5;
	private int keepAliveTimeout = 2000; 
	/**
	 * -1 means no unidentified-session sweep has run yet, so the first call to
	 * closeUnidentifiedSessions checks right away.
	 */
	private int unidentifiedSessionTimeout = UNIDENTIFIED_SESSION_TIMEOUT_DEFAULT; 
	private long lastUnidentifiedSessionCheck = -1;
	/**
	 * A value of 0 makes init skip creating a vhost pool, and the getters then hand out the
	 * server-wide pool instead.
	 */
	private int coreTransportPoolSize = 0;
	private int coreHandlerPoolSize = 0;
	/**
	 * Passed to ioScheduler.init during init. Changing it later does not resize the running
	 * scheduler.
	 */
	private int fileIOPoolSize = 20;
	private VHostWatchdog watchdog = null;
	private HostPortList hostPortsList = new HostPortList();
	private HostPort adminInterfaceHostPort = null;
	private int netConnectionProcessorCount = 2;
	private HostPortConfig netConnectionHostPortConfig = new HostPortConfig();
	private MediaCasterSettings mediaCasterSettings = new MediaCasterSettings();
	private MediaCasterList mediaCasterList = new MediaCasterList();
	private AuthenticationList authenticationList = new AuthenticationList();
	/**
	 * HostPort mapped to a two-entry map that holds the acceptor and its handler. Access is
	 * synchronized on this map itself, except in closeHostPort.
	 */
	private Map acceptors = new HashMap(); 
	private StreamList streamTypes = new StreamList();
	private MediaReaderList mediaReaders = new MediaReaderList();
	private MediaWriterList mediaWriters = new MediaWriterList();
	private String homePath = null;
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties managerProperties = new WMSProperties();
	private ThreadPool transportThreadPool = null;
	private ThreadPool handlerThreadPool = null;
	private String name = null;
	private NetConnectionConnection netConnectionConnection = null;
	private MediaCasterConnection mediaCasterConnection = null;
	private Set<IApplicationNotify> applicationListeners = new HashSet<IApplicationNotify>();
	private Set<IAcceptorNotify> acceptorListeners = new HashSet<IAcceptorNotify>();
	private IOScheduler ioScheduler = new IOScheduler();
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * I/O totals per I/O type. The constructor fills all 8 slots, so valid types are 0..7.
	 */
	private IOPerformanceCounter ioPerformanceCounters[] = new IOPerformanceCounter[8];
	private ConnectionCounter connectionCounter = new ConnectionCounter();
	/**
	 * One counter for each license type 0..19. The constructor connects each one to
	 * licenseValidator.
	 */
	private LicenseCounter licenseCounters[] = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	/**
	 * Simple counters per connection type, indexed by ConnectionHolder.getConnectionType. The
	 * constructor fills them in the same loop as ioPerformanceCounters.
	 */
	private ConnectionCounterSimple connectionCounterSimples[] = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	private IServer server = null;
	private ElapsedTimer elapsedTimer = new ElapsedTimer();
	/**
	 * Vhost connection cap used by ConnectionValidator. 0 means no cap.
	 */
	private int connectionLimit = 0;
	public Map mp3TagMap = new HashMap();
	public CEACaptionConversionContext ceaCaptionConversionContext = new CEACaptionConversionContext();

	/**
	 * A single lock for applicationMap and clientMap. shutdown and startStartupStreamsInternal
	 * hold its write lock while they call getApplication or removeApplication, which lock it
	 * again. The holder must therefore be able to re-acquire it.
	 */
	private WMSReadWriteLock applicationLock = new WMSReentrantReadWriteLock();
	private boolean removeApplications = true;
	private IdleWorkersUtil idleWorkers = null;
	/**
	 * Tracks the I/O sessions of this vhost. The session queries, the unidentified-session sweep
	 * and the scheduled read and write statistics all delegate to it.
	 */
	private VHostSessionMap sessionMap = new VHostSessionMap(this);
	private String byteArrayOutputStreamBaseClassPath = "";
	/**
	 * Loaded by setByteArrayOutputStreamBaseClassPath. getOutputStream creates a new instance of
	 * it on every call.
	 */
	private Class byteArrayOutputStreamClass = null;
	private RTPContext rtpContext = new RTPContext(this);
	private HTTPStreamerContext httpStreamerContext = new HTTPStreamerContext(this);
	private TranscoderVODContext transcoderVODContext = new TranscoderVODContext(this);
	private RTPUDPDatagramConfig rtpDatagramConfigIncoming = new RTPUDPDatagramConfig();
	private RTPUDPDatagramConfig rtpDatagramConfigOutgoing = new RTPUDPDatagramConfig();
	private boolean shuttingDown = false;
	/**
	 * Shared generator taken from the server. getClient draws new client ids from it, and
	 * removeClient gives them back.
	 */
	private RandomIdGenerator randomClientIdGenerator = null;
	private Properties dynamicLogProperties = null;
	private UDPTransportManager udpTransportManager = new UDPTransportManager();
	
	private HTTPStreamerList httpStreamerList = new HTTPStreamerList();
	private Map<String, IHTTPStreamerAdapter> httpStreamerAdapters = new HashMap<String, IHTTPStreamerAdapter>();
	
	private LiveStreamPacketizerList liveStreamPacketizerList = new LiveStreamPacketizerList();
	private LiveStreamTranscoderList liveStreamTranscoderList = new LiveStreamTranscoderList();
	
	private TimedTextProviderConfiguration timedTextProviderConfig = new TimedTextProviderConfiguration();
	
	private DvrRecorderList dvrRecorderList = new DvrRecorderList();
	
	private List<StartupStream> startupStreams = new ArrayList<StartupStream>();
	/**
	 * Pause in milliseconds between startup streams. init may replace it with a value from the
	 * vhost properties.
	 */
	private int startupStreamsDelayTime = 0;
	
	private ILiveStreamRecordManager liveStreamRecordManager = new LiveStreamRecordManager();

	private boolean startupStreamsEnabled = true;
	
	/**
	 * Starts as this vhost, whose validateHTTPStreamerRequest applies the length and path checks.
	 * setHTTPStreamerRequestValidator can replace it.
	 */
	private IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator = this;
	/**
	 * Maximum length of the stream path and, checked separately, of its query part, in HTTP
	 * streamer requests.
	 */
	private int httpStreamerMaxPathLen = 2048;
	
	/**
	 * Starts as this vhost, whose validateRTSPRequest applies the same kind of checks, limited by
	 * rtspMaxPathLen.
	 */
	private IVHostRTSPRequestValidator rtspRequestValidator = this;
	private int rtspMaxPathLen = 2048;
	
	private PushPublishContext pushPublishContext = new PushPublishContext(this);
	
	private DvrStoreList dvrStoreList = new DvrStoreList();
	
	/**
	 * Needs Server.getInstance() to be ready, because it takes the shared client id generator from
	 * it. No configuration is read here.
	 */
	public VHost(String name)
	{
		this.name = name;
		this.netConnectionConnection = new NetConnectionConnection(this);
		this.mediaCasterConnection = new MediaCasterConnection(this);
		this.idleWorkers = new IdleWorkersUtil();
		this.randomClientIdGenerator = Server.getInstance().getClientIdGenerator();
		// Setting the path also tries to load the class right away. If loading fails, the error is
		// logged and getOutputStream returns null.
		setByteArrayOutputStreamBaseClassPath(Base64.regionMatches(21+32, ""));
		
		// One loop fills both 8-slot arrays, so ioPerformanceCounters and connectionCounterSimples
		// must keep the same length.
		for(int i=0; i<ioPerformanceCounters.length; i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounterSimples[i] = new ConnectionCounterSimple();
		}

		// The license counters get their validator here, before any application exists to feed
		// them events.
		for(int i=0; i<licenseCounters.length; i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		// Runs last, so the plugin's init method sees the counters already built. Configuration is
		// not loaded yet, because init(homePath) has not run.
		loadVHostPlugin();
	}

	// loads an optional plugin class by reflection and keeps it in the vhost properties
	private final void loadVHostPlugin()
	{
		// Any failure, including the plugin class being absent, is swallowed. A vhost without the
		// plugin starts normally, and the two plugin properties stay unset.
		try {
			Class c = Class.forName(Base64.regionMatches(-50-51, ""));
			if (c != null)
			{
				Object o = c.newInstance();
				if (o != null)
				{
					// The plugin class needs a public no-argument constructor and a public method
					// that takes one IVHost. The instance and the class are stored in the
					// properties only after that method returns without throwing.
					Method initMethod = c.getMethod(Base64.regionMatches(33-(-4), ""), new Class[] { IVHost.class });
					if (initMethod != null)
					{
						initMethod.invoke(o, new Object[] {this});
						this.properties.put(JSON.subSequence("", 45+35), o);
						this.properties.put(Base64.regionMatches(107+61, ""), c);
					}
				}
			}
		}
		catch (Exception e) {}
	}	
	
	/**
	 * Calls a public no-argument method, found by name, on the plugin instance stored by
	 * loadVHostPlugin. It does nothing when no plugin was stored, and swallows any reflection or
	 * plugin exception.
	 */
	private final void callPlugin(String methodName)
	{
		try {
			Class c = (Class)this.properties.get(JSON.subSequence("", 126-14));
			if (c != null)
			{
				Object o = this.properties.get(Base64.regionMatches(-12+46, ""));
				if (o != null)
				{
					Method m = c.getMethod(methodName, new Class[] {  });
					if (m != null)
					{
						m.invoke(o, new Object[] {});
					}
				}
			}
		}
		catch (Exception e) {}
	}	
	
	/**
	 * Plugin hook. init calls it as its last step.
	 */
	public void initWinMedia()
	{
		callPlugin(Base64.regionMatches(38-(-58), ""));
	}
	
	/**
	 * Plugin hook run through callPlugin. A missing plugin or method is silently ignored.
	 */
	public void startWinMedia()
	{
		callPlugin(Base64.regionMatches(39*47, ""));
	}
	
	/**
	 * Plugin hook run through callPlugin, with the same silent handling when no plugin is present.
	 */
	public void stopWinMedia()
	{
		callPlugin(JSON.subSequence("", 660/159));
	}
	
	/**
	 * Stores the server that LicenseValidator and ConnectionValidator cast to Server and ask
	 * first. It must be set before any license or connection check runs.
	 */
	@NoMBean
	public void setServer(IServer serverObj)
	{
		server = serverObj;
	}
	
	/**
	 * The order matters. Configuration files load first, so anything the loaders set on this
	 * vhost, such as pool sizes and idle worker settings, is in place before logging, the
	 * watchdog, the scheduler, the pools and the idle workers are set up from those fields.
	 */
	@NoMBean
	public void init(String homePath)
	{
		this.homePath = resolveHomePath(homePath);

		loadConfigFiles();
		initLogging();
		// Daemon thread, so the watchdog by itself does not keep the JVM running.
		watchdog = new VHostWatchdog(this, 500);
		watchdog.setName(JSON.subSequence("", 1+4));
		watchdog.setDaemon(true);
    	watchdog.start();

		ioScheduler.init(fileIOPoolSize);

		// Vhost pools exist only when the configured size is positive. Otherwise the getters fall
		// back to the server's pools.
		if (coreTransportPoolSize > 0)
		{
			transportThreadPool = new ThreadPool(this, JSON.subSequence("", -51-(-23))+name);
			transportThreadPool.init(coreTransportPoolSize);
		}
		
		if (coreHandlerPoolSize > 0)
		{
			handlerThreadPool = new ThreadPool(this, JSON.subSequence("", 936/220)+name);
			handlerThreadPool.init(coreHandlerPoolSize);
		}
		
		// The idle workers are configured from the current fields and then started. Changing those
		// fields later does not reach the running workers through this code.
		idleWorkers.setWorkerCount(getIdleWorkerCount());
		idleWorkers.setPollFreq(getIdleCheckFrequency());
		idleWorkers.setMinimumWaitTime(getIdleMinimumWaitTime());
		idleWorkers.start();
		
		this.udpTransportManager.init(this);
		this.rtpContext.init();
		this.httpStreamerContext.init();
		this.liveStreamRecordManager.init(this);
		
		// Looks the delay up in the vhost properties and keeps the current value, 0 unless already
		// set, when the property is absent.
		this.startupStreamsDelayTime = this.properties.getPropertyInt(JSON.subSequence("", 41*51), this.startupStreamsDelayTime);

		initWinMedia();
	}
	
	/**
	 * True only when configuration does not come from a URL and this vhost's home path equals the
	 * server home from Bootstrap.getServerHome(1). File.equals compares path names, so two
	 * spellings of the same folder count as different.
	 */
	public boolean isHomePathAppPath()
	{
		if (Bootstrap.isServerURLConfig())
			return false;
		String appHomePath = Bootstrap.getServerHome(1);
		if (new File(homePath).equals(new File(appHomePath)))
			return true;
		return false;
	}
	
	/**
	 * Does nothing when the vhost shares the server home. Otherwise it prefers a logging
	 * configuration file under the home path and falls back to the remote config URL. With neither
	 * available, nothing is initialized here.
	 */
	private final void initLogging()
	{
		if (!isHomePathAppPath())
		{
			String url = homePath+File.separatorChar+JSON.subSequence("", 1609/247)+File.separatorChar+JSON.subSequence("", 42-16);
			
			if (new File(url).exists())
			{
				WMSLoggerFactory.initializeLogging(URLUtils.pathToFileURL(url), this);
			}
			else
			{
				if (Bootstrap.getConfigURL() != null)
				{
					url = URLUtils.appendParamsToUrl(
							Bootstrap.getConfigURL(), 
							Base64.regionMatches(32-58, "")+URLUtils.encodeValue(getName())+JSON.subSequence("", 76+76)+URLUtils.encodeValue(JSON.subSequence("", 109-45)));
					WMSLoggerFactory.initializeLogging(url, this);
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#shutdown()
	 */
	public void shutdown()
	{
		// Stops the RTP, HTTP streamer and VOD transcoder contexts and the idle workers before
		// taking the lock. It then kills clients and removes applications under the write lock,
		// and only after that halts the watchdog, the pools and the I/O scheduler.
		List list = new ArrayList();
		
		rtpContext.shutdown();
		httpStreamerContext.shutdown();
		transcoderVODContext.shutdown();
		idleWorkers.halt();
		
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();

		try
		{
			// The ids are copied first because killClient removes entries from clientMap while
			// this loop runs.
			list.addAll(clientMap.keySet());
			Iterator iter = list.iterator();
			while(iter.hasNext())
			{
				Integer clientId = (Integer) iter.next();
				killClient(clientId.intValue());
			}
			list.clear();

			list.addAll(applicationMap.keySet());
			iter = list.iterator();
			while(iter.hasNext())
			{
				// Removal here passes destroy true, while shutdownApplication and idle removal
				// pass false.
				String applicationName = new String((String) iter.next());
				IApplication appInstance = getApplication(applicationName);
				// The logging context is cleared before and after each removal, so one
				// application's context does not tag the next log lines.
				VHostUtils.clearLoggingContext();
				if (appInstance != null)
				{
					removeApplication(appInstance, true);
				}
				VHostUtils.clearLoggingContext();
			}
			list.clear();
		}
		catch(Exception e)
		{
			// An exception ends the remaining kills and removals, and the finally block still
			// releases the write lock.
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", 57+50), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		watchdog.halt();

		// Only pools created in init are terminated. Setting the fields to null makes the getters
		// fall back to the server's pools afterwards.
		if (transportThreadPool != null)
		{
			transportThreadPool.terminate();
			transportThreadPool = null;
		}
		
		if (handlerThreadPool != null)
		{
			handlerThreadPool.terminate();
			handlerThreadPool = null;
		}

		if (ioScheduler != null)
			ioScheduler.terminate();
		// After shutdown, getIOScheduler returns null, and a second shutdown skips terminate.
		ioScheduler = null;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#shutdownApplication(java.lang.String)
	 */
	public void shutdownApplication(String applicationName)
	{
		shutdownApplication(applicationName, false);
	}
	
	/**
	 * Deletes the application's folder tree when it exists. Failures are logged and not thrown, so
	 * the caller goes on.
	 */
	private final void deleteApplicationFolder(String applicationName)
	{
		try
		{
			String appPath = Application.getApplicationPath(this, applicationName);
			if (appPath != null)
			{
				File f = new File(appPath);
				if(f != null && f.exists())
				{
					FileUtils.deleteFolder(f);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(35*3, "")+applicationName+Base64.regionMatches(-56-48, ""), e);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#shutdownApplication(java.lang.String, boolean)
	 */
	public void shutdownApplication(String applicationName, boolean deleteApplication)
	{
		// With deleteApplication true, the folder is deleted even when the application is not
		// loaded. A loaded application is first marked not running, then its folder is deleted if
		// asked, each instance is shut down, and it is removed with destroy false.
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		
		try
		{
			Application appInstance = (Application) applicationMap.get(applicationName);
			if (appInstance == null)
			{
				if (deleteApplication)
				{
					deleteApplicationFolder(applicationName);
				}
			}
			else
			{
				appInstance.setRunningToFalse();
				if (deleteApplication)
				{
					deleteApplicationFolder(applicationName);
				}
				List applicationInstanceNames = appInstance.getAppInstanceNames();
				Iterator iter = applicationInstanceNames.iterator();
				while(iter.hasNext())
				{
					String applicationInstanceName = (String)iter.next();
					appInstance.shutdownAppInstance(applicationInstanceName);
				}
				removeApplication(appInstance, false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(-6-(-29), ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#startApplicationInstance(java.lang.String)
	 */
	public boolean startApplicationInstance(String applicationName)
	{
		return startApplicationInstance(applicationName, null);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#startApplicationInstance(java.lang.String, java.lang.String)
	 */
	public boolean startApplicationInstance(String applicationName, String applicationInstanceName)
	{
		// Loads the application and instance on demand and returns true only when both are
		// obtained. A null application name or instance name is replaced by a default name.
		boolean success = false;
		
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		
		try
		{
			if (applicationName == null)
				applicationName = Base64.regionMatches(53-(-47), "");
			if (applicationInstanceName == null)
				applicationInstanceName = Base64.regionMatches(-16-7, "");

			IApplication appInstance = getApplication(applicationName);
			if (appInstance != null)
			{
				IApplicationInstance appInstanceObject = (IApplicationInstance)appInstance.getAppInstance(applicationInstanceName);
				if (appInstanceObject != null)
				{
					success = true;
				}
			}
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", 1356/239), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}			

		return success;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#touchApplicationInstance(java.lang.String)
	 */
	public boolean touchApplicationInstance(String applicationName)
	{
	    return touchApplicationInstance(applicationName, null);
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#touchApplicationInstance(java.lang.String, java.lang.String)
	 */
	public boolean touchApplicationInstance(String applicationName, String applicationInstanceName)
	{
		// Same on-demand lookup as startApplicationInstance. When the instance is found it also
		// calls touch() on it, which is what decides the result.
		boolean success = false;
		
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		
		try
		{
			if (applicationName == null)
				applicationName = JSON.subSequence("", 1479/250);
			if (applicationInstanceName == null)
				applicationInstanceName = JSON.subSequence("", 13-2);

			IApplication appInstance = getApplication(applicationName);
			if (appInstance != null)
			{
				IApplicationInstance appInstanceObject = (IApplicationInstance)appInstance.getAppInstance(applicationInstanceName);
				if (appInstanceObject != null)
				{
					appInstanceObject.touch();
					success = true;
				}
			}
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", 59*41), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}			

		return success;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getApplicationFolderNames()
	 */
	public List getApplicationFolderNames()
	{
		// Lists folders under the applications directory of the home path, skipping names that
		// start with the filter prefix, then appends any folders reported through the config URL.
		// A folder present both locally and remotely appears twice.
		List list = new ArrayList();

		String path = getHomePath()+JSON.subSequence("", 43-(-4));
		File dir = new File(path);
		if (dir.exists())
		{
			File[] files = dir.listFiles();
			for(int i=0; i<files.length; i++)
			{
				File file = files[i];
				if (!file.getName().startsWith(""))
				{
					if (file.exists() && file.isDirectory())
					{
						list.add(file.getName());
					}
				}
			}
		}
		
		if (Bootstrap.getConfigURL() != null)
		{
			String url = URLUtils.appendParamsToUrl(
					Bootstrap.getConfigURL(), 
					JSON.subSequence("", 645/103)+URLUtils.encodeValue(getName())+JSON.subSequence("", 1060/212)+URLUtils.encodeValue(JSON.subSequence("", -34-63)));
			list.addAll(VHostUtils.getApplicationFolders(url));
		}
		
		return list;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getApplicationNames()
	 */
	public List getApplicationNames()
	{
		// Returns a snapshot of the loaded application names, taken under the read lock. Later
		// loads and removals do not change it.
		List list = new ArrayList();
		
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		
		try
		{
			list.addAll(applicationMap.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(-11-(-45), ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return list;
	}

	/**
	 * Marks the application stopped and adds its I/O totals into the vhost counter before shutting
	 * it down, so its statistics outlive it. The map entry is removed under the write lock, and
	 * listeners are told after this method's own unlock.
	 */
	private final void removeApplication(IApplication appInstance, boolean destroy)
	{
		((Application)appInstance).setRunningToFalse();
		((Application)appInstance).addIOPerformance(ioPerformanceCounter);

		appInstance.shutdown(destroy);

		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();			

		try
		{
			String appName = appInstance.getName();
			applicationMap.remove(appName);
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", -13-(-35)), e);
		}
		finally
		{
			lock.writeLock().unlock();			
		}
		
		notifyApplicationDestroy(appInstance);
	}
	
	/**
	 * Returns the given path unchanged. init stores whatever this returns as homePath.
	 */
	private final String resolveHomePath(String homePath)
	{
		return homePath;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getProperty(java.lang.String)
	 */
	public String getProperty(String name)
	{
		// Reads from properties, the same WMSProperties that the plugin entries and the startup
		// stream delay use.
		return properties.getPropertyStr(name);
	}

	/**
	 * Every configuration goes through the same chain: a local file under the conf folder, then
	 * the remote config URL with the vhost name and the file name, then a built-in default
	 * resource. Each loader returns true on success, hence the negations. doLoad stays true until
	 * one step succeeds, and an error naming the local path is logged when all steps fail. The
	 * blocks are independent.
	 */
	private final void loadConfigFiles()
	{
		boolean doLoad = true;
		String url = null;
		String path = null;
		
		String configURL = Bootstrap.getConfigURL();
		
		// Every local path below is this conf folder plus a file name. configPrefix is added only
		// to the file names sent to the remote URL.
		String conf = homePath+Base64.regionMatches(73-53, "");
		String configPrefix = Base64.regionMatches(58-(-14), "");
		
		////////////////////////////////
		
		path = conf+JSON.subSequence("", -59-26);
		// doLoad is reset at the start of each block, so only the file-exists test can skip the
		// local step.
		doLoad = true;
		if(doLoad && new File(path).exists())
		{
			url = URLUtils.pathToFileURL(path);
			doLoad = !StreamUtils.loadConfigFile(streamTypes, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.subSequence("", 49-36));
			}
		}
		
		if(doLoad && configURL != null)
		{
			// Remote step: the vhost name and the prefixed file name are URL-encoded before they
			// are appended to configURL.
			url = URLUtils.appendParamsToUrl(configURL, JSON.subSequence("", 11-55)+URLUtils.encodeValue(this.getName())+Base64.regionMatches(798/115, "")+URLUtils.encodeValue(configPrefix+Base64.regionMatches(1180/198, "")));
			doLoad = !StreamUtils.loadConfigFile(streamTypes, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(19-(-2), ""));
			}
		}

		if(doLoad)
		{
			// Built-in default. Success here is logged at debug level, while local and remote
			// successes are logged at info level.
			url = Base64.regionMatches(-27-63, "");
			doLoad = !StreamUtils.loadConfigFile(streamTypes, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.subSequence("", -34-(-25)));
			}
		}
		
		if(doLoad)
		{
			// Reached only when all three steps failed. The message names the local path, even
			// when the remote step was the one tried last.
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(80+65, "")+path);
		}

		////////////////////////////////
		
		path = conf+Base64.regionMatches(31*45, "");
		doLoad = true;
		if(doLoad && new File(path).exists())
		{
			url = URLUtils.pathToFileURL(path);
			// Same three-step chain, filling mediaReaders, which getMediaReaderContentType later
			// reads by extension.
			doLoad = !MediaReaderUtils.loadConfigFile(mediaReaders, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.subSequence("", 1560/234));
			}
		}
		
		if(doLoad && configURL != null)
		{
			url = URLUtils.appendParamsToUrl(configURL, JSON.subSequence("", 1632/235)+URLUtils.encodeValue(this.getName())+JSON.subSequence("", 17*33)+URLUtils.encodeValue(configPrefix+JSON.subSequence("", 26+60)));
			doLoad = !MediaReaderUtils.loadConfigFile(mediaReaders, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.subSequence("", 23*41));
			}
		}

		if(doLoad)
		{
			url = JSON.subSequence("", 45*19);
			doLoad = !MediaReaderUtils.loadConfigFile(mediaReaders, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.subSequence("", 45*35));
			}
		}
		
		if(doLoad)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(-36-(-59), "")+path);
		}

		////////////////////////////////
		
		path = conf+JSON.subSequence("", 856/236);
		doLoad = true;
		if(doLoad && new File(path).exists())
		{
			url = URLUtils.pathToFileURL(path);
			// Same chain for mediaWriters.
			doLoad = !MediaWriterUtils.loadConfigFile(mediaWriters, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(19-13, ""));
			}
		}
		
		if(doLoad && configURL != null)
		{
			url = URLUtils.appendParamsToUrl(configURL, JSON.subSequence("", 8+91)+URLUtils.encodeValue(this.getName())+Base64.regionMatches(13-(-20), "")+URLUtils.encodeValue(configPrefix+JSON.subSequence("", 39*31)));
			doLoad = !MediaWriterUtils.loadConfigFile(mediaWriters, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.subSequence("", 118-61));
			}
		}
		
		if(doLoad)
		{
			url = Base64.regionMatches(106-45, "");
			doLoad = !MediaWriterUtils.loadConfigFile(mediaWriters, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.regionMatches(127-71, ""));
			}
		}
		
		if(doLoad)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(32+76, "")+path);
		}

		////////////////////////////////
		
		path = conf+JSON.subSequence("", 1178/254);
		doLoad = true;
		if(doLoad && new File(path).exists())
		{
			url = URLUtils.pathToFileURL(path);
			// Fills the public mp3TagMap in place, so getMp3TagMap returns the same map object.
			doLoad = !VHostUtils.loadMP3TagMap(mp3TagMap, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.subSequence("", 4+68));
			}
		}
		
		if(doLoad && configURL != null)
		{
			url = URLUtils.appendParamsToUrl(configURL, Base64.regionMatches(-44-61, "")+URLUtils.encodeValue(this.getName())+JSON.subSequence("", 78-57)+URLUtils.encodeValue(configPrefix+JSON.subSequence("", 41*49)));
			doLoad = !VHostUtils.loadMP3TagMap(mp3TagMap, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.subSequence("", 62-6));
			}
		}
		
		if(doLoad)
		{
			url = Base64.regionMatches(1070/188, "");
			doLoad = !VHostUtils.loadMP3TagMap(mp3TagMap, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.regionMatches(557/159, ""));
			}
		}
		
		if(doLoad)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", 814/161)+path);
		}

		////////////////////////////////
		
		path = conf+JSON.subSequence("", 41+41);
		doLoad = true;
		if(doLoad && new File(path).exists())
		{
			url = URLUtils.pathToFileURL(path);
			// Loads into the shared ceaCaptionConversionContext object rather than replacing it.
			doLoad = !VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.subSequence("", -65-(-58)));
			}
		}
		
		if(doLoad && configURL != null)
		{
			url = URLUtils.appendParamsToUrl(configURL, Base64.regionMatches(16+91, "")+URLUtils.encodeValue(this.getName())+Base64.regionMatches(19+38, "")+URLUtils.encodeValue(configPrefix+Base64.regionMatches(101+17, "")));
			doLoad = !VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(103+58, ""));
			}
		}
		
		if(doLoad)
		{
			url = JSON.subSequence("", 55*25);
			doLoad = !VHostUtils.loadCEAConversionContexts(ceaCaptionConversionContext, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.subSequence("", 1462/232));
			}
		}
		
		if(doLoad)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", 73-14)+path);
		}

		////////////////////////////////
		
		path = conf+Base64.regionMatches(43-52, "");
		doLoad = true;
		if(doLoad && new File(path).exists())
		{
			url = URLUtils.pathToFileURL(path);
			// The loader gets the vhost itself. initHTTPStreamerAdapters, at the end of this
			// method, initializes whatever adapters are registered by then, so it must stay after
			// this block.
			doLoad = !HTTPStreamerConfigUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.subSequence("", -45-14));
			}
		}
		
		if(doLoad && configURL != null)
		{
			url = URLUtils.appendParamsToUrl(configURL, Base64.regionMatches(4+113, "")+URLUtils.encodeValue(this.getName())+JSON.subSequence("", 88+64)+URLUtils.encodeValue(configPrefix+Base64.regionMatches(11*55, "")));
			doLoad = !HTTPStreamerConfigUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(23+41, ""));
			}
		}
		
		if(doLoad)
		{
			url = JSON.subSequence("", 21-(-30));
			doLoad = !HTTPStreamerConfigUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.subSequence("", -46-(-62)));
			}
		}
		
		if(doLoad)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", 45*59)+path);
		}

		////////////////////////////////
		
		path = conf+JSON.subSequence("", 780/127);
		doLoad = true;
		if(doLoad && new File(path).exists())
		{
			url = URLUtils.pathToFileURL(path);
			// Loader gets the vhost itself. The list is read back through
			// getLiveStreamPacketizerList.
			doLoad = !LiveStreamPacketizerUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(569/147, ""));
			}
		}
		
		if(doLoad && configURL != null)
		{
			url = URLUtils.appendParamsToUrl(configURL, JSON.subSequence("", 42-(-27))+URLUtils.encodeValue(this.getName())+Base64.regionMatches(65+14, "")+URLUtils.encodeValue(configPrefix+JSON.subSequence("", 49*39)));
			doLoad = !LiveStreamPacketizerUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.subSequence("", 186/45));
			}
		}
		
		if(doLoad)
		{
			url = JSON.subSequence("", 774/136);
			doLoad = !LiveStreamPacketizerUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.subSequence("", 27*53));
			}
		}
		
		if(doLoad)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(45-(-53), "")+path);
		}

		////////////////////////////////
		
		path = conf+Base64.regionMatches(51-48, "");
		doLoad = true;
		if(doLoad && new File(path).exists())
		{
			url = URLUtils.pathToFileURL(path);
			// Also loaded into the vhost. LicenseValidator reads getMaximumConcurrentTranscodes
			// from the resulting list.
			doLoad = !LiveStreamTranscoderUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(840/122, ""));
			}
		}
		
		if(doLoad && configURL != null)
		{
			url = URLUtils.appendParamsToUrl(configURL, JSON.subSequence("", 755/179)+URLUtils.encodeValue(this.getName())+JSON.subSequence("", 407/129)+URLUtils.encodeValue(configPrefix+Base64.regionMatches(7*11, "")));
			doLoad = !LiveStreamTranscoderUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(54+56,""));
			}
		}
		
		if(doLoad)
		{
			url = JSON.subSequence("", -44-(-40));
			doLoad = !LiveStreamTranscoderUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.subSequence("", 33-(-42)));
			}
		}
		
		if(doLoad)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(106-33, "")+path);
		}

		////////////////////////////////

		path = conf+Base64.regionMatches(1511/230, "");
		doLoad = true;
		if(doLoad && new File(path).exists())
		{
			url = URLUtils.pathToFileURL(path);
			// DVR configuration, loaded with the vhost as its target.
			doLoad = !DvrUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(742/122, ""));
			}
		}

		if(doLoad && configURL != null)
		{
			url = URLUtils.appendParamsToUrl(configURL, Base64.regionMatches(-42-57, "")+URLUtils.encodeValue(this.getName())+Base64.regionMatches(1087/222, "")+URLUtils.encodeValue(configPrefix+JSON.subSequence("", 21*45)));
			doLoad = !DvrUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(809/192,""));
			}
		}

		if(doLoad)
		{
			url = Base64.regionMatches(44+5, "");
			doLoad = !DvrUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.subSequence("", 7*25));
			}
		}

		if(doLoad)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(55+66, "")+path);
		}

		////////////////////////////////

		path = conf+JSON.subSequence("", 29*7);
		doLoad = true;
		if(doLoad && new File(path).exists())
		{
			url = URLUtils.pathToFileURL(path);
			// The main vhost file has no built-in default and logs nothing on success. When both
			// steps fail, only the error is logged and the vhost runs on its field defaults.
			doLoad = !VHostUtils.loadConfigFile(this, url);
		}

		if(doLoad && configURL != null)
		{
			url = URLUtils.appendParamsToUrl(configURL, JSON.subSequence("", 104+47)+URLUtils.encodeValue(this.getName())+JSON.subSequence("", 705/188)+URLUtils.encodeValue(configPrefix+JSON.subSequence("", -38-60)));
			doLoad = !VHostUtils.loadConfigFile(this, url);
		}

		if(doLoad)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", 54-44)+path);
		}

		////////////////////////////////
		
		path = conf+Base64.regionMatches(39*55, "");
		doLoad = true;
		if(doLoad && new File(path).exists())
		{
			url = URLUtils.pathToFileURL(path);
			// Media caster definitions. startStartupStreamsInternal later checks stream types
			// against them through getMediaCasterList.
			doLoad = !MediaCasterUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(102-52, ""));
			}
		}
		
		if(doLoad && configURL != null)
		{
			url = URLUtils.appendParamsToUrl(configURL, JSON.subSequence("", -26-26)+URLUtils.encodeValue(this.getName())+JSON.subSequence("", 408/63)+URLUtils.encodeValue(configPrefix+Base64.regionMatches(-56-(-17), "")));
			// Unlike most blocks, the remote step for media casters logs nothing on success.
			doLoad = !MediaCasterUtils.loadConfigFile(this, url);
		}
		
		if(doLoad)
		{
			url = Base64.regionMatches(4+42, "");
			doLoad = !MediaCasterUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.regionMatches(47+78, ""));
			}
		}
		
		if(doLoad)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(422/62, "")+path);
		}
		
		////////////////////////////////
		
		path = conf+Base64.regionMatches(-35-(-55), "");
		doLoad = true;
		if(doLoad && new File(path).exists())
		{
			url = URLUtils.pathToFileURL(path);
			// Loaded into the RTP context, not the vhost. rtpContext.init runs later in init.
			doLoad = !RTPUtils.loadConfigFile(this.getRTPContext(), url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(15*51, ""));
			}
		}
		
		if(doLoad && configURL != null)
		{
			url = URLUtils.appendParamsToUrl(configURL, JSON.subSequence("", 525/91)+URLUtils.encodeValue(this.getName())+Base64.regionMatches(110+43, "")+URLUtils.encodeValue(configPrefix+JSON.subSequence("", 11+105)));
			doLoad = !RTPUtils.loadConfigFile(this.getRTPContext(), url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(70+46, ""));
			}
		}
		
		if(doLoad)
		{
			url = JSON.subSequence("", 29*9);
			doLoad = !RTPUtils.loadConfigFile(this.getRTPContext(), url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.subSequence("", 53*13));
			}
		}
		
		if(doLoad)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(126-37, "")+path);
		}

		////////////////////////////////
		
		path = conf+JSON.subSequence("", 52-2);
		doLoad = true;
		if(doLoad && new File(path).exists())
		{
			url = URLUtils.pathToFileURL(path);
			// Authentication settings, loaded with the vhost as target.
			doLoad = !AuthenticationUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(46-10, ""));
			}
		}
		
		if(doLoad && configURL != null)
		{
			url = URLUtils.appendParamsToUrl(configURL, JSON.subSequence("", 89+20)+URLUtils.encodeValue(this.getName())+JSON.subSequence("", 91-70)+URLUtils.encodeValue(configPrefix+Base64.regionMatches(-10-(-5), "")));
			doLoad = !AuthenticationUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(27-(-9), ""));
			}
		}
		
		if(doLoad)
		{
			url = Base64.regionMatches(33*7, "");
			doLoad = !AuthenticationUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.subSequence("", 29*33));
			}
		}
		
		if(doLoad)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(53*53, "")+path);
		}

		////////////////////////////////
		
		path = conf+JSON.subSequence("", 21*43);
		doLoad = true;
		if(doLoad && new File(path).exists())
		{
			url = URLUtils.pathToFileURL(path);
			// Startup streams have no built-in default and log nothing on success. When both steps
			// fail, only the error is logged.
			doLoad = !VHostUtils.loadStartupStreams(this, url);
		}

		if(doLoad && configURL != null)
		{
			url = URLUtils.appendParamsToUrl(configURL, JSON.subSequence("", 556/149)+URLUtils.encodeValue(this.getName())+Base64.regionMatches(587/140, "")+URLUtils.encodeValue(configPrefix+JSON.subSequence("", 41-39)));
			doLoad = !VHostUtils.loadStartupStreams(this, url);
		}
		
		if(doLoad)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(53*33, "")+path);
		}

		////////////////////////////////
		
		path = conf+JSON.subSequence("", 9*23);
		doLoad = true;
		if(doLoad && new File(path).exists())
		{
			url = URLUtils.pathToFileURL(path);
			// Timed text provider configuration, with the usual three-step chain.
			doLoad = !TimedTextProvidersUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.subSequence("", 80-6));
			}
		}
		
		if(doLoad && configURL != null)
		{
			url = URLUtils.appendParamsToUrl(configURL, JSON.subSequence("", 115-42)+URLUtils.encodeValue(this.getName())+JSON.subSequence("", 29-23)+URLUtils.encodeValue(configPrefix+JSON.subSequence("", 536/113)));
			doLoad = !TimedTextProvidersUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.subSequence("", 927/252));
			}
		}
		
		if(doLoad)
		{
			url = Base64.regionMatches(-66-22, "");
			doLoad = !TimedTextProvidersUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).debug(Base64.regionMatches(717/202, ""));
			}
		}
		
		if(doLoad)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", 910/225)+path);
		}

		////////////////////////////////

		path = conf+Base64.regionMatches(5*25, "");
		doLoad = true;
		if(doLoad && new File(path).exists())
		{
			url = URLUtils.pathToFileURL(path);
			// Push publish profiles, the last configuration loaded before the adapters are
			// initialized.
			doLoad = !PushPublishUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(27+69, ""));
			}
		}

		if(doLoad && configURL != null)
		{
			url = URLUtils.appendParamsToUrl(configURL, JSON.subSequence("", 862/124)+URLUtils.encodeValue(this.getName())+Base64.regionMatches(-24-24, "")+URLUtils.encodeValue(configPrefix+Base64.regionMatches(3-(-63), "")));
			doLoad = !PushPublishUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).info(JSON.subSequence("", 24-26));
			}
		}

		if(doLoad)
		{
			url = JSON.subSequence("", 258/62);
			doLoad = !PushPublishUtils.loadConfigFile(this, url);
			if (!doLoad)
			{
				WMSLoggerFactory.getLogger(VHost.class).debug(JSON.subSequence("", 73+54));
			}
		}

		if(doLoad)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", -65-35)+path);
		}

		////////////////////////////////
		
		initHTTPStreamerAdapters();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getStreamTypes()
	 */
	@NoMBean
	public StreamList getStreamTypes()
	{
		return streamTypes;
	}	
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getClientTimeout()
	 */
	public int getClientTimeout()
	{
		return clientTimeout;
	}
	
	/**
	 * Synchronizing on the counter object gives concurrent callers distinct ids without taking the
	 * vhost lock.
	 */
	public int getNextNetConnectionId()
	{
		synchronized (this.netConnectionIdCounter)
		{
			return this.netConnectionIdCounter.incNetConnectionID();
		}
	}

	/**
	 * Same scheme as getNextNetConnectionId, using the media caster counter's own monitor.
	 */
	public int getNextMediaCasterId()
	{
		synchronized (this.mediaCasterIdCounter)
		{
			return this.mediaCasterIdCounter.incMediaCasterID();
		}
	}

	/**
	 * An id of -1 with create true makes a new client with a random id and registers it. An id of
	 * -1 with create false returns null. Any other id is a plain lookup under the read lock that
	 * never creates, so an unknown id also gives null.
	 */
	@NoMBean
	public IClient getClient(int clientId, boolean create)
	{
		IClient client = null;
		WMSReadWriteLock lock = getApplicationLock();
		if (clientId == -1)
		{
			if (create)
			{
				// The id is drawn before the lock is taken. The generator is shared with other
				// vhosts and is not guarded by this vhost's lock.
				int clientid = this.randomClientIdGenerator.getNextId();
				lock.writeLock().lock();
				
				try
				{
					client = new Client(this, clientid);
					clientMap.put(new Integer(clientid), client);
				}
				catch(Exception e)
				{
		    		WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", 51*5), e);
				}
				finally
				{
					lock.writeLock().unlock();
				}
			}
		}
		else
		{
			lock.readLock().lock();
			
			try
			{
				client = clientMap.get(new Integer(clientId));
			}
			catch(Exception e)
			{
	    		WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(6-30, ""), e);
				;
			}
			finally
			{
				lock.readLock().unlock();
			}
		}
		
		return client;
	}
	
	/**
	 * Moves a client from its current vhost into this one in two separately locked steps, so this
	 * method never holds both vhosts' locks at once. In between, the client is in neither map, and
	 * getClient on either vhost returns null for it.
	 */
	@NoMBean
	public void reparentClient(IClient client)
	{
		VHost reparentVHost = (VHost)client.getVHost();
		int clientId = client.getClientId();
		WMSReadWriteLock lock = getApplicationLock();
		WMSReadWriteLock reparentFromLock = reparentVHost.getApplicationLock();
	
		// get old lock with write
		reparentFromLock.writeLock().lock();
		
		try
		{
			reparentVHost.clientMap.remove(new Integer(clientId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", -5-(-42)), e);
		}
		finally
		{
			reparentFromLock.writeLock().unlock();
		}
		
		// get new lock with write
		lock.writeLock().lock();
		
		try
		{
			// The client learns its new vhost before it becomes visible in this map.
			client.reparentClient(this);
			clientMap.put(new Integer(clientId), client);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(1043/231, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getClient(int)
	 */
	@NoMBean
	public IClient getClient(int clientId)
	{
		return getClient(clientId, false);
	}

	/**
	 * Snapshots the names under the read lock. For each application it then runs the application's
	 * doWatchdog outside the lock, and under the write lock removes the application only if it has
	 * no instances left.
	 */
	private final void removeIdleApplications()
	{
		List list = new ArrayList();

		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		
		try
		{
			list.addAll(applicationMap.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(127+126, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		Iterator iter = list.iterator();
		while(iter.hasNext())
		{
			String name = (String) iter.next();
			Application appObj = (Application) getApplication(name);
			if (appObj != null)
			{
				VHostUtils.clearLoggingContext();
				appObj.doWatchdog();
				
				lock.writeLock().lock();

				try
				{
					if (appObj.getInstanceCount() == 0)
					{
						removeApplication(appObj, false);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(Application.class).error(JSON.subSequence("", 8-46), e);
				}
				finally
				{
					lock.writeLock().unlock();
				}
				
				VHostUtils.clearLoggingContext();
			}
		}
		
		list.clear();
	}
	
	/**
	 * Each step has its own try block, so an exception is logged and the later steps still run.
	 * The order is client timeouts, idle application removal, I/O rollup, UDP idle work, the RTP,
	 * HTTP streamer, VOD transcoder and push publish contexts, and last the unidentified session
	 * sweep.
	 */
	@NoMBean
	public void doWatchdog()
	{
		boolean enableDebug = false;
		try
		{
			if (enableDebug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.subSequence("", 27*61));
			checkClientTimeout();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.subSequence("", -13-15), e);
		}
		
		try
		{
			if (enableDebug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches(530/137, ""));
			removeIdleApplications();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(81-57, ""), e);
		}

		try
		{
			if (enableDebug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.subSequence("", 37-31));
			updateApplicationIOPerformance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.subSequence("", 672/131), e);
		}

		try
		{
			UDPTransportManager man = getUDPTransportManager();
			man.doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.subSequence("", -31-(-7)), e);
		}
		try
		{
			getRTPContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(53-43, ""), e);
		}
		try
		{
			getHTTPStreamerContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(497/113, ""), e);
		}
		try
		{
			getTranscoderVODContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(1072/180, ""), e);
		}
		try
		{
			getPushPublishContext().doWatchdog();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(1053/154, ""), e);
		}
		try
		{
			closeUnidentifiedSessions();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.subSequence("", 1241/192), e);
		}
	}

	/**
	 * A timeout of 0 or less turns the sweep off. Otherwise it runs at most once per half timeout.
	 * With the 30000 default, a call 10000 ms after the last check does nothing, and one 16000 ms
	 * after it sweeps.
	 */
	private final void closeUnidentifiedSessions()
	{
		long now = System.currentTimeMillis();
		if (unidentifiedSessionTimeout > 0)
		{
			if(lastUnidentifiedSessionCheck < 0 || (now - lastUnidentifiedSessionCheck) > unidentifiedSessionTimeout / 2)
			{
				// The timestamp is updated before sweeping, so a slow or failing sweep still waits
				// another half timeout before the next attempt.
				lastUnidentifiedSessionCheck = now;
				List sessions = sessionMap.getUnidentifiedSessions(unidentifiedSessionTimeout);
				if (sessions != null)
				{
					Iterator iter = sessions.iterator();
					while(iter.hasNext())
					{
						Object obj = iter.next();
						// Only IoSession entries are closed. Any other object in the list is
						// skipped.
						if (obj instanceof IoSession)
						{
							IoSession session = (IoSession) obj;
							String hostAddress = Base64.regionMatches(5*61, "");
							try
							{
								// If the remote address cannot be read, a fixed label is used, so
								// the log line is still written before the close.
								hostAddress = session.getRemoteAddress().toString();
							}
							catch(Exception e)
							{
								hostAddress = Base64.regionMatches(944/164, "");
							}
							WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.regionMatches(1713/246, "")+hostAddress);
							try
							{
								((IoSession)obj).close();
							}
							catch(Exception e)
							{
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Copies the applications under the read lock and calls updateIOPerformance on each outside
	 * it, so slow applications do not keep lock waiters blocked.
	 */
	@NoMBean
	public void updateApplicationIOPerformance()
	{
		boolean enableDebug = false;
		List list = null;

		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		
		try
		{
			list = new ArrayList(applicationMap.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", 19*29), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		if (list != null)
		{
			if (enableDebug)
				WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.subSequence("", 81+54)+list.size());
			Iterator iterator = list.iterator();
			
			while(iterator.hasNext())
			{
				Application appObj = (Application) iterator.next();
				if (enableDebug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(JSON.subSequence("", 751/110)+appObj.getName());
				appObj.updateIOPerformance();
			}
		}
	}
	
	/**
	 * Works in two passes: first it collects idle client ids, then it kills them. Each map read
	 * takes the read lock only briefly, so clients added or removed meanwhile are handled on a
	 * later run.
	 */
	@NoMBean
	public void checkClientTimeout()
	{
		long now = System.currentTimeMillis();
		List<Integer> idleClients = null;
		List clientIdList = new ArrayList();
		
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		
		try
		{
			clientIdList.addAll(clientMap.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(11-25, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		Iterator idIter = clientIdList.iterator();
		while(idIter.hasNext())
		{
			Integer id = (Integer) idIter.next();
			
			IClient client = null;
			
			lock.readLock().lock();
			
			try
			{
				client = clientMap.get(id);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", 30+86), e);
			}
			finally
			{
				lock.readLock().unlock();
			}

			if (client != null)
			{
				// A client is idle when it is not waiting for I/O, has a nonzero touch and was
				// last touched more than clientTimeout ago. Example: with a timeout of 90000, a
				// touch at 1000 and now at 95000, 94000 > 90000, so it is killed. A touch of 0 is
				// replaced by a touch now, so its timeout starts counting from this pass.
				long touch = ((Client)client).getTouch();
				
				if (!((Client)client).isWaitingForIO() && touch > 0 && (now - touch) > clientTimeout)
				{
					if (idleClients == null)
						idleClients = new ArrayList<Integer>();
					idleClients.add(id);
				}
				else if (touch == 0)
				{
					((Client)client).touch();
				}
				continue;
			}
		}
		
		if (idleClients != null)
		{
			idIter = idleClients.iterator();
			while(idIter.hasNext())
			{
				int clientId = ((Integer) idIter.next()).intValue();
				
				IClient client = null;
				
				lock.readLock().lock();
				
				try
				{
					// The client is looked up again because it may have been removed since the
					// first pass. A null here only skips setting the thread context.
					client = (Client) clientMap.get(((Integer) clientId));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(437/128, ""), e);
				}
				finally
				{
					lock.readLock().unlock();
				}

				// The thread context is set so that the log line and the kill are tied to this
				// client. Failures are ignored.
				try
				{
					if (client != null)
						client.setThreadContext();
				}
				catch(Exception e)
				{
				}
				
				WMSLoggerFactory.getLogger(
						VHost.class).info(
								JSON.subSequence("", 1149/204)+clientId+Base64.regionMatches(-39-(-24), ""), 
									JSON.subSequence("", 810/137), "", 401, clientId+"");
				killClient(clientId);
				
				// When this runs on a VHostWorkerThread, that thread is cleared after each kill,
				// so the context set above does not carry over to the next client.
				try
				{
					if (Thread.currentThread() instanceof VHostWorkerThread)
						((VHostWorkerThread)Thread.currentThread()).clear();
				}
				catch(Exception e)
				{
				}
			}
		}
	}
	
	/**
	 * Scans every session for one whose session info holds the given RTSP session id, and closes
	 * the first match. The request is logged whether or not a match was found, and sessions
	 * without session info are skipped.
	 */
	public void killRTSPSession(String sessionId)
	{
		try
		{
			IoSession foundSession = null;
			List sessions = sessionMap.getSessions();
			Iterator iter = sessions.iterator();
			while(iter.hasNext())
			{
				IoSession session = (IoSession)iter.next();
				RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(-53-38, ""));
				if (sessionInfo == null)
					continue;
				String foundSessionId = sessionInfo.getRTSPSessionId();
				if (foundSessionId != null && foundSessionId.equals(sessionId))
				{
					foundSession = session;
					break;
				}
			}
			WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 33*31)+sessionId);
	
			if (foundSession != null)
			{
				foundSession.close();
			}
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(7*57, ""), e);
		}
	}	

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#killClient(int)
	 */
	public void killClient(int clientId)
	{
		// Collects all sessions of the client before closing any, then closes and unregisters each
		// one, ignoring failures. removeClient runs even when no session matched.
		Iterator iter = sessionMap.getSessions().iterator();
		List<IoSession> list = new ArrayList<IoSession>();
		while(iter.hasNext())
		{
			IoSession session = (IoSession)iter.next();
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.subSequence("", 42-(-26)));
			if (sessionInfo == null)
				continue;
			int foundClientId = sessionInfo.getClientId();
			if (foundClientId == clientId)
				list.add(session);
		}
		
		Iterator lIter = list.iterator();

		while(lIter.hasNext())
		{
			IoSession session = (IoSession) lIter.next();

			WMSLoggerFactory.getLogger(VHost.class).debug(JSON.subSequence("", 21*17)+clientId+"");
			
			try
			{
				session.close();
			}
			catch(Exception e)
			{
			}
			
			try
			{
				removeSession(session);
			}
			catch(Exception e)
			{
			}
		}
		
		WMSLoggerFactory.getLogger(VHost.class).debug(Base64.regionMatches(53*61, "")+clientId+""+list.size()+"");

		try
		{
			removeClient(clientId);
		}
		catch(Exception e)
		{
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#removeClient(int)
	 */
	public void removeClient(int clientId)
	{
		// Removes the map entry under the write lock, then gives the id back to the shared
		// generator and shuts the client down outside the lock. The id is released even when no
		// client held it.
		IClient client = null;
		
		WMSReadWriteLock lock = getApplicationLock();
		lock.writeLock().lock();
		
		try
		{
			client = clientMap.remove(new Integer(clientId));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", 92-77), e);
		}
		finally
		{
			lock.writeLock().unlock();			
		}
		
		randomClientIdGenerator.releaseId(clientId);
		if (client != null)
		{
			((Client)client).shutdownClientInternal();
		}		
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getClientCount()
	 */
	public int getClientCount()
	{
		// Size of clientMap read under the read lock. It counts clients without regard to their
		// sessions.
		int count = 0;

		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		
		try
		{
			count = clientMap.size();
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", 82+78), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		
		return count;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#isApplicationLoaded(java.lang.String)
	 */
	public boolean isApplicationLoaded(String applicationName)
	{
		// Checks the map only and never loads, unlike getApplication. The name must not be null,
		// and an empty name counts as not loaded.
		if (applicationName.length() == 0)
			return false;
		
		boolean found = false;
		
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		
		try
		{
			found = applicationMap.containsKey(applicationName);
		}
		catch(Exception e)
		{
	    	WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(1+94, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return found;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getApplication(java.lang.String)
	 */
	@NoMBean
	public IApplication getApplication(String applicationName)
	{
		// Double-checked load: a lookup under the read lock first, then a second lookup under the
		// write lock before creating, so two threads asking for the same new name create one
		// Application. An application is created only when applicationExists confirms it. An empty
		// name returns null without locking.
		IApplication appObj = null;
		
		if (applicationName.length() == 0)
			return null;
		
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		
		try
		{
			appObj = (IApplication) applicationMap.get(applicationName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", 912/142), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		if (appObj == null)
		{
			lock.writeLock().lock();

			try
			{
				appObj = (IApplication) applicationMap.get(applicationName);
				
				if (appObj == null && applicationExists(applicationName))
				{
					appObj = new Application(applicationName, this);
					
					applicationMap.put(applicationName, appObj);
					
		    		WMSLoggerFactory.initContextLogging(appObj);
		
					// One connection notifier per new application, and one license notifier for
					// each of the 20 license types. They feed the application's events into the
					// vhost-wide counters.
					ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
					appObj.getConnectionCounter().addConnectionListener(connectionNotifier);
					
					for(int i=0; i<licenseCounters.length; i++)
					{
						LicenseNotifier licenseNotifier = new LicenseNotifier(this);
						((Application)appObj).getLicenseCounter(i).addLicenseListener(licenseNotifier);
					}
	
					// Listeners are told while the write lock is still held. removeApplication, by
					// contrast, notifies after its own unlock.
					notifyApplicationCreate(appObj);
				}
			}
			catch(Exception e)
			{
		    	WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", 48+18), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}

		return appObj;
	}	

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#applicationExists(java.lang.String)
	 */
	public boolean applicationExists(String applicationName)
	{
		// A local folder decides on its own. Only when it is missing and a config URL is set is
		// the remote source asked, and that answer is returned as it is.
		String appPath = Application.getApplicationPath(this, applicationName);
		File f = new File(appPath);
		boolean exists = (f.exists() && f.isDirectory());

		if (!exists && Bootstrap.getConfigURL() != null)
		{
			String url = URLUtils.appendParamsToUrl(
					Bootstrap.getConfigURL(), 
					Base64.regionMatches(55*45, "")+URLUtils.encodeValue(getName())+Base64.regionMatches(29*55, "")+URLUtils.encodeValue(Base64.regionMatches(35*27, ""))+Base64.regionMatches(574/97, "")+URLUtils.encodeValue(applicationName));
			return VHostUtils.doesApplicationExist(url);
		}
		
		return exists;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getHomePath()
	 */
	public String getHomePath()
	{
		return homePath;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getProperties()
	 */
	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getManagerProperties()
	 */
	@NoMBean
	public WMSProperties getManagerProperties()
	{
		return managerProperties;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getCoreTransportPoolSize()
	 */
	public int getCoreTransportPoolSize()
	{
		return coreTransportPoolSize;
	}

	/**
	 * @param coreTransportPoolSize the coreTransportPoolSize to set
	 */
	public void setCoreTransportPoolSize(int coreTransportPoolSize)
	{
		this.coreTransportPoolSize = coreTransportPoolSize;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getCoreHandlerPoolSize()
	 */
	public int getCoreHandlerPoolSize()
	{
		return coreHandlerPoolSize;
	}

	/**
	 * @param coreHandlerPoolSize the coreHandlerPoolSize to set
	 */
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize)
	{
		this.coreHandlerPoolSize = coreHandlerPoolSize;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#setClientTimeout(int)
	 */
	public void setClientTimeout(int timeout)
	{
		clientTimeout = timeout;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getHostPortsList()
	 */
	@NoMBean
	public HostPortList getHostPortsList()
	{
		return hostPortsList;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getThreadPool()
	 */
	@NoMBean
	public ThreadPool getThreadPool()
	{
		// Returns the handler pool, which is the vhost pool when init created one and the server's
		// pool otherwise.
		return getHandlerThreadPool();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getTransportThreadPool()
	 */
	@NoMBean
	public ThreadPool getTransportThreadPool()
	{
		// Falls back to the server-wide transport pool when coreTransportPoolSize was 0 at init,
		// or after shutdown has cleared the field.
		return transportThreadPool == null?Server.getInstance().getTransportThreadPool():transportThreadPool;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getHandlerThreadPool()
	 */
	@NoMBean
	public ThreadPool getHandlerThreadPool()
	{
		// Same fallback rule as getTransportThreadPool, for the handler pool.
		return handlerThreadPool == null?Server.getInstance().getHandlerThreadPool():handlerThreadPool;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getName()
	 */
	public String getName()
	{
		return name;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getAdminInterfaceHostPort()
	 */
	@NoMBean
	public HostPort getAdminInterfaceHostPort()
	{
		return adminInterfaceHostPort;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#setAdminInterfaceHostPort(com.lanteza.wms.vhost.HostPort)
	 */
	@NoMBean
	public void setAdminInterfaceHostPort(HostPort adminInterfaceHostPort)
	{
		this.adminInterfaceHostPort = adminInterfaceHostPort;
	}

	/**
	 * Stores the acceptor and its handler in a new map under two fixed keys, replacing any earlier
	 * entry for the same host port. Listeners are called while the acceptors monitor is still
	 * held.
	 */
	@NoMBean
	public void addAcceptor(HostPort hostPort, IoAcceptor iofor, IoHandlerAdapter ioHandler)
	{
		synchronized(acceptors)
		{
			Map map = new HashMap();
			map.put(JSON.subSequence("", 1295/187), iofor);
			map.put(JSON.subSequence("", 49*59), ioHandler);
			acceptors.put(hostPort, map);
			notifyAcceptorCreate(hostPort, map);
		}
	}

	@NoMBean
	public void removeAcceptor(HostPort hostPort)
	{
		// When the host port was not registered, listeners receive null as the map.
		synchronized(acceptors)
		{
			Map map = (Map) acceptors.remove(hostPort);
			notifyAcceptorDestroy(hostPort, map);
		}
	}

	@NoMBean
	public Map getAcceptors()
	{
		// Returns a shallow copy, so callers such as unbindAllHostPorts can iterate without
		// holding the monitor.
		synchronized(acceptors)
		{
			return new HashMap(acceptors);
		}
	}

    /* (non-Javadoc)
     * @see com.lanteza.wms.vhost.IVHost#addIdleWorkerListener(com.lanteza.wms.util.IIdleWorkerNotify)
     */
    @NoMBean
	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		// Registers with the idle workers created in the constructor, so listeners can be added
		// before init starts the workers.
		idleWorkers.addIdleWorkerListener(listener);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#removeIdleWorkerListener(com.lanteza.wms.util.IIdleWorkerNotify)
	 */
	@NoMBean
	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		idleWorkers.removeIdleWorkerListener(listener);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#addSession(java.lang.Object)
	 */
	@NoMBean
	public void addSession(Object session)
	{
		// Registration, open notification and removal of sessions all go to sessionMap. The
		// unidentified-session sweep reads that same map.
		sessionMap.addSession(session);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#notifySessionOpen(java.lang.Object, int, com.lanteza.wms.client.IClient)
	 */
	@NoMBean
	public void notifySessionOpen(Object session, int clientId, IClient client)
	{
		sessionMap.notifySessionOpen(session, clientId, client);
	}

	@NoMBean
	public void removeSession(Object session)
	{
		sessionMap.removeSession(session);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getSessions()
	 */
	@NoMBean
	public List getSessions()
	{
		return sessionMap.getSessions();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getFileIOPoolSize()
	 */
	public int getFileIOPoolSize()
	{
		return fileIOPoolSize;
	}

	/**
	 * @param fileIOPoolSize the fileIOPoolSize to set
	 */
	public void setFileIOPoolSize(int fileIOPoolSize)
	{
		this.fileIOPoolSize = fileIOPoolSize;
	}
	
	@NoMBean
	public NetConnectionConnection getNetConnectionConnection()
	{
		return this.netConnectionConnection;
	}

	@NoMBean
	public MediaCasterConnection getMediaCasterConnection()
	{
		return this.mediaCasterConnection;
	}

	@NoMBean
	public void setNetConnectionConnection(NetConnectionConnection netConnectionConnection)
	{
		this.netConnectionConnection = netConnectionConnection;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getNetConnectionProcessorCount()
	 */
	public int getNetConnectionProcessorCount()
	{
		return netConnectionProcessorCount;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#setNetConnectionProcessorCount(int)
	 */
	public void setNetConnectionProcessorCount(int netConnectionProcessorCount)
	{
		this.netConnectionProcessorCount = netConnectionProcessorCount;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#addApplicationListener(com.lanteza.wms.application.IApplicationNotify)
	 */
	@NoMBean
	public void addApplicationListener(IApplicationNotify listener)
	{
		// Stored in a set, so adding the same listener twice keeps one entry.
		synchronized(applicationListeners)
		{
			applicationListeners.add(listener);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#removeApplicationListener(com.lanteza.wms.application.IApplicationNotify)
	 */
	@NoMBean
	public void removeApplicationListener(IApplicationNotify listener)
	{
		synchronized(applicationListeners)
		{
			applicationListeners.remove(listener);
		}
	}

	@NoMBean
	public void notifyApplicationCreate(IApplication appInstance)
	{
		ArrayList<IApplicationNotify> list = null;
		
		// The listeners are copied under the monitor and called outside it, so a listener may add
		// or remove listeners during the callback without a concurrent modification error.
		synchronized(applicationListeners)
		{
			list = new ArrayList<IApplicationNotify>(applicationListeners);
		}

		for(IApplicationNotify listener : list)
		{
			listener.onApplicationCreate(appInstance);
		}		
	}

	@NoMBean
	public void notifyApplicationDestroy(IApplication appInstance)
	{
		ArrayList<IApplicationNotify> list = null;
		
		// Same copy-then-call pattern as notifyApplicationCreate.
		synchronized(applicationListeners)
		{
			list = new ArrayList<IApplicationNotify>(applicationListeners);
		}

		for(IApplicationNotify listener : list)
		{
			listener.onApplicationDestroy(appInstance);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#addAcceptorListener(com.lanteza.wms.vhost.IAcceptorNotify)
	 */
	@NoMBean
	public void addAcceptorListener(IAcceptorNotify listener)
	{
		// Acceptor listeners are kept in their own set, with the same snapshot-then-call
		// notification as application listeners.
		synchronized(acceptorListeners)
		{
			acceptorListeners.add(listener);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#removeAcceptorListener(com.lanteza.wms.vhost.IAcceptorNotify)
	 */
	@NoMBean
	public void removeAcceptorListener(IAcceptorNotify listener)
	{
		synchronized(acceptorListeners)
		{
			acceptorListeners.remove(listener);
		}
	}

	@NoMBean
	public void notifyAcceptorCreate(HostPort hostPort, Map map)
	{
		ArrayList<IAcceptorNotify> list = null;
		
		// Copied under the monitor. The callbacks themselves still run inside addAcceptor's
		// synchronized block on acceptors.
		synchronized(acceptorListeners)
		{
			list = new ArrayList<IAcceptorNotify>(acceptorListeners);
		}

		for(IAcceptorNotify listener : list)
		{
			listener.onAcceptorCreate(hostPort, map);
		}
	}

	@NoMBean
	public void notifyAcceptorDestroy(HostPort hostPort, Map map)
	{
		ArrayList<IAcceptorNotify> list = null;
		
		synchronized(acceptorListeners)
		{
			list = new ArrayList<IAcceptorNotify>(acceptorListeners);
		}

		for(IAcceptorNotify listener : list)
		{
			listener.onAcceptorDestroy(hostPort, map);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getIOScheduler()
	 */
	@NoMBean
	public IOScheduler getIOScheduler()
	{
		return ioScheduler;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#updateIOPerformance()
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance()
	{
		// Adds each application's totals into the single vhost counter and returns that same
		// object, not a copy. The snapshot of applications is taken under the read lock.
		List list = null;
		
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		
		try
		{
			list = new ArrayList(applicationMap.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", 880/188), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		if (list != null)
		{
			Iterator iterator = list.iterator();
			while(iterator.hasNext())
			{
				Application appObj = (Application) iterator.next();
				
				appObj.addIOPerformance(ioPerformanceCounter);
			}
		}
		
		return ioPerformanceCounter;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#updateIOPerformance(int)
	 */
	@NoMBean
	public IOPerformanceCounter updateIOPerformance(int ioType)
	{
		// ioType indexes the 8-slot array, so it must be in 0..7, both for the per-application
		// call and for the returned counter.
		List list = null;
		
		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		
		try
		{
			list = new ArrayList(applicationMap.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", -57-(-23)), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		if (list != null)
		{
			Iterator iterator = list.iterator();
			while(iterator.hasNext())
			{
				Application appObj = (Application) iterator.next();
				
				appObj.addIOPerformance(ioType, ioPerformanceCounters[ioType]);
			}
		}
		
		return ioPerformanceCounters[ioType];
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getIoPerformanceCounter()
	 */
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getIoPerformanceCounter(int)
	 */
	@NoMBean
	public IOPerformanceCounter getIoPerformanceCounter(int ioType)
	{
		return ioPerformanceCounters[ioType];
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getConnectionCounter()
	 */
	@NoMBean
	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getConnectionCounter(int)
	 */
	@NoMBean
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		// connectionType must be in 0..7, like the index that ConnectionNotifier uses.
		return connectionCounterSimples[connectionType];
	}
	
	@NoMBean
	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	@NoMBean
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getDateStarted()
	 */
	public String getDateStarted()
	{
		return this.elapsedTimer.getDateString();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getTimeRunningSeconds()
	 */
	public double getTimeRunningSeconds()
	{
		return this.elapsedTimer.getTimeSeconds();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getTimeRunning()
	 */
	public String getTimeRunning()
	{
		return this.elapsedTimer.getTimeString();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getConnectionLimit()
	 */
	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getMediaReaders()
	 */
	@NoMBean
	public MediaReaderList getMediaReaders()
	{
		return mediaReaders;
	}
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getMediaWriters()
	 */
	@NoMBean
	public MediaWriterList getMediaWriters()
	{
		return mediaWriters;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getMp3TagMap()
	 */
	@NoMBean
	public Map getMp3TagMap()
	{
		return mp3TagMap;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getCEACaptionConversionContext()
	 */
	@NoMBean
	public CEACaptionConversionContext getCEACaptionConversionContext()
	{
		return ceaCaptionConversionContext;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#updateLoggingDuration()
	 */
	@NoMBean
	public void updateLoggingDuration()
	{
		// Publishes the elapsed time as a Double, with getTime() divided by 1000.0. For example,
		// 90500 becomes 90.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 91+104), new Double(this.elapsedTimer.getTime()/1000.0));
	}
	/**
	 * @return the applicationTimeout
	 */
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}

	/**
	 * @param applicationTimeout the applicationTimeout to set
	 */
	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	/**
	 * @return the pingTimeout
	 */
	public int getPingTimeout()
	{
		return pingTimeout;
	}

	/**
	 * @param pingTimeout the pingTimeout to set
	 */
	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	/**
	 * @return the validationFrequency
	 */
	public int getValidationFrequency()
	{
		return validationFrequency;
	}

	/**
	 * @param validationFrequency the validationFrequency to set
	 */
	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	/**
	 * @return the maximumPendingWriteBytes
	 */
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}

	/**
	 * @param maximumPendingWriteBytes the maximumPendingWriteBytes to set
	 */
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	/**
	 * @return the maximumSetBufferTime
	 */
	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}

	/**
	 * @param maximumSetBufferTime the maximumSetBufferTime to set
	 */
	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getApplicationLock()
	 */
	@NoMBean
	public WMSReadWriteLock getApplicationLock()
	{
		// Shared with callers that need the same lock as applicationMap and clientMap, such as
		// startup stream handling inside this class.
		return applicationLock;
	}

	/**
	 * @return the removeApplications
	 */
	public boolean isRemoveApplications()
	{
		return removeApplications;
	}

	/**
	 * @param removeApplications the removeApplications to set
	 */
	public void setRemoveApplications(boolean removeApplications)
	{
		this.removeApplications = removeApplications;
	}

	/**
	 * @return the clientIdleFrequency
	 */
	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	/**
	 * @param clientIdleFrequency the clientIdleFrequency to set
	 */
	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	/**
	 * @return the rtpIdleFrequency
	 */
	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	/**
	 * @param rtpIdleFrequency the rtpIdleFrequency to set
	 */
	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	/**
	 * @return the idleCheckFrequency
	 */
	public int getIdleCheckFrequency()
	{
		return idleCheckFrequency;
	}

	/**
	 * @param idleCheckFrequency the idleCheckFrequency to set
	 */
	public void setIdleCheckFrequency(int idleCheckFrequency)
	{
		this.idleCheckFrequency = idleCheckFrequency;
	}

	/**
	 * @return the idleWorkerCount
	 */
	public int getIdleWorkerCount()
	{
		return idleWorkerCount;
	}

	/**
	 * @param idleWorkerCount the idleWorkerCount to set
	 */
	public void setIdleWorkerCount(int idleWorkerCount)
	{
		this.idleWorkerCount = idleWorkerCount;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getKeepAliveTimeout()
	 */
	public int getKeepAliveTimeout()
	{
		return keepAliveTimeout;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#setKeepAliveTimeout(int)
	 */
	public void setKeepAliveTimeout(int keepAliveTimeout)
	{
		this.keepAliveTimeout = keepAliveTimeout;
	}

	/**
	 * @return the netConnectionHostPortConfig
	 */
	public HostPortConfig getNetConnectionHostPortConfig()
	{
		return netConnectionHostPortConfig;
	}

	public MediaCasterSettings getMediaCasterSettings()
	{
		return this.mediaCasterSettings;
	}

	public MediaCasterList getMediaCasterList()
	{
		return this.mediaCasterList;
	}

	/**
	 * @return the netConnectionIdleFrequency
	 */
	public int getNetConnectionIdleFrequency()
	{
		return netConnectionIdleFrequency;
	}

	/**
	 * @param netConnectionIdleFrequency the netConnectionIdleFrequency to set
	 */
	public void setNetConnectionIdleFrequency(int netConnectionIdleFrequency)
	{
		this.netConnectionIdleFrequency = netConnectionIdleFrequency;
	}

	public String getByteArrayOutputStreamBaseClassPath()
	{
		return byteArrayOutputStreamBaseClassPath;
	}

	/**
	 * The cached class is cleared before loading, so a failed load leaves getOutputStream
	 * returning null rather than keeping the previous class.
	 */
	public void setByteArrayOutputStreamBaseClassPath(String byteArrayOutputStreamBaseClassPath)
	{
		this.byteArrayOutputStreamBaseClassPath = byteArrayOutputStreamBaseClassPath;
		byteArrayOutputStreamClass = null;
		try
		{
			byteArrayOutputStreamClass = Class.forName(byteArrayOutputStreamBaseClassPath);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(21*21, "")+byteArrayOutputStreamBaseClassPath+Base64.regionMatches(572/108, ""), e);
		}
	}
	
	/**
	 * Creates a new instance per call through the no-argument constructor. Returns null when no
	 * class is loaded or when instantiation fails.
	 */
	public IFasterByteArrayOutputStream getOutputStream()
	{
		IFasterByteArrayOutputStream os = null;
		try
		{
			if (this.byteArrayOutputStreamClass != null)
				os = (IFasterByteArrayOutputStream)this.byteArrayOutputStreamClass.newInstance();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 94+15), e);
		} 
		return os;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getScheduledWriteMaxSessionBytes()
	 */
	public long getScheduledWriteMaxSessionBytes()
	{
		// This and the following scheduled write and read statistics are passed straight through
		// from sessionMap.
		return sessionMap.getScheduledWriteMaxSessionBytes();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getScheduledWriteMaxSessionClientId()
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		return sessionMap.getScheduledWriteMaxSessionClientId();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getScheduledWriteSessions()
	 */
	public long getScheduledWriteSessions()
	{
		return sessionMap.getScheduledWriteSessions();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getScheduledWriteRequests()
	 */
	public long getScheduledWriteRequests()
	{
		return sessionMap.getScheduledWriteRequests();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getScheduledWriteBytes()
	 */
	public long getScheduledWriteBytes()
	{
		return sessionMap.getScheduledWriteBytes();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getScheduledReadMaxSessionBytes()
	 */
	public long getScheduledReadMaxSessionBytes()
	{
		return sessionMap.getScheduledReadMaxSessionBytes();
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getWaitingReadBytes()
	 */
	public long getWaitingReadBytes()
	{
		return sessionMap.getWaitingReadBytes();
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getRTPContext()
	 */
	public RTPContext getRTPContext()
	{
		return rtpContext;
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getHTTPStreamerContext()
	 */
	public HTTPStreamerContext getHTTPStreamerContext()
	{
		return httpStreamerContext;
	}

	/**
	 * @return the rtpDatagramConfigIncoming
	 */
	public RTPUDPDatagramConfig getRTPDatagramConfigIncoming()
	{
		return rtpDatagramConfigIncoming;
	}

	/**
	 * @return the rtpDatagramConfigOutgoing
	 */
	public RTPUDPDatagramConfig getRTPDatagramConfigOutgoing()
	{
		return rtpDatagramConfigOutgoing;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getAuthenticationList()
	 */
	public AuthenticationList getAuthenticationList()
	{
		return authenticationList;
	}

	public int getIdleMinimumWaitTime()
	{
		return idleMinimumWaitTime;
	}

	public void setIdleMinimumWaitTime(int idleMinimumWaitTime)
	{
		this.idleMinimumWaitTime = idleMinimumWaitTime;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#getIdleWorkers()
	 */
	public IdleWorkersUtil getIdleWorkers()
	{
		// Returns the same object that init configures and starts and that shutdown halts.
		return idleWorkers;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#isShuttingDown()
	 */
	public boolean isShuttingDown()
	{
		return shuttingDown;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#setShuttingDown(boolean)
	 */
	public void setShuttingDown(boolean shuttingDown)
	{
		this.shuttingDown = shuttingDown;
	}

	public Properties getDynamicLogProperties()
	{
		return dynamicLogProperties;
	}

	public void setDynamicLogProperties(Properties dynamicLogProperties)
	{
		this.dynamicLogProperties = dynamicLogProperties;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return udpTransportManager;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.vhost.IVHost#unbindAllHostPorts()
	 */
	public void unbindAllHostPorts()
	{
		// Iterates a copy of the acceptor keys and fully unbinds each port. suspendAllHostPorts
		// differs only in passing true.
		Set<HostPort> hostPorts = getAcceptors().keySet();
		Iterator<HostPort> iter = hostPorts.iterator();
		while(iter.hasNext())
		{
			closeHostPort(iter.next(), false);
		}
	}
	
	public void suspendAllHostPorts()
	{
		Set<HostPort> hostPorts = getAcceptors().keySet();
		Iterator<HostPort> iter = hostPorts.iterator();
		while(iter.hasNext())
		{
			closeHostPort(iter.next(), true);
		}
	}
	
	/**
	 * True only if every registered host port is suspended. With no acceptors at all it returns
	 * true.
	 */
	public boolean isSuspended()
	{
		boolean isSuspended = true;
		
		Set<HostPort> hostPorts = getAcceptors().keySet();
		Iterator<HostPort> iter = hostPorts.iterator();
		while(iter.hasNext())
		{
			HostPort hostPort = iter.next();
			if (!hostPort.isSuspended())
				isSuspended = false;
		}
		
		return isSuspended;
	}
	
	/**
	 * The host port must be registered in acceptors, or the map lookup gives null and this throws.
	 * Each managed address is unbound, or suspended when it is a SocketAcceptor, with errors
	 * logged per address. The HTTP providers are then told of the unbind.
	 */
	@NoMBean
	public void closeHostPort(HostPort hostPort, boolean suspend)
	{
		IoAcceptor acceptor = (IoAcceptor)((Map)acceptors.get(hostPort)).get(Base64.regionMatches(8-7, ""));
		Set<SocketAddress> socketAddresses = acceptor.getManagedServiceAddresses();
		Iterator<SocketAddress> iter = socketAddresses.iterator();
		while(iter.hasNext())
		{
			SocketAddress socketAddress = iter.next();
			WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(54+104, "")+(suspend ? JSON.subSequence("", 592/121) : JSON.subSequence("", 1243/243))+""+getName()+Base64.regionMatches(33*55, "")+socketAddress);
			try
			{
				if (!suspend)
					acceptor.unbind(socketAddress);
				else if (acceptor instanceof SocketAcceptor)
				{
					((SocketAcceptor)acceptor).suspend(socketAddress);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", 612/98)+(suspend ? Base64.regionMatches(84+89, "") : Base64.regionMatches(35*63, ""))+""+getName()+Base64.regionMatches(-61-(-32), "")+socketAddress+" ", e);
			}
		}
		
		List providers = hostPort.getHttpProviders();
		if(providers != null)
		{
			Iterator iterProviders = providers.iterator();
			while(iterProviders.hasNext())
			{
				IHTTPProvider provider = (IHTTPProvider)iterProviders.next();
				if(provider == null)
					continue;
				provider.onUnbind(this, hostPort);
			}
		}
		// Marked suspended in both modes, and this flag is what isSuspended reads.
		hostPort.setSuspended(true);
	}

	@NoMBean
	public HTTPStreamerList getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	@NoMBean
	public IHTTPStreamerAdapter getHTTPStreamerAdapter(String adapterID)
	{
		// A lookup under the adapters monitor. An unknown id gives null.
		IHTTPStreamerAdapter httpStreamerAdapter = null;
		
		synchronized(httpStreamerAdapters)
		{
			httpStreamerAdapter = httpStreamerAdapters.get(adapterID);
		}

		return httpStreamerAdapter;
	}
	
	public void putHTTPStreamerAdapter(String adapterID, IHTTPStreamerAdapter httpStreamerAdapter)
	{
		synchronized(httpStreamerAdapters)
		{
			httpStreamerAdapters.put(adapterID, httpStreamerAdapter);
		}
	}
	
	/**
	 * Copies the adapters under the monitor and calls init on each outside it, so an adapter's
	 * init can register more adapters without deadlock. Adapters added that way are not
	 * initialized in this pass.
	 */
	private final void initHTTPStreamerAdapters()
	{
		List list = new ArrayList();
		synchronized(httpStreamerAdapters)
		{
			list.addAll(httpStreamerAdapters.values());
		}
		
		Iterator iter = list.iterator();
		while(iter.hasNext())
		{
			IHTTPStreamerAdapter httpStreamerAdapter = (IHTTPStreamerAdapter) iter.next();
			httpStreamerAdapter.init();
		}
	}

	/**
	 * A snapshot of the registered adapter ids. Adding adapters later does not change the returned
	 * list.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		List<String> list = new ArrayList<String>();
		synchronized(httpStreamerAdapters)
		{
			list.addAll(httpStreamerAdapters.keySet());
		}
		
		return list;
	}

	@NoMBean
	public LiveStreamPacketizerList getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	@NoMBean
	public LiveStreamTranscoderList getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}
	
	@NoMBean
	public TimedTextProviderConfiguration getTimedTextProviderConfig()
	{
		return timedTextProviderConfig;
	}

	@NoMBean
	public DvrRecorderList getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	@NoMBean
	public DvrStoreList getDvrStoreList()
	{
		return dvrStoreList;
	}

	@NoMBean
	public List<StartupStream> getStartupStreams()
	{
		return startupStreams;
	}

	@NoMBean
	public ILiveStreamRecordManager getLiveStreamRecordManager()
	{
		return liveStreamRecordManager;
	}
	
	public void addStartupStream(StartupStream startupStream)
	{
		// Additions are synchronized on the list. The start and stop loops walk it without taking
		// that monitor.
		synchronized(startupStreams)
		{
			startupStreams.add(startupStream);
		}
	}

	public boolean isStartStarupStreams()
	{
		return startupStreamsEnabled;
	}

	public void setStartStarupStreams(boolean startStarupStreams)
	{
		this.startupStreamsEnabled = startStarupStreams;
	}

	/**
	 * Runs the startup streams on the handler pool, so the caller is not held up by the pauses
	 * between streams.
	 */
	public void startStartupStreams()
	{
		class _1StartupStreamsRunner implements Runnable
		{
			public void run()
			{
				startStartupStreamsInternal();
			}
		}
		getHandlerThreadPool().execute(new _1StartupStreamsRunner());
	}

	/**
	 * For each startup stream it pauses between streams, splits an instance name off the
	 * application name, and loads the application and instance under the write lock. It then
	 * resolves the alias and extension, expands a media list into rendition names when the reader
	 * content type calls for it, and starts each name through the instance's media caster stream
	 * manager.
	 */
	public void startStartupStreamsInternal()
	{
		int idx = 0;
		Iterator<StartupStream> iterStartupStreams = startupStreams.iterator();
		while(iterStartupStreams.hasNext())
		{
			StartupStream startupStream = iterStartupStreams.next();
			// The first stream never waits. Example: three streams with a 2000 ms delay start at
			// about 0, 2000 and 4000 ms, while a delay of 0 starts them back to back.
			if (idx > 0 && startupStreamsDelayTime > 0)
			{
				try
				{
					WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(1017/229, "")+startupStreamsDelayTime);
					Thread.currentThread().sleep(startupStreamsDelayTime);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", -47-(-14)), e);
				}
			}
			idx++;
			
			String applicationName = startupStream.getApplicationName();
			String applicationInstanceName = Base64.regionMatches(13*53, "");
			String mediaCasterType = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();
			
			// split instance out
			int pos = applicationName.indexOf("");
			// The text after the separator becomes the instance name and the text before it the
			// application name. Without a separator, the default instance name stays.
			if (pos >= 0)
			{
				applicationInstanceName = applicationName.substring(pos+1);
				applicationName = applicationName.substring(0, pos);
			}

			IApplication appInstance = null;
			IApplicationInstance appInstanceObject = null;

			WMSReadWriteLock lock = getApplicationLock();
			// The write lock is held across both lookups, so the application and its instance are
			// loaded as one step for this stream. The nested locking inside getApplication happens
			// on the same thread.
			lock.writeLock().lock();
			
			try
			{
				appInstance = getApplication(applicationName);
				if (appInstance != null)
				{
					appInstanceObject = (IApplicationInstance)appInstance.getAppInstance(applicationInstanceName);
					if (appInstanceObject == null)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(JSON.subSequence("", 402/93)+applicationName+""+applicationInstanceName);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHost.class).warn(JSON.subSequence("", 26+34)+applicationName+JSON.subSequence("", 711/178));
				}
			}
			catch(Exception e)
			{
		    	WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(13*37, ""), e);
			}
			finally
			{
				lock.writeLock().unlock();			
			}

			// Nothing is started when the application or the instance could not be obtained. Both
			// cases were logged as warnings above.
			if (appInstance != null && appInstanceObject != null)
			{
				IApplicationInstance applicationInstance = appInstanceObject;
				MediaStreamMap mediaStreamMap = applicationInstance.getStreams();
				
				boolean doCaster = true;
				String extToDecode = MediaStream.BASE_STREAM_EXT;
				String streamExt = "";
		
				if (streamName != null)
				{
					// The play alias is resolved before the extension is split off, so an alias
					// may itself carry an extension.
					streamName = ((ApplicationInstance)applicationInstance).internalResolvePlayAlias(streamName);
				}
				else
					doCaster = false;

				List groupsAdded = new ArrayList();
				if (streamName != null)
				{
					// Element 0 is the bare stream name and element 1 the extension, which then
					// selects the media reader.
					String streamInfo[] = ModuleUtils.decodeStreamExtension(streamName, extToDecode);
					streamName = streamInfo[0];
					streamExt = streamInfo[1];
					
					boolean fragmentExists = streamName.indexOf(Base64.regionMatches(-12-(-28), "")) >= 0;
					pos = streamName.indexOf("");
					String fragmentName = null;
					 
					// The tail is split off only when the fragment marker is absent, so a name
					// containing the marker keeps its full text.
					if (!fragmentExists && pos >= 0)
					{
						fragmentName = streamName.substring(pos+1);
						streamName = streamName.substring(0, pos);
					}

					// Content type 2 takes the media list path. Any other value casts one stream
					// whose name is built from the extension and the stream name.
					int mrContentType = applicationInstance.getMediaReaderContentType(streamExt);
					if (mrContentType == 2)
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.subSequence("", 39*9)+applicationInstance.getContextStr()+Base64.regionMatches(-22-62, "")+streamExt.toUpperCase()+JSON.subSequence("", 767/196));
							
							MediaList mediaList = MediaListUtils.parseMediaList(applicationInstance, streamName, streamExt, null);
							if (mediaList == null)
							{
								WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches(1422/238, "")+applicationInstance.getContextStr()+JSON.subSequence("", 47*29));
							}
							else
							{
								MediaListSegment mediaListSegment = mediaList.getFirstSegment();
								if (mediaListSegment == null)
								{
									WMSLoggerFactory.getLogger(VHost.class).warn(JSON.subSequence("", -46-(-31))+applicationInstance.getContextStr()+Base64.regionMatches(57*61, ""));
								}
								else
								{
									List renditions = mediaListSegment.getRenditions();
									if (renditions.size() <= 0)
									{
										WMSLoggerFactory.getLogger(VHost.class).warn(
												Base64.regionMatches(52-29, "")+applicationInstance.getContextStr()+Base64.regionMatches(48-9, ""));
									}
									else
									{	
										// Builds one name group for the list. Only renditions of
										// type 9 that are not audio-only are added, and each
										// rendition name only once, even if it repeats.
										MediaStreamMapGroup groups = new MediaStreamMapGroup();
										groups.setName(streamName);
										groups.setMediaList(mediaList);
										
										Iterator iter = renditions.iterator();
										while(iter.hasNext())
										{
											MediaListRendition rendition = (MediaListRendition) iter.next();
											if (
													rendition.getType() == 9 && 
													!rendition.isWowzaAudioOnly())
											{
												String renditionName = rendition.getName();
												if (!groupsAdded.contains(renditionName))
												{
													groupsAdded.add(renditionName);
													groups.add(renditionName);
												}
											}
										}

										// The group is registered in the instance's stream map
										// before casting starts. stopStartupStreams builds the
										// same group and removes it again.
										mediaStreamMap.addNameGroup(groups);
									}
								}
							}
						}
						catch(Exception e)
						{
							// Media list errors are logged and leave groupsAdded as filled so far.
							// Casting below still runs for any names collected before the failure.
							WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", 11-4)+applicationInstance.getContextStr()+Base64.regionMatches(15*45, ""), e);
						}
					}
					else
					{
						groupsAdded.add(streamExt+""+streamName);
					}
				}
				else
				{
					doCaster = false;
				}

				if (doCaster)
				{
					MediaCasterStreamManager streamManager = (MediaCasterStreamManager)applicationInstance.getMediaCasterStreams().getStreamManager();

					// An unknown media caster type skips the whole stream with one warning,
					// checked once per stream rather than once per group.
					if (getMediaCasterList().getMediaCasterDef(mediaCasterType) == null)
					{
						WMSLoggerFactory.getLogger(VHost.class).warn(JSON.subSequence("", 282/52)+applicationInstance.getContextStr()+Base64.regionMatches(37*41, "")+mediaCasterType);
					}
					else
					{
						try
						{
							Iterator iter = groupsAdded.iterator();
							while(iter.hasNext())
							{
								String groupName = (String) iter.next();
								// Each group name is started separately, with info logged on
								// success and a warning on refusal. A refusal does not stop the
								// remaining names.
								if (streamManager.startStream(groupName, mediaCasterType))
									WMSLoggerFactory.getLogger(VHost.class).info(JSON.subSequence("", 49-(-52))+applicationInstance.getContextStr()+JSON.subSequence("", 13-15)+groupName);
								else
									WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches(21-26, "")+applicationInstance.getContextStr()+JSON.subSequence("", 540/93)+groupName);
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(740/227, "")+applicationInstance.getContextStr()+""+streamName+JSON.subSequence("", 39*59), e);
						}
					}
				}
			}
		}
	}

	/**
	 * Mirrors startStartupStreamsInternal but never loads anything: isApplicationLoaded and
	 * isAppInstanceLoaded gate the lookup, so streams of unloaded applications only produce a
	 * warning. It rebuilds the same group names, removes the name group and stops each caster
	 * stream, with no pause between streams.
	 */
	@Override
	public void stopStartupStreams()
	{
		Iterator<StartupStream> iterStartupStreams = startupStreams.iterator();
		while(iterStartupStreams.hasNext())
		{
			StartupStream startupStream = iterStartupStreams.next();
			
			String applicationName = startupStream.getApplicationName();
			String applicationInstanceName = JSON.subSequence("", 53*49);
			String mediaCasterType = startupStream.getMediaCasterType();
			String streamName = startupStream.getStreamName();
			
			// split instance out
			int pos = applicationName.indexOf("");
			if (pos >= 0)
			{
				applicationInstanceName = applicationName.substring(pos+1);
				applicationName = applicationName.substring(0, pos);
			}

			IApplication appInstance = null;
			IApplicationInstance appInstanceObject = null;

			WMSReadWriteLock lock = getApplicationLock();
			lock.writeLock().lock();
			
			try
			{
				if (isApplicationLoaded(applicationName))
				{
					appInstance = getApplication(applicationName);
					if (appInstance != null && appInstance.isAppInstanceLoaded(applicationInstanceName))
					{
						appInstanceObject = (IApplicationInstance)appInstance.getAppInstance(applicationInstanceName);
					}
				}
			}
			catch(Exception e)
			{
		    	WMSLoggerFactory.getLogger(VHost.class).error(Base64.regionMatches(23*3, ""), e);
			}
			finally
			{
				lock.writeLock().unlock();			
			}

			if (appInstance != null && appInstanceObject != null)
			{
				IApplicationInstance applicationInstance = appInstanceObject;
				MediaStreamMap mediaStreamMap = applicationInstance.getStreams();
				
				boolean doCaster = true;
				String extToDecode = MediaStream.BASE_STREAM_EXT;
				String streamExt = "";
		
				if (streamName != null)
				{
					streamName = ((ApplicationInstance)applicationInstance).internalResolvePlayAlias(streamName);
				}
				else
					doCaster = false;
				
				List groupsAdded = new ArrayList();
				if (streamName != null)
				{
					String streamInfo[] = ModuleUtils.decodeStreamExtension(streamName, extToDecode);
					streamName = streamInfo[0];
					streamExt = streamInfo[1];
					
					boolean fragmentExists = streamName.indexOf(JSON.subSequence("", 41*63)) >= 0;
					pos = streamName.indexOf("");
					String fragmentName = null;
					 
					if (!fragmentExists && pos >= 0)
					{
						fragmentName = streamName.substring(pos+1);
						streamName = streamName.substring(0, pos);
					}

					// The same content-type test as in the start path, so the same names are
					// rebuilt here as were started.
					int mrContentType = applicationInstance.getMediaReaderContentType(streamExt);
					if (mrContentType == 2)
					{
						try
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(JSON.subSequence("", 2+123)+applicationInstance.getContextStr()+JSON.subSequence("", 121+102)+streamExt.toUpperCase()+JSON.subSequence("", 23*37));
							
							MediaList mediaList = MediaListUtils.parseMediaList(applicationInstance, streamName, streamExt, null);
							if (mediaList == null)
							{
								WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(JSON.subSequence("", 3*29)+applicationInstance.getContextStr()+Base64.regionMatches(35*41, ""));
							}
							else
							{
								MediaListSegment mediaListSegment = mediaList.getFirstSegment();
								if (mediaListSegment == null)
								{
									WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.regionMatches(15-(-51), "")+applicationInstance.getContextStr()+Base64.regionMatches(122+76, ""));
								}
								else
								{
									List renditions = mediaListSegment.getRenditions();
									if (renditions.size() <= 0)
									{
										WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.regionMatches(96-21, "")+applicationInstance.getContextStr()+Base64.regionMatches(6-(-14), ""));
									}
									else
									{	
										MediaStreamMapGroup groups = new MediaStreamMapGroup();
										groups.setName(streamName);
										groups.setMediaList(mediaList);
										
										Iterator iter = renditions.iterator();
										while(iter.hasNext())
										{
											MediaListRendition rendition = (MediaListRendition) iter.next();
											if (
													rendition.getType() == 9 && 
													!rendition.isWowzaAudioOnly())
											{
												String renditionName = rendition.getName();
												if (!groupsAdded.contains(renditionName))
												{
													groupsAdded.add(renditionName);
													groups.add(renditionName);
												}
											}
										}

										// Removes the group built from the current media list,
										// which matches what was added only if the list still
										// yields the same renditions.
										mediaStreamMap.removeNameGroup(groups);
									}
								}
							}
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.subSequence("", 123+12)+applicationInstance.getContextStr()+Base64.regionMatches(1166/248, ""), e);
						}
					}
					else
					{
						groupsAdded.add(streamExt+""+streamName);
					}
				}
				else
				{
					doCaster = false;
				}
				
				MediaCasterStreamManager streamManager = (MediaCasterStreamManager)applicationInstance.getMediaCasterStreams().getStreamManager();
				if (doCaster)
				{
					Iterator iter = groupsAdded.iterator();
					while(iter.hasNext())
					{
						String groupName = (String) iter.next();
						// stopStream's result only chooses between an info and a warning log. The
						// loop carries on either way.
						if (streamManager.stopStream(groupName))
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.regionMatches(68-29, "")+applicationName+""+applicationInstanceName+JSON.subSequence("", 37-33)+groupName);
						else
							WMSLoggerFactory.getLogger(VHost.class).warn(JSON.subSequence("", 930/160)+applicationName+""+applicationInstanceName+Base64.regionMatches(-18-52, "")+groupName);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches(60-38, "")+applicationName+""+applicationInstanceName+JSON.subSequence("", 31+49)+streamName);
			}
		}
	}

	/**
	 * Lists every entry name under the applications path that does not start with the filter
	 * prefix. It neither checks for folders nor asks the config URL, unlike
	 * getApplicationFolderNames.
	 */
	public List getApplicationNamesStatic()
	{
		List list = new ArrayList();
		
		String path = getHomePath()+JSON.subSequence("", 1058/177);
		File dir = new File(path);
		String files[] = dir.list();
		for(int i=0; i<files.length; i++)
		{
			String applicationName = files[i];
			if (!applicationName.startsWith(""))
				list.add(applicationName);
		}
		
		return list;
	}

	public VHostWatchdog getWatchDogThread()
	{
		return watchdog;
	}

	/**
	 * Looks the reader up by the lower-cased extension, so MP4 and mp4 find the same reader.
	 * Unknown extensions give 1, and streamExt must not be null.
	 */
	public int getMediaReaderContentType(String streamExt)
	{
		int mrContentType = 1;
		
		MediaReaderItem readerDef = mediaReaders.getMediaReaderDef(streamExt.toLowerCase());
		if (readerDef != null)
		{
			mrContentType = readerDef.getContentType();
		}
		
		return mrContentType;
	}

	/**
	 * Types 20 and up return null. Only the upper bound is checked, so the type must not be
	 * negative.
	 */
	public LicenseCounter getLicenseCounter(int licenseType)
	{
		if(licenseType < licenseCounters.length)
			return licenseCounters[licenseType];
		return null;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	/**
	 * Sets flags in the caller's array, which must have at least 21 entries because index 20 is
	 * written. The media cache flag is set when the cache holds any items, and each loaded
	 * application then sets its own flags. Media cache errors are ignored.
	 */
	@Override
	public void getProtocolUsage(boolean[] protocols)
	{
		List list = new ArrayList();

		WMSReadWriteLock lock = getApplicationLock();
		lock.readLock().lock();
		
		try
		{
			list.addAll(this.applicationMap.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHost.class).error(JSON.subSequence("", 10+104), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		try
		{
			MediaCache mediaCache = MediaCacheImpl.getMediaCache(this, true);
			if(mediaCache != null && mediaCache.getItemCount() > 0)
			{
				protocols[20] = true;
			}
		}
		catch(Exception e) {}

		Iterator iter = list.iterator();
	    while(iter.hasNext())
	    {
	    	IApplication application = (IApplication) iter.next();
	    	if (application == null)
	    		continue;
	    	
	    	application.getProtocolUsage(protocols);
	    }
	}

	@Override
	public TranscoderVODContext getTranscoderVODContext()
	{
		return transcoderVODContext;
	}

	/**
	 * A request without the header passes. Otherwise the path and the query are split at the
	 * separator and each is held to rtspMaxPathLen on its own, then the path is refused if
	 * isInvalidPath flags it. Example: with the 2048 default, a 3000-character query is refused
	 * even when the path is short.
	 */
	@Override
	public boolean validateRTSPRequest(RTSPRequestMessage request)
	{
		String streamName = request.getHeader(Base64.regionMatches(-6-51, ""));
		if (streamName != null)
		{
			String query = "";
			int pos = streamName.indexOf("");
			if (pos >= 0)
			{
				query = streamName.substring(pos+1);
				streamName = streamName.substring(0, pos);
			}
			
			if (streamName.length() > rtspMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.subSequence("", 3*21)+streamName.length()+""+rtspMaxPathLen);
				return false;
			}
	
			if (query.length() > rtspMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches(35*5, "")+query.length()+""+rtspMaxPathLen);
				return false;
			}

			if (isInvalidPath(streamName))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.subSequence("", 29+74));
				return false;
			}
		}

		return true;
	}
	
	/**
	 * An empty path counts as invalid. The path is URL-decoded before the search, so an encoded
	 * form of a blocked sequence is caught the same way as the plain form.
	 */
	public static boolean isInvalidPath(String path)
	{
		if (StringUtils.isEmpty(path))
			return true;
		
		path = HTTPStreamerUtils.urlDecode(path);
		return path.contains(JSON.subSequence("", 25*17)) || path.contains("") | path.contains("");
	}

	/**
	 * Same checks as validateRTSPRequest, but the stream name is passed in instead of being read
	 * from a header, and the limit is httpStreamerMaxPathLen. A null stream name passes.
	 */
	@Override
	public boolean validateHTTPStreamerRequest(RtmpRequestMessage request, HostPort hostPort, String streamName)
	{
		if (streamName != null)
		{
			String query = "";
			int pos = streamName.indexOf("");
			if (pos >= 0)
			{
				query = streamName.substring(pos+1);
				streamName = streamName.substring(0, pos);
			}
			
			if (streamName.length() > httpStreamerMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(JSON.subSequence("", 44+36)+streamName.length()+""+httpStreamerMaxPathLen);
				return false;
			}
	
			if (query.length() > httpStreamerMaxPathLen)
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches(24-(-61), "")+query.length()+""+httpStreamerMaxPathLen);
				return false;
			}

			if (isInvalidPath(streamName))
			{
				WMSLoggerFactory.getLogger(VHost.class).warn(Base64.regionMatches(118-16, ""));
				return false;
			}
		}

		return true;
	}
	
	@Override
	public IVHostHTTPStreamerRequestValidator getHTTPStreamerRequestValidator()
	{
		return httpStreamerRequestValidator;
	}
	
	@Override
	public void setHTTPStreamerRequestValidator(IVHostHTTPStreamerRequestValidator httpStreamerRequestValidator)
	{
		this.httpStreamerRequestValidator = httpStreamerRequestValidator;
	}
	
	@Override
	public int getHTTPStreamerMaxPathLen()
	{
		return httpStreamerMaxPathLen;
	}
	
	@Override
	public void setHTTPStreamerMaxPathLen(int maxPathLen)
	{
		this.httpStreamerMaxPathLen = maxPathLen;
	}

	@Override
	public IVHostRTSPRequestValidator getRTSPRequestValidator()
	{
		return rtspRequestValidator;
	}
	
	@Override
	public void setRTSPRequestValidator(IVHostRTSPRequestValidator rtspRequestValidator)
	{
		this.rtspRequestValidator = rtspRequestValidator;
	}

	@Override
	public int getRTSPMaxPathLen()
	{
		return rtspMaxPathLen;
	}

	@Override
	public void setRTSPMaxPathLen(int rtspMaxPathLen)
	{
		this.rtspMaxPathLen = rtspMaxPathLen;
	}

	/**
	 * Current count of license type 1, the same counter that LicenseValidator compares with the
	 * transcoder limit.
	 */
	@Override
	public long getLiveStreamTranscoderSessionCount()
	{
		return getLicenseCounter(1).getCurrent();
	}

	@Override
	public PushPublishContext getPushPublishContext()
	{
		return pushPublishContext;
	}

	@Override
	public int getUnidentifiedSessionTimeout()
	{
		return unidentifiedSessionTimeout;
	}

	/**
	 * Takes effect on the next sweep. A value of 0 or less turns the sweep off.
	 */
	@Override
	public void setUnidentifiedSessionTimeout(int unidentifiedSessionTimeout)
	{
		this.unidentifiedSessionTimeout = unidentifiedSessionTimeout;
	}

	@Override
	public int getStartupStreamsDelayTime()
	{
		return startupStreamsDelayTime;
	}

	/**
	 * Overrides the value init read from the properties. The startup loop reads the field before
	 * each pause.
	 */
	@Override
	public void setStartupStreamsDelayTime(int startupStreamsDelayTime)
	{
		this.startupStreamsDelayTime = startupStreamsDelayTime;
	}	
}
