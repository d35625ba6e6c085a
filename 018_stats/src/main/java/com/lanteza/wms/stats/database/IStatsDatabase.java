/*
 * Declares open and close, a time-range read of one table of one level, and a row write across a
 * level's tables.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.entry.StatsEntry;

import java.util.List;

import org.joda.time.DateTime;

/**
 * A statistics database of one kind of entry (server, machine, vhost or application).
 */
public interface IStatsDatabase<T extends StatsEntry>
{
	public String getFilename();

	public boolean open();

	/**
	 * Reads the rows of a table of a level from timeStart up to timeEnd (null: up to the last row).
	 */
	public <E extends StatsEntry> List<E> read(int level, int table, DateTime timeStart, DateTime timeEnd);

	/**
	 * Writes one row to a level, an entry for each table of the level.
	 */
	public boolean write(int level, StatsEntry[] entries);

	public void close();

	public void setDebugLogging(boolean debugLogging);

	public void dumpDebug();
}
