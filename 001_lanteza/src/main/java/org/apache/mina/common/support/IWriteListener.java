/*
 * Callback contract that BaseIoSession's fire methods call for each registered listener, in
 * registration order on the caller's thread; an exception here stops later listeners.
 */
package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

/**
 * Follows the write requests of a session (see IoSession.addWriteListener): told when a
 * request is queued, each time bytes of it go out, and when it has been written in full.
 */
public interface IWriteListener
{
	public void onQueWriteRequest(IoFilter.WriteRequest writeRequest);

	public void onWriteWriteRequest(IoFilter.WriteRequest writeRequest, long writeSize);

	public void onCompleteWriteRequest(IoFilter.WriteRequest writeRequest);
}
