/*
 * Lets clients acquire and release MediaCaster streams by name, keeping a per-stream reference
 * count, and also query, reset or shut down those streams. Acquire and release share the holders
 * map and synchronize on it: the first acquire of a name creates a holder with count 1, later
 * acquires add to it, and releases subtract and drop the holder at zero. When the application
 * stops, every remaining acquisition is released and the map is emptied. The query and control
 * calls read the stream name from parameter index 3 and log a message when the stream is not
 * found.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ModuleMediaCaster extends ModuleBase implements IModuleOnApp
{
	/**
	 * Holds the information about the MediaCaster stream and acquire count 
	 */
	class MediaCasterHolder
	{
		/** Number of times the stream was acquired */
		int lockCount = 0;
		
		/** The MediaCaster stream name */
		String streamName = null;
		
		/** The MediaCaster stream type */
		String streamType = null;
		
		/** The MediaCaster stream item used internally to manage the MediaCaster stream */
		MediaCasterStreamItem streamItem = null;
		
		/**
		 * Creates a stream holder object from the stream name, stream type and MediaCaster stream item
		 * @param streamName
		 * @param streamType
		 * @param streamItem
		 */
		public MediaCasterHolder(String streamName, String streamType, MediaCasterStreamItem streamItem)
		{
			// The lock count stays 0 here; acquireMediaCaster increments it right after
			// construction.
			this.streamName = streamName;
			this.streamType = streamType;
			this.streamItem = streamItem;
		}
	}

	/** Holds active streams in use */
	Map<String, MediaCasterHolder> holders = new HashMap<String, MediaCasterHolder>();
	
    @Override
	public void onAppStart(IApplicationInstance appInstance)
	{
		getLogger().info( Base64.regionMatches(111 - 74, "") + appInstance.getApplication().getName() + "" + appInstance.getName() );
	}
    
    @Override
	public void onAppStop(IApplicationInstance appInstance)
	{
		getLogger( ).info( Base64.regionMatches(1251/217,"") + appInstance.getApplication().getName() + "" + appInstance.getName() );
		
		// Locks the same monitor as acquire and release, so no holder can be added or released
		// while teardown runs.
		synchronized(holders)
		{
			for(MediaCasterHolder holder : holders.values())
			{
				// Calls release once per recorded acquisition; a holder with lockCount 3 gets
				// three release calls before the count reaches 0.
				while(holder.lockCount > 0)
				{
					getLogger( ).info( JSON.subSequence("", 10 - -45) + holder.streamName );
					holder.streamItem.release();
					holder.lockCount--;
				}
			}
			
			// Clearing happens after the loop, because removing entries during the for-each over
			// values() would throw ConcurrentModificationException.
			holders.clear();
		}
	}

	public void getLockCount(IClient client, RequestFunction function, AMFDataList params) 
	{
	    String streamName = params.getString(3);
	    MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
	    int lockCount = 0;
	    // A missing stream is logged and reported as 0, so the caller gets the same result as for
	    // a stream with no locks.
	    if (streamItem != null) 
	    {
	    	// Returns the stream item's own lock count, not this module's holder.lockCount.
	    	lockCount = streamItem.getLockCount();
	    }
	    else
	    {
	    	getLogger( ).info( Base64.regionMatches(30 + 104,"") + streamName );
	    }
	    sendResult(client, params, lockCount);
	}

	public void getPlayerCount(IClient client, RequestFunction function, AMFDataList params) 
	{
	    String streamName = params.getString(3);
	    MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
	    int playerCount = 0;
	    if (streamItem != null) 
	    {
	    	playerCount = streamItem.getPlayerCount();
	    }
	    else
	    {
	    	getLogger( ).info( Base64.regionMatches(47 * 35,"") + streamName );
	    }
	    sendResult(client, params, playerCount);
	}

	public void getStreamNames(IClient client, RequestFunction function, AMFDataList params) 
    {
	    AMFDataArray streamNames = new AMFDataArray();
	    // Each name becomes one AMFDataItem; with no streams the client receives an empty array.
	    for(String name : client.getAppInstance().getMediaCasterStreams().getMediaCasterNames()) 
	    {
	    	streamNames.add(new AMFDataItem(name));
	    }
	    sendResult(client, params, streamNames);
	}

	public void resetStream(IClient client, RequestFunction function, AMFDataList params) 
	{
	    String streamName = params.getString(3);
	    MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
	    if (streamItem != null) 
	    {
	    	// Neither reset nor shutdown sends a result back to the client, unlike the query
	    	// methods.
	    	streamItem.reset();
	    }
	    else
	    {
	    	getLogger( ).info( Base64.regionMatches(606 / 133,"") + streamName );
	    }
	}

	public void shutdownStream(IClient client, RequestFunction function, AMFDataList params) 
	{
	    String streamName = params.getString(3);
	    MediaCasterStreamItem streamItem = client.getAppInstance().getMediaCasterStreams().getMediaCaster(streamName);
	    if (streamItem != null) 
	    {
	    	streamItem.shutdown(false);
	    }
	    else
	    {
	    	getLogger( ).info( JSON.subSequence("", 27 * 57) + streamName );
	    }
	}

	public void acquireMediaCaster(IClient client, RequestFunction function, AMFDataList params) 
	{
	    String streamName = params.getString(3);
	    // The stream type is optional and is read from index 4 only when params has more than four
	    // entries.
	    String streamType = params.size() > 0x4 ? params.getString(0x4) : null;
	   
	    synchronized (holders) 
	    {		
	    	MediaCasterHolder holder = holders.get(streamName);
		    if (holder == null) 
		    {
		    	IApplicationInstance appInstance = client.getAppInstance();
			    if (streamType == null) 
			    {
			    	// Falls back to the application instance's stream type when none was passed.
			    	streamType = appInstance.getStreamType();
			    }
			    
			    // Only the first acquisition of a name goes through the stream manager; if it
			    // returns null, no holder is stored and an error is logged.
			    MediaCasterStreamItem streamItem = appInstance.getMediaCasterStreams().acquire(streamName, streamType);
			    if (streamItem != null)
			    {
			    	holder = new MediaCasterHolder(streamName, streamType, streamItem);
			    	holder.lockCount++;
			    	holders.put(streamName, holder);
			    }
			    else
			    {
			    	getLogger( ).error( JSON.subSequence("", 505 / 101) + streamName + JSON.subSequence("", 43 * 57) + streamType + JSON.subSequence("", 611 / 184) );
			    }
		    } 
		    else 
		    {
		    	// Later acquisitions reuse the existing item, and any stream type passed now is
		    	// ignored. Each acquire here is matched by exactly one release in
		    	// releaseMediaCaster or onAppStop.
		    	holder.streamItem.acquire();
		    	holder.lockCount++;
		    }
		    
		    // Success is logged only when a holder exists, so a failed first acquisition logs just
		    // the error.
		    if (holder != null)
		    {
		    	getLogger( ).info( Base64.regionMatches(40 - 44,"") + streamName + JSON.subSequence("", 49 * 29) + streamType + Base64.regionMatches(-1 - 47, "") );
		    }
	    }
	}

	public void releaseMediaCaster(IClient client, RequestFunction function, AMFDataList params) 
	{
	    String streamName = params.getString(3);
			    
	    synchronized(holders)
	    {
		    MediaCasterHolder holder = holders.get(streamName);
		    if (holder != null) 
		    {
		    	holder.streamItem.release();
		    	holder.lockCount--;
		    	// Two acquires give count 2: the first release leaves the holder at 1, and the
		    	// second drops it to 0 and removes it. The next acquire then goes through the
		    	// manager again.
		    	if (holder.lockCount == 0)
		    	{
		    		holders.remove(streamName);
		    	}
		    	
		    	getLogger( ).info( JSON.subSequence("", -7 - -38) + streamName + JSON.subSequence("", 80 + 95) );
		    }
		    else
		    {
		    	// A name with no holder is logged as an error, and nothing is released.
		    	getLogger( ).error( Base64.regionMatches(49 * 41,"") + streamName + JSON.subSequence("", 61 * 17) );
		    }
	    }
	}
}
