package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.ZipUtils;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterContextCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoTranscoderVODDestinationIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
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
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.live.model.ILiveTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.timedtext.model.TimedTextRepresentation;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;
	
	protected String playlistMimeType = JSON.subSequence("", 469 / 135);

	// Answers a playlist request: resolves the session and stream, then writes either the created
	// multi-rendition playlist or the chunk list of a single stream (file, live or DVR).
	public void onPlaylist(long lastHTTPLicenseCheck, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		RequestInfo	info = new RequestInfo();
	 	info.sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(56 - 62, ""));
	 	
	 	process:
	 	{
			try
			{
				// parse the URL into useful elements
				if (info.parseRequest(req, JSON.subSequence("", 55 * 33)))
				{
					setThreadContext(info.appInstance);
					String streamDomainStr = getStreamDomainStr(info.appInstance, info.streamName);
					String parsedSessionId = parseSessionId(info.requestUrl,info.queryStr);
					boolean httpOriginOn = info.appContext.isHTTPOriginOn();

					if (httpOriginOn && (super.lastHTTPOriginLicenseCheck < 0L || (lastHTTPLicenseCheck - super.lastHTTPOriginLicenseCheck) > 5000L))
					{
						super.lastHTTPOriginLicenseCheck = lastHTTPLicenseCheck;	
						try
						{
							String licenseKey = (String)MediaStreamBase.sinfo.get("");
							
							String fS = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), licenseKey);			

							if (fS.indexOf(Base64.regionMatches(338 / 71, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 && fS.indexOf("" + ((String)MediaStreamBase.sinfo.get(Base64.regionMatches(29 - -43, ""))) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172))) < 0 )
							{
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							}
						}	
						catch(Exception e)
						{
							throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
						}
					}
					boolean createPlaylist = !info.requestType.isChunkList();
													
					// match path to rtmp stream
		            boolean isLive = isLive(info.appInstance);
		            boolean isRepeater = isRepeater(info.appInstance);
		            boolean isDvrPlayback = isDvrPlaybackRequested(info.appInstance, info.queryParams, info);
		            
		            String dvrStreamVersion = determineDvrId(isDvrPlayback, isRepeater);

		            HTTPSessionGetResponse sessionRes = getOrCreateSession(req, this, info.appContext, parsedSessionId, streamDomainStr, httpOriginOn, isDvrPlayback, lastHTTPLicenseCheck);
		            IHTTPStreamerSession httpSession = sessionRes.httpStreamerSession;
		            boolean newSession = sessionRes.didCreate;
					
		        	DvrPlaylistRequest dvrPlaylistRequest = null;
		        	IDvrMbrPlaylistAlignment alignment = null;
		        	
		        	TimedTextRequest timedTextRequest = buildTimedTextRequest(info);
		            
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), info.appInstance, isRepeater, info.streamName);				
					if (streamNameParts.resolvedName != null)
					{	
						if (httpSession == null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.regionMatches(41 + 85, "") + info.requestUrl + Base64.regionMatches(21 - 61, "") + info.appName + "" + info.appInstanceName);
						}
		        		else
		        		{
		    	        	if (isDvrPlayback && isRepeater)
		    	        	{
								if (info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2) 
								{
									IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0L, 0L, 0L, timedTextRequest,null);
									if (index!=null)
									{
										List<String> streamNames = index.getStreamNames();
										for (int i=0; i < streamNames.size(); i++)
										{
											String streamName = streamNames.get(i);
											HTTPStreamerStreamNameParts streamNamePart = resolveStreamName(createPhantomSessionIfNeeded(null, req), info.appInstance, isRepeater, streamName);											
											if (streamNamePart.resolvedName == null)
												break;
											if (isRepeater)
												startDvrRepeat(info.appContext, streamNamePart.repeaterName);
										}
									}									
								}
								else
								{
									if (streamNameParts.resolvedName == null)
										break process;
									if (isRepeater)
	        	        				startDvrRepeat(info.appContext, streamNameParts.repeaterName);
								}
		    	        	}
		    	        	
		    	        	if (isDvrPlayback)
		    				{
		    					if (!newSession)
		    					{
		    						if (httpSession != null)
		    						{
		    							DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
		    							if (dvrSessionInfo != null)
		    							{
		    								dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
		    								alignment = super.dvrPlayerAdapter.getPlaylistAlignment(httpSession);
		    							}
		    						}
		    					}
		    					else if (info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
		    					{
									if (doesFileExist(info.appContext, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
			    					{
				    					IHTTPStreamerCupertinoIndex index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, 0L, 0L, 0L, timedTextRequest,null);
			    						List<IDvrStreamStore> streamStores = new ArrayList<IDvrStreamStore>();
			    						List<Long> bitrates = new ArrayList<Long>();						
			    						if (index!=null)
			    						{
			    							List<Long> streamBitrates = index.getStreamBitrates();
			    							List<String> streamNames = index.getStreamNames();
			    							for (int i=0; i < streamNames.size(); i++)
			    							{
			    								String streamName = streamNames.get(i);
			    								long bitrate =  streamBitrates.get(i);
				    							IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamVersion, streamName, true);
				    							if (dvrStreamManager == null)
				    							{
			    	    							if (isRepeater)
			    	    								info.cached = true;
			    	    							else
			    	    								WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(Base64.regionMatches(49 * 59, ""), JSON.subSequence("", -19 - -25), info.requestUrl, streamName));
				    							}
												else
				    							{
													String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName);
													IDvrStreamStore dstream = dvrStreamManager.getStreamStore(streamVersion);
													if (dstream != null  && dstream.isLoaded())
													{
														streamStores.add(dstream);														
														bitrates.add(Long.valueOf(bitrate));
													}
													else if (isRepeater)
						    							info.cached = true;
						    						else
						    							WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(Base64.regionMatches(-1 + 92, ""), JSON.subSequence("", 24 - -59), info.requestUrl, streamName, streamVersion));
				    							}
			    							}
			    							
			    							if (!streamStores.isEmpty())
			    							{
			    								if (dvrPlaylistRequest == null)
			    									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, streamStores, info.queryParams);
			    								if (alignment == null)
			    									alignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(info.appContext, bitrates, streamStores);
			    							}
			    						}
			    					}
		    					}
		    					else
		    					{
			    					String streamName = streamNameParts.resolvedName;
			    					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamVersion, streamName, true);
			    					if (dvrStreamManager == null)
			    					{
			    						if (isRepeater)
			    						{
			    							info.cached = true;
			    							break process;
			    						}
			    						WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(JSON.subSequence("", 23 * 9), Base64.regionMatches(14 - -37, ""), info.requestUrl, streamName));
			    						break process;
			    					}
									String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName);
									IDvrStreamStore dstream = dvrStreamManager.getStreamStore(streamVersion);
									if (dstream == null || !dstream.isLoaded())
									{
										if (isRepeater)
										{
											info.cached = true;
											break process;
										}
										WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(Base64.regionMatches(48 - 3, ""), Base64.regionMatches(95 + 75, ""), info.requestUrl, streamName, streamVersion));
										break process;
									}
									if (dvrPlaylistRequest == null)
										dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(info.appContext, dstream, info.queryParams);
		    					}
		    					
		    					if (info.cached)
		    						break process;
		    				}   
			            	
			                if (newSession)
			                {
			                	httpSession.setStreamExt(streamNameParts.streamExt);
			                	httpSession.setStreamName(streamNameParts.resolvedName);
			                }
			            	
	         				if (isDvrPlayback)
	    					{
	    						if (httpSession != null && (newSession || httpSession.getDvrSessionInfo() == null))
	    						{
	    							String mbrAlignmentId = null;
	    							if (alignment != null)
	    								mbrAlignmentId = alignment.getId();
	    							
	    							DvrSessionInfo dsessionInfo = new DvrSessionInfo(info.appInstance, dvrStreamVersion, null, dvrPlaylistRequest, mbrAlignmentId);
	    							httpSession.setDvrSessionInfo(dsessionInfo);
	    						}
	    					}

		    	        	Map<String, String> rawQueryParams = info.appContext.filterQueryStr(info.queryParams);
		    	        	Map<String, String> userQueryParams = stripPlayerQueryParameters(rawQueryParams);
		    	        	String sessionStr1 = HTTPUtils.assembleQueryStr(userQueryParams);	    	        	
			        	                
		    				if(httpSession!=null)
		    					httpSession.addHTTPSessionToTCPSession(info.sessionInfo, info.appContext);

	    					if (isDvrPlayback && isRepeater && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
	    					{
	    						if (isRepeater)
									startDvrRepeat(info.appContext, streamNameParts.repeaterName);

	    						String streamName = streamNameParts.resolvedName;
		    					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamVersion, streamName, false);
		    					if (dvrStreamManager == null)
		    					{
									if (isRepeater)
									{
										info.cached = true;
										break process;
									}
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(Base64.regionMatches(61 * 51, ""), Base64.regionMatches(1 - 42, ""), info.requestUrl, streamName));
		    	        	    	break process;
		    					}
								String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName);
								IDvrStreamStore dstream = dvrStreamManager.getStreamStore(streamVersion);
								if (dstream == null || !dstream.isLoaded())
								{
									if (isRepeater)
									{
										info.cached = true;
										break process;
									}
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(JSON.subSequence("", 3 * 47), JSON.subSequence("", 47 * 19), info.requestUrl, streamName, streamVersion));
		    	    	        	break process;	
								}
	    					}
	    					else if (isLive && isRepeater && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) != 2)
			            	{
			            		MediaStreamMap mediaStreamMap = info.appInstance.getStreams();
	        					
	        					if (isRepeater)
									startLiveStreamRepeat(info.appContext, streamNameParts.repeaterName);

								// get packetizer
	        					if (mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false) == null)
	        					{
	        						if (isRepeater)
	        						{
										info.cached = true;
										break process;
	        						}
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(JSON.subSequence("", 96 + 79) + info.requestUrl + JSON.subSequence("", 57 + 60) + streamNameParts.resolvedName);
		        				    break process;	
	        					}
			            	}  
			            	
		    		        boolean cupertinoSessionValid = false;
		    		        boolean isSessionActive = false;
		    				if (httpSession != null)
		    				{
		    					HTTPStreamerSessionValid sessionIdActive = markSessionValid(info.appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, info.queryStr , Base64.regionMatches(9 * 33, ""), httpSession, req.getRemoteAddr(), lastHTTPLicenseCheck, isDvrPlayback, isLive);
		    					cupertinoSessionValid = sessionIdActive.isValidated;
		    					isSessionActive = sessionIdActive.isActive;
		    				}

							if (!cupertinoSessionValid)
							{
			        			WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.regionMatches(63 - 43, "") + info.requestUrl + JSON.subSequence("", 272 / 53));    	    	   
			        			
			                	resp.setResponseCode(403);
			        			setHTTPResponseHeader4xx(resp, info.appContext);
			        			info.valid = true;
							}
				        	else if (!isSessionActive)
				        	{
					        	resp.setResponseCode(403);
								setHTTPResponseHeader4xx(resp, info.appContext);
					        	info.valid = true;
				        	}
					        else
					        {
					        	if (httpSession.getAndClearNotifyCreate())
					        		notifySessionCreate(httpSession, info.appInstance);
					        	
					        	long segmentStart = httpSession==null?0L:httpSession.getPlayStart();
				            	long segmentDuration = httpSession==null?-1L:httpSession.getPlayDuration();
				            	long segmentSeek = httpSession==null?0L:httpSession.getPlaySeek();
				            	String ngrpStr = httpSession==null?null:httpSession.getVODTranscodeNGRP();
				            	if (info.ngrpStr!=null)
				            		ngrpStr = info.ngrpStr;
								
								if (info.playStartStr != null)
								{
									try
									{
										segmentStart = Long.parseLong(info.playStartStr);
									}
									catch(Exception e){}
								}
								
								if (info.playDurationStr != null)
								{
									try
									{
										segmentDuration = Long.parseLong(info.playDurationStr);
									}
									catch(Exception e){}
								}
								
								if (info.playSeekStr != null)
								{
									try
									{
										segmentSeek = Long.parseLong(info.playSeekStr);
									}
									catch(Exception e){}
								}
								
					        	if (!httpSession.isAcceptSession())
					        	{
					        		WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.regionMatches(86 + 106, "") + info.requestUrl + Base64.regionMatches(21 * 21, "") + httpSession.getSessionId() + "");
						        	resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, info.appContext);
						        	info.valid = true;
					        	}
					        	else if (httpSession.isRedirectSession())
					        	{
					        		WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).info(JSON.subSequence("", 59 * 47) + info.requestUrl + Base64.regionMatches(19 * 11, "") + httpSession.getSessionId() + Base64.regionMatches(54 - 34, "") + httpSession.getRedirectSessionURL());
					        		httpSession.doSessionRedirect(resp);
					        		info.valid = true;
					        	}
					        	else if (!httpSession.isValidStreamDomainStr(streamDomainStr) && info.appContext.isStreamDomainProtectionActive())
					        	{
					        		WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(JSON.subSequence("", 111 + 72) + info.requestUrl + Base64.regionMatches(881 / 219, "") + httpSession.getSessionId() + JSON.subSequence("", 49 + 28) + streamDomainStr + Base64.regionMatches(41 * 11, "") + httpSession.validStreamDomainToString());
						        	resp.setResponseCode(403);
									setHTTPResponseHeader4xx(resp, info.appContext);
						        	info.valid = true;
					        	}
					        	else
					        	{
					        		String responseStr = "";
						        	boolean replaceTokens = false;
						        	boolean emptyPlaylist = false;
					        		boolean sendGzippedMessage = false;
					        		int response_writemessage_grizp = 4000;
					        		
					            	IHTTPStreamerCupertinoIndex index = null;
					            	if (info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
					            	{
										if (!doesFileExist(info.appContext, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession))
										{
											break process;
										}
										
										index = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, segmentStart, segmentDuration, segmentSeek, timedTextRequest,ngrpStr);
										if (index == null)
										{
											break process;
										}

										if (httpSession!=null)
										{
											httpSession.addStreamDomainStrs(index.getStreamNamesRaw());
											if (isRepeater && !isDvrPlayback)
							               		httpSession.lockRepeaterStreams(index.getStreamNames(), super.liveStreamPacketizer, super.liveStreamRepeater, info.appContext.getStreamTypeStr());
											else if (isDvrPlayback && isRepeater)
												httpSession.lockRepeaterStreams(index.getStreamNames(), super.dvrPacketizer, super.dvrRepeater, info.appContext.getStreamTypeStr());
										}
					            	}
					        		
						        	if (info.bitrate <= 0L && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
						        	{
						        		String userSessionStr = httpSession.getUserQueryStr();
						        		if (userSessionStr != null)
						        		{
						        			if (sessionStr1.length() > 0)
						        				sessionStr1 += "";
						        			sessionStr1 += userSessionStr;
						        		}
						        		if (index == null)
						        			break process;
										responseStr = index.getPlaylistStr(info.rendition);
										replaceTokens = true;
						        	}
						        	else if (createPlaylist)
									{
					        			String userSessionStr = httpSession.getUserQueryStr();
					        			if (userSessionStr != null)
					        			{	
					    	    			if (sessionStr1.length() > 0)
					    	    				sessionStr1 += "";
					        				sessionStr1 += userSessionStr;
					        			}

					            		boolean autoCreateMultibitratePlaylist = info.appContext.isAutoCreateMultibitratePlaylist();
					            		boolean useCalcVideoBitrate = info.appContext.isUseCalculatedVideoBitrate();
					            		boolean useCalcAudioBitrate = info.appContext.isUseCalculatedAudioBitrate();
					            		boolean calcPlaylistBitrates = info.appContext.isCalculatePlaylistBitrates();
					            		boolean calcCodecs = info.appContext.isCalculateCodecs();
					            		boolean calcResolution = info.appContext.isCalculateResolution();
					            		boolean relative = info.appContext.isRelativePlaylistPlaylists();
					            		boolean setPlaylistNameToStreamName = info.appContext.isSetPlaylistNameToStreamName();
					            		boolean addKeyframePlaylist = false;
					            		if (!isLive && !isDvrPlayback)
					            			addKeyframePlaylist = info.appContext.isCreateKeyFrameOnlyPlaylist();
					            		
					            		int xVersion = info.appContext.getExtXVersion();
					            		int codecFormat = info.appContext.getCodecStringFormatId();
					            		info.appContext.isFloatingPointDurations();
					            		
					            		int videoBitrate = info.appContext.getDefaultVideoBitrate();
					            		int audioBitrate = info.appContext.getDefaultAudioBitrate();
					            		int videoOnlyBitrate = info.appContext.getDefaultVideoBitrate();
					            		int keyFrameOnlyItemBitrate = 0;
					            		int audioBitrateDVR = audioBitrate;
					            		int bitrateDVR = videoBitrate;
					            		String chunklistName = Base64.regionMatches(574 / 151, "").replace("", info.appContext.getChunklistName());
					            		int maxCalculatedAudioBitrate = info.appContext.getMaxCalulatedAudioBitrate();
					            		int maxCalculatedVideoBitrate = info.appContext.getMaxCalulatedVideoBitrate();
					            		int bitrateAdjustmentFactor = info.appContext.getBitrateAdjustmentFactor();
					            		int programId = info.appContext.getPlaylistProgramId();
					            		String ccValue = info.appContext.getClosedCaptionValue();
					            		String resolutionStr = "";
					            		String streamCodecs = "";
					            		String audioCodecs = "";
					            		String videoCodecs = "";
					            		String subtitlesStr = "";
					            		String closedCaptionsStr = "";
					            		if (ccValue != null)
					            		{
					            			if (!ccValue.toLowerCase(Locale.ENGLISH).equals(JSON.subSequence("", 13 * 27)))
					            				ccValue = "" + ccValue + "";
					            			closedCaptionsStr = JSON.subSequence("", 1316 / 236) + ccValue;
					            		}
					            		
					            		ITimedTextProviderWebVTT captionProvider = null; 
					            		ITimedTextProviderCEA608 ccProviderCEA608 = null;
					            		List<String> captionList = null;

						            	TranscoderVODSession tvodSession = httpSession.getTranscoderVODSession();
										if (tvodSession != null)
										{
							            	if (((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, segmentStart, segmentDuration, segmentSeek, timedTextRequest,ngrpStr) != null)
							            	{
								            	Object lock = tvodSession.getLock();
							            		StringBuffer sb = new StringBuffer();
							            		
							            		sb.append(JSON.subSequence("", 953 / 244));
						
							            		if (xVersion > 0)
							            		{
							            			sb.append(Base64.regionMatches(25 * 21, "").replace("", xVersion + "") + "\n");
							            		}
													            		 
							            		synchronized(lock)
							            		{
							                		List<String> destOrder = httpSession.getTranscoderVODIndexDestinationsOrder();
							                		Map destMap = httpSession.getTranscoderVODIndexDestinationsMap();
							                		for (String destinationId : destOrder)
							                		{
							                			HTTPStreamerCupertinoTranscoderVODDestinationIndex index2 = (HTTPStreamerCupertinoTranscoderVODDestinationIndex)destMap.get(destinationId);
							                			if (index2 == null)
							                				continue;
							                			
							                			String strCodecStr = index2.codecStr;
							                			String strResolution = index2.resolutionStr;
							                			if (strCodecStr.length()>0)
							                				strCodecStr = Base64.regionMatches(984 / 195, "") + strCodecStr + "";
							                			if (strResolution.length()>0)
							                				strResolution = Base64.regionMatches(43 * 3, "") + strResolution;
							                			String programStr = "";
							                			if (programId >= 0)
							                				programStr = JSON.subSequence("", -66 - 8) + programId + "";
							                			
								            			sb.append(JSON.subSequence("", 428 / 95) + programStr + JSON.subSequence("", 98 + 124) + destinationId + strCodecStr + strResolution + "\n");
								            			
								            			String templateStr;
								            			if (!relative)
								            				templateStr = Base64.regionMatches(776 / 123, "");
								            			else
								            				templateStr = JSON.subSequence("", 62 + 48);
								            			
								            			templateStr = templateStr.replace(JSON.subSequence("", 59 * 45), chunklistName + JSON.subSequence("", 37 * 39));
								            			templateStr = templateStr.replace(Base64.regionMatches(64 + 126, ""), Base64.regionMatches(9 * 29, "") + destinationId);
							                			String paramStr = "";
							                			if (index2.addAudioOnlyParam)
							                				paramStr = JSON.subSequence("", 21 * 43);
						                				else if (index2.addVideoOnlyParam)
						                					paramStr = JSON.subSequence("", 21 * 49);
						                				else if (index2.addKeyFrameOnlyParam)
						                					paramStr = JSON.subSequence("", 188 / 54);
								            			
							                			templateStr = templateStr.replace(JSON.subSequence("", 61 + 2), paramStr);
								            			templateStr = templateStr.replace(Base64.regionMatches(7 * 41, ""), "");
								            			templateStr = templateStr.replace(JSON.subSequence("", -38 - -9), "");
								            			
								            			sb.append(templateStr + "\n");
							                		}
							            		}
					            		
							            		responseStr = sb.toString();
					 	            			replaceTokens = true;	
							            	}		            		
										}
						            	else
						            	{
						            		LiveStreamPacketizerCupertino cupertinoStreamPacketizer = null;
						            		
						            		boolean hasAudioOnly = false;
						            		boolean hasVideoOnly = false;
						            		boolean hasVideoAudio = true;
						            		
						            		IHTTPStreamerCupertinoIndex dindex = null;
						            		
						            		if (autoCreateMultibitratePlaylist || calcPlaylistBitrates)
						            		{
						                		if (isDvrPlayback)
						                		{
						                			if (isRepeater)
						                				startDvrRepeat(info.appContext, streamNameParts.repeaterName);

						                			String streamName = streamNameParts.resolvedName;
							    					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamVersion, streamName, true);
							    					if (dvrStreamManager == null)
							    					{
					    								if (isRepeater)
					    									info.cached = true;
					    								else
				                							WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(Base64.regionMatches(27 * 7, ""), JSON.subSequence("", 787 / 151), info.requestUrl, streamName));
							    					}
							    					else
							    					{
														String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName);
							    						IDvrStreamStore dstream = dvrStreamManager.getStreamStore(streamVersion);
														if (dstream != null && dstream.isLoaded())
														{
								            				IDvrManifest manifest = dstream.getManifest();
								    						// convert the request to timebase. this allows for comparing with entries in dstream
								            				DvrPlaylistRequest dvrPlaylistRequestTB = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);

								            				hasAudioOnly = info.appContext.isAutoCreateMultibitratePlaylist();
								            				if (!dstream.hasVideo())
									            				hasAudioOnly = false;
								            				
								            				String audioCodec = null;
								            				if (dstream.hasAudio())
								            				{
								            					DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(dvrPlaylistRequestTB.getPlaylistStart());
								            					if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
								            					{
								            						audioCodec = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry)codecEntry).getAudioCodec());
								            					}
								            					
									            				audioBitrateDVR = super.dvrPlayerAdapter.calcBitrate(dstream, 8, dvrPlaylistRequestTB.getPlaylistStart());
									            				bitrateDVR = audioBitrateDVR;
								            				}
							            					
								            				String videoCodec = null;
								            				String resolutionCodec = null;
								            				if (dstream.hasVideo())
								            				{
								            					DvrManifestCodecEntry codecEntry = dstream.getManifest().getCodecEntryForTime(0L);
								            					if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
								            					{
								            						MediaCodecInfoVideo videoInfo = ((DvrManifestCodecEntry)codecEntry).getVideoCodec();
								            						videoCodec = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoInfo, codecFormat, false);
								            						resolutionCodec = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoInfo);
								            					}
								            					
									            				bitrateDVR += super.dvrPlayerAdapter.calcBitrate(dstream, 9, dvrPlaylistRequestTB.getPlaylistStart());
								            				}
			
							            					String codecStr;
							            					if (videoCodec != null && audioCodec != null)
							            						codecStr = videoCodec + "" + audioCodec;
							            					else if (videoCodec != null)
							            						codecStr = videoCodec;
							            					else if (audioCodec != null)
							            						codecStr = audioCodec;
							            					else
							            						codecStr = null;
							            					
							            					if (audioCodec != null)
							            						audioCodecs = JSON.subSequence("", 1597 / 253) + audioCodec + "";
							            					if (videoCodec != null)
							            						videoCodecs = Base64.regionMatches(26 + 76, "") + videoCodec + "";
							            					
							            					if (codecStr != null)
							            						streamCodecs = JSON.subSequence("", -32 - -10) + codecStr + "";
							            					if (resolutionCodec != null)
							            						resolutionStr = Base64.regionMatches(-9 - -16, "") + resolutionCodec;
							            				}
														else if (isRepeater)
			    	    	    	        				info.cached = true;
			    	    	    	        			else
			    	    	    	        				WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(Base64.regionMatches(748 / 238, ""), Base64.regionMatches(19 * 55, ""), info.requestUrl, streamName, streamVersion));
							    					}
								    			}
							    				else if (isLive)
							            		{
							                		MediaStreamMap mediaStreamMap = info.appInstance.getStreams();
							                    	
							            			if (isRepeater)
							            				startLiveStreamRepeat(info.appContext, streamNameParts.repeaterName);

							            			// get packetizer
							            			ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
									                if (streamPacketizer == null)
									                {
					            		            	if (isRepeater)
					            		            		info.cached = true;
					            		            	else
					            		            		WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(JSON.subSequence("", 56 - 34) + info.requestUrl + JSON.subSequence("", 285 / 91) + streamNameParts.resolvedName);
									                }
									                else
									                {
										                cupertinoStreamPacketizer = (LiveStreamPacketizerCupertino)streamPacketizer;
										                ILiveTimedTextProvider tmpCaptionProvider = cupertinoStreamPacketizer.getCaptionProvider();
										                if (tmpCaptionProvider != null)
										                {
										                	if (cupertinoStreamPacketizer.isCaptionTargetWebVTT())
										                	{
										                		if (tmpCaptionProvider.supportsInterface(ITimedTextProviderWebVTT.class))
										                		{
										                			captionProvider = (ITimedTextProviderWebVTT)tmpCaptionProvider;
										                			captionList = tmpCaptionProvider.getExpectedLanguages();
										                		}
										                	}
										                	else if (cupertinoStreamPacketizer.isCaptionTargetCEA608())
										                	{
										                		if (tmpCaptionProvider.supportsInterface(ITimedTextProviderCEA608.class))
										                		{
											                		ccProviderCEA608 = (ITimedTextProviderCEA608)tmpCaptionProvider;
											                		captionList = tmpCaptionProvider.getExpectedLanguages();
										                		}
										                	}
										                }
				
										                hasAudioOnly = cupertinoStreamPacketizer.isAudioOnlyRendition();
										                hasVideoOnly = cupertinoStreamPacketizer.isVideoOnlyRendition();
										                hasVideoAudio = cupertinoStreamPacketizer.isAudioVideoRendition();
										                if (hasVideoAudio)
										                {
											                String codecStr = cupertinoStreamPacketizer.getCodecsStr(codecFormat);
											                if (codecStr != null)
											                	streamCodecs = JSON.subSequence("", -18 - 39) + codecStr + "";
										                }
										                else
										                {
											                String codecAudioStr = cupertinoStreamPacketizer.getCodecsAudioStr(codecFormat);
											                String codecVideoStr = cupertinoStreamPacketizer.getCodecsVideoStr(codecFormat);
											                if (codecAudioStr != null && codecVideoStr!=null)
											                	streamCodecs = Base64.regionMatches(15 - -5, "") + codecVideoStr + "" + codecAudioStr + "";
											                else if (codecAudioStr != null)
											                	streamCodecs = JSON.subSequence("", -37 - -30) + codecAudioStr + "";
											                else if (codecVideoStr != null)
											                	streamCodecs = Base64.regionMatches(794 / 182, "") + codecVideoStr + "";
										                }
										                
										                String codecAudioStr = cupertinoStreamPacketizer.getCodecsAudioStr(codecFormat);
										                if (codecAudioStr != null)
										                	audioCodecs = JSON.subSequence("", 81 + 23) + codecAudioStr + "";
										                
										                String codecVideoStr = cupertinoStreamPacketizer.getCodecsVideoStr(codecFormat);
										                if (codecVideoStr != null)
										                	videoCodecs = Base64.regionMatches(43 * 63, "") + codecVideoStr + "";
										                
										                String resolutionCodec = cupertinoStreamPacketizer.getResolutionStr();
										                if (resolutionCodec != null)
										                	resolutionStr = Base64.regionMatches(736 / 202, "") + resolutionCodec;
									                }
									            }
								    			else
								    			{
								    				// get session specific stream info		    			
						    						boolean fileExists = doesFileExist(info.appContext, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, httpSession);
								    				if (fileExists)
								    				{
						            					dindex = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, segmentStart, segmentDuration, segmentSeek, timedTextRequest,ngrpStr);
													
						            					if (dindex!=null)
						            					{
						            						captionProvider = dindex.getWebVTTCaptionProvider();
						            						if (captionProvider != null && xVersion >= 3)
															{
						            							TimedTextRepresentation captionRepresentation = captionProvider.getTimedTextRepresentation();
				            									if (captionRepresentation != null)
				            										captionList = captionRepresentation.getLanguageKeys();
															}
						            						
						            						ccProviderCEA608 = dindex.getCEA608CaptionProvider();
						            						if (ccProviderCEA608 != null)
						            						{
						            							TimedTextRepresentation captionRepresentation = ccProviderCEA608.getTimedTextRepresentation();
				            									if (captionRepresentation != null)
				            										captionList = captionRepresentation.getLanguageKeys();
						            						}
						            						
						            						hasAudioOnly = dindex.getAudioBitrate() > 0 && dindex.getVideoBitrate() > 0;
						            						
											                String codecStr = dindex.getCodecsStr(codecFormat);
											                if (codecStr != null)
											                	streamCodecs = JSON.subSequence("", 51 * 57) + codecStr + "";
											                
											                String codecAudioStr = dindex.getCodecsAudioStr(codecFormat);
											                if (codecAudioStr != null)
											                	audioCodecs = Base64.regionMatches(847 / 123, "") + codecAudioStr + "";
											                
											                String codecVideoStr = dindex.getCodecsVideoStr(codecFormat);
											                if (codecVideoStr != null)
											                	videoCodecs = Base64.regionMatches(-58 - 29, "") + codecVideoStr + "";
											                
											                String resolutionCodec = dindex.getResolutionStr();
											                if (resolutionCodec != null)
											                	resolutionStr = Base64.regionMatches(104 + 125, "") + resolutionCodec;
											            
							 	                			keyFrameOnlyItemBitrate = dindex.getKeyFrameOnlyBitrate();
							 	                			if (dindex.getVideoBitrate() <= 0 || keyFrameOnlyItemBitrate <= 0)
							 	                				addKeyframePlaylist = false;
						            					}
								    				}
								    				
								    				if (!fileExists)
									    				break process;
									            }
						            		}
									            
											if (info.cached)
												break process;

					            			if (useCalcVideoBitrate)
				            		        {
				            		            long segbit = 0L;
							    				if (cupertinoStreamPacketizer != null)
								            		  segbit = cupertinoStreamPacketizer.getCalculatedBitrate();
								            	else if (isDvrPlayback)
									          	  segbit = bitrateDVR;
								            	else if (dindex != null)
								            	  segbit = dindex.getAudioBitrate()+dindex.getVideoBitrate()+dindex.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
					            			    
				            		            if (segbit > 0L)
				            		            	segbit = segbit*bitrateAdjustmentFactor/100L;
								            		
				            		            if (segbit > 0L)
				            		            {
				            		            	videoBitrate = (int)segbit;
				            		            	if (maxCalculatedVideoBitrate > 0)
				            		            	{
				            		            		if (videoBitrate > maxCalculatedVideoBitrate)
				            		            			videoBitrate = maxCalculatedVideoBitrate;
				            		            	}
				            		            }
				            		        }
							            	
				            			    if (useCalcAudioBitrate)
				            			    {
				            		            long segbit = 0L;
								            	if (cupertinoStreamPacketizer != null)
								            		  segbit = cupertinoStreamPacketizer.getCalculatedAudioBitrate();	
								            	else if (isDvrPlayback)
									          	  segbit = audioBitrateDVR;
								            	else if (dindex != null)
								            	  segbit = dindex.getAudioBitrate()+dindex.getID3Bitrate(CupertinoStreamingRendition.createAudioVideoRendition());
					            			    
				            		            if (segbit > 0L)
				            		            	segbit = segbit*bitrateAdjustmentFactor/100L;
								            		
				            		            if (segbit > 0L)
				            		            {
				            		            	audioBitrate = (int)segbit;
				            		            	if (maxCalculatedAudioBitrate > 0)
				            		            	{
				            		            		if (audioBitrate > maxCalculatedAudioBitrate)
				            		            			audioBitrate = maxCalculatedAudioBitrate;
				            		            	}
				            		            }
				            			    }
							            	
				            			    if (useCalcVideoBitrate)
				            		        {
				            		            long vbitrate = 0L;
									            if (cupertinoStreamPacketizer != null)
									            	vbitrate = cupertinoStreamPacketizer.getCalculatedVideoBitrate();
									            
									            if (vbitrate > 0L)
									            {
									            	videoOnlyBitrate = (int)vbitrate;
									            	if (maxCalculatedVideoBitrate > 0)
					            		            {
					            		            	if (videoOnlyBitrate > maxCalculatedVideoBitrate)
					            		            		videoOnlyBitrate = maxCalculatedVideoBitrate;
					            		            }						            	
									            }
				            		        }
							            	
							            	if (!calcCodecs)
							            	{
							            		streamCodecs = "";
							            		audioCodecs = "";
							            		videoCodecs = "";
							            	}
							            	
							            	if (!calcResolution)
							            		resolutionStr = "";
							            	
							            	StringBuffer sb = new StringBuffer();
				
							            	sb.append(Base64.regionMatches(15 * 19, ""));
		
				            		    	if (xVersion > 0)
				            		    		sb.append(JSON.subSequence("", -53 - -11).replace("", xVersion + "") + "\n");

				            		    	if (segmentSeek > 0L && !isDvrPlayback && !isLive)
											{
												String seekStr = segmentSeek / 1000.0 + "";
				            		    		sb.append(JSON.subSequence("", 55 * 21) + seekStr + Base64.regionMatches(72 - 13, "") + (info.appContext.isPreciseStartValue() ? Base64.regionMatches(-40 - 30, "") : JSON.subSequence("", 90 + 96)) + "\n");
											}
		
											if (captionProvider!=null && captionList != null && xVersion >= 3)
											{
												boolean hasSubChunks = true;
												
												if (isLive)
												{
					            					LiveStreamPacketizerCupertino liveCupertino = (LiveStreamPacketizerCupertino)info.appInstance.getStreams().getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
					            					hasSubChunks = liveCupertino.hasCaptionChunks(); 
												}
												
												if (hasSubChunks && !captionList.isEmpty())
												{
													String groupId = info.appContext.getSubtitleGroupName();
													boolean autoSelect = true;
													boolean isDefault = false;
													
													for (String lang : captionList)
													{
														String captionChunklistName = JSON.subSequence("", 97 + 26).replace("", new StringBuilder().append(info.appContext.getSubtitleListName()).append("").append("").append(lang).toString()) + Base64.regionMatches(47 * 27, "");
				
														String langUI = TimedTextLanguageUtils.determineCaptionLanguageName(lang);
				
														sb.append(String.format(JSON.subSequence("", 47 * 31), groupId, langUI, isDefault ? JSON.subSequence("", 86 + 64) : JSON.subSequence("", 6 + 119), autoSelect ? JSON.subSequence("", 119 - 69) : Base64.regionMatches(548 / 167, ""), captionChunklistName, lang) + "\n");
													}
													subtitlesStr = Base64.regionMatches(76 - 15, "") + groupId + "";
												}
											}
											else if (ccProviderCEA608!=null)
											{
						    					String groupId = JSON.subSequence("", 1060 / 179);
												boolean isDefault = true;
		
												if (!captionList.isEmpty())
							    				{
						    	    				String lang = captionList.get(0);
													String langUI = TimedTextLanguageUtils.determineCaptionLanguageName(lang);

													// resolve 2 digit language if possible
													String lang2 = TimedTextLanguageUtils.iso639ThreeLetterToTwoLetterLanguageCode(lang);
													if (lang2 != null)
														lang = lang2;
													
													sb.append(String.format(JSON.subSequence("", -33 - -61), groupId, langUI, isDefault ? JSON.subSequence("", 20 + 48) : JSON.subSequence("", 244 / 73), lang) + "\n");
							    				}
											}
											
											String itemTemplateStr;
											if (!relative)
												itemTemplateStr = Base64.regionMatches(43 * 3, "");
											else
												itemTemplateStr = Base64.regionMatches(61 - -32, "");

											String templateStr = itemTemplateStr.replace(JSON.subSequence("", 95 + 92), chunklistName + Base64.regionMatches(346 / 61, ""));
											templateStr = templateStr.replace(Base64.regionMatches(564 / 155, ""), "");
								            templateStr = templateStr.replace(JSON.subSequence("", 750 / 117), "");
										            			
					    					String audioLine = "";
											if (hasAudioOnly)
											{
												String audioTemplateStr;
												if (!relative)
													audioTemplateStr = Base64.regionMatches(53 * 33, "");
												else
													audioTemplateStr = JSON.subSequence("", 49 * 53);
												
												audioLine = audioTemplateStr.replace(Base64.regionMatches(7 * 59, ""), chunklistName + Base64.regionMatches(432 / 99, ""));
												audioLine = audioLine.replace(Base64.regionMatches(988 / 251, ""), "");
												audioLine = audioLine.replace(Base64.regionMatches(-20 - 60, ""), "");
												audioLine = audioLine.replace(Base64.regionMatches(1068 / 173, ""), "");
											}
					    					
											String keyFrameLine = "";
							            	if (addKeyframePlaylist)
							            	{
							            		String keyFrameTemplateStr;
												if (!relative)
													keyFrameTemplateStr = JSON.subSequence("", 481 / 83);
												else
													keyFrameTemplateStr = JSON.subSequence("", 857 / 138);
												
												keyFrameLine = keyFrameTemplateStr.replace(JSON.subSequence("", 743 / 198), chunklistName + JSON.subSequence("", 523 / 85));
												keyFrameLine = keyFrameLine.replace(JSON.subSequence("", 434 / 79), "");
												keyFrameLine = keyFrameLine.replace(Base64.regionMatches(1391 / 204, ""), "");
												keyFrameLine = keyFrameLine.replace(Base64.regionMatches(62 - -28, ""), "");
							            	}
							            	
							            	String mainStreamSuffix = "";
							            	String audioStreamSuffix = "";
							            	
											if (setPlaylistNameToStreamName)
											{
												String playlistName = JSON.subSequence("", 23 * 15) + info.streamName + "";
											}
		
							            	String bitrateStr = JSON.subSequence("", 40 - 10) + videoBitrate;
		
							            	boolean outputAudioLine = autoCreateMultibitratePlaylist && hasAudioOnly && !info.rendition.isAudioOnly();
							            	boolean createKeyFrameOnlyPlayist = addKeyframePlaylist && keyFrameOnlyItemBitrate > 0;
		
							            	if (!hasVideoAudio)
							            	{
							            		if (hasAudioOnly && hasVideoOnly)
							            		{
							            			sb.append(new StringBuilder().append(Base64.regionMatches(-51 - -58, "")).append(info.streamName).append(Base64.regionMatches(-8 - 22, "")).append(JSON.subSequence("", 37 * 53)).append("").append(JSON.subSequence("", 63 * 35)).append(audioLine).append("").append("\n").toString());
							            			mainStreamSuffix = JSON.subSequence("", 35 * 41);
							            			audioStreamSuffix = Base64.regionMatches(93 + 111, "");
							            			bitrateStr = Base64.regionMatches(28 - 13, "") + (audioBitrate + videoOnlyBitrate);
							            			templateStr = templateStr.replace(JSON.subSequence("", 1135 / 196), "");
							            		}
							            		else if (hasAudioOnly && !hasVideoOnly)
							            		{
							            			bitrateStr = JSON.subSequence("", 1456 / 242) + audioBitrate;
						 	            			templateStr = templateStr.replace(JSON.subSequence("", 119 + 89), "");
						 	            			streamCodecs = audioCodecs;
		
							            			outputAudioLine = false;
							            			createKeyFrameOnlyPlayist = false;
							            		}
							            		else if (!hasAudioOnly && hasVideoOnly)
							            		{
							            			bitrateStr = JSON.subSequence("", -40 - 4) + videoOnlyBitrate;
						 	            			templateStr = templateStr.replace(Base64.regionMatches(7 - -53, ""), "");
						 	            			streamCodecs = videoCodecs;
							            		}			            				
							            	}
		
				            		    	String playlistProgramStr = "";
				            		    	if (programId >= 0)
				            		    		playlistProgramStr = JSON.subSequence("", -25 - -57) + programId + "";
				            		    	
							            	sb.append(JSON.subSequence("", 13 - 40) + playlistProgramStr + bitrateStr + streamCodecs + resolutionStr + closedCaptionsStr + subtitlesStr + mainStreamSuffix + "\n");
							            	
							            	sb.append(templateStr + "\n");
		
							            	if (createKeyFrameOnlyPlayist)
							            		sb.append(new StringBuilder().append(JSON.subSequence("", 46 - 20)).append(playlistProgramStr).append(JSON.subSequence("", 118 - 112)).append(keyFrameOnlyItemBitrate).append(videoCodecs).append(subtitlesStr).append(JSON.subSequence("", 22 - -3)).append(keyFrameLine).append("").append("\n").toString());
		
							            	if (outputAudioLine)
							            	{
							            		sb.append(Base64.regionMatches(711 / 117, "") + playlistProgramStr + Base64.regionMatches(499 / 127, "") + audioBitrate + audioCodecs + closedCaptionsStr + subtitlesStr + audioStreamSuffix + "\n");
							            		sb.append(audioLine + "\n");
							            	}
		
							            	responseStr = sb.toString();
					 	            		replaceTokens = true;		            	
										}
									}
						        	else
						        	{
						        		HTTPStreamerStreamNameParts chunkNameParts = streamNameParts;
						        		String streamName = info.streamName;
				    					if (info.bitrate > 0L && info.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
				    					{
				    						IHTTPStreamerCupertinoIndex index1 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, info.streamName, streamNameParts.streamExt, streamNameParts.resolvedName, segmentStart, segmentDuration, segmentSeek, timedTextRequest,ngrpStr);
				    						if (index1!=null)
				    						{
				    							String basestreamName = index1.getStreamNameByBitrate(info.bitrate, info.languageStr, info.titleStr);	
				    							if (basestreamName!=null)
				    							{
					    	        				streamName = basestreamName;
					    	        				chunkNameParts = resolveStreamName(httpSession, info.appInstance, isRepeater, streamName);
				    							}
				    						}
				    					}
				    					
				                		if (isDvrPlayback)
				                		{
				                			if (isRepeater)
				                				startDvrRepeat(info.appContext, chunkNameParts.repeaterName);
				                			
				                			String resolvedName = chunkNameParts.resolvedName;
					    					IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(info.appInstance, dvrStreamVersion, resolvedName, true);
					    					if (dvrStreamManager == null)
					    					{
					    						if (isRepeater)
					    						{
					    							info.cached = true;
					    							break process;
					    						}
					    						WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(Base64.regionMatches(464 / 76, ""), JSON.subSequence("", 553 / 133), info.requestUrl, resolvedName));
					    						break process;
					    					}
											String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, resolvedName);

											IDvrStreamStore dstream = dvrStreamManager.getStreamStore(streamVersion);
				    						if (dstream == null || !dstream.isLoaded())
	    	    				        	{
				    							if (isRepeater)
				    							{
	    	        	    						info.cached = true;
	    	        	    						break process;
				    							}
		                						WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(String.format(JSON.subSequence("", 677 / 199), JSON.subSequence("", 56 + 31), info.requestUrl, resolvedName, streamVersion));
		    	    				        	break process;
				    						}
				    						if (!super.dvrPlayerAdapter.isPlaylistReady(dstream, dvrPlaylistRequest))
		    					            {
	    				        				info.cached = true;
	    				        				break process;
			    					        }
				    						
											boolean isMultibitrate = alignment!=null?alignment.size() > 1:false;
	    					            	boolean isAudioOnly = info.rendition.isAudioOnly() || !dstream.hasVideo();
	    					            	
	    				        			byte[] playlistBytes;
	    				        			if (isMultibitrate)
	    				        				playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(info.appContext, dstream, isAudioOnly, dvrPlaylistRequest, alignment);
	    				        			else
	    				        				playlistBytes = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getAbsolutePlaylist(info.appContext, dstream, isAudioOnly, dvrPlaylistRequest, alignment);
	    					            	
	    					            	if (ArrayUtils.isEmpty(playlistBytes))	
				    				        {
				    				        	info.cached = true;
				    				        	break process;
				    				        }
	    					            	
	    					            	String dvrPlaylistStr = new String(playlistBytes);
				    					    if (sessionStr1.length() == 0)
				    					    	responseStr = dvrPlaylistStr.replace(Base64.regionMatches(556 / 180, ""), sessionStr1).replace(Base64.regionMatches(419 / 69, ""), sessionStr1);
				    					    else
				    					    	responseStr = dvrPlaylistStr.replace(JSON.subSequence("", 19 * 13), sessionStr1);

				    					    DvrPlayerAdapterContextCupertino dvrAdapterContext = ((DvrPlayerAdapterCupertino)super.dvrPlayerAdapter).getDvrAdapterContext(info.appContext);
				    					    sendGzippedMessage = dvrAdapterContext.useGzip;
				    					    response_writemessage_grizp = dvrAdapterContext.gzipThreshold;
				                		}
				                		else if (isLive)
				                		{
				                			MediaStreamMap mediaStreamMap = info.appInstance.getStreams();
				                			
				                			if (isRepeater)
				                				startLiveStreamRepeat(info.appContext, chunkNameParts.repeaterName);
				                			
				                			// get packetizer
				                			ILiveStreamPacketizer streamPacketizer = mediaStreamMap.getLiveStreamPacketizer(chunkNameParts.resolvedName, super.liveStreamPacketizer, false);
				                			if (streamPacketizer == null)
				                			{
				                				if (isRepeater)
				                				{
				                					info.cached = true;
				                					break process;
				                				}
				                				WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(JSON.subSequence("", 568 / 95) + info.requestUrl + Base64.regionMatches(-28 - -38, "") + chunkNameParts.resolvedName);
				                				break process;
				                			}
				                			
				                			switch (info.rendition.getRendition())
				                			{
				                				case 1:
				                					responseStr = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistAudioStr();
				                					emptyPlaylist = ((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyAudioPlaylist();
				                					break;
				                				case 2:
				                					responseStr = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistVideoStr();
				                					emptyPlaylist = ((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyVideoPlaylist();
				                					break;
				                				case 3:
				                					responseStr = ((LiveStreamPacketizerCupertino)streamPacketizer).getPlaylistStr();
				                					emptyPlaylist = ((LiveStreamPacketizerCupertino)streamPacketizer).isEmptyPlaylist();
				                					break;
				                				default:
				                					WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).warn(Base64.regionMatches(25 * 41, "") + info.requestUrl + JSON.subSequence("", 978 / 147) + info.rendition.toString());
				                					break;
				                			}
				                			
				                			if (emptyPlaylist)
				                			{
				                				info.cached = true;
				                				break process;
				                			}
				                		}
				                		else
				                		{
				                			if (!doesFileExist(info.appContext, streamName, chunkNameParts.streamExt, chunkNameParts.resolvedName, httpSession))
				                				break process;
				                			
				                			IHTTPStreamerCupertinoIndex index1 = ((HTTPStreamerSessionCupertino)httpSession).getIndex(info.appContext, httpSession, streamName, chunkNameParts.streamExt, chunkNameParts.resolvedName, segmentStart, segmentDuration, segmentSeek, timedTextRequest,ngrpStr);
				                			if (index1 == null)
				                				break process;
				                			
				                			responseStr = index1.getPlaylistStr(info.rendition);
				                		}
				                		replaceTokens = true;
						        	}
						        	
						        	if (responseStr != null && responseStr.length() > 0)
						        	{
						        		String sessionIdStr = "";
						        		String sessionReplacedStr;
						        		if (!httpOriginOn)
						        		{
						        			String sessionIdPrefix = Base64.regionMatches(8 + 125, "");
						        			if (parsedSessionId == null)
						        				sessionIdStr = sessionIdPrefix + httpSession.getSessionId();
						        			else
						        				sessionIdStr = sessionIdPrefix + parsedSessionId;
						        			sessionReplacedStr = responseStr.replace(Base64.regionMatches(125 + 88, ""), JSON.subSequence("", -9 - 1) + httpSession.getSessionId());
						        		}
						        		else
						        			sessionReplacedStr = responseStr.replace(Base64.regionMatches(508 / 85, ""), "");
						        		
						        		String playlistStr = sessionReplacedStr.replace(Base64.regionMatches(53 * 25, ""), sessionIdStr);
						        		if (replaceTokens)
						        		{
						        			String replacedStr = playlistStr.replace(JSON.subSequence("", 39 * 9), HTTPStreamerUtils.urlEncode(info.pathPrefix))
						        					.replace(Base64.regionMatches(39 * 45, ""), HTTPStreamerUtils.urlEncode(info.appName))
						        					.replace(JSON.subSequence("", 25 * 29), HTTPStreamerUtils.urlEncode(info.appInstanceName))
						        					.replace(JSON.subSequence("", 1137 / 184), HTTPStreamerUtils.urlEncode(info.streamName))
						        					.replace(JSON.subSequence("", 778 / 150), info.bitrate > 0L ? Base64.regionMatches(585 / 108, "") + info.bitrate : "")
						        					.replace(Base64.regionMatches(-48 - -23, ""), info.playStartStr != null ? Base64.regionMatches(47 * 33, "") + info.playStartStr : "")
						        					.replace(JSON.subSequence("", 35 + 59), info.playDurationStr != null ? Base64.regionMatches(4 - 37, "") + info.playDurationStr : "")
						        					.replace(Base64.regionMatches(61 + 104, ""), info.playSeekStr != null ? Base64.regionMatches(17 * 33, "") + info.playSeekStr : "")
						        					.replace(JSON.subSequence("", 9 - 19), isDvrPlayback ? Base64.regionMatches(86 + 88, "") : "");
						        			
						        			String renditionParam = "";
						        			if (info.rendition.isAudioOnly())
						        				renditionParam = JSON.subSequence("", -38 - -40);
						        			else if (info.rendition.isVideoOnly())
						        				renditionParam = JSON.subSequence("", 59 * 5);
						        			else if (info.rendition.isKeyFrameOnly())
						        				renditionParam = JSON.subSequence("", 70 + 28);
						        			
						        			String renditionStr = replacedStr.replace(Base64.regionMatches(2 + 24, ""), renditionParam)
						        					.replace(JSON.subSequence("", 740 / 136), info.ngrpStr != null ? Base64.regionMatches(799 / 241, "") + info.ngrpStr : "");
						        			
						        			String titleStr = info.titleStr;
						        			if (titleStr != null)
						        			{
						        				try
						        				{
						        					String encodedTitle = Base64.encodeBytes(titleStr.getBytes(Base64.regionMatches(-60 - 34, "")), 8).replace("", "").replace("", "");
						        					renditionStr = renditionStr.replace(JSON.subSequence("", -10 + 70), Base64.regionMatches(45 * 21, "") + encodedTitle);
						        				}
						        				catch(Exception e)
						        				{
						        					renditionStr = renditionStr.replace(JSON.subSequence("", 1076 / 252), "");
						        				}
						        			}
						        			else
						        				renditionStr = renditionStr.replace(Base64.regionMatches(46 - -27, ""), "");
						        			
						        			String languageStr = info.languageStr;
						        			String languageReplacedStr;
						        			if (languageStr != null)
						        				languageReplacedStr = renditionStr.replace(JSON.subSequence("", 44 - -35), JSON.subSequence("", 23 * 51) + languageStr);
						        			else
						        				languageReplacedStr = renditionStr.replace(JSON.subSequence("", 120 + 21), "");
						        			
						        			if (sessionStr1.length() == 0)
						        				playlistStr = languageReplacedStr.replace(JSON.subSequence("", 31 * 3), sessionStr1).replace(JSON.subSequence("", -64 - 60), sessionStr1);
						        			else
						        				playlistStr = languageReplacedStr.replace(Base64.regionMatches(-55 - -8, ""), sessionStr1);
						        		}
						        		
						        		if (httpSession != null)
						        			httpSession.addUserHTTPHeaders(resp);
						        		
						        		boolean acceptsGzip = acceptsGzipEncoding(req);
						        		boolean useGzip = sendGzippedMessage && playlistStr.length() > response_writemessage_grizp;
						        		if (acceptsGzip && useGzip)
						        			resp.setHeader(JSON.subSequence("", 79 - 29), "");
						        		
						        		resp.setHeader(JSON.subSequence("", 33 * 35), playlistMimeType);
						        		resp.setHeader(Base64.regionMatches(109 - 45, ""), info.appContext.getCacheControlPlaylist());
						        		resp.setHeader(JSON.subSequence("", 68 - 8), getHTTPDate());
						        		
						        		byte[] bytes = playlistStr.getBytes();
						        		if (bytes != null)
						        		{
						        			if (acceptsGzip && useGzip)
						        			{
						        				bytes = ZipUtils.toGzip(bytes);
						        				resp.setHeader(JSON.subSequence("", 966 / 187), "");
						        			}
						        			setResponseBody(bytes, ((HTTPStreamerRequest)req).getByteRange(), (HTTPStreamerResponse)resp);
						        			if (!req.isHeadRequest() && bytes != null && httpSession != null)
						        				httpSession.getIOPerformanceCounter().incrementMessagesOut(bytes.length + resp.getHeaderSize(), 1L);
						        		}
						        		info.valid = true;
						        	}
						        	else if (isRepeater)
						        		info.cached = true;
					        	}
					        }
		        		}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterCupertinoStreamer.loggerClass).error(JSON.subSequence("", 75 + 44), e);    	    	   
			}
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
