/*
 * Both the live context and the VOD media reader context implement this, so converters can take
 * either through their init.
 */
package com.lanteza.wms.timedtext.model;

import com.lanteza.wms.application.IApplicationInstance;

// where timed text is being read or converted: the application instance it belongs to
public interface ITimedTextContext
{
	public IApplicationInstance getAppInstance();
}
