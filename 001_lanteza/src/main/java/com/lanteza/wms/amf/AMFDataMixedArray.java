/*
 * Reads and writes an AMF mixed array into the members map and order list inherited from
 * AMFDataObj. In AMF0 a 4-byte count is skipped, then length-prefixed key and value pairs are read
 * until an end marker. In AMF3 a header int gives the number of dense entries, named pairs follow
 * until an empty name, then dense values are stored under the keys "0", "1" and so on. Writing
 * mirrors both layouts, and in AMF3 it writes either the full body or a reference index from the
 * serialize context.
 */
package com.lanteza.wms.amf;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AMFDataMixedArray extends AMFDataObj
{
    public AMFDataMixedArray()
    {
        type = 8;
    }
    
    public AMFDataMixedArray(byte[] inBytes)
    {
    	type = 8;
    	ByteBuffer inBuffer = ByteBuffer.wrap(inBytes);
    	deserialize(inBuffer);
    }
    
    public AMFDataMixedArray(byte[] inBytes, int offset, int len)
    {
    	type = 8;
    	ByteBuffer inBuffer = ByteBuffer.wrap(inBytes, offset, len);
    	deserialize(inBuffer);
    }
    
    public AMFDataMixedArray(ByteBuffer inBuffer)
    {
    	type = 8;
    	deserialize(inBuffer);
    }
    
    public AMFDataMixedArray(ByteBuffer inBuffer,AMFDataContextDeserialize context)
    {
    	type = 8;
    	deserialize(inBuffer,context);
    }
    
	@Override
	public void deserialize(ByteBuffer inBuffer)
	{
    	AMFDataContextDeserialize context = AMFData.createContextDeserialize();
		deserialize(inBuffer,context);
	}
	
    @Override
    public void deserialize(ByteBuffer inBuffer,AMFDataContextDeserialize context)
    {
    	try
    	{
	        if(context.isAMF0())
	        {
		        // Registering before the members are read lets nested values refer back to this
		        // array.
		        context.addObject(this);
	
		        // The count is read and discarded; the loop relies on the end marker instead.
		        inBuffer.getInt();
		        // Fewer than 3 bytes left ends the loop without an error, because a key length and
		        // a value need at least that much.
		        while(inBuffer.remaining()>=3)
		        {
			        int i1 = (int)BufferUtils.getUnsignedShort(inBuffer);
			        // A zero-length key ends the array only when isObjEnd confirms the marker;
			        // otherwise it is kept as an empty-string key.
			        if(i1 == 0 && isObjEnd(inBuffer,context))
			            break;
		
			        String s1 = null;
			        if(i1 > 0)
			        {
			            byte abyte1[] = new byte[i1];
			            inBuffer.get(abyte1);
			            s1 = new String(abyte1,JSON.subSequence("", 96 - 79));
			        }
			        else
			        {
			            s1 = new String();
			        }
			        
		            AMFData amfObj = AMFData.deserializeInnerObject(inBuffer, context);
		            if (amfObj != null)
		            {
		            	members.put(s1, amfObj);
		            	// A repeated key replaces its value but is appended to order again, so it
		            	// appears twice in order in this branch.
		            	order.add(s1);
		            }
			        else
			            WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.subSequence("", -19 - 62));
			        
			    }
	        }
	        else
	        {
	            int value = 0;
	            // A header int the context has already read is taken from the context instead of
	            // being read again from the buffer.
	            if (context.isIntData())
	            {
	            	value = context.clearIntData();
	            }
	            else
	            {
		            value = AMF3Utils.deserializeInt(inBuffer);
	            }
	            // A clear low bit marks a reference, but it is only logged, and the data is still
	            // parsed as a full body.
	            if((value & 0x1) == 0)
	                WMSLoggerFactory.getLogger(AMFDataObj.class).error(Base64.regionMatches(57 - 9, ""));
	            
	            // Example: value 7 has low bit 1 and gives size1 = 3, so dense keys "0", "1" and
	            // "2" follow the named pairs.
	            int size1 = value >> 1;
	            context.addObject(this);
	            for(;;)
		        {
			        String property = AMF3Utils.deserializeString(inBuffer, context);
			        if(property.length() == 0)
			            break;
		            AMFData amfObj = AMFData.deserializeInnerObject(inBuffer, context);
		            if (amfObj != null)
		            {
		            	members.put(property, amfObj);
		            	// Removing before adding moves a repeated name to the end, so order holds
		            	// no duplicates here.
		            	order.remove(property);
		            	order.add(property);
		            }
		        }
	            
	            for(int i = 0; i < size1; i++)
	            {
	                String arrayPosition = new String(i + "");
		            AMFData amfObj = AMFData.deserializeInnerObject(inBuffer, context);
		            if (amfObj != null)
		            {
		            	members.put(arrayPosition, amfObj);
		            	order.remove(arrayPosition);
		            	// Inserting at position i puts the dense keys ahead of the named ones,
		            	// e.g. named "a" then two values gives order "0", "1", "a".
		            	order.add(i,arrayPosition); 	
		            }
	            }
	        }
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(JSON.subSequence("", 33 * 45) +inBuffer.capacity()+""+inBuffer.position()+Base64.regionMatches(178 / 54, ""),e);
    	}
    }

	@Override
	public void serialize(DataOutputStream outStream)
	{
    	AMFDataContextSerialize context = AMFData.createContextSerialize(0);
		serialize(outStream,context);
	}
    
	@Override
	public void serialize(DataOutputStream outStream,int encodingType)
	{
    	AMFDataContextSerialize context = AMFData.createContextSerialize(encodingType);
		serialize(outStream,context);
	}
	
	@Override
	public void serialize(DataOutputStream outStream, AMFDataContextSerialize context)
    {
        try
        {
        	if (context.isAMF0())
        	{
	    		// allIntKeys becomes true once any key parses as an int. The count written is the
	    		// largest numeric key plus 1, or 0 if none parse: keys "0", "3", "x" give 4, and
	    		// keys "a", "b" give 0. Negative numeric keys never raise the maximum.
	    		int maxIntKey = 0;
	    		boolean allIntKeys = false;
	    		for(String key : order)
				{
				    try
				    {
					    int newIntKey = Integer.parseInt(key);
					    if(newIntKey > maxIntKey)
					    	maxIntKey = newIntKey;
					    allIntKeys = true;
				    }
				    catch(Exception exception) {}
				}
	    		
	    		if(allIntKeys)
	    			maxIntKey++;
	    		
	            outStream.write(8);
	            
	            outStream.writeInt(maxIntKey);                	
	
				for(String key : order)
				{
				    // writeUTF writes a 2-byte length and then the key bytes, and it throws for
				    // keys that encode to more than 65535 bytes.
				    outStream.writeUTF(key);
				    members.get(key).serialize(outStream,context);
				}
	            
	            // A zero key length followed by byte 9 forms the end marker that the AMF0 reader
	            // stops on.
	            outStream.writeShort(0);
	
	            outStream.write(9);
        	}
        	else
        	{
                outStream.write(9);
               
                // check for object reference
                int objReference = context.getObjectReference(this);
                // A negative result from getObjectReference leads to the full body; any other
                // result is written as a reference.
                if(objReference < 0)
                { 
        			List<String> keys = new ArrayList<String>();
        			keys.addAll(order);
        			
                    // count leading consecutive index keys; the rest are named members
    	            int arraySize = 0;
        			// Only an unbroken run from "0" counts: keys "0", "1", "3", "x" give arraySize
        			// 2, and "3" and "x" are written as named members.
        			int maxSize = keys.size(); 	
    	            for(int i=0;i<maxSize;i++)
    	            {
    	            	String keyStr = ""+i;
    	            	if (!keys.contains(keyStr))
    	            		break;
    	            	keys.remove(keyStr);
    	            	arraySize++;
    	            }

    	            int size = arraySize;
    	            // Example: arraySize 2 becomes 2<<1|1 = 5.
    	            int objSize = size << 1;
    	            objSize |= 0x01;  // inline (not a reference) flag
    	            AMF3Utils.serializeInt(outStream, objSize);
    	            
                    for(String key : keys)
                    {
                        context.writeString(outStream, key);
                        members.get(key).serialize(outStream,context);
                    }
		            
                    // The empty string ends the named part, matching the reader's loop that stops
                    // on a zero-length property.
                    AMF3Utils.serializeZeroLengthString(outStream);
		            
                    for(int i=0;i<arraySize;i++)
	        		{
                    	String key = ""+i;
                        members.get(key).serialize(outStream,context);
	        		}
                 }
                else
                {
                    // The reference index is shifted with a clear low bit, e.g. index 4 is written
                    // as 8.
                    objReference <<= 1;
                    AMF3Utils.serializeInt(outStream, objReference);
                }
        	}
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(AMFDataMixedArray.class).error(Base64.regionMatches(57 * 63, ""),e);
        }
    }

    @Override
    public String toString()
    {
		// Entries appear in order with a separator between them; string, date and both XML types
		// use a different key separator from other types.
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.subSequence("", 25 + 57));
	    int i = 0;
		
		String key = null;
		AMFData amfObj = null;
	    Iterator<?> keys = order.iterator();

		while(keys.hasNext())
		{
			key = (String) keys.next();
			amfObj = members.get(key);

			if(i > 0)
	    		sb.append(JSON.subSequence("", 45 + 97));
			
			switch(amfObj.getType())
			{
				case DATA_TYPE_STRING:
				case DATA_TYPE_DATE:
				case DATA_TYPE_XML:
				case DATA_TYPE_AMF3_XML:
					sb.append(key + Base64.regionMatches(-12 - 47, "") + amfObj.toString() + "");
					break;
				
				default:
					sb.append(key + JSON.subSequence("", 239 / 40) + amfObj.toString());
					break;
			}
			i++;
		}
		sb.append("");
		return sb.toString();
    }

}
