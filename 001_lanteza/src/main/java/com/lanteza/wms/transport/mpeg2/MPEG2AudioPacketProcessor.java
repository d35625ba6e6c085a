/*
 * The constructor sets the inherited PID and listener fields. handlePESData passes the inherited
 * currentPacket, with the payload length and header it receives, to audioAvailable and does
 * nothing else.
 */
package com.lanteza.wms.transport.mpeg2;

// passes the PES payload of one audio elementary stream to the stream listener
public class MPEG2AudioPacketProcessor extends MPEG2PESPacketProcessor
{
	public MPEG2AudioPacketProcessor(int pid, IMPEG2StreamListener listener)
	{
		this.PID = pid;
		this.listener = listener;
	}

	@Override
	public void handlePESData(int payloadLength, MPEG2PESPacket.PESHeader header)
	{
		listener.audioAvailable(currentPacket, payloadLength, header);
	}
}
