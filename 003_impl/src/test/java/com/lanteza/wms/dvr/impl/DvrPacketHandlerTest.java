/*
 * Checks that a DVR packet handler still passes on data packets after a stream reset, even when
 * their timecodes start again below earlier ones. An anonymous subclass collects each holder the
 * handler emits, so the holder count shows how many packets it took.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;

public class DvrPacketHandlerTest
{
	private static DvrAMFPacket dataPacket(long timecode)
	{
		// The packet's absolute timecode and the DVR wrapper's timecode are given the same value.
		AMFPacket packet = new AMFPacket(18, 0, 1);
		packet.setAbsTimecode(timecode);
		return new DvrAMFPacket(packet, timecode);
	}

	// after a reset the publisher's timecodes may start over lower; its data packets are still taken
	@Test
	public void dataPacketsTakenAfterResetWithLowerTimecodes()
	{
		List<DvrPacketHolder> held = new ArrayList<DvrPacketHolder>();
		DvrPacketHandler handler = new DvrPacketHandler()
		{
			public void handleHolder(DvrPacketHolder holder)
			{
				held.add(holder);
			}
		};
		handler.initCapabilities(false, false, true);
		handler.handlePacketSorted(null, dataPacket(5000));
		handler.resetStream(null);
		handler.handlePacketSorted(null, dataPacket(100));
		assertEquals(2, held.size());
	}
}
