/*
 * Manages one level of a file-backed statistics store: a fixed-capacity ring of time-stamped rows
 * stored as a header atom, a time table, a sparse time index and one data table per table index.
 * readLevel walks the level's child atoms and records the file offset of each, and readHeader
 * loads the counters; writeLevelEmpty lays out the same atoms with zero-filled contents. writeRow
 * appends one row to every data table plus its time, advances the ring, then rewrites the header.
 * The lookup methods map logical rows to physical slots through rowSlot and read times from a
 * cached time buffer or from the file. All I/O goes through the shared storageContext; most
 * methods seek before they read or write, while readHeader and the offset-recording readers rely
 * on where the file pointer already is.
 */
package com.lanteza.wms.stats.database.file;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

public class StatsFileDatabaseLevel implements IStatsFileDatabaseLevel 
{
	/**
	 * database supplies time conversion, time validation and the path used in log messages;
	 * storageContext is the positioned file handle that every read and write in this class moves.
	 */
	protected StatsFileDatabase database = null;
	protected StatsFileDatabaseStorageContext storageContext = null;

	private int version = 0;
	private int flags = 0;
	
	protected int levelIndex = 0;
	private int rowCountMax = 0;
	private int fieldCount = 0;
	private int tableCount = 0;
	/**
	 * Each field is stored in this many bytes, so a row takes fieldCount * bytesPerField bytes per
	 * table; readHeader overwrites the default of 3.
	 */
	private int bytesPerField = 3;
	private int timeIncrement = 0;
	
	/**
	 * firstRowIndex is the physical slot of the oldest row and rowCount the number of valid rows;
	 * rowCount stops at rowCountMax once the ring is full.
	 */
	private int firstRowIndex = 0;
	private int rowCount = 0;
	/**
	 * One time-index entry is kept for every timeIndexFactor physical slots.
	 */
	private int timeIndexFactor = 10;
	/**
	 * Held in database time units; writeRow accepts only strictly later times, and deleting every
	 * row sets it to -1.
	 */
	private long lastWriteTime = 0;
	
	/**
	 * Zero bytes written after the header fields and counted in getSizeHeader.
	 */
	private int headerPadding = 40;
	
	/**
	 * These are file positions of each atom's content, just past its 8-byte atom header, recorded
	 * while readLevel dispatches; the offset helpers add row or entry offsets to them.
	 */
	private long headerOffset = 0;
	private long tableTimeOffset = 0;
	private long tableTimeIndexOffset = 0;
	private long[] tableDataOffsets = null;

	/**
	 * The buffers are allocated lazily; dropIndexData releases them and they are rebuilt the next
	 * time they are needed.
	 */
	private byte[] rowWriteBuffer = null;
	private byte[] headerBuffer = null;
	private byte[] tableTimeBuffer = null;
	private byte[] tableTimeIndexBuffer = null;

	private static boolean debugLogging = false;

	@Override
	public int getLevelIndex()
	{
		return levelIndex;
	}
	
	@Override
	public void dropIndexData()
	{
		headerBuffer = null;
		rowWriteBuffer = null;
		tableTimeBuffer = null;
		tableTimeIndexBuffer = null;	
	}
	
	/**
	 * Binary search over logical rows 0..rowCount-1, reading each probe's time through rowSlot. It
	 * returns the matching row, or -(insertion point + 1). Example: with times 10, 20, 30 and a
	 * search for 25, mid 1 gives low 2, then mid 2 gives high 1, so it returns -3. This relies on
	 * times rising in logical order, which writeRow's strictly-later check keeps.
	 */
	private final int findRowIndex(long time)
	{		
		int low = 0;
		int high = rowCount-1;
		
		while (low <= high) 
		{
			int mid = (low + high) >>> 1;
			
			long midTime = readTimeAt(rowSlot(mid));
			if (midTime < time)
				low = mid + 1;
			else if (midTime > time)
				high = mid - 1;
			else
				return mid; 
		}
		
		return -(low + 1); 
	}
	
