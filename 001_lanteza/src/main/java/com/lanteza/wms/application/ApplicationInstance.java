/*
 * Holds the running state of one application instance: its configuration values, connected
 * clients, RTP and HTTP streamer sessions, publishers, push-publish sessions and a separate
 * listener set for each kind of event it reports. The constructor copies virtual-host defaults,
 * sizes the counter arrays and loads configuration, after which init loads persistent shared
 * objects; clients then enter through initClient and leave through shutdownClient, and shutdown
 * tears down media casters, DVR recorders and modules. Most session collections share clientsLock,
 * while each listener set is guarded by its own monitor and copied before callbacks run. Traffic
 * statistics flow from clients and sessions into one overall counter and eight per-connection-type
 * counters, and getProtocolUsage condenses the live state into a 48-slot flag array.
 */
package com.lanteza.wms.application;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.IClientNotify;
import com.lanteza.wms.client.IConnectionNotify;
import com.lanteza.wms.client.IConnectionValidator;
import com.lanteza.wms.client.ILicenseValidator;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.streammanager.HTTPStreamManager;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerList;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacache.impl.MediaCacheImpl;
import com.lanteza.wms.mediacache.model.MediaCache;
import com.lanteza.wms.mediacache.model.MediaCacheSourceFilter;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.IMediaCasterValidateMediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.module.IModuleNotify;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublish;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.IPushPublishSessionNotify;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMP;
import com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMPNetConnectionSession;
import com.lanteza.wms.rtp.model.IRTPSessionNotify;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.sharedobject.ISharedObjectNotify;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjects;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderActionNotify;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamFileMapper;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider;
import com.lanteza.wms.stream.IMediaStreamNameAliasProvider2;
import com.lanteza.wms.stream.IMediaStreamNotify;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify;
import com.lanteza.wms.stream.livedvr.IDvrStreamManagerActionNotify2;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderActionNotify;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorderControl;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerControl;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderControl;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.timedtext.model.TimedTextProviderConfiguration;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.MediaCasterUtils;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.support.BaseIoSession;

/**
 * The implementation of the interface {@link IApplicationInstance} which represents an {@link IApplication} instance
 * and its configuration along with its operating state.
 */
