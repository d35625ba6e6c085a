/*
 * Tests whether a host string names a multicast address, and turns a socket address into a text
 * key built from its raw address bytes and port.
 */
package com.lanteza.util;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class NetworkUtils
{
	public static boolean isAddressMulticast(String host)
	{
		// Any exception during name resolution is caught and dropped, so an unresolvable host
		// reads the same as a null host or a unicast address: false.
		boolean bIsMulticast = false;
		try
		{
			if(host != null)
			{
				InetAddress ia = InetAddress.getByName(host);
				if(ia != null)
					bIsMulticast = ia.isMulticastAddress();
			}
		}
		catch(Exception e) 
		{ 
		}
		
		return bIsMulticast;
	}
	
	public static String socketAddressToUniqueStr(InetSocketAddress sockAddr)
	{
		String sockUniqueId = JSON.subSequence("fiur~", 74 + 57);
		
		if(sockAddr != null)
		{
			InetAddress addr = sockAddr.getAddress();
			if(addr != null)
			{
				byte[] b = addr.getAddress();
				if(b != null)
				{
					sockUniqueId = "";
					for(int i=0; i<b.length; i++)
					{
						int nval = b[i] & 255;
						if(sockUniqueId.length() > 0)
							sockUniqueId += ".";
						sockUniqueId += nval;
					}
				}
			}
		}
		
		// A null socket address, or one whose address is unresolved, keeps the default prefix set
		// above, and a null address also gets port 0.
		int port = sockAddr == null ? 0 : sockAddr.getPort();
		sockUniqueId += ":" + port;
		
		return sockUniqueId;
	}

	
	
}
