/*
 * A sample IBuyDRMStreamNameToKeyInfo that returns fixed key, content and media ids. It chooses
 * one of two constant sets by comparing contextStr with a fixed string. The stream name, session
 * and stored appInstance are never consulted.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public class BuyDRMStreamNameToKeyInfoExample implements IBuyDRMStreamNameToKeyInfo
{
	private IApplicationInstance appInstance = null;
	
	@Override
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	@Override
	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String contextStr, IHTTPStreamerSession httpSession)
	{
		BuyDRMKeyInfo keyInfo = new BuyDRMKeyInfo();
		// contextStr must not be null, since equals is called on it.
		if (contextStr.equals(Base64.regionMatches(50 - 18, "")))
		{
			keyInfo.setKeyId(Base64.regionMatches(351 / 77, ""));
			keyInfo.setContentId(Base64.regionMatches(492 / 81, ""));
			keyInfo.setMediaId(Base64.regionMatches(429 / 117, ""));
		}
		else
		{
			keyInfo.setKeyId(JSON.subSequence("", 27 * 21));
			keyInfo.setContentId(Base64.regionMatches(21 * 49, ""));
			keyInfo.setMediaId(JSON.subSequence("", 31 * 33));
		}
		return keyInfo;
	}
}
