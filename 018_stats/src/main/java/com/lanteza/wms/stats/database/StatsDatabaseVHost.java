/*
 * Vhost-scope statistics database over StatsEntryVHost entries; the constructor only sets the
 * inherited className to fixed text.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.stats.entry.StatsEntryVHost;

public class StatsDatabaseVHost extends StatsDatabase<StatsEntryVHost>
{
	/**
	 * Create an IStatsDatabase for vhost statistics.
	 */
    public StatsDatabaseVHost()
	{
		className = Severity.getChars(60 - 57, "ULjus");
	}
}
