/*
 * Acquires media caster stream items for one or more stream names and holds them until
 * unlockRepeaterStreams releases them. Both methods synchronize on the repeaterStreams field. Both
 * also take the write lock of the application's media caster stream map, so acquisitions and
 * releases from different threads do not interleave. The locked flag means only the first lock
 * call acquires anything; later calls return at once. The items collected in repeaterStreamItems
 * are the only input that unlock works from.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerMediaCasterStreamLock
{
	protected List<String> repeaterStreams = new ArrayList<String>();
	protected List<MediaCasterStreamItem> repeaterStreamItems = new ArrayList<MediaCasterStreamItem>();
	protected boolean repeaterStreamsLocked = false;
	
	/**
	 * Wraps the single name in a one-element list and delegates to the list overload.
	 */
	public void lockRepeaterStreams(String streamName, IApplicationInstance appInstance, String sourcePlayId, String sessionIdStr, String streamType)
	{
		List<String> repeaterStreams = new ArrayList<String>();
		repeaterStreams.add(streamName);
		
		lockRepeaterStreams(repeaterStreams, appInstance, sourcePlayId, sessionIdStr, streamType);
	}

	public void lockRepeaterStreams(List<String> streams, IApplicationInstance appInstance, String sourcePlayId, String sessionIdStr, String streamType)
	{
		synchronized(repeaterStreams)
		{
			if (repeaterStreamsLocked)
				return;

			// The flag is set before the definition lookup, so a failed lookup still counts as
			// locked. With no items collected, unlockRepeaterStreams then has nothing to release.
			repeaterStreamsLocked = true;
			
			MediaCasterItem mediaCasterDef = null;
			MediaCasterStreamMap mediaCasterStreams = null;
			
			IVHost vhost = appInstance.getVHost();
			StreamItem streamTypeItem = vhost.getStreamTypes().getStreamDef(streamType);
			// The stream type's property gives a default key, and the application's stream
			// properties may override it on the next line. The resulting value names the media
			// caster definition fetched from the vhost.
			String mediaCasterTemplateKey = streamTypeItem.getProperties().getPropertyStr(JSON.subSequence("", 26 - -53), JSON.subSequence("", 1054 / 191));
			String mediaCasterIdKey = appInstance.getStreamProperties().getPropertyStr(Base64.regionMatches(17 + 116, ""), mediaCasterTemplateKey);
			mediaCasterStreams = appInstance.getMediaCasterStreams();
			mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterIdKey);
			
			if (mediaCasterDef == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(Base64.regionMatches(41 * 19, "")+appInstance.getContextStr()+JSON.subSequence("", 1479 / 238)+mediaCasterIdKey);
			}
			else
			{
				WMSReadWriteLock lock = mediaCasterStreams.getLock();
				lock.writeLock().lock();
				try
				{
					// An exception in this loop ends it early, but items added before it stay in
					// repeaterStreamItems and are still released by unlock. A null from acquire is
					// simply not recorded.
					for(String streamITem : streams)
					{
						// The acquire key is the name returned by mapMediaCasterName, not the raw
						// requested name.
						streamITem = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamITem);
						MediaCasterStreamItem mediaCasterStreamItem = mediaCasterStreams.acquire(streamITem, sourcePlayId, sessionIdStr, mediaCasterDef);
						if (mediaCasterStreamItem != null)
							repeaterStreamItems.add(mediaCasterStreamItem);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.subSequence("", 63 * 63)+appInstance.getContextStr()+Base64.regionMatches(69 + 69, ""),e);
				}
				finally
				{
					lock.writeLock().unlock();
				}
					
				// Logging runs after the write lock is released and covers every requested name,
				// including any whose acquire returned null or was never reached.
				for(String streamITem : streams)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.regionMatches(-30 - -40, "")+appInstance.getContextStr()+""+streamITem+Base64.regionMatches(62 - 45, "")+sourcePlayId+""+sessionIdStr+""+mediaCasterIdKey);
				}
			}
		}
	}

	public void unlockRepeaterStreams(IApplicationInstance appInstance)
	{
		synchronized(repeaterStreams)
		{
			// Nothing happens unless a lock call ran, at least one item was acquired and an
			// application instance is given.
			if (repeaterStreamsLocked && repeaterStreamItems.size() > 0 && appInstance != null)
			{
				List<String> streamsReleased = new ArrayList<String>();
				
				WMSReadWriteLock lock = appInstance.getMediaCasterStreams().getLock();
				lock.writeLock().lock();
				try
				{
					for(MediaCasterStreamItem mediaCasterStreamItem : repeaterStreamItems)
					{
						if (mediaCasterStreamItem == null)
							continue;
						// Null entries are skipped. Each released item's media caster id is
						// collected so that logging can run after the write lock is freed.
						mediaCasterStreamItem.release();
						streamsReleased.add(mediaCasterStreamItem.getMediaCasterId());
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(JSON.subSequence("", -49 - -46)+appInstance.getContextStr()+Base64.regionMatches(105 + 13, ""),e);
				}
				finally
				{
					lock.writeLock().unlock();
				}
				
				for(String mediaCasterId : streamsReleased)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.regionMatches(35 * 43, "")+appInstance.getContextStr()+""+mediaCasterId+"");
				}
			}
		}
	}
	
}
