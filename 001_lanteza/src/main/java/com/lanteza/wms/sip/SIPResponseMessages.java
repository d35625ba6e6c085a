/*
 * Collects SIP response messages in order and writes them all to the output stream of one
 * RtmpResponseMessage when serialize is called.
 */
package com.lanteza.wms.sip;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.server.RtmpResponseMessage;

// the SIP responses answering one request, written one after the other into the connection's response
public class SIPResponseMessages
{
	private RtmpResponseMessage rtmpResponse = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage rtmpResponse)
	{
		this.rtmpResponse = rtmpResponse;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Writes in insertion order into the same stream; with no messages nothing is written, and a
	 * second call writes every message again.
	 */
	public void serialize()
	{
		for (SIPResponseMessage message : messages)
			message.serialize(rtmpResponse.getOutputStream());
	}

	@Override
	public String toString()
	{
		// Joins each message's text with no separator between them.
		StringBuffer sb = new StringBuffer();
		for (SIPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}