	@Override
	public boolean findTime(long seconds, StatsFileDatabaseTime time)
	{
		boolean found = false;

		// Both fields are reset to -1 so that a caller sees "not found" on every early return.
		time.row = -1;
		time.time = -1;

		if (rowCount <= 0 || !database.isValidSecondsTime(seconds))
		{
			return found;
		}

		long dbTime = database.secondsToDBTime(seconds);

		// Loading the whole time table once lets the search probes read from memory instead of
		// seeking for each probe.
		loadTableTimeBuffer();

		long lastTime = readTimeAt(rowSlot(rowCount - 1));

		// A time later than the newest row returns false; for every other time the search below
		// picks the row.
		if (dbTime == lastTime)
		{
			time.row = rowCount - 1;
			time.time = database.dbTimeToSeconds(lastTime);
			found = true;
		}
		else if (dbTime > lastTime)
		{
			return found;
		}
		
		int index = findRowIndex(dbTime);
		// The insertion point becomes the first row later than the requested time: -3 gives row 2.
		// The result is therefore the first row at or after the time.
		if (index < 0)
			index = (-index)-1;
		
		time.row = index;
		time.time = database.dbTimeToSeconds(readTimeAt(rowSlot(time.row)));

		logDebug(Utils.endsWith("", 788 / 129)+seconds+Severity.getChars(8 - -7, "")+levelIndex+Severity.getChars(62 - 28, "")+time.row+Utils.endsWith("", 1062 / 163)+time.time+" "+database.path);
		
		found = true;
		
		return found;
	}

	@Override
	public boolean getFirstTime(StatsFileDatabaseTime time)
	{
		boolean found = false;

		time.row = -1;
		time.time = -1;

		if (rowCount > 0)
		{
			// Reports logical row 0, with its stored time converted to seconds.
			time.row = 0;
			time.time = database.dbTimeToSeconds(readTimeAt(time.row));
	
			logDebug(Utils.endsWith("", -56 - -7)+levelIndex+Severity.getChars(-65 - 30, "")+time.row+Utils.endsWith("", 803 / 159)+time.time+" "+database.path);
			found = true;
		}

		return found;
	}

	@Override
	public long getLastWriteTime()
	{
		long time = database.dbTimeToSeconds(lastWriteTime);
		logDebug(Utils.endsWith("", -12 - 32)+levelIndex+Severity.getChars(1013 / 145, "")+time+" "+database.path);
		return time;
	}

	@Override
	public boolean deleteRowsAll()
	{
		// Truncating at row 0 empties the level.
		return deleteRows(0);
	}
	
	@Override
	public boolean deleteRows(int row)
	{
		boolean deleted = false;
		
		// Only the count shrinks; row bytes stay in the file until later writes overwrite them. It
		// returns false when the level is empty or when row is not below rowCount.
		if (rowCount > 0 && row < rowCount)
		{
			rowCount = row;
			// With no rows left, -1 lets writeRow accept any positive time again; otherwise later
			// writes must be newer than the last row that remains.
			if (rowCount <= 0)
				lastWriteTime = -1;
			else
				lastWriteTime = readTimeAt(rowSlot(rowCount - 1));

			// The header is rewritten in place so that the new count and last write time are
			// persisted.
			storageContext.seek(headerOffset());
			writeHeaderData();

			logDebug(Severity.getChars(38 - 11, "")+row+Severity.getChars(63 * 9, "")+levelIndex+" "+database.path);
			deleted = true;
		}
	
		return deleted;
	}

	@Override
	public boolean getLastTime(StatsFileDatabaseTime time)
	{
		boolean found = false;

		time.row = -1;
		time.time = -1;

		if (rowCount > 0)
		{
			// While the ring is not full, the newest row sits at slot rowCount-1. Once it is full,
			// the newest row is the slot just before firstRowIndex, wrapping to rowCountMax-1.
			// Example: with rowCountMax 5 and firstRowIndex 2, the result is slot 1.
			if (rowCount < rowCountMax)
				time.row = rowCount - 1;
			else
			{
				if (firstRowIndex == 0)
					time.row = rowCountMax - 1;
				else
					time.row = firstRowIndex - 1;
			}

			time.time = database.dbTimeToSeconds(readTimeAt(time.row));

			logDebug(Utils.endsWith("", 77 + 90)+levelIndex+Utils.endsWith("", 75 - 67)+time.time+" "+database.path);
			found = true;
		}

		return found;
	}

