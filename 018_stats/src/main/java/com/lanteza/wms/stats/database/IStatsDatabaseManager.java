/*
 * Declares get and delete by scope: one server database, one machine database, one per vhost, and
 * one per vhost and application, all below the root set with setStorageRoot.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.stats.entry.StatsEntry;

/**
 * Finds (creating on first use) the statistics databases below the storage root.
 */
public interface IStatsDatabaseManager
{
	public void setStorageRoot(String theStorageRoot);

	public boolean isStorageAvailable();

	/**
	 * T is inferred from the caller's target type, so each scope hands back its own entry kind.
	 */
	public <T extends StatsEntry> IStatsDatabase<T> applicationGetDatabase(String vhostName, String applicationName);

	public <T extends StatsEntry> IStatsDatabase<T> vhostGetDatabase(String vhostName);

	public <T extends StatsEntry> IStatsDatabase<T> serverGetDatabase();

	public <T extends StatsEntry> IStatsDatabase<T> machineGetDatabase();

	public void serverDeleteDatabase();

	public void machineDeleteDatabase();

	public void vhostDeleteDatabase(String vhostName);

	public void applicationDeleteDatabase(String vhostName, String applicationName);

	public void setDebugLogging(boolean enableDebugging);

	public void checkStorage();
}
