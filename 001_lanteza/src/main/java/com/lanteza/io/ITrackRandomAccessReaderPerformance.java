/*
 * Two setters that hand a reader the IOPerformanceCounter instances for the stream and for the
 * client.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

/**
 * A reader that counts the bytes it reads into the stream's and the client's IO counters.
 */
public interface ITrackRandomAccessReaderPerformance
{
	public void setStreamIOTracker(IOPerformanceCounter counter);

	public void setClientIOTracker(IOPerformanceCounter counter);
}
