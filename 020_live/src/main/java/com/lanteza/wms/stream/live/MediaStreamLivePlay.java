/*
 * Supplies a LivePlayer as the player of the abstract live play stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

/**
 * Player of a live stream that plays the packets of the published stream of the same name.
 */
public class MediaStreamLivePlay extends MediaStreamLivePlayAbstract
{
	public MediaStreamLivePlay()
	{
		super();
	}

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// The player must exist before super.init, which initialises it only when it is not null.
		if (player == null)
			player = new LivePlayer(this);
		super.init(parent, streams);
	}
}
