/*
 * Pushes a segmented live stream from a Cupertino packetizer over HTTP to a remote ingress server.
 * createOutputItem snapshots the packetizer's per-rendition chunk lists and any new chunks into an
 * output item. sendOutput then uploads each chunk, rebuilds and posts one chunk list per rendition
 * from the shared playlistMap, posts the master playlist while it is pending, and deletes chunks
 * that have aged out. addPlaylistEntry renumbers entries per rendition and flags the oldest ones
 * beyond the window, and buildPlaylist turns the list into text. playlistLock guards the
 * pending-master flag, the bitrate snapshot and the call count, and resetNewPacketizer re-arms
 * them; connect must run before the methods that use the pusher.
 */
package com.lanteza.wms.pushpublish.protocol.cupertino;

import com.lanteza.io.HTTPByteReader;
import com.lanteza.io.HTTPByteReaderResult;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPAdaptiveGroup;
import com.lanteza.wms.pushpublish.model.IPushPublishHTTPOutputBuilder;
import com.lanteza.wms.pushpublish.model.PushPublishContext;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPAkamaiBase;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItem;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPOutputItemChunk;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistList;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPlaylistMap;
import com.lanteza.wms.pushpublish.model.PushPublishHTTPPusher;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;

/**
 * Besides pushing its own stream, an instance acts as a member of an adaptive group: it supplies a
 * rendition description and a playback chunk list URL, which createGroupPlaylist collects from
 * every member into one group master playlist.
 */
public class PushPublishHTTPCupertinoAkamai extends PushPublishHTTPAkamaiBase implements IPushPublishHTTPAdaptiveGroup, IPushPublishHTTPOutputBuilder
{
	public static final Class<PushPublishHTTPCupertinoAkamai> CLASS = PushPublishHTTPCupertinoAkamai.class;
	public static final String CLASSNAME = "";
	
	public static final String LIVESTREAMPACKETIZER_NAME = "";
    public static final String HTTPADAPTER_NAME = "";
    
	public static final int DIRINDEXPADDING = 8;
	
    public static final String CUPERTINO_PLAYLISTENTRY_KEY = "";
    public static final String CUPERTINO_PLAYLISTENTRY_DISCONTINUITY = "";
    public static final String CUPERTINO_PLAYLISTENTRY_MAP = "";
    public static final String CUPERTINO_PLAYLISTENTRY_BYTERANGE = "";
    public static final String CUPERTINO_PLAYLISTENTRY_ITEM = "";

    public static final String CUPERTINO_PLAYLISTHEADER_TARGETDURATION = "";
    public static final String CUPERTINO_PLAYLISTHEADER_SEQUENCE = "";
	
	public static final String PLAYLISTNAME = "";
	public static final String CHUNKLISTNAME_AUDIOVIDEO = "";
	public static final String CHUNKLISTNAME_AUDIOONLY = "";
	public static final String CHUNKLISTNAME_VIDEOONLY = "";
	public static final String CHUNKLISTNAME_KEYFRAMEONLY = "";

	/**
	 * Indexed by the RENDITIONINDEX_* values, one entry for each index below RENDITIONINDEX_COUNT.
	 * sendOutput appends the entry to the ingress path when posting a chunk list, and
	 * getAkamaiPlaybackChunklistURL appends it to the playback URL.
	 */
	public static final String CHUNKLISTNAMES[] = new String [] {
		JSON.subSequence("", 15 - -55), JSON.subSequence("", 23 * 5), Base64.regionMatches(356 / 91, ""), Base64.regionMatches(13 * 57, "")
	};

	public static final int RENDITIONINDEX_AUDIOVIDEO = 0;
	public static final int RENDITIONINDEX_AUDIOONLY = 1;
	public static final int RENDITIONINDEX_VIDEOONLY = 2;
	public static final int RENDITIONINDEX_KEYFRAMEONLY = 3;
	public static final int RENDITIONINDEX_COUNT = 4;

	// must remain as powers of 2
	public static final int RENDITION_AUDIOVIDEO = (1 << RENDITIONINDEX_AUDIOVIDEO);
	public static final int RENDITION_AUDIOONLY = (1 << RENDITIONINDEX_AUDIOONLY);
	public static final int RENDITION_VIDEOONLY = (1 << RENDITIONINDEX_VIDEOONLY);
	public static final int RENDITION_KEYFRAMEONLY = (1 << RENDITIONINDEX_KEYFRAMEONLY);

	private PushPublishHTTPPusher pusher = null;
	/**
	 * Bitmask of RENDITION_* flags, where bit i enables rendition index i. For example, 3 selects
	 * audio-video and audio-only. Loops stop at RENDITIONINDEX_COUNT, so bits above 3 have no
	 * effect.
	 */
	private int renditions = RENDITION_AUDIOVIDEO;
	private String renditionsStr = null;
	/**
	 * Counts the chunks written into the current directory since the last rollover. sendOutput
	 * resets it to 0 and advances directoryIndex once chunksPerDirectory is reached.
	 */
	private int chunksInDirectory = 0;
	private int directoryIndex = 0;
	private boolean deleteSentChunks = true;

	/**
	 * Every attempt counter rises on each request, fake ones included. The matching success
	 * counter rises only on a 2xx status. disconnect logs the counters as success/attempt pairs.
	 */
	private int counterPOSTChunkAttempts = 0;
	private int counterPOSTChunkSuccess = 0;
	private int counterDELETEChunkAttempts = 0;
	private int counterDELETEChunkSuccess = 0;
	private int counterPOSTChunklistAttempts = 0;
	private int counterPOSTChunklistSuccess = 0;
	private int counterPOSTPlaylistAttempts = 0;
	private int counterPOSTPlaylistSuccess = 0;
	/**
	 * Grows only on 2xx results: by the fragment list size for chunks, and by string length for
	 * chunk lists and master playlists. DELETE requests never add to it.
	 */
	private long bytesSent = 0;

	/**
	 * Guards playlistPending, both calculated bitrates and playlistCount. createOutputItem,
	 * sendOutput, buildRenditionDescription and resetNewPacketizer all read or write these fields.
	 */
	private Object playlistLock = new Object();
	/**
	 * A value of -1 means no snapshot has been taken yet. createOutputItem captures both bitrates
	 * on its third or a later call while the video value is still negative.
	 */
	private long calculatedVideoBitrate = -1;
	private long calculatedAudioBitrate = -1;
	private int playlistCount = 0;
    /**
     * True while a master playlist still has to be built for the current packetizer.
     * createOutputItem clears it after building one, a 2xx post in sendOutput clears it, and
     * resetNewPacketizer sets it again.
     */
    private boolean playlistPending = true;


	/**
	 * Construction fails with LicensingException unless the derived license text contains one of
	 * two strings that combine a stored name with the host id.
	 */
	public PushPublishHTTPCupertinoAkamai() throws LicensingException
	{
    	try
    	{
    		 String cname = (String) MediaStreamBase.sinfo.get("");
    	     String key = cname;
    	     BigInteger bi = (BigInteger)MediaStreamBase.sinfo.get("");
    	     // Turns the stored number's bytes into a string keyed by cname. Both containment
    	     // checks below search this string.
    	     String licstring = RTMPRequestAdapter.fS(bi.toByteArray(), key);
    		 String hostid = ModuleConnect.getN(131);
    		 boolean found1 = licstring.indexOf(Base64.regionMatches(3 * 17, "")+RTMPRequestAdapter.fN(hostid))>=0;
    		 String cname2 = (String)MediaStreamBase.sinfo.get(JSON.subSequence("", 58 + 88));
    		 boolean found2 = licstring.indexOf(""+cname2+""+RTMPRequestAdapter.fN(hostid))>=0;
    		 // Either match is enough; when neither is found, construction stops with an
    		 // exception.
    		 boolean hasLicense = found1 || found2;
    		 if (!hasLicense)
    			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	}
    	catch(Exception e)
    	{
			// Any exception in the lookups above is replaced by the same LicensingException,
			// including the one thrown for a failed match. A missing or wrongly typed entry in
			// sinfo therefore also blocks construction.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
    	}
	}

