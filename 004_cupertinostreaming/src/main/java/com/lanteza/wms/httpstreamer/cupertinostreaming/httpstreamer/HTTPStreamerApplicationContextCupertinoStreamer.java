/*
 * Holds per-application streaming settings and a set of VOD action listeners. init reads each
 * setting from the application's properties, using the field's current value as the fallback, and
 * getters and setters expose the results. A few getters work out their answer from extXVersion
 * when a three-state field is still 0. add and remove lock the listener set. Each notify method
 * copies the set under that lock, then calls every listener outside it and logs any exception so
 * the rest still run. The fill-chunk notifications pick which listener interface to call from the
 * rendition's audio/video type.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extends the base context. Fields assigned in init but not declared here
 * (maxHTTPSessionsPerTCPSession, cacheControlStatus4xx, responseOnIncompleteChunk,
 * userHTTPHeaders) are inherited, so init overwrites or adds to state owned by the superclass.
 */
public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	public static final boolean DEFAULT_PACKETIZEALLSTREAMSASTS = false;
	public static final int DEFAULT_BITRATEADJUSTMENTFACTOR = 110;
	public static final int DEFAULT_MAXCALCULATEDAUDIOBITRATE = 0;
	/**
	 * Written as a product: 64 * 1000 gives 64000, the initial value of defaultAudioBitrate.
	 */
	public static final int DEFAULT_DEFAULTAUDIOBITRATE = 64 * 1000;
	public static final int DEFAULT_MAXCALCULATEDVIDEOBITRATE = 0;
	/**
	 * 250 * 1000 gives 250000, the initial value of defaultVideoBitrate.
	 */
	public static final int DEFAULT_DEFAULTVIDEOBITRATE = 250 * 1000;
	public static final boolean DEFAULT_AUTOCREATEMULTIBITRATEPLAYLIST = false;
	public static final String DEFAULT_CACHECONTROLPLAYLIST = "";
	public static final String DEFAULT_CACHECONTROLENCKEY = "";
	public static final String DEFAULT_CACHECONTROLMEDIACHUNK = "";
	public static final boolean DEFAULT_ENABLEDATAEVENTS = true;
	public static final boolean DEFAULT_CREATEKEYFRAMEONLYPLAYLIST = false;	
	public static final boolean DEFAULT_USECALCULATEDVIDEOBITRATE = true;
	public static final boolean DEFAULT_USECALCULATEDAUDIOBITRATE = true;
	public static final boolean DEFAULT_CALCULATEPLAYLISTBITRATES = true;
	public static final boolean DEFAULT_CALCULATECODECS = true;
	public static final boolean DEFAULT_CALCULATERESOLUTION = true;
	public static final boolean DEFAULT_RELATIVEPLAYLISTPLAYLISTS = true;
	public static final boolean DEFAULT_RELATIVEPLAYLISTITEMS = true;
	public static final boolean DEFAULT_FLOATINGPOINTDURATIONS = false;
	public static final int DEFAULT_CUPERTINOCODECSTRINGFORMATID = 1;

	public static final int EXTXVERSION3 = 3;
	public static final int EXTXVERSION4 = 4;
	public static final int EXTXVERSION5 = 5;
	
	/**
	 * With this default of 3 and no overriding properties, getCodecStringFormatId returns 1 and
	 * isFloatingPointDurations returns true.
	 */
	public static final int EXTXVERSIONDEFAULT = EXTXVERSION3;
	
	/**
	 * Each field below starts from its DEFAULT_ constant and keeps that value after init unless
	 * the properties supply another.
	 */
	private boolean autoCreateMultibitratePlaylist = DEFAULT_AUTOCREATEMULTIBITRATEPLAYLIST;
	private boolean createKeyFrameOnlyPlaylist = DEFAULT_CREATEKEYFRAMEONLYPLAYLIST;

	private boolean useCalculatedVideoBitrate = DEFAULT_USECALCULATEDVIDEOBITRATE;
	private boolean useCalculatedAudioBitrate = DEFAULT_USECALCULATEDAUDIOBITRATE;
	private boolean calculatePlaylistBitrates = DEFAULT_CALCULATEPLAYLISTBITRATES;
	private boolean calculateCodecs = DEFAULT_CALCULATECODECS;
	private boolean calculateResolution = DEFAULT_CALCULATERESOLUTION;
	private boolean relativePlaylistPlaylists = DEFAULT_RELATIVEPLAYLISTPLAYLISTS;
	private boolean relativePlaylistItems = DEFAULT_RELATIVEPLAYLISTITEMS;
	
	/**
	 * Read by getCodecStringFormatId and isFloatingPointDurations, so changing it alters their
	 * derived answers whenever codecStringFormatId or floatingPointDurations is still 0.
	 */
	private int extXVersion = EXTXVERSIONDEFAULT;
	private boolean enableDataEvents = DEFAULT_ENABLEDATAEVENTS;
	/**
	 * Starts as true directly, with no DEFAULT_ constant; init may replace it.
	 */
	private boolean onChunkStartResetCounter = true;
	
	private int defaultVideoBitrate = DEFAULT_DEFAULTVIDEOBITRATE;
	private int defaultAudioBitrate = DEFAULT_DEFAULTAUDIOBITRATE;
	private int maxCalculatedAudioBitrate = DEFAULT_MAXCALCULATEDAUDIOBITRATE;
	private int maxCalculatedVideoBitrate = DEFAULT_MAXCALCULATEDVIDEOBITRATE;
	private int bitrateAdjustmentFactor = DEFAULT_BITRATEADJUSTMENTFACTOR;

	/**
	 * Stays null unless init or setPlaylistHostDomain supplies a value, because init passes the
	 * current null as its fallback.
	 */
	private String playlistHostDomain = null;
	/**
	 * These initial strings come from library lookups; init replaces each one only when the
	 * properties supply a value.
	 */
	private String playlistHostProtocol = JSON.subSequence("", 40 - -52);
	private String cacheControlPlaylist = JSON.subSequence("", 520 / 146);
	private String cacheControlEncKey = Base64.regionMatches(-9 - 22, "");
	private String cacheControlMediaChunk = Base64.regionMatches(53 * 53, "");
	
	private String chunklistName = Base64.regionMatches(43 * 33, "");
	private String subtitleListName = Base64.regionMatches(-16 - 58, "");
	private String subtitleChunkListName = JSON.subSequence("", 120 - 91);
	private String subtitleGroupName = Base64.regionMatches(303 / 63, "");
	/**
	 * The closed-caption value and the three playlist-type strings start as null and keep that
	 * value unless configured.
	 */
	private String closedCaptionValue = null;
	private String dvrPlaylistType = null;
	private String livePlaylistType = null;
	private String vodPlaylistType = null;
	
	private boolean enableOnEncKey = false;
	/**
	 * Starts as true and is changed only through init or setPreciseStartValue.
	 */
	private boolean preciseStartValue = true;
	// 0 = not configured, 1 = enabled, -1 = disabled
	private int floatingPointDurations = 0;
	// 0 = not configured, derived from extXVersion
	private int codecStringFormatId = 0;
	/**
	 * Has a getter but no setter, so only init can change it after construction.
	 */
	private boolean packetizeAllStreamsAsTS = DEFAULT_PACKETIZEALLSTREAMSASTS;
	// 0 = not configured, 1 = allowed, -1 = not allowed
	private int vodPlaylistAllowCaching = 0;
	/**
	 * Starts as true and is read from the properties in init; playlistProgramId likewise starts at
	 * 1.
	 */
	private boolean setPlaylistNameToStreamName = true;
	private int playlistProgramId = 1;
	
	/**
	 * Any listener interface type may be stored here. The notify methods test with instanceof for
	 * the extended interfaces 2 and 3. Every access synchronizes on this set object. Because it is
	 * a HashSet, adding an equal listener twice keeps one entry, and the call order across
	 * listeners is not defined.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify> vodActionListeners = new HashSet<IHTTPStreamerCupertinoVODActionNotify>();
	
	/**
	 * super.init runs before any property is read. Every later read passes the field's present
	 * value as the fallback, so a missing key leaves the initial value in place. The method ends
	 * by merging extra HTTP headers and query-string removal entries into state the base class
	 * keeps.
	 */
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem config)
	{
		super.init(appInstance, config);
		
		WMSProperties props = getProperties();
		// Same pattern throughout: the key comes from a library lookup and the second argument is
		// the value to keep.
		maxHTTPSessionsPerTCPSession = props.getPropertyInt(Base64.regionMatches(25 - 14, ""), maxHTTPSessionsPerTCPSession);

		defaultVideoBitrate = props.getPropertyInt(Base64.regionMatches(19 + 39, ""), defaultVideoBitrate);
		maxCalculatedVideoBitrate = props.getPropertyInt(JSON.subSequence("", 989 / 235), maxCalculatedVideoBitrate);
		defaultAudioBitrate = props.getPropertyInt(Base64.regionMatches(6 - -63, ""), defaultAudioBitrate);
		maxCalculatedAudioBitrate = props.getPropertyInt(Base64.regionMatches(29 * 63, ""), maxCalculatedAudioBitrate);
		bitrateAdjustmentFactor = props.getPropertyInt(JSON.subSequence("", 403 / 110), bitrateAdjustmentFactor);

		autoCreateMultibitratePlaylist = props.getPropertyBoolean(JSON.subSequence("", 557 / 175), autoCreateMultibitratePlaylist);
		createKeyFrameOnlyPlaylist = props.getPropertyBoolean(JSON.subSequence("", 104 - 5), createKeyFrameOnlyPlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean(Base64.regionMatches(11 * 5, ""), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(JSON.subSequence("", 21 - 40), useCalculatedAudioBitrate);
		relativePlaylistPlaylists = props.getPropertyBoolean(JSON.subSequence("", 1027 / 165), relativePlaylistPlaylists);
		relativePlaylistItems = props.getPropertyBoolean(JSON.subSequence("", 92 - 32), relativePlaylistItems);
		setPlaylistNameToStreamName = props.getPropertyBoolean(JSON.subSequence("", 52 - 11), setPlaylistNameToStreamName);

		enableOnEncKey = props.getPropertyBoolean(Base64.regionMatches(63 + 48, ""), enableOnEncKey);

		enableDataEvents = props.getPropertyBoolean(JSON.subSequence("", -45 - -30), enableDataEvents);

		onChunkStartResetCounter = props.getPropertyBoolean(JSON.subSequence("", 47 - -15), onChunkStartResetCounter);

		calculateCodecs = props.getPropertyBoolean(JSON.subSequence("", -17 + 19), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(Base64.regionMatches(15 * 59, ""), calculateResolution);
		preciseStartValue = props.getPropertyBoolean(JSON.subSequence("", 35 - 28), preciseStartValue);

		playlistHostDomain = props.getPropertyStr(JSON.subSequence("", 903 / 183), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(JSON.subSequence("", 55 + 17), playlistHostProtocol);
		playlistProgramId = props.getPropertyInt(Base64.regionMatches(7 * 53, ""), playlistProgramId);
		
		dvrPlaylistType = props.getPropertyStr(JSON.subSequence("", 52 - 6), dvrPlaylistType);
		livePlaylistType = props.getPropertyStr(Base64.regionMatches(567 / 100, ""), livePlaylistType);
		vodPlaylistType = props.getPropertyStr(Base64.regionMatches(15 * 19, ""), vodPlaylistType);
		
		cacheControlPlaylist = props.getPropertyStr(Base64.regionMatches(-2 - -18, ""), cacheControlPlaylist);
		cacheControlEncKey = props.getPropertyStr(Base64.regionMatches(63 * 19, ""), cacheControlEncKey);
		cacheControlMediaChunk = props.getPropertyStr(JSON.subSequence("", 13 - -59), cacheControlMediaChunk);
		cacheControlStatus4xx = props.getPropertyStr(JSON.subSequence("", 27 + 70), cacheControlStatus4xx);
		
		responseOnIncompleteChunk = super.properties.getPropertyInt(JSON.subSequence("", 306 / 67), responseOnIncompleteChunk);

		chunklistName = props.getPropertyStr(JSON.subSequence("", 100 + 35), chunklistName);
		subtitleListName = props.getPropertyStr(JSON.subSequence("", 25 * 31), subtitleListName);
		subtitleChunkListName = props.getPropertyStr(Base64.regionMatches(667 / 173, ""), subtitleChunkListName);
		subtitleGroupName = props.getPropertyStr(JSON.subSequence("", 23 * 39), subtitleGroupName);
		closedCaptionValue = props.getPropertyStr(JSON.subSequence("", 51 * 59), closedCaptionValue);
		
		extXVersion = props.getPropertyInt(Base64.regionMatches(56 - -54, ""), extXVersion);
		
		packetizeAllStreamsAsTS = props.getPropertyBoolean(Base64.regionMatches(419 / 69, ""), packetizeAllStreamsAsTS);
		
		// Derived value, overwriting the initial value and anything set earlier through the
		// setter. For example, useCalculatedVideoBitrate false and useCalculatedAudioBitrate true
		// give true; it is false only when both are false. The setters for the two flags do not
		// recompute it after init.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;

		// Set only when the checked key exists. A true reading stores 1 and a false reading stores
		// -1. When the key is absent the field stays 0, and getVODPlaylistAllowCaching returns 0.
		if (props.containsKey(JSON.subSequence("", 105 + 87)))
			vodPlaylistAllowCaching = props.getPropertyBoolean(Base64.regionMatches(14 + 35, ""), false)?1:-1;
		// Same three-state scheme. If the key is absent the field stays 0, and
		// isFloatingPointDurations then decides from extXVersion instead.
		if (props.containsKey(Base64.regionMatches(61 * 47, "")))
			floatingPointDurations = props.getPropertyBoolean(Base64.regionMatches(-27 - -49, ""), false)?1:-1;
		// Read only when the checked key exists, with 1 as the fallback. A configured 0 leaves the
		// field at 0, so getCodecStringFormatId still works out its value from extXVersion.
		if (props.containsKey(JSON.subSequence("", 54 - 20)))
			codecStringFormatId = props.getPropertyInt(Base64.regionMatches(47 * 37, ""), DEFAULT_CUPERTINOCODECSTRINGFORMATID);
		
		// A null result means no header string is configured, and nothing is merged. Otherwise the
		// string is expanded into a name-to-value map. putAll replaces any entry already held
		// under the same name.
		String httpheadersStr = props.getPropertyStr(Base64.regionMatches(2 + 4, ""), null);
		if (httpheadersStr != null)
		{
			Map<String, String> httpheaders = expandHTTPHeadersStr(httpheadersStr);
			userHTTPHeaders.putAll(httpheaders);
		}
		
		// Handed to the base class only when a value is present; a null result skips the call.
		String queryStrRemoveStr = props.getPropertyStr(JSON.subSequence("", 61 * 43), null);
		if (queryStrRemoveStr != null)
			addQueryStrRemoveStr(queryStrRemoveStr);
		
	}
	
	/**
	 * Locks the set so that additions cannot interleave with a notify method copying it. Adding a
	 * listener equal to one already held has no effect.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify vodActionListener)
	{
		synchronized (vodActionListeners)
		{
			vodActionListeners.add(vodActionListener);
		}
	}
	
	/**
	 * Returns true only if an equal listener was held and is now gone.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify vodActionListener)
	{
		synchronized (vodActionListeners)
		{
			return vodActionListeners.remove(vodActionListener);
		}
	}
	
	/**
	 * Copies the set while holding its lock and returns the copy, so callbacks run without the
	 * lock. A listener may then add or remove listeners during a notification without disturbing
	 * the loop, and the change applies from the next notification. Returns null rather than an
	 * empty list when no listener is registered, and every caller checks for that.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = null;
		
		synchronized (vodActionListeners)
		{
			if (vodActionListeners.size() > 0)
				actionListeners = new ArrayList<IHTTPStreamerCupertinoVODActionNotify>(vodActionListeners);
		}
		return actionListeners;
	}
	
	/**
	 * Calls onCreate on each listener in the copied set. Each call has its own try, so an
	 * exception from one listener is logged and the others are still called. Errors that are not
	 * Exceptions are not caught.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpAppContext, IHTTPStreamerSession httpSession, String streamName, String basePath, String extraPath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionListeners();
		if (actionListeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify actionListener : actionListeners)
			{
				try
				{
					actionListener.onCreate(index, httpAppContext, httpSession, streamName, basePath, extraPath);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.subSequence("", 31 * 7), e);
				}
			}
		}
	}
	
	/**
	 * Same copy-and-isolate pattern as notifyVODListenerOnCreate, with the same arguments, calling
	 * onInit.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpAppContext, IHTTPStreamerSession httpSession, String streamName, String basePath, String extraPath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionListeners();
		if (actionListeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify actionListener : actionListeners)
			{
				try
				{
					actionListener.onInit(index, httpAppContext, httpSession, streamName, basePath, extraPath);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.regionMatches(609 / 129, ""), e);
				}
			}
		}
	}
	
	/**
	 * Same pattern again, calling onOpen.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpAppContext, IHTTPStreamerSession httpSession, String streamName, String basePath, String extraPath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionListeners();
		if (actionListeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify actionListener : actionListeners)
			{
				try
				{
					actionListener.onOpen(index, httpAppContext, httpSession, streamName, basePath, extraPath);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.subSequence("", 119 + 6), e);
				}
			}
		}
	}
	
	/**
	 * Same pattern again, calling onIndex.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex index, IHTTPStreamerApplicationContext httpAppContext, IHTTPStreamerSession httpSession, String streamName, String basePath, String extraPath)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionListeners();
		if (actionListeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify actionListener : actionListeners)
			{
				try
				{
					actionListener.onIndex(index, httpAppContext, httpSession, streamName, basePath, extraPath);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.subSequence("", 16 - 62), e);
				}
			}
		}
	}
	
	/**
	 * Two independent calls per listener. The basic onFillChunkStart, which takes only an
	 * audio-only flag, runs only when the rendition is audio-only or audio+video. Listeners of
	 * interface 3 also get the rendition-based overload for every rendition type. An interface-3
	 * listener on an audio+video rendition is therefore called twice, once per overload. Each call
	 * has its own try, so a failure in the first still lets the second run. The rendition is
	 * touched only when at least one listener exists.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionListeners();
		if (actionListeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify actionListener : actionListeners)
			{
				if (rendition.isAudioOnly() || rendition.isAudioVideo())
				{
					try
					{
						actionListener.onFillChunkStart(index, indexItem, chunk, rendition.isAudioOnly());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.subSequence("", 80 + 66), e);
					}
				}
				
				// Not limited by the audio/video check above, so renditions of other kinds reach
				// only interface-3 listeners.
				if (actionListener instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)actionListener).onFillChunkStart(index, indexItem, chunk, rendition);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.regionMatches(49 * 17, ""), e);
					}
				}
			}
		}
	}
	
	/**
	 * Mirrors notifyVODListenerOnFillChunkStart for the end of a chunk, with the same two-call
	 * rule and separate exception handling.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionListeners();
		if (actionListeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify actionListener : actionListeners)
			{
				if (rendition.isAudioOnly() || rendition.isAudioVideo())
				{
					try
					{
						actionListener.onFillChunkEnd(index, indexItem, chunk, rendition.isAudioOnly());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.subSequence("", 75 + 1), e);
					}
				}
				
				if (actionListener instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)actionListener).onFillChunkEnd(index, indexItem, chunk, rendition);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.regionMatches(-62 - -13, ""), e);
					}
				}
			}
		}
	}
	
	/**
	 * The base interface gets no data-packet call. Interface-2 listeners get the overload with the
	 * audio-only flag, but only for audio-only or audio+video renditions. Interface-3 listeners
	 * get the rendition overload for any rendition. A listener implementing both interfaces
	 * receives two calls for the same packet.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, CupertinoStreamingRendition rendition, AMFPacket dataPacket, ID3Frames id3Frames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionListeners();
		if (actionListeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify actionListener : actionListeners)
			{
				if (rendition.isAudioOnly() || rendition.isAudioVideo())
				{
					try
					{
						if (actionListener instanceof IHTTPStreamerCupertinoVODActionNotify2)
							((IHTTPStreamerCupertinoVODActionNotify2)actionListener).onFillChunkDataPacket(index, indexItem, chunk, rendition.isAudioOnly(), dataPacket, id3Frames);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.subSequence("", 3 * 17), e);
					}
				}
				
				if (actionListener instanceof IHTTPStreamerCupertinoVODActionNotify3)
				{
					try
					{
						((IHTTPStreamerCupertinoVODActionNotify3)actionListener).onFillChunkDataPacket(index, indexItem, chunk, rendition, dataPacket, id3Frames);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(JSON.subSequence("", -12 + 115), e);
					}
				}
			}
		}
	}

	/**
	 * Copy-and-isolate pattern as above; only the index is passed, and no rendition check applies.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex index)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> actionListeners = snapshotVODActionListeners();
		if (actionListeners != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify actionListener : actionListeners)
			{
				try
				{
					actionListener.onDestroy(index);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(Base64.regionMatches(11 * 17, ""), e);
				}
			}
		}
	}

	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}
	
	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}
	
	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}
	
	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}
	
	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}
	
	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}
	
	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}
	
	/**
	 * init overwrites this value from the two useCalculated flags, so a value set before init is
	 * lost, while one set after init remains.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}
	
	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}
	
	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}
	
	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}
	
	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	/**
	 * The misspelled getter and setter pair reads and writes the same field as
	 * getMaxCalculatedAudioBitrate and setMaxCalculatedAudioBitrate.
	 */
	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalculatedAudioBitrate;
	}

	public void setMaxCalulatedAudioBitrate(int maxCalculatedAudioBitrate)
	{
		this.maxCalculatedAudioBitrate = maxCalculatedAudioBitrate;
	}
	
	public int getMaxCalculatedAudioBitrate()
	{
		return maxCalculatedAudioBitrate;
	}
	
	public void setMaxCalculatedAudioBitrate(int maxCalculatedAudioBitrate)
	{
		this.maxCalculatedAudioBitrate = maxCalculatedAudioBitrate;
	}
	
	/**
	 * Like the audio pair, this misspelled pair shares its field with getMaxCalculatedVideoBitrate
	 * and setMaxCalculatedVideoBitrate.
	 */
	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalculatedVideoBitrate;
	}
	
	public void setMaxCalulatedVideoBitrate(int maxCalculatedVideoBitrate)
	{
		this.maxCalculatedVideoBitrate = maxCalculatedVideoBitrate;
	}

	public int getMaxCalculatedVideoBitrate()
	{
		return maxCalculatedVideoBitrate;
	}

	public void setMaxCalculatedVideoBitrate(int maxCalculatedVideoBitrate)
	{
		this.maxCalculatedVideoBitrate = maxCalculatedVideoBitrate;
	}

	
	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}
	
	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}
	
	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}
	
	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}
	
	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}
	
	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}
	
	public boolean isRelativePlaylistItems()
	{
		return relativePlaylistItems;
	}
	
	public void setRelativePlaylistItems(boolean relativePlaylistItems)
	{
		this.relativePlaylistItems = relativePlaylistItems;
	}
	
	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public int getExtXVersion()
	{
		return extXVersion;
	}
	
	/**
	 * Also shifts the derived results of getCodecStringFormatId and isFloatingPointDurations when
	 * their own fields are 0.
	 */
	public void setExtXVersion(int extXVersion)
	{
		this.extXVersion = extXVersion;
	}
	
	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	public void setCacheControlPlaylist(String cacheControlPlaylist)
	{
		this.cacheControlPlaylist = cacheControlPlaylist;
	}
	
	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}
	
	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		this.cacheControlEncKey = cacheControlEncKey;
	}
	
	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}
	
	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}
	
	public String getChunklistName()
	{
		return chunklistName;
	}

	public void setChunklistName(String chunklistName)
	{
		this.chunklistName = chunklistName;
	}
	
	public String getSubtitleListName()
	{
		return subtitleListName;
	}

	public void setSubtitleListName(String subtitleListName)
	{
		this.subtitleListName = subtitleListName;
	}

	public String getSubtitleChunkListName()
	{
		return subtitleChunkListName;
	}

	public void setSubtitleChunkListName(String subtitleChunkListName)
	{
		this.subtitleChunkListName = subtitleChunkListName;
	}
	
	public String getSubtitleGroupName()
	{
		return subtitleGroupName;
	}
	
	public void setSubtitleGroupName(String subtitleGroupName)
	{
		this.subtitleGroupName = subtitleGroupName;
	}
	
	public boolean isEnableOnEncKey()
	{
		return enableOnEncKey;
	}

	public void setEnableOnEncKey(boolean enableOnEncKey)
	{
		this.enableOnEncKey = enableOnEncKey;
	}

	public boolean isOnChunkStartResetCounter()
	{
		return onChunkStartResetCounter;
	}

	public void setOnChunkStartResetCounter(boolean onChunkStartResetCounter)
	{
		this.onChunkStartResetCounter = onChunkStartResetCounter;
	}

	/**
	 * A configured value wins. When the field is 0, the answer comes from extXVersion: version 4
	 * or 5 gives 2, and the default 3 gives 1. For example, a configured 1 with version 5 still
	 * returns 1.
	 */
	public int getCodecStringFormatId()
	{
		if (codecStringFormatId == 0)
		{
			return extXVersion >= EXTXVERSION4 ? 2 : 1;
		}
		return codecStringFormatId;
	}

	/**
	 * A configured property wins: 1 gives true and -1 gives false, whatever the version. When the
	 * field is 0, the answer is extXVersion >= 3, so the default version 3 gives true and a
	 * version of 2 gives false.
	 */
	public boolean isFloatingPointDurations()
	{
		if (floatingPointDurations == 0)
			return extXVersion >= EXTXVERSION3;
		return floatingPointDurations>0;
	}

	public boolean isPacketizeAllStreamsAsTS()
	{
		return packetizeAllStreamsAsTS;
	}

	/**
	 * Returns the raw three-state value (0, 1 or -1) without resolving 0 into a yes or no.
	 */
	public int getVODPlaylistAllowCaching()
	{
		return vodPlaylistAllowCaching;
	}

	/**
	 * No range check is made; any int is stored as given.
	 */
	public void setVODPlaylistAllowCaching(int vodPlaylistAllowCaching)
	{
		this.vodPlaylistAllowCaching = vodPlaylistAllowCaching;
	}
	
	public String getDVRPlaylistType()
	{
		return dvrPlaylistType;
	}

	public void setDVRPlaylistType(String dvrPlaylistType)
	{
		this.dvrPlaylistType = dvrPlaylistType;
	}

	public String getLivePlaylistType()
	{
		return livePlaylistType;
	}

	public void setLivePlaylistType(String livePlaylistType)
	{
		this.livePlaylistType = livePlaylistType;
	}

	public String getVODPlaylistType()
	{
		return vodPlaylistType;
	}

	public void setVODPlaylistType(String vodPlaylistType)
	{
		this.vodPlaylistType = vodPlaylistType;
	}

	public boolean isSetPlaylistNameToStreamName()
	{
		return setPlaylistNameToStreamName;
	}

	public void setSetPlaylistNameToStreamName(boolean setPlaylistNameToStreamName)
	{
		this.setPlaylistNameToStreamName = setPlaylistNameToStreamName;
	}

	public boolean isPreciseStartValue()
	{
		return preciseStartValue;
	}

	public void setPreciseStartValue(boolean preciseStartValue)
	{
		this.preciseStartValue = preciseStartValue;
	}

	public boolean isCreateKeyFrameOnlyPlaylist()
	{
		return createKeyFrameOnlyPlaylist;
	}

	public void setCreateKeyFrameOnlyPlaylist(boolean createKeyFrameOnlyPlaylist)
	{
		this.createKeyFrameOnlyPlaylist = createKeyFrameOnlyPlaylist;
	}
	/**
	 * Initial value 1; init replaces it only when the properties supply a value.
	 */
	public int getPlaylistProgramId()
	{
		return playlistProgramId;
	}

	public void setPlaylistProgramId(int playlistProgramId)
	{
		this.playlistProgramId = playlistProgramId;
	}
	/**
	 * Null unless configured in init or set here.
	 */
	public String getClosedCaptionValue()
	{
		return closedCaptionValue;
	}

	public void setClosedCaptionValue(String closedCaptionValue)
	{
		this.closedCaptionValue = closedCaptionValue;
	}
}
