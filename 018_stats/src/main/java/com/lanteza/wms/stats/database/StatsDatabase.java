/*
 * Stores fixed-width integer stats rows in a per-file database with four round-robin levels
 * (5-second, minute, hour and day), reading rows back as entries of the subclass's entry type.
 * Each public operation takes a shared StatsDatabaseLock from a static map keyed by filename,
 * synchronizes on it, works through the file handle kept on that lock, and then drops its
 * reference. open() keeps its reference, so instances using the same filename share one handle.
 * close() gives that reference back and closes the handle only when it is the last holder.
 * create() must build a new file before open() can use it, and create() or setFilename() supplies
 * the filename that every other method uses.
 */
package com.lanteza.wms.stats.database;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.stats.database.file.IStatsFileDatabase;
import com.lanteza.wms.stats.database.file.IStatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabase;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseLevel;
import com.lanteza.wms.stats.database.file.StatsFileDatabaseTime;
import com.lanteza.wms.stats.entry.StatsEntry;
import com.lanteza.wms.stats.utils.StatsUtilsDateTime;
import com.lanteza.wms.stats.utils.StatsUtilsStrings;

import java.io.File;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public abstract class StatsDatabase<T extends StatsEntry> implements IStatsDatabase<T>
{
	/**
	 * Shared by all instances, so each file has one lock, one reference count and one open handle.
	 * It is read and changed only inside synchronized (locks).
	 */
	private volatile static Map<String, StatsDatabaseLock> locks = new HashMap<String, StatsDatabaseLock>();
	private String filename = null;
	private boolean debugLogging = false;
	/**
	 * Prefixed to every log message; the subclass constructors replace it with their own name.
	 */
	protected String className = Utils.endsWith("", 53 * 21);

	/*
	 * IStatsDatabase
	 */

	public String getFilename()
	{
		return filename;
	}

	/**
	 * @see com.lanteza.wms.stats.database.IStatsDatabase#setFilename(String filename)
	 */
	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	/**
	 * @see com.lanteza.wms.stats.database.IStatsDatabase#create(String, int)
	 */
	@SuppressWarnings("resource")
	public boolean create(String filename, int fieldCount)
	{
		// assume that the create was a failure
		boolean success = false;

		// The reference taken here is released before create returns, so a newly created file is
		// not left open.
		StatsDatabaseLock lock = acquireLock(filename);
		synchronized (lock)
		{
			StatsFileDatabase db = new StatsFileDatabase();
			try
			{
				// set the level objects for the database
				this.filename = filename;
				// Only indexes 0 to 3 are visited, so the default branch never runs. Worked sizes:
				// 8640 rows at 5 s cover 12 hours, 4320 minutes cover 3 days, 720 hours cover 30
				// days, and 365 days cover a year. Level 0 has one table and the other levels have
				// three.
				for (int levelIndex = 0; levelIndex < 4; levelIndex++)
				{
					// create a new level object
					StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();
					level.setFieldCount(fieldCount);

					logDebug(Utils.endsWith("", 59 * 19) + this.filename + Severity.getChars(360 / 86, "") + StatsUtilsStrings.getLevelName(levelIndex));

					// set the properties for each of the levels
					switch (levelIndex)
					{
					// second-level
					case 0:
						level.setRowCountMax(8640);
						level.setTableCount(1);
						level.setTimeIncrement(5);
						break;

					// minute-level
					case 1:
						level.setRowCountMax(4320);
						level.setTableCount(3);
						level.setTimeIncrement(60);
						break;

					// hour-level
					case 2:
						level.setRowCountMax(720);
						level.setTableCount(3);
						level.setTimeIncrement(3600);
						break;

					// day-level
					case 3:
						level.setRowCountMax(365);
						level.setTableCount(3);
						level.setTimeIncrement(86400);
						break;

					// invalid level
					default:
						logError(Utils.endsWith("", 779 / 138) + this.filename + Severity.getChars(11 * 43, "") + levelIndex);
						level = null;
						break;
					}

					// set the level object in the database object
					if (level != null)
						db.putLevel(levelIndex, level);
				}

				// create an empty database with the information from the objects
				db.writeEmptyDatabase(this.filename);
				db.close();
				// Nulling the handle marks success, so the finally block neither closes it twice
				// nor deletes the file that was just written.
				db = null;
				logInfo(Utils.endsWith("", 8 + 56) + this.filename + Severity.getChars(58 - -36, ""));
				success = true;
			}
			catch (Exception e)
			{
				logError(Severity.getChars(-19 - -20, "") + filename + Severity.getChars(13 * 33, "") + e);
			}
			finally
			{
				// be sure to close the database handle and remove the partial file
				if (db != null)
				{
					// db is still non-null only when an exception was thrown before the handle was
					// nulled, so the half-written file is closed and removed.
					try
					{
						db.close();
						File file = new File(this.filename);
						if (file.exists())
							file.delete();
					}
					catch (Exception e)
					{
						logError(Severity.getChars(52 - -20, "") + this.filename + Utils.endsWith("", 818 / 131));
					}
				}
			}

			// release our lock on the database filename
			releaseLock(this.filename);
		}

		return success;
	}

	/**
	 * @see com.lanteza.wms.stats.database.IStatsDatabase#open()
	 */
	@SuppressWarnings("resource")
	public boolean open()
	{
		boolean success = false;

		// make sure the filename has been set
		if (filename != null)
		{
			// On success this reference is not released here; it stays held for the life of the
			// shared handle and is given back by close().
			StatsDatabaseLock lock = acquireLock(filename);
			synchronized (lock)
			{
				logDebug(Severity.getChars(269 / 44, "") + lock.getRefCount() + " " + filename);

				// already have a handle to the database
				if (lock.getDb() != null)
					success = true;
				else
				{
					// open up the stats database
					try
					{
						// open the filename
						lock.setDb(StatsFileDatabase.openDatabase(filename));
						if (lock.getDb() != null)
							success = true;
						else
							logError(Severity.getChars(-30 - 44, "") + filename);
					}
					catch (Exception e)
					{
						// No handle was kept, so the reference taken at the start of open is
						// dropped.
						logException(Utils.endsWith("", 27 + 124) + filename + " ", e);

						// release this lock
						releaseLock(filename);
					}
				}
			}
		}
		else
		{
			// invalid file name
			logError(Utils.endsWith("", 120 + 32));
		}

		return success;
	}

	/**
	 * @see com.lanteza.wms.stats.database.IStatsDatabase#read(int, int, DateTime, DateTime)
	 */
	public List<T> read(int level, int table, DateTime timeStart, DateTime timeEnd)
	{
		// On any failure the caller gets an empty list, never null.
		List<T> list = new LinkedList<T>();
		StatsDatabaseLock lock = acquireLock(filename);
		synchronized (lock)
		{
			try
			{
				// The handle lives on the shared lock, so reads work only after open() has been
				// called for this filename.
				IStatsFileDatabase db = lock.getDb();
				if (db != null)
				{
					int timeStartSecs;
					int rowEnd = -1;

					IStatsFileDatabaseLevel dbLevel = db.getLevel(level);
					if (dbLevel != null)
					{
						// normalize to this level
						switch (level)
						{
						// second-level
						case 0:
							// The start time is truncated to the level's unit so that it can equal
							// a stored row time.
							timeStart = StatsUtilsDateTime.getNormalizedToSeconds(timeStart);
							break;

						// minute-level
						case 1:
							timeStart = StatsUtilsDateTime.getNormalizedToMinutes(timeStart);
							break;

						// hour-level
						case 2:
							timeStart = StatsUtilsDateTime.getNormalizedToHours(timeStart);
							break;

						// day-level
						case 3:
							timeStart = StatsUtilsDateTime.getNormalizedToDays(timeStart);
							break;
						}

						// find the latest time in the database
						StatsFileDatabaseTime topTime = new StatsFileDatabaseTime();
						// A start later than the newest row is pulled back to that row, so the
						// lookup below can still find it.
						if (dbLevel.getLastTime(topTime))
						{
							if (StatsUtilsDateTime.compare(timeStart, toDateTime(topTime.time)) > 0)
								timeStart = toDateTime(topTime.time);
						}

						// find the time information for the begin time
						timeStartSecs = toEpochSeconds(timeStart);
						StatsFileDatabaseTime beginTime = new StatsFileDatabaseTime();
						// If no row matches the start time, an error is logged and the list stays
						// empty.
						if (dbLevel.findTime(timeStartSecs, beginTime))
						{
							// find the row following the end time
							if (timeEnd != null)
							{
								StatsFileDatabaseTime endTime = new StatsFileDatabaseTime();
								// rowEnd is exclusive, one past the row of timeEnd. If timeEnd is
								// null or not found, the read runs up to rowLast.
								if (dbLevel.findTime(toEpochSeconds(timeEnd), endTime))
									rowEnd = endTime.row + 1;
							}

							// get the important variables
							int rowFirst = beginTime.row;
							int rowLast = dbLevel.getRowCountCurrent();

							if (rowLast == dbLevel.getRowCountMax() && topTime.row == 0)
								rowLast = dbLevel.getRowCountMax();

							if (rowEnd != -1)
								rowLast = rowEnd;

							// count the rows, allowing for a range that wraps the circular buffer
							int rowMax = dbLevel.getRowCountMax();
							int rowCount;
							// A range that wraps the circular buffer is counted across the end.
							// For example, rowMax 8640, rowFirst 8600 and rowLast 40 give 8640 -
							// (8600 - 40) = 80 rows: 40 at the end and 40 at the start.
							if (rowLast < rowFirst)
								rowCount = rowMax - (rowFirst - rowLast);
							else
								rowCount = rowLast - rowFirst;

							logDebug(Utils.endsWith("", 27 - 31) + rowFirst + Severity.getChars(79 + 18, "") + rowLast + Utils.endsWith("", -7 - 25) + rowCount);

							// buffers for holding the data
							long[] times = new long[rowCount];

							// get the times in a sorted array
							rowCount = dbLevel.getTimes(rowFirst, rowCount, times);

							// allocate the memory
							int rowSize = dbLevel.getRowStorageSize();
							// This is sized from the count that getTimes returned, which may be
							// smaller than the count requested.
							byte[] data = new byte[rowSize * rowCount];
							int fieldSize = dbLevel.getBytesPerField();

							// read the database rows
							int offset = 0;
							if (dbLevel.readRows(table, rowFirst, rowCount, data, offset))
							{
								// The buffer holds rows back to back, so offset only moves forward
								// through all the rows.
								offset = 0;
								for (int row = 0; row < rowCount; row++)
								{
									// A failure on one row is logged and that row is skipped; the
									// remaining rows are still decoded.
									try
									{
										DateTime dateTime = toDateTime(times[row]);
										int[] fieldData = null;
										// The entry is created by reflection, so the entry class
										// needs an accessible no-argument constructor.
										T statsEntry = (T) getTypeParameterClass().newInstance();
										statsEntry.setDateTime(dateTime);
										// Each stored field takes fieldSize bytes. For example, a
										// rowSize of 40 with 4-byte fields decodes into 10 ints.
										int fieldCount = rowSize / fieldSize;
										fieldData = new int[fieldCount];
										for (int i = 0; i < fieldCount; i++)
										{
											fieldData[i] = BufferUtils.byteArrayToInt(data, offset, fieldSize);
											offset += fieldSize;
										}
										statsEntry.setFieldData(fieldData);

										logDebug(Severity.getChars(45 - 6, "") + StatsUtilsStrings.getTableAndLevelName(level, table) + Utils.endsWith("", 170 / 40) + timeStart + Utils.endsWith("", 49 * 39) + statsEntry + Severity.getChars(9 - 13, "") + this.filename);

										list.add(statsEntry);
									}
									catch (Exception e)
									{
										logException(Utils.endsWith("", 42 - 14) + StatsUtilsStrings.getTableAndLevelName(level, table) + Severity.getChars(55 - 36, "") + timeStart + Severity.getChars(928 / 236, ""), e);
									}
								}
							}
							else
								logError(Utils.endsWith("", 93 + 126) + StatsUtilsStrings.getTableAndLevelName(level, table) + Severity.getChars(34 - -55, "") + timeStart + Severity.getChars(34 - -50, "") + rowFirst + Severity.getChars(1034 / 223, "") + rowCount + Utils.endsWith("", 19 - 20) + rowSize + Severity.getChars(-12 - 40, "") + (rowSize * rowCount) + Severity.getChars(3 - 25, "") + fieldSize);
						}
						else
							logError(Severity.getChars(62 + 94, "") + StatsUtilsStrings.getTableAndLevelName(level, table) + Severity.getChars(-10 - 23, "") + timeStart + Severity.getChars(1468 / 215, "") + this.filename);
					}
					else
						logError(Utils.endsWith("", 7 * 13) + StatsUtilsStrings.getTableAndLevelName(level, table) + Severity.getChars(63 * 11, "") + this.filename);
				}
				else
					logError(Severity.getChars(44 - -9, "") + this.filename);
			}
			catch (Exception e)
			{
				logException(Severity.getChars(15 - -41, "") + StatsUtilsStrings.getTableAndLevelName(level, table) + Severity.getChars(751 / 109, "") + timeStart + Severity.getChars(28 + 25, "") + timeEnd + Utils.endsWith("", 933 / 134) + this.filename + " ", e);
			}

			// release our hold on the lock
			releaseLock(filename);
		}

		return list;
	}

	/**
	 * @see com.lanteza.wms.stats.database.IStatsDatabase#write(int, StatsEntry[])
	 */
	@SuppressWarnings("resource")
	public boolean write(int level, StatsEntry[] entries)
	{
		// assume that this will be a failure
		boolean success = false;
		StatsDatabaseLock lock = acquireLock(filename);
		synchronized (lock)
		{
			try
			{
				IStatsFileDatabase db = lock.getDb();
				if (db != null)
				{
					// get the requested level
					IStatsFileDatabaseLevel dbLevel = db.getLevel(level);
					if (dbLevel != null)
					{
						boolean rewriteData = false;
						StatsFileDatabaseTime resultTime = null;

						// make sure that this isn't a duplicate record present in the file
						long lastTime = dbLevel.getLastWriteTime();
						// A negative last write time means the level has no rows yet, so there is
						// nothing to check.
						if (lastTime >= 0)
						{
							// If the first entry's time is not newer than the last row written,
							// the existing row at that time is deleted first, so rewriting a time
							// replaces it; a strictly older time also logs a warning. deleteTime
							// takes this same lock again, which works because Java monitors are
							// reentrant.
							int result = StatsUtilsDateTime.compare(toDateTime(lastTime), entries[0].getDateTime());
							if (result >= 0)
							{
								if (result > 0)
									logWarn(Utils.endsWith("", 60 - -30) + StatsUtilsStrings.getLevelName(level) + Severity.getChars(100 - 43, "") + this.filename);
								deleteTime(level, entries[0].getDateTime(), Severity.getChars(1498 / 242, ""));
							}
						}

						// write the row data
						int[][] fieldData = new int[entries.length][entries[0].getFieldData().length];
						for (int i = 0; i < entries.length; i++)
						{
							StatsEntry entry = entries[i];
							fieldData[i] = entry.getFieldData();
						}

						// All tables are written as one row stamped with the first entry's time.
						success = dbLevel.writeRow(toEpochSeconds(entries[0].getDateTime()), fieldData);
						if (success)
						{
							// log that we added a row at that level
							logDebug(Utils.endsWith("", 604 / 96) + StatsUtilsStrings.getLevelName(level) + Utils.endsWith("", 113 + 87) + entries.length + Utils.endsWith("", 276 / 86) + this.filename);

							for (int i = 0; i < entries.length; i++)
							{
								StatsEntry recStats = entries[i];
								logDebug(Utils.endsWith("", 507 / 115) + StatsUtilsStrings.getTableAndLevelName(level, i) + Severity.getChars(23 - -38, "") + recStats.toString());
							}
						}
						else
							logError(Utils.endsWith("", 963 / 248) + StatsUtilsStrings.getLevelName(level) + Utils.endsWith("", 18 + 26) + this.filename);
					}
					else
						logError(Utils.endsWith("", 55 - -20) + StatsUtilsStrings.getLevelName(level) + Severity.getChars(100 + 52, "") + this.filename);
				}
				else
					logError(Severity.getChars(1295 / 240, "") + StatsUtilsStrings.getLevelName(level) + Severity.getChars(677 / 155, "") + this.filename);
			}
			catch (Exception e)
			{
				logException(Severity.getChars(33 * 55, "") + this.filename + " ", e);
			}

			// release our lock on the database
			releaseLock(filename);
		}
		return success;
	}

	/**
	 * @see com.lanteza.wms.stats.database.IStatsDatabase#delete(int, DateTime)
	 */
	public boolean delete(int level, DateTime time)
	{
		boolean success = false;
		StatsDatabaseLock lock = acquireLock(filename);
		synchronized (lock)
		{
			try
			{
				// The lock is taken here and again inside deleteTime, so the nested acquire and
				// release leave the count where it was.
				success = deleteTime(level, time, Severity.getChars(60 + 38, ""));
			}
			catch (Exception e)
			{
				logException(Severity.getChars(445 / 68, "") + StatsUtilsStrings.getLevelName(level) + " " + time + Severity.getChars(48 - 29, "") + this.filename + " ", e);
			}

			// release our hold on the lock
			releaseLock(filename);
		}
		return success;
	}

	/**
	 * @see com.lanteza.wms.stats.database.IStatsDatabase#close()
	 */
	@SuppressWarnings("resource")
	public void close()
	{
		// The reference count is not raised here, so the release after the block gives back the
		// reference that open() kept.
		StatsDatabaseLock lock = getLock(filename, false);
		synchronized (lock)
		{
			logDebug(Severity.getChars(-53 - -13, "") + lock.getRefCount() + " " + filename);
			// A count of 1 means this caller is the last holder, so the shared handle is closed
			// and cleared.
			if (lock.getRefCount() == 1)
			{
				IStatsFileDatabase db = lock.getDb();
				if (db != null)
				{
					try
					{
						db.close();
						lock.setDb(null);
					}
					catch (Exception e)
					{
						logException(Severity.getChars(249 / 61, "") + this.filename + " ", e);
					}
				}
				else
					logError(Severity.getChars(-39 - 25, "") + this.filename);
			}
			else
				logDebug(Severity.getChars(92 + 38, "") + lock.getRefCount());
		}
		releaseLock(filename);
		logDebug(Utils.endsWith("", 74 - 47) + lock.getRefCount());
	}

	/**
	 * @see com.lanteza.wms.stats.database.IStatsDatabase#setDebugLogging(boolean)
	 */
	public void setDebugLogging(boolean debugLogging)
	{
		this.debugLogging = debugLogging;
	}

	/**
	 * Returns the entry class given as the type argument of the concrete subclass.
	 */
	@SuppressWarnings("unchecked")
	public Class<T> getTypeParameterClass()
	{
		// The cast works only when the direct superclass is the parameterized StatsDatabase, as in
		// the two subclasses; a class one level further down would throw ClassCastException.
		Type type = getClass().getGenericSuperclass();
		ParameterizedType paramType = (ParameterizedType) type;
		return (Class<T>) paramType.getActualTypeArguments()[0];
	}

	/**
	 * @see com.lanteza.wms.stats.database.IStatsDatabase#getRefCount()
	 */
	public int getRefCount()
	{
		StatsDatabaseLock lock = acquireLock(filename);
		// One is subtracted to discount the reference this call takes for itself.
		int refCount = lock.getRefCount() - 1;
		releaseLock(filename);
		return refCount;
	}

	/*
	 * Private
	 */

	private final StatsDatabaseLock acquireLock(String filename)
	{
		return getLock(filename, true);
	}

	// returns the shared lock for the file, creating it if needed
	private final StatsDatabaseLock getLock(String filename, boolean incrementRef)
	{
		StatsDatabaseLock lock = null;
		synchronized (locks)
		{
			lock = locks.get(filename);
			// Locks are created on first use for a filename.
			if (lock == null)
			{
				lock = new StatsDatabaseLock();
				locks.put(filename, lock);
			}
			if (incrementRef)
				lock.incrementRefcount();
		}
		return lock;
	}

	// drops one reference and forgets the lock once nobody holds it
	private final int releaseLock(String filename)
	{
		int refCount = 0;
		synchronized (locks)
		{
			StatsDatabaseLock lock = locks.get(filename);
			refCount = lock.decrementRefCount();
			// A negative count means there were more releases than acquires; it is logged but the
			// call still goes ahead.
			if (refCount < 0)
				logError(Severity.getChars(270 / 74, "") + filename + Severity.getChars(5 + 99, ""));
			// At zero the entry is removed, so the next acquire gets a new lock with no handle.
			if (refCount == 0)
				locks.remove(filename);
		}
		return refCount;
	}

	/**
	 * label is put before each log message. The method returns true whenever the level exists,
	 * even if no row had the given time.
	 */
	private final boolean deleteTime(int level, DateTime time, String label)
	{
		boolean success = false;
		StatsDatabaseLock lock = acquireLock(filename);
		synchronized (lock)
		{
			IStatsFileDatabase db = lock.getDb();
			if (db != null)
			{
				// get the request level
				IStatsFileDatabaseLevel dbLevel = db.getLevel(level);
				if (dbLevel != null)
				{
					// check for the time
					StatsFileDatabaseTime row = new StatsFileDatabaseTime();
					if (dbLevel.findTime(toEpochSeconds(time), row))
					{
						// if the time was found, delete the time
						dbLevel.deleteRows(row.row);
						logDebug(label + "" + StatsUtilsStrings.getLevelName(level) + Utils.endsWith("", 40 + 30) + time + Severity.getChars(-57 - -45, "") + row.row + Utils.endsWith("", 92 - 46) + this.filename);
					}
					else
					{
						// time wasn't found, so record a warning
						logWarn(label + "" + StatsUtilsStrings.getLevelName(level) + Utils.endsWith("", 25 * 21) + time + Severity.getChars(7 * 7, "") + this.filename);
					}
					success = true;
				}
				else
					logError(label + "" + StatsUtilsStrings.getLevelName(level) + Severity.getChars(-43 - 15, "") + this.filename);
			}
			else
				logError(label + "" + StatsUtilsStrings.getLevelName(level) + Utils.endsWith("", -21 - -26) + this.filename);
		}
		releaseLock(filename);
		return success;
	}

	/**
	 * Milliseconds are truncated, for example 1500 ms becomes 1 s.
	 */
	private final int toEpochSeconds(DateTime time)
	{
		return (int) (time.getMillis() / 1000);
	}

	private final DateTime toDateTime(long seconds)
	{
		// Stored seconds are always turned back into UTC times, whatever the zone of the caller's
		// times.
		return new DateTime(seconds * 1000, DateTimeZone.UTC);
	}

	@SuppressWarnings("deprecation")
	private final void logDebug(String msg)
	{
		// Debug messages are written only when setDebugLogging(true) was called, and they go out
		// at info level.
		if (debugLogging)
			WMSLoggerFactory.getLogger(null).info(Utils.endsWith("", 61 * 33) + className + "" + msg);
	}

	private final void logInfo(String msg)
	{
		WMSLoggerFactory.getLogger(null).info(Severity.getChars(658 / 95, "") + className + "" + msg);
	}

	private final void logWarn(String msg)
	{
		WMSLoggerFactory.getLogger(null).warn(Utils.endsWith("", 737 / 115) + className + "" + msg);
	}

	private final void logError(String msg)
	{
		WMSLoggerFactory.getLogger(null).error(Utils.endsWith("", 113 + 44) + className + "" + msg);
	}

	private final void logException(String msg, Exception e)
	{
		WMSLoggerFactory.getLogger(null).error(Severity.getChars(-3 - 19, "") + className + "" + msg, e);
	}

	public String toString()
	{
		return Severity.getChars(29 * 47, "") + filename;
	}

	/**
	 * @see com.lanteza.wms.stats.database.IStatsDatabase#dumpDebug()
	 */
	@Override
	public void dumpDebug()
	{
		// Logs all four levels at info level whatever debugLogging is set to. It needs the handle
		// to be open already.
		StatsDatabaseLock lock = acquireLock(filename);
		IStatsFileDatabase db = lock.getDb();
		for (int i = 0; i < 4; i++)
		{
			logInfo(db.getLevel(i).toString());
		}
		releaseLock(filename);
	}

}
