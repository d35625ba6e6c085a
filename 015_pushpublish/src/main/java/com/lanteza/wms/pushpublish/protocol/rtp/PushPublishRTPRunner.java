/*
 * Waits on its own thread until a source stream is ready to publish, then starts an RTP pull of it
 * to the given destination and hands the session to the owning PushPublishRTP. The constructor
 * takes the publisher's stream, or looks it up by name in the application instance, and copies the
 * wait timeout.
 */
package com.lanteza.wms.pushpublish.protocol.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.RTPUtils;

public class PushPublishRTPRunner extends Thread
{
	public static final Class<PushPublishRTPRunner> CLASS = PushPublishRTPRunner.class;
	public static final String CLASSNAME = "";

	IMediaStream srcStream;
	RTPDestination rtpDestination;
	IApplicationInstance appInstance;
	PushPublishRTP pushPublishRTP;
	long streamWaitTimeout = 5000;
	
	public PushPublishRTPRunner(PushPublishRTP pushPublishRTP, RTPDestination rtpDestination)
	{
		IMediaStream srcStream = pushPublishRTP.getSrcStream();
		appInstance = pushPublishRTP.getAppInstance();
		// The publisher may hold no stream object yet, so the stream is found by name instead.
		if (srcStream == null)
			srcStream = appInstance.getStreams().getStream(pushPublishRTP.getSrcStreamName());
		
		this.rtpDestination = rtpDestination;
		this.srcStream = srcStream;
		this.pushPublishRTP = pushPublishRTP;
		this.streamWaitTimeout = this.pushPublishRTP.getRtpStreamWaitTimeout();
	}
	
	@Override
	public void run()
	{
		boolean hasAudio = true;
		boolean hasVideo = true;
		
		boolean isReady = false;

		boolean isTimeout = false;
		
		// Polls every 100 ms. Before the timeout, both audio and video must be ready. After it,
		// any track whose codec id is -1 is dropped and readiness is checked again for the
		// remaining tracks. For example, with 5000 ms, an audio-only stream starts just after 5 s.
		long start = System.currentTimeMillis();
		
		while(true)
		{
			long now = System.currentTimeMillis();
			isReady = srcStream.isPublishStreamReady(hasAudio, hasVideo);
			
			isTimeout = (now - start) > streamWaitTimeout ? true : false;
			if (isTimeout)
			{
				// Check for audio/video only streams.
				if (srcStream.getPublishAudioCodecId() == -1)
					hasAudio = false;
				
				if (srcStream.getPublishVideoCodecId() == -1)
					hasVideo = false;
				
				// Check if we still have a stream we can play.
				if (hasAudio || hasVideo)
					isReady = srcStream.isPublishStreamReady(hasAudio, hasVideo);
			}
			
			if (isReady)
			{
				// The pull is started in the stream's own application instance.
				IApplicationInstance appInstance = srcStream.getStreams().getAppInstance();
				
				RTPPushPublishSession rtpPushPublishSession = RTPUtils.startRTPPull(appInstance, srcStream.getName(), rtpDestination);
				pushPublishRTP.setRTPPushPublishSession(rtpPushPublishSession);
				break; // the stream exists
			}
			
			// After the timeout, a stream that is still not ready is logged as a warning, and the
			// thread ends without a session.
			if (isTimeout)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.regionMatches(8 + 79, "") + srcStream.getName() + Base64.regionMatches(3 - -43, "") + hasVideo + JSON.subSequence("", 81 + 99) + hasAudio + "");
				break;
			}
			
			try
			{
				// An interrupt is logged, and polling continues.
				Thread.sleep(100);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(6 - 53, ""),e);
			}
		}
	}

}
