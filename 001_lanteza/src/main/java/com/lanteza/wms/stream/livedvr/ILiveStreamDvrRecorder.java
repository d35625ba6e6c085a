package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;

public interface ILiveStreamDvrRecorder
{
	public IApplicationInstance getAppInstance();
	public LicenseHolder getLicenseHolder();
	public void init(String streamName, String recorderName, com.lanteza.wms.application.IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public void setDvrRecorderId(int id);
	public void shutdown();
}
