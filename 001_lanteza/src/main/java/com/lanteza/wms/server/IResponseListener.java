/*
 * Callbacks fired when writing a response starts and when it stops, each given that response.
 */
package com.lanteza.wms.server;

public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage withMessage);
	public void onResponseWriteStop(RtmpResponseMessage withMessage);
}
