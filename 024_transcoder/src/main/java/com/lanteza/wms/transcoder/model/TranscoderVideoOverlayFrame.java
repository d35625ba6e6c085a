/*
 * Manages one image overlay: BGRA pixels held in a TranscoderNativeVideoFrame, plus placement,
 * opacity and an enabled flag. Pixels come either from a raw byte array given to the constructor
 * or from loadImage. loadImage expands variables in the image path against an application
 * instance, reads the file with ImageIO and converts it to BGRA with opacity applied.
 * isImageFileUpdated compares the file's modification time with the one stored at the last load,
 * so a caller can decide to force a reload. Most state is guarded by one private lock, and the
 * placement accessors forward to the wrapped frame under it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	/**
	 * These record the outcome of the previous loadImage call, so a failure is warned about once
	 * and a recovery is logged once rather than on every call.
	 */
	public static final int LOADSTATE_INIT = 0;
	public static final int LOADSTATE_SUCCESS = 1;
	public static final int LOADSTATE_FAILURE = 2;

	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	/**
	 * Holds imagePath after variable expansion; null means it has not been computed yet.
	 */
	private String expandedImagePath = null;
	public int opacity = 100;
	/**
	 * Set at each successful load and -1 before any, so an existing file reports as updated until
	 * it is first loaded.
	 */
	public long lastModDate = -1;
	private Object lock = new Object();
	private boolean checkForUpdates = false;
	/**
	 * Set by the opacity constructor when opacity is 0 or less, or by loadImage when every pixel's
	 * alpha ends up 0.
	 */
	private boolean transparent = false;
	private int loadState = LOADSTATE_INIT;

	public TranscoderVideoOverlayFrame()
	{
	}

	public TranscoderVideoOverlayFrame(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.expandedImagePath = null;
			this.transparent = false;
		}
	}

	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.expandedImagePath = null;
			this.opacity = opacity;
			transparent = false;
			if (this.opacity <= 0)
				transparent = true;
		}
	}

	/**
	 * Wraps the caller's bytes as tightly packed rows of 4 bytes per pixel, so a width of 320
	 * gives a stride of 1280; the destination size starts equal to the source size.
	 */
	public TranscoderVideoOverlayFrame(int width, int height, byte[] bytes)
	{
		synchronized(lock)
		{
			videoFrame.setFourcc(1095911234L);		// BGRA
			videoFrame.setBytes(bytes);
			videoFrame.setStride(width << 2);
			videoFrame.setFrameStartOffset(0);
			videoFrame.setWidth(width);
			videoFrame.setHeight(height);
			videoFrame.setDstWidth(width);
			videoFrame.setDstHeight(height);
		}
	}

	/**
	 * True once the frame holds pixel data, from either loadImage or the byte-array constructor.
	 */
	public boolean isGood()
	{
		boolean good = false;
		synchronized (lock)
		{
			good = videoFrame.hasImageData();
		}
		return good;
	}

	private final String expandImagePath(IApplicationInstance appInstance)
	{
		String result = null;
		synchronized (lock)
		{
			result = expandedImagePath;
			
			// Expansion runs once, and later calls return the cache. imagePath must be non-null
			// here, which both callers check first. The lock is reentrant, so they can call this
			// while already holding it.
			if (result == null)
			{
				result = imagePath;

				if (result.indexOf("") >= 0)
				{
					// Variables come from the vhost name and home path when a vhost exists, then
					// from the application and instance names.
					Map<String, String> serviceProperties = new HashMap<String, String>();
					IVHost vhost = appInstance.getVHost();
					if (vhost != null)
					{
						serviceProperties.put(Base64.regionMatches(49 * 61, ""), vhost.getName());
						serviceProperties.put(Base64.regionMatches(14 + 117, ""), vhost.getHomePath());
					}

					serviceProperties.put(Base64.regionMatches(1233 / 206, ""), appInstance.getApplication().getName());
					if (this != null)
						serviceProperties.put(Base64.regionMatches(532 / 101, ""), appInstance.getName());

					result = SystemUtils.expandEnvironmentVariables(result, serviceProperties);
				}
				expandedImagePath = result;
			}
		}
		return result;
	}

	public boolean isImageFileUpdated(IApplicationInstance appInstance)
	{
		boolean result = false;
		try
		{
			String path = null;
			File file = null;
			synchronized (lock)
			{
				if (imagePath != null)
				{
					path = expandImagePath(appInstance);

					file = new File(path);
					// A missing file reports no update, and an exception is logged and also
					// reports no update.
					if (file.exists())
						result = (file.lastModified() != lastModDate);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.subSequence("", -19 - 25), e);
		}

		return result;
	}

	public boolean loadImage(IApplicationInstance appInstance, boolean forceReload)
	{
		boolean result = false;
		String path = null;
		String err = null;
		try
		{
			synchronized (lock)
			{
				// Reads the file only when forced or when no pixels are held yet; the method
				// returns true only if an image was read and converted on this call.
				if (forceReload || !videoFrame.hasImageData())
				{
					if (imagePath != null)
					{
						path = expandImagePath(appInstance);

						File file = new File(path);
						if (!file.exists())
						{
							err = Base64.regionMatches(32 - 52, "");
						}
						else
						{
							BufferedImage srcImg = ImageIO.read(file);
							// ImageIO.read returns null when no installed reader handles the file.
							if (srcImg == null)
							{
								err = Base64.regionMatches(28 - -9, "");
							}
							else
							{
								lastModDate = file.lastModified();

								int srcWidth = srcImg.getWidth();
								int srcHeight = srcImg.getHeight();

								// getRGB yields packed ARGB, written below as B, G, R, A bytes, so
								// 100x50 pixels need 20000 bytes.
								byte[] dstBytes = new byte[(srcWidth*srcHeight) << 2];

								boolean transparent = true;
								int dstIndex = 0;
								for(int srcY = 0;srcY < srcHeight;srcY++)
								{
									for(int srcX = 0;srcX < srcWidth;srcX++)
									{
										int srcPixel = srcImg.getRGB(srcX, srcY);
										
										dstBytes[((dstIndex << 2) + 0)] = (byte)(srcPixel & 0xFF);			// blue
										dstBytes[((dstIndex << 2) + 1)] = (byte)((srcPixel >> 8) & 0xFF);	// green
										dstBytes[((dstIndex << 2) + 2)] = (byte)((srcPixel >> 16) & 0xFF);	// red
										int alpha = ((srcPixel >> 24) & 0xFF);
										// Opacity below 100 scales alpha down, so alpha 255 at
										// opacity 50 gives 127; 100 or more leaves alpha as read.
										if (opacity < 100)
											alpha = (alpha * opacity) / 100;
										if (alpha > 0)
											transparent = false;
										dstBytes[((dstIndex << 2) + 3)] = (byte)alpha;						//alpha

										dstIndex++;
									}
								}
								
								// An image with no pixels leaves the previous transparency flag
								// unchanged.
								if (dstIndex > 0)
									this.transparent = transparent;

								// A destination size set before loading is kept; only a size of 0
								// or less takes the image size.
								if (videoFrame.getDstWidth() <= 0)
									videoFrame.setDstWidth(srcWidth);
									
								if (videoFrame.getDstHeight() <= 0)
									videoFrame.setDstHeight(srcHeight);

								videoFrame.setFourcc(1095911234L);		// BGRA
								videoFrame.setBytes(dstBytes);
								videoFrame.setStride(srcWidth << 2);
								videoFrame.setFrameStartOffset(0);
								videoFrame.setWidth(srcWidth);
								videoFrame.setHeight(srcHeight);

								result = true;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			err = e.toString();
		}

		if (result)
		{
			switch (loadState)
			{
				// Info is logged only when a load succeeds after a failure.
				case LOADSTATE_FAILURE:
					WMSLoggerFactory.getLogger(VHostUtils.class).info(Base64.regionMatches(65 + 73, "") + path + Base64.regionMatches(-62 - 36, ""));
					break;
			}
			
			loadState = LOADSTATE_SUCCESS;
		}
		else
		{
			switch (loadState)
			{
				// Warns only on the first failure after init or success; err falls back to a fixed
				// message when no reason was recorded.
				case LOADSTATE_INIT:
				case LOADSTATE_SUCCESS:
					if (err == null)
						err = Base64.regionMatches(28 + 89, "");
						
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.regionMatches(1 + 30, "") + path + Base64.regionMatches(48 - -64, "") + err);
					break;
			}

			loadState = LOADSTATE_FAILURE;
		}

		return result;
	}

	public boolean isEnabled()
	{
		synchronized(lock)
		{
			return enabled;
		}
	}

	public void setEnabled(boolean enabled)
	{
		synchronized(lock)
		{
			this.enabled = enabled;
		}
    }

	/**
	 * Returns the shared frame itself; the lock covers only reading the reference, not later use
	 * of the frame.
	 */
	public TranscoderNativeVideoFrame getVideoFrame()
	{
		synchronized(lock)
		{
			return videoFrame;
		}
	}

	public int getIndex()
	{
		synchronized(lock)
		{
			return index;
		}
    }

	public void setIndex(int index)
	{
		synchronized(lock)
		{
			this.index = index;
		}
    }

	public String getImagePath()
	{
		synchronized(lock)
		{
			return imagePath;
		}
    }

	/**
	 * Clearing the cached expansion makes the next load or update check expand the new path.
	 */
	public void setImagePath(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.expandedImagePath = null;
		}
    }

	public int getOpacity()
	{
		synchronized(lock)
		{
			return opacity;
		}
    }

	/**
	 * Takes effect on the pixels only at the next loadImage, and leaves the transparency flag
	 * unchanged.
	 */
	public void setOpacity(int opacity)
	{
		synchronized(lock)
		{
			this.opacity = opacity;
		}
    }

    public int getDstX()
    {
		synchronized(lock)
		{
			return videoFrame.getDstX();
		}
    }

    public void setDstX(int dstx)
    {
		synchronized(lock)
		{
			videoFrame.setDstX(dstx);
		}
    }

    public int getDstY()
    {
		synchronized(lock)
		{
			return videoFrame.getDstY();
		}
    }

    public void setDstY(int dsty)
    {
		synchronized(lock)
		{
			videoFrame.setDstY(dsty);
		}
    }

    public int getDstWidth()
    {
		synchronized(lock)
		{
			return videoFrame.getDstWidth();
		}
    }

    public void setDstWidth(int dstWidth)
    {
		synchronized(lock)
		{
			videoFrame.setDstWidth(dstWidth);
		}
    }

    public int getDstHeight()
    {
		synchronized(lock)
		{
			return videoFrame.getDstHeight();
		}
    }

    public void setDstHeight(int dstHeight)
    {
		synchronized(lock)
		{
			videoFrame.setDstHeight(dstHeight);
		}
    }

    public int getDstAlign()
    {
		synchronized(lock)
		{
			return videoFrame.getDstAlign();
		}
    }

    public void setDstAlign(int dstAlign)
    {
		synchronized(lock)
		{
			videoFrame.setDstAlign(dstAlign);
		}
    }

    public long getLastModDate()
    {
		synchronized(lock)
		{
			return lastModDate;
		}
    }

    public void setLastModDate(long lastModDate)
    {
		synchronized(lock)
		{
			this.lastModDate = lastModDate;
		}
    }

    public boolean isCheckForUpdates()
    {
		synchronized(lock)
		{
			return checkForUpdates;
		}
    }

    public void setCheckForUpdates(boolean checkForUpdates)
    {
		synchronized(lock)
		{
			this.checkForUpdates = checkForUpdates;
		}
    }

    public boolean isTransparent()
    {
		return transparent;
	}
}
