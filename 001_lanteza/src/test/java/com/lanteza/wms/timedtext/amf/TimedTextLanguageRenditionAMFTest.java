package com.lanteza.wms.timedtext.amf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimedTextLanguageRenditionAMFTest
{
	// a timecode before the first caption maps to the first sample, not to a caption time
	@Test
	public void timecodeBeforeFirstCaptionGivesFirstSample()
	{
		TimedTextLanguageRenditionAMF rendition = new TimedTextLanguageRenditionAMF("eng");
		rendition.addTimedText(new TimedTextAMF(1000, 1500, "one", "text", "eng"));
		rendition.addTimedText(new TimedTextAMF(3000, 3500, "two", "text", "eng"));

		assertEquals(0, rendition.timecodeToSample(500));
		assertEquals(1, rendition.timecodeToSample(3200));
	}
}
