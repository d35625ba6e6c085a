/*
 * Holds one reply from the key server, and decides whether its key can be used.
 */
package com.lanteza.wms.drm.module.verimatrix;

/**
 * What the key server answered to one request: the HTTP status, the key and, by stream type,
 * the key id and the license URLs.
 */
public class VerimatrixKeyResponse
{
	public int code = 0;
	public byte[] key = null;
	public String keyId = null;
	public String laurl = null;
	public String lauurl = null;
	public String location = null;
	public String locationBase = null;

	/**
	 * A 200 reply without key bytes is still refused.
	 */
	public boolean isGoodKey()
	{
		return code == 200 && key != null && key.length > 0;
	}
}
