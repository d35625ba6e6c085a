/*
 * Builds one named stream group from several transcoder outputs and registers it with the
 * application instance so the outputs are offered together. Each member added contributes its
 * rendition to a single media list segment and shares this object's lock. init expands the stream
 * name, removes members whose destinations are disabled or missing, and switches the lifecycle to
 * active. send then checks member codecs, publishes a MediaStreamMapGroup once and notifies the
 * transcoder. shutdown withdraws the group if it was published. The isSent and lifecycle fields
 * coordinate these steps so that registration and removal each happen at most once when send and
 * shutdown race.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.MediaUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup
{
	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;
	
	/**
	 * Replaceable through setLock and handed to every member in addMember, so members and this
	 * group synchronize on the same object.
	 */
	protected Object lock = new Object();

	protected String name = "";
	protected String streamName = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	
	protected MediaList mediaList = new MediaList();
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();

	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;

	protected int lifecycle = STATE_PREINIT;
	protected boolean isSent = false;
	
	public TranscoderStreamNameGroup()
	{
		// The one segment is attached once here. addMember and removeMember then edit its
		// renditions, so the media list always mirrors the current membership.
		mediaList.addSegment(mediaListSegment);
	}
	
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			// Does nothing before init has made the group active, after shutdown, or once the
			// group has been published.
			if (isSent || lifecycle != STATE_ACTIVE)
				return;
		}
		
		// Codec validation may drop members, so the count is taken only afterwards. If every
		// member is removed, the warning branch runs and isSent stays false.
		validateMemberCodec(liveStreamTranscoder, liveStreamTranscoder.getTranscodingStream());

		boolean needsRemove = false;
		int memberCount = 0;
		synchronized(lock)
		{
			memberCount = members.size();
		}

		if (memberCount > 0)
		{
			// Registration runs outside the lock. shutdown may set the lifecycle meanwhile, so the
			// state is checked again afterwards. If the group is no longer active, the
			// just-registered group is withdrawn here, because shutdown saw isSent false and did
			// not remove it.
			addInternal(liveStreamTranscoder);
			synchronized(lock)
			{
				if (lifecycle != STATE_ACTIVE)
				{
					needsRemove = true;
				}
				else
				{
					isSent = true;
				}
			}
			if (needsRemove)
				removeInternal(liveStreamTranscoder);
		}
		else
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.subSequence("", 121 + 9)+liveStreamTranscoder.getContextStr()+Base64.regionMatches(-4 - -8, "")+getName());
	}
	
	protected void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreams = liveStreamTranscoder.getAppInstance().getStreams();
		// A new map group is built on every call. It shares this object's media list, so
		// renditions removed later also leave the published list.
		MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
		nameGroup.setTranscodeResult(true);
		nameGroup.setName(streamName);
		nameGroup.setMediaList(mediaList);

		List<TranscoderStreamNameGroupMember> membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			membersCopy.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member : membersCopy)
			nameGroup.add(member.getName());
		
		mediaStreams.addNameGroup(nameGroup);
		synchronized(lock)
		{
			// Stored under the lock so that removeInternal can take and clear it atomically.
			this.nameGroup = nameGroup;
		}
		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(JSON.subSequence("", 39 * 27)+liveStreamTranscoder.getContextStr()+Base64.regionMatches(1696 / 254, "")+nameGroup.getName());	
	}
	
	protected void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreams = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = null;
		synchronized(lock)
		{
			// Swapping the reference out under the lock means only one caller gets a non-null
			// group. A second call, or a call before anything was published, does nothing.
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}
		if (nameGroup != null)
		{
			mediaStreams.removeNameGroup(nameGroup);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(Base64.regionMatches(-1 - 51, "")+liveStreamTranscoder.getContextStr()+JSON.subSequence("", 127 + 35)+nameGroup.getName());	
		}
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcoderStream;

		Map<String, String> vars = new HashMap<String, String>();
		// The stream name may contain a variable that expands to the source stream name of the
		// transcoder, so the same group configuration yields a per-stream name.
		vars.put(Base64.regionMatches(-37 - -48, ""), liveStreamTranscoder.getStreamName());
		streamName = SystemUtils.expandEnvironmentVariables(streamName, vars);
		
		// Members are pruned before the lifecycle becomes active, because send only proceeds once
		// the group is active.
		validateMembers(liveStreamTranscoder, transcoderStream);
		synchronized(lock)
		{
			lifecycle = STATE_ACTIVE;
		}
	}
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		boolean needsRemove = false;
		synchronized(lock)
		{
			lifecycle = STATE_SHUTDOWN;
			// Clearing isSent under the lock hands removal to exactly one party. Either this call
			// removes the group or, if send has not set isSent yet, send's own recheck does.
			if (isSent)
			{
				isSent = false;
				needsRemove = true;
			}
		}
		if (needsRemove)
			removeInternal(liveStreamTranscoder);
	}
	
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
		List<TranscoderStreamNameGroupMember> members = null;
		synchronized(lock)
		{
			// Readiness is checked only while the group is unpublished; afterwards the members
			// list is not copied and the method returns at once.
			if (!isSent)
			{
				members = new ArrayList<TranscoderStreamNameGroupMember>();
				members.addAll(this.members);
			}
		}
		
		if (members == null || members.size()<=0)
			return;
		
		for(TranscoderStreamNameGroupMember member : members)
		{
			// Uses the transcoder and stream stored by init, so calling this before init passes
			// null references to the members.
			member.checkRediness(rediness, this.liveStreamTranscoder, this.transcodingStream);
		}
	}
	
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			membersCopy.addAll(members);
		}

		// Iterates a snapshot so that removeMember can change the real list during the loop. A
		// member failing both the audio and the video checks is removed once, because the failures
		// only set a flag.
		for(TranscoderStreamNameGroupMember member : membersCopy)
		{
			boolean didRemove = false;

			if (member.isAudio)
			{
				int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcoderStream);
				String startAudioCodec = member.getMediaListRendition().getAudioCodecId();
				if (startAudioCodec == null)
					startAudioCodec = JSON.subSequence("", 114 + 46);
				
				// Only audio codecs 10 and 2 are accepted. Codec 2 must also match a particular
				// codec id on the member's rendition; a rendition without an id gets fallback text
				// that then goes through the same comparison.
				if (audioCodec != 10 && audioCodec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.regionMatches(592 / 115, "")+liveStreamTranscoder.getContextStr()+JSON.subSequence("", 28 + 13)+member.getName()+JSON.subSequence("", 96 + 117)+MediaUtils.audioCodecTypeToString(audioCodec)+JSON.subSequence("", -65 - 48)+startAudioCodec+"");
					didRemove = true;
				}
				if (audioCodec == 2 && !JSON.subSequence("", 233 / 69).equals(startAudioCodec))
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.regionMatches(5 * 55, "")+liveStreamTranscoder.getContextStr()+JSON.subSequence("", 79 + 71)+member.getName()+Base64.regionMatches(403 / 64, "")+MediaUtils.audioCodecTypeToString(audioCodec)+JSON.subSequence("", 612 / 202)+startAudioCodec+"");
					didRemove = true;
				}
					
			}
			
			if (member.isVideo)
			{
				int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcoderStream);
				String startVideoCodec = member.getMediaListRendition().getVideoCodecId();
				if (startVideoCodec == null)
					startVideoCodec = Base64.regionMatches(-30 - 58, "");
				
				// Only video codecs 7 and 12 are accepted. Any other value, including an unknown
				// codec, removes the member.
				if (videoCodec != 7 && videoCodec != 12)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.regionMatches(61 * 45, "")+liveStreamTranscoder.getContextStr()+JSON.subSequence("", 879 / 227)+member.getName()+JSON.subSequence("", -38 - 51)+MediaUtils.videoCodecTypeToString(videoCodec)+Base64.regionMatches(39 - -9, "")+startVideoCodec+"");
					didRemove = true;
				}
			}

			if (didRemove)
				this.removeMember(member);
		}
	}
	
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> membersCopy = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			membersCopy.addAll(members);
		}

		for(TranscoderStreamNameGroupMember member : membersCopy)
		{
			String memberName = member.getName();
			TranscoderStreamDestination streamDestination = transcoderStream.getDestination(memberName);
			TranscoderSessionDestination sessionDestination = liveStreamTranscoder.getTranscodingSession().getSessionDestination(memberName);

			// A destination that exists but is disabled is dropped silently. A member whose stream
			// or session destination cannot be found is dropped with a warning.
			if (streamDestination != null && !streamDestination.isEnable())
			{
				removeMember(member);
			}
			else if (streamDestination == null || sessionDestination == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(JSON.subSequence("", -18 - -33)+liveStreamTranscoder.getContextStr()+Base64.regionMatches(-64 - -12, "")+memberName);
				removeMember(member);
			}
			else
			{
				// The flags are changed under the shared lock because the member synchronizes on
				// the same object. This clears only the media types that the destination disables.
				synchronized(lock)
				{
					if (streamDestination.isAudioDisable())
						member.isAudio = false;
					if (streamDestination.isVideoDisable())
						member.isVideo = false;
				}
			}
		}
	}
	
	public Object getLock()
	{
		return lock;
	}

	/**
	 * Members added earlier keep the lock object they were given. Only later addMember calls pass
	 * on the new one.
	 */
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	public int getMemberCount()
	{
		int ret = 0;
		synchronized(lock)
		{
			ret = members.size();
		}
		return ret;
	}
	
	public String getName()
	{
		String ret = null;
		synchronized(lock)
		{
			ret = name;
		}
		return ret;
	}
	public void setName(String name)
	{
		synchronized(lock)
		{
			this.name = name;
		}
	}
	public String getStreamName()
	{
		String ret = null;
		synchronized(lock)
		{
			ret = streamName;
		}
		return ret;
	}
	public void setStreamName(String streamName)
	{
		synchronized(lock)
		{
			this.streamName = streamName;
		}
	}

	
	/**
	 * The list accepts duplicates. Each add also appends the member's rendition to the shared
	 * segment, and that rendition is what the published media list describes.
	 */
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			members.add(member);
			member.setLock(lock);
			mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}

	/**
	 * Removes the first matching entry and its rendition. The method returns null whether or not
	 * the member was present.
	 */
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		TranscoderStreamNameGroupMember ret = null;
		synchronized(lock)
		{
			members.remove(member);
			mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		return ret;
	}
	
	/**
	 * Returns a snapshot copy, so callers can iterate it without holding the lock while the group
	 * changes underneath.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> ret = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			ret.addAll(members);
		}
		
		return ret;
	}
	
	
}
