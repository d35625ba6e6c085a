/*
 * Pulls an HTTP audio stream from a remote host, turns the MP3 or AAC frames and text metadata it
 * carries into live audio and data packets, and publishes them on a clientless IMediaStream
 * created in init. Bytes from the MediaCasterConnection arrive in onData and go to a
 * ShoutCastDecoder, which calls back into the inner FrameReceiver; FrameReceiver derives timecodes
 * from sample counts and writes packets under the shared lock, optionally grouping MP3 frames
 * through PacketBuffer. Metadata becomes AMF packets that MetaDataProvider hands to players when
 * they start. Connections are made by a Reconnector queued on the vhost thread pool, with
 * reconnectLock keeping a single one pending. The watchdog resets the connection when no new
 * packet sequence numbers appear within streamTimeout.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterConnection;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class ShoutCastReceiver extends MediaCaster implements IMediaCasterDataReceiver, IShoutCastMetaDataListener
{
	private static final Class<ShoutCastReceiver> receiverClass = ShoutCastReceiver.class;		
	
	/**
	 * Number of MP3 frames combined into one audio packet; any value above 1 makes FrameReceiver
	 * buffer frames in a PacketBuffer.
	 */
	public static final int DEFAULT_SHOUTCASTMP3GROUPCOUNT = 4;
	public static final String DEFAULT_CHARACTERENCODING = "";
	public static final boolean DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK = false;

	/**
	 * Keeps the low 40 bits of the millisecond wall clock when the first frame's timecode is taken
	 * from System.currentTimeMillis.
	 */
	public static final long SYSTEMCLOCK_TIMECODEMASK = 0xffffffffffL;

	/**
	 * Created lazily by onData and set back to null by connect, so each new session starts with a
	 * fresh decoder.
	 */
	private ShoutCastDecoder decoder = null;
	/**
	 * Carries the timecode and format state across decoders; resetStream nulls it so the next
	 * onData builds one with firstFrame set again.
	 */
	private FrameReceiver frameReceiver = null;
	private ShoutCastURL sourceUrl = null;
	/**
	 * Set by doRedirect and preferred over sourceUrl by connect; stopStream clears both.
	 */
	private ShoutCastURL redirectUrl = null;
	private ShoutCastSessionHandler sessionHandler = null;
	/**
	 * Gates reconnection in sessionClosed, resetConnection and the Reconnector loop; stopStream
	 * clears it before closing the session so that close does not start a new attempt.
	 */
	private boolean reconnectEnabled = false;
	/**
	 * Guarded by reconnectLock; while true, scheduleReconnect queues nothing and doWatchdog does
	 * nothing, so at most one Reconnector is pending.
	 */
	private boolean reconnectPending = false;
	/**
	 * True only while doWatchdog is running; the Reconnector skips its connect attempt in that
	 * window.
	 */
	private boolean watchdogPaused = false;
	private Object reconnectLock = new Object();
	/**
	 * Latest header-data packet, read without the lock by listStartPackets and cleared on each
	 * connect.
	 */
	private AtomicReference headerPacket = new AtomicReference(null);
	/**
	 * Metadata packets in arrival order, each stamped with its absolute timecode; listStartPackets
	 * picks from it and prunes it.
	 */
	private LinkedList metaDataPackets = new LinkedList();
	private String characterEncoding = JSON.subSequence("", 21 * 45);
	private int mp3GroupCount = DEFAULT_SHOUTCASTMP3GROUPCOUNT;
	private int aacGroupCount = 1;
	/**
	 * Guarded by synchronizing on the set itself; notify methods iterate a copy.
	 */
	private Set<IShoutCastMetaDataNotify> metaDataListeners = new HashSet<IShoutCastMetaDataNotify>();
	/**
	 * When false, metadata and header callbacks still notify listeners but build no AMF packets.
	 */
	private boolean sendOnMetaDataEvents = true;
	private boolean setTimecodesBasedOnSystemClock = DEFAULT_SETTIMECODESBASEDONSYSTEMCLOCK;
	/**
	 * Passed to the session handler on every connect; init may override it from the caster
	 * properties.
	 */
	private boolean icyMetaData = true;	
	
	public ShoutCastReceiver()
	{
		mediaCasterType = 2;
		// The one session handler is reused for every connection attempt; connect only
		// reconfigures its path, authority and metadata flag.
		sessionHandler = new ShoutCastSessionHandler(this,this);
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.subSequence("", 1 - 63));
	}

	/**
	 * Order matters: settings first, then the stream is created, opened, published and attached
	 * with setStream, and only then applySourceUrl runs, because scheduleReconnect reaches the
	 * thread pool through getStream().
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamInfo, MediaCasterItem mediaCaster, IApplicationInstance appInstance, String srcName, String srcExt)
	{
		super.init(mediaCasterStreamInfo, mediaCaster, appInstance, srcName, srcExt);

		ShoutCastStreamContext streamContext = new ShoutCastStreamContext();
		streamContext.loadSettings(this.getProperties());
		applyStreamContext(streamContext);
		
		// The current icyMetaData value is passed as the default for the property lookup.
		icyMetaData = getProperties().getPropertyBoolean(Base64.regionMatches(-12 - 32, ""), icyMetaData);

		MediaStreamMap streams = appInstance.getStreams();
		
		// A fresh index from the stream map becomes the id of the clientless stream; stopStream
		// later removes it by the same id.
		int src = streams.getNextStreamIndex();

		IMediaStream stream = streams.getStreamClientless(src, mediaCaster.getStreamType());
		
		WMSLoggerFactory.getLogger(null).info(null,stream,Base64.regionMatches(35 - -43, ""), "", 200,null);
			
		String sourceUrlStr = mediaCaster.idStringToName(srcName);
		
		// The receiver never records; the append flag is read back from the new stream and passed
		// through unchanged.
		boolean recording = false;
		boolean append = stream.isAppend();
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(recording);
		stream.setAppend(append);

		stream.setName(srcName);
		stream.setExt(srcExt);
		stream.setQueryStr("");
		// Lets the stream pull the header and latest metadata packets whenever a player starts.
		stream.setMetaDataProvider(new MetaDataProvider());
	
		streams.notifyPlayPublish(stream);
		
		stream.startPublishing();

		// Global log values are set first so the following ModuleCore log entry carries the vhost,
		// application and instance names.
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(-31 - -50, ""), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 60 + 13), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 181 / 50), appInstance.getName());
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,JSON.subSequence("", 45 * 49), "", 200,srcName);
		
		stream.notifyActionPublish(srcName, recording, append);
		
		// set liveMediaStream
		this.setStream(stream);
		
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.regionMatches(43 * 41, "")+mp3GroupCount);
		
		// Resolves the name and, when it parses, schedules the first connection.
		applySourceUrl(sourceUrlStr);
	}

	/**
	 * Each lookup is passed the field's current value, so init applies property settings and
	 * applySourceUrl can later apply JSON settings through the same path.
	 */
	private final void applyStreamContext(ShoutCastStreamContext streamContext)
	{
		setCharacterEncoding(streamContext.characterEncoding.get(this.getCharacterEncoding()));
		mp3GroupCount = streamContext.mp3GroupCount.get(mp3GroupCount);
		aacGroupCount = streamContext.aacGroupCount.get(aacGroupCount);
		setTimecodesBasedOnSystemClock = streamContext.setTimecodesBasedOnSystemClock.get(setTimecodesBasedOnSystemClock);
		setStreamTimeout(streamContext.streamTimeout.get(streamTimeout));
		setReconnectWaitTime(streamContext.reconectWaitTime.get(reconnectWaitTime));
	}
	
	/**
	 * Must run under lock, which is how the Reconnector calls it. Returns null when there is no
	 * source URL or the connection throws, and the Reconnector counts null as a failed attempt and
	 * tries again. The header packet and metadata list are cleared so a new session does not
	 * replay data from the previous one.
	 */
	private final IoSession connect()
	{
		synchronized (lock)
		{
			if (sourceUrl == null)
				return null;

			// A redirect target replaces the configured URL for this and later attempts until
			// stopStream clears it.
			ShoutCastURL httpUrl = (redirectUrl == null)?sourceUrl:redirectUrl;
			
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.regionMatches(1010 / 189, "") + httpUrl.toLogString());

			headerPacket.set(null);
			metaDataPackets.clear();
			
			MediaCasterConnection connection = ((VHost)getStream().getStreams().getVHost()).getMediaCasterConnection();
			
			sessionHandler.setICYMetadata(icyMetaData);
			sessionHandler.setPath(httpUrl.getPathWithQuery());
			sessionHandler.setAuthority(httpUrl.getAuthority());
			decoder = null;

			IoSession session = null;
			// The connection timeout comes from the media caster definition, not from
			// streamTimeout.
			int timeout = getMediaCasterDef().getConnectionTimeout();
			
			try
			{
				// Any exception is logged below and leaves session null.
				session = connection.connect(sessionHandler, httpUrl.getIp(), httpUrl.getPort(), timeout);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(receiverClass).error(
						String.format(Base64.regionMatches(3 * 41, ""),
								JSON.subSequence("", 33 + 97), contextStr, e.toString())
						,e);
			}	
				
			return session;
		}
	}

	private final ShoutCastURL parseUrl(String sourceUrlStr)
	{
		String host,path = null,query = null,authority = null;
		int port = -1;
		
		try
		{
			URI url = new URI(sourceUrlStr);
			host = url.getHost();
			port = url.getPort();
			path = url.getPath();
			query = url.getQuery();
			authority = url.getAuthority();
			if (authority != null)
			{
				int i = authority.indexOf("");
				if (i >= 0)
					authority = authority.substring(0, i);
				else
					authority = null;
			}
		}
		catch (Exception e)
		{
			// A null host is the failure signal that makes the method return null below.
			host = null;
			WMSLoggerFactory.getLogger(receiverClass).error(
					String.format(Base64.regionMatches(57 * 9, ""),
							JSON.subSequence("", 35 * 7), contextStr, sourceUrlStr, e.toString())
				,e);
		}
		
		if (port == -1)
		{
			port = 80;
		}

		if (path == null)
		{
			path = "";
		}
		else if (path.length() == 0)
		{
			path = "";
		}

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.subSequence("", -42 + 45) + sourceUrlStr + JSON.subSequence("", -2 - 49) + host + JSON.subSequence("", 13 - 23) + port+Base64.regionMatches(-19 - -6, "")+path);

		if (host != null)
		{
			ShoutCastURL httpUrl = new ShoutCastURL(host, port, path,authority);
			if (query != null)
				httpUrl.setQuery(query);
			return httpUrl;
		}
		else
			return null;
	}

	/**
	 * The check-and-set runs under reconnectLock, but the pool call runs after releasing it. A
	 * second call while an attempt is pending is dropped, which is what sessionClosed and
	 * resetConnection rely on when both fire for the same session.
	 */
	private final void scheduleReconnect()
	{
		boolean reconnect = false;
		synchronized (reconnectLock)
		{
			if (!reconnectPending)
			{
				reconnectPending = true;
				reconnect = true;
			}
		}

		if (reconnect)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}
	
	/**
	 * Returns true only when a URL was parsed and a reconnect scheduled. The name is first
	 * resolved through the application's stream alias lookup, and a resolved JSON document
	 * supplies both the URL and stream settings.
	 */
	private final boolean applySourceUrl(String sourceUrlStr)
	{
		boolean ret = false;
		
		synchronized (lock)
		{
			// Keeps the unresolved name for the warning logged when resolution yields nothing.
			String lastSourceUrlStr = sourceUrlStr;
			String resolvedSourceUrlStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(sourceUrlStr,this);

			if (resolvedSourceUrlStr != null && resolvedSourceUrlStr.trim().startsWith(""))
			{
				String jsonString = null;
				// If the JSON holds no URI, resolvedSourceUrlStr stays null after the error log
				// and control goes to the warning branch below.
				try
				{
					jsonString = resolvedSourceUrlStr;
					JSON json = new JSON(resolvedSourceUrlStr);
					resolvedSourceUrlStr = ShoutCastStreamContext.getURI(json);
					if (resolvedSourceUrlStr == null)
						WMSLoggerFactory.getLogger(receiverClass).error(
								String.format(Base64.regionMatches(437 / 122, ""), 
										JSON.subSequence("", 939 / 164), contextStr, jsonString)
						);
					else
					{
						ShoutCastStreamContext streamContext = new ShoutCastStreamContext();
						streamContext.loadSettings(json);
						applyStreamContext(streamContext);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(receiverClass).error(
						String.format(Base64.regionMatches(33 + 110, ""),
								JSON.subSequence("", 656 / 174), contextStr, e.toString())	
						,e);
					// An exception while reading the JSON also routes to the warning branch.
					resolvedSourceUrlStr = null;
				}
			}

			if (resolvedSourceUrlStr != null)
			{
				sourceUrl = parseUrl(resolvedSourceUrlStr);
				
				if (sourceUrl != null)
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.regionMatches(606 / 138, "") + sourceUrl.toLogString());
					reconnectEnabled = true;
					ret = true;
					scheduleReconnect();
				}
				else
				{
					WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.regionMatches(13 * 9, ""));
					// A resolved string that does not parse disables reconnection, so closed
					// sessions are not retried.
					reconnectEnabled = false;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).warn(Base64.regionMatches(37 - -16, "") + lastSourceUrlStr);
				// Here sourceUrl is left as it was, and the Reconnector only connects if it is
				// non-null.
				reconnectEnabled = true;
			}
		}
		return ret;
	}

	/**
	 * Called at the start of each Reconnector run. Dropping frameReceiver makes the next onData
	 * rebuild it, which restarts timecodes from the first frame, and the -1 values restart the
	 * watchdog's stall tracking.
	 */
	public void resetStream()
	{
		if (decoder != null)
			decoder.reset();
		frameReceiver = null;
		streamMissingTime = -1;
		streamLastSeq = -1;
	}	
	
	/**
	 * Only streams implementing IMediaStreamTimecodeControl can be reset; for any other stream a
	 * warning is logged.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = this.getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).debug(JSON.subSequence("", 803 / 118));
				IMediaStreamTimecodeControl tcc = (IMediaStreamTimecodeControl)stream;
				tcc.resetTimecodes();
			}
			else
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).warn(Base64.regionMatches(-66 - -25, ""));
		}
	}

	/**
	 * Tears everything down under lock: clears both URLs and disables reconnect first, then
	 * removes and closes the current session, then unpublishes and closes the stream. An exception
	 * while unpublishing is logged, and the stream is still removed from the map and detached.
	 */
	private final void stopStream()
	{
		synchronized (lock)
		{
			WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.regionMatches(85 - 81, "") + sourceUrl);

			sourceUrl = null;
			redirectUrl = null;
			reconnectEnabled = false;

			setStreamRunning(false);

			IoSession session = getLastSession();
			if (session != null)
			{
				removeSession(session);
				WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(JSON.subSequence("", 20 + 52));
				session.close();
			}

			IMediaStream stream = (IMediaStream)getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();
				// The stream id is read before close so the map removal below still has it.
				int streamid = getStream().getSrc();

				try
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(673 / 103, ""), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(53 + 57, ""), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(101 + 124, ""), appInstance.getName());
					}
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,JSON.subSequence("", -66 - 17), "", 200,stream.getName());
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(receiverClass).error(
							String.format(JSON.subSequence("", 990 / 232), 
									Base64.regionMatches(27 * 29, ""), contextStr, e.toString())
						,e);	
				}

				streams.removeStream(streamid);
				this.setStream(null);
			}			
		}
	}
	
	/**
	 * Runs under lock with the decoder and frame receiver it creates on first use. The buffer's
	 * backing array is used directly from offset 0 to limit when available; otherwise the bytes
	 * are copied into a new array. Byte counts are added to both the stream and application
	 * counters as one message per call.
	 */
	public void onData(ByteBuffer data)
	{
		synchronized(lock)
		{
			if (decoder == null)
			{
				if (frameReceiver == null)
					frameReceiver = new FrameReceiver();
				decoder = new ShoutCastDecoder(this, frameReceiver);
			}

			byte bufferData[] = null;
			int bufferDataLen = data.limit();
			try
			{
				bufferData = data.array();
			}
			catch(Exception e)
			{
				
			}
			
			if (bufferData == null)
			{
				bufferData = new byte[data.limit()];
				data.get(bufferData);	
			}
			
			decoder.addData(bufferData, 0, bufferDataLen);
			
			IMediaStream stream = getStream();
			if(stream != null)
			{        	
				stream.getMediaIOPerformance().incrementMessagesIn(bufferDataLen, 1);
			}
			
			IApplicationInstance appInstance = getAppInstance();
			if(appInstance != null)
				appInstance.getIOPerformanceCounter().incrementMessagesIn(bufferDataLen, 1);
		}
		
	}
	

	public void sessionOpened(IoSession iosession)
	{
	}

	/**
	 * Only the current session triggers a reconnect, and only while reconnect is enabled; an older
	 * session closing just gets removed.
	 */
	public void sessionClosed(IoSession iosession)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(Base64.regionMatches(25 * 51, ""));

		synchronized (lock)
		{
			boolean currentSession = isCurrentSession(iosession);
			removeSession(iosession);
			
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(JSON.subSequence("", 116 + 7)+currentSession+Base64.regionMatches(-15 - 18, "")+reconnectEnabled);

			if (currentSession && reconnectEnabled)
				scheduleReconnect();
		}
	}
	
	/**
	 * The disconnect flag is not consulted; shutdown always performs the full stopStream teardown.
	 */
	public void shutdown(boolean disconnect)
	{
		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).debug(Base64.regionMatches(56 + 15, "") + sourceUrl);
		stopStream();
	}

	public void registerPlayer(IMediaStreamPlay player)
	{
		
	}
	
	public void unregisterPlayer(IMediaStreamPlay player)
	{
		
	}
	
	/**
	 * Closes the current session and reschedules. The close may also fire sessionClosed, but the
	 * session has already been removed and reconnectPending absorbs a duplicate schedule.
	 */
	public void resetConnection()
	{
		synchronized(lock)
		{
			setStreamRunning(false);
			IoSession session = getLastSession();
			WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.regionMatches(45 * 57, "") + session);
			if (session != null)
			{
				removeSession(session);
				session.close();
			}
			if (reconnectEnabled)
				scheduleReconnect();
		}
	}
	
	public void forceReset()
	{
		resetConnection();
	}
	
	/**
	 * The parsed target is used by the next connect. A location that fails to parse leaves
	 * redirectUrl null, so connect falls back to sourceUrl.
	 */
	public void doRedirect(String location)
	{
		synchronized (lock)
		{
			redirectUrl = parseUrl(location);
		}

		WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(
				Base64.regionMatches(11 * 11, "")
				+ redirectUrl);
	}

	/**
	 * Runs on the vhost thread pool. It resets decoder state and timecodes once, then loops: wait,
	 * skip the attempt if the watchdog is active, then connect under lock. It exits on success or
	 * when the URL is gone, reconnect is disabled, or the stream item is no longer valid. Every
	 * exit clears reconnectPending, including the exception path, so a later call can schedule
	 * again.
	 */
	class Reconnector implements Runnable
	{
		private ShoutCastReceiver receiver = null;

		public Reconnector(ShoutCastReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void run()
		{
			try
			{
				resetStream();
				resetStreamTimecodes();
				synchronized (lock)
				{
					setStreamRunning(false);
				}
				
				while (true)
				{
					long now = System.currentTimeMillis();

					int waitTime = getReconnectDelay(now);
					// The delay is at least 100 ms; a computed delay of 0 still sleeps 100 ms
					// between attempts.
					waitTime = Math.max(waitTime, 100);
					WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", -15 - -33) + waitTime);

					if (waitTime > 0)
						Thread.sleep(waitTime);

					// skip this attempt while the watchdog is running
					synchronized (reconnectLock)
					{
						// Goes back to sleep without attempting; reconnectPending stays true, so
						// no second Reconnector is queued meanwhile.
						if (watchdogPaused)
							continue;
					}
					
					boolean cont = getMediaCasterStreamItem().isValid();
					
					now = System.currentTimeMillis();
					// The attempt time is recorded before connecting, and a success reuses the
					// same timestamp.
					setConnectLastAttempt(now);
					
					// Restarts stream timeout tracking so the watchdog does not count the
					// reconnect gap as a stall.
					resetStreamTimeout();
					
					synchronized (lock)
					{
						if (sourceUrl != null && reconnectEnabled && cont)
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);
							
							IoSession session = connect();
							if (session != null)
							{
								setConnectLastSuccess(now);
								// Registering the session makes it the one getLastSession returns
								// to the watchdog, resetConnection and stopStream.
								addSession(session);
								synchronized (reconnectLock)
								{
									reconnectPending = false;
								}
								((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
								break;
							}
							else
							{
								((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
							}
						}
						else
						{
							synchronized (reconnectLock)
							{
								reconnectPending = false;
							}
							break;
						}
					}
				}	
			}
			catch (Exception e)
			{
				synchronized (reconnectLock)
				{
					reconnectPending = false;
				}
				WMSLoggerFactory.getLogger(receiverClass).error(
						String.format(JSON.subSequence("", 46 + 101),
								Base64.regionMatches(115 + 119, ""), contextStr, e.toString())
						,e);
			}
		}
	}
	
	/**
	 * Does nothing while a reconnect is pending. Otherwise it sets watchdogPaused for the duration
	 * of the check and clears it afterwards even if the check throws, since the exception is
	 * caught and logged.
	 */
	public boolean doWatchdog()
	{
		synchronized(reconnectLock)
		{
			if (reconnectPending)
				return false;
			watchdogPaused = true;
		}
		
		boolean ret = false;
		
		try
		{
			ret = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(receiverClass).error(
					String.format(Base64.regionMatches(339 / 89, ""),
							JSON.subSequence("", 16 - -61), contextStr, e.toString())
					,e);
		}

		synchronized(reconnectLock)
		{
			watchdogPaused = false;
		}	
		
		return ret;
	}

	/**
	 * Detects a stalled stream by comparing the sequence number of the newest play packet with the
	 * one seen on the previous pass. A missing or unchanged sequence starts or continues a timer
	 * in streamMissingTime. For example, with streamTimeout 12000, a stall first seen at 0 sets
	 * the timer, and a pass at 12001 exceeds it and triggers a reset. The timeout reason code
	 * records which branch was taken. The method returns false on every path.
	 */
	public boolean doWatchdogInternal()
	{
		if (validateMediaCaster())
		{
			int timeoutReason = 100;
			
			boolean reset = false;
			long now = System.currentTimeMillis();

			if (streamTimeout <= 0)
				timeoutReason = 1;
			else
			{
				synchronized (lock)
				{
					if (getLastSession() == null)
					{
						timeoutReason = 2;
					}
					else
					{
						IMediaStream stream = (IMediaStream)getStream();
						if (stream == null)
						{
							timeoutReason = 4;
						}
						else
						{
							timeoutReason = 100;
							
							List packets = stream.getPlayPackets();
							boolean seqReset = false;
							if (packets.size() == 0)
								seqReset = true;
							else
							{
								long lastSeq = ((AMFPacket)packets.get(packets.size() - 1)).getSeq();
								// A new sequence number means data is flowing; it becomes the
								// reference for the next pass.
								if (lastSeq != streamLastSeq)
								{
									streamLastSeq = lastSeq;
								}
								else
									seqReset = true;
							}

							if (seqReset)
							{
								timeoutReason = 101;
								if (streamMissingTime == -1)
								{
									streamMissingTime = now;
								}
								else if (now - streamMissingTime > streamTimeout)
									reset = true;
							}
							else
								streamMissingTime = -1;
	
							// Triggers a reset only after the stall has lasted longer than
							// streamTimeout, not on the first pass that sees it.
							if (reset)
							{
								setStreamRunning(false);
								resetStreamTimeout();
								
								// forceReset runs only if resetMediaCaster allows it; it re-enters
								// lock, which Java monitors permit on the same thread.
								if (resetMediaCaster())
								{
									setStreamTimeoutLastReset(now);
									WMSLoggerFactory.getLogger(ShoutCastReceiver.class).info(JSON.subSequence("", 63 * 51) + sourceUrl + Base64.regionMatches(65 - 15, ""));
									forceReset();
								}
							}
							else if (!seqReset)
							{
								// The stream is marked running only on a pass that saw a new
								// sequence number.
								setStreamRunning(true);
							}
						}
					}
				}
			}

			// Recorded whenever validateMediaCaster passes, including when streamTimeout is not
			// positive and no stall check ran.
			setStreamTimeoutReason(timeoutReason);
			setStreamTimeoutLastTime(now);
		}
		
		return false;
	}
	
	public String getCharacterEncoding()
	{
		return characterEncoding;
	}

	public void setCharacterEncoding(String characterEncoding)
	{
		this.characterEncoding = characterEncoding;
	}

	public void addMetaDataListener(IShoutCastMetaDataNotify notify)
	{
		synchronized(metaDataListeners)
		{
			metaDataListeners.add(notify);
		}
	}
		
	public boolean removeMetaDataListener(IShoutCastMetaDataNotify notify)
	{
		synchronized(metaDataListeners)
		{
			return metaDataListeners.remove(notify);
		}
	}
	
	/**
	 * Listeners are copied under the set's monitor and called outside it, so a listener can add or
	 * remove listeners during the callback without a concurrent modification, and other threads
	 * are not blocked by slow callbacks.
	 */
	public void notifyMetaDataHeaderData(Map<String, String> headerData)
	{
		List<IShoutCastMetaDataNotify> listenerCopy = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listenerCopy.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : listenerCopy)
		{
			listener.onHeaderData(this,headerData);
		}
	}

	public void notifyMetaDataMetaData(Map<String, String> metaData)
	{
		List<IShoutCastMetaDataNotify> listenerCopy = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listenerCopy.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : listenerCopy)
		{
			listener.onMetaData(this,metaData);
		}
	}
	
	/**
	 * Called by FrameReceiver on the first AAC frame and again whenever sample rate, channels or
	 * samples per frame change.
	 */
	public void notifyAACEncodeInfo(int sampleRate, int channels, int samplesPerBlock)
	{
		List<IShoutCastMetaDataNotify> listenerCopy = new ArrayList<IShoutCastMetaDataNotify>();
		synchronized(metaDataListeners)
		{
			listenerCopy.addAll(metaDataListeners);
		}
		
		for (IShoutCastMetaDataNotify listener : listenerCopy)
		{
			listener.onAACEncodeInfo(this,sampleRate,channels,samplesPerBlock);
		}
	}
	
	/**
	 * Called by FrameReceiver on the first MP3 frame and on every later format change.
	 */
	public void notifyMP3EncodeInfo(int sampleRate, int channels, int samplesPerBlock)
	{
		List<IShoutCastMetaDataNotify> listenerCopy = new ArrayList<IShoutCastMetaDataNotify>();

		synchronized(metaDataListeners)
		{
			listenerCopy.addAll(metaDataListeners);
		}

		for (IShoutCastMetaDataNotify listener : listenerCopy)
		{
			listener.onMP3EncodeInfo(this,sampleRate,channels,samplesPerBlock);
		}
	}	

	public boolean isSendOnMetaDataEvents()
	{
		return sendOnMetaDataEvents;
	}

	public void setSendOnMetaDataEvents(boolean sendOnMetaDataEvents)
	{
		this.sendOnMetaDataEvents = sendOnMetaDataEvents;
	}

	/**
	 * Packets are appended in arrival order; listStartPackets relies on that order when it scans
	 * by timecode.
	 */
	public void addPacketToMetaDataPackets(AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			metaDataPackets.add(amfPacket);
		}
	}

	public void setHeaderMetaDataPacket(AMFPacket amfPacket)
	{
		synchronized(lock)
		{
			headerPacket.set(amfPacket);
		}
	}

	public boolean isSetTimecodesBasedOnSystemClock()
	{
		return setTimecodesBasedOnSystemClock;
	}

	public void setSetTimecodesBasedOnSystemClock(boolean setTimecodesBasedOnSystemClock)
	{
		this.setTimecodesBasedOnSystemClock = setTimecodesBasedOnSystemClock;
	}
	
	/**
	 * The stream calls onStreamStart when a player starts, passing the list to fill and the start
	 * timecode.
	 */
	class MetaDataProvider implements IMediaStreamMetaDataProvider
	{
		public void onStreamStart(List list, long timeCode)
		{
			listStartPackets(list,timeCode);
		}
	}
	
	/**
	 * Adds the header packet first, then the newest metadata packet whose absolute timecode is not
	 * later than timeCode. It then prunes older packets more than ten minutes before timeCode. For
	 * example, with packets at 0, 700000 and 900000 and timeCode 950000, the best is 900000; the
	 * packet at 0 is 950000 ms old and is removed, and the one at 700000 is 250000 ms old and
	 * stops the pruning.
	 */
	private void listStartPackets(List list, long timeCode)
	{
		AMFPacket amfPacket = (AMFPacket)headerPacket.get();
		if (amfPacket != null)
		{
			list.add(amfPacket);
		}		
		
		synchronized(lock)
		{
			long bestMetaDataPacketAge = -1;
			AMFPacket bestMetaDataPacket = null;
			for (Iterator it = metaDataPackets.iterator(); it.hasNext();)
			{
				amfPacket = (AMFPacket)it.next();

				// Stops at the first packet newer than the start timecode, which assumes the list
				// is ordered by timecode.
				if (timeCode < amfPacket.getAbsTimecode())
					break;
				
				bestMetaDataPacketAge = amfPacket.getAbsTimecode();
				bestMetaDataPacket = amfPacket;
			}

			if (bestMetaDataPacket != null)
			{
				list.add(bestMetaDataPacket);

				int ageToClear = 10*60*1000;
				for (Iterator it = metaDataPackets.iterator(); it.hasNext();)
				{
					amfPacket = (AMFPacket)it.next();
										
					long packetAge = timeCode - amfPacket.getAbsTimecode();
	
					// Pruning never passes the chosen packet, so the packet just handed out is
					// kept.
					if (amfPacket.getAbsTimecode() == bestMetaDataPacketAge)
						break;
					else if (packetAge > ageToClear)
					{
						it.remove();
					}
					else
						break;
				}
			}
		}
	}

	
	/**
	 * Holds the MP3 format of the frames currently buffered for grouping; -1 means unset. isSet
	 * turns true once either frequency is recorded, and only then does a format mismatch force a
	 * flush.
	 */
	class PacketInfo
	{
		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		
		public boolean isSet()
		{
			if (mp3Frequency != -1 || aacFrequency != -1)
				return true;
			else
				return false;
		}

		public boolean isEqualAAC(int frequency, int samplesPerFrame, int channels)
		{
			if (aacFrequency == frequency && aacSamplesPerFrame == samplesPerFrame && aacChannels == channels)
				return true;
			else
				return false;
		}

		public boolean isEqualMP3(int frequency, int samplesPerFrame, int channels)
		{
			if (mp3Frequency == frequency && mp3SamplesPerFrame == samplesPerFrame && mp3Channels == channels)
				return true;
			else
				return false;
		}
		
		public int getMP3frequency()
		{
			return mp3Frequency;
		}
		public void setMP3frequency(int v)
		{
			mp3Frequency=v;
		}
		public int getMP3samplesPerFrame()
		{
			return mp3SamplesPerFrame;
		}
		public void setMP3samplesPerFrame(int v)
		{
			mp3SamplesPerFrame=v;
		}
		public int getMP3channels()
		{
			return mp3Channels;
		}
		public void setMP3channels(int v)
		{
			mp3Channels=v;
		}
		public int getAACfrequency()
		{
			return aacFrequency;
		}
		public void setAACfrequency(int v)
		{
			aacFrequency=v;
		}
		public int getAACsamplesPerFrame()
		{
			return aacSamplesPerFrame;
		}
		public void setAACsamplesPerFrame(int v)
		{
			aacSamplesPerFrame=v;
		}
		public int getAACchannels()
		{
			return aacChannels;
		}
		public void setAACchannels(int v)
		{
			aacChannels=v;
		}
	}
		
	/**
	 * Accumulates several MP3 frames, each with its trailer, into one audio packet written with a
	 * single header. The array is allocated once, on first use, at max(size, 512) * groupCount * 2
	 * bytes; a 417-byte frame with groupCount 4 gives 512 * 4 * 2 = 4096 bytes.
	 */
	class PacketBuffer
	{
		byte data[] = null;
		int dataLength = 0;
		int packetCount = 0;
		long baseTimecode = 0;
		int groupCount = 0;
		long pendingTimecode = -1;
		long lastTimecode = -1;
		
		public PacketBuffer(int groupCount)
		{
			this.groupCount = groupCount;
		}
		
		public void add(byte bytes[], int startIndex, int size)
		{
			if (data == null)
				data = new byte[Math.max(size, 512) * groupCount * 2];
			System.arraycopy(bytes, startIndex, data, dataLength, size);
			dataLength += size;
		}
		
		public void inc()
		{
			packetCount++;
		}
		
		/**
		 * Only the first frame after a flush sets the group's timecode; flush returns it to -1.
		 */
		public void setTimecode(long timecode)
		{
			if (pendingTimecode < 0)
				pendingTimecode = timecode;
		}
		
		public void setSize(int size)
		{
			if (data == null)
				data = new byte[Math.max(size, 512) * groupCount * 2];
		}
		
		/**
		 * The first non-empty flush writes timecode 0 with the flag true. Later flushes write the
		 * difference between the start timecodes of consecutive groups, so groups starting at 0
		 * and 104 give a delta of 104. Length and count are reset even when nothing was buffered.
		 */
		public void flush(IMediaStream mediaStream, byte header[])
		{
			if (data != null && dataLength > 0)
			{
				if (lastTimecode < 0)
				{
					mediaStream.setAudioTC(0, true);
				}
				else
				{
					long t = pendingTimecode - lastTimecode;
					mediaStream.setAudioTC(t, false);
				}
				lastTimecode = pendingTimecode;
				pendingTimecode = -1;
				
				mediaStream.setAudioSize(header.length + dataLength);
				mediaStream.startAudioPacket();
				mediaStream.addAudioData(header, 0, header.length);
				mediaStream.addAudioData(data, 0, dataLength);
			}
			
			dataLength = 0;
			packetCount = 0;
		}
	}

	/**
	 * Decoder callbacks that turn frames into stream packets. timecode holds the absolute
	 * milliseconds of the last frame, and each frame's delta is recomputed from the total sample
	 * count. That stops rounding from piling up: at 44100 Hz with 1024-sample frames the totals
	 * are 23, 46, 69, 92 and 116 ms, giving deltas 23, 23, 23, 23, 24.
	 */
	class FrameReceiver implements IShoutCastFrameReceiver
	{
		boolean firstFrame = true;
		long startTimecode = 0;
		long sampleCount = 0;
		long timecode = 0;
		int packetCounter = 0;

		int mp3Frequency = -1;
		int mp3SamplesPerFrame = -1;
		int mp3Channels = -1;
		long mp3BaseTimecode = 0;
		
		int aacFrequency = -1;
		int aacSamplesPerFrame = -1;
		int aacChannels = -1;
		long aacBaseTimecode = 0;
		
		PacketInfo packetInfo = new PacketInfo();
		PacketBuffer packetBuffer = null;
		
		/**
		 * Integer division truncates, and frequency must be non-zero; it is only called with a
		 * frequency taken from the current frame.
		 */
		private final long samplesToMillis(long samples, int frequency)
		{
			return ((samples*1000)/frequency);
		}
		
		/**
		 * Builds an AMF list of the type name followed by a mixed array of the entries, wrapped in
		 * a packet of type 18 for the given stream id. Four particular keys are stored as numbers,
		 * with unparsable values becoming 0; every other key is stored as a string.
		 */
		private final AMFPacket buildMetaDataPacket(Map<String, String> metaData, String type, int streamId)
		{
			AMFDataList dataList = new AMFDataList();
			AMFDataMixedArray dataObj = new AMFDataMixedArray();
			
			WMSLogger logger = null;	
			// The logger is fetched only when debug is enabled, so the per-entry log strings are
			// not built otherwise.
			if (WMSLoggerFactory.getLogger(ShoutCastDecoder.class).isDebugEnabled())
				logger = WMSLoggerFactory.getLogger(ShoutCastDecoder.class);
			
			if (logger != null)
				logger.debug(JSON.subSequence("", 310 / 53));
			
			Set<String> keys = metaData.keySet();
			for (String name:keys)
			{
				String value = metaData.get(name);
				
				if (logger != null)
					logger.debug(JSON.subSequence("", 61 * 31) + name + JSON.subSequence("", 51 * 35) + value);
				
				if (name.equals(JSON.subSequence("", -27 - -50)))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch (Exception e)
					{}
					dataObj.put(name, new AMFDataItem((double)intValue));
				}
				else if (name.equals(JSON.subSequence("", 11 * 41)))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch (Exception e)
					{}
					dataObj.put(name, new AMFDataItem((double)intValue));
				}
				else if (name.equals(JSON.subSequence("", -53 - -29)))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch (Exception e)
					{}
					dataObj.put(name, new AMFDataItem((double)intValue));
				}
				else if (name.equals(Base64.regionMatches(538 / 165, "")))
				{
					int intValue = 0;
					try
					{
						intValue = Integer.parseInt(value);
					}
					catch (Exception e)
					{}
					dataObj.put(name, new AMFDataItem((double)intValue));
				}
				else
				{
					dataObj.put(name, new AMFDataItem(value));
				}
			}
	        
	        dataList.add(new AMFDataItem(type));
	        dataList.add(dataObj);

	        byte buff[] = dataList.serialize();
			int size = buff.length;

			AMFPacket amfPacket = new AMFPacket(18, streamId, size);
			amfPacket.addData(buff, 0, size);
	        
			return amfPacket;
		}
		
		/**
		 * A listener exception is logged and does not stop packet creation. Two packets are built
		 * from the same data: one stamped with the current absolute timecode and stored for
		 * players that join later, and one under another type name written immediately on the
		 * stream's data channel.
		 */
		public void onMetaData(Map<String, String> metaData)
		{
			try
			{
				notifyMetaDataMetaData(metaData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(receiverClass).error(
						String.format(Base64.regionMatches(431 / 125, ""),
								Base64.regionMatches(721 / 220, ""), 
								getContextStr(), e.toString())
						,e);
			}
			
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					AMFPacket amfPacket = buildMetaDataPacket(metaData, Base64.regionMatches(686 / 135, ""), stream.getSrc());
					amfPacket.setAbsTimecode(timecode);
					addPacketToMetaDataPackets(amfPacket);
					amfPacket = buildMetaDataPacket(metaData, JSON.subSequence("", 2 - 39), stream.getSrc());

					AMFDataList dataList = new AMFDataList(amfPacket.getData());
					
					stream.setDataType(18);	
					stream.setDataTC(timecode, true);
					stream.setDataSize(amfPacket.getSize());
					stream.startDataPacket();
					stream.addDataData(amfPacket.getData(), 0, amfPacket.getSize());
				}
			}
		}
			
		/**
		 * The header packet is only stored, not written live; players receive it at start through
		 * listStartPackets, and the next connect clears it.
		 */
		public void onHeaderData(Map<String, String> headerData)
		{
			try
			{
				notifyMetaDataHeaderData(headerData);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(receiverClass).error(
					String.format(JSON.subSequence("", 332 / 63)
							,Base64.regionMatches(81 + 114, ""), getContextStr(), e.toString())
					,e);
			}
			
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (sendOnMetaDataEvents && stream != null)
				{
					AMFPacket amfPacket = buildMetaDataPacket(headerData, JSON.subSequence("", 68 - 33), stream.getSrc());
					headerPacket.set(amfPacket);
				}
			}
		}
		
		/**
		 * Writes a 4-byte audio packet at timecode 0 with the flag true: two fixed prefix bytes,
		 * then the codec configuration that encodeAACCodecConfig writes from offset 2.
		 */
		public void onCodecConfigAAC(AACFrame aacFrame, byte[] buffer, long bufferOffset)
		{
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					stream.setAudioTC(0, true);

					int sampleRateIndex = aacFrame.getRateIndex();
					int channelIndex = aacFrame.getChannelIndex();
					
					int dataBufferLength = 4;
							
					byte dataBufferHeader[] = new byte[dataBufferLength];
					dataBufferHeader[0] = (byte)0xAF;
					dataBufferHeader[1] = (byte)0x00;
					AACUtils.encodeAACCodecConfig(aacFrame, dataBufferHeader, 2);

					stream.setAudioSize(dataBufferHeader.length);
					stream.startAudioPacket();
					stream.addAudioData(dataBufferHeader, 0, dataBufferHeader.length);
				}
			}			
		}

		/**
		 * The format is recorded on the first frame. A later change stores the current timecode as
		 * the new base and restarts the sample count, so timing continues without a jump. On the
		 * first frame, sampleCount is seeded from t so later deltas continue from it: with a clock
		 * value of 5000 ms at 44100 Hz, the seed is 220500, the next total 221524 maps to 5023 ms,
		 * and the delta is 23.
		 */
		public void onFrameAAC(AACFrame aacFrame, byte[] buffer, long bufferOffset)
		{		
			synchronized(lock)
			{
				IMediaStream stream = getStream();
				if (stream != null)
				{
					int samplesPerFrame = aacFrame.getSampleCount();
					int frequency = aacFrame.getSampleRate();
					int channels = aacFrame.getChannels();
					
					if (this.aacFrequency == -1)
					{
						this.aacFrequency = frequency;
						this.aacChannels = channels;
						this.aacSamplesPerFrame = samplesPerFrame;
						notifyAACEncodeInfo(frequency, channels, samplesPerFrame);
					}
					
					if (this.aacFrequency != frequency || this.aacSamplesPerFrame != samplesPerFrame || this.aacChannels != channels)
					{
						this.aacFrequency = frequency;
						this.aacSamplesPerFrame = samplesPerFrame;
						this.aacChannels = channels;
						notifyAACEncodeInfo(frequency, channels, samplesPerFrame);
						aacBaseTimecode = this.timecode;
						sampleCount = 0;
					}
	
					long t = 0;
					
					if (firstFrame)
					{
						if (setTimecodesBasedOnSystemClock)
							t = (System.currentTimeMillis()&SYSTEMCLOCK_TIMECODEMASK);
						
						sampleCount = t*aacFrequency/1000;	
						timecode = t;
					}
					else
					{
						sampleCount += samplesPerFrame;						
						t = aacBaseTimecode + samplesToMillis(sampleCount, frequency) - timecode;
						timecode += t;
					}
					
					stream.setAudioTC(t, firstFrame);

					// The payload skips the frame's first 7 bytes in buffer and adds the 2 prefix
					// bytes, so a 380-byte frame gives a 375-byte packet.
					int dataBufferLength = aacFrame.getSize() - 7 + 2;						
					
					byte dataBufferHeader[] = new byte[2];
					dataBufferHeader[0] = (byte)0xAF;
					dataBufferHeader[1] = (byte)0x01;

					stream.setAudioSize(dataBufferLength);
					stream.startAudioPacket();
					stream.addAudioData(dataBufferHeader, 0, dataBufferHeader.length);
					stream.addAudioData(buffer, (int)(bufferOffset + 7), aacFrame.getSize() - 7);
					firstFrame = false;
				}
			}			
		}

		/**
		 * Same timing scheme as AAC, except that format tracking runs even when no stream is
		 * attached. With grouping enabled, frames are buffered and a packet is written when the
		 * group is full or the format changes; otherwise each frame goes out at once as header,
		 * frame and trailer.
		 */
		public void onFrameMP3(int frequency, int samplesPerFrame, int channels, byte[] buffer, byte[] dataBufferHeader, byte[] mpegTrailer)
		{
			synchronized(lock)
			{
				if (mp3Frequency == -1)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
				}
				
				if (mp3Frequency != frequency || mp3SamplesPerFrame != samplesPerFrame || mp3Channels != channels)
				{
					mp3Frequency = frequency;
					mp3SamplesPerFrame = samplesPerFrame;
					mp3Channels = channels;
					notifyMP3EncodeInfo(frequency, channels, samplesPerFrame);
					mp3BaseTimecode = this.timecode;
					sampleCount = 0;
				}
	
				IMediaStream stream = getStream();
				if (stream != null)
				{
					long t = 0;
					
					if (firstFrame)
					{
						if (setTimecodesBasedOnSystemClock)
							t = (System.currentTimeMillis()&SYSTEMCLOCK_TIMECODEMASK);

						sampleCount = t*mp3Frequency/1000;
						timecode = t;
					}
					else
					{
						sampleCount += samplesPerFrame;						
						t = mp3BaseTimecode + samplesToMillis(sampleCount, frequency) - timecode;
						timecode += t;
					}
					
					if (mp3GroupCount > 1)
					{
						if (packetBuffer == null)
							packetBuffer = new PacketBuffer(mp3GroupCount);
						
						// packetInfo still holds the previous format, so a change flushes the
						// frames buffered in the old format before the current frame is added.
						if (packetInfo.isSet() && !packetInfo.isEqualMP3(mp3Frequency, mp3SamplesPerFrame, mp3Channels))
						{
							packetBuffer.flush(stream,dataBufferHeader);
						}
						
						// Only the first frame after a flush sets the group's timecode, so the
						// packet carries the start time of its first frame.
						packetBuffer.setTimecode(timecode);
						packetBuffer.setSize(buffer.length + mpegTrailer.length);
						packetBuffer.add(buffer, 0, buffer.length);
						packetBuffer.add(mpegTrailer, 0, mpegTrailer.length);
						packetBuffer.inc();
						if (packetBuffer.packetCount >= mp3GroupCount)
							packetBuffer.flush(stream,dataBufferHeader);
						
						packetInfo.setMP3channels(mp3Channels);
						packetInfo.setMP3frequency(mp3Frequency);
						packetInfo.setMP3samplesPerFrame(mp3SamplesPerFrame);
					}
					else
					{
						stream.setAudioTC(t, firstFrame);
	
						stream.setAudioSize(buffer.length + dataBufferHeader.length + mpegTrailer.length);
	
						stream.startAudioPacket();
						stream.addAudioData(dataBufferHeader, 0, dataBufferHeader.length);
						stream.addAudioData(buffer, 0, buffer.length);
						stream.addAudioData(mpegTrailer, 0, mpegTrailer.length);
					}
					firstFrame = false;
				}
			}
		}

		/**
		 * Trimming runs under lock only when a stream is attached.
		 */
		public void onTrim()
		{
			IMediaStream stream = getStream();
			if (stream != null)
			{
				synchronized(lock)
				{
					stream.trim();
				}
			}		
		}
	}
}
