/*
 * Creates a media stream from the vhost's definition for a stream type. It instantiates the stream
 * class, gives it the application's packetizer, transcoder and DVR recorder lists, and calls init.
 * If the definition names a play class, it builds that player, initializes it with the stream and
 * attaches it. Errors are logged, and the return value is whatever stream object was built by
 * then, possibly null.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
	public static IMediaStream createStream(String streamType, MediaStreamMap streams, int streamId)
	{
		IMediaStream mediaStream = null;

		IApplicationInstance appInstance = streams.getAppInstance();
		// An unknown stream type skips all creation and returns null.
		StreamItem streamItemDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItemDef != null)
		{
			try
			{
				//new mediaStream
				Class<IMediaStream> mediaStreamClass = (Class<IMediaStream>)Class.forName(streamItemDef.getBaseClass());
				if (mediaStreamClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches(23 * 19, "")+streamItemDef.getBaseClass());
				} else {
					// instantiate stream
					mediaStream = mediaStreamClass.newInstance();
					
					if (mediaStream == null)
					{
						// couldn't instantiate stream base class
						WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.subSequence("", 31 * 57)+streamItemDef.getBaseClass());
					} else {
						// The setters run before init so the stream has its type and lists while
						// it initializes.
						mediaStream.setStreamType(streamType);
						mediaStream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
						mediaStream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
						mediaStream.setDvrRecorderList(appInstance.getDvrRecorderList());
	
						mediaStream.init(streams, streamId, streamItemDef.getProperties());
	
						// The player is optional; a null or empty play class leaves the stream
						// without one.
						String playerClassName = streamItemDef.getPlayClass();
						if (playerClassName != null && playerClassName.length() != 0)
						{
							Class<IMediaStreamPlay> mediaStreamPlayClass = (Class<IMediaStreamPlay>)Class.forName(playerClassName);
							if (mediaStreamPlayClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches(9 * 21, "")+playerClassName);	
							}
							else
							{
								IMediaStreamPlay mediaStreamPlay = mediaStreamPlayClass.newInstance();
								if(mediaStreamPlay == null)
								{
									WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches(124 - 55, "")+playerClassName);	
								} else {
									mediaStreamPlay.init(mediaStream, streams);
									mediaStream.setPlayer(mediaStreamPlay);
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// An exception thrown after the stream was instantiated, for example a missing
				// play class, still returns that stream, without a player.
				WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.regionMatches(52 - 49, "") + streamType + Base64.regionMatches(59 - -49, ""), e);
			}
		}
		else
		{
			WMSLoggerFactory.getLogger(MediaStream.class).error(JSON.subSequence("", 116 + 82) + streamType);
		}
		
		return mediaStream;
	}
}
