/*
 * Implements counter-mode encryption by hand: the cipher set up in init turns each 16-byte counter
 * block into keystream, which is XORed with the data. init draws a random 64-bit starting counter
 * and builds the key. Each startEncryption returns the current counter as an 8-byte IV, copies it
 * into the first 8 bytes of the counter block, increments the counter and resets the block index.
 * encryptData writes the block index into the last 4 bytes of that block, so startEncryption must
 * precede the encryptData calls for each unit of data.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CencEncryptorAESCTR implements ICencEncryptor 
{
	/**
	 * A per-class, once-only flag; it is separate from the flag in CencEncryptorFactory.
	 */
	public static boolean initProvider = true;
	
	public static final int CTR_IVSIZESMALL = 8;
	public static final int CTR_IVSIZELARGE = 16;
	
	private SecretKeySpec key = null;
	private Cipher cipher = null;
	
	/**
	 * The next IV value; it starts random and increases by one per startEncryption.
	 */
	private long counter = 0;
	private byte[] iv = null;
	/**
	 * Bytes 0-7 hold the IV, bytes 12-15 hold blockIndex, and bytes 8-11 are never written, so
	 * they stay zero.
	 */
	private byte[] counterBlock = new byte[16];
	private byte[] keyStream = new byte[16];
	/**
	 * Counts the 16-byte blocks consumed since the last startEncryption, and carries over between
	 * encryptData calls.
	 */
	private int blockIndex = 0;
	private int blockSize = 16;
	@SuppressWarnings("unused")
	private boolean initialized = false;

	public static void initProvider()
	{
		if(initProvider)
		{
			try 
			{
				SystemUtils.addBouncyCastleSecurityProvider();
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).info(Base64.regionMatches(631/164, "") + e.toString());	
			}
			// Cleared even when registration throws, so it is never retried.
			initProvider = false;
		}
	}
	
	@Override
	public void init(IEncryptionInfo encInfo)
	{
		initProvider();
		
		SecureRandom r = new SecureRandom();
		byte[] b = new byte[CTR_IVSIZESMALL];
		r.nextBytes(b);
		// Random starting value, so IVs from different encryptors are unlikely to overlap.
		counter = BufferUtils.byteArrayToLong(b);
		key = new SecretKeySpec(encInfo.getEncKeyBytes(), Base64.regionMatches(541/142, ""));
		
		try 
		{
			cipher = Cipher.getInstance(Base64.regionMatches(-50-6, ""),"");
			cipher.init(Cipher.ENCRYPT_MODE, key);
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(JSON.subSequence("", 117-109), e);
		} 
	}
	
	@Override
	public byte[] startEncryption()
	{
		// For example, if counter is 5 the returned IV encodes 5 and the next call encodes 6.
		iv = BufferUtils.longToByteArray(counter);
		
		System.arraycopy(iv, 0, counterBlock, 0, CTR_IVSIZESMALL);
		
		counter++;
		blockIndex = 0;
		
		return iv;
	}

	@Override
	public byte[] encryptData(byte[] data, int offset, int length)
	{
		byte[] b = new byte[length];
		try {
			
			// write the block index into the last 4 bytes
			counterBlock[12] = (byte)((blockIndex >> 24) & 0xff);
			counterBlock[13] = (byte)((blockIndex >> 16) & 0xff);
			counterBlock[14] = (byte)((blockIndex >> 8) & 0xff);
			counterBlock[15] = (byte)((blockIndex) & 0xff);
			
			int processed = 0;
			int outOffset = 0;
			int outLength = blockSize;
			
			// For length 40 the chunks are 16, 16 and 8, and blockIndex advances by 3. The unused
			// 8 keystream bytes are dropped, so the next call starts on a fresh block. A length of
			// 0 still runs once and consumes one block index.
			do {
				if((processed + outLength) > length)
					outLength = length - processed;
				cipher.update(counterBlock, 0, CTR_IVSIZELARGE, keyStream, 0);
				
				for(int i=0;i<outLength;i++)
					b[processed+i] = (byte)(keyStream[i] ^ data[offset+outOffset+i]);

				blockIndex++;
				// write the block index into the last 4 bytes
				counterBlock[12] = (byte)((blockIndex >> 24) & 0xff);
				counterBlock[13] = (byte)((blockIndex >> 16) & 0xff);
				counterBlock[14] = (byte)((blockIndex >> 8) & 0xff);
				counterBlock[15] = (byte)((blockIndex) & 0xff);
				
				processed += outLength;
				outOffset += outLength;
				
			} while(processed < length);
		} 
		catch (Exception e) {
			// On an exception the partly filled, otherwise zeroed output array is still returned.
			WMSLoggerFactory.getLogger(CencEncryptorAESCTR.class).error(JSON.subSequence("", 759/130), e);
		} 
		return b;
	}
	
	@Override
	public int getBlockSize()
	{
		return blockSize;
	}
}
