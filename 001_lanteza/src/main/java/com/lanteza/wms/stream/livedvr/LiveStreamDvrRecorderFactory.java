/*
 * Builds a live-stream DVR recorder by reflection from the class name in a DvrRecorderItem, then
 * notifies the stream's application instance, initializes the recorder, and notifies again. Any
 * exception during lookup, instantiation or init is logged and swallowed, so the caller gets null,
 * or the partly set-up recorder if init itself threw.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem item)
	{
		ILiveStreamDvrRecorder recorder = null;
		
		try 
		{
			String contextStr = stream.getName();
			String recorderName = item.getName();
			String recorderBaseClass = item.getBaseClass();

			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			Class<?> baseClass = Class.forName(recorderBaseClass);
			if (baseClass != null)
			{
				recorder = (ILiveStreamDvrRecorder)baseClass.newInstance();
				if (recorder == null)
					WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 23 * 57) + recorderBaseClass);
				else
				{
					// The create notification comes before init and the init notification after
					// it, so listeners see both stages in that order.
					appInstance.notifyLiveStreamDvrRecorderCreate(recorder,contextStr);
					recorder.init(contextStr,recorderName,appInstance,item);
					appInstance.notifyLiveStreamDvrRecorderInit(recorder,contextStr);
				}
			}
			else
				WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(11 * 15, "") + recorderBaseClass);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(5 * 41, ""), e);
		}
		
		return recorder;
	}
}
