/*
 * Wraps an IIOTarget as a Runnable whose state goes to 2 before the target's work and back to 0
 * after it.
 */
package com.lanteza.io;

/**
 * Runs its target's IO on a scheduler thread; when done it goes back to idle and wakes those waiting on it.
 */
public class IORequest implements IIORequest, Runnable
{
	private final IIOTarget target;
	private int state = 0;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
	}

	public void run()
	{
		setState(2);
		try
		{
			target.executeIORequest();
		}
		finally
		{
			// The reset and notifyAll share the object's monitor, so threads waiting on this
			// object wake even when the target threw.
			synchronized (this)
			{
				state = 0;
				notifyAll();
			}
		}
	}
}
