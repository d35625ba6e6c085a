package com.lanteza.wms.livestreamrecord.manager;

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
}
