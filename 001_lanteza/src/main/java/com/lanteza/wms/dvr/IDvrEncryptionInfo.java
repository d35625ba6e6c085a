/*
 * Encryption info stored with DVR chunks: its type, serialized size and bytes, written whole or
 * into a given array at an offset.
 */
package com.lanteza.wms.dvr;

public interface IDvrEncryptionInfo
{
	public int getEncryptionType();
	public int getSerializeSize();
	public byte[] serialize();
	public Object clone() throws CloneNotSupportedException;
	public int serialize(byte[] bytes, int offset);
}
