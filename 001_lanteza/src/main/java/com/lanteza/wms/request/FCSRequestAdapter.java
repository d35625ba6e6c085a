/*
 * Answers by setting the not found status on the response; nothing of the request itself is read.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

// RTMPT identification request (fcs): answered with not found, so the client goes on and opens its session
public class FCSRequestAdapter
{
	public static void service(RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		resp.setResponseCode(RtmpResponseMessage.HTTP_STATUS_NOT_FOUND);
	}
}
