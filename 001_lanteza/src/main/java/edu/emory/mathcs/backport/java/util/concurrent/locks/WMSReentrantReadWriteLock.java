/*
 * Gives the backport reentrant read-write lock the WMSReadWriteLock type without adding behaviour.
 */
package edu.emory.mathcs.backport.java.util.concurrent.locks;

/**
 * Reentrant read-write lock (backport ReentrantReadWriteLock) under the WMSReadWriteLock type.
 */
public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
	private static final long serialVersionUID = 1L;
}
