/*
 * createTranscoderVODSession reads the application's transcoder context, builds a
 * LiveStreamTranscoder typed as VOD and inits it with the session's stream name. A
 * TranscoderVODSession is made only when that init has loaded a template. Every failure, from a
 * missing context or template name to an exception or a missing native library, returns null, so
 * callers test the result instead of catching.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

/**
 * Starts the VOD transcoding of an HTTP streaming session when the application names transcoder
 * templates and one with encodes loads. The transcoder that loads it checks the licence as a live one does.
 */
public class TranscoderVODUtils
{
	/**
	 * Passed to setTranscoderType to mark the transcoder as one for VOD.
	 */
	public static final int TRANSCODERTYPE_VOD = 2;

	public static TranscoderVODSession createTranscoderVODSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		LiveStreamTranscoderApplicationContext transcoderContext = appInstance.getTranscoderApplicationContext();
		if (transcoderContext == null || transcoderContext.getTemplateName() == null)
			return null;
		try
		{
			LiveStreamTranscoder transcoder = new LiveStreamTranscoder();
			transcoder.setTranscoderType(TRANSCODERTYPE_VOD);
			transcoder.init(httpSession.getStreamName(), null, null, appInstance, null);
			if (!transcoder.isTemplateLoaded())
				return null;
			return new TranscoderVODSession(appInstance, httpSession, transcoder);
		}
		catch (LicensingException e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODUtils.class).warn("VOD transcoding is not licensed: " + httpSession.getStreamName());
		}
		catch (Exception e)
		{
			// the licence check may refuse with other exceptions than LicensingException
			WMSLoggerFactory.getLogger(TranscoderVODUtils.class).error("VOD transcoding: " + httpSession.getStreamName(), e);
		}
		catch (LinkageError e)
		{
			WMSLoggerFactory.getLogger(TranscoderVODUtils.class).error("VOD transcoding needs the native transcoder library: " + httpSession.getStreamName(), e);
		}
		return null;
	}
}
