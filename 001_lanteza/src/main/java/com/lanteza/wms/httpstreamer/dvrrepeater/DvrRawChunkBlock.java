/*
 * Wire form of one DVR chunk with an index and a type. serialize writes a version byte of 2, an
 * encrypted flag, the index, the type, and the chunk bytes after LiveRepeaterKey has processed
 * them, prefixed by their length. deserialize reads the same layout back, accepts version-1 data
 * that has no flag, and rebuilds the chunk. The LiveRepeaterKey method used depends on whether an
 * encryption key is given; otherwise the shared secret and property key are used. Errors in either
 * direction are logged, not thrown.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.httpstreamer.util.LiveRepeaterKey;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class DvrRawChunkBlock
{
    private static final Class<DvrRawChunkBlock> logClass = DvrRawChunkBlock.class;
    
	/**
	 * Both start at -1 in the no-argument constructor; serialize writes nothing while either is
	 * negative or the chunk is null.
	 */
	int index;
	int type;
	protected DvrChunk chunk;
	
	public int getIndex()
	{
		return index;
	}

	public int getType()
	{
		return type;
	}

	public  DvrChunk getChunk()
	{
		return chunk;
	}

	/**
	 * Meant to be filled by deserialize, which sets index, type and chunk from the bytes.
	 */
	public DvrRawChunkBlock()
	{
		index = -1;
		type = -1;
	}
	
	public DvrRawChunkBlock(int type,int index,DvrChunk chunk)
	{
		this.index = index;
		this.type = type;
		this.chunk = chunk;
	}
	
	public void serialize(DataOutputStream out,String encryptionKey,String encryptionSharedSecret,String encryptionPropertyKey)
	{
		try
        {
			if(index<0 || type<0 || chunk == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(JSON.subSequence("", 41 * 19)+index+Base64.regionMatches(43 * 31, "")+type+Base64.regionMatches(39 * 39, "")+chunk);
				return;
			}
			
			out.writeByte(2);
			
			// The flag records only whether an encryption key was given; the bytes go through
			// encryptChunkBytes either way.
			boolean encrytedPacket = !StringUtils.isEmpty(encryptionKey);
			
			out.writeByte(encrytedPacket?1:0);
			out.writeInt(index);
			out.writeInt(type);
			
			// Null or empty chunk bytes are written as a zero length, which deserialize reads back
			// as a block with no chunk.
			byte[] rawChunkBytes = chunk.serialize(false);
			
			if(rawChunkBytes!=null && rawChunkBytes.length>0)
			{
				byte[] encryptedRawChunkBytes = encryptChunkBytes(rawChunkBytes,encryptionKey,encryptionSharedSecret,encryptionPropertyKey);
				
				out.writeInt(encryptedRawChunkBytes.length);
				out.write(encryptedRawChunkBytes);
			}
			else
				out.writeInt(0);
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(1340 / 244, ""), e);
        }		
	}
	
	/**
	 * Returns an empty array for an invalid block, since nothing is written then; after a write
	 * error it returns whatever was written before the failure.
	 */
	public byte[] serialize(String encryptionKey,String encryptionSharedSecret,String encryptionPropertyKey)
	{
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data_out = new DataOutputStream(out);
		serialize(data_out,encryptionKey,encryptionSharedSecret,encryptionPropertyKey);
        return out.toByteArray();
	}
	
    public void deserialize(byte[] data,String encryptionKey,String encryptionSharedSecret,String encryptionPropertyKey)
    {
    	deserialize(ByteBuffer.wrap(data),encryptionKey,encryptionSharedSecret,encryptionPropertyKey);
    }
	
    public void deserialize(ByteBuffer bb,String encryptionKey,String encryptionSharedSecret,String encryptionPropertyKey)
    {
    	try
    	{
    		boolean requiresEncryption = false;
    		
    		// versions above 1 carry an encryption flag
    		byte serializeVersion = bb.get();
    		if(serializeVersion>1)
    		{
        		byte encrytedPacket = bb.get();
        		requiresEncryption = (encrytedPacket&1)==1;
    		}
    		
    		index = bb.getInt();
    		type = bb.getInt();
    		
    		int rawChunkBytesLen = bb.getInt();
    		
			if(rawChunkBytesLen>0)
			{
				// Rejects a length larger than the bytes left, so a corrupt length fails before
				// the array is allocated.
				if(rawChunkBytesLen>bb.remaining())
					throw new BufferUnderflowException();
	    		byte[] encryptedRawChunkBytes = new byte[rawChunkBytesLen];
	    		bb.get(encryptedRawChunkBytes,0,rawChunkBytesLen); 
	    		
	    		// A mismatch between the packet's flag and whether a key was supplied is logged,
	    		// but decoding continues with the supplied keys.
	    		if(!StringUtils.isEmpty(encryptionKey) && !requiresEncryption)
	    		{
	    			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(57 + 52, ""));
	    		}
	    		else if(StringUtils.isEmpty(encryptionKey) && requiresEncryption)
	    		{
	    			WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 1380 / 250));
	    		}
	    		
	    		byte[] rawChunkBytes = decryptChunkBytes(encryptedRawChunkBytes,encryptionKey,encryptionSharedSecret,encryptionPropertyKey);	
	    		
				chunk = new DvrChunk();
				chunk.deserialize(rawChunkBytes);
			}			
    	}
    	catch(Exception e)
    	{
    		// Logs the buffer's capacity and position at the failure; index and type may already
    		// hold values read before it.
    		WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(5 * 15, "")+bb.capacity()+""+bb.position()+"", e);
    	}
    }
    
    /**
     * Chooses keys the same way as encryptChunkBytes: the given key if non-empty, else the shared
     * secret with the property key. Both sides need the same keys for the chunk bytes to
     * round-trip.
     */
    private static byte[] decryptChunkBytes(byte[] rawChunkBytes,String encryptionKey,String encryptionSharedSecret,String encryptionPropertyKey)
    {
    	byte[] decryptedRawChunkBytes = null;
		if(!StringUtils.isEmpty(encryptionKey))
		{
			decryptedRawChunkBytes = LiveRepeaterKey.repeaterKeyToEncryptionKey(rawChunkBytes, encryptionKey);
		}
		else
			decryptedRawChunkBytes = LiveRepeaterKey.repeaterKeyToEncryptionKeyEx(rawChunkBytes, encryptionSharedSecret, encryptionPropertyKey);
		
    	return decryptedRawChunkBytes;
    }
    
    private static byte[] encryptChunkBytes(byte[] rawChunkBytes,String encryptionKey,String encryptionSharedSecret,String encryptionPropertyKey)
    {
    	byte[] encryptedRawChunkBytes = null;
		if(!StringUtils.isEmpty(encryptionKey))
		{
			encryptedRawChunkBytes = LiveRepeaterKey.encryptionKeyToRepeaterKey(rawChunkBytes, encryptionKey);
		}
		else
			encryptedRawChunkBytes = LiveRepeaterKey.encryptionKeyToRepeaterKeyEx(rawChunkBytes, encryptionSharedSecret, encryptionPropertyKey);
		
    	return encryptedRawChunkBytes;
    }
	
    @Override
    public String toString()
    {
    	return String.format(Base64.regionMatches(81 - 30, ""),index,type,chunk);
    }
}
