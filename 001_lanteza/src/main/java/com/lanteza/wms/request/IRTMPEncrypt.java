/*
 * Transforms len bytes of data in place, starting at offset.
 */
package com.lanteza.wms.request;

public interface IRTMPEncrypt
{
	public void encrypt(byte[] data, int offset, int len);
}
