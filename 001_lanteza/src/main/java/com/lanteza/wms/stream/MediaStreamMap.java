/*
 * Keeps the registry of media streams for one application instance, plus the per-stream-name
 * helpers attached to it. Streams sit in a map keyed by a 64-bit value: the owning client or
 * connection id in the upper 32 bits and the stream index in the lower bits. A second map ties
 * registered names to streams. The getStream overloads look up or create streams, the
 * getNextStreamIndex overloads reserve free indexes with null placeholders, and destroyStream
 * tears streams down and releases their licenses. Further sections manage live packetizers and DVR
 * recorders keyed by stream name, name groups whose delayed removal is finished by doWatchdog, and
 * license holders per stream or packetizer.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.live.LiveReceiver;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{
	/**
	 * Class handle used as the logger key in getDvrRecorders.
	 */
	private static final Class<MediaStreamMap> mediaStreamMapClass = MediaStreamMap.class;

	/**
	 * Bound for stream indexes. The clientless allocator masks its counter to the low 16 bits, so
	 * the indexes it hands out stay in 1..65535.
	 */
	public static final int MAXSTREAMINDEX = 65536;							// maximum # of streams

    /**
     * Records a name group that waits for delayed removal, with the time it was scheduled in
     * System.currentTimeMillis units. doWatchdog compares addedTime plus nameGroupRemoveDelayTime
     * against the clock.
     */
    class NameGroupHolder
    {
    	long addedTime = -1;
    	MediaStreamMapGroup group = null;
    }
    
	/**
	 * Streams by 64-bit key, guarded by streamLock. A null value is a reservation made by a
	 * getNextStreamIndex overload. getStreams and getPlayingStreams skip nulls, but getCount
	 * includes them.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Registered stream name to stream, guarded by streamNamesLock. A later setStreamName for the
	 * same name replaces the earlier stream.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * License holders per stream key and license type, guarded by streamLock. destroyStream
	 * removes them together with the stream entry and then releases them.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * License holders per packetizer and license type, also guarded by streamLock.
	 * removeLiveStreamPacketizer removes and releases them.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
	/**
	 * Reverse index from a stream name to every name group that lists it. initNameGroups creates
	 * it lazily, so it stays null until a group is added or removed, and the readers below check
	 * for null.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	/**
	 * All registered name groups, created lazily like streamNameToGroup and guarded by
	 * streamNamesLock.
	 */
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next id for groups added with a negative id. getNextNameGroupId takes from the same counter,
	 * which starts at 1.
	 */
	protected long nameGroupId = 1;
	/**
	 * Delay in milliseconds before a removed name group's entries are dropped. With 0 they are
	 * dropped at once; a positive value schedules them for doWatchdog. A negative value keeps
	 * removed groups in place, because removeNameGroupEntries then neither drops nor schedules
	 * them.
	 */
	protected int nameGroupRemoveDelayTime = 0;
	/**
	 * Groups waiting for delayed removal, keyed by group name. addNameGroup deletes the entry for
	 * a re-added name, which cancels the pending removal.
	 */
	protected Map<String, NameGroupHolder> nameGroupDelayRemoveMap = new HashMap<String, NameGroupHolder>();
	
	/**
	 * Guards streams, streamLicenses and packetizerLicenses; outside callers get it through
	 * getStreamListLock.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Guards streamNames, nameGroups, streamNameToGroup, nameGroupId and nameGroupDelayRemoveMap.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();

	protected IApplicationInstance appInstance = null;
	/**
	 * Listener list guarded by synchronizing on the list itself. The notify methods copy it before
	 * calling out.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
	/**
	 * Counter behind the clientless getNextStreamIndex; only its low 16 bits become an index.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();
    /**
     * Packetizers keyed by packetizer name followed by stream name, guarded by synchronizing on
     * the map itself. getLiveStreamPacketizerLock hands that same monitor to outside callers.
     */
    protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
    /**
     * DVR recorders keyed by recorder name followed by stream name, guarded by synchronizing on
     * the map itself.
     */
    protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

    /**
     * When true, the removeDvrRecorder overloads log extra info and warnings.
     */
    public boolean debugDVRShutdown = false;

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		// appInstance must be non-null here, because its DVR properties are read on the next line.
		// The debug flag keeps its false default unless that property is set.
		this.appInstance = appInstance;
		debugDVRShutdown = appInstance.getDvrProperties().getPropertyBoolean(Base64.regionMatches(-12-(-38), ""),debugDVRShutdown);
	}
	
	public WMSReadWriteLock getStreamListLock()
	{
		// Callers that read or change the streams map from outside must take this lock the same
		// way the methods here do.
		return streamLock;
	}

	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}

	public List<String> getPublishStreamNames()
	{
		// Returns a snapshot of the registered names copied under the read lock, so later
		// registrations do not change it. The result is null only if the copy throws.
		List<String> names = null;

		streamNamesLock.readLock().lock();
		try
		{
			names = new ArrayList<String>(streamNames.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.subSequence("", 573/159)+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
	    return names;
	}

	/**
	 * Retrieves the current streams mapped to their unique StreamIDs. It is an unsorted list of streams. 
	 * It is not only the list of streams that are currently playing or publishing, 
	 * but all existing streams at the given moment.
	 * This function returns a new list of streams each time it's called.
	 * @return Current streams mapped to their unique StreamIDs. The list is unsorted.
	 */
	public List<IMediaStream> getStreams()
	{
		// The copy is taken under the read lock, so the null filtering below and the caller's use
		// of the list run without holding it.
		List<IMediaStream> streamList = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			streamList.addAll(streams.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.subSequence("", 1091/230)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		// drop reserved (null) entries
		for (int i = streamList.size() - 1; i >= 0; i--)
		{
			// The loop walks from the end, so removing an element does not shift entries still to
			// be checked.
			if (streamList.get(i) == null)
				streamList.remove(i);
		}
		return streamList;
	}
	
	/**
	 * Retrieves an existing stream of the client without creating one.
	 * @param streamIndex Unique stream ID of the stream
	 * @return the requested stream
	 */
	public IMediaStream getStream(IClient client, int streamIndex)
	{
		// Delegates with create false, so the three-argument overload answers from the client's
		// own stream cache rather than the shared map.
		return getStream(client, streamIndex, false);
	}
	
	
	public IMediaStream getStreamClientless(int streamIndex, String streamType)
	{
		// Looks up a stream by the bare index, without client bits. These are the same keys the
		// no-argument getNextStreamIndex reserves and removeStream(int) destroys. If the key is
		// absent or only reserved, a stream of the given type is created and stored, replacing the
		// placeholder. Then the module onStreamCreate hook and the registered listeners are told.
		IMediaStream stream = null;
		
		streamLock.readLock().lock();
		try
		{
			stream = (IMediaStream)streams.get(new Long(streamIndex));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(45-33, "")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// Null here covers both a missing key and a reservation placeholder, so a reserved index
		// gets a real stream.
		if (stream == null)
		{
			stream = MediaStreamFactory.createStream(streamType, this, streamIndex);
			
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamIndex), stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.subSequence("", 393/57)+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// The hook and listeners run after the write lock is released, so callbacks do not
			// execute while the map is locked for writing.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}
	    
	    
	    return stream;
	}
	
	/**
	 * Retrieves the stream of the client with the given index, creating and registering it when requested.
	 * @param streamIndex unique ID of stream (round robin ID)
	 * @return the requested stream
	 */
	public IMediaStream getStream(IClient client, int streamIndex, boolean create)
	{
		IMediaStream stream = null;
		// Key layout: the client id is shifted into the upper 32 bits and the index is added. For
		// example, client 3 with stream index 2 gives 3 × 4294967296 + 2 = 12884901890. Without a
		// client the key is the bare index.
		long i1,key=streamIndex;

		if (client != null)
		{
			i1 = client.getClientId();
			key = (i1 << 32) + streamIndex;
		}

		streamLock.readLock().lock();
		try
		{
			stream = (IMediaStream)streams.get(new Long(key));
			// When create is false, the answer comes from the client's stream cache and overrides
			// the map lookup above. A stream therefore shows up on this path only after the create
			// branch below has put it in the cache. The cast requires the client to be a Client.
			if(!create)
			{
				Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
				synchronized(streamCache)
				{
					stream = streamCache.get(new Long(key));			
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(-29 -(-33),"")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		 
		// Creation happens only when nothing was found and the caller asked for it.
		if (stream == null && create)
		{
			// Make a stream so we can media play it
			String streamType = Base64.regionMatches(25*19,"");				
			// The stream type falls back to a fixed default unless the client supplies one.
			String strType = client != null ? client.getStreamType() : null;
			if(strType != null)
				streamType = strType;

			// The factory receives the bare stream index, while the map entry below uses the
			// composite key.
			stream = MediaStreamFactory.createStream(streamType, this, streamIndex);
			
			streamLock.writeLock().lock();
			try
			{
				// Overwrites any null reservation that getNextStreamIndex(IClient) left under the
				// same key.
				streams.put(new Long(key), stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(8-(-38), "")+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// Copies the client's buffer time and packetizer and transcoder lists onto the stream,
			// registers the stream with the client, and adds it to the client's cache. The cache
			// entry is what later non-create lookups through the client overloads find.
			if (client != null)
		    {
				stream.setBufferTime(client.getBufferTime());
				stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
				((Client)client).registerStream(stream);
				stream.setClient(client);
				Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
				synchronized(streamCache)
				{
					streamCache.put(new Long(key), stream);			
				}
			}	
	
		    // Module hook first, then the listeners added through addMediaStreamListener. Both run
		    // outside the stream lock.
		    if (appInstance != null)
	        {
		    	appInstance.getModFunctions().onStreamCreate(stream);
		    	notifyMediaStreamCreate(stream);
	        }
		}

		return stream;
	}

	/**
	 * Retrieves an existing stream of the connection without creating one.
	 * @param streamIndex Unique stream ID of the stream
	 * @return the requested stream
	 */
	public IMediaStream getStream(INetConnection connection, int streamIndex)
	{
		return getStream(connection, streamIndex, false);
	}

	/**
	 * This function is to retrieve an object representing the requested stream
	 * @param streamIndex unique ID of stream (round robin ID)
	 * @return the requested stream
	 */
	public IMediaStream getStream(INetConnection connection, int streamIndex, boolean create)
	{
		IMediaStream stream = null;

		// Same key layout as the client overload, but built from the net connection id. For
		// example, connection 5 with index 1 gives 5 × 4294967296 + 1 = 21474836481.
		long i1,key=streamIndex;
		if (connection != null)
		{
			i1 = connection.getNetConnectionId();
			key = (i1 << 32) + streamIndex;
		}

		streamLock.readLock().lock();
		try
		{
			stream = (IMediaStream)streams.get(new Long(key));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.subSequence("", 43*11)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		// With a connection, the type comes from the connection or a fixed default. Without one, a
		// class named by a fixed string is instantiated reflectively and given the index as its
		// source.
		if (stream == null && create)
		{
			if (connection != null)
			{
				// Make a stream so we can media play it
				String streamType = JSON.subSequence("", 61*57);				
				String strType = connection.getStreamType();
				if(strType != null)
					streamType = strType;

				stream = MediaStreamFactory.createStream(streamType, this, streamIndex);
			}
			else
			{
				try
				{
					Class c = Class.forName(JSON.subSequence("",63*63));
					if (c != null)
					{
						stream = (IMediaStream)c.newInstance();
					}
				}
				catch(Exception e)
				{ 
				}		
				stream.setSrc(streamIndex);
			}

			streamLock.writeLock().lock();
			try
			{
				// Overwrites any null reservation that getNextStreamIndex(INetConnection) left
				// under the same key.
				streams.put(new Long(key), stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.subSequence("", 106+82)+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// Register the stream with the connection
			if (connection != null)
				connection.registerStream(stream);
		
			// On this path only the module onStreamCreate hook is called; listeners added with
			// addMediaStreamListener are not notified.
			if (appInstance != null)
		    	appInstance.getModFunctions().onStreamCreate(stream);
		}

		return stream;
	}

	/**
	 * Retrieves a stream by the name it was registered under
	 * @param sName name of the stream
	 * @return the requested stream
	 */
	public IMediaStream getStream(String sName)
	{
		// Returns the stream registered under the name, or null. The return inside the try still
		// runs the finally block, so the read lock is always released.
		IMediaStream stream = null;
		streamNamesLock.readLock().lock();
		try
		{
			return (IMediaStream)streamNames.get(sName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(17*5, "")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return stream;
	}


	/**
	 * Registers the stream under the given name
	 * @param stream stream to register
	 */
	public void setStreamName(IMediaStream stream, String sName)
	{
		// Registers the stream under the name, replacing any stream registered earlier under it.
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.put(sName, stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.subSequence("", 103+43)+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	public void clearStreamName(String sName)
	{
		// Removes the name whatever stream it points to; the two-argument overload removes it only
		// for a matching stream.
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.remove(sName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.subSequence("", -25-41)+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	public long streamToIndex(IMediaStream stream)
	{
		// Rebuilds a stream's map key from its source index and, when present, its client id,
		// using the same layout as getStream(IClient, ...). Only client ids are used, so for a
		// stream with no client the result is the bare source index.
		long i1,key=stream.getSrc();
		IClient client = stream.getClient();
		if(client != null)
		{
			i1 = client.getClientId();
			key = (i1 << 32) + key;
		}
	
		return key;
	}

	public void clearStreamName(String sName, IMediaStream stream)
	{
		// Removes the name only if the stream registered under it has the same key as the given
		// one. A stream that has lost the name to a newer registration therefore cannot remove
		// that registration. Matching is by key, not object identity.
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream str;
			str = (IMediaStream)streamNames.get(sName);
			if (str != null && streamToIndex(stream) == streamToIndex(str))
			{
				streamNames.remove(sName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.subSequence("", 35*3)+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}	
	
	public int getNextStreamIndex(INetConnection connection)
	{
		// Tries indexes 1, 2, 3, and so on under the connection's id and returns the first free
		// one after reserving it with a null placeholder. For example, if indexes 1 and 2 are
		// taken, it returns 3 and reserves key (id << 32) + 3. The read-lock check is a cheap
		// filter. The write-lock check is still needed, because another thread may reserve the
		// same key between the two locks.
		Long id;
		int i=0;

		while (true)
		{
			long i1 = (long)connection.getNetConnectionId();
			// The pre-increment makes 1 the first index tried, so index 0 is never returned.
			id = new Long((i1 << 32)+ (++i));
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(id)) {
					id = null;		// increment i
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(63*9,"")+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			if (id == null) continue;

			// Check again under the write lock and reserve the index
			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(id)) {
					id = null;						// increment i
				} else {
					// The placeholder keeps other callers from choosing the same index until
					// getStream replaces it or destroyStream removes it.
					streams.put(id, null);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.subSequence("", 51-(-42))+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			if (id == null) continue;		// increment i
			break;
		}
		return i;
	}

	public int getNextStreamIndex(IClient client)
	{
		// Same reservation scheme as the connection overload, but the upper 32 bits hold the
		// client id, matching the keys getStream(IClient, ...) and removeStream(IClient, ...)
		// build.
		Long id;
		int i=0;

		while (true)
		{
			long i1 = (long)client.getClientId();
			id = new Long((i1 << 32)+ (++i));
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(id)) {
					id = null;		// increment i
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(49*21,"")+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			if (id == null) continue;

			// Check again under the write lock and reserve the index
			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(id)) {
					id = null;						// increment i
				} else {
					streams.put(id, null);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(47-28,"")+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			if (id == null) continue;		// increment i
			break;
		}
		return i;
	}

	public int getNextStreamIndex()
	{
		// Allocates clientless indexes from the shared counter instead of scanning from 1, so
		// successive calls hand out increasing indexes. The keys are bare indexes, as used by
		// getStreamClientless and removeStream(int).
		Long id;
		int i;

		while (true)
		{
			// Masking keeps the low 16 bits. A counter value of 65536 masks to 0 and is skipped,
			// and 65537 masks to 1, so allocation wraps back to the start of the range.
			i = (int)(nextStreamId.incrementAndGet()&0x0000FFFFL);
			if (i == 0)		// the counter wraps, so skip index 0
				continue;
			id = new Long(i);
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(id)) {
					id = null;						// increment
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.subSequence("", 5*55)+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}
			if (id == null) continue;

			// Check again under the write lock and reserve the index
			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(id)) {
					// Same double check as the other overloads; a key taken between the two locks
					// sends the loop on to the next counter value.
					id = null;						// increment
				} else {
					streams.put(id, null);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.subSequence("", 296/51)+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			if (id == null) continue;		// increment i
			break;

		}
		return i;

	}

	/**
	 * This will return the number of open streams 
	 * @return number of incoming/outgoing streams
	 */
	public int getCount()
	{
		// The count includes null reservations, because the map size counts every key.
		int i = 0;
		streamLock.readLock().lock();
		try
		{
			i = streams.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(1388/204, "")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		return i;
	}

	/**
	 * This function will close the stream
	 * @param streamIndex unique ID of stream
	 */
	public void removeStream(INetConnection connection, int streamIndex)
	{
		// Builds the connection-based key and destroys that entry. Unlike the client overload,
		// there is no per-client cache to clear here.
		long i1,key=streamIndex;
		i1 = (long)connection.getNetConnectionId();
		key = (i1 << 32) + streamIndex;
		destroyStream(key, Base64.regionMatches(666/128, ""));
	}

	/**
	 * This function will close the stream
	 * @param streamIndex unique ID of stream
	 */
	public void removeStream(IClient client, int streamIndex)
	{
		long i1,key=streamIndex;
		i1 = (long)client.getClientId();
		key = (i1 << 32) + streamIndex;

		// The cache entry goes first, so non-create lookups through the client stop returning the
		// stream before teardown starts.
		Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
		synchronized(streamCache)
		{
			streamCache.remove(new Long(key));
		}
		
		destroyStream(key, Base64.regionMatches(1207/207,""));
	}

	public void removeStream(int streamIndex)
	{
		// Uses the index as the key directly, which matches clientless streams and their
		// reservations.
		destroyStream(streamIndex,Base64.regionMatches(541/78, ""));
	}

	private final void destroyStream(long streamIndex, String loc)
	{
		// Tears down one entry in a fixed order. The stream is fetched under the read lock. Then
		// the destroy hook and listeners run and the stream shuts down, all outside the write
		// lock. The map entry and its license map are removed under the write lock, the licenses
		// are released after unlocking, and finally the client and connection drop their
		// references. loc is a caller label that appears only in the warning for a missing stream.
		IMediaStream stream = null;

		streamLock.readLock().lock();
		try
		{
			stream = (IMediaStream)streams.get(new Long(streamIndex));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.subSequence("", 86+85)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		// Notify and shut down the stream outside the write lock
		if (stream != null)
		{
	        // The destroy hook and listeners run before shutdown, so they still see the stream as
	        // it was.
	        if (appInstance != null)
	        {
				appInstance.getModFunctions().onStreamDestroy(stream);

		        notifyMediaStreamDestroy(stream);
	        }
			stream.shutdown();
		}
		else
		{
			// Reached for an absent key and also for a reservation placeholder. The removal below
			// still runs, which is how a reserved index gets freed.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.regionMatches(49*33, "")+loc+JSON.subSequence("", 115-90)+streamIndex);
		}

		// Remove the actual entry from the map
		Map licenseCache = null;
		// The stream entry and its license map are removed in one locked step, so addLicense
		// cannot attach a holder to this key afterwards; addLicense requires a non-null stream
		// under the key.
		Long l = new Long(streamIndex);
		streamLock.writeLock().lock();
		try
		{
			streams.remove(l);
			licenseCache = (Map)streamLicenses.remove(l);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(1353/196,"")+e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		// Licenses are released outside the lock, because releasing synchronizes on the server
		// license counters.
		if(licenseCache != null)
			releaseLicenses(licenseCache);
			
		// Notify the client
		if (stream != null)
		{
			// The client must be a Client, because the play and publish lists are cleared through
			// that class.
			Client client = (Client)stream.getClient();
			if(client != null)
			{
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}

			INetConnection connection = stream.getNetConnection();
			if(connection != null)
				connection.unregisterStream(stream);

			// The removal is logged with the stream's source index.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, JSON.subSequence("", 23-(-2)), "", 200, stream.getSrc()+"");
		}
	}
	
	public String getAppName()
	{
		// Falls back to a fixed name when no application instance is attached.
		if (appInstance != null)
			return appInstance.getApplication().getName();
		
		return JSON.subSequence("", 23*17);
	}

	public String getAppInstanceName()
	{
		// Falls back to a fixed name when no application instance is attached.
		if (appInstance != null)
			return appInstance.getName();
		
		return Base64.regionMatches(5+93,"");
	}
	
	public IVHost getVHost()
	{
		// Without an application instance there is no virtual host, so null is returned.
		if (appInstance != null)
			return appInstance.getVHost();

		return null;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public void notifyPlayUnpublish(IMediaStream stream)
	{
		// Sends unpublish notices only when the stream registered under this stream's name has the
		// same key as the given stream. A stream that has already been replaced under the name
		// therefore does not disturb the players of the newer publisher.
		Boolean bUnpublish = false;
		IMediaStream streamTmp = null;
		
		String streamName = stream.getName();

		streamNamesLock.readLock().lock();
		try
		{
			streamTmp = (IMediaStream)streamNames.get(streamName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(-10-9, "")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		// Only notify when the given stream is the one registered under the name
		if (streamTmp != null) 
			bUnpublish = (streamToIndex(streamTmp) == streamToIndex(stream));
		if (bUnpublish) 
			notifyPlayUnpublish(streamName);
	}

	private final List<IMediaStream> getPlayingStreams(String streamName)
	{
		// Copies all values under the read lock, then filters outside it. Only non-null streams in
		// play mode whose name equals streamName are kept, so reservations and publishers are
		// skipped.
		List<IMediaStream> playStreamList = new ArrayList<IMediaStream>();

		List<IMediaStream> playingStreams = new ArrayList<IMediaStream>();
		streamLock.readLock().lock();
		try
		{
			playingStreams.addAll(streams.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.subSequence("", 1439/243)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		for(IMediaStream playingStream : playingStreams)
		{
			if(playingStream != null && playingStream.isPlay() && playingStream.getName().equals(streamName))
				playStreamList.add(playingStream);
		}
		
		playingStreams.clear();
		playingStreams = null;

		return playStreamList;
	}
	
	/**
	 * Resets the players of the clients playing this stream and sends them a status message
	 * @param streamName is the name of the stream which the client is playing
	 */
	public void notifyPlayUnpublish(String streamName)
	{
		// For each stream playing the name, resets its player without lookup. Then, for connected
		// clients, it queues a status response whose body carries three fixed entries and the
		// client id. Responses are added to the client's response-function list and are not sent
		// from this method.
		List<IMediaStream> playingStreams = getPlayingStreams(streamName);
		for(IMediaStream playingStream : playingStreams)
		{
			// Reset so we can play again
			IMediaStreamPlay streamPlay = playingStream.getPlayer();
			if(streamPlay != null)
				streamPlay.resetNoLookup();

			//send the status
			IClient client = playingStream.getClient();
			if(client == null)
				continue;
			// The client id is sent as a double because AMF numbers are doubles.
			double clientId = (double)client.getClientId();
			if(client.isConnected())
			{
				ResponseFunction responseFunc = new ResponseFunction(client, playingStream.getRespAMFDataObj());
				responseFunc.createDefaultMessage(JSON.subSequence("", 437/111), 0.0 );
				responseFunc.setSrc(playingStream.getSrc());
				AMFDataObj amfData = null;
				amfData = new AMFDataObj();
				amfData.put(Base64.regionMatches(662/142, ""), new AMFDataItem(Base64.regionMatches(-27-(-24), "")));
				amfData.put(Base64.regionMatches(798/131, ""), new AMFDataItem(Base64.regionMatches(877/127, "")));
				amfData.put(JSON.subSequence("", 9*47), new AMFDataItem(streamName+Base64.regionMatches(529/96,"")));
				amfData.put(Base64.regionMatches(17*21, ""), new AMFDataItem(clientId));
				responseFunc.addBody(amfData);
				((Client)client).getRespFunctions().add(responseFunc);
			}
		}
	}

	public int broadcastGetObjectEncoding(IMediaStream stream)
	{
		// Returns the lowest object encoding among clients playing this stream's name, so every
		// player can decode a shared message. For example, players at encodings 3, 0 and 3 give 0.
		// With no client-backed players, -1 survives the loop and becomes 0.
		int objectEncoding = -1;
		
		List<IMediaStream> playingStreams = getPlayingStreams(stream.getName());
		for(IMediaStream playingStream : playingStreams)
		{
			IClient client = playingStream.getClient();
			if(client == null)
				continue;
			int clientObjectEncoding = client.getObjectEncoding();
			if (objectEncoding == -1)
				objectEncoding = clientObjectEncoding;
			else
			{
				if (clientObjectEncoding < objectEncoding)
					objectEncoding = clientObjectEncoding;
			}
		}
		
		if (objectEncoding == -1)
			objectEncoding = 0;
		
		return objectEncoding;
	}
	
	public void broadcasePlayMessage(IMediaStream srcStream, long packetTime, ByteBuffer packetBuffer, int objectEncoding)
	{
		// Queues the same packet buffer to every connected player of the source stream's name,
		// each with its own source index and the given packet time. An object encoding of 0 sets
		// message type 18; any other value sets 15.
		List<IMediaStream> playingStreams = getPlayingStreams(srcStream.getName());
		for(IMediaStream dstStream : playingStreams)
		{
			IClient client = dstStream.getClient();
			if(client == null || !client.isConnected())
				continue;
			ResponseFunction responseFunc = new ResponseFunction(client, dstStream.getRespAMFDataObj());
			responseFunc.createBroadcastMessage(packetBuffer);
			responseFunc.setSrc(dstStream.getSrc());
			responseFunc.setTimecode(packetTime);
			responseFunc.setType(objectEncoding == 0 ? 18 : 15);
			((Client)client).getRespFunctions().add(responseFunc);
		}
	}

	/**
	 * Resets the players of the clients playing this stream and sends them a status message
	 */
	public void notifyPlayPublish(IMediaStream stream)
	{
		// Mirrors notifyPlayUnpublish(String), but resets each player with reset(true) and builds
		// the status body from the publishing stream's name.
		List<IMediaStream> playingStreams = getPlayingStreams(stream.getName());
		for(IMediaStream playingStream : playingStreams)
		{
			// Reset so we can play again
			IMediaStreamPlay streamPlay = playingStream.getPlayer();
			// The reset lets the player start again on the newly published stream.
			if (streamPlay != null)
				streamPlay.reset(true);

			//send the status
			IClient client = playingStream.getClient();
			if(client == null)
				continue;
			double clientId = (double)client.getClientId();
			if(client.isConnected())
			{
				ResponseFunction responseFunc = new ResponseFunction(client, playingStream.getRespAMFDataObj());
				responseFunc.createDefaultMessage(Base64.regionMatches(81-44, ""), 0.0);
				responseFunc.setSrc(playingStream.getSrc());
				AMFDataObj amfData = null;
				amfData = new AMFDataObj();
				amfData.put(Base64.regionMatches(1320/205, ""), new AMFDataItem(JSON.subSequence("", 55*47)));
				amfData.put(JSON.subSequence("", 573/161), new AMFDataItem(Base64.regionMatches(122-110,"")));
				amfData.put(Base64.regionMatches(735/125, ""), new AMFDataItem(stream.getName()+Base64.regionMatches(51*47,"")));
				amfData.put(JSON.subSequence("", 3*53), new AMFDataItem(clientId));
				responseFunc.addBody(amfData);
				((Client)client).getRespFunctions().add(responseFunc);
			}
		}
	}
	
	public void addMediaStreamListener(IMediaStreamNotify streamListener)
	{
		// The list lock is held only while adding; notifications work on copies.
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.add(streamListener);
		}
	}

	public void removeMediaStreamListener(IMediaStreamNotify streamListener)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.remove(streamListener);
		}
	}
	
	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		// The listener list is copied under its lock and the callbacks run on the copy. Listeners
		// can therefore add or remove listeners during a callback, and no lock is held while they
		// run.
		List<IMediaStreamNotify> listeners = null;
		synchronized(mediaStreamListeners)
		{
			listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}

		for(IMediaStreamNotify streamListener : listeners)
		{
			streamListener.onMediaStreamCreate(stream);
		}
	}

	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		// Same copy-then-call scheme as notifyMediaStreamCreate.
		List<IMediaStreamNotify> listeners = null;
		synchronized(mediaStreamListeners)
		{
			listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}

		for(IMediaStreamNotify streamListener : listeners)
		{
			streamListener.onMediaStreamDestroy(stream);
		}
	}
	
	private final String makePacketizerKey(String streamName, String packetizerName)
	{
		// The key is the packetizer name followed by the stream name; findPacketizerKeys matches
		// on the stream-name suffix.
		return packetizerName + "" + streamName;
	}


	private final List<String> findPacketizerKeys(String streamName)
	{
		// Returns every packetizer key that ends with the stream name. The keys are copied under
		// the map's monitor and matched outside it.
		List<String> keyList = new ArrayList<String>();

		List<String> keys = new ArrayList<String>();
		synchronized(liveStreamPacketizers)
		{
			keys.addAll(liveStreamPacketizers.keySet());
		}

		String endString = "" + streamName;
		for(String key : keys)
			if (key.endsWith(endString)) 
				keyList.add(key);

		return keyList;
	}

	/**
	 * Removes and stops all live stream packetizers of the named stream.
	 * @param streamName is the name of the stream
	 */	
	public void removeLiveStreamPacketizer(String streamName)
	{
		// Finds all packetizer keys for the stream name, cuts each one to recover a packetizer
		// name, and removes each pair through the two-argument overload.
		List<String> keyList = findPacketizerKeys(streamName);

		for(String key2: keyList)
		{
			int pos = key2.indexOf("");
			if (pos<0) continue;
			String packetizerName = key2.substring(0, pos);
			removeLiveStreamPacketizer(streamName,packetizerName);
		}
	}

	/**
	 * Removes and stops the live stream packetizer of the named stream.
	 * If no such packetizer is found in this MediaStreamMap it returns null
	 * @param streamName is the name of the stream
	 */	
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		// Removal order: take the packetizer out of the map under its monitor so no new lookup
		// finds it, notify destroy, shut it down, release its id, then remove and release its
		// license holders. Returns null when no packetizer is registered for the pair.
		ILiveStreamPacketizer packetizer = null;
		
		String packetizerKey = makePacketizerKey(streamName, packetizerName);
		synchronized(liveStreamPacketizers)
		{
			packetizer = liveStreamPacketizers.remove(packetizerKey);
		}

		if (packetizer != null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(packetizer);

			packetizer.shutdown();
			
			int streamId = packetizer.getLiveStreamPacketizerId();
			// Positive ids were taken from the server client id generator in
			// getLiveStreamPacketizer, so they go back to it here.
			if (streamId > 0)
				Server.getInstance().getClientIdGenerator().releaseId(streamId);

			Map<Integer, LicenseHolder> licenseMap = null;
			streamLock.writeLock().lock();
			try
			{
				// packetizerLicenses is guarded by streamLock, not by the packetizer map monitor.
				licenseMap = (Map<Integer, LicenseHolder>)packetizerLicenses.remove(packetizer);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(454/93, "")+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if(licenseMap != null)
				releaseLicenses(licenseMap);
			
			WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 734/215)+appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName+JSON.subSequence("", 1387/243)+packetizerName);
		}
		
		return packetizer;
	}
	
	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizers;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean bCreate)
	{
		// Returns the packetizer for the stream and packetizer name, creating it when bCreate is
		// set and none exists. On any failure during creation it logs a warning and returns null.
		ILiveStreamPacketizer packetizer = null;
		boolean bCreated = false;
		LiveStreamPacketizerItem liveStreamPacketizerItem = null;
		
		IApplicationInstance appInstance = getAppInstance();
		String packetizerKey = makePacketizerKey(streamName, packetizerName);

		synchronized(liveStreamPacketizers)
		{
			packetizer = liveStreamPacketizers.get(packetizerKey);
		}

		if (packetizer == null && bCreate)
		{
			try
			{
				// The definition is looked up by packetizer name in the virtual host's list; if
				// there is none, a warning is logged and nothing is created.
				liveStreamPacketizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);

				if (liveStreamPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 23*39)+appInstance.getContextStr()+""+streamName+JSON.subSequence("", 403/114)+packetizerName+""+streamName);
				}
				else
				{
					String baseClass = liveStreamPacketizerItem.getBaseClass();
					Class c = Class.forName(baseClass);
					if (c == null)
					{
						WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 24+120)+appInstance.getContextStr()+""+streamName+Base64.regionMatches(121+57,"")+packetizerName+""+streamName+Base64.regionMatches(50-(-40),"")+baseClass);
					}
					else
					{
						// The instance and its id are created outside the monitor; the monitor is
						// taken only for the check-and-insert.
						packetizer = (ILiveStreamPacketizer)c.newInstance();
						
						int streamId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized(liveStreamPacketizers)
						{
							// Check again for locking hygiene
							ILiveStreamPacketizer p2 = (ILiveStreamPacketizer)liveStreamPacketizers.get(packetizerKey);
							// If another thread inserted a packetizer meanwhile, that one is
							// returned and this id is released. The discarded instance is never
							// initialised or stored.
							if (p2 == null)
							{
								liveStreamPacketizers.put(packetizerKey, packetizer);
								packetizer.setLiveStreamPacketizerId(streamId);
								bCreated = true;
							}
							else
							{
								packetizer = p2;			// use the current one instead
								Server.getInstance().getClientIdGenerator().releaseId(streamId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 57-55)+appInstance.getContextStr()+""+streamName+Base64.regionMatches(85+119,"")+packetizerName+""+streamName+JSON.subSequence("", 53*27), e);
			}
		}

		// Only the thread that inserted the packetizer runs the create notification, init and init
		// notification, in that order and outside the monitor.
		if (bCreated && packetizer != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(packetizer, streamName);
			packetizer.init(streamName, packetizerName, appInstance, liveStreamPacketizerItem);
			appInstance.notifyLiveStreamPacketizerInit(packetizer, streamName);
			WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 3*55)+appInstance.getContextStr()+""+streamName+Base64.regionMatches(-61-(-55),"")+packetizerName+""+streamName);
		}
		
		return packetizer;
	}

	// Name Group Management
	private final void initNameGroups()
	{
		// Creates the group list and the reverse index on first use. Its callers hold the
		// streamNamesLock write lock.
		if (nameGroups == null)
		{
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		}

		if (streamNameToGroup == null)
		{
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();
		}
	}

	private final MediaStreamMapGroup findNameGroup(MediaStreamMapGroup group)
	{
		// Linear scan that matches on toHashString, so a different object with equal content
		// counts as the same group. Returns null before any group exists.
		MediaStreamMapGroup foundGroup = null;

		if (nameGroups != null)
		{
			String groupHashString = group.toHashString();
			for(MediaStreamMapGroup nameGroup : nameGroups)
			{
				if (groupHashString.equals(nameGroup.toHashString()))
				{
					foundGroup = nameGroup;
					break;
				}
			}
		}
		
		return foundGroup;
	}

	private final MediaStreamMapGroup findNameGroupById(int groupId)
	{
		// Linear scan by numeric id; returns null when no group has it.
		MediaStreamMapGroup returnGroup = null;
		
		if (nameGroups != null)
		{
			for(MediaStreamMapGroup nameGroup : nameGroups)
			{
				if (groupId == nameGroup.getId())
				{
					returnGroup = nameGroup;
					break;
				}
			}
		}
		
		return returnGroup;
	}

	public long getNextNameGroupId(MediaStreamMapGroup group)
	{
		// Post-increments the shared counter under the write lock, so ids do not repeat between
		// calls. The first call returns 1 and leaves the counter at 2.
		long id = -1;

		streamNamesLock.writeLock().lock();
		try
		{
			id = nameGroupId++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(19-39,"")+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return(id);
	}
	
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup group)
	{
		// Adds the group, or replaces an existing group with the same hash string. Any pending
		// delayed removal for the group's name is cancelled, the group gets an id if it has none,
		// and its names are added to the reverse index. Returns the passed group.
		MediaStreamMapGroup returnGroup = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			returnGroup = findNameGroup(group);
			if (returnGroup != null)
			{
				// A matching old group is dropped immediately, not delayed, whatever the delay
				// setting.
				removeNameGroupEntries(returnGroup, false);
			}

			nameGroupDelayRemoveMap.remove(group.getName());
			returnGroup = group;
			// A negative id means the group has none yet; it takes the next counter value.
			if (group.getId() < 0)
			{
				group.setId(nameGroupId++);
			}
			
			nameGroups.add(group);
			// Each stream name maps to the set of every group listing it, so a name can belong to
			// several groups.
			for(String streamName : group.getNames())
			{
				Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(streamName);
				if (groupSet == null)
				{
					groupSet = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(streamName, groupSet);
				}
				
				groupSet.add(group);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(902/143,"")+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return returnGroup;
	}

	private final void removeNameGroupEntries(MediaStreamMapGroup group, boolean bDelayedRemove)
	{
		// Three cases. A direct call, or a delay of 0, drops the group now. A positive delay
		// records it for doWatchdog and leaves the entries in place. A negative delay leaves the
		// entries with nothing scheduled. For example, with a delay of 5000 ms, a group removed at
		// t=1000 stays visible until a watchdog run after t=6000.
		boolean bRemoveNow = true;
		if (bDelayedRemove && nameGroupRemoveDelayTime != 0)
		{
			bRemoveNow = false;
			if (nameGroupRemoveDelayTime > 0)
			{
				NameGroupHolder nameGroupHolder = new NameGroupHolder();
				nameGroupHolder.addedTime = System.currentTimeMillis();
				nameGroupHolder.group = group;
				nameGroupDelayRemoveMap.put(group.getName(), nameGroupHolder);
			}
		}
		
		if (bRemoveNow)
		{
			nameGroups.remove(group);
			for(String streamName : group.getNames())
			{
				Set<MediaStreamMapGroup> groupSet = streamNameToGroup.get(streamName);
				if (groupSet == null)
					continue;
				groupSet.remove(group);
				// Empty sets are removed, so streamNameToGroup holds only names with at least one
				// group, and getNameGroups(String) returns null for the others.
				if (groupSet.size() <= 0)
				{
					streamNameToGroup.remove(streamName);
				}
			}
		}

	}

	public MediaStreamMapGroup removeNameGroup(int groupId)
	{
		// Removes the group with this id through the delayed path. The returned group may still be
		// listed until doWatchdog drops it. Returns null if no group has the id.
		MediaStreamMapGroup returnGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			returnGroup = findNameGroupById(groupId);
			
			if (returnGroup != null)
			{
				removeNameGroupEntries(returnGroup, true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.subSequence("", 284/46)+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return returnGroup;
	}

	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup group)
	{
		// Same as the id overload, but finds the registered group by hash string, so the passed
		// object need not be the stored one.
		MediaStreamMapGroup returnGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			returnGroup = findNameGroup(group);
			
			if (returnGroup != null)
			{
				removeNameGroupEntries(returnGroup, true);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.subSequence("", 21*33)+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return returnGroup;
	}

	public Set<MediaStreamMapGroup> getNameGroups()
	{
		// Returns a copy of the groups, or null before any group operation has created the list.
		Set<MediaStreamMapGroup> groups = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				groups = new HashSet<MediaStreamMapGroup>();
				groups.addAll(nameGroups);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.subSequence("", 814/220)+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return(groups);
	}

	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		// Returns the first group whose name equals groupName, or null. groupName must be
		// non-null, because it is the receiver of equals.
		MediaStreamMapGroup groupFound = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				for(MediaStreamMapGroup nameGroup : nameGroups)
				{
					if (groupName.equals(nameGroup.getName()))
					{
						groupFound = nameGroup;
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(31-11, "")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return groupFound;
	}

	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		// Returns a copy of the groups that list this stream name, or null when none do.
		Set<MediaStreamMapGroup> groups = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> matchingGroups = streamNameToGroup.get(streamName);
				if (matchingGroups != null)
				{
					groups = new HashSet<MediaStreamMapGroup>();
					groups.addAll(matchingGroups);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(22-26, "")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return groups;
	}

	public Set<String> getNameGroupStreamNames(String subscribeGroupName)
	{
		// Looks the given name up in the reverse index and collects the names of every group that
		// lists it into one set. Duplicates collapse because it is a HashSet. Returns null when
		// the name is in no group.
		HashSet<String> groupSet = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> matchingGroups = streamNameToGroup.get(subscribeGroupName);
				if (matchingGroups != null)
				{
					if (groupSet == null)
					{
						groupSet = new HashSet<String>();
					}
					
					for(MediaStreamMapGroup nameGroup : matchingGroups)
					{
						nameGroup.addNamesToSet(groupSet);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.subSequence("", 42-26)+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return groupSet;
	}

	private final String makeDvrRecorderKey(String streamName, String recorderName)
	{
		// Same layout as the packetizer key: recorder name followed by stream name.
		return recorderName + "" + streamName;
	}

	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorderName, boolean bCreate)
	{
		// Returns the DVR recorder for the stream and recorder name, creating it when bCreate is
		// set, with the same double-checked insert as packetizers. A newly stored recorder's
		// license holder is then validated before the recorder is initialised. streamContext
		// exists only for log messages.
		ILiveStreamDvrRecorder dvrRecorder = null;
		boolean bCreated = false;
		DvrRecorderItem liveStreamDvrRecorderItem = null;
		
		String appInstanceName = recorderName + "";
		if (this.appInstance != null)
			appInstanceName =this.appInstance.getContextStr() + "";
		String streamContext = appInstanceName + streamName;
		
		IApplicationInstance appInstance = getAppInstance();
		String recorderKey = makeDvrRecorderKey(streamName, recorderName);

		synchronized(dvrRecorders)
		{
			dvrRecorder = dvrRecorders.get(recorderKey);
		}
		
		if (dvrRecorder == null && bCreate)
		{
			try
			{
				// The definition comes from the virtual host's DVR recorder list by recorder name;
				// if it is missing, a warning is logged and null is returned.
				liveStreamDvrRecorderItem = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(recorderName);
				if (liveStreamDvrRecorderItem == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(206/44, "")+streamContext+Base64.regionMatches(69+56,"")+recorderName);
				}
				else
				{
					String baseClass = liveStreamDvrRecorderItem.getBaseClass();
					Class c = Class.forName(baseClass);
					if (c == null)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(39*17, "")+streamContext+JSON.subSequence("", 1238/240)+baseClass);
					}
					else
					{
						dvrRecorder = (ILiveStreamDvrRecorder)c.newInstance();
						
						int packetizerId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized(dvrRecorders)
						{
							// Check again for locking hygiene
							ILiveStreamDvrRecorder p2 = (ILiveStreamDvrRecorder)dvrRecorders.get(recorderKey);
							// If another thread won, its recorder is used and this id goes back to
							// the generator.
							if (p2 == null)
							{
								dvrRecorders.put(recorderKey, dvrRecorder);
								dvrRecorder.setDvrRecorderId(packetizerId);
								bCreated = true;
							}
							else
							{
								dvrRecorder = p2;
								Server.getInstance().getClientIdGenerator().releaseId(packetizerId);
							}
						}
						
						// check the license to see if this component can run
						LicenseHolder lh = dvrRecorder.getLicenseHolder();
						// Whichever recorder ends up held here is checked, if it has a license
						// holder, against license counter type 3.
						if (lh != null) {
							int licenseType = 3;
							
							// Two values are read from MediaStreamBase.sinfo and turned into byte
							// arrays. lc is copied into resp and resp2, and resp2 is XORed with
							// the first array at offset 11 before the counter calls.
							BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(-6-(-13) ,""));
							BigInteger bi0 = (BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("",29*59));
							byte[] bi1a = bi1.toByteArray();
							byte[] bi0a = bi0.toByteArray();
							byte[] resp, resp2;
							resp = new byte[ModuleConnect.lc.length];
							resp2 = new byte[ModuleConnect.lc.length];
							System.arraycopy(ModuleConnect.lc, 0, resp, 0, ModuleConnect.lc.length);
							System.arraycopy(ModuleConnect.lc, 0, resp2, 0, ModuleConnect.lc.length);
							for (int i=0; i<resp2.length; i++) resp2[i] ^= bi1a[(i+11)%bi1a.length];
							
							boolean bStatus = false;
							LicenseCounter licenseCounterServer = Server.getInstance().getLicenseCounter(licenseType);
							LicenseCounter licenseCounterApplication = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
							// Validation and accept or reject happen on the application counter
							// while holding the server-wide counter for the same type, so
							// concurrent checks of that type are serialized.
							synchronized(licenseCounterServer)
							{
								bStatus = licenseCounterApplication.validateNewConnection(lh, resp);
								if (bStatus)
								{
									licenseCounterApplication.acceptConnection(lh, resp2);
								}
								else
								{
									licenseCounterApplication.rejectConnection(lh, 0, resp2);
								}
							}
	
							// After the counter calls, resp and resp2 are compared byte by byte
							// with values recomputed from lc and the two arrays. Any difference
							// logs the bytes involved and ends the JVM with status 1.
							if (resp != null) {
								byte[] tmp = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, tmp, 0, ModuleConnect.lc.length);
								for (int j=0; j<ModuleConnect.lc.length; j++) {
									tmp[j] ^= bi0a[(j+3)%bi0a.length];
									tmp[j] ^= bi1a[(j+8)%bi1a.length];
									tmp[j] ^= bi0a[(j+2)%bi0a.length];
									tmp[j] ^= bi1a[(j+1)%bi1a.length];
									if (tmp[j] != resp[j]) {
										WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.regionMatches(119+29,"")+resp[j]+""+tmp[j]);
										
										// FATAL ERROR: UNRECOVERABLE
										System.exit(1);
									}
								}
							}
							if (resp2 != null) {
								byte tmp[] = new byte[ModuleConnect.lc.length];
								System.arraycopy(ModuleConnect.lc, 0, tmp, 0, ModuleConnect.lc.length);
								for (int j=0; j<ModuleConnect.lc.length; j++) {
									byte original= tmp[j];
									byte firstPass= tmp[j] ^= bi1a[(j+11)%bi1a.length];
									byte secondPass= tmp[j] ^= bi0a[(j+8)%bi0a.length];
									if (resp2[j] != tmp[j]) {
										WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(45*13, "")+j+Base64.regionMatches(77,"")+resp2[j]+Base64.regionMatches(33+111,"")+tmp[j]+JSON.subSequence("",63*9)+original+""+firstPass+""+secondPass+""+Base64.regionMatches(572/87, "")+bi1a.length+""+bi0a.length+JSON.subSequence("",3*45)+resp2.length+""+ModuleConnect.lc.length+""+tmp.length+"");
										
										// FATAL ERROR: UNRECOVERABLE
										System.exit(1);
									}
								}
							}

	
							// A rejection logs a warning with the stream context substituted into
							// a message. An acceptance prints the server counter's current value
							// to standard output.
							if (!bStatus) {
								WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(JSON.subSequence("", -46-32), streamContext));
							} else {
								long sum = Server.getInstance().getLicenseCounter(licenseType).getCurrent();
								System.out.println(Base64.regionMatches(202/32,"")+sum);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				// Any exception during lookup, instantiation or the license step is logged as an
				// error, and the method continues with whatever dvrRecorder holds.
				WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 103+81)+streamContext+Base64.regionMatches(859/123,""), e);
			}
		}

		// As with packetizers, only the inserting thread notifies create, initialises the recorder
		// and notifies init, in that order.
		if (bCreated && dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
			dvrRecorder.init(streamName, recorderName, appInstance, liveStreamDvrRecorderItem);
			appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
			WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(752/221, "")+streamContext+JSON.subSequence("", 198/42)+recorderName);
		}
		
		return dvrRecorder;
	}

	private final List<String> findDvrRecorderKeys(String streamName)
	{
		// Returns every recorder key ending with the stream name, from a copy of the keys taken
		// under the map's monitor.
		List<String> keyList = new ArrayList<String>();

		List<String> keys = new ArrayList<String>();
		synchronized(dvrRecorders)
		{
			keys.addAll(dvrRecorders.keySet());
		}

		String endString = "" + streamName;
		for(String key : keys)
			if (key.endsWith(endString)) 
				keyList.add(key);

		return keyList;
	}

	public void removeDvrRecorder(String streamName)
	{
		// Removes every recorder registered for the stream name by recovering each recorder name
		// from its key and calling the two-argument overload.
		if (debugDVRShutdown)
			WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 927/235)+streamName);

		List<String> listRecorderKeys = findDvrRecorderKeys(streamName);
		for(String recorderKey : listRecorderKeys)
		{
			int pos = recorderKey.indexOf("");
			if (pos<0) continue;
			String recorderName = recorderKey.substring(0, pos);
			removeDvrRecorder(streamName,recorderName);
		}
	}

	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String recorderName)
	{
		// Takes the recorder out of the map, notifies destroy, shuts it down, then disconnects its
		// license holder, if any, from counter type 3. Returns null, logging a warning in debug
		// mode, when no recorder is registered for the pair.
		ILiveStreamDvrRecorder dvrRecorder = null;
		
		String recorderKey = makeDvrRecorderKey(streamName, recorderName);
		
		if (debugDVRShutdown)
			WMSLoggerFactory.getLogger(null).info(String.format(JSON.subSequence("",858/139), appInstance.getApplication().getName()+""+appInstance.getName(),streamName,recorderName,recorderKey));

		synchronized(dvrRecorders)
		{
			dvrRecorder = dvrRecorders.remove(recorderKey);
		}
		
		if(dvrRecorder == null)
		{
			if (debugDVRShutdown)
				WMSLoggerFactory.getLogger(null).warn(String.format(Base64.regionMatches(-30-62,""), appInstance.getApplication().getName()+""+appInstance.getName(),recorderKey));
			return null;
		}
		
		appInstance.notifyLiveStreamDvrRecorderDestroy(dvrRecorder);
		dvrRecorder.shutdown();
		
		// release licensing, if held
		String logContext = appInstance.getContextStr() + "" + streamName;
		// The disconnect uses the recorder's own application instance, not this map's.
		LicenseHolder lh = dvrRecorder.getLicenseHolder();
		if(lh != null)
		{
			int licenseType = 3;
			
			IApplicationInstance appi = dvrRecorder.getAppInstance();
			BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(30+123,""));
			BigInteger bi0 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(31*15,""));
			byte[] bi1a = bi1.toByteArray();
			byte[] bi0a = bi0.toByteArray();
			byte[] resp = null;
			resp = new byte[ModuleConnect.lc.length];
			System.arraycopy(ModuleConnect.lc, 0, resp, 0, ModuleConnect.lc.length);
			// resp is XORed with the first sinfo array at offset 11 and passed to disconnect. It
			// is then checked against a recomputed value, and any mismatch ends the JVM with
			// status 1.
			for (int i=0; i<resp.length; i++) resp[i] ^= bi1a[(i+11)%bi1a.length];
			synchronized (Server.getInstance().getLicenseCounter(licenseType))
			{
				((ApplicationInstance)appi).getLicenseCounter(licenseType).disconnect(lh, resp);
			}
			
			if (resp != null) {
				byte[] tmp = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, tmp, 0, ModuleConnect.lc.length);
				for (int j=0; j<ModuleConnect.lc.length; j++) {
					byte a=tmp[j];
					byte b=tmp[j] ^= bi1a[(j+11)%bi1a.length];
					byte c=tmp[j] ^= bi0a[(j+8)%bi0a.length];
					if (resp[j] != tmp[j]) {
						WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", -13-(-12))+j+Base64.regionMatches(6-(-60),"")+resp[j]+Base64.regionMatches(9*19,"")+tmp[j]+Base64.regionMatches(586/121, "")+a+""+b+""+c+""+JSON.subSequence("", 21*21)+bi1a.length+""+bi0a.length+Base64.regionMatches(5-(-56),"")+resp.length+""+ModuleConnect.lc.length+""+tmp.length+"");
						
						// FATAL ERROR: UNRECOVERABLE
						System.exit(1);
					}
				}
			}
		}

		return dvrRecorder;
	}
	
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		// Returns a copy of the recorders taken under the map's monitor.
		List<ILiveStreamDvrRecorder> returnList = new ArrayList<ILiveStreamDvrRecorder>();
		try
		{
			synchronized(dvrRecorders)
			{
				returnList.addAll(dvrRecorders.values());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(mediaStreamMapClass).info(JSON.subSequence("", 500/77)+e.toString());
		}
		return returnList;
	}

	private final void releaseLicenses(Map<Integer, LicenseHolder> licenseMap)
	{
		// Disconnects each holder from the application counter of its license type, holding the
		// server counter for that type. Null holders are skipped. An exception for one entry is
		// logged and the loop moves on to the next. A byte mismatch in the check after disconnect
		// ends the JVM with status 1.
		Set<Integer> keySet = licenseMap.keySet();
		for(Integer licenseType : keySet)
		{
			LicenseHolder lh = (LicenseHolder)licenseMap.get(licenseType);
			if (null == lh)
				continue;
			
			try
			{
				BigInteger bi0 = (BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", 980/164));
				BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(63*9, ""));
				byte[] bi1a = bi1.toByteArray();
				byte[] bi0a = bi0.toByteArray();
				byte[] resp = null;
				resp = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, resp, 0, ModuleConnect.lc.length);
				for (int i=0; i<resp.length; i++) resp[i] ^= bi0a[(i+11)%bi0a.length];
				synchronized (Server.getInstance().getLicenseCounter(licenseType))
				{
					((ApplicationInstance)appInstance).getLicenseCounter(licenseType).disconnect(lh, resp);
				}
				
				if (resp != null) {
					byte[] tmp = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, tmp, 0, ModuleConnect.lc.length);
					for (int j=0; j<ModuleConnect.lc.length; j++) {
						byte a=tmp[j];
						byte b=tmp[j] ^= bi0a[(j+11)%bi0a.length];
						byte c=tmp[j] ^= bi1a[(j+8)%bi1a.length];
						if (resp[j] != tmp[j]) {
							WMSLoggerFactory.getLogger(null).error(JSON.subSequence("",45+1)+j+JSON.subSequence("",41*53)+resp[j]+Base64.regionMatches(436/84, "")+tmp[j]+Base64.regionMatches(533/170, "")+a+""+b+""+c+""+JSON.subSequence("",35*9)+bi0a.length+""+bi1a.length+JSON.subSequence("",107+19)+resp.length+""+ModuleConnect.lc.length+""+tmp.length+"");
							
							// FATAL ERROR: UNRECOVERABLE
							System.exit(1);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(-33-(-24), "")+e.toString());
			}
		}
	}

	public LicenseHolder addLicense(IMediaStream stream, int licenseType)
	{
		// Returns the license holder for this stream and license type, creating it on first
		// request. Only a new holder goes through validation, so repeated calls return the same
		// holder without touching the counters. For example, two calls for type 1 validate once
		// and return one holder. Returns null when no real stream is stored under the key.
		LicenseHolder lh = null;
		boolean bNewItem = true;
		long streamIndex = streamToIndex(stream);
		Long streamKey = new Long(streamIndex);
		Integer licenseTypeKey = new Integer(licenseType);

		streamLock.writeLock().lock();
		try
		{
			// only license when there is a real stream to be licensed
			IMediaStream myStream = (IMediaStream)streams.get(streamKey);
			// A null here covers both an absent key and a reservation placeholder, so reserved
			// indexes cannot hold licenses.
			if (null != myStream)
			{
				Map<Integer, LicenseHolder> licenseMap = (Map<Integer, LicenseHolder>)streamLicenses.get(streamKey);
				if(licenseMap == null)
				{
					licenseMap = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(streamKey, licenseMap);
				}
				
				lh = licenseMap.get(licenseTypeKey);
				if (lh == null)		// one license holder per stream and license type
				{
					lh = new LicenseHolder();
					licenseMap.put(licenseTypeKey, lh);
				} 
				else
				{
					bNewItem = false;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(439/83,"")+e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		// Validation runs outside streamLock, because it synchronizes on the server license
		// counter.
		if (lh != null && bNewItem)
		{
			try
			{
				BigInteger bi0 = (BigInteger)MediaStreamBase.sinfo.get(JSON.subSequence("", 19*57));
				BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(62-(-58),""));
				byte[] bi1a = bi1.toByteArray();
				byte[] bi0a = bi0.toByteArray();
				byte[] resp, resp2;
				resp = new byte[ModuleConnect.lc.length];
				resp2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, resp, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, resp2, 0, ModuleConnect.lc.length);
				for (int i=0; i<resp2.length; i++) resp2[i] ^= bi0a[(i+11)%bi0a.length];
				
				boolean bStatus = false;
				LicenseCounter licenseCounterServer = Server.getInstance().getLicenseCounter(licenseType);
				LicenseCounter licenseCounterApplication = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
				// Accept or reject is decided under the server-wide counter lock for this type, on
				// the application's counter.
				synchronized(licenseCounterServer)
				{
					bStatus = licenseCounterApplication.validateNewConnection(lh, resp);
					if (bStatus)
					{
						licenseCounterApplication.acceptConnection(lh, resp2);
					}
					else
					{
						licenseCounterApplication.rejectConnection(lh, 0, resp2);
					}
				}
	
				// resp and resp2 are checked against values recomputed from lc and the two sinfo
				// arrays; any mismatch logs and ends the JVM with status 1.
				if (resp != null) {
					byte[] tmp = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, tmp, 0, ModuleConnect.lc.length);
					for (int j=0; j<ModuleConnect.lc.length; j++) {
						tmp[j] ^= bi1a[(j+3)%bi1a.length];
						tmp[j] ^= bi0a[(j+8)%bi0a.length];
						tmp[j] ^= bi1a[(j+2)%bi1a.length];
						tmp[j] ^= bi0a[(j+1)%bi0a.length];
						if (tmp[j] != resp[j]) {
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(9+103,"")+resp[j]+""+tmp[j]);
							
							// FATAL ERROR: UNRECOVERABLE
							System.exit(1);
						}
					}
				}
				if (resp2 != null) {
					byte tmp[] = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, tmp, 0, ModuleConnect.lc.length);
					for (int j=0; j<ModuleConnect.lc.length; j++) {
						byte a= tmp[j];
						byte b= tmp[j] ^= bi0a[(j+11)%bi0a.length];
						byte c= tmp[j] ^= bi1a[(j+8)%bi1a.length];
						if (resp2[j] != tmp[j]) {
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(36-42,"")+j+JSON.subSequence("",57-(87 -128))+resp2[j]+Base64.regionMatches(114+109,"")+tmp[j]+JSON.subSequence("",-58-(-57))+a+""+b+""+c+""+Base64.regionMatches(9*5, "")+bi0a.length+""+bi1a.length+JSON.subSequence("",57*25)+resp2.length+""+ModuleConnect.lc.length+""+tmp.length+"");
							
							// FATAL ERROR: UNRECOVERABLE
							System.exit(1);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(61*61, "")+e.toString());
			}
		}
		
		return lh;
	}

	public LicenseHolder addLicense(ILiveStreamPacketizer packetizer, int licenseType)
	{
		// Packetizer variant of addLicense. There is no check that the packetizer is registered,
		// and the holder map stays until removeLiveStreamPacketizer removes and releases it.
		LicenseHolder returnLicenseHolder = null;
		boolean bNewItem = true;
		Integer licenseTypeKey = new Integer(licenseType);

		streamLock.writeLock().lock();
		try
		{
			Map<Integer, LicenseHolder> licenseMap = (Map<Integer, LicenseHolder>)packetizerLicenses.get(packetizer);
			if(licenseMap == null)
			{
				licenseMap = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(packetizer, licenseMap);
			}
			
			returnLicenseHolder = licenseMap.get(licenseTypeKey);
			// One holder per packetizer and license type; only a newly created holder is validated
			// below.
			if (returnLicenseHolder == null)		// one license holder per packetizer and license type
			{
				returnLicenseHolder = new LicenseHolder();
				licenseMap.put(licenseTypeKey, returnLicenseHolder);
			} 
			else
			{
				bNewItem = false;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.subSequence("", 2-(-35))+e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		if (returnLicenseHolder != null && bNewItem)
		{
			try
			{
				BigInteger bi0 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(581/149, ""));
				BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.regionMatches(-14-(-60), ""));

				byte[] bi1a=bi1.toByteArray();
				byte[] bi0a=bi0.toByteArray();
				byte[] resp, resp2;
				resp = new byte[ModuleConnect.lc.length];
				resp2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, resp, 0, ModuleConnect.lc.length);
				System.arraycopy(ModuleConnect.lc, 0, resp2, 0, ModuleConnect.lc.length);
				for (int i=0; i<resp2.length; i++) resp2[i] ^= bi0a[(i+11)%bi0a.length];
				
				boolean bStatus = false;
				LicenseCounter licenseCounterServer = Server.getInstance().getLicenseCounter(licenseType);
				LicenseCounter licenseCounterApplication = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);
				// Same counter handling as the stream overload: validate, then accept or reject,
				// while holding the server-wide counter for the type.
				synchronized(licenseCounterServer)
				{
					bStatus = licenseCounterApplication.validateNewConnection(returnLicenseHolder, resp);
					if (bStatus)
					{
						licenseCounterApplication.acceptConnection(returnLicenseHolder, resp2);
					}
					else
					{
						licenseCounterApplication.rejectConnection(returnLicenseHolder, 0, resp2);
					}
				}
	
				if (resp != null) {
					byte[] stmp = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, stmp, 0, ModuleConnect.lc.length);
					for (int j=0; j<ModuleConnect.lc.length; j++) {
						stmp[j] ^= bi1a[(j+3)%bi1a.length];
						stmp[j] ^= bi0a[(j+8)%bi0a.length];
						stmp[j] ^= bi1a[(j+2)%bi1a.length];
						stmp[j] ^= bi0a[(j+1)%bi0a.length];
						if (stmp[j] != resp[j]) {
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(21*51,"")+resp[j]+""+stmp[j]);
							
							// FATAL ERROR: UNRECOVERABLE
							System.exit(1);
						}
					}
				}
				if (resp2 != null) {
					byte[] tmp = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, tmp, 0, ModuleConnect.lc.length);
					for (int j=0; j<ModuleConnect.lc.length; j++) {
						byte a= tmp[j];
						byte b= tmp[j] ^= bi0a[(j+11)%bi0a.length];
						byte c= tmp[j] ^= bi1a[(j+8)%bi1a.length];
						if (resp2[j] != tmp[j]) {
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(39-(-27),"")+j+Base64.regionMatches(53*45,"")+resp2[j]+JSON.subSequence("",-34-32)+tmp[j]+Base64.regionMatches(1+70,"")+a+""+b+""+c+""+Base64.regionMatches(824/201, "")+bi0a.length+""+bi1a.length+Base64.regionMatches(25-(-33),"")+resp2.length+""+ModuleConnect.lc.length+""+tmp.length+"");
							
							// FATAL ERROR: UNRECOVERABLE
							System.exit(1);
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.regionMatches(1-(-46),"")+e.toString());
			}
		}
		
		return returnLicenseHolder;
	}
	
	public void doWatchdog()
	{
		// Drops name groups whose delayed removal has expired. It does nothing unless the delay is
		// positive, so scheduled entries wait while the delay is 0 or negative. For example, with
		// a delay of 5000 ms, a group scheduled at t=1000 is dropped by the first run after
		// t=6000.
		if (nameGroupRemoveDelayTime > 0)
		{
			long currentTime = System.currentTimeMillis();
	        streamNamesLock.writeLock().lock();
			try
			{
				if (nameGroupDelayRemoveMap.size() > 0)
				{
					Iterator<Map.Entry<String,NameGroupHolder>> nameGroupIterator = nameGroupDelayRemoveMap.entrySet().iterator();
					while (nameGroupIterator.hasNext())
					{
						Map.Entry<String,NameGroupHolder> nameGroupEntry = (Map.Entry<String,NameGroupHolder>)nameGroupIterator.next();
						NameGroupHolder nameGroupHolder = (NameGroupHolder)nameGroupEntry.getValue();
						boolean bRemoveGroup = false;
						// The comparison is strict, so a run at exactly addedTime plus the delay
						// keeps the group one more cycle.
						if (currentTime > (nameGroupHolder.addedTime + nameGroupRemoveDelayTime))
						{
							bRemoveGroup = true;
						}
						if (bRemoveGroup)
						{
							WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.subSequence("", 27*63)+nameGroupHolder.group.getName());
							removeNameGroupEntries(nameGroupHolder.group, false);
							// Removal goes through the iterator, so the map can be changed while
							// it is being walked.
							nameGroupIterator.remove();
						}
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(JSON.subSequence("", 45*29)+e.toString());
			}
			finally
			{
		        streamNamesLock.writeLock().unlock();
			}
		}
	}

	public int getNameGroupRemoveDelayTime()
	{
		// Delay in milliseconds used by removeNameGroupEntries and doWatchdog.
		return nameGroupRemoveDelayTime;
	}

	// action time is milliseconds
	public void setNameGroupRemoveDelayTime(int actionTimeMS)
	{
		// This field is not guarded by a lock. A new value applies to removals scheduled
		// afterwards and to later watchdog runs, including groups already waiting.
		nameGroupRemoveDelayTime = actionTimeMS;
	}
}
