/*
 * Implements the init that transcoders share: it records the names, instance and definition, and
 * merges the definition's properties into the transcoder's own set, which subclasses read through
 * getProperties.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Base of live stream transcoders: keeps the stream, the application instance and the
 * transcoder's properties (those of its definition).
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String transcoderName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem transcoderItem = null;
	/**
	 * Created empty for each transcoder, so init adds to it through putAll; a second init merges
	 * into what is already there instead of starting over.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, IMediaStream stream, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem defaultTranscoderItem)
	{
		this.streamName = streamName;
		this.transcoderName = transcoderName;
		this.appInstance = appInstance;
		this.transcoderItem = defaultTranscoderItem;
		// A null definition, or one without properties, leaves the set untouched, while
		// transcoderItem is still assigned.
		if (defaultTranscoderItem != null && defaultTranscoderItem.getProperties() != null)
			properties.putAll(defaultTranscoderItem.getProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
