/*
 * Each packet, metadata item, reset, close or shutdown becomes one job on the runner queue. Each
 * job walks the transcoder list captured when it was submitted, so transcoders see these calls in
 * submit order.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// hands the packets and metadata of a live stream to its transcoders
public class LiveStreamTranscoderRunner extends LiveStreamRunner
{
	private List<ILiveStreamTranscoder> transcoders = new ArrayList<ILiveStreamTranscoder>();

	public LiveStreamTranscoderRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> transcoders)
	{
		// Copies the map's values, so the runner keeps its own list.
		this.transcoders = new ArrayList<ILiveStreamTranscoder>(transcoders.values());
	}

	public void handlePacket(final AMFPacket packet)
	{
		final List<ILiveStreamTranscoder> list = transcoders;
		submit(new Runnable()
		{
			public void run()
			{
				for (ILiveStreamTranscoder transcoder : list)
					transcoder.handlePacket(stream, packet);
			}
		});
	}

	/**
	 * delta and isRelativeTime pass through unchanged to every transcoder.
	 */
	public void handleOnMetadata(final AMFPacket packet, final long delta, final boolean isRelativeTime)
	{
		final List<ILiveStreamTranscoder> list = transcoders;
		submit(new Runnable()
		{
			public void run()
			{
				for (ILiveStreamTranscoder transcoder : list)
					transcoder.handleOnMetadata(stream, packet, delta, isRelativeTime);
			}
		});
	}

	public void resetTimecodes()
	{
		final List<ILiveStreamTranscoder> list = transcoders;
		submit(new Runnable()
		{
			public void run()
			{
				for (ILiveStreamTranscoder transcoder : list)
					transcoder.resetStream(stream);
			}
		});
	}

	/**
	 * Unlike shutdown, this keeps the list, so packets submitted after close still reach the same
	 * transcoders.
	 */
	public void close()
	{
		final List<ILiveStreamTranscoder> list = transcoders;
		submit(new Runnable()
		{
			public void run()
			{
				for (ILiveStreamTranscoder transcoder : list)
					transcoder.close(stream);
			}
		});
	}

	public void shutdown()
	{
		final List<ILiveStreamTranscoder> list = transcoders;
		// Swapped for an empty list before the job is queued, so later submits reach no
		// transcoder, while the queued shutdown still reaches the old ones after every earlier
		// job.
		transcoders = new ArrayList<ILiveStreamTranscoder>();
		submit(new Runnable()
		{
			public void run()
			{
				for (ILiveStreamTranscoder transcoder : list)
					transcoder.shutdown(stream);
			}
		});
	}
}
