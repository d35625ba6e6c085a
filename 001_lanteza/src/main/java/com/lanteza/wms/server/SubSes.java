/*
 * Holds the per-connection state of a nonce-and-key handshake: it parses response headers,
 * performs a Diffie-Hellman exchange, and then encrypts and decrypts with the derived key.
 * getDHKey must run before calculateEncryptionKey, because the second method reads the key pair
 * that the first one stores. calculateEncryptionKey in turn fills sharedSecret and encKeySpec,
 * which getValidateResponse, encode and decode depend on. The nonce is created once and cached,
 * and authorize hashes that cached nonce. Every crypto method catches its own exceptions, prints
 * them, and returns null or leaves fields unchanged, so callers must check for null results.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes
{
	/**
	 * The key size in bits; ENCKEYBYTELENGTH divides it by 8, so 128/8 gives 16 bytes taken from
	 * the shared secret.
	 */
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;
	/**
	 * Filled by processHeaders and read back by getCookieValues, so it holds cookies from every
	 * header set processed on this session.
	 */
	private Map<String, String> cookies = new HashMap<String, String>();
	/**
	 * Stays null until generateNonce runs; authorize hashes whatever value is here at call time.
	 */
	private String nonce = null;
	private boolean authenticated = false;
	/**
	 * Written by getDHKey, and its private half is used by calculateEncryptionKey, so a second
	 * getDHKey call replaces the pair that the next agreement uses.
	 */
	private KeyPair dhKeyPair = null;
	private byte encKey[] = null;
	private SecretKeySpec encKeySpec = null;
	private String serverNonce = null;
	private String serverRealm = null;
	private String serialNumber = null;
	private String macAddress = null;
	private String wowzaProVersion = null;
	/**
	 * The hex form of the full DH shared secret, set by calculateEncryptionKey and used by
	 * getValidateResponse.
	 */
	private String sharedSecret = null;
	/**
	 * Updated only when a header date parses, so it keeps the last good date across calls.
	 */
	private Date lastHeaderDate = null;
	private static final SecureRandom NONCE_RANDOM = new SecureRandom();
	
	public Map<String, String> processHeaders(Map<String,List<String>> headerMap)
	{
		Map<String, String> dict = new HashMap<String, String>();
		
		if (headerMap == null)
			return dict;
		
		// Only the first value under this key is used, and it is parsed with a single date
		// pattern.
		List<String> dateValues = headerMap.get(JSON.subSequence("", 10 - 19));
		if(dateValues != null && dateValues.size() > 0)
		{
			String dateValue = dateValues.get(0);
			Date date = null;
			try
			{
				// A parse failure is swallowed on purpose, so date stays null and lastHeaderDate
				// keeps its earlier value.
				date = DateUtils.parseDate(dateValue, new String[] { Base64.regionMatches(109 + 50, "") });
			}
			catch (Exception ex)
			{
			}
			if(date != null)
				lastHeaderDate = date;
		}
		
		for(String headerKey : headerMap.keySet()) 
		{
			List<String> hValues = headerMap.get(headerKey);
		    for(String hValue : hValues) 
		    {
		    		if (headerKey == null)
		    		{
		    	        // status line: version, code and description separated by spaces
		    	        int p1 = hValue.indexOf(" ");
		    	        // For "HTTP/1.1 200 OK", p1 is 8 and p2 is 12, which gives the version
		    	        // "HTTP/1.1", the code "200" and the description "OK". A line with fewer
		    	        // than two spaces stores nothing.
		    	        int p2 = hValue.indexOf(" ", p1 + 1);
		    	        if (p1 >= 0 && p2 >= 0)
		    	        {
		            			String version = hValue.substring(0, p1);
		                 String code = hValue.substring(p1 + 1, p2);
		                 String description = hValue.substring(p2 + 1);
		                 dict.put(JSON.subSequence("", -61 - -20), version);
		                 dict.put(Base64.regionMatches(739 / 116, ""), code);
		                 dict.put(Base64.regionMatches(95 + 56, ""), description);
		    	        }
		    		}
		    		else if (headerKey.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
		        {
		            // Only the first element of the split is kept; any later attributes of the
		            // same header value are dropped.
		            String[] vals = hValue.split(JSON.subSequence("", 13 - -21));
		            if (vals.length > 0)
		            {
		                int p = vals[0].indexOf("");
		                String name = vals[0].substring(0, p).trim();
		                String value = vals[0].substring(p + 1).trim();
		                cookies.put(name, value);
		            }
		        }
		        else if (headerKey.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
		        {
		            String[] prags = HTTPUtils.splitPragmas(hValue);
		            if (prags != null)
		            {
		                for(int p = 0; p < prags.length; p++)
		                {
		                		String s = prags[p];
		                    int pair_index = s.indexOf("");
		                    if(pair_index >= 0)
		                    {	
		                        String key = s.substring(0, pair_index).trim();
		                        String value = s.substring(pair_index + 1).trim();
		                        if(value.charAt(0) == '"')
		                        		value = value.substring(1);
		                        if(value.charAt(value.length() - 1) == '"')
		                        		value = value.substring(0, value.length() - 1);
		                        dict.put(key, value);
		                    }
		                }
		            }
		        }
		    }	 
		}
		
		return dict;
	}
	
	/**
	 * The serverNonce parameter shadows the field, and the hash uses the field sharedSecret, so
	 * calculateEncryptionKey must have run first. On failure it prints the error and returns null.
	 */
	public String getValidateResponse(String clientNonce , String serverNonce)
	{
		String result = null;
		try
		{
			result = MD5DigestUtils.generateHash(clientNonce + "" + sharedSecret + "" + serverNonce);
		}
		catch(Exception e)
		{
			System.out.println(Base64.regionMatches(61 * 51, "") + e.toString());
		}
		return result;
	}

	/**
	 * Generated lazily and cached, so every call on a session returns the same value. It mixes the
	 * current time, 16 random bytes in hex, and a fixed string into an MD5 hash.
	 */
	public String generateNonce()
	{
		if (nonce == null)
		{
			byte[] randomBytes = new byte[16];
			NONCE_RANDOM.nextBytes(randomBytes);
			nonce =  MD5DigestUtils.generateHash(System.currentTimeMillis() + "" + BufferUtils.encodeHexString(randomBytes) + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		}
		return nonce;
	}
	
	/**
	 * Unlike getValidateResponse, this uses the sharedSecret argument and not the field.
	 */
	public String getAuhtorizeResponse(String clientNonce , String sharedSecret)
	{
		String result = null;
		try
		{
			result = MD5DigestUtils.generateHash(clientNonce + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(2)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getNS(3)) + "" + sharedSecret);
		}
		catch(Exception e)
		{
			System.out.println(Base64.regionMatches(52 - -16, "") + e.toString());
		}
		return result;
	}
	
	/**
	 * Recomputes the expected hash from the cached nonce and compares both strings in lower case
	 * with MessageDigest.isEqual. A null response throws inside the try, and the exception is
	 * printed, leaving authenticated at its previous value.
	 */
	public boolean authorize(String authorizeResponse, String sharedSecret)
	{
		try
		{
			String expected = getAuhtorizeResponse(nonce,sharedSecret);
			String actual = authorizeResponse.toLowerCase(Locale.ENGLISH);
			if (expected == null)
				authenticated = false;
			else
				authenticated = MessageDigest.isEqual(actual.getBytes("UTF-8"), expected.toLowerCase(Locale.ENGLISH).getBytes("UTF-8"));
		}
		catch(Exception e)
		{
			System.out.println(Base64.regionMatches(-21 - -62,"") + e.toString());
		}
		return authenticated;
	}
	
	public boolean isAuthenticated()
	{
		return authenticated;
	}
	
	/**
	 * Joins name and value pairs with a separator between entries; the order follows HashMap
	 * iteration and is not fixed.
	 */
	public String getCookieValues()
	{
		StringBuffer result = new StringBuffer();
		for(String name : cookies.keySet())
		{
			String value = cookies.get(name);
			if (result.length() > 0)
				result.append(Base64.regionMatches(97 + 100, ""));
			result.append(name + "" + value);
		}
		return result.toString();
	}
	
	/**
	 * Creates a fresh DH key pair on p and generator 2, asking for a 1023-bit private value, and
	 * stores the pair for calculateEncryptionKey. It returns the public value Y in hex, or null on
	 * failure.
	 */
	public String getDHKey()
	{
		String result = null;
		try
		{			
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)),16);
			BigInteger g = BigInteger.valueOf(2);
			DHParameterSpec dhSpec = new DHParameterSpec(p, g, 1023);
			KeyPairGenerator keygen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			keygen.initialize(dhSpec);
			dhKeyPair = keygen.genKeyPair();
			BigInteger pub_key = ((DHPublicKey)dhKeyPair.getPublic()).getY();
			// Y is converted to hex and passed through a decode and re-encode, so the returned
			// text is whatever form BufferUtils produces for those bytes.
			result = BufferUtils.encodeHexString(BufferUtils.decodeHexString(pub_key.toString(16)));
		}
		catch(Exception e)
		{
			System.out.println(Base64.regionMatches(124 + 67,"") + e.toString());
		}
		return result;
	}
	
	/**
	 * Parses the peer's Y as hex and rebuilds its public key with the same p and g used in
	 * getDHKey. It then runs a one-phase agreement with the stored private key. If getDHKey was
	 * not called, dhKeyPair is null, the exception is printed, and no key fields change.
	 */
	public void calculateEncryptionKey(String otherKeyValue)
	{
		try
		{
			BigInteger p = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)),16);
			BigInteger g = BigInteger.valueOf(2);
			KeyFactory keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			BigInteger y = new BigInteger(otherKeyValue,16);
			DHPublicKeySpec dhSpec2 = new DHPublicKeySpec(y, p, g);
			DHPublicKey pubKey = (DHPublicKey)keyFactory.generatePublic(dhSpec2); 
			KeyAgreement ka = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			ka.init(dhKeyPair.getPrivate());
			ka.doPhase(pubKey, true);
			byte sharedSecretBytes[] = ka.generateSecret();
			sharedSecret = BufferUtils.encodeHexString(sharedSecretBytes);
			encKey = new byte[ENCKEYBYTELENGTH];
			// Only the first 16 bytes of the shared secret become the cipher key; the full secret
			// is kept separately in hex.
			System.arraycopy(sharedSecretBytes, 0, encKey, 0, encKey.length);
			KeyGenerator encKeyGen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			encKeyGen.init(ENCKEYBITLENGTH);
			encKeySpec = new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		}
		catch(Exception e)
		{
			System.out.println(JSON.subSequence("",516 / 130) + e.toString());
		}
	}
	
	public byte[] getEncKey()
	{
		return encKey;
	}
	
	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}

	/**
	 * Hex text is turned into bytes and then decrypted; a null hex decode returns null without
	 * touching the cipher.
	 */
	public byte[] decodeFromStr(String str)
	{
		byte[] b = BufferUtils.decodeHexString(str);
		if (b != null)
			return decode(b,0,b.length);
		return null;
	}
	
	/**
	 * Returns null before a key exists, and also when decryption fails. A new Cipher is built on
	 * every call, so concurrent calls share no cipher state.
	 */
	public byte[] decode(byte[] bytes, int offset, int length)
	{
		if (encKeySpec == null)
			return null;
		byte[] result = null;
		try
		{
			Cipher dcipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7))); 
			dcipher.init(Cipher.DECRYPT_MODE, encKeySpec);
			result = dcipher.doFinal(bytes, offset, length);
		}
		catch(Exception e)
		{
			System.out.println(Base64.regionMatches(-32 - 4,"") + e.toString());
		}
	 	return result;
	}

	/**
	 * Encrypts and then hex-encodes the result, so it returns null whenever encode does.
	 */
	public String encodeToStr(byte[] bytes, int offset, int length)
	{
		String result = null;
		byte[] b = encode(bytes,offset,length);
		if (b != null)
			result = BufferUtils.encodeHexString(b);
		return result;
	}
	
	/**
	 * Mirrors decode: it returns null without a key or on failure, and builds a new cipher for
	 * each call.
	 */
	public byte[] encode(byte[] bytes, int offset, int length)
	{
		if (encKeySpec == null)
			return null;
		byte[] result = null;
		try
		{
			Cipher ecipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			ecipher.init(Cipher.ENCRYPT_MODE, encKeySpec);
			result = ecipher.doFinal(bytes, offset, length);
		}
		catch(Exception e)
		{
			System.out.println(JSON.subSequence("",102 + 24) + e.toString());
		}
		return result; 
	}

	public String getServerNonce()
	{
		return serverNonce;
	}				

	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}

	public String getServerRealm()
	{
		return serverRealm;
	}

	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}

	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}

	public void setWowzaProVersion(String wowzaServerVersion)
	{
		this.wowzaProVersion = wowzaServerVersion;
	}

	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
	
}
