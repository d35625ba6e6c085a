/*
 * Pairs a character with the character that replaces it. Only the replacement can be read back,
 * and toString prints both characters next to their numeric codes.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

/**
 * Maps an original character to its replacement character.
 */
public class CEAUTF8CharacterMapping
{
	private Character original = null;
	private Character replacement = null;

	public CEAUTF8CharacterMapping(Character original, Character replacement)
	{
		this.original = original;
		this.replacement = replacement;
	}
	
	public Character getReplacement()
	{
		return replacement;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.subSequence("", -17 - -63), (int)original.charValue(), original, (int)replacement.charValue(), replacement);
	}
}
