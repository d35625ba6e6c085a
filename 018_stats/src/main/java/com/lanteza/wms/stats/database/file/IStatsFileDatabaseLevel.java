/*
 * Declares one level's shape (rows kept, tables, fields, bytes per field, seconds between rows,
 * time index factor), time lookups that fill a StatsFileDatabaseTime, and row reads, writes and
 * deletes.
 */
package com.lanteza.wms.stats.database.file;

/**
 * One level of a statistics database file: a ring buffer of rows with a time table,
 * a time index and one data table per table (min, max, avg).
 */
public interface IStatsFileDatabaseLevel
{
	public int getLevelIndex();

	public void dropIndexData();

	public boolean findTime(long seconds, StatsFileDatabaseTime time);

	public boolean getFirstTime(StatsFileDatabaseTime time);

	public long getLastWriteTime();

	public boolean deleteRowsAll();

	public boolean deleteRows(int row);

	public boolean getLastTime(StatsFileDatabaseTime time);

	public boolean getTime(int row, StatsFileDatabaseTime time);

	public int getTimes(int start, int count, long[] times);

	public int getRowStorageSize();

	/**
	 * Copies raw bytes. StatsFileDatabaseLevelTest reads field i of row r at (r × fieldCount + i)
	 * × bytesPerField, so a row of one table takes getRowStorageSize() bytes.
	 */
	public boolean readRows(int table, int row, int count, byte[] values, int offset);

	/**
	 * StatsFileDatabaseLevel refuses, with false, a row timed before its last write.
	 */
	public boolean writeRow(long fileTime, int[] values);

	public boolean writeRow(long fileTime, int[][] values);

	public int getRowCountMax();

	public void setRowCountMax(int rowCountMax);

	public int getFieldCount();

	public void setFieldCount(int fieldCount);

	public int getTableCount();

	public void setTableCount(int tableCount);

	public int getBytesPerField();

	public void setBytesPerField(int bytesPerField);

	public int getTimeIncrement();

	public void setTimeIncrement(int timeIncrement);

	public int getTimeIndexFactor();

	public void setTimeIndexFactor(int timeIndexFactor);

	public int getRowCountCurrent();

	public int getVersion();

	public int getFlags();
}
