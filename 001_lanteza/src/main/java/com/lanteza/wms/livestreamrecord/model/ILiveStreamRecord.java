/*
 * Contract for the model-layer recorder that writes one IMediaStream to files. The start variants
 * choose the base path, options and how files are split (by size, by duration, by schedule, or not
 * at all), and splitRecordingNow forces a split. init ties the recorder to an application instance
 * and, optionally, to the manager's IStreamRecorder. Listeners hear segment start and end, and the
 * file version delegate names each file.
 */
package com.lanteza.wms.livestreamrecord.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.IStreamRecorder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.crontab.CrontabEvent;
import java.util.Map;
import org.joda.time.DateTime;

public interface ILiveStreamRecord
{
	public ILiveStreamRecordNotify addListener(ILiveStreamRecordNotify listener);
	public String getBaseFilePath();
	public long getCurrentDuration();
	public String getCurrentFile();
	public long getCurrentSize();
	public String getErrorString();
	public String getFilePath();
	public int getRecorderState();
	public int getSegmentNumber();
	public CrontabEvent getSegmentSchedule();
	public long getSegmentSize();
	public int getSplitType();
	public DateTime getStartTime();
	public String getStreamName();
	public void init(IApplicationInstance appInstance);
	/**
	 * This form also links the manager-side IStreamRecorder.
	 */
	public void init(IApplicationInstance appInstance, IStreamRecorder streamRecorder);
	public boolean isAppendFile();
	public boolean isMoveFirstVideoFrameToZero();
	public boolean isRecordData();
	public boolean isSplitOnTcDiscontinuity();
	public boolean isStartOnKeyFrame();
	public boolean isVersionFile();
	public boolean removeListener(ILiveStreamRecordNotify listener);
	public void setDebug(boolean debugEnabled);
	public void setMoveFirstVideoFrameToZero(boolean moveFirstVideoFrameToZero);
	public void setRecordData(boolean recordData);
	public void setSplitOnTcDiscontinuity(boolean splitOnTcDiscontinuity);
	public void setStartOnKeyFrame(boolean startOnKeyFrame);
	public void setVersionFile(boolean versionFile);
	public void splitRecordingNow();
	/**
	 * Each overload adds options and then a split type; the SegmentBy variants take their limit
	 * directly as a size, a duration or a schedule string.
	 */
	public void startRecording(IMediaStream stream, String baseFilePath, boolean paramsFromProperties);
	public void startRecording(IMediaStream stream, String baseFilePath, boolean paramsFromProperties, Map<String, Object> options);
	public void startRecording(IMediaStream stream, String baseFilePath, boolean paramsFromProperties, Map<String, Object> options, int splitType);
	public void startRecording(IMediaStream stream, boolean paramsFromProperties);
	public void startRecordingSegmentByDuration(IMediaStream stream, String baseFilePath, Map<String, Object> options, long segmentDuration);
	public void startRecordingSegmentBySchedule(IMediaStream stream, String baseFilePath, Map<String, Object> options, String segmentSchedule);
	public void startRecordingSegmentBySize(IMediaStream stream, String baseFilePath, Map<String, Object> options, long segmentSize);
	public void stopRecording();
	public long getSegmentDuration();
	/**
	 * These setters change the limits that getSegmentSize and getSegmentDuration return.
	 */
	public void setSegmentSize(long fileSize);
	public void setSegmentDuration(long fileDuration);
	public void setFileVersionDelegate(ILiveStreamRecordFileVersionDelegate newDelegate);
	public ILiveStreamRecordFileVersionDelegate getFileVersionDelegate();
	public Object getWriteLock();
	public void onCronEvent(CrontabEvent crontabEvent);
}
