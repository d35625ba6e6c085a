/*
 * Checks that LiveReceiverPacketSorter releases mixed audio, video and data packets by absolute
 * timecode, and only once every packet has waited the sort time.
 */
package com.lanteza.wms.stream.live;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;

public class LiveReceiverPacketSorterTest
{
	/**
	 * Builds a packet of the given type with only its absolute timecode set, which is all the
	 * sorter is checked on.
	 */
	private static AMFPacket packet(int type, long timecode)
	{
		AMFPacket packet = new AMFPacket(type, 1, 1);
		packet.setAbsTimecode(timecode);
		return packet;
	}

	private static List<Long> timecodes(List<AMFPacket> packets)
	{
		List<Long> ret = new ArrayList<Long>();
		for (AMFPacket packet : packets)
			ret.add(packet.getAbsTimecode());
		return ret;
	}

	// packets leave in timecode order once the first has waited the sort time; equal timecodes keep their arrival order
	@Test
	public void packetsLeaveInTimecodeOrderAfterTheSortTime()
	{
		LiveReceiverPacketSorter sorter = new LiveReceiverPacketSorter();
		AMFPacket audio = packet(8, 200);
		AMFPacket video = packet(9, 200);
		sorter.addVideo(packet(9, 100), 1000);
		sorter.addVideo(packet(9, 300), 1000);
		sorter.addAudio(audio, 1010);
		sorter.addVideo(video, 1010);
		sorter.addData(packet(18, 50), 1020);

		// the late packet at 50 holds back those that have waited longer, so that none leaves before it
		assertEquals(0, sorter.getPackets(1039, 20).size());
		// At 1040 the packet added at 1020 has waited the full sort time of 20, so all five leave;
		// at 1039 it had waited only 19.
		List<AMFPacket> sorted = sorter.getPackets(1040, 20);
		assertEquals(Arrays.asList(50L, 100L, 200L, 200L, 300L), timecodes(sorted));
		assertEquals(audio, sorted.get(2));
		assertEquals(video, sorted.get(3));
		// Once drained, the sorter stays empty, even with a sort time of 0.
		assertEquals(0, sorter.getPackets(2000, 0).size());
	}
}
