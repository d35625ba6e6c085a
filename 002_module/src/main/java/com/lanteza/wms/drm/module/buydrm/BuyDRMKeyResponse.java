package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class BuyDRMKeyResponse
{
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID = "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE = "";
	
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;
	public String licenseURL = null;
	public int code = 0;
	public String errorStr = null;
	
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append(JSON.subSequence("", 599 / 110));
		str.append(JSON.subSequence("", 43 * 39) + code + Base64.regionMatches(213 / 43, ""));
		str.append(JSON.subSequence("", 43 - -35) +  keyId + JSON.subSequence("", 17 * 5));
		str.append(JSON.subSequence("", 31 * 39) +  contentKey + JSON.subSequence("", -66 - -60));
		str.append(Base64.regionMatches(45 * 57, "") +  keyChecksum + Base64.regionMatches(-52 - -56, ""));
		str.append(JSON.subSequence("", -1 - 56) + licenseURL + JSON.subSequence("", 9 * 23));
		str.append(Base64.regionMatches(27 * 39, "") +  wrmDSID + JSON.subSequence("", 19 * 49));
		str.append(JSON.subSequence("", 69 - 32) +  wrmCustomAttrbitueCID + Base64.regionMatches(37 + 113, ""));
		str.append(Base64.regionMatches(61 * 27, "") +  wrmCustomAttrbitueDRMTYPE + "");
		str.append("");
		return str.toString();
	}
	
	public boolean isGood()
	{
		if (code >= 200 && code < 300)
		{
			if (keyId != null && contentKey != null && keyChecksum != null && licenseURL != null)
			{
				if (keyId.length() > 0 && contentKey.length() > 0 && keyChecksum.length() > 0 && licenseURL.length() > 0)
				{
					return true;
				}
			}
		}
		return false;
		
	}
	/**
	 * @return the keyId
	 */
	public String getKeyId()
	{
		return keyId;
	}
	/**
	 * @param keyId the keyId to set
	 */
	public void setKeyId(String keyId)
	{
		this.keyId = keyId;
	}
	/**
	 * @return the contentKey
	 */
	public String getContentKey()
	{
		return contentKey;
	}
	/**
	 * @param contentKey the contentKey to set
	 */
	public void setContentKey(String contentKey)
	{
		this.contentKey = contentKey;
	}
	/**
	 * @return the keyChecksum
	 */
	public String getKeyChecksum()
	{
		return keyChecksum;
	}
	/**
	 * @param keyChecksum the keyChecksum to set
	 */
	public void setKeyChecksum(String keyChecksum)
	{
		this.keyChecksum = keyChecksum;
	}
	/**
	 * @return the licenseURL
	 */
	public String getLicenseURL()
	{
		return licenseURL;
	}
	/**
	 * @param licenseURL the licenseURL to set
	 */
	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	/**
	 * @return the code
	 */
	public int getCode()
	{
		return code;
	}
	/**
	 * @param code the code to set
	 */
	public void setCode(int code)
	{
		this.code = code;
	}
	/**
	 * @return the errorStr
	 */
	public String getErrorStr()
	{
		return errorStr;
	}
	/**
	 * @param errorStr the errorStr to set
	 */
	public void setErrorStr(String errorStr)
	{
		this.errorStr = errorStr;
	}
	/**
	 * @return the wrmDSID
	 */
	public String getWRMDSID()
	{
		return wrmDSID;
	}
	/**
	 * @param wrmDSID the wrmDSID to set
	 */
	public void setWRMDSID(String wrmDSID)
	{
		this.wrmDSID = wrmDSID;
	}
	/**
	 * @return the wrmCustomAttrbitueCID
	 */
	public String getWRMCustomAttrbitueCID()
	{
		return wrmCustomAttrbitueCID;
	}
	/**
	 * @param wrmCustomAttrbitueCID the wrmCustomAttrbitueCID to set
	 */
	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID)
	{
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}
	/**
	 * @return the wrmCustomAttrbitueDRMTYPE
	 */
	public String getWRMCustomAttrbitueDRMTYPE()
	{
		return wrmCustomAttrbitueDRMTYPE;
	}
	/**
	 * @param wrmCustomAttrbitueDRMTYPE the wrmCustomAttrbitueDRMTYPE to set
	 */
	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE)
	{
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}
}
