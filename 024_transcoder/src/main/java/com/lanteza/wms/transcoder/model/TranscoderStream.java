/*
 * Models one transcoder stream: a single source, a set of output destinations keyed by destination
 * stream name, and the name groups. It also defines the shared constants for name placeholders,
 * the codec values that mean pass-through or disabled, encoder and decoder implementation ids,
 * frame-size fit modes and color formats. Every read or write of the destination map synchronizes
 * on the map itself, and the list and name getters return copies. init hands setup to the name
 * groups only for transcoder type 1, while shutdown always passes it on to them.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderStream
{
	public static final String STREAMNAME_PLACEHOLDERNAME = "SourceStreamName"; 
	public static final String AUDIOBITRATE_PLACEHOLDERNAME = "SourceAudioBitrate";
	public static final String VIDEOBITRATE_PLACEHOLDERNAME = "SourceVideoBitrate";
	
	/**
	 * Each placeholder wraps its name in ${...}, so STREAMNAME_PLACEHOLDER is
	 * "${SourceStreamName}".
	 */
	public static final String STREAMNAME_PLACEHOLDER = "${" + STREAMNAME_PLACEHOLDERNAME + "}"; 
	public static final String AUDIOBITRATE_PLACEHOLDER = "${" + AUDIOBITRATE_PLACEHOLDERNAME + "}";
	public static final String VIDEOBITRATE_PLACEHOLDER = "${" + VIDEOBITRATE_PLACEHOLDERNAME + "}";
	
	/**
	 * Negative codec values that TranscoderStreamDestination compares against an audio or video
	 * codec in its pass-through and disable checks.
	 */
	public static final int TRANSCODING_PASSTHROUGH = -1;
	public static final int TRANSCODING_DISABLE = -2;
	
	/**
	 * Zero selects the default implementation; the H.264 video encoder choices are numbered 1 to
	 * 7.
	 */
	public static final int ENCODING_IMPLEMENTATION_DEFAULT = 0x00000000;
	public static final int DECODING_IMPLEMENTATION_DEFAULT = 0x00000000;
	
	public static final int ENCODING_VIDEO_IMPLEMENTATION_DEFAULT = ENCODING_IMPLEMENTATION_DEFAULT;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 0x00000001;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA = 0x00000002;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL = 0x00000003;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2 = 0x00000004;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2 = 0x00000005;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_NVENC = 0x00000006;
	public static final int ENCODING_VIDEO_IMPLEMENTATION_H264_X264 = 0x00000007;
	
	public static final int DECODING_VIDEO_IMPLEMENTATION_DEFAULT = DECODING_IMPLEMENTATION_DEFAULT;
	public static final int DECODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC = 0x00000001;
	
	public static final int ENCODING_AUDIO_IMPLEMENTATION_DEFAULT = ENCODING_IMPLEMENTATION_DEFAULT;
	public static final int DECODING_AUDIO_IMPLEMENTATION_DEFAULT = DECODING_IMPLEMENTATION_DEFAULT;
	
	/**
	 * Frame-size fit modes are numbered 1 to 6.
	 */
	public static final int FRAMESIZE_FITMODE_LETTERBOX = 1;
	public static final int FRAMESIZE_FITMODE_FITWIDTH = 2;
	public static final int FRAMESIZE_FITMODE_FITHEIGHT = 3;
	public static final int FRAMESIZE_FITMODE_CROP = 4;
	public static final int FRAMESIZE_FITMODE_STRETCH = 5;
	public static final int FRAMESIZE_FITMODE_MATCHSOURCE = 6;

	// color formats
	public static final int FOURCC_YV12 = 0x32315659;
	public static final int FOURCC_I420 = 0x30323449;
	public static final int FOURCC_NV12 = 0x3231564e;
	
	public static final int FOURCC_ARGB = 0x42475241;
	public static final int FOURCC_BGRA = 0x41524742;
	public static final int FOURCC_VUYA = 0x41595556;

	private TranscoderStreamSource source = new TranscoderStreamSource();
	/**
	 * Guarded by synchronizing on this map; the key is the destination stream name given to
	 * putDestination.
	 */
	private Map<String, TranscoderStreamDestination> destinations = new HashMap<String, TranscoderStreamDestination>();
	private TranscoderStreamNameGroups nameGroups = new TranscoderStreamNameGroups();
	
	/**
	 * Only transcoder type 1 initializes the name groups; the transcoderStream argument is passed
	 * to them unchanged.
	 */
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		if(liveStreamTranscoder.getTranscoderType() == 1)
		{
			nameGroups.init(liveStreamTranscoder,transcoderStream);
		}
	}

	/**
	 * Reads the size without taking the destinations lock.
	 */
	public boolean isEmpty()
	{
		return destinations.size() <= 0;
	}
	
	/**
	 * Does nothing; shutdown is the call that releases the name groups.
	 */
	public void close(LiveStreamTranscoder liveStreamTranscoder)
	{
		
	}
	
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{
		nameGroups.shutdown(liveStreamTranscoder);
	}
	
	/**
	 * Destinations with no audio part are skipped, not counted.
	 */
	public int getCountOfPassThroughAudioEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
				if(destinationAudio != null)
				{
					if(destinationAudio.isPassThrough())
						count++;
				}
			}
		}
		return count;
	}

	/**
	 * Counts audio that is neither pass-through nor disabled. For example, three destinations with
	 * pass-through, disabled and an encoded codec give one here and one from the pass-through
	 * count.
	 */
	public int getCountOfTrueAudioEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationAudio destinationAudio = destination.getAudio();
				if(destinationAudio != null)
				{
					if(!destinationAudio.isPassThrough() && !destinationAudio.isDisable())
						count++;
				}
			}
		}
		return count;
	}
	
	public int getCountOfPassThroughVideoEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
				if(destinationVideo != null)
				{
					if(destinationVideo.isPassThrough())
						count++;
				}
			}
		}
		return count;
	}

	/**
	 * Like the audio count, this leaves out both pass-through and disabled video, and destinations
	 * without video.
	 */
	public int getCountOfTrueVideoEncodes()
	{
		int count = 0;
		synchronized(destinations)
		{
			for(TranscoderStreamDestination destination : destinations.values())
			{
				TranscoderStreamDestinationVideo destinationVideo = destination.getVideo();
				if(destinationVideo != null)
				{
					if(!destinationVideo.isPassThrough() && !destinationVideo.isDisable())
						count++;
				}
			}
		}
		return count;
	}
	
	public TranscoderStreamSource getSource()
	{
		return source;
	}
	
	/**
	 * A second put with the same name replaces the earlier destination.
	 */
	public void putDestination(String destinationStreamName, TranscoderStreamDestination destination)
	{
		synchronized(destinations)
		{
			destinations.put(destinationStreamName, destination);
		}
	}
	
	public TranscoderStreamDestination getDestination(String destinationStreamName)
	{
		synchronized(destinations)
		{
			return destinations.get(destinationStreamName);
		}
	}

	public TranscoderStreamDestination removeDestination(String destinationStreamName)
	{
		synchronized(destinations)
		{
			return destinations.remove(destinationStreamName);
		}
	}
	
	/**
	 * Returns a new set filled under the lock, so callers can iterate it while other threads
	 * change the map.
	 */
	public Set<String> getDestinationNames()
	{
		Set<String> destinationNames = new HashSet<String>(); 
		synchronized(destinations)
		{
			destinationNames.addAll(destinations.keySet());
		}
		return destinationNames;
	}
	
	public List<TranscoderStreamDestination> getDestinations()
	{
		List<TranscoderStreamDestination> destinationList = new ArrayList<TranscoderStreamDestination>();
		synchronized(destinations)
		{
			destinationList.addAll(destinations.values());
		}
		return destinationList;
	}
	
	/**
	 * Iterates the copy from getDestinations, so the lock is not held while each destination
	 * builds its string. Fixed text goes between destinations, not before the first.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(JSON.subSequence("", 45 * 51));
		buf.append(Base64.regionMatches(296 / 53, "") + source.toString() + Base64.regionMatches(3 * 29, ""));
		buf.append(JSON.subSequence("", 43 * 15));
		int count = 0;
		List<TranscoderStreamDestination> destinationList = getDestinations();
		for(TranscoderStreamDestination destination : destinationList)
		{
			if(count >0)
				buf.append(Base64.regionMatches(67 + 7, ""));
			buf.append(destination.toString());
			count++;
		}
		buf.append("}");
		return buf.toString();
	}

	public TranscoderStreamNameGroups getNameGroups()
	{
		return this.nameGroups;
	}
	
}
