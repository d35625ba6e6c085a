/*
 * Provides the shared machinery for live-stream packetizers: packet, start and reset calls are
 * queued as events and drained on the virtual host's handler thread pool by at most one runner at
 * a time, each event going to an abstract internal handler a subclass supplies. Separately,
 * idle-worker callbacks check whether the stream has stopped being touched and ask the
 * application's stream registry to remove this packetizer. init must run first, since it loads
 * timeouts and limits and registers for idle callbacks; shutdown unregisters. Caption-provider
 * setup and no-op repeater hooks are also kept here.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderFactory;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextProviderItem;
import com.lanteza.wms.timedtext.live.model.LiveTimedTextUtils;
import com.lanteza.wms.timedtext.live.model.TimedTextLiveContext;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{		
	/**
	 * Queued unit of work: type picks which internal handler run() calls; packet stays null for
	 * start and reset events, which use the two-argument constructor.
	 */
	class PacketizerEventHolder
	{
		int type = EVENT_PACKET;	
		IMediaStream stream = null;
		AMFPacket packet = null;
		
		public PacketizerEventHolder(int type, IMediaStream stream, AMFPacket packet)
		{
			this.type = type;
			this.stream = stream;
			this.packet = packet;
		}
		public PacketizerEventHolder(int type, IMediaStream stream)
		{
			this.type = type;
			this.stream = stream;
		}
	}
	
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;
	protected int streamTimeout = DEFAULT_STREAMTIMEOUT;
	protected int streamStartupTimeout = DEFAULT_STREAMTIMEOUT*2;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * Timestamps for checkTimeout, -1 meaning not yet set: lastStreamUpdate is written by touch,
	 * lastStreamStartTime on the first check before any touch.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();

	protected boolean isRepeater = false;	
	protected boolean isRepeaterEdge = false;
	
	/**
	 * FIFO queue and runner flag, both read and changed only under runnerLock; isRunning true
	 * means a run() task is scheduled or executing.
	 */
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	
	protected int id = -1;
	
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true;
	
	/**
	 * When more than this many events are waiting, new events are dropped and counted in
	 * maxEventCountErrors; zero or less disables the cap.
	 */
	protected int maxEventCount = 10000;
	protected int maxEventCountErrors = 0;
	protected long lastEventProcessTC = -1;
	protected long eventProcessCount = 0;	
	protected boolean inProcessEvent = false;	
	protected AtomicReference <IMediaStream> startStream = new AtomicReference<IMediaStream>(null);
	
	protected ILiveTimedTextProvider liveTimedTextProvider = null;

	protected String captionDefaultLanguages = Locale.getDefault().getISO3Language();
	protected String captionIngestType = Base64.regionMatches(23 * 19, "");
	protected boolean captionsEnabled = false;
	protected boolean captionUseStreamNameGroups = true;
	
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	public static final int MAXEVENTSPERRUN = 20; 
	public static final int DEFAULT_STREAMTIMEOUT = 40000;
	
	/**
	 * Stores identity, merges the item's properties and then the application instance's packetizer
	 * properties, reads timeouts and limits passing each current value as the default, and
	 * registers for idle callbacks that drive checkTimeout.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem) 
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		isRepeater = liveStreamPacketizerItem.isRepeater();
		
		properties.putAll(liveStreamPacketizerItem.getProperties());
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());
		
		streamTimeout = properties.getPropertyInt(JSON.subSequence("", 55 * 35), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.regionMatches(23 - -27, ""), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(JSON.subSequence("", 24 - 48),checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.regionMatches(-43 - 41, ""), maxEventsPerRun);
		maxEventCount = properties.getPropertyInt(Base64.regionMatches(14 + 79, ""), maxEventCount);
		
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
		
	}

	/**
	 * Drains events in FIFO order, logging any handler exception and moving on. After each event
	 * the queue is re-checked under runnerLock: empty clears isRunning and ends; past the per-run
	 * limit this pass ends and resubmits itself with isRunning still true, so no second runner
	 * starts. With the default 20, the test eventCount <= 20 still admits the 21st event, so one
	 * pass handles up to 21.
	 */
	@Override
	public void run()
	{
		int eventCount = 0;
		boolean doRunAgain = false;
		PacketizerEventHolder holder  = null;
		while(true)
		{
			if (holder != null)
			{
				// inProcessEvent and eventProcessCount only feed the queue-overflow warning.
				inProcessEvent = true;
				eventProcessCount++;
				
				try
				{
					
					switch (holder.type)
					{
						case EVENT_PACKET:
							this.internalHandlePacket(holder.stream, holder.packet);
							break;
						case EVENT_RESETSTREAM:
							this.internalResetStream(holder.stream);
							break;
						case EVENT_STARTSTREAM:
							this.internalStartStream(holder.stream);
							break;
					}

				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).error(Base64.regionMatches(37 * 17, ""), e);
				}
				
				inProcessEvent = false;
				eventCount++;
			}
			
			// make sure we don't flood the server with handler events if we hit a spike
			// we will setup another handler execute task and bail out to leave time for 
			// other content.
			long tc = System.currentTimeMillis();
			synchronized(runnerLock)
			{
				if (events.size() > 0)
				{
					if (eventCount <= maxEventsPerRun)
					{
						lastEventProcessTC = tc;
						holder = events.remove(0);
					}
					else
					{
						doRunAgain = true;
						break;
					}
				}
				else
				{
					isRunning = false;
					break;
				}
			}
		}
		
		// Resubmission happens after leaving runnerLock, so the pool call is never made while
		// holding it.
		if (doRunAgain)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
	}
	
	/**
	 * Adds the event unless the queue already holds more than maxEventCount entries; with the
	 * default 10000, at 10000 waiting it is still added, at 10001 it is dropped. A successful add
	 * resets the drop count. If no runner is active, one is marked running and submitted after the
	 * lock is released.
	 */
	protected void addPacketizerEvent(PacketizerEventHolder holder)
	{
		boolean doExecute = false;
		boolean doMaxEventCountWarning = false;
		int eventCount=0;
		synchronized(runnerLock)
		{			
			eventCount = events.size();
			if (maxEventCount > 0 && eventCount > maxEventCount)
				doMaxEventCountWarning = true;
			else
			{
				events.add(holder);
				maxEventCountErrors=0;
			}
			
			if (!isRunning)
			{
				isRunning = true;
				doExecute = true;
			}
		}
		
		if (doExecute)
			appInstance.getVHost().getHandlerThreadPool().execute(this);
		
		// A warning with queue size, last dequeue time, processed count and in-progress flag is
		// logged on the 1st, 251st, 501st drop and so on, since the test runs before the
		// increment.
		if (doMaxEventCountWarning)
		{
			if ((maxEventCountErrors%250) == 0)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerBase.class).warn(JSON.subSequence("", 42 + 65) + maxEventCountErrors + JSON.subSequence("", 466 / 73) + eventCount + JSON.subSequence("", 1618 / 248) + lastEventProcessTC + JSON.subSequence("", 51 * 39) + eventProcessCount + JSON.subSequence("", -42 - -47) + inProcessEvent);
			}
			maxEventCountErrors++;
		}
	}	
		
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket packet) 
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, packet));
	}

	/**
	 * Atomically stores the given stream and returns the previous one, null on the first call.
	 */
	@Override
	public IMediaStream getAndSetStartStream(IMediaStream stream)
	{
		return startStream.getAndSet(stream);
	}
	@Override
	public void startStream(IMediaStream stream) 
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}

	@Override
	public void resetStream(IMediaStream stream) 
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}

	@Override
	public IApplicationInstance getApplicationInstance() 
	{
		return appInstance;
	}

	/**
	 * Without an application instance this is the stream name, or empty when null; otherwise
	 * application name, instance name and stream name joined with no separator.
	 */
	public String getContextStr()
	{
		String contextStr = streamName == null ? "" : streamName;
		if (appInstance != null)
			contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		return contextStr;
	}
		
	@Override
	public WMSProperties getProperties() 
	{
		return properties;
	}
	
	/**
	 * Limits timeout checks to one per checkTimeoutInterval ms: with 250, calls at tc 1000 and
	 * 1100 check only at 1000; the first call always checks because lastCheckTime starts at -1.
	 */
	@Override
	public void onIdle(long tc) 
	{
		if (lastCheckTime == -1 || (tc-lastCheckTime)>=checkTimeoutInterval)
		{
			lastCheckTime = tc;
			checkTimeout(tc);
		}
	}
	
	@Override
	public void shutdown() 
	{
		synchronized (timeoutLock)
		{
			isActive = false;
		}
		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	@Override
	public boolean isActive()
	{
		boolean active = false;
		synchronized (timeoutLock)
		{
			active = isActive;
		}
		return active;
	}
	
	@Override
	public void touch(long tc)
	{
		synchronized (timeoutLock)
		{
			lastStreamUpdate = tc;
		}
	}
	
	/**
	 * Repeaters and repeater edges never time out here. Before any touch, the first check records
	 * a start time and removal follows once streamStartupTimeout (default 80000 ms) passes
	 * untouched; after a touch, removal follows when tc minus the last touch exceeds
	 * streamTimeout, e.g. 50001 - 10000 = 40001 > 40000. The removal call is made outside
	 * timeoutLock.
	 */
	protected void checkTimeout(long tc)
	{
		if (isRepeater)
			return;
		if (isRepeaterEdge)
			return;
		
		boolean doRemove = false;
		
		synchronized (timeoutLock)
		{
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = tc;
				else if ((tc-lastStreamStartTime)>streamStartupTimeout)
					doRemove = true;
			}
			else
			{
				if ((tc-lastStreamUpdate)>streamTimeout)
					doRemove = true;
			}
		}

		if (doRemove)
		{
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}
	public int getStreamTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamTimeout;
		}
	}
	public void setStreamTimeout(int streamTimeout)
	{
		synchronized (timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}
	public int getStreamStartupTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamStartupTimeout;
		}
	}
	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized (timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}
	
	/**
	 * Repeater hooks: this base reports no repeater items and -1 as the last sequence.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> items, long timecode)
	{	
		return;
	}

	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> items, long vtc)
	{	
		return;
	}
	
	@Override
	public long getRepeaterLastSeqence() 
	{
		return -1;
	}

	@Override
	public int getLiveStreamPacketizerId() 
	{
		return id;
	}

	@Override
	public void setLiveStreamPacketizerId(int id) 
	{
		this.id = id;
	}

	@Override
	public boolean isRepeaterEdge() 
	{
		return isRepeaterEdge;
	}

	@Override
	public void setRepeaterEdge(boolean isRepeaterEdge) 
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}

	@Override
	public boolean isPacketizeAudio() {
		return packetizeAudio;
	}

	@Override
	public void setPacketizeAudio(boolean packetize) {
		this.packetizeAudio = packetize;
	}

	@Override
	public boolean isPacketizeVideo() {
		return packetizeVideo;
	}

	@Override
	public void setPacketizeVideo(boolean packetize) {
		this.packetizeVideo = packetize;
	}

	@Override
	public boolean isPacketizeData() {
		return packetizeData;
	}

	@Override
	public void setPacketizeData(boolean packetize) {
		this.packetizeData = packetize;
	}

	/**
	 * Handlers run() calls on a pool thread, one event at a time per packetizer.
	 */
	public abstract void internalHandlePacket(IMediaStream stream, AMFPacket packet);
	public abstract void internalStartStream(IMediaStream stream);
	public abstract void internalResetStream(IMediaStream stream);
	
	public int getMaxEventCount() {
		return maxEventCount;
	}

	public void setMaxEventCount(int maxEventCount) {
		this.maxEventCount = maxEventCount;
	}

	public ILiveTimedTextProvider getCaptionProvider()
	{
		return liveTimedTextProvider;
	}

	/**
	 * Ingest types and languages start from the field defaults; with stream-name groups on and a
	 * text rendition with properties for the name, its ingest-type property and language replace
	 * them. A provider is created only when a provider item is found and the languages parse
	 * non-empty; otherwise a warning is logged and liveTimedTextProvider is left unchanged.
	 */
	protected void initLiveCaptionIngestor(String name, IApplicationInstance appInstance)
	{
		String timedTextIngestTypes = captionIngestType;
		String timedTextLangDefaults = captionDefaultLanguages;
		
		if (captionUseStreamNameGroups)
		{
			MediaListRendition mediaListRendition = LiveTimedTextUtils.getTextStreamRendition(appInstance, name);
			if (mediaListRendition != null)
			{
				WMSProperties props = mediaListRendition.getProperties();
				if (props != null)
				{
					timedTextIngestTypes = props.getPropertyStr(JSON.subSequence("", 3 * 25),timedTextIngestTypes);
					timedTextLangDefaults = mediaListRendition.getLanguage();
				}
			}
		}
		
		LiveTimedTextProviderItem providerItem = LiveTimedTextUtils.determineLiveCaptionProvider(appInstance, name, timedTextIngestTypes, captionUseStreamNameGroups);
		if (providerItem != null)
		{
			ArrayList<String> expectedLanguages = MediaListRendition.parseCommaSeparatedLanguages(timedTextLangDefaults);
			if (expectedLanguages != null && !expectedLanguages.isEmpty())
			{
				liveTimedTextProvider = LiveTimedTextProviderFactory.createInstance(new TimedTextLiveContext(appInstance, name), providerItem);
				liveTimedTextProvider.setExpectedLanguages(expectedLanguages);
			}
			else
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.regionMatches(100 - 21, "")
						,JSON.subSequence("", 11 * 39), appInstance.getContextStr()
						,timedTextIngestTypes
						));
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.regionMatches(803 / 121, "")
				,Base64.regionMatches(1259 / 230, ""), appInstance.getContextStr()
				,timedTextIngestTypes
				));
		}
	}

	/**
	 * True as soon as any configured module's base class equals a fixed class name; false when
	 * none matches or the module list is empty.
	 */
	protected boolean isCEA608IngestModuleInstalled()
	{
		for(ModuleItem moduleItem : (Collection<ModuleItem>)appInstance.getModuleList().getModuleItems().values())
		{
			if (Base64.regionMatches(499 / 106, "").equals(moduleItem.getBaseClass()))
				return true;
		}
		
		return false;
	}
}
