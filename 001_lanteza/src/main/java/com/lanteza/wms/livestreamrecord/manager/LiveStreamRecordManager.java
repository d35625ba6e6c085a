/*
 * Keeps a two-level map from application instance to stream name to recorder, guarded by one lock
 * on the outer map. Starting always builds a new StreamRecorder and swaps it in, stopping whatever
 * it replaced; stopping removes the entry and then stops the recorder. Recorder lifecycle calls
 * run outside the lock, so only map lookups and updates are serialized.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

/**
 * The recordings of a VHost, by application instance and stream name: starts, splits and
 * stops the stream recorders asked for through the HTTP and REST interfaces.
 */
public class LiveStreamRecordManager implements ILiveStreamRecordManager
{
	private IVHost vhost = null;
	private Map<IApplicationInstance, Map<String, IStreamRecorder>> recorders = new HashMap<IApplicationInstance, Map<String, IStreamRecorder>>();

	public void init(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	/**
	 * Must be called while holding the recorders lock; the first lookup for an instance adds an
	 * empty map, so even getRecorder and getRecordersMap grow the outer map.
	 */
	private Map<String, IStreamRecorder> getInstanceRecorders(IApplicationInstance appInstance)
	{
		Map<String, IStreamRecorder> instanceRecorders = recorders.get(appInstance);
		if (instanceRecorders == null)
		{
			instanceRecorders = new HashMap<String, IStreamRecorder>();
			recorders.put(appInstance, instanceRecorders);
		}
		return instanceRecorders;
	}

	public void startRecording(IApplicationInstance appInstance, String streamName, StreamRecorderParameters recordParams)
	{
		IStreamRecorder oldRecorder = null;
		// Built before the lock is taken, which keeps the locked part down to the map update.
		IStreamRecorder recorder = new StreamRecorder(appInstance, streamName, recordParams);
		synchronized(recorders)
		{
			oldRecorder = getInstanceRecorders(appInstance).put(streamName, recorder);
		}
		// The replaced recorder is stopped after the lock is released, so a second start for the
		// same stream ends the first recording and begins a new one.
		if (oldRecorder != null)
			oldRecorder.stopRecorder();

		recorder.createRecorder();
		// With no stream of that name, the recorder is created and registered but not started
		// here.
		IMediaStream stream = appInstance.getStreams().getStream(streamName);
		if (stream != null)
		{
			recorder.setStream(stream);
			recorder.startRecorder();
		}
	}

	public void stopRecording(IApplicationInstance appInstance, String streamName)
	{
		IStreamRecorder recorder = null;
		synchronized(recorders)
		{
			recorder = getInstanceRecorders(appInstance).remove(streamName);
		}
		if (recorder != null)
			recorder.stopRecorder();
	}

	public void splitRecording(IApplicationInstance appInstance, String streamName)
	{
		IStreamRecorder recorder = getRecorder(appInstance, streamName);
		if (recorder != null)
			recorder.splitRecorder();
	}

	public IStreamRecorder getRecorder(IApplicationInstance appInstance, String streamName)
	{
		synchronized(recorders)
		{
			return getInstanceRecorders(appInstance).get(streamName);
		}
	}

	public Map<String, IStreamRecorder> getRecordersMap(IApplicationInstance appInstance)
	{
		synchronized(recorders)
		{
			// Returns a copy, so callers can iterate it without the lock while recordings start
			// and stop.
			return new HashMap<String, IStreamRecorder>(getInstanceRecorders(appInstance));
		}
	}
}
