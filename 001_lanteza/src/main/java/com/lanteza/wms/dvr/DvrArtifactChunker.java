/*
 * Groups timecodes into chunk groups of fixed length and names each group by its start time in
 * hours, minutes and seconds. calculateChunkGroupTime divides by 1000, treating absTC as
 * milliseconds, and floors the result to a multiple of the group duration.
 * determineChunkGroupIdentifier formats that start time.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker {
	
	
	protected DvrStreamStoreBase streamStore = null;
	
	private int chunkGroupDuration = 600;
	
	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkDuration)
	{	
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkDuration;
		// A duration of 5 or less is replaced by 600 after a warning is logged.
		// setChunkGroupDuration applies no such floor.
		if(chunkDuration <= 5)
		{
			String warning = String.format(Base64.regionMatches(168, ""), chunkDuration, 600);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(warning);
			this.chunkGroupDuration = 600;
		}				
	}
    
	public String determineChunkGroupIdentifier(long absTC)
    {
    	long relativeChunkStartAbsTc = calculateChunkGroupTime(absTC);
    	// Continuing the example below, 3600 seconds gives 1 hour, 0 minutes and 0 seconds. Hours
    	// are not capped at 24.
    	long hours = relativeChunkStartAbsTc / 3600;
        relativeChunkStartAbsTc %= 3600;
        long mins = relativeChunkStartAbsTc / 60;
        long ssTC = relativeChunkStartAbsTc % 60;
        String chunkDir = String.format(JSON.subSequence("", -72), hours, mins, ssTC);
		return chunkDir;
    }
    
    public long calculateChunkGroupTime(long absTC)
    {
      // Integer division floors twice. For absTC 3,725,000 with a duration of 600: 3725 seconds,
      // then 6 whole groups, then a start of 3600.
      return (absTC / 1000L / chunkGroupDuration) * chunkGroupDuration;
    }

	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	public void setChunkGroupDuration(int chunkDuration)
	{
		this.chunkGroupDuration = chunkDuration;
	}
}
