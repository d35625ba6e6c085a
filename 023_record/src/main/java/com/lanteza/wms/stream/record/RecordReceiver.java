/*
 * Buffers one stream's incoming audio, video and data packets, which may arrive in pieces, and
 * passes them in timestamp order to a MediaStreamRecordWriter that runs on a single-thread
 * executor. The add*Data methods assemble each packet in a ByteBuffer; the flush* methods then
 * queue it with a time relative to the previous packet of its kind and call commitAged, which
 * moves packets that have waited past a threshold into a CommitData batch for writeCommit. Data
 * packets that match the metadata check go to the IMediaWriter instead of the queue. The three
 * queues are shared under packetLock and the codec ids under codecLock. Nothing is committed until
 * startPublishing sets publishing; publish drains every queue, waits for the writer and resets the
 * state.
 */
package com.lanteza.wms.stream.record;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RecordReceiver
{
	/**
	 * Default minimum wait in milliseconds before a queued packet may be committed; commitAged
	 * uses the larger of this and the stream buffer time.
	 */
	public static final int RECORD_CHUNKTIME = 5000;
	/**
	 * Default cap on each of the three waiting queues; packets that arrive once a queue holds this
	 * many are dropped.
	 */
	public static final int MAX_WAITING_PACKETS = 100000;

	IMediaStream stream = null;

    /**
     * Partial packets being assembled across add*Data calls; each is null between packets and is
     * allocated at the full packet length by the first chunk.
     */
    private ByteBuffer audioBuffer = null;
    private ByteBuffer videoBuffer = null;
    private ByteBuffer dataBuffer = null;

    private int maxWaitingPackets = MAX_WAITING_PACKETS;
	private int recordChunkTime = RECORD_CHUNKTIME;
	
	/**
	 * One assembled packet waiting in a queue: timestamp orders packets across the three queues,
	 * relativeTime is the value later written, and arrivalTime is the wall-clock time used to age
	 * the packet.
	 */
	class RecordPacket
	{
		ByteBuffer buffer = null;
		int dataType = -1;
		long timestamp = -1;
		long relativeTime = -1;
		long arrivalTime = -1;
	    public RecordPacket(ByteBuffer buffer, long timestamp, long relativeTime, int dataType)
	    {
	    	this.buffer = buffer;
	  		this.timestamp = timestamp;
	  		this.relativeTime = relativeTime;
	  		this.dataType = dataType;
	  		this.arrivalTime = System.currentTimeMillis();
	    } 	
	    /**
	     * Used for audio and video, which carry no data type, so dataType stays -1.
	     */
	    public RecordPacket(ByteBuffer buffer, long timestamp, long relativeTime)
	    {
	    	this(buffer, timestamp, relativeTime, -1);
	    } 	
	}
	
	/**
	 * One batch of packets pulled from the queues in a single commit; the lists are created only
	 * by the first add, so isInited is true exactly when the batch holds at least one packet.
	 */
	class CommitData
	{
		List<RecordPacket> audio = null;
		List<RecordPacket> video = null;
		List<RecordPacket> data = null;
		
		boolean inited = false;
		
		/**
		 * Timestamp of the first packet added to the batch; writeCommit adopts it as baseTime when
		 * no base time is set yet.
		 */
		long startTime = -1;	// used to determine base time
		
		public void init()
		{
			if (!inited)
			{
				audio = new ArrayList<RecordPacket>();
				video = new ArrayList<RecordPacket>();
				data = new ArrayList<RecordPacket>();
				inited=true;
			}
		}
		
		public void addAudio(RecordPacket packet)
		{
			init();
			audio.add(packet);
			if (startTime < 0)
				startTime = packet.timestamp;
		}
		
		public void addVideo(RecordPacket packet)
		{
			init();
			video.add(packet);
			if (startTime < 0)
				startTime = packet.timestamp;
		}

		public void addData(RecordPacket packet)
		{
			init();
			data.add(packet);
			if (startTime < 0)
				startTime = packet.timestamp;
		}

		public boolean isInited()
		{
			return inited;
		}
	}
	
	/**
	 * Waiting queues in arrival order per kind; resetRecord replaces them and the commit methods
	 * remove from their heads, all under packetLock.
	 */
	private List<RecordPacket> audioPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> videoPackets = new LinkedList<RecordPacket>();
	private List<RecordPacket> dataPackets = new LinkedList<RecordPacket>();
	private Object packetLock = new Object();
	
	/**
	 * Timecode of the previous packet of each kind, or -1 before the first, so the flush methods
	 * can turn absolute timecodes into deltas.
	 */
	private long lastAudioTime = -1;
    private long lastVideoTime = -1;
    private long lastDataTime = -1;

    /**
     * firstCommit marks the next writeCommit as the first of this recording; the *BaseSet flags
     * record that a kind's first packet has already been rebased against baseTime.
     */
    private boolean firstCommit = true;
	private boolean audioBaseSet = false;
	private boolean videoBaseSet = false;
	private boolean dataBaseSet = false;
	private long baseTime = -1;
	private long duration = 0;
	
	private ThreadPoolExecutor executor = null;
    private MediaStreamRecordWriter recordWriter = null;
    private IMediaWriter mediaWriter = null;
    
	/**
	 * recording gates whether flushed packets are queued at all, and publishing gates whether the
	 * commit methods write anything.
	 */
	private boolean recording = true;
	private boolean publishing = false;
	private boolean versionFile = false;
	private boolean waitForVideoKeyFrame = false;
	
	private Object codecLock = new Object();
    private int videoCodecId = -1;
    private int audioCodecId = -1;
    
    private boolean debugLogging = false;
    /**
     * Cleared after the first overflow warning so a sustained overflow logs once; resetRecord
     * turns it back on.
     */
    private boolean warnOnOverflow = true;
    
    
    public RecordReceiver(IMediaStream stream)
    {
    	super();
    	
    	this.stream = stream;
    }
    
    /**
     * Reads three stream properties that override the debug logging flag, the queue cap and the
     * chunk time, each keeping its current value as the default when the property is absent.
     */
    public void init()
    {
    	recording = true;
		
		WMSProperties props = stream.getProperties();
		if (props != null)
		{
			debugLogging = props.getPropertyBoolean(Base64.regionMatches(3 - -58, ""), debugLogging);
			maxWaitingPackets = props.getPropertyInt(Base64.regionMatches(7 * 27, ""), maxWaitingPackets);
			recordChunkTime = props.getPropertyInt(Base64.regionMatches(43 * 39, ""), recordChunkTime);
		}
    }
    
	/**
	 * Creates the executor lazily with one thread and an unbounded queue, so writer runs handed
	 * over by writeCommit execute one after another.
	 */
	private final ThreadPoolExecutor executor()
	{
		if (executor == null)
			executor = new ThreadPoolExecutor(1, 1, 3000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
		return executor;
	}

	/**
	 * Lets already queued work finish, then drops the reference so the next executor() call builds
	 * a new pool.
	 */
	private final void shutdownExecutor()
	{
		if (executor != null)
		{
	    	try
	    	{
	    		executor.shutdown();
	    	}
	    	catch(Exception e)
	    	{
	    		WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.subSequence("", 1036 / 188) + e.toString());
	    	}
		}
		executor = null;
	}
	
	/**
	 * Picks the media writer from the virtual host's writer table by the stream's lower-cased
	 * extension and applies the current versionFile and waitForVideoKeyFrame settings, so those
	 * setters must be called before the first writer is created.
	 */
	private final IMediaWriter createMediaWriter(IMediaStream stream)
	{
		IMediaWriter writer = null;

    	String ext = stream.getExt().toLowerCase();
    	writer = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), ext, stream);
    	writer.setVersionFile(versionFile);
    	writer.setWaitForVideoKeyFrame(waitForVideoKeyFrame);
    	
    	return writer;
	}
    
	/**
	 * A previous publish leaves recording false, so a new session first clears all queued packets
	 * and timing state before turning recording and publishing back on.
	 */
	public void startPublishing()
	{
		if (!recording)
			resetRecord();
		this.recording = true;
		this.publishing = true;
	}
	
	public void stopPublishing()
	{
	}
	
    /**
     * Replaces the queues under packetLock instead of clearing them, then resets all timing and
     * rebasing state and drops both writers so initRecordWriter creates fresh ones for the next
     * recording.
     */
    public void resetRecord()
    {
    	synchronized(packetLock)
    	{
			this.audioPackets = new LinkedList<RecordPacket>();
			this.videoPackets = new LinkedList<RecordPacket>();
    		this.dataPackets = new LinkedList<RecordPacket>();
    	}
    	warnOnOverflow = true;
		lastAudioTime = -1;
	    lastVideoTime = -1;
	    lastDataTime = -1;
	    firstCommit = true;
		audioBaseSet = false;
		videoBaseSet = false;
		dataBaseSet = false;
		baseTime = -1;
    	mediaWriter = null;
	    recordWriter = null;
    }
    
    /**
     * mediaWriter acts as the created-once guard: while it is non-null nothing is rebuilt, and
     * duration is set to 0 each time a new writer pair is made.
     */
    private final void initRecordWriter()
    {
    	if (mediaWriter != null)
    		return;
    	
		try
		{
			mediaWriter = createMediaWriter(stream);
			recordWriter = new MediaStreamRecordWriter(stream, mediaWriter);
			duration = 0;
		}
		catch (Exception e)
		{
     		WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.regionMatches(54 - 39, ""), e);
		}
	}

	/**
	 * A buffer still present here means the previous video packet never reached its full length;
	 * it is discarded with a warning.
	 */
	public void startVideoPacket()
	{
    	if (videoBuffer != null)
    	{
    		WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(51 - -11, ""));
    		videoBuffer = null;
    	}
	}
	
	/**
	 * Appends one chunk to the video packet being assembled; once position equals packetLen the
	 * packet is complete, its codec id is recorded and it is flushed with the given timecode.
	 */
	public void addVideoData(byte[] data, int readOffset, int bytesRead, int packetLen, long timecode)
	{
    	initRecordWriter();
    	
		try
		{
	    	if (videoBuffer == null)
	    		videoBuffer = ByteBuffer.allocate(packetLen);
	    	videoBuffer.put(data, readOffset, bytesRead);
	    	if (videoBuffer.position() == packetLen)
	    	{	    		
	    		if (packetLen > 0)
	    		{
	    			// The low four bits of the first byte become the video codec id, for example
	    			// 0x17 gives 7.
	    			int codecId = videoBuffer.get(0) & 0x0F;
	    			
	    			synchronized(codecLock)
	    			{
		    			this.videoCodecId = codecId;
	    			}
	    		}
	    		
	    		flushVideo(timecode);
	    	}
		}
		catch(Exception e)
		{
     		WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.subSequence("", 21 * 5), e);
		}
	}
	
	public void startDataPacket()
	{
    	if (dataBuffer != null)
    	{
    		WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 813 / 125));
    		dataBuffer = null;
    	}
	}

	/**
	 * Assembles a data packet like addAudioData and addVideoData, then decides whether it is a
	 * metadata message for the media writer or an ordinary data packet to queue.
	 */
	@SuppressWarnings("unchecked")
	public void addDataData(byte[] data, int readOffset, int bytesRead, int packetLen, long timecode)
	{
		initRecordWriter();
    	
		try
		{
	    	if (dataBuffer == null)
	    		dataBuffer = ByteBuffer.allocate(packetLen);
	    	dataBuffer.put(data, readOffset, bytesRead);
	    	if (dataBuffer.position() == packetLen)
	    	{
	    		boolean commit = true;
	    		
	    		try
	    		{
	    			dataBuffer.flip();
		    		// The backing array is exactly packetLen long because the buffer was allocated
		    		// at packetLen and is now full.
		    		byte[] dataInput = dataBuffer.array();
	    			if (dataInput != null && dataInput.length > 0)
	    			{
	    				int offset = 0;
	    				// A leading zero byte is skipped before AMF parsing, so the parse starts
	    				// at the second byte.
	    				if (dataInput[0] == 0)
		    				offset++;
	    				
	    				// AMF type markers: 2 = string, 3 = object, 8 = mixed array
	    				AMFDataList list = new AMFDataList(dataInput, offset, dataInput.length-offset);
	    				// Only lists of at least three values whose first two values are strings
	    				// are checked against the fixed command and handler names.
	    				if (list.size() >= 3 && list.get(0).getType() == 2 && list.get(1).getType() == 2)
	    				{
	    					String command = list.getString(0);
	    					String handlerName = list.getString(1);
	    					if (command.equals(JSON.subSequence("", 15 - -11)) && handlerName.equals(Base64.regionMatches(-4 - -62, "")))
	    					{
	    						// A matching message is never queued; its keys and values go to
	    						// mediaWriter.putMetaData from either an object or a mixed array
	    						// in the third slot.
	    						commit=false;
	    						if (list.get(2).getType() == 3)
	    						{
	    							AMFDataObj obj = (AMFDataObj)list.get(2);
	    							for(String key : (List<String>)obj.getKeys())
	    							{
	    								AMFData value = obj.get(key);
	    								if (mediaWriter != null)
	    									mediaWriter.putMetaData(key, value);
	    							}
	    						}
	    						else if (list.get(2).getType() == 8)
	    						{
	    							AMFDataMixedArray array = (AMFDataMixedArray)list.get(2);
	    							for(String key: (List<String>)array.getKeys())
	    							{
	    								AMFData value = array.get(key);
	    								if (mediaWriter != null)
	    									mediaWriter.putMetaData(key, value);
	    							}
	    						}
	    					}
	    				}
	    			}
	    		}
	    		catch(Exception e)
	    		{
		    		// A parse failure only logs a warning; commit is still true unless the match
		    		// had already cleared it, so an unparsable packet is queued as ordinary data.
		    		WMSLoggerFactory.getLogger(RecordReceiver.class).warn(JSON.subSequence("", 55 * 5), e);
	    		}
	    		
	    		if (commit)
	    			flushData(timecode, stream.getDataType());
	    		else
	    			dataBuffer = null;
	    	}
		}
		catch(Exception e)
		{
     		WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.regionMatches(1260 / 222, ""), e);
		}
	}

	/**
	 * A buffer still present here means the previous audio packet never reached its full length;
	 * it is discarded with a warning.
	 */
	public void startAudioPacket()
	{
    	if (audioBuffer != null)
    	{
    		WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(383 / 75, ""));
    		audioBuffer = null;
    	}
	}

	public void addAudioData(byte[] data, int readOffset, int bytesRead, int packetLen, long timecode)
	{
    	initRecordWriter();
    	
		try
		{
	    	if (audioBuffer == null)
	    		audioBuffer = ByteBuffer.allocate(packetLen);
	    	
	    	// A zero-length chunk adds nothing, so with packetLen 0 the empty buffer is already
	    	// complete and is flushed at once.
	    	if (bytesRead > 0)
	    		audioBuffer.put(data, readOffset, bytesRead);
	    	
	    	if (audioBuffer.position() == packetLen)
	    	{	    		
	    		if (packetLen > 0)
	    		{
	    			// The high four bits of the first byte become the audio codec id, for example
	    			// 0xAF gives 10.
	    			int codecId = (audioBuffer.get(0) >> 4) & 0x0F;
	    			
	    			synchronized(codecLock)
	    			{
		    			this.audioCodecId = codecId;
	    			}
	    		}

	    		flushAudio(timecode);
	    	}
		}
		catch(Exception e)
		{
     		WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.regionMatches(51 - -32, ""), e);
		}
	}
	
	private final void flushVideo(long timecode)
	{
    	// determine time of last packet and current time
    	boolean init = lastVideoTime == -1;
        // The first video packet keeps its absolute timecode and later ones store the gap to the
        // previous one, for example timecodes 1000, 1040, 1080 give 1000, 40, 40.
        long deltaTime = (init ? 0 : timecode - lastVideoTime);
        long relativeTime = (init ? timecode : deltaTime);
        
        // The last timecode advances even when the packet is not queued, so deltas stay measured
        // between consecutive arrivals.
        lastVideoTime = timecode;
        
        if (this.recording)
    	{
	        // Rewinds so the queued buffer is read from its start; when maxWaitingPackets is
	        // positive and the queue is full the packet is dropped, and zero or less removes the
	        // cap.
	        videoBuffer.rewind();

	        // Protect against unbounded list growth
	        if (maxWaitingPackets > 0 && videoPackets.size() >= maxWaitingPackets)
	        {
	        	if (maxWaitingPackets > 0 && warnOnOverflow)
	        	{
	        		WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.regionMatches(49 + 86, "") + stream.getContextStr() + Base64.regionMatches(12 + 100, "") + maxWaitingPackets + "" + videoPackets.size());
	        		warnOnOverflow = false;
	        	}
	        }
	        else
	        {
	        	// add packet for commit
	        	RecordPacket packet = new RecordPacket(videoBuffer, timecode, relativeTime);
	        	this.videoPackets.add(packet);
	        }
	        
	        // write any other packets waiting
	        commitAged(-1, relativeTime, -1);
    	}

        // Cleared in every case so the next video chunk starts a new packet.
        videoBuffer = null;
	}

	private final void flushData(long timecode, int dataType)
	{
    	// determine time of last packet and current time
    	boolean init = lastDataTime == -1;
        // Same relative-time rule as video, kept separately for data packets.
        long deltaTime = (init ? 0 : timecode - lastDataTime);
        long relativeTime = (init ? timecode : deltaTime);
        
        this.lastDataTime = timecode;
        
        if (this.recording)
    	{
	        dataBuffer.rewind();

	        // Protect against unbounded list growth
	        if (maxWaitingPackets > 0 && this.dataPackets.size() >= maxWaitingPackets)
	        {
	        	if (maxWaitingPackets > 0 && warnOnOverflow)
	        	{
	        		WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.regionMatches(43 * 3, "") + stream.getContextStr() + JSON.subSequence("", 90 + 105) + maxWaitingPackets + "" + dataPackets.size());
	        		warnOnOverflow = false;
	        	}
	        }
	        else
	        {
	        	// add packet for commit
	        	RecordPacket packet = new RecordPacket(dataBuffer, timecode, relativeTime, dataType);
	        	this.dataPackets.add(packet);
	        }
	        
	        // write any other packets waiting
	        commitAged(-1, -1, relativeTime);
    	}

        // Cleared in every case so the next data chunk starts a new packet.
        dataBuffer = null;
	}

	private final void flushAudio(long timecode)
	{
    	// determine time of last packet and current time
    	boolean init = lastAudioTime == -1;
        // Same relative-time rule as video, kept separately for audio packets.
        long deltaTime = (init ? 0 : timecode - lastAudioTime);
        long relativeTime = (init ? timecode : deltaTime);

        this.lastAudioTime = timecode;
        
        if (this.recording)
    	{
	        audioBuffer.rewind();
	        
	        // Here the full check and the add happen under packetLock, so they cannot interleave
	        // with a commit that removes from the audio queue.
	        synchronized(packetLock)
	        {
		        // Protect against unbounded list growth
		        if (maxWaitingPackets > 0 && this.audioPackets.size() >= maxWaitingPackets)
		        {
		        	if (maxWaitingPackets > 0 && warnOnOverflow)
		        	{
		        		WMSLoggerFactory.getLogger(RecordReceiver.class).warn(Base64.regionMatches(47 + 84, "") + stream.getContextStr() + JSON.subSequence("", 9 * 27) + maxWaitingPackets + "" + audioPackets.size());
		        		warnOnOverflow = false;
		        	}
		        }
		        else
		        {
		        	// add packet for commit
		        	RecordPacket packet = new RecordPacket(audioBuffer, timecode, relativeTime);
		        	this.audioPackets.add(packet);
		        }
	        }
	        
	        // write any other packets waiting
	        commitAged(relativeTime, -1, -1);
    	}

        // Cleared in every case so the next audio chunk starts a new packet.
        audioBuffer = null;
	}
	
	/**
	 * Drains every queued packet regardless of age, taking the smallest head timestamp each time
	 * with ties going to data, then audio, then video, and writes the batch as a stream-ending
	 * commit.
	 */
	private final void commitPending()
	{
    	initRecordWriter();
    	
    	MediaStreamRecordWriter rw = recordWriter;

    	// Nothing to commit unless publishing with a writer and packets pending
    	synchronized (packetLock)
    	{
    		// Returns early when not publishing, when no writer exists or when all three queues
    		// are empty.
    		int audioCount = this.audioPackets.size();
    		int videoCount = this.videoPackets.size();
    		int dataCount = this.dataPackets.size();
    		if (!publishing || rw == null || (audioCount <= 0 && videoCount <= 0 && dataCount <= 0))
    			return;
    	}
    	
		CommitData commitData = new CommitData();
		
		synchronized (packetLock)
		{
    		try
	    	{ 
    			int audioCount = this.audioPackets.size();
        		int videoCount = this.videoPackets.size();
        		int dataCount = this.dataPackets.size();

        		while (audioCount > 0 || videoCount > 0 || dataCount > 0)
	    		{
	        		// An empty queue reports Long.MAX_VALUE so it never wins the
	        		// smallest-timestamp comparison.
	        		long aTime = (audioCount>0 ? this.audioPackets.get(0).timestamp : Long.MAX_VALUE);
	        		long vTime = (videoCount>0 ? this.videoPackets.get(0).timestamp : Long.MAX_VALUE);
	        		long dTime = (dataCount>0 ? this.dataPackets.get(0).timestamp : Long.MAX_VALUE);

	        		if (dataCount > 0 && dTime <= vTime && dTime <= aTime)
	        		{
	        			RecordPacket rp = this.dataPackets.remove(0);
	        			dataCount--;
	        			commitData.addData(rp);	        			
	        		}
	    			else if (audioCount > 0 && aTime <= vTime && aTime <= dTime)
	        		{
	        			RecordPacket rp = this.audioPackets.remove(0);
	        			audioCount--;
	        			commitData.addAudio(rp);
	        		}
	        		else if (videoCount > 0 && vTime <= aTime && vTime <= dTime)
	        		{
	        			RecordPacket rp = this.videoPackets.remove(0);
	        			videoCount--;
	        			commitData.addVideo(rp);
	        		}
	        		else
	        			break;
	        	}
    		}
	    	catch(Exception e)
	    	{
	     		WMSLoggerFactory.getLogger(RecordReceiver.class).error(Base64.regionMatches(-61 - -45, ""), e);
	    	}
		}
    	
    	if (commitData.isInited())
    	{
	    	boolean streamEnding = true;			// commit everything
	    	// The first-commit flag is consumed here so only one batch per recording is marked
	    	// first.
	    	boolean isFirstCommit = firstCommit;
			firstCommit = false;
			
			writeCommit(rw, commitData, isFirstCommit, streamEnding);
    	}
	}

	/**
	 * Called after every flush; the argument values are not used in the body. It commits by age in
	 * two passes and writes whatever was collected as a non-ending commit.
	 */
	private final void commitAged(long lastAudioRelativeTime, long lastVideoRelativeTime, long lastDataRelativeTime)
	{
		initRecordWriter();
		
		MediaStreamRecordWriter rw = recordWriter;

		synchronized (packetLock)
    	{
    		int audioCount = this.audioPackets.size();
    		int videoCount = this.videoPackets.size();
    		int dataCount = this.dataPackets.size();
    		if (!publishing || rw == null || (audioCount <= 0 && videoCount <= 0 && dataCount <= 0))
    			return;
    	}
    	
		// Example: with a chunk time of 5000 and a buffer time of 3000 the threshold is 5000 and
		// maxThreshold is 5000*3/2 = 7500 milliseconds.
		int threshold = Math.max(recordChunkTime, stream.getBufferTime());
		int maxThreshold = threshold*3 / 2;
		// One clock reading serves both passes, so every age is measured against the same instant.
		long currentTime =  System.currentTimeMillis();
		
		// commit packets in timestamp order once the oldest one has waited longer than the threshold
		CommitData commitData = new CommitData();
		
		synchronized (packetLock)
		{
    		try
	    	{ 
    			int audioCount = this.audioPackets.size();
        		int videoCount = this.videoPackets.size();
        		int dataCount = this.dataPackets.size();
        		
        		while (audioCount > 0 || videoCount > 0 || dataCount > 0)
	    		{
	        		// Age is how long the head packet has waited since it arrived; an empty queue
	        		// reports age 0.
	        		long aTime = (audioCount>0 ? currentTime - this.audioPackets.get(0).arrivalTime : 0);
	        		long vTime = (videoCount>0 ? currentTime - this.videoPackets.get(0).arrivalTime : 0);
	        		long dTime = (dataCount>0 ? currentTime - this.dataPackets.get(0).arrivalTime : 0);
	        		
	        		// The queue whose head has the smallest timestamp (ties to data, then audio,
	        		// then video) is chosen, and its head is committed only if its age exceeds
	        		// threshold; otherwise the pass stops, so no later-stamped packet is written
	        		// ahead of an earlier one.
	        		long aBase = (audioCount>0 ? this.audioPackets.get(0).timestamp : Long.MAX_VALUE);
	        		long vBase = (videoCount>0 ? this.videoPackets.get(0).timestamp : Long.MAX_VALUE);
	        		long dBase = (dataCount>0 ? this.dataPackets.get(0).timestamp : Long.MAX_VALUE);

	        		if (dataCount > 0 && dBase <= vBase && dBase <= aBase)
	        		if (dTime > threshold)
		        	{
	        			RecordPacket rp = this.dataPackets.remove(0);
	        			dataCount--;
	        			commitData.addData(rp);	        			
		        	}
	        		else
	        			// oldest packet has not waited long enough yet
	        			break;
	        		else if (audioCount > 0 && aBase <= vBase && aBase <= dBase)
	        		if (aTime > threshold)
		        	{
	        			RecordPacket rp = this.audioPackets.remove(0);
	        			audioCount--;
	        			commitData.addAudio(rp);
		        	}
	        		else
	        			// oldest packet has not waited long enough yet
	        			break;
	        			
	        		else if (videoCount > 0 && vBase <= aBase && vBase <= dBase)
		        	if (vTime > threshold)
		        		{
		        			RecordPacket rp = this.videoPackets.remove(0);
		        			videoCount--;
		        			commitData.addVideo(rp);
		        		}
	        		else
	        			// oldest packet has not waited long enough yet
	        			break;
	        		else
	        			break;
	        	}
	    	}
	    	catch(Exception e)
	    	{
	     		WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.subSequence("", 1115 / 208), e);
	    	}
		}

		// force out packets that have waited longer than the maximum threshold, oldest first
		synchronized (packetLock)
		{
    		try
	    	{ 
    			int audioCount = this.audioPackets.size();
        		int videoCount = this.videoPackets.size();
        		int dataCount = this.dataPackets.size();
        		
        		while (audioCount > 0 || videoCount > 0 || dataCount > 0)
	    		{
	        		long aTime = (audioCount>0 ? currentTime - this.audioPackets.get(0).arrivalTime : 0);
	        		long vTime = (videoCount>0 ? currentTime - this.videoPackets.get(0).arrivalTime : 0);
	        		long dTime = (dataCount>0 ? currentTime - this.dataPackets.get(0).arrivalTime : 0);

	        		// Second pass: while any head has waited beyond maxThreshold, the head that
	        		// has waited longest is committed even if another queue holds an earlier
	        		// timestamp; with the example figures a head aged 7600 ms is forced out.
	        		if (aTime > maxThreshold || vTime > maxThreshold || dTime > maxThreshold)
	        			if (dataCount > 0 && dTime >= vTime && dTime >= aTime)
		        		{
		        			RecordPacket rp = this.dataPackets.remove(0);
		        			dataCount--;
		        			commitData.addData(rp);	        			
		        		}
		        		else if (audioCount > 0 && aTime >= vTime && aTime >= dTime)
			        	{
		        			RecordPacket rp = this.audioPackets.remove(0);
		        			audioCount--;
		        			commitData.addAudio(rp);
			        	}
		        		else if (videoCount > 0 && vTime >= aTime && vTime >= dTime)
		        		{
		        			RecordPacket rp = this.videoPackets.remove(0);
		        			videoCount--;
		        			commitData.addVideo(rp);
		        		}
	        			else
	        				break;
	        		else
	        			break;
	        	}        	
	    	}
	    	catch(Exception e)
	    	{
	     		WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.subSequence("", -21 - 9), e);
	    	}
		}

    	if (commitData.isInited())
    	{
	    	// Aged commits never mark the stream as ending; only commitPending does.
	    	boolean streamEnding = false;
	    	boolean isFirstCommit = firstCommit;
			firstCommit = false;
			
			writeCommit(rw, commitData, isFirstCommit, streamEnding);
    	}
	}
	
	/**
	 * Converts a CommitData batch into parallel buffer and time lists per kind, hands them to the
	 * writer in one add call and starts the writer on the executor if it is not running.
	 */
	@SuppressWarnings("unchecked")
	private final void writeCommit(MediaStreamRecordWriter rw, CommitData commitData, boolean isFirstCommit, boolean streamEnding)
	{
		try
		{
	    	// baseTime is taken from the first batch written since the last reset and is then kept
	    	// for the rest of the recording.
	    	if (baseTime < 0)
	    		baseTime = commitData.startTime;
	    	
			List<ByteBuffer> aBuffer = new ArrayList<ByteBuffer>();
			List<ByteBuffer> vBuffer = new ArrayList<ByteBuffer>();
			List<ByteBuffer> dBuffer = new ArrayList<ByteBuffer>();
	        List<Long> aTime = new ArrayList<Long>();
	        List<Long> vTime = new ArrayList<Long>();
	        List<Long> dTime = new ArrayList<Long>();
	        List<Integer> dType = new ArrayList<Integer>();

			// Pass 0 handles audio, pass 1 video and pass 2 data; all three lists exist because a
			// batch reaching here has been inited.
			for (int pass = 0; pass < 3; pass++)
	    	{
	    		List<RecordPacket> packets = null;
	    		switch (pass)
	    		{
	    		case 0:
	    			packets = commitData.audio;
	    			break;
	    		case 1:
	    			packets = commitData.video;
	    			break;
	    		case 2:
	    			packets = commitData.data;
	    			break;
	    		}
	    		
	    		if (packets.size() > 0)
	    		{
	    			for(RecordPacket rp : packets)
	    			{
	    	        	// Only the first packet of each kind ever gets baseTime subtracted, since
	    	        	// the others hold deltas; for example, with baseTime 1000 a first audio
	    	        	// relative time of 1000 becomes 0 and a first video time of 1020 becomes
	    	        	// 20.
	    	        	long timecode = rp.relativeTime;
	    	        	
	    	        	switch (pass)
	    	        	{
	    	        	case 0:
			                // first audio packet is rebased to the base time
			                if (!audioBaseSet)
			                {
			                	timecode -= baseTime;
				                // A first packet stamped earlier than baseTime is clamped to 0
				                // instead of going negative.
				                if (timecode < 0)
				                	timecode = 0;
			                	audioBaseSet=true;
			                }
			                aBuffer.add(rp.buffer);
			                aTime.add(new Long(timecode));
			                break;
	    	        	case 1:
			                // first video packet is rebased to the base time
			                if (!videoBaseSet)
			                {
			                	timecode -= baseTime;
				                if (timecode < 0)
				                	timecode = 0;
			                	videoBaseSet = true;
			                }
			                vBuffer.add(rp.buffer);
			                vTime.add(new Long(timecode));
			                break;
	    	        	case 2:
	    	                // first data packet is rebased to the base time
	    	                if (!dataBaseSet)
	    	                {
	    	                	timecode -= baseTime;
	    		                if (timecode < 0)
	    		                	timecode = 0;
	    	                	dataBaseSet=true;
	    	                }
	                		dBuffer.add(rp.buffer);
			                dTime.add(new Long(timecode));
			                // Data packets also carry their data type, so dType stays
			                // index-aligned with dBuffer and dTime.
			                dType.add(new Integer(rp.dataType));
			                break;
	    	        	}
	    			}
	    		}
	    	}
			
        	synchronized(packetLock)
        	{
        		// The debug line reads the live queue sizes, so it is built under packetLock.
        		if (debugLogging)
        		{
        			int bufferTime = Math.max(recordChunkTime, stream.getBufferTime());
			    	WMSLoggerFactory.getLogger(RecordReceiver.class).info(Base64.regionMatches(419 / 104, "") + 
			    			isFirstCommit + "" + streamEnding + JSON.subSequence("", 112 + 62) + bufferTime + "" + stream.getBufferTime() +
			    			Base64.regionMatches(53 * 59, "") + aBuffer.size() + "" + aTime.size() + 
			    			"" + vBuffer.size() + "" + vTime.size() + 
			    			"" + dBuffer.size() + "" + dTime.size() + "" + dType.size() + 
			    			JSON.subSequence("", 35 * 15) + this.audioPackets.size() + "" + this.videoPackets.size() + "" + this.dataPackets.size());
        		}
        	}
			
            // Adding the batch and checking isRunning happen together under the writer's monitor,
            // the same one publish waits on, so the writer is started as a new executor task only
            // when it is not already running.
            synchronized (rw)
            {
	            rw.add(aBuffer, vBuffer, dBuffer, aTime, vTime, dTime, dType, isFirstCommit, streamEnding);
	            if (!rw.isRunning())
	            {
	                rw.setRunning(true);
	                executor().execute(rw);
	            }
            }
		}
    	catch(Exception e)
    	{
     		WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.subSequence("", 645 / 127), e);
    	}
	}
	
	/**
	 * Bytes still needed to finish the current audio packet, for example packetLen 300 with 128
	 * bytes buffered leaves 172; with no packet in progress the whole packetLen is missing.
	 */
	public int getAudioMissing(int packetLen)
	{
    	int missing = packetLen;
    	if (audioBuffer != null)
    		missing = packetLen-audioBuffer.position();
    	return missing;
	}
	
	/**
	 * Bytes still needed to finish the current video packet, computed the same way as for audio.
	 */
	public int getVideoMissing(int packetLen)
	{
    	int missing = packetLen;
    	if (videoBuffer != null)
    		missing = packetLen-videoBuffer.position();
    	return missing;
	}
	
	/**
	 * Bytes still needed to finish the current data packet, computed the same way as for audio.
	 */
	public int getDataMissing(int packetLen)
	{
    	int missing = packetLen;
    	if (dataBuffer != null)
    		missing = packetLen-dataBuffer.position();
    	return missing;
	}
	
	/**
	 * Ends a recording: commits everything still queued if recording, waits for the writer, shuts
	 * the executor down, takes the writer's duration, and always leaves recording and publishing
	 * off with all state reset.
	 */
	public void publish()
	{
		MediaStreamRecordWriter rw = null;
		
		try
		{
	        // The writer reference is captured before commitPending, so when this is the first
	        // commit and commitPending creates the writer, rw stays null and the wait and duration
	        // steps are skipped.
	        rw = recordWriter;

	        if (this.recording)
	        {
	        	commitPending();
	        }
	        
			if (rw !=null)
			{
				// Wait for the writer to finish before reading its duration
				synchronized (rw)
				{
					if (rw.isRunning())
					{
						// Blocks while the writer reports running; the wait returns only when
						// something calls notify on the writer object.
						rw.wait();
					}
				}
				
				shutdownExecutor();
				
				// duration is replaced only when a writer existed; otherwise it keeps its previous
				// value.
				duration = rw.getDuration();
			}
		}
		catch(Exception e)
		{
     		WMSLoggerFactory.getLogger(RecordReceiver.class).error(JSON.subSequence("", 224 / 39), e);
		}
		finally
		{
			recording = false;
			publishing = false;
			resetRecord();
		}
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * Publishes file and duration values to the global log context when the global value matches a
	 * fixed string, and zeros otherwise; nothing is done when the value is absent.
	 */
	public void updateLoggingValues()
	{
		String globalValue = (String)WMSLoggerFactory.getGlobalLogValue(JSON.subSequence("", 958 / 191));
		if (globalValue == null)
			return;
		
		if (globalValue.equals(JSON.subSequence("", 25 * 7)))
		{
			File file = stream.getStreamFileForRead();
			String filePath = file.getPath();
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(6 - -21, ""), filePath);

			// The file name is the last piece of the path after splitting; an empty last piece
			// leaves that value unpublished.
			String[] parts = filePath.split(Base64.regionMatches(63 * 19, ""));
			String fileName = "";
			if (parts.length > 0)
				fileName = parts[parts.length-1];
			if (fileName.length() > 0)
				WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 52 - -15), fileName);

			// The file size is 0 when the file does not exist, and the duration is converted from
			// milliseconds to seconds.
			WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 648 / 208), new Long((file.exists() ? file.length() : 0)));
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(45 - 63, ""), new Double(duration/1000.));
		}
		else
		{
			WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 20 - -29), new Long(0));
			WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(940 / 199, ""), new Double(0));
		}
	}
	
	/**
	 * Duration in seconds, for example 12500 milliseconds gives 12.5.
	 */
	public double length()
	{
		return (double)duration/1000.;
	}
	
	/**
	 * Returns 0 when the stream has no file or the file does not exist yet.
	 */
	public long size()
	{
		File file = stream.getStreamFileForRead();
		return (file != null ? (file.exists() ? file.length() : 0) : 0);
	}

	public boolean isVersionFile()
	{
		return versionFile;
	}

	public void setVersionFile(boolean versionFile)
	{
		this.versionFile = versionFile;
	}

	public boolean isWaitForVideoKeyFrame()
	{
		return waitForVideoKeyFrame;
	}

	public void setWaitForVideoKeyFrame(boolean waitForVideoKeyFrame)
	{
		this.waitForVideoKeyFrame = waitForVideoKeyFrame;
	}
	
	/**
	 * Codec ids are written by the packet methods and the setters under codecLock, so reads take
	 * the same lock; each stays -1 until a complete packet or a setter supplies a value.
	 */
	public int getVideoCodecId()
	{
		synchronized(codecLock)
		{
	    	return videoCodecId;
		}
	}
	
	public int getAudioCodecId()
	{
		synchronized(codecLock)
		{
			return audioCodecId;
		}
	}
	
	public void setVideoCodecId(int codecId)
	{
		synchronized(codecLock)
		{
			videoCodecId = codecId;
		}
	}

	public void setAudioCodecId(int codecId)
	{
		synchronized(codecLock)
		{
			audioCodecId = codecId;
		}
	}
}
