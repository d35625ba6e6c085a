/*
 * A holder that a writer fills in: success stays false and the exception null until they are set,
 * and nothing ties the two together.
 */
package com.lanteza.wms.mediawriter;

// result of a media writer's write: success, or the exception that stopped it
public class MediaWriterStatus
{
	private boolean success = false;
	private Exception exception = null;

	public boolean isSuccess()
	{
		return success;
	}

	public void setSuccess(boolean success)
	{
		this.success = success;
	}

	public Exception getException()
	{
		return exception;
	}

	public void setException(Exception exception)
	{
		this.exception = exception;
	}
}
