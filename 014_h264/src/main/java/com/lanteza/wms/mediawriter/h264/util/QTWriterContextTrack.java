/*
 * Builds one media track for the output file: it queues incoming packets, reports each to the
 * shared context, and fills six sample tables created in the constructor (per-sample offsets,
 * chunk offsets, sample-to-chunk rows, sync samples, sizes and durations). addPacket records table
 * rows only when the context reports success. Each flush that finds queued packets writes them to
 * the output file as one chunk and records the chunk's file position and packet count. A final
 * flush closes the open duration and offset runs and flushes every table. Timestamps are kept in
 * this track's timescale and rescaled to the context's timescale before the context sees them.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.MediaWriterStatus;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfig;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigVideo;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrack
{
	/**
	 * Track kinds; the constructor derives the default sample type from this value.
	 */
	public static final int TRACK_UNKNOWN = -1;
	public static final int TRACK_VIDEO = 0;
	public static final int TRACK_AUDIO = 1;
	public static final int TRACK_DATA = 2;

	/**
	 * Sample codec ids; the constructor sets the default, and setSampleType can override it later.
	 */
	public static final int SAMPLE_UNKNOWN = -1;
	public static final int SAMPLE_H264 = 0;
	public static final int SAMPLE_AAC = 1;
	public static final int SAMPLE_MP3 = 2;
	public static final int SAMPLE_AMF0 = 3;
	public static final int SAMPLE_AMF3 = 4;
	public static final int SAMPLE_SPEEX = 5;
	public static final int SAMPLE_H265 = 6;

	public static final String DATATYPE_AMF0 = "";
	public static final String DATATYPE_AMF3 = "";

	/**
	 * Holds a reference to the caller's array, not a copy, so that array must stay unchanged until
	 * flush writes it.
	 */
	class PacketHolder
	{
		public byte[] buffer = null;
		public int offset = 0;
		public int size = 0;

		public PacketHolder(byte[] buffer, int offset, int size)
		{
			this.buffer = buffer;
			this.offset = offset;
			this.size = size;
		}
	}

	/**
	 * A value of -1 means unset; getWidth and getHeight then fall back to the codec configs.
	 */
	private int width = -1;
	private int height = -1;
	private int trackType = TRACK_UNKNOWN;
	private int sampleType = SAMPLE_H264;
	private QTWriterContext context = null;
	/**
	 * Units per second for this track's timestamps and durations; millisToTimecode and getDuration
	 * depend on it.
	 */
	private long timescale = 90000;

	/**
	 * Chunks written by flush; it is added to appendChunkCount to give 1-based chunk numbers in
	 * the sample-to-chunk table.
	 */
	private long flushedChunkCount = 0;
	private long audESDSBufferSize = 0;
	private long audESDSMaxRate = 0;
	private long audESDSAvgRate = 0;

	private long sampleCount = 0;
	/**
	 * The value -1 means no sample yet; lastDuration stays -1 until two timestamps have been seen.
	 */
	private long lastTimestamp = -1;
	private long durationAccum = 0;
	private long lastDuration = -1;

	/**
	 * Packets queued since the last flush; together they form the next chunk.
	 */
	private List<PacketHolder> packets = new ArrayList<PacketHolder>();

	private QTWriterTmpItem trakAtomTmpItem = null;
	/**
	 * Counts carried over from earlier content; they shift the numbering of new samples and
	 * chunks.
	 */
	private long appendDuration = -1;
	private long appendSampleCount = 0;                                                                                    
	private long appendChunkCount = 0;

	private QTWriterContextTrackCTTS ctts = null;
	private QTWriterContextTrackSTCO stco = null;
	private QTWriterContextTrackSTSC stsc = null;
	private QTWriterContextTrackSTSS stss = null;
	private QTWriterContextTrackSTSZ stsz = null;
	private QTWriterContextTrackSTTS stts = null;

	private List<QTWriterTrackCodecConfig> codecConfigs = new ArrayList<QTWriterTrackCodecConfig>();

	/**
	 * An unrecognised trackType keeps SAMPLE_H264 from the field initialiser.
	 */
	public QTWriterContextTrack(QTWriterContext context, int trackType)
	{
		this.context = context;
		this.trackType = trackType;

		switch (this.trackType)
		{
			case TRACK_VIDEO:
				sampleType = SAMPLE_H264;
				break;
			case TRACK_AUDIO:
				sampleType = SAMPLE_AAC;
				break;
			case TRACK_DATA:
				sampleType = SAMPLE_AMF0;
				break;
		}

		ctts = new QTWriterContextTrackCTTS(this);
		stco = new QTWriterContextTrackSTCO(this);
		stsc = new QTWriterContextTrackSTSC(this);
		stss = new QTWriterContextTrackSTSS(this);
		stsz = new QTWriterContextTrackSTSZ(this);
		stts = new QTWriterContextTrackSTTS(this);
	}

	/**
	 * Sums the items inside each config, so the result can exceed the number of configs.
	 */
	public int getCodecConfigCount()
	{
		int n = 0;
		for (QTWriterTrackCodecConfig codecConfig : codecConfigs)
			n += codecConfig.getItemCount();
		return n;
	}

	/**
	 * Copies the list so callers cannot alter it, but the config objects themselves are shared.
	 */
	public List<QTWriterTrackCodecConfig> getCodecConfigs()
	{
		List<QTWriterTrackCodecConfig> list = new ArrayList<QTWriterTrackCodecConfig>();
		list.addAll(codecConfigs);
		return list;
	}

	public void setCodecConfigs(List<QTWriterTrackCodecConfig> list)
	{
		this.codecConfigs = list;
	}

	public void addCodecConfig(QTWriterTrackCodecConfig codecConfig)
	{
		addCodecConfig(codecConfig, true);
	}

	/**
	 * Only the last config is compared, so A, A, B keeps A, B, while A, B, A keeps all three.
	 */
	public void addCodecConfig(QTWriterTrackCodecConfig codecConfig, boolean checkForDup)
	{
		boolean doAdd = true;
		int clen = codecConfigs.size() - 1;
		if (clen >= 0)
			if (checkForDup && codecConfigs.get(clen).equals(codecConfig))
			{
				doAdd = false;
			}
		if (doAdd)
			codecConfigs.add(codecConfig);
	}

	public QTWriterContextTrackCTTS getCTTS()
	{
		return ctts;
	}

	public QTWriterContextTrackSTCO getSTCO()
	{
		return stco;
	}

	public QTWriterContextTrackSTSC getSTSC()
	{
		return stsc;
	}

	public QTWriterContextTrackSTSS getSTSS()
	{
		return stss;
	}

	public QTWriterContextTrackSTSZ getSTSZ()
	{
		return stsz;
	}

	public QTWriterContextTrackSTTS getSTTS()
	{
		return stts;
	}

	public boolean isVideo()
	{
		return trackType == TRACK_VIDEO;
	}

	public boolean isAudio()
	{
		return trackType == TRACK_AUDIO;
	}

	public boolean isData()
	{
		return trackType == TRACK_DATA;
	}

	public int getTrackType()
	{
		return trackType;
	}

	public void setTrackType(int trackType)
	{
		this.trackType = trackType;
	}

	public QTWriterContext getContext()
	{
		return context;
	}

	public void setContext(QTWriterContext context)
	{
		this.context = context;
	}

	/**
	 * Builds a two-item AMF list, a string item followed by an object holding the frame rate, and
	 * serialises it. On any exception it logs the output path and returns null.
	 */
	public byte[] getOnTimeCoordInfoPacket(double videoFrameRate)
	{
		byte[] onTimeDataPacket = null;
		try
		{
			AMFDataObj coordInfo = new AMFDataObj();
			coordInfo.put(JSON.subSequence("", 49 * 17), new AMFDataItem(videoFrameRate));

			AMFDataList coordOnTime = new AMFDataList();
			coordOnTime.add(new AMFDataItem(Base64.regionMatches(-53 - 16, "")));
			coordOnTime.add(coordInfo);

			onTimeDataPacket = coordOnTime.serialize(0);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.regionMatches(121 + 94, "") + context.getOutPath() + JSON.subSequence("", 39 - 5), e);
		}
		return onTimeDataPacket;
	}
	
	public MediaWriterStatus addPacket(RandomAccessFile raf, byte[] buffer, int offset, int size, boolean syncSample, long timestamp)
	{
		return addPacket(raf, buffer, offset, size, syncSample, timestamp, 0);
	}
	
	/**
	 * The context is told about the packet first, and table rows are added only when it succeeds.
	 * Sync sample numbers are 1-based and count appended samples: with appendSampleCount 10 and no
	 * samples yet, the first sync sample is 11.
	 */
	public MediaWriterStatus addPacket(RandomAccessFile raf, byte[] buffer, int offset, int size, boolean syncSample, long timestamp, long videoPts)
	{
		MediaWriterStatus writeStatus = new MediaWriterStatus();

		packets.add(new PacketHolder(buffer, offset, size));
		
		// Rescales into the context's units, multiplying before dividing to keep precision: 3000
		// at 90000 per second becomes 3000 * 1000 / 90000 = 33 when the context uses 1000.
		long adjTimestamp = (timestamp * context.getTimescale() / timescale);

		writeStatus = context.addPacket(raf, size, adjTimestamp);
		if (writeStatus.isSuccess())
		{
			if (syncSample)
				this.stss.addSyncSample(appendSampleCount + sampleCount + 1);
			this.stsz.addSize(size);
			this.ctts.addOffset(videoPts);

			// A sample's duration is known only when the next one arrives, so each call stores the
			// gap before it. The last sample's duration comes from the final flush.
			if (lastTimestamp != -1)
			{
				this.lastDuration = (timestamp - lastTimestamp);
				this.stts.addDuration(this.lastDuration);
			}

			lastTimestamp = timestamp;

			// Holds the last timestamp rather than a sum: for timestamps 0, 3000 and 6000 it is
			// 6000, and the final flush adds the last gap to reach 9000.
			this.durationAccum = lastTimestamp;

			sampleCount++;

		}
		return writeStatus;
	}

	public MediaWriterStatus flush(RandomAccessFile raf, boolean finalFlush)
	{
		MediaWriterStatus writeStatus = new MediaWriterStatus();

		if (packets.size() > 0)
		{
			long fpos = 0;
			try
			{
				// The chunk offset is where the packets are about to be written; if reading it
				// fails, the failure goes into the status and fpos stays 0.
				fpos = raf.getFilePointer();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(JSON.subSequence("", 29 * 9) + context.getOutPath() + JSON.subSequence("", -23 - 46), e);
				writeStatus.setException(e);
				writeStatus.setSuccess(false);
			}

			this.stco.addOffset(fpos);
			// Arguments are the 1-based chunk number after appended and flushed chunks, the queued
			// packet count and the number of configs. For example, 2 earlier chunks, 5 packets and
			// 1 config give the row (3, 5, 1).
			this.stsc.addChunk(appendChunkCount + flushedChunkCount + 1, packets.size(), codecConfigs.size());

			for (PacketHolder packet : packets)
			{
				try
				{
					raf.write(packet.buffer, packet.offset, packet.size);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterContextTrack.class).error(Base64.regionMatches(204 / 34, "") + context.getOutPath() + JSON.subSequence("", 23 * 39), e);
					writeStatus.setSuccess(false);
					writeStatus.setException(e);
					// Stops at the first write error; the chunk is still counted and the queue is
					// still cleared.
					break;
				}
			}

			flushedChunkCount++;
			packets.clear();

		}

		if (finalFlush)
		{
			// Repeats the last gap as the final sample's duration; with fewer than two samples, 0
			// is recorded.
			if (lastDuration != -1)
			{
				this.stts.addDuration(lastDuration);
				durationAccum += lastDuration;
			}                                                                                                                            
			else
			{
				this.stts.addDuration(0);
			}
			
			// Each table writes its pending run or rows; flush is a no-op for tables that do not
			// override it.
			ctts.flush();
			stco.flush();
			stsc.flush();
			stss.flush();
			stsz.flush();
			stts.flush();
		}

		return writeStatus;
	}

	public long getDuration()
	{
		// Converts the context's append duration into track units, then adds this track's own
		// time. With append 2000 at 1000 per second and track timescale 90000, that is 180000 plus
		// durationAccum.
		return (context.getAppendDuration() * timescale / context.getTimescale()) + durationAccum;
	}

	public long getDuration(long timescale)
	{
		// For example, 180000 track units at 90000 per second become 2000 at a timescale of 1000.
		return (getDuration() * timescale) / this.timescale;
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long millisToTimecode(long duration)
	{
		// For example, 40 ms at 90000 per second gives 3600.
		return (duration * timescale) / 1000;
	}

	public long getTotalSampleCount()
	{
		return appendSampleCount + sampleCount;
	}

	public long getSampleCount()
	{
		return sampleCount;
	}

	public int getSampleType()
	{
		return sampleType;
	}

	public void setSampleType(int sampleType)
	{
		this.sampleType = sampleType;
	}

	public long getAudESDSBufferSize()
	{
		return audESDSBufferSize;
	}

	public void setAudESDSBufferSize(long audESDSBufferSize)
	{
		this.audESDSBufferSize = audESDSBufferSize;
	}

	public long getAudESDSMaxRate()
	{
		return audESDSMaxRate;
	}

	public void setAudESDSMaxRate(long audESDSMaxRate)
	{
		this.audESDSMaxRate = audESDSMaxRate;
	}

	public long getAudESDSAvgRate()
	{
		return audESDSAvgRate;
	}

	public void setAudESDSAvgRate(long audESDSAvgRate)
	{
		this.audESDSAvgRate = audESDSAvgRate;
	}
	
	public void setWidth(int width)
	{
		this.width = width;
	}
	
	public void setHeight(int height)
	{
		this.height = height;
	}
	
	/**
	 * An explicit width wins. Otherwise the first video config with a non-negative width supplies
	 * it, and 0 is returned when there is none.
	 */
	public int getWidth()
	{
		int w = 0;
		
		if (this.width >= 0)
			return this.width;
		
		for (QTWriterTrackCodecConfig codecConfig : codecConfigs)
		{
			if (codecConfig instanceof QTWriterTrackCodecConfigVideo)
			{
				if (((QTWriterTrackCodecConfigVideo)codecConfig).getVideoWidth() >= 0)
				{
					w = ((QTWriterTrackCodecConfigVideo)codecConfig).getVideoWidth();
					break;
				}
			}				
		}
		
		return w;
	}

	/**
	 * Follows the same rule as getWidth: an explicit height, else the first video config's
	 * non-negative height, else 0.
	 */
	public int getHeight()
	{
		int h = 0;

		if (this.height >= 0)
			return this.height;
		
		for (QTWriterTrackCodecConfig codecConfig : codecConfigs)
		{
			if (codecConfig instanceof QTWriterTrackCodecConfigVideo)
			{
				if (((QTWriterTrackCodecConfigVideo)codecConfig).getVideoHeight() >= 0)
				{
					h = ((QTWriterTrackCodecConfigVideo)codecConfig).getVideoHeight();
					break;
				}
			}				
		}
		
		return h;
	}

	public QTWriterTmpItem getTrakAtomTmpItem()
	{
		return trakAtomTmpItem;
	}

	public void setTrakAtomTmpItem(QTWriterTmpItem tmpItem)
	{
		this.trakAtomTmpItem = tmpItem;
	}

	public long getAppendDuration()
	{
		return this.appendDuration;
	}

	public void setAppendDuration(long duration)
	{
		this.appendDuration = duration;
	}

	public long getAppendSampleCount()
	{
		return this.appendSampleCount;
	}

	public void setAppendSampleCount(long appendSampleCount)
	{
		this.appendSampleCount = appendSampleCount;
	}

	public long getAppendChunkCount()
	{
		return this.appendChunkCount;
	}

	public void setAppendChunkCount(long appendChunkCount)
	{
		this.appendChunkCount = appendChunkCount;
	}

	/**
	 * Sets the pending last duration to the gap from the last stored timestamp. It is ignored when
	 * the argument is 0 or below, or when no packet has been added: after a timestamp of 6000,
	 * passing 9000 gives 3000.
	 */
	public void setLastSTTSAdded(long lastTimestamp)
	{
		if (lastTimestamp > 0 && this.lastTimestamp != -1)
			lastDuration = lastTimestamp - this.lastTimestamp;
	}

}
