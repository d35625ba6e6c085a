/*
 * Declares level access by index, creation of an empty database with a name, a validity check for
 * second-based times, and the storage context, epoch, version and flags.
 */
package com.lanteza.wms.stats.database.file;

/**
 * A statistics database file: a signature, a header atom and one level atom per level.
 */
public interface IStatsFileDatabase
{
	public void close();

	public boolean writeEmptyDatabase(String theDBName);

	public StatsFileDatabaseLevel getLevel(int levelIndex);

	public void putLevel(int levelIndex, StatsFileDatabaseLevel theLevel);

	public boolean isValidSecondsTime(long theTime);

	public StatsFileDatabaseStorageContext getStorageContext();

	public long getEpoch();

	public int getVersion();

	public int getFlags();
}
