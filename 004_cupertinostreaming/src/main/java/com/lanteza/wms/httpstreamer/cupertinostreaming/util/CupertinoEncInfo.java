/*
 * Holds the encryption settings for one HTTP stream: a method code, the key as text and as raw
 * bytes, a key URL, key format fields, an IV and optional PlayReady key info. Static helpers
 * decide how a method code is reported in a playlist. An instance can be validated, deep-copied
 * with clone, compared by value, and packed into a length-prefixed byte layout by getSerializeSize
 * followed by serialize. Asking for a random IV, in the full constructor or through
 * setEncIVRandom, fills a fresh 16-byte IV at once. CupertinoEncryptorFactory reads getEncMethod
 * to choose which encryptor to build.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.httpstreamer.util.IEncryptionInfoPlayReady;

import java.security.SecureRandom;
import java.util.Arrays;

public class CupertinoEncInfo implements IDvrEncryptionInfo, IEncryptionInfoPlayReady
{
	
	public static final String KEYPARAMPREFIX = "";
	public static final String KEYPARAMPREFIX_PLAYREADY = "";
	
	/**
	 * serialize writes each method code into a two-byte field, and 100 and 101 both fit.
	 */
	public static final int METHOD_NONE = 0;
	public static final int METHOD_AES_128 = 1;
	public static final int METHOD_SAMPLE_AES = 2;
	public static final int METHOD_ENVELOPE_PLAYREADY = 100;
	public static final int METHOD_CHUNK_PLAYREADY = 101;

	public static final int ENCKEYBITLENGTH = 128; 
	/**
	 * Also used by generateIV as the IV length, so generated IVs are 16 bytes, the same as a
	 * 128-bit key.
	 */
	public static final int ENCKEYBYTELENGTH = 16;
	public static final String HASH_ALGO = "";
	public static final String ENCRYPT_ALGO = "";
	public static final String APPLE_KEYFORMAT_IDENTITY = "";
	
	/**
	 * Only AES-128, SAMPLE-AES and chunk PlayReady return true; NONE and envelope PlayReady (100)
	 * do not appear in the playlist.
	 */
	public static boolean isMethodReportedInPlaylist(int method)
	{
		return(method == METHOD_AES_128 || method == METHOD_SAMPLE_AES || method == METHOD_CHUNK_PLAYREADY);
	}

	/**
	 * A subset of the playlist methods; chunk PlayReady (101) is reported through the PlayReady
	 * header test instead.
	 */
	public static boolean isMethodReportedWithKeyHeader(int method)
	{
		return(method == METHOD_AES_128 || method == METHOD_SAMPLE_AES);
	}

	public static boolean isMethodReportedWithPlayReadyHeader(int method)
	{
		return(method == METHOD_CHUNK_PLAYREADY);
	}

	/**
	 * Any code not handled by the switch, such as 7, keeps the label assigned before the switch.
	 */
	public static String encMethodToString(int method)
	{
		String res = JSON.subSequence("", 969);
		switch (method)
		{
		case METHOD_NONE:
			res = JSON.subSequence("", -54 - -47);
			break;
		case METHOD_AES_128:
			res = JSON.subSequence("", 265);
			break;
		case METHOD_SAMPLE_AES:
			res = Base64.regionMatches(10 - -57, "");
			break;
		case METHOD_ENVELOPE_PLAYREADY:
			res = Base64.regionMatches(1066 / 225, "");
			break;
		case METHOD_CHUNK_PLAYREADY:
			res = JSON.subSequence("", 145);
			break;
		}
		return res;
	}
	
	private int encMethod = METHOD_NONE;
	/**
	 * setEncKeyBytes rewrites this as the hex of the bytes, but the constructors and setEncKey
	 * store it as given, so the text and the bytes can disagree.
	 */
	private String encKey;
	private String encUrl;
	private byte encKeyBytes[];
	/**
	 * Compared, hashed, cloned and printed, but neither counted by getSerializeSize nor written by
	 * serialize.
	 */
	private byte encRepeaterBytes[];
	private byte encIVBytes[];
	private String encKeyFormat = null;
	private String encKeyFormatVersion = null;
	private boolean encIVRandom = false;
	
	private PlayReadyKeyInfo playReadyKeyInfo = null;
	
	/**
	 * Takes part in equals, hashCode and clone, but is not written by serialize.
	 */
	private boolean internal = false;
	
	/**
	 * Left out of equals and hashCode, so two objects with different properties can still be
	 * equal.
	 */
	private WMSProperties properties = null;
	
	/**
	 * Creates the map on the first call so callers always get an instance; clone copies entries
	 * only if the map already exists.
	 */
	public WMSProperties getProperties()
	{
		if (properties == null)
			properties = new WMSProperties();
			
		return properties;
	}

	
	public CupertinoEncInfo()
	{
		this.encMethod = METHOD_NONE;
		this.encKey = null;
		this.encUrl = null;
		this.encKeyBytes = null;
	}

	/**
	 * Shorthand for AES-128: the format fields stay null and no IV is created.
	 */
	public CupertinoEncInfo(String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encMethod = METHOD_AES_128;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
	}

	public CupertinoEncInfo(int encMethod, String encKey, byte[] encKeyBytes, String encUrl, String encKeyFormat, String encKeyFormatVersion, boolean encIVRandom)
	{
		this.encMethod = encMethod;
		this.encKey = encKey;
		this.encUrl = encUrl;
		this.encKeyBytes = encKeyBytes;
		this.encKeyFormat = encKeyFormat;
		this.encKeyFormatVersion = encKeyFormatVersion;
		this.encIVRandom = encIVRandom;
		
        // The IV is generated last, after every field has been assigned.
        if (this.encIVRandom)
            generateIV();
	}

    /**
     * Replaces any existing IV with 16 new bytes from SecureRandom.
     */
    private final void generateIV() 
    {
        SecureRandom rand = new SecureRandom();
        encIVBytes = new byte[CupertinoEncInfo.ENCKEYBYTELENGTH];
        rand.nextBytes(encIVBytes);
    }
    
	/**
	 * Null-safe comparison: two nulls are equal, a single null is unequal, and otherwise
	 * a.equals(b) decides.
	 */
	public static boolean equals(Object a, Object b)
	{
		if (a == null && b == null)
			return true;
		if (a == null || b == null)
			return false;
		return a.equals(b);
	}
	
	/**
	 * Compares every field except properties; byte arrays are compared by content, and PlayReady
	 * info through its static null-safe equals.
	 */
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof CupertinoEncInfo))
			return false;
		
		CupertinoEncInfo encInfo = (CupertinoEncInfo)obj;
		return(
			encMethod == encInfo.encMethod &&
			internal == encInfo.internal &&
			StringUtils.equals(encKey, encInfo.encKey) &&
			StringUtils.equals(encUrl, encInfo.encUrl) &&
			StringUtils.equals(encKeyFormat, encInfo.encKeyFormat) &&
			StringUtils.equals(encKeyFormatVersion, encInfo.encKeyFormatVersion) &&
			encIVRandom == encInfo.encIVRandom &&
			Arrays.equals(encKeyBytes, encInfo.encKeyBytes) &&
			Arrays.equals(encRepeaterBytes, encInfo.encRepeaterBytes) &&
			Arrays.equals(encIVBytes, encInfo.encIVBytes) &&
			PlayReadyKeyInfo.equals(playReadyKeyInfo, encInfo.playReadyKeyInfo)
		);
	}

	/**
	 * Hashes the same fields as equals, in the same order, starting at 0 with multiplier 31, so
	 * objects that are equal get equal hashes.
	 */
	public int hashCode()
	{
		int prime = 31;
		int result = 0;
		result = prime * result + encMethod;
		result = prime * result + (internal ? 1 : 0);
		result = prime * result + ((encKey == null) ? 0 : encKey.hashCode());
		result = prime * result + ((encUrl == null) ? 0 : encUrl.hashCode());
		result = prime * result
				+ ((encKeyFormat == null) ? 0 : encKeyFormat.hashCode());
		result = prime * result
				+ ((encKeyFormatVersion == null) ? 0 : encKeyFormatVersion.hashCode());
		result = prime * result + (encIVRandom ? 1 : 0);
		result = prime * result
				+ Arrays.hashCode(encKeyBytes);
		result = prime * result
				+ Arrays.hashCode(encRepeaterBytes);
		result = prime * result
				+ Arrays.hashCode(encIVBytes);
		result = prime * result + ((playReadyKeyInfo == null) ? 0 : playReadyKeyInfo.hashCode());
		return result;
	}

	/**
	 * Strings and flags are shared with the original, while each byte array is copied into a new
	 * array, so changing the copy's bytes leaves the original untouched.
	 */
	public CupertinoEncInfo clone()
	{
		CupertinoEncInfo encInfo = new CupertinoEncInfo();
		encInfo.encMethod = this.encMethod;
		encInfo.encKeyFormat = this.encKeyFormat;
		encInfo.encKeyFormatVersion = this.encKeyFormatVersion;
		encInfo.encIVRandom = this.encIVRandom;
		encInfo.encKey = this.encKey;
		encInfo.encUrl = this.encUrl;
		encInfo.internal = this.internal;
		
		try
		{
			// If cloning the PlayReady info throws, the exception is swallowed and the copy's
			// PlayReady info stays null.
			encInfo.playReadyKeyInfo = this.playReadyKeyInfo != null?(PlayReadyKeyInfo)this.playReadyKeyInfo.clone():null;
		}
		catch(Exception e)
		{}
		
		if (this.encKeyBytes != null)
		{
			encInfo.encKeyBytes = new byte[this.encKeyBytes.length];
			System.arraycopy(this.encKeyBytes, 0, encInfo.encKeyBytes, 0, encInfo.encKeyBytes.length);
		}
		if (this.encRepeaterBytes != null)
		{
			encInfo.encRepeaterBytes = new byte[this.encRepeaterBytes.length];
			System.arraycopy(this.encRepeaterBytes, 0, encInfo.encRepeaterBytes, 0, encInfo.encRepeaterBytes.length);
		}
		if (this.encIVBytes != null)
		{
			encInfo.encIVBytes = new byte[this.encIVBytes.length];
			System.arraycopy(this.encIVBytes, 0, encInfo.encIVBytes, 0, encInfo.encIVBytes.length);
		}
		
		// The copy gets its own map holding the same entries, not a shared reference.
		if (properties != null)
		{
			encInfo.properties = new WMSProperties();
			encInfo.properties.putAll(properties);
		}
		
		return encInfo;
	}
	
	/**
	 * The PlayReady methods depend only on whether the key info is complete. Every other code,
	 * NONE included, needs both key bytes and a URL, so NONE with both set returns true.
	 */
	public boolean isValid()
	{
		if (encMethod == METHOD_ENVELOPE_PLAYREADY || encMethod == METHOD_CHUNK_PLAYREADY)
		{
			if (playReadyKeyInfo != null)
				return playReadyKeyInfo.isComplete();
			return false;
		}

		return (encKeyBytes != null) && (encUrl != null);
	}

	/**
	 * Applies the same key-bytes-plus-URL rule as isValid; a method that is already set is left
	 * unchanged.
	 */
	public void setEncMethodIfNotSet() 
	{
		if (encMethod == METHOD_NONE && (encKeyBytes != null) && (encUrl != null))
			encMethod = METHOD_AES_128;
	}

	public String getEncKey() {
		return encKey;
	}

	public void setEncKey(String encKey) {
		this.encKey = encKey;
	}

	public String getEncUrl() {
		return encUrl;
	}

	public void setEncUrl(String encUrl) {
		this.encUrl = encUrl;
	}

	public byte[] getEncKeyBytes()
	{
		byte encKeyBytes_[] = encKeyBytes;
		
		// Falls back to the PlayReady content key only for the chunk method and only when no key
		// bytes of its own are set; the envelope method gets no fallback.
		if (encKeyBytes_ == null && (encMethod == METHOD_CHUNK_PLAYREADY) && playReadyKeyInfo != null)
			encKeyBytes_ = playReadyKeyInfo.getContentKey();
		
		return encKeyBytes_;
	}

	public void setEncKeyBytes(byte[] encKeyBytes) 
	{
		this.encKeyBytes = encKeyBytes;
		// Keeps encKey in step as hex text; passing null clears both fields.
		if (this.encKeyBytes != null)
			this.encKey = BufferUtils.encodeHexString(this.encKeyBytes);
		else
			this.encKey = null;
	}

	public byte[] getEncRepeaterBytes() {
		return encRepeaterBytes;
	}

	public void setEncRepeaterBytes(byte[] encRepeaterBytes) {
		this.encRepeaterBytes = encRepeaterBytes;
	}

	public boolean isInternal() {
		return internal;
	}

	public void setInternal(boolean encOutput) {
		this.internal = encOutput;
	}

	public int getEncMethod() {
		return encMethod;
	}

	public void setEncMethod(int encMethod) {
		this.encMethod = encMethod;
	}
	
	public String getEncKeyFormat() {
		return encKeyFormat;
	}

	public void setEncKeyFormat(String encKeyFormat) {
		this.encKeyFormat = encKeyFormat;
	}

	public String getEncKeyFormatVersion() {
		return encKeyFormatVersion;
	}

	public void setEncKeyFormatVersion(String encKeyFormatVersion) {
		this.encKeyFormatVersion = encKeyFormatVersion;
	}
	
	public byte[] getEncIVBytes() 
	{
		return encIVBytes;
	}

	public void setEncIVBytes(byte[] encIVBytes) 
	{
		this.encIVBytes = encIVBytes;
	}

	public PlayReadyKeyInfo getPlayReadyKeyInfo() {
		return playReadyKeyInfo;
	}

	public void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo) {
		this.playReadyKeyInfo = playReadyKeyInfo;
	}

	/**
	 * Returns 1 for every instance, whatever encMethod holds.
	 */
	public int getEncryptionType() {
		return 1;
	}

	/**
	 * Sums the variable parts and adds 20 fixed bytes: a 2-byte header plus nine two-byte fields.
	 * For example, a 3-character key text and a 10-character URL with nothing else set give 3 + 10
	 * + 20 = 33.
	 */
	public int getSerializeSize()
	{
		int size = encKey==null?0:encKey.length();
		size += ArrayUtils.length(encKeyBytes);
		size += encUrl==null?0:encUrl.length();
		size += encKeyFormat==null?0:encKeyFormat.length();
		size += encKeyFormatVersion==null?0:encKeyFormatVersion.length();
		size += ArrayUtils.length(encIVBytes);
		// Covers the header bytes 0x2 and 0x1 plus the length or value fields for the IV flag, key
		// text, URL, key bytes, method, key format, format version, IV and PlayReady block.
		size += 20;

		// The total is right only if the key info's getSerializeSize matches the length its
		// serialize returns.
		if (playReadyKeyInfo != null)
			size += playReadyKeyInfo.getSerializeSize();
		
		return size;
	}
	
	public byte[] serialize()
	{
		byte[] data = new byte[getSerializeSize()];
		serialize(data, 0);
		return data;
	}

	/**
	 * The caller must supply at least getSerializeSize bytes from offset. Returns the offset just
	 * past the last byte written.
	 */
	public int serialize(byte[] data, int offset)
	{
		data[offset++] = 0x2;
		data[offset++] = 0x1;

		// The random-IV flag takes a full two-byte field holding 1 or 0.
		BufferUtils.intToByteArray(encIVRandom ? 1 : 0, data, offset, 2);
		offset += 2;

		// Each string is written as a two-byte length followed by its bytes; for null only the
		// length field is written.
		int keylen = StringUtils.length(encKey);
		BufferUtils.intToByteArray(keylen, data, offset, 2);
		offset += 2;
		if (encKey != null)
		{
			System.arraycopy(encKey.getBytes(), 0, data, offset, keylen);
			offset += keylen;
		}
		int urllen = StringUtils.length(encUrl);
		BufferUtils.intToByteArray(urllen, data, offset, 2);
		offset += 2;
		if (encUrl != null)
		{
			System.arraycopy(encUrl.getBytes(), 0, data, offset, urllen);
			offset += urllen;
		}
		int keylenbytes = ArrayUtils.length(encKeyBytes);
		BufferUtils.intToByteArray(keylenbytes, data, offset, 2);
		offset += 2;
		if (encKeyBytes != null)
		{
			System.arraycopy(encKeyBytes, 0, data, offset, keylenbytes);
			offset += keylenbytes;
		}
		
		BufferUtils.intToByteArray(encMethod, data, offset, 2);
		offset += 2;

		int keyformatlen = StringUtils.length(encKeyFormat);
		BufferUtils.intToByteArray(keyformatlen, data, offset, 2);
		offset += 2;
		if (encKeyFormat != null)
		{
			System.arraycopy(encKeyFormat.getBytes(), 0, data, offset, keyformatlen);
			offset += keyformatlen;
		}
		
		int keyformatversionlen = StringUtils.length(encKeyFormatVersion);
		BufferUtils.intToByteArray(keyformatversionlen, data, offset, 2);
		offset += 2;
		if (encKeyFormatVersion != null)
		{
			System.arraycopy(encKeyFormatVersion.getBytes(), 0, data, offset, keyformatversionlen);
			offset += keyformatversionlen;
		}
		
		int ivlenbytes = ArrayUtils.length(encIVBytes);
		BufferUtils.intToByteArray(ivlenbytes, data, offset, 2);
		offset += 2;
		if (encIVBytes != null)
		{
			System.arraycopy(encIVBytes, 0, data, offset, ivlenbytes);
			offset += ivlenbytes;
		}
		
		// The PlayReady info is serialized into its own buffer first so that its length can
		// precede it.
		int playReadyLen = 0;
		byte playReadyBuf[] = null;
		if (playReadyKeyInfo != null)
		{
			playReadyBuf = playReadyKeyInfo.serialize();
			playReadyLen = playReadyBuf.length;
		}
		
		BufferUtils.intToByteArray(playReadyLen, data, offset, 2);
		offset += 2;
		if (playReadyBuf != null)
		{
			System.arraycopy(playReadyBuf, 0, data, offset, playReadyLen);
			offset += playReadyLen;
		}
		
		return offset;
	}

	public boolean isEncIVRandom() {
		return encIVRandom;
	}
	
	/**
	 * Setting true regenerates the IV on every call, replacing the previous one; setting false
	 * leaves the existing IV in place.
	 */
	public void setEncIVRandom(boolean encIVRandom) 
	{
		this.encIVRandom = encIVRandom;
        if (this.encIVRandom)
        	generateIV();
	}

	/**
	 * Returns null when there is no PlayReady info or it has no protection header; otherwise
	 * returns the header encoded as Base64 with option 8.
	 */
	public String getEncPlayReadyHeader()
	{
		if (playReadyKeyInfo != null)
		{
			byte[] playReadyHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();
			if (playReadyHeaderBytes != null)
				return Base64.encodeBytes(playReadyHeaderBytes, 8);
		}
		
		return null;
	}

	/**
	 * Null fields are replaced by fixed labels and byte arrays are printed as hex.
	 */
	public String toString()
	{
		return String.format(
				Base64.regionMatches(55 - -7, ""),
				encMethod, encMethodToString(encMethod), encKey == null ? JSON.subSequence("", 875 / 145) : encKey,
				encKeyBytes == null ? Base64.regionMatches(732 / 186, "") : BufferUtils.encodeHexString(encKeyBytes),
				encUrl == null ? Base64.regionMatches(1184 / 252, "") : encUrl,
				encRepeaterBytes == null ? JSON.subSequence("", -22 - 13) : BufferUtils.encodeHexString(encRepeaterBytes),
				encKeyFormat == null ? Base64.regionMatches(9 - 16, "") : encKeyFormat,
				encKeyFormatVersion == null ? JSON.subSequence("", 657 / 189) : encKeyFormatVersion,
				encIVRandom, encIVBytes == null ? JSON.subSequence("", 27 * 43) : BufferUtils.encodeHexString(encIVBytes),
				playReadyKeyInfo == null ? JSON.subSequence("", 74 - 39) : playReadyKeyInfo);
	}
}
