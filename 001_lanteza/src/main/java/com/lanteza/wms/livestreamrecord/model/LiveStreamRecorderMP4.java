/*
 * Records a live stream into MP4 files. A worker thread repeatedly calls work(), which reads the
 * stream's buffered play packets, chooses a start packet and passes audio, video and data payloads
 * to per-track writers of a QTWriterContext. The writer context writes into the media file and a
 * temporary side file. The start methods pick the target file (append, delete or a versioned
 * name), open both files and launch the worker. Closing the files flushes the writer, writes the
 * moov atom and deletes the temporary file. Segments are split by size, duration, schedule or
 * repeated timecode jumps by closing the current file and opening another mid-loop. work(), the
 * open/close helpers and the state reset all synchronize on writeLock, so packet writing never
 * overlaps a file switch.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

import org.joda.time.DateTime;
import org.joda.time.MutableDateTime;

/**
 * writeLock, worker, stream, file, splitType, splitNow, segmentNumber and the notify helpers are
 * inherited from LiveStreamRecorderBase; this class adds the MP4-specific writing.
 */
public class LiveStreamRecorderMP4 extends LiveStreamRecorderBase
{
	private static final Class<LiveStreamRecorderMP4> selfClass = LiveStreamRecorderMP4.class;

	/**
	 * Output MP4 file. It is paired with tempFileHandle, and work() writes only while both are
	 * open.
	 */
	private RandomAccessFile mediaFile = null;
	/**
	 * Handle on the temporary file beside the output, handed to the writer context through
	 * setTmpOut and deleted on close.
	 */
	private RandomAccessFile tempFileHandle = null;
	private File tempFile = null;

	/**
	 * Absolute timecode that maps to zero in the current file. Written timecodes are the packet's
	 * absTimecode minus this value. It is -1 until work() picks a start packet, and splitSegment
	 * moves it to the first packet of the new segment.
	 */
	private long baseTimecode = -1;
	/**
	 * Video packets are dropped while this is true, so a file begins on a keyframe. splitSegment
	 * sets it false because splits happen on a keyframe or in a stream with no video.
	 */
	private boolean awaitingFirstKeyFrame = true;
	private long lastSeq = -1;
	/**
	 * These two counters are used only by the start search and keep growing across work() calls
	 * while baseTimecode is -1.
	 */
	private int videoPacketCount = 0;
	private int packetCount = 0;

	private QTWriterContext writerContext = null;
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	
	/**
	 * Each flag is set by resetRecordingState and cleared once its one-time step (reading codec
	 * config, zeroing the first timecode, writing the time-coordinate packet) has run for the
	 * current file.
	 */
	private boolean needAudioConfig = true;
	private boolean needVideoConfig = true;
	private boolean needDataConfig = true;
	private boolean needAudioStartReset = true;
	private boolean needVideoStartReset = true;
	private boolean needTimeCoordPacket = true;
	
	/**
	 * Set on the first video packet and never cleared by resetRecordingState, so once video has
	 * appeared, audio packets no longer trigger a split.
	 */
	private boolean videoSeen = false;
	
	/**
	 * Each unsupported-codec warning is logged once per reset, not once per packet.
	 */
	private boolean audioCodecWarningPending = true;
	private boolean videoCodecWarningPending = true;
	
	/**
	 * Number of FLV tag header bytes stripped before a payload goes to its track. Audio stays at 1
	 * (the flags byte) and becomes 2 for AAC (flags plus packet-type byte). Video becomes 5 for
	 * H.264/H.265 (flags, packet type, three-byte composition time).
	 */
	private int videoHeaderLength = 1;
	private int audioHeaderLength = 1;
	
	/**
	 * Duration already present in a file loaded for append. It is added to cue point times so they
	 * count from the start of the file, not from this session.
	 */
	private long appendDurationOffset = 0;
	/**
	 * Makes the write-complete and segment-end notifications in closeOutputFiles fire once per
	 * opened file; openOutputFiles sets it back to true.
	 */
	private boolean segmentActive = true;
	private boolean recordOnMetaData = false;
	/**
	 * Type of the packet chosen as the start. When it is audio (8), the first audio packet written
	 * gets timecode 0.
	 */
	private int lastPacketType;

	/**
	 * Last absolute timecode written for each kind of packet. A later packet with a smaller value
	 * counts as a discontinuity; -1 turns the check off.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	/**
	 * Backward jumps counted since the last good packet of that kind. The Warned flags are true
	 * while one warning is still allowed and become false after it is logged.
	 */
	private int audioDiscontinuityCount = 0;
	private int videoDiscontinuityCount = 0;
	private boolean audioDiscontinuityWarned = true;
	private boolean videoDiscontinuityWarned = true;
	
	// These are for correcting the timecode of MP3 and AAC Audio in MP4 files
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;
	private AACFrame aacFrame = null;
	
	/**
	 * Sample rate and running sample count for audio timecode correction. The count is the number
	 * of samples that should have played up to the current packet; -1 means not yet initialised.
	 */
	private int aacSampleRate = -1;
	private long expectedAacSamples = -1;
	
	private int mp3SampleRate = -1;
	private long expectedMp3Samples = -1;
	
	private boolean debugAac = false;
	private boolean debugMp3 = false;
	
	/**
	 * Result of the most recent addPacket; a failure stops the worker.
	 */
	private MediaWriterStatus lastWriteStatus = null;

	private final boolean hasOpenFiles()
	{
		return mediaFile != null && tempFileHandle != null;
	}
	
