/*
 * Holds stream name groups keyed by name and, on init, sends each non-empty group whose readiness
 * check passes. Groups that are not yet ready go to a daemon DelayStart thread. It rechecks them
 * every pollIntervalMillis and sends each one when all its flags are clear, or, once timeoutMillis
 * has passed since media was first seen flowing, when at least its bitrate is known. Each added
 * group is given this container's lock, so groups and container share one monitor. shutdown stops
 * the thread and then shuts down every group.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStreamNameGroups
{
	/**
	 * Its fields are assigned by init before start; after that, pendingGroups is used only by this
	 * thread.
	 */
	class DelayStart extends Thread
	{
		List<TranscoderStreamNameGroup> pendingGroups = null;
		int pollIntervalMillis = 75;
		/**
		 * init replaces this with the transcoder's configured delay.
		 */
		long timeoutMillis = 5000;
		LiveStreamTranscoder transcoder = null;
		/**
		 * Cleared by shutdown and checked after each group and at the end of each pass.
		 */
		boolean running = true;

		@Override
		public void run()
		{
			// Time when media was first seen flowing; the timeout counts from here, not from
			// thread start, and -1 means not yet.
			long bitRateTimestamp = -1;			
			do
			{
				long nowTimestamp = System.currentTimeMillis();
				if (bitRateTimestamp < 0)
				{
					TranscoderSession transcodingSession = transcoder.getTranscodingSession();
					if (transcodingSession != null)
					{
					
						// The clock starts once both tracks have more than 2 processed packets, or
						// either track has more than 15, so a single-track stream still starts it;
						// for example, 0 audio and 16 video packets start it.
						if ((transcodingSession.getMediaPacketsAudioProcessed() > 2 && transcodingSession.getMediaPacketsVideoProcessed() > 2))
						{
							bitRateTimestamp = nowTimestamp;
						}
						else if ((transcodingSession.getMediaPacketsAudioProcessed() > 15 || transcodingSession.getMediaPacketsVideoProcessed() > 15))
							bitRateTimestamp = nowTimestamp;
					}
				}

				// flush all members that are ready
				List<TranscoderStreamNameGroup> removeMembersReady = new ArrayList<TranscoderStreamNameGroup>();
				// Iterating a copy lets sent groups be removed from pendingGroups inside the loop
				// without a ConcurrentModificationException.
				removeMembersReady.addAll(pendingGroups);
				for (TranscoderStreamNameGroup pendingMember : removeMembersReady)
				{
					TranscoderStreamNameGroupRediness status = new TranscoderStreamNameGroupRediness();
					pendingMember.checkRediness(status);
					// ready, or waited too long and at least the bitrate is known
					if (status.isAllClear() || bitRateTimestamp >= 0 && (nowTimestamp-bitRateTimestamp) > timeoutMillis && status.isBitrateClear())
					{
						pendingMember.send(transcoder);
						pendingGroups.remove(pendingMember);
					}
					
					if (!running)
						break;					
				}
				
				// After the timeout, any group still pending lacks a bitrate; each is logged with
				// its status, and the thread exits without sending it.
				if (bitRateTimestamp >= 0 && (nowTimestamp-bitRateTimestamp) > timeoutMillis)
				{
					for (TranscoderStreamNameGroup pendingMember : pendingGroups)
					{
						TranscoderStreamNameGroupRediness status = new TranscoderStreamNameGroupRediness();
						pendingMember.checkRediness(status);
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.subSequence("", 19 * 57)+transcoder.getContextStr()+JSON.subSequence("", 4 - 38)+pendingMember.getName()+Base64.regionMatches(21 - -50, "")+status+"");
					}					

					break;
				}
				
				if (pendingGroups.size() <= 0)
					break;
				
				if (!running)
					break;
				
				try
				{
					// An interruption is ignored and the loop simply polls again.
					sleep(pollIntervalMillis);
				}
				catch (Exception e)
				{
				}
				
			} while (running);
			
			// Clears the container's reference when the thread ends on its own.
			delayStart = null;
		}
	}
	
	protected Object lock = new Object();
	/**
	 * Keyed by each group's name when it is added; adding a group with the same name replaces the
	 * earlier one.
	 */
	protected Map<String, TranscoderStreamNameGroup> members = new HashMap<String, TranscoderStreamNameGroup>();
	protected DelayStart delayStart = null;
	
	
	/**
	 * Initializes and checks each group outside the lock, working on a snapshot. A group with no
	 * members is neither sent nor kept pending. At most one DelayStart is created per call,
	 * holding all pending groups.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// re-init and find out what groups are ready; the wait on those that are not
		List<TranscoderStreamNameGroup> nameGroups = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			nameGroups.addAll(members.values());
		}
		
		List<TranscoderStreamNameGroup> pendingMembers = new ArrayList<TranscoderStreamNameGroup>();		
		for (TranscoderStreamNameGroup nameGroup : nameGroups)
		{
			nameGroup.init(liveStreamTranscoder, transcoderStream);
			
			TranscoderStreamNameGroupRediness status = new TranscoderStreamNameGroupRediness();
			nameGroup.checkRediness(status);

			if (nameGroup.getMemberCount() > 0)
			{
				// flush ASAP
				if (status.isAllClear())
				{
					nameGroup.send(liveStreamTranscoder);
				}
				// save in pending
				else
					pendingMembers.add(nameGroup);
			}
		}
		
		// send the pending groups once they are ready
		if (pendingMembers.size() > 0)
		{
			delayStart = new DelayStart();
			delayStart.setName(JSON.subSequence("", 82 + 26)+liveStreamTranscoder.getContextStr()+"");
			delayStart.setDaemon(true);
			delayStart.pendingGroups = pendingMembers;
			delayStart.timeoutMillis = liveStreamTranscoder.getStreamNameGroupDelayStartTimeout();			
			delayStart.transcoder = liveStreamTranscoder;
			delayStart.start();
		}
	}
	
	/**
	 * Only signals the thread and does not wait, so the thread may finish its current pass after
	 * this returns; the groups are then shut down from a snapshot.
	 */
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		if (delayStart != null)
			delayStart.running = false;
		delayStart = null;
		
		List<TranscoderStreamNameGroup> nameGroups = new ArrayList<TranscoderStreamNameGroup>();
		synchronized (lock)
		{
			nameGroups.addAll(members.values());
		}
		
		for (TranscoderStreamNameGroup nameGroup : nameGroups)
		{
			nameGroup.shutdown(liveStreamTranscoder);			
		}
	}
	
	public void addNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		synchronized (lock)
		{
			// The name at insertion is the key, so renaming the group later leaves it stored under
			// the old key.
			members.put(nameGroup.getName(), nameGroup);
			nameGroup.setLock(lock);
		}
	}
	
	public TranscoderStreamNameGroup removeNameGroup(TranscoderStreamNameGroup nameGroup)
	{
		TranscoderStreamNameGroup nameGroupRemoved = null;

		synchronized (lock)
		{
			nameGroupRemoved = members.remove(nameGroup.getName());
		}

		return nameGroupRemoved;
	}
	
	public TranscoderStreamNameGroup removeNameGroup(String nameGroupName)
	{
		TranscoderStreamNameGroup nameGroupRemoved = null;

		synchronized (lock)
		{
			nameGroupRemoved = members.remove(nameGroupName);
		}

		return nameGroupRemoved;
	}
	
	public TranscoderStreamNameGroup getNameGroup(String nameGroupName)
	{
		TranscoderStreamNameGroup nameGroup = null;

		synchronized (lock)
		{
			nameGroup = members.get(nameGroupName);
		}

		return nameGroup;
	}
	
	/**
	 * Returns a copy, so callers can iterate without the lock while members change.
	 */
	public Set<String> getNameGroupNames()
	{
		Set<String> nameGroupNamesHolder = new HashSet<String>();

		synchronized (lock)
		{
			Set<String> nameGroupNames = members.keySet();
			nameGroupNamesHolder.addAll(nameGroupNames);
		}

		return nameGroupNamesHolder;
	}
	
	public List<TranscoderStreamNameGroup> getNameGroups()
	{
		List<TranscoderStreamNameGroup> nameGroupHolder = new ArrayList<TranscoderStreamNameGroup>();

		synchronized (lock)
		{
			Collection<TranscoderStreamNameGroup> nameGroups = members.values();
			nameGroupHolder.addAll(nameGroups);
		}

		return nameGroupHolder;
	}
}
