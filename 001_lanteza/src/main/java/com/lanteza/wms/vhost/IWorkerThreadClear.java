/*
 * Implemented by pool threads so that ThreadPoolExecutorReinit calls clear after every task they
 * run.
 */
package com.lanteza.wms.vhost;

/**
 * A pool thread whose per task state (client, application, log context) is cleared after each task.
 */
public interface IWorkerThreadClear
{
	public void clear();
}
