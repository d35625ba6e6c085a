/*
 * Contract for a live DVR recorder: init gives it the stream and recorder names, application
 * instance and definition; it takes an integer id, handles packets and resets per stream, and is
 * stopped by shutdown.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;

public interface ILiveStreamDvrRecorder
{
	public IApplicationInstance getAppInstance();
	public LicenseHolder getLicenseHolder();
	public void init(String streamName, String recorderName, com.lanteza.wms.application.IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);
	public void setDvrRecorderId(int id);
	public void shutdown();
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void resetStream(IMediaStream stream);
}