	@Override
	public boolean getTime(int row, StatsFileDatabaseTime time)
	{
		boolean found = false;

		time.row = -1;
		time.time = -1;

		// The requested row must be below rowCount, and it is stored in time.row as given.
		if (rowCount > 0 && row < rowCount)
		{
			time.row = row;
			time.time = database.dbTimeToSeconds(readTimeAt(time.row));

			logDebug(Severity.getChars(49 * 41, "")+row+Utils.endsWith("", 21 * 31)+levelIndex+Utils.endsWith("", 67 + 7)+time.row+Severity.getChars(-28 - 49, "")+time.time+" "+database.path);
			found = true;
		}

		return found;
	}
		
	@Override
	public int getTimes(int start, int count, long[] times)
	{
		int c = 0;
		
		if (start < rowCount)
		{
			if (count < 0 || (start + count) >= rowCount)
				count = rowCount - start;
			
			// If times cannot hold the whole clamped range, nothing is copied and 0 is returned.
			if (count > 0 && count <= times.length)
			{
				loadTableTimeBuffer();
				
				long dbTime = 0;
				int slot = 0;
				for(int i=0; i<count; i++)
				{
					slot = rowSlot(start+i);
					dbTime = readTimeAt(slot);
					times[i] = database.dbTimeToSeconds(dbTime);

					if (i==0)
						logDebug(Utils.endsWith("", 19 - -11)+start+Utils.endsWith("", 22 - -32)+count+Utils.endsWith("", 37 - -20)+levelIndex+Severity.getChars(52 - -52, "")+slot+Severity.getChars(54 - -51, "")+dbTime+Severity.getChars(255 / 57, "")+times[i]+" "+database.path);
					
					c++;
				}
			}
		}

		return c;
	}
	
	/**
	 * Reads the 4-byte time at a physical slot, found index * 4 bytes into the time table, from
	 * the cached buffer when it is loaded and otherwise by seeking in the file. A read failure is
	 * logged and -1 is returned.
	 */
	private final long readTimeAt(int index)
	{
		long val = -1;
		
		if (tableTimeBuffer != null)
		{
			val = BufferUtils.byteArrayToLong(tableTimeBuffer, (int)timeIndexOffset(index, false), 4);
		}
		else
		{
			try
			{
				storageContext.seek(timeOffset(index));
				val = storageContext.readLong(4);
			}
			catch(Exception e)
			{
				logError(Utils.endsWith("", 633 / 172)+index+Severity.getChars(-62 - -23, "")+levelIndex+" "+database.path, e);				
			}
		}
		
		return val;
	}
		
	/**
	 * Maps a logical row to its physical slot in the ring. Example: with rowCountMax 5 and
	 * firstRowIndex 3, row 3 maps to (3 + 3) % 5 = 1. Rows at or beyond rowCount give -1.
	 */
	private final int rowSlot(int row)
	{
		if (row >= rowCount)
			return -1;
		
		return (row + firstRowIndex) % rowCountMax;
	}
	
	/**
	 * Reads all rowCountMax 4-byte time entries in one read from the start of the time table. It
	 * returns true only when this call allocated the buffer, and false when the buffer was already
	 * cached.
	 */
	private final boolean loadTableTimeBuffer()
	{
		boolean loaded = false;
		
		if (tableTimeBuffer == null)
		{
			tableTimeBuffer = new byte[4 * rowCountMax];
							
			try
			{
				storageContext.seek(timeOffset(0));
				storageContext.read(tableTimeBuffer);
			}
			catch(Exception e)
			{
				logError(Utils.endsWith("", 83 + 94)+levelIndex+" "+database.path, e);				
			}
	
			loaded = true;
		}
		
		return loaded;
	}

	/**
	 * Called by writeRow after a time entry changes, so later reads go to the file or reload the
	 * buffer.
	 */
	private final void clearTableTimeBuffer()
	{
		tableTimeBuffer = null;
	}
	
	private final void clearTableTimeIndexBuffer()
	{
		tableTimeIndexBuffer = null;
	}
		
	/**
	 * Initializes the table offsets for this level.
	 */
	protected void init()
	{
		// One offset per data table, filled by readTableData in atom order; tableCount must
		// already be known, which readHeader ensures by calling this last.
		tableDataOffsets = new long[tableCount];	
	}
		
