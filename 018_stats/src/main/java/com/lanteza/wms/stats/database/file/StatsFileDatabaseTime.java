/*
 * Mutable result filled in place by lookups such as findTime.
 */
package com.lanteza.wms.stats.database.file;

/**
 * A row of a level and its time in seconds since 1970 (-1 when not found).
 */
public class StatsFileDatabaseTime
{
	public int row = -1;
	public long time = -1;
}
