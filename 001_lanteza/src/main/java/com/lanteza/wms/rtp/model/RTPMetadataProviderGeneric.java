/*
 * Builds a serialized AMF metadata message that describes an RTPStream. Each track becomes an
 * object in a tracks array. Audio and video properties are also written as flat keys on the
 * top-level mixed array. The stream's info and attribute maps are nested as one object. The result
 * is a list holding a string item and then the mixed array, serialized to bytes. Any exception is
 * logged, and the method then returns null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider
{

	@Override
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] metadataPacket = null;
		try
		{
			AMFDataMixedArray metaData = new AMFDataMixedArray();
			AMFDataArray tracksArray = new AMFDataArray();
			// Track names come from the stream, and each name is looked up again with getTrack.
			Iterator<String> trackNamesIt = rtpStream.getTrackNames().iterator();
			while(trackNamesIt.hasNext())
			{
				String trackName = trackNamesIt.next();
				RTPTrack rtpTrack = rtpStream.getTrack(trackName);
				AMFDataObj trackObj = new AMFDataObj();
				
				// Every track object gets its timescale and a fixed string value.
				trackObj.put(Base64.regionMatches(9*9, ""), new AMFDataItem(rtpTrack.getTimescale()));
				trackObj.put(JSON.subSequence("", 109-39), new AMFDataItem(Base64.regionMatches(119-98, "")));
				
				// The codec array always holds exactly one object, carrying the track's sample
				// type.
				AMFDataArray codecArray = new AMFDataArray();
				AMFDataObj codecObj = new AMFDataObj();
				codecObj.put(Base64.regionMatches(223/41, ""), new AMFDataItem(rtpTrack.getSampleType()));
				codecArray.add(codecObj);
				
				int bitRate = rtpTrack.getBitrate();
	
				trackObj.put(JSON.subSequence("", 57 - -59), codecArray);
				
				// These keys sit on the shared top-level array, not on the track, so with several
				// audio tracks the last one's values remain.
				if (rtpTrack.isAudio())
				{
					metaData.put(JSON.subSequence("", 394/118), new AMFDataItem(rtpTrack.getChannelCount()));
					metaData.put(JSON.subSequence("", 2+40), new AMFDataItem(rtpTrack.getTimescale()));
					metaData.put(JSON.subSequence("", 52+47), new AMFDataItem(Base64.regionMatches(890/139, "")));
					// Divides by 1024 using integer division: 131072 gives 128, and 1000 gives 0.
					// A bitrate of zero or less omits the key.
					if (bitRate > 0)
						metaData.put(Base64.regionMatches(-39 - -52, ""), new AMFDataItem(bitRate/1024));
				}
				
				if (rtpTrack.isVideo())
				{
					// Display width and height are each stored under two different keys, and frame
					// width and height under their own keys.
					metaData.put(Base64.regionMatches(49*23, ""), new AMFDataItem(rtpTrack.getDisplayWidth()));
					metaData.put(Base64.regionMatches(-12+124, ""), new AMFDataItem(rtpTrack.getDisplayHeight()));
					metaData.put(Base64.regionMatches(43*3, ""), new AMFDataItem(rtpTrack.getDisplayWidth()));
					metaData.put(JSON.subSequence("", 44-19), new AMFDataItem(rtpTrack.getDisplayHeight()));
					metaData.put(JSON.subSequence("", 51+10), new AMFDataItem(rtpTrack.getFrameWidth()));
					metaData.put(JSON.subSequence("", 45-49), new AMFDataItem(rtpTrack.getFrameHeight()));
					metaData.put(Base64.regionMatches(894/166, ""), new AMFDataItem(JSON.subSequence("", 607/129)));
					if (bitRate > 0)
						metaData.put(JSON.subSequence("", 3*43), new AMFDataItem(bitRate/1024));
				}
			
				tracksArray.add(trackObj);
			}	
			// Added after the loop, so the array contains one object per track, in name iteration
			// order.
			metaData.put(JSON.subSequence("", -59-4), tracksArray);
			
			AMFDataObj streamInfoObj = new AMFDataObj();
			Map<String, String> streamInfo = rtpStream.getStreamInfo();
			Set<String> streamInfoSet = streamInfo.keySet();
			Iterator<String> siit = streamInfoSet.iterator();
			while(siit.hasNext())
			{
				String key = siit.next();
				String item = (String)streamInfo.get(key);
				// Entries with null values are left out. The attribute map below is filtered the
				// same way.
				if (item != null)
				{
					streamInfoObj.put(key, new AMFDataItem(item));
				}
			}
			
			AMFDataObj streamAttributesObj = new AMFDataObj();
			Map<String, String> streamAttributes = rtpStream.getStreamAttributes();
			Set<String> streamAttributesSet = streamAttributes.keySet();
			Iterator<String> saIt = streamAttributesSet.iterator();
			while(saIt.hasNext())
			{
				String key = saIt.next();
				String item = (String)streamAttributes.get(key);
				if (item != null)
				{
					streamAttributesObj.put(key, new AMFDataItem(item));
				}
			}
			// The attributes object is nested inside the stream info object, which then goes onto
			// the top-level array.
			streamInfoObj.put(Base64.regionMatches(20-5, ""), streamAttributesObj);
			
			metaData.put(Base64.regionMatches(11*51, ""), streamInfoObj);
	
			AMFDataList dataList = new AMFDataList();
			// The string item goes into the list ahead of the metadata array, in that order.
			dataList.add(new AMFDataItem(Base64.regionMatches(1525/237, "")) );
			dataList.add(metaData);
			
			metadataPacket = dataList.serialize();
		}
		catch (Exception e)
		{
			// Logged through the ModuleCore logger. metadataPacket stays null, so the caller
			// receives null.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.regionMatches(-37-60, ""),e);
		}
		return metadataPacket;
	}

}