	@Override
	public int getRowStorageSize()
	{
		// Example: 4 fields of 3 bytes each give 12 bytes per row in each table.
		return fieldCount * bytesPerField;
	}
	
	/**
	 * Reads the header data.
	 */
	protected void readHeader()
	{
		// The start of the fields is remembered so that deleteRows and writeRow can seek back and
		// rewrite them; the file pointer must already sit just past the header atom's 8-byte
		// header.
		headerOffset = storageContext.getFilePointer();
		try
		{
			if (headerBuffer == null)
				headerBuffer = new byte[getSizeHeaderFields()];
			
			storageContext.read(headerBuffer, 0, headerBuffer.length);
			int o = 0;
			// The order must match writeHeaderData and getSizeHeaderFields: eleven 4-byte ints
			// followed by an 8-byte long.
			version = BufferUtils.byteArrayToInt(headerBuffer, o, 4); o+=4;
			flags = BufferUtils.byteArrayToInt(headerBuffer, o, 4); o+=4;
			levelIndex = BufferUtils.byteArrayToInt(headerBuffer, o, 4); o+=4;
			rowCountMax = BufferUtils.byteArrayToInt(headerBuffer, o, 4); o+=4;
			fieldCount = BufferUtils.byteArrayToInt(headerBuffer, o, 4); o+=4;
			tableCount = BufferUtils.byteArrayToInt(headerBuffer, o, 4); o+=4;
			bytesPerField = BufferUtils.byteArrayToInt(headerBuffer, o, 4); o+=4;
			timeIncrement = BufferUtils.byteArrayToInt(headerBuffer, o, 4); o+=4;
			firstRowIndex = BufferUtils.byteArrayToInt(headerBuffer, o, 4); o+=4;
			rowCount = BufferUtils.byteArrayToInt(headerBuffer, o, 4); o+=4;
			timeIndexFactor = BufferUtils.byteArrayToInt(headerBuffer, o, 4); o+=4;
			lastWriteTime = BufferUtils.byteArrayToLong(headerBuffer, o, 8); o+=8;
			
			init();
		}
		catch(Exception e)
		{
			logError(Utils.endsWith("", 354 / 66)+levelIndex+" "+database.path, e);	
		}
	}

	/**
	 * Writes at the current file pointer, so callers seek to headerOffset first, or, in
	 * writeHeader, are positioned right after the atom header.
	 */
	protected void writeHeaderData()
	{		
		try
		{
			if (headerBuffer == null)
				headerBuffer = new byte[getSizeHeaderFields()];

			int o = 0;
			BufferUtils.intToByteArray(version, headerBuffer, o, 4); o+=4;
			BufferUtils.intToByteArray(flags, headerBuffer, o, 4); o+=4;
			BufferUtils.intToByteArray(levelIndex, headerBuffer, o, 4); o+=4;
			BufferUtils.intToByteArray(rowCountMax, headerBuffer, o, 4); o+=4;
			BufferUtils.intToByteArray(fieldCount, headerBuffer, o, 4); o+=4;
			BufferUtils.intToByteArray(tableCount, headerBuffer, o, 4); o+=4;
			BufferUtils.intToByteArray(bytesPerField, headerBuffer, o, 4); o+=4;
			BufferUtils.intToByteArray(timeIncrement, headerBuffer, o, 4); o+=4;
			BufferUtils.intToByteArray(firstRowIndex, headerBuffer, o, 4); o+=4;
			BufferUtils.intToByteArray(rowCount, headerBuffer, o, 4); o+=4;
			BufferUtils.intToByteArray(timeIndexFactor, headerBuffer, o, 4); o+=4;
			BufferUtils.longToByteArray(lastWriteTime, headerBuffer, o, 8); o+=8;
			
			// o is 52 here, so only the field bytes are written.
			storageContext.write(headerBuffer, 0, o);
		}
		catch(Exception e)
		{
			logError(Utils.endsWith("", 355 / 110)+levelIndex+" "+database.path, e);	
		}
	}
	
