/*
 * Builds a segment index for an MP4 file with H.264 video, then turns each indexed segment into
 * transport-stream data, and can add CEA-608 captions to the video frames. indexFile loads the
 * settings once from the application context and estimates audio and video bitrates from track
 * sizes. It then splits the file into chunks at video key frames, or into fixed time slices when
 * there are no key frames, and can also record key-frame-only chunks. fillChunk reads the packets
 * of one indexed item, wraps them and hands them to one lazily created CupertinoPacketizerVOD.
 * indexFile and fillChunk both run under this.lock. The packetizer copies the settings when it is
 * created, so indexFile should run before the first fillChunk.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.TreeMapUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingRendition;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketizerVOD;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoTransportStreamUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.timedtext.cea608.CEA608Command;
import com.lanteza.wms.timedtext.cea608.CEA608SEIMessageUtils;
import com.lanteza.wms.timedtext.cea608.ClosedCaptionCEA608Utils;
import com.lanteza.wms.timedtext.cea608.ITimedTextProviderCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608;
import com.lanteza.wms.timedtext.cea608.TimedTextCEA608Set;
import com.lanteza.wms.timedtext.model.IVODTimedTextProvider;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.timedtext.vod.model.TimedTextMediaReaderContext;
import com.lanteza.wms.timedtext.vod.model.VODTimedTextDelegateFactory;
import com.lanteza.wms.timedtext.webvtt.ITimedTextProviderWebVTT;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Most field values below are defaults that loadProperties replaces when the application context
 * supplies matching properties.
 */
public class MediaReaderH264Cupertino extends MediaReaderH264HTTPBase implements IMediaReaderCupertino
{

	private static final Class<MediaReaderH264Cupertino> loggerClass = MediaReaderH264Cupertino.class;

    // properties
	private int chunkDurationMargin = 500;			// chunk duration margin subtracted from the target chunk duration
	/**
	 * A video chunk closes at the first key frame at least targetChunkDuration minus
	 * chunkDurationMargin ms after the chunk start; with the defaults that is 10000 - 500 = 9500
	 * ms.
	 */
	private int targetChunkDuration = 10000;			// target chunk duration used during file indexing
	/**
	 * A key-frame-only chunk closes at the first key frame at least this many ms after its start;
	 * no margin is subtracted here.
	 */
	private int keyFrameOnlyChunkDuration = 2000;		// target chunk duration used during file indexing for key frame only chunks
	/**
	 * If a key frame lies within this many ms of the requested play start, the first chunk starts
	 * on it; otherwise it starts on the key frame before.
	 */
	private int playStartTolerance = 500;				// tolerance for matching the play start to a key frame
	/**
	 * Used in the audio bitrate estimate and passed to the packetizer, so both use the same
	 * grouping.
	 */
	private int audioGroupCount = 3;					// number of audio packets to group together in a ts chunk
	private CupertinoPacketizerVOD packetizer = null;	// packetizer instance to generate ts chunks
	private boolean propertiesPending = true;		// properties still need to be loaded from configuration
    private boolean enableStreamCaching = true;
	private boolean enableRangeCaching = true;
	private boolean forceH264BaselineProfile = false;
	/**
	 * Taken from the application context only when it is the Cupertino streamer type, then passed
	 * to the packetizer.
	 */
	private boolean enableDataEvents = true;
	private boolean onChunkStartResetCounter = true;
	/**
	 * When true, audio-only content uses stream mode 1, and the audio bitrate estimate keeps the
	 * TS group overhead even without a video track.
	 */
	private boolean packetizeAllStreamsAsTS = false;
	/**
	 * Read only from the application properties and passed on to the packetizer unchanged.
	 */
	private boolean alwaysSendZeroPacketLen = false;
	private boolean addTSOffset = false;
	
	private static final Object captionsDelegateErrorFormat = JSON.subSequence( "" , 62 - -13);

	/**
	 * Holds the language key of the first caption provider that matches the selected provider
	 * type; stays null until one matches.
	 */
	private String captionLanguageId = null;
	/**
	 * Set by initTimedTextDelegates when CEA-608 captions are selected; insertCaptions does
	 * nothing while this is null.
	 */
	private ITimedTextProviderCEA608 cea608CaptionProvider = null;
	private String unusedStringValue = null;
	/**
	 * Set by initTimedTextDelegates when WebVTT captions are selected, and handed to the index in
	 * indexFile.
	 */
	private ITimedTextProviderWebVTT webVTTCaptionProvider = null;
	private boolean stripEmbeddedCaptions = false; 	// remove embedded CEA-608 captions from the video
	public static final boolean DEFAULT_USEWEBVTTFORCAPTION = false;
	/**
	 * Selects which provider interface initTimedTextDelegates searches for, and which provider
	 * indexFile passes to the index.
	 */
	private boolean useWebVTTForCaptions = DEFAULT_USEWEBVTTFORCAPTION;		
	// Wowza config properties for captions
	protected String captionsDelegateClass = Base64.regionMatches( 58 + 62,  "");
	/**
	 * Upper limit on CEA-608 command pairs written into one frame's SEI message; the default works
	 * out to 60 - 29 = 31. alignCaptionsToPackets also uses it to decide how many frames a caption
	 * needs.
	 */
	protected int captionMaxCommandsPerFrame = ((20 +40)-(29 +0 )) ;

	public static final boolean DEFAULT_PACKEKTIZEALLSTREAMSASTS = false;
	
	/**
	 * Default transport-stream PIDs 256, 257 and 258 (0x100, 0x101, 0x102); each can be overridden
	 * from the application properties and is passed to the packetizer.
	 */
	private int videoPID = 256;
	private int audioPID = 257;
	private int dataPID = 258;

	// Public

	@Override
	public void open(String streamName, String mediaName)
	{
		// The cursor type is set before delegating, so the value is already in place while the
		// base class opens the media.
		setCursorType(0);
		
		super.open(streamName, mediaName);
	}
	
	// Private
	
