/*
 * Filled by H264Cursor.getCurrentPosition and applied by setCurrentPosition; a fresh one has every
 * track at its end.
 */
package com.lanteza.wms.mediareader.h264;

// the state of an H264Cursor: each track's sample and whether the track is at its end
public class H264CursorPosition
{
	long videoSample = -1;
	long audioSample = -1;
	long dataSample = -1;
	boolean videoAtEnd = true;
	boolean audioAtEnd = true;
	boolean dataAtEnd = true;
}
