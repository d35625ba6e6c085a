/*
 * Holds the application instance and stream name for a live timed text provider, and as an
 * ITimedTextContext it hands out the application instance. Both fields stay public and writable
 * after construction.
 */
package com.lanteza.wms.timedtext.live.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.timedtext.model.ITimedTextContext;

// the live stream a timed text provider works for
public class TimedTextLiveContext implements ITimedTextContext
{
	public IApplicationInstance appInstance = null;
	public String streamName = null;

	public TimedTextLiveContext(IApplicationInstance appInstance, String streamName)
	{
		this.appInstance = appInstance;
		this.streamName = streamName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
}
