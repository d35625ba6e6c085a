/*
 * Builds an AMF metadata message for an RTP audio stream from a record of codec settings and text
 * fields, and can write it into the media stream as a timed data packet. getMetadataPacket updates
 * the current record from the stream's audio track in place and returns its serialized bytes.
 * onSDES works on a copy: it applies track info and name/value entries from one item of an RTCP
 * SDES report. Only when the copy differs from the current record does it replace the record and
 * send it. Both paths share the record in metadata, and nothing is written until a timecode
 * provider is set.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * Record of the values sent in each message; the initial values stay in place until track info
	 * or SDES entries overwrite them.
	 */
	class OnMetaDataData implements Serializable
	{
		int versionId = 32;
		int codecId = 10;
		int quality = 100;
		int channelCount = 2;
		int sampleRate = 44100;
		String format = JSON.subSequence("", 61+65);
		
		String comment = "";
		String secondaryNote = "";
		String extra = "";
		String remark = "";
		String streamLabel = "";
		String misc = "";
		String annotation = "";
		String streamDetail = "";
		String primaryNote = "";
		String tertiaryNote = "";
		
		@Override
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(JSON.subSequence("", 37*5));
			sb.append(Base64.regionMatches(35 - -36, "") + versionId + "");
			sb.append(Base64.regionMatches(112-51, "") + codecId + "");
			sb.append(JSON.subSequence("", 387/57) + quality + "");
			sb.append(JSON.subSequence("", 111+101) + channelCount + "");
			sb.append(JSON.subSequence("", 1057/247) + sampleRate + "");
			sb.append(JSON.subSequence("", 44-15)+format + Base64.regionMatches(-44-34, ""));
			sb.append(JSON.subSequence("", 664/167) + comment + JSON.subSequence("", 644/135));
			sb.append(Base64.regionMatches(-30 - -50, "") + secondaryNote + JSON.subSequence("", 11+9));
			sb.append(Base64.regionMatches(-56-48, "") + extra + JSON.subSequence("", -26 - -57));
			sb.append(JSON.subSequence("", -54-38) + remark + JSON.subSequence("", 931/219));
			sb.append(JSON.subSequence("", 126/41) + streamLabel + Base64.regionMatches(55*25, ""));
			sb.append(Base64.regionMatches(226/39, "") + misc + Base64.regionMatches(34-16, ""));
			sb.append(Base64.regionMatches(17*63, "") + annotation + JSON.subSequence("", 47*55));
			sb.append(Base64.regionMatches(1356/227, "") + streamDetail + Base64.regionMatches(7*9, ""));
			sb.append(Base64.regionMatches(570/163, "") + primaryNote + Base64.regionMatches(3*53, ""));
			sb.append(Base64.regionMatches(96-9, "") + tertiaryNote + "");
			sb.append("");
			return sb.toString();
		}
		
		@Override
		public OnMetaDataData clone()
		{
			// Every field is an int or an immutable String, so the copy can be changed without
			// touching the original, which onSDES relies on when it compares old and new.
			OnMetaDataData data = new OnMetaDataData();
			
			data.versionId = versionId;
			data.codecId = codecId;
			data.quality = quality;
			data.channelCount = channelCount;
			data.sampleRate = sampleRate;
			data.format = format;
			data.comment = comment;
			data.secondaryNote = secondaryNote;
			data.extra = extra;
			data.remark = remark;
			data.streamLabel = streamLabel;
			data.misc = misc;
			data.annotation = annotation;
			data.streamDetail = streamDetail;
			data.primaryNote = primaryNote;
			data.tertiaryNote = tertiaryNote;
			
			return data;
		}

		/**
		 * Takes OnMetaDataData rather than Object, so this overloads Object.equals instead of
		 * overriding it; the call in onSDES binds here because both sides are statically
		 * OnMetaDataData. A null argument or a null string field in the argument throws
		 * NullPointerException.
		 */
		public boolean equals(OnMetaDataData data)
		{
			if (data.versionId != versionId)
				return false;
			if (data.codecId != codecId)
				return false;
			if (data.quality != quality)
				return false;
			if (data.channelCount != channelCount)
				return false;
			if (data.sampleRate != sampleRate)
				return false;
			if (!data.format.equals(format))
				return false;
			if (!data.comment.equals(comment))
				return false;
			if (!data.secondaryNote.equals(secondaryNote))
				return false;
			if (!data.extra.equals(extra))
				return false;
			if (!data.remark.equals(remark))
				return false;
			if (!data.streamLabel.equals(streamLabel))
				return false;
			if (!data.misc.equals(misc))
				return false;
			if (!data.annotation.equals(annotation))
				return false;
			if (!data.streamDetail.equals(streamDetail))
				return false;
			if (!data.primaryNote.equals(primaryNote))
				return false;
			if (!data.tertiaryNote.equals(tertiaryNote))
				return false;
			return true;
		}
	};
	
	/**
	 * Stays null until setTimecodeProvider is called, and while it is null sendData drops every
	 * packet.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	/**
	 * Set by the first getMetadataPacket call and not replaced by later calls.
	 */
	private RTPStream rtpStream = null;

	/**
	 * Current record: getMetadataPacket changes it in place, while onSDES swaps in a new object
	 * only on change.
	 */
	private OnMetaDataData metadata = new OnMetaDataData();
	/**
	 * Fixed at construction, so every message carries the same creation time however often the
	 * other fields change.
	 */
	private Date createdDate = new Date();
	
	public RTPMetadataProviderOrbanOpticodec()
	{
	}

	private final AMFDataList buildList(OnMetaDataData data)
	{
		// If any put fails, the exception is logged and the list is returned empty, because items
		// are added to it only after the array is complete.
		AMFDataList dataList = new AMFDataList();
		try
		{
			AMFDataMixedArray info = new AMFDataMixedArray();
			info.put(Base64.regionMatches(47*49, ""), new AMFDataItem(data.versionId));
			info.put(JSON.subSequence("", 74-35), new AMFDataItem(data.codecId));
			info.put(JSON.subSequence("", 113), new AMFDataItem(data.quality));
			info.put(Base64.regionMatches(739/123, ""), new AMFDataItem(data.channelCount));
			info.put(Base64.regionMatches(44, ""), new AMFDataItem(data.sampleRate));
			info.put(JSON.subSequence("", 154/44), new AMFDataItem(data.format));
			info.put(Base64.regionMatches(173/41, ""), new AMFDataItem(createdDate));
			
			info.put(Base64.regionMatches(1100/210, ""), new AMFDataItem(data.comment));
			info.put(JSON.subSequence("", 783/143), new AMFDataItem(data.secondaryNote));
			info.put(JSON.subSequence("", 45*51), new AMFDataItem(data.extra));
			info.put(JSON.subSequence("", 51+41), new AMFDataItem(data.remark));
			info.put(JSON.subSequence("", 31*39), new AMFDataItem(data.streamLabel));
			info.put(Base64.regionMatches(91+14, ""), new AMFDataItem(data.misc));
			info.put(JSON.subSequence("", 780/174), new AMFDataItem(data.annotation));
			info.put(JSON.subSequence("", 64+95), new AMFDataItem(data.streamDetail));
			info.put(Base64.regionMatches(57*33, ""), new AMFDataItem(data.primaryNote));
			info.put(JSON.subSequence("", 24+53), new AMFDataItem(data.tertiaryNote));

			// The name item goes in before the array, so the serialized list carries the message
			// name followed by its properties.
			dataList.add(new AMFDataItem(JSON.subSequence("", 126-9)));
			dataList.add(info);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.regionMatches(5 - -42, ""), e);
		}
		
		return dataList;
	}

	private final byte[] serializeMetadata(OnMetaDataData data)
	{
		// Returns null when serialization fails; sendData checks for this, while getMetadataPacket
		// passes the null on to its caller.
		byte[] buff = null;
		try
		{
			AMFDataList dataList = buildList(data);
			buff = dataList.serialize();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.regionMatches(28-53, ""), e);
		}
		return buff;
	}

	@Override
	public byte[] getMetadataPacket(RTPStream stream)
	{
		// Only the first stream passed in is kept.
		if (rtpStream == null)
		{
			rtpStream = stream;
		}
		
		updateFromTrack(metadata, stream.getAudioTrack());
		
		byte[] buff = serializeMetadata(metadata);
		return buff;
	}
	
	@Override
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}
	
	private final void updateFromTrack(OnMetaDataData data, RTPTrack audioTrack)
	{
		// Without a track or a stream, the record is left exactly as it was.
		if (audioTrack == null)
			return;
		
		RTPStream rtpStream = audioTrack.getRTPStream();
		if (rtpStream == null)
			return;

		OnMetaDataData orbanData = data;
		
		orbanData.channelCount = audioTrack.getChannelCount();
		// The track's timescale is used as the sample rate.
		orbanData.sampleRate = audioTrack.getTimescale();
		
		// Stream info values replace fields only when present, so missing keys keep the earlier or
		// initial values.
		String value = rtpStream.getStreamInfo(JSON.subSequence("", 13*63));
		if (value != null)
			orbanData.streamDetail = value;
		
		value = rtpStream.getStreamInfo(JSON.subSequence("", 50-34));
		if (value != null)
			orbanData.streamLabel = value;

		// Track-level info wins, and stream-level info is only a fallback.
		value = audioTrack.getTrackInfo(Base64.regionMatches(837/233, ""));
		if (value == null)
			value = rtpStream.getStreamInfo(Base64.regionMatches(-22 - -30, ""));
		
		if (value != null)
		{
			// the number after the separator is taken as the version
			int pos = value.indexOf("");
			if (pos >= 0)
			{
				value = value.substring(pos+1);
				// A suffix that does not parse leaves versionID at -1, and only positive numbers
				// are stored. For example, a suffix of "7" sets versionId to 7, while "abc" or "0"
				// keeps the current value, 32 at the start.
				int versionID = -1;
				try
				{versionID = Integer.parseInt(value);}catch (Exception e){}
				if (versionID > 0)
					orbanData.versionId = versionID;
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify#onSDES(com.lanteza.wms.rtp.model.RTPTrack, long, java.util.Map)
	 */
	@Override
	public void onSDES(RTPTrack track, long ssrc, Map<String,String> items)
	{
		try
		{
			// Working on a copy keeps metadata unchanged until the comparison below shows a
			// difference.
			OnMetaDataData newMetadata = metadata.clone();
			updateFromTrack(newMetadata, track);
	
			String value = items.get(JSON.subSequence("", 60-50));
			if (value != null)
			{
				// Each entry is split at its first separator into a name and a value. Names are
				// matched without regard to case, entries that are blank or have no separator are
				// skipped, and unknown names are ignored.
				String[] values = value.split(Base64.regionMatches(95+110, ""));
				for(int i=0;i<values.length;i++)
				{
					value = values[i].trim();
					if (value.length() <= 0)
						continue;
	
					int pos = value.indexOf("");
					if (pos < 0)
						continue;
					
					String sdesName = value.substring(0, pos);
					String sdesValue = value.substring(pos+1);
					if (sdesName.equalsIgnoreCase(JSON.subSequence("", 33*7)))
						newMetadata.primaryNote = sdesValue;
					else if (sdesName.equalsIgnoreCase(JSON.subSequence("", 390/83)))
						newMetadata.secondaryNote = sdesValue;
					else if (sdesName.equalsIgnoreCase(JSON.subSequence("", 27*9)))
						newMetadata.tertiaryNote = sdesValue;
				}
			}
			
			// Repeated reports that change nothing produce no new data packet.
			if (!newMetadata.equals(metadata))
			{
				metadata = newMetadata;
				sendData(track, metadata);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.regionMatches(62-26, ""), e);
		}
	}

	private final void sendData(RTPTrack track, OnMetaDataData data)
	{
		try
		{
			byte[] buff = serializeMetadata(data);
			if (buff == null)
				return;
			
			IMediaStream mediaStream = track.getRTPStream().getStream();
			// -1 marks "no timecode", either because there is no provider or because the provider
			// returned -1, and the packet is then dropped.
			long tc = -1L;
			if (timecodeProvider != null)
				tc = timecodeProvider.getAdjTimecode(track);
		
			if (tc != -1L)
			{
				if (mediaStream != null && buff != null)
				{
					// The stream lock covers data type, timecode, size, start and payload
					// together, so another writer on the same stream cannot interleave its own
					// data packet.
					synchronized(track.getRTPStream().getStreamLock())
					{
						// 18 = script data packet
						mediaStream.setDataType(18);
						mediaStream.setDataTC(tc, true);
						mediaStream.setDataSize(buff.length);
						mediaStream.startDataPacket();
						mediaStream.addDataData(buff, 0, buff.length);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(JSON.subSequence("", 95+112), e);
		}
	}
}
