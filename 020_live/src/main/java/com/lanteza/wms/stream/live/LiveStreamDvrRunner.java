/*
 * Each packet or reset becomes one job on the shared runner queue, and that job walks the recorder
 * list taken when it was submitted.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// hands the packets of a live stream to its nDVR recorders
public class LiveStreamDvrRunner extends LiveStreamRunner
{
	private List<ILiveStreamDvrRecorder> recorders = new ArrayList<ILiveStreamDvrRecorder>();

	public LiveStreamDvrRunner(IMediaStream stream, ThreadPool threadPool)
	{
		super(stream, threadPool);
	}

	public void setLiveStreamDvrs(Map<String, ILiveStreamDvrRecorder> recorders)
	{
		// Copies the map's values, so later changes to the map do not reach the runner.
		this.recorders = new ArrayList<ILiveStreamDvrRecorder>(recorders.values());
	}

	public void handlePacket(final AMFPacket packet)
	{
		final List<ILiveStreamDvrRecorder> list = recorders;
		submit(new Runnable()
		{
			public void run()
			{
				for (ILiveStreamDvrRecorder recorder : list)
					recorder.handlePacket(stream, packet);
			}
		});
	}

	public void resetTimecodes()
	{
		final List<ILiveStreamDvrRecorder> list = recorders;
		submit(new Runnable()
		{
			public void run()
			{
				for (ILiveStreamDvrRecorder recorder : list)
					recorder.resetStream(stream);
			}
		});
	}

	public void close()
	{
		// Swaps in an empty list instead of clearing the old one, so jobs already queued still
		// reach the recorders they captured.
		recorders = new ArrayList<ILiveStreamDvrRecorder>();
	}
}
