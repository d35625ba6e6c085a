/*
 * Keeps the registry of live media caster stream items for one application instance, keyed by an
 * id string built from stream name, packetizer and repeater, plus a second map from player play
 * keys to those ids. The acquire overloads strip the stream extension, build the id and get or
 * create the item under the write lock before bumping its use count, and release, remove and
 * doWatchdog drop items again. Both maps share one lock taken from the application instance.
 * Blocking work such as item watchdogs and shutdowns runs after the lock is released, on a
 * snapshot list.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MediaCasterStreamMap
{
	private IApplicationInstance applicationInstance = null;
	
	/**
	 * Id string to item; an entry may hold an item marked invalid, which getOrCreateItem replaces
	 * on the next lookup.
	 */
	private Map<String, MediaCasterStreamItem> mediaCasterItems = new HashMap<String, MediaCasterStreamItem>();
	/**
	 * Play key from getPlayKey to the id of the item that player is registered with, so
	 * registerPlayer can tell when a player has moved to a different source.
	 */
	private Map<Long, String> streamSrcToMediaCasterIds = new HashMap<Long, String>();
	/**
	 * Not created here but taken from the application instance's clients lock, so updates to these
	 * maps and any code holding that lock exclude each other.
	 */
	private WMSReadWriteLock lock = null;
	
	private MediaCasterStreamManager streamManager = new MediaCasterStreamManager(this);
	
	/**
	 * Bumped only under the write lock in getOrCreateItem, so each new item gets a distinct id;
	 * the first item gets 1.
	 */
	private long uniqueItemCounter = 0;
	
	public MediaCasterStreamMap(IApplicationInstance applicationInstance)
	{
		super();
		this.applicationInstance = applicationInstance;
		
		lock = applicationInstance.getClientsLockObj();
	}
	
	public WMSReadWriteLock getLock()
	{
		return lock;
	}	
	
	public MediaCasterStreamManager getStreamManager()
	{
		return streamManager;
	}
	
	public IApplicationInstance getApplicationInstance()
	{
		return applicationInstance;
	}	
	
	/**
	 * Returns 0 if reading the map fails, since the exception is logged and count keeps its start
	 * value.
	 */
	public int getMediaCasterCount()
	{
		int count = 0;
		lock.readLock().lock();
		try
		{
			count = mediaCasterItems.size();
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches(33 * 47, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return count;
	}

	// return a list of MediaCasterStreamItem objects 	
	public List<MediaCasterStreamItem> getMediaCasterStreamItems()
	{
		List<MediaCasterStreamItem> mediaCasterStreamItemList = null;
		lock.readLock().lock();
		try
		{
			if (mediaCasterItems.size() > 0)
			{
				mediaCasterStreamItemList = new ArrayList<MediaCasterStreamItem>();
				mediaCasterStreamItemList.addAll(mediaCasterItems.values());
			}
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches(34 + 101, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		return mediaCasterStreamItemList;
	}
	
	public void doWatchdog()
	{
		List<MediaCasterStreamItem> mediaCasterStreamItemList = null;
		lock.readLock().lock();
		try
		{
			// Copying under the read lock lets each item's watchdog run after the lock is dropped,
			// so a slow item check does not hold off acquire or release.
			mediaCasterStreamItemList = new ArrayList<MediaCasterStreamItem>(mediaCasterItems.values());
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.subSequence("", 1418 / 253), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		List<MediaCasterStreamItem> badList = new ArrayList<MediaCasterStreamItem>();
		if (mediaCasterStreamItemList != null)
		{
			// The optional validator is told when a pass starts and stops, bracketing every item's
			// watchdog call in this pass.
			IMediaCasterValidateMediaCaster mediaCasterValidator = applicationInstance.getMediaCasterValidator();
			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStart(applicationInstance);
			
			Iterator<MediaCasterStreamItem> itr = mediaCasterStreamItemList.iterator();
			while(itr.hasNext())
			{
				MediaCasterStreamItem item = itr.next();
				boolean isBad = item.doWatchdog();
				if (isBad)
				{
					badList.add(item);
				}
			}
			
			if (mediaCasterValidator != null)
				mediaCasterValidator.onValidateMediaCastersStop(applicationInstance);
		}
			
		// Items are removed in a second step under the write lock, because the read lock taken
		// above cannot be upgraded.
		if (badList.size() > 0)
		{
			lock.writeLock().lock();
			try
			{
				Iterator<MediaCasterStreamItem> itr = badList.iterator();
				while(itr.hasNext())
				{
					MediaCasterStreamItem item = itr.next();
						
					String mediaCasterId = item.getMediaCasterId();
					
					MediaCasterStreamItem mediaCasterItem = mediaCasterItems.get(mediaCasterId);
					if (mediaCasterItem != null)
					{
						// Between the snapshot and this point getOrCreateItem may have replaced
						// the entry with a new item under the same id; comparing unique ids keeps
						// that newer item in the map, and only the exact item that failed its
						// watchdog is dropped.
						if (mediaCasterItem.getUniqueId() == item.getUniqueId())
						{
							mediaCasterItems.remove(mediaCasterId);
						}
					}
				}
			}
			catch(Exception e)
			{
                WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.subSequence("", 9 * 33), e);
			}
			finally
			{
				lock.writeLock().unlock();
			}
		}		
	}
	
	public void shutdown(boolean terminateMediaCasterConnections)
	{
		List<MediaCasterStreamItem> mediaCasterItemList = null;
		// Both maps are emptied under the write lock, so later lookups see no items while the old
		// items are being shut down.
		lock.writeLock().lock();
		try
		{
			mediaCasterItemList = new ArrayList<MediaCasterStreamItem>();
			mediaCasterItemList.addAll(mediaCasterItems.values());
			
			mediaCasterItems.clear();
			streamSrcToMediaCasterIds.clear();
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches(793 / 221, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (mediaCasterItemList != null)
		{
			Iterator<MediaCasterStreamItem> itr = mediaCasterItemList.iterator();
			while(itr.hasNext())
			{
				MediaCasterStreamItem mediaCasterItemChain = itr.next();
				
				// Each item's shutdown is wrapped on its own, so one failing item is logged and
				// the rest are still shut down.
				try
				{
					mediaCasterItemChain.shutdown(terminateMediaCasterConnections);
				}
				catch(Exception e)
				{
		            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.subSequence("", 804 / 135), e);
				}
			}
		}
	}
	
	private final String getPlayIdString(IMediaStreamPlay streamAction, MediaCasterItem mediaCasterItem)
	{
		// The id comes from the player's parent stream (its name, packetizer and repeater),
		// matching the key format used by getMediaCaster and the acquire methods.
		IMediaStream stream = streamAction.getParent();
		return MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
	}
	
	private final String makeIdString(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterItem)
	{
		String idString = MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);

		return idString;
	}
	
	/**
	 * Returns a new list of the id strings, which is empty rather than null when there are no
	 * items.
	 */
	public List<String> getMediaCasterNames()
	{
		List<String> mediaCastersNames = new ArrayList<String>();
		
		lock.readLock().lock();
		try
		{
			mediaCastersNames.addAll(mediaCasterItems.keySet());
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches(402 / 106, ""),	e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return mediaCastersNames;
	}
	
	/**
	 * Returns the stored item for the id, or a new one if none is stored or the stored one reports
	 * itself invalid; creating and storing happen under one write lock, so two callers racing for
	 * the same id get the same item.
	 */
	private final MediaCasterStreamItem getOrCreateItem(String uniqueId, String streamName, MediaCasterItem mediaCasterItem, String liveStreamPacketizer, String liveStreamRepeater)
	{
		MediaCasterStreamItem item = null;
			
		lock.writeLock().lock();
		try
		{
			item = mediaCasterItems.get(uniqueId);
			if (item != null)
			{
				// sanity check
				if (!item.isValid())
					item = null;
			}
			if (item == null)
			{
				// The new item is put under the same key, which replaces any invalid item left in
				// the map.
				uniqueItemCounter++;
				
				item = new MediaCasterStreamItem(uniqueItemCounter);
				item.init(uniqueId, streamName, mediaCasterItem, this, liveStreamPacketizer, liveStreamRepeater);
				
				mediaCasterItems.put(uniqueId, item);
			}
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.subSequence("", 29 - 42), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return item;
	}
	
	public MediaCasterStreamItem getMediaCaster(String streamName)
	{
		return getMediaCaster(streamName, null, null);
	}
	
	/**
	 * Only looks up and never creates; returns null when no item is stored under the id built from
	 * the three parts.
	 */
	public MediaCasterStreamItem getMediaCaster(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		MediaCasterStreamItem count = null;
		String mediaCasterId = MediaCasterItem.getIdString(streamName, liveStreamPacketizer, liveStreamRepeater);
		
		lock.readLock().lock();
		try
		{
			MediaCasterStreamItem item = mediaCasterItems.get(mediaCasterId);
			if (item != null)
				count = item;
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches(31 * 23, "") + mediaCasterId + JSON.subSequence("", 123 - 83), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return count;
	}
	
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater)
	{
		// The cast to String picks the stream type overload, so a null type falls back to the
		// application instance's default stream type.
		return acquire(streamName, liveStreamPacketizer, liveStreamRepeater, (String)null);
	}
	
	public MediaCasterStreamItem acquire(String streamName)
	{
		return acquire(streamName, (String)null, (String)null, (String)null);
	}
	
	public MediaCasterStreamItem acquire(String streamName, MediaCasterItem mediaCasterItem)
	{
		// Passes null packetizer and repeater, so the id is built from the stream name alone.
		return acquire(streamName, null, null, mediaCasterItem);
	}
	
	// create is protected by the lock
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterItem)
	{
		MediaCasterStreamItem streamSourceItem = null;
		
		String tmpStreamName = MediaStream.BASE_STREAM_EXT;
		String tmpStreamExt = "";
		// The returned array holds the base name at index 0 and the extension at index 1; the
		// extension, not the base name, is passed on to the item as its stream name.
		String[] uparts = ModuleUtils.decodeStreamExtension(streamName, tmpStreamName);
		String baseStreamName = uparts[0];
		String streamExt = uparts[1];
		
		boolean hasMediaProtection = (baseStreamName.indexOf(JSON.subSequence("", -53 - -31)) >= 0);
		int protectionSeparatorPos = baseStreamName.indexOf(tmpStreamExt);
		if (!hasMediaProtection && protectionSeparatorPos >= 0)
		{
			baseStreamName.substring(protectionSeparatorPos + 1);
			baseStreamName = baseStreamName.substring(0, protectionSeparatorPos);
		}
		
	    String idString = makeIdString(baseStreamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterItem);
		
		// The id string is the map key, so streams that resolve to the same base name, packetizer
		// and repeater share one item and its use count.
		streamSourceItem = getOrCreateItem(idString, streamExt, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater);

		if (streamSourceItem != null)
		{
			// The use count is raised after the write lock is released, so a watchdog or explicit
			// release can act between creation and this call.
			streamSourceItem.acquire();
		}

		return streamSourceItem;
	}

	/**
	 * Follows the same path as the MediaCasterItem acquire, but ends with the item's
	 * acquireAndRelease instead of a plain acquire.
	 */
	public MediaCasterStreamItem acquireAndRelease(String streamName, String liveStreamPacketizer, String liveStreamRepeater, MediaCasterItem mediaCasterItem)
	{
		MediaCasterStreamItem streamSourceItem = null;
		
		String tmpStreamName = MediaStream.BASE_STREAM_EXT;
		String tmpStreamExt = "";
		String[] uparts = ModuleUtils.decodeStreamExtension(streamName, tmpStreamName);
		String baseStreamName = uparts[0];
		String streamExt = uparts[1];
		
		boolean hasMediaProtection = (baseStreamName.indexOf(JSON.subSequence("", 41 * 21)) >= 0);
		int protectionSeparatorPos = baseStreamName.indexOf(tmpStreamExt);
		if (!hasMediaProtection && protectionSeparatorPos >= 0)
		{
			baseStreamName.substring(protectionSeparatorPos + 1);
			baseStreamName = baseStreamName.substring(0, protectionSeparatorPos);
		}
		
	    String idString = makeIdString(baseStreamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterItem);
		
		streamSourceItem = getOrCreateItem(idString, streamExt, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater);

		if (streamSourceItem != null)
		{
			streamSourceItem.acquireAndRelease();
		}

		return streamSourceItem;
	}
	
	public MediaCasterStreamItem acquire(String streamName, String streamType)
	{
		return acquire(streamName, null, null, streamType);
	}
	
	// create is protected by the lock
	public MediaCasterStreamItem acquire(String streamName, String liveStreamPacketizer, String liveStreamRepeater, String streamType)
	{
		MediaCasterStreamItem streamSourceItem = null;
		
		String tmpStreamName = MediaStream.BASE_STREAM_EXT;
		String tmpStreamExt = "";
		String[] uparts = ModuleUtils.decodeStreamExtension(streamName, tmpStreamName);
		String baseStreamName = uparts[0];
		String streamExt = uparts[1];
		
		boolean hasMediaProtection = (baseStreamName.indexOf(JSON.subSequence("", 16 - 19)) >= 0);
		int protectionSeparatorPos = baseStreamName.indexOf(tmpStreamExt);
		if (!hasMediaProtection && protectionSeparatorPos >= 0)
		{
			baseStreamName.substring(protectionSeparatorPos + 1);
			baseStreamName = baseStreamName.substring(0, protectionSeparatorPos);
		}
		
		IVHost vhost = applicationInstance.getVHost();
		
		if (streamType == null)
			streamType = applicationInstance.getStreamType();
		
		StreamItem streamTypeItem = vhost.getStreamTypes().getStreamDef(streamType);
		if (streamTypeItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.subSequence("", 9 - 55) + streamType);
			return streamSourceItem;
		}

		String mediaCasterName = null;
		WMSProperties streamProperties = streamTypeItem.getProperties();
		if (streamProperties != null)
		{
			// The caster name starts as null and is passed as the property default, so a missing
			// property leaves it null and the check below returns.
			mediaCasterName = streamProperties.getPropertyStr(Base64.regionMatches(5 * 35, ""), mediaCasterName);
		}
		
		if (mediaCasterName == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches(-41 - 24, "") + streamType);
			return streamSourceItem;
		}
		
		MediaCasterItem mediaCasterItem = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
		if (mediaCasterItem == null)
		{
			WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.subSequence("", 50 - 13) + mediaCasterName);
			return streamSourceItem;
		}
		
	    String idString = makeIdString(baseStreamName, liveStreamPacketizer, liveStreamRepeater, mediaCasterItem);
		
		streamSourceItem = getOrCreateItem(idString, streamExt, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater);

		if (streamSourceItem != null)
		{
			streamSourceItem.acquire();
		}

		return streamSourceItem;
	}
	
	/**
	 * Lowers the item's use count without taking the map lock and never removes the item; removal
	 * is left to the watchdog or the two-argument release.
	 */
	public void release(MediaCasterStreamItem item)
	{
		item.release();
	}
	
	/**
	 * With isExplicitTerminate set, the last release marks the item invalid and removes it from
	 * the map in one write-locked step, so no acquire can find it in between. Shutdown then runs
	 * outside the lock; an item with other holders left stays registered.
	 */
	public void release(MediaCasterStreamItem item, boolean isExplicitTerminate)
	{
		boolean doShutdown = false;
		lock.writeLock().lock();
		try
		{		
			item.release();
			
			if (isExplicitTerminate && item.getLockCount() == 0)
			{
				item.setValid(false);
				
				mediaCasterItems.remove(item.getMediaCasterId());
				
			    doShutdown = true;
			}
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.subSequence("", 36 + 109), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		if (doShutdown)
			item.shutdown(false);
	}

	/**
	 * Removes whatever item is stored under this item's id, without the unique-id comparison that
	 * doWatchdog makes.
	 */
	public void remove(MediaCasterStreamItem item)
	{
		lock.writeLock().lock();
		try
		{		
			mediaCasterItems.remove(item.getMediaCasterId());
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.subSequence("", 53 + 52), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Keys of zero or below, such as the -1 from getPlayKey when there is no stream, are never
	 * stored, so they return null without taking the lock.
	 */
	public String streamSrcToMediaCaster(long streamSrc)
	{
		if (streamSrc <= 0)
			return null;
		
		String mediaCasterId = null;
		lock.readLock().lock();
		try
		{
			mediaCasterId = streamSrcToMediaCasterIds.get(new Long(streamSrc));
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.subSequence("", 63 + 64), e);
		}
		finally
		{
			lock.readLock().unlock();
		}
		
		return mediaCasterId;
	}
	
	/**
	 * Non-positive keys are ignored here and in clearStreamSrcToMediaCaster, matching the lookup
	 * above; a repeat call for the same key overwrites the earlier id.
	 */
	public void addStreamSrcToMediaCaster(long streamSrc, String mediaCasterId)
	{
		if (streamSrc <= 0)
			return;
		
		lock.writeLock().lock();
		try
		{
			streamSrcToMediaCasterIds.put(new Long(streamSrc), mediaCasterId);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(JSON.subSequence("", 97 - 29), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	public void clearStreamSrcToMediaCaster(long streamSrc)
	{
		if (streamSrc <= 0)
			return;
		
		lock.writeLock().lock();
		try
		{
			streamSrcToMediaCasterIds.remove(new Long(streamSrc));
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(MediaCasterStreamMap.class).error(Base64.regionMatches(-1 - -11, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}
	}
	
	/**
	 * Packs the client id into the upper 32 bits and adds the stream source, so players of
	 * different clients get different keys. For example, source 5 for client 3 gives 3 shifted
	 * left 32 bits plus 5, which is 12884901893. Without a client the key is just the source;
	 * without an action or parent stream it is -1.
	 */
	private final long getPlayKey(IMediaStreamPlay streamAction)
	{
		if (streamAction != null)
		{
			IMediaStream stream = streamAction.getParent();
			if (stream != null)
			{
				long srcId = stream.getSrc();
				IClient client = stream.getClient();
				if (client != null)
					srcId += (((long)client.getClientId())<<32);
				return srcId;
			}
		}
		
		return -1;
	}
	
	/**
	 * Unlike String.equals on its own, two nulls count as different, so a player with no recorded
	 * id is always treated as new.
	 */
	private final boolean equalsNonNull(String str1, String str2)
	{
		if (str1 == null)
			return false;
		if (str2 == null)
			return false;
		return str1.equals(str2);
	}
	
	/**
	 * Moves a player to the item matching its current stream. Nothing happens when the recorded id
	 * equals the new one; otherwise the player is removed from the old item, added to the new one,
	 * and the play key is mapped to the new id.
	 */
	public void registerPlayer(IMediaStreamPlay streamAction, MediaCasterItem mediaCasterItem)
	{
		long playKey = getPlayKey(streamAction);
		
		String oldMediaCasterId = streamSrcToMediaCaster(playKey);
		String newMediaCasterId = getPlayIdString(streamAction, mediaCasterItem);
		
		String streamExt = streamAction.getParent().getExt();
		String liveStreamPacketizer = streamAction.getParent().getLiveStreamPacketizer();
		String liveStreamRepeater = streamAction.getParent().getLiveStreamRepeater();
		
		// if it is different then the previous one
		if (!equalsNonNull(oldMediaCasterId, newMediaCasterId))
		{
			MediaCasterStreamItem streamSourceItem = null;
			if (oldMediaCasterId != null)
			{
				// getOrCreateItem is used for the old id too, so if that item is gone a fresh one
				// is created under the old id just to receive the unregister call.
				streamSourceItem = getOrCreateItem(oldMediaCasterId, streamExt, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater);
				if (streamSourceItem != null)
					streamSourceItem.unregisterPlayer(streamAction);
			}
			
			streamSourceItem = getOrCreateItem(newMediaCasterId, streamExt, mediaCasterItem, liveStreamPacketizer, liveStreamRepeater);
			if (streamSourceItem != null)
			{
				streamSourceItem.registerPlayer(streamAction);
			}
			addStreamSrcToMediaCaster(playKey, newMediaCasterId);
		}
	}
	
	/**
	 * The item is found, or created, from the stream's current id rather than the id recorded for
	 * the play key, and the play key's mapping is cleared afterwards in any case.
	 */
	public void unregisterPlayer(IMediaStreamPlay streamAction, MediaCasterItem mediaCasterItem)
	{
		long playKey = getPlayKey(streamAction);
		
		MediaCasterStreamItem streamSourceItem = getOrCreateItem(getPlayIdString(streamAction, mediaCasterItem), streamAction.getParent().getExt(), mediaCasterItem, streamAction.getParent().getLiveStreamPacketizer(), streamAction.getParent().getLiveStreamRepeater());
		if (streamSourceItem != null)
			streamSourceItem.unregisterPlayer(streamAction);

		clearStreamSrcToMediaCaster(playKey);
	}
}
