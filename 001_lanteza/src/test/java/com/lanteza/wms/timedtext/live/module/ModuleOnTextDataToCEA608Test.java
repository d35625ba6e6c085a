package com.lanteza.wms.timedtext.live.module;

import static com.lanteza.wms.stream.StreamTestContext.stub;
import static org.junit.Assert.assertFalse;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.stream.IMediaStream;

public class ModuleOnTextDataToCEA608Test
{
	// with skipping left at its default (off), a transcoded stream's text data is not skipped (the skip notice names the stream)
	@Test
	public void transcodeResultNotSkippedByDefault()
	{
		Map<String, Object[]> calls = new HashMap<String, Object[]>();
		IMediaStream stream = stub(IMediaStream.class, calls, "isTranscodeResult", true);
		new ModuleOnTextDataToCEA608().new ClosedCaptionStreamHandler().onCallback(stream, null, new AMFDataList());

		assertFalse(calls.containsKey("getContextStr"));
	}
}
