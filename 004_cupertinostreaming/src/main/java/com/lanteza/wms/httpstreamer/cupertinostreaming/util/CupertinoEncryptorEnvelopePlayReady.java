/*
 * Encrypts chunks for the envelope PlayReady method through PlayReadyEncryptor and puts a
 * protection envelope in front of the first encrypted output. init must run first: it builds a tag
 * from the media sequence, takes the key info and, if present, starts the encryptor with a fresh
 * random 8-byte nonce, which the envelope also carries. After that, encryptChunk emits the
 * envelope plus data once and data alone afterwards, and close stops the encryptor. The
 * sample-level methods always return null.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.JSON;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.security.SecureRandom;

public class CupertinoEncryptorEnvelopePlayReady implements ICupertinoEncryptor
{
	private String chunkSequenceTag = JSON.subSequence("", 42 + 58);
	private byte[] nonce = new byte[8];
	
	private PlayReadyEncryptor playReadyEncryptor = null;
	/**
	 * Set to false by the first encryptChunk call that reaches the encryptor; init does not reset
	 * it.
	 */
	private boolean headerPending = true;
	private PlayReadyKeyInfo prkInfo = null;
	
	public CupertinoEncryptorEnvelopePlayReady()
	{
	}

	public void init(IEncryptionInfoPlayReady encInfo, long mediaSequence)
	{
		// The tag depends on mediaSequence and is embedded in the envelope built on the first
		// chunk.
		chunkSequenceTag = JSON.subSequence("", 43 - -4) + mediaSequence + JSON.subSequence("", 31 * 31);
		
		prkInfo = encInfo.getPlayReadyKeyInfo();
		if (prkInfo != null)
		{
			playReadyEncryptor = new PlayReadyEncryptor();
			playReadyEncryptor.init(prkInfo);
			
			// Each init draws a new nonce, and the same bytes are passed to both startEncrypt and
			// the envelope.
			SecureRandom rand = new SecureRandom();
			nonce = new byte[8];
			rand.nextBytes(nonce);
			
			playReadyEncryptor.startEncrypt(nonce);
		}
		
	}
	
	public void close()
	{
		// After this, encryptChunk returns null until init runs again.
		if (playReadyEncryptor != null)
			playReadyEncryptor.stopDecrypt();
		playReadyEncryptor = null;
	}

	/**
	 * Returns null if init found no key info. isfinal is not read. For example, a 100-byte
	 * envelope and 188 encrypted bytes give 288 bytes on the first call and only the encrypted
	 * bytes after that.
	 */
	public byte[] encryptChunk(byte[] ba, int offset, int length, boolean isfinal)
	{
		byte[] newba = null;
		
		if (playReadyEncryptor != null)
		{
			byte[] headerba = null;
			
			if (headerPending)
			{
				headerba = prkInfo.getProtectionEnvelopeBytes(chunkSequenceTag, nonce);
				headerPending = false;
			}

			newba = playReadyEncryptor.encryptChunkCTRChunk(ba, offset, length);
			if (newba != null)
			{
				if (headerba != null)
				{
					byte[] finalBa = new byte[headerba.length + newba.length];
					
					int pos = 0;
	
					System.arraycopy(headerba, 0, finalBa, pos, headerba.length);
					pos += headerba.length;
	
					System.arraycopy(newba, 0, finalBa, pos, newba.length);
					pos += newba.length;
					
					newba = finalBa;
				}
			}
				
		}
		
		return newba;
	}
	


	public boolean isChunkEncryptor() {
		return true;
	}
	
	public boolean isSampleEncryptor() {
		return false;
	}


	public byte[] encryptAudioFrame(int trackId, byte[] inbuf, int offset, int size, int flags) {
		return null;
	}

	
	public byte[] encryptVideoNALUnit(byte[] inbuf, int offset, int size) {
		return null;
	}





}
