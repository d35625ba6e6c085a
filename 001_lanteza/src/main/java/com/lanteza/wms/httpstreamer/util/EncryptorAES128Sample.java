/*
 * Sample-mode AES-128 encryptor that encrypts selected 16-byte blocks inside single video NAL
 * units and audio frames, leaving their headers clear. It sets its own transformation string
 * before calling the base init. It re-initialises the cipher with the stored key and IV at the
 * start of each sample, so every NAL unit or frame starts from the same IV. Chunk encryption
 * returns null here.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264Utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class EncryptorAES128Sample extends EncryptorAES128
{
    public static final int BLOCKSIZE = 16;
	public static final int VIDEO_ENC_INTERVAL = 10;
	public static final int VIDEO_MIN_NALUNIT_SIZE = 48;
	public static final int VIDEO_SKIPHEADER_SIZE = 16+16;
	public static final int AUDIO_AAC_SKIPHEADER_SIZE = 7+16; 
	public static final int AUDIO_AAC_MIN_FRAME_SIZE = 7+16+16;  //39
	public static final int AUDIO_AC3_SKIPHEADER_SIZE = 16; 
	public static final int AUDIO_AC3_MIN_FRAME_SIZE = 16+16;  //32
	
	public EncryptorAES128Sample()
	{
	}

	public final boolean isSampleEncryptor()
	{
		return true;
	}
	
	public final boolean isChunkEncryptor()
	{
		return false;
	}
	
	@Override
	protected void init(IEncryptionInfo encryptionInfo, long startIndex, SecretKeySpec key)
	{
		this.encryptionStr = JSON.subSequence("", 1 + 11);
		super.init(encryptionInfo, startIndex, key);
	}
	
	public final byte[] encryptChunk(byte[] data, int dataOffset, int dataLen, boolean lastPacket)
	{
		return null;
	}
	
	public byte[] encryptVideoNALUnit(byte[] nalUnitBuf, int nalUnitStartOffset, int nalUnitLen)
	{
		byte[] encryptedBuf = null;
		// NAL units of 48 bytes or less are not encrypted, and the caller sees null.
		if(nalUnitLen <= VIDEO_MIN_NALUNIT_SIZE)
		{
			return null;
		}
		
		encryptedBuf = new byte[nalUnitLen];
		System.arraycopy(nalUnitBuf, nalUnitStartOffset, encryptedBuf, 0, nalUnitLen);
		// For example, a 100-byte unit leaves 68 bytes after the 32-byte header, giving 4 blocks.
		// A 96-byte unit leaves 64 bytes, giving 4 minus 1, so a final block that ends exactly at
		// the unit's end stays clear.
		int encPacketLen = nalUnitLen - VIDEO_SKIPHEADER_SIZE;
		int numBlocks = encPacketLen/BLOCKSIZE;
		if(encPacketLen%BLOCKSIZE==0)
		{
			numBlocks--;
		}
		try
		{
			cipher.init(Cipher.ENCRYPT_MODE, this.key, paramSpec);
			int offset = VIDEO_SKIPHEADER_SIZE;
			for(int i=0;i<numBlocks;i++)
			{
				// Only blocks 0, 10, 20 and so on are encrypted in place; the skipped blocks still
				// advance offset.
				if((i%VIDEO_ENC_INTERVAL)==0)
				{
					cipher.update(encryptedBuf,offset,BLOCKSIZE,encryptedBuf,offset);
				}
				offset += BLOCKSIZE;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass + JSON.subSequence("", -17 - 61), e);
		}
		
		// The escape check runs on the encrypted copy, because encryption can create byte runs the
		// clear data did not contain.
		if (H264Utils.needsNALEscape(encryptedBuf, 0, encryptedBuf.length))
			encryptedBuf = H264Utils.nalEscape(encryptedBuf, 0, encryptedBuf.length);
		
		return encryptedBuf;
	}


	/**
	 * processedLen is the count of this frame's bytes already handled before this buffer, and it
	 * shortens the header skip. For example, AAC with processedLen 0 and frameLen 60 gives offset
	 * 23 and (60-23)/16 = 2 blocks, so bytes 23 to 54 are encrypted and the last 5 stay clear.
	 * Codecs other than 1 and 10 return null.
	 */
	public byte[] encryptAudioFrame(int codec, byte[] frameBuf, int frameStartOffset, int frameLen, int processedLen)
	{
		byte[] encryptedBuf = null;
		int skipHeaderSize = 0;
		int offset = 0;
		int numBlocks = 0;

		switch(codec)
		{
			case 1:   //AC3
			{
				skipHeaderSize = AUDIO_AC3_SKIPHEADER_SIZE;
				// Frames whose processed plus current length is under 32 bytes are left clear and
				// signalled by null.
				if(processedLen+frameLen<AUDIO_AC3_MIN_FRAME_SIZE)
				{
					return null;
				}
				encryptedBuf = new byte[frameLen];
				System.arraycopy(frameBuf, frameStartOffset, encryptedBuf, 0, frameLen);
				// Unlike video, every whole block after the header is encrypted, and a trailing
				// partial block stays clear.
				offset = skipHeaderSize - processedLen;
				numBlocks = (frameLen - offset)/BLOCKSIZE;
				try
				{
					cipher.init(Cipher.ENCRYPT_MODE, this.key, paramSpec);
					for(int i=0;i<numBlocks;i++)
					{
						cipher.update(encryptedBuf,offset,BLOCKSIZE,encryptedBuf,offset);
						offset += BLOCKSIZE;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass + JSON.subSequence("", 340 / 82), e);
				}
				break;
			}
			case 10:   //AAC
			{
				skipHeaderSize = AUDIO_AAC_SKIPHEADER_SIZE;
				// The same scheme as AC3, with a 23-byte skip and a 39-byte minimum.
				if(processedLen+frameLen<AUDIO_AAC_MIN_FRAME_SIZE)
				{
					return null;
				}
				encryptedBuf = new byte[frameLen];
				System.arraycopy(frameBuf, frameStartOffset, encryptedBuf, 0, frameLen);

				offset = skipHeaderSize - processedLen;
				numBlocks = (frameLen - offset)/BLOCKSIZE;
				try
				{
					cipher.init(Cipher.ENCRYPT_MODE, this.key, paramSpec);
					for(int i=0;i<numBlocks;i++)
					{
						cipher.update(encryptedBuf,offset,BLOCKSIZE,encryptedBuf,offset);
						offset += BLOCKSIZE;
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(EncryptorAES128.class).error(useClass + Base64.regionMatches(119 - 97, ""), e);
				}
				break;
			}
			default:
			{
				return null;
			}
		}
		return encryptedBuf;	
	}
}
