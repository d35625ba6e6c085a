/*
 * Publishes a local media stream to a remote RTMP server over an outbound NetConnection and keeps
 * that push alive. A Reconnector task on the vhost thread pool builds a NetConnection and a
 * session holder and connects. The reply chain then runs HandshakeResult, callConnect,
 * ConnectResult (or the challenge-login callbacks), StreamCreateResult and the publish call.
 * StreamOnStatus adds the remote stream to streamsToPublish, which lets PublishHandler.play copy
 * packets from the source stream onto the socket. IdleHandler and PingResult check liveness and
 * reset the connection on failure, and every step is reported to a copied listener list. The
 * session maps, counters, close time and reconnect flags are all guarded by the single lock
 * object; the last element of sessionOrder is the current session.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionCallback;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.INetConnectionPublisher;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.pushpublish.model.IPushPublishSession;
import com.lanteza.wms.pushpublish.model.PushPublishBase;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.security.encryption.TEA;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

/**
 * Most settings are read from fields where they are used (connect, handshake, each send), so a
 * change made while a session runs affects only the steps that read the field afterwards.
 */
public class PushPublishRTMP extends PushPublishBase
{
	public static final Class<PushPublishRTMP> CLASS = PushPublishRTMP.class;
	public static final String CLASSNAME = "";
	public static final String CURRENTFMLEVERSION = "";
	public static final String CURRENTFLASHVERSION = "";

	/**
	 * Turns on informational logging of protocol steps; setDebugLog forces it on whenever the base
	 * debug flag pushPublishStreamDebug is set.
	 */
	protected boolean rtmpDebugLog = false;
	/**
	 * Holds the time in ms of the last periodic statistics log in sendPackets; while negative, the
	 * next call only starts the 30-second interval.
	 */
	protected long debugLogLastPacketCount = -1;
	/**
	 * When set, every packet sent or skipped in sendPackets is logged individually.
	 */
	protected boolean debugPackets = false;
	/**
	 * These three structures hold one set of sessions: lookup by NetConnection for the publish and
	 * stream callbacks, lookup by IoSession for socket-close events, and an insertion-order list.
	 * addSession and removeSession keep them in step under lock.
	 */
	protected Map<INetConnection, PushPublishRTMPNetConnectionSession> netconnectToSessionHolder = new HashMap<INetConnection, PushPublishRTMPNetConnectionSession>();
	protected Map<IoSession, PushPublishRTMPNetConnectionSession> ioSessionToSessionHolder = new HashMap<IoSession, PushPublishRTMPNetConnectionSession>();
	/**
	 * The last entry is treated as the current session by getLastSession, isCurrentSession,
	 * resetConnection and stopConnection.
	 */
	protected List<PushPublishRTMPNetConnectionSession> sessionOrder = new ArrayList<PushPublishRTMPNetConnectionSession>();
	/**
	 * Guarded by synchronizing on the list itself rather than on lock; the notify methods iterate
	 * a copy taken by getLocalListeners.
	 */
	protected List<IPushPublishRTMPNotify> listeners = new ArrayList<IPushPublishRTMPNotify>();

	/**
	 * Passed as the stream argument of the release, FC announce, FC publish, publish and FC
	 * unpublish calls; null until set.
	 */
	protected String dstStreamName = null;
	/**
	 * Joined with dstAppInstanceName to form the remote application path in callConnect and the
	 * log context in getContextStr.
	 */
	protected String dstApplicationName = Base64.regionMatches(5*15, "");
	protected String dstAppInstanceName = Base64.regionMatches(1027/247, "");

	/**
	 * Guards session bookkeeping, packet counters, the close-command time, tryConnect and
	 * isReconnectorRunning; inner classes lock on it so that network callbacks and the reconnect
	 * task do not interleave.
	 */
	protected Object lock = new Object();
	/**
	 * When non-null, the publish call carries this as a second argument after the stream name;
	 * otherwise only the name is sent.
	 */
	protected String howToPublish = null;
	/**
	 * These flags choose which optional commands ConnectResult and ClientLoginResult issue before
	 * stream creation. Release is on by default; both FC calls are off.
	 */
	protected boolean sendFCPublish = false;
	protected boolean sendFCAnnounce = false;
	protected boolean sendReleaseStream = true;
	/**
	 * Chooses how disconnect ends a push: send close commands and wait for the server, or close
	 * the socket at once.
	 */
	protected boolean sendStreamCloseCommands = false;
	/**
	 * Gates both the injection of provider metadata ahead of the first packet and the metadata
	 * wait in isMetadataReady.
	 */
	protected boolean sendOnMetadata = true;
	/**
	 * When set, each outgoing data packet passes through convertOnMetadataToSetDataFrame before it
	 * is written.
	 */
	protected boolean onMetadataToSetDataFrame = true;
	/**
	 * Absolute source timecodes are sent only when this is true and originalTimecodeThreshold is
	 * zero or negative; otherwise timecodes are shifted by the chosen offset.
	 */
	protected boolean sendOriginalTimecodes = true;
	/**
	 * This is the number of consecutive packets with a negative shifted timecode before a warning.
	 * It is compared with ==, so a single run of bad packets fires it only once.
	 */
	protected int timecodesOutOfOrderThreshold = 30;

	/**
	 * Cleared only by stopConnection; once false, tryToConnect starts nothing, the Reconnector
	 * loop exits and closed sessions are not replaced.
	 */
	protected boolean tryConnect = true;
	/**
	 * Set when a Reconnector is queued and cleared when it succeeds or sees tryConnect false, so
	 * at most one reconnect task runs at a time.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * Prepended to any per-call query string in callConnect and sent as part of the connect path.
	 */
	protected String connectionQueryStr = "";
	protected String connectionFlashVersion = JSON.subSequence("", -35 - -15);
	protected String connectionSwfURL = JSON.subSequence("", 972 / 189);
	protected String connectionPageURL = "";
	/**
	 * Key used to TEA-decrypt the secure token returned in a successful connect reply; the
	 * decrypted value is sent back to the server.
	 */
	protected String secureTokenSharedSecret = "";

	/**
	 * A non-null value switches to the challenge login: HandshakeResult registers the challenge
	 * callbacks, callConnect sends extra arguments, and ConnectResult leaves stream creation to
	 * ClientLoginResult.
	 */
	protected String akamaiUserName = null;
	protected String akamaiPassword = null;
	/**
	 * Filled by SetOriginConnectionInfoResult from the server and sent back in the next connect
	 * call; the IP also changes the session key built by getAkamaiSessionKey.
	 */
	protected String akamaiOriginIp = null;
	protected Integer akamaiOriginPort = null;
	/**
	 * Minimum time in ms between liveness checks in IdleHandler; zero or negative turns validation
	 * off.
	 */
	protected long validationFrequency = 25*1000;
	/**
	 * Passed to NetConnection.connect as the connect timeout; the connect runs while lock is held.
	 */
	protected int connectionTimeout = 4000;
	
	/**
	 * Time of the latest connect attempt, used with reconnectWaitTime to compute the back-off
	 * delay; -1 makes the next attempt start without waiting.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	/**
	 * Cleared once provider metadata has been written and set again by each Reconnector run, so
	 * every new connection receives metadata once.
	 */
	protected boolean doSendOnMetaData = true;
	
	/**
	 * When set and the instance name equals a fixed default, the instance name is left out of both
	 * the connect path and the log context.
	 */
	protected boolean removeDefaultAppInstance = false;
	/**
	 * When set, reaching timecodesOutOfOrderThreshold resets the connection; otherwise only a
	 * warning is logged.
	 */
	protected boolean resetOnTimecodeOutOfOrder = true;
	
	/**
	 * Time at which close commands were sent, or -1 while not closing. Once set, play stops
	 * sending and IdleHandler stops validating and closes the connection after
	 * streamCloseWaitTime.
	 */
	protected long sendStreamCloseCommandsSendTime = -1;
	protected int streamCloseWaitTime = 5000;
	
	/**
	 * These keep the socket read and write times seen at the previous validation, so IdleHandler
	 * can tell whether traffic moved in both directions since then.
	 */
	protected long lastIdleReadTime = -1;
	protected long lastIdleWriteTime = -1;

	/**
	 * These counters and last timecodes are updated under lock by sendPackets, read by the getters
	 * and reset by each Reconnector run.
	 */
	protected long totalPacketsSent = 0;
	protected long lastVideoTC = -1;
	protected long lastAudioTC = -1;
	protected long lastDataTC = -1;
	protected long packetsSentAudio = 0;
	protected long packetsSentVideo = 0;
	protected long packetsSentData = 0;

	/**
	 * Metadata wait settings checked by isMetadataReady. By default sending waits until metadata
	 * shows video and audio keys, giving up after waitOnMetadataTimeout ms.
	 */
	protected boolean waitOnMetadataAvailable = true;
	protected boolean waitOnMetadataVideo = true;
	protected boolean waitOnMetadataVideoDatarate = false;
	protected boolean waitOnMetadataAudio = true;
	protected boolean waitOnMetadataAudioDatarate = false;
	protected long waitOnMetadataTimeout = 6000;
	/**
	 * These record whether the wait has ended and when it began (-1 means not yet started).
	 * resetWaitOnMetadata clears them at each reconnect.
	 */
	protected boolean waitOnMetadataReady = false;
	protected long waitOnMetadataStartime = -1;
	
	/**
	 * Amount of media in ms to replay from the source buffer when a session starts; 0 starts from
	 * the newest audio or video packet.
	 */
	protected long srcStreamBufferSize = 0;
	/**
	 * Optional local address given to NetConnection.connect; null lets the connection pick one.
	 */
	protected String bindAddress = null;

	/**
	 * When set, it may rewrite the connect query string and is handed every connect reply before
	 * the status code is checked.
	 */
	protected IPushPublishRTMPAuthProvider rtmpAuthProvider = null;
	/**
	 * Extra connect properties added after the fixed ones in callConnect, so a matching key
	 * replaces the fixed value.
	 */
	protected Map<String, AMFData> connectMetaData = new HashMap<String, AMFData>();

	/**
	 * play uses these two times to measure how long a session has had nothing to publish;
	 * onlineTime of -1 means no reference time yet.
	 */
	public long offlineTime;
	public long onlineTime = -1;
	public int outprint = 0;
	public float[] bytesAvg = new float[12];
	/**
	 * Read by internalConnect and applied to each new NetConnection before it connects.
	 */
	protected boolean isSSL = false;

	/**
	 * Decides the outcome of one liveness ping. A missing reply is still accepted as alive if
	 * bytes were written or a newer validation began after the ping was sent.
	 */
	class PingResult implements INetConnectionPingResult
	{
		protected long startValidateTime = 0;
		protected long startSessionBytesWritten = 0;
		protected long startWriteId = -1;
		protected PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		/**
		 * The constructor snapshots the socket byte counter and first queued write id at ping
		 * time. With no IoSession the baselines stay 0 and -1, so the byte-count fallback in
		 * onResult can never succeed.
		 */
		public PingResult(PushPublishRTMPNetConnectionSession pushPublisherSession, long startValidateTime)
		{
			this.pushPublisherSession = pushPublisherSession;
			this.startValidateTime = startValidateTime;
			IoSession session = ((NetConnection)pushPublisherSession.getNetConnection()).getSession();
			if (session != null)
			{
				this.startSessionBytesWritten = session.getWrittenBytes();
				this.startWriteId = session.getFirstWriteRequestId();
			}
		}
		
