/*
 * IdleWorkersUtil calls these after starting and after halting each worker.
 */
package com.lanteza.wms.util;

public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkerUtil worker);
	public void onIdleWorkerDestroy(IdleWorkerUtil worker);
}
