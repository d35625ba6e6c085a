package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

/**
 * NetConnection implementation
 * Implements the base NetConnection that implements all of the common functionality
 * so the server can communicate with RTMP and WOWZ clients
 */
public class NetConnection implements INetConnection
{
	/**
	 * Specifies the number of bytes to receive before the next receive confirmation
	 */
	public static final int CONFIRM_BYTESRECEIVED = 625500;
	
	private NetConnectionCallResults callResults = new NetConnectionCallResults(1);	
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private MediaStreamMap streams = null;
	private IApplicationInstance appInstance = null;

	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;

	private INetConnectionIdle idleHandler = null;
	
	private byte[] leftOverData = null;
	private int leftOverCID = -1;

	private java.util.Map partialFunctions = new java.util.HashMap();
	private List reqAMFObjs = new ArrayList();
	private List respAMFObjs = new ArrayList();
	private int receiveChunkSize = 128;
	private int sendChunkSize = 512;
	
	private int objectEncoding = 0; 

	private String streamType = JSON.subSequence("", 78 - 22);
	private List registeredStreams = new ArrayList();
	private java.util.Map callbacks = new java.util.HashMap();
	
	private IoSession session = null;
	private int netConnectionId = 0;
	private int clientId = 0;
	private IMediaStream targetStream = null;
	
	private int idleFrequency = 3000;
	
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private long lastPingLatency = 0;
	private long startTime;
	private long lastIdlePingTime = 0;
	private boolean idlePingPending = false;
	private Object idlePingLock = new Object();
	private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
	private IOPerformanceCounter lastIOPerformance = null;
	private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	private long confirmBytesThreshold = CONFIRM_BYTESRECEIVED;

	//multiple stream
	private java.util.Map streamRespIndexes = new java.util.HashMap();
	private List publishStreams = new ArrayList();
	private INetConnectionPublisher publishHandler = null;
	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	
	private long lastPingWriteId = -1;
	
	private int liveRepeaterCapabilities = 0;
	
	private int protocol = 1;
	
	private boolean ssl = false;

	private WOWZSession wowzSession = null;

	/**
	 * Constructor
	 * @param appInstance Application instance that we're serving
	 * @param netConnectionId Internal NetConnection ID
	 */
	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		streams = new MediaStreamMap(this.appInstance);
		
		for(int i = 0; i <= 4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
		
		idleFrequency = ((VHost)this.appInstance.getVHost()).getNetConnectionIdleFrequency();

		startTime = System.currentTimeMillis();
	}

	/**
	 * Returns RespFunctions list object
	 */
	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	/**
	 * Connect to the target NetConnection
	 * @param host Remote hostname to connect to
	 * @param port Remote port to connect to
	 * @param timeout The connection timeout for this operation would be used
	 * @param callback Object to call when we either connect or fail in the connection process
	 */
	public void connect(String host, int port, int timeout, INetConnectionCallResult callback)
	{
		connect(host, port, false, null, timeout, callback);
	}

	/**
	 * SSL enabled version of the connect which acts just like the original connect method.
	 * 
	 * @param host Remote hostname to connect to
	 * @param port Remote port to connect to
	 * @param ssl If <code>true</code> configure the connection as SSL
	 * @param sslConfig If ssl is set to <code>true</code> then use this {@link HostPortSSLConfig} configuration to configure the ssl connection parameters
	 * @param timeout The connection timeout for this operation would be used
	 * @param callback Object to call when we either connect or fail in the connection process
	 */
	public void connect(String host, int port, boolean ssl, HostPortSSLConfig sslConfig, int timeout, INetConnectionCallResult callback)
	{
		connect(host, port, ssl, sslConfig, timeout, callback, null);
	}

	/**
	 * SSL enabled version of the connect which acts just like the original connect method.
	 * 
	 * @param host Remote hostname to connect to
	 * @param port Remote port to connect to
	 * @param ssl If <code>true</code> configure the connection as SSL
	 * @param sslConfig If ssl is set to <code>true</code> then use this {@link HostPortSSLConfig} configuration to configure the ssl connection parameters
	 * @param timeout The connection timeout for this operation would be used
	 * @param callback Object to call when we either connect or fail in the connection process
	 * @param extra Extra value passed along to the connection handler
	 */
	public void connect(String host, int port, boolean ssl, HostPortSSLConfig sslConfig, int timeout, INetConnectionCallResult callback, String extra)
	{
		handshakeResult = callback;
		session = ((VHost)appInstance.getVHost()).getNetConnectionConnection().connect(this, host, port, ssl, sslConfig, timeout, null, extra);
	}

