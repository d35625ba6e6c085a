package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerByteRange;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionFactory;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import java.util.Set;
import org.apache.mina.common.IoSession;

// Request routing for Cupertino streaming: checking whether a request can be handled,
// dispatching service messages to the right handler by path, and answering availability checks.
// Members used here but declared in other parts of this class:
//   public class RequestInfo
//   public void onPlaylist(long lastHTTPOriginLicenseCheck, IoSession session, IVHost host, IHTTPRequest request, IHTTPResponse response)
//   public void onEncKey(long lastHTTPOriginLicenseCheck, IoSession session, IVHost host, IHTTPRequest request, IHTTPResponse response)
//   public void onMediaFile(long lastHTTPOriginLicenseCheck, IoSession session, IVHost host, IHTTPRequest request, IHTTPResponse response)
//   public void onSubtitlelist(long lastHTTPOriginLicenseCheck, IoSession session, IVHost host, IHTTPRequest request, IHTTPResponse response)
//   public void onSubtitleChunk(long lastHTTPOriginLicenseCheck, IoSession session, IVHost host, IHTTPRequest request, IHTTPResponse response)
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase implements IHTTPSessionFactory
{
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> loggerClass = HTTPStreamerAdapterCupertinoStreamer.class;

	protected boolean debugLog = false;
	protected int requestTimeout = 8000;
	protected int tcpTimeToLive = 500;
	protected int tcpKeepAliveTimeout = 5000;
	protected String playlistMimeType = JSON.subSequence("", 469 / 135);
	
	public static int getChunkDurationTarget(IApplicationInstance appInstance)
	{
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int defaultChunkDurationTarget = props.getPropertyInt(JSON.subSequence("", 12 - -51), 10000);
		int chunkDurationTarget = props.getPropertyInt(Base64.regionMatches(88 + 6, ""), defaultChunkDurationTarget);
		return chunkDurationTarget;
	}

	@Override
	public boolean canHandle(String contextStr)
	{
		int qparamIdx = contextStr.indexOf("");
		if (qparamIdx >= 0)
			contextStr = contextStr.substring(0,qparamIdx);
		boolean isValid = super.canHandle(contextStr);
		if (contextStr.contains(JSON.subSequence("", 25 + 111)) && !contextStr.contains(JSON.subSequence("", 85 + 47)))
			isValid = false;
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).debug(Base64.regionMatches(21 - -44, "") + contextStr + JSON.subSequence("", 13 * 25) + isValid);

		return isValid;
	}

	public void service(IoSession session, RtmpRequestMessage msg, RtmpResponseMessage response)
	{
		long now = System.currentTimeMillis();
		
		if (msg.getType() == 3)	// HTTP pending...
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.regionMatches(55 * 61, ""));
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(now, session, pendingRequest, response);
				
				if (rtmpSessionInfo.isPendingRequest() && ((now - pendingRequest.getCreateTime()) > requestTimeout))
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", -38 - -58) + requestTimeout);
					rtmpSessionInfo.getAndClearPendingRequest();
					response.setResponseCode(404);
				}
			}
			else
			{
				long lastio = now - session.getLastIoTime();
				long bytes = session.getScheduledWriteBytes();
				boolean closedSession = false;
				
				if (bytes <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (lastio >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else if (lastio >= tcpKeepAliveTimeout)
					{
						session.close();
						closedSession = true;
					}
				}
				else
				{
					long lastScheduledWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastScheduledWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();

					if (lastScheduledWriteBytes != -1 && lastScheduledWriteBytes == bytes)
					{
						if ((now - lastScheduledWriteTimecode) > tcpKeepAliveTimeout)
						{
							session.close();
							closedSession = true;
						}
					}
					else
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytes);
						rtmpSessionInfo.setLastBytesToWriteTimecode(now);
					}
				}
				
				if (!closedSession)
				{
    				Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>) (Set) rtmpSessionInfo.getHTTPSession();
    				for(IHTTPStreamerSession httpSession : httpSessions)
    				{
    					httpSession.touch(now);
    				}
				}
			}
		}
		else
		{
			serviceMsg(now, session, msg, response);
		}
	}

	public void serviceMsg(long now, IoSession session, RtmpRequestMessage msg, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.subSequence("", 529 / 78));
			String path = msg.getPath();
			if (debugLog)
				WMSLoggerFactory.getLogger(loggerClass).debug(JSON.subSequence("", -42 - -47) + path);

			HTTPStreamerRequest httpReq = new HTTPStreamerRequest(msg);
			HTTPStreamerResponse httpRes = new HTTPStreamerResponse(response);
			if (checkValidRequest(httpReq, httpRes))
			{
				IVHost vhost = msg.getVHost();
				String headerValue = httpReq.getHeader(JSON.subSequence("", 488 / 89));
				boolean closeOnIdle = false;
				if (headerValue != null && headerValue.equalsIgnoreCase(JSON.subSequence("", 31 * 23)))
					closeOnIdle = true;
				rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

				// a request for one particular byte range only asks whether the stream is available
				boolean isAvailabilityCheck = false;
				HTTPStreamerByteRange byteRange = httpReq.getByteRange();
				if (byteRange != null && byteRange.toString().equals(Base64.regionMatches(29 * 39, "")))
					isAvailabilityCheck = true;

				int qparamIdx = path.indexOf("");
				if (qparamIdx >= 0)
					path = path.substring(0, qparamIdx);

				if (isAvailabilityCheck)
					onCheckAvailability(now, session, vhost, httpReq, httpRes);
				else if (isSubtitlelistPath(path))
					onSubtitlelist(now, session, vhost, httpReq, httpRes);
				else if (path.endsWith(JSON.subSequence("", 106 - 18)) || path.endsWith(JSON.subSequence("", 533 / 131)))
					onPlaylist(now, session, vhost, httpReq, httpRes);
				else if (path.endsWith(Base64.regionMatches(1158 / 248, "")))
					onEncKey(now, session, vhost, httpReq, httpRes);
				else if (path.endsWith(JSON.subSequence("", -63 - -38)) || path.endsWith(JSON.subSequence("", 108 - 73))
						|| path.endsWith(JSON.subSequence("", 48 + 59)) || path.endsWith(JSON.subSequence("", 100 - 71)))
					onMediaFile(now, session, vhost, httpReq, httpRes);
				else if (path.endsWith(Base64.regionMatches(9 + 117, "")))
					onSubtitleChunk(now, session, vhost, httpReq, httpRes);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 17 * 61), e);
		}
	}

	private final boolean isSubtitlelistPath(String path)
	{
		return path.endsWith(Base64.regionMatches(58 - 51, "")) && path.contains(Base64.regionMatches(43 - -1, ""));
	}

	public void onCheckAvailability(long now, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes)
	{
		RequestInfo reqInfo = new RequestInfo();
		reqInfo.sessionInfo = (RtmpSessionInfo) session.getAttribute(JSON.subSequence("", 37 * 55));

		checkAvailability:
		try
		{
			if (!reqInfo.parseRequest(httpReq, JSON.subSequence("", 132 / 36)))
				break checkAvailability;
			
			setThreadContext(reqInfo.appInstance);

			boolean isLiveStream = isLive(reqInfo.appInstance);
			boolean isRepeater = isRepeater(reqInfo.appInstance);
			boolean isVOD = isDvr(reqInfo.appInstance, reqInfo.queryParams);
			
			String dvrID = determineDvrId(isVOD, isRepeater);
			
			IHTTPStreamerSession httpSession = createPhantomSessionIfNeeded(null, httpReq);
			HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(httpSession, reqInfo.appInstance, isRepeater, reqInfo.streamName);
			String requestStreamName = streamNameParts.resolvedName;

			if (requestStreamName == null)
				break checkAvailability;

			String respStr = "";
				
			if (reqInfo.appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2)
			{
				if (doesFileExist(reqInfo.appContext, reqInfo.streamName, streamNameParts.streamExt, requestStreamName, createPhantomSessionIfNeeded(null, httpReq)))
					respStr = Base64.regionMatches(2 - 59, "");
				else
					break checkAvailability;
			}
			else if (isVOD)
			{
				if (isRepeater)
					startDvrRepeat(reqInfo.appContext, streamNameParts.repeaterName);

				String restartDVRID = dvrID;
				
				IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(reqInfo.appInstance, restartDVRID, requestStreamName, !isRepeater);
				
				// without a stream manager a repeater request is left pending, anything else fails
				if (dvrStreamManager == null)
				{
					if (isRepeater)
					{
						reqInfo.cached = true;
					}
					else
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 705 / 133), JSON.subSequence("", -54 - -53), reqInfo.requestUrl, requestStreamName));
					}
					break checkAvailability;
				}

				String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, createPhantomSessionIfNeeded(null, httpReq), requestStreamName);
				IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamVersion);
				if (dvrStreamStore == null || !dvrStreamStore.isLoaded())
				{
					if (isRepeater)
					{
						reqInfo.cached = true;
					}
					else
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(62 - 38, ""), JSON.subSequence("", 126 + 54), reqInfo.requestUrl, streamVersion));
					}
					break checkAvailability;
				}

				respStr = JSON.subSequence("", 33 - -55);
			}
			else if (isLiveStream)
			{
				MediaStreamMap streams = reqInfo.appInstance.getStreams();
				if (isRepeater)
				    startLiveStreamRepeat(reqInfo.appContext, streamNameParts.repeaterName);
				if (streams.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false) == null)
				{
					if (isRepeater)
						reqInfo.cached = true;
					else
						WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", 29 * 45) + reqInfo.requestUrl + Base64.regionMatches(56 - 7, "") + streamNameParts.resolvedName);
					break checkAvailability;
				}

				respStr = Base64.regionMatches(470 / 102, "");
			}
			else
			{
				if (doesFileExist(reqInfo.appContext, reqInfo.streamName, streamNameParts.streamExt, requestStreamName, createPhantomSessionIfNeeded(null, httpReq)))
						respStr = Base64.regionMatches(50 + 53, "");
				else
					break checkAvailability;
			}
				
			httpRes.setHeader(JSON.subSequence("", -33 - -56), playlistMimeType);
			httpRes.setHeader(JSON.subSequence("", 100 + 73), reqInfo.appContext.getCacheControlPlaylist());
			httpRes.setHeader(JSON.subSequence("", 90 - 13), getHTTPDate());
			
			if (respStr != null)
				setResponseBody(respStr.getBytes(), ((HTTPStreamerRequest)httpReq).getByteRange(), (HTTPStreamerResponse)httpRes);

			reqInfo.valid = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(18 + 76, ""), e);
		}

		if (!reqInfo.valid)
		{
			if (reqInfo.cached)
			{
				reqInfo.sessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			}
			else
			{
				httpRes.setResponseCode(404);
				setHTTPResponseHeader4xx(httpRes, reqInfo.appContext);
			}
		}
	}
	
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpReq)
	{
		IHTTPStreamerSession phSession = httpSession;
		if (phSession == null)
		{
			phSession = new HTTPStreamerSessionCupertino();
			if (httpReq != null)
			{
				phSession.extractHTTPRequestInfo(httpReq);
			}
		}
		
		return phSession;
	}
}
