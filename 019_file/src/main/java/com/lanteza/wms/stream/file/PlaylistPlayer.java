/*
 * Streams a playlist of media files onto one media stream. Each call to play(...) opens a reader
 * for the current node and applies any pending stream switch. On a start, seek or unpause it sends
 * the notifications, the timecode and the metadata, then does an initial buffer fill. Later calls
 * send packets up to a time limit worked out from wall-clock time and the client's buffer time,
 * and lower video or audio quality when earlier sends lag behind. seekInternal, pause, startPlay
 * and reset only change cursor state under the stream's monitor, and play acts on it in its next
 * pass. A PlaylistTracker chain, attached to the client's response trackers, carries send progress
 * from one play call to the next.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Cursor, reader and nodeIndex changes are made while holding the monitor of the stream object,
 * and bufferTime is read and written under bufferLock, so control calls from other threads do not
 * interleave with a play pass.
 */
public class PlaylistPlayer
{
	public static final String DEFAULT_SEEKTARGETSTR = "";
	public static final String DEFAULT_SEEKVIDEOTARGETSTR = "";

	/**
	 * Seek type codes kept in the cursor: play switches on them at the next start pass to choose
	 * between a plain start, a seek notification and an unpause notification.
	 */
	public static final int SEEKTYPE_NONE = 0;
	public static final int SEEKTYPE_SEEK = 1;
	public static final int SEEKTYPE_UNPAUSE = 2;

	private Playlist playlist = null;
	/**
	 * Reader for the node at nodeIndex; null until opened lazily, and closed and nulled whenever
	 * the node changes, on a forced reset and on shutdown.
	 */
	private IMediaReader reader = null;
	private PlaylistCursor cursor = new PlaylistCursor();
	private IMediaStream stream = null;
	/**
	 * Index of the node being played; finishNode advances it, and it is clamped back to the last
	 * node once the playlist runs out, so later get(nodeIndex) calls stay in range.
	 */
	private int nodeIndex = 0;
	/**
	 * Set once the last node has finished or a zero-length node has been handled; finishNode does
	 * nothing while it is set, and reset clears it.
	 */
	private boolean playlistEnded = false;
	/**
	 * Scratch buffer handed to StreamUtils.directOutput; grown by ensureBufferSize to the current
	 * chunk size and never shrunk.
	 */
	private byte[] buffer = null;
	/**
	 * Header slots passed to StreamUtils.directOutput; before each call slot 0 gets the message
	 * type, slot 1 the payload length and slot 2 the timecode cut to 32 bits.
	 */
	private int[] header = null;
	private Object bufferLock = null;
	private int bufferTime = 0;
	/**
	 * Cleared by shutdown; every locked checkpoint in play and the lazy-open paths test it and
	 * stop early.
	 */
	private boolean running = true;
	/**
	 * Set in startPlay from the player's throttled state; when false, each send window is a fixed
	 * activeAudioBufferTime instead of the latency estimate.
	 */
	private boolean adaptiveBuffering = true;
	/**
	 * True once a start, seek or unpause notification has gone out, so the matching stop is sent
	 * exactly once: at node end, at playlist end, or before the next start.
	 */
	private boolean stopPending = false;
	
	/**
	 * When true, play keeps full video (7) and no audio filtering however far sends lag.
	 */
	private boolean keepFilter = false;
	/**
	 * Latency thresholds in milliseconds compared with the tracker latency in play: above low
	 * gives video filter 3, above mid gives 1, above high gives 0, and above max also turns on
	 * audio filtering.
	 */
	private int lowThreshold = 1000;
	private int midThreshold = 2000;
	private int highThreshold = 3000;
	private int maxThreshold = 3000;
	/**
	 * Number of send sequences after a start (or after a buffer increase) before any quality
	 * filtering may apply.
	 */
	private int minSeqCount = 2;

	/**
	 * Configured buffer times; play copies them into the active* fields at each start and falls
	 * back to 1000/1000/500 ms when the client's buffer time is zero or less.
	 */
	private int initialBufferTime = 2000;
	private int audioBufferTime = 2000;
	private int videoBufferTime = 1000;
	private int activeBufferTime = 0;
	private int activeAudioBufferTime = 0;
	private int activeVideoBufferTime = 0;
	/**
	 * Upper bound on the end timecode of the initial fill and on the latency window of each later
	 * send.
	 */
	private int maxSeekTC = 8000;

	/**
	 * trackerCounter hands out increasing tracker ids; lastTrackerId is the id of the tracker made
	 * at the most recent start pass, or -1 after a forced reset.
	 */
	private long trackerCounter = 0, lastTrackerId = -1;
	/**
	 * Newest tracker; older ones hang off it through previousTracker, and play trims the chain
	 * behind the tracker the client is currently sending.
	 */
	private PlaylistTracker lastTracker = null;
	/**
	 * Filter applied in the previous servicing pass, kept so that a change can be logged.
	 */
	private int currentVideoFilter = 7;
	private long unusedTimecode = 0;
	/**
	 * A seek or unpause is refused when more than this many countable trackers are still pending;
	 * zero or less turns the check off.
	 */
	private int maxConcurrentTrackers = 4;

	/**
	 * Switch request set by switchName from any thread and taken exactly once by getAndSet(null)
	 * in play; a newer request replaces one not yet taken.
	 */
	private AtomicReference<PlaylistSwitch> pendingSwitch = new AtomicReference<PlaylistSwitch>(null);

	/**
	 * Capability flags filled in on the first play pass, with capabilitiesUnchecked then cleared;
	 * burst markers are sent only when burstCapable, and smartPauseCapable lets an unpause skip
	 * re-seeking.
	 */
	private boolean burstCapable = false;
	private boolean smartPauseCapable = true;
	private boolean checkBurstCapable = true;
	private boolean capabilitiesUnchecked = true;

	/**
	 * Record of what one play call wrote: bytes, first and last media timecode, and the buffer
	 * time in force. It is attached to the client's pending response tracker so that later calls
	 * can see how much of it the connection has sent.
	 */
	class PlaylistTracker
	{
		long bytesSent = 0L;
		long firstTC = -1L, lastTC = -1L;
		long trackerId = 0L;
		/**
		 * True for trackers made at a start pass; only these are counted as pending by
		 * countPendingTrackers and by the lag check in play.
		 */
		boolean countable = false;
		int sendBufferTime = 0;
		PlaylistTracker previousTracker = null;

		public PlaylistTracker()
		{
			// Ids come from the enclosing player's counter, so a newer tracker has a larger id,
			// and the chain walks rely on that ordering.
			this.trackerId = ++trackerCounter;
		}
	}

	/**
	 * Parameters of one requested stream switch; play reads only streamName and streamExt when it
	 * applies the switch.
	 */
	class PlaylistSwitch
	{
		String streamName = null, streamTitle = null, streamExt = null, queryString = null;
		double switchPlayStart = 0.0, switchPlayLen = 0.0;
		int switchPlayReset = 0;

		public PlaylistSwitch(String streamName, String streamTitle, String streamExt, String queryString, double switchPlayStart, double switchPlayLen, int switchPlayReset)
		{
			this.streamName = streamName;
			this.streamTitle = streamTitle;
			this.streamExt = streamExt;
			this.queryString = queryString;
			this.switchPlayStart = switchPlayStart;
			this.switchPlayLen = switchPlayLen;
			this.switchPlayReset = switchPlayReset;
		}

		@Override
		public String toString()
		{
			return JSON.subSequence("", 27 - 7) + streamName + JSON.subSequence("", 677 / 147);
		}
	}

	/**
	 * Reads the tuning values from the stream's properties, each falling back to the field's
	 * current default, and turns the seek target options into cursor codes.
	 */
	public PlaylistPlayer(Playlist playlist, IMediaStream stream)
	{
		this.playlist = playlist;
		this.stream = stream;
		this.header = new int[5];
		this.bufferLock = new Object();

		// The starting position is set under the stream monitor, the same lock that reset and
		// seekInternal use for these fields.
		synchronized (this.stream)
		{
			this.nodeIndex = 0;
			this.playlistEnded = false;
			cursor.setFirstStream(true);
		}

		// The logger is kept only when debug is on, so the debug lines below cost nothing
		// otherwise.
		WMSLogger logger = null;
		if (WMSLoggerFactory.getLogger(PlaylistPlayer.class).isDebugEnabled())
			logger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);