	@Override
	public void init(IApplicationInstance appInstance, String srcStreamName, IMediaStream srcStream, HashMap<String, String> streamConfig, HashMap<String, String> params, boolean debugLog)
	{
		// These defaults are assigned before super.init runs, and the property lookups after it
		// can override the domain suffix and the redundancy flag.
		playlistCrossName = Base64.regionMatches(875 / 237, "")+appInstance.getContextStr()+""+srcStreamName;
		playlistName = JSON.subSequence("", 61 * 15);
		akamaiProtocolName = Base64.regionMatches(38 + 70, "");
		httpIngressDomainSuffix = Base64.regionMatches(47 * 7, "");
		
		super.init(appInstance, srcStreamName, srcStream, streamConfig, params, debugLog);
		
	    WMSProperties props = appInstance.getProperties();
	    // Each lookup falls back to the value it already has. When both keys are set, the second
	    // lookup wins, and when neither is set the default from above stays.
	    httpIngressDomainSuffix = props.getPropertyStr(JSON.subSequence("", 39 * 7), httpIngressDomainSuffix);
	    httpIngressDomainSuffix= props.getPropertyStr(JSON.subSequence("", 54 - -16), httpIngressDomainSuffix);
	    supportRedundancyManifests = props.getPropertyBoolean(JSON.subSequence("", 39 * 15), supportRedundancyManifests);

	}

