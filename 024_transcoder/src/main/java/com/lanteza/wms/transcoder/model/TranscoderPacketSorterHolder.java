/*
 * Gathers one encoded packet as a list of fragments, then routes itself to its sender.
 * submitTimecode is the wall-clock milliseconds at construction, apart from the media
 * packetTimecode. addIndex starts at 0 and nothing here changes it.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.amf.IAMFPacketExtraData;

import java.util.List;
import java.util.Map;

/**
 * An encoded packet waiting in the packet sorter: its type (8 audio, 9 video, 18 data), timecode,
 * extra data and bytes; send() hands it to the destination's sort adder once it is its turn.
 */
public class TranscoderPacketSorterHolder
{
	/**
	 * Exists to give outside code a public getter for the fragments that getFragments() returns.
	 */
	public static class FragmentList extends PacketFragmentList
	{
		public List<IPacketFragment> getFragmentsInternal()
		{
			return getFragments();
		}
	}

	public ITranscoderWorkerSorterSender sender = null;
	public int packetType = 0;
	public long packetTimecode = 0;
	public long submitTimecode = System.currentTimeMillis();
	public long addIndex = 0;
	public Map<String, IAMFPacketExtraData> extraData = null;
	public FragmentList fragmentList = new FragmentList();

	public TranscoderPacketSorterHolder(ITranscoderWorkerSorterSender sender, int packetType, long packetTimecode, Map<String, IAMFPacketExtraData> extraData)
	{
		this.sender = sender;
		this.packetType = packetType;
		this.packetTimecode = packetTimecode;
		this.extraData = extraData;
	}

	/**
	 * Appends one fragment built from buffer, offset and len to this packet's list.
	 */
	public void addFragment(byte[] buffer, int offset, int len)
	{
		fragmentList.addPacketFragment(new PacketFragment(buffer, offset, len));
	}

	public void send()
	{
		// With a null sender the call does nothing, so such a holder is never delivered.
		if (sender != null)
			sender.addSorterPacket(this);
	}
}
