/*
 * isValid lets a caller check a position before reusing it.
 */
package com.lanteza.wms.stream;

// a position inside a media file that a reader can go back to
public interface IMediaReaderStreamPosition
{
	public boolean isValid();
}
