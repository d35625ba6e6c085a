/*
 * Runs as a thread that buffers audio, video and data packets per stream and releases them in
 * ascending packetTimecode order once they have waited long enough. Submit timecodes recorded
 * through the add*SubmitTimecode methods are mapped to the local clock time they arrived, and each
 * added packet takes the local time of the nearest recorded timecode as its submitTimecode. Every
 * flushInterval milliseconds run calls flush, which sends packets while some list head is older
 * than now minus bufferSize, then wakes the session's sort-adder workers. The stream map, packet
 * lists, addIndex and running are shared under lock; each timecode map has its own lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class TranscoderPacketSorterSession extends Thread
{
	/**
	 * bufferSize and flushInterval are milliseconds: flush subtracts bufferSize from
	 * System.currentTimeMillis and run sleeps for flushInterval.
	 */
	public static final int TIMECODEMAPCOUNT=500;		//timecode cache size
	public static final int DEFAULTBUFFERSIZE=750;		//default sorter buffer size
	public static final int DEFAULTFLUSHINTERVAL=75;	//default sorter flush interval

	/**
	 * Pairs one packet list with its stream and a kind code; flush sets 18 for data, 8 for audio
	 * and 9 for video.
	 */
	class SorterListHolder
	{
		LinkedList<TranscoderPacketSorterHolder> packets=null;
		SorterStream stream=null;
		int kind=0;
		public SorterListHolder(SorterStream stream,int kind,LinkedList<TranscoderPacketSorterHolder> packets)
		{
			this.stream=stream;
			this.kind=kind;
			this.packets=packets;
		}
	}

	/**
	 * One packet taken from its list during flush, kept so it can be sent after the lock is
	 * released.
	 */
	class SorterItemHolder
	{
		SorterListHolder listHolder=null;
		TranscoderPacketSorterHolder packetHolder=null;
		public SorterItemHolder(SorterListHolder listHolder,TranscoderPacketSorterHolder packetHolder)
		{
			this.listHolder=listHolder;
			this.packetHolder=packetHolder;
		}
	}

	/**
	 * Each list is created on the first packet of its kind for this stream, so a null list means
	 * no such packet has arrived.
	 */
	class SorterStream
	{
		LinkedList<TranscoderPacketSorterHolder> audioPackets=null;
		LinkedList<TranscoderPacketSorterHolder> videoPackets=null;
		LinkedList<TranscoderPacketSorterHolder> dataPackets=null;
		String streamName=null;

		SorterStream(String streamName)
		{
			this.streamName=streamName;
		}
		/**
		 * New lists are built, but the packet objects in them are the same instances as in this
		 * stream.
		 */
		@Override
		public SorterStream clone()
		{
			SorterStream t=new SorterStream(streamName);
			if (audioPackets != null)
			{
				t.audioPackets=new LinkedList<TranscoderPacketSorterHolder>();
				t.audioPackets.addAll(audioPackets);
			}
			if (videoPackets != null)
			{
				t.videoPackets=new LinkedList<TranscoderPacketSorterHolder>();
				t.videoPackets.addAll(videoPackets);
			}
			if (dataPackets != null)
			{
				t.dataPackets=new LinkedList<TranscoderPacketSorterHolder>();
				t.dataPackets.addAll(dataPackets);
			}
			return t;
		}
	}

	/**
	 * Maps each submitted timecode to the local clock time it was recorded; submitTimecodes keeps
	 * insertion order so the oldest entry can be evicted.
	 */
	class SorterTimecodeMap
	{
		List<Long> submitTimecodes=new ArrayList<Long>(); 
		SortedMap<Long,Long> timecodeMap = new TreeMap<Long,Long>();
		Object mapLock = new Object();
		boolean debug=false;
		
		//add local and submit timecode 
		final void addTimecode(long timecode)
		{
            long localtime = System.currentTimeMillis();
            Long localtime_long = Long.valueOf(localtime);
            Long timecode_long = Long.valueOf(timecode);
            if(debug)
            	System.out.println(com.lanteza.util.Base64.regionMatches(772/231,"")+timecode_long.longValue()+JSON.subSequence("",966/143)+localtime_long.longValue());
            // Once the map holds more than the outer timcodeMapCount entries, the earliest
            // inserted timecodes are removed: with the default 500, the 501st distinct timecode
            // evicts the first. Re-adding an existing timecode updates its time but appends
            // another list entry.
            synchronized(mapLock) {
	            submitTimecodes.add(timecode_long);
            	timecodeMap.put(timecode_long, localtime_long);
            	while(timecodeMap.size() > timcodeMapCount) {
            		Long k = submitTimecodes.remove(0);
            		timecodeMap.remove(k);
            	}
            }
		}
		//find the local time stored for the nearest submitted timecode, or -1 if none
		final long findNearestTimecode(long timecode)
		{
            // Despite their names, headMap holds keys at or above the timecode and tailMap keys
            // below it. With keys 100 and 200, a query of 160 returns the time stored for 200; 150
            // is a tie, which goes to 100. An empty map gives -1.
            long timecode_out=-1;
            Long ret = null;
            Long timecode_long = Long.valueOf(timecode);
            synchronized(mapLock) {
	            ret = timecodeMap.get(timecode_long);
	            if(ret == null && timecodeMap.size() > 0) {
	            	//nearest
		            SortedMap<Long,Long> headMap = timecodeMap.tailMap(timecode_long);
		            SortedMap<Long,Long> tailMap = timecodeMap.headMap(timecode_long);
		            if(tailMap.size() <= 0) {
		            	ret = timecodeMap.get(headMap.firstKey());
		            } else if(headMap.size() <= 0) {
		            	ret = timecodeMap.get(tailMap.lastKey());
		            } else {
		            	Long startKey = headMap.firstKey();
		            	Long endKey = tailMap.lastKey();
		            	if(Math.abs(timecode-startKey) < Math.abs(timecode-endKey))
		            		ret = timecodeMap.get(startKey);
		            	else
		            		ret = timecodeMap.get(endKey);
		            }
	            }
            }
            if(ret != null) {
		        timecode_out=ret.longValue();
            }
		    return timecode_out;
		}
	}
	
	/**
	 * Keyed by stream name and read or changed only while holding lock.
	 */
	protected Map<String,SorterStream> sorterStreams=new HashMap<String,SorterStream>();
	protected SorterTimecodeMap videoTimecodeMap=new SorterTimecodeMap();
	protected SorterTimecodeMap audioTimecodeMap=new SorterTimecodeMap();
	protected SorterTimecodeMap dataTimecodeMap=new SorterTimecodeMap();
	protected Object lock=new Object();
	
	protected int timcodeMapCount=TIMECODEMAPCOUNT;
	protected int bufferSize=DEFAULTBUFFERSIZE;
	protected int flushInterval=DEFAULTFLUSHINTERVAL;
	
	/**
	 * Cleared by shutdown; run checks it under lock after each flush and after each sleep.
	 */
	protected boolean running=true;
	protected String sorterName=null;
	/**
	 * Stamped on each packet as it is added and incremented once per flush call.
	 */
	protected long addIndex=0;
	protected TranscoderSession transcoderSession=null;
	
	public TranscoderPacketSorterSession(TranscoderSession transcoderSession)
	{
		this.transcoderSession=transcoderSession;
		this.videoTimecodeMap.debug=false;
	}
	
	public void shutdown()
	{
		synchronized (lock)
		{
			running=false;
		}
	}
	
	public void addVideoSubmitTimecode(long timecode) {
        this.videoTimecodeMap.addTimecode(timecode);
	}

	public void addAudioSubmitTimecode(long timecode) {
	    this.audioTimecodeMap.addTimecode(timecode);
	}
	
	public void addDataSubmitTimecode(long timecode) {
		this.dataTimecodeMap.addTimecode(timecode);
	}
	
	/**
	 * The nearest-timecode lookup runs outside lock, relying on the map's own lock; with no
	 * recorded timecode the packet keeps the submitTimecode it already had. The value is then
	 * raised to the last queued packet's submitTimecode if lower (990 after 1000 becomes 1000),
	 * keeping each list non-decreasing so its head is its oldest entry.
	 */
	public void addVideoPacket(String streamName,TranscoderPacketSorterHolder packet)
	{
		long tc = this.videoTimecodeMap.findNearestTimecode(packet.packetTimecode);
		if(tc >= 0) {
			packet.submitTimecode=tc;
		}
		synchronized (lock)
		{
			SorterStream sorterStream=sorterStreams.get(streamName);
			if(sorterStream == null) {
				sorterStream=new SorterStream(streamName);
				sorterStreams.put(streamName,sorterStream);
			}
			if(sorterStream.videoPackets == null) sorterStream.videoPackets=new LinkedList<TranscoderPacketSorterHolder>();
			if(sorterStream.videoPackets.size() > 0) {
				//reset submit timecode
				TranscoderPacketSorterHolder last = sorterStream.videoPackets.get(sorterStream.videoPackets.size()-1);
				if(packet.submitTimecode < last.submitTimecode)
					packet.submitTimecode=last.submitTimecode;
			}
			packet.addIndex=this.addIndex;
			sorterStream.videoPackets.add(packet);
		}
	}
	/**
	 * Same steps as addVideoPacket, using the audio timecode map and list.
	 */
	public void addAudioPacket(String streamName,TranscoderPacketSorterHolder packet)
	{
		long tc = this.audioTimecodeMap.findNearestTimecode(packet.packetTimecode);
		if(tc >= 0) {
			packet.submitTimecode=tc;
		}
		synchronized (lock)
		{
			SorterStream sorterStream=sorterStreams.get(streamName);
			if(sorterStream == null) {
				sorterStream=new SorterStream(streamName);
				sorterStreams.put(streamName,sorterStream);
			}
			if(sorterStream.audioPackets == null) sorterStream.audioPackets=new LinkedList<TranscoderPacketSorterHolder>();
			if(sorterStream.audioPackets.size() > 0) {
				//reset submit timecode
				TranscoderPacketSorterHolder last = sorterStream.audioPackets.get(sorterStream.audioPackets.size()-1);
				if(packet.submitTimecode < last.submitTimecode) {
					packet.submitTimecode=last.submitTimecode;
				}
			}
			packet.addIndex=this.addIndex;
			sorterStream.audioPackets.add(packet);
		}
	}
	/**
	 * Same steps as addVideoPacket, using the data timecode map and list.
	 */
	public void addDataPacket(String streamName,TranscoderPacketSorterHolder packet)
	{
		long tc = this.dataTimecodeMap.findNearestTimecode(packet.packetTimecode);
		if(tc >= 0) {
			packet.submitTimecode=tc;
		}
		synchronized (lock)
		{
			SorterStream sorterStream=sorterStreams.get(streamName);
			if(sorterStream == null) {
				sorterStream=new SorterStream(streamName);
				sorterStreams.put(streamName,sorterStream);
			}
			if(sorterStream.dataPackets == null) sorterStream.dataPackets=new LinkedList<TranscoderPacketSorterHolder>();
			if(sorterStream.dataPackets.size() > 0) {
				//reset submit timecode
				TranscoderPacketSorterHolder last = sorterStream.dataPackets.get(sorterStream.dataPackets.size()-1);
				if(packet.submitTimecode < last.submitTimecode) {
					packet.submitTimecode=last.submitTimecode;
				}
			}
			packet.addIndex=this.addIndex;
			sorterStream.dataPackets.add(packet);
		}
	}
	
	public int getTimcodeMapCount()
	{
		return timcodeMapCount;
	}

	public void setTimcodeMapCount(int timcodeMapCount)
	{
		this.timcodeMapCount = timcodeMapCount;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}
	
	public int getFlushInterval()
	{
		return flushInterval;
	}

	public void setFlushInterval(int flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	public String getSorterName()
	{
		return sorterName;
	}

	public void setSorterName(String sorterName)
	{
		this.sorterName = sorterName;
	}

	/**
	 * Releases packets from every list in one merged order; the age cutoff is fixed once per call
	 * as now minus bufferSize.
	 */
	public void flush()
	{
		boolean needFlush=true;
		long flushedTC=-1;
		long oldestTC=System.currentTimeMillis()-bufferSize;
		// The snapshot holds references to the live lists, not copies, so packets added by other
		// threads during the flush are seen by the later passes.
		LinkedList<SorterListHolder> listArr=new LinkedList<SorterListHolder>();
		synchronized (lock)
		{
			Iterator<SorterStream> streamIter=sorterStreams.values().iterator();
			while(streamIter.hasNext())
			{
				SorterStream stream=streamIter.next();				
				if (stream.dataPackets != null)
				{
					listArr.add(new SorterListHolder(stream,18,stream.dataPackets));	//data
				}
				if (stream.audioPackets != null)
				{
					listArr.add(new SorterListHolder(stream,8,stream.audioPackets));	//audio
				}
				if (stream.videoPackets != null)
				{
					listArr.add(new SorterListHolder(stream,9,stream.videoPackets));	//video
				}
			}
			addIndex++;
		}
		if (listArr.size() <= 0) return;
		LinkedList<SorterItemHolder> sendArr=new LinkedList<SorterItemHolder>();
		// Each pass goes on only while some list head is older than the cutoff; it then releases
		// the smallest packetTimecode among all heads, even from lists whose heads are not yet
		// overdue, so output stays in timecode order across streams.
		while(needFlush)
		{
			needFlush=false;
			synchronized (lock)
			{
				Iterator<SorterListHolder> iter=listArr.iterator();
				while(iter.hasNext())
				{
					SorterListHolder list=iter.next();
					if (list.packets.size() <= 0) continue; 
					TranscoderPacketSorterHolder packet=list.packets.peek(); 
					//check buffer size
					if (packet.submitTimecode < oldestTC)
					{
						needFlush=true;
						break;
					}
				}
			}
			if (needFlush == false) break;

			flushedTC=-1L;
			LinkedList<SorterListHolder> flushIter=new LinkedList<SorterListHolder>(); 
			synchronized (lock)
			{
				Iterator<SorterListHolder> iter=listArr.iterator();
				while(iter.hasNext())
				{
					SorterListHolder list=iter.next();
					if (list.packets.size() <= 0) continue; 
					TranscoderPacketSorterHolder packet=list.packets.peek();
					// All heads tied at the smallest timecode are taken together: heads of 40, 40
					// and 55 release the two packets at 40 and leave 55.
					if (flushedTC < 0 || packet.packetTimecode < flushedTC)
					{
						flushedTC=packet.packetTimecode;
						flushIter.clear();
					}
					if (packet.packetTimecode == flushedTC)
					{
						flushIter.add(list);
					}
				}
			}
			if (flushIter.size() <= 0) break;
			
			synchronized (lock)
			{
				Iterator<SorterListHolder> iter=flushIter.iterator();
				while(iter.hasNext())
				{
					SorterListHolder list=iter.next();
					TranscoderPacketSorterHolder packet=list.packets.remove();
					sendArr.add(new SorterItemHolder(list,packet));
				}
				flushIter.clear();
			}			
		}
		// Packets are sent outside lock, in the order they were removed, and the sort-adder
		// workers are woken only when at least one packet went out.
		if (sendArr.size() > 0)
		{
			Iterator<SorterItemHolder> iter=sendArr.iterator();
			while(iter.hasNext())
			{
				SorterItemHolder si=iter.next();
				si.packetHolder.send();
			}
			
			Iterator<TranscoderWorkerSortAdder> siter=transcoderSession.getSortAdderWorkers().iterator();
			while(siter.hasNext())
			{
				siter.next().runIfNeeded();
			}
		}
	}
	
	/**
	 * An exception from flush is logged and the loop goes on, and an interrupted sleep is ignored.
	 * After shutdown the thread ends at its next running check, after the current flush or sleep.
	 */
	@Override
	public void run()
	{
		while(true)
		{
			try
			{
				flush();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderPacketSorterSession.class).info(com.lanteza.util.Base64.regionMatches(37*49,"")+sorterName+com.lanteza.util.Base64.regionMatches(-27,"")+e.toString());
			}
			synchronized (lock)
			{
				if (!running) return;
			}
			try
			{
				Thread.sleep(flushInterval);
			}
			catch(Exception e)
			{
			}	
			synchronized (lock)
			{
				if (!running) return;
			}  			
		}
	}
	
	
}
