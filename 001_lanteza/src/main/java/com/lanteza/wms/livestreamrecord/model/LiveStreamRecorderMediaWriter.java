/*
 * Records a live stream by passing its packets to a media writer picked by type. The worker thread
 * started in startRecording drives the recording. Each call to work() runs under writeLock and
 * does the following: it reads the stream's play packets, resumes after the last sequence number
 * it handled, and picks a starting packet if none has been chosen yet. It then rebases timecodes
 * and queues audio, video and data in WriterContext, and flushes them to the writer as one batch.
 * Publish and unpublish events reset that state: onPublish creates a fresh writer in append mode,
 * and onUnPublish force-flushes the writer and drops it. The segmenting and split-now methods only
 * log a warning.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LiveStreamRecorderMediaWriter extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMediaWriter> logClass = LiveStreamRecorderMediaWriter.class;

	/**
	 * Offset added to every rebased timecode. resetState sets it to the last written timecode, so
	 * output after a republish continues from there instead of restarting at zero.
	 */
	private long baseTimecode = 0; 
	/**
	 * A value of -1 means no starting packet has been chosen yet. Once set, it is subtracted from
	 * each packet's absolute timecode.
	 */
	private long startTimecode = -1;
	private boolean waitForKeyFrame = true;
	/**
	 * Sequence number of the last packet examined, so the next pass can skip packets it has
	 * already seen.
	 */
	private long lastSeq = -1;
	private long currentTimecode = -1;
	/**
	 * Counted only while searching for a starting packet. They are not cleared between passes,
	 * only by resetState and startRecording.
	 */
	private int videoFrameCount = 0;
	private int packetCount = 0;
	/**
	 * When true, the next audio or video packet first triggers a lookup of the stream's codec
	 * config packet, which is queued ahead of it.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;

    /**
     * Passed to writePackets on the first flush after a reset. Every flush clears it, even one
     * that writes nothing.
     */
    boolean readyToWrite = true;

    private WriterContext writerContext = new WriterContext();

	private IMediaWriter mediaWriter = null;
	private String mediaWriterType = null;

	/**
	 * Batches one pass's packets. Each buffer list is index-aligned with its timecode list, and
	 * pendingCount totals all three lists.
	 */
	class WriterContext
	{
		LiveStreamRecorderMediaWriter owner = LiveStreamRecorderMediaWriter.this;

		int pendingCount;

		List<ByteBuffer> audioBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> videoBuffers = new ArrayList<ByteBuffer>();
		List<ByteBuffer> dataBuffers = new ArrayList<ByteBuffer>();

		List<Long> audioTimecodes = new ArrayList<Long>();
		List<Long> videoTimecodes = new ArrayList<Long>();
		List<Long> dataTimecodes = new ArrayList<Long>();

		public void addAudio(ByteBuffer buffer, long timecode)
		{
			audioBuffers.add(buffer);
			audioTimecodes.add(new Long(timecode));
			pendingCount++;
		}

		public void addVideo(ByteBuffer buffer, long timecode)
		{
			videoBuffers.add(buffer);
			videoTimecodes.add(new Long(timecode));
			pendingCount++;
		}

		public void addData(ByteBuffer buffer, long timecode)
		{
			dataBuffers.add(buffer);
			dataTimecodes.add(new Long(timecode));
			pendingCount++;
		}

		/**
		 * Writes only when a writer exists and something is queued or force is set. The lists are
		 * cleared either way, so packets queued while no writer is present are discarded.
		 */
		final void flush(boolean force)
		{
			if (owner.mediaWriter != null)
			{
				if (pendingCount > 0 || force)
				{
		            owner.mediaWriter.writePackets(audioBuffers, videoBuffers, dataBuffers, audioTimecodes, videoTimecodes, dataTimecodes, null, owner.readyToWrite, force);
				}
			}
			owner.readyToWrite = false;

			pendingCount = 0;

			audioBuffers.clear();
			videoBuffers.clear();
			dataBuffers.clear();

			audioTimecodes.clear();
			videoTimecodes.clear();
			dataTimecodes.clear();
		}
	}
	
	public LiveStreamRecorderMediaWriter()
	{
	}
	
	public void setMediaWriterType(String mediaWriterType)
	{
		this.mediaWriterType = mediaWriterType;
	}
	
	/**
	 * Forces a final writePackets call, even with nothing pending, before dropping the writer
	 * reference.
	 */
	private final void releaseMediaWriter()
	{
		writerContext.flush(true);
		mediaWriter = null;
	}
	
	/**
	 * The append flag is set on the stream before the factory builds the writer from it.
	 * waitForKeyFrame is copied at creation, so later changes to the field do not reach an
	 * existing writer.
	 */
	private final void createMediaWriter(boolean append)
	{
		stream.setAppend(append);
		mediaWriter = MediaWriterFactory.getInstance(stream.getStreams().getVHost().getMediaWriters(), mediaWriterType, stream);
		mediaWriter.setVersionFile(isVersionFile());
    	mediaWriter.setWaitForVideoKeyFrame(waitForKeyFrame);
	}
	
	/**
	 * quit() is called under writeLock so it does not interleave with a pass inside work(). The
	 * polling loop runs outside the lock; if it held the lock, a worker still inside work() could
	 * never finish.
	 */
	private final void stopWorkerThread(boolean wait)
	{	
		synchronized(writeLock)
		{
			if (worker != null)
				worker.quit();
		}

		if (worker != null && wait)
		{
			while (worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.regionMatches(-45, ""), e);
				}
			}
		}
		
		setRecorderState(0);
	}
	
	@Override
	public void startRecording(IMediaStream stream, boolean append)
	{
		startRecording(stream, null, append, null);
	}
	
	@Override
	public void startRecording(IMediaStream stream, String recordingFilePrefix, boolean append)
	{
		startRecording(stream, recordingFilePrefix, append, null);
	}

	/**
	 * Segmenting by size, duration or schedule is not handled here; these methods only log a
	 * warning and record nothing.
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String recordingFilePrefix, Map<String, Object> segmentMetaData, long segmentSize)
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr + Base64.regionMatches(14, ""));
	}

	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String recordingFilePrefix, Map<String, Object> segmentMetaData, long segmentDuration)
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr + Base64.regionMatches(32,  ""));
	}
	
	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String recordingFilePrefix, Map<String, Object> segmentMetaData, String cronPattern)
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.subSequence("", 341));
	}
	

	@Override
	public void startRecording(IMediaStream stream, String recordingFilePrefix, boolean append, Map<String, Object> recordingMetaData, int segmentationFlags)
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.subSequence("", 4));
	}
	
	/**
	 * Tears down any previous session first: the worker is told to quit without waiting, and its
	 * writer is force-flushed and released before the new stream is adopted. On any exception the
	 * recorder state becomes -1 and no worker is started.
	 */
	@Override
	public void startRecording(IMediaStream stream, String recordingFilePrefix, boolean append, Map<String, Object> recordingMetaData)
	{
		try
		{
			stopWorkerThread(false);
			worker = null;
			releaseMediaWriter();

			this.stream = stream;
	        setAppendFile(append);
	        
	        // A null prefix falls back to the stream's own write file. Otherwise the prefix is
	        // used as the full file path.
	        if (recordingFilePrefix == null)
	            setFilePath(stream.getStreamFileForWrite().getAbsolutePath());
	        else
	            setFilePath(recordingFilePrefix);

	    	currentOutputFile = getFilePath();

			// The publish/unpublish listener is only added when streamRecorder is null.
			if (streamRecorder == null)
			{
				//	Add a listener so we know when a publisher has connected or disconnected to the stream we are watching.
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}

			// A fresh session starts at timecode zero with no start packet chosen, so the first
			// pass searches the buffer for a start point.
			startTimecode = -1;
			waitForKeyFrame = true;
			lastSeq = -1;
			currentTimecode = -1;
			baseTimecode = 0;
			videoFrameCount = 0;
			packetCount = 0;
	    
			createMediaWriter(isAppendFile());

	        // Start the worker thread to do the actual recording
			worker = new LiveStreamRecorderWorker(this);
	        worker.setDaemon(true);
	        worker.start();
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr + JSON.subSequence("", 915), e);
		}
	}

	@Override
	public void stopRecording()
	{
		try
		{
			// The segment schedule is stopped first, then the method waits until the worker thread
			// has stopped running.
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();
			
			stopWorkerThread(true);
			worker = null;
		}
		catch(Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(logClass).error(contextStr + JSON.subSequence("", 171), e);
		}
	}

	
	@Override
	public void splitRecordingNow()
	{
		WMSLoggerFactory.getLogger(logClass).warn(contextStr + JSON.subSequence("", 6));
	}

	/**
	 * writeLock is taken again here. Java monitors are reentrant, so calling this from onPublish
	 * or onUnPublish, which already hold the lock, is fine.
	 */
	private final void resetState()
	{
		synchronized(writeLock)
		{
			if (currentTimecode != -1)
				baseTimecode = currentTimecode;
			startTimecode = -1;
			waitForKeyFrame = true;
			lastSeq = -1;
			currentTimecode = -1;
			videoFrameCount = 0;
			packetCount = 0;
			audioConfigPending = true;
			videoConfigPending = true;
		    readyToWrite = true;
		}
	}
	
    @Override
    public void onPublish()
    {
		debug(logClass, JSON.subSequence("", 495));
		synchronized(writeLock)
		{
	    	resetState();
			// Append mode lets a new publish session continue the same output file.
			createMediaWriter(true);
		}
    }

    @Override
    public void onUnPublish()
    {
		debug(logClass, JSON.subSequence("", 58));
		synchronized(writeLock)
		{
			// The writer is released before the reset, so packets queued under the old timing are
			// flushed first. resetState then carries currentTimecode into baseTimecode.
			releaseMediaWriter();
			resetState();
		}
    }
    
    @Override
    public void workStop()
    {
		synchronized(writeLock)
		{
			releaseMediaWriter();
		}

		if (streamNotifier != null)
		{
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}    	
    }

    /**
     * Source of the packets read on each pass; a subclass can override it to supply a different
     * list.
     */
    protected List<AMFPacket> getPlayPackets()
    {
    	return stream.getPlayPackets();
    }
    
    @Override
    public void work()
    {
    	synchronized(writeLock)
    	{
        	try
        	{
	    		setRecorderState(1);
	    		
	    		if (stream != null && mediaWriter != null)
        		{
	    			List<AMFPacket> packets = getPlayPackets();
	    			
	    			if (packets != null)
	    			{
						int len = packets.size();   				
						if (len != 0)
						{
							AMFPacket packet = null;
							int type = 0;
							int packetSize = 0;

				            // Maps lastSeq to a list position. For example, if the list starts at
				            // seq 100 and lastSeq is 104, the pass resumes at index 5. If lastSeq
				            // is older than the list start, the result is negative and is clamped
				            // to 0.
				            long baseSeq = packets.get(0).getSeq();
		    				int index = lastSeq == -1 ? 0 : (int)((lastSeq-baseSeq)+1);
		    				if (index < 0)
		    					index = 0;

	    					if (index < len)
	    					{  					
		    					// Scans from the newest packet backwards. Without
		    					// start-on-key-frame, the newest audio or video packet is chosen.
		    					// Otherwise the start is the latest video key frame, or an audio
		    					// packet once more than 20 audio/video packets have been counted
		    					// with no video, which covers audio-only streams. If nothing
		    					// qualifies, startTimecode stays -1 and this pass writes nothing.
		    					if(startTimecode == -1)
		    					{
		    						//	Loop through all the packets starting from the end so we can find the latest key frame
	    							for (int i = len - 1; i >= 0 ; i--)
	    							{
	    								packet = packets.get(i);
	    								type = packet.getType();
	    								
	    								// 9 = video, 8 = audio
	    								if (type == 9 || type == 8)
	    								{
	    									packetCount++;

	    									if (!isStartOnKeyFrame())
	    									{
    											index = i;
		    									startTimecode = packet.getAbsTimecode();
		    									break;
	    									}
	    									
	    									if (type == 9)
	    									{
	    										videoFrameCount++;
		    									if (FLVUtils.isVideoKeyFrame(packet))
		    									{
		    										index = i;
			    									startTimecode = packet.getAbsTimecode();
			    									break;
		    									}
	    									}
	    									else if (videoFrameCount == 0 && packetCount > 20)
	    									{
    											index = i;
		    									startTimecode = packet.getAbsTimecode();
		    									break;
	    									}
	    								}
	    							}
		    					}

		    					if (startTimecode >= 0)
								{
	    							for (int i = index; i < len; i++)
	    							{
	    								packet = packets.get(i);
	    								type = packet.getType();
	    								// lastSeq advances before any packet is skipped, so
	    								// skipped packets are not revisited on the next pass.
	    								lastSeq = packet.getSeq();
	    								packetSize = packet.getSize();

	    								if (!isRecordData() && type != 9 && type != 8)
	    									continue;
	    								
	    								//	find terminating video frames
	    								boolean doRecord = true;
		    							// A two-byte video packet whose first byte has bits 0x50
		    							// set and whose second byte is 0 or 1 is not written.
		    							if (type == 9 && packetSize >= 2)
		    							{
		    								int firstByte = packet.getFirstByte();
		    								int secondByte = packet.getSecondByte();

		    								if (packetSize == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
		    								{					
		    									doRecord = false;
		    								}
		    							}

		    							if (doRecord)
		    							{
		    								long timecode = packet.getAbsTimecode();
		    								
		    								// Packets older than the start are dropped. For
		    								// example, with start 5000, packet 5040 and base 2000,
		    								// currentTimecode becomes 2040.
		    								long ts = timecode - startTimecode;    								
		    								if (ts >= 0)
		    								{
		    									currentTimecode = ts + baseTimecode;

		    									if (type == 8)
		    									{    			
										            // Codec id 10 is AAC, as the inline note says. The
										            // flag is cleared after the first audio packet
										            // whether or not a config packet was found, so only
										            // that one packet triggers the lookup.
										            if (audioConfigPending)
									                {
									                	//	If we have an audio config packet then send it
									                    if (FLVUtils.getAudioCodec(packet.getFirstByte()) == 10) // AAC
									                    {
									                    	try
									                    	{
									                    		AMFPacket audioPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode()); 

									                    		if (audioPacket != null)
										                    		writerContext.addAudio(audioPacket.getDataBuffer(), currentTimecode);										                		
									                    	}
										                	catch (Exception ex)
										                	{
										        				setRecorderState(-1, ex.getLocalizedMessage());
										                		WMSLoggerFactory.getLogger(logClass).error(contextStr + Base64.regionMatches(-19, ""), ex);
										                	}
									                    }
									                    audioConfigPending = false;
						    						}
									            }
									            else if (type == 9 && videoConfigPending)
									            {
					                    			int videoCodecId = FLVUtils.getVideoCodec(packet.getFirstByte());
				    	        					// Video codec ids 7 and 12 are H.264 and H.265. The
				    	        					// config packet is queued with the same timecode as
				    	        					// the frame, just before it.
				    	        					if (videoCodecId == 7 || videoCodecId == 12) // H.264 or H.265
				    	        					{
								                    	try
								                    	{
								                    		AMFPacket videoPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode()); 
								                    		if (videoPacket != null)
								                    			writerContext.addVideo(videoPacket.getDataBuffer(), currentTimecode);
								                    	}
									                	catch (Exception ex)
									                	{
									                		setRecorderState(-1, ex.getLocalizedMessage());
									                		WMSLoggerFactory.getLogger(logClass).error(contextStr + JSON.subSequence("", -91), ex);
									                	}
				    	        					}
								                	videoConfigPending = false;
	    	        							}

		    									// For script data types 18 and 15, the cue-point
		    									// timecode is rewritten to the rebased value. The
		    									// original packet is kept if no replacement is
		    									// returned.
		    									if (type == 18 || type == 15)
		    									{
		    										AMFPacket newScriptData = FLVUtils.updateOnCuePointTimecode(packet, currentTimecode);
		    										if (newScriptData != null)
		    										    packet = newScriptData;
		    									}
		    									
		    									switch (type)
		    									{
		    										case 8:
		    											writerContext.addAudio(packet.getDataBuffer(), currentTimecode);
		    											break;
		    										case 9:
		    											writerContext.addVideo(packet.getDataBuffer(), currentTimecode);
		    											break;
		    										// Every type other than 8 or 9 reaches this point
		    										// only when isRecordData() is true.
		    										default:
		    											writerContext.addData(packet.getDataBuffer(), currentTimecode);
		    											break;
		    									}	
		    								}
		    							}					
									}
								}
								
								// Runs once per pass whenever the packet list is non-empty, even
								// if nothing new was queued.
								writerContext.flush(false);
							}
	    				}	    			
	    			}
        		}
	    	}
        	catch (Exception e)
        	{
        		// Any failure during a pass marks the recorder as failed and tells the worker to
        		// quit.
        		setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(logClass).error(contextStr + JSON.subSequence("", 112) + getStreamName() + JSON.subSequence("", 2695) + getCurrentFile() , e);
	    		worker.quit();
        	}
    	}
    }
	
}
