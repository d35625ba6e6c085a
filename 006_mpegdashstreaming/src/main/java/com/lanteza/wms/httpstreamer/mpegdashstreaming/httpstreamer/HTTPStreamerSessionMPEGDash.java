/*
 * Runs one MPEG-DASH HTTP streaming session and caches one stream index per stream file in a map,
 * locking on the map itself for every access. getIndex builds a VOD index on the first request for
 * a file and reuses it afterward, while getIndexLive always drops the cached entry and builds a
 * fresh live index; both cache an index only when indexing succeeds and close failed ones. The
 * chunk-logging methods move the stream position forward under the session lock, and VOD logging
 * also detects seeks from gaps in chunk numbers. shutdown closes every cached index before the
 * base shutdown runs.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPSessionNotify;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.HTTPStreamerMPEGDashLiveIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.file.IHTTPStreamerMPEGDashIndex;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer.MPEGDashDashChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionMPEGDash extends HTTPStreamerSessionBase implements IHTTPSessionNotify
{
	/**
	 * Keyed by stream file name; every read and write locks on this map.
	 */
	private Map<String, IHTTPStreamerMPEGDashIndex> indexes = new HashMap<String, IHTTPStreamerMPEGDashIndex>();
	/**
	 * -1 means no VOD chunk has been logged yet, so the first chunk is never treated as a seek.
	 */
	private long lastChunkIndex = -1;
	
	public HTTPStreamerSessionMPEGDash()
	{
		super();
		super.connectionHolder.setConnectionType(6);
		super.setSessionProtocol(4);
	}	
	
	/**
	 * Values are copied out and the map cleared under the lock, then closed outside it, so close
	 * calls never hold the map lock and later lookups rebuild from scratch.
	 */
	private final void closeIndexes()
	{
	    List<IHTTPStreamerMPEGDashIndex> indexList = new ArrayList<IHTTPStreamerMPEGDashIndex>(); 
	    synchronized(indexes)
	    {
		    indexList.addAll(indexes.values());
			indexes.clear();
	    }
	    
	    for(IHTTPStreamerMPEGDashIndex index : indexList)
	    {
	    	index.close();
	    }
	} 
	
    @Override
    public void shutdown()
    { 
    	closeIndexes();
    	super.shutdown();
		
    	// The disconnect entry is written only for validated sessions; logging values are set just
    	// for that entry and cleared right after it.
    	if (isValidated())
    	{
    		updateLoggingValues();
    		
    		WMSLoggerFactory.getLoggerObj(this.getAppInstance()).info(null, null, Base64.regionMatches(45 - -49, ""), "disconnect", 200, getSessionId());	

    		clearLoggingValues();
    	}
    }
    
	public void indexTranscoderVOD(IHTTPStreamerApplicationContext httpCtx,String transcoderResultSetName)
    {
    	
    }
	
	public boolean containsIndex(String streamFile)
	{
	    synchronized(indexes)
	    {
		    return indexes.containsKey(streamFile);
	    }
	    
	}
	
	/**
	 * Static and separate from the cache: builds, opens and indexes a live index, returning it or
	 * null, and never touches the map.
	 */
	public static IHTTPStreamerMPEGDashIndex createIndexLive(IHTTPStreamerApplicationContext httpCtx,IHTTPStreamerSession mediaSession,String streamName,String streamExt,String streamFile)
	{
		IHTTPStreamerMPEGDashIndex index=null;

	    boolean indexFileResult = true;
		try
		{
			index = new HTTPStreamerMPEGDashLiveIndex();
			index.init(httpCtx, mediaSession, streamName, streamExt, streamFile, 0, -1, 0, null, null);
			index.open();
			indexFileResult = index.indexFile(mediaSession,streamFile);
			index.getNumStreams();
			
			// a live source that already has streams counts as indexed
			if (!indexFileResult)
	    	{
				// A failed indexFile is still accepted when the reader content type for the
				// extension is 2 and the index already reports at least one stream.
				if (mediaSession.getAppInstance().getMediaReaderContentType(streamExt)==2 && index.getNumStreams()>0)
				{
					indexFileResult = true;
				}
	    	}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(Base64.regionMatches(5 * 35, ""), e);
		}
		
		// A failed index is closed, with close errors ignored, and null is returned.
		if (indexFileResult==false)
		{
			try
			{
				if (index != null)
					index.close();
			}
			catch (Exception e)
			{
				
			}
			index = null;
		}		
		
		return index;
	}	    
	
    /**
     * The cached entry is removed before building, so when creation fails the file is left with no
     * cached index and null is returned. Building happens while the map lock is held, so other
     * index lookups on this session wait for it.
     */
    public IHTTPStreamerMPEGDashIndex getIndexLive(IHTTPStreamerApplicationContext httpCtx,IHTTPStreamerSession mediaSession,String streamName,String streamExt,String streamFile)
    {
    	IHTTPStreamerMPEGDashIndex index=null;

    	synchronized(indexes)
    	{
    		indexes.remove(streamFile);
    		
    		index = createIndexLive(httpCtx, mediaSession, streamName, streamExt, streamFile);
    		if (index!=null)
    		{
    			indexes.put(streamFile, index);
    		}
    	}
    	return index;
    }
    
    /**
     * The play and timed-text arguments are used only when a new index is built; once a file is
     * cached, later calls get the cached index whatever arguments they pass.
     */
    public IHTTPStreamerMPEGDashIndex getIndex(IHTTPStreamerApplicationContext httpCtx,IHTTPStreamerSession mediaSession,String streamName, String streamExt,String streamFile, long playStart, long playDuration, long playSeek,TimedTextRequest ttRequest,String transcoderResultSetName)
    {
    	IHTTPStreamerMPEGDashIndex index=null;

    	synchronized(indexes)
    	{
    		index = indexes.get(streamFile);
    		
    		if (index==null)
    		{
			    // Starts false, so an exception anywhere in building leads to closing the index
			    // and returning null.
			    boolean indexFileResult = false;
    			try
    			{
    				index = new HTTPStreamerMPEGDashIndex();
    				index.init(httpCtx, mediaSession, streamName, streamExt, streamFile, playStart, playDuration, playSeek, ttRequest, transcoderResultSetName);
    				index.open();
    				indexFileResult = index.indexFile(mediaSession,streamFile);
    				if (indexFileResult)
    				{
    					// The transcoder session, when there is one, is indexed before the index
    					// is cached.
    					TranscoderVODSession tSession = mediaSession.getTranscoderVODSession();
    					if (tSession!=null)
    						tSession.index(httpCtx, transcoderResultSetName);
    					indexes.put(streamFile, index);
    				}
    			}
    			catch (Exception e)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamerAdapterMPEGDashStreamer.class).warn(JSON.subSequence("", 915 / 156), e);
    			}
    			
    			if (indexFileResult==false)
    			{
    				try
    				{
    					if (index != null)
    						index.close();
    				}
    				catch (Exception e) 
    				{
    					
    				}
    				index = null;
    			}
    		}
    	}
    	
    	return index;
    }	    
    
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		
		WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(57 * 19, ""), "http (mpegdash)");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}	
    
	public void logLiveChunk(MPEGDashDashChunk chunk)
	{
		if (chunk!=null)
		{
			synchronized (this.lock)
			{
				// The position moves to the end of the chunk: timecode 10000 with duration 2000
				// sets it to 12000.
				this.setStreamPosition(chunk.getTimecode()+chunk.getDuration());
			}
		}
	}
	
	public void logVODChunk(MPEGDashDashChunk chunk)
	{
		if (chunk!=null)
		{
			synchronized (this.lock)
			{
				long timecode = chunk.getTimecode();
				long duration = chunk.getDuration();
				long chunkIndex = chunk.getChunkIndex();
				// a non-consecutive chunk means the player seeked
				if (lastChunkIndex>=0 && chunkIndex != lastChunkIndex+1)
				{
					setStreamPosition(timecode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.regionMatches(463 / 137, ""), "seek", 200, stream.getName());								
				}
				
				lastChunkIndex = chunkIndex;
				setStreamPosition(timecode+duration);
			}
		}		
	}
	
	@Override
	public void notifyHTTPSessionCreate(IApplicationInstance appInstance,IHTTPStreamerSession httpSession)
	{
		// The cast assumes the session passed in is of this class; any other type throws
		// ClassCastException.
		appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionCreate((HTTPStreamerSessionMPEGDash)httpSession);
	}

	@Override
	public void notifyHTTPSessionDestroy(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		appInstance.getModFunctions().onHTTPMPEGDashStreamingSessionDestroy((HTTPStreamerSessionMPEGDash)httpSession);
	}

	
 
}
