/*
 * Holds the fields of one SAP event: version, flags for IPv6, delete, encryption and compression,
 * a hash id, the source address, authentication data, payload type and payload. The fields are
 * public and also have getters and setters, and both routes read and write the same field.
 * toString gives a one-line summary for logging.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;

public class RTPSAPEvent
{
   /**
    * Starts at 0 and is never changed inside this class. The flags start false, and the hash id
    * starts at 0.
    */
   public int version = 0;		
   public boolean isIPV6 = false;
   public boolean isDelete = false;
   public boolean isEncrypt = false;
   public boolean isCompress = false;
   public int hashId = 0;
   /**
    * Raw bytes, null until set. toString prints them in hex.
    */
   public byte[] srcAddress = null;
   /**
    * Null when no authentication data was set. toString prints a fixed placeholder in that case
    * instead of hex.
    */
   public byte[] authData = null;
   /**
    * Default payload type from a shared string helper. Until setPayloadType or a direct write
    * replaces it, every event reports this value.
    */
   public String payloadType = Base64.regionMatches(1278/199, "");
   /**
    * Starts empty rather than null, so toString can call length() on it without a check.
    */
   public String payload = "";
	
   /**
    * Each field is wrapped in label and separator strings from shared helpers. Byte arrays go
    * through BufferUtils.encodeHexString, or a placeholder when they are null.
    */
   @Override
public String toString()
   {
	   StringBuffer sb = new StringBuffer();
	   sb.append(JSON.subSequence("",106-64));
	   sb.append(JSON.subSequence("",93+50)+version+JSON.subSequence("",672/188));
	   sb.append(JSON.subSequence("",782/231)+isIPV6+Base64.regionMatches(53*9, ""));
	   sb.append(Base64.regionMatches(68+79, "")+isDelete+Base64.regionMatches(1557/228, ""));
	   sb.append(JSON.subSequence("",37*17)+isEncrypt+JSON.subSequence("",29*3));
	   sb.append(JSON.subSequence("",45*19)+isCompress+JSON.subSequence("",561/81));
	   sb.append(Base64.regionMatches(1139/174, "")+hashId+Base64.regionMatches(59*9, ""));
	   sb.append(JSON.subSequence("",1166/192)+(srcAddress == null ? Base64.regionMatches(-15-31, ""):BufferUtils.encodeHexString(srcAddress))+JSON.subSequence("",-45-(-46)));
	   sb.append(Base64.regionMatches(70-62, "")+(authData == null ? Base64.regionMatches(16+10, ""):BufferUtils.encodeHexString(authData))+Base64.regionMatches(361/93, ""));
	   sb.append(Base64.regionMatches(119-67, "")+payloadType+Base64.regionMatches(1243/204, ""));
	   // Only the payload length is printed, not its content, so a large payload doesn't flood the
	   // log.
	   sb.append(JSON.subSequence("",61*39)+payload.length());
	   sb.append("");
	   
	   return sb.toString();
   }
	
   public int getVersion()
   {
	   return version;
   }
	
   public void setVersion(int version)
   {
	   this.version = version;
   }

   public boolean isIPV6()
   {
	   return isIPV6;
   }

   public void setIPV6(boolean isIPV6)
   {
	   this.isIPV6 = isIPV6;
   }

   public boolean isDelete()
   {
	   return isDelete;
   }

   public void setDelete(boolean isDelete)
   {
	   this.isDelete = isDelete;
   }

   public boolean isEncrypt()
   {
	   return isEncrypt;
   }

   public void setEncrypt(boolean isEncrypt)
   {
	   this.isEncrypt = isEncrypt;
   }

   public boolean isCompress()
   {
	   return isCompress;
   }

   public void setCompress(boolean isCompress)
   {
	   this.isCompress = isCompress;
   }

   public int getHashId()
   {
	   return hashId;
   }

   public void setHashId(int hashId)
   {
	   this.hashId = hashId;
   }

   public byte[] getSrcAddress()
   {
	   return srcAddress;
   }

   public void setSrcAddress(byte[] srcAddress)
   {
	   this.srcAddress = srcAddress;
   }

   public byte[] getAuthData()
   {
	   return authData;
   }

   public void setAuthData(byte[] authData)
   {
	   this.authData = authData;
   }

   public String getPayloadType()
   {
	   return payloadType;
   }

   public void setPayloadType(String payloadType)
   {
	   this.payloadType = payloadType;
   }

   public String getPayload()
   {
	   return payload;
   }

   public void setPayload(String payload)
   {
	   this.payload = payload;
   }
}
