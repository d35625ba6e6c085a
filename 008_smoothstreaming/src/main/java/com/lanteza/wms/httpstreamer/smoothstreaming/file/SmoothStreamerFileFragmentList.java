/*
 * Pairs the byte list of one VOD fragment with a flag saying whether every sample could be read.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.PacketFragmentList;

/*
 * The bytes of one VOD fragment (moof + mdat) and whether all its samples could be read
 */
public class SmoothStreamerFileFragmentList
{
	public PacketFragmentList fragmentList = null;
	/**
	 * The flag starts true, so a fill counts as incomplete only when a reader explicitly sets it
	 * to false.
	 */
	public boolean fillSuccessful = true;

	public SmoothStreamerFileFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}
}
