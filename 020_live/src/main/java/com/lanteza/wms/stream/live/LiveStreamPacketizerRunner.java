/*
 * Packets and resets become jobs on the runner queue, and each job asks getPacketizers for the
 * list when it runs, not when it is submitted.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// hands the packets of a live stream to its packetizers; a packetizer named without one yet is created at the stream's first packet
public class LiveStreamPacketizerRunner extends LiveStreamRunner
{
	private Map<String, ILiveStreamPacketizer> packetizers = new LinkedHashMap<String, ILiveStreamPacketizer>();

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		// Copies the map, keeping its order, so entries filled in later do not change the caller's
		// map.
		this.packetizers = new LinkedHashMap<String, ILiveStreamPacketizer>(packetizers);
	}

	/**
	 * A null entry is looked up from the stream map with the create flag true and stored back, so
	 * later calls reuse it; an entry still null after the lookup is left out and tried again next
	 * time. This runs inside queued jobs, which run one at a time.
	 */
	private List<ILiveStreamPacketizer> getPacketizers()
	{
		List<ILiveStreamPacketizer> list = new ArrayList<ILiveStreamPacketizer>();
		for (Map.Entry<String, ILiveStreamPacketizer> entry : packetizers.entrySet())
		{
			if (entry.getValue() == null)
				entry.setValue(stream.getStreams().getLiveStreamPacketizer(stream.getName(), entry.getKey(), true));
			if (entry.getValue() != null)
				list.add(entry.getValue());
		}
		return list;
	}

	public void handlePacket(final AMFPacket packet)
	{
		submit(new Runnable()
		{
			public void run()
			{
				for (ILiveStreamPacketizer packetizer : getPacketizers())
					packetizer.handlePacket(stream, packet);
			}
		});
	}

	public void resetTimecodes()
	{
		submit(new Runnable()
		{
			public void run()
			{
				for (ILiveStreamPacketizer packetizer : getPacketizers())
					packetizer.resetStream(stream);
			}
		});
	}
}