	/**
	 * Finalizes and releases the current file. Handles are set to null even when close throws, so
	 * hasOpenFiles turns false and work() stops writing.
	 */
	private final void closeOutputFiles()
	{
		synchronized (this.writeLock)
		{
			// The writer is flushed across both files before the moov atom, which MP4 readers
			// need, is written into the media file. Both steps need the context and both handles,
			// so a half-opened recording is only closed.
			if (writerContext != null && mediaFile != null && tempFileHandle != null)
			{
				QTWriterUtils.flush(mediaFile, tempFileHandle, writerContext);
				QTWriterUtils.writeMOOVAtom(mediaFile, writerContext);
			}
			if (this.mediaFile != null)
			{
				try
				{
					this.mediaFile.close();
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(selfClass).error(
							contextStr + Base64.regionMatches(11 * 29, ""),
							e);
				}
			}
			
			this.mediaFile = null;
			if (this.tempFileHandle != null)
			{
				try
				{
					this.tempFileHandle.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(contextStr + JSON.subSequence("", 14 - 15), e);
				}
			}

			this.tempFileHandle = null;
			// Once the writer is flushed the temporary file holds nothing needed, so it is
			// deleted.
			if (this.tempFile != null && this.tempFile.exists())
			{
				try
				{
					this.tempFile.delete();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(selfClass).warn(
							contextStr + Base64.regionMatches(38 - 48, ""),
							e);
				}

			}
			
			this.tempFile = null;
			
			// Only a segment that was opened and not yet ended is reported, which keeps repeated
			// close calls from notifying twice.
			if (this.stream != null && this.segmentActive)
			{
				this.stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(this.stream, new File(getFilePath()));
				
				notifySegmentEnd(this);
				this.segmentActive = false;
			}
		}
	}
	

	/**
	 * Builds a fresh writer context for file, opens the media and temporary files, and positions
	 * both for appending. Failures are logged and leave state -1 instead of propagating, so
	 * callers check hasOpenFiles afterwards.
	 */
	private final void openOutputFiles(File file, boolean appendFile) {
        try {
            if (appendFile) {
                // An append request is kept only if the file is already there; otherwise a new
                // file is written.
                appendFile = file.exists();
            }

            segmentActive = true;

            writerContext = new QTWriterContext();
            writerContext.setOutPath(file.getAbsolutePath());

            tempFile = new File(file.getAbsolutePath() + JSON.subSequence("",
                    49 + 4));
            // A stale temporary file from an earlier run is removed so the writer starts with an
            // empty one.
            if (tempFile.exists()) {
                try {
                    tempFile.delete();
                } catch (Exception e) {
                }
            }

            mediaFile = new WowzaRandomAccessFile(file,
                    Base64.regionMatches(-16 - (-59), ""));
            tempFileHandle = new WowzaRandomAccessFile(
                    tempFile, JSON.subSequence("", 975 / 233));

            writerContext.setTmpOut(tempFileHandle);
            notifySegmentStart(this);

            if (mediaFile != null && tempFileHandle != null) {
                if (appendFile) {
                    // If the existing MP4 cannot be parsed for append, it is truncated to zero and
                    // recorded from scratch.
                    if (!QTWriterUtils.loadForAppend(mediaFile, tempFileHandle, writerContext)) {
                        // the existing file could not be loaded for append, so start it over
                        try {
                            mediaFile.setLength(0L);
                        } catch (Exception e) {
                        }
                    } else
                        appendDurationOffset = writerContext.getAppendDurationMillis();
                }
                // The new-file header is written whenever the context does not report append mode.
                if (!writerContext.isAppend()) {
                    QTWriterUtils.writeNewFileHeader(mediaFile, writerContext);
                }

                // Both files are positioned at their end so every later write appends.
                mediaFile.seek(mediaFile.length());
                tempFileHandle.seek(tempFileHandle.length());
            }

            currentOutputFile = file.getAbsolutePath();
        } catch (Exception e) {
            setRecorderState(-1, e.getLocalizedMessage());
            WMSLoggerFactory.getLogger(selfClass).error(
                    contextStr + Base64.regionMatches(2 - 15, "") + file + Base64.regionMatches(11 - 30, ""),
                    e);
        }
    }

	


	/**
	 * Resets per-file state and reopens baseFilePath in append mode, so a republish continues the
	 * existing file when it can be loaded.
	 */
	@Override
	public void onPublish()
	{
		debug(selfClass, JSON.subSequence("", 9 * 39));

		synchronized (this.writeLock)
		{
			resetRecordingState();

			File file = new File(this.baseFilePath);
			openOutputFiles(file, true);
		}
	}

	/**
	 * Close runs before reset because finalizing the file needs the writer context that the reset
	 * clears.
	 */
	@Override
	public void onUnPublish()
	{
		debug(selfClass, Base64.regionMatches(4 - 7, ""));
		
		synchronized (this.writeLock)
		{
			closeOutputFiles();
			resetRecordingState();
		}
	}
	
	/**
	 * Asks the worker to quit under the lock. With join true it then polls every millisecond until
	 * the worker stops. The wait happens after the lock is released, since work() and workStop()
	 * both need writeLock.
	 */
	private final void stopWorker(boolean join)
	{
		synchronized (this.writeLock)
		{
			if (this.worker != null)
				this.worker.quit();
		}

		if (this.worker != null && join)
		{
			while (this.worker.running())
			{
				try
				{
					Thread.sleep(1);
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(selfClass).error(
							contextStr + JSON.subSequence("", 1528 / 220), e);
				}
			}
		}
		
		setRecorderState(0);
	}
	
	/**
	 * Used when a segment schedule is invalid. It records the error state and sets file path,
	 * versioning, append and split flags as a start would, but opens no file and starts no worker.
	 */
	private final void prepareRecordingTarget(String fileName, boolean appendFile, int splitOnTCDiscontinuity, String errorStr)
	{
		setRecorderState(-1, errorStr);
		
		if (fileName == null)
		{
			File file = this.stream.getStreamFileForWrite(this.stream.getName(), JSON.subSequence("", 25 * 33), this.stream.getQueryStr());
			setFilePath(file.getAbsolutePath());
		}
		else
			setFilePath(fileName);
		
		this.currentOutputFile = new File(getFilePath()).getName();
		this.baseFilePath = this.currentOutputFile;
		
		setVersionFile(true);
		
		setAppendFile(appendFile);
		
		// splitOnTCDiscontinuity 1 turns splitting on, 2 turns it off, and any other value leaves
		// the current setting.
		if (splitOnTCDiscontinuity == 1)
			setSplitOnTcDiscontinuity(true);
		else if (splitOnTCDiscontinuity == 2)
			setSplitOnTcDiscontinuity(false);
	}

