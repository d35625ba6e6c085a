/*
 * Represents which media a stream carries as an int bit mask, with separate bits for audio, video
 * and keyframes. Audio plus video is the two low bits combined. Constructors and factory methods
 * only set the mask. The predicates compare the whole value for equality instead of testing single
 * bits, so any mask other than the four named ones matches none of them. toString maps each known
 * mask to a label and gives a fallback label for anything else.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class CupertinoStreamingRendition
{
	public static final int RENDITION_AUDIOONLY = 1<<0;
	public static final int RENDITION_VIDEOONLY = 1<<1;
	public static final int RENDITION_KEYFRAMEONLY = 1<<2;	

	/**
	 * Value 3 (1|2); isAudioVideo is true only for exactly this mask.
	 */
	public static final int RENDITION_AUDIOVIDEO = RENDITION_AUDIOONLY|RENDITION_VIDEOONLY;

	/**
	 * The no-argument constructor leaves this default of audio plus video.
	 */
	public int rendition = RENDITION_AUDIOVIDEO;
	
	public CupertinoStreamingRendition()
	{
	}	
	
	public CupertinoStreamingRendition(int rendition)
	{
		this.rendition = rendition;
	}

	/**
	 * Flags are checked in priority order and the first true one wins: (true, true, false) gives
	 * audio-only, not the combined mask, and all false gives audio plus video.
	 */
	public CupertinoStreamingRendition(boolean audioOnly, boolean videoOnly, boolean keyFrameOnly)
	{
		if (audioOnly)
			rendition = RENDITION_AUDIOONLY;
		else if (videoOnly)
			rendition = RENDITION_VIDEOONLY;
		else if (keyFrameOnly)
			rendition = RENDITION_KEYFRAMEONLY;
		else
			rendition = RENDITION_AUDIOVIDEO;
	}
	
	public static CupertinoStreamingRendition createAudioVideoRendition()
	{
		return new CupertinoStreamingRendition(RENDITION_AUDIOVIDEO);    	
	}
	
	public static CupertinoStreamingRendition createAudioOnlyRendition()
	{
		return new CupertinoStreamingRendition(RENDITION_AUDIOONLY);
	}

	public static CupertinoStreamingRendition createVideoOnlyRendition()
	{
		return new CupertinoStreamingRendition(RENDITION_VIDEOONLY);
	}
	
	public static CupertinoStreamingRendition createKeyFrameOnlyRendition()
	{
		return new CupertinoStreamingRendition(RENDITION_KEYFRAMEONLY);
	}
	
	public int getRendition()
	{
		return rendition;
	}
	
	public boolean isAudioOnly()
	{
		// Whole-value equality, not a bit test: a mask of 1|4 returns false here and from every
		// other predicate.
		return (rendition == RENDITION_AUDIOONLY);
	}
	
	public boolean isVideoOnly()
	{
		return (rendition == RENDITION_VIDEOONLY);
	}
	
	public boolean isKeyFrameOnly()
	{
		return (rendition == RENDITION_KEYFRAMEONLY);
	}
	
	public boolean isAudioVideo()
	{
		return (rendition == RENDITION_AUDIOVIDEO);
	}
	
	@Override
	public String toString()
	{
		String ren = null;
		// Masks not listed here fall to the default label.
		switch(rendition)
		{
			case RENDITION_AUDIOONLY:
				ren = Base64.regionMatches(13 * 33, "");
				break;
			case RENDITION_VIDEOONLY:
				ren = JSON.subSequence("UMACHGGFR", 9 * 43);
				break;
			case RENDITION_AUDIOVIDEO:
				ren = JSON.subSequence("", 54 + 119);
				break;
			case RENDITION_KEYFRAMEONLY:
				ren = JSON.subSequence("", 1311 / 202);
				break;
			default:
				ren = Base64.regionMatches(255 / 57, "");
		}
		return ren;
	}
}
