/*
 * Holds datagram socket settings with their defaults. configureSessionConfig pushes only reuse
 * address, the two buffer sizes and the traffic class into a session. The other values are only
 * stored and read through their getters.
 */
package com.lanteza.wms.rtp.transport;

import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

// socket settings of the RTP datagram sockets, one set for incoming and one for outgoing (VHost.xml RTP/DatagramConfiguration)
public class RTPUDPDatagramConfig
{
	private boolean reuseAddress = true;
	/**
	 * Both socket buffers default to 65536 bytes.
	 */
	private int receiveBufferSize = 65536;
	private int sendBufferSize = 65536;
	/**
	 * Stored for multicast use; configureSessionConfig does not apply it.
	 */
	private int multicastTimeout = 50;
	/**
	 * Defaults to 4096; it is not applied to the session here.
	 */
	private int datagramMaximumPacketSize = 4096;
	private boolean multicastBindToAddress = false;
	private String multicastInterfaceAddress = null;
	/**
	 * Unlike the buffer sizes, the traffic class is always set, even at its default of 0.
	 */
	private int trafficClass = 0;

	// applies the settings to a MINA datagram session; a size of 0 or less keeps the system default
	public void configureSessionConfig(DatagramSessionConfig sessionConfig)
	{
		// Applied every time, so false turns reuse off rather than leaving the system setting in
		// place.
		sessionConfig.setReuseAddress(reuseAddress);
		if (receiveBufferSize > 0)
			sessionConfig.setReceiveBufferSize(receiveBufferSize);
		if (sendBufferSize > 0)
			sessionConfig.setSendBufferSize(sendBufferSize);
		sessionConfig.setTrafficClass(trafficClass);
	}

	public boolean isReuseAddress()
	{
		return reuseAddress;
	}

	public void setReuseAddress(boolean reuseAddress)
	{
		this.reuseAddress = reuseAddress;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getMulticastTimeout()
	{
		return multicastTimeout;
	}

	public void setMulticastTimeout(int multicastTimeout)
	{
		this.multicastTimeout = multicastTimeout;
	}

	public int getDatagramMaximumPacketSize()
	{
		return datagramMaximumPacketSize;
	}

	public void setDatagramMaximumPacketSize(int datagramMaximumPacketSize)
	{
		this.datagramMaximumPacketSize = datagramMaximumPacketSize;
	}

	public boolean isMulticastBindToAddress()
	{
		return multicastBindToAddress;
	}

	public void setMulticastBindToAddress(boolean multicastBindToAddress)
	{
		this.multicastBindToAddress = multicastBindToAddress;
	}

	public String getMulticastInterfaceAddress()
	{
		return multicastInterfaceAddress;
	}

	public void setMulticastInterfaceAddress(String multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public int getTrafficClass()
	{
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass)
	{
		this.trafficClass = trafficClass;
	}
}
