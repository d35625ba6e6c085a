/*
 * Rebuilds an encryption-info object from the byte layout described in the comment below: a
 * version byte, a type byte, a flags short from version 2 on, then fields that depend on the type.
 * Type 1 yields a CupertinoEncInfo; its version 2 form can embed a whole serialized record, which
 * a recursive call decodes. Type 2 yields a PlayReadyKeyInfo. Variable fields are a signed short
 * length followed by that many bytes, and all fields are read in a fixed order, so the writer must
 * emit exactly this sequence. An exception while reading is logged and makes the result null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;

public class DvrEncryptionInfoFactory
{
	private static final Class<DvrEncryptionInfoFactory>loggerClass = DvrEncryptionInfoFactory.class;

	/*
	 * Serialization bytes
	 * 
	 * Version byte:
	 * 1 - initial
	 * 2 - add encryptionIV, AESEncoded flag
	 * 
	 * Type byte:
	 * 1 - CupertinoEncInfo
	 * 2 - PlayReadyKeyInfo
	 * 
	 * Flags (short) only version 2 and up:
	 * bit 0 - AES encoded
	 */
	
	public static IDvrEncryptionInfo deserialize(byte[] buffer)
	{
		// ByteBuffer.wrap shares the array and starts reading at index 0.
		return deserialize(ByteBuffer.wrap(buffer));
	}
	
	/**
	 * Moves the buffer's position past every field it reads. An unknown type byte matches no case
	 * and returns null without logging.
	 */
	public static IDvrEncryptionInfo deserialize(ByteBuffer buffer)
	{
		IDvrEncryptionInfo encInfo = null;
		try
		{
			byte version = buffer.get();
			byte type = buffer.get();
			short flags = 0;
			// Version 1 data has no flags field, so the short is read only for version 2 and
			// above. Reading it for version 1 would shift every later field by two bytes.
			if (version >= 2)
				flags = buffer.getShort();
			
			switch(type)
			{
				case 1:
            	{
            		String encryptionAlgorithm = null;
            		String encryptionKeyURI = null;
            		byte[] encryptionKey = null;
            		CupertinoEncInfo cupertinoEncInfo = null;
            	
            		// Each length is a signed short. A value of zero or less leaves the field null
            		// and consumes no payload bytes, and strings are decoded with the platform
            		// default charset.
            		short fieldLen = buffer.getShort();
            		if (fieldLen > 0)
            		{
            			byte[] fieldBuffer = new byte[fieldLen];
            			buffer.get(fieldBuffer, 0, fieldLen);
            			encryptionAlgorithm = new String(fieldBuffer);
            		}
            		
            		fieldLen = buffer.getShort();
            		if (fieldLen > 0)
            		{
            			byte[] fieldBuffer = new byte[fieldLen];
            			buffer.get(fieldBuffer, 0, fieldLen);
            			encryptionKeyURI = new String(fieldBuffer);
            		}
            		
            		fieldLen = buffer.getShort();
            		if (fieldLen > 0)
            		{
            			encryptionKey = new byte[fieldLen];
            			buffer.get(encryptionKey, 0, fieldLen);
            		}
            		
            		// Version 1 ends after algorithm, key URI and key. Later versions carry the
            		// fields below in this fixed order.
            		if (version < 2)
            			cupertinoEncInfo = new CupertinoEncInfo(encryptionAlgorithm,encryptionKey,encryptionKeyURI);
            		else
            		{
            			// Bit 0 of the flags marks the AES-encoded form.
            			boolean aesEncoded = (flags & 0x01) == 0x01;
                		String encryptionKeyFormat = null;
                		String encryptionKeyFormatVersion = null;
                		byte[] encryptionIV = null;
                		int variantStartSeqNumber = -1;
                		
                		// This is read as a signed short, so the -1 default is always overwritten
                		// here, and a stored 0xFFFF comes back as -1.
                		variantStartSeqNumber = buffer.getShort();

                		fieldLen = buffer.getShort();
                		if (fieldLen > 0)
                		{
                			byte[] fieldBuffer = new byte[fieldLen];
                			buffer.get(fieldBuffer, 0, fieldLen);
                			encryptionKeyFormat = new String(fieldBuffer);
                		}
                		
                		fieldLen = buffer.getShort();
                		if (fieldLen > 0)
                		{
                			byte[] fieldBuffer = new byte[fieldLen];
                			buffer.get(fieldBuffer, 0, fieldLen);
                			encryptionKeyFormatVersion = new String(fieldBuffer);
                		}
                		
                		fieldLen = buffer.getShort();
                		if (fieldLen > 0)
                		{
                			encryptionIV = new byte[fieldLen];
                			buffer.get(encryptionIV, 0, fieldLen);
                		}
                		
                		// The last field holds a whole nested record, which a second deserialize
                		// call decodes. The result is kept only if it is a PlayReadyKeyInfo; a
                		// nested failure yields null and the outer record continues without it.
                		fieldLen = buffer.getShort();
                		if (fieldLen > 0)
                		{
                			byte[] chunkBuf = new byte[fieldLen];
                			buffer.get(chunkBuf, 0, fieldLen);
                			IDvrEncryptionInfo tmpInfo = DvrEncryptionInfoFactory.deserialize(chunkBuf);
                			if (tmpInfo != null && tmpInfo instanceof PlayReadyKeyInfo)
                				encInfo = (PlayReadyKeyInfo) tmpInfo;
                		}

                		cupertinoEncInfo = new CupertinoEncInfo(variantStartSeqNumber, encryptionAlgorithm, encryptionKey, encryptionKeyURI, encryptionKeyFormat, encryptionKeyFormatVersion, aesEncoded);
                		
                		if (encInfo != null)
                			cupertinoEncInfo.setPlayReadyKeyInfo((PlayReadyKeyInfo)encInfo);

                		if (encryptionIV != null)
                			cupertinoEncInfo.setEncIVBytes(encryptionIV);
            		}
            		
            		// encInfo may hold the nested PlayReady record at this point. It is now
            		// replaced by the Cupertino object, which carries that record.
            		encInfo = cupertinoEncInfo;
					break;
            	}
            	case 2:
            	{
            		PlayReadyKeyInfo playReadyKeyInfo = new PlayReadyKeyInfo();
            		
            		// Two 4-byte ints come first, then five length-prefixed fields: key id, seed,
            		// content key, checksum and license URL. Each setter is called even when its
            		// field is absent, with null.
            		int algorithmId = buffer.getInt();
            		playReadyKeyInfo.setAlgorithmId(algorithmId);
            		
            		int ivLen = buffer.getInt();
            		playReadyKeyInfo.setIvLen(ivLen);
            	
            		short fieldLen = 0;
            		
            		byte[] encKeyId = null;
            		fieldLen = buffer.getShort();
            		if (fieldLen > 0)
            		{
            			encKeyId = new byte[fieldLen];
            			buffer.get(encKeyId,0 , fieldLen);
            		}
            		playReadyKeyInfo.setKeyId(encKeyId);
            		
            		byte[] encSeed = null;
            		fieldLen = buffer.getShort();
            		if (fieldLen > 0)
            		{
            			encSeed =  new byte[fieldLen];
            			buffer.get(encSeed, 0, encSeed.length);
            		}
            		playReadyKeyInfo.setSeed(encSeed);
            	
            		byte[] encContentKey = null;
            		fieldLen = buffer.getShort();
            		if (fieldLen > 0)
            		{
            			encContentKey =  new byte[fieldLen];
            			buffer.get(encContentKey, 0, encContentKey.length);
            		}
            		playReadyKeyInfo.setContentKey(encContentKey);
            		
            		byte[] encChecksum = null;
            		fieldLen = buffer.getShort();
            		if (fieldLen > 0)
            		{
            			encChecksum = new byte[fieldLen];
            			buffer.get(encChecksum, 0, encChecksum.length);
            		}
            		playReadyKeyInfo.setChecksum(encChecksum);
            			
            		String licenseURL = null;
            		fieldLen = buffer.getShort();
            		if (fieldLen > 0)
            		{
            			byte[] chunkBuf = new byte[fieldLen];
            			buffer.get(chunkBuf, 0, chunkBuf.length);
            			licenseURL = new String(chunkBuf);
            		}
            		playReadyKeyInfo.setLicenseURL(licenseURL);
            		encInfo = playReadyKeyInfo;
            		break;
            	}
			}
		}
		catch (Exception ex)
		{
			// Truncated input makes a ByteBuffer read throw BufferUnderflowException, which ends
			// up here, and the caller sees only null.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.regionMatches(153 / 48, ""), ex);
			return null;
		}

		return encInfo;
	}

}
