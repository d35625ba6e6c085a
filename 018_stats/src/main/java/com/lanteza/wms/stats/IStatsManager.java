/*
 * Declares the manager's life cycle: it is started with the server it samples and stopped with
 * stopManager. It also exposes the database manager it writes through, which a setter can replace,
 * and a rollup call that takes one database of any entry type.
 */
package com.lanteza.wms.stats;

import com.lanteza.wms.server.IServer;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;

/**
 * Samples the server, the machine, each vhost and each application on an interval and
 * writes the samples, rolled up to minutes, hours and days, into the statistics databases.
 */
public interface IStatsManager
{
	public void startManager(IServer server);

	public void stopManager();

	public void setStatsDatabaseManager(IStatsDatabaseManager statsDatabaseManager);

	public IStatsDatabaseManager getStatsDatabaseManager();

	public void rollup(IStatsDatabase<?> statsDatabase);

	public boolean isEnabled();

	public void setDebugLogging(boolean debugLogging);
}
