/*
 * All three add methods feed one list kept in timecode order, and getPackets drains it from the
 * front, both under the object's lock.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Puts the packets of a live stream back in timecode order: each packet waits in the
 * buffer for the sort time (ms) before it is handed on, in order of absolute timecode.
 */
public class LiveReceiverPacketSorter
{
	class SortItem
	{
		AMFPacket packet = null;
		long addTime = 0;

		SortItem(AMFPacket packet, long addTime)
		{
			this.packet = packet;
			this.addTime = addTime;
		}
	}

	private LinkedList<SortItem> items = new LinkedList<SortItem>();

	public void addAudio(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	public void addVideo(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	public void addData(AMFPacket packet, long addTime)
	{
		addPacket(packet, addTime);
	}

	/**
	 * Inserts after the last item whose timecode is at or below tc, so equal timecodes keep
	 * arrival order; with 100 and 300 queued, 200 goes between them, and a timecode below all goes
	 * first.
	 */
	public synchronized void addPacket(AMFPacket packet, long addTime)
	{
		long tc = packet.getAbsTimecode();
		ListIterator<SortItem> it = items.listIterator(items.size());
		while (it.hasPrevious())
		{
			if (it.previous().packet.getAbsTimecode() <= tc)
			{
				it.next();
				break;
			}
		}
		it.add(new SortItem(packet, addTime));
	}

	// the packets that have waited sortTime ms by now, oldest timecode first
	public synchronized List<AMFPacket> getPackets(long now, int sortTime)
	{
		List<AMFPacket> ret = new ArrayList<AMFPacket>();
		// Stops at the first item not yet old enough, because the list is ordered by timecode, not
		// add time; with now 1000 and sortTime 200, an item added at 750 is released.
		while (!items.isEmpty() && now - items.getFirst().addTime >= sortTime)
			ret.add(items.removeFirst().packet);
		return ret;
	}
}
