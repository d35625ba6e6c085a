/*
 * Represents one audio or video track of a Smooth Streaming VOD index for a given stream name and
 * extension, and serves its fragments through a format-specific reader. open builds a disconnected
 * stream for the HTTP session, gets a reader from MediaReaderFactory for a format derived from the
 * extension, configures and opens it, and only then publishes it. close releases it. The fragment
 * getters delegate to the published reader and return null while none is open. Reads and writes of
 * the reader fields go through mediaReaderLock; the other fields hold track metadata, bitrates,
 * the play window and PlayReady settings.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.List;
import java.util.SortedMap;

public class HTTPStreamerSmoothStreamerIndexEntry
{    
	protected boolean isVideo = false;
	protected boolean isAudio = false;

	protected String streamName = null;
	protected String streamExt = null;
	protected String bitrate = null;
	protected String playlistBitrate = null;

    protected int entryBitrateAudio = 0;
    protected int entryBitrateVideo = 0;
    protected int entryBitrateTotal = 0;
    protected int entryType = 9;
    
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected MediaCodecInfoVideo codecInfoVideo = new MediaCodecInfoVideo();
	protected MediaCodecInfoAudio codecInfoAudio = new MediaCodecInfoAudio();
	
	/**
	 * Fragment maps sorted by their Long key; assigned and read only through the accessors in this
	 * class.
	 */
	protected SortedMap<Long,SmoothStreamerIndexBaseFrag> videoFrags = null;
	protected SortedMap<Long,SmoothStreamerIndexBaseFrag> audioFrags = null;
	protected IMediaStream stream = null;
	/**
	 * Reader as returned by the factory; close() calls close on this reference.
	 */
	protected IMediaReader baseReader = null;
	/**
	 * Same object as baseReader, seen through the Smooth Streaming reader interface; isOpen and
	 * the fragment getters check this field.
	 */
	protected IMediaReaderSmoothStreamer mediaReader = null;
	/**
	 * Guards baseReader and mediaReader; every read and write of those two fields in this class
	 * holds it.
	 */
	protected Object mediaReaderLock = new Object();
	protected int index=0;

	protected PlayReadyMediaInfo playReadyMediaInfo = null;
	protected boolean isPlayReadyDecrypt = false;

	protected IHTTPStreamerSmoothStreamerIndex streamerIndex =  null;

	/**
	 * Play window values that the index file copies in; stored here and read back through the
	 * getters.
	 */
	protected long playStart = 0;
	protected long playDuration = -1;
	protected long playSeek = 0;

	protected String vodTranscodeNGRP = null;

	
	public HTTPStreamerSmoothStreamerIndexEntry(String streamName, String streamExt, String bitrate)
	{		
		this.streamName = streamName;
		this.streamExt = streamExt;
		this.bitrate = bitrate;
	}

	/**
	 * True only when streamName and streamExt are both non-null and equal those of the given
	 * entry. Bitrate and track type are not compared, so the audio and video entries built from
	 * one file match each other.
	 */
	public boolean isSameFile(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		if(streamName==null)
			return false;

		if(streamExt==null)
			return false;

		if(streamName.equals(entry.streamName) && streamExt.equals(entry.streamExt))
			return true;
		
		return false;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}
	
	public String getBitrate()
	{
		return bitrate;
	}
	
	public void setBitrate(String bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public boolean isVideo()
	{
		return isVideo;
	}
	
	public void setVideo(boolean isVideo)
	{
		this.isVideo = isVideo;
	}
	
	public boolean isAudio()
	{
		return isAudio;
	}
	
	public void setAudio(boolean isAudio)
	{
		this.isAudio = isAudio;
	}

	public SortedMap<Long,SmoothStreamerIndexBaseFrag> getVideoFrags() {
		return videoFrags;
	}

	public void setVideoFrags(SortedMap<Long,SmoothStreamerIndexBaseFrag> videoFrags) {
		this.videoFrags = videoFrags;
	}

	public SortedMap<Long,SmoothStreamerIndexBaseFrag> getAudioFrags() {
		return audioFrags;
	}

	public void setAudioFrags(SortedMap<Long,SmoothStreamerIndexBaseFrag> audioFrags) {
		this.audioFrags = audioFrags;
	}
	
	/**
	 * Closes the base reader under the lock and ignores an exception from that close. It then
	 * clears both reader fields, so isOpen turns false and the fragment getters return null; any
	 * other exception is logged.
	 */
	public void close()
	{
		try
		{
			synchronized(mediaReaderLock)
			{
				if(baseReader!=null)
				{
					try
					{
						baseReader.close();
					}
					catch(Exception e)
					{
						
					}
				}
				
				baseReader=null;
				mediaReader=null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.regionMatches(75 + 85, ""), e);
		}		
	}
	
	public boolean isOpen()
	{
		synchronized(mediaReaderLock)
		{
			if(mediaReader!=null)
				return true;
			return false;
		}
	}
	
	/**
	 * Opens a reader for this entry. When the factory gives no reader or one that is not a Smooth
	 * Streaming reader, both track flags are cleared and isOpen stays false. An exception is
	 * logged and leaves the reader fields as they were before the call.
	 */
	public void open(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, int smoothMediaMajorVersion, int smoothMediaMinorVersion)
	{
		
		try
		{
			String streamName = getStreamName();
			String streamExt = getStreamExt();
	    	String readerFormat = "";
	    	
            MediaStreamMap streams = appInstance.getStreams();
            
    		// A disconnected stream gives the reader a named stream bound to this HTTP session
    		// without a live source behind it.
    		stream = new MediaStreamDisconnected();
    		stream.init(streams, 0, new WMSProperties());
    		stream.setName(streamName, null, streamExt, null, 0.0, -1.0, 1);
    		stream.setHTTPStreamerSession(httpSession);

    		
	        // The reader format is the stream extension with a fixed suffix appended; the factory
	        // uses it to choose from the vhost's media readers.
	        readerFormat = this.streamExt+JSON.subSequence("", 1693 / 249);
	        
	        IMediaReader baseMediaReader = null;
	        IMediaReaderSmoothStreamer mediaReader = null;
	        
	    	baseMediaReader = MediaReaderFactory.getInstance(stream.getStreams().getAppInstance(), stream.getStreams().getVHost().getMediaReaders(), readerFormat);        
	    		        
	    	// The local reader is fully configured (track flags, version pair, session) before
	    	// init, open and indexEntry run on it.
	    	if (baseMediaReader != null && baseMediaReader instanceof IMediaReaderSmoothStreamer)
	    	{
	            String streamFolder = appInstance.getStreamStoragePath();
	        	
	        	mediaReader = (IMediaReaderSmoothStreamer)baseMediaReader;
	    		mediaReader.setSmoothVideo(isVideo);
	    		mediaReader.setSmoothAudio(isAudio);
	    		
	    		mediaReader.setSmoothStreamingMediaMajorVersion(smoothMediaMajorVersion);
	    		mediaReader.setSmoothStreamingMediaMinorVersion(smoothMediaMinorVersion);
	    		
	    		mediaReader.setHttpStreamerSession(httpSession);
	    		
	            mediaReader.init(appInstance, stream, readerFormat, streamFolder, streamName);        
	    		mediaReader.open(streamFolder, streamName);        
	    		mediaReader.indexEntry(this);

        		// Source codec info and bitrate go to a VOD transcoder session only when one
        		// exists and only for a bitrate above zero.
        		TranscoderVODSession transcoderVODSession = httpSession.getTranscoderVODSession();
        		if(transcoderVODSession!=null)
        		{
        			if(entryBitrateAudio>0)
        				transcoderVODSession.setSourceAudioInfo(codecInfoAudio, entryBitrateAudio);
        			if(entryBitrateVideo>0)
        				transcoderVODSession.setSourceVideoInfo(codecInfoVideo, entryBitrateVideo);
        		}
        		
			    // Publishing happens only after open and indexEntry have finished, so a concurrent
			    // fragment request sees either null or a ready reader.
			    synchronized(mediaReaderLock)
			    {
			    	this.baseReader = baseMediaReader;				
				    this.mediaReader = mediaReader;				
			    }
	    	}

			// The null check is made under the lock, and the flags are cleared outside it.
			boolean isReaderNull = false;
		    synchronized(mediaReaderLock)
		    {
		    	if(this.mediaReader==null)
		    		isReaderNull = true;
		    }
		    
		    if(isReaderNull)
		    {
		    	setVideo(false);
		    	setAudio(false);
		    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).error(Base64.regionMatches(-6 - -29, ""), e);
		}
	}
	
	/**
	 * Returns a new list holding only the first input fragment, with the same buffer and offset
	 * but a length 8 bytes shorter; all later fragments are dropped. For example, offset 100 and
	 * length 50 become offset 100 and length 42. An empty input, or a first fragment of 8 bytes or
	 * fewer, yields an empty list.
	 */
	private final PacketFragmentList stripLeadingHeader(PacketFragmentList fragmentList)
	{
		PacketFragmentList outFragmentList = new PacketFragmentList();

		List<IPacketFragment> fragments = fragmentList.getFragments();
		if(fragments.size()>0)
		{
			IPacketFragment packetFragment = fragments.get(0);
			if(packetFragment.getLen()>8)
				outFragmentList.addPacketFragment(new PacketFragment(packetFragment.getBuffer(), packetFragment.getOffset(), packetFragment.getLen()-8));
		}
		
		return outFragmentList;
	}
	
	/**
	 * Asks the open reader for the audio fragment at absoluteFrameTime and returns null when no
	 * reader is open or the reader returns none. For segmented output the fragment list is
	 * replaced by its stripped form, outside the lock.
	 */
	public SmoothStreamerFileFragmentList getAudioFragment(long absoluteFrameTime, int chunkSize, boolean isSegmented)
	{
		SmoothStreamerFileFragmentList fragList = null;

		
		synchronized(mediaReaderLock)
		{
			if(mediaReader!=null)
				fragList=mediaReader.getAudioFragment(this, absoluteFrameTime, chunkSize);
		}
		
		if(fragList!=null && isSegmented)
			fragList.fragmentList = stripLeadingHeader(fragList.fragmentList); 	
		
		return fragList;
	}
	
	/**
	 * Works like getAudioFragment, but for the video track.
	 */
	public SmoothStreamerFileFragmentList getVideoFragment(long absoluteFrameTime, int chunkSize, boolean isSegmented)
	{
		SmoothStreamerFileFragmentList fragList = null;

		
		synchronized(mediaReaderLock)
		{
			if(mediaReader!=null)
				fragList=mediaReader.getVideoFragment(this, absoluteFrameTime, chunkSize);
		}
		
		if(fragList!=null && isSegmented)
			fragList.fragmentList = stripLeadingHeader(fragList.fragmentList); 	
		
		return fragList;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo() {
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo) {
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio() {
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio) {
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public String getPlaylistBitrate() {
		return playlistBitrate;
	}

	/**
	 * An empty string is stored as null, so getPlaylistBitrate returns either null or a non-empty
	 * value.
	 */
	public void setPlaylistBitrate(String playlistBitrate) {
		if(playlistBitrate!=null) {
			if(playlistBitrate.length()==0)
				playlistBitrate = null;
		}
		this.playlistBitrate = playlistBitrate;
	}

	public PlayReadyMediaInfo getPlayReadyMediaInfo() {
		return playReadyMediaInfo;
	}

	public void setPlayReadyMediaInfo(PlayReadyMediaInfo playReadyMediaInfo) {
		this.playReadyMediaInfo = playReadyMediaInfo;
	}

	public IHTTPStreamerSmoothStreamerIndex getStreamerIndex() {
		return streamerIndex;
	}

	public void setStreamerIndex(IHTTPStreamerSmoothStreamerIndex streamerIndex) {
		this.streamerIndex = streamerIndex;
	}

	public int getEntryBitrateAudio() {
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio) {
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo() {
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo) {
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryBitrateTotal() {
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal) {
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryType() {
		return entryType;
	}

	public void setEntryType(int entryType) {
		this.entryType = entryType;
	}

	public long getPlayStart() {
		return playStart;
	}

	public void setPlayStart(long playStart) {
		this.playStart = playStart;
	}

	public long getPlayDuration() {
		return playDuration;
	}

	public void setPlayDuration(long playDuration) {
		this.playDuration = playDuration;
	}

	public long getPlaySeek() {
		return playSeek;
	}

	public void setPlaySeek(long playSeek) {
		this.playSeek = playSeek;
	}

	public boolean isPlayReadyDecrypt() {
		return isPlayReadyDecrypt;
	}

	public void setPlayReadyDecrypt(boolean isPlayReadyDecrypt) {
		this.isPlayReadyDecrypt = isPlayReadyDecrypt;
	}

	public MediaCodecInfoVideo getCodecInfoVideo() {
		return codecInfoVideo;
	}

	public MediaCodecInfoAudio getCodecInfoAudio() {
		return codecInfoAudio;
	}

	public String getVODTranscodeNGRP() {
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP) {
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
}
