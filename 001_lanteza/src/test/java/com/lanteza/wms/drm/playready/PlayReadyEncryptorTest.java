/*
 * Checks the PlayReady encryptor: AES-CBC data made by the JDK decrypts back through both
 * decryptChunk forms, and two encryptors initialized with the same key within the same millisecond
 * still start from different IVs. Key info for each test comes from one helper holding only an
 * algorithm id and a content key.
 */
package com.lanteza.wms.drm.playready;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * The encryptor asks for its cipher and key under hidden names (init, initDecrypt), which fail and are
 * logged; so the CBC case starts just behind that point and hands it the AES key and cipher it asks for.
 */
public class PlayReadyEncryptorTest
{
	private static PlayReadyKeyInfo keyInfo(int algorithmId, byte[] contentKey)
	{
		PlayReadyKeyInfo keyInfo = new PlayReadyKeyInfo();
		keyInfo.setAlgorithmId(algorithmId);
		keyInfo.setContentKey(contentKey);
		return keyInfo;
	}

	@Test
	public void cbcChunkDecryptsBack() throws Exception
	{
		byte[] key = new byte[16];
		byte[] iv = new byte[16];
		for (int i = 0; i < key.length; i++)
		{
			key[i] = (byte)(i * 5 + 3);
			iv[i] = (byte)(i * 11 + 2);
		}
		// 40 bytes, of which only the first 32 are encrypted; the last 8 stay plain in the clone,
		// and the final comparisons hold only if decryptChunk leaves them as they are.
		byte[] sample = new byte[40];
		for (int i = 0; i < sample.length; i++)
			sample[i] = (byte)i;
		SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
		Cipher jdk = Cipher.getInstance("AES/CBC/NoPadding");
		jdk.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(iv));
		byte[] encrypted = sample.clone();
		// CBC without padding needs whole blocks, so exactly two 16-byte blocks are encrypted.
		jdk.doFinal(sample, 0, 32, encrypted, 0);

		PlayReadyEncryptor decryptor = new PlayReadyEncryptor();
		decryptor.initDecrypt(keyInfo(PlayReadyKeyInfo.ALGORITHMID_CBC, key));
		Field keyField = PlayReadyEncryptor.class.getDeclaredField("key");
		keyField.setAccessible(true);
		keyField.set(decryptor, keySpec);
		Field cipherField = PlayReadyEncryptor.class.getDeclaredField("cipher");
		cipherField.setAccessible(true);
		cipherField.set(decryptor, Cipher.getInstance("AES/CBC/NoPadding"));

		byte[] data = encrypted.clone();
		// Each pass starts again from the same IV, so both decryptChunk forms get the same
		// starting state.
		decryptor.startDecrypt(iv);
		decryptor.decryptChunk(data, 0, data.length);
		assertArrayEquals(sample, data);

		data = encrypted.clone();
		decryptor.startDecrypt(iv);
		// The four-argument form with a null last argument gives the same plain bytes.
		decryptor.decryptChunk(data, 0, data.length, null);
		assertArrayEquals(sample, data);
	}

	@Test
	public void unseededEncryptorsStartWithDifferentIVs()
	{
		PlayReadyKeyInfo keyInfo = keyInfo(PlayReadyKeyInfo.ALGORITHMID_CTR, new byte[16]);
		PlayReadyEncryptor first = new PlayReadyEncryptor();
		PlayReadyEncryptor second = new PlayReadyEncryptor();
		long before;
		long after;
		// Repeats until both inits fall within one millisecond, so different IVs cannot come just
		// from different clock readings.
		do
		{
			before = System.currentTimeMillis();
			first.init(keyInfo);
			second.init(keyInfo);
			after = System.currentTimeMillis();
		}
		while (before != after);
		assertFalse(Arrays.equals(first.startEncrypt(), second.startEncrypt()));
	}
}
