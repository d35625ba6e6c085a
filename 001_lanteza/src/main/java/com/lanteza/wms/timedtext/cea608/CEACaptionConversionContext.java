/*
 * Holds per-character replacements; charUTF8ToCAE608 swaps a character for its mapping's
 * replacement before encoding, and callers fill the returned map directly.
 */
package com.lanteza.wms.timedtext.cea608;

import java.util.HashMap;
import java.util.Map;

// the character replacements a vhost configures for text turned into CEA-608 captions
public class CEACaptionConversionContext
{
	private Map<Character, CEAUTF8CharacterMapping> characterMapping = new HashMap<Character, CEAUTF8CharacterMapping>();

	public Map<Character, CEAUTF8CharacterMapping> getCharacterMapping()
	{
		return characterMapping;
	}
}