	/**
	 * Writes the header to the file.
	 */
	protected void writeHeader()
	{
		// The atom size covers its own 8-byte atom header, 52 bytes of fields and the padding: 8 +
		// 52 + 40 = 100.
		int size = getSizeHeader();
		
		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.endsWith("", 50 + 52), size);		
			writeHeaderData();
			storageContext.writePadding(headerPadding);
		}
		catch(Exception e)
		{
			logError(Utils.endsWith("", 116 + 41)+levelIndex+" "+database.path, e);	
		}
	}
	
	/**
	 * Returns the size of the header fields.
	 *
	 * @return int
	 */
	public static int getSizeHeaderFields()
	{
		// The total is 11 * 4 + 8 = 52 bytes.
		int size = 0;

		size += 4; // version
		size += 4; // flags
		size += 4; // levelIndex
		size += 4; // rowCountMax
		size += 4; // fieldCount
		size += 4; // tableCount
		size += 4; // bytesPerField
		size += 4; // timeIncrement
		size += 4; // firstRowIndex
		size += 4; // rowCount
		size += 4; // timeIndexFactor
		size += 8; // lastWriteTime

		return size;
	}
		
	/**
	 * Returns the size of the header.
	 *
	 * @return int
	 */
	protected int getSizeHeader()
	{
		int size = 0;

		size += 8; // atom header
		size += getSizeHeaderFields();
		size += headerPadding;

		return size;
	}
	
	/**
	 * Reads the table time index. These are index entries into the time table. This is used to quickly search for the time.  
	 */
	protected void readTableTimeIndex()
	{
		// Only the position is recorded; the index contents are not read.
		tableTimeIndexOffset = storageContext.getFilePointer();
	}
	
	/**
	 * Writes an empty time indexes array to the file.
	 */
	protected void writeEmptyTableTimeIndex()
	{
		// The atom's content is zero-filled; the atom header takes the other 8 bytes.
		int size = getSizeTableTimeIndex();

		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.endsWith("", 1525 / 242), size);
			storageContext.writePadding(size - 8);
		}
		catch(Exception e)
		{
			logError(Utils.endsWith("", 37 + 23)+levelIndex+" "+database.path, e);
		}
	}

	/**
	 * Returns the size of the time indexes array.
	 *
	 * @return int
	 */
	protected int getSizeTableTimeIndex()
	{
		int size = 0;

		size += 8; // atom header
		// Example: rowCountMax 100 with factor 10 gives 11 entries, so 44 + 8 = 52 bytes; the +1
		// adds one entry to the rounded-down quotient.
		size += 4 * ((rowCountMax / timeIndexFactor) + 1); // one entry per timeIndexFactor rows (index = row / timeIndexFactor)

		return size;
	}
	
	/**
	 * Reads the table time. This is used to quick determine the row for a time range. 
	 */
	protected void readTableTime()
	{
		// Only the position is recorded; loadTableTimeBuffer or readTimeAt read the times later.
		tableTimeOffset = storageContext.getFilePointer();
	}
	
	/**
	 * Writes an empty time array to the file.
	 */
	protected void writeEmptyTableTime()
	{
		int size = getSizeTableTime();

		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Utils.endsWith("", 11 * 13), size);
			storageContext.writePadding(size - 8);
		}
		catch(Exception e)
		{
			logError(Severity.getChars(-58 - -34, "")+levelIndex+" "+database.path, e);
		}
	}

	/**
	 * Returns the size of the time array.
	 *
	 * @return int
	 */
	protected int getSizeTableTime()
	{
		int size = 0;

		size += 8; // atom header
		// Example: rowCountMax 100 gives 400 + 8 = 408 bytes.
		size += 4 * rowCountMax; // database time of each row

		return size;
	}	
	
	/**
	 * Records the file offset of a data table of this level.
	 *
	 * @param tableIndex int table index within this level.
	 */
	protected void readTableData(int tableIndex)
	{
		// Requires init to have sized tableDataOffsets; a data atom numbered at or beyond
		// tableCount throws ArrayIndexOutOfBoundsException.
		tableDataOffsets[tableIndex] = storageContext.getFilePointer();
	}
	
	/**
	 * Writes an empty table data.
	 */
	protected void writeEmptyTableData()
	{
		int size = getSizeTableData();

		try
		{
			StatsFileDatabaseUtils.writeAtom(storageContext, Severity.getChars(638 / 198, ""), size);
			storageContext.writePadding(size - 8);
		}
		catch(Exception e)
		{
			logError(Utils.endsWith("", 42 + 100)+levelIndex+" "+database.path, e);
		}
	}

	/**
	 * Returns the size of a table data.
	 *
	 * @return int
	 */
	protected int getSizeTableData()
	{
		int size = 0;

		size += 8; // atom header
		// Example: 100 rows * 4 fields * 3 bytes gives 1200 + 8 bytes.
		size += rowCountMax * fieldCount * bytesPerField;

		return size;
	}
	
	/**
	 * Writes an empty level to the file.
	 */
	protected void writeLevelEmpty()
	{
		// The sizes come from rowCountMax, fieldCount, tableCount, bytesPerField, timeIndexFactor
		// and headerPadding, so the setters must run first. The header goes first, then the time
		// table, the time index and tableCount data atoms, matching what readLevel records.
		int size = getSize();
		
		StatsFileDatabaseUtils.writeAtom(storageContext, Utils.endsWith("", 558 / 110), size);
		writeHeader();
		writeEmptyTableTime();
		writeEmptyTableTimeIndex();
		
		for(int i=0; i<tableCount; i++)
		{
			writeEmptyTableData();
		}
	}
	
	/**
	 * Returns the size of the level.
	 *
	 * @return int
	 */
	protected int getSize()
	{
		// Example: with the sample sizes above and 2 tables, the total is 8 + 100 + 408 + 52 + 2 *
		// 1208 = 2984.
		int size = 0;

		size += 8; // atom header
		size += getSizeHeader();
		size += getSizeTableTime();
		size += getSizeTableTimeIndex();
		size += tableCount * getSizeTableData();

		return size;
	}
	
	/**
	 * Reads the child atoms of the level, stopping at the end of the level.
	 *
	 * @param atom level atom header.
	 * @return long always 0
	 */
	protected long readLevel(StatsFileDatabaseAtomHeader atom)
	{
		int tableIndex = 0;
		
		// t0 is the position just past the level's atom header; the loop stops when readAtom
		// returns null or when the bytes consumed since t0 reach atom.size.
		long t0 = storageContext.getFilePointer();
		
		while (true)
		{
			StatsFileDatabaseAtomHeader subAtom = StatsFileDatabaseUtils.readAtom(storageContext);
			if (subAtom == null)
				break;
			
			long pos = storageContext.getFilePointer();
			
			// The header atom has to come before any data atom, because readTableData writes into
			// the array that init sizes from tableCount. Unknown atom ids are skipped.
			if (Severity.getChars(335 / 56, "").equals(subAtom.atomId))
				readHeader();
			else if (Severity.getChars(9 * 53, "").equals(subAtom.atomId))
				readTableTime();
			else if (Utils.endsWith("", 498 / 148).equals(subAtom.atomId))
				readTableTimeIndex();
			else if (Severity.getChars(407 / 72, "").equals(subAtom.atomId))
			{
				readTableData(tableIndex);
				tableIndex++;
			}

			// Seeking to the end of each sub-atom, whatever its handler did, lets handlers that
			// only record offsets leave the content unread.
			storageContext.seek(pos + subAtom.size);
			
			long diff = storageContext.getFilePointer() - t0;
			
			if (diff >= atom.size)
				break;
		}

		return 0;
	}
	
	private final long headerOffset()
	{
		return headerOffset;
	}
	
	private final long rowOffset(int table, int row)
	{
		return rowOffset(table, row, true);
	}

	private final long rowOffset(int table, int row, boolean isRow)
	{
		// With isRow false the result is relative to the start of the table. Example: table offset
		// 1000, row 2, 3 bytes and 4 fields give 1000 + 24 = 1024.
		return (isRow ? tableDataOffsets[table] : 0) + row * bytesPerField * fieldCount;
	}

	private final long timeOffset(int index)
	{
		return timeOffset(index, true);
	}

	private final long timeOffset(int index, boolean isRow)
	{
		// Each time entry takes 4 bytes, so index << 2 is index * 4.
		return (isRow ? tableTimeOffset : 0) + (index << 2);
	}

	private final long timeIndexOffset(int index)
	{
		return timeIndexOffset(index, true);
	}
	
	private final long timeIndexOffset(int index, boolean isRow)
	{
		return (isRow ? tableTimeIndexOffset : 0) + (index << 2);
	}

	@Override
	public boolean readRows(int table, int row, int count, byte[] values, int offset)
	{
		boolean success = false;
		
		if (table < tableCount && row >= 0 && row < rowCount)
		{
			if (count < 0)
				count = rowCount - row;
			
			int bytesPerRow = fieldCount * bytesPerField;
			
			if (offset + (count * bytesPerRow) > values.length)
			{
				// not enough room in byte array
				return success;
			}
			
			logDebug(Utils.endsWith("", 48 + 59)+row+Severity.getChars(35 * 31, "")+count+Utils.endsWith("", 100 + 4)+levelIndex);
			int readCount = count;
			int readOffset = offset;
			int currentRow = rowSlot(row);
			
			// rows wrap around the end of the ring buffer: read the tail part first
			if (currentRow + readCount >= rowCountMax)
			{
				long pos = rowOffset(table, currentRow);
				int l1 =  rowCountMax - currentRow;
				
				storageContext.seek(pos);
				storageContext.readRow(values, readOffset, bytesPerRow * l1);
				readOffset += (bytesPerRow * (rowCountMax - currentRow));
				
				currentRow = 0;
				readCount = count - l1;
			}
			
			long pos = rowOffset(table, currentRow);
		
			storageContext.seek(pos);
			storageContext.readRow(values, readOffset, bytesPerRow * readCount);

			success = true;
		}
		
		return success;
	}
	
	@Override
	public boolean writeRow(long fileTime, int[] values)
	{
		int[][] _values = new int[1][];
		_values[0] = values;
		return writeRow(fileTime, _values);
	}
	
	@Override
	public boolean writeRow(long fileTime, int[][] values)
	{
		boolean success = false;

		long dbTime = database.secondsToDBTime(fileTime);
		
		// Rejects non-positive times, times not later than the last write, and a table count that
		// differs from values.length; nothing is written and false is returned.
		if (dbTime > 0 && dbTime > lastWriteTime && tableCount == values.length)
		{
			if (rowWriteBuffer == null)
				rowWriteBuffer = new byte[fieldCount * bytesPerField];

			logDebug(Utils.endsWith("", 56 - -40)+fileTime+Utils.endsWith("", 9 * 49)+levelIndex);
			
			// The slot after the newest row; when the ring is full it equals firstRowIndex, so the
			// oldest row is overwritten. Example: max 5, first 2 and count 5 give slot 2.
			int row = (firstRowIndex + rowCount) % rowCountMax;
			
			for(int t=0; t<values.length; t++)
			{				
				int[] tableValues = values[t];
				int o = 0;
				
				for(int i=0; i<fieldCount; i++)
				{
					// Fields beyond a table's array are written as 0, and values beyond fieldCount
					// are ignored.
					if (i < tableValues.length)
						BufferUtils.intToByteArray(tableValues[i], rowWriteBuffer, o, bytesPerField);
					else
						BufferUtils.intToByteArray(0, rowWriteBuffer, o, bytesPerField);
					o += bytesPerField;
				}
			
				long pos = rowOffset(t, row);
								
				storageContext.seek(pos);
				storageContext.writeRow(rowWriteBuffer);
			}

			// The cached times are dropped because the time entry for this slot changes below.
			clearTableTimeBuffer();

			long pos = timeOffset(row);

			storageContext.seek(pos);
			storageContext.writeField(dbTime, 4);

			lastWriteTime = dbTime;
			
			// Only slots at multiples of timeIndexFactor get an index entry: slot 20 with factor
			// 10 writes entry 2.
			if (row % timeIndexFactor == 0)
			{
				int i = row / timeIndexFactor;
				
				clearTableTimeIndexBuffer();
				
				pos = timeIndexOffset(i); 
								
				storageContext.seek(pos);
				storageContext.writeField(dbTime, 4);
			}
			
			rowCount++;
			
			// Once the ring is full the count stays at rowCountMax and the oldest slot moves
			// forward one step, so logical row 0 stays the oldest.
			if (rowCount > rowCountMax)
			{
				rowCount = rowCountMax;
				firstRowIndex = (firstRowIndex + 1) % rowCountMax;
			}
			
			// The header is rewritten after every row so that the persisted count, first slot and
			// last write time match the data.
			storageContext.seek(headerOffset());
			writeHeaderData();
			
			success = true;
		}
		
		return success;
	}

	@Override
	public int getRowCountMax()
	{
		return rowCountMax;
	}

	@Override
	public void setRowCountMax(int rowCountMax)
	{
		// The setters only change fields; set them before writeLevelEmpty, since every size is
		// computed from them.
		this.rowCountMax = rowCountMax;
	}
		
	/**
	 * Returns the field count. This is array size for each record.
	 *
	 * @return int
	 */
	@Override
	public int getFieldCount()
	{
		return fieldCount;
	}
	
	@Override
	public void setFieldCount(int fieldCount)
	{
		this.fieldCount = fieldCount;
	}

	/**
	 * Returns the table count. Each table has the same field count.
	 *
	 * @return int
	 */
	@Override
	public int getTableCount()
	{
		return tableCount;
	}

	@Override
	public void setTableCount(int tableCount)
	{
		this.tableCount = tableCount;
	}
	
	/**
	 * Returns the number of bytes per record field
	 *
	 * @return int
	 */
	@Override
	public int getBytesPerField()
	{
		return bytesPerField;
	}
	
	@Override
	public void setBytesPerField(int bytesPerField)
	{
		this.bytesPerField = bytesPerField;
	}

	@Override
	public int getTimeIncrement()
	{
		return timeIncrement;
	}
	
	@Override
	public void setTimeIncrement(int timeIncrement)
	{
		this.timeIncrement = timeIncrement;
	}
		
	@Override
	public int getTimeIndexFactor()
	{
		return timeIndexFactor;
	}
	
	@Override
	public void setTimeIndexFactor(int timeIndexFactor)
	{
		this.timeIndexFactor = timeIndexFactor;
	}
	
	@Override
	public int getRowCountCurrent()
	{
		return rowCount;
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
	
	public static void logDebug(String message)
	{
		// Debug output appears only when the static debugLogging flag is true; every helper logs
		// through the same default logger.
		if (debugLogging == true)
		{
			String prefixed = Severity.getChars(-8 - 48, "")+message;
			WMSLoggerFactory.getLogger(null).debug(message);
		}
	}
	
	public static void logInfo(String message)
	{
		String prefixed = Severity.getChars(51 - -44, "")+message;
		WMSLoggerFactory.getLogger(null).info(message);
	}
	
	public static void logWarn(String message)
	{
		String prefixed = Severity.getChars(24 + 115, "")+message;
		WMSLoggerFactory.getLogger(null).warn(message);
	}

	public static void logError(String message)
	{
		String prefixed = Utils.endsWith("", 880 / 242)+message;
		WMSLoggerFactory.getLogger(null).error(message);
	}
	
	public static void logError(String message, Throwable t)
	{
		String prefixed = Utils.endsWith("", 27 * 3)+message;
		WMSLoggerFactory.getLogger(null).error(message, t);
	}

	@Override
	public String toString()
	{
		// Builds a multi-line summary: the path, a label chosen by levelIndex (0 to 3, otherwise
		// one that includes the number), then one line per header field.
		String ret = Utils.endsWith("", 964 / 156)+database.path+"\n";

		switch(levelIndex)
		{
			case 0:
				ret += Utils.endsWith("", 44 - 38); break;
			case 1:
				ret += Utils.endsWith("", 577 / 130); break;
			case 2:
				ret += Severity.getChars(29 * 9, ""); break;
			case 3:
				ret += Severity.getChars(878 / 151, ""); break;
			default:
				ret += Utils.endsWith("", 27 * 19)+levelIndex+Utils.endsWith("", 305 / 59); break;
		}

		ret += Utils.endsWith("", 109 + 95) + rowCountMax + "\n";
		ret += Severity.getChars(53 * 53, "") + fieldCount + "\n";
		ret += Severity.getChars(-42 - 58, "") + tableCount + "\n";
		ret += Severity.getChars(7 + 54, "") + bytesPerField + "\n";
		ret += Utils.endsWith("", -17 - 47) + timeIncrement + "\n";
		ret += Utils.endsWith("", 63 * 45) + firstRowIndex + "\n";
		ret += Severity.getChars(51 * 23, "") + rowCount + "\n";
		ret += Utils.endsWith("", -43 + 89) + timeIndexFactor + "\n";
		ret += Utils.endsWith("", 49 * 25) + lastWriteTime + "\n";
		return ret;
	}
}
