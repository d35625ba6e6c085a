/*
 * Collects the RTSP responses for one request in the order they are added. serialize writes each
 * of them, in that order, to the output stream of the wrapped RtmpResponseMessage. The close flag
 * is not kept here but is set straight on the wrapped response, so it takes effect whether or not
 * any message was added.
 */
package com.lanteza.wms.rtsp;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.server.RtmpResponseMessage;

// the RTSP responses answering one request, written one after the other into the connection's response
public class RTSPResponseMessages
{
	private RtmpResponseMessage rtmpResponse = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	public RTSPResponseMessages(RtmpResponseMessage rtmpResponse)
	{
		this.rtmpResponse = rtmpResponse;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	// close the connection once the responses are sent
	public void setIsDidClose(boolean didClose)
	{
		rtmpResponse.setDidClose(didClose);
	}

	public void serialize()
	{
		// An empty list writes nothing to the stream.
		for (RTSPResponseMessage message : messages)
			message.serialize(rtmpResponse.getOutputStream());
	}

	@Override
	public String toString()
	{
		// Concatenates the messages' own text in send order, with no separator between them.
		StringBuffer sb = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
