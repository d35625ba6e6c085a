/*
 * Keeps the state of one client connection of the media server and the operations the server runs
 * on it. Incoming request buffers are queued under the worker's monitor and drained by a
 * ClientWorker that runs on the vhost thread pool. Outgoing messages are queued as
 * ResponseFunction objects on respFunctions, and a sender claims the single send slot with
 * canSendData and frees it with doneSendData. Each play stream gets a triple of response AMF
 * channels in respAMFObjs, starting at slot 5; closeOpenStream later closes streams, queues their
 * status messages and fires unpublish and stop notifications. Accept, reject and redirect calls
 * record how the connect request is answered, and limits such as the ping timeout fall back from
 * application instance to vhost to built-in defaults. shutdownClientInternal stops the worker
 * first, then releases media caster subscriptions, the RTP stream, open streams and shared
 * objects, and detaches from the application instance.
 */
package com.lanteza.wms.client;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class Client implements IClient
{
	/**
	 * Step by which the byte-received confirmation threshold grows: nextConfirmBytesReceived
	 * starts at this value and incrementNextConfirmBytesReceived adds it again, so the thresholds
	 * run 625500, 1251000, 1876500 and so on.
	 */
	public final static int CONFIRM_BYTESRECEIVED = 625500;
    /**
     * Fallback for getValidationFrequency, used only when neither an application instance nor a
     * vhost is set.
     */
    public final static int VALIDATIONFREQUENCY = 8000;
    /**
     * Fallback for getMaximumPendingWriteBytes when neither an application instance nor a vhost is
     * set.
     */
    public final static int MAXIMUMPENDINGWRITEBYTES = 0;
	/**
	 * Fallback read limit of 524288 bytes (512 times 1024), returned by getMaximumPendingReadBytes
	 * only when no application instance or vhost is attached.
	 */
	public final static int MAXIMUMPENDINGREADBYTES = 512 * 1024;
    public final static int MAXIMUMSETBUFFERTIME = 0;
	/**
	 * Initial value of sendChunkSize, which stays in effect until setSendChunkSize changes it.
	 */
	public final static int SMALLCHUNKSIZE = 512;
	public final static int LARGECHUNKSIZE = 4096;
	
	/**
	 * Bookkeeping for one subscribed stream name. Each successful fcSubscribe adds one acquired
	 * caster stream item and increments count. Each fcUnSubscribe decrements count and releases
	 * the oldest item. fcUnSubscribeAll releases every item at once.
	 */
	class FCSubscribeHolder
	{
		String streamName = null;
		String mediaCasterName = null;
		/**
		 * Net number of subscribe calls minus unsubscribe calls for this name. It is decremented
		 * even when items is already empty, so it can go below zero.
		 */
		int count = 0;
		/**
		 * Acquired caster stream items in acquisition order. Each one must later be released under
		 * the caster map's write lock, either singly by fcUnSubscribe or all together by
		 * fcUnSubscribeAll.
		 */
		List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>(); 
	}
	
	private String flashVer = JSON.subSequence("", 3 - -47);
    private int responseIndex = 0;
	private int lastRequestType = 0;
	private java.util.List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
	private java.util.List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();
	private Object sendLock = new Object();
	private boolean sendInProgress = false;
	private IVHost vhost = null;
	private boolean acceptConnectionFlag = true;
	private AMFData acceptConnectionObj = null;
	private AMFDataObj acceptConnectionExObj = null;
	private boolean acceptConnectionExIsRedirect = false;
	private String acceptConnectionDescription = null;
	private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();
	private String streamType = Base64.regionMatches(730 / 207, "");
	private String ip = JSON.subSequence("", 205 / 47);
	private long connectTime = 0;
    private long pingRoundTripTime = 0;
    /**
     * These three fields and flashMediaLiveEncoderState and liveRepeaterState below cache a
     * tri-state answer: 0 means not yet computed, a positive value means yes and a negative value
     * means no.
     */
    private int flashVersionH264Capable = 0;
    private int flashVersion90115Capable = 0;
    private int flashVersion10Capable = 0;
    private int flashMediaLiveEncoderState = 0;
    private int liveRepeaterState = 0;
    private int handshake;
	private int debugDumpData = 0;
	/**
	 * Bytes of an incomplete incoming message kept for the next read. leftOverMissing and
	 * leftOverCID go with it, and clearLeftOverData resets all three together.
	 */
	private byte[] leftOverData = null;
	private int leftOverMissing = 0;
	private int leftOverCID = -1;
	/**
	 * Request-side AMF channel slots, pre-filled by the constructor with nulls for indexes 0 to 4
	 * and handed out live by getReqAMFObjs.
	 */
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Incoming chunk size, starting at 128 until setReceiveChunkSize replaces it.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = SMALLCHUNKSIZE;
	/**
	 * Partially read request functions keyed by channel id. setPartialFunctions merges into this
	 * map rather than replacing it.
	 */
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private ResponseStreams respStreams = new ResponseStreams();
	/**
	 * Response AMF channel slots. Indexes 0 to 4 are fixed (only 3 and 4 are filled by the
	 * constructor), and from index 5 onward each play stream owns three consecutive slots: data,
	 * audio, video. The size is always 5 plus a multiple of 3, and freed triples are set to null
	 * rather than removed so that other streams' indexes stay valid.
	 */
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * Maps a play stream to the first index of its triple in respAMFObjs. An absent entry means
	 * the stream has no response channels.
	 */
	private Map<IMediaStream, Integer> respAFMIndexes = new HashMap<IMediaStream, Integer>();
	/**
	 * Default AMF object, kept in step with objectEncoding by setObjectEncoding.
	 */
	private AMFObj defaultAMFObj = new AMFObj(5, 0);
	private byte lastHandshakeByte = 0;
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
    /**
     * Snapshot of totalIOPerformance taken at the previous addIOPerformance call.
     * lastTotalIOCounter2 plays the same role for addIOPerformance2, so the two callers track
     * their deltas independently.
     */
    private IOPerformanceCounter lastTotalIOCounter = null;
    private IOPerformanceCounter lastTotalIOCounter2 = null;
    private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
    /**
     * Byte count at which the next receive confirmation is due. It advances in steps of
     * CONFIRM_BYTESRECEIVED.
     */
    private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
	private IApplicationInstance appInstance = null;
	private long touchTime = 0;
	private Object touchLock = new Object();
	private boolean connected = false;
	/**
	 * Queue of pending incoming request buffers. Every access synchronizes on worker, which also
	 * guards the worker's running flag, so queueing and starting the worker happen together.
	 */
	private List<RequestData> requestData = null;
	/**
	 * Consumes requestData on a vhost pool thread. It is started by addRequestData and stopped by
	 * stopWorker.
	 */
	private ClientWorker worker = new ClientWorker(this);
	private int clientId = -1;
	private WMSProperties properties = new WMSProperties();
    private int lastStreamId = 0;
    private ClientCallResults callResults = new ClientCallResults();
	private ClientPingResults pingResults = new ClientPingResults();
	private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
	private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
    private FastPlaySettings fastPlaySettings = null;
	private boolean validatingConnection = false;
    private long lastValidateTime = 0;
	private boolean shutdownFlag = false;
	private ConnectionHolder connectionHolder = new ConnectionHolder(this);
    private ElapsedTimer elapsedTimer = new ElapsedTimer();
	private int bufferTime = 0;
	private String queryStr = "";
	private String referrer = "";
	private String pageUrl = "";
	private String uri = "";
	private int protocol = 1;
	private boolean ssl = false;
	private boolean encrypted = false;
	private HostPort serverHostPort = null;
	private boolean immediateIdle = false;
	private Object immediateIdleLock = new Object();
    private IoSession ioSession = null;
    private int idleFrequency = 500;
    private String streamVideoSampleAccess = "";
    private String streamAudioSampleAccess = "";
    private String streamReadAccess = "";
    private String streamWriteAccess = "";
    private String sharedObjectReadAccess = "";
    private String sharedObjectWriteAccess = "";
    private ClientWriteListener writeListener = new ClientWriteListener(this);
    private long timebase = 0;
    private int waitingForIOCount = 0;
    private Object ioWaitLock = new Object();
    /**
     * Time at which the current non-zero I/O wait was first seen by isWaitingForIO, or -1 when
     * unknown. incWaitingForIOCount and decWaitingForIOCount reset it.
     */
    private long waitingSince = -1;
    private String repeaterOriginUrl = null;
    private int objectEncoding = 0;
	/**
	 * Held in an AtomicReference so that getRTPStream and setRTPStream can be used from different
	 * threads without taking a lock.
	 */
	private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>(null);
	private IRTMPEncrypt rtmpEncryptHandlerIn = null;
	private IRTMPEncrypt rtmpEncryptHandlerOut = null;
    private long lastPingWriteId = -1;
    private String liveStreamPacketizerList = null;
    private String liveStreamTranscoderList = null;
    private int liveRepeaterCapabilities = 0;
    private Object fcSubscribeLock = new Object();
    /**
     * Created lazily on the first successful fcSubscribe and guarded by fcSubscribeLock. It stays
     * null until then.
     */
    private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;
    private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();
    private boolean validateFMLEConnections = true;
    
    private long lastReqChunkCounter = 0;
    private Object requestLock = new Object();
    /**
     * Created lazily by getRequestPending.
     */
    private Map<Long, RequestRTMPTHolder> requestPending = null;
	/**
	 * Sequence counter with a starting value of 1, read and written only through its getter and
	 * setter.
	 */
	private long requestRTMPTSequence = 1;
	private WOWZSession wowzSession = null;
	private boolean sendCloseOnRejectConnection = true; 
	
	/**
	 * Records the connect time used as the base of ping ids and timeouts, takes the idle frequency
	 * from the vhost, and lays out the fixed AMF channel slots.
	 */
	public Client(IVHost vhost, int clientId)
	{
		this.vhost = vhost;
		this.clientId = clientId;
		this.requestData = new ArrayList<RequestData>();
		connectTime = System.currentTimeMillis();
        idleFrequency = vhost.getClientIdleFrequency();
        connectionHolder.setConnectionType(0);
		// Five iterations (indexes 0 to 4), so both slot lists start with size 5.
		// addStreamResponseObjs depends on this, because it begins scanning for stream triples at
		// index 5.
		for(int i=0; i<=4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		
		// Only the response slots 3 and 4 get objects here, created with the object encoding in
		// effect at construction. The other fixed slots stay null.
		respAMFObjs.set(3, new AMFObj(3, this.objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, this.objectEncoding));
	}
	
	/**
	 * Moves the client to another vhost and refreshes the idle frequency from it. Other
	 * vhost-derived state is left unchanged.
	 */
	public void reparentClient(IVHost vhost)
	{
		this.vhost = vhost;
        idleFrequency = vhost.getClientIdleFrequency();
	}
	
	/**
	 * Stores the application instance before handing the client to it, so that initClient can
	 * already see getAppInstance. The cast means the instance must be an ApplicationInstance.
	 */
	@NoMBean
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		((ApplicationInstance)appInstance).initClient(this);
	}

	public int getClientId()
	{
		return clientId;
	}
	
	/**
	 * Stops the request worker. If the worker is flagged running but has no thread, it is queued
	 * but not yet executing, so clearing the flag is enough. Otherwise the method polls the flag
	 * every 100 ms.
	 */
	private final void stopWorker()
	{
		if (worker == null)
			return;
		
		boolean cleared = false;
		
		synchronized(worker)
		{
            boolean running = worker.isRunning();
			Thread thread = worker.getThread();
			// Checked and cleared under the worker's monitor so that addRequestData cannot restart
			// the worker between the check and the reset.
			if (running != false && thread == null)
			{
				cleared = true;
				WMSLoggerFactory.getLogger(Client.class).debug(Base64.regionMatches(59 * 47, "")+getClientId());
				worker.setRunning(false);
			}
		}
		
		// After more than 100 polls (about ten seconds) the method logs the worker thread's stack,
		// interrupts it and stops waiting, whether or not the worker has actually stopped.
		if (!cleared)
		{
			int count = 0;
			while(worker.isRunning())
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(Client.class).error(JSON.subSequence("", 1253 / 181), e);
				}
				
				count++;
				if (count > 100)
				{
					Thread thread = worker.getThread();
					if (thread != null)
					{
						WMSLoggerFactory.getLogger(Client.class).debug(JSON.subSequence("", 490 / 74)+getClientId());
						StackTraceElement[] traceElements = thread.getStackTrace();
						
						if (traceElements != null)
						{
							for(int i=0; i<traceElements.length; i++)
							{
								WMSLoggerFactory.getLogger(Client.class).debug(JSON.subSequence("", 683 / 103)+traceElements[i].getClassName()+""+traceElements[i].getMethodName()+JSON.subSequence("", 61 - 52)+traceElements[i].getLineNumber());
							}
						}
						
						try
						{ 
							// Interruption is only a request to the thread. The loop breaks right
							// afterward without checking whether the worker stopped.
							thread.interrupt();
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches(1190 / 210, ""), e);
						}
					}
					else
						WMSLoggerFactory.getLogger(Client.class).debug(JSON.subSequence("", 1203 / 232)+getClientId());
					break;
				}
			}
		}
	}
	
	@NoMBean
	public int getRequestDataSize()
	{
		int ret = 0;
		synchronized(worker)
		{
			ret = requestData.size();
		}
		return ret;
	}
	
	
	@NoMBean
	public void addRequestData(ByteBuffer data, int con, int queueSize, List objs)
	{
		synchronized(worker)
		{
			RequestData d = new RequestData(data, con, queueSize, objs);
			requestData.add(d);
			if (!worker.isRunning())
			{
				ThreadPool threadPool = vhost.getThreadPool();
				worker.setRunning(true);
				threadPool.execute(worker);
			}
		}
	}
	
	@NoMBean
	public RequestData getNextRequestData()
	{
	 	RequestData rd = null;
	 	synchronized(worker)
		{
			if (requestData.size() > 0)
				rd = requestData.remove(0);
		}
	 	return rd;
	}
	
	@NoMBean
	public List getRespAMFObjs()
	{
		return respAMFObjs;
	}
	
	@NoMBean
	public int getRespAFMIndex(IMediaStream stream)
	{
		int ret = -1;
		try
		{
			Integer val = respAFMIndexes.get(stream);
			if (val != null)
				ret = val.intValue();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.subSequence("", -37 - 31), e);
		}
		return ret;
	}
	
	@NoMBean
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
		AMFObj ret = null;
		try
		{
			int i = getRespAFMIndex(stream);
			if (i >= 0)
				ret = respAMFObjs.get(i + 1);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.subSequence("", 1056 / 234), e);
		}
		return ret;
	}
	
	@NoMBean
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
		AMFObj ret = null;
		try
		{
			int i = getRespAFMIndex(stream);
			if (i >= 0)
				ret = respAMFObjs.get(i + 2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.subSequence("", 47 * 15), e);
		}
		return ret;
	}
	
	@NoMBean
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
		AMFObj ret = null;
		try
		{
			int i = getRespAFMIndex(stream);
			if (i >= 0)
				ret = respAMFObjs.get(i + 0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches(29 + 31, ""), e);
		}
		return ret;
	}
	
	public String getFlashVer()
	{
		return flashVer;
	}
	
	public void setFlashVer(String flashVer)
	{
		this.flashVer = flashVer;
	}
	
	@NoMBean
	public int getHandshake()
	{
		return handshake;
	}
	
	@NoMBean
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}
	
	@NoMBean
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}
	
	@NoMBean
	public void setRespFunctions(ResponseFunctions respFunctions)
	{
		this.respFunctions = respFunctions;
	}
	
	@NoMBean
	public int getDebugDumpData()
	{
		return debugDumpData;
	}
	
	@NoMBean
	public void setDebugDumpData(int debugDumpData)
	{
		this.debugDumpData = debugDumpData;
	}
	
	@NoMBean
	public byte getLastHandshakeByte()
	{
		return lastHandshakeByte;
	}
	
	@NoMBean
	public void setLastHandshakeByte(byte lastHandshakeByte)
	{
		this.lastHandshakeByte = lastHandshakeByte;
	}
	
	@NoMBean
	public int getResponseIndex()
	{
		return responseIndex;
	}
	
	@NoMBean
	public int incResponseIndex()
	{
		int ret = responseIndex;
		responseIndex++;
		return ret;
	}
	
	@NoMBean
	public void resetResponseIndex()
	{
		responseIndex = 0;
	}
	
	@NoMBean
	public void setResponseIndex(int responseIndex)
	{
		this.responseIndex = responseIndex;
	}
	
	@NoMBean
	public int getLastRequestType()
	{
		return lastRequestType;
	}
	
	@NoMBean
	public void setLastRequestType(int lastRequestType)
	{
		this.lastRequestType = lastRequestType;
	}
	
	@NoMBean
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter inPerfCounter)
	{
		IOPerformanceCounter totalPerf = totalIOPerformance.clone();
		inPerfCounter.addDifference(totalPerf, lastTotalIOCounter);
		lastTotalIOCounter = totalPerf;
		return totalIOPerformance;
	}
	
	@NoMBean
	public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter inPerfCounter)
	{
		IOPerformanceCounter totalPerf = totalIOPerformance.clone();
		inPerfCounter.addDifference(totalPerf, lastTotalIOCounter2);
		lastTotalIOCounter2 = totalPerf;
		return totalIOPerformance;
	}
	
	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}
	
	@NoMBean
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformance;
	}
	
	@NoMBean
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}
	
	@NoMBean
	public long incrementTotalInBytes(long inBytes)
	{
		return totalIOPerformance.incrementMessagesIn(inBytes);
	}
	
	@NoMBean
	public long incrementTotalOutBytes(long outBytes)
	{
		return totalIOPerformance.incrementMessagesOut(outBytes);
	}
	
	@NoMBean
	public long incrementMediaOutBytes(long outBytes, long outTime)
	{
		return mediaIOPerformance.incrementMessagesOut(outBytes, outTime);
	}
	
	@NoMBean
	public long incrementMediaLossBytes(long lossBytes, long lossTime)
	{
		return mediaIOPerformance.incrementMessagesLoss(lossBytes, lossTime);
	}
	
	@NoMBean
	public long incrementTotalLossBytes(long lossBytes, long lossTime)
	{
		return totalIOPerformance.incrementMessagesLoss(lossBytes, lossTime);
	}
	
	@NoMBean
	public long incrementMediaInBytes(long inBytes)
	{
		return mediaIOPerformance.incrementMessagesIn(inBytes);
	}
	
	@NoMBean
	public long getNextConfirmBytesReceived()
	{
		return nextConfirmBytesReceived;
	}
	
	@NoMBean
	public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
	{
		this.nextConfirmBytesReceived = nextConfirmBytesReceived;
	}
	
	@NoMBean
	public long incrementNextConfirmBytesReceived()
	{
		nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
		return nextConfirmBytesReceived;
	}
	
	@NoMBean
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	@NoMBean
	public IApplication getApplication()
	{
		return appInstance.getApplication();
	}
	
	@NoMBean
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	/**
	 * Gives a play stream three response channels. It reuses the first freed triple found from
	 * index 5 onward, or appends three slots. A stream that already has channels is left alone.
	 */
	private final void addStreamResponseObjs(IMediaStream stream)
	{
		if (respAFMIndexes.containsKey(stream))
			return;
		
		boolean foundEmpty = false;
		int i;
		// The scan visits 5, 8, 11 and so on while a whole triple fits. With the initial size 5 no
		// slot is visited, and the loop ends with i equal to the list size, so the appended triple
		// starts exactly at i. For example, at size 11 with slot 5 freed, i stops at 5 and that
		// triple is reused.
		for (i=5; i<=respAMFObjs.size() - 3; i+=3)
		{
			if (respAMFObjs.get(i) == null)
			{
				foundEmpty = true;
				break;
			}
		}
		
		// Three nulls are appended first so that the set calls below have slots to fill.
		if (!foundEmpty)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}
		
		respAFMIndexes.put(stream, new Integer(i));
		respAMFObjs.set(i, new AMFObj(i, objectEncoding));
		respAMFObjs.set(i+1, new AMFObj(i+1, objectEncoding));
		respAMFObjs.set(i+2, new AMFObj(i+2, objectEncoding));
	}
	
	/**
	 * Nulls the stream's triple instead of removing it, because removal would shift every later
	 * stream's stored index.
	 */
	private final void removeStreamResponseObjs(IMediaStream stream)
	{
		try
		{
			int i = getRespAFMIndex(stream);
			if (i >= 0)
			{
				respAMFObjs.set(i, null);
				respAMFObjs.set(i+1, null);
				respAMFObjs.set(i+2, null);
			}
			
			respAFMIndexes.remove(stream);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.subSequence("", 185 / 42), e);
		}
	}
	
	public int getPlayStreamCount()
	{
		int ret = 0;
		synchronized(playStreams)
		{
			ret = playStreams.size();	
		}
		return ret;
	}
	
	public int getPublishStreamCount()
	{
		int ret = 0;
		synchronized(publishStreams)
		{
			ret = publishStreams.size();
		}
		return ret;
	}
	
	@NoMBean
	public void addPlayStreams(IMediaStream stream)
	{
		synchronized(playStreams)
		{
			playStreams.add(stream);
			addStreamResponseObjs(stream);
		}
	}
	
	@NoMBean
	public void getStreamSendDirectMessages()
	{
		synchronized(publishStreams)
		{
			if (publishStreams.size() > 0)
			{
				Iterator<IMediaStream> itr = publishStreams.iterator();
				while (itr.hasNext()) 
				{
					MediaStream stream = (MediaStream)itr.next();
					stream.processSendDirectMessages();
				}
			}
		}
	}
	
	@NoMBean
	public int getPlayResponse()
	{
		synchronized(playStreams)
		{
			if (playStreams.size() > 0)
			{
				Iterator<IMediaStream> itr = playStreams.iterator();
				while (itr.hasNext()) 
				{
					IMediaStream stream = itr.next();
					IMediaStreamPlay player = stream.getPlayer();
					boolean ret = false;
					
					if (player != null)
						ret = player.play();
					
					if (ret)
						respStreams.addStreamResponse(stream);
				}
			}
		}
		
		return 0;
	}
	
	@NoMBean
	public void removePlayStreams(IMediaStream stream)
	{
		try
		{
			synchronized(playStreams)
			{
				int i = playStreams.indexOf(stream);
				if (i >= 0)
					playStreams.remove(i);
				
				removeStreamResponseObjs(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(JSON.subSequence("", 19 * 15), e);
		}
	}
	
	@NoMBean
	public List getPlayStreams()
	{
		return playStreams;
	}
	
	@NoMBean
	public void addPublishStreams(IMediaStream stream)
	{
		synchronized(publishStreams)
		{
			publishStreams.add(stream);
		}
	}
	
	@NoMBean
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			synchronized(publishStreams)
			{
				publishStreams.remove(stream);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches(59 * 41, ""), e);
		}
	}
	
	@NoMBean
	public List getPublishStreams()
	{
		return publishStreams;
	}
	
	@NoMBean
	public ResponseStreams getRespStreams()
	{
		return respStreams;
	}
	
	@NoMBean
	public void setRespStreams(ResponseStreams respStreams)
	{
		this.respStreams = respStreams;
	}
	
	@NoMBean
	public java.util.Map getPartialFunctions()
	{
		return partialFunctions;
	}
	
	@NoMBean
	public void setPartialFunctions(java.util.Map partialFunctions)
	{
		this.partialFunctions.putAll(partialFunctions);
	}
	
	@NoMBean
	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}
	
	@NoMBean
	public void addPartialFunction(java.lang.Integer cid, RequestFunction requestFunction)
	{
		partialFunctions.put(cid, requestFunction);
	}
	
	/**
	 * Shuts the RTP stream down while holding its stream lock, then clears the reference so that a
	 * repeated call does nothing.
	 */
	private final void shutdownRTPStream()
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			synchronized(rtpStream.getStreamLock())
			{
				rtpStream.shutdown(new RTPRequestStatus());
			}
			setRTPStream(null);
		}
	}
	
	/**
	 * Tears the client down in a fixed order. The worker stops first so no more requests are
	 * processed while subscriptions, the RTP stream, open streams and shared objects are released.
	 * The application instance is notified only after that, and ioSession is nulled last, after
	 * its write listeners are cleared.
	 */
	public void shutdownClientInternal()
	{
		this.stopWorker();
		this.fcUnSubscribeAll();
		shutdownRTPStream();
		removeOpenStreams();
		WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.regionMatches(772 / 132, ""), "", 200, getClientId()+"");
		removeFromSharedObjects();
		if (appInstance != null)
			appInstance.shutdownClient(this);
		connected = false;
		respFunctions.clear();
		// The listeners are cleared before the reference is dropped, so that the session does not
		// keep calling back into this client.
		if(ioSession != null)
			ioSession.clearWriteListeners();
		ioSession = null;
	}
	
	/**
	 * Does not tear anything down itself. It queues a ResponseFunction with an empty byte payload
	 * for the sending path.
	 */
	public void shutdownClient()
	{
		byte[] pktData = new byte[]{};
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.addBytes(pktData);
		getRespFunctions().add(respFunction);
	}
	
	@NoMBean
	public void touch()
	{
		synchronized(touchLock)
		{
			touchTime = System.currentTimeMillis();
		}
	}
	
	@NoMBean
	public long getTouch()
	{
		long ret = 0;
		synchronized(touchLock)
		{
			ret = touchTime; 
		}
		return ret;
	}
	
	@NoMBean
	public void setIsConnected(boolean connected)
	{
		this.connected = connected;
	}
	
	public boolean isConnected()
	{
		return connected;
	}
	
	/**
	 * Frees the send slot claimed by canSendData.
	 */
	public void doneSendData()
	{
		synchronized(sendLock)
		{
			sendInProgress = false;
		}
	}
	
	/**
	 * Test-and-set under sendLock: only one caller gets true until doneSendData runs, so at most
	 * one send is in progress at a time.
	 */
	public boolean canSendData()
	{
		boolean ret = false;
		synchronized(sendLock)
		{
			if (!sendInProgress)
			{
				sendInProgress = true;
				ret = true;
			}
		}
		return ret;
	}
	
	@NoMBean
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}
	
	@NoMBean
	public int getLeftOverMissing()
	{
		return leftOverMissing;
	}
	
	@NoMBean
	public int getLeftOverCID()
	{
		return leftOverCID;
	}
	
	@NoMBean
	public void setLeftOverCID(int leftOverCid)
	{
		this.leftOverCID = leftOverCid;
	}
	
	@NoMBean
	public void setLeftOverData(byte[] data, int startPos, int prevPosLeft)
	{
		setLeftOverData(data, startPos, prevPosLeft, 0);
	}
	
	@NoMBean
	public void setLeftOverData(byte[] data, int startPos, int prevPosLeft, int leftOverMissing)
	{
		if (data != null)
		{
			leftOverData = new byte[prevPosLeft];
			System.arraycopy(data, startPos, leftOverData, 0, prevPosLeft);
		}
		this.leftOverMissing = leftOverMissing;
	}
	
	@NoMBean
	public void setLeftOverData(byte[] data, int startPos, int prevPosLeft, int leftOverMissing, int leftoverCID)
	{
		if (data != null)
		{
			leftOverData = new byte[prevPosLeft];
			System.arraycopy(data, startPos, leftOverData, 0, prevPosLeft);
		}
		this.leftOverMissing = leftOverMissing;
		this.leftOverCID = leftoverCID;
	}
	
	@NoMBean
	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverMissing = 0;
		leftOverCID = -1;
	}
	
	@NoMBean
	public boolean isLeftOverData()
	{
		return ((leftOverData != null) || (leftOverCID >= 0));
	}
	
	@NoMBean
	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}
	
	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}
	
	@NoMBean
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}
	
	public int getSendChunkSize()
	{
		return sendChunkSize;
	}
	
	@NoMBean
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}
	
	@NoMBean
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	
	public boolean isAcceptConnection()
	{
		return acceptConnectionFlag;
	}
	
	@NoMBean
	public void setAcceptConnection(boolean acceptConnection)
	{
		acceptConnectionFlag = acceptConnection;
	}
	
	@NoMBean
	public void acceptConnection()
	{
		acceptConnection((AMFData)null);
	}
	
	@NoMBean
	public void acceptConnection(String name)
	{
		acceptConnection(new AMFDataItem(name));
	}
	
	@NoMBean
	public void acceptConnection(AMFData obj)
	{
		acceptConnectionFlag = true;
		acceptConnectionObj = obj;
	}
	
	@NoMBean
	public void rejectConnection()
	{
		rejectConnection(null, (AMFData)null);
	}
	
	@NoMBean
	public void rejectConnection(String name)
	{
		rejectConnection(null, new AMFDataItem(name));
	}
	
	@NoMBean
	public void rejectConnection(AMFData obj)
	{
		rejectConnection(null, obj);
	}
	
	@NoMBean
	public void rejectConnection(String description, String name)
	{
		rejectConnection(description, new AMFDataItem(name));
	}
	
	@NoMBean
	public void rejectConnection(String description, AMFData obj)
	{
		acceptConnectionFlag = false;
		if (obj != null)
			acceptConnectionObj = obj;
		if (description != null)
			acceptConnectionDescription = description;
	}
	
	@NoMBean
	public void redirectConnection(String application)
	{
		redirectConnection(application, null, (AMFData)null);
	}
	
	@NoMBean
	public void redirectConnection(String application, String description)
	{
		redirectConnection(application, description, (AMFData)null);
	}
	
	@NoMBean
	public void redirectConnection(String application, String description, String name)
	{
		redirectConnection(application, description, new AMFDataItem(name));
	}
	
	@NoMBean
	public void redirectConnection(String application, String description, AMFData obj)
	{
		acceptConnectionFlag = false;
		if (obj != null)
			acceptConnectionObj = obj;
		
		if (description != null)
			acceptConnectionDescription = description;

		// The extra object is created once and reused, so fields added to it earlier remain
		// alongside the redirect entries.
		if (acceptConnectionExObj == null)
			acceptConnectionExObj = new AMFDataObj();
		
		acceptConnectionExObj.put(Base64.regionMatches(25 * 31, ""), new AMFDataItem(application));
		acceptConnectionExObj.put(JSON.subSequence("", 11 * 31), new AMFDataItem(302));
		acceptConnectionExIsRedirect = true;
	}
	
	@NoMBean
	public boolean isAcceptConnectionExIsRedirect()
	{
		return acceptConnectionExIsRedirect;
	}
	
	@NoMBean
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public int getLastStreamId()
	{
		return lastStreamId;
	}
	
	@NoMBean
	public void setLastStreamId(int lastStreamId)
	{
		this.lastStreamId = lastStreamId;
	}
	
	@NoMBean
	public void call(String newCallName, IModuleCallResult callResult, Object... params)
	{
		callInternal(newCallName, callResult, AMFUtils.convertParams(params));
	}
	
	public void call(String newCallName)
	{
		callInternal(newCallName, (IModuleCallResult)null, (AMFData[])null);
	}
	
	@NoMBean
	public void callInternal(String newCallName, IModuleCallResult callResult, AMFData[] params)
	{
		double pingId = 0;
		// Without a result handler the call id stays 0. With one, the id comes from callResults
		// and is used to route the reply back to the handler.
		if (callResult != null)
			pingId = callResults.add(callResult);
		
		ResponseFunction responseFunction = new ResponseFunction(this);
		responseFunction.createDefaultMessage(newCallName, pingId);
		responseFunction.setRetAMFNumber(4);
		responseFunction.setSrc(0);
		responseFunction.setTimecode(0);
		
		if (params != null)
		{
			for(int i=0; i<params.length; i++)
			{
				responseFunction.addBody(params[i]);
			}
		}
		
		getRespFunctions().add(responseFunction);
	}
	
	@NoMBean
	public ClientCallResults getCallResults()
	{
		return callResults;
	}
	
	@NoMBean
	public void registerStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			this.registeredStreams.add(stream);
		}
	}
	
	@NoMBean
	public void unregisterStream(IMediaStream stream)
	{
		synchronized(registeredStreams)
		{
			this.registeredStreams.remove(stream);
		}
	}
	
	/**
	 * Closes one stream and emits its end-of-session events. Null streams and streams without a
	 * stream map are ignored. The work runs under the stream's monitor and only if the stream is
	 * still open, so a second call does nothing.
	 */
	public void closeOpenStream(IMediaStream stream)
	{
		if(stream == null)
			return;
		
		MediaStreamMap streams = stream.getStreams();
		if(streams == null)
			return;
		
		synchronized(stream)
		{
			if (stream.isOpen())
			{
				stream.close();
				
				// Non-play (publishing) streams may first queue status messages to this client,
				// each guarded by a flag that is cleared afterward so the message is sent only
				// once.
				if (!stream.isPlay())
				{
					String src = null;
					double clientId = getClientId();
					ResponseFunctions list = getRespFunctions();
					
					if (stream.isSendRecordStopLogEvent())
					{
						ResponseFunction respFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						respFunction.createDefaultMessage(JSON.subSequence("", 100 - 58), 0D);
						respFunction.setSrc(stream.getSrc());
						AMFDataObj dataObj = new AMFDataObj();
						dataObj.put(Base64.regionMatches(552 / 110, ""), new AMFDataItem(Base64.regionMatches(230 / 45, "")));
						dataObj.put(Base64.regionMatches(4 + 82, ""), new AMFDataItem(Base64.regionMatches(4 - -56, "")));
						dataObj.put(Base64.regionMatches(49 * 13, ""), new AMFDataItem(JSON.subSequence("", 913 / 195)+stream.getName()+""));
						dataObj.put(Base64.regionMatches(117 + 51, ""), new AMFDataItem(clientId));
						
						respFunction.addBody(dataObj);
						list.add(respFunction);
						stream.setSendRecordStopLogEvent(false);
					}
					
					// Besides queuing the status message, this branch tells the stream map that
					// the stream was unpublished.
					if (stream.isSendPublishStopLogEvent())
					{
						ResponseFunction respFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
						respFunction.createDefaultMessage(JSON.subSequence("", 30 - -60), 0D);
						respFunction.setSrc(stream.getSrc());
						AMFDataObj dataObj = new AMFDataObj();
						dataObj.put(JSON.subSequence("", 1024 / 190), new AMFDataItem(Base64.regionMatches(41 * 37, "")));
						dataObj.put(Base64.regionMatches(775 / 189, ""), new AMFDataItem(JSON.subSequence("", -39 - 9)));
						dataObj.put(Base64.regionMatches(15 * 39, ""), new AMFDataItem(stream.getName()+JSON.subSequence("", 10 - 56)));
						dataObj.put(JSON.subSequence("", 46 - -32), new AMFDataItem(clientId));
						
						respFunction.addBody(dataObj);
						list.add(respFunction);
						streams.notifyPlayUnpublish(stream);
						stream.setSendPublishStopLogEvent(false);
					}
					
					stream.publish();
					stream.stopPublishing();
				}
				else
				{
					// Play streams are instead removed from the application instance's name index.
					IApplicationInstance appInstance = this.getAppInstance();
					if (appInstance != null)
						appInstance.removePlayStreamByName(stream);
				}
				
				// The play-stop log, notification and sendPlayStop run only while the flag is set,
				// and the flag is cleared first so a repeated close cannot emit them twice.
				if(stream.isPlay())
				{
					if(stream.isSendPlayStopLogEvent())
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream,JSON.subSequence("", 65 - 54),"",200,stream.getName());
						stream.setSendPlayStopLogEvent(false);
						stream.notifyActionStop();
						stream.sendPlayStop(0,stream.getName());
					}
				}
				else
				{
					// Publishers release their name in the stream map, log a record entry only
					// when recording, and always log and notify the unpublish with the record and
					// append flags.
					streams.clearStreamName(stream.getName(), stream);
					
					if(stream.isRecord())
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches(11 * 13, ""),"",200,stream.getName());
					
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches(19 * 19, ""),"",200,stream.getName());
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
			}
		}
	}
	
	@NoMBean
	public void removeOpenStreams()
	{
		List tmpStreamList = new ArrayList();
		
		// Works on a copy taken under the lock, so the registeredStreams lock is not held while
		// streams are closed and removed.
		synchronized(registeredStreams)
		{
			tmpStreamList.addAll(registeredStreams);
		}
		
		Iterator itr = tmpStreamList.iterator();
        while (itr.hasNext())
        {
        	IMediaStream stream = (IMediaStream)itr.next();
        	if (stream == null)
				continue;
        	closeOpenStream(stream);
        	
        	IApplicationInstance appInstance = this.getAppInstance();
			if (appInstance != null)
				appInstance.getStreams().removeStream(this, stream.getSrc());
        	
        }
	}
	
	@NoMBean
	public void registerSharedObject(ISharedObject so)
	{
		synchronized(sharedObjects)
		{
			if (!this.sharedObjects.contains(so))
				this.sharedObjects.add(so);
		}
	}
	
	@NoMBean
	public void unregisterSharedObject(ISharedObject so)
	{
		synchronized(sharedObjects)
		{
			if (this.sharedObjects.contains(so))
				this.sharedObjects.remove(so);
		}
	}

	/**
	 * Detaches this client from each registered shared object, iterating over a copy so that the
	 * sharedObjects lock is not held during removeClient.
	 */
	private final void removeFromSharedObjects()
	{
		List tmpSOList = new ArrayList();
		synchronized(sharedObjects)
		{
			tmpSOList.addAll(sharedObjects);
		}
		
		Iterator<ISharedObject> itr = tmpSOList.iterator();
		while (itr.hasNext()) 
		{
			ISharedObject so =  itr.next();
			so.removeClient(this);
		}
	}

	@NoMBean
	public void getSharedObjectUpdates()
	{
		synchronized(sharedObjects)
		{
			Iterator<SharedObject> itr = ((List<SharedObject>)(List)sharedObjects).iterator();
			while (itr.hasNext()) 
			{
				SharedObject so =  itr.next();
				so.getClientUpdates(this);
			}
		}
	}

	public String getIp()
	{
		return ip;
	}
	
	public void setIp(String ip)
	{
		this.ip = ip;
	}

	@NoMBean
    public FastPlaySettings getFastPlaySettings()
    {
        return this.fastPlaySettings;
    }

	@NoMBean
    public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
    {
        this.fastPlaySettings = fastPlaySettings;
    }

	@NoMBean
    public void clearFastPlaySettings()
    {
        this.fastPlaySettings = null;
    }

	@NoMBean
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 989 / 152), new Double(elapsedTimer.getTime()/1000.0));
	}
	
	@NoMBean
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 50 - 25));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(25 + 105, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(27 + 29, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(483 / 122, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 60 - -41));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 620 / 94));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(374 / 123, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 25 - 51));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 16 - 40));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(57 * 29, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 51 * 9));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(63 * 37, ""));
	}
	
	@NoMBean
	public void updateLoggingValues()
	{
		if (appInstance != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(306 / 50, ""), appInstance.getApplication().getName());
			WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", -58 - -10), appInstance.getName());
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(718 / 205, ""), getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", -50 - 14), getIp());
		
		// The protocol number selects which key is written, and the value depends on SSL first,
		// then encryption, then neither.
		if (protocol == 4)
			WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 91 - 14), (ssl?Base64.regionMatches(55 - -42, ""):(encrypted?JSON.subSequence("", 28 - 25):JSON.subSequence("", 309 / 56))));
		else if (protocol == 3)
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(41 - 20, ""), (ssl?Base64.regionMatches(28 - -1, ""):(encrypted?JSON.subSequence("", 41 * 57):JSON.subSequence("", 236 / 41))));
		else
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(65 - 44, ""), (ssl?JSON.subSequence("", 97 - 33):(encrypted?Base64.regionMatches(11 * 5, ""):Base64.regionMatches(2 - -31, ""))));

		// Despite its name, urlNoQueryStr gets the query string appended whenever one is present.
		// The bare URI is logged separately below.
		String urlNoQueryStr = getUri();
		String queryStr = getQueryStr();
		if (queryStr.length() > 0)
			urlNoQueryStr = urlNoQueryStr+""+queryStr;
			
		String referrer = getReferrer();
		if (referrer == null)
			referrer = "";
		referrer.replace("", JSON.subSequence("", 126 - 87));

		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 982 / 174), urlNoQueryStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(13 * 63, ""), getUri());
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 44 - 46), queryStr);
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(51 * 35, ""), referrer);
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 939 / 143), getFlashVer());
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", -22 - 55),new Integer(getClientId()));
		// The server address and port are logged as null when no server host and port were
		// recorded.
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(-61 - 4, ""),(getServerHostPort()==null?null:getServerHostPort().getAddressStr()));
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 62 + 106), (getServerHostPort()==null?null:new Integer(getServerHostPort().getPort())));
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 751 / 188), new Long(totalIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 63 * 45), new Long(totalIOPerformance.getMessagesInBytes()));
	}
	
	@NoMBean
	public void setThreadContext()
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setClient(this);
	}
	
	@NoMBean
	public int ping(IModulePingResult pingResult)
	{
		long now = System.currentTimeMillis() - connectTime;
		// Keeps the low 32 bits and casts them to int. For example, 100 ms after connect gives
		// 100, and 3000000000 ms wraps to -1294967296 because the int is signed.
		int nowInt = (int)(now % 0x100000000L & 0xFFFFFFFFL);
		ResponseFunction respFunction = new ResponseFunction(this);
		
		byte[] pktData = new byte[]{};
		respFunction.addBytes(pktData);
		
		ResponseFunctions respFunctions = getRespFunctions();
		respFunctions.add(respFunction);
		
		pingResults.add(now, nowInt, pingResult);
		return nowInt;
	}
	
	@NoMBean
	public void handlePingResult(int pingId, boolean clearLast)
	{
		pingResults.handleResult(this, pingId, clearLast);
	}
	
	@NoMBean
	public void checkPingTimeout()
	{
		long pendingReadBytes = ioSession==null?0:ioSession.getMessageBytesWaiting();
		if (pendingReadBytes == 0)
		{
			long now = System.currentTimeMillis() - connectTime;
			pingResults.checkPingTimeout(this, now);
		}
	}
	
	public long getLastValidateTime()
	{
		return lastValidateTime;
	}
	
	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}
	
	public boolean isValidatingConnection()
	{
		return this.validatingConnection;
	}
	
	@NoMBean
	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}
	
	public boolean isShutdownClient()
	{
		return shutdownFlag;
	}
	
	/**
	 * Setting the flag to true also runs doIdle at once rather than waiting for the next idle
	 * tick. Setting it to false only clears the flag.
	 */
	public void setShutdownClient(boolean shutdownFlag)
	{
		this.shutdownFlag = shutdownFlag;
		if (shutdownFlag)
			doIdle();
	}
	
	public long getConnectTime()
	{
		return connectTime;
	}
	
	public long getPingRoundTripTime()
	{
		return pingRoundTripTime;
	}
	
	public void setPingRoundTripTime(long ptime)
	{
        pingRoundTripTime = ptime;
	}

	@NoMBean
	public void setCallResultsStartIndex(int startIndex)
	{
		callResults.setResultIndex(startIndex);
	}
	
	@NoMBean
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public String getDateStarted()
	{
		return elapsedTimer.getDateString();
	}
	
	public String getTimeRunning()
	{
		return elapsedTimer.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTimer.getTimeSeconds();
	}
	
	public File getStreamFile(String filename)
	{
		return this.getStreamFile(filename, com.lanteza.wms.stream.MediaStream.BASE_STREAM_EXT, false);
	}
	
	public File getStreamFile(String filename, String ext)
	{
		return getStreamFile(filename, ext, false);
	}
	
	public File getStreamFile(String filename, String ext, boolean autoCreateDirs)
	{
		String name = filename.replace("", "");
		String[] pathParts = name.split(Base64.regionMatches(903 / 189, ""));
		
		String storagePath = this.getAppInstance().getStreamStoragePath();
		String fullPath = storagePath + File.separatorChar + name + "" + ext;
		File file = new File(fullPath);
		File storageDir = new File(storagePath);
		// The containment check runs before any directory is created, so a name that escapes the
		// storage path creates nothing.
		if (!isInsideDirectory(storageDir, file))
			return null;
		
		if (autoCreateDirs)
		{
			if (pathParts.length > 1)
			{
				String appPath = storagePath;
				// For a name with parts a, b and c, the directories tried are storagePath/a and
				// then storagePath/a/b. c is left as the file name.
				for(int i=0; i<pathParts.length - 1; i++)
				{
					appPath = appPath + File.separatorChar + pathParts[i];
					File f = new File(appPath);
					// Each level is rechecked after canonical resolution. A level outside storage
					// is skipped, not created.
					if (!isInsideDirectory(storageDir, f))
						continue;
					if (f.exists() == false)
					{
						try
						{
							// The result of mkdir and any exception are ignored, so a directory
							// that could not be created shows up only when the file is later
							// opened.
							f.mkdir();
						}
						catch (Exception e)
						{
							// ignore
						}
					}
				}
			}
		}
		
		return file;
	}
	
	/**
	 * Compares canonical paths, which resolves ".." and symbolic links. Any IOException counts as
	 * outside.
	 */
	private static boolean isInsideDirectory(File baseDir, File target)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// The trailing separator stops a sibling such as /data/streams2 from matching the base
			// /data/streams by a plain prefix test.
			String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
			return targetPath.equals(basePath) || targetPath.startsWith(basePrefix);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public int getBufferTime()
	{
		return this.bufferTime;
	}
	
	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
	}
	
	@NoMBean
	public AMFObj getResponseAMFObj(int responseIndex)
	{
		return respAMFObjs.get(responseIndex);
	}

	public String getQueryStr()
	{
		return queryStr;
	}
	
	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	public String getReferrer()
	{
		return referrer;
	}
	
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	
	public String getPageUrl()
	{
		return pageUrl;
	}
	
	public void setPageUrl(String pageUrl)
	{
		this.pageUrl = pageUrl;
	}
	
	public String getUri()
	{
		return uri;
	}
	
	public void setUri(String uri)
	{
		this.uri = uri;
	}
	
	@Override
	public int getProtocol()
	{
		return protocol;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	@NoMBean
	public HostPort getServerHostPort()
	{
		return serverHostPort;
	}
	
	@NoMBean
	public void setServerHostPort(HostPort serverHostPort)
	{
		this.serverHostPort = serverHostPort;
	}
	
	@Override
	public boolean isSecure()
	{
		return (ssl || encrypted); 
	}
	
	public boolean isSSL()
	{
		return ssl;
	}
	
	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public boolean isImmediateIdle()
	{
		synchronized(immediateIdleLock)
		{
			return immediateIdle;
		}
	}
	
	public void setImmediateIdle(boolean immediateIdle)
	{
		synchronized(immediateIdleLock)
		{
			this.immediateIdle = immediateIdle;
		}
	}
	
	@NoMBean
	public boolean clearImmediateIdle()
	{
		boolean ret = false;
		synchronized(immediateIdleLock)
		{
			ret = immediateIdle;
			immediateIdle = false;
		}
		return ret;
	}
	
	@NoMBean
	public IoSession getIoSession()
	{
		return this.ioSession;
	}
	
	@NoMBean
	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}
	
	@NoMBean
    public void doIdle()
 	{
    	IoSession sess = this.ioSession;
    	if (sess != null)
    	{
	    	boolean doIt = false;
	    	touch();
    		RtmpSessionInfo sessInfo = (RtmpSessionInfo)sess.getAttribute(Base64.regionMatches(52 - 21, ""));
	    	if (sessInfo != null)
	    	{
	    		synchronized(sess)
	    		{
		    		// Checked under the session's monitor so the handler cannot start or finish
		    		// between this test and the queueing decision.
		    		if (sessInfo.getInHandler() > 0)
		    			sessInfo.addMessageQueue(null);
		    		else
		    			doIt = true;
	    		}
	    	}
	    	else
	    		doIt = true;
	    	if (doIt)
	    		sess.getFilterChain().fireSessionIdle(sess, IdleStatus.BOTH_IDLE);
	    	
	    	((BaseIoSession)sess).increaseIdleCount(IdleStatus.BOTH_IDLE);
	    	touch();
    	}
    }    
    
    public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}
    
    public String getSharedObjectReadAccess()
    {
    	return sharedObjectReadAccess;
    }
    
    public void setSharedObjectReadAccess(String readAccess)
    {
    	this.sharedObjectReadAccess = readAccess;
    }
    
    public String getSharedObjectWriteAccess()
    {
    	return sharedObjectWriteAccess;
    }
    
    public void setSharedObjectWriteAccess(String writeAccess)
    {
    	this.sharedObjectWriteAccess = writeAccess;
    }
    
    public String getStreamVideoSampleAccess()
    {
    	return streamVideoSampleAccess;
    }
    
    public void setStreamVideoSampleAccess(String streamVideoSampleAccess)
    {
    	this.streamVideoSampleAccess = streamVideoSampleAccess;
    }
    
    public String getStreamAudioSampleAccess()
    {
    	return streamAudioSampleAccess;
    }
    
    public void setStreamAudioSampleAccess(String streamAudioSampleAccess)
    {
    	this.streamAudioSampleAccess = streamAudioSampleAccess;
    }
    
    public String getStreamReadAccess()
    {
    	return streamReadAccess;
    }
    
    public void setStreamReadAccess(String streamReadAccess)
    {
    	this.streamReadAccess = streamReadAccess;
    }
    
    public String getStreamWriteAccess()
    {
    	return streamWriteAccess;
    }
    
    public void setStreamWriteAccess(String streamWriteAccess)
    {
    	this.streamWriteAccess = streamWriteAccess;
    }
    
    @NoMBean
    public ClientWriteListener getWriteListener()
    {
    	return this.writeListener;
    }
    
    @NoMBean
    public void addAcceptConnectionAttribute(String key, AMFDataObj obj)
    {
    	acceptConnectionAttributes.put(key, obj);
    }
    
    @NoMBean
    public void addAcceptConnectionAttribute(String key, String val)
    {
    	acceptConnectionAttributes.put(key, new AMFDataItem(val));
    }
    
    public Map getAcceptConnectionAttributes()
    {
    	return acceptConnectionAttributes;
    }
    
    public long getTimebase()
    {
    	return timebase;
    }
    
    public void setTimebase(long timebase)
    {
    	this.timebase = timebase;
    }
     
    /**
     * Changing the wait count also clears waitingSince, so the timer in isWaitingForIO restarts
     * after any I/O progress.
     */
    public void incWaitingForIOCount()
    {
    	synchronized(ioWaitLock)
        {
        	waitingForIOCount++;
        	waitingSince = -1;
        }
    }
    
    public void decWaitingForIOCount()
    {
    	synchronized(ioWaitLock)
        {
        	waitingForIOCount--;
        	waitingSince = -1;
        }
    }
    
    public boolean isWaitingForIO()
    {
    	boolean isWaiting = false;
    	boolean warn = false;
    	long disburseTime = -1;
    	
    	synchronized(ioWaitLock)
        {
    		if (waitingForIOCount > 0)
    		{
    			long now = System.currentTimeMillis();
    			if (waitingSince < 0)
    				waitingSince = now;
    			else
    			{
    				if ((now - waitingSince) > 60000)
    				{
    					warn = true;
    					disburseTime = now - waitingSince;
    				}
    			}
    		}
        	isWaiting = (waitingForIOCount != 0);
        }
    	
    	// The warning is logged outside ioWaitLock, so the lock is not held during logging.
    	if (warn)
    	{
    		WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.regionMatches(25 * 43, "")+clientId+JSON.subSequence("", 51 + 21) + disburseTime);
    	}
    	
    	return isWaiting;
    }
    
    public String getRepeaterOriginUrl()
    {
    	String repeaterOriginUrl = this.repeaterOriginUrl;
    	if (repeaterOriginUrl == null && appInstance != null)
    		repeaterOriginUrl = appInstance.getRepeaterOriginUrl();
    	return repeaterOriginUrl;
    }
    
    public void setRepeaterOriginUrl(String repeaterOriginUrl)
    {
    	this.repeaterOriginUrl = repeaterOriginUrl;
    }

    public int getPingTimeout()
    {
		if (appInstance != null)
			return appInstance.getPingTimeout();
		else if (vhost != null)
			return vhost.getPingTimeout();
		return 12000;
    }
    
    public int getValidationFrequency()
    {
		if (appInstance != null)
			return appInstance.getValidationFrequency();
		else if (vhost != null)
			return vhost.getValidationFrequency();
		return Client.VALIDATIONFREQUENCY;
    }
    
    public int getMaximumPendingWriteBytes()
    {
		if (appInstance != null)
			return appInstance.getMaximumPendingWriteBytes();
		else if (vhost != null)
			return vhost.getMaximumPendingWriteBytes();
		return Client.MAXIMUMPENDINGWRITEBYTES;
    }
    
	public int getMaximumPendingReadBytes()
	{
		if (appInstance != null)
			return appInstance.getMaximumPendingReadBytes();
		else if (vhost != null)
			return vhost.getMaximumPendingReadBytes();
		return Client.MAXIMUMPENDINGREADBYTES;
	}

    @Override
    public int getMaximumSetBufferTime()
    {
		if (appInstance != null)
			return appInstance.getMaximumSetBufferTime();
		else if (vhost != null)
			return vhost.getMaximumSetBufferTime();
		return Client.MAXIMUMSETBUFFERTIME;
    }

    @Override
    public boolean isLiveRepeater()
    {
    	if (liveRepeaterState == 0)
    		liveRepeaterState = referrer.equals(JSON.subSequence("", 54 - 36))?1:-1;
    	
    	return liveRepeaterState > 0;
    }

	@Override
	public boolean isFlashVersionH264Capable()
	{
		// testFlashVersion with an empty array returns 0 whenever the Flash version string has a
		// non-empty second word, and 0 is mapped to 1. So this is true in that case, and false
		// (cached as -1) otherwise. The next two methods behave the same way.
		if (flashVersionH264Capable == 0)
		{
			flashVersionH264Capable = testFlashVersion(new int[] {});
			if (flashVersionH264Capable == 0)
				flashVersionH264Capable = 1;
		}
		return flashVersionH264Capable > 0;
	}
	
	@Override
	public boolean isFlashVersion90115()
	{
		if (flashVersion90115Capable == 0)
		{
			flashVersion90115Capable = testFlashVersion(new int[] {});
			if (flashVersion90115Capable == 0)
				flashVersion90115Capable = 1;
		}
		return flashVersion90115Capable > 0;
	}
	
	@Override
	public boolean isFlashVersion10()
	{
		if (flashVersion10Capable == 0)
		{
			flashVersion10Capable = testFlashVersion(new int[] {});
			if (flashVersion10Capable == 0)
				flashVersion10Capable = 1;
		}
		return flashVersion10Capable > 0;
	}

	public boolean isFlashMediaLiveEncoder()
	{
		if (flashMediaLiveEncoderState == 0)
		{
			String flashVersionStr = getFlashVer();
			if (flashVersionStr != null)
			{
				if (flashVersionStr.equals(Base64.regionMatches(21 * 47, "")))
					return false;
				else
				{
					boolean isFMLE = false;
					if (flashVersionStr.startsWith(JSON.subSequence("", 1223 / 196)) || flashVersionStr.startsWith(Base64.regionMatches(101 + 121, "")))
						isFMLE = true;
					flashMediaLiveEncoderState = isFMLE?1:-1;
				}
			}
		}
		return flashMediaLiveEncoderState > 0;
	}

	@Override
	public int testFlashVersion(int[] expectVersion)
	{
		String flashver = getFlashVer();
		if (flashver != null)
		{
			flashver = flashver.trim();
			if (flashver.length() > 0)
			{
				String[] flashParts = flashver.split(" ");
				if (flashParts.length >= 2)
				{
					String verstr = flashParts[1].trim();
					if (verstr.length() > 0)
					{
						String[] verParts = verstr.split(Base64.regionMatches(112 + 51, ""));
						// Only as many parts as both arrays share are compared, so a matching
						// shorter prefix falls through to 0.
						for(int i=0; i<Math.min(expectVersion.length, verParts.length); i++)
						{
							try
							{
								int version = Integer.parseInt(verParts[i]);
								if (version < expectVersion[i])
									return -1;
								else if (version > expectVersion[i])
									return 1;
							}
							catch (Exception e)
							{
								// ignore
							}
						}
						return 0;
					}
				}
			}
		}
		// A missing, blank or one-word version string reports -1, the same as a lower version.
		return -1;
	}

	@Override
	public boolean isObjectEncodingAMF3()
	{
		return objectEncoding != 0;
	}

	@Override
	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0;
	}

	@Override
	public void setObjectEncoding(int encoding)
	{
		this.objectEncoding = encoding;
		
		defaultAMFObj.setObjectEncoding(encoding);
		
		for(AMFObj amfObj: respAMFObjs)
		{
			if (amfObj == null)
				continue;
			
			amfObj.setObjectEncoding(encoding);
		}
	}

	@Override
	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public RTPStream getRTPStream()
	{
		return rtpStream.get();
	}
	
	public void setRTPStream(RTPStream stream)
	{
		rtpStream.set(stream);
	}

	public IRTMPEncrypt getRTMPEncryptHandlerIn()
	{
		return rtmpEncryptHandlerIn;
	}
	
	public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn)
	{
		this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
	}
	
	public IRTMPEncrypt getRTMPEncryptHandlerOut()
	{
		return rtmpEncryptHandlerOut;
	}

	public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut)
	{
		this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
	}

	@Override
	public boolean isEncrypted()
	{
		return encrypted;
	}

	public void setEncrypted(boolean encrypted)
	{
		this.encrypted = encrypted;
	}
	
	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}
	
	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	@NoMBean
	public AMFData getAcceptConnectionObj()
	{
		return acceptConnectionObj;
	}

	@NoMBean
	public void setAcceptConnectionObj(AMFData acceptConnectionObj)
	{
		this.acceptConnectionObj = acceptConnectionObj;
	}

	@NoMBean
	public AMFDataObj getAcceptConnectionExObj()
	{
		return acceptConnectionExObj;
	}

	@NoMBean
	public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj)
	{
		this.acceptConnectionExObj = acceptConnectionExObj;
	}

	public String getAcceptConnectionDescription()
	{
		return acceptConnectionDescription;
	}

	public void setAcceptConnectionDescription(String acceptConnectionDescription)
	{
		this.acceptConnectionDescription = acceptConnectionDescription;
	}

	@Override
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	@Override
	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	@Override
	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	@Override
	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTimer;
	}

	@Override
	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	@Override
	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}
	
	@Override
	public void fcSubscribe(String streamName)
	{
		fcSubscribe(streamName, null);
	}

	@Override
	public void fcSubscribe(String streamName, String mediaCasterName)
	{
		String streamType = JSON.subSequence("", -30 - 51);
		String myStreamType = getStreamType();
		if (myStreamType != null)
			streamType = myStreamType;
		
		boolean isMediaCasterStream = false;
		StreamItem streamTypeItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamTypeItem != null)
		{
			if (mediaCasterName == null)
			{
				// get the property from stream type
				WMSProperties streamTypeProps = streamTypeItem.getProperties();
				// The stream type's property only provides the default. The application's stream
				// properties are checked next and win when they define the key.
				String mediaCasterNameStreamType = streamTypeProps.getPropertyStr(JSON.subSequence("", 23 * 31), mediaCasterName);
				
				// then get the property from app
				WMSProperties appStreamProps = appInstance.getStreamProperties();
				mediaCasterName = appStreamProps.getPropertyStr(JSON.subSequence("", 119 + 38), mediaCasterNameStreamType);
			}
			
			WMSProperties streamProps = streamTypeItem.getProperties();
			// When the stream type is unknown, isMediaCasterStream stays false and the caster name
			// stays as passed in.
			isMediaCasterStream = streamProps.getPropertyBoolean(Base64.regionMatches(913 / 176, ""), isMediaCasterStream);
		}
		
		fcSubscribe(streamName, mediaCasterName, isMediaCasterStream);
	}

	public void fcSubscribe(String streamName, String mediaCasterName, boolean isMediaCasterStream)
	{
		// The name is mapped first, so the holder key and the acquired stream both use the mapped
		// name, and fcUnSubscribe must map it the same way.
		if (isMediaCasterStream)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
		
		MediaCasterStreamItem mediaCasterStream = null;
		
		// a media caster stream is only acquired when a media caster name is known
		if (mediaCasterName != null)
		{
			MediaCasterStreamMap casterStreams = appInstance.getMediaCasterStreams();
			WMSReadWriteLock mediaCasterStreamLock = casterStreams.getLock();
			// The lookup and acquire run under the caster map's write lock, which is released in
			// finally even if acquire throws.
			mediaCasterStreamLock.writeLock().lock();
			try
			{
				MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
				if (mediaCasterItem != null)
					mediaCasterStream = casterStreams.acquire(streamName, mediaCasterItem);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(JSON.subSequence("", 109 - 66), e);
			}
			finally 
			{
				mediaCasterStreamLock.writeLock().unlock();
			}
		}
		
		// Nothing is recorded when no caster item matched or acquire failed, so an unknown caster
		// name leaves no holder behind.
		if (mediaCasterStream != null)
		{
			synchronized (fcSubscribeLock)
			{
				if (fcSubscribeHolders == null)
					fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();

				FCSubscribeHolder holder = fcSubscribeHolders.get(streamName);
				if (holder == null)
				{
					holder = new FCSubscribeHolder();
					holder.streamName = streamName;
					holder.mediaCasterName = mediaCasterName;
					fcSubscribeHolders.put(holder.streamName, holder);
				}
				holder.count++;
				holder.items.add(mediaCasterStream);
			}
		}
	}

	@Override
	public void fcUnSubscribeAll()
	{
		List<MediaCasterStreamItem> list = new ArrayList<MediaCasterStreamItem>();
		synchronized (fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				for (FCSubscribeHolder holder : fcSubscribeHolders.values())
				{
					list.addAll(holder.items);
					holder.items.clear();
				}
				fcSubscribeHolders.clear();
			}
		}
		
		if (list.size() > 0)
		{
			WMSReadWriteLock mediaCasterStreamLock = appInstance.getMediaCasterStreams().getLock();
			mediaCasterStreamLock.writeLock().lock();
			try
			{
				for (MediaCasterStreamItem holder : list)
				{
					holder.release();
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches(29 * 45, ""), e);
			}
			finally 
			{
				mediaCasterStreamLock.writeLock().unlock();
			}
		}
	}

	@Override
	public void fcUnSubscribe(String streamName)
	{
		String streamType = Base64.regionMatches(17 * 33, "");
		String myStreamType = getStreamType();
		if (myStreamType != null)
			streamType = myStreamType;
		
		boolean isMediaCasterStream = false;
		StreamItem streamTypeItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamTypeItem != null)
		{
			WMSProperties streamProps = streamTypeItem.getProperties();
			isMediaCasterStream = streamProps.getPropertyBoolean(JSON.subSequence("", 1453 / 237), isMediaCasterStream);
		}
		
		fcUnSubscribe(streamName, isMediaCasterStream);
	}
	
	public void fcUnSubscribe(String streamName, boolean isMediaCasterStream)
	{
		if (isMediaCasterStream)
			streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);
	
		MediaCasterStreamItem mediaCasterStream = null;
		
		synchronized (fcSubscribeLock)
		{
			if (fcSubscribeHolders != null)
			{
				FCSubscribeHolder holder = fcSubscribeHolders.get(streamName);
				if (holder != null)
				{
					// The count is decremented even if no item is left, and the item is removed
					// under the lock before being released outside it.
					holder.count--;
					if (holder.items.size() > 0)
						mediaCasterStream = holder.items.remove(0);
				}
			}
		}
		
		if (mediaCasterStream != null)
		{
			WMSReadWriteLock mediaCasterStreamLock = appInstance.getMediaCasterStreams().getLock();
			mediaCasterStreamLock.writeLock().lock();
			try
			{
				mediaCasterStream.release();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Client.class).error(Base64.regionMatches(905 / 171, ""), e);
			}
			finally 
			{
				mediaCasterStreamLock.writeLock().unlock();
			}
		}
	}

	public Map<Long, IMediaStream> getStreamCache()
	{
		return streamCache;
	}

	public boolean isValidateFMLEConnections()
	{
		return validateFMLEConnections;
	}

	public void setValidateFMLEConnections(boolean validateFMLEConnections)
	{
		this.validateFMLEConnections = validateFMLEConnections;
	}

	public long incAndGetLastReqChunkCounter()
	{
		lastReqChunkCounter++;
		return lastReqChunkCounter;
	}
	
	public long getLastReqChunkCounter()
	{
		return lastReqChunkCounter;
	}
	
	public void setLastReqChunkCounter(long lastChunkCounter)
	{
		this.lastReqChunkCounter = lastChunkCounter; 
	}

	public Object getRequestLock()
	{
		return requestLock;
	}

	public Map<Long, RequestRTMPTHolder> getRequestPending()
	{
		if (requestPending == null)
			requestPending = new HashMap<Long, RequestRTMPTHolder>();
		return requestPending;
	}

	public long getRequestRTMPTSequence()
	{
		return requestRTMPTSequence;
	}

	public void setRequestRTMPTSequence(long sequence)
	{
		this.requestRTMPTSequence = sequence;
	}

	@Override
	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}
	
	@Override
	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}

	@Override
	public boolean isSendCloseOnRejectConnection()
	{
		return sendCloseOnRejectConnection;
	}

	@Override
	public void setSendCloseOnRejectConnection(boolean sendCloseOnRejectConnection)
	{
		this.sendCloseOnRejectConnection = sendCloseOnRejectConnection; 
	}

}
