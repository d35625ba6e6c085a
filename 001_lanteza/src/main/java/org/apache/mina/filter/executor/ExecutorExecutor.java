/*
 * Wraps another Executor and passes every submitted task straight to it, adding nothing of its
 * own.
 */
package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

/**
 * Hands the tasks of an ExecutorFilter to one of the server's thread pools.
 */
public class ExecutorExecutor implements Executor
{
	private Executor executor = null;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}
