package com.lanteza.wms.timedtext.vod.model;

import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.lanteza.wms.timedtext.amf.TimedTextLanguageRenditionAMF;

public class VODCaptionProviderTest
{
	// with AMF captions converted for one language, another language has none
	@Test
	public void amfOfUnconvertedLanguageIsNone()
	{
		VODCaptionProviderTTML provider = new VODCaptionProviderTTML();
		provider.convertedAMF.put("eng", new TimedTextLanguageRenditionAMF("eng"));

		assertNull(provider.getTimedTextAMF("fra", 0, 1000));
	}
}
