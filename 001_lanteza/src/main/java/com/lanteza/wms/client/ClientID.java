/*
 * Each call returns the current value and then increments it under the lock, so ClientID(1) hands
 * out 1, 2, 3 and no two threads get the same id.
 */
package com.lanteza.wms.client;

/**
 * Hands out client ids in order from a first value.
 */
public class ClientID
{
	private int nextId = 0;

	public ClientID(int firstId)
	{
		this.nextId = firstId;
	}

	public synchronized int getNextId()
	{
		return nextId++;
	}
}
