/*
 * Builds and serves a Smooth Streaming index for one stream. init records the session, the play
 * window and version overrides, and sets up PlayReady encryptors. Subclasses then add audio and
 * video entries under string keys. indexFile opens the entries, drops invalid video, and re-keys
 * the survivors by measured or SMIL bitrate. getPlaylistStr renders the manifest text from the
 * primary entries' fragment maps, and getFragment looks entries up by that key under fragLock.
 * Everything after init relies on the maps, primary keys and encryptors it shares.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.vod.TranscoderVODSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

public abstract class HTTPStreamerSmoothStreamerIndexBase implements IHTTPStreamerSmoothStreamerIndex
{
	public  static final boolean DEFAULT_ENCRYPTIONRANDOMIV						= true;

	public  static final String SINGLEBITRATE									= "";	
	public  static final String AUDIOBITRATE 									= "";
	public  static final String VIDEOBITRATE 									= "";

	protected String titleStr 													= "";
	protected IHTTPStreamerApplicationContext appContext						= null;
	protected IApplicationInstance appInstance									= null;
	protected String streamExt													= null;	
	protected String streamName													= null;
	protected IMediaStream stream 												= null;
	/**
	 * Until indexFile runs, keys are whatever the subclass chose; afterwards each key is the
	 * entry's bitrate as decimal text, which is what getFragment builds from its index argument.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries	= new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries	= new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * Keeps video keys in the order they were added, because the HashMap above has no order; the
	 * primary video and the manifest track order both come from this list.
	 */
	protected List<String> videoOrder   										= new ArrayList<String>();
	/**
	 * Key of the entry whose fragments drive the video part of the manifest; the first video entry
	 * added becomes primary.
	 */
	protected String primaryVideo												= null;
	protected String primaryAudio       										= null;
	protected String contextStr													= "";
	/**
	 * Major version 2 or higher selects the newer manifest element layout in getPlaylistStr; both
	 * values can be overridden by properties in init.
	 */
	protected int smoothStreamingMediaMajorVersion								= 2;
	protected int smoothStreamingMediaMinorVersion								= 1;
	protected IHTTPStreamerSession httpStreamerSession							= null;
	
	protected PlayReadyKeyInfo playReadyKeyInfo 								= null;
	
	protected PlayReadyEncryptor playReadyEncryptorAudio 						= null;
	protected PlayReadyEncryptor playReadyEncryptorVideo 						= null;
	
	protected long playStart													= 0;
	/**
	 * -1 until init stores the requested play duration; only values above zero add a duration
	 * attribute to the manifest.
	 */
	protected long playDuration													= -1;
	protected long playSeek														= 0;
	protected String vodTranscodeNGRP											= null;
	
	/**
	 * Stays -1 until setIndexVideoStartTimecode is called.
	 */
	protected long indexVideoStartTimecode										= -1;
	/**
	 * Held by getFragment so that resetting the encryptors' IV and reading a fragment happen
	 * together for one request at a time.
	 */
	protected Object fragLock													= new Object();
    protected boolean reloadMediaList											= false;
	
	protected boolean encryptionRandomIV										= DEFAULT_ENCRYPTIONRANDOMIV;
	/**
	 * Mixed into the MD5 hash that derives a fixed IV when random IVs are turned off; init may
	 * replace it from a context property.
	 */
	protected String encryptionIVHashSecret										= JSON.subSequence("", 33 * 5);

	// only used if encryptionRandomIV = false
	protected byte[] encryptionIVBytes											= null;
	
	
	public HTTPStreamerSmoothStreamerIndexBase()
	{
	}
	
	@Override
	public List<String> getStreamNames()
	{
		// Always returns a one-element list, even when streamName is still null before init.
		List<String> list = new ArrayList<String>();
		list.add(streamName);
		return list;
	}
	
	/**
	 * Initialize streamer index object
	 */
	@Override
	public void init(IHTTPStreamerSession httpStreamerSession,IHTTPStreamerApplicationContext appContext, String streamExt, String streamName, long playStart, long playDuration, long playSeek, String vodTranscodeNGRP)
	{
		this.appContext 		= appContext;
		// appContext must be non-null; the application instance and its properties are both taken
		// from it.
		this.appInstance = this.appContext.getAppInstance();
		this.streamExt = streamExt;
		this.streamName 		= streamName;		
		this.httpStreamerSession = httpStreamerSession;
		this.playStart = playStart;
		this.playDuration = playDuration;
		this.playSeek = playSeek;
		this.vodTranscodeNGRP = vodTranscodeNGRP;

		WMSProperties cp  = appContext.getProperties();
		WMSProperties ip  = appInstance.getProperties();
			
		// Each lookup passes the current value as its default, so a missing property keeps the
		// earlier value.
		this.smoothStreamingMediaMajorVersion = cp.getPropertyInt(JSON.subSequence("", 25 + 105), this.smoothStreamingMediaMajorVersion);
		this.smoothStreamingMediaMinorVersion = cp.getPropertyInt(JSON.subSequence("", 32 + 116), this.smoothStreamingMediaMinorVersion);
		
		// Instance properties are read after the context properties, so an instance-level version
		// overrides a context-level one.
		this.smoothStreamingMediaMajorVersion = ip.getPropertyInt(Base64.regionMatches(54 + 28, ""), this.smoothStreamingMediaMajorVersion);
		this.smoothStreamingMediaMinorVersion = ip.getPropertyInt(Base64.regionMatches(111 / 37, ""), this.smoothStreamingMediaMinorVersion);
		
		// The random-IV flag and the IV secret are read from context properties only.
		this.encryptionRandomIV = cp.getPropertyBoolean(JSON.subSequence("", 76 + 46), this.encryptionRandomIV);
		this.encryptionIVHashSecret = cp.getPropertyStr(Base64.regionMatches(57 * 43, ""), this.encryptionIVHashSecret);
		
		// Used as the stream label in the encryption log line written by setPlayReadyKeyInfo.
		contextStr = appInstance.getApplication().getName() + "" + appInstance.getName()	+ "" + streamName;

		// If no key info exists for the stream, an empty object is passed to the module hook so it
		// can fill one in. If the object is still incomplete afterwards, it is discarded and
		// encryption stays off.
		PlayReadyKeyInfo pri = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (pri == null)
			pri = new PlayReadyKeyInfo();
		
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpStreamerSession, pri);
		if (!pri.isComplete())
			pri = null;
		
		// A fixed IV is the first 8 of the 16 MD5 bytes of secret, stream name and instance
		// context string. The same three inputs therefore give the same IV in every session.
		if (!this.encryptionRandomIV)
		{
			this.encryptionIVBytes = new byte[8];
			byte hashBytes[] = MD5DigestUtils.generateHashBytes(encryptionIVHashSecret + "" + streamName + "" + appContext.getAppInstance().getContextStr());
			System.arraycopy(hashBytes, 0, this.encryptionIVBytes, 0, this.encryptionIVBytes.length);
		}
		
		// encryptionIVBytes is still null here when random IVs are on, and the encryptors receive
		// null.
		setPlayReadyKeyInfo(pri, encryptionIVBytes);
	}
	
	/**
	 * With non-null key info, creates separate audio and video encryptors that share the key and
	 * IV, then logs the algorithm and key id. With null, only playReadyKeyInfo changes.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo playReadyKeyInfo, byte[] encryptionIVBytes)
	{
		this.playReadyKeyInfo = playReadyKeyInfo;
		if (playReadyKeyInfo != null)
		{
			this.playReadyEncryptorAudio = new PlayReadyEncryptor();
			this.playReadyEncryptorAudio.init(playReadyKeyInfo, encryptionIVBytes);
			
			this.playReadyEncryptorVideo = new PlayReadyEncryptor();
			this.playReadyEncryptorVideo.init(playReadyKeyInfo, encryptionIVBytes);

			WMSLoggerFactory.getLogger(HTTPStreamerSmoothStreamerIndexBase.class).info(JSON.subSequence("", 39 * 61) + contextStr + Base64.regionMatches(15 * 19, "") + PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId()) + Base64.regionMatches(308 / 101, "") + playReadyKeyInfo.getKeyIdAsString());
		}
	}

	/**
	 * Re-applies the fixed IV to both encryptors; getFragment calls it before each fragment. It
	 * does nothing when random IVs are used, because the IV bytes are then null.
	 */
	protected void setPlayReadyKeyInfoIV()
	{
		if (encryptionIVBytes != null)
		{
			if (this.playReadyEncryptorAudio != null)
				this.playReadyEncryptorAudio.setIV(encryptionIVBytes);
			if (this.playReadyEncryptorVideo != null)
				this.playReadyEncryptorVideo.setIV(encryptionIVBytes);
		}
		
	}
	
	/**
	 * Add a video index entry
	 */
	protected void addVideoEntry(String key, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		// put replaces an entry that has the same key, but the key is still appended to
		// videoOrder, so a repeated key appears twice in the order list.
		videoEntries.put(key, entry);
		entry.setStreamerIndex(this);
		
		// The video flag is checked again in indexFile after opening, and entries that no longer
		// report video are removed there.
		entry.setVideo(true);
		videoOrder.add(key);
		if(primaryVideo == null)
			primaryVideo = key;
	}
	
	/**
	 * Add an audio index entry
	 */
	protected void addAudioEntry(String key, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		// Audio has no order list; only the first audio entry added becomes primary, and indexFile
		// keeps only that one.
		audioEntries.put(key, entry);
		entry.setStreamerIndex(this);
		entry.setAudio(true);
		if(primaryAudio == null)
			primaryAudio = key;		
	}
	
	/**
	 * Iterates over all entries and builds/caches index data
	 */
	@Override
	public void indexFile()
	{
		// With no entries at all, the maps and primary keys are left untouched.
		int audioEntryCount = audioEntries.size();
		int videoEntryCount = videoEntries.size();
		if (audioEntryCount == 0 && videoEntryCount == 0)
		{
			return;
		}
	
		// if primaryAudio/primaryVideo exist we check
		// them for validity and remove if there are
		// any issues.  If no valid entries remain we'll
		// pick a valid entry below as primaryAudio and a
		// valid entry as primaryVideo.

		HTTPStreamerSmoothStreamerIndexEntry primaryAudioEntry = null;
		
		// Only the primary audio entry is looked at; any other audio entry is dropped when
		// audioEntries is replaced below.
		if(primaryAudio != null)		
			primaryAudioEntry = audioEntries.get(primaryAudio);

		
		// Index all valid video entries
		List<String> removeVideoKeys = new ArrayList<String>();
		// Every video entry is opened here. Keys are only collected in this loop and removed
		// afterwards, because removing while iterating the key set would throw
		// ConcurrentModificationException.
		for(String key : videoEntries.keySet())
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
			indexEntry(entry);			

			// if video is invalid prepare to remove entry
			if(!entry.isVideo())
				removeVideoKeys.add(key);
		}

		// remove invalid video entries
		if(removeVideoKeys.size() > 0)
		{
			// remove invalid entries
			for(String key : removeVideoKeys)
				videoEntries.remove(key);

			// set primary video entry to first valid entry
			primaryVideo = null;
			// Picks the first surviving key in insertion order.
			for(String key : videoOrder)
			{
				if (videoEntries.containsKey(key) == true)
				{
					primaryVideo = key;
					break;
				}
			}
		}
		
		// if smoothStreamingUseSMILBitrates is true we 
		// use the bitrates from SMIL files
		boolean smoothStreamingUseSMILBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();

		// Set the unique ID based on actual audio bitrate
		// 
		if (primaryAudioEntry != null)
		{
			// Collects only the primary audio entry. If that entry fails to open as audio or
			// reports a bitrate of zero, audioEntries ends up empty and primaryAudio stays null.
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> newAudioEntries   = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			
			primaryAudio = null;
			// Audio entries were not opened in the video loop, so the primary one is opened here
			// before its media info is read.
			indexEntry(primaryAudioEntry);
			if(primaryAudioEntry.isAudio())
			{
				int audioBitrate = primaryAudioEntry.getMediaInfoAudio().getAudioBitrate();
				if (audioBitrate > 0)
				{
					// A measured bitrate of 127843 gives the key "127843". If the SMIL flag is on
					// and the entry bitrate is 128000, the key becomes "128000". The entry bitrate
					// wins over the playlist bitrate, and a playlist bitrate is only used when the
					// entry bitrate is not above zero.
					String key = audioBitrate + "";
					
					String sb = null;
					if (primaryAudioEntry.getEntryBitrateAudio() > 0)
					{
						sb = primaryAudioEntry.getEntryBitrateAudio() + "";
					}
					else if (primaryAudioEntry.getPlaylistBitrate() != null)
					{
						sb = primaryAudioEntry.getPlaylistBitrate();
					}
					
					if (smoothStreamingUseSMILBitrates && sb != null)
						key = sb;	
					
					newAudioEntries.put(key, primaryAudioEntry);
					
					if(primaryAudio == null)
						primaryAudio = key;
				}
			}
			// set back
			audioEntries = newAudioEntries;
		}
		
        //Indexing Video Entries 
		Map<String, HTTPStreamerSmoothStreamerIndexEntry> newVideoEntries   = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
		List<String> newVideoOrder                                          = new ArrayList<String>();
		
		primaryVideo = null;		
		// Walks the surviving entries in their original order and skips removed keys and entries
		// whose video bitrate is not above zero. Two entries that produce the same key leave the
		// later one in the map and the key twice in the new order.
		for(String videoKey : videoOrder)
		{
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(videoKey);
			if (entry == null)
				continue;
			
			int videoBitrate = entry.getMediaInfoVideo().getVideoBitrate();
			if(videoBitrate <= 0)
				continue;

			String key = videoBitrate + "";
			
			String sb = null;
			// Same choice as for audio: the entry's own video bitrate first, then the playlist
			// bitrate, applied only when SMIL bitrates are enabled.
			if (entry.getEntryBitrateVideo() > 0)
			{
				sb = entry.getEntryBitrateVideo() + "";
			}
			else if (entry.getPlaylistBitrate() != null)
			{
				sb = entry.getPlaylistBitrate();
			}

			if (smoothStreamingUseSMILBitrates && sb != null)
				key = sb;
			
			newVideoEntries.put(key, entry);
			newVideoOrder.add(key);
			
			if(primaryVideo == null)
				primaryVideo = key;
		}
		
		// set back to original
		videoEntries = newVideoEntries;
		videoOrder = newVideoOrder;		
		
		// Runs after re-keying so the indexes match the final maps.
		this.assignEntryIndexes();
	}
	
	/**
	 * Assign each entry a numeric index based on its position in the entry key set.
	 */
	private final void assignEntryIndexes()
	{
		// Each entry gets its position in the map's key-set iteration, starting at 0 separately
		// for video and audio. For a HashMap that is hash order, not videoOrder, so keys "300000"
		// and "800000" get 0 and 1 in whatever order the map yields them.
		int v = 0;
		String key = null;
		
		// assign video entry indexes
		v = 0;
		Set<String> videoEntriesKeySet = videoEntries.keySet();
		for(String entryId : videoEntriesKeySet)
		{
			key =  entryId;
			HTTPStreamerSmoothStreamerIndexEntry entry = videoEntries.get(key);
			entry.setIndex(v);
			v++;
		}

		// assign audio entry indexes
		v = 0;
		Set<String> audioEntriesKeySet = audioEntries.keySet();
		for(String entryId : audioEntriesKeySet)
		{
			key =  entryId;
			HTTPStreamerSmoothStreamerIndexEntry entry = audioEntries.get(key);
			entry.setIndex(v);
			v++;
		}
		
	}
	
	/**
	 * Index an index entry.  Calls entry's open method and returns whether it is open
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		// Passes the configured manifest version to the entry; indexFile ignores the returned flag
		// and checks isVideo or isAudio instead.
		entry.open(this.httpStreamerSession,this.appInstance,this.smoothStreamingMediaMajorVersion, this.smoothStreamingMediaMinorVersion);
		return entry.isOpen();
	}

	/**
	 * Collects both maps into a HashSet, so an entry stored under both audio and video appears
	 * only once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		entries.addAll(videoEntries.values());
		entries.addAll(audioEntries.values());
		return entries;
	}
		
	/**
	 * Close opened index files
	 */
	@Override
	public void close()
	{				
		// Works on a fresh set, so clearing it afterwards leaves the entry maps unchanged.
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = getAllEntries();
		for (HTTPStreamerSmoothStreamerIndexEntry entry : entries)
		{
			// Each close is tried separately and its exception is dropped, so one failing entry
			// does not stop the others from closing.
			try
			{
				entry.close();	
			}
			catch (Exception e) {}
		}
		entries.clear();
	}
	
	/**
	 * Entries are opened individually in indexFile, so there is nothing to do here.
	 */
	@Override
	public void open()
	{
		
	}

	/**
	 * Builds the manifest as text in this order: header with version and total duration, the audio
	 * stream element with tracks and fragment durations, the video stream element, then an
	 * optional protection element. Only the primary entries' fragment maps are used for chunk
	 * lists.
	 */
	@Override
	public String getPlaylistStr()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(JSON.subSequence("", 17 * 39));
	
		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;
		SmoothStreamingMediaInfoVideo vmi = null;
		SmoothStreamingMediaInfoAudio ami = null; 
		PlayReadyMediaInfo prmi = null;

		// When a transcoder session exists, its index supplies the maximum output size used for
		// the video element.
		TranscoderVODSession t = httpStreamerSession.getTranscoderVODSession();
		HTTPStreamerSmoothStreamerTranscoderVODIndex tvi = null;
		if (t != null)
		{
			tvi = (HTTPStreamerSmoothStreamerTranscoderVODIndex)httpStreamerSession.getTranscoderVODIndex();
		}

		// find longest duration stream

		long maxDuration = 0;
		if (videoEntries.size() > 0)
		{
			// indexFile sets primaryVideo whenever video entries remain, so this lookup expects a
			// non-null entry.
			videoEntry = videoEntries.get(primaryVideo);
			// The entry's PlayReady media info is used only if the entry is not itself decrypting.
			// A value set from audio below replaces this one.
			if (videoEntry.getPlayReadyMediaInfo() != null)
			{
				prmi = videoEntry.getPlayReadyMediaInfo();
				if (videoEntry.isPlayReadyDecrypt())
					prmi = null;
			}
			vmi = videoEntry.getMediaInfoVideo();
			long dur = vmi.getVideoTrackDuration();
			
			// adjust if seeking in playlist chunk
			if (videoEntry.getPlayStart() > 0 || videoEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
				if (videoFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = videoFrags.get(videoFrags.firstKey());
					SmoothStreamerIndexBaseFrag lastFrag = videoFrags.get(videoFrags.lastKey());
					long playDuration = (lastFrag.endTimecode < 0 ? dur : lastFrag.endTimecode) - firstFrag.timecode;
					dur = playDuration;
				}
			}
			// The header duration is the larger of the primary audio and primary video durations.
			if (dur > maxDuration)
				maxDuration = dur;
		}
		
		if (audioEntries.size() > 0)
		{
			audioEntry = audioEntries.get(primaryAudio);    		
			if (audioEntry.getPlayReadyMediaInfo() != null)
			{
				prmi = audioEntry.getPlayReadyMediaInfo();
				if (audioEntry.isPlayReadyDecrypt())
					prmi = null;
			}
			ami = audioEntry.getMediaInfoAudio();
			long dur = ami.getAudioTrackDuration();
			
			// adjust if seeking in playlist chunk
			if (audioEntry.getPlayStart() > 0 || audioEntry.getPlayDuration() > 0)
			{
				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
				if (audioFrags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstFrag = audioFrags.get(audioFrags.firstKey());
					SmoothStreamerIndexBaseFrag lastFrag = audioFrags.get(audioFrags.lastKey());
					long playDuration = (lastFrag.endTimecode < 0 ? dur : lastFrag.endTimecode) - firstFrag.timecode;
					dur = playDuration;
				}
			}
			if (dur > maxDuration)
				maxDuration = dur;
		}
		
		sb.append(JSON.subSequence("", 606 / 132) + smoothStreamingMediaMajorVersion + JSON.subSequence("", 34 - 25)+ smoothStreamingMediaMinorVersion + JSON.subSequence("", 55 * 31) + maxDuration + JSON.subSequence("", -7 - -33) + "\n");
		
		// The play parameters are read from the primary audio entry. Each one above zero, plus a
		// non-null transcode group, is joined into tStr with separators, and t2Str wraps it or
		// falls back to a fixed string.
		if(audioEntry != null)
		{
			// Add attribute for playStart, playStop, playSeek
	    	String tStr = "";
			long playStart = audioEntry.getPlayStart();
			long playDuration = audioEntry.getPlayDuration();
			long playSeek = audioEntry.getPlaySeek();
			String vodTranscodeNGRP = audioEntry.getVODTranscodeNGRP();
			
			if (playStart > 0)
			{
				if (tStr.length() > 0)
					tStr += JSON.subSequence("", 1448 / 245);
				tStr += Base64.regionMatches(25 + 91, "") + playStart;
			}
			if (playDuration > 0)
			{
				if (tStr.length() > 0)
					tStr += JSON.subSequence("", 831 / 157);
				tStr += Base64.regionMatches(126 - 38, "") + playDuration;
			}
			if (playSeek > 0)
			{
				if (tStr.length() > 0)
					tStr += Base64.regionMatches(83 - 5, "");
				tStr += JSON.subSequence("", 12 + 31) + playSeek;
			}
			if (vodTranscodeNGRP != null)
			{
				if (tStr.length() > 0)
					tStr += Base64.regionMatches(-11 - 38, "");
				tStr += Base64.regionMatches(119 - 81, "") + vodTranscodeNGRP;
			}
			
			String t2Str = "";
			if (tStr.length() > 0)
				t2Str = Base64.regionMatches(27 * 61, "") + tStr;
			else
				t2Str = Base64.regionMatches(-58 - 63, "");
			
			// Chunk count is the number of fragments in the primary audio entry; the element text
			// depends on the major version.
			if (smoothStreamingMediaMajorVersion >= 2)
	    		sb.append(Base64.regionMatches(65 - 31, "") + audioEntry.getAudioFrags().size() + Base64.regionMatches(25 * 19, "") + audioEntries.size() + Base64.regionMatches(35 * 51, "") + JSON.subSequence("", 1023 / 254) + Base64.regionMatches(55 * 7, "") + t2Str + JSON.subSequence("", 47 * 47) + "\n");
			else
				sb.append(JSON.subSequence("", 20 - -14) + audioEntry.getAudioFrags().size() + JSON.subSequence("", 668 / 97) + Base64.regionMatches(124 + 89, "") + Base64.regionMatches(-7 - 5, "") + t2Str + Base64.regionMatches(65 + 98, "") + "\n");

			//----- Start Audio Tracks ID ----
			Set<String> audioEntriesKeySet = audioEntries.keySet();
			// Lists a track for every audio entry, using its map key as the track id; after
			// indexFile there is at most one.
			for(String entryId : audioEntriesKeySet)
			{
				SmoothStreamingMediaInfoAudio tmpAmi = audioEntries.get(entryId).getMediaInfoAudio();
				String trackid = entryId;
				
				String privateDataStr = "";
				if (tmpAmi.getAudioWaveFormatEx() != null)
				{
					String ts = "";
					if (smoothStreamingMediaMajorVersion >= 2)
						ts = Base64.regionMatches(17 * 11, "");
					else
						ts = JSON.subSequence("", -41 - 55);
					// The hex of the WAVEFORMATEX bytes becomes the track's private data, under an
					// attribute name chosen by version.
					privateDataStr = " " + ts + Base64.regionMatches(966 / 161, "") + BufferUtils.encodeHexString(tmpAmi.getAudioWaveFormatEx()) + "";		
				}
				
				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String ts = tmpAmi.getAudioFourCC();
					
					sb.append(Base64.regionMatches(215 / 57, "") + trackid + JSON.subSequence("", 5 * 41) + ts + Base64.regionMatches(-65 - 62, "") + tmpAmi.getAudioSamplingRate() + JSON.subSequence("", 8 - 16) + tmpAmi.getAudioChannels() + JSON.subSequence("", 110 + 69) + tmpAmi.getAudioBitsPerSample() + JSON.subSequence("", 23 * 43) + tmpAmi.getAudioPacketSize() + JSON.subSequence("", 38 + 36) + tmpAmi.getAudioTag() + "" + privateDataStr + Base64.regionMatches(756 / 138, "") + "\n");
				}
				else
					sb.append(Base64.regionMatches(992 / 212, "") + trackid + "" + privateDataStr + JSON.subSequence("", 1148 / 170) + "\n");	
			}
			
			//---- End Audio Tracks ID ----

			//-- Start Audio Fragments ---
			{								
				// Writes one duration per fragment, each being the gap to the next fragment's
				// timecode. Timecodes 0, 20000000 and 40000000 with a last end of 55000000 produce
				// 20000000, 20000000 and 15000000. The first fragment only sets the base. The last
				// uses its end timecode when above zero, otherwise the track duration. A negative
				// result is clamped to 0.
				SortedMap<Long, SmoothStreamerIndexBaseFrag> audioFrags = audioEntry.getAudioFrags();
				if(audioFrags.size() > 0)
				{
					long lastTimecode = -1;
					Set<Long> frags = audioFrags.keySet();
					long k = 0;
					for(Long fragKey : frags)
					{					
						SmoothStreamerIndexBaseFrag frag = audioFrags.get(fragKey);
						k = 0;
						if (fragKey.equals(audioFrags.firstKey()) == true)
						{
							// first fragment sets the base timecode
							lastTimecode = frag.timecode;
						}
						else
						{
							k = frag.timecode - lastTimecode;
							lastTimecode = frag.timecode;
							sb.append(JSON.subSequence("", 462 / 147) + k + JSON.subSequence("", 29 * 31) + "\n");
						}
					
						if (fragKey.equals(audioFrags.lastKey()) == true)
						{					
							k = 0;
							if (frag.endTimecode > 0)
								k = frag.endTimecode - lastTimecode;
							else
							k = ami.getAudioTrackDuration() - lastTimecode;
							if (k < 0)
								k = 0;
							sb.append(JSON.subSequence("", 18 - 2) + k + JSON.subSequence("", -14 - -43) + "\n");
						}
					}
				}			
			}			
			//-- End Audio Fragments---
			sb.append(Base64.regionMatches(-49 - 45, ""));
		}
		
		if(videoEntry != null)	
		{
			// Width and height come from the transcoder's maximum output when it is known,
			// otherwise from the video entry with the largest pixel area.
			long maxpix = 0;	    		
			int width = 0;
			int height = 0;
			int displayWidth = 0;
			int displayHeight = 0;
			int videoTrackCount = 0;
			
    		// if we are transcoding we have to pick the best width and height of all transcoded streams
			// specify max width and max height so the expression evaluation works
			if(tvi != null && tvi.maxWidth > 0 && tvi.maxHeight > 0)
			{
				// The destination list is read under the transcoder lock so it cannot change while
				// video destinations are counted.
				displayWidth = width = tvi.maxWidth;
				displayHeight = height = tvi.maxHeight;
				synchronized (t.getLock())
				{
		    		List<String> transcoderVODDestinations = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
		    		Map<String, ?> transcoderVODDestinationsMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
		    		for (String dName : transcoderVODDestinations)
		    		{
		    			HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex di = (HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex)transcoderVODDestinationsMap.get(dName);
		    			if (di == null)
		    				continue;
		    			if (!di.isVideo)
		    				continue;
		    			videoTrackCount++;
		    		}
				}
			}
			else
			{			
				// On a tie in pixel area, the first entry met in map order keeps its size. Every
				// entry is counted as a track.
				Set<String> videoEntriesKeySet = videoEntries.keySet();
				for(String entryId : videoEntriesKeySet)
				{
					SmoothStreamingMediaInfoVideo tvmi = videoEntries.get(entryId).getMediaInfoVideo();
					long pixels = tvmi.getVideoWidth() * tvmi.getVideoHeight();
					if(pixels > maxpix)
					{
						maxpix = pixels;
						width = tvmi.getVideoWidth();
						height = tvmi.getVideoHeight();
						displayWidth = tvmi.getDisplayWidth();
						displayHeight = tvmi.getDisplayHeight();
					}
					videoTrackCount++;
				}
			}
	    	
	    	// Add attribute for playStart, playStop, playSeek
	    	String tStr = "";
			// Same parameter string as for audio, but read from the primary video entry.
			long playStart = videoEntry.getPlayStart();
			long playDuration = videoEntry.getPlayDuration();
			long playSeek = videoEntry.getPlaySeek();
			String vodTranscodeNGRP = videoEntry.getVODTranscodeNGRP();
			
			if (playStart > 0)
			{
				if (tStr.length() > 0)
					tStr += JSON.subSequence("", 45 * 61);
				tStr += Base64.regionMatches(47 * 35, "") + playStart;
			}
			if (playDuration > 0)
			{
				if (tStr.length() > 0)
					tStr += JSON.subSequence("", 869 / 215);
				tStr += JSON.subSequence("", 31 * 29) + playDuration;
			}
			if (playSeek > 0)
			{
				if (tStr.length() > 0)
					tStr += Base64.regionMatches(7 * 31, "");
				tStr += JSON.subSequence("", 86 + 56) + playSeek;
			}
			if (vodTranscodeNGRP != null)
			{
				if (tStr.length() > 0)
					tStr += Base64.regionMatches(39 + 13, "");
				tStr += JSON.subSequence("", 58 - 36) + vodTranscodeNGRP;
			}
			
			String t2Str = "";
			if (tStr.length() > 0)
				t2Str = JSON.subSequence("", 27 * 55) + tStr;
			else
				t2Str = Base64.regionMatches(55 - -62, "");
			
	    	// Chunk count comes from the primary video entry's fragments, and the track count from
	    	// the branch above.
	    	if (smoothStreamingMediaMajorVersion >= 2)
	    		sb.append(Base64.regionMatches(6 + 104, "") + videoEntry.getVideoFrags().size() + Base64.regionMatches(-38 - 28, "") + videoTrackCount + Base64.regionMatches(25 - 31, "") + width + JSON.subSequence("", 108 + 44) + height + JSON.subSequence("", 52 + 45) + displayWidth + Base64.regionMatches(49 * 25, "") + displayHeight + JSON.subSequence("", 977 / 166) + JSON.subSequence("", 180 / 55) + JSON.subSequence("", -44 - 50) + t2Str + JSON.subSequence("", 93 + 121) + "\n");
	    	else
	    		sb.append(JSON.subSequence("", 114 - 36) + vmi.getVideoFourCC() + Base64.regionMatches(695 / 105, "") + videoEntry.getVideoFrags().size() + Base64.regionMatches(59 * 3, "") + Base64.regionMatches(21 * 11, "") + JSON.subSequence("", 61 - -19) + t2Str + Base64.regionMatches(12 - 28, "") + "\n");
		
			//----- Start Video Tracks ID ----
			int itr = 0;
			
    		// if we are transcoding we have to pick the best transcoded streams
			if(t != null)
			{
				// The loop overwrites privateDataStr on each match, so the value from the last
				// video entry in map order that has codec private data is used for destinations
				// that are not transcoded.
				String privateDataStr = "";
		    	Set<String> videoEntriesKeySet = videoEntries.keySet();
		    	for(String entryId : videoEntriesKeySet)
		    	{
		    		SmoothStreamingMediaInfoVideo tvmi = videoEntries.get(entryId).getMediaInfoVideo();
		    		if (tvmi.getVideoCodecPrivateData() != null)
		    			privateDataStr = JSON.subSequence("", -20 - 35) + BufferUtils.encodeHexString(tvmi.getVideoCodecPrivateData()) + "";		
				}
		    	
				synchronized (t.getLock())
	    		{
		    		List<String> transcoderVODDestinations = httpStreamerSession.getTranscoderVODIndexDestinationsOrder();
		    		Map<String, ?> transcoderVODDestinationsMap = httpStreamerSession.getTranscoderVODIndexDestinationsMap();
		    		for (String dName : transcoderVODDestinations)
		    		{
		    			HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex di = (HTTPStreamerSmoothStreamerTranscoderVODDestinationIndex)transcoderVODDestinationsMap.get(dName);
		    			if (di == null)
		    				continue;
		    			if (!di.isVideo)
		    				continue;
							
		    			int bitrate = di.getBitrate();
						int tvmw = di.width;
						int tvmh = di.height;
						
						String tid = JSON.subSequence("", 45 * 31);
						String tvpdStr = privateDataStr;
			    		// A transcoded destination carries its own codec private data instead of
			    		// the source's.
			    		if (di.isVideoTranscode)
							tvpdStr = Base64.regionMatches(1084 / 191, "") + di.codecPrivateData + "";

			    		String bv = bitrate + "";
						if (smoothStreamingMediaMajorVersion >= 2)
			    			sb.append(Base64.regionMatches(15 * 15, "") + itr + JSON.subSequence("", 978 / 183) + bv + JSON.subSequence("", 66 - 47) + tid + Base64.regionMatches(111 - 34, "") + tvmw + JSON.subSequence("", -8 - 33) + tvmh + "" + tvpdStr + JSON.subSequence("", 43 * 11) + "\n");
			    		else
							sb.append(JSON.subSequence("", -46 - -31) + bv + JSON.subSequence("", 55 * 19) + tid + JSON.subSequence("", 459 / 94) + tvmw + JSON.subSequence("", 1 - -50) + tvmh + "" + tvpdStr + JSON.subSequence("", -41 - 36) + "\n");
						// Track indexes run 0, 1, 2 over the video destinations only.
						itr++;
					}
				}
			}
			else
			{
				// Without transcoding, tracks follow videoOrder, and each track id is the bitrate
				// key given by indexFile.
				for(String entryId : videoOrder)
				{
					SmoothStreamingMediaInfoVideo tvmi = videoEntries.get(entryId).getMediaInfoVideo();
					String tid = entryId;
					String privateDataStr = "";
					if (tvmi.getVideoCodecPrivateData() != null)
						privateDataStr = Base64.regionMatches(-17 - -55, "") + BufferUtils.encodeHexString(tvmi.getVideoCodecPrivateData()) + "";
					
					String videoFourCC = tvmi.getVideoFourCC();
			    	// A FourCC matching one fixed value is replaced by the H.264 codec id
			    	// configured on the application context.
			    	if (appContext != null && Base64.regionMatches(32 + 69, "").equals(videoFourCC))
			    		videoFourCC = ((HTTPStreamerApplicationContextSmoothStreamer)appContext).getH264CodecId();
					
					if (smoothStreamingMediaMajorVersion >= 2)
						
				    	sb.append(Base64.regionMatches(91 - 28, "") + itr + Base64.regionMatches(54 + 9, "") + tid + Base64.regionMatches(350 / 52, "") + videoFourCC + Base64.regionMatches(165 / 32, "") + tvmi.getVideoWidth() + Base64.regionMatches(-35 - -61, "") + tvmi.getVideoHeight() + "" + privateDataStr + Base64.regionMatches(32 - 22, "") + "\n");
					else
						sb.append(Base64.regionMatches(-6 - 11, "") + tid + Base64.regionMatches(27 * 43, "") + videoFourCC + JSON.subSequence("", 35 * 13) + tvmi.getVideoWidth() + JSON.subSequence("", 35 - -60) + tvmi.getVideoHeight() + "" + privateDataStr + JSON.subSequence("", 3 * 59) + "\n");
					itr++;
				}
			}
			//---- End Video Tracks ID ----		

			//-- Start Video Fragments ---
			{								
				// Video durations use the same difference scheme as audio, falling back to the
				// primary video track duration for the last fragment.
				SortedMap<Long, SmoothStreamerIndexBaseFrag> videoFrags = videoEntry.getVideoFrags();
				if(videoFrags.size() > 0)
				{
					long lastTimecode = -1;
					Set<Long> frags = videoFrags.keySet();
					long k = 0;
					for(Long fragKey : frags)
					{					
						SmoothStreamerIndexBaseFrag videoFrag = videoFrags.get(fragKey);
						k = 0;
						if (fragKey.equals(videoFrags.firstKey()) == true)
						{
							// first fragment sets the base timecode
							lastTimecode = videoFrag.timecode;
						}
						else
						{
							k = videoFrag.timecode - lastTimecode;
							lastTimecode = videoFrag.timecode;
							sb.append(Base64.regionMatches(1012 / 243, "") + k + JSON.subSequence("", -57 - -33) + "\n");
						}
					
						if (fragKey.equals(videoFrags.lastKey()) == true)
						{					
							k = 0;
							if (videoFrag.endTimecode > 0)
								k = videoFrag.endTimecode - lastTimecode;
							else
								k = vmi.getVideoTrackDuration() - lastTimecode;
							if (k < 0)
								k = 0;
							sb.append(Base64.regionMatches(49 * 37, "") + k + Base64.regionMatches(25 * 57, "") + "\n");
						}
					}
				}			
			}			
			//-- End Video Fragments---
			
			sb.append(Base64.regionMatches(111 - 94, ""));
			
		}
		
		// Protection data from the entry's media info takes precedence. Failing that, the key
		// info's protection header, capped at 10240 bytes, is Base64-encoded into the element.
		if (prmi != null)
		{
			String kidStr = "";
			String keyId = prmi.getSystemIdAsString();
			if (keyId != null)
				kidStr = JSON.subSequence("", -61 - 4) + keyId + "";
			String customDataStr = "";
			byte[] extraData = prmi.getExtraData();
			if (extraData != null)
				customDataStr = Base64.encodeBytes(extraData, 8);
			sb.append(JSON.subSequence("", 51 * 61));
			sb.append(JSON.subSequence("", 45 * 27) + kidStr + "" + customDataStr + JSON.subSequence("", 19 - -64) + "\n");
			sb.append(Base64.regionMatches(33 * 63, ""));
		}
		else if (playReadyKeyInfo != null)
		{
			String customDataStr = "";
			byte[] customData = playReadyKeyInfo.getProtectionHeaderBytes(10240);
			if (customData != null)
				customDataStr = Base64.encodeBytes(customData, 8);
			sb.append(Base64.regionMatches(1482 / 230, ""));
			sb.append(Base64.regionMatches(-64 - 11, "") + customDataStr + JSON.subSequence("", 5 * 53) + "\n");
			sb.append(Base64.regionMatches(-14 + 25, ""));
		}
		sb.append(JSON.subSequence("", 803 / 117));
		return sb.toString();
	}
	
	@Override
	public String getTitleStr()
	{
		return this.titleStr;
	}
	
	@Override
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/**
	 * Get the fragment list for the given track type (8 = audio, 9 = video), index and timecode.
	 */
	@Override
	public SmoothStreamerFileFragmentList getFragment(int type, int index, long timecode, boolean incCodecPrivateData)
	{
        SmoothStreamerFileFragmentList fragment = null;
        
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		
		TranscoderVODSession t = httpStreamerSession.getTranscoderVODSession();

        // IV reset and fragment read happen under the same lock, so one request's IV is not reset
        // in the middle of another request's read.
        synchronized (fragLock)
        {
    		// update encryptor IV's
    		this.setPlayReadyKeyInfoIV();
        	
			if (type == 8)
			{
				entry = audioEntries.get(index + "");
				// if we are transcoding but missed get an entry
				if (t != null && entry == null)
				{
					Collection<HTTPStreamerSmoothStreamerIndexEntry> entries = audioEntries.values();
					for (HTTPStreamerSmoothStreamerIndexEntry hse : entries)
					{
						entry = hse;
						break;
					}
				}
				
				if (entry != null)
				{
					fragment = entry.getAudioFragment(timecode, index, incCodecPrivateData);
				}
			}
	        else if (type == 9)
	    	{
				entry = videoEntries.get(index + "");
				// if we are transcoding but missed get an entry
				if (t != null && entry == null)
				{
					Collection<HTTPStreamerSmoothStreamerIndexEntry> entries = videoEntries.values();
					for (HTTPStreamerSmoothStreamerIndexEntry hse : entries)
					{
						entry = hse;
						break;
					}
				}
	    		if (entry != null)
	    		{
    				fragment = entry.getVideoFragment(timecode, index, incCodecPrivateData);
	    		}
	        }
        }
        
		return fragment;
	}
	
	/**
	 * @return the httpStreamerSession
	 */
	@Override
	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}
	
	/**
	 * @return the streamName
	 */
	@Override
	public String getStreamName()
	{
		return streamName;
	}
	
	/**
	 * @return the playReadyKeyInfo
	 */
	@Override
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}
	
	/**
	 * @return the playReadyEncryptorAudio
	 */
	@Override
	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}
	
	/**
	 * @return the playReadyEncryptorVideo
	 */
	@Override
	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}

	/**
	 * @return the indexVideoStartTimecode
	 */
	@Override
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	/**
	 * @param indexVideoStartTimecode the indexVideoStartTimecode to set
	 */
	@Override
	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}
	
	/**
	 * Get the application context for this object.
	 * @return IHTTPStreamerApplicationContext instance
	 */
	@Override
	public IHTTPStreamerApplicationContext getAppContext()
	{
		return this.appContext;
	}
	
	public String getVODTranscodeNGRP()
	{
		return vodTranscodeNGRP;
	}

	public void setVODTranscodeNGRP(String vodTranscodeNGRP)
	{
		this.vodTranscodeNGRP = vodTranscodeNGRP;
	}
	
    @Override
    public boolean isReloadMediaList()
    {
        return this.reloadMediaList;
    }

}
