package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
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
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected String ngrpQueryParameter = Base64.regionMatches(3 * 55, ""); 

	public void onSubtitleChunk(long timeSinceLastAccess, IoSession ioSession, IVHost vhost, IHTTPRequest inReq, IHTTPResponse inResp)
	{
		RequestInfo reqInfo = new RequestInfo();

	    reqInfo.sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.regionMatches(30 - 44, ""));

		handleRequest:
		try
		{
			if (reqInfo.parseRequest(inReq, Base64.regionMatches(162 / 41, "")))
			{
				setThreadContext(reqInfo.appInstance);

				String streamDomainStr=getStreamDomainStr(reqInfo.appInstance, reqInfo.streamName);
				
				boolean isLive=isLive(reqInfo.appInstance);
				boolean isRepeater=isRepeater(reqInfo.appInstance);
				boolean isDvr=isDvr(reqInfo.appInstance, reqInfo.queryParams);
				String dvrId = determineDvrId(isDvr, isRepeater);
				
				TimedTextRequest timedTextReq = buildTimedTextRequest(reqInfo);

				boolean isSessionCreated = false;
				
				String url = reqInfo.requestUrl;
				String sessionId = parseSessionId(url);
	
				boolean isHTTPOriginOn=reqInfo.appContext.isHTTPOriginOn();
				if(isHTTPOriginOn)
				{
					if(this.lastHTTPOriginLicenseCheck < 0 || timeSinceLastAccess - this.lastHTTPOriginLicenseCheck > 5000)
					{
						this.lastHTTPOriginLicenseCheck = timeSinceLastAccess;
						// re-check the license at most every 5 seconds
						try
						{
							String sinfoKey = (String)MediaStreamBase.sinfo.get("");
							byte enc[] = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
							String dispInfo=RTMPRequestAdapter.fS(enc, sinfoKey);
							if 
							(
									dispInfo.indexOf(JSON.subSequence("", 47 * 17) + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 &&
									dispInfo.indexOf("" + (String)MediaStreamBase.sinfo.get(JSON.subSequence("", -49 - -54)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0
							)
							{
								throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
							}
						}
						catch(Exception e)
						{
							throw(new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
						}
					}
				}

				HTTPSessionGetResponse hsgresp = getOrCreateSession(inReq, this, reqInfo.appContext, sessionId, streamDomainStr, isHTTPOriginOn, isDvr, timeSinceLastAccess);
				IHTTPStreamerSession httpSession = hsgresp.httpStreamerSession;
				isSessionCreated = hsgresp.didCreate;

				HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, inReq), reqInfo.appInstance, isRepeater, reqInfo.streamName);

				String streamName = streamNameParts.resolvedName;
				String streamExt = streamNameParts.streamExt;
				
				if (streamName != null)
				{
					if (isSessionCreated)
					{
						httpSession.setStreamExt(streamExt);
						httpSession.setStreamName(streamName);
					}
					if(isDvr && httpSession != null && (isSessionCreated || httpSession.getDvrSessionInfo() == null))
					{
						httpSession.setDvrSessionInfo(new DvrSessionInfo(reqInfo.appInstance,dvrId));
					}					

					boolean isValidatedSession = false;
					boolean isActiveSession = true;
					int sessionType = 0;
					
					if (httpSession != null)
					{
						HTTPStreamerSessionValid hssv=markSessionValid(reqInfo.appInstance, streamName, streamExt, reqInfo.queryStr, JSON.subSequence("", 90 - 4), httpSession, inReq.getRemoteAddr(), timeSinceLastAccess, isDvr, isLive);
						isValidatedSession=hssv.isValidated;
						isActiveSession=hssv.isActive;
						
						sessionType = httpSession.getSessionType();
						
						httpSession.addHTTPSessionToTCPSession(reqInfo.sessionInfo, reqInfo.appContext);
					}
					
					if (!isValidatedSession)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.regionMatches(113 + 66, "") + reqInfo.requestUrl + Base64.regionMatches(-16 - -29, ""));

						inResp.setResponseCode(403);
						setHTTPResponseHeader4xx(inResp, reqInfo.appContext);
						reqInfo.valid = true;
					}
					else if (!isActiveSession)
					{
						inResp.setResponseCode(403);
						setHTTPResponseHeader4xx(inResp, reqInfo.appContext);
						reqInfo.valid = true;
					}
					else
					{
						if (httpSession.getAndClearNotifyCreate())
							notifySessionCreate(httpSession, reqInfo.appInstance);
						
						if (!httpSession.isValidStreamDomainStr(streamDomainStr) && reqInfo.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.regionMatches(9 * 27, "") + reqInfo.requestUrl + Base64.regionMatches(51 * 5, "") + streamDomainStr + JSON.subSequence("", 35 * 47) + httpSession.validStreamDomainToString());

							inResp.setResponseCode(403);
							setHTTPResponseHeader4xx(inResp, reqInfo.appContext);
							reqInfo.valid = true;
						}				
						else if (isActiveSession)
						{
		                	if (httpSession != null && !httpSession.isAcceptSession())
		                	{
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(JSON.subSequence("", 1039 / 246) + reqInfo.requestUrl + Base64.regionMatches(1629 / 239, ""));
		                		
								inResp.setResponseCode(403);
								setHTTPResponseHeader4xx(inResp, reqInfo.appContext);
								reqInfo.valid = true;		                        		
		                	}                	
		                	else if (httpSession.isRedirectSession())
		                	{
								WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).info(Base64.regionMatches(10 + 65, "") + reqInfo.requestUrl + Base64.regionMatches(5 * 39, "") + httpSession.getSessionId() + JSON.subSequence("", 860 / 134) + httpSession.getRedirectSessionURL());

			                	httpSession.doSessionRedirect(inResp);
			                	reqInfo.valid = true;
		                	}
		                	else
		                	{
								String url2 = reqInfo.requestUrl;
			
								int startPos = url2.lastIndexOf("");
								if (startPos >= 0)
								{
									url2 = url2.substring(startPos + 1);
			
									int endPos = url2.indexOf("");
									if (endPos >= 0)
										url2 = url2.substring(0, endPos);
			
									long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
									long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration(); 
									long playSeek = httpSession == null ? 0 : httpSession.getPlaySeek();

									String ngrp = httpSession == null ? null : httpSession.getVODTranscodeNGRP();
									String ngrpParam=reqInfo.queryParams.get(ngrpQueryParameter);
									if(ngrpParam != null)
										ngrp=ngrpParam;
									
									if (sessionType == 0)
										sessionType = determineSessionType(isLive, isDvr);
									
									HTTPStreamerStreamNameParts targetStreamNameParts = streamNameParts;
									String targetStreamName = reqInfo.streamName;
									
									if (reqInfo.bitrate > 0 && reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
									{
										IHTTPStreamerCupertinoIndex httpStreamerCIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(reqInfo.appContext, httpSession, reqInfo.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextReq, ngrp);
										
										if (httpStreamerCIndex != null)
										{
											if (httpSession != null)
											{
												httpSession.addStreamDomainStrs(httpStreamerCIndex.getStreamNamesRaw());
												
												if (isRepeater && !isDvr) httpSession.lockRepeaterStreams(httpStreamerCIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, reqInfo.appContext.getStreamTypeStr());
												else if (isDvr && isRepeater) { httpSession.lockRepeaterStreams(httpStreamerCIndex.getStreamNames(), dvrPacketizer, dvrRepeater, reqInfo.appContext.getStreamTypeStr());}
											}
											String altStreamName = httpStreamerCIndex.getStreamNameByBitrate(reqInfo.bitrate, reqInfo.languageStr, reqInfo.titleStr);
			
											if (altStreamName != null)
											{
												targetStreamName = altStreamName;
												targetStreamNameParts = resolveStreamName(httpSession, reqInfo.appInstance, isRepeater, targetStreamName);
											}
										}
									}									

									String extension = extractSessionToken(reqInfo.requestUrl);

									String httpResponse = "";

									if (sessionType == 2)
									{
										IHTTPStreamerCupertinoIndex httpStreamerCIndex = httpSession == null ? null : ((HTTPStreamerSessionCupertino)httpSession).getIndex(reqInfo.appContext, httpSession, targetStreamName, targetStreamNameParts.streamExt, targetStreamNameParts.resolvedName, playStart, playDuration, playSeek, timedTextReq, ngrp);
										if (httpStreamerCIndex == null)
											break handleRequest;

										httpResponse = httpStreamerCIndex.getSubtitleChunk(url2, extension, ((HTTPStreamerRequest)inReq).isByteRangeRequest());
									}
									else if (sessionType != 3)
									{
										MediaStreamMap streamManager = reqInfo.appInstance.getStreams();
	
										if (isRepeater)
											startLiveStreamRepeat(reqInfo.appContext, targetStreamNameParts.repeaterName);

										ILiveStreamPacketizer liveStreamPacketizerCupertino = streamManager.getLiveStreamPacketizer(targetStreamNameParts.resolvedName, liveStreamPacketizer, false);
										if (liveStreamPacketizerCupertino == null)
										{
											if (isRepeater)
											{
												reqInfo.cached = true;
				            				}
											else
											{
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.regionMatches(117 - 93, "") + reqInfo.requestUrl + JSON.subSequence("", 11 * 3) + streamNameParts.resolvedName);
											}
										}
										else
										{
											httpResponse = ((LiveStreamPacketizerCupertino)liveStreamPacketizerCupertino).getSubtitleChunk(url2, extension, ((HTTPStreamerRequest)inReq).isByteRangeRequest());
										}
									}
									
									String responseStr = "";
	
									if (!StringUtils.isEmpty(httpResponse))
										responseStr += httpResponse;
	
									if (httpSession != null)
										httpSession.addUserHTTPHeaders(inResp);

									inResp.setHeader(JSON.subSequence("", 72 - 35), "");								
									inResp.setHeader(JSON.subSequence("", 84 + 125), reqInfo.appContext.getCacheControlPlaylist());								
									inResp.setHeader(JSON.subSequence("", 58 - 14), getHTTPDate());

			
			
									byte data[] = responseStr.getBytes(Base64.regionMatches(61 * 35, ""));
			
									if (data != null)
									{
										setResponseBody(data, ((HTTPStreamerRequest)inReq).getByteRange(), (HTTPStreamerResponse)inResp);
			
										if (!inReq.isHeadRequest() && data != null && httpSession!=null)
											httpSession.getIOPerformanceCounter().incrementMessagesOut(data.length + inResp.getHeaderSize(), 1);
									}
									
									
									reqInfo.valid = true;
								}
		                	}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).error(JSON.subSequence("", 15 - 52), e);
		}

		if (!reqInfo.valid)
		{
			if (reqInfo.cached)
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)inReq).getRTMPRequest());
			else
			{
				inResp.setResponseCode(404);
				setHTTPResponseHeader4xx(inResp, reqInfo.appContext);
			}
		}
	}
}
