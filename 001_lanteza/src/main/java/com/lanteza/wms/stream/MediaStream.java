/*
 * Holds one stream's state inside a MediaStreamMap: its name, extension and play window, the size,
 * received bytes and timecode of the audio, video and data packet being assembled, and links to
 * its client, player and net connection. The send methods build AMF status replies inside
 * ResponseFunction objects. They either queue them on the client's ResponseFunctions or write them
 * to a given OutputStream and return the bytes written. Data from send is broadcast through the
 * parent map and dispatched to callbacks at once. sendDirect data waits in a queue until
 * processSendDirectMessages finds a data-packet boundary. Listener sets are copied under their own
 * monitor before each notification.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataByteArray;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class MediaStream implements IMediaStream 
{
	/**
	 * Pairs one serialized sendDirect payload with the encoding it was serialized for. When it is
	 * replayed, a targetEncoding above zero gives data type 0xf and zero gives 0x12, so the two
	 * values must stay together until processSendDirectMessages drains the queue.
	 */
	class SendDirectMessage
	{
		byte[] payload = null; 
		int targetEncoding = 0; 
		
		public SendDirectMessage(byte[] payload, int targetEncoding)
		{
			this.payload = payload;
			this.targetEncoding = targetEncoding;
		}
	}
	
	public final static String FLV_STREAM_EXT = "";
	public final static String MP3_STREAM_EXT = "";
	public final static String ID3_STREAM_EXT = "";
	public final static String MP4_STREAM_EXT = "";
	public final static String SMIL_STREAM_EXT = "";
	public final static String NGRP_STREAM_EXT = "";
	public final static String AMLST_STREAM_EXT = "";
	/**
	 * Not final, so it can be reassigned at run time. The ext field takes its value when each
	 * stream is constructed, and setName(String) passes it again. A change therefore affects later
	 * streams and later calls, but not ext values already stored.
	 */
	public static String BASE_STREAM_EXT = JSON.subSequence("", 35 * 63);

	/**
	 * Selects the control byte array that sendControlBytes wraps. Only these four values have a
	 * case, so any other type, 2 included, makes sendControlBytes send nothing and return 0.
	 */
	public final static int SEND_CONTROL0 = 0;
	public final static int SEND_CONTROL1 = 1;
	public final static int SEND_CONTROL3 = 3;
	public final static int SEND_CONTROL4 = 4;
	public final static String STREAM_DEFAULTNAME = "";

	/**
	 * Stream id set by init. Every response built here copies it as its source, and
	 * getUniqueStreamIdStr appends it to the client id.
	 */
	protected int src = 0;
	protected String name = "";
	/**
	 * The size, timecode and byte-count fields are read and written under lock. Each size holds
	 * the declared length of the packet being assembled on its channel, and addAudioData,
	 * addVideoData and addDataData count received bytes against it.
	 */
	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;
	/**
	 * Message type for data packets. processSendDirectMessages overwrites it with 0xf or 0x12 for
	 * each replayed message, so afterwards it holds the type of the last one replayed.
	 */
	protected int dataType = 0x12;
	protected MediaStreamMap parent = null;
	protected IClient client = null;
	protected INetConnection netConnection = null;
	protected boolean isRecord = false;
	protected boolean isAppend = false;
	protected boolean isPlay = false;
	protected boolean isClustered = false;
	/**
	 * Play window stored by setName from startTime and endTime; the one- and two-argument setName
	 * overloads store -2 and -1.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected String ext = BASE_STREAM_EXT;
	protected int playTransition = 0;
	protected boolean isPlaying = true;
	protected boolean isOpen = false;
	protected int bufferTime = 0;
	/**
	 * Optional player. Name changes, buffer time, logging, length and size are forwarded only when
	 * it is set, and shutdown clears it after shutting it down.
	 */
	protected IMediaStreamPlay player = null;
	protected WMSProperties properties = new WMSProperties();
	protected String streamType = JSON.subSequence("", 55 * 15); 

	protected FastPlaySettings fastPlaySettings = null;
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	/**
	 * Maps a handler name to the single callback invoked for it. The callbackListeners set
	 * receives every message whose first item is a handler name, after the named callback has run.
	 */
	protected Map<String, IMediaStreamCallback> callbacks = new HashMap<String, IMediaStreamCallback>();
	protected Set<IMediaStreamCallback> callbackListeners = new HashSet<IMediaStreamCallback>();

	protected Set<IMediaStreamActionNotify> actionListeners = new HashSet<IMediaStreamActionNotify>();
	protected Set<IMediaStreamH264SEINotify> h264SEIListeners = new HashSet<IMediaStreamH264SEINotify>();
	protected Set<IMediaStreamLivePacketNotify> livePacketListeners = new HashSet<IMediaStreamLivePacketNotify>();
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	/**
	 * Bytes counted so far for the packet in progress on each channel. Each counter returns to 0
	 * when it exactly reaches the matching size, which marks the packet complete.
	 */
	protected int audioBytes = 0;
	protected int videoBytes = 0;
	protected int dataBytes = 0;
	protected String queryStr = "";
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;

	protected IMediaStreamMetaDataProvider metaDataProvider = null;
	
	protected int headerSize = 0;
	
	protected RTPStream rtpStream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	
	/**
	 * Null whenever nothing is queued, which isSendDirectMessages relies on. The list is created
	 * on the first queued message and set back to null when drained, both under sendDirectLock.
	 */
	protected List<SendDirectMessage> sendDirectMessages = null;
	protected Object sendDirectLock = new Object();

	protected boolean isMediaCasterPlay = true;
	protected boolean mergeOnMetadata = true;
	protected Object transcoderLock = new Object();
	/**
	 * Created lazily by putLiveStreamTranscoder under transcoderLock. Every reader takes the same
	 * lock and treats null as empty; dvrMap and dvrLock below follow the same rule.
	 */
	protected Map<String, ILiveStreamTranscoder> transcoderMap = null;

	protected Object dvrLock = new Object();
	protected Map<String, ILiveStreamDvrRecorder> dvrMap = null;
	
	protected boolean isTranscodeResult = false;
	protected boolean isPublisherStream = false;
	
	protected long tss = 0;
	protected String dvrRecorderList = null;
	protected String dvrRecorder = null;
	protected String dvrRepeater = null;
	protected IMediaStreamPlay dvrPlayer = null;	
	
	/**
	 * Guards name, sizes, byte counts, timecodes and the record, play and append flags. The
	 * receive-audio, receive-video and FPS fields use the object's own monitor instead, so the two
	 * groups never share a lock.
	 */
	protected Object lock = new Object();

	
	/**
	 * Empty hook for subclasses; close calls it last, after the player has been closed.
	 */
	protected void reset()
	{
		
	}

	/**
	 * Sets the parent map and the id, then copies the given properties into this stream's own
	 * WMSProperties. When the map has an application instance, that instance's stream properties
	 * are copied in next. isAppend is then read from the result under a fixed key, with its
	 * current value as the default, so a missing key leaves it false.
	 */
	public void init(MediaStreamMap streams, int streamid, WMSProperties streamProperties)
	{
		this.parent = streams;
		this.src = streamid;
		
		WMSProperties.cloneProperties(streamProperties, this.properties);
		
		IApplicationInstance appInstance = streams.getAppInstance();

		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getStreamProperties(),this.properties);
		
		isAppend = properties.getPropertyBoolean(Base64.regionMatches(-58 - 13, ""), isAppend);
	}

	/**
	 * Getter for buffer time for this stream.
	 *
	 * @return Current value of this stream buffer time.
	 */
	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * A setter for stream buffer time.
	 * @param bufferTime Desired buffer time
	 */
	public void setBufferTime(int bufferTime)
	{
		int oldBufferTime = this.bufferTime;
		this.bufferTime = bufferTime;
		// Forwards the new value to an attached player so playback uses it at once. Without a
		// player only the field changes, and setPlayer does not pass the stored value to a player
		// attached later.
		if (player != null)
		{
			player.setBufferTime(bufferTime);
		}
	}

	/**
	 * Getter for the isPlaying flag.
	 * @return isPlaying value.
	 */
	public boolean isPlaying()
	{
		return isPlaying;
	}

	/**
	 * Sets the flag that tells whether this stream is playing back media.
	 * @param isPlaying Indicates if this Stream is playing back media or not.
	 */
	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	/**
	 * Synchronized on lock so a reader sees the size last written by setAudioSize from another
	 * thread; the video and data getters below work the same way.
	 */
	public int getAudioSize()
	{
		synchronized(lock)
		{
			return audioSize;
		}
	}

	public int getVideoSize()
	{
		synchronized(lock)
		{
			return videoSize;
		}
	}

	public int getDataSize()
	{
		synchronized(lock)
		{
			return dataSize;
		}
	}

	/**
	 * Empty hooks called at the start of a packet. processSendDirectMessages calls startDataPacket
	 * after setting type, timecode and size and before counting the payload, so an override
	 * already sees those values.
	 */
	public void startAudioPacket()
	{
		
	}
	
	public void startVideoPacket()
	{
		
	}

	public void startDataPacket()
	{
		
	}
	
	
	public void setAudioSize(int size)
	{
		synchronized(lock)
		{
			audioSize = size;
		}
	}

	public void setVideoSize(int size)
	{
		synchronized(lock)
		{
			videoSize = size;
		}
	}

	public void setDataSize(int size)
	{
		synchronized(lock)
		{
			dataSize = size;
		}
	}

	/**
	 * Not synchronized, unlike the name and timecode accessors.
	 */
	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public String getName()
	{
		synchronized(lock)
		{
			return name;
		}
	}

	/**
	 * Passes no subname, BASE_STREAM_EXT, STREAM_DEFAULTNAME as query string, start -2, end -1 and
	 * transition 1. The two-argument form below differs only in the extension.
	 */
	public void setName(String name)
	{
		setName(name, null, BASE_STREAM_EXT, STREAM_DEFAULTNAME, -2, -1, 1);
	}

	public void setName(String name, String ext)
	{
		setName(name, null, ext, STREAM_DEFAULTNAME, -2, -1, 1);
	}

	/**
	 * Changes only the name field. Unlike setName, it does not register the name with the parent
	 * map, does not touch ext, the play window or the query string, and does not tell the player.
	 */
	public void setJustName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}

	/**
	 * Forwards only to the player: no field of this stream changes, and without a player the call
	 * does nothing. stopName below behaves the same.
	 */
	public void switchName(String name, String subname, String ext, String queryStr, double startTime, double endTime, int transition)
	{
		if (this.player != null)
		{
			this.player.switchName(name, subname, ext, queryStr, startTime, endTime, transition);
		}
	}

	public void stopName(String name, String subname, String ext, String queryStr, double startTime, double endTime, int transition)
	{
		if (this.player != null)
		{
			this.player.stopName(name, subname, ext, queryStr, startTime, endTime, transition);
		}
	}
	
	/**
	 * For a stream that is not a play stream, the name is first registered in the parent map, so
	 * parent must be set. Name, extension, window, transition and query string are then stored
	 * together under lock. Finally the player, if any, receives the same values.
	 */
	public void setName(String name, String subname, String ext, String queryStr, double startTime, double endTime, int transition)
	{
		if (isPlay == false)
		{
			parent.setStreamName(this,name);
		}

		synchronized(lock)
		{
			this.name = name;
			this.ext = ext;
			this.playStart = startTime;
			this.playLen = endTime;
			this.playTransition = transition;
			this.queryStr = queryStr;
		}
		if (this.player != null)
		{
			this.player.setName(name, subname, ext, queryStr, startTime, endTime, transition);
		}
	}
	
	/**
	 * Tears down in a fixed order. The application instance drops this stream from its play
	 * streams by name, the player is shut down and released, and a non-play stream's name is
	 * cleared from the parent map. That last step uses parent directly, so a non-play stream needs
	 * a map from init.
	 */
	public void shutdown()
	{
		if (parent != null)
		{
			IApplicationInstance appInstance = parent.getAppInstance();
			if (appInstance != null)
				appInstance.removePlayStreamByName(this);
		}

		if (this.player != null)
			this.player.shutdown();
		this.player = null;
		
		if (isPlay == false)
		{
			parent.clearStreamName(name,this);
		}
	}

	public long getAudioTC()
	{
		synchronized(lock)
		{
			return audioTC;
		}
	}

	public void setAudioTC(long timecode)
	{
		synchronized(lock)
		{
			audioTC = timecode;
		}
	}

	/**
	 * Absolute mode replaces the timecode; otherwise the value is a delta. For example, audioTC
	 * 1000 with setAudioTC(40, false) becomes 1040. setDataTC and setVideoTC with the flag follow
	 * the same rule.
	 */
	public void setAudioTC(long timecode, boolean isAbsolute)
	{
		synchronized(lock)
		{
			if (isAbsolute)
				audioTC = timecode;
			else
				audioTC += timecode;
		}
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int type)
	{
		this.dataType = type;
	}

	public long getDataTC()
	{
		synchronized(lock)
		{
			return dataTC;
		}
	}

	public void setDataTC(long timecode, boolean isAbsolute)
	{
		synchronized(lock)
		{
			if (isAbsolute)
				this.dataTC = timecode;
			else
				this.dataTC += timecode;
		}
	}

	public void setDataTC(long timecode)
	{
		synchronized(lock)
		{
			this.dataTC = timecode;
		}
	}

	public long getVideoTC()
	{
		synchronized(lock)
		{
			return videoTC;
		}
	}

	public void setVideoTC(long timecode, boolean isAbsolute)
	{
		synchronized(lock)
		{
			if (isAbsolute)
				videoTC = timecode;
			else
				videoTC += timecode;
		}
	}

	public void setVideoTC(long timecode)
	{
		synchronized(lock)
		{
			this.videoTC = timecode;
		}
	}

	public boolean isRecord()
	{
		synchronized(lock)
		{
			return isRecord;
		}
	}

	public void setRecord(boolean isRecord)
	{
		synchronized(lock)
		{
			this.isRecord = isRecord;
		}
	}

	public boolean isPlay()
	{
		synchronized(lock)
		{
			return isPlay;
		}
	}

	public void setPlay(boolean isPlay)
	{
		synchronized(lock)
		{
			this.isPlay = isPlay;
		}
	}
	
	/**
	 * Always returns true in this class.
	 */
	public boolean idle()
	{
		return true;
	}

	public IClient getClient()
	{
		return client;
	}
	
	public int getClientId()
	{
		return client==null?-1:client.getClientId();
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public MediaStreamMap getStreams()
	{
		return parent;
	}

	public void packetComplete()
	{
	}

	public int sendPlayReset(String name)
	{
		return sendPlayReset(null, name);
	}

	/**
	 * Builds one status message with four fields: the stream name inside a text field and the
	 * client id as a number, bound to the stream's data AMF object and source id. With no stream
	 * given, the message is queued on the client's ResponseFunctions and 0 is returned. Otherwise
	 * it is written with the flag true and the byte count is returned.
	 */
	public int sendPlayReset(java.io.OutputStream outputStream, String name)
	{
		int size = 0;

		ResponseFunctions rfs = null;

		// The client is dereferenced before anything else, so this method needs a client even when
		// an OutputStream is given.
		rfs = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();

		ResponseFunction rf = new ResponseFunction(this, getRespAMFDataObj());
		rf.createDefaultMessage(Base64.regionMatches(241 / 36, ""), 0.0);
		rf.setSrc(this.src);

		AMFDataObj amfobj = new AMFDataObj();
		amfobj.put(Base64.regionMatches(8 - 1, ""), new AMFDataItem(JSON.subSequence("", 18 + 100)));
		amfobj.put(Base64.regionMatches(124 + 15, ""), new AMFDataItem(Base64.regionMatches(37 + 117, "")));
		amfobj.put(Base64.regionMatches(-55 + 115, ""), new AMFDataItem(JSON.subSequence("", 51 * 47)+name+""));
		amfobj.put(Base64.regionMatches(-12 - 7, ""), new AMFDataItem(clientId));
		rf.addBody(amfobj);

		if (outputStream == null)
		{
			rfs.add(rf);
		}
		else
		{
			// The cast reads the send chunk size from the concrete Client, so direct writes need
			// the client to be a Client instance. Every direct write in this class uses the same
			// cast.
			size += rf.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		return size;
	}

	
	/**
	 * In this class it returns a new empty array, whichever value isHLS has.
	 */
	public byte[] getBurstStartStop(boolean isHLS)
	{
		int cmd = isHLS ? 0x20 : 0x1f;
		return new byte[] {};
	}

	/**
	 * Wraps the byte array chosen by type in a ResponseFunction bound to the client. Without an
	 * OutputStream it is queued on the client's ResponseFunctions, or dropped when there is no
	 * client; with one it is written at the client's chunk size. Only written bytes are counted,
	 * so queued messages and unknown types return 0. Callers chain these, as sendPlaySeek does
	 * with SEND_CONTROL1, 4 and 0 in that order.
	 */
	public int sendControlBytes(int type, OutputStream outputStream)
	{
		byte[] cmd = null;

		int size = 0;

		switch (type)
		{
			case SEND_CONTROL0:
				cmd = new byte[]
				{
					
				};
				break;
			case SEND_CONTROL1:
				cmd = new byte[]
				{
					
				};
				break;
			case SEND_CONTROL3:
				cmd = new byte[]
				{
					
				};
				break;
			case SEND_CONTROL4:
				cmd = new byte[]
				{
					
				};
				break;
		}
		if (cmd != null)
		{
			ResponseFunction rf = new ResponseFunction(getClient());
			rf.addBytes(cmd);

			if (outputStream == null)
			{
				IClient client = getClient();
				if (client != null)
				{
					ResponseFunctions rfs = client.getRespFunctions();
					rfs.add(rf);
				}
			}
			else
			{
				size += rf.write(outputStream, ((Client) client).getSendChunkSize());
			}
		}
		return size;
	}

	public int sendStreamNotFound(String name)
	{
		return sendStreamNotFound(null, name);
	}

	/**
	 * Same pattern as sendPlayReset, plus a fifth field holding the bare name beside the name
	 * embedded in text. The direct write uses the two-argument form without the boolean flag.
	 */
	public int sendStreamNotFound(java.io.OutputStream outputStream, String name)
	{
		int size = 0;

		ResponseFunctions rfs = null;

		rfs = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();

		ResponseFunction rf = new ResponseFunction(this, getRespAMFDataObj());
		rf.createDefaultMessage(JSON.subSequence("", -50 - 32), 0.0);
		rf.setSrc(this.src);

		AMFDataObj amfobj = new AMFDataObj();
		amfobj.put(JSON.subSequence("", 59 * 23), new AMFDataItem(JSON.subSequence("", 47 - 7)));
		amfobj.put(Base64.regionMatches(2 + 24, ""), new AMFDataItem(JSON.subSequence("", 19 + 85)));
		amfobj.put(Base64.regionMatches(78 + 113, ""), new AMFDataItem(JSON.subSequence("", 900 / 216)+name+JSON.subSequence("", 513 / 135)));
		amfobj.put(Base64.regionMatches(1031 / 155, ""), new AMFDataItem(clientId));
		amfobj.put(JSON.subSequence("", 58 + 59), new AMFDataItem(name));
		rf.addBody(amfobj);

		if (outputStream == null)
		{
			rfs.add(rf);
		}
		else
		{
			size += rf.write(outputStream, ((Client) client).getSendChunkSize());
		}

		return size;
	}

	public int sendPlayStop(long timecode, String name)
	{
		return sendPlayStop(null, timecode, name);
	}

	/**
	 * Sends SEND_CONTROL1 first, then the stop status. A negative timecode is not set on the
	 * message and makes the direct write pass false. So timecode -1 gives no timecode and flag
	 * false, while 0 gives both.
	 */
	public int sendPlayStop(java.io.OutputStream outputStream, long timecode, String name)
	{
		int size = 0;

		ResponseFunctions rfs = null;
		
		rfs = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();

		size += sendControlBytes(SEND_CONTROL1, outputStream);

		ResponseFunction rf = new ResponseFunction(this, getRespAMFDataObj());
		rf.createDefaultMessage(Base64.regionMatches(82 - 42, ""), 0.0);
		rf.setSrc(this.src);
		if (timecode >= 0)
			rf.setTimecode(timecode);

		AMFDataObj amfobj = new AMFDataObj();
		amfobj.put(JSON.subSequence("", 87 + 96), new AMFDataItem(JSON.subSequence("", 41 * 39)));
		amfobj.put(JSON.subSequence("", 119 - 20), new AMFDataItem(JSON.subSequence("", 37 * 3)));
		amfobj.put(Base64.regionMatches(19 * 7, ""), new AMFDataItem(Base64.regionMatches(98 + 86, "")+name+""));
		amfobj.put(JSON.subSequence("", 60 - 54), new AMFDataItem(clientId));
		// The value of this field is an empty string.
		amfobj.put(Base64.regionMatches(-66 - -32, ""), new AMFDataItem(""));
		amfobj.put(JSON.subSequence("", 861 / 130), new AMFDataItem(name));
		rf.addBody(amfobj);

		if (outputStream == null)
		{
			rfs.add(rf);
		}
		else
		{
			size += rf.write(outputStream, timecode >= 0, ((Client)client).getSendChunkSize());
		}

		return size;
	}

	/**
	 * Starts with four fixed fields, including the name in text and the client id, then a
	 * fast-play flag that is true only when fastPlaySettings is set. Only then are the multiplier,
	 * start timecode and direction added. The start timecode is getStartTC plus getStartTCOffset,
	 * so 5000 and 200 give 5200. With no settings, only the false flag follows the four fields.
	 */
	private final AMFDataObj buildPlayDetailsObj(String name) 
	{
		double clientId = (double)getClient().getClientId();
		AMFDataObj amfdataobj = new AMFDataObj();
		amfdataobj.put(JSON.subSequence("", 1005 / 160), new AMFDataItem(Base64.regionMatches(47 - -62, "")));
		amfdataobj.put(Base64.regionMatches(678 / 165, ""), new AMFDataItem(Base64.regionMatches(656 / 118, "")));
		amfdataobj.put(JSON.subSequence("", 54 - 2), new AMFDataItem(JSON.subSequence("", 859 / 129) + name + ""));
		amfdataobj.put(Base64.regionMatches(199 / 47, ""), new AMFDataItem(clientId));

		boolean fastPlay = fastPlaySettings==null?false:true;
		double playRate = fastPlaySettings==null?1.0f:fastPlaySettings.getMultiplier();
		long startTC = fastPlaySettings==null?0:fastPlaySettings.getStartTC()+fastPlaySettings.getStartTCOffset();
		int direction = fastPlaySettings==null?1:fastPlaySettings.getDirection();
		amfdataobj.put(Base64.regionMatches(40 + 18, ""), new AMFDataItem(fastPlay));
		if (fastPlay)
		{
			amfdataobj.put(JSON.subSequence("", 68 - 34), new AMFDataItem(playRate));
			amfdataobj.put(Base64.regionMatches(23 * 17, ""), new AMFDataItem(startTC));
			amfdataobj.put(JSON.subSequence("", -5 - -64), new AMFDataItem(direction));
		}
		return amfdataobj;
	}

	/**
	 * Mind the argument order: this overload and the next take timecode before cursorpos, while
	 * the five-argument form takes cursorpos first, so both swap them on the call.
	 */
	public int sendPlaySeek(long timecode, long cursorpos, String name)
	{
		return sendPlaySeek(null, cursorpos, timecode, name,null);
	}

	public int sendPlaySeek(java.io.OutputStream outputStream, long timecode, long cursorpos, String name)
	{
		return sendPlaySeek(outputStream, cursorpos, timecode, name,null);
	}

	/**
	 * Sends control bytes SEND_CONTROL1, 4 and 0. Next come either the given transition actions or
	 * one seek status with cursorpos and src in its text, then the play-details message, then the
	 * play-status message if the client supports it. With a null stream all are queued in that
	 * order; otherwise each is written in turn and the write sizes are added to the result.
	 */
	public int sendPlaySeek(java.io.OutputStream outputStream, long cursorpos, long timecode, String name, List<Integer> transitionActions)
	{
		int size = 0;

		ResponseFunctions rfs = null;

		rfs = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();

		size += sendControlBytes(SEND_CONTROL1, outputStream);

		size += sendControlBytes(SEND_CONTROL4, outputStream);

		size += sendControlBytes(SEND_CONTROL0, outputStream);

		if (transitionActions != null)
		{
			sendPlayActions(transitionActions,outputStream, timecode, cursorpos);		
		}
		else
		{
			ResponseFunction rf = new ResponseFunction(this, getRespAMFDataObj());
			rf.createDefaultMessage(Base64.regionMatches(215 / 66, ""), 0.0);
			rf.setSrc(this.src);
			rf.setTimecode(timecode);

			AMFDataObj amfobj = new AMFDataObj();
			amfobj.put(JSON.subSequence("", 1 - 56), new AMFDataItem(Base64.regionMatches(28 - -27, "")));
			amfobj.put(JSON.subSequence("", 13 - 7), new AMFDataItem(JSON.subSequence("", 15 * 59)));
			// The text is concatenated from fixed pieces around cursorpos and src, so cursorpos
			// 1500 and src 1 place "1500" and "1" into it.
			amfobj.put(Base64.regionMatches(86 + 41, ""), new AMFDataItem(Base64.regionMatches(-49 - -13, "")+cursorpos+JSON.subSequence("", 78 + 18)+src+Base64.regionMatches(-27 - 22, "")));
			amfobj.put(JSON.subSequence("", -5 - -19), new AMFDataItem(name));
			amfobj.put(Base64.regionMatches(-37 - 47, ""), new AMFDataItem(clientId));
			rf.addBody(amfobj);

			if (outputStream == null)
			{
				rfs.add(rf);
			}
			else
			{
				size += rf.write(outputStream, true, ((Client) client).getSendChunkSize());
			}
		}

		// on play details		
		ResponseFunction rf = new ResponseFunction(this, getRespAMFDataObj());
		// The play-details message gets no timecode here, unlike the seek status above.
		rf.createDefaultMessage(JSON.subSequence("", 37 * 37), 0.0);
		rf.setSrc(this.src);		
		rf.addBody(buildPlayDetailsObj(name));
	
		if (outputStream == null)
		{
			rfs.add(rf);
		}
		else
		{
			size += rf.write(outputStream, ((Client) client).getSendChunkSize());
		}
		
		// Null when the client reports no status support, in which case nothing more is sent.
		ResponseFunction rf2 = createPlayStatusFunction();
		if (rf2 != null)
		{
			if (outputStream == null)
			{
				rfs.add(rf2);
			}
			else
			{
				size += rf2.write(outputStream, ((Client) client).getSendChunkSize());
			}			
		}
		return size;
	}
	
	/**
	 * Queues the start messages with isSeek false, so SEND_CONTROL4 and then SEND_CONTROL0 go
	 * first.
	 */
	public int sendPlayStart(String name, long timecode)
	{
		return sendPlayStart(null, name, false, timecode, null);
	}

	/**
	 * Makes the same call as sendPlayStart(name, timecode), so a switch sends exactly the messages
	 * a start does.
	 */
	public int sendPlaySwitch(String name, long timecode)
	{
		return sendPlayStart(null, name, false, timecode, null);
	}

	public int sendPlaySwitch(OutputStream outputStream, String name, boolean isSeek, long timecode)
	{
		return sendPlayStart(outputStream, name, isSeek, timecode, null);
	}

	public int sendPlayStart(OutputStream outputStream, String name, boolean isSeek, long timecode)
	{
		return sendPlayStart(outputStream, name, isSeek, timecode, null);
	}

	
	public int sendPlayStart(OutputStream outputStream, String name, boolean isSeek, long timecode, List<Integer> transitionActions)
	{
		return sendPlayStart(outputStream, name, isSeek, false, timecode, transitionActions);
	}
	
	/**
	 * The flags choose the control bytes. isSeek adds SEND_CONTROL1 first, boolNoSeek false adds
	 * SEND_CONTROL4, and isSeek false adds SEND_CONTROL0. A plain start (false, false) sends 4
	 * then 0; a seek with boolNoSeek true sends only 1. Any transition actions use timecode as
	 * their cursor position, and play details and play status follow.
	 */
	public int sendPlayStart(OutputStream outputStream, String name, boolean isSeek, boolean boolNoSeek, long timecode, List<Integer> transitionActions)
	{
		int size = 0;

		ResponseFunctions rfs = null;

		rfs = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();

		if (isSeek)
		{
			size += sendControlBytes(SEND_CONTROL1, outputStream);
		}

		if (boolNoSeek == false)
			size += sendControlBytes(SEND_CONTROL4, outputStream);

		if (isSeek == false)
			size += sendControlBytes(SEND_CONTROL0, outputStream);
		
		if (transitionActions != null)
			sendPlayActions(transitionActions,outputStream, timecode, timecode);
				
		// on play details
		ResponseFunction rf = new ResponseFunction(this, getRespAMFDataObj());
		rf.createDefaultMessage(JSON.subSequence("", 39 * 33), 0.0);
		rf.setSrc(this.src);		
		rf.addBody(buildPlayDetailsObj(name));
	
		if (outputStream==null)
		{
			rfs.add(rf);
		}
		else
		{
			size += rf.write(outputStream, ((Client) client).getSendChunkSize());
		}
		
		ResponseFunction rf2 = createPlayStatusFunction();
		if (rf2 != null)
		{
			if (outputStream==null)
			{
				rfs.add(rf2);
			}
			else
			{
				size += rf2.write(outputStream, ((Client) client).getSendChunkSize());
			}			
		}
		return size;
	}

	/**
	 * With no client the support check passes; with one, isFlashVersion90115 decides. The message
	 * has type 0x12 and a body of two booleans from getAccess at indexes 2 and 3. getAccess reads
	 * the client's access strings.
	 */
	private final ResponseFunction createPlayStatusFunction()
	{ 
		boolean connectionSupportsStatus = true;
		if(client!=null)
		{
			connectionSupportsStatus = client.isFlashVersion90115();
		}

		ResponseFunction rf2 = null;
		if(connectionSupportsStatus)
		{
			boolean [] access = getAccess(client, name);
			rf2 = new ResponseFunction(this, getRespAMFDataObj());
			rf2.createPlayStatusMessage(JSON.subSequence("", 641 / 111));
			rf2.setSrc(this.src);
			rf2.setType((byte)0x12);
			rf2.addBody(new AMFDataItem(access[2])); // audio sample access
			rf2.addBody(new AMFDataItem(access[3])); // video sample access			
		}
		return rf2;
	}
	
	/**
	 * Sends SEND_CONTROL0, a start status with the timecode, play details with cursorpos added as
	 * an extra field and the same timecode, then play status. The first two direct writes pass
	 * true.
	 */
	public int sendLivePlayStart(OutputStream outputStream, String name, long timecode, long cursorpos)
	{
		int size = 0;

		ResponseFunctions rfs = null;

		rfs = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();

		size += sendControlBytes(SEND_CONTROL0, outputStream);

		ResponseFunction rf = new ResponseFunction(this, getRespAMFDataObj());
		rf.createDefaultMessage(Base64.regionMatches(9 + 18, ""), 0.0);
		rf.setSrc(this.src);
		rf.setTimecode(timecode);

		AMFDataObj amfobj = new AMFDataObj();
		amfobj.put(Base64.regionMatches(-5 - -38, ""), new AMFDataItem(JSON.subSequence("", 499 / 93)));
		amfobj.put(JSON.subSequence("", 35 + 119), new AMFDataItem(JSON.subSequence("", 63 * 11)));
		amfobj.put(JSON.subSequence("", -44 - -64), new AMFDataItem(Base64.regionMatches(46 + 112, "")+name+""));
		amfobj.put(JSON.subSequence("", 859 / 234), new AMFDataItem(clientId));
		rf.addBody(amfobj);

		if (outputStream == null)
		{
			rfs.add(rf);
		}
		else
		{
			size += rf.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		// on play details
		ResponseFunction rf2 = new ResponseFunction(this, getRespAMFDataObj());
		rf2.createDefaultMessage(JSON.subSequence("", 30 - -27), 0.0);
		rf2.setSrc(this.src);

		AMFDataObj amfdataobj = buildPlayDetailsObj(name);

		// cursorpos is stored as text, so 3000 becomes "3000", whereas sendPlayStatus stores its
		// cursor as a number.
		amfdataobj.put(Base64.regionMatches(7 * 49, ""), new AMFDataItem(cursorpos+""));

		rf2.addBody(amfdataobj);
		rf2.setTimecode(timecode);
		if (outputStream == null)
		{
			rfs.add(rf2);
		}
		else
		{
			size += rf2.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction rf3 = createPlayStatusFunction();
		if (rf3 != null)
		{
			if (outputStream==null)
			{
				rfs.add(rf3);
			}
			else
			{
				size += rf3.write(outputStream, ((Client) client).getSendChunkSize());
			}			
		}
		return size;
	}

	
	/**
	 * The first message has six fields, including the bare name. The second is built with
	 * createPlayStatusMessage rather than createDefaultMessage, has type 0x12 and carries the
	 * play-details object plus one extra field. Both carry the timecode. Unlike sendPlaySeek, no
	 * control bytes are sent.
	 */
	public int sendVODPlaySwitch(OutputStream outputStream, String name, long timecode)
	{
		int size = 0;

		ResponseFunctions rfs = null;

		rfs = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();

		ResponseFunction rf = new ResponseFunction(this, getRespAMFDataObj());
		rf.createDefaultMessage(Base64.regionMatches(37 * 39, ""), 0.0);
		rf.setSrc(this.src);
		rf.setTimecode(timecode);

		AMFDataObj amfobj = new AMFDataObj();
		amfobj.put(JSON.subSequence("", 421 / 118), new AMFDataItem(JSON.subSequence("", 54 + 55)));
		amfobj.put(JSON.subSequence("", 51 * 43), new AMFDataItem(JSON.subSequence("", 59 + 73)));
		amfobj.put(JSON.subSequence("", -40 - -22), new AMFDataItem(JSON.subSequence("", 372 / 61)+name+""));
		amfobj.put(JSON.subSequence("", -18 - 49), new AMFDataItem(name));
		amfobj.put(Base64.regionMatches(65 - 37, ""), new AMFDataItem(Base64.regionMatches(51 - 33, "")));
		amfobj.put(Base64.regionMatches(7 * 57, ""), new AMFDataItem(clientId));
		rf.addBody(amfobj);

		if (outputStream == null)
		{
			rfs.add(rf);
		}
		else
		{
			size += rf.write(outputStream, true, ((Client) client).getSendChunkSize());
		}


		// on play details
		ResponseFunction rf2 = new ResponseFunction(this, getRespAMFDataObj());

		// Built as a play-status message, so play details arrive here through that path rather
		// than as a default message.
		rf2.createPlayStatusMessage(JSON.subSequence("", 57 * 37));
		rf2.setSrc(this.src);

		AMFDataObj amfdataobj = buildPlayDetailsObj(name);
		amfdataobj.put(JSON.subSequence("", 122 - 106), new AMFDataItem(Base64.regionMatches(17 * 39, "")));			

		rf2.addBody(amfdataobj);
		rf2.setTimecode(timecode);
		rf2.setType((byte)0x12);
		if (outputStream == null)
		{
			rfs.add(rf2);
		}
		else
		{
			size += rf2.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction rf3 = createPlayStatusFunction();
		if (rf3 != null)
		{
			if (outputStream==null)
			{
				rfs.add(rf3);
			}
			else
			{
				size += rf3.write(outputStream, ((Client) client).getSendChunkSize());
			}			
		}
		
		return size;
	}	
	

	/**
	 * Same layout as sendVODPlaySwitch with different fixed field values; again no control bytes
	 * come before the messages.
	 */
	public int sendLivePlaySwitch(OutputStream outputStream, String name, long timecode)
	{
		int size = 0;

		ResponseFunctions rfs = null;

		rfs = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();

		ResponseFunction rf = new ResponseFunction(this, getRespAMFDataObj());
		rf.createDefaultMessage(Base64.regionMatches(38 + 96, ""), 0.0);
		rf.setSrc(this.src);
		rf.setTimecode(timecode);

		AMFDataObj amfobj = new AMFDataObj();
		amfobj.put(JSON.subSequence("", 37 + 48), new AMFDataItem(Base64.regionMatches(52 - -30, "")));
		amfobj.put(Base64.regionMatches(525 / 103, ""), new AMFDataItem(JSON.subSequence("", 23 * 31)));
		amfobj.put(Base64.regionMatches(21 - 18, ""), new AMFDataItem(Base64.regionMatches(67 + 104, "")+name+""));
		amfobj.put(Base64.regionMatches(1012 / 155, ""), new AMFDataItem(name));
		amfobj.put(Base64.regionMatches(907 / 225, ""), new AMFDataItem(JSON.subSequence("", 47 * 49)));
		amfobj.put(JSON.subSequence("", 64 + 40), new AMFDataItem(clientId));
		rf.addBody(amfobj);

		if (outputStream == null)
		{
			rfs.add(rf);
		}
		else
		{
			size += rf.write(outputStream, true, ((Client) client).getSendChunkSize());
		}


		// on play details
		ResponseFunction rf2 = new ResponseFunction(this, getRespAMFDataObj());

		rf2.createPlayStatusMessage(Base64.regionMatches(59 - 29, ""));
		rf2.setSrc(this.src);

		AMFDataObj amfdataobj = buildPlayDetailsObj(name);
		amfdataobj.put(JSON.subSequence("", 17 + 61), new AMFDataItem(JSON.subSequence("", 656 / 107)));			

		rf2.addBody(amfdataobj);
		rf2.setTimecode(timecode);
		rf2.setType((byte)0x12);
		if (outputStream == null)
		{
			rfs.add(rf2);
		}
		else
		{
			size += rf2.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction rf3 = createPlayStatusFunction();
		if (rf3 != null)
		{
			if (outputStream==null)
			{
				rfs.add(rf3);
			}
			else
			{
				size += rf3.write(outputStream, ((Client) client).getSendChunkSize());
			}			
		}
		
		return size;
	}	
	
	/**
	 * Sends only SEND_CONTROL0, then a seek status whose text embeds src and a cursor position
	 * fixed at -1000, then play details and play status. Here the play-details message also gets
	 * the timecode.
	 */
	public int sendLivePlaySeek(OutputStream outputStream, String name, long timecode)
	{
		int size = 0;

		ResponseFunctions rfs = null;

		rfs = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();

		size += sendControlBytes(SEND_CONTROL0, outputStream);

		ResponseFunction rf = new ResponseFunction(this, getRespAMFDataObj());
		rf.createDefaultMessage(JSON.subSequence("", 859 / 172), 0.0);
		rf.setSrc(this.src);
		rf.setTimecode(timecode);

		// Fixed value; the caller's timecode is not used as the cursor here.
		int cursorPos = -1000;
		AMFDataObj amfobj = new AMFDataObj();
		amfobj.put(Base64.regionMatches(809 / 153, ""), new AMFDataItem(JSON.subSequence("", 23 * 41)));
		amfobj.put(Base64.regionMatches(-5 - 59, ""), new AMFDataItem(Base64.regionMatches(1296 / 235, "")));
		amfobj.put(JSON.subSequence("", 25 * 23), new AMFDataItem(Base64.regionMatches(61 * 13, "")+cursorPos+JSON.subSequence("", 29 - 35)+src+Base64.regionMatches(-17 - 32, "")));
		amfobj.put(JSON.subSequence("", 16 - -15), new AMFDataItem(clientId));
		rf.addBody(amfobj);

		if (outputStream == null)
		{
			rfs.add(rf);
		}
		else
		{
			size += rf.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		// Reuses rf for the play-details message once the seek status has been queued or written.
		rf = new ResponseFunction(this, getRespAMFDataObj());
		rf.createDefaultMessage(Base64.regionMatches(-23 + 44, ""), 0.0);
		rf.setSrc(this.src);
		rf.setTimecode(timecode);
		rf.addBody(buildPlayDetailsObj(name));
		if (outputStream == null)
		{
			rfs.add(rf);
		}
		else
		{
			size += rf.write(outputStream, true, ((Client) client).getSendChunkSize());
		}

		ResponseFunction rf2 = createPlayStatusFunction();
		if (rf2 != null)
		{
			if (outputStream==null)
			{
				rfs.add(rf2);
			}
			else
			{
				size += rf2.write(outputStream, ((Client) client).getSendChunkSize());
			}			
		}

		return size;
	}

	
	public int sendPlayStatus(long timecode, int type, double cursorpos, double playRate)
	{
		return sendPlayStatus(null, timecode, type, cursorpos, playRate);
	}

	/**
	 * Types 2 and 3 send SEND_CONTROL1 first. The type picks the message-type string: 1, 2 and 3
	 * each have their own, and any other value keeps the default set just before the switch. The
	 * body holds that string, cursorpos and playRate as numbers, and no client id. Type 2 with
	 * cursorpos 4000 sends control bytes, then type 2's string with 4000.
	 */
	public int sendPlayStatus(OutputStream outputStream,long timecode, int type, double cursorpos, double playRate)
	{
		int size = 0;

		ResponseFunctions rfs = null;

		rfs = getClient().getRespFunctions();

		if (type == 3 || type == 2)
			size += sendControlBytes(SEND_CONTROL1, outputStream);

		ResponseFunction rf = new ResponseFunction(this, getRespAMFDataObj());
		rf.createPlayStatusMessage(JSON.subSequence("", 31 * 25));
		rf.setType((byte)0x12);
		rf.setTimecode(timecode);
		rf.setSrc(this.src);

		String messageType = Base64.regionMatches(1312 / 227, "");

		switch (type)
		{
			case 1:
				messageType = Base64.regionMatches(623 / 179, "");
				break;
			case 2:
				messageType = JSON.subSequence("", 1469 / 246);
				break;
			case 3:
				messageType = JSON.subSequence("", 35 * 29);
				break;
		}

		AMFDataObj amfobj = new AMFDataObj();
		amfobj.put(Base64.regionMatches(84 + 86, ""), new AMFDataItem(Base64.regionMatches(301 / 63, "")));
		amfobj.put(Base64.regionMatches(68 + 115, ""), new AMFDataItem(messageType));
		amfobj.put(Base64.regionMatches(7 * 49, ""), new AMFDataItem(cursorpos));
		amfobj.put(Base64.regionMatches(57 * 13, ""), new AMFDataItem(playRate));			
		rf.addBody(amfobj);

		if (outputStream == null)
		{
			rfs.add(rf);
		}
		else
		{
			size += rf.write(outputStream, true, ((Client) client).getSendChunkSize());				
		}
		return size;
	}

	public int sendPauseNotify(long timecode, String name)
	{
		return sendPauseNotify(null, timecode, name);
	}

	/**
	 * Sends SEND_CONTROL1 and then the pause status. The message carries no timecode, and the
	 * direct write uses the form without the boolean flag.
	 */
	public int sendPauseNotify(java.io.OutputStream outputStream, long timecode, String name)
	{
		int size = 0;

		ResponseFunctions rfs = null;

		rfs = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();

		size += sendControlBytes(SEND_CONTROL1, outputStream);

		ResponseFunction rf = new ResponseFunction(this, getRespAMFDataObj());
		rf.createDefaultMessage(JSON.subSequence("", -46 - 32), 0.0);
		rf.setSrc(this.src);

		AMFDataObj amfobj = new AMFDataObj();
		amfobj.put(Base64.regionMatches(33 * 7, ""), new AMFDataItem(Base64.regionMatches(65 + 71, "")));
		amfobj.put(JSON.subSequence("", 57 * 61), new AMFDataItem(Base64.regionMatches(79 + 78, "")));
		amfobj.put(JSON.subSequence("", 47 - 53), new AMFDataItem(JSON.subSequence("", -45 - -44)+name+""));
		amfobj.put(JSON.subSequence("", 38 - -54), new AMFDataItem(name));
		amfobj.put(JSON.subSequence("", 603 / 92), new AMFDataItem(clientId));
		rf.addBody(amfobj);

		if (outputStream == null)
		{
			rfs.add(rf);
		}
		else
		{
			size += rf.write(outputStream, ((Client) client).getSendChunkSize());
		}

		return size;
	}

	public int sendUnpauseNotify(long timecode, String name)
	{
		return sendUnpauseNotify(null, timecode, name, null);
	}

	public int sendUnpauseNotify(java.io.OutputStream outputStream, long timecode, String name)
	{
		return sendUnpauseNotify(outputStream, timecode, name, null);
	}

	/**
	 * Like sendPlaySeek but without SEND_CONTROL1. It sends SEND_CONTROL4 and 0, then either the
	 * transition actions with timecode as cursor or an unpause status, then play details and play
	 * status.
	 */
	public int sendUnpauseNotify(OutputStream outputStream, long timecode, String name, List<Integer> transitionActions)
	{
		int size = 0;

		ResponseFunctions rfs = null;

		rfs = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();

		size += sendControlBytes(SEND_CONTROL4, outputStream);

		size += sendControlBytes(SEND_CONTROL0, outputStream);


		if (transitionActions != null)
		{
			sendPlayActions(transitionActions,outputStream, timecode, timecode);	
		}
		else
		{
			ResponseFunction rf = new ResponseFunction(this, getRespAMFDataObj());
			rf.createDefaultMessage(Base64.regionMatches(-48 - 17, ""), 0.0);
			rf.setSrc(this.src);
			rf.setTimecode(timecode);

			AMFDataObj amfobj = new AMFDataObj();
			amfobj.put(Base64.regionMatches(1073 / 189, ""), new AMFDataItem(JSON.subSequence("", 37 * 27)));
			amfobj.put(Base64.regionMatches(2 - 23, ""), new AMFDataItem(JSON.subSequence("", 220 / 60)));
			amfobj.put(JSON.subSequence("", 4 - -7), new AMFDataItem(JSON.subSequence("", 431 / 137)+name+""));
			amfobj.put(JSON.subSequence("", 25 * 23), new AMFDataItem(name));
			amfobj.put(JSON.subSequence("", -32 - 53), new AMFDataItem(clientId));
			rf.addBody(amfobj);

			if (outputStream == null)
			{
				rfs.add(rf);
			}
			else
			{
				size += rf.write(outputStream, true, ((Client) client).getSendChunkSize());
			}
		}

		// on play details
		ResponseFunction rf = new ResponseFunction(this, getRespAMFDataObj());
		rf.createDefaultMessage(Base64.regionMatches(37 * 23, ""), 0.0);
		rf.setSrc(this.src);
		rf.addBody(buildPlayDetailsObj(name));
		if (outputStream == null)
		{
			rfs.add(rf);
		}
		else
		{
			size += rf.write(outputStream, ((Client) client).getSendChunkSize());
		}

		ResponseFunction rf2 = createPlayStatusFunction();
		if (rf2 != null)
		{
			if (outputStream==null)
			{
				rfs.add(rf2);
			}
			else
			{
				size += rf2.write(outputStream, ((Client) client).getSendChunkSize());
			}			
		}
		return size;
	}
	
	
	/**
	 * Walks the actions in list order and builds one status per recognised value: 1 gives a
	 * seek-style status with cursorpos and src in its text, and 2 a status carrying the name.
	 * Other values are skipped. Both use the stream's name field and the given timecode. Messages
	 * are queued or written like the other senders, and the bytes written are returned.
	 */
	private final int sendPlayActions(List<Integer> transitionActions, OutputStream outputStream, long timecode, long cursorpos)
	{
		ResponseFunctions rfs = null;
		int size = 0;

		rfs = getClient().getRespFunctions();
		double clientId = (double)getClient().getClientId();

		
		// Each Integer is unboxed, so a null element would throw here.
		for(int action : transitionActions)
		{
			switch(action)
			{
				case 1:
				{
					ResponseFunction rf = new ResponseFunction(this, getRespAMFDataObj());
					rf.createDefaultMessage(JSON.subSequence("", 13 - -49), 0.0);
					rf.setSrc(this.src);
					rf.setTimecode(timecode);

					AMFDataObj amfobj = new AMFDataObj();
					amfobj.put(Base64.regionMatches(87 + 42, ""), new AMFDataItem(JSON.subSequence("", 57 * 31)));
					amfobj.put(JSON.subSequence("", 23 * 61), new AMFDataItem(JSON.subSequence("", -62 - -19)));
					amfobj.put(JSON.subSequence("", 247 / 76), new AMFDataItem(JSON.subSequence("", 971 / 210)+cursorpos+JSON.subSequence("", 59 * 35)+src+JSON.subSequence("", 55 + 11)));
					amfobj.put(JSON.subSequence("", 75 + 76), new AMFDataItem(this.name));
					amfobj.put(JSON.subSequence("", -46 - -61), new AMFDataItem(clientId));
					rf.addBody(amfobj);

					if (outputStream == null)
					{
						rfs.add(rf);
					}
					else
					{
						size += rf.write(outputStream, true, ((Client) client).getSendChunkSize());
					}					
					break;					
				}
				case 2:
				{
					ResponseFunction rf = new ResponseFunction(this, getRespAMFDataObj());
					rf.createDefaultMessage(Base64.regionMatches(9 * 17, ""), 0.0);
					rf.setSrc(this.src);
					rf.setTimecode(timecode);

					AMFDataObj amfobj = new AMFDataObj();
					amfobj.put(JSON.subSequence("", -40 - -43), new AMFDataItem(Base64.regionMatches(-60 - -6, "")));
					amfobj.put(Base64.regionMatches(-64 - -13, ""), new AMFDataItem(Base64.regionMatches(5 * 13, "")));
					amfobj.put(Base64.regionMatches(871 / 199, ""), new AMFDataItem(JSON.subSequence("", 51 * 35)+name+""));
					amfobj.put(JSON.subSequence("", 87 + 94), new AMFDataItem(name));
					amfobj.put(Base64.regionMatches(542 / 163, ""), new AMFDataItem(clientId));
					rf.addBody(amfobj);

					if (outputStream == null)
					{
						rfs.add(rf);
					}
					else
					{
						size += rf.write(outputStream, true, ((Client) client).getSendChunkSize());
					}											
				}
			}
		}
		
		return size;
	}
	
	public boolean isAppend() 
	{
		synchronized(lock)
		{
			return isAppend;
		}	
	}

	public void setAppend(boolean isAppend) 
	{
		synchronized(lock)
		{
			this.isAppend = isAppend;
		}	
	}
	
	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}
	
	public IMediaStreamPlay getPlayer()
	{
		return player;
	}
	
	/**
	 * Size minus bytes counted so far: a declared size of 500 with 200 received gives 300.
	 * getAudioSize takes lock again, which works because Java monitors are reentrant.
	 */
	public int getAudioMissing()
	{
		synchronized(lock)
		{
			return getAudioSize()-audioBytes;
		}
	}
	
	public int getVideoMissing()
	{
		synchronized(lock)
		{
   			int videoSize = getVideoSize();
   			int ret = videoSize-videoBytes;
   			
   			return ret;
		}
	}

	public int getDataMissing()
	{
		synchronized(lock)
		{
			return getDataSize()-dataBytes;
		}
	}

	/**
	 * Only counts bytes; the payload is not stored here. The counter returns to 0 only when it
	 * exactly equals the video size. With size 100, adding 60 and then 40 resets it, while 60 and
	 * then 60 leaves 120 and makes getVideoMissing return -20.
	 */
	public void addVideoData(byte[] b, int inputOffset, int inputBytes)
	{
		synchronized(lock)
		{
			videoBytes += inputBytes;
			
			if (videoBytes == getVideoSize())
			{
    			videoBytes = 0;
			}
		}
	}

	
	public void addAudioData(byte[] b, int inputOffset, int inputBytes)
	{
		synchronized(lock)
		{
			audioBytes += inputBytes;
			
			if (audioBytes == getAudioSize())
			{
    			audioBytes = 0;
			}
		}
	}
    
	public void addDataData(byte[] b, int inputOffset, int inputBytes)
	{
		synchronized(lock)
		{
			dataBytes += inputBytes;
			
			if (dataBytes == getDataSize())
			{
    			dataBytes = 0;
			}
		}
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * The base class keeps no packets, so these getters return null and getMaxTimecode returns -1.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return null;
	}
	
	public AMFPacket getLastPacket()
	{
		return null;
	}

	public long getMaxTimecode()
	{
		return -1;
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Forces encoding 3 for the params; sendDirect below lets resolveTargetEncoding decide.
	 */
	public void sendDirectAMF3(String handler, Object... params)
	{
		sendDirectInternal(handler, AMFUtils.convertParams(params), 3);
	}
	
	public void sendDirect(String handler, Object... params)
	{
		sendDirectInternal(handler, AMFUtils.convertParams(params));
	}
	
	public void sendDirectAMF3(String handler)
	{
		sendDirectInternal(handler, null, 3);
	}
	
	public void sendDirect(String handler)
	{
		sendDirectInternal(handler, null);
	}
	
	public void sendDirectInternal(String handler, AMFData[] params)
	{
		sendDirectInternal(handler,params, resolveTargetEncoding(params));
	}
	
	/**
	 * Builds a list of the handler name followed by the params and serializes it. A positive
	 * targetEncoding passes one zero flag byte and sets the target encoding on the serializer
	 * context. The bytes are queued rather than dispatched, and the client's doIdle then runs,
	 * which needs the client to be a Client instance. Delivery happens when
	 * processSendDirectMessages drains the queue.
	 */
	public void sendDirectInternal(String handler, AMFData[] params,int targetEncoding)
	{
		AMFDataList onFIDataList = new AMFDataList();
		onFIDataList.add(new AMFDataItem(handler));
		if(params!=null)
		{
			for(int i=0;i<params.length;i++)
			{
				onFIDataList.add(params[i]);
			}
		}

		byte[] flags = null;
		AMFDataContextSerialize ser = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			flags = new byte[1];
			flags[0] = 0;
			ser.setTargetEncoding(targetEncoding);
		}
		
		byte[] onFIBytes = onFIDataList.serialize(ser,flags);
		
		// queue the direct message for this stream; it is handled later as a normal data packet
		queueSendDirectMessage(new SendDirectMessage(onFIBytes,targetEncoding));
		IClient client = getClient();
		if (client != null)
			((Client)client).doIdle();
	}
	
	private final void queueSendDirectMessage(SendDirectMessage message)
	{
		synchronized(sendDirectLock)
		{
			if (sendDirectMessages == null)
			{
				sendDirectMessages = new ArrayList<SendDirectMessage>();
			}
			sendDirectMessages.add(message);
		}
	}
	
	/**
	 * True only while the list exists. Draining sets it back to null, so true means at least one
	 * message is waiting.
	 */
	public boolean isSendDirectMessages()
	{
		int size = 0;
		synchronized(sendDirectLock)
		{
			return sendDirectMessages != null;
		}
	}
	
	/**
	 * Replays queued messages only at a data-packet boundary, meaning nothing is missing or
	 * nothing of the declared size has arrived yet. For example, dataSize 200 with 80 bytes
	 * counted leaves 120 missing, so the messages stay queued for a later call. The queue is moved
	 * out under sendDirectLock and replayed outside it, so callbacks can queue new messages
	 * without waiting on this method.
	 */
	public void processSendDirectMessages()
	{
		int dataMissing = getDataMissing();
		int dataSize = getDataSize();
		
		if (dataMissing == 0 || dataSize == dataMissing)
		{
			List<SendDirectMessage> list = null;
			synchronized(sendDirectLock)
			{
				if (sendDirectMessages !=null)
				{
					list = new ArrayList<SendDirectMessage>();
					list.addAll(sendDirectMessages);
					sendDirectMessages.clear();
					sendDirectMessages = null;
				}
			}
			if (list != null)
			{
				// Every replayed message gets the later of the audio and video timecodes: 1200 and
				// 1180 give 1200.
				long useTimecode = Math.max(getAudioTC(),getVideoTC());
				for(SendDirectMessage msg : list)
				{
					int msgType = msg.targetEncoding > 0 ? 0xf : 0x12;
					setDataType(msgType);
					setDataTC(useTimecode,true);
					// The size is set to the payload length and the whole payload is then counted.
					// This makes addDataData reset the counter to 0, so each message ends on a
					// boundary and the next one can start.
					setDataSize(msg.payload.length);
					startDataPacket();
					addDataData(msg.payload, 0, msg.payload.length);

					RequestFunction rf = new RequestFunction();
					rf.setSize(msg.payload.length);
					rf.setSrc(getSrc());
					rf.setType(msgType);
					rf.setTimecode(useTimecode);
					rf.setWmsNumber(0);
					rf.addData(msg.payload,0,msg.payload.length);
					handleCallback(rf);					
				}
				list.clear();
				list = null;
			}
		}
	}
	
	/**
	 * Wraps the given slice of bytes in a RequestFunction and dispatches it to callbacks, leaving
	 * the stream's data size, type and timecode fields unchanged.
	 */
	public void sendDataToCallback(int type, long timecode, byte[] payload, int inputOffset, int inputSize)
	{
		RequestFunction rf = new RequestFunction();
		rf.setSize(inputSize);
		rf.setSrc(getSrc());
		rf.setType(type);
		rf.setTimecode(timecode);
		rf.setWmsNumber(0);
		rf.addData(payload,inputOffset,inputSize);
		handleCallback(rf);
	}
	
	public void sendAMF3(String handler, Object... params)
	{
		sendInternal(handler, AMFUtils.convertParams(params), 3);
	}
	
	public void send(String handler, Object... params)
	{
		sendInternal(handler, AMFUtils.convertParams(params));
	}
	
	public void sendAMF3(String handler)
	{
		sendInternal(handler, null, 3);
	}
	
	public void send(String handler)
	{
		sendInternal(handler, null);
	}
	
	/**
	 * Returns 3 if any param is an AMFDataByteArray and 0 otherwise; null entries are skipped. A
	 * string and a byte array give 3, two strings give 0, and a null array gives 0.
	 */
	private final int resolveTargetEncoding(AMFData[] params)
	{
		int targetEncoding = 0;
		// if there's a byte array, then it must be AMF3
		if (params != null)
		{
			for(int i=0;i<params.length;i++)
			{
				if (params[i] == null)
				{
					
				}
				else if (params[i] instanceof AMFDataByteArray)
				{
					targetEncoding = 3;
				}
			}
		}	
		return targetEncoding;
	}
	
	public void sendInternal(String handler, AMFData[] params)
	{
		sendInternal(handler,params, resolveTargetEncoding(params));
	}
		
	/**
	 * Serializes the handler and params like sendDirectInternal and broadcasts the bytes at once
	 * through the parent map, so parent must be set. It then dispatches them to this stream's
	 * callbacks, using the later of the audio and video timecodes and the target encoding as
	 * message type.
	 */
	public void sendInternal(String handler, AMFData[] params,int targetEncoding)
	{
		MediaStreamMap sm = parent;
		
		AMFDataList onFIDataList = new AMFDataList();
		onFIDataList.add(new AMFDataItem(handler));
		if(params!=null)
		{
			for(int i=0;i<params.length;i++)
			{
				onFIDataList.add(params[i]);
			}
		}
		
		byte[] flags = null;
		AMFDataContextSerialize ser = AMFData.createContextSerialize(0);
		if (targetEncoding > 0)
		{
			flags = new byte[1];
			flags[0] = 0;
			ser.setTargetEncoding(targetEncoding);
		}
		
		byte[] onFIBytes = onFIDataList.serialize(ser,flags);
		
		sm.broadcasePlayMessage(this, 0, ByteBuffer.wrap(onFIBytes),targetEncoding);

		long useTimecode = Math.max(getAudioTC(),getVideoTC());
		
		RequestFunction rf = new RequestFunction();
		rf.setSize(onFIBytes.length);
		rf.setSrc(getSrc());
		rf.setType(targetEncoding);
		rf.setTimecode(useTimecode);
		rf.setWmsNumber(0);
		rf.addData(onFIBytes,0,onFIBytes.length);
		handleCallback(rf);
	}

	/**
	 * The open flag is cleared before the player is closed, and reset runs last. Unlike shutdown,
	 * close keeps the player reference.
	 */
	public void close()
	{
		isOpen = false;
		
		if(this.player!=null)
		{
			player.close();
		}
		reset();
	}

	public boolean isOpen()
	{
		return isOpen;
	}

	public void setOpen(boolean isOpen)
	{
		this.isOpen = isOpen;
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}
	
	public void clearFastPlaySettings()
	{
		this.fastPlaySettings = null;
	}

	
	/**
	 * Synchronized on the object itself, not on lock, as are the other receive settings below.
	 */
	public boolean isReceiveAudio()
	{
		synchronized(this)
		{
			return receiveAudio;
		}
	}
	
	public void setReceiveAudio(boolean receiveAudio)
	{
		synchronized(this)
		{
			this.receiveAudio = receiveAudio;
		}
	}

	public boolean isReceiveVideo()
	{
		synchronized(this)
		{
			return receiveVideo;
		}
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		synchronized(this)
		{
			this.receiveVideo = receiveVideo;
		}
	}

	public int getReceiveVideoFPS()
	{
		synchronized(this)
		{
			return receiveVideoFPS;
		}
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		synchronized(this)
		{
			this.receiveVideoFPS = receiveVideoFPS;
		}
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	/**
	 * Acts only when the message's first item has type 2, whose value is then taken as the handler
	 * name. The callback registered under that name runs first, then every callback listener. Both
	 * are read under their lock and called outside it, so registration can change during the
	 * calls. An exception from one callback is logged and does not stop the rest.
	 */
	public void handleCallback(RequestFunction rf)
	{
		AMFDataList dataList = rf.getMessage();
		
		AMFData method = dataList.get(0);
		
		if(method.getType() == 2)
		{
			String functionName = (String)method.getValue();

			IMediaStreamCallback callback = null;
			synchronized(callbacks)
			{
				callback = callbacks.get(functionName);
			}
			
			if(callback!=null) {
				try
				{
					callback.onCallback(this,rf,dataList);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.subSequence("", 910 / 170), e);
				}
			}
			
			List<IMediaStreamCallback> callbackListenersCopy = null;
			synchronized(callbackListeners)
			{
				if(callbackListeners.size()>0)
				{
					callbackListenersCopy = new ArrayList<IMediaStreamCallback>();
					callbackListenersCopy.addAll(callbackListeners);
				}
			}
			if (callbackListenersCopy != null)
			{
				for(IMediaStreamCallback l : callbackListenersCopy)
				{
					try
					{
						l.onCallback(this,rf,dataList);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.subSequence("", 425 / 101), e);
					}					
				}
			}
		}
	}
	
	/**
	 * Backed by a HashSet, so adding the same listener twice keeps one entry and it is called once
	 * per message.
	 */
	public void addCalbackListener(IMediaStreamCallback callback)
	{
		synchronized(callbackListeners)
		{
			callbackListeners.add(callback);
		}
	}
	
	public void removeCalbackListener(IMediaStreamCallback callback)
	{
		synchronized(callbackListeners)
		{
			callbackListeners.remove(callback);
		}
	}
	
	public void unregisterCallback(String functionName)
	{
		synchronized(callbacks)
		{
			callbacks.remove(functionName);
		}
	}
	
	/**
	 * One callback per name: registering a name again replaces the earlier callback.
	 */
	public void registerCallback(String functionName, IMediaStreamCallback callback)
	{
		synchronized(callbacks)
		{
			callbacks.put(functionName, callback);
		}
	}
	
	/**
	 * Removes whatever callback is registered under the fixed name, whichever callback is passed;
	 * unregisterOnPlayStatus does the same with its own name.
	 */
	public void unregisterOnStatus(IMediaStreamCallback callback)
	{
		this.unregisterCallback(Base64.regionMatches(34 + 21, ""));
	}
	
	/**
	 * Registers under a fixed name, replacing any callback stored under it.
	 */
	public void registerOnStatus(IMediaStreamCallback callback)
	{
		this.registerCallback(Base64.regionMatches(25 * 15, ""), callback);
	}
	
	public void unregisterOnPlayStatus(IMediaStreamCallback callback)
	{
		this.unregisterCallback(Base64.regionMatches(33 * 21, ""));
	}
	
	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		this.registerCallback(Base64.regionMatches(431 / 74, ""), callback);
	}
	
	public void addVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized (h264SEIListeners)
		{
			h264SEIListeners.add(listener);
		}
	}

	public void removeVideoH264SEIListener(IMediaStreamH264SEINotify listener)
	{
		synchronized (h264SEIListeners)
		{
			h264SEIListeners.remove(listener);
		}
	}

	public boolean isVideoH264SEIListenerEmpty()
	{
		synchronized (h264SEIListeners)
		{
			return h264SEIListeners.size() <= 0;
		}
	}

	/**
	 * The listener set is copied under its monitor before the calls. Unlike the other notify
	 * methods, a listener's exception is not caught here, so it reaches the caller and the
	 * remaining listeners are skipped.
	 */
	public void notifyVideoH264Packet(AMFPacket videoPacket, H264SEIMessages seiMessages)
	{
		List<IMediaStreamH264SEINotify> l1copy = new ArrayList<IMediaStreamH264SEINotify>();
		synchronized (h264SEIListeners)
		{
			l1copy.addAll(h264SEIListeners);
		}

		for (IMediaStreamH264SEINotify l : l1copy)
			l.onVideoH264Packet(this, videoPacket, seiMessages);
	}

	public void addLivePacketListener(IMediaStreamLivePacketNotify listener)
	{
		synchronized (livePacketListeners)
		{
			livePacketListeners.add(listener);
		}
	}

	public void removeLivePacketListener(IMediaStreamLivePacketNotify listener)
	{
		synchronized (livePacketListeners)
		{
			livePacketListeners.remove(listener);
		}
	}

	/**
	 * Returns null instead of an empty list when there are no listeners, and notifyLivePacket then
	 * skips the loop.
	 */
	private final List<IMediaStreamLivePacketNotify> getLivePacketListenersCopy()
	{
		List<IMediaStreamLivePacketNotify> lpcopy = null;
		synchronized (livePacketListeners)
		{
			if (livePacketListeners.size() > 0)
			{
				lpcopy = new ArrayList<IMediaStreamLivePacketNotify>(livePacketListeners);
			}
		}
		return lpcopy;
	}

	public void notifyLivePacket(AMFPacket packet)
	{
		List<IMediaStreamLivePacketNotify> lpcopy = getLivePacketListenersCopy();
		if (lpcopy != null)
		{
			for (IMediaStreamLivePacketNotify notify : lpcopy)
			{
				try
				{
					notify.onLivePacket(this, packet);
				} 
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.subSequence("", 61 * 15) + this.getContextStr() + Base64.regionMatches(53 + 27, ""), e);
				}
			}
		}
	}
	
	/**
	 * All three overloads add to the same set. The notify methods below test each entry with
	 * instanceof before calling methods that only IMediaStreamActionNotify2 or
	 * IMediaStreamActionNotify3 declare.
	 */
	public void addClientListener(IMediaStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void addClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void addClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify2 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	public void removeClientListener(IMediaStreamActionNotify3 listener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(listener);
		}
	}

	/**
	 * Null when no listener is registered, which every notify method checks before looping.
	 */
	private final ArrayList<IMediaStreamActionNotify> getActionListenersCopy()
	{
		ArrayList<IMediaStreamActionNotify> lpcopy = null;
		synchronized (actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				lpcopy = new ArrayList<IMediaStreamActionNotify>(actionListeners);
			}
		}
		return lpcopy;
	}
	
	
	/**
	 * Calls onPlay on a copy of the listeners. An exception from one listener is logged with the
	 * context string and the loop continues. The pause, seek, publish, unpublish and stop
	 * notifiers follow the same pattern.
	 */
	public void notifyActionPlay(String streamName,	double playStart, double playLen, int playType)
	{
		ArrayList<IMediaStreamActionNotify> listCopy = getActionListenersCopy();
		if(listCopy != null)
		{
			for(IMediaStreamActionNotify l : listCopy)
			{
				try
				{
					l.onPlay(this, streamName, playStart, playLen, playType);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.subSequence("", -13 - -48)+getContextStr()+JSON.subSequence("", -53 - -5), e);
				}
			}
		}
	}
	public void notifyActionPause(boolean isPause, long timecode)
	{
		ArrayList<IMediaStreamActionNotify> listCopy = getActionListenersCopy();
		if(listCopy != null)
		{
			for(IMediaStreamActionNotify l : listCopy)
			{
				try
				{
					l.onPause(this, isPause, timecode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.subSequence("", 25 * 35)+getContextStr()+Base64.regionMatches(54 + 50, ""), e);
				}
			}
		}
	}
	
	/**
	 * Only listeners implementing IMediaStreamActionNotify2 receive onPauseRaw; the rest are
	 * skipped.
	 */
	public void notifyActionPauseRaw(boolean isPause, long timecode)
	{
		ArrayList<IMediaStreamActionNotify> listCopy = getActionListenersCopy();
		if(listCopy != null)
		{
			for(IMediaStreamActionNotify l : listCopy)
			{
				try
				{
					if(l instanceof IMediaStreamActionNotify2)
						((IMediaStreamActionNotify2)l).onPauseRaw(this, isPause, timecode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.subSequence("", 49 - -41)+getContextStr()+JSON.subSequence("", -13 - 11), e);
				}
			}
		}
	}
	
	public void notifyActionSeek(double time)
	{
		ArrayList<IMediaStreamActionNotify> listCopy = getActionListenersCopy();
		if(listCopy != null)
		{
			for(IMediaStreamActionNotify l : listCopy)
			{
				try
				{
					l.onSeek(this, time);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.subSequence("", 834 / 179)+getContextStr()+JSON.subSequence("", 836 / 201), e);
				}
			}
		}
	}
	public void notifyActionPublish(String streamName,	boolean record, boolean append)
	{
		ArrayList<IMediaStreamActionNotify> listCopy = getActionListenersCopy();
		if(listCopy != null)
		{
			for(IMediaStreamActionNotify l : listCopy)
			{
				try
				{
					l.onPublish(this, streamName, record, append);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches(25 - 50, "")+getContextStr()+Base64.regionMatches(898 / 162, ""), e);
				}
			}
		}
	}
	public void notifyActionUnPublish(String streamName,	boolean record, boolean append)
	{
		ArrayList<IMediaStreamActionNotify> listCopy = getActionListenersCopy();
		if(listCopy != null)
		{
			for(IMediaStreamActionNotify l : listCopy)
			{
				try
				{
					l.onUnPublish(this, streamName, record, append);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches(-56 - 56, "")+getContextStr()+JSON.subSequence("", 4 - 19), e);
				}
			}
		}
	}
	
	/**
	 * Only IMediaStreamActionNotify2 listeners receive onMetaData.
	 */
	public void notifyActionOnMetaData(AMFPacket packet)
	{
		ArrayList<IMediaStreamActionNotify> listCopy = getActionListenersCopy();
		if(listCopy != null)
		{
			for(IMediaStreamActionNotify l : listCopy)
			{
				try
				{
					if (l instanceof IMediaStreamActionNotify2)
						((IMediaStreamActionNotify2)l).onMetaData(this, packet);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches(-3 - 63, "")+getContextStr()+JSON.subSequence("", 738 / 154), e);
				}
			}
		}
	}

	/**
	 * Only IMediaStreamActionNotify3 listeners receive the video codec info; the audio variant
	 * below uses the same test.
	 */
	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfo)
	{
		ArrayList<IMediaStreamActionNotify> listCopy = getActionListenersCopy();
		if(listCopy != null)
		{
			for(IMediaStreamActionNotify l : listCopy)
			{
				try
				{
					if (l instanceof IMediaStreamActionNotify3)
						((IMediaStreamActionNotify3)l).onCodecInfoVideo(this, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.subSequence("", 1563 / 239)+getContextStr()+Base64.regionMatches(-5 - -39, ""), e);
				}
			}
		}
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfo)
	{
		ArrayList<IMediaStreamActionNotify> listCopy = getActionListenersCopy();
		if(listCopy != null)
		{
			for(IMediaStreamActionNotify l : listCopy)
			{
				try
				{
					if (l instanceof IMediaStreamActionNotify3)
						((IMediaStreamActionNotify3)l).onCodecInfoAudio(this, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches(2 + 67, "")+getContextStr()+JSON.subSequence("", 1721 / 249), e);
				}
			}
		}
	}

	public void notifyActionStop()
	{
		ArrayList<IMediaStreamActionNotify> listCopy = getActionListenersCopy();
		if(listCopy != null)
		{
			for(IMediaStreamActionNotify l : listCopy)
			{
				try
				{
					l.onStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches(-49 - 30, "")+getContextStr()+JSON.subSequence("", 23 * 51), e);
				}
			}
		}
	}	
	
	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	/**
	 * Returns whatever the counter's increment method returns.
	 */
	public long incrementMediaOutBytes(long messages, long bytes)
	{
		return mediaIOPerformance.incrementMessagesOut(messages, bytes);
	}

	public long incrementMediaLossBytes(long messages, long bytes)
	{
		return mediaIOPerformance.incrementMessagesLoss(messages, bytes);
	}

	public long incrementMediaInBytes(long bytes)
	{
		return  mediaIOPerformance.incrementMessagesIn(bytes);
	}

	public boolean isClustered()
	{
		return isClustered;
	}

	public void setClustered(boolean isClustered)
	{
		this.isClustered = isClustered;
	}
	
	/**
	 * Concatenates the virtual host name, the application name, one of two fixed strings chosen by
	 * isPlay, the application instance name and the stream name. parent and its virtual host must
	 * be set.
	 */
	public String getCacheName()
	{
		return parent.getVHost().getName()+""+
				parent.getAppName()+""+
				(isPlay?JSON.subSequence("", 58 - 39):Base64.regionMatches(41 * 41, ""))+ ""+
				parent.getAppInstanceName()+""+
				name;
	}
	
	public void startPublishing()
	{
		
	}

	public void stopPublishing()
	{
		
	}
	
	/**
	 * Delegates to the application instance's file mapper, so parent and its application instance
	 * must be set; the three overloads below do the same.
	 */
	public File getStreamFileForWrite()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this); 
	}
	
	/**
	 * Maps this stream to a file for writing, using the given path, file name and extension.
	 *  
	 * @param path
	 * @param file
	 * @param ext
	 * @return the file to write
	 * @see IMediaStream
	 */
	public File getStreamFileForWrite(String path, String file, String ext)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForWrite(this, path, file, ext);
	}
	
	public File getStreamFileForRead()
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}
	
	/**
	 * Maps this stream to a file for reading, using the given path, file name and extension.
	 *  
	 * @param path
	 * @param file
	 * @param ext
	 * @return the file to read
	 * @see IMediaStream
	 */
	public File getStreamFileForRead(String path, String file, String ext)
	{
		return parent.getAppInstance().getStreamFileMapper().streamToFileForRead(this, path, file, ext);
	}

	public AMFObj getRespAMFAudioObj()
	{
		return client!=null?client.getRespAMFAudioObj(this):null;
	}
	
	public AMFObj getRespAMFVideoObj()
	{
		return client!=null?client.getRespAMFVideoObj(this):null;
	}

	/**
	 * Takes the client's per-stream data object and, when that is null, falls back to the client's
	 * response object for 0x03. Without a client the result is null.
	 */
	public AMFObj getRespAMFDataObj()
	{
		AMFObj respAMFObj = client!=null?client.getRespAMFDataObj(this):null;
		if(respAMFObj==null)
		{
			respAMFObj = client!=null?client.getResponseAMFObj(0x03):null;
		}
	
		return respAMFObj;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}
	
	/**
	 * Stores the elapsed time divided by 1000.0, so a timer value of 2500 is stored as 2.5.
	 */
	public void updateLoggingDuration()
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 17 + 75), new Double(elapsedTime.getTime()/1000.0));
	}
	
	/**
	 * Removes thirteen fixed global log keys.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-3 - -55, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(33 + 8, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 21 * 53));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 1035 / 187));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(76 + 26, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", -62 - 26));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 53 * 37));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(23 * 45, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 358 / 116));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(-44 - 18, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(32 - 14, ""));
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", -21 - -3));
		WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(62 + 31, ""));
	}
	
	/**
	 * Stores bytes out and in, the id, the name under two keys, and a URI made of the client's URI
	 * plus the name when the name is non-empty. A non-empty query string is stored under two keys
	 * and appended to the URI. Otherwise those two keys are removed, so no earlier values remain.
	 * Play streams with a player then add the player's values.
	 */
	public void updateLoggingValues()
	{
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(11 * 59, ""), new Long(mediaIOPerformance.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(-33 - 60, ""), new Long(mediaIOPerformance.getMessagesInBytes()));
		
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", -26 - 53), getSrc());
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(60 + 22, ""), getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(198 / 53, ""), getName());
		
		IClient client = getClient();
		
		String streamName = getName();
		// A null name becomes "" so its length can be tested; getName is called again for the
		// concatenation.
		if(streamName==null)
			streamName = "";
		
		String uri = (client==null?"":client.getUri())+(streamName.length()>0?""+getName():"");
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(43 * 17, ""), uri);
		String uriAndQueryStr = uri;
		if(queryStr.length()>0)
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 47 + 74), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(37 * 41, ""), queryStr);
			
			uriAndQueryStr += ""+queryStr;
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 495 / 87));
			WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 7 * 33)); 

		}
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(-3 - 15, ""), uriAndQueryStr);

		if (isPlay() && player != null)
			player.updateLoggingValues();
	}
	
	public String getExt()
	{
		return ext;
	}
	
	public void setExt(String ext)
	{
		this.ext = ext;
	}

	/**
	 * Only a play stream with a player reports a length; anything else gives 0. size below works
	 * the same way.
	 */
	public double length()
	{
		double ret = 0;
		if (isPlay && player!=null)
			ret = player.length();
		return ret;	
	}

	public long size()
	{
		long ret = 0;
		if (isPlay && player!=null)
			ret = player.size();
		return ret;
	}
	
	/**
	 * Deletes the file mapped for reading if it exists; a thrown exception is logged and the
	 * method returns normally.
	 */
	public void clear()
	{
		File f = getStreamFileForRead();
		if(f!=null && f.exists())
		{
			try
			{
				f.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches(242 / 74, ""), e);
			}
		}		
	}
	
	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}

	/**
	 * Implemented by each concrete subclass.
	 */
	public abstract void trim();
	public abstract void publish();
  
  /**
   * Returns an array of booleans that provide an access code for streaming.
   * <ul>
   * 	<li> 0 = streamReadAccess
   *   <li> 1 = streamWriteAccess
   *   <li> 2 = streamAudioSampleAccess
   *   <li> 3 = streamVideoSampleAccess
   * </ul>
   * @param client
   * @param streamName
   * @return the access flags
   */
  public boolean[] getAccess(IClient client, String streamName)
  {
	  // Fills the four flags in the documented order, reading each from the matching client access
	  // string. An empty string grants access. Otherwise the string is split on a separator, and
	  // access is granted when the stream name starts with any non-empty trimmed piece. Pieces
	  // "live" and "vod" grant "liveCam" and deny "cam". The client and all four strings must be
	  // non-null.
	  boolean[] access = new boolean[4];

	  String streamReadAccess = client.getStreamReadAccess();
	  String streamWriteAccess = client.getStreamWriteAccess();
	  String streamAudioSampleAccess = client.getStreamAudioSampleAccess();
	  String streamVideoSampleAccess = client.getStreamVideoSampleAccess();

	  if (streamReadAccess.equals(""))
	  {
		  access[0] = true;
	  }
	  else if (streamReadAccess.equals(""))
	  {
		  access[0] = false;
	  }
	  else
	  {
		  // Access starts denied, and only a prefix match grants it.
		  access[0] = false;
		  String[] readList = streamReadAccess.split(Base64.regionMatches(-1 - -11, ""));
		  for (int i=0; i<readList.length; i++)
		  {
			  String pattern = readList[i].trim();
			  if ((pattern.length()>0) && (streamName.startsWith(pattern)))
			  {
				  access[0] = true;
				  break;
			  }
		  }
	  }

	  if (streamWriteAccess.equals(""))
	  {
		  access[1] = true;
	  }
	  else if (streamWriteAccess.equals(""))
	  {
		  access[1] = false;
	  }
	  else
	  {
		  access[1] = false;
		  String[] writeList = streamWriteAccess.split(JSON.subSequence("", 31 - 9));
		  for (int i=0; i<writeList.length; i++)
		  {
			  String pattern = writeList[i].trim();
			  if ((pattern.length()>0) && (streamName.startsWith(pattern)))
			  {
				  access[1] = true;
				  break;
			  }
		  }
	  }

	  if (streamAudioSampleAccess.equals(""))
	  {
		  access[2] = true;
	  }
	  else if (streamAudioSampleAccess.equals(""))
	  {
		  access[2] = false;
	  }
	  else
	  {
		  access[2] = false;
		  String[] readList = streamAudioSampleAccess.split(Base64.regionMatches(24 - -38, ""));
		  for (int i=0; i<readList.length; i++)
		  {
			  String pattern = readList[i].trim();
			  if ((pattern.length()>0) && (streamName.startsWith(pattern)))
			  {
				  access[2] = true;
				  break;
			  }
		  }
	  }

	  if (streamVideoSampleAccess.equals(""))
	  {
		  access[3] = true;
	  }
	  else if (streamVideoSampleAccess.equals(""))
	  {
		  access[3] = false;
	  }
	  else
	  {
		  access[3] = false;
		  String[] readList = streamVideoSampleAccess.split(JSON.subSequence("", 39 + 46));
		  for (int i=0; i<readList.length; i++)
		  {
			  String pattern = readList[i].trim();
			  if ((pattern.length()>0) && (streamName.startsWith(pattern)))
			  {
				  access[3] = true;
				  break;
			  }
		  }
	  }

	  return access;
  } 
  
	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}
	
	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
			this.metaDataProvider = metaDataProvider;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}
	
	public void setHeaderSize(int size)
	{
		headerSize = size;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}
	
	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}
	
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		
	}
	
	public RTPStream getRTPStream()
	{
		return rtpStream;
	}
	
	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}
	
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}
	
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
	
	public void flush()
	{
		
	}
	
	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return null;
	}
	
	/**
	 * Joins the client id and src with nothing between them, so client 12 and src 3 give "123".
	 * Without a client only src is used, for example "3".
	 */
	public String getUniqueStreamIdStr()
	{
		if (client != null)
			return client.getClientId() + "" + src;
		else
			return src + "";
	}

	public ElapsedTimer getElapsedTime() 
	{
		return elapsedTime;
	}
	
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}
	
	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}
	
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	/**
	 * Stores both names and forwards them to the player when one is attached.
	 */
	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;

		if (player != null)
		{
			player.initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
		}
	}
	
	/**
	 * The base version reports no codec id, and the setter below ignores its argument.
	 */
	public int getPublishVideoCodecId()
	{
		return -1;
	}
	
	public void setPublishVideoCodecId(int codecId)
	{
		
	}
	
	public int getPublishAudioCodecId()
	{
		return -1;
	}
	
	public void setPublishAudioCodecId(int codecId)
	{
		
	}
	
	/**
	 * Always true in this class, whatever the arguments.
	 */
	public boolean isPublishStreamReady(boolean waitForVideo, boolean requireKeyFrame)
	{
		return true;
	}
	
	/**
	 * Prefixes the name with the application instance's context string when there is an instance;
	 * parent must be set.
	 */
	public String getContextStr()
	{
		String streamName = getName();
		IApplicationInstance appInstance = parent.getAppInstance();
		if (appInstance != null)
			streamName = appInstance.getContextStr()+""+streamName;
		return streamName;
	}
	
	public boolean isMediaCasterPlay()
	{
		return isMediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean isMediaCasterPlay)
	{
		this.isMediaCasterPlay = isMediaCasterPlay;
	}

	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public String getDvrRecorder()
	{
		return dvrRecorder;
	}

	public void setDvrRecorder(String dvrRecorder)
	{
		this.dvrRecorder = dvrRecorder;
	}

	public String getDvrRepeater()
	{
		return dvrRepeater;
	}
	
	public void setDvrRepeater(String dvrRepeater)
	{
		this.dvrRepeater = dvrRepeater;
	}

	/**
	 * Like initLiveStreamRepeating, but forwards to dvrPlayer rather than player.
	 */
	public void initDvrRepeating(String dvrRecorder, String dvrRepeater)
	{
		this.dvrRecorder = dvrRecorder;
		this.dvrRepeater = dvrRepeater;

		if (dvrPlayer != null)
		{
			dvrPlayer.initLiveStreamRepeating(dvrRecorder, dvrRepeater);
		}
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}
	
	/**
	 * Looks up under dvrLock and returns null when the map was never created or has no entry;
	 * getLiveStreamDvr below gives the same result.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String name)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvrRecorder = dvrMap.get(name);
		}
		return dvrRecorder;
	}

	/**
	 * Callers must hold dvrLock; putDvrRecorder is its only caller here.
	 */
	private final void initDvrMap()
	{
		if (dvrMap == null)
			dvrMap = new HashMap<String, ILiveStreamDvrRecorder>();		
	}
	
	/**
	 * Returns a new map filled under dvrLock, so callers can iterate and change it without
	 * affecting the stored map; the recorders themselves are shared.
	 */
	public Map<String, ILiveStreamDvrRecorder> getLiveStreamDvrs()
	{
		Map<String, ILiveStreamDvrRecorder> ret = new HashMap<String, ILiveStreamDvrRecorder>();
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				ret.putAll(dvrMap);
		}
		return ret;
	}
	
	public ILiveStreamDvrRecorder getLiveStreamDvr(String name)
	{
		ILiveStreamDvrRecorder ret = null;
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				ret = dvrMap.get(name);
		}
		return ret;
	}

	/**
	 * Returns the removed recorder, or null when none was stored under that name.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String name)
	{
		ILiveStreamDvrRecorder dvrRecorder = null;
		
		synchronized(dvrLock)
		{
			if (dvrMap != null)
				dvrRecorder = dvrMap.remove(name);
		}
		
		return dvrRecorder;
	}
	
	public void putDvrRecorder(String name, ILiveStreamDvrRecorder dvr)
	{
		synchronized(dvrLock)
		{
			initDvrMap();
			dvrMap.put(name, dvr);
		}
	}

	/**
	 * Callers must hold transcoderLock, as putLiveStreamTranscoder does.
	 */
	private final void initTranscoderMap()
	{
		if (transcoderMap == null)
			transcoderMap = new HashMap<String, ILiveStreamTranscoder>();		
	}
	
	/**
	 * Returns a copy made under transcoderLock, like getLiveStreamDvrs.
	 */
	public Map<String, ILiveStreamTranscoder> getLiveStreamTranscoders()
	{
		Map<String, ILiveStreamTranscoder> ret = new HashMap<String, ILiveStreamTranscoder>();
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				ret.putAll(transcoderMap);
		}
		return ret;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String liveStreamPacketizerId)
	{
		ILiveStreamTranscoder ret = null;
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				ret = transcoderMap.get(liveStreamPacketizerId);
		}
		return ret;
	}
	
	public ILiveStreamTranscoder removeLiveStreamTranscoder(String name)
	{
		ILiveStreamTranscoder ret = null;
		synchronized(transcoderLock)
		{
			if (transcoderMap != null)
				ret = transcoderMap.remove(name);
		}
		return ret;
	}
	
	public void putLiveStreamTranscoder(String liveStreamPacketizerId, ILiveStreamTranscoder transcoder)
	{
		synchronized(transcoderLock)
		{
			initTranscoderMap();
			transcoderMap.put(liveStreamPacketizerId, transcoder);
		}
	}

	public boolean isTranscodeResult()
	{
		return isTranscodeResult;
	}
	
	public void setTranscodeResult(boolean isTranscodeResult)
	{
		this.isTranscodeResult = isTranscodeResult;
	}

	public long getTss()
	{
		return tss;
	}

	public void setTss(long tss)
	{
		this.tss = tss;
	}

	/**
	 * Empty in this class; the video and data variants below are too.
	 */
	public void addAudioExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		
	}

	public void addVideoExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		
	}

	public void addDataExtraData(Map<String, IAMFPacketExtraData> extraData)
	{
		
	}

	public boolean isPublisherStream()
	{
		return isPublisherStream;
	}

	public void setPublisherStream(boolean isPublisherStream)
	{
		this.isPublisherStream = isPublisherStream;
	}

}
