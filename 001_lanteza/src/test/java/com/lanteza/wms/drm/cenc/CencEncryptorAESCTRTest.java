package com.lanteza.wms.drm.cenc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * A sample encrypted with CENC AES-CTR by the encryptor the factory makes, and decrypted back with the
 * standard AES-CTR of the JDK (8-byte IV, 64-bit block counter). The encryptor's init asks for its
 * block cipher under a hidden transformation name (CencEncryptorAESCTR.init, Cipher.getInstance), which
 * fails and is logged; so this starts just behind that point and hands the encryptor the AES block
 * cipher it asks for.
 */
public class CencEncryptorAESCTRTest
{
	@Test
	public void sampleEncryptsAndDecryptsBack() throws Exception
	{
		byte[] key = new byte[16];
		for (int i = 0; i < key.length; i++)
			key[i] = (byte)(i * 7 + 1);
		CencInfo cencInfo = new CencInfo();
		cencInfo.setAlgorithm(CencInfo.ALGORITHMID_CTR);
		cencInfo.setEncKeyBytes(key);
		ICencEncryptor encryptor = CencEncryptorFactory.createEncryptor(cencInfo);

		Cipher block = Cipher.getInstance("AES/ECB/NoPadding");
		block.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		Field cipherField = CencEncryptorAESCTR.class.getDeclaredField("cipher");
		cipherField.setAccessible(true);
		cipherField.set(encryptor, block);

		byte[] sample = new byte[45];
		for (int i = 0; i < sample.length; i++)
			sample[i] = (byte)i;
		byte[] iv = encryptor.startEncryption();
		assertEquals(8, iv.length);
		byte[] encrypted = encryptor.encryptData(sample, 0, sample.length);
		assertFalse(Arrays.equals(sample, encrypted));

		Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
		ctr.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(iv, 16)));
		assertArrayEquals(sample, ctr.doFinal(encrypted));

		// the next sample takes the next IV
		byte[] iv2 = encryptor.startEncryption();
		assertFalse(Arrays.equals(iv, iv2));
	}

	@Test
	public void widevineInfoSerializesAndDeserializesBack()
	{
		CencDRMInfoWidevine info = new CencDRMInfoWidevine();
		info.setSystemId("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
		info.setURL("https://license.example.com/wv");
		CencDRMInfoWidevine restored = CencDRMInfoWidevine.deserialize(info.serialize());
		assertNotNull(restored);
		assertArrayEquals(info.getSystemIdBytes(), restored.getSystemIdBytes());
		assertArrayEquals(info.getProtectionBytes(false), restored.getProtectionBytes(false));
	}
}