public class ApplicationInstance implements IApplicationInstance, IMediaStreamNameAliasProvider, ILiveStreamPacketizerControl, ILiveStreamTranscoderControl, ILiveStreamDvrRecorderControl
{
	/**
	 * @hide
	 */
	class ConnectionNotifier implements IConnectionNotify
	{
		/**
		 * Forwards each accept, reject and disconnect event raised by the shared connectionCounter
		 * to the simple counter for the holder's connection type. The type from getConnectionType
		 * indexes an eight-slot array, so any value outside 0..7 makes the callback throw
		 * ArrayIndexOutOfBoundsException.
		 */
		private ApplicationInstance applicationInstance = null;
		public ConnectionNotifier(ApplicationInstance applicationInstance)
		{
			this.applicationInstance = applicationInstance;
		}
		public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder ch, Date date, long timer)
		{
			// The constructor registers this notifier on connectionCounter, so every accepted
			// connection on that counter also lands in the per-type tally selected here.
			connectionCounters[ch.getConnectionType()].incrementAccept(ch, date, timer);
		}
		public void onRejectConnection(ConnectionCounter counter, ConnectionHolder ch, int count, Date date, long timer)
		{
			// The reject count and timing values are passed through unchanged, so the per-type
			// counter records the same figures the shared counter reported.
			connectionCounters[ch.getConnectionType()].incrementReject(ch, count, date, timer);
		}
		public void onDisconnect(ConnectionCounter counter, ConnectionHolder ch, boolean connectionAccepted, Date date, long timer)
		{
			// connectionAccepted is passed along as given, so the per-type counter learns whether
			// the departing connection had been counted as accepted.
			connectionCounters[ch.getConnectionType()].decrement(ch, connectionAccepted, date, timer);
		}
	}
	
	/**
	 * Sits between connectionCounter and the application's own connection validator: it XORs the
	 * caller's buffer with a key fetched from MediaStreamBase.sinfo and then delegates. The
	 * constructor installs it only after loadConfig has run.
	 */
	class ConnectionValidator implements IConnectionValidator {
		private ApplicationInstance applicationInstance = null;
		public ConnectionValidator(ApplicationInstance applicationInstance)
		{
			this.applicationInstance = applicationInstance;
		}
		public boolean validateConnection(ConnectionCounter counter, ConnectionHolder ch, byte[] buff)
		{
			// The key is a BigInteger taken from the shared sinfo map, and its toByteArray bytes
			// form a repeating pad. If the entry is absent, keyBI1 is null and the next line
			// throws NullPointerException.
			BigInteger keyBI1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(13 * 21, ""));
			// Buffer byte i is XORed with key byte (i+3) modulo the key length; with a 4-byte key,
			// buffer bytes 0, 1, 2, 3 and 4 use key bytes 3, 0, 1, 2 and 3. The caller's array is
			// modified in place and is then what the delegate sees.
			byte[] keyBytesBI1	= keyBI1.toByteArray();
			// the buffer is decoded in place
			for(int i=0;i<buff.length;i++)
				buff[i] ^= keyBytesBI1[(i+3)%keyBytesBI1.length];
			// The cast to Application means an IApplication of any other class throws
			// ClassCastException here instead of being validated.
			return ((Application)applicationInstance.application).getConnectionValidator().validateConnection(counter, ch, buff);
		}
	}
	
	/**
	 * Works like ConnectionValidator, but for license checks: it XORs the buffer with a different
	 * sinfo key and then hands it to the application's license validator. The constructor attaches
	 * this one shared instance to each of the twenty license counters.
	 */
	class LicenseValidator implements ILicenseValidator {
		private ApplicationInstance applicationInstance = null;
		public LicenseValidator(ApplicationInstance applicationInstance)
		{
			this.applicationInstance = applicationInstance;
		}
		public boolean validateLicense(LicenseCounter counter, LicenseHolder ch, byte[] buff)
		{
			// The key lookup uses a string from JSON.subSequence rather than the one
			// ConnectionValidator uses; a missing entry again fails with NullPointerException on
			// the following line.
			BigInteger keyBI1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", -14 - -41));
			// Same pad rule as the connection check: buffer byte i is XORed with key byte (i+3)
			// modulo the key length, so a 5-byte key gives buffer byte 2 key byte 0.
			byte[] keyBytesBI1	= keyBI1.toByteArray();
			// the buffer is decoded in place
			for(int i=0;i<buff.length;i++)
				buff[i] ^= keyBytesBI1[(i+3)%keyBytesBI1.length];
			// Requires the application to be an Application instance; the modified buffer is
			// passed on as the license data.
			return ((Application)applicationInstance.application).getLicenseValidator().validateLicense(counter, ch, buff);
		}
	}

	/**
	 * Set through fixName in the constructor, so it is never empty at construction time; setName
	 * later stores its argument as given.
	 */
	private String name="";
	/**
	 * Created in the constructor with this instance as owner; stream lookups, DVR and packetizer
	 * removal and name-group registration below all go through it.
	 */
	private MediaStreamMap streams=null;
	private IApplication application = null;
	/**
	 * Copied onto every client in initClient and used in the constructor to find the stream type
	 * definition for the packetizer warning.
	 */
	private String streamType = JSON.subSequence("", 17 - 11);
	/**
	 * Filled from configuration and read in the constructor for the debug and validation flags;
	 * the other WMSProperties fields are simply handed out by their getters.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected WMSProperties streamProperties = new WMSProperties();
	protected WMSProperties mediaCasterProperties = new WMSProperties();
	protected WMSProperties mediaReaderProperties = new WMSProperties();
	protected WMSProperties mediaWriterProperties = new WMSProperties();
	protected WMSProperties rtpProperties = new WMSProperties();
	protected WMSProperties liveStreamPacketizerProperties = new WMSProperties();
	protected WMSProperties transcoderProperties = new WMSProperties();
	protected WMSProperties httpStreamerProperties = new WMSProperties();
	protected WMSProperties managerProperties = new WMSProperties();
	/**
	 * Copied onto each client when it joins, so changing it later affects only clients that join
	 * afterwards.
	 */
	private boolean acceptConnection = true;
	
	/**
	 * An empty value makes the matching get...Path method fall back to a default directory under
	 * the application path; the setters store an expanded path instead.
	 */
	private String streamStorageDir = "";
	private String rsoStorageDir = "";
	private String streamKeyDir = "";

	// clients
	private List<IClient> clients = new ArrayList<IClient>();
	/**
	 * Grows for every client, RTP session and HTTP streamer session added and is never decreased
	 * in this class, so it counts connections since start rather than those present now.
	 */
	private int clientCountTotal = 0;

	// shared objects
	private ISharedObjects sharedObjects = new SharedObjects(false);
	/**
	 * Two separate stores: getSharedObjects(boolean) and the listener methods pick between them
	 * with the persistent flag, and only the persistent one is given a storage directory and
	 * loaded, in init.
	 */
	private ISharedObjects persistentSharedObjects = new SharedObjects(true);

	/**
	 * Listener sets are HashSets, so notification order is unspecified and registering the same
	 * listener twice keeps a single entry.
	 */
	private Set<IClientNotify> clientListeners = new HashSet<IClientNotify>();
	private Set<IRTPSessionNotify> rtpListeners = new HashSet<IRTPSessionNotify>();
	private Set<IHTTPSessionNotify> httpListeners = new HashSet<IHTTPSessionNotify>();
	private Set<IModuleNotify> moduleListeners = new HashSet<IModuleNotify>();
	private Set<IMediaWriterActionNotify> mediaWriterListeners = new HashSet<IMediaWriterActionNotify>();
	private Set<IPushPublishSessionNotify> pushPublishSessionListeners = new HashSet<IPushPublishSessionNotify>();
	
	/**
	 * Guards clients, clientCountTotal, rtpSessions, rtpSessionsByName, all three HTTP streamer
	 * session structures, publishers and lastTouchTime; readers take the read lock and copy,
	 * writers take the write lock.
	 */
	private WMSReadWriteLock clientsLock = new WMSReentrantReadWriteLock();

	// Performance counters
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * One counter per connection type, indexes 0 to 7. updateIOPerformance(int) refreshes type 0
	 * from clients, type 1 from RTP sessions and types 2 to 4 from HTTP protocols, and
	 * removeHTTPStreamerSession can also add into type 6.
	 */
	private IOPerformanceCounter[] ioPerformanceCounters = new IOPerformanceCounter[8];

	/**
	 * Snapshot stored by the previous addIOPerformance(IOPerformanceCounter) call so the next call
	 * can add only the change since then; null before the first call.
	 */
	private IOPerformanceCounter lastIOPerformanceCounter = null;
	/**
	 * Gets ConnectionNotifier as a listener in the constructor and ConnectionValidator after
	 * loadConfig; shutdownClient calls disconnect on it while holding the virtual host's
	 * application lock.
	 */
	private ConnectionCounter connectionCounter =  new ConnectionCounter();
	/**
	 * Twenty counters, each built with its own index 0 to 19 and sharing licenseValidator;
	 * getLicenseCounter hands them out by index.
	 */
	private LicenseCounter[] licenseCounters = new LicenseCounter[20];
	private LicenseValidator licenseValidator = new LicenseValidator(this);
	
	/**
	 * Per-type snapshots used by addIOPerformance(int, IOPerformanceCounter) in the same way
	 * lastIOPerformanceCounter is used for the overall counter; every slot starts null.
	 */
	private IOPerformanceCounter[] lastIOPerformanceCounters = new IOPerformanceCounter[8];
	/**
	 * Filled in the same constructor loop as ioPerformanceCounters, which bounds the loop by that
	 * array's length; both arrays have eight slots, so every slot here is set.
	 */
	private ConnectionCounterSimple[] connectionCounters = new ConnectionCounterSimple[8];
	private ConnectionValidator connectionValidator = new ConnectionValidator(this);
	
	
	/**
	 * Created with the instance; getDateStarted, getTimeRunning, getTimeRunningSeconds and
	 * updateLoggingDuration all read this one timer.
	 */
	private ElapsedTimer elapsedTimer = new ElapsedTimer();

	/**
	 * Milliseconds from System.currentTimeMillis at the last client, RTP session or HTTP session
	 * removal; 0 until the first removal, and also writable through setClientRemoveTime.
	 */
	private long clientRemoveTime = 0;
	/**
	 * Kept in step under the playStreamsByName monitor: stream name to the streams playing it, and
	 * each stream back to the one name it is currently listed under.
	 */
	private Map<String, List<IMediaStream>> playStreamsByName = new HashMap<String, List<IMediaStream>>();
	private Map<IMediaStream, String> playStreamNames = new HashMap<IMediaStream, String>();
	
	/**
	 * Created in the constructor; doWatchdog, shutdown, the media caster start, stop and reset
	 * methods and getProtocolUsage all work through this map.
	 */
	private MediaCasterStreamMap mediaCasterStreams = null;
	
	/**
	 * Holds both IMediaCasterNotify and IMediaCasterNotify2 listeners; the second kind receives
	 * its extra callbacks through instanceof checks in the notify methods.
	 */
	private Set<IMediaCasterNotify> mediaCasterListeners = new HashSet<IMediaCasterNotify>();
	private Set<IMediaReaderActionNotify> mediaReaderListeners = new HashSet<IMediaReaderActionNotify>();
	private Set<ILiveStreamPacketizerActionNotify> liveStreamPacketizerListeners = new HashSet<ILiveStreamPacketizerActionNotify>();
	private Set<ILiveStreamTranscoderNotify> liveStreamTranscoderListeners = new HashSet<ILiveStreamTranscoderNotify>();

	/**
	 * The hook through which shutdownClient calls onDisconnect and shutdown calls onAppStop and
	 * onAppDestroy.
	 */
	private ModuleFunctions modFunctions = new ModuleFunctions();
	/**
	 * Source of the module names walked by notifyModuleLoadAll and notifyModuleUnloadAll and of
	 * the instances returned by getModuleInstance.
	 */
	private ModuleList moduleList = new ModuleList();

	/**
	 * Defaults only: when the application has a virtual host, the constructor overwrites this
	 * value and the ping, validation, pending-write, buffer-time and RTP idle settings with the
	 * host's values before configuration loads.
	 */
	private int applicationTimeout = 6000;
	private int pingTimeout = 12000;
	private int validationFrequency = 8000;
	private int maximumPendingWriteBytes = 0;
	/**
	 * 512*1024 = 524288; unlike the neighbouring limits, the constructor does not take this one
	 * from the virtual host.
	 */
	private int maximumPendingReadBytes = 512*1024;
	private int maximumSetBufferTime = 0;
	private String repeaterOriginUrl = null;
	private String repeaterQueryString = null;
	private String allowDomains[] = null;
	/**
	 * -1 means initClient leaves each client's own idle frequency alone; only a value above zero
	 * is pushed to clients.
	 */
	private int clientIdleFrequency = -1;
	/**
	 * Defaults to -1 but is replaced by the virtual host's RTP idle frequency whenever the
	 * application has a host.
	 */
	private int rtpIdleFrequency = -1;

	private String streamVideoSampleAccess = "";
	private String streamAudioSampleAccess = "";
	private String streamReadAccess = "";
	private String streamWriteAccess = "";
	private String sharedObjectReadAccess = "";
	private String sharedObjectWriteAccess = "";
	/**
	 * Fallback for both the RTP publish and play authentication methods whenever their own fields
	 * below are still null.
	 */
	private String defaultRtpAuthenticationMethod = JSON.subSequence("", 13 - 2);
	/**
	 * null means getRTPPublishAuthenticationMethod returns defaultRtpAuthenticationMethod; the
	 * play field follows the same rule.
	 */
	private String rtpPublishAuthenticationMethod = null;
	private String rtpPlayAuthenticationMethod = null;
	private int rtpAVSyncMethod = 1;
	/**
	 * 10000 by default; only stored and returned by the RTCP wait-time accessors here.
	 */
	private int rtpMaxRTCPWaitTime = 10000;
	
	/**
	 * 90*1000 = 90000 by default; only stored and returned by the RTSP session timeout accessors.
	 */
	private int rtspSessionTimeout = 90*1000;
	private int rtspMaximumPendingWriteBytes = 0;
	
	/**
	 * Every RTP session of this instance; rtpSessionsByName indexes only those whose RTSP stream
	 * has a name, and each name list holds no duplicates.
	 */
	private List<RTPSession> rtpSessions = new ArrayList<RTPSession>();
	private Map<String, List<RTPSession>> rtpSessionsByName = new HashMap<String, List<RTPSession>>();

	/**
	 * HTTP streamer sessions in three views: one flat list, one list per protocol index 0 to 6,
	 * and per protocol a map from stream name to sessions; a session whose protocol is outside 0
	 * to 6 appears only in the flat list.
	 */
	private List<IHTTPStreamerSession> httpStreamerSessions = new ArrayList<IHTTPStreamerSession>();
	/**
	 * Seven slots, each given an empty list in the constructor; addHTTPStreamerSession and the
	 * lookups index them without null checks.
	 */
	private List<IHTTPStreamerSession>[] httpStreamerSessionsByProtocol = new ArrayList[7];
	private Map<String, List<IHTTPStreamerSession>>[] httpStreamerSessionsByNameAndProtocol = new HashMap[7];

	/**
	 * Push-publish sessions by stream and as one flat list; both are guarded by pushPublishLock
	 * rather than clientsLock.
	 */
	private Map<IMediaStream,List<IPushPublishSession>> pushPublishSessionsByStream = new HashMap<IMediaStream, List<IPushPublishSession>>();
	private List<IPushPublishSession> pushPublishSessions = new ArrayList<IPushPublishSession>();
	private Object pushPublishLock = new Object();
	/**
	 * Guarded by clientsLock like the session lists; getPublishers returns a copy.
	 */
	private List<Publisher> publishers = new ArrayList<Publisher>();

	/**
	 * Caps how many missing directory levels createStorageDirs will create for one path; zero or
	 * less turns directory creation off.
	 */
	private int maxStorageDirDepth = 25;
	/**
	 * Default mapper used until setStreamFileMapper replaces it.
	 */
	private IMediaStreamFileMapper streamFileMapper = new MediaStreamFileMapperBase();

	/**
	 * Raw configuration strings as last set; the matching ...Names lists hold the parsed, trimmed
	 * entries and are each guarded by their own monitor.
	 */
	private String liveStreamPacketizerList =  null;
	private String liveStreamTranscoderList =  null;
	private List<String> liveStreamPacketizerNames = new ArrayList<String>();
	private List<String> liveStreamTranscoderNames = new ArrayList<String>();
	private String httpStreamerList = null;
	private List<String> httpStreamerNames = new ArrayList<String>();

	/**
	 * Defaults to this instance, so the internalResolve... methods end in resolvePlayAlias and
	 * resolveStreamAlias below, which hand off to MediaCasterUtils.
	 */
	private IMediaStreamNameAliasProvider streamNameAliasProvider = this;
	/**
	 * Application contexts created lazily, at most one per HTTP streamer name, under this map's
	 * monitor.
	 */
	private Map<String, IHTTPStreamerApplicationContext> httpStreamerApplicationContexts = new HashMap<String, IHTTPStreamerApplicationContext>();

	private LiveStreamTranscoderApplicationContext transcoderApplicationContext = null;
	
	private DvrApplicationContext dvrApplicationContext = null;
	
	/**
	 * Stays null until a range is added, and while it is null isRTPIncomingDatagramPortValid
	 * reports every port invalid.
	 */
	private List<DatagramPortRange> rtpIncomingDatagramPortRanges = null;

	/**
	 * Both default to this, so isLiveStreamPacketize and isLiveStreamTranscode below decide unless
	 * another control is installed.
	 */
	private ILiveStreamPacketizerControl liveStreamPacketizerControl = this;
	private ILiveStreamTranscoderControl liveStreamTranscoderControl = this;

	/**
	 * null until setMediaCasterValidator is called; only stored and returned here.
	 */
	private IMediaCasterValidateMediaCaster mediaCasterValidator = null;
	
	/**
	 * -1 until touch is first called; afterwards the System.currentTimeMillis value of the last
	 * touch, read and written under clientsLock.
	 */
	private long lastTouchTime = -1;
	/**
	 * 5*1000 = 5000 by default; only stored and returned here.
	 */
	private int applicationInstanceTouchTimeout = 5*1000;

	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = JSON.subSequence("", 63 * 51);
	private String rtspConnectionAddressType = Base64.regionMatches(1085 / 169, "");
	private String rtspOriginIpAddress = Base64.regionMatches(39 * 19, "");
	private String rtspOriginAddressType = JSON.subSequence("", 71 + 97);

	/**
	 * True by default; the constructor may override it from properties, and initClient copies it
	 * onto each client.
	 */
	private boolean validateFMLEConnections = true;
	
	protected WMSProperties dvrProperties = new WMSProperties();
	/**
	 * Defaults to this, so shouldDvrRecord below answers for DVR recorders unless another control
	 * is set.
	 */
	private ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl = this;
	/**
	 * Raw recorder list string; dvrRecorderNames holds the parsed, trimmed names under its own
	 * monitor.
	 */
	private String dvrRecorderList =  null;
	private List<String> dvrRecorderNames = new ArrayList<String>();
	
	private Set<ILiveStreamDvrRecorderActionNotify> dvrRecorderListeners = new HashSet<ILiveStreamDvrRecorderActionNotify>();
	private Set<IDvrStreamManagerActionNotify> dvrStreamManagerListeners = new HashSet<IDvrStreamManagerActionNotify>();
	
	/**
	 * null until setMediaListProvider is called; only stored and returned here.
	 */
	private IMediaListProvider mediaListProvider = null;
	
	/**
	 * Defaults to 2; only stored and returned by its accessors in this class.
	 */
	private int mediacasterRTPRTSPRTPTransportMode = 2;
	
	/**
	 * The constructor replaces this default with a boolean property when one is present.
	 */
	private boolean debugAppTimeout = false;
	
	
	private String vodTimedTextProviderList;
	/**
	 * Parsed timed-text provider names; getVODTimedTextProviderSet returns this same list rather
	 * than a copy.
	 */
	private ArrayList<String> vodTimedTextProviderSet = new ArrayList<String>();
	
	protected WMSProperties timedTextProperties = new WMSProperties();
	
	/**
	 * isMediaCacheSourceAllowed walks this list, so while it is empty every source is refused.
	 */
	private List<MediaCacheSourceFilter> mediaCacheFilters = new ArrayList<MediaCacheSourceFilter>();
	
	private WMSProperties streamRecorderProperties = new WMSProperties();
	
	/**
	 * This method should not be called directly.
	 * Used internally by the Application implementation class. 
	 */
	ApplicationInstance(String name, IApplication app)
	{
		// fixName swaps an empty name for a default; a null name throws NullPointerException here
		// before anything else is built.
		this.name = fixName(name);
		this.application = app;
		// Both maps take this instance as owner and exist before loadConfig runs.
		streams = new MediaStreamMap(this);
		mediaCasterStreams = new MediaCasterStreamMap(this);
		
		// Both contexts receive a reference to this instance while its construction is still in
		// progress.
		transcoderApplicationContext = new LiveStreamTranscoderApplicationContext(this);
		dvrApplicationContext = new DvrApplicationContext(this);
		
		// From here on every accept, reject and disconnect on connectionCounter also updates the
		// per-type simple counters.
		ConnectionNotifier connectionNotifier = new ConnectionNotifier(this);
		connectionCounter.addConnectionListener(connectionNotifier);
		
		// Every slot of the two HTTP session arrays is filled so later code can index them without
		// null checks.
		for(int i = 0; i < httpStreamerSessionsByNameAndProtocol.length; i++)
			httpStreamerSessionsByNameAndProtocol[i] = new HashMap<String, List<IHTTPStreamerSession>>();
		
		for(int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
			httpStreamerSessionsByProtocol[i] = new ArrayList<IHTTPStreamerSession>();
		
		// One loop fills both eight-slot arrays, the per-type I/O counters and the per-type
		// connection counters.
		for(int i=0;i<ioPerformanceCounters.length;i++)
		{
			ioPerformanceCounters[i] = new IOPerformanceCounter();
			connectionCounters[i] = new ConnectionCounterSimple();
		}

		// Each license counter receives its own index 0 to 19 and the one shared licenseValidator.
		for(int i=0;i<licenseCounters.length;i++)
		{
			licenseCounters[i] = new LicenseCounter(i);
			licenseCounters[i].setLicenseValidator(licenseValidator);
		}
		
		// Virtual-host values are copied before loadConfig, so any setter call made while loading
		// configuration replaces them rather than being overwritten by them.
		IVHost vhost = app.getVHost();
		if (vhost != null)
		{
			applicationTimeout = vhost.getApplicationTimeout();
			pingTimeout = vhost.getPingTimeout();
			validationFrequency = vhost.getValidationFrequency();
			maximumPendingWriteBytes = vhost.getMaximumPendingWriteBytes();
			maximumSetBufferTime = vhost.getMaximumSetBufferTime();
			rtpIdleFrequency = vhost.getRTPIdleFrequency();
		}

		// Has to run after the maps, arrays and counters above exist and before the property reads
		// below.
		loadConfig();
		
		// The connection validator is attached only once configuration has loaded.
		connectionCounter.setConnectionValidator(connectionValidator);

		// Both flags keep their field defaults when the property is absent; being read after
		// loadConfig, they see any values it stored in properties.
		debugAppTimeout = properties.getPropertyBoolean(JSON.subSequence("", 3 * 35), debugAppTimeout);
		 
		validateFMLEConnections = properties.getPropertyBoolean(Base64.regionMatches(43 * 33, ""), validateFMLEConnections);

		// The stream map's name-group remove delay comes from streamProperties, falling back to
		// the map's current value.
		streams.setNameGroupRemoveDelayTime(streamProperties.getPropertyInt(JSON.subSequence("", 658 / 218), streams.getNameGroupRemoveDelayTime()));
				
		// When packetizers are configured, the stream type's definition is looked up and a warning
		// is logged if one of its boolean properties is false or missing; nothing is changed, and
		// a type with no definition is passed over silently.
		if (liveStreamPacketizerNames.size() > 0)
		{
			String streamType = getStreamType();
			StreamItem streamDef = getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamDef != null)
			{
				if (!streamDef.getProperties().getPropertyBoolean(Base64.regionMatches(-32 - -22, ""), false))
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.subSequence("", 121 - 99)+getContextStr()+Base64.regionMatches(25 * 29, "")+streamType+Base64.regionMatches(116 - 96, "")+liveStreamPacketizerList+Base64.regionMatches(14 + 28, ""));
				}				
			}
		}
	}
	
	/**
	 * Call after construction: it points the persistent shared objects at getRsoStoragePath and
	 * loads them, and that path's directories are created only while the application is running.
	 */
	public void init()
	{
		persistentSharedObjects.setStorageDir(getRsoStoragePath());
		persistentSharedObjects.load();
	}
	
	/**
	 * This method should not be called directly.
	 * Used internally by the Application implementation class. 
	 */
	public void initClient(IClient client)
	{
		// Settings are copied once, at join time; later changes to these instance fields do not
		// reach clients already added.
		client.setStreamType(this.streamType);
		client.setAcceptConnection(this.acceptConnection);
		client.setStreamVideoSampleAccess(this.streamVideoSampleAccess);
		client.setStreamAudioSampleAccess(this.streamAudioSampleAccess);
		client.setStreamReadAccess(this.streamReadAccess);
		client.setStreamWriteAccess(this.streamWriteAccess);
		client.setSharedObjectReadAccess(this.sharedObjectReadAccess);
		client.setSharedObjectWriteAccess(this.sharedObjectWriteAccess);
		client.setLiveStreamPacketizerList(this.liveStreamPacketizerList);
		client.setLiveStreamTranscoderList(this.liveStreamTranscoderList);
		client.setValidateFMLEConnections(this.validateFMLEConnections);
		// Only a positive idle frequency is pushed; the default of -1 leaves the client's own
		// setting.
		if (getClientIdleFrequency() > 0)
			client.setIdleFrequency(getClientIdleFrequency());
		
		// The client is added and counted under the write lock, and listeners are told only after
		// the lock is released, so listener code runs without clientsLock held.
		clientsLock.writeLock().lock();
		
		try
		{
			this.clients.add(client);
			this.clientCountTotal++;
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(586 / 129, ""),e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
		
    	notifyClientConnect(client);
	}

	/**
	 * Rebuilds the expected bytes as ModuleConnect.keyBytes XORed with two sinfo keys and compares
	 * them with keyBytes one position at a time. The first mismatch logs both bytes and ends the
	 * JVM with System.exit(1). keyBytes must be at least as long as ModuleConnect.keyBytes, or
	 * indexing throws.
	 */
	private static void verifyKey(byte keyBytes[])
	{
		// compare values
		byte newKeyBytes[] = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, newKeyBytes, 0, ModuleConnect.keyBytes.length);
		
		BigInteger keyBI1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(264 / 51, ""));
		BigInteger keyBI2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(21 * 11, ""));
		
		byte[] keyBytesBI1	= keyBI1.toByteArray();
		byte[] keyBytesBI2	= keyBI2.toByteArray();

		for(int i=0;i<ModuleConnect.keyBytes.length;i++)
		{
			// Worked case: with two 16-byte keys, position 0 is XORed with BI1 byte 11 and BI2
			// byte 8, and position 5 with BI1 byte 0 and BI2 byte 13.
			newKeyBytes[i] ^= keyBytesBI1[(i+11)%keyBytesBI1.length];
			newKeyBytes[i] ^= keyBytesBI2[(i+8)%keyBytesBI2.length];
			
			if(keyBytes[i] != newKeyBytes[i])
			{
	    		WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 92 + 11)+keyBytes[i]+""+newKeyBytes[i]);
				System.exit(1);
			}
		}
	}
	
	/**
	 * This method should not be called directly.
	 * Used internally by the Application implementation class onDisconnect method. 
	 */
	public void shutdownClient(IClient client)
	{
		// Each teardown step runs in its own try, so a failing module or listener does not stop
		// the steps after it; the order is module callback, listeners, shared objects, list
		// removal, statistics, connection count, then the removal timestamp.
		try
		{
			ModuleFunctions modFuncs = getModFunctions();
			if (modFuncs != null)
				modFuncs.onDisconnect(client);
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(19 * 31, ""),e);
		}
		
		try
		{
			notifyClientDisconnect(client);
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(1064 / 164, ""),e);
		}

		try
		{
			// The client's membership in both shared-object stores is dropped before it leaves the
			// clients list.
			sharedObjects.removeClient(client);
			persistentSharedObjects.removeClient(client);
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(-46 - -16, ""),e);
		}

		// clientsLock is released before the virtual host's application lock is taken below, so
		// the two locks are never held together on this path.
		clientsLock.writeLock().lock();
		
		try
		{
			this.clients.remove(client);
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(-1 - -54, ""),e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}

		// Folds the client's final traffic into the overall counter and the type-0 counter; both
		// calls require the Client class, and a failed cast is only logged.
		try
		{
			((Client)client).addIOPerformance(ioPerformanceCounter);
			((Client)client).addIOPerformance2(ioPerformanceCounters[0]);
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 19 + 78),e);
		}

		try
		{
			// Builds a copy of ModuleConnect.keyBytes XORed with one sinfo key at offset i+11 and
			// gives it to disconnect. verifyKey then ends the process unless each byte of that
			// array equals ModuleConnect.keyBytes XORed with both of its keys.
			byte keyBytes[] = new byte[ModuleConnect.keyBytes.length];
			System.arraycopy(ModuleConnect.keyBytes, 0, keyBytes, 0, ModuleConnect.keyBytes.length);
			
			BigInteger keyBI = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(-31 - -9, ""));
			byte[] keyBytes1	= keyBI.toByteArray();
			for(int i=0;i<keyBytes.length;i++)
				keyBytes[i] ^= keyBytes1[(i+11)%keyBytes1.length];
			
			IVHost vhost = getVHost();
			WMSReadWriteLock lock = vhost.getApplicationLock();

			// disconnect runs under the virtual host's application write lock, the same lock
			// disconnectAllClients holds while it kills clients.
			lock.writeLock().lock();
			try
			{
				connectionCounter.disconnect(((Client)client).getConnectionHolder(), keyBytes);
			}
			catch(Exception e)
			{
	    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 51 * 43),e);
			}
			finally
			{
				lock.writeLock().unlock();
			}

			verifyKey(keyBytes);
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(685 / 220, ""),e);
		}
		
		// Stamped last, after every removal step, even if earlier steps failed.
		clientRemoveTime = System.currentTimeMillis();
	}


	/**
	 * Holds the virtual host's application write lock for the whole sweep and works on copies from
	 * getClients, getRTPSessions and getHTTPStreamerSessions, which take clientsLock inside it;
	 * the lock order here is application lock first, clientsLock second. Each item has its own
	 * try, so one failure does not stop the rest.
	 */
	public void disconnectAllClients()
	{
		IVHost vhost = application.getVHost();
		WMSReadWriteLock lock = vhost.getApplicationLock();

		lock.writeLock().lock();
		
		try
		{
			List<IClient> clientList = getClients();
			
			for(IClient client : clientList)
			{
				if (client == null)
					continue;

				try
				{
					// Clients are ended through the virtual host by id rather than removed from
					// the local list directly.
					vhost.killClient(client.getClientId());
				}
				catch(Exception e)
				{
		            WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(13 * 45, "")+client.getClientId()+JSON.subSequence("", 510 / 91),e);
				}
			}
			
			RTPContext rtpContext = vhost.getRTPContext();

			List<RTPSession> rtpSessionList = getRTPSessions();

			for (RTPSession rtpSession : rtpSessionList)
			{
				try
				{
					if (rtpSession != null)
					{
						// An RTP session's I/O session is closed first, then the RTP context shuts
						// the session down; a session with no I/O session is still shut down.
						BaseIoSession ioSession = rtpSession.getIoSession();
						if (ioSession != null)
							ioSession.close();
					
						rtpContext.shutdownRTPSession(rtpSession);
					}
				}
				catch(Exception e)
				{
		            WMSLoggerFactory.getLogger(Application.class).error(JSON.subSequence("", 614 / 110), e);
				}
			}

			// HTTP streamer sessions are shut down last; null entries in the copy are skipped.
			List<IHTTPStreamerSession> httpSessionList = getHTTPStreamerSessions();

			for (IHTTPStreamerSession httpSession : httpSessionList)
			{
				if (httpSession == null)
					continue;
				
				try
				{
					httpSession.shutdown();
				}
				catch(Exception e)
				{
		            WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(-25 - 35, ""), e);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.subSequence("", 51 * 11), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}

	/**
	 * This method should not be called directly.
	 * Used internally by the Application implementation class. 
	 */
	public void shutdown(boolean restart, boolean forceClose)
	{
		// Order: media caster streams, then DVR recorders, then module stop and destroy callbacks,
		// then an unload notice for every module. getModFunctions returns the field set at
		// construction, so modFuncs is used without a null check.
		mediaCasterStreams.shutdown(true);
		shutdownDvrRecorders();
		ModuleFunctions modFuncs = getModFunctions();
		modFuncs.onAppStop(this);
		modFuncs.onAppDestroy(this);
		notifyModuleUnloadAll();
	}

	/**
	 * For every stream, each name in liveStreamPacketizerList is checked through the current
	 * packetizer control; the packetizer is removed from the stream only when its definition
	 * exists, is not a repeater and has a certain boolean property false or absent. Names without
	 * a definition are skipped.
	 */
	protected void shutdownLiveStreamPacketizers()
	{
		for(IMediaStream stream : streams.getStreams())
		{
			String streamName = stream.getName();
			String streamExt = null;
			Map<String, IMediaStream> streamMap = new HashMap<String, IMediaStream>();

			String ps = liveStreamPacketizerList;
			if (ps != null && ps.length() > 0)
			{
				LiveStreamPacketizerList liveStreamPacketizers = this.application.getVHost().getLiveStreamPacketizerList();
				ps = ps.replace("", "").replace("", "");
				// Pieces come from splitting on a separator string returned by JSON.subSequence;
				// each is trimmed and empty ones are ignored.
				String apl[] = ps.split(JSON.subSequence("", 289 / 74));
				for (int i = 0; i < apl.length; i++)
				{
					String packetizer = apl[i].trim();
					if (packetizer.length() > 0)
					{
						// Goes through getLiveStreamPacketizerControl, so a replacement control
						// can keep a packetizer on a given stream; the default control accepts
						// every pair.
						if (getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizer, stream))
						{
							LiveStreamPacketizerItem packetizerDef = liveStreamPacketizers.getLiveStreamPacketizerDef(packetizer);
							if (packetizerDef != null)
							{
								if (!packetizerDef.isRepeater())
								{
									if (!packetizerDef.getProperties().getPropertyBoolean(JSON.subSequence("", 40 - 35), false))
									{
										streams.removeLiveStreamPacketizer(streamName, packetizer);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	protected void shutdownDvrRecorders()
	{
		// Removes the DVR recorder for every stream name the stream map currently holds.
		for(IMediaStream stream : streams.getStreams())
		{
			String streamName = stream.getName();
			streams.removeDvrRecorder(streamName);
		}
	}

	/**
	 * Only the empty string is replaced, with a default from Base64.regionMatches; any other name
	 * is returned unchanged, and null throws NullPointerException on length.
	 */
	public static String fixName(String name)
	{
		if (name.length() == 0)
		{
 			name = Base64.regionMatches(59 * 63, "");
		}
		
		return name;
	}

	/**
	 * Three outcomes: an existing local config file is loaded through its file URL; otherwise, if
	 * Bootstrap supplies a config URL, three URL-encoded values (the virtual host name, a fixed
	 * value and the application name) are appended and that URL is loaded; with neither, an error
	 * is logged and every field keeps its default.
	 */
	private final void loadConfig()
	{
		String configPath = this.application.getConfigPath();

		if (new File(configPath).exists())
			ApplicationUtils.loadConfigFile(this, URLUtils.pathToFileURL(configPath));
		else
		{
			if (Bootstrap.getConfigURL() != null)
			{
				String configURLStr = URLUtils.appendParamsToUrl(Bootstrap.getConfigURL(), 
																Base64.regionMatches(51 * 3, "")
				                                               +URLUtils.encodeValue(getVHost().getName())
				                                               +JSON.subSequence("", 59 * 41)
				                                               +URLUtils.encodeValue(JSON.subSequence("", 30 - -48))
				                                               +Base64.regionMatches(55 * 3, "")
				                                               +URLUtils.encodeValue(getApplication().getName()));
				
				ApplicationUtils.loadConfigFile(this, configURLStr);
			}
			else
			{
        		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 41 * 27)+configPath);
			}
		}
	}

	public void notifyModuleLoadAll()
	{
		// Tells module listeners about each module in moduleList, in the key order of its item
		// map.
		for(String modName : (Set<String>)moduleList.getModuleItems().keySet())
		{
			ModuleItem modItem = moduleList.getModuleItem(modName);
			notifyModuleLoad(modItem);
		}
	}

	public void notifyModuleUnloadAll()
	{
		// Used by shutdown after the module stop and destroy callbacks; walks the same module
		// names as notifyModuleLoadAll.
		for(String modName : (Set<String>)moduleList.getModuleItems().keySet())
		{
			ModuleItem modItem = moduleList.getModuleItem(modName);
			notifyModuleUnload(modItem);
		}
	}
	
	// IApplicationInstance
	
	/** 
	 * Returns the {@link IApplication} instances that represents the application configuration this application instance is running under.
	 */
	
	public IApplication getApplication()
	{
		return application;
	}
	
	/** 
	 * Returns the context url that the application instance is associated with.
	 */
	
	public String getName()
	{
		return name;
	}
	
	/** 
	 * Sets the name for the application instance context url it is associated with.
	 */
	
	public void setName(String v)
	{
		this.name = v;
	}
	
	/**
	 * Returns a reference to the object that manages all the media streams associated with this application instance.
	 * 
	 * @return
	 */
	
	public MediaStreamMap getStreams()
	{
		return streams;
	}

	/**
	 * Returns the virtual host this application instance is running under.
	 */
	
	public IVHost getVHost()
	{
		return application.getVHost();
	}


	/**
	 * Returns the path to the directory where all recordings should be stored for this application instance. This is configured in the Application.xml
	 * file under the StorageDir directive. 
	 */
	public String getStreamStoragePath()
	{
		// Returns streamStorageDir whenever it is set; only an empty value triggers the default
		// below.
		String rtr = streamStorageDir;
		
		if (rtr.length() == 0)
		{
			// Default: the application path plus a fixed subdirectory. Only while the application
			// is running are that directory and a per-instance child created and the instance name
			// appended; for an application path "/apps/live" and instance "inst1", the result is
			// "/apps/live/<dir>/inst1" while running and "/apps/live/<dir>" otherwise.
			rtr = application.getApplicationPath()+File.separatorChar+JSON.subSequence("", 47 * 41);

			if (application.isRunning())
			{
				try
				{
					File file = new File(rtr);
					if (!file.exists())
						file.mkdir();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", -2 - 41), e);
				}
				
				// The instance name is appended whether or not the directory above could be
				// created.
				rtr+= File.separatorChar+this.name;

				try
				{
					File file = new File(rtr);

					if (!file.exists())
						file.mkdir();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 32 - 47), e);
				}

			}
		}
		
		return rtr;
	}

	/**
	 * Returns the path to the key directory for this application instance. 
	 */
	public String getStreamKeyPath()
	{
		// Same scheme as getStreamStoragePath with a different default subdirectory: a configured
		// streamKeyDir wins, otherwise the default and its per-instance child are created only
		// while the application runs.
		String rtr = streamKeyDir;
		
		if (rtr.length() == 0)
		{
			rtr = application.getApplicationPath()+File.separatorChar+Base64.regionMatches(11 - 7, "");

			if (application.isRunning())
			{
				try
				{
					File file = new File(rtr);
					if (!file.exists())
						file.mkdir();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 156 / 49), e);
				}
				
				rtr+= File.separatorChar+this.name;

				try
				{
					File file = new File(rtr);

					if (!file.exists())
						file.mkdir();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(1082 / 157, ""), e);
				}

			}
		}
		
		return rtr;
	}
	
	
	/**
	 * Returns the path where remote shared objects should be persisted.
	 */
	public String getRsoStoragePath()
	{
		// Same scheme again for remote shared objects; init relies on this path when it loads the
		// persistent store.
		String rtr = rsoStorageDir;
		
		if (rtr.length() == 0)
		{
			rtr = application.getApplicationPath()+File.separatorChar+JSON.subSequence("", 506 / 126);

			if (application.isRunning())
			{
				try
				{
					File file = new File(rtr);
					if (!file.exists())
						file.mkdir();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(25 * 35, ""), e);
				}
				
				rtr+= File.separatorChar+this.name;

				try
				{
					File file = new File(rtr);

					if (!file.exists())
						file.mkdir();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(1602 / 252, ""), e);
				}

			}
		}
		
		return rtr;
	}
	
	/**
	 * Returns properties associated with the applicaton instance. These are configured under the Properties element in the Application.xml
	 * configuration file.
	 * @return
	 */
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	@NoMBean
	public WMSProperties getManagerProperties()
	{
		return this.managerProperties;
	}

	/** 
	 * Returns the stream type for this application instance.
	 */ 
	public String getStreamType()
	{
		return this.streamType;
	}

	
	/**
	 * Sets the stream type for this application instance. This is configured from the StreamType element in the Application.xml configuration file.
	 * 
	 * @param v
	 */
	public void setStreamType(String v)
	{
		this.streamType = v;
	}
		
	/**
	 * Returns true is this application instance is configured to allow new connections.
	 */
	public boolean isAcceptConnection()
	{
		return this.acceptConnection;
	}

	/**
	 * Sets whether this application instance should allow connections.
	 */
	public void setAcceptConnection(boolean v)
	{
		this.acceptConnection = v;
	}
	
	public WMSReadWriteLock getClientsLockObj()
	{
		return clientsLock;
	}
	
	/**
	 * Current number of clients in the list, read under the read lock; unlike getClientCountTotal
	 * it falls when clients leave.
	 */
	public int getClientCount()
	{
		int rtr = 0;
		
		clientsLock.readLock().lock();
		
		try
		{
			rtr = clients.size();
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(20 - -25, ""),e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtr;
	}
	
	public int getClientCountTotal()
	{
		// Reads the running total, which counts RTP and HTTP sessions as well as clients.
		int rtr = 0;
		
		clientsLock.readLock().lock();
		
		try
		{
			rtr = clientCountTotal;
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 41 * 33),e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtr;
	}

	public void incClientCountTotal()
	{
		clientsLock.readLock().lock();
		
		try
		{
			clientCountTotal++;
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(79 + 104, ""),e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
	}

	/**
	 * Returns a list of connected clients.
	 */
	public List<IClient> getClients()
	{
		// Returns a fresh copy, so callers can iterate while clients join or leave, and changes to
		// the copy do not affect the instance.
		List<IClient> mClients = new ArrayList<IClient>();
		
		clientsLock.readLock().lock();
		
		try
		{
			mClients.addAll(clients);
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(47 * 9, ""),e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return mClients;
	}

	public IClient getClient(int index)
	{
		IClient client = null;

		WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(1010 / 202, ""));
		
		return client;
	}

	/**
	 * Returns the client with the specified id.
	 */
	public IClient getClientById(int id)
	{
		// Looks the id up in the virtual host's client table rather than in this instance's
		// clients list.
		return getVHost().getClient(id);
	}

	/**
	 * Returns the non-persistent shared objects associated with this application instance.
	 */
	public ISharedObjects getSharedObjects()
	{
		return getSharedObjects(false);
	}


	/**
	 * Returns the shared objects associated with this application instance.
	 * @param persistent should be set to true if you are looking for a persistent set of remote shared objects.
	 */
	public ISharedObjects getSharedObjects(boolean persistent)
	{
		// The persistent flag selects the store; the one-argument overload above asks for the
		// non-persistent one.
		return (persistent) ? persistentSharedObjects : sharedObjects;
	}
	
	/**
	 * Adds a listener that is notified of live stream packetizer creation, initialization and destruction.
	 */
	public void addLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		// Registration and removal lock the set itself, the same monitor the notify methods hold
		// while copying it.
		synchronized(liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.add(listener);
		}
	}
	
	/**
	 * Removes a live stream packetizer listener.
	 */
	public void removeLiveStreamPacketizerListener(ILiveStreamPacketizerActionNotify listener)
	{
		synchronized(liveStreamPacketizerListeners)
		{
			liveStreamPacketizerListeners.remove(listener);
		}
	}

	/**
	 * See {@link ILiveStreamPacketizerActionNotify#onLiveStreamPacketizerCreate(ILiveStreamPacketizer, String)}
	 */
	public void notifyLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		// Packetizers that also implement IDvrStreamManager go to the DVR stream manager listeners
		// only; packetizer listeners never see them.
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			notifyDvrStreamManagerCreate((IDvrStreamManager)liveStreamPacketizer, streamName);
		}
		else
		{
			ArrayList<ILiveStreamPacketizerActionNotify> list = null;
			synchronized(liveStreamPacketizerListeners)
			{
				// The set is copied under its monitor and callbacks run on the copy outside it, so
				// a listener may add or remove listeners while being notified; an exception from
				// one listener propagates and the listeners after it are skipped.
				list = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
			}
			
			for (ILiveStreamPacketizerActionNotify listener : list)
			{
				listener.onLiveStreamPacketizerCreate(liveStreamPacketizer, streamName);
			}
		}
	}
	
	
	/**
	 * See {@link com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify#onLiveStreamPacketizerDestroy(com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer)}
	 * for additional information.
	 */
	public void notifyLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			// DVR stream managers are routed to the DVR destroy notice instead of the packetizer
			// listeners.
			notifyDvrStreamManagerDestroy((IDvrStreamManager)liveStreamPacketizer);
		}
		else
		{
			ArrayList<ILiveStreamPacketizerActionNotify> list = null;
			synchronized(liveStreamPacketizerListeners)
			{
				list = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
			}
	
			for (ILiveStreamPacketizerActionNotify listener : list)
			{
				listener.onLiveStreamPacketizerDestroy(liveStreamPacketizer);
			}
		}
	}
	
	/**
	 * See {@link com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizerActionNotify#onLiveStreamPacketizerInit(com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer, String)}
	 * for additional information.
	 */
	public void notifyLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName)
	{
		if (liveStreamPacketizer instanceof IDvrStreamManager)
		{
			// The stream name is dropped for DVR stream managers, since notifyDvrStreamManagerInit
			// takes none.
			notifyDvrStreamManagerInit((IDvrStreamManager)liveStreamPacketizer);
		}
		else
		{
			ArrayList<ILiveStreamPacketizerActionNotify> list = null;
			synchronized(liveStreamPacketizerListeners)
			{
				list = new ArrayList<ILiveStreamPacketizerActionNotify>(liveStreamPacketizerListeners);
			}
	
			for (ILiveStreamPacketizerActionNotify listener : list)
			{
				listener.onLiveStreamPacketizerInit(liveStreamPacketizer, streamName);
			}
		}
	}
	
	/**
	 * Adds a listener that is notified of transcoder object creates, inits and destroys.
	 */
	public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.add(listener);
		}
	}
	
	/**
	 * Removes a listener from the list of listeners that will be notified of transcoder object 
	 * creates and destroys.
	 */
	public void removeLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener)
	{
		synchronized(liveStreamTranscoderListeners)
		{
			liveStreamTranscoderListeners.remove(listener);
		}
	}

	/**
	 * See {@link com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify#onLiveStreamTranscoderCreate(com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder, IMediaStream)}
	 */
	public void notifyLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		// Same copy-then-call pattern as the packetizer notices, without any DVR routing; an
		// exception from a listener stops the remaining ones.
		ArrayList<ILiveStreamTranscoderNotify> list = null;
		synchronized(liveStreamTranscoderListeners)
		{
			list = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}
		
		for (ILiveStreamTranscoderNotify listener : list)
		{
			listener.onLiveStreamTranscoderCreate(liveStreamTranscoder, stream);
		}
	}
	
	
	/**
	 * See {@link com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify#onLiveStreamTranscoderDestroy(com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder, IMediaStream)}
	 * for additional information.
	 */
	public void notifyLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> list = null;
		synchronized(liveStreamTranscoderListeners)
		{
			list = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}

		for (ILiveStreamTranscoderNotify listener : list)
		{
			listener.onLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
		}
	}
	
	/**
	 * See {@link com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify#onLiveStreamTranscoderInit(com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder, IMediaStream)}
	 * for additional information.
	 */
	public void notifyLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream)
	{
		ArrayList<ILiveStreamTranscoderNotify> list = null;
		synchronized(liveStreamTranscoderListeners)
		{
			list = new ArrayList<ILiveStreamTranscoderNotify>(liveStreamTranscoderListeners);
		}

		for (ILiveStreamTranscoderNotify listener : list)
		{
			listener.onLiveStreamTranscoderInit(liveStreamTranscoder, stream);
		}
	}
	
	public void addMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.add(listener);
		}
	}

	public void removeMediaReaderListener(IMediaReaderActionNotify listener)
	{
		synchronized(mediaReaderListeners)
		{
			mediaReaderListeners.remove(listener);
		}
	}

	public void notifyMediaReaderCreate(IMediaReader mediaReader)
	{
		// Each media reader notice copies the listener set under its monitor and calls every
		// listener on the copy; a throwing listener ends the loop.
		ArrayList<IMediaReaderActionNotify> list = null;
		synchronized(mediaReaderListeners)
		{
			list = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for (IMediaReaderActionNotify listener : list)
			listener.onMediaReaderCreate(mediaReader);
	}

	public void notifyMediaReaderInit(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> list = null;
		synchronized(mediaReaderListeners)
		{
			list = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for (IMediaReaderActionNotify listener : list)
			listener.onMediaReaderInit(mediaReader, stream);
	}

	public void notifyMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> list = null;
		synchronized(mediaReaderListeners)
		{
			list = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for (IMediaReaderActionNotify listener : list)
			listener.onMediaReaderOpen(mediaReader, stream);
	}
	
	public void notifyMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> list = null;
		synchronized(mediaReaderListeners)
		{
			list = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for (IMediaReaderActionNotify listener : list)
			listener.onMediaReaderExtractMetaData(mediaReader, stream);
	}

	public void notifyMediaReaderClose(IMediaReader mediaReader, IMediaStream stream)
	{
		ArrayList<IMediaReaderActionNotify> list = null;
		synchronized(mediaReaderListeners)
		{
			list = new ArrayList<IMediaReaderActionNotify>(mediaReaderListeners);
		}
		
		for (IMediaReaderActionNotify listener : list)
			listener.onMediaReaderClose(mediaReader, stream);
	}
	
	/**
	 * Both overloads store into mediaCasterListeners; since an IMediaCasterNotify2 fits into this
	 * Set of IMediaCasterNotify, it is a subtype, and removeMediaCasterListener removes it as
	 * well.
	 */
	public void addMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}
	
	public void addMediaCasterListener(IMediaCasterNotify2 listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.add(listener);
		}
	}

	public void removeMediaCasterListener(IMediaCasterNotify listener)
	{
		synchronized(mediaCasterListeners)
		{
			mediaCasterListeners.remove(listener);
		}
	}

	/**
	 * Unlike most notifiers here, each media caster callback has its own try, so a throwing
	 * listener is logged and the rest still run.
	 */
	public void notifyMediaCasterCreate(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> list = null;
		synchronized(mediaCasterListeners)
		{
			list = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : list)
		{
			try
			{
				listener.onMediaCasterCreate(mediaCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 20 - 37), e);
			}
		}
	}

	public void notifyMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> list = null;
		synchronized(mediaCasterListeners)
		{
			list = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : list)
		{
			try
			{
				listener.onMediaCasterDestroy(mediaCaster);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 19 + 13), e);
			}
		}
	}

	public void notifyMediaCasterRegisterPlayer(IMediaCaster mediaCaster,IMediaStreamPlay mediaStreamPlay)
	{
		ArrayList<IMediaCasterNotify> list = null;
		synchronized(mediaCasterListeners)
		{
			list = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : list)
		{
			try
			{
				listener.onRegisterPlayer(mediaCaster, mediaStreamPlay);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 25 * 31), e);
			}
		}
	}

	public void notifyMediaCasterUnRegisterPlayer(IMediaCaster mediaCaster,IMediaStreamPlay mediaStreamPlay)
	{
		ArrayList<IMediaCasterNotify> list = null;
		synchronized(mediaCasterListeners)
		{
			list = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : list)
		{
			try
			{
				listener.onUnRegisterPlayer(mediaCaster, mediaStreamPlay);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", -7 - 14), e);
			}
		}
	}
	
	public void notifyMediaCasterSetSourceStream(IMediaCaster mediaCaster,IMediaStream sourceStream)
	{
		ArrayList<IMediaCasterNotify> list = null;
		synchronized(mediaCasterListeners)
		{
			list = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : list)
		{
			try
			{
				listener.onSetSourceStream(mediaCaster, sourceStream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(60 + 3, ""), e);
			}
		}
	}

	public void notifyMediaCasterConnectStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> list = null;
		synchronized(mediaCasterListeners)
		{
			list = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : list)
		{
			try
			{
				// Connect, stream start and stream stop notices reach only listeners implementing
				// IMediaCasterNotify2; plain IMediaCasterNotify listeners are skipped without
				// error.
				if (listener instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2)listener).onConnectStart(mediaCaster);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 75 + 4), e);
			}
		}
	}

	public void notifyMediaCasterConnectSuccess(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> list = null;
		synchronized(mediaCasterListeners)
		{
			list = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : list)
		{
			try
			{
				if (listener instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2)listener).onConnectSuccess(mediaCaster);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 553 / 129), e);
			}
		}
	}

	public void notifyMediaCasterConnectFailure(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> list = null;
		synchronized(mediaCasterListeners)
		{
			list = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : list)
		{
			try
			{
				if (listener instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2)listener).onConnectFailure(mediaCaster);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(522 / 147, ""), e);
			}
		}
	}

	public void notifyMediaCasterStreamStart(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> list = null;
		synchronized(mediaCasterListeners)
		{
			list = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : list)
		{
			try
			{
				if (listener instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2)listener).onStreamStart(mediaCaster);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(57 * 55, ""), e);
			}
		}
	}

	public void notifyMediaCasterStreamStop(IMediaCaster mediaCaster)
	{
		ArrayList<IMediaCasterNotify> list = null;
		synchronized(mediaCasterListeners)
		{
			list = new ArrayList<IMediaCasterNotify>(mediaCasterListeners);
		}
		
		for(IMediaCasterNotify listener : list)
		{
			try
			{
				if (listener instanceof IMediaCasterNotify2)
				{
					((IMediaCasterNotify2)listener).onStreamStop(mediaCaster);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(112 + 124, ""), e);
			}
		}
	}

	
	/**
	 * Add a client listener object. The client listener is called when clients are added/removed from the application.
	 * @param listener
	 */
	public void addClientListener(IClientNotify listener)
	{
		synchronized(clientListeners)
		{
			clientListeners.add(listener);
		}
	}
	
	/**
	 * Remove a client listener object.
	 * @param listener
	 */
	public void removeClientListener(IClientNotify listener)
	{
		synchronized(clientListeners)
		{
			clientListeners.remove(listener);
		}
	}
	
	/**
	 * Add a RTP listener object. The RTP listener is called when RTP sessions are created and destroyed.
	 * @param listener
	 */
	public void addRTPListener(IRTPSessionNotify listener)
	{
		synchronized(rtpListeners)
		{
			rtpListeners.add(listener);
		}
	}
	
	/**
	 * Remove a RTP listener object.
	 * @param listener
	 */
	public void removeRTPListener(IRTPSessionNotify listener)
	{
		synchronized(rtpListeners)
		{
			rtpListeners.remove(listener);
		}
	}

	/**
	 * Notifies all of the RTPListeners that the session has been created
	 * @see {com.lanteza.wms.rtp.model.IRTPSessionNotify#onRTPSessionCreate(RTPSession)}
	 */
	public void notifyRTPSessionCreate(RTPSession rtpSession)
	{
		// RTP session notices use the copy-then-call pattern without per-listener catching, so one
		// failing listener skips the rest.
		ArrayList<IRTPSessionNotify> list = null;
		synchronized(rtpListeners)
		{
			list = new ArrayList<IRTPSessionNotify>(rtpListeners);
		}

		for (IRTPSessionNotify listener : list)
		{
			listener.onRTPSessionCreate(rtpSession);
		}
	}

	public void notifyRTPSessionDestroy(RTPSession rtpSession)
	{
		ArrayList<IRTPSessionNotify> list = null;
		synchronized(rtpListeners)
		{
			list = new ArrayList<IRTPSessionNotify>(rtpListeners);
		}

		for (IRTPSessionNotify listener : list)
		{
			listener.onRTPSessionDestroy(rtpSession);
		}
	}

	
	/**
	 * Add a HTTP listener object. The HTTP listener is called when HTTP streamer sessions are created and destroyed.
	 * @param listener
	 */
	public void addHTTPListener(IHTTPSessionNotify listener)
	{
		synchronized(httpListeners)
		{
			httpListeners.add(listener);
		}
	}
	
	/**
	 * Remove a HTTP listener object.
	 * @param listener
	 */
	public void removeHTTPListener(IHTTPSessionNotify listener)
	{
		synchronized(httpListeners)
		{
			httpListeners.remove(listener);
		}
	}

	/**
	 * Notifies all of the HTTPListeners that the session has been created
	 * @see {com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify#notifyHTTPSessionCreate(IApplicationInstance, IHTTPStreamerSession)}
	 */
	public void notifyHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		// Listeners receive this instance along with the session, so one listener object can serve
		// several application instances.
		ArrayList<IHTTPSessionNotify> list = null;
		synchronized(httpListeners)
		{
			list = new ArrayList<IHTTPSessionNotify>(httpListeners);
		}

		for (IHTTPSessionNotify listener : list)
		{
			listener.notifyHTTPSessionCreate(this, httpSession);
		}
	}

	public void notifyHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		ArrayList<IHTTPSessionNotify> list = null;
		synchronized(httpListeners)
		{
			list = new ArrayList<IHTTPSessionNotify>(httpListeners);
		}

		for (IHTTPSessionNotify listener : list)
		{
			listener.notifyHTTPSessionDestroy(this, httpSession);
		}
	}

	
	/**
	 * Add a media writer listener object. The media writer listener is called when the media writer completes a write.
	 * @param listener
	 */
	public void addMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.add(listener);
		}
	}
	
	
	/**
	 * Remove a media writer listener object.
	 * @param listener
	 */
	public void removeMediaWriterListener(IMediaWriterActionNotify listener)
	{
		synchronized(mediaWriterListeners)
		{
			mediaWriterListeners.remove(listener);
		}
	}
	
	
	/**
	 * @see com.lanteza.wms.stream.IMediaWriterActionNotify
	 */

	public void notifyMediaWriterOnWriteComplete(IMediaStream stream, File file)
	{
		// Write-completion and metadata notices both run on a copy of mediaWriterListeners taken
		// under its monitor.
		ArrayList<IMediaWriterActionNotify> list = null;
		synchronized(mediaWriterListeners)
		{
			list = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify listener : list)
		{
			listener.onWriteComplete(stream, file);
		}
	}

	
	/**
	 * @see com.lanteza.wms.stream.IMediaWriterActionNotify
	 */

	public void notifyMediaWriterOnFLVAddMetadata(IMediaStream stream, Map<String, Object> props)
	{
		ArrayList<IMediaWriterActionNotify> list = null;
		synchronized(mediaWriterListeners)
		{
			list = new ArrayList<IMediaWriterActionNotify>(mediaWriterListeners);
		}

		for (IMediaWriterActionNotify listener : list)
		{
			listener.onFLVAddMetadata(stream, props);
		}
	}

	/**
	 * Add a module listener object. The module listener is called when a module is loaded or unloaded.
	 * @param listener
	 */
	public void addModuleListener(IModuleNotify listener)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.add(listener);
		}
	}
	
	/**
	 * Remove a module listener object.
	 * @param listener
	 */
	public void removeModuleListener(IModuleNotify listener)
	{
		synchronized(moduleListeners)
		{
			moduleListeners.remove(listener);
		}
	}

	/**
	 * @hide
	 */
	public void notifyModuleLoad(ModuleItem moduleItem)
	{
		// Module notices copy moduleListeners and call each listener; notifyModuleLoadAll and
		// notifyModuleUnloadAll call these once per module.
		ArrayList<IModuleNotify> list = null;
		synchronized(moduleListeners)
		{
			list = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for (IModuleNotify listener : list)
		{
			listener.onModuleLoad(moduleItem);
		}
	}
	
	public void notifyModuleUnload(ModuleItem moduleItem)
	{
		ArrayList<IModuleNotify> list = null;
		synchronized(moduleListeners)
		{
			list = new ArrayList<IModuleNotify>(moduleListeners);
		}

		for(IModuleNotify listener : list)
		{
			listener.onModuleUnload(moduleItem);
		}
	}

	/**
	 * @hide
	 */
	public void notifyClientConnect(IClient client)
	{
		// initClient calls this after the client is in the list and the lock is released, so
		// listeners already see it through getClients.
		ArrayList<IClientNotify> list = null;
		synchronized(clientListeners)
		{
			list = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : list)
		{
			listener.onClientConnect(client);
		}
	}
	
	/**
	 * @hide
	 */
	public void notifyClientDisconnect(IClient client)
	{
		// shutdownClient calls this before the client leaves the list, inside its own try so a
		// failing listener does not block the cleanup steps.
		ArrayList<IClientNotify> list = null;
		synchronized(clientListeners)
		{
			list = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : list)
		{
			listener.onClientDisconnect(client);
		}
	}

	/**
	 * @hide
	 */
	public void notifyClientAccept(IClient client)
	{
		ArrayList<IClientNotify> list = null;
		synchronized(clientListeners)
		{
			list = new ArrayList<IClientNotify>(clientListeners);
		}

		for(IClientNotify listener : list)
		{
			listener.onClientAccept(client);
		}
	}
	
	
	/**
	 * @hide
	 */
	public void notifyClientReject(IClient client)
	{
		ArrayList<IClientNotify> list = null;
		synchronized(clientListeners)
		{
			list = new ArrayList<IClientNotify>(clientListeners);
		}

		for (IClientNotify listener : list)
		{
			listener.onClientReject(client);
		}
	}
	
	/**
	 * Add a media stream listener object. The media stream listener is called when new streams are created.
	 * @param listener
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		// Stream listeners are kept by the stream map, not by this instance.
		streams.addMediaStreamListener(listener);
	}
	
	/**
	 * Remove a media stream listener object.
	 * @param listener
	 */
	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		streams.removeMediaStreamListener(listener);
	}
	
	/**
	 * Add a shared object listener object. The listener is called when a remote shared object is accessed.
	 * @param listener
	 * @param persistent
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		// The persistent flag chooses which of the two shared-object stores gets the listener.
		ISharedObjects so = (persistent) ? persistentSharedObjects : sharedObjects;
		
		so.addSharedObjectListener(listener);
	}
	
	/**
	 * Removed a shared object listener object. 
	 * @param listener
	 * @param persistent
	 */
	public void removeSharedObjectListener(ISharedObjectNotify listener, boolean persistent)
	{
		ISharedObjects so = (persistent) ? persistentSharedObjects : sharedObjects;
		
		so.removeSharedObjectListener(listener);
	}

	/**
	 * Copies, under the read lock, only the collections that are non-empty, leaving the others
	 * null, then has each client and session add its traffic into ioPerformanceCounter outside the
	 * lock. The same counter object is returned on every call, and every element of clients must
	 * be a Client.
	 */
	public IOPerformanceCounter updateIOPerformance()
	{
		List<IClient> clientList = null;
		List<RTPSession> rtpSessionList = null;
		List<IHTTPStreamerSession> httpSessionList = null;

		clientsLock.readLock().lock();
		
		try
		{
			if (clients.size() > 0)
			{
				clientList = new ArrayList<IClient>();
				clientList.addAll(clients);
			}
			
			if (rtpSessions.size() > 0)
			{
				rtpSessionList = new ArrayList<RTPSession>();
				rtpSessionList.addAll(rtpSessions);
			}
			
			if (httpStreamerSessions.size() > 0)
			{
				httpSessionList = new ArrayList<IHTTPStreamerSession>();
				httpSessionList.addAll(httpStreamerSessions);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 1139 / 186), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
			
		if (clientList != null)
		{
			for(IClient client : clientList)
			{
				((Client)client).addIOPerformance(ioPerformanceCounter);
			}
		}
		
		if (httpSessionList != null)
		{
			for (IHTTPStreamerSession httpSession : httpSessionList)
			{
				httpSession.addIOPerformance(ioPerformanceCounter);
			}
		}
		
		if (rtpSessionList != null)
		{
			for(RTPSession rtpSession : rtpSessionList)
			{
				rtpSession.addIOPerformance(ioPerformanceCounter);
			}
		}

		return ioPerformanceCounter;
	}

	public IOPerformanceCounter updateIOPerformance(int ctype)
	{
		List<IClient> clientList = null;
		List<RTPSession> rtpSessionList = null;
		List<IHTTPStreamerSession> httpSessionList = null;

		// ctype indexes the eight counters with no range check, so a value outside 0 to 7 throws
		// ArrayIndexOutOfBoundsException before the lock is taken.
		IOPerformanceCounter ioPerformanceCounter = ioPerformanceCounters[ctype];
		
		clientsLock.readLock().lock();
		
		try
		{
			// At most one source is copied per call: type 0 from clients, type 1 from RTP
			// sessions, types 2 to 4 from one HTTP protocol list; types 5 to 7 copy nothing, so
			// their counter is returned as it stands.
			if (ctype == 0 && clients.size() > 0)
			{
				clientList = new ArrayList<IClient>();
				clientList.addAll(clients);
			}
			
			if (ctype == 1 && rtpSessions.size() > 0)
			{
				rtpSessionList = new ArrayList<RTPSession>();
				rtpSessionList.addAll(rtpSessions);
			}
	
			if (ctype == 2 || ctype == 3 || ctype == 4)
			{
				int protocol = -1;

				// map the connection type to its HTTP session protocol
				if (ctype == 3)
					protocol = 0;
				else if (ctype == 2)
					protocol = 1;
				else if (ctype == 4)
					protocol = 2;
				
				// For example, ctype 3 maps to protocol 0, so sessions in
				// httpStreamerSessionsByProtocol[0] feed counter 3; removeHTTPStreamerSession uses
				// the same pairing when a session ends.
				if (protocol >= 0)
				{
					if (protocol < httpStreamerSessionsByProtocol.length)
					{
						if (httpStreamerSessionsByProtocol[protocol].size() > 0)
						{
							httpSessionList = new ArrayList<IHTTPStreamerSession>();
							httpSessionList.addAll(httpStreamerSessionsByProtocol[protocol]);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 9 - 47), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		
		if (clientList != null)
		{
			for(IClient client : clientList)
			{
				((Client)client).addIOPerformance2(ioPerformanceCounter);
			}
		}
		
		if (httpSessionList != null)
		{
			for (IHTTPStreamerSession httpSession : httpSessionList)
			{
				httpSession.addIOPerformance2(ioPerformanceCounter);
			}
		}
		
		if (rtpSessionList != null)
		{
			for(RTPSession rtpSession : rtpSessionList)
			{
				rtpSession.addIOPerformance2(ioPerformanceCounter);
			}
		}

		return ioPerformanceCounter;
	}

	/**
	 * Refreshes the type's counter, clones it, adds the change since the last snapshot into the
	 * caller's counter and keeps the clone as the new snapshot. If bytes in stood at 1000 at the
	 * previous call and 1500 now, the caller's counter gains 500.
	 */
	public IOPerformanceCounter addIOPerformance(int ctype, IOPerformanceCounter ioPerformanceCounter)
	{
		updateIOPerformance(ctype);

		IOPerformanceCounter tmpIOPerformanceCounter = ioPerformanceCounters[ctype].clone();
		ioPerformanceCounter.addDifference(tmpIOPerformanceCounter, lastIOPerformanceCounters[ctype]);
		lastIOPerformanceCounters[ctype] = tmpIOPerformanceCounter;

		return ioPerformanceCounters[ctype];
	}
	
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		// Same snapshot-and-difference scheme as the per-type version, applied to the overall
		// counter and lastIOPerformanceCounter.
		updateIOPerformance();

		IOPerformanceCounter tmpIOPerformanceCounter = this.ioPerformanceCounter.clone();
		ioPerformanceCounter.addDifference(tmpIOPerformanceCounter, lastIOPerformanceCounter);
		lastIOPerformanceCounter = tmpIOPerformanceCounter;
		
		return this.ioPerformanceCounter;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public IOPerformanceCounter getIOPerformanceCounter(int ctype)
	{
		return ioPerformanceCounters[ctype];
	}

	public long getMessagesInCount()
	{
		// These getters read the overall counter as last refreshed; none of them calls
		// updateIOPerformance.
		return ioPerformanceCounter.getMessagesInCount();
	}
	
	public long getMessagesInCountRate()
	{
		return ioPerformanceCounter.getMessagesInCountRate();
	}

	public long getMessagesOutCount()
	{
		return ioPerformanceCounter.getMessagesOutCount();
	}

	public long getMessagesOutCountRate()
	{
		return ioPerformanceCounter.getMessagesOutCountRate();
	}
	
	public long getMessagesInBytes()
	{
		return ioPerformanceCounter.getMessagesInBytes();
	}
	
	public double getMessagesInBytesRate()
	{
		return ioPerformanceCounter.getMessagesInBytesRate();
	}
	
	public long getMessagesOutBytes()
	{
		return ioPerformanceCounter.getMessagesOutBytes();
	}

	public double getMessagesOutBytesRate()
	{
		return ioPerformanceCounter.getMessagesOutBytesRate();
	}

	public ConnectionCounter getConnectionCounter()
	{
		return connectionCounter;
	}
	
	public ConnectionCounterSimple getConnectionCounter(int connectionType)
	{
		// connectionType indexes the eight per-type counters directly, so it must lie in 0 to 7.
		return connectionCounters[connectionType];
	}

	public IConnectionValidator getConnectionValidator()
	{
		return connectionValidator;
	}
	
	public ILicenseValidator getLicenseValidator()
	{
		return licenseValidator;
	}


	/**
	 * Returns the date that this application instance was started.
	 */
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}

	/**
	 * Returns the elapsed time since this application instance was started.
	 */
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
	
	public void updateLoggingDuration()
	{
		// Publishes the elapsed time divided by 1000.0 as a global log value, so an elapsed time
		// of 90500 is logged as 90.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 59 - -56), new Double(elapsedTimer.getTime()/1000.0));
	}
	
	public long getClientRemoveTime() {
		return clientRemoveTime;
	}
	public void setClientRemoveTime(long clientRemoveTime) {
		this.clientRemoveTime = clientRemoveTime;
	}

	/**
	 * Broadcasts a call message to the specified client objects in the list. This is typically used with
	 * with the use of {Application#getClientsById} to send a message to a certain group of clients.
	 * @param clients
	 * @param functionName
	 */
	public void broadcastMsg(List<IClient> clients, String functionName)
	{
		// Casting null to Object[] makes the varargs array itself null instead of an array holding
		// one null argument.
		broadcastMsg(clients, functionName, (Object[])null);
	}
	
	/**
	 * Broadcasts a call message to the specified client objects in the list. This is typically used with
	 * with the use of {Application#getClientsById} to send a message to a certain group of clients.
	 * @param clients
	 * @param functionName
	 * @param arguments
	 */
	public void broadcastMsg(List<IClient> clients, String functionName, Object ...arguments)
	{
		// Arguments are converted once and the same array is reused for every client; null list
		// entries are skipped. Each element is cast to Client, so another IClient implementation
		// throws ClassCastException after earlier clients were already called.
		AMFData[] argObjs = AMFUtils.convertParams(arguments);
 
		for (Client client : (List<Client>)(List<?>)clients)
		{
			if (client == null)
				continue;
		
			client.callInternal(functionName, null, argObjs);
		}
	}
	
	/**
	 * Broadcasts a call message to all client objects in the application. 
	 * @param functionName
	 */
	public void broadcastMsg(String functionName)
	{
		broadcastMsg(functionName, (Object[])null);
	}

	/**
	 * Broadcasts a call message to all client objects in the application. 
	 * @param functionName
	 * @param arguments
	 */
	public void broadcastMsg(String functionName, Object ...arguments)
	{
		AMFData[] argObjs = AMFUtils.convertParams(arguments);
		List<Client> clilist = null;

		// The client list is copied under the read lock and the calls are made outside it, so a
		// slow client call does not block clients joining or leaving.
		clientsLock.readLock().lock();
		
		try
		{
			clilist = new ArrayList<Client>((List<Client>)(List<?>)clients);
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 227 / 39),e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}

		for (Client client : clilist)
		{
			client.callInternal(functionName, null, argObjs);
		}
	}
	
	/**
	 * Re-adding moves a stream rather than listing it twice: stream A added as "cam1" and then as
	 * "cam2" is first removed from the "cam1" list (and the key dropped if that list empties),
	 * then appended under "cam2".
	 */
	public void addPlayStreamByName(IMediaStream ms, String streamName)
	{
		synchronized(playStreamsByName)
		{
			// clear any older entries for this stream if found
			removePlayStreamByName(ms);
	
			// store the current entry
			playStreamNames.put(ms, streamName);
			
			List<IMediaStream> streamList = playStreamsByName.get(streamName);
			
			if (streamList != null)
			{
				streamList.add(ms);
			}
			else
			{
				streamList = new ArrayList<IMediaStream>();
				
				streamList.add(ms);
				
				playStreamsByName.put(streamName, streamList);
			}
		}
	}
	
	/**
	 * Does nothing for a stream that is not listed; otherwise removes it from both maps and drops
	 * the name once its list is empty, so no name maps to an empty list.
	 */
	public void removePlayStreamByName(IMediaStream ms)
	{
		synchronized(playStreamsByName)
		{
			String streamName = playStreamNames.get(ms);
	
			if (streamName != null)
			{
				playStreamNames.remove(ms);
				
				List<IMediaStream> streamList = playStreamsByName.get(streamName);
				
				if (streamList != null)
				{
					streamList.remove(ms);
					
					if (streamList.size() == 0)
						playStreamsByName.remove(streamName);
				}
			}
		}
	}
	
	/**
	 * Returns a new map of name to play count built under the monitor; names with no playing
	 * streams are absent rather than 0.
	 */
	public Map<String, Integer> getPlayStreamCountsByName()
	{
		Map<String, Integer> rtr = new HashMap<String, Integer>();
		
		synchronized(playStreamsByName)
		{
			for(String streamName : playStreamsByName.keySet())
			{
				rtr.put(streamName, new Integer(playStreamsByName.get(streamName).size()));
			}
		}
		
		return rtr;
	}
	
	public int getPlayStreamCount(String streamName)
	{
		int rtr = 0;

		synchronized(playStreamsByName)
		{
			List<IMediaStream> streamList = playStreamsByName.get(streamName);
			
			if (streamList != null)
				rtr = streamList.size();
		}
		
		return rtr;
	}
	
	/**
	 * Returns null, not an empty list, when nothing plays under the name; otherwise a copy the
	 * caller may change freely.
	 */
	public List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		List<IMediaStream> rtr = null;
		
		synchronized(playStreamsByName)
		{
			List<IMediaStream> streamList = playStreamsByName.get(streamName);
			
			if (streamList != null)
				rtr = new ArrayList<IMediaStream>(streamList);
		}
		
		return rtr;
	}

	public MediaCasterStreamMap getMediaCasterStreams()
	{
		return mediaCasterStreams;
	}

	/**
	 * Media casters are checked before streams, each in its own try so a failure in the first does
	 * not skip the second.
	 */
	public void doWatchdog()
	{
		try
		{
			mediaCasterStreams.doWatchdog();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 29 * 21), e);
		}

		try
		{
			streams.doWatchdog();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(1257 / 205, ""), e);
		}
	}

	public int getStreamCount()
	{
		return streams.getCount();
	}

	public ModuleFunctions getModFunctions()
	{
		return modFunctions;
	}

	public ModuleList getModuleList()
	{
		return moduleList;
	}
	
	/**
	 * Returns null when the module name is unknown as well as when its item holds no instance.
	 */
	public Object getModuleInstance(String modName)
	{
		Object rtr = null;
		ModuleItem modItem = moduleList.getModuleItem(modName);
		
		if (modItem != null)
			rtr = modItem.getInstance();
		
		return rtr;
	}

	public int getPublishStreamIdByName(String publishStreamName)
	{
		IMediaStream stream = streams.getStream(publishStreamName);
		
		// -1 means no stream of that name exists in the stream map; otherwise the stream's source
		// id.
		return (stream == null) ? -1 : stream.getSrc();
	}

	/**
	 * @hide
	 */
	public int getApplicationTimeout()
	{
		return applicationTimeout;
	}
	/**
	 * @hide
	 */
	public void setApplicationTimeout(int applicationTimeout)
	{
		this.applicationTimeout = applicationTimeout;
	}

	/**
	 * @hide
	 */
	public int getPingTimeout()
	{
		return pingTimeout;
	}
	/**
	 * @hide
	 */
	public void setPingTimeout(int pingTimeout)
	{
		this.pingTimeout = pingTimeout;
	}

	/**
	 * @hide
	 */
	public int getValidationFrequency()
	{
		return validationFrequency;
	}
	/**
	 * @hide
	 */
	public void setValidationFrequency(int validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	/**
	 * @hide
	 */
	public int getMaximumPendingWriteBytes()
	{
		return maximumPendingWriteBytes;
	}
	/**
	 * @hide
	 */
	public void setMaximumPendingWriteBytes(int maximumPendingWriteBytes)
	{
		this.maximumPendingWriteBytes = maximumPendingWriteBytes;
	}

	/**
	 * @hide
	 */
	public int getMaximumSetBufferTime()
	{
		return maximumSetBufferTime;
	}
	/**
	 * @hide
	 */
	public void setMaximumSetBufferTime(int maximumSetBufferTime)
	{
		this.maximumSetBufferTime = maximumSetBufferTime;
	}

	/**
	 * @hide
	 */
	public String getRepeaterOriginUrl()
	{
		return repeaterOriginUrl;
	}

	/**
	 * @hide
	 */
	public void setRepeaterOriginUrl(String repeaterOriginUrl)
	{
		this.repeaterOriginUrl = repeaterOriginUrl;
	}

	/**
	 * @hide
	 */
	public String getRepeaterQueryString()
	{
		return repeaterQueryString;
	}

	/**
	 * @hide
	 */
	public void setRepeaterQueryString(String repeaterQueryString)
	{
		this.repeaterQueryString = repeaterQueryString;
	}
	
	public String[] getAllowDomains()
	{
		return allowDomains;
	}

	public void setAllowDomains(String[] allowDomains)
	{
		this.allowDomains = allowDomains;
	}
	
	/**
	 * A null argument clears allowDomains. Otherwise the string is split on a separator from
	 * JSON.subSequence, pieces are trimmed and empty ones dropped; if the pieces were " x ", " "
	 * and "y", the result is {"x", "y"}, and if none survive, allowDomains stays null rather than
	 * an empty array.
	 */
	public void parseAllowDomains(String allowDomainsStr)
	{
		if (allowDomainsStr == null)
		{
			allowDomains = null;
			return;
		}
		
		allowDomains = null;
		List<String> list = new ArrayList<String>();
		
		String tstAllowDomains[] = allowDomainsStr.split(JSON.subSequence("", 91 - 69));
		
		for(int i = 0; i < tstAllowDomains.length; i++)
		{
			String domain = tstAllowDomains[i].trim();
			if (domain.length() > 0)
				list.add(domain);
		}


		if (list.size() > 0)
			allowDomains = list.toArray(new String[]{});
	}

	public int getClientIdleFrequency()
	{
		return clientIdleFrequency;
	}

	public void setClientIdleFrequency(int clientIdleFrequency)
	{
		this.clientIdleFrequency = clientIdleFrequency;
	}

	/**
	 * @hide
	 */
	public String decodeStorageDir(String path)
	{
		// Builds a substitution map from the virtual host's name and home path (when there is a
		// host), the application name and the instance name, under keys from JSON.subSequence and
		// Base64.regionMatches, and lets SystemUtils.expandEnvironmentVariables replace them in
		// path.
		Map<String, String> ctxMap = new HashMap<String, String>();
		
		if (getVHost() != null)
		{
			ctxMap.put(JSON.subSequence("", -58 - 55), getVHost().getName());
			ctxMap.put(JSON.subSequence("", 52 - -52), getVHost().getHomePath());
		}
		
		ctxMap.put(Base64.regionMatches(59 * 61, ""), getApplication().getName());
		
		if (ctxMap != null)
			ctxMap.put(JSON.subSequence("", 37 * 43), getName());
		
		// The expanded value is what the storage-directory setters store and then pass to
		// createStorageDirs.
		String rtr = SystemUtils.expandEnvironmentVariables(path, ctxMap);

        WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 825 / 234)+path+""+rtr);

        return rtr;
	}

	/**
	 * Creates each missing directory of path from the deepest existing ancestor downward, but only
	 * if no more than maxStorageDirDepth levels are missing; it never reports failure to its
	 * caller.
	 */
	private final void createStorageDirs(String path)
	{
		String home = null;
		int rtrDepth = 0;
		List<String> rtrDirList = new ArrayList<String>();

		// A depth limit of zero or less turns directory creation off entirely.
		if (maxStorageDirDepth <= 0)
			return;
		
		path = path.replace("", "");

		File mFile = new File(path); 
        WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 3 * 49)+mFile);
        
		// Paths beginning with a prefix string from JSON.subSequence are left alone and nothing is
		// created for them.
		if (path.startsWith(JSON.subSequence("", 21 + 125)))
			return;
        
		// Walks upward until an existing directory is found, recording each missing level; with
		// "/a/b/c" where only "/a" exists, the list becomes ["/b", "/c"] after two steps and the
		// loop stops at "/a".
		while (!mFile.exists()) // if path does not exist
		{
			String prpath = mFile.getParent();
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(27 - 43, "")+prpath);
		                        	
			// Reaching a path with no parent ends the walk, and creation then starts from that
			// topmost path.
			if (prpath == null)
				break;
        	
			// The segment is the tail of the current path after its parent, leading separator
			// included, and is put at the front of the list so the list ends in top-down order.
			home = mFile.toString().substring(prpath.length(), mFile.toString().length());
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(1042 / 150, "")+home);

			rtrDirList.add(0, home);                
			mFile = new File(prpath);
			rtrDepth++;
			
			// Hitting the limit logs a warning and stops the walk; with the default of 25, a path
			// missing 25 levels is refused.
			if (rtrDepth >= maxStorageDirDepth)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", -39 - -31)+maxStorageDirDepth+JSON.subSequence("", 51 * 47)+path);
				break;
			}                			
		}
		
		// If the limit was reached nothing at all is created, not even the levels that would have
		// fit.
		if (rtrDepth >= maxStorageDirDepth)
			return;
		
        // Rebuilds the path from the existing ancestor, making one directory per recorded segment;
        // for the example above, "/a/b" and then "/a/b/c".
        String pathWithDir = mFile.getAbsolutePath();
        for (String rtrString : rtrDirList)
        {
			pathWithDir = pathWithDir + rtrString;
			File newDir = new File(pathWithDir);

			try
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(43 - 46, "")+newDir);
			    boolean success = newDir.mkdir();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 37 * 5)+pathWithDir+JSON.subSequence("", 1407 / 237), ex);
				break;
			}
        }
	}
	
	/**
	 * @hide
	 */
	public String getStreamStorageDir()
	{
		return streamStorageDir;
	}

	/**
	 * Sets the path to the directory where all recordings should be stored for this application instance. This is configured in the Application.xml
	 * file under the StorageDir directive. 
	 */
	public void setStreamStorageDir(String streamStorageDir)
	{
		// Setters expand variables and create the directories at once, unlike the get...Path
		// methods, which create their defaults only while the application runs.
		this.streamStorageDir = decodeStorageDir(streamStorageDir);
		createStorageDirs(this.streamStorageDir);
	}

	public String getStreamKeyDir()
	{
		return streamKeyDir;
	}

	public void setStreamKeyDir(String streamKeyDir)
	{
		this.streamKeyDir = decodeStorageDir(streamKeyDir);
		createStorageDirs(this.streamKeyDir);
	}
	
	public String getRsoStorageDir()
	{
		return rsoStorageDir;
	}

	public void setRsoStorageDir(String rsoStorageDir)
	{
		this.rsoStorageDir = decodeStorageDir(rsoStorageDir);
		createStorageDirs(this.rsoStorageDir);
	}
	
	/**
	 * @hide
	 */
	public String getStreamVideoSampleAccess()
	{
		return streamVideoSampleAccess;
	}

	/**
	 * @hide
	 */
	public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
	{
		this.streamVideoSampleAccess = streamVideoSampleAccess;
	}

	/**
	 * @hide
	 */
	public String getStreamAudioSampleAccess()
	{
		return streamAudioSampleAccess;
	}

	/**
	 * @hide
	 */
	public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
	{
		this.streamAudioSampleAccess = streamAudioSampleAccess;
	}

	/**
	 * @hide
	 */
	public String getStreamReadAccess()
	{
		return streamReadAccess;
	}

	/**
	 * @hide
	 */
	public void setStreamReadAccess(String streamReadAccess)
	{
		this.streamReadAccess = streamReadAccess;
	}

	/**
	 * @hide
	 */
	public String getStreamWriteAccess()
	{
		return streamWriteAccess;
	}

	/**
	 * @hide
	 */
	public void setStreamWriteAccess(String streamWriteAccess)
	{
		this.streamWriteAccess = streamWriteAccess;
	}

	/**
	 * @hide
	 */
	public String getSharedObjectReadAccess()
	{
		return sharedObjectReadAccess;
	}

	/**
	 * @hide
	 */
	public void setSharedObjectReadAccess(String sharedObjectReadAccess)
	{
		this.sharedObjectReadAccess = sharedObjectReadAccess;
	}

	/**
	 * @hide
	 */
	public String getSharedObjectWriteAccess()
	{
		return sharedObjectWriteAccess;
	}

	/**
	 * @hide
	 */
	public void setSharedObjectWriteAccess(String sharedObjectWriteAccess)
	{
		this.sharedObjectWriteAccess = sharedObjectWriteAccess;
	}

	/**
	 * @hide
	 */
	public String getRTPPublishAuthenticationMethod() {
		// A null publish method falls back to defaultRtpAuthenticationMethod; the play getter
		// below follows the same rule.
		return (rtpPublishAuthenticationMethod != null) ? rtpPublishAuthenticationMethod : defaultRtpAuthenticationMethod;
	}
	/**
	 * @hide
	 */
	public void setRTPPublishAuthenticationMethod(String rtpPublishAuthenticationMethod) {
		this.rtpPublishAuthenticationMethod = rtpPublishAuthenticationMethod;
	}
	/**
	 * @hide
	 */
	public String getRTPPlayAuthenticationMethod() {
		return (rtpPlayAuthenticationMethod != null) ? rtpPlayAuthenticationMethod : defaultRtpAuthenticationMethod;
	}
	/**
	 * @hide
	 */
	public void setRTPPlayAuthenticationMethod(String rtpPlayAuthenticationMethod) {
		this.rtpPlayAuthenticationMethod = rtpPlayAuthenticationMethod;
	}
	
	/**
	 * @hide
	 */
	public int getRTPMaxRTCPWaitTime() {
		return rtpMaxRTCPWaitTime;
	}
	/**
	 * @hide
	 */
	public void setRTPMaxRTCPWaitTime(int rtpMaxRTCPWaitTime) {
		this.rtpMaxRTCPWaitTime = rtpMaxRTCPWaitTime;
	}
	
	/**
	 * @hide
	 */
	public int getRTPAVSyncMethod() {
		return rtpAVSyncMethod;
	}
	/**
	 * @hide
	 */
	public void setRTPAVSyncMethod(int rtpAVSyncMethod) {
		this.rtpAVSyncMethod = rtpAVSyncMethod;
	}

	/**
	 * @hide
	 */
	public List<RTPSession> getRTPSessions(String streamName)
	{
		// All RTP lookups copy or count under the read lock, so callers never hold references into
		// rtpSessions or rtpSessionsByName.
		List<RTPSession> rtr = new ArrayList<RTPSession>();
		
		clientsLock.readLock().lock();
		
		try
		{
			List<RTPSession> list = rtpSessionsByName.get(streamName);
			if (list != null)
				rtr.addAll(list);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 322 / 64), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtr;
	}
	
	/**
	 * @hide
	 */
	public List<RTPSession> getRTPSessions()
	{
		List<RTPSession> rtr = new ArrayList<RTPSession>();
		
		clientsLock.readLock().lock();
		
		try
		{
			rtr.addAll(rtpSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(31 * 3, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtr;
	}
	
	/**
	 * @hide
	 */
	public Map<String, Integer> getRTPSessionCountsByName()
	{
		// Names appear only while they have at least one session, because removeRTPSession drops
		// empty lists.
		Map<String, Integer> rtr = new HashMap<String, Integer>();
		
		clientsLock.readLock().lock();
		
		try
		{
			for(String streamName : rtpSessionsByName.keySet())
			{
				rtr.put(streamName, new Integer(rtpSessionsByName.get(streamName).size()));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 57 - 16), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtr;
	}
	
	/**
	 * @hide
	 */
	public int getRTPSessionCount(String streamName)
	{
		int rtr = 0;

		clientsLock.readLock().lock();
		
		try
		{
			List<RTPSession> list = rtpSessionsByName.get(streamName);
			if (list != null)
				rtr = list.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 33 * 11), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtr;
	}

	/**
	 * @hide
	 */
	public int getRTPSessionCount()
	{
		int rtr = 0;
		
		clientsLock.readLock().lock();
		
		try
		{
			rtr = rtpSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(11 * 39, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtr;
	}
	
	/**
	 * @hide
	 */
	public void addRTPSession(RTPSession session)
	{
		// Always counts and appends, with no duplicate check, and does not index the session by
		// name; registerPlayRTPSession does both.
		clientsLock.writeLock().lock();

		try
		{
			clientCountTotal++;
			rtpSessions.add(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 35 + 114), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	/**
	 * @hide
	 */
	public void registerPlayRTPSession(RTPSession session)
	{
		clientsLock.writeLock().lock();

		try
		{
			// The name index uses the RTSP stream's name; a session without a stream or name is
			// kept only in the flat list.
			RTPStream rtspStream = session.getRTSPStream();
			if (rtspStream != null)
			{
				String name = rtspStream.getStreamName();	
				if (name != null)
				{
					List<RTPSession> list = rtpSessionsByName.get(name);
					
					if (list == null)
					{
						list = new ArrayList<RTPSession>();
						rtpSessionsByName.put(name, list);
					}
					
					if (!list.contains(session))
						list.add(session);
				}
			}
			
			// clientCountTotal grows only when the session is new to the flat list, so registering
			// an already added session does not count it twice.
			if (!rtpSessions.contains(session))
			{
				clientCountTotal++;
				rtpSessions.add(session);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(14 + 76, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * @hide
	 */
	public void removeRTPSession(RTPSession session)
	{
		// Statistics are folded into the overall and type-1 counters before the lock is taken and
		// before the session is removed.
		session.addIOPerformance(ioPerformanceCounter);
		session.addIOPerformance2(ioPerformanceCounters[1]);

		clientsLock.writeLock().lock();
		
		try
		{
			RTPStream rtspStream = session.getRTSPStream();
			if (rtspStream != null)
			{
				String name = rtspStream.getStreamName();	
				if (name != null)
				{
					List<RTPSession> list = rtpSessionsByName.get(name);
					if (list != null)
					{
						list.remove(session);
						
						// An emptied name list is dropped, keeping rtpSessionsByName free of empty
						// entries.
						if (list.size() <= 0)
							rtpSessionsByName.remove(name);
					}
				}
			}
			
			// clientRemoveTime is stamped even when the session was not in the list.
			clientRemoveTime = System.currentTimeMillis();
			rtpSessions.remove(session);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(29 * 7, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * @hide
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol)
	{
		// An out-of-range protocol gives an empty list rather than an exception; every HTTP lookup
		// returns copies built under the read lock.
		List<IHTTPStreamerSession> rtr = new ArrayList<IHTTPStreamerSession>();
		
		clientsLock.readLock().lock();
		
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
				rtr.addAll(httpStreamerSessionsByProtocol[protocol]);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(50 + 56, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtr;
	}
	
	/**
	 * @hide
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions()
	{
		List<IHTTPStreamerSession> rtr = new ArrayList<IHTTPStreamerSession>();
		
		clientsLock.readLock().lock();
		
		try
		{
			rtr.addAll(httpStreamerSessions);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(170 / 38, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtr;
	}
	
	/**
	 * @hide
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(int protocol, String streamName)
	{
		List<IHTTPStreamerSession> rtr = new ArrayList<IHTTPStreamerSession>();
		
		clientsLock.readLock().lock();
		
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				List<IHTTPStreamerSession> list = httpStreamerSessionsByNameAndProtocol[protocol].get(streamName);
				if (list != null)
					rtr.addAll(list);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(69 + 54, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtr;
	}

	/**
	 * @hide
	 */
	public List<IHTTPStreamerSession> getHTTPStreamerSessions(String streamName)
	{
		List<IHTTPStreamerSession> rtr = new ArrayList<IHTTPStreamerSession>();
		
		clientsLock.readLock().lock();
		
		try
		{
			// Gathers the stream's sessions across all seven protocol maps into one list.
			for(int i = 0; i < httpStreamerSessionsByProtocol.length; i++)
			{
				List<IHTTPStreamerSession> list = httpStreamerSessionsByNameAndProtocol[i].get(streamName);
				if (list != null)
					rtr.addAll(list);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", -39 - -6), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtr;
	}
	
	/**
	 * @hide
	 */
	public Map<String, Integer> getHTTPStreamerSessionCountsByName(int protocol)
	{
		Map<String, Integer> rtr = new HashMap<String, Integer>();
		
		clientsLock.readLock().lock();
		
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByNameAndProtocol.length)
			{
				for(String streamName : httpStreamerSessionsByNameAndProtocol[protocol].keySet())
				{
					rtr.put(streamName, new Integer(httpStreamerSessionsByNameAndProtocol[protocol].get(streamName).size()));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 114 + 52), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtr;
	}
	
	/**
	 * @hide
	 */
	public int getHTTPStreamerSessionCount(String streamName)
	{
		int rtr = 0;

		clientsLock.readLock().lock();
		
		try
		{
			for(int i = 0; i < httpStreamerSessionsByNameAndProtocol.length; i++)
			{
				List<IHTTPStreamerSession> list = httpStreamerSessionsByNameAndProtocol[i].get(streamName);
				if (list != null)
					rtr += list.size();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(89 + 29, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtr;
	}

	/**
	 * @hide
	 */
	public int getHTTPStreamerSessionCount(int protocol, String streamName)
	{
		int rtr = 0;
		
		clientsLock.readLock().lock();
		
		try
		{
			if (protocol >= 0 && protocol < httpStreamerSessionsByNameAndProtocol.length)
			{
				List<IHTTPStreamerSession> list = httpStreamerSessionsByNameAndProtocol[protocol].get(streamName);
				if (list != null)
					rtr = list.size();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 522 / 99), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtr;
	}

	/**
	 * @hide
	 */
	public int getHTTPStreamerSessionCount(int protocol)
	{
		int rtr = 0;
		
		clientsLock.readLock().lock();
		
		try
		{
			// An out-of-range protocol yields 0; the check uses the name-map array's length, which
			// equals the protocol list array's seven.
			if (protocol >= 0 && protocol < httpStreamerSessionsByNameAndProtocol.length)
			{
				rtr = httpStreamerSessionsByProtocol[protocol].size();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(27 * 53, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtr;
	}
	
	/**
	 * @hide
	 */
	public int getHTTPStreamerSessionCount()
	{
		int rtr = 0;
		
		clientsLock.readLock().lock();
		
		try
		{
			rtr = httpStreamerSessions.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(57 * 13, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtr;
	}
	
	/**
	 * @hide
	 */
	public void addHTTPStreamerSession(IHTTPStreamerSession session)
	{
		clientsLock.writeLock().lock();

		try
		{
			// clientCountTotal rises on every call, even for a session already present, while the
			// lists themselves refuse duplicates.
			clientCountTotal++;
			if (!httpStreamerSessions.contains(session))
				httpStreamerSessions.add(session);
			
			int protocol = session.getSessionProtocol();
			// A session with a protocol outside 0 to 6 is stored only in the flat list; a null
			// stream name keeps it out of the name map.
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				if (!httpStreamerSessionsByProtocol[protocol].contains(session))
					httpStreamerSessionsByProtocol[protocol].add(session);

				String name = session.getStreamName();	
				if (name != null)
				{
					List<IHTTPStreamerSession> list = httpStreamerSessionsByNameAndProtocol[protocol].get(name);
					
					if (list == null)
					{
						list = new ArrayList<IHTTPStreamerSession>();
						httpStreamerSessionsByNameAndProtocol[protocol].put(name, list);
					}
					
					if (!list.contains(session))
						list.add(session);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 772 / 229), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * @hide
	 */
	public void removeHTTPStreamerSession(IHTTPStreamerSession session)
	{
		try
		{
			session.addIOPerformance(ioPerformanceCounter);
			// Protocol 0 feeds type 3, 1 feeds type 2, 2 feeds type 4 and 4 feeds type 6; any
			// other protocol, 3 included, reaches only the overall counter.
			int protocol = session.getSessionProtocol();
			
			// add the session's traffic to the counter of its connection type
			switch(protocol)
			{
				case 0:
					session.addIOPerformance2(ioPerformanceCounters[3]);
					break;

				case 1:
					session.addIOPerformance2(ioPerformanceCounters[2]);
					break;
	
				case 2:
					session.addIOPerformance2(ioPerformanceCounters[4]);
					break;
	
				case 4:
					session.addIOPerformance2(ioPerformanceCounters[6]);
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 466 / 86), e);
		}

		// Removal happens under the write lock after the statistics were folded in, mirroring the
		// three views addHTTPStreamerSession filled.
		clientsLock.writeLock().lock();
		
		try
		{
			clientRemoveTime = System.currentTimeMillis();
			
			httpStreamerSessions.remove(session);
			
			int protocol = session.getSessionProtocol();
			if (protocol >= 0 && protocol < httpStreamerSessionsByProtocol.length)
			{
				httpStreamerSessionsByProtocol[protocol].remove(session);

				String name = session.getStreamName();	
				if (name != null)
				{
					List<IHTTPStreamerSession> list = httpStreamerSessionsByNameAndProtocol[protocol].get(name);
					if (list != null)
					{
						list.remove(session);
						
						// An emptied name list is dropped so the per-name counts never report
						// zero.
						if (list.size() <= 0)
							httpStreamerSessionsByNameAndProtocol[protocol].remove(name);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 3 * 59), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	/**
	 * Returns the list of {@link com.lanteza.wms.stream.publish.Publisher} instances registered with this application instance.
	 *   
	 * @return The list of {@link com.lanteza.wms.stream.publish.Publisher} instances
	 */
	public List<Publisher> getPublishers()
	{
		// Publishers share clientsLock with the sessions; callers get a copy.
		List<Publisher> rtr = new ArrayList<Publisher>();
		
		clientsLock.readLock().lock();
		
		try
		{
			rtr.addAll(publishers);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", -38 - -46), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtr;
	}

	public int getPublisherCount()
	{
		int rtr = 0;
		
		clientsLock.readLock().lock();
		
		try
		{
			rtr = publishers.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(-41 - 42, ""), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtr;
	}

	public void addPublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();
		
		try
		{
			publishers.add(publisher);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 91 - 56), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public void removePublisher(Publisher publisher)
	{
		clientsLock.writeLock().lock();

		try
		{
			publishers.remove(publisher);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(13 * 43, ""), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}

	public WMSProperties getStreamProperties()
	{
		return streamProperties;
	}

	public WMSProperties getMediaCasterProperties()
	{
		return mediaCasterProperties;
	}

	public WMSProperties getMediaReaderProperties()
	{
		return mediaReaderProperties;
	}

	public WMSProperties getMediaWriterProperties()
	{
		return mediaWriterProperties;
	}

	public WMSProperties getRTPProperties()
	{
		return rtpProperties;
	}

	public WMSProperties getLiveStreamPacketizerProperties()
	{
		return liveStreamPacketizerProperties;
	}

	public WMSProperties getTranscoderProperties()
	{
		return transcoderProperties;
	}

	public WMSProperties getHTTPStreamerProperties()
	{
		return httpStreamerProperties;
	}

	public WMSProperties getDvrProperties()
	{
		return this.dvrProperties;
	}

	public WMSProperties getStreamRecorderProperties()
	{
		return streamRecorderProperties;
	}
	
	/**
	 * Returns the maximum directory depth allowed for creating directories when writing files out.
	 * The default is 25.
	 * 
	 * @return
	 */
	public int getMaxStorageDirDepth()
	{
		return maxStorageDirDepth;
	}

	/**
	 * Sets the maximum directory depth allowed for creating directories when writing files out.
	 * 
	 * @param maxStorageDirDepth
	 */
	public void setMaxStorageDirDepth(int maxStorageDirDepth)
	{
		this.maxStorageDirDepth = maxStorageDirDepth;
	}

	/**
	 * Returns the IMediaStreamFileMapper instance that is used to handle video URLs and return a corresponding file name.
	 * 
	 * @return
	 */
	public IMediaStreamFileMapper getStreamFileMapper()
	{
		return streamFileMapper;
	}

	/**
	 * Sets the IMediaStreamFileMapper instance that is used to handle video URLs and return a corresponding file name.
	 * 
	 * @param streamFileMapper
	 */
	public void setStreamFileMapper(IMediaStreamFileMapper streamFileMapper)
	{
		this.streamFileMapper = streamFileMapper;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	/**
	 * Stores the raw string, then rebuilds liveStreamPacketizerNames from it; null clears the
	 * names. Pieces come from splitting on a separator from JSON.subSequence, trimmed, with empty
	 * ones skipped.
	 */
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
		
		String apl[] = null;
		if (liveStreamPacketizerList != null)
		{
			apl = liveStreamPacketizerList.replace("", "").replace("", "").split(JSON.subSequence("", 31 - 29));
		}

		IVHost vhost = getVHost();
		LiveStreamPacketizerList liveStreamPacketizers = null;
		if (vhost != null)
		{
			liveStreamPacketizers = vhost.getLiveStreamPacketizerList();
		}
		
		// Cleared and refilled inside one monitor block, and containsLiveStreamPacketizer takes
		// the same monitor, so a reader sees either the whole old list or the whole new one.
		synchronized(liveStreamPacketizerNames)
		{
			liveStreamPacketizerNames.clear();
			if (apl != null)
			{
				for (int i = 0; i < apl.length; i++)
				{
					String packetizer = apl[i].trim();
					if (packetizer.length() > 0)
					{
						// Names unknown to the virtual host are logged but still kept; without a
						// virtual host the check is skipped.
						if (liveStreamPacketizers != null && !liveStreamPacketizers.containsLiveStreamPacketizerDef(packetizer))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.subSequence("", 36 + 61)+getApplication().getName()+""+getName()+Base64.regionMatches(96 - 19, "")+packetizer);
						}
						
						liveStreamPacketizerNames.add(packetizer);
					}
				}
			}
		}
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	/**
	 * Same parse-and-warn scheme as setLiveStreamPacketizerList, checked against the virtual
	 * host's transcoder definitions.
	 */
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
		
		String apl[] = null;
		if (liveStreamTranscoderList != null)
		{
			apl = liveStreamTranscoderList.replace("", "").replace("", "").split(JSON.subSequence("", 57 + 80));
		}

		IVHost vhost = getVHost();
		LiveStreamTranscoderList liveStreamTranscoders = null;
		if (vhost != null)
		{
			liveStreamTranscoders = vhost.getLiveStreamTranscoderList();
		}
		
		synchronized(liveStreamTranscoderNames)
		{
			liveStreamTranscoderNames.clear();
			if (apl != null)
			{
				for (int i = 0; i < apl.length; i++)
				{
					String transcoder = apl[i].trim();
					if (transcoder.length() > 0)
					{
						if (liveStreamTranscoders != null && !liveStreamTranscoders.containsLiveStreamTranscoderDef(transcoder))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.subSequence("", 589 / 106)+getApplication().getName()+""+getName()+JSON.subSequence("", 80 - 6)+transcoder);
						}
						
						liveStreamTranscoderNames.add(transcoder);
					}
				}
			}
		}
	}

	public String getHTTPStreamerList()
	{
		return httpStreamerList;
	}

	/**
	 * Same scheme for HTTP streamer names, checked against the virtual host's HTTP streamer
	 * definitions.
	 */
	public void setHTTPStreamerList(String httpStreamerList)
	{
		this.httpStreamerList = httpStreamerList;
		
		String apl[] = null;
		if (httpStreamerList != null)
		{
			apl = httpStreamerList.replace("", "").replace("", "").split(Base64.regionMatches(43 * 35, ""));
		}

		IVHost vhost = getVHost();
		HTTPStreamerList httpStreamers = null;
		if (vhost != null)
		{
			httpStreamers = vhost.getHTTPStreamerList();
		}

		synchronized(httpStreamerNames)
		{
			httpStreamerNames.clear();
			if (apl != null)
			{
				for (int i = 0; i < apl.length; i++)
				{
					String httpStreamer = apl[i].trim();
					if (httpStreamer.length() > 0)
					{
						if (httpStreamers != null && !httpStreamers.containsHTTPStreamerDef(httpStreamer))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.subSequence("", 241 / 59)+getApplication().getName()+""+getName()+Base64.regionMatches(59 - -63, "")+httpStreamer);
						}
						
						httpStreamerNames.add(httpStreamer);
					}
				}
			}
		}
	}

	public boolean containsHTTPStreamer(String name)
	{
		// Looks up the parsed names under the same monitor the setters hold while rebuilding them.
		synchronized(httpStreamerNames)
		{
			return httpStreamerNames.contains(name);
		}
	}

	public boolean containsLiveStreamPacketizer(String name)
	{
		synchronized(liveStreamPacketizerNames)
		{
			return liveStreamPacketizerNames.contains(name);
		}
	}
	
	public boolean containsDvrRecorder(String name){
		
		synchronized(dvrRecorderNames)
		{
			return dvrRecorderNames.contains(name);
		}		
	}

	public boolean containsLiveStreamTranscoder(String name)
	{
		synchronized(liveStreamTranscoderNames)
		{
			return liveStreamTranscoderNames.contains(name);
		}
	}

	public IMediaStreamNameAliasProvider getStreamNameAliasProvider()
	{
		return streamNameAliasProvider;
	}

	public void setStreamNameAliasProvider(IMediaStreamNameAliasProvider streamNameAliasProvider)
	{
		this.streamNameAliasProvider = streamNameAliasProvider;
	}

	/**
	 * Returns the cached context for the name, creating it only when create is true. A missing
	 * virtual host, streamer list, streamer definition or context class name is logged and leaves
	 * the result null, and a null result is never cached, so later calls try again.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerApplicationContext(String httpStreamerName, boolean create)
	{
		IHTTPStreamerApplicationContext rtr = null;
		
		// The whole lookup and creation runs under the map's monitor, so two threads cannot both
		// create a context for the same name.
		synchronized(httpStreamerApplicationContexts)
		{
			rtr = httpStreamerApplicationContexts.get(httpStreamerName);
			
			if (rtr == null && create)
			{
				IVHost vhost = getVHost();
				if (vhost == null)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(272 / 63, ""));
				}
				else
				{
					HTTPStreamerList httpStreamerList = vhost.getHTTPStreamerList();
					if (httpStreamerList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.subSequence("", 60 - 4));
					}
					else
					{
						HTTPStreamerItem httpStreamerItem = httpStreamerList.getHTTPStreamerDef(httpStreamerName);
						if (httpStreamerItem == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.subSequence("", 123 + 121)+httpStreamerName);
						}
						else
						{
							String httpStreamerAppContextClass = httpStreamerItem.getApplicationContextClass();
							
							if (httpStreamerAppContextClass != null)
							{
								try
								{
									// The class named by the streamer definition is loaded and
									// built with its no-argument constructor, then init is called
									// with this instance and the definition.
									Class<?> appClass = Class.forName(httpStreamerAppContextClass);
									if (appClass != null)
									{
										rtr = (IHTTPStreamerApplicationContext)appClass.newInstance();
										rtr.init(this, httpStreamerItem);
									}
									else
									{
										WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(47 * 23, "")+httpStreamerName+JSON.subSequence("", 95 + 31));
									}
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(68 + 118, "")+httpStreamerName+" ", e);
								}
								
								// Only a non-null object is cached; when loading or construction
								// throws, nothing is stored.
								if (rtr != null)
								{
									httpStreamerApplicationContexts.put(httpStreamerName, rtr);
								}
							}
							else
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.subSequence("", 4 + 100)+httpStreamerName);
							}
						}
					}
				}
			}
		}
		
		return rtr;
	}

	public void addRTPIncomingDatagramPortRange(int firstPort, int lastPort)
	{
		// The list is created on first use, so ranges accumulate in the order they are added.
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();

		rtpIncomingDatagramPortRanges.add(new DatagramPortRange(firstPort, lastPort));
	}

	public void addRTPIncomingDatagramPortAll()
	{
		if (rtpIncomingDatagramPortRanges == null)
			rtpIncomingDatagramPortRanges = new ArrayList<DatagramPortRange>();
		
		rtpIncomingDatagramPortRanges.add(DatagramPortRange.createAllPorts());
	}
	
	/**
	 * With no list every port is invalid; with one range it is checked directly; with several, any
	 * match makes the port valid.
	 */
	public boolean isRTPIncomingDatagramPortValid(int port)
	{
		if (rtpIncomingDatagramPortRanges == null)
			return false;
		
		if (rtpIncomingDatagramPortRanges.size() == 1)
		{
			DatagramPortRange rng = rtpIncomingDatagramPortRanges.get(0);
			return rng.isValid(port);
		}
		
		boolean valid = false;
		
		for(DatagramPortRange rng : rtpIncomingDatagramPortRanges)
		{
			if (rng.isValid(port))
			{
				valid = true;
				break;
			}
		}
		
		return valid;
	}

	public String readAppInstConfig(String fileName)
	{
		// The file is located relative to getStreamStoragePath, so reading may create the default
		// storage directories while the application runs.
		return Server.readXMLConfig(this.getStreamStoragePath()+""+fileName); 
	}
	
	public boolean writeAppInstConfig(String fileName, String config)
	{
		return Server.writeXMLConfig(this.getStreamStoragePath()+""+fileName, config);
	}

	/**
	 * Default packetizer control: every packetizer applies to every stream until another control
	 * is installed.
	 */
	public boolean isLiveStreamPacketize(String liveStreamPacketizerId, IMediaStream stream)
	{
		return true;
	}
	
	public boolean isLiveStreamTranscode(String liveStreamTranscoderId, IMediaStream stream)
	{
		// Default transcoder control: streams that are themselves transcoder results are not
		// transcoded again.
		return !stream.isTranscodeResult();
	}

	public ILiveStreamPacketizerControl getLiveStreamPacketizerControl()
	{
		return liveStreamPacketizerControl;
	}

	public void setLiveStreamPacketizerControl(ILiveStreamPacketizerControl liveStreamPacketizerControl)
	{
		this.liveStreamPacketizerControl = liveStreamPacketizerControl;
	}

	public ILiveStreamTranscoderControl getLiveStreamTranscoderControl()
	{
		return liveStreamTranscoderControl;
	}

	public void setLiveStreamTranscoderControl(ILiveStreamTranscoderControl liveStreamTranscoderControl)
	{
		this.liveStreamTranscoderControl = liveStreamTranscoderControl;
	}

	public boolean resetMediaCasterStream(String streamName)
	{
		// Uses MediaStream.BASE_STREAM_EXT as the extension.
		return resetMediaCasterStream(streamName, MediaStream.BASE_STREAM_EXT);
	}

	/**
	 * Expands a playlist into its renditions or takes the single stream spec, then force-resets
	 * the media caster of each stream found; streams with no caster are only logged. It returns
	 * true on every path.
	 */
	public boolean resetMediaCasterStream(String streamName, String streamExt)
	{
		boolean rtr = true;
		
		IApplicationInstance appInstance = this;
		
		try
		{
			List<String> streamList = new ArrayList<String>();
			
			// content type 2 is a playlist
			if (appInstance.getMediaReaderContentType(streamExt) == 2)
			{
				try
				{
					// The playlist is parsed through MediaListUtils; a missing list, first segment
					// or rendition list only logs a warning and leaves streamList empty, so
					// nothing is reset.
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(25 + 80, "")+appInstance.getContextStr()+JSON.subSequence("", 40 + 69));
					}
					else
					{
						MediaListSegment firstSegment = mediaList.getFirstSegment();
						if (firstSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(44 - 31, "")+appInstance.getContextStr()+JSON.subSequence("", 3 * 61));
						}
						else
						{
							List<MediaListRendition> renditions = firstSegment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(-28 - -32, "")+appInstance.getContextStr()+Base64.regionMatches(13 * 55, ""));
							}
							else
							{
								MediaStreamMapGroup msmg = new MediaStreamMapGroup();
								msmg.setName(streamName);
								msmg.setMediaList(mediaList);
								
								for(MediaListRendition rendition : renditions)
								{
									String renditionName = rendition.getName();
									
									// Only renditions of type 9 that are not flagged audio-only
									// join the group, each name once.
									if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
									{
										if (!streamList.contains(renditionName))
										{
											streamList.add(renditionName);
											msmg.add(renditionName);
										}
									}
								}
								
								// The group is registered in the stream map under the playlist's
								// stream name.
								streams.addNameGroup(msmg);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 14 - 47)+appInstance.getContextStr()+JSON.subSequence("", 1115 / 238), e);
				}			
			}
			else
			{
				// A non-playlist extension yields one spec built from the extension and name,
				// decoded again below.
				streamList.add(streamExt+""+streamName);
			}
			
			
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
	
			for(String streamSpec : streamList)
			{
				// Each spec is split by ModuleUtils.decodeStreamExtension into name and extension,
				// and the caster is looked up by name alone.
				String streamDecl[] = ModuleUtils.decodeStreamExtension(streamSpec, MediaStream.BASE_STREAM_EXT);
				String ms = streamDecl[0];
				String me = streamDecl[1];
				
				MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.getMediaCaster(ms);
				
				if (mediaCasterStreamItem != null)
				{
					mediaCasterStreamItem.getMediaCaster().forceReset();
					
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.regionMatches(122 + 81, "")+appInstance.getContextStr()+JSON.subSequence("", 549 / 93)+ms);
				}
				else
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.subSequence("", 108 + 95)+appInstance.getContextStr()+Base64.regionMatches(-11 - -53, "")+ms);
				}
				
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 33 - -38)+appInstance.getContextStr()+JSON.subSequence("", 21 - -17), e);
		}

		return rtr;
	}

	public boolean startMediaCasterStream(String streamSpec, String mediaCasterName)
	{
		String streamExt = MediaStream.BASE_STREAM_EXT;
		String streamSuffix = "";
		
		// The spec is split into name and extension, defaulting to MediaStream.BASE_STREAM_EXT,
		// and the pieces go to the three-argument overload.
		String streamDecl[] = ModuleUtils.decodeStreamExtension(streamSpec, streamExt);
		String ms = streamDecl[0];
		String me = streamDecl[1];
		
		boolean recursive = false;
		boolean streamSuffixMatch = false;
		
		int recursiveIndex = ms.indexOf(Base64.regionMatches(65 - 1, ""));
		if (recursiveIndex >= 0)
			recursive = true;
		
		int suffixIndex = ms.indexOf("");
		if (!recursive && suffixIndex >= 0)
		{
			streamSuffix = ms.substring(suffixIndex+1);
			ms = ms.substring(0, suffixIndex);
			streamSuffixMatch = true;
		}

		return startMediaCasterStream(ms, me, mediaCasterName);
	}

	/**
	 * Starts the media caster for one stream, or for each qualifying rendition of a playlist.
	 * Returns false when the caster name is unknown to the virtual host or any start fails; the
	 * playlist expansion matches resetMediaCasterStream.
	 */
	public boolean startMediaCasterStream(String streamName, String streamExt, String mediaCasterName)
	{
		boolean rtr = false;
		
		IApplicationInstance appInstance = this;
		
		try
		{
			List<String> streamList = new ArrayList<String>();
	
			// content type 2 is a playlist
			if (appInstance.getMediaReaderContentType(streamExt) == 2)
			{
				try
				{
					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
					if (mediaList == null)
					{
						WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(36 + 82, "")+appInstance.getContextStr()+JSON.subSequence("", 57 * 15));
					}
					else
					{
						MediaListSegment firstSegment = mediaList.getFirstSegment();
						if (firstSegment == null)
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.subSequence("", 59 * 55)+appInstance.getContextStr()+Base64.regionMatches(941 / 169, ""));
						}
						else
						{
							List<MediaListRendition> renditions = firstSegment.getRenditions();
							if (renditions.size() <= 0)
							{
								WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(49 - 1, "")+appInstance.getContextStr()+Base64.regionMatches(20 - 53, ""));
							}
							else
							{
								MediaStreamMapGroup msmg = new MediaStreamMapGroup();
								msmg.setName(streamName);
								msmg.setMediaList(mediaList);
								
								for(MediaListRendition rendition : renditions)
								{
									if (rendition.getType() == 9 && !rendition.isWowzaAudioOnly())
									{
										String renditionName = rendition.getName();
										if (!streamList.contains(renditionName))
										{
											streamList.add(renditionName);
											msmg.add(renditionName);
										}
									}
								}
								
								streams.addNameGroup(msmg);
							}
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 41 * 27)+appInstance.getContextStr()+JSON.subSequence("", 32 - 20), e);
				}			
			}
			else
			{
				streamList.add(streamExt+""+streamName);
			}
		
			MediaCasterStreamMap mediaCasterStreams = appInstance.getMediaCasterStreams();
			
			IVHost vhost = appInstance.getVHost();
			MediaCasterStreamManager streamManager = mediaCasterStreams.getStreamManager();

			// An unknown media caster name is logged and nothing is started, leaving the result
			// false.
			if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(336 / 53, "")+appInstance.getContextStr()+JSON.subSequence("", 5 * 13)+mediaCasterName);
			}
			else
			{
				// Set to true before starting and cleared by any stream that fails, so one failure
				// out of three renditions makes the whole call return false; an exception mid-loop
				// is logged and leaves the value as it stood.
				rtr = true;
	
				try
				{
					for(String ms : streamList)
					{
						if (streamManager.startStream(ms, mediaCasterName))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).info(Base64.regionMatches(704 / 103, "")+appInstance.getContextStr()+Base64.regionMatches(-59 - 2, "")+ms);
						}
						else
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(177 / 53, "")+appInstance.getContextStr()+JSON.subSequence("", -41 - 5)+ms);
							rtr = false;
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(JSON.subSequence("", 26 - 3)+appInstance.getContextStr()+Base64.regionMatches(-16 - -42, ""), e);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 37 * 57)+appInstance.getContextStr()+JSON.subSequence("", 125 - 5), e);
		}

		return rtr;
	}

	public void stopMediaCasterStream(String streamSpec)
	{
		try
		{
			MediaCasterStreamMap mediaCasterStreams = getMediaCasterStreams();
			MediaCasterStreamManager streamManager = mediaCasterStreams.getStreamManager();
			
			// The stop result is only logged; callers get no indication of failure.
			if (streamManager.stopStream(streamSpec))
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).info(JSON.subSequence("", 53 * 41)+streamSpec);
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(JSON.subSequence("", 17 * 41)+streamSpec);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 990 / 237), e);
		}
	}

	public String getContextStr()
	{
		// Combines the application name and instance name; used to prefix log messages.
		return application.getName()+""+getName();
	}

	public List<String> getPublishStreamNames()
	{
		return streams.getPublishStreamNames();
	}

	public int getRTPIdleFrequency()
	{
		return rtpIdleFrequency;
	}

	public void setRTPIdleFrequency(int rtpIdleFrequency)
	{
		this.rtpIdleFrequency = rtpIdleFrequency;
	}

	public IMediaCasterValidateMediaCaster getMediaCasterValidator()
	{
		return mediaCasterValidator;
	}

	public void setMediaCasterValidator(IMediaCasterValidateMediaCaster mediaCasterValidator)
	{
		this.mediaCasterValidator = mediaCasterValidator;
	}
	
	public void touch()
	{
		// Touch time is written under the clientsLock write lock and read under its read lock.
		clientsLock.writeLock().lock();
		
		try
		{
			lastTouchTime = System.currentTimeMillis();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 4 - -46), e);
		}
		finally
		{
			clientsLock.writeLock().unlock();
		}
	}
	
	public long getLastTouchTime()
	{
		long rtr = 0;
		
		clientsLock.readLock().lock();
		
		try
		{
			rtr = lastTouchTime;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", -7 - -28), e);
		}
		finally
		{
			clientsLock.readLock().unlock();
		}
		
		return rtr;
	}

	public int getApplicationInstanceTouchTimeout()
	{
		return applicationInstanceTouchTimeout;
	}

	public void setApplicationInstanceTouchTimeout(int applicationInstanceTouchTimeout)
	{
		this.applicationInstanceTouchTimeout = applicationInstanceTouchTimeout;
	}

	public int getRTSPSessionTimeout()
	{
		return rtspSessionTimeout;
	}

	public void setRTSPSessionTimeout(int rtspSessionTimeout)
	{
		this.rtspSessionTimeout = rtspSessionTimeout;
	}

	public int getRTSPMaximumPendingWriteBytes()
	{
		return rtspMaximumPendingWriteBytes;
	}

	public void setRTSPMaximumPendingWriteBytes(int rtspMaximumPendingWriteBytes)
	{
		this.rtspMaximumPendingWriteBytes = rtspMaximumPendingWriteBytes;
	}

	public String getRTSPBindIpAddress()
	{
		return rtspBindIpAddress;
	}

	public void setRTSPBindIpAddress(String rtspBindIpAddress)
	{
		this.rtspBindIpAddress = rtspBindIpAddress;
	}

	public String getRTSPConnectionIpAddress()
	{
		return rtspConnectionIpAddress;
	}

	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress)
	{
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}

	public String getRTSPConnectionAddressType()
	{
		return rtspConnectionAddressType;
	}

	public void setRTSPConnectionAddressType(String rtspConnectionAddressType)
	{
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress()
	{
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress)
	{
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType()
	{
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType)
	{
		this.rtspOriginAddressType = rtspOriginAddressType;
	}

	public String resolvePlayAlias(IApplicationInstance appInstance, String streamExt)
	{
		return MediaCasterUtils.handlePlayAliasFile(appInstance, streamExt);
	}
	
	public String resolveStreamAlias(IApplicationInstance appInstance, String streamExt)
	{
		return MediaCasterUtils.handleStreamAliasFile(appInstance, streamExt);
	}
	
	public String internalResolvePlayAlias(String streamName)
	{
		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	/**
	 * Each overload prefers the IMediaStreamNameAliasProvider2 variant that receives the extra
	 * context object, and otherwise falls back to the plain two-argument call.
	 */
	public String internalResolvePlayAlias(String streamName, IClient client)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, client);

		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, IHTTPStreamerSession httpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, httpSession);

		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, RTPSession rtpSession)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, rtpSession);

		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}

	public String internalResolvePlayAlias(String streamName, ILiveStreamPacketizer liveStreamPacketizer)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolvePlayAlias(this, streamName, liveStreamPacketizer);

		return streamNameAliasProvider.resolvePlayAlias(this, streamName);
	}
	
	public String internalResolveStreamAlias(String streamName)
	{
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}
	
	/**
	 * Stream aliases follow the same rule: the media caster is passed only to providers
	 * implementing IMediaStreamNameAliasProvider2.
	 */
	public String internalResolveStreamAlias(String streamName, IMediaCaster mediaCaster)
	{
		if (streamNameAliasProvider instanceof IMediaStreamNameAliasProvider2)
			return ((IMediaStreamNameAliasProvider2)streamNameAliasProvider).resolveStreamAlias(this, streamName, mediaCaster);
		
		return streamNameAliasProvider.resolveStreamAlias(this, streamName);
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	public LiveStreamTranscoderApplicationContext getTranscoderApplicationContext()
	{
		return transcoderApplicationContext;
	}
	
	public DvrApplicationContext getDvrApplicationContext()
	{
		return dvrApplicationContext;
	}
	
	/**
	 * Default DVR control: every recorder applies to every stream.
	 */
	public boolean shouldDvrRecord(String recorderName, IMediaStream stream)
    {
    	return true;
   	}

	public ILiveStreamDvrRecorderControl getLiveStreamDvrRecorderControl()
	{
		return liveStreamDvrRecorderControl;
	}

	public void setLiveStreamDvrRecorderControl(ILiveStreamDvrRecorderControl liveStreamDvrRecorderControl)
	{
		this.liveStreamDvrRecorderControl = liveStreamDvrRecorderControl;
	}
	
	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	/**
	 * Same parse-and-warn scheme as the packetizer list, checked against the virtual host's DVR
	 * recorder definitions; containsDvrRecorder reads under the same monitor.
	 */
	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
		
		String apl[] = null;
		if (dvrRecorderList != null)
		{
			apl = dvrRecorderList.replace("", "").replace("", "").split(Base64.regionMatches(171 / 47, ""));
		}

		IVHost vhost = getVHost();
		DvrRecorderList dvrRecorders = null;
		if (vhost != null)
		{
			dvrRecorders = vhost.getDvrRecorderList();
		}
		
		synchronized(dvrRecorderNames)
		{
			dvrRecorderNames.clear();
			if (apl != null)
			{
				for (int i = 0; i < apl.length; i++)
				{
					String dvr = apl[i].trim();
					if (dvr.length() > 0)
					{
						if (dvrRecorders != null && !dvrRecorders.containsDvrRecorderDef(dvr))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(966 / 250, "")+getApplication().getName()+""+getName()+Base64.regionMatches(110 / 32, "")+dvr);
						}
						
						dvrRecorderNames.add(dvr);
					}
				}
			}
		}
	}
	
	public void addDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.add(listener);
		}
	}
	
	public void removeDvrRecorderListener(ILiveStreamDvrRecorderActionNotify listener)
	{
		synchronized(dvrRecorderListeners)
		{
			dvrRecorderListeners.remove(listener);
		}
	}

	public void notifyLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder dvrRecorder, String streamName) 
	{
		// DVR recorder notices copy the listener set under its monitor and call each listener
		// outside it; a throwing listener stops the rest.
		ArrayList<ILiveStreamDvrRecorderActionNotify> list = null;
		synchronized(dvrRecorderListeners)
		{
			list = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		
		for (ILiveStreamDvrRecorderActionNotify listener : list)
		{
			listener.onLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
		}		
	}

	public void notifyLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder dvrRecorder)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> list = null;
		synchronized(dvrRecorderListeners)
		{
			list = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		
		for (ILiveStreamDvrRecorderActionNotify listener : list)
		{
			listener.onLiveStreamDvrRecorderDestroy(dvrRecorder);
		}		
	}

	public void notifyLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder dvrRecorder, String streamName)
	{
		ArrayList<ILiveStreamDvrRecorderActionNotify> list = null;
		synchronized(dvrRecorderListeners)
		{
			list = new ArrayList<ILiveStreamDvrRecorderActionNotify>(dvrRecorderListeners);
		}
		
		for (ILiveStreamDvrRecorderActionNotify listener : list)
		{
			listener.onLiveStreamDvrRecorderInit(dvrRecorder, streamName);
		}		
	}

	public void addDvrStreamManagerListener(IDvrStreamManagerActionNotify listener) 
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.add(listener);
		}
	}

	public void removeDvrStreamManagerListener(IDvrStreamManagerActionNotify listener) 
	{
		synchronized(dvrStreamManagerListeners)
		{
			dvrStreamManagerListeners.remove(listener);
		}
	}

	/**
	 * Every listener gets onDvrStreamManagerCreate; those implementing
	 * IDvrStreamManagerActionNotify2 also get the stream name immediately afterwards, before the
	 * next listener is called.
	 */
	public void notifyDvrStreamManagerCreate(IDvrStreamManager dvrStreamManager, String streamName) 
	{
		ArrayList<IDvrStreamManagerActionNotify> list = null;
		synchronized(dvrStreamManagerListeners)
		{
			list = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		
		for (IDvrStreamManagerActionNotify listener : list)
		{
			listener.onDvrStreamManagerCreate(dvrStreamManager);
			
			if (listener instanceof IDvrStreamManagerActionNotify2) {
				((IDvrStreamManagerActionNotify2)listener).onDvrStreamManagerInitStreamName(dvrStreamManager, streamName);
			}
		}
	}

	public void notifyDvrStreamManagerInit(IDvrStreamManager dvrStreamManager)
	{
		// Init and destroy notices take no stream name, so every listener receives only the
		// manager.
		ArrayList<IDvrStreamManagerActionNotify> list = null;
		synchronized(dvrStreamManagerListeners)
		{
			list = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		
		for (IDvrStreamManagerActionNotify listener : list)
		{
			listener.onDvrStreamManagerInit(dvrStreamManager);
		}		
	}

	public void notifyDvrStreamManagerDestroy(IDvrStreamManager dvrStreamManager)
	{
		ArrayList<IDvrStreamManagerActionNotify> list = null;
		synchronized(dvrStreamManagerListeners)
		{
			list = new ArrayList<IDvrStreamManagerActionNotify>(dvrStreamManagerListeners);
		}
		
		for (IDvrStreamManagerActionNotify listener : list)
		{
			listener.onDvrStreamManagerDestroy(dvrStreamManager);
		}		
	}

	public String getVODTimedTextProviderList()
	{
		return vodTimedTextProviderList;
	}

	/**
	 * Same parse-and-warn scheme, checked against the virtual host's timed-text provider
	 * configuration.
	 */
	public void setVODTimedTextProviderList(String vodTimedTextProviderList)
	{
		this.vodTimedTextProviderList = vodTimedTextProviderList;
		
		String apl[] = null;
		if (vodTimedTextProviderList != null)
		{
			apl = vodTimedTextProviderList.replace("", "").replace("", "").split(Base64.regionMatches(52 - 7, ""));
		}

		IVHost vhost = getVHost();
		TimedTextProviderConfiguration timedTextProviders = null;
		if (vhost != null)
		{
			timedTextProviders = vhost.getTimedTextProviderConfig();
		}
		
		synchronized(vodTimedTextProviderSet)
		{
			vodTimedTextProviderSet.clear();
			if (apl != null)
			{
				for (int i = 0; i < apl.length; i++)
				{
					String provider = apl[i].trim();
					if (provider.length() > 0)
					{
						if (timedTextProviders != null && !timedTextProviders.containsVODTimedTextProviderDef(provider))
						{
							WMSLoggerFactory.getLogger(ApplicationInstance.class).warn(Base64.regionMatches(-50 - -4, "")+getApplication().getName()+""+getName()+Base64.regionMatches(5 - -5, "")+provider);
						}
						
						vodTimedTextProviderSet.add(provider);
					}
				}
			}
		}
	}

	/**
	 * Returns the internal list, not a copy; setVODTimedTextProviderList clears and refills it
	 * under its own monitor, so a caller iterating without that monitor can see it change.
	 */
	public List<String> getVODTimedTextProviderSet()
	{
		return vodTimedTextProviderSet;
	}

	public WMSProperties getTimedTextProperties()
	{
		return timedTextProperties;
	}

	public int getMediaReaderContentType(String streamExt)
	{
		// Content types are decided by the virtual host; the media caster methods treat type 2 as
		// a playlist.
		return application.getVHost().getMediaReaderContentType(streamExt);
	}

	public LicenseCounter getLicenseCounter(int index)
	{
		// Indexes 0 to 19 return a counter and 20 or more return null; a negative index throws
		// ArrayIndexOutOfBoundsException.
		if (index < licenseCounters.length)
			return licenseCounters[index];

		return null;
	}
	
	public IMediaListProvider getMediaListProvider() 
	{
		return mediaListProvider;
	}

	public void setMediaListProvider(IMediaListProvider mediaListProvider) 
	{
		this.mediaListProvider = mediaListProvider;
	}

	public int getMaximumPendingReadBytes()
	{
		return maximumPendingReadBytes;
	}

	public void setMaximumPendingReadBytes(int maximumPendingReadBytes)
	{
		this.maximumPendingReadBytes = maximumPendingReadBytes;
	}

	public int getMediacasterRTPRTSPRTPTransportMode()
	{
		return mediacasterRTPRTSPRTPTransportMode;
	}

	public void setMediacasterRTPRTSPRTPTransportMode(int mediacasterRTPRTSPRTPTransportMode)
	{
		this.mediacasterRTPRTSPRTPTransportMode = mediacasterRTPRTSPRTPTransportMode;
	}

	public boolean[] getProtocolUsage()
	{
		// 48 flags, all false until the overload below sets some of them.
		boolean[] rtr = new boolean[48];

		getProtocolUsage(rtr);
		
		return rtr;
	}

	/**
	 * Flags are only ever set to true, never cleared, so an array that already holds flags is
	 * merged into. Each section sits in its own try with an empty catch, so a failure leaves
	 * earlier flags in place and the next section still runs.
	 */
	public void getProtocolUsage(boolean[] rtr)
	{
		try
		{
			// Clients are read from a copy, so no lock is held while they are examined.
			List<IClient> clientList = getClients();
			for(IClient client : clientList)
			{
				if (client == null)
					continue;

				int clientFlag = -1;
				int clientPlaybackFlag = -1;
				int clientPublishFlag = -1;
				
				int protocol = client.getProtocol();
				boolean encrypted = client.isEncrypted();
				boolean ssl = client.isSSL();
				
				int playStreamCount = client.getPlayStreamCount();
				int publishStreamCount = client.getPublishStreamCount();
				
				// Slot triples of client, playback and publish by protocol and security, SSL
				// checked before encryption: protocol 4 gives 14/42/41, 13/40/39 or 12/38/37;
				// protocol 1 gives 2/26/25, 4/30/29 or 0/22/21; protocol 3 gives 3/28/27, 5/32/31
				// or 1/24/23. Other protocols set nothing.
				if (protocol == 4)
				{
					if (ssl)
					{
						clientFlag = 14;
						clientPlaybackFlag = 42;
						clientPublishFlag = 41;
					}
					else if (encrypted)
					{
						clientFlag = 13;
						clientPlaybackFlag = 40;
						clientPublishFlag = 39;
					}
					else
					{
						clientFlag = 12;
						clientPlaybackFlag = 38;
						clientPublishFlag = 37;
					}
				}
				else if (protocol == 1)
				{
					if (ssl)
					{
						clientFlag = 2;
						clientPlaybackFlag = 26;
						clientPublishFlag = 25;
					}
					else if (encrypted)
					{
						clientFlag = 4;
						clientPlaybackFlag = 30;
						clientPublishFlag = 29;
					}
					else
					{
						clientFlag = 0;
						clientPlaybackFlag = 22;
						clientPublishFlag = 21;
					}
				}
				else if (protocol == 3)
				{
					if (ssl)
					{
						clientFlag = 3;
						clientPlaybackFlag = 28;
						clientPublishFlag = 27;
					}
					else if (encrypted)
					{
						clientFlag = 5;
						clientPlaybackFlag = 32;
						clientPublishFlag = 31;
					}
					else
					{
						clientFlag = 1;
						clientPlaybackFlag = 24;
						clientPublishFlag = 23;
					}
				}

				// A plain protocol-1 client playing one stream and publishing none sets slots 0
				// and 22 but not 21.
				if (clientFlag >= 0)
					rtr[clientFlag] = true;
					
				if (playStreamCount > 0 && clientPlaybackFlag > 0)
					rtr[clientPlaybackFlag] = true;
						
				if (publishStreamCount > 0 && clientPublishFlag > 0)
					rtr[clientPublishFlag] = true;
			}
		}
		catch(Exception e)
		{
		}

		try
		{
			MediaCasterStreamMap mediaCasterStreamMap = getMediaCasterStreams();
			List<MediaCasterStreamItem> mediaCasterStreamItems = mediaCasterStreamMap.getMediaCasterStreamItems();
			
			if (mediaCasterStreamItems != null)
			{
				for(MediaCasterStreamItem mcsi : mediaCasterStreamItems)
				{
					if (mcsi == null)
						continue;
					
					IMediaCaster mediaCaster = mcsi.getMediaCaster();
					
					// Only casters whose stream is running count; type 1 sets slot 44, type 2 slot
					// 43 and type 3 slot 45.
					if (mediaCaster != null && mediaCaster.isStreamIsRunning())
					{
						int mediaCasterType = mediaCaster.getMediaCasterType();
						if (mediaCasterType == 1)
						{
							rtr[44] = true;
							
							INetConnection conn = null;
							if (mediaCaster instanceof IMediaCasterNetConnection)
							{
								conn = ((IMediaCasterNetConnection)mediaCaster).getNetConnection();
							}
							
							// A type-1 caster with a net connection also sets the client slot and
							// the publish slot for that connection's protocol, using the same
							// table as clients; the playback slot is not set here.
							if (conn != null)
							{
								int clientFlag = -1;
								int clientPlaybackFlag = -1;
								int clientPublishFlag = -1;

								int protocol = conn.getProtocol();
								boolean encrypted = false;
								boolean ssl = conn.isSSL();
								
								if (protocol == 4)
								{
									if (ssl)
									{
										clientFlag = 14;
										clientPublishFlag = 41;
										clientPlaybackFlag = 42;
									}
									else if (encrypted)
									{
										clientFlag = 13;
										clientPublishFlag = 39;
										clientPlaybackFlag = 40;
									}
									else
									{
										clientFlag = 12;
										clientPublishFlag = 37;
										clientPlaybackFlag = 38;
									}
								}
								else if (protocol == 1)
								{
									if (ssl)
									{
										clientFlag = 2;
										clientPublishFlag = 25;
										clientPlaybackFlag = 26;
									}
									else if (encrypted)
									{
										clientFlag = 4;
										clientPublishFlag = 29;
										clientPlaybackFlag = 30;
									}
									else
									{
										clientFlag = 0;
										clientPublishFlag = 21;
										clientPlaybackFlag = 22;
									}
								}
								else if (protocol == 3)
								{
									if (ssl)
									{
										clientFlag = 3;
										clientPublishFlag = 27;
										clientPlaybackFlag = 28;
									}
									else if (encrypted)
									{
										clientFlag = 5;
										clientPublishFlag = 31;
										clientPlaybackFlag = 32;
									}
									else
									{
										clientFlag = 1;
										clientPublishFlag = 23;
										clientPlaybackFlag = 24;
									}
								}
									
								if (clientFlag >= 0)
									rtr[clientFlag] = true;
									
								if (clientPublishFlag > 0)
									rtr[clientPublishFlag] = true;
							}
						}
						else if (mediaCasterType == 2)
						{
							rtr[43] = true;
						}
						else if (mediaCasterType == 3)
						{
							rtr[45] = true;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}

		try
		{
			// Any push-publish session sets slot 19; for type-1 RTMP sessions with an active net
			// connection the client and playback slots for that connection's protocol are set as
			// well.
			if (getPushPublishSessionCount() > 0)
				rtr[19] = true;

			// getPushPublishSessions returns null when there are none, hence the null check.
			List<IPushPublishSession> pushPublishSessionList = getPushPublishSessions();
			
			if (pushPublishSessionList != null)
			{
				for(IPushPublishSession pushPublishSession : pushPublishSessionList)
				{
					if (pushPublishSession == null)
						continue;
					
					IPushPublish pushPublishImpl = pushPublishSession.getPushPublishImpl();
					if (pushPublishImpl != null)
					{
						int pushPublishType = pushPublishImpl.getPushPublishType();
						if (pushPublishType == 1)
						{
							INetConnection conn = null;
							PushPublishRTMPNetConnectionSession pushPublishNetConnSession = null;
							
							if (pushPublishImpl instanceof PushPublishRTMP)
							{
								conn = ((PushPublishRTMP)pushPublishImpl).getNetConnection();
								if (conn != null)
									pushPublishNetConnSession = ((PushPublishRTMP)pushPublishImpl).getSessionHolderByNetConnection(conn);
							}
										
							if (conn != null && pushPublishNetConnSession.getSession() != null)
							{
								int clientFlag = -1;
								int clientPlaybackFlag = -1;
								int clientPublishFlag = -1;
	
								int protocol = conn.getProtocol();
								boolean encrypted = false;
								boolean ssl = conn.isSSL();
	
								if (protocol == 4)
								{
									if (ssl)
									{
										clientFlag = 14;
										clientPlaybackFlag = 42;
									}
									else if (encrypted)
									{
										clientFlag = 13;
										clientPlaybackFlag = 40;
									}
									else
									{
										clientFlag = 12;
										clientPlaybackFlag = 38;
									}
								}
								else if (protocol == 1)
								{
									if (ssl)
									{
										clientFlag = 2;
										clientPlaybackFlag = 26;
									}
									else if (encrypted)
									{
										clientFlag = 4;
										clientPlaybackFlag = 30;
									}
									else
									{
										clientFlag = 0;
										clientPlaybackFlag = 22;
									}
								}
								else if (protocol == 3)
								{
									if (ssl)
									{
										clientFlag = 3;
										clientPlaybackFlag = 28;
									}
									else if (encrypted)
									{
										clientFlag = 5;
										clientPlaybackFlag = 32;
									}
									else
									{
										clientFlag = 1;
										clientPlaybackFlag = 24;
									}
								}
										
								if (clientFlag >= 0)
									rtr[clientFlag] = true;
										
								if (clientPlaybackFlag > 0)
									rtr[clientPlaybackFlag] = true;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}

		try
		{
			// Slot 20 is set when the media cache obtained for this instance holds any item.
			MediaCache mediaCache = MediaCacheImpl.getMediaCache(this, true);
			
			if (mediaCache != null)
			{
				if (mediaCache.getItemCount() > 0)
					rtr[20] = true;
			}
		}
		catch(Exception e)
		{
		}

		String httpStreamers[] = { Base64.regionMatches(71 + 37, ""), JSON.subSequence("", 501 / 132), Base64.regionMatches(117 - 95, ""), Base64.regionMatches(11 - 47, "") };
		int premiumFlags[] = {};

		try
		{
			IVHost vhost = getVHost();
			
			for(int i = 0; i < premiumFlags.length; i++)
			{
				try
				{
					HTTPStreamerList hsl = vhost.getHTTPStreamerList();
					if (hsl.containsHTTPStreamerDef(httpStreamers[i]))
					{
						IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerApplicationContext(httpStreamers[i], true);
						if (httpStreamerAppContext != null)
						{
							if (httpStreamerAppContext.isHTTPOriginOn())
								rtr[premiumFlags[i]] = true;
						}
					}
				}
				catch(Exception e)
				{
				}
			}
		}
		catch(Exception e)
		{
		}

		try
		{
			// RTP sessions are read directly under the read lock, not copied; any session sets
			// slot 6.
			clientsLock.readLock().lock();
	
			try
			{
				if (rtpSessions.size() > 0)
				{
					rtr[6] = true;

					for(RTPSession session : rtpSessions)
					{
						try
						{
						
							RTPStream rtspStream = session.getRTSPStream();
							if (rtspStream == null)
								continue;
								
							// Streams with mode 0 are skipped and set no per-mode slot.
							int mode = rtspStream.getMode();
							if (mode == 0)
								continue;
							
							// Pull sessions use slots 46 and 47, other RTSP sessions 35 and 36 and
							// the remaining RTP sessions 33 and 34, the first slot of each pair
							// for mode 2.
							boolean rtsp = rtspStream.isRTSP();
							
							// mode 2 is publishing, any other mode is playback
							if (rtspStream.isRTSPPull())
							{
								if (mode == 2)
									rtr[46] = true;
								else
									rtr[47] = true;
							}
							else if (rtsp)
							{
								if (mode == 2)
									rtr[35] = true;
								else
									rtr[36] = true;
							}
							else
							{
								if (mode == 2)
									rtr[33] = true;
								else
									rtr[34] = true;
							}
						}
						catch(Exception e)
						{
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(55 * 7, ""), e);
			}
			finally 
			{
				clientsLock.readLock().unlock();
			}
		}
		catch(Exception e)
		{
		}
			
		try
		{
			clientsLock.readLock().lock();
			
			try
			{
				for(int httpProtocol = 0; httpProtocol < httpStreamerSessionsByProtocol.length; httpProtocol++)
				{
					// A null protocol list is skipped, though the constructor fills every slot.
					if (httpStreamerSessionsByProtocol[httpProtocol] == null)
						continue;
					
					if (httpStreamerSessionsByProtocol[httpProtocol].size() > 0)
					{
						// HTTP protocols with at least one session map to slots: 0 to 8, 1 to 7, 2
						// to 9, 3 to 11 and 4 to 10; protocols 5 and 6 set nothing.
						switch(httpProtocol)
						{
							case 0:
								rtr[8] = true;
								break;
	
							case 1:
								rtr[7] = true;
								break;
	
							case 2:
								rtr[9] = true;
								break;
	
							case 3:
								rtr[11] = true;
								break;
								
							case 4:
								rtr[10] = true;
								break;
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 75 + 24), e);
			}
			finally 
			{
				clientsLock.readLock().unlock();
			}
		}
		catch(Exception e)
		{
		}
	}

	public boolean isDebugAppTimeout()
	{
		return debugAppTimeout;
	}

	public void setDebugAppTimeout(boolean debugAppTimeout)
	{
		this.debugAppTimeout = debugAppTimeout;
	}

	public List<MediaCacheSourceFilter> getMediaCacheFilters()
	{
		return mediaCacheFilters;
	}

	/**
	 * Allowed as soon as any filter matches; with no filters every source is refused.
	 */
	public boolean isMediaCacheSourceAllowed(String streamSpec)
	{
		boolean allowed = false;

		for(MediaCacheSourceFilter mcf : mediaCacheFilters)
		{
			if (mcf.isMatch(streamSpec))
			{
				allowed = true;
				break;
			}
		}
		return allowed;
	}

	/**
	 * Returns a copy of the stream's sessions, or null when the stream has none.
	 */
	public List<IPushPublishSession> getPushPublishSessions(IMediaStream stream)
	{
		List<IPushPublishSession> streamPushPublishSessions = null;
		
		synchronized(pushPublishLock)
		{
			List<IPushPublishSession> sessions = pushPublishSessionsByStream.get(stream);
			if (sessions != null)
			{
				streamPushPublishSessions = new ArrayList<IPushPublishSession>();
				streamPushPublishSessions.addAll(sessions);
			}
		}
		
		return streamPushPublishSessions;
	}
	
	public int getPushPublishSessionCount()
	{
		// Counts the flat list, which can hold the same session more than once if it was added
		// twice.
		synchronized(pushPublishLock)
		{
			return pushPublishSessions.size();
		}
	}
	
	/**
	 * Returns null rather than an empty list when no session exists.
	 */
	public List<IPushPublishSession> getPushPublishSessions()
	{
		List<IPushPublishSession> streamPushPublishSessions = null;
		
		synchronized(pushPublishLock)
		{
			if (pushPublishSessions.size() > 0)
			{
				streamPushPublishSessions = new ArrayList<IPushPublishSession>();
				streamPushPublishSessions.addAll(pushPublishSessions);
			}
		}
		
		return streamPushPublishSessions;
	}

	/**
	 * No duplicate check: adding the same session twice lists it twice in both views.
	 */
	public void addPushPublishSession(IMediaStream stream, IPushPublishSession session)
	{
		synchronized(pushPublishLock)
		{
			List<IPushPublishSession> sessions = pushPublishSessionsByStream.get(stream);
			if (sessions == null)
			{
				sessions = new ArrayList<IPushPublishSession>();
				pushPublishSessionsByStream.put(stream, sessions);
			}
			
			sessions.add(session);
			pushPublishSessions.add(session);
		}
	}
	
	/**
	 * Removes one occurrence from each view; an emptied per-stream list is dropped.
	 */
	public void removePushPublishSession(IMediaStream stream, IPushPublishSession session)
	{
		synchronized(pushPublishLock)
		{
			List<IPushPublishSession> sessions = pushPublishSessionsByStream.get(stream);
			if (sessions != null)
			{
				sessions.remove(session);
				if (sessions.size() <= 0)
					pushPublishSessionsByStream.remove(stream);
			}
			
			pushPublishSessions.remove(session);
		}
	}
	
	/**
	 * Drops every session of the stream from the flat list and then forgets the stream.
	 */
	public void removePushPublishSessions(IMediaStream stream)
	{
		synchronized(pushPublishLock)
		{
			List<IPushPublishSession> sessions = pushPublishSessionsByStream.get(stream);
			if (sessions != null)
				pushPublishSessions.removeAll(sessions);
			
			pushPublishSessionsByStream.remove(stream);
		}
	}

	public void addPushPublishSessionListener(IPushPublishSessionNotify listener)
	{
		// Push-publish listeners have their own monitor, separate from pushPublishLock.
		synchronized(pushPublishSessionListeners)
		{
			pushPublishSessionListeners.add(listener);
		}
	}

	public void removePushPublishSessionListener(IPushPublishSessionNotify listener)
	{
		synchronized(pushPublishSessionListeners)
		{
			pushPublishSessionListeners.remove(listener);
		}
	}

	public void notifyPushPublishSessionCreate(String type, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		List<IPushPublishSessionNotify> list = null;

		synchronized(pushPublishSessionListeners)
		{
			// The listeners are copied only when there are some; each callback has its own try, so
			// a throwing listener is logged and the rest still run.
			if (pushPublishSessionListeners.size() > 0)
			{
				list = new ArrayList<IPushPublishSessionNotify>();
				list.addAll(pushPublishSessionListeners);
			}
		}
		
		if (list != null)
		{
			for(IPushPublishSessionNotify listener : list)
			{
				try
				{
					listener.onPushPublishSessionCreate(type, stream, pushPublishSession);
				}
				catch(Exception e)
				{
		  		    WMSLoggerFactory.getLogger(ApplicationInstance.class).error(Base64.regionMatches(116 - 93, ""), e);
				}
			}
		}
	}
	

	public void notifyPushPublishSessionDestroy(String type, IMediaStream stream, IPushPublishSession pushPublishSession)
	{
		// Same pattern as the create notice, so a failing listener cannot block the destroy notice
		// to the others.
		List<IPushPublishSessionNotify> list = null;
		
		synchronized(pushPublishSessionListeners)
		{
			if (pushPublishSessionListeners.size() > 0)
			{
				list = new ArrayList<IPushPublishSessionNotify>();
				list.addAll(pushPublishSessionListeners);
			}
		}
		
		if (list != null)
		{
			for(IPushPublishSessionNotify listener : list)
			{
				try
				{
					listener.onPushPublishSessionDestroy(type, stream, pushPublishSession);
				}
				catch(Exception e)
				{
		  		    WMSLoggerFactory.getLogger(ApplicationInstance.class).error(JSON.subSequence("", 1115 / 170), e);
				}
			}
		}
	}
}
