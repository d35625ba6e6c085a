/*
 * Holds the Common Encryption settings for one stream: algorithm id, IV, the current content key
 * and KID, optional lists of rotating keys and KIDs, optional repeater bytes, and a map of
 * DRM-system descriptors. loadFromKeyFile fills an instance from a per-stream key file and chooses
 * between a single key, a static list of rotating keys, or keys generated per interval. updateKey
 * then picks the key for a frame timestamp and pushes it to every registered descriptor.
 * getSerializeSize, serialize and deserialize must agree on one field layout, and serialize writes
 * nothing unless isValid holds.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfo;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CencInfo implements IEncryptionInfo {
	// Use only one of these algorithms
	public static final int ALGORITHMID_NONE = 0x00;
	/**
	 * isValid rejects ALGORITHMID_NONE, and setAlgorithm maps only these two ids to a non-empty
	 * algorithmString.
	 */
	public static final int ALGORITHMID_CTR = 0x01;
	public static final int ALGORITHMID_CBC = 0x02;

	public static final int ENCKEYBITLENGTH = 128;
    /**
     * 128 bits / 8 = 16 bytes.
     */
    public static final int ENCKEYBYTELENGTH = (ENCKEYBITLENGTH / 8);

    public static final String HASH_ALGO = "";
    public static final String ENCRYPT_ALGO = "";

    private int algorithmId = ALGORITHMID_NONE;
	private String algorithmString = "";
	/**
	 * Set only through setIVBytes; serialize neither writes nor restores it, so a deserialized
	 * instance has no IV.
	 */
	private byte[] ivBytes = null;
	/**
	 * When non-null, serialize skips every key and deserialize expects none, so the key material
	 * does not travel in the binary record.
	 */
	private byte[] encRepeaterBytes = null;
	
	private String encKeyString = null;
	private byte[] encKeyBytes = null;	// current encKeyBytes value

	private String kid = null;	// current KID string
	/**
	 * Keyed by the caller's string; serialize writes entries in HashMap iteration order, and
	 * updateKey and isValid visit every value.
	 */
	private Map<String, CencDRMInfo> drmInfos = new HashMap<String, CencDRMInfo>();
	
	public static final int KEY_ROTATION_TYPE_NONE = 0;
	public static final int KEY_ROTATION_TYPE_INTERNAL_STATIC = 1;
	/**
	 * With this type, updateKey generates a KID and key per interval instead of reading them from
	 * the lists.
	 */
	public static final int KEY_ROTATION_TYPE_INTERNAL_RANDOM = 2;
	/**
	 * getIsRotatingKeys treats this, like any value other than NONE, as rotating.
	 */
	public static final int KEY_ROTATION_TYPE_EXTERNAL = 3;

	private int keyRotationType = KEY_ROTATION_TYPE_NONE;

	/**
	 * These three lists run in parallel and are indexed by currentKeyIndex; updateKey takes the
	 * index modulo encKeyBytesList's size and uses it on kidsList too, so kidsList must be at
	 * least as long.
	 */
	private List<String> encKeyStringList = null;
	private List<byte[]> encKeyBytesList = null;
	private List<String> kidsList = null;

	/**
	 * -1 means no key chosen yet; the static branch of updateKey runs only once setKIDsList has
	 * set this to 0.
	 */
	private int currentKeyIndex = -1;
	/**
	 * -1 makes updateKey return at once; otherwise it is divided by the timescale passed to
	 * updateKey.
	 */
	private int keyRotationInterval = -1;
	private boolean keysRotated = false;

	/**
	 * keyString holds a hex KID (it goes through hexToBytes), and keyBytes holds the content key
	 * generated for it.
	 */
	private class KeyPair
	{
		public String keyString = null;
		public byte[] keyBytes = null;
	}

	/**
	 * Maps an interval index to its generated pair, so a timestamp that returns to an earlier
	 * interval gets the same KID and key again.
	 */
	private Map<Integer, KeyPair> keyPairs = new HashMap<Integer, KeyPair>();

	private IApplicationInstance appInstance = null;

    /**
     * A null argument is ignored. The key and its Base64 string are replaced only when the content
     * differs, so the two always describe the same bytes.
     */
    public void setEncKeyBytes(byte[] encKeyBytesVal) {

    	if (encKeyBytesVal != null)
    	{
    		// Logs a warning when a KID list exists but no single KID has been chosen.
    		if (kidsList != null && (kid == null))
    			WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.regionMatches(40 - -31, ""));

    		if (!Arrays.equals(encKeyBytesVal, this.encKeyBytes))
    		{
    			this.encKeyBytes = encKeyBytesVal;
    			this.encKeyString = Base64.encodeBytes(encKeyBytesVal);
    		}
    	}
    }

	/**
	 * Makes the first key current and rebuilds the Base64 string list in the same order. An empty
	 * list fails at get(0). currentKeyIndex is not changed.
	 */
	public void setEncKeyBytesList(List<byte[]> encKeyBytesListVal) {

		if (encKeyBytesListVal != null)
		{
			if (kidsList == null && (kid != null))
    			WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.subSequence("", 664 / 212));

			// List.equals compares byte[] elements by identity, so a new list with equal contents
			// still counts as a change and is rebuilt.
			if (!encKeyBytesListVal.equals(this.encKeyBytesList))
			{
				this.encKeyBytesList = encKeyBytesListVal;

				//Init current key bytes and current key string
				encKeyBytes = encKeyBytesListVal.get(0);
				encKeyStringList = new ArrayList<String>();
				for (byte[] keyBytesVal : encKeyBytesListVal)
					encKeyStringList.add(Base64.encodeBytes(keyBytesVal));
				encKeyString = encKeyStringList.get(0);
			}
		}
	}

	public void setKeyRotationType(int keyRotationTypeVal) {
		this.keyRotationType = keyRotationTypeVal;
	}

	public int getKeyRotationType() {
		return keyRotationType;
	}

	public boolean getIsRotatingKeys() {
		return keyRotationType != KEY_ROTATION_TYPE_NONE;
	}

	/**
	 * Picks the key for a frame by integer-dividing (frameTs - 1) by (keyRotationInterval /
	 * timeScale). For example, interval 60000 and timeScale 1000 give a step of 60: frameTs 1..60
	 * map to index 0, 61..120 to 1, and 121 to 2. Descriptors are told of a new KID/key only when
	 * the index changes, so calls within one interval do nothing.
	 */
	public void updateKey(long frameTs, int timeScale)
	{
		if (keyRotationInterval == -1)
			return;

		if (keyRotationType == KEY_ROTATION_TYPE_INTERNAL_RANDOM)
		{
			// frameTs is cast to int before the subtraction, and the integer division means the
			// interval counts only in whole multiples of timeScale.
			int keyPairIndex = ((int)frameTs-1) / (keyRotationInterval/timeScale);
			boolean isNewKeyPairIndex = keyPairIndex != currentKeyIndex;
			KeyPair keyPair = keyPairs.get(keyPairIndex);

			if (keyPair == null)
			{
				//Generate a key pair once per keyPairIndex and cache it
				keyPair = new KeyPair();
				// The first descriptor that returns a non-null random KID supplies both the KID
				// and the key derived from it. If none returns one, a pair with null fields is
				// cached anyway.
				for (CencDRMInfo drmInfo : drmInfos.values())
				{
					keyPair.keyString = drmInfo.generateRandomKID();
					if (keyPair.keyString != null)
					{
						keyPair.keyBytes = drmInfo.generateKey(hexToBytes(keyPair.keyString));
						break;
					}
				}

				keyPairs.put(keyPairIndex, keyPair);
			}

			if (isNewKeyPairIndex && keyPair != null)
			{
				encKeyBytes = keyPair.keyBytes;
				encKeyString = Base64.encodeBytes(keyPair.keyBytes);
				kid = keyPair.keyString;

				for (CencDRMInfo drmInfo : drmInfos.values())
					drmInfo.updateKeyInfo(hexToBytes(keyPair.keyString), keyPair.keyBytes);
			}

			currentKeyIndex = keyPairIndex;
		}

		else if (currentKeyIndex != -1 && encKeyBytesList != null && encKeyStringList != null && this.kidsList != null)
		{
			int keyRotationIntervalTimescale = keyRotationInterval/timeScale;
			int currentKeyIndexValue = encKeyBytesList.size();
			// The index wraps around the key list. With 3 keys and a step of 60, frameTs 181 gives
			// 180/60 = 3, and 3 % 3 = 0. An interval of 0 or below, other than -1, always selects
			// index 0.
			int newKeyIndex = keyRotationInterval > 0 ? (((int)frameTs-1)/keyRotationIntervalTimescale) % currentKeyIndexValue : 0;

			if (newKeyIndex != currentKeyIndex)
			{
				currentKeyIndex = newKeyIndex;
				encKeyBytes = encKeyBytesList.get(currentKeyIndex);
				encKeyString = encKeyStringList.get(currentKeyIndex);
				kid = kidsList.get(currentKeyIndex);

				for (CencDRMInfo drmInfo : drmInfos.values())
					drmInfo.updateKeyInfo(hexToBytes(kid), encKeyBytes);
			}
		}
	}

	public void setKeyRotationInterval(int keyRotationIntervalVal) {
		this.keyRotationInterval = keyRotationIntervalVal;
	}

    @Override
    public byte[] getEncKeyBytes() { return encKeyBytes; }

    /**
     * Returns a new list sharing the same arrays, or null when no list is set or it is empty.
     */
    public List<byte[]> getEncKeyBytesList() {
    	List<byte[]> list = null;

    	if (encKeyBytesList != null && encKeyBytesList.size() > 0)
    	{
    		list = new ArrayList<byte[]>(encKeyBytesList.size());
    		list.addAll(encKeyBytesList);
    	}

    	return list;
    }

	public String getEncKeyString() { return encKeyString; }

	public void setIVBytes(byte[] ivBytesVal) { this.ivBytes = ivBytesVal; }

    @Override
    public byte[] getEncIVBytes() { return ivBytes; }

    /**
     * Returns a copy. For a 16-byte input only, it reverses bytes 0-3 and swaps bytes 4-5 and 6-7,
     * so 00 01 02 03 04 05 06 07 becomes 03 02 01 00 05 04 07 06 with the last 8 bytes unchanged.
     * Other lengths are copied as is, and null gives null.
     */
    private final byte[]  swapByteOrder(byte[] inBytes)
    {
    	byte[] outBytes = null;

        if (inBytes != null)
        {
        	outBytes = new byte[inBytes.length];

    		System.arraycopy(inBytes, 0, outBytes, 0, inBytes.length);

            if (inBytes.length == 16)
            {
            	outBytes[0] = inBytes[3];
            	outBytes[1] = inBytes[2];
            	outBytes[2] = inBytes[1];
            	outBytes[3] = inBytes[0];

            	outBytes[4] = inBytes[5];
            	outBytes[5] = inBytes[4];

            	outBytes[6] = inBytes[7];
            	outBytes[7] = inBytes[6];
            }
        }

        return outBytes;
    }

    /**
     * Null-safe; the hex text is decoded by BufferUtils.decodeHexString.
     */
    private final byte[]  hexToBytes(String hexString)
    {
        return hexString == null ? null : BufferUtils.decodeHexString(hexString.replace("", ""));
    }

    /**
     * A null argument is ignored. A warning is logged if a key list is already set, and the
     * rotation type and lists are left alone.
     */
    public void setKID(String kidVal) {

    	if (kidVal == null)
    		return;

    	if (encKeyBytesList != null)
    		WMSLoggerFactory.getLogger(CencInfo.class).warn(JSON.subSequence("", 3 * 39));

		this.kid = kidVal;
    }

	/**
	 * A null argument is ignored. The first entry becomes the current KID, and the type is forced
	 * to INTERNAL_STATIC with index 0, overriding any type set earlier. An empty list fails at
	 * get(0).
	 */
	public void setKIDsList(List<String> kidsListVal) {

		if (kidsListVal == null)
    		return;

    	if (encKeyBytes != null && encKeyBytesList == null)
    		WMSLoggerFactory.getLogger(CencInfo.class).warn(Base64.regionMatches(-20 - 57, ""));

		this.kidsList = kidsListVal;

		//Init current KID and static key rotation
		this.kid = kidsListVal.get(0);
    	keyRotationType = KEY_ROTATION_TYPE_INTERNAL_STATIC;
    	currentKeyIndex = 0;
	}

    public String getKID() { return kid; }
    public byte[] getKIDBytes() { return hexToBytes(kid); }
    public byte[] getKIDBytesSwapped() { return swapByteOrder(hexToBytes(kid)); }

	/**
	 * Unlike getKIDsBytesList, this method needs kidsList to be set, since it reads its size
	 * without a null check.
	 */
	public List<String> getKIDsList() {
		List<String> list = new ArrayList<String>(kidsList.size());
		list.addAll(kidsList);
		return list;
	}

	public List<byte[]> getKIDsBytesList() {
		List<byte[]> list = null;

		if (kidsList != null && kidsList.size() > 0)
		{
			list = new ArrayList<byte[]>(kidsList.size());
			for (String kidString : kidsList)
				list.add(hexToBytes(kidString));
		}

		return list;
	}

	public List<byte[]> getKIDsBytesListSwapped() {
		List<byte[]> list = new ArrayList<byte[]>(kidsList.size());
		for (String kidString : kidsList)
			list.add(swapByteOrder(hexToBytes(kidString)));
		return list;
	}

	public int getAlgorithm() { return algorithmId; }

	public String getAlgorithmString() { return algorithmString; }

	/**
	 * An unknown id is still stored but gets an empty algorithmString, and isValid then depends
	 * only on whether it is NONE.
	 */
	public void setAlgorithm(int algorithmIdVal)
	{
		algorithmId = algorithmIdVal;
		if (algorithmId == ALGORITHMID_CBC)
			algorithmString = Base64.regionMatches(55 + 83, "");
    	else if (algorithmId == ALGORITHMID_CTR)
			algorithmString = Base64.regionMatches(63 - 55, "");
    	else algorithmString = "";
    }

	/**
	 * Needs at least one descriptor reporting isComplete, a non-NONE algorithm, a current key and
	 * a current KID. With no descriptors added, it is always false.
	 */
	public boolean isValid()
	{
		boolean isDRMValid = false;
		for (CencDRMInfo cencDRMInfo : drmInfos.values())
		{
			if (cencDRMInfo.isComplete())
			{
				isDRMValid = true;
				break;
			}
		}

		return isDRMValid && algorithmId != ALGORITHMID_NONE && encKeyBytes != null && kid != null;
	}

    public String getNameSpaceString() { return JSON.subSequence("", 33 * 3); }
    public String getCencMp4ProtSchemeString() { return JSON.subSequence("", 35 * 13); }
    public String getCencMpegTsProtSchemeString() { return Base64.regionMatches(-22 - -38, ""); }
    
	public void addDRM(String key, CencDRMInfo cencDRMInfo)
	{
		drmInfos.put(key, cencDRMInfo);
	}

	public Map<String, CencDRMInfo> getDRMs()
	{
		// Returns a new map, but the descriptor objects inside are shared with this instance.
		Map<String, CencDRMInfo> map = new HashMap<String, CencDRMInfo>();
		map.putAll(drmInfos);
		return map;
	}

	public byte[] getEncRepeaterBytes()
	{
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes)
	{
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public void setAppInstance(IApplicationInstance appInstance) {
		this.appInstance = appInstance;
	}
	
	/**
	 * The key file is the stream key path joined with the name and a fixed suffix. If the file is
	 * missing, nothing changes and false is returned. timecode is raised to at least 1 so that the
	 * (frameTs - 1) in updateKey is never negative.
	 */
	public static boolean loadFromKeyFile(IApplicationInstance appInstance, String name, CencInfo cencInfo, long timecode, int timeScale, String prefix)
	{
		boolean result = false;

		Object encKeyStringList = null;
		byte[] encKeyBytes = null;
		List<byte[]> encKeyBytesList = null;
		Object kidsList = null;
		List<String> kidStrList = null;
		int algorithmId = 0x00;
		boolean isRotatingKeys = false;
		int keyRotationInterval = -1;
		boolean internalKeyRotation = false;

		String streamKeyPath = appInstance.getStreamKeyPath();
		File fKeyFile = new File(streamKeyPath + "" + name + JSON.subSequence("", -10 - 39));
		timecode = Math.max(timecode, 1);
		
		if (fKeyFile.exists())
		{
			// && binds tighter than ||, so this reads as (rotating and RANDOM) or STATIC. In those
			// cases the file is not parsed; only updateKey runs for the given timecode.
			if (cencInfo.getIsRotatingKeys() && cencInfo.getKeyRotationType() == KEY_ROTATION_TYPE_INTERNAL_RANDOM || cencInfo.getKeyRotationType() == KEY_ROTATION_TYPE_INTERNAL_STATIC)
			{
				cencInfo.updateKey(timecode, timeScale);
				result = true;
			}
			else
			{
				Map<String, String> keyMap = HTTPStreamerUtils.parseEncryptionKeyFile(fKeyFile);
				// The interval entry goes through Integer.parseInt, so a non-numeric value throws
				// out of this method. Only a value above 0 turns rotation on.
				String val = keyMap.get(prefix + JSON.subSequence("", 23 + 97));
				// if key rotation value exists, get value as a integer
				if (val != null)
					keyRotationInterval = Integer.parseInt(val);

				if (keyRotationInterval > 0)
					isRotatingKeys = true;

				// A marker value in the KID entry selects internally generated keys. Any other
				// value is split into KIDs, and a list is built only when there is more than one
				// part.
				val = keyMap.get(prefix + JSON.subSequence("", -58 - -55));
				if (val != null)
				{
					if (Base64.regionMatches(423 / 75, "").equals(val))
						internalKeyRotation = true;
					else
					{
						String[] parts = val.split(Base64.regionMatches(43 * 3, ""));
						if (parts.length > 1)
						{
							kidStrList = new ArrayList<String>(parts.length);
							for (String partVal : parts)
								kidStrList.add(partVal.trim());
						}

						// The key count must match the rotation setting. For example, an interval
						// of 10 with one key, or no interval with three keys, logs an error and
						// returns false before anything is applied.
						String keyVal = keyMap.get(prefix + Base64.regionMatches(11 * 43, ""));
						if (keyVal != null)
						{
							parts = keyVal.split(JSON.subSequence("", -20 - 36));
							boolean isRotationKeys = parts.length > 1;
							if (isRotationKeys != isRotatingKeys)
							{
								WMSLoggerFactory.getLogger(CencInfo.class).error(Base64.regionMatches(34 - 50, "") + fKeyFile + JSON.subSequence("", 688 / 225) + parts.length + Base64.regionMatches(492 / 71, "") + isRotatingKeys);
								return result;
							}

							if (isRotatingKeys)
							{
								encKeyBytesList = new ArrayList<byte[]>(parts.length);
								for (String keyStr : parts)
									encKeyBytesList.add(HTTPStreamerUtils.keyFileStrToBytes(keyStr.trim()));
							}
							else encKeyBytes = HTTPStreamerUtils.keyFileStrToBytes(keyVal);
						}
					}

					// The algorithm is matched by case-insensitive substring, and CBC is tried
					// first; an unmatched value leaves NONE, which blocks the block below.
					String algorithmVal = keyMap.get(prefix + JSON.subSequence("", 53 + 36));
					if (algorithmVal != null)
					{
						if (algorithmVal.toLowerCase().indexOf(Base64.regionMatches(95 + 35, "")) >= 0)
							algorithmId = CencInfo.ALGORITHMID_CBC;
						else if (algorithmVal.toLowerCase().indexOf(JSON.subSequence("", 91 + 26)) >= 0)
							algorithmId = CencInfo.ALGORITHMID_CTR;
					}

					// Nothing is applied unless a KID entry exists and the algorithm was
					// recognised.
					if (val != null && algorithmId != CencInfo.ALGORITHMID_NONE)
					{
						int keyRotationType = CencInfo.KEY_ROTATION_TYPE_NONE;

						if (isRotatingKeys) {
							keyRotationType = internalKeyRotation ? CencInfo.KEY_ROTATION_TYPE_INTERNAL_RANDOM : CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC;

							cencInfo.setKeyRotationInterval(keyRotationInterval);

							if (keyRotationType == CencInfo.KEY_ROTATION_TYPE_INTERNAL_STATIC) {
								// kidStrList is null when the KID entry had a single part, and
								// setKIDsList then ignores it.
								cencInfo.setKIDsList(kidStrList);
								if (encKeyBytesList != null)
									cencInfo.setEncKeyBytesList(encKeyBytesList);
							}
						}
						else {
							// In the non-rotating case, the internal marker sets no KID, so
							// isValid later fails and the result is false.
							if (!internalKeyRotation)
							{
								cencInfo.setKID(val);
								if (encKeyBytes != null)
									cencInfo.setEncKeyBytes(encKeyBytes);
							}
						}

						// This must come after setKIDsList, which forces INTERNAL_STATIC; for a
						// non-rotating file it resets the type to NONE.
						cencInfo.setKeyRotationType(keyRotationType);
						cencInfo.setAlgorithm(algorithmId);
						// The DRM entries are read under an extended prefix. The result is true if
						// either descriptor type ingests its parameters, and is then forced to
						// false if the instance is still not valid.
						prefix = prefix + Base64.regionMatches(-12 - -36, "");
						result |= CencDRMInfoPlayready.ingestKeyParams(keyMap, cencInfo, prefix);
						result |= CencDRMInfoVCAS.ingestKeyParams(keyMap, cencInfo, prefix);

						if (!cencInfo.isValid())
							result = false;
					}
				}
			}
		}
		
		return result;
	}


	/**
	 * Adds field sizes in the order serialize writes them. With one 32-char KID, a 16-byte key, no
	 * repeater and no DRMs: 9 + 2 + 2 + (2 + 32) + (2 + 16) = 65. Each listed KID is counted at
	 * the current KID's length, and kid and encKeyBytes must be non-null. Each descriptor's
	 * serialize is called here and again when writing.
	 */
	public int getSerializeSize()
	{
		int len = 1 + 1 + 4 + 1 + 2;	      	//Version, Reserved, algorithm, keyRotationtype, EncryptionRepeaterLen
		len += 2;	//NumReps
		Map<String, CencDRMInfo> dMap = drmInfos;

		len += 2;	//numDrms
		if (encRepeaterBytes != null)
			len += encRepeaterBytes.length;
		len += encKeyStringList != null ? encKeyStringList.size() * (2 + kid.length()) : (2 + kid.length());
		if (encRepeaterBytes == null)
			len += encKeyStringList != null ? encKeyStringList.size() * (2 + + encKeyBytes.length) : (2 + encKeyBytes.length);

		for (Map.Entry<String, CencDRMInfo> entrySet : dMap.entrySet())
		{
			int keyStrLen = 0;
			String key = entrySet.getKey();
			if (key != null)
				keyStrLen = StringUtils.length(key);
			len += Integer.SIZE / 8;	//keyStrLen
			len += Integer.SIZE / 8;	//drmLen
			len += keyStrLen;

			CencDRMInfo drmVal = entrySet.getValue();
			int drmBytesLen = 0;
			byte[] drmBytes = drmVal.serialize();
			if (drmBytes != null)
				drmBytesLen = drmBytes.length;
			len += drmBytesLen;
		}

		return len;
	}

	/**
	 * If isValid is false, nothing is written and the returned array keeps its default zero bytes.
	 */
	public byte[] serialize()
	{
		byte[] outBytes = new byte[getSerializeSize()];
		serialize(outBytes, 0);
		return outBytes;
	}

	/**
	 * Writes the record at offset and returns the offset just past it. If the instance is not
	 * valid, nothing is written and offset is returned unchanged. The caller must supply at least
	 * getSerializeSize bytes.
	 */
	public int serialize(byte[] outBytes, int offset)
	{
		if (isValid())
		{
			int ofs = offset;
			byte version = 1;
			byte reserved = 0;
			outBytes[ofs] = version;	ofs +=1;
			outBytes[ofs] = reserved;	ofs += 1;
			BufferUtils.intToByteArray(algorithmId, outBytes, ofs, Integer.SIZE/8);	ofs += Integer.SIZE/8;
			outBytes[ofs] = (byte)keyRotationType;
			ofs += Byte.SIZE/8;

			int numReps = 1;
			byte[] encRepeaterBytes = this.encRepeaterBytes;
			int encRepeaterBytesLen = 0;
			if (encRepeaterBytes != null)
				encRepeaterBytesLen = encRepeaterBytes.length;
			BufferUtils.intToByteArray(encRepeaterBytesLen, outBytes, ofs, Short.SIZE/8);	ofs += Short.SIZE/8;
			if (encRepeaterBytesLen != 0)
			{
				System.arraycopy(encRepeaterBytes, 0, outBytes, ofs, encRepeaterBytesLen);
				ofs += encRepeaterBytesLen;
			}

			// The count comes from the key string list, but the KIDs are written from kidsList, so
			// the two must be the same length for deserialize to read the record back.
			if (encKeyStringList != null)
			{
				numReps = encKeyStringList.size();
			}
			BufferUtils.intToByteArray(numReps, outBytes, ofs, Short.SIZE/8);	ofs += Short.SIZE/8;

			//Write the kids, if encKeyStringList != null then we have more than one so we write out the lists
			if (numReps == 1)
			{
				int kidLen = StringUtils.length(kid);
				BufferUtils.intToByteArray(kidLen, outBytes, ofs, Short.SIZE/8);	ofs += Short.SIZE/8;
				if (kid != null)
				{
					System.arraycopy(kid.getBytes(), 0, outBytes, ofs, kidLen);
					ofs += kidLen;
				}
			}
			else
			{
				//Do encoding for the List values
				for (String kid1 : kidsList)
				{
					int kidLen1 = StringUtils.length(kid1);
					BufferUtils.intToByteArray(kidLen1, outBytes, ofs, Short.SIZE / 8);
					ofs += Short.SIZE / 8;
					if (kid1 != null) {
						System.arraycopy(kid1.getBytes(), 0, outBytes, ofs, kidLen1);
						ofs += kidLen1;
					}
				}
			}

			//Write the keys, if encKeyStringList != null then we have more than one so we write out the lists
			//The keys are skipped when the repeater bytes are set
			if (encRepeaterBytes == null)
			{
				if (numReps == 1)
				{
					int keyLen = encKeyBytes.length;
					BufferUtils.intToByteArray(keyLen, outBytes, ofs, Short.SIZE / 8);
					ofs += Short.SIZE / 8;
					System.arraycopy(encKeyBytes, 0, outBytes, ofs, keyLen);
					ofs += keyLen;
				} else {
					//Do encoding for the List values
					for (byte[] encKeyByte : encKeyBytesList) {
						int keyLen = encKeyByte.length;
						BufferUtils.intToByteArray(keyLen, outBytes, ofs, Short.SIZE / 8);
						ofs += Short.SIZE / 8;
						System.arraycopy(encKeyByte, 0, outBytes, ofs, keyLen);
						ofs += keyLen;
					}
				}
			}

			//Write the number of drms in the hash
			BufferUtils.intToByteArray(drmInfos.size(), outBytes, ofs, Short.SIZE/8);	ofs += Short.SIZE/8;

			// Each entry is written as a 4-byte name length, a 4-byte data length, the name bytes,
			// then the data bytes; a null name is written with length 0.
			for (Map.Entry<String, CencDRMInfo> entrySet : drmInfos.entrySet())
			{
				int keyStrLen = 0;
				String key = entrySet.getKey();
				if (key != null) {
					keyStrLen = StringUtils.length(key);
				}
				BufferUtils.intToByteArray(keyStrLen, outBytes, ofs, Integer.SIZE / 8);
				ofs += Integer.SIZE / 8;

				CencDRMInfo drmVal = entrySet.getValue();
				int drmBytesLen = 0;
				byte[] drmBytes = drmVal.serialize();
				if (drmBytes != null) {
					drmBytesLen = drmBytes.length;
				}
				BufferUtils.intToByteArray(drmBytesLen, outBytes, ofs, Integer.SIZE / 8);
				ofs += Integer.SIZE / 8;
				if (key != null)
					System.arraycopy(key.getBytes(), 0, outBytes, ofs, keyStrLen);
				ofs += keyStrLen;
				if (drmBytes != null)
					System.arraycopy(drmBytes, 0, outBytes, ofs, drmBytesLen);
				ofs += drmBytesLen;
			}
			return ofs;
		}

		return offset;
	}


	public static CencInfo deserialize(byte[] bytes)
	{
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		return deserialize(bb);
	}


	/**
	 * Reads the fields in serialize's order and returns null on a version/revision other than 1/0
	 * or on any exception, such as running out of bytes. Because setKIDsList runs after
	 * setKeyRotationType, a record with several KIDs always comes back as INTERNAL_STATIC.
	 */
	public static CencInfo deserialize(ByteBuffer bb)
	{
		CencInfo cencInfo = null;
		try {
			boolean debug = false;
			byte version = bb.get();
			byte revision = bb.get();

			//Only version 1, revision 0 is supported
			if (version != 1 || revision != 0) {
				return null;
			}
			if (debug) {
				WMSLogger tmplogger = WMSLoggerFactory.getLogger(CencInfo.class);
				tmplogger.info(String.format(Base64.regionMatches(9 - 5, ""), Integer.valueOf(version), Integer.valueOf(revision)));
			}
			cencInfo = new CencInfo();
			cencInfo.setAlgorithm(bb.getInt());
			cencInfo.setKeyRotationType(bb.get());

			// getShort is signed, so a length above 32767 reads as negative and is treated as
			// absent, like 0.
			int reproteKeyLen = bb.getShort();
			if (reproteKeyLen > 0) {
				byte[] reproteKeyBytes = new byte[reproteKeyLen];
				bb.get(reproteKeyBytes, 0, reproteKeyLen);
				cencInfo.setEncRepeaterBytes(reproteKeyBytes);
			}


			int numReps = bb.getShort();
			// A count of 0 takes the list branch, and the empty list then fails inside
			// setKIDsList, so the whole result becomes null.
			if (numReps == 1) {
				int kidLen = bb.getShort();
				if (kidLen > 0) {
					byte[] kidBytes = new byte[kidLen];
					bb.get(kidBytes, 0, kidLen);
					cencInfo.setKID(new String(kidBytes));
				} else {
					WMSLogger tmplogger = WMSLoggerFactory.getLogger(CencInfo.class);
					tmplogger.warn(String.format(Base64.regionMatches(-61 - 30, ""), kidLen));
				}
			}
			else
			{
				List<String> kidsList = new ArrayList<String>(numReps);
				for (int i = 0; i < numReps; i++)
				{
					int kidLen = bb.getShort();
					// Zero-length KIDs are skipped with a warning, which leaves the list shorter
					// than numReps.
					if (kidLen > 0) {
						byte[] kidBytes = new byte[kidLen];
						bb.get(kidBytes, 0, kidLen);
						kidsList.add(new String(kidBytes));
					} else {
						WMSLogger tmplogger = WMSLoggerFactory.getLogger(CencInfo.class);
						tmplogger.warn(String.format(JSON.subSequence("", 35 * 17), kidLen));
					}
				}
				cencInfo.setKIDsList(kidsList);
			}

			//The keys are absent when the repeater bytes are set
			if (cencInfo.getEncRepeaterBytes() == null) {
				if (numReps == 1) {
					int keyLen = bb.getShort();
					if (keyLen > 0) {
						byte[] keyBytes = new byte[keyLen];
						bb.get(keyBytes, 0, keyLen);
						cencInfo.setEncKeyBytes(keyBytes);
					} else {
						WMSLogger tmplogger = WMSLoggerFactory.getLogger(CencInfo.class);
						tmplogger.warn(String.format(JSON.subSequence("", -55 - -5), keyLen));
					}
				} else {
					List<byte[]> keysList = new ArrayList<byte[]>(numReps);
					for (int i = 0; i < numReps; i++) {
						int keyLen = bb.getShort();
						if (keyLen > 0) {
							byte[] keyBytes = new byte[keyLen];
							bb.get(keyBytes, 0, keyLen);
							keysList.add(keyBytes);
						} else {
							WMSLogger tmplogger = WMSLoggerFactory.getLogger(CencInfo.class);
							tmplogger.warn(String.format(JSON.subSequence("", 963 / 212), keyLen));
						}
					}
					cencInfo.setEncKeyBytesList(keysList);
				}
			}
			//Read the DRM's
			int numDrms = bb.getShort();
			for (int i = 0; i < numDrms; i++)
			{
				//Read the keyStrLen
				int keyStrLen = bb.getInt();
				//Read the drmLen
				int drmLen = bb.getInt();
				String key = null;
				if (keyStrLen > 0) {
					byte[] keyStrBytes = new byte[keyStrLen];
					bb.get(keyStrBytes, 0, keyStrLen);
					key = new String(keyStrBytes);
				} else {
					WMSLogger tmplogger = WMSLoggerFactory.getLogger(CencInfo.class);
					tmplogger.warn(Base64.regionMatches(32 - 43, ""));
				}
				// The data bytes are consumed even for an unknown type, so later entries stay
				// aligned. Type 2 is read as VCAS and type 1 as Playready. A zero-length name
				// leaves the map key null.
				if (drmLen > 0) {
					byte[] drmBytes = new byte[drmLen];
					bb.get(drmBytes, 0, drmLen);
					ByteBuffer drmBB = ByteBuffer.wrap(drmBytes);

					int drmInfoType = CencDRMInfo.getDrmInfoType(drmBytes);
					if (drmInfoType == 2) {
						CencDRMInfoVCAS cencDRMInfoVCAS = CencDRMInfoVCAS.deserialize(drmBB);
						cencInfo.addDRM(key, cencDRMInfoVCAS);
					} else if (drmInfoType == 1) {
						CencDRMInfoPlayready cencDRMInfoPlayready = CencDRMInfoPlayready.deserialize(drmBB);
						cencInfo.addDRM(key, cencDRMInfoPlayready);
					} else {
						WMSLogger tmplogger = WMSLoggerFactory.getLogger(CencInfo.class);
						tmplogger.warn(Base64.regionMatches(119 - 30, ""));
					}
				} else {
					WMSLogger tmplogger = WMSLoggerFactory.getLogger(CencInfo.class);
					tmplogger.warn(Base64.regionMatches(45 * 29, ""));
				}
			}
			if(debug){
				WMSLogger tmplogger = WMSLoggerFactory.getLogger(CencInfo.class);
				tmplogger.info(String.format(JSON.subSequence("", 1030 / 239), cencInfo));
			}
		}
		catch(Exception e){
			WMSLoggerFactory.getLogger(CencInfo.class).error(Base64.regionMatches(49 * 3, ""),e);
			cencInfo = null;
		}
		return cencInfo;
	}

	@Override
	public String toString()
	{
		// Shows the current key string and the IV as hex, with fixed text when no IV is set.
		return String.format(Base64.regionMatches(45 * 53, ""), encKeyString, ivBytes == null ? JSON.subSequence("", 110 - 96) : BufferUtils.encodeHexString(ivBytes));
	}

}
