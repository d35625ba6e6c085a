/*
 * Builds, serializes, parses and checks STUN messages: a 20-byte header holding the type, the
 * length, the magic cookie and a 12-byte transaction ID, followed by a list of type-length-value
 * attributes. Outgoing messages are made by constructing an instance, calling the addAttribute
 * helpers and then serialize, which recomputes the header length from the attributes on every
 * call. The integrity and fingerprint helpers serialize the message built so far and sign or
 * checksum that snapshot, so they cover only attributes added before them. Incoming datagrams go
 * through three static methods: isSTUNMessage screens the bytes, parseSTUNMessage rebuilds a
 * message object, and isSTUNMessageValid recomputes integrity and fingerprint values over the raw
 * bytes. The attribute list is shared state guarded by a single lock object.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class STUNMessage
{
    private static final Class<STUNMessage> logClass = STUNMessage.class;

	public static final int STUN_BINDING_REQUEST = 1;
	public static final int STUN_BINDING_INDICATION = 17;
	public static final int STUN_BINDING_RESPONSE = 257;
	public static final int STUN_BINDING_ERROR_RESPONSE = 273;

	public static final int STUN_ATTR_MAPPED_ADDRESS = 1;	
	public static final int STUN_ATTR_USERNAME = 6;
	public static final int STUN_ATTR_MESSAGE_INTEGRITY = 8;	
	public static final int STUN_ATTR_ERROR_CODE = 9;	
	public static final int STUN_ATTR_UNKNOWN_ATTRIBUTES = 10;	
	public static final int STUN_ATTR_REALM = 20;	
	public static final int STUN_ATTR_NONCE = 21;	
	public static final int STUN_ATTR_XOR_MAPPED_ADDRESS = 32;	
	public static final int STUN_ATTR_SOFTWARE = 32802;	
	public static final int STUN_ATTR_ALTERNATE_SERVER = 32803;	
	public static final int STUN_ATTR_FINGERPRINT = 32808;	
	public static final int STUN_ATTR_RETRANSMIT_COUNT = 65280;	
	public static final int STUN_ATTR_PRIORITY = 36;	
	public static final int STUN_ATTR_USE_CANDIDATE = 37;	
	public static final int STUN_ATTR_ICE_CONTROLLED = 32809;
	public static final int STUN_ATTR_ICE_CONTROLLING = 32810;
	
	public static final int HEADER_SIZE = 20;
	public static final int TRANSACTIONID_SIZE = 12;
	/**
	 * The STUN magic cookie; isSTUNMessage compares its four big-endian bytes against offsets 4 to
	 * 7 of a packet, and the XOR-mapped address encoding uses it as a mask.
	 */
	public static final int MAGIC_COOKIE = 554869826;
	public static final String HMAC_SHA1_ALGORITHM = "";
	public static final int STUN_FINGERPRINT_XOR_VALUE = 1398035790;

	public static final int ADDRESS_FAMILY_IPV4 = 1;
	public static final int ADDRESS_FAMILY_IPV6 = 2;

	/**
	 * Placed in the top byte of the PRIORITY attribute value by addAttributePriority.
	 */
	public static final int ICE_TYPE_PREFERENCE_PRFLX = 110;
	
    /**
     * Insertion order is wire order; every read and write of this list goes through lock, and
     * getAttributes hands out a copy instead of the list itself.
     */
    protected List<STUNMessageAttribute> attributes = new ArrayList<STUNMessageAttribute>();
    protected Object lock = new Object();
    
    protected int msgType = 0;
    protected byte[] transactionId = null;


    /**
     * One generator per instance, used only when no transaction ID is supplied.
     */
    protected SecureRandom rnd = new SecureRandom();
    
    /**
     * The type stays 0 here; only the transaction ID is filled in, with random bytes.
     */
    public STUNMessage()
    {
    	ensureTransactionId();
    }

    public STUNMessage(int msgType)
	{
    	this.msgType = msgType;
    	ensureTransactionId();
	}

	public STUNMessage(int msgType, byte[] transId)
	{
    	this.msgType = msgType;
    	
		if (transId != null)
		{
	    	// The supplied ID goes into a fresh 12-byte array, so a shorter input leaves zero
	    	// bytes at the end and a longer one is cut at 12 bytes.
	    	this.transactionId = new byte[TRANSACTIONID_SIZE];
	    	System.arraycopy(transId, 0, this.transactionId, 0, Math.min(this.transactionId.length, transId.length));
		}
		
		// Only has an effect when transId was null, in which case a random ID is generated.
		ensureTransactionId();
	}
	
    private final void ensureTransactionId()
    {
    	if (transactionId == null)
    	{
        	transactionId = new byte[TRANSACTIONID_SIZE];
        	rnd.nextBytes(transactionId);
    	}
    }
    
    /**
     * Returns a snapshot, so callers can iterate it while other threads add attributes.
     */
    public List<STUNMessageAttribute> getAttributes()
    {
    	List<STUNMessageAttribute> list = new ArrayList<STUNMessageAttribute>();
    	
    	synchronized(lock)
    	{
    		list.addAll(attributes);
    	}
    	
    	return list;
    }
    
    public int getLength()
    {
		/*
		0                   1                   2                   3
	    0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
	   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	   |0 0|     STUN Message Type     |         Message Length        |
	   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	   |                         Magic Cookie                          |
	   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	   |                                                               |
	   |                     Transaction ID (96 bits)                  |
	   |                                                               |
	   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		*/
    	int len = HEADER_SIZE;     
    	
    	// The sum depends on STUNMessageAttribute.getLength, which has to report each attribute's
    	// full size on the wire for serialize's buffer to be large enough.
    	synchronized(lock)
    	{
		    for (STUNMessageAttribute attr : attributes)
		    {
		    	len += attr.getLength();
		    }
    	}
    	
    	return len;
    }
    
    public byte[] serialize()
    {
    	byte[] buffer = null;
    	
    	try
		{
   	    	// Holding the lock keeps the list from changing between the size computed by getLength
   	    	// and the loop that writes the attributes; the nested lock taken in getLength succeeds
   	    	// because Java monitors are reentrant.
   	    	synchronized(lock)
   	    	{
   	    		buffer = new byte[getLength()];
		        int curidx = 0;
		        // Only the low 10 bits of the type are written; all the binding constants here
		        // fit, for example 273 stays 273.
		        BufferUtils.intToByteArray(msgType & 0x3ff, buffer, curidx, 2);
		        curidx += 2;
		        // The header length field counts only the bytes after the 20-byte header, for
		        // example 48 for a 68-byte buffer.
		        BufferUtils.intToByteArray(buffer.length - HEADER_SIZE, buffer, curidx, 2);
		        curidx += 2;
		        BufferUtils.intToByteArray(MAGIC_COOKIE, buffer, curidx, 4);
		        curidx += 4;
		        System.arraycopy(transactionId, 0, buffer, curidx, transactionId.length);
		        curidx += transactionId.length;
		        
		        for (STUNMessageAttribute attr : attributes)
		        {
		        	// Each attribute writes itself at curidx and returns the position where the
		        	// next one starts.
		        	curidx = attr.serialize(buffer, curidx);
		        }
   	    	}
		}
		catch (Exception e)
		{
     	    WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.subSequence("", 54 - -27), e);
		}
   	    	
        return buffer;
    }
    
    public void addAttribute(int type, byte[] data)
    {
    	STUNMessageAttribute attr = new STUNMessageAttribute(type, data);
    	synchronized(lock)
    	{
        	attributes.add(attr);
    	}
    }
    
    public void addAttribute(int type)
    {
    	STUNMessageAttribute attr = new STUNMessageAttribute(type);
    	synchronized(lock)
    	{
        	attributes.add(attr);
    	}
    }

    public void addAttributeMessageIntegrity(byte[] password)
    {
    	try
		{
    	    SecretKeySpec sks = new SecretKeySpec(password, Base64.regionMatches(667 / 151, ""));
    	    Mac mac = Mac.getInstance(Base64.regionMatches(-19 - -16, ""));
    	    mac.init(sks);
    	    // b is a throwaway copy; the length patched into it only affects what gets hashed,
    	    // because the next serialize call recomputes the length from the attribute list.
    	    byte[] b = serialize();
    	    // update message length to include message integrity
    	    int msglen = BufferUtils.byteArrayToInt(b, 2, 2);
    	    // The 24 bytes stand for the integrity attribute that is appended below, so the hashed
    	    // header already counts it even though the attribute bytes themselves are not hashed.
    	    msglen += 24;
    	    BufferUtils.intToByteArray(msglen, b, 2, 2);
    	    byte[] sha1 = mac.doFinal(b);
    	    // Attributes added after this call are not covered by the MAC.
    	    addAttribute(STUN_ATTR_MESSAGE_INTEGRITY, sha1);
		}
		catch (Exception e)
		{
     	    WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.regionMatches(351 / 73, ""), e);
		}
    }

    public void addAttributeFingerprint()
    {
    	try
		{
    		// The CRC covers every attribute added before this call, including any integrity
    		// attribute, so adding anything afterwards leaves it outside the checksum.
    		byte[] b = serialize();
    	    // update message length to include fingerprint
    	    int msglen = BufferUtils.byteArrayToInt(b, 2, 2);
    	    // The 8 bytes are the fingerprint attribute itself: a 4-byte type/length header and a
    	    // 4-byte CRC value.
    	    msglen += 8;
    	    BufferUtils.intToByteArray(msglen, b, 2, 2);
            CRC32 crc32 = new CRC32();
    	    crc32.update(b);
    	    long crcValue = crc32.getValue();
    	    // The fingerprint sent is the CRC-32 XORed with a fixed constant; isSTUNMessageValid
    	    // applies the same XOR when checking.
    	    long fpValue = crcValue ^ STUN_FINGERPRINT_XOR_VALUE;
    	    byte[] fpBytes = new byte[4];
    	    BufferUtils.longToByteArray(fpValue, fpBytes, 0, fpBytes.length);
    	    addAttribute(STUN_ATTR_FINGERPRINT, fpBytes);
		}
		catch (Exception e)
		{
     	    WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.regionMatches(655 / 94, ""), e);
		}
    }

    public void addAttributeUsername(String username)
    {
    	try
		{
    		// Encodes with the platform default charset; a null username throws here and is caught
    		// and logged, so nothing is added.
    		addAttribute(STUN_ATTR_USERNAME, username.getBytes());
		}
		catch (Exception e)
		{
    	    WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.regionMatches(-47 - -34, ""), e);
		}
    }

    public void addAttributeICEControlled(byte[] value)
    {
    	try
		{
    		addAttribute(STUN_ATTR_ICE_CONTROLLED, value);
		}
		catch (Exception e)
		{
    	    WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(JSON.subSequence("", 25 * 45), e);
		}
    }

    public void addAttributePriority(int priority)
    {
    	try
		{
    		// The top byte holds the type preference 110 and the low 24 bits hold the caller's
    		// priority, for example priority 0x12345678 becomes 0x6E345678.
    		addAttribute(STUN_ATTR_PRIORITY, BufferUtils.intToByteArray((ICE_TYPE_PREFERENCE_PRFLX << 24) | (priority & 0xffffff)));
		}
		catch (Exception e)
		{
    	    WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.regionMatches(39 * 3, ""), e);
		}
    }

    public void addAttributeMappedAddress(SocketAddress socketAddress, boolean xorMapped)
    {
    	try
		{
	    	// Any other SocketAddress type is ignored silently, and no attribute is added.
	    	if (socketAddress instanceof InetSocketAddress)
	    	{
	    		InetSocketAddress inetSocketAddress = (InetSocketAddress)socketAddress;
	    		byte[] addr = inetSocketAddress.getAddress().getAddress();
	    		int port = inetSocketAddress.getPort();

	    		if (addr != null)
	    		{
	    			// An address longer than 4 bytes is treated as IPv6 with 16 bytes, otherwise
	    			// as IPv4 with 4 bytes; the value is a 2-byte family, a 2-byte port and then
	    			// the address.
	    			int family = (addr.length > 4) ? ADDRESS_FAMILY_IPV6 : ADDRESS_FAMILY_IPV4;
	    			int addrlen = ((family == ADDRESS_FAMILY_IPV6) ? 16 : 4);
	    			
	    			byte[] data = new byte[4 + addrlen];
	    			
	    			int curidx = 0;

	    			if (xorMapped)
	    			{
	    				// The port is XORed with the top 16 bits of the cookie, 0x2112, so port
	    				// 5000 (0x1388) is sent as 12954 (0x329A).
	    				port = port ^ (MAGIC_COOKIE >> 16);
	    				byte[] xorBytes = BufferUtils.intToByteArray(MAGIC_COOKIE);
	    				
	    				switch (family)
	    				{
	    				case ADDRESS_FAMILY_IPV4:
	    					for(int index=0;index<Math.min(xorBytes.length, addr.length); index++)
	    						addr[index] = (byte) (addr[index] ^ xorBytes[index]);
	    					break;
	    				case ADDRESS_FAMILY_IPV6:
	    					int index = 0;
	    					for(  ;index < Math.min(xorBytes.length, addr.length); index++)	// first four
	    						addr[index] = (byte) (addr[index] ^ xorBytes[index]);
	    					// index carries on from the first loop at 4, so bytes 4 to 15 of an
	    					// IPv6 address are XORed with the 12 transaction ID bytes.
	    					for(int index2 = 0;index < addr.length && index2 < transactionId.length; index++, index2++)	// xor the rest with the Transaction Id
	    						addr[index] = (byte) (addr[index] ^ transactionId[index2]);
	    					break;
	    				}
	    			}
	    			
	    			BufferUtils.intToByteArray(family, data, curidx, 2);
	    			curidx += 2;
	    			BufferUtils.intToByteArray(port, data, curidx, 2);
	    			curidx += 2;
	    		    System.arraycopy(addr, 0, data, curidx, Math.min(addr.length, addrlen));
	    		    if (xorMapped)
	    		    	addAttribute(STUN_ATTR_XOR_MAPPED_ADDRESS, data);
	    		    else
	    		    	addAttribute(STUN_ATTR_MAPPED_ADDRESS, data);
	    		}
	    	}
		}
		catch (Exception e)
		{
    	    WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.regionMatches(53 * 21, ""), e);
		}
    }

    // STUN parsing
    
    public static boolean isSTUNMessage(byte[] data, int offset, int length)
    {
    	boolean result = false;
    	
		/*
		0                   1                   2                   3
	    0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
	   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	   |0 0|     STUN Message Type     |         Message Length        |
	   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	   |                         Magic Cookie                          |
	   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
	   |                                                               |
	   |                     Transaction ID (96 bits)                  |
	   |                                                               |
	   +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
		*/
    	if (length >= HEADER_SIZE)
    	{
    		// Bytes 4 to 7 must hold the magic cookie (0x21 0x12 0xA4 0x42); the top two bits of
    		// the type are not checked.
    		if ((data[offset + 4] & 0xff) == 33 
    			&& (data[offset + 5] & 0xff) == 18)
    		{
    			if ((data[offset + 6] & 0xff) == 164 
    				&& (data[offset + 7] & 0xff) == 66)
    			{
    				// The datagram has to be exactly as long as the header plus the declared
    				// length, so a 28-byte packet matches only when it declares 8, and trailing
    				// bytes cause a mismatch.
    				if (length == BufferUtils.byteArrayToInt(data, offset + 2, 2) + HEADER_SIZE)
    					result = true;
    			}
    		}
    	}
    	
    	return result;
    }
    
    public static STUNMessage parseSTUNMessage(byte[] data, int offset, int length)
    {
    	STUNMessage stunMessage = null;
    	
		if (length >= HEADER_SIZE)
		{
	    	// Only the header length is checked up front; the declared message length is not used,
	    	// and attributes are read until length runs out.
	    	int type = BufferUtils.byteArrayToInt(data, offset, 2) & 0x3ff;
	    	byte[] transId = new byte[TRANSACTIONID_SIZE];
	        System.arraycopy(data, offset + 8, transId, 0, transId.length);
			stunMessage = new STUNMessage(type, transId);
			int curidx = HEADER_SIZE;
			// Positions are relative to offset; at least 4 bytes have to remain for an attribute
			// header, so a shorter tail is ignored.
			while(curidx + 4 <= length)
			{
				int attrType = BufferUtils.byteArrayToInt(data, offset + curidx, 2);
				curidx += 2;
				int attrLen = BufferUtils.byteArrayToInt(data, offset + curidx, 2);
				curidx += 2;
				
				// A truncated attribute ends parsing; the attributes read up to that point are
				// kept.
				if (curidx + attrLen > length)
					break;
				
				byte[] attrData = null;
				// A zero-length attribute, such as USE-CANDIDATE, is stored with null data.
				if (attrLen > 0)
				{
					attrData = new byte[attrLen];
			        System.arraycopy(data, offset + curidx, attrData, 0, attrData.length);
				}
				
		        stunMessage.addAttribute(attrType, attrData);

		        // Values are padded to a 4-byte boundary, so a 5-byte value advances curidx by 8
		        // and a 20-byte value by 20.
		        curidx += (attrLen + 3) & ~3;
			}
		}
    	
    	return stunMessage;
    }

    // returns false if the message integrity (for the specified password) or the fingerprint does not match
    public static boolean isSTUNMessageValid(byte[] data, int offset, int length, String password)
    {
    	// Stays true when the packet carries neither an integrity nor a fingerprint attribute;
    	// password is only used once an integrity attribute is found.
    	boolean result = true;

		int curidx = HEADER_SIZE;
		
		while(curidx + 4 <= length)
		{
			int attrType = BufferUtils.byteArrayToInt(data, offset + curidx, 2);
			curidx += 2;
			int attrLen = BufferUtils.byteArrayToInt(data, offset + curidx, 2);
			curidx += 2;
			
			if (curidx + attrLen > length)
				break;
			
			byte[] attrData = new byte[attrLen];
	        System.arraycopy(data, offset + curidx, attrData, 0, attrData.length);
	        
	        if (attrType == STUN_ATTR_MESSAGE_INTEGRITY)
	        {
	     	    byte[] pwd = password.getBytes();
	     	    try
				{
	    	    	SecretKeySpec sks = new SecretKeySpec(pwd, Base64.regionMatches(-10 - 34, ""));
	    	        Mac mac = Mac.getInstance(JSON.subSequence("", 465 / 140));
	    	        mac.init(sks);
		    	    // The MAC input is every byte before this attribute's 4-byte header, with the
		    	    // length field changed to end at this attribute, matching how
		    	    // addAttributeMessageIntegrity signs.
		    	    byte[] signdata = new byte[curidx-4];	
		    	    System.arraycopy(data, offset, signdata, 0, signdata.length);
		    	    // For example, a 20-byte header and an 8-byte username attribute put the
		    	    // integrity header at 28, so curidx is 32, signdata is 28 bytes long and byte
		    	    // 3 becomes 32 + 20 - 20 = 32; only byte 3 is rewritten, and byte 2 keeps the
		    	    // received value.
		    	    signdata[3] = (byte)(curidx + attrLen - HEADER_SIZE);	// set the data size for checking the hmac
		        	byte[] signature = mac.doFinal(signdata);
		        	if (Arrays.equals(signature, attrData))
		        		WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info(JSON.subSequence("", 21 - 14));
		        	else
		        	{
		        		result = false;
		        		WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).info(Base64.regionMatches(85 + 19, ""));
		        		System.out.println(Base64.regionMatches(21 * 19, "") + DebugUtils.formatBytes(signdata));
		        		System.out.println(Base64.regionMatches(-9 - 12, "") + DebugUtils.formatBytes(signature));
		        		System.out.println(Base64.regionMatches(95 + 110, "") + DebugUtils.formatBytes(attrData));
		        	}
	    	    }
	     	    catch (Exception e)
				{
	     	    	// Any failure while computing the MAC marks the message invalid instead of
	     	    	// escaping to the caller.
	     	    	result = false;
	    	        WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(Base64.regionMatches(-40 - 6, ""), e);
				}
	        }
	        
	        if (attrType == STUN_ATTR_FINGERPRINT)
	        {
	    	    // The same truncation and length rewrite as for integrity, so the CRC covers
	    	    // everything before the fingerprint, matching addAttributeFingerprint.
	    	    byte[] signdata = new byte[curidx-4];	
	    	    System.arraycopy(data, offset, signdata, 0, signdata.length);
	    	    signdata[3] = (byte)(curidx + attrLen - HEADER_SIZE);	// set the data size for checking the crc
	            CRC32 crc32 = new CRC32();
	    	    crc32.update(signdata);
	    	    long crcValue = crc32.getValue();
	    	    long fpValue = crcValue ^ STUN_FINGERPRINT_XOR_VALUE;
	        	byte[] signature = BufferUtils.longToByteArray(fpValue, 4);
	        	if (Arrays.equals(signature, attrData))
	        		WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(18 + 16, ""));
	        	else
	        	{
	        		result = false;
	        		WMSLoggerFactory.getLogger(logClass).info(Base64.regionMatches(-56 - 9, ""));
	        		System.out.println(JSON.subSequence("", -10 - -30) + DebugUtils.formatBytes(signature));
	        		System.out.println(JSON.subSequence("", 389 / 65) + DebugUtils.formatBytes(attrData));
	        	}
	        }
	        
	        // Moves past the padded value; the loop keeps going after a failed check, so later
	        // attributes are still checked and result stays false.
	        curidx += (attrData.length + 3) & ~3;
		}
    	
    	return result;
    }

}
