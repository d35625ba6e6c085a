/*
 * Provides shared logic for DVR player adapters. It picks the store and the start and end times
 * for a request, checks whether a manifest holds entries for it, gathers manifest entries,
 * estimates bitrate, and builds playlist requests through a delegate class named in DVR
 * properties. Its central job is shifting one store's manifest entries onto a multi-bitrate
 * playlist timeline. The static dvrEntriesToShiftedEntries either keeps entries as they are or
 * walks the aligner items of an alignment, remapping each store index and start time to a playlist
 * index and time. Trace switches start from fields and can be overridden by context properties and
 * then by application DVR properties; they drive the logging helpers, which write to stdout or the
 * logger.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrPlaylistRequestDelegateFactory;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.DvrMbrAlternateEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public abstract class DvrPlayerAdapterBase implements IDvrPlayerAdapter
{
	/**
	 * Logger class used by every static logging helper below.
	 */
	private static final Class<DvrPlayerAdapterBase> loggerClass = DvrPlayerAdapterBase.class;
	/**
	 * Passed as the first format argument of the warning that isPlaylistReady logs when a store
	 * has no DVR manager.
	 */
	private static final Object storeDescriptor = JSON.subSequence("", 2 + 73);

	/**
	 * An empty default makes getDvrPlaylistRequest fall back to its built-in delegate class name.
	 */
	public static final String DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE = "";
	
	/** Turn debug trace on and off. */
	protected boolean debug = false;
	/**
	 * Fallback values for the three other trace switches; each is used only when neither
	 * properties source sets the matching key.
	 */
	protected boolean debugDvrShifted = false;
	protected boolean debugOnEmptyDvrShifted = false;
	protected boolean debugDvrDetailsOnRecordDNE = false;
	
	
	/**
	 * Returns true when verbose trace is enabled, either in the streamer context
	 * properties or in the application's DVR properties.
	 */
	protected boolean isDebug(IHTTPStreamerApplicationContext ctx)
	{
		// The field value is the fallback. The context property overrides it, and the
		// application's DVR property is read last, so the DVR property wins when both are set.
		boolean debug = this.debug;
		if(ctx != null)
		{
			debug = ctx.getProperties().getPropertyBoolean(Base64.regionMatches(35 + 32, ""), debug);
			// The context may have no application instance, so the DVR properties are read only
			// when one exists.
			if(ctx.getAppInstance() != null)
			{
				debug = ctx.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.regionMatches(41 * 63, ""), debug);
			}
		}
		return debug;
	}
	
	/**
	 * Returns true when a detailed verbose trace is enabled when re-aligning MBR segments to an MBR request,
	 * either in the streamer context properties or in the application's DVR properties.
	 */
	protected boolean isMbrShiftDebug(IHTTPStreamerApplicationContext ctx)
	{
		// Same lookup order as isDebug: field, then context properties, then application DVR
		// properties.
		boolean debugDvrShifted = this.debugDvrShifted;
		if(ctx != null)
		{
			debugDvrShifted = ctx.getProperties().getPropertyBoolean(Base64.regionMatches(62 - -17, ""), debugDvrShifted);
			if(ctx.getAppInstance() != null)
			{
				debugDvrShifted = ctx.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.regionMatches(11 * 7, ""), debugDvrShifted);
			}
		}
		return debugDvrShifted;
	}
	
	/**
	 * Detailed MBR trace will be written when this property is true
	 */
	protected boolean isMbrDebugOnEmptyShiftedEntries(IHTTPStreamerApplicationContext ctx)
	{
		// Same lookup order as isDebug, giving the application DVR property the final say.
		boolean debugOnEmptyDvrShifted = this.debugOnEmptyDvrShifted;
		if(ctx != null)
		{
			debugOnEmptyDvrShifted = ctx.getProperties().getPropertyBoolean(JSON.subSequence("", 52 + 23), debugOnEmptyDvrShifted);
			if(ctx.getAppInstance() != null)
			{
				debugOnEmptyDvrShifted = ctx.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.regionMatches(1402/207, ""), debugOnEmptyDvrShifted);
			}
		}
		return debugOnEmptyDvrShifted;
	}
	
	/**
	 * Decides whether the shifting trace also logs the request and alignment details when an
	 * alternate store has no record at an index. It uses the same lookup order as isDebug.
	 */
	protected boolean isDebugDetailsOnRecordDNE(IHTTPStreamerApplicationContext ctx)
	{
		boolean debugDvrDetailsOnRecordDNE = this.debugDvrDetailsOnRecordDNE;
		if(ctx != null)
		{
			debugDvrDetailsOnRecordDNE = ctx.getProperties().getPropertyBoolean(JSON.subSequence("", 704 / 125), debugDvrDetailsOnRecordDNE);
			if(ctx.getAppInstance() != null)
			{
				debugDvrDetailsOnRecordDNE = ctx.getAppInstance().getDvrProperties().getPropertyBoolean(JSON.subSequence("", 55 * 51), debugDvrDetailsOnRecordDNE);
			}
		}
		return debugDvrDetailsOnRecordDNE;
	}
	/**
	 * From a requested stream name, determine the correct store instance and return its stream name.
	 * 
	 * If the name doesn't match the versioned stream pattern or the requested version isn't found,
	 * the default streaming store is used, then the highest versioned store.
	 * 
	 * @param dvrStreamManager - Parent DvrStreamManager that maintains the Stores collection.
	 * @param streamName - Requested Playlist name
	 * @return Stream name of the matching store, or null
	 */
	@Override
	public String determineStreamVersion(IDvrStreamManager dvrStreamManager, String streamName) 
	{
		String resultName = null;		
		IDvrStreamStore foundStore = null;
		if (dvrStreamManager != null)
		{
			// The parser returns -1 for a name without a version, so only versioned names are
			// looked up directly; any other name goes straight to the fallbacks.
			if (DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName) > -1)	
				foundStore = dvrStreamManager.getStreamStore(streamName);
			
			if (foundStore == null)
				foundStore = dvrStreamManager.getDefaultStreamingStore();	// cannot find requested store, start with default
				
			// The highest versioned store is tried only when there is no default streaming store
			// either.
			if (foundStore == null)					
				foundStore = dvrStreamManager.getHighestVersionedStore();			
			
			// The result stays null when the manager is null or no store is found at any step.
			if (foundStore!= null)
				resultName = foundStore.getStreamName();
		}
		return resultName;
	}

	/**
	 * Given a timecode, find the closest STARTING timecode in the DVR Playlist,
	 * using video when present, else audio.
	 * 
	 * @param startTimecodeMS
	 * @param dvrStore
	 * @return Matching start time from the store
	 */
	protected long determineDvrStartTime(long startTimecodeMS, IDvrStreamStore dvrStore)
	{		
		// Without a store, the requested time is returned unchanged.
		if (dvrStore == null)
			return startTimecodeMS;
		
		// 9 = video, 8 = audio
		int mediaType = 9;
		// Video's closest start is preferred. Audio (8) is used only when the store has audio but
		// no video, so a store with neither still uses 9.
		if (!dvrStore.hasVideo() && dvrStore.hasAudio())
			mediaType = 8;
		
		return determineDvrStartTime(mediaType, startTimecodeMS, dvrStore);
	}
	
	/**
	 * Snaps the end time to the closest entry start time, not a stop time. It uses the same media
	 * choice as the start, and unlike the start it is not clamped to the storage window.
	 */
	protected long determineDvrEndTime(long endTimecodeMS, IDvrStreamStore dvrStore)
	{		
		if (dvrStore == null)
			return endTimecodeMS;
		
		int mediaType = 9;
		if (!dvrStore.hasVideo() && dvrStore.hasAudio())
			mediaType = 8;
		
		return dvrStore.getClosestStartTime(mediaType, endTimecodeMS);
	}

	
	protected long determineDvrStartTime(int mediaType, long startTimecodeMS, IDvrStreamStore dvrStore)
	{		
		if (dvrStore == null)
			return startTimecodeMS;
		
		// When a positive storage window is set, the request is moved forward to the oldest
		// allowed time, floored at 0, before snapping. For example, if the oldest allowed time
		// works out to 1000 and the request is 200, snapping starts from 1000.
		int dvrStorageWindowInSeconds = dvrStore.getDvrStorageWindowSeconds();
		if(dvrStorageWindowInSeconds>0)
		{
			long oldestAllowedDVRTime = ((dvrStore.getPurgeController().getCurrentTime()/1000L) - (dvrStorageWindowInSeconds * 1000));
			if(oldestAllowedDVRTime < 0)
				oldestAllowedDVRTime = 0L;
			
			if (startTimecodeMS < oldestAllowedDVRTime)
				startTimecodeMS = oldestAllowedDVRTime;
		}

		// Snapping runs after the clamp, so the result is an entry start at or after the clamped
		// time.
		startTimecodeMS = dvrStore.getClosestStartTime(mediaType, startTimecodeMS);	
		
		return startTimecodeMS;
	}

	
	/**
	 * true when DVR records contain at least one entry with the requested time range
	 * 
	 * Returns true when playlist is ready, returning false otherwise
	 */
	@Override
	public boolean isPlaylistReady(IDvrStreamStore dvrStore, DvrPlaylistRequest playlistReq)
	{
		// An unloaded store is never ready. A missing manager logs a warning before returning
		// false, while a missing manifest returns false silently.
		if(dvrStore == null || !dvrStore.isLoaded())
			return false;

		if(dvrStore.getDvrManager() == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(54 - 25, ""), storeDescriptor, dvrStore));
			return false;
		}
		
		IDvrManifest manifest = dvrStore.getManifest();
		if(manifest==null)
		{
			return false;
		}

		// A null request is replaced with a default one, so the live check and time conversion
		// below still run.
		if(playlistReq == null)
			playlistReq = new DvrPlaylistRequest();
		int c=0;
		// Request times are converted into the manifest's time map scale so they compare with
		// entry times. A null result is treated as a default request.
		DvrPlaylistRequest timeScaledReq = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistReq);
		if(timeScaledReq == null)
			timeScaledReq = new DvrPlaylistRequest();

		// if this is a "live" request then make sure audio/video packets are available up to playlist start
		long playlistStartMs = timeScaledReq.getPlaylistStart();
		long playlistEndMs = timeScaledReq.getPlaylistEnd();

		// Here audio is the default and video is chosen whenever present, so a store with neither
		// media counts audio entries.
		int mediaType = 8;
		if (dvrStore.hasVideo())
			mediaType = 9;

		// Live requests count live entries from the start time; other requests count recorded
		// entries between start and end. The store is ready when the count is above zero.
		if(playlistReq.isLiveRequest())
			c = manifest.getNumberLiveEntries(mediaType, playlistStartMs);
		else
			c = manifest.getNumberRecordedEntries(mediaType, playlistStartMs, playlistEndMs); 
		
		return c>0;
	}
	
	
	@Override
	public boolean isPlaylistReady(List<IDvrStreamStore> allStores, DvrPlaylistRequest playlistReq)
	{
		// A null or empty list is not ready. Every store must be ready on its own, and the first
		// one that isn't ends the check with false.
		if(CollectionUtils.isEmpty(allStores))
			return false;
		
		for(IDvrStreamStore dvrStore : allStores)
		{
			if(!isPlaylistReady(dvrStore, playlistReq))
				return false;
		}
		
		return true;
	}
	

	/**
	 * Spans from the first entry's start to the last entry's stop, so the list must be in time
	 * order. For example, a first start of 1000 and a last stop of 7000 give 6000. The result is 0
	 * for null, empty or single-entry lists.
	 */
	protected long calculateDuration(List<DvrMbrShiftedEntry> entries)
	{
		long duration = 0;
		if(entries!=null)
		{
			int size = entries.size();
			if(size>1)
				duration = entries.get(size-1).stop - entries.get(0).start;
		}
		return duration;
	}
	
	@Override
	public int calcBitrate(IDvrStreamStore dvrStore, int mediaType, long startTime)
	{
		// Passes a limit of 5 recorded entries from startTime. The store and its manifest must be
		// non-null here.
		List<DvrManifestEntry> entries = dvrStore.getManifest().getRecordedEntriesWithLimit(mediaType, startTime, 5);
		return calcBitrate(entries);
	}
	
	public int calcBitrate(List<DvrManifestEntry> entries)
	{
		int bitrate = 0;
		if(entries!=null && !entries.isEmpty())
		{
			long playlistSizeInBytesL = 0;
			long playlistDurationMS = 0;
			
		
			// Only chunk entries add size and duration; other entry types are ignored.
			for(DvrManifestEntry entry : entries)
			{
				if(entry instanceof DvrManifestChunkEntry)
				{
					DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry)entry;
					playlistSizeInBytesL += chunkEntry.getDvrArtifact().size;
					playlistDurationMS += chunkEntry.getDuration();
				}
			}
			
			// A zero total duration leaves the bitrate at 0 instead of dividing by zero.
			if (playlistDurationMS > 0)
			{
				// The size is multiplied in long arithmetic before dividing, which keeps
				// precision. For example, 500000 bytes over 4000 ms gives 500000*8*1000/4000 =
				// 1000000 bits per second.
				bitrate = (int) ((playlistSizeInBytesL * 8L * 1000L)  / playlistDurationMS);
			}
		}
		
		return bitrate;
	}
	
	protected List<DvrManifestEntry> getEntries(IDvrStreamStore store, DvrPlaylistRequest dvrRequest, boolean bandwidthSelectorActive)
	{
		if(store == null)
			return null;
		
		// Video entries are preferred, and audio is used otherwise. The result is null for a null
		// store or a store with neither media type.
		if(store.hasVideo())
			return getEntries(9, store, dvrRequest, bandwidthSelectorActive);
		else if(store.hasAudio())
			return getEntries(8, store, dvrRequest, bandwidthSelectorActive);
		else
			return null;	
	}
	
	protected List<DvrManifestEntry> getEntries(int mediaType, IDvrStreamStore store, DvrPlaylistRequest dvrRequest, boolean bandwidthSelectorActive)
	{
		if(store == null)
			return null;

		IDvrManifest manifest = store.getManifest();
		// With no request, all live entries from time 0 are returned.
		if(dvrRequest==null)
			return manifest.getLiveEntries(mediaType, 0);
		
		// The live path is taken only when the request is live and the store is live; a live
		// request on a non-live store falls through to recorded entries.
		boolean isMBRLiveRequest = (dvrRequest.isLiveRequest() && store.isLive()?true:false);
		
		DvrPlaylistRequest webReqMS = DvrTimeScaleUtils.convertToDvrTimeScale(store.getManifest().getTimeMap(), dvrRequest);	
		
		long startRequestTimeWallClockMS = webReqMS.getPlaylistStart();
		// When the bandwidth selector is active, the manifest may widen the start time, and the
		// end time below, before entries are fetched.
		if(bandwidthSelectorActive)
			startRequestTimeWallClockMS = manifest.expandStartTime(mediaType, startRequestTimeWallClockMS);
		
		// Live entries are taken from the start onward. Recorded entries use the end time only
		// when the request specifies one, and are open-ended otherwise.
		if(isMBRLiveRequest)
			return manifest.getLiveEntries(mediaType, startRequestTimeWallClockMS);
		else if(webReqMS.hasSpecifiedEnd())
		{
			long endTimeMS = webReqMS.getPlaylistEnd();
			if(bandwidthSelectorActive)
				endTimeMS = manifest.expandEndTime(mediaType, endTimeMS);
			return manifest.getRecordedEntries(mediaType, startRequestTimeWallClockMS, endTimeMS);
		}
		else
			return manifest.getRecordedEntries(mediaType, startRequestTimeWallClockMS);
	}
	
	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext ctx)
	{
		// Never returns null. An empty WMSProperties comes back when the context, the application
		// instance or its DVR properties are missing, so callers can read keys without null
		// checks.
		WMSProperties retval = null;
		retval = new WMSProperties();
		if(ctx==null)
			return retval;
		
		IApplicationInstance appInstance = ctx.getAppInstance();
		if(appInstance==null)
			return retval;
		
		WMSProperties dvrProps = appInstance.getDvrProperties();
		if(dvrProps==null)
			return retval;
		
		return dvrProps;	
	}
	
	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, IDvrStreamStore store, Map<String, String> parameters)
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest retval = new DvrPlaylistRequest();
		WMSProperties dvrProps = getDvrProperties(ctx);

		
		// The delegate class comes from a DVR property, and an empty value falls back to a
		// built-in name. If the factory returns null, the caller gets the empty request created
		// above.
		String delegateClassName = dvrProps.getPropertyStr(JSON.subSequence("", -2 - 25), DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE);
		if(StringUtils.isEmpty(delegateClassName))
			delegateClassName = Base64.regionMatches(-35 - 33, "");
		
		delegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClassName);
		if(delegate!=null)
			retval = delegate.getDvrPlaylistRequest(ctx, store, parameters);
		
		return retval;
	}

	@Override
	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext ctx, List<IDvrStreamStore> alternateStores, Map<String, String> parameters)
	{
		DvrBasePlaylistRequestDelegate delegate = new DvrBasePlaylistRequestDelegate();
		DvrPlaylistRequest retval = new DvrPlaylistRequest();
		WMSProperties dvrProps = getDvrProperties(ctx);
		
		// Same delegate lookup as the single-store overload, but the delegate receives the whole
		// list of alternate stores.
		String delegateClassName = dvrProps.getPropertyStr(Base64.regionMatches(27 * 55, ""), DEFAULT_PROPERTY_PLAYLIST_REQUEST_DELEGATE);
		if(StringUtils.isEmpty(delegateClassName))
			delegateClassName = Base64.regionMatches(25 * 3, "");
		
		delegate = DvrPlaylistRequestDelegateFactory.createInstance(delegateClassName);
		if(delegate!=null)
			retval = delegate.getDvrPlaylistRequest(ctx, alternateStores, parameters);
		
		return retval;
	}

	/**
	 * Returns null when there is no store or the store has no DVR manager.
	 */
	protected DvrBaseEncryptionInfoDelegate getChunkEncryptionDelegate(IDvrStreamStore store)
	{
		DvrBaseEncryptionInfoDelegate encDelegate = null;
		if(store!=null)
		{
			IDvrStreamManager dvrManager = store.getDvrManager();
			if(dvrManager!=null)
				encDelegate = dvrManager.getEncryptionDelegate();
		}
		
		return encDelegate;
	}
	
    protected List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(IHTTPStreamerApplicationContext ctx, IDvrStreamStore store, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistReq, IDvrMbrPlaylistAlignment playlistAlignment)
    {
    	// Reads both trace switches from the context and logs through the logger rather than
    	// stdout.
    	return dvrEntriesToShiftedEntries(isMbrShiftDebug(ctx), isDebugDetailsOnRecordDNE(ctx), false, store, entries, playlistReq, playlistAlignment);
    }
	
	// Returns list of all shifted DVR entries, despite the bitrate selector, for the given mediaType
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean debug, boolean includeDiagnosticDetails, boolean useStdOut, IDvrStreamStore store, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistReq, IDvrMbrPlaylistAlignment playlistAlignment) 
	{
		// The list returned is empty when there are no entries or the alignment has no entry for
		// this store.
		List<DvrMbrShiftedEntry> ret = new ArrayList<DvrMbrShiftedEntry>();
		String logHeader = (store==null?Base64.regionMatches(1013 / 218, ""):store.getContextStr());
		int numRecords = entries.size();
    	if (numRecords > 0) 
    	{	
    		DvrManifestEntry firstEntry = entries.get(0);
    		// The media type comes from the first entry, and the store index range from the first
    		// and last entries, so entries must be of one type and ordered by index.
    		int mediaType = firstEntry.type;
    		int storeStartIndex = firstEntry.getIndex();
    		int storeEndIndex = entries.get(numRecords - 1).getIndex();
    		// Without a request, PACKET_TIME and a start of 0 are used, so the range checks pass
    		// any entry with nonnegative times.
    		IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
    		long playlistStartTC = 0L;
    		if(playlistReq!=null)
    		{
        		timeScale = playlistReq.getTimeScale();
        		playlistStartTC = playlistReq.getPlaylistStart();
    		}

			if(playlistAlignment != null)
			{
				// The highwater is recalculated before this store's alignment entry is looked up.
				playlistAlignment.recalculateHighwater();

				DvrPlaylistAlignmentEntry alignmentEntry = playlistAlignment.get(store.getStreamName());
				// A store missing from the alignment yields an empty list rather than unshifted
				// entries.
				if(alignmentEntry == null)
					return ret;
				
				return dvrEntriesToShiftedEntries(debug, includeDiagnosticDetails, useStdOut, store, playlistReq, logHeader, mediaType, storeStartIndex, storeEndIndex, timeScale, playlistStartTC, alignmentEntry.getStoreItems());
			}
			else
			{
				// Without an alignment, each entry that passes both range checks keeps its own
				// index and timecodes.
				for(int i=0;i<numRecords;i++)
				{
					DvrManifestEntry entry = entries.get(i);
					if(entry!=null)
					{
						long startTime = entry.getStartTimecode();
						if(isEntryInRange(timeScale, playlistStartTC, entry) && isTimeInRange(timeScale, playlistStartTC, startTime))
						{
							long endTime = entry.getStopTimecode();
							long index = entry.getIndex();
							ret.add(new DvrMbrShiftedEntry(store, entry, index, startTime, endTime));
						}
					}
				}
			}
    	}
    	return ret;
    }

	// Returns list of all shifted DVR entries, despite the bitrate selector, for the given mediaType
	public static List<DvrMbrShiftedEntry> dvrEntriesToShiftedEntries(boolean debug, 
																	  boolean includeDiagnosticDetails,
																	  boolean useStdOut,
																	  IDvrStreamStore store, 
																	  DvrPlaylistRequest playlistReq, 
																	  String logHeader,
																	  int mediaType,
																	  int storeStartIndex,
																	  int storeEndIndex,
																	  IDvrConstants.DvrTimeScale timeScale,
																	  long playlistStartTC,		
																	  List<DvrPlaylistAlignmentEntry.AlignerItem> alignedDvrItems) 
	{
		// With debug on, the request, the store index range and every aligner item are logged
		// before shifting.
		List<DvrMbrShiftedEntry> retItems = new ArrayList<DvrMbrShiftedEntry>();
		if(debug)
		{
			String logPrefix =  JSON.subSequence("", -25 - 22) + logHeader + "";			
			logMessage(useStdOut, String.format(JSON.subSequence("", 15 * 47), logPrefix, playlistStartTC, timeScale, playlistReq));
			logMessage(useStdOut, String.format(JSON.subSequence("", 1 + 105), logPrefix, storeStartIndex, storeEndIndex));
			logAlignerItems(useStdOut, logPrefix, alignedDvrItems);
		}
		
		// No aligner items means nothing is shifted.
		int storeLastItemPosition = alignedDvrItems.size();
		if(storeLastItemPosition>0)
		{
			int currentDvrItemPosition = 0;

			// optimize past store behind playback position
			if(storeStartIndex>alignedDvrItems.get(0).storeIndex)
			{
				// Skips ahead when playback starts past the first item's store index. It scans
				// backward for the last item whose store index is nonnegative and below
				// storeStartIndex. For example, with store indexes 0, 10, 20, 30 and
				// storeStartIndex 25, position 2 is chosen. The scan stops at 1, so item 0 is used
				// only as the default.
				for(int test=storeLastItemPosition-1;test>0;test--)
				{
					if(alignedDvrItems.get(test).storeIndex>=0 && alignedDvrItems.get(test).storeIndex<storeStartIndex)
					{
						currentDvrItemPosition=test;
						break;
					}
				}
			}
			
			if(debug)
				logMessage(useStdOut, String.format(Base64.regionMatches(-27 - -50, ""), logHeader, currentDvrItemPosition, storeLastItemPosition));
				
			// done is set by the middle branch once a store index passes storeEndIndex; it stops
			// the outer loop too.
			boolean done = false;
			for(int i=currentDvrItemPosition;i<storeLastItemPosition && !done;i++)
			{				
				DvrPlaylistAlignmentEntry.AlignerItem alignerItem = alignedDvrItems.get(i);
				
				// The item points at an entry in an alternate store. The start comes from the
				// item's dvrStart, the stop from that store's own record duration, and the
				// playlist index from the item.
				if(alignerItem.altEntry!=null)
				{
					DvrMbrAlternateEntry altEntry = alignerItem.altEntry;
					long shiftedStart = alignerItem.dvrStart;
					if(isEntryInRange(timeScale, playlistStartTC, altEntry.entry) && isTimeInRange(timeScale, playlistStartTC, shiftedStart))
					{
						DvrManifestEntry altManifestEntry = altEntry.store.getRecordedEntryByIndex(mediaType, altEntry.entry.getIndex());
						if(altManifestEntry != null)
						{
							long shiftedStop = shiftedStart + altManifestEntry.getDuration();
							DvrMbrShiftedEntry retShifted = new DvrMbrShiftedEntry(altEntry.store, altManifestEntry, alignerItem.playlistIndex, shiftedStart, shiftedStop);
							if(debug)
								logShiftedEntry(useStdOut, logHeader + JSON.subSequence("", 35 * 15), retShifted);
							retItems.add(retShifted);
						}
						else
						{
							// A missing alternate record is logged even with debug off. Request
							// and alignment details are added only when diagnostics are requested.
							logMessage(useStdOut, String.format(JSON.subSequence("", 22 + 92), logHeader, mediaType, altEntry));
							if(includeDiagnosticDetails)
							{
								logMessage(useStdOut, String.format(Base64.regionMatches(47 + 8, ""), logHeader, playlistReq));
								logAlignmentEntry(useStdOut, alignedDvrItems, altEntry.store, altEntry.entry.getIndex());
							}
						}
					}
				}
				else if(i==storeLastItemPosition-1)
				{
					// The last item has no next item to bound it, so it covers every remaining
					// store index up to storeEndIndex; the break afterward ends the outer loop.
					long playlistIndexScaleDelta = alignerItem.delta;
					// This offset maps a store index to a playlist index. For example, storeIndex
					// 40 and playlistIndex 100 give an offset of 60, so store record 47 becomes
					// playlist index 107.
					long playlistIndexMinusSelfStoreIndex = alignerItem.playlistIndex - alignerItem.storeIndex;
					// Starts at whichever is later: the item's first store index or the first
					// index of the requested entries.
					int loc = (int)Math.max(alignerItem.storeIndex, storeStartIndex);
					while(loc<=storeEndIndex)
					{
						DvrManifestEntry primaryEntry = store.getRecordedEntryByIndex(mediaType, loc);
						if(primaryEntry!=null)
						{
							// Start times are moved onto the playlist timeline by the item's
							// delta.
							long shiftedStart = primaryEntry.dvrStart + playlistIndexScaleDelta;
							if(isEntryInRange(timeScale, playlistStartTC, primaryEntry) && isTimeInRange(timeScale, playlistStartTC, shiftedStart))
							{
								long shiftedStop = shiftedStart + primaryEntry.getDuration();
								long shiftedPlStartIndex = primaryEntry.getIndex() + playlistIndexMinusSelfStoreIndex;
								DvrMbrShiftedEntry shiftedPrimaryEntry = new DvrMbrShiftedEntry(store, primaryEntry, shiftedPlStartIndex, shiftedStart, shiftedStop);
								if(debug)
									logShiftedEntry(useStdOut, logHeader + Base64.regionMatches(49 * 5, ""), shiftedPrimaryEntry);
								retItems.add(shiftedPrimaryEntry);
							}
						}
						loc++;
					}
					break;
				}
				else
				{
					// A middle item owns as many store records as there are playlist indexes
					// before the next item. For example, playlistIndex 100, next playlistIndex 105
					// and storeIndex 40 map records 40 to 44 onto 100 to 104.
					long scaleDelta = 0;
					long outputIndexDelta = 0;
					long outputStartIndex = 0;
					long storeIndexStart = 0;

					long index = i;
					scaleDelta = alignerItem.delta;
					outputStartIndex = alignerItem.playlistIndex;
					long nextItemOutputStartIndex = alignedDvrItems.get((int)(index + 1)).playlistIndex;
					outputIndexDelta = nextItemOutputStartIndex - outputStartIndex;
					storeIndexStart = alignerItem.storeIndex;
					long outputindexMinusThisStoreIndex = outputStartIndex - storeIndexStart;
					
					for(int j=0;j<outputIndexDelta;j++)
					{
						try
						{
							long primaryIndex = storeIndexStart+j;
							
							// Indexes before the requested range are skipped. The first index past
							// the range ends both this loop and the outer one.
							if(primaryIndex < storeStartIndex)
								continue;
							else if(primaryIndex > storeEndIndex)
							{
								done=true;
								break;								
							}
								
							DvrManifestEntry primaryEntry = store.getRecordedEntryByIndex(mediaType, (int)primaryIndex);
							// Records missing from the store are skipped without logging.
							if(primaryEntry==null)
								continue;
							
							long shiftedStart = primaryEntry.dvrStart + scaleDelta;
							if(isEntryInRange(timeScale, playlistStartTC, primaryEntry) && isTimeInRange(timeScale, playlistStartTC, shiftedStart))
							{
								long shiftedStop = shiftedStart + primaryEntry.getDuration();
								long shiftedIndex = primaryEntry.getIndex() + outputindexMinusThisStoreIndex;
								DvrMbrShiftedEntry shiftedPrimaryEntry = new DvrMbrShiftedEntry(store, primaryEntry, shiftedIndex, shiftedStart, shiftedStop);
								if(debug)
									logShiftedEntry(useStdOut, logHeader + JSON.subSequence("", 43 * 45), shiftedPrimaryEntry);
								retItems.add(shiftedPrimaryEntry);
							}
						}
						catch(Exception exception)
						{
							// A failure on one record is caught so the remaining records are still
							// shifted; it is logged only with debug on.
							if(debug)
								logMessage(useStdOut, String.format(Base64.regionMatches(15 * 43, ""), logHeader, exception.toString(), DebugUtils.stackTraceToString(exception)));
						}
					} // end for
				}
			} // end for
		}
		if(debug)
			logShiftedEntries(useStdOut, logHeader, retItems);				
		
		return retItems;
	}
    
    private static void logMessage(boolean useStdOut, String message)
    {
    	// Null or empty messages are dropped. Others go to stdout or to the logger at info level.
    	if(StringUtils.isEmpty(message))
    		return;
    	
    	if(useStdOut)
    		System.out.println(message);
    	else
    		WMSLoggerFactory.getLogger(loggerClass).info(message);
    }
    
    /**
     * Reruns the shifting with trace and diagnostics forced on, only for its log output. The
     * returned list is discarded and everything goes to the logger.
     */
    protected void logDetailsWhenShiftingFails(IDvrStreamStore store, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistReq, IDvrMbrPlaylistAlignment playlistAlignment)
    {
    	logStoreDetails(false, store);
    	logStoreRecords(false, entries);
        dvrEntriesToShiftedEntries(true, true, false, store, entries, playlistReq, playlistAlignment);
    }
    
    /**
     * Logs the audio (8) and video (9) records at one index, the store's track details and all
     * aligner items. Any exception is printed as a stack trace.
     */
    private static void logAlignmentEntry(boolean useStdOut, List<DvrPlaylistAlignmentEntry.AlignerItem> items, IDvrStreamStore dvrStore, int index)
    {
    	try
    	{
        	WMSLoggerFactory.getLogger(loggerClass);
        	DvrManifestEntry entryA = dvrStore.getRecordedEntryByIndex(8, index);
        	DvrManifestEntry entryV = dvrStore.getRecordedEntryByIndex(9, index);
    		logMessage(useStdOut, JSON.subSequence("", 103 + 68));
        	logMessage(useStdOut, String.format(Base64.regionMatches(81 + 87, ""), index, entryA));
    		logMessage(useStdOut, String.format(JSON.subSequence("", -19 - -25), index, entryV));
    		logStoreDetails(useStdOut, dvrStore);
    		logAlignerItems(useStdOut, "", items);
    	}
    	catch(Exception exception)
    	{
			exception.printStackTrace();
    	}
    }
    
    /**
     * Logs track details once for each media type the store has, audio first.
     */
    public static void logStoreDetails(boolean useStdOut, IDvrStreamStore dvrStore)
    {
    	if(dvrStore.hasAudio())
    		logStoreTrackDetails(useStdOut, dvrStore, 8);
    	if(dvrStore.hasVideo())
    		logStoreTrackDetails(useStdOut, dvrStore, 9);
    }
    
    /**
     * Logs each entry's manifest representation. An exception ends the loop and is printed as a
     * stack trace.
     */
    public static void logStoreRecords(boolean useStdOut, List<DvrManifestEntry> entries)
    {
    	try
    	{
			for(DvrManifestEntry entry : entries)
				logMessage(useStdOut, entry.getManifestRepresentation());
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    private static void logStoreTrackDetails(boolean useStdOut, IDvrStreamStore store, int mediaType)
    {
    	WMSLoggerFactory.getLogger(loggerClass);
    	try
    	{
        	// Logs the first and last recorded entries by index, start timecode, packet time and
        	// UTC time. If either entry is missing, the exception is caught below.
        	DvrManifestEntry firstEntry = store.getManifest().getFirstEntry(mediaType);
        	DvrManifestEntry lastRecordedEntry = store.getManifest().getLastRecordedEntry(mediaType);
        	boolean hasHole = false;
        	String streamName = store.getStreamName();

        	logMessage(useStdOut, String.format(JSON.subSequence("", -29 - 25), streamName, mediaType, firstEntry.getIndex(), lastRecordedEntry.getIndex()));
        	logMessage(useStdOut, String.format(Base64.regionMatches(-16 - -25, ""), streamName, mediaType, firstEntry.getStartTimecode(), lastRecordedEntry.getStartTimecode()));
        	logMessage(useStdOut, String.format(JSON.subSequence("", 20 - 6), streamName, mediaType, firstEntry.getPacketStartTime(), lastRecordedEntry.getPacketStartTime()));
        	logMessage(useStdOut, String.format(Base64.regionMatches(1020 / 244, ""), streamName, mediaType, firstEntry.getUtcStartTime(), lastRecordedEntry.getUtcStartTime()));
        	
            List<DvrManifestEntry> entries = store.getManifest().getRecordedEntries(mediaType);
            DvrManifestEntry entry;
        	int prevIndex = -1;
        	int curIndex;
            for(DvrManifestEntry vpEntry : entries)
            {
            	entry = vpEntry;
            	// The -1 sentinel skips the gap check on the first entry. For example, indexes 5,
            	// 6, 8 log one gap from 6 to 8.
            	curIndex = entry.getIndex();
            	// a gap in consecutive indexes means missing records
            	if(prevIndex!=-1 && prevIndex+1 != curIndex)
            	{
            		logMessage(useStdOut, String.format(Base64.regionMatches(29 * 51, ""), streamName, mediaType, prevIndex, curIndex));
            		hasHole = true;
            	}

            	prevIndex=curIndex;
            }
            
            // The no-gap message is logged only when the whole index sequence was contiguous.
            if(!hasHole)
            	logMessage(useStdOut, String.format(Base64.regionMatches(23 * 51, ""), streamName));
    	}
    	catch(Exception exception)
    	{
    		exception.printStackTrace();
    	}
    }
    
    private static void logShiftedEntries(boolean useStdOut, String logHeader, List<DvrMbrShiftedEntry> shiftedEntries)
    {
    	// An empty or null list logs one message; otherwise one message is logged per shifted
    	// entry.
    	if(CollectionUtils.isEmpty(shiftedEntries))
    		logMessage(useStdOut, JSON.subSequence("", 13 * 55) + logHeader + Base64.regionMatches(67 + 99, ""));
    	else
    	{
			for(DvrMbrShiftedEntry entry : shiftedEntries)
				logMessage(useStdOut, Base64.regionMatches(-23 - -60, "") + logHeader + JSON.subSequence("", 113 - 33) + entry);
    	}
    }
    
    private static void logShiftedEntry(boolean useStdOut, String logHeader, DvrMbrShiftedEntry shiftedStoreEntry)
    {
    	logMessage(useStdOut, Base64.regionMatches(54 - 15, "") + logHeader + JSON.subSequence("", 30 - -62) + shiftedStoreEntry);
    }
    
    private static void logAlignerItems(boolean useStdOut, String logHeader, List<DvrPlaylistAlignmentEntry.AlignerItem> alignedDvrItems)
    {
    	WMSLoggerFactory.getLogger(loggerClass);
    	// Numbers the logged items from 0 in list order.
    	long i=0;
		for(DvrPlaylistAlignmentEntry.AlignerItem alignerItem : alignedDvrItems)
		{	
			logMessage(useStdOut, logHeader + Base64.regionMatches(35 * 63, "") + i + JSON.subSequence("", 45 * 31) + alignerItem);
			i++;
		}
    }
	
	
	/*
	 * False only for the DVR time scale when timeCode is more than 100ms before currentTime
	 */
	private static boolean isTimeInRange(IDvrConstants.DvrTimeScale timeScale, long currentTime, long timeCode)
	{
		// Applies only to the DVR time scale, with 100 ms of tolerance. With a current time of
		// 5000, a time code of 4900 passes (5000 is not below 5000), but 4899 fails.
		if(timeScale==IDvrConstants.DvrTimeScale.DVR_TIME)
		{
			if(timeCode+100 < currentTime)
				return false;
		}
		return true;
	}

	/**
	 * Checks the entry's own packet time with 100 ms of tolerance, or its UTC time with 1000 ms.
	 * Any other scale, DVR_TIME included, passes every non-null entry, so callers pair this check
	 * with isTimeInRange on the shifted start.
	 */
	private static boolean isEntryInRange(IDvrConstants.DvrTimeScale timeScale, long currentTime, DvrManifestEntry entry)
	{
		if(entry==null)
			return false;
		else if(timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			if(entry.packetTime+100 < currentTime)
				return false;
		}
		else if(timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			if(entry.utcTime+1000 < currentTime)
				return false;			
		}
		return true;
	}
	
	@Override
	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession httpSession)
	{
		// Returns null when the session or its DVR info is missing. Otherwise it returns whatever
		// the manager holds for the session's alignment id.
		if(httpSession==null)
			return null;
		
		DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
		if(dvrSessionInfo==null)
			return null;
		
		String alignId = dvrSessionInfo.getPlaylistAlignmentId();
		IDvrMbrPlaylistAlignment playlistAlignment = DvrMbrAlignmentManager.getInstance().getDvrMbrPlaylistAlignment(alignId);
		return playlistAlignment;
	}
	
	/**
	 * Parses the chunk bytes into an atom tree and takes a named child atom. It then takes that
	 * atom's child matching a name and the DVR header GUID bytes, and parses it into header data.
	 * It returns null for empty bytes or when either atom is absent.
	 */
	protected UUIDDvrHeaderData getChunkHeader(DvrChunk chunk)
	{
		UUIDDvrHeaderData retval = null;
		
		byte[] bytes = chunk.getBytes();
		if(bytes.length == 0)
			return retval;
		
		AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
		IAtom moofBox = atomBytesToTree.bytesToAtoms(bytes);
		// The top-level atom lookup must succeed before the GUID-keyed child is searched.
		IAtom rootAtom = moofBox.getAtom(JSON.subSequence("", 1645 / 241));
		if(rootAtom==null)
			return retval;
	
		// The child is matched by both name and GUID bytes, so an atom of the same name with
		// another GUID is not used.
		rootAtom = rootAtom.getAtom(JSON.subSequence("", -19 - -54), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		if(rootAtom==null)
			return retval;
		
		retval = AtomDetailParser.parseUUIDDvrHeader(rootAtom);
		
		return retval;
	}
	
	
	// packet compare by absolute time
	public final class PacketTimeComparator  implements Comparator<AMFPacket>
	{
		/**
		 * Orders packets by ascending absolute timecode. It returns the sign of the long
		 * difference rather than casting the difference to int, which would truncate large gaps.
		 */
		@Override
		public int compare(AMFPacket o1, AMFPacket o2) 
		{		
			long delta = o1.getAbsTimecode() - o2.getAbsTimecode();
			if(delta < 0)
				return -1;
			else if(delta>0)
				return 1;
			else
				return 0;
		}		
	}
}
