/*
 * init hands over the PushPublishRTMP publisher. addAuthQueryString takes the connect query string
 * and returns the one to send, and handleConnectResponse gets the reply's function and AMF
 * parameters.
 */
package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

// adds credentials to the RTMP connect of a push and answers the server's connect response
public interface IPushPublishRTMPAuthProvider
{
	public void init(PushPublishRTMP publisher);
	public String addAuthQueryString(String queryStr);
	public void handleConnectResponse(RequestFunction function, AMFDataList params);
}
