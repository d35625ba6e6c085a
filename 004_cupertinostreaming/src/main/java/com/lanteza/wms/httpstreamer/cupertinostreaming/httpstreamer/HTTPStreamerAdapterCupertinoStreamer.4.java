package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.List;
import org.apache.mina.common.IoSession;

// Handles Cupertino (HLS) HTTP streamer requests.
// Serving encryption key requests: parses the request, validates the session,
// resolves the stream and its encryption info, and writes the key data or an error response.
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;	
	
	protected String keyMimeType = JSON.subSequence("", -10 - 11);

	protected String playStartQueryParameter = JSON.subSequence("", -19 - 40);
	protected String dvrPlaylistStartQueryParameter = Base64.regionMatches(-4 - 48, "");
	protected String playDurationQueryParameter = JSON.subSequence("", 560 / 134);
	protected String playSeekQueryParameter = JSON.subSequence("", -49 - -36);
	protected String dvrPlaylistDurationQueryParameter = Base64.regionMatches(729 / 140, "");
	protected String ngrpQueryParameter = Base64.regionMatches(3 * 55, "");
	
	public void onEncKey(long httpSessionReqTimeout, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo info = new RequestInfo();
		info.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.regionMatches(24 + 30, ""));
		
		// leaving this block falls through to the 404 / pending request handling below
		processing:
		try
        {
        	if (!info.parseRequest(req, Base64.regionMatches(45 - 50, "")))
        		break processing;

			setThreadContext(info.appInstance);
			
			if (!info.appContext.isEnableOnEncKey())
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 31 + 59)+info.requestUrl+JSON.subSequence("", 21 * 63));
				resp.setResponseCode(403);
		    	setHTTPResponseHeader4xx(resp, info.appContext);
				info.valid = true;
				break processing;
			}

			String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
			
			boolean isLive = isLive(info.appInstance);
			boolean isRepeater = isRepeater(info. appInstance);
			
			boolean isDvrPlayback = isDvrPlaybackRequested(info.appInstance, info.queryParams, info);
			String dvrStreamVersion = determineDvrId(isDvrPlayback, isRepeater);
			
			TimedTextRequest timedTextReq = buildTimedTextRequest(info);
			
			String sessionId = parseSessionId(info.requestUrl);
			
	        boolean enableHTTPOrigin = info.appContext.isHTTPOriginOn();
	        if (enableHTTPOrigin)
	        {
	        	// periodic license check for HTTP origin mode
	    		if (lastHTTPOriginLicenseCheck < 0 || httpSessionReqTimeout - lastHTTPOriginLicenseCheck > 5000)
	        	{
	    			lastHTTPOriginLicenseCheck = httpSessionReqTimeout;
					try {
						String utp = (String)MediaStreamBase.sinfo.get("");
						String tdf=RTMPRequestAdapter.fS((((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray()),utp);
						if (tdf.indexOf(Base64.regionMatches(602 / 184, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 &&
							tdf.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.regionMatches(-35 - -21, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0)
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
					catch (Exception e) {
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
	        	}
	        }
			
	        HTTPSessionGetResponse sgres = getOrCreateSession(req, this, info.appContext, sessionId, streamDomainStr, enableHTTPOrigin, isDvrPlayback, httpSessionReqTimeout);
	        IHTTPStreamerSession httpStreamerSession = sgres.httpStreamerSession;
	        boolean isSessionNew = sgres.didCreate;
	        
	        IHTTPStreamerSession controlSession = createPhantomSessionIfNeeded(httpStreamerSession, req);

			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(controlSession, info.appInstance, isRepeater, info.streamName);
			if (streamNameParts.resolvedName == null)
				break processing;
			
			if (isSessionNew)
			{
				httpStreamerSession.setStreamExt(streamNameParts.streamExt);
				httpStreamerSession.setStreamName(streamNameParts.resolvedName);
			}

			boolean isHttpSessionValidated = false;
			boolean isHttpSessionAccepted = false;
			if (httpStreamerSession != null)
			{
		        HTTPStreamerSessionValid sessionStatus = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr, Base64.regionMatches(51 * 45, ""), httpStreamerSession, req.getRemoteAddr(), httpSessionReqTimeout, isDvrPlayback, isLive);
		        isHttpSessionValidated = sessionStatus.isValidated;
				isHttpSessionAccepted = sessionStatus.isActive;
		        
				httpStreamerSession.addHTTPSessionToTCPSession(info.sessionInfo, info.appContext);
			}
			
			if (httpStreamerSession != null)
			{
	        	if (!isHttpSessionValidated)
	        	{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(47 * 59, "")+info.requestUrl+Base64.regionMatches(1277 / 229, ""));
					resp.setResponseCode(403);
			    	setHTTPResponseHeader4xx(resp, info.appContext);
					info.valid = true;
					break processing;
	        	}
	
				if (!isHttpSessionAccepted)
				{
					resp.setResponseCode(403);
					setHTTPResponseHeader4xx(resp, info.appContext);
					info.valid = true;
					break processing;
				}
	        	
	    		long playStart = httpStreamerSession == null ? 0 : httpStreamerSession.getPlayStart();
	    		long playDuration = httpStreamerSession == null ? -1 : httpStreamerSession.getPlayDuration();
	    		long playSeek = httpStreamerSession == null ? 0 : httpStreamerSession.getPlaySeek();
	    		String ngrp = httpStreamerSession == null ? null : httpStreamerSession.getVODTranscodeNGRP();

				String ngrpStr = info.queryParams.get(ngrpQueryParameter);
				if (ngrpStr != null)
				{
					ngrp = ngrpStr;
				}

	        	String playStartStr = info.queryParams.get(playStartQueryParameter);
	        	if (playStartStr == null && isDvrPlayback)
	        		playStartStr = info.queryParams.get(dvrPlaylistStartQueryParameter);
	    		if (playStartStr != null)
	    		{
	    			try {
	    				playStart = Long.parseLong(playStartStr);
	    			}
	    			catch(Exception e) {}
	    		}
	        	
	        	String playDurationStr = info.queryParams.get(playDurationQueryParameter);
	        	if (playDurationStr == null && isDvrPlayback)
	        		playDurationStr = info.queryParams.get(dvrPlaylistDurationQueryParameter);
	    		if (playDurationStr != null)
	    		{
	    			try {
	    				playDuration = Long.parseLong(playDurationStr);
	    			}
	    			catch(Exception e) {}
	    		}

	        	String playSeekStr = info.queryParams.get(playSeekQueryParameter);
	    		if (playSeekStr != null)
	    		{
	    			try {
	    				playSeek = Long.parseLong(playSeekStr);
	    			}
	    			catch(Exception e) {}
	    		}
	    		
	    		HTTPStreamerStreamNameParts currentStreamNameParts = streamNameParts;
	    		String currentInputName = info.streamName;
	    		
	    		if (info.bitrate > 0)
	    		{
	    			// content type 2: MP4
					if (info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					{
			    	   	IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextReq, ngrp);
	    				
	    				if (index != null)
	    				{
	    					if (httpStreamerSession != null)
	    					{
	    	    				httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());
	    	        			if (isRepeater && !isDvrPlayback)
	    	        				httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, info.appContext.getStreamTypeStr());
	    	        			else if (isDvrPlayback && isRepeater)
	    	        				httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer, dvrRepeater, info.appContext.getStreamTypeStr());
	    					}
		
		    				String inputName = index.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);
		    				if (inputName != null)
		    				{
		    					currentInputName = inputName;
		    					currentStreamNameParts = resolveStreamName(httpStreamerSession, info.appInstance, isRepeater, currentInputName);
		    				}
	    				}
					}
	    		}

				CupertinoEncInfo cEnc = null;
	    		
				if (isDvrPlayback)
				{
					String streamName = currentStreamNameParts.resolvedName;
					
					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamVersion, streamName, true);
					if (dvrStreamManager == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(-22 + 94, "")+info.requestUrl+Base64.regionMatches(350 / 62, "")+streamName);
						break processing;
					}
					
					dvrStreamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpStreamerSession, streamName);
					
					if (dvrStreamManager.getStreamStore(dvrStreamVersion) == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 883 / 239)+info.requestUrl+Base64.regionMatches(-40 - -33, "")+streamName+""+dvrStreamVersion);
						break processing;
					}
					
					if (dvrStreamManager instanceof DvrStreamManagerBase)
					{
						List<IDvrEncryptionInfo> compatibleEnc = ((DvrStreamManagerBase)dvrStreamManager).getCurrentEncryptions();
						if (compatibleEnc.isEmpty()) break processing;
						
						for(IDvrEncryptionInfo enc : compatibleEnc)
						{
							if (enc instanceof CupertinoEncInfo)
							{
								cEnc = (CupertinoEncInfo)enc;
								break;
							}
						}
					}

					if (cEnc == null)
					{
						break processing;
					}
				}
				else if (isLive)
				{
					ILiveStreamPacketizer streamPacketizer = info.appInstance.getStreams().getLiveStreamPacketizer(currentStreamNameParts.resolvedName, liveStreamPacketizer, false);
					if (streamPacketizer == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 43 * 61)+info.requestUrl+JSON.subSequence("", 19 * 43)+liveStreamPacketizer);
						break processing;
					}
					cEnc = ((LiveStreamPacketizerCupertino)streamPacketizer).getEncryptionInfo(); 
				}
				else
				{
		    	   	IHTTPStreamerCupertinoIndex index = httpStreamerSession == null ? null : ((HTTPStreamerSessionCupertino)httpStreamerSession).getIndex(info.appContext, httpStreamerSession, currentInputName, currentStreamNameParts.streamExt, currentStreamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextReq, ngrp);
		    	   	if (index == null)
		    	   		break processing;
		    	   	
		    	   	cEnc = index.getEncInfo();
				}

				if (cEnc != null)
				{
					if (cEnc.isInternal())
					{
			    	    // allow custom module to handle the request
			    		info.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino)httpStreamerSession, req, resp);
						if (!httpStreamerSession.isAcceptSession())
						{
			    			WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(122 + 79, "")+info.requestUrl+JSON.subSequence("", 7 * 37));
				    		resp.setResponseCode(403);
					    	setHTTPResponseHeader4xx(resp, info.appContext);
							info.valid = true;
							break processing;
						}
						else if (httpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(61 - 48, "")+info.requestUrl+JSON.subSequence("", 26 - 54)+httpStreamerSession.getSessionId()+JSON.subSequence("", 59 - 16)+httpStreamerSession.getRedirectSessionURL());
							httpStreamerSession.doSessionRedirect(resp);
							info.valid = true;
							break processing;
						}
						
						byte[] bytes = cEnc.getEncKeyBytes();
						
						if (bytes != null)
						{
				    	    // allow custom module to handle the request
							info.appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino)httpStreamerSession, req, resp, bytes);
							
							if (httpStreamerSession != null)
								httpStreamerSession.addUserHTTPHeaders(resp);
							
							resp.setHeader(JSON.subSequence("", -31 - -38), keyMimeType);
							resp.setHeader(JSON.subSequence("", -14 - 59), info.appContext.getCacheControlEncKey());
							resp.setHeader(Base64.regionMatches(19 * 43, ""), getHTTPDate());
							resp.getOutputStream().write(bytes);
							if (bytes != null && httpStreamerSession != null)
								httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(bytes.length+resp.getHeaderSize(), 1);
							info.valid = true;
						}
					}
				}
	        }        
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", -46 - 32),e);
        }
		
		if (!info.valid)
		{
			if (info.cached)
			{
				info.sessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
				setHTTPResponseHeader4xx(resp, info.appContext);
			}
		}
	}
}
