/*
 * A checked exception carrying only a message and no cause, so callers must declare or catch it.
 */
package com.lanteza.wms.server;

/**
 * Thrown when the server licence does not allow a feature.
 */
public class LicensingException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LicensingException(String message)
	{
		super(message);
	}
}
