/*
 * Pairs a reference counter with the file handle it guards.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.database.file.IStatsFileDatabase;

/**
 * Shared by every StatsDatabase of one file: counts the references to the file and
 * holds its open database handle.
 */
public class StatsDatabaseLock
{
	private int refCount = 0;
	private IStatsFileDatabase db = null;

	public int getRefCount()
	{
		return refCount;
	}

	public void incrementRefcount()
	{
		refCount++;
	}

	/**
	 * Returns the count after the decrement, so the caller sees 0 when the last reference is
	 * released.
	 */
	public int decrementRefCount()
	{
		return --refCount;
	}

	public IStatsFileDatabase getDb()
	{
		return db;
	}

	public void setDb(IStatsFileDatabase db)
	{
		this.db = db;
	}
}
