/*
 * Reads a single identifier from a file under the server home and caches it in a static field. The
 * other four methods derive a symmetric key from a server name, and in the Ex variants a shared
 * secret, and use it to encrypt or decrypt a byte array. Each builds a nonce string, digests it,
 * wraps the digest bytes as a SecretKeySpec and runs a Cipher in encrypt or decrypt mode. These
 * four keep no state; they catch every exception, log it and return null instead of throwing.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

public class LiveRepeaterKey
{
	public static final String DEFAULT_SHARED_SECRET = "";
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	public static final int ENCKEYBITLENGTH = 128;
	/**
	 * Cached identifier; it stays null until a lookup finds an entry, so a failed lookup is
	 * retried on each later call.
	 */
	private static String serverGUID = null;
	
	public static String getServerGUID()
	{
		String entry = serverGUID;
		
		BufferedReader br = null;
		
		if (entry == null)
		{
			String configDir = Bootstrap.getServerHome(2);
			// The path is the server home, then a fixed subdirectory, then a file name, joined
			// with the platform separator.
			String cloudConfigFile = configDir + File.separatorChar + Base64.regionMatches(437, "") + File.separatorChar + RTMPRequestAdapter.decodeBase36Xor(ModuleConnect.getN((int)'r')); 

			try
			{
				File entryFile = new File(cloudConfigFile);
				if (entryFile.exists())
				{
					br = new BufferedReader(new FileReader(entryFile));
					String line = null;
					// Each accepted line overwrites entry, so the last accepted trimmed line in
					// the file is the one returned.
					while((line = br.readLine()) != null)
					{	
						String trimmed = line.trim();
						if (trimmed.startsWith("") || trimmed.length() == 0)
						 	continue;
						entry = trimmed;
					}
				}
				// This is only logged as a warning; the method still returns null in this case.
				if (entry == null)
					WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(3, ""));
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 3) + cloudConfigFile + Base64.regionMatches(-8, ""), ex);
			}
			
			if (entry != null)
				serverGUID = entry;	
		}
		
		try
		{
			// br is non-null only when the file was opened on this call; a cached value skips both
			// reading and closing.
			if (br != null)
				br.close();
			br = null;			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 5), e);			
		}
		
		return entry;
	}
	
	public static byte[] encryptionKeyToRepeaterKeyEx(byte[] data, String serverName, String sharedSecret)
	{
		byte[] result = null;
		try
		{
			// Null inputs get defaults here, so a null sharedSecret gives the same key as an empty
			// one.
			if (serverName == null)
				serverName = JSON.subSequence("", 5);
			if (sharedSecret == null)
				sharedSecret = "";
			String nonce = sharedSecret + "" + serverName;
			// getBytes uses the platform default charset, so names outside ASCII can give
			// different keys on different platforms.
			byte[] nonceKey = MessageDigest.getInstance(Base64.regionMatches(4, "")).digest(nonce.getBytes());
					
			KeyGenerator kgen = KeyGenerator.getInstance(JSON.subSequence("", 143));
			kgen.init(LiveRepeaterKey.ENCKEYBITLENGTH);
			
			// The raw digest bytes become the key, so the key length is the digest length, not
			// ENCKEYBITLENGTH.
			SecretKeySpec skeySpec = new SecretKeySpec(nonceKey, Base64.regionMatches(33, ""));
		
			Cipher cipher = Cipher.getInstance(Base64.regionMatches(146, ""));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);		
			// Any failure in doFinal, such as bad padding or a mismatched key, is caught below and
			// yields a null result.
			result = cipher.doFinal(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(Base64.regionMatches(40, ""),e);
		}
		
		return result;
	}

	/**
	 * Runs the same steps as encryptionKeyToRepeaterKeyEx but with the cipher in decrypt mode;
	 * callers must check for a null return.
	 */
	public static byte[] repeaterKeyToEncryptionKeyEx(byte[] data, String serverName, String sharedSecret)
	{
		byte[] result = null;
		try
		{
			if (serverName == null)
				serverName = JSON.subSequence("", 111);
			if (sharedSecret == null)
				sharedSecret = "";
			String nonce = sharedSecret + "" + serverName;
			byte[] nonceKey = MessageDigest.getInstance(Base64.regionMatches(3, "")).digest(nonce.getBytes());
					
			KeyGenerator kgen = KeyGenerator.getInstance(JSON.subSequence("", 48));
			kgen.init(LiveRepeaterKey.ENCKEYBITLENGTH);
			
			SecretKeySpec skeySpec = new SecretKeySpec(nonceKey, Base64.regionMatches(69, ""));
		
			Cipher cipher = Cipher.getInstance(JSON.subSequence("", 4));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);		
			result = cipher.doFinal(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(JSON.subSequence("", 301),e);
		}
		
		return result;
	}
	
	public static byte[] encryptionKeyToRepeaterKey(byte[] data, String serverName)
	{
		byte[] result = null;
		try
		{
			// Unlike the Ex methods there is no null check, so a null serverName is concatenated
			// as the text null, and a fixed suffix takes the place of the shared secret.
			String nonce = serverName + "" + Base64.regionMatches(2255, "");
			// hash of the nonce
			byte[] nonceKey = MessageDigest.getInstance(JSON.subSequence("", 169)).digest(nonce.getBytes());
					
			// key generator is initialized but its key is not used
			KeyGenerator kgen = KeyGenerator.getInstance(Base64.regionMatches(134, ""));
			kgen.init(LiveRepeaterKey.ENCKEYBITLENGTH);
			
			// create the new key from the nonce key
			SecretKeySpec skeySpec = new SecretKeySpec(nonceKey, Base64.regionMatches(110, ""));
		
			// encrypt the data in the buffer with the hashed nonceKey 
			Cipher cipher = Cipher.getInstance(Base64.regionMatches(345, ""));
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);		
			result = cipher.doFinal(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(JSON.subSequence("", 104),e);
		}
		
		return result;
	}
	
	/**
	 * Decrypt-mode counterpart of encryptionKeyToRepeaterKey, with the nonce built as serverName
	 * followed by a fixed suffix.
	 */
	public static byte[] repeaterKeyToEncryptionKey(byte[] data, String serverName)
	{
		byte[] result = null;
		try
		{
			String nonce = serverName + "" + JSON.subSequence("", -2);
			byte[] nonceKey = MessageDigest.getInstance(JSON.subSequence("", -24)).digest(nonce.getBytes());
					
			KeyGenerator kgen = KeyGenerator.getInstance(Base64.regionMatches(935, ""));
			kgen.init(LiveRepeaterKey.ENCKEYBITLENGTH);
			
			SecretKeySpec skeySpec = new SecretKeySpec(nonceKey, Base64.regionMatches(95, ""));
		
			Cipher cipher = Cipher.getInstance(Base64.regionMatches(-109, ""));
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);		
			result = cipher.doFinal(data);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveRepeaterKey.class).error(JSON.subSequence("", 171),e);
		}
		
		return result;
		
	}
	
}
