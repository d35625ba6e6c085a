/*
 * Receives the result of a call on a net connection, with the function and its AMF parameters.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface INetConnectionCallResult
{
	public void onResult(INetConnection connection, RequestFunction function, AMFDataList params);
}
