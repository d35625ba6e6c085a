/*
 * Receives a live published stream chunk by chunk, rebuilds whole audio, video and data packets,
 * and publishes them to players as a list of ready packets. Each completed packet gets its
 * timecode shifted and a delta computed. Codec configuration packets are indexed by timecode. The
 * packet is then queued, either directly or through a sorter, and checkFlush moves queued packets
 * into a new play list that trim bounds by age and count. Every completed packet also goes to
 * packetizer, transcoder and DVR runners; these are created lazily, and their events are held back
 * while the stream has no name. Flushes can wake players and RTSP sessions through a pooled notify
 * task.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * The published list, the last key frame and the metadata are held in atomic references and
 * replaced as whole objects. This class never edits a list after publishing it, so a caller
 * holding one from getPlayPackets keeps a stable snapshot while later flushes build new lists.
 */
public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver
{
	/**
	 * Sorting is off unless the stream properties turn it on. When on, completed packets go to a
	 * LiveReceiverPacketSorter instead of the pending list, and this buffer size is passed to it
	 * on each flush together with the wall clock time.
	 */
	public final static boolean DEFAULT_SORTPACKETS = false;
	public final static int DEFAULT_SORTBUFFERSIZE = 250;

	/**
	 * Holds reference points for timecode logging, one set per packet kind. For the first 30
	 * packets of a kind, the wall clock time and timecode are recorded. After that, each packet is
	 * logged with how far its timecode has moved against the wall clock since the last recorded
	 * reference. lastFlushTC gives the wall clock gap between flushes.
	 */
	private class PacketTimecodeDebug
	{
		long videoSysTime = -1;
		long videoTC = -1;
		int videoCount = 0;
		long audioSysTime = -1;
		long audioTC = -1;
		int audioCount = 0;
		long dataSysTime = -1;
		long dataTC = -1;
		int dataCount = 0;
		long lastFlushTC = -1;
	}
	
	/**
	 * Holds one runner event that was held back. flushDelayed dispatches on type: 1 is metadata
	 * with its timecode and setBase flag, 2 a media or data packet, 3 a timecode reset, 4 a close
	 * and 5 a shutdown. Only the fields a type needs are filled; the rest keep -1, null or false.
	 */
	private class PacketizerDelayHolder
	{
		private int type = -1;
		private AMFPacket packet = null;
		private long timecode = -1;
		private boolean flag = false;
		
		private PacketizerDelayHolder(int type)
		{
			this.type = type;
		}
		
		private PacketizerDelayHolder(int type, AMFPacket packet)
		{
			this.type = type;
			this.packet = packet;
		}

		private PacketizerDelayHolder(int type, AMFPacket packet, long timecode, boolean flag)
		{
			this.type = type;
			this.packet = packet;
			this.timecode = timecode;
			this.flag = flag;
		}
	}
	
	private IMediaStream stream = null;

	/**
	 * Completed packets wait here for the next flush when sorting is off, in arrival order, with
	 * seq set from packetCount. flushPackets moves them all to the play list and clears this list.
	 */
	private List pendingPackets = new ArrayList();
	/**
	 * The newest key frame among the pending packets. At flush it becomes the published last key
	 * frame.
	 */
	private AMFPacket pendingKeyFrame = null;

	/**
	 * Packets under assembly, one per kind. Each is created by the matching ensure method on the
	 * first chunk and filled by addData. It is set back to null once complete, or when a start
	 * method discards it.
	 */
	private AMFPacket videoPacket = null;
	private AMFPacket audioPacket = null;
	private AMFPacket dataPacket = null;
	
	/**
	 * Counts every counted packet of all three kinds together. Without sorting it becomes each
	 * packet's seq, and the maxTimecode update rule compares against it.
	 */
	private long packetCount = 0;

	/**
	 * Sequence numbers for packets released by the sorter, assigned in the order the sorter
	 * returns them.
	 */
	private long sequence = 0;

	/**
	 * Window, in milliseconds of absolute timecode, kept in the play list. trim drops packets
	 * older than the newest packet minus this value.
	 */
	private int maximumLiveLatency = 8000;
	
	/**
	 * Cap used by trim's stricter pass: the list may hold at most this rate times
	 * maximumLiveLatency in seconds, which is 1600 packets with the defaults. Zero or less turns
	 * the cap off.
	 */
	private int maximumPacketsPerSecond = 200;
	
	/**
	 * Source id given to each new AMFPacket. The two delays are added, in milliseconds, to every
	 * audio or video timecode before any other use, so a configured offset shifts config indexing,
	 * deltas and flush decisions alike.
	 */
	private int src = 0;
	private int audioDelay = 0;
	private int videoDelay = 0;
	
	/**
	 * Timecode of the last counted packet of each kind, after the delay; -1 until one arrives. The
	 * delta stored with each packet is its timecode minus this value.
	 */
	private long lastReceivedAudioTC = -1;
	private long lastReceivedVideoTC = -1;
	private long lastReceivedDataTC = -1;
	
	/**
	 * Copied from the lastFlush fields whenever getPlayPackets is called, marking what has been
	 * handed out.
	 */
	private long lastSentAudioTC = -1;
	private long lastSentVideoTC = -1;
	private long lastSentDataTC = -1;

	/**
	 * The lastReceived values captured at each flush, so they describe the newest packets in the
	 * last published list.
	 */
	private long lastFlushAudioTC = -1;
	private long lastFlushVideoTC = -1;
	private long lastFlushDataTC = -1;

	private ThreadPool threadPool = null;
	private boolean notifyEnabled = false;
	private boolean sortPackets = DEFAULT_SORTPACKETS;	
	private int sortBufferSize = DEFAULT_SORTBUFFERSIZE;	
	private LiveReceiverPacketSorter packetSorter = null;

	/**
	 * Minimum advance, in milliseconds of stream timecode or of wall clock, between two flushes
	 * triggered by audio or video packets.
	 */
	private int flushThreshold = 50;
	/**
	 * lastTimecode is the highest audio or video timecode seen. lastFlushTC and
	 * lastFlushRTTimecode are the stream and wall clock values at the last threshold flush, and
	 * lastRTTime is the wall clock at the last check. All start at -1, which checkFlush reads as
	 * not yet set.
	 */
	private long lastTimecode = -1;
	private long lastFlushTC = -1;
	private long lastRTTime = -1;
	private long lastFlushRTTimecode = -1;

	private boolean debugEnabled = false;
	/**
	 * Stream and wall clock values at the first flush after a reset. Later flushes measure drift
	 * from them.
	 */
	private long baseLastTimecode = -1;
	private long flushTimecodeBase = -1;
	private long lastFlushTime = -1;
	
	private long lastDebugTime = -1;
	private boolean debugTimecodes = false;

	/**
	 * Drift in milliseconds, computed at each flush: wall clock time elapsed since the first flush
	 * minus stream time elapsed over the same span.
	 */
	private long timecodeOffset = 0;
	
	/**
	 * Number of trims in a row that removed nothing by age. At three, trim runs its stricter pass
	 * and resets the count.
	 */
	private int stallCount = 0;
	private boolean trimmed = false;

	/**
	 * The tracked highest timecode, and the packetCount at which it was last set. See the rule
	 * applied when a packet is counted.
	 */
	private AtomicLong maxTimecode = new AtomicLong(-1);
	private AtomicLong maxTimecodeCount = new AtomicLong(-1);
	
	/**
	 * The published list that players read; it is swapped for a new list on each flush.
	 * stoppedPackets is replaced with an empty list on close.
	 */
	private AtomicReference<List> playPackets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<List> stoppedPackets = new AtomicReference<List>(new ArrayList());
	private AtomicReference<AMFPacket> lastKeyFramePacket = new AtomicReference<AMFPacket>(null);
	private AtomicReference<AMFPacket> metadataPacket = new AtomicReference<AMFPacket>(null);

	/**
	 * skipVideoTC is set between a skip-on and a skip-off video marker; while it is set, video
	 * packets are not counted or queued. endSkipVideoTC records that the off marker has arrived.
	 */
	private boolean skipVideoTC = false;
	private boolean endSkipVideoTC = false;

	/**
	 * Codec config packets keyed by timecode, kept in order so a lookup can find the one in effect
	 * at a given time. A null value records that a codec without config took over at that time.
	 * The map is also the lock for its count and for the codec id. The pending flags make codec
	 * info for config-less codecs be reported only once per reset.
	 */
	private SortedMap<Long, AMFPacket>audioCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int audioCodecConfigCount = 0;
	private boolean audioCodecConfigPending = true;
	private boolean videoCodecInfoPending = true;
	private AtomicReference<AMFPacket> audioCodecConfigPacket = new AtomicReference<AMFPacket>(null);
	private SortedMap<Long, AMFPacket>videoCodecConfigs = new TreeMap<Long, AMFPacket>();
	private int videoCodecConfigCount = 0;
	private AtomicReference<AMFPacket> videoCodecConfigPacket = new AtomicReference<AMFPacket>(null);

	private LiveStreamPacketizerRunner packetizerRunner = null;
	private LiveStreamTranscoderRunner transcoderRunner = null;
	private LiveStreamDvrRunner dvrRunner = null;
	
	/**
	 * Each runner kind is built at most once, on the first event that reaches the runners.
	 * delayedHolders collects events while the stream has no name yet. delayingCalls becomes false
	 * after the first event that is not held, and is never set back to true.
	 */
	private boolean needPacketizers = true;
	private boolean needDvrs = true;
	private boolean needTranscoders = true;
	private List<PacketizerDelayHolder> delayedHolders = new ArrayList<PacketizerDelayHolder>();
	private boolean delayingCalls = true;
	
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	private boolean logAbsTimecode = false;
	
	private ThreadedNotify threadedNotify = null;

	/**
	 * Optional repairs to H.264 and H.265 video packets, read from the stream properties.
	 * nalFixParam is passed to the NAL length repair.
	 */
	private boolean fixFrameType = false;
	private boolean fixNalLengths = false;
	private int nalFixParam = 3;
	private boolean insertConfigNals = false;

	private LicenseHolder licenseHolder = null;
	/**
	 * True until the first chunk of any kind claims the single license check. The claim is made
	 * under licenseLock, so only one caller performs it. flushLock serializes flush decisions and
	 * the flushes themselves.
	 */
	private boolean licenseChecked = true;
	private Object licenseLock = new Object();
	private Object flushLock = new Object();
	
	private PacketTimecodeDebug timecodeDebug = null;
	private String debugStreamName = null;
	
	/**
	 * keepStreamMetadata keeps the data packet that carried a marked metadata message.
	 * replaceMetadataBuffer makes the forwarded data packet carry the merged metadata instead of
	 * the original bytes.
	 */
	private boolean keepStreamMetadata = false;
	private boolean replaceMetadataBuffer = false;
	private boolean logDataPackets = false;

	/**
	 * Extra data waiting to be attached to the next packet created of each kind; each map is
	 * cleared once attached.
	 */
	private Map<String, IAMFPacketExtraData> audioExtraData = null;
	private Map<String, IAMFPacketExtraData> videoExtraData = null;
	private Map<String, IAMFPacketExtraData> dataExtraData = null;
	
	private boolean logNalUnits = false;
	
	/**
	 * A pooled task that wakes every player of this stream. scheduleNotify adds a token to
	 * notifyQueue and submits the task only when processingCompleted says no run is active. run
	 * removes one token per pass and wakes all players, so flushes during a pass each cause
	 * another pass. processingCompleted is set to true under the queue lock in the same step that
	 * finds the queue empty, so a token added afterwards always starts a new run.
	 */
	class ThreadedNotify implements Runnable
	{
		private IMediaStream stream = null;
		private IApplicationInstance appInstance = null;
		public List notifyQueue = new ArrayList();
		public boolean processingCompleted = true;
		
		ThreadedNotify(IMediaStream stream)
		{
			this.stream = stream;
			appInstance = this.stream.getStreams().getAppInstance();
		}
		
		@Override
		public void run()
		{
			while(true)
			{
				synchronized(notifyQueue)
				{
					if(notifyQueue.size() == 0)
					{
						processingCompleted = true;
						break;
					}
					notifyQueue.remove(0);
				}

				// Each client playing a stream of the same name gets a doIdle call. This runs
				// outside the queue lock, so scheduleNotify is not blocked while clients are
				// woken.
				List playStreams = appInstance.getPlayStreamsByName(stream.getName());
				if (playStreams != null)
				{
					Iterator<IMediaStream> ps = playStreams.iterator();
					while (ps.hasNext())
					{
						IMediaStream playStream = ps.next();
						Client client = (Client) playStream.getClient();
						client.doIdle();
					}
				}

				// RTSP sessions are woken only when they are in play mode and their stream name
				// equals this stream's name; all others are skipped.
				List rtpSessions = appInstance.getRTPSessions();

				if (rtpSessions.size() > 0)
				{
					String streamName = stream.getName();
					Iterator<RTPSession> sessionKeys = rtpSessions.iterator();
					while (sessionKeys.hasNext())
					{
						RTPSession rtpSession = sessionKeys.next();

						RTPStream rtspStream = rtpSession.getRTSPStream();

						if (rtspStream == null || !rtspStream.isModePlay())
							continue;

						String pstreamName = rtspStream.getStreamName();
						if (pstreamName == null || !pstreamName.equals(streamName))
							continue;
						rtpSession.doIdle();
					}
				}
			}
		}
		
	}	
	/**
	 * Builds the transcoders named in the stream's transcoder list. An id is used only if it is
	 * non-empty after trimming, the application's transcoder control approves it for this stream,
	 * the vhost defines it and transcoding is available. Each created transcoder goes through a
	 * license step and is registered with the server. It is then stored on the stream and in the
	 * map given to a new LiveStreamTranscoderRunner. With no transcoder stored, transcoderRunner
	 * stays null and every runner call skips it.
	 */
	private final void createTranscoders()
	{
		IVHost vhost = null;
		int transcoderCount = 0;
		Map<String,ILiveStreamTranscoder> tempTranscoders = new HashMap<String,ILiveStreamTranscoder>();
		String liveStreamTranscoders = stream.getLiveStreamTranscoderList();
		if(liveStreamTranscoders != null && liveStreamTranscoders.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if(appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				
				vhost = appInstance.getVHost();
				LiveStreamTranscoderList availableTranscoders = vhost.getLiveStreamTranscoderList();
				liveStreamTranscoders = liveStreamTranscoders.replace("", "").replace("", "");
				String transcoderArray[] = liveStreamTranscoders.split(Base64.regionMatches(1276 / 204, ""));
				for(int i=0;i<transcoderArray.length;i++)
				{
					String transcoderId = transcoderArray[i].trim();
					if(transcoderId.length() > 0)
					{
						if(appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transcoderId, stream))
						{
							LiveStreamTranscoderItem liveStreamTranscoderItem = availableTranscoders.getLiveStreamTranscoderDef(transcoderId);
							if(liveStreamTranscoderItem != null)
							{
								if(LiveStreamTranscoder.isTranscoderAvailable())
								{
									ILiveStreamTranscoder liveStreamTranscoder = LiveStreamTranscoderFactory.createInstance(stream, liveStreamTranscoderItem,1);
									if(liveStreamTranscoder != null)
									{
										LicenseHolder lch = liveStreamTranscoder.getLicenseHolder();
										// check license
										if(lch != null)
										{
											// Stays false unless the template loaded and the
											// application license counter validated the
											// connection. An exception anywhere in the check also
											// leaves it false.
											boolean licenseAccepted = false;

											if(liveStreamTranscoder.isTemplateLoaded())
											{
												try
												{
													int licenseType = 1;
		
													BigInteger tempFlag = (BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", -49 + 67));
													BigInteger serverIpFlag = (BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", -32 - -53));
													byte[] serverIpInfo = tempFlag.toByteArray();
													byte[] serverIpInfo2 = serverIpFlag.toByteArray();
													byte[] serverIpInfo3 = new byte[ModuleConnect.lc.length];
													byte[] serverIpInfo4 = new byte[ModuleConnect.lc.length];
													System.arraycopy(ModuleConnect.lc, 0, serverIpInfo3, 0, ModuleConnect.lc.length);
													System.arraycopy(ModuleConnect.lc, 0, serverIpInfo4, 0, ModuleConnect.lc.length);
													for(int i3 = 0; i3 < serverIpInfo4.length; i3++)
													{
														serverIpInfo4[i3] ^= serverIpInfo[((11+i3)%serverIpInfo.length)];
													}
		
													Server server = Server.getInstance();
													LicenseCounter licenseCounter = server.getLicenseCounter(licenseType);
													LicenseCounter appLicenseCounter = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
													boolean licenseValid;
													// Validation and the matching accept or reject run
													// inside one block synchronized on the server's
													// counter for this license type.
													synchronized(licenseCounter)
													{
														licenseValid = appLicenseCounter.validateNewConnection(lch,serverIpInfo3);
														if(licenseValid)
														{
															appLicenseCounter.acceptConnection(lch,serverIpInfo4);
															licenseAccepted = true;
														}
														else
															appLicenseCounter.rejectConnection(lch,0,serverIpInfo4);
													}
		
													// The bytes handed to the counter are recomputed and
													// compared. On any difference, an error is logged
													// and the process exits with status 1.
													if(serverIpInfo3 != null)
													{
														byte byteLcCheck[] = new byte[ModuleConnect.lc.length];
														System.arraycopy(ModuleConnect.lc, 0, byteLcCheck, 0, ModuleConnect.lc.length);
														for(int i3 = 0; i3 < ModuleConnect.lc.length; i3++)
														{
															byteLcCheck[i3] ^= (serverIpInfo2[((3+i3)%serverIpInfo2.length)] ^ serverIpInfo[((8+i3)%serverIpInfo.length)] ^ serverIpInfo2[((2+i3)%serverIpInfo2.length)] ^ serverIpInfo[((1+i3)%serverIpInfo.length)]);
															if(byteLcCheck[i3] != serverIpInfo3[i3])
															{
																WMSLoggerFactory.getLogger(LiveReceiver.class).error(JSON.subSequence("", 13 + 33)+serverIpInfo3[i3]+""+byteLcCheck[i3]);	
																System.exit(1);
															}
														}
													}
													if(serverIpInfo4 != null)
													{
														byte byteLcCheck[] = new byte[ModuleConnect.lc.length];
														System.arraycopy(ModuleConnect.lc, 0, byteLcCheck, 0, ModuleConnect.lc.length);
														for(int i3 = 0; i3 < ModuleConnect.lc.length; i3++)
														{
															byte b = byteLcCheck[i3];
															byte r1 = byteLcCheck[i3] ^= serverIpInfo[((11+i3)%serverIpInfo.length)];
															byte r2 = byteLcCheck[i3] ^= serverIpInfo2[((8+i3)%serverIpInfo2.length)];
															if(serverIpInfo4[i3] != byteLcCheck[i3])
															{
																WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(55 * 37, "")+i3+Base64.regionMatches(666 / 152, "")+serverIpInfo4[i3]+JSON.subSequence("", 13 * 63)+byteLcCheck[i3]+JSON.subSequence("", 1366 / 227)+b+""+r1+""+r2+""+JSON.subSequence("", -36 - -60)+serverIpInfo.length+""+serverIpInfo2.length+Base64.regionMatches(31 - 29, "")+serverIpInfo4.length+""+ModuleConnect.lc.length+""+byteLcCheck.length+"");	
																System.exit(1);
															}
														}
													}
		
													if(!licenseValid)
													{
														String msgStr = ModuleConnect.getN(146);
														WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(msgStr).replace(Base64.regionMatches(27 * 15, ""), appInstance.getContextStr()+""+stream.getName()));
													}
												}
												catch(Exception e)
												{
												}
											}
											// failed license test?
											if(!licenseAccepted)
											{
												// A transcoder whose license was not accepted is
												// shut down, and the application is told it was
												// destroyed. Failures in either call are ignored.
												try
												{
													liveStreamTranscoder.shutdown(stream);
													stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
												}
												catch(Exception e)
												{
												}
											}
											// The server registers the transcoder. Exceptions in
											// this step are ignored, and a mismatch in the
											// recomputed bytes ends the process as above.
											try
											{
												BigInteger serverIpFlag = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(-41 - 18, ""));
												BigInteger serverIpFlag2 = (BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", 29 * 45));
												byte[] serverIpInfo5 = serverIpFlag.toByteArray();
												byte[] serverIpInfo6 = serverIpFlag2.toByteArray();
												byte[] serverIpInfo7 = new byte[ModuleConnect.lc.length];
												System.arraycopy(ModuleConnect.lc, 0, serverIpInfo7, 0, ModuleConnect.lc.length);
												for(int i3 = 0; i3 < serverIpInfo7.length; i3++)
												{
													serverIpInfo7[i3] ^= serverIpInfo5[((11+i3)%serverIpInfo5.length)];
												}
												Server server = Server.getInstance();
												server.registerLiveStreamTranscoder(liveStreamTranscoder, serverIpInfo7);
												
												if(serverIpInfo7 != null)
												{
													byte byteLcCheck[] = new byte[ModuleConnect.lc.length];
													System.arraycopy(ModuleConnect.lc, 0, byteLcCheck, 0, ModuleConnect.lc.length);
													for(int i3 = 0; i3 < ModuleConnect.lc.length; i3++)
													{
														byteLcCheck[i3] ^= (serverIpInfo5[((11+i3)%serverIpInfo5.length)] ^ serverIpInfo6[((13+i3)%serverIpInfo6.length)]);
														if(byteLcCheck[i3] != serverIpInfo7[i3])
														{
															WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.regionMatches(1238 / 202, "")+serverIpInfo7[i3]+""+byteLcCheck[i3]);	
															System.exit(1);
														}
													}
												}
											}
											catch(Exception e)
											{
											}
											// The transcoder id is the key both on the stream and
											// in the runner's map.
											stream.putLiveStreamTranscoder(transcoderId, liveStreamTranscoder);
											tempTranscoders.put(transcoderId, liveStreamTranscoder);
											transcoderCount++;
										}
									}	
								}
							}
						}
					}
				}
			}
		}

		if(transcoderCount > 0)
		{
			transcoderRunner = new LiveStreamTranscoderRunner(stream,vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(tempTranscoders);
		}
	}
	
	/**
	 * Works out which packetizers from the stream's list apply, using the same non-empty,
	 * control-approved and vhost-defined tests as for transcoders. Repeater definitions are left
	 * out, as are definitions whose properties set a certain flag to true. Only ids are recorded,
	 * each mapped to null, so the runner receives names rather than packetizer objects.
	 */
	private final void createPacketizers()
	{
		IVHost vhost = null;
		int packetizerCount = 0;
		Map<String,ILiveStreamPacketizer> tempPacketizers = new HashMap<String,ILiveStreamPacketizer>();
		String liveStreamPacketizers = stream.getLiveStreamPacketizerList();
		if(liveStreamPacketizers != null && liveStreamPacketizers.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if(appInstance != null)
			{
				appInstance.getStreams();
				stream.getName();
				
				vhost = appInstance.getVHost();
				LiveStreamPacketizerList availablePacketizers = vhost.getLiveStreamPacketizerList();
				liveStreamPacketizers = liveStreamPacketizers.replace("", "").replace("", "");
				// The list is split on the separator returned by Base64.regionMatches. Each piece
				// is trimmed, and empty pieces, such as those from doubled separators, are
				// ignored.
				String packetizerArray[] = liveStreamPacketizers.split(Base64.regionMatches(1007 / 155, ""));
				for(int i=0;i<packetizerArray.length;i++)
				{
					String packetizerId = packetizerArray[i].trim();
					if(packetizerId.length() > 0)
					{
						if(appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerId, stream))
						{
							LiveStreamPacketizerItem liveStreamPacketizerItem = availablePacketizers.getLiveStreamPacketizerDef(packetizerId);
							if(liveStreamPacketizerItem != null)
							{
								if(!liveStreamPacketizerItem.isRepeater() && !liveStreamPacketizerItem.getProperties().getPropertyBoolean(JSON.subSequence("", 7 * 47), false))
								{
									tempPacketizers.put(packetizerId, null);
									packetizerCount++;
								}
							}
						}
					}
				}
			}
		}

		if(packetizerCount > 0)
		{
			packetizerRunner = new LiveStreamPacketizerRunner(stream,vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(tempPacketizers);
		}
	}
	
	/**
	 * Creates DVR recorders for ids in the stream's list that the application's DVR control
	 * approves and the vhost defines. Each recorder is fetched through the stream group with the
	 * create flag set. It is stored on the stream and passed to a new LiveStreamDvrRunner; a null
	 * result is skipped.
	 */
	private final void createDvrRecorders()
	{
		IVHost vhost = null;
		int recorderCount = 0;
		Map<String,ILiveStreamDvrRecorder> tempRecorders = new HashMap<String,ILiveStreamDvrRecorder>();
		String liveStreamDvrRecorders = stream.getDvrRecorderList();
		if(liveStreamDvrRecorders != null && liveStreamDvrRecorders.length() > 0)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			if(appInstance != null)
			{

				vhost = appInstance.getVHost();
				DvrRecorderList availableRecorders = vhost.getDvrRecorderList();
				liveStreamDvrRecorders = liveStreamDvrRecorders.replace("", "").replace("", "");
				String recorderArray[] = liveStreamDvrRecorders.split(Base64.regionMatches(12 + 9, ""));
				for(int i=0;i<recorderArray.length;i++)
				{
					String recorderId = recorderArray[i].trim();
					if(recorderId.length() > 0)
					{
						if(appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(recorderId, stream))
						{
							if(availableRecorders.getDvrRecorderDef(recorderId) != null)
							{
								ILiveStreamDvrRecorder dvr = stream.getStreams().getDvrRecorder(stream.getName(), recorderId, true);
								if(dvr != null)
								{
									stream.putDvrRecorder(recorderId, dvr);
									tempRecorders.put(recorderId, dvr);
									recorderCount++;
								}
							}
						}
					}
				}
			}
		}

		if(recorderCount > 0)
		{
			dvrRunner = new LiveStreamDvrRunner(stream,vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(tempRecorders);
		}
	}

	/**
	 * Queues one wake-up for players and starts the notify task only if none is running. With
	 * debug logging on, it also logs the play list size and the milliseconds since the previous
	 * call.
	 */
	private final void scheduleNotify()
	{
		boolean doExecute = false;
		synchronized(threadedNotify.notifyQueue)
		{
			// The queued value is only a token: its count decides how many wake-up passes run.
			threadedNotify.notifyQueue.add(null);
			if(threadedNotify.processingCompleted)
			{
				threadedNotify.processingCompleted = false;
				doExecute = true;
			}
		}
		
		if(doExecute)
			threadPool.execute(threadedNotify);
		
		if(debugEnabled)
		{
			long ct = System.currentTimeMillis();
			long et = 0;
			
			if(lastDebugTime != -1)
				et = (long)(ct - lastDebugTime);
			lastDebugTime = ct;
			
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(97 - 14, "") + stream.getContextStr() + JSON.subSequence("", 33 * 45) + 
					playPackets.get().size() + JSON.subSequence("", 93 + 32) + et);
		}
	}
	
	/**
	 * Binds the receiver to its stream, creates the notify task and takes the vhost thread pool.
	 * It then reads tuning values from the stream properties, each falling back to the current
	 * field value. It must run before any data arrives, because every other method uses the
	 * stream, the pool and these settings.
	 */
	@Override
	public void init(IMediaStream stream)
	{
		this.stream = stream;	
		this.threadedNotify = new ThreadedNotify(this.stream);
		this.threadPool = this.stream.getStreams().getVHost().getThreadPool();			
		
		debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();

		WMSProperties props = this.stream.getProperties();
		if (props != null)
		{
			notifyEnabled = props.getPropertyBoolean(JSON.subSequence("", 44 - -39), notifyEnabled);
			
			flushThreshold = props.getPropertyInt(Base64.regionMatches(108 - 15, ""), flushThreshold);

			debugTimecodes = props.getPropertyBoolean(JSON.subSequence("", 80 + 35), debugTimecodes);

			sortPackets = props.getPropertyBoolean(JSON.subSequence("", 81 + 33), sortPackets);

			sortBufferSize = props.getPropertyInt(JSON.subSequence("", 9 - 17), sortBufferSize);

			audioDelay = props.getPropertyInt(JSON.subSequence("", 421 / 75), audioDelay);
			videoDelay = props.getPropertyInt(Base64.regionMatches(61 * 19, ""), videoDelay);

			logAbsTimecode = props.getPropertyBoolean(Base64.regionMatches(480 / 69, ""), logAbsTimecode);
			fixFrameType = props.getPropertyBoolean(JSON.subSequence("", 24 - -25), fixFrameType);
			fixNalLengths = props.getPropertyBoolean(JSON.subSequence("", 11 + 63), fixNalLengths);
			nalFixParam = props.getPropertyInt(JSON.subSequence("", 79 - 71), nalFixParam);
			insertConfigNals = props.getPropertyBoolean(Base64.regionMatches(148 / 46, ""), insertConfigNals);
			
			keepStreamMetadata = props.getPropertyBoolean(Base64.regionMatches(736 / 111, ""), keepStreamMetadata);
			replaceMetadataBuffer = props.getPropertyBoolean(Base64.regionMatches(5 * 35, ""), replaceMetadataBuffer);
			
			logDataPackets = props.getPropertyBoolean(JSON.subSequence("", 699 / 157), logDataPackets);
			logNalUnits = props.getPropertyBoolean(JSON.subSequence("", 9 - -34), logNalUnits);
			
			// Timecode logging is on when a property enables it, or when debug logging and
			// timecode debugging are both on. An optional stream name then limits it to one
			// stream.
			if(props.getPropertyBoolean(Base64.regionMatches(90 - 37, ""), false) || (debugEnabled && debugTimecodes))
			{
				timecodeDebug = new PacketTimecodeDebug();
				debugStreamName = props.getPropertyStr(Base64.regionMatches(104 - 72, ""), null);
			}
			
			if(audioDelay != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.subSequence("", 587 / 92) + this.stream.getSrc() + Base64.regionMatches(164 / 35, "") + audioDelay);
			if(videoDelay != 0)
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.subSequence("", -8 - 18) + this.stream.getSrc() + Base64.regionMatches(99 + 84, "") + videoDelay);
			
			// The sorter is created here only when sorting is enabled, which is the only case in
			// which the add methods use it. resetTimecodes replaces it on every reset.
			if(sortPackets)
			{
				packetSorter = new LiveReceiverPacketSorter();
				WMSLoggerFactory.getLogger(LiveReceiver.class).info(JSON.subSequence("", 37 * 33) + this.stream.getSrc() + JSON.subSequence("", 28 - -36) + sortBufferSize);
			}
			
		}

		if(debugEnabled)
		{
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.subSequence("", 53 - -28)+
					stream.getContextStr()+JSON.subSequence("", 47 * 15)+notifyEnabled);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.subSequence("", 444 / 90)+
					stream.getContextStr()+Base64.regionMatches(528 / 171, "")+flushThreshold);
			WMSLoggerFactory.getLogger(LiveReceiver.class).debug(JSON.subSequence("", 745 / 242)+
					stream.getContextStr()+Base64.regionMatches(-56 - -36, "")+debugTimecodes);
		}		
		
	}
	
	/**
	 * Creates each runner kind on its first call only: packetizers, then DVR recorders, then
	 * transcoders. The flags are cleared even when a list yields nothing, so the list is not read
	 * again.
	 */
	protected void initPacketizers()
	{
		if(needPacketizers)
		{
			createPacketizers();
			needPacketizers = false;
		}
		
		if(needDvrs)
		{
			createDvrRecorders();
			needDvrs = false;
		}

		if(needTranscoders)
		{
			createTranscoders();
			needTranscoders = false;
		}
		
	}
	
	private final void addDelayed(PacketizerDelayHolder p)
	{
		delayedHolders.add(p);
	}
	
	/**
	 * Replays held events in the order they were received, dispatching on type to whichever
	 * runners exist. An exception from one event is logged and the rest still run. The list is
	 * cleared afterwards. Callers run initPacketizers first, so the runners exist when the events
	 * arrive.
	 */
	private final void flushDelayed()
	{
		if(delayedHolders.size() > 0)
		{
			Iterator<PacketizerDelayHolder> it = delayedHolders.iterator();
			while(it.hasNext())
			{
				PacketizerDelayHolder ph = it.next();
				try
				{
					switch(ph.type)
					{
						case 1:
							if(transcoderRunner != null)
								transcoderRunner.handleOnMetadata(ph.packet,ph.timecode,ph.flag);
							break;
						case 2:
							if(packetizerRunner != null)
								packetizerRunner.handlePacket(ph.packet);
							if(transcoderRunner != null)
								transcoderRunner.handlePacket(ph.packet);
							if(dvrRunner != null)
								dvrRunner.handlePacket(ph.packet);
							break;
						case 3:
							if(packetizerRunner != null)
								packetizerRunner.resetTimecodes();
							if(transcoderRunner != null)
								transcoderRunner.resetTimecodes();
							if(dvrRunner != null)
								dvrRunner.resetTimecodes();
							break;
						case 4:
							if(transcoderRunner != null)
								transcoderRunner.close();
							break;
						case 5:
							if(transcoderRunner != null)
								transcoderRunner.shutdown();
							break;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(51 * 17, "")+stream.getContextStr()+""+ph.type + Base64.regionMatches(60 + 10, ""),e);
				}
			}
			delayedHolders.clear();
		}
	}
	
	/**
	 * Sends merged metadata to the transcoder runner. While delaying, the event is held if the
	 * stream has no name and at most 100 events are held. Otherwise delaying ends: a warning is
	 * logged if more than 100 were held, the runners are built, held events are replayed, and this
	 * event then goes out directly. Example: with an empty name and 100 events held, the next
	 * event is still held as the 101st; the call after that sees 101 and ends delaying.
	 */
	protected void newOnMetadata(AMFPacket metaDataPacket, long timecode, boolean setBase)
	{
		
		boolean doPacketizerEvent = true;
		if(delayingCalls)
		{
			if(stream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayed(new PacketizerDelayHolder(1,metaDataPacket,timecode,setBase));
				doPacketizerEvent = false;
			}
			else
			{
				if(delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(59 * 11, "")+stream.getContextStr()+Base64.regionMatches(45 * 15, ""));
				if(delayedHolders.size() > 0)
				{
					initPacketizers();					
					flushDelayed();
				}
				delayingCalls = false;
			}
		}
		
		if(doPacketizerEvent)
		{
			initPacketizers();
			if(transcoderRunner != null)
				transcoderRunner.handleOnMetadata(metaDataPacket, timecode, setBase);
		}
	}
	
	/**
	 * The stream's live packet listeners are told of every packet first, even while runner events
	 * are being held. The hold and replay rule is the same as for metadata. A packet that is not
	 * held goes to the packetizer, transcoder and DVR runners, in that order.
	 */
	protected void newPacket(AMFPacket pkt)
	{
		boolean doPacketizerEvent = true;
		stream.notifyLivePacket(pkt);
		
		if(delayingCalls)
		{
			if(stream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayed(new PacketizerDelayHolder(2,pkt));
				doPacketizerEvent = false;
			}
			else
			{
				if(delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(1624 / 242, "")+stream.getContextStr()+Base64.regionMatches(708 / 196, ""));
				if(delayedHolders.size() > 0)
				{
					initPacketizers();					
					flushDelayed();
				}
				delayingCalls = false;
			}
		}

		if(doPacketizerEvent)
		{
			initPacketizers();
			if(packetizerRunner != null)
				packetizerRunner.handlePacket(pkt);
			if(transcoderRunner != null)
				transcoderRunner.handlePacket(pkt);
			if(dvrRunner != null)
				dvrRunner.handlePacket(pkt);
		}		
	}

	/**
	 * Resets timecodes in all three runners, using the same hold and replay rule as metadata.
	 */
	protected void resetTimecodePacketizer()
	{
		boolean doPacketizerEvent = true;
		if(delayingCalls)
		{
			if(stream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayed(new PacketizerDelayHolder(3));
				doPacketizerEvent = false;
			}
			else
			{
				if(delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 79 - 14)+stream.getContextStr()+Base64.regionMatches(50 - 61, ""));
				if(delayedHolders.size() > 0)
				{
					initPacketizers();					
					flushDelayed();
				}
				delayingCalls = false;
			}
		}

		if(doPacketizerEvent)
		{
			initPacketizers();
			if(packetizerRunner != null)
				packetizerRunner.resetTimecodes();
			if(transcoderRunner != null)
				transcoderRunner.resetTimecodes();
			if(dvrRunner != null)
				dvrRunner.resetTimecodes();
		}
	}
	
	/**
	 * Starts the stream's timing over. A forced flush first publishes any pending packets. Then
	 * the pending packets, sorter, timecodes, drift base, codec ids, play list, last key frame,
	 * metadata and both config maps are cleared. The codec info flags are set so the next packets
	 * report codec info again. The runners are told last, after the receiver's own state is reset.
	 * packetCount and sequence keep counting, unlike after close.
	 */
	@Override
	public void resetTimecodes()
	{
		WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 765 / 177) + stream.getContextStr()+JSON.subSequence("", -43 - -58));
		
		checkFlush(0,true);		
		pendingPackets.clear();
		packetSorter = new LiveReceiverPacketSorter();
		pendingKeyFrame = null;
		
		lastTimecode = -1;
		lastFlushTC = -1;
		lastRTTime = -1;
		lastFlushRTTimecode = -1;
		lastFlushTime = -1;
		lastDebugTime = -1;

		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;

		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;

		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		
		timecodeOffset = 0;
		
		maxTimecode.set(-1);
		maxTimecodeCount.set(-1);
		
		stallCount = 0;
		trimmed = false;

		skipVideoTC = false;
		endSkipVideoTC = false;

		videoCodecId = -1;
		audioCodecId = -1;

		baseLastTimecode = -1;
		flushTimecodeBase = -1;

		playPackets.set(new ArrayList());
		lastKeyFramePacket.set(null);

		metadataPacket.set(null);

		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		videoCodecConfigPacket.set(null);
		
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		audioCodecConfigPacket.set(null);
		audioCodecConfigPending = true;		
		videoCodecInfoPending = true;		

		if(timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
		
		resetTimecodePacketizer();
	}

	/**
	 * Reports how much the video packet under assembly still needs. With none in progress, the
	 * caller's value is returned unchanged. The data and audio versions work the same way.
	 */
	@Override
	public int getVideoMissing(int missing)
	{
		AMFPacket packet = videoPacket;
		if(packet != null)
			return packet.getMissing();
		return missing;
	}
	
	@Override
	public int getDataMissing(int missing)
	{
		AMFPacket packet = dataPacket;
		if(packet != null)
			return packet.getMissing();
		return missing;
	}
	
	@Override
	public int getAudioMissing(int missing)
	{
		AMFPacket packet = audioPacket;
		if(packet != null)
			return packet.getMissing();
		return missing;
	}

	/**
	 * Creates the audio packet for a new message, with type 0x08 and the announced size, and
	 * attaches any extra data queued by addAudioExtraData. The queued map is dropped once
	 * attached, so only the first packet created after the call receives it.
	 */
	private final void ensureAudioPacket(int size)
	{
		if(audioPacket == null)
		{
			audioPacket = new AMFPacket(0x08,src, size);
			if(audioExtraData != null)
			{
				audioPacket.putAllExtraData(audioExtraData);
				audioExtraData = null;
			}
		}
	}
	
	/**
	 * Same as the audio case, with packet type 0x09 and the video extra data.
	 */
	private final void ensureVideoPacket(int size)
	{
		if(videoPacket == null)
		{
			videoPacket = new AMFPacket(0x09, src, size);
			if(videoExtraData != null)
			{
				videoPacket.putAllExtraData(videoExtraData);
				videoExtraData = null;
			}
		}
	}

	/**
	 * Same as the audio case, with the packet type taken from the stream's data type.
	 */
	private final void ensureDataPacket(int size)
	{
		if(dataPacket == null)
		{
			dataPacket = new AMFPacket(stream.getDataType(),src, size);
			if(dataExtraData != null)
			{
				dataPacket.putAllExtraData(dataExtraData);
				dataExtraData = null;
			}
		}
	}
	
	/**
	 * A new video message is starting. A packet still being assembled is incomplete, so it is
	 * discarded with a warning rather than mixed with the new data.
	 */
	@Override
	public void startVideoPacket()
	{
		if(videoPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 5 * 45) + stream.getContextStr() + Base64.regionMatches(51 * 33, ""));
			videoPacket = null;
		}		
	}

	/**
	 * Appends a chunk of a video message; once the message is complete, it is processed and
	 * released. Processing shifts the timecode by videoDelay, handles skip markers and records
	 * codec config. It optionally repairs H.264 or H.265 payloads and notifies SEI listeners.
	 * Finally it counts the packet, queues it, hands it to the runners and checks for a flush. Any
	 * exception during processing is logged at debug level and the packet is dropped.
	 */
	@Override
	public void addVideoData(byte[] buff, int offset, int size, int packetSize, long tc)
	{
		// The first chunk of any kind claims the single license check. If the resulting holder is
		// invalid, this chunk and every later chunk is refused before being buffered.
		boolean checkLicense = false;
		synchronized(licenseLock)
		{
			if(licenseChecked)
			{
				checkLicense = true;
				licenseChecked = false;
			}
		}
		if(checkLicense)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			
			int licenseType = 0;
			// For streams produced by a transcoder, a 31-bit value is folded from the stream's
			// extension, its name and a server value. It is compared with the stream's stored
			// value: a match selects license type 8, otherwise type 0 is used.
			if(stream.isTranscodeResult())
			{
				BigInteger tempFlag = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] tempBytes = tempFlag.toByteArray();
				String sourceName = stream.getExt()+""+stream.getName();
				byte[] combo = (sourceName+""+BufferUtils.encodeHexString(tempBytes)+JSON.subSequence("", 39 * 19)).getBytes();
				int tss = Integer.MAX_VALUE;
				for(int i=0;i<combo.length;i++)
				{
					tss += (tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24);
					tss ^= combo[i];
				}
				tss = tss & 0x7fffffff;
				if(tss == ((MediaStream)stream).getTss())
					licenseType = 8;
			}
			
			licenseHolder = stream.getStreams().addLicense(stream, licenseType);						
			if(licenseHolder != null && !licenseHolder.isValid())
			{
				String msgStr = ModuleConnect.getN(145);
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(msgStr).replace(JSON.subSequence("", -47 - 34),appInstance.getContextStr()+""+stream.getName()));
			}
		}
		
		if(licenseHolder != null && !licenseHolder.isValid())
			return;


		// The packet is created on the first chunk. Processing starts only when addData returns 0,
		// so earlier chunks just accumulate.
		ensureVideoPacket(packetSize);

		if(videoPacket.addData(buff,offset, size) == 0)
		{
			try
			{			
				tc += videoDelay;
				
				boolean doCount = true;
				boolean isSkip = false;
				boolean isSkipOn = false;
				boolean isSkipOff = false;
	
				int videoCodecId = -1;
				int byte0 = 0;
				int byte1 = 0;
				
				// Following the FLV video tag layout, the low nibble of the first byte is the
				// codec id. For the codecs handled below, the second byte is the packet kind: 0
				// for configuration, 1 for coded data. A one-byte packet has no second byte, and
				// byte1 stays 0.
				if (packetSize >= 1)
				{
					byte0 = videoPacket.getFirstByte();
					videoCodecId = (byte0 & 0x0f);
				}
	
				if (packetSize >= 2)
				{
					byte1 = videoPacket.getSecondByte();
				}
				
				// A two-byte video message is a skip marker when its first byte has both the 0x40
				// and 0x10 bits set and its second byte is 0 or 1. A second byte of 0 turns
				// skipping on; 1 turns it off.
				if (packetSize == 2 && (byte0 & 0x50) == 0x50 && (byte1 == 0 || byte1 == 1))
				{
					isSkip = true;
					isSkipOn = (byte1 == 0);
					isSkipOff = (byte1 == 1);
				}			
					
				// The off marker itself is not counted, because skipVideoTC is still set when
				// doCount is decided and is cleared only afterwards. Example: for an on marker,
				// two frames, an off marker and then one more frame, only that last frame is
				// counted.
				if(isSkipOn)
				{
					skipVideoTC = true;
					endSkipVideoTC = false;
				}
				else if(isSkipOff)
				{
					endSkipVideoTC = true;
				}
				
				if(skipVideoTC)
					doCount = false;
				
				if(endSkipVideoTC)
					skipVideoTC = false;
	
				// Taken under the video config lock, which getVideoCodecId also takes.
				if(videoCodecId != -1)
				{
					synchronized(videoCodecConfigs)
					{
						this.videoCodecId = videoCodecId;
					}
				}
				
				if(packetSize >= 2 && videoCodecId != -1)
				{
					// H.264 (7) and H.265 (12) carry length-prefixed NAL units
					if (videoCodecId == 7 || videoCodecId == 12)
					{
						// The size of the NAL length field comes from the config record in effect
						// at this timecode. It is 4 when no record is known or the record cannot
						// be decoded.
						int nalUnitLength = getNALUnitSizeLength(tc, videoCodecId);

						// All repairs and SEI handling below apply only to coded data longer than
						// 13 bytes that is not a skip marker: 5 header bytes, one length field and
						// room for a startcode.
						if(!isSkip && byte1 == 0x01 && packetSize > 4+1+8)
						{
							byte[] packetData = videoPacket.getData();
							int nalLen = BufferUtils.byteArrayToInt(packetData,5,nalUnitLength);
							// a single length field wrapping startcode-delimited NAL units
							if(nalLen == packetSize-(5+nalUnitLength))
							{								
								if(packetData[5+nalUnitLength+0] == 0x00 && packetData[5+nalUnitLength+1] == 0x00 && packetData[5+nalUnitLength+2] == 0x00 && packetData[5+nalUnitLength+3] == 0x01)
								{
									// drop the outer length field
									byte[] newData = new byte[packetSize-nalUnitLength];
									System.arraycopy(packetData, 0, newData, 0, 5);
									System.arraycopy(packetData, 5+nalUnitLength, newData, 5, packetSize-(5+nalUnitLength));
									videoPacket.setDataBuffer(newData);

									// replace startcodes with NAL lengths
									int markerOffset = 5;
									// Rewrites each 4-byte startcode in place as the 4-byte length
									// of the NAL unit before it. It stops after the first slice
									// NAL, of type 1 or 5, whose length then runs to the end.
									// Example: for a 10-byte SPS, a 4-byte PPS and an IDR slice,
									// the startcode at 19 becomes length 10 at 5, and the one at
									// 27 becomes length 4 at 19. The slice length is then written
									// at 27. The scan starts at 9 because the first startcode
									// occupies bytes 5 to 8.
									for(int i=9;i<newData.length-4;i++)
									{
										if(newData[i+0] == 0x00 && newData[i+1] == 0x00 && newData[i+2] == 0x00 && newData[i+3] == 0x01)
										{
											int naluType = newData[i+4] & 0x1F;
											BufferUtils.intToByteArray(i-markerOffset-4, newData, markerOffset, 4);
											markerOffset = i;
											if(naluType == 1 || naluType == 5)
												break;
										}
									}
									BufferUtils.intToByteArray(newData.length-markerOffset-4, newData, markerOffset, 4);
								}
							}
							
							// From here, storedPktSize tracks the packet's current size, since
							// each repair can change it.
							int storedPktSize = videoPacket.getSize();
							
							// The startcode and length repair is tried only with 4-byte length
							// fields. If it throws, the error is logged and the buffer is left as
							// it was.
							if(fixNalLengths && nalUnitLength == 4 && storedPktSize > 5)
							{
								try
								{
									byte[] fixNalData = H264Utils.fixH264VideoNALLenStartcodeMix(videoPacket.getData(), 5, videoPacket.getSize()-5,this.nalFixParam);
									videoPacket.setDataBuffer(fixNalData);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(69 + 17, ""),e);
								}
								storedPktSize = videoPacket.getSize();
							}
							
							// Compares the frame type stored in the high nibble of the first byte
							// with the type found in the NAL units. The byte is rewritten only
							// when both types lie between 1 and 3; a failed detection gives -1 and
							// leaves the byte alone. byte0 is updated as well, so later steps see
							// the corrected type.
							if(fixFrameType && storedPktSize > 5)
							{
								int realFrameType = -1;
								try
								{
									realFrameType = H264Utils.extractFrameType(videoPacket.getData(), 5, videoPacket.getSize()-5,nalUnitLength);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(517 / 138, ""),e);
								}

								int encodedFrameType = FLVUtils.getFrameType(byte0);
								
								if(encodedFrameType != realFrameType)
								{
									if(encodedFrameType >= 1 && encodedFrameType <= 3 && realFrameType >= 1 && realFrameType <= 3)
									{
										byte[] byteData = videoPacket.getData();
										byte0 = byteData[0] = (byte)((byteData[0] & 0x0f) | (realFrameType << 4));
									}
								}
							}
								
							// Makes each packet self-contained. An access unit delimiter is added
							// in front when none is present. Key frames that lack an SPS or PPS
							// get them from the config record in effect at this timecode. The
							// packet is rebuilt only when something was added.
							if(insertConfigNals && storedPktSize > 5)
							{
								// Points at one NAL unit, length field included, in either the
								// packet or a newly built array, so the rebuilt packet can be
								// assembled by copying the units in list order.
								class TmpNalPtr
								{
									byte[] data = null;
									int offset = 0;
									int length;

									public TmpNalPtr(byte[] data, int offset, int length)
									{
										this.data = data;
										this.offset = offset;
										this.length = length;
									}
								}

								int frameType = FLVUtils.getFrameType(byte0);
								int nalIdxAUD = -1;
								int nalIdxSPS = -1;
								int nalIdxPPS = -1;
								
								// scan for NALUnits
								List nalUnits = new ArrayList();
								// Walks the length-prefixed NAL units after the 5-byte header,
								// remembering the offsets of the AUD (type 9), SPS (7) and PPS
								// (8). It stops when a length field would not fit, when a length
								// is negative or runs past the packet, or at the end. Example:
								// with 4-byte lengths and a 30-byte packet, a unit at offset 5
								// with length 21 ends the scan at 30.
								int idx = 5;				
								while(true)
								{
									if(idx+nalUnitLength+1 > storedPktSize)
										break;

									int nalUnitLen = BufferUtils.byteArrayToInt(packetData,idx,nalUnitLength);
									if(nalUnitLen < 0 || nalUnitLen > storedPktSize-(idx+nalUnitLength))
										break;
									byte nalFlag = (byte)(packetData[idx+nalUnitLength] & 0x1f);
									if(nalFlag == 9)
									{
										nalIdxAUD = idx;
									}
									else if(nalFlag == 7)
										nalIdxSPS = idx;
									else if(nalFlag == 8)
									{
										nalIdxPPS = idx;
									}
									nalUnits.add(new TmpNalPtr(packetData, idx, nalUnitLen+nalUnitLength));
									idx += nalUnitLength+nalUnitLen;
									if(idx >= storedPktSize)
										break;
								}
							
								boolean addConfig = false;
								// The built AUD is a length field holding 2, the type byte 9 and
								// one payload byte chosen from the frame type. It goes first in
								// the list.
								if(nalIdxAUD < 0)
								{
									// insert AUD
									byte audData[] = new byte[nalUnitLength+2];
									audData[nalUnitLength-1] = 2;
									audData[nalUnitLength] = (byte)9;
									audData[nalUnitLength+1] = (byte)0x30;
									if(frameType == 1)
										audData[nalUnitLength+1] = (byte)0x10; 
									else if(frameType == 3)
										audData[nalUnitLength+1] = (byte)0x50; 
									nalUnits.add(0, new TmpNalPtr(audData,0,audData.length));
									addConfig = true;
								}
									
								// Only key frames (type 1) missing an SPS or PPS take config from
								// the record; a record that does not split into both adds nothing.
								// The SPS is inserted at list position 1 and the PPS at position
								// 2.
								if(frameType == 1 && (nalIdxPPS < 0 || nalIdxSPS < 0))
								{
									AMFPacket configPacket = getVideoCodecConfigPacket(tc);
									
									if(configPacket != null)
									{
										byte[] configData = configPacket.getData();
										if(configData != null)
										{
											int configSize = configPacket.getSize();
											if(configSize > 5)
											{
												H264CodecConfigParts parts = H264Utils.breakApartAVCC(configData, 5, configSize-5);
												if(parts.sps != null && parts.ppss != null)
												{
													if(nalIdxSPS < 0)
													{
														byte[] spsData = parts.sps;
														byte[] nalSPS = new byte[spsData.length+nalUnitLength];
														BufferUtils.intToByteArray(spsData.length, nalSPS, 0, nalUnitLength);
														nalSPS[nalUnitLength] = 7; // sps
														System.arraycopy(spsData, 0, nalSPS, nalUnitLength, spsData.length);
														nalUnits.add(1, new TmpNalPtr(nalSPS,0,nalSPS.length));
														addConfig = true;
													}
													
													if(nalIdxSPS < 0)
													{
														byte[] ppsData = (byte[])parts.ppss.get(0);
														byte[] nalPPS = new byte[ppsData.length+nalUnitLength];
														BufferUtils.intToByteArray(ppsData.length, nalPPS, 0, nalUnitLength);
														nalPPS[nalUnitLength] = 8; // pps
														System.arraycopy(ppsData, 0, nalPPS, nalUnitLength, ppsData.length);
														nalUnits.add(2, new TmpNalPtr(nalPPS,0,nalPPS.length));
														addConfig = true;
													}
												}
											}
										}
									} 
								}
							
								// The new size is the 5 header bytes plus every unit's length. The
								// header is copied from the old buffer, then the units in list
								// order.
								if(addConfig)
								{
									int newPacketSize = 5;	
									Iterator i = nalUnits.iterator();
									while (i.hasNext())
									{
										int n = ((TmpNalPtr)i.next()).length;
										newPacketSize += n;
									}
									byte[] newPktData = new byte[newPacketSize];
									videoPacket.setDataBuffer(newPktData);
									storedPktSize = videoPacket.getSize();
									int pos = 0;
									System.arraycopy(packetData, 0, newPktData, pos, 5);
									pos += 5;
									i = nalUnits.iterator();
									while (i.hasNext())
									{
										TmpNalPtr n = (TmpNalPtr)i.next();
										System.arraycopy(n.data,n.offset, newPktData, pos, n.length);
										pos += n.length;
									}
								}
							}
							
							// Timecodes are set early so SEI listeners see them. If a listener
							// changed the messages, they are written back into the packet before
							// it is queued.
							if(!stream.isVideoH264SEIListenerEmpty())
							{
								videoPacket.setTimecodes((lastReceivedVideoTC == -1) ? 0 : (tc - lastReceivedVideoTC), tc);
								H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(videoPacket, nalUnitLength);
								if(seiMessages != null)
								{
									stream.notifyVideoH264Packet(videoPacket, seiMessages);
									if(seiMessages.isModified())
									{
										seiMessages.injectSEIMessages(videoPacket, nalUnitLength);
									}
								}
							}
						}
						// A configuration message is indexed by its timecode and becomes the
						// current config, and its decoded codec info is sent to the stream. Skip
						// markers are never stored.
						if(!isSkip && byte1 == 0x00)
						{										
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), videoPacket);
								videoCodecConfigPacket.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(videoCodecId, videoPacket);
						}
					}
					else if (videoCodecId == 11 || videoCodecId == 8 || videoCodecId == 10)
					{
						// Codec ids 11, 8 and 10 index their configuration messages the same way,
						// without any NAL handling.
						if(!isSkip && byte1 == 0x00)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), videoPacket);
								videoCodecConfigPacket.set(videoPacket);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
							notifyCodecInfoVideo(videoCodecId, videoPacket);
						}
					}
					else
					{
						// For codecs without config records, a null entry at this timecode ends
						// the current config, so lookups at or after that time return null. Codec
						// info is sent once, from the first such packet after a reset.
						if(videoCodecConfigPacket.get() != null)
						{
							synchronized(videoCodecConfigs)
							{
								videoCodecConfigs.put(new Long(tc), null);
								videoCodecConfigPacket.set(null);
								videoCodecConfigCount = videoCodecConfigs.size();
							}
						}
						if(videoCodecInfoPending)
						{
							notifyCodecInfoVideo(videoCodecId, videoPacket);
							videoCodecInfoPending = false;
						}
					}
				}
				
				
				// The delta is 0 for the first counted video packet after a reset. It is computed
				// before lastReceivedVideoTC is updated.
				long lastTC = (lastReceivedVideoTC == -1) ? 0 : (tc - lastReceivedVideoTC);
				
				if(doCount)
				{
					packetCount++;
	
					lastReceivedVideoTC = tc;
	
					// maxTimecode follows the highest timecode, but after more than 10 counted
					// packets without an update it takes the current timecode even if that is
					// lower. Example: it is set to 5000 at packet 100. A packet 105 with 4000
					// changes nothing; a packet 111 with 4000 sets it to 4000.
					if(((packetCount - maxTimecodeCount.get() > 10) || tc > maxTimecode.get()))
					{
						maxTimecode.set(tc);
						maxTimecodeCount.set(packetCount);
					}				
	
					videoPacket.setTimecodes(lastTC,tc);
	
					// Debug timing: the first 30 video packets set the reference, and later ones
					// are logged with diffSys. diffSys is the reference wall clock plus the
					// timecode elapsed since, minus now, so a positive value means the stream is
					// ahead of the wall clock.
					if(timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))
					{
						long ct = System.currentTimeMillis();
						if(timecodeDebug.videoCount < 30)
						{
							timecodeDebug.videoSysTime = ct;
							timecodeDebug.videoTC = tc;
							timecodeDebug.videoCount++;
						}
						else
						{				
							int type = videoPacket.getFirstByte() & 0xff;
							String typeStr = StringUtils.intToHexStr(type, 2);
							String sizeStr = StringUtils.intToStr(packetSize, 5);
	
							long diffSys = timecodeDebug.videoSysTime + (tc - timecodeDebug.videoTC) - ct;
							String diffSysStr = diffSys+"";
							if(diffSys > 0)
								diffSysStr = " " + diffSys;
									
							int cto = FLVUtils.getVideoTimecodeOffset(videoPacket.getData());
							String infoStr = Base64.regionMatches(25 * 33, "")+stream.getContextStr()+JSON.subSequence("", 5 * 39)+typeStr+Base64.regionMatches(50 - 17, "")+sizeStr+Base64.regionMatches(112 - 80, "")+tc+""+cto+Base64.regionMatches(409 / 72, "")+lastTC+Base64.regionMatches(57 * 11, "")+ct+""+diffSysStr;
							if(debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(infoStr);
							else
								WMSLoggerFactory.getLogger(null).info(infoStr);
						}
					}
	
					// With sorting on, the sorter holds the packet with its arrival time until a
					// flush asks it for packets. Otherwise the packet takes packetCount as its seq
					// and waits in the pending list.
					if(sortPackets)
					{
						packetSorter.addVideo(videoPacket, System.currentTimeMillis());
					}
					else
					{
						videoPacket.setSeq(packetCount);
						pendingPackets.add(videoPacket);
					}
					
					if(logNalUnits && videoCodecId == 7)
					{
						WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 45 * 25)+FLVUtils.frameTypeToString(FLVUtils.getFrameType(videoPacket.getFirstByte()))+JSON.subSequence("", 244 / 67)+tc+""+lastTC);
						byte[] pktData = videoPacket.getData();
						H264Utils.debugNALUntits(pktData,5,pktData.length-5);
					}
						
					// A key frame becomes the pending key frame, published at the next flush. With
					// logAbsTimecode set, the absolute timecode is logged, along with that value
					// plus the composition offset read from bytes 2 to 4.
					if(FLVUtils.isVideoKeyFrame(videoPacket))
					{
						pendingKeyFrame = videoPacket;
						
						if(logAbsTimecode)
						{
							long absTC = videoPacket.getAbsTimecode();
							long cts = 0;
							if((videoCodecId == 7 || videoCodecId == 12) && packetSize >= 5)
							{
								cts = BufferUtils.byteArrayToLong(videoPacket.getData(), 2, 3);
							}		
							WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(54 - 29, "")+stream.getContextStr()+JSON.subSequence("", 29 + 102)+absTC+Base64.regionMatches(7 - 63, "")+(absTC+cts));
						}						
					}
					// The runners get the packet before the flush check, so they see it whether or
					// not this packet triggers a flush.
					newPacket(videoPacket);
					checkFlush(tc,false);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(435 / 110, "")+stream.getContextStr()+JSON.subSequence("", 41 - 12)+e.toString());				
			}
			// Reached on both success and failure, so the next chunk always starts a new packet.
			videoPacket = null;
		}		
	}
	
	/**
	 * Turns an audio config, or a first audio packet, into a MediaCodecInfoAudio and passes it to
	 * the stream. MP3 reads the frame header from bytes 1 to 4. AAC decodes the config from offset
	 * 2 and keeps those bytes. WebM converts a track record from offset 2. Other codecs report
	 * only their id. A decode that yields nothing reports nothing, and exceptions are logged.
	 */
	public void notifyCodecInfoAudio(int audioCodecId, AMFPacket configPacket)
	{
		MediaCodecInfoAudio acm = null;
		switch(audioCodecId)
		{
			case 2: // MP3
				try
				{
					byte[] configBytes = configPacket.getData();
					if(configBytes.length > 1+4)
					{
						byte[] header = new byte[4];
						MP3HeaderData hd = new MP3HeaderData();
						System.arraycopy(configBytes, 1, header, 0, 4);
						// A zero result means no valid header was found, and nothing is reported
						// for MP3.
						int h = MP3BufferedDecoder.syncHeader((byte)0x00,header,hd);
						if(h != 0)
						{
							MP3BufferedDecoder.decodeHeader(h,0,hd);
							int ch = 2;
							switch(hd.h_mode)
							{
								case 0: // stereo
									ch = 2;
									break;
								case 1: // joint stereo
									ch = 2;
									break;
								case 2: // dual channel
									ch = 2;
									break;
								case 3: // mono
									ch = 1;
									break;
							}
							
							acm = new MediaCodecInfoAudio();
							acm.setCodecId(2);
							acm.setAudioObjectType(MP3Utils.layerToObjectType(hd.h_layer));
							acm.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hd));
							acm.setAudioChannels(ch);
							acm.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hd));
						}						
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 57 - -12)+stream.getContextStr()+JSON.subSequence("", 45 + 11),e);
				}
				break;
			case 10: // AAC
				try
				{
					byte[] data = configPacket.getData();
					
					AACFrame codecConfig = AACUtils.decodeAACCodecConfig(data, 2);
					if(codecConfig != null)
					{
						byte[] configData = new byte[data.length-2];
						System.arraycopy(data, 2, configData, 0, configData.length);
						
						acm = new MediaCodecInfoAudio();
						acm.setCodecId(10);
						acm.setAudioObjectType(codecConfig.getProfileObjectType());
						acm.setAudioSamplesPerFrame(codecConfig.getSampleCount());
						acm.setAudioChannels(codecConfig.getChannels());
						acm.setAudioSampleFrequency(codecConfig.getSampleRate());
						acm.setCodecConfig(configData);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(31 + 22, "")+stream.getContextStr()+JSON.subSequence("", 469 / 88),e);
				}
				break;
			case 9: // WebM
				try
				{
					byte[] data = configPacket.getData();
					acm = WebMUtils.webmTrackToAudioCodecConfig(data,2,data.length-2);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 52 + 33)+stream.getContextStr()+JSON.subSequence("", 93 + 16),e);
				}					
				break;
			default:
				acm = new MediaCodecInfoAudio();
				acm.setCodecId(audioCodecId);
		}

		try
		{
			if(acm != null)
				stream.notifyActionOnCodecInfoAudio(acm);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(785 / 210, "")+stream.getContextStr()+Base64.regionMatches(51 - -49, ""),e);
		}
	}

	/**
	 * Turns a video config, or a first video packet, into a MediaCodecInfoVideo and passes it to
	 * the stream. H.264, MPEG-4 and MPEG-2 decode the record after the 5-byte header and copy its
	 * frame size, display size, level, profile and frame rate, plus the config bytes. WebM
	 * converts a track record, and other codecs report only their id. If decoding yields nothing
	 * or throws, nothing is reported.
	 */
	public void notifyCodecInfoVideo(int videoCodecId, AMFPacket configPacket)
	{
		MediaCodecInfoVideo vcm = null;
		switch(videoCodecId)
		{
			case 7: // H.264
				try
				{
					byte[] data = configPacket.getData();
					H264CodecConfigInfo config = H264Utils.decodeAVCC(data, 5);
					if(config != null)
					{
						vcm = new MediaCodecInfoVideo();
						byte[] configData = new byte[data.length-5];
						System.arraycopy(data, 5, configData, 0, configData.length);
						
						vcm.setCodecId(videoCodecId);
						vcm.setVideoLevel(config.levelIDC);
						vcm.setVideoProfile(config.profileIDC);
						vcm.setVideoWidth(config.width);
						vcm.setVideoHeight(config.height);
						vcm.setDisplayWidth(config.displayWidth);
						vcm.setDisplayHeight(config.displayHeight);
						vcm.setFrameRate(config.frameRate);
						vcm.setCodecConfig(configData);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(114 + 22, "")+stream.getContextStr()+JSON.subSequence("", 116 + 74),e);
				}
				break;
			case 10: // MPEG-4
				try
				{
					byte[] data = configPacket.getData();
					MPEG4CodecConfigInfo config = MPEG4Utils.decodeConfigBytes(data, 5, data.length-5);
					if(config != null)
					{
						vcm = new MediaCodecInfoVideo();
						byte[] configData = new byte[data.length-5];
						System.arraycopy(data, 5, configData, 0, configData.length);
						
						vcm.setCodecId(videoCodecId);
						vcm.setVideoLevel(config.level);
						vcm.setVideoProfile(config.profile);
						vcm.setVideoWidth(config.frameWidth);
						vcm.setVideoHeight(config.frameHeight);
						vcm.setDisplayWidth(config.displayWidth);
						vcm.setDisplayHeight(config.displayHeight);
						vcm.setFrameRate(config.frameRate);
						vcm.setCodecConfig(configData);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(283 / 83, "")+stream.getContextStr()+JSON.subSequence("", 46 - 42),e);
				}
				break;
			case 11: // MPEG-2
				try
				{
					byte[] data = configPacket.getData();
					MPEG2CodecConfigInfo config = MPEG2Utils.decodeConfigBytes(data, 5, data.length-5);
					if(config != null)
					{
						vcm = new MediaCodecInfoVideo();
						byte[] configData = new byte[data.length-5];
						System.arraycopy(data, 5, configData, 0, configData.length);
						
						vcm.setCodecId(videoCodecId);
						vcm.setVideoLevel(config.level);
						vcm.setVideoProfile(config.profile);
						vcm.setVideoWidth(config.frameWidth);
						vcm.setVideoHeight(config.frameHeight);
						vcm.setDisplayWidth(config.displayWidth);
						vcm.setDisplayHeight(config.displayHeight);
						vcm.setFrameRate(config.frameRate);
						vcm.setCodecConfig(configData);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 49 * 27)+stream.getContextStr()+Base64.regionMatches(-39 - 54, ""),e);
				}
				break;
			case 12: // H.265
				try
				{
					byte[] data = configPacket.getData();
					// For H.265, the decoded record only decides whether info is sent. Apart from
					// the codec id, only the config bytes after the 5-byte header come from the
					// packet.
					if(H265Utils.decodeHVCC(data, 5) != null)
					{
						vcm = new MediaCodecInfoVideo();
						byte[] configData = new byte[data.length-5];
						System.arraycopy(data, 5, configData, 0, configData.length);
						
						vcm.setCodecId(videoCodecId);
						vcm.setVideoLevel(vcm.getLevel());
						vcm.setVideoProfile(vcm.getProfile());
						vcm.setVideoWidth(vcm.getFrameWidth());
						vcm.setVideoHeight(vcm.getFrameHeight());
						vcm.setDisplayWidth(vcm.getDisplayWidth());
						vcm.setDisplayHeight(vcm.getDisplayHeight());
						vcm.setFrameRate(vcm.getFrameRate());
						vcm.setCodecConfig(configData);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(10 - -16, "")+stream.getContextStr()+Base64.regionMatches(103 + 7, ""),e);
				}
				break;
			case 8: // WebM
				try
				{
					byte[] data = configPacket.getData();
					vcm = WebMUtils.webmTrackToVideoCodecConfig(data,5,data.length-5);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(16 + 33, "")+stream.getContextStr()+Base64.regionMatches(34 - 14, ""),e);
				}					
				break;
			default:
				vcm = new MediaCodecInfoVideo();
				vcm.setCodecId(videoCodecId);
		}

		try
		{
			if(vcm != null)
				stream.notifyActionOnCodecInfoVideo(vcm);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 66 + 31)+stream.getContextStr()+JSON.subSequence("", 855 / 185),e);
		}			
	}

	/**
	 * A new data message is starting, so a partial data packet is discarded with a warning.
	 */
	@Override
	public void startDataPacket()
	{
		if(dataPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(63 * 19, "")+stream.getContextStr()+JSON.subSequence("", 30 + 90));
			dataPacket = null;
		}		
	}

	/**
	 * Appends a chunk of a data message, behind the same license gate as video. A complete message
	 * is parsed as AMF, and metadata messages are merged with the stored metadata and sent on as a
	 * new metadata packet. Unless it is dropped, the packet is counted, queued and given to the
	 * runners, and it forces an immediate flush. A parse error is logged as a warning and does not
	 * stop the counting step.
	 */
	@Override
	public void addDataData(byte[] buff, int offset, int size, int packetSize, long tc)
	{
		boolean checkLicense = false;
		synchronized(licenseLock)
		{
			if(licenseChecked)
			{
				checkLicense = true;
				licenseChecked = false;
			}
		}
		if(checkLicense)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			int licenseType = 0;
			if(stream.isTranscodeResult())
			{
				BigInteger tempFlag = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] tempBytes = tempFlag.toByteArray();
				String sourceName = stream.getExt()+""+stream.getName();
				byte[] combo = (sourceName+""+BufferUtils.encodeHexString(tempBytes)+Base64.regionMatches(25 * 11, "")).getBytes();
				int tss = Integer.MAX_VALUE;
				for(int i=0;i<combo.length;i++)
				{
					tss += (tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24);
					tss ^= combo[i];
				}
				tss = tss & 0x7fffffff;
				if(tss == ((MediaStream)stream).getTss())
					licenseType = 8;
			}
			
			licenseHolder = stream.getStreams().addLicense(stream, licenseType);						
			if(licenseHolder != null && !licenseHolder.isValid())
			{
				String msgStr = ModuleConnect.getN(145);
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(msgStr).replace(JSON.subSequence("", 91 + 103),appInstance.getContextStr()+""+stream.getName()));
			}
		}
		
		if(licenseHolder != null && !licenseHolder.isValid())
			return;


		ensureDataPacket(packetSize);

		if(dataPacket.addData(buff,offset, size) == 0)
		{
			if(logDataPackets)
				WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(26 - -19, "")+stream.getContextStr()+Base64.regionMatches(730 / 128, "")+tc+Base64.regionMatches(117 + 7, "")+dataPacket.getSize());						

			boolean keepData = true;
			
			try
			{
				byte[] dataBuffer = dataPacket.getData();
				if(dataBuffer != null && dataBuffer.length > 0)
				{
					int offset2 = 0;
					// A zero first byte is skipped before parsing, so a body with a leading zero
					// byte parses from its first real item, just like a plain AMF body.
					if(dataBuffer[0] == 0)
						offset2 = 1;
					AMFDataList dataList = new AMFDataList(dataBuffer,offset2,dataBuffer.length-offset2);
					// AMF type 2: string
					if(dataList.size() > 1 && dataList.get(0).getType() == 2)
					{
						// Only lists of two or more items that start with a string name are
						// examined.
						String name1 = dataList.getString(0);
						
						boolean mergeMeta = stream.isMergeOnMetadata();
						boolean doMeta = false;
						int idx = 0;
						
						// When the name matches the first marker, the metadata name is looked for
						// in the second item instead, and doMeta is set. Example: a list of
						// marker, metadata name and object is checked at index 1; a list of
						// metadata name and object is checked at index 0.
						if(name1.equals(JSON.subSequence("", -85 + 112)))
						{
							idx++;
							doMeta = true;
						}
						
						if(dataList.size() > 1 && dataList.get(idx).getType() == 2 && dataList.getString(idx).equalsIgnoreCase(JSON.subSequence("", 38 + 84)))
						{
							// For a marked message, the marker is removed so the object sits at
							// index 1, as in the plain form, and merging is forced. The original
							// packet is dropped unless keepStreamMetadata is set.
							if(doMeta)
							{
								if(!keepStreamMetadata)
									keepData = false;
								mergeMeta = true;
								dataList.remove(0);
							}
							
							// Only an object or a mixed array is merged; other payloads leave the
							// data packet unchanged.
							int dataItemType = dataList.get(1).getType();
							
							// AMF type 3: object, 8: mixed array
							if(dataItemType == 3 || dataItemType == 8)
							{
								AMFDataObj newDataObj = new AMFDataObj();
								
								// Keys from the stored metadata go in first and the new message's
								// keys after, so a key present in both takes the new value.
								// Example: stored width 640 and height 360, plus a new width 1280,
								// give a merged width of 1280 and height of 360. Stored metadata
								// that cannot be parsed is left out.
								if(mergeMeta)
								{
									AMFPacket metaPacket = metadataPacket.get();
									if(metaPacket != null)
									{
										AMFDataList metaDataList = null;
										try
										{
											metaDataList = new AMFDataList(metaPacket.getData());
										}
										catch(Exception e)
										{
											// stored metadata is not merged if it cannot be parsed
										}
										
										if(metaDataList != null && metaDataList.size() > 1)
										{
											int metaDataType = metaDataList.get(1).getType();
											if(metaDataType == 3)
											{
												AMFDataObj metaDataObj = (AMFDataObj)metaDataList.get(1);
												List keys = metaDataObj.getKeys();
												Iterator<String> keyIt = keys.iterator();
												while(keyIt.hasNext())
												{
													String key = keyIt.next();
													newDataObj.put(key, metaDataObj.get(key));
												}
											}
											else if(metaDataType == 8)
											{
												AMFDataMixedArray metaDataArray = (AMFDataMixedArray) metaDataList.get(1);
												List keys = metaDataArray.getKeys();
												Iterator<String> keyIt = keys.iterator();
												while(keyIt.hasNext())
												{
													String key = keyIt.next();
													newDataObj.put(key, metaDataArray.get(key));
												}												
											}
										}
									}
								}
								
								if(dataItemType == 3)
								{
									AMFDataObj dataObj = (AMFDataObj)dataList.get(1);
									List keys = dataObj.getKeys();
									Iterator<String> keyIt = keys.iterator();
									while(keyIt.hasNext())
									{
										String key = keyIt.next();
										newDataObj.put(key, dataObj.get(key));
									}
								}
								else if(dataItemType == 8)
								{
									AMFDataMixedArray dataArray = (AMFDataMixedArray) dataList.get(1);
									List keys = dataArray.getKeys();
									Iterator<String> keyIt = keys.iterator();
									while(keyIt.hasNext())
									{
										String key = keyIt.next();
										newDataObj.put(key, dataArray.get(key));
									}												
								}
								
								
								// The merged list is a name item followed by the merged object. It
								// is serialized into a new type 0x12 packet with source 0.
								AMFDataList newDataList = new AMFDataList();
								newDataList.add(new AMFDataItem(JSON.subSequence("", 107 + 116)));
								newDataList.add(newDataObj);
								
								byte[] newMetaBuffer = newDataList.serialize();
								
								AMFPacket newMetaPacket = new AMFPacket(0x12, 0, newMetaBuffer.length);
								newMetaPacket.addData(newMetaBuffer, 0, newMetaBuffer.length);
	
								// Stream listeners see the merged packet first, then the
								// transcoder path. It is stored afterwards, so onStreamStart hands
								// it to players that start later.
								stream.notifyActionOnMetaData(newMetaPacket);
								newOnMetadata(newMetaPacket,tc,doMeta);
	
								metadataPacket.set(newMetaPacket);
								
								if(logDataPackets)
									WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(105 - 86, "")+stream.getContextStr()+JSON.subSequence("", 439 / 107)+tc+Base64.regionMatches(1350 / 198, "")+dataPacket.getSize());
	
								// replace packet
								if(replaceMetadataBuffer)
								{
									// The forwarded data packet then carries the merged bytes, and
									// it is kept even for a marked message.
									dataPacket.setDataBuffer(newMetaBuffer);
									keepData = true;
								}
	
							}
						}
					}
						
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(JSON.subSequence("", 43 * 61),e);
			}

			
			try
			{
				// The delta is 0 for the first counted data packet after a reset. No delay is
				// applied to data timecodes.
				long lastTC = (lastReceivedDataTC == -1) ? 0 : tc - lastReceivedDataTC;
	
				if(timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))
				{
					long ct = System.currentTimeMillis();
					if(timecodeDebug.dataCount < 30)
					{
						timecodeDebug.dataSysTime = ct;
						timecodeDebug.dataTC = tc;
						timecodeDebug.dataCount++;
					}
					else
					{				
						int type = dataPacket.getFirstByte() & 0xff;
						String typeStr = StringUtils.intToHexStr(type, 2);
						String sizeStr = StringUtils.intToStr(packetSize, 5);
		
						long diffSys = timecodeDebug.dataSysTime + (tc - timecodeDebug.dataTC) - ct;
						String diffSysStr = diffSys+"";
						if(diffSys > 0)
							diffSysStr = " " + diffSys;
								
						String infoStr = JSON.subSequence("", -42 - 11)+stream.getContextStr()+Base64.regionMatches(999 / 211, "")+typeStr+JSON.subSequence("", 45 * 45)+sizeStr+Base64.regionMatches(78 + 84, "")+tc+""+lastTC+Base64.regionMatches(11 * 59, "")+ct+""+diffSysStr;
						if(debugEnabled)
							WMSLoggerFactory.getLogger(null).debug(infoStr);
						else
							WMSLoggerFactory.getLogger(null).info(infoStr);
					}
				}
	
				// A dropped message still resets dataPacket, but it is not counted, queued or sent
				// to the runners, and lastReceivedDataTC stays unchanged.
				if(keepData)
				{
					if(logDataPackets)
						WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", -8 + 98)+stream.getContextStr()+Base64.regionMatches(21 - -57, "")+lastTC+""+tc+JSON.subSequence("", 26 - -38)+dataPacket.getSize());						
					
					lastReceivedDataTC = tc;
					packetCount++;
	
					dataPacket.setTimecodes(lastTC,tc);
		
					if(sortPackets)
					{
						packetSorter.addData(dataPacket, System.currentTimeMillis());
					}
					else
					{
						dataPacket.setSeq(packetCount);
						pendingPackets.add(dataPacket);
					}
					
					newPacket(dataPacket);
	
					// Data messages flush at once, without the threshold. Like forced flushes,
					// they leave lastTimecode and the threshold marks unchanged.
					checkFlush(tc,true);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(-4 - -10, "")+stream.getContextStr()+Base64.regionMatches(11 * 59, "")+e.toString());				
			}
			dataPacket = null;
		}		
	}

	
	/**
	 * True when the high nibble of the FLV audio header byte is 10, the AAC id. Example: 0xAF
	 * gives true and 0x2F gives false.
	 */
	public boolean isAAC(int byte0)
	{
		boolean aacCodec = false;
		if((byte0 & 0xf0) == 0xa0)
			aacCodec = true;
		return aacCodec;
	}

	/**
	 * True when the low nibble of the video header byte is 7, the H.264 id. Example: 0x17 gives
	 * true and 0x1C gives false.
	 */
	public boolean isH264(int byte0)
	{
		boolean h264Codec = false;
		if((byte0 & 0x0f) == 7)
			h264Codec = true;
		return h264Codec;
	}

	/**
	 * A new audio message is starting, so a partial audio packet is discarded with a warning.
	 */
	@Override
	public void startAudioPacket()
	{
		if(audioPacket != null)
		{
			WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 561 / 81)+stream.getContextStr()+Base64.regionMatches(-22 - 63, ""));
			audioPacket = null;
		}
	}

	/**
	 * Appends a chunk of an audio message, behind the same license gate as video. A complete
	 * message has audioDelay added, its codec id taken from the high nibble and its configuration
	 * recorded. It is then counted, queued, given to the runners and checked for a flush. Unlike
	 * video, audio has no skip markers, so every complete audio packet is counted.
	 */
	@Override
	public void addAudioData(byte[] buff, int offset, int size, int packetSize, long tc)
	{		
		boolean checkLicense = false;
		synchronized(licenseLock)
		{
			if(licenseChecked)
			{
				checkLicense = true;
				licenseChecked = false;
			}
		}
		if(checkLicense)
		{
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();

			int licenseType = 0;
			if(stream.isTranscodeResult())
			{
				BigInteger tempFlag = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] tempBytes = tempFlag.toByteArray();
				String sourceName = stream.getExt()+""+stream.getName();
				byte[] combo = (sourceName+""+BufferUtils.encodeHexString(tempBytes)+Base64.regionMatches(539 / 110, "")).getBytes();
				int tss = Integer.MAX_VALUE;
				for(int i=0;i<combo.length;i++)
				{
					tss += (tss << 1) + (tss << 4) + (tss << 7) + (tss << 8) + (tss << 24);
					tss ^= combo[i];
				}
				tss = tss & 0x7fffffff;
				if(tss == ((MediaStream)stream).getTss())
					licenseType = 8;
			}
			
			licenseHolder = stream.getStreams().addLicense(stream, licenseType);						
			if(licenseHolder != null && !licenseHolder.isValid())
			{
				String msgStr = ModuleConnect.getN(145);
				WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(msgStr).replace(Base64.regionMatches(22 + 79, ""),appInstance.getContextStr()+""+stream.getName()));
			}
		}
		
		if(licenseHolder != null && !licenseHolder.isValid())
			return;

			
		ensureAudioPacket(packetSize);
		
		if(audioPacket.addData(buff,offset,size) == 0)
		{
			try
			{
				tc += audioDelay;
				boolean doCount = true;
				
				int byte0 = 0;
				int byte1 = 0;
				int audioCodecId = -1;
				if(packetSize >= 1)
				{
					byte0 = audioPacket.getFirstByte();
					audioCodecId = ((byte0 & 0xf0) >> 4);
				}

				if(packetSize >= 2)
				{
					byte1 = audioPacket.getSecondByte();
				}

				if(audioCodecId != -1)
				{
					synchronized(audioCodecConfigs)
					{
						this.audioCodecId = audioCodecId;
					}
				}
				
				if(packetSize >= 2 && audioCodecId != -1)
				{
					// A second byte of 0 marks the configuration message. It is indexed by
					// timecode and reported as codec info each time one arrives.
					if(audioCodecId == 10) // AAC
					{
						if(byte1 == 0)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(tc), audioPacket);
								audioCodecConfigPacket.set(audioPacket);
								audioCodecConfigCount = audioCodecConfigs.size();
							}
							notifyCodecInfoAudio(audioCodecId, audioPacket);
							audioCodecConfigPending = false;
						}
					}
					else if(audioCodecId == 9) // WebM
					{
						if(byte1 == 0x00)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(tc), audioPacket);
								audioCodecConfigPacket.set(audioPacket);
								audioCodecConfigCount = audioCodecConfigs.size();
							}
							notifyCodecInfoAudio(audioCodecId, audioPacket);
							audioCodecConfigPending = false;
						}
					}
					else
					{
						// Other audio codecs end any current config with a null entry and report
						// codec info once after a reset, from their first packet.
						if(audioCodecConfigPacket.get() != null)
						{
							synchronized(audioCodecConfigs)
							{
								audioCodecConfigs.put(new Long(tc), null);
								audioCodecConfigPacket.set(null);
								audioCodecConfigCount = audioCodecConfigs.size();
							}
						}
						if(audioCodecConfigPending)
						{
							notifyCodecInfoAudio(audioCodecId, audioPacket);
							audioCodecConfigPending = false;							
						}
					}
				}
				
				long lastTC = (lastReceivedAudioTC == -1) ? 0 : tc - lastReceivedAudioTC;
				
				if(doCount)
				{
					packetCount++;

					lastReceivedAudioTC = tc;					

					// Same rule as for video, sharing the counter and maximum, so audio and video
					// packets both feed it.
					if(((packetCount - maxTimecodeCount.get() > 10) || tc > maxTimecode.get()))
					{
						maxTimecode.set(tc);
						maxTimecodeCount.set(packetCount);
					}
					
					audioPacket.setTimecodes(lastTC,tc);

					if(timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))
					{
						long ct = System.currentTimeMillis();
						if(timecodeDebug.audioCount < 30)
						{
							timecodeDebug.audioSysTime = ct;
							timecodeDebug.audioTC = tc;
							timecodeDebug.audioCount++;
						}
						else
						{				
							int type = audioPacket.getFirstByte() & 0xff;
							String typeStr = StringUtils.intToHexStr(type, 2);
							String sizeStr = StringUtils.intToStr(packetSize, 5);
		
							long diffSys = timecodeDebug.audioSysTime + (tc - timecodeDebug.audioTC) - ct;
							String diffSysStr = diffSys+"";
							if(diffSys > 0)
								diffSysStr = " " + diffSys;
									
							String infoStr = Base64.regionMatches(931 / 213, "")+stream.getContextStr()+Base64.regionMatches(19 * 55, "")+typeStr+JSON.subSequence("", 334 / 51)+sizeStr+Base64.regionMatches(98 + 93, "")+tc+""+lastTC+JSON.subSequence("", 310 / 48)+ct+""+diffSysStr;
							if(debugEnabled)
								WMSLoggerFactory.getLogger(null).debug(infoStr);
							else
								WMSLoggerFactory.getLogger(null).info(infoStr);
						}
					}
					
					if(sortPackets)
					{
						packetSorter.addAudio(audioPacket, System.currentTimeMillis());
					}
					else
					{
						audioPacket.setSeq(packetCount);
						pendingPackets.add(audioPacket);
					}
					
					newPacket(audioPacket);
					
					// Audio packets flush only when the threshold rule in checkFlush says so.
					checkFlush(tc,false);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(11 + 111, "") + stream.getContextStr()+Base64.regionMatches(41 * 37, "")+e.toString());				
			}
			audioPacket = null;
		}		
	}
	
	/**
	 * These four methods read the list published by the last flush, returning -1 or null when it
	 * is empty.
	 */
	@Override
	public int getPacketCount()
	{
		List list = playPackets.get();
		return list.size();
	}

	@Override
	public long getLastPacketTC()
	{
		long lastTC = -1;
		List list = playPackets.get();
		int size = list.size();
		if(size > 0)
		{
			AMFPacket lastPacket = (AMFPacket)list.get(size - 1);
			lastTC = lastPacket.getAbsTimecode();
		}
		return lastTC;
	}

	@Override
	public long getFirstPacketTC()
	{
		long firstTC = -1;
		List list = playPackets.get();
		if(list.size() > 0)
		{
			AMFPacket firstPacket = (AMFPacket)list.get(0);
			firstTC = firstPacket.getAbsTimecode();
		}
		return firstTC;
	}
	
	@Override
	public AMFPacket getLastPacket()
	{
		AMFPacket lastPacket = null;
		List list = playPackets.get();
		int size = list.size();
		if(size > 0)
		{
			lastPacket = (AMFPacket)list.get(size - 1);
		}
		return lastPacket;
	}

	/**
	 * Returns the current play list and records the last flushed timecodes as sent. Every call
	 * counts as a hand-off, including the one made by isPublishStreamReady.
	 */
	@Override
	public List<AMFPacket> getPlayPackets()
	{
		// mark as sent
		lastSentAudioTC = lastFlushAudioTC;
		lastSentVideoTC = lastFlushVideoTC;
		lastSentDataTC = lastFlushDataTC;
		
		return playPackets.get();
	}
	
	/**
	 * Publishes a new play list: a copy of the current one plus the packets released by the
	 * sorter, or else the whole pending list, then trimmed. It is called only from checkFlush,
	 * under flushLock. After publishing, it records the flushed timecodes, schedules a player
	 * wake-up if enabled and updates the drift offset.
	 */
	private final void flushPackets(long timecode, boolean isDataMessage, long rtTimecode)
	{
		List newPackets = new ArrayList();
		
		List list = playPackets.get();
		newPackets.addAll(list);

		int added = 0;
		if(sortPackets)
		{
			// Each packet released by the sorter gets the next sequence number. The last key frame
			// among them becomes the published key frame; if none is a key frame, the previous one
			// is kept.
			List packets = packetSorter.getPackets(rtTimecode, sortBufferSize);
			AMFPacket lastKeyFrame = null;
			Iterator<AMFPacket> it = packets.iterator();
			while(it.hasNext())
			{
				AMFPacket pkt = it.next();
				sequence++;
				pkt.setSeq(sequence);
				if(FLVUtils.isVideoKeyFrame(pkt))
					lastKeyFrame = pkt;
				newPackets.add(pkt);
				added++;
			}
			if(lastKeyFrame != null)
				lastKeyFramePacket.set(lastKeyFrame);
		}
		else
		{
			
			newPackets.addAll(pendingPackets);
			added = pendingPackets.size();
			pendingPackets.clear();
			
			if(pendingKeyFrame != null)
			{
				lastKeyFramePacket.set(pendingKeyFrame);
				pendingKeyFrame = null;
			}
		}

		trim(newPackets);

		int count = newPackets.size();

		lastFlushAudioTC = lastReceivedAudioTC;
		lastFlushVideoTC = lastReceivedVideoTC;
		lastFlushDataTC = lastReceivedDataTC;
		playPackets.set(newPackets);

		if(notifyEnabled)
		{
			scheduleNotify();
		}
		
		// drift between wall clock time and stream timecodes since the first flush
		long et = 0;
		
		// Example: the first flush, at wall clock 10000 with lastTimecode 0, sets the base and
		// gives 0. A later flush at 12000 with lastTimecode 1900 gives 2000 - 1900 = 100, so the
		// wall clock ran 100 ms ahead of stream time.
		if(flushTimecodeBase == -1)
		{
			flushTimecodeBase = rtTimecode;
			baseLastTimecode = lastTimecode;
		}
		else
		{
			et = (long)((rtTimecode - flushTimecodeBase) - (lastTimecode - baseLastTimecode));
		}
		
		timecodeOffset = et;

		if(timecodeDebug != null && (debugStreamName == null || debugStreamName.equals(stream.getName())))
		{
			long lastSeq = 0;
			int size = newPackets.size();
			if(newPackets.size() > 0)
			{
				AMFPacket lastPacket = (AMFPacket)newPackets.get(size - 1);
				lastSeq = lastPacket.getSeq();
			}
			
			long flushDelta = 0;
			if(timecodeDebug.lastFlushTC >= 0)
				flushDelta = rtTimecode-timecodeDebug.lastFlushTC;
			timecodeDebug.lastFlushTC = rtTimecode;
			
			String infoStr = JSON.subSequence("", 116 - 28)+stream.getContextStr()+JSON.subSequence("", 7 * 33)+notifyEnabled+JSON.subSequence("", 935 / 196)+added+JSON.subSequence("", 179 / 32)+count+JSON.subSequence("", 47 * 41)+et+JSON.subSequence("", -54 - 42)+rtTimecode+""+flushDelta+Base64.regionMatches(22 + 91, "")+lastSeq;
			if(debugEnabled)
				WMSLoggerFactory.getLogger(null).debug(infoStr);
			else
				WMSLoggerFactory.getLogger(null).info(infoStr);
		}
		
	}

	/**
	 * Decides whether queued packets are published now. Data messages and forced calls always
	 * flush. For audio and video, the highest timecode so far is kept, and a flush happens once it
	 * has moved at least flushThreshold past the last flush, or the wall clock has. Example with
	 * 50: after a flush at timecode 1000, a packet at 1049 flushes only if 50 ms of wall time have
	 * passed, while one at 1050 always does. The first packet after a reset only sets both marks.
	 */
	private final void checkFlush(long timecode, boolean isDataMessage)
	{
		boolean doFlush = isDataMessage;
		
		long rtTimecode = System.currentTimeMillis();

		synchronized(flushLock)
		{
			if(!doFlush)
			{			
				lastTimecode = timecode > lastTimecode ? timecode : lastTimecode;
				lastFlushTC = lastFlushTC == -1 ? lastTimecode : lastFlushTC;
				lastRTTime = rtTimecode;
				lastFlushRTTimecode = lastFlushRTTimecode == -1 ? lastRTTime : lastFlushRTTimecode;
	
				doFlush = lastTimecode >= (lastFlushTC + flushThreshold) || lastRTTime >= (lastFlushRTTimecode + flushThreshold);
				if(debugEnabled)
					WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(394 / 88, "")+stream.getContextStr()+JSON.subSequence("", 47 * 27)+doFlush+""+notifyEnabled+""+flushThreshold+JSON.subSequence("", 71 + 125)+lastTimecode+""+(lastFlushTC+flushThreshold)+JSON.subSequence("", 877 / 131)+lastRTTime+""+(lastFlushRTTimecode+flushThreshold));
				if(doFlush)
				{
					lastFlushTC = lastTimecode;
					lastFlushRTTimecode = lastRTTime;
				}
			}
			if(doFlush)
			{
				// The flush runs under flushLock, so concurrent callers publish one at a time and
				// their threshold updates do not interleave.
				flushPackets(timecode, isDataMessage, rtTimecode);
			}
		}

	}
	
	@Override
	public AMFPacket getLastKeyFrame()
	{
		return lastKeyFramePacket.get();
	}

	/**
	 * Trims a list in place, oldest packets first. Packets are dropped from the front while they
	 * are older than the newest packet's absolute timecode minus maximumLiveLatency. After three
	 * trims in a row drop nothing, a stricter pass removes everything up to the last packet still
	 * below that cutoff and caps the packet count. Finally, when a config map has more than 10
	 * entries, old entries are pruned.
	 */
	@Override
	public void trim(List<AMFPacket> list)
	{
				
		int removedCount = 0;
		int count = list.size();

		if(count != 0)
		{

			int removeCount = 0;

			// remove packets > max latency
			long absTimecode = list.get(count - 1).getAbsTimecode() - maximumLiveLatency;
			// Example with the 8000 default: a last packet at 20000 gives a cutoff of 12000, and
			// packets are removed from the front until one at 12000 or later is reached. The loop
			// stops at the first newer packet, even if older ones follow it.
			while (count > 0 &&  list.get(0).getAbsTimecode() < absTimecode)
			{
				list.remove(0);
				removeCount++;
				count--;
			}

			if (removeCount == 0)
				stallCount++;
			else
			{
				stallCount = 0;
				trimmed = true;
			}

			if (stallCount >= 3)
			{
				if (count > 0)
				{
					// Scans from the end for the last packet below the cutoff, then removes it and
					// everything before it. Example: timecodes 12000, 11990 and 12010 with a
					// cutoff of 12000 lose the first two.
					int removeIndex = count - 1;		

					// trim packets in chunks
					while (removeIndex >= 0 && list.get(removeIndex).getAbsTimecode() >= absTimecode)
					{
						removeIndex--;
					}
					for (int i = 0; i <= removeIndex; i++)
					{
						list.remove(0);
						removeCount++;
						count--;		
					}

					// remove packets > max per second
					if (maximumPacketsPerSecond > 0)
					{
						// Example: 200 packets per second over 8000 ms allow 1600 packets; with
						// 1700 left, the oldest 100 are removed.
						int maxPacketsWanted = maximumPacketsPerSecond * maximumLiveLatency / 1000;

						if (count > maxPacketsWanted)
						{
							// how many too many
							removeCount = count - maxPacketsWanted;
							// remove them
							while (removeCount > 0)
							{
								list.remove(0);
								removeCount--;
								count--;		
							}
						}
					}
				}

				stallCount = 0;
			}
			
			
			
			// Keeps the config entries from the first kept packet's timecode onward, plus the two
			// newest before it, so lookups for packets still in the list can find an earlier
			// config. Example: 12 entries with 7 before that timecode lose the oldest 5. With 2 or
			// fewer before it, nothing is removed.
			if(audioCodecConfigCount > 10)
			{
				try
				{
					if(list.size() > 0)
					{
						absTimecode = list.get(0).getAbsTimecode();
						
						int removeCount2 = 0;
						synchronized(audioCodecConfigs)
						{
							Iterator<Long> tcs = audioCodecConfigs.keySet().iterator();
							while(tcs.hasNext())
							{
								long tc = tcs.next();
								if(tc >= absTimecode)
									break;
								removeCount2++;
							}
							
							removeCount2-=2;
							for(int i=0;i<removeCount2;i++)
							{
								Long tcLong = audioCodecConfigs.firstKey();
								audioCodecConfigs.remove(tcLong);							
								
								if(audioCodecConfigs.size() <= 0)
									break;
							}
							
							audioCodecConfigCount = audioCodecConfigs.size();
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(23 * 23, ""),e);
				}
			}

			// Same pruning as for audio, applied to the video config map.
			if(videoCodecConfigCount > 10)
			{
				try
				{
					if(list.size() > 0)
					{
						absTimecode = list.get(0).getAbsTimecode();
						
						int removeCount2 = 0;
						synchronized(videoCodecConfigs)
						{
							Iterator<Long> tcs = videoCodecConfigs.keySet().iterator();
							while(tcs.hasNext())
							{
								long tc = tcs.next();
								if(tc >= absTimecode)
									break;
								removeCount2++;
							}
							
							removeCount2-=2;
							for(int i=0;i<removeCount2;i++)
							{
								Long tcLong = videoCodecConfigs.firstKey();
								videoCodecConfigs.remove(tcLong);								
								
								if(videoCodecConfigs.size() <= 0)
									break;
							}
							
							videoCodecConfigCount = videoCodecConfigs.size();
						}
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(24 + 114, ""),e);
				}
			}
			
		}
		
	}
	
	/**
	 * The no-argument form does nothing; trimming happens on each flush.
	 */
	@Override
	public void trim()
	{
	}

	/**
	 * Read by trim on every flush, so a change applies from the next flush.
	 */
	@Override
	public int getMaximumLiveLatency()
	{
		return maximumLiveLatency;
	}

	@Override
	public void setMaximumLiveLatency(int maximumLiveLatency)
	{
		this.maximumLiveLatency = maximumLiveLatency;
	}

	/**
	 * Used only for packets created after the call.
	 */
	@Override
	public int getSrc()
	{
		return src;
	}

	@Override
	public void setSrc(int src)
	{
		this.src = src;
	}
	
	/**
	 * Shuts down the transcoder runner and closes the DVR runner, under the same hold and replay
	 * rule as metadata. A held shutdown that is replayed reaches only the transcoder runner. This
	 * method does not call initPacketizers itself, so a runner that was never created is skipped.
	 */
	@Override
	public void shutdown()
	{
		boolean doPacketizerEvent = true;
		if(delayingCalls)
		{
			if(stream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayed(new PacketizerDelayHolder(5));
				doPacketizerEvent = false;
			}
			else
			{
				if(delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 1174 / 223)+stream.getContextStr()+JSON.subSequence("", 38 - 51));
				if(delayedHolders.size() > 0)
				{
					initPacketizers();					
					flushDelayed();
				}
				delayingCalls = false;
			}
		}

		if(doPacketizerEvent)
		{
			if(transcoderRunner != null)
				transcoderRunner.shutdown();
			if(dvrRunner != null)
				dvrRunner.close();
		}	
	}
	
	/**
	 * Closes the transcoder runner under the hold rule, then publishes pending packets with a
	 * forced flush. After that it clears the play list, metadata, config maps, pending packets,
	 * counters, sequence and timecode state. Unlike resetTimecodes, it keeps the sorter, the codec
	 * ids and the codec info flags, and it does not notify the other runners.
	 */
	@Override
	public void close()
	{
		boolean doPacketizerEvent = true;
		if(delayingCalls)
		{
			if(stream.getName().length() <= 0 && delayedHolders.size() <= 100)
			{
				addDelayed(new PacketizerDelayHolder(4));
				doPacketizerEvent = false;
			}
			else
			{
				if(delayedHolders.size() > 100)
					WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 75 - 10)+stream.getContextStr()+Base64.regionMatches(25 * 45, ""));
				if(delayedHolders.size() > 0)
				{
					initPacketizers();					
					flushDelayed();
				}
				delayingCalls = false;
			}
		}

		if(doPacketizerEvent)
		{
			if(transcoderRunner != null)
				transcoderRunner.close();
		}

		// The forced flush runs before the state below is cleared, so it still sees the pending
		// packets.
		checkFlush(0, true);
		
		playPackets.set(new ArrayList());
		stoppedPackets.set(new ArrayList());
		lastKeyFramePacket.set(null);

		metadataPacket.set(null);
		
		videoCodecConfigs.clear();
		videoCodecConfigCount = 0;
		videoCodecConfigPacket.set(null);
		
		audioCodecConfigs.clear();
		audioCodecConfigCount = 0;
		audioCodecConfigPacket.set(null);
		
		pendingKeyFrame = null;
		pendingPackets.clear();

		packetCount = 0;

		sequence = 0;
		
		lastReceivedAudioTC = -1;
		lastReceivedVideoTC = -1;
		lastReceivedDataTC = -1;
		
		lastSentAudioTC = -1;
		lastSentVideoTC = -1;
		lastSentDataTC = -1;
		
		lastFlushAudioTC = -1;
		lastFlushVideoTC = -1;
		lastFlushDataTC = -1;
		
		skipVideoTC = false;
		endSkipVideoTC = false;

		baseLastTimecode = -1;
		flushTimecodeBase = -1;
		lastFlushTime = -1;
		lastDebugTime = -1;
		
		lastTimecode = -1;
		lastFlushTC = -1;

		timecodeOffset = 0;
		
		maxTimecode.set(-1);
		maxTimecodeCount.set(-1);
		stallCount = 0;
		trimmed = false;

		if(timecodeDebug != null)
			timecodeDebug = new PacketTimecodeDebug();
	}


	/**
	 * The value kept by the update rule applied when a packet is counted; -1 until the first audio
	 * or video packet is counted.
	 */
	@Override
	public long getMaxTimecode()
	{
		return maxTimecode.get();
	}
	
	/**
	 * Drift computed at the last flush; 0 after a reset or close until a second flush.
	 */
	@Override
	public long getTimecodeOffset()
	{
		return timecodeOffset;
	}
	
	/**
	 * Publishes the newest received timecode of any kind, never below 0, as a global log value,
	 * unless one is already set.
	 */
	@Override
	public void updateLoggingValues()
	{
		long lastTimecode = Math.max(lastReceivedAudioTC, Math.max(lastReceivedVideoTC, lastReceivedDataTC));
		if(lastTimecode < 0)
			lastTimecode = 0;
		
		if(!WMSLoggerFactory.isGlobalLogValueSet(JSON.subSequence("", 13 - 8)))
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(76 + 82, ""),new Long(lastTimecode));
	}
	
	@Override
	public long getLastReceivedAudioTC() 
	{
		return lastReceivedAudioTC;
	}

	@Override
	public long getLastReceivedVideoTC() 
	{
		return lastReceivedVideoTC;
	}

	@Override
	public long getLastReceivedDataTC() 
	{
		return lastReceivedDataTC;
	}

	/**
	 * These are updated only by getPlayPackets.
	 */
	@Override
	public long getLastSentAudioTC() 
	{
		return lastSentAudioTC;
	}

	@Override
	public long getLastSentVideoTC() 
	{
		return lastSentVideoTC;
	}

	@Override
	public long getLastSentDataTC() 
	{
		return lastSentDataTC;
	}

	/**
	 * Captured at each flush from the received values.
	 */
	@Override
	public long getLastFlushAudioTC() {
		return lastFlushAudioTC;
	}

	@Override
	public long getLastFlushVideoTC() {
		return lastFlushVideoTC;
	}

	@Override
	public long getLastFlushDataTC() {
		return lastFlushDataTC;
	}

	/**
	 * lastFlushTC and lastFlushRTTimecode move only on threshold flushes, not on data or forced
	 * flushes.
	 */
	@Override
	public long getLastFlushTimecode()
	{
		return lastFlushTC;
	}

	@Override
	public long getLastFlushRTTimecode()
	{
		return lastFlushRTTimecode;
	}

	@Override
	public long getLastFlushTime()
	{
		return lastFlushTime;
	}

	/**
	 * Returns the config in effect at a timecode: the entry at exactly that time, else the latest
	 * earlier entry, else the earliest entry; null when the map is empty. Example with entries at
	 * 1000 and 5000: 5000 gives the 5000 entry, 3000 gives 1000, and 500 falls back to 1000. A
	 * null value, which marks a config-less codec, comes back as null.
	 */
	@Override
	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		AMFPacket acp = null;
		Long tcLong = new Long(timecode);
		synchronized(audioCodecConfigs)
		{
			if(audioCodecConfigs.size() > 0)
			{
				SortedMap packetMap = audioCodecConfigs.tailMap(tcLong);
				Long lastKey;
				if(packetMap.size() > 0 && (lastKey = (Long)packetMap.firstKey()).longValue() == timecode)
					acp = (AMFPacket)packetMap.get(lastKey);
				else
				{
					packetMap = audioCodecConfigs.headMap(tcLong);
					if(packetMap.size() > 0)
					{
						lastKey = (Long)packetMap.lastKey();
						acp = (AMFPacket)packetMap.get(lastKey);
					}
					else
						acp = (AMFPacket)audioCodecConfigs.get(audioCodecConfigs.firstKey());
				}
			}
		}
		return acp;
	}
	
	/**
	 * Lets other code index a config packet by timecode. It becomes the current config, and the
	 * count is updated so trim can prune it.
	 */
	@Override
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(audioCodecConfigs)
		{
			audioCodecConfigs.put(new Long(timecode), packet);
			audioCodecConfigPacket.set(packet);
			audioCodecConfigCount = audioCodecConfigs.size();					
		}
	}
	
	/**
	 * Reads the NAL length field size from the H.264 or H.265 config record in effect at the
	 * timecode. It falls back to 4 when no record applies, the record holds only a header, the
	 * record fails to decode, or the codec is neither 7 nor 12.
	 */
	public int getNALUnitSizeLength(long timecode,int videoCodecId)
	{
		int nalUnitSizeLength = 4;
		
		AMFPacket videoCodecConfigPacket = getVideoCodecConfigPacket(timecode);
		if(videoCodecConfigPacket != null)
		{
			byte[] configBytes = videoCodecConfigPacket.getData();
			int packetSize = videoCodecConfigPacket.getSize();
			
			if(configBytes != null && packetSize > 5)
			{
				if (videoCodecId == 7) // H.264
				{
					H264CodecConfigInfo config = H264Utils.decodeAVCC(configBytes, 5);
					if(config != null)
						nalUnitSizeLength = config.getNALUnitLen();
				}
				else if (videoCodecId == 12) // H.265
				{
					H265CodecConfigInfo config = H265Utils.decodeHVCC(configBytes, 5, configBytes.length-5);
					if(config != null)
						nalUnitSizeLength = config.getNALUnitLen();
				}
			}			
		}
		return nalUnitSizeLength;
	}


	/**
	 * Same lookup as the audio version, over the video config map.
	 */
	@Override
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		AMFPacket vcp = null;
		Long tcLong = new Long(timecode);
		synchronized(videoCodecConfigs)
		{
			if(videoCodecConfigs.size() > 0)
			{
				SortedMap packetMap = videoCodecConfigs.tailMap(tcLong);
				Long lastKey;
				if(packetMap.size() > 0 && (lastKey = (Long)packetMap.firstKey()).longValue() == timecode)
					vcp = (AMFPacket)packetMap.get(lastKey);
				else
				{
					packetMap = videoCodecConfigs.headMap(tcLong);
					if(packetMap.size() > 0)
					{
						lastKey = (Long)packetMap.lastKey();
						vcp = (AMFPacket)packetMap.get(lastKey);
					}
					else
					{
						vcp = (AMFPacket)videoCodecConfigs.get(videoCodecConfigs.firstKey());							
					}
				}
			}
		}
		return vcp;
	}
	
	/**
	 * Same as the audio version, over the video config map.
	 */
	@Override
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		synchronized(videoCodecConfigs)
		{
			videoCodecConfigs.put(new Long(timecode), packet);
			videoCodecConfigPacket.set(packet);
			videoCodecConfigCount = videoCodecConfigs.size();					
		}
	}

	/**
	 * A player starting the stream receives the stored merged metadata first, if any has arrived
	 * since the last reset or close.
	 */
	@Override
	public void onStreamStart(List list, long absoluteTC)
	{
		AMFPacket metaDataPacket = metadataPacket.get();
		if(metaDataPacket != null)
			list.add(metaDataPacket);
	}
	
	/**
	 * Publishes pending packets with a forced flush when there are any. With sorting on, the
	 * pending list stays empty, so this does nothing.
	 */
	@Override
	public void flush()
	{
		if(pendingPackets.size() > 0)
			checkFlush(0,true);
	}

	/**
	 * Looks up an existing packetizer for this stream's name without creating one.
	 */
	@Override
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return stream.getStreams().getLiveStreamPacketizer(stream.getName(), name, false);
	}

	/**
	 * The id from the most recent complete packet, or from the setter; -1 until one is known.
	 */
	@Override
	public int getVideoCodecId()
	{
		synchronized(videoCodecConfigs)
		{
			return videoCodecId;
		}
	}

	@Override
	public int getAudioCodecId()
	{
		synchronized(audioCodecConfigs)
		{
			return audioCodecId;
		}
	}

	/**
	 * Overrides the id taken from packets. The next complete packet of that kind replaces it
	 * again.
	 */
	@Override
	public void setVideoCodecId(int videoCodecId)
	{
		synchronized(audioCodecConfigs)
		{
			this.videoCodecId = videoCodecId;
		}
	}

	@Override
	public void setAudioCodecId(int audioCodecId)
	{
		synchronized(audioCodecConfigs)
		{
			this.audioCodecId = audioCodecId;
		}
	}

	/**
	 * Reports whether players can start. For each kind that is checked, it needs a known codec id,
	 * at least one config entry for AAC, H.264 or H.265, and a non-config packet of that kind with
	 * at least 2 bytes in the play list. Example: AAC audio with its config but no audio frame
	 * flushed yet is not ready.
	 */
	@Override
	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		boolean ready = true;
		AMFPacket audioPacket = null;
		AMFPacket videoPacket = null;

		// Calling getPlayPackets here also marks the flushed timecodes as sent.
		List packets = getPlayPackets();
		if(packets != null && packets.size() > 0)
		{
			AMFPacket pkt = null;
			// Scans from the newest packet and stops once it has found one packet of each kind.
			for(int i=packets.size()-1;i>=0;i--)
			{
				pkt = (AMFPacket)packets.get(i);
				int type = pkt.getType();
				if(type == 0x08)
				{
					if(audioPacket == null)
						if(pkt.getSize() >= 2 && !FLVUtils.isAudioCodecConfig(pkt))
							audioPacket = pkt;
				}
				else if(type == 0x09)
					if(videoPacket == null)
						if(pkt.getSize() >= 2 && !FLVUtils.isVideoCodecConfig(pkt))
							videoPacket = pkt;
				if(videoPacket != null && audioPacket != null)
					break;
			}
		}

		if(checkAudio)
		{
			int audioCodecId = getAudioCodecId();
			if(audioCodecId != -1)
			{
				if(audioCodecId == 10) // AAC
				{
					int configCount = 0;
					synchronized(audioCodecConfigs)
					{
						configCount = audioCodecConfigs.size();
					}
					if(configCount <= 0)
						ready = false;
				}
			}
			else
				ready = false;
			if(audioPacket == null)
				ready = false;
		}

		if(checkVideo)
		{
			int videoCodecId = getVideoCodecId();
			if(videoCodecId != -1)
			{
				if(videoCodecId == 7 || videoCodecId == 12) // H.264 or H.265
				{
					int configCount = 0;
					synchronized(videoCodecConfigs)
					{
						configCount = videoCodecConfigs.size();
					}
					if(configCount <= 0)
						ready = false;						
				}
			}
			else
				ready = false;
			if(videoPacket == null)
				ready = false;
		}
		
		return ready;
	}

	/**
	 * Read by trim's stricter pass to cap the play list length.
	 */
	public int getMaximumPacketsPerSecond()
	{
		return maximumPacketsPerSecond;
	}

	@Override
	public void setMaximumPacketsPerSecond(int maximumPacketsPerSecond)
	{
		this.maximumPacketsPerSecond = maximumPacketsPerSecond;
	}

	/**
	 * Extra data maps for a kind are merged into one pending map, with later keys overriding,
	 * until the next packet of that kind is created. A null map is ignored.
	 */
	@Override
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData) {
		if (extraData != null) {
			if (this.audioExtraData == null)
				this.audioExtraData = new HashMap<String, IAMFPacketExtraData>();
			this.audioExtraData.putAll(extraData);
		}
	}

	@Override
	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData) {
		if (extraData != null) {
			if (this.videoExtraData == null)
				this.videoExtraData = new HashMap<String, IAMFPacketExtraData>();
			this.videoExtraData.putAll(extraData);
		}
	}

	@Override
	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData) {
		if (extraData != null) {
			if (this.dataExtraData == null)
				this.dataExtraData = new HashMap<String, IAMFPacketExtraData>();
			this.dataExtraData.putAll(extraData);
		}
	}

}
