/*
 * Checks the CENC code three ways: a sample encrypted by the AES-CTR encryptor is decrypted with
 * the JDK's own CTR mode, a DRM info object survives serialize and deserialize, and the space the
 * fragment writer reserves for a pssh box equals what it then writes. That reserved space is
 * measured as the growth of the moof header size when a second DRM entry is added to the same
 * CencInfo.
 */
package com.lanteza.wms.drm.cenc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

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

		// ECB without padding is the bare one-block AES operation that counter mode encrypts its
		// counter blocks with.
		Cipher block = Cipher.getInstance("AES/ECB/NoPadding");
		block.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		Field cipherField = CencEncryptorAESCTR.class.getDeclaredField("cipher");
		cipherField.setAccessible(true);
		cipherField.set(encryptor, block);

		// 45 bytes are two full 16-byte blocks plus 13, so the last keystream block is only partly
		// used.
		byte[] sample = new byte[45];
		for (int i = 0; i < sample.length; i++)
			sample[i] = (byte)i;
		byte[] iv = encryptor.startEncryption();
		assertEquals(8, iv.length);
		byte[] encrypted = encryptor.encryptData(sample, 0, sample.length);
		assertFalse(Arrays.equals(sample, encrypted));

		Cipher ctr = Cipher.getInstance("AES/CTR/NoPadding");
		// Arrays.copyOf pads the 8-byte IV with eight zero bytes, giving a 16-byte counter block
		// with the IV in the high half and a block counter starting at 0 in the low half; the JDK
		// then increments the whole block.
		ctr.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(iv, 16)));
		assertArrayEquals(sample, ctr.doFinal(encrypted));

		// the next sample takes the next IV
		byte[] iv2 = encryptor.startEncryption();
		// Each startEncryption gives a new IV; two samples under the same IV and key would share a
		// keystream.
		assertFalse(Arrays.equals(iv, iv2));
	}

	@Test
	public void widevineInfoSerializesAndDeserializesBack()
	{
		CencDRMInfoWidevine info = new CencDRMInfoWidevine();
		info.setSystemId("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
		info.setURL("https://license.example.com/wv");
		// The serialized form is fed straight back in; the system id bytes and the protection
		// bytes are compared rather than the objects.
		CencDRMInfoWidevine restored = CencDRMInfoWidevine.deserialize(info.serialize());
		assertNotNull(restored);
		assertArrayEquals(info.getSystemIdBytes(), restored.getSystemIdBytes());
		assertArrayEquals(info.getProtectionBytes(false), restored.getProtectionBytes(false));
	}

	@Test
	public void psshEstimateMatchesWrittenBoxWithoutPrebuiltPssh()
	{
		CencInfo cencInfo = new CencInfo();
		cencInfo.setAlgorithm(CencInfo.ALGORITHMID_CTR);
		cencInfo.setEncKeyBytes(new byte[16]);
		cencInfo.setKID("00112233445566778899aabbccddeeff");
		CencDRMInfoWidevine first = new CencDRMInfoWidevine();
		first.setSystemId("edef8ba9-79d6-4ace-a3c8-27dcd51d21ed");
		first.setURL("https://license.example.com/wv");
		cencInfo.addDRM("first", first);
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.cencInfo = cencInfo;
		media.packets = new ArrayList<>();
		media.sampleAuxData = new ArrayList<>();
		// Size with one DRM entry, the baseline for the difference taken below.
		int moofSize = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(media, null);

		CencDRMInfoWidevine second = new CencDRMInfoWidevine();
		second.setSystemId("9a04f079-9840-4286-ab92-e65be0885f95");
		second.setURL("https://license.example.com/other");
		cencInfo.addDRM("second", second);
		// The growth after adding the second entry is the space reserved for its pssh box.
		int psshEstimate = MP4FragmentWriter.getDashFragmentMOOFHeaderSize(media, null) - moofSize;
		// Writes the second entry's box into a 256-byte buffer at offset 0 and returns the number
		// of bytes written.
		int psshWritten = MP4FragmentWriter.writeAtomPSSH(new byte[256], 0, new MP4FragmentWriterContext(), cencInfo, second);
		// The parts add up to 69 bytes.
		assertEquals("box header, version and flags, system id, data size, data", 8 + 4 + 16 + 4 + 4 + 33, psshWritten);
		assertEquals(psshWritten, psshEstimate);
	}
}
