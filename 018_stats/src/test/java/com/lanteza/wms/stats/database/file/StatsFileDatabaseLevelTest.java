/*
 * Works on one level at a time in a temporary file. openLevel optionally writes a header at a base
 * offset, then reads the header and every table from the offsets the layout implies. The first
 * test writes five application samples at each level, reopens the level from disk, and checks a
 * three-row range, its times and its last table's decoded fields. The second test fills a four-row
 * level past capacity and reads back the newest rows.
 */
package com.lanteza.wms.stats.database.file;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.stats.entry.StatsEntryApplication;

/**
 * Samples written to the levels of a stats file database and read back over a time range.
 *
 * StatsFileDatabase can't open or create its file (its RandomAccessFile mode is hidden), and the atoms
 * of a level can't be written or told apart (their ids and the charset that encodes them are hidden),
 * so the test opens the file and places each level's header and tables itself, where readLevel
 * would find them, then writes and reads rows as StatsDatabase.write and read do.
 */
public class StatsFileDatabaseLevelTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// the level table of StatsDatabase.create: rows kept, tables, seconds between rows
	static final int[][] LEVELS = { { 8640, 1, 5 }, { 4320, 3, 60 }, { 720, 3, 3600 }, { 365, 3, 86400 } };

	static final long T0 = 1699920000L; // a day boundary after the database epoch

	StatsFileDatabaseLevel openLevel(StatsFileDatabase db, StatsFileDatabaseStorageContext ctx, long base, int[] def, boolean create)
	{
		StatsFileDatabaseLevel level = new StatsFileDatabaseLevel();
		level.database = db;
		level.storageContext = ctx;
		ctx.seek(base);
		// The position goes back to base after writing, so readHeader reads exactly the header
		// just written.
		if (create)
		{
			level.setRowCountMax(def[0]);
			level.setTableCount(def[1]);
			level.setTimeIncrement(def[2]);
			level.setFieldCount(new StatsEntryApplication().getFieldCount());
			level.writeHeaderData();
			ctx.seek(base);
		}
		level.readHeader();
		// After the header come a time table of 4 bytes per row, then a time index of 4 bytes per
		// timeIndexFactor rows plus one. Then comes one data table per table, each rowCountMax ×
		// rowStorageSize bytes. With 8640 rows, the time table alone is 34560 bytes.
		long pos = base + StatsFileDatabaseLevel.getSizeHeaderFields();
		ctx.seek(pos);
		level.readTableTime();
		pos += 4 * level.getRowCountMax();
		ctx.seek(pos);
		level.readTableTimeIndex();
		pos += 4 * (level.getRowCountMax() / level.getTimeIndexFactor() + 1);
		for (int t = 0; t < level.getTableCount(); t++)
		{
			ctx.seek(pos);
			level.readTableData(t);
			pos += level.getRowCountMax() * level.getRowStorageSize();
		}
		return level;
	}

	@Test
	public void writesSamplesAndReadsTimeRangeAtEachLevel() throws Exception
	{
		StatsFileDatabase db = new StatsFileDatabase();
		StatsFileDatabaseStorageContext ctx = new StatsFileDatabaseStorageContext();
		ctx.setFileIO(new RandomAccessFile(tmp.newFile("stats.db"), "rw"));
		try
		{
			for (int l = 0; l < LEVELS.length; l++)
			{
				// Levels start a million bytes apart in the one file.
				long base = l * 1000000L;
				int inc = LEVELS[l][2];
				StatsFileDatabaseLevel level = openLevel(db, ctx, base, LEVELS[l], true);

				// five samples of an application, one row a time increment apart, one per table
				for (int s = 0; s < 5; s++)
				{
					int[][] rows = new int[level.getTableCount()][];
					for (int t = 0; t < rows.length; t++)
					{
						StatsEntryApplication entry = new StatsEntryApplication();
						// The connection count encodes level, sample and table: level 2, sample 3,
						// table 1 gives 231. Bandwidth encodes the sample only.
						entry.setRTMPConnectionCount(100 * l + 10 * s + t);
						entry.setBandwidthOut(70000 + s);
						rows[t] = entry.getFieldData();
					}
					assertTrue(level.writeRow(T0 + s * inc, rows));
				}
				// no going back in time
				assertTrue(!level.writeRow(T0 + 2 * inc, new int[level.getTableCount()][1]));

				// what was written stays in the file
				level = openLevel(db, ctx, base, null, false);
				assertEquals(5, level.getRowCountCurrent());
				assertEquals(T0 + 4 * inc, level.getLastWriteTime());

				// the range from the second to the fourth sample, found as StatsDatabase.read finds it
				StatsFileDatabaseTime begin = new StatsFileDatabaseTime();
				StatsFileDatabaseTime end = new StatsFileDatabaseTime();
				assertTrue(level.findTime(T0 + inc, begin));
				assertTrue(level.findTime(T0 + 3 * inc, end));
				// The range is inclusive. Five rows never wrap a level, so end.row lies after
				// begin.row and the count is 3.
				int count = end.row + 1 - begin.row;
				assertEquals(3, count);

				long[] times = new long[count];
				assertEquals(count, level.getTimes(begin.row, count, times));
				assertArrayEquals(new long[] { T0 + inc, T0 + 2 * inc, T0 + 3 * inc }, times);

				// This is index 0 at level 0, which has one table, and index 2 at the others.
				int table = level.getTableCount() - 1;
				byte[] data = new byte[level.getRowStorageSize() * count];
				assertTrue(level.readRows(table, begin.row, count, data, 0));
				for (int r = 0; r < count; r++)
				{
					StatsEntryApplication entry = new StatsEntryApplication();
					int[] fields = new int[entry.getFieldCount()];
					for (int i = 0; i < fields.length; i++)
						fields[i] = BufferUtils.byteArrayToInt(data, (r * fields.length + i) * level.getBytesPerField(), level.getBytesPerField());
					entry.setFieldData(fields);
					// Range row r is sample r + 1. At level 1, row 0 expects 100 + 10 + 2 = 112
					// and bandwidth 70001.
					assertEquals(100 * l + 10 * (r + 1) + table, entry.getRTMPConnectionCount());
					assertEquals(70000 + r + 1, entry.getBandwidthOut());
				}
			}
		}
		finally
		{
			ctx.getFileIO().close();
		}
	}

	// once a level holds its most rows, the oldest are overwritten and a range read runs across the wrap
	@Test
	public void keepsNewestRowsWhenFull() throws Exception
	{
		StatsFileDatabase db = new StatsFileDatabase();
		StatsFileDatabaseStorageContext ctx = new StatsFileDatabaseStorageContext();
		ctx.setFileIO(new RandomAccessFile(tmp.newFile("wrap.db"), "rw"));
		try
		{
			// Four rows of one table, five seconds apart, so six writes overflow the ring by two.
			StatsFileDatabaseLevel level = openLevel(db, ctx, 0, new int[] { 4, 1, 5 }, true);
			for (int s = 0; s < 6; s++)
				assertTrue(level.writeRow(T0 + 5 * s, new int[] { 10 + s, 20 + s }));

			level = openLevel(db, ctx, 0, null, false);
			assertEquals(4, level.getRowCountCurrent());
			StatsFileDatabaseTime last = new StatsFileDatabaseTime();
			assertTrue(level.getLastTime(last));
			assertEquals(T0 + 25, last.time);

			StatsFileDatabaseTime begin = new StatsFileDatabaseTime();
			assertTrue(level.findTime(T0 + 15, begin));
			long[] times = new long[3];
			assertEquals(3, level.getTimes(begin.row, 3, times));
			assertArrayEquals(new long[] { T0 + 15, T0 + 20, T0 + 25 }, times);

			int size = level.getBytesPerField();
			byte[] data = new byte[level.getRowStorageSize() * 3];
			assertTrue(level.readRows(0, begin.row, 3, data, 0));
			for (int r = 0; r < 3; r++)
			{
				int o = r * level.getRowStorageSize();
				// Range row r is sample 3 + r: 13 + r in the first field and 23 + r one field
				// width later.
				assertEquals(13 + r, BufferUtils.byteArrayToInt(data, o, size));
				assertEquals(23 + r, BufferUtils.byteArrayToInt(data, o + size, size));
			}
		}
		finally
		{
			ctx.getFileIO().close();
		}
	}
}
