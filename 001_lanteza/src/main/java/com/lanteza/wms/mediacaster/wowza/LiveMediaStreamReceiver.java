/*
 * Pulls a live stream from a remote server over a NetConnection and republishes it into the local
 * application instance as a clientless stream. init builds the local stream and calls connect,
 * which decodes the candidate URL list and starts a Reconnector task on the vhost thread pool. The
 * Reconnector opens a session to the current URL, and control then runs through callbacks:
 * HandshakeResult sends the connect call, ConnectResult asks for a stream, and StreamCreateResult
 * registers status callbacks and requests the stream by name. Status callbacks, pings from
 * IdleHandler and the watchdog detect publish changes, dead links and stalls; failures pick a new
 * start index and call resetConnection, which closes the session and restarts the Reconnector
 * while tryConnect holds. The URL array, its index and the connection are guarded by the base
 * class lock, while the reconnector flags use lockReconnector.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.WowzaSSLContextFactory;

import java.util.List;

import org.apache.mina.common.IoSession;

/**
 * Exposes its current connection through getNetConnection so other components can reach the
 * upstream link; each Reconnector run replaces that connection.
 */
public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;
	public static final String CLASSNAME = "";

	public static final boolean DEFAULT_CALLFCSUBSCRIBE = false;
	public static final boolean DEFAULT_REMOVEDEFAULTAPPINSTANCE = false;
	public static final boolean DEFAULT_RESETONSTREAMNOTFOUND = false;

	/**
	 * While true, a closed current session, resetConnection and a rejected connect lead to new
	 * reconnect attempts. disconnect clears it, and so does connect when no URL list can be
	 * decoded.
	 */
	protected boolean tryConnect = false;
	/**
	 * Index into liveMediaStreamURL where the next Reconnector run starts. connect sets it to 0,
	 * advanceStartIndex sets it to the following URL, and resetConnection sets it to the index its
	 * caller chose.
	 */
	protected int tryConnectStart = 0;
	
	/**
	 * Guarded by lockReconnector; startReconnector's test-and-set keeps at most one Reconnector
	 * queued or running. Every exit path of Reconnector.run clears it, including the exception
	 * path.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * Set for the duration of doWatchdog; the reconnect loop skips its attempt and sleeps again
	 * while this is true, so the watchdog and a connect attempt do not overlap.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();

	/**
	 * Candidate upstream URLs decoded by connect or resolveURL. Null means there is nothing to
	 * connect to, and the Reconnector then exits on its next check. Indexes into it are always
	 * reduced modulo its length.
	 */
	protected LiveMediaStreamURL[] liveMediaStreamURL = null;
	protected int liveMediaStreamURLIndex = 0;

	protected NetConnection netConnection = null;
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	protected IdleHandler idleHandler = new IdleHandler(this);
	
	/**
	 * Timecode offset parsed from a status message when the upstream stream starts; resetStream
	 * puts it back to 0.
	 */
	protected long streamTimecodeOffset = 0L;
	/**
	 * True after notifyPlayPublish has been sent and before the matching notifyPlayUnpublish, so
	 * each publish is answered by exactly one unpublish from whichever path sees it first.
	 */
	protected boolean notifyUnpublish = false;
	/**
	 * When non-null, ConnectResult sends it to the server in an extra call after a successful
	 * connect.
	 */
	protected String setStreamType = null;
	
	protected boolean callFCSubscribe = DEFAULT_CALLFCSUBSCRIBE;
	protected boolean removeDefaultAppInstance = DEFAULT_REMOVEDEFAULTAPPINSTANCE;
	/**
	 * Log prefix; the Reconnector rebuilds it from the application, instance and stream name of
	 * the URL it is about to try.
	 */
	protected String contextStr = JSON.subSequence("", 62 + 21);
	protected boolean resetOnStreamNotFound = DEFAULT_RESETONSTREAMNOTFOUND;
	/**
	 * Key used to decrypt a secure token returned in the connect result; without it the token is
	 * only logged as a warning.
	 */
	protected String originSharedSecret = null;

	public LiveMediaStreamReceiver()
	{
		super();
		mediaCasterType = 1;
		WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches(65 + 24, ""));
	}

	/**
	 * Handles the server's reply to the connect call. On the accepted code it continues the login;
	 * on any other code, or no result object, it moves the start index on and drops the session.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public ConnectResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			// The result object sits at parameter index 3 of the reply; a missing object takes the
			// failure branch at the end.
			AMFDataObj result = this.getParamObj(params, 3);
			String cmdCode = null;
			int cmdId = 0;
			int liveRepeaterCaps = 0;

			if (result != null)
			{
				// AMF numbers arrive as Double, so the capability value is truncated to int. When
				// the entry is absent, 0 is still pushed to the connection so stale capabilities
				// from an earlier login are overwritten.
				if (result.containsKey(Base64.regionMatches(401 / 129, "")))
				{
					liveRepeaterCaps = ((Double)result.get(JSON.subSequence("", -1 - 3)).getValue()).intValue();
				}

				netConnection.setLiveRepeaterCapabilities(liveRepeaterCaps);

				result.getString(JSON.subSequence("", 54 - 30));
				cmdCode = result.getString(JSON.subSequence("", 17 * 35));

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 1268 / 214) + contextStr + Base64.regionMatches(53 * 55, "") + cmdCode);
				}

				// Only this one result code counts as a successful connect; every other code is
				// treated as a rejection.
				if (cmdCode.equals(JSON.subSequence("", 35 * 27)))
				{
					String secureToken = result.getString(JSON.subSequence("", -27 - -53));
					if (secureToken != null)
					{
						if (originSharedSecret != null)
						{
							// The token is decrypted with the origin shared secret and the plain
							// value is sent back in a call with no result handler. A decryption
							// exception is swallowed, which leaves the value null and produces the
							// warning below.
							String newSecureToken = null;
							try
							{
								newSecureToken = TEA.decrypt(secureToken, originSharedSecret);
							}
							catch (Exception e)
							{
							}
							if (newSecureToken != null)
							{
								WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(3 - -37, ""));
								conn.call(Base64.regionMatches(-65 - 32, ""), null, new AMFDataItem(newSecureToken));
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(39 * 3, ""));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 3 * 43));
						}
					}

					// The client id from the result is stored on the connection and is used in
					// later ping log lines.
					cmdId = result.getInt(Base64.regionMatches(41 * 21, ""));
					conn.setClientId(cmdId);

					if (debugLog)
					{
						WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(-7 - 47, "") + contextStr + Base64.regionMatches(21 + 42, "") + cmdId);
					}

					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches(1149 / 181, "") + setStreamType);
						conn.call(JSON.subSequence("", 952 / 195), null, new AMFDataItem(setStreamType));
					}

					if (debugLog)
					{
						WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 111 + 122) + contextStr + Base64.regionMatches(86 + 105, "") + cmdId);
					}
					// Stream creation is requested next; StreamCreateResult carries the login
					// forward when the server answers.
					conn.call(JSON.subSequence("", 51 - 24), new StreamCreateResult(receiver));
				}
				else
				{
					// Rejection path. advanceStartIndex sets tryConnectStart to the URL after the
					// current one, so when sessionClosed later restarts the Reconnector for this
					// session, it tries the next candidate. With 3 URLs and index 2 the next start
					// is 0.
					WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(51 * 3, "") + cmdCode);
					advanceStartIndex();
					IoSession session = getLastSession();
					if (session != null)
					{
						session.close();
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(41 - -26, ""));
				advanceStartIndex();
				IoSession session = getLastSession();
				if (session != null)
				{
					session.close();
				}
			}
		}
	}

	/**
	 * Continues the login once the server has created a stream. It binds the local stream object
	 * and makes the calls that start delivery.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamCreateResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			// Parameter 3 carries the server's stream id; passing true to getStream lets the
			// stream map supply an object for that id on this connection.
			int streamIndex = params.getInt(3);

			IMediaStream stream = conn.getStreams().getStream(conn, streamIndex, true);

			if (debugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 1432 / 245) + contextStr + Base64.regionMatches(3 * 31, "") + stream);
			}
			if (stream != null)
			{
				// The status callbacks are registered before any stream-level call is made, so no
				// status reply can arrive unhandled.
				stream.setNetConnection(conn);
				stream.registerOnStatus(new StreamOnStatus(receiver));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(receiver));

				String streamName = null;
				// The stream name is read under lock because the Reconnector and the reset paths
				// change liveMediaStreamURLIndex from other threads.
				synchronized (lock)
				{
					streamName = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}


				// When callFCSubscribe is set, an extra connection-level call carrying the stream
				// name is made before the stream-level calls.
				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(JSON.subSequence("", 55 * 57));
					conn.call(JSON.subSequence("", 58 + 101), null, streamName);
				}

				String liveStreamPacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
				String liveStreamRepeater = mediaCasterStreamItem.getLiveStreamRepeater();
				// The packetizer/repeater call is sent only when the caster item names a
				// packetizer; the repeater value may still be null.
				if (liveStreamPacketizer != null)
				{
					conn.call(JSON.subSequence("", -4 - 6), stream, null, liveStreamPacketizer, liveStreamRepeater);
				}

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(49 * 7, "") + contextStr + JSON.subSequence("", 770 / 249) + streamName);
				}
				// Final request for the stream by name. The data and status that follow arrive
				// through the callbacks registered above.
				conn.call(JSON.subSequence("", 4 - -12), stream, null, streamName);
			}
		}

	}

	/**
	 * Only logs the code carried by play-status messages; it changes no state.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamOnPlayStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			AMFDataObj statusObj = params.getObject(1);
			String streamStatusCode = statusObj.getString(Base64.regionMatches(3 * 47, ""));

			if (debugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(53 - 15, "") + contextStr + JSON.subSequence("", 11 - 7) + streamStatusCode);
			}
		}

	}

	/**
	 * Reacts to stream status codes: rotates URLs on one code, announces publish on another and
	 * unpublish on a third. Messages with three or fewer parameters are ignored.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamOnStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			if (params.size() > 3)
			{
				AMFDataObj statusObj = params.getObject(3);
				String streamStatusCode = statusObj.getString(Base64.regionMatches(1698 / 244, ""));

				if (debugLog)
				{
					WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 61 + 66) + contextStr + JSON.subSequence("", 1494 / 249) + streamStatusCode);
				}

				// move on to the next URL when resetOnStreamNotFound is set
				if (streamStatusCode.equals(JSON.subSequence("", 18 + 67)) && resetOnStreamNotFound)
				{
					// The URL text is captured before resetConnection so the log names the URL
					// being left. checkSslFailure only adds a warning when the SSL handshake was
					// the cause.
					String streamURL = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
					checkSslFailure();
					// Next URL modulo the list length; with 2 URLs and current index 1 the
					// connection restarts from index 0.
					int newIndex = liveMediaStreamURLIndex + 1;
					newIndex = newIndex % liveMediaStreamURL.length;
					WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 21 * 61) + contextStr + JSON.subSequence("", 92 - 69) + streamURL);
					resetConnection(newIndex);
				}

				// Start-of-stream code. A publish that was announced and never closed gets an
				// unpublish first, with timecodes reset, so listeners always see balanced pairs.
				if (streamStatusCode.equals(JSON.subSequence("", 5 * 5)))
				{
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
						MediaStreamMap streams = receiver.getAppInstance().getStreams();
						streams.notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}
					long timecodeOffset = 0L;
					// The offset defaults to 0 and stays 0 when the entry is absent or parsing
					// throws; the error is logged and the stream still starts.
					if (statusObj.containsKey(Base64.regionMatches(47 * 61, "")))
					{
						try
						{
							String timecodeStr = statusObj.getString(Base64.regionMatches(1046 / 159, ""));
							if (timecodeStr != null)
							{
								if (timecodeStr.endsWith(""))
									timecodeStr = timecodeStr.substring(0, timecodeStr.length() - 1);
								timecodeOffset = Long.parseLong(timecodeStr);
							}

							WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches(7 * 49, "") + timecodeOffset);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.regionMatches(1 + 114, ""), Base64.regionMatches(55 * 23, ""), getContextStr(), e.toString()), e);
						}
					}
					// Assigned unconditionally, so a start message without an offset clears any
					// earlier offset.
					streamTimecodeOffset = timecodeOffset;
					MediaStreamMap streams = receiver.getAppInstance().getStreams();
					streams.notifyPlayPublish(receiver.getStream());
					notifyUnpublish = true;
				}

				// End-of-stream code. Timecodes are reset whether or not a publish was announced,
				// and the unpublish is sent only when one is pending.
				if (streamStatusCode.equals(Base64.regionMatches(-5 - -17, "")))
				{
					resetStreamTimecodes();

					MediaStreamMap streams = receiver.getAppInstance().getStreams();
					if (notifyUnpublish)
					{
						streams.notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}
					notifyUnpublish = false;
				}
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches(87 + 9, "") + streamStatusCode);
			}
		}

	}

	/**
	 * Runs after the transport handshake. It builds the connect object from the current URL and
	 * sends the connect call, whose reply goes to a new ConnectResult.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public HandshakeResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void onResult(INetConnection conn, RequestFunction function, AMFDataList params)
		{
			AMFDataObj connectParams = new AMFDataObj();

			// The idle handler is installed only here, so connection validation pings start after
			// the handshake, not during it.
			netConnection.setIdleHandler(idleHandler);
			
			String app = null;
			String tcUrl = null;
			
			String path = "";
			String appInstance = "";
			String playPath = "";
			synchronized (lock)
			{
				app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// An empty instance, or one the URL did not set explicitly, is replaced by a
				// default instance name.
				if (appInstance.length() == 0 || !liveMediaStreamURL[liveMediaStreamURLIndex].isAppInstanceSet())
					appInstance = Base64.regionMatches(550 / 96, "");
				
				// With removeDefaultAppInstance set and the instance equal to a particular
				// default, only the application goes into the path; otherwise the path joins the
				// application and the instance.
				if (removeDefaultAppInstance && JSON.subSequence("", 45 - 56).equals(appInstance))
				{
					path = app;
				}
				else
				{
					path = app + "" + appInstance;
				}
					
				// The outer class is named because the local String appInstance shadows the field.
				// The repeater query string comes from the local application instance.
				String repeaterQueryString = LiveMediaStreamReceiver.this.appInstance.getRepeaterQueryString();
				if (repeaterQueryString != null)
				{
					repeaterQueryString = repeaterQueryString.trim();
					if (repeaterQueryString.startsWith(""))
						repeaterQueryString = repeaterQueryString.substring(1);
					if (repeaterQueryString.startsWith(""))
						repeaterQueryString = repeaterQueryString.substring(1);
					// The query part is appended to both the path and tcUrl only when something is
					// left after trimming.
					if (repeaterQueryString.length() > 0)
					{
						playPath = "" + repeaterQueryString;
					}
				}
				
				// tcUrl is built inside the lock from the same URL entry as the path, so the two
				// cannot come from different candidates.
				tcUrl = Base64.regionMatches(550 / 85, "") + liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + ""
						+ liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + "" + path + playPath;
			}

			// The path and tcUrl are the only entries derived from the URL; every other entry in
			// the connect object is a constant.
			connectParams.put(Base64.regionMatches(-2 - -21, ""), new AMFDataItem(path +  playPath));
			connectParams.put(JSON.subSequence("", 394 / 92), new AMFDataItem(Base64.regionMatches(13 - -62, "")));
			connectParams.put(Base64.regionMatches(3 * 63, ""), new AMFDataItem(Base64.regionMatches(58 - 15, "")));
			connectParams.put(Base64.regionMatches(3 * 59, ""), new AMFDataItem(tcUrl));
			connectParams.put(Base64.regionMatches(-1 - -64, ""), new AMFDataItem(false));
			connectParams.put(JSON.subSequence("", 9 * 61), new AMFDataItem(3191.0));
			connectParams.put(JSON.subSequence("", 27 * 55), new AMFDataItem(252.0));
			connectParams.put(Base64.regionMatches(63 - -40, ""), new AMFDataItem());
			connectParams.put(Base64.regionMatches(59 - 53, ""), new AMFDataItem(4096.0));
			connectParams.put(JSON.subSequence("", 21 * 51), new AMFDataItem(1));

			if (debugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(97 + 91, "") + contextStr + JSON.subSequence("", 273 / 56) + path + playPath);
			}
			conn.callConnect(new ConnectResult(receiver), connectParams);
			WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches(-65 - 62, ""));
		}
	}

	/**
	 * Validates the connection on idle events with pings, and forwards session open and close
	 * events to the receiver.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver receiver = null;
		public long lastPing = -1L;
		public boolean inPing = false;

		public IdleHandler(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void onIdle(INetConnection conn, IoSession session)
		{
			long nowTime = System.currentTimeMillis();
			long lastValidateTime = conn.getLastValidateTime();
			// Pings are spaced 10000 ms apart. With the last validation at t=1000 and an idle
			// event at t=11500, the gap is 10500, which exceeds 10000, so a ping is sent.
			long validateConnectionTimeout = 10000;

			// The first idle event after a connect only records the time; validation starts from
			// the next event.
			if (lastValidateTime == 0L)
			{
				conn.setLastValidateTime(nowTime);
			}
			else if (!conn.isValidatingConnection() && validateConnectionTimeout > 0 && (nowTime - lastValidateTime) > validateConnectionTimeout)
			{
				if (debugLog)
				{
					WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(103 - 5, "") + contextStr + Base64.regionMatches(713 / 206, ""));
				}
				// The validating flag blocks further pings until PingResult clears it or the
				// connection is reset.
				conn.setValidatingConnection(true);

				long timeStamp = System.currentTimeMillis();
				conn.setLastValidateTime(timeStamp);
				INetConnectionPingResult pingResult = new PingResult(conn, timeStamp);
				conn.ping(pingResult);
			}

		}

		@Override
		public void onSessionOpened(INetConnection conn, IoSession session)
		{
			receiver.sessionOpened(session);
		}

		@Override
		public void onSessionClosed(INetConnection conn, IoSession session)
		{
			receiver.sessionClosed(session);
		}
	}

	/**
	 * Decides whether a connection is alive when a ping returns. It compares output counters taken
	 * when the ping was sent with those seen when the result arrives.
	 */
	class PingResult implements INetConnectionPingResult
	{
		private long pingStartTime = 0;
		private long writtenBytes = 0;
		private long firstWriteRequestId = -1;

		public PingResult(INetConnection conn, long currentTimeMillis)
		{
			// Snapshot taken at ping time; onResult compares against it. A missing session leaves
			// the counters at 0 and -1, which disables the byte-count check.
			this.pingStartTime = currentTimeMillis;
			IoSession ioSession = ((NetConnection)conn).getSession();
			if (ioSession != null)
			{
				writtenBytes = ioSession.getWrittenBytes();
				firstWriteRequestId = ioSession.getFirstWriteRequestId();
			}
		}

		@Override
		public void onResult(INetConnection conn, long startTime, int pingId, boolean result)
		{
			IoSession ioSession = ((NetConnection)conn).getSession();
			long writtenBytes2 = 0;
			long firstWriteRequestId2 = -1;
			long lastWriteRequestId = ((NetConnection)conn).getLastPingWriteId();
			if (ioSession != null)
			{
				writtenBytes2 = ioSession.getWrittenBytes();
				firstWriteRequestId2 = ioSession.getFirstWriteRequestId();
			}
			if (debugLog)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(37 * 43, "") + contextStr + JSON.subSequence("", 27 * 43) + result);
			}
			// a failed ping still counts as valid if data moved or the validate time changed meanwhile
			if (!result && (lastWriteRequestId == -1 || lastWriteRequestId != firstWriteRequestId2))
			{
				// Both counts must be positive and different. For example, 5000 bytes at ping time
				// and 7200 now mean data is still leaving, so the connection is treated as alive.
				if (writtenBytes > 0 && writtenBytes2 > 0 && writtenBytes != writtenBytes2)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches(33 - 16, "") + conn.getClientId() + JSON.subSequence("", 708 / 180) + writtenBytes + "" + writtenBytes2);
					result = true;
				}
				// A validate time that differs from this ping's start time means another
				// validation updated it meanwhile, so this result is out of date and is not
				// treated as a failure.
				if (pingStartTime != conn.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches(67 + 125, "") + conn.getClientId() + JSON.subSequence("", 63 * 51) + pingStartTime + "" + conn.getLastValidateTime());
					result = true;
				}
			}
			((NetConnection)conn).setLastPingWriteId(firstWriteRequestId2);

			if (!result)
			{
				checkSslFailure();
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 61 * 37) + contextStr + Base64.regionMatches(52 + 21, ""));
				// A dead connection restarts from the first URL (index 0), not the next one.
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.subSequence("", 108 + 82));
				// A live connection ends validation and restamps the time, so the next ping waits
				// another full 10000 ms.
				conn.setValidatingConnection(false);
				long now = System.currentTimeMillis();
				conn.setLastValidateTime(now);
			}
		}

	}

	/**
	 * Background task that opens a session to one of the candidate URLs. It loops with a delay
	 * until a session opens or connecting is no longer wanted; the login then continues in the
	 * callbacks.
	 */
	class Reconnector implements Runnable
	{
		private LiveMediaStreamReceiver receiver = null;

		public Reconnector(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		@Override
		public void run()
		{
			boolean startLoginJob = true;
			try
			{
				// The local stream is closed and reopened, and the stall counters are cleared,
				// before any new connection is made.
				resetStream();

				IApplicationInstance appInstance = getAppInstance();
				IMediaStream stream = getStream();
				
				// Each run uses a new NetConnection with a fresh vhost id. The old connection
				// object is never reused.
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
				netConnection.setHandshakeResult(handshakeResult);
				netConnection.setTargetStream(stream);

				synchronized (lock)
				{
					// The start index is reduced modulo the list length; tryConnectStart 4 with 3
					// URLs starts at index 1.
					liveMediaStreamURLIndex = tryConnectStart;
					if (liveMediaStreamURL != null)
					{
						liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
						String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String inst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String name = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = app + "" + inst + "" + name;
					}
				}

				do
				{
					long nowTime = System.currentTimeMillis();
					int delayWaitTime = getReconnectDelay(nowTime);
					// The delay comes from the base class, raised to at least 100 ms so the loop
					// never spins.
					delayWaitTime = Math.max(delayWaitTime, 100);

					WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 18 - 41) + delayWaitTime);
					if (delayWaitTime > 0)
						Thread.sleep(delayWaitTime);

					synchronized (lockReconnector)
					{
						// While the watchdog is running, this attempt is skipped; continue in this
						// do-while re-tests the always-true condition and sleeps again.
						if (isReconnectorWatchdog)
							continue;
					}

					startLoginJob = getMediaCasterStreamItem().isValid();
					
					long connectStart = System.currentTimeMillis();
					setConnectLastAttempt(connectStart);

					resetStreamTimeout();

					synchronized (lock)
					{
						// Exit when disconnect cleared the list or tryConnect, or when the caster
						// item is no longer valid. The running flag is cleared so a later
						// startReconnector can start a new task.
						if (liveMediaStreamURL == null || !tryConnect || !startLoginJob)
						{
							synchronized (lockReconnector)
							{
								isReconnectorRunning = false;
							}
							return;
						}
						
						((ApplicationInstance)appInstance).notifyMediaCasterConnectStart(receiver);

						// openSession runs the transport connect synchronously under lock; the
						// handshake and login callbacks run later on the connection's own events.
						IoSession session = openSession();
						if (session != null)
						{
							setConnectLastSuccess(connectStart);
							
							addSession(session);
							
							// The running flag is cleared as soon as a session exists, so a later
							// sessionClosed or reset can start a new Reconnector.
							synchronized (lockReconnector)
							{
								isReconnectorRunning = false;
							}
							
							((ApplicationInstance)appInstance).notifyMediaCasterConnectSuccess(receiver);
							
							return;
						}
						else
						{
							((ApplicationInstance)appInstance).notifyMediaCasterConnectFailure(receiver);
							
							// Failure path: move to the next URL modulo the length and rebuild the
							// log context, then loop for another delay and attempt.
							liveMediaStreamURLIndex++;
							liveMediaStreamURLIndex = liveMediaStreamURLIndex % liveMediaStreamURL.length;
							String app = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
							String inst = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
							String name = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
							contextStr = app + "" + inst + "" + name;
						}
					}
				}
				while (true);
			}
			catch (Exception e)
			{
				// Any exception, including an interrupted sleep, ends this task; the flag is
				// cleared so a new one can be started.
				synchronized (lockReconnector)
				{
					isReconnectorRunning = false;
				}
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.regionMatches(13 - 5, ""), Base64.regionMatches(556 / 137, ""), getContextStr(), e.toString()), e);
			}
		}

	}
	
	/**
	 * Sets up the local clientless stream that carries the republished content and announces it,
	 * then starts connecting.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String uriOrAlias, String name)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, uriOrAlias, name);

		LiveMediaStreamContext ctx = new LiveMediaStreamContext();
		// Application-level properties are loaded first, then the caster's own properties, into
		// the same context before applying it.
		ctx.loadAppSettings(appInstance.getProperties());
		ctx.loadSettings(getProperties());
		applyContext(ctx);
		
		MediaStreamMap streams = appInstance.getStreams();
		IMediaStream stream = streams.getStreamClientless(streams.getNextStreamIndex(), mediaCasterDef.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, stream, JSON.subSequence("", 1 + 30), "", 200, null);
		
		boolean isRecord = false;
		// Append is taken from the stream as created; record is always false for this caster.
		boolean isAppend = stream.isAppend();
		
		stream.setOpen(true);
		stream.setPlay(false);
		stream.setRecord(isRecord);
		stream.setAppend(isAppend);
		stream.setName(uriOrAlias);
		stream.setExt(name);
		stream.setQueryStr("");
		
		String liveStreamPacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
		String liveStreamRepeater = mediaCasterStreamItem.getLiveStreamRepeater();
			
		stream.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
		setStream(stream);
		
		WMSLoggerFactory.getLogger(CLASS).debug(JSON.subSequence("", 440 / 111) + uriOrAlias + Base64.regionMatches(441 / 109, "") + stream.getName());
		
		String lowerName = uriOrAlias.toLowerCase();
		// Names that begin with any of these four prefixes, compared in lower case, only produce a
		// warning; setup continues.
		if (lowerName.startsWith(Base64.regionMatches(37 * 3, ""))
				|| lowerName.startsWith(Base64.regionMatches(13 + 104, ""))
				|| lowerName.startsWith(JSON.subSequence("", 339 / 53))
				|| lowerName.startsWith(Base64.regionMatches(45 * 39, "")))
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(66 + 28, "") + uriOrAlias + Base64.regionMatches(660 / 216, ""));
		}			
		stream.notifyActionPublish(uriOrAlias, isRecord, isAppend);
		
		// The name inside the caster id string is what connect resolves into the URL list.
		connect(MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(uriOrAlias)).getName());
	}
	
	/**
	 * Copies settings from a parsed context onto this caster. Each setting receives its current
	 * value as the fallback, and a null context changes nothing.
	 */
	private final void applyContext(LiveMediaStreamContext context)
	{
		if (context == null)
			return;

		setStreamTimeout(context.streamTimeout.get(getStreamTimeout()));
		setReconnectWaitTime(context.reconectWaitTime.get(getReconnectWaitTime()));
		setStreamType = context.setStreamType.get(setStreamType);
		callFCSubscribe = context.callFCSubscribe.get(callFCSubscribe);
		removeDefaultAppInstance = context.removeDefaultAppInstance.get(removeDefaultAppInstance);
		resetOnStreamNotFound = context.resetOnStreamNotFound.get(resetOnStreamNotFound);
		originSharedSecret = context.secureTokenOriginSharedSecret.get(originSharedSecret);
	}

	private final void advanceStartIndex()
	{
		synchronized (lock)
		{
			// Next start index after the current URL, wrapping; with 4 URLs and index 3 it becomes
			// 0. It throws if the URL list is null.
			tryConnectStart = ((liveMediaStreamURLIndex+1) % liveMediaStreamURL.length);			
		}
	}
	
	/**
	 * Resolves the alias to a URL or a JSON context, decodes the candidate URL list and, on
	 * success, starts the Reconnector. It returns false when nothing could be decoded.
	 */
	public boolean connect(String url)
	{
		boolean isValid = false;
		
		String urlOrContextStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(url, this);
		// A resolved string that passes this prefix check is parsed as a JSON context: its URI
		// becomes the URL to decode and its other settings are applied.
		if (urlOrContextStr != null && urlOrContextStr.trim().startsWith(""))
		{
			try
			{
				JSON contextObj = new JSON(urlOrContextStr);
				String tmpURL = urlOrContextStr;
				urlOrContextStr = LiveMediaStreamContext.getURI(contextObj);
				// A context without a URI is logged, and decodeURL then receives null, which takes
				// the failure branch below.
				if (urlOrContextStr == null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.subSequence("", 51 * 43), Base64.regionMatches(27 - 19, ""), contextStr, tmpURL));
				}
				else
				{
					LiveMediaStreamContext ctx = new LiveMediaStreamContext();
					ctx.loadSettings(contextObj);
					applyContext(ctx);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.subSequence("", 894 / 154), JSON.subSequence("", 65 - 32), contextStr, e.toString()), e);
				urlOrContextStr = null;
			}
		}
		
		synchronized (lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(urlOrContextStr);		
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(37 * 13, "") +
						liveMediaStreamURL[liveMediaStreamURLIndex].isSSL() + 
						Base64.regionMatches(-12 - 6, "") + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				
				// Connecting is enabled from the first URL; startReconnector does nothing if a
				// Reconnector is already running.
				tryConnect = true;
				tryConnectStart = 0;
				isValid = true;

				startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 111 + 71) + urlOrContextStr);
				tryConnect = false;
			}
		}

		return isValid;
	}
	
	/**
	 * Re-resolves the URL list from the caster id without applying context settings or starting a
	 * reconnect. A failed resolution leaves the list null.
	 */
	public void resolveURL()
	{
		String id = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId)).getName();

		String urlOrContextStr = ((ApplicationInstance)appInstance).internalResolveStreamAlias(id, this);
		if (urlOrContextStr != null && urlOrContextStr.trim().startsWith(""))
		{
			try
			{
				JSON contextObj = new JSON(urlOrContextStr);
				String tmpURL = urlOrContextStr;
				urlOrContextStr = LiveMediaStreamContext.getURI(contextObj);
				if (urlOrContextStr == null)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.subSequence("", -25 - 7), JSON.subSequence("", 52 - 50), contextStr, tmpURL));
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.regionMatches(25 * 47, ""), Base64.regionMatches(348 / 58, ""), contextStr, e.toString()), e);
				urlOrContextStr = null;
			}
		}
		
		synchronized (lock)
		{
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(urlOrContextStr);
		}
	}

	/**
	 * Test-and-set under lockReconnector; the task is submitted outside the lock so the thread
	 * pool is not called while holding it.
	 */
	private final void startReconnector()
	{
		boolean startReconnectorNow = false;
		
		synchronized (lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				startReconnectorNow = true;
			}
		}
		
		if (startReconnectorNow)
		{
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	/**
	 * Opens the transport to the current URL. Connect exceptions are logged and give null, which
	 * makes the Reconnector move to the next candidate.
	 */
	private final IoSession openSession()
	{
		if (liveMediaStreamURL == null)
			return null;

		WMSLoggerFactory.getLogger(CLASS).debug(Base64.regionMatches(118 + 35, "") + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

		int connectTimeout = getMediaCasterDef().getConnectionTimeout();
		
		
		IoSession session = null;
		String domain = null;
		int port = -1;
		try
		{
			synchronized (lock)
			{
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				boolean useSSL = liveMediaStreamURL[liveMediaStreamURLIndex].isSSL();
				netConnection.setSSL(useSSL);
				netConnection.connect(domain, port, useSSL, null, connectTimeout, new HandshakeResult(this));
				session = netConnection.getSession();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 23 * 35) + contextStr + "" + domain + "" + port + JSON.subSequence("", -42 - 55), e);
		}

		return session;
	}
	
	/**
	 * Drops the current session and announces unpublish if a publish is pending. If tryConnect
	 * still holds, it reconnects starting from startIndex.
	 */
	public void resetConnection(int startIndex)
	{
		synchronized (lock)
		{
			tryConnectStart = startIndex;
			setStreamRunning(false);
			IoSession session = getLastSession();
			
			WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 270 / 57) +
					liveMediaStreamURL[liveMediaStreamURLIndex].isSSL() + 
					JSON.subSequence("", 80 - 22) + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
			
			if (session != null)
			{
				// The session is removed from the caster before being closed.
				removeSession(session);
				session.close();
			}
			resetStreamTimecodes();
			
			MediaStreamMap streams = getAppInstance().getStreams();
			if (notifyUnpublish)
			{
				streams.notifyPlayUnpublish(getStream());
				notifyUnpublish = false;
			}
			
			// Connecting again depends only on tryConnect; after disconnect no new Reconnector
			// starts.
			if (tryConnect)
				startReconnector();
		}		
	}
	
	@Override
	public void forceReset()
	{
		// Manual reset: logs an SSL failure if there was one and restarts from the first URL.
		checkSslFailure();		
		resetConnection(0);		
	}

	/**
	 * Resets timecodes only when the stream supports timecode control; any other stream type just
	 * logs a warning.
	 */
	public void resetStreamTimecodes()
	{
		IMediaStream stream = getStream();
		if (stream != null)
		{
			if (stream instanceof IMediaStreamTimecodeControl)
			{
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.subSequence("", -5 - 31) + contextStr + "");
				((IMediaStreamTimecodeControl)stream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(-27 - -5, ""));				
			}
		}
	}
	
	/**
	 * Returns the receiver and its local stream to the state before connecting. The -1 values mark
	 * the watchdog's stall tracking as unstarted.
	 */
	public void resetStream()
	{
		IMediaStream stream = getStream();
		streamTimecodeOffset = 0L;
		notifyUnpublish = false;
		streamMissingTime = -1L;
		streamLastSeq = -1L;
		synchronized (lock)
		{
			setStreamRunning(false);
		}
		
		if (stream != null)
		{
			// Close and reopen happen under the stream's monitor so other threads holding that
			// monitor never see the stream half reset.
			synchronized (stream)
			{
				stream.close();
				stream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(JSON.subSequence("", 126 - 64) + contextStr + Base64.regionMatches(37 + 14, "") + stream.getName());
			}
		}
	}

	/**
	 * Stops connecting for good and tears down the local stream. Clearing the URL list and
	 * tryConnect makes a running Reconnector exit at its next check and stops restarts.
	 */
	public void disconnect()
	{
		synchronized (lock)
		{
			IoSession session = getLastSession();
			
			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(41 * 55, "") + contextStr + JSON.subSequence("", 49 * 43) + session);
			
			liveMediaStreamURL = null;
			tryConnect = false;
			setStreamRunning(false);
			if (session != null)
			{
				removeSession(session);
				session.close();
			}

			IMediaStream stream = getStream();
			if (stream != null)
			{
				MediaStreamMap streams = getAppInstance().getStreams();

				// The stream id is read before closing so the stream can still be removed from the
				// map afterwards.
				int streamId = getStream().getSrc();
				try
				{
					stream.close();
					stream.publish();
					stream.stopPublishing();
					stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.regionMatches(361 / 56, ""), JSON.subSequence("", 61 * 55), contextStr, e.toString()), e);
				}
				// The stream is removed from the map even when the shutdown steps above threw.
				streams.removeStream(streamId);
				setStream(null);
			}
		}
	}
	
	@Override
	public void registerPlayer(IMediaStreamPlay streamPlay)
	{
	}

	@Override
	public void unregisterPlayer(IMediaStreamPlay streamPlay)
	{
	}
	
	@Override
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 355 / 61) + contextStr + "");
	}
	
	/**
	 * Only the current session triggers a reconnect. A stale session closing after a reset is
	 * removed without starting another Reconnector.
	 */
	@Override
	public void sessionClosed(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(-59 - -2, "") + contextStr + "");
		synchronized (lock)
		{
            boolean isCurrentSession = isCurrentSession(session);
            removeSession(session);
			
			WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 905 / 148) + contextStr + JSON.subSequence("", 926 / 214) + isCurrentSession + JSON.subSequence("", 17 + 57) + tryConnect);
			
			if (isCurrentSession && tryConnect)
				startReconnector();
		}		
	}
	
	@Override
	public void shutdown(boolean immediateExit)
	{
		WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(127 - 65, "") + contextStr + "");
		// Shutdown always performs a full disconnect.
		disconnect();
	}
	
	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}

	/**
	 * Read under lock because the Reconnector replaces netConnection on each run.
	 */
	@Override
	public NetConnection getNetConnection()
	{
		NetConnection nc = null;
		synchronized (lock)
		{
			nc = netConnection;
		}
		return nc;
	}

	public boolean isTryConnect()
	{
		return tryConnect;
	}

	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}

	public boolean isReconnectorRunning()
	{
		boolean b = false;
		synchronized (lockReconnector)
		{
			b = isReconnectorRunning;
		}
		return b;
	}

	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	public String getSetStreamType()
	{
		return setStreamType;
	}

	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}


	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}
	
	public long getNetConnectionLastValidateTime()
	{
		// Returns -2 when no connection exists yet, a value no real timestamp can have.
		NetConnection nc = netConnection;
		if (nc != null)
			return nc.getLastValidateTime();
		return -2L;
	}
	
	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection nc = netConnection;
		if (nc != null)
			return nc.getLastIdlePingTime();
		return -2L;
	}

	/**
	 * The watchdog does nothing and returns false while a Reconnector is running. Otherwise its
	 * flag holds reconnect attempts off until the check ends, and it is cleared even if the check
	 * throws.
	 */
	@Override
	public boolean doWatchdog()
	{
		synchronized (lockReconnector)
		{
			if (isReconnectorRunning)
				return false;
			isReconnectorWatchdog = true;
		}
		
		boolean b = false;
		try
		{
			b = doWatchdogInternal();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(JSON.subSequence("", 98 - 28), Base64.regionMatches(-4 - 41, ""), contextStr, e.toString()), e);
		}
		
		synchronized (lockReconnector)
		{
			isReconnectorWatchdog = false;
		}
		
		return b;
	}

	/**
	 * Adds connection I/O counters to the application and checks the stream for stalls. It records
	 * a reason code and resets the connection once a stall has lasted longer than streamTimeout.
	 * It always returns false.
	 */
	public boolean doWatchdogInternal()
	{
		try
		{
			synchronized (lock)
			{
				IMediaStream stream = getStream();
				if (stream != null && netConnection != null)
				{
					IApplicationInstance appInstance = getAppInstance();
					if (appInstance != null)
					{
						IOPerformanceCounter ioPerformanceCounter = appInstance.getIOPerformanceCounter();
						netConnection.addIOPerformance(ioPerformanceCounter);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.regionMatches(444 / 103, ""), JSON.subSequence("", 87 + 47), contextStr, e.toString()), e);
		}

		if (validateMediaCaster())
		{
			int result = 0;
			
			boolean resetStream = false;
			long now = System.currentTimeMillis();
			
			// A non-positive streamTimeout disables stall checks; the reason codes are 1 for
			// disabled, 3 for no URL list, 2 for no session, 4 for no stream, 100 for data flowing
			// and 101 for stalled.
			if (streamTimeout <= 0)
			{
				result = 1;
			}
			else
			{
				synchronized (lock)
				{
					if (liveMediaStreamURL == null)
					{
						result = 3;
					}
					else if (getLastSession() == null)
					{
						result = 2;
					}
					else
					{
						IMediaStream stream = getStream();
						if (stream == null)
						{
							result = 4;
						}
						else
						{
							result = 100;

							int streamTimeoutCount = 0;
							// Repeated streams are measured by the packetizer's last sequence
							// number; otherwise the last pending play packet's sequence is used.
							// An unchanged sequence counts as a stall.
							if (stream.getLiveStreamRepeater() != null)
							{
								String liveStreamPacketizer = stream.getLiveStreamPacketizer();
								if (liveStreamPacketizer != null)
								{
									String streamName = stream.getName();
									if (streamName != null)
									{
										String liveStreamPacketizerStreamName = MediaCasterItem.parseIdString(streamName).getName();
										// A packetizer name containing this marker is decoded from
										// URL form into the stream name before the lookup.
										if (liveStreamPacketizerStreamName.indexOf(JSON.subSequence("", 149 / 44)) >= 0)
										{
											String tmpName = LiveMediaStreamURL.decodeURLToStreamName(liveStreamPacketizerStreamName);
											if (tmpName != null)
												liveStreamPacketizerStreamName = tmpName;
										}
										
										ILiveStreamPacketizer streamPacketizer = stream.getStreams().getLiveStreamPacketizer(liveStreamPacketizerStreamName, liveStreamPacketizer, false);
										if (streamPacketizer != null)
										{
											long lastSeq = streamPacketizer.getRepeaterLastSeqence();
											if (lastSeq != streamLastSeq)
											{
												streamLastSeq = lastSeq;
											}
											else
											{
												streamTimeoutCount = 1;
											}
										}
										else
										{
											// A missing packetizer counts as a stall. A null
											// packetizer setting or stream name leaves the count
											// at 0, so the stream is marked running.
											streamTimeoutCount = 1;
										}
									}
								}
							}
							else
							{
								List<AMFPacket> pendingPackets = stream.getPlayPackets();
								if (pendingPackets.size() == 0)
								{
									streamTimeoutCount = 1;
								}
								else
								{
									AMFPacket lastPacket = pendingPackets.get(pendingPackets.size() - 1);
									long lastSeq = lastPacket.getSeq();
									if (lastSeq != streamLastSeq)
									{
										streamLastSeq = lastSeq;
									}
									else
									{
										streamTimeoutCount = 1;
									}
								}
							}
							
							if (streamTimeoutCount != 0)
							{
								result = 101;
								// The first stalled check stamps the time, and the reset fires
								// once the stall outlasts the timeout. With a 12000 ms timeout and
								// a stall first seen at t=50000, the check at t=62500 gives 12500
								// and resets.
								if (streamMissingTime == -1L)
								{
									streamMissingTime = now;
								}
								else
								{
									long diff = now - streamMissingTime;
									if (diff > streamTimeout)
									{
										resetStream = true;
									}
								}
							}
							else
							{
								// Any progress clears the stall start, so only an unbroken stall
								// can trigger a reset.
								streamMissingTime = -1L;
							}
							
							
							if (resetStream)
							{
								setStreamRunning(false);
								resetStreamTimeout();

								if (liveMediaStreamURL.length > 0)
								{
									// resetMediaCaster must approve the reset; the connection then
									// moves to the next URL, wrapping to 0 after the last.
									if (resetMediaCaster())
									{
										setStreamTimeoutLastReset(now);
										
										checkSslFailure();
										
										String streamURL = liveMediaStreamURL[liveMediaStreamURLIndex].toString();
										int newIndex = liveMediaStreamURLIndex + 1;
										newIndex = newIndex % liveMediaStreamURL.length;
										WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(19 * 45, "") + contextStr + Base64.regionMatches(-64 - -27, "") + streamURL);
										resetConnection(newIndex);
									}
								}
							}
							else
							{
								if (streamTimeoutCount == 0)
									setStreamRunning(true);
							}
						}
					}
				}
			}
			setStreamTimeoutReason(result);
			setStreamTimeoutLastTime(now);
		}

		return false;
	}
	
	/**
	 * Only logs when the last session failed its SSL handshake; it changes no state, and any
	 * exception it hits is ignored.
	 */
	private final void checkSslFailure()
	{
		try
		{
			IoSession session = getLastSession();
			if (session != null)
			{
				if (WowzaSSLContextFactory.didSSLConnectionFail(session, Base64.regionMatches(35 * 15, "")))
				{
					String streamURL = liveMediaStreamURL[liveMediaStreamURLIndex].toLogString();
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 33 * 11) + streamURL);						
				}
			}
		}
		catch(Exception e)
		{
		}		
	}

}
