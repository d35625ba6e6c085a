/*
 * Converts timestamps between DVR (recorded) time, packet time and UTC using the time-map entries
 * held in the inherited manifest. Each conversion first finds an anchor TimeMapRecord for the
 * input time on its own scale. It then adds the input's offset from that record onto the record's
 * timestamp on the target scale, and returns -1 when no anchor exists. UTC input is first snapped
 * by mapUTCToClosestUTC so that times falling in wall-clock gaps land on a recorded span. The list
 * getters collect matching entries while holding this object's monitor; if the manifest access
 * throws, they log the error and return what was gathered so far.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.IDvrConstants.DvrTimeScale;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Represents a dvr manifest which stores a map of packet/dvr/utc timestamps for frames/script packets
 */
public class DvrTimeMap extends DvrChannelManifest implements IDvrTimeMap {

	private static final Class<DvrTimeMap> logClass = DvrTimeMap.class;
    
    public DvrTimeMap()
    {
        super(998, false, 1, 0);
    }

    @Override
    public List<TimeMapRecord> getTimeMap()
    {
    	List<TimeMapRecord> timeMap = new ArrayList<TimeMapRecord>();
    	// Holding this instance's monitor keeps the iteration exclusive with any other code that
    	// synchronizes on the same DvrTimeMap.
    	synchronized (this)
    	{
    		try
    		{
    			Map<?, DvrManifestEntry> manifestMap = getRecordedIndexMap();
    			for (DvrManifestEntry entry : manifestMap.values())
    	        {
    				// The manifest can hold other entry types, and only time-map entries are kept.
    				if (entry instanceof DvrManifestTimeMapEntry )
    				{
    					TimeMapRecord rec = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
    					timeMap.add(rec);
    				}
    			}
    		}
    		catch (Exception e)
    		{
    			// The exception is logged rather than rethrown, so callers get a possibly partial
    			// list and never an exception.
    			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(0x5A9, ""), Base64.regionMatches(0x51, ""), contextStr, type), e);
    		}
    	}
    	
    	return timeMap; 
    }

    @Override
    public List<DvrManifestTimeMapEntry> getTimeMapEntries()
    {
    	List<DvrManifestTimeMapEntry> timeMap = new ArrayList<DvrManifestTimeMapEntry>();
    	synchronized (this)
    	{
    		try
    		{
    			Map<?, DvrManifestEntry> manifestMap = getRecordedIndexMap();
    			for (DvrManifestEntry entry : manifestMap.values())
    	        {
    				if (entry instanceof DvrManifestTimeMapEntry )
    				{
    					DvrManifestTimeMapEntry rec = ((DvrManifestTimeMapEntry)entry);
    					timeMap.add(rec);
    				}
    			}
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.subSequence("", 0x9), Base64.regionMatches(0x7A, ""), contextStr), e);
    		}
    	}
    	
    	return timeMap; 
    }

    /*
     * returns time map entries starting from 'time' parameter
     */
    public List<DvrManifestTimeMapEntry> getTimeMapEntries(long time)
    {
    	List<DvrManifestTimeMapEntry> timeMap = new ArrayList<DvrManifestTimeMapEntry>();
    	synchronized (this)
    	{
    		try
    		{
    			Map<?, DvrManifestEntry> manifestMap = getRecordedTimeMapTail(time, true);
    			for (DvrManifestEntry entry : manifestMap.values())
    	        {
    				if (entry instanceof DvrManifestTimeMapEntry )
    				{
    					DvrManifestTimeMapEntry rec = ((DvrManifestTimeMapEntry)entry);
    					timeMap.add(rec);
    				}
    			}
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.subSequence("", 0x3), Base64.regionMatches(0x28, ""), contextStr, type, time, e.getMessage()), e);
    		}
    	}
    	
    	return timeMap; 
    }

    /*
     * returns time map entries starting from 'time' parameter till 'endTime'
     */
    public List<DvrManifestTimeMapEntry> getTimeMapEntries(long time, long endTime)
    {
    	List<DvrManifestTimeMapEntry> timeMap = new ArrayList<DvrManifestTimeMapEntry>();
    	synchronized (this)
    	{
    		try
    		{
    			// Same filtering as the single-bound overload, but over a sub-map bounded at both
    			// ends in DVR time.
    			Map<?, DvrManifestEntry> manifestMap = getRecordedTimeSubMap(time, true, endTime, false);
    			for (DvrManifestEntry entry : manifestMap.values())
    	        {
    				if (entry instanceof DvrManifestTimeMapEntry )
    				{
    					DvrManifestTimeMapEntry rec = ((DvrManifestTimeMapEntry)entry);
    					timeMap.add(rec);
    				}
    			}
    		}
    		catch (Exception e)
    		{
    			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(0x5, ""), Base64.regionMatches(0x4BF, ""), contextStr, type, time, endTime, e.getMessage()), e);
    		}
    	}
    	
    	return timeMap; 
    }

    @Override
    public long utcToDvr(long utcTime)
    {
    	long dvrTime = -1;
    	// Snapping comes first so that a UTC time inside a gap resolves to the nearest recorded
    	// edge instead of extrapolating from the previous record. Example: a record with dvr 1000
    	// and utc 50000, and input utc 50300 inside its span, gives 1000 + 300 = 1300.
    	long newUtcTime = mapUTCToClosestUTC(utcTime);
    	TimeMapRecord rec = getTimeMappingByUtc(newUtcTime);
    	if (rec != null)
    	{
    		long offset = newUtcTime - rec.utcTimecode;
    		dvrTime = rec.dvrTime + offset;
    	}
    	return dvrTime;
	}
    
    /**
     * Records are walked in stored order, which is assumed ascending. A time at or before the
     * first record snaps to that record's UTC. After that, each previous record is treated as
     * covering a UTC span as long as the DVR gap to the next record. Times inside that span pass
     * unchanged, and times in the gap before the next record snap to the nearer edge. Times past
     * the last record pass through unchanged.
     */
    public long mapUTCToClosestUTC(long utcTime)
    {
    	// map UTC to closes UTC in the time map
    	// tries to find parallel line on UTC graph
    	TimeMapRecord mappedRecord = null;	    	
    	TimeMapRecord prevRec = null;
    	
    	List<DvrManifestEntry> recorded = getRecordedEntries();
		for (DvrManifestEntry entry : recorded)
        {
			if (entry instanceof DvrManifestTimeMapEntry)
			{
				TimeMapRecord rec = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
				if (prevRec == null)
				{
					// this is the first record in the time map
					if (utcTime <= rec.getUtcTimecode())
					{
						mappedRecord = rec;
						break;
					}
				}
				else
				{
					// normalize previous record and then compare
					long recPrevDur = rec.getDvrTime() - prevRec.getDvrTime();
					long prevNormalizedUtcTimecode = prevRec.utcTimecode;
					long currNormalizedUtcTimecode = prevNormalizedUtcTimecode + recPrevDur;
					
					if (utcTime >= prevNormalizedUtcTimecode && utcTime <= currNormalizedUtcTimecode)
					{
						// time falls in between prev and current records, map it as is
						mappedRecord = new TimeMapRecord(-1, -1, utcTime);
						break;
					}
					else if (utcTime <= rec.getUtcTimecode())
					{
						// time falls between this record and prev record - but between whom?
						long distanceToNormalizedPrev = utcTime - currNormalizedUtcTimecode;
						long distanceToCurrent = rec.getUtcTimecode() - utcTime;
						
						// Example: prev has dvr 0 and utc 10000, rec has dvr 5000 and utc 20000,
						// so the span is [10000, 15000]. Utc 16000 is 1000 from 15000 and 4000
						// from 20000, so it snaps to 15000. Utc 19000 snaps to 20000. Ties go to
						// the current record.
						if (distanceToNormalizedPrev < distanceToCurrent)
						{
							mappedRecord = new TimeMapRecord(-1, -1, currNormalizedUtcTimecode);
							break;
						}
						else
						{
							mappedRecord = rec;
							break;
						}
					}
				}
				
				prevRec = rec;
			}
        }
		
		if (mappedRecord != null)
		{
			// the time passed is somewhere within the time map
			return mappedRecord.getUtcTimecode();
		}
		else
		{
			// pass through
			return utcTime;
		}
    }
    
    
	@Override
	public long toDvr(long timeMs, DvrTimeScale timeScale)
	{
		// DVR_TIME, or any other scale, is returned unchanged.
		if (timeScale == DvrTimeScale.UTC_TIME)
		{
			return utcToDvr(timeMs);
		}
		else if (timeScale == DvrTimeScale.PACKET_TIME)
		{
			return ptToDvr(timeMs);
		}
		else
		{
			return timeMs;
		}
	}

    @Override
    public long ptToDvr(long ptTimeMs)
    {
    	long dvrTimeMs = -1;
    	// Example: an anchor with dvr 0 and pt 100, and input pt 3000, gives 0 + 2900 = 2900.
    	TimeMapRecord rec = getTimeMappingByPacketTime(ptTimeMs);
    	if (rec != null)
    	{
    		long offset = ptTimeMs - rec.packetTimecode;
    		dvrTimeMs = rec.dvrTime + offset;
    	}
    	return dvrTimeMs;
	}
    
    @Override
    public long dvrToUtc(long dvrTime)
    {
    	long utcTime = -1;
    	// Example: an anchor with dvr 1000 and utc 50000, and input dvr 1300, gives utc 50300.
    	TimeMapRecord rec = getTimeMappingByDvrTime(dvrTime);
    	if (rec != null)
    	{
    		long offset = dvrTime - rec.dvrTime;
    		utcTime = rec.utcTimecode + offset;
    	}
    	return utcTime;
	}

	@Override
	public boolean containsTime(long time, DvrTimeScale timeScale)
	{
		// For UTC this is true for any time at or after the first record, because the lookup
		// returns the last record even past the end of the map.
		return (getTimeMapping(time, timeScale) != null);
	}

    @Override
    public long dvrToPt(long dvrTimeMs)
    {
    	long ptTimeMs = -1;
    	TimeMapRecord rec = getTimeMappingByDvrTime(dvrTimeMs);
    	if (rec != null)
    	{
    		long offset = dvrTimeMs - rec.dvrTime;
    		ptTimeMs = rec.packetTimecode + offset;
    	}
    	return ptTimeMs;
	}
     
  	protected TimeMapRecord getTimeMappingByDvrTime(long dvrTimeMs)
  	{
  		// The anchor is whatever entry getRecordedEntryStartingBeforeTime returns; with none, the
  		// result is null and the callers return -1.
  		DvrManifestTimeMapEntry rec = (DvrManifestTimeMapEntry)getRecordedEntryStartingBeforeTime(dvrTimeMs, true);
  		return (rec == null)?null:rec.getTimeMapping(); 
	}

  	protected TimeMapRecord getTimeMapping(long timeMs, DvrTimeScale timeScale)
  	{
  		if (timeScale == DvrTimeScale.DVR_TIME)
    	{
    		return getTimeMappingByDvrTime(timeMs);
    	}
    	else if (timeScale == DvrTimeScale.PACKET_TIME)
    	{
    		return getTimeMappingByPacketTime(timeMs);
    	}
    	else if (timeScale == DvrTimeScale.UTC_TIME)
    	{
    		return getTimeMappingByUtc(timeMs);
    	}
    	return null;
	}
  	
  	protected TimeMapRecord getTimeMappingByPacketTime(long ptTimeMs)
	{
		TimeMapRecord timeMapping = null;
    	TimeMapRecord prevRec = null;
    	List<DvrManifestEntry> recorded = getRecordedEntries();
    	// Reversed so the scan runs newest first, letting the first match be the latest record
    	// whose span covers the time.
    	Collections.reverse(recorded);
		for (DvrManifestEntry entry : recorded)
        {
			if (entry instanceof DvrManifestTimeMapEntry)
			{
				TimeMapRecord rec = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
				if (prevRec == null)
				{
					// possible that this is the last record and we're out of bounds
					if (rec.getPacketTimecode()<=ptTimeMs)
					{
						timeMapping = rec;
						break;
					}
				}
				else
				{
					// else we're certain the time falls between the two
					long recPrevDur = prevRec.getDvrTime() - rec.getDvrTime();
					long ptDvrStartTime = rec.getPacketTimecode();
					long ptDvrEndTime = ptDvrStartTime + recPrevDur;
					if (ptTimeMs >= ptDvrStartTime && ptTimeMs <= ptDvrEndTime)
					{
						timeMapping = rec;
						break;
					}
				}
				prevRec = rec;
			}
        }
		return timeMapping;
	}

	protected TimeMapRecord getTimeMappingByUtc(long utcTimeMs)
	{
    	TimeMapRecord prevRec = null;
    	List<DvrManifestEntry> recorded = getRecordedEntries();
		for (DvrManifestEntry entry : recorded)
        {
			if (entry instanceof DvrManifestTimeMapEntry)
			{
				TimeMapRecord rec = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
				// possible that this is the last record and we're out of bounds
				// else we're certain the time falls between the two
				if (utcTimeMs < rec.getUtcTimecode())
				{
					return prevRec;
				}
				prevRec = rec;
			}
        }
		return prevRec;
	}

}