	/**
	 * Returns null when the Cupertino streamer context is missing or the packetizer is of another
	 * type. Otherwise the item holds one chunk list per enabled rendition, one item chunk per
	 * rendition for every chunk newer than lastChunkId, and, while playlistPending is set, the
	 * master playlist text.
	 */
	@Override
	public PushPublishHTTPOutputItem createOutputItem(ILiveStreamPacketizer liveStreamPacketizer, int lastChunkId)
	{
		PushPublishHTTPOutputItem item = null;

		HTTPStreamerApplicationContextCupertinoStreamer httpAppContextcupertinoStreamer = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(JSON.subSequence("", 1514 / 225), false);
		if (httpAppContextcupertinoStreamer != null && liveStreamPacketizer instanceof LiveStreamPacketizerCupertino)
		{
			item = new PushPublishHTTPOutputItem(new String[RENDITIONINDEX_COUNT]);
			item.liveStreamPacketizer = liveStreamPacketizer;
			
			LiveStreamPacketizerCupertino cupertinoPacketizer = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
			
			StringBuffer playlistStrABuf = null;
			boolean addPlaylist = false;
			// Every call advances playlistCount. The bitrate snapshot is taken from the third call
			// on, and is retried on later calls as long as the packetizer still reports a negative
			// video bitrate.
			synchronized(playlistLock)
			{
				playlistCount++;

				if (playlistCount >= 3 && calculatedVideoBitrate < 0)
				{
					calculatedVideoBitrate = cupertinoPacketizer.getCalculatedBitrate();
					calculatedAudioBitrate = cupertinoPacketizer.getCalculatedAudioBitrate();
				}
				
				// Only this snapshot decides whether the master text is assembled in this item.
				// The flag itself is cleared after the rendition loop, so a concurrent call may
				// also see it as pending.
				addPlaylist = playlistPending;
			}
			
			if (addPlaylist)
			{
				playlistStrABuf = new StringBuffer();
		        String playlistStrATmp = Base64.regionMatches(47 * 31, "");
		        playlistStrABuf.append(playlistStrATmp);
				// The version line is added only for a positive extXVersion; a value of 0 or less
				// omits it.
				int extXVersion = httpAppContextcupertinoStreamer.getExtXVersion();
		        if (extXVersion>0)
		        {
		            playlistStrATmp = Base64.regionMatches(61 + 76, "");
		            playlistStrABuf.append(playlistStrATmp.replace("", extXVersion+""));
		            playlistStrABuf.append("\n");
		        }
			}
			
			// The chunk ids tried below run from firstChunk to firstChunk + chunkCount - 1. For
			// example, first 100 and count 3 try ids 100, 101 and 102.
			int chunkCount = cupertinoPacketizer.getChunkCount();
			int firstChunk = cupertinoPacketizer.getFirstChunkId();

			for(int i=0; i<RENDITIONINDEX_COUNT; i++)
			{
				// Skips rendition indexes whose bit is clear in renditions, so they get neither a
				// chunk list nor chunks.
				if ((renditions & (1 << i)) != (1 << i))
					continue;
				
				String playlistFullStr = null;
				String audioGroup = "";
				switch(i)
				{
					case RENDITIONINDEX_AUDIOVIDEO:
						playlistFullStr = cupertinoPacketizer.getPlaylistStr();
						if (playlistStrABuf != null)
						{
							String playlistStrATmp = buildRenditionDescription(RENDITION_AUDIOVIDEO, httpAppContextcupertinoStreamer, cupertinoPacketizer);
							playlistStrABuf.append(playlistStrATmp);
							playlistStrABuf.append("\n");
							playlistStrABuf.append(getAkamaiPlaybackChunklistURL(RENDITION_AUDIOVIDEO));
							playlistStrABuf.append("\n");
						}
						break;
						
					case RENDITIONINDEX_AUDIOONLY:
						playlistFullStr = cupertinoPacketizer.getPlaylistAudioStr();
						if (playlistStrABuf != null)
						{
							String playlistStrATmp = buildRenditionDescription(RENDITION_AUDIOONLY, httpAppContextcupertinoStreamer, cupertinoPacketizer);
							playlistStrABuf.append(playlistStrATmp);
							playlistStrABuf.append("\n");
							playlistStrABuf.append(getAkamaiPlaybackChunklistURL(RENDITION_AUDIOONLY));
							playlistStrABuf.append("\n");
						}
						// Audio-only and video-only lists each get their own audioGroup value,
						// which the replace chain below writes into the text. Audio-video keeps
						// the empty value.
						audioGroup = JSON.subSequence("", 67 + 22); 
						break;
						
					case RENDITIONINDEX_VIDEOONLY:
						playlistFullStr = cupertinoPacketizer.getPlaylistVideoStr();
						if (playlistStrABuf != null)
						{
							String playlistStrATmp = buildRenditionDescription(RENDITION_VIDEOONLY, httpAppContextcupertinoStreamer, cupertinoPacketizer);
							playlistStrABuf.append(playlistStrATmp);
							playlistStrABuf.append("\n");
							playlistStrABuf.append(getAkamaiPlaybackChunklistURL(RENDITION_VIDEOONLY));
							playlistStrABuf.append("\n");
						}
                        audioGroup = JSON.subSequence("", 32 + 22); 
						break;
						
					// Keyframe-only leaves playlistFullStr null. The check below then skips it, so
					// it produces no chunk list and no chunks.
					case RENDITIONINDEX_KEYFRAMEONLY:
						break;
				}

				if (playlistFullStr != null)
				{					
					// Each replace removes one marker from the packetizer's text, except the
					// seventh, which puts audioGroup in its place. The cleaned text is stored per
					// rendition, and sendOutput later searches it for chunk names.
					playlistFullStr = playlistFullStr
						.replace(Base64.regionMatches(53 * 27, ""), "")
						.replace(Base64.regionMatches(-55 - 6, ""), "")
						.replace(Base64.regionMatches(850 / 246, ""), "")
						.replace(JSON.subSequence("", 302 / 46), "")
						.replace(Base64.regionMatches(68 + 89, ""), "")
						.replace(Base64.regionMatches(5 * 43, ""), "")
						.replace(Base64.regionMatches(51 * 5, ""), audioGroup)
						.replace(Base64.regionMatches(430 / 62, ""), "")
						.replace(JSON.subSequence("", -59 - -19), "")
						.replace(JSON.subSequence("", 29 + 92), "")
						.replace(Base64.regionMatches(1101 / 215, ""), "")
						;
					
					item.chunkLists[i] = playlistFullStr;
					// The text is split once here and rescanned for each chunk below.
					String chunkList[] = playlistFullStr.split("\n");
					
					for(int j=0; j<chunkCount; j++)
					{
						LiveStreamPacketizerCupertinoChunk chunk = null;
						int id = j + firstChunk;
						switch(i)
						{
							case RENDITIONINDEX_AUDIOVIDEO:
								chunk = cupertinoPacketizer.getChunkById(id);
								break;
							case RENDITIONINDEX_AUDIOONLY:
								chunk = cupertinoPacketizer.getChunkAudioById(id);
								break;
							case RENDITIONINDEX_VIDEOONLY:
								chunk = cupertinoPacketizer.getChunkVideoById(id);
								break;
							case RENDITIONINDEX_KEYFRAMEONLY:
								break;
						}

						// Skips ids that have no chunk and chunks already pushed. With lastChunkId
						// 40, chunk 40 is skipped and chunk 41 is kept.
						if (chunk == null || chunk.getChunkIndex() <= lastChunkId)
							continue;
						
						// The casts below expect playlistEntry of this chunk type to be a
						// PushPublishHTTPCupertinoPlaylistEntry.
						PushPublishHTTPOutputItemChunk itemChunk = new PushPublishHTTPCupertinoOutputItemChunk(0);
					    String playlistChunkKey = null;
					    String playlistChunkDiscontinuity = null;
					    String playlistChunkMap = null;
					    String playlistChunkByteRange = null;
					    String playlistChunkDescription = null;
					    String playlistChunkMediaName = null;
					    String playlistHeader = "";
					    double playlistDuration = 0.0;
					    // This playlist index is used to find the chunk's media line.
					    // addPlaylistEntry later replaces it with the per-rendition sequence
					    // number.
					    long chunkId = chunk.getChunkIndexForPlaylist();
						
						int len = chunkList.length;
						// Lines before the first one that loadAdaptiveStreaming accepts make up
						// the header. The accepted line and every line after it are left out.
						boolean header = true;
						for (int y = 0; y < len; y++)
				        {
				            String chunkListLine = chunkList[y];
				            if (header)
				            {
				                if (loadAdaptiveStreaming(chunkListLine))
				                {
				                    header = false;
				                }
				                else
				                {
				                    if (playlistHeader.length()>0)
				                        playlistHeader += "\n";
				                    playlistHeader += chunkListLine;
				                }
				            }

				            // The latest line of each tag kind is remembered, so that the tags in
				            // force are attached to the media line that follows.
				            if (chunkListLine.startsWith(JSON.subSequence("", 1 + 74)))
				            {
				            	playlistChunkKey = chunkListLine;
				            }

				            if (chunkListLine.startsWith(JSON.subSequence("", 7 * 11)))
				            {
				                playlistChunkDiscontinuity = chunkListLine;
				            }

				            if (chunkListLine.startsWith(JSON.subSequence("", 2 + 85)))
				            {
				                playlistChunkMap = chunkListLine;
				            }

				            if (chunkListLine.startsWith(Base64.regionMatches(31 * 41, "")))
				            {
				                playlistChunkByteRange = chunkListLine;
				            }
				            
				            // On the media line for this chunk, the line before it becomes the
				            // description, and the duration is parsed from the text between two
				            // markers; then the scan stops. If the match is on the first line,
				            // description, name and duration stay null and 0.0.
				            if (chunkListLine.startsWith(JSON.subSequence("", 482 / 157)) && chunkListLine.indexOf(""+chunkId+"")>=0)
					        {
				            	if (y > 0)
				            	{
				                	playlistChunkDescription = chunkList[y - 1];
				                	playlistChunkMediaName = chunkList[y];
				                	int idx = playlistChunkDescription.indexOf("");
			                		if (idx >= 0)
		                			{
			                			String d = playlistChunkDescription.substring(idx + 1);
			                			int idx2 = d.indexOf("");
			                			if (idx2>=0)
			                			{
			                				d = d.substring(0, idx2);
			                			}
			                			try
			                			{
			                				// For example, if the text between the markers is
			                				// 6.006, the duration becomes 6.006. Text that does
			                				// not parse leaves 0.0, which counts as zero in the
			                				// target-duration maximum.
			                				playlistDuration = Double.parseDouble(d);
			                			}
			                			catch(Exception e)
			                			{
			                			}
		                			}
				            	}
				            	
				            	break;
					        }
				            
				            // A line with this prefix clears the remembered tags, so tags seen
				            // before an earlier segment do not carry over to this chunk.
				            if (chunkListLine.startsWith(Base64.regionMatches(17 * 27, "")))
						    {
						    	playlistChunkKey = null;
						    	playlistChunkDiscontinuity = null;
						    	playlistChunkMap = null;
						    	playlistChunkByteRange = null;
						    }
						}
						
						itemChunk.chunk = chunk;
						itemChunk.renditionIndex = i;
						((PushPublishHTTPCupertinoPlaylistEntry)itemChunk.playlistEntry).playlistChunkDescription = playlistChunkDescription;
						((PushPublishHTTPCupertinoPlaylistEntry)itemChunk.playlistEntry).playlistChunkMediaName = playlistChunkMediaName;
						((PushPublishHTTPCupertinoPlaylistEntry)itemChunk.playlistEntry).playlistDuration = playlistDuration;
						((PushPublishHTTPCupertinoPlaylistEntry)itemChunk.playlistEntry).playlistChunkKey = playlistChunkKey;
						((PushPublishHTTPCupertinoPlaylistEntry)itemChunk.playlistEntry).playlistChunkDiscontinuity = playlistChunkDiscontinuity;
						((PushPublishHTTPCupertinoPlaylistEntry)itemChunk.playlistEntry).playlistChunkMap = playlistChunkMap;
						((PushPublishHTTPCupertinoPlaylistEntry)itemChunk.playlistEntry).playlistChunkByteRange = playlistChunkByteRange;
						((PushPublishHTTPCupertinoPlaylistEntry)itemChunk.playlistEntry).playlistHeader = playlistHeader;
						((PushPublishHTTPCupertinoPlaylistEntry)itemChunk.playlistEntry).chunkListId = chunkId;
						// Each enabled rendition adds its own item chunk for the same packetizer
						// chunk, so one new chunk with two enabled renditions produces two
						// uploads.
						item.chunks.add(itemChunk);
					}
				
				}
			}
			
			// The master text is attached only when it was started for this item. Clearing
			// playlistPending under the lock keeps later calls from building it again until
			// resetNewPacketizer runs.
			if (addPlaylist && playlistStrABuf != null)
			{
				item.playlistStrA = playlistStrABuf.toString();
				synchronized(playlistLock)
				{
					playlistPending = false;
				}
				
				if (pushPublishHTTPPlayListDebug)
				{
					String pStr = "";
					if (redundant) 
						pStr = sendToBackupServer ? Base64.regionMatches(42 - -50, "") : Base64.regionMatches(316 / 55, "");
					WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", -39 - -29)+getContextStr()+Base64.regionMatches(336 / 100, "")+pStr+JSON.subSequence("", 552 / 98)+item.playlistStrA);
				}
				
			}
		}
		
		return item;
	}
	
