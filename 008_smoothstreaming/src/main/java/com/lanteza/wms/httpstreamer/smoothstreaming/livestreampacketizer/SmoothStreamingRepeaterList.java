/*
 * Keeps the ordered history of repeater events for one stream under a lock supplied by the caller.
 * Each event gets a consecutive sequence number so readers can resume from a known point.
 * addRepeaterItem also tracks fragments: a start event opens one, media and end events add to its
 * duration, and the end event parks it by start time. The matching fragment header event then
 * moves it into the completed list and adds its duration to the buffered total. trim drops the
 * oldest completed fragments and their events while enough buffered duration remains.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmoothStreamingRepeaterList {
	
	/**
	 * Bookkeeping for one fragment: its time span, the duration summed from its events, and the
	 * sequence numbers of its start and end events.
	 */
	class FragmentHolder {
		long startTime = -1;
		long lastPacketTime = -1;
		long endTime = -1;
		long duration = 0;
		long startSequence = -1;
		long endSequence = -1;
	}
	
	/**
	 * Owned by the caller; every public method synchronizes on it.
	 */
	private Object lock = null;
	private int maxItems = 0;
	private List<SmoothStreamingRepeaterHolder> repeaterItems = new ArrayList<SmoothStreamingRepeaterHolder>();  
	/**
	 * Never reset, even by a clear event, so sequences keep rising across clears.
	 */
	private long nextSequence = 0;
	
	private FragmentHolder currentFragment = null;
	private List<FragmentHolder> completedFragments = new ArrayList<FragmentHolder>();
	private long bufferedDuration = 0;
	/**
	 * Ended fragments waiting for their header event, keyed by fragment start time.
	 */
	private Map<Long,FragmentHolder> pendingFragments = new HashMap<Long,FragmentHolder>();
	
	private int itemCount = 0;
	
	public SmoothStreamingRepeaterList(Object lock, int maxItems) {
		this.lock = lock;
		this.maxItems = maxItems;
	}
	
	/**
	 * Returns -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence() {
		long lastSequence = -1;
		synchronized(lock) {
			int numItems = repeaterItems.size();
			if (numItems > 0) {
				lastSequence = repeaterItems.get(numItems-1).getSequence();
			}
		}
		return lastSequence;
	}
	
	/**
	 * Appends the stored events from sequence onward to items, or all of them when sequence is
	 * negative.
	 */
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> items, long sequence) {
		
		synchronized(lock) {
			if (sequence < 0) {
				items.addAll(repeaterItems);
			}
			else {
				int numItems = repeaterItems.size();
				if (numItems > 0) {
					long firstSequence = repeaterItems.get(0).getSequence();
					// Stored sequences are consecutive, so the offset from the first gives the
					// index; for example, first 100 and request 103 gives index 3.
					int firstPos = (int)(sequence-firstSequence);
					// A sequence already trimmed away yields nothing, and one past the end leaves
					// the loop empty.
					if(firstPos >= 0) {
						for(int i=firstPos; i<numItems; i++) {
							items.add(repeaterItems.get(i));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Acts only while more than minFilesToKeep fragments are complete. It removes the oldest ones
	 * only while the remaining buffered duration stays above bufferDurationSeconds*10000.
	 */
	public void trim(int minFilesToKeep, int bufferDurationSeconds, long timecode) {
		synchronized(lock) {
			if (completedFragments.size() > minFilesToKeep) {
				FragmentHolder lastFragment = completedFragments.get(completedFragments.size()-1);
				long sizeThreshold = 3*bufferDurationSeconds/2;
				
				int numToDelete = completedFragments.size()-minFilesToKeep;
				long lastEndSequence = -1;
				for(int i=0; i< numToDelete; i++) {
					
					FragmentHolder fragmentToDelete = completedFragments.get(0);
					// Example: bufferDurationSeconds 10 sets the bar at 100000. With 150000
					// buffered, a 40000 fragment is dropped (110000 left), but a following 30000
					// one stops the loop (80000 would remain).
					if (bufferedDuration-fragmentToDelete.duration > bufferDurationSeconds*10000) {
						bufferedDuration -= fragmentToDelete.duration;
						completedFragments.remove(0);
				
						lastEndSequence = Math.max(lastEndSequence, fragmentToDelete.endSequence);
					}
					else {
						break;
					}
				}
				
				if (lastEndSequence >= 0) {
					// drop items up to and including the last removed fragment
					{
						SmoothStreamingRepeaterHolder item = null;
						int count = 0;
						
						// Removes events from the front until the first one past lastEndSequence
						// is taken, then puts that one back.
						while(true) {
							item = repeaterItems.remove(0);
							count++;
							if (item.getSequence() > lastEndSequence)
								break;
						}
						repeaterItems.add(0, item);
						count--;
					}
				}
			}
		}
	}
	
	public void addRepeaterItem(SmoothStreamingRepeaterHolder repeaterHolder) {
		
		synchronized(lock) {
			int repeaterType = repeaterHolder.getRepeaterType();
			
			// A clear event resets history and fragment tracking first, so the clear event itself
			// becomes the first stored item.
			if (repeaterType == SmoothStreamingRepeaterHolder.REPEATER_CLEARFRAGMENT) {
				repeaterItems.clear();
				completedFragments.clear();
				bufferedDuration = 0;
				currentFragment = null;
				pendingFragments.clear();
			}
			repeaterHolder.setSequence(nextSequence++);
			repeaterItems.add(repeaterHolder);
			long timecode = repeaterHolder.getStartTime();
			
			long currentTimecode;
			
			switch(repeaterType) {
				case SmoothStreamingRepeaterHolder.REPEATER_STARTFRAGMENT: {
					if (currentFragment != null)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.regionMatches(29 * 27, "")+timecode);
					
					currentFragment = new FragmentHolder();
					currentFragment.startTime = timecode;
					currentFragment.lastPacketTime = timecode;
					// The start event's own sequence, just assigned above.
					currentFragment.startSequence = nextSequence-1;
					break;
				}
				
				case SmoothStreamingRepeaterHolder.REPEATER_ADDFRAGMENTMEDIAPACKET: {
					if (currentFragment == null)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.subSequence("", 39 * 49)+timecode);
					else if (currentFragment.startTime != timecode)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.subSequence("", 29 * 3)+currentFragment.startTime+""+timecode);
					
					currentTimecode = repeaterHolder.getStartTime();
					// Adds the time since the previous event, counting a negative gap as zero.
					if (currentFragment.lastPacketTime >= 0) {
						long mediaDuration = currentTimecode-currentFragment.lastPacketTime;
						if (mediaDuration < 0)
							mediaDuration = 0;
						currentFragment.duration += mediaDuration;
					}
					currentFragment.lastPacketTime = currentTimecode;
					break;
				}

				case SmoothStreamingRepeaterHolder.REPEATER_SETFRAGMENTHEADER: {
					// Completes the fragment whose end event had the same start time; a header
					// with no such fragment changes nothing.
					FragmentHolder pendingFragment = pendingFragments.remove(new Long(timecode));
					if (pendingFragment != null) {
						// set buffered duration
						completedFragments.add(pendingFragment);
						bufferedDuration += pendingFragment.duration;
					}
					break;
				}
				
				case SmoothStreamingRepeaterHolder.REPEATER_ENDFRAGMENT: {
					if (currentFragment == null)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(JSON.subSequence("", 1126 / 195)+timecode);
					else if (currentFragment.startTime != timecode)
						WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.regionMatches(33 * 33, "")+currentFragment.startTime+""+timecode);
					
					currentTimecode = repeaterHolder.getStartTime();
					if (currentFragment.lastPacketTime >= 0) {
						long mediaDuration = currentTimecode-currentFragment.lastPacketTime;
						if (mediaDuration < 0)
							mediaDuration = 0;
						currentFragment.duration += mediaDuration;

						// Also adds the span from this event's start to its end time; for example,
						// start 0 and end 20000000 add 20000000.
						mediaDuration = repeaterHolder.getEndTime()-currentTimecode;
						if (mediaDuration < 0)
							mediaDuration = 0;
						currentFragment.duration += mediaDuration;
					}
					if (currentFragment.duration < 0)
						currentFragment.duration = 0;
					
					currentFragment.endTime = repeaterHolder.getEndTime();
					currentFragment.endSequence = nextSequence-1;
					// Parked until a fragment header event with this start time arrives.
					pendingFragments.put(new Long(currentFragment.startTime), currentFragment);
					currentFragment = null;
					break;
				}
			}
		}
	}
}
