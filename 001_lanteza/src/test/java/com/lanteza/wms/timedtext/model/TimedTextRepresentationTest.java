/*
 * Registers one language's data track index on a text representation, then looks up a language it
 * never registered to check the not-found answer.
 */
package com.lanteza.wms.timedtext.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimedTextRepresentationTest
{
	// a language with no data track gives -1
	@Test
	public void dataTrackIndexOfUnknownLanguage()
	{
		TimedTextRepresentation representation = new TimedTextRepresentation("text");
		representation.addDataTrackIndex("eng", 2);

		assertEquals(-1, representation.getDataTrackIndex("fra"));
	}
}
