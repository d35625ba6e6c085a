/*
 * Stream calls play roughly every 75 ms; once it returns false, Stream closes the provider and
 * moves to the next item.
 */
package com.lanteza.wms.stream.publish;

// a source a Stream publishes from: a file (media reader) or another live stream
public interface IPublishingProvider
{
	public boolean play(Publisher publisher);
	public void close();
	public long getDuration();
	public void setDuration(long duration);
	public void setRealTimeStartTime(long realTimeStart);
}
