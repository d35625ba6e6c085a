/*
 * Checks UDPPortManager's RTP/RTCP pair bookkeeping near the top of the port range, where only
 * four pairs fit.
 */
package com.lanteza.wms.transport.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UDPPortManagerTest
{
	// RTP/RTCP pairs start at the even port at or above the starting port, run up to 65534/65535, wrap around to
	// the first free pair, and are refused when all are taken; a port taken by number is skipped with its pair
	@Test
	public void portPairsWrapAroundAndAreReused()
	{
		UDPPortManager ports = new UDPPortManager();
		// The starting port 65527 is odd, so automatic pairs begin at 65528.
		ports.setDatagramStaringPort(65527);
		// A pair asked for by number returns that port; asking again while it is held returns -1.
		assertEquals(65530, ports.acquireUDPPortPair(65530));
		assertEquals(-1, ports.acquireUDPPortPair(65530));
		assertEquals(65528, ports.acquireUDPPortPair());
		assertEquals(65532, ports.acquireUDPPortPair());
		assertEquals(65534, ports.acquireUDPPortPair());
		// 65528, 65532 and 65534 are taken, along with the 65530 held by number, so no free pair
		// is left.
		assertEquals(-1, ports.acquireUDPPortPair());

		ports.releaseUDPPortPair(65530);
		assertEquals(65530, ports.acquireUDPPortPair());
		// The odd port of a pair acquired this way counts as auto-assigned.
		assertTrue(ports.isPortAutoAssigned(65531));
		ports.releaseUDPPortPair(65528);
		// Once the pair is released, its even port no longer counts as auto-assigned.
		assertFalse(ports.isPortAutoAssigned(65528));
		assertEquals(65528, ports.acquireUDPPortPair());
	}
}
