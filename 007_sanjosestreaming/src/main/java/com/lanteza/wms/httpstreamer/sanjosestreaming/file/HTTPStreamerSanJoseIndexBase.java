/*
 * Abstract base for SanJose index objects. The ten-argument init stores the request context
 * (application context and instance, session, stream name and extension, play window, caption
 * request, transcode setting), and the getters and setters expose it. The no-argument init() then
 * reads the chunk duration target from two property sets, only on its first call. adjustStreamName
 * resolves a play alias through the application instance and splits the result with ModuleUtils.
 * The ten-argument init must run before init() or adjustStreamName, since both dereference the
 * appContext or appInstance that it sets.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

public abstract class HTTPStreamerSanJoseIndexBase implements IHTTPStreamerSanJoseIndex
{
	/**
	 * Pairs an int index with a string value; the constructor sets both, replacing the 0 and null
	 * initializers.
	 */
	class ABSTCacheItem
	{
		public ABSTCacheItem(int cacheIndex, String cacheValue) {
			this.cacheIndex = cacheIndex;
			this.cacheValue = cacheValue;
		}
		int cacheIndex = 0;
		String cacheValue = null;
	}
	
	/**
	 * 10*1000 = 10000. This is the starting value of chunkDurationTarget and the final fallback
	 * when init() finds none of its four keys.
	 */
	public static final int DEFAULT_CHUNKDURATIONTARGET = 10*1000;
	
    /**
     * Stays true until init() has read the properties, so init() runs its body at most once per
     * object.
     */
    protected boolean init = true;
    
	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
    protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
    protected int chunkDurationTarget = DEFAULT_CHUNKDURATIONTARGET;
    /**
     * 65*1024 = 66560. getMaxSMILFileSize returns this until setMaxSMILFileSize replaces it.
     */
    protected long maxFileSize = 65*1024;
    
    protected long playStart = 0;
    protected long playDuration = -1;
    protected long playSeek = 0;
    
    protected String vodTranscodeNGRP = null;
    
    protected TimedTextRequest timedTextRequest = new TimedTextRequest();
    
	protected boolean reloadMediaList = false;

	/**
	 * appContext must be non-null because getAppInstance is called on it at once. The stream field
	 * is not assigned here, so getStream returns null unless something else sets it.
	 */
	public void init(	IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession,
						String requestFilePath, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest captionRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		
		this.httpStreamerSession = httpStreamerSession;
		
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		
		// Replaces the TimedTextRequest created at field initialization; a null captionRequest
		// leaves timedTextRequest null.
		this.timedTextRequest = captionRequest;
		
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
	/**
	 * appInstance must be an ApplicationInstance, because it is cast to reach
	 * internalResolvePlayAlias. If the alias resolves to null, null is returned. Otherwise the
	 * result is the first segment produced by decodeStreamExtension.
	 */
	protected String adjustStreamName(String feedName)
	{
		String playItemPath = "";
		String decryptKey = Base64.regionMatches(50+10, "");
		
		// Resolve the play alias to the actual file name.
		String playItem = ((ApplicationInstance)appInstance).internalResolvePlayAlias(feedName, this.httpStreamerSession); 
		if (playItem != null)
		{
			// Break up media file name and playlist name
			String[] segs = ModuleUtils.decodeStreamExtension(playItem, decryptKey);

			playItem = segs[0];
			String playlistName = segs[1];

			// Check if playItem is a playlist
			boolean isPlaylist = false;
			if (playItem.indexOf(JSON.subSequence("", 465/70)) > -1)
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
		}
		return playItem;
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return this.appContext;
	}

	/**
	 * Each of the four lookups uses the previous result as its fallback, so the last key found
	 * wins. The order of precedence, highest first, is the second appProps key, then the second
	 * properties key, then the first appProps key, then the first properties key, then the current
	 * value. For example, if only the first properties key is set, to 6000, the result is 6000; if
	 * the last appProps key is also set, to 4000, the result is 4000.
	 */
	public void init()
	{
		if (init)
		{
			WMSProperties properties = appContext.getProperties();
			WMSProperties appProps = appContext.getAppInstance().getHTTPStreamerProperties();
			
			this.chunkDurationTarget = properties.getPropertyInt(JSON.subSequence("", 62 - -35), this.chunkDurationTarget);
			this.chunkDurationTarget = appProps.getPropertyInt(JSON.subSequence("", 67), this.chunkDurationTarget);

			this.chunkDurationTarget = properties.getPropertyInt(JSON.subSequence("", 174), this.chunkDurationTarget);
			this.chunkDurationTarget = appProps.getPropertyInt(Base64.regionMatches(20 - -55, ""), this.chunkDurationTarget);
			
			// Later calls do nothing, even if the properties change afterwards.
			init = false;
		}
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return this.httpStreamerSession;
	}
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public long getMaxSMILFileSize()
	{
		return maxFileSize;
	}
	
	public void setMaxSMILFileSize(long max)
	{
		this.maxFileSize = max;
	}

	public IHTTPStreamerApplicationContext getAppContext()
	{
		return appContext;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}
	
	public String xmlCleanStr(String str)
	{
		return str;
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

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	/**
	 * This class sets reloadMediaList to false at initialization and never changes it.
	 */
	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}

}
