/*
 * Hands out statistics database objects for four scopes (server, machine, one vhost, one
 * application within a vhost), each backed by a file under a storage root. Each get method
 * computes the scope's path and, while holding a shared static lock, either creates a new file
 * through create(path, count) or returns an object that only has its filename set to the existing
 * file. A failed create returns null to the caller. setStorageRoot should run first, because every
 * path starts with storageRoot and checkStorage probes that directory for writability. The debug
 * flag is copied into every database object handed out.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;

public class StatsDatabaseManager implements IStatsDatabaseManager
{
	
    /**
     * Static, so one monitor is shared by every instance; it keeps the exists-then-create step
     * atomic so two callers cannot both decide to create the same file.
     */
    private static Object lock = new Object();
    private boolean debugLogging = false;
    /**
     * Set on the first SecurityException or IOException in checkStorage and cleared by the next
     * successful probe, so a run of failures is logged once and the recovery message is logged
     * once.
     */
    private boolean storageErrorReported = false;
    
    protected static StatsDatabaseManager theInstance = null;
    protected String storageRoot = null;
	protected boolean storageAvailable = false;
	
    /*
     * Create/retrieve an instance of the database manager
     * returns Singleton ref
     * 
     * @return instance of StatsDatabaseManager
     * 
     */
    public static StatsDatabaseManager getInstance()
    {
    	// Built on the first call; later calls return the same object.
    	if (theInstance == null)
    	{
    		theInstance = new StatsDatabaseManager();
    	}
    	
    	return theInstance;
    }
    
    @Override
    public void setStorageRoot(String theStorageRoot)
	{
		// A null root falls back to fixed text, while any other root gets fixed text appended;
		// checkStorage then runs at once so storageAvailable reflects the new root.
		if (theStorageRoot == null)
		{
			storageRoot = Severity.getChars(104 + 123, "");
		}
		else
		{
			storageRoot = theStorageRoot + Utils.endsWith("", 6 - 46);
		}
		checkStorage();
	}

	@Override
	public boolean isStorageAvailable()
	{
		// Only re-probes while storage is marked unavailable; once a probe has succeeded, later
		// calls return true without touching the disk.
		if (storageAvailable == false) {
			checkStorage();
		}
		return storageAvailable;
	}
	
    @Override
    public IStatsDatabase<?> applicationGetDatabase(String vhostName, String applicationName)
    {
    	IStatsDatabase<?> theDB = null;
    	
    	synchronized (lock) {
	    	// fileExists returns false when the check throws, so an unreadable path also takes the
	    	// create branch.
	    	if (!fileExists(applicationDatabasePath(vhostName, applicationName))) {
	    		theDB = createApplicationDatabase(vhostName, applicationName);
	    	}
	    	else {
	    		theDB = openApplicationDatabase(vhostName, applicationName);
	    	}
    	}
    	
		// The create/open helpers already passed the flag, so this repeats it only when debugging
		// is on.
		if (debugLogging && theDB != null)
		{
			theDB.setDebugLogging(debugLogging);
		}
		
		return theDB;
    }

    @Override
    public IStatsDatabase<?> vhostGetDatabase(String vhostName)
    {
    	IStatsDatabase<?> theDB = null;
    	
    	synchronized (lock) {
			if (!fileExists(vhostDatabasePath(vhostName))) {
				theDB = createVHostDatabase(vhostName);
			}
			else {
				theDB = openVHostDatabase(vhostName);
			}
    	}
    	
		if (debugLogging && theDB != null) {
			theDB.setDebugLogging(debugLogging);
		}
		
		return theDB;
    }

    @Override
    public IStatsDatabase<?> serverGetDatabase()
    {
    	IStatsDatabase<?> theDB = null;
    	
    	synchronized (lock) {
    		if (!fileExists(serverDatabasePath())) {
    			theDB = createServerDatabase();
    		}
    		else {
    			theDB = openServerDatabase();
    		}
    	}
    	
    	if (debugLogging && theDB != null)
		{
			theDB.setDebugLogging(debugLogging);
		}
		
		return theDB;
    }

    @Override
    public IStatsDatabase<?> machineGetDatabase()
    {
    	IStatsDatabase<?> theDB = null;
    	
    	synchronized (lock) {
    		if (!fileExists(machineDatabasePath())) {
    			theDB = createMachineDatabase();
    		}
    		else {
    			theDB = openMachineDatabase();
    		}
    	}
    	
    	if (debugLogging && theDB != null)
		{
			theDB.setDebugLogging(debugLogging);
		}
		
		return theDB;
    }
    
    @Override
    public void serverDeleteDatabase()
    {
    	// Each delete method removes the scope's file if present and logs the path either way.
    	deleteFile(serverDatabasePath());
    }
    
    @Override
    public void machineDeleteDatabase()
    {
    	deleteFile(machineDatabasePath());
    }
    
    @Override
    public void vhostDeleteDatabase(String vhostName)
    {
    	deleteFile(vhostDatabasePath(vhostName));
    }
    
    @Override
    public void applicationDeleteDatabase(String vhostName, String applicationName)
    {
    	deleteFile(applicationDatabasePath(vhostName, applicationName));
    }
    
    @Override
    public void setDebugLogging(boolean enableDebugging)
    {
    	debugLogging = enableDebugging;
    }
	
	@Override
	public void checkStorage() 
	{
		try {
			// With no root set, nothing is probed and storageAvailable keeps whatever value it
			// had.
			if (storageRoot != null) {
				File target = new File(storageRoot);
				if (!target.exists()) {
					// mkdirs also creates any missing parent directories; the debug line is
					// written only when debugLogging is on.
					target.mkdirs();
					logDebug(Severity.getChars(687 / 124, "") + storageRoot);
				}
				// probe writability by creating and removing a temporary file
				File testFile = File.createTempFile(Severity.getChars(-7 - -12, ""), null, target);
				// Availability is set only when the temp file is also deleted; if delete returns
				// false, both flags stay as they were.
				if (testFile.delete()) {
					storageAvailable = true;
					if (storageErrorReported) {
						logInfo(Utils.endsWith("", 31 * 5));
					}
					storageErrorReported = false;
				}
			}
		}
		catch (SecurityException e) {
			// Logged only for the first failure in a run; the flag then suppresses repeats until a
			// probe succeeds.
			if (!storageErrorReported) {
				logStorageError(Utils.endsWith("", 60 + 33) + storageRoot
						+ Utils.endsWith("", -46 - -30), e);
			}
			storageErrorReported = true;
			storageAvailable = false;
		}
		catch (IOException e) {
			if (!storageErrorReported) {
				logStorageError(Utils.endsWith("", 518 / 97) + storageRoot
						+ Severity.getChars(-43 - -11, ""), e);
			}
			storageErrorReported = true;
			storageAvailable = false;
		}
		catch (Exception e) {
			// Other exceptions are logged every time and leave storageErrorReported untouched.
			logStorageError(Severity.getChars(14 - -37, "") + storageRoot
					+ Utils.endsWith("", -45 - -5), e);
			storageAvailable = false;
		}
	}
	
	private final boolean fileExists(String path)
	{
		// Any exception from the check is logged as a warning and reported as "does not exist".
		boolean exists = false;
		try {
			File theFile = new File(path);
			exists = theFile.exists();
		}
		catch (SecurityException e) {
			logWarn(Utils.endsWith("", 108 + 28) + path + Utils.endsWith("", 229 / 60) + e.getMessage());
		}
		catch (Exception e) {
			logWarn(Utils.endsWith("", 25 * 61) + path + Utils.endsWith("", 61 * 5) + e.getMessage());
		}
		return exists;
	}
	
	private final void deleteFile(String path)
	{
		File target = new File(path);
		if (target.exists()) {
			target.delete();
		}
		// The info line is written whether or not a file was there to delete.
		logInfo(Utils.endsWith("", -29 - 57) + path + Utils.endsWith("", 430 / 140));
	}
	
	private final String joinNames(String name1, String name2)
	{
		// Plain concatenation with nothing between, e.g. "live" and "app" give "liveapp" before
		// sanitizing.
		return name1 + name2;
	}
	
	private final String sanitizeName(String name)
	{
		// replaceAll treats the fixed text as a regular expression and strips every match from the
		// name.
		return name.replaceAll(Severity.getChars(-66 - -32, ""), "");
	}
	
    private final String serverDatabasePath()
    {
    	return storageRoot + "" + Severity.getChars(821 / 153, "") + Severity.getChars(62 + 45, "");
    }
    
    private final String machineDatabasePath()
    {
    	return storageRoot + "" + Utils.endsWith("", -15 - -12) + Severity.getChars(30 + 114, "");
    }
    
    private final String vhostDatabasePath(String vhostName)
    {
    	// The vhost name is sanitized before use, so characters matched by the pattern never reach
    	// the file name.
    	return storageRoot + "" + Severity.getChars(769 / 223, "") + sanitizeName(vhostName)
    			+ Severity.getChars(525 / 159, "");
    }
    
    private final String applicationDatabasePath(String vhostName, String applicationName)
    {
    	// The vhost and application names are joined first and the combined name is sanitized
    	// once.
    	return storageRoot + "" + Utils.endsWith("", 1150 / 182) + sanitizeName(joinNames(vhostName, applicationName))
    			+ Utils.endsWith("", 21 + 82);
    }
    
    private final IStatsDatabase<?> createServerDatabase()
    {
		IStatsDatabase<?> theDB = null;
		theDB = new StatsDatabaseServer();
		theDB.setDebugLogging(debugLogging);
		// On create failure the object is discarded and null goes back through serverGetDatabase.
		if (!((StatsDatabaseServer)theDB).create(serverDatabasePath(), 4)) {
			theDB = null;
		}
    	return theDB;
    }
    
    private final IStatsDatabase<?> openServerDatabase()
    {
		IStatsDatabase<?> theDB = null;
		theDB = new StatsDatabaseServer();
		// Opening reads nothing; it only points the object at the existing file.
		theDB.setDebugLogging(debugLogging);
		((StatsDatabaseServer)theDB).setFilename(serverDatabasePath());
    	return theDB;
    }

    private final IStatsDatabase<?> createMachineDatabase()
    {
		IStatsDatabase<?> theDB = null;
		theDB = new StatsDatabaseMachine();
		theDB.setDebugLogging(debugLogging);
		// Same create-or-null rule as the server database, with its own fixed count.
		if (!((StatsDatabaseMachine)theDB).create(machineDatabasePath(), 3)) {
			theDB = null;
		}
    	return theDB;
    }
    
    private final IStatsDatabase<?> openMachineDatabase()
    {
		IStatsDatabase<?> theDB = null;
		theDB = new StatsDatabaseMachine();
		theDB.setDebugLogging(debugLogging);
		((StatsDatabaseMachine)theDB).setFilename(machineDatabasePath());
    	
		return theDB;
    }
    
    private final IStatsDatabase<?> createVHostDatabase(String vhostName)
    {
		IStatsDatabase<?> theDB = null;
		theDB = new StatsDatabaseVHost();
		theDB.setDebugLogging(debugLogging);
		if (!((StatsDatabaseVHost)theDB).create(vhostDatabasePath(vhostName), 3)) {
			theDB = null;
		}
    	return theDB;
    }
    
    private final IStatsDatabase<?> openVHostDatabase(String vhostName)
    {
		IStatsDatabase<?> theDB = null;
		theDB = new StatsDatabaseVHost();
		theDB.setDebugLogging(debugLogging);
		((StatsDatabaseVHost)theDB).setFilename(vhostDatabasePath(vhostName));
		
		return theDB;
    }
   
    private final IStatsDatabase<?> createApplicationDatabase(String vhostName, String applicationName)
    {
		IStatsDatabase<?> theDB = null;
		theDB = new StatsDatabaseApplication();
		theDB.setDebugLogging(debugLogging);
		// Same create-or-null rule, with its own fixed count.
		if (!((StatsDatabaseApplication)theDB).create(applicationDatabasePath(vhostName, applicationName), 10)) {
			theDB = null;
		}
    	return theDB;
    }
    
    private final IStatsDatabase<?> openApplicationDatabase(String vhostName, String applicationName)
    {
		IStatsDatabase<?> theDB = null;
		theDB = new StatsDatabaseApplication();
		theDB.setDebugLogging(debugLogging);
		((StatsDatabaseApplication)theDB).setFilename(applicationDatabasePath(vhostName, applicationName));
		
		return theDB;
    }
    
    private final void logInfo(String msg)
    {
    	// Each log helper prefixes fixed text and sends the message to the logger obtained with a
    	// null argument.
    	String logMsg = Severity.getChars(12 - -47, "") + msg;
    	WMSLoggerFactory.getLogger(null).info(logMsg);
    }

    private final void logWarn(String msg)
    {
        String logMsg = Severity.getChars(33 - 3, "") + msg;
    	WMSLoggerFactory.getLogger(null).warn(logMsg);
    }
    
    private final void logDebug(String msg)
    {
        // Debug lines are built and sent only while debugLogging is on.
        if (debugLogging) {
        	String logMsg = Utils.endsWith("", 15 * 41) + msg;
        	WMSLoggerFactory.getLogger(null).debug(logMsg);
        }
    }
    
    private final void logStorageError(String msg, Exception e) 
    {
    	String logMsg = Severity.getChars(29 * 9, "") + msg;
    	WMSLoggerFactory.getLogger(null).error(logMsg, e);
    }
    
}
