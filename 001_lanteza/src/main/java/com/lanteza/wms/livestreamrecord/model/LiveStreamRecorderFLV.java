/*
 * Records a live stream into FLV files, either as one file or split into segments by size,
 * duration, crontab schedule or a split request. The start methods stop any earlier worker, close
 * the old file, choose or version the output path, write the FLV header and start a daemon
 * LiveStreamRecorderWorker. work() reads the stream's play-packet buffer under writeLock and
 * resumes after the last sequence number it examined. It filters packets, rebases their timecodes
 * and writes them, rolling over to another file through splitSegment when a split condition holds.
 * closeFile writes the duration and header flags into the finished file and fires the
 * end-of-segment callbacks; onPublish, onUnPublish and workStop reuse the same close, reset and
 * open steps.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

public class LiveStreamRecorderFLV extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderFLV> loggerClass = LiveStreamRecorderFLV.class;

	private FileOutputStream fileOutputStream = null;

	/**
	 * Milliseconds added to every written timecode. It is nonzero when appending to an existing
	 * file (its last timecode) or after a republish, so the timeline continues instead of
	 * restarting at zero.
	 */
	private long timecodeOffset = 0;
	/**
	 * Absolute timecode of the first recorded packet in the current segment, or -1 until work()
	 * picks a start packet.
	 */
	private long startTimecode = -1;
	private boolean awaitingVideoKeyFrame = true;
	/**
	 * Sequence number of the last packet examined in the play buffer, or -1 before any; work()
	 * resumes from the packet after it.
	 */
	private long lastSeq = -1;

	/**
	 * Timecode in ms last given to a written packet: packet time minus startTimecode plus
	 * timecodeOffset. While it is -1, closeFile skips writing the duration.
	 */
	private long recordedDuration = -1;
	/**
	 * videoFrameCount and mediaPacketCount keep growing across work() calls until reset, so an
	 * audio-only stream still finds a start point once more than 20 media packets have been
	 * counted.
	 */
	private int videoFrameCount = 0;
	private int mediaPacketCount = 0;
	/**
	 * Cleared when the first audio or video packet of a segment is written, after a codec config
	 * packet has been inserted where the codec needs one. closeFile also reads them to build the
	 * header flags.
	 */
	private boolean audioConfigPending = true;
	private boolean videoConfigPending = true;
	private boolean videoSeen = false;
	/**
	 * Ensures each opened file reports its end only once; openFile sets it again.
	 */
	private boolean notifySegmentEndPending = true;
	
	/**
	 * Metadata given at start, kept so every header written later by splitSegment carries it too.
	 */
	private Map<String, Object> metadata = null;

	/**
	 * Last written timecode per packet kind. A later packet with a smaller timecode ends the
	 * current work() pass and, for audio or video, counts as dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastCuePointTimecode = -1;
	private int droppedAudioCount = 0;
	private int droppedVideoCount = 0;
	/**
	 * True means the next backwards timecode will still be logged; it is set false after one
	 * warning, so a run of drops logs once.
	 */
	private boolean audioDropWarned = true;
	private boolean videoDropWarned = true;
	
	/**
	 * Header flags read from an existing file that is being appended to; closeFile ORs them with
	 * the flags for the media written now.
	 */
	private byte headerFlags = (byte) 0;
	/**
	 * Result of the most recent write, checked after each packet so a failure stops the worker.
	 */
	private MediaWriterStatus writeStatus = null;
	
	/**
	 * Closes the stream under writeLock, then finalizes outside the lock, and only when a stream
	 * was actually closed without error. The duration is written in seconds, so a recordedDuration
	 * of 12500 becomes 12.5. The header flags are 4 when audio was written and 1 when video was, 5
	 * for both, ORed with any flags the appended file already had.
	 */
	private final void closeFile()
	{
		boolean needToFinalize = false;
		synchronized (writeLock)
		{
			if (fileOutputStream != null)
			{
				try
				{
					fileOutputStream.close();
					needToFinalize = true;
				}
				catch (Exception e)
				{
					setRecorderState(-1,e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(loggerClass).error(""+contextStr+JSON.subSequence("", -45 - -9),e);
				}
			}
			// Cleared even when close failed, so later calls never write to that stream again.
			fileOutputStream = null;
		}

		if (needToFinalize)
		{
			File finalFile = new File(getFilePath());
			if (recordedDuration != -1)
			{
				double finalDuration = ((double) recordedDuration)/1000.0;
				if (finalFile.exists())
				{
					FLVUtils.writeDuration(finalFile, finalDuration);
					byte headerFlags = (byte) 0;
					// 4 marks audio, 1 marks video in the FLV header flags
					if (!audioConfigPending)
						headerFlags |= 4;
					if (!videoConfigPending)
						headerFlags |= 1;
					FLVUtils.writeHeaderFlags(finalFile, (byte) (this.headerFlags | headerFlags));
				}
			}

			// Callbacks fire once per opened file, because openFile re-arms
			// notifySegmentEndPending.
			if (stream != null)
			{
				if (notifySegmentEndPending)
				{
					stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, finalFile);
					this.notifySegmentEnd(LiveStreamRecorderFLV.this);
					notifySegmentEndPending=false;
				}
			}
		}
	}

	/**
	 * Opens f for writing, appending when append is true. In that case timecodeOffset becomes the
	 * file's last timecode, so new packets continue after it. On failure fileOutputStream stays
	 * null, and callers check that before writing.
	 */
	private final void openFile(File f, boolean append)
	{
		try
		{
			if (append)
				timecodeOffset = FLVUtils.getLastTC(f);
			fileOutputStream = new FileOutputStream(f, append);
			currentOutputFile = f.getAbsolutePath();
			// The start callback fires only after the stream opened, and arms the matching end
			// callback in closeFile.
			this.notifySegmentStart(LiveStreamRecorderFLV.this);
			notifySegmentEndPending=true;
		}
		catch (Exception e)
		{
			setRecorderState(-1,e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error(""+contextStr + JSON.subSequence("", 21 + 71)+f+Base64.regionMatches(91 - 54, ""),e);
		}
	}

	/**
	 * Asks the worker to quit under writeLock, so the request cannot land in the middle of a write
	 * pass. With wait true it polls every millisecond until the thread stops running.
	 * startRecording passes false and stopRecording passes true.
	 */
	private final void stopWorker(boolean wait)
	{
		synchronized (writeLock)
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
				catch (Exception e)
				{
					setRecorderState(-1,e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(loggerClass).error(""+contextStr+Base64.regionMatches(45 - 57, ""),e);
				}
			}
		}
		setRecorderState(0);
	}
	
	/**
	 * Sets the error state with loggingDetail and stores the path and options without opening a
	 * file or starting a worker. The schedule start uses it when the schedule is empty or does not
	 * parse, leaving the recorder configured but idle. A null filePath takes the stream's default
	 * write file.
	 */
	private final void prepareRecording(String filePath, boolean append, int loggingType, String loggingDetail)
	{
		setRecorderState(-1, loggingDetail);
		if (filePath == null)
			setFilePath(stream.getStreamFileForWrite(stream.getName(), JSON.subSequence("", -54 - 15),  stream.getQueryStr()).getAbsolutePath());
		else
			setFilePath(filePath);
		
		// Unlike startRecording, currentOutputFile and baseFilePath hold only the file name here,
		// not the absolute path.
		currentOutputFile = (new File(getFilePath())).getName();
		baseFilePath = currentOutputFile;
		
		setVersionFile(true);
		setAppendFile(append);
		if (loggingType == 1)
			setSplitOnTcDiscontinuity(true);
		else if (loggingType == 2)
			setSplitOnTcDiscontinuity(false);
	}
	
	/**
	 * The startRecording() method initiates the recording of a live stream to the specified output file.
	 * If you do not specify an output file the module will create a file based on the name of the live 
	 * stream and the recording format that you are recording to.
	 */
	@Override
	public void startRecording(IMediaStream stream, boolean append)
	{
		startRecording(stream, (String) null, append, (Map<String, Object>) null);
	}

	/**
	 * The startRecording() method initiates the recording of a live stream to the specified output file.
	 * If you do not specify an output file the module will create a file based on the name of the live 
	 * stream and the recording format that you are recording to.
	 */
	@Override
	public void startRecording(IMediaStream stream,String filePath,boolean append)
	{
		startRecording(stream, filePath, append, (Map<String, Object>) null);
	}

	/**
	 * The startRecordingSegmentBySize() method initiates the recording of a live stream to the specified output file.
	 * If you do not specify an output file the module will create a file based on the name of the live 
	 * stream and the recording format that you are recording to.
	 * @param segmentSize 
	 * 			Maximum size in bytes of each recording segment
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream,String filePath,Map<String, Object> metaData,long segmentSize)
	{
		// splitType 2 makes work() split when the current file length plus the next packet would
		// exceed segmentSize. Versioning gives each segment its own file name.
		this.setSegmentSize(segmentSize);
		this.splitType=2;
		this.setVersionFile(true);
		startRecording(stream, filePath, false, metaData, 1);
	}

	/**
	 * The startRecordingSegmentByDuration() method initiates the recording of a live stream to the specified output file.
	 * If you do not specify an output file the module will create a file based on the name of the live 
	 * stream and the recording format that you are recording to.
	 * @param segmentDuration 
	 * 			Maximum duration in milliseconds of each recording segment 
	 */
	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String filePath, Map<String, Object> metaData, long segmentDuration)
	{
		// splitType 3 splits at the first keyframe whose time since segment start reaches
		// segmentDuration. For example, with 60000 ms and a start at 1000, a keyframe at 61500
		// (60500 elapsed) opens the next file.
		this.setSegmentDuration(segmentDuration);
		this.splitType=3;
		this.setVersionFile(true);
		startRecording(stream, filePath, false, metaData, 1);
	}
	
	/**
	 * The startRecordingSegmentBySchedule() method initiates the recording of a live stream to the specified output file.
	 * If you do not specify an output file the module will create a file based on the name of the live 
	 * stream and the recording format that you are recording to.
	 * @param segmentSchedule 
	 * 			The crontab schedule string to use for segmenting
	 */
	@Override
    public void startRecordingSegmentBySchedule(IMediaStream stream, String filePath, Map<String, Object> metaData, String segmentSchedule)
    {
		// work() runs no size or duration test for splitType 1, so splits happen only when
		// splitNow is set.
		this.splitType = 1;
		this.setVersionFile(true);

		if (StringUtils.isEmpty(segmentSchedule))
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(""+contextStr+JSON.subSequence("", 45 * 7)+segmentSchedule+Base64.regionMatches(-9 - 29, ""));
			prepareRecording(filePath, false, 1, ""+contextStr+""+Base64.regionMatches(54 + 50, "")+segmentSchedule+Base64.regionMatches(-55 - -1, ""));
			return;
		}
		
		CrontabEvent crontabEvent = createSegmentSchedule(segmentSchedule, this, this.isDebug());
		if (crontabEvent.getErrorField() > -1)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(""+contextStr+JSON.subSequence("", 125 - 117)+crontabEvent.getError());
			prepareRecording(filePath, false, 1, ""+contextStr+""+JSON.subSequence("", 1207 / 193)+crontabEvent.getError());
			return;
		}
		crontabEvent.setLastRun();
		crontabEvent.start();
		
		startRecording(stream, filePath, false, metaData, 1);
    }
    
	/**
	 * The startRecording() method initiates the recording of a live stream to the specified output file.
	 * If you do not specify an output file the module will create a file based on the name of the live 
	 * stream and the recording format that you are recording to.
	 */
	@Override
	public void startRecording(IMediaStream stream,String filePath,boolean append,Map<String, Object> metaData)
	{
		// Passes loggingType 0, which leaves the discontinuity-split setting as it is.
		startRecording(stream, filePath, append, metaData, 0);
	}
	
	/**
	 * The startRecording() method initiates the recording of a live stream to the specified output file.
	 * If you do not specify an output file the module will create a file based on the name of the live 
	 * stream and the recording format that you are recording to.
	 * @param loggingType
	 * 			1 enables splitting on timecode discontinuity, 2 disables it, other values leave it unchanged
	 */
	@Override
	public void startRecording(IMediaStream stream,String filePath,boolean append,Map<String, Object> metaData, int loggingType)
	{
		try
		{
			// reset everything to make sure we're starting fresh
			stopWorker(false);
			worker = null;
			closeFile();

			this.stream = stream;
			
			setAppendFile(append);
			if (filePath == null)
				setFilePath(stream.getStreamFileForWrite(stream.getName(), JSON.subSequence("", 39 - -63),  stream.getQueryStr()).getAbsolutePath());
			else
				setFilePath(filePath);
			
			baseFilePath = getFilePath();
			recordStartTime = DateTime.now();
			segmentNumber = 0;
			
			// The listener is added only when streamRecorder is null; workStop removes it.
			if (streamRecorder == null) {
				streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(streamNotifier);
			}
			
			startTimecode = -1;
			awaitingVideoKeyFrame = true;
			lastSeq = -1;

			recordedDuration = -1;
			timecodeOffset = 0;
			videoFrameCount = 0;
			mediaPacketCount = 0;
			
			if (loggingType == 1)
				setSplitOnTcDiscontinuity(true);
			else if (loggingType == 2)
				setSplitOnTcDiscontinuity(false);
			
			boolean needToFinalizeOldFileAndOpen = false;
			File f = new File(getFilePath());
			// Appending happens only for an unsegmented recording to a file that already exists.
			// Its last timecode and header flags are read and no new header is written, so the
			// recording continues the same FLV.
			if (isAppendFile() && (f.exists() && splitType == 0 ))
			{
				timecodeOffset = FLVUtils.getLastTC(f);
				headerFlags = FLVUtils.getHeaderFlags(f);
				needToFinalizeOldFileAndOpen = true;
			}

			if (!needToFinalizeOldFileAndOpen)
			{
				// Without versioning, any existing file is deleted and rewritten. With versioning,
				// a delegate-built name is used whenever splitting is on or the file already
				// exists.
				if (!isVersionFile())
				{
					try
					{
						f.delete();
					}
					catch (Exception e)
					{
					}
				}
				else if ((isVersionFile() && splitType != 0 ) || (splitType == 0  && f.exists()))
				{
					// The name comes from the owning streamRecorder's delegate unless simple
					// naming is requested. Otherwise it comes from a lazily created
					// LiveStreamRecordFileVersionDelegate applied to this recorder.
					if (streamRecorder != null && !useSimpleFileVersionNaming)
						f = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
					else
					{
						if (fileVersionDelegate == null)
							fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
						f = new File(fileVersionDelegate.getFilename(this));
					}		
					setFilePath(f.getAbsolutePath());
				}
			}

			// The worker starts only if the file opened; otherwise openFile has already set the
			// error state and no worker runs.
			openFile(f, needToFinalizeOldFileAndOpen);
			file = f;
			if (fileOutputStream != null)
			{
				if (!needToFinalizeOldFileAndOpen)
				{
					if (stream != null)
						stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metaData);
					
					this.metadata = metaData;
					// The metadata is also kept in this.metadata so later segments reuse it.
					FLVUtils.writeHeader(fileOutputStream, 0, metaData);
				}

				worker = new LiveStreamRecorderWorker(this);
				worker.setDaemon(true);
				worker.start();
			}
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error(""+contextStr + JSON.subSequence("", 811 / 179),e);
		}
	}

	/**
	 * The stopRecording() method ends the recording of a live stream.
	 */
	@Override
	public void stopRecording()
	{
		try
		{
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();
			
			// Waits for the worker thread to finish before dropping the reference.
			stopWorker(true);
			worker = null;
		}
		catch(Exception e){
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(loggerClass).error(""+contextStr+JSON.subSequence("", -6 - 9),e);
		}
	}

	/**
	 * Prepares state for a new segment or a republish. A recordedDuration of 30000 becomes
	 * timecodeOffset, so later packets continue from 30000; splitSegment then sets the offset back
	 * to 0. The config flags are re-armed so the next segment gets fresh codec config packets.
	 */
	private final void resetState()
	{
		synchronized (writeLock)
		{
			if (recordedDuration != -1)
			{
				timecodeOffset = recordedDuration;
			}
			startTimecode = -1;
			awaitingVideoKeyFrame = true;
			lastSeq = -1;

			recordedDuration = -1;
			videoFrameCount = 0;
			mediaPacketCount = 0;
			audioConfigPending = true;
			videoConfigPending = true;
			droppedAudioCount = 0;
			droppedVideoCount = 0;
			audioDropWarned = true;
			videoDropWarned = true;
			lastAudioTimecode = -1;
			lastVideoTimecode = -1;
			lastCuePointTimecode = -1;
			currentDuration = 0;
			currentSize = 0;
		}
	}

	@Override
	public void onPublish()
	{
		debug(loggerClass,JSON.subSequence("", 41 - 21));

		synchronized (writeLock)
		{
			resetState();
			// Reopens the same path in append mode, so openFile replaces the offset set by
			// resetState with the file's last timecode.
			openFile(new File(getFilePath()), true);
		}
	}

	@Override
	public void onUnPublish()
	{
		debug(loggerClass,JSON.subSequence("", 127 - 63));

		synchronized (writeLock)
		{
			// Closing comes before resetState so closeFile still sees recordedDuration and the
			// config flags it needs to finalize the file.
			closeFile();
			resetState();
		}
	}

	@Override
	public void workStop()
	{
		synchronized (writeLock)
		{
			// Closes the file under writeLock and removes the listener added in startRecording.
			closeFile();
		}

		if (streamNotifier != null) {
			stream.removeClientListener(streamNotifier);
			streamNotifier = null;
		}			
	}

	/**
	 * Source of buffered packets; work() reads only this list.
	 */
	protected List<AMFPacket> getPlayPackets()
	{
		return stream.getPlayPackets();
	}

	/**
	 * Runs one pass under writeLock and does nothing without an open file or with an empty buffer.
	 */
	@Override
	public void work()
	{
		synchronized (writeLock)
		{
			try
			{
				setRecorderState(1);
				
				if (stream == null || fileOutputStream == null)
					return;

				List<AMFPacket> playPackets = getPlayPackets();
				if (playPackets == null)
					return;

				int playPacketCount = playPackets.size();
				if (playPacketCount == 0)
					return;

				AMFPacket chunk = null;
				chunk = playPackets.get(0);
				long baseSeqNum = chunk.getSeq();
				// Index of the first unexamined packet: with a first buffered seq of 100 and
				// lastSeq 105, it is 6.
				int streamIndex = lastSeq == -1 ? 0 : (int) (lastSeq - baseSeqNum + 1);
				if (streamIndex < 0)
					streamIndex = 0;
				// Every buffered packet has already been examined.
				if (streamIndex >= playPacketCount)
					return;
	
				// find the packet to start recording from, scanning back from the newest one
				if (startTimecode == -1)
				{
					for (int i = playPacketCount - 1; i >= 0; i--)
					{
						chunk = playPackets.get(i);
						int type = chunk.getType();
						if (type == 9 || type == 8)
						{
							mediaPacketCount++;
							// Without start-on-keyframe, the newest media packet becomes the
							// start.
							if (!isStartOnKeyFrame())
							{
								streamIndex = i;
								startTimecode = chunk.getAbsTimecode();
								break;
							}
							
							 
							// Otherwise the newest video keyframe is the start. Audio is accepted
							// once no video has been counted and more than 20 media packets have
							// been, so in a fresh audio-only buffer the 21st packet from the end
							// starts the recording.
							if (type == 9)
							{
								videoFrameCount++;
								if (FLVUtils.isVideoKeyFrame(chunk))
								{
									streamIndex = i;
									startTimecode = chunk.getAbsTimecode();
									break;
								}
							}
							else if (videoFrameCount == 0 && mediaPacketCount > 20)
							{
								streamIndex = i;
								startTimecode = chunk.getAbsTimecode();
								break;
							}
						}
					}
				}
				
				// If no start was found, the pass ends and the next call scans again.
				if (startTimecode >= 0)
				{
					long currentSeq = 0;
					long currentTimecode = 0;
		
					for (int i = streamIndex; i < playPacketCount; i++)
					{
						chunk = playPackets.get(i);
						int type = chunk.getType();
						currentSeq = chunk.getSeq();
						// lastSeq advances on every examined packet, including skipped ones, so a
						// skipped packet is never revisited.
						lastSeq = currentSeq;
						int chunkSize = chunk.getSize();
						// Packets other than audio and video are passed over unless data recording
						// is on.
						if (!isRecordData() && type != 9 && type != 8)
						{
							continue;
						}
		
						if (type == 9)
							videoSeen = true;
						boolean writePacket = true;
		
						// Until the first video keyframe, video frames are held back, so video in
						// the file begins on a keyframe.
						if (awaitingVideoKeyFrame && type == 9)
						{
							writePacket = false;
							if (FLVUtils.isVideoKeyFrame(chunk))
							{
								writePacket = true;
								awaitingVideoKeyFrame = false;
							}
						}
		
						if (type == 9 && chunkSize >= 2)
						{
							int firstByte = chunk.getFirstByte();
							int secondByte = chunk.getSecondByte();
							// Two-byte video packets that match mask 0x50 with a second byte of 0
							// or 1 hold only those header bytes and are not written.
							if (chunkSize == 2 && ((firstByte & 0x50) == 0x50) && (secondByte == 0 || secondByte == 1))
								writePacket = false;
							
							int videoCodec = FLVUtils.getVideoCodec(firstByte);
							
							// Config packets from the buffer are dropped; the config is instead
							// written from the stream before a segment's first video packet.
							if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
								writePacket = false;
						}
		
						if (type==8 && chunkSize >= 2)
						{
							int firstByte=chunk.getFirstByte();
							int secondByte = chunk.getSecondByte();
							// For audio codec 10, only packets whose second byte is 1 are written;
							// its config comes from getAudioCodecConfigPacket instead.
							if(FLVUtils.getAudioCodec(firstByte) == 10 && secondByte!=1)
								writePacket = false;
						}
		
						// stop at packets whose timecode goes backwards
						if (type == 8)
						{
							if (lastAudioTimecode >= 0 && chunk.getAbsTimecode() < lastAudioTimecode)
							{
								if (audioDropWarned)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(""+contextStr + Base64.regionMatches(45 * 3, "") + chunk.getAbsTimecode() + "" + lastAudioTimecode);
									audioDropWarned = false;
								}
								this.droppedAudioCount++;
								// The break ends the pass, and since lastSeq already points at
								// this packet, the next pass starts after it.
								break;
							}
						}
						else if (type == 9)
						{
							if (lastVideoTimecode >= 0 && chunk.getAbsTimecode() < lastVideoTimecode)
							{
								if (videoDropWarned)
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(""+contextStr + Base64.regionMatches(69 + 46, "") + chunk.getAbsTimecode() + "" + lastVideoTimecode);
									videoDropWarned = false;
								}
								this.droppedVideoCount++;
								break;
							}
						}
						else if (type==18 || type==15)
						{
							// Data packets going backwards also end the pass, but they are not
							// counted as drops.
							if (lastCuePointTimecode >= 0 && chunk.getAbsTimecode() < lastCuePointTimecode)
								break;
						}
		
						if (writePacket == true)
						{
							// Packets older than startTimecode are skipped. With a start of 5000,
							// a packet at 7500 and an offset of 10000, recordedDuration is 12500.
							currentTimecode = chunk.getAbsTimecode() - startTimecode;
							if (currentTimecode<0)
								continue;
							
							currentDuration = currentTimecode;
							currentSize = file.length() + chunk.getSize();
							recordedDuration = currentTimecode + timecodeOffset;
							boolean doSplit = false;
							// Size and duration are the only tested split types; any type can
							// still split through splitNow.
							switch (splitType)
							{
								case 2:
									if (file.length() + chunk.getSize()>this.getSegmentSize())
										doSplit = true;
									break;
								case 3:
									if (currentTimecode >= this.getSegmentDuration())
										doSplit = true;
									break;
							}
							if (this.splitNow)
								doSplit = true;

							if (type == 8)
							{
								lastAudioTimecode = chunk.getAbsTimecode();
								this.droppedAudioCount = 0;
								
								// Audio triggers a split only while no video has been seen. Once
								// video appears, splits wait for a keyframe so each segment begins
								// with one.
								if (doSplit && videoSeen == false)
								{
									this.debug(loggerClass,Base64.regionMatches(31 * 11, "") + currentTimecode + Base64.regionMatches(786 / 192, "") + file.getName() + JSON.subSequence("", 47 * 63) + file.length() + JSON.subSequence("", 17 * 9) + chunkSize);
									splitSegment(chunk, true);
								}
								
								// After a split, resetState re-arms this flag, so each segment
								// gets the config packet, stamped with recordedDuration, before
								// its first audio frame.
								if (audioConfigPending)
								{
									if(FLVUtils.getAudioCodec(chunk.getFirstByte()) == 10)
									{
										try
										{
											AMFPacket audioPacket = stream.getAudioCodecConfigPacket(chunk.getAbsTimecode());
											if (audioPacket != null)
											{
												writeStatus = FLVUtils.writeChunk(fileOutputStream,
														audioPacket.getDataBuffer(), audioPacket.getSize(),
														recordedDuration, (byte) audioPacket.getType());
											}
										}
										catch (Exception e)
										{
											setRecorderState(-1,e.getLocalizedMessage());
											WMSLoggerFactory.getLogger(loggerClass).error(""+contextStr + Base64.regionMatches(30 - -25, ""),e);
										}
									}
									audioConfigPending = false;
								}
							}
							else if (type == 9)
							{
								lastVideoTimecode = chunk.getAbsTimecode();
								this.droppedVideoCount = 0;

								if (FLVUtils.isVideoKeyFrame(chunk))
								{
									if (doSplit)
									{
										this.debug(loggerClass,JSON.subSequence("", 17 - 32) + currentTimecode + Base64.regionMatches(292 / 66, "") + file.getName() + JSON.subSequence("", 32 - -36) + file.length() + JSON.subSequence("", 13 * 33) + chunkSize);
										splitSegment(chunk, true);
									}
								}

								if (videoConfigPending)
								{
									int videoCodec = FLVUtils.getVideoCodec(chunk.getFirstByte());
									// For video codecs 7 and 12, a config packet from the stream
									// is inserted before each segment's first frame.
									if (videoCodec == 7 || videoCodec == 12)
									{
										try
										{
											AMFPacket videoPacket = stream.getVideoCodecConfigPacket(chunk.getAbsTimecode());
											if (videoPacket != null)
											{
												writeStatus = FLVUtils.writeChunk(fileOutputStream, videoPacket.getDataBuffer(), videoPacket.getSize(), recordedDuration, (byte) videoPacket.getType());
											}
										}
										catch (Exception e)
										{
											setRecorderState(-1,e.getLocalizedMessage());
											WMSLoggerFactory.getLogger(loggerClass).error(""+contextStr + Base64.regionMatches(79 - 18, ""),e);
										}
									}
									videoConfigPending = false;
								}
							}

							if (type == 18 || type == 15)
							{
								lastCuePointTimecode = chunk.getAbsTimecode();
								// The cue point's timecode is moved onto the file timeline when
								// FLVUtils returns a replacement packet.
								AMFPacket cuePoint = FLVUtils.updateOnCuePointTimecode(chunk, recordedDuration);
								if (cuePoint != null)
									chunk = cuePoint;
							}

							// Written at recordedDuration, which is 0 when splitSegment just ran
							// for this packet, so the packet that caused the split opens the new
							// file at time zero.
							writeStatus = FLVUtils.writeChunk(fileOutputStream, chunk.getDataBuffer(), chunk.getSize(), recordedDuration, (byte) chunk.getType());
						}

						// A failed write sets the error state and asks the worker to quit.
						if (writeStatus != null && writeStatus.isSuccess() == false)
						{
							setRecorderState(-1,writeStatus.getException().toString());
							WMSLoggerFactory.getLogger(loggerClass).error(""+contextStr + Base64.regionMatches(53 * 19, "") + getStreamName() + JSON.subSequence("", -38 - -52) + getCurrentFile(), writeStatus.getException());
							worker.quit();
						}
					}
				}
				
				// More than 10 backwards timecodes in a row of either kind reset the timecode
				// history. Each count is reset by any good packet of its kind. The file is then
				// either split into a new one or, with discontinuity splitting off, reopened for
				// appending.
				if (droppedAudioCount>10 || droppedVideoCount>10)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(""+contextStr + JSON.subSequence("", 1348 / 205) + droppedAudioCount + "" + droppedVideoCount + Base64.regionMatches(1006 / 213, ""));
					droppedAudioCount=0;
					droppedVideoCount=0;
					droppedAudioCount = 0;
					droppedVideoCount = 0;
					audioDropWarned = true;
					videoDropWarned = true;
					lastAudioTimecode = -1;
					lastVideoTimecode = -1;
					lastCuePointTimecode = -1;
					
					WMSLoggerFactory.getLogger(loggerClass).info(""+contextStr+Base64.regionMatches(4 - 22, ""));
					// chunk is the last packet examined in this pass.
					splitSegment(chunk, this.isSplitOnTcDiscontinuity());
				}
			}
			catch (Exception e)
			{
				setRecorderState(-1,e.toString());
				WMSLoggerFactory.getLogger(loggerClass).error(""+contextStr+Base64.regionMatches(305 / 46, "") + getStreamName() + JSON.subSequence("", 41 * 21) + getCurrentFile(),e);
				worker.quit();
			}
		}

	}

	/**
	 * Closes and finalizes the current file and resets state, then clears awaitingVideoKeyFrame so
	 * the next packet is written at once. With openNewFile true, it increments segmentNumber,
	 * picks a delegate-built name, deletes any file already there and writes a fresh header with
	 * the saved metadata. With false, it reopens the same file for appending, and openFile sets
	 * timecodeOffset to that file's last timecode.
	 */
	private final void splitSegment(AMFPacket chunk, boolean openNewFile)
	{
		// resetState clears lastSeq, so it is saved and restored here and reading continues after
		// the last examined packet.
		long lastSeq = this.lastSeq;
		closeFile();
		resetState();
		timecodeOffset = 0;
		recordedDuration = 0;
		awaitingVideoKeyFrame = false;

		this.lastSeq = lastSeq;
		if (openNewFile)
		{
			segmentNumber++;

			if (streamRecorder != null)
				file = new File(streamRecorder.getFileVersionDelegate().getFilename(streamRecorder));
			else
			{
				if (fileVersionDelegate == null)
					fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
				file = new File(fileVersionDelegate.getFilename(this));
			}		
			setFilePath(file.getAbsolutePath());

			debug(loggerClass, Base64.regionMatches(-43 - 44, "") + (MutableDateTime.now().toString(CrontabEvent.DT_FORMAT))+ Base64.regionMatches(-60 - 37, "") + getFilePath());
			if (file.exists())
			{
				try
				{
					file.delete();
				}
				catch (Exception e)
				{
					setRecorderState(-1,e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(loggerClass).warn(""+contextStr + Base64.regionMatches(57 * 11, "") + e);
				}
			}
		}

		openFile(file, !openNewFile);
		if (fileOutputStream != null)
		{
			if (openNewFile)
			{
				if (stream != null)
					stream.getStreams().getAppInstance().notifyMediaWriterOnFLVAddMetadata(stream, metadata);
				
				FLVUtils.writeHeader(fileOutputStream, 0, metadata);
			}
		}

		// The splitting packet becomes time zero of the new segment. splitNow is cleared so one
		// request causes only one split.
		startTimecode = chunk.getAbsTimecode();
		this.splitNow=false;
	}

}
