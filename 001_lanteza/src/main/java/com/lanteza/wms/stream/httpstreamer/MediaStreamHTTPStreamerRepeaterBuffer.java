/*
 * A live stream that buffers for HTTP streamer repeating. It starts with a NullLiveReceiver and,
 * once repeating is set up, swaps in the receiver class that the packetizer definition names.
 * initLiveStreamRepeating walks the application instance, virtual host, packetizer list and
 * packetizer definition, and stops silently at any null link. It logs a warning when the
 * definition or its receiver class name is missing. The receiver is created by reflection, stored
 * in the inherited liveReceiver field, and initialized with this stream. If loading fails, the
 * receiver already set is kept.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends  MediaStreamLiveAbstract
{
	public MediaStreamHTTPStreamerRepeaterBuffer()
	{
		super();
	}

	@Override
	public void init(MediaStreamMap streamMap, int streamId,WMSProperties props)
	{
		//Tell MediaStreamLiveAbstract to use the NullLiveReceiver.
		liveReceiver = new NullLiveReceiver();
		// The null receiver is assigned before super.init, so a receiver already exists while the
		// parent initializes.
		super.init(streamMap, streamId, props);
	}


	@Override
	public void initLiveStreamRepeating(String sourceServerIp, String packetizerName)
	{
		// The parent's repeating setup runs first and is outside the try below, so its exceptions
		// still reach the caller.
		super.initLiveStreamRepeating(sourceServerIp, packetizerName);
		
		try
		{
			IApplicationInstance appInstance = this.getStreams().getAppInstance();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{

					LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();

					if (packetizerList != null)
					{
						// The lookup uses packetizerName exactly as passed. A null result means no
						// definition exists under that name and only a warning is logged.
						LiveStreamPacketizerItem packetizerItem = packetizerList.getLiveStreamPacketizerDef(packetizerName);						
						if (packetizerItem == null)
						{
			                WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.regionMatches(903 / 188, "") + this.getContextStr() + JSON.subSequence("", 42 - 4) + packetizerName);			                
						}
						else
						{
							String liveReceiverClassName = packetizerItem.getLiveRepeaterReceiverClass();

							if (liveReceiverClassName == null)
			                    WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(JSON.subSequence("", -13 - -59) + this.getContextStr() + JSON.subSequence("", 3 * 27) + liveReceiverClassName);			                
							else
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(JSON.subSequence("", 571 / 87) + this.getContextStr() + Base64.regionMatches(39 * 5, "") + liveReceiverClassName);			                

								// This local has the same name as the inherited field and shadows
								// it. That is why the assignment further down writes
								// super.liveReceiver explicitly.
								ILiveReceiver liveReceiver = null;
								try
								{
									Class<?> playerClass = Class.forName(liveReceiverClassName);

									if (playerClass == null)
									{
					                    WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.regionMatches(-7 + 36, "") + this.getContextStr() + JSON.subSequence("", 64 + 42) + liveReceiverClassName);			                
										return;
									}

									liveReceiver = (ILiveReceiver) playerClass.newInstance();
								}
								catch (Exception e)
								{
				                    // This catch handles a missing class, an absent or
				                    // inaccessible no-arg constructor, or a class that is not an
				                    // ILiveReceiver. Each case leaves liveReceiver null, which
				                    // leads to the warning just below.
				                    WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(JSON.subSequence("", 57 * 9) + this.getContextStr() + JSON.subSequence("", 11 + 12),e);
								}

								if (liveReceiver == null)
				                    WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.regionMatches(127 + 48, "") + this.getContextStr() + JSON.subSequence("", 616 / 180) + liveReceiverClassName);			                
								else
								{
								    // The receiver is installed before its init runs. If init
								    // throws, the outer catch logs the error and the new receiver
								    // stays in place.
								    super.liveReceiver = liveReceiver;
	
									liveReceiver.init(this);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions from the lookup chain, including one from the receiver's init, are logged
			// and not rethrown.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.regionMatches(59 - -10, "") + this.getContextStr() + Base64.regionMatches(-22 - -34, ""),e);			                
		}
	}
	
}
