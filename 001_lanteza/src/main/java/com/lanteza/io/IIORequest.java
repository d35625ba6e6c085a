/*
 * Declares only an int state with a getter and a setter.
 */
package com.lanteza.io;

/**
 * A request run by IOScheduler. States: 0 idle, 1 queued, 2 running.
 */
public interface IIORequest
{
	public int getState();

	public void setState(int state);
}
