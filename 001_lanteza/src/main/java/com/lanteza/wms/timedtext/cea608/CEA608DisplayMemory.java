/*
 * Keeps a 16-row by 32-column caption grid for one field, with a cursor that preamble, tab,
 * carriage-return, character and backspace calls move through the rows. Rows are created lazily on
 * first use and do their own cell writes. This class checks and clamps positions and records the
 * bounding box of cursor positions after each write. Problems are reported as warnings or errors
 * through the owning single-field converter instead of being thrown, and getCaption reads the grid
 * back as newline-joined row text.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class CEA608DisplayMemory 
{
	private short field;

	/**
	 * Entries stay null until a draw or cursor move touches that row; clearing keeps allocated
	 * rows and only empties them.
	 */
	public CEA608DisplayRow[] rows = null;
	public int currentRow = 0;
	private int currentColumn = 0;
	private int rowCount = 16;
	private int columnCount;
	/**
	 * The four bounds use -1 to mean that nothing has been drawn yet, and only clearDisplay resets
	 * them.
	 */
	private int minRow = -1;
	private int maxRow = -1;
	private int minColumn = -1;
	private int maxColumn = -1;
	
	private CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter converter=null;
	
	public CEA608DisplayMemory(short field, CEA608ToTimedTextConverter.CEA608ToTimedTextSingleFieldConverter converter)
	{
		this.field = field;
		this.converter=converter;
		
		rowCount = 16;
		columnCount = 32;
		
		rows = new CEA608DisplayRow[rowCount];
		
		// At construction every row is still null, so this call only resets the bounds.
		clearDisplay();
	}
	
	public void clearDisplay()
	{
		// The cursor position is left as it was; only cell contents and bounds are reset.
		clearRows();
		minRow = -1;
		maxRow = -1;
		minColumn = -1;
		maxColumn = -1;
	}

	private final void clearRows()
	{
		if (rows != null)
		{
			for (int i = 0; i < rows.length; i++)
				clearRow(i);
		}
	}

	public void clearRow(int rowIndex)
	{
		if (rows[rowIndex] != null)
			rows[rowIndex].clear();
	}

	public void drawCharacter(Character c)
	{
		if (rows == null)
		{
			logParseError(String.format(Base64.regionMatches(-6 - 2, ""), (short)c.charValue(), c, JSON.subSequence("", 67 - 34)));
			return;
		}
		if (currentRow < 0)
		{
			logParseError(String.format(JSON.subSequence("", 1056 / 192), (short)c.charValue(), c, Base64.regionMatches(453 / 71, ""), currentRow));
			return;
		}
		if (currentColumn < 0)
		{
			logParseError(String.format(Base64.regionMatches(123 - 92, ""), (short)c.charValue(), c, Base64.regionMatches(373 / 96, ""), currentColumn));
			return;
		}
		// A column past the end only produces a warning. The write goes to wherever the row's own
		// cursor is, and a row cursor sitting at the end steps back to the last cell.
		if (currentColumn >= columnCount)
			logParseWarning(String.format(JSON.subSequence("", 86 - 62), (short)c.charValue(), "" + c, Base64.regionMatches(-45 - 17, ""), currentColumn));

		// A row past the end is clamped to the bottom row, so overflow text lands on row 15.
		if (currentRow >= rowCount)
		{
			logParseWarning(String.format(JSON.subSequence("", -51 - 57), (short)c.charValue(), c, Base64.regionMatches(63 * 61, "")));
			currentRow = rowCount - 1;
		}
		
		if (rows[currentRow] == null)
		{
			rows[currentRow] = new CEA608DisplayRow(columnCount);
		}
		rows[currentRow].drawCharacter(c);
		// Resyncs with the row's cursor, which has already moved past the drawn cell.
		currentColumn = rows[currentRow].getCurrentColumn();
		// Bounds use the cursor after that advance, so drawing one character at column 5 sets both
		// column bounds to 6.
		updateBounds();
	}
	
	private final void updateBounds()
	{
		if (minRow == -1)
			minRow = currentRow;
		else
			minRow = Math.min(minRow, currentRow);

		if (maxRow == -1)
			maxRow = currentRow;
		else
			maxRow = Math.max(maxRow, currentRow);

		if (minColumn == -1)
			minColumn = currentColumn;
		else
			minColumn = Math.min(minColumn, currentColumn);

		if (maxColumn == -1)
			maxColumn = currentColumn;
		else
			maxColumn = Math.max(maxColumn, currentColumn);
	}
	
	public void handlePreambleControl(PreambleAddressCode pac)
	{
		moveCursor(pac.row, pac.column);
	}

	public void moveCursor(int row, int column)
	{
		if (rows == null)
		{
			logParseError(JSON.subSequence("", -37 - -10));
			return;
		}
		if (row < 0)
		{
			logParseError(JSON.subSequence("", 33 * 51) + row);
			return;
		}
		if (column < 0)
		{
			logParseError(Base64.regionMatches(299 / 86, "") + column);
			return;
		}
		// The requested column is stored even though the row may clamp its own cursor to the last
		// cell, so the two can differ until the next draw resyncs them.
		currentRow = row;
		currentColumn = column;
		
		if (rows[currentRow] == null)
			rows[currentRow] = new CEA608DisplayRow(columnCount);
		// When the row already has text and the target is to the right, the row fills the gap with
		// spaces instead of just jumping.
		rows[currentRow].moveCursor(column);
	}

	public void doCR()
	{
		if (rows == null)
		{
			logParseError(JSON.subSequence("", -5 - 3));
			return;
		}
		if (currentRow >= rowCount)
		{
			logParseWarning(JSON.subSequence("", 76 + 90));
			currentRow = rowCount - 1;
		}
		
		// Goes back to column 0 of the same row; no rows are scrolled or cleared.
		moveCursor(currentRow, 0);
	}

	public void handleTab(int tabOffset)
	{
		// A relative move, so an offset of 2 from column 10 targets column 12 and pads with spaces
		// if the row has text.
		moveCursor(currentRow, currentColumn + tabOffset);
	}

	public void handleForegroundControl(long timecode, boolean underline, boolean italics)
	{
	}

	public void handleBackgroundControl(int background)
	{
	}

    /**
     * Returns null rather than an empty string when no row has text. Rows are joined top to bottom
     * with newlines, and empty rows are skipped, so blank lines between text rows disappear.
     */
    public String getCaption()
    {
    	String caption = null;
    	
        for (int rowIndex = 0; rowIndex < rows.length; rowIndex++)
        {
			if (rows[rowIndex] == null || !rows[rowIndex].hasCharacters)
				continue;

			if (caption == null)
				caption = "";
			else
				caption += "\n";

			caption += rows[rowIndex].getCaption();
        }
        return caption;
    }

    public void drawBackspace()
	{
		if (rows == null)
		{
			logParseError(JSON.subSequence("", 19 * 51));
			return;
		}
		if (currentRow < 0)
		{
			logParseError(Base64.regionMatches(125 - 27, "") + currentRow);
			return;
		}
		if (currentColumn < 0)
		{
			logParseError(JSON.subSequence("", 92 - 11) + currentColumn);
			return;
		}
		if (rows[currentRow] == null)
			return;
		// The row clears the cell left of its cursor and returns the new column; at column 0
		// nothing changes.
		currentColumn = rows[currentRow].drawBackspace();
		updateBounds();
	}

    /**
     * Any failure, such as a null row at the cursor, gives null instead of an exception.
     */
    public CEA608Character getCurrentCharacter()
    {
    	CEA608Character current = null;
    	
    	try 
    	{
    		current = rows[currentRow].getCharacter(currentColumn);
		} catch (Exception e) 
		{
			current = null;
		}

    	return current;
    }
    
    public int getMinRow()
    {
    	return minRow;
    }

    public int getMaxRow()
    {
    	return maxRow;
    }

    public int getMinColumn()
    {
    	return minColumn;
    }

    public int getMaxColumn()
    {
    	return maxColumn;
    }
	
	public void logParseWarning(String str)
	{
		converter.notifyParserWarning(str);
	}
	
	public void logParseError(String str)
	{
		converter.notifyParserError(str);
	}

	@Override
	public String toString()
	{
		// A header with the cursor position, then one entry for each row that has text, tagged
		// with its index.
		String str = String.format(JSON.subSequence("", -49 - 21), currentRow, currentColumn);

		for (int i = 0; i < rows.length; i++)
		{
			if (rows[i] != null && rows[i].hasCharacters)
				str += String.format(JSON.subSequence("", 3 * 41), i, rows[i]); 
		}
		return str;
	}

	public boolean hasCharacters()
	{
		// A cursor at -1 counts as no text. Otherwise this returns true as soon as any allocated
		// row reports text.
		if (currentColumn == -1 || currentRow == -1)
			return false;
    	if (rows == null)
    		return false;
		for (int i = 0; i < rowCount; i++)
			if (rows[i] != null && rows[i].hasCharacters())
				return true;
		return false;
	}
}
