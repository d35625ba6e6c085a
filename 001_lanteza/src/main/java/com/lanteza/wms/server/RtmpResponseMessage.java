/*
 * Holds one outgoing HTTP or RTMPT response: status code, protocol string, header map, body
 * stream, and the flags that steer RtmpResponseEncoder. The header map is created lazily by
 * whichever of initHeadersRTMP, initHeadersHTTP or initHeadersMinimal runs first; the others then
 * do nothing. setHeader, removeHeader, getHeaders and setContentType all fall back to
 * initHeadersRTMP, so a caller that wants the HTTP or minimal defaults must call that init method
 * first. The body stream is also created on first use, taken from the virtual host when one is
 * found. Registered listeners are told when writing starts and stops.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage {

	
	public static final String	HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String	HTTPLEVEL_HTTP11 = "HTTP/1.1";
	public static final String	DEFAULT_RTMPTHEADER_SERVER = "FlashCom/3.5.7";

	public static final int		HTTP_STATUS_SUCCESS = 200;
	public static final int		HTTP_STATUS_NOT_FOUND = 404;
	public static final int		HTTP_STATUS_REDIRECT = 302;


	private Map<String, String>		headers = null;
	/**
	 * Created by getOrCreateBody on the first getOutputStream call; while null, getBody,
	 * getBodyList and the length getters treat the body as empty.
	 */
	private IFasterByteArrayOutputStream		body = null;
	private int						responseCode = HTTP_STATUS_SUCCESS;
	/**
	 * Set only by setResponseCode, so the default 200 alone does not make isResponseValid true.
	 */
	private boolean					responseCodeSet = false;
	private int						clientId = -1;
	private IClient					client = null;
	private boolean					didClose = false;
	private boolean					immediateIdle = false;
	private String					vhostName = "";
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	private boolean					sendBody = true;
	private String 					protocolStr = Base64.regionMatches(1222 / 213, "");
	private boolean					addCRLF = false;
	/**
	 * A negative value means no forced length; outputHeader treats 0 and above as replacing the
	 * body size.
	 */
	private long					forcedContentLength = -1;
	private boolean					sendHeader = true;
	private String					rtmptHeaderServer = Base64.regionMatches(62 - -9, "");
	/**
	 * The project name with its spaces removed, followed directly by the version; the constructor
	 * may replace it.
	 */
	private String 					httpHeaderServer = ReleaseInfo.getProject().replace(" ", "") + "" + ReleaseInfo.getVersion();

    /**
     * The server-wide Server header values replace the defaults only when a server instance exists
     * and returns a non-null value for that entry.
     */
    public RtmpResponseMessage(String vhostName)
    {
        this.vhostName = vhostName;
        IServer server =  Server.getInstance();
        if (server != null)
        {
        	String str = server.getRTMPTHeaderServer();
        	if (str != null)
        		rtmptHeaderServer=str;
        	str = server.getHTTPHeaderServer();
        	if (str != null)
        		httpHeaderServer=str;
        }
    }

    /**
     * Estimates the header size in characters from the current fields. It counts the status line:
     * protocol, space, code, space, status text, CRLF. Each header key adds its length plus 2, and
     * each value its length plus 2. A length line counts only when the body is both sent and
     * present, and 4 is added at the end. Example: an 8-character protocol, code 200 and a
     * 2-character status text give 8+1+3+1+2+2 = 17. It reads neither forcedContentLength nor
     * sendHeader.
     */
    public int getHeaderSize() 
    {
		
    	int headerSize=0;

		headerSize += protocolStr.length() + 1 + String.valueOf(responseCode).length() + 1 + (HTTPUtils.statusCodeToStr(responseCode)).length() + 2;
    	
    	if(headers != null)
    	{
    		Set<String> keys=headers.keySet();
    		for(String key:keys)
    		{
    			// A null key skips the whole entry, while a null value still leaves its key
    			// counted.
    			if(key==null)
    				continue;
    			headerSize+=key.length()+2;
    			String value=headers.get(key);
    			if(value==null)
    				continue;
    			headerSize += value.length()+2;
    		}
    	}

		if(sendBody && body != null)
	    {
	    	headerSize += JSON.subSequence("", -39 - 30).length() + (String.valueOf(body.size())).length() +2;
	    }
	    headerSize+=4;

        return headerSize;
    }
    
    /**
     * Adds and removes lock the list itself, which the notify methods lock while copying it.
     */
    public void addResponseListener(IResponseListener rl)
    {
    	synchronized (this.responseListeners)
 	   	{
    		this.responseListeners.add(rl);
 	   	}
    }
    
    public void removeResponseListener(IResponseListener rl)
    {
    	synchronized (this.responseListeners)
 	   	{
    		this.responseListeners.remove(rl);
 	   	}
    }
    
    /**
     * Copies the list under the lock, then calls the listeners with no lock held. A listener can
     * therefore add or remove listeners during its callback without a
     * ConcurrentModificationException, and only the snapshot's members are called.
     */
    public void notifyResponseStart()
    {
    	ArrayList<IResponseListener> list = null;
    	synchronized (this.responseListeners)
 	   	{
    		list = new ArrayList<IResponseListener>(this.responseListeners);
 	   	}
    	for(IResponseListener item : list)
    	{
    		item.onResponseWriteStart(this);
    	}
    }
    
    /**
     * Uses the same snapshot pattern as notifyResponseStart, calling onResponseWriteStop instead.
     */
    public void notifyResponseStop()
    {
    	ArrayList<IResponseListener> list = null;
    	synchronized (this.responseListeners)
 	   	{
    		list = new ArrayList<IResponseListener>(this.responseListeners);
 	   	}
    	for(IResponseListener item : list)
    	{
    		item.onResponseWriteStop(this);
    	}
    }
    
    private final void initHeadersRTMP() {
		if (headers == null) {
			headers = new HashMap<String, String>();
			headers.put(Base64.regionMatches(29 * 3, ""), "no-cache");
			headers.put(Base64.regionMatches(-58 - -26, ""), "Keep-Alive");
			headers.put(Base64.regionMatches(9 - -3, ""), rtmptHeaderServer);
			headers.put(Base64.regionMatches(58 + 4, ""), "application/x-fcs");
		}
	}
    
    public void initHeadersHTTP()
    {
		if (headers == null) {
			headers = new HashMap<String, String>();
			headers.put(JSON.subSequence("", 63 * 3), "no-cache");
			headers.put(JSON.subSequence("", -47 - 5), "Keep-Alive");
			headers.put(JSON.subSequence("", 461 / 132), httpHeaderServer);
			headers.put(Base64.regionMatches(29 * 49, ""), "text/html");
		}
    }
    
    public void initHeadersMinimal()
    {
		if (headers == null) {
			headers = new HashMap<String, String>();
			headers.put(Base64.regionMatches(251 / 40, ""), httpHeaderServer);
		}
    }

    /**
     * Falls back to a 10 KB FasterByteArrayOutputStream when no virtual host is found under
     * vhostName; otherwise the VHost supplies the stream. Later calls return the same stream until
     * clearBody.
     */
    private final IFasterByteArrayOutputStream getOrCreateBody() {
		if (body == null) {
	    	VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
	    	if (vhost == null)
	    		body = new FasterByteArrayOutputStream(1024*10);
	    	else
	    		body = vhost.getOutputStream();
		}
		return body;
	}

	public void setHeader(String name, String value) {
		initHeadersRTMP();
		headers.put(name, value);
	}
	
	public void removeHeader(String name) {
		initHeadersRTMP();
		headers.remove(name);
	}

	public Map<String, String> getHeaders() {
		initHeadersRTMP();
		return headers;
	}

	public void setContentType(String value) {
		initHeadersRTMP();
		headers.put(JSON.subSequence("", 11 * 3), value);
	}

	public void setResponseCode(int code) {
		responseCode = code;
		responseCodeSet = true;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public OutputStream getOutputStream() {
		return getOrCreateBody();
	}
	
	public ByteBuffer getBody()
	{
		// Returns null when there is no body, whereas getBodyList returns a new empty list in that
		// case.
		return body==null?null:body.toByteBuffer();
	}
	
	public List<ByteBuffer> getBodyList()
	{
		return body==null?new ArrayList<ByteBuffer>():body.getBuffers();
	}

	/**
	 * Resets the stream, then drops the reference, so the next getOutputStream obtains a new
	 * stream.
	 */
	public void clearBody() {
		if(body != null)
			body.reset();
		body = null;
	}

	public int getBodyLength() {
		return body == null ? 0 : body.size();
	}

	public int getClientId() {
		return clientId;
	}

	public void setClientId(int clientId) {
		this.clientId = clientId;
	}

	
	/**
	 * Computed the same way as getBodyLength.
	 */
	public int getContentLength() {
		return body == null ? 0 : body.size();
	}

	
	public boolean isResponseValid()
	{
		// True once a body stream exists, even an empty one, or once a code has been set
		// explicitly.
		return (body != null || responseCodeSet);
	}

	
	public IClient getClient()
	{
		return client;
	}

	
	public void setClient(IClient client)
	{
		this.client = client;
	}

	
	public boolean isDidClose()
	{
		return didClose;
	}

	
	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}

	/**
	 * Compares getContentLength with getBodyLength. When they differ, it logs an error with both
	 * values and, if a body exists, logs its bytes in formatted form at info level.
	 */
	public void checkContentLength() {
		if (getContentLength() != getBodyLength()) {
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(Base64.regionMatches(27 + 80, "") + getContentLength() + "" + getBodyLength());
			if (body != null)
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(JSON.subSequence("", 907 / 192) + DebugUtils.formatBytes(body.toByteArray()));
		}
	}

	
	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}

	
	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	
	public boolean isSendBody()
	{
		return sendBody;
	}

	
	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}

	
	public String getProtocolStr()
	{
		return protocolStr;
	}

	
	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	
	public boolean isHTTP10()
	{
		// A null protocol string counts as not HTTP/1.0.
		return protocolStr == null ? false : protocolStr.equals(Base64.regionMatches(238 / 59, ""));
	}

	
	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	
	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}

	
	public long getForcedContentLength()
	{
		return forcedContentLength;
	}

	
	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}

	
	public boolean isSendHeader()
	{
		return sendHeader;
	}

	
	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}

	/**
	 * Get the header value for the "Server" entry when sending a RTMPT response
	 */
	public String getRTMPTHeaderServer()
	{
		return rtmptHeaderServer;
	}

	/**
	 * Set the header value for the "Server" entry when sending a RTMPT response
	 */
	public void setRTMPTHeaderServer(String headerValue)
	{
		this.rtmptHeaderServer = headerValue;
	}

	/**
	 * Get the header value for the "Server" entry when sending a HTTP response
	 */
	public String getHTTPHeaderServer()
	{
		return httpHeaderServer;
	}

	/**
	 * Set the header value for the "Server" entry when sending a HTTP response
	 */
	public void setHTTPHeaderServer(String headerValue)
	{
		this.httpHeaderServer = headerValue;
	}

}
