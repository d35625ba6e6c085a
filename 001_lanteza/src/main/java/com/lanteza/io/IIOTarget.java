/*
 * Single callback; IORequest.run invokes it between setting state 2 and state 0.
 */
package com.lanteza.io;

/**
 * The work an IORequest runs on an IOScheduler thread.
 */
public interface IIOTarget
{
	public void executeIORequest();
}
