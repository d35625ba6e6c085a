/*
 * Tracks one named rendition of a stream name group and fills its MediaListRendition from the
 * transcoder's configuration and live session. Each query looks up the member's name twice, as a
 * TranscoderStreamDestination on the TranscoderStream and as a TranscoderSessionDestination on the
 * transcoder's session, and gives up if either is absent. checkRediness copies bitrate, codec
 * strings and frame size into the rendition, raises flags on a shared
 * TranscoderStreamNameGroupRediness for anything still unknown, and sets isAllReady once nothing
 * is missing so later calls return at once. setLock can replace the monitor so a container and its
 * members share one lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.JSON;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.medialist.MediaListRendition;

public class TranscoderStreamNameGroupMember
{
	/**
	 * Guards name, the rendition reference and isAllReady; it starts private to this member, but
	 * setLock can swap it for a monitor shared with other objects.
	 */
	protected Object lock = new Object();
	protected String name = "";
	/**
	 * One instance that checkRediness updates in place; getMediaListRendition returns this same
	 * object.
	 */
	protected MediaListRendition mediaListRendition = new MediaListRendition();
	/**
	 * When cleared, the matching codec getter returns -1 and checkRediness skips that track, so
	 * the track can never count as missing.
	 */
	protected boolean isVideo = true;
	protected boolean isAudio = true;
	/**
	 * Set to true by checkRediness once every field is known and never reset here, so later checks
	 * return without doing any work.
	 */
	protected boolean isAllReady = false;
	public Object getLock()
	{
		return lock;
	}
	public void setLock(Object lock)
	{
		this.lock = lock;
	}
	
	/**
	 * Gives the configured audio codec, or the session's source audio codec when the configured
	 * value is -1; for example a destination set to -1 on a session whose source reports 10 yields
	 * 10. Returns -1 when audio is off, when either destination lookup fails, or when there are no
	 * audio settings.
	 */
	public int getAudioCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		int audioCodec = -1;
		
		if (!isAudio)
			return audioCodec;
		
		TranscoderStreamDestination streamDst = transcoderStream.getDestination(name);
		TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();
		TranscoderSessionDestination transcoderSessionDst = transcodingSession.getSessionDestination(name);

		if (streamDst == null || transcoderSessionDst == null)
			return audioCodec;

		TranscoderStreamDestinationAudio audioSettings = streamDst.getAudio();
		if (audioSettings != null)
		{
			audioCodec = audioSettings.getCodec();
			if (audioCodec == -1)
				audioCodec = transcodingSession.getSourceAudioCodec();
		}

		return audioCodec;
	}
	
	/**
	 * Video counterpart of getAudioCodec with the same -1 results; a configured -1 resolves to the
	 * session's source video codec.
	 */
	public int geVideoCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		int videoCodec = -1;

		if (!isVideo)
			return videoCodec;

		TranscoderStreamDestination streamDst = transcoderStream.getDestination(name);
		TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();		
		TranscoderSessionDestination transcoderSessionDst = transcodingSession.getSessionDestination(name);

		if (streamDst == null || transcoderSessionDst == null)
			return videoCodec;

		TranscoderStreamDestinationVideo videoSettings = streamDst.getVideo();
		if (videoSettings != null)
		{
			videoCodec = videoSettings.getCodec();
			if (videoCodec == -1)
				videoCodec = transcodingSession.getSourceVideoCodec();
		}

		return videoCodec;
	}
	
	/**
	 * Fills the rendition from the current destination and session state and reports what is still
	 * unknown through status. Flags on status are only ever set to true, so one status object can
	 * gather results from several members. Returns without touching status when the member is
	 * already ready or when either lookup fails; in the second case isAllReady stays false, so
	 * callers keep checking.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness status, LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		// Only the isAllReady read is locked; the rendition updates below run outside the lock.
		synchronized (lock)
		{
			if (isAllReady)
				return;
		}
		
		boolean bitrateMemberMissing = false;
		boolean codecIdMemberMissing = false;
		boolean videoCodecIdMemberMissing = false;
		boolean sizeMemberMissing = false;
		
		TranscoderStreamDestination streamDst = transcoderStream.getDestination(name);
		TranscoderSession transcodingSession = liveStreamTranscoder.getTranscodingSession();	
		TranscoderSessionDestination transcoderSessionDst = transcodingSession.getSessionDestination(name);

		if (streamDst == null || transcoderSessionDst == null)
			return;
		
		// set the stream name and extension
		String streamNameExt = transcoderSessionDst.getDstStreamExt() + "" + transcoderSessionDst.getDstStreamName();
		// Rebuilt on every check that is not yet ready, so it tracks the current destination
		// extension and name.
		mediaListRendition.setName(streamNameExt);
			
		// A disabled destination skips both tracks, raises no flags and is therefore marked ready
		// at the end.
		if (streamDst.isEnable() && isAudio)
		{
			TranscoderStreamDestinationAudio audioSettings = streamDst.getAudio();
			if(audioSettings == null)
			{
				// no audio settings; nothing to wait for
				bitrateMemberMissing = false;
				codecIdMemberMissing = false;
			}
			else
			{
				// A codec of -1 takes bitrate and codec from the session's source; any other value
				// takes them from the destination settings and, for some codecs, from the encoder.
				int audioCodec = audioSettings.getCodec();
				
				// did we copy the source audio; if so, use its bitrate
				if (audioCodec == -1)
				{
					// are we missing bitrate values?
					if(transcodingSession.isSourceAudioBitrateAvailable())
						mediaListRendition.setBitrateAudio((int)transcodingSession.getSourceAudioBitrate());
					else
						bitrateMemberMissing = true;
					
					// are we missing codec values?
					int sourceAudioCodecId = transcodingSession.getSourceAudioCodec();
					// A source codec of -1 counts as unknown. Ids 10 and 2 need the detailed codec
					// info held by the session; any other id becomes a codec string from the id
					// alone, and that path never leaves the codec missing.
					if (sourceAudioCodecId == -1)
						codecIdMemberMissing = true;					
					else if (sourceAudioCodecId == 10)
					{
						// use the codec info from the source
						MediaCodecInfoAudio srcAudioCodecInfo = transcodingSession.getSessionAudio().getCodecInfo();
						if (srcAudioCodecInfo != null)
							mediaListRendition.setAudioCodecId(srcAudioCodecInfo.toCodecsStr());
						else
							codecIdMemberMissing = true;
					}
					else if (sourceAudioCodecId == 2)
					{
						// use the codec info from the source
						MediaCodecInfoAudio srcAudioCodecInfo = transcodingSession.getSessionAudio().getCodecInfo();
						if (srcAudioCodecInfo != null)
							mediaListRendition.setAudioCodecId(srcAudioCodecInfo.toCodecsStr());
						else
							codecIdMemberMissing = true;
					}
					else
					{
						MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
						mediaCodecInfoAudio.setCodecId(sourceAudioCodecId);
						mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
					}
				}
				// destination codec needs the codec info of its encoder
				else if(audioCodec == 10 || audioCodec == 9)
				{
					// set the bitrate
					int audioBitrate = audioSettings.getBitrate();
					// A bitrate that is not positive counts as unknown, so a configured 0 raises
					// bitrateMissing instead of being advertised.
					if (audioBitrate > 0)
						mediaListRendition.setBitrateAudio(audioBitrate);
					else
						bitrateMemberMissing = true;

					MediaCodecInfoAudio mediaCodecInfoAudio = null;
					// The encoder is looked up by this member's name; if there is none, or it has
					// no codec info yet, the codec id counts as missing.
					TranscoderSessionAudioEncode sessionAudioEncode = transcodingSession.getSessionAudio().getEncode(name);
					if (sessionAudioEncode != null)
						mediaCodecInfoAudio = sessionAudioEncode.getCodecInfo();
					
					if (mediaCodecInfoAudio != null)
						mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());
					else
						codecIdMemberMissing = true;
				}
				// any other destination codec
				else
				{
					// set the bitrate
					int audioBitrate = audioSettings.getBitrate();
					if (audioBitrate > 0)
						mediaListRendition.setBitrateAudio(audioBitrate);
					else
						bitrateMemberMissing = true;

					// set the audio codec id
					MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
					// The codec string comes from the configured id alone, so this branch never
					// flags the codec as missing.
					mediaCodecInfoAudio.setCodecId(audioCodec);
					mediaListRendition.setAudioCodecId(mediaCodecInfoAudio.toCodecsStr());				
				}
			}
		}

		if (streamDst.isEnable() && isVideo)
		{
			TranscoderStreamDestinationVideo videoSettings = streamDst.getVideo();
			// Unlike the audio case, an enabled destination with no video settings flags bitrate,
			// codec and size all missing, so the member stays unready until video settings exist.
			if(videoSettings == null)
			{
				// no bitrate info is available
				bitrateMemberMissing = true;
				// not codec info is available
				videoCodecIdMemberMissing = true;
				// no size info is available
				sizeMemberMissing = true;
			}
			else
			{
				int videoCodec = videoSettings.getCodec();
				
				// did we copy the source video; if so, use its bitrate
				if (videoCodec == -1)
				{
					// are we missing bitrate values?
					if(transcodingSession.isSourceVideoBitrateAvailable())
						mediaListRendition.setBitrateVideo((int)transcodingSession.getSourceVideoBitrate());
					else
						bitrateMemberMissing = true;
					
					// are we missing codec values?
					int sourceVideoCodecId = transcodingSession.getSourceVideoCodec();
					// Source ids 7 and 12 take both the codec string and the display size from the
					// session's video codec info; other known ids get only a codec string, and
					// size is not flagged for them.
					if (sourceVideoCodecId == -1)
					{
						videoCodecIdMemberMissing = true;					
						sizeMemberMissing = true;
					}
					else if (sourceVideoCodecId == 7 || sourceVideoCodecId == 12)
					{
						// use the codec info from the source
						MediaCodecInfoVideo srcVideoCodecInfo = transcodingSession.getSessionVideo().getCodecInfo();
						if (srcVideoCodecInfo != null)
						{
							// set the video codec id
							mediaListRendition.setVideoCodecId(srcVideoCodecInfo.toCodecsStr());
							// set the size
							mediaListRendition.setSize(srcVideoCodecInfo.getDisplayWidth(), srcVideoCodecInfo.getDisplayHeight());
						}
						else
						{
							videoCodecIdMemberMissing = true;					
							sizeMemberMissing = true;
						}
					}
					else
					{
						MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
						mediaCodecInfoVideo.setCodecId(sourceVideoCodecId);
						mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
					}
				}
				// destination codec needs the codec info of its encoder
				else if(videoCodec == 7 || videoCodec == 12 || videoCodec == 8)
				{
					// set the bitrate
					int videoBitrate = videoSettings.getBitrate();
					if (videoBitrate > 0)
						mediaListRendition.setBitrateVideo(videoBitrate);
					else
						bitrateMemberMissing = true;
					
					MediaCodecInfoVideo mediaCodecInfoVideo = null;
					// The encoder registered under this member's name supplies both codec string
					// and display size; without it, both stay missing.
					TranscoderSessionVideoEncode sessionVideoEncode = transcodingSession.getSessionVideo().getEncode(name);
					if (sessionVideoEncode != null)					
						mediaCodecInfoVideo = sessionVideoEncode.getCodecInfo();

					if (mediaCodecInfoVideo != null)
					{
						mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());
						// set the size
						mediaListRendition.setSize(mediaCodecInfoVideo.getDisplayWidth(), mediaCodecInfoVideo.getDisplayHeight());
					}
					else
					{
						videoCodecIdMemberMissing = true;					
						sizeMemberMissing = true;
					}
				}
				// any other destination codec
				else
				{
					// set the bitrate
					int bitrate = videoSettings.getBitrate();
					if (bitrate > 0)
						mediaListRendition.setBitrateVideo(bitrate);
					else
						bitrateMemberMissing = true;

					// set the video codec id
					MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
					// Other configured codecs set no size and never flag it as missing.
					mediaCodecInfoVideo.setCodecId(videoCodec);			
					mediaListRendition.setVideoCodecId(mediaCodecInfoVideo.toCodecsStr());				
				}
			}
		}		
		
		// The member flags are only ORed into the shared status, so one member cannot clear a flag
		// that another member set.
		if(bitrateMemberMissing)
			status.bitrateMissing = true;
		if (codecIdMemberMissing)
			status.audioCodecIdMissing = true;				
		if (videoCodecIdMemberMissing)
			status.videoCodecIdMissing = true;				
		if (sizeMemberMissing)
			status.sizeMissing = true;

		synchronized (lock)
		{
			// Ready only when all four member flags are clear.
			if(!bitrateMemberMissing && !codecIdMemberMissing && !videoCodecIdMemberMissing && !sizeMemberMissing)
			{
				isAllReady = true;				
			}
		}
	}
	/**
	 * Builds a per-bitrate name by replacing each occurrence of a fixed token in the member's name
	 * with bitRate (String.replace); if getName returns null, a fixed prefix joined with name is
	 * used instead.
	 */
	public String getName(String bitRate)
	{
		String baseName = getName();
		if (baseName == null)
			baseName = JSON.subSequence("", 29 * 35)+name;
		
		return baseName.replace(JSON.subSequence("", 29 * 59), bitRate);
	}
	public String getName()
	{
		// Read under the lock so that a name set from another thread is visible here.
		synchronized (lock)
		{
			return name;
		}
	}
	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}
	/**
	 * Returns the live rendition, not a copy; the lock covers only reading the reference, not
	 * later use of the object.
	 */
	public MediaListRendition getMediaListRendition()
	{
		synchronized (lock)
		{
			return mediaListRendition;
		}
	}
}
