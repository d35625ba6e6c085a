/*
 * Public-field holder; a new one has no buffer and zero length.
 */
package com.lanteza.wms.mediacache.model;

/**
 * Bytes read from a source: len bytes of buffer starting at offset.
 */
public class MediaCacheReadResult
{
	public byte[] buffer = null;
	public long offset = 0;
	public long len = 0;
}
