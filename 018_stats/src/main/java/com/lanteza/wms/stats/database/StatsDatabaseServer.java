/*
 * Server-scope statistics database over StatsEntryServer entries; the constructor only sets the
 * inherited className to fixed text.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryServer;

public class StatsDatabaseServer extends StatsDatabase<StatsEntryServer>
{
	/**
	 * Create an IStatsDatabase for server statistics.
	 */
    public StatsDatabaseServer()
	{
		className = Severity.getChars(47 * 41, "");
	}
}
