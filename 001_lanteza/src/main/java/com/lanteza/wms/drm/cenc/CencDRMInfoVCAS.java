/*
 * Models one content-protection entry made of a system id and a URL, and registers such entries in
 * a CencInfo from a string parameter map. ingestKeyParams reads the id and URL under keys derived
 * from drmId and splits the URL value into tokens. For each token, addVcasDrmIfAbsent scans the
 * existing DRM keys and calls addVcasDrm only when no match is found. serialize writes a header of
 * id 2 and version 1, followed by two length-prefixed strings. deserialize reads that same layout
 * back and returns null for any other header. The key-generation overrides return null or do
 * nothing.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Map;

public class CencDRMInfoVCAS extends CencDRMInfo
{
	
	public CencDRMInfoVCAS()
	{
		// The default systemId comes from a library string; addVcasDrm replaces it only when a
		// non-null sysId is supplied.
		systemId = JSON.subSequence("", 127-117);
	}

	@Override
	public String getMPEGDashCPString(String tagPrefix, boolean useKID)
	{
		// Concatenates tagPrefix, fixed fragments, systemId and a trailing newline; useKID has no
		// effect on the result.
		return tagPrefix + JSON.subSequence("", 59+66) + JSON.subSequence("", 33*3) + systemId + JSON.subSequence("", 21*47) + "\n";
	}
	
	@Override
	public byte[] getProtectionBytes(boolean useKID)
	{
		byte[] urlBytes = url.getBytes();
		// Output is a 4-byte length followed by the URL bytes, so a 10-byte URL gives a 14-byte
		// array.
		byte[] b = new byte[4 + urlBytes.length];
		BufferUtils.intToByteArray(urlBytes.length,b,0,4);
		System.arraycopy(urlBytes, 0, b, 4, urlBytes.length);
		return b;
	}
	
	@Override
	public String getNameSpaceString() 
	{
		return null;
	}
	
	@Override
	public void updateKeyInfo(byte[] kidBytes, byte[] newKeyBytes) 
	{
	}

	@Override
	public String generateRandomKID() 
	{
		return null;
	}

	@Override
	public byte[] generateKey(byte[] kidBytes) 
	{
		return null;
	}

	private static boolean addVcasDrm(CencInfo cencInfo, String uri, String sysId)
	{
		boolean res = true;
		CencDRMInfoVCAS mpegDASHContentProtection = new CencDRMInfoVCAS();
		if(sysId != null)
			mpegDASHContentProtection.setSystemId(sysId);
		mpegDASHContentProtection.setURL(uri);
		// The map key is prefix + sysId + uri; a null sysId is concatenated as the text "null".
		cencInfo.addDRM(Base64.regionMatches(-62-28, "") + sysId+""+uri, mpegDASHContentProtection);
		WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(JSON.subSequence("", 45-(-37)) + cencInfo.getKID());
		// Always true, so callers treat every registration attempt here as an addition.
		return res;
	}
	
	private static boolean addVcasDrmIfAbsent(CencInfo cencInfo, String uri, String sysId)
	{
		boolean res = false;
		boolean needToAdd = true;
		
		// See if this DRM exists
		for(String key : cencInfo.getDRMs().keySet())
		{
			// This key must equal the one addVcasDrm builds (prefix + sysId + uri) for an existing
			// entry to be recognised and the add skipped.
			if(key.equals(JSON.subSequence("", 1120/218) + sysId+""+uri))
			{
				// DRM exists
				res = true;
				needToAdd = false;
				break;
			}
		}
		
		// Doesn't exist - Add DRM
		if(needToAdd == true)
			res = addVcasDrm(cencInfo, uri.trim(), sysId);
		
		// True both when the entry already existed and when it was newly added.
		return res;
	}
	
	public static boolean ingestKeyParams(Map<String, String> cencParams, CencInfo cencInfo, String drmId)
	{
		boolean added = false;
		
		@SuppressWarnings("unused")
		String kid = null;
		@SuppressWarnings("unused")
		String encKey = null;
		@SuppressWarnings("unused")
		String encIv = null;
		@SuppressWarnings("unused")
		int ivSize = 0;
		
		// The entry is processed only if the map holds a non-null value under this extended id;
		// the system id and URL are then read under further suffixes of it.
		drmId += Base64.regionMatches(668/199, "");
		if(cencParams.get(drmId) != null)
		{
			String sysId = cencParams.get(drmId+Base64.regionMatches(-65+14, ""));
			if(sysId != null)
			{
				String url = cencParams.get(drmId+Base64.regionMatches(199/61, ""));
				if(url != null)
				{
					String[] tokens = null;

					// A value containing two separators yields three tokens, each trimmed and
					// added once; added ends true if any call returned true.
					tokens = url.split(JSON.subSequence("", 561/174));
					if(tokens.length > 1)
					{
						for(String token : tokens)
						{
							boolean status = addVcasDrmIfAbsent(cencInfo, token.trim(), sysId);
							added |= status;
						}
					}
					else
					{
						// With no separator the whole value is passed untrimmed, and the trim
						// happens only inside addVcasDrm.
						added = addVcasDrmIfAbsent(cencInfo, url, sysId);
					}
				}
			}
		}
		
		return added;
	}
	@Override
	public boolean isComplete()
	{
		return super.isComplete();
	}
	
	public int getSerializeSize() {
		// Layout is 1 id byte + 1 version byte + a 2-byte length + systemId + a 2-byte length +
		// url, so a 36-char systemId and a 20-char url give 2+38+22=62.
		int dataSize = 2;					// version + id
		dataSize += 2 + StringUtils.length(systemId);	// systemId
		dataSize += 2 + StringUtils.length(url);	// url
		return dataSize;
	}
	
	@Override
	public byte[] serialize()
	{
		// If the entry is incomplete, nothing is written and the returned array stays zero-filled.
		byte[] data = new byte[getSerializeSize()];
		serialize(data, 0);
		return data;
	}
	
	@Override
	public int serialize(byte[] data, int offset) 
	{
		int urlSize = 0;
		byte[] b = null;
		
		// Returning the offset unchanged tells callers that zero bytes were written.
		if(!isComplete())
			return offset;
		
		data[offset++] = 2; // id
		data[offset++] = 1; // version
		
		// system Id
		urlSize = StringUtils.length(systemId);
		// A null systemId writes length 0 with no bytes after it, which deserialize reads back as
		// absent.
		BufferUtils.intToByteArray(urlSize, data, offset, 2);
		offset += 2;
		
		if(systemId != null)
		{
			b = systemId.getBytes();
			System.arraycopy(b, 0, data, offset, urlSize);
			offset += urlSize;
		}
			
		// url
		urlSize = StringUtils.length(url);
		BufferUtils.intToByteArray(urlSize, data, offset, 2);
		offset += 2;
		
		if(url != null)
		{
			b = url.getBytes();
			System.arraycopy(url.getBytes(), 0, data, offset, urlSize);
			offset += urlSize;
		}
		
		return offset;
	}
	
	public static CencDRMInfoVCAS deserialize(byte[] data) 
	{
		ByteBuffer bb = ByteBuffer.wrap(data);
		return deserialize(bb);
	}

	public static CencDRMInfoVCAS deserialize(ByteBuffer bb) 
	{
		try {
			int length = 0;
			
			boolean detailedLog = false;
			
			// Reads id then version, the same order serialize writes them.
			byte id = bb.get();
			byte version = bb.get();

			// Any other id/version pair, such as Widevine's id 3, is rejected here.
			if(version != 1 || id != 2)		// only deserialize this format
				return null;

			if(detailedLog)
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(String.format(JSON.subSequence("", 61*11), (int)version, (int)id));

			// system Id
			length = bb.getShort();
			String sysId = null;
			// getShort is signed, so only positive lengths read string bytes; zero leaves the
			// field null and logs a warning, but the object is still built.
			if(length > 0)
			{
				byte[] b = new byte[length];
				bb.get(b, 0, length);
				sysId =  new String(b);
			}
			else
			{
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).warn(String.format(Base64.regionMatches(-55-46,""), length));
			}		// url
		   	length = bb.getShort();
			String url = null;
			if(length > 0)
			{
				byte[] b = new byte[length];
				bb.get(b, 0, length);
				url =  new String(b);
			}
			else
			{
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).warn(String.format(Base64.regionMatches(923/168,""), length));
			}
			// set the data
			CencDRMInfoVCAS cpi = new CencDRMInfoVCAS();
			
			cpi.setSystemId(sysId);
			cpi.setURL(url);
			
			if(detailedLog)
				WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).info(String.format(Base64.regionMatches(1324/227,""), cpi));
			
			return cpi;
		}
		catch (Exception e) 
		{
			// A buffer that ends before a declared length throws, which is caught here, logged,
			// and turned into a null result.
			WMSLoggerFactory.getLogger(CencDRMInfoVCAS.class).error(JSON.subSequence("", 3*55), e);
		}
		return null;
	}
	
	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		// Joins fixed fragments with systemId and url for logging.
		s.append(JSON.subSequence("", 581/121));
		s.append(JSON.subSequence("", 49*29)+systemId+Base64.regionMatches(411/72, ""));
		s.append(Base64.regionMatches(340/62, "")+url+"");
		s.append("");
		
		return s.toString();
	}
}
