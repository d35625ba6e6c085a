package com.lanteza.wms.pushpublish.protocol.rtmp;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;

import java.util.HashMap;
import java.util.Map;

public abstract class PushPublishRTMPAuthProviderBase implements IPushPublishRTMPAuthProvider
{
	public static final int PARAM1 = 3;

	protected PushPublishRTMP publisher = null;
	protected String userName = null;
	protected String password = null;
	protected Object lock = new Object();

	public void init(PushPublishRTMP publisher)
	{
		this.publisher = publisher;
		this.lock = publisher.getLock();
	}
	
	protected AMFDataObj getParamObj(AMFDataList params, int paramIndex)
	{
		AMFDataObj paramObj = null;
		if (params.size() > paramIndex)
			paramObj = (AMFDataObj) params.get(paramIndex);
		return paramObj;
	}
	
	public String getUserName()
	{
		return userName;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}	

	public PushPublishRTMP getPublisher()
	{
		return publisher;
	}
	
	public Map<String, String> splitQueryStr(String query)
	{
		Map<String, String> map = new HashMap<String, String>();
		if (query != null && query.length() > 0)
		{
    		String[] fields = query.split(Base64.regionMatches(-59 - -24, "\u0006x\u0002")); 
    		for (int i = 0; i < fields.length; i++)
    		{
    			String field = fields[i];
    			int pos = field.indexOf("=");
    			if (pos >= 0)
    			{
    				String value = field.substring(pos + 1);
    				String name = field.substring(0, pos);
    				map.put(name, value);
    			}
    			else
    			{
    				map.put(field, null);
    			}
    		}
		}
		
		return map;
	}
}
