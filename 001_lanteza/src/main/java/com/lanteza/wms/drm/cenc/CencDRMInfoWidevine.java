/*
 * Models a content-protection entry that holds a system id and a URL, and registers such entries
 * in a CencInfo from a parameter map. ingestKeyParams extends drmId with a suffix, reads the
 * system id and URL under further suffixes, and splits the URL value into tokens. Each token goes
 * through addWidevineDrmIfAbsent, which scans the CencInfo DRM keys before delegating to
 * addWidevineDrm. serialize writes id 3 and version 1, then two length-prefixed strings;
 * deserialize accepts only that header. The key-generation overrides return null or do nothing.
 */
package com.lanteza.wms.drm.cenc;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Map;

public class CencDRMInfoWidevine extends CencDRMInfo
{
	
	public CencDRMInfoWidevine()
	{
		// The default systemId is taken from a library string and is overwritten only by a
		// non-null sysId or by deserialize.
		systemId = Base64.regionMatches(-65+26, "");
	}

	@Override
	public String getMPEGDashCPString(String tagPrefix, boolean useKID)
	{
		// The result is tagPrefix, fixed fragments, systemId and a newline; useKID is ignored.
		return tagPrefix + Base64.regionMatches(51*13, "") + JSON.subSequence("", 889/172) + systemId + JSON.subSequence("", 1226/234) + "\n";
	}
	
	@Override
	public byte[] getProtectionBytes(boolean useKID)
	{
		byte[] urlBytes = url.getBytes();
		// The 4-byte length prefix precedes the URL bytes; a 25-byte URL yields 29 bytes.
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

	private static boolean addWidevineDrm(CencInfo cencInfo, String uri, String sysId)
	{
		boolean res = true;
		CencDRMInfoWidevine mpegDASHContentProtection = new CencDRMInfoWidevine();
		if(sysId != null)
			mpegDASHContentProtection.setSystemId(sysId);
		mpegDASHContentProtection.setURL(uri);
		// Stores the entry under prefix + sysId + uri; the same string must be rebuilt in
		// addWidevineDrmIfAbsent for duplicates to be detected.
		cencInfo.addDRM(Base64.regionMatches(13+14,"")+sysId+""+uri, mpegDASHContentProtection);
		WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(Base64.regionMatches(-27+34, "") + cencInfo.getKID());
		// Always true once the entry is handed to addDRM.
		return res;
	}
	
	private static boolean addWidevineDrmIfAbsent(CencInfo cencInfo, String uri, String sysId)
	{
		boolean res = false;
		boolean needToAdd = true;
		
		// See if this DRM exists
		for(String key : cencInfo.getDRMs().keySet())
		{
			// Compares against the untrimmed uri, while addWidevineDrm stores the trimmed one.
			if(key.equals(JSON.subSequence("", 47-16)+sysId+""+uri))
			{
				// DRM exists
				res = true;
				needToAdd = false;
				break;
			}
		}
		
		// Doesn't exist - Add DRM
		if(needToAdd == true)
			res = addWidevineDrm(cencInfo, uri.trim(), sysId);
		
		// True when a matching key already exists or when addWidevineDrm was called.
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
		
		// All three lookups depend on this suffixed id; a missing or null value at any step leaves
		// added false.
		drmId += Base64.regionMatches(-17+14, "");
		if(cencParams.get(drmId) != null)
		{
			String sysId = cencParams.get(drmId+JSON.subSequence("", 2+49));
			if(sysId != null)
			{
				String url = cencParams.get(drmId+Base64.regionMatches(16+6, ""));
				if(url != null)
				{
					String[] tokens = null;

					// When split yields more than one token, each is trimmed and added, and the
					// results are ORed; otherwise the raw value is passed on.
					tokens = url.split(Base64.regionMatches(960/244, ""));
					if(tokens.length > 1)
					{
						for(String token : tokens)
						{
							boolean status = addWidevineDrmIfAbsent(cencInfo, token.trim(), sysId);
							added |= status;
						}
					}
					else
					{
						added = addWidevineDrmIfAbsent(cencInfo, url, sysId);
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
		// Mirrors serialize: 2 header bytes plus 2 length bytes and the text for each string; with
		// both fields null it is 6.
		int dataSize = 2;					// version + id
		dataSize += 2 + StringUtils.length(systemId);	// systemId
		dataSize += 2 + StringUtils.length(url);	// url
		return dataSize;
	}
	
	@Override
	public byte[] serialize()
	{
		// An incomplete entry leaves this array all zeros, because serialize returns before
		// writing.
		byte[] data = new byte[getSerializeSize()];
		serialize(data, 0);
		return data;
	}
	
	@Override
	public int serialize(byte[] data, int offset) 
	{
		int urlSize = 0;
		byte[] b = null;
		
		if(!isComplete())
			return offset;
		
		// Id 3 distinguishes this format from the VCAS entry's id 2 on deserialize.
		data[offset++] = 3; // id
		data[offset++] = 1; // version
		
		// system Id
		urlSize = StringUtils.length(systemId);
		// The length field is 2 bytes; a null systemId gives 0 and no payload bytes.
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
	
	public static CencDRMInfoWidevine deserialize(byte[] data) 
	{
		ByteBuffer bb = ByteBuffer.wrap(data);
		return deserialize(bb);
	}

	public static CencDRMInfoWidevine deserialize(ByteBuffer bb) 
	{
		try {
			int length = 0;
			
			boolean detailedLog = false;
			
			byte id = bb.get();
			byte version = bb.get();

			// Rejects anything but id 3 / version 1, returning null without consuming the string
			// fields.
			if(version != 1 || id != 3)		// only deserialize this format
				return null;

			if(detailedLog)
				WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(JSON.subSequence("", 59*23), (int)version, (int)id));

			// system Id
			length = bb.getShort();
			String sysId = null;
			// Non-positive lengths from the signed getShort leave the field null and log a warning
			// instead of failing.
			if(length > 0)
			{
				byte[] b = new byte[length];
				bb.get(b, 0, length);
				sysId =  new String(b);
			}
			else
			{
				WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).warn(String.format(Base64.regionMatches(-4+11,""), length));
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
				WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).warn(String.format(Base64.regionMatches(-27+48,""), length));
			}
			// set the data
			CencDRMInfoWidevine cpi = new CencDRMInfoWidevine();
			
			cpi.setSystemId(sysId);
			cpi.setURL(url);
			
			if(detailedLog)
				WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).info(String.format(JSON.subSequence("", -2-47), cpi));
			
			return cpi;
		}
		catch (Exception e) 
		{
			// Buffer underflow from a truncated record ends up here and yields null.
			WMSLoggerFactory.getLogger(CencDRMInfoWidevine.class).error(Base64.regionMatches(67+102, ""), e);
		}
		return null;
	}
	
	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		// Builds a readable form from fixed fragments plus systemId and url.
		s.append(Base64.regionMatches(-30+61, ""));
		s.append(Base64.regionMatches(54+10, "")+systemId+JSON.subSequence("", 127+50));
		s.append(Base64.regionMatches(424/73, "")+url+"");
		s.append("");
		
		return s.toString();
	}
}
