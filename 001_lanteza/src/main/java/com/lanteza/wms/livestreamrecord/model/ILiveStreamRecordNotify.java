/*
 * Told when a recorder's segment ends and when the next starts.
 */
package com.lanteza.wms.livestreamrecord.model;

public interface ILiveStreamRecordNotify
{
	public void onSegmentEnd(ILiveStreamRecord instance);
	public void onSegmentStart(ILiveStreamRecord instance);
}
