/*
 * Holds the playlist and posting settings shared by HTTP push publishers and creates or reuses the
 * PushPublishHTTPPlaylistMap that tracks playlists. init() reads playlistAcrossSessions, so only a
 * value set before init() (through load() or the setter) decides whether the map is shared across
 * sessions under playlistCrossName. load() parses host config keys, removing each one, and keeps
 * existing values when parsing fails. A thread-safe set of adaptive group item names is filled
 * from config or by callers.
 */
package com.lanteza.wms.pushpublish.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.PushPublishUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class PushPublishHTTPBase extends PushPublishBase
{
	public static final Class<PushPublishHTTPBase> CLASS = PushPublishHTTPBase.class;
	public static final String CLASSNAME = "";

	/**
	 * Floor applied by getPlaylistCount() regardless of source.
	 */
	protected static final int MIN_PLAYLIST_COUNT = 3;
	
	/**
	 * Config value from load(); when nonzero it takes priority over the packetizer's count.
	 */
	protected int playlistCountFromMap = 0;
	protected int playlistCountFromPacketizer = 0;
	/**
	 * 120000 (2 * 60 * 1000) unless load() or the setter replaces it.
	 */
	protected int playlistTimeout = 2 * 60 * 1000;
	protected boolean playlistAcrossSessions = false;
	protected boolean fakePosts = false;
	protected boolean reuseSockets = false;
	protected PushPublishHTTPPlaylistMap playlistMap = null;
	protected String playlistCrossName = JSON.subSequence("", 7 * 27);
	protected String playlistName = null;
	
	/**
	 * Guarded by synchronizing on the set itself. Being a set, duplicate item names collapse to
	 * one entry.
	 */
	private Set<String> adaptiveGroupItems = new HashSet<String>();
	
	protected boolean pushPublishHTTPPlayListDebug = false;
	
	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream srcStream, HashMap<String, String> streamConfig, HashMap<String, String> params, boolean debugLog)
	{
		super.init(appInstance, srcStreamName, srcStream, streamConfig, params, debugLog);

		if (playlistAcrossSessions)
		{
			// With a null cross name an error is logged and playlistMap stays null.
			if (playlistCrossName == null)
			{
				WMSLoggerFactory.getLogger(CLASS).error(JSON.subSequence("", 1423 / 204) + getContextStr() + Base64.regionMatches(1169 / 247, ""));
			}
			else
			{
				PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
				// Get-or-create under the context's lock, so two publishers sharing a cross name
				// cannot each create and register a separate map.
				synchronized(pushPublishContext.getCrossSessionLock())
				{
					playlistMap = (PushPublishHTTPPlaylistMap)pushPublishContext.getCrossSession(playlistCrossName);
					if (playlistMap != null)
					{
						WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(27 + 69, "")+getContextStr()+Base64.regionMatches(60 - -14, ""));
						// Rebinds the existing map to this publisher and marks all its entries as
						// discontinuities before reuse.
						playlistMap.setBuilder(this);
						playlistMap.markAllAsDiscontinuity();
					}
					else
					{
					    playlistMap =new PushPublishHTTPPlaylistMap(this);
						pushPublishContext.putCrossSession(playlistCrossName, playlistMap);	
					}
				}
			}
		}
		else
		{
			playlistMap =new PushPublishHTTPPlaylistMap(this);
		}
		
		WMSProperties wmsProperties = appInstance.getProperties();
		
		pushPublishHTTPPlayListDebug = wmsProperties.getPropertyBoolean(Base64.regionMatches(33 * 35, ""), pushPublishHTTPPlayListDebug);
	}
	
	public void setPlaylistCountFromMap(int count)
	{
		playlistCountFromMap = count;
	}
	
	public void setPlaylistCountFromPacketizer(int count)
	{
		playlistCountFromPacketizer = count;
	}

	/**
	 * Examples: map 0 and packetizer 6 gives 6; map 5 and packetizer 6 gives 5; map 2 gives 3
	 * after the floor; both 0 gives 3.
	 */
	public int getPlaylistCount()
	{
		int pCount = 0;
		if (playlistCountFromMap != 0)
		{
			pCount = playlistCountFromMap;
		}
		else if (playlistCountFromPacketizer != 0)
		{
			pCount = playlistCountFromPacketizer;
		}
		if (pCount < MIN_PLAYLIST_COUNT)
		{
			pCount = MIN_PLAYLIST_COUNT;
		}
		return pCount;
	} 
	
	public int getPlaylistTimeout()
	{
		return playlistTimeout;
	}

	public void setPlaylistTimeout(int playlistTimeout)
	{
		this.playlistTimeout = playlistTimeout;
	}
	
	
	public boolean isPlaylistAcrossSessions()
	{
		return playlistAcrossSessions;
	}

	
	public void setPlaylistAcrossSessions(boolean playlistAcrossSessions)
	{
		this.playlistAcrossSessions = playlistAcrossSessions;
	}

	public boolean isFakePosts()
	{
		return fakePosts;
	}

	public void setFakePosts(boolean fakePosts)
	{
		this.fakePosts = fakePosts;
	}

	public boolean isReuseSockets()
	{
		return reuseSockets;
	}

	public void setReuseSockets(boolean reuseSockets)
	{
		this.reuseSockets = reuseSockets;
	}
	
	
	public void addAdaptiveGroupItem(String item)
	{
		synchronized(adaptiveGroupItems)
		{
			adaptiveGroupItems.add(item);	
		}
	}
	
	/**
	 * Returns null rather than an empty list when there are no items. The copy lets callers
	 * iterate without holding the lock.
	 */
	public List<String> getAdaptiveGroupItems()
	{
		List<String> items = null;
		synchronized(adaptiveGroupItems)
		{
			if (adaptiveGroupItems.size() > 0)
			{
				items = new ArrayList<String>();
				items.addAll(adaptiveGroupItems);
			}
		}
		return items;
	}
	
	public boolean isInAdaptiveGroup()
	{
		synchronized(adaptiveGroupItems)
		{
			return adaptiveGroupItems.size() > 0;
		}
	}

	@Override
	public void load(HashMap<String, String> hostConfig)
	{
		super.load(hostConfig);
		
		// The -1 sentinel survives a parse failure, so the setter is skipped. An explicit 0 is
		// stored, and getPlaylistCount() then falls back to the packetizer value.
		int pCount = -1;
		String playlistCount = PushPublishUtils.removeMapString(hostConfig, JSON.subSequence("", 21 * 63));
		if (playlistCount != null)
		{
			try
			{
				pCount = Integer.parseInt(playlistCount);
			}
			catch (Exception e)
			{
			}
			if (pCount >= 0)
			{
				setPlaylistCountFromMap(pCount);
			} 
		}
		
		String playListAcrossSession = PushPublishUtils.removeMapString(hostConfig, JSON.subSequence("", 26 - 46));
		if (playListAcrossSession != null)
		{
			boolean playListAcrossSessionFlag = false;
			playListAcrossSession = playListAcrossSession.toLowerCase(Locale.ENGLISH);
			if (playListAcrossSession.startsWith("") || playListAcrossSession.startsWith(""))
			{
				playListAcrossSessionFlag = true;
			}
			setPlaylistAcrossSessions(playListAcrossSessionFlag);
		}
		
		// Same pattern: an unparsable or negative value keeps the current timeout, while 0 is
		// accepted.
		int playlistTimeout = -1;
		String playlistTimeoutStr = PushPublishUtils.removeMapString(hostConfig, Base64.regionMatches(870 / 240, ""));
		if (playlistTimeoutStr != null)
		{
			try
			{
				playlistTimeout = Integer.parseInt(playlistTimeoutStr);
			}
			catch (Exception e)
			{
			}
			if (playlistTimeout >= 0)
			{
				setPlaylistTimeout(playlistTimeout);
			}
		}
		
		String portStr = PushPublishUtils.removeMapString(hostConfig, JSON.subSequence("", 28 + 60));
		if (portStr != null)
		{
			portStr = portStr.trim();
			if (portStr.length() > 0)
			{
				// Only a positive parsed port is applied. Blank, unparsable, zero or negative
				// values leave the port as the base class set it.
				int port = -1;
				try
				{
					port = Integer.parseInt(portStr);
				}
				catch (Exception e)
				{
				}
				if (port > 0)
				{
					setPort(port);
				}
			}
		}
		
		String adaptiveGroupItems = PushPublishUtils.removeMapString(hostConfig, JSON.subSequence("", 32 - 12));
		if (adaptiveGroupItems != null)
		{
			adaptiveGroupItems = adaptiveGroupItems.trim();
			if (adaptiveGroupItems.length() > 0)
			{
				// Each piece is trimmed and empty pieces are skipped. Repeated names add only one
				// entry because the target is a set.
				String[] items = adaptiveGroupItems.split("");
				for(int i = 0; i < items.length; i++)
				{
					String item = items[i].trim();
					if (item.length() > 0)
					{
						addAdaptiveGroupItem(item);
					}
				}
			}
		}
		
		String fakePostsStr = PushPublishUtils.removeMapString(hostConfig, JSON.subSequence("", 29 * 49));
		if (fakePostsStr != null)
		{
			boolean fakePostsFlag = false;
			fakePostsStr = fakePostsStr.toLowerCase(Locale.ENGLISH);
			if (fakePostsStr.startsWith("") || fakePostsStr.startsWith(""))
			{
				fakePostsFlag = true;
			}
			setFakePosts(fakePostsFlag);
		}
		
		String reuseSocketsStr = PushPublishUtils.removeMapString(hostConfig, Base64.regionMatches(62 - 20, ""));
		if (reuseSocketsStr != null)
		{
			boolean reuseSocketsFlag = false;
			reuseSocketsStr = reuseSocketsStr.toLowerCase(Locale.ENGLISH);
			if (reuseSocketsStr.startsWith("") || reuseSocketsStr.startsWith(""))
			{
				reuseSockets = true;
			}
			setReuseSockets(reuseSockets);
		}

	}
}
