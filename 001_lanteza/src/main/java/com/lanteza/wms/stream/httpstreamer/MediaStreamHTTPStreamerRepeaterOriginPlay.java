/*
 * A live play stream for the origin side of HTTP streamer repeating. It starts with a
 * NullLivePlayer and, once repeating is set up, swaps in the player class that the packetizer
 * definition names. initLiveStreamRepeating follows the application instance, virtual host,
 * packetizer list and packetizer definition, and stops at any null link. It logs a warning when
 * the definition or its player class name is missing. The new player is created by reflection,
 * stored in the inherited player field, and initialized with the same parent and stream map. If
 * anything fails, the earlier player stays in place.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamHTTPStreamerRepeaterOriginPlay()
	{
		super();
	}

	@Override
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		//start with a NullLivePlayer until the repeater player is created
		super.player = new NullLivePlayer();
		// The null player is set before super.init, so a player exists during the parent's
		// initialization and until a repeater player is chosen.
		super.init(parent, streams);
	}

	@Override
	public void initLiveStreamRepeating(String sourceServerIp, String packetizerName)
	{
		super.initLiveStreamRepeating(sourceServerIp, packetizerName);

		
		try
		{
			// The app instance is reached through the parent stream's map. A null app instance,
			// vhost or packetizer list ends the method with no log entry.
			IApplicationInstance appInstance = this.getParent().getStreams().getAppInstance();
			if (appInstance != null)
			{
				IVHost vhost = appInstance.getVHost();
				if (vhost != null)
				{

					LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();

					if (packetizerList != null)
					{
						// The lookup uses packetizerName exactly as passed. A null result logs a
						// warning, and the current player stays unchanged.
						LiveStreamPacketizerItem packetizerItem = packetizerList.getLiveStreamPacketizerDef(packetizerName);						
						if (packetizerItem == null)
						{
			                WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.subSequence("", 114 - 23) + contextStr + JSON.subSequence("", 40 - -56) + packetizerName);			                
						}
						else
						{
							String livePlayerClassName = packetizerItem.getLiveRepeaterPlayerClass();

							if (livePlayerClassName == null)
			                    WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.subSequence("", 55 - -8) + contextStr + Base64.regionMatches(7 * 57, "") + livePlayerClassName);			                
							else
							{
								WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(JSON.subSequence("", 840 / 186) + contextStr + Base64.regionMatches(15 - -19, "") + livePlayerClassName);			                

								// This stays null if the class cannot be loaded or created, which
								// routes to the warning below instead of replacing the current
								// player.
								ILivePlayer livePlayer = null;

								try
								{
									Class<?> playerClass = Class.forName(livePlayerClassName);

									if (playerClass == null)
									{
					                    WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.subSequence("", 805 / 249) + contextStr + JSON.subSequence("", 5 * 57) + livePlayerClassName);			                
										return;
									}

									livePlayer = (ILivePlayer) playerClass.newInstance();
								}
								catch (Exception e)
								{
				                    // This catch handles a missing class, an absent or
				                    // inaccessible no-arg constructor, or a class that is not an
				                    // ILivePlayer.
				                    WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(JSON.subSequence("", 58 + 100) + contextStr + JSON.subSequence("", 17 - -63),e);
								}

								if (livePlayer == null)
				                    WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(JSON.subSequence("", 52 + 39) + contextStr + Base64.regionMatches(51 * 49, "") + livePlayerClassName);			                
								else
								{
								    // The player is installed before its init runs, with the same
								    // parent and streams this object received. If init throws, the
								    // outer catch logs it and the new player is already set.
								    super.player = livePlayer;
									livePlayer.init(parent, streams);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors from the lookup, player creation or player init are logged and swallowed.
			// Only exceptions from super.initLiveStreamRepeating reach the caller.
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.regionMatches(38 + 52, "") + contextStr + JSON.subSequence("", -39 - 48),e);			                
		}
	}
}
