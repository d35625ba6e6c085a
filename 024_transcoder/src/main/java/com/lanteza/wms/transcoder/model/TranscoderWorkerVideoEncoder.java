/*
 * Encodes decoded, scaled video frames for one transcoder destination through a native encoder
 * session and delivers the output, or forwards source packets unchanged when the destination is
 * pass-through. init reads the destination settings and registers its frame size with the shared
 * video session. setupEncoder then creates and configures the native encoder, using the decoder
 * frame rate stored by setSourceVideoParams. Frames and pass-through packets are queued in
 * encodeFrameQueue under the session video lock and drained by run, which applies skip and
 * key-frame-only rules, encodes, and hands each output packet to the packet sorter or straight to
 * the destination publisher, sending a codec-config sequence header first when one is requested.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264SEIMessage;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.h265.H265CodecConfigInfo;
import com.lanteza.wms.media.h265.H265Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Worker bound to one destination name; it shares the session video lock with the other workers,
 * so queue changes and skip bookkeeping are serialized with them.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase {

	/**
	 * Key used to look up this destination's session objects, sort sender and packet-sorter queue;
	 * set in init and changeable through setName.
	 */
	private String destinationName = null;
	private TranscoderStreamDestinationVideo streamDestination = null;
	private TranscoderSessionVideo sessionVideo = null;
	private TranscoderSessionDestination sessionDestination = null;
	/**
	 * Requested output geometry; stays null for pass-through or disabled destinations because init
	 * only builds it when an encoder is needed.
	 */
	private TranscoderVideoFrameSize frameSize = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;

	/**
	 * Index of the matching frame size in the session, filled in by setupEncoder; it stays -1 if
	 * setup stops before the lookup succeeds.
	 */
	private long encoderFrameSizeIndex = -1;
	/**
	 * Native encoder handle returned by videoEncoderAdd; -1 until that call succeeds.
	 */
	private long encoderId = -1;
	private long encoderDefaultFlags = 0;
	private long videoProfileId = 0;

	/**
	 * FIFO of pending work, guarded by lock; each holder carries either a scaled frame to encode
	 * or an AMF packet to forward unchanged.
	 */
	private List<TranscoderEncodeFrameHolder> encodeFrameQueue = new LinkedList<TranscoderEncodeFrameHolder>();

	private boolean passThrough = false;
	private boolean disabled = false;

	private int codecId = -1;

	/**
	 * Configured number of frames to drop between encoded frames; it also divides the frame rate
	 * told to the encoder and blocks caption copying.
	 */
	private int skipFrameCount = 0;

	private TranscoderSessionVideoEncode sessionVideoEncode = null;

	/**
	 * Declared with -1 as its start value.
	 */
	private long lastTimecode = -1;

	/**
	 * When true the encoder follows the source key frames; when false run forces key frames every
	 * keyFrameInterval frames.
	 */
	private boolean keyFrameFollowSource = true;
	private int keyFrameInterval = 60;

	private ITranscoderWorkerSorterSender sortSender = null;

	/**
	 * Length-prefix size of NAL units in encoded output, used when rewriting SEI messages; starts
	 * at 4 and is replaced from the decoded AVCC or HVCC config each time a codec config is sent.
	 */
	private int nalUnitLenSize = 4;

	private TranscoderStreamSourceVideo sourceVideo = null;
	
	/**
	 * Ensures the warning about captions with frame skipping is logged only once per worker.
	 */
	private boolean captionWarningPending = true;
	
	/**
	 * These two flags suppress repeated warnings: a failure is logged only when the previous call
	 * succeeded, and any success re-arms the warning.
	 */
	private boolean frameAddOk = true;
	private boolean frameListOk = true;

	/**
	 * Must run before any other method, since every later call relies on the session objects
	 * resolved here.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamDestinationVideo streamDestination) {
		this.contextStr = liveStreamTranscoder.getContextStr() + "" + streamDestination.getDestination().getName();

		super.init(liveStreamTranscoder);

		this.destinationName = streamDestination.getDestination().getName();

		TranscoderStreamSource source = liveStreamTranscoder.getTranscodingStream().getSource();
		sessionVideo = transcodingSession.getSessionVideo();
		sourceVideo = source.getVideo();
		sessionDestination = transcodingSession.getSessionDestination(destinationName);
		sortSender = transcodingSession.getSortAdderWorker(destinationName);

		// Takes the session video lock as this worker's lock, so queue access is serialized with
		// other workers of the same session.
		lock = sessionVideo.getLock();

		passThrough = streamDestination.isPassThrough();
		disabled = streamDestination.isDisable();

		// Only encoding destinations register a frame size, so pass-through and disabled
		// destinations add no scaled output to the session.
		if (!passThrough && !disabled) {
			// we have an encoder, calculate the frame size
			int frameSizeRound = TranscoderStreamUtils.codecIdToFrameSizeRound(streamDestination.getCodec());

			// The rounding value comes from the codec, so the session can align the actual width
			// and height to what that codec accepts.
			this.frameSize = new TranscoderVideoFrameSize(
					streamDestination.getFrameSizeWidth(),
					streamDestination.getFrameSizeHeight(),
					streamDestination.getFrameSizeFitMode(),
					streamDestination.getCrop(),
					streamDestination.getSrcRect(),
					streamDestination.getFourcc(),
					frameSizeRound
				);

			// setupEncoder later looks this same object up with getEncoderFrameSize to learn the
			// index and actual dimensions the session assigned.
			sessionVideo.addEncoderFrameSize(frameSize);
		}


		this.streamDestination = streamDestination;
		videoScalerWorker = transcodingSession.getVideoScalerWorker();
		videoProfileId = TranscoderStreamUtils.videoProfileToId(streamDestination.getProfile());
		codecId = streamDestination.getCodec();
		skipFrameCount = streamDestination.getSkipFrameCount();
		// Per-destination encode state that holds the skip counters, key-frame-only mode and codec
		// info shared with listeners.
		sessionVideoEncode = sessionVideo.getEncode(destinationName);
	
		keyFrameFollowSource = streamDestination.isKeyFrameIntervalFollowSource();
		keyFrameInterval = streamDestination.getKeyFrameIntervalInterval();
	}

	public boolean isPassThrough() {
		return passThrough;
	}

	/**
	 * Stores the decoder output size and rate under the lock; setupEncoder and sendVP8CodecConfig
	 * read the frame rate, so this should be set before they run.
	 */
	public void setSourceVideoParams(int decoderWidth, int decoderHeight, double decoderFrameRate) {
		synchronized(lock) {
			sessionVideo.setDecoderWidth(decoderWidth);
			sessionVideo.setDecoderHeight(decoderHeight);
			sessionVideo.setDecoderFrameRate(decoderFrameRate);
		}
	}

	/**
	 * Creates and configures the native encoder in a fixed order: frame size lookup, crop or
	 * source rect, add encoder, defaults, frame rate, bitrate, frame size, key-frame follow, GPU
	 * id, optional parameters, apply, optional parameter log, initialize. A failing status in most
	 * steps logs a warning and stops the remaining steps.
	 */
	public void setupEncoder() {
		long status = 0;

		// The labeled block lets each failed native step skip straight to the final notification;
		// exceptions are caught and logged with the last status.
		try {
			// leaving this block early still marks the encode as set up below
			setup:
			if (streamDestination.isPassThrough() == false && streamDestination.isDisable() == false) {
				// get the encoder frame size
				TranscoderVideoFrameSizeHolder encoderFrameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
				// A missing holder means the session has no slot for this frame size, so no native
				// encoder is created.
				if (encoderFrameSizeHolder == null) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 61 - 6) + getContextStr() + JSON.subSequence("", 182 / 42) + frameSize.toString());
					break setup;
				}

				encoderFrameSizeIndex = encoderFrameSizeHolder.getFrameIndex();
				streamDestination.setFrameSizeIndex(encoderFrameSizeIndex);

				// get crop and scale factor
				int[] crop = streamDestination.getCrop();
				int[] srcRect = streamDestination.getSrcRect();

				double decoderFrameRate = sessionVideo.getDecoderFrameRate();
				// The encoder is told the rate of frames it will actually see; with a decoder rate
				// of 30 and skipFrameCount 2, it gets 30 / 3 = 10.
				if (skipFrameCount>0)
					decoderFrameRate = decoderFrameRate / (double) (skipFrameCount + 1);

				// Crop takes precedence: when both crop and source rect are set, only crop is
				// passed to the native buffer, and only its first four values are copied.
				if (crop != null) {
					long[] cropLong = new long[4];
					for(int i=0; i<4; i++)
						cropLong[i] = crop[i];
					nativeSession.videoEncoderBufferSetCrop(nativeObj, encoderFrameSizeIndex, cropLong);
				}
				else if (srcRect != null) {
					long[] srcRectLong = new long[4];
					for(int i=0; i<4; i++)
						srcRectLong[i] = srcRect[i];
					nativeSession.videoEncoderBufferSetSourceRect(nativeObj, encoderFrameSizeIndex, srcRectLong);
				}

				TranscoderLongByReference encoderIdByRef = new TranscoderLongByReference();

				status = nativeSession.videoEncoderAdd(nativeObj, streamDestination.getCodec(), streamDestination.getImplementation(), encoderIdByRef);
				if (status != 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 59 * 51) + getContextStr() + Base64.regionMatches(42 - 28, "") + MediaUtils.videoCodecTypeToString(streamDestination.getCodec()));
					break setup;
				}
				else {
					encoderId = encoderIdByRef.value;
					// Maps the native encoder id to the destination name so native log lines can
					// be attributed to this destination.
					transcodingSession.addLogContextMap(Base64.regionMatches(58 - -29, "") + encoderId, destinationName);
					doNativeLogging();
				}

				// encoderDefaultFlags is 0 at this point, so defaults depend only on the codec and
				// the profile id derived in init.
				status = nativeSession.videoEncoderSetDefaults(nativeObj, encoderId, videoProfileId, encoderDefaultFlags);
				doNativeLogging();
				if (status != 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 19 * 45) + getContextStr() + JSON.subSequence("", -6 - -38) + MediaUtils.videoCodecTypeToString(streamDestination.getCodec()) + JSON.subSequence("", -7 - 22) + status);
					break setup;
				}

				status = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderId, decoderFrameRate);
				doNativeLogging();
				if (status != 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 59 * 17) + getContextStr() + JSON.subSequence("", 875 / 135) + MediaUtils.videoCodecTypeToString(streamDestination.getCodec()) + JSON.subSequence("", 55 - -10) + status);
					break setup;
				}

				status = nativeSession.videoEncoderSetBitrate(nativeObj, encoderId, streamDestination.getBitrate());
				doNativeLogging();
				if (status != 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 10 + 17) + getContextStr() + Base64.regionMatches(68 + 36, "") + MediaUtils.videoCodecTypeToString(streamDestination.getCodec()) + Base64.regionMatches(59 - -3, "") + status);
					break setup;
				}

				status = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderId, encoderFrameSizeHolder.getActualWidth(), encoderFrameSizeHolder.getActualHeight());
				doNativeLogging();
				if (status != 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(5 + 20, "") + getContextStr() + JSON.subSequence("", 586 / 84) + MediaUtils.videoCodecTypeToString(streamDestination.getCodec()) + Base64.regionMatches(44 - 27, "") + status);
					break setup;
				}

				status = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderId, streamDestination.isKeyFrameIntervalFollowSource()?1L:0L);
				doNativeLogging();
				if (status != 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 19 - 35) + getContextStr() + Base64.regionMatches(37 - -26, "") + MediaUtils.videoCodecTypeToString(streamDestination.getCodec()) + JSON.subSequence("", -32 - -63) + status);
					break setup;
				}

				status = nativeSession.videoEncoderSetGPUID(nativeObj, encoderId, streamDestination.getGPUID());
				doNativeLogging();
				if (status != 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 26 + 87) + getContextStr() + JSON.subSequence("", 103 + 121) + MediaUtils.videoCodecTypeToString(streamDestination.getCodec()) + JSON.subSequence("", -20 + 56) + status);
					break setup;
				}

				// Custom parameters are resolved against the codec and implementation; a failure
				// when setting them only logs a warning and setup continues to the apply step.
				Map<String, String> encodeParameters = streamDestination.getEncodingParameters();
				if (encodeParameters != null && encodeParameters.size() > 0) {
					List<TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodeParameters, streamDestination.getCodec(), streamDestination.getImplementation());
					if (parameterList != null && parameterList.size() > 0) {
						TranscoderNativeParameterValue[] parameters = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
						status = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderId, parameters);
						doNativeLogging();
						if (status != 0) {
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 707 / 132) + getContextStr() + JSON.subSequence("", 740 / 227) + MediaUtils.videoCodecTypeToString(streamDestination.getCodec()) + JSON.subSequence("", -36 - 28) + status);
						}
					}
				}

				status = nativeSession.videoEncoderApplyParameters(nativeObj, encoderId);
				doNativeLogging();
				if (status != 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 33 + 99) + getContextStr() + JSON.subSequence("", 41 * 3) + MediaUtils.videoCodecTypeToString(streamDestination.getCodec()) + Base64.regionMatches(53 + 95, "") + status);
					break setup;
				}

				// Reads back the current values of all parameters for this codec and
				// implementation and logs them ordered by setting index; two parameters with the
				// same index keep only the later one in the map.
				if (streamDestination.isLogEncodingParameters()) {
					List<TranscoderNativeParameterValue> parameterList = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(streamDestination.getCodec(), streamDestination.getImplementation(), true);
					if (parameterList != null && parameterList.size() > 0) {
						TranscoderNativeParameterValue[] parameters = parameterList.toArray(new TranscoderNativeParameterValue[parameterList.size()]);
						status = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderId, parameters);
						doNativeLogging();
						if (status != 0) {
							WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", -2 - -22) + getContextStr() + JSON.subSequence("", 223 / 58) + MediaUtils.videoCodecTypeToString(streamDestination.getCodec()) + JSON.subSequence("", 4 + 28) + status);
						}
						else {
							// sort by setting index
							TreeMap<Integer, TranscoderNativeParameterValue> sortedSettings = new TreeMap<Integer, TranscoderNativeParameterValue>();
							for(int i=0; i<parameters.length; i++) {
								TranscoderNativeParameterHolder parameterHolder = (TranscoderNativeParameterHolder)parameters[i];
								sortedSettings.put(new Integer(parameterHolder.settingIndex), parameterHolder);
							}

							Set<Integer> indexSet = sortedSettings.keySet();
							WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
							logger.info(JSON.subSequence("", 8 + 102) + getContextStr() + JSON.subSequence("", 85 + 48));
							for(Integer index:indexSet) {
								TranscoderNativeParameterHolder parameterHolder = (TranscoderNativeParameterHolder)sortedSettings.get(index);
								logger.info(JSON.subSequence("", 45 * 43) + parameterHolder.dataTypeToString() + Base64.regionMatches(3 * 55, "") + parameterHolder.getDescription());
								logger.info(parameterHolder.getGroupName() + "" + parameterHolder.getVariableName() + JSON.subSequence("", 5 * 31) + parameterHolder.valueToString());
							}
						}
					}
				}

				// Initialization comes last so every setting above is in place before the native
				// encoder starts.
				status = nativeSession.videoEncoderInitialize(nativeObj, encoderId);
				doNativeLogging();
				if (status != 0) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(JSON.subSequence("", 25 * 57) + getContextStr() + JSON.subSequence("", 47 * 37) + MediaUtils.videoCodecTypeToString(streamDestination.getCodec()) + Base64.regionMatches(17 * 29, "") + status);
					break setup;
				}

				// Publishes the actual encoded dimensions and frame rate under both the session
				// video lock and the encode lock, in that order, so readers see a consistent set.
				synchronized(lock) {
					TranscoderSessionVideoEncode sessionVideoEncode = sessionVideo.getEncode(destinationName);
					if (sessionVideoEncode != null) {
						synchronized(sessionVideoEncode.getLock()) {
							sessionVideoEncode.setEncoderWidth((int)encoderFrameSizeHolder.getActualWidth());
							sessionVideoEncode.setEncoderHeight((int)encoderFrameSizeHolder.getActualHeight());
							sessionVideoEncode.setEncoderFrameRate(decoderFrameRate);
						}
					}
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(12 + 12, "") + getContextStr() + Base64.regionMatches(1263 / 200, "") + status);
		}

		// Uses the field fetched in init rather than the local lookup above, and runs on every
		// path, including failed setup and caught exceptions.
		sessionVideoEncode.setSetup(true);
		liveStreamTranscoder.notifySessionVideoEncodeSetup(sessionVideoEncode);
	}

	/**
	 * Builds one summary line from the destination name, bitrate and the encode codec info;
	 * profile and level are formatted through the H264Utils helpers only for codec ids 7 and 12,
	 * otherwise printed as numbers.
	 */
	private final void logCodecInfo() {
		MediaCodecInfoVideo codecInfo = sessionVideoEncode.getCodecInfo();
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.subSequence("", 13 * 29) + destinationName + JSON.subSequence("", 98 + 107));
		sb.append(Base64.regionMatches(31 - 4, "") + streamDestination.getBitrate() + Base64.regionMatches(103 - 61, ""));
		if(codecInfo!=null)
		{
			sb.append(Base64.regionMatches(673 / 107, "") + MediaUtils.videoCodecTypeToString(codecInfo.getCodecId()) + JSON.subSequence("", 21 - 62));
			sb.append(Base64.regionMatches(43 + 53, "") + (codecInfo.getCodecId()==7 || codecInfo.getCodecId()==12?H264Utils.profileIDCToString(codecInfo.getVideoProfile()):(codecInfo.getVideoProfile()+"")) + JSON.subSequence("", 595 / 184));
			sb.append(JSON.subSequence("", 15 * 5) + (codecInfo.getCodecId()==7 || codecInfo.getCodecId()==12?H264Utils.levelIDCToString(codecInfo.getVideoLevel()):(codecInfo.getVideoLevel()+"")) + Base64.regionMatches(59 * 51, ""));
			sb.append(Base64.regionMatches(18 + 56, "") + codecInfo.getVideoWidth()+""+codecInfo.getVideoHeight() + Base64.regionMatches(61 * 7, ""));
			sb.append(Base64.regionMatches(-8 - -49, "") + codecInfo.getDisplayWidth()+""+codecInfo.getDisplayHeight() + Base64.regionMatches(-21 - 50, ""));
			sb.append(Base64.regionMatches(39 - 29, "") + codecInfo.getFrameRate());
		}

		// getAndSetLogStop gates the log; when it returns true nothing is written.
		if (!streamDestination.getAndSetLogStop())
			WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(sb.toString() + "", null, Base64.regionMatches(706 / 184, ""), "", 200, liveStreamTranscoder.getStreamName());

	}

	/**
	 * Queues a source packet to be forwarded unchanged and starts a run if needed; ordering with
	 * encoded frames follows queue order.
	 */
	public void addPassThroughPacket(AMFPacket amf3Packet) {
		synchronized(lock) {
			encodeFrameQueue.add(new TranscoderEncodeFrameHolder(amf3Packet));
			runIfNeeded();
		}
	}

	/**
	 * Queues a scaled frame for encoding; the holder keeps the frame so run can find its buffer
	 * slot and frame type.
	 */
	public void addEncoderFrame(TranscoderDecodedFrame nextFrameScale) {
		synchronized(lock) {
			encodeFrameQueue.add(new TranscoderEncodeFrameHolder(nextFrameScale));
			runIfNeeded();
		}
	}

	/**
	 * Runs native preprocessing on the frame's buffer slot for this destination's frame size;
	 * failures are only logged.
	 */
	public void preprocessEncoderFrame(TranscoderDecodedFrame videoFrame) {
		try {
			long status = 0;

			// The running frame number is reduced modulo the session's encoder frame total to pick
			// a buffer slot; with a total of 8, frame 19 uses slot 3.
			long frameIndex = videoFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames();
			status = nativeSession.videoEncoderPreprocessFrame(nativeObj, encoderId, frameIndex, encoderFrameSizeIndex);
			doNativeLogging();
			if (status != 0) {
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.subSequence("", -14 - -41) + destinationName + JSON.subSequence("", -21 - 19) + status);
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 40 - -4) + getContextStr() + JSON.subSequence("", 39 * 13), e);
		}
	}

	/**
	 * Reports work only while active, so a stopped worker leaves its remaining queue unprocessed.
	 */
	@Override
	protected boolean isWorkWaiting() {
		synchronized(lock) {
			if (active == false)
				return false;

			return encodeFrameQueue.size() > 0;
		}
	}

	public String getName() {
		return destinationName;
	}

	public void setName(String name) {
		this.destinationName = name;
	}

	/**
	 * Looks up source frame info at the given timecode and returns a clone of its extra data made
	 * by AMFPacket.extraDataClone, or null when there is no frame info or no extra data.
	 */
	private final Map<String, IAMFPacketExtraData> getFrameExtraData(long frameTimecode) {
		Map<String, IAMFPacketExtraData> frameExtraData = null;
		TranscoderVideoFrameInfo frameInfo = sourceVideo.getFrameInfo(frameTimecode);
		if (frameInfo != null) {
			frameExtraData = frameInfo.getExtraData();
			if (frameExtraData != null) {
				frameExtraData = AMFPacket.extraDataClone(frameExtraData);
			}
		}
		return frameExtraData;
	}

	/**
	 * Sends one encoded H.264 packet, optionally replacing its user-data SEI message with the one
	 * from the matching source frame, then prefixes a five-byte video tag header. Returns false
	 * for an empty packet; an exception during delivery is logged and the result stays true.
	 */
	public boolean sendH264Frame(TranscoderEncodeFrameHolder videoFrameHolder, TranscoderPacket packet) {
		boolean sent = false;
		try {
			if (packet.buffer != null && packet.len > 0) {
				long offset = packet.timecodeOffset;

				// update existing SEI message or add one if not there for CEA-608 captions
				if (streamDestination.isCopyCEA608CaptionsFromSourceStream()) {
					// The loop runs at most once and serves as a block that any check can leave
					// with break, leaving the packet untouched.
					while (true) {
						if (skipFrameCount > 0) {
							// Skipped frames would break the one-to-one match between encoded and
							// source timecodes that the caption lookup relies on, so copying is
							// turned off.
							if (captionWarningPending) {
								// warn that we can't do this we have skip frames enabled
								WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.regionMatches(1448 / 241, "") + getContextStr() + Base64.regionMatches(28 - 22, ""));
								captionWarningPending = false;
							}
							break;
						}

						// The source frame is found by presentation time, the packet timecode plus
						// its offset.
						TranscoderVideoFrameInfo sourceFrameInfo = sourceVideo.getFrameInfo(packet.timecode + packet.timecodeOffset);
						if (sourceFrameInfo == null)
							break;

						List<IPacketFragment> sourceSEINALUnits = sourceFrameInfo.getSEINALUnits();
						if (sourceSEINALUnits == null)
							break;

						H264SEIMessage userDataRegisteredSEIMessage = null;

						// Get the user data registered (payload type 4) SEI message from the source NAL units
						for(IPacketFragment seiNALUnit: sourceSEINALUnits) {
							// Only the first source SEI unit that yields a payload type 4 message
							// is used; an SEI unit with no parsable messages ends the search.
							H264SEIMessages seiMessages = new H264SEIMessages();
							int startOffset = 0;
							H264SEIMessages.extractSEIMessagesFromSEIUnit(seiMessages, startOffset, seiNALUnit.getBuffer(), seiNALUnit.getOffset(), seiNALUnit.getLen());
							if (seiMessages.isEmpty())
								break;

							int seiCount = seiMessages.getMessageCount();
							for(int i=0; i<seiCount; i++) {
								H264SEIMessage seiMessage = seiMessages.getMessage(i);
								if (seiMessage.getPayloadType() == 4) {
									userDataRegisteredSEIMessage = seiMessage;
									break;
								}
							}
							
							if (userDataRegisteredSEIMessage != null) {
								break;
							}
						}

						if (userDataRegisteredSEIMessage == null)
							break;

						// extract the SEI messages from the source packet video frame
						H264SEIMessages seiMessages = H264SEIMessages.extractSEIMessages(packet.buffer, 0, (int)packet.len, nalUnitLenSize);
						// A null result means the encoded frame has no SEI unit, so an empty
						// message set is started and injection will add a new unit.
						if (seiMessages == null) {
							// there are no SEI NAL Units in this frame so create on and add the SEI message
							seiMessages = new H264SEIMessages();	// there is no SEI NAL unit so create one
						}
						else {
							// there is a SEI NAL Unit, so remove an existing payload type 4 message
							int seiCount = seiMessages.getMessageCount();
							// Removes only the first existing payload type 4 message, so exactly
							// one copied message ends up in the frame when there was at most one.
							for(int i=0; i<seiCount; i++) {
								H264SEIMessage seiMessage = seiMessages.getMessage(i);
								if (seiMessage.getPayloadType() == 4) {
									seiMessages.removeMessage(i);
									break;
								}
							}
						}

						// add the payload type 4 message from the source packet
						userDataRegisteredSEIMessage.setSEIUnitID(-1);	// needed so a new one gets created
						seiMessages.addMessage(userDataRegisteredSEIMessage);

						// mark for export
						seiMessages.setModified(true);

						// save the updated SEI NAL unit
						packet.buffer = seiMessages.injectSEIMessages(packet.buffer, 0, (int)packet.len, nalUnitLenSize).toByteArray(true);
						packet.len = packet.buffer.length;
						break;
					}
				}

				// First byte packs frame type in the high four bits and codec id in the low four;
				// frame type 1 with codec 7 gives 0x17, which is 23. Bytes 2 to 4 hold the
				// timecode offset as a 24-bit big-endian value, so an offset of 66 becomes 0x00,
				// 0x00, 0x42.
				byte[] header = new byte[5];
				header[0] = (byte)((packet.frameType << 4) + codecId);
				header[1] = 1;	// AVC nalu
				header[2] = (byte)((offset >> 16) & 0xff);
				header[3] = (byte)((offset >> 8) & 0xff);
				header[4] = (byte)(offset & 0xff);

				try {
					Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);

					// With a packet sorter, the header and payload are wrapped as fragments and
					// queued under this destination's name for ordered output; without one, they
					// go straight to the publisher.
					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null) {
						TranscoderPacketSorterHolder sortPacket = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, frameExtraData);
						sortPacket.addFragment(header, 0, header.length);
						sortPacket.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorter.addVideoPacket(destinationName, sortPacket);
					}
					else {
						synchronized(sessionDestination.getLock()) {
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null) {
								// The declared length must equal the sum of the two appended
								// fragments, here five header bytes plus the payload length.
								publisher.startVideoData(header.length + (int)packet.len, packet.timecode, frameExtraData);
								publisher.addVideoDataInc(header, 0, header.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(-21 - -44, "") + getContextStr() + JSON.subSequence("", 47 - -12), e);
				}

				sent = true;
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(28 - 27, "") + getContextStr() + JSON.subSequence("", 31 * 17), e);
		}

		return sent;
	}

	/**
	 * Same delivery path as H.264 with the same five-byte header, but without caption copying.
	 */
	public boolean sendH265Frame(TranscoderEncodeFrameHolder videoFrameHolder, TranscoderPacket packet) {
		boolean sent = false;
		try {
			if (packet.buffer != null && packet.len > 0) {
				long offset = packet.timecodeOffset;

				byte[] header = new byte[5];
				// Frame type in the high nibble and codec id in the low nibble; the three
				// following bytes carry the 24-bit big-endian timecode offset.
				header[0] = (byte)((packet.frameType << 4) + codecId);
				header[1] = 1;	// nalu
				header[2] = (byte)((offset >> 16) & 0xff);
				header[3] = (byte)((offset >> 8) & 0xff);
				header[4] = (byte)(offset & 0xff);

				try {
					Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);

					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null) {
						TranscoderPacketSorterHolder sortPacket = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, frameExtraData);
						sortPacket.addFragment(header, 0, header.length);
						sortPacket.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorter.addVideoPacket(destinationName, sortPacket);
					}
					else {
						synchronized(sessionDestination.getLock()) {
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null) {
								publisher.startVideoData(header.length + (int)packet.len, packet.timecode, frameExtraData);
								publisher.addVideoDataInc(header, 0, header.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(31 * 43, "") + getContextStr() + JSON.subSequence("", 10 - -64), e);
				}

				sent = true;
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(45 * 27, "") + getContextStr() + Base64.regionMatches(35 * 29, ""), e);
		}

		return sent;
	}

	/**
	 * Sends a VP8 packet with a five-byte header whose offset bytes are always zero, ignoring the
	 * packet's timecode offset in the header; the offset is still used to find extra data.
	 */
	public boolean sendVP8Frame(TranscoderPacket packet) {
		boolean sent = false;
		try {
			if (packet.buffer != null && packet.len > 0) {
				byte[] header = new byte[5];
				header[0] = (byte)((packet.frameType << 4) + codecId);
				header[1] = 1;
				header[2] = 0;
				header[3] = 0;
				header[4] = 0;

				try {
					Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);

					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null) {
						TranscoderPacketSorterHolder sortPacket = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, frameExtraData);
						sortPacket.addFragment(header, 0, header.length);
						sortPacket.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorter.addVideoPacket(destinationName, sortPacket);
					}
					else {
						synchronized(sessionDestination.getLock()) {
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null) {
								publisher.startVideoData(header.length + (int)packet.len, packet.timecode, frameExtraData);
								publisher.addVideoDataInc(header, 0, header.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch (Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(48 - 52, "") + getContextStr() + JSON.subSequence("", 61 * 47), e);
				}

				sent = true;
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 26 - 24) + getContextStr() + JSON.subSequence("", 47 - 36), e);
		}

		return sent;
	}

	/**
	 * Sends an H.263 packet behind a single header byte holding frame type and codec id; there are
	 * no offset bytes.
	 */
	public boolean sendH263Frame(TranscoderPacket packet) {
		boolean sent = false;
		try {
			if (packet.buffer != null && packet.len > 0) {
				byte[] header = new byte[1];
				header[0] = (byte)((packet.frameType << 4) + codecId);

				try {
					Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);

					TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
					if (packetSorter != null) {
						TranscoderPacketSorterHolder sortPacket = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, frameExtraData);
						sortPacket.addFragment(header, 0, header.length);
						sortPacket.addFragment(packet.buffer, 0, (int)packet.len);
						packetSorter.addVideoPacket(destinationName, sortPacket);
					}
					else {
						synchronized(sessionDestination.getLock()) {
							Publisher publisher = sessionDestination.getPublisher();
							if (publisher != null) {
								publisher.startVideoData(header.length + (int)packet.len, packet.timecode, frameExtraData);
								publisher.addVideoDataInc(header, 0, header.length);
								publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
							}
						}
					}
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(27 * 55, "") + getContextStr() + Base64.regionMatches(33 + 35, ""), e);
				}

				sent = true;
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 45 * 17) + getContextStr() + JSON.subSequence("", 1071 / 241), e);
		}

		return sent;
	}

	/**
	 * Forwards a source packet as is; extra data is looked up at the packet's absolute timecode
	 * plus its FLV video timecode offset. The sorter path carries that extra data, while the
	 * direct publisher path passes only data and timecode.
	 */
	public boolean sendPassThroughPacket(AMFPacket packet) {
		boolean sent = false;
		try
		{
			Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.getAbsTimecode() + FLVUtils.getVideoTimecodeOffset(packet));

			TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
			if (packetSorter != null) {
				TranscoderPacketSorterHolder sortPacket = new TranscoderPacketSorterHolder(sortSender, 9, packet.getAbsTimecode(), frameExtraData);
				sortPacket.addFragment(packet.getData(), 0, packet.getSize());
				packetSorter.addVideoPacket(destinationName, sortPacket);
			}
			else {
				synchronized(sessionDestination.getLock()) {
					Publisher publisher = sessionDestination.getPublisher();
					if (publisher != null) {
						publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
					}
				}
			}

			sent = true;
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 798 / 178) + getContextStr() + Base64.regionMatches(75 - 66, ""), e);
		}
		return sent;
	}

	/**
	 * Always reports success, so for codec 9 the config request is cleared on the first packet and
	 * that packet is sent as a normal frame.
	 */
	public boolean sendH263CodecConfig(TranscoderPacket packet) {
		return true;	// no codec config for H263
	}

	/**
	 * Builds VP8 codec info from the encoder frame size, publishes it to the session and
	 * listeners, then sends a config packet built by WebMUtils whose first five bytes are replaced
	 * with a fixed header.
	 */
	public boolean sendVP8CodecConfig(TranscoderPacket packet) {
		boolean sent = false;

		try {
			MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();

			// Assumes setupEncoder found a frame size; a null holder throws here and the outer
			// catch returns false, so the request stays pending.
			TranscoderVideoFrameSizeHolder encoderFrameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);

			videoCodecInfo.setCodecId(8);
			videoCodecInfo.setVideoWidth((int)encoderFrameSizeHolder.getActualWidth());
			videoCodecInfo.setVideoHeight((int)encoderFrameSizeHolder.getActualHeight());
			videoCodecInfo.setDisplayWidth((int)encoderFrameSizeHolder.getActualWidth());
			videoCodecInfo.setDisplayHeight((int)encoderFrameSizeHolder.getActualHeight());

			// Same skip adjustment as setupEncoder: a rate of 30 with skipFrameCount 2 gives 10; a
			// rate of zero or less is not set.
			double frameRate = sessionVideo.getDecoderFrameRate();
			if (skipFrameCount>0) {
				frameRate /= (double) (skipFrameCount + 1);
			}

			if (frameRate > 0) {
				videoCodecInfo.setFrameRate(frameRate);
			}

			sessionVideoEncode.setCodecInfo(videoCodecInfo);
			sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, videoCodecInfo);
			liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, videoCodecInfo);

			logCodecInfo();

			// convert to FLV codec config
			byte[] codecConfig = WebMUtils.videoCodecConfigToWebMTrack(videoCodecInfo, 0, 5);
			// 24 is frame type 1 shifted into the high nibble (16) plus codec id 8.
			codecConfig[0] = 24;	// codec id 24 (FLV 8) and frame type = 1 (keyframe)
			codecConfig[1] = 0;		// sequence
			codecConfig[2] = 0;		// initial timecode
			codecConfig[3] = 0;		// initial timecode
			codecConfig[4] = 0;		// initial timecode

			try {
				Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);

				TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
				if (packetSorter != null) {
					TranscoderPacketSorterHolder sortPacket = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, frameExtraData);
					sortPacket.addFragment(codecConfig, 0, codecConfig.length);
					packetSorter.addVideoPacket(destinationName, sortPacket);
				}
				else {
					synchronized(sessionDestination.getLock()) {
						Publisher publisher = sessionDestination.getPublisher();
						if (publisher != null) {
							publisher.startVideoData(codecConfig.length, packet.timecode, frameExtraData);
							publisher.addVideoDataInc(codecConfig, 0, codecConfig.length);
						}
					}
				}
			}
			catch (Exception e) {
				WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 39 - 41) + getContextStr() + Base64.regionMatches(57 - 58, ""), e);
			}

			sent = true;
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", 60 - 33) + getContextStr() + Base64.regionMatches(977 / 183, ""), e);
		}

		return sent;
	}

	/**
	 * Derives an AVCC config from parameter sets found in the encoded frame and sends it as a
	 * sequence header. Returns false when the packet is empty or any extraction or decode step
	 * gives null, which makes run keep the request open and drop this packet.
	 */
	public boolean sendH264CodecConfig(TranscoderPacket packet) {
		boolean sent = false;
		try {
			if (packet.buffer != null && packet.len > 0) {
				RTPPacketCodecConfigInfo h264CodecConfigInfo = H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
				if (h264CodecConfigInfo != null) {
					byte[] codecConfig = H264Utils.codecConfigInfoToAVCC(h264CodecConfigInfo);
					if (codecConfig != null) {
						H264CodecConfigInfo h264Config = H264Utils.decodeAVCC(codecConfig, 0);
						if (h264Config != null) {
							MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
							videoCodecInfo.setCodecId(7);
							videoCodecInfo.setVideoLevel(h264Config.levelIDC);
							videoCodecInfo.setVideoProfile(h264Config.profileIDC);
							videoCodecInfo.setVideoWidth(h264Config.width);
							videoCodecInfo.setVideoHeight(h264Config.height);
							videoCodecInfo.setDisplayWidth(h264Config.displayWidth);
							videoCodecInfo.setDisplayHeight(h264Config.displayHeight);
							videoCodecInfo.setFrameRate(h264Config.frameRate);
							videoCodecInfo.setCodecConfig(codecConfig);
							// Later SEI rewriting in sendH264Frame parses frames with this length
							// size, so it must match the config the encoder produced.
							this.nalUnitLenSize = h264Config.getNALUnitLen();

							// Codec info is stored on the encode state and the destination, and
							// listeners are notified before the header is sent.
							sessionVideoEncode.setCodecInfo(videoCodecInfo);
							sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, videoCodecInfo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, videoCodecInfo);

							logCodecInfo();

							// add codec configuration message
							int offset = 0;
							byte[] header = new byte[5];
							// codecId + 16 sets frame type 1 in the high nibble; with codec 7 this
							// is 23. Byte 1 at zero marks a sequence header rather than frame
							// data.
							header[0] = (byte)(codecId + 16);	// keyframe
							header[1] = 0;	// sequence header
							header[2] = (byte)((offset >> 16) & 0xff);
							header[3] = (byte)((offset >> 8) & 0xff);
							header[4] = (byte)(offset & 0xff);

							try {
								Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);

								TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
								if (packetSorter != null) {
									TranscoderPacketSorterHolder sortPacket = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, frameExtraData);
									sortPacket.addFragment(header, 0, header.length);
									sortPacket.addFragment(codecConfig, 0, codecConfig.length);
									packetSorter.addVideoPacket(destinationName, sortPacket);
								}
								else {
									synchronized(sessionDestination.getLock()) {
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null) {
											publisher.startVideoData(header.length + codecConfig.length, packet.timecode, frameExtraData);
											publisher.addVideoDataInc(header, 0, header.length);
											publisher.addVideoDataInc(codecConfig, 0, codecConfig.length);
										}
									}
								}
							}
							catch (Exception e) {
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(JSON.subSequence("", -26 - 33) + getContextStr() + JSON.subSequence("", 645 / 135), e);
							}

							sent = true;
						}
					}
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(-6 - -31, "") + getContextStr() + JSON.subSequence("", 780 / 141), e);
		}

		return sent;
	}

	/**
	 * H.265 counterpart of sendH264CodecConfig, using HVCC conversion and the same header layout
	 * and failure behavior.
	 */
	public boolean sendH265CodecConfig(TranscoderPacket packet) {
		boolean sent = false;
		try {
			if (packet.buffer != null && packet.len > 0) {
				RTPPacketCodecConfigInfo h265CodecConfigInfo = H265Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
				if (h265CodecConfigInfo != null) {
					byte[] codecConfig = H265Utils.codecConfigInfoToHVCC(h265CodecConfigInfo);
					if (codecConfig != null) {
						H265CodecConfigInfo h265Config = H265Utils.decodeHVCC(codecConfig, 0);
						if (h265Config != null) {
							MediaCodecInfoVideo videoCodecInfo = new MediaCodecInfoVideo();
							videoCodecInfo.setCodecId(12);
							videoCodecInfo.setVideoLevel(h265Config.getLevel());
							videoCodecInfo.setVideoProfile(h265Config.getProfile());
							videoCodecInfo.setVideoWidth(h265Config.getFrameWidth());
							videoCodecInfo.setVideoHeight(h265Config.getFrameHeight());
							videoCodecInfo.setDisplayWidth(h265Config.getDisplayWidth());
							videoCodecInfo.setDisplayHeight(h265Config.getDisplayHeight());
							videoCodecInfo.setFrameRate(h265Config.getFrameRate());
							videoCodecInfo.setCodecConfig(codecConfig);
							this.nalUnitLenSize = h265Config.getNALUnitLen();

							sessionVideoEncode.setCodecInfo(videoCodecInfo);
							sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, videoCodecInfo);
							liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(sessionVideoEncode, videoCodecInfo);

							logCodecInfo();

							// add codec configuration message
							int offset = 0;
							byte[] header = new byte[5];
							// With codec 12 this header byte is 16 + 12 = 28.
							header[0] = (byte)(codecId + 16);	// keyframe
							header[1] = 0;	// sequence header
							header[2] = (byte)((offset >> 16) & 0xff);
							header[3] = (byte)((offset >> 8) & 0xff);
							header[4] = (byte)(offset & 0xff);

							try {
								Map<String, IAMFPacketExtraData> frameExtraData = getFrameExtraData(packet.timecode + packet.timecodeOffset);

								TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
								if (packetSorter != null) {
									TranscoderPacketSorterHolder sortPacket = new TranscoderPacketSorterHolder(sortSender, 9, packet.timecode, frameExtraData);
									sortPacket.addFragment(header, 0, header.length);
									sortPacket.addFragment(codecConfig, 0, codecConfig.length);
									packetSorter.addVideoPacket(destinationName, sortPacket);
								}
								else {
									synchronized(sessionDestination.getLock()) {
										Publisher publisher = sessionDestination.getPublisher();
										if (publisher != null) {
											publisher.startVideoData(header.length + codecConfig.length, packet.timecode, frameExtraData);
											publisher.addVideoDataInc(header, 0, header.length);
											publisher.addVideoDataInc(codecConfig, 0, codecConfig.length);
										}
									}
								}
							}
							catch(Exception e) {
								WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(41 * 21, "") + getContextStr() + Base64.regionMatches(-4 - -61, ""), e);
							}

							sent = true;
						}
					}
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.regionMatches(21 * 7, "") + getContextStr() + Base64.regionMatches(496 / 72, ""), e);
		}
		return sent;
	}

	/**
	 * Tells the publisher's stream which video codec id is published; does nothing when the
	 * destination has no publisher yet.
	 */
	public void setPublishCodec(int codecId) {
		synchronized(sessionDestination.getLock()) {
			Publisher publisher = sessionDestination.getPublisher();
			if (publisher != null) {
				publisher.getStream().setPublishVideoCodecId(codecId);
			}
		}
	}

	/**
	 * Drains the queue until it is empty, the worker is inactive, or the cycle limit is passed.
	 * Each encode entry is filtered by skip rules, encoded, and its output packets sent, and each
	 * pass-through entry is forwarded.
	 */
	@Override
	public void run() {
		int loops = 0;
		while(true) {
			TranscoderEncodeFrameHolder encodeFrameHolder = null;
			try {
				synchronized(lock) {
					boolean exit = false;
					// loops counts items taken in this run and exits once it exceeds
					// maxCycleCount, so at most maxCycleCount + 1 items are handled per run; with
					// a limit of 10, up to 11.
					if (active == false || loops > maxCycleCount)
						exit = true;
					else if (encodeFrameQueue.size() > 0) {
						encodeFrameHolder = encodeFrameQueue.remove(0);
						loops++;
					}
					else {
						exit = true;
					}

					// Clearing isRunning before runIfNeeded, both under the lock, lets a new run
					// start if frames remain or arrived.
					if (exit) {
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				if (encodeFrameHolder.encoderNextFrame != null) {
					// determine if frame should be skipped or not
					boolean encodeThisFrame = true;
					synchronized(lock) {
						// The configured skip count adds to the session's extra count; in
						// key-frame-only mode only frame type 1 passes. Otherwise, with an
						// effective count of 2, a frame is dropped while framesSkipped is below 2,
						// so two frames are dropped, the third encoded and the counter reset,
						// unless a frame type 1 arrives while following source key frames.
						int effectiveSkipFrameCount = skipFrameCount + sessionVideoEncode.getSkipFrameCount();
						boolean keyFramesOnly = sessionVideoEncode.isKeyFramesOnly();
						int framesSkipped = sessionVideoEncode.getFramesSkipped();
						if (keyFramesOnly) {
							if (encodeFrameHolder.encoderNextFrame.frameType != 1)
								encodeThisFrame = false;
							framesSkipped = 0;	// reset skip frames
						}
						else if (effectiveSkipFrameCount > 0) {
							if ((keyFrameFollowSource && encodeFrameHolder.encoderNextFrame.frameType == 1) || framesSkipped >= effectiveSkipFrameCount) {
								framesSkipped = 0;
							}
							else {
								encodeThisFrame = false;
								framesSkipped = framesSkipped + 1;
							}
						}
						else {
							framesSkipped = 0;		// make sure we start at 0
						}

						// Disabled destinations still update the skip counter and release the
						// frame below, but never reach the encoder.
						if (disabled)
							encodeThisFrame = false;	// disabled destinations never encode

						sessionVideoEncode.setFramesSkipped(framesSkipped);
					}

					if (encodeThisFrame) {
						try
						{
							List<TranscoderPacket> encodedPackets = new ArrayList<TranscoderPacket>();

							long status = 0;

							long encoderFrameFlags = 0;
							// With fixed key-frame intervals, frame numbers that are multiples of
							// keyFrameInterval get flag 0x01 and all others 0x02; with interval
							// 60, frames 0, 60 and 120 get 0x01. When following the source, the
							// flags stay 0.
							long videoFrameNumber = incFrameCount();
							if (!keyFrameFollowSource) {
								boolean isKeyFrame = (videoFrameNumber % keyFrameInterval) == 0;
								encoderFrameFlags = isKeyFrame?0x01:0x02;
							}

							sessionVideoEncode.notifyOnBeforeEncodeFrame(streamDestination, videoFrameNumber);

							long frameFlags = 0;
							// Submits the scaled frame by its buffer slot, using the same modulo
							// mapping as preprocessing, then collects whatever packets the encoder
							// has ready, which may be none or several.
							status = nativeSession.videoEncoderAddFrame(nativeObj, encoderId, encodeFrameHolder.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), encoderFrameSizeIndex, encoderFrameFlags);
							doNativeLogging();
							if (status != 0) {
								if (frameAddOk)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.subSequence("", 25 * 7) + destinationName + Base64.regionMatches(72 + 52, "") + status);
								frameAddOk = false;
							}
							else {
								frameAddOk = true;
							}
		
							status = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderId, encodedPackets);
							doNativeLogging();
							if (status != 0) {
								if (frameListOk)
									WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(JSON.subSequence("", 21 * 49) + destinationName + JSON.subSequence("", 41 + 111) + status);
								frameListOk = false;
							}
							else {
								frameListOk = true;
							}

							// Pending frame grabs are read from the same buffer slot at the
							// requested size, and conversion runs on the vhost handler thread pool
							// so this loop is not held up.
							if (streamDestination.isFrameGrabAvailable()) {
								List<TranscoderFrameGrabHolder> frameGrabList = streamDestination.getAndClearPendingFrameGrabs();
								for(TranscoderFrameGrabHolder frameGrabHolder:frameGrabList) {
									TranscoderNativeVideoFrame nativeVideoFrame = new TranscoderNativeVideoFrame();
									nativeVideoFrame.setWidth(frameGrabHolder.width);
									nativeVideoFrame.setHeight(frameGrabHolder.height);
									nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, encodeFrameHolder.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), encoderFrameSizeIndex, nativeVideoFrame);
									if (nativeVideoFrame.bytes != null) {
										TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(frameGrabHolder, nativeVideoFrame);
										liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
									}
								}
							}

							sessionVideoEncode.notifyOnAfterEncodeFrame(streamDestination, videoFrameNumber);

							for(TranscoderPacket packet:encodedPackets) {
								// While the destination asks for a codec config, each packet first
								// goes to the codec-specific config sender; if that fails the
								// request stays set and the packet is not sent as a frame.
								boolean codecConfig = sessionDestination.isSendPublisherCodecConfigVideo();

								if (codecConfig) {
									setPublishCodec(codecId);

									switch(codecId) {
										case 7:
											if (sendH264CodecConfig(packet))
												codecConfig = false;
											break;
										case 12:
											if (sendH265CodecConfig(packet))
												codecConfig = false;
											break;
										case 9:
											if (sendH263CodecConfig(packet))
												codecConfig = false;
											break;
										case 8:
											if (sendVP8CodecConfig(packet))
												codecConfig = false;
											break;
										default:
											// Unknown codec ids clear the request, and the frame
											// switch below then sends nothing for them.
											codecConfig = false;	// not a supported codec
											break;
									}

									sessionDestination.setSendPublisherCodecConfigVideo(codecConfig);
								}

								if (!codecConfig) {
									switch(codecId) {
										case 7:
											sendH264Frame(encodeFrameHolder, packet);
											break;
										case 12:
											sendH265Frame(encodeFrameHolder, packet);
											break;
										case 9:
											sendH263Frame(packet);
											break;
										case 8:
											sendVP8Frame(packet);
											break;
										default:
											break;	// not a supported codec
									}
								}
							}
						}
						catch(Exception e) {
							WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.regionMatches(23 - 56, "") + destinationName + Base64.regionMatches(684 / 124, ""), e);
						}
					}

					// Releases the scaler frame whether it was encoded, skipped, disabled or
					// failed, so the scaler can reuse its slot.
					videoScalerWorker.markEncoderFrameDone(encodeFrameHolder.encoderNextFrame.encoderNextFrame);
				} // encoding of frame

				if (encodeFrameHolder.packet != null) {
					sendPassThroughPacket(encodeFrameHolder.packet);
				}

				// Called after every queue entry, whether it was an encoded frame or a
				// pass-through packet.
				sessionDestination.sendOnMetadataUpdate();

			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.regionMatches(24 + 9, ""), e);
			}
		}
	}


}
