package edu.emory.mathcs.backport.java.util.concurrent.locks;

/**
 * The read-write lock type the server's shared maps and hosts hold: callers take
 * readLock() / writeLock() and lock() / unlock() them.
 */
public interface WMSReadWriteLock extends ReadWriteLock
{
}
