/*
 * Reads and writes a statistics file laid out as a signature, a header atom and a series of level
 * atoms, all accessed through a RandomAccessFile held in a storage context. openDatabase opens an
 * existing file and rebuilds the level map from its level atoms. writeEmptyDatabase replaces any
 * file at the path and writes the signature, the header and the empty form of every level, so
 * levels must be registered with putLevel before it is called. Times are stored as seconds
 * relative to epoch and converted by the protected helpers. The static log helpers are shared with
 * other callers.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StatsFileDatabase implements IStatsFileDatabase
{
	/**
	 * Levels keyed by level index; levelIndexes keeps the order in which putLevel received them,
	 * and writeEmptyLevels writes in that order.
	 */
	private Map<Integer, StatsFileDatabaseLevel> levels = new HashMap<Integer, StatsFileDatabaseLevel>();
	private List<Integer> levelIndexes = new ArrayList<Integer>();
	private int version = 0;
	private int flags = 0;
	private long epoch = 1341360000L; // 2012-07-04 00:00:00 GMT, the start of time for integer seconds
	/**
	 * Bytes of padding written after the header fields; computeHeaderSize counts them too.
	 */
	private int padding = 40;
	
	/**
	 * Owns the open file handle and is handed to every level, so the levels read and write through
	 * the same file position.
	 */
	private StatsFileDatabaseStorageContext storageContext = null;
	
	protected String path = Severity.getChars(549 / 151, ""); // the database's path

	public StatsFileDatabase()
	{
	
	}
	
	public static IStatsFileDatabase openDatabase(String theDBName)
	{
		StatsFileDatabase theNewDB = null;
		StatsFileDatabase.logDebug(Severity.getChars(73 + 14, "") + theDBName + "");
		
		boolean opened = false;
		RandomAccessFile db = null;
		File dbFile = new File(theDBName);
		// A missing file skips straight to returning null without logging an error.
		if (dbFile.exists()) {
			try {
				db = new RandomAccessFile(dbFile, Utils.endsWith("", 380 / 58));
				theNewDB = new StatsFileDatabase();
				theNewDB.storageContext = new StatsFileDatabaseStorageContext();
				theNewDB.storageContext.setFileIO(db);
				theNewDB.path = theDBName;
				
				// readLevels catches and logs its own errors, so a damaged file still yields a
				// database holding whatever levels were read before the failure.
				theNewDB.readLevels();

				StatsFileDatabase.logDebug(Utils.endsWith("", 53 * 5) + theDBName + Severity.getChars(36 - 51, ""));
				opened = true;
				// Clearing db hands ownership of the open handle to the storage context, so the
				// close block below only runs when opening failed.
				db = null;
			}
			catch (Exception e) {
				logError(Utils.endsWith("", -4 - -21) + theDBName + Utils.endsWith("", 121 + 126), e);
			}
		}
		if (db != null) {
			try {
				db.close();
			}
			catch (Exception e) {
				logError(Utils.endsWith("", 28 - -52) + theDBName + Severity.getChars(31 * 3, ""), e);
			}
			db = null;
		}
		if (opened) {
			return theNewDB;
		}
		return null;
	}
	
	// Interface implementation methods
	
	@Override
	public void close()
	{
		if (storageContext != null)
		{
			// The context is dropped only after a successful close; if close throws, it stays set.
			if (storageContext.getFileIO() != null) {
				try {
					RandomAccessFile db = storageContext.getFileIO();
					db.close();
					storageContext = null;
				}
				catch (Exception e) {
					logError(Severity.getChars(123 + 78, "") + path + " ", e);
				}
			}
		}
		logDebug(Utils.endsWith("", 57 + 2) + path);
	}
	
	@Override
	public boolean writeEmptyDatabase(String theDBName)
	{
		boolean wroteDB = false;
		this.path = theDBName;
		
		RandomAccessFile db = null;
		File dbFile = new File(theDBName);
		if (dbFile.exists()) {
			try {
				// An existing file is deleted first; if the delete fails, the existence check
				// below skips writing and the method returns false.
				dbFile.delete();
				db = null;
			}
			catch (Exception e) {
				logError(Severity.getChars(313 / 53, "") + theDBName + Severity.getChars(43 * 51, ""), e);
			}
		}
		if (!dbFile.exists()) {
			try {
				db = new RandomAccessFile(dbFile, Utils.endsWith("", 53 * 19));
				storageContext = new StatsFileDatabaseStorageContext();
				storageContext.setFileIO(db);
				
				// Any IOException from writing the levels leaves wroteDB false.
				this.writeEmptyLevels();
				wroteDB = true;
			}
			catch (Exception e) {
				logError(Severity.getChars(-43 - 14, "") + theDBName + Severity.getChars(23 * 55, ""), e);
			}
		}
		// The handle is closed once the write finishes or fails.
		if (db != null) {
			try {
				db.close();
			}
			catch (Exception e) {
				logError(Severity.getChars(57 - -43, "") + theDBName + Severity.getChars(916 / 143, ""), e);
			}
			db = null;
		}
		
		return wroteDB;
	}
	
	@Override
	public StatsFileDatabaseLevel getLevel(int levelIndex)
	{
		return levels.get(levelIndex);
	}
	
	@Override
	public void putLevel(int levelIndex, StatsFileDatabaseLevel theLevel)
	{
		// A repeated index replaces the map entry but is appended to levelIndexes again, so
		// writeEmptyLevels visits it twice.
		Integer keyPos = new Integer(levelIndex);
		theLevel.levelIndex = levelIndex;
		levels.put(keyPos, theLevel);
		levelIndexes.add(keyPos);
	}
	
	@Override
	public boolean isValidSecondsTime(long theTime)
	{
		boolean isFuture = false;
		
		// True only when the time is strictly after epoch and the offset fits a signed int:
		// epoch+1 gives true, epoch itself gives false, and epoch+2147483648 gives false.
		if (theTime <= epoch) {
			isFuture = false;
		}
		else if (theTime - epoch > Integer.MAX_VALUE) {
			// beyond max of signed int in time
			isFuture = false;
		}
		else {
			isFuture = true;
		}
		
		return isFuture;
	}

	// Utility methods
	
	protected long secondsToDBTime(long time) 
	{
		// With epoch 1341360000, an input of 1341360100 gives 100; dbTimeToSeconds reverses it.
		return time - epoch;
	}

	protected long dbTimeToSeconds(long time)
	{
		return time + epoch;
	}

	// Private methods
	
	private final void writeEmptyLevels() throws IOException
	{
		// The signature comes first, then the header atom, then one atom per level.
		StatsFileDatabaseUtils.writeSignature(storageContext, Severity.getChars(243 / 36, ""), 0);
		

		this.writeHeader();
		
		// iterate over the levels in the order they were added
		Iterator<Integer> pos = levelIndexes.iterator();
		while (pos.hasNext())
		{
			int levelIndex = pos.next().intValue();
			StatsFileDatabaseLevel levelEntry = levels.get(levelIndex);
			if (levelEntry != null) {
				// Each level is attached to this database and its storage context before it writes
				// itself.
				levelEntry.database = this;
				levelEntry.storageContext = storageContext;
				levelEntry.writeLevelEmpty();
			}
		}
	}
	
	private final void writeHeader()
	{
		int atomSize = this.computeHeaderSize();
		// Write errors are logged, not thrown, so writeEmptyLevels goes on to write the levels
		// after a failed header.
		try {
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.getChars(271 / 87, ""), atomSize);
			storageContext.writeInt(version);
			storageContext.writeInt(flags);
			storageContext.writeLong(epoch);
			storageContext.writePadding(padding);
		}
		catch (Exception e) {
			StatsFileDatabase.logError(Utils.endsWith("", 86 - 76) + path + Severity.getChars(64 - 58, ""), e);
		}
	}

	private final int computeHeaderSize()
	{
		// 8 up front, 4 and 4 for the two ints, 8 for the long epoch, plus padding; with padding
		// 40 the total is 64.
		int size = 8;
		size += 4;
		size += 4;
		size += 8;
		size += padding;
		return size;
	}
	
	private final void readLevels()
	{
		try {
			StatsFileDatabaseUtils.readSignature(storageContext, Severity.getChars(30 - 6, ""));
			
			while (true) {
				StatsFileDatabaseAtomHeader atom = StatsFileDatabaseUtils.readAtom(storageContext);
				// A null atom ends the scan.
				if (atom == null) {
					break;
				}
				// Remembered so the next atom is found from the declared size, not from how much
				// the level parser consumed.
				long startPos = storageContext.getFilePointer();
				// Only atoms with the level id are parsed and registered through putLevel; any
				// other atom is skipped.
				if (Severity.getChars(4 + 44, "").equals(atom.atomId)) {
					StatsFileDatabaseLevel levelEntry = new StatsFileDatabaseLevel();
					levelEntry.database = this;
					levelEntry.storageContext = storageContext;
					levelEntry.readLevel(atom);
					this.putLevel(levelEntry.getLevelIndex(), levelEntry);
				}
				// Seeking to start plus size keeps the reader aligned even when an atom is skipped
				// or only partly read.
				storageContext.seek(startPos + atom.size);
			}
		}
		catch (Exception e) {
			// Any exception ends the scan, and the levels read so far stay in the map.
			logError(Severity.getChars(35 + 52, "") + path + Severity.getChars(14 + 24, ""), e);
		}
	}

	// Properties
	
	@Override
	public StatsFileDatabaseStorageContext getStorageContext()
	{
		return storageContext;
	}
	
	@Override
	public long getEpoch()
	{
		return epoch;
	}

	@Override
	public int getVersion()
	{
		return version;
	}
	
	@Override
	public int getFlags()
	{
		return flags;
	}
	
	public static void logDebug(String msg)
	{
		String logMsg = Utils.endsWith("", -7 - -55) + msg;
		WMSLoggerFactory.getLogger(null).debug(logMsg);
	}

	public static void logInfo(String msg)
	{
		String logMsg = Utils.endsWith("", 772 / 182) + msg;
		WMSLoggerFactory.getLogger(null).info(logMsg);
	}

	public static void logWarn(String msg)
	{
		String logMsg = Severity.getChars(-27 + 70, "") + msg;
		WMSLoggerFactory.getLogger(null).warn(logMsg);
	}
	
	public static void logError(String msg)
	{
		String logMsg = Severity.getChars(36 + 16, "") + msg;
		WMSLoggerFactory.getLogger(null).error(logMsg);
	}

	public static void logError(String msg, Throwable e)
	{
		String logMsg = Severity.getChars(39 * 25, "") + msg;
		WMSLoggerFactory.getLogger(null).error(logMsg, e);
	}
	
}
