/*
 * Reads an MP4 file through the H.264 HTTP reader base class and serves it as Smooth Streaming
 * fragments. indexEntry runs under the shared lock and builds, for each track, a sorted map from
 * fragment start time to sample position. Times in these maps are in 100-nanosecond units, counted
 * from the first indexed fragment. The same pass fills the audio and video media info that
 * describes each track. getAudioFragment and getVideoFragment look a time up in those maps, read
 * that span of samples, optionally encrypt them or carry their existing PlayReady data, and pass
 * the frames to createAudioFragment or createVideoFragment, which write one moof plus mdat each.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.HTTPCryptoHolder;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Chunk;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264HTTPBase;
import com.lanteza.wms.httpstreamer.model.MediaReaderH264Packet;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.ac3.AC3Frame;
import com.lanteza.wms.media.ac3.AC3Utils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTMediaCursor;
import com.lanteza.wms.stream.MediaReaderEncInfo;

import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MediaReaderH264SmoothStreamer extends MediaReaderH264HTTPBase implements IMediaReaderSmoothStreamer
{
	/**
	 * Crypto holder that also records the sample description index (-1 when unset), whether the
	 * sample is a key frame, and the media packet the sample belongs to.
	 */
	class HTTPCryptoHolderSmooth extends HTTPCryptoHolder
	{
		public long sampleDesc = -1;
		public SmoothStreamingMediaPacket pendingFrame = null;
		public boolean isKey = false;

		public HTTPCryptoHolderSmooth(long sample, long sampleDesc, boolean isKey, int mediaBos, byte[] iv, int ivOffset, int ivLength, SmoothStreamingMediaPacket pendingFrame)
		{
			super(sample, mediaBos, iv, ivOffset, ivLength);
			this.sampleDesc = sampleDesc;
			this.isKey = isKey;
			this.pendingFrame = pendingFrame;
		}
	}

	/**
	 * Class-level defaults that the instance fields below start from; nothing in this class reads
	 * them from configuration.
	 */
	public static final int MINCHUNKDURATION = 10000;
	public static final int SORTBUFFERDURATION = 500;
	public static final int MAXCHUNKCOUNT = 10;
	public static final int PLAYLISTCHUNKCOUNT = 3;
	public static final int TARGETDURATION = MINCHUNKDURATION;
	public static final int ENCODINGSLOP = 100;

	public static final int BITRATESAMPLES = 1000;
	public static final int PLAYREADY_BUFFERSIZE = 2*1024;
	
	private int minChunkDuration = MINCHUNKDURATION;
	private int sortBufferDuration = SORTBUFFERDURATION;
	private int encodingSlop = ENCODINGSLOP;
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int targetDuration = TARGETDURATION;
	private int manifestLookbackCount = PLAYLISTCHUNKCOUNT;
	/**
	 * Values below 2 make getVideoFragment rewrite each H.264 frame into delimited NAL units
	 * before packaging it.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 0;
	protected boolean isSmoothVideo = false;
	protected boolean isSmoothAudio = false;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * Milliseconds of slack, used when indexing video from a non-zero start. If the first key
	 * frame at or after the start lies further away than this, the key frame before the start is
	 * indexed as well.
	 */
	protected int playStartTolerance = 500;
	
	/**
	 * Stays true until init has read the configuration once; after that, init returns at once.
	 */
	protected boolean init = true;
	
	@Override
	public void open(String path, String name)
	{
		// The base class opens only the tracks whose flags are set, so these flags must be copied
		// before super.open runs; cursor type 0 is selected at the same point.
		super.openVideoTrack = isSmoothVideo;
		super.openAudioTrack = isSmoothAudio;		
		this.setCursorType(0);
		super.open(path, name);
	}

	/**
	 * Reads the file-read options twice: first from the global properties, then from the
	 * application instance's HTTP streamer properties. The instance values override the global
	 * ones, and each lookup falls back to the current value when the key is absent. If there is no
	 * application context, the method returns with init still true, so the next call tries again.
	 */
	public void init(HTTPStreamerSmoothStreamerIndexEntry streamerIndexEntry)
	{
		if (!init)
			return;
        
		IHTTPStreamerSmoothStreamerIndex streamerIndex = streamerIndexEntry.getStreamerIndex();
		IHTTPStreamerApplicationContext appContext = streamerIndex.getAppContext();
		if (appContext == null)
			return;
		
		WMSProperties props = appContext.getProperties();
		WMSProperties appInstanceProps = appContext.getAppInstance().getHTTPStreamerProperties();

		// Two pairs of keys both feed optimizeFileReads. Later lookups win, so a present
		// instance-level key from the second pair decides the final value.
		this.optimizeFileReads = props.getPropertyBoolean(Base64.regionMatches(10 + 3, ""), this.optimizeFileReads);
		this.optimizeFileReads = appInstanceProps.getPropertyBoolean(JSON.subSequence("", 12 - -33), this.optimizeFileReads);

		this.optimizeFileReads = props.getPropertyBoolean(Base64.regionMatches(45 * 25, ""), this.optimizeFileReads);
		this.optimizeFileReads = appInstanceProps.getPropertyBoolean(Base64.regionMatches(3 * 15, ""), this.optimizeFileReads);
		
		this.optimizeFileReadsBufferSize = props.getPropertyInt(JSON.subSequence("", 9 + 57), this.optimizeFileReadsBufferSize);
		this.optimizeFileReadsBufferSize = appInstanceProps.getPropertyInt(JSON.subSequence("", 656 / 109), this.optimizeFileReadsBufferSize);		
		
		init = false;
	}

	@Override
	public void indexEntry(HTTPStreamerSmoothStreamerIndexEntry streamerIndexEntry)
	{
		// init runs before the lock is taken; the options it sets must be in place before any
		// track data is read.
		init(streamerIndexEntry);
		
		synchronized (lock)
		{
			try
			{
				long start = streamerIndexEntry.getPlayStart();
				long duration = streamerIndexEntry.getPlayDuration();
				streamerIndexEntry.getPlaySeek();

				QTAtommoov moovAtom = container.getMoovAtom();
				// Copies the PlayReady header data found in the moov box onto the index entry so
				// the manifest can carry it.
				streamerIndexEntry.setPlayReadyMediaInfo(moovAtom.getPlayReadyInfo());

				QTAtomtrak audioTrak = moovAtom.getAudioTrack(trackIndexAudio);
				// Audio is switched off on the entry when the file has no such track or when the
				// entry did not ask for audio; the fragment map is then never set.
				if (audioTrak == null || !streamerIndexEntry.isAudio())
				{
					streamerIndexEntry.setAudio(false);
				}
				else
				{
					SmoothStreamingMediaInfoAudio mediaInfoAudio = streamerIndexEntry.getMediaInfoAudio();

					// calc average audio bitrate
					double audioDuration = 0.0;
					int audioBitrate = 0;
					long timeScale = audioTrak.getMdiaAtom().getTimescale();
					long duration2 = audioTrak.getMdiaAtom().getDuration();
					// Average bitrate is total bytes times 8 divided by track seconds. For
					// example, 1,000,000 bytes over a duration of 62.5 s gives round(8,000,000 /
					// 62.5) = 128000 bits per second, which is stored on both the media info and
					// the entry.
					audioDuration = (double) duration2 / (double) timeScale;
					if (audioDuration >= 0)
					{
						long audioSize = cursor.audioGetTotalTrackSize();
						audioBitrate = (int) Math.round(((double) audioSize * (long) (8)) / audioDuration);
						mediaInfoAudio.setAudioBitrate(audioBitrate);
						streamerIndexEntry.setEntryBitrateAudio(audioBitrate);
					}
					
					isPlayReadyEncryptedAudio = audioTrak.isPlayReadySampleInfo();
					// Whether decryption is needed depends only on the reader's encryption info
					// (see isPlayReadyDecryptRequired), not on this track's sample info.
					streamerIndexEntry.setPlayReadyDecrypt(this.isPlayReadyDecryptRequired());

					extractCodecInfoAudio(audioTrak, streamerIndexEntry.getCodecInfoAudio());
					// store audio trak duration
					mediaInfoAudio.setAudioTrackDuration(cursor.audioTimecodeToTimeSL(duration2));

					// store fragment info
					SortedMap<Long, SmoothStreamerIndexBaseFrag> ssFrags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();
					streamerIndexEntry.setAudioFrags(ssFrags);

					// calculate audio fragments
					long audioSampleCursor = -1;
					long audioSampleCount = cursor.getAudioSampleCount();
					long audioBaseTimecode = -1;
					if (audioSampleCount >= 0)
					{
						long lastChunkTimecode = 0;
						long seek = 0;
						// With a non-zero start, audio is aligned to the video start time kept on
						// the shared index, not to start itself. The video key-frame pass further
						// down this method is what writes that value. With start 0, the map is
						// seeded with a fragment at time 0 and sample 0.
						if (start > 0)
						{
							seek = streamerIndexEntry.getStreamerIndex().getIndexVideoStartTimecode();
						}
						else
						{
							audioBaseTimecode = 0;
							ssFrags.put(new Long(0), new SmoothStreamerIndexAudioFrag(0, 0));
						}

						boolean firstSample = true;
						long audioTimescale = cursor.getAudioTimescale();

						long foundFrameTimecode = 0;
						long lastPosStatFrameTimecode = 0;
						long foundFrameTimecodeSL = 0;
						long audioSampleRate = -1;
						long zeroFrameSampleDesc = -1;
						long tmpSampleRate = -1;
						long sampleDesc = -1;

						
						// Stops before the last sample, so the last sample is never chosen as a
						// fragment start.
						for (long sampleCount = 0; sampleCount < (audioSampleCount - 1); sampleCount+=1)
						{
							long sample = cursor.audioSampleToTimecode(sampleCount);
							long timecode = cursor.audioTimecodeToTimeMillis(sample);
							long timecodeSL = cursor.audioTimecodeToTimeSL(sample);
							long sampleDescFrame = cursor.getSampleDesc();

							// For AAC (codec 10), the codec config is decoded again whenever the
							// sample description changes. tmpSampleRate takes the sampling rate,
							// and audioSampleRate takes the number of samples in one frame.
							if (audioCodec == 10 && sampleDesc != sampleDescFrame)
							{
								byte[] codecConfig = getAudioCodecConfig(sampleDescFrame);
								if (codecConfig != null)
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
									{
										tmpSampleRate = aacFrame.getSampleRate();
										audioSampleRate = aacFrame.getSampleCount();
									}
								}
								sampleDesc = sampleDescFrame;
							}
							// When the AAC sampling rate differs from the track timescale,
							// fragment times come from a running count of samples at the codec
							// rate instead of from the timescale conversion. This count is
							// audioSampleCursor at rate zeroFrameSampleDesc, and it keeps fragment
							// times on frame boundaries.
							if (audioCodec == 10 && tmpSampleRate > 0 && (audioTimescale != tmpSampleRate))
							{
								if (zeroFrameSampleDesc != -1 && (zeroFrameSampleDesc == tmpSampleRate))
								{
									long newAudioSampleCursor = audioSampleCursor + audioSampleRate;
									// Example at 44100 Hz with 1024-sample frames: a cursor of
									// 44100 becomes 45124, which is round(1023.2) = 1023 ms. If
									// the millisecond timecode is 1022 to 1024, the pad is at most
									// 1 and timecodeSL becomes 45124 * 10000000 / 44100 =
									// 10232199. Otherwise the count is resynchronised from the
									// millisecond time.
									int pad = (int)(Math.abs(Math.round(newAudioSampleCursor * 1000.0 / (double)zeroFrameSampleDesc) - timecode));
									if (pad <= 1)
									{
										timecodeSL = newAudioSampleCursor * 10000000L / zeroFrameSampleDesc;
										audioSampleCursor = newAudioSampleCursor;
									}
									else 
									{
										audioSampleCursor = Math.round(timecode * (double)zeroFrameSampleDesc / 1000.0D);
									}
								}
								else
								{
									// The first time a differing rate is seen, the rate is stored
									// and the counter is derived from the current millisecond
									// time.
									zeroFrameSampleDesc = tmpSampleRate;
							        audioSampleCursor = Math.round(timecode * (double)zeroFrameSampleDesc / 1000.0D);
								}
							}	
							
							// Before the seek point, samples are only remembered and skipped. The
							// continue also skips the firstSample reset, so this branch keeps
							// running until a sample at or after the seek point is reached.
							if (firstSample && start > 0)
							{
								if (timecode < seek)
								{
									foundFrameTimecode = sampleCount;
									foundFrameTimecodeSL = sample;
									lastPosStatFrameTimecode = timecode;
									continue;
								}

								// select the frame which is closest to the seek point
								long diff1 = Math.abs(timecode - seek);
								long diff2 = Math.abs(lastPosStatFrameTimecode - seek);
								if (diff2 < diff1)
								{
									sampleCount = foundFrameTimecode;
									sample = foundFrameTimecodeSL;
									timecode = lastPosStatFrameTimecode;
								}

								// The first fragment stored sets the base, so the map's first key
								// is 0 and later keys are offsets from it.
								if (audioBaseTimecode < 0)
									audioBaseTimecode = timecodeSL;

								ssFrags.put(new Long(timecodeSL - audioBaseTimecode), new SmoothStreamerIndexAudioFrag(timecodeSL, sampleCount));

								lastChunkTimecode = timecode;
							}
							firstSample = false;

							// Past the end of the play window, indexing stops and the last
							// fragment gets an explicit end in 100-nanosecond units. For example,
							// start 10000 ms and duration 20000 ms give 30000 * 10000 = 300000000.
							if (duration > 0 && timecode >= start + duration)
							{
								if (ssFrags.size() > 0)
								{
									SmoothStreamerIndexBaseFrag k = ssFrags.get(ssFrags.lastKey());
									k.endTimecode = (start + duration) * 10000;
								}

								break;
							}

							// add to chunk lists
							if ((timecode - lastChunkTimecode) >= audioChunkDuration)
							{
								if (audioBaseTimecode < 0)
									audioBaseTimecode = timecodeSL;

								ssFrags.put(new Long(timecodeSL - audioBaseTimecode), new SmoothStreamerIndexAudioFrag(timecodeSL, sampleCount));

								lastChunkTimecode = timecode;
							}
						}
					}

					// Builds the codec private data and format fields for the manifest; which
					// fields get filled depends on the codec. audioWaveFormatEx stays null when no
					// usable config is found.
					byte[] audioWaveFormatEx = null;
					if (audioCodec == 10)
					{
						// The config of sample description 0 describes the whole track here, even
						// if later descriptions differ.
						byte[] ac = getAudioCodecConfig(0);
						if (ac != null)
						{
							audioWaveFormatEx = AACUtils.codecConfigToWaveFormatEX(ac, 0, ac.length);
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(ac, 0);
							if (aacFrame != null)
							{
								mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
								mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
								mediaInfoAudio.setAudioBitsPerSample(16); // assume
								// Packet size is channels times 2 bytes for the assumed 16-bit
								// samples; stereo gives 4.
								mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels() * (16 / 8));
							}
							mediaInfoAudio.setAudioFourCC(Base64.regionMatches(537 / 170, ""));
							mediaInfoAudio.setAudioTag(JSON.subSequence("", 61 * 35));
						}
					}
					else if (audioCodec == 1)
					{
						QTAtomstbl stblAtom = null;
						if (audioTrak != null)
							stblAtom = audioTrak.getMdiaAtom().getMinfAtom().getStblAtom();
						if (stblAtom != null)
						{
							boolean code3 = false;
							// The dac3 box is tried first. If it is missing, the dec3 box is used
							// and code3 is set, which also selects the other FourCC below.
							byte[] ac3ConfigData = stblAtom.getDAC3Data();
							if (ac3ConfigData == null)
							{
								ac3ConfigData = stblAtom.getDEC3Data();
								code3 = true;
							}

							if (ac3ConfigData != null)
							{
								AC3Frame ac3Frame = AC3Utils.boxToAC3Frame(ac3ConfigData, 0, ac3ConfigData.length, code3);
								if (ac3Frame != null)
								{
									audioWaveFormatEx = AC3Utils.ac3FrameToSmoothPrivateData(ac3Frame, ac3ConfigData);
									

									QTMediaCursor audioTrakCursor = new QTMediaCursor(audioTrak);
									mediaInfoAudio.setAudioSamplingRate(ac3Frame.getSampleRate());
									mediaInfoAudio.setAudioChannels(ac3Frame.getChannels());
									mediaInfoAudio.setAudioBitsPerSample(16); // assume
									// Packet size comes from the sample size reported by a new
									// cursor on the audio track, not from the channel count.
									mediaInfoAudio.setAudioPacketSize((int) audioTrakCursor.getSize());
									mediaInfoAudio.setAudioFourCC(code3 ? Base64.regionMatches(71 + 125, "") : JSON.subSequence("", 7 * 3));
									mediaInfoAudio.setAudioTag(JSON.subSequence("", 44 + 83));
								}
							}
						}
					}
					else if (audioCodec == 2)
					{
						boolean validSample = false;
						while (true)
						{
							int type = cursor.getCurrentType();
							cursor.getSample();

							if (type == 8)
							{
								long loc = cursor.getFileLoc();
								int len = (int) cursor.getSize();
								if (len < 4)
								{
									// skip invalid sample
								}
								else
								{
									byte[] mp3Buf = new byte[len];
									int lenRead = 0;
									// The seek and read must happen together, so they run under
									// the stream's monitor; another reader seeking in between
									// would move the read position.
									synchronized (videoFileStream)
									{
										videoFileStream.seek(loc);
										lenRead = videoFileStream.read(mp3Buf, 0, len);
									}

									if (lenRead != len)
									{
										// skip invalid sample
										mp3Buf = null;
									}

									if (mp3Buf != null)
									{
										byte[] frameHeaderBytes = new byte[4];
										System.arraycopy(mp3Buf, 0, frameHeaderBytes, 0, frameHeaderBytes.length);
										audioWaveFormatEx = MP3Utils.mp3FrameToWaveFormatEX(frameHeaderBytes);
										MP3HeaderData hd = new MP3HeaderData();
										int syncBits = MP3BufferedDecoder.syncHeader((byte) 0, frameHeaderBytes, hd);
										// A zero result means no frame header was found; rate and
										// channels are then left unset, but the FourCC and tag are
										// still written and the scan ends.
										if (syncBits != 0)
										{
											MP3BufferedDecoder.decodeHeader(syncBits, 0, hd);
											int channelCount = 2;
											int sampleRate = MP3BufferedDecoder.frequency(hd);
											// In MPEG audio headers, mode 3 is single channel;
											// every other mode is counted as two channels.
											switch (hd.h_mode)
											{
												case 0:
												case 1:
												case 2:
													channelCount = 2;
													break;
												case 3:
													channelCount = 1;
													break;
												default:
													break;
											}

											mediaInfoAudio.setAudioSamplingRate(sampleRate);
											mediaInfoAudio.setAudioChannels(channelCount);
											mediaInfoAudio.setAudioBitsPerSample(16); // assume
											mediaInfoAudio.setAudioPacketSize(channelCount * (16 / 8));
										}
										mediaInfoAudio.setAudioFourCC(JSON.subSequence("", 13 * 3));
										mediaInfoAudio.setAudioTag((hd.h_layer < 3) ? Base64.regionMatches(9 * 3, "") : Base64.regionMatches(158 / 42, ""));
										validSample = true;
									}
								}
							}

							cursor.moveNextSample();

							if (validSample)
								break;

							if (cursor.isAtEnd())
								break;
						}

						// The scan advanced the shared cursor, so it is rewound before the cursor
						// is used again.
						rewind();
					}

					mediaInfoAudio.setAudioWaveFormatEx(audioWaveFormatEx);

				}

				QTAtomtrak videoTrak = moovAtom.getVideoTrack(trackIndexVideo);
				// Video is switched off on the entry when the track is missing or not requested;
				// the video fragment map is then never set.
				if (videoTrak == null || !streamerIndexEntry.isVideo())
				{
					streamerIndexEntry.setVideo(false);
				}
				else
				{
					SmoothStreamingMediaInfoVideo mediaInfoVideo = streamerIndexEntry.getMediaInfoVideo();

					QTAtomstbl stblAtom = null;
					if (videoTrak != null)
						stblAtom = videoTrak.getMdiaAtom().getMinfAtom().getStblAtom();

					isPlayReadyEncryptedVideo = videoTrak.isPlayReadySampleInfo();
					streamerIndexEntry.setPlayReadyDecrypt(this.isPlayReadyDecryptRequired());

					extractCodecInfoVideo(videoTrak, streamerIndexEntry.getCodecInfoVideo());

					SortedMap<Long, SmoothStreamerIndexBaseFrag> ssFrags = new TreeMap<Long, SmoothStreamerIndexBaseFrag>();

					streamerIndexEntry.setVideoFrags(ssFrags);

					
					long videoSampleCursor = -1;

					long videoBaseTimecode = -1;

					// Video fragments start only on key frames, so a track without key frames gets
					// an empty map and a warning.
					int keyFrameCount = cursor.getVideoKeyFrameCount();
					if ((keyFrameCount <= 0) && (videoTrak != null))
					{
						WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).warn(JSON.subSequence("", -20 - 20) + stream.getContextStr() + Base64.regionMatches(9 + 87, ""));
					}
					if (keyFrameCount > 0)
					{
						long foundFrameTimecode = 0;
						long lastPosStatFrameTimecode = 0;
						long foundFrameTimecodeSL = 0;

						boolean firstKeyFrame = true;
						// index start timecode is stored only once
						boolean startTimecodePending = true;
						for (int keyCount = 0; keyCount < keyFrameCount; keyCount++)
						{
							long keySample = cursor.getVideoKeyFrameSample(keyCount);
							// A negative sample number means the key frame could not be mapped,
							// and that key frame is skipped.
							if (keySample < 0)
								continue;
							long kTimecodeSL = cursor.videoSampleToTimecode(keySample);
							long kTimecode = cursor.videoTimecodeToTimeMillis(kTimecodeSL);
							long kTimecodeT = cursor.videoTimecodeToTimeSL(kTimecodeSL);

							// Before the start time, key frames are only remembered. At the first
							// key frame at or after the start, if it lies more than
							// playStartTolerance later, the key frame before the start is also
							// indexed and becomes the index start. Example: start 10000 ms,
							// previous key 8000, found key 12000. The gap is 2000 > 500, so
							// fragments are kept at 8000 and 12000 and the index start is 8000. A
							// key frame found at 10300 would be kept alone.
							if (firstKeyFrame && start > 0)
							{
								if (kTimecode < start)
								{
									foundFrameTimecode = keySample;
									lastPosStatFrameTimecode = kTimecode;
									foundFrameTimecodeSL = kTimecodeT;
									continue;
								}

								if (Math.abs(kTimecode - start) > this.playStartTolerance)
								{
									if (startTimecodePending)
									{
										streamerIndexEntry.getStreamerIndex().setIndexVideoStartTimecode(lastPosStatFrameTimecode);
										startTimecodePending = false;
									}
	
									if (videoBaseTimecode < 0)
										videoBaseTimecode = foundFrameTimecodeSL;
	
									ssFrags.put(new Long(foundFrameTimecodeSL - videoBaseTimecode),
											new SmoothStreamerIndexVideoFrag(foundFrameTimecodeSL, foundFrameTimecode));
								}
							}
							firstKeyFrame = false;

							// The video cut-off uses a strict greater-than, so a key frame exactly
							// at the end of the window is still indexed; the audio loop stops on
							// equality.
							if (duration > 0 && kTimecode > start + duration)
							{
								if (ssFrags.size() > 0)
								{
									SmoothStreamerIndexBaseFrag k = ssFrags.get(ssFrags.lastKey());
									k.endTimecode = (start + duration) * 10000;
								}
								break;
							}

							// The index start time, in milliseconds, is written once per pass,
							// from the earliest key frame kept. The audio pass reads it as its
							// seek target.
							if (startTimecodePending)
							{
								streamerIndexEntry.getStreamerIndex().setIndexVideoStartTimecode(kTimecode);
								startTimecodePending = false;
							}

							if (videoBaseTimecode < 0)
								videoBaseTimecode = kTimecodeT;

							// add to chunk lists
							ssFrags.put(new Long(kTimecodeT - videoBaseTimecode), new SmoothStreamerIndexVideoFrag(kTimecodeT, keySample));
						}
					}

					double videoDuration = 0.0;
					int videoBitrate = 0;
					long timeScale = videoTrak.getMdiaAtom().getTimescale();
					long duration2 = videoTrak.getMdiaAtom().getDuration();
					// Same average-bitrate formula as for audio: bytes times 8 over track seconds.
					videoDuration = (double) duration2 / (double) timeScale;
					if (videoDuration >= 0)
					{
						long videoSize = cursor.videoGetTotalTrackSize();
						videoBitrate = (int) Math.round(((double) videoSize * (long) (8)) / videoDuration);
						mediaInfoVideo.setVideoBitrate(videoBitrate);

						streamerIndexEntry.setEntryBitrateVideo(videoBitrate);
					}

					mediaInfoVideo.setVideoTrackDuration(cursor.videoTimecodeToTimeSL(duration2));
					mediaInfoVideo.setVideoFourCC(Base64.regionMatches(23 + 59, ""));
					if (stblAtom != null)
					{
						mediaInfoVideo.setVideoWidth(stblAtom.getFrameWidth());
						mediaInfoVideo.setVideoHeight(stblAtom.getFrameHeight());
						mediaInfoVideo.setDisplayWidth(stblAtom.getDisplayWidth());
						mediaInfoVideo.setDisplayHeight(stblAtom.getDisplayHeight());
					}

					// Codec private data for the manifest is built from the SPS and PPS in the
					// avcC of sample description 0.
					byte[] ac = getVideoCodecConfig(0);
					if (ac != null)
					{
						H264CodecConfigParts h264CodecConfig = H264Utils.breakApartAVCC(ac, 0, ac.length);
						if (h264CodecConfig != null)
						{
							mediaInfoVideo.setVideoCodecPrivateData(H264Utils.configPartsToSmoothPrivateData(h264CodecConfig));
						}

					}
				}

				if (httpStreamerSession != null)
				{
					// Registers the stream's byte length and its duration in seconds (the
					// millisecond duration divided by 1000) with the session, when one is set.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(streamerIndexEntry.getStreamName(), length, (double) this.duration / 1000.0);
					httpStreamerSession.putFileInfo(streamerIndexEntry.getStreamName(), fileInfo);
				}
			}
			catch (Exception ex)
			{
				// Any failure is logged and leaves the entry as far as it had been filled; the
				// caller is not told.
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.regionMatches(30 + 35, ""), ex);
			}
		}

		return;
	}

	public static final int AUDIODURATIONTARGET = 2000;
	/**
	 * Milliseconds between audio fragment starts, used by indexEntry.
	 */
	private int audioChunkDuration = AUDIODURATIONTARGET;
	

	/**
	 * Returns one audio fragment, or null when the time is past the last indexed fragment or when
	 * no frames are read. timecode is expected to be a key of the audio map, because the first key
	 * at or after it is used.
	 */
	@Override
	public SmoothStreamerFileFragmentList getAudioFragment(HTTPStreamerSmoothStreamerIndexEntry streamerIndexEntry, long timecode, int readBitrate)
	{
		PacketFragmentList audioPacketFragmentList = null;
		boolean fillSuccessful = true;

		IHTTPStreamerSession httpStreamerSession = null;
		IHTTPStreamerSmoothStreamerIndex streamerIndex = streamerIndexEntry.getStreamerIndex();
		if(streamerIndex != null)
			httpStreamerSession = streamerIndex.getHttpStreamerSession();
		
		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		SmoothStreamingPendingFragment pendingFrameFragment = null;
		PlayReadySampleData playReadySampleData = null;

		synchronized (lock)
		{
			try
			{
				SmoothStreamerIndexBaseFrag audioFrag = null;
				SmoothStreamerIndexBaseFrag audioFrag2 = null;

				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = streamerIndexEntry.getAudioFrags();
				if (audioFrags != null)
				{
					// Example: keys 0, 20000000 and 40000000, asked for 20000000. The chunk starts
					// at the second fragment's sample, ends before the third fragment's sample,
					// and takes the third fragment's time as lastTimecode.
					SortedMap<Long, SmoothStreamerIndexBaseFrag> tailMap = audioFrags.tailMap(new Long(timecode));
					if (tailMap.size() > 0)
					{
						audioFrag = tailMap.get(tailMap.firstKey());
						chunk.startSample = audioFrag.sample;
						chunk.startTimecode = audioFrag.timecode;
						
						chunk.bitrate = readBitrate;
						
						// For the last fragment there is no next entry. The end comes from the
						// explicit end time set by a duration cut-off, or else from the whole
						// track duration, and no end sample is set.
						if (tailMap.size() <= 1)
						{
							if (audioFrag.endTimecode>0)
								chunk.lastTimecode = audioFrag.endTimecode;
							else
								chunk.lastTimecode = streamerIndexEntry.getMediaInfoAudio().getAudioTrackDuration();
						}
						else
						{
							Iterator<SmoothStreamerIndexBaseFrag> itr = tailMap.values().iterator();
							audioFrag2 = itr.next();
							audioFrag2 = itr.next();
							chunk.endSample = audioFrag2.sample;
							chunk.lastTimecode = audioFrag2.timecode;
						}

						chunk.endTimecode = audioFrag.endTimecode;

						// Two PlayReady modes. If the source samples are encrypted and no
						// decryption is set up, their existing sample data is copied from the
						// file. Otherwise, if the index has key info, the clear samples are
						// encrypted here. Sample data is gathered only in these two cases.
						QTAtomtrak audioTrak = this.getTrackAudioAtom(this.trackIndexAudio);
						boolean isPlayReadyEncrypted = audioTrak.isPlayReadySampleInfo();
						if(isPlayReadyDecryptRequired())
							isPlayReadyEncrypted = false;
						PlayReadyKeyInfo playReadyKeyInfo = null;
						PlayReadyEncryptor playReadyEncryptor = null;
						if(!isPlayReadyEncrypted)
						{
							playReadyKeyInfo = streamerIndexEntry.getStreamerIndex().getPlayReadyKeyInfo();
							playReadyEncryptor = streamerIndexEntry.getStreamerIndex().getPlayReadyEncryptorAudio();
						}
						
						if(isPlayReadyEncrypted || (playReadyKeyInfo != null))
							playReadySampleData = new PlayReadySampleData();
						
						// fillChunkAudio reads the packets from startSample up to endSample into
						// chunk.packets and sets chunk.successful.
						fillChunkAudio(httpStreamerSession, chunk);
						if (!chunk.successful)
							fillSuccessful = false;

						for (MediaReaderH264Packet mediaPacket : (List<MediaReaderH264Packet>) (List) chunk.packets)
						{
							long timecodeALT = mediaPacket.getTimecodeAlt();
							AMFPacket packet = mediaPacket.getPacket();
							long sample = mediaPacket.getSample();

							// Codec config packets are left out, since the config travels in the
							// manifest and not in fragments.
							if (FLVUtils.isAudioCodecConfig(packet))
							{
								continue;
							}

							byte[] data = packet.getData();
							int offset = mediaPacket.getDataOffset();
							int size = data.length - offset;
							
							if(playReadyKeyInfo != null)
							{
								// Encryption overwrites the bytes of the packet's own array, so
								// the fragment built below already holds the encrypted data.
								PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptAudioInPlace(playReadyEncryptor, data, offset, size);
								if(playReadyEncryptionResult != null)
									playReadySampleData.add(playReadyEncryptionResult);
							}
							
							SmoothStreamingMediaPacket pendingFrame = new SmoothStreamingMediaPacket();
							pendingFrame.setType(8);
							pendingFrame.setTimecode(timecodeALT);
							pendingFrame.setFrameType(0);
							pendingFrame.getFragmentList().addPacketFragment(new PacketFragment(data, offset, size));

							if (pendingFrameFragment == null)
								pendingFrameFragment = new SmoothStreamingPendingFragment();

							pendingFrameFragment.frames.add(pendingFrame);
							if (pendingFrameFragment.startTime == -1)
								pendingFrameFragment.startTime = timecodeALT;
							pendingFrameFragment.size += size;
							
							// Copies the per-sample encryption data for this sample, read from the
							// file's metadata stream.
							if(playReadySampleData != null && playReadyKeyInfo == null)
								playReadySampleData.add(metaFileStream, audioTrak, sample);
							
						}
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.regionMatches(21 - 1, "") + timecode, ex);
			}
		}

		// Flushing and box writing run outside the lock, since they use only data already
		// collected in local variables.
		try
		{
			if(playReadySampleData != null)
				playReadySampleData.flush();
			
			if (pendingFrameFragment != null)
			{
				audioPacketFragmentList = createAudioFragment(streamerIndexEntry, pendingFrameFragment, playReadySampleData, chunk.lastTimecode, timecode);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(JSON.subSequence("", -54 - -24), ex);
			fillSuccessful = false;
		}

		SmoothStreamerFileFragmentList ssFileFragmentList = null;
		// Start time and duration are set on the returned list in the same 100-nanosecond units as
		// the map. fillSuccessful reports whether reading and packaging went through.
		if (audioPacketFragmentList != null)
		{
			ssFileFragmentList = new SmoothStreamerFileFragmentList(audioPacketFragmentList);
			ssFileFragmentList.fillSuccessful = fillSuccessful;

			audioPacketFragmentList.setStartTime(chunk.startTimecode);
			audioPacketFragmentList.setDuration(chunk.lastTimecode - chunk.startTimecode);
		}

		return ssFileFragmentList;
	}

	/**
	 * Works like getAudioFragment, but key-frame-based. Each frame is first normalised to 4-byte
	 * NAL length fields and, for major version below 2, to delimited NAL units; only after that is
	 * it encrypted.
	 */
	@Override
	public SmoothStreamerFileFragmentList getVideoFragment(HTTPStreamerSmoothStreamerIndexEntry streamerIndexEntry, long timecode, int readBitrate)
	{
		PacketFragmentList videoPacketFragmentList = null;
		boolean fillSuccessful = true;

		IHTTPStreamerSession httpStreamerSession = null;
		IHTTPStreamerSmoothStreamerIndex streamerIndex = streamerIndexEntry.getStreamerIndex();
		if(streamerIndex != null)
			httpStreamerSession = streamerIndex.getHttpStreamerSession();

		MediaReaderH264Chunk chunk = new MediaReaderH264Chunk();
		SmoothStreamingPendingFragment pendingFrameFragment = null;
		PlayReadySampleData playReadySampleData = null;

		synchronized (lock)
		{
			try
			{
				SmoothStreamerIndexBaseFrag videoFrag = null;
				SmoothStreamerIndexBaseFrag videoFrag2 = null; // next 

				SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = streamerIndexEntry.getVideoFrags();
				if (videoFrags != null)
				{
					SortedMap<Long, SmoothStreamerIndexBaseFrag> tailMap = videoFrags.tailMap(new Long(timecode));
					if (tailMap.size() > 0)
					{
						videoFrag = tailMap.get(tailMap.firstKey());
						chunk.startSample = videoFrag.sample;
						chunk.startTimecode = videoFrag.timecode;

						chunk.bitrate = readBitrate;

						if (tailMap.size() <= 1)
						{
							if (videoFrag.endTimecode>0)
								chunk.lastTimecode = videoFrag.endTimecode;
							else
								chunk.lastTimecode = streamerIndexEntry.getMediaInfoVideo().getVideoTrackDuration();
						}
						else
						{
							Iterator<SmoothStreamerIndexBaseFrag> itr = tailMap.values().iterator();
							videoFrag2 = itr.next();
							videoFrag2 = itr.next();
							chunk.endSample = videoFrag2.sample;
							chunk.lastTimecode = videoFrag2.timecode;
						}

						chunk.endTimecode = videoFrag.endTimecode;	

						QTAtomtrak videoTrak = this.getTrackVideoAtom(this.trackIndexVideo);
						boolean isPlayReadyEncrypted = videoTrak.isPlayReadySampleInfo();
						if(isPlayReadyDecryptRequired())
							isPlayReadyEncrypted = false;
						PlayReadyKeyInfo playReadyKeyInfo = null;
						PlayReadyEncryptor playReadyEncryptor = null;
						if(!isPlayReadyEncrypted)
						{
							playReadyKeyInfo = streamerIndexEntry.getStreamerIndex().getPlayReadyKeyInfo();
							playReadyEncryptor = streamerIndexEntry.getStreamerIndex().getPlayReadyEncryptorVideo();
						}
						
						if(isPlayReadyEncrypted || (playReadyKeyInfo != null))
							playReadySampleData = new PlayReadySampleData();

						fillChunkVideo(httpStreamerSession, chunk);
						if (!chunk.successful)
							fillSuccessful = false;

						long sampleDescCurrent = -1;
						H264CodecConfigParts h264CodecConfig = null;
						H264CodecConfigInfo h264CodecInfo = null;
						
						for (MediaReaderH264Packet mediaPacket : (List<MediaReaderH264Packet>) (List) chunk.packets)
						{
							long timecodeALT = mediaPacket.getTimecodeAlt();
							AMFPacket packet = mediaPacket.getPacket();
							// The composition offset in milliseconds becomes 100-nanosecond units;
							// for example, 40 ms gives 400000.
							int cts = (int) (FLVUtils.getVideoTimecodeOffset(packet) * 10000);
							int frameType = FLVUtils.getVideoFrameType(packet);
							long sample = mediaPacket.getSample();
							long sampleDesc = mediaPacket.getSampleDesc();

							if (FLVUtils.isVideoCodecConfig(packet))
							{
								continue;
							}

							byte[] data = packet.getData();
							int offset = mediaPacket.getDataOffset();
							int size = data.length - offset;

							// The codec config is decoded only when the sample description
							// changes, because it gives the NAL length size and the parameter sets
							// used below.
							if (sampleDescCurrent != sampleDesc)
							{
								byte[] ac = getVideoCodecConfig(sampleDesc);
								if (ac != null)
								{
									h264CodecConfig = H264Utils.breakApartAVCC(ac, 0, ac.length);
									h264CodecInfo = H264Utils.decodeAVCC(ac, 0);
								}
								else
								{
									h264CodecConfig = null;
								}
								sampleDescCurrent = sampleDesc;
							}

							// Fragments need 4-byte NAL length fields. When the avcC declares
							// another size, the frame is rewritten into a new array; if that
							// fails, the original bytes are kept.
							int lengthSize = 4;
							if (h264CodecInfo != null)
								lengthSize = h264CodecInfo.getNALUnitLen();
							
							if (lengthSize != 4)
							{
								byte[] fixedSizeLenData = H264Utils.fixNALUnitSizeLen(data, offset, size, lengthSize, 4);
								if (fixedSizeLenData != null)
								{
									offset = 0;
									data = fixedSizeLenData;
									size = data.length;
								}
							}

							if (smoothStreamingMediaMajorVersion < 2)
							{
								data = H264Utils.breakH264PacketIntoDelimitedNALUnits(data, offset, size, frameType, h264CodecConfig).toByteArray(false);
								offset = 0;
								size = data.length;
							}
							
							SmoothStreamingMediaPacket pendingFrame = new SmoothStreamingMediaPacket();
							pendingFrame.setType(9);
							pendingFrame.setTimecode(timecodeALT);
							pendingFrame.setCTTS(cts);
							pendingFrame.setFrameType(frameType);
							
							// Encryption runs after the rewrites above, so it covers exactly the
							// bytes placed in the fragment.
							if(playReadyKeyInfo != null)
							{
								PlayReadyEncryptionResult playReadyEncryptionResult = PlayReadyUtils.encryptVideoInPlace(playReadyEncryptor, data, offset, size, 5);
								if(playReadyEncryptionResult != null)
									playReadySampleData.add(playReadyEncryptionResult);
							}
							
							pendingFrame.getFragmentList().addPacketFragment(new PacketFragment(data, offset, size));
							
							if(playReadySampleData != null && playReadyKeyInfo == null)
								playReadySampleData.add(metaFileStream, videoTrak, sample);

							if (pendingFrameFragment == null)
								pendingFrameFragment = new SmoothStreamingPendingFragment();

							pendingFrameFragment.frames.add(pendingFrame);
							if (pendingFrameFragment.startTime == -1)
								pendingFrameFragment.startTime = timecodeALT;
							pendingFrameFragment.size += size;
						}
					}
				}
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.regionMatches(17 * 37, "") + timecode, ex);
				fillSuccessful = false;
			}
		}

		try
		{
			if(playReadySampleData != null)
				playReadySampleData.flush();
			
			if (pendingFrameFragment != null)
			{
				videoPacketFragmentList = createVideoFragment(streamerIndexEntry, pendingFrameFragment, playReadySampleData, chunk.lastTimecode, timecode);
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.regionMatches(35 * 33, ""), ex);
		}

		SmoothStreamerFileFragmentList ssFileFragmentList = null;
		if (videoPacketFragmentList != null)
		{
			ssFileFragmentList = new SmoothStreamerFileFragmentList(videoPacketFragmentList);
			ssFileFragmentList.fillSuccessful = fillSuccessful;

			videoPacketFragmentList.setStartTime(chunk.startTimecode);
			videoPacketFragmentList.setDuration(chunk.lastTimecode - chunk.startTimecode);
		}

		return ssFileFragmentList;
	}

	/**
	 * Writes one video fragment: the moof boxes, then the mdat header, then the frame bytes. If
	 * the media is larger than 512000 bytes, the buffer holds only the boxes and each frame is
	 * added as its own list entry without copying. For example, 600000 bytes of media leave a
	 * buffer of just fragmentSize. Returns null if writing fails.
	 */
	public PacketFragmentList createVideoFragment(HTTPStreamerSmoothStreamerIndexEntry streamerIndexEntry, SmoothStreamingPendingFragment pendingFrameFragment, PlayReadySampleData playReadySampleData, long lastTimecode, long timecode)
	{
		PacketFragmentList videoPacketFragmentList = null;

		try
		{
			MP4FragmentWriterContext fragmentWriterContext = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia fragmentWriterMedia = new MP4FragmentWriterMedia();
			fragmentWriterMedia.packets = pendingFrameFragment.frames;
			fragmentWriterMedia.lastTimecode = lastTimecode;
			fragmentWriterMedia.writeUUID = false;
			fragmentWriterMedia.timescaleAdjust = 1;
			fragmentWriterMedia.sequenceNumber = streamerIndexEntry.getIndex() + 1;
			fragmentWriterMedia.playReadySampleData = playReadySampleData;
			fragmentWriterMedia.startTimecode = pendingFrameFragment.startTime;
			fragmentWriterMedia.duration = pendingFrameFragment.duration;
						
			int indexVI = 0;
			
			// large media payloads are passed as separate fragments instead of being copied into the buffer
			boolean splitBuffers = false;
			// The buffer is sized as the box size without the payload plus the total media size;
			// in split mode the media part is left out.
			int fragmentSize = MP4FragmentWriter.getFragmentSize(fragmentWriterMedia, false);
			indexVI = MP4FragmentWriter.getMediaSize(fragmentWriterMedia);
			int bufferSize = fragmentSize + indexVI;
			if(indexVI > 512000)
			{
				splitBuffers = true;
				bufferSize = fragmentSize;
			}
											
			byte[] videoBuffer = new byte[bufferSize];
			// From here indexVI is the write offset; every write method returns the offset just
			// past what it wrote.
			indexVI = 0;
			
			// The boxes must be written in this order: moof with mfhd, then traf with tfhd, trun,
			// sdtp and any UUID boxes, then traf and moof are closed and mdat is opened.
			indexVI = MP4FragmentWriter.writeStartMOOF(videoBuffer, indexVI, fragmentWriterContext);
			indexVI = MP4FragmentWriter.writeAtomMFHD(videoBuffer, indexVI, fragmentWriterContext, fragmentWriterMedia);
			indexVI = MP4FragmentWriter.writeStartTRAF(videoBuffer, indexVI, fragmentWriterContext);
			indexVI = MP4FragmentWriter.writeAtomTFHD(videoBuffer, indexVI, fragmentWriterContext, fragmentWriterMedia);
			indexVI = MP4FragmentWriter.writeAtomTRUN(videoBuffer, indexVI, fragmentWriterContext, fragmentWriterMedia);
			indexVI = MP4FragmentWriter.writeAtomSDTP(videoBuffer, indexVI, fragmentWriterContext, fragmentWriterMedia);
			if(fragmentWriterMedia.writeUUID)
				indexVI = MP4FragmentWriter.writeAtomUUID(videoBuffer, indexVI, fragmentWriterContext, fragmentWriterMedia);
			if(fragmentWriterMedia.playReadySampleData != null)
				indexVI = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(videoBuffer, indexVI, fragmentWriterContext, fragmentWriterMedia);
			indexVI = MP4FragmentWriter.writeStopTRAF(videoBuffer, indexVI, fragmentWriterContext);
			indexVI = MP4FragmentWriter.writeStopMOOF(videoBuffer, indexVI, fragmentWriterContext);
			indexVI = MP4FragmentWriter.writeStartMDAT(videoBuffer, indexVI, fragmentWriterContext);

			videoPacketFragmentList = new PacketFragmentList();
			videoPacketFragmentList.addPacketFragment(new PacketFragment(videoBuffer, 0, videoBuffer.length));
			
			int packetsSize = fragmentWriterMedia.packets.size();
			for(int i = 0; i < packetsSize; i++)
			{
				IMP4MediaPacket mediaPacket = (IMP4MediaPacket) fragmentWriterMedia.packets.get(i);
				Iterator<IPacketFragment> ipfi = mediaPacket.getFragmentList().getFragments().iterator();
				while(ipfi.hasNext())
				{
					IPacketFragment packetFragment = ipfi.next();
					if(splitBuffers)
					{
						videoPacketFragmentList.addPacketFragment(new PacketFragment(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen()));						
					}
					else
					{
						System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), videoBuffer, indexVI, packetFragment.getLen());
					}
					// The offset grows in both modes, so after the loop it is the end of mdat as
					// if all frames had been copied, which is what writeStopMDAT receives.
					indexVI += packetFragment.getLen();
				}
			}
			MP4FragmentWriter.writeStopMDAT(videoBuffer, indexVI, fragmentWriterContext);
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.regionMatches(39 * 37, ""), ex);
		}

		return videoPacketFragmentList;
	}

	/**
	 * Writes one audio fragment in the same box order as createVideoFragment, but always copies
	 * every frame into a single buffer. The buffer size comes from the one-argument
	 * getFragmentSize form. Returns null on failure.
	 */
	public PacketFragmentList createAudioFragment(HTTPStreamerSmoothStreamerIndexEntry streamerIndexEntry, SmoothStreamingPendingFragment pendingFrameFragment, PlayReadySampleData playReadySampleData, long lastTimecode, long timecode)
	{
		PacketFragmentList audioPacketFragmentList = null;
		
		try
		{
			MP4FragmentWriterContext fragmentWriterContext = new MP4FragmentWriterContext();
			MP4FragmentWriterMedia fragmentWriterMedia = new MP4FragmentWriterMedia();
			fragmentWriterMedia.packets = pendingFrameFragment.frames;
			fragmentWriterMedia.lastTimecode = lastTimecode;
			fragmentWriterMedia.writeUUID = false;
			fragmentWriterMedia.timescaleAdjust = 1;
			fragmentWriterMedia.sequenceNumber = streamerIndexEntry.getIndex() + 1;
			fragmentWriterMedia.playReadySampleData = playReadySampleData;
			fragmentWriterMedia.startTimecode = pendingFrameFragment.startTime;
			fragmentWriterMedia.duration = pendingFrameFragment.duration;
			byte[] audioBuffer = null;
			
			int indexVI = 0;
			audioBuffer = new byte[MP4FragmentWriter.getFragmentSize(fragmentWriterMedia)];
			
			indexVI = MP4FragmentWriter.writeStartMOOF(audioBuffer, indexVI, fragmentWriterContext);
			indexVI = MP4FragmentWriter.writeAtomMFHD(audioBuffer, indexVI, fragmentWriterContext, fragmentWriterMedia);
			indexVI = MP4FragmentWriter.writeStartTRAF(audioBuffer, indexVI, fragmentWriterContext);
			indexVI = MP4FragmentWriter.writeAtomTFHD(audioBuffer, indexVI, fragmentWriterContext, fragmentWriterMedia);
			indexVI = MP4FragmentWriter.writeAtomTRUN(audioBuffer, indexVI, fragmentWriterContext, fragmentWriterMedia);
			indexVI = MP4FragmentWriter.writeAtomSDTP(audioBuffer, indexVI, fragmentWriterContext, fragmentWriterMedia);
			if(fragmentWriterMedia.writeUUID)
				indexVI = MP4FragmentWriter.writeAtomUUID(audioBuffer, indexVI, fragmentWriterContext, fragmentWriterMedia);
			if(fragmentWriterMedia.playReadySampleData != null)
				indexVI = MP4FragmentWriter.writeAtomPlayReadyTrackUUID(audioBuffer, indexVI, fragmentWriterContext, fragmentWriterMedia);				
			indexVI = MP4FragmentWriter.writeStopTRAF(audioBuffer, indexVI, fragmentWriterContext);
			indexVI = MP4FragmentWriter.writeStopMOOF(audioBuffer, indexVI, fragmentWriterContext);
			indexVI = MP4FragmentWriter.writeStartMDAT(audioBuffer, indexVI, fragmentWriterContext);

			int packetsSize = fragmentWriterMedia.packets.size();
			for(int i = 0; i < packetsSize; i++)
			{
				IMP4MediaPacket mediaPacket = (IMP4MediaPacket) fragmentWriterMedia.packets.get(i);
				Iterator<IPacketFragment> ipfi = mediaPacket.getFragmentList().getFragments().iterator();
				while(ipfi.hasNext())
				{
					IPacketFragment packetFragment = ipfi.next();
					System.arraycopy(packetFragment.getBuffer(), packetFragment.getOffset(), audioBuffer, indexVI, packetFragment.getLen());
					indexVI += packetFragment.getLen();
				}
			}
			MP4FragmentWriter.writeStopMDAT(audioBuffer, indexVI, fragmentWriterContext);
			
			audioPacketFragmentList = new PacketFragmentList();
			audioPacketFragmentList.addPacketFragment(new PacketFragment(audioBuffer, 0, audioBuffer.length));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264SmoothStreamer.class).error(Base64.regionMatches(-18 - 62, ""), ex);
		}

		return audioPacketFragmentList;
	}

	@Override
	public int getSmoothStreamingMediaMajorVersion()
	{
		return smoothStreamingMediaMajorVersion;
	}

	/**
	 * A major version below 2 switches video fragments to delimited NAL units.
	 */
	@Override
	public void setSmoothStreamingMediaMajorVersion(int smoothStreamingMediaMajorVersion)
	{
		this.smoothStreamingMediaMajorVersion = smoothStreamingMediaMajorVersion;
	}

	@Override
	public int getSmoothStreamingMediaMinorVersion()
	{
		return smoothStreamingMediaMinorVersion;
	}

	@Override
	public void setSmoothStreamingMediaMinorVersion(int smoothStreamingMediaMinorVersion)
	{
		this.smoothStreamingMediaMinorVersion = smoothStreamingMediaMinorVersion;
	}

	@Override
	public boolean isSmoothVideo()
	{
		return isSmoothVideo;
	}

	/**
	 * Must be set before open, which copies it to the base class to decide whether the video track
	 * is opened.
	 */
	@Override
	public void setSmoothVideo(boolean isSmoothVideo)
	{
		this.isSmoothVideo = isSmoothVideo;
	}

	@Override
	public boolean isSmoothAudio()
	{
		return isSmoothAudio;
	}

	@Override
	public void setSmoothAudio(boolean isSmoothAudio)
	{
		this.isSmoothAudio = isSmoothAudio;
	}

	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	/**
	 * Used by indexEntry to register file info; the fragment methods take the session from the
	 * index instead.
	 */
	@Override
	public void setHttpStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
    
    /**
     * Decryption is needed when the encryption method is 1 and a decryptor key is present. In that
     * case the fragment methods ignore the source's encrypted flag and may encrypt again with the
     * index's key info.
     */
    private final boolean isPlayReadyDecryptRequired()
    {
    	MediaReaderEncInfo encInfo = getEncInfo();
    	PlayReadyKeyInfo playReadyKeyInfo = encInfo.getPlayReadyDecryptorKey();
    	return (encInfo.getEncMethod() == 1 && playReadyKeyInfo != null);
    }	
}
