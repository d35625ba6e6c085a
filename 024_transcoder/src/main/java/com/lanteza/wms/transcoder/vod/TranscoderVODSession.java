/*
 * Holds the per-session state for VOD transcoding. The renditions are built once from the enabled
 * destinations of the transcoder's stream. The source audio and video info, with their bitrates,
 * are set by the HTTP streamer and read by the renditions. getVideoTranscoderAVCCBytes borrows a
 * pooled encoder from the virtual host's context just long enough to ask for one rendition's codec
 * config, and shutdown hands the stream to the transcoder and logs any failure.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVODTranscoderSettings;
import com.lanteza.wms.transcoder.model.TranscoderPacket;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.List;

/**
 * The VOD transcoding of one HTTP streaming session: the application's transcoder template,
 * loaded by a transcoder that only holds it (no live workers), gives the renditions; the HTTP
 * streamer tells it what the source audio and video are and indexes the renditions; the
 * encoders come from the VOD transcoder context of the virtual host.
 */
public class TranscoderVODSession
{
	/**
	 * Guards the codec info, the bitrates and the rendition list; getLock hands it out so callers
	 * can hold it across several reads.
	 */
	private Object lock = new Object();
	private IApplicationInstance appInstance = null;
	private IHTTPStreamerSession httpSession = null;
	private LiveStreamTranscoder liveStreamTranscoder = null;
	private List<TranscoderVODDestination> vodDestinations = new ArrayList<TranscoderVODDestination>();
	private MediaCodecInfoAudio codecInfoAudio = null;
	private MediaCodecInfoVideo codecInfoVideo = null;
	private int audioBitrate = 0;
	private int videoBitrate = 0;

	public TranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, LiveStreamTranscoder liveStreamTranscoder)
	{
		this.appInstance = appInstance;
		this.httpSession = httpSession;
		this.liveStreamTranscoder = liveStreamTranscoder;
		// The list is filled only here, and disabled destinations are skipped, so a template with
		// none enabled leaves the session with no renditions.
		for (TranscoderStreamDestination destination : liveStreamTranscoder.getTranscodingStream().getDestinations())
		{
			if (destination.isEnable())
				vodDestinations.add(new TranscoderVODDestination(this, destination));
		}
	}

	public Object getLock()
	{
		return lock;
	}

	public LiveStreamTranscoder getLiveStreamTranscoder()
	{
		return liveStreamTranscoder;
	}

	public List<TranscoderVODDestination> getVODDestinations()
	{
		synchronized(lock)
		{
			// A copy is returned so callers can iterate without holding the lock; the rendition
			// objects themselves are shared.
			return new ArrayList<TranscoderVODDestination>(vodDestinations);
		}
	}

	/**
	 * Info and bitrate are set together under the lock, so a reader holding getLock sees both from
	 * the same call.
	 */
	public void setSourceAudioInfo(MediaCodecInfoAudio codecInfoAudio, int bitrate)
	{
		synchronized(lock)
		{
			this.codecInfoAudio = codecInfoAudio;
			this.audioBitrate = bitrate;
		}
	}

	public void setSourceVideoInfo(MediaCodecInfoVideo codecInfoVideo, int bitrate)
	{
		synchronized(lock)
		{
			this.codecInfoVideo = codecInfoVideo;
			this.videoBitrate = bitrate;
		}
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		synchronized(lock)
		{
			return codecInfoAudio;
		}
	}

	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		synchronized(lock)
		{
			return codecInfoVideo;
		}
	}

	public int getAudioBitrate()
	{
		synchronized(lock)
		{
			return audioBitrate;
		}
	}

	public int getVideoBitrate()
	{
		synchronized(lock)
		{
			return videoBitrate;
		}
	}

	// the HTTP streaming session builds its index of the renditions
	public void index(IHTTPStreamerApplicationContext appContext, String indexName)
	{
		// Any other session type is passed over, so indexing does nothing for it.
		if (httpSession instanceof HTTPStreamerSessionBase)
			((HTTPStreamerSessionBase)httpSession).indexTranscoderVOD(appContext, indexName);
	}

	private TranscoderVODContext getVODContext()
	{
		IVHost vhost = appInstance.getVHost();
		// Only the concrete VHost carries the VOD context; any other IVHost yields null, which
		// makes getVideoTranscoderAVCCBytes return null.
		return vhost instanceof VHost ? ((VHost)vhost).getTranscoderVODContext() : null;
	}

	/**
	 * The AVCC codec config of the H.264 video a rendition gets, asked of a VOD encoder; null if
	 * it has none or no encoder could give it.
	 */
	public byte[] getVideoTranscoderAVCCBytes(TranscoderVODDestination vodDestination)
	{
		TranscoderStreamDestinationVideo video = vodDestination.getStreamDestination().getVideo();
		MediaCodecInfoVideo sourceInfo = getCodecInfoVideo();
		TranscoderVODContext vodContext = getVODContext();
		if (video == null || video.isDisable() || sourceInfo == null || vodContext == null)
			return null;
		// Pass-through renditions reuse the source's codec config and never borrow an encoder.
		if (video.isPassThrough())
			return sourceInfo.getCodecConfig();

		TranscoderNativeVODTranscoderSettings settings = new TranscoderNativeVODTranscoderSettings();
		settings.videoCodec = video.getCodec();
		settings.videoProfile = TranscoderStreamUtils.videoProfileToId(video.getProfile());
		settings.bitrate = video.getBitrate();
		// The frame rate comes from the source, while codec, profile, bitrate and key frame
		// interval come from the rendition settings.
		settings.frameRate = sourceInfo.getFrameRate();
		settings.keyFrameInterval = video.getKeyFrameIntervalInterval();
		settings.sourceCodecConfig = sourceInfo.getCodecConfig();
		TranscoderVideoFrameSizeHolder frameSize = vodDestination.getVideoFrameSizeHolder();
		// Without a holder, width and height are not set here.
		if (frameSize != null)
		{
			settings.width = (int)frameSize.getActualWidth();
			settings.height = (int)frameSize.getActualHeight();
		}

		TranscoderVODEncoder encoder = vodContext.getEncoder();
		if (encoder == null)
			return null;
		try
		{
			TranscoderPacket codecConfig = new TranscoderPacket();
			// A non-zero result or a null buffer means there is no config; the finally block still
			// gives the encoder back.
			if (encoder.getVideoCodecConfig(settings, codecConfig) != 0 || codecConfig.buffer == null)
				return null;
			// len, not the buffer's length, bounds the copied config.
			byte[] avcc = new byte[(int)codecConfig.len];
			System.arraycopy(codecConfig.buffer, 0, avcc, 0, avcc.length);
			return avcc;
		}
		finally
		{
			// Runs on every path after the encoder was taken, including the early null return and
			// any exception.
			encoder.release();
		}
	}

	public void shutdown(IMediaStream stream)
	{
		// Exceptions from the transcoder's shutdown are logged and dropped, so the caller's own
		// teardown goes on.
		try
		{
			liveStreamTranscoder.shutdown(stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODSession.class).error("Cannot shut down VOD transcoder session", e);
		}
	}
}