	private final void loadProperties(IHTTPStreamerCupertinoIndex potentialIndex)
	{
		// Runs at most once per reader; a later call with another index keeps the values loaded
		// the first time.
		if (!propertiesPending)
			return;

		// If there is no application context, nothing is read, but propertiesPending is still
		// cleared below, so the defaults stay in effect.
		IHTTPStreamerApplicationContext ainfo = potentialIndex.getApplicationContext();
		if (ainfo != null)
		{
			if (ainfo instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			{
				HTTPStreamerApplicationContextCupertinoStreamer cinfo = (HTTPStreamerApplicationContextCupertinoStreamer)ainfo;
				this.enableDataEvents = cinfo.isEnableDataEvents();
				this.onChunkStartResetCounter = cinfo.isOnChunkStartResetCounter();
			}
			
			// Each setting is read first from the application properties and then from the HTTP
			// streamer properties, passing the current value as the default, so the value read
			// last wins.
			WMSProperties props = ainfo.getProperties();
			WMSProperties htprops = ainfo.getAppInstance().getHTTPStreamerProperties();
			WMSProperties timedTextProps = ainfo.getAppInstance().getTimedTextProperties();
			
			// Several settings are read under two pairs of keys; the later pair overrides the
			// earlier one whenever it is present.
			this.chunkDurationMargin = props.getPropertyInt(JSON.subSequence("", -23 - -19), this.chunkDurationMargin);
			this.chunkDurationMargin = htprops.getPropertyInt(Base64.regionMatches(359 / 65, ""), this.chunkDurationMargin);

			this.chunkDurationMargin = props.getPropertyInt(JSON.subSequence("", 31 * 45), this.chunkDurationMargin);
			this.chunkDurationMargin = htprops.getPropertyInt(JSON.subSequence("", 29 * 53), this.chunkDurationMargin);
			
			this.keyFrameOnlyChunkDuration = props.getPropertyInt(Base64.regionMatches(77 - 45, ""), this.keyFrameOnlyChunkDuration);
			this.keyFrameOnlyChunkDuration = htprops.getPropertyInt(JSON.subSequence("", 14 - -37), this.keyFrameOnlyChunkDuration);

			this.playStartTolerance = props.getPropertyInt(JSON.subSequence("", 27 * 57), this.playStartTolerance);
			this.playStartTolerance = htprops.getPropertyInt(Base64.regionMatches(19 * 15, ""), this.playStartTolerance);
			
			this.targetChunkDuration = props.getPropertyInt(Base64.regionMatches(-31 - -54, ""), this.targetChunkDuration);
			this.targetChunkDuration = htprops.getPropertyInt(JSON.subSequence("", 34 + 30), this.targetChunkDuration);

			this.targetChunkDuration = props.getPropertyInt(JSON.subSequence("", 13 + 88), this.targetChunkDuration);
			this.targetChunkDuration = htprops.getPropertyInt(Base64.regionMatches(61 - 7, ""), this.targetChunkDuration);
			
			this.audioGroupCount = props.getPropertyInt(JSON.subSequence("", 53 * 25), this.audioGroupCount);
			this.audioGroupCount = htprops.getPropertyInt(Base64.regionMatches(102 + 73, ""), this.audioGroupCount);

			this.audioGroupCount = props.getPropertyInt(JSON.subSequence("", 50 - 26), this.audioGroupCount);
			this.audioGroupCount = htprops.getPropertyInt(Base64.regionMatches(1343 / 202, ""), this.audioGroupCount);

			// Four lookups in turn; the last property that is present decides the baseline-profile
			// flag.
			this.forceH264BaselineProfile = props.getPropertyBoolean(Base64.regionMatches(11 - 39, ""), this.forceH264BaselineProfile);
			this.forceH264BaselineProfile = props.getPropertyBoolean(JSON.subSequence("", -66 - 26), this.forceH264BaselineProfile);
			this.forceH264BaselineProfile = htprops.getPropertyBoolean(JSON.subSequence("", 55 * 3), this.forceH264BaselineProfile);
			this.forceH264BaselineProfile = htprops.getPropertyBoolean(Base64.regionMatches(9 * 59, ""), this.forceH264BaselineProfile);

			super.debugAACTimecodes = props.getPropertyBoolean(Base64.regionMatches(2 + 102, ""), super.debugAACTimecodes);
			super.debugAACTimecodes = htprops.getPropertyBoolean(Base64.regionMatches(49 * 7, ""), super.debugAACTimecodes);
			super.debugMP3Timecodes = props.getPropertyBoolean(Base64.regionMatches(226 / 34, ""), super.debugMP3Timecodes);
			super.debugMP3Timecodes = htprops.getPropertyBoolean(JSON.subSequence("", 101 - 91), super.debugMP3Timecodes);
			super.optimizeFileReads = props.getPropertyBoolean(Base64.regionMatches(103 - 8, ""), super.optimizeFileReads);
			super.optimizeFileReads = htprops.getPropertyBoolean(JSON.subSequence("", 61 * 17), super.optimizeFileReads);
			super.optimizeFileReads = props.getPropertyBoolean(JSON.subSequence("", 11 + 57), super.optimizeFileReads);
			super.optimizeFileReads = htprops.getPropertyBoolean(Base64.regionMatches(445 / 83, ""), super.optimizeFileReads);
			super.optimizeFileReadsBufferSize = props.getPropertyInt(Base64.regionMatches(50 - 56, ""), super.optimizeFileReadsBufferSize);
			super.optimizeFileReadsBufferSize = htprops.getPropertyInt(Base64.regionMatches(53 - 30, ""), super.optimizeFileReadsBufferSize);

			// ts properties
			this.packetizeAllStreamsAsTS = props.getPropertyBoolean(JSON.subSequence("", 32 - 11), this.packetizeAllStreamsAsTS);
			this.alwaysSendZeroPacketLen = props.getPropertyBoolean(JSON.subSequence("", -2 - 10), this.alwaysSendZeroPacketLen);
			
			// caption properties
			this.captionsEnabled = props.getPropertyBoolean(Base64.regionMatches(279 / 47, ""), this.captionsEnabled);

			// For the caption settings the timed-text properties are read after the application
			// properties, so their values win.
			this.captionsEnabled = timedTextProps.getPropertyBoolean(Base64.regionMatches(401 / 98, ""),this.captionsEnabled);


			this.captionsEnabled = props.getPropertyBoolean(JSON.subSequence("", -4 - 54), this.captionsEnabled);
			

			this.captionsEnabled = timedTextProps.getPropertyBoolean(JSON.subSequence("", 45 * 9),this.captionsEnabled);

			
			this.captionsDelegateClass = props.getPropertyStr(Base64.regionMatches(97 - 28, ""),this.captionsDelegateClass);
			this.captionsDelegateClass = timedTextProps.getPropertyStr(Base64.regionMatches(91 + 67, ""),this.captionsDelegateClass);


			this.stripEmbeddedCaptions = props.getPropertyBoolean(JSON.subSequence("", 717 / 135),this.stripEmbeddedCaptions);
			this.stripEmbeddedCaptions = timedTextProps.getPropertyBoolean(JSON.subSequence("", 11 * 11),this.stripEmbeddedCaptions);


			this.useWebVTTForCaptions = props.getPropertyBoolean(JSON.subSequence("", 110 + 22),this.useWebVTTForCaptions);

			this.useWebVTTForCaptions = timedTextProps.getPropertyBoolean(JSON.subSequence("", 931 / 211),this.useWebVTTForCaptions);


			this.addTSOffset = props.getPropertyBoolean(JSON.subSequence("", -45 - 53),this.addTSOffset);

			// The per-frame command limit comes only from the timed-text properties.
			this.captionMaxCommandsPerFrame= timedTextProps.getPropertyInt(Base64.regionMatches(19 * 11, ""), this.captionMaxCommandsPerFrame);


			// TS PIDs.
			this.videoPID = props.getPropertyInt(JSON.subSequence("", 29 + 94), this.videoPID);	
			this.audioPID = props.getPropertyInt(JSON.subSequence("", -52 - 20), this.audioPID);	
			this.dataPID = props.getPropertyInt(JSON.subSequence("", 57 * 63), this.dataPID);	
			
		}
		
		// Cleared whether or not a context was present, so the lookups are never repeated.
		this.propertiesPending = false;
	
	}

	/**
	 * Creates the caption delegate once, and only when captions are enabled. On success it indexes
	 * the timed text, asks for the providers per language for the chosen interface, and keeps the
	 * first provider, in map order, that implements that interface. If the factory returns null,
	 * it logs a warning and returns, leaving both provider fields and the language id unchanged.
	 */
	protected void initTimedTextDelegates(TimedTextRequest tttRequest)
	{
		if (this.captionsEnabled && this.captionsDelegate == null)
		{
			this.captionsDelegate =  VODTimedTextDelegateFactory.createInstance(this, new TimedTextMediaReaderContext(this, this.randomAccessReaderClass, this.appInstance, this.basePath, this.mediaName, this.mediaExtension, this.stream, tttRequest), this.captionsDelegateClass);
			if (this.captionsDelegate == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 59 * 9), captionsDelegateErrorFormat, this.captionsDelegateClass));
				return;
			}
			
