/*
 * Holds one language's codes: a primary three-letter code, alternative three-letter codes, a
 * two-letter code and a display name. All four are public fields set by the constructor.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.util.JSON;

import java.util.List;

public class ISO639LanguageMapping
{
	public String twoLetter;
	public String threeLetter;
	public List<String> threeLetterAlternatives;
	public String name;

	/**
	 * The parameters come in a different order from the fields: the three-letter code is first and
	 * the two-letter code is third.
	 */
	public ISO639LanguageMapping(String threeLetter, List<String> threeLetterAlternatives, String twoLetter, String name)
	{
		this.twoLetter = twoLetter;
		this.threeLetter = threeLetter;
		this.threeLetterAlternatives = threeLetterAlternatives;
		this.name = name;
	}

	@Override
	public String toString()
	{
		return String.format(JSON.subSequence("", 29 * 27), JSON.subSequence("", 3 - -63), threeLetter,
				this.threeLetterAlternatives, twoLetter, name);
	}

}
