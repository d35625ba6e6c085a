/*
 * All state sits behind one lock object, and getLock hands that lock out, so code outside can hold
 * it across several calls. Automatic allocation walks even ports up from the starting port with a
 * rotating cursor, while explicit requests take exactly the port asked for. Socket addresses are
 * tracked by their string form, so acquiring one already held returns false.
 */
package com.lanteza.wms.transport.udp;

import java.net.SocketAddress;
import java.util.HashSet;
import java.util.Set;

// the server's bookkeeping of its RTP/RTCP port pairs (an even RTP port and the odd RTCP port above it, RFC 3550 11)
// and of the socket addresses its UDP transports have bound
public class UDPPortManager
{
	public static final int MAXPORT = 65534;

	private Object lock = new Object();
	private int datagramStartingPort = 6970;
	private boolean datagramPortSharing = false;
	private int nextPort = -1;
	private Set<Integer> usedPorts = new HashSet<Integer>();
	private Set<Integer> autoAssignedPorts = new HashSet<Integer>();
	private Set<String> boundAddresses = new HashSet<String>();

	public Object getLock()
	{
		return lock;
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		synchronized (lock)
		{
			return boundAddresses.add(socketAddress.toString());
		}
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		synchronized (lock)
		{
			return boundAddresses.remove(socketAddress.toString());
		}
	}

	// the next free even port at or above the starting port, wrapping around
	public int acquireUDPPortPair()
	{
		synchronized (lock)
		{
			// Rounds an odd starting port up: 6970 stays 6970, and 6971 becomes 6972.
			int first = datagramStartingPort + (datagramStartingPort % 2);
			// The cursor resets when it is unset (-1), below the first port, or past MAXPORT.
			if (nextPort < first || nextPort > MAXPORT)
				nextPort = first;
			int port = nextPort;
			// Checking port + 1 also catches odd ports taken through the explicit form.
			while (usedPorts.contains(port) || usedPorts.contains(port + 1))
			{
				port += 2;
				// The search wraps to first after 65534; arriving back at the cursor means every
				// pair is taken, and -1 is returned.
				if (port > MAXPORT)
					port = first;
				if (port == nextPort)
					return -1;
			}
			usedPorts.add(port);
			autoAssignedPorts.add(port);
			// The next search starts after this pair rather than at the lowest free port.
			nextPort = port + 2;
			return port;
		}
	}

	// takes the given port (and the one above it) if free, else returns -1
	public int acquireUDPPortPair(int port)
	{
		synchronized (lock)
		{
			// The port is taken as given, even or odd; only that port is recorded, and it is not
			// marked as auto-assigned.
			if (usedPorts.contains(port) || usedPorts.contains(port + 1))
				return -1;
			usedPorts.add(port);
			return port;
		}
	}

	public int[] expandToPortPair(int port)
	{
		// For example, 6973 gives {6972, 6973}, and an even port gives itself and the port above
		// it.
		int first = port - (port % 2);
		return new int[]{first, first + 1};
	}

	public void releaseUDPPortPair(int port)
	{
		synchronized (lock)
		{
			usedPorts.remove(port);
			autoAssignedPorts.remove(port);
		}
	}

	public boolean isPortAutoAssigned(int port)
	{
		synchronized (lock)
		{
			// Matches either port of an auto-assigned pair: 6973 counts if 6972 was auto-assigned.
			return autoAssignedPorts.contains(port) || autoAssignedPorts.contains(port - 1);
		}
	}

	public int getDatagramStartingPort()
	{
		return datagramStartingPort;
	}

	public void setDatagramStaringPort(int datagramStartingPort)
	{
		this.datagramStartingPort = datagramStartingPort;
	}

	public boolean isDatagramPortSharing()
	{
		return datagramPortSharing;
	}

	public void setDatagramPortSharing(boolean datagramPortSharing)
	{
		this.datagramPortSharing = datagramPortSharing;
	}
}
