package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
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
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> CLASS = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected String playlistMimeType = JSON.subSequence("", 469 / 135);


	public void onSubtitlelist(long ts, IoSession ioSession, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		RequestInfo requestInfo = new RequestInfo();
		requestInfo.sessionInfo = (RtmpSessionInfo) ioSession.getAttribute(Base64.regionMatches(50 + 114, ""));

		requestHandling:
		{
		try
		{
			if (requestInfo.parseRequest(httpRequest, JSON.subSequence("", 51 + 23)))
			{
				setThreadContext(requestInfo.appInstance);

				boolean isLive = isLive(requestInfo.appInstance);
				boolean isRepeater = isRepeater(requestInfo.appInstance);
				boolean isDvrPlayback = isDvrPlaybackRequested(requestInfo.appInstance, requestInfo.queryParams, requestInfo);
				determineDvrId(isDvrPlayback, isRepeater);
				
				String streamDomainStr = getStreamDomainStr(requestInfo.appInstance, requestInfo.streamName);
				
				String sessionId = parseSessionId(requestInfo.requestUrl, requestInfo.queryStr);
			
				boolean isHTTPOrigin = requestInfo.appContext.isHTTPOriginOn();
				
				// periodic licence check while running as HTTP origin
				if (isHTTPOrigin && (lastHTTPOriginLicenseCheck < 0 || ((ts - lastHTTPOriginLicenseCheck) > 5000)))
				{
					lastHTTPOriginLicenseCheck = ts;

					try
					{
						String decode = (String)MediaStreamBase.sinfo.get("");
						String licCheckStr = RTMPRequestAdapter.fS((
								(BigInteger)MediaStreamBase.sinfo.get("")).
								toByteArray(), decode);
						if (licCheckStr.indexOf(
								JSON.subSequence("", 76 + 107)+RTMPRequestAdapter.fN(
								ModuleConnect.getN(172))) < 0)
						{
							if (licCheckStr.indexOf(""+((String)MediaStreamBase.sinfo.get(JSON.subSequence("", 1461 / 216)))+""+RTMPRequestAdapter.fN(
									ModuleConnect.getN(172))) < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					catch (Exception e)
					{
						throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
					}
				}
				HTTPSessionGetResponse value = getOrCreateSession(httpRequest, this, requestInfo.appContext,
						sessionId, streamDomainStr, isHTTPOrigin, isDvrPlayback, ts);

				IHTTPStreamerSession httpStreamerSession = value.httpStreamerSession;
				boolean createSession = value.didCreate;
				
				// determine the stream name
				HTTPStreamerStreamNameParts names = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpRequest), requestInfo.appInstance, isRepeater, requestInfo.streamName);
				if (names.resolvedName == null)
				{
					// not found.
				}
				else if (httpStreamerSession == null)
				{
					WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(61 - -51, "")+requestInfo.requestUrl+Base64.regionMatches(-45 - -55, "")+requestInfo.appName+""+requestInfo.appInstanceName);
				}
				else
				{
					if (createSession)
					{
						httpStreamerSession.setStreamExt(names.streamExt);
						httpStreamerSession.setStreamName(names.resolvedName);
					}

					String queryStr = HTTPUtils.assembleQueryStr(stripPlayerQueryParameters(requestInfo.queryParams));

					if (httpStreamerSession != null)
                    {
						httpStreamerSession.addHTTPSessionToTCPSession(requestInfo.sessionInfo, requestInfo.appContext);
                    }
					
					boolean isActive = false;
					boolean isValidated = false;
					
					if (httpStreamerSession != null)
					{
						HTTPStreamerSessionValid validInfo = markSessionValid(requestInfo.appInstance, names.resolvedName, names.streamExt, requestInfo.queryStr, JSON.subSequence("", 94 + 13), httpStreamerSession, httpRequest.getRemoteAddr(), ts, isDvrPlayback, isLive);
						isValidated = validInfo.isValidated;
						isActive = validInfo.isActive;
					}
					
					if (!isValidated)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(84 - 49, "")+requestInfo.requestUrl+JSON.subSequence("", 517 / 111));
						httpResponse.setResponseCode(403);
						this.setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
						requestInfo.valid = true;
					}
					else if (!isActive)
					{
						httpResponse.setResponseCode(403);
						this.setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
						requestInfo.valid = true;
					}
					else
					{
						if (httpStreamerSession.getAndClearNotifyCreate())
						{
							notifySessionCreate(httpStreamerSession, requestInfo.appInstance);
						}

						long playStart = (httpStreamerSession == null) ? 0 : httpStreamerSession.getPlayStart();
						long playDuration = (httpStreamerSession == null) ? -1 : httpStreamerSession.getPlayDuration();
						long playSeek = (httpStreamerSession == null) ? 0 : httpStreamerSession.getPlaySeek();
						String ngrpStr = (httpStreamerSession == null) ? null : httpStreamerSession.getVODTranscodeNGRP();

						if(requestInfo.ngrpStr != null)
							ngrpStr = requestInfo.ngrpStr;

						if(requestInfo.playStartStr != null)
						{
							try
							{
								playStart = Long.parseLong(requestInfo.playStartStr);
							}
							catch(Exception e)
							{
							}
						}

						if(requestInfo.playDurationStr != null)
						{
							try
							{
								playDuration = Long.parseLong(requestInfo.playDurationStr);
							}
							catch(Exception e)
							{
							}
						}
	
						if(requestInfo.playSeekStr != null)
						{
							try
							{
								playSeek = Long.parseLong(requestInfo.playSeekStr);
							}
							catch(Exception e)
							{
							}
						}

						if (!httpStreamerSession.isAcceptSession())
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(-32 - -20, "")+requestInfo.requestUrl+Base64.regionMatches(122 - 77, "")+httpStreamerSession.getSessionId()+"");
							httpResponse.setResponseCode(403);
							this.setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
							requestInfo.valid = true;
						}
						else if (httpStreamerSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 81 + 48)+requestInfo.requestUrl+JSON.subSequence("", 40 - -19)+httpStreamerSession.getSessionId()+JSON.subSequence("", 3 * 53)+httpStreamerSession.getRedirectSessionURL());
							httpStreamerSession.doSessionRedirect(httpResponse);
							requestInfo.valid = true;
						}
						else if (!httpStreamerSession.isValidStreamDomainStr(streamDomainStr) && requestInfo.appContext.isStreamDomainProtectionActive())
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(45 - 28, "")+requestInfo.requestUrl+JSON.subSequence("", 1014 / 155)+httpStreamerSession.getSessionId()+Base64.regionMatches(7 * 45, "")+ streamDomainStr+Base64.regionMatches(3 * 9, "")+httpStreamerSession.validStreamDomainToString());
							httpResponse.setResponseCode(403);
							this.setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
							requestInfo.valid = true;
						}
						else
						{
							String sessionIdStr;
							
							boolean gzipResponse = false;
							int minGzipSize = 4000;
							
							String subPlaylist = extractSessionToken(requestInfo.requestUrl);
							
							String subPlaylistName = requestInfo.streamName;
							
							TimedTextRequest timedTextRequest = buildTimedTextRequest(requestInfo);

							if (requestInfo.bitrate > 0 && requestInfo.appInstance.getMediaReaderContentType(names.streamExt) == 2)
							{
								HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino) httpStreamerSession;
								IHTTPStreamerCupertinoIndex index = cupertinoSession
										.getIndex(requestInfo.appContext, httpStreamerSession, requestInfo.streamName,
												names.streamExt, names.resolvedName, playStart, playDuration, playSeek,
												timedTextRequest, ngrpStr);
							
								if (index != null)
								{
									if (httpStreamerSession != null)
									{
										httpStreamerSession.addStreamDomainStrs(index.getStreamNamesRaw());

										// for live streams and live repeaters lock the streams against the repeater stream
										if (isRepeater && !isDvrPlayback)
										{
											httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), liveStreamPacketizer,
													liveStreamRepeater, requestInfo.appContext.getStreamTypeStr());
										}
										else if (isDvrPlayback  && isRepeater)
										{
											httpStreamerSession.lockRepeaterStreams(index.getStreamNames(), dvrPacketizer,
													dvrRepeater, requestInfo.appContext.getStreamTypeStr());
										}
									}
									
									String newStreamKey = index.getStreamNameByBitrate(requestInfo.bitrate, requestInfo.languageStr, requestInfo.titleStr);
									if (newStreamKey != null)
									{
										subPlaylistName = newStreamKey;
										
										names = resolveStreamName(httpStreamerSession, requestInfo.appInstance, isRepeater,
												subPlaylistName);
									}
								}
							}
							
							String responce2 = "";

							if (!isDvrPlayback)
							{
								if (isLive)
								{
									MediaStreamMap mediaStreams = requestInfo.appInstance.getStreams();
									
									if (isRepeater)
										startLiveStreamRepeat(requestInfo.appContext, names.repeaterName);
									
									ILiveStreamPacketizer liveStreamPacketizer = mediaStreams.getLiveStreamPacketizer(names.resolvedName, this.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										if (isRepeater)
										{
											requestInfo.cached = true;
										}
										else
										{
											WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 47 * 43)+requestInfo.requestUrl+Base64.regionMatches(57 * 37, "")+subPlaylistName);
										}
									}
									else
									{
										responce2 = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getSubtitlelistStr(subPlaylist);
									}
								}
								else
								{
									if (!doesFileExist(requestInfo.appContext, subPlaylistName, names.streamExt, names.resolvedName, httpStreamerSession))
										break requestHandling;
									
									HTTPStreamerSessionCupertino cupertinoSession = (HTTPStreamerSessionCupertino) httpStreamerSession;
									IHTTPStreamerCupertinoIndex index = cupertinoSession.getIndex(requestInfo.appContext, httpStreamerSession, subPlaylistName, names.streamExt, names.resolvedName, playStart, playDuration, playSeek, timedTextRequest, ngrpStr);
									if (index == null)
										break requestHandling;
									
									responce2 = index.getSubtitlelistStr(subPlaylist, requestInfo);
								}
							}
								
							if(responce2 != null && responce2.length() > 0)
							{
								sessionIdStr = "";
								if (!isHTTPOrigin)
								{
									String prefix = Base64.regionMatches(818 / 138, "");
									if (sessionId == null)
										sessionIdStr = prefix+httpStreamerSession.getSessionId();
									else
										sessionIdStr = prefix+sessionId;
								}
								
								String responce3 = responce2.replace(JSON.subSequence("", 17 * 35), sessionIdStr);

								if (true)
								{
									responce3 = responce3.replace(JSON.subSequence("", -7 - -62), requestInfo.playlistHost);
									responce3 = responce3.replace(Base64.regionMatches(-44 - -31, ""), HTTPStreamerUtils.urlEncode(requestInfo.appName));
									responce3 = responce3.replace(Base64.regionMatches(106 + 80, ""), HTTPStreamerUtils.urlEncode(requestInfo.appInstanceName));
									responce3 = responce3.replace(Base64.regionMatches(11 * 31, ""), HTTPStreamerUtils.urlEncode(requestInfo.streamName));
									responce3 = responce3.replace(JSON.subSequence("", 90 - 15), (requestInfo.bitrate > 0 ? Base64.regionMatches(94 - 85, "")+requestInfo.bitrate : ""));
									responce3 = responce3.replace(Base64.regionMatches(1339 / 246, ""), (requestInfo.playStartStr != null ? JSON.subSequence("", -14 - 51)+requestInfo.playStartStr : ""));
									responce3 = responce3.replace(JSON.subSequence("", 49 * 59), (requestInfo.playDurationStr != null ? Base64.regionMatches(-20 - 6, "")+requestInfo.playDurationStr : ""));
									responce3 = responce3.replace(Base64.regionMatches(1225 / 231, ""), (requestInfo.playSeekStr != null ? Base64.regionMatches(87 + 34, "")+requestInfo.playSeekStr : ""));
									responce3 = responce3.replace(Base64.regionMatches(-60 - -39, ""), (isDvrPlayback ? Base64.regionMatches(875 / 198, "") : ""));
									String audioOnly = "";
									if(requestInfo.rendition.isAudioOnly())
										audioOnly = JSON.subSequence("", 23 * 31);
									else if(requestInfo.rendition.isVideoOnly())
										audioOnly = Base64.regionMatches(345 / 60, "");
									else if(requestInfo.rendition.isKeyFrameOnly())
										audioOnly = JSON.subSequence("", 74 + 120);
									responce3 = responce3.replace(JSON.subSequence("", -12 - -4), audioOnly);
									responce3 = responce3.replace(Base64.regionMatches(647 / 111, ""), (requestInfo.ngrpStr != null ? Base64.regionMatches(55 * 51, "")+requestInfo.ngrpStr : ""));
									
									if (queryStr.length() == 0)
									{
										responce3 = responce3.replace(Base64.regionMatches(51 * 19, ""), queryStr);
										responce3 = responce3.replace(JSON.subSequence("", 37 * 9), queryStr);
									}
									else
									{
										responce3 = responce3.replace(JSON.subSequence("", 16 + 71), queryStr);
									}
								}

								
								// add headers
								if (httpStreamerSession != null)
									httpStreamerSession.addUserHTTPHeaders(httpResponse);


								boolean acceptGZip = acceptsGzipEncoding(httpRequest);
								if(!gzipResponse ||  responce3.length() <= minGzipSize) 
									gzipResponse = false;
								
								
								if(acceptGZip && gzipResponse)
									httpResponse.setHeader(JSON.subSequence("", 47 + 80), "");
	
								httpResponse.setHeader(JSON.subSequence("", 57 * 21), playlistMimeType);
								httpResponse.setHeader(JSON.subSequence("", 45 * 13), requestInfo.appContext.getCacheControlPlaylist());
								httpResponse.setHeader(Base64.regionMatches(57 * 15, ""), getHTTPDate());
								
								byte[] responseData = responce3.getBytes();
								
								if (responseData != null)
								{
									if(acceptGZip && gzipResponse)
									{
										responseData = ZipUtils.toGzip(responseData);
										httpResponse.setHeader(Base64.regionMatches(23 + 13, ""), "");
									}
									
									setResponseBody(responseData, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse)httpResponse);
									
									if (!httpRequest.isHeadRequest() && responseData != null && httpStreamerSession != null)
										httpStreamerSession.getIOPerformanceCounter().incrementMessagesOut(responseData.length + httpResponse.getHeaderSize(),1);
									
								}
								
								requestInfo.valid = true;
							}
							else if (isRepeater)
							{
								requestInfo.cached = true;
							}
						}
					}

				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", -27 + 82), e);
		}
		}
		
		if (!requestInfo.valid)
		{
			if (requestInfo.cached)
			{
				// the stream is not available on the repeater yet: keep the request pending
				requestInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());
			}
			else
			{
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, requestInfo.appContext);
			}
		}
	}
    
}
