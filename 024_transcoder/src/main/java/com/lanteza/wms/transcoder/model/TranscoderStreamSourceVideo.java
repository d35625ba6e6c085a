/*
 * Holds the decode-side video settings of a transcoder source, plus thread-shared stores for
 * per-frame info, overlay images, pending overlays and frame-grab requests. Producers add entries
 * under one private lock. A consumer drains them with the getAndClear methods, which copy and
 * empty a store in one locked step so that nothing added concurrently is lost. Frame ids are also
 * kept in arrival order so that trimFrameInfo can drop the oldest beyond frameInfoCount. init adds
 * a decoding entry to encodingParameters and reads the decode-logging flag from the source
 * properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderOverlayImages, ITranscoderFrameGrabProvider
{
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";
	
	private int fourcc = 842094169;
	private int gpuId = -1;
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logDecodingParameters = false;
	/**
	 * Overlay images by id; entries are replaced but never drained.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlayImages = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	/**
	 * Overlay changes waiting for the consumer; a null value records that the id was cleared.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> pendingOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object lock = new Object();
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	private boolean deinterlace = false;
		
	/**
	 * Frame info by frame id; frameInfoOrder holds the same ids, oldest first, so trimming evicts
	 * in arrival order.
	 */
	private Map<Long, TranscoderVideoFrameInfo> frameInfoMap = new HashMap<Long, TranscoderVideoFrameInfo>();
	private List<Long> frameInfoOrder = new ArrayList<Long>();
	/**
	 * Applied only by trimFrameInfo; putFrameInfo does not trim, so the map can grow past this
	 * until trimFrameInfo is called.
	 */
	private int frameInfoCount = 100;
	
	/**
	 * Putting the same id twice replaces the map entry but adds a second order entry; trimming the
	 * older order entry then also removes that id's map entry.
	 */
	public void putFrameInfo(long frameId, TranscoderVideoFrameInfo frameInfo)
	{
		synchronized (lock)
		{
			Long frameIdL = new Long(frameId);
			frameInfoMap.put(new Long(frameId), frameInfo);
			frameInfoOrder.add(frameIdL);
		}
	}

	public TranscoderVideoFrameInfo getFrameInfo(long frameNumber)
	{
		TranscoderVideoFrameInfo frameInfo = null;
		
		synchronized (lock)
		{
			Long frameNumberObj = new Long(frameNumber);
			frameInfo = frameInfoMap.get(frameNumberObj);
		}
		
		return frameInfo;
	}
	
	public void trimFrameInfo()
	{
		synchronized (lock)
		{
			// Removes ids from the front; for example, with a count of 100 and 103 entries, the
			// three oldest ids go.
			while(frameInfoOrder.size() > frameInfoCount)
			{
				Long frameNumber = frameInfoOrder.remove(0);
				frameInfoMap.remove(frameNumber);
			}
		}
	}

	public int getFrameInfoCount()
	{
		return frameInfoCount;
	}

	public void setFrameInfoCount(int frameInfoCount)
	{
		// Not guarded by the lock; it takes effect at the next trimFrameInfo.
		this.frameInfoCount = frameInfoCount;
	}

	@Override
	public void init(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		super.init(transcoder, transcoderStream);
		
		WMSProperties props = transcoderStream.getSource().getProperties();

		// deinterlace is read only here, so calling setDeinterlace after init does not change this
		// entry.
		if (!encodingParameters.containsKey(JSON.subSequence("", 475 / 135)))
			encodingParameters.put(Base64.regionMatches(1102 / 232, ""), deinterlace ? "" : "");
		
		// dump any decoded video packet decoding parameters to the log
		logDecodingParameters = props.getPropertyBoolean(Base64.regionMatches(-48 - 61, ""), logDecodingParameters);		
	}

	/**
	 * Unlike the overlay and grab methods, parameter access is not locked, and
	 * getEncodingParameters returns the live map.
	 */
	public void addEncodingParameter(String key, String val)
	{
		encodingParameters.put(key, val);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public int getFourcc()
	{
		return this.fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}
	
	public int getGPUID()
	{
		return this.gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}

	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecoderParameters)
	{
		this.logDecodingParameters = logDecoderParameters;
	}

	@Override
	public void addOverlayImage(int id, TranscoderVideoOverlayFrame imageFrame)
	{
		synchronized (lock)
		{
			Integer idObj = new Integer(id);
			overlayImages.put(idObj, imageFrame);
		}
	}

	/**
	 * Returns null rather than an empty map when there are no images; otherwise it returns a copy.
	 */
	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getOverlayImages()
	{
		Map<Integer, TranscoderVideoOverlayFrame> mapHolder = null;
		
		synchronized (lock)
		{
			if (overlayImages.size() > 0)
			{
				mapHolder = new HashMap<Integer, TranscoderVideoOverlayFrame>();
				mapHolder.putAll(overlayImages);
			}
		}
		
		return mapHolder;
	}
	
	@Override
	public void addOverlay(int id, TranscoderVideoOverlayFrame overlayFrame)
	{
		synchronized (lock)
		{
			Integer idObj = new Integer(id);
			pendingOverlays.put(idObj, overlayFrame);
		}
	}

	/**
	 * Stores null instead of removing the id, so the clear still reaches the consumer through
	 * getAndClearPendingOverlays and isOverlayAvailable reports true.
	 */
	@Override
	public void clearOverlay(int id)
	{
		synchronized (lock)
		{
			Integer idObj = new Integer(id);
			pendingOverlays.put(idObj, null);
		}
	}

	@Override
	public boolean isOverlayAvailable()
	{
		boolean isOverlayAvailable = false;

		synchronized (lock)
		{
			isOverlayAvailable = pendingOverlays.size() > 0 ? true : false;
		}

		return isOverlayAvailable;
	}

	/**
	 * Later adds or clears for the same id overwrite earlier ones before draining, so only the
	 * last change per id is returned.
	 */
	@Override
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> mapHolder = new HashMap<Integer, TranscoderVideoOverlayFrame>();

		synchronized (lock)
		{
			mapHolder.putAll(pendingOverlays);
			pendingOverlays.clear();
		}

		return mapHolder;
	}

	@Override
	public void grabFrame(ITranscoderFrameGrabResult resultCallback)
	{
		synchronized (lock)
		{
			TranscoderFrameGrabHolder frameHolder = new TranscoderFrameGrabHolder(resultCallback);
			frameGrabs.add(frameHolder);
		}
	}
	
	/**
	 * Requests are queued in call order; width and height are passed to the holder as given.
	 */
	@Override
	public void grabFrame(ITranscoderFrameGrabResult resultCallback, int width, int height)
	{
		synchronized (lock)
		{
			TranscoderFrameGrabHolder frameHolder = new TranscoderFrameGrabHolder(resultCallback, width, height);
			frameGrabs.add(frameHolder);
		}
	}

	public boolean isFrameGrabAvailable()
	{
		boolean isFrameGrabAvailable = false;
		
		synchronized (lock)
		{
			isFrameGrabAvailable = frameGrabs.size() > 0 ? true : false;
		}
		
		return isFrameGrabAvailable;
	}

	/**
	 * Each request is handed out once; the queue is empty when this returns.
	 */
	@Override
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> listHolder = new ArrayList<TranscoderFrameGrabHolder>();
		
		synchronized (lock)
		{
			listHolder.addAll(frameGrabs);
			frameGrabs.clear();
		}
		
		return listHolder;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	};
}
