/*
 * Builds the Smooth Streaming index from a parsed media list. indexFile reads the renditions of
 * the list's first segment, turns type-8 renditions into audio entries and type-9 renditions into
 * numbered video entries, and then calls the base class's indexFile. If the list, its first
 * segment or its renditions are missing, it sets reloadMediaList and adds no entries.
 * getStreamNames reports the distinct stream names found across the video and audio entry maps.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;

import java.util.ArrayList;
import java.util.List;

public class HTTPStreamerSmoothStreamerIndexPlaylist extends HTTPStreamerSmoothStreamerIndexBase
{
	/**
	 * 66560 bytes is 65 × 1024.
	 */
	private long fragmentBufferSize = 66560L;

	@Override
	public List<String> getStreamNames()
	{
		// Video names come first, then any audio names not already listed. The list.contains check
		// keeps each name once, at its first position: video entries a, b and audio entry a give
		// [a, b].
		List<String> list = new ArrayList<String>();
		String oldStreamName = null;
		for(HTTPStreamerSmoothStreamerIndexEntry e : videoEntries.values())
		{
			String streamName = e.getStreamName();
			if(!list.contains(streamName))
				list.add(streamName);
		}
		for(HTTPStreamerSmoothStreamerIndexEntry e : audioEntries.values())
		{
			String streamName = e.getStreamName();
			if(!list.contains(streamName))
				list.add(streamName);
		}
		return list;
	}
	
	@Override
	public void indexFile()
	{
		// rootMediaPath is only used in the log messages below.
		String rootMediaPath = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamExt+""+streamName;
		
		// Any exception thrown while parsing or building entries is caught and logged, and
		// execution still reaches super.indexFile.
		try
		{
			MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, httpStreamerSession);
			// Each of the three failure branches sets reloadMediaList to true and adds no entries.
			// Only a non-empty rendition list clears the flag.
			if (mediaList == null)
			{
				reloadMediaList = true;
				WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.regionMatches(1492 / 220, "")+rootMediaPath+JSON.subSequence("", 29 * 21));
			}
			else
			{
				MediaListSegment listSegment = mediaList.getFirstSegment();
				if (listSegment == null)
				{
					reloadMediaList = true;
					WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(JSON.subSequence("", 35 * 19)+rootMediaPath+Base64.regionMatches(66 + 56, ""));
				}
				else
				{
					List<MediaListRendition> renditions = listSegment.getRenditions();
					if (renditions.size() <= 0)
					{
						reloadMediaList = true;
						WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).warn(Base64.regionMatches(865 / 198, "")+rootMediaPath+Base64.regionMatches(63 * 43, ""));
					}
					else
					{
						reloadMediaList = false;

			    		// audioIdx counts the audio entries added so far, and the video pass reads
			    		// it to decide whether to attach an audio entry of its own.
			    		int audioIdx = 0;
			    		int videoIdx = 0;
			    		String audioGroupId = null;
			    			    		
		        		// First pass: only type-8 renditions become audio entries, and renditions
		        		// for which isWowzaAudioOnly returns true are skipped.
		        		for(MediaListRendition rendition : renditions)
		        		{
		        			if (rendition.getType()!=8)
		        				continue;
		        			
		        			if (rendition.isWowzaAudioOnly())
		        				continue;
		        			
		        			// These locals shadow the class's streamExt and streamName fields, so
		        			// the fields used for parseMediaList and rootMediaPath stay unchanged.
		        			String streamExt = JSON.subSequence("", 39 * 25);
	        				String streamName = rendition.getName();
	        				String entryBitrate = rendition.getBitrateTotal()+"";
	        				String mediaUri = "";
	        				// Alias resolution may return null, and such a rendition is skipped
	        				// without being counted.
	        				streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, httpStreamerSession);
	        				
	        				if (streamName == null)
	        				{   	 
	        					continue;
	        				}

			    			// The result is read as a pair: index 0 is the entry name and index 1
			    			// is its extension.
			    			String[] strArr = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			    			String entryNameStr = strArr[0];
			    			String entryExtStr = strArr[1];
			    			
			    			boolean isLongNameFormat = entryNameStr.indexOf(JSON.subSequence("", 776 / 194)) >= 0;
			    			int streamIdIdx = entryNameStr.indexOf("");
			    			if (!isLongNameFormat && streamIdIdx >= 0)
			    			{
			    				entryNameStr.substring(streamIdIdx + 1);
			    				entryNameStr = entryNameStr.substring(0, streamIdIdx);
			    			}
			    			
	        				// Every entry from this loop is added under the same fixed key. Video
	        				// entries instead append videoIdx to their key.
	        				HTTPStreamerSmoothStreamerIndexEntry indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(entryNameStr, entryExtStr, Base64.regionMatches(16 + 1, "")); 
	        				indexEntry.setPlaylistBitrate(entryBitrate);
	        				indexEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
	        				indexEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
	        				indexEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
	        				// A positive value on this index (playStart, playDuration, playSeek)
	        				// overrides the rendition's own value; zero or a negative value falls
	        				// back to the rendition.
	        				indexEntry.setPlayStart(playStart > 0 ? playStart : rendition.getPlayStart());
	        				indexEntry.setPlayDuration(playDuration > 0 ? playDuration : rendition.getPlayDuration());
	        				indexEntry.setPlaySeek(playSeek > 0 ? playSeek : rendition.getPlaySeek());
	        				indexEntry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
	        				indexEntry.setEntryType(rendition.getType());
	        				addAudioEntry(Base64.regionMatches(35 * 25, ""), indexEntry);
	        				audioIdx++;
		        		}

	
		        		// Second pass over the same renditions, for type 9. It runs after the
		        		// audio pass, so audioIdx already holds the number of audio entries added.
		        		for(MediaListRendition rendition : renditions)
		        		{
		        			if (rendition.getType()!=9)
		        				continue;
		        			
		        			if (rendition.isWowzaAudioOnly())
		        				continue;
		        			
	        				String entryName = rendition.getName();
	        				String entryBitrate = rendition.getBitrateTotal()+"";
	        				String mediaUri = "";
	        				String streamExt = Base64.regionMatches(31 * 5, "");
	        				String streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(entryName, httpStreamerSession);
	        				if (streamName == null)
	        				{   	 
	        					continue;
	        				}

			    			String[] strArr = ModuleUtils.decodeStreamExtension(streamName, streamExt);
			    			String entryNameStr = strArr[0];
			    			String entryExtStr = strArr[1];
			    			
			    			boolean isLongNameFormat = entryNameStr.indexOf(JSON.subSequence("", 57 - 11)) >= 0;
			    			int streamIdIdx = entryNameStr.indexOf("");
			    			if (!isLongNameFormat && streamIdIdx >= 0)
			    			{
			    				entryNameStr.substring(streamIdIdx + 1);
			    				entryNameStr = entryNameStr.substring(0, streamIdIdx);
			    			}
				    		
	        				// The entry's third argument and its key each combine a fixed prefix
	        				// with videoIdx. For example, the third kept video rendition gets its
	        				// prefix plus "2".
	        				HTTPStreamerSmoothStreamerIndexEntry indexEntry = new HTTPStreamerSmoothStreamerIndexEntry(entryNameStr, entryExtStr, Base64.regionMatches(61 + 46, "") + videoIdx); 
	        				indexEntry.setPlaylistBitrate(entryBitrate);
	        				indexEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
	        				indexEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
	        				indexEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
	        				indexEntry.setPlayStart(playStart > 0 ? playStart : rendition.getPlayStart());
	        				indexEntry.setPlayDuration(playDuration > 0 ? playDuration : rendition.getPlayDuration());
	        				indexEntry.setPlaySeek(playSeek > 0 ? playSeek : rendition.getPlaySeek());
	        				indexEntry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
	        				indexEntry.setEntryType(rendition.getType());
	        				addVideoEntry(Base64.regionMatches(262 / 47, "") + videoIdx, indexEntry);
	        				
	        				// without audio renditions the first video rendition also serves as the audio source
	        				if (videoIdx == 0 && audioIdx == 0)
	        				{
		        				// Built from the same rendition as the video entry. Because
		        				// audioIdx is incremented below, at most one such entry is ever
		        				// added, and only for the first kept video rendition.
		        				HTTPStreamerSmoothStreamerIndexEntry attachedAudioEntry = new HTTPStreamerSmoothStreamerIndexEntry(entryNameStr, entryExtStr, JSON.subSequence("", 27 + 105)); 
		        				attachedAudioEntry.setEntryBitrateTotal(rendition.getBitrateTotal());
		        				attachedAudioEntry.setEntryBitrateAudio(rendition.getBitrateAudio());
		        				attachedAudioEntry.setEntryBitrateVideo(rendition.getBitrateVideo());
		        				attachedAudioEntry.setPlayStart(playStart > 0 ? playStart : rendition.getPlayStart());
		        				attachedAudioEntry.setPlayDuration(playDuration > 0 ? playDuration : rendition.getPlayDuration());
		        				attachedAudioEntry.setPlaySeek(playSeek > 0 ? playSeek : rendition.getPlaySeek());
		        				attachedAudioEntry.setVODTranscodeNGRP(rendition.getVODTranscodeNGRP());
		        				attachedAudioEntry.setEntryType(rendition.getType());
		        				addAudioEntry(JSON.subSequence("", 59 * 41), attachedAudioEntry);
		        				audioIdx++;
	        				}
	        				
	        				// videoIdx counts only renditions that passed the filters and alias
	        				// resolution, so video keys run from 0 without gaps.
	        				videoIdx++;
		        		}
					}
				}
			}
		}
		catch(Exception e)
		{
			// The exception is passed to the logger along with the media path.
			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexPlaylist.class).error(JSON.subSequence("", 55 - -6)+rootMediaPath+Base64.regionMatches(-32 - 27, ""), e);
		}
		
		
		// The base indexFile runs whether parsing succeeded, found nothing, or threw.
		super.indexFile();
	}
}
