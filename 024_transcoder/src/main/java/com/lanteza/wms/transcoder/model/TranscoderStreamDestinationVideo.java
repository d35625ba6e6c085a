/*
 * Holds the settings and runtime hand-off state for one video output of a transcoder destination:
 * frame and display sizes, key frame intervals, fourcc, profile, crop/padding/source/destination
 * rectangles and free-form encoding parameters. init runs the base initialisation, then reads two
 * boolean properties and derives fourcc from the codec. Crop, padding, rectangles, frame size
 * index, caption copying, overlays and frame grabs are all guarded by one shared lock. Producers
 * queue overlays and frame grab requests, and a consumer drains them with the getAndClear methods.
 * The consumer also polls the padding and destination-rectangle change flags with the
 * checkAndClear methods.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	private int frameSizeFitMode = 3;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private String profile = Base64.regionMatches(999 / 212, "");
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	private int fourcc = 842094169;
	private int skipFrameCount = 0;
	private int[] crop = null;
	private int[] srcRect = null;
	private int[] padding = null;
	private boolean didPaddingChange = false;
	private int[] dstRect = null;
	private boolean didDstRectChange = false;
	private long frameSizeIndex = -1;
	private boolean copyCEA608Captions = true;
	
	/**
	 * Written without taking the shared lock. Putting an existing name replaces its value, and the
	 * getter hands out the live map rather than a copy.
	 */
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}
	
	private boolean logEncodingParameters = false;
	
	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	/**
	 * The result depends only on codec; implementation does not take part. Codec 8 gets its own
	 * code, and every other codec, including -1, falls through to the default value that the
	 * fourcc field also starts with.
	 */
	public static int encoderToFourcc(int codec, int implementation)
	{
		int fourcc = 842094169;
		switch(codec)
		{
			case 8:
				fourcc = 808596553;
				break;
		}
		return fourcc;
	}

	@Override
	public void init(TranscoderStreamDestination destination)
	{
		// The base init has to run first so that codec and implementation hold their configured
		// values before fourcc is derived from them below.
		super.init(destination);
		WMSProperties properties = destination.getProperties();
		// Each property read passes the current field value as the default, so a missing property
		// keeps whatever was set before init.
		logEncodingParameters = properties.getPropertyBoolean(Base64.regionMatches(204 / 36, ""), logEncodingParameters);
		copyCEA608Captions = properties.getPropertyBoolean(Base64.regionMatches(-1 - -42, ""), copyCEA608Captions);
		// Overwrites any value given earlier through setFourcc.
		fourcc = encoderToFourcc(this.codec, this.implementation);
	}
	
	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(JSON.subSequence("", 3 * 21));
		// A codec of -1 is printed as a fixed label instead of being passed to the codec-name
		// lookup.
		buf.append(JSON.subSequence("", 15 * 41)+(codec==-1?Base64.regionMatches(15 * 51, ""):MediaUtils.videoCodecTypeToString(codec))+Base64.regionMatches(41 + 25, ""));
		buf.append(Base64.regionMatches(33 * 37, "")+implementation+JSON.subSequence("", 34 + 52));
		buf.append(Base64.regionMatches(-50 - 40, "")+TranscoderStreamUtils.fourccToString(fourcc)+Base64.regionMatches(1461 / 217, ""));
		buf.append(Base64.regionMatches(1139 / 180, "")+bitrate+JSON.subSequence("", 53 * 55));
		buf.append(JSON.subSequence("", -6 - 13)+profile+Base64.regionMatches(52 - 39, ""));
		buf.append(Base64.regionMatches(12 + 114, "")+keyFrameIntervalFollowSource+Base64.regionMatches(12 - -24, ""));
		buf.append(Base64.regionMatches(43 * 25, "")+keyFrameIntervalMaxInterval+JSON.subSequence("", 238 / 67));
		buf.append(Base64.regionMatches(41 * 47, "")+keyFrameIntervalMinInterval+Base64.regionMatches(-45 - 27, ""));
		buf.append(JSON.subSequence("", 20 - 40)+TranscoderStreamUtils.frameSizeFitModeToString(frameSizeFitMode)+Base64.regionMatches(25 * 37, ""));
		buf.append(Base64.regionMatches(25 + 69, "")+frameSizeWidth+""+frameSizeHeight+JSON.subSequence("", 12 + 56));
		buf.append(JSON.subSequence("", -7 + 14)+displayWidth+""+displayHeight+Base64.regionMatches(31 * 25, ""));
		buf.append(Base64.regionMatches(29 * 19, "")+frameWidth+""+frameHeight+"");		
		// Each optional rectangle is printed only when set, and exactly four elements are read, so
		// any array stored through these setters needs at least four entries or toString throws.
		if (crop != null)
			buf.append(Base64.regionMatches(63 - 16, "")+crop[0]+""+crop[1]+""+crop[2]+""+crop[3]+"");
		if (padding != null)
			buf.append(JSON.subSequence("", 63 + 24)+padding[0]+""+padding[1]+""+padding[2]+""+padding[3]+"");		
		if (srcRect != null)
			buf.append(JSON.subSequence("", 332 / 60)+srcRect[0]+""+srcRect[1]+""+srcRect[2]+""+srcRect[3]+"");		
		if (dstRect != null)
			buf.append(JSON.subSequence("", 79 + 58)+dstRect[0]+""+dstRect[1]+""+dstRect[2]+""+dstRect[3]+"");		
		
		buf.append("");
		return buf.toString();
	}
	
	public int getFrameSizeFitMode()
	{
		return frameSizeFitMode;
	}
	public void setFrameSizeFitMode(int frameSizeFitMode)
	{
		this.frameSizeFitMode = frameSizeFitMode;
	}
	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}
	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}
	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}
	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}
	public int getDisplayWidth()
	{
		return displayWidth;
	}
	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}
	public int getDisplayHeight()
	{
		return displayHeight;
	}
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}
	public int getFrameWidth()
	{
		return frameWidth;
	}
	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}
	public int getFrameHeight()
	{
		return frameHeight;
	}
	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}
	public String getProfile()
	{
		return profile;
	}
	public void setProfile(String profile)
	{
		this.profile = profile;
	}
	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}
	
	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}
	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}
	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}
	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}
	
	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}
	
	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}
	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}
	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	
	/**
	 * Guards every field below that is read or written inside synchronized blocks. The plain
	 * getters and setters above do not use it.
	 */
	private Object lock = new Object();
	public boolean isCrop()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = (crop != null);
		}
		return ret;
	}
	/**
	 * Returns the stored array itself, so changes a caller makes to its elements are seen by every
	 * later reader.
	 */
	public int[] getCrop()
	{
		int[] ret = null;
		synchronized(lock)
		{
			ret = crop;
		}
		return ret;
	}
	/**
	 * Unlike padding and the destination rectangle, changing the crop raises no change flag.
	 */
	public void setCrop(int[] cropRect)
	{
		synchronized(lock)
		{
			crop = cropRect;
		}
	}

	/**
	 * Reads and resets the flag in one locked step. Several setPadding calls before a check
	 * collapse into a single true, and the next check returns false until padding is set again.
	 */
	public boolean checkAndClearDidPaddingChange()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = didPaddingChange;
			didPaddingChange = false;
		}
		
		return ret;
	}

	public boolean isPadding()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = (padding != null);
		}
		return ret;
	}
	public int[] getPadding()
	{
		int[] ret = null;
		synchronized(lock)
		{
			ret = padding;
		}
		return ret;
	}
	public void setPadding(int[] padding)
	{
		synchronized(lock)
		{
			this.padding = padding;
			// Raised even when the new array equals the old one or is null, so clearing padding is
			// also reported as a change.
			didPaddingChange = true;
		}
	}

	public boolean isSrcRect()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = (srcRect != null);
		}
		return ret;
	}
	public int[] getSrcRect()
	{
		int[] ret = null;
		synchronized(lock)
		{
			ret = srcRect;
		}
		return ret;
	}
	public void setSrcRect(int[] srcRect)
	{
		synchronized(lock)
		{
			this.srcRect = srcRect;
		}
	}
	public boolean isDstRect()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = (dstRect != null);
		}
		return ret;
	}
	public int[] getDstRect()
	{
		int[] ret = null;
		synchronized(lock)
		{
			ret = dstRect;
		}
		return ret;
	}
	/**
	 * Same contract as setPadding: any call, including one with null, marks the destination
	 * rectangle as changed until checkAndClearDidDstRectChange consumes it.
	 */
	public void setDstRect(int[] dstRect)
	{
		synchronized(lock)
		{
			this.dstRect = dstRect;
			didDstRectChange = true;
		}
	}

	public boolean checkAndClearDidDstRectChange()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = didDstRectChange;
			didDstRectChange = false;
		}
		
		return ret;
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}
	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}

	/**
	 * Both maps are keyed by id, so a second put for the same id replaces the earlier frame.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();

	@Override
	public void addOverlayImage(int overlayId, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized(lock)
		{
			overlayImages.put(new Integer(overlayId), overlayFrame);
		}
	}

	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		// Returns null, not an empty map, when no images are registered. Otherwise it returns a
		// snapshot copy that later additions do not affect.
		Map<Integer, TranscoderVideoOverlayFrame> ret = null;

		synchronized(lock)
		{
			if (overlayImages.size() > 0)
			{
				ret = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				ret.putAll(overlayImages);
			}
		}
		return ret;
	}
	@Override
	public void addOverlay(int layerId, TranscoderVideoOverlayFrame overlay)
	{
		synchronized(lock)
		{
			pendingOverlays.put(new Integer(layerId), overlay);
		}
	}

	@Override
	public void clearOverlay(int layerId)
	{
		// Stores a null value rather than removing the key. isOverlayAvailable then reports true,
		// and the drained map carries an entry such as {1: null} for layer 1, which a consumer can
		// read as a request to clear that layer. Per layer, the last add or clear before a drain
		// wins.
		synchronized(lock)
		{
			pendingOverlays.put(new Integer(layerId), null);
		}
	}

	@Override
	public boolean isOverlayAvailable()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = (pendingOverlays.size() > 0);
		}
		return ret;
	}

	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		// Always returns a fresh map, which is empty rather than null when nothing is pending. The
		// copy and the clear happen under one lock, so no overlay added concurrently is lost
		// between them.
		Map<Integer, TranscoderVideoOverlayFrame> ret = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			ret.putAll(pendingOverlays);
			pendingOverlays.clear();
		}
		return ret;
	}
	
	/**
	 * Requests are kept in arrival order, and duplicates are allowed. Each grabFrame call adds one
	 * holder that a later drain returns.
	 */
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	@Override
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult));
		}
	}
	
	@Override
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabResult, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = (frameGrabs.size() > 0);
		}
		return ret;
	}

	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		// Copy and clear happen atomically, so each queued request is returned by exactly one
		// drain.
		List<TranscoderFrameGrabHolder> ret = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			ret.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return ret;
	}

	public long getFrameSizeIndex()
	{
		long ret;
		synchronized(lock)
		{
			ret = frameSizeIndex;
		}
		return ret;
	}

	public void setFrameSizeIndex(long frameSizeIndex)
	{
		synchronized(lock)
		{
			this.frameSizeIndex = frameSizeIndex;
		}
	}

	
	public boolean isCopyCEA608CaptionsFromSourceStream()
	{
		boolean ret = false;
		synchronized(lock)
		{
			ret = copyCEA608Captions;
		}
		return ret;
	}

	public void setCopyCEA608CaptionsFromSourceStream(boolean copyCEA608Captions)
	{
		synchronized(lock)
		{
			this.copyCEA608Captions = copyCEA608Captions;
		}
	}
}
