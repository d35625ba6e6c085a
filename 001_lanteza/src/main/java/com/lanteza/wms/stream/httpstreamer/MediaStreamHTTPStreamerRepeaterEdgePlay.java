/*
 * A live play stream for the edge side of HTTP streamer repeating that ties playback to a media
 * caster. init picks the caster type, a default that a parent stream property can override. It
 * then fetches the application's caster stream map and, from the virtual host, the caster
 * definition for that type. startPlay and switchPlay register this player with the caster streams
 * before delegating to the parent. close unregisters it after the parent closes. All three do this
 * only when the parent reports media caster play.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{
	/**
	 * This is the default caster type. init replaces it when the parent stream's properties carry
	 * the override property.
	 */
	protected String mediaCasterType = JSON.subSequence("", 603 / 140);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;
	private String streamContext = "";

	public MediaStreamHTTPStreamerRepeaterEdgePlay()
	{
		 super();
	}
	
	@Override
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);
		
		// The media caster type can be overridden by a stream property
		WMSProperties props = getParent().getProperties();
		if (props != null)
			mediaCasterType=props.getPropertyStr(JSON.subSequence("", 795 / 170), mediaCasterType); 

		IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		// With no matching definition, mediaCasterDef stays null. That is only logged below, and
		// startPlay, switchPlay and close still pass the null value to the caster stream map.
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (parent != null)
		{
			// A null context string becomes empty so that the log lines below never print "null".
			streamContext = parent.getContextStr();
			if (streamContext == null)
				streamContext = "";
		}
		if (mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.regionMatches(-66 - -14, "") + streamContext + Base64.regionMatches(93 - 25, "") + mediaCasterType);
	}

	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.regionMatches(-60 - 54, "") + streamContext + "");
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		// Registration happens before playback starts, so the caster stream map already knows this
		// player when super.startPlay runs.
		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.subSequence("", 17 * 63) + streamContext + "");
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.switchPlay();
	}

	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.subSequence("", -9 - 27) + streamContext + "");
		// Unregistering happens after super.close, which reverses the order used in startPlay and
		// switchPlay.
		super.close();
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}
}
