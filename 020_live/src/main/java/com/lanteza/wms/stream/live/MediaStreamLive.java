/*
 * Concrete live stream; all its packet handling is inherited from the parent class.
 */
package com.lanteza.wms.stream.live;

/**
 * The stream type of published live streams: packets go through a LiveReceiver.
 */
public class MediaStreamLive extends MediaStreamLiveAbstract
{
	public MediaStreamLive()
	{
		super();
	}
}
