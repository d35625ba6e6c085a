/*
 * Serves DVR chunk ranges over HTTP to repeaters and keeps the TCP connections that carry those
 * requests alive or closes them. service either replays a request parked on the connection's
 * session info or runs idle housekeeping, and hands real requests to serviceMsg, which validates
 * them, records the close-on-idle choice and passes matching paths to onDvrChunk. onDvrChunk
 * parses the target URL, finds the application context, gets or creates an HTTP streamer session
 * keyed through sessionIdMap, runs validation, domain, accept and redirect checks, then loads the
 * chunk range with canRepeat and collectChunks and writes it serialized as the body. Each
 * rejection answers 403, and anything left unhandled answers 404.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPSessionGetResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionValid;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * sessionIdMap lives on the adapter rather than on a request, so every request this instance
 * serves sees the same session ID for a given application instance context.
 */
public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private final static Class<HTTPStreamerAdapterDvrChunkStreamer> logClass = HTTPStreamerAdapterDvrChunkStreamer.class;
	/**
	 * Set from adapter and vhost properties in init, and forced on when the class logger has debug
	 * enabled; it gates the info-level tracing below.
	 */
	protected boolean debugLog = false;

	// Minimum interval in milliseconds between HTTP origin license checks.
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;

	/**
	 * Milliseconds a parked request may wait, measured from its creation, before service gives up
	 * and answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a close-on-idle connection with nothing queued for write is
	 * closed.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds for keep-alive connections with nothing queued, and also the longest time
	 * the queued write byte count may stay unchanged before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Header value set on every successful chunk reply; init may replace it from adapter
	 * properties.
	 */
	protected String chunkMimeType = JSON.subSequence("", -66 - 55);
	/**
	 * Maps an application instance context string to the session ID created for it, so later
	 * requests in that instance pass the same ID to getOrCreateSession.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();

	@Override
	public void init()
	{
		super.init();
		setSessionProtocol(5);
		// Each read falls back to the current field value, so a missing property keeps the field
		// initializer's default.
		chunkMimeType = getProperties().getPropertyStr(JSON.subSequence("", 97 + 68), chunkMimeType);
		requestTimeout = getProperties().getPropertyInt(JSON.subSequence("", 857 / 148), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.regionMatches(-22 - 19, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.regionMatches(445 / 115, ""), tcpKeepAliveTimeout);
		debugLog = getProperties().getPropertyBoolean(Base64.regionMatches(255 / 64, ""), debugLog);
		// The vhost reads come after the adapter read and take the adapter result as their
		// default, so a vhost setting overrides the adapter setting.
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.regionMatches(11 * 19, ""), debugLog);
		debugLog = vhost.getProperties().getPropertyBoolean(Base64.regionMatches(860 / 195, ""), debugLog);
		// A debug-enabled logger switches tracing on whatever the properties say.
		if (WMSLoggerFactory.getLogger(logClass).isDebugEnabled())
			debugLog = true;
	}

	@Override
	public boolean canHandle(String path)
	{
		int cacheIdx = path.indexOf("");
		if (cacheIdx >= 0)
			path = path.substring(0, cacheIdx);
		// The base class decides first; only if it refuses is the path accepted when it contains a
		// second fixed marker.
		boolean canHandle = super.canHandle(path);
		if (!canHandle)
			canHandle = path.indexOf(Base64.regionMatches(1016 / 211, "")) >= 0;
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(62 - 28, "") + path + JSON.subSequence("", 7 * 57) + canHandle);
		return canHandle;
	}

	@Override
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		// One timestamp is taken per call and used for every timeout check and session touch
		// below, so all comparisons in a call agree.
		long ts = System.currentTimeMillis();

		// Type 3 messages carry no request of their own: they either replay a request parked by
		// onDvrChunk or run idle housekeeping for this connection.
		if (rtmpRequest.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(JSON.subSequence("", -3 - 6));

			// Taking and clearing the parked request means it runs once per message; if serviceMsg
			// parks it again, isPendingRequest becomes true.
			RtmpRequestMessage rtmpRequestPending = rtmpSessionInfo.getAndClearPendingRequest();
			if(rtmpRequestPending != null){

				serviceMsg(ts, session, rtmpRequestPending, rtmpResponse);

				if(rtmpSessionInfo.isPendingRequest()){
					// The wait is measured from the request's creation, not from the last retry:
					// created at 1000 and retried at ts 9500 gives 8500, which exceeds the 8000
					// default and ends the request.
					long requestWait = ts - rtmpRequestPending.getCreateTime();
					if(requestWait > requestTimeout){
						WMSLoggerFactory.getLogger(logClass).warn(Base64.regionMatches(1019 / 191, "") + requestTimeout);

						// Clearing again drops the request that was just re-parked, so it is not
						// retried after the 404.
						rtmpRequestPending = rtmpSessionInfo.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);

						return;
					}
				}

			}
			else
			{
				boolean closed = false;
				// Time since the last read or write on this connection.
				long delay = ts - session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				if(bytesToWrite <= 0)
				{
					// Resetting to -1 makes the next non-empty write queue start a fresh stall
					// timer instead of comparing against an old count.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					//don't do anything if there are no pending bytes to write and the delay is less than the timeout
					if(rtmpSessionInfo.isCloseOnIdle()){
						// Close-on-idle connections use the shorter tcpTimeToLive instead of
						// tcpKeepAliveTimeout.
						if(delay >= tcpTimeToLive)
							session.close();
					}
					else if(delay >= tcpKeepAliveTimeout)
					{
						session.close();
						closed = true;
					}
				}
				else
				{
					long lastBytesToWrite = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTC = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// An unchanged queued byte count means no write progress since the remembered
					// timecode: 4096 bytes seen at 10000 and still 4096 at 15500 gives 5500, above
					// the 5000 default, so the connection is closed.
					if(lastBytesToWrite != -1 && lastBytesToWrite == bytesToWrite)
					{
						long pendingDelay = ts - lastBytesToWriteTC;
						if(pendingDelay > tcpKeepAliveTimeout)
						{
							session.close();
							closed = true;
						}
					}
					else
					{
						// The count changed or was not tracked, so remember it and restart the
						// stall timer now.
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(ts);
					}
				}

				if(!closed){
					// Touching each HTTP session bound to this connection keeps those sessions
					// alive while the TCP connection stays open.
					for(IHTTPStreamerSession httpStreamerSession : rtmpSessionInfo.getHTTPSession()){
						httpStreamerSession.touch(ts);
					}
				}
			}
		}
		else
		{
			serviceMsg(ts, session, rtmpRequest, rtmpResponse);
		}
	}

	public void serviceMsg(long ts, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(800 / 125, ""));

			String path = rtmpRequest.getPath();
			if (path.endsWith(Base64.regionMatches(206 / 62, "")))		// strip the trailing character
				path = path.substring(0, path.length() - 1);

			if (debugLog)
				WMSLoggerFactory.getLogger(logClass).info(JSON.subSequence("", 9 * 49) + path);

			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(rtmpRequest);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(rtmpResponse);
			// Marks the response for a HEAD request so the body handling downstream can follow
			// that.
			httpResponse.setHeadResponse(httpRequest.isHeadRequest());

			// checkValidRequest answers rejected requests itself, so nothing more is done here.
			if (!checkValidRequest(httpRequest, httpResponse))
				return;

			IVHost vhost = rtmpRequest.getVHost();

			String connHeader = httpRequest.getHeader(JSON.subSequence("", 61 * 27));

			boolean closeOnIdle = false;
			// A request header held in connHeader is compared case-insensitively with a fixed
			// value; a match puts the connection under the close-on-idle rule in service.
			if(connHeader != null && connHeader.equalsIgnoreCase(JSON.subSequence("", -45 - -37)))
				closeOnIdle = true;

			// Written on every request, so the latest request decides which idle timeout service
			// applies to the connection.
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			int cacheIdx = path.indexOf("");
			if (cacheIdx >= 0)
				path = path.substring(0, cacheIdx);

			// Only paths ending with the chunk suffix are handled; other paths get no response
			// code set here.
			if (path.endsWith(JSON.subSequence("", 59 * 51)))
			{
				onDvrChunk(ts, session, vhost, httpRequest, httpResponse);
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed, leaving the response as it stands.
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(310 / 68, ""), e);
		}
	}

	public void onDvrChunk(long ts, IoSession session, IVHost vhost, IHTTPRequest httpRequest, IHTTPResponse httpResponse)
	{
		// Each branch that sets a response flips didHandleRequest; the fallback after the try
		// block uses it to choose between parking the request and answering 404.
		boolean didHandleRequest = false;
		boolean hasPending = false;
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.regionMatches(47 * 27, ""));
		int channelId = 0;
		IHTTPStreamerApplicationContext httpStreamerAppContext = null;
		
		try
		{
			// The DVR URL to serve comes from a request header, not from the request path, and is
			// URL-decoded before parsing.
			String url = httpRequest.getHeader(JSON.subSequence("", 55 - 34));
			if (url != null)
			{
				url = HTTPStreamerUtils.urlDecode(url);
				if(debugLog)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", -38 - 41), Base64.regionMatches(-23 - 55, ""), url));
				DvrStreamingURL dvrURL = new DvrStreamingURL(url, 2);
				String appName = dvrURL.getAppName();
				String appInstance = dvrURL.getAppInstanceName();
				String repeaterStreamNameOrig = dvrURL.getStreamName();
				// The base name drives the stream domain and name resolution, while the original
				// versioned name is kept for the stream manager and store lookups.
				String repeaterStreamName = DvrStreamManagerUtils.parseVersionedStreamForBase(repeaterStreamNameOrig);
				String queryStr = dvrURL.getQueryStr();
				String internalAdapterName = this.getAdapterName();
				httpStreamerAppContext = this.getHTTPStreamerAppContext(vhost, appName, appInstance, internalAdapterName, true);
				// With no context there is no session or response here, so the request falls
				// through to the 404 fallback.
				if (httpStreamerAppContext == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(697 / 133, ""), JSON.subSequence("", 1609 / 241), url, internalAdapterName));
				}
				else
				{
					IApplicationInstance appInstanceObj = httpStreamerAppContext.getAppInstance();
					String appInstanceContextStr = appInstanceObj.getContextStr();
					setThreadContext(appInstanceObj);

					String streamDomainStr = getStreamDomainStr(appInstanceObj, repeaterStreamName);
					String sessionIDStr = null;
					boolean isPlayback = true;
					boolean isRepeater = isRepeater(appInstanceObj);
					
					String dvrInstanceID = determineDvrId(isPlayback, isRepeater);
					
					
					// Parsed from the same URL, this gives the track types and the inclusive chunk
					// index range to send.
					DvrChunkFragmentId chunkFragmentInfo = DvrChunkFragmentId.parseURL(url);
					
					sessionIDStr = sessionIdMap.get(appInstanceContextStr);
					// With HTTP origin on, sessions are rolling and the license check below
					// applies.
					boolean sessionIsRolling = httpStreamerAppContext.isHTTPOriginOn();
					// recheck the HTTP origin license at most every CROSSDOMAIN_READ_FREQUENCY milliseconds
					if(sessionIsRolling && (this.lastHTTPOriginLicenseCheck<0 || ((ts-this.lastHTTPOriginLicenseCheck)>CROSSDOMAIN_READ_FREQUENCY)))
					{
						// The timestamp is stored before checking, so checks are spaced out: a
						// check at 10000 makes a request at 14000 skip it and one at 15001 check
						// again.
						this.lastHTTPOriginLicenseCheck = ts;
						// HTTP Origin Service: validate against the license
						try
						{
							String probe = null;
							String hostc = (String) MediaStreamBase.sinfo.get("");
							byte[] probe0 = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
							probe = RTMPRequestAdapter.fS(probe0, hostc);
							
							int idx = probe.indexOf(Base64.regionMatches(165 / 50, "") + RTMPRequestAdapter.fN(ModuleConnect.getN(172)));
							if (idx < 0)
								idx = probe.indexOf("" + (String) MediaStreamBase.sinfo.get(Base64.regionMatches(35 * 47, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(172)));
							if (idx < 0)
								throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
							
						}
						catch (Exception e)
						{
							String errStr = RTMPRequestAdapter.fN(ModuleConnect.getN(0));
							throw new LicensingException(errStr);
						}
					}
					
					// Passing the stored session ID lets requests of one application instance
					// share a session; when a new one is created its ID is recorded for the next
					// request.
					HTTPSessionGetResponse httpSessionResponse = getOrCreateSession(httpRequest, this, httpStreamerAppContext, sessionIDStr, streamDomainStr, sessionIsRolling, isPlayback, ts);
					IHTTPStreamerSession httpSession = httpSessionResponse.httpStreamerSession;
					if(httpSessionResponse.didCreate)
						sessionIdMap.put(appInstanceObj.getContextStr(), httpSession.getSessionId());
					
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, appInstanceObj, isRepeater, repeaterStreamName);

					boolean isValidated = false;
					boolean suppressStats = false;
					boolean isActive = false;
					if (httpSession != null)
					{
						// markSessionValid yields the validated and active flags; the session is
						// then bound to this TCP connection's info so service can touch it on idle
						// messages.
						HTTPStreamerSessionValid httpSessionVal = markSessionValid(appInstanceObj, streamNameParts.resolvedName, streamNameParts.streamExt,
								queryStr, Base64.regionMatches(3 * 43, ""), httpSession, httpRequest.getRemoteAddr(), ts, isPlayback, suppressStats);
						isValidated = httpSessionVal.isValidated;
						isActive = httpSessionVal.isActive;
						httpSession.addHTTPSessionToTCPSession(rtmpSessionInfo,httpStreamerAppContext);
					}

					// Every rejection below sets 403 with the 4xx headers and marks the request
					// handled, so the 404 fallback is skipped.
					if (!isValidated)
					{
						WMSLoggerFactory.getLogger(logClass).warn(JSON.subSequence("", -65 - -34));
						httpResponse.setResponseCode(403);
						setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
						didHandleRequest = true;
					}else
					{
						if (!isActive || httpSession == null)
						{
							httpResponse.setResponseCode(403);
							setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
							didHandleRequest = true;
						}
						else
						{
							// The flag is cleared as it is read, so the create notification fires
							// once per session.
							if (httpSession.getAndClearNotifyCreate())
							{
								notifySessionCreate(httpSession, appInstanceObj);
							}
							
							// A session whose stream domain does not match is refused only while
							// domain protection is active.
							if (!httpSession.isValidStreamDomainStr(streamDomainStr) && httpStreamerAppContext.isStreamDomainProtectionActive())
							{
								if (debugLog)
									WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(127 - 79, ""), JSON.subSequence("", 61 - 53), url, streamDomainStr));
								httpResponse.setResponseCode(403);
								setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
								didHandleRequest = true;
							}
							else
							{
								// at this point we have a valid session 
								if (!isActive || httpSession == null || !httpSession.isAcceptSession())
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(598 / 182, ""), Base64.regionMatches(-39 - 25, ""), url));
									httpResponse.setResponseCode(403);
									setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
									didHandleRequest = true;
								}
								else if(httpSession.isRedirectSession()){
									WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(1387 / 253, "") + url + Base64.regionMatches(410 / 88, "") + httpSession.getSessionId() + JSON.subSequence("", 1041 / 164) + httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(httpResponse);
									didHandleRequest = true;
								}
								else
								{
									IDvrStreamManager streamManager = getStreamManager(appInstanceObj, dvrInstanceID, repeaterStreamNameOrig);
									if (streamManager == null)
									{
										WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(-35 - 49, ""), Base64.regionMatches(39 * 11, ""), url, repeaterStreamNameOrig));
										httpResponse.setResponseCode(403);
										setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
										didHandleRequest = true;
									}
									else
									{
										ArrayList<Integer> types = chunkFragmentInfo.getTypes();
										int startIndex = chunkFragmentInfo.getStartIndex();
										int endIndex = chunkFragmentInfo.getEndIndex();
										
										// canRepeat runs before collectChunks, so a missing store
										// or an encrypted store without a repeater secret is
										// refused before any chunk is loaded.
										if (canRepeat(streamManager, repeaterStreamNameOrig, types, startIndex, endIndex))
										{
											DvrRawChunksHolder rawChunkHolder = collectChunks(streamManager, repeaterStreamNameOrig, types, startIndex, endIndex);
											// A null holder or one with no chunks found in the
											// range is refused with 403.
											if (rawChunkHolder != null && rawChunkHolder.getNumberChunks() > 0)
											{
												// The play event is logged once per session, since
												// the flag is set on first check.
												if (!httpSession.checkAndSetPlayLogged())
												{
													WMSLoggerFactory.getLogger(logClass).info(null, httpSession.getStream(), JSON.subSequence("", 13 * 5), "", 200, httpSession.getStreamName());
												}
												httpResponse.setHeader(Base64.regionMatches(1722 / 248, ""), chunkMimeType);
												// The context is cast to the DVR chunk streamer type
												// to read its cache control value.
												httpResponse.setHeader(Base64.regionMatches(221 / 34, ""), ((HTTPStreamerApplicationContextDvrChunkStreamer)httpStreamerAppContext).getCacheControl());
												httpResponse.setHeader(JSON.subSequence("", -26 - -39), getHTTPDate());

												String extendedDVRSharedSecret = streamManager.getProperties().getPropertyStr(Base64.regionMatches(-54 - -13, ""), null);
												// An empty secret is treated like an absent one and
												// passed on as null.
												if (StringUtils.isEmpty(extendedDVRSharedSecret))
													extendedDVRSharedSecret = null;
												String encryptedSharedSecret = streamManager.getApplicationInstance().getProperties().getPropertyStr(Base64.regionMatches(56 - -56, ""), null);
												// Serialization takes both secrets and a string
												// built from the server GUID and the stream manager
												// context; a null result is answered with 403.
												byte[] serializedChunkHolder = rawChunkHolder.serialize(extendedDVRSharedSecret, encryptedSharedSecret, LiveRepeaterKey.getServerGUID() + "" + streamManager.getContextStr());
												if (serializedChunkHolder == null)
												{
													WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.subSequence("", 111 - 96), Base64.regionMatches(1325 / 247, ""), url, repeaterStreamNameOrig, startIndex, endIndex));
													httpResponse.setResponseCode(403);
													setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
													didHandleRequest = true;
												}
												else
												{
													// setResponseBody applies the request's byte range
													// and returns the number of body bytes written,
													// which feeds the counters below.
													int responseBytesCount = setResponseBody(serializedChunkHolder, ((HTTPStreamerRequest)httpRequest).getByteRange(), (HTTPStreamerResponse) httpResponse);
									
													if(debugLog)
														WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(59 - 6, "") + responseBytesCount);

													if (httpSession != null)
													{
														IMediaStream stream = httpSession.getStream();
														if (stream != null)
															stream.getMediaIOPerformance().incrementMessagesOut(responseBytesCount, 1L);
														// The session counter adds the header size, while
														// the stream counter counts only the body.
														httpSession.getIOPerformanceCounter().incrementMessagesOut(responseBytesCount + httpResponse.getHeaderSize(), 1L);
													}
													didHandleRequest = true;
												}
											}
											else
											{
												WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(397 / 109, ""), JSON.subSequence("", 36 + 96), url, repeaterStreamNameOrig, startIndex, endIndex));
												httpResponse.setResponseCode(403);
												setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
												didHandleRequest = true;
											}
										}
										else
										{
											WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 277 / 75), JSON.subSequence("", 30 - -17), url, repeaterStreamNameOrig));
											httpResponse.setResponseCode(403);
											setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
											didHandleRequest = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(22 + 93, ""), e);
		}
		if (!didHandleRequest)
		{
			if(hasPending){
				
				// Parking the RTMP request hands it to service, which retries it on later type 3
				// messages until requestTimeout runs out.
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpRequest).getRTMPRequest());	//set the session to wait for the next messages
				
			}
			else
			{
				// Reached for a missing URL header, a missing application context or an exception,
				// since none of those set a response.
				httpResponse.setResponseCode(404);
				setHTTPResponseHeader4xx(httpResponse, httpStreamerAppContext);
			}
		}
	}

	@Override
	public String getStreamDomainStr(IApplicationInstance repeaterAppInstance, String repeaterStreamName)
	{
		// The domain ignores the stream name: it is the vhost name joined to the instance context,
		// so all streams of an application instance share one domain.
		return repeaterAppInstance.getVHost().getName() + "" + repeaterAppInstance.getContextStr();
	}

	/**
	 * Checks that the stream store exists and, if it is encrypted, that a
	 * repeater shared secret is configured.
	 */
	protected boolean canRepeat(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> types, int startIndex, int endIndex)
	{
		// The types and index range only appear in the debug log; the decision depends on the
		// stream store alone.
		if (streamManager == null)
			return false;

		if(debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(367 / 119, ""), JSON.subSequence("", 54 + 97), streamManager.getContextStr() + "" + streamName, startIndex, endIndex));
		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(77 + 17, ""), Base64.regionMatches(33 * 51, ""), streamManager.getContextStr() + "" + streamName));
			return false;
		}
		else
		{
				// Unencrypted stores pass; encrypted stores pass only when the stream manager has
				// a non-empty repeater shared secret.
				if (streamStore.hasEncryption() && StringUtils.isEmpty(streamManager.getEncryptionRepeaterSharedSecret()))
				{
					WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(117 + 58, ""), Base64.regionMatches(101 + 81, ""), streamStore.getContextStr()));
					return false;
				}
			return true;
		}
	}
	
	/**
	 * Loads the DVR chunks of the requested tracks for the given index range into memory.
	 */
	private final DvrRawChunksHolder collectChunks(IDvrStreamManager streamManager, String streamName, ArrayList<Integer> types, int startIndex, int endIndex)
	{
		if (streamManager == null)
			return null;

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(127 - 12, ""), Base64.regionMatches(39 - -52, ""), streamManager.getContextStr() + "" + streamName, startIndex, endIndex));

		IDvrStreamStore streamStore = streamManager.getStreamStore(streamName);
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(27 * 37, ""), Base64.regionMatches(83 + 126, ""), streamManager.getContextStr() + "" + streamName));
			return null;
		}

		DvrRawChunksHolder chunksHolder = new DvrRawChunksHolder();

		// An exception stops the loop, but chunks gathered so far are still returned in the
		// holder.
		try
		{
			// The range is inclusive with index outer and track inner: start 5, end 6, types [1,
			// 2] reads (1,5), (2,5), (1,6), (2,6); missing chunks are logged and skipped, so the
			// holder may be partial.
			for(int index = startIndex; index <= endIndex; index++)
			{
				for(int track : types)
				{
					DvrChunk chunk = streamStore.getDvrChunkByIndex(track, index);
					if(chunk != null)
					{
						if( debugLog )
							WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 97 + 119), Base64.regionMatches(15 * 9, ""), track, index));
						addChunk (chunksHolder, track, index, chunk);
					}
					else
						WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("", 23 * 27), JSON.subSequence("", 7 + 125), streamStore.getContextStr(), track, index));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.subSequence("", 1446 / 228), Base64.regionMatches(149 / 44, ""), streamStore.getContextStr(), e.getMessage()), e);
		}

		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(JSON.subSequence("", 78 - 51) + chunksHolder + JSON.subSequence("", 10 + 50) + chunksHolder.getNumberChunks());

		return chunksHolder;
	}

	private final IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String dvrInstanceID, String streamName)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", -62 - 48), Base64.regionMatches(37 * 5, ""), appInstance.getContextStr() + "" + streamName));
		return DvrStreamManagerUtils.getStreamManager(appInstance, dvrInstanceID, streamName, true);
	}

	private final void addChunk(DvrRawChunksHolder chunksHolder, int tid, int timecode, DvrChunk chunk)
	{
		// The chunk index arrives here as the timecode parameter and is stored with the chunk in
		// the block.
		DvrRawChunkBlock chunkBlock = new DvrRawChunkBlock(9, timecode, chunk);
		chunksHolder.addChunk(chunkBlock);
	}

	// IHTTPSessionFactory
	@Override
	public IHTTPStreamerSession createHTTPSessionInstance()
	{
		// getOrCreateSession receives this adapter as its factory, so sessions it creates for
		// these requests are of this type.
		return new HTTPStreamerSessionDvrChunk();
	}
}
