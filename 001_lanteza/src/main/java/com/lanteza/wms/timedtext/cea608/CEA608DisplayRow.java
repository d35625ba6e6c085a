/*
 * Holds one caption row as a fixed array of character cells with its own cursor. Drawing writes a
 * cell and advances, backspace clears the cell to the left, and hasCharacters tracks whether any
 * cell is set. The display memory creates one of these for each screen row and reads its cursor
 * back after each call.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

/**
 * The display row maps to a single row on the screen in the caption renderer.
 */
public class CEA608DisplayRow
{
	public boolean hasCharacters = false;
	public int currentColumn = 0;
	public CEA608Character[] characters = null;
	
	private int columnCount = 32;
	
	public CEA608DisplayRow(int columnCount)
	{
		this.columnCount = columnCount;
		this.currentColumn = 0;
		clear();
	}
	
	public void clear()
	{
		hasCharacters = false;
		// Allocates a fresh array but leaves currentColumn where it was.
		characters = new CEA608Character[columnCount];
	}

	public int drawCharacter(Character c)
	{
		if (!isUsable())
		{
			currentColumn = -1;
			return currentColumn;
		}
		// A cursor at the end of the row steps back, so with 32 columns a write at 32 overwrites
		// cell 31 and returns 32 again.
		if (currentColumn == columnCount)
			currentColumn--;
		if (characters[currentColumn] == null)
			characters[currentColumn] = new CEA608Character();
		characters[currentColumn].drawCharacter(c);
		hasCharacters = true;
		currentColumn++;
		return currentColumn;
	}
	
	public int getCurrentColumn()
	{
		return currentColumn;
	}

	public void setCurrentColumn(int column)
	{
		this.currentColumn = column;
	}

	public void moveCursor(int column)
	{
		if (hasCharacters && column > this.currentColumn)
		{
			// The loop variable shadows the field, and each padding drawCharacter advances the
			// field cursor by one.
			for (int currentColumn = this.currentColumn; currentColumn < column; currentColumn++)
			{
				if (currentColumn < columnCount)
					drawCharacter(' ');
			}
		} else
			this.currentColumn = column;
		// Jumps past the end are clamped to the last cell.
		if (this.currentColumn >= columnCount)
			this.currentColumn = columnCount - 1;
	}

	private final boolean isUsable()
	{
		if (characters == null)
			return false;
		if (currentColumn < 0)
		{
			System.out.println(Base64.regionMatches(1 + 35, "") + currentColumn);
			return false;
		}
		return true;
	}
	
	@Override
	public String toString()
	{
		String str = "";
		for (CEA608Character character : characters)
		{
			if (character == null)
				str += "";
			else
				str += character.getCharacter();
		}
		return str;
	}

	/**
	 * Null cells are skipped, so gaps between characters close up in the text.
	 */
	public String getCaption()
	{
		String str = "";
		for (CEA608Character character : characters)
		{
			if (character != null)
			{
				str += character.getCharacter();
			}
		}
		return str;
	}

	/**
	 * An out-of-range column gives null.
	 */
	public CEA608Character getCharacter(int column)
	{
		CEA608Character character = null;
		try {
			character = characters[column];
		} catch (Exception e) {
			character=null;
		}
		return character;
	}
 
	public int drawBackspace()
	{
		if (currentColumn <= 0)
			return currentColumn;
		currentColumn--;
		characters[currentColumn] = null;
		// Rescans every cell, since another cell may still hold text.
		hasCharacters = hasAnyCharacter();
		return currentColumn;
	}

	private final boolean hasAnyCharacter()
	{
		for (CEA608Character character: characters)
			if (character != null)
				return true;
		return false;
	}

	public boolean hasCharacters()
	{
		return hasCharacters;
	}
}
