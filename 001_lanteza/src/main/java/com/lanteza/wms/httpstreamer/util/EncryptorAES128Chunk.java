/*
 * Chunk-mode AES-128 encryptor that streams a whole run of data through the cipher set up by the
 * base init. It therefore reports itself as a chunk encryptor and returns null from both
 * per-sample methods.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class EncryptorAES128Chunk extends EncryptorAES128
{
	public final boolean isSampleEncryptor()
	{
		return false;
	}
	
	public final boolean isChunkEncryptor()
	{
		return true;
	}
	
	/**
	 * Non-final calls use update, which can return fewer bytes than given, or null, while the
	 * cipher holds back partial blocks. The lastPacket call uses doFinal to flush them. On an
	 * exception the error is logged and null is returned.
	 */
	public byte[] encryptChunk(byte[] data, int dataOffset, int dataLen, boolean lastPacket)
	{
		byte[] encryptedBytes = null;
		try
		{
			if(lastPacket)
			{
				encryptedBytes = cipher.doFinal(data, dataOffset, dataLen);
			}
			else
			{
				encryptedBytes = cipher.update(data, dataOffset, dataLen);
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass + JSON.subSequence("", 17 * 39), e);
		}
		
		return encryptedBytes;
	}
	
	public final byte[] encryptVideoNALUnit(byte[] buf, int nalUnitStartOffset, int nalUnitLen)
	{
		return null;
	}

	public final byte[] encryptAudioFrame(int codecType, byte[] buf, int frameStartOffset, int frameLen, int processedLen)
	{
		return null;
	}
}
