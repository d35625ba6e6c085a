/*
 * Exposes only a name for the record a basic source keeps per origin.
 */
package com.lanteza.wms.mediacache.impl;

/**
 * What a basic cache source keeps per origin host (its reader pool and settings), shown over JMX.
 */
public interface IMediaCacheSourceBasicPerSourceInfo
{
	public String getName();
	public void setName(String name);
}
