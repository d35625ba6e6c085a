/*
 * Holds the request state that the MPEG-DASH index implementations share. The ten-argument init
 * stores the application context, session, stream names, play window, caption request and
 * transcode setting, and the getters hand these back. The no-argument init then reads two
 * application settings once, guarded by the init flag. It must run after the ten-argument init,
 * because it uses appContext and appInstance. Subclasses supply the indexing, bitrate and manifest
 * methods of the interface, and open and close do nothing here.
 */
package com.lanteza.wms.httpstreamer.mpegdashstreaming.file;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.mpegdashstreaming.httpstreamer.HTTPStreamerAdapterMPEGDashStreamer;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.timedtext.model.TimedTextRequest;
import com.lanteza.wms.util.ModuleUtils;

/**
 * Abstract: indexFile, the stream and bitrate lists, getManifest and getChunk come from
 * subclasses.
 */
public abstract class HTTPStreamerMPEGDashIndexBase implements IHTTPStreamerMPEGDashIndex
{
	/**
	 * True until the no-argument init has read the settings; it is cleared there so that later
	 * calls skip the reads.
	 */
	protected boolean init = true;

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	/**
	 * The no-argument init overwrites this with the value the MPEG-DASH streamer adapter reports
	 * for this application.
	 */
	protected int chunkDurationTarget = 10000;
	protected boolean mpdPublishTime = false;

	protected long playStart = 0;
	/**
	 * -1 until init stores the requested duration; playStart and playSeek default to 0.
	 */
	protected long playDuration = -1;
	protected long playSeek = 0;

	protected String vodTranscodeNGRP = null;
	protected TimedTextRequest timedTextRequest = new TimedTextRequest();
	protected boolean reloadMediaList = false;
	protected WMSProperties properties = new WMSProperties();

	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String requestFilePath, String streamExt, String streamName, long playStart, long playDuration, long playSeek, TimedTextRequest captionRequest, String vodTranscodeNGRP)
	{
		this.appContext = appContext;
		this.appInstance = appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName = streamName;
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		// Replaces the TimedTextRequest created at construction with the caller's object, even
		// when that object is null.
		this.timedTextRequest = captionRequest;
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}

	// reads the chunk duration and the MPD publish time setting once, before the first manifest is built
	public void init()
	{
		if (init)
		{
			chunkDurationTarget = HTTPStreamerAdapterMPEGDashStreamer.getChunkDurationTarget(appInstance);
			// Reads a boolean from the context's properties; when the property is absent, the
			// current field value (false unless already changed) is kept.
			mpdPublishTime = appContext.getProperties().getPropertyBoolean(JSON.subSequence("", -5 - -33), mpdPublishTime);
			init = false;
		}
	}

	// resolves the play alias and strips the media list name, as the other HTTP streamer indexes do
	protected String adjustStreamName(String feedName)
	{
		// The cast needs appInstance to be an ApplicationInstance; any other implementation throws
		// ClassCastException here. A null resolution is returned as null without decoding.
		String playItem = ((ApplicationInstance)appInstance).internalResolvePlayAlias(feedName, httpStreamerSession);
		if (playItem != null)
			playItem = ModuleUtils.decodeStreamExtension(playItem, "")[0];
		return playItem;
	}

	public void open()
	{
	}

	public void close()
	{
	}

	public IHTTPStreamerApplicationContext getApplicationContext()
	{
		return appContext;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public long getPlayStart()
	{
		return playStart;
	}

	public long getPlayDuration()
	{
		return playDuration;
	}

	public long getPlaySeek()
	{
		return playSeek;
	}

	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public boolean isReloadMediaList()
	{
		return reloadMediaList;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
