/*
 * Holds the key material and license-server details for one PlayReady-protected stream and turns
 * them into the byte structures a player reads. The key id and seed feed generateContentKey, and
 * the key id and content key feed generateChecksum. Those fields then feed getWRMHeaderStr, whose
 * text getProtectionHeaderBytes wraps in a record header and getProtectionEnvelopeBytes wraps
 * again in a larger envelope. serialize and deserialize carry the algorithm, IV length, key id,
 * seed, content key, checksum and license URL through a length-prefixed binary form; the WRM
 * namespace, version, DSID and custom attributes exist only in memory. The byte-producing methods
 * catch and log their own exceptions instead of throwing them.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PlayReadyKeyInfo implements IDvrEncryptionInfo
{
	/**
	 * Length in bytes of a derived content key, and the split point used when folding each digest
	 * in half during derivation.
	 */
	public static final int CONTENT_KEY_SIZE = 16;
	/**
	 * The seed is cut or zero-padded to exactly this many bytes before hashing, so seeds of any
	 * length give a fixed-size input.
	 */
	public static final int SEED_TRUNC_SIZE = 30;

	public static final String KEYPARAMPREFIX_SMOOTHSTREAMING = "";
	public static final String WRMHEADER_XMLNS = "";
	public static final String WRMHEADER_VERSION_4000 = "";
	public static final String WRMHEADER_VERSION_4100 = "";

	public static final int ALGORITHMID_NONE = 0;
	public static final int ALGORITHMID_CTR = 1;
	public static final int ALGORITHMID_CBC = 2;

	public static final int EMPTYLICENSELEN = 10240;
	
	/**
	 * Selectors for the playReadyObjectType argument of getProtectionHeaderBytes; only the
	 * WRMHEADER and LICENSE values produce output.
	 */
	public static final int PLAYREADYOBJECT_WRMHEADER = 1;
	public static final int PLAYREADYOBJECT_RESERVED = 2;
	public static final int PLAYREADYOBJECT_LICENSE = 3;
			
	/**
	 * Defaults to CTR, so a freshly built or deserialized object counts toward isComplete as long
	 * as no caller sets NONE.
	 */
	private int algorithmId = ALGORITHMID_CTR;
	private byte[] keyId = null;
	private byte[] seed = null;
	private byte[] contentKey = null;
	private byte[] checksum = null;
	private String licenseURL = null;
	/**
	 * Serialized and compared, but not read by any of the header builders here.
	 */
	private int ivLen = 16;
	/**
	 * Guarded by synchronizing on the map itself in the add and get methods; getWRMHeaderStr emits
	 * one XML element per entry.
	 */
	private Map<String, String> wrmCustomAttributes = new HashMap<String, String>();
	private String wrmCustomAttributeXMLNS = "";
	private String wrmHeaderXMLNS = Base64.regionMatches(55 * 55, "");
	private String wrmHeaderVersion = JSON.subSequence("", 19 - 50);
	private String wrmDSID = null;
	private boolean unusedFlag = false;


	/**
	 * Null-safe equality helper: two nulls are equal, one null is not, otherwise the first
	 * object's equals decides.
	 */
	public static boolean equals(Object object1,Object object2)
	{
		if (object1 == null && object2 == null)
			return true;
		if (object1 == null || object2 == null)
			return false;
		return object1.equals(object2);
	}
	
	@Override
	public boolean equals(Object obj)
	{
		// Arrays are compared by content and strings through StringUtils.equals; the custom
		// attribute map is not part of the comparison.
		if (obj==null || !(obj instanceof PlayReadyKeyInfo))
			return false;
		
		PlayReadyKeyInfo keyInfo = (PlayReadyKeyInfo)obj;
		
		return (
			algorithmId ==  keyInfo.algorithmId &&
			ivLen ==  keyInfo.ivLen &&
			StringUtils.equals(licenseURL,keyInfo.licenseURL)  &&
			StringUtils.equals(wrmCustomAttributeXMLNS,keyInfo.wrmCustomAttributeXMLNS)  &&		
			StringUtils.equals(wrmHeaderXMLNS,keyInfo.wrmHeaderXMLNS)  &&		
			StringUtils.equals(wrmHeaderVersion,keyInfo.wrmHeaderVersion)  &&		
			StringUtils.equals(wrmDSID,keyInfo.wrmDSID) &&		
			Arrays.equals(keyId,keyInfo.keyId) &&
			Arrays.equals(seed,keyInfo.seed) &&
			Arrays.equals(contentKey,keyInfo.contentKey) &&
			Arrays.equals(checksum,keyInfo.checksum));
	}
	
	@Override
	public int hashCode()
	{
		// Combines the same fields equals compares, using the usual multiply-by-31 scheme with 0
		// for null, so equal objects hash alike.
		int hash = algorithmId;
		hash = hash * 31 + ivLen;
		hash = hash * 31 + (licenseURL == null?0:licenseURL.hashCode());
		hash = hash * 31 + (wrmCustomAttributeXMLNS == null?0:wrmCustomAttributeXMLNS.hashCode());
		hash = hash * 31 + (wrmHeaderXMLNS == null?0:wrmHeaderXMLNS.hashCode());
		hash = hash * 31 + (wrmHeaderVersion == null?0:wrmHeaderVersion.hashCode());
		hash = hash * 31 + (wrmDSID  == null?0:wrmDSID.hashCode());
		hash = hash * 31 + (keyId == null?0:Arrays.hashCode(keyId));		
		hash = hash * 31 + (seed == null?0:Arrays.hashCode(seed));		
		hash = hash * 31 + (contentKey == null?0:Arrays.hashCode(contentKey));		
		hash = hash * 31 + (checksum == null?0:Arrays.hashCode(checksum));		
		return hash;
	}
	
	@Override
	public String toString()
	{
		// Builds a one-line debug description; each null byte array is replaced by placeholder
		// text instead of throwing, and keys appear in both hex and Base64.
		StringBuffer strBuff = new StringBuffer();
		strBuff.append(JSON.subSequence("", 43 * 53));
		strBuff.append(Base64.regionMatches(47 * 37, ""));
		strBuff.append(this.getKeyIdAsString());
		strBuff.append(JSON.subSequence("", 970 / 171));
		strBuff.append(JSON.subSequence("", 3 * 17));
		strBuff.append(contentKey == null ? Base64.regionMatches(-5 - -60, "") : BufferUtils.encodeHexString(contentKey));
		strBuff.append(JSON.subSequence("", 11 + 96));
		strBuff.append(Base64.regionMatches(177 / 46, ""));
		strBuff.append(contentKey == null ? JSON.subSequence("", -28 - 55) : Base64.encodeBytes(contentKey));
		strBuff.append(Base64.regionMatches(348 / 93, ""));
		strBuff.append(Base64.regionMatches(61 * 35, ""));
		strBuff.append(checksum == null ? JSON.subSequence("", 1000 / 235) : BufferUtils.encodeHexString(checksum));
		strBuff.append(JSON.subSequence("", 356 / 81));
		strBuff.append(JSON.subSequence("", 309 / 92));
		strBuff.append(checksum == null ? Base64.regionMatches(20 + 119, "") : Base64.encodeBytes(checksum));
		strBuff.append(JSON.subSequence("", 725 / 146));
		strBuff.append(JSON.subSequence("", 64 + 6));
		strBuff.append(licenseURL);
		strBuff.append(JSON.subSequence("", 49 * 13));
		strBuff.append(JSON.subSequence("", -56 + 106));
		strBuff.append(algorithmId);
		strBuff.append(JSON.subSequence("", 47 - 9));
		strBuff.append(JSON.subSequence("", -28 - -60));
		strBuff.append((seed == null ? Base64.regionMatches(1334 / 246, "") : BufferUtils.encodeHexString(seed)) + "");
		strBuff.append("");
		
		return strBuff.toString();
	}
	
	public boolean isComplete()
	{
		// The seed is not required, because a content key can be set directly instead of derived;
		// the license URL is.
		return(contentKey != null && keyId != null && algorithmId != ALGORITHMID_NONE && checksum != null && licenseURL != null);
	}
	
	public void generateContentKey()
	{
		// Leaves contentKey unchanged when either input is missing, so an earlier value or direct
		// assignment survives.
		if (keyId != null)
		{
			if (seed != null)
				contentKey = generateContentKey(keyId,seed);
		}
	}
	
	public static byte[] generateContentKey(byte[] keyId,byte[] seed)
	{
		byte[] contentKey = null;
		if (keyId != null)
		{
			if (seed != null)
			{
				byte[] keyIdBytes = getKeyIdSwapped(keyId);
				
				// For example a 20-byte seed is copied into bytes 0 to 19 and bytes 20 to 29 stay
				// zero; a 40-byte seed keeps only its first 30 bytes.
				byte[] seedTrunc = new byte[SEED_TRUNC_SIZE];
				System.arraycopy(seed, 0, seedTrunc, 0, Math.min(seedTrunc.length, seed.length));
						
				// Allocated before the try block, so if the digest lookup or hashing throws, the
				// array is still returned, left partly or wholly zero.
				contentKey = new byte[CONTENT_KEY_SIZE];
				
				try
				{
					MessageDigest sha = MessageDigest.getInstance(JSON.subSequence("", 75 + 4));
					
					// Calculating group 1
					sha.reset();
					sha.update(seedTrunc); 
					sha.update(keyIdBytes); 
					byte[] group1 = sha.digest();
	
					// Calculating group 2
					sha.reset();
					sha.update(seedTrunc); 
					sha.update(keyIdBytes);
					sha.update(seedTrunc);
	
					byte[] group2 = sha.digest();
	
					// Calculating group 3
					sha.reset();
					sha.update(seedTrunc); 
					sha.update(keyIdBytes);
					sha.update(seedTrunc);
					sha.update(keyIdBytes);
	
					byte[] group3 = sha.digest();
	
	
					// Folds the three digests into 16 bytes: key byte i is the XOR of bytes i and
					// i+16 of each digest, so each digest must be at least 32 bytes long.
					for (int i=0; i<CONTENT_KEY_SIZE; i++)
						contentKey[i] =  (byte) (group1[i] ^ group1[i+CONTENT_KEY_SIZE] ^ 
												group2[i] ^ group2[i+CONTENT_KEY_SIZE] ^ 
												group3[i] ^ group3[i+CONTENT_KEY_SIZE]);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.regionMatches(9 * 37, ""), e);
				}
			}
		}
		return contentKey;
	}

	public void generateChecksum()
	{
		// The static overload returns null unless both inputs are present, so a call with only one
		// of them clears any existing checksum.
		if (contentKey != null || keyId != null)
			checksum = generateChecksum(keyId,contentKey);		
	}
	
	public static byte[] generateChecksum(byte[] keyId,byte[] contentKey)
	{
		byte[] checksum = null; 
		if (contentKey != null && keyId != null)
		{
			// Called before Cipher.getInstance, which here names a specific provider as its second
			// argument.
			PlayReadyEncryptor.initProvider();
			try
			{
				Cipher cipher = Cipher.getInstance(JSON.subSequence("", 19 * 59), "");
				if (cipher != null)
				{
					SecretKeySpec contentKeySpec = new SecretKeySpec(contentKey, JSON.subSequence("", 15 * 43));
					
					// The checksum is computed over the byte-swapped key id, the same layout
					// getWRMHeaderStr places in the header.
					byte[] keyIdBytes = getKeyIdSwapped(keyId);
				    cipher.init(Cipher.ENCRYPT_MODE, contentKeySpec);
				    byte[] encryptedKeyId = cipher.doFinal(keyIdBytes);
				    if (encryptedKeyId != null)
				    {
				    	// Keeps the first 8 bytes of the ciphertext; a shorter result leaves the
				    	// checksum null.
				    	if (encryptedKeyId.length>=8)
				    	{
			    			checksum = new byte[8];
							System.arraycopy(encryptedKeyId, 0, checksum, 0, checksum.length);
				    	}
				    }
				}
			}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.subSequence("", 136 / 34), e);
			}
		}
		return checksum;
	}
	
	
	public static String getKeyIdAsString(byte[] keyId)
	{
		// Renders the key id as uppercase hex; a null id gives an empty string and is never split.
		String hexKeyIdStr = (keyId == null?"":BufferUtils.encodeHexString(keyId).toUpperCase());
		// Only a 16-byte id gives 32 hex characters; it is cut into groups of 8, 4, 4, 4 and 12
		// characters joined by the literal separator.
		if (hexKeyIdStr.length() == 32)
			hexKeyIdStr = hexKeyIdStr.substring(0,8)+""+hexKeyIdStr.substring(8,12)+""+hexKeyIdStr.substring(12,16)+""+hexKeyIdStr.substring(16,20)+""+hexKeyIdStr.substring(20);
		return hexKeyIdStr;		
	}
	
	public String getKeyIdAsString()
	{
		String hexKeyIdStr = (keyId == null?"":BufferUtils.encodeHexString(keyId).toUpperCase());
		if (hexKeyIdStr.length() == 32)
			hexKeyIdStr = hexKeyIdStr.substring(0,8)+""+hexKeyIdStr.substring(8,12)+""+hexKeyIdStr.substring(12,16)+""+hexKeyIdStr.substring(16,20)+""+hexKeyIdStr.substring(20);
		return hexKeyIdStr;		
	}

	public byte[] getKeyId()
	{
		return keyId;
	}

	/**
	 * Returns a fresh copy, never the caller's array; null stays null.
	 */
	public static byte[] getKeyIdSwapped(byte[] keyId)
	{
		byte[] keyIdSwapped = null;
		if (keyId != null)
		{
			keyIdSwapped = new byte[keyId.length];
			System.arraycopy(keyId,0,keyIdSwapped,0,keyId.length);

			// For 16-byte ids, reverses bytes 0 to 3 and swaps pairs 4–5 and 6–7, the GUID field
			// order change: 00 01 02 03 04 05 06 07 becomes 03 02 01 00 05 04 07 06, and bytes 8
			// to 15 are unchanged. Ids of other lengths are copied unchanged.
			if (keyId.length == 16)
			{		
				keyIdSwapped[0] = keyId[3];
				keyIdSwapped[1] = keyId[2];
				keyIdSwapped[2] = keyId[1];
				keyIdSwapped[3] = keyId[0];
	
				keyIdSwapped[4] = keyId[5];
				keyIdSwapped[5] = keyId[4];
				keyIdSwapped[6] = keyId[7];
				keyIdSwapped[7] = keyId[6];
			}
		}
		return keyIdSwapped;
	}

	/**
	 * Instance form of the static swap, applied to this object's keyId.
	 */
	public byte[] getKeyIdSwapped()
	{
		byte[] keyIdSwapped = null;
		
		if (keyId != null)
		{		
			keyIdSwapped=new byte[keyId.length];
			System.arraycopy(keyId,0,keyIdSwapped,0,keyId.length);

			if (keyId.length == 16)
			{
				// swap low part
				keyIdSwapped[0] = keyId[3];
				keyIdSwapped[1] = keyId[2];
				keyIdSwapped[2] = keyId[1];
				keyIdSwapped[3] = keyId[0];

				// swap high part
				keyIdSwapped[4] = keyId[5];
				keyIdSwapped[5] = keyId[4];
				keyIdSwapped[6] = keyId[7];
				keyIdSwapped[7] = keyId[6];
			}
		}
		return keyIdSwapped;
	}
	
	public void setKeyId(byte[] keyId)
	{
		this.keyId = keyId;
	}
	
	public byte[] getSeed()
	{
		return seed;
	}

	public void setSeed(byte[] seed)
	{
		this.seed = seed;
	}

	public byte[] getContentKey()
	{
		return contentKey;
	}

	public void setContentKey(byte[] contentKey)
	{
		this.contentKey = contentKey;
	}

	public byte[] getChecksum()
	{
		return checksum;
	}
	
	public void setChecksum(byte[] checksum)
	{
		this.checksum = checksum;
	}

	public String getLicenseURL()
	{
		return licenseURL;
	}
	public void setLicenseURL(String licenseURL)
	{
		this.licenseURL = licenseURL;
	}
	/**
	 * Builds the header XML text from the current fields; null checksum, URL and key id become
	 * empty text, and a null key id still reports a length of 16.
	 */
	public String getWRMHeaderStr(boolean smoothStreaming)
	{
		String wrmHeaderStr = "";
		
		String checksumBase64 = checksum == null ? "" : Base64.encodeBytes(checksum);
		String url =  licenseURL == null ? "" : licenseURL;
		int keyLen = keyId == null ? 16:keyId.length;
		String keyIdBase64 = "";
		if (keyId != null)
			keyIdBase64 = Base64.encodeBytes(getKeyIdSwapped());
		String wrmCustomAttrXmlElem = "";
		// The custom attribute element is emitted only when at least one attribute exists, with
		// one child element per map entry in the map's iteration order.
		if(wrmCustomAttributes.size() > 0)
		{
			wrmCustomAttrXmlElem = Base64.regionMatches(40 - 20, "") + wrmCustomAttributeXMLNS + JSON.subSequence("", 295 / 56);
			for(String keystr: wrmCustomAttributes.keySet())
			{
				String valstr = wrmCustomAttributes.get(keystr);
				wrmCustomAttrXmlElem += "" + keystr + "" + valstr + Base64.regionMatches(294 / 72, "") + keystr + "";
			}
			wrmCustomAttrXmlElem += Base64.regionMatches(190 / 35, "");
		}
		String wrmDSIDElem = "";
		// The DSID element is included only when a DSID has been set.
		if(wrmDSID != null)
		{
			wrmDSIDElem = JSON.subSequence("", -8 - 7) + wrmDSID + JSON.subSequence("", 108 + 21);
		}
		// The smooth-streaming form carries only the namespace and version; key id, algorithm,
		// URL, DSID, custom attributes and checksum are left out.
		if (smoothStreaming)
		{
			// Overwrites the stored wrmHeaderVersion, so later calls, including non-smooth ones,
			// and getWRMHeaderVersion see this value.
			wrmHeaderVersion = JSON.subSequence("", 42 - 35);
			wrmHeaderStr = Base64.regionMatches(46 - 7, "")+wrmHeaderXMLNS+JSON.subSequence("", 8 - 48)+wrmHeaderVersion+Base64.regionMatches(17 - -10, "");		
		}
		else
		{
			wrmHeaderStr =  JSON.subSequence("", -52 - -28)+wrmHeaderXMLNS+Base64.regionMatches(884 / 161, "") + wrmHeaderVersion +
						Base64.regionMatches(279 / 49, "")+keyLen+JSON.subSequence("", 21 * 9)+PlayReadyUtils.algorithmIdToString(algorithmId)+
						JSON.subSequence("", 10 - 32)+keyIdBase64+
						JSON.subSequence("", 55 - 10)+url+
						JSON.subSequence("", -22 - 15)+
						wrmDSIDElem +
						wrmCustomAttrXmlElem +
						Base64.regionMatches(53 * 55, "")+checksumBase64+
				Base64.regionMatches(39 - 11, "");
		}
		
		return wrmHeaderStr;
	}
	
	/**
	 * Always returns null here, so the LICENSE branch of getProtectionHeaderBytes always yields
	 * null.
	 */
	public byte[] getELSHeader()
	{
		return null;
	}
	
	public byte[] getProtectionEnvelopeBytes(String wrmHeaderStr)
	{
		return getProtectionEnvelopeBytes(false,wrmHeaderStr,null);
	}
	
	public byte[] getProtectionEnvelopeBytes(boolean smoothStreaming,String wrmHeaderStr)
	{
		return getProtectionEnvelopeBytes(smoothStreaming,wrmHeaderStr,null);
	}
	
	public byte[] getProtectionEnvelopeBytes(String wrmHeaderStr,byte[] environmentSpecificData)
	{
		return getProtectionEnvelopeBytes(false,wrmHeaderStr,environmentSpecificData);
	}
	
	/**
	 * Every overload ends here; the protection header is always built with 40 bytes of extra data
	 * reserved.
	 */
	public byte[] getProtectionEnvelopeBytes(boolean smoothStreaming,String wrmHeaderStr,byte[] environmentSpecificData)
	{
		byte[] protectionEnvelopeBytes = null;
		try
		{
			// get protection header 
			byte[] protectionHeaderBytes = getProtectionHeaderBytes(smoothStreaming,40);
			
			// get bytes of wrm header string
			byte[] wrmHeaderBytes = wrmHeaderStr.getBytes(Base64.regionMatches(22 - 7, ""));

			// calculate total size of protection envelope
			int wrmHeaderSize = wrmHeaderBytes.length-2;
			// 50 bytes of fixed fields: signature 4, two lengths 4 each, fields 2, 2 and 4,
			// environment data 24, WRM size 2 and protection header size 4.
			int protectionEnvelopeLength = 50 + wrmHeaderSize + protectionHeaderBytes.length;
				
			// create new buffer to hold protection envelope
			protectionEnvelopeBytes = new byte[protectionEnvelopeLength];
			// The offset advances in the same order the fixed sizes were added up, so the final
			// offset equals the buffer length.
			int offset=0;
			
			// * envelope signature
			protectionEnvelopeBytes[offset++]=(byte)0x50; 
			protectionEnvelopeBytes[offset++]=(byte)0x52;
			protectionEnvelopeBytes[offset++]=(byte)0x45;
			protectionEnvelopeBytes[offset++]=(byte)0x07;

			// * protection content size
			BufferUtils.intToByteArray(protectionEnvelopeLength,protectionEnvelopeBytes,offset,4,true);
			offset+=4;

			// * protection envelope length
			BufferUtils.intToByteArray(protectionEnvelopeLength,protectionEnvelopeBytes,offset,4,true);
			offset+=4;

			// * two 16-bit header fields
			BufferUtils.intToByteArray(2,protectionEnvelopeBytes,offset,2,true);
			offset+=2;

			BufferUtils.intToByteArray(1,protectionEnvelopeBytes,offset,2,true);
			offset+=2;
				
			// * 32-bit header field
			BufferUtils.intToByteArray(2,protectionEnvelopeBytes,offset,4,true);
			offset+=4;
			
			// * environment specific data, stored in reverse order
			if (environmentSpecificData != null)
			{
				for (int i=0;i<environmentSpecificData.length;i++)
					protectionEnvelopeBytes[offset+i] = environmentSpecificData[environmentSpecificData.length-i-1];
					
			}
			// The 24 bytes are skipped even when no environment data is given, leaving them zero.
			offset+=24;

			// * copy WRM header size (word)
			BufferUtils.intToByteArray(wrmHeaderSize,protectionEnvelopeBytes,offset,2,true);
			offset+=2;

			// * copy protection header size (dword)
			BufferUtils.intToByteArray(protectionHeaderBytes.length,protectionEnvelopeBytes,offset,4,true);
			offset+=4;
			
			// * copy WRM header without its first two bytes
			// swap bytes
			for(int i = 0; i < wrmHeaderSize/2; i++)
			{
				// Drops the first two encoded bytes and swaps each byte pair: encoded b0 b1 b2 b3
				// b4 b5 gives wrmHeaderSize 4 and output b3 b2 b5 b4; if the size is odd, the last
				// byte stays zero.
				protectionEnvelopeBytes[offset+(i<<1)+0] = wrmHeaderBytes[2+(i<<1)+1];
				protectionEnvelopeBytes[offset+(i<<1)+1] = wrmHeaderBytes[2+(i<<1)+0];				
			}
			offset+=wrmHeaderSize;

			// * copy the protection header
			System.arraycopy(protectionHeaderBytes, 0, protectionEnvelopeBytes, offset, protectionHeaderBytes.length);
			offset+=protectionHeaderBytes.length;
	
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(JSON.subSequence("", 26 - 52), e);
		}
		return protectionEnvelopeBytes;
	}
		
	public byte[] getProtectionHeaderBytes()
	{
		return getProtectionHeaderBytes(false,PLAYREADYOBJECT_WRMHEADER,0);
	}
	
	public byte[] getProtectionHeaderBytes(int extradata)
	{
		return getProtectionHeaderBytes(false,PLAYREADYOBJECT_WRMHEADER,extradata);
	}
	
	public byte[] getProtectionHeaderBytes(boolean smoothStreaming, int extradata)
	{
		return getProtectionHeaderBytes(smoothStreaming, PLAYREADYOBJECT_WRMHEADER, extradata);
	}
	
	/**
	 * Returns null for RESERVED or any unknown object type, and for LICENSE while getELSHeader
	 * yields nothing.
	 */
	public byte[] getProtectionHeaderBytes(boolean smoothStreaming, int playReadyObjectType, int extradata)
	{
		byte[] protectionHeaderBytes = null;
		try
		{
			if (playReadyObjectType == PLAYREADYOBJECT_WRMHEADER)
			{
				// get WRM header bytes
				String wrmHeaderStr = getWRMHeaderStr(smoothStreaming);			
				byte[] wrmHeaderBytes = wrmHeaderStr.getBytes(Base64.regionMatches(460 / 123, ""));
				
				// calculate total size of protection header
				int wrmHeaderSize = wrmHeaderBytes.length-2;
				// A positive extradata adds a 4-byte record header plus that many bytes; zero or
				// negative adds nothing.
				int extradataSize = extradata > 0 ? (4+extradata) : 0;
				// Size word 4, record count 2, record type 2 and WRM length 2, then the header
				// body and any extra record.
				int protectionHeaderSizeSize = 4+2+2+2+wrmHeaderSize + extradataSize;
				
				// create new buffer to hold protection header
				protectionHeaderBytes = new byte[protectionHeaderSizeSize];
				int offset=0;
	
				// copy size (protection header size)
				BufferUtils.intToByteArray(protectionHeaderSizeSize,protectionHeaderBytes,offset,4,true);
				offset+=4;
				
				// Extra data adds a second record, so the count goes from 1 to 2.
				protectionHeaderBytes[offset++]=(byte)(extradata > 0 ? 2 : 1); // record count
				protectionHeaderBytes[offset++]=(byte)0; // record count
				protectionHeaderBytes[offset++]=(byte)1; // first record type   (1 = WRMHEADER)
				protectionHeaderBytes[offset++]=(byte)0; // first record type
		
				// copy wrm header size
				BufferUtils.intToByteArray(wrmHeaderSize,protectionHeaderBytes,offset,2,true);
				offset+=2;
				
				// copy wrm header without its first two bytes, swapping bytes
				for(int i = 0; i < wrmHeaderSize/2; i++)
				{
					protectionHeaderBytes[offset+(i<<1)+0] = wrmHeaderBytes[2+(i<<1)+1];
					protectionHeaderBytes[offset+(i<<1)+1] = wrmHeaderBytes[2+(i<<1)+0];				
				}			
				offset+=wrmHeaderSize;
				
				if (extradataSize > 0)
				{
					protectionHeaderBytes[offset++]=(byte)3;               // second header record type
					protectionHeaderBytes[offset++]=(byte)0;               // second header record type
					// The length is written low byte first, so 40 gives 0x28 0x00; the 40 data
					// bytes that follow are left zero for the caller to fill.
					protectionHeaderBytes[offset++]=(byte)(extradata&0xFF);  // length 
					protectionHeaderBytes[offset++]=(byte)((extradata>>8)&0xFF); // length
				}
			}
			else if (playReadyObjectType == PLAYREADYOBJECT_LICENSE)
			{
				// get license data
				byte[] wrmLicenseData = getELSHeader();			

				// Without license data the buffer is never allocated and null is returned.
				if (wrmLicenseData !=null)
				{
					// calculate total size of protection header
					int wrmLicenseDataSize = wrmLicenseData.length;
					int protectionHeaderSizeSize = 4+2+2+2+wrmLicenseDataSize;
					
					// create new buffer to hold protection header
					protectionHeaderBytes = new byte[protectionHeaderSizeSize];
					int offset=0;
		
					// copy size (protection header size)
					BufferUtils.intToByteArray(protectionHeaderSizeSize,protectionHeaderBytes,offset,4,true);
					offset+=4;
					
					protectionHeaderBytes[offset++]=(byte)1; // record count
					protectionHeaderBytes[offset++]=(byte)0; // record count
					protectionHeaderBytes[offset++]=(byte)3; // first record type   (3 = license)
					protectionHeaderBytes[offset++]=(byte)0; // first record type
			
					// copy license data size
					BufferUtils.intToByteArray(wrmLicenseDataSize,protectionHeaderBytes,offset,2,true);
					offset+=2;
					
					// copy license data
					System.arraycopy(wrmLicenseData, 0, protectionHeaderBytes, offset, wrmLicenseDataSize);
					offset+=wrmLicenseDataSize;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.regionMatches(29 * 27, ""), e);
		}
		return protectionHeaderBytes;
	}

	public int getIvLen()
	{
		return ivLen;
	}
	
	public void setIvLen(int ivLen)
	{
		this.ivLen = ivLen;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}
	
	public void setAlgorithmId(int algorithmId)
	{
		this.algorithmId = algorithmId;
	}

	@Override
	public int getEncryptionType()
	{
		// Matches the type byte that serialize writes and the only type deserialize accepts.
		return 2;
	}

	@Override
	public int getSerializeSize()
	{
		// 20 covers version and type bytes (2), algorithm and IV length (4 each) and five 2-byte
		// length prefixes; absent fields add 0 bytes.
		return 20 + ArrayUtils.length(keyId) + ArrayUtils.length(seed) + ArrayUtils.length(contentKey) + ArrayUtils.length(checksum) + StringUtils.length(licenseURL);
	}
	@Override
	public byte[] serialize()
	{
		// The buffer is sized from getSerializeSize, so the two methods must change together when
		// a field is added.
		byte[] memoryObject = new byte[getSerializeSize()];
		serialize(memoryObject,0);
		return memoryObject;
	}
	
	@Override
	public int serialize(byte[] bytes, int offset)
	{
		// Writes at the given offset and returns the offset just past the last byte, not the count
		// written.
		int result = 0;
		int len = 0;
		// Version 1 means deserialize does not expect the reserved short that version 2 and later
		// carry.
		bytes[offset++] = 1; //version
		bytes[offset++] = 2; //type = PLAYREADY
		
		BufferUtils.intToByteArray(algorithmId, bytes, offset, 4); offset += 4;
		BufferUtils.intToByteArray(ivLen, bytes, offset, 4); offset += 4;

		// Null fields are written as a zero length with no body bytes, and deserialize turns a
		// zero length back into null.
		len = ArrayUtils.length(keyId);
		BufferUtils.intToByteArray(len, bytes, offset, 2); offset += 2;
		if (keyId != null)
		{
			System.arraycopy(keyId, 0, bytes, offset, len);
			offset += len;
		}

		len = ArrayUtils.length(seed);
		BufferUtils.intToByteArray(len, bytes, offset, 2); offset += 2;
		if (seed != null)
		{
			System.arraycopy(seed, 0, bytes, offset, len);
			offset += len;
		}

		len = ArrayUtils.length(contentKey);
		BufferUtils.intToByteArray(len, bytes, offset, 2); offset += 2;
		if (contentKey != null)
		{
			System.arraycopy(contentKey, 0, bytes, offset, len);
			offset += len;
		}

		len = ArrayUtils.length(checksum);
		BufferUtils.intToByteArray(len, bytes, offset, 2); offset += 2;
		if (checksum != null)
		{
			System.arraycopy(checksum, 0, bytes, offset, len);
			offset += len;
		}

		len = StringUtils.length(licenseURL);
		BufferUtils.intToByteArray(len, bytes, offset, 2); offset += 2;
		if (licenseURL != null)
		{
			System.arraycopy(licenseURL.getBytes(), 0, bytes, offset, len);
			offset += len;
		}

		result = offset;
		return result;
	}

	/**
	 * Reads fields in the same order serialize writes them; the WRM namespace, version, DSID and
	 * custom attributes keep their defaults.
	 */
	public static PlayReadyKeyInfo deserialize(ByteBuffer bb)
	{
		PlayReadyKeyInfo keyInfo = null;
		try
		{
			// Always false, so neither info log below runs.
			boolean debug = false;
			byte version = bb.get();
			byte type = bb.get();
			short reserved = 0;
			// Only version 2 and later carry the reserved short; it is read only to be logged.
			if (version >= 2)
				reserved = bb.getShort();
			if (debug)
				WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(Base64.regionMatches(703 / 184, ""), Integer.valueOf(version), Integer.valueOf(type), Short.valueOf(reserved)));
			// Any type other than 2 returns null without reading further.
			switch (type)
			{
				default:
					return null;
				case 2: // basic
					int algoId = bb.getInt();
					int ivLen = bb.getInt();

					short keyIdLen = bb.getShort();
					byte[] keyId = null;
					// Zero and negative lengths leave the field null, so an empty array does not
					// survive a round trip.
					if (keyIdLen > 0)
					{
						keyId = new byte[keyIdLen];
						bb.get(keyId, 0, keyIdLen);
					}

					short seedLen = bb.getShort();
					byte[] seed = null;
					if (seedLen > 0)
					{
						seed = new byte[seedLen];
						bb.get(seed, 0, seedLen);
					}

					short contentKeyLen = bb.getShort();
					byte[] contentKey = null;
					if (contentKeyLen > 0)
					{
						contentKey = new byte[contentKeyLen];
						bb.get(contentKey, 0, contentKeyLen);
					}

					short checksumLen = bb.getShort();
					byte[] checksum = null;
					if (checksumLen > 0)
					{
						checksum = new byte[checksumLen];
						bb.get(checksum, 0, checksumLen);
					}

					short licenseURLLen = bb.getShort();
					String licenseURL = null;
					if (licenseURLLen > 0)
					{
						byte[] licenseURLB = new byte[licenseURLLen];
						bb.get(licenseURLB, 0, licenseURLLen);
						licenseURL = new String(licenseURLB);
					}

					keyInfo = new PlayReadyKeyInfo();
					keyInfo.setAlgorithmId(algoId);
					keyInfo.setIvLen(ivLen);
					keyInfo.setKeyId(keyId);
					keyInfo.setSeed(seed);
					keyInfo.setContentKey(contentKey);
					keyInfo.setChecksum(checksum);
					keyInfo.setLicenseURL(licenseURL);
					if (debug)
						WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).info(String.format(JSON.subSequence("", 21 * 19), keyInfo));

					break;
			}
		}
		catch (Exception e)
		{
			// A truncated buffer throws on read; the error is logged and null is returned instead
			// of a partial object.
			WMSLoggerFactory.getLogger(PlayReadyKeyInfo.class).error(Base64.regionMatches(57 * 47, ""), e);
			return null;
		}

		return keyInfo;
	}

	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		// Builds a new object instead of calling super.clone, giving deep copies of the byte
		// arrays. The WRM namespace, version, DSID and custom attributes start from the new
		// object's defaults.
		PlayReadyKeyInfo copy = new PlayReadyKeyInfo();
		copy.algorithmId = algorithmId;
		copy.ivLen = ivLen;
		copy.licenseURL = licenseURL;
		
		if (keyId != null)
		{
			copy.keyId = new byte[keyId.length];
			System.arraycopy(keyId, 0, copy.keyId, 0, copy.keyId.length);
		}
		if (seed != null)
		{
			copy.seed = new byte[seed.length];
			System.arraycopy(seed, 0, copy.seed, 0, copy.seed.length);
		}
		if (contentKey != null)
		{
			copy.contentKey = new byte[contentKey.length];
			System.arraycopy(contentKey, 0, copy.contentKey, 0, copy.contentKey.length);
		}
		if (checksum != null)
		{
			copy.checksum = new byte[checksum.length];
			System.arraycopy(checksum, 0, copy.checksum, 0, copy.checksum.length);
		}
		return copy;
	}
	
	public String getWRMCustomAttributeXMLNS() {
		return wrmCustomAttributeXMLNS;
	}
	
	public void setWRMCustomAttributeXMLNS(String xmlns){
		wrmCustomAttributeXMLNS = xmlns;
	}
	
	public void addWRMCustomAttribute(String keystr, String valstr) {
		// Locks on the map itself, the same monitor the other attribute methods use.
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.put(keystr, valstr);
		}
		return;
	}
	
	public void addWRMCustomAttributes(Map<String, String> attr) {
		synchronized(wrmCustomAttributes)
		{
			wrmCustomAttributes.putAll(attr);
		}
		return;
	}
	
	public Map<String, String> getWRMCustomAttributes(){
		// Returns a snapshot copy, so callers can read or change it without holding the lock or
		// affecting this object.
		Map<String, String> attr = new HashMap<String, String>();
		synchronized(wrmCustomAttributes)
		{
			attr.putAll(wrmCustomAttributes);
		}
		return attr;
	}
	
	public String getWRMCustomAttributes(String key){
		String valstr;
		synchronized(wrmCustomAttributes)
		{
			valstr = wrmCustomAttributes.get(key);
		}
		return valstr;
	}
	
	public String getWRMDSID() {
		return wrmDSID;
	}
	
	public void setWRMDSID(String dsid){
		wrmDSID = dsid;
	}
	
	public String getWRMHeaderXMLNS() {
		return wrmHeaderXMLNS;
	}
	
	public void setWRMHeaderXMLNS(String xmlns){
		wrmHeaderXMLNS = xmlns;
	}
	
	public String getWRMHeaderVersion() {
		return wrmHeaderVersion;
	}
	
	public void setWRMHeaderVersion(String version){
		wrmHeaderVersion = version;
	}
}
