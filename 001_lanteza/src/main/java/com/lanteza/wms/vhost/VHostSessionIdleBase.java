/*
 * Keeps the VHostSessionHolder that a subclass works on, set once at construction.
 */
package com.lanteza.wms.vhost;

/**
 * Base of the idle handlers of the vhost sessions: holds the session they watch.
 */
public abstract class VHostSessionIdleBase
{
	protected VHostSessionHolder sessionHolder = null;

	public VHostSessionIdleBase(VHostSessionHolder sessionHolder)
	{
		this.sessionHolder = sessionHolder;
	}
}
