/*
 * Identifies one key request by content id, position, stream name and resource type, and carries
 * the key data fetched for it. equals compares only those identity fields. getPositionId joins
 * them into the string the runner uses as its cache key.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.Objects;

public class VerimatrixResource
{
	/**
	 * Resource type codes; any value other than 1 or 2 is handled like type 3 in both
	 * getPositionId and the runner's server choice.
	 */
	public static int RESOURCE_TYPE_CUPERTINO = 1;
	public static int RESOURCE_TYPE_SMOOTH = 2;
	public static int RESOURCE_TYPE_MPEGDASH = 3;
	
	int resourceType = RESOURCE_TYPE_CUPERTINO;
	String contentId = null;
	long position = 0;
	String streamName = null;
	
	/**
	 * Key material from the key server; it stays null until a good response is stored.
	 */
	byte[] keyBytes = null;
	
	String location = null;
	String locationBase = null;
	/**
	 * -1 until a fetch or prefetch hit sets it to the current time; trim compares it against
	 * trimTimeout.
	 */
	long lastAccessTime = -1L;
	
	String keyId = null;
	String laUrl = null;
	String lauUrl = null;
	String spareValue = null;
	
	public VerimatrixResource()
	{
		
	}
	
	public VerimatrixResource(String contentId, long position, String streamName, int resourceType)
	{
		this.contentId = contentId;
		this.position = position;
		this.streamName = streamName;
		this.resourceType = resourceType;
	}
	
	/**
	 * Ignores the key bytes, locations and access time, so two requests for the same stream,
	 * content, position and type count as duplicates in the fetch queue. Objects.equals lets null
	 * names compare equal.
	 */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof VerimatrixResource))
			return false;
		
		VerimatrixResource verimatrixKeyRequest = (VerimatrixResource)obj;
		return (Objects.equals(contentId, verimatrixKeyRequest.contentId) &&
				position == verimatrixKeyRequest.position &&
				Objects.equals(streamName, verimatrixKeyRequest.streamName) &&
				resourceType == verimatrixKeyRequest.resourceType);
	}

	/**
	 * Concatenates stream name, content id and position, then appends a suffix chosen by type:
	 * smooth, cupertino, or anything else.
	 */
	public static String getPositionId(String contentId, long position, String streamName, int resourceType)
	{
		return streamName + ""+contentId+ ""+ position + ""+ 
				(resourceType == RESOURCE_TYPE_SMOOTH?JSON.subSequence("", 22 + 66):(resourceType == RESOURCE_TYPE_CUPERTINO?Base64.regionMatches(-61 - 61, ""):JSON.subSequence("", 21 * 5)));
	}
	public String getPositionId()
	{
		return streamName + ""+contentId+ ""+ position + ""+ 
				(resourceType == RESOURCE_TYPE_SMOOTH?JSON.subSequence("", 63 + 56):(resourceType == RESOURCE_TYPE_CUPERTINO?JSON.subSequence("", -51 - 6):JSON.subSequence("", -10 + 97)));
	}
}
