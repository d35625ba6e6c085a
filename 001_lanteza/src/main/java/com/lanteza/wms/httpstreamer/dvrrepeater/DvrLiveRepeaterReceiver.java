/*
 * Reassembles DVR repeater packets that an origin sends over a live stream's video channel, and
 * applies them to the edge's DVR stream manager. Video arrives in pieces through addVideoData,
 * which copies them into videoBuffer until dataSize bytes have arrived. The whole packet is then
 * decoded as a DvrRepeaterHolder and dispatched by its repeater type to manifest, state, reset,
 * store-removal or heartbeat calls. Audio and data pieces are only counted, never stored.
 * resetPending is guarded by lock, starts true and is set again by close, so the next video piece
 * recreates the live packetizer as a repeater edge before any packet is handled. init must run
 * first, since it sets the stream, instance and names the other methods use.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import java.util.List;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;
	
	/**
	 * Turns on per-packet info logging; init overwrites it from a DVR property, using the current
	 * false as the default.
	 */
	private boolean debugLog = false;
	
	private IMediaStream stream = null;
	
	/**
	 * Holds the repeater packet being assembled; null between packets, and allocated at dataSize
	 * on the first piece of the next one.
	 */
	private byte[] videoBuffer = null;
	
	private String streamName = null;
	private String packetizerName = null;
	private IApplicationInstance appInstance = null;
	
	/**
	 * Starts true so the very first video piece forces a packetizer reset; addVideoData reads and
	 * clears it under lock.
	 */
	private boolean resetPending = true;
	/**
	 * Cleared after the first missing-key error, so that error is logged at most once per
	 * receiver.
	 */
	private boolean encryptionErrorPending = true;
	
	/**
	 * Guards resetPending, videoBuffer and videoLevel between the thread delivering data and close
	 * or internalResetStream.
	 */
	private Object lock = new Object();
	
	
	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);
		
		this.stream = stream;
		
		// The application instance comes from the stream's map; the stream manager lookup and the
		// context strings depend on it.
		appInstance = this.stream.getStreams().getAppInstance();
		debugLog = appInstance.getDvrProperties().getPropertyBoolean(Base64.regionMatches(990 / 230, ""),debugLog);
		
		streamName=this.stream.getName();
		// Strips id decoration from the name. When the result contains the marker string it is
		// decoded as a URL; otherwise the stripped name is used. If decoding returns null,
		// streamName keeps the full value from getName.
		String streamNameW = MediaCasterItem.parseIdString(streamName).getName();
		if (streamNameW.indexOf(Base64.regionMatches(124 - 84, ""))>=0)
		{
		    String streamNameDecoded = LiveMediaStreamURL.decodeURLToStreamName(streamNameW);
		    if(streamNameDecoded!=null)
		    {
		    	streamName = streamNameDecoded;
		    }
		}
		else
		{
		    streamName = streamNameW;
		}
		// The packetizer name selects which live packetizer and DVR stream manager this receiver
		// feeds.
		packetizerName = this.stream.getLiveStreamPacketizer();

		if(debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 33 * 25),Base64.regionMatches(33 - -11, ""),getContextStr(),streamName,packetizerName));
	}
	
	/**
	 * Builds the log prefix from the application name, instance name and stream name; before init
	 * sets appInstance, a fixed prefix plus streamName is used.
	 */
	public String getContextStr()
	{
		String contextStr = "";
		if(appInstance!=null)
		{
			contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		}
		else
			contextStr = JSON.subSequence("", -24 - 62)+streamName;
		return contextStr;
	}
	
	/**
	 * Only flags the reset; the packetizer is rebuilt on the next addVideoData call, outside lock.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logClass).info(JSON.subSequence("", 59 * 39)+getContextStr()+""+packetizerName+"");
		synchronized (lock)
		{
			resetPending = true;
		}		
	}
	
	@Override
	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 9 * 43),JSON.subSequence("", -14 - -16),getContextStr()));
		// Removes this stream's packetizer, then marks a reset so that any later video first
		// rebuilds a repeater-edge packetizer.
		stream.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		internalResetStream();
	}
	
	@Override
	public void resetTimecodes()
	{
		super.resetTimecodes();
		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(43 - 33, ""),Base64.regionMatches(41 * 53, ""),getContextStr()));		
	}
	
	/**
	 * Replaces the stream's live packetizer with a newly created one marked as repeater edge.
	 * Removal and creation both run under the map's packetizer lock, so other code taking that
	 * lock never sees the removed state. A failure is only logged.
	 */
	private final void resetLivePacketizer()
	{		
		MediaStreamMap map = stream.getStreams();
		
		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 3 * 9),Base64.regionMatches(505 / 117, ""),getContextStr(),streamName,packetizerName));
		
		try
		{
			 synchronized (map.getLiveStreamPacketizerLock())
			 {
			 	map.removeLiveStreamPacketizer(streamName, packetizerName);
		 		ILiveStreamPacketizer liveRepeaterPacketizer = map.getLiveStreamPacketizer(streamName, packetizerName, true);
		 		liveRepeaterPacketizer.setRepeaterEdge(true);
			 }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(-6 - 28, "")+e.toString());
		}
	}
	
	/**
	 * Bytes still expected for the current audio item: missing minus the bytes counted so far.
	 */
	public int getAudioMissing(int missing)
	{
		return missing-super.audioLevel;
	}
	
	public int getDataMissing(int missing)
	{
		return missing-super.dataLevel;
	}
	
	/**
	 * Read under lock because addVideoData updates videoLevel there. For example, missing 1000
	 * after a 600-byte piece gives 400.
	 */
	public int getVideoMissing(int missing)
	{
		synchronized (lock)
		{
			return missing-super.videoLevel;
		}
	}
	
	
	/**
	 * Audio is discarded; the level only counts bytes and wraps to zero once dataSize bytes have
	 * been counted.
	 */
	public void addAudioData(byte[] data, int offset, int length, int dataSize, long timecode)
	{
		super.audioLevel+=length;
		if (super.audioLevel >= dataSize)
			super.audioLevel=0;
	}
	
	/**
	 * Counts data-channel bytes the same way as audio and discards them.
	 */
	public void addDataData(byte[] data, int offset, int length, int dataSize, long timecode)
	{
		super.dataLevel+=length;
		if (super.dataLevel >= dataSize)
			super.dataLevel=0;
	}
	
	public void addVideoData(byte[] data, int offset, int length, int dataSize, long timecode)
	{
		boolean isStreamReset = false;
		byte[] holderBytes = null;
		
		// collect video data until a complete repeater packet has arrived
		synchronized (lock)
		{
			// A pending reset drops any half-assembled packet; the packetizer is recreated after
			// the lock is released.
			if(resetPending)
			{
				isStreamReset = true;
				videoBuffer = null;
				resetPending = false;
			}
			
			if (videoBuffer == null)
			{
				videoBuffer = new byte[dataSize];
				super.videoLevel=0;
			}
			
	        try
	        {
				System.arraycopy(data, offset, videoBuffer, super.videoLevel, length);
			}
	        catch(Exception e)
	        {
	        	WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 57 * 27) +getContextStr()+""+packetizerName+"", e);
	        }

			// The level advances by length even when the copy failed. With dataSize 1000, pieces
			// of 600 and 400 give levels 600 and 1000. The second completes the packet, which is
			// taken out of the buffer so the next piece starts a new one.
			super.videoLevel+=length;
			if (super.videoLevel >= dataSize)
			{
				holderBytes = videoBuffer;
				super.videoLevel=0;
				videoBuffer=null;
			}
		}

		// Done outside lock because it takes the map's packetizer lock and logs.
		if(isStreamReset)
		{
			resetLivePacketizer();
		}
		
		try
		{
	        if(holderBytes!=null)
	        {
		        // Packets are applied only when a manager is returned and it is a
		        // DvrStreamManagerBase; otherwise the completed bytes are dropped.
		        IDvrStreamManager dvrStreamMgr = DvrStreamManagerUtils.getStreamManager(appInstance, packetizerName, streamName, true);
		        if(dvrStreamMgr!=null && dvrStreamMgr instanceof DvrStreamManagerBase)
		        {
		        	dvrStreamMgr.touch(System.currentTimeMillis());
		        	// The manager's repeater shared secret and a property of the application
		        	// instance are the two keys deserialize uses.
		        	String encryptionKey = dvrStreamMgr.getEncryptionRepeaterSharedSecret();
		        	String encryptionPropertyKey = dvrStreamMgr.getApplicationInstance().getProperties().getPropertyStr(Base64.regionMatches(40 - -63, ""),null);
		        	
		        	// An encrypted packet with no shared secret configured cannot be decoded, so
		        	// it is dropped.
		        	if(DvrRepeaterHolder.sniffForEncryption(holderBytes, 0, holderBytes.length) && StringUtils.isEmpty(encryptionKey))
		        	{
		        		// report a missing edge key only once
		        		if(encryptionErrorPending)
		        		{
		        			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.subSequence("", 1002 / 159),JSON.subSequence("", 33 * 9),getContextStr(),JSON.subSequence("", 596 / 150)));
		        			encryptionErrorPending = false;
		        		}
		        		return;
		        	}
		        	
			        // A null holder means the bytes could not be decoded, and nothing is applied.
			        DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.deserialize(holderBytes, 0, holderBytes.length,encryptionKey,encryptionPropertyKey);
			        if(repeaterHolder!=null)
			        {
			        	String versionedStreamName = repeaterHolder.getVersionedStreamName();
			        	
			        	if(debugLog)
			        		WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", 90 + 93),getContextStr(),versionedStreamName,DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()),repeaterHolder));
	
			        	MediaStreamMap map = stream.getStreams();
			        	
	        			// Each repeater type maps to one stream manager call. REPEATER_START is
	        			// accepted with no action, and unknown types are logged.
	        			switch(repeaterHolder.getRepeaterType())
	        			{
						case DvrRepeaterHolder.REPEATER_START:
							break;
	        			case DvrRepeaterHolder.REPEATER_MSG:
	        				String message = repeaterHolder.getRepeaterMessage();
	        				// One message value rebuilds the packetizer as a repeater edge, as
	        				// resetLivePacketizer does, and uses it as the stream manager. A
	        				// second value adds a heartbeat item, and any other message is
	        				// ignored.
	        				if(message.equals(Base64.regionMatches(39 - 42, "")))
	        				{ 
						        synchronized (map.getLiveStreamPacketizerLock())
								{
						         	map.removeLiveStreamPacketizer(streamName, packetizerName);
			        		 		ILiveStreamPacketizer liveRepeaterPacketizer = map.getLiveStreamPacketizer(streamName, packetizerName, true);
			        		 		liveRepeaterPacketizer.setRepeaterEdge(true);
				        		 	dvrStreamMgr = (IDvrStreamManager)liveRepeaterPacketizer;
								}
	        				}
	        				else if(message.equals(Base64.regionMatches(3 * 11, "")))
	        				{
	        					dvrStreamMgr.addRepeaterHeartBeatItem();
	        				}
	        				break;
						case DvrRepeaterHolder.REPEATER_RESET:
				        	if(debugLog)
				        		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(71 + 116, ""),getContextStr(),versionedStreamName,DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType())));
				        	dvrStreamMgr.resetStream();
							break;
						case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST:
							IDvrManifest manifest = repeaterHolder.getManifest();
							dvrStreamMgr.initialManifest(versionedStreamName,manifest);
							
							break;
	        			case DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES:
	        				List<DvrManifestEntry> manifestEntries = repeaterHolder.getManifestEntries();
	        				String originRepeaterContext = repeaterHolder.getOriginRepeaterContext();
	        				dvrStreamMgr.addManifestEntries(versionedStreamName,manifestEntries,originRepeaterContext);
	        				break;
	        			case DvrRepeaterHolder.REPEATER_REMOVE_MANIFEST_ENTRIES:
	        				DvrManifestEntryRangeGroup entryRanges = repeaterHolder.getEntryRanges();
	        				if(debugLog)
	        					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(28 + 115, ""),getContextStr(),versionedStreamName,DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()),entryRanges));
	        				dvrStreamMgr.purgeManifestEntries(versionedStreamName,entryRanges);
	        				break;
	        			case DvrRepeaterHolder.REPEATER_STATE_INFO:
				        	if(debugLog)
				        		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(61 + 60, ""),getContextStr(),versionedStreamName,DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()),repeaterHolder.getState()));
	        				DvrStreamStoreState state = repeaterHolder.getState();
	        				dvrStreamMgr.stateChange(versionedStreamName,state);
	        				break;
	        			case DvrRepeaterHolder.REPEATER_DVR_STORE_INITIAL_ATTRIBUTES:
	        				int dvrWindow = repeaterHolder.getDVRWindow();
	        				dvrStreamMgr.initialAttributes(versionedStreamName,dvrWindow);	        				
	        				break;
	        			case DvrRepeaterHolder.REPEATER_REMOVE_DVR_STORE:
				        	if(debugLog)
				        		WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(11 + 125, ""),getContextStr(),versionedStreamName,DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType())));
	        				dvrStreamMgr.removeStreamStore(versionedStreamName);
	        				break;
	        			case DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST_END:
	        				dvrStreamMgr.initialManifestEnd(versionedStreamName);
	        				break;
	        			default:
	        				WMSLoggerFactory.getLogger(logClass).error(Base64.regionMatches(818 / 125, "") +repeaterHolder.getRepeaterType()+""+getContextStr()+""+packetizerName+"");
	        				break;
	        			}
			        }
		        }
		       }
			}
	        catch(Exception e)
	        {
	        	// A failure while decoding or applying a packet is logged and that packet is lost;
	        	// later pieces are still accepted.
	        	WMSLoggerFactory.getLogger(logClass).error(JSON.subSequence("", 55 + 3) +getContextStr()+Base64.regionMatches(-62 - 35, ""),e);
	        }
	}
}
