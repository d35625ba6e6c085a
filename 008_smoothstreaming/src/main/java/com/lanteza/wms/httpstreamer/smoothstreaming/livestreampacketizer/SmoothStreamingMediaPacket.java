/*
 * One sample packet whose bytes come from an override list when one is set, and otherwise from the
 * inherited MP4MediaPacket list.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.media.mp4.fragment.MP4MediaPacket;

/*
 * One sample of a Smooth Streaming fragment; its bytes may be replaced by an encrypted list
 */
public class SmoothStreamingMediaPacket extends MP4MediaPacket
{
	private PacketFragmentList fragmentList = null;

	public PacketFragmentList getFragmentList()
	{
		// Setting the override back to null restores the inherited bytes.
		return fragmentList != null ? fragmentList : super.getFragmentList();
	}

	public void setFragmentList(PacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}

	public int getSize()
	{
		// The size follows whichever list getFragmentList returns, so an encrypted replacement
		// reports its own length.
		return getFragmentList().size();
	}
}
