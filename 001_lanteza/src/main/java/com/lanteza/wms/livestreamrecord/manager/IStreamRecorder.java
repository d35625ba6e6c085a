/*
 * Contract for one stream's recorder as the manager layer sees it: views of its settings and
 * progress (file, size, duration, segment number, state), lifecycle calls, the stream it is bound
 * to, the inner ILiveStreamRecord it is linked to, and action listeners. LiveStreamRecordManager
 * calls createRecorder first, then setStream and startRecorder only when the stream exists, and
 * stopRecorder when the recorder is removed or replaced.
 */
package com.lanteza.wms.livestreamrecord.manager;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.livestreamrecord.model.ILiveStreamRecord;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.util.crontab.CrontabEvent;
import org.joda.time.DateTime;

public interface IStreamRecorder
{
	public String getBaseFilePath();
	public long getCurrentDuration();
	public String getCurrentFile();
	public long getCurrentSize();
	public String getErrorString();
	public String getFileFormat();
	public String getFilePath();
	public IStreamRecorderFileVersionDelegate getFileVersionDelegate();
	public StreamRecorderParameters getRecorderParams();
	public int getRecorderState();
	public String getRecorderStateString();
	public long getSegmentDuration();
	public String getSegmentScheduleString();
	public long getSegmentSize();
	public String getSegmentationType();
	public DateTime getStartTime();
	public String getVersioningOption();
	public boolean isMoveFirstVideoFrameToZero();
	public boolean isRecordData();
	public boolean isStartOnKeyFrame();
	public void createRecorder();
	public void startRecorder();
	/**
	 * Moves recording to another IMediaStream; listeners get that stream through onSwitchRecorder.
	 */
	public void switchRecorder(IMediaStream stream);
	public void stopRecorder();
	public void splitRecorder();
	public IApplicationInstance getAppInstance();
	public String getStreamName();
	public IMediaStream getStream();
	public void setStream(IMediaStream stream);
	public void setInternalRecorder(ILiveStreamRecord internalRecorder);
	public IStreamRecorderActionNotify addListener(IStreamRecorderActionNotify listener);
	public boolean removeListener(IStreamRecorderActionNotify listener);
	public boolean isSplitOnTcDiscontinuity();
	public int getSegmentNumber();
	public DateTime getEndTime();
	public CrontabEvent getSegmentSchedule();
	public boolean isVersionFile();
	public boolean isAppendFile();
}
