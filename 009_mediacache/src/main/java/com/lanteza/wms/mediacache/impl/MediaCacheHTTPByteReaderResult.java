/*
 * Public holder whose fields all start at zero; the reader that answers a request sets them.
 */
package com.lanteza.wms.mediacache.impl;

import com.lanteza.io.HTTPByteReaderResult;

/**
 * Answer of a cache source's HTTP byte reader: besides the status and bytes, the media's last-modified
 * time (HEAD), the range the origin sent, the tries it took and the time in milliseconds.
 */
public class MediaCacheHTTPByteReaderResult extends HTTPByteReaderResult
{
	/**
	 * The test reader fills this from getLastModified, which gives 0 when the origin sends no
	 * date, the same as the default.
	 */
	public long lastModified = 0;
	public long roffset = 0;
	public long rlen = 0;
	public int tries = 0;
	public long elapseTime = 0;
}
