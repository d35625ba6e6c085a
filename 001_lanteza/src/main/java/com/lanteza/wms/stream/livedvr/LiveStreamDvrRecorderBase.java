/*
 * Records a live stream into DVR storage by queueing stream events and handing them to subclass
 * handlers on a thread pool, one runner at a time. Callers feed handlePacket, startStream and
 * resetStream; each wraps its input in an event holder and enqueues it through addRecorderEvent,
 * and run drains the queue into the abstract internal handlers. init must run first: it merges
 * properties, reads tunables, can start recording through an IDvrStreamManager taken from the
 * configured live stream packetizers, and registers for idle callbacks. Those callbacks drive
 * checkTimeout, which removes the recorder from the stream map once updates stop arriving.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Subclasses supply the three internal handlers; this base owns the event queue, the single-runner
 * rule, timeout tracking and the delegation of recording control to dvrManager.
 */
public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	public static final boolean DEFAULT_CANRECORDAUDIO = true;
	public static final boolean DEFAULT_CANRECORDVIDEO = true;
	public static final boolean DEFAULT_CANRECORDDATA = true;
	
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	
	public static final int MAXEVENTSPERRUN = 20;

	private static final Class<LiveStreamDvrRecorderBase> logClass = LiveStreamDvrRecorderBase.class;
	
	// Holder for event data
	class DvrRecorderEventHolder
	{
		int eventType = EVENT_PACKET;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;

		public DvrRecorderEventHolder(int eventType, IMediaStream stream, DvrAMFPacket packet)
		{
			super();
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}
		
		/**
		 * Used for start and reset events, so packet stays null.
		 */
		public DvrRecorderEventHolder(int eventType, IMediaStream stream)
		{
			super();
			this.eventType = eventType;
			this.stream = stream;
		}
	}

	protected DvrRecorderItem dvrRecorderItem = null;

	protected com.lanteza.wms.application.IApplicationInstance appInstance = null;

	/**
	 * Idle time in milliseconds (five minutes) allowed after the last touch before checkTimeout
	 * removes the recorder.
	 */
	protected int streamTimeout = 5 * 60 * 1000;
	/**
	 * Milliseconds (one minute) allowed from the first timeout check until the first touch; it
	 * applies only while lastStreamUpdate is still -1.
	 */
	protected int streamStartupTimeout = 60 * 1000;

	protected int maxEventsPerRun = MAXEVENTSPERRUN;

	/**
	 * A value of -1 means touch has never been called, which switches checkTimeout to the startup
	 * rule.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	/**
	 * Minimum milliseconds between two checkTimeout calls made from onIdle.
	 */
	protected int checkTimeoutInterval = 250;
	/**
	 * Guards isActive, lastStreamUpdate, lastStreamStartTime and both timeouts, because idle
	 * callbacks and stream updates arrive on different threads.
	 */
	protected Object timeoutLock = new Object();
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
		
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();

	protected int maxEventCount = 10000;	// max number of events in the queue
	/**
	 * Reset to zero whenever an event is accepted, so the drop warning counts only drops in the
	 * current run of rejections.
	 */
	protected int maxEventCountErrors = 0;	// number of times the max event count was exceeded since the last queued event

	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;
	protected boolean inProcessEvent = false;

	protected boolean isRunning = false;
	protected Object runnerLock = new Object();		// guards the event queue and isRunning

	protected int id = 0;
	protected boolean canRecordAudio = DEFAULT_CANRECORDAUDIO;
	protected boolean canRecordVideo = DEFAULT_CANRECORDVIDEO;
	protected boolean canRecordData = DEFAULT_CANRECORDDATA;
	protected boolean shouldStartRecordingOnStartup = true;
	
	/**
	 * Holds the newest stream given to startStream or resetStream, set before the matching event
	 * is processed.
	 */
	protected AtomicReference<IMediaStream> startStream = new AtomicReference<IMediaStream>(null);

	public boolean debugDVRShutdown = false;

	/**
	 * Reads two values from MediaStreamBase.sinfo and decodes them with RTMPRequestAdapter, then
	 * requires two derived substrings in the result. A missing substring, or any exception on the
	 * way, is turned into a LicensingException, so construction either passes every check or
	 * fails.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		try
		{
			// decode package info
			String key = (String)MediaStreamBase.sinfo.get("");
			byte[] data = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String info = RTMPRequestAdapter.decodeWithServerKey(data, key);
			
			// check license info
			if (info.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lookupText(57 - 47, "")) + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(135))) < 0)
				throw new LicensingException(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(0)));

			if (info.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.lookupText(1123 / 249, "")) + "" + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(141))) < 0)
				throw new LicensingException(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(0)));
		}
		catch (Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Must be called once before events are queued, because run and addRecorderEvent use
	 * appInstance to reach the thread pool.
	 */
	public void init(String streamName, String recorderName, com.lanteza.wms.application.IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		this.streamName = streamName;
		// A name set through setRecordingName before init is kept; otherwise the recording takes
		// the source stream name.
		if (recordingStreamName == null)
			recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;

		// validate config exists
		validateConfig();
		
		// combine the dvrRecorder level properties and the app level dvr properties
		properties.putAll(dvrRecorderItem.getProperties());
		// Recorder-level properties are added first and application-level DVR properties second,
		// and the tunables below are read from this merged set.
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(String.format(JSON.lookupString("", 106 + 16), Base64.lookupText(39 + 115, ""), getContextStr(), properties));

		// Each read passes the current field value as the fallback, so the defaults declared above
		// apply when a property is absent.
		streamTimeout = properties.getPropertyInt(JSON.lookupString("", 44 + 126), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(JSON.lookupString("", 35 + 100), streamStartupTimeout);
		
		checkTimeoutInterval = properties.getPropertyInt(JSON.lookupString("", -61 - 37), checkTimeoutInterval);

		maxEventsPerRun = properties.getPropertyInt(Base64.lookupText(5 - 63, ""), maxEventsPerRun);
		maxEventCount = properties.getPropertyInt(Base64.lookupText(89 - 2, ""), maxEventCount);
		
		// Unlike the other tunables, this flag is read only from the application-level DVR
		// properties.
		debugDVRShutdown = appInstance.getDvrProperties().getPropertyBoolean(Base64.lookupText(8 + 11, ""), debugDVRShutdown);

		shouldStartRecordingOnStartup = properties.getPropertyBoolean(JSON.lookupString("", 51 * 39), shouldStartRecordingOnStartup);
		if (shouldStartRecordingOnStartup())
			startRecording();

		// Registration starts the onIdle callbacks that drive timeout checks; shutdown
		// unregisters.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	// kicks off recording 
	public IDvrStreamManager startRecording()
	{
		// A manager made for a different recording name is dropped so that a fresh one is built
		// for the current recordingStreamName.
		if (dvrManager != null)
		{
			if (!recordingStreamName.equals(dvrManager.getStreamBaseName()))
			{
				dvrManager = null;
			}
		}
		
		synchronized (lock)
		{
			if (dvrManager == null)
				createDvrManager();

			if (dvrManager != null)
			{
				if (dvrManager.isRecording())
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lookupText(814 / 198, ""), Base64.lookupText(57 - 50, ""), getContextStr()));
				else
					dvrManager.startRecording();
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.lookupString("", 17 * 21), JSON.lookupString("", 3 - -17), getContextStr()));
			}
		}
		// Returns null when no configured packetizer could provide a manager.
		return dvrManager;
	}
	
	// make sure we have a dvr store definition and a valid storage directory
	private final void validateConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(logClass);
		
		DvrApplicationContext dvrApplicationContext = appInstance.getDvrApplicationContext();

		String storeName = dvrApplicationContext.getStoreName();
		// Problems are only logged; init goes on even when the store or storage directory is
		// missing.
		if (StringUtils.isEmpty(storeName))
			logger.error(String.format(Base64.lookupText(788 / 200, ""), Base64.lookupText(100 + 112, ""), getContextStr()));
		else if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
			logger.error(String.format(Base64.lookupText(114 + 18, ""), Base64.lookupText(55 * 53, ""), getContextStr(), storeName));
	
		if (StringUtils.isEmpty(dvrApplicationContext.getStorageDir()))
			logger.error(String.format(Base64.lookupText(7 - -6, ""), JSON.lookupString("", 126 + 64), getContextStr()));
	}

	/**
	 * Splits the application's packetizer list, trims each entry and skips empty ones, so a list
	 * with stray separators or blanks still gives only real names.
	 */
	private final ArrayList<String> getPacketizerNames()
	{
		ArrayList<String> l = new ArrayList<String>();
		String livestreampacketizers = appInstance.getLiveStreamPacketizerList();
		if (livestreampacketizers != null)
		{
			livestreampacketizers = livestreampacketizers.replace("", "").replace("", "");
			String list[] = livestreampacketizers.split(JSON.lookupString("", 1123 / 222));
			for(int i=0; i<list.length; i++)
			{
		        String c = list[i].trim();
		        if (c.length() > 0)
		        {
		        	l.add(c);
		        }
			}			
		}
		return l;
	}

	protected IDvrStreamManager dvrManager;
	protected Object lock = new Object();
	
	// create a dvr manager from the configured live stream packetizers
	protected void createDvrManager()
	{
		// Nothing can be looked up until init has set the application and both stream names.
		if (appInstance == null || streamName == null || recordingStreamName == null)
			return;

		if (dvrManager != null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lookupText(16 + 121, ""), JSON.lookupString("", 618 / 128), getContextStr()));
			return;
		}
		
		// Taken here as well as in startRecording; Java monitors are reentrant, so the nested
		// entry from startRecording does not block.
		synchronized (lock)
		{
			try	
			{
			    MediaStreamMap mediaStreamMap = appInstance.getStreams();
			    LiveStreamPacketizerList liveStreamPacketizerList = appInstance.getVHost().getLiveStreamPacketizerList();
			    
			    ArrayList<String> packetizerNames = getPacketizerNames();
			    Iterator<String> iter = packetizerNames.iterator();
			    while(iter.hasNext())
			    {
			    	String packetizerName = iter.next();
			    	// Names with no packetizer definition on the virtual host are skipped.
			    	if (liveStreamPacketizerList.getLiveStreamPacketizerDef(packetizerName) == null)
						continue;

					IDvrStreamManager manager = null;
					// The stream map returns the packetizer for the recording name, not for the
					// source stream name.
					ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);
					
					if (liveStreamPacketizer instanceof IDvrStreamManager)
						manager = (IDvrStreamManager)liveStreamPacketizer;

					// The loop does not stop at the first match, so when several packetizers
					// implement IDvrStreamManager the last one in the list wins.
					if (manager != null)
						this.dvrManager = manager;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.lookupText(31 * 13, ""), e);
			}
		}
		
		if (dvrManager == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.lookupText(-26 - -48, ""), Base64.lookupText(-62 - 41, ""), getContextStr()));
		}
	}
	
	// processes queued events, rescheduling itself after maxEventsPerRun events
	public void run()
	{
		// Runs on a handler pool thread; isRunning ensures only one copy drains the queue at a
		// time, which keeps events in order.
		int eventsProcessed = 0;
		boolean scheduleRun = false;
		
		DvrRecorderEventHolder event = null;
		
		while (true)
		{
			if (event != null)
			{
				// inProcessEvent and eventProcessCount are only reported in the queue-full
				// warning.
				inProcessEvent = true;
				eventProcessCount++;
				
				try
				{
					switch(event.eventType)
					{
					case EVENT_PACKET:
						internalHandlePacket(event.stream, event.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(event.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(event.stream);
						break;
					default:
						break;
					}
				}
				catch(Exception e)
				{
					// A failing event is logged and skipped so the rest of the queue is still
					// processed.
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(JSON.lookupString("", 86 + 57), e);
				}
				
				inProcessEvent = false;
				
				eventsProcessed++;
			}

			long currentTC = System.currentTimeMillis();
			synchronized (runnerLock)
			{
				if (events.size() > 0)
				{
					// The check comes after a processed event, so a run handles maxEventsPerRun
					// plus one events before yielding; with the default 20 it breaks after the
					// 21st while more are queued.
					if (eventsProcessed > this.maxEventsPerRun)
					{
						// recorder is getting too many events, let other work run
						scheduleRun = true;
						// isRunning stays true here because the rescheduled run below takes over
						// the queue.
						break;
					}
					this.lastEventProcessTC = currentTC;
					event = events.remove(0);
				}
				else
				{
					// Cleared under the same lock that producers use, so a concurrently added
					// event either is seen here or starts a new runner.
					isRunning = false;
					break;
				}
			}
		}

		if (scheduleRun)
			this.appInstance.getVHost().getHandlerThreadPool().execute(this);
		
		return;
	}

	// queues an event and starts the runner if it is not running
	protected void addRecorderEvent(com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase.DvrRecorderEventHolder event)
	{
		// Decisions are made inside runnerLock, but the pool submission and logging happen outside
		// it so producers are not held up.
		boolean logLack = false;
		boolean addThread = false;
		
		int size = 0;
		synchronized (runnerLock)
		{
			size = events.size();
			// The event is dropped only when the queue already holds more than maxEventCount, so
			// it can reach maxEventCount plus one entries; zero or a negative value disables the
			// limit.
			if (maxEventCount > 0 && size > maxEventCount)
			{
				logLack = true;
			}
			else
			{
				events.add(event);
				maxEventCountErrors = 0;
			}
			
			// Set even when the event was dropped, which starts a runner to drain the existing
			// backlog.
			if (!isRunning)
			{
				isRunning = true;
				addThread = true;
			}
		}
			
		if (addThread)
			this.appInstance.getVHost().getHandlerThreadPool().execute(this);

		if (logLack)
		{
			int errorCount = 250;
			// Warns on the first drop and on every 250th after it (counts 0, 250, 500 ...) until
			// an accepted event resets the counter.
			if ((maxEventCountErrors%errorCount) == 0)
			{
				WMSLoggerFactory.getLogger(LiveStreamDvrRecorderBase.class).warn(JSON.lookupString("", 57 * 43) + maxEventCountErrors + Base64.lookupText(49 * 55, "") + size + Base64.lookupText(15 * 21, "") + lastEventProcessTC + JSON.lookupString("", 18 + 66) + eventProcessCount + JSON.lookupString("", 1340 / 232) + inProcessEvent);
			}
			maxEventCountErrors++;
		}
	}

	public IMediaStream getAndSetStartStream(com.lanteza.wms.stream.IMediaStream stream)
	{
		return startStream.getAndSet(stream);
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// Stamps the packet with wall-clock time at enqueue, before it waits in the queue.
		this.addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(packet, System.currentTimeMillis())));
	}

	public IMediaStream getStream()
	{
		return startStream.get();
	}

	public void startStream(IMediaStream stream)
	{
		// The stream is recorded at once, so getStream shows it even before internalStartStream
		// has run.
		startStream.getAndSet(stream);
		
		this.addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}
		
	public void resetStream(IMediaStream stream)
	{
		startStream.getAndSet(stream);

		this.addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}

	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);

	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalResetStream(IMediaStream stream);

	// builds a string with the current context for logging
	public String getContextStr()
	{
		// Joins application, instance and stream names, adding the recording name only when it
		// differs; any exception, such as one from a null recordingStreamName, returns whatever
		// was built so far.
		String contextStr = "";
		try
		{
			if (appInstance != null)
				contextStr = appInstance.getApplication().getName() + "" + appInstance.getName();
				
			contextStr = contextStr + "" + streamName;
			if (!recordingStreamName.equals(streamName))
				contextStr = contextStr + "" + recordingStreamName;
		}
		catch(Exception e){}
		return contextStr;
	}
	
	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void onIdle(long collectTime)
	{
		// skip collect if there last processed collect event is less than the allowed check interval
		if (lastCheckTime == -1 || collectTime - lastCheckTime >= checkTimeoutInterval)
		{
			lastCheckTime = collectTime;
			checkTimeout(collectTime);
		}
	}
	
	public void shutdown()
	{
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.lookupString("", 61 * 27), JSON.lookupString("", 47 + 29), getContextStr()));
		synchronized(timeoutLock)
		{
			// Cleared under timeoutLock so isActive readers see it together with the timeout
			// fields.
			isActive = false;
		}
		
		if (dvrManager != null)
		{
			// Recording stops before idle callbacks are unregistered; queued events are left in
			// place.
			dvrManager.stopRecording();
		}
			
		if (this.appInstance !=null)
			this.appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	public boolean isActive()
	{
		synchronized(timeoutLock)
		{ 
			return this.isActive;
		}
	}
	
	public void touch(long lastUpdate)
	{
		synchronized(timeoutLock)
		{
			this.lastStreamUpdate = lastUpdate;
		}
	}

	protected void checkTimeout(long currentTime)
	{
		boolean doTimeout = false;
		String timeoutStr = "";
		synchronized(timeoutLock)
		{
			// Until the first touch, the first check records a start time and later checks apply
			// streamStartupTimeout to it.
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = currentTime;
				}
				else
				{
					// Example: start recorded at 0, the default 60000 limit, a check at 60001
					// triggers removal and one at 60000 does not.
					if (currentTime - lastStreamStartTime > streamStartupTimeout)
					{
						doTimeout = true;
						if (debugDVRShutdown)
							timeoutStr = String.format(JSON.lookupString("", 80 + 116), currentTime, lastStreamStartTime, (currentTime -lastStreamStartTime), streamStartupTimeout);
					}
				}
			}
			else if (currentTime - lastStreamUpdate > streamTimeout)
			{
				doTimeout = true;
				if (debugDVRShutdown)
					timeoutStr = String.format(Base64.lookupText(24 + 101, ""), currentTime, lastStreamUpdate, (currentTime -lastStreamUpdate), streamTimeout);
			}
		}

		if (doTimeout)
		{
			if (debugDVRShutdown)
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.lookupText(-11 - -49, ""), JSON.lookupString("", -21 - -26), getContextStr(),hashCode(),timeoutStr));
			
			// Removal is done outside timeoutLock; the stream map call is left to tear the
			// recorder down.
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
		}
	}

	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	public int getDvrRecorderId()
	{
		return id;
	}
	
	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}

	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}
	
	public void setRecordAudio(boolean canRecord)
	{
		this.canRecordAudio = canRecord;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}
	
	public void setRecordVideo(boolean canRecord)
	{
		this.canRecordVideo = canRecord;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}
	
	public void setRecordData(boolean canRecord)
	{
		this.canRecordData = canRecord;
	}

	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}
	
	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}

	/**
	 * Only takes effect for the initial manager if called before init; later, startRecording
	 * compares it with the manager's base name and rebuilds when they differ.
	 */
	public void setRecordingName(String recordingName)
	{
		this.recordingStreamName = recordingName;
	}

	public String getRecordingName()
	{
		return recordingStreamName;
	}

	/**
	 * Reports false when no manager exists rather than failing.
	 */
	public boolean isRecording()
	{
		if (dvrManager == null)
			return false;
		
		return dvrManager.isRecording();
	}

	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;
		
		return dvrManager.isRecordingPaused();
	}

	/**
	 * True only when a manager exists and returns a store; pauseRecording and resumeRecording
	 * follow the same rule.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore store = null;
		if (dvrManager != null)
			store = dvrManager.stopRecording();

		return store != null;
	}

	public boolean pauseRecording()
	{
		IDvrStreamStore store = null;
		if (dvrManager != null)
			store = dvrManager.pauseRecording();

		return store != null;
	}

	public boolean resumeRecording()
	{
		IDvrStreamStore store = null;
		if (dvrManager != null)
			store = dvrManager.resumeRecording();

		return store != null;
	}

	/**
	 * This base always returns null.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return null;
	}
}
