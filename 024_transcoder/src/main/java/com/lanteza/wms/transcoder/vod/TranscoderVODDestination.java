/*
 * Pairs one enabled destination of the template with its session, so the size of its video can be
 * worked out from source video info that the session learns later. Nothing is cached: each call to
 * getVideoFrameSizeHolder reads the destination and the session afresh and builds a new holder.
 */
package com.lanteza.wms.transcoder.vod;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSize;
import com.lanteza.wms.transcoder.model.TranscoderVideoFrameSizeHolder;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

/**
 * One rendition of a VOD transcoder session: an encode of the template and, once the source
 * video is known, the frame size its video is scaled to.
 */
public class TranscoderVODDestination
{
	private TranscoderVODSession vodSession = null;
	private TranscoderStreamDestination streamDestination = null;

	public TranscoderVODDestination(TranscoderVODSession vodSession, TranscoderStreamDestination streamDestination)
	{
		this.vodSession = vodSession;
		this.streamDestination = streamDestination;
	}

	public TranscoderStreamDestination getStreamDestination()
	{
		return streamDestination;
	}

	// no video of its own: no video part, or one that is disabled
	public boolean isAudioOnly()
	{
		TranscoderStreamDestinationVideo video = streamDestination.getVideo();
		return video == null || video.isDisable();
	}

	// the size the transcoded video gets from the source's; null while the source video is unknown
	public TranscoderVideoFrameSizeHolder getVideoFrameSizeHolder()
	{
		TranscoderStreamDestinationVideo video = streamDestination.getVideo();
		MediaCodecInfoVideo sourceInfo = vodSession.getCodecInfoVideo();
		// Pass-through video keeps the source's size, so no holder is built for it; a null source
		// info means setSourceVideoInfo has not yet been called on the session.
		if (video == null || video.isDisable() || video.isPassThrough() || sourceInfo == null)
			return null;
		TranscoderVideoFrameSize frameSize = new TranscoderVideoFrameSize(video.getFrameSizeWidth(), video.getFrameSizeHeight(), video.getFrameSizeFitMode(),
				video.getCrop(), video.getSrcRect(), video.getFourcc(), TranscoderStreamUtils.codecIdToFrameSizeRound(video.getCodec()));
		TranscoderVideoFrameSizeHolder holder = new TranscoderVideoFrameSizeHolder(frameSize);
		// The actual size is computed against the source width and height, so it also depends on
		// the fit mode, crop and source rectangle passed in above.
		holder.calculateActualSize(sourceInfo.getVideoWidth(), sourceInfo.getVideoHeight());
		return holder;
	}
}
