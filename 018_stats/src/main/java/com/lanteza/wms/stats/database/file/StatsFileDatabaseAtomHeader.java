/*
 * Plain mutable record: size is an int, while filePointer is a long offset into the file.
 */
package com.lanteza.wms.stats.database.file;

/**
 * Header of an atom in a statistics database file: its four character id, the size
 * of its content and the file position where the content starts.
 */
public class StatsFileDatabaseAtomHeader
{
	public String atomId = null;
	public int size = 0;
	public long filePointer = 0;
}
