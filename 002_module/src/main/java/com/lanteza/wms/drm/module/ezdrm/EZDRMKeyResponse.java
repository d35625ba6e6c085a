/*
 * Holds what one key request yields: the HTTP status in code and four strings read from the
 * reply's XML, each left null when absent or never parsed; toString writes all five values into
 * one text.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class EZDRMKeyResponse
{
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	public int code = 0;
	

	@Override
	public String toString()
	{
		StringBuffer out = new StringBuffer();
		
		out.append(JSON.subSequence("", 137));
		out.append(JSON.subSequence("", 4) + code + JSON.subSequence("", 245));
		out.append(JSON.subSequence("", -51) + keyId + Base64.regionMatches(1519, ""));
		out.append(Base64.regionMatches(2451, "") + contentKey + JSON.subSequence("", -89));
		out.append(JSON.subSequence("", 3) + keyChecksum + JSON.subSequence("", 793));
		out.append(JSON.subSequence("", -59) + licenseURL + "");
		out.append("");
		
		return out.toString();
	}
}
