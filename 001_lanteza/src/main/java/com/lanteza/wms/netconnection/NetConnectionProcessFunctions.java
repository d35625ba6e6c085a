/*
 * Dispatches each complete RequestFunction in list order and skips partial ones. Types 0x12 and 15
 * go to the stream named by their source. For types 20 and 17, the first AMF item is the function
 * name: two names go to call-result handling, and other names go to the stream or, when the source
 * is 0 or less, to the connection. Any other type is logged as hex.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
	@SuppressWarnings("rawtypes")
	public static void processFunctions(INetConnection netConnection, List grList)
	{
		MediaStreamMap streams = netConnection.getStreams();
		int netConnectionId = netConnection.getNetConnectionId();
		int clientId = netConnection.getClientId();
		Iterator iter = grList.iterator();
		IMediaStream stream = null;
		int req = 0;
		while (iter.hasNext())
		{
			req++;
			RequestFunction request = (RequestFunction) iter.next();
			if (request.isPartial())
				continue;
			if (request.getType() == 0x12 || request.getType() == 15)
			{
				int streamID = request.getSrc();
				if (streamID > 0)
				{
					// A stream id with no entry in the map drops the request without logging.
					stream = streams.getStream(netConnection, streamID);
					if (stream != null)
					{
						stream.handleCallback(request);
					}
				}
			}
			else if (request.getType() == 20 || request.getType() == 17)
			{
				AMFDataList msg = request.getMessage();
				if (msg != null)
				{
					AMFData name = msg.get(0);
					// Only a string (AMF type 2) in the first position is dispatched. Messages
					// with any other first item are ignored.
					if (name.getType() == 2)
					{
						String funcName = (String) name.getValue();
						if (funcName.equals(JSON.subSequence("", 6)) || funcName.equals(Base64.regionMatches(53, "")))
						{
							netConnection.getCallResults().handleResult(netConnection, request, msg);
						}
						else
						{
							int streamID = request.getSrc();
							if (streamID > 0)
							{
								stream = streams.getStream(netConnection, streamID);
								if (stream != null)
								{
									stream.handleCallback(request);
								}
							}
							else
							{
								netConnection.handleCallback(request);
							}
						}
					}
				}
			}
			else
			{
				byte[] data = request.getData();
				WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info((JSON.subSequence("", 6)) + netConnectionId + "" + clientId + (JSON.subSequence("", 4)) + DebugUtils.formatBytes(data) + "\n");
			}
		}
	}
}