	/**
	 * Work happens in this order: upload the chunks, post the chunk lists, post the master
	 * playlist, delete aged-out chunks. Chunk lists are built only after every chunk of the batch
	 * has been added, so each posted list already includes this batch.
	 */
	@Override
	public void sendOutput(PushPublishHTTPOutputItem item, HTTPByteReader httpWriter, int chunksPerDirectory)
	{
		// Rows stay null for renditions that have no chunk list. createOutputItem adds chunks only
		// for renditions whose list it stored, so the lookup below finds a row for each item
		// chunk.
		String chunkLists[][] = new String[RENDITIONINDEX_COUNT][];
		
		for(int i=0; i<RENDITIONINDEX_COUNT; i++)
		{
			if (item.chunkLists[i]!=null)
				chunkLists[i] = item.chunkLists[i].split("\n");
		}

		String ingressPath = this.getIngressPath();
		
		// The playlist count sets the maximum number of live entries per rendition that
		// addPlaylistEntry keeps before flagging old ones.
		int playlistCnt = getPlaylistCount();
		for(PushPublishHTTPOutputItemChunk itemChunk : item.chunks)
		{
			LiveStreamPacketizerCupertinoChunk chunk = (LiveStreamPacketizerCupertinoChunk)itemChunk.chunk;
			
			PacketFragmentList packetFragmentList = toPacketFragmentList(chunk);

	        // This is the fallback name. It is replaced by the first chunk list line that contains
	        // the chunk's playlist index.
	        String chunkName = JSON.subSequence("", 35 * 53)+chunk.getChunkIndexForPlaylist()+JSON.subSequence("", 36 - -35);
	        String idStr = ""+chunk.getChunkIndexForPlaylist()+"";
	        for(int i=0; i<chunkLists[itemChunk.renditionIndex].length; i++)
	        {
				if (chunkLists[itemChunk.renditionIndex][i].indexOf(idStr)>=0)
				{
					chunkName = chunkLists[itemChunk.renditionIndex][i];
					break;
				}
	        }
		    
	        String path = ingressPath+""+padInt(directoryIndex, DIRINDEXPADDING)+""+chunkName;
	        // The directory string is captured before the rollover below, so the chunk that fills
	        // a directory still goes into it.
	        String directoryStr = padInt(directoryIndex, DIRINDEXPADDING);
			HTTPByteReaderResult httpWriterResult = null;
			
		    PushPublishHTTPCupertinoPlaylistEntry playlistEntry = (PushPublishHTTPCupertinoPlaylistEntry)itemChunk.playlistEntry;
			// Appends the entry to the rendition's list and renames its media name with the
			// directory prefix and the next sequence number. addPlaylistEntry returns the same
			// entry, so the upload path below becomes the ingress path plus that renamed name.
			playlistEntry = addPlaylistEntry(itemChunk.renditionIndex, playlistEntry, directoryStr, playlistCnt);
			if (playlistEntry != null)
			{
	            path = ingressPath+""+playlistEntry.playlistChunkMediaName;
			}
	        
	    	// With fakePosts, the network is skipped and a synthetic 200 is used, so counters,
	    	// playlists and deletion advance as if every request had succeeded.
	    	if (fakePosts)
	    	{
	    		httpWriterResult = new HTTPByteReaderResult();
	    		httpWriterResult.status = 200;
	    	}
	    	else
	    	{
	    		httpWriterResult = httpWriter.write(path, packetFragmentList);
	    		// Without socket reuse, the writer is closed after every request in this method.
	    		if (!reuseSockets)
	    			httpWriter.close();
		    }
	    	
	    	counterPOSTChunkAttempts++;
	    	// A null result or a non-2xx status only raises the attempt counter.
	    	if (httpWriterResult != null && httpWriterResult.status>=200 && httpWriterResult.status<300)
	    	{
	    		counterPOSTChunkSuccess++;
	    		bytesSent += packetFragmentList.size();
	    	}
	    	
			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 57 * 35)+getContextStr()+Base64.regionMatches(-43 - 6, "")+getRenditionName(itemChunk.renditionIndex)+Base64.regionMatches(90 + 24, "")+chunk.getChunkIndex()+JSON.subSequence("", 35 * 11)+path+Base64.regionMatches(96 - 37, "")+(httpWriterResult==null?JSON.subSequence("", 775 / 245):Integer.valueOf(httpWriterResult.status)));

