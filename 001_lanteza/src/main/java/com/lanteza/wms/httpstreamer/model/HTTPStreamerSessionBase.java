/*
 * Holds the per-client state of one HTTP streaming session. This includes request details taken
 * from the incoming HTTP request, the attached media stream, timeout bookkeeping, redirect
 * settings, per-stream file info, stream-domain strings and transcoder VOD index caches. Most
 * mutable flags and maps are guarded by the shared lock object, while streamNamePartMap and
 * streamDomainStrSet each use their own monitor. In a typical session, extractHTTPRequestInfo
 * fills the request fields, touch stamps each request, isTimeout is polled with a timestamp, and
 * shutdown or shutdownLocked tears the session down. For logging, updateLoggingValues pushes
 * session values into the logger's global values before an event, and clearLoggingValues removes
 * them afterwards.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Abstract base for protocol-specific HTTP streaming sessions. It keeps common session state and
 * teardown logic, so subclasses only add what their protocol needs.
 */
public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public final static String DATEFORMAT = "";

	/**
	 * Formats in the GMT time zone with the US locale, so getHTTPDate output does not depend on
	 * the server's default locale or zone; FastDateFormat instances can be shared across threads.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.subSequence("", 63 * 31), SystemUtils.gmtTimeZone, Locale.US);

	/**
	 * Read and written only under lock; only subclasses can change it, through the protected
	 * setter.
	 */
	private boolean validated = false;
	protected String sessionId = null;
	/**
	 * Both stay at these defaults until a caller sets them; -1 marks a protocol that has not been
	 * set.
	 */
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;

	/**
	 * Timeouts are off by default, so isTimeout returns false until setTimeoutSession(true) is
	 * called.
	 */
	protected boolean timeoutSession = false;
	/**
	 * Compared with differences of the timestamps passed to touch and isTimeout, so it must use
	 * the same unit as those timestamps.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * -1 means touch has not been called yet; isTimeout then measures from firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * -1 until the first isTimeout call, which stores that call's timestamp here as the start of
	 * the idle window.
	 */
	protected long firstCheck = -1;
	/**
	 * Monitor for the timeout, activity, validation, play-logged, user-header and file-info state;
	 * shutdown code copies fields out under it and does slow work outside it.
	 */
	protected Object lock = new Object();

	/**
	 * Starts true and is cleared by shutdownLocked before the adapter is told to shut the session
	 * down.
	 */
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;
	protected boolean isPlayLogged = false;
	
	/**
	 * Separate snapshots for addIOPerformance and addIOPerformance2, so the two methods can feed
	 * different counters without disturbing each other's baseline.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;

	protected String ipAddress = null;

	/**
	 * Guarded by its own monitor, not by lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;

	// HTTP request variables
	protected String serverIp = null;
	/**
	 * Placeholder until extractHTTPRequestInfo overwrites it with the port from the request or the
	 * Host header.
	 */
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	/**
	 * Extra headers copied onto every redirect response by addUserHTTPHeaders; guarded by lock.
	 */
	protected Map<String, String> userHTTPHeaders = new HashMap<String, String>();
	protected String cookieStr = null;

	/**
	 * Filled from the request by putAll without clearing first, so calling extractHTTPRequestInfo
	 * again merges with older entries; not guarded by lock.
	 */
	protected Map<String, String> httpHeaders = new HashMap<String, String>();

	/**
	 * Tracks the repeater streams locked through lockRepeaterStreams; shutdown releases them
	 * through unlockRepeaterStreams.
	 */
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();

	// live stream position
	protected long streamPosition = 0L;
	
	/**
	 * Its outgoing and incoming byte totals are published as log values by updateLoggingValues.
	 */
	protected IOPerformanceCounter ioPerformanceCounter	= new IOPerformanceCounter();

	// caching HTTP Stream Domain info
	protected Set<String> streamDomainStrSet = new HashSet<String>();

	// general properties map
	protected WMSProperties properties = new WMSProperties();

	/**
	 * Supplies getTimeRunning, getTimeRunningSeconds and the elapsed-seconds log value.
	 */
	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	/**
	 * Keyed by stream name and guarded by lock; updateLoggingValues reads the entry for the
	 * current streamName.
	 */
	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();

	protected long playStart = 0;
	/**
	 * -1 is the default when no play duration has been set.
	 */
	protected long playDuration = -1;
	protected long playSeek = 0;	

	protected String vodTranscodeNGRP = null;
	
	protected boolean redirectSession = false;
	/**
	 * Used whenever a redirect is issued without an explicit code, for example through
	 * redirectSession(String).
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;

	// transcoder index cache
	protected TranscoderVODSession transcoderVODSession = null;
	/**
	 * The order list and destination map form the transcoder VOD index cache;
	 * getTranscoderVODIndex(String) reads the map under the transcoder session's lock, so writers
	 * should hold that same lock.
	 */
	protected List<String> transcoderVODIndexDestinationsOrder = new ArrayList<String>();
	protected Map<String, IHTTPStreamerTranscoderVODDestinationIndex> transcoderVODIndexDestinationsMap = new HashMap<String, IHTTPStreamerTranscoderVODDestinationIndex>();
	protected IHTTPStreamerTranscoderVODIndex transcoderVODIndex = null;
	
	private DvrSessionInfo dvrSessionInfo;
	
	protected boolean isHTTPOrigin = false;
	
	/**
	 * Starts true, so exactly one call to getAndClearNotifyCreate sees true.
	 */
	protected AtomicBoolean notifyCreate = new AtomicBoolean(true);

	/**
	 * Concatenates the vhost name, the application context string and the second argument with
	 * separators; addStreamDomainStrs passes a stream name as that argument.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String vhost)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + vhost;
	}

	/**
	 * Forwards to the shared lock helper and adds this session's current appInstance.
	 */
	public void lockRepeaterStreams(List<String> streamList, String key, String streamName, String streamExt)
	{
		mediaCasterStreamLock.lockRepeaterStreams(streamList, appInstance, key, streamName, streamExt);
	}

	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}

	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public Object getLock()
	{
		return lock;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}

	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public void touch(long ts)
	{
		synchronized (lock)
		{
			lastRequest = ts;
		}
	}

	public long getLastRequest()
	{
		return lastRequest;
	}

	/**
	 * Timestamps must increase in the same unit as sessionTimeout. The comparison is strict: with
	 * sessionTimeout 20000 and lastRequest 1000, ts 21000 gives false and ts 21001 gives true. The
	 * first call only records firstCheck and is never a timeout while the timeout is positive.
	 */
	public boolean isTimeout(long ts)
	{
		boolean result = false;

		synchronized (lock)
		{

			// first time set
			if (firstCheck == -1)
			{
				firstCheck = ts;
			}

			// if the timeout is enabled
			if (timeoutSession)
			{

				// if there had been a request
				if (lastRequest >= 0)
				{
					// if the lastRequest is past the timeout, then the session should be timed out
					if ((ts - lastRequest) > sessionTimeout)
					{
						result = true;
					}

					// no requests, then the firstCheck holds the time when the session was first checked
				}
				else
				{
					if ((ts - firstCheck) > sessionTimeout)
					{
						result = true;
					}
				}
			}
		}
		return result;
	}

	public void setActive(boolean isActive)
	{
		synchronized (lock)
		{
			this.isActive = isActive;
		}
	}

	public boolean isActive()
	{
		synchronized (lock)
		{
			return this.isActive;
		}
	}

	/**
	 * Only VHostWorkerThread threads carry an application context; on any other thread this call
	 * does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		Thread workerThread = Thread.currentThread();
		if (workerThread instanceof VHostWorkerThread)
			((VHostWorkerThread) workerThread).setAppInstance(appInstance);
	}

	/**
	 * Lighter teardown than shutdown. It marks the session inactive, tells the adapter, and
	 * removes the session from its application, but does not close the stream or release repeater
	 * locks. Each step has its own try, so a failing adapter does not stop the session from being
	 * removed.
	 */
	public void shutdownLocked()
	{
		IApplicationInstance appInstance = null;

		// only lock what is needed
		synchronized (lock)
		{
			// Only the reference is copied under the lock; the adapter and application calls run
			// outside it, which avoids holding lock while calling out to other code.
			appInstance = this.appInstance;
		}

		if (appInstance != null)
			setThreadContext(appInstance);

		setActive(false);

		try
		{
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstance, this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches(1194 / 207, ""));
		}
		try
		{
			if (appInstance != null)
				appInstance.removeHTTPStreamerSession(this);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.subSequence("", 31 * 19));
		}

	}

	/**
	 * Teardown runs in a fixed order: release repeater locks, stop transcoding for the stream,
	 * write the play-end log entry, clear the stream field, close the stream, remove it from the
	 * application's stream map, and detach this session from it. Each step is caught on its own,
	 * so one failure does not skip the rest.
	 */
	public void shutdown()
	{
		IApplicationInstance appInstance = null;
		IMediaStream stream = null;

		// only lock what is needed
		synchronized (lock)
		{
			stream = this.stream;
			appInstance = this.appInstance;
		}

		MediaStreamMap mediaStreamMap = null;
		TranscoderVODSession transcoderVODSession = null;
		
		// if has the context then do other cleanup
		if (appInstance != null)
		{
			// cache map
			mediaStreamMap = appInstance.getStreams();
			transcoderVODSession = getTranscoderVODSession();
			setThreadContext(appInstance);
		}

		try
		{
			unlockRepeaterStreams();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches(5 * 51, ""));
		}

		if (stream != null && transcoderVODSession != null)
		{
			try
			{
				transcoderVODSession.shutdown(stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches(701 / 111, ""));
			}
		}

		try
		{
			// The play-end entry is written at most once, because the flag is reset right after,
			// and it is logged with status 200 and the stream name.
			if (stream != null && isPlayLogged())
			{
				updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null, stream, JSON.subSequence("", -36 - 4), "", 200, stream.getName());
				clearLoggingValues();
				setPlayLogged(false);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.subSequence("", 28 - 24));
		}

		// Clearing the field under the lock before closing means a second shutdown call finds no
		// stream and skips closing and removal.
		synchronized (lock)
		{
			this.stream = null;
		}

		if (stream != null)
		{
			try
			{
				stream.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.subSequence("", -26 - -41));
			}
		}

		if (stream != null)
		{
			if (mediaStreamMap != null)
			{
				try
				{
					updateLoggingValues();
					mediaStreamMap.removeStream(stream.getSrc());
					clearLoggingValues();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches(28 + 30, ""));
				}
			}

			// Drops the stream's back-reference to this session once the session no longer owns
			// the stream.
			stream.setHTTPStreamerSession(null);
		}
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}

	public boolean isTimeoutSession()
	{
		synchronized (lock)
		{
			return timeoutSession;
		}
	}

	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized (lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}

	public int getSessionTimeout()
	{
		synchronized (lock)
		{
			return sessionTimeout;
		}
	}

	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized (lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated()
	{
		synchronized (lock)
		{
			return validated;
		}
	}

	protected void setValidated(boolean validated)
	{
		synchronized (lock)
		{
			this.validated = validated;
		}
	}
	
	/**
	 * Test-and-set under lock: the first caller gets false and marks the play as logged; later
	 * callers get true until setPlayLogged(false) resets it.
	 */
	public boolean checkAndSetPlayLogged()
	{
		synchronized (lock)
		{
			boolean result = isPlayLogged;
			if (!result)
				isPlayLogged = true;
			return result;
		}
	}
	
	public boolean isPlayLogged()
	{
		synchronized (lock)
		{
			return isPlayLogged;
		}
	}

	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized (lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}

	/**
	 * Clones the stream's current media IO counter and lets addDifference fold the change since
	 * the previous snapshot into perf. The clone then becomes the new baseline, so the next call
	 * counts only later traffic; nothing happens while no stream is attached.
	 */
	public void addIOPerformance(IOPerformanceCounter perf)
	{
		if (stream != null)
		{
			IOPerformanceCounter ioPerf = stream.getMediaIOPerformance().clone();
			perf.addDifference(ioPerf, totalIOPerformanceLast);
			totalIOPerformanceLast = ioPerf;
		}
	}
	
	/**
	 * Same snapshot logic as addIOPerformance, but against its own baseline, so the two can be
	 * called at different rates without disturbing each other.
	 */
	public void addIOPerformance2(IOPerformanceCounter perf)
	{
		if (stream != null)
		{
			IOPerformanceCounter ioPerf = stream.getMediaIOPerformance().clone();
			perf.addDifference(ioPerf, totalIOPerformance2Last);
			totalIOPerformance2Last = ioPerf;
		}
	}
	
	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public int getSessionType()
	{
		return sessionType;
	}

	public void setSessionType(int sesionType)
	{
		this.sessionType = sesionType;
	}

	public String getLiveStreamingPacketizer()
	{
		return liveStreamingPacketizer;
	}

	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	/**
	 * Requires a numeric session id, an attached appInstance and a vhost; a non-numeric or null id
	 * makes Integer.parseInt throw, which shutdown catches. The URI and query values are built by
	 * appending the query string to the URI only when it is non-empty.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", -27 - -47), new Integer(Integer.parseInt(getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(25 * 19, ""), getIpAddress());
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(117 + 96, ""), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(8 + 83, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(47 * 35, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(57 + 82, ""), getVHost().getName());

		String streamQueryStr = getUri();
		String queryStr = getQueryStr();
		if (queryStr != null && queryStr.length() > 0)
			streamQueryStr += "" + queryStr;

		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", JSON.subSequence("", 530 / 88));

		String serverAddress = Base64.regionMatches(59 * 9, "") + serverIp + "" + serverPort + "";
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 751 / 219), serverAddress + streamQueryStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(97 + 58, ""), serverAddress + getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 53 * 7), serverAddress + streamQueryStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(27 * 59, ""), serverAddress + getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(24 - -19, ""), streamName);
		// When there is no query string, the query-related keys are removed so values left from an
		// earlier session on the same logger are not reported.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", -6 - 51), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(-31 - -13, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 53 * 17), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 854 / 123));
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(19 * 57, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(323 / 53, ""));
		}
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 887 / 155), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 35 * 35), userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(109 + 115, ""), serverIp);
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 1395 / 204), serverPort);

		// File name, extension, size and length are published only when file info was stored for
		// the current streamName.
		HTTPStreamerFileInfo hsfi = getFileInfo(streamName);
		if (hsfi != null)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 45 * 59), hsfi.getFileName());
			WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 1133 / 163), hsfi.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 21 - -49), new Long(hsfi.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(43 * 17, ""), new Double(hsfi.getFileLength()));
		}

		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(55 * 15, ""), new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(55 * 53, ""), new Long(ioPerformanceCounter.getMessagesInBytes()));

		// Divides by 1000.00 to give fractional seconds; a getTime of 1500 is logged as 1.5.
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 23 * 9), new Double(elapsedTime.getTime() / 1000.00));

		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 16 - -39), new Long(streamPosition));
	}

	/**
	 * Removes the global log values, so it should follow every updateLoggingValues once the
	 * related log call is done; otherwise later log entries would carry this session's values.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 671 / 196));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(21 * 33, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 61 * 53));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 80 - 49));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-63 - 17, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(17 - 31, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", -37 - -53));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 52 - 10));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 336 / 99));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 49 * 17));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(32 - 21, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(5 + 15, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-16 - -3, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(57 + 8, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-32 - 41, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(261 / 43, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 39 + 18));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 189 / 48));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-1 - -23, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-43 - -35, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 71 - 61));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(43 * 31, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(53 * 53, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 1204 / 234));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 30 + 119));
	}

	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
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

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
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

	public void rejectSession()
	{
		this.acceptSession = false;
	}

	public void acceptSession()
	{
		this.acceptSession = true;
	}

	public boolean isAcceptSession()
	{
		return this.acceptSession;
	}

	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	/**
	 * Fills referrer, server host and port, URI, query string, user agent, cookie, client address
	 * and the full header map from one request.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest httpRequest)
	{
		String referrer = httpRequest.getHeader(Base64.regionMatches(-12 - -59, ""));
		// A second header name is tried only when the first is absent.
		if (referrer == null)
			referrer = httpRequest.getHeader(JSON.subSequence("", 17 * 63));

		setReferrer(referrer);

		String hostStr = httpRequest.getHeader(Base64.regionMatches(11 * 23, ""));
		int port = httpRequest.getServerPort();

		if (hostStr != null)
		{
			int pos = hostStr.indexOf("");
			if (pos >= 0)
			{
				try
				{
					// A port that fails to parse is ignored and the server port read above is
					// kept; the host part is trimmed either way.
					port = Integer.parseInt(hostStr.substring(pos + 1));
				}
				catch (Exception e)
				{
				}
				hostStr = hostStr.substring(0, pos);
			}
		}

		setServerIp(hostStr);
		setServerPort(port);

		String uri = httpRequest.getHeader(Base64.regionMatches(17 + 116, ""));
		String queryStr = null;

		if (uri != null)
		{
			// The URI is decoded before it is split, so an encoded separator is treated the same
			// as a literal one.
			uri = HTTPStreamerUtils.urlDecode(uri);

			int pos = uri.indexOf("");
			// Split only when the separator is past position 0; otherwise the whole value stays as
			// the URI and the query string stays null.
			if (pos > 0)
			{
				queryStr = uri.substring(pos + 1);
				uri = uri.substring(0, pos);
			}
		}

		setUri(uri);
		setQueryStr(queryStr);

		setUserAgent(httpRequest.getHeader(JSON.subSequence("", -49 - 39)));

		setCookieStr(httpRequest.getHeader(Base64.regionMatches(43 * 23, "")));

		setIpAddress(httpRequest.getRemoteAddr());

		httpHeaders.putAll(httpRequest.getHeaderMap());
	}

	public void addUserHTTPHeaders(IHTTPResponse httpResponse)
	{
		synchronized (lock)
		{
			if (userHTTPHeaders.size() > 0)
			{
				Iterator<String> iter = userHTTPHeaders.keySet().iterator();
				while (iter.hasNext())
				{
					String key = iter.next();
					httpResponse.setHeader(key, userHTTPHeaders.get(key));
				}
			}
		}
	}
	
	public void setUserHTTPHeader(String key, String value)
	{
		synchronized (lock)
		{
			userHTTPHeaders.put(key, value);
		}
	}
	
	/**
	 * Returns a copy made under lock, so callers can change or iterate it without affecting the
	 * session.
	 */
	public Map<String, String> getUserHTTPHeaders()
	{
		Map<String, String> result = new HashMap<String, String>();
		synchronized (lock)
		{
			result.putAll(userHTTPHeaders);
		}
		return result;
	}
	
	public Map<String, String> getHTTPHeaderMap()
	{
		Map<String, String> result = new HashMap<String, String>();
		result.putAll(httpHeaders);
		return result;
	}

	public String getHTTPHeader(String name)
	{
		return httpHeaders.get(name);
	}

	/**
	 * Unlike getHTTPHeader, the name is lowercased before lookup. A missing value, a non-numeric
	 * value such as "abc", or a null name all return 0, while "42" returns 42.
	 */
	public int getHTTPIntHeader(String name)
	{
		try
		{
			String str = httpHeaders.get(name.toLowerCase());
			if (str == null)
				return 0;
			return Integer.parseInt(str);
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	public Set<String> getHTTPHeaderNames()
	{
		Set<String> result = new HashSet<String>();
		result.addAll(httpHeaders.keySet());
		return result;
	}

	public HTTPStreamerStreamNameParts getStreamNameParts(String streamName)
	{
		synchronized (streamNamePartMap)
		{
			return streamNamePartMap.get(streamName);
		}
	}

	public boolean containsStreamNameParts(String streamName)
	{
		synchronized (streamNamePartMap)
		{
			return streamNamePartMap.containsKey(streamName);
		}
	}

	public void putStreamNameParts(String streamName, HTTPStreamerStreamNameParts streamParts)
	{
		synchronized (streamNamePartMap)
		{
			streamNamePartMap.put(streamName, streamParts);
		}
	}

	public long getStreamPosition()
	{
		return streamPosition;
	}

	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public HTTPStreamerFileInfo getFileInfo(String streamName)
	{
		synchronized (lock)
		{
			return fileInfoMap.get(streamName);
		}
	}

	public void putFileInfo(String streamName, HTTPStreamerFileInfo fileInfo)
	{
		synchronized (lock)
		{
			fileInfoMap.put(streamName, fileInfo);
		}
	}

	public boolean isFileInfo(String streamName)
	{
		synchronized (lock)
		{
			return fileInfoMap.containsKey(streamName);
		}
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * Gives the same answer as containsStreamDomainStr.
	 */
	public boolean isValidStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}

	/**
	 * Copies the set under its monitor and joins outside it; entries come in HashSet order, which
	 * has no defined order, and an empty set gives an empty string.
	 */
	public String validStreamDomainToString()
	{
		List<String> tempList = new ArrayList<String>();
		synchronized (streamDomainStrSet)
		{
			tempList.addAll(streamDomainStrSet);
		}

		String result = "";
		Iterator<String> items = tempList.iterator();
		while (items.hasNext())
		{
			String domainStr = items.next();
			if (result.length() > 0)
				result += "";
			result += domainStr;
		}

		return result;
	}

	public boolean containsStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamDomainStr);
		}
	}

	public void removeStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamDomainStr);
		}
	}

	public List<String> getStreamDomainStrList()
	{
		List<String> tempList = new ArrayList<String>();
		synchronized (streamDomainStrSet)
		{
			tempList.addAll(streamDomainStrSet);
		}
		return tempList;
	}

	/**
	 * Each name is wrapped by getStreamDomainStr using the current appInstance, so an application
	 * instance must be attached before this is called.
	 */
	public void addStreamDomainStrs(List<String> streamNames)
	{
		synchronized (streamDomainStrSet)
		{
			for (String streamName : streamNames)
			{
				streamDomainStrSet.add(getStreamDomainStr(appInstance, streamName));
			}
		}
	}

	public void addStreamDomainStr(String streamDomainStr)
	{
		synchronized (streamDomainStrSet)
		{
			streamDomainStrSet.add(streamDomainStr);
		}
	}

	public ElapsedTimer getElapsedTime()
	{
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

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getUserQueryStr()
	{
		return userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}

	public void setDvrSessionInfo(DvrSessionInfo info)
	{
		this.dvrSessionInfo = info;
	}

	public DvrSessionInfo getDvrSessionInfo()
	{
		return dvrSessionInfo;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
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
	 * Leaves redirectSessionCode unchanged, so the default 302 applies unless a code was set
	 * before.
	 */
	public void redirectSession(String location)
	{
		this.redirectSession = true;
		this.redirectSessionURL = location;
	}
	
	public void redirectSession(String location, int code)
	{
		this.redirectSession = true;
		this.redirectSessionURL = location;
		this.redirectSessionCode = code;
	}
	
	/**
	 * Formats the current time in GMT and appends a fixed suffix; used for the date header of
	 * redirect responses.
	 */
	public String getHTTPDate()
	{
        return fastDateFormat.format(new Date()) + Base64.regionMatches(-27 - 60, "");
    }

	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}
	
	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}

	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}
	
	/**
	 * Uses the URL, content type and code stored on the session, for example by redirectSession.
	 */
	public void doSessionRedirect(IHTTPResponse httpResp)
	{
		doSessionRedirect(httpResp, getRedirectSessionURL(), getRedirectSessionContentType(), getRedirectSessionCode());
	}
	
	/**
	 * Sets the location and content-type headers only when their values are non-null, then adds
	 * the user headers and the date, then the response code, and only then writes the body. The
	 * body comes from the session field, not from a parameter. Any exception is logged and not
	 * rethrown.
	 */
	public void doSessionRedirect(IHTTPResponse httpResp, String redirectURL, String contentType, int redirectCode)
	{
        try
        {
            if (redirectURL != null)
            	httpResp.setHeader(JSON.subSequence("", 51 - -39), redirectURL);
            if (contentType != null)
            	httpResp.setHeader(Base64.regionMatches(77 - 4, ""), contentType);
            	
            addUserHTTPHeaders(httpResp);
            
            httpResp.setHeader(JSON.subSequence("", 46 + 123), getHTTPDate());
            
        	httpResp.setResponseCode(redirectCode);
        	
 			if(redirectSessionBody != null)
 				httpResp.getOutputStream().write(redirectSessionBody);
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.regionMatches(81 + 48, ""), e);
        }
	}

	public boolean isHTTPOrigin()
	{
		return isHTTPOrigin;
	}

	public void setHTTPOrigin(boolean isHTTPOrigin)
	{
		this.isHTTPOrigin = isHTTPOrigin;
	}

	public TranscoderVODSession getTranscoderVODSession()
	{
		return transcoderVODSession;
	}
	
	/**
	 * Atomic, so among all threads calling it exactly one ever gets true.
	 */
	public boolean getAndClearNotifyCreate()
	{
		return notifyCreate.getAndSet(false);
	}

	public void setTranscoderVODSession(TranscoderVODSession transcoderVODSession)
	{
		this.transcoderVODSession = transcoderVODSession;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public IHTTPStreamerTranscoderVODIndex getTranscoderVODIndex()
	{
		return transcoderVODIndex;
	}

	public void setTranscoderVODIndex(IHTTPStreamerTranscoderVODIndex transcoderVODIndex)
	{
		this.transcoderVODIndex = transcoderVODIndex;
	}
	
	public List<String> getTranscoderVODIndexDestinationsOrder()
	{
		return transcoderVODIndexDestinationsOrder;
	}

	public Map<String, IHTTPStreamerTranscoderVODDestinationIndex> getTranscoderVODIndexDestinationsMap()
	{
		return transcoderVODIndexDestinationsMap;
	}
	
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext appContext, String baseIndexName)
	{
	}
	
	/**
	 * Returns null when no transcoder session is attached. The map is read under the transcoder
	 * session's lock, not under this session's lock.
	 */
	public IHTTPStreamerTranscoderVODDestinationIndex getTranscoderVODIndex(String destinationName) 
	{
		TranscoderVODSession transcoderVODSession = getTranscoderVODSession();
		if(transcoderVODSession == null)
			return null;
		
		synchronized(transcoderVODSession.getLock())
		{
			return transcoderVODIndexDestinationsMap.get(destinationName);
		}
	}

	/**
	 * A missing application context passes a limit of 0; otherwise the context's maximum number of
	 * HTTP sessions per TCP session is passed along with this session.
	 */
	public void addHTTPSessionToTCPSession(RtmpSessionInfo sessionInfo, IHTTPStreamerApplicationContext appContext)
	{
		int max = 0;

		if (appContext != null)
			max = appContext.getMaxHTTPSessionsPerTCPSession();

		sessionInfo.addHTTPSession(this, max);
	}
}