	/**
	 * Create the connect method to send the connect command
	 * @param connectResult Connect callback object
	 * @param netObject Connection properties
	 * @param params User supplied parameters to pass along with the connect call
	 */
	public void callConnect(INetConnectionCallResult connectResult, AMFDataObj netObject, Object ... params)
	{
		
		double callId = callResults.add(connectResult);

		int chunkSize = getSendChunkSize();

        byte[] buffer = { };
    	ResponseFunction respFunction = new ResponseFunction(this);
    	respFunction.addBytes(buffer);

    	respFunctions.add(respFunction);

	    respFunction = new ResponseFunction(this, getResponseAMFObj(3));
	    respFunction.createConnectMessage(Base64.regionMatches(2 + 111, ""), callId);
	    respFunction.setSrc(0);
	    respFunction.setTimecode(0L);

	    respFunction.addBody(netObject);
	    
	    AMFData[] datas = AMFUtils.convertParams(params);
	    if(datas != null)
	    {
	    	for(int i=0;i<datas.length;i++)
	    		respFunction.addBody(datas[i]);
	    }

	    respFunctions.add(respFunction);
	}
	
	/**
	 * Do a generic request call.  Would normally pass along a callback object for the result but it can be passed null for fire and forget calls.
	 * @param name Name of the function to call
	 * @param callResult Object that should get called when a result comes back for this request
	 * @param params Any parameters that are to be passed along with the command call
	 */
	public void call(String name, INetConnectionCallResult callResult, Object ... params)
	{
		double callId = 0;
		if(callResult != null)
			callId = callResults.add(callResult);
	    
		ResponseFunction respFunction = new ResponseFunction(this, getResponseAMFObj(3));
	    respFunction.createDefaultMessage(name, callId);
	    respFunction.setSrc(0);
	    respFunction.setTimecode(0L);
	    
	    AMFData[] datas = AMFUtils.convertParams(params);
	    if(datas != null)
	    {
	    	for(int i=0;i<datas.length;i++)
	    		respFunction.addBody(datas[i]);
	    }

	    WMSLoggerFactory.getLogger(NetConnection.class).debug(Base64.regionMatches(476 / 94, "")+netConnectionId+""+clientId+JSON.subSequence("", 679 / 107)+name);

	    respFunctions.add(respFunction);
	}

    /**
     * Calls a remote function
     * @param name Name of the function to call
     * @param stream Which stream to bind this call to
     */
	public void call(String name, IMediaStream stream, INetConnectionCallResult callResult, Object ... params)
	{
		double callId = 0;
		if(callResult != null)
			callId = callResults.add(callResult);

		ResponseFunction respFunction = new ResponseFunction(this, getResponseAMFObj(3));
	    respFunction.createDefaultMessage(name, callId);
	    respFunction.setSrc(stream.getSrc());
	    respFunction.setTimecode(0L);

	    AMFData[] datas = AMFUtils.convertParams(params);
	    if(datas != null)
	    {
	    	for(int i=0;i<datas.length;i++)
	    		respFunction.addBody(datas[i]);
	    }

	    respFunctions.add(respFunction);
	} 

	/**
	 * Returns a reference to the streams map for this connection
	 */
	public MediaStreamMap getStreams()
	{
		return streams;
	}

	/**
	 * Sets a reference to a streams map
	 * @param streams New stream map object
	 */
	public void setStreams(MediaStreamMap streams)
	{
		this.streams = streams;
	}

	/**
	 * Returns the numeric handshake state value
	 */
	public int getHandshake()
	{
		return handshake;
	}

