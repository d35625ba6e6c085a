/*
 * RTSPCore answers each RTSP method for one client session, with one static handler per method and
 * no state of its own. Every handler follows the same sequence: it gives the session's matching
 * onXxx hook the first chance to act, treats an invalidated session as a 403, works on the
 * session's RTPStream if one exists, and then appends one RTSPResponseMessage carrying the result
 * code, the CSeq and the session id to the response list. DESCRIBE and ANNOUNCE build the stream
 * through resolveRTPStream. SETUP reuses that stream, takes one the RTP context cached by URL id,
 * or builds one itself, and then selects and sets up a track. PLAY, RECORD and PAUSE act only on
 * the stream already attached to the session, and TEARDOWN detaches it and shuts the session down.
 * The RTPRequestStatus carried through each call decides the reply code and, in several handlers,
 * whether the session is shut down and the response list marked closed.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * All members are static, so handlers keep nothing between requests; whatever must survive from
 * one RTSP request to the next lives in the RTPSession (its stream and its describe/announce
 * flags) or in the virtual host's RTPContext cache. Each public handler wraps its whole body in a
 * try/catch that logs and swallows exceptions, so a failure partway through can leave no response
 * added for that request.
 */
public class RTSPCore
{
    public static final String HEADER_SESSION = "";
    public static final String HEADER_CONTEXT = "";
    public static final String HEADER_PUBLIC = "";
    public static final String HEADER_USERAGENT = "";
    public static final String HEADER_TRANSPORT = "";
    
    /**
     * Builds an RTPStream for the request URL and registers it on the session. Mode 1 is the play
     * side, used by DESCRIBE and by SETUP with mode 1, and mode 2 is the record side, used by
     * ANNOUNCE. Pass SDP text to build the stream from an announced description, or null for an
     * empty stream. The result is null only when an exception occurs before construction.
     * Otherwise the stream is returned even if name resolution failed, with the failure left in
     * rtpStatus (for example 404), so callers must check rtpStatus and not just the return value.
     */
    private static RTPStream resolveRTPStream(RTPRequestStatus rtpStatus, RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responseList, int mode, String sdp, boolean isSetup) {
    	RTPStream rtpStream = null;
    	try
        {
    		// The URL id becomes the stream id. SETUP uses the same id, from getRTPUrl(request,
    		// true), as the key when it removes a cached stream from the context.
    		RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, isSetup);
            String streamId = rtpUrl.getUrlId();
            
            RTPContext rtpContext = request.getVHost().getRTPContext();
            
    		// With no SDP the stream starts empty and learns its tracks later, from describe; with
    		// SDP its tracks and host are decoded from the announced description.
    		if (sdp == null)
    		{
    			rtpStream = new RTPStream(rtpContext, streamId);
    		}
    		else
    		{
    			rtpStream = RTPUtils.decodeStreamInfo(rtpSession.getAppInstance(), rtpContext, streamId, sdp);
    		}
    		
    		// The client address from the WMS session info is stored as the stream's outgoing
    		// host, alongside the RTSP flag and the play/record mode.
    		String ipaddress = request.getWMSSessionInfo().getIpAddress();
    		rtpStream.setRTSP(true);
    		rtpStream.setMode(mode);
    		rtpStream.setOutHost(ipaddress);

            // The stream is added to the session before alias resolution, so a stream that later
            // fails with 404 is still attached to the session.
            rtpSession.addRTSPStream(rtpStream);
            
            // A host decoded from the SDP takes precedence, and the URL host is only a fallback
            // when the SDP gave none or no SDP was supplied.
            if (rtpStream.getHost() == null)
            {
            	rtpStream.setHost(rtpUrl.getHost());
            }
            
            rtpStream.setAppName(rtpUrl.getAppName());
            rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());

            String queryStr = rtpUrl.getQueryStr();
            String streamName = rtpUrl.getStreamName();
            
            String streamExt = JSON.subSequence("", -56 - 41);
            
