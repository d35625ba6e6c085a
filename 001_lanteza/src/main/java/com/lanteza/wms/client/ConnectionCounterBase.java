/*
 * Abstract counter contract: subclasses report current, total, accepted and rejected connection
 * counts as longs.
 */
package com.lanteza.wms.client;

/**
 * What every connection and licence counter reports.
 */
public abstract class ConnectionCounterBase
{
	public abstract long getCurrent();
	public abstract long getTotal();
	public abstract long getTotalAccepted();
	public abstract long getTotalRejected();
}