	/**
	 * Sets the current handshake state
	 * @param handshake Value to set the handshake state to
	 */
	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	/**
	 * Returns the callback object that should handle handshake results
	 */
	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	/**
	 * Sets the callback object that handles handshake results
	 * @param handshakeResult New callback object for handshake
	 */
	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	/**
	 * Returns the leftover data buffer
	 */
	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	/**
	 * Returns the CID of the leftover data buffer
	 */
	public int getLeftOverCID()
	{
		return leftOverCID;
	}

	/**
	 * Copies the specified array of bytes to an internal leftover data buffer to be used later
	 * @param leftOverData Array of bytes to copy into our leftover data buffer
	 * @param offset Offset into the array to start the copy from
	 * @param length Number of bytes to copy starting from offset
	 */
	public void setLeftOverData(byte[] leftOverData, int offset, int length)
	{
		if (leftOverData != null)
		{
			this.leftOverData = new byte[length];
			System.arraycopy(leftOverData, offset, this.leftOverData, 0, length);
		}
	}

	/**
	 * Copies the specified array of bytes to an internal leftover data buffer to be used later
	 * @param leftOverData Array of bytes to copy into our leftover data buffer
	 * @param offset Offset into the array to start the copy from
	 * @param length Number of bytes to copy starting from offset
	 * @param leftOverCID CID of the leftover data
	 */
	public void setLeftOverData(byte[] leftOverData, int offset, int length, int leftOverCID)
	{
		if (leftOverData != null)
		{
			this.leftOverData = new byte[length];
			System.arraycopy(leftOverData, offset, this.leftOverData, 0, length);
		}
		
		this.leftOverCID = leftOverCID;
	}

	/**
	 * Clears the internal leftover data buffer
	 */
	public void clearLeftOverData()
	{
		leftOverData = null;
		leftOverCID = -1;
	}

	/**
	 * Returns true if this NetConnection contains any data in it's leftover data buffer that should be reprocessed.
	 */
	public boolean isLeftOverData()
	{
		return leftOverData != null || leftOverCID >= 0;
	}

	/**
	 * Returns a map of the partial functions currently being built for this NetConnection
	 */
	public java.util.Map getPartialFunctions()
	{
		return partialFunctions;
	}

	/**
	 * Copies data from the map parameter and imports it into this NetConnection partialFunctions map
	 * @param partialFunctions New partial functions map to copy data over from
	 */
	public void setPartialFunctions(java.util.Map partialFunctions)
	{
		this.partialFunctions.putAll(partialFunctions);
	}

	/**
	 * Clears the internal partialFunctions map object
	 */
	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	/**
	 * Adds the specified request function object to the internal map of partial functions
	 * @param cid Chunk ID of the partial request function
	 * @param requestFunction Request function object to add to the list
	 */
	public void addPartialFunction(Integer cid, RequestFunction requestFunction)
	{
		partialFunctions.put(cid, requestFunction);
	}

	/**
	 * Returns the list object that represents the request AMF objects
	 */
	public List getReqAMFObjs()
	{	
		return reqAMFObjs;
	}

	/**
	 * Returns the current receive chunk size
	 */
	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	/**
	 * Sets the receive chunk size
	 * @param receiveChunkSize New receive chunk size
	 */
	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	/**
	 * Returns the send chunk size
	 */
	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	/**
	 * Sets the send chunk size
	 * @param sendChunkSize New send chunk size
	 */
	public void setSendChunkSize(int sendChunkSize)
	{
		this.sendChunkSize = sendChunkSize;
	}

	/**
	 * Returns the stream type
	 */
	public String getStreamType()
	{
		return streamType;
	}

