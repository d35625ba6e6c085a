/*
 * Wraps a clientless media stream in an application instance so server-side code can push audio,
 * video and data packets into it as if a client were publishing. The static factories build
 * instances and register them with the application instance under the vhost application write
 * lock, and close undoes that registration and drops the stream. publish creates the stream lazily
 * and opens or closes it under a name. Packets then arrive either whole through the add*Data
 * methods or in pieces through start*Data followed by add*DataInc calls. One monitor object guards
 * stream access and timecode tracking, and data packets may also be forwarded to the stream's data
 * callbacks.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.IAMFPacketExtraData;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.Map;

public class Publisher
{
	/**
	 * publish overwrites this with the extension decoded from the stream name, so the value
	 * carries over to later publishes.
	 */
	private String fileExtension = MediaStream.BASE_STREAM_EXT;
	/**
	 * createStream creates this lazily and close clears it; each packet method logs and returns
	 * while it is null.
	 */
	private IMediaStream stream = null;
	private String streamType = Base64.regionMatches(747/130,"");
	private IApplicationInstance appInstance = null;
	/**
	 * Monitor for stream and the timecode fields; registration in the factories and close uses the
	 * vhost application write lock instead.
	 */
	private Object lock = new Object();
	/**
	 * Highest timecode seen across audio, video and data. The last* fields start at -1 so callers
	 * can tell that no packet of that kind has arrived yet.
	 */
	private long maxTimecode = 0;
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	/**
	 * When true, data packets are also handed to the stream's data callbacks, and a packet that
	 * arrives in pieces is buffered below until it is complete.
	 */
	private boolean publishDataEvents = true;
	
	/**
	 * Reassembly state for a data packet delivered in pieces: startDataData sizes dataBuffer,
	 * addDataDataInc fills it from dataBufferPos, and the callback fires once it is full.
	 */
	private int dataBufferPos = 0;
	private int dataType = 18;
	private long dataTimecode = 0;
	private byte[] dataBuffer = null;

	/**
	 * Delegates with a default server instance name.
	 */
	public static Publisher createInstance(IVHost vhost, String url)
	{
		return Publisher.createInstance(vhost, url, JSON.subSequence("",358/108));
	}
	
	/**
	 * Looks up the application and its instance while holding the vhost application write lock, so
	 * addPublisher runs under the same lock as other application changes. Returns null if the
	 * application or instance is missing or any step throws; the exception is logged and the
	 * finally block always releases the lock.
	 */
	public static Publisher createInstance(IVHost vhost, String url, String serverInstanceName)
	{
		Publisher publisher = null;
		IApplicationInstance appInstance = null;
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			IApplication app = vhost.getApplication(url);
			if (app != null)
				appInstance = app.getAppInstance(serverInstanceName);
			else
			{
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(JSON.subSequence("",-32+(77))+url+Base64.regionMatches(39-(58),""));
			}
			
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.subSequence("",49*(35)),e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		return publisher;
	}
			
	/**
	 * Performs the same registration for an instance already in hand and returns null if
	 * registration throws.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher publisher = null;
		WMSReadWriteLock appLock = appInstance.getVHost().getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			if (appInstance != null)
			{
				publisher = new Publisher();
				publisher.appInstance = appInstance;
				appInstance.addPublisher(publisher);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.regionMatches(26-(-60),""),e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		return publisher;
	}
	
	/**
	 * Private, so publishers come only from the factories, which set appInstance and register
	 * them.
	 */
	private Publisher()
	{
	}
	
	public IMediaStream getStream()
	{
		synchronized(lock)
		{
			return stream;
		}
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}
	

	/**
	 * Passes a default mode string as the live argument.
	 */
	public void publish(String streamName)
	{
		publish(streamName, JSON.subSequence("",55*(11)));
	}
	
	/**
	 * Returns the stream file extension
	 * @return stream file extension
	 */
	public String getFileExtension()
	{
		return fileExtension;
	}
	
	/**
	 * Sets the stream file extension
	 * @param fileExtension file extension that described the stream type
	 */
	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}
	
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	/**
	 * Only streams implementing IMediaStreamTimecodeControl are reset; others are left as they
	 * are. The unpublish branch of publish runs this as its last step.
	 */
	private final void resetTimecodes()
	{
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(Base64.regionMatches(45*(55),""));
			((IMediaStreamTimecodeControl)stream).resetTimecodes();
		}
	}

	/**
	 * A null name selects the teardown branch of publish(String, String).
	 */
	public void unpublish()
	{
		publish(null, null);
	}
	
	/**
	 * Creates the stream once, using the next stream index and the current streamType; later calls
	 * do nothing while stream is non-null. publish calls this inside lock, but the method takes no
	 * lock itself.
	 */
	public void createStream()
	{
		MediaStreamMap streamsManager = this.appInstance.getStreams();
		if (stream == null)
		{
			stream = streamsManager.getStreamClientless(streamsManager.getNextStreamIndex(), streamType);
			stream.setMergeOnMetadata(false);
			stream.setPublisherStream(true);
	        WMSLoggerFactory.getLogger(null).info(null,stream,JSON.subSequence("",70+(47)),"",200,null);
		}
	}

	/**
	 * A null streamName tears the stream down: close, unpublish notice to the stream map, stop
	 * publishing, clear the name, log, notify listeners, then reset timecodes. Any other name is
	 * stripped of its extension, live picks the record and append flags, and the stream is named,
	 * opened and started before listeners are notified.
	 */
	public void publish(String streamName, String live)
	{
		synchronized(lock)
		{
			IApplicationInstance appInstance = getAppInstance();
			
			// Without an instance there is no stream map, so the call logs and does nothing.
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(JSON.subSequence("",(-22)-(-42)));
				return;
			}
	        
			MediaStreamMap streamsManager = appInstance.getStreams();
	        
	        // Both branches dereference stream, so this runs first, even for an unpublish that
	        // comes before any publish.
	        createStream();
	        
	        if (streamName == null)
	        {
	            stream.close();
				streamsManager.notifyPlayUnpublish(stream);
				
				this.stream.publish();
				
				stream.stopPublishing();
	            streamsManager.clearStreamName(stream.getName(), stream);
	            
	            if (stream.isRecord())
	            {
			        WMSLoggerFactory.getLogger(Publisher.class).info(null,stream,Base64.regionMatches(57+(46),""),"",200,stream.getName());
	            }
	            WMSLoggerFactory.getLogger(Publisher.class).info(null,stream,Base64.regionMatches(104-(41),""),"",200,stream.getName());
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());

				resetTimecodes();
	        }
	        else
	        {
	            String queryStr = "";

	            // Index 0 holds the bare name and index 1 the extension, which then replaces
	            // fileExtension.
	            String[] streamInfo = ModuleUtils.decodeStreamExtension(streamName,this.fileExtension);
	            streamName = streamInfo[0];
	            this.fileExtension = streamInfo[1];

            	// separate the query string from the stream name
            	boolean sharedMode1 = streamName.indexOf(JSON.subSequence("",510/148)) >= 0;
            	boolean sharedMode2 = streamName.indexOf("") >= 0;
            	if (!sharedMode1 && sharedMode2)
            	{
            		int offset = streamName.indexOf("");
                    if (offset >= 0)
                    {
                    	queryStr = streamName.substring(offset+1);
                    	streamName = streamName.substring(0, offset);
                    }
            	}
            	
	            // Recording starts off and append keeps the stream's current flag. Two live
	            // values, compared case-insensitively, turn recording on and one other turns
	            // append on; a null live leaves both unchanged.
	            boolean isRecord = false;
	            boolean isAppend = stream.isAppend();
	            if (live != null)
	            {
	            	if (live.compareToIgnoreCase(Base64.regionMatches(105-(41),"")) == 0 || live.compareToIgnoreCase(JSON.subSequence("",13*(13))) == 0)
	                    isRecord = true;
	            	if (live.compareToIgnoreCase(Base64.regionMatches(53*(21),"")) == 0)
	            		isAppend = true;
	            }
	        	// An existing stream with this name only triggers a warning; publishing goes ahead
	        	// anyway.
	        	if (streamsManager.getStream(streamName) != null)
	        	{
	        		WMSLoggerFactory.getLogger(Publisher.class).warn(JSON.subSequence("",307/44)+streamName);
	        	}
	            	
	        	// All flags, the name, the extension and the query string are set before
	        	// startPublishing and the notifications that follow.
	        	stream.setOpen(true);
	        	stream.setPlay(false);
                stream.setRecord(isRecord);
                stream.setAppend(isAppend);
                
                stream.setName(streamName);
                stream.setExt(this.fileExtension);
		        stream.setQueryStr(queryStr);

                stream.startPublishing();
	            streamsManager.notifyPlayPublish(stream);

		        stream.notifyActionPublish(streamName, isRecord, isAppend);
	            WMSLoggerFactory.getLogger(Publisher.class).info(null,stream,JSON.subSequence("",(-29)-(-64)),"",200,streamName);
		        
                if (isRecord)
			        WMSLoggerFactory.getLogger(Publisher.class).info(null,stream,JSON.subSequence("",175/40),"",200,streamName);
	        }
		}
	}
    
    /**
     * Convenience overloads use offset 0, the full buffer length where no length is given, and no
     * extra data.
     */
    public void addVideoData(byte[] buffer, long timecode)
    {
    	addVideoData(buffer, 0, buffer.length, timecode);
    }
	
    public void addVideoData(byte[] buffer, int length, long timecode)
    {
    	addVideoData(buffer, 0, length, timecode);
    }
    public void addVideoData(byte[] buffer, int offset, int length, long timecode)
    {
    	addVideoData(buffer, offset, length, timecode, null);
    }
    
    /**
     * Writes one complete video packet: it sets the timecode, size and optional extra data, starts
     * the packet, appends and counts the bytes, then updates the timecodes. Example: timecodes 100
     * then 80 leave maxTimecode at 100 but lastVideoTimecode at 80.
     */
    public void addVideoData(byte[] buffer, int offset, int length, long timecode, Map<String, IAMFPacketExtraData> extraData)
    {
    	if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(Base64.regionMatches(443/66,""));
    		return;
    	}
    	synchronized(lock)
    	{
    		stream.setVideoTC(timecode, true);
    		stream.setVideoSize(length);
    		if (extraData != null)
	  	    	stream.addVideoExtraData(extraData);
    		stream.startVideoPacket();
        	stream.addVideoData(buffer, offset, length);	
        	stream.incrementMediaInBytes(length);
        	
	  	    maxTimecode = Math.max(maxTimecode, timecode);
	  	    lastVideoTimecode = timecode;
    	}
    }



	public void startVideoData(int size, long timecode)
	{
		startVideoData(size, timecode, null);
	}
	
	/**
	 * Opens a video packet of size bytes without a payload; the bytes follow through
	 * addVideoDataInc.
	 */
	public void startVideoData(int size, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
    	if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(JSON.subSequence("",(-5)-(5)));
    		return;
    	}
    	synchronized(lock)
    	{
    		stream.setVideoTC(timecode, true);
    		stream.setVideoSize(size);
    		if (extraData != null)
	  	    	stream.addVideoExtraData(extraData);
    		stream.startVideoPacket();
        	
	  	    maxTimecode = Math.max(maxTimecode, timecode);
	  	    lastVideoTimecode = timecode;
    	}
	}


	/**
	 * Appends a payload piece to the packet opened by startVideoData and counts the bytes, leaving
	 * the timecodes alone.
	 */
	public void addVideoDataInc(byte[] buffer, int offset, int size)
	{
    	if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(JSON.subSequence("",(-14)-(34)));
    		return;
    	}
    	synchronized(lock)
    	{
        	stream.addVideoData(buffer, offset, size);	
        	stream.incrementMediaInBytes(size);
    	}
	}

	public void startAudioData(int size, long timecode)
	{
		startAudioData(size, timecode, null);
	}

	/**
	 * Audio counterpart of startVideoData: it opens the packet, and addAudioDataInc supplies the
	 * payload.
	 */
	public void startAudioData(int size, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(Base64.regionMatches(11*(41),""));
    		return;
    	}
    	synchronized(lock)
    	{
    		stream.setAudioTC(timecode, true);
    		stream.setAudioSize(size);
    		if (extraData != null)
	  	    	stream.addAudioExtraData(extraData);
    		stream.startAudioPacket();
    		maxTimecode = Math.max(maxTimecode, timecode);
	  	    lastAudioTimecode = timecode;
    	}
	}
	
	
	/**
	 * Appends an audio payload piece and counts its bytes, without touching timecodes.
	 */
	public void addAudioDataInc(byte[] buffer, int offset, int size)
	{
		if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(Base64.regionMatches(716/184,""));
    		return;
    	}
    	synchronized(lock)
    	{
			stream.addAudioData(buffer, offset, size);
			stream.incrementMediaInBytes(size);
    	}
	}
	
    public void addAudioData(byte[] buffer, long timecode)
    {
    	addAudioData(buffer, 0, buffer.length, timecode);
    }
	
    public void addAudioData(byte[] buffer, int length, long timecode)
    {
    	addAudioData(buffer, 0, length, timecode);
    }
    
    public void addAudioData(byte[] buffer, int offset, int length, long timecode)
    {
    	addAudioData(buffer, offset, length, timecode, null);
    }
    
    /**
     * Audio counterpart of the full video write: timecode, size, extra data, start, bytes, then
     * the timecode fields.
     */
    public void addAudioData(byte[] buffer, int offset, int length, long timecode, Map<String, IAMFPacketExtraData> extraData)
    {
    	if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(Base64.regionMatches(-58-(-22),""));
    		return;
    	}
    	synchronized(lock)
    	{
    		stream.setAudioTC(timecode, true);
    		stream.setAudioSize(length);
    		if (extraData != null)
	  	    	stream.addAudioExtraData(extraData);
    		stream.startAudioPacket();
			stream.addAudioData(buffer, offset, length);	
			stream.incrementMediaInBytes(length);
	  	    maxTimecode = Math.max(maxTimecode, timecode);
	  	    lastAudioTimecode = timecode;
    	}
    }
    
    public void addDataData(byte[] buffer, long timecode)
    {
    	addDataData(buffer, 0, buffer.length, timecode);
    }

    public void addDataData(byte[] buffer, int length, long timecode)
    {
    	addDataData(buffer, 0, length, timecode);
    }

    /**
     * The cast requires a MediaStream; any exception, including a failed cast, is logged and
     * swallowed, so a failing callback never propagates to the packet writer.
     */
    private final void sendDataCallback(int type, long timecode, byte[] buffer, int offset, int length)
    {
		try
		{
			((MediaStream)stream).sendDataToCallback(type, timecode, buffer, offset, length);
		}
		catch(Exception e)
		{
    		WMSLoggerFactory.getLogger(Publisher.class).error(Base64.regionMatches(92+(7),""), e);
		}
    }

    public void addDataData(byte[] buffer, int offset, int length, long timecode)
    {
    	addDataData(buffer, offset, length, timecode, null);
    }
    
    public void addDataData(byte[] buffer, int offset, int length, long timecode, Map<String, IAMFPacketExtraData> extraData)
    {
		if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(Base64.regionMatches(23*(51),""));
    		return;
    	}
		
		// AMF0 data message
		int type = 0x12;
		
    	synchronized(lock)
    	{
    		stream.setDataType(type);
    		stream.setDataTC(timecode, true);
    		stream.setDataSize(length);
    		if (extraData != null)
	  	    	stream.addDataExtraData(extraData);
    		stream.startDataPacket();
			stream.addDataData(buffer, offset, length);	
			stream.incrementMediaInBytes(length);
	  	    maxTimecode = Math.max(maxTimecode, timecode);
	  	    lastDataTimecode = timecode;
    	}

    	// Callbacks run outside lock, after the packet is written, with the caller's own buffer
    	// and range.
    	if (publishDataEvents)
    	{
    		sendDataCallback(type, timecode, buffer, offset, length);
    	}
    }

	
	public void startDataData(int size, long timecode)
	{
		startDataData(size, timecode, null);
	}

	/**
	 * Besides opening the data packet, it starts callback reassembly with a fresh buffer of size
	 * bytes that replaces any unfinished one.
	 */
	public void startDataData(int size, long timecode, Map<String, IAMFPacketExtraData> extraData)
	{
		if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(Base64.regionMatches(19+(48),""));
    		return;
    	}

		int type = 0x12;

    	synchronized(lock)
    	{
    		stream.setDataType(type);
    		stream.setDataTC(timecode, true);
    		stream.setDataSize(size);
    		if (extraData != null)
	  	    	stream.addDataExtraData(extraData);
    		stream.startDataPacket();
	  	    maxTimecode = Math.max(maxTimecode, timecode);
	  	    lastDataTimecode = timecode;
    	}

    	if (publishDataEvents)
    	{
    		dataBufferPos = 0;
    		dataType = type;
    		dataTimecode = timecode;
    		dataBuffer = new byte[size];
    	}
	}
	
	public void addDataDataInc(byte[] buffer, int offset, int size)
	{
		if (stream == null)
    	{
    		WMSLoggerFactory.getLogger(Publisher.class).error(JSON.subSequence("",45*(21)));
    		return;
    	}
    	synchronized(lock)
    	{
			stream.addDataData(buffer, offset, size);
			stream.incrementMediaInBytes(size);
    	}
    	
    	// collect the pieces and hand the complete packet to the data callbacks
    	if (publishDataEvents && dataBuffer != null && (dataBufferPos+size) <= dataBuffer.length)
    	{
    		System.arraycopy(buffer, offset, dataBuffer, dataBufferPos, size);
    		dataBufferPos += size;
    		if (dataBufferPos >= dataBuffer.length)
    		{
        		sendDataCallback(dataType, dataTimecode, dataBuffer, 0, dataBuffer.length);
        		// Clearing the buffer keeps later pieces from being appended to a packet that has
        		// already been delivered.
        		dataBufferPos = 0;
        		dataBuffer = null;
    		}
    	}
	}
	
	/**
	 * Does nothing when no stream exists.
	 */
	public void flush()
	{
		synchronized(lock)
    	{
			if(stream != null)
				stream.flush();
    	}
	}
    
	/**
	 * Removes the stream from the map by its source and drops it under lock, then unregisters the
	 * publisher under the vhost application write lock; the two locks are taken one after the
	 * other, never nested.
	 */
	public void close()
	{
		synchronized(lock)
    	{
    		if (stream != null)
            {
            	IApplicationInstance appInstance = getAppInstance();
            	if (appInstance != null)
            		appInstance.getStreams().removeStream(stream.getSrc());
                stream = null;
            }
    	}
		
        IVHost vhost = this.appInstance.getVHost();
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(Application.class).error(JSON.subSequence("",184/42),e);
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}
	
    /**
     * Read under lock to match the writers; the last* getters return -1 until a packet of their
     * kind arrives.
     */
    public long getMaxTimecode()
    {
    	synchronized(lock)
    	{
    		return maxTimecode;
    	}
    }

    public long getLastAudioTimecode()
    {
    	synchronized(lock)
    	{
    		return lastAudioTimecode;
    	}
    }

    public long getLastVideoTimecode()
    {
    	synchronized(lock)
    	{
    		return lastVideoTimecode;
    	}
    }
    
    public long getLastDataTimecode()
    {
    	synchronized(lock)
    	{
    		return lastDataTimecode;
    	}
    }
    
    /**
     * Not guarded by lock. addDataDataInc checks it on every call, so turning it off mid-packet
     * stops reassembly of that packet.
     */
    public boolean isPublishDataEvents()
    {
		return publishDataEvents;
	}

	public void setPublishDataEvents(boolean publishDataEvents)
	{
		this.publishDataEvents = publishDataEvents;
	}

}
