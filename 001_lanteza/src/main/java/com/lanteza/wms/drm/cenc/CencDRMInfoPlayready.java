/*
 * Represents one PlayReady key as a CENC DRM entry. It turns the key's protection header into DASH
 * content-protection markup, derives key IDs, content keys and checksums from a seed, and stores
 * itself in a length-prefixed byte layout that deserialize reads back. Loading runs from
 * ingestKeyParams to ingestDrmEntry to loadKeyInfo: values come from a key-store map, KID and key
 * are filled in by rotation mode, and a complete entry is registered in the CencInfo. The keyInfo
 * field is the shared state, so setPlayReadyKeyInfo must run before generateKey, updateKeyInfo or
 * serialize, which dereference it unchecked.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class CencDRMInfoPlayready extends CencDRMInfo {

	/**
	 * Null until setPlayReadyKeyInfo is called; while null, both protection-header getters return
	 * null.
	 */
	private PlayReadyKeyInfo	keyInfo	= null;
	/**
	 * Created lazily on the first generateRandomKID call and reused by later calls on this
	 * instance.
	 */
	private Random	random	= null;

	public CencDRMInfoPlayready()
	{
		// Default system ID from a fixed string; loadKeyInfo and deserialize replace it through
		// setSystemId.
		systemId = JSON.subSequence("", 71 + 22);
	}
	
	/**
	 * Every line starts with prefix and ends with a newline: one line when there is no protection
	 * header, three lines when there is one, the middle line carrying the Base64 header.
	 */
	@Override
	public String getMPEGDashCPString(String prefix, boolean withLA_URL)
	{
		String protectionHeaderKIDString = getProtectionHeaderString(withLA_URL);
		
		String mpdCPStr = null;
		
		// Null when keyInfo is unset or it produced no header bytes.
		if(protectionHeaderKIDString == null)
		{
			mpdCPStr = prefix + Base64.regionMatches(389 / 81, "") + JSON.subSequence("", 669 / 123) + this.systemId + JSON.subSequence("", 803 / 145) + "\n";			
		}
		else
		{
			mpdCPStr =
				prefix + JSON.subSequence("", 112 + 29) + JSON.subSequence("", 43 * 21) + this.systemId + JSON.subSequence("", 86 - 80) + "\n" +
				prefix + JSON.subSequence("\"#$%&'()", 62 - 60) + Base64.regionMatches(17 * 63, "") + protectionHeaderKIDString + Base64.regionMatches(119 + 1, "") + "\n" +
				prefix + Base64.regionMatches(947 / 146, "") + "\n";
		}

		return mpdCPStr;
	}

	/**
	 * Passes the same fixed arguments 1 and 0 as getProtectionHeaderString, so the raw bytes and
	 * the Base64 text in the markup describe the same header.
	 */
	@Override
	public byte[] getProtectionBytes(boolean withLA_URL)
	{
		byte protectionHeaderBytes[] = null;
		
		if (keyInfo != null)
			protectionHeaderBytes = keyInfo.getProtectionHeaderBytes(withLA_URL, 1, 0);
		
		return protectionHeaderBytes;
	}

	@Override
	public String getNameSpaceString()
	{
		return Base64.regionMatches(726 / 127, "");
	}
	
	/**
	 * Returns null when keyInfo is unset or yields no header; otherwise it returns the header
	 * bytes Base64-encoded with option flag 8.
	 */
	private final String getProtectionHeaderString(boolean withLA_URL)
	{
		byte protectionHeaderBytes[] = null;
		String protectionHeaderBase64Str = null;
		
		if(keyInfo != null)
		{
			protectionHeaderBytes = keyInfo.getProtectionHeaderBytes(withLA_URL, 1, 0);
		}
		
		if (protectionHeaderBytes != null)
		{
			protectionHeaderBase64Str = Base64.encodeBytes(protectionHeaderBytes, 8);
		}
			
		return protectionHeaderBase64Str;
	}
	
	/**
	 * Besides storing the key info, copies its license URL into the inherited url and sets a
	 * default WRMDSID when it has none; passing null clears keyInfo but leaves url as it was.
	 */
	public void setPlayReadyKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
		
		if (this.keyInfo != null)
		{
			url = keyInfo.getLicenseURL();
			if (keyInfo.getWRMDSID() == null)
				keyInfo.setWRMDSID(JSON.subSequence("", 34 - -7));
		}
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return keyInfo;
	}

	/**
	 * Fills 16 random bytes (128 bits) and returns them as uppercase hex, so a normal result is 32
	 * characters long.
	 */
	@Override
	public String generateRandomKID()
	{
        if (random == null)
        	random = new SecureRandom();

        byte[] keyIdBytes = new byte[128 / 8];
        random.nextBytes(keyIdBytes); 
		
		String hexString = keyIdBytes != null ? BufferUtils.encodeHexString(keyIdBytes).toUpperCase() : "";
		if (hexString.length() == 32) {
			hexString = hexString.substring(0,8)+""+hexString.substring(8,12)+""+hexString.substring(12,16)+""+hexString.substring(16,20)+""+hexString.substring(20);
		}
		return hexString;
	}
	
	/**
	 * Derives the content key from the given KID and the seed in keyInfo; returns null when either
	 * is null.
	 */
	@Override
	public byte[] generateKey(byte[] keyIdBytes)
	{
		byte[] contentKeyBytes = null;

		byte[] seedBytes = keyInfo.getSeed();
		if (keyIdBytes != null && seedBytes != null)
			contentKeyBytes = PlayReadyKeyInfo.generateContentKey(keyIdBytes, seedBytes);
		
		return contentKeyBytes;
	}

	/**
	 * Stores the KID and key, then recomputes the checksum from both so all three stay consistent.
	 */
	@Override
	public void updateKeyInfo(byte[] keyIdBytes, byte[] contentKeyBytes)
	{
		keyInfo.setKeyId(keyIdBytes);
		keyInfo.setContentKey(contentKeyBytes);
		byte checksumBytes[] = PlayReadyKeyInfo.generateChecksum(keyIdBytes, contentKeyBytes);
		keyInfo.setChecksum(checksumBytes);
	}
	
	
	/**
	 * Parses the key file under prefix and completes its KID, content key and checksum in one of
	 * three modes chosen by cencInfo's rotation settings. Returns true only when the result is
	 * complete and registered. Any exception is logged and gives false, but values already written
	 * to cencInfo, such as a generated KID, remain.
	 */
	static private boolean loadKeyInfo(Map<String, String> keyStoreMap, CencInfo cencInfo, String prefix, String keyFileName, String systemId)
	{
		boolean loadedKey = false;
		
		try
		{
			PlayReadyKeyInfo playreadyKeyinfo = PlayReadyUtils.parseKeyFile(keyStoreMap, prefix + "");
			if(playreadyKeyinfo != null)
			{
				CencDRMInfoPlayready cencDRMInfo = new CencDRMInfoPlayready();
				
				// The algorithm is copied from cencInfo before any key work, in every mode.
				playreadyKeyinfo.setAlgorithmId(cencInfo.getAlgorithm());
				
				// Rotation type 2: a key derived from the seed replaces any key cencInfo held and
				// is written back to it.
				if (cencInfo.getIsRotatingKeys() && cencInfo.getKeyRotationType() == 2)
				{
					byte kidBytes[] = null;
					byte contentKeyBytes[] = null;

					// With no configured KID, a random one is generated and stored in cencInfo, so
					// the key file still gets a KID.
					if (cencInfo.getKIDBytes() == null)
						cencInfo.setKID(cencDRMInfo.generateRandomKID());

					playreadyKeyinfo.setKeyId(cencInfo.getKIDBytes());
					
					kidBytes = playreadyKeyinfo.getKeyId();
					
					byte[] seedBytes = playreadyKeyinfo.getSeed();
					if (kidBytes != null && seedBytes != null)
						contentKeyBytes = PlayReadyKeyInfo.generateContentKey(kidBytes, seedBytes);

					// The checksum is set only when a key was derived; without a seed the parsed
					// content key stays unchanged.
					if(contentKeyBytes != null && kidBytes != null)
					{
						playreadyKeyinfo.setContentKey(contentKeyBytes);
						cencInfo.setEncKeyBytes(contentKeyBytes);
						byte checksumBytes[] = PlayReadyKeyInfo.generateChecksum(kidBytes, contentKeyBytes);
						playreadyKeyinfo.setChecksum(checksumBytes);
						
						WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(JSON.subSequence("", 114 - 27) + playreadyKeyinfo.getKeyIdAsString() + Base64.regionMatches(74 + 115, "") + Base64.encodeBytes(checksumBytes));
					}
				}
				else if (cencInfo.getIsRotatingKeys() && cencInfo.getKeyRotationType() == 1)
				{
					List<byte[]> contentKeysList = cencInfo.getEncKeyBytesList();
					List<byte[]> kidsBytesList = cencInfo.getKIDsBytesList();
					boolean generatedContentKeys = false;
					if(contentKeysList == null)
					{
						contentKeysList = new ArrayList<byte[]>();
						byte[] seedBytes = playreadyKeyinfo.getSeed();
						if (kidsBytesList != null && kidsBytesList.size() > 0 && seedBytes != null)
						{
							byte[] contentKeyBytes = null;
							for(byte[] kidBytes : kidsBytesList)
							{
								contentKeyBytes = PlayReadyKeyInfo.generateContentKey(kidBytes, seedBytes);
								contentKeysList.add(contentKeyBytes);
							}
							cencInfo.setEncKeyBytesList(contentKeysList);
							generatedContentKeys = true;
						}
					}
				
					if (kidsBytesList != null && kidsBytesList.size() > 0 && contentKeysList != null && contentKeysList.size() > 0)
					{
						// Only the first KID and key pair goes into the key info; the other pairs
						// stay in cencInfo's lists.
						byte[] kidBytes = kidsBytesList.get(0);
						playreadyKeyinfo.setKeyId(kidBytes);
						byte[] contentKeyBytes = contentKeysList.get(0);
						playreadyKeyinfo.setContentKey(contentKeyBytes);

						// The checksum from the key file is kept unless keys were just derived or
						// the file gave none.
						if (generatedContentKeys || playreadyKeyinfo.getChecksum() == null)
						{
							byte checksumBytes[] = PlayReadyKeyInfo.generateChecksum(cencInfo.getKIDBytes(),
									playreadyKeyinfo.getContentKey());
							playreadyKeyinfo.setChecksum(checksumBytes);
						}
						
						List<String> kidsList = cencInfo.getKIDsList();					
						// The loop runs over the string KID list and uses the same index into both
						// byte lists, so all three lists must have the same length and order.
						for (int i = 0; i < kidsList.size(); i++)
						{
							byte[] checksumBytes = PlayReadyKeyInfo.generateChecksum(kidsBytesList.get(i), contentKeysList.get(i));
							WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(Base64.regionMatches(756 / 118, "") + kidsList.get(i) + "" + Base64.encodeBytes(kidsBytesList.get(i)) + JSON.subSequence("", 6 + 111) + Base64.encodeBytes(checksumBytes));
						}
					}
				}
				else
				{
					// Static-key mode: uses cencInfo's KID and key, creates a random KID when none
					// is set, and derives the key from the seed only when none was supplied.
					byte contentKeyBytes[] = cencInfo.getEncKeyBytes();
					byte[] kidBytes = cencInfo.getKIDBytes();

					boolean contentKeyGenerated = false;
	
					if (kidBytes == null)
					{
						String generatedKID = cencDRMInfo.generateRandomKID();
						cencInfo.setKID(generatedKID);
					}							
						
					playreadyKeyinfo.setKeyId(cencInfo.getKIDBytes());
						
					if (contentKeyBytes == null)
					{
						byte[] keyIdBytes = playreadyKeyinfo.getKeyId();
						byte[] seedBytes = playreadyKeyinfo.getSeed();
						if (keyIdBytes != null && seedBytes != null)
						{
							contentKeyBytes = PlayReadyKeyInfo.generateContentKey(keyIdBytes, seedBytes);
							cencInfo.setEncKeyBytes(contentKeyBytes);
							contentKeyGenerated = true;
						}
					}
						
					if (contentKeyBytes != null) {
						playreadyKeyinfo.setContentKey(contentKeyBytes);
						
						if (contentKeyGenerated || playreadyKeyinfo.getChecksum() == null)
						{
							byte checksumBytes[] = PlayReadyKeyInfo.generateChecksum(cencInfo.getKIDBytes(),
									contentKeyBytes);
							playreadyKeyinfo.setChecksum(checksumBytes);
						}

						WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(Base64.regionMatches(12 - 13, "") + playreadyKeyinfo.getKeyIdAsString() + JSON.subSequence("", 1569 / 238) + Base64.encodeBytes(playreadyKeyinfo.getChecksum()));
					}
				}
				
				// Only complete key info is registered; the DRM is keyed by fixed text followed by
				// the system ID and the key file name.
				if (playreadyKeyinfo.isComplete())
				{
					cencDRMInfo.setPlayReadyKeyInfo(playreadyKeyinfo);
					// Replaces the constructor default with the system ID read from the key store.
					cencDRMInfo.setSystemId(systemId);
					
					cencInfo.addDRM(Base64.regionMatches(55 * 7, "") + systemId + "" + keyFileName, cencDRMInfo);
					loadedKey = true;
				}
				else
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(JSON.subSequence("", 21 * 15));

			}
		}
		catch(Exception ex)
		{
			// Covers parse and derivation failures alike; loadedKey stays false.
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(JSON.subSequence("", 62 - -55), ex);
		}
		
		return loadedKey;
	}

	/**
	 * An entry whose key is already in cencInfo's DRM map counts as loaded and is not parsed
	 * again, so repeated calls for the same file do not add duplicates.
	 */
	static private boolean ingestDrmEntry(Map<String, String> keyStoreMap, CencInfo cencInfo, String prefix, String keyFileName, String systemId)
	{
		boolean loadedKey = false;
		
		// check to make sure not already loaded
		boolean newEntry = true;
		for(String key : cencInfo.getDRMs().keySet())
		{
			if (key.equals(JSON.subSequence("", 855 / 170) + systemId + "" + keyFileName))
			{
				newEntry = false;
				loadedKey = true;
				break;
			}
		}

		if (newEntry)
		{
			loadedKey = loadKeyInfo(keyStoreMap, cencInfo, prefix, keyFileName.trim(), systemId);
		}
		
		return loadedKey;
	}
	
	/**
	 * Adds a fixed suffix to prefix. A map entry must exist under the result, and a system ID and
	 * a key-file value are then read from keys built on it. The result is true if any named file
	 * loads, e.g. two files where only one loads still give true.
	 */
	static public boolean ingestKeyParams(Map<String, String> keyStoreMap, CencInfo cencInfo, String prefix)
	{
		boolean loadedKey = false;
		String keyFileName  = null;
		String[] keyFileNames = null;
		String systemId = null;
		
		prefix = prefix + Base64.regionMatches(721 / 133, "");

		if (keyStoreMap.get(prefix) != null)
		{
			systemId = keyStoreMap.get(prefix + JSON.subSequence("", 53 * 53));
			if (systemId != null)
			{
				keyFileName = keyStoreMap.get(prefix + JSON.subSequence("", 665 / 117));
				if (keyFileName != null)
				{
					keyFileNames = keyFileName.split(JSON.subSequence("", 3 * 35));
					
					// With several names each one is trimmed before use; a single name is passed
					// as read.
					if (keyFileNames.length > 1)
					{
						for(String fileName : keyFileNames)
						{
							loadedKey |= ingestDrmEntry(keyStoreMap, cencInfo, prefix, fileName.trim(), systemId);
						}
					}
					else
					{
						loadedKey = ingestDrmEntry(keyStoreMap, cencInfo, prefix, keyFileName, systemId);
					}
				}
			}
		}
		
		return loadedKey;
	}

	@Override
	public boolean isComplete()
	{
		// keyInfo is dereferenced whenever the base check passes, so it must be set by then.
		return super.isComplete() && keyInfo.isComplete();
	}

	/*
	 * int getSerializeSize() 
	 * 		drminfo type and version +
	 * 		system_id string.length + 
	 * 		url string length +
	 * 		int - keyInfo serialize length +
	 *		pssh.length (short size + data)
	 */
	public int getSerializeSize()
	{
		// Must equal the bytes serialize writes. For example, a 36-character system ID, a
		// 20-character URL, 100 bytes of key info and no pssh give 2 + 38 + 22 + 104 + 2 = 168.
		return
			2 +
				(2 + (StringUtils.length(systemId))) +
				(2 + StringUtils.length(url)) +
				(4 + (keyInfo == null ? 0 : keyInfo.getSerializeSize()) +
				(2 + (pssh != null ? pssh.length : 0)));
	}
	
	/*
	 * byte[]
	 * 		byte(drminfotype) + 
	 * 		byte(drminfoversion) + 
	 * 		(string.size as short + string data) +
	 * 		(string.size as short + string data) + 
	 * 		(int(size) + data) +
	 * 		(short(size) + data)
	 */
	@Override
	public byte[] serialize()
	{
		// If the entry is incomplete nothing is written, and the array keeps its full size filled
		// with zeros.
		byte[] resultBytes = new byte[getSerializeSize()];
		serialize(resultBytes, 0);
		return resultBytes;
	}

	/*
	 * byte[] offset
	 * 		byte(drminfotype) + 
	 * 		byte(drminfoversion) + 
	 * 		(string.size as short + string data) +
	 * 		(string.size as short + string data) + 
	 * 		(int(size) + data) +
	 * 		(short(size) + data)
	 */
	@Override
	public int serialize(byte[] resultBytes, int startIndex)
	{
		byte[] bytesToCopy = null;
		int offset = startIndex;
		int bytesToCopyLength = 0;
		
		// When incomplete, nothing is written and startIndex is returned unchanged.
		if (isComplete())
		{		
			// Type 1 is the value deserialize accepts; version 2 tells the reader that a pssh
			// block follows.
			resultBytes[offset++] = 1;		// type
			resultBytes[offset++] = 2;		// version
			
			bytesToCopyLength = StringUtils.length(systemId);
			// Each length uses the width the reader expects: 2 bytes for strings and pssh, 4 bytes
			// for the key info.
			BufferUtils.intToByteArray(bytesToCopyLength, resultBytes, offset, 2);
			offset += 2;
			if (systemId != null)
			{
				System.arraycopy(systemId.getBytes(), 0, resultBytes, offset, bytesToCopyLength);
				offset += bytesToCopyLength;
			}

			bytesToCopyLength = StringUtils.length(url);
			BufferUtils.intToByteArray(bytesToCopyLength, resultBytes, offset, 2);
			offset += 2;
			if (url != null)
			{
				System.arraycopy(url.getBytes(), 0, resultBytes, offset, bytesToCopyLength);
				offset += bytesToCopyLength;
			}
	
			bytesToCopy = keyInfo.serialize();
			bytesToCopyLength = 0;
			if(bytesToCopy != null)
				bytesToCopyLength = bytesToCopy.length;
			BufferUtils.intToByteArray(bytesToCopyLength, resultBytes, offset, 4);
			offset += 4;
			if (bytesToCopy != null)
				System.arraycopy(bytesToCopy, 0, resultBytes, offset, bytesToCopyLength);
			// Advancing by zero is harmless when keyInfo serialized to null.
			offset += bytesToCopyLength;
			
			bytesToCopyLength = 0;
			if(pssh != null)
				bytesToCopyLength = pssh.length;
			BufferUtils.intToByteArray(bytesToCopyLength, resultBytes, offset, 2);
			offset += 2;
			if (bytesToCopyLength != 0) {
				System.arraycopy(pssh, 0, resultBytes, offset, bytesToCopyLength);
				offset += bytesToCopyLength;
			}
		}

		// The returned index points just past the last byte written, so callers can append further
		// data after it.
		return offset;
	}
	
	static public CencDRMInfoPlayready deserialize(byte bytes[])
	{
		return deserialize(ByteBuffer.wrap(bytes));
	}
	
	/**
	 * Reads fields in the order serialize writes them. An unknown type, or any exception such as a
	 * buffer underflow, gives null; versions below 2 have no pssh block.
	 */
	static public CencDRMInfoPlayready deserialize(ByteBuffer byteBuffer)
	{
		try
		{
			boolean debug = false;
			byte[] buffer = null;

			byte drmInfoType = byteBuffer.get(); // type
			int version = byteBuffer.get(); // version
	
			String drmInfoName = null;
			String drmInfoURL = null;
			PlayReadyKeyInfo keyInfo = null;
			byte[] psshData = null;
			
			if(drmInfoType == 1)
			{
				if (debug)
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(Base64.regionMatches(32 - -28, ""), version, drmInfoType));
			
				// Lengths are signed shorts; zero or negative leaves the field null and logs a
				// warning instead of reading data.
				short nameLength = byteBuffer.getShort();
				if (nameLength > 0)
				{
				
					buffer = new byte[nameLength];
					byteBuffer.get(buffer, 0, nameLength);
					drmInfoName = new String(buffer);
				}
				else {
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(Base64.regionMatches(62 + 105, ""), nameLength));
				}

				short urlLength = byteBuffer.getShort();
				if (urlLength > 0)
				{
					buffer = new byte[urlLength];
					byteBuffer.get(buffer, 0, urlLength);
					drmInfoURL = new String(buffer);
				}
				else {
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(JSON.subSequence("", 117 - 86), urlLength));
				}
				
				int itemLength = byteBuffer.getInt();
				if (itemLength > 0)
				{
					buffer = new byte[itemLength];
					byteBuffer.get(buffer, 0, itemLength);
					// The key info bytes are copied into their own buffer, so its deserializer
					// sees exactly its own slice.
					keyInfo = PlayReadyKeyInfo.deserialize(ByteBuffer.wrap(buffer));
				}
				else {
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).warn(String.format(Base64.regionMatches(39 * 29, ""), itemLength));
				}

				if(version >= 2)
				{
					short psshLength = byteBuffer.getShort();
					if (psshLength > 0)
					{
						psshData = new byte[psshLength];
						byteBuffer.get(psshData, 0, psshLength);
					}
				}

				// setURL runs before setPlayReadyKeyInfo, so a non-null key info's license URL
				// replaces the URL read from the bytes.
				CencDRMInfoPlayready cencDRMInfo = new CencDRMInfoPlayready();
				cencDRMInfo.setSystemId(drmInfoName);
				cencDRMInfo.setURL(drmInfoURL);
				cencDRMInfo.setPssh(psshData);
				cencDRMInfo.setPlayReadyKeyInfo(keyInfo);
				
				if (debug)
					WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).info(String.format(JSON.subSequence("", 29 - 4), cencDRMInfo));

				return cencDRMInfo;
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CencDRMInfoPlayready.class).error(JSON.subSequence("", 29 * 55), ex);
		}
		
		return null;	
	}

	/**
	 * Joins fixed labels with systemId, url and the key info text; a null systemId or url prints
	 * as "null" and a missing key info as an empty string.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.subSequence("", 22 + 78));
		sb.append(Base64.regionMatches(976 / 165, "") + systemId + Base64.regionMatches(80 - 42, ""));
		sb.append(Base64.regionMatches(31 - 28, "") + url + Base64.regionMatches(15 * 33, ""));
		sb.append(JSON.subSequence("", 21 * 33) + (keyInfo != null ? keyInfo.toString() : "") + Base64.regionMatches(37 - -26, ""));
		sb.append("");
		
		return sb.toString();
	}
	
}