			chunksInDirectory++;
			// For example, with chunksPerDirectory 4, four chunks go into directory 0 and the next
			// one goes into directory 1. A value of 0 or less rolls over after every chunk.
			if (chunksInDirectory >= chunksPerDirectory)
			{
				chunksInDirectory = 0;
				directoryIndex++;
			}
		}
		
		for(int i=0; i<RENDITIONINDEX_COUNT; i++)
		{
			// buildPlaylist returns null for renditions that have no entry in playlistMap, so only
			// renditions that have received chunks get a chunk list post.
			String playlistChunkListsStr = buildPlaylist(i);
			if (playlistChunkListsStr != null)
			{
		        String chunkListPath = ingressPath+""+CHUNKLISTNAMES[i];
				HTTPByteReaderResult httpWriterResult = null;
		    	if (fakePosts)
		    	{
		    		httpWriterResult = new HTTPByteReaderResult();
		    		httpWriterResult.status = 200;
		    	}
		    	else
		    	{
		    		httpWriterResult = httpWriter.write(chunkListPath, playlistChunkListsStr);
		    		if (!reuseSockets)
		    			httpWriter.close();
			    }
		    	
				counterPOSTChunklistAttempts++;
		    	if (httpWriterResult != null && httpWriterResult.status>=200 && httpWriterResult.status<300)
		    	{
		    		counterPOSTChunklistSuccess++;
		    		bytesSent += playlistChunkListsStr.length();
		    	}
				
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 262 / 49)+getContextStr()+JSON.subSequence("", 45 - -43)+getRenditionName(i)+JSON.subSequence("", 1 + 107)+chunkListPath+Base64.regionMatches(802 / 121, "")+(httpWriterResult==null?JSON.subSequence("", 15 - -64):Integer.valueOf(httpWriterResult.status)));
			}
		}

		// The flag is re-read under the lock because createOutputItem or resetNewPacketizer may
		// have changed it since the item was built.
		boolean pending = false;
		synchronized(playlistLock)
		{
			pending = playlistPending;
		}
		// Send the master playlist while it is still pending
		if (item.playlistStrA != null && pending)
		{		
		    String playlistPath = ingressPath+""+Base64.regionMatches(48 + 21, "");
			HTTPByteReaderResult httpWriterResult = null;
	    	if (fakePosts)
	    	{
	    		httpWriterResult = new HTTPByteReaderResult();
	    		httpWriterResult.status = 200;
	    	}
	    	else
	    	{
	    		httpWriterResult = httpWriter.write(playlistPath, item.playlistStrA);
	    		if (!reuseSockets)
	    			httpWriter.close();
		    }
	    	
	    	counterPOSTPlaylistAttempts++;
	    	if (httpWriterResult != null && httpWriterResult.status>=200 && httpWriterResult.status<300)
	    	{
	    		synchronized(playlistLock)
				{
	    			playlistPending = false;
				}
	    		counterPOSTPlaylistSuccess++;
	    		bytesSent += item.playlistStrA.length();
	    	}

			if (pushPublishStreamDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(104 - 76, "")+getContextStr()+Base64.regionMatches(62 - 22, "")+playlistPath+JSON.subSequence("", 428 / 108)+(httpWriterResult==null?JSON.subSequence("", 913 / 163):Integer.valueOf(httpWriterResult.status)));
		}

		// Entries are removed only from the head while they carry the delete flag, and removal
		// stops at the first unflagged entry; addPlaylistEntry flags the oldest entries first. The
		// DELETE requests run while playlistMap is locked, so buildPlaylist and addPlaylistEntry
		// calls wait for them.
		if (deleteSentChunks)
		{
			synchronized(playlistMap)
			{
				for(int i=0; i<RENDITIONINDEX_COUNT; i++)
				{
					Integer key = new Integer(i);
					PushPublishHTTPPlaylistList playlistList = playlistMap.map.get(key);
					if (playlistList == null)
						continue;
					
					while(true)
					{
						PushPublishHTTPCupertinoPlaylistEntry playlistEntry = (PushPublishHTTPCupertinoPlaylistEntry)playlistList.entries.get(0);
						if (playlistEntry.delete)
						{
							// The entry is removed before its DELETE is sent, so a failed delete
							// is not retried. Only the counters record the failure.
							playlistList.entries.remove(0);

				            String chunkPath = ingressPath+""+playlistEntry.playlistChunkMediaName;
							HTTPByteReaderResult httpWriterResult = null;
					    	if (fakePosts)
					    	{
					    		httpWriterResult = new HTTPByteReaderResult();
					    		httpWriterResult.status = 200;
					    	}
					    	else
					    	{
					    		httpWriterResult = httpWriter.delete(chunkPath);
					    		if (!reuseSockets)
					    			httpWriter.close();
						    }
					    	
					    	counterDELETEChunkAttempts++;
					    	if (httpWriterResult != null && httpWriterResult.status>=200 && httpWriterResult.status<300)
					    	{
					    		counterDELETEChunkSuccess++;
					    	}

							if (pushPublishStreamDebug)
								WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 50 - 47)+getContextStr()+Base64.regionMatches(-44 - 43, "")+getRenditionName(i)+JSON.subSequence("", 33 * 17)+chunkPath+JSON.subSequence("", 9 - -11)+(httpWriterResult==null?Base64.regionMatches(42 + 75, ""):Integer.valueOf(httpWriterResult.status)));
						}
						else
						{
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Wraps each block's buffer region, in list order, as one fragment for the chunk upload, and
	 * skips blocks whose length is zero or negative.
	 */
	private final PacketFragmentList toPacketFragmentList(LiveStreamPacketizerCupertinoChunk chunk)
	{
    	List<LiveStreamingCupertinoBlock> blockList= chunk.getBlockList();
		
    	PacketFragmentList packetFragmentList = null;
    	
    	packetFragmentList = new PacketFragmentList();
    	
    	// Wrap the fragmented part in a PacketFragmentList
        for (LiveStreamingCupertinoBlock block : blockList)
        {
        	if (block.getLen() <= 0)
        		continue;

        	packetFragmentList.addPacketFragment(new PacketFragment(block.getBuffer(), block.getOffset(), block.getLen()));
		}
        
        return packetFragmentList;
	}
	
	/**
	 * Returns null when the rendition has no list. Otherwise the text starts with the first
	 * entry's header, followed per entry by its discontinuity, key, map, byte-range, description
	 * and media name lines, each only when set. An empty list gives an empty string.
	 */
	private final String buildPlaylist(int index)
	{
    	String playlistChunkListsStr = null;
        
    	Integer key = new Integer(index);
    	
    	synchronized(playlistMap)
    	{
    		PushPublishHTTPPlaylistList playlistList = playlistMap.map.get(key);
    		if (playlistList == null)
    			return null;

    		playlistChunkListsStr = "";
    		
    		int idx = 0;
    		// The raw cast expects every entry in playlistMap to be a
    		// PushPublishHTTPCupertinoPlaylistEntry.
    		for(PushPublishHTTPCupertinoPlaylistEntry playlistEntry : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)playlistList.entries)
	        {
	        	if (playlistChunkListsStr.length()<=0)
	        		playlistChunkListsStr += playlistEntry.playlistHeader+"\n";
	        	
				String playlistChunkKey = null;
				String playlistChunkDiscontinuity = null;
				String playlistChunkMap = null;
				String playlistChunkByteRange = null;
				String playlistChunkDescription = null;
				String playlistChunkMediaName = null;
				double playlistChunkDuration = 0.0;
	        	
	        	// The first entry never emits its discontinuity line, because a list cannot start
	        	// with a break from an earlier entry.
	        	if (idx>0 && playlistEntry.playlistChunkDiscontinuity != null)
	        		playlistChunkListsStr += playlistEntry.playlistChunkDiscontinuity+"\n";
	        	if (playlistEntry.playlistChunkKey != null)
	        		playlistChunkListsStr += playlistEntry.playlistChunkKey+"\n";
	        	if (playlistEntry.playlistChunkMap != null)
	        		playlistChunkListsStr += playlistEntry.playlistChunkMap+"\n";
	        	if (playlistEntry.playlistChunkByteRange != null)
	        		playlistChunkListsStr += playlistEntry.playlistChunkByteRange+"\n";
	        	if (playlistEntry.playlistChunkDescription != null)
					playlistChunkListsStr += playlistEntry.playlistChunkDescription+"\n";
	        	if (playlistEntry.playlistChunkMediaName != null)
					playlistChunkListsStr += playlistEntry.playlistChunkMediaName+"\n";
	        	idx++;
	        }
    	}
        
        return playlistChunkListsStr;
	}

	/**
	 * Under the playlistMap lock, appends the entry, gives it the rendition's next sequence
	 * number, flags the oldest entries beyond maxEntires for deletion, and rewrites the header of
	 * the first unflagged entry. It always returns the entry it was given, and the name
	 * deleteEntry does not mean it was flagged.
	 */
	private final PushPublishHTTPCupertinoPlaylistEntry addPlaylistEntry(int renditionIndex, PushPublishHTTPCupertinoPlaylistEntry playlistEntry, String prefix, int maxEntires)
	{
    	PushPublishHTTPCupertinoPlaylistEntry deleteEntry = null;
    	long transactionTime = System.currentTimeMillis();
    	
    	Integer key = new Integer(renditionIndex);
    	
    	synchronized(playlistMap)
    	{
    		PushPublishHTTPPlaylistList playlistList = playlistMap.map.get(key);
    		if (playlistList == null)
    		{
    			playlistList = new PushPublishHTTPPlaylistList();
    			playlistMap.map.put(key, playlistList);
    			if (pushPublishHTTPPlayListDebug)
    				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(-38 - -18, "")+getContextStr()+Base64.regionMatches(230 / 49, "") + playlistList.nextChunkId);
    		}

    		playlistList.entries.add(playlistEntry);
    		playlistMap.lastUpdate = transactionTime;
    		// Every occurrence of the old id in the media name is replaced by the sequence number,
    		// and the directory prefix is placed in front. For example, a name containing 412 with
    		// nextChunkId 7 becomes the prefix followed by that name with 7 in its place.
    		playlistEntry.playlistChunkMediaName = prefix + "" + playlistEntry.playlistChunkMediaName.replace(""+playlistEntry.chunkListId+"", ""+playlistList.nextChunkId+"");
    		playlistEntry.chunkListId = playlistList.nextChunkId;
    		// This is a one-shot flag: the first entry appended after it was set gets a
    		// discontinuity line, and the flag is cleared.
    		if (playlistList.markEntryAsDiscontinuity)
    		{
    			playlistList.markEntryAsDiscontinuity = false;
    			playlistEntry.playlistChunkDiscontinuity = JSON.subSequence("", -6 - -25);
    		}
    		playlistList.nextChunkId++;

    		deleteEntry = playlistEntry;
    		int entryCount = playlistList.entries.size();
    		int cnt = entryCount;
    		int idx = 0;
		
    		// Flags entries from the head until the count is down to maxEntires. With 5 entries
    		// and a maximum of 3, entries 0 and 1 are flagged. Entries flagged earlier but not yet
    		// removed still count and are flagged again.
    		while(idx<entryCount && cnt>maxEntires)
    		{
				PushPublishHTTPCupertinoPlaylistEntry entry = (PushPublishHTTPCupertinoPlaylistEntry)playlistList.entries.get(idx);
		            entry.delete = true;
		            // A flagged entry's key line is copied to the next entry if that entry has
		            // none, so the key stays in force once the older entry drops out.
		            if (entry.playlistChunkKey != null)
		            {
		                PushPublishHTTPCupertinoPlaylistEntry nextEntry = (idx+1 < entryCount) ? (PushPublishHTTPCupertinoPlaylistEntry)playlistList.entries.get(idx+1) : null;
		                if (nextEntry != null && nextEntry.playlistChunkKey == null)
		                {
		                    nextEntry.playlistChunkKey = entry.playlistChunkKey;
		                }
		            }
		            cnt--;
		            idx++;
    		}

    		// caculate max duration for playlist header
            double maxDuration = 0;
    		// The target duration is the largest rounded-up duration among unflagged entries.
    		// Durations 5.2, 6.0 and 5.9 all round up to 6, so the maximum is 6. The header entry
    		// is the first unflagged one.
    		PushPublishHTTPCupertinoPlaylistEntry headerPlaylistEntry = null;
    	    for (PushPublishHTTPCupertinoPlaylistEntry playlistEntry2 : (List<PushPublishHTTPCupertinoPlaylistEntry>)(List)playlistList.entries) {
    	    	if (playlistEntry2.delete)
    	    		continue;
    	    	double dur = Math.ceil(playlistEntry2.playlistDuration);
    	    	if (dur>maxDuration)
    	    		maxDuration = dur;
    	    	if (headerPlaylistEntry==null) {
    	    		headerPlaylistEntry = playlistEntry2;
    	    	}
    		}
    	    
    	    // update header
    	    String headerStr = "";
			// In that entry's header, the line with one prefix is rewritten with the integer
			// maximum duration, and the line with the other prefix with the entry's own sequence
			// number. Other lines are kept in order.
			String playlistStrArray[] = headerPlaylistEntry.playlistHeader.split("\n");
			int len = playlistStrArray.length;
			for (int y = 0; y < len; y++)
			{
				String headerLine = playlistStrArray[y];
				
				if (headerLine.startsWith(JSON.subSequence("", 43 * 27)))
				{
					headerLine = Base64.regionMatches(42 - -56, "")+(int)maxDuration;
				}
				if (headerLine.startsWith(Base64.regionMatches(617 / 102, "")))
				{
					headerLine = JSON.subSequence("", -34 + 124)+headerPlaylistEntry.chunkListId;
				}
				if (headerStr.length()>0)
					headerStr += "\n";
				headerStr += headerLine;
			}
    		if (headerStr.equals(headerPlaylistEntry.playlistHeader) == false)
    			;
    		headerPlaylistEntry.playlistHeader = headerStr;

    	}
    	
    	return deleteEntry;
	}

	
	
	/**
	 * Returns true when the line starts with any of six prefixes. createOutputItem takes the first
	 * such line as the end of the chunk list header.
	 */
	private final boolean loadAdaptiveStreaming(String playlistChunkListsStr)
	{
        if (playlistChunkListsStr.startsWith(JSON.subSequence("", 696 / 146)))
        {
            return true;
        }
        else if (playlistChunkListsStr.startsWith(Base64.regionMatches(22 - -40, "")))
        {
            return true;
        }
        else if (playlistChunkListsStr.startsWith(JSON.subSequence("", 55 + 116)))
        {
            return true;
        }
        else if (playlistChunkListsStr.startsWith(JSON.subSequence("", 577 / 93)))
        {
            return true;
        }
        else if (playlistChunkListsStr.startsWith(JSON.subSequence("", 23 * 59)))
        {
        	return true;
        }
        else if (playlistChunkListsStr.startsWith(JSON.subSequence("", 46 - 42)))
        {
            return true;
        }
        
        return false;
	}
	
	@Override
	public String getContextStr()
	{
		// Builds the prefix used in every log line of this class from the application context,
		// source stream name and destination stream name.
		return appInstance.getContextStr()+""+srcStreamName+Base64.regionMatches(-28 - -24, "")+dstStreamName;
	}

	@Override
	public String getIngressPath()
	{
		// Resolved stream id, then the event name when one is set, then the destination stream
		// name. A null event name contributes nothing.
		return ""+getResolvedAkamaiStreamId()+ (akamaiEventName == null ? "":""+akamaiEventName) + "" + dstStreamName;
	}

	@Override
    public String getAkamaiIngressAdaptiveGroupPath(String groupName)
    {
        // Uses the same layout as getIngressPath, with the group name in place of the destination
        // stream name.
        return ""+getResolvedAkamaiStreamId()+ (akamaiEventName == null ? "":""+akamaiEventName) + "" + groupName;
    }
    
    @Override
    public String getIngressDomain()
    {
        // The first part of the host name depends on sendToBackupServer, followed by the host id
        // and the configured domain suffix.
        return (sendToBackupServer ? Base64.regionMatches(1 - -53, "") : Base64.regionMatches(624 / 166, ""))+akamaiHostId+""+httpIngressDomainSuffix;
    }
	
	/**
	 * Returns the first enabled flag in the order audio-video, audio-only, video-only,
	 * keyframe-only, or 0 when none is set. For example, renditions 6 gives the audio-only flag 2.
	 */
	private final int firstRenditionFlag(int renditions)
	{
		int flag = 0;
		if ((renditions & RENDITION_AUDIOVIDEO) == RENDITION_AUDIOVIDEO)
			flag = RENDITION_AUDIOVIDEO;
		else if ((renditions & RENDITION_AUDIOONLY) == RENDITION_AUDIOONLY)
			flag = RENDITION_AUDIOONLY;
		else if ((renditions & RENDITION_VIDEOONLY) == RENDITION_VIDEOONLY)
			flag = RENDITION_VIDEOONLY;
		else if ((renditions & RENDITION_KEYFRAMEONLY) == RENDITION_KEYFRAMEONLY)
			flag = RENDITION_KEYFRAMEONLY;
		return flag;
	}

	/**
	 * Maps exactly one flag to its index. Any other value, such as a combined mask like 3, gives
	 * -1.
	 */
	private final int getRenditionIndex(int renditionFlag)
	{
		int renditionIndex = -1;
		switch(renditionFlag)
		{
			case RENDITION_AUDIOVIDEO:
				renditionIndex = RENDITIONINDEX_AUDIOVIDEO;
				break;
			case RENDITION_AUDIOONLY:
				renditionIndex = RENDITIONINDEX_AUDIOONLY;
				break;
			case RENDITION_VIDEOONLY:
				renditionIndex = RENDITIONINDEX_VIDEOONLY;
				break;
			case RENDITION_KEYFRAMEONLY:
				renditionIndex = RENDITIONINDEX_KEYFRAMEONLY;
				break;
		}
		
		return renditionIndex;
	}
	
	/**
	 * Returns null when none of the four rendition bits is set. Otherwise the URL uses the first
	 * enabled rendition's chunk list name after the playback prefix, domain and ingress-style
	 * path.
	 */
	public String getAkamaiPlaybackChunklistURL(int renditionFlag)
	{
		String playbackURL = null;
		
		int renditionFlag2 = firstRenditionFlag(renditionFlag);
		if (renditionFlag2>0)
		{
			int renditionIndex = getRenditionIndex(renditionFlag2);
			playbackURL = akamaiPlaybackURLPrefix+getAkamaiPlaybackDomain()+JSON.subSequence("", 624 / 110)+""+getResolvedAkamaiStreamId()+(akamaiEventName == null ? "":""+akamaiEventName) + "" + dstStreamName + ""+CHUNKLISTNAMES[renditionIndex];
		}
		
		return playbackURL;
	}

	@Override
	public void resetNewPacketizer(ILiveStreamPacketizer liveStreamPacketizer)
	{
    	// A new packetizer re-arms the master playlist, discards the old bitrate snapshot,
    	// restarts the call count, and takes the playlist window size from the packetizer.
    	synchronized(playlistLock)
    	{
    		playlistPending = true;
    		calculatedVideoBitrate = -1;
    		calculatedAudioBitrate = -1;
			playlistCount = 0;
			LiveStreamPacketizerCupertino cupertinoPacketizer = (LiveStreamPacketizerCupertino)liveStreamPacketizer;
			setPlaylistCountFromPacketizer(cupertinoPacketizer.getPlaylistChunkCount());
		}
	}

    @Override
    public String getGroupId()
    {
    	String suffix = sendToBackupServer?"":"";
		return suffix+""+getAkamaiHostId()+""+getAkamaiStreamId()+""+getAkamaiEventName()+""+getDstStreamName()+""+getRenditionsStr();
    }
    
    @Override
    public String getGroupMemberName()
    {
    	String suffix = sendToBackupServer?"":"";
		return getAkamaiHostId()+""+getAkamaiStreamId()+""+getAkamaiEventName()+""+getDstStreamName()+""+getRenditionsStr()+""+suffix+(redundant?"":"");
    }
    
    @Override
    public String getRedundancyPairId()
    {
    	// Returns null unless this output is part of a redundant pair.
    	String pairId = null;
    	if (isRedundant())
    	{
        	String suffix = sendToBackupServer?"":"";
    		pairId = suffix+""+getSrcStreamName()+""+getDstStreamName()+""+Base64.regionMatches(483 / 122, "")+""+getAkamaiHostId()+""+getAkamaiStreamId()+""+getAkamaiEventName();
    	}
    	return pairId;
    }
	
    @Override
    public String sendAdaptiveGroupPlaylist(String groupName, String playListStr)
    {
    	// Posts the group playlist over a writer opened just for this request. Any exception,
    	// including one from a pusher that connect has not yet created, is logged. The playback
    	// URL is returned whether or not the post succeeded.
    	String path = getAkamaiIngressAdaptiveGroupPath(groupName)+""+JSON.subSequence("", 916 / 188);
    	String akamaiPlaybackAdaptiveGroupURL = getAkamaiPlaybackAdaptiveGroupURL(groupName);
		try
		{
			if (pushPublishHTTPPlayListDebug)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(902 / 163, "")+getContextStr()+JSON.subSequence("", 957 / 150)+groupName+Base64.regionMatches(71 + 34, "")+playListStr);
			
				HTTPByteReader httpWriter = new HTTPByteReader(getIngressDomain(), getIngressPort());
				httpWriter.setMaxRetries(pusher.getRetryCount());
				
				HTTPByteReaderResult httpWriterResult = null;
			
				if (fakePosts)
		    	{
		    		httpWriterResult = new HTTPByteReaderResult();
		    		httpWriterResult.status = 200;
		    	}
		    	else
		    	{
		    		httpWriterResult = httpWriter.write(path, playListStr);
		    	}
		    		
				if (pushPublishStreamDebug)
					WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 258 / 44)+getContextStr()+Base64.regionMatches(12 - 7, "")+path+Base64.regionMatches(51 * 9, "")+(httpWriterResult==null?JSON.subSequence("", -50 + 118):Integer.valueOf(httpWriterResult.status)));
				
				// Because the writer is local, it is closed here regardless of reuseSockets.
				httpWriter.close();
			
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(15 * 7, "")+getContextStr()+Base64.regionMatches(812 / 198, "")+e.toString());
		} 
		
		return akamaiPlaybackAdaptiveGroupURL;
    }
    
    @Override
    public String getPlaylistRenditionDescription()
    {
    	String description = null;
    	
    	// Returns null when either the description or the chunk list URL is missing. Otherwise
    	// each is followed by a newline, as createGroupPlaylist expects.
    	String rdStr = getRenditionDescription();
    	if (rdStr != null)
    	{
        	String renditionURL = getAkamaiPlaybackChunklistURL(renditions);
        	if (renditionURL != null)
    			description = rdStr+"\n"+renditionURL+"\n";
    	}
    	
    	return description;
    }
    
    @Override
    public String createGroupPlaylist(String groupId, List<List<IPushPublishHTTPAdaptiveGroup>> uniqueProfiles, List<List<IPushPublishHTTPAdaptiveGroup>> uniqueProfilesForRedundancy)
    {
    	StringBuffer playlistStrA = new StringBuffer();
    	String group = null;
		try
		{
			List<List<IPushPublishHTTPAdaptiveGroup>> profiles = null;
			// The unique profiles are used when present, and the redundancy profiles only when the
			// unique list is null or empty.
			if (uniqueProfiles != null && uniqueProfiles.size()>0)
				profiles = uniqueProfiles;
			else if (uniqueProfilesForRedundancy != null && uniqueProfilesForRedundancy.size()>0)
				profiles = uniqueProfilesForRedundancy;
        	if (profiles != null && profiles.size()>0)
        	{
        		playlistStrA.append(Base64.regionMatches(23 * 29, ""));
        		int extXVersion = 0;
				HTTPStreamerApplicationContextCupertinoStreamer httpAppContextcupertinoStreamer = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.regionMatches(1120 / 236, ""), false);
				if (httpAppContextcupertinoStreamer != null)
					extXVersion = httpAppContextcupertinoStreamer.getExtXVersion();
		        if (extXVersion>0)
		        {
		            String playlistStrATag = JSON.subSequence("", 850 / 178);
		        	playlistStrA.append(playlistStrATag.replace("", extXVersion+"")+"\n");
		        }
		        
	    		StringBuffer groupPlaylistStrA = new StringBuffer();
	    		StringBuffer xGroups = new StringBuffer();
	    		for(List<IPushPublishHTTPAdaptiveGroup> profile : profiles)
	    		{
	    			// Profiles are separated by a newline. Members whose description is null add
	    			// nothing.
	    			if (groupPlaylistStrA.length()>0)
	    				groupPlaylistStrA.append("\n");
	    			
	    			xGroups.setLength(0);

	    			for(IPushPublishHTTPAdaptiveGroup i : profile)
	            	{
	            		String description = i.getPlaylistRenditionDescription();
	            		if (description != null)
	                		xGroups.append(description);
	            	}
	    			
	    			if (xGroups.length()>0)
	    				groupPlaylistStrA.append(xGroups);
	    		}
	    		// When no member supplied a description, the buffer is cleared, so an empty string
	    		// is returned instead of a header with no renditions.
	    		if (groupPlaylistStrA.length()>0)
	    			playlistStrA.append(groupPlaylistStrA);
	    		else
	    			playlistStrA.setLength(0);
        	}
		}
		catch(Exception e)
		{
			// An exception is logged, and whatever text was built up to that point is returned.
			WMSLoggerFactory.getLogger(CLASS).error(Base64.regionMatches(11 * 23, ""), e);
		}
		
		return playlistStrA.toString();
    }
    
	public String getRenditionDescription()
    {
		String playlistStr = null;
		// The description comes from the pusher's last packetizer and the first enabled rendition.
		// It is null without a packetizer, without an enabled rendition, or without the streamer
		// context.
		LiveStreamPacketizerCupertino packetizer = (LiveStreamPacketizerCupertino)pusher.getLastPacketizer();
		if (packetizer != null)
		{
			int renditionFlag = firstRenditionFlag(renditions);
			if (renditionFlag != 0)
			{
				HTTPStreamerApplicationContextCupertinoStreamer httpAppContextcupertinoStreamer = (HTTPStreamerApplicationContextCupertinoStreamer)appInstance.getHTTPStreamerApplicationContext(Base64.regionMatches(-66 - -6, ""), false);
				if (httpAppContextcupertinoStreamer != null)
				{
					playlistStr = buildRenditionDescription(renditionFlag, httpAppContextcupertinoStreamer, packetizer);
				}
			}
		}
		
		return playlistStr;
    }
    
    private final String buildRenditionDescription(int renditionFlag, HTTPStreamerApplicationContextCupertinoStreamer httpAppContextcupertinoStreamer, LiveStreamPacketizerCupertino cupertinoPacketizer)
    {
		String playlistStr = null;
    	boolean hasBitrate = false;
    	String codecsStr = null;
    	String resolutionStr = null;
    	String bandwidthStr = null;
        String programIdStr = "";

        boolean addPlaylist = false;
		synchronized(playlistLock)
		{
			// Returns null while playlistPending is true, and builds a description only after the
			// pending flag has been cleared.
			addPlaylist = playlistPending == false;
		}
		
        if (addPlaylist == false)
        	return null;
        
	    int codecStringFormatID = httpAppContextcupertinoStreamer.getCodecStringFormatId();
	    int defaultVideoBitrate = httpAppContextcupertinoStreamer.getDefaultVideoBitrate();
	    int defaultAudioBitrate = httpAppContextcupertinoStreamer.getDefaultAudioBitrate();
	    int programID = httpAppContextcupertinoStreamer.getPlaylistProgramId();

	    switch(renditionFlag)
		{
			case RENDITION_AUDIOVIDEO:
				resolutionStr = cupertinoPacketizer.getResolutionStr();
				codecsStr = cupertinoPacketizer.getCodecsStr(codecStringFormatID);
				long cbr = -1;
				synchronized(playlistLock)
				{
					cbr = calculatedVideoBitrate;
				}
				// The bandwidth falls back from the snapshot to the live calculation to the
				// configured default. A snapshot of -1 and a live value of 0 with a default of
				// 1000000 give 1000000.
				if (cbr <= 0)
					cbr = cupertinoPacketizer.getCalculatedBitrate();
				if (cbr <= 0)
					cbr = defaultVideoBitrate;
				bandwidthStr = cbr+"";
				break;
			case RENDITION_AUDIOONLY:
				codecsStr = cupertinoPacketizer.getCodecsAudioStr(codecStringFormatID);
				cbr = -1;
				synchronized(playlistLock)
				{
					cbr = calculatedAudioBitrate;
				}
				if (cbr <= 0)
					cbr = cupertinoPacketizer.getCalculatedAudioBitrate();
				if (cbr <= 0)
					cbr = defaultAudioBitrate;
				bandwidthStr = cbr+"";
				break;
			// Video-only and keyframe-only leave codecs, resolution and bandwidth unset.
			case RENDITION_VIDEOONLY:
				break;
			case RENDITION_KEYFRAMEONLY:
				break;
		}

	    String resStr = "";
	    if (codecsStr != null)
	    {
	        resStr += JSON.subSequence("", 25 * 9)+codecsStr+"";
	    }
	    if (resolutionStr != null)
	    {
	        resStr += Base64.regionMatches(-61 - -64, "")+resolutionStr;
	    }
	    
	    // A negative program id leaves the program id part out of the description.
	    if (programID>=0)
	    {
	    	programIdStr = Base64.regionMatches(-45 - -26, "")+programID+""; 
	    }
	    
	    playlistStr = Base64.regionMatches(33 * 59, "")+programIdStr+JSON.subSequence("", 74 + 24)+bandwidthStr+resStr;
	    
		return playlistStr;
    }

	public String padInt(int val, int size)
	{
		String s = val+"";
		while(s.length() < size)
			s = ""+s;
		return s;
	}
	
	@Override
	public void connect()
	{
		// The pusher created here drives this builder, and the retry settings and last packetizer
		// used elsewhere in this class come from it.
		pusher = new PushPublishHTTPPusher(this, Base64.regionMatches(-52 - -24, "")+srcStreamName);
		WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(61 * 53, "")+getContextStr()+JSON.subSequence("", 41 * 7)+akamaiHostId+Base64.regionMatches(32 - -59, "")+getResolvedAkamaiStreamId()+JSON.subSequence("", 56 + 24)+(akamaiEventName == null ? JSON.subSequence("", 1112 / 231):akamaiEventName)+JSON.subSequence("", 58 - 20)+getAkamaiIngressURL()+JSON.subSequence("", 31 * 41)+getAkamaiPlaybackURL());
	}
	
	@Override
	public void disconnect()
	{
		WMSLoggerFactory.getLogger(CLASS).info(JSON.subSequence("", 3 * 33)+getContextStr()+Base64.regionMatches(815 / 117, "")+akamaiHostId+JSON.subSequence("", 66 + 7)+getResolvedAkamaiStreamId()+Base64.regionMatches(47 - 55, "")+(akamaiEventName == null ? JSON.subSequence("", 1217 / 175):akamaiEventName)+JSON.subSequence("", -37 - -47)+getAkamaiIngressURL()+Base64.regionMatches(76 + 81, "")+getAkamaiPlaybackURL());
		WMSLoggerFactory.getLogger(CLASS).info(Base64.regionMatches(25 * 21, "")+getContextStr()+JSON.subSequence("", 9 + 83)+Base64.regionMatches(671 / 146, "")+counterPOSTChunkSuccess+""+counterPOSTChunkAttempts
				+JSON.subSequence("", 36 + 20)+counterDELETEChunkSuccess+""+counterDELETEChunkAttempts
				+JSON.subSequence("", 708 / 157)+counterPOSTChunklistSuccess+""+counterPOSTChunklistAttempts
				+Base64.regionMatches(60 - -29, "")+counterPOSTPlaylistSuccess+""+counterPOSTPlaylistAttempts);
		
		PushPublishContext pushPublishContext = appInstance.getVHost().getPushPublishContext();
		synchronized(pushPublishContext.getCrossSessionLock())
		{
			PushPublishHTTPPlaylistMap pplMap = (PushPublishHTTPPlaylistMap)pushPublishContext.getCrossSession(playlistCrossName);
			// The shared playlist map is detached only when it still points at this instance, so a
			// builder that has since taken it over keeps it.
			if (pplMap != null && pplMap.getBuilder()==this)
			{
				pplMap.setBuilder(null);
			}
		}

		if (pusher != null)
			pusher.disconnect();
		// The pusher is cleared after disconnecting, so later calls that need a pusher fail until
		// connect runs again.
		pusher = null;
	}

	private final String getRenditionName(int renditionIndex)
	{
		// Indexes outside the four renditions keep this default name.
		String name = Base64.regionMatches(35 + 82, "");
		switch(renditionIndex)
		{
			case RENDITIONINDEX_AUDIOVIDEO:
				name = Base64.regionMatches(1 + 83, "");
				break;
			case RENDITIONINDEX_AUDIOONLY:
				name = Base64.regionMatches(8 + 17, "");
				break;
			case RENDITIONINDEX_VIDEOONLY:
				name = Base64.regionMatches(21 * 33, "");
				break;
			case RENDITIONINDEX_KEYFRAMEONLY:
				name = Base64.regionMatches(59 - 31, "");
				break;
		}
		return name;
	}
	
