/*
 * Server module that sets up and tears down RTP ingest sessions on request from a client, each
 * identified by a caller-chosen key. setupRTPChannel destroys any session already under the key
 * and calls createSession. createSession builds a session and stream from the URL, the SDP and
 * per-track settings in the request, binds UDP ports, announces and records, and writes the
 * results back into the request object, which is then returned with sendResult. Three maps link
 * key, session id and client id. teardownRTPChannel, onDisconnect and onAppStop destroy sessions
 * through destroySession. Every map access happens under lock, which is reentrant because it is a
 * Java monitor. startSAPListener and stopSAPListener control an optional listener thread.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	/**
	 * Set in onAppStart. destroySession and createSession use it to reach the server's RTP
	 * context.
	 */
	private IApplicationInstance appInstance = null; 
	private RTPSAPListener sapListener = null;

	/**
	 * These three maps are written together at the end of createSession and cleared together by
	 * destroySession, so a key appears in all of them or in none.
	 */
	private Map<String, String> sessionIdsByKey = new HashMap<String, String>();
	private Map<Integer, String> keysByClientId = new HashMap<Integer, String>();
	private Map<String, Integer> clientIdsByKey = new HashMap<String, Integer>();
	Object lock = new Object();
	
	
	@Override
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.regionMatches(320 / 102, ""));
		this.appInstance = appInstance;
	}
	
	@Override
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger().info(Base64.regionMatches(26 - 21, ""));

		// The SAP listener thread is stopped first, and then every session is destroyed under the
		// lock.
		if (sapListener != null)
			sapListener.quit();
		sapListener = null;
	
		
		synchronized(lock)
		{
			// destroySession removes entries from the map, so iterate over a copy
			for(String key : new ArrayList<String>(sessionIdsByKey.keySet()))
			{
				destroySession(key);
			}
			sessionIdsByKey.clear();
		}
	}

	/**
	 * Starts one daemon listener thread, so it does not keep the JVM alive. A second call while
	 * the thread is running only logs.
	 */
	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (sapListener == null)
		{
			sapListener = new RTPSAPListener();
			sapListener.setDaemon(true);
			sapListener.start();
		}
		else
			getLogger().info(JSON.subSequence("",49*27));
	}
	
	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (sapListener != null)
			sapListener.quit();
		sapListener = null;
	}
		
	/**
	 * Destroys the session that the disconnecting client created. Clients without a session are
	 * ignored.
	 */
	public void onDisconnect(IClient client)
	{
		synchronized(lock)
		{
			Integer clientId = new Integer(client.getClientId());
			if (keysByClientId.containsKey(clientId))
				destroySession(keysByClientId.get(clientId));
		}
	}
			
	/**
	 * The map entries are removed before any shutdown work, so the key is freed even if a later
	 * step throws. Exceptions are logged here and never reach the caller.
	 */
	private final void destroySession(String key)
	{
		WMSLogger logger = getLogger();
		synchronized(lock)
		{
			
			try
			{
				String sessionId = sessionIdsByKey.remove(key);
  			
				Integer clientId = clientIdsByKey.remove(key);
				if (clientId != null)
					keysByClientId.remove(clientId);
					
				if (sessionId == null)
				{
					logger.warn(JSON.subSequence("",9*39) + key);
			    }
				else
				{
					RTPSessions sessions = appInstance.getVHost().getRTPContext().getSessions();
					
					RTPRequestStatus status = new RTPRequestStatus();
					
					RTPSession session = sessions.getSession(sessionId);
					// Listeners are notified before the session leaves the session list, and
					// shutdown runs last.
					sessions.notifySessionDestroy(session.getAppInstance(), session);
					sessions.removeSession(sessionId);
					
					if (session == null)
						logger.warn(Base64.regionMatches(54 - -30, "") + key + Base64.regionMatches(47 * 39, "") + sessionId);
					else
					{
						logger.info(Base64.regionMatches(2, "") + key + JSON.subSequence("",1009/177) + sessionId);
						session.shutdown(status);
					}
				}
			}
			catch(Exception e)
			{
				logger.error(JSON.subSequence("",17*43) + e.toString(), e);
			}
		}
	}

	/**
	 * The session is registered and its id written into params before the stream is built. The key
	 * maps are filled only at the end, so a failure part-way leaves no entry for the key.
	 * Exceptions are logged, not thrown.
	 */
	private final void createSession(IClient client, String key, AMFDataObj params)
	{
		WMSLogger logger = getLogger();
		
	    synchronized(lock)
	    {
	    	try 
	    	{
	    		RTPContext rtpContext = client.getVHost().getRTPContext();
	    		RTPSessions sessions = rtpContext.getSessions();
	    				
	    		String sessionId = sessions.getNextSessionId();
	    		RTPSession session = new RTPSession(sessionId);
	    		
	    		sessions.addSession(session);
	    		
	    		// The caller reads the new session id from params, because setupRTPChannel sends
	    		// this same object back.
	    		params.put(JSON.subSequence("",982/218), sessionId);

	    		String urlStr = params.getString(JSON.subSequence("",127+126));
	    		RTPUrl rtpUrl = new RTPUrl(urlStr);
			    String urlId = rtpUrl.getUrlId();

			    String sdpInfo = params.getString(JSON.subSequence("",84+40));
			    
			    RTPStream rtpStream = RTPUtils.decodeStreamInfo(appInstance, rtpContext, urlId, sdpInfo);
    			rtpStream.setMode(2);

			    session.addRTSPStream(rtpStream);
    		
			    // The host comes from the URL only when the SDP supplied none.
			    if (rtpStream.getHost() == null)
			    	rtpStream.setHost(rtpUrl.getHost());
				
		    	rtpStream.setAppName(rtpUrl.getAppName());
		    	rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
		    	
		    	String queryStr = rtpUrl.getQueryStr();
		    	
        		String rtspStreamName = rtpUrl.getStreamName();

		    	// The stream name from the URL is split into a base name and an extension, and the
		    	// stream keeps them separately.
		    	String[] streamNameParts = ModuleUtils.decodeStreamExtension(rtspStreamName,Base64.regionMatches(21, ""));
    			String streamName = streamNameParts[0];
    			String streamExt = streamNameParts[1];

    			rtpStream.setStreamName(streamName);
    			rtpStream.setStreamNameLogging(streamName);
    			rtpStream.setStreamExt(streamExt);

    			
    			rtpStream.setStreamQueryStr(queryStr);
    		
			    sessions.notifySessionCreate(client.getAppInstance(),session);


					
					RTPRequestStatus status = new RTPRequestStatus();

					rtpStream.announce(status);
					
					if (params.containsKey(JSON.subSequence("",1393/247)))
						rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(params.getString(JSON.subSequence("",29*59))));
					
					
					if (params.containsKey(Base64.regionMatches(114, "")))
					{
						AMFDataMixedArray tracks = (AMFDataMixedArray)params.get(JSON.subSequence("",1327/218));

						// Only tracks that the SDP declared are configured, and unknown keys are
						// skipped. The stream is created lazily when the first matching track is
						// reached.
						for (String trackKey : (List<String>)tracks.getKeys())
						{
							AMFDataObj trackObj = tracks.getObject(trackKey);

							RTPTrack rtpTrack = rtpStream.getTrack(trackKey);
							if (rtpTrack == null)
								continue;

			
							if (rtpStream.streamExists() == false)
								rtpStream.createStream(status, appInstance);
								

							if (trackObj.containsKey(JSON.subSequence("",78+78)))
								rtpTrack.setSamplesPerFrame(Integer.parseInt(trackObj.getString(Base64.regionMatches(13*45, ""))));
								
							if (trackObj.containsKey(JSON.subSequence("",39*43)))
								rtpTrack.setWaitForFirstEnd(Boolean.parseBoolean(trackObj.getString(JSON.subSequence("",123/40))));
									
				
							// An explicit transport string is passed to setup as is. Without one,
							// local ports are chosen and the transport stays null.
							String rtspTransport = null;
							if (trackObj.containsKey(JSON.subSequence("",-52-(-16))))
								rtspTransport = trackObj.getString(Base64.regionMatches(31*41, ""));
							else
							{
								int portNum = -1;
								if (trackObj.containsKey(JSON.subSequence("",8-(-16))))
									portNum = trackObj.getInt(JSON.subSequence("",49+112));

								// A requested port is tried first. If none was given or that
								// request returns a negative number, any free pair is taken. RTCP
								// always uses the RTP port plus one, so asking for 5000 gives 5000
								// and 5001 when that pair is granted.
								if (portNum >= 0)
									portNum = rtpContext.acquireUDPPortPair(portNum);
								if (portNum < 0)
									portNum = rtpContext.acquireUDPPortPair();
								rtpTrack.setRTPInPortNum(portNum);
								rtpTrack.setRTCPInPortNum(portNum+1);
							}

							rtpTrack.setup(status, rtspTransport);
							rtpTrack.play(status, false);

							// The ports actually bound are written back into the track object so
							// that the client learns them.
							trackObj.put(Base64.regionMatches(31*55, ""), rtpTrack.getRTPInPortNum());
							trackObj.put(Base64.regionMatches(65, ""), rtpTrack.getRTCPInPortNum());
						}
					}
					
					rtpStream.record(status);
    			
    			// The status collected over announce, setup, play and record is returned in params
    			// as a response code and message.
    			params.put(Base64.regionMatches(1191/195, ""), status.getResponseCode());
    			params.put(JSON.subSequence("",-42-48), status.getResponseMessage());
    			
    			logger.info(JSON.subSequence("",90-56) + key + Base64.regionMatches(-53 - -44, "") + sessionId);
    				    		
	    		Integer clientId = new Integer(client.getClientId());
	    		sessionIdsByKey.put(key, sessionId);
	    		keysByClientId.put(clientId, key);
	    		clientIdsByKey.put(key, clientId);
			} 
	    	catch (Exception e) 
	    	{
				logger.error(Base64.regionMatches(444/84, "") + e.toString(), e);
			}
	    	
	    }
	
		return;		    
    }

	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		// The request carries the key at index 3 and the settings object at index 4.
		String key = params.getString(3);
		AMFDataObj inParams = params.getObject(4);
		
		getLogger();

	    // Holding the lock across destroy and create makes replacing a session under one key
	    // atomic with respect to other requests.
	    synchronized(lock)
	    {
	    	if (sessionIdsByKey.containsKey(key))
	    		destroySession(key);
	    	createSession(client, key, inParams);
	    }

	    // This runs outside the lock and sends the settings object, which createSession has filled
	    // in, or left partly filled if it failed.
	    sendResult(client, params, inParams);
	}

	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String key = params.getString(3);

		getLogger();

	    synchronized(lock)
	    {
	    	// An unknown key is ignored silently.
	    	if (sessionIdsByKey.containsKey(key))
	    		destroySession(key);
	    }
	}
}
