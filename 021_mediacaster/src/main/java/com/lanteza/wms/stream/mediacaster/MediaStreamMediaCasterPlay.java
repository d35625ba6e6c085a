/*
 * Feeds a live player from a media-caster source stream, keeping the player registered with the
 * application instance's media-caster stream map while it plays. init reads the caster type from
 * the parent stream's properties, resolves its definition on the virtual host and keeps the
 * instance's stream map. startPlay and switchPlay register this player before the inherited play
 * starts, and close unregisters it after the inherited close, but only when the parent stream
 * reports a media-caster play. The two play overloads find the source stream by a composite id and
 * hand it to the inherited play.
 */
package com.lanteza.wms.stream.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;

import java.io.OutputStream;

public class MediaStreamMediaCasterPlay extends MediaStreamLivePlay
{
	/**
	 * Default caster type; init replaces it only when the parent stream's properties hold a value
	 * for the type key.
	 */
	protected String mediaCasterType = Base64.regionMatches(21 * 3, "");
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamMap mediaCasterStreams = null;

	public MediaStreamMediaCasterPlay()
	{
		super();
	}

	@Override
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
		super.init(stream, streamMap);

		// With no properties the default type stays in force.
		WMSProperties props = getParent().getProperties();
		if (props != null)
			mediaCasterType = props.getPropertyStr(JSON.subSequence("", 22 - -3), mediaCasterType);

		IApplicationInstance appInstance = streamMap.getAppInstance();
		this.mediaCasterStreams = appInstance.getMediaCasterStreams();
		this.mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		// A missing definition is only logged, so mediaCasterDef stays null and that null is still
		// passed to registerPlayer and unregisterPlayer.
		if (this.mediaCasterDef == null)
			WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(Base64.regionMatches(3 * 47, "") + mediaCasterType);
	}

	@Override
	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.subSequence("", 1 - 23));
		// Registration happens before the inherited startPlay runs.
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.startPlay();
	}

	@Override
	public void switchPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.regionMatches(20 + 100, ""));
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		super.switchPlay();
	}

	@Override
	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(JSON.subSequence("", 5 + 83));
		// The order is the reverse of startPlay: playback is closed first, then the player is
		// unregistered.
		super.close();

		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

	public int play(OutputStream outputStream, AMFObj audioAmfObj, AMFObj videoAmfObj, AMFObj dataAmfObj, long[] packetCounts)
	{
		IMediaStream stream = getParent();
		// The source is looked up by the id MediaCasterItem builds from the name, packetizer and
		// repeater, not by the plain stream name.
		String streamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream  sourceStream = getParent().getStreams().getStream(streamName);
		// If the source stream is not present yet, nothing is sent and the packet count returned
		// is 0.
		if (sourceStream == null)
			return 0;
		return super.play(sourceStream, outputStream, audioAmfObj, videoAmfObj, dataAmfObj, packetCounts);
	}

	public boolean play()
	{
		IMediaStream stream = getParent();
		String streamName = MediaCasterItem.getIdString(stream.getName(), stream.getLiveStreamPacketizer(), stream.getLiveStreamRepeater());
		IMediaStream sourceStream = getParent().getStreams().getStream(streamName);
		// Returns false, instead of playing, when no source stream exists under that id.
		if (sourceStream == null)
			return false;
		return super.play(sourceStream);
	}
}
