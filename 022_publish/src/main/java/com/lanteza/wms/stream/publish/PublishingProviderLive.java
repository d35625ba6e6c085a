/*
 * Relays a live stream that already exists in the application's stream map to a Publisher by
 * polling it. Each play call fetches the stream's current packet list and uses packet sequence
 * numbers to find what arrived since the last call. It forwards those packets through sendPacket,
 * which rebases timecodes and emits metadata and codec configuration once. The constructor, the
 * first play call and sendPacket share lastSeq and lastTimecode: lastSeq marks the last packet
 * delivered, and lastTimecode is the zero point of the output timeline. Play must be called
 * repeatedly; it reports false once the duration limit passes, or once the stream vanishes while
 * stopIfStreamMissing is set.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.List;

public class PublishingProviderLive extends PublishingProviderBase implements IPublishingProvider
{
	/**
	 * Added to every rebased timecode, so the output timeline starts at this value instead of
	 * zero.
	 */
	private long timeOffset=0;
	private String streamName=null;
	private boolean firstPlay=true;
	/**
	 * Sequence number of the last packet handed on; play sends only the list entries after it,
	 * treating list positions and sequence numbers as consecutive.
	 */
	private long lastSeq=-1;
	/**
	 * Timecode of the starting packet; sendPacket subtracts it from every packet and drops packets
	 * that end up negative.
	 */
	private long lastTimecode=-1;
	private long realTimeStart=-1;
	/**
	 * Starts true so the first video sent is a key frame; it is set again when a poll falls so far
	 * behind that packets were lost.
	 */
	private boolean waitingForKeyFrame=true;
	private boolean debugEnabled=false;
	private boolean sendVideoConfig=true;
	private boolean sendAudioConfig=true;
	/**
	 * Wall-clock limit in milliseconds, measured from the first play call; zero means no limit.
	 */
	private long duration=0;
	private boolean playing=true;
	private long startTime=-1;
	private boolean sendMetadata=true;
	private boolean startOnPreviousKeyFrame=false;
	/**
	 * How far back, in the units of packet timecodes, the previous-key-frame search may reach
	 * before it gives up.
	 */
	private long startOnPreviousBufferTime=4100;
	/**
	 * Video time between the chosen start key frame and the newest packet at first play; later
	 * polls hold back this much of the newest video, so the output keeps the same lag.
	 */
	private long keyFrameLeadTime=0;
	private boolean stopIfStreamMissing=true;
	
	/** @param publisher 
	 * @param timeOffset 
	 * @param streamName */
	public PublishingProviderLive(Publisher publisher, long timeOffset, String streamName)
	{
		this.timeOffset=timeOffset;
		this.streamName=streamName;
		
		IApplicationInstance appInstance=publisher.getAppInstance();
		// With no stream or no packets yet, lastSeq and lastTimecode keep their -1 defaults and
		// the first play call sets the start point; debug logging also stays off in that case.
		IMediaStream stream=appInstance.getStreams().getStream(this.streamName);
		if (stream==null)
			return;
		
		List<AMFPacket> packets=stream.getPlayPackets();
		if (packets.size()==0)
			return;
		
		// The newest packet, so by default output begins at the live edge.
		AMFPacket firstPacket=(AMFPacket)packets.get(packets.size()-1);
		lastSeq=firstPacket.getSeq();
		lastTimecode=firstPacket.getAbsTimecode();
		
		debugEnabled=WMSLoggerFactory.getLogger(PublishingProviderLive.class).isDebugEnabled();
		
	}

	/** @see com.lanteza.wms.stream.publish.IPublishingProvider#close */
	public void close()
	{
	}

	/** @param publisher 
	 * @see com.lanteza.wms.stream.publish.IPublishingProvider#play */
	public boolean play(Publisher publisher)
	{
		
		IApplicationInstance appInstance=publisher.getAppInstance();
		MediaStreamMap streams=appInstance.getStreams();
		
		long currentTimeMillis=System.currentTimeMillis();
		// startTime is pinned on the first call, so the duration limit counts wall-clock time
		// since playback began.
		if (startTime<0)
			startTime=currentTimeMillis;
		if (duration>0 && (currentTimeMillis-startTime)>=duration)
		{
			playing=false;
			return playing;
		}
		
		IMediaStream stream=streams.getStream(this.streamName);
		if (stream==null)
        {
    		// With stopIfStreamMissing false, the provider keeps returning true and looks the
    		// stream up again on the next call.
    		if (stopIfStreamMissing)
    			playing=false;
			return playing;
        }
		
		List<AMFPacket> packets=stream.getPlayPackets();
		// An empty buffer does not end playback; the caller simply polls again.
		if (packets.size()==0)
			return playing;
		
		if (realTimeStart<0)
			realTimeStart=currentTimeMillis;
	
		if (firstPlay)
		{
			// By default, start at the newest packet and push the stream's last key frame ahead of
			// it.
			AMFPacket firstPacket=(AMFPacket)packets.get(packets.size()-1);
			AMFPacket videoKeyFrame=stream.getLastKeyFrame();

			if (startOnPreviousKeyFrame)
			{
				long bufferedDuration=0;
				long lastPacketTc=-1;
				
				// walk back through the video packets, within the buffer time, to the nearest key frame
				int packetIndex=packets.size()-1;
				while(packetIndex>=0)
				{
					AMFPacket videoPacket=packets.get(packetIndex);
					if (videoPacket==null || videoPacket.getType()!=9)
					{
						packetIndex--;
						continue;
					}
					
					long videoPacketTc=videoPacket.getAbsTimecode();
					if (lastPacketTc>=0)
					{
						// A negative gap between consecutive video packets counts as 0 and one
						// above 1500 counts as 33, so a single timecode jump cannot use up the
						// buffer time.
						long tcGap=lastPacketTc-videoPacketTc;
						if (tcGap<0)
							tcGap=0;
						//check if gap is too big
						if (tcGap>1500)
						{
							tcGap=33;
						}
						
						bufferedDuration+=tcGap;
						// Once the summed gaps reach startOnPreviousBufferTime (4100 by default)
						// without a key frame, the search stops and the default start is kept.
						if (bufferedDuration>=startOnPreviousBufferTime)
							break;
					}
					lastPacketTc=videoPacketTc;
					
					if (FLVUtils.isVideoKeyFrame(videoPacket))
					{
						// A buffered key frame becomes the start packet and is sent in order with
						// the rest, so the separate last-key-frame send is cancelled.
						firstPacket=videoPacket;
						videoKeyFrame=null;
						
						// get the duration of the segment
						long segmentDuration=0;
						long lastFrameTc=videoPacketTc;
						// Sums the clamped gaps from this key frame forward to the newest video
						// packet; e.g. video at 1000 (key), 1033, 1066 and 1100 gives 33+33+34 =
						// 100 as the lead time.
						for(int ii=packetIndex+1;ii<packets.size();ii++)
						{
							videoPacket=packets.get(ii);
							if (videoPacket==null || videoPacket.getType()!=9)
							{
								continue;
							}
							
							long tcGap=videoPacket.getAbsTimecode()-lastFrameTc;
							if (tcGap<0)
								tcGap=0;
							//check if gap is too big
							if (tcGap>1500)
							{
								tcGap=33;
							}
							
							lastFrameTc=videoPacket.getAbsTimecode();
							segmentDuration+=tcGap;
						}
						keyFrameLeadTime=segmentDuration; 
						
						break;
					}
					packetIndex--;
				}
			}
			
			if (firstPacket!=null)
			{
				// One less than the start packet's sequence number, so the delivery loop below
				// includes the start packet itself.
				lastSeq=firstPacket.getSeq()-1;
				lastTimecode=firstPacket.getAbsTimecode();
			}
				
			// The null-packet call sends pending metadata and an empty audio packet at the start
			// time. The key frame is then forced to lastTimecode, so its rebased time is
			// timeOffset however old the frame is, and its video config goes out first.
			if (videoKeyFrame!=null)
			{
				// make sure we send the video codec info
				sendPacket(stream, publisher, null, lastTimecode);
				sendPacket(stream, publisher, videoKeyFrame, lastTimecode);
			}
			
			firstPlay=false;
		}
		
		AMFPacket lastPacket=(AMFPacket)packets.get(packets.size()-1);
		// New packets exist only when the newest sequence number differs from the last one sent.
		if (lastPacket.getSeq()!=lastSeq)
		{
			WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.subSequence("", 975/214) + packets.size() + "" +lastPacket.getSeq() + ""+ lastSeq);
			// Maps sequence numbers onto list indexes; e.g. 10 packets, newest seq 50 and lastSeq
			// 45 give startIndex 10-5 = 5, covering seqs 46 to 50.
			int startIndex=(int)(packets.size()-(lastPacket.getSeq()-lastSeq));
			// A negative index means packets left the buffer since the last call, so delivery
			// restarts at the oldest one and waits for a key frame.
			if (startIndex<0)
			{
				waitingForKeyFrame=true;
				startIndex=0;
			}
			
			int endIndex=packets.size();
			// Moves endIndex back from the end while the summed clamped video gaps stay below
			// keyFrameLeadTime-1, holding those newest packets for a later call; e.g. with lead
			// 100 and gaps of 33, sums of 33 and 66 each move it back and 99 stops, so the two
			// newest video frames wait.
			if (keyFrameLeadTime>0)
			{
				long segmentDuration=0;
				
				long lastFrameTc=-1;
				int packetIndex=packets.size()-1;
				while(packetIndex>=0)
				{
					AMFPacket videoPacket=packets.get(packetIndex);
					if (videoPacket!=null && videoPacket.getType()==9)
					{
						long videoPacketTc=videoPacket.getAbsTimecode();

						if (lastFrameTc>=0)
						{
							// get the duration of the segment
							long tcGap=lastFrameTc-videoPacketTc;
							if (tcGap<0)
								tcGap=0;
							//check if gap is too big
							if (tcGap>1500)
							{
								tcGap=33;
							}
								
							segmentDuration+=tcGap;
							
							if (segmentDuration>=(keyFrameLeadTime-1))
							{
								break;
							}
							
							endIndex=packetIndex+1;
						}
						
						lastFrameTc=videoPacketTc;
					}
					packetIndex--;
				}
			}
			
			for(int ii=startIndex;ii<endIndex;ii++)
			{
				AMFPacket packet=(AMFPacket)packets.get(ii);
				// Non-video packets pass while waiting; video is skipped until a key frame
				// arrives, which clears the wait.
				if (waitingForKeyFrame && packet.getType()==9)
				{
					// wait for key frame
					if (FLVUtils.isVideoKeyFrame(packet)==false)
						continue;
					waitingForKeyFrame=false;
				}
				sendPacket(stream, publisher, packet, -1);
				// Only packets the loop reaches advance lastSeq, so packets held back by endIndex
				// are picked up on a later call.
				lastSeq=packet.getSeq();
			}
		}
		
		return playing;
	}
	
	/**
	 * Rebases a packet onto the output timeline and forwards it by type. A forceTc of 0 or more
	 * replaces the packet's own timecode, and a null packet, used only with forceTc set, sends an
	 * empty audio packet. E.g. lastTimecode 5000, packet at 5040 and timeOffset 1000 give 1040.
	 */
	private final void sendPacket(IMediaStream stream, Publisher publisher, AMFPacket packet, long forceTc)
	{
		long packetTimecode=forceTc<0?packet.getAbsTimecode():forceTc;
		long adjustedTimecode=packetTimecode-this.lastTimecode;
		if (adjustedTimecode<0)
		{
			// Packets older than the start point are dropped before metadata is considered, so
			// metadata waits for the first packet that survives.
			return;
		}
			
		adjustedTimecode+=this.timeOffset;
		
		// Metadata is sent once, on the first surviving packet; the flag clears even when
		// sendOnMetadata is false or the provider throws.
		if (sendMetadata)
		{
			if (sendOnMetadata)
			{
				try
				{
					IMediaStreamMetaDataProvider metaDataProvider=stream.getMetaDataProvider();
					if (metaDataProvider!=null)
					{
						List<AMFPacket> metaDataPackets=new ArrayList<AMFPacket>();
						// forceTc is passed as is, which is -1 for ordinary packets.
						metaDataProvider.onStreamStart(metaDataPackets, forceTc);
						for(AMFPacket metaDataPacket : metaDataPackets)
						{
							if (metaDataPacket!=null && metaDataPacket.getSize()>0)
							{
								byte[] data=metaDataPacket.getData();
								if (data==null)
									continue;
								if (debugEnabled)
									WMSLoggerFactory.getLogger(PublishingProviderLive.class).info(Base64.regionMatches(59*45, "")+adjustedTimecode);
								publisher.addDataData(data, data.length, adjustedTimecode);
							}
						}
					}
				}
				catch(Exception e)
				{
					// A metadata failure is logged, and the packet itself is still sent.
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).error(JSON.subSequence("", 86+47), e);
				}
					
			}
			
			sendMetadata=false;
		}
		
		if (packet==null)
		{
			if (debugEnabled)
				WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.subSequence("", 52-57)+(adjustedTimecode)+JSON.subSequence("", 639/151));
			publisher.addAudioData(new byte[0], 0, adjustedTimecode);
			return;
		}
	
		switch(packet.getType())
		{
			case 8: // audio
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.subSequence("", 1106/180)+adjustedTimecode+""+packet.getSeq());
				// Codec configuration is sent once, just before the first audio packet, looked up
				// for that packet's timecode and stamped with the same output time.
				if (sendAudioConfig)
				{
					AMFPacket audioConfigPacket=stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
					if (audioConfigPacket!=null)
						publisher.addAudioData(audioConfigPacket.getData(),audioConfigPacket.getSize(),adjustedTimecode);
					sendAudioConfig=false;
				}
				
				publisher.addAudioData(packet.getData(), packet.getSize(), adjustedTimecode);
				break;
			case 9: // video
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(JSON.subSequence("", 49*15)+(FLVUtils.isVideoKeyFrame(packet)?"":"")+""+adjustedTimecode+""+packet.getSeq());
				// The same once-only rule applies to the video codec configuration.
				if (sendVideoConfig)
				{
					AMFPacket videoConfigPacket=stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
					if (videoConfigPacket!=null)
						publisher.addVideoData(videoConfigPacket.getData(),videoConfigPacket.getSize(),adjustedTimecode);
					sendVideoConfig=false;
				}
				publisher.addVideoData(packet.getData(), packet.getSize(), adjustedTimecode);
				break;
			// Types 15 and 18 are both forwarded as data.
			case 15:
			case 18: // data
				if (debugEnabled)
					WMSLoggerFactory.getLogger(PublishingProviderLive.class).debug(Base64.regionMatches(13-48, "")+adjustedTimecode+""+packet.getSeq());
				publisher.addDataData(packet.getData(), packet.getSize(), adjustedTimecode);
				break;
			default: 
				break;
		}
	}

	/** @param timecode */
	public boolean seek(long timecode)
	{
		// Live streams cannot be repositioned; both seek overloads report false.
		return false;
	}

	/**
	 * seek(long timecode, int flags)
	 * 
	 */
	public boolean seek(long timecode,int flags)
	{
		return false;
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
		// Replaces the wall-clock start that play otherwise records on the first call that finds
		// packets.
		this.realTimeStart=realTimeStart;
	}
	
	/** isStartOnPreviousKeyFrame
	 * 
 	 * @return boolean */
	public boolean isStartOnPreviousKeyFrame()
	{
		return this.startOnPreviousKeyFrame;
	}

	/** setStartOnPreviousKeyFrame
	 * 
	 * @param startOnPreviousKeyFrame 
 	 */
	public void setStartOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		// Read only during the first play call, so it must be set before playback starts.
		this.startOnPreviousKeyFrame=startOnPreviousKeyFrame;
	}

	/** getStartOnPreviousBufferTime */
	public long getStartOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	/** setStartOnPreviousBufferTime
	 * 
	 * @param startOnPreviousBufferTime */
	public void setStartOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		// Used only by the first play call's key-frame search.
		this.startOnPreviousBufferTime=startOnPreviousBufferTime;
	}
	
	public boolean isStopIfStreamMissing()
	{
		return stopIfStreamMissing;
	}

	public void setStopIfStreamMissing(boolean stopIfStreamMissing)
	{
		this.stopIfStreamMissing=stopIfStreamMissing;
	}
}
