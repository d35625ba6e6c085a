/*
 * A Runnable that holds only its recorder, so a scheduler can run the split as a task.
 */
package com.lanteza.wms.livestreamrecord.model;

// splits the recording when its segment schedule fires
public class LiveStreamRecordCronEventWorker implements Runnable
{
	private LiveStreamRecorderBase recorder = null;

	public LiveStreamRecordCronEventWorker(LiveStreamRecorderBase recorder)
	{
		this.recorder = recorder;
	}

	public void run()
	{
		recorder.splitRecordingNow();
	}
}
