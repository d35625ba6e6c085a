package com.lanteza.wms.timedtext.webvtt;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimedTextWebVTTTest
{
	// accented text comes back as it went in
	@Test
	public void serializeKeepsAccentedText()
	{
		TimedTextWebVTT cue = new TimedTextWebVTT(1000, 2000, "caf\u00e9");

		assertEquals("caf\u00e9", TimedTextWebVTT.deserialize(cue.serialize()).getText());
	}
}
