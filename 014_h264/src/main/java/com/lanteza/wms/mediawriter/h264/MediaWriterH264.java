/*
 * Records a live stream into an MP4-style file, one batch of audio, video and data buffers at a
 * time. writePackets hands each batch to writePacketsInternal and then empties the lists. On a
 * call with append set, writePacketsInternal prepares the output file: it reuses the existing file
 * when it can load it for appending, and otherwise versions or deletes it. Each media kind's track
 * is configured from the first batch that carries it. Packets are then interleaved and added to
 * their tracks with timecodes measured from the first written packet. A call with isRecording
 * flushes the temp file, writes the moov atom and notifies the application instance once per
 * append session.
 */
package com.lanteza.wms.mediawriter.h264;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MediaUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigAAC;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigH264;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigMP3;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterCodecConfigSpeex;
import com.lanteza.wms.mediawriter.h264.codecconfig.QTWriterTrackCodecConfigData;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContext;
import com.lanteza.wms.mediawriter.h264.util.QTWriterContextTrack;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriter;
import com.lanteza.wms.stream.MediaWriterItem;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaWriterH264 implements IMediaWriter
{
	/**
	 * Defaults for recordOnMetaData and recordData; the first write may replace them from the
	 * stream properties, and the setters may change them later.
	 */
	public static final boolean DEFAULT_RECORDONMETADATA = false;
	public static final boolean DEFAULT_RECORDDATA = true;
	
	private IMediaStream stream = null;
	private MediaWriterItem mediaWriterItem = null;
    /**
     * Filled by putMetaData; a second put under the same name replaces the earlier value.
     */
    private Map extraMetadata = new HashMap();
	/**
	 * When true, an existing output file that is not appended to is renamed through
	 * FileUtils.versionFile instead of deleted.
	 */
	private boolean versionFile = false;
	/**
	 * Each need flag is cleared only once that kind has been configured; until then every batch
	 * carrying that kind is probed again.
	 */
	private boolean needAudioConfig = true;
	private boolean needVideoConfig = true; 
	private boolean needDataConfig = true;
	/**
	 * The first audio and first video packets are forced to timecode 0, and the first data packet
	 * is preceded by the track's time-coordination packet.
	 */
	private boolean firstAudioPacket = true;
	private boolean firstVideoPacket = true;
	private boolean firstDataPacket = true;
	
	/**
	 * Codec ids read from the first byte of the first packet of each kind; -1 until seen.
	 */
	private int audioCodecType = -1;
	private int videoCodecType = -1;
	/**
	 * Number of leading bytes stripped from every packet before its payload is stored: 1 by
	 * default, 2 for AAC audio and 5 for H.264/H.265 video.
	 */
	private int videoHeaderLength = 1;
	private int audioHeaderLength = 1;
	private int unusedCount = 1;
	
	/**
	 * Shared with QTWriterUtils and the tracks; holds the output path, the temp output, the tracks
	 * and the duration of a loaded file.
	 */
	private QTWriterContext context = new QTWriterContext();
	private QTWriterContextTrack audioTrack = null;
	private QTWriterContextTrack videoTrack = null;
	private QTWriterContextTrack dataTrack = null;
	/**
	 * Passed to FLVUtils.interleavePackets on every call, so ordering state carries over from one
	 * batch to the next.
	 */
	private long[] interleaveState = new long[3];
	
	/**
	 * Each unknown-codec warning is logged at most once per writer.
	 */
	private boolean warnUnknownAudio = true;
	private boolean warnUnknownVideo = true;
	
	/**
	 * With waitForVideoKeyFrame set, video is dropped until the first key frame; skipAudio, set on
	 * append calls whose batch holds more than two video packets, drops audio until that key frame
	 * clears it.
	 */
	private boolean waitForVideoKeyFrame = false;
	private boolean skipAudio = false;
	private boolean keyFrameSeen = false;
	/**
	 * Absolute timecode of the first written packet, subtracted from every later one; for example,
	 * with a first packet at 5000 a packet at 5040 is written at 40.
	 */
	private long startTimecode = 0;
	private boolean startTimeSet = false;
	private double unusedRatio = 0;
	/**
	 * Largest relative timecode written so far, in milliseconds.
	 */
	private long duration = 0;
	private boolean debugLogging = false;

	/**
	 * Length of the file loaded for append; added to cue point timecodes so new cues land after
	 * the old content, for example a cue at 1500 after 60000 ms becomes 61500.
	 */
	private long appendDurationMillis = 0;

	private boolean recordData = DEFAULT_RECORDDATA;
	private boolean recordOnMetaData = DEFAULT_RECORDONMETADATA;
	
	/**
	 * Set again on each append call and cleared after notifying, so completion is reported once
	 * per session.
	 */
	protected boolean notifyWriteComplete = true;
	/**
	 * True until the stream properties have been read; the first write reads them and clears it.
	 */
	private boolean propertiesLoaded = true;
	
	public MediaWriterH264()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 67 - 41));
	}

	public void setMediaWriterItem(MediaWriterItem mediaWriterItem)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 57 * 53) + clientId() + Base64.regionMatches(593 / 129, "") + mediaWriterItem);
		this.mediaWriterItem = mediaWriterItem;
	}

	public void setParent(IMediaStream stream)
	{
		this.stream = stream;
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 49 + 18) + clientId() + Base64.regionMatches(44 + 83, "") + stream);
	}
	 
	/**
	 * Delegates, then empties every list it was given so no batch is written twice; only
	 * extraPackets may be null.
	 */
	public void writePackets(List audioPackets, List videoPackets, List dataPackets, List audioTimecode, List videoTimecode, List dataTimecode, List extraPackets, boolean append, boolean isRecording)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(13 * 35, "") + clientId() + JSON.subSequence("", 1079 / 211) + append + JSON.subSequence("", 76 + 93) + append);
		
		writePacketsInternal(audioPackets, videoPackets, dataPackets, audioTimecode, videoTimecode, dataTimecode, extraPackets, append, isRecording);

		audioPackets.clear();
		videoPackets.clear();
		dataPackets.clear();
		audioTimecode.clear();
		videoTimecode.clear();
		dataTimecode.clear();
        
        if (extraPackets != null)
        	extraPackets.clear();
	}
	
    /**
     * Returns the stream client's id as text, or a fixed default when there is no stream or
     * client; used only in log lines.
     */
    final private String clientId()
    {
		String clientId = JSON.subSequence("", 60 + 102);
		
		if (stream != null)
		{
			IClient client = stream.getClient();
			if (client != null)
				clientId = client.getClientId() + "";
		}
		
		return clientId;
    }

    @SuppressWarnings("deprecation")
	public void writePacketsInternal(List<ByteBuffer>audioPackets, List<ByteBuffer> videoPackets, List<ByteBuffer> dataPackets, List<Long> audioTimecode, List<Long> videoTimecode, List<Long> dataTimecode, List extraPackets, boolean append, boolean isRecording)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 29 - 27) + clientId() + Base64.regionMatches(45 * 47, "") + append + Base64.regionMatches(7 * 23, "") + append + JSON.subSequence("", 544 / 96) + stream.isAppend());

		WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.subSequence("", -62 - 57)+append+Base64.regionMatches(563 / 179, "")+isRecording+JSON.subSequence("", -44 - -8)+audioPackets.size()+Base64.regionMatches(57 * 11, "")+videoPackets.size()+JSON.subSequence("", 58 + 91)+dataPackets.size());
		
		File streamFile = stream.getStreamFileForWrite();
		// Temp file beside the output, registered with the context as its temp output.
		File tmpFile = new File(streamFile.getAbsolutePath()+JSON.subSequence("", 5 * 11));
		// Stays false unless an append call finds the output file and loads it successfully.
		boolean isAppend = false;
		
		// stream properties are read once, on the first write
		if (propertiesLoaded)
		{
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();
				recordData = props.getPropertyBoolean(JSON.subSequence("", 17 * 55), recordData);
				recordOnMetaData = props.getPropertyBoolean(Base64.regionMatches(47 - 45, ""), recordOnMetaData);
			}
			propertiesLoaded = false;
		}	
		
		// Only calls with append set prepare the output file; other calls keep adding to the file
		// as it stands.
		if (append)
		{
			WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.regionMatches(628 / 98, "")+streamFile.getAbsolutePath()+Base64.regionMatches(5 * 31, "")+tmpFile.getAbsolutePath());
			
			// Local copy, so a failed load can force versioning for this call without changing the
			// field.
			boolean versionFile = this.versionFile;
			isAppend = stream.isAppend();
			notifyWriteComplete = true;
			
			context.setOutPath(streamFile.getAbsolutePath());
			
	        // A leftover temp file is removed so its bytes are not seeked past and kept.
	        if (tmpFile.exists())
	        {
			 	if (debugLogging)
					WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 27 + 84) + clientId() + JSON.subSequence("", -51 - -38));
		
	        	try{tmpFile.delete();}catch(Exception e){}
	        }
			
	        if (streamFile.exists())
	        {
	        	if (isAppend)
	        	{
					RandomAccessFile raf = null;
					RandomAccessFile tmpRaf = null;
		        	try{raf = new WowzaRandomAccessFile(streamFile, JSON.subSequence("", 57 - -4));}catch(Exception e){}
		        	
					if (raf != null)
					{
			        	try{tmpRaf = new WowzaRandomAccessFile(tmpFile, JSON.subSequence("", 95 + 80));}catch(Exception e){}
			        	
				        if (tmpRaf != null)
				        {
				        	// If the existing file cannot be loaded, a fresh file is started and
				        	// the old one is versioned rather than deleted, so its recording is
				        	// kept.
				        	if (!QTWriterUtils.loadForAppend(raf, tmpRaf, context))
				        	{			        		
				        		isAppend = false;
				        		versionFile = true;				        		
				        	}
				        	// Taken after the load attempt whether or not it succeeded.
				        	appendDurationMillis = context.getAppendDurationMillis();
					  	}

				        try{tmpRaf.close();}catch(Exception e){} tmpRaf=null;
				        try{raf.close();}catch(Exception e){} raf=null;
				        
					}
	        	}
                
				// An existing file that is not appended to is moved aside or deleted, so the new
				// header starts an empty file.
				if (!isAppend)
				{
					if (versionFile)
						FileUtils.versionFile(streamFile);
					else
					{
	                	try{streamFile.delete();}catch(Exception e){}
					}
				}
	        }
	        else
	        	isAppend = false;
		}

		if (needAudioConfig)
		{
			if (audioPackets.size() > 0)
			{
				// check for AAC config packet
				AMFPacket aacPacketAMF = null;
				// Finds the first AAC sequence header in the batch (codec 10, second byte 0) and
				// wraps it as an audio AMFPacket at timecode 0 for the AAC config extractor.
				for (int i = 0, size = audioPackets.size(); i < size; i++)
				{
					ByteBuffer buf = audioPackets.get(i);
					if (buf.limit() < 2)
						continue;
					byte firstByte = buf.get(0);
					int secondByte = buf.get(1);

					if (FLVUtils.getAudioCodec(firstByte) == 10 && secondByte == 0)	// AAC
					{
						aacPacketAMF = new AMFPacket();
						aacPacketAMF.setType(8);	// audio
						aacPacketAMF.setTimecode(0);
						aacPacketAMF.setAbsTimecode(0);
						aacPacketAMF.setDataBuffer(buf);
						break;
					}
				}
				// The codec is judged from the batch's first packet, not from the header found
				// above.
				long timecode = audioTimecode.get(0);
				ByteBuffer buffer = audioPackets.get(0);
				if (buffer.limit() > 0)
				{
					byte b = buffer.get(0);
					// The codec id is the upper four bits; for a first byte 0xAF, (b>>4)&0x0f
					// gives 10, AAC.
					audioCodecType = (b>>4)&0x0f;
					
					String audioCodecTypeStr = MediaUtils.audioCodecTypeToString(audioCodecType);
					WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(Base64.regionMatches(-18 - 46, "")+timecode+JSON.subSequence("", -16 - 46)+Integer.toHexString(audioCodecType)+JSON.subSequence("", 31 * 53)+audioCodecTypeStr+JSON.subSequence("", 206 / 35)+audioHeaderLength);

					if (audioCodecType == 10)	// AAC
					{
						// AAC packets carry a codec byte and a packet-type byte, so two are
						// stripped.
						audioHeaderLength = 2;
						if (audioTrack == null)
							audioTrack = context.getAudioTrack();

						// grab codec info out of the framework pipe
						QTWriterCodecConfigAAC.extractAACCodecInfoFromStream(stream, audioTrack, timecode, aacPacketAMF);
					}
					else if (audioCodecType == 2)	// MP3
					{
						byte[] packet = audioPackets.get(0).array();
						if (audioTrack == null)
							audioTrack = context.getAudioTrack();
						// grab the track info out of the packet
						QTWriterCodecConfigMP3.extractMP3CodecInfoFromPacket(packet, audioTrack);
					}
					else if (audioCodecType == 11)	// Speex
					{
						byte[] packet = audioPackets.get(0).array();
						if (audioTrack == null)
							audioTrack = context.getAudioTrack();
						// grab the track info out of the packet
						QTWriterCodecConfigSpeex.extractSpeexCodecInfoFromPacket(packet, audioTrack);
					}
					else
					{
						if (warnUnknownAudio)
						{
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.regionMatches(79 + 115, "")+audioCodecTypeStr);
							warnUnknownAudio = false;
						}
					}
					// Cleared even for an unknown codec; audioTrack then stays null and the write
					// loop drops those packets by codec.
					needAudioConfig = false;
				}
			}
		}
	
		if (needVideoConfig)
		{
			if (videoPackets.size() > 0)
			{
				// check for H.264/H.265 config packet
				AMFPacket avcPacketAMF = null;
				// Same search for video: codec 7 or 12 with second byte 0 marks the decoder
				// configuration packet.
				for (int i = 0, size = videoPackets.size(); i < size; i++)
				{
					ByteBuffer buf = videoPackets.get(i);
					if (buf.limit() < 2)
						continue;
					byte firstByte = buf.get(0);
					byte secondByte = buf.get(1);
					int videoCodec = FLVUtils.getVideoCodec(firstByte);

					if ((videoCodec == 7 || videoCodec == 12) && secondByte == 0)	// H.264 or H.265
					{
						avcPacketAMF = new AMFPacket();
						avcPacketAMF.setType(9);	// video
						avcPacketAMF.setTimecode(0);
						avcPacketAMF.setAbsTimecode(0);
						avcPacketAMF.setDataBuffer(buf);
						break;
					}
				}
				long timecode = videoTimecode.get(0);
				ByteBuffer buffer = videoPackets.get(0);
				if (buffer.limit() > 0)
				{
					byte b = buffer.get(0);
					// The codec id is the lower four bits; 0x17 gives 7, H.264, with frame type 1
					// in the upper bits.
					videoCodecType = b&0x0f;
					String videoCodecTypeStr = MediaUtils.videoCodecTypeToString(videoCodecType);
					WMSLoggerFactory.getLogger(MediaWriterH264.class).debug(JSON.subSequence("", 59 * 13)+timecode+Base64.regionMatches(508 / 79, "")+Integer.toHexString(videoCodecType)+JSON.subSequence("", 78 + 80)+videoCodecTypeStr+Base64.regionMatches(2 - 61, "")+videoHeaderLength);

					if (videoCodecType == 7)	// H.264
					{
						// H.264 and H.265 packets carry a codec byte, a packet-type byte and a
						// three-byte composition time offset, so five are stripped.
						videoHeaderLength = 5;
						if (videoTrack == null)
							videoTrack = context.getVideoTrack();

						// grab codec info out of the framework pipe
						QTWriterCodecConfigH264.extractH264CodecInfoFromStream(stream, videoTrack, timecode, avcPacketAMF);
					}
					else if (videoCodecType == 12)	// H.265
					{
						videoHeaderLength = 5;
						if (videoTrack == null)
							videoTrack = context.getVideoTrack();

						// grab codec info out of the framework pipe
						QTWriterCodecConfigH264.extractH265CodecInfoFromStream(stream, videoTrack, timecode, avcPacketAMF);
					}
					else
					{
						if (warnUnknownVideo)
						{
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.subSequence("", 45 * 45)+videoCodecTypeStr);
							warnUnknownVideo = false;
						}
					}
					needVideoConfig = false;
				}
			}
		}
		
	    // The data track is set up once, from the first batch with data, with a 1000 tick per
	    // second timescale so its ticks are milliseconds; the flag stays set if the context has no
	    // data track.
	    if (needDataConfig)
	    {
	        if (dataPackets.size() > 0)
	        {
	            if (dataTrack == null)
	                dataTrack = context.getDataTrack();
	            if (dataTrack != null)
	            {
	                QTWriterTrackCodecConfigData codecConfig = new QTWriterTrackCodecConfigData();
	                codecConfig.addDataType(JSON.subSequence("", 197 / 65));
	                codecConfig.addDataType(Base64.regionMatches(79 + 40, ""));
	                dataTrack.addCodecConfig(codecConfig, true);
	                dataTrack.setSampleType(3);
	                dataTrack.setTimescale(1000);
	                needDataConfig = false;
	            }
	        }
	    }

		// Decided afresh on each append call from this batch's video count.
		if (append && waitForVideoKeyFrame)
		{
			skipAudio = (videoPackets.size() > 2);
		}
		
		RandomAccessFile raf = null;
		RandomAccessFile tmpRaf = null;
		try
		{
			raf = new WowzaRandomAccessFile(streamFile, JSON.subSequence("", 12 - -39));
			// Both files are opened at their end, so new bytes follow whatever the file already
			// holds.
			raf.seek(raf.length());
			
			tmpRaf = new WowzaRandomAccessFile(tmpFile, Base64.regionMatches(30 + 100, ""));
			tmpRaf.seek(tmpRaf.length());
			context.setTmpOut(tmpRaf);
			
			// The file header is written only when an append call starts a fresh file.
			if (append && !isAppend)
				QTWriterUtils.writeNewFileHeader(raf, context);
	
			// Merges all lists into one list of AMFPackets, which the loop writes in list order.
			List orderedPackets = FLVUtils.interleavePackets(audioPackets, videoPackets, dataPackets, audioTimecode, videoTimecode, dataTimecode, extraPackets, interleaveState);
	
			for (int i = 0, size = orderedPackets.size(); i < size; i++)
			{
				Object o = orderedPackets.get(i);
				AMFPacket amfPacket = (AMFPacket)o;
				
				// Timecodes before the start time are clamped to 0.
				long timecode = amfPacket.getAbsTimecode() - startTimecode;
				if (timecode < 0)
					timecode = 0;
				
				int type = amfPacket.getType();
				
				// Data and invoke packets are written only if recordData is set, and onMetaData
				// packets only if recordOnMetaData is also set.
				if (type == 18 || type == 15)	// data or invoke
				{
					if (!recordData)
						continue;
					
					if (!recordOnMetaData && FLVUtils.isOnMetadataPacket(amfPacket))
						continue;
				}
				
				byte[] packet = amfPacket.getData();
				int packetSize = amfPacket.getSize();
				if (packetSize <= 0)
					continue;

				int firstByte = amfPacket.getFirstByte();

				if (type == 18 || type == 15)	// data or invoke
				{
					// Whichever kind is written first fixes the start time for all tracks.
					if (!startTimeSet)
					{
						startTimecode = timecode;
						timecode = 0;
						startTimeSet = true;
					}
					if (firstDataPacket)
					{
		                byte[] onTimeCoordInfo = dataTrack.getOnTimeCoordInfoPacket(0.0);
		                if (onTimeCoordInfo != null)
		                    dataTrack.addPacket(raf, onTimeCoordInfo, 0, onTimeCoordInfo.length, false, dataTrack.millisToTimecode(0));
						firstDataPacket = false;
					}
	                
	                // When the packet is a cue point, its timecode is rewritten to include the
	                // loaded file's length and the rewritten packet is stored instead.
	                AMFPacket appendAmfPacket = FLVUtils.updateOnCuePointTimecode(amfPacket, timecode + appendDurationMillis);
	                if (appendAmfPacket != null)
	                {
	                	amfPacket = appendAmfPacket;
	                    packet = appendAmfPacket.getData();
	                    packetSize = appendAmfPacket.getSize();
	                }
					
					dataTrack.addPacket(raf, packet, 0, packetSize, false, dataTrack.millisToTimecode(timecode));
					
					if (timecode > duration)
						duration = timecode;
				}
				else if (type == 8)	// audio
				{
					int audioCodecTag = FLVUtils.getAudioCodec(firstByte);
					// Only AAC, MP3 and Speex audio is written; any other codec is skipped.
					if (audioCodecTag != 10 && audioCodecTag != 2 && audioCodecTag != 11)	// AAC, MP3, Speex
					{
						if (warnUnknownAudio)
						{
							String audioCodecTypeStr = MediaUtils.audioCodecTypeToString(audioCodecTag);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(JSON.subSequence("", 11 * 59)+audioCodecTypeStr);
							warnUnknownAudio = false;
						}
						continue;
					}
					
					// filter aac config packets
					if (packetSize >= 2)
					{
						int secondByte = amfPacket.getSecondByte();
						// AAC packets other than raw frames (second byte 1) are dropped; sequence
						// headers were consumed during configuration.
						if (audioCodecTag == 10 && secondByte != 1)
							continue;
					}
					
					if (skipAudio)
						continue;
					
					if (!startTimeSet)
					{
						startTimecode = timecode;
						timecode = 0;
						startTimeSet = true;
					}
					if (firstAudioPacket)
					{
						timecode = 0;
						firstAudioPacket = false;
					}
					
					// Stores the payload after the header bytes; audio samples are never flagged
					// as key frames.
					audioTrack.addPacket(raf, packet, audioHeaderLength, packetSize-audioHeaderLength, false, audioTrack.millisToTimecode(timecode));
					if (timecode > duration)
						duration = timecode;
				}
				else if (type == 9)	// video
				{
					int videoCodecTag = FLVUtils.getVideoCodec(firstByte);
					if (videoCodecTag != 7 && videoCodecTag != 12)	// H.264, H.265
					{
						if (warnUnknownVideo)
						{
							String videoCodecTypeStr = MediaUtils.videoCodecTypeToString(videoCodecTag);
							WMSLoggerFactory.getLogger(MediaWriterH264.class).warn(Base64.regionMatches(59 + 42, "")+videoCodecTypeStr);
							warnUnknownVideo = false;
						}
						continue;
					}

					if (packetSize >= 2)
					{
						int secondByte = amfPacket.getSecondByte();
						// Drops two-byte video packets whose first byte holds all bits of 80 and
						// whose second byte is 0 or 1, and codec configuration packets, so neither
						// is stored as a frame.
						if (packetSize == 2 && (firstByte&80) == 80 && (secondByte == 0 || secondByte == 1))
							continue;
						if (FLVUtils.isVideoCodecConfig(firstByte, secondByte))
							continue;
					}
	
					// Frame type 1 marks a key frame, which becomes the sample's sync flag.
					boolean keyFrame = FLVUtils.getFrameType(firstByte) == 1;	// key frame
					if (waitForVideoKeyFrame && !keyFrameSeen)
					{
						if (keyFrame)
						{
							keyFrameSeen = true;
							skipAudio = false;
						}
						else
						{
							continue;
						}
					}
					
					if (!startTimeSet)
					{
						startTimecode = timecode;
						timecode = 0;
						startTimeSet = true;
					}
	
					if (firstVideoPacket)
					{
						timecode = 0;
						firstVideoPacket = false;
					}
					
					long ctsMillis = 0;
					// The composition offset is converted to track ticks as a difference of two
					// conversions, so it lines up with the sample's converted decode time; for
					// timecode 1000 and offset 40 it is millisToTimecode(1040) minus
					// millisToTimecode(1000).
					if ((videoCodecTag == 7 || videoCodecTag == 12) && packetSize > 5)
					{
						ctsMillis = FLVUtils.getVideoTimecodeOffset(packet);
						if (ctsMillis != 0)
						{
							ctsMillis = videoTrack.millisToTimecode(timecode+ctsMillis) - videoTrack.millisToTimecode(timecode);
						}
					}
					videoTrack.addPacket(raf, packet, videoHeaderLength, packetSize-videoHeaderLength, keyFrame, videoTrack.millisToTimecode(timecode), ctsMillis);
					if (timecode > duration)
						duration = timecode;
				}	
			}
			
			// With isRecording, temp data is flushed into the output and the moov atom written
			// after it.
			if (isRecording)
			{
				QTWriterUtils.flush(raf, tmpRaf, context);
				QTWriterUtils.writeMOOVAtom(raf, context);
			}
		}
		catch(Exception e)
		{
			// Errors are only logged; both files are still closed below.
			WMSLoggerFactory.getLogger(MediaWriterH264.class).error(Base64.regionMatches(400 / 59, "")+streamFile.getPath()+"", e);
		}

		if (raf != null)
		{
			try{raf.close();}catch(Exception e){} raf=null;
		}
		if (tmpRaf != null)
		{
			try{tmpRaf.close();}catch(Exception e){} tmpRaf=null;
		}

		// After the closing write, the temp file is removed and the application instance notified,
		// at most once per append session.
		if (isRecording)
		{
			try
			{
				if (tmpFile.exists())
					tmpFile.delete();
			}
			catch(Exception e){}

			if (stream != null && notifyWriteComplete)
			{
				stream.getStreams().getAppInstance().notifyMediaWriterOnWriteComplete(stream, streamFile);
				notifyWriteComplete = false;
			}
		}
	}

	public Map getExtraMetadata() {
		return extraMetadata;
	}

	public void setExtraMetadata(Map extraMetadata) {
		this.extraMetadata = extraMetadata;
	}
    
	public boolean isVersionFile()
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(221 / 47, "") + clientId() + "");
		return versionFile;
	}
	public void setVersionFile(boolean versionFile)
	{
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 220 / 48) + clientId() + JSON.subSequence("", 26 + 78) + versionFile);
		this.versionFile = versionFile;
	}

	/**
	 * Stores the value under name in extraMetadata, replacing any earlier value.
	 */
	public void putMetaData(String name, AMFData value)
	{
		extraMetadata.put(name, value);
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
	 * Relative to the start time and not including the loaded file's length.
	 */
	public long getDuration()
	{
		return duration;
	}

	public boolean isRecordData()
	{
		return recordData;
	}

	public void setRecordData(boolean recordData)
	{
		this.recordData = recordData;
	}

	public boolean isRecordOnMetaData()
	{
		return recordOnMetaData;
	}

	public void setRecordOnMetaData(boolean recordOnMetaData)
	{
		this.recordOnMetaData = recordOnMetaData;
	}

}
