/*
 * Describes one MPEG-DASH representation of a file-based stream and serves its init and media
 * segments from a list of segment entries. open creates a media reader, which is kept in
 * mediaReader behind mediaReaderLock, and close releases it. Each init or chunk request picks an
 * entry from items and refreshes CENC encryption info through applyEncInfo. It then asks the
 * reader, under the same lock, to fill a MPEGDashDashChunk, and returns null when no reader is
 * open. Time-based requests first map a media timecode to an entry through getItemIndex, which
 * keeps separate video and audio cursors so that in-order requests match quickly.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.cenc.CencInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.util.MPEGDashUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class HTTPStreamerMPEGDashIndexItem
{
	static protected final Class<HTTPStreamerMPEGDashIndexItem> CLASS = HTTPStreamerMPEGDashIndexItem.class;
	protected static final String CLASSNAME = "";

	protected String metaData = null;
	/**
	 * Width, height, display size and duration start at -1, meaning not set yet; the bitrate,
	 * timescale and rate fields start at 0.
	 */
	protected int width = -1;
	protected int height = -1;
	protected int displayWidth = -1;
	protected int displayHeight = -1;
	protected long duration = -1;
	protected long bitrate = 0;
	protected long bitrateVideo = 0;
	protected long bitrateAudio = 0;
	/**
	 * Ticks per second of video and audio timecodes; getItemIndex divides by these to turn a media
	 * timecode into milliseconds, so they must be set before any ByTime request.
	 */
	protected long timescaleVideo = 0;
	protected long timescaleAudio = 0;
	protected double frameRate = 0;
	protected int sampleRate = 0;
	protected long calculatedBitrate = 0;
	protected int avcLevel = 0;
	protected int avcProfile = 0;
	protected String streamName = null;
	protected String mimeType = JSON.subSequence(CLASSNAME, 283/41);
	/**
	 * Segment entries in playback order; for the chunk-number requests, list position i holds
	 * chunk number i+1.
	 */
	protected List<IHTTPStreamerMPEGDashIndexItem> items = new ArrayList<IHTTPStreamerMPEGDashIndexItem>();
	protected HTTPStreamerMPEGDashIndex index = null;
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	/**
	 * When true, open resolves streamName through the application's play alias before it looks up
	 * a reader.
	 */
	protected boolean resolvePlayAlias = false;
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek=0;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected String vodTranscodeNGRP = null;
	protected String audioLang = null;
	/**
	 * Most recent valid CENC info for the stream; applyEncInfo compares its key with each fresh
	 * result to detect a key change.
	 */
	protected CencInfo encInfo = null;
	
	/**
	 * Read and replaced only while holding mediaReaderLock, so a chunk request never fills from a
	 * reader that open or close is swapping out.
	 */
	protected IMediaReaderMPEGDash mediaReader = null;
	protected Object mediaReaderLock = new Object();
	
	public HTTPStreamerMPEGDashIndexItem(HTTPStreamerMPEGDashIndex index)
	{
		this.index = index;
	}
	
	public HTTPStreamerMPEGDashIndex getIndex()
	{
		return index;
	}

	/**
	 * Appends the entry and returns its list position, e.g. 0 for the first item added and 2 for
	 * the third.
	 */
	public int addIndexItem(IHTTPStreamerMPEGDashIndexItem item)
	{
		items.add(item);
		return items.size()-1;
	}
	
	public int getItemCount()
	{
		return items.size();
	}
	
	public IHTTPStreamerMPEGDashIndexItem getIndexItem(int index)
	{
		// Any position at or past the end gives null instead of an exception.
		if (index < items.size())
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

	public long getTrimmedDuration()
	{
		// Spans from the first entry's start to the last entry's stop, e.g. start 0 and stop 60000
		// give 60000; with no entries it falls back to duration, which is -1 until set.
		if (items.size() > 0)
		{
			IHTTPStreamerMPEGDashIndexItem first = items.get(0);
			IHTTPStreamerMPEGDashIndexItem last = items.get(items.size() - 1);
			return last.getStopTimecode() - first.getStartTimecode();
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
	
	public MediaCodecInfoVideo getCodecInfoVideo()
	{
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio()
	{
		return codecInfoAudio;
	}
	
	public void setEncInfo(CencInfo encInfo)
	{
		this.encInfo = encInfo;
	}

	public CencInfo getEncInfo()
	{
		return encInfo;
	}
	
	public void indexFile(IHTTPStreamerSession httpSession, String fullFilePath)
	{
		// Hands this object to the open reader for indexing, and skips that step when no reader
		// exists.
		synchronized(mediaReaderLock)
		{
			if (mediaReader != null)
				mediaReader.indexFile(this);
		}

		// get updated enc info
		CencInfo newEncInfo = MPEGDashUtils.getCencInfo(index.appInstance, fullFilePath, httpSession, index, -1, encInfo);

		// return if the enc data is invalid
		if (newEncInfo == null || !newEncInfo.isValid())
			return;

		// Unlike applyEncInfo, any valid result replaces encInfo here and the key id is logged
		// every time, whether or not the key changed.
		encInfo = newEncInfo;

		// log the key rotation
		String streamName = index.appInstance.getApplication().getName() + "" + index.appInstance.getName() + "" + fullFilePath;
		WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).info(JSON.subSequence(CLASSNAME, 24+85) + streamName + JSON.subSequence(CLASSNAME, 51*29) + encInfo.getKID());
	}
	
	public void close()
	{
		try
		{
			// Exceptions from the reader's close are logged here and not thrown to the caller.
			synchronized(mediaReaderLock)
			{
				if (mediaReader!=null)
					mediaReader.close();
				mediaReader = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.regionMatches(101+60, CLASSNAME), e);
		}
	}
	
	public void open()
	{
		// Drops any current reader first; the new one is built outside the lock and published only
		// after init and open succeed, so concurrent chunk requests see either no reader or a
		// fully opened one.
		synchronized(mediaReaderLock)
		{
			// close takes the same lock again; Java monitors are reentrant, so this does not
			// block.
			if (mediaReader!=null)
				close();
			mediaReader = null;
		}
		
		try
		{
			IApplicationInstance appInstance = this.index.getAppInstance();
			String streamExt = Base64.regionMatches(19-11, CLASSNAME);
			String playPath = streamName;
			if(resolvePlayAlias)
			{
				playPath = ((ApplicationInstance)appInstance).internalResolvePlayAlias(playPath,index.getHttpStreamerSession());
			}
			// A null play path leaves open with no reader, so later chunk requests return null.
			if(playPath==null)
				return;
			// The first element is used as the stream name and the second as the extension that
			// selects the reader.
			String[] sa = ModuleUtils.decodeStreamExtension(playPath, streamExt);

			String streamName = sa[0];
			String extension = sa[1];
			boolean playPrefixMP4 = streamName.indexOf(JSON.subSequence(CLASSNAME, 63+30)) >= 0;
			int iPos = streamName.indexOf("");
			if (!playPrefixMP4 && iPos >= 0)
				streamName = streamName.substring(0, iPos);

			String streamNameExt = extension + Base64.regionMatches(25*17, CLASSNAME);

			// The factory is queried with the extension-derived name against the virtual host's
			// registered readers; a null result leaves no reader and logs nothing.
			IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getStreams().getVHost().getMediaReaders(),streamNameExt);
			if(mediaReader!=null)
			{
		        String streamStorageDir = appInstance.getStreamStoragePath();

		        // init runs before open; both get the storage path and the local stream name,
		        // which shadows the field of the same name.
		        mediaReader.init(appInstance, index.getStream(), streamNameExt, streamStorageDir, streamName);
				mediaReader.open(streamStorageDir, streamName);
				
				// Only readers implementing IMediaReaderMPEGDash can fill DASH chunks; any other
				// reader is closed at once and an error is logged with the field value of
				// streamName.
				if (mediaReader instanceof IMediaReaderMPEGDash)
				{
					synchronized(mediaReaderLock)
					{
						this.mediaReader = (IMediaReaderMPEGDash)mediaReader;
					}
				}
				else
				{
					mediaReader.close();
					WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.subSequence(CLASSNAME, -33-37)+index.getStreamExt()+""+this.streamName); 
				}
			}
		}
		catch(Exception e)
		{
			// Any exception from alias resolution, the factory or the reader is logged, and
			// mediaReader stays null.
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.regionMatches(74-17, CLASSNAME), e);
		}
	}

	/**
	 * Cursors into items where getItemIndex resumes scanning, one per timescale; each is left just
	 * past the last match.
	 */
	protected int nextVideoTimecodeIndex = 0;
	protected int nextAudioTimecodeIndex = 0;
	
	// meant to be called linearly.  if a random seek is expected, better to create a map here and index by time, instead of a circular loop over items
	// trackId 0 (all) and 1 (video) use the video timescale, anything else the audio timescale
	private final long getItemIndex(int trackId, long timecode) // timecode is a media timecode
	{
		// Returns the stored index of the entry whose start timecode equals the request converted
		// to milliseconds, or -1 when no entry matches exactly.
		long indexItemTime = -1;
		int size = items.size();
		
		long time = -1;
		int nextIndex = 0;
		if (trackId == 1 || trackId == 0)
		{
			// E.g. timecode 180000 with a video timescale of 90000 gives 2000, which must equal an
			// entry's start timecode exactly.
			time = Math.round(timecode * 1000.0 / timescaleVideo);
			nextIndex = nextVideoTimecodeIndex;
		}
		else
		{
			time = Math.round(timecode * 1000.0 / timescaleAudio);
			nextIndex = nextAudioTimecodeIndex;
		}
		
		// Probes every entry once, starting at the cursor and wrapping to 0 after the last, so
		// when requests arrive in order the match is found on the first probe.
		for(int i=0; i<size; i++)
		{
			IHTTPStreamerMPEGDashIndexItem indexItem = items.get(nextIndex);
			long startTimecode = indexItem.getStartTimecode();
			// The cursor advances before the comparison, so after a match it points at the
			// following entry; with 5 entries, a match at position 4 leaves it at 0.
			nextIndex = nextIndex == size-1 ? 0 : nextIndex + 1; 
			if (startTimecode == time)
			{
				indexItemTime = indexItem.getIndex();
				break;
			}
		}

		// The cursor is saved even on a miss; a full loop of size steps brings it back to where it
		// started, so a miss, or an empty list, leaves it unchanged.
		if (trackId == 1 || trackId == 0)
			nextVideoTimecodeIndex = nextIndex;
		else
			nextAudioTimecodeIndex = nextIndex;

		return indexItemTime;
	}		

	private final void applyEncInfo(IHTTPStreamerSession httpSession, String fullFilePath, IHTTPStreamerMPEGDashIndexItem item, long timecode)
	{
		// Fetches fresh CENC info for the timecode (-1 from init requests, otherwise the chunk
		// number the callers pass) and attaches any valid result to the entry; encInfo is replaced
		// and the change logged only when the key bytes differ from before.
		byte[] oldKey = null;
		if (encInfo != null && encInfo.isValid())
			oldKey = encInfo.getEncKeyBytes().clone();

		// get updated enc info
		CencInfo newEncInfo = MPEGDashUtils.getCencInfo(index.appInstance, fullFilePath, httpSession, index, timecode, encInfo);
		
		// return if the enc data is invalid
		if (newEncInfo == null || !newEncInfo.isValid())
			return;
		
		// otherwise update & log the key change
		item.setEncInfo(newEncInfo);

		// Arrays.equals with a null oldKey is false for a non-null key, so the first valid key
		// always becomes encInfo and is logged.
		if (Arrays.equals(newEncInfo.getEncKeyBytes(), oldKey))
			return;
		
		encInfo = newEncInfo;
			
		String streamName = index.appInstance.getApplication().getName() + "" + index.appInstance.getName() + "" + fullFilePath;
		WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).info(Base64.regionMatches(70-66, CLASSNAME) + streamName + JSON.subSequence(CLASSNAME, 21*13) + timecode + Base64.regionMatches(809/149, CLASSNAME) + encInfo.getKID());
	}
	
	public MPEGDashDashChunk getMediaInit(IHTTPStreamerSession httpSession, String fullFilePath, int representationId)
 	{
		// Serves the init segment from the first entry, with encryption refreshed at -1; with no
		// entries, get(0) throws before a chunk exists, the catch logs it and null is returned.
		MPEGDashDashChunk mpegDashDashChunk = null;
		try
		{
			long index = 0;
			IHTTPStreamerMPEGDashIndexItem item = items.get((int)index);
			// Chunk number -1 marks an init segment; the first argument 0 is the track value that
			// getMediaChunkByTime also passes to getItemIndex.
			mpegDashDashChunk = new MPEGDashDashChunk(0, -1);
			
			applyEncInfo(httpSession, fullFilePath, item, -1);
			
			// fill
			synchronized(mediaReaderLock)
			{
				// Filling under the lock keeps open or close from replacing the reader mid-fill;
				// without a reader the chunk is dropped and null returned.
				if (mediaReader!=null)
					mediaReader.fillChunk(this, item, mpegDashDashChunk);
				else
					mpegDashDashChunk = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.regionMatches(58+77, CLASSNAME), e);
		}
		return mpegDashDashChunk;
	}

	public MPEGDashDashChunk getMediaChunk(IHTTPStreamerSession httpSession, String fullFilePath, int representationId, long chunkNumber)
 	{
		MPEGDashDashChunk mpegDashDashChunk = null;
		try
		{
			// chunkNumber is 1-based and runs from 1 to the entry count, e.g. 3 entries accept 1
			// to 3 and chunk 3 reads items.get(2); anything outside that range returns null.
			if (chunkNumber > items.size() || chunkNumber < 1)
				return mpegDashDashChunk;
			
			long index = chunkNumber - 1;
			IHTTPStreamerMPEGDashIndexItem item = items.get((int)index);
			mpegDashDashChunk = new MPEGDashDashChunk(0, chunkNumber);
			
			// The chunk number, not a media timecode, is what reaches getCencInfo here.
			applyEncInfo(httpSession, fullFilePath, item, chunkNumber);
			
			// fill
			synchronized(mediaReaderLock)
			{
				if (mediaReader!=null)
					mediaReader.fillChunk(this, item, mpegDashDashChunk);
				else
					mpegDashDashChunk = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.subSequence(CLASSNAME, 115-37), e);
		}
		return mpegDashDashChunk;
	}

	public MPEGDashDashChunk getMediaChunkByTime(IHTTPStreamerSession httpSession, String fullFilePath, int representationId, long time)
 	{
		MPEGDashDashChunk mpegDashDashChunk = null;
		try
		{
			// Track 0 uses the video timescale and cursor; the returned stored index is then
			// treated as a 1-based chunk number, and a miss (-1) fails the range check and returns
			// null.
			long index = getItemIndex(0, time);
			if (index > items.size() || index < 1)
				return mpegDashDashChunk;
			
			IHTTPStreamerMPEGDashIndexItem item = items.get((int)(index-1));
			mpegDashDashChunk = new MPEGDashDashChunk(0, index);
			
			applyEncInfo(httpSession, fullFilePath, item, index);
			
			// fill
			synchronized(mediaReaderLock)
			{
				if (mediaReader!=null)
					mediaReader.fillChunk(this, item, mpegDashDashChunk);
				else
					mpegDashDashChunk = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.subSequence(CLASSNAME, 57*11), e);
		}
		return mpegDashDashChunk;
	}

	
	public MPEGDashDashChunk getVideoInit(IHTTPStreamerSession httpSession, String fullFilePath, int representationId)
	{
		// Same flow as getMediaInit, but the chunk is built with track value 1.
		MPEGDashDashChunk mpegDashDashChunk = null;
		try
		{
			long index = 0;
			IHTTPStreamerMPEGDashIndexItem item = items.get((int)index);
			mpegDashDashChunk = new MPEGDashDashChunk(1, -1);
			
			applyEncInfo(httpSession, fullFilePath, item, -1);
			
			// fill
			synchronized(mediaReaderLock)
			{
				if (mediaReader!=null)
					mediaReader.fillChunk(this, item, mpegDashDashChunk);
				else
					mpegDashDashChunk = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.subSequence(CLASSNAME, 37-10), e);
		}
		return mpegDashDashChunk;
	}

	public MPEGDashDashChunk getVideoChunk(IHTTPStreamerSession httpSession, String fullFilePath, int representationId, long chunkNumber)
	{
		MPEGDashDashChunk mpegDashDashChunk = null;
		try
		{
			// Same 1-based range rule as getMediaChunk; the chunk is built with track value 1.
			if (chunkNumber > items.size() || chunkNumber < 1)
				return mpegDashDashChunk;
			
			long index = chunkNumber - 1;
			IHTTPStreamerMPEGDashIndexItem item = items.get((int)index);
			mpegDashDashChunk = new MPEGDashDashChunk(1, chunkNumber);
			
			applyEncInfo(httpSession, fullFilePath, item, chunkNumber);
			
			// fill
			synchronized(mediaReaderLock)
			{
				if (mediaReader!=null)
					mediaReader.fillChunk(this, item, mpegDashDashChunk);
				else
					mpegDashDashChunk = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.regionMatches(92-75, CLASSNAME), e);
		}
		return mpegDashDashChunk;
	}

	public MPEGDashDashChunk getVideoChunkByTime(IHTTPStreamerSession httpSession, String fullFilePath, int representationId, long time)
	{
		MPEGDashDashChunk mpegDashDashChunk = null;
		try
		{
			// Track 1 shares the video timescale and cursor with track 0, so getMediaChunkByTime
			// and getVideoChunkByTime calls move the same cursor.
			long index = getItemIndex(1, time);
			if (index > items.size() || index < 1)
				return mpegDashDashChunk;
			
			IHTTPStreamerMPEGDashIndexItem item = items.get((int)(index-1));
			mpegDashDashChunk = new MPEGDashDashChunk(1, index);
			
			applyEncInfo(httpSession, fullFilePath, item, index);
			
			// fill
			synchronized(mediaReaderLock)
			{
				if (mediaReader!=null)
					mediaReader.fillChunk(this, item, mpegDashDashChunk);
				else
					mpegDashDashChunk = null;
			}
			
			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(JSON.subSequence(CLASSNAME, 232/73), e);
		}
		return mpegDashDashChunk;
	}

	
	public MPEGDashDashChunk getAudioInit(IHTTPStreamerSession httpSession, String fullFilePath, int representationId)
	{
		// Audio counterpart of getMediaInit, building the chunk with track value 2.
		MPEGDashDashChunk mpegDashDashChunk = null;
		try
		{
			long index = 0;
			IHTTPStreamerMPEGDashIndexItem item = items.get((int)index);
			mpegDashDashChunk = new MPEGDashDashChunk(2, -1);
			
			applyEncInfo(httpSession, fullFilePath, item, -1);
			
			// fill
			synchronized(mediaReaderLock)
			{
				if (mediaReader!=null)
					mediaReader.fillChunk(this, item, mpegDashDashChunk);
				else
					mpegDashDashChunk = null;
			}				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.regionMatches(-10-16, CLASSNAME), e);
		}
		return mpegDashDashChunk;
	}

	
	public MPEGDashDashChunk getAudioChunk(IHTTPStreamerSession httpSession, String fullFilePath, int representationId, long chunkNumber)
	{
		MPEGDashDashChunk mpegDashDashChunk = null;
		try
		{
			// Same 1-based range rule as getMediaChunk; the chunk is built with track value 2.
			if (chunkNumber > items.size() || chunkNumber < 1)
				return mpegDashDashChunk;

			long index = chunkNumber - 1;
			IHTTPStreamerMPEGDashIndexItem item = items.get((int)index);
			mpegDashDashChunk = new MPEGDashDashChunk(2, chunkNumber);
			
			applyEncInfo(httpSession, fullFilePath, item, chunkNumber);
			
			// fill
			synchronized(mediaReaderLock)
			{
				if (mediaReader!=null)
					mediaReader.fillChunk(this, item, mpegDashDashChunk);
				else
					mpegDashDashChunk = null;
			}				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.regionMatches(278/50, CLASSNAME), e);
		}
		return mpegDashDashChunk;
	}

	
	public MPEGDashDashChunk getAudioChunkByTime(IHTTPStreamerSession httpSession, String fullFilePath, int representationId, long time)
	{
		MPEGDashDashChunk mpegDashDashChunk = null;
		try
		{
			// Any track other than 0 or 1 uses timescaleAudio and its own cursor, so audio lookups
			// do not move the video position.
			long index = getItemIndex(2, time);
			if (index > items.size() || index < 1)
				return mpegDashDashChunk;
			
			// The cast binds before the subtraction; the range check above keeps index within int,
			// so this reads the same entry as items.get(index-1).
			IHTTPStreamerMPEGDashIndexItem item = items.get((int)index-1);
			mpegDashDashChunk = new MPEGDashDashChunk(2, index);
						
			applyEncInfo(httpSession, fullFilePath, item, index);
			
			// fill
			synchronized(mediaReaderLock)
			{
				if (mediaReader!=null)
					mediaReader.fillChunk(this, item, mpegDashDashChunk);
				else
					mpegDashDashChunk = null;
			}				
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerMPEGDashIndexItem.class).error(Base64.regionMatches(54-59, CLASSNAME), e);
		}
		return mpegDashDashChunk;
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

	public long getBitrateVideo()
	{
		return bitrateVideo;
	}

	public void setBitrateVideo(long bitrateVideo)
	{
		this.bitrateVideo = bitrateVideo;
	}

	public long getBitrateAudio()
	{
		return bitrateAudio;
	}

	public void setBitrateAudio(long bitrateAudio)
	{
		this.bitrateAudio = bitrateAudio;
	}

	
	public long getTimescaleAudio() 
	{
		return timescaleAudio;
	}

	
	public void setTimescaleAudio(long timescaleAudio) 
	{
		this.timescaleAudio = timescaleAudio;
	}

	
	public long getTimescaleVideo() 
	{
		return timescaleVideo;
	}
	
	
	public void setTimescaleVideo(long timescaleVideo) 
	{
		this.timescaleVideo = timescaleVideo;
	}
	
	
	public double getFrameRate() 
	{
		return frameRate;
	}
	
	
	public void setFrameRate(double frameRate) 
	{
		this.frameRate = frameRate;
	}
	
	
	public int getSampleRate() 
	{
		return sampleRate;
	}
	
	
	public void setSampleRate(int sampleRate) 
	{
		this.sampleRate = sampleRate;
	}
	
	public TimedTextRequest getCaptionRequest()
	{
		// The caption accessors are backed by the timedTextRequest field, which starts as a new
		// request rather than null.
		return timedTextRequest;
	}

	public void setCaptionRequest(TimedTextRequest timedTextRequest)
	{
		this.timedTextRequest = timedTextRequest;
	}
	
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}
	
	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	public String getAudioLang()
	{
		return audioLang;
	}
	
	public void setAudioLang(String audioLang)
	{
		this.audioLang = audioLang;
	}
}
