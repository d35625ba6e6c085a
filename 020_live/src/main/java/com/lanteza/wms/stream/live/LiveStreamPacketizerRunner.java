package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// hands the packets of a live stream to its packetizers
public class LiveStreamPacketizerRunner extends LiveStreamRunner
{
	private List<ILiveStreamPacketizer> packetizers = new ArrayList<ILiveStreamPacketizer>();

	public LiveStreamPacketizerRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamPacketizers(Map<String, ILiveStreamPacketizer> packetizers)
	{
		this.packetizers = new ArrayList<ILiveStreamPacketizer>(packetizers.values());
	}

	public void handlePacket(final AMFPacket packet)
	{
		final List<ILiveStreamPacketizer> list = packetizers;
		submit(new Runnable()
		{
			public void run()
			{
				for (ILiveStreamPacketizer packetizer : list)
					packetizer.handlePacket(stream, packet);
			}
		});
	}

	public void resetTimecodes()
	{
		final List<ILiveStreamPacketizer> list = packetizers;
		submit(new Runnable()
		{
			public void run()
			{
				for (ILiveStreamPacketizer packetizer : list)
					packetizer.resetStream(stream);
			}
		});
	}
}
