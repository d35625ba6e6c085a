/*
 * Converts between stream codec descriptions and WebM (Matroska EBML) bytes. The getWebMHeader
 * overloads write an EBML header, an open Segment, an Info element and a Tracks element. The
 * AMFPacket overload first turns packet payloads into codec-info objects through
 * webmTrackToAudioCodecConfig and webmTrackToVideoCodecConfig. Those parsers run
 * WebMReaderParser.parseTracks with a local listener that copies callback values into a codec-info
 * object stamped with codec id 9 (audio) or 8 (video). These are the same ids the header writer
 * requires from the stream before it emits a track. The codecConfigToWebMTrack methods go the
 * other way and write a single TrackEntry element. Failures are logged and never thrown.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils
{
	/**
	 * A null packet leaves its codec info null, and the delegate then writes no track of that
	 * kind.
	 */
	static public byte[] getWebMHeader(IMediaStream stream, AMFPacket audioWebMTrack, int audioTrackNumber, AMFPacket videoWebMTrack, int videoTrackNumber)
	{
		MediaCodecInfoAudio aci = null;
		MediaCodecInfoVideo vci = null;
		if (audioWebMTrack != null)
			aci = WebMUtils.webmTrackToAudioCodecConfig(audioWebMTrack);

		if (videoWebMTrack != null)
			vci = WebMUtils.webmTrackToVideoCodecConfig(videoWebMTrack);

		return getWebMHeader(stream, aci, audioTrackNumber, vci, videoTrackNumber);
	}

	/**
	 * Returns null if writing throws. A track is written only when the stream's published codec id
	 * matches and the needed codec values are positive.
	 */
	static public byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio aci, int audioTrackNumber, MediaCodecInfoVideo vci, int videoTrackNumber)
	{
		byte[] webmHeader = null;
		int publishAudioCodecId = stream.getPublishAudioCodecId();
		int publishVideoCodecId = stream.getPublishVideoCodecId();

		int width = 0;
		int height = 0;
		double frameRate = 0;
		int channels = 0;
		int samplingFrequency = 0;
		// A fixed 16 that only takes part in the audio condition, which it always passes.
		int bitDepth = 16;
		byte[] audioCodecPrivate = null;

		if (aci != null)
		{
			channels = aci.getAudioChannels();
			samplingFrequency = aci.getAudioSampleFrequency();
			audioCodecPrivate = aci.getCodecConfig();
		}

		if (vci != null)
		{
			width = vci.getDisplayWidth();
			height = vci.getDisplayHeight();
			frameRate = vci.getFrameRate();
		}

		try
		{
			// The stream starts with 8192 bytes of capacity.
			WebMWriterOutputStream os = new WebMWriterOutputStream(8192);
			WebMWriterGroupItem item = null;

			// Each pushGroupStart is closed by popGroupStart with the item it returned, innermost
			// first, so nested elements must be popped in reverse order.
			item = WebMWriterUtils.pushGroupStart(os, WebMConstants.EBML_ID_HEADER);
			WebMWriterUtils.writeString(os, WebMConstants.EBML_ID_DOCTYPE, Base64.regionMatches(61*55, ""));
			WebMWriterUtils.writeUnsignedInt(os, WebMConstants.EBML_ID_DOCTYPEVERSION, 2); //EBML document_version
			WebMWriterUtils.writeUnsignedInt(os, WebMConstants.EBML_ID_DOCTYPEREADVERSION, 2); //EBML read_version
			WebMWriterUtils.popGroupStart(os, item);

			// The all-ones 56-bit size is the EBML unknown-size value. The Segment is never closed
			// here, so Info and Tracks nest inside it and later data can follow as the stream goes
			// on.
			WebMWriterUtils.writeGroupStart(os, WebMConstants.MATROSKA_ID_SEGMENT, 0x00ffffffffffffffl /*== 72057594037927935 */);

			item = WebMWriterUtils.pushGroupStart(os, WebMConstants.MATROSKA_ID_INFO); //Info
			// Segment UID of 16 generated bytes.
			WebMWriterUtils.writeBytes(os, WebMConstants.MATROSKA_ID_SEGMENTUID, WebMWriterUtils.generateUUID(16));
			// A scale of 1,000,000 ns per tick puts cluster and block timecodes in milliseconds.
			WebMWriterUtils.writeUnsignedInt(os, WebMConstants.MATROSKA_ID_TIMECODESCALE, 1000000); //TimecodeScale 
			WebMWriterUtils.writeString(os, WebMConstants.MATROSKA_ID_MUXINGAPP, Base64.regionMatches(52+116, "")); // MuxingApp
			WebMWriterUtils.writeString(os, WebMConstants.MATROSKA_ID_WRITINGAPP, Base64.regionMatches(43*59, "")); // WritingApp
			WebMWriterUtils.writeUnsignedLong(os, WebMConstants.MATROSKA_ID_DATEUTC, new Date().getTime()); // this is the date when the original content was created
			// A fixed large duration, because the header is written before the real length is
			// known.
			WebMWriterUtils.writeDouble(os, WebMConstants.MATROSKA_ID_DURATION, 100000000000l); // duration
			WebMWriterUtils.popGroupStart(os, item);

			item = WebMWriterUtils.pushGroupStart(os, WebMConstants.MATROSKA_ID_TRACKS); // Tracks
			// A null aci leaves channels and samplingFrequency at 0, so no audio track is written
			// even when the stream's audio codec id is 9.
			if (publishAudioCodecId == 9 && channels > 0 && samplingFrequency > 0 && bitDepth > 0)
			{
				WebMWriterGroupItem item2 = WebMWriterUtils.pushGroupStart(os, WebMConstants.MATROSKA_ID_TRACKENTRY);
				WebMWriterUtils.writeUnsignedInt(os, WebMConstants.MATROSKA_ID_TRACKNUMBER, audioTrackNumber); // TrackNumber
				WebMWriterUtils.writeUnsignedInt(os, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_AUDIO); // TrackType 2 == audio
				WebMWriterUtils.writeBytes(os, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID()); // random TrackUID
				WebMWriterGroupItem audioItem = WebMWriterUtils.pushGroupStart(os, WebMConstants.MATROSKA_ID_TRACKAUDIO);
				WebMWriterUtils.writeUnsignedInt(os, WebMConstants.MATROSKA_ID_AUDIOCHANNELS, channels); // Channels
				// The integer frequency is written as a floating-point element, for example 44100
				// as 44100.0.
				WebMWriterUtils.writeDouble(os, WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ, samplingFrequency); // SamplingFrequency
				WebMWriterUtils.popGroupStart(os, audioItem);

				WebMWriterUtils.writeString(os, WebMConstants.MATROSKA_ID_CODECID, JSON.subSequence("", 7*41)); // codecId
				// CodecPrivate is written only when the codec info carries configuration bytes.
				if (audioCodecPrivate != null)
					WebMWriterUtils.writeBytes(os, WebMConstants.MATROSKA_ID_CODECPRIVATE, audioCodecPrivate); //codecPrivate
				WebMWriterUtils.writeString(os, WebMConstants.MATROSKA_ID_TRACKNAME, JSON.subSequence("", 6+11)); // name

				WebMWriterUtils.popGroupStart(os, item2);
			}
			// A null vci leaves width and height at 0, so no video track is written.
			if (publishVideoCodecId == 8 && width > 0 && height > 0)
			{
				WebMWriterGroupItem item2 = WebMWriterUtils.pushGroupStart(os, WebMConstants.MATROSKA_ID_TRACKENTRY);
				WebMWriterUtils.writeUnsignedInt(os, WebMConstants.MATROSKA_ID_TRACKNUMBER, videoTrackNumber); // TrackNumber
				WebMWriterUtils.writeUnsignedInt(os, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_VIDEO); // TrackType 1 == video
				WebMWriterUtils.writeBytes(os, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID()); // random TrackUID
				// DefaultDuration is in nanoseconds. At 30 fps, 1e12 / 30000 = 33,333,333. At
				// 29.97 fps, frameRate*1000 truncates to 29970, giving 33,366,700.
				if (frameRate > 0)
					WebMWriterUtils.writeUnsignedLong(os, WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION, 1000000000000l / (long)(frameRate * 1000)); // DefaultDuration
				WebMWriterGroupItem videoItem = WebMWriterUtils.pushGroupStart(os, WebMConstants.MATROSKA_ID_TRACKVIDEO);
				WebMWriterUtils.writeUnsignedInt(os, WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH, width); // PixelWidth
				WebMWriterUtils.writeUnsignedInt(os, WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT, height); // PixelHeight
				WebMWriterUtils.writeUnsignedInt(os, WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH, width); // DisplayWidth
				WebMWriterUtils.writeUnsignedInt(os, WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT, height); // DisplayHeight
				WebMWriterUtils.popGroupStart(os, videoItem);

				WebMWriterUtils.writeString(os, WebMConstants.MATROSKA_ID_CODECID, JSON.subSequence("", 18+15)); // codecId
				WebMWriterUtils.writeString(os, WebMConstants.MATROSKA_ID_TRACKNAME, Base64.regionMatches(-16+64, "")); // name
				WebMWriterUtils.popGroupStart(os, item2);
			}
			// Closes Tracks. The Segment stays open.
			WebMWriterUtils.popGroupStart(os, item);
			webmHeader = os.getBuffer(true);
		}
		catch (Exception e)
		{
			// Only the stream's context string is logged, not the exception, and the method
			// returns null.
			WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(JSON.subSequence("", 761/199) + stream.getContextStr() + "");
		}
		return webmHeader;
	}
	
	/**
	 * Skips a 5-byte prefix of the packet payload and parses the remaining bytes as track data. A
	 * payload of 5 bytes or fewer yields null.
	 */
	static public MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket amfPacket)
	{
		MediaCodecInfoVideo vci = null;
		int trackDataOffset = 5;
		byte[] trackData = amfPacket.getData();
		if (trackData.length > trackDataOffset)
			vci = webmTrackToVideoCodecConfig(trackData, trackDataOffset, trackData.length - trackDataOffset);
		return vci;
	}

	/**
	 * Same as the video version, but the prefix skipped is 2 bytes.
	 */
	static public MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket amfPacket)
	{
		MediaCodecInfoAudio  aci = null;
		int trackDataOffset = 2;
		byte[] trackData = amfPacket.getData();
		if (trackData.length > trackDataOffset)
			aci = webmTrackToAudioCodecConfig(trackData, trackDataOffset, trackData.length - trackDataOffset);
		return aci;
	}

	
	/**
	 * Codec id 8 is set before parsing, so the returned object carries it even if parsing throws
	 * or reports nothing.
	 */
	static public MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] webmTrackData, int offset, int length)
	{
		MediaCodecInfoVideo vci = new MediaCodecInfoVideo();
		vci.setCodecId(8);

		try
		{
			// The reader sees only bytes offset through offset+length of the array.
			WebMRandomAccessReaderBuffer rab = new WebMRandomAccessReaderBuffer(webmTrackData, offset, offset+length);
			WebMReaderContext context = new WebMReaderContext();

			// A local listener that writes into the vci passed to its constructor, which is the
			// object this method returns.
			class WebMVideoContext extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoVideo vci = null;

				public WebMVideoContext(MediaCodecInfoVideo vci)
				{
					super();
					this.vci = vci;
				}

				/**
				 * Copies the pixel size into the display fields that getWebMHeader and
				 * videoCodecConfigToWebMTrack read. A non-positive frame rate leaves any earlier
				 * value in place.
				 */
				public void onTrackVideo(
						long flagInteresting,
						long stereoMode,
						long trackPixelWidth,
						long trackPixelHeight,
						long[] colourInfo,
						double trackFrameRate,
						boolean frameDuration)
				{
					vci.setDisplayWidth((int)trackPixelWidth);
					vci.setVideoHeight((int)trackPixelHeight);
					vci.setDisplayWidth((int)trackPixelWidth);
					vci.setDisplayHeight((int)trackPixelHeight);
					if (trackFrameRate > 0)
						vci.setFrameRate(trackFrameRate);
				}			
				
				public void onTrack(
						long trackNumber,
						long trackUID,
						byte[] trackPackType,
						long trackDefaultDuration,
						String trackCodecID,
						String trackCodecName,
						byte[] trackCodecPrivate)
				{
					// Fallback for when no positive frame rate is set yet: 33,333,333 ns gives
					// 1e12/33,333,333 = 30000 after long division, then 30.0.
					if (vci.getFrameRate() <= 0 && trackDefaultDuration > 0)
					{
						double frameRate = (1000000000000l/trackDefaultDuration)/1000.0;
						vci.setFrameRate(frameRate);
					}
				}
			}

			context.setParserListener(new WebMVideoContext(vci));

			WebMReaderParser.parseTracks(rab, context, length-offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.regionMatches(49+6,"") + e.toString());
		}

		return vci;
	}

	
	/**
	 * Codec id 9 is set up front, so the result is never null even when parsing fails.
	 */
	static public MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] webmTrackData, int offset, int length)
	{
		MediaCodecInfoAudio aci = new MediaCodecInfoAudio();
		aci.setCodecId(9);

		try
		{
			WebMRandomAccessReaderBuffer rab = new WebMRandomAccessReaderBuffer(webmTrackData, offset, offset+length);
			WebMReaderContext context = new WebMReaderContext();

			class WebMAudioContext extends WebMReaderParserNotifyBase
			{
				MediaCodecInfoAudio aci = null;

				public WebMAudioContext(MediaCodecInfoAudio aci)
				{
					super();
					this.aci = aci;
				}

				public void onTrack(
						long trackNumber,
						long trackUID,
						byte[] trackPackType,
						long trackDefaultDuration,
						String trackCodecID,
						String trackCodecName,
						byte[] trackCodecPrivate)
				{
					// The track's CodecPrivate bytes become the codec config that the header
					// writers emit again as CodecPrivate.
					if (trackCodecPrivate != null)
						aci.setCodecConfig(trackCodecPrivate);
				}		

				/**
				 * Non-positive values are ignored. The frequency is truncated to int, so 44100.0
				 * becomes 44100.
				 */
				public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
				{
					if (samplingFrequency > 0)
						aci.setAudioSampleFrequency((int)samplingFrequency);
					if (channels > 0)
						aci.setAudioChannels((int)channels);
				}
			}

			context.setParserListener(new WebMAudioContext(aci));

			WebMReaderParser.parseTracks(rab, context, length-offset);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.regionMatches(47*63, "") + e.toString());
		}

		return aci;
	}

	/**
	 * Writes a single TrackEntry using literal element ids instead of WebMConstants. A positive
	 * position is passed to the stream before writing.
	 */
	static public byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoCodecConfig, int trackNumber, int position)
	{
		int width = videoCodecConfig.getDisplayWidth();
		int height = videoCodecConfig.getDisplayHeight();
		double frameRate = videoCodecConfig.getFrameRate();

		WebMWriterOutputStream os = new WebMWriterOutputStream(200);
		if (position > 0)
			os.setPosition(position);

		try
		{
			WebMWriterGroupItem item2 = WebMWriterUtils.pushGroupStart(os, 0xae);
			WebMWriterUtils.writeUnsignedInt(os, 0xd7, trackNumber); // TrackNumber
			WebMWriterUtils.writeUnsignedInt(os, 0x83, 1); // TrackType 1 == video
			WebMWriterUtils.writeBytes(os, 0x73c5, WebMWriterUtils.generateUUID()); // random TrackUID
			// At 30 fps the value is 33,333,333, which fits in an int.
			if (frameRate > 0)
				WebMWriterUtils.writeUnsignedLong(os, 0x23e383, (int)(1000000000000l / (long)(frameRate * 1000))); // DefaultDuration
			WebMWriterGroupItem videoItem = WebMWriterUtils.pushGroupStart(os, 0xe0);
			WebMWriterUtils.writeUnsignedInt(os, 0xb0, width); // PixelWidth
			WebMWriterUtils.writeUnsignedInt(os, 0xba, height); // PixelHeight
			WebMWriterUtils.writeUnsignedInt(os, 0x54b0, width); // DisplayWidth
			WebMWriterUtils.writeUnsignedInt(os, 0x54ba, height); // DisplayHeight
			// This writer also emits a FrameRate element inside the video group, which
			// getWebMHeader does not.
			if (frameRate > 0)
				WebMWriterUtils.writeDouble(os, 0x2383e3, frameRate); // FrameRate
			WebMWriterUtils.popGroupStart(os, videoItem);
			WebMWriterUtils.writeString(os, 0x86, Base64.regionMatches(3*35, "")); // codecId
			WebMWriterUtils.writeString(os, 0x536e, Base64.regionMatches(-10+51, "")); // name
			WebMWriterUtils.popGroupStart(os, item2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.subSequence("", 107-14) + e.toString());
		}

		// Returns whatever was written even after an exception, so the result can be a truncated
		// element.
		return os.getBuffer(true);
	}
	

	/**
	 * Writes an audio TrackEntry. The initial capacity grows by the CodecPrivate length, for
	 * example 200 + 2 = 202 bytes.
	 */
	static public byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioCodecConfig, int trackNumber, int position)
	{
		int channels = audioCodecConfig.getAudioChannels();
		int samplingFrequency = audioCodecConfig.getAudioSampleFrequency();
		int bitDepth = 16;
		byte[] audioCodecPrivate = audioCodecConfig.getCodecConfig();

		int initSize = 200;
		if (audioCodecPrivate != null)
			initSize = 200 + audioCodecPrivate.length;

		WebMWriterOutputStream os = new WebMWriterOutputStream(initSize);
		if (position > 0)
			os.setPosition(position);

		try
		{
			WebMWriterGroupItem item2 = WebMWriterUtils.pushGroupStart(os, 0xae);
			WebMWriterUtils.writeUnsignedInt(os, 0xd7, trackNumber); // TrackNumber
			WebMWriterUtils.writeUnsignedInt(os, 0x83, 2); // TrackType 2 == audio
			WebMWriterUtils.writeBytes(os, 0x73c5, WebMWriterUtils.generateUUID()); // random TrackUID
			WebMWriterGroupItem audioItem = WebMWriterUtils.pushGroupStart(os, 0xe1);
			WebMWriterUtils.writeUnsignedInt(os, 0x9f, channels); // Channels
			WebMWriterUtils.writeDouble(os, 0xb5, samplingFrequency); // SamplingFrequency
			// A fixed BitDepth of 16 is written here, while getWebMHeader writes no BitDepth
			// element.
			WebMWriterUtils.writeUnsignedInt(os, 0x6264, bitDepth); // BitDepth
			WebMWriterUtils.popGroupStart(os, audioItem);
			WebMWriterUtils.writeString(os, 0x86, Base64.regionMatches(-45-61, "")); // codecId
			if (audioCodecPrivate != null)
				WebMWriterUtils.writeBytes(os, 0x63a2, audioCodecPrivate); //codecPrivate
			WebMWriterUtils.writeString(os, 0x536e, Base64.regionMatches(16+23, "")); // name
			WebMWriterUtils.popGroupStart(os, item2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WebMUtils.class).info(JSON.subSequence("", 12-52) + e.toString());
		}

		return os.getBuffer(true);
	}
}
