/*
 * Supplies shared behaviour for HTTP streaming adapters: configuration read from an
 * HTTPStreamerItem and properties, stream-name filtering, session lookup and creation, connection
 * accounting, stream setup, and response bodies with byte-range support. setHTTPStreamerItem and
 * setVHost must be called before init, which reads both and caches the vhost session lock.
 * getOrCreateSession and markSessionValid synchronize on that lock. A request typically passes
 * through getHTTPStreamerAppContext, getOrCreateSession, markSessionValid, resolveStreamName and
 * setResponseBody. Connection counter calls run under the vhost application write lock. The keys
 * returned by validation, acceptance and disconnect are checked byte by byte, and a mismatch ends
 * the process.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamId;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.timedtext.model.ISO639LanguageMapping;
import com.lanteza.wms.timedtext.model.TimedTextLanguageUtils;
import com.lanteza.wms.transcoder.util.TranscoderVODUtils;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;

/**
 * Abstract, so concrete adapters extend it to reuse the configuration, session and response
 * helpers defined here.
 */
public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter 
{

	/**
	 * Class handed to the logger factory by most log calls here; the calls that pass
	 * HTTPStreamerAdapterBase.class directly name the same class.
	 */
	private static final Class<HTTPStreamerAdapterBase> loggerClass = HTTPStreamerAdapterBase.class;
	
	// query parameters
	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_SEEK_QUERY_PARAMETER = "";
	public static final String PROP_TRANSCODE_NGRP_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_DVR_PLAYLIST_START_QUERY_PARAMETER = "";
	
	public static final String QUERYSTR_SESSIONID = "";
	
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_VIDEOONLY = "";
	public static final String QUERYSTR_KEYFRAMEONLY = "";
	
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYSEEK = "";
	public static final String QUERYSTR_DVRPLAYLISTSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	public static final String QUERYSTR_DVRPLAYLISTDURATION = "";
	public static final String QUERYSTR_NGRP = "";
	
	public static final String DATEFORMAT = "";
	
	/**
	 * setProperties merges into this instance rather than replacing it, so keys set earlier
	 * survive and init reads the merged result.
	 */
	protected WMSProperties properties = new WMSProperties();
	/**
	 * Must be set before init, which dereferences it for the packetizer, repeater and adapter
	 * names and for the request filter.
	 */
	protected HTTPStreamerItem httpStreamerItem = null;
	/**
	 * Must be set before init, which takes the shared HTTP session lock from it.
	 */
	protected IVHost vhost = null;
	
	/**
	 * Matches stream names against one configured pattern; the pattern's form, decided once in the
	 * constructor, selects a contains, starts-with, ends-with or match-all test.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;
		public static final int FILTER_CONTAINS = 5;
		
		private String pattern = null;
		private String matchText = null;
		/**
		 * Stays FILTER_UNKNOWN when the constructor recognises no form, and matches then returns
		 * false for every name.
		 */
		private int filterType = FILTER_UNKNOWN;
		
		public QuickFilter(String pattern)
		{
			this.pattern = pattern;
			
			// A pattern equal to the match-all marker accepts every name and leaves matchText
			// null.
			if(pattern.equals(""))
			{
				filterType = FILTER_MATCHALL;
			}
			else if(pattern.startsWith("") && pattern.endsWith(""))
			{
				filterType = FILTER_CONTAINS;
				// Strips one character from each end; a five-character pattern yields its middle
				// three characters as matchText.
				matchText = this.pattern.substring(1, this.pattern.length() - 1);
			}
			else if(pattern.startsWith(""))
			{
				filterType = FILTER_ENDSWITH;
				// Drops the leading marker character; the remaining text must appear at the end of
				// a stream name.
				matchText = this.pattern.substring(1);
			}
			else if(pattern.endsWith(""))
			{
				filterType = FILTER_STARTSWITH;
				// Drops the trailing marker character; the remaining text must appear at the start
				// of a stream name.
				matchText = this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
			{
				// An unrecognised pattern is only logged; init still adds the filter, and it
				// matches nothing.
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.regionMatches(102 + 32, "") + pattern);
			}
		}
		
		/**
		 * Dispatches on the type fixed at construction; for the contains, starts-with and
		 * ends-with types a null streamName throws.
		 */
		final boolean matches(String streamName)
		{
			switch(filterType)
			{
				case FILTER_CONTAINS:
					return streamName.indexOf(matchText) >= 0;
				case FILTER_STARTSWITH:
					return streamName.startsWith(matchText);
				case FILTER_ENDSWITH:
					return streamName.endsWith(matchText);
				case FILTER_MATCHALL:
					return true;
				default:
					return false;
			}
			
		}
	}
	
	/**
	 * Filled by init from the item's request filter; canHandle accepts a name if any entry
	 * matches, so an empty list accepts none.
	 */
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	/**
	 * Packetizer and repeater names used when DVR is enabled; the live counterparts above are
	 * filled by init.
	 */
	protected String dvrPacketizer = Base64.regionMatches(18 + 17, "");	
	protected String dvrRepeater = JSON.subSequence("", -57 - 12);
	
	/**
	 * Timeout given to a newly created session in getOrCreateSession; init may replace it from
	 * properties.
	 */
	protected int newSessionTimeout = 3000; 
	/**
	 * Timeout applied once markSessionValid validates a session, replacing the shorter new-session
	 * value.
	 */
	protected int validSessionTimeout = 12000; 
	
	protected String httpStreamerAdapterName = null;		
	protected String ID = "";
	
	/**
	 * Formats the current time for getHTTPDate in GMT with the US locale, so the output does not
	 * depend on the server's locale or time zone.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(JSON.subSequence("", 9 + 110), SystemUtils.gmtTimeZone, Locale.US);
	/**
	 * Nothing in this class assigns it, so it must be set before determineDvrStreamVersion runs.
	 */
	protected IDvrPlayerAdapter dvrPlayerAdapter;
	
	/**
	 * Protocol code returned by getSessionProtocol and used to build the HTTP origin session key;
	 * -1 until setSessionProtocol is called.
	 */
	protected int sessionProtocol = -1;
	protected long lastHTTPOriginLicenseCheck = -1;
	/**
	 * Cached by init from the vhost session table; both synchronized blocks below use it, so they
	 * need init to have run first.
	 */
	protected Object httpSessionLock = null;
	
	/**
	 * Stream type names passed to createStream for non-repeater and repeater apps; they stay empty
	 * unless properties set them.
	 */
	protected String streamTypeBaseStr = "";
	protected String streamTypeRepeaterStr = "";

	public HTTPStreamerAdapterBase()
	{
	}
	
	@Override
	public WMSProperties getProperties() 
	{
		return this.properties;
	}

	@Override
	public void setProperties(WMSProperties properties) 
	{
		// Adds entries to the existing properties object, so callers holding the result of
		// getProperties see the change.
		this.properties.putAll(properties);
	}
	

	@Override
	public HTTPStreamerItem getHTTPStreamerItem() 
	{
		return httpStreamerItem;
	}

	@Override
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem) 
	{
		this.httpStreamerItem = httpStreamerItem;
	}

	@Override
	public IVHost getVHost() 
	{
		return vhost;
	}

	@Override
	public void setVHost(IVHost vhost) 
	{
		this.vhost = vhost;
	}

		
	/**
	 * Builds filters from the item's request filter list, then copies the packetizer, repeater and
	 * adapter names and overrides timeouts and stream type names from properties. The null check
	 * covers only the filter step; the later lines dereference httpStreamerItem and vhost without
	 * checking.
	 */
	@Override
	public void init() 
	{
		if (httpStreamerItem != null)
		{
	        String filterList = httpStreamerItem.getRequestFilter();
	        if (filterList != null)
	        {
	            // Entries are trimmed, and empty ones are skipped, so consecutive separators or
	            // whitespace-only entries add no filter.
	            String patterns[] = filterList.split(JSON.subSequence("", 52 - -61));
		        
		        for (int i = 0; i < patterns.length; i++)
		        {
		            String p = patterns[i].trim();
		            if (p.length() > 0)
		            {
		            	this.filters.add(new QuickFilter(p));
		            }
		        }
	        }
		}
        
        this.liveStreamPacketizer = this.httpStreamerItem.getLiveStreamPacketizer();
        this.liveStreamRepeater = this.httpStreamerItem.getLiveStreamRepeater();

        this.httpStreamerAdapterName = this.httpStreamerItem.getName();
        
        // Cached so later synchronized blocks use the same monitor as other users of the vhost's
        // session table.
        this.httpSessionLock = this.vhost.getHTTPStreamerContext().getSessions().getLock();
        
        WMSProperties dvrProperties = this.getProperties();
        
        // Each lookup falls back to the current field value, so missing keys keep the defaults of
        // 3000 and 12000.
        this.newSessionTimeout = dvrProperties.getPropertyInt(Base64.regionMatches(911 / 215, ""), this.newSessionTimeout); 
        this.validSessionTimeout = dvrProperties.getPropertyInt(Base64.regionMatches(118 + 65, ""), this.validSessionTimeout);
        
        this.streamTypeBaseStr = dvrProperties.getPropertyStr(Base64.regionMatches(290 / 72, ""), this.streamTypeBaseStr);
        this.streamTypeRepeaterStr = dvrProperties.getPropertyStr(JSON.subSequence("", 1108 / 184), this.streamTypeRepeaterStr);
	}

	@Override
	public String getAdapterName() 
	{
		return this.httpStreamerAdapterName;
	}

	@Override
	public String getID() 
	{
		return this.ID;
	}

	@Override
	public void setID(String ID) 
	{
		this.ID = ID;
	}
	
	/**
	 * Returns the DVR packetizer name when DVR is enabled and null otherwise; the transcoding flag
	 * does not affect the result.
	 */
	protected String determineDvrId(boolean isDvrEnabled, boolean isTranscoded)
	{
		String dvrId = null;
		if (isDvrEnabled)
		{
			dvrId = this.dvrPacketizer;
		}
		return dvrId;
	}
	
	/**
	 * DVR takes precedence over transcoding: (isTranscoded=true, isDvrEnabled=true) gives 3,
	 * (true, false) gives 1 and (false, false) gives 2.
	 */
	protected int determineSessionType(boolean isTranscoded, boolean isDvrEnabled)
	{
		return isDvrEnabled ? 3 : (isTranscoded ? 1 : 2);
	}
	
	/**
	 * True only when a query key matches the DVR key after upper-casing, so case is ignored, and
	 * the app instance has the DVR packetizer or the DVR repeater.
	 */
	protected boolean isDvr(IApplicationInstance appInstance, Map<String, String> queryMap)
	{
		if (appInstance == null)
			return false;	// null indicates no app instance found
		
		boolean hasPrimaryDVRParam = false;
		boolean hasDVR = appInstance.containsLiveStreamPacketizer(this.dvrPacketizer);
		boolean hasDVRRepeater = appInstance.containsLiveStreamPacketizer(this.dvrRepeater);
		
		for(String key:queryMap.keySet())
		{
			String keyName = key.toUpperCase();
			if(keyName.equals(JSON.subSequence("", -30 - -55)))
			{
				hasPrimaryDVRParam = true;
				break;
			}
		}
		
		if(hasPrimaryDVRParam && (hasDVR || hasDVRRepeater))
		{
			return true;
		}	
		
		return false;
	}
	
	/**
	 * Returns a new map holding every entry except the one whose upper-cased key equals the
	 * excluded key; the remaining keys keep their original case, and the input map is not
	 * modified.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryMap)
	{
		Map<String, String> queryMapNoDvr = new HashMap<String, String>();
		for(String key:queryMap.keySet())
		{
			String keyName = key.toUpperCase();
			if(!keyName.equals(Base64.regionMatches(-23 - 63, "")))
			{
				queryMapNoDvr.put(key, queryMap.get(key));
			}
		}
		
		return queryMapNoDvr;
	}
	
	/**
	 * Prefers the version cached in the session's DVR info. On a miss it asks
	 * determineDvrStreamVersion and caches any non-null answer, so later requests in the same
	 * session get the same version.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager streamManager, IHTTPStreamerSession session, String defaultStreamName)
	{
		String streamVersionName = null;
		
		DvrSessionInfo dvrSessionInfo = null;
		if (session != null)
			dvrSessionInfo = session.getDvrSessionInfo();
		
		if (dvrSessionInfo != null)
			streamVersionName = dvrSessionInfo.getStreamVersionName(defaultStreamName, false);
		
		if (streamVersionName == null)
		{
			// The query map passed here is null, so determineDvrStreamVersion records the version
			// only through the caching below.
			streamVersionName = determineDvrStreamVersion(null, streamManager, defaultStreamName);
			if (streamVersionName != null && dvrSessionInfo != null)
				dvrSessionInfo.putStreamVersionMapping(defaultStreamName, streamVersionName);
		}
		
		return streamVersionName;
	}
	
	/**
	 * Asks the DVR player adapter for the version; any exception is logged and yields null. When
	 * queryMap is given and both names are non-null, the mapping is also stored there under the
	 * default stream name.
	 */
	protected String determineDvrStreamVersion(Map<String, String> queryMap, IDvrStreamManager streamManager, String defaultStreamName)
	{
		String streamVersionName = null;
		
		try
		{
			streamVersionName = dvrPlayerAdapter.determineStreamVersion(streamManager, defaultStreamName);
			if(defaultStreamName != null && streamVersionName != null && queryMap != null)
				queryMap.put(defaultStreamName, streamVersionName);							
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(13 * 31, ""), JSON.subSequence("", 772 / 241), streamManager.getContextStr(), defaultStreamName), e);
		}
		
		return streamVersionName;
	}

	/**
	 * True if the instance contains the live packetizer or the live repeater configured by init.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean hasLive = appInstance.containsLiveStreamPacketizer(this.liveStreamPacketizer);
		boolean hasLiveRepeater = appInstance.containsLiveStreamPacketizer(this.liveStreamRepeater);
		return (hasLive || hasLiveRepeater);
	}

	/**
	 * True for either the live or the DVR repeater; markSessionValid uses this to pick the stream
	 * type string and to restart the player.
	 */
	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return appInstance.containsLiveStreamPacketizer(liveStreamRepeater) || appInstance.containsLiveStreamPacketizer(this.dvrRepeater);
	}
	
	/**
	 * The first matching filter ends the scan; with no filters the result is false.
	 */
	@Override
	public boolean canHandle(String defaultStreamName) 
	{
		boolean result = false;
		
		
		for (QuickFilter filter:this.filters)
		{
			if (filter.matches(defaultStreamName))
			{
				result = true;
				break;
			}
		}

		return result;
	}
	

	/**
	 * Calls acquireAndRelease on the instance's media caster streams with the live packetizer and
	 * repeater, only when the context has a repeater definition; errors are logged, not thrown.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext httpStreamerAppCtx, String defaultStreamName)
	{    
        try
        {
    		MediaCasterItem repeaterMediaCasterDef = httpStreamerAppCtx.getRepeaterMediaCasterDef();
        	if (repeaterMediaCasterDef != null)
        	{
				IApplicationInstance appInstance = httpStreamerAppCtx.getAppInstance();
				appInstance.getMediaCasterStreams().acquireAndRelease(defaultStreamName, liveStreamPacketizer, liveStreamRepeater, repeaterMediaCasterDef);
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(41 * 55, ""), e);
        }
	}
	
	/**
	 * Same as startLiveStreamRepeat, but with the DVR packetizer and repeater names.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext httpStreamerAppCtx, String defaultStreamName)
	{    
        try
        {
    		MediaCasterItem repeaterMediaCasterDef = httpStreamerAppCtx.getRepeaterMediaCasterDef();
        	if (repeaterMediaCasterDef != null)
        	{
				IApplicationInstance appInstance = httpStreamerAppCtx.getAppInstance();
				appInstance.getMediaCasterStreams().acquireAndRelease(defaultStreamName, dvrPacketizer, dvrRepeater, repeaterMediaCasterDef);
        	}
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.regionMatches(173 / 43, ""), e);
        }
	}
	

	/**
	 * Takes the next free index from the stream map and creates a clientless stream under it; the
	 * caller must still initialise it, as markSessionValid does through initStream.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String mediaName)
	{
		MediaStreamMap streams = appInstance.getStreams();
		int streamID = streams.getNextStreamIndex();
		return streams.getStreamClientless(streamID, mediaName);
	}
	
	/**
	 * Splits the name into base name and extension, removes a trailing query part, and marks the
	 * stream open and playing. For repeater streams it resets the player, interrupts it and then
	 * starts play, in that order.
	 */
	protected void initStream(IApplicationInstance appInstance, IMediaStream stream, String fullStreamName, String userAgent, boolean isRepeat)
	{
		String[] fileNames = ModuleUtils.decodeStreamExtension(fullStreamName, Base64.regionMatches(38 + 13, ""));
		String streamName = fileNames[0];
		String ext = fileNames[1];
		
		// When the name lacks the first marker but contains the second, everything from the second
		// marker onward is dropped.
		boolean hasQueryStr = streamName.indexOf(JSON.subSequence("", -7 - -15)) >= 0;
		int qpos = streamName.indexOf("");
		if(!hasQueryStr && qpos >= 0)
			streamName = streamName.substring(0, qpos);
		
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(streamName, null, ext, userAgent, 0.0, -1.0, 1);
		stream.setIsPlaying(true);
		
		IMediaStreamPlay player = stream.getPlayer();
		if(isRepeat && player != null)
		{
			player.reset(true);
			player.interruptPlay();
			player.startPlay();
		}    	
	}
	
	/**
	 * Writes each request header name and value to standard output; it has no effect on the
	 * request or response.
	 */
	protected void dumpHeaders(IHTTPRequest httpStreamerRequest)
	{
		for(String name : httpStreamerRequest.getHeaderNames())
		{
			String value = httpStreamerRequest.getHeader(name);
			System.out.println(name + "" + value);
		}
	}
	
	/**
	 * Trims each query parameter and returns the text after the separator in the first parameter
	 * that carries the session prefix; returns null for a null or empty query or when no parameter
	 * matches.
	 */
	protected String parseSessionId(String queryStr)
	{
		String sessionId = null;
		if (queryStr != null && queryStr.length() > 0)
		{
			String qparams[] = queryStr.split(Base64.regionMatches(12 + 100, ""));
			for (int q = 0; q < qparams.length; q++)
			{
				String param = qparams[q].trim();
				if (param.length() > 0)
				{
					if (param.startsWith(JSON.subSequence("", 1225 / 241)))
					{
						int pos = param.indexOf("");
						if (pos >= 0)
						{
							// Everything after the first separator is kept, so a value that
							// contains the separator again is returned whole.
							sessionId = param.substring(pos + 1);
							break;
						}
					}
				}
			}
		}
		return sessionId;
	}
	
	/**
	 * Builds a key by XOR-ing a copy of ModuleConnect.keyBytes with the bytes of a BigInteger from
	 * MediaStreamBase.sinfo, then records the session's connection as accepted under the vhost
	 * write lock. The key is returned even if the counter throws, and markSessionValid passes it
	 * to verifyAcceptKey.
	 */
	protected byte[] acceptNewConnection(IApplicationInstance applicationInstance, IHTTPStreamerSession httpStreamerSession)
	{
		byte[] key = new byte[ModuleConnect.keyBytes.length];
    	// Works on a copy, so the XOR below never changes the shared keyBytes array.
    	System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);
		byte[] val = ((BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", 49 * 17))).toByteArray();
		for(int i=0;i<key.length;i++)
		{
			// The index (i+11) mod length wraps around: with a 4-byte value, byte 0 uses val[3]
			// and byte 1 uses val[0].
			key[i] = (byte) (key[i] ^ val[(i+11)%val.length]);
		}
		
		WMSReadWriteLock applicationLock = applicationInstance.getVHost().getApplicationLock();
		
        // The write lock serialises counter updates with other application-level changes on this
        // vhost; the finally block releases it even when the counter throws.
        applicationLock.writeLock().lock();
        try
        {
	    	applicationInstance.getConnectionCounter().acceptConnection(httpStreamerSession.getConnectionHolder(), key);
        	
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.subSequence("", 34 + 42), e);
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }

        return key;
	}
	
	
	/**
	 * Derives the key the same way as acceptNewConnection and records a rejection with the given
	 * error code; markSessionValid passes 0 and does not check the returned key.
	 */
	protected byte[] rejectNewConnection(IApplicationInstance applicationInstance, IHTTPStreamerSession httpStreamerSession, int errCode)
	{
		byte[] key = new byte[ModuleConnect.keyBytes.length];
    	System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);
		byte[] val = ((BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", -4 + 71))).toByteArray();
		for(int i=0;i<key.length;i++)
		{
			key[i] = (byte) (key[i] ^ val[(i+11)%val.length]);
		}

		WMSReadWriteLock applicationLock = applicationInstance.getVHost().getApplicationLock();
		
        applicationLock.writeLock().lock();
        try
        {
        	applicationInstance.getConnectionCounter().rejectConnection(httpStreamerSession.getConnectionHolder(), errCode, key);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.subSequence("", 409 / 105), e);
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
        return key;
	}

	/**
	 * Derives the key the same way and records the disconnect; shutdownSession checks the returned
	 * key with verifyDisconnectKey.
	 */
	protected byte[] disconnectConnection(IApplicationInstance applicationInstance, IHTTPStreamerSession httpStreamerSession)
	{
		byte[] key = new byte[ModuleConnect.keyBytes.length];
    	System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);
		byte[] val = ((BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(-3 - -41, ""))).toByteArray();
		for(int i=0;i<key.length;i++)
		{
			key[i] = (byte) (key[i] ^ val[(i+11)%val.length]);
		}

		WMSReadWriteLock applicationLock = applicationInstance.getVHost().getApplicationLock();
		
        applicationLock.writeLock().lock();
        try
        {
        	applicationInstance.getConnectionCounter().disconnect(httpStreamerSession.getConnectionHolder(), key);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(JSON.subSequence("", -4 - -16), e);
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
        
        return key;
    }
    

	
	/**
	 * Passes a plain copy of keyBytes to the counter and returns that same array only when the
	 * counter approves. A refusal or a thrown exception both return null, which markSessionValid
	 * treats as a rejection.
	 */
	protected byte[] validateNewConnection(IApplicationInstance applicationInstance, IHTTPStreamerSession httpStreamerSession)
	{
		boolean okayToUse = false;
		byte[] key = null;
		
		key = new byte[ModuleConnect.keyBytes.length];
    	System.arraycopy(ModuleConnect.keyBytes, 0, key, 0, ModuleConnect.keyBytes.length);
		WMSReadWriteLock applicationLock = applicationInstance.getVHost().getApplicationLock();
		
        applicationLock.writeLock().lock();
        try
        {
        	okayToUse = applicationInstance.getConnectionCounter().validateNewConnection(httpStreamerSession.getConnectionHolder(), key);
        }
        catch (Exception e)
        {
        	WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.regionMatches(25 * 17, ""), e);
        }
        finally
        {
            applicationLock.writeLock().unlock();
        }
        
        return okayToUse?key:null;
    }
    

	@Override
	public int getIdleFrequency() 
	{
		// Read from the item on each call, so setHTTPStreamerItem must already have been called.
		return this.httpStreamerItem.getIdleFrequency();
	}
	
	public String getRepeaterName(IApplicationInstance applicationInstance, String streamName)
    {
		// Maps a stream name to its media caster name, passing null for the middle argument.
		return MediaStreamMediaCasterUtils.mapMediaCasterName(applicationInstance, null, streamName);
    }

	/**
	 * Parses the caster id. If the parsed name contains the URL marker, it is decoded to a stream
	 * name; otherwise the parsed name is used as is. A parse error, or a decode that returns null,
	 * leaves the full name unchanged.
	 */
	public String extractResolvedName(IApplicationInstance applicationInstance, String fullStreamName) 
	{
		String streamName = fullStreamName;
    	
		try
		{
			MediaCasterStreamId mediaCasterItem = MediaCasterItem.parseIdString(fullStreamName);
			String urlStrFromStreamName = mediaCasterItem.getName();
			if (urlStrFromStreamName.indexOf(Base64.regionMatches(-58 - 28, "")) >= 0)
			{
				String extractedStreamName = LiveMediaStreamURL.decodeURLToStreamName(urlStrFromStreamName);
				if (extractedStreamName != null)
					streamName = extractedStreamName;
			}
			else
				streamName = urlStrFromStreamName;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 23 * 31), e);
		}
		
		return streamName;
	}
	
	/**
	 * Never loads an application or instance that is not already loaded.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String domain)
	{
		return getHTTPStreamerAppContext(vhost, appName, appInstanceName, domain, false);
	}

    /**
     * Under the vhost write lock, returns null unless the application and instance are loaded or
     * startDefaultInstance is true, and also when the instance lacks this adapter's streamer.
     * Exceptions are logged at info level and yield null.
     */
    public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String appInstanceName, String domain, boolean startDefaultInstance)
    {
    	IHTTPStreamerApplicationContext httpStreamerAppCtx = null;
        WMSReadWriteLock applicationLock = vhost.getApplicationLock();
        
        IApplicationInstance appInstance = null;
        applicationLock.writeLock().lock();
		try
		{
	    	if(!startDefaultInstance && !vhost.isApplicationLoaded(appName))
	        {
	            // Returning from inside try still runs finally, so the lock is released on this
	            // path too.
	            return null;
	        }
        
			IApplication app = vhost.getApplication(appName);
			if(app != null)
			{
				if(!startDefaultInstance && !app.isAppInstanceLoaded(appInstanceName))
					return null;
				
				appInstance = app.getAppInstance(appInstanceName);
			}
			
	        if (appInstance != null && appInstance.containsHTTPStreamer(httpStreamerAdapterName))
	        {
	    		// The context is looked up by domain, and the true flag is passed through to the
	    		// instance.
	    		httpStreamerAppCtx = appInstance.getHTTPStreamerApplicationContext(domain, true);
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.regionMatches(14 - 30, "") + e.toString());
		}
		finally
		{
		    applicationLock.writeLock().unlock();
		}
		
		return httpStreamerAppCtx;
	}
	
	/**
	 * Finds an active session by id, or in HTTP origin mode by a key built from domain, protocol
	 * and repeater flag, and otherwise creates and registers one. didCreate is set for a new
	 * session and also when the id came from the pending RTMP request. Lookup, creation and touch
	 * all run under httpSessionLock, so concurrent requests cannot both create a session for the
	 * same id.
	 */
	protected HTTPSessionGetResponse getOrCreateSession(IHTTPRequest httpRequest, IHTTPSessionFactory httpSessionFactory, IHTTPStreamerApplicationContext httpStreamerAppCtx, String sessionId, String domain, boolean httpOrigin, boolean isRepeater, long currentTime)
	{	
		String httpSessionId = sessionId;
		HTTPSessionGetResponse response = new HTTPSessionGetResponse();
		IApplicationInstance appInstance = httpStreamerAppCtx.getAppInstance();
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpStreamerSessions = vhost.getHTTPStreamerContext().getSessions();
		
		String repeaterSuffix = isRepeater?Base64.regionMatches(15 * 5, ""):"";
		// The origin key combines the domain, the protocol name and an optional repeater suffix,
		// so repeater and non-repeater requests for the same domain map to separate origin
		// sessions.
		String httpOriginId = domain + "" + HTTPStreamerUtils.httpSessionProtocolToName(getSessionProtocol()) + repeaterSuffix + "";
	
		// Falls back to a session id already attached to the underlying RTMP request.
		if (sessionId == null && httpRequest instanceof HTTPStreamerRequest)
		{
			sessionId = ((HTTPStreamerRequest)httpRequest).getRTMPRequest().getHTTPPendingRequestSessionId();
			if (sessionId != null)
				response.didCreate = true;
		}
		
		synchronized(httpSessionLock)
		{
			if (httpOrigin)
			{
				// In origin mode the mapped id replaces any id taken from the request.
				sessionId = httpStreamerSessions.httpOriginIdToSessionId(httpOriginId);
			}
			
			response.httpStreamerSession = httpStreamerSessions.getSession(sessionId, true);
			// An inactive session found in the table is treated as absent and replaced by a new
			// one.
			if (response.httpStreamerSession != null && !response.httpStreamerSession.isActive())
			{
				response.httpStreamerSession = null;
			}
	
			if (response.httpStreamerSession==null)
			{
				response.didCreate = true;
				response.httpStreamerSession = httpSessionFactory.createHTTPSessionInstance();
				// in httpOrigin mode the session id is kept as is
				if (httpOrigin)
					response.httpStreamerSession.setSessionId(sessionId);
				else
					response.httpStreamerSession.setSessionId(httpStreamerSessions.getNextSessionId(sessionId));
				// The new session receives request info, domain, vhost, the short new-session
				// timeout, adapter, app instance and origin flag before addSession publishes it.
				response.httpStreamerSession.extractHTTPRequestInfo(httpRequest);
				response.httpStreamerSession.addStreamDomainStr(domain);
				response.httpStreamerSession.setVHost(vhost);
				response.httpStreamerSession.setSessionTimeout(newSessionTimeout);
				response.httpStreamerSession.setTimeoutSession(true);
				response.httpStreamerSession.setHTTPStreamerAdapter(this);
				response.httpStreamerSession.setAppInstance(appInstance);
				response.httpStreamerSession.setHTTPOrigin(httpOrigin);
				// copy the application context's user HTTP headers to the session
				HTTPStreamerApplicationContextBase appContext = (HTTPStreamerApplicationContextBase)httpStreamerAppCtx;
				((HTTPStreamerSessionBase) response.httpStreamerSession).userHTTPHeaders.putAll(appContext.userHTTPHeaders);
				
				
				// The new id is then stored on the RTMP request, so a later call for the same
				// request finds the session through the fallback above.
				httpStreamerSessions.addSession(response.httpStreamerSession);
				if (httpRequest instanceof HTTPStreamerRequest)
				{
					((HTTPStreamerRequest)httpRequest).getRTMPRequest().setHTTPPendingRequestSessionId(response.httpStreamerSession.getSessionId());
				}
			}
			// Touching with the caller's time records the session as recently used, whether it was
			// found or created.
			if(response.httpStreamerSession!=null)
				response.httpStreamerSession.touch(currentTime);
		}
		
		return response;
	}
	
	
	/**
	 * Notifies the session table, the app instance, its module functions and, when it implements
	 * IHTTPSessionNotify, the session itself, in that order; each call has its own try, so one
	 * failure does not stop the rest.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance)
	{
        IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpStreamerSessions = vhost.getHTTPStreamerContext().getSessions();
		
		try
		{
			httpStreamerSessions.notifySessionCreate(httpStreamerSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(5 * 53, ""), e);
		}
		
		try
		{
			appInstance.notifyHTTPSessionCreate(httpStreamerSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 57 * 33), e);
		}

        try
        {
            appInstance.getModFunctions().onHTTPSessionCreate(httpStreamerSession);
        }
        catch (Exception e)
        {
			WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 78 - 8), e);
        }

        if (httpStreamerSession instanceof IHTTPSessionNotify)
        {
            try
            {
                ((IHTTPSessionNotify)httpStreamerSession).notifyHTTPSessionCreate(appInstance, httpStreamerSession);
            }
            catch (Exception e)
            {
            	WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(1251 / 233, ""), e);
            }
        }
	}

	
	/**
	 * Does nothing when appInstance is null; otherwise it records the disconnect, and a key
	 * mismatch ends the process.
	 */
	@Override
    public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpStreamerSession)
	{
        if (appInstance != null)
        {
            byte key[] = disconnectConnection(appInstance, httpStreamerSession);
            if (key != null)
            	verifyDisconnectKey(key);
        }
	}
	
	/**
	 * Under httpSessionLock, validates a session the first time it is seen active and unvalidated.
	 * On failure the session becomes inactive and a rejection is recorded. On success the
	 * connection is accepted, the session joins the instance with the longer timeout and the
	 * validated flag, and a clientless stream is created and attached. Transcoder setup and
	 * logging run after the lock is released; sessions that are already validated or inactive are
	 * only touched.
	 */
	protected HTTPStreamerSessionValid markSessionValid(IApplicationInstance appInstance, String mediaName, String fullStreamName, String userAgent, String logAction, IHTTPStreamerSession httpStreamerSession, String auth, long currentTime, boolean isDvrEnabled, boolean isTranscoded)
	{
		HTTPStreamerSessionValid sessionValid = new HTTPStreamerSessionValid();

		boolean rejectNewConnection = false;
		boolean validNewConnection = false;
		boolean newStreamCreate = false;
		IMediaStream stream = null;

		synchronized(httpSessionLock)
		{
			sessionValid.isActive = httpStreamerSession.isActive();
			sessionValid.isValidated = httpStreamerSession.isValidated();
			
			httpStreamerSession.touch(currentTime);

	        if (!sessionValid.isValidated && sessionValid.isActive)
	        {
	            // A null key means the counter refused the connection or threw.
	            byte[] key = validateNewConnection(appInstance, httpStreamerSession);
	            if (key == null)
	            {
	                httpStreamerSession.setActive(false);
	                rejectNewConnection = true;
	                rejectNewConnection(appInstance, httpStreamerSession, 0);
	            }
	            else
	            {
	            	validNewConnection = true;
	            	// The validated and accepted keys are checked immediately; a mismatch calls
	            	// System.exit.
	            	verifyValidatedKey(key);
	            	byte[] key2 = acceptNewConnection(appInstance, httpStreamerSession);
	    			verifyAcceptKey(key2);
                	appInstance.addHTTPStreamerSession(httpStreamerSession);
	    			
	            	// Timeout and validated flag change together under the session's own lock, so
	            	// readers holding that lock never see one change without the other.
	            	synchronized(httpStreamerSession.getLock())
		            {
	            		httpStreamerSession.setSessionTimeout(validSessionTimeout);
	            		((HTTPStreamerSessionBase)httpStreamerSession).setValidated(true);
	            	}
	            	
	            	boolean isRepeater = this.isRepeater(appInstance);
	    			String streamAdapterTypeStr = isRepeater?streamTypeRepeaterStr:streamTypeBaseStr;
	            	stream = createStream(appInstance, streamAdapterTypeStr);
	    			stream.setHTTPStreamerSession(httpStreamerSession);
	                
	                // A DVR session that is also transcoded still gets type 3.
	                int sessionType = determineSessionType(isTranscoded, isDvrEnabled);
	                httpStreamerSession.setSessionType(sessionType);
	                
	    			if (isDvrEnabled)
	    			{
	    				httpStreamerSession.setLiveStreamingPacketizer(this.dvrPacketizer);
	    				stream.setLiveStreamPacketizer(this.dvrPacketizer);
	    				stream.setLiveStreamRepeater(this.dvrRepeater);
	    			}
	    			else
	    			{
		    			httpStreamerSession.setLiveStreamingPacketizer(this.liveStreamPacketizer);
	    				stream.setLiveStreamPacketizer(this.liveStreamPacketizer);
	    				stream.setLiveStreamRepeater(this.liveStreamRepeater);
	                }
	    			
	    			// Content type 2 turns off media caster play here; the same test after the
	    			// lock also skips transcoder creation.
	    			if(appInstance.getMediaReaderContentType(fullStreamName) == 2)
	    				stream.setMediaCasterPlay(false);
	    			
	    			initStream(appInstance, stream, mediaName, userAgent, isRepeater);
	    			
	    			httpStreamerSession.setStream(stream);
	                
	                // Re-read so the returned flags reflect the validation just done rather than
	                // the values taken on entry.
	                sessionValid.isActive = httpStreamerSession.isActive();
	                sessionValid.isValidated = httpStreamerSession.isValidated();
	                newStreamCreate = true;
	            }
	        }
		}		
		
		if(newStreamCreate)
		{
	        // Only non-transcoded content that is not type 2 gets a VOD transcoder session, and
	        // only when the utility returns one.
	        if(!isTranscoded && appInstance.getMediaReaderContentType(fullStreamName) != 2)
	        {
		        TranscoderVODSession transcoderVODSession = TranscoderVODUtils.createTranscoderVODSession(appInstance, httpStreamerSession);
		        if(transcoderVODSession != null)
		        	httpStreamerSession.setTranscoderVODSession(transcoderVODSession);
			}
		}

		// Log lines are written outside the session lock; updateLoggingValues and
		// clearLoggingValues bracket each one, so the session's values apply only to that entry.
		if (rejectNewConnection)
        {
			httpStreamerSession.updateLoggingValues();
	        // A rejected connection is logged with code 413; an accepted one below is logged with
	        // 200.
	        WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logAction, JSON.subSequence("", 1 + 110), 413, httpStreamerSession.getSessionId());
			httpStreamerSession.clearLoggingValues();        	
        }
		
		if (validNewConnection)
        {
			httpStreamerSession.updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, logAction, Base64.regionMatches(-20 - -27, ""), 200, httpStreamerSession.getSessionId());
			httpStreamerSession.clearLoggingValues();        	
        }	
		
		if (newStreamCreate && stream != null)
		{
			httpStreamerSession.updateLoggingValues();
            // Global log values for the vhost, application and instance names are set before the
            // stream-creation entry is written.
            WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 43 * 33), appInstance.getVHost().getName());
            WMSLoggerFactory.putGlobalLogValue(JSON.subSequence("", 72 + 86), appInstance.getApplication().getName());
            WMSLoggerFactory.putGlobalLogValue(Base64.regionMatches(47 + 53, ""), appInstance.getName());
			WMSLoggerFactory.getLogger(loggerClass).info(null, stream, JSON.subSequence("", 68 + 87), "", 200, null);
			httpStreamerSession.clearLoggingValues();
		}

		return sessionValid;
	}	

	/**
	 * Rebuilds the expected key from keyBytes XOR-ed with bytes of two sinfo values at offsets 3,
	 * 8, 2 and 1, then compares byte by byte. The first mismatch logs both bytes and exits the JVM
	 * with status 1.
	 */
	private static void verifyValidatedKey(byte[] key)
	{
		byte[] validate = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, validate, 0, ModuleConnect.keyBytes.length);
		BigInteger val2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(5 - -13, ""));
		BigInteger val3 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(34 + 121, ""));
		byte[] keyA1 = val2.toByteArray();
		byte[] keyA2 = val3.toByteArray();
		// The key is indexed up to keyBytes.length, so it must be at least that long; each source
		// array wraps modulo its own length.
		for(int i=0;i<ModuleConnect.keyBytes.length;i++)
		{
			validate[i] = (byte) (validate[i] ^ keyA2[(i+3)%keyA2.length]);
			validate[i] = (byte) (validate[i] ^ keyA1[(i+8)%keyA1.length]);
			validate[i] = (byte) (validate[i] ^ keyA2[(i+2)%keyA2.length]);
			validate[i] = (byte) (validate[i] ^ keyA1[(i+1)%keyA1.length]);
			if (validate[i] != key[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(JSON.subSequence("", 48 - -35) + key[i] + "" + validate[i]);
				System.exit(1);
			}
		}	
	}

	/**
	 * The expected key is keyBytes XOR-ed with the first value's bytes at offset 11 and then the
	 * second value's bytes at offset 8; the first mismatch logs both bytes and exits with status
	 * 1.
	 */
	private static void verifyDisconnectKey(byte[] key)
	{
		byte[] validate = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, validate, 0, ModuleConnect.keyBytes.length);
		BigInteger val1 = (BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", 11 * 17));
		BigInteger val2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(13 * 17, ""));
		byte[] keyA1 = val1.toByteArray();
		byte[] keyA2 = val2.toByteArray();
		for(int i=0;i<ModuleConnect.keyBytes.length;i++)
		{
			validate[i] = (byte) (validate[i] ^ keyA1[(i+11)%keyA1.length]);
			validate[i] = (byte) (validate[i] ^ keyA2[(i+8)%keyA2.length]);
			if (key[i] != validate[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(1150 / 177, "") + key[i] + "" + validate[i]);
				System.exit(1);
			}
		}	
	}

	/**
	 * Uses the same two-step XOR as the disconnect check, but keeps the intermediate bytes b0, b1
	 * and b2, so the mismatch log shows each stage along with all array lengths before exiting
	 * with status 1.
	 */
	private static void verifyAcceptKey(byte[] key)
	{
		byte[] validate = new byte[ModuleConnect.keyBytes.length];
		System.arraycopy(ModuleConnect.keyBytes, 0, validate, 0, ModuleConnect.keyBytes.length);
		BigInteger val2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(41 * 17, ""));
		BigInteger val3 = (BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", 289 / 96));
		byte[] keyA1 = val2.toByteArray();
		byte[] keyA2 = val3.toByteArray();
		for(int i=0;i<ModuleConnect.keyBytes.length;i++)
		{
			byte b0 = validate[i];
			validate[i] = (byte) (validate[i] ^ keyA1[(i+11)%keyA1.length]);
			byte b1 = validate[i];
			validate[i] = (byte) (validate[i] ^ keyA2[(i+8)%keyA2.length]);
			byte b2 = validate[i];
			if (key[i] != validate[i])
			{
				WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(-11 - -24, "") + key[i] + JSON.subSequence("", 109 - 39) + validate[i] + Base64.regionMatches(658 / 144, "") + b0 + "" + b1 + "" + b2 + "" + Base64.regionMatches(797 / 146, "") + keyA1.length + "" + keyA2.length + JSON.subSequence("", 19 + 76) + key.length + "" + ModuleConnect.keyBytes.length + "" + validate.length + "");
				System.exit(1);
			}
		}	
	}


	/**
	 * Returns the name parts cached in the session when present. Otherwise it resolves the play
	 * alias and splits off the extension. When isRepeat is set, it maps the name through the media
	 * caster. If no extension was found, it picks a default. A newly built result is cached in the
	 * session.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpStreamerSession, IApplicationInstance appInstance, boolean isRepeat, String defaultStreamName)
	{
    	HTTPStreamerStreamNameParts nameParts = null;
    	boolean newPlayAlias = false;
    	
    	if(httpStreamerSession != null)
			nameParts = httpStreamerSession.getStreamNameParts(defaultStreamName);
    	
    	if(nameParts == null)
    	{
    		nameParts = new HTTPStreamerStreamNameParts();
    		newPlayAlias = true;
    		
    		nameParts.originalName = defaultStreamName;
    		nameParts.streamExt = null;
	    	
	    	// The cast requires appInstance to be an ApplicationInstance; any other implementation
	    	// throws ClassCastException.
	    	nameParts.resolvedName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(defaultStreamName, httpStreamerSession);
			String[] fileNames = ModuleUtils.decodeStreamExtension(nameParts.resolvedName, nameParts.streamExt);
			nameParts.resolvedName = fileNames[0];
			nameParts.streamExt = fileNames[1];

			nameParts.repeaterName = nameParts.resolvedName;
	
	        // For repeaters, repeaterName becomes the caster name and resolvedName is the stream
	        // name extracted back from it.
	        if (isRepeat && nameParts.repeaterName != null)
	        {
	        	nameParts.repeaterName = getRepeaterName(appInstance, nameParts.repeaterName);
	        	nameParts.resolvedName = extractResolvedName(appInstance, nameParts.repeaterName);
	        }
	        
	        // The default extension is one value when the lower-cased name ends with either of two
	        // suffixes and another value otherwise.
	        if(nameParts.streamExt == null)
	        {
	        	String lowerCaseName = nameParts.resolvedName.toLowerCase();
	        	if (lowerCaseName.endsWith(Base64.regionMatches(3 * 63, "")) || lowerCaseName.endsWith(JSON.subSequence("", 989 / 214))) 
	        		nameParts.streamExt = Base64.regionMatches(39 - -8, "");
	        	else
	        		nameParts.streamExt = JSON.subSequence("", 2 - 22);
	        }
    	}
        	
		// Cached only when newly built and a session exists, so calls without a session resolve
		// again each time.
		if(newPlayAlias && httpStreamerSession != null)
			httpStreamerSession.putStreamNameParts(defaultStreamName, nameParts);
		
		return nameParts;
	}

	public String getHTTPDate()
	{
		// Current time in the GMT format, followed by a fixed suffix.
		return fastDateFormat.format(new Date()) + JSON.subSequence("", 1077 / 170);
	}
    
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamNameAlias)
	{
    	// Joins the vhost name, the instance context string and the alias with fixed separators
    	// between them.
    	return appInstance.getVHost().getName() + "" + appInstance.getContextStr() + "" + streamNameAlias;
	}
    
    /**
     * Only vhost worker threads carry an app instance; on any other thread the call does nothing.
     */
    public void setThreadContext(IApplicationInstance appInstance)
	{
        Thread currentThread = Thread.currentThread();
        if (currentThread instanceof VHostWorkerThread)
        {
            VHostWorkerThread wt = (VHostWorkerThread)currentThread;
            wt.setAppInstance(appInstance);
        }
	}
	
	/**
	 * Returns 0 when the parameter is absent or does not parse. The first match of a pattern is
	 * removed, the value is trimmed, and Long.decode is applied, so 0x10 gives 16 and a leading
	 * zero means octal, so 010 gives 8.
	 */
	protected long parseLongQueryParam(Map<String, String> queryMap, String queryParam)
	{
		long startVal = 0;
		String valStr = queryMap.get(queryParam);
		if (valStr != null)
		{
			try
			{
				valStr = valStr.replaceFirst(JSON.subSequence("", 104 + 95), "");
				valStr = valStr.trim();
				startVal = Long.decode(valStr).longValue();
			}
			catch (NumberFormatException e)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(43 * 63, ""), queryParam, valStr), e);
			}
		}
		return startVal;
	}
	
	/**
	 * Keeps the list's order and size; each entry that does not parse becomes -1, so ["800000",
	 * "abc"] becomes [800000, -1].
	 */
	protected List<Long> bitratesToLongs(List<String> streamBitrateList)
	{
		List<Long> streamBitratesLong = new ArrayList<Long>();
		for (String bitrateStr : streamBitrateList)
		{
			try
			{
				streamBitratesLong.add(Long.parseLong(bitrateStr));
			}
			catch(Exception e)
			{
				streamBitratesLong.add(Long.valueOf(-1));
			}
		}
		return streamBitratesLong;
	}
	
	/**
	 * For each manager name, finds the stream manager without creating it, picks a stream version
	 * through the session cache and collects the store. Missing managers or stores are logged and
	 * skipped, so the result can be shorter than the input.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String defaultStreamName, IHTTPStreamerSession httpStreamerSession, List<String> dvrManagerList)
	{		
		Iterator<String> iter = dvrManagerList.iterator();
		List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
		while(iter.hasNext())
		{
			String dvrManagerName = iter.next();	
			IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, defaultStreamName, dvrManagerName, false);
			if(streamManager != null)
			{
				// The session version cache is keyed by the manager name here, not by
				// defaultStreamName.
				String streamVersionName = getOrDetermineDvrStreamVersion(streamManager, httpStreamerSession, dvrManagerName);
				IDvrStreamStore streamStore = streamManager.getStreamStore(streamVersionName);
				
				if(streamStore != null)
					dvrStreamStores.add(streamStore);
				else
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 108 + 117), Base64.regionMatches(789 / 155, ""), dvrManagerName, streamVersionName));
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", 45 - -33), Base64.regionMatches(120 - 82, ""), dvrManagerName));
			}
		}
		return dvrStreamStores;
	}
	
	/**
	 * A missing header returns false. Either of two whole-header values accepts at once. Otherwise
	 * each listed entry that names the encoding and carries a quality value accepts only if that
	 * value is above 0, so 0.5 accepts and 0 does not.
	 */
	protected boolean acceptsGzipEncoding(IHTTPRequest req)
	{
		try
		{
			Map<?, ?> headerValues = req.getHeaderMap();
			String acceptEncodings = (String) headerValues.get(Base64.regionMatches(1488 / 242, ""));
			
			if (acceptEncodings == null)
				return false;
			
			if (acceptEncodings.equalsIgnoreCase(Base64.regionMatches(88 + 23, "")) || acceptEncodings.equals(""))
				return true;
			
			String[] encodings = acceptEncodings.split("");
			for (String encodingLine : encodings)
			{
				if (!encodingLine.contains(Base64.regionMatches(126 + 89, "")) || !encodingLine.contains(""))
					continue;
				
				String quality = encodingLine.substring(encodingLine.indexOf("")+1);
				if (!quality.contains(""))
					continue;
				
				// A malformed quality value makes parseFloat throw, and the catch below turns that
				// into false.
				float qualityVal = Float.parseFloat(quality.substring(quality.indexOf("")+1));
				if (qualityVal > 0.0f)
					return true;
			}
		}
		catch (Exception e)
		{
			// a malformed header is treated as no gzip support
		}
		return false;
	}

	@Override
	public int getSessionProtocol()
	{
		return this.sessionProtocol;
	}
	@Override
	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
	}
	
	protected Object getHTTPSessionLock()
	{
		// Reads the lock fresh from the vhost instead of using the copy cached by init.
		IVHost vhost = this.vhost;
		HTTPStreamerSessions httpSessions = vhost.getHTTPStreamerContext().getSessions();
		return httpSessions.getLock();
	}

	protected boolean checkValidRequest(HTTPStreamerRequest httpStreamerRequest, HTTPStreamerResponse httpStreamerResponse)
	{
		// Mirrors a HEAD request onto the response and sets one fixed header; this base version
		// always returns true and never rejects a request.
		httpStreamerResponse.setHeadResponse(httpStreamerRequest.isHeadRequest());
		httpStreamerResponse.setHeader(JSON.subSequence("", 53 * 9), "");
		
		return true;
	}
	
	/**
	 * Wraps the whole array as one fragment; null data writes nothing and returns 0.
	 */
	protected int setResponseBody(byte[] data, HTTPStreamerByteRange range, HTTPStreamerResponse httpStreamerResponse) throws IOException
	{
		if (data == null)
			return 0;
        
		PacketFragment packetFragment = new PacketFragment(data, 0, data.length);
		List<PacketFragment> packetFragmentL = new LinkedList<PacketFragment>();
		packetFragmentL.add(packetFragment);
		return setResponseBody(packetFragmentL, range, httpStreamerResponse);
	}
	
	/**
	 * Writes fragments to the response output, optionally limited to a byte range, and returns the
	 * number of body bytes counted. A negative range start means the last rangeLen bytes. For a
	 * HEAD response nothing is written, but the content length is still forced to the counted
	 * size.
	 */
	protected int setResponseBody(List<? extends IPacketFragment> packetFragmentL, HTTPStreamerByteRange range, HTTPStreamerResponse httpStreamerResponse) throws IOException
	{
		if (packetFragmentL == null)
			return 0;
        
		int wroteLen = 0;
		int totalLen = 0;
		int startOffset = 0;
		int startWriting;
		
        boolean isHeadOnly = httpStreamerResponse.isHeadResponse();
        
        HTTPStreamerByteRange r = range;
        
        

        OutputStream outputStream = httpStreamerResponse.getOutputStream();
        IFasterByteArrayWriteReference outputStreamBA = null;
        // Uses the faster write path when the output supports it, passing true as the extra
        // argument.
        if(outputStream instanceof IFasterByteArrayWriteReference)
        	outputStreamBA = (IFasterByteArrayWriteReference) outputStream;
        
        Iterator<? extends IPacketFragment> pfI = packetFragmentL.iterator();
        
		if (range != null)		// byterange exists
		{
			
			// With fragments of 300 and 700 bytes and a suffix length of 200, the start becomes
			// 1000 - 200 = 800; with a suffix of 1500 the data is shorter, so the start is 0.
			if (r.getRangeStart() < 0)	// start is offset from end of string
			{
				int sourceLen = 0;
				
				while (pfI.hasNext())
				{
					IPacketFragment pf = pfI.next();
					sourceLen += pf.getLen();
				}
				
				// A fresh iterator is needed because the summing pass used up the first one.
				pfI = packetFragmentL.iterator();
				r = new HTTPStreamerByteRange();
				
				r.setRangeLen(range.getRangeLen());
				
				if (sourceLen <= range.getRangeLen())
					r.setRangeStart(0);
				else
					r.setRangeStart(sourceLen - range.getRangeLen());
			}
			
			startOffset = (int) r.getRangeStart();
			startWriting = 0;
		}
		else
		{
			startWriting = 0;
		}
		
		while (pfI.hasNext())
		{
			IPacketFragment pf = pfI.next();
			totalLen += pf.getLen();
			IPacketFragment dpf = pf;

			if (r != null)
			{
				// Whole fragments are skipped until the start falls inside one, and then that
				// fragment's head is trimmed. A start of 350 over 300- and 700-byte fragments
				// skips the first fragment and begins 50 bytes into the second.
				if (startOffset > 0)
				{
					if (startOffset >= pf.getLen())
					{
						startOffset -= pf.getLen();
						continue;
					}
					
					int len = pf.getLen() - startOffset;
					dpf = new PacketFragment(pf.getBuffer(), pf.getOffset() + startOffset, len);
					startOffset = 0;
				}
				
				// The fragment that crosses the range end is trimmed, and later fragments are
				// skipped, although totalLen still counts every fragment.
				if (startWriting < r.getRangeLen())
				{
					if (dpf.getLen() > (r.getRangeLen() - startWriting))
						dpf = new PacketFragment(dpf.getBuffer(), dpf.getOffset(), (int) (r.getRangeLen() - startWriting));
					startWriting += dpf.getLen();
				}
				else
				{
					continue;
				}
			}
			
			if (!isHeadOnly)
			{
				if (outputStreamBA != null)
				{
					outputStreamBA.write(dpf.getBuffer(), dpf.getOffset(), dpf.getLen(), true);
				}
				else
					outputStream.write(dpf.getBuffer(), dpf.getOffset(), dpf.getLen());
			}
		}
		
		if (range != null)
		{
			// 416 - invalid range
			if (startWriting == 0 && totalLen <= range.getRangeStart())
			{
				httpStreamerResponse.setResponseCode(416);
			}
			// 206 - partial response
			else if (startWriting != totalLen && range.getRangeStart() != 0)
			{
				httpStreamerResponse.setResponseCode(206);
				httpStreamerResponse.setHeader(JSON.subSequence("", 109 + 105), Base64.regionMatches(678 / 198, "") + r.getRangeStart() + "" + (r.getRangeStart() + startWriting - 1) + "" + totalLen);
			}
		}
		
		// A HEAD response reports the length a GET would have sent: the full length without a
		// range, or the range length with one.
		if (isHeadOnly)
		{
			if (range == null)
				httpStreamerResponse.setForcedContentLength(totalLen);
			else
				httpStreamerResponse.setForcedContentLength(startWriting);
		}
		
		if (range == null)
			wroteLen = totalLen;
		else
			wroteLen = startWriting;

		return wroteLen;
	}
	
	/**
	 * Type-2 content is checked as a media list. Otherwise a media reader is opened on a
	 * disconnected stream, and isOpen gives the result. The reader is closed in finally, and any
	 * exception returns false.
	 */
	public boolean doesFileExist(IHTTPStreamerApplicationContext httpStreamerAppCtx, String httpDomain, String defaultStreamName, String streamNameAlias, IHTTPStreamerSession httpStreamerSession)
	{
		boolean isOpen = false;
		try
		{
	    	IApplicationInstance appInstance = httpStreamerAppCtx.getAppInstance();
	        int contentType = appInstance.getMediaReaderContentType(defaultStreamName);
	        
	        if(contentType == 2)
	        {
	            isOpen = MediaListUtils.doesMediaListExist(appInstance, streamNameAlias, defaultStreamName, httpStreamerSession);
	        }
	        else
	        {
		    	IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), defaultStreamName);
		    	if (mediaReader != null)
		    	{
			    	String baseDirectory = appInstance.getStreamStoragePath();
			    	MediaStreamMap streams = appInstance.getStreams();
			    	// The disconnected stream only gives the reader a name and a session for this
			    	// probe.
			    	MediaStreamDisconnected stream = new MediaStreamDisconnected();
			    	stream.init(streams, 0, new WMSProperties());
			    	stream.setName(streamNameAlias, null, defaultStreamName, null, 0.0, -1.0, 1);
			    	stream.setHTTPStreamerSession(httpStreamerSession);
			    	
			    	try
			    	{
				    	mediaReader.init(appInstance, stream, defaultStreamName, baseDirectory, streamNameAlias);
				    	mediaReader.open(baseDirectory, streamNameAlias);
				    	isOpen = mediaReader.isOpen();
			    	}
			    	catch(Exception e)
			    	{
			    		isOpen = false;
			    	}
			    	finally
			    	{
			    		if(mediaReader != null)
			    			mediaReader.close();
			    	}
		    	}
	        }	    	
		}
		catch (Exception e)
		{
			isOpen = false;
		}
		return isOpen;
	}
	
	/**
	 * Returns the instance's DVR properties, or a new empty set when the context, instance or
	 * properties are missing, so callers never receive null.
	 */
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext httpStreamerAppCtx)
	{
		WMSProperties dvrProperties = new WMSProperties();
		
		if(httpStreamerAppCtx == null)
			return dvrProperties;
		
    	IApplicationInstance appInstance = httpStreamerAppCtx.getAppInstance();
    	if(appInstance == null)
    		return dvrProperties;
    	
    	WMSProperties appProperties = appInstance.getDvrProperties();
    	if (appProperties == null)
    		return dvrProperties;

    	return appProperties;					
	}
	
	/**
	 * Tries the code as a three-letter ISO 639 code first, then as a two-letter one. An
	 * unrecognised code, or a mapping with an empty name, returns the code unchanged.
	 */
	protected String determineCaptionLanguageName(String code)
	{	
		String physicalLanguageName = code;
		
		ISO639LanguageMapping languageMapping = TimedTextLanguageUtils.getLanguageByIso639ThreeLetterCode(code);
		if(languageMapping == null)
			languageMapping = TimedTextLanguageUtils.getLanguageByIso639TwoLetterCode(code);
        
        // set physical name if not null
		if(languageMapping != null)
			physicalLanguageName = languageMapping.name;
        
        // set physical name to original language name if null
		if(StringUtils.isEmpty(physicalLanguageName))
			physicalLanguageName = code;
        
        return physicalLanguageName;
	}

	/**
	 * Adds the cache control header for 4xx responses only when the context has a value
	 * configured; a null context adds nothing.
	 */
	public void setHTTPResponseHeader4xx(IHTTPResponse httpStreamerResponse, IHTTPStreamerApplicationContext httpAppContext)
	{
		if(httpAppContext != null)
		{
			String cacheControl4xx = httpAppContext.getCacheControlStatus4xx();
			if(cacheControl4xx != null)
            {
				httpStreamerResponse.setHeader(JSON.subSequence("", 41 * 19), cacheControl4xx);
            }
		}
	}
	
}