	/**
	 * These overloads pass null params and splitOnTcDiscontinuity 0, which keeps the existing
	 * split setting.
	 */
	@Override
	public void startRecording(IMediaStream stream, boolean append)
	{
		startRecording(stream, null, append, null);
	}

	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean append)
	{
		startRecording(stream, fileName, append, null);
	}

	/**
	 * Type 2 splits on file size. Versioning is on and append off so each segment gets its own
	 * file; the 1 enables split on timecode discontinuity.
	 */
	@Override
	public void startRecordingSegmentBySize(IMediaStream stream, String baseFileName, Map<String, Object> params, long segmentSize)
	{
		this.splitType = 2;
		setSegmentSize(segmentSize);
		setVersionFile(true);
		startRecording(stream, baseFileName, false, params, 1);
	}

	/**
	 * Type 3 splits when a packet's relative timecode reaches the segment duration.
	 */
	@Override
	public void startRecordingSegmentByDuration(IMediaStream stream, String baseFileName, Map<String, Object> params, long segmentDuration)
	{
		this.splitType = 3;
		setSegmentDuration(segmentDuration);
		setVersionFile(true);
		startRecording(stream, baseFileName, false, params, 1);
	}

	/**
	 * Type 1 relies on a crontab schedule to set splitNow. An empty or unparsable schedule leaves
	 * the recorder in an error state via prepareRecordingTarget and does not record.
	 */
	@Override
	public void startRecordingSegmentBySchedule(IMediaStream stream, String baseFileName, Map<String, Object> params, String segmentSchedule)
	{
		this.splitType = 1;
		setVersionFile(true);
		if (StringUtils.isEmpty(segmentSchedule))
		{
			WMSLoggerFactory.getLogger(selfClass).warn(contextStr + Base64.regionMatches(112 + 70, "") + segmentSchedule + JSON.subSequence("", 49 * 21));
			prepareRecordingTarget(baseFileName, false, 1, contextStr + Base64.regionMatches(59 * 51, "") + segmentSchedule + Base64.regionMatches(572 / 185, ""));
		}
		else
		{
			CrontabEvent segmentScheduleInstance = createSegmentSchedule(segmentSchedule, this, isDebug());
			// getErrorField above -1 marks a parse error in the schedule text.
			if (segmentScheduleInstance.getErrorField() > -1)
			{
				WMSLoggerFactory.getLogger(selfClass).warn(contextStr + Base64.regionMatches(43 * 63, "") + segmentScheduleInstance.getError());
				prepareRecordingTarget(baseFileName, false, 1, contextStr + JSON.subSequence("", 53 * 17) + segmentScheduleInstance.getError());
			}
			else
			{
				segmentScheduleInstance.setLastRun();
				segmentScheduleInstance.start();
				startRecording(stream, baseFileName, false, params, 1);
			}
		}
	}

	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean append, Map<String, Object> params)
	{
		startRecording(stream, fileName, append, params, 0);
	}
	
	/**
	 * Main start path. It stops any previous worker without waiting, closes its files, resolves
	 * the target file, opens it and starts a daemon worker. Nothing is written until the worker
	 * calls work().
	 */
	@Override
	public void startRecording(IMediaStream stream, String fileName, boolean append, Map<String, Object> params, int splitOnTcDiscontinuity)
	{
		try
		{
			// No join here; closeOutputFiles takes writeLock, so a work() call already in progress
			// finishes before the old file is closed.
			stopWorker(false);
			
			this.worker = null;

			closeOutputFiles();
			
			this.stream = stream;
			
			setAppendFile(append);
			
			if (fileName == null)
			{
				File file = stream.getStreamFileForWrite(stream.getName(), JSON.subSequence("", 106 - 52), stream.getQueryStr());
				setFilePath(file.getAbsolutePath());
			}
			else
				setFilePath(fileName);
			
			debug(selfClass, JSON.subSequence("", -26 - -56) + getFilePath());

			setBaseFilePath(getFilePath());
			
			this.recordStartTime = DateTime.now();
			this.segmentNumber = 0;
		
			// The stream listener is added only when no streamRecorder owns this recorder, and
			// workStop removes it again.
			if (this.streamRecorder == null)
			{
				this.streamNotifier = new LiveStreamRecordActionNotifier(this);
				this.stream.addClientListener(this.streamNotifier);
			}

			this.baseTimecode = -1;
			this.awaitingFirstKeyFrame = true;
			
			this.lastSeq = -1;
			this.videoPacketCount = 0;
			this.packetCount = 0;

			if (splitOnTcDiscontinuity == 1)
				setSplitOnTcDiscontinuity(true);
			else if (splitOnTcDiscontinuity == 2)
				setSplitOnTcDiscontinuity(false);

			// Appending applies only to an unsplit recording of an existing file. Otherwise,
			// without versioning, the old file is deleted. With versioning, a split recording or
			// an existing target gets a new versioned name; for example, an existing unsplit
			// target with versioning on is kept and a new name is used.
			boolean appendFile = false;
			File file = new File(getFilePath());
			
			if (isAppendFile() && file.exists() && this.splitType == 0)
			{
				appendFile = true;
			}
			else if (!isVersionFile())
			{
				try
				{
					file.delete();
				}
				catch (Exception e)
				{
				}
			}
			else if ((isVersionFile() && this.splitType != 0) || (this.splitType == 0 && file.exists()))
			{
				// A managing streamRecorder supplies the name unless simple naming is requested;
				// otherwise a local delegate is created on first use.
				if (this.streamRecorder != null && !this.useSimpleFileVersionNaming)
					file = new File(this.streamRecorder.getFileVersionDelegate().getFilename(this.streamRecorder));
				else
				{
					if (this.fileVersionDelegate == null)
						this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
					file = new File(this.fileVersionDelegate.getFilename(this));
				}
				setFilePath(file.getAbsolutePath());
			}
			
			openOutputFiles(file, appendFile);
            this.file = file;
			
			// The worker starts only if both handles opened; a failed open leaves the recorder
			// idle with state -1.
			if (hasOpenFiles())
			{
				this.worker = new LiveStreamRecorderWorker(this);
				this.worker.setDaemon(true);
				this.worker.start();
			}
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(selfClass).error(
					contextStr + Base64.regionMatches(33 + 98, ""), e);
		}
	}

	/**
	 * Stops the schedule so it cannot request further splits, then waits for the worker to finish.
	 * Files are closed by workStop or onUnPublish, not here.
	 */
	@Override
	public void stopRecording()
	{
		try
		{
			debug(selfClass, JSON.subSequence("", 31 * 29) + getFilePath());
			if (getSegmentSchedule() != null)
				getSegmentSchedule().stop();

			stopWorker(true);
		
			this.worker = null;
		}
		catch (Exception e)
		{
			setRecorderState(-1, e.getLocalizedMessage());
			WMSLoggerFactory.getLogger(selfClass).error(
					contextStr + Base64.regionMatches(343 / 97, ""), e);
		}
	}
	
	/**
	 * Clears all per-file state: timecodes, config flags, correction counters and the writer
	 * context and tracks. openOutputFiles must run afterwards before anything can be written.
	 * videoSeen, splitNow, lastPacketType, the header lengths and the file handles are left as
	 * they are.
	 */
	private final void resetRecordingState()
	{
		synchronized (this.writeLock)
		{
			this.baseTimecode = -1;
			this.awaitingFirstKeyFrame = true;
			this.lastSeq = -1;
			this.videoPacketCount = 0;
			this.packetCount = 0;

			this.needAudioConfig = true;
			this.needVideoConfig = true;
			this.needDataConfig = true;
			
			this.needAudioStartReset = true;
			this.needVideoStartReset = true;
			this.needTimeCoordPacket = true;
			this.writerContext = null;
			this.audioTrack = null;
			this.videoTrack = null;
			this.dataTrack = null;
			
			this.audioCodecWarningPending = true;
			this.videoCodecWarningPending = true;
			
			this.appendDurationOffset = 0;
			
			this.audioDiscontinuityCount = 0;
			this.videoDiscontinuityCount = 0;
			this.audioDiscontinuityWarned = true;
			this.videoDiscontinuityWarned = true;
			
			this.lastAudioTimecode = -1;
			this.lastVideoTimecode = -1;
			this.lastDataTimecode = -1;

			this.currentDuration = 0;
			this.currentSize = 0;

			this.mp3HeaderBytes = null;
			this.mp3HeaderData = null;

			this.aacFrame = null;
	    	this.aacSampleRate = -1;
			this.expectedAacSamples = -1;
			this.mp3SampleRate = -1;
			this.expectedMp3Samples = -1;
			
			this.lastWriteStatus = null;
		}
	}
	
	/**
	 * Closes the current file and detaches the stream listener; it runs under writeLock, so it
	 * cannot interleave with a work() pass.
	 */
	@Override
	public void workStop()
	{
		synchronized (this.writeLock)
		{
			closeOutputFiles();
			
			if (this.streamNotifier != null)
			{
				this.stream.removeClientListener(this.streamNotifier);
				this.streamNotifier = null;
			}
		}
	}
	
	protected List<AMFPacket> getPlayPackets()
	{
		return this.stream.getPlayPackets();
	}

	/**
	 * One worker pass. It finds the packets not yet handled, picks a start packet if none is
	 * chosen yet, then filters, retimes and writes each packet to its track. Splits happen inside
	 * the loop. A write failure or exception sets state -1 and quits the worker.
	 */
	@Override
	public void work()
	{
		synchronized (this.writeLock)
		{
			try
			{
				setRecorderState(1);

				if (this.stream == null || !hasOpenFiles())
					return;

				List<AMFPacket> playPackets = getPlayPackets();
				if (playPackets == null)
					return;

				int s = playPackets.size();
				if (s == 0)
					return;

				AMFPacket fromAMFPacket = null;
				fromAMFPacket = playPackets.get(0);
				long seq = fromAMFPacket.getSeq();
				
				// Packets up to lastSeq were already handled. Example: the list starts at seq 100
				// and lastSeq is 104, so startIndex = 104 - 100 + 1 = 5. If the buffer has moved
				// past lastSeq the value is negative and clamps to 0.
				int startIndex = this.lastSeq == -1?0:(int)(this.lastSeq-seq+1);
				if (startIndex < 0)
					startIndex = 0;
				if (startIndex < s)
				{
					if (this.baseTimecode == -1)
					{
						// The scan runs from the newest packet backwards, so recording starts at
						// the latest suitable packet and older buffered ones are ignored.
						for (int i = s - 1; i >= 0; i--)
						{
							fromAMFPacket = playPackets.get(i);
							int packetType = fromAMFPacket.getType();
							if (packetType == 9 || packetType == 8)
							{
								this.packetCount += 1;
								// Without start-on-keyframe, the newest audio or video packet
								// becomes the start.
								if (!this.isStartOnKeyFrame())
								{
									startIndex = i;
									this.baseTimecode = fromAMFPacket.getAbsTimecode();
									this.lastPacketType = fromAMFPacket.getType();
									break;
								}
								if (packetType == 9)
								{
									this.videoPacketCount += 1;
									if (FLVUtils.isVideoKeyFrame(fromAMFPacket))
									{
										startIndex = i;
										this.baseTimecode = fromAMFPacket.getAbsTimecode();
										this.lastPacketType = fromAMFPacket.getType();
										break;
									}
								} else if (this.videoPacketCount == 0 && this.packetCount > 20)
								{
									startIndex = i;
									this.baseTimecode = fromAMFPacket.getAbsTimecode();
									this.lastPacketType = fromAMFPacket.getType();
									break;
								}
							}
						}
					}
					
					// If no start was found, nothing is written and lastSeq stays -1, so the next
					// pass searches the whole list again.
					if (this.baseTimecode >= 0)
					{
						for (int i = startIndex; i < s; i++)
						{
							fromAMFPacket = playPackets.get(i);
							int packetType = fromAMFPacket.getType();

							// lastSeq is advanced before any skip or break, so a packet dropped
							// below counts as consumed and is not retried.
							this.lastSeq = fromAMFPacket.getSeq();

							byte[] data = fromAMFPacket.getData();
							int size = fromAMFPacket.getSize();
							
							if (packetType == 9)
								this.videoSeen = true;
							
							// Data packets (types 18 and 15) go through only when data recording
							// is on.
							if ((packetType != 18 && packetType != 15) || isRecordData())
							{
								if (size > 0)
								{
									int firstByte = fromAMFPacket.getFirstByte();

									// 1 = write the packet, 0 = skip it
									int packetTypeMode = 1;
									if (this.awaitingFirstKeyFrame && packetType == 9)
									{
										packetTypeMode = 0;
										
										if (FLVUtils.isVideoKeyFrame(fromAMFPacket))
										{
											packetTypeMode = 1;
											this.awaitingFirstKeyFrame = false;
										}
									}
									
									// Video config packets are not stored as samples; the track's
									// configuration is read from the stream by
									// extractH264CodecInfoFromStream or
									// extractH265CodecInfoFromStream.
									if (packetType == 9 && size >= 2)
									{
										int secondByte = fromAMFPacket.getSecondByte();
										// A two-byte video packet whose first byte has the 0x50
										// bits set and whose second byte is 0 or 1 carries no
										// frame and is skipped.
										if (size == 2 && (firstByte & 0x50) == 0x50 && (secondByte == 0 || secondByte == 1))
										{
											packetTypeMode = 0;
										}
										
										FLVUtils.getVideoCodec(firstByte);
										
										if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
										{
											packetTypeMode = 0;
										}
									}

									if (packetType == 8 && size >= 2)
									{
										int secondByte = fromAMFPacket.getSecondByte();
										
										int audioCodec = FLVUtils.getAudioCodec(firstByte);
										// For AAC only raw frames (second byte 1) are written; the
										// sequence header (0) is skipped.
										if (audioCodec == 10)
										{
											if (secondByte != 1)
												packetTypeMode = 0;
										}
									}

									// A packet older than the last written one of its kind ends
									// this pass. That packet is dropped because lastSeq already
									// covers it, and the following packets are picked up on the
									// next call.
									if (packetType == 8)
									{
										if (this.lastAudioTimecode >= 0 && fromAMFPacket.getAbsTimecode() < this.lastAudioTimecode)
										{
											if (this.audioDiscontinuityWarned)
											{
												WMSLoggerFactory.getLogger(selfClass).warn(contextStr + Base64.regionMatches(7 - -34, "") + fromAMFPacket.getAbsTimecode() + "" + this.lastAudioTimecode);
												this.audioDiscontinuityWarned = false;
											}
											this.audioDiscontinuityCount += 1;
											
											break;
										}
									}
									else if (packetType == 9)
									{
										if (this.lastVideoTimecode >= 0 && fromAMFPacket.getAbsTimecode() < this.lastVideoTimecode)
										{
											if (this.videoDiscontinuityWarned)
											{
												WMSLoggerFactory.getLogger(selfClass).warn(contextStr + JSON.subSequence("", 3 + 48) + fromAMFPacket.getAbsTimecode() + "" + this.lastVideoTimecode);
												this.videoDiscontinuityWarned = false;
											}
											this.videoDiscontinuityCount += 1;
											
											break;
										}
									}
									else if (packetType == 18 || packetType == 15)
									{
										if (this.lastDataTimecode >= 0 && fromAMFPacket.getAbsTimecode() < this.lastDataTimecode)
										{
											break;
										}
									}

									if (packetTypeMode != 0)
									{
										// Example: base 5000 and packet 7340 give timecode 2340.
										// Packets from before the base are skipped.
										long timecode = fromAMFPacket.getAbsTimecode() - this.baseTimecode;

										if (timecode < 0)
											continue;
										
										this.currentDuration = timecode;
										this.currentSize = file.length() + fromAMFPacket.getSize();
										
										if (!this.splitNow)
										{
											// Size splits are checked against file length plus
											// this packet; duration splits against the relative
											// timecode. The split itself waits for a video
											// keyframe, or for any audio packet if no video has
											// been seen.
											switch (this.splitType)
											{
												case 2:
													if ((file.length()+fromAMFPacket.getSize()) > getSegmentSize())
														this.splitNow = true;
													break;
												case 3:
													if (timecode >= this.getSegmentDuration())
														this.splitNow = true;
													break;
											}
										}
											
										if (packetType == 8)
										{
											long absTimecode = fromAMFPacket.getAbsTimecode();

											this.lastAudioTimecode = absTimecode;
											this.audioDiscontinuityCount = 0;
											
											int audioCodec = FLVUtils.getAudioCodec(firstByte);
											
											// Only AAC (10), MP3 (2) and Speex (11) are written;
											// other audio codecs are warned about once and
											// skipped.
											if (audioCodec != 10 && audioCodec != 2 && audioCodec != 11)
											{
												if (this.audioCodecWarningPending)
												{
													String codecStr = MediaUtils.audioCodecTypeToString(audioCodec);
													WMSLoggerFactory.getLogger(selfClass).warn(contextStr + Base64.regionMatches(-21 - 15, "") + codecStr);
													this.audioCodecWarningPending = false;
												}
												continue;
											}
											
											if (this.splitNow && !this.videoSeen)
											{
												debug(
														selfClass,
														JSON.subSequence("", 58 + 13)
																+ timecode
																+ JSON.subSequence("", 15 - 6)
																+ file.getName() + JSON.subSequence("", 206 / 43) 
																+ file.length() + Base64.regionMatches(59 * 19, "")
																+ size);
												// Closing the audio track's last sample duration at
												// this packet's time before the split keeps the old
												// file's audio length consistent.
												this.audioTrack.setLastSTTSAdded(this.audioTrack.millisToTimecode(timecode));
												splitSegment(fromAMFPacket, true);
											}
											
											// The first accepted audio packet of a file selects
											// the track and reads its codec config: from the
											// stream for AAC, from the packet itself for MP3 and
											// Speex.
											if (this.needAudioConfig)
											{
												if (audioCodec == 10)
												{
								                	this.audioHeaderLength = 2;
													
								                	if (this.audioTrack == null)
								                		this.audioTrack = this.writerContext.getAudioTrack();
								                	
		                							QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(this.stream, this.audioTrack, absTimecode);
												}
												else if (audioCodec == 2)
												{
								                	if (this.audioTrack == null)
								                		this.audioTrack = this.writerContext.getAudioTrack();
								                	
		                							QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(data, this.audioTrack);
												}
												else if (audioCodec == 11)
												{
								                	if (this.audioTrack == null)
								                		this.audioTrack = this.writerContext.getAudioTrack();
								                	
		                							QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(data, this.audioTrack);
												}
						                		this.needAudioConfig = false;
											}
											
											// When the recording started on an audio packet, the
											// first audio sample is placed at 0.
											if (this.needAudioStartReset)
											{
												if (lastPacketType == 8)
													timecode = 0;
												
												this.needAudioStartReset = false;
											}
											
											// Calculated timecodes compare each packet's time with
											// the time implied by the samples counted so far.
											// Within 1 ms the packet keeps its time and the count
											// advances by one frame; otherwise the count is
											// rebased on the packet's time and the written
											// timecode is shifted by the gap.
											if (isUseCalculatedAudioTimecodes())
											{
												if (size >= 5 && audioCodec == 2)
												{
													if (mp3HeaderBytes == null)
													{
														mp3HeaderBytes = new byte[4];
														mp3HeaderData = new MP3HeaderData();
													}

													// The four bytes after the FLV flags byte are parsed
													// as the MP3 frame header, which is why at least 5
													// bytes are required.
													System.arraycopy(fromAMFPacket.getData(), 1, mp3HeaderBytes, 0, 4);
													
													int resultInt = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
													if (resultInt != 0)
													{
														MP3BufferedDecoder.decodeHeader(resultInt, 0, mp3HeaderData);
														
														int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
														int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

														// Example at 44100 Hz with 1152-sample frames:
														// absTimecode 1000 sets expected to 44100. The next
														// packet predicts 45252 samples, i.e. 1026 ms. At
														// 1026 the delta is 0 and the count becomes 45252;
														// at 1030 the delta is 4, so the count is rebased to
														// round(1030 × 44.1) = 45423 and timecode gains 4.
														if (mp3SampleRate == -1 || mp3SampleRate != sampleRate)
														{
															mp3SampleRate = sampleRate;
															expectedMp3Samples = Math.round(((double)absTimecode * (double)mp3SampleRate)/1000.0);
														}
														else
														{
															long newExpectedMp3Samples = expectedMp3Samples + samplesPerFrame;
															
															long expectedMp3Timecode = Math.round(((double)newExpectedMp3Samples * 1000.0)/(double)mp3SampleRate);
															int delta = (int)Math.abs((expectedMp3Timecode-absTimecode));
															
															if (debugMp3)
																System.out.println(JSON.subSequence("", 11 * 57) + delta+ JSON.subSequence("", 333 / 73) + expectedMp3Timecode+"" + absTimecode+"" + mp3SampleRate);

															if (delta <= 1)
																expectedMp3Samples = newExpectedMp3Samples;
															else
															{
																expectedMp3Samples = Math.round(((double)absTimecode * (double)mp3SampleRate)/1000.0);
																
																long delta2 = absTimecode-expectedMp3Timecode;
																long timecode2 = timecode+delta2;
																
																if (debugMp3)
																{
																	System.out.println(Base64.regionMatches(57 - 30, "") + timecode+Base64.regionMatches(107 + 118, "")+timecode2);
																	System.out.println(Base64.regionMatches(939 / 235, "") + expectedMp3Samples);
																}
																
																timecode = timecode2;
															}
														}
													}
						                		}
												else if (audioCodec == 10 && this.audioTrack.getCodecConfigCount() > 0)
												{
													QTWriterCodecConfigAAC cc = (QTWriterCodecConfigAAC)this.audioTrack.getCodecConfigs().get(this.audioTrack.getCodecConfigCount()-1);
													this.aacFrame = cc.getAACCodecConfigInfo();
						                			if (this.aacFrame != null)
						                			{
														if (this.aacSampleRate == -1 || this.aacSampleRate != this.aacFrame.getSampleRate())
														{
															this.aacSampleRate = this.aacFrame.getSampleRate();
															this.expectedAacSamples = Math.round(((double)absTimecode * (double)aacSampleRate)/1000.0);
														}
														else
														{
															long newExpectedAacSamples = this.expectedAacSamples + this.aacFrame.getSampleCount();
															
															long expectedAACTimecode = Math.round(((double)newExpectedAacSamples * 1000.0)/(double)this.aacSampleRate);
															int delta = (int)Math.abs((expectedAACTimecode-absTimecode));
															
															if (this.debugAac)
																System.out.println(Base64.regionMatches(11 * 57, "") + delta+Base64.regionMatches(7 * 13, "") + expectedAACTimecode+"" + absTimecode+"" + this.aacSampleRate);

															if (delta <= 1)
																this.expectedAacSamples = newExpectedAacSamples;
															else
															{
																this.expectedAacSamples = Math.round(((double)absTimecode * (double)this.aacSampleRate)/1000.0);
																
																long delta2 = absTimecode-expectedAACTimecode;
																long timecode2 = timecode+delta2;
																
																if (this.debugAac)
																{
																	System.out.println(Base64.regionMatches(31 + 56, "") + timecode+JSON.subSequence("", -41 - -17)+timecode2);
																	System.out.println(JSON.subSequence("", 49 + 106) + this.expectedAacSamples);
																}
																
																timecode = timecode2;
															}
														}
						                			}
												}
											}
					                		
			                			// The payload is written without its FLV header bytes, at
			                			// the timecode converted to the track's timescale.
			                			this.lastWriteStatus = this.audioTrack.addPacket(this.mediaFile, data, this.audioHeaderLength, size-this.audioHeaderLength, false, this.audioTrack.millisToTimecode(timecode));
										}
										else if (packetType == 18 || packetType == 15)
										{
											this.lastDataTimecode = fromAMFPacket.getAbsTimecode();
											
											// The data track is configured once per file with a
											// 1000 timescale, so millisToTimecode leaves
											// milliseconds unchanged. If the context offers no
											// data track, configuration is retried on the next
											// data packet.
											if (this.needDataConfig)
											{
												if (this.dataTrack == null)
													this.dataTrack = this.writerContext.getDataTrack();

												if (this.dataTrack != null)
												{
													QTWriterTrackCodecConfigData config = new QTWriterTrackCodecConfigData();
													config.addDataType(Base64.regionMatches(713 / 150, ""));
													config.addDataType(JSON.subSequence("", -2 - 26));

													this.dataTrack.addCodecConfig(config, true);
													this.dataTrack.setSampleType(3);
													this.dataTrack.setTimescale(1000);
													
													this.needDataConfig = false;
												}
											}
											
											// Before the first data sample, a time-coordinate
											// packet is written at 0; if that write fails the pass
											// ends.
											if (this.needTimeCoordPacket)
											{
								           		byte[] packetDataSt = this.dataTrack.getOnTimeCoordInfoPacket(0.0);
								           		if (packetDataSt != null)
								           		{
								        			this.lastWriteStatus = this.dataTrack.addPacket(this.mediaFile, packetDataSt, 0, packetDataSt.length, false, this.dataTrack.millisToTimecode(0L));
								        			if (!this.lastWriteStatus.isSuccess())
								        				break;
								           		}

								           		this.needTimeCoordPacket = false;
											}

											// Cue point times inside the packet are rewritten to
											// the file-relative time including any appended
											// duration; a null result keeps the original packet.
											AMFPacket newFromAMFPacket = FLVUtils.updateOnCuePointTimecode(fromAMFPacket, timecode + this.appendDurationOffset);
											if (newFromAMFPacket != null)
											{
												fromAMFPacket = newFromAMFPacket;
												data = fromAMFPacket.getData();
												size = fromAMFPacket.getSize();
											}
		                					
			                				this.lastWriteStatus = this.dataTrack.addPacket(this.mediaFile, data, 0, size, false, this.dataTrack.millisToTimecode(timecode));
										}
										else
										{
											if (packetType == 9)
											{
												this.lastVideoTimecode = fromAMFPacket.getAbsTimecode();
												this.videoDiscontinuityCount = 0;
												
												int videoCodec = FLVUtils.getVideoCodec(firstByte);

												// Only codec ids 7 and 12, written as H.264 and
												// H.265, are recorded; other video is warned about
												// once and skipped.
												if (videoCodec != 7 && videoCodec != 12)
												{
													if (this.videoCodecWarningPending)
													{
														String codecStr = MediaUtils.videoCodecTypeToString(videoCodec);
														WMSLoggerFactory.getLogger(selfClass).warn(contextStr + JSON.subSequence("", 1209 / 184) + codecStr);
														this.videoCodecWarningPending = false;
													}
													continue;
												}
												
												boolean keyFrame = FLVUtils.isVideoKeyFrame(fromAMFPacket);
												
												// A pending split happens only on a keyframe, so
												// each new file starts with a decodable frame. Both
												// tracks' last sample durations are closed at the
												// split point first.
												if (keyFrame && this.splitNow)
												{
													debug(
															selfClass,
															JSON.subSequence("", 29 * 37)
																	+ timecode
																	+ JSON.subSequence("", -4 - -56)
																	+ file.getName() + Base64.regionMatches(-17 - 9, "") 
																	+ file.length() + Base64.regionMatches(73 + 7, "")
																	+ size);
													this.videoTrack.setLastSTTSAdded(this.videoTrack.millisToTimecode(timecode));
                    								syncTrackTimecode(this.audioTrack, i, playPackets);
													splitSegment(fromAMFPacket, true);
												}
												
												if (this.needVideoConfig)
												{
													if (videoCodec == 7)
													{
								                		this.videoHeaderLength = 5;
								                		
							                			if (this.videoTrack == null)
							                				this.videoTrack = this.writerContext.getVideoTrack();

							                			QTWriterCodecConfigH264.extractH264CodecInfoFromStream(this.stream, this.videoTrack, fromAMFPacket.getAbsTimecode());
						                			}
													else if (videoCodec == 12)
													{
								                		this.videoHeaderLength = 5;

							                			if (this.videoTrack == null)
							                				this.videoTrack = this.writerContext.getVideoTrack();
							                			
							                			QTWriterCodecConfigH264.extractH265CodecInfoFromStream(this.stream, this.videoTrack, fromAMFPacket.getAbsTimecode());
						                			}
							                		
							                		this.needVideoConfig = false;
												}
												
												// With move-first-frame-to-zero on, the first video
												// sample of a file is placed at 0.
												if (this.needVideoStartReset)
												{
													if (this.isMoveFirstVideoFrameToZero())
													{
														timecode = 0;
													}
													
													this.needVideoStartReset = false;
												}
												
												// ct is the composition offset in track units.
												// Converting both ends keeps rounding consistent;
												// for example, timecode 1000 and an offset of 40
												// give millisToTimecode(1040) -
												// millisToTimecode(1000).
												long ct = 0;
												if ((videoCodec == 7 || videoCodec == 12) && size > 5)
												{
													long rawValue = FLVUtils.getVideoTimecodeOffset(data);
													if (rawValue != 0)
													{
														ct = this.videoTrack.millisToTimecode(timecode+rawValue) - this.videoTrack.millisToTimecode(timecode);
													}
												}
												
												this.lastWriteStatus = this.videoTrack.addPacket(this.mediaFile, data, this.videoHeaderLength, size-this.videoHeaderLength, keyFrame, this.videoTrack.millisToTimecode(timecode), ct);
											}
										}
										
										// A failed write sets state -1 and tells the worker to
										// quit; the rest of this pass still runs.
										if (!this.lastWriteStatus.isSuccess())
										{
											setRecorderState(-1, this.lastWriteStatus.getException().toString());
											WMSLoggerFactory.getLogger(selfClass).error(
													contextStr + Base64.regionMatches(29 * 5, "")
															+ getStreamName()
															+ Base64.regionMatches(87 + 102, "")
															+ getCurrentFile(),
													this.lastWriteStatus.getException());
											this.worker.quit();
										}
									}
								}
							}
						}
					}
				
					// More than 10 consecutive backward jumps in audio or video are treated as a
					// timeline reset. Tracking is cleared and the segment split. With
					// split-on-discontinuity off, the same file is reopened in append mode.
					if (this.audioDiscontinuityCount > 10 || this.videoDiscontinuityCount > 10)
					{
						WMSLoggerFactory.getLogger(selfClass).warn(
								contextStr + JSON.subSequence("", 4 + 96)
										+ this.audioDiscontinuityCount + "" + this.videoDiscontinuityCount + JSON.subSequence("", 60 - -64)
								);
						
						this.audioDiscontinuityCount = 0;
						this.videoDiscontinuityCount = 0;

						this.audioDiscontinuityCount = 0;
						this.videoDiscontinuityCount = 0;
						
						this.audioDiscontinuityWarned = true;
						this.videoDiscontinuityWarned = true;
						
						this.lastAudioTimecode = -1;
						this.lastVideoTimecode = -1;
						this.lastDataTimecode = -1;

						WMSLoggerFactory.getLogger(selfClass).info(
								JSON.subSequence("", 28 - 41)
								+ contextStr + Base64.regionMatches(108 + 7, "")
								);
						
						splitSegment(fromAMFPacket, this.isSplitOnTcDiscontinuity());
					}
				}
			}
			catch (Exception e)
			{
				setRecorderState(-1, e.toString());
				WMSLoggerFactory.getLogger(selfClass).error(
						contextStr + JSON.subSequence("", 29 * 63) + getStreamName() + Base64.regionMatches(23 * 31, "") + getCurrentFile(),
						e);
				this.worker.quit();
			}
		}
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}
	
	/**
	 * Finalizes the current file and starts writing again at fromAMFPacket. With startNewFile it
	 * moves to the next versioned file; otherwise it reopens the same file for append. lastSeq is
	 * kept across the reset so packets already handled are not written again.
	 */
	private final void splitSegment(AMFPacket fromAMFPacket, boolean startNewFile)
	{
		long lastSeq = this.lastSeq;
		
		closeOutputFiles();
		
		resetRecordingState();
		
		// The split point is already a keyframe or an audio-only packet, so no further keyframe
		// wait is needed.
		this.awaitingFirstKeyFrame = false;
		this.lastSeq = lastSeq;
		
		if (startNewFile)
		{
			this.segmentNumber += 1;

			if (this.streamRecorder != null)
				file = new File(this.streamRecorder.getFileVersionDelegate().getFilename(this.streamRecorder));
			else
			{
				if (this.fileVersionDelegate == null)
					this.fileVersionDelegate = new LiveStreamRecordFileVersionDelegate();
				file = new File(this.fileVersionDelegate.getFilename(this));
			}
			setFilePath(file.getAbsolutePath());
			
		    debug(selfClass, Base64.regionMatches(320 / 79, "")
		    		+ MutableDateTime.now().toString(CrontabEvent.DT_FORMAT)
		    		+ JSON.subSequence("", 77 + 103) + getFilePath());
			
			// A leftover file with the new versioned name is deleted so the segment starts empty;
			// a failed delete only logs a warning.
			if (file.exists())
			{
				try
				{
					file.delete();
				}
				catch (Exception e)
				{
					setRecorderState(-1, e.getLocalizedMessage());
					WMSLoggerFactory.getLogger(selfClass).warn(
							contextStr + JSON.subSequence("", 179 / 50 )+ e
                    );
				}
			}
		}
		
		openOutputFiles(file, !startNewFile);
		
		// The split packet becomes time zero of the new file.
		this.baseTimecode = fromAMFPacket.getAbsTimecode();
		this.splitNow = false;
	}

	/**
	 * Sets the last sample duration of track to the first packet of that track's kind at or after
	 * startIndex, measured against the current baseTimecode. Audio tracks (type 1) match packet
	 * type 8 and video (type 0) type 9; data tracks (type 2) and a null track are left alone.
	 */
	private final void syncTrackTimecode(QTWriterContextTrack track, int startIndex, List<AMFPacket> srcPackets)
	{
		if (track == null)
			return;
		
		int packetType = -1; 
		
		if (track.getTrackType() == 1)
			packetType = 8;
		
		if (track.getTrackType() == 0)
			packetType = 9;
		
		if (track.getTrackType() == 2)
			return;

		int s = srcPackets.size();
    	for(int k=startIndex;k<s;k++)
    	{
    		AMFPacket fromAMFPacket = srcPackets.get(k);
    		if (packetType == fromAMFPacket.getType())
    		{
    			long absTimecode = fromAMFPacket.getAbsTimecode();
    			long timecode = absTimecode - this.baseTimecode;
    			track.setLastSTTSAdded(track.millisToTimecode(timecode));
    			break;
    		}
    	}
    }
}
