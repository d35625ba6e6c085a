/*
 * Declares the one check, isSessionValid, that decides whether such state is kept.
 */
package com.lanteza.wms.pushpublish.model;

// state kept by the vhost across push publish sessions; dropped by the watchdog once no longer valid
public interface IPushPublishCrossSession
{
	public boolean isSessionValid();
}
