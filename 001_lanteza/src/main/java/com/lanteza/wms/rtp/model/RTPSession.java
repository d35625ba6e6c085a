/*
 * Holds the state of one RTSP client session: its streams, owning application instance and vhost,
 * authentication handlers, client and server addressing, redirect settings, I/O counters and
 * per-session packetizer overrides. Protocol handling calls the on* methods, and each one passes
 * the request to a snapshot of the registered action listeners. setAppInstance registers the
 * session with the application and arms a one-shot shutdown guard under the lock object, so
 * shutdown does nothing until it has run. shutdown then updates the connection counter,
 * deregisters the session, shuts down every stream and unhooks the write listener.
 * updateLoggingValues and clearLoggingValues publish and withdraw session details as global logger
 * values.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

/**
 * Class that defines properties for a Real Time Streaming Protocol (RTSP) session
 * 
 * 
 *
 */
public class RTPSession 
{
	/** Used if unsure about authentication type **/	
	public static final int AUTHMETHOD_UNKNOWN = 0;
	/** Playback **/	
	public static final int AUTHMETHOD_PLAY = 1;
	/** Publish **/	
	public static final int AUTHMETHOD_PUBLISH = 2;
	
	/**
	 * Set by the constructor; updateLoggingValues parses it with Integer.parseInt, so it must be a
	 * decimal integer by the time logging values are published.
	 */
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * Streams keyed by stream id for direct lookup; the map and streamsOrder below are always
	 * updated together by addRTSPStream and removeRTSPStream.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	/**
	 * Keeps streams in the order they were added, which the HashMap does not, so getRTSPStream()
	 * can return the most recently added stream.
	 */
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	protected IVHost vhost = null;
	protected String userAgent = JSON.subSequence("", -47 - 20);
	protected String cookieStr = null;
	protected String ip = Base64.regionMatches(719 / 173, "");
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
	protected IApplicationInstance appInstance = null;
	/**
	 * Non-null means shutdown has not yet run; it is set by setAppInstance and read and cleared
	 * only while holding lock, making shutdown a one-shot operation.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	/**
	 * Built with a back-reference to this session; shutdown unhooks it and sets it to null, so
	 * getRTPWriteListener returns null afterwards.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	protected long timeCreated = -1;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	/**
	 * Baselines for the delta calculations in addIOPerformance and addIOPerformance2; each one is
	 * replaced by a fresh clone of the live counter after every call.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	/**
	 * Passed to the application's connection counter on disconnect; the constructor sets its
	 * connection type.
	 */
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	/**
	 * Stays -1 until setAppInstance copies the application's idle frequency into it.
	 */
	protected int idleFrequency = -1;
	protected boolean debugRTSPSession = false;
	protected double rtspPlayRangeStart = -1;
	protected double rtspPlayRangeStop = -1;
	protected boolean shutdownClient = false;	
	/**
	 * The three packetizer maps are keyed by sample rate and stay null until the first put for
	 * their kind, so lookups must check for null.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	protected boolean redirectSession = false;
	/**
	 * Default response code, kept by redirectSession(String) and replaced only by
	 * redirectSession(String, int) or the setter.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = JSON.subSequence("", 11 * 37);
	protected String redirectSessionURL = null;
	/**
	 * Monitor that guards appInstanceShutdown only; other fields are read and written without it.
	 */
	protected Object lock = new Object();
	/**
	 * The MINA session used by doIdle, which does nothing while this is null.
	 */
	protected org.apache.mina.common.support.BaseIoSession ioSession = null;

	
	/**
	 * Records the creation time in milliseconds and marks the connection holder with connection
	 * type 1 before any stream or application is attached.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		this.timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);
	}
	
	public void acceptSession()
	{
		isSessionValid = true;
	}
	
	public void rejectSession()
	{
		isSessionValid = false;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	/**
	 * Links the stream back to this session before indexing it, then appends it to the order list;
	 * a stream whose id is already present replaces the earlier entry in the map.
	 */
	public void addRTSPStream(RTPStream rtspStream)
	{
		rtspStream.setSession(this);
		streams.put(rtspStream.getStreamId(), rtspStream);
		streamsOrder.add(rtspStream);
	}
	
