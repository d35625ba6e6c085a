/*
 * Gathers machine, server, virtual host and application statistics every five seconds and stores
 * them in per-scope statistics databases. A single daemon scheduler thread runs run() on each
 * five-second boundary. Each pass stamps all of its entries with one shared time, fills one entry
 * per scope and hands it to queueEntry. A StatsManagerWorker on the server's handler thread pool
 * drains that queue, writes each entry at level 0 and then calls rollup, which folds the current
 * minute, hour and day into min, max and average entries one level up. startManager must run
 * before run() or the worker, because it sets the database manager, the handler pool and the
 * scheduler.
 */
package com.lanteza.wms.stats;

import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.stats.CurrentMachineStatistics;
import com.lanteza.wms.rest.stats.MonitoringConfig;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stats.database.IStatsDatabase;
import com.lanteza.wms.stats.database.IStatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseApplication;
import com.lanteza.wms.stats.database.StatsDatabaseMachine;
import com.lanteza.wms.stats.database.StatsDatabaseManager;
import com.lanteza.wms.stats.database.StatsDatabaseServer;
import com.lanteza.wms.stats.database.StatsDatabaseVHost;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.entry.StatsEntryApplication;
import com.lanteza.wms.stats.entry.StatsEntryMachine;
import com.lanteza.wms.stats.entry.StatsEntryServer;
import com.lanteza.wms.stats.entry.StatsEntryVHost;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class StatsManager implements IStatsManager, Runnable
{
	/**
	 * True only between a startManager call with monitoring enabled and a stopManager call; run()
	 * checks it so that a stop ends the self-rescheduling cycle.
	 */
	private boolean running		= false;
	private IServer server		= null;
	private IStatsDatabaseManager statsDatabaseManager	= null;

	private ScheduledExecutorService scheduler = null;
	private ScheduledFuture<?> scheduledFuture = null;
	private static IStatsManager instance = null;
	private boolean debugLogging = false;
	
	private ThreadPool handlerThreadPool = null;
	
	/**
	 * Creates the single instance lazily on the first call and returns that same object on every
	 * later call.
	 */
	public static IStatsManager getInstance()
	{
		WMSLoggerFactory.getLogger(null).debug(Severity.getChars(37 * 63, ""));
		if (instance == null)
			instance = new StatsManager();
		return instance;
	}
	
	@Override
	public void startManager(IServer server)
	{
		// The config is reloaded on every call, so the debug flags set at the end of this method
		// are refreshed even when the manager is already running.
		MonitoringConfig monitoringConfig = new MonitoringConfig();
		monitoringConfig.loadObject();
		if (!running)
		{
			this.server = server;

			// A manager passed in earlier through setStatsDatabaseManager is kept; only when none
			// exists is a default one created, rooted at the application home.
			if (statsDatabaseManager == null)
			{
				statsDatabaseManager = new StatsDatabaseManager();
				statsDatabaseManager.setStorageRoot(Bootstrap.getServerHome(Bootstrap.HOME_APP));
			}

			handlerThreadPool = server.getHandlerThreadPool();
			
			if (scheduler == null)
			{
				// The scheduler is created once with one daemon thread, so runs never overlap and
				// it does not keep the JVM alive. stopManager does not shut it down, so a later
				// start reuses it.
				scheduler = Executors.newScheduledThreadPool(1, new ThreadFactory()
				{
					public Thread newThread(Runnable r)
					{
						Thread thread = Executors.defaultThreadFactory().newThread(r);
						thread.setDaemon(true);
						thread.setName(Severity.getChars(2213-2167, ""));
						return thread;
					}
				});
			}

			// When monitoring is disabled nothing is scheduled and running stays false, so
			// isEnabled reports false.
			if (monitoringConfig.isEnabled())
			{
				scheduledFuture = scheduler.schedule(this, getMillisUntilNextInterval(), TimeUnit.MILLISECONDS);
				running = true;
			}
		}

		statsDatabaseManager.setDebugLogging(monitoringConfig.isStatsDatabaseManagerDebugEnabled());
		this.setDebugLogging(monitoringConfig.isStatsManagerDebugEnabled());
		this.logInfo(Utils.endsWith("", 47 * 29)+monitoringConfig.isEnabled());
	}

	@Override
	public void stopManager()
	{
		if (running)
		{
			running = false;
			if (scheduledFuture != null)
			{
				// Passing true interrupts a pass that is already running. A pass that still
				// reschedules itself afterwards will find running false on its next start and
				// return.
				scheduledFuture.cancel(true);
				scheduledFuture = null;
			}
			this.logInfo(Severity.getChars(795 / 156, ""));
		}
	}

	@Override
	public void setStatsDatabaseManager(IStatsDatabaseManager statsDatabaseManager)
	{
		this.statsDatabaseManager = statsDatabaseManager;
	}

	@Override
	public IStatsDatabaseManager getStatsDatabaseManager()
	{
		return this.statsDatabaseManager;
	}

	public void run()
	{
		// Returning here without rescheduling is what ends the cycle after stopManager.
		if (!running)
		{
			this.logError(Utils.endsWith("", 55 * 35));
			return;
		}
		
		if (statsDatabaseManager.isStorageAvailable())
		{
			DateTime now = StatsUtilsDateTime.getNow();
			// Every entry of one pass shares this second-precision time, so the machine, server,
			// vhost and application rows line up.
			now = StatsUtilsDateTime.getNormalizedToSeconds(now);
			
			collectMachineStats(now);
			collectServerStats(now);
			
			List<String> vhostNames = VHostSingleton.getVHostNames();
			for(String vhostName:vhostNames)
			{
				IVHost vhost = VHostSingleton.getInstance(vhostName);
				if (vhost == null)
					continue;
	
				collectVHostStats(now, vhost);
				
				List<String> appNames = vhost.getApplicationFolderNames();
				for(String appName:appNames)
				{
					IApplication app = null;
					// Applications that are not loaded are wrapped in a new Application object, so
					// every application folder still gets an entry.
					if (vhost.isApplicationLoaded(appName))
						app = vhost.getApplication(appName);
					else
						app = new Application(appName, vhost);
					
					if (app == null)
						continue;
					
					collectApplicationStats(now, vhostName, app);
				}
			}
		}
		
		// Rescheduling happens even when storage is unavailable, so collection resumes by itself
		// once storage returns.
		scheduledFuture = scheduler.schedule(this, getMillisUntilNextInterval(), TimeUnit.MILLISECONDS);
	}
	
	private final void collectMachineStats(DateTime now)
	{
		StatsEntryMachine entry = new StatsEntryMachine();
		entry.setDateTime(now);

		CurrentMachineStatistics stats = new CurrentMachineStatistics();
		stats.loadObject();

		// put stats into entry
		entry.setCPUUsage(stats.getCpuUser());
		// Dividing by 1,048,576 with a truncating cast turns 3,145,728 into 3.
		entry.setDiskUsage((int) (stats.getDiskUsed() / (1024 * 1024)));
		entry.setMemoryUsage((int) (stats.getMemoryUsed() / (1024 * 1024)));
		
		queueEntry(entry);
	}

	private final void collectApplicationStats(DateTime now, String vhostName, IApplication app)
	{
		StatsEntryApplication entry = new StatsEntryApplication();
		entry.setVHost(vhostName);
		entry.setApplicationName(app.getName());
		entry.setDateTime(now);

		// The rate is divided by 1024.0 and truncated, so 2,560.0 becomes 2.
		entry.setBandwidthIn((int) (app.getIoPerformanceCounter().getMessagesInBytesRate()/1024.0));
		entry.setBandwidthOut((int) (app.getIoPerformanceCounter().getMessagesOutBytesRate()/1024.0));

		// connection counters by client type index
		entry.setCupertinoConnectionCount((int) app.getConnectionCounter(2).getCurrent());
		// Each protocol reads its own counter index (0 through 6); the vhost total sums indexes 0
		// through 7.
		entry.setMPEGDashConnectionCount((int) app.getConnectionCounter(6).getCurrent());
		entry.setSanJoseConnectionCount((int) app.getConnectionCounter(4).getCurrent());
		entry.setSmoothConnectionCount((int) app.getConnectionCounter(3).getCurrent());
		entry.setRTMPConnectionCount((int) app.getConnectionCounter(0).getCurrent());
		entry.setRTSPConnectionCount((int) app.getConnectionCounter(1).getCurrent());
		entry.setWebMConnectionCount((int) app.getConnectionCounter(5).getCurrent());
		
		queueEntry(entry);
	}

	private final void collectServerStats(DateTime now)
	{
		StatsEntryServer entry = new StatsEntryServer();
		Server server = Server.getInstance();
		
		entry.setDateTime(now);
		entry.setConnectionCount((int) server.getConnectionCounter().getCurrent());
		entry.setBandwidthIn((int) (server.getIoPerformanceCounter().getMessagesInBytesRate()/1024.0));
		entry.setBandwidthOut((int) (server.getIoPerformanceCounter().getMessagesOutBytesRate()/1024.0));
		entry.setHeapMemory((int) (ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed()/(1024*1024)));
		
		queueEntry(entry);
	}

	private final void collectVHostStats(DateTime now, IVHost vhost)
	{
		StatsEntryVHost entry = new StatsEntryVHost();
		entry.setBandWidthIn((int) (vhost.getIoPerformanceCounter().getMessagesInBytesRate()/1024.0));
		entry.setBandwidthOut((int) (vhost.getIoPerformanceCounter().getMessagesOutBytesRate()/1024.0));
		int connectionCount = 0;
		// sum over all client type counters
		for(int i=0; i<8; i++)
		{
			// The compound assignment narrows each running sum back to int.
			connectionCount += vhost.getConnectionCounter(i).getCurrent();
		}
		entry.setConnectionCount(connectionCount);
		entry.setVHost(vhost.getName());
		entry.setDateTime(now);

		queueEntry(entry);
	}
	
	public void setDebugLogging(boolean debugLogging)
	{
		this.debugLogging = debugLogging;
	}

	private List<StatsEntry> pendingEntries = new ArrayList<StatsEntry>();
	private boolean workerQueued = false;
	/**
	 * Entries accumulate under the list lock. Only the first entry that arrives while no worker is
	 * pending starts a worker; later ones are picked up by that worker's drain loop.
	 */
	private final void queueEntry(StatsEntry entry)
	{
		boolean doRun = false;
		synchronized(pendingEntries)
		{
			pendingEntries.add(entry);
			if (!workerQueued)
			{
				logDebug(Severity.getChars(67 + 119, "")+entry+Severity.getChars(49 * 49, ""));
				
				workerQueued = true;
				doRun = true;
			}
			else
			{
				logDebug(Severity.getChars(47 * 3, "")+entry+Severity.getChars(54 + 8, ""));
			}
		}
		// The worker is submitted outside the synchronized block, so the lock is not held while
		// the thread pool accepts the task.
		if (doRun)
			handlerThreadPool.execute(new StatsManagerWorker());
	}
	
	/**
	 * Returns the time left until the next multiple of five seconds. For example, at 12,345 ms it
	 * computes 5,000 − 2,345 = 2,655, so the run lands at 15,000. Exactly on a boundary it returns
	 * a full 5,000, never 0.
	 */
	private final long getMillisUntilNextInterval()
	{
		DateTime now = StatsUtilsDateTime.getNow();
		long sec = 5*1000;
		return sec - (now.getMillis() % sec);
	}

	/**
	 * Drains pendingEntries one entry at a time until the queue is empty, then clears workerQueued
	 * so that the next queueEntry starts a new worker.
	 */
	private class StatsManagerWorker implements Runnable
	{
		public void run()
		{
			String currentThreadName = Thread.currentThread().getName();
			// The pool thread is renamed only while this task runs and gets its name back at the
			// end.
			Thread.currentThread().setName(Utils.endsWith("", 959 / 199));
			
			logDebug(Utils.endsWith("", 23 * 11));
			
			try
			{
				if (statsDatabaseManager.isStorageAvailable())
				{
					StatsEntry entry = null;
					IStatsDatabase statsDatabase = null;
					
					do
					{
						// Only the removal is locked; the database work below runs unlocked, so
						// collectors can keep queuing during writes.
						synchronized (pendingEntries)
						{
							if (pendingEntries.size() > 0)
							{
								entry = pendingEntries.remove(0);
								logDebug(Severity.getChars(376 / 73, "")+entry);
							}
							else
							{
								entry = null;
							}
						}
			
						if (entry != null)
						{
							statsDatabase = null;
							// The database is picked by entry type. Any entry that is not a
							// server, machine or vhost entry is cast to StatsEntryApplication.
							if (entry instanceof StatsEntryServer)
								statsDatabase = statsDatabaseManager.serverGetDatabase();
							else if (entry instanceof StatsEntryMachine)
								statsDatabase = statsDatabaseManager.machineGetDatabase();
							else if (entry instanceof StatsEntryVHost)
								statsDatabase = statsDatabaseManager.vhostGetDatabase(((StatsEntryVHost)entry).getVHost());				
							else
								statsDatabase = statsDatabaseManager.applicationGetDatabase(((StatsEntryApplication)entry).getVHost(), ((StatsEntryApplication)entry).getApplicationName());				
							
							if (statsDatabase != null)
							{
								try
								{
									if (statsDatabase.open())
									{
										// This local array shadows the field of the same name; it
										// only wraps the one entry for the level-0 write.
										StatsEntry[] pendingEntries = new StatsEntry[1];
										pendingEntries[0] = entry;
					
										boolean isSuccess = statsDatabase.write(0, pendingEntries);
										// The rollup runs only after a successful write, so each
										// aggregate includes the entry just stored.
										if (isSuccess)
											rollup(statsDatabase);
										else
											logError(Utils.endsWith("", 342 / 49)+pendingEntries[0]);
									}
									else
										logError(Severity.getChars(33 * 45, "")+statsDatabase.getFilename());
								}
								catch (Exception e)
								{
									logError(Severity.getChars(23 + 11, ""), e);
								}
								finally
								{
									// The database is closed after every entry whether the write
									// succeeded, failed or threw; errors from close are swallowed
									// so that the loop continues.
									if (statsDatabase != null)
									{
										try
										{
											statsDatabase.close();
										}
										catch (Exception e)
										{
						
										}
									}
								}
							}
							else
								logError(Severity.getChars(57 * 29, "")+entry);
						}
					} while(entry != null);
				}
			}
			catch (Exception e)
			{
				logError(Utils.endsWith("", 1024 / 214), e);
			}
			
			// This runs after the outer catch as well, so a failure does not leave workerQueued
			// set and block future workers.
			workerQueued = false;
			logDebug(Utils.endsWith("", 699 / 221));

			Thread.currentThread().setName(currentThreadName);
		}

		public void logDebug(String s)
		{
			// Prints only when debug logging is enabled, and does so at debug level, while the
			// outer logDebug uses info level.
			if (debugLogging)
				WMSLoggerFactory.getLogger(null).debug(Severity.getChars(730 / 117, "")+s);
		}

		public void logError(String s)
		{
			WMSLoggerFactory.getLogger(null).error(Severity.getChars(1603 / 232, "")+s);
		}

		public void logError(String s, Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Utils.endsWith("", 118 - 12)+s, e);
		}
	}

	/**
	 * For each of the three levels it aggregates the entries of the current minute, hour or day
	 * and writes min, max and average entries to the next level.
	 */
	@Override
	public void rollup(IStatsDatabase<?> statsDatabase)
	{
		// levels: 0 = minutes, 1 = hours, 2 = days
		for(int level=0; level<3; level++)
		{
			// tables: 0 = min, 1 = max, 2 = avg
			StatsEntry[] newDatabaseEntries = new StatsEntry[3]; 
			int[][] database = null; 
			long[] avg_temp = null; 
	
			logDebug(Utils.endsWith("", 1003 / 176)+StatsUtilsStrings.getLevelName(level));
			for(int type=0; type<3; type++)
			{
				// The three result entries take the concrete type that matches the database, so
				// their field count and layout fit what that database stores.
				if (statsDatabase instanceof StatsDatabaseServer)
					newDatabaseEntries[type] = new StatsEntryServer();
				else if (statsDatabase instanceof StatsDatabaseMachine)
					newDatabaseEntries[type] = new StatsEntryMachine();
				else if (statsDatabase instanceof StatsDatabaseVHost)
					newDatabaseEntries[type] = new StatsEntryVHost();				
				else if (statsDatabase instanceof StatsDatabaseApplication)
					newDatabaseEntries[type] = new StatsEntryApplication();				
				else
					newDatabaseEntries[type] = new StatsEntry();
				
				if (type == 0)
				{
					// The arrays are sized once, from the first entry's field count. Row 2 needs
					// no setup because Java zero-fills it and it is later overwritten with the
					// averages.
					database = new int[3][newDatabaseEntries[0].getFieldCount()]; 
					avg_temp = new long[newDatabaseEntries[0].getFieldCount()]; 
				}

				switch(type)
				{
					case 0:
						for(int i=0; i<database[0].length; i++)
							database[type][i] = Integer.MAX_VALUE;
						break;
					case 1:
						for(int i=0; i<database[0].length; i++)
							database[type][i] = 0;
						break;
					case 2:
						for(int i=0; i<database[0].length; i++)
							avg_temp[i] = 0;
						break;
				}
			}
			
			DateTime searchDateTime = null;
			List<StatsEntry> entries = null;
	
			switch(level)
			{
				case 0:
					searchDateTime = StatsUtilsDateTime.getNormalizedToMinutes();
					break;
					
				case 1:
					searchDateTime = StatsUtilsDateTime.getNormalizedToHours();
					break;
					
				case 2:
					int hoursOffset = StatsUtilsDateTime.getHoursOffsetFromUTC();
					// The day bucket is moved by the local offset from UTC, so it starts at the
					// local day boundary.
					searchDateTime = StatsUtilsDateTime.getNormalizedToDays().plusHours(hoursOffset);
					break;
			}
			
			entries = null;
			logDebug(Utils.endsWith("", -9 - 51)+searchDateTime);
			
			switch(level)
			{
				case 0:
					// Level 0 holds only raw samples in table 0, so min, max and sum all come from
					// the same rows. For field values 3, 7 and 5 this gives min 3, max 7 and
					// average 15/3 = 5.
					entries = statsDatabase.read(level, 0, searchDateTime, null);
					logDebug(Utils.endsWith("", 52 + 21)+entries.size()+Utils.endsWith("", -17 - -1));
					
					for(StatsEntry entry:entries)
					{
						logDebug(Utils.endsWith("", 12 + 39)+entry);
						int[] data = entry.getFieldData();
						for(int i=0; i<entry.getFieldCount(); i++)
						{
							if (database[0][i] > data[i])
								database[0][i] = data[i];
							if (database[1][i] < data[i])
								database[1][i] = data[i];
							avg_temp[i] += data[i];
						}
					}
					
					for(int i=0; i<database[2].length; i++)
					{
						// Integer division truncates: a sum of 16 over 3 entries gives 5.
						database[2][i] = (int) (avg_temp[i] / entries.size());
					}
					
					break;
				case 1:
				case 2:
					// Higher levels read the min table for the minimum, the max table for the
					// maximum and the average table for the average. The result is therefore an
					// average of averages, not of raw samples.
					for(int type=0; type<3; type++)
					{
						entries = statsDatabase.read(level, type, searchDateTime, null);
						logDebug(Severity.getChars(461 / 146, "")+StatsUtilsStrings.getTableAndLevelName(level, type)+Severity.getChars(646 / 188, "")+entries.size()+Severity.getChars(35 * 59, ""));
				
						for(StatsEntry entry:entries)
						{
							if (type == 0)
								logDebug(Utils.endsWith("", 37 * 9)+entry);
							
							int[] data = entry.getFieldData();
							for(int i=0; i<entry.getFieldCount(); i++)
							{
								switch(type)
								{
									case 0:
											if (database[0][i] > data[i])
												database[0][i] = data[i];
										break;
									case 1:
										if (database[1][i] < data[i])
											database[1][i] = data[i];
										break;
									case 2:
										avg_temp[i] += data[i];
										break;
								}
							}
						}
						
						if (type == 2)
						{
							for(int i=0; i<database[2].length; i++)
							{
								database[2][i] = (int) (avg_temp[i] / entries.size());
							}
						}
					}
					break;
			}
			
			// Level 2 results go to level 3, so a single rollup call writes to levels 1, 2 and 3.
			int levelNext = level + 1;
			logDebug(Utils.endsWith("", -66 - 50) + StatsUtilsStrings.getLevelName(levelNext));
			
			for(int type=0; type<3; type++)
			{
				newDatabaseEntries[type].setFieldData(database[type]);
				// All three entries are stamped with the bucket start, not the sample time, so
				// each pass records the same bucket time again for the current minute, hour and
				// day.
				newDatabaseEntries[type].setDateTime(searchDateTime);
				logDebug(Utils.endsWith("", 27 * 21) + StatsUtilsStrings.getTableName(type)+Severity.getChars(822 / 155, "") + newDatabaseEntries[type]);
			}
			
			statsDatabase.write(levelNext, newDatabaseEntries);
		}
	}

	public void logDebug(String s)
	{
		// Debug output from the manager is written at info level, but only while debugLogging is
		// set.
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Utils.endsWith("", 934 / 221) + s);
	}

	public void logInfo(String s)
	{
		WMSLoggerFactory.getLogger(null).info(Severity.getChars(1402 / 230, "") + s);
	}
	
	public void logWarn(String s)
	{
		WMSLoggerFactory.getLogger(null).warn(Severity.getChars(-52 + 57, "") + s);
	}

	public void logError(String s)
	{
		WMSLoggerFactory.getLogger(null).error(Utils.endsWith("", 7 * 45)+s);
	}

	@Override
	public boolean isEnabled()
	{
		// Reports the running flag, not the configuration, so it is false before start, after
		// stop, and whenever monitoring was disabled at start.
		return running;
	}


}