		/**
		 * receivedResult is the ping outcome reported by the connection. The fallbacks below can
		 * upgrade it to true before listeners are told and the connection is reset or marked
		 * validated.
		 */
		public void onResult(INetConnection connection, long ts, int numBytes, boolean receivedResult)
		{
			long sesionBytesWritten = 0;
			long sessionWriteId = -1;
			long lastPongWriteId = ((NetConnection)connection).getLastPingWriteId();
			
			IoSession session = ((NetConnection)connection).getSession();
			if (session != null)
			{
				sesionBytesWritten = session.getWrittenBytes();
				sessionWriteId = session.getFirstWriteRequestId();
			}
			
			if (pushPublishStreamDebug)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 33 - 3)+getContextStr()+JSON.subSequence("", 40 - -39)+receivedResult);
			}
			
			// Without a pong, ongoing writes or a newer validation still count as a live session
			if (!receivedResult && ( lastPongWriteId == -1 || lastPongWriteId != sessionWriteId))
			{
				// Both counters must be positive and differ. For example, 1000 bytes written at
				// ping time and 5000 now counts as a live session even without a pong.
				if (startSessionBytesWritten > 0 && sesionBytesWritten > 0 && startSessionBytesWritten != sesionBytesWritten)
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).debug(JSON.subSequence("", 90 + 53)+connection.getClientId()+JSON.subSequence("", 528 / 139)+startSessionBytesWritten+""+sesionBytesWritten);
					receivedResult = true;
				}
				
				// A different last-validate time means another validation ran after this ping
				// started, so this ping's result is treated as stale and not as a failure.
				if (startValidateTime != connection.getLastValidateTime())
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).debug(JSON.subSequence("", 55 - 11)+connection.getClientId()+JSON.subSequence("", 433 / 102)+startValidateTime+""+connection.getLastValidateTime());
					receivedResult = true;
				}
			}
			
			notifyValidateSessionResult(pushPublisherSession, receivedResult);
			
			((NetConnection)connection).setLastPingWriteId(sessionWriteId);
			
			// A failed check closes the current session through resetConnection, which also starts
			// a Reconnector if tryConnect is still set.
			if (!receivedResult)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(11 * 63, "")+getContextStr()+JSON.subSequence("", 343 / 81)+Base64.regionMatches(258 / 77, "")+appInstance.getContextStr());
				resetConnection();
			}
			else
			{
				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", -83 + 113)+getContextStr()+JSON.subSequence("", 38 - 20));
				
				// Clearing the validating flag and stamping the time lets IdleHandler schedule the
				// next check validationFrequency ms from now.
				connection.setValidatingConnection(false);
				connection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}
	
	/**
	 * Idle callback of one connection. It drives delayed closing after close commands, liveness
	 * validation by traffic or ping, and forwards socket open and close events.
	 */
	class IdleHandler implements INetConnectionIdle
	{
		protected PushPublishRTMPNetConnectionSession pushPublisherSession = null;
		
		public IdleHandler(PushPublishRTMPNetConnectionSession pushPublisherSession)
		{
			this.pushPublisherSession = pushPublisherSession;
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(1477 / 215, "")+getContextStr()+"");
		}
		
		/**
		 * Takes one idle tick. While close commands are pending it skips validation and only
		 * checks the close timeout; otherwise it seeds or runs validation.
		 */
		public void onIdle(INetConnection connection, IoSession session)
		{
			long now = System.currentTimeMillis();
			long lastValidateTime = connection.getLastValidateTime();
			
			boolean forceUpdate = true;
			boolean closeSession = false;
			synchronized(lock)
			{
				// Example: commands sent at 10000 with the default wait of 5000. Ticks up to 15000
				// only skip validation, and a tick at 15001 stops the connection.
				if (sendStreamCloseCommandsSendTime >= 0)
				{
					forceUpdate = false;
					if (now - sendStreamCloseCommandsSendTime > streamCloseWaitTime)
						closeSession = true;
				}
			}
			
			if (closeSession)
			{
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 770 / 154)+getContextStr()+JSON.subSequence("", 664 / 150));
				// stopConnection also clears tryConnect, so no reconnect follows this close.
				stopConnection();
			}
			
			if (forceUpdate)
			{
				notifySessionIdle(pushPublisherSession);
				
				long lastReadTime = -1;
				long lastWriteTime = -1;
				IoSession ioSession = ((NetConnection)connection).getSession();
				if (ioSession != null)
				{
					lastReadTime = ioSession.getLastReadTime();
					lastWriteTime = ioSession.getLastWriteTime();
				}
				
				// A zero validate time means this is the first idle tick for the connection; it
				// records baselines instead of validating.
				if (lastValidateTime == 0)
				{
					connection.setLastValidateTime(now);
					
					if (lastReadTime > 0)
						lastIdleReadTime = lastReadTime;
					
					if (lastWriteTime > 0)
						lastIdleWriteTime = lastWriteTime;
				}
				else if (!connection.isValidatingConnection() && validationFrequency > 0 && now - lastValidateTime > validationFrequency)
				{
					long currentValidateTime = System.currentTimeMillis();
					
					// Traffic in both directions since the last check proves the session without a ping
					if (lastReadTime > 0 && lastReadTime > lastIdleReadTime && lastWriteTime > 0 && lastWriteTime > lastIdleWriteTime)
					{
						lastIdleReadTime = lastReadTime;
						lastIdleWriteTime = lastWriteTime;
						
						connection.setLastValidateTime(currentValidateTime);
						
						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 35 - -2)+getContextStr()+JSON.subSequence("", -52 - 47));
					}
					else
					{
						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 21 * 47)+getContextStr()+Base64.regionMatches(27 * 51, ""));
						
						// The flag is set before the ping goes out, so a following idle tick
						// cannot start a second ping until PingResult clears it.
						connection.setValidatingConnection(true);
						
						connection.setLastValidateTime(currentValidateTime);
						connection.ping(new PingResult(pushPublisherSession, currentValidateTime));
						
						notifyValidateSession(pushPublisherSession);
					}
				}
			}
		}
		
		/**
		 * Listeners hear of the opened session before the outer class logs it.
		 */
		public void onSessionOpened(INetConnection connection, IoSession session)
		{
			notifySessionOpened(pushPublisherSession);
			PushPublishRTMP.this.sessionOpened(session);
		}
		
		/**
		 * The outer sessionClosed removes the session and may start reconnecting; listeners are
		 * told first.
		 */
		public void onSessionClosed(INetConnection connection, IoSession session)
		{
			notifySessionClosed(pushPublisherSession);
			PushPublishRTMP.this.sessionClosed(session);
		}
	}
	
	/**
	 * Pull-side sender for one connection, called through play. It keeps per-session send state:
	 * the timecode offset, resume position, key-frame wait and one-time codec-config and
	 * data-start flags.
	 */
	class PublishHandler implements INetConnectionPublisher
	{
		PushPublishRTMPNetConnectionSession session = null;

		/**
		 * Stays -1 until sendPackets picks a start packet; it is never reset within this handler,
		 * so a new offset needs a new connection.
		 */
		protected long timecodeOffset = -1;
		protected boolean waitForKeyFrame = true;
		/**
		 * Sequence number of the last packet handled, so the next call resumes right after it in
		 * the source buffer.
		 */
		protected long lastSeq = -1;
		protected boolean isFirstVideoSend = true;
		protected boolean isFirstAudioSend = true;
		protected byte[] workBuffer = null;
		protected int chunkSize = 0;
		protected boolean sendDataStart = true;
		/**
		 * Counts consecutive packets whose shifted timecode came out negative; any good packet
		 * resets it to 0.
		 */
		protected int totalPacketsZeroTimecode = 0;
		
		public PublishHandler(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		/**
		 * The buffer only grows, so a shrinking chunk size keeps the larger array; chunkSize still
		 * records the current size for packet output.
		 */
		protected void checkWorkBuffer(int chunkSize)
		{
			boolean realloc = false;
			if (workBuffer == null)
				realloc = true;
			else if (workBuffer.length < chunkSize)
				realloc = true;
			
			if (realloc)
				workBuffer = new byte[chunkSize];
			
			this.chunkSize = chunkSize;
		}
		
		/**
		 * Returns the bytes written by StreamUtils.packetOutput for one packet, chunked at the
		 * current send chunk size.
		 */
		protected int sendPacket(OutputStream os, long timecode, AMFPacket responseMessage, AMFObj amfObj, IMediaStream stream)
		{
			int nw = 0;
			nw += StreamUtils.packetOutput(os, stream, responseMessage, timecode, amfObj, workBuffer, chunkSize);
			return nw;
		}
		
		/**
		 * Sums the gaps between packets of each type, each gap clamped to 0..1000 ms, and returns
		 * the larger total. Audio at 0, 20 and 40 gives 40; video at 0 and 1500 gives 1000.
		 */
		protected long getPlayPacketDuration(List<AMFPacket> playPackets)
		{
			int audioDurration = 0;
			int videoDurration = 0;
			
			long lastAudioTimecode = -1;
			long lastVideoTimecode = -1;

			int nPackets = playPackets.size();
			for(int i = 0; i < nPackets; i++)
			{
				AMFPacket tmpPacket = playPackets.get(i);
				int packetType = tmpPacket.getType();
				long timecode = tmpPacket.getAbsTimecode();
				switch(packetType)
				{
					case 8:
						if (lastAudioTimecode >= 0)
						{
							long dur = timecode - lastAudioTimecode;
							if (dur < 0)
								dur = 0;
							else if (dur > 1000)
								dur = 1000;
							
							audioDurration += dur;
						}
						lastAudioTimecode = timecode;
						break;
					case 9:
						if (lastVideoTimecode >= 0)
						{
							long dur = timecode - lastVideoTimecode;
							if (dur < 0)
								dur = 0;
							else if (dur > 1000)
								dur = 1000;
							
							videoDurration += dur;
						}
						lastVideoTimecode = timecode;
						break;
					default:
						break;
				}
			}
			
			return Math.max(audioDurration, videoDurration);
		}
		
		/**
		 * Writes every source packet newer than lastSeq to os and returns the bytes written.
		 * Nothing is sent until metadata is ready and a start point has been chosen.
		 */
		protected int sendPackets(INetConnection rtmpConnection, OutputStream os, IMediaStream stream, long[] timecodes)
		{
			int totalBytesSent = 0;

			// If the base class holds no source stream, it is looked up by name in the application
			// instance on every call.
			IMediaStream srcStream = PushPublishRTMP.this.srcStream;
			if (srcStream == null)
				srcStream = PushPublishRTMP.this.appInstance.getStreams().getStream(PushPublishRTMP.this.srcStreamName);
			
			if (srcStream != null)
			{
				List<AMFPacket> playPackets = srcStream.getPlayPackets();
				if (playPackets != null)
				{
					int nPackets = playPackets.size();
					// Readiness is judged against the newest packet's timecode, because the
					// metadata provider is asked for metadata as of that time.
					if (nPackets != 0 && isMetadataReady(srcStream, playPackets.get(nPackets-1)))
					{
						long firstSeq = playPackets.get(0).getSeq();
						// Example: buffer starts at seq 100 and lastSeq is 104, so startIndex is
						// 5, the packet with seq 105. A lastSeq older than the buffer start goes
						// negative and is clamped to 0.
						int startIndex = lastSeq==-1?0:(int)(lastSeq-firstSeq+1);
						if (startIndex < 0)
							startIndex = 0;
	
						// startIndex equal to nPackets means nothing new has arrived since the
						// last call.
						if (startIndex < nPackets)
						{
							if (timecodeOffset == -1)
							{
								int bufferSizeAudio = 0;
								int bufferSizeVideo = 0;

								long lastAudioTimecode = -1;
								long lastVideoTimecode = -1;
								
								boolean bufferSet = false;
								
								// Walk back from the newest packet until srcStreamBufferSize of media lies ahead of the start point
								for(int i = nPackets - 1; i >= 0; i--)
								{
									AMFPacket tmpPacket = playPackets.get(i);
									int packetType = tmpPacket.getType();
									if (packetType == 9 || packetType == 8)
									{
										// With srcStreamBufferSize 0 the first audio or video
										// packet met from the end, the newest, becomes the start
										// point.
										if (srcStreamBufferSize > 0 && !bufferSet)
										{
											long ts = tmpPacket.getAbsTimecode();
											switch(packetType)
											{
												case 8:
													if (lastAudioTimecode >= 0)
													{
														long dur = lastAudioTimecode - ts;
														if (dur < 0)
															dur = 0;
														else if (dur > 10000)
															dur = 10000;
														
														bufferSizeAudio += dur;
													}
													lastAudioTimecode = ts;
													break;
												case 9:
													if (lastVideoTimecode >= 0)
													{
														long dur = lastVideoTimecode - ts;
														if (dur < 0)
															dur = 0;
														else if (dur > 10000)
															dur = 10000;
														
														bufferSizeVideo += dur;
													}
													lastVideoTimecode = ts;
													break;
												default:
													break;
											}
											
											// Keeps walking back until either type has at least
											// srcStreamBufferSize ms. If the buffer never holds
											// that much, no offset is set and the choice is
											// retried on the next call.
											if (Math.max(bufferSizeAudio, bufferSizeVideo) < srcStreamBufferSize)
												continue;
											
											bufferSet = true;
										}
										
										startIndex = i;
										// The offset is rounded down to a multiple of the
										// threshold. For example, a threshold of 1000 and a start
										// timecode of 12345 give an offset of 12000, so that
										// packet goes out at 345.
										if (originalTimecodeThreshold > 0)
										{
											long ts = tmpPacket.getAbsTimecode();
											timecodeOffset = ts - (ts % originalTimecodeThreshold);
											
											if (pushPublishStreamDebug)
												WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(1223 / 240, "")+getContextStr()+Base64.regionMatches(41 * 59, "")+timecodeOffset);
										}
										else
										{
											timecodeOffset = tmpPacket.getAbsTimecode();
										}
										break;
									}
								}
							}
							
							if (timecodeOffset >= 0)
							{
								AMFObj respAMFAudioObj = rtmpConnection.getRespAMFAudioObj(stream);
								AMFObj respAMFVideoObj = rtmpConnection.getRespAMFVideoObj(stream);
								AMFObj respAMFDataObj = rtmpConnection.getRespAMFDataObj(stream);
								
								// The work buffer is sized from the connection's current send
								// chunk size before every batch, because that size can change
								// between calls.
								int currSendChunkSize = rtmpConnection.getSendChunkSize();
								checkWorkBuffer(currSendChunkSize);

								// Timecode of the newest buffered packet, handed to the metadata
								// provider when metadata is injected.
								long lastPacketTime = playPackets.get(nPackets-1).getAbsTimecode();

								for(int i = startIndex; i < nPackets; i++)
								{
									AMFPacket tmpPacket = playPackets.get(i);
									int packetType = tmpPacket.getType();
									
									// lastSeq moves forward even for skipped or rejected packets,
									// so they are not offered again.
									lastSeq = tmpPacket.getSeq();
									
									boolean doSend = true;
									// Video is dropped until the first key frame so the receiver
									// can start decoding; audio and data pass meanwhile.
									if (waitForKeyFrame && packetType == 9)
									{
										doSend = false;
										if (FLVUtils.isVideoKeyFrame(tmpPacket))
										{
											waitForKeyFrame = false;
											doSend = true;
										}
										else
										{
											if (debugPackets)
												WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", -56 - -17)+getContextStr()+Base64.regionMatches(43 - 24, "")+packetType+Base64.regionMatches(1520 / 243, ""));
										}
									}
									
									if (doSend)
									{
										long timecode = tmpPacket.getAbsTimecode();
										// Example with offset 12000: a packet at 12345 goes out at
										// 345 unless absolute timecodes are in force.
										if (sendOriginalTimecodes && originalTimecodeThreshold <= 0)
											timecode = timecode;
										else
											timecode -= timecodeOffset;
										
										// Negative timecodes are never written. After
										// timecodesOutOfOrderThreshold of them in a row, the
										// connection may be reset and the loop stops.
										if (timecode < 0)
										{
											if (debugPackets)
												WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(18 - 29, "")+PushPublishRTMP.this.getContextStr()+Base64.regionMatches(13 * 33, "")+packetType+Base64.regionMatches(-14 - -10, "")+timecode+JSON.subSequence("", -30 - 47)+timecodeOffset+JSON.subSequence("", 7 - -41)+tmpPacket.getAbsTimecode());
											
											totalPacketsZeroTimecode++;
											if (totalPacketsZeroTimecode == timecodesOutOfOrderThreshold)
											{
												WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(55 * 7, "")+getContextStr()+JSON.subSequence("", 55 * 29)+packetType+JSON.subSequence("", 10 + 90)+totalPacketsZeroTimecode);
												if (resetOnTimecodeOutOfOrder)
												{
													WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(51 * 35, "")+getContextStr()+JSON.subSequence("", 95 + 6));
													resetConnection();
													break;
												}
											}
										}
										else
										{
											totalPacketsZeroTimecode = 0;
											
											// Provider metadata goes out once, ahead of the first
											// accepted packet; doSendOnMetaData is cleared only if
											// at least one usable metadata packet was written.
											if (doSendOnMetaData && sendOnMetadata)
											{
												try
												{
													IMediaStreamMetaDataProvider metaDataProvider = srcStream.getMetaDataProvider();
													if (metaDataProvider != null)
													{
														List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
														metaDataProvider.onStreamStart(metaDataPackets, lastPacketTime);
														
														Iterator<AMFPacket> packetIterator = metaDataPackets.iterator();
														while(packetIterator.hasNext())
														{
															AMFPacket metaDataPacket = packetIterator.next();
															if (metaDataPacket == null || metaDataPacket.getSize() <= 0 || metaDataPacket.getData() == null)
																continue;
															
															if (onMetadataToSetDataFrame)
																metaDataPacket = convertOnMetadataToSetDataFrame(metaDataPacket);
															
															// A data-start message precedes the first data
															// written on this handler; the flag is cleared even
															// if building the message failed.
															if (sendDataStart)
															{
																ResponseFunction responseFunctionSeek = getDataStart(stream, timecode);
																if (responseFunctionSeek != null)
																	totalBytesSent += responseFunctionSeek.write(os, true, currSendChunkSize);
																sendDataStart = false;
															}
															
															if (debugPackets)
															{
																WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(41 * 27, "")+PushPublishRTMP.this.getContextStr()+Base64.regionMatches(299 / 56, "")+"18"+Base64.regionMatches(33 - -37, "")+timecode+JSON.subSequence("", 6 + 65)+metaDataPacket.getSize());
																try
																{
																	AMFDataList dataList  = convertDataEvenToAMFData(metaDataPacket);
																	if (dataList !=  null)
																	{
																		WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 328 / 53)+PushPublishRTMP.this.getContextStr()+JSON.subSequence("", 890 / 162)+dataList.toString());
																	}
																}
																catch(Exception e){}
															}
															totalBytesSent += sendPacket(os, timecode, metaDataPacket, respAMFDataObj, stream);
															doSendOnMetaData = false;
														}
													}
												}
												catch(Exception e)
												{
													WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(44 + 17, ""), e);
												}
											}
											
											AMFPacket responseMessage = tmpPacket;

											AMFObj amfObj = null;
											switch(tmpPacket.getType())
											{
												case 8:
													// The codec configuration for the packet's time goes
													// out before the first audio packet, so the receiver
													// can decode it; this happens once per handler.
													if (isFirstAudioSend)
													{
														AMFPacket tmpConfig = srcStream.getAudioCodecConfigPacket(tmpPacket.getAbsTimecode());
														if (tmpConfig != null)
														{
															if (debugPackets)
																WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(27 * 25, "")+PushPublishRTMP.this.getContextStr()+Base64.regionMatches(913 / 213, "")+"8"+JSON.subSequence("", 837 / 214)+timecode+Base64.regionMatches(-20 - 23, "")+tmpConfig.getSize());
															
															totalBytesSent += sendPacket(os, timecode, tmpConfig, respAMFAudioObj, stream);
														}
														isFirstAudioSend = false;
													}
													amfObj = respAMFAudioObj;
													synchronized(lock)
													{
														lastAudioTC = timecode;
														packetsSentAudio++;
													}
													break;
												case 9:
													// The same one-time step for video: the codec
													// configuration precedes the first video packet
													// sent.
													if (isFirstVideoSend)
													{
														AMFPacket tmpConfig = srcStream.getVideoCodecConfigPacket(tmpPacket.getAbsTimecode());
														if (tmpConfig != null)
														{
															if (debugPackets)
																WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(639 / 200, "")+PushPublishRTMP.this.getContextStr()+JSON.subSequence("", 31 * 27)+"9"+JSON.subSequence("", 144 / 45)+timecode+JSON.subSequence("", 44 - -5)+tmpConfig.getSize());
															
															totalBytesSent += sendPacket(os, timecode, tmpConfig, respAMFVideoObj, stream);
														}
														isFirstVideoSend = false;
													}
													amfObj = respAMFVideoObj;
													synchronized(lock)
													{
														lastVideoTC = timecode;
														packetsSentVideo++;
													}
													break;
												// Both data message types use the data channel
												// object and share the optional conversion and the
												// one-time data-start message.
												case 15:
												case 18:
													amfObj = respAMFDataObj;

													synchronized(lock)
													{
														lastDataTC = timecode;
														packetsSentData++;
													}
													
													if (onMetadataToSetDataFrame)
														responseMessage = convertOnMetadataToSetDataFrame(tmpPacket);

													if (sendDataStart)
													{
														ResponseFunction responseFunctionSeek = getDataStart(srcStream, timecode);
														if (responseFunctionSeek != null)
															totalBytesSent += responseFunctionSeek.write(os, true, currSendChunkSize);
														sendDataStart = false;
													}

													break;
												default:
													break;
											}

											if (debugPackets)
												WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(9 + 23, "")+PushPublishRTMP.this.getContextStr()+JSON.subSequence("", -39 - 43)+responseMessage.getType()+Base64.regionMatches(53 * 17, "")+timecode+Base64.regionMatches(1131 / 211, "")+responseMessage.getSize());
											
											// Packet types other than audio, video and data are
											// sent with a null channel object.
											totalBytesSent += sendPacket(os, timecode, responseMessage, amfObj, stream);

											synchronized(lock)
											{
												totalPacketsSent++;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// Every 30 seconds the send counters are logged together with the newest source
			// sequence and lastSeq, to show how far sending lags the source.
			if (rtmpDebugLog)
			{
				long now = System.currentTimeMillis();
				if (debugLogLastPacketCount < 0)
					debugLogLastPacketCount = now;
				if (now - debugLogLastPacketCount > 30000)
				{
					debugLogLastPacketCount = now;
					
					long lastStreamSeq = 0;
					
					IMediaStream debugSrcStream = PushPublishRTMP.this.appInstance.getStreams().getStream(PushPublishRTMP.this.srcStreamName);
					if (debugSrcStream != null)
					{
						List<AMFPacket> playPackets = debugSrcStream.getPlayPackets();
						if (playPackets != null)
						{
							int nPackets = playPackets.size();
							if (nPackets != 0)
							{
								lastStreamSeq = playPackets.get(nPackets-1).getSeq();
							}
						}
					}
					
					WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", -18 - 3)+getContextStr()+JSON.subSequence("", 7 * 49)+totalPacketsSent+JSON.subSequence("", 20 - 14)+lastAudioTC+""+lastVideoTC+""+lastDataTC+JSON.subSequence("", 51 * 59)+lastStreamSeq+""+lastSeq);
				}
			}
			// Bytes written by this call are added to the performance counter even when nothing
			// was sent.
			sendingPerfomance.incrementBytesOut(totalBytesSent);
			
			return totalBytesSent;
		}
		
		/**
		 * Builds a type-18 message with one object body for the given stream and timecode. On any
		 * error it logs and returns null, and callers then skip the write.
		 */
		public ResponseFunction getDataStart(IMediaStream stream, long timecode)
		{
			ResponseFunction responseFunctionSeek = null;
			try {
				AMFObj dataObj = stream.getRespAMFDataObj();
				// Streams without their own data channel object get a new AMFObj(3).
				if (dataObj == null)
					dataObj = new AMFObj(3);
				responseFunctionSeek = new ResponseFunction(stream.getClient(), dataObj);
				
				responseFunctionSeek.createSeekMessage(Base64.regionMatches(25 + 113, ""));
				responseFunctionSeek.setSrc(stream.getSrc());
				responseFunctionSeek.setType(18);
				responseFunctionSeek.setTimecode(timecode);

				AMFDataObj seekObj = new AMFDataObj();
				seekObj.put(Base64.regionMatches(36 - 18, ""), new AMFDataItem(Base64.regionMatches(-12 - -11, "")));
				responseFunctionSeek.addBody(seekObj);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", -14 - 49)+appInstance.getContextStr(), e);
			}
			
			return responseFunctionSeek;
		}
		
		/**
		 * Entry point the connection calls to fill os. It returns 0 once close commands are
		 * pending, otherwise the bytes written across all streams in the session's publish list.
		 */
		public int play(INetConnection rtmpConnection, OutputStream os, long[] timecodes)
		{
			boolean canPlay = true;
			synchronized(lock)
			{
				if (sendStreamCloseCommandsSendTime > 0)
					canPlay = false;
			}
			if (!canPlay)
				return 0;
			
			notifyPublishHandlerPlay(session, os, timecodes);
			
			int totalBytesSent = 0;
			
			IMediaStream stream = null;
			List<IMediaStream> streamsToPublish = new ArrayList<IMediaStream>();
			// The publish list is copied under lock so packets are written without holding lock.
			synchronized(lock)
			{
				PushPublishRTMPNetConnectionSession sessionHolder = getSessionHolderByNetConnection(rtmpConnection);
				if (sessionHolder == null || sessionHolder.streamsToPublish.isEmpty())
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 15 - -48)+PushPublishRTMP.this.getContextStr()+Base64.regionMatches(124 - 65, "")+appInstance.getContextStr());
				}
				else
				{
					streamsToPublish.addAll(sessionHolder.streamsToPublish);
				}
			}
			
			long now = System.currentTimeMillis();
			
			Iterator<IMediaStream> i = streamsToPublish.iterator();
			// Example: the first empty call at 50000 sets onlineTime. An empty call at 60001 then
			// resets the connection and restarts the 10-second window.
			if (streamsToPublish.size() == 0)
			{
				offlineTime = now;
				if (onlineTime < 0)
					onlineTime = now;
				
				// Nothing to publish for more than 10 seconds: start over
				if (offlineTime - onlineTime > 10000)
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 94 + 7)+PushPublishRTMP.this.getContextStr()+JSON.subSequence("", 508 / 99)+appInstance.getContextStr()+Base64.regionMatches(9 + 32, ""));
					
					resetConnection();
					onlineTime = now;
				}
			}
			else
			{
				while(i.hasNext())
				{
					stream = i.next();
					totalBytesSent += sendPackets(rtmpConnection, os, stream, timecodes);
				}
				
				// Any call that had streams to publish restarts the empty-publish timer.
				onlineTime = now;
			}
			
			return totalBytesSent;
		}
	}

	/**
	 * Status callback of the remote publish stream. A fixed success code enables sending for the
	 * session; another fixed code completes a graceful close.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public StreamOnStatus(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			notifyStreamOnStatus(session, function, params);
			
			// The status object is the fourth parameter; shorter parameter lists are ignored after
			// listeners are told.
			if (3 < params.size())
			{
				AMFDataObj statusObj = params.getObject(3);
				String code = statusObj.getString(JSON.subSequence("", 62 - -2));

				if (rtmpDebugLog)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", -19 - 24)+getContextStr()+JSON.subSequence("", -7 - -49)+code);

				if (code.equalsIgnoreCase(JSON.subSequence("", 69 + 70)))
				{
					synchronized(lock)
					{
						// Adding the stream to both the connection's publish set and
						// streamsToPublish is what lets play start sending packets.
						this.session.netConnection.addPublishStreams(session.publishStream);
						this.session.streamsToPublish.add(session.publishStream);
					}
				}
				else if (code.equalsIgnoreCase(JSON.subSequence("", 306 / 52)))
				{
					boolean streamClosing = false;
					synchronized(lock)
					{
						if (sendStreamCloseCommandsSendTime >= 0)
							streamClosing = true;
					}
					// This code finishes a disconnect only if close commands were sent; otherwise
					// it leaves the connection alone.
					if (streamClosing)
					{
						stopConnection();
					}
				}
			}
		}
	}

	/**
	 * Play-status callback of the remote stream; it only notifies listeners and logs the status
	 * code from the second parameter.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public StreamOnPlayStatus(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
		{
			notifyStreamOnPlayStatus(session, function, params);
			
			AMFDataObj statusObj = params.getObject(1);
			String code = statusObj.getString(JSON.subSequence("", 141 / 32));

			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 53 * 53)+getContextStr()+Base64.regionMatches(20 + 105, "")+code);
		}
	}

	/**
	 * Handles the server's reply to stream creation. The new stream id is the fourth parameter;
	 * the stream becomes the session's publishStream and the publish call is made.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public StreamCreateResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			notifyStreamCreate(session, function, params);
			
			int streamId = params.getInt(3);
			// Gets the local stream object for the server-assigned id, creating it if absent; the
			// result may still be null, in which case nothing is published.
			IMediaStream stream = connection.getStreams().getStream(connection, streamId, true);
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(39 * 23, "")+PushPublishRTMP.this.getContextStr()+Base64.regionMatches(-57 - 62, "")+stream);
			if (stream != null)
			{
				synchronized(lock)
				{
					PushPublishRTMPNetConnectionSession sessionHolder = getSessionHolderByNetConnection(connection);
					if (sessionHolder != null)
						sessionHolder.publishStream = stream;
				}
				
				stream.setNetConnection(connection);
				// Status callbacks are registered before the publish call, so the server's status
				// reply for that call is not missed.
				stream.registerOnStatus(new StreamOnStatus(session));
				stream.registerOnPlayStatus(new StreamOnPlayStatus(session));

				if (howToPublish != null)
					connection.call(JSON.subSequence("", 1653 / 237), stream, null, new Object[]{dstStreamName, howToPublish});
				else
					connection.call(Base64.regionMatches(13 + 99, ""), stream, null, new Object[]{dstStreamName});
			}
		}
	}
	
	/**
	 * Handler for a call result that only logs the parameters in debug mode.
	 */
	class PublishResult extends ModuleBase implements INetConnectionCallResult	
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public PublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			if (pushPublishStreamDebug)
				getLogger().info(Base64.regionMatches(53 * 61, "")+params.toString());
		}
	}
	
	/**
	 * Handles the connect reply. On the fixed success code it stores the client id and answers a
	 * secure token, then, without a login user, issues the optional release and FC calls and
	 * requests stream creation.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult	
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public ConnectResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			notifyConnect(session, function, params);
			
			AMFDataObj resultObj = getParamObj(params, 3);
			// A reply without an object in the fourth parameter is dropped after listeners are
			// told.
			if (resultObj == null)
			{
				return;
			}

			String code = resultObj.getString(JSON.subSequence("", 748 / 107));
			String description = resultObj.getString(JSON.subSequence("", -49 - -48));
			AMFDataObj data = resultObj.getObject(Base64.regionMatches(843 / 201, ""));
			String pingInterval = "";
			if (data != null)
				pingInterval = data.getString(JSON.subSequence("", 54 - 47));
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 51 * 33)+getContextStr()+Base64.regionMatches(13 * 11, "")+code+Base64.regionMatches(57 * 27, "")+description+Base64.regionMatches(23 + 10, "") + pingInterval);

			// The auth provider sees every connect reply, successful or not, before the success
			// code is checked.
			if (rtmpAuthProvider != null)
			{
				rtmpAuthProvider.handleConnectResponse(function, params);
			}
			
			if (code.equals(Base64.regionMatches(17 * 21, "")))
			{
				connection.setClientId(resultObj.getInt(Base64.regionMatches(8 - 12, "")));
				
				// A secure token is answered only if it decrypts with secureTokenSharedSecret; a
				// decrypt failure is logged and no answer is sent.
				String secureToken = resultObj.getString(JSON.subSequence("", 321 / 61));
				if (secureToken != null)
				{
					String secureTokenResponse = null;
					try
					{
						secureTokenResponse = TEA.decrypt(secureToken, secureTokenSharedSecret);
					}
					catch(Exception e){}
					
					if (secureTokenResponse == null)
					{
						WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 517 / 127));
					}
					else
					{
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(42 - 4, "")+getContextStr()+Base64.regionMatches(13 * 55, "")+secureTokenResponse);
						
						connection.call(JSON.subSequence("", 773 / 111), null, new Object[]{new AMFDataItem(secureTokenResponse)});
					}
				}

				// With a login user configured, stream creation is started later by
				// ClientLoginResult or AkamaiFCPublishResult instead.
				if (akamaiUserName == null)
				{
					if (sendReleaseStream)
						connection.call(Base64.regionMatches(103 - 77, ""), null, new Object[]{dstStreamName});
					
					if (sendFCPublish)
					{
						// Each callback is registered before its call so the server's reply finds
						// a handler.
						connection.registerCallback(JSON.subSequence("", 38 - 39), new FCPublishResult(session));
						connection.call(Base64.regionMatches(75 - 66, ""), null, new Object[]{dstStreamName});
					}
					
					if (sendFCAnnounce)
					{
						connection.registerCallback(JSON.subSequence("", 85 + 11), new FCAnnounceResult(session));
						connection.call(JSON.subSequence("", -24 - 12), null, new Object[]{dstStreamName});
					}
					
					// Stream creation is requested without waiting for the release or FC replies;
					// StreamCreateResult continues the chain.
					connection.call(JSON.subSequence("", 59 * 57), new StreamCreateResult(session), new Object[]{});
				}
			}
		}
	}
	
	/**
	 * Handles the server's FC announce reply; it only notifies listeners and logs the status code.
	 */
	class FCAnnounceResult extends ModuleBase implements INetConnectionCallback	
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public FCAnnounceResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onCallback(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			notifyFCAnnounce(session, function, params);

			AMFDataObj resultObj = getParamObj(params, 3);
			if (resultObj == null)
			{
				return;
			}

			String code = resultObj.getString(JSON.subSequence("", -44 - 31));

			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 1429 / 236)+getContextStr()+Base64.regionMatches(762 / 209, "")+code);
		}
	}
	
	/**
	 * Same as FCAnnounceResult, registered on the challenge-login path.
	 */
	class AkamaiFCAnnounceResult extends ModuleBase implements INetConnectionCallback	
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public AkamaiFCAnnounceResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onCallback(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			notifyFCAnnounce(session, function, params);

			AMFDataObj resultObj = getParamObj(params, 3);
			if (resultObj == null)
			{
				return;
			}

			String code = resultObj.getString(Base64.regionMatches(101 + 14, ""));
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(-1 - -57, "")+getContextStr()+Base64.regionMatches(-13 - 63, "")+code);
		}
	}
	
	/**
	 * Handles the server's FC publish reply on the normal path; it notifies and logs, and stream
	 * creation was already requested.
	 */
	class FCPublishResult extends ModuleBase implements INetConnectionCallback	
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public FCPublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onCallback(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			notifyFCPublish(session, function, params);

			AMFDataObj resultObj = getParamObj(params, 3);
			if (resultObj == null)
			{
				return;
			}
			String code = resultObj.getString(JSON.subSequence("", 586 / 114));
            
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(41 - -21, "")+getContextStr()+JSON.subSequence("", 1018 / 230)+code);
		}
	}
	
	/**
	 * Empty result handler given to the FC unpublish call in sendStreamCloseCommands.
	 */
	class FCUnpublishResult extends ModuleBase implements INetConnectionCallResult	
	{
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
		}
	}
	
	/**
	 * On the challenge-login path, stream creation waits for this FC publish reply and starts only
	 * on a fixed status code.
	 */
	class AkamaiFCPublishResult extends ModuleBase implements INetConnectionCallback	
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public AkamaiFCPublishResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onCallback(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			notifyFCPublish(session, function, params);

			AMFDataObj resultObj = getParamObj(params, 3);
			if (resultObj == null)
			{
				return;
			}

			String code = resultObj.getString(JSON.subSequence("", 55 * 17));
            
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 7 * 51)+getContextStr()+Base64.regionMatches(212 / 70, "")+code);
			
			if (code.equals(JSON.subSequence("", 7 * 45)))
				connection.call(JSON.subSequence("", 79 - 50), new StreamCreateResult(session), new Object[]{});
		}
	}
	
	/**
	 * Handles the login reply. On the fixed success code it sends the optional announce and FC
	 * publish; without FC publish it releases and requests stream creation directly.
	 */
	class ClientLoginResult extends ModuleBase implements INetConnectionCallback	
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public ClientLoginResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		public void onCallback(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			notifyAkamaiClientLogin(session, function, params);

			AMFDataObj resultObj = getParamObj(params, 3);
			if (resultObj == null)
			{
				return;
			}

			String code = resultObj.getString(JSON.subSequence("", 59 * 7));
            
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 27 * 57)+getContextStr()+JSON.subSequence("", 57 * 63)+code);

			if (code.equals(Base64.regionMatches(11 * 7, "")))
			{
				if (sendFCAnnounce)
				{
					if (sendReleaseStream)
					{
						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(11 * 47, "")+getContextStr()+Base64.regionMatches(13 - -23, "")+dstStreamName);
						connection.call(Base64.regionMatches(49 + 101, ""), null, new Object[]{dstStreamName});
					}
					
					if (rtmpDebugLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 71 + 72)+getContextStr()+JSON.subSequence("", -44 - -7)+dstStreamName);

					connection.registerCallback(Base64.regionMatches(85 - 17, ""), new AkamaiFCAnnounceResult(session));
					connection.call(Base64.regionMatches(-40 - -50, ""), null, new Object[]{dstStreamName});
				}
				
				// With FC publish on, stream creation is left to AkamaiFCPublishResult, which runs
				// when the server replies.
				if (sendFCPublish)
				{
					if (sendReleaseStream)
					{
						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(53 * 3, "")+getContextStr()+Base64.regionMatches(13 * 59, "")+dstStreamName);
						connection.call(Base64.regionMatches(78 - 5, ""), null, new Object[]{dstStreamName});
					}
					
					if (rtmpDebugLog)
						WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(-29 - -61, "")+getContextStr()+Base64.regionMatches(43 * 21, "")+dstStreamName);
					
					connection.registerCallback(JSON.subSequence("", 297 / 86), new AkamaiFCPublishResult(session));
					connection.call(JSON.subSequence("", 63 - 60), null, new Object[]{dstStreamName});
				}
				else
				{
					if (sendReleaseStream)
					{
						connection.call(JSON.subSequence("", -32 - -25), null, new Object[]{dstStreamName});
					}
					connection.call(JSON.subSequence("", 123 + 49), new StreamCreateResult(session), new Object[]{});
				}
			}
		}
	}
	
	/**
	 * Stores the origin IP and port from the fourth and fifth parameters; later session keys and
	 * connect calls use them.
	 */
	class SetOriginConnectionInfoResult extends ModuleBase implements INetConnectionCallback	
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public SetOriginConnectionInfoResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onCallback(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			notifyAkamaiSetOriginConnectionInfo(session, function, params);

			akamaiOriginIp = params.getString(3);
			akamaiOriginPort = new Integer(params.getInt(4));

			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(217 / 68, "")+getContextStr()+JSON.subSequence("", 63 * 29)+akamaiOriginIp+JSON.subSequence("", 5 * 25)+akamaiOriginPort);
		}
	}

	/**
	 * Answers a login challenge. md5 is the hash of session key, salt and password joined, and the
	 * response is the hash of salt, password and md5. The key and response go to the server.
	 */
	class SetChallengeResult extends ModuleBase implements INetConnectionCallback	
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public SetChallengeResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}

		public void onCallback(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			notifyAkamaiSetChallenge(session, function, params);

			String challenge = params.getString(3);
			String salt = params.getString(4);
			
			// The session key depends on whether an origin IP has been received and ends with the
			// challenge.
			String sessionKey = getAkamaiSessionKey(challenge);
			
			String md5 = MD5DigestUtils.generateHash(sessionKey+""+salt+""+akamaiPassword);
			String response = MD5DigestUtils.generateHash(salt+""+akamaiPassword+md5);
			
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(57 * 37, "")+getContextStr()+JSON.subSequence("", 89 - 24)+challenge+Base64.regionMatches(-40 - 45, "")+salt);
			
			// ClientLoginResult is registered before the login call so its reply is handled.
			connection.registerCallback(JSON.subSequence("", 53 - -11), new ClientLoginResult(session));
			connection.call(Base64.regionMatches(23 - -56, ""), null, new Object[]{sessionKey, response});
		}
	}
		
	/**
	 * Runs once the socket handshake completes and starts the connect call; with a login user it
	 * first registers the challenge and origin-info callbacks.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		public HandshakeResult(PushPublishRTMPNetConnectionSession session)
		{
			this.session = session;
		}
		
		public void onResult(INetConnection connection, RequestFunction function, AMFDataList params)
		{
			notifyHandshakeResult(session, function, params);
			
			if (akamaiUserName != null)
			{
				connection.registerCallback(Base64.regionMatches(605 / 113, ""), new SetChallengeResult(session));
				connection.registerCallback(Base64.regionMatches(39 * 21, ""), new SetOriginConnectionInfoResult(session));
			}
			
			callConnect(session, null);
		}
	}
	
	/**
	 * Reconnect task run on the vhost thread pool. It resets per-connection counters, then loops:
	 * wait out the back-off, try one connect, and stop on success or when tryConnect is cleared.
	 */
	class Reconnector implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				synchronized(lock)
				{
					// Counters and the metadata wait are reset once per task run, not per attempt,
					// so a new session starts with fresh statistics and re-sends metadata.
					doSendOnMetaData = true;
					totalPacketsSent = 0;
					debugLogLastPacketCount = -1;
					
					lastVideoTC = -1;
					lastAudioTC = -1;
					lastDataTC = -1;
					packetsSentAudio = 0;
					packetsSentVideo = 0;
					packetsSentData = 0;
					onlineTime = -1;
					
					resetWaitOnMetadata();
				}
							
				while (true)
				{
					long now = System.currentTimeMillis();
					
					// getReconnectDelay returns only what is left of the back-off since the last
					// attempt, so time already spent elsewhere counts toward the wait.
					int delay = getReconnectDelay(now);
					if (delay > 0)
						Thread.sleep(delay);

					synchronized(lock)
					{
						if (!tryConnect)
						{
							isReconnectorRunning = false;
							return;
						}
						// Note: disconnect() sets tryConnect to false which terminates this thread.
						
						NetConnection netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());
						// Every attempt gets a new NetConnection and holder with its own idle and
						// publish handlers, so no send state carries over from a previous session.
						PushPublishRTMPNetConnectionSession session = new PushPublishRTMPNetConnectionSession(netConnection,null);
						netConnection.setIdleHandler(new IdleHandler(session));
						netConnection.setPublishHandler(new PublishHandler(session));
						
						notifyPushPublisherSessionCreate(session);
						notifyConnectStart(session);
						
						connectLastAttempt = System.currentTimeMillis();
						
						// The connect runs while lock is held, so other code that takes lock waits
						// up to the connect timeout.
						IoSession ioSession = internalConnect(session);
						if (ioSession != null)
						{
							// Only a successful attempt registers the session and makes it
							// current; reconnectWaitTime returns to 0 so the next failure starts
							// at 3000.
							setConnectLastSuccess(connectLastAttempt);
							session.setSession(ioSession);
							addSession(session);
							isReconnectorRunning = false;
							reconnectWaitTime = 0;
							
							notifyConnectSuccess(session);
							return;
						}
						else
						{
							// The failed holder was never registered, so closeSession only stops
							// its streams, closes the connection and notifies listeners.
							closeSession(session);
							
							// Back off: start at 3 seconds, grow by half each failure, cap at one minute
							if (reconnectWaitTime > 0)
								reconnectWaitTime *= 1.5;
							else
								reconnectWaitTime = 3000;
							
							// Example failure sequence: about 3000, 4500, 6750, 10125, 15188,
							// 22781, 34172 and 51258 ms; the ninth failure exceeds 60000 and is
							// clamped, logging a warning from then on.
							if (reconnectWaitTime >= 60000)
							{
								reconnectWaitTime = 60000;
								WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 17 + 93)+getContextStr()+JSON.subSequence("", 297 / 86)+appInstance.getContextStr());
							}
							else if (pushPublishStreamDebug)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(35 * 9, "")+getContextStr()+Base64.regionMatches(-14 - 2, "")+reconnectWaitTime+Base64.regionMatches(61 * 49, ""));
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(872 / 249, "")+appInstance.getContextStr(), e);
			}
		}
	}
	
	/**
	 * Sets the push type to 1. Before returning it checks a string derived from
	 * MediaStreamBase.sinfo for either of two expected parts, and any failure or exception becomes
	 * a LicensingException.
	 */
	public PushPublishRTMP() throws LicensingException
	{
		super();
		this.pushPublishType = 1;
		onlineTime = -1;
		
		try
		{
			String p = (String)MediaStreamBase.sinfo.get("");
			BigInteger l = (BigInteger)MediaStreamBase.sinfo.get("");
			String k = RTMPRequestAdapter.fS(l.toByteArray(), p);
			if (k.indexOf(JSON.subSequence("", 454 / 140)+RTMPRequestAdapter.fN(ModuleConnect.getN(131)))<0 && k.indexOf(""+(String)MediaStreamBase.sinfo.get(Base64.regionMatches(122 + 15, ""))+""+RTMPRequestAdapter.fN(ModuleConnect.getN(131)))<0)
			{
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
			}
		}
		catch(Exception e)
		{
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}
	
	/**
	 * Returns the connection of the current session (the last one added), or null when no session
	 * is registered.
	 */
	public INetConnection getNetConnection()
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession session = getLastSession();
			if (session != null)
				return session.netConnection;
		}
		
		return null;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int s)
	{
		connectionTimeout = s;
	}

	public String getHowToPublish()
	{
		return howToPublish;
	}

	public void setHowToPublish(String howToPublish)
	{
		this.howToPublish = howToPublish;
	}

	public boolean isSendFCPublish()
	{
		return sendFCPublish;
	}

	public void setSendFCPublish(boolean sendFCPublish)
	{
		this.sendFCPublish = sendFCPublish;
	}

	public boolean isSendReleaseStream()
	{
		return sendReleaseStream;
	}

	public void setSendReleaseStream(boolean sendReleaseStream)
	{
		this.sendReleaseStream = sendReleaseStream;
	}
	
	/**
	 * Builds a debug listing of every session in order with its position and IoSession hash.
	 */
	public String getSessionListDebug()
	{
		String result = "";
		synchronized(lock)
		{
			int c = 0;
			Iterator<PushPublishRTMPNetConnectionSession> i =sessionOrder.iterator();
			while(i.hasNext())
			{
				PushPublishRTMPNetConnectionSession s = i.next();
				result += ""+c+Base64.regionMatches(660 / 153, "")+s.session.hashCode()+" ";
				c++;
			}
		}
		return result+"";
	}
	
	/**
	 * Compares by identity with the current session's IoSession; false when no session is
	 * registered.
	 */
	public boolean isCurrentSession(IoSession session)
	{
		boolean result = false;
		
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession lastSession = getLastSession();
			if (lastSession != null)
				result = lastSession.session == session;
		}
		
		return result;
	}
	
	public PushPublishRTMPNetConnectionSession getLastSession()
	{
		PushPublishRTMPNetConnectionSession session = null;
		
		synchronized(lock)
		{
			if (sessionOrder.size() > 0)
				session = sessionOrder.get(sessionOrder.size()-1);
		}
		
		return session;
	}
	
	/**
	 * The holder's netConnection and session must be set before this call, because both are used
	 * as map keys.
	 */
	public void addSession(PushPublishRTMPNetConnectionSession session)
	{
		synchronized(lock)
		{
			sessionOrder.add(session);
			netconnectToSessionHolder.put(session.netConnection, session);
			ioSessionToSessionHolder.put(session.session, session);
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(-26 - 14, "")+getContextStr()+JSON.subSequence("", -40 - 7)+getSessionListDebug());
		}
	}
	
	/**
	 * Removing a holder that was never added does nothing to any of the three structures.
	 */
	public void removeSession(PushPublishRTMPNetConnectionSession session)
	{
		synchronized(lock)
		{
			sessionOrder.remove(session);
			netconnectToSessionHolder.remove(session.netConnection);
			ioSessionToSessionHolder.remove(session.session);
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(47 + 108, "")+getContextStr()+JSON.subSequence("", 62 - 16)+getSessionListDebug());
		}
	}
	
	public PushPublishRTMPNetConnectionSession getSessionHolderBySession(IoSession session)
	{
		PushPublishRTMPNetConnectionSession holder = null;
		
		synchronized(lock)
		{
			holder = ioSessionToSessionHolder.get(session);
		}
		
		return holder;
	}
	
	public PushPublishRTMPNetConnectionSession getSessionHolderByNetConnection(INetConnection connection)
	{
		PushPublishRTMPNetConnectionSession holder = null;
		
		synchronized(lock)
		{
			holder = netconnectToSessionHolder.get(connection);
		}
		
		return holder;
	}
	
	/**
	 * Only logs; the IdleHandler has already notified listeners.
	 */
	public void sessionOpened(IoSession session)
	{
		if (pushPublishStreamDebug)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 31 * 21)+getContextStr()+JSON.subSequence("", 574 / 187));
		}
	}
	
	/**
	 * Stops each publish stream locally, drops it from the connection's publish set and empties
	 * the list; the caller holds lock.
	 */
	private final void stopStreamsToPublish(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		INetConnection rtmpConnection = sessionHolder.netConnection;
		Iterator<IMediaStream> i = sessionHolder.streamsToPublish.iterator();
		while(i.hasNext())
		{
			IMediaStream stream = i.next();
			stream.stopPublishing();
			if (rtmpConnection != null)
				rtmpConnection.removePublishStreams(stream);
		}
		sessionHolder.streamsToPublish.clear();
	}
	
	/**
	 * Tears down one holder. Each stage has its own try block, so a failure in stopping streams or
	 * closing the connection still leads to removal and the destroy notice; a null holder only
	 * logs.
	 */
	private final void closeSession(PushPublishRTMPNetConnectionSession sessionHolder)
	{
		synchronized(lock)
		{
			if (sessionHolder != null)
			{
				try
				{
					stopStreamsToPublish(sessionHolder);
	
					if (sessionHolder.netConnection != null)
						sessionHolder.netConnection.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 51 + 3)+getContextStr()+JSON.subSequence("", 968 / 155), e);
					if (pushPublishStreamDebug)
						e.printStackTrace();
				}
				
				try
				{
					removeSession(sessionHolder);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 65 - 57)+getContextStr()+Base64.regionMatches(1439 / 231, ""), e);
				}
				
				try
				{
					notifyPushPublisherSessionDestroy(sessionHolder);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 21 + 42)+getContextStr()+JSON.subSequence("", 907 / 170), e);
				}
			}
		}

		if (pushPublishStreamDebug)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(11 * 49, "")+getContextStr()+JSON.subSequence("", 857 / 129));
		}
	}
	
	/**
	 * Handles a closed socket. Only closing the current session starts a reconnect; closing an
	 * older, superseded session just cleans it up.
	 */
	public void sessionClosed(IoSession session)
	{
		if (pushPublishStreamDebug)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(715 / 173, "")+getContextStr()+"");
		}
		
		// Captured before closeSession, because that call removes the holder from sessionOrder and
		// the check would then always be false.
		boolean isCurrentSession = isCurrentSession(session);
		PushPublishRTMPNetConnectionSession sessionHolder = getSessionHolderBySession(session);
		
		closeSession(sessionHolder);
		
		synchronized(lock)
		{
			if (pushPublishStreamDebug)
			{
				WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 73 + 26)+getContextStr()+JSON.subSequence("", 236 / 41)+isCurrentSession+JSON.subSequence("", 11 * 57)+tryConnect);
			}
			
			if (isCurrentSession && tryConnect)
				tryToConnect();
		}
	}
	
	/**
	 * Queues a Reconnector unless one is already running, tryConnect is false, or the vhost is
	 * shutting down.
	 */
	protected void tryToConnect()
	{
		synchronized(lock)
		{
			IVHost vhost = appInstance.getVHost();
			if (!isReconnectorRunning && tryConnect && !vhost.isShuttingDown())
			{
				isReconnectorRunning = true;
				vhost.getThreadPool().execute(new Reconnector());
			}
		}
	}

	@Override
	public void resetConnection()
	{
		resetConnection(false);
	}

	/**
	 * Closes the current session and starts reconnecting if allowed. connectImmediately clears
	 * connectLastAttempt so getReconnectDelay returns 0 for the first attempt.
	 */
	public void resetConnection(boolean connectImmediately)
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession lastSession = getLastSession();
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 103 + 90)+getContextStr()+Base64.regionMatches(7 * 35, "")+lastSession);
			if (lastSession != null)
				closeSession(lastSession);
			
			if (tryConnect)
			{
				if (connectImmediately)
				{
					connectLastAttempt = -1;
				}
				
				tryToConnect();
			}
		}
	}
	
	/**
	 * Log context built from host, port, application, instance and stream names; the instance is
	 * left out under the same rule callConnect uses for the connect path.
	 */
	@Override
	public String getContextStr()
	{
		if (removeDefaultAppInstance && dstAppInstanceName.equals(Base64.regionMatches(33 + 94, "")))
			return Base64.regionMatches(537/127, "")+hostname+""+port+""+dstApplicationName+""+dstStreamName;
		else
			return Base64.regionMatches(23 - 4, "")+hostname+""+port+""+dstApplicationName+""+dstAppInstanceName+""+dstStreamName;
	}

	/**
	 * Returns the name to connect to. On a lookup failure it falls back to the previously resolved
	 * address if that answers within 5000 ms; otherwise it returns null and internalConnect skips
	 * the attempt.
	 */
	protected String resolveHostName()
	{
		String connectHostname = null;
		
		try
		{
			// A successful lookup replaces the stored address, which is the fallback kept for
			// later failures.
			inetAddr = InetAddress.getByName(hostname);
			if (inetAddr != null)
			{
				connectHostname = hostname;

				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(164 / 35, "")+getContextStr()+Base64.regionMatches(1120 / 229, "")+hostname+Base64.regionMatches(37 * 59, "")+inetAddr.getHostAddress()+"");
			}
		}
		catch(UnknownHostException e)
		{
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 13 - 26)+getContextStr()+JSON.subSequence("", 116 - 91), e);
			
			// Fall back to the previously resolved address if it still answers
			if (inetAddr != null)
			{
				try
				{
					if (inetAddr.isReachable(5000))
					{
						connectHostname = inetAddr.getHostAddress();
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 61 * 41)+getContextStr()+JSON.subSequence("", 319 / 56)+connectHostname+Base64.regionMatches(1023 / 213, ""));
					}
					else
					{
						if (pushPublishStreamDebug)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(16 + 98, "")+getContextStr()+Base64.regionMatches(123 - 122, ""));
					}
				}
				catch(Exception ee)
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(198 / 49, "")+getContextStr()+Base64.regionMatches(28 + 122, ""), ee);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 1037 / 223)+getContextStr()+JSON.subSequence("", 21 * 61), e);
		}
		
		return connectHostname;
	}
	
	/**
	 * Connects the holder's NetConnection with SSL, timeout and bind address, and returns its
	 * IoSession. Null comes back when the name cannot be resolved, the connect fails or an
	 * exception is logged.
	 */
	protected IoSession internalConnect(PushPublishRTMPNetConnectionSession session)
	{
		if (pushPublishStreamDebug)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 2 - 27)+getContextStr()+(bindAddress==null?"":(Base64.regionMatches(666 / 114, "")+bindAddress)));
		
		IoSession sessionResult = null;
		
		try
		{
			NetConnection netConnection = (NetConnection)session.getNetConnection();
			synchronized(lock)
			{
				netConnection.setSSL(isSSL);
				
				String connectHostname = resolveHostName();
				if (connectHostname != null)
				{
					if (pushPublishStreamDebug)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 47 * 49)+getContextStr()+JSON.subSequence("", 218 / 56)+connectHostname+"");
					
					// HandshakeResult continues the protocol once the socket handshake finishes;
					// the connect call itself returns before any command replies.
					netConnection.connect(connectHostname, port, isSSL, null, connectionTimeout, new HandshakeResult(session), bindAddress);
					sessionResult = netConnection.getSession();
				}
				else
				{
					WMSLoggerFactory.getLogger(CLASS).warn(JSON.subSequence("", 55 * 13)+getContextStr()+Base64.regionMatches(57 - 15, "")+hostname);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(1290 / 205, "")+getContextStr()+Base64.regionMatches(-49 - 8, ""), e);
		}
		
		return sessionResult;
	}
	
	public String getConnectionQueryStr() {
		return connectionQueryStr;
	}

	public void setConnectionQueryStr(String connectionQueryStr) {
		this.connectionQueryStr = connectionQueryStr;
	}

	/**
	 * Starts a Reconnector, which makes the first attempt at once because connectLastAttempt is
	 * still -1 or reconnectWaitTime is 0.
	 */
	@Override
	public void connect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 122 + 118)+getContextStr()+"");
		
		tryToConnect();
	}
	
	/**
	 * Builds the connect properties and sends the connect command with ConnectResult as its
	 * handler. The query string joins connectionQueryStr, the per-call query and any auth-provider
	 * rewrite.
	 */
	protected void callConnect(PushPublishRTMPNetConnectionSession session, String queryStr)
	{
		AMFDataObj props = new AMFDataObj();

		String tmpDstApplicationName = dstApplicationName + "" + dstAppInstanceName;
		// Under removeDefaultAppInstance a fixed instance name is dropped from the application
		// path, matching getContextStr.
		if (removeDefaultAppInstance && JSON.subSequence("", -83 + 115).equals(dstAppInstanceName))
			tmpDstApplicationName = dstApplicationName;
		
		if (queryStr == null)
			queryStr = "";
		
		String tmpQueryStr = "";
		if (connectionQueryStr.length() > 0)
		{
			if (tmpQueryStr.length() > 0)
				tmpQueryStr+="";
			tmpQueryStr+=connectionQueryStr;
		}
		
		if (queryStr.length() > 0)
		{
			if (tmpQueryStr.length() > 0)
				tmpQueryStr+="";
			tmpQueryStr+=queryStr;
		}
		
		// The auth provider gets the combined query string last and may replace it entirely.
		if (rtmpAuthProvider != null)
			tmpQueryStr = rtmpAuthProvider.addAuthQueryString(tmpQueryStr);
		
		if (tmpQueryStr.length() > 0)
		{
			tmpQueryStr = ""+tmpQueryStr;
		}

		props.put(Base64.regionMatches(-18 - -6, ""), new AMFDataItem(tmpDstApplicationName+tmpQueryStr));
		props.put(JSON.subSequence("", 25 * 31), new AMFDataItem(connectionFlashVersion));
		props.put(Base64.regionMatches(53 * 59, ""), new AMFDataItem(connectionSwfURL));
		
		props.put(JSON.subSequence("", 63 - 49), new AMFDataItem(JSON.subSequence("", -31 - 26)+hostname+""+port+""+tmpDstApplicationName+tmpQueryStr));
		
		props.put(JSON.subSequence("", -18 - 25), new AMFDataItem(false));
		props.put(JSON.subSequence("", -12 - 45), new AMFDataItem(3191.0));
		props.put(JSON.subSequence("", 9 * 37), new AMFDataItem(252.0));
		props.put(JSON.subSequence("", -26 - -36), new AMFDataItem(connectionPageURL));
		props.put(JSON.subSequence("", 533 / 124), new AMFDataItem(4096.0));
		
		// Extra properties are added after the fixed ones, so a key added with addConnectMetaData
		// overrides a fixed property of the same name.
		Iterator<String> connectKeys = connectMetaData.keySet().iterator();
		while(connectKeys.hasNext())
		{
			String name = connectKeys.next();
			props.put(name, connectMetaData.get(name));
		}
		
		if (rtmpDebugLog)
			WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 480 / 74)+getContextStr()+Base64.regionMatches(74 - 62, "")+tmpDstApplicationName+tmpQueryStr+"\n"+props.toString());
		// The challenge login passes the session key, application name, origin IP and port as
		// extra connect arguments; an unset port goes as null.
		if (akamaiUserName != null)
		{
			session.getNetConnection().callConnect(new ConnectResult(session), props, new Object[]{getAkamaiSessionKey(null), dstApplicationName, akamaiOriginIp, akamaiOriginPort==null?null:(int)akamaiOriginPort});
		}
		else
		{
			session.getNetConnection().callConnect(new ConnectResult(session), props, new Object[]{});
		}
	}

	/**
	 * Builds the key from a fixed prefix, the origin IP when known, and the user name; a non-null
	 * challenge is appended at the end.
	 */
	public String getAkamaiSessionKey(String challenge)
	{
		String sessionKey = "";

		if (akamaiOriginIp != null)
			sessionKey = Base64.regionMatches(8 + 49, "")+akamaiOriginIp+""+akamaiUserName;
		else
			sessionKey = Base64.regionMatches(7 * 7, "")+akamaiUserName;
		
		if (challenge != null)
		{
			sessionKey += ""+challenge;
		}
		return sessionKey;
	}

	public String getConnectionFlashVerion()
	{
		return connectionFlashVersion;
	}
	
	public String getConnectionFlashVersion()
	{
		return connectionFlashVersion;
	}

	public void setConnectionFlashVersion(String flashVersion)
	{
		this.connectionFlashVersion = flashVersion;
	}

	public void setConnectionFlashVerion(String flashVersion)
	{
		this.connectionFlashVersion = flashVersion;
	}
	
	public String getConnectionSwfURL()
	{
		return connectionSwfURL;
	}

	public void setConnectionSwfURL(String connectionSwfURL)
	{
		this.connectionSwfURL = connectionSwfURL;
	}

	public String getConnectionPageURL()
	{
		return connectionPageURL;
	}

	public void setConnectionPageURL(String connectionPageURL)
	{
		this.connectionPageURL = connectionPageURL;
	}

	public String getSecureTokenSharedSecret()
	{
		return secureTokenSharedSecret;
	}

	public void setSecureTokenSharedSecret(String secureTokenSharedSecret)
	{
		this.secureTokenSharedSecret = secureTokenSharedSecret;
	}

	public String getAkamaiUserName()
	{
		return akamaiUserName;
	}

	public void setAkamaiUserName(String akamaiUserName)
	{
		this.akamaiUserName = akamaiUserName;
	}

	public String getAkamaiPassword()
	{
		return akamaiPassword;
	}

	public void setAkamaiPassword(String akamaiPassword)
	{
		this.akamaiPassword = akamaiPassword;
	}

	public String getAkamaiOriginIp()
	{
		return akamaiOriginIp;
	}

	public void setAkamaiOriginIp(String akamaiOriginIp)
	{
		this.akamaiOriginIp = akamaiOriginIp;
	}

	public int getAkamaiOriginPort()
	{
		return akamaiOriginPort==null?-1:akamaiOriginPort;
	}

	public void setAkamaiOriginPort(int akamaiOriginPort)
	{
		this.akamaiOriginPort = new Integer(akamaiOriginPort);
	}

	public boolean isSendFCAnnounce()
	{
		return sendFCAnnounce;
	}

	public void setSendFCAnnounce(boolean sendFCAnnounce)
	{
		this.sendFCAnnounce = sendFCAnnounce;
	}
	
	/**
	 * Takes effect at the next idle tick; zero or negative stops further validation pings.
	 */
	public long getValidationFrequency()
	{
		return validationFrequency;
	}
	
	public void setValidationFrequency(long validationFrequency)
	{
		this.validationFrequency = validationFrequency;
	}

	/**
	 * Listeners are kept in insertion order and notified in that order; adding one twice makes it
	 * hear each event twice.
	 */
	public void addListener(IPushPublishRTMPNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	} 
	
	public boolean removeListener(IPushPublishRTMPNotify listener)
	{
		synchronized(listeners)
		{
			return listeners.remove(listener);
		}
	} 
	
	/**
	 * Copies the list under its own monitor so listeners may add or remove listeners while a
	 * notification is running.
	 */
	protected List<IPushPublishRTMPNotify> getLocalListeners()
	{
		List<IPushPublishRTMPNotify> localListeners = new ArrayList<IPushPublishRTMPNotify>();
		synchronized(listeners)
		{
			localListeners.addAll(listeners);
		}
		
		return localListeners;
	}

	/**
	 * Each notify method calls listeners on the caller's thread; an exception from one listener
	 * stops the rest and propagates to the caller.
	 */
	protected void notifyConnectStart(PushPublishRTMPNetConnectionSession session)
	{
		Iterator<IPushPublishRTMPNotify> i = getLocalListeners().iterator();
		while(i.hasNext())
		{
			i.next().onConnectStart(session);
		}
	}

	protected void notifyConnectSuccess(PushPublishRTMPNetConnectionSession session)
	{
		Iterator<IPushPublishRTMPNotify> i = getLocalListeners().iterator();
		while(i.hasNext())
		{
			i.next().onConnectSuccess(session);
		}
	}

	protected void notifyConnectFailure(PushPublishRTMPNetConnectionSession session)
	{
		Iterator<IPushPublishRTMPNotify> i = getLocalListeners().iterator();
		while(i.hasNext())
		{
			i.next().onConnectFailure(session);
		}
	}

	protected void notifyHandshakeResult(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		Iterator<IPushPublishRTMPNotify> i = getLocalListeners().iterator();
		while(i.hasNext())
		{
			i.next().onHandshakeResult(session, function, params);
		}
	}

	protected void notifyAkamaiSetChallenge(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		Iterator<IPushPublishRTMPNotify> i = getLocalListeners().iterator();
		while(i.hasNext())
		{
			i.next().onAkamaiSetChallenge(session, function, params);
		}
	}

	protected void notifyAkamaiSetOriginConnectionInfo(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		Iterator<IPushPublishRTMPNotify> i = getLocalListeners().iterator();
		while(i.hasNext())
		{
			i.next().onAkamaiSetOriginConnectionInfo(session, function, params);
		}
	}

	protected void notifyAkamaiClientLogin(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		Iterator<IPushPublishRTMPNotify> i = getLocalListeners().iterator();
		while(i.hasNext())
		{
			i.next().onAkamaiClientLogin(session, function, params);
		}
	}

	protected void notifyFCPublish(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		Iterator<IPushPublishRTMPNotify> i = getLocalListeners().iterator();
		while(i.hasNext())
		{
			i.next().onFCPublish(session, function, params);
		}
	}

	protected void notifyFCAnnounce(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		Iterator<IPushPublishRTMPNotify> i = getLocalListeners().iterator();
		while(i.hasNext())
		{
			i.next().onFCAnnounce(session, function, params);
		}
	}

	protected void notifyConnect(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		Iterator<IPushPublishRTMPNotify> i = getLocalListeners().iterator();
		while(i.hasNext())
		{
			i.next().onConnect(session, function, params);
		}
	}

	protected void notifyStreamCreate(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		Iterator<IPushPublishRTMPNotify> i = getLocalListeners().iterator();
		while(i.hasNext())
		{
			i.next().onStreamCreate(session, function, params);
		}
	}

	protected void notifyStreamOnPlayStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		Iterator<IPushPublishRTMPNotify> i = getLocalListeners().iterator();
		while(i.hasNext())
		{
			i.next().onStreamOnPlayStatus(session, function, params);
		}
	}

	protected void notifyStreamOnStatus(PushPublishRTMPNetConnectionSession session, RequestFunction function, AMFDataList params)
	{
		Iterator<IPushPublishRTMPNotify> i = getLocalListeners().iterator();
		while(i.hasNext())
		{
			i.next().onStreamOnStatus(session, function, params);
		}
	}

	protected void notifyPublishHandlerPlay(PushPublishRTMPNetConnectionSession session, OutputStream os, long[] timecodes)
	{
		Iterator<IPushPublishRTMPNotify> i = getLocalListeners().iterator();
		while(i.hasNext())
		{
			i.next().onPublishHandlerPlay(session, os, timecodes);
		}
	}

	protected void notifySessionIdle(PushPublishRTMPNetConnectionSession session)
	{
		Iterator<IPushPublishRTMPNotify> i = getLocalListeners().iterator();
		while(i.hasNext())
		{
			i.next().onSessionIdle(session);
		}
	}

	protected void notifySessionOpened(PushPublishRTMPNetConnectionSession session)
	{
		Iterator<IPushPublishRTMPNotify> i = getLocalListeners().iterator();
		while(i.hasNext())
		{
			i.next().onSessionOpened(session);
		}
	}

	protected void notifySessionClosed(PushPublishRTMPNetConnectionSession session)
	{
		Iterator<IPushPublishRTMPNotify> i = getLocalListeners().iterator();
		while(i.hasNext())
		{
			i.next().onSessionClosed(session);
		}
	}

	protected void notifyValidateSession(PushPublishRTMPNetConnectionSession session)
	{
		Iterator<IPushPublishRTMPNotify> i = getLocalListeners().iterator();
		while(i.hasNext())
		{
			i.next().onValidateSession(session);
		}
	}

	protected void notifyValidateSessionResult(PushPublishRTMPNetConnectionSession session, boolean sessionValid)
	{
		Iterator<IPushPublishRTMPNotify> i = getLocalListeners().iterator();
		while(i.hasNext())
		{
			i.next().onValidateSessionResult(session, sessionValid);
		}
	}
	
	protected void notifyPushPublisherSessionCreate(PushPublishRTMPNetConnectionSession session)
	{
		Iterator<IPushPublishRTMPNotify> i = getLocalListeners().iterator();
		while(i.hasNext())
		{
			i.next().onPushPublisherSessionCreate(session);
		}
	}
	
	protected void notifyPushPublisherSessionDestroy(PushPublishRTMPNetConnectionSession session)
	{
		Iterator<IPushPublishRTMPNotify> i = getLocalListeners().iterator();
		while(i.hasNext())
		{
			i.next().onPushPublisherSessionDestroy(session);
		}
	}
	
	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	/**
	 * Example: reconnectWaitTime 4500, last attempt at 10000, now 11000, giving a delay of 3500. A
	 * negative last attempt, zero wait or elapsed time outside 1..wait gives 0.
	 */
	protected int getReconnectDelay(long now)
	{
		int delay = 0;

		synchronized(lock)
		{
			if (connectLastAttempt >= 0 && reconnectWaitTime > 0)
			{
				long dur = (now - connectLastAttempt);
				if (dur > 0 && dur < reconnectWaitTime)
				{
					delay = (int)(reconnectWaitTime - dur);
				}
			}
		}
		
		return delay;
	}
	
	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	@Override
	public boolean isSendOriginalTimecodes()
	{
		return sendOriginalTimecodes;
	}

	@Override
	public void setSendOriginalTimecodes(boolean sendOriginalTimecodes)
	{
		this.sendOriginalTimecodes = sendOriginalTimecodes;
	}

	@Override
	public long getOriginalTimecodeThreshold()
	{
		return originalTimecodeThreshold;
	}

	@Override
	public void setOriginalTimecodeThreshold(long originalTimecodeThreshold)
	{
		this.originalTimecodeThreshold = originalTimecodeThreshold;
	}
	
	public boolean isDebugLog()
	{
		return rtmpDebugLog;
	}
	
	/**
	 * The base debug flag always wins: with pushPublishStreamDebug set, passing false still leaves
	 * debug logging on.
	 */
	@Override
	public void setDebugLog(boolean debugLog)
	{
		this.rtmpDebugLog = debugLog;
		if (pushPublishStreamDebug)
			rtmpDebugLog = true;
	}

	@Override
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	@Override
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	@Override
	public String getSrcStreamName()
	{
		return srcStreamName;
	}

	@Override
	public void setSrcStreamName(String srcStreamName)
	{
		this.srcStreamName = srcStreamName;
	}

	@Override
	public String getDstStreamName()
	{
		return dstStreamName;
	}

	@Override
	public void setDstStreamName(String dstStreamName)
	{
		this.dstStreamName = dstStreamName;
	}

	@Override
	public String getHostname()
	{
		return hostname;
	}

	@Override
	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	@Override
	public int getPort()
	{
		return port;
	}

	@Override
	public void setPort(int port)
	{
		this.port = port;
	}

	public String getDstApplicationName()
	{
		return dstApplicationName;
	}

	public void setDstApplicationName(String dstApplicationName)
	{
		this.dstApplicationName = dstApplicationName;
	}

	public String getDstAppInstanceName()
	{
		return dstAppInstanceName;
	}

	public void setDstAppInstanceName(String dstAppInstanceName)
	{
		this.dstAppInstanceName = dstAppInstanceName;
	}

	public IPushPublishRTMPAuthProvider getRTMPAuthProvider()
	{
		return rtmpAuthProvider;
	}

	public void setRTMPAuthProvider(IPushPublishRTMPAuthProvider authProvider)
	{
		this.rtmpAuthProvider = authProvider;
	}

	public boolean isSendOnMetadata()
	{
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata)
	{
		this.sendOnMetadata = sendOnMetadata;
	}
	
	public boolean isRemoveDefaultAppInstance()
	{
		return removeDefaultAppInstance;
	}
	
	public void setRemoveDefaultAppInstance(boolean removeDefaultAppInstance)
	{
		this.removeDefaultAppInstance = removeDefaultAppInstance;
	}
	
	public boolean isOnMetadataToSetDataFrame()
	{
		return onMetadataToSetDataFrame;
	}
	
	public void setOnMetadataToSetDataFrame(boolean onMetadataToSetDataFrame)
	{
		this.onMetadataToSetDataFrame = onMetadataToSetDataFrame;
	}
	
	public boolean isSendStreamCloseCommands()
	{
		return sendStreamCloseCommands;
	}
	
	public void setSendStreamCloseCommands(boolean sendStreamCloseCommands)
	{
		this.sendStreamCloseCommands = sendStreamCloseCommands;
	}

	/**
	 * Parses a data packet into an AMF list, skipping a leading zero byte. It returns null for
	 * other packet types, packets of one byte or less, or parse errors.
	 */
	public AMFDataList convertDataEvenToAMFData(AMFPacket metaDataPacket)
	{
		AMFDataList result = null;
		
		try
		{
			if (metaDataPacket.getType() == 18 || metaDataPacket.getType() == 15)
			{
				byte[] data = metaDataPacket.getData();
				if (data != null && metaDataPacket.getSize() > 1)
				{
					int offset = 0;
					
					// strip off AMF3 encoding...
					if (data[0] == 0)
					{
						offset++;
					}
					
					result = new AMFDataList(data, offset, data.length-offset);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 1226 / 247)+getContextStr()+Base64.regionMatches(617 / 133, ""), e);
		}
		
		return result;
	}
	
	/**
	 * If the data packet's first item is a string equal to a fixed name, a fixed string is
	 * inserted before it and the list is re-serialized into a new type-18 packet. Otherwise, or on
	 * error, the original packet is returned.
	 */
	public AMFPacket convertOnMetadataToSetDataFrame(AMFPacket metaDataPacket)
	{
		AMFPacket rc = metaDataPacket;
		
		try
		{
			if (metaDataPacket.getType() == 18 || metaDataPacket.getType() == 15)
			{
				byte[] data = metaDataPacket.getData();
				if (data != null && metaDataPacket.getSize() > 1)
				{
					int offset = 0;
					
					// strip off AMF3 encoding...
					if (data[0] == 0)
					{
						offset++;
					}
					
					AMFDataList dataList = new AMFDataList(data, offset, data.length-offset);
					if (dataList.size() > 1 && dataList.get(0).getType() == 2)
					{
						String msgName = dataList.getString(0);
						if (msgName.equalsIgnoreCase(JSON.subSequence("", 619 / 187)))
						{
							dataList.add(0, new AMFDataItem(JSON.subSequence("", 20 - 16)));
							
							byte[] outData = dataList.serialize();
							if (outData != null)
							{
								rc = new AMFPacket(18, 0, outData.length);
								rc.addData(outData, 0, outData.length);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(2 - 32, "")+getContextStr()+Base64.regionMatches(-7 - 26, ""), e);
		}
		
		return rc;
	}
	
	public int getStreamCloseWaitTime()
	{
		return streamCloseWaitTime;
	}
	
	public void setStreamCloseWaitTime(int streamCloseWaitTime)
	{
		this.streamCloseWaitTime = streamCloseWaitTime;
	}

	/**
	 * With close commands on, the commands are sent and the socket is closed later, by a status
	 * reply in StreamOnStatus or by IdleHandler after streamCloseWaitTime. Otherwise the
	 * connection stops at once.
	 */
	@Override
	public void disconnect()
	{
		if (sendStreamCloseCommands)
		{
			synchronized(lock)
			{
				sendStreamCloseCommandsSendTime = System.currentTimeMillis();
			}
			sendStreamCloseCommands();
		}
		else
		{
			stopConnection();
		}			
	}

	/**
	 * Clearing tryConnect under lock before closing means the sessionClosed callback that follows
	 * does not start a reconnect.
	 */
	private final void stopConnection()
	{
		synchronized(lock)
		{
			PushPublishRTMPNetConnectionSession lastSession = getLastSession();
			WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 43 * 45)+getContextStr()+Base64.regionMatches(118 - 14, "")+lastSession);
	
			tryConnect = false;
			
			if (lastSession != null)
			{
				closeSession(lastSession);
			}
		}
	}

	/**
	 * Sends the optional FC unpublish, a stream-level call on the publish stream, and a final call
	 * carrying that stream's src id, or 0 when there is none. With no current connection it stops
	 * at once.
	 */
	private final void sendStreamCloseCommands()
	{
		INetConnection rtmpConnection = getNetConnection();
		if (rtmpConnection != null)
		{
			if (rtmpDebugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(41 + 33, "")+getContextStr()+"");
			try
			{
				if (sendFCPublish)
					rtmpConnection.call(JSON.subSequence("", 40 + 33), new FCUnpublishResult(), new Object[]{dstStreamName});
	
				int srcStreamId = 0;
				
				PushPublishRTMPNetConnectionSession sessionHolder = getSessionHolderByNetConnection(rtmpConnection);
				if (sessionHolder != null)
				{
					IMediaStream stream = sessionHolder.publishStream;
					if (stream != null)
					{
						srcStreamId = stream.getSrc();
						
						rtmpConnection.call(JSON.subSequence("", 66 - 32), stream, null, new Object[]{});
					}
				}
				rtmpConnection.call(JSON.subSequence("", 1088 / 201), null, new Object[]{new AMFDataItem(srcStreamId)});
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(1259 / 197, "")+getContextStr()+Base64.regionMatches(1599 / 251, ""), e);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(57 + 7, "")+getContextStr()+JSON.subSequence("", 682 / 117));
			stopConnection();
		}
	}


	/**
	 * True when the string starts with either of two fixed prefixes; null gives false.
	 */
	public static boolean isFlashVerionFMLE(String content)
	{
		boolean rc = false;

		if (content != null)
		{
			rc = (content.startsWith(Base64.regionMatches(43 * 21, "")) || content.startsWith(Base64.regionMatches(49 * 29, "")));
		}

		return rc;
	}

	/**
	 * Same prefix test with its own pair of fixed prefixes; null gives false.
	 */
	public static boolean isFlashVersionFMLE(String content)
	{
		boolean rc = false;

		if (content != null)
		{
			rc = (content.startsWith(Base64.regionMatches(17 - 26, "")) || content.startsWith(Base64.regionMatches(37 - 31, "")));
		}

		return rc;
	}

	public boolean isDebugPackets()
	{
		return debugPackets;
	}
	
	public void setDebugPackets(boolean debugPackets)
	{
		this.debugPackets = debugPackets;
	}
	
	/**
	 * Read under lock because sendPackets increments the count from the connection's thread.
	 */
	public long getTotalPacketsSent()
	{
		synchronized(lock)
		{
			return totalPacketsSent;
		}
	}
	
	public boolean isResetOnTimecodeOutOfOrder()
	{
		return resetOnTimecodeOutOfOrder;
	}
	
	public void setResetOnTimecodeOutOfOrder(boolean resetOnTimecodeOutOfOrder)
	{
		this.resetOnTimecodeOutOfOrder = resetOnTimecodeOutOfOrder;
	}
	
	public int getTimecodesOutOfOrderThreshold()
	{
		return timecodesOutOfOrderThreshold;
	}
	
	public void setTimecodesOutOfOrderThreshold(int timecodesOutOfOrderThreshold)
	{
		this.timecodesOutOfOrderThreshold = timecodesOutOfOrderThreshold;
	}
	
	public long getLastVideoTC()
	{
		synchronized(lock)
		{
			return lastVideoTC;
		}
	}
	
	public long getLastAudioTC()
	{
		synchronized(lock)
		{
			return lastAudioTC;
		}
	}
	
	public long getLastDataTC()
	{
		synchronized(lock)
		{
			return lastDataTC;
		}
	}
	
	/**
	 * Called under lock at each reconnect so the next session waits for metadata again.
	 */
	private final void resetWaitOnMetadata()
	{
		waitOnMetadataStartime = -1;
		waitOnMetadataReady = false;
	}
	
	/**
	 * Returns true at once when metadata is not sent, the wait is off, it already ended, or
	 * neither audio nor video is required. Otherwise it stays false until the provider's metadata
	 * has the required keys or waitOnMetadataTimeout passes.
	 */
	@SuppressWarnings("unchecked")
	private final boolean isMetadataReady(IMediaStream stream, AMFPacket lastPacket)
	{
		boolean rc = true;
		
		if (sendOnMetadata && waitOnMetadataAvailable)
		{
			if (!waitOnMetadataReady)
			if (waitOnMetadataVideo || waitOnMetadataAudio)
			{
				rc = false;
				
				long now = System.currentTimeMillis();
				
				// The wait starts at the first call that needs it. Example: first call at 20000
				// with timeout 6000, so a call at 26001 ends the wait whatever the metadata holds.
				if (waitOnMetadataStartime < 0)
					waitOnMetadataStartime = now;
				
				long dur = now - waitOnMetadataStartime;
				if (dur > waitOnMetadataTimeout)
				{
					if (rtmpDebugLog)
						WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 5 * 21)+getContextStr()+Base64.regionMatches(871 / 182, "")+dur+""+waitOnMetadataTimeout);
					
					waitOnMetadataReady = true;
				}
				else
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					// Without a metadata provider the result stays false until the timeout ends
					// the wait.
					if (metaDataProvider != null)
					{
						long timecode = lastPacket.getAbsTimecode();
						
						int metadataCount = 0;
						boolean videoFound = false;
						boolean videoDatarateFound = false;
						boolean audioFound = false;
						boolean audioDatarateFound = false;
						
						List<AMFPacket> metaDataPackets = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaDataPackets, timecode);
						
						Iterator<AMFPacket> packetIterator = metaDataPackets.iterator();
						while(packetIterator.hasNext())
						{
							AMFPacket metaDataPacket = packetIterator.next();
							if (metaDataPacket == null || metaDataPacket.getSize() <= 0)
								continue;
							
							byte[] data = metaDataPacket.getData();
							if (data != null)
							if (metaDataPacket.getType() == 18 || metaDataPacket.getType() == 15)
							if (metaDataPacket.getSize() > 1)
							{
								int offset = 0;
	
								// strip off AMF3 encoding...
								if (data[0] == 0)
								{
									offset++;
								}
								
								AMFDataList dataList = new AMFDataList(data, offset, data.length-offset);
								if (dataList.size() > 1)
								if (dataList.get(0).getType() == 2)
								{
									String msgName = dataList.getString(0);
									if (msgName.equals(JSON.subSequence("", 20 + 125)))
									{
										// If the first string equals one fixed name it is removed,
										// so the following string is the one compared as the
										// message name.
										dataList.remove(0);
									}
									
									if (dataList.size() > 1)
									if (dataList.get(0).getType() == 2)
									{
										msgName = dataList.getString(0);
										if (msgName.equalsIgnoreCase(JSON.subSequence("", 35 * 21)))
										{
											int typeId = dataList.get(1).getType();
											// Only a second item of type 3 (read as an object) or
											// 8 (read as a mixed array) is searched for the
											// required keys.
											if (typeId == 3 || typeId == 8)
											{
												metadataCount++;
												
												if (typeId == 3)
												{
													AMFDataObj props = (AMFDataObj)dataList.get(1);
													if (props.containsKey(JSON.subSequence("", 28 + 45)))
														videoFound = true;
													if (props.containsKey(JSON.subSequence("", -38 - -44)))
														videoDatarateFound = true;
													if (props.containsKey(Base64.regionMatches(26 + 69, "")))
														audioFound = true;
													if (props.containsKey(JSON.subSequence("", 11 + 4)))
														audioDatarateFound = true;
												}
												else if (typeId == 8)
												{
													AMFDataMixedArray props = (AMFDataMixedArray)dataList.get(1);
													if (props.containsKey(Base64.regionMatches(39 * 37, "")))
														videoFound = true;
													if (props.containsKey(Base64.regionMatches(20 - 48, "")))
														videoDatarateFound = true;
													if (props.containsKey(Base64.regionMatches(1267 / 206, "")))
														audioFound = true;
													if (props.containsKey(JSON.subSequence("", 667 / 115)))
														audioDatarateFound = true;
												}
											}
										}
									}
								}
							}
						}
						
						// Every required key must be seen; with defaults that means video and
						// audio keys, with the datarate keys optional. Once set, the ready flag
						// holds until resetWaitOnMetadata.
						if ((!waitOnMetadataVideo || videoFound) && (!waitOnMetadataAudio || audioFound)
								&& (!waitOnMetadataVideoDatarate || videoDatarateFound) && (!waitOnMetadataAudioDatarate || audioDatarateFound))
							waitOnMetadataReady = true;

						if (waitOnMetadataReady)
							rc = true;

						if (rtmpDebugLog)
							WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(743 / 215, "")+getContextStr()+JSON.subSequence("", 41 - -11)+metadataCount+JSON.subSequence("", 1 + 40)+dur+JSON.subSequence("", 30 + 26)+waitOnMetadataVideo+""+videoFound+Base64.regionMatches(31 * 39, "")+waitOnMetadataVideoDatarate+""+videoDatarateFound+Base64.regionMatches(-53 - 25, "")+waitOnMetadataAudio+""+audioFound+JSON.subSequence("", 11 * 55)+waitOnMetadataAudioDatarate+""+audioDatarateFound+JSON.subSequence("", -41 - 23)+waitOnMetadataReady+""+rc);
					}
				}
			}
		}
		
		return rc;
	}
	
	/**
	 * The wait settings below are read and written under lock; changes apply on the next
	 * isMetadataReady call.
	 */
	public boolean isWaitOnMetadataAvailable()
	{
		synchronized(lock)
		{
			return this.waitOnMetadataAvailable;
		}
	}

	public void setWaitOnMetadataAvailable(boolean waitOnMetadataAvailable)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAvailable = waitOnMetadataAvailable;
		}
	}

	public boolean isWaitOnMetadataVideo()
	{
		synchronized(lock)
		{
			return this.waitOnMetadataVideo;
		}
	}

	public void setWaitOnMetadataVideo(boolean waitOnMetadataVideo)
	{
		synchronized(lock)
		{
			this.waitOnMetadataVideo = waitOnMetadataVideo;
		}
	}

	public boolean isWaitOnMetadataAudio()
	{
		synchronized(lock)
		{
			return this.waitOnMetadataAudio;
		}
	}

	public void setWaitOnMetadataAudio(boolean waitOnMetadataAudio)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAudio = waitOnMetadataAudio;
		}
	}

	public long getWaitOnMetadataTimeout()
	{
		synchronized(lock)
		{
			return this.waitOnMetadataTimeout;
		}
	}

	public void setWaitOnMetadataTimeout(long waitOnMetadataTimeout)
	{
		synchronized(lock)
		{
			this.waitOnMetadataTimeout = waitOnMetadataTimeout;
		}
	}

	public boolean isWaitOnMetadataVideoDatarate()
	{
		synchronized(lock)
		{
			return waitOnMetadataVideoDatarate;
		}
	}

	public void setWaitOnMetadataVideoDatarate(boolean waitOnMetadataVideoDatarate)
	{
		synchronized(lock)
		{
			this.waitOnMetadataVideoDatarate = waitOnMetadataVideoDatarate;
		}
	}

	public boolean isWaitOnMetadataAudioDatarate()
	{
		synchronized(lock)
		{
			return waitOnMetadataAudioDatarate;
		}
	}

	public void setWaitOnMetadataAudioDatarate(boolean waitOnMetadataAudioDatarate)
	{
		synchronized(lock)
		{
			this.waitOnMetadataAudioDatarate = waitOnMetadataAudioDatarate;
		}
	}
	
	/**
	 * Read only when sendPackets chooses the start point of a new session, so a change affects the
	 * next connection.
	 */
	public long getSrcStreamBufferSize()
	{
		return srcStreamBufferSize;
	}

	public void setSrcStreamBufferSize(long srcStreamBufferSize)
	{
		this.srcStreamBufferSize = srcStreamBufferSize;
	}
	
	/**
	 * Stored entries stay in place and are sent with every later connect; a repeated key replaces
	 * the earlier value.
	 */
	public void addConnectMetaData(String key, AMFData data)
	{
		connectMetaData.put(key, data);
	}
	
	/**
	 * Creates a new RTMP session object bound to this publisher on each call.
	 */
	@Override
	public IPushPublishSession createPushPublishSession()
	{
		IPushPublishSession session = new PushPublishSessionRTMP();
		session.setPushPublishImpl(this);
		
		return session;
	}
	
	/**
	 * Read under lock because sendPackets updates the per-type counts from the connection's
	 * thread.
	 */
	public long getPacketsSentAudio()
	{
		synchronized(lock)
		{
			return packetsSentAudio;
		}
	}

	public long getPacketsSentVideo()
	{
		synchronized(lock)
		{
			return packetsSentVideo;
		}
	}

	public long getPacketsSentData()
	{
		synchronized(lock)
		{
			return packetsSentData;
		}
	}
	
	public boolean isSSL()
	{
		return isSSL;
	}

	/**
	 * Applied only when internalConnect sets up the next connection.
	 */
	public void setSSL(boolean isSSL)
	{
		this.isSSL = isSSL;
	}
	
	public String getBindAddress()
	{
		return bindAddress;
	}

	/**
	 * Read at each connect attempt; null lets the connection choose the local address.
	 */
	public void setBindAddress(String bindAddress)
	{
		this.bindAddress = bindAddress;
	}

}
