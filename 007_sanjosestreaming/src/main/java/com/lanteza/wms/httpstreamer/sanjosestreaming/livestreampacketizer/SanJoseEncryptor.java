/*
 * Encrypts chunk data with a block cipher keyed from SanJoseEncInfo, with an IV derived from the
 * chunk index. init must run for each chunk before encryptChunk is called; data is then passed
 * through update pieces and a final doFinal call.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SanJoseEncryptor
{
	/**
	 * Static, so shared by all instances; it is cleared after the first attempt whether
	 * registration succeeded or not.
	 */
	public static boolean initProvider = true;
	
	SecretKeySpec 	keySpec = null;
	Cipher cipher = null;

	public void init(SanJoseEncInfo encInfo, int chunkIndex)
	{
		if (initProvider)
		{
			try
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.regionMatches(609 / 125, "") + e.toString());
			}
			initProvider = false;
		}
		
		keySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), JSON.subSequence("", 575 / 98));
		
		// IV carries the chunk index in its last 8 bytes
		byte[] iv = new byte[16];
		// The first 8 IV bytes stay zero, and the last 8 hold the chunk index, so each chunk gets
		// a distinct IV under the same key.
		BufferUtils.longToByteArray(chunkIndex, iv, 8, 8);
		IvParameterSpec initVector = new IvParameterSpec(iv);

		try 
		{	
			// If creation or init fails, the error is only logged, and later encryptChunk calls
			// return null because their exception is caught.
			cipher = Cipher.getInstance(JSON.subSequence("", 11 - 7), "");
			cipher.init(Cipher.ENCRYPT_MODE, keySpec, initVector);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(JSON.subSequence("", 59 + 60), e);
		}
	}

	public void close()
	{
		// After close, encryptChunk returns null until init is called again.
		keySpec = null;
		cipher = null;
	}

	public byte[] encryptChunk(byte[] srcBuffer, int srcOffset, int srcLen, boolean finalBlock)
	{
		byte[] rBuf = null;
		try 
		{
			// doFinal completes the stream and emits any padding; update may return null when the
			// input is too short to complete a block.
			if (finalBlock)
				rBuf = cipher.doFinal(srcBuffer, srcOffset, srcLen);
			else
				rBuf = cipher.update(srcBuffer, srcOffset, srcLen);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.regionMatches(889 / 162, ""), e);
		}
		return rBuf;
	}
}
