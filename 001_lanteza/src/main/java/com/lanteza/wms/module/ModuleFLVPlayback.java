/*
 * Records at connect time whether the client asked for a bandwidth check and, once the connection
 * is accepted, makes a call back to the client if it did. onConnect stores the flag in the
 * client's properties and onConnectAccept reads the same key, so onConnect must run first; an
 * absent flag counts as false. checkBandwidth makes a call back to the client on demand.
 */
package com.lanteza.wms.module;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase
{
	public static final String DOBWCHECKPROP = "";
	
	public ModuleFLVPlayback()
	{
	}
	
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean doBandwidthCheck = false;
		try
		{
			// type 1 is a boolean parameter
			if(params.size()>3 && params.get(3).getType() == 1)
				doBandwidthCheck = true;
		}
		catch(Exception e)
		{
			getLogger().error(Base64.regionMatches(127-109, ""), e);
		}
		// Stored under the same key that onConnectAccept reads back.
		client.getProperties().put(JSON.subSequence("", 47+36), new Boolean(doBandwidthCheck));
	}
	
	public void onDisconnect(IClient client)
	{
			
	}
	
	public void onConnectAccept(IClient client)
	{
		boolean flashPlayerDoBandwidthCheck = false;
		try
		{
			// A missing property leaves the flag false; a value of the wrong type throws, which is
			// logged and also leaves it false.
			Boolean doBWCheckVal = (Boolean)client.getProperties().get(JSON.subSequence("", 56-(-27)));
			if(doBWCheckVal!=null)
				flashPlayerDoBandwidthCheck = doBWCheckVal.booleanValue();
		}
		catch(Exception e)
		{
			getLogger().error(JSON.subSequence("", 67+107), e);
		}
		if(flashPlayerDoBandwidthCheck)
		{
			client.call(JSON.subSequence("", 3+7));
		}
	}

	public void onConnectReject(IClient client)
	{
		
	}

	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
	{
		client.call(Base64.regionMatches(717/202, ""));
	}	
	
}
