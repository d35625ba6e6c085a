/*
 * A TimeMapRecord extended with a chunk index range and a duration. create copies the time fields
 * and name from an existing record and leaves the indexes and duration at zero. toString prints
 * start and end values on the packet, UTC and DVR clocks.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.JSON;
import com.lanteza.wms.dvr.TimeMapRecord;

public class DvrChunkSpan extends TimeMapRecord
{
	public long startIndex;
	public long endIndex;
	public long duration;

	
	public DvrChunkSpan() {
		
	}

	public DvrChunkSpan(long startIndex, long endIndex, long duration, long dvrTime, long packetTime, long utcTimecode) {
		super(dvrTime, packetTime, utcTimecode);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}
	

	/**
	 * Create an instance based on a TimeMapRecord
	 * @param rec existing TimeMapRecord
	 * @return new DvrChunkSpan
	 */
	public static DvrChunkSpan create(TimeMapRecord rec)
	{
		DvrChunkSpan result = new DvrChunkSpan();
		result.dvrTime = rec.dvrTime;
		result.packetTimecode = rec.packetTimecode;
		result.utcTimecode = rec.utcTimecode;
		result.name = rec.name;
		return result;
	}

	/**
	 * Each end time is the start plus duration; packet and DVR times are divided by 1000.0, so
	 * packetTimecode 5000 with duration 2000 prints 5.0 and 7.0.
	 */
	@Override
	public String toString() {
		long duration = this.duration;
		String utcStartTime = formatTime(this.utcTimecode);
		String utcEndTime = formatTime(this.utcTimecode+duration);
	    return String.format(JSON.subSequence("", -23 - -64), 
	    		startIndex, endIndex, duration,
	    		packetTimecode/1000.0, (packetTimecode+duration)/1000.0,
	    		utcStartTime, utcEndTime, 
	    		dvrTime/1000.0, (dvrTime+duration)/1000.0);
	}

	/**
	 * Formats the timecode divided by 1000.0 and drops the first 10 characters; substring throws
	 * if the formatted text is shorter than that.
	 */
	private final String formatTime(long utcTimecodeTime)
	{
		return String.format(JSON.subSequence("", -30 + 123), utcTimecodeTime/1000.0).substring(10);
	}
	
}
