/*
 * Public fields with no logic; startTime begins at -1 rather than 0, so an unset start can be told
 * apart from a start at zero.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

// a data track fragment waiting for its read-ahead successors: start, duration (100ns units) and text payload
public class SmoothStreamingPendingDataFragment
{
	public long startTime = -1;
	public long duration = 0;
	public String dataPayload = null;
}