		if (this.stream != null)
		{
			WMSProperties properties = this.stream.getProperties();
			String seekTargetStr = properties.getPropertyStr(Base64.regionMatches(28 - -62, ""), DEFAULT_SEEKTARGETSTR);
			String seekVideoTargetStr = properties.getPropertyStr(Base64.regionMatches(78 + 96, ""), DEFAULT_SEEKVIDEOTARGETSTR);
			this.keepFilter = properties.getPropertyBoolean(JSON.subSequence("", 45 - 23), this.keepFilter);
			this.lowThreshold = properties.getPropertyInt(JSON.subSequence("", 43 * 55), this.lowThreshold);
			this.midThreshold = properties.getPropertyInt(Base64.regionMatches(225 / 37, ""), this.midThreshold);
			this.highThreshold = properties.getPropertyInt(JSON.subSequence("", -61 - 9), this.highThreshold);
			// maxThreshold defaults to the already configured highThreshold, so when its own
			// property is absent both thresholds are equal.
			this.maxThreshold = this.highThreshold;
			this.maxThreshold = properties.getPropertyInt(Base64.regionMatches(18 + 89, ""), this.maxThreshold);
			this.minSeqCount = properties.getPropertyInt(Base64.regionMatches(-4 - 43, ""), this.minSeqCount);
			this.maxConcurrentTrackers = properties.getPropertyInt(Base64.regionMatches(25 * 15, ""), this.maxConcurrentTrackers);
			this.initialBufferTime = properties.getPropertyInt(JSON.subSequence("", 57 * 55), this.initialBufferTime);
			this.audioBufferTime = properties.getPropertyInt(Base64.regionMatches(72 - 8, ""), this.audioBufferTime);
			this.videoBufferTime = properties.getPropertyInt(Base64.regionMatches(25 + 83, ""), this.videoBufferTime);
			this.maxSeekTC = properties.getPropertyInt(JSON.subSequence("", 707 / 224), this.maxSeekTC);
			this.checkBurstCapable = properties.getPropertyBoolean(JSON.subSequence("", -56 - -54), this.checkBurstCapable);

			// The active buffer times start at the configured values; play copies them again at
			// every start pass.
			this.activeBufferTime = this.initialBufferTime;
			this.activeAudioBufferTime = this.audioBufferTime;
			this.activeVideoBufferTime = this.videoBufferTime;

			if (logger != null)
			{
				logger.debug(Base64.regionMatches(130 / 36, "") + this.keepFilter);
				logger.debug(Base64.regionMatches(32 - -25, "") + this.lowThreshold);
				logger.debug(JSON.subSequence("", 25 * 31) + this.midThreshold);
				logger.debug(JSON.subSequence("", 324 / 94) + this.highThreshold);
				logger.debug(Base64.regionMatches(85 - 21, "") + this.maxThreshold);
				logger.debug(Base64.regionMatches(806 / 161, "") + this.minSeqCount);
				logger.debug(Base64.regionMatches(35 * 9, "") + this.maxConcurrentTrackers);
				logger.debug(Base64.regionMatches(5 * 25, "") + this.initialBufferTime);
				logger.debug(Base64.regionMatches(26 + 80, "") + this.audioBufferTime);
				logger.debug(Base64.regionMatches(-30 - 8, "") + this.videoBufferTime);
				logger.debug(JSON.subSequence("", 330 / 105) + this.maxSeekTC);
			}

			// Each recognised seek target value sets a pair of cursor codes: (1,3), (3,2) or (4,1)
			// for seek target and video seek target. An unknown value is logged as an error and
			// leaves the cursor unchanged.
			if (seekTargetStr != null && !seekTargetStr.isEmpty())
			{
				if (seekTargetStr.trim().equalsIgnoreCase(JSON.subSequence("", 293 / 43)))
				{
					cursor.setSeekTarget(1);
					cursor.setSeekVideoTarget(3);
				}
				else if (seekTargetStr.trim().equalsIgnoreCase(Base64.regionMatches(13 - -18, "")))
				{
					cursor.setSeekTarget(3);
					cursor.setSeekVideoTarget(2);
				}
				else if (seekTargetStr.trim().equalsIgnoreCase(JSON.subSequence("", 1141 / 186)))
				{
					cursor.setSeekTarget(4);
					cursor.setSeekVideoTarget(1);
				}
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(JSON.subSequence("", 60 + 110) + seekTargetStr);
				if (logger != null)
					logger.debug(Base64.regionMatches(151 / 44, "") + seekTargetStr);
			}

			// Handled after the seek target, so a recognised value here overrides the video target
			// that the seek target chose; unlike the seek target it is compared without trimming.
			if (seekVideoTargetStr != null && !seekVideoTargetStr.isEmpty())
			{
				if (seekVideoTargetStr.equalsIgnoreCase(Base64.regionMatches(63 * 33, "")))
					cursor.setSeekVideoTarget(3);
				else if (seekVideoTargetStr.equalsIgnoreCase(JSON.subSequence("", -59 - -64)))
					cursor.setSeekVideoTarget(1);
				else if (seekVideoTargetStr.equalsIgnoreCase(Base64.regionMatches(117 + 31, "")))
					cursor.setSeekVideoTarget(2);
				else
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.regionMatches(34 - 15, "") + seekVideoTargetStr);
				if (logger != null)
					logger.debug(Base64.regionMatches(15 * 35, "") + seekVideoTargetStr);
			}
		}

	}

	/**
	 * A client counts as burst capable when testFlashVersion returns zero or more; a stream with
	 * no client returns false.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			int version = client.testFlashVersion(new int[] {  });
			if (version >= 0)
				return true;
		}
		return false;
	}

	/**
	 * Same test as isBurstCapable; when it passes, seekInternal handles an unpause without seeking
	 * the reader again.
	 */
	protected boolean isSmartPauseCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
		{
			int version = client.testFlashVersion(new int[] {  });
			if (version >= 0)
				return true;
		}
		return false;
	}

	/**
	 * Writes the stream's burst-start marker only for burst-capable clients. Output with protocol
	 * 4 goes through the session's wrapWrite; any other output gets the raw bytes. Exceptions are
	 * swallowed, so a failed marker does not stop the media write that follows.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream stream)
	{
		if (burstCapable)
		{
			byte[] msg = stream.getBurstStartStop(true);
			try
			{
				int protocol = IFasterByteArrayOutputStream.getProtocol(out);
				if (protocol == 4)
					IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, msg, 0, msg.length);
				else
					out.write(msg);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Closing counterpart of sendBurstStart, sent after each write pass that opened a burst.
	 */
	protected void sendBurstEnd(OutputStream out, IMediaStream stream)
	{
		if (burstCapable)
		{
			byte[] msg = stream.getBurstStartStop(false);
			try
			{
				int protocol = IFasterByteArrayOutputStream.getProtocol(out);
				if (protocol == 4)
					IFasterByteArrayOutputStream.getWOWZSession(out).wrapWrite(out, msg, 0, msg.length);
				else
					out.write(msg);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Only records the request; the switch happens at the next play pass, which lines it up on a
	 * video keyframe.
	 */
	public void switchName(String streamName, String streamTitle, String streamExt, String queryStr, double playStart, double playLen, int playReset)
	{
		this.pendingSwitch.set(new PlaylistSwitch(streamName, streamTitle, streamExt, queryStr, playStart, playLen, playReset));
	}

	/**
	 * The node is published as a global log value so the ModuleCore info calls that follow can
	 * read it; every caller clears it again right after the log call.
	 */
	private final void setGlobalLogNode(PlaylistNode node)
	{
		WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 7 * 27), node);
	}

	/**
	 * Prefers the node published for logging and falls back to the node being played.
	 */
	private final PlaylistNode getGlobalLogNode()
	{
		PlaylistNode node = null;
		node = (PlaylistNode) WMSLoggerFactory.getGlobalLogValue(Base64.regionMatches(559 / 98, ""));
		if (node == null)
			node = playlist.get(this.nodeIndex);
		return node;
	}

	private final void clearGlobalLogNode()
	{
		WMSLoggerFactory.removeGlobalLogValue(JSON.subSequence("", 32 - 1));
	}

	/**
	 * Allocates exactly length bytes when the buffer is missing or too small; a larger existing
	 * buffer is kept, and contents are not carried over.
	 */
	private final void ensureBufferSize(int length)
	{
		boolean realloc = false;
		if (this.buffer == null)
			realloc = true;
		else if (this.buffer.length < length)
			realloc = true;

		if (realloc)
		{
			this.buffer = new byte[length];
		}
	}

	/**
	 * Interrupts the cursor and clears running under the monitor, so the checkpoints in play break
	 * out; the reader is then closed and dropped.
	 */
	public void shutdown()
	{
		synchronized (this.stream)
		{
			this.cursor.setInterruptPlay();
			this.running = false;

			if (this.reader != null)
				this.reader.close();
			this.reader = null;
		}
	}

	/**
	 * With forcePlaylistReset it rewinds to the first node, drops the reader, clears the tracker
	 * link and the filter, and flags the cursor so the next start sends a play reset. Either way
	 * playlistEnded is cleared so play resumes servicing.
	 */
	public void reset(boolean forcePlaylistReset)
	{
		synchronized (this.stream)
		{
			if (forcePlaylistReset)
			{
				this.nodeIndex = 0;
				if (this.reader != null)
					this.reader.close();
				this.reader = null;

				this.cursor.setFirstStream(true);
				this.cursor.setPlaylistReset(true);
				this.cursor.setLastTC(0);
				this.lastTrackerId = -1;
				this.lastTracker = null;
				this.currentVideoFilter = 7;
			}

			this.playlistEnded = false;
		}
	}

	/**
	 * Flags the cursor so the next play pass runs the start handling and an initial buffer fill.
	 */
	public void playStart()
	{
		synchronized (this.stream)
		{
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);
		}
	}

	/**
	 * Returns 0 without a reader or when the reader has no metadata. Otherwise it first writes a
	 * response message of type 18 at curTC, then each metadata buffer as its own message at curTC,
	 * adding bytes to mediaBytesInOut[4] and message counts to mediaBytesInOut[5].
	 */
	public int sendMetadata(OutputStream out, long[] mediaBytesInOut, AMFObj metaAMFObj, long curTC)
	{
		int bytesSent = 0;

		if (this.reader == null)
			return 0;

		List<ByteBuffer> metadataList = this.reader.getMetadata();
		if (metadataList == null)
			return bytesSent;

		int chunkSize = this.cursor.getWriteControl().getChunkSize();
		ensureBufferSize(chunkSize);

		ResponseFunction response = new ResponseFunction(stream.getClient(), this.stream.getRespAMFDataObj());
		response.createSeekMessage(Base64.regionMatches(1249 / 207, ""));
		response.setSrc(this.stream.getSrc());
		response.setType(18);
		response.setTimecode(curTC);
		AMFDataObj body = new AMFDataObj();
		body.put(Base64.regionMatches(1482 / 241, ""), new AMFDataItem(Base64.regionMatches(280 / 83, "")));
		response.addBody(body);
		bytesSent += response.write(out, true, chunkSize);

		for (ByteBuffer metadata : metadataList)
		{
			byte[] metaData = metadata.array();

			this.header[0] = 18;
			this.header[1] = metaData.length;
			// The 64-bit timecode is masked to 32 bits before the int cast; for example 4294967396
			// (2^32 + 100) is sent as 100.
			this.header[2] = (int) (curTC & 0xffffffffL);

			int bytes = StreamUtils.directOutput(metaData, this.header,
					true,
					stream.getSrc(),
					out,
					metaAMFObj,
					this.buffer,
					chunkSize);
			bytesSent += bytes;
			mediaBytesInOut[4] += bytes;
			mediaBytesInOut[5] += 1;
		}

		return bytesSent;
	}

	/**
	 * Ends the node and moves on to the next one.
	 */
	private final int sendNodeEnd(OutputStream out, PlaylistNode node)
	{
		return finishNode(out, node, true);
	}

	/**
	 * Does nothing once the playlist has ended. With nextRecord it logs a pending stop event and
	 * advances nodeIndex. Past the last node it sends an empty message, plus status 2 and a stop
	 * if a start was announced, then marks the playlist ended. Otherwise it sends an empty message
	 * and status 1, drops the reader and flags the cursor to start the next node. Without
	 * nextRecord it sends only a pending stop and resets the cursor.
	 */
	private final int finishNode(OutputStream out, PlaylistNode node, boolean nextRecord)
	{
		String nodeName = node.getName();
		int mediaBytes = 0;

		if (!this.playlistEnded)
		{
			WMSLogger endLogger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
			if (!endLogger.isDebugEnabled())
				endLogger = null;

			if (nextRecord)
			{
				if (this.stream.isSendPlayStopLogEvent())
				{
					setGlobalLogNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.regionMatches(59 * 13, ""), "", 200, nodeName);
					clearGlobalLogNode();
					this.stream.notifyActionStop();
					this.stream.setSendPlayStopLogEvent(false);
				}

				int chunkSize = this.cursor.getWriteControl().getChunkSize();
				ensureBufferSize(chunkSize);

				this.nodeIndex++;
				if (this.nodeIndex >= this.playlist.size())
				{
					// Playlist-wide time of the last sample: for example lastTC 5000 in a node
					// whose offset is 30000 gives 35000.
					long startTC = this.cursor.getLastTC() + this.cursor.getStartTCOffset();
					// The stop is sent only if a start was announced, and the flag is cleared
					// first so it cannot be sent twice.
					boolean sendPlayStop = this.stopPending;
					this.stopPending = false;
					if (endLogger != null)
						endLogger.debug(JSON.subSequence("", 3 * 27) + this.cursor.getLastTC() + JSON.subSequence("", 317 / 77) + startTC);

					this.header[0] = 8;
					this.header[1] = 0;
					this.header[2] = (int) (startTC & 0xffffffffL);
					mediaBytes += StreamUtils.directOutput((byte[]) null,
							this.header,
							true,
							this.stream.getSrc(),
							out,
							this.stream.getRespAMFAudioObj(),
							this.buffer,
							chunkSize);
					
					if (sendPlayStop)
					{
						mediaBytes += this.stream.sendPlayStatus(out, startTC, 2, 0.0, 0.0);
						if (endLogger != null)
							endLogger.debug(JSON.subSequence("", 47 * 21) + this.cursor.getLastTC() + Base64.regionMatches(-36 - 50, "") + startTC);
						mediaBytes += this.stream.sendPlayStop(out, startTC, nodeName);
					}
					// Clamped to the last node so later get(nodeIndex) calls in length, size and
					// pause stay valid.
					this.nodeIndex = this.playlist.size() - 1;
					this.playlistEnded = true;
				}
				else
				{
					long startTC = this.cursor.getLastTC() + this.cursor.getStartTCOffset();
					// A move to the next node sends status 1 rather than a stop, so the pending
					// stop is dropped here.
					this.stopPending = false;
					if (endLogger != null)
						endLogger.debug(JSON.subSequence("", 13 - 38) + this.cursor.getLastTC() + JSON.subSequence("", -11 - 11) + startTC);

					this.header[0] = 8;
					this.header[1] = 0;
					this.header[2] = (int) (startTC & 0xffffffffL);
					mediaBytes += StreamUtils.directOutput((byte[]) null,
							this.header,
							true,
							this.stream.getSrc(),
							out,
							this.stream.getRespAMFAudioObj(),
							this.buffer,
							chunkSize);
					
					mediaBytes += this.stream.sendPlayStatus(out, startTC, 1, 0.0, 0.0);
					// Dropping the reader makes the next play pass open the node that nodeIndex
					// now points to.
					if (this.reader != null)
						this.reader.close();
					this.reader = null;
					// The start and absolute-timecode flags are set after cursor.reset(), so the
					// reset cannot clear them before the next play pass reads them.
					this.cursor.reset();
					this.cursor.setStartPlaying(true);
					this.cursor.setSendAbsAudioTC(true);
					this.cursor.setSendAbsVideoTC(true);
					this.cursor.setSendAbsBroadcastTC(true);
				}
			}
			else
			{
				// play end with no next stream
				long startTC = this.cursor.getLastTC() + this.cursor.getStartTCOffset();
				boolean sendPlayStop = this.stopPending;
				this.stopPending = false;

				if (sendPlayStop)
				{
					if (endLogger != null)
						endLogger.debug(JSON.subSequence("", 5 * 55) + this.cursor.getLastTC() + JSON.subSequence("", 5 * 11) + startTC);
					mediaBytes += this.stream.sendPlayStop(out, startTC, nodeName);
				}

				this.cursor.reset();
			}
		}

		return mediaBytes;
	}

	/**
	 * Creates and initialises a reader without opening it; play opens it under the monitor so it
	 * can report a missing stream.
	 */
	private final IMediaReader openReader(PlaylistNode node)
	{
		return createReader(node, false);
	}

	/**
	 * The factory picks the reader by the lower-cased extension and returns null when none
	 * matches. init receives the extension as written on the node, and the file is opened only
	 * when open is true.
	 */
	private final IMediaReader createReader(PlaylistNode node, boolean open)
	{
		String nodeExt = node.getStreamExt().toLowerCase();
		IMediaReader newReader = MediaReaderFactory.getInstance(this.stream.getStreams().getAppInstance(), this.stream.getStreams().getVHost().getMediaReaders(), nodeExt);
		if (newReader != null)
		{
			IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			String folderPath = appInstance.getStreamStoragePath();
			newReader.init(appInstance, this.stream, node.getStreamExt(), folderPath, node.getName());

			if (open)
				newReader.open(folderPath, node.getName());
		}
		return newReader;
	}

	// for seek calcs
	private final long computeNodeDuration(PlaylistNode node)
	{
		long duration = 0, realStartTC = 0, realStopTC = 0;
		IMediaReader localReader = null;

		if (!node.isStartTCValid())
		{
			realStartTC = 0;

			if (node.getPlayStart() > 0)
			{
				realStartTC = Math.round(node.getPlayStart());
				if (localReader == null)
					localReader = createReader(node, true);
				PlaylistSeekResult result = localReader.seek(realStartTC, 1);
				if (result != null)
					realStartTC = result.getResultTimecode();
				if (localReader != null)
					localReader.close();
				localReader = null;
			}

			node.setStartTC(realStartTC);
		}

		if (!node.isStopTCValid())
		{
			if (node.getPlayLen() > 0)
			{
				realStopTC = 0;
				if (node.getPlayStart() > 0)
					realStopTC = Math.round(node.getPlayStart());
				realStopTC += Math.round(node.getPlayLen());

				if (localReader == null)
					localReader = createReader(node, true);
				PlaylistSeekResult result = localReader.seek(realStopTC, 4);
				if (result != null)
					realStopTC = result.getResultTimecode();
				if (localReader != null)
					localReader.close();
				localReader = null;
			}
			else
			{
				String folderPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
				if (localReader == null)
					localReader = createReader(node, true);
				realStopTC = localReader.getDuration();
				if (localReader != null)
					localReader.close();
				localReader = null;
			}

			node.setStopTC(realStopTC);
		}

		duration = node.getStopTC() - node.getStartTC();
		if (duration < 0)
			duration = 0;
		return duration;
	}

	/**
	 * Sums the durations of the nodes in this.playlist before index, then subtracts the node's own
	 * start timecode, so file timecode + offset = playlist time. Example: earlier durations 20000
	 * and 15000 with startTC 4000 give 31000, and file timecode 4000 maps to 35000.
	 */
	public long getNodeOffset(Playlist playlist, int index)
	{
		long duration = 0;
		for (int i = 0; i < index; i++)
		{
			duration += computeNodeDuration(this.playlist.get(i));
		}
		return duration - this.playlist.get(index).getStartTC();
	}

	/**
	 * Creates at most one tracker per play call; the countable flag is fixed by whichever pass
	 * creates it (true at a start pass, false otherwise).
	 */
	private final PlaylistTracker obtainTracker(PlaylistTracker tracker, boolean countable)
	{
		if (tracker == null)
		{
			tracker = new PlaylistTracker();
			tracker.countable = countable;
		}
		return tracker;
	}

	/**
	 * Finds the id of the tracker attached to the client's last response tracker, then walks back
	 * from lastTracker.previousTracker while ids are at least that id, counting countable
	 * trackers. If none is found the id stays -1 and the whole chain counts. Any exception is
	 * logged and the count so far is returned.
	 */
	private final int countPendingTrackers(IMediaStream stream)
	{
		int pendingCount = 0;
		try
		{
			long newestTracker = -1;
			if (stream != null)
			{
				// Lookup key built from the stream's src, identifying this stream's entry in the
				// response tracker's info.
				String src = Base64.regionMatches(59 * 63, "") + stream.getSrc();
				Client client = (Client) stream.getClient();
				if (client != null)
				{
					ClientWriteListener writeListener = client.getWriteListener();
					if (writeListener != null)
					{
						ClientResponseTracker responseTracker = writeListener.getLastTracker();
						if (responseTracker != null)
						{
							PlaylistTracker tracker = (PlaylistTracker) responseTracker.getInfo(src);
							if (tracker != null)
								newestTracker = tracker.trackerId;
						}
					}
				}
			}

			if (this.lastTracker != null)
			{
				PlaylistTracker tracker = this.lastTracker.previousTracker;
				while (tracker != null && tracker.trackerId >= newestTracker)
				{
					if (tracker.countable)
						pendingCount++;
					tracker = tracker.previousTracker;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.regionMatches(41 * 19, ""), e);
		}

		return pendingCount;
	}

	/*
	 * return bytes sent
	 */
	public int play(IMediaStream stream, OutputStream out,
			final AMFObj respAMFAudioObj, final AMFObj respAMFVideoObj, final AMFObj respAMFDataObj,
			long[] mediaBytesInOut)
	{
		// Every write adds to bytesSent; it is the return value and is also recorded in this
		// call's tracker.
		int bytesSent = 0;

		if (this.playlist == null)
			return 0;
		if (this.playlist.size() <= 0)
			return 0;

		WMSLogger playLogger = WMSLoggerFactory.getLogger(PlaylistPlayer.class);
		if (!playLogger.isDebugEnabled())
			playLogger = null;

		// set lock so sendSeek, pause etc can't conflict
		synchronized (this.stream)
		{
			// Returns before enterReader, so a call that exits here needs no leaveReader.
			if (this.cursor.isBreakLoop() || !this.running)
				return 0;
			this.cursor.enterReader();
		}

		Client client = (Client) stream.getClient();
		// The client's current chunk size is copied in on every call; it sizes the scratch buffer
		// and the chunked writes.
		this.cursor.getWriteControl().setChunkSize(client.getSendChunkSize());

		long minDebugTC = -1;
		int debugVideoFilter = -1;
		boolean playStarted = false;
		long lastSeq = -1, maxQueue = -1;
		PlaylistTracker tracker = null;
		PlaylistReaderWriteResults writeResults = null;
		ClientWriteListener writeListener = client.getWriteListener();
		// Key under which this call's tracker is stored and looked up on the client's response
		// trackers.
		String src = Base64.regionMatches(109 - 46, "") + stream.getSrc();

		PlaylistNode node = this.playlist.get(this.nodeIndex);

		// A single-pass loop: every early exit below is a break, so the code after it always
		// reaches leaveReader.
		do
		{
			if (node == null)
				break;

			if (this.reader == null)
				this.reader = openReader(node);

			if (this.reader == null)
				break;

			// The reader is opened under the monitor. A missing file sends stream-not-found once
			// per node, then the node is ended so the next call moves to the following node.
			if (!this.reader.isOpen())
			{
				synchronized (this.stream)
				{
					if (this.cursor.isBreakLoop() || !this.running)
						break;

					this.cursor.reset();
					String folderPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
					try
					{
						this.reader.open(folderPath, node.getName());
						this.cursor.setStartPlaying(true);
						if (!this.reader.isOpen() && !node.isSentStreamNotFound())
						{
							bytesSent += this.stream.sendStreamNotFound(node.getName());
							node.setSentStreamNotFound(true);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.regionMatches(73 + 86, "") + folderPath + "" + node.getName() + Base64.regionMatches(34 + 98, ""), e);
					}

					if (!this.reader.isOpen())
					{
						bytesSent += sendNodeEnd(out, node);
						break;
					}
				}
			}

			PlaylistWriteControl writeControl = this.cursor.getWriteControl();
			// Write limits and filters start fresh on every call; later steps set maxTC and the
			// filters for this pass.
			writeControl.reset();
			writeResults = this.cursor.getWriteResults();
			FastPlaySettings fastPlaySettings = this.stream.getFastPlaySettings();
			// With fast-play settings present, the absolute audio timecode message and the
			// metadata are not sent, and servicing keeps full quality.
			boolean wowza = fastPlaySettings != null;
			boolean resetPTS = node.getPlayReset() > 1;
			boolean sendRTMFPZero = this.stream.getClient().getProtocol() == 1 || this.stream.getClient().getProtocol() == 4;

			// Capabilities are tested once, on the first pass that gets here; the burst test runs
			// only when checkBurstCapable is set.
			if (capabilitiesUnchecked)
			{
				if (checkBurstCapable)
					burstCapable = isBurstCapable(this.stream);
				smartPauseCapable = isSmartPauseCapable(this.stream);
				capabilitiesUnchecked = false;
			}

			// The request is taken whether or not it can be applied now. Before anything has
			// played, the node and reader are simply replaced. If audio has played but no video
			// yet, the request is dropped without being queued again.
			PlaylistSwitch playSwitch = this.pendingSwitch.getAndSet(null);
			if (playSwitch != null)
			{
				long switchLastVideoTC = 0;
				IMediaReader newReader = null;
				do
				{
					PlaylistNode switchNode = new PlaylistNode();
					switchNode.setName(playSwitch.streamName);
					switchNode.setStreamExt(playSwitch.streamExt);
					newReader = createReader(switchNode, true);
					if (newReader == null)
						break;

					long switchLastTC = this.cursor.getLastTC();
					switchLastVideoTC = this.cursor.getLastVideoTC();

					if (switchLastTC <= 0)
					{
						node.setName(playSwitch.streamName);
						node.setStreamExt(playSwitch.streamExt);
						if (this.reader != null)
							this.reader.close();
						this.reader = newReader;
						newReader = null;
						break;
					}

					if (switchLastTC > 0 && switchLastVideoTC <= 0)
					{
						// don't switch until video starts
						break;
					}

					if (playLogger != null)
						playLogger.debug(Base64.regionMatches(59 * 21, "") + switchLastVideoTC);

					// Seeks the new file to a video keyframe near the last video timecode sent,
					// lets the old reader write up to that keyframe's timecode, and only then
					// hands over to the new reader at the keyframe position, so playback joins the
					// new file on a keyframe.
					PlaylistSeekResult seekResult = newReader.seek(switchLastVideoTC, 2);
					if (seekResult != null)
					{
						IMediaReaderStreamPosition videoStreamPos = seekResult.getVideoStreamPos();
						if (videoStreamPos != null)
						{
							long resultTC = seekResult.getResultVideoTimecode();
							if (playLogger != null)
								playLogger.debug(JSON.subSequence("", -57 - -34) + switchLastVideoTC + "" + resultTC);

							writeControl.setMaxTC(resultTC);

							bytesSent += this.reader.writePackets(stream, out,
									respAMFAudioObj, respAMFVideoObj, respAMFDataObj,
									this.cursor, writeControl, writeResults,
									mediaBytesInOut, fastPlaySettings, resetPTS);

							this.cursor.incSendSeqCount();
							if (writeControl.getVideoFilter() != 7)
								this.cursor.setWaitForKeyFrame(true);
							if (this.cursor.isDelayedFillBuffer())
								this.cursor.setDelayedFillBuffer(false);

							if (playLogger != null)
								playLogger.debug(Base64.regionMatches(13 + 72, ""));

							node.setName(playSwitch.streamName);
							node.setStreamExt(playSwitch.streamExt);

							if (this.reader != null)
								this.reader.close();
							this.reader = newReader;
							newReader = null;

							// set stream pos, so we continue here
							this.reader.setStreamPosition(videoStreamPos);
							this.stream.sendVODPlaySwitch(out, playSwitch.streamName, resultTC);

							this.cursor.resetSampleDesc();
						}
					}
				}
				while (false);

				// Closes the new reader when it was not adopted.
				if (newReader != null)
					newReader.close();
			}

			boolean zeroLength = false;
			boolean fillBuffer = false;
			IMediaReaderStreamPosition keyFrameFilePos = null;
			// Start handling runs under the monitor so a concurrent seek or pause cannot change
			// the cursor halfway through.
			if (this.cursor.isStartPlaying())
			{
				synchronized (this.stream)
				{
					if (this.cursor.isBreakLoop() || !this.running)
						break;

					this.cursor.setFastPlaySettings(fastPlaySettings);

					if (this.cursor.isPlaylistReset())
					{
						bytesSent += this.stream.sendPlayReset(out, node.getName());
						this.cursor.setPlaylistReset(false);
					}

					long startTC = 0;
					long endTC = -1;
					int seekType = this.cursor.getSeekType();
					switch (seekType)
					{
						// Resumes at the position seekInternal stored, clamped so the playlist
						// time is not negative. Example: the first node has startTC 4000, so its
						// offset is -4000, and a stored 0 becomes 4000, giving resTC 0.
						case SEEKTYPE_UNPAUSE:
							startTC = this.cursor.getSeekResLocation();
							keyFrameFilePos = this.cursor.getSeekVideoStreamPos();
							if (startTC < 0)
								startTC = 0;
							if ((startTC + this.cursor.getStartTCOffset()) < 0)
								startTC = -this.cursor.getStartTCOffset();
							long resTC = startTC + this.cursor.getStartTCOffset();
							if (fastPlaySettings != null)
							{
								fastPlaySettings.setStartTC(startTC);
								fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
							}
							bytesSent += this.stream.sendUnpauseNotify(out, resTC, node.getName(), this.cursor.getSeekTypes());
							this.stopPending = true;
							break;
						case SEEKTYPE_SEEK:
							startTC = this.cursor.getSeekResLocation();
							keyFrameFilePos = this.cursor.getSeekVideoStreamPos();
							if (startTC < 0)
								startTC = 0;
							if ((startTC + this.cursor.getStartTCOffset()) < 0)
								startTC = -this.cursor.getStartTCOffset();
							resTC = startTC + this.cursor.getStartTCOffset();
							if (fastPlaySettings != null)
							{
								fastPlaySettings.setStartTC(startTC);
								fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
							}
							bytesSent += this.stream.sendPlaySeek(out, this.cursor.getSeekReqLocation(), resTC, node.getName(), this.cursor.getSeekTypes());
							this.stopPending = true;
							break;
						case SEEKTYPE_NONE:
							// A plain start seeks only when the node has a start position or a
							// zero duration; a failed seek rewinds and starts at 0.
							if (node.getPlayStart() > 0 || node.getDuration() == 0)
							{
								startTC = Math.round(node.getPlayStart());
								long seekStartTime = System.currentTimeMillis();
								PlaylistSeekResult seekResult = this.reader.seek(startTC, 1);
								long seekEndTime = System.currentTimeMillis();
								if (seekResult == null)
								{
									startTC = 0;
									this.reader.rewind();
								}
								else
								{
									keyFrameFilePos = null;

									// The seek target decides where reading resumes: target 1
									// prefers a valid video keyframe position, while targets 3 and
									// 4 keep the overall position and record the keyframe position
									// for a generated keyframe.
									switch (this.cursor.getSeekTarget())
									{
										case 1:
											IMediaReaderStreamPosition videoStreamPos = seekResult.getVideoStreamPos();
											boolean haveSeekVideoPos = videoStreamPos != null;
											if (haveSeekVideoPos && videoStreamPos.isValid())
											{
												startTC = seekResult.getResultVideoTimecode();
												this.reader.setStreamPosition(seekResult.getVideoStreamPos());
											}
											else
											{
												startTC = seekResult.getResultTimecode();
												this.reader.setStreamPosition(seekResult.getStreamPos());
											}
											// For a zero-length node the keyframe position is
											// kept, so the fill below can send that single frame.
											if (node.getPlayLen() == 0)
												keyFrameFilePos = videoStreamPos;
											break;
										case 3:
											startTC = seekResult.getResultTimecode();
											keyFrameFilePos = seekResult.getVideoStreamPos();
											this.reader.setStreamPosition(seekResult.getStreamPos());
											break;
										case 4:
											startTC = seekResult.getResultTimecode();
											keyFrameFilePos = seekResult.getVideoStreamPos();
											this.reader.setStreamPosition(seekResult.getStreamPos());
											break;
									}
								}
								if (playLogger != null)
									playLogger.debug(Base64.regionMatches(808 / 240, "") + (seekEndTime - seekStartTime) + JSON.subSequence("", 39 * 51) + startTC);
								this.cursor.setSeekReqLocation(startTC);
								this.cursor.setSeekResLocation(startTC);
							}
							if ((startTC + this.cursor.getStartTCOffset()) < 0)
								startTC = -this.cursor.getStartTCOffset();
							this.cursor.setFillBuffer(true);
							// The start timecode must be on the node before getNodeOffset runs
							// below, because the offset subtracts it.
							node.setStartTC(startTC);
							this.cursor.setEndTC(-1);
							// A positive play length becomes an end timecode through a mode-4
							// seek; a length of exactly 0 marks a zero-length node that sends one
							// frame and ends.
							if (node.getPlayLen() > 0)
							{
								long realStopTC = 0;
								if (node.getPlayStart() > 0)
									realStopTC = Math.round(node.getPlayStart());
								realStopTC += Math.round(node.getPlayLen());

								PlaylistSeekResult seekResult = this.reader.seek(realStopTC, 4);
								if (seekResult != null)
									realStopTC = seekResult.getResultTimecode();
								this.cursor.setEndTC(realStopTC);
								node.setStopTC(realStopTC);
							}
							else if (node.getPlayLen() == 0)
								zeroLength = true;

							this.cursor.setSendAbsVideoTC(true);
							this.cursor.setSendAbsBroadcastTC(true);
							this.cursor.setSendAbsAudioTC(true);

							this.cursor.setStartTCOffset(getNodeOffset(this.playlist, this.nodeIndex));
							if (fastPlaySettings != null)
							{
								fastPlaySettings.setStartTC(startTC);
								fastPlaySettings.setStartTCOffset(this.cursor.getStartTCOffset());
							}
							// A previous node whose start was announced gets its stop and stop log
							// event before the new start is announced.
							if (this.stopPending)
							{
								PlaylistNode prevNode = this.cursor.getNode();
								if (prevNode != null)
								{
									bytesSent += this.stream.sendPlayStop(out, -1, prevNode.getName());
									setGlobalLogNode(prevNode);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.subSequence("", 29 * 49), "", 200, prevNode.getName());
									clearGlobalLogNode();
									stream.notifyActionStop();
								}
								this.stopPending = false;
							}

							resTC = startTC + this.cursor.getStartTCOffset();
							// The third argument is true for every stream except the first one
							// played.
							bytesSent += this.stream.sendPlayStart(out, node.getName(), !this.cursor.isFirstStream(), resTC, this.cursor.getSeekTypes());
							this.stopPending = true;
							break;
						default:
							break;
					}

					// The play event and its log line are raised for plain starts only, not for
					// pure seeks or unpauses.
					List<?> seekTypes = this.cursor.getSeekTypes();
					if (seekTypes.size() == 0 || seekTypes.contains(Integer.valueOf(SEEKTYPE_NONE)))
					{
						stream.notifyActionPlay(node.getName(), node.getPlayStart(), node.getPlayLen(), node.getPlayReset());
						stream.setSendPlayStopLogEvent(true);
						WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(7 + 63, ""), Long.valueOf(startTC));
						setGlobalLogNode(node);

						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.subSequence("", 79 + 62), "", 200, node.getName());
						clearGlobalLogNode();
					}

					if (!client.isConnected())
						break;

					this.activeBufferTime = this.initialBufferTime;
					this.activeAudioBufferTime = this.audioBufferTime;
					this.activeVideoBufferTime = this.videoBufferTime;

					// With no client buffer time the active times fall back to 1000 ms buffer,
					// 1000 ms audio and 500 ms video.
					if (getBufferTime() <= 0)
					{
						this.activeBufferTime = 1000;
						this.activeAudioBufferTime = 1000;
						this.activeVideoBufferTime = 500;
						WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.regionMatches(-17 - 55, ""));
					}

					// Per-node cursor state is reset so timecodes, codec configs and packet counts
					// begin again at startTC.
					this.cursor.setLastAudioWasZero(false);
					this.cursor.resetPacketCounts();
					this.cursor.setNode(node);
					this.cursor.setLastAudioTC(startTC);
					this.cursor.setLastVideoTC(startTC);
					this.cursor.setLastBroadcastTC(startTC);
					this.cursor.setLastVideoFastTC(startTC);
					this.cursor.setLastTC(startTC);
					this.cursor.setStartTC(startTC);
					this.cursor.setFirstStream(false);
					this.cursor.setSeekType(SEEKTYPE_NONE);
					this.cursor.clearSeekTypes();
					this.cursor.setDelayedFillBuffer(false);

					this.cursor.setWaitForKeyFrame(false);

					this.cursor.setForceVideoTC(-1);
					this.cursor.setLastSendBufferTime(0);
					this.cursor.setSendSeqCount(0);

					this.cursor.setAudioSampleDesc(-1);
					this.cursor.setVideoSampleDesc(-1);
					this.cursor.setLastAudioCodecConfig(null);
					this.cursor.setLastVideoCodecConfig(null);

					this.playlistEnded = false;

					// The start pass creates this call's tracker as countable and remembers its id
					// as the current node's start.
					tracker = obtainTracker(tracker, true);
					this.lastTrackerId = tracker.trackerId;

					this.reader.startPlayback();

					// The empty audio message carries the playlist-wide start time (startTC +
					// offset, clamped at 0) and counts as one audio packet.
					if (this.cursor.isSendAbsAudioTC())
					{
						if (!wowza && this.stream.isReceiveAudio())
						{
							int chunkSize = this.cursor.getWriteControl().getChunkSize();
							ensureBufferSize(chunkSize);

							this.header[0] = 8;
							this.header[1] = 0;
							this.header[2] = (int) (startTC & 0xffffffffL);
							this.header[2] += this.cursor.getStartTCOffset();
							if (this.header[2] < 0)
								this.header[2] = 0;
							bytesSent += StreamUtils.directOutput((byte[]) null,
									this.header,
									true,
									stream.getSrc(),
									out,
									respAMFAudioObj,
									this.buffer,
									chunkSize);
							writeResults.incAudioPackets();
						}
						this.cursor.setLastAudioTC(startTC);
						this.cursor.setSendAbsAudioTC(false);
					}

					if (!wowza)
					{
						long curTC = startTC + this.cursor.getStartTCOffset();
						if (curTC < 0)
							curTC = 0;
						bytesSent += sendMetadata(out, mediaBytesInOut, respAMFDataObj, curTC);
					}

					// The client's buffer time is cut to its maximum allowed value, for example
					// 10000 with a maximum of 5000 gives 5000, and is recorded as the last sent
					// buffer time.
					int bufferTime = 0, maxSetBufferTime = 0;
					synchronized (this.bufferLock)
					{
						bufferTime = getBufferTime();
						maxSetBufferTime = client.getMaximumSetBufferTime();
						if (maxSetBufferTime > 0 && bufferTime > maxSetBufferTime)
							bufferTime = maxSetBufferTime;
						this.cursor.setLastSendBufferTime(bufferTime);
					}

					// The initial fill runs at full quality up to startTC + max(bufferTime,
					// activeBufferTime), pulled in to one less than the node's end and capped at
					// maxSeekTC. Example: start 0, buffer 3000, active 2000 gives 3000; with a
					// node end of 2500 it gives 2499.
					if (this.cursor.isFillBuffer())
					{
						writeControl.setVideoFilter(7);
						writeControl.setAudioFilter(false);

						if (this.stream.isPlaying() && !zeroLength)
						{
							endTC = startTC + Math.max(bufferTime, this.activeBufferTime);

							if (this.cursor.getEndTC() >= 0 && endTC > this.cursor.getEndTC())
							{
								endTC = this.cursor.getEndTC();
								if (endTC > 0)
									endTC--;
							}
							if (endTC > this.maxSeekTC)
								endTC = this.maxSeekTC;

							writeControl.setMaxTC(endTC);
						}
						else
						{
							// just get the keyframe and short circuit
							writeControl.setMaxTC(0);
							writeControl.setSkipAudio(true);
						}

						// A seek during playback sends only the keyframe now, puts off the rest of
						// the fill, and asks the client to go idle at once.
						if (seekType == SEEKTYPE_SEEK && this.stream.isPlaying())
						{
							writeControl.setMaxTC(0);
							writeControl.setSkipAudio(true);
							this.cursor.setDelayedFillBuffer(true);
							((Client) this.stream.getClient()).setImmediateIdle(true);
						}
						
						// A seek while paused writes the generated keyframe as the seek frame.
						if (seekType == SEEKTYPE_SEEK && !this.stream.isPlaying())
							writeControl.setWriteGeneratedKeyFrameSendSeekFrame(true);
					}
					// Captured while the lock is held; the fill below runs without it.
					fillBuffer = this.cursor.isFillBuffer();
				}
			}

			boolean startBurst = false;

			// fill buffer
			if (fillBuffer)
			{
				// The real start timecode and wall-clock time set here are the baseline for every
				// later latency estimate.
				this.cursor.setRealStartTC(this.cursor.getStartTC());
				this.cursor.setRealStartTime(System.currentTimeMillis());

				debugVideoFilter = writeControl.getVideoFilter();
				maxQueue = 0;
				lastSeq = this.cursor.getSendSeqCount();

				long realEndTC = writeControl.getMaxTC();

				IMediaReaderStreamPosition curPos = this.reader.getStreamPosition();
				boolean keyFrameSent = false;

				// A generated keyframe is written from the keyframe position with its timecode
				// forced to the start. The reader position and maxTC are then put back, so normal
				// packets continue from the seek point.
				if (keyFrameFilePos != null && keyFrameFilePos.isValid())
				{
					startBurst = true;
					sendBurstStart(out, stream);

					this.reader.setStreamPosition(keyFrameFilePos);
					writeControl.setMaxTC(0);
					this.cursor.setForceVideoTC(this.cursor.getStartTC());
					this.cursor.setSeekStartStreamPos(curPos);
					bytesSent += this.reader.writeGeneratedKeyFrame(stream, out,
							respAMFAudioObj, respAMFVideoObj, respAMFDataObj,
							this.cursor, writeControl, writeResults,
							mediaBytesInOut, fastPlaySettings, resetPTS);
					writeControl.setSkipAudio(false);
					this.cursor.setSeekStartStreamPos(null);
					this.reader.setStreamPosition(curPos);
					writeControl.setMaxTC(realEndTC);

					// After the generated frame, later video waits for a real keyframe except for
					// seek target 4.
					this.cursor.setWaitForKeyFrame(this.cursor.getSeekTarget() != 4);
					keyFrameSent = true;
				}

				// When the fill limit was 0 and a keyframe went out, only a zero-length node gets
				// a closing zero-length video packet; otherwise packets are written up to maxTC.
				if (keyFrameSent && realEndTC <= 0)
				{
					if (zeroLength)
					{
						if (!startBurst)
						{
							startBurst = true;
							sendBurstStart(out, stream);
						}

						bytesSent += this.reader.sendZeroLengthPacket(9, 0,
								false,
								stream, out, respAMFVideoObj,
								this.cursor,
								writeControl,
								writeResults,
								mediaBytesInOut,
								false);
					}
				}
				else
				{
					if (!startBurst)
					{
						startBurst = true;
						sendBurstStart(out, stream);
					}
					
					bytesSent += this.reader.writePackets(stream, out,
							respAMFAudioObj, respAMFVideoObj, respAMFDataObj,
							this.cursor, writeControl, writeResults,
							mediaBytesInOut, fastPlaySettings, resetPTS);
					writeControl.setSkipAudio(false);
				}

				// A delayed fill does not count as a send sequence, which keeps filtering off
				// until the real fill has gone out.
				if (!this.cursor.isDelayedFillBuffer())
					this.cursor.incSendSeqCount();
				playStarted = true;
			}

			if (this.cursor.isStartPlaying())
			{
				synchronized (this.stream)
				{
					if (this.cursor.isBreakLoop() || !this.running)
						break;

					// When only the one absolute-timecode audio packet has gone out and the stream
					// is paused or zero-length, empty audio and video packets close off the burst,
					// and a paused stream also gets control bytes.
					if (playStarted && writeResults.getAudioPackets() == 1 && (!this.stream.isPlaying() || zeroLength))
					{
						int chunkSize = this.cursor.getWriteControl().getChunkSize();
						ensureBufferSize(chunkSize);

						if (!wowza && this.stream.isReceiveAudio())
						{
							this.header[0] = 8;
							this.header[1] = 0;
							this.header[2] = 0;
							bytesSent += StreamUtils.directOutput((byte[]) null,
									this.header,
									false,
									stream.getSrc(),
									out,
									respAMFAudioObj,
									this.buffer,
									chunkSize);
						}

						if (writeResults.getVideoPackets() > 0 && this.stream.isReceiveVideo())
						{
							bytesSent += this.reader.sendZeroLengthPacket(9, 0,
									false,
									stream, out, respAMFVideoObj,
									this.cursor,
									writeControl,
									writeResults,
									mediaBytesInOut,
									false);
						}

						if (!this.stream.isPlaying())
							bytesSent += stream.sendControlBytes(1, out);
					}

					this.cursor.setFillBuffer(false);
					this.cursor.setStartPlaying(false);

					// A zero-length node finishes at once: stop log event, status 2 and a stop if
					// one is pending, then the playlist is marked ended so later calls do no
					// servicing.
					if (zeroLength)
					{
						boolean sendPlayEnd = this.stopPending;
						this.stopPending = false;
						long curTC = this.cursor.getLastTC();
						curTC += this.cursor.getStartTCOffset();

						if (stream.isSendPlayStopLogEvent())
						{
							setGlobalLogNode(node);
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, JSON.subSequence("", 21 * 19), "", 200, node.getName());
							clearGlobalLogNode();
							stream.setSendPlayStopLogEvent(false);
							stream.notifyActionStop();
						}

						if (sendPlayEnd)
						{
							bytesSent += this.stream.sendPlayStatus(out, curTC, 2, 0.0, 0.0);
							bytesSent += this.stream.sendPlayStop(out, curTC, node.getName());
						}

						this.cursor.reset();
						playlistEnded = true;
					}
					else if (writeResults.isHitEnd())
					{
						bytesSent += sendNodeEnd(out, node);
					}
				}
			}

			// A call that did the fill skips buffer servicing and only closes its burst.
			if (playStarted)
			{
				// don't go to buffer servicing
				if (startBurst)
					sendBurstEnd(out, stream);
			}
			else if (!this.playlistEnded)
			{
				long latency;

				synchronized (this.stream)
				{
					if (this.cursor.isBreakLoop() || !this.running)
						break;

					// Nothing is serviced while paused.
					if (!this.stream.isPlaying())
						break;

					int bufferTime, lastSendBufferTime;
					synchronized (this.bufferLock)
					{
						bufferTime = getBufferTime();
						int maxSetBufferTime = client.getMaximumSetBufferTime();
						if (maxSetBufferTime > 0 && bufferTime > maxSetBufferTime)
							bufferTime = maxSetBufferTime;
						lastSendBufferTime = this.cursor.getLastSendBufferTime();
						this.cursor.setLastSendBufferTime(bufferTime);
					}

					long curTC = System.currentTimeMillis();
					int maxSendBufferTime = Math.max(this.activeBufferTime, bufferTime);

					// buffer size was increased so send more media before the next interval to fill this buffer
					if (this.cursor.isDelayedFillBuffer() || bufferTime > lastSendBufferTime)
						this.cursor.setSendSeqCount(0);

					long elapsedTime = curTC - this.cursor.getRealStartTime();
					long startLatency = this.cursor.getLastTCAdj() - this.cursor.getStartTC();
					// Latency is wall-clock time since the start minus media time sent since the
					// start, plus the buffer time. Example: 10000 ms elapsed, 8000 ms sent and a
					// 3000 ms buffer give 5000, so media is sent up to 5000 ms past the last
					// adjusted timecode.
					latency = elapsedTime - startLatency + maxSendBufferTime;
					long minLatencyDebug = latency - maxSendBufferTime;

					long trackerLatency = 0;
					int rttBufferTime = 0;
					int videoFilter = 7;
					boolean audioFilter = false;
					boolean responseSent = false;

					// if connection is clogged, reduce quality
					ClientResponseTracker responseTracker = writeListener.getLastTracker();
					if (responseTracker != null)
					{
						// The tracker attached to the response now being sent marks how far the
						// connection has got. rttBufferTime takes the largest buffer time on the
						// chain down to it, and the chain is cut just behind it so it does not
						// grow without bound.
						PlaylistTracker tracker2 = (PlaylistTracker) responseTracker.getInfo(src);
						if (tracker2 != null)
						{
							rttBufferTime = lastTracker.sendBufferTime;
							PlaylistTracker prevTracker = lastTracker.previousTracker;
							PlaylistTracker matchTracker = null;
							int trackerCount = 0;
							// When the acknowledged tracker is older than the current node's start
							// tracker, the start tracker found in the chain is used instead.
							boolean usePending = tracker2.trackerId < lastTrackerId;
							while (prevTracker != null)
							{
								if (prevTracker.sendBufferTime > rttBufferTime)
									rttBufferTime = prevTracker.sendBufferTime;
								if (prevTracker.trackerId < tracker2.trackerId)
								{
									prevTracker.previousTracker = null;
									break;
								}
								if (usePending && prevTracker.trackerId == lastTrackerId)
									matchTracker = prevTracker;
								if (prevTracker.countable)
									trackerCount++;
								prevTracker = prevTracker.previousTracker;
							}
							if (matchTracker != null)
								tracker2 = matchTracker;
							if (tracker2.trackerId >= lastTrackerId)
							{
								long responseSize = responseTracker.getSent();
								long responseTotal = responseTracker.getSize();

								// The media timecode reached is interpolated by bytes sent: for
								// example firstTC 0, lastTC 2000 and 500 of 1000 bytes sent give
								// 1000.
								long bufferEndPos = tracker2.firstTC + ((tracker2.lastTC - tracker2.firstTC) * responseSize) / responseTotal;

								// Media sent but not yet delivered, less queued and
								// player-buffered time. Example: 9000 - 1000 - 2000 - 2000 = 4000,
								// which with default thresholds gives video filter 0 and audio
								// filtering.
								trackerLatency = lastTracker.lastTC - bufferEndPos;
								// subtract for how long we've been queued up for (estimated)
								trackerLatency -= rttBufferTime;
								// subtract how much we're buffered ahead in the player (audio)
								trackerLatency -= this.activeAudioBufferTime;

								// Two or more countable trackers in flight, or lag above both top
								// thresholds, means the client is behind and this pass sends
								// nothing.
								if (trackerCount >= 2 || trackerLatency > Math.max(this.maxThreshold, this.highThreshold))
									responseSent = true;

								if (this.cursor.getSendSeqCount() > 1)
								{
									if (trackerLatency > this.maxThreshold)
										audioFilter = true;
									if (trackerLatency > this.highThreshold)
										videoFilter = 0;
									else if (trackerLatency > this.midThreshold)
										videoFilter = 1;
									else if (trackerLatency > this.lowThreshold)
										videoFilter = 3;
								}
							}
						}
					}

					if (this.currentVideoFilter != videoFilter)
					{
						WMSLoggerFactory.getLogger(PlaylistPlayer.class).debug(Base64.regionMatches(351 / 57, "") + src + JSON.subSequence("", -61 - -21) + this.currentVideoFilter + "" + videoFilter + Base64.regionMatches(1033 / 202, "") + trackerLatency + Base64.regionMatches(33 * 51, "") + rttBufferTime);
					}

					// Fast play, keepFilter, or too few sequences so far force full quality.
					if (wowza || (this.keepFilter || this.cursor.getSendSeqCount() < this.minSeqCount))
					{
						videoFilter = 7;
						audioFilter = false;
					}

					// Frame-rate limits of -2 and -3 lower the video filter to at most 3 or 1; the
					// stronger limit also waits for the next keyframe.
					int videoFPSLimit = this.stream.getReceiveVideoFPS();
					if (videoFPSLimit < -1)
					{
						if (videoFPSLimit == -2 && videoFilter == 7)
							videoFilter = 3;
						else if (videoFPSLimit == -3
								&& (videoFilter == 7 || videoFilter == 3))
						{
							videoFilter = 1;
							this.cursor.setWaitForKeyFrame(true);
						}
					}

					writeControl.setVideoFilter(videoFilter);
					writeControl.setAudioFilter(audioFilter);

					this.currentVideoFilter = videoFilter;
					debugVideoFilter = writeControl.getVideoFilter();
					maxQueue = minLatencyDebug;
					lastSeq = this.cursor.getSendSeqCount();
					minDebugTC = latency;

					if (this.cursor.isBreakLoop() || !this.running)
						break;

					if (this.adaptiveBuffering)
					{
						// Latency below minus the video buffer time means the client is far ahead,
						// so nothing is sent this pass.
						if (latency < -this.activeVideoBufferTime) // don't go too far behind
							break;
						if (latency < this.activeAudioBufferTime)
							latency = this.activeAudioBufferTime;

						if (responseSent)
						{
							// Moves the baseline so that the next estimate, if nothing else is
							// sent, equals only the time passed since now, discarding the lag that
							// built up while the client was behind.
							this.cursor.setRealStartTime(curTC - startLatency + maxSendBufferTime);
							break;
						}
						if (latency > this.maxSeekTC)
							latency = this.maxSeekTC;
					}
					else
						latency = this.activeAudioBufferTime;
				}

				// The send window ends at the last adjusted timecode plus the latency, pulled in
				// to one less than the node's end and flagged as the end when it passes it.
				long endTC = this.cursor.getLastTCAdj() + latency;
				boolean reachedEnd = false;
				if (this.cursor.getEndTC() >= 0 && endTC > this.cursor.getEndTC())
				{
					reachedEnd = true;
					endTC = this.cursor.getEndTC();
					if (endTC > 0)
						endTC--;
				}

				writeControl.setMaxTC(endTC);

				if (!startBurst)
				{
					startBurst = true;
					sendBurstStart(out, stream);
				}
				
				long bytes = this.reader.writePackets(stream, out,
						respAMFAudioObj, respAMFVideoObj, respAMFDataObj,
						this.cursor, writeControl, writeResults,
						mediaBytesInOut, fastPlaySettings, resetPTS);
				
				sendBurstEnd(out, stream);

				bytesSent += bytes;

				this.cursor.incSendSeqCount();
				if (writeControl.getVideoFilter() != 7)
					this.cursor.setWaitForKeyFrame(true);
				if (this.cursor.isDelayedFillBuffer())
					this.cursor.setDelayedFillBuffer(false);

				synchronized (this.stream)
				{
					if (this.cursor.isBreakLoop() || !this.running)
						break;

					// Reaching the configured end counts as hitting the end. An unknown stop
					// timecode is taken from the last timecode sent, unless this pass had a limit
					// of 0.
					if (reachedEnd)
						writeResults.setHitEnd(true);

					if (writeResults.isHitEnd())
					{
						if (writeControl.getMaxTC() != 0 && !node.isStopTCValid())
						{
							node.setStopTC(this.cursor.getLastTC());
						}

						bytesSent += sendNodeEnd(out, node);
					}
				}
			}
		}
		while (false);

		synchronized (this.stream)
		{
			// Pairs with the enterReader above; every break in the loop arrives here.
			this.cursor.leaveReader();
		}

		if (bytesSent > 0 && playLogger != null)
		{
			String debug = "" + JSON.subSequence("", -37 - 13) + debugVideoFilter;
			debug += JSON.subSequence("", 43 * 33) + minDebugTC;
			debug += JSON.subSequence("", 88 + 85) + maxQueue + "" + this.lowThreshold + "" + this.midThreshold + "" + this.highThreshold + "" + this.maxThreshold + "";
			debug += JSON.subSequence("", 102 - 13) + lastSeq + "" + this.minSeqCount + "";

			playLogger.debug(JSON.subSequence("", 216 / 56) + bytesSent + Base64.regionMatches(1143 / 226, "") + this.cursor.getLastTC() + JSON.subSequence("", 1265 / 207) + (this.cursor.getLastTC() + this.cursor.getStartTCOffset()));
			playLogger.debug(debug);
		}

		if (writeResults != null && bytesSent > 0)
		{
			// A call that wrote bytes links its tracker in as the newest and attaches it to the
			// client's pending response tracker, so later calls and countPendingTrackers can
			// measure delivery.
			tracker = obtainTracker(tracker, false);
			tracker.bytesSent = bytesSent;
			tracker.firstTC = writeResults.getFirstTC();
			tracker.lastTC = writeResults.getLastTC();
			tracker.sendBufferTime = this.cursor.getLastSendBufferTime();
			tracker.previousTracker = lastTracker;
			lastTracker = tracker;
			writeListener.getPendingTracker().putInfo(src, tracker);
		}

		return bytesSent;
	}

	/**
	 * Refuses the request when too many countable trackers are pending. Otherwise it maps the
	 * playlist time to a node and a time in that node, seeks that node's reader, and stores the
	 * results in the cursor with the start flags set, so the next play pass announces and fills
	 * from there.
	 */
	private final void seekInternal(long resTime, int seekType)
	{
		if (this.playlist == null)
			return;
		if (this.playlist.size() <= 0)
			return;

		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node == null)
			return;

		synchronized (this.stream)
		{
			if ((seekType == SEEKTYPE_SEEK || seekType == SEEKTYPE_UNPAUSE) && this.maxConcurrentTrackers > 0)
			{
				int trackerCount = countPendingTrackers(this.stream);
				if (trackerCount > this.maxConcurrentTrackers)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.regionMatches(396 / 76, "") + trackerCount + "" + this.maxConcurrentTrackers + "", this.stream, Base64.regionMatches(43 * 21, ""), "", 500, node.getName());
					return;
				}
			}

			long offsetTC = resTime;
			long oldLocationTime = resTime;

			int listSize = this.playlist.size();
			// With several nodes, durations are added up until resTime fits. Example: durations
			// 20000, 15000 and 10000 with resTime 27000 select node 1 at offset 7000; a time
			// exactly at a node's end stays in that node, and any time past the total goes to the
			// last node.
			if (listSize > 1)
			{
				long duration = 0;
				int selectedIndex = -1;

				for (int i = 0; i < listSize; i++)
				{
					long nodeDuration = computeNodeDuration(this.playlist.get(i));
					if (resTime <= (duration + nodeDuration) || i == (listSize - 1))
					{
						offsetTC = resTime - duration;
						selectedIndex = i;
						break;
					}
					duration += nodeDuration;
				}
				if (this.nodeIndex != selectedIndex)
				{
					if (this.reader != null)
						this.reader.close();
					this.reader = null;
					this.nodeIndex = selectedIndex;
					node = this.playlist.get(this.nodeIndex);
				}
			}

			if (this.reader == null)
				this.reader = openReader(node);

			if (this.reader == null)
				return;

			if (!this.reader.isOpen())
			{
				String folderPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
				try
				{
					this.reader.open(folderPath, node.getName());
					this.cursor.setStartPlaying(true);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PlaylistPlayer.class).error(Base64.regionMatches(577 / 84, "") + folderPath + "" + node.getName() + JSON.subSequence("", 568 / 130), e);
				}
			}

			if (this.reader.isOpen())
			{
				this.cursor.setSeeking(true);
				// Interrupts a play pass in progress so it stops and picks up the new position.
				this.cursor.setInterruptPlay(); // break out of loop

				// compute stop time and start time if we haven't yet
				if (!node.isStartTCValid())
					computeNodeDuration(node);
				// The file timecode is the node's start timecode plus the offset into the node.
				oldLocationTime = node.getStartTC() + offsetTC;
				long newLocationTime = oldLocationTime;
				IMediaReaderStreamPosition videoPos = null;

				// The reader seek uses the video seek target, except that an unpause with seek
				// target 1 uses 1.
				int seekTarget = this.cursor.getSeekVideoTarget();
				if (this.cursor.getSeekTarget() == 1 && seekType == SEEKTYPE_UNPAUSE)
					seekTarget = 1;

				// An unpause on a smart-pause-capable client keeps the requested time and does not
				// seek, so no keyframe position is recorded.
				if (seekType != SEEKTYPE_UNPAUSE || !this.smartPauseCapable)
				{
					PlaylistSeekResult seekResult = this.reader.seek(oldLocationTime, seekTarget);
					if (seekResult == null)
					{
						newLocationTime = 0;
						// just rewind the reader to start
						this.reader.rewind();
					}
					else
					{
						switch (this.cursor.getSeekTarget())
						{
							case 1:
								boolean haveVideoPos = seekResult.getVideoStreamPos() != null;
								if (haveVideoPos && seekResult.getVideoStreamPos().isValid())
								{
									newLocationTime = seekResult.getResultVideoTimecode();
									this.reader.setStreamPosition(seekResult.getVideoStreamPos());
									videoPos = seekResult.getVideoStreamPos();
								}
								else
								{
									newLocationTime = seekResult.getResultTimecode();
									this.reader.setStreamPosition(seekResult.getStreamPos());
								}
								break;
							case 3:
								newLocationTime = seekResult.getResultTimecode();
								videoPos = seekResult.getVideoStreamPos();
								this.reader.setStreamPosition(seekResult.getStreamPos());
								break;
							case 4:
								newLocationTime = seekResult.getResultTimecode();
								videoPos = seekResult.getVideoStreamPos();
								this.reader.setStreamPosition(seekResult.getStreamPos());
								break;
						}
					}
				}

				this.cursor.setSeekType(seekType);
				this.cursor.addSeekType(seekType);
				this.cursor.setSeekReqLocation(oldLocationTime);
				this.cursor.setSeekResLocation(newLocationTime);
				this.cursor.setSeekVideoStreamPos(videoPos);

				this.cursor.setSendAbsVideoTC(true);
				this.cursor.setSendAbsBroadcastTC(true);
				this.cursor.setSendAbsAudioTC(true);
				this.cursor.setStartPlaying(true);
				this.cursor.setFillBuffer(true);

				long newStopTime = -1;

				if (node.getPlayLen() > 0)
				{
					// A stop timecode of -1 means none has been worked out yet, so it is found
					// here with a mode-4 seek.
					if (node.getStopTC() == -1)
					{
						long realStopTC = 0;
						if (node.getPlayStart() > 0)
							realStopTC = Math.round(node.getPlayStart());
						realStopTC += Math.round(node.getPlayLen());

						PlaylistSeekResult seekResult = this.reader.seek(realStopTC, 4);
						if (seekResult != null)
							realStopTC = seekResult.getResultTimecode();
						newStopTime = realStopTC;
						node.setStopTC(newStopTime);
					}
					else
						newStopTime = node.getStopTC();
				}

				this.cursor.setEndTC(newStopTime);
				this.cursor.setStartTCOffset(getNodeOffset(this.playlist, this.nodeIndex));
				this.cursor.setSeeking(false);

				WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 59 * 21), Long.valueOf(newLocationTime));

				if (seekType == SEEKTYPE_UNPAUSE)
				{
					this.stream.setSendPlayStopLogEvent(true);

					setGlobalLogNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.regionMatches(-19 - -55, ""), "", 200, node.getName());
					clearGlobalLogNode();
				}
				else
				{
					setGlobalLogNode(node);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, JSON.subSequence("", 61 * 7), "", 200, node.getName());
					clearGlobalLogNode();
				}
			}
		}
	}

	/**
	 * resTime is playlist-wide time, mapped onto a node by seekInternal.
	 */
	public void seek(long resTime)
	{
		seekInternal(resTime, SEEKTYPE_SEEK);
	}

	public void pauseRaw(int notify, long pauseTime)
	{
		return;
	}

	/**
	 * notify -1 toggles the current state, 1 pauses, and any other value unpauses. An unpause
	 * resumes through seekInternal at pauseTime.
	 */
	public void pause(int notify, long pauseTime)
	{
		synchronized (this.stream)
		{
			boolean doPause = (notify == -1 ? this.stream.isPlaying() : notify == 1);

			this.stream.setIsPlaying(!doPause);
			if (doPause)
			{
				PlaylistNode node = this.playlist.get(this.nodeIndex);
				this.stream.sendPauseNotify(pauseTime, (node == null ? this.stream.getName() : node.getName()));

				if (node != null)
					setGlobalLogNode(node);
				WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream, Base64.regionMatches(27 * 21, ""), "", 200, (node == null ? this.stream.getName() : node.getName()));
				if (node != null)
					clearGlobalLogNode();
			}
			else
				seekInternal(pauseTime, SEEKTYPE_UNPAUSE);
		}

	}

	/**
	 * True when the playlist has at least one node.
	 */
	public boolean play()
	{
		if (this.playlist.size() > 0)
			return true;
		return false;
	}

	/**
	 * Written under bufferLock, and play reads it under the same lock.
	 */
	public void setBufferTime(int time)
	{
		synchronized (this.bufferLock)
		{
			this.bufferTime = time;
		}
	}

	public int getBufferTime()
	{
		return getBufferTime(false);
	}

	public int getBufferTime(boolean rawBufferTime)
	{
		int tmpBufferTime = 0;
		synchronized (this.bufferLock)
		{
			tmpBufferTime = this.bufferTime;
		}
		return tmpBufferTime;
	}

	public void interruptPlay()
	{
		synchronized (this.stream)
		{
			this.cursor.setInterruptPlay();
		}
	}

	/**
	 * Flags a plain start with a fill, and takes adaptive buffering from the player's throttled
	 * state; the player must be a MediaStreamFilePlay.
	 */
	public void startPlay()
	{
		synchronized (this.stream)
		{
			this.cursor.setSeekType(SEEKTYPE_NONE);
			this.cursor.addSeekType(SEEKTYPE_NONE);
			this.cursor.setStartPlaying(true);
			this.cursor.setFillBuffer(true);
			this.adaptiveBuffering = ((MediaStreamFilePlay) this.stream.getPlayer()).isThrottled();
		}
	}

	public void switchPlay()
	{
		return;
	}

	/**
	 * Duration of the current node's file in seconds, opening the reader lazily. Open failures are
	 * ignored and give 0.
	 */
	public double length()
	{
		double duration = 0.0;

		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node == null)
			return duration;

		if (this.reader == null)
			this.reader = openReader(node);

		if (this.reader == null)
			return duration;

		if (!this.reader.isOpen())
		{
			synchronized (this.stream)
			{
				if (this.cursor.isBreakLoop() || !this.running)
					return duration;

				String folderPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
				try
				{
					this.reader.open(folderPath, node.getName());
				}
				catch (Exception e)
				{
				}
			}
		}

		if (this.reader.isOpen())
		{
			String folderPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
			duration = ((double) this.reader.getDuration()) / 1000.0;
		}

		return duration;
	}

	/**
	 * Length reported by the current node's reader, opening it lazily; 0 when no reader can be
	 * opened.
	 */
	public long size()
	{
		long fileSize = 0L;

		PlaylistNode node = this.playlist.get(this.nodeIndex);
		if (node == null)
			return fileSize;

		if (this.reader == null)
			this.reader = openReader(node);

		if (this.reader == null)
			return fileSize;

		if (!this.reader.isOpen())
		{
			synchronized (this.stream)
			{
				if (this.cursor.isBreakLoop() || !this.running)
					return fileSize;

				String folderPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
				try
				{
					this.reader.open(folderPath, node.getName());
				}
				catch (Exception e)
				{
				}
			}
		}

		if (this.reader.isOpen())
		{
			String folderPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
			fileSize = this.reader.getLength();
		}

		return fileSize;
	}

	/**
	 * Fills the global log values for the published or current node from its reader: path,
	 * extension, length, duration and names. It also builds an alias from the client's URI and the
	 * node name, with the query string appended when it is not empty.
	 */
	public void updateLoggingValues()
	{
		PlaylistNode node = getGlobalLogNode();
		if (node == null)
			return;

		if (this.reader == null)
			this.reader = openReader(node);

		if (this.reader == null)
			return;

		if (!this.reader.isOpen())
		{
			synchronized (this.stream)
			{
				if (this.cursor.isBreakLoop() || !this.running)
					return;

				String folderPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
				try
				{
					this.reader.open(folderPath, node.getName());
				}
				catch (Exception e)
				{
				}
			}
		}

		if (this.reader.isOpen())
		{
			String folderPath = this.stream.getStreams().getAppInstance().getStreamStoragePath();
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(43 - 45, ""), this.reader.getPath());
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(16 - 26, ""), this.reader.getMediaExtension());
			WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", -12 - 58), Long.valueOf(this.reader.getLength()));
			WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 1454 / 233), Double.valueOf(((double) this.reader.getDuration()) / 1000.0));

			WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 108 + 94), node.getName());
			if (WMSLoggerFactory.getGlobalLogValue(JSON.subSequence("", 41 - -37)) != null)
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(-57 - 34, ""), WMSLoggerFactory.getGlobalLogValue(""));
			else
				WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", -66 - -45), node.getName());
			if (!WMSLoggerFactory.isGlobalLogValueSet(JSON.subSequence("", 1179 / 210)))
				WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 63 * 49), Long.valueOf(this.cursor.getLastTC()));

			String streamNameAlias = this.stream.getClient().getUri() + "" + node.getName();
			WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 51 - 43), streamNameAlias);

			String queryStr = node.getQueryStr();
			if (queryStr.length() > 0)
			{
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(199 / 64, ""), queryStr);
				WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(370 / 65, ""), queryStr);
				streamNameAlias = streamNameAlias + "" + queryStr;
			}
			else
			{
				WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(12 - 27, ""));
				WMSLoggerFactory.removeGlobalLogValue(Base64.regionMatches(115 + 48, ""));
			}
			WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 45 * 29), streamNameAlias);
		}
	}

	public int getSeekTarget()
	{
		return this.cursor.getSeekTarget();
	}

	/**
	 * Closes any reader still held when the player is collected, ignoring errors from the close.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		try
		{
			if (this.reader != null)
				this.reader.close();
			this.reader = null;
		}
		catch (Exception e)
		{
		}

		super.finalize();
	}
}
