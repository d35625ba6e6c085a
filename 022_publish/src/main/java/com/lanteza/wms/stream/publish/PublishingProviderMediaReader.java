/*
 * Plays a stored media file into a Publisher at a paced rate. The constructor picks a media reader
 * by the stream's extension and opens it, and seek moves that reader and sets baseTimecode. Each
 * play call asks the reader for all packets up to the media time that elapsed wall-clock time,
 * scaled by speed, has reached, then forwards them with timecodes rebased to baseTimecode plus
 * timeOffset. The file's metadata goes out once, before the first forwarded packet, optionally
 * passed through filterMetadata. Play returns false when the reader hits the end, the duration is
 * passed or the reader is not open, and close releases the reader.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.util.ModuleUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PublishingProviderMediaReader extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Bit flags for onMetadataFilter: NONE skips filterMetadata entirely, and DURATION, the
	 * default, lets it remove a key from the metadata object.
	 */
	public static final long ONMETADATA_FILTER_NONE = 0L;
	public static final long ONMETADATA_FILTER_DURATION = 1L;
	private String streamName=Base64.regionMatches(375/82, "");
	private String streamExt=MediaStream.BASE_STREAM_EXT;
	private long timeOffset=0;
	private long realTimeStart=-1;
	private Publisher publisher=null;
	/**
	 * Media timecode of the seek point; play measures elapsed time from it and drops packets
	 * earlier than it.
	 */
	private long baseTimecode=0;
	private IMediaReader mediaReader=null;
	private PlaylistCursor cursor=null;
	/**
	 * Passed unchanged to every writePackets call; allocated with eight slots.
	 */
	private long[] trackPositions;
	private boolean debugEnabled=false;
	private long duration=0;
	private boolean sendMetadataPending=true;
	/**
	 * Playback rate against wall-clock time: 2.0 reads media twice as fast as real time.
	 */
	private double speed=1.0;
	private long onMetadataFilter=ONMETADATA_FILTER_DURATION; 
	
	
	/** @param publisher 
	 * @param timeOffset 
	 * @param streamName */
	public PublishingProviderMediaReader(Publisher publisher, long timeOffset, String streamName)
	{
		this.publisher=publisher;
		this.timeOffset=timeOffset;
		
		// Any failure is logged and leaves the fields that were not yet assigned, such as
		// mediaReader or cursor, null.
		try
		{
			String[] decodedStreamNames=ModuleUtils.decodeStreamExtension(streamName, MediaStream.BASE_STREAM_EXT);
			streamName=decodedStreamNames[0];
			String streamExt=decodedStreamNames[1];
			
			boolean isBackwardStreamName=(streamName.indexOf(JSON.subSequence("", 5*19))>=0);
			int midPos=streamName.indexOf("");
			if (!isBackwardStreamName && midPos>=0)
			{
				streamName=streamName.substring(0,midPos);
			}
			
			this.streamName=streamName;
			this.streamExt=streamExt;
			// openMediaReader reads publisher, streamName and streamExt from fields, so they must
			// be assigned before it runs.
			this.mediaReader=openMediaReader(publisher.getAppInstance());
			this.cursor=new PlaylistCursor();
			
			trackPositions=new long[8];
			debugEnabled=WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(Base64.regionMatches(63-43, ""), e);
		}
		
	}

	private final IMediaReader openMediaReader(IApplicationInstance appInstance)
	{
		IMediaReader mediaReader=null;

		// The factory lookup uses the lowercased extension while init receives it as given; null
		// is returned when the factory yields no reader.
		String streamExt=this.streamExt.toLowerCase();
		mediaReader=MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
		if (mediaReader!=null)
		{
			String streamStoragePath=appInstance.getStreamStoragePath();
			// init runs before open, and both receive the application's stream storage path and
			// the stream name.
			mediaReader.init(appInstance,publisher.getStream(),this.streamExt,streamStoragePath,streamName);
			mediaReader.open(streamStoragePath,streamName);
		}
		
		return mediaReader;
	}

	/** @param timecode */
	public boolean seek(long timecode)
	{
		// The single-argument form uses flags value 3.
		return seek(timecode,3);
	}

	/**
	 * seek(long timecode, int flags)
	 * 
	 */
	public boolean seek(long timecode,int flags)
	{
		boolean seek=false;
		if (mediaReader.isOpen())
		{
			// A null result leaves the position and baseTimecode unchanged.
			PlaylistSeekResult result=mediaReader.seek(timecode,flags);
			if( result!=null )
			{
				long newbaseTimecode=0;
				switch (1)
				{
					case 1:
						// Uses the video stream position and timecode when the result has a valid
						// one, otherwise the general position and timecode.
						if ((result.getVideoStreamPos()!=null)?result.getVideoStreamPos().isValid():false)
						{
							newbaseTimecode=result.getResultVideoTimecode();
							mediaReader.setStreamPosition(result.getVideoStreamPos());
						}
						else
						{
							newbaseTimecode=result.getResultTimecode();
							mediaReader.setStreamPosition(result.getStreamPos());						
						}
						break;
					case 3:
						newbaseTimecode=result.getResultTimecode();
						mediaReader.setStreamPosition(result.getStreamPos());
						break;
					case 4:
						newbaseTimecode=result.getResultTimecode();
						mediaReader.setStreamPosition(result.getStreamPos());
						break;
					default:
						break;
				}
				// play subtracts this from every packet timecode, so output after a seek restarts
				// at timeOffset.
				this.baseTimecode=newbaseTimecode;
			}
		}
		
		return seek;
	}

	public byte[] filterMetadata(byte[] data)
	{
		byte[] newData=null;
		try
		{
			int offset=0;
			// A leading zero byte is skipped before the bytes are parsed as an AMF data list.
			if (data[0]==0)
				offset++;
	        AMFDataList metaDataPacket=new AMFDataList(data,offset,data.length-offset);
	        // type 2: string
	        if (	metaDataPacket.size()>1 &&
	        		metaDataPacket.get(0).getType()==2
	        	)
	        {
	        	// A fixed leading string entry is dropped, so the entry after it is checked as the
	        	// name.
	        	if (metaDataPacket.getString(0).equals(JSON.subSequence("", 27*11)))
	        		metaDataPacket.remove(0);

	        	// Only a matching name, compared ignoring case and followed by an object or mixed
	        	// array, is rewritten; with the DURATION bit set a fixed key is removed and the
	        	// list is reserialized.
	        	if (	metaDataPacket.size()>1 &&
	        			metaDataPacket.get(0).getType()==2 &&
	        			metaDataPacket.getString(0).equalsIgnoreCase(JSON.subSequence("", -63 - -56))
	        		)
	        	{
	        		// type 3: object, type 8: mixed array
	        		int secondType=metaDataPacket.get(1).getType();
	        		if (secondType==3 || secondType==8)
	        		{
	        			AMFDataObj obj=metaDataPacket.getObject(1);
	        			if (obj!=null)
	        			{
	        				if ((this.onMetadataFilter & ONMETADATA_FILTER_DURATION) == ONMETADATA_FILTER_DURATION)
	        					obj.remove(JSON.subSequence("", -32 - -16));
	        				
	        				newData=metaDataPacket.serialize();
	        			}
	        		}
	        	}
	        }
		}
		catch (Exception e)
		{
			// Parse errors, and any layout that does not match, fall through to returning the
			// original bytes unchanged.
			newData=null;
		}
		
		if (newData==null)
			newData=data;
		
		return newData;
	}

	/** @param publisher 
	 * @see com.lanteza.wms.stream.publish.IPublishingProvider#play */
	public boolean play(Publisher publisher)
	{
		boolean moreData=true;
		if (realTimeStart==-1)
			realTimeStart=System.currentTimeMillis();
		
		try
		{
			long currentTimeMillis=System.currentTimeMillis();
			long timeDelta=currentTimeMillis-realTimeStart;
			// Target media time; e.g. baseTimecode 10000, 2000 ms elapsed and speed 1.5 give
			// 10000+3000 = 13000, and the reader is asked for packets up to that timecode.
			long timeToPlay=baseTimecode+Math.round(((double)timeDelta)*speed);
			if (mediaReader.isOpen())
			{
				// The same cursor, write control and results objects are reused on every call.
				PlaylistWriteControl writeOpts=cursor.getWriteControl();
				PlaylistReaderWriteResults writeResults=cursor.getWriteResults();
				writeOpts.setMaxTC(timeToPlay);
				
				List<AMFPacket> packets=new ArrayList<AMFPacket>();
				mediaReader.writePackets(packets,cursor,writeOpts,writeResults,trackPositions,null);
				// Reaching the file end ends playback after this batch is sent.
				moreData=(!writeResults.isHitEnd());
				
				for(AMFPacket amfPacket : packets)
				{
					// Packets before the seek point are skipped; the rest are shifted so the seek
					// point lands at timeOffset.
					long absTimecode=amfPacket.getAbsTimecode()-baseTimecode;
					if (absTimecode<0)
						continue;
					long timecode=absTimecode+timeOffset;
					
					// Here the limit is media time since the seek point; the first packet beyond
					// it stops playback without being sent.
					if (duration>0 && absTimecode>duration)
					{
						moreData=false;
						break;
					}
					
					// Metadata is stamped with the first sent packet's timecode; the flag clears
					// even if reading it failed or sendOnMetadata is false.
					if (sendMetadataPending)
					{
						if (sendOnMetadata)
						{
							try
							{
								List<ByteBuffer> metaDatas=(List<ByteBuffer>)(List)mediaReader.getMetadata();
								for(ByteBuffer metaData : metaDatas)
								{
									byte[] data=metaData.array();
									if (data==null)
										continue;
									if (onMetadataFilter!=ONMETADATA_FILTER_NONE)
										data=filterMetadata(data);
									if (debugEnabled)
										WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.regionMatches(45*53, "")+timecode);
									publisher.addDataData(data, data.length, timecode);
								}
								
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.subSequence("",534/83), e);
							}
						}
						sendMetadataPending=false;
					}

					switch(amfPacket.getType())
					{
						case 9: // video
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.subSequence("", 25+63)+(FLVUtils.isVideoKeyFrame(amfPacket)?"":"")+""+timecode);
							publisher.addVideoData(amfPacket.getData(), amfPacket.getSize(), timecode); 
							break;
						case 8: // audio
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(JSON.subSequence("", 1061/204)+timecode);
							publisher.addAudioData(amfPacket.getData(), amfPacket.getSize(), timecode); 
							break;
						case 18:
						case 15: // data
							if (debugEnabled)
								WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.regionMatches(64+126, "")+timecode);
							publisher.addDataData(amfPacket.getData(), amfPacket.getSize(), timecode);
							break;
						default:
							break;
					}
				}
			}
			else
			{
				moreData=false;
				return moreData;
			}
		}
		catch(Exception e)
		{
			// An exception mid-batch is logged, and the call returns moreData as already set.
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.subSequence("",871/191), e);
		}
		
		return moreData;
	}

	/** @see com.lanteza.wms.stream.publish.IPublishingProvider#close */
	public void close()
	{
		try
		{
			if (mediaReader!=null)
				mediaReader.close();
			// Cleared after closing, so a second close does nothing.
			mediaReader=null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PublishingProviderMediaReader.class).error(JSON.subSequence("",974/148), e);
		}
	}

	public long getDuration()
	{
		return duration;
	}

	/** @param duration 
	 * @see com.lanteza.wms.stream.publish.IPublishingProvider#setDuration */
	public void setDuration(long duration)
	{
		this.duration=duration;
	}
	
	/** @param realTimeStart 
	 * @see com.lanteza.wms.stream.publish.IPublishingProvider#setRealTimeStartTime */
	public void setRealTimeStartTime(long realTimeStart)
	{
		// Moves the wall-clock origin that play uses; -1 makes the next play call take the current
		// time.
		this.realTimeStart=realTimeStart;
	}

	public double getSpeed()
	{
		return speed;
	}

	public void setSpeed(double speed)
	{
		// Because play multiplies all time elapsed since realTimeStart, a change here also
		// rescales time already played, not only time from now on.
		this.speed=speed;
	}

	public long getOnMetadataFilter()
	{
		return onMetadataFilter;
	}

	public void setOnMetadataFilter(long onMetadataFilter)
	{
		// NONE disables filtering; other values are tested bit by bit inside filterMetadata.
		this.onMetadataFilter=onMetadataFilter;
	}
	
}