	/**
	 * Returns null when no stream has that id, and both collections are then left unchanged.
	 */
	public RTPStream removeRTSPStream(String streamId)
	{
		RTPStream rtspStream = streams.remove(streamId);
		if (rtspStream != null)
			streamsOrder.remove(rtspStream);
		return rtspStream;
	}
	
	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}
	
	/**
	 * Returns the most recently added stream that is still present, or null when none are.
	 */
	public RTPStream getRTSPStream()
	{
		if (streamsOrder.size() > 0)
			return streamsOrder.get(streamsOrder.size() - 1);
		return null;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	/**
	 * Forwards touch to every stream in the map, in no particular order.
	 */
	public void touch()
	{
		Collection<RTPStream> c= streams.values();
		Iterator<RTPStream> it = c.iterator();
		while(it.hasNext())
		{
			RTPStream s = (RTPStream)it.next();
			s.touch();
		}

	}
	
	/**
	 * Uses a default request status for the per-stream shutdown calls.
	 */
	public void shutdown()
	{
		shutdown(new RTPRequestStatus());
	}
	
	/**
	 * The guard is checked and cleared inside the synchronized block, so when two threads call
	 * shutdown at once only one proceeds. Example: after setAppInstance(app), the first call
	 * clears appInstanceShutdown and runs the teardown; a second call finds it null and returns at
	 * once.
	 */
	public void shutdown(RTPRequestStatus rtspStatus)
	{
		boolean doShutdown = false;
		synchronized (lock)
		{
			if (appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				doShutdown = true;
			}
		}

		if (!doShutdown)
			return;

		// The connection counter is updated only for a session marked connected, and the session
		// is marked disconnected afterwards. The bytes returned by disconnectCounter are then
		// passed to verifyKey.
		if(isConnected())
		{
			if (appInstance != null)
			{
    			byte[] key = disconnectCounter(appInstance);
    			if (key!=null)
    				verifyKey(key);
			}
    		setConnected(false);
		}

		appInstance.removeRTPSession(this);

		Collection<RTPStream> c= streams.values();
		Iterator<RTPStream> it = c.iterator();
		while(it.hasNext())
		{
			RTPStream s = (RTPStream)it.next();
			// Each stream is shut down in its own try block, so an exception from one stream is
			// logged and the remaining streams are still shut down.
			try
			{
				s.shutdown(rtspStatus);
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).error(JSON.subSequence("", 405 / 88), e);
			}
		}
		
		// Both collections are cleared only after every stream has been shut down, so the loop
		// above never sees a changing map.
		streams.clear();
		streamsOrder.clear();

		if (rtpWriteListener != null)
			rtpWriteListener.unhook();
		rtpWriteListener = null;
	}
    
	
	/**
	 * Copies ModuleConnect.keyBytes so the shared array is not altered, then XORs each copied byte
	 * with a byte of a BigInteger read from MediaStreamBase.sinfo, indexed with an offset of 11
	 * and wraparound. Example: with a 5-byte part, byte 0 uses index 11 % 5 = 1 and byte 1 uses
	 * index 2. The derived bytes go to the connection counter's disconnect and are returned even
	 * when that call fails.
	 */
	private final byte[] disconnectCounter(IApplicationInstance appInstance)
	{
	// Make copy of key
	byte[] keyCopy = new byte[com.lanteza.wms.module.ModuleConnect.keyBytes.length];
	System.arraycopy(com.lanteza.wms.module.ModuleConnect.keyBytes, 0, keyCopy, 0,com.lanteza.wms.module.ModuleConnect.keyBytes.length);
	BigInteger unusedKey = null;
	BigInteger keyPart = ((BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", 43 * 37)));
	byte[] keyPartBytes = keyPart.toByteArray();
	for(int i=0;i<keyCopy.length;i++)
		keyCopy[i] ^= keyPartBytes[(i+(int)11) % keyPartBytes.length];
	// The vhost application write lock is held during the counter update and released in finally,
	// so an exception inside disconnect cannot leave it locked.
	WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
	vhostLock.writeLock().lock();
	try
	{
		appInstance.getConnectionCounter().disconnect(getConnectionHolder(),keyCopy);
	}
	catch (Exception e)
	{
		WMSLoggerFactory.getLogger(RTPSession.class).error(JSON.subSequence("", 83 - 58), e);
	}
	finally
	{
		vhostLock.writeLock().unlock();
	}

	return(keyCopy);
	}
    
	
	/**
	 * Rebuilds bytes from ModuleConnect.keyBytes by XORing in two BigIntegers from
	 * MediaStreamBase.sinfo, at offsets 11 and 8 with wraparound, and compares them byte by byte
	 * with key. At the first mismatch it logs both bytes and calls System.exit(1), which ends the
	 * whole JVM. The loop runs over the full keyBytes length, so key must be at least that long;
	 * the array from disconnectCounter is exactly that long.
	 */
	private final void verifyKey(byte[] key)
    {
    	 
    		byte[] keyCopy = new byte[com.lanteza.wms.module.ModuleConnect.keyBytes.length];
    		System.arraycopy(com.lanteza.wms.module.ModuleConnect.keyBytes, 0, keyCopy, 0,com.lanteza.wms.module.ModuleConnect.keyBytes.length);

    		BigInteger firstPart = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(-18 - 62, "")));
    		BigInteger secondPart = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(7 + 91, "")));
    		byte[] firstBytes = firstPart.toByteArray();
    		byte[] secondBytes = secondPart.toByteArray();
    		for(int i=0;i<com.lanteza.wms.module.ModuleConnect.keyBytes.length;i++) {
    			keyCopy[i] ^= firstBytes[(i+(int)11) % firstBytes.length];
    			keyCopy[i] ^= secondBytes[(i+8) % secondBytes.length];
    			if(key[i]!=keyCopy[i]) {
    				WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", -6 - 49)+key[i]+""+keyCopy[i]);
    				System.exit(1);	
    			}
    		}
    	
    }		
    
	public boolean isSessionValid()
	{
		return isSessionValid;
	}
	
	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}

	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return authenticatePublishHandler;
	}

	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}

	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return authenticatePlayHandler;
	}

	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}

	public int getLastAuthenticateMethod()
	{
		return lastAuthenticateMethod;
	}

	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Registers the session with the new application before storing it, then arms the shutdown
	 * guard. Passing null clears both fields, so a later shutdown returns early, and leaves the
	 * idle frequency unchanged.
	 */
	public void setAppInstance(IApplicationInstance appInstance)
	{
		if (appInstance != null)
			appInstance.addRTPSession(this);
		this.appInstance = appInstance;
		synchronized (lock)
		{
			appInstanceShutdown = appInstance;
		}
		
		if (appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}

	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}

	public String getIp()
	{
		return ip;
	}

	public void setIp(String ip)
	{
		this.ip = ip;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}

	/**
	 * Uses the non-short-circuit OR; both fields are plain booleans, so the result is the same as
	 * with ||.
	 */
	public boolean isAnnounceOrDescribe()
	{
		return isAnnounce | isDescribe;
	}

	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}

	/**
	 * Adds to ioPerf the change in this session's counter since the previous call and moves the
	 * baseline forward. Example: 1000 bytes out at the last call and 1500 now adds 500. Nothing
	 * happens when there is no stream or its stream object is null; the baseline is kept, so the
	 * next delta covers the skipped interval.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerf)
	{
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream == null)
			return;
		if (rtspStream.getStream() != null)		
		{
			IOPerformanceCounter currentIOPerf = getIOPerformanceCounter().clone();
			ioPerf.addDifference(currentIOPerf, totalIOPerformanceLast);
			totalIOPerformanceLast = currentIOPerf;
		}
	}

	/**
	 * Keeps its own baseline, separate from addIOPerformance, so two aggregators can each collect
	 * deltas without consuming each other's.
	 */
	public void addIOPerformance2(IOPerformanceCounter ioPerf)
	{
		RTPStream rtspStream = getRTSPStream();
		if (rtspStream == null)
			return;
		if (rtspStream.getStream() != null)		
		{
			IOPerformanceCounter currentIOPerf = getIOPerformanceCounter().clone();
			ioPerf.addDifference(currentIOPerf, totalIOPerformance2Last);
			totalIOPerformance2Last = currentIOPerf;
		}
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	/**
	 * Requires a numeric session id (otherwise NumberFormatException), a non-null application
	 * instance and a non-null vhost (otherwise NullPointerException). It writes global logger
	 * values, so it affects all log lines until clearLoggingValues or another session overwrites
	 * them.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(640 / 126, ""), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(55 * 51, ""), ip);
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 3 * 15), "");
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 49 * 49), getAppInstance().getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 106 + 40), getAppInstance().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 61 - -46), getVHost().getName());

		// The local uri carries the query string appended, while this.uri does not, so the paired
		// keys below receive the URI both with and without the query.
		String uri = getUri();
		String queryStr = getQueryStr();
		if (queryStr != null && queryStr.length() > 0)
			uri += "" + queryStr;

		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", JSON.subSequence("", 19 * 37));
		
		String fullUri = "";

		// A server prefix built from serverIp and serverPort is added only when a URI is present
		// and its lowercased form lacks a particular substring; otherwise the prefix stays empty.
		if (uri != null && uri.toLowerCase().indexOf(JSON.subSequence("", 9 - -33)) < 0)
		{
			fullUri = Base64.regionMatches(1513 / 249, "") + serverIp + "" + serverPort;
			if (!uri.startsWith(""))
				fullUri = "" + fullUri;
		}
		
		String streamName = null;
		RTPStream rtpStream = getRTSPStream();
		if (rtpStream != null)
			streamName = rtpStream.getStreamNameLogging();
		
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(-31 - -15, ""), fullUri + uri);
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 598 / 92), fullUri + this.uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(51 * 29, ""), fullUri + uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(34 - 41, ""), fullUri + this.uri);

		// The stream-name key is removed when there is no stream name, so a value published
		// earlier does not remain.
		if (streamName != null)
			WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 19 * 61), streamName);
		else
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(50 + 28, ""));
		
		// The three query keys are all set together or all removed together, depending only on
		// whether queryStr is null.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(-63 - -64, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(849 / 234, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(855 / 147, ""), queryStr);
		}
		else 
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 1180 / 190));
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(29 * 37, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-52 - 39, ""));
		}
		
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 91 + 75), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 37 * 9), userAgent);
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 37 * 59), serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(414 / 60, ""), serverPort);

		// Byte totals are reported as 0 when the session has no stream, even if the counter has
		// recorded traffic.
		long ioPerfOut = 0;
		long ioPerfIn = 0;
		if (rtpStream != null)
		{
			ioPerfOut = getIOPerformanceCounter().getMessagesOutBytes();
			ioPerfIn = getIOPerformanceCounter().getMessagesInBytes();
		}
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 527 / 78), new Long(ioPerfOut));
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 23 * 63), new Long(ioPerfIn));
		// Converts elapsed milliseconds to seconds; for example, 2500 ms is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(48 - -41, ""), new Double((double)elapsedTime.getTime() / 1000.0));
		
		// Media-reader values are published only when both a stream and its reader exist;
		// otherwise these keys are not touched here.
		if (rtpStream != null)
		{
			IMediaReader mediaReader = rtpStream.getMediaReader();
			if (mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(33 * 45, ""), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(35 * 59, ""), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(19 * 19, ""), new Long(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 899 / 151), new Double((double)mediaReader.getDuration() / 1000.0));
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(7 * 31, ""), new Long(rtpStream.getVODLastTimeTC()));
			}
		}
	}

	/**
	 * Withdraws global logger values by key so details of this session do not carry over into
	 * unrelated log lines.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-18 - 58, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 49 * 21));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 60 - 13));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(19 + 19, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 36 + 76));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 55 - 22));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-38 - -31, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(43 * 55, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(65 + 108, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(112 + 96, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 623 / 90));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(1078 / 209, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(104 + 46, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(1006 / 245, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-29 - 35, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-66 - -29, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", -29 - -5));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", -36 - -15));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 127 - 11));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(114 - 113, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 642 / 120));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(19 * 61, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 25 - -39));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 397 / 95));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(45 + 42, ""));
	}
	
	/**
	 * Synchronizes on the list itself, the same monitor used by copyActionListeners, so
	 * registration never overlaps with a snapshot copy.
	 */
	public void addActionListener(IRTSPActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}
	
	public void removeActionListener(IRTSPActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}
	
	/**
	 * Returns a copy taken under the list's monitor, or null when nothing is registered, which
	 * avoids allocating a list; callers must check for null.
	 */
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		List<IRTSPActionNotify> actionListeners2 = null;
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				actionListeners2 = new ArrayList<IRTSPActionNotify>();
				actionListeners2.addAll(actionListeners);
			}
		}
		return actionListeners2;
	}
	
	/**
	 * Listeners run outside the lock on the snapshot, in registration order, so a listener that
	 * adds or removes listeners does not change the current pass. An exception from one listener
	 * propagates and skips the rest.
	 */
	public void onDescribe(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		
		if (actionListeners2 != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners2)
				actionListener.onDescribe(this, rtspRequest, rtspResponse);
		}
	}
	
	public void onAnnounce(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		
		if (actionListeners2 != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners2)
				actionListener.onAnnounce(this, rtspRequest, rtspResponse);
		}
	}
	
	public void onGetParameter(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		
		if (actionListeners2 != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners2)
				actionListener.onGetParameter(this, rtspRequest, rtspResponse);
		}
	}
	
	public void onSetParameter(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		
		if (actionListeners2 != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners2)
				actionListener.onSetParameter(this, rtspRequest, rtspResponse);
		}
	}
	
	public void onOptions(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		
		if (actionListeners2 != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners2)
				actionListener.onOptions(this, rtspRequest, rtspResponse);
		}
	}
	
	public void onPause(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		
		if (actionListeners2 != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners2)
				actionListener.onPause(this, rtspRequest, rtspResponse);
		}
	}
	
	public void onPlay(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		
		if (actionListeners2 != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners2)
				actionListener.onPlay(this, rtspRequest, rtspResponse);
		}
	}
	
	public void onRecord(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		
		if (actionListeners2 != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners2)
				actionListener.onRecord(this, rtspRequest, rtspResponse);
		}
	}
	
	public void onRedirect(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		
		if (actionListeners2 != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners2)
				actionListener.onRedirect(this, rtspRequest, rtspResponse);
		}
	}
	
	public void onSetup(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		
		if (actionListeners2 != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners2)
				actionListener.onSetup(this, rtspRequest, rtspResponse);
		}
	}

	/**
	 * Follows the same snapshot-and-notify pattern as onDescribe, for teardown requests.
	 */
	public void onTeardown(RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponse)
	{
		List<IRTSPActionNotify> actionListeners2 = copyActionListeners();
		
		if (actionListeners2 != null)
		{
			for(IRTSPActionNotify actionListener : actionListeners2)
				actionListener.onTeardown(this, rtspRequest, rtspResponse);
		}
	}
	
	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	/**
	 * setAppInstance overwrites this value with the application's idle frequency when given a
	 * non-null instance.
	 */
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}
	
	public boolean isDebugRTSPSession() {
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession) {
		this.debugRTSPSession = debugRTSPSession;
	}
	
	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}


	public double getRTSPPlayRangeStart() {
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart) {
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop() {
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop) {
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr() {
		return cookieStr;
	}

	public void setCookieStr(String cookieStr) {
		this.cookieStr = cookieStr;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}
	
	/**
	 * The delta baselines still hold clones of the previous counter, so the first delta after a
	 * swap is computed against the old counter's values.
	 */
	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient() {
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient) {
		this.shutdownClient = shutdownClient;
	}

	/**
	 * Looks for a session override with exactly the given sample rate, then falls back to the
	 * context's item. Example: a request for 44100 with only a 48000 override returns the
	 * context's item.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext context, IApplicationInstance appInstance, int audioSampleRate)
	{
		RTPPacketizerItem item = null;
		if (item == null)
			item = audioPacketizers!=null?audioPacketizers.get(new Integer(audioSampleRate)):null;
		if (item == null)
			item = context.getAudioPacketizerItem(appInstance, audioSampleRate);
		return item;
	}
	
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext context, IApplicationInstance appInstance, int videoSampleRate)
	{
		RTPPacketizerItem item = null;
		if (item == null)
			item = videoPacketizers!=null?videoPacketizers.get(new Integer(videoSampleRate)):null;
		if (item == null)
			item = context.getVideoPacketizerItem(appInstance, videoSampleRate);
		return item;
	}
	
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext context, IApplicationInstance appInstance, int streamSampleRate)
	{
		RTPPacketizerItem item = null;
		if (item == null)
			item = streamPacketizers!=null?streamPacketizers.get(new Integer(streamSampleRate)):null;
		if (item == null)
			item = context.getStreamPacketizerItem(appInstance, streamSampleRate);
		return item;
	}
	
	/**
	 * Creates the map on first use; a later put with the same sample rate replaces the earlier
	 * entry. Audio, video and stream items each pass a different fixed first argument.
	 */
	public void putAudioPacketizerItem(int sampleRate,String parameters)
	{
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		audioPacketizers.put(new Integer(sampleRate), new RTPPacketizerItem(8,sampleRate, parameters));
	}
	
	public void putVideoPacketizerItem(int sampleRate,String parameters)
	{
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		videoPacketizers.put(new Integer(sampleRate), new RTPPacketizerItem(9,sampleRate,parameters));
	}
	
	public void putStreamPacketizerItem(int sampleRate,String parameters)
	{
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		streamPacketizers.put(new Integer(sampleRate), new RTPPacketizerItem(0,sampleRate,parameters));
	}

	public ElapsedTimer getElapsedTime() {
		return elapsedTime;
	}
	
	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}

	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Enables the redirect and sets the URL but keeps the current code, 302 unless changed
	 * earlier.
	 */
	public void redirectSession(String URL)
	{
		redirectSession = true;
		redirectSessionURL = URL;
	}

	public void redirectSession(String URL, int code)
	{
		redirectSession = true;
		redirectSessionURL = URL;
		redirectSessionCode = code;
	}
	
	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}
	
	public void setRedirectSessionMessage(String redirectSessionMessage)
	{
		this.redirectSessionMessage = redirectSessionMessage;
	}

	public org.apache.mina.common.support.BaseIoSession getIoSession() {
		return ioSession;
	}

	public void setIoSession(
			org.apache.mina.common.support.BaseIoSession ioSession) {
		this.ioSession = ioSession;
	}

	/**
	 * Increments the MINA session's idle count and fires a BOTH_IDLE sessionIdle event through its
	 * filter chain, in that order; it does nothing while no I/O session is attached.
	 */
	public void doIdle()
	{
		if (ioSession != null)
		{
			ioSession.increaseIdleCount(IdleStatus.BOTH_IDLE);
			ioSession.getFilterChain().fireSessionIdle(ioSession, IdleStatus.BOTH_IDLE);
		}
	}

}
