/*
 * Adds an optional reply to a server callback on top of the profile handler's RTMP push
 * publishing. load reads one more boolean after the parent has consumed its keys. When the option
 * is on, internalConnect registers an UstreamPing handler on the session's net connection, and
 * that handler answers each callback with a call carrying the current destination stream name.
 * callbackRegistered limits registration to once per cycle, and callConnect clears it so the next
 * internalConnect registers again.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.HashMap;

import org.apache.mina.common.IoSession;

public class PushPublishRTMPUstream extends PushPublishRTMPProfileHandler
{
    public static final Class<PushPublishRTMPUstream> CLASS = PushPublishRTMPUstream.class;
    public static final String CLASSNAME = "";

	/**
	 * Defaults to true, so the handler is registered unless load reads a value other than true.
	 */
	boolean useUstreamPingPong = true;
	/**
	 * Set when a handler is registered and cleared by callConnect; it belongs to this instance,
	 * not to a particular session.
	 */
	boolean callbackRegistered = false;
	
	public boolean isUseUstreamPingPong()
	{
		return useUstreamPingPong;
	}

	public void setUseUstreamPingPong(boolean useUstreamPingPong)
	{
		this.useUstreamPingPong = useUstreamPingPong;
    	if (pushPublishStreamDebug)
    		WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(6 - -57, "")+useUstreamPingPong+JSON.subSequence("", 49 * 9)+appInstance.getContextStr());
	}

	public PushPublishRTMPUstream() throws LicensingException
	{
		super();
	}


	/* (non-Javadoc)
	 * @see com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMPProfileHandler#init(com.lanteza.wms.application.IApplicationInstance, java.lang.String, com.lanteza.wms.stream.IMediaStream, java.util.HashMap, java.util.HashMap, boolean)
	 */
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream srcStream, HashMap<String, String> streamConfig, HashMap<String, String> params, boolean debugLog)
	{
		super.init(appInstance, srcStreamName, srcStream, streamConfig, params, debugLog);
    	
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.pushpublish.protocol.rtmp.PushPublishRTMPProfileHandler#load(java.util.HashMap)
	 */
	@Override
	public void load(HashMap<String, String> params)
	{
		super.load(params);
		
		// Runs after super.load, so the parent's keys are already gone; parseBoolean turns any
		// text other than true, in any letter case, into false, which disables the reply.
		String useUstreamPingPong = PushPublishUtils.removeMapString(params, Base64.regionMatches(446 / 125, ""));
		if(useUstreamPingPong != null)
			setUseUstreamPingPong(Boolean.parseBoolean(useUstreamPingPong));
	}


	// answers the server's callback with a call carrying the destination stream name
	class UstreamPing extends ModuleBase implements INetConnectionCallback
	{
		
		PushPublishRTMPNetConnectionSession session = null;
		
		public UstreamPing(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}


		/* (non-Javadoc)
		 * @see com.lanteza.wms.netconnection.INetConnectionCallback#onCallback(com.lanteza.wms.netconnection.INetConnection, com.lanteza.wms.request.RequestFunction, com.lanteza.wms.amf.AMFDataList)
		 */
		public void onCallback(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			if (PushPublishRTMPUstream.this.pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(PushPublishRTMPUstream.CLASS).info(JSON.subSequence("", 15 * 57)+PushPublishRTMPUstream.this.appInstance.getContextStr());
			
			// dstStreamName is read when the callback fires, not when the handler is built, so a
			// name changed after connecting is the one sent.
			connection.call(JSON.subSequence("", 120 + 119), null, new Object[]{PushPublishRTMPUstream.this.dstStreamName});
		}
		
	}
	

	@Override
	protected IoSession internalConnect(PushPublishRTMPNetConnectionSession netConnection)
	{
    	if (pushPublishStreamDebug)
    		WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(49 * 19, "")+useUstreamPingPong+JSON.subSequence("", 41 * 15)+appInstance.getContextStr());

		// Registers only when the option is enabled and no handler has been added this cycle, and
		// sets the flag first so a repeated internalConnect before callConnect adds no second
		// handler.
		if (useUstreamPingPong && callbackRegistered == false)
    	{
        	if (pushPublishStreamDebug)
        		WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(94 + 126, "")+appInstance.getContextStr());

    		callbackRegistered = true;
        	netConnection.getNetConnection().registerCallback(JSON.subSequence("", -63 - 38), new UstreamPing(netConnection));
    	}

   		return super.internalConnect(netConnection);
	}

	@Override
	protected void callConnect(PushPublishRTMPNetConnectionSession session, String swfUrl)
	{
		// Clearing the flag before the parent connect runs lets the next internalConnect register
		// the handler again.
		callbackRegistered = false;
		super.callConnect(session, swfUrl);
	}

	
	
	
}