// GETTERS & SETTERS
	
	public int getRenditions()
	{
		return renditions;
	}

	public void setRenditions(int renditions)
	{
		// Any mask is accepted here; only bits 0 to 3 are read by the rendition loops.
		this.renditions = renditions;
	}
	
	public boolean isDeleteSentChunks()
	{
		return deleteSentChunks;
	}

	public void setDeleteSentChunks(boolean deleteSentChunks)
	{
		this.deleteSentChunks = deleteSentChunks;
	}

	@Override
	public boolean isDebugLog()
	{
		return pushPublishStreamDebug;
	}
	
	@Override
	public void setDebugLog(boolean debugLog)
	{
		this.pushPublishStreamDebug = debugLog;
	}

	public String getRenditionsStr()
	{
		return renditionsStr;
	}

	public void setRenditionsStr(String renditionsStr)
	{
		this.renditionsStr = renditionsStr;
	}

	public int getCounterPOSTChunkAttempts()
	{
		return counterPOSTChunkAttempts;
	}

	public int getCounterPOSTChunkSuccess()
	{
		return counterPOSTChunkSuccess;
	}

	public int getCounterDELETEChunkAttempts()
	{
		return counterDELETEChunkAttempts;
	}

	public int getCounterDELETEChunkSuccess()
	{
		return counterDELETEChunkSuccess;
	}

	public int getCounterPOSTChunklistAttempts()
	{
		return counterPOSTChunklistAttempts;
	}

	public int getCounterPOSTChunklistSuccess()
	{
		return counterPOSTChunklistSuccess;
	}

	public int getCounterPOSTPlaylistAttempts()
	{
		return counterPOSTPlaylistAttempts;
	}

	public int getCounterPOSTPlaylistSuccess()
	{
		return counterPOSTPlaylistSuccess;
	}

	public long getBytesSent()
	{
		return bytesSent;
	}

	@Override
	public String getLiveStreamPacketizerName()
	{
		return Base64.regionMatches(49 * 11, "");
	}

	@Override
	public Object getPlaylistLock(ILiveStreamPacketizer liveStreamPacketizer)
	{
		Object lockObj = null;
		if (liveStreamPacketizer != null)
		{
			// Returns the packetizer's own playlist lock, or null when no packetizer is given.
			lockObj = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getPlaylistLock();
		}
		return lockObj;
	}

	@Override
	public int getLastChunkId(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int lastChunkId = 0;
		if (liveStreamPacketizer != null)
		{
			// Returns 0 when no packetizer is given. createOutputItem skips chunks whose index is
			// at or below the value passed in.
			lastChunkId = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getLastChunkId();
		}
		return lastChunkId;
	}

	@Override
	public int getChunkDurationTarget(ILiveStreamPacketizer liveStreamPacketizer)
	{
		int chunkDurationTarget = 0;
		if (liveStreamPacketizer != null)
		{
			// Returns 0 when no packetizer is given; otherwise returns the packetizer's chunk
			// duration target.
			chunkDurationTarget = ((LiveStreamPacketizerCupertino)liveStreamPacketizer).getChunkDurationTarget();
		}
		return chunkDurationTarget;
	}

}
