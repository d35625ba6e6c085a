/*
 * One entry of a SanJose index. It holds media metadata (dimensions, display size, bitrates, AVC
 * profile and level, codec info, duration) and an ordered list of sub items. It also owns an
 * IMediaReaderSanJose: open() creates it, indexFile() lets it fill this item, getChunk() uses it
 * to build chunks from the sub items, and close() releases it. Every access to that reader holds
 * mediaReaderLock. The expected order is open, then indexFile, then any number of getChunk calls,
 * then close. If open gets no SanJose reader, indexFile skips the reader step and getChunk returns
 * null.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSanJoseIndexItem 
{
	// General
    protected String metaData = null;
    protected byte[] metaDataBytes = null;
    protected int width = -1;
    protected int height = -1;
    protected int displayWidth = -1;
    protected int displayHeight = -1;
    protected long duration = -1;
    protected long bitrate = 0;
    protected int audioBitrate = -1;
    protected int videoBitrate = -1;
    protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = Base64.regionMatches(815/173, "");
	/**
	 * Sub items in insertion order. addIndexItem returns each item's position, and getChunk reads
	 * position chunkIndex-1.
	 */
	protected List<IHTTPStreamerSanJoseIndexItem> items = new ArrayList<IHTTPStreamerSanJoseIndexItem>();
	protected IMediaReaderSanJose mediaReader = null;
	/**
	 * Guards every read and write of mediaReader, so open, close, indexFile and getChunk never use
	 * a reader that another thread is replacing or releasing.
	 */
	protected Object mediaReaderLock = new Object();
	protected HTTPStreamerSanJoseIndex index = null;
	
	protected boolean resolvePlayAlias = false;
	
    protected long playStart = 0;
    protected long playDuration = -1;
    protected long playSeek = 0;
    
    protected TimedTextRequest timedTextRequest = new TimedTextRequest();
    
    protected String vodTranscodeNGRP = null;
	
    protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
    protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();

	public HTTPStreamerSanJoseIndexItem(HTTPStreamerSanJoseIndex index)
    {
		this.index = index;
    }
	
	public HTTPStreamerSanJoseIndex getIndex()
	{
		return index;
	}

	/**
	 * Returns the position of the appended item: 0 for the first add, 1 for the second, and so on.
	 */
	public int addIndexItem(IHTTPStreamerSanJoseIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}
	
	public int getIndexCount()
	{
		return items.size();
	}
	
	/**
	 * Only the upper bound is checked, so index must be non-negative; any index at or past the end
	 * returns null.
	 */
	public IHTTPStreamerSanJoseIndexItem getIndexItem(int index)
	{
		if(index < items.size())
			return items.get(index);
			
		return null;
	}
	
	public String getMetaData()
	{
		return metaData;
	}

	public void setMetaData(String metaData)
	{
		this.metaData = metaData;
	}

	public int getWidth()
	{
		return width;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public int getHeight()
	{
		return height;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
    
	/**
	 * Returns the span from the first sub item's start timecode to the last sub item's stop
	 * timecode. For example, a start of 2000 and a stop of 62000 give 60000. With no sub items it
	 * falls back to duration, which is -1 until set.
	 */
	public long getTrimmedDuration()
	{
    	if (items.size() > 0)
    	{
    		IHTTPStreamerSanJoseIndexItem firstItem = items.get(0);
    		IHTTPStreamerSanJoseIndexItem lastItem = items.get(items.size()-1);
    		long start = firstItem.getStartTimecode();
    		long stop = lastItem.getStopTimecode();
    		return stop - start;
    	}
    	
    	return duration;
	}
	
	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	/**
	 * The reader fills this item while holding the lock. The codec info is then handed to the
	 * transcoder session outside the lock. audioBitrate and videoBitrate start at -1, so each is
	 * passed on only once it has been set to a positive value. httpSession must be non-null.
	 */
	public void indexFile(IHTTPStreamerSession httpSession)
	{
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
			{
				mediaReader.indexFile(this);
			}
		}
		
		TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
		if (transcoderVODSession != null)
		{
			if (audioBitrate > 0)
				transcoderVODSession.setSourceAudioInfo(codecInfoAudio, audioBitrate);
			if (videoBitrate > 0)
				transcoderVODSession.setSourceVideoInfo(codecInfoVideo, videoBitrate);
		}
	}
	
	/**
	 * Exceptions are logged, not thrown. If the reader's close throws, the assignment of null is
	 * skipped and mediaReader keeps its reference.
	 */
	public void close() 
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if (mediaReader != null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.regionMatches(139, ""), ex);
		}
	}
	
    /**
     * Any existing reader is closed first; close takes the same lock again, which Java monitors
     * allow from the holding thread. The alias is resolved only when resolvePlayAlias is true;
     * otherwise streamName is used as it is. A null playItem leaves mediaReader null.
     */
    public void open()
	{
    	synchronized(mediaReaderLock)
    	{
			if (mediaReader != null)
			{
				close();
			}
			mediaReader = null;
    	}

		try
		{
			IApplicationInstance appInstance = index.getAppInstance();
			String decryptKey =JSON.subSequence("", 35);
			String playItem = streamName;
			String playlistName = "";

			// Resolve the play alias to the actual file name.
			if (resolvePlayAlias)
				playItem = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, index.getHttpStreamerSession());
			
			// Break up media file name and playlist name
			if (playItem != null)
			{
				String[] segs = ModuleUtils.decodeStreamExtension(playItem, decryptKey);

				playItem = segs[0];
				String fileExt = segs[1];

				// Check if playItem is a playlist
				boolean isPlaylist = false;
				if (playItem.indexOf(Base64.regionMatches(581/108, "")) > -1)
					isPlaylist =true;

				// Take playlist name out of path
				if (!isPlaylist)
				{
					int playlistIndex = playItem.indexOf("");
					if (playlistIndex > -1)
					{
						playlistName = playItem.substring(playlistIndex + 1);
						playItem = playItem.substring(0, playlistIndex);
					}
				}

				// The second decoded segment plus a suffix forms the path that MediaReaderFactory
				// uses to choose among the vhost's media readers.
				String filePath = fileExt + Base64.regionMatches(13*35, "");
				
				IMediaReader newMediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(), filePath);
				if (newMediaReader != null)
				{
					String filePrefix = appInstance.getStreamStoragePath();
					// init and open run without holding the lock; the new reader is stored only
					// after both return.
					newMediaReader.init(appInstance, index.getStream(), filePath, filePrefix, playItem);
					newMediaReader.open(filePrefix, playItem);
					// Only IMediaReaderSanJose readers are kept. Any other reader is closed and an
					// error is logged, so mediaReader stays null.
					if (newMediaReader instanceof IMediaReaderSanJose)
					{
				    	synchronized(mediaReaderLock)
				    	{
				    		mediaReader = (IMediaReaderSanJose) newMediaReader;
				    	}
					}
					else
					{
						newMediaReader.close();
						WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.regionMatches(434/66, "") + index.getStreamExt() + "" + streamName);
					}
				}
			}
		}
		catch (Exception ex)
		{
			// Any failure while resolving or opening is logged, and mediaReader stays null.
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(JSON.subSequence("", 1360/230), ex);
		}
	}
	
	/**
	 * chunkIndex is 1-based: a chunkIndex of 3 reads items.get(2) and builds chunk 2. A chunkIndex
	 * past items.size() returns null. A chunkIndex of 0 makes items.get(-1) throw before any chunk
	 * is built, so the error is logged and null is returned. Null is also returned when no reader
	 * is open.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunk(long chunkIndex, int seekTimeMs)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			int startChunkIndex = (int)(chunkIndex-1);
			if (startChunkIndex < items.size())
			{
				IHTTPStreamerSanJoseIndexItem item = items.get(startChunkIndex);

				chunk = new LiveStreamPacketizerSanJoseChunk(startChunkIndex);

		    	synchronized(mediaReaderLock)
		    	{
		    		if (mediaReader != null)
		    		{
		    			mediaReader.fillChunk(this, item, chunk, seekTimeMs);
		    		}
		    		else
		    		{
		    			chunk = null;
		    		}
		    	}
		    	// The MDAT header is added after the reader has filled the chunk, outside the
		    	// lock.
		    	if (chunk != null)
		    		chunk.addMDATHeader();

			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSanJoseIndexItem.class).error(Base64.regionMatches(79+95, ""), ex);
		}
		
		return chunk;
	}

	public int getAvcLevel() 
	{
		return avcLevel;
	}

	public void setAvcLevel(int avcLevel)
	{
		this.avcLevel = avcLevel;
	}

	public int getAvcProfile() 
	{
		return avcProfile;
	}

	public void setAvcProfile(int avcProfile) 
	{
		this.avcProfile = avcProfile;
	}

	public String getMimeType() 
	{
		return mimeType;
	}

	public void setMimeType(String mimeType) 
	{
		this.mimeType = mimeType;
	}

	public long getCalculatedBitrate() 
	{
		return calculatedBitrate;
	}
	
	public void setCalculatedBitrate(long calculatedBitrate) 
	{
		this.calculatedBitrate = calculatedBitrate;
	}
	
	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight) {
		this.displayHeight = displayHeight;
	}

	public boolean isResolvePlayAlias()
	{
		return resolvePlayAlias;
	}

	public void setResolvePlayAlias(boolean resolvePlayAlias)
	{
		this.resolvePlayAlias = resolvePlayAlias;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}
	
	public long getPlaySeek()
	{
		return playSeek;
	}

	public void setPlaySeek(long playSeek)
	{
		this.playSeek = playSeek;
	}

	public TimedTextRequest getCaptionRequest()
	{
		return timedTextRequest;
	}
	
	public void setCaptionRequest(TimedTextRequest captionRequest)
	{
		this.timedTextRequest = captionRequest;
	}
	
    public int getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(int audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getVideoBitrate()
	{
		return videoBitrate;
	}

	public void setVideoBitrate(int videoBitrate)
	{
		this.videoBitrate = videoBitrate;
	}
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	public byte[] getMetaDataBytes()
	{
		return metaDataBytes;
	}

	public void setMetaDataBytes(byte[] metaDataBytes)
	{
		this.metaDataBytes = metaDataBytes;
	}

}
