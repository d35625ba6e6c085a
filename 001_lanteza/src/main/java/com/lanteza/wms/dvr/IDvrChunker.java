/*
 * Maps an absolute timecode to a chunk group identifier, with a settable group duration.
 */
package com.lanteza.wms.dvr;

public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long absTC);
	public int getChunkGroupDuration();
	public void setChunkGroupDuration(int chunkDuration);
}
