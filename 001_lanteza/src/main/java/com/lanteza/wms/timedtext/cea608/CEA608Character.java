/*
 * A null character means nothing has been drawn in the cell; drawing replaces whatever was there.
 */
package com.lanteza.wms.timedtext.cea608;

// one character cell of a caption row
public class CEA608Character
{
	private Character character = null;

	public void drawCharacter(Character character)
	{
		this.character = character;
	}

	public Character getCharacter()
	{
		return character;
	}
}
