/*
 * Adds a flush variant that reports success as a boolean.
 */
package com.lanteza.io;

public interface IRandomAccessReadOptimizer2 extends IRandomAccessReadOptimizer
{
	/**
	 * As flushReads, telling whether all reads succeeded.
	 */
	public boolean flushReads2();
}