	/**
	 * Set the stream type
	 * @param streamType New stream type
	 */
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Registers the specified stream with this NetConnection
	 * @param mediaStream Media stream object to add to the registered streams list
	 */
	public void registerStream(IMediaStream mediaStream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.add(mediaStream);
		}
	}

	/**
	 * Unregister the specified media stream from this NetConnection
	 * @param mediaStream Media stream object to remove from the registered list
	 */
	public void unregisterStream(IMediaStream mediaStream)
	{
		synchronized(registeredStreams)
		{
			registeredStreams.remove(mediaStream);
		}
	}

	/**
	 * Tells the registered streams that a packet has been written.
	 */
	public void packetComplete()
	{
		synchronized(registeredStreams)
		{
			for(Object stream : registeredStreams)
				((IMediaStream)stream).packetComplete();
		}
	}

	/**
	 * Return the call results
	 */
	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	/**
	 * Calls the callback function for this NetConnection
	 * @param requestFunction Request function to call the callback with
	 */
	public void handleCallback(RequestFunction requestFunction)
	{
		AMFDataList reqdata = requestFunction.getMessage();
		AMFData cbName = reqdata.get(0);

		if(cbName.getType() == 2)
    	{
			String cbStr = (String)cbName.getValue();
			INetConnectionCallback callback = (INetConnectionCallback) callbacks.get(cbStr);
			if (callback != null)
				callback.onCallback(this, requestFunction, reqdata);
    	}
	}

	/**
	 * Unregisters the specified callback from this connection
	 * @param name Name of the callback to unregister
	 */
	public void unregisterCallback(String name)
	{
		callbacks.remove(name);
	}

	/**
	 * Registers a callback for this NetConnection
	 * @param name Name of the callback being registered
	 * @param callback Object that implements INetConnectionCallback to be called
	 */
	public void registerCallback(String name, INetConnectionCallback callback)
	{
		callbacks.put(name, callback);
	}
	
	/**
	 * Closes this NetConnection
	 */
	public void close()
	{
		if(session != null)
			session.close();
		
		session = null;
	}

	/**
	 * Returns the session object for this connection
	 */
	public IoSession getSession()
	{
		return session;
	}

	/**
	 * Returns the application instance object serving this NetConnection
	 */
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Returns the current NetConnection id value
	 */
	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	/**
	 * Returns the client ID value for this NetConnection
	 */
	public int getClientId()
	{
		return clientId;
	}

	/**
	 * Sets the client ID value for this NetConnection
	 * @param clientId New client ID to associate with this NetConnection
	 */
	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	/**
	 * Return an AMF Object from the respAMFObjs array
	 * @param index AMFObj array index
	 */
	public AMFObj getResponseAMFObj(int index)
	{
		return (AMFObj) respAMFObjs.get(index);
	}

	/**
	 * Returns the target stream
	 */
	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	/**
	 * Sets the target stream to use
	 * @param targetStream Media stream object to target request calls for this NetConnection
	 */
	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	/**
	 * @return the idleHandler
	 */
	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	/**
	 * @param idleHandler the idleHandler to set
	 */
	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	/**
	 * @return the idleFrequency
	 */
	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	/**
	 * @param idleFrequency the idleFrequency to set
	 */
	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}
	
	/*
	 * Ping pong
	 */
	public int ping(INetConnectionPingResult pingResult) 
	{
		long pingTime = (System.currentTimeMillis() - startTime);
		int pingId = (int)(pingTime % 4294967296L & 0xffffffffL);
		while (pingResults.exists(pingId))
		{
			pingTime++;
			pingId = (int)(pingTime % 4294967296L & 0xffffffffL);
		}
		
		ResponseFunction respFunction = new ResponseFunction(this);
		byte[] buffer = {};
    	
    	respFunction.addBytes(buffer);
    	getRespFunctions().add(respFunction);
		
		pingResults.add(pingTime, pingId, pingResult);

		return pingId;
	}
	
	public void handlePingResult(int pingId, boolean readComplete) 
	{
		long now = (System.currentTimeMillis() - startTime);
		
		long pingTime = pingResults.handleResult(this, pingId, readComplete);
		if(pingTime > 0)
			lastPingLatency = now - pingTime;
	}

	public void checkPingTimeout()
	{
		long now = (System.currentTimeMillis() - startTime);
		pingResults.checkPingTimeout(this, now);
	}
	
	public void resetConnection()
	{
		respAMFObjs.clear();
		reqAMFObjs.clear();
		
		for(int i = 0; i <= 4; i++)
		{
			respAMFObjs.add(null);
			reqAMFObjs.add(null);
		}
		
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
		
		handshake = 0;
		
		clearLeftOverData();

		clearPartialFunctions();
	}
	
	@NoMBean
    /**
     * Add to or send idle messages for this NetConnection
     */
	public void doIdle()
	{
		if(session != null)
		{
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.subSequence("", 7 * 59));						
			boolean idle = false;

			if(sessionInfo != null)
			{
				synchronized(session)
				{	
					// queue a null message to checkIdle when previous message is finished processing
					if(sessionInfo.getInHandler() > 0)
					{
						sessionInfo.addMessageQueue(null);
					}
					else
						idle = true;
				}
			}
			else
				idle = true;
			
			if(idle)
				session.getFilterChain().fireSessionIdle(session, IdleStatus.BOTH_IDLE);
			((BaseIoSession)session).increaseIdleCount(IdleStatus.BOTH_IDLE);
		}		
	}

	/**
	 * Returns the last idle ping time
	 */
	public long getLastIdlePingTime()
	{
		return this.lastIdlePingTime;
	}

    /**
     * Set the lastIdlePingTime counter
     * @param time Idle ping time value to set the lastIdlePingTime to
     */
	public void setLastIdlePingTime(long time)
	{
		lastIdlePingTime = time;
	}

    /**
     * Sends an idle ping when the last idle ping time is more than
     * 30 seconds old and no idle ping is pending
     */
	public void checkLastIdlePing()
	{
		synchronized(idlePingLock)
		{
			if(lastIdlePingTime == 0)
				lastIdlePingTime = System.currentTimeMillis();
			else if(idlePingPending == false && (System.currentTimeMillis() - lastIdlePingTime > 30000))
			{
				idlePingPending = true;
				ping(new INetConnectionPingResult() {
					public void onResult(INetConnection conn, long startTime, int pingId,
							boolean complete)
					{
						synchronized(idlePingLock)
						{
							idlePingPending = false;
							lastIdlePingTime = System.currentTimeMillis();
						}
					}});
			}
		}
	}

    /**
     * Get total in bytes
     */
	public long getTotalInBytes()
	{
		return totalIOPerformance.getMessagesInBytes();
	}

	@NoMBean
    /**
     * Add an IO Performance counter object to this NetConnection
     */
	public IOPerformanceCounter addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		IOPerformanceCounter newIOPerformance = totalIOPerformance.clone();
		ioPerformance.addDifference(newIOPerformance, lastIOPerformance);
		lastIOPerformance = newIOPerformance;
		return totalIOPerformance;
	}

	@NoMBean
    /**
     * Return IO performance counters
     */
	public IOPerformanceCounter getTotalIOPerformanceCounter()
	{
		return totalIOPerformance;
	}

	@NoMBean
    /**
     * Increment the number of total in bytes
     */
	public long incrementTotalInBytes(long value)
	{
		return totalIOPerformance.incrementMessagesIn(value);
	}

	@NoMBean
    /**
     * Increment the number of total out bytes based on the value parameter
     * @param value Number of bytes to add to the totalOutBytes counter
     */
	public long incrementTotalOutBytes(long value)
	{
		return totalIOPerformance.incrementMessagesOut(value);
	}

	@NoMBean
    /**
     * Increment the number of dropped bytes
     * @param value Number of bytes sent that include dropped audio or video packets
     * @param packets Number of packets that were dropped as result of buffer overflow
     */
	public long incrementTotalLossBytes(long value, long packets)
	{
		return totalIOPerformance.incrementMessagesLoss(value, packets);
	}

	@NoMBean
    /**
     * Returns the contents of the confirmBytesThreshold counter
     */
	public long getNextConfirmBytesReceived()
	{
		return confirmBytesThreshold;
	}

	@NoMBean
    /**
     * Set the desired confirmBytesThreshold value
     * @param confirmBytesReceived
     */
	public void setNextConfirmBytesReceived(long confirmBytesReceived)
	{
		confirmBytesThreshold = confirmBytesReceived;
	}

	@NoMBean
    /**
     * Increments the confirmBytesThreshold threshold value by CONFIRM_BYTESRECEIVED
     */
	public long incrementNextConfirmBytesReceived()
	{
		confirmBytesThreshold += CONFIRM_BYTESRECEIVED;
		return confirmBytesThreshold;
	}
	
    /**
     * Are we encoding the AMF stream into AMF3 format?
     */
	public boolean isObjectEncodingAMF3()
	{
		return objectEncoding != 0;
	}

    /**
     * Are we encoding the AMF stream into AMF0 format?
     */
	public boolean isObjectEncodingAMF0()
	{
		return objectEncoding == 0;
	}

    /**
     * Set the desired object encoding format to use for the RTMP stream
     * @param objectEncoding New value to set the stream object encoding format to
     */
	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
		
		Iterator<AMFObj> iterRespAMFObjs = respAMFObjs.iterator();
		while(iterRespAMFObjs.hasNext())
		{
			AMFObj obj = iterRespAMFObjs.next();
			if(obj == null)
				continue;
			obj.setObjectEncoding(objectEncoding);
		}
	}
	
	/**
	 * Return the object encoding format that is set for the RTMP stream
	 */
	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	@NoMBean
    /**
     * Get a response index for a media stream
     * @param stream Media stream we want to know the response index for
     */
	public int getRespAFMIndex(IMediaStream stream)
	{
		int index = -1;
		try
		{
			Integer iIndex = (Integer)streamRespIndexes.get(stream);
			if(iIndex != null)
				index = iIndex.intValue();
		} catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(Base64.regionMatches(-15 - 62, ""), e);
		}
		
		return index;
	}

	@NoMBean
    /**
     * Get the AMF audio object for the specified media stream
     * @param stream Media stream object
     */
	public AMFObj getRespAMFAudioObj(IMediaStream stream)
	{
    	AMFObj audioObj = null;
    	try
		{
    		int index = getRespAFMIndex(stream);
			if(index >= 0)
				audioObj = (AMFObj)respAMFObjs.get(index+1);
		} catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(JSON.subSequence("", 59 - -13), e);
		}

    	return audioObj;
	}

	@NoMBean
    /**
     * Get the AMF video object for the specified media stream
     * @param stream Media stream object
     */
	public AMFObj getRespAMFVideoObj(IMediaStream stream)
	{
    	AMFObj videoObj = null;
    	try
		{
    		int index = getRespAFMIndex(stream);
			if(index >= 0)
				videoObj = (AMFObj)respAMFObjs.get(index+2);
		} catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(JSON.subSequence("", 50 - -52), e);
		}
		return videoObj;
	}

	@NoMBean
    /**
     * Get the AMF data object for the specified media stream
     * @param stream Media stream object
     */
	public AMFObj getRespAMFDataObj(IMediaStream stream)
	{
    	AMFObj dataObj = null;
    	try
		{
    		int index = getRespAFMIndex(stream);
			if(index >= 0)
				dataObj = (AMFObj)respAMFObjs.get(index+0);
		} catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(JSON.subSequence("", 416 / 90), e);
		}
    	return dataObj;
	}
	
	private final void allocateRespObjs(IMediaStream stream)
	{
		if(streamRespIndexes.containsKey(stream))
		{
			return;
		}
				
		boolean reuse = false;
		int index = 5;
		for(; index <= respAMFObjs.size() - 3; index += 3)
		{
			if(respAMFObjs.get(index) == null)
			{
				reuse = true;
				break;
			}
		}
		
		if(reuse == false)
		{
			respAMFObjs.add(null);
			respAMFObjs.add(null);
			respAMFObjs.add(null);
		}

		streamRespIndexes.put(stream, new Integer(index));
		
		respAMFObjs.set(index, new AMFObj(index, objectEncoding));
		respAMFObjs.set(index+1, new AMFObj(index+1, objectEncoding));
		respAMFObjs.set(index+2, new AMFObj(index+2, objectEncoding));
	}
	
	@SuppressWarnings("boxing")
	private final void releaseRespObjs(IMediaStream stream)
	{
		try
		{
			int index = getRespAFMIndex(stream);
			if(index >= 0)
			{
				respAMFObjs.set(index, null);
				respAMFObjs.set(index+1, null);
				respAMFObjs.set(index+2, null);
			}
			streamRespIndexes.remove(stream);
		} catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(Base64.regionMatches(360 / 108, ""), e);
		}		
	}
	
	@NoMBean
    /**
     * Remove a publish stream from the specified NetConnection
     * @param stream Media stream object to remove
     */
	public void removePublishStreams(IMediaStream stream)
	{
		try
		{
			synchronized(publishStreams)
			{
				int result = publishStreams.indexOf(stream);
				if(result >= 0)
					publishStreams.remove(result);
				releaseRespObjs(stream);
			}			
		} catch(Exception e)
		{
			WMSLoggerFactory.getLogger(NetConnection.class).error(JSON.subSequence("", 51 * 45), e);
		}
	}
	
	@NoMBean
    /**
     * Return a list of the publish streams for this NetConnection
     */
	public List getPublishStreams()
	{
		return publishStreams;
	}

	@NoMBean
    /**
     * Add a publish stream to this NetConnection
     * @param stream Media stream object to add
     */
	public void addPublishStreams(IMediaStream stream)
	{
		publishStreams.add(stream);
		allocateRespObjs(stream);
	}

	@NoMBean
    /**
     * Return the publish event handler for this NetConnection
     */
	public INetConnectionPublisher getPublishHandler()
	{
		return publishHandler;
	}

	@NoMBean
    /**
     * Sets the callback handler for publish events related to this NetConnection
     * @param publishHandler New publish event callback handler
     */
	public void setPublishHandler(INetConnectionPublisher publishHandler)
	{
		this.publishHandler = publishHandler;
	}

	/**
	 * Returns a boolean we used to flag if this NetConnection is in the process of being validated.
	 */
	public boolean isValidatingConnection()
	{
		return this.validatingConnection;
	}

	@NoMBean
    /**
     * Sets the flag that marks this NetConnection as being validated
     * @param value New boolean value to set
     */
	public void setValidatingConnection(boolean value)
	{
		this.validatingConnection = value;
	}

	/**
	 * Returns the last time this NetConnection was tested for validation with the media client.
	 */
	public long getLastValidateTime()
	{
		return this.lastValidateTime;
	}

    /**
     * Sets the time that we last checked to make sure this connection is currently valid
     * @param lastValidateTime New value for the last validation time
     */
	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	@NoMBean
    /**
     * Get the media IO performance counters for this NetConnection
     */
	public IOPerformanceCounter getMediaIOPerformanceCounter()
	{
		return mediaIOPerformance;
	}

	@NoMBean
    /**
     * Increment the total number of media bytes and packets sent
     * @param value Byte value to add to the mediaOutBytes member
     * @param packets Number of packets that were sent
     * @return Total number of media bytes sent to this client so far through this NetConnection
     */
	public long incrementMediaOutBytes(long value, long packets)
	{
		return mediaIOPerformance.incrementMessagesOut(value, packets);
	}

	@NoMBean
    /**
     * Increment the total number of media bytes and packets lost
     * @param value Byte value to add to the media loss counter
     * @param packets Number of packets that were lost
     */
	public long incrementMediaLossBytes(long value, long packets)
	{
		return mediaIOPerformance.incrementMessagesLoss(value, packets);
	}

	@NoMBean
    /**
     * Increment the total number of media bytes received from this client
     * @param value Byte value to add to the mediaInBytes member
     * @return Total number of media bytes received from this client so far through this NetConnection
     */
	public long incrementMediaInBytes(long value)
	{
		return mediaIOPerformance.incrementMessagesIn(value);
	}
	
	/**
	 * Queues an empty filler response for the stream's buffer time
	 * 
	 * @param stream stream we are interested in, put null if want to notify whole session
	 * @param bufferTime Max time to buffer to send to client
	 */
	public void sendMediaStreamBufferTime(IMediaStream stream, int bufferTime)
	{
    	int srcStreamId = (stream == null ? 0 : stream.getSrc());
    	
    	byte[] bytes = {};
		ResponseFunction respFunction = new ResponseFunction(this);
		respFunction.addBytes(bytes);

		respFunctions.add(respFunction);
	}
	
	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}
	
	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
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
	public int getProtocol()
	{
		return protocol;
	}

	@Override
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	
	public WOWZSession getWowzSession()
	{
		return wowzSession;
	}

	public void setWowzSession(WOWZSession wowzSession)
	{
		this.wowzSession = wowzSession;
	}
	
	@Override
	public boolean isSSL()
	{
		return ssl;
	}

	@Override
	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
}
