/*
 * Tracks the current DVR time and the time stored content was last purged.
 */
package com.lanteza.wms.dvr;

public interface IDvrPurgeController
{
	public long getCurrentTime();
	public void setCurrentDvrTime(long time);
	public long getLastPurgeTime();
}
