/*
 * The checksum is taken from a random access reader rather than passed in, lastAccessed is both
 * read and written, and clone yields another IMediaIndexItem.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

// the index a media reader built for a file, as kept by the media index cache
public interface IMediaIndexItem
{
	public String getChecksum();
	public void setChecksum(IRandomAccessReader reader);
	public long getExtent();
	public boolean isHitEnd();
	public long getLastAccessed();
	public void setLastAccessed(long lastAccessed);
	public IMediaIndexItem clone();
}