            IApplicationInstance appInstance = rtpSession.getAppInstance();
            // The play alias is resolved through the concrete ApplicationInstance, so the instance
            // returned by the session must be of that class; otherwise the cast throws and the
            // catch below returns the partly configured stream.
            String resolvedStreamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, rtpSession); 
            // A null alias result means the name was refused: the status becomes 404, the session
            // is marked invalid and createStream is skipped, and each caller's failing-status
            // handling then decides what happens to the session.
            if (resolvedStreamName == null)
            {
            	RTSPStatics.setStatus(rtpStatus, 404);
            	rtpSession.setSessionValid(false);
            }
            else
            {
            	// The resolved name is split around the extension: element 0 is the base name,
            	// used both as the stream name and the name written to logs, and element 1 is the
            	// extension kept separately on the stream.
            	String[] streamParts = ModuleUtils.decodeStreamExtension(resolvedStreamName, streamExt);
            	String streamNameBase = streamParts[0];
            	String streamNameExt = streamParts[1];
            	
            	rtpStream.setStreamName(streamNameBase);
            	rtpStream.setStreamNameLogging(streamNameBase);
            	rtpStream.setStreamExt(streamNameExt);
            	rtpStream.setStreamQueryStr(queryStr);

            	// Creating the stream reports success or failure through rtpStatus rather than by
            	// exception or return value.
            	rtpStream.createStream(rtpStatus, appInstance);
            }
        }
        catch (Exception e)
        {
            // Any exception is logged and the method still returns what it has built, which may be
            // null if the failure came before the stream was constructed.
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.subSequence("", 1381 / 198),e);
        }

        return rtpStream;
    }
    
    /**
     * Wraps the single stream name in a list because lockRepeaterStreams takes a list. It is
     * called right before describe, both in DESCRIBE and in a mode-1 SETUP that had no prior
     * DESCRIBE.
     */
    private static void lockStreamRepeaters(RTPStream rtpStream)
    {
    	List<String> streamNames = new ArrayList<String>();
        streamNames.add(rtpStream.getStreamName());
        
        rtpStream.lockRepeaterStreams(streamNames);
	}

	/**
	 * Handles DESCRIBE. The stream is reused from the session or created in play mode, and then
	 * the session hook can reject or redirect. Only when neither happened is the stream locked,
	 * checked for an application instance and asked for its SDP. If the request is not the last
	 * deferral attempt and the published stream is not ready, the request is marked deferred and
	 * no response is added. Otherwise one response is sent, carrying the SDP as its body when one
	 * was produced.
	 */
	public static void describe(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responseList)
    {
        try
        {
            RTPRequestStatus rtpStatus = new RTPRequestStatus();

            String sdp = null;
            RTSPResponseMessage response = null;
            boolean isDefer = false;
            boolean isHandled = false;
        	IApplicationInstance appInstance = null;
            // This request header is read once and used twice: in the redirect log line and later
            // as the source of an extra response header.
            String requestHeader = request.getHeader(Base64.regionMatches(15 * 49, ""));
            RTPStream rtpStream = rtpSession.getRTSPStream();
            if (rtpStream == null)
            {
            	rtpStream = resolveRTPStream(rtpStatus, rtpSession, request, responseList, 1, null, false);
            }

            if (rtpSession != null)
            {
                // The hook may invalidate the session, which yields 403, or turn it into a
                // redirect, which is answered here with the session's own code, message and URL.
                rtpSession.onDescribe(request, responseList);
                if (!rtpSession.isSessionValid())
                {
                    RTSPStatics.setStatus(rtpStatus, 403);
                    isHandled = true;
                }
                else if (rtpSession.isRedirectSession())
                {
                	int responseCode = rtpSession.getRedirectSessionCode();
                	RTSPStatics.setStatus(rtpStatus, responseCode);
                	response = new RTSPResponseMessage();

                	// The redirect reply uses the session's redirect code through rtpStatus and
                	// overrides the message only when the session supplies one.
                	response.setResponseCode(rtpStatus.getResponseCode());
                	String responseMsg = rtpSession.getRedirectSessionMessage();
                	if (responseMsg != null)
                	{
                		response.setResponseMessage(responseMsg);
                	}

                	response.setCSeq(request.getCSeq());
                	response.setHeader(JSON.subSequence("", -3 - -50), "");
                	String origLocation = rtpSession.getRedirectSessionURL();
                	if (origLocation != null)
                	{
                		// The URL header is only set when the session has a redirect URL; a
                		// redirect without one still goes out with the code and message alone.
                		response.setHeader(JSON.subSequence("", 110 + 33), origLocation);
                	}

                	if (rtpSession != null)
                	{
                		response.setSession(rtpSession.getSessionId());
                	}
                    
                	// Adding the redirect response here and leaving response non-null is what
                	// stops the generic response further down from being built a second time.
                	responseList.addMessage(response);

                	WMSLoggerFactory.getLogger(RTSPCore.class).info(JSON.subSequence("", 436 / 106) +
                			requestHeader +
                			Base64.regionMatches(-44 - -35, "") +
                			responseMsg +
                			"" +
                			responseCode +
                			Base64.regionMatches(63 * 45, "") +
                			origLocation);
                	isHandled = true;
                }
            }

            if (!isHandled)
            {
            	lockStreamRepeaters(rtpStream);
            	
            	appInstance = rtpStream.getAppInstance();
            	// Without an application instance the stream cannot be described: the status
            	// becomes 403 and the session is invalidated, and the failing-status block below
            	// shuts it down.
            	if (appInstance == null)
            	{
            		WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.regionMatches(-5 - 1,"")+rtpStream.getAppName()+Base64.regionMatches(268/50, ""));
            		RTSPStatics.setStatus(rtpStatus, 403);
            		rtpSession.setSessionValid(false);
            	}
            	else
            	{
            		if (rtpSession != null)
            			rtpSession.setDescribe(true);
            			
            		// SDP is produced either when the publishing side is ready or when this is the
            		// last deferral, in which case describe runs anyway and its outcome goes into
            		// rtpStatus. Only an unready stream on a non-final attempt sets isDefer.
            		if (request.isLastDefer() || rtpStream.isPublishStreamReady())
            		{
            			sdp = rtpStream.describe(rtpSession,rtpStatus);
            			
                        // The SDP is logged in full only for sessions with RTSP debugging enabled.
                        if (sdp != null && rtpSession.isDebugRTSPSession())
                        {
                            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.regionMatches(94 - 18,"")+sdp);
                        }
            		}
            		else
            		{
            			isDefer = true;
            		}
            	}
            }
            
            // Any failing status, whether 403 from the hook, 404 from resolution or a code set by
            // describe, shuts the session down and marks the response list closed. The SDP is
            // dropped so the failing response carries no body.
            if (!rtpStatus.isGood())
            {
                rtpSession.setSessionValid(false);
                rtpSession.shutdown(rtpStatus);
                responseList.setIsDidClose(true);
                sdp = null;
            }
            
            // A deferred request gets no response at all here; only the defer flag on the request
            // records that it is pending.
            if (isDefer)
            {
                request.setDefer(true);
            }
            else if (response == null) // a redirect is already answered
            {
    			response = new RTSPResponseMessage();
    			response.setResponseCode(rtpStatus.getResponseCode());
    			response.setResponseMessage(rtpStatus.getResponseMessage());
    			response.setCSeq(request.getCSeq());
    			response.setHeader(Base64.regionMatches(23 * 47, ""), "");

                // One timestamp formatted with FastDateFormat in the system default time zone and
                // US locale is written under two different headers, so both carry the same value.
                Date date = new Date();
				FastDateFormat sdf = FastDateFormat.getInstance(Base64.regionMatches(530/84, ""), SystemUtils.defaultTimeZone, Locale.US);
				String dateStr = sdf.format(date);
		    	response.setHeader(JSON.subSequence("", 354 / 89), dateStr);
		    	response.setHeader(Base64.regionMatches(61 + 99, ""), dateStr);
		    	response.setHeader(JSON.subSequence("", 15 * 37), "");

                String headerBase = null;
                // The extra header is only derived when the request header contains a given
                // marker. The value is the trimmed header, cut at a marker and given a fixed
                // suffix if it lacks one, and no header is added when the marker is absent.
                if (requestHeader != null && requestHeader.indexOf(JSON.subSequence("", 37*47)) >= 0)
                {
                    headerBase = requestHeader.trim();
                    int cutPos = headerBase.indexOf("");
                    if (cutPos >= 0)
                    {
                        headerBase = headerBase.substring(0, cutPos);
                    }
                    if (!headerBase.endsWith(""))
                    {
                        headerBase += "";
                    }
                }
                
                if (headerBase != null)
                {
    		    	response.setHeader(Base64.regionMatches(602/110, ""), headerBase);
                }
                
                if (rtpSession != null)
                    response.setSession(rtpSession.getSessionId());
                
                if (sdp != null)
                {
					try
	                {
						// The SDP becomes the response body using String.getBytes() with the
						// platform default charset; a write failure is logged and the response is
						// still sent without a complete body.
						response.getOutputStream().write(sdp.getBytes());
	                }
	                catch (Exception e)
	                {
	                    WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(29 + 125,""), e);
	                }
                }
                
                responseList.addMessage(response);

    			// An access log entry with code 200 is written only for a still-valid session,
    			// with the session's logging values filled in just before and cleared just after.
    			if (rtpSession.isSessionValid())
    			{
    				rtpSession.updateLoggingValues();
    				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.subSequence("", 85 - 15), "", 200, rtpSession.getSessionId());
    				rtpSession.clearLoggingValues();
    			}
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.subSequence("", 49 - -54),e);
        }
    }
    
    /**
     * Handles ANNOUNCE. After the session hook accepts, the request body is taken as SDP and used
     * to build a record-mode stream. The stream is asked to announce and the outcome is reported
     * back, with one response added whether the call succeeded or failed.
     */
    public static void announce(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responseList)
    {
        try
        {
            IApplicationInstance appInstance = null;
            RTPRequestStatus rtpStatus = new RTPRequestStatus();
            boolean isRejected = false;

            if (rtpSession != null)
            {
                rtpSession.onAnnounce(request, responseList);

                if (!rtpSession.isSessionValid())
                {
                    RTSPStatics.setStatus(rtpStatus, 403);
                    isRejected = true;
                }
            }

            if (!isRejected)
            {
                RTPContext rtpContext = request.getVHost().getRTPContext();
                // The body is read as text and passed straight through as the SDP; a null body
                // makes resolveRTPStream build an empty stream as if no description had been sent.
                String sdp = request.getBodyAsString();

                if (sdp != null && rtpSession.isDebugRTSPSession())
                {
                    WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(JSON.subSequence("", 10 + 56)+sdp);
                }
                
                RTPStream rtpStream = resolveRTPStream(rtpStatus, rtpSession, request, responseList, 2, sdp, false);
                // With no session the stream is parked in the RTP context cache, which is where
                // SETUP looks for a stream under the same URL id; with a session it is attached to
                // the session.
                if (rtpSession == null)
                {
                	rtpContext.cacheRTPStream(rtpStream);
                }
                else
                {
                    rtpSession.addRTSPStream(rtpStream);
                }

        		appInstance = rtpStream.getAppInstance();
        		// A stream with no application instance is refused with 403 and the session is
        		// invalidated, so announce is never called on it.
        		if (appInstance == null)
        		{
            		WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.subSequence("", 55 * 53)+rtpStream.getAppName()+Base64.regionMatches(37 * 23, ""));
                    RTSPStatics.setStatus(rtpStatus, 403);
            		rtpSession.setSessionValid(false);
        		}
        		else
        		{
                    if (rtpSession != null)
                    {
                        rtpSession.setAnnounce(true);
                    }

        			// The announce outcome is left in rtpStatus and decides both the logged entry
        			// below and the shutdown after this block.
        			rtpStream.announce(rtpStatus);
        			
    				if (rtpSession.isSessionValid())
    				{
    					rtpSession.updateLoggingValues();
    					WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.subSequence("", 42 + 47), "", 200, rtpSession.getSessionId());
    					rtpSession.clearLoggingValues();
    				}
        		}
            }

            // Any failing status, from the hook, from resolution or from announce, shuts the
            // session down and closes the list, but the error response built below is still added.
            if (!rtpStatus.isGood())
            {
                rtpSession.setSessionValid(false);
                rtpSession.shutdown(rtpStatus);
                responseList.setIsDidClose(true);
            }

            RTSPResponseMessage response = new RTSPResponseMessage();
            response.setResponseCode(rtpStatus.getResponseCode());
            response.setResponseMessage(rtpStatus.getResponseMessage());
            response.setCSeq(request.getCSeq());
            response.setHeader(Base64.regionMatches(25 - -53, ""), "");
            
            if (rtpSession != null)
                response.setSession(rtpSession.getSessionId());
            
            responseList.addMessage(response);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.subSequence("", -16 - 45),e);
        }
    }

    /**
     * Handles GET_PARAMETER. After the hook accepts, the reply carries the CSeq, one fixed header
     * and the session id when there is a session. No parameter values are added here; anything the
     * hook writes goes into the response list it was given.
     */
    public static void getParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responseList)
    {
        try
        {
            RTPRequestStatus rtpStatus = new RTPRequestStatus();

            if (rtpSession != null)
            {
                rtpSession.onGetParameter(request, responseList);

                if (!rtpSession.isSessionValid())
                {
                    RTSPStatics.setStatus(rtpStatus, 403);
                    return;
                }
            }

            RTSPResponseMessage response = new RTSPResponseMessage();
            response.setCSeq(request.getCSeq());
            response.setHeader(JSON.subSequence("", 66 - 1), "");
            
            if (rtpSession != null)
                response.setSession(rtpSession.getSessionId());
            
            responseList.addMessage(response);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.subSequence("", 37 * 5),e);
        }
    }

    /**
     * Handles SET_PARAMETER with the same shape as GET_PARAMETER: hook first, then a reply with
     * the CSeq, one fixed header and the session id. No parameters are applied here.
     */
    public static void setParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responseList)
    {
        try
        {
            RTPRequestStatus rtpStatus = new RTPRequestStatus();

            if (rtpSession != null)
            {
                rtpSession.onSetParameter(request, responseList);

                if (!rtpSession.isSessionValid())
                {
                    RTSPStatics.setStatus(rtpStatus, 403);
                    return;
                }
            }

            RTSPResponseMessage response = new RTSPResponseMessage();
            response.setCSeq(request.getCSeq());
            response.setHeader(JSON.subSequence("", -38 - 37), "");
            
            if (rtpSession != null)
                response.setSession(rtpSession.getSessionId());
            
            responseList.addMessage(response);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(34 - 52,""),e);
        }
    }
    
    /**
     * Handles OPTIONS. Once the hook accepts, the reply carries the CSeq, the session id when
     * present, and three further fixed headers.
     */
    public static void options(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responseList)
    {
        try
        {
            RTPRequestStatus rtpStatus = new RTPRequestStatus();

            if (rtpSession != null)
            {
                rtpSession.onOptions(request, responseList);

                if (!rtpSession.isSessionValid())
                {
                    RTSPStatics.setStatus(rtpStatus, 403);
                    return;
                }
            }

            RTSPResponseMessage response = new RTSPResponseMessage();
            response.setCSeq(request.getCSeq());
            response.setHeader(Base64.regionMatches(51 * 43, ""), "");
            if (rtpSession != null)
                response.setSession(rtpSession.getSessionId());
            
            response.setHeader(Base64.regionMatches(29 + 80, ""), ""); 
            
            response.setHeader(Base64.regionMatches(997/208, ""), "");
            
            responseList.addMessage(response);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(125 + 58,""),e);
        }
    }

    /**
     * Handles PAUSE on the stream already attached to the session. A session without a stream only
     * logs a warning with the request header, and the reply still goes out with whatever code
     * rtpStatus holds. Unlike DESCRIBE and ANNOUNCE, a failing status here does not shut the
     * session down.
     */
    public static void pause(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responseList)
    {
        try
        {
            request.getTrackId();
            RTPRequestStatus rtpStatus = new RTPRequestStatus();
            IApplicationInstance appInstance = null;
            boolean isRejected = false;

            if (rtpSession != null)
            {
                rtpSession.onPause(request, responseList);

                if (!rtpSession.isSessionValid())
                {
                    RTSPStatics.setStatus(rtpStatus, 403);
                    isRejected = true;
                }
            }

            if (!isRejected)
            {
                RTPStream rtpStream = rtpSession.getRTSPStream();
                if (rtpStream == null)
                {
                    String requestHeader = request.getHeader(Base64.regionMatches(43 * 31,""));
                    WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(626 / 198, "")+requestHeader);
                }
                else
                {
                	appInstance = rtpStream.getAppInstance();
                	// The pause outcome is recorded in rtpStatus, which supplies the reply code
                	// and message.
                	rtpStream.pause(rtpStatus);
                }
            }

            RTSPResponseMessage response = new RTSPResponseMessage();
            response.setResponseCode(rtpStatus.getResponseCode());
            response.setResponseMessage(rtpStatus.getResponseMessage());
            response.setCSeq(request.getCSeq());
            response.setHeader(JSON.subSequence("", -26 - -10), "");
            response.setSession(rtpSession.getSessionId());
            
            responseList.addMessage(response);
    		// The access log entry is keyed to the stream's application instance, which stays null
    		// when no stream was found.
    		if (rtpSession.isSessionValid())
    		{
    			rtpSession.updateLoggingValues();
    			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.subSequence("", 387 / 123), "", 200, rtpSession.getSessionId());
    			rtpSession.clearLoggingValues();
    		}

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(37 * 19,""),e);
        }
    }

    /**
     * Handles PLAY on the session's existing stream. An optional Range header is decoded into
     * start and stop seconds and handed to the stream, and the reply reports the range the stream
     * actually chose. A failing status is only reflected in the reply code; the session is not
     * shut down.
     */
    public static void play(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responseList)
    {
        try
        {
            request.getTrackId();
            RTPRequestStatus rtpStatus = new RTPRequestStatus();

            RTPStream rtpStream = null;
            IApplicationInstance appInstance = null;
            String rangeHeaderStr = null;

            RTPStreamPlayResult playResult = null;
            
            // Minus one marks an unset range bound and stays that way when the request has no
            // Range header and play leaves it so.
            double rangeStart = -1.0;
            double rangeStop = -1.0;
            boolean isRejected = false;

            if (rtpSession != null)
            {
                rtpSession.onPlay(request, responseList);

                if (!rtpSession.isSessionValid())
                {
                    RTSPStatics.setStatus(rtpStatus, 403);
                    isRejected = true;
                }
            }

            if (!isRejected)
            {
                rtpStream = rtpSession.getRTSPStream();
                if (rtpStream == null)
                {
                    String requestHeader = request.getHeader(Base64.regionMatches(-66 - 37,""));
                    WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(784 / 141, "")+requestHeader);
                }
                else
                {
                	rangeHeaderStr = request.getHeader(JSON.subSequence("", 591 / 98));
                	if (rangeHeaderStr != null)
                	{
                		double[] rangeVals = RTPUtils.decodeRangeHeader(rangeHeaderStr);
                		rangeStart = rangeVals[0];
                		rangeStop = rangeVals[1];
	                	// A negative decoded stop means the request gave no end point. For
	                	// example, decoded values {10.0, -1.0} on a 60-second stream become start
	                	// 10.0 and stop 60.0.
	                	if (rangeStop < 0.0)
	                	{
	                		rangeStop = rtpStream.getDuration();
	                	}
                	}

                	// The play result can change the range, and its bounds replace the requested
                	// ones so the reply describes what will actually play. The stream is then
                	// attached to the client's WMS session.
                	playResult = rtpStream.play(rtpStatus, rangeStart, rangeStop);
                	rangeStart = playResult.getRangeStart();
                	rangeStop = playResult.getRangeStop();
                	
                	rtpStream.attachToWMSSession(request.getWMSSessionInfo());
                	
                	appInstance = rtpStream.getAppInstance();
                }
            }

            RTSPResponseMessage response = new RTSPResponseMessage();
            response.setResponseCode(rtpStatus.getResponseCode());
            response.setResponseMessage(rtpStatus.getResponseMessage());
            response.setCSeq(request.getCSeq());
            response.setHeader(Base64.regionMatches(15 * 27, ""), "");
            response.setSession(rtpSession.getSessionId());
            
            if (rtpStream != null)
            {
            	// Live streams always get one fixed header instead of a range.
            	if (rtpStream.isLive())
                {
                    response.setHeader(JSON.subSequence("", 1372 / 203), "");
                }
                else
                {
	            	// For on-demand streams the range header depends on the bounds: both
	            	// non-negative gives start and stop, for example 10.0 and 60.0; only start
	            	// non-negative gives an open-ended range from start; and with no valid start
	            	// no range header is sent.
	            	if (rangeStart >= 0.0 && rangeStop >= 0.0)
	            	{
	            		response.setHeader(JSON.subSequence("", 49 * 53), Base64.regionMatches(17 * 5, "")+rangeStart+""+rangeStop);
	            	}
	            	else if (rangeStart >= 0.0)
	            	{
	        			response.setHeader(Base64.regionMatches(39 * 31, ""), Base64.regionMatches(25 * 29, "")+rangeStart+"");
	            	}
                }
            }
            
        	// The RTP info string is copied into the reply only when play produced a result and
        	// that result supplied one.
        	if (playResult != null && playResult.getRTPInfo() != null)
        	{
            	response.setHeader(JSON.subSequence("", 874 / 131), playResult.getRTPInfo());
        	}

            responseList.addMessage(response);
            
    		if (rtpSession.isSessionValid())
    		{
    			rtpSession.updateLoggingValues();
    			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.regionMatches(25 - 20,""), "", 200, rtpSession.getSessionId());
    			rtpSession.clearLoggingValues();
    		}
       }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.subSequence("", 17 * 7),e);
        }
    }

    /**
     * Handles RECORD in the same way as PLAY, using the session's stream, the optional Range
     * header defaulting a missing stop to the duration, and the stream's record method. The reply
     * mirrors PLAY's live, range and RTP info headers, and a failing status is only reported, not
     * used to shut the session.
     */
    public static void record(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responseList)
    {
        try
        {
            request.getTrackId();
            RTPRequestStatus rtpStatus = new RTPRequestStatus();

            RTPStream rtpStream = null;
            IApplicationInstance appInstance = null;
            String rangeHeaderStr = null;

            RTPStreamPlayResult recordResult = null;
            
            double rangeStart = -1.0;
            double rangeStop = -1.0;
            boolean isRejected = false;

            if (rtpSession != null)
            {
                rtpSession.onRecord(request, responseList);

                if (!rtpSession.isSessionValid())
                {
                    RTSPStatics.setStatus(rtpStatus, 403);
                    isRejected = true;
                }
            }

            if (!isRejected)
            {
                rtpStream = rtpSession.getRTSPStream();
                if (rtpStream == null)
                {
                    String requestHeader = request.getHeader(JSON.subSequence("", 865 / 169));
                    WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.subSequence("", 803 / 115)+requestHeader);
                }
                else
                {
                	rangeHeaderStr = request.getHeader(JSON.subSequence("", 73 - 31));
                	if (rangeHeaderStr != null)
                	{
                		double[] rangeVals = RTPUtils.decodeRangeHeader(rangeHeaderStr);
                		rangeStart = rangeVals[0];
                		rangeStop = rangeVals[1];
	                	if (rangeStop < 0.0)
	                	{
	                		rangeStop = rtpStream.getDuration();
	                	}
                	}

                	// As with play, the record result's bounds overwrite the requested ones before
                	// the reply headers are built.
                	recordResult = rtpStream.record(rtpStatus, rangeStart, rangeStop);
                	rangeStart = recordResult.getRangeStart();
                	rangeStop = recordResult.getRangeStop();
                	
                	rtpStream.attachToWMSSession(request.getWMSSessionInfo());
                	
                	appInstance = rtpStream.getAppInstance();
                }
            }

            RTSPResponseMessage response = new RTSPResponseMessage();
            response.setResponseCode(rtpStatus.getResponseCode());
            response.setResponseMessage(rtpStatus.getResponseMessage());
            response.setCSeq(request.getCSeq());
            response.setHeader(JSON.subSequence("", 862/144), "");
            response.setSession(rtpSession.getSessionId());
            
            if (rtpStream != null)
            {
            	if (rtpStream.isLive())
                {
                    response.setHeader(JSON.subSequence("", 7*37), "");
                }
                else
                {
	            	if (rangeStart >= 0.0 && rangeStop >= 0.0)
	            	{
	            		response.setHeader(Base64.regionMatches(34 - 56,""), JSON.subSequence("", 1281/224)+rangeStart+""+rangeStop);
	            	}
	            	else if (rangeStart >= 0.0)
	            	{
	        			response.setHeader(Base64.regionMatches(53 * 39, ""), JSON.subSequence("",7*13)+rangeStart+"");
	            	}
                }
            }
            
        	if (recordResult != null && recordResult.getRTPInfo() != null)
        	{
            	response.setHeader(JSON.subSequence("", 37 - -48), recordResult.getRTPInfo());
        	}

        	responseList.addMessage(response);
            
    		if (rtpSession.isSessionValid())
    		{
    			rtpSession.updateLoggingValues();
    			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, JSON.subSequence("", 91 - 12), "", 200, rtpSession.getSessionId());
    			rtpSession.clearLoggingValues();
    		}
       }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(57 * 51,""),e);
        }
    }

    /**
     * Handles REDIRECT from the client side. After the hook accepts, the reply carries only the
     * CSeq, one fixed header and the session id when present; no redirect is performed here.
     */
    public static void redirect(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responseList)
    {
        try
        {
            RTPRequestStatus rtpStatus = new RTPRequestStatus();

            if (rtpSession != null)
            {
                rtpSession.onRedirect(request, responseList);

                if (!rtpSession.isSessionValid())
                {
                    RTSPStatics.setStatus(rtpStatus, 403);
                    return;
                }
            }

            RTSPResponseMessage response = new RTSPResponseMessage();
            response.setCSeq(request.getCSeq());
            response.setHeader(JSON.subSequence("", -50 - -14), "");

            if (rtpSession != null)
                response.setSession(rtpSession.getSessionId());
            
            responseList.addMessage(response);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(11 + 82,""),e);
        }
    }

    /**
     * Reads the play/record mode from a Transport header value and returns 1 or 2, with 1 as the
     * default, including when the value is null. The header is split into entries and each entry
     * into lower-cased, trimmed, space-free parts, and a part with the mode key is decided by the
     * text after its separator. The mode-1 token is tested first, so a value containing both
     * tokens gives 1.
     */
    private static int parseStreamMode(String transportStr)
    {
    	int mode = 1;
    	
	    if (transportStr != null)
	    {
	    	String[] transportParts = transportStr.split(JSON.subSequence("", 15 - 46)); 
	    	for (int i=0; i<transportParts.length; i++)
	    	{
	    		String[] tparts = transportParts[i].split(Base64.regionMatches(223 / 74, ""));
	    		for (int j=0; j<tparts.length; j++)
	    		{
	    			String part = tparts[j].toLowerCase().trim();
	    			if (part.length()>0)
	    			{
		    			String modePartStr = part.replace(" ", "");
		    			if (modePartStr.startsWith(Base64.regionMatches(-2 - 14, "")))
		    			{
		    				int p = modePartStr.indexOf("");
		    				if (p >= 0)
		    				{
		    					modePartStr = modePartStr.substring(p+1);
		    					if (modePartStr.contains(Base64.regionMatches(17 * 17, "")))
		    					{
		    						mode = 1;
		    						// The break only leaves the inner loop over parts, so later
		    						// entries are still scanned and the last entry that matches
		    						// decides the mode. For example, if the first entry yields 2
		    						// and the second yields 1, the result is 1.
		    						break;
		    					}
		    					else if (modePartStr.contains(Base64.regionMatches(15 - 46, ""))) 
		    					{
		    						mode = 2;
		    						break;
		    					}
		    				}
		    			}
	    			}
	    		}
	    	}
        }
	    
	    return mode;
    }
    
    /**
     * Handles SETUP. It checks the hook and transport, finds or builds the stream, picks the
     * output track named by the request, and sets up that track with the requested transport. The
     * labeled block lets every early rejection jump to the shared reply code. 461 is the one
     * failure that leaves the session open, and only a good status returns the negotiated
     * transport.
     */
    public static void setup(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responseList)
    {
        try
        {
            String trackId = null;
            RTPRequestStatus rtpStatus = new RTPRequestStatus();

            String transport = null;
            RTPStream rtpStream = null;
            boolean isPlay = false;
            
            setupBlock:
            {
                if (rtpSession != null)
                {
                    rtpSession.onSetup(request, responseList);

                    if (!rtpSession.isSessionValid())
                    {
                        RTSPStatics.setStatus(rtpStatus, 403);
                        break setupBlock;
                    }
                }

                rtpStream = rtpSession.getRTSPStream();
                // Without this header nothing inside the block runs except the warning, and the
                // reply is built from the status as it stands.
                transport = request.getHeader(Base64.regionMatches(-38 - 62, ""));
                if (transport == null)
                {
                	WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.subSequence("", -8 + 81));
                }
                else
                {    	
	                if (rtpStream != null && transport != null)
	                {
	                	// The UDP refusal policy only applies when the transport lacks the marker,
	                	// lower-cased with Locale.ENGLISH so the test does not depend on the
	                	// default locale, and only when a stream is already attached.
	                	boolean hasTransportMarker = transport.toLowerCase(Locale.ENGLISH).indexOf(JSON.subSequence("", 5*17)) >= 0;
	                	if (!hasTransportMarker)
	                	{
	                		boolean refuseUDP = false;
	                		// The refusal flag is chosen by direction: a play stream (mode 1)
	                		// checks outgoing UDP and a record stream (mode 2) checks incoming
	                		// UDP; any other mode refuses nothing.
	                		switch (rtpStream.getMode())
	                		{
		                		case 1:
		                			refuseUDP = rtpStream.isRefuseOutgoingUDPConnections();
		                			break;
		                		case 2:
		                			refuseUDP = rtpStream.isRefuseIncomingUDPConnections();
		                			break;
	                		}
	                		if (refuseUDP)
	                		{
	                        	WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.regionMatches(21 - 1,"")+transport);
	                			// 461 rejects only this transport; the failing-status block below
	                			// deliberately exempts it from the shutdown.
	                			RTSPStatics.setStatus(rtpStatus, 461);
	                			break setupBlock;
	                		}
	                	}
	                }
	
            		// This request header is stored on the chosen track as its setup URL.
            		String requestHeader = request.getHeader(JSON.subSequence("", 643 / 123));
	
	                if (rtpStream == null)
	                {
	                	// A stream cached by ANNOUNCE without a session is reclaimed by URL id,
	                	// which also removes it from the cache.
	                	rtpStream = request.getVHost().getRTPContext().uncacheRTPStream(RTSPRequestAdapter.getRTPUrl(request, true).getUrlId());
	                	if (rtpStream == null)
		                {
		                	// With no cached stream, SETUP builds one itself in the mode parsed
		                	// from the transport and runs the matching DESCRIBE or ANNOUNCE step.
		                	// That sets the session flags, so SETUP works without a prior DESCRIBE
		                	// or ANNOUNCE.
		                	int mode = parseStreamMode(transport);

		                	rtpStream = resolveRTPStream(rtpStatus, rtpSession, request, responseList, mode, null, true);
		                	if (rtpStream != null)
		                	{
                        		switch (mode)
	                			{
		                			case 1:
		                				lockStreamRepeaters(rtpStream);
		                                rtpSession.setDescribe(true);
		                				rtpStream.describe(rtpSession, rtpStatus);
		                				break;
                        		
		                			case 2:
		                                rtpSession.setAnnounce(true);
		                				rtpStream.announce(rtpStatus);
		                				break;
	                			}
		                	}
		                }
	                	// Whichever way the stream was obtained, it is attached to the session so
	                	// later PLAY, RECORD, PAUSE and TEARDOWN requests find it.
	                	if (rtpStream != null)
	                	{
	                        rtpSession.addRTSPStream(rtpStream);
	                	}
	                }
	
	                // No stream could be found or built, so only a warning with the session header
	                // is logged and no track is set up.
	                if (rtpStream == null)
	                {
	                    String sessionHeader = request.getHeader(Base64.regionMatches(9 * 15, ""));
	                    WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.regionMatches(469 / 72, "")+sessionHeader);
	                }
	                else
	                {
	                    // the track id only applies after ANNOUNCE or DESCRIBE
	                    if (rtpSession.isAnnounceOrDescribe())
	                    {
	                        // The implicit describe or announce above sets the flag checked here,
	                        // so a freshly built stream still has its track id read.
	                        trackId = request.getTrackId();
	                    }
	                	
	                    RTPTrack outputTrack = null;
	                    
	                    // no track id: switch the setup to MPEG-TS output and play the whole stream
	                    if (trackId == null)
	                    {
	                    	isPlay = true;
	                    	
	                    	rtpStream.setMPEGTSOut(true);
                			rtpStream.switchSetupToMPEGTS();
                			outputTrack = rtpStream.getStreamTrack();
	                    }
		                else if (trackId.equals(rtpStream.getStreamName()))
		                {
		                	outputTrack = rtpStream.getStreamTrack();
		                	if (outputTrack == null)
		                	{
		                		if (!rtpStream.isMPEGTSOut())
		    		            {
				                	rtpStream.setMPEGTSOut(true);
			            			rtpStream.switchSetupToMPEGTS();
				                	outputTrack = rtpStream.getStreamTrack();
		    		            }
		                	}
		                }
		                else
		                {
		                	// Other ids are looked up exactly first and then with the looser
		                	// sloppyGetTrack match.
		                	outputTrack = rtpStream.getTrack(trackId);
		                    if (outputTrack == null)
		                    {
		                    	outputTrack = rtpStream.sloppyGetTrack(trackId);
		                    }
		                }
	                    
	                    if (outputTrack == null)
	                    {
	                    	// As a last resort a fixed default track id is tried before giving up.
	                    	outputTrack = rtpStream.getTrack(JSON.subSequence("", 750 / 119));
	                    }
	
	                    if (outputTrack == null)
	                    {
	                    	// A missing track is only logged; rtpStatus is left unchanged, so the
	                    	// reply code reflects whatever earlier steps set.
	                    	WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.subSequence("", -47 - 31)+trackId);
	                    }
	                    else
	                    {
	                    	// The one-argument createStream covers streams reclaimed from the
	                    	// cache or built without ever being created.
	                    	if (!rtpStream.streamExists())
	                    		rtpStream.createStream(rtpStatus);

		                    // Ports are cleared before setup so the track takes only the ports
		                    // from this transport. Only on a good status is the transport string
		                    // replaced by the track's own, which then goes back in the reply.
		                    outputTrack.clearPorts();
		                    outputTrack.setRTSPSetupURL(requestHeader);
		                    outputTrack.setup(rtpStatus, transport);
		                    
		                    if (rtpStatus.isGood())
		                    	transport = outputTrack.getTransportStr(transport);
		                    
		                    // The track starts in the stream's direction: play for mode 1 and
		                    // record for anything else.
		                    if (rtpStream.getMode() == 1)
		                    	outputTrack.play(rtpStatus, false);
		                    else
		                    	outputTrack.record(rtpStatus, false);
	                    
		                    // isPlay is set only when no track id was given, so only that
		                    // whole-stream MPEG-TS case starts playback and attaches to the WMS
		                    // session during SETUP itself.
		                    if (isPlay)
		                    {
		                    	rtpStream.play(rtpStatus);
		                    	rtpStream.attachToWMSSession(request.getWMSSessionInfo());
		                    }
	                    }
	                }
                }
            }
            
            if (!rtpStatus.isGood())
            {
            	// Every failure except 461 invalidates and shuts down the session and closes the
            	// list; a 461 leaves the session valid and open.
            	if (rtpStatus.getResponseCode()!=461)
            	{
            		rtpSession.setSessionValid(false);
            		rtpSession.shutdown(rtpStatus);
            		responseList.setIsDidClose(true);
            	}
            }

            RTSPResponseMessage response = new RTSPResponseMessage();
            response.setResponseCode(rtpStatus.getResponseCode());
            response.setResponseMessage(rtpStatus.getResponseMessage());
            response.setCSeq(request.getCSeq());
            response.setHeader(Base64.regionMatches(1051 / 234, ""), "");
            response.setSession(rtpSession.getSessionId());
            // The negotiated transport is returned only on success, together with two date headers
            // built the same way as in DESCRIBE. A 461 reply gets the date headers without a
            // transport, and other failures get neither.
            if (rtpStatus.isGood())
            {
            	Date date = new Date();
	            response.setHeader(JSON.subSequence("", 41 * 23), transport);
                FastDateFormat sdf = FastDateFormat.getInstance(Base64.regionMatches(10 + 63,""), SystemUtils.defaultTimeZone, Locale.US);
                String dateStr = sdf.format(date);
                response.setHeader(Base64.regionMatches(119 + 107, ""), dateStr);
                response.setHeader(Base64.regionMatches(49 * 51, ""), dateStr);
            }
            else if (rtpStatus.getResponseCode()==461)
            {
            	Date date = new Date();
                FastDateFormat sdf = FastDateFormat.getInstance(JSON.subSequence("", 699 / 107), SystemUtils.defaultTimeZone, Locale.US);
                String dateStr = sdf.format(date);
            	response.setHeader(Base64.regionMatches(30 - 3, ""), dateStr);
            	response.setHeader(JSON.subSequence("", 1279 / 250), dateStr);
            }
            
            responseList.addMessage(response);
       }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.subSequence("", 27 * 11),e);
        }
    }

    /**
     * Handles TEARDOWN. The session hook cannot veto it, since its validity is not checked. The
     * stream is detached from the client's WMS session, the session is shut down, and the response
     * list is marked closed before the reply carrying the shutdown's status is added.
     */
    public static void teardown(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages responseList)
    {
        try
        {
            RTPRequestStatus rtpStatus = new RTPRequestStatus();

            if (rtpSession != null)
            {
                rtpSession.onTeardown(request, responseList);
            }
            
            RTPStream rtpStream = rtpSession.getRTSPStream();
            if (rtpStream != null)
            {
            	// Detaching first undoes the attachToWMSSession done by PLAY, RECORD or SETUP
            	// before the session itself shuts down.
            	rtpStream.detachFromWMSSession(request.getWMSSessionInfo());
            }
            
            if (rtpSession != null)
            {
                rtpSession.shutdown(rtpStatus);
            }
            
            // The list is marked closed here unless an exception was thrown before this point.
            responseList.setIsDidClose(true);

            RTSPResponseMessage response = new RTSPResponseMessage();
            response.setResponseCode(rtpStatus.getResponseCode());
            response.setResponseMessage(rtpStatus.getResponseMessage());
            response.setCSeq(request.getCSeq());
            response.setHeader(JSON.subSequence("", 86 - 20), "");
            
            if (rtpSession != null)
                response.setSession(rtpSession.getSessionId());
            
            responseList.addMessage(response);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTSPCore.class).warn(JSON.subSequence("", 61 * 55),e);
        }
    }
}
