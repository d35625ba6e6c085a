/*
 * The minimum a segment must expose: its position, its time span, and key details that can be
 * replaced after indexing.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/*
 * One segment of a VOD index: its time span and its key information
 */
public interface IHTTPStreamerCupertinoIndexItem
{
	public int getIndex();

	public long getStartTimecode();

	public long getStopTimecode();

	public CupertinoEncInfo getEncInfo();

	public void setEncInfo(CupertinoEncInfo encInfo);
}