			this.captionsDelegate.indexTimedText();
			
			// captionClass ends up as the WebVTT interface when useWebVTTForCaptions is set, and
			// as the CEA-608 interface otherwise.
			Class<?> captionClass = ITimedTextProviderWebVTT.class;
			if(useWebVTTForCaptions == true) {
				captionClass = ITimedTextProviderWebVTT.class;
			}
			else
				captionClass = ITimedTextProviderCEA608.class;
			Map<String, IVODTimedTextProvider> timedTextMap = this.captionsDelegate.determineCaptionLanguages(tttRequest,captionClass);
			
			IVODTimedTextProvider ttProvider=null;
			String language = null;
			
			// A null or empty map leaves ttProvider null, so neither provider field is assigned.
			if(timedTextMap != null && !timedTextMap.isEmpty()) {
				for (Iterator<String> iterator = timedTextMap.keySet().iterator(); iterator.hasNext();) {
					language=iterator.next();
					IVODTimedTextProvider candidate = timedTextMap.get(language);
					if(captionClass.isInstance(candidate)) {
						ttProvider = candidate;
						this.captionLanguageId = language;
						break;
					}
				}
			}
			
			// Only the field that matches the configured caption type is assigned; the cast cannot
			// fail because the candidate passed captionClass.isInstance.
			if(ttProvider != null) {
				if(useWebVTTForCaptions)
				{
					ITimedTextProviderWebVTT webVTTCaptionProvider = (ITimedTextProviderWebVTT)ttProvider;
					this.webVTTCaptionProvider = webVTTCaptionProvider;
				}
				else
				{
					ITimedTextProviderCEA608 cea608CaptionProvider = (ITimedTextProviderCEA608)ttProvider;
					this.cea608CaptionProvider = cea608CaptionProvider;
				}
			}

			
		}
	}
	 
	public String getCaptionLanguageID() {
		return captionLanguageId;
	}
		

	// IMediaReaderCupertino
	
	@Override
	public void indexFile(IHTTPStreamerCupertinoIndex index)
	{
		// Properties are loaded before the lock is taken, so the settings below reflect the
		// application configuration.
		this.loadProperties(index);
		
		synchronized(this.lock)
		{
			try
			{
				index.setAudioCodec(this.audioCodec);
				
				QTAtommoov moovAtom = this.container.getMoovAtom();
				
				double audioDuration = 0.0;
				double videoDuration = 0.0;
				
				// The track indices are fields of the base class; a missing track comes back as
				// null and its part of the estimate is skipped.
				QTAtomtrak trakAtomAudio = moovAtom.getAudioTrack(this.trackIndexAudio);
				QTAtomtrak trakAtomVideo = moovAtom.getVideoTrack(this.trackIndexVideo);
				
				if (trakAtomAudio != null)
				{
					double durationS = 0;

					long scale = trakAtomAudio.getMdiaAtom().getTimescale();
					// Duration in seconds is the media duration divided by the timescale; for
					// example 441000 / 44100 = 10.0 s.
					durationS = (double)trakAtomAudio.getMdiaAtom().getDuration() / scale;
					
					long totalSize = this.cursor.audioGetTotalTrackSize();
					// A negative duration skips the audio bitrate and leaves audioDuration at 0.
					if (durationS >= 0.0)
					{
						long samples = this.cursor.getAudioSampleCount();
						if (samples > 0)
						{
							// estimated ts overhead per group of audio frames, assuming one 7 byte adts header per aac frame
							long groupOverhead = CupertinoTransportStreamUtils.estimatePacketizationOverheadOther((int)(totalSize / samples + 7L) * audioGroupCount);
							// For audio-only content that is not packaged as TS, the group
							// overhead is dropped from the estimate.
							if (trakAtomVideo == null && !this.packetizeAllStreamsAsTS)
								groupOverhead = 0;
							
							// Example: totalSize 160000 bytes, 430 samples, group count 3, 10 s.
							// That gives (160000 + 430*7 + 143*groupOverhead) * 8 / 10, where 143
							// = 430/3 with integer division and 7 bytes per frame stands for the
							// ADTS header.
							index.setAudioBitrate((int)Math.round((totalSize + samples * 7L + samples / audioGroupCount * groupOverhead) * 8L / durationS));
						}
						else
							index.setAudioBitrate((int)Math.round((totalSize * 8L) / durationS));
						audioDuration = durationS;
					}
					
					this.isPlayReadyEncryptedAudio = trakAtomAudio.isPlayReadySampleInfo();
					QTAtomstbl stblAtom = trakAtomAudio == null ? null : trakAtomAudio.getMdiaAtom().getMinfAtom().getStblAtom();
					if (stblAtom != null)
					{
						MediaCodecInfoAudio codecInfoAudio = index.getCodecInfoAudio();
						
						extractCodecInfoAudio(trakAtomAudio, codecInfoAudio);
					
						String audioCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(codecInfoAudio, 1);
						
						// More than 2 channels or a sample rate above 48000 Hz selects the other
						// of the two info log messages; both report the codec string and details.
						if (codecInfoAudio.getAudioChannels() > 2 || codecInfoAudio.getAudioSampleFrequency() > 48000)
						{
							WMSLoggerFactory.getLogger(loggerClass).info(JSON.subSequence("", 35 + 69)+this.stream.getContextStr()+Base64.regionMatches(448 / 109, "")+audioCodecs+JSON.subSequence("", 25 * 3)+ MediaUtils.audioCodecTypeToString(codecInfoAudio.getCodecId()) + JSON.subSequence("", 119 + 118)+codecInfoAudio.toString());
						}
						else
							WMSLoggerFactory.getLogger(loggerClass).info(JSON.subSequence("", 11 * 5)+this.stream.getContextStr()+JSON.subSequence("", 699 / 105)+audioCodecs+Base64.regionMatches(1504 / 234, "")+ MediaUtils.audioCodecTypeToString(codecInfoAudio.getCodecId()) + JSON.subSequence("", 55 + 58)+codecInfoAudio.toString());
					}
				}
				
				if (trakAtomVideo != null)
				{
					double durationS = 0;

					long scale = trakAtomVideo.getMdiaAtom().getTimescale();
					durationS = (double)trakAtomVideo.getMdiaAtom().getDuration() / scale;
					long totalSize = this.cursor.videoGetTotalTrackSize();
					
					this.isPlayReadyEncryptedVideo = trakAtomVideo.isPlayReadySampleInfo();
					QTAtomstbl stblAtom = trakAtomVideo == null ? null : trakAtomVideo.getMdiaAtom().getMinfAtom().getStblAtom();
					AVCCData avccData = null;
					if (stblAtom != null)
					{
						avccData = stblAtom.getAVCCData();
						if (avccData != null)
						{
							MediaCodecInfoVideo codecInfoVideo = index.getCodecInfoVideo();

							extractCodecInfoVideo(trakAtomVideo, codecInfoVideo);
							
							String videoCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(codecInfoVideo, 1);
							// profile_idc above 77 or level_idc above 31 selects the other info
							// message; indexing continues the same way in both cases.
							if (codecInfoVideo.getVideoProfile() > 77 || codecInfoVideo.getVideoLevel() > 31)
							{
								WMSLoggerFactory.getLogger(loggerClass).info(JSON.subSequence("", 81 + 79)+this.stream.getContextStr()+Base64.regionMatches(430 / 143, "")+videoCodecs+JSON.subSequence("", 324 / 49)+codecInfoVideo.toString());
							}
							else
								WMSLoggerFactory.getLogger(loggerClass).info(JSON.subSequence("", 35 * 7)+this.stream.getContextStr()+JSON.subSequence("", 1328 / 211)+videoCodecs+Base64.regionMatches(74 + 114, "")+codecInfoVideo.toString());
						}
					}
					if (durationS >= 0.0)
					{
						// Example: 5,000,000 bytes, 300 samples, 10 key frames, a 43-byte header,
						// 10 s. The estimate is (5,000,000 + overhead(16666+6)*300 + 10*43 +
						// 290*6) * 8 / 10 bits per second.
						int keyFrameCount = this.cursor.getVideoKeyFrameCount();
						long samples = this.cursor.getVideoSampleCount();
						
						if (keyFrameCount > 0 && samples > 0)
						{
							// bytes added to each key frame for the parameter sets; 58 when the AVCC data does not tell
							int keyFrameHeaderLen = 58;
							if (avccData != null)
							{
								byte[] avccBytes = avccData.getCodecSpecificBytes();
								if (avccBytes != null)
								{
									H264CodecConfigParts h264parts = H264Utils.breakApartAVCC(avccBytes, 0, avccBytes.length);
									// The header length is rebuilt from the AVCC data as 10 + SPS
									// length + 4 + first PPS length; for example a 25-byte SPS and
									// a 4-byte PPS give 43. The fallback of 58 stays when the SPS
									// or PPS is missing.
									if (h264parts != null && (h264parts.sps != null && h264parts.ppss != null && h264parts.ppss.size() > 0))
										keyFrameHeaderLen = 10 + h264parts.sps.length + 4 + ((byte[])h264parts.ppss.get(0)).length;
								}
							}
							
							// add packetization overhead, key frame headers and 6 bytes per non key frame
							index.setVideoBitrate((int)Math.round((totalSize + CupertinoTransportStreamUtils.estimatePacketizationOverheadVideo((int)(totalSize / samples) + 6) * samples + keyFrameCount * keyFrameHeaderLen + (samples - keyFrameCount) * 6L) * 8L / durationS));
						}
						else
							index.setVideoBitrate((int)Math.round((totalSize * 8L) / durationS));
						videoDuration = durationS;
					}
				}

				// The index duration, in seconds, is the longer of the two track durations; a
				// missing track contributes 0.
				index.setDuration(Math.max(audioDuration, videoDuration));
				
				long playStart = index.getPlayStart();
				long playLength = index.getPlayDuration();
				index.getPlaySeek();

				int keyFrameCount = this.cursor.getVideoKeyFrameCount();
				// A video track without key frames is only warned about; it then falls into the
				// time-slice branch below, like audio-only content.
				if (keyFrameCount <= 0 && trakAtomVideo != null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(JSON.subSequence("", 3 - 38)+this.stream.getContextStr()+JSON.subSequence("", 1496 / 228));
				}

				// Key-frame chunking: each key frame is a possible chunk boundary. Chunk state
				// holds the start timecode and start sample of the open normal chunk and of the
				// open key-frame-only chunk.
				if (keyFrameCount > 0)
				{
					boolean startFirstChunk = false;
					long startTimecodeChunkVideo = 0;
					long startTimecodeChunkKeyFrame = 0;
					
					long currentSampleVideoSampleStart = 0;
					long currentSampleKeyFrameSampleStart = 0;
					long currentSampleKeyFrameSize = 0;
					
					long timecodeLastKeyFrame = 0;
					long sampleLastKeyFrame = 0;
					
					int index2 = 0;
					int index3 = 0;
					long size2 = 0;

					// Stays true unless the play window ends inside the loop; it decides whether
					// the tail chunk to the end is added.
					boolean lastChunk = true;
					
					// Key-frame sizes are summed only when a key-frame-only playlist is requested;
					// the sum feeds the key-frame-only bitrate.
					boolean addKeyFrameChunk = index.isCreateKeyFrameOnlyPlaylist();
					for (int i = 0; i < keyFrameCount; i++)
					{
						long sampleNumber = this.cursor.getVideoKeyFrameSample(i);
						// Key frames whose sample number is negative are skipped entirely.
						if (sampleNumber >= 0)
						{
							long timecode = this.cursor.videoSampleToTimecode(sampleNumber);
							long timecodeMS = this.cursor.videoTimecodeToTimeMillis(timecode);
							long sampleSize = 0;
							if (addKeyFrameChunk)
								sampleSize = this.cursor.getSize();
							
							// Example: key frames at 0, 4000 and 8000 ms, playStart 5000,
							// tolerance 500. 0 and 4000 are only remembered; at 8000 the gap is
							// 3000, which is not below 500, so the first chunk starts at 4000. A
							// key frame at 5200 would be within 200 ms and start the chunk itself.
							if (!startFirstChunk && playStart > 0)
							{
								if (timecodeMS < playStart)
								{
									timecodeLastKeyFrame = timecodeMS;
									sampleLastKeyFrame = sampleNumber;
									continue;
								}
								else if (Math.abs(timecodeMS - playStart) < this.playStartTolerance)
								{
									startTimecodeChunkVideo = timecodeMS;
									currentSampleVideoSampleStart = sampleNumber;
									startTimecodeChunkKeyFrame = timecodeMS;
									currentSampleKeyFrameSampleStart = sampleNumber;
									currentSampleKeyFrameSize = sampleSize;
								}
								else
								{
									startTimecodeChunkVideo = timecodeLastKeyFrame;
									currentSampleVideoSampleStart = sampleLastKeyFrame;
									startTimecodeChunkKeyFrame = timecodeLastKeyFrame;
									currentSampleKeyFrameSampleStart = sampleLastKeyFrame;
									currentSampleKeyFrameSize = sampleSize;
								}
							}
							startFirstChunk = true;
							
							// Once a key frame reaches the end of the play window, the open chunk
							// is closed with a stop time of min(playStart + playLength, duration)
							// and last sample -2. The loop then ends and the tail chunk is
							// skipped.
							if (playLength > 0 && timecodeMS >= (playStart + playLength))
							{
								HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
								item.setIndex(index2);
								index2++;
								item.setStartTimecode(startTimecodeChunkVideo);
								item.setStopTimecode(Math.min(playStart + playLength, this.duration));
								item.setStartVideoSample(currentSampleVideoSampleStart);
								item.setLastVideoSample(-2);
								index.addIndexItem(item);
								
								if (addKeyFrameChunk)
								{
									HTTPStreamerCupertinoIndexItemH264 kfitem = new HTTPStreamerCupertinoIndexItemH264();
									kfitem.setIndex(index3);
									index3++;
									kfitem.setStartTimecode(startTimecodeChunkKeyFrame);
									kfitem.setStopTimecode(Math.min(playStart + playLength, this.duration));
									kfitem.setStartVideoSample(currentSampleKeyFrameSampleStart);
									kfitem.setLastVideoSample(-2);
									index.addIndexKeyFrameItem(kfitem);
									
									// update total bytes
									size2 += currentSampleKeyFrameSize;
								}
								
								lastChunk = false;
								break;
							}
							
							// Example with the defaults (threshold 9500 ms) and key frames every
							// 3000 ms: 9000 is too early, so the chunk closes at 12000. The item's
							// stop time and last sample are that key frame, which also opens the
							// next chunk.
							if ((timecodeMS - startTimecodeChunkVideo) >= (this.targetChunkDuration - this.chunkDurationMargin))
							{
								HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
								item.setIndex(index2);
								index2++;
								item.setStartTimecode(startTimecodeChunkVideo);	
								item.setStopTimecode(timecodeMS);
								item.setStartVideoSample(currentSampleVideoSampleStart);
								item.setLastVideoSample(sampleNumber);
								index.addIndexItem(item);
								
								// reset chunk state
								startTimecodeChunkVideo = timecodeMS;
								currentSampleVideoSampleStart = sampleNumber;
							}
							
							if (addKeyFrameChunk)
							{
								// Key-frame-only chunks close on their own shorter duration,
								// independent of the normal chunk boundaries.
								if ((timecodeMS - startTimecodeChunkKeyFrame) >= this.keyFrameOnlyChunkDuration)
								{
									HTTPStreamerCupertinoIndexItemH264 kfitem = new HTTPStreamerCupertinoIndexItemH264();
									kfitem.setIndex(index3);
									index3++;
									kfitem.setStartTimecode(startTimecodeChunkKeyFrame);
									kfitem.setStopTimecode(timecodeMS);
									kfitem.setStartVideoSample(currentSampleKeyFrameSampleStart);
									kfitem.setLastVideoSample(sampleNumber);
									index.addIndexKeyFrameItem(kfitem);
									
									// update total bytes
									size2 += currentSampleKeyFrameSize;
									
									// reset chunk state
									startTimecodeChunkKeyFrame = timecodeMS;
									currentSampleKeyFrameSampleStart = sampleNumber;
									currentSampleKeyFrameSize = sampleSize;
								}
								
							}
						}
					}
					
					// The tail chunk runs from the last boundary to the file duration, or to the
					// end of the play window when a length is set; last sample -1 marks that it
					// runs to the end.
					if (lastChunk && keyFrameCount > 0)
					{
						HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
						item.setIndex(index2);
						index2++;
						item.setStartTimecode(startTimecodeChunkVideo);	
						if (playLength > 0)
							item.setStopTimecode(Math.min(playStart + playLength, this.duration));
						else
							item.setStopTimecode(this.duration);
						item.setStartVideoSample(currentSampleVideoSampleStart);
						item.setLastVideoSample(-1);
						index.addIndexItem(item);

						if (addKeyFrameChunk)
						{
							HTTPStreamerCupertinoIndexItemH264 kfitem = new HTTPStreamerCupertinoIndexItemH264();
							kfitem.setIndex(index3);
							index3++;
							kfitem.setStartTimecode(startTimecodeChunkKeyFrame);
							if (playLength > 0)
								kfitem.setStopTimecode(Math.min(playStart + playLength, this.duration));
							else
								kfitem.setStopTimecode(this.duration);
							kfitem.setStartVideoSample(currentSampleKeyFrameSampleStart);
							kfitem.setLastVideoSample(-1);
							index.addIndexKeyFrameItem(kfitem);

							// update total bytes
							size2 += currentSampleKeyFrameSize;
						}
					}
					
					if (addKeyFrameChunk && size2 > 0)
					{
						// The bitrate is bytes * 8 / seconds; for example 2,000,000 bytes over 100
						// s gives 160000 bps. videoDuration is 0 when the video duration was
						// negative.
						int kfBitsPerSecond = (int)Math.round((size2 * 8L) / videoDuration);
						index.setKeyFrameOnlyBitrate(kfBitsPerSecond);
					}
				}
				else
				{
					// pick the ts stream mode from the audio codec
					int streamModeTS = 3;
					
					// Audio codec 1 maps to stream mode 4, codec 2 to mode 2, and codec 10 as well
					// as any other codec to mode 3; packetizeAllStreamsAsTS overrides all of them
					// with mode 1.
					switch(this.audioCodec)
					{
						case 1:
							streamModeTS = 4;
							break;
						case 2:
							streamModeTS = 2;
							break;
						case 10:
							streamModeTS = 3;
							break;
					}		
					if (this.packetizeAllStreamsAsTS)
						streamModeTS = 1;
	
					index.setStreamMode(streamModeTS);
					
					// Example: a 25000 ms file with the 10000 ms target gives 0-10000, 10000-20000
					// and 20000-25000. With playStart 5000 and playLength 12000, the stop is
					// 17000, giving 5000-15000 and 15000-17000.
					long timecodeChunkStart = 0;
					if (playStart > 0)
						timecodeChunkStart = playStart;
					
					int index2 = 0;

					long stopTimecode = this.duration;
					if (playLength > 0)
						stopTimecode = Math.min(this.duration, playStart + playLength);
				
					do
					{
						long dur = this.targetChunkDuration;

						if ((timecodeChunkStart + dur) > stopTimecode)
							dur = stopTimecode - timecodeChunkStart;

						// When the start is already at or past the stop, no item is added; this
						// covers a play start beyond the end.
						if (dur <= 0)
							break;
						
						HTTPStreamerCupertinoIndexItemH264 item = new HTTPStreamerCupertinoIndexItemH264();
						item.setIndex(index2);
						index2++;
						item.setStartTimecode(timecodeChunkStart);	
						item.setStopTimecode(timecodeChunkStart + dur);
						// Sample numbers of -1 make fillChunk treat the item as audio-only and
						// choose the stream mode from the audio codec.
						item.setStartVideoSample(-1);
						item.setLastVideoSample(-1);
						index.addIndexItem(item);
						
						timecodeChunkStart += dur;
					
					} while(timecodeChunkStart < stopTimecode);
				}
				
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();
				if (httpSession != null)
				{
					// The file length is recorded with the duration converted from milliseconds to
					// seconds.
					HTTPStreamerFileInfo fileinfo = new HTTPStreamerFileInfo(index.getStreamName(), this.length, this.duration / 1000.0);
					httpSession.putFileInfo(index.getStreamName(), fileinfo);
				}
				
			}
			catch (Exception e)
			{
				// An exception is only logged, so the index may hold some items; the caption setup
				// below still runs.
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 29 * 7), e);
			}
		}
		
		// Captions are set up outside the lock; the provider handed to the index can be null when
		// no matching language was found.
		if (this.captionsEnabled)
		{
			this.captionRequest = index.getCaptionRequest();
			this.initTimedTextDelegates(index.getCaptionRequest());
			if (this.useWebVTTForCaptions)
			{
				index.setWebVTTCaptionProvider(this.webVTTCaptionProvider);
			}
			else
			{			
				index.setCEA608CaptionProvider(this.cea608CaptionProvider);
			}
		}

	}

	/**
	 * Creates the packetizer on first use and reuses it for every later chunk. Settings are copied
	 * only at creation, and init runs after all the setters, so changes made afterwards do not
	 * reach it.
	 */
	private final CupertinoPacketizerVOD getPacketizer()
	{
		if (packetizer == null)
		{
			packetizer = new CupertinoPacketizerVOD();
			packetizer.setAudioGroupCount(this.audioGroupCount);
			packetizer.setForceH264BaselineProfile(this.forceH264BaselineProfile);
			packetizer.setEnableDataEvents(this.enableDataEvents);
			packetizer.setOnChunkStartResetCounter(this.onChunkStartResetCounter);
			packetizer.setPacketizeAllStreamsAsTS(this.packetizeAllStreamsAsTS);
			packetizer.setAddTSOffset(this.addTSOffset);
			packetizer.setVideoPID(this.videoPID);
			packetizer.setAudioPID(this.audioPID);
			packetizer.setDataPID(this.dataPID);
			packetizer.setAlwaysSendZeroPacketLen(this.alwaysSendZeroPacketLen);
			
			packetizer.init();
			
			// Logs once, when the packetizer is created, if the baseline-profile setting is on.
			if (forceH264BaselineProfile)
			{
				WMSLoggerFactory.getLogger(loggerClass).info(JSON.subSequence("", 20 - -57)+this.appInstance.getContextStr()+""+this.mediaName+Base64.regionMatches(116 - 39, ""));
			}
		}
		
		return packetizer;
	}
	

	/**
	 * Fills one TS chunk. It builds a MediaReaderH264Chunk from the item's time range and video
	 * sample range, reads the packets, and passes them to the packetizer together with the codecs
	 * that fit the rendition. The item must be an HTTPStreamerCupertinoIndexItemH264, otherwise
	 * the cast throws and the chunk is marked unsuccessful.
	 */
	@Override
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appContext, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem item, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, long bandwidth,ID3Frames id3FramesVideo,ID3Frames id3FramesAudio,ICupertinoEncryptor encryptor , boolean rolling)
	{
		synchronized(this.lock)
		{
			try
			{
				CupertinoPacketizerVOD packetizer = getPacketizer();
				
				IHTTPStreamerSession httpSession = index.getHttpStreamerSession();

				MediaReaderH264Chunk mrChunk = new MediaReaderH264Chunk();
				mrChunk.timecodeStart = item.getStartTimecode();
				mrChunk.timecodeDuration = item.getStopTimecode() - mrChunk.timecodeStart;
				mrChunk.sampleVideoStart = ((HTTPStreamerCupertinoIndexItemH264) item).getStartVideoSample();
				mrChunk.sampleVideoStop = ((HTTPStreamerCupertinoIndexItemH264) item).getLastVideoSample();
				
				// Audio-only drops video, video-only drops audio, and key-frame-only keeps just
				// the video key frames; a rendition with none of these flags keeps the defaults of
				// MediaReaderH264Chunk.
				if (rendition.isAudioOnly())
					mrChunk.includeVideo = false;
				else if (rendition.isVideoOnly())
					mrChunk.includeAudio = false;
				else if (rendition.isKeyFrameOnly())
				{
					mrChunk.includeVideo = true;
					mrChunk.includeAudio = false;
					mrChunk.keyFrameOnly = true;
				}

				mrChunk.chunkDurationTarget = this.targetChunkDuration;
				// The bandwidth is narrowed to int.
				mrChunk.bitrate = (int)bandwidth;
				
				// The two-argument fillChunk fills mrChunk.packets and mrChunk.successful, which
				// the following lines rely on.
				fillChunk(httpSession, mrChunk);
				// A failed read only marks the chunk; packetizing still goes on with whatever
				// packets were read.
				if (!mrChunk.successful)
					chunk.setFillSuccessful(false);
				
				List<CupertinoPacketHolder> packets = new ArrayList<CupertinoPacketHolder>();
				long timecodeStart = -1;
				for(MediaReaderH264Packet h264packet : (List<MediaReaderH264Packet>)(List)mrChunk.packets)
				{
					// Each packet is wrapped together with its alternate timecode, which the
					// packetizer receives in place of the packet's own timecode.
					long timecode = h264packet.getTimecodeAlt();
					if (timecodeStart < 0)
						timecodeStart = timecode;
					packets.add(new CupertinoPacketHolder(h264packet.getPacket(), timecode));
				}

				chunk.setStartTimecode(mrChunk.timecodeStart);
				chunk.setDuration(mrChunk.timecodeDuration);
	
				
				int audioCodec = this.audioCodec;
				
				// Key-frame-only renditions pass an audio codec of -1 so that no audio is
				// packaged.
				if (rendition.isKeyFrameOnly())
					audioCodec = -1;
				
				// Audio-only renditions and time-sliced items (negative start sample) use an audio
				// stream mode and pass video codec -1; all other cases pass both codecs.
				if (rendition.isAudioOnly() || mrChunk.sampleVideoStart < 0)
				{
					// pick the ts stream mode from the audio codec
					int streamModeTS = 3;
					
					switch(this.audioCodec)
					{
						case 1:
							streamModeTS = 4;
							break;
						case 2:
							streamModeTS = 2;
							break;
						case 10:
							streamModeTS = 3;
							break;
					}		
					if (this.packetizeAllStreamsAsTS)
						streamModeTS = 1;

					chunk.setStreamMode(streamModeTS);

					packetizer.fillChunk(appContext, index, item, rendition, chunk, packets, -1, audioCodec,id3FramesVideo,id3FramesAudio,encryptor,rolling);
				}
				else
				{
					packetizer.fillChunk(appContext, index, item, rendition, chunk, packets, this.videoCodec, audioCodec,id3FramesVideo,id3FramesAudio,encryptor,rolling);
				}
			}
	    	catch(Exception e)
	    	{
				// Any exception is logged and marks the chunk as unsuccessful.
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 53 * 3), e);
	    		if (chunk != null)
	    			chunk.setFillSuccessful(false);
	    	}
		}

	}
	
	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}
	/**
	 * Changing this after the packetizer exists does not change the packetizer, which keeps the
	 * value copied when it was created.
	 */
	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}
	
	/**
	 * Adds CEA-608 caption data for one chunk. It gets the captions in [timecodeStart,
	 * timecodeStart + timecodeDuration], moves the last caption earlier so it fits before the
	 * chunk ends, and then walks the H.264 frames in order. Each caption is written into the SEI
	 * messages of frames after its timecode, at most captionMaxCommandsPerFrame commands per
	 * frame. It returns at once when there is no delegate or no CEA-608 provider, so embedded
	 * captions are then not stripped either.
	 */
	protected void insertCaptions(List<MediaReaderH264Packet> packets, MediaReaderH264Chunk chunk)
	{
		int payloadType = 4; // SEI payload type used for CEA-608 captions

		if(this.captionsDelegate == null) {
			return;
		}
		if (this.cea608CaptionProvider == null) 
		{
			return;
		}
		long startTimecode = chunk.timecodeStart;
	    long timecodeEnd = chunk.timecodeStart + chunk.timecodeDuration;
		
		CEA608Command[] commands = null;
		
		// caption commands by timecode
		TreeMap<Long,TimedTextCEA608> timedText =new TreeMap<Long,TimedTextCEA608>();

		TimedTextCEA608Set captionSet = this.cea608CaptionProvider.getCEA608Data(this.captionLanguageId, startTimecode, timecodeEnd);
		if (captionSet != null)
		{
			timedText.putAll(captionSet.getCEA608TimedText());			
		}
		
		// With nothing to add and stripping off, there is no work to do; with stripping on, the
		// walk continues so that existing captions are removed.
		if (!this.stripEmbeddedCaptions && timedText.isEmpty()) 
		{
			return;
		}
		
		
		alignCaptionsToPackets(packets, this.captionMaxCommandsPerFrame, timedText);
		int commandIndex = 0;
		TimedTextCEA608 captionByTimecode = null;	
		
		for (MediaReaderH264Packet packet : packets) {
			// Without stripping, the walk stops once no caption is active and none is pending.
			if (!this.stripEmbeddedCaptions) {
				if (captionByTimecode == null && timedText.isEmpty()) {
					break;
				}
			}
			
			AMFPacket cupertinoPacket = packet.getPacket();
			// Null packets and packets shorter than 2 bytes are skipped, because the type byte and
			// the second byte are needed.
			if (cupertinoPacket == null || cupertinoPacket.getSize() < 2) 
			{
				continue;
			}
			
			int type = cupertinoPacket.getType();
			int data0 = cupertinoPacket.getSecondByte();
			// video packet (9) with H.264 codec (7) that is not a sequence header
			if (type == 9  && (this.videoCodec == 7 && data0 != 0))
			{				
				int frameType = getH264FrameType(cupertinoPacket);
				
				long DTSTimecode = cupertinoPacket.getAbsTimecode();
				// If no SEI messages can be extracted, the packet is left untouched, including any
				// embedded captions.
				H264SEIMessages messages = H264SEIMessages.extractSEIMessages(cupertinoPacket, super.nalUnitLen);
				if (messages == null)
					continue;

				if (this.stripEmbeddedCaptions)
				{
					CEA608SEIMessageUtils.removeCEA608Captions(messages);
				}
				
				// Frames of type 3 never carry captions; alignCaptionsToPackets skips the same
				// frames when counting.
				if (frameType != 3)
				{
					// Captions are handled one at a time: the earliest pending caption starts on
					// the first eligible frame whose DTS is strictly later than its timecode.
					if(captionByTimecode == null && timedText.size() > 0)
					{
						Long lowTimecode = timedText.firstKey();
						if (DTSTimecode > lowTimecode)
						{
							captionByTimecode = timedText.remove(lowTimecode);
							commandIndex = 0;							
						}
					}

					// Adds caption data to timecode that most closely precedes it.
					if (captionByTimecode != null)
					{
						
						commands = captionByTimecode.getCEA608Commands();						
						// Example: a caption of 70 commands with a limit of 31 is spread over
						// three frames as 31, 31 and 8 commands.
						int maxCommands = (commands.length - commandIndex);
						
						if (maxCommands > this.captionMaxCommandsPerFrame)
						{
							maxCommands = this.captionMaxCommandsPerFrame;
						}
						
						int totalCommands = maxCommands;
						byte[] seiData = buildSEICaptionBytes(commands, commandIndex, totalCommands);
						
						// commandIndex advances only when SEI bytes were built.
						if (seiData != null)
						{
							commandIndex += totalCommands;
							messages.setModified(true);
							messages.addMessage(new H264SEIMessage(payloadType, seiData, 0, seiData.length));
						}
						
						// When the caption is used up, the next pending caption can start on a
						// later frame.
						if (commandIndex >= commands.length)
						{
							commandIndex = 0;
							captionByTimecode = null;
						}
					}
				}


				// The packet data is rewritten only when a caption was added, or when the SEI
				// handling marked the messages as modified.
				if (messages.isModified())
				{
					messages.injectSEIMessages(cupertinoPacket, super.nalUnitLen);
				}

			} 
		}
		
		
	}
	
	/**
	 * Makes sure the last caption of the chunk has enough frames before the chunk ends. It counts
	 * ceil(commands / maxCommandsPerFrame) eligible frames backwards from the last packet and
	 * takes the timecode of the packet where the count reaches 0. If that is earlier than the
	 * caption's key, the caption moves there. Example: 70 commands at 9000 with limit 31 need 3
	 * frames; if the third eligible frame from the end is at 8900, the caption is moved to 8900.
	 */
	private final void alignCaptionsToPackets(List<MediaReaderH264Packet> packets, int maxCommandsPerFrame, TreeMap<Long, TimedTextCEA608> timedText) 
	{
		if (timedText.isEmpty())
		{
			return;
		}
		
		Long lastKey = timedText.lastKey();
		TimedTextCEA608 lastItem = timedText.get(lastKey);
		
		int totalCommands = lastItem.getCEA608Commands().length;
		// ceil(70 / 31) = 3; a caption with 0 commands needs 0 frames and takes the timecode of
		// the last packet checked.
		int numVideoFramesNeeded = (int)Math.ceil(((double)totalCommands) / ((double)maxCommandsPerFrame));
		long frameStartTimecode = lastKey;
		
		int numPackets = packets.size();
		for (int i = (numPackets - 1); i >= 0; --i) 
		{
			MediaReaderH264Packet packet = packets.get(i);
			AMFPacket cupertinoPacket = packet.getPacket();
			if (cupertinoPacket == null)
			{
				continue;
			}
			
			if (cupertinoPacket.getSize() >= 2)
			{
				int type = cupertinoPacket.getType();
				int data0 = cupertinoPacket.getSecondByte();
				// non key H.264 video frames carry the caption data
				if (cupertinoPacket != null && type == 9 && (this.videoCodec == 7 && (data0 != 0))) 
				{				
					int frameType = getH264FrameType(cupertinoPacket);
					if (frameType != 3)
					{
						--numVideoFramesNeeded;
					}
				} 
			}
			
			// The check runs after every non-null packet, not only after video frames; if there
			// are too few frames, frameStartTimecode stays at lastKey and nothing moves.
			if (numVideoFramesNeeded == 0)
			{
				frameStartTimecode = cupertinoPacket.getAbsTimecode();
				break;
			}
		}
		
		if (frameStartTimecode < lastKey)
		{
			// Every entry keyed in [frameStartTimecode, lastKey], both ends included, is removed,
			// and then the last caption is stored at frameStartTimecode; captions that were in
			// that range are dropped.
			Map<Long, TimedTextCEA608> subList = TreeMapUtils.subMapCopy(timedText, frameStartTimecode, true, lastKey, true);
			for (Long timecode : subList.keySet())
			{
				timedText.remove(timecode);
			}
			timedText.put(frameStartTimecode, lastItem);
		}
	}
	
	/**
	 * Returns the FLV frame type of the packet. Type 2 is refined by parsing the NAL units that
	 * follow the 5-byte FLV AVC video header, using the base class NAL length size; packets of 5
	 * bytes or fewer keep type 2.
	 */
	private final int getH264FrameType(AMFPacket cupertinoPacket)
	{	
		int frameType = FLVUtils.getVideoFrameType(cupertinoPacket);
		if (frameType == 2) 
		{
			if (cupertinoPacket.getSize() > 5) 
			{
				byte[] packetData = cupertinoPacket.getData();			
				frameType = H264Utils.extractFrameType(packetData,5,packetData.length - 5, super.nalUnitLen);	
			}
		}
		
		return frameType;
	}
	
	/**
	 * Builds an SEI payload: the start code, the byte 0x03, a flags byte holding the command
	 * count, 0xff, three bytes per command, and a closing 0xff. The length is the start code
	 * length + 1 + 2 + 3n + 1; for example 31 commands add 97 bytes to the start code. Commands
	 * are read from startIndex to startIndex + numCommands - 1.
	 */
	private final byte[] buildSEICaptionBytes(CEA608Command[] commandsList, int startIndex, int numCommands) 
	{
		byte[] seiData = new byte[ClosedCaptionCEA608Utils.SEI_STARTCODE.length + 1 + 2 + (numCommands * 3) + 1];
		
		
		int pos = 0;
		int offset = 0;
		
		System.arraycopy(ClosedCaptionCEA608Utils.SEI_STARTCODE, pos, seiData, offset, ClosedCaptionCEA608Utils.SEI_STARTCODE.length);
		offset += ClosedCaptionCEA608Utils.SEI_STARTCODE.length;
		
		seiData[offset] = 0x03;
		offset++;
		
		// The count sits in the low bits with bits 0x40 and 0x80 set; for example 8 commands give
		// 0x08 | 0x40 | 0x80 = 0xC8. The default limit of 31 keeps the count within five bits.
		byte flags = (byte)numCommands;
		flags |= 0x40;
		flags |= 0x80;
		seiData[offset] = flags;
		offset++;
		
		seiData[offset] = (byte)(0xff);
		offset++;
		
		for (int i = 0; i < numCommands; ++i) {
			// marker bits = 11111, cc_valid is set to 1 and cc_type = 0 which indicates pair of NTSC cc_data_1 and cc_data_2
			seiData[offset] = (byte)(0xfc);
			offset++;
					
			// cc_data_1 - parity bit & 7bit odd field
			
			seiData[offset] = ClosedCaptionCEA608Utils.calcParity((byte) ((commandsList[startIndex + i].command >> 8) & 0xFF));
			offset++;

			// cc_data_2 - parity bit & 7bit even field
			
			seiData[offset] = ClosedCaptionCEA608Utils.calcParity((byte) (commandsList[startIndex + i].command & 0xFF));
			offset++;
		}
	
		// end marker
		seiData[offset] = (byte)0xff;
		offset++;	

		return seiData;
	}
	
		
}
