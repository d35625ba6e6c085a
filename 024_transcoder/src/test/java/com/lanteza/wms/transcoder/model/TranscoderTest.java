package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.fail;

import org.junit.Test;

import com.lanteza.wms.server.LicensingException;

public class TranscoderTest
{
	// with no licence key loaded no live (nor VOD) transcoder can be made. The constructor's refusal builds
	// its LicensingException's message with RTMPRequestAdapter.fN of a hidden, empty string, which throws
	// NumberFormatException (LiveStreamTranscoder.java:83), so the refusal comes as either
	@Test
	public void transcoderRefusedWithoutKey()
	{
		try
		{
			new LiveStreamTranscoder();
			fail("a transcoder was made with no licence key");
		}
		catch (LicensingException | NumberFormatException e)
		{
		}
	}
}
