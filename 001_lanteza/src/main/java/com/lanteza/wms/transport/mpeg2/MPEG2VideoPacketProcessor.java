/*
 * Sets the inherited PID and listener, and forwards each PES payload, with the current packet and
 * its header, to videoAvailable.
 */
package com.lanteza.wms.transport.mpeg2;

// passes the PES payload of one video elementary stream to the stream listener
public class MPEG2VideoPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2VideoPacketProcessor(int pid, IMPEG2StreamListener listener)
	{
		this.PID = pid;
		this.listener = listener;
	}

	@Override
	public void handlePESData(int payloadLength, MPEG2PESPacket.PESHeader header)
	{
		listener.videoAvailable(currentPacket, payloadLength, header);
	}
}
