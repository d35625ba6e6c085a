/*
 * Turns recorded DVR manifest entries and stored media chunks into HTTP streaming output in two
 * ways: text playlists whose lines are assembled from string constants, and packetized chunk
 * objects. The playlist path runs from a request through time-scale conversion, entry lookup,
 * shifting into DvrMbrShiftedEntry items and per-entry line building, with optional key and extra
 * tags. The chunk path merges a chunk's audio and video packets, orders them, smooths audio
 * timestamps with a sample-count clock, batches audio packets into blocks and feeds everything to
 * a DvrCupertinoTSPacketizer. Both paths read a fresh adapter context from DVR properties on each
 * call, and encryption data comes from a per-store delegate.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncryptorFactory;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.ICupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Adapter subclass used by the DVR player layer; the public methods are entry points, and the
 * private helpers hold the playlist formatting and store-property lookups they share.
 */
public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	/**
	 * Class used as the logger key for every log call in this adapter.
	 */
	private static final Class<DvrPlayerAdapterCupertino> CLASSNAME = DvrPlayerAdapterCupertino.class;
	private static final Object LOGPREFIX = Base64.regionMatches(33 - 23, "");

	/**
	 * Per-instance monitor that serializes encryptor creation and initialization in
	 * convertDvrChunks.
	 */
	private Object encryptorLock = new Object();
	/**
	 * Static, so the count of logged encryptor failures is shared across all adapter instances for
	 * the life of the class.
	 */
	private static int encryptorErrorCount = 0;
	
	/**
	 * Resolves the debug flag in three layers: the base class value, then an application property
	 * and then a DVR property of the app instance. Each later layer uses the value so far as its
	 * default, so it overrides only when its property is set.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext appCtx)
	{
		// Base value used when there is no context or neither property is present.
		boolean bDebug = super.isDebug(appCtx);
		
		if (appCtx != null)
		{
			bDebug = appCtx.getProperties().getPropertyBoolean(Base64.regionMatches(45 * 39, ""), bDebug);
			if (appCtx.getAppInstance() != null)
				bDebug = appCtx.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.regionMatches(-13 - 1, ""), bDebug);
		}
				
		return bDebug;
	}

	/**
	 * Request-driven playlist entry point: checks the inputs, converts the request to the DVR time
	 * scale and fetches matching entries. It then hands them to the list-based overload. Any
	 * exception is logged and the result is null, so callers must treat null as "no playlist".
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore,boolean isMbrPlaylist, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(Base64.regionMatches(27 * 37, ""), LOGPREFIX, streamStore));
			return null;
		}

		if (isDebug(appCtx))
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(Base64.regionMatches(976 / 161, ""), LOGPREFIX, streamStore.getContextStr(), dvrPlaylistRequest));

		// A null request ends here, after the store check and debug log, so the time map is never
		// consulted.
		if (dvrPlaylistRequest == null)
			return null;

		// Entry lookup uses the converted request, but the original request is passed on for
		// building, where its live flag and playlist start are read.
		DvrPlaylistRequest dvrTimeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), dvrPlaylistRequest);

		try
		{
			// Uses the three-argument getEntries with true as the last argument; the multibitrate
			// variant below passes false.
			List<DvrManifestEntry> entries = getEntries(streamStore, dvrTimeScaleRequest, true);

			if (entries == null || entries.isEmpty())
				return null;

			return getAbsolutePlaylist(appCtx, streamStore, isMbrPlaylist, entries, dvrPlaylistRequest, playlistAlignment);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).error(String.format(JSON.subSequence("", 43 - 27), LOGPREFIX, streamStore.getContextStr()), e);
		}

		return null;
	}
	
	/**
	 * Multibitrate entry point; the same flow as getAbsolutePlaylist, except that the entry lookup
	 * depends on isMbrPlaylist.
	 */
	public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore streamStore,boolean isMbrPlaylist,
			DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		// Debug logging comes before the null check here, so the store is guarded inline.
		if (isDebug(appCtx))
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(JSON.subSequence("", 39 + 115), LOGPREFIX, streamStore == null ? null : streamStore.getContextStr(), dvrPlaylistRequest));

		if (streamStore == null)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(Base64.regionMatches(48 - -15, ""), LOGPREFIX, streamStore));
			return null;
		}

		DvrPlaylistRequest dvrTimeScaleRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), dvrPlaylistRequest);

		try
		{
			// MBR playlists use the getEntries overload that takes a leading 8; otherwise the
			// three-argument form is used with false.
			if (isMbrPlaylist)
			{
				List<DvrManifestEntry> entries = getEntries(8, streamStore, dvrTimeScaleRequest, false);

				if (entries == null || entries.isEmpty())
					return null;

				return getAbsolutePlaylist(appCtx, streamStore, isMbrPlaylist, entries, dvrPlaylistRequest, playlistAlignment);
			}
			
			List<DvrManifestEntry> entries = getEntries(streamStore, dvrTimeScaleRequest, false);

			if (entries == null || entries.isEmpty())
				return null;

			return getAbsolutePlaylist(appCtx, streamStore, isMbrPlaylist, entries, dvrPlaylistRequest, playlistAlignment);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).error(String.format(JSON.subSequence("", -65 - 62), LOGPREFIX, streamStore.getContextStr()), e);
		}
		
		return null;
	}

	/**
	 * Builds the playlist bytes from resolved entries. The steps are: decide whether the playlist
	 * is live, shift the entries, derive the sequence number and target duration, append the
	 * header lines, append one group of lines per chunk, and place the end marker. It returns null
	 * for empty input, for failed shifting or on any exception, including a ClassCastException
	 * when appCtx is not the Cupertino streamer context.
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, boolean isMbrPlaylist, List<DvrManifestEntry> entries,	DvrPlaylistRequest dvrRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		try
		{
			DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
			
			if (entries == null || entries.isEmpty())	
			{
				WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(JSON.subSequence("", -8 - -58), LOGPREFIX));
				return null;
			}

			if (dvrRequest == null)	
				return null;
			
			// Live only if the request asks for it and, when a store is given, the store is live
			// too; the context flags below can still override both.
			boolean isLivePlaylist = dvrRequest.isLiveRequest();
			
			if (store != null)
			{
				isLivePlaylist = isLivePlaylist && store.isLive();
				
				// Alignment is looked up per stream name, so each rendition in an aligned set gets
				// its own entry.
				if (playlistAlignment != null)
					playlistAlignmentEntry = playlistAlignment.get(store.getStreamName());
			}
			
			DvrPlayerAdapterContextCupertino dvrAdptCtx = getDvrAdapterContext(appCtx);
			
			// forceLivePlaylist wins over forceNonLivePlaylist when both are set, because of the
			// else-if.
			if(dvrAdptCtx.forceLivePlaylist)
				isLivePlaylist = true;
			else if(dvrAdptCtx.forceNonLivePlaylist)
				isLivePlaylist = false;
			
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appCtx, store, entries, dvrRequest, playlistAlignment);
			
			// Empty shifting yields no playlist; the extra diagnostic dump runs only when its
			// debug switch is on.
			if (CollectionUtils.isEmpty(shiftedEntries))
			{
				if(isMbrDebugOnEmptyShiftedEntries(appCtx))
					logDetailsWhenShiftingFails(store, entries, dvrRequest, playlistAlignment);
				
				return null;
			}

			int mediaSequence = 0;
			// The media sequence is the index of the first shifted entry cast to int, or 0 when
			// that entry is null; for example, a first index of 42 gives 42.
			DvrMbrShiftedEntry firstEntry = shiftedEntries.get(0);
			if(firstEntry != null)
				mediaSequence = (int)firstEntry.index;
			
			int targetDuration = computeTargetDuration(shiftedEntries);

			int version = ((HTTPStreamerApplicationContextCupertinoStreamer) appCtx).getExtXVersion();
			boolean packetizeAllStreamsAsTS = ((HTTPStreamerApplicationContextCupertinoStreamer) appCtx).isPacketizeAllStreamsAsTS();
			String playlistType =((HTTPStreamerApplicationContextCupertinoStreamer) appCtx).getDVRPlaylistType();

			StringBuffer sb = new StringBuffer();

			sb.append(JSON.subSequence("", 127 - 126));
		
			// The version line is written only for positive versions, so 0 or a negative value
			// drops it.
			if (version > 0)
				sb.append(JSON.subSequence("", 57 * 23).replace("", version + "") + "\n");

			// One of two fixed strings is appended, chosen by the context's allowCaching flag.
			sb.append(Base64.regionMatches(455 / 91, "") + (dvrAdptCtx.allowCaching ? Base64.regionMatches(150 / 44, "") : Base64.regionMatches(559 / 143, "")) + "\n");

			if(playlistType != null)
				sb.append(JSON.subSequence("", 387 / 82) + playlistType + "\n");
					
			sb.append(Base64.regionMatches(258 / 59, "") + targetDuration + "\n");
			sb.append(Base64.regionMatches(22 - -29, "") + mediaSequence + "\n");

			// The end marker is written in exactly one of two places, here or after the chunks,
			// and only for non-live playlists; putEndTagBeforeChunks picks the place.
			if (dvrAdptCtx.putEndTagBeforeChunks && !isLivePlaylist)
				sb.append(JSON.subSequence("", -38 - -18));
			
			String chunkNamePart = Base64.regionMatches(23 * 11, "");	
			// MBR playlists that do not packetize all streams as TS use another chunk name part,
			// switched once more when the codec entry at the playlist start has audio codec id 2.
			if (isMbrPlaylist && !packetizeAllStreamsAsTS)
			{
				chunkNamePart = JSON.subSequence("", 41 - 1);
				if (store != null)
				{
					IDvrManifest manifest = store.getManifest();
					if (manifest != null)
					{
						DvrManifestCodecEntry codecEntry = manifest.getCodecEntryForTime(dvrRequest.getPlaylistStart());
						// The instanceof test is always true once codecEntry is non-null, so only
						// the audio codec id decides.
						if(codecEntry != null && codecEntry instanceof DvrManifestCodecEntry && codecEntry.getAudioCodec().getCodecId() == 2)
						{
							chunkNamePart = Base64.regionMatches(-2 - -4, "");
						}
					}
				}

				sb.append(buildChunkPlaylist(chunkNamePart, appCtx, store, shiftedEntries, playlistAlignmentEntry));
			}
			else
			{
				sb.append(buildChunkPlaylist(chunkNamePart, appCtx, store, shiftedEntries, playlistAlignmentEntry));
			}

			if(!dvrAdptCtx.putEndTagBeforeChunks && !isLivePlaylist)
				sb.append(JSON.subSequence("", 53 * 13));

			if(isDebug(appCtx))
			{
				WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(JSON.subSequence("", -41 - -59), LOGPREFIX, store == null ? Base64.regionMatches(472 / 157, "") : store.getContextStr(), sb.toString()));				
			}

			// Encodes with the platform default charset.
			return sb.toString().getBytes();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).error(String.format(JSON.subSequence("", 11 * 55), LOGPREFIX, store == null ? JSON.subSequence("", 47 * 5) : store.getContextStr()), e);
		}

		return null;
	}

	/**
	 * Target duration in whole seconds from the longest shifted entry: round(maxMs / 1000 + 0.5).
	 * For example, 5400 ms gives round(5.9) = 6, and 6000 ms gives round(6.5) = 7, so an exact
	 * whole second rounds up one more. A null or empty list gives 2.
	 */
	private final int computeTargetDuration(List<DvrMbrShiftedEntry> shiftedEntries)
	{
		if(shiftedEntries != null && !shiftedEntries.isEmpty())
		{
			long maxDur = 0;
			for (DvrMbrShiftedEntry shiftedItem : shiftedEntries)
			{
				long durMs = shiftedItem.stop - shiftedItem.start;
				if(durMs > maxDur)
					maxDur = durMs;
			}
			return (int) Math.round(maxDur / 1000.0 + 0.5);
		}
		else
		{
			return 2;
		}
	}
	
	/**
	 * Appends the lines for each shifted entry in list order. Each entry may get an extra tag when
	 * it lines up with a recorded key entry, and a key tag when its encryption info differs from
	 * the last one written. Every entry gets a duration line and a URI line. Null items, or items
	 * without a manifest entry, are skipped without output.
	 */
	private final String buildChunkPlaylist ( String chunkNamePart, IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, 
											  List<DvrMbrShiftedEntry> shiftedEntries, DvrPlaylistAlignmentEntry playlistAlignmentEntry )
	{
		StringBuffer sb = new StringBuffer();
		
		if (shiftedEntries == null)
			return "";
		
		String mediaName = "";
		
		String kCKeyTagValue = "";
		
		// Both format flags default to true when there is no context; a non-null context must be
		// the Cupertino streamer context or the cast throws.
		boolean isUseFloatingPointDurations = true;
		if(appCtx != null)
			isUseFloatingPointDurations = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isFloatingPointDurations();
		
		boolean isUseRelativePlaylistItems = true;
		
		if(appCtx != null)
			isUseRelativePlaylistItems = ((HTTPStreamerApplicationContextCupertinoStreamer)appCtx).isRelativePlaylistItems();
		
		int shiftedEntryCount = shiftedEntries.size();
		
		mediaName = resolveMediaName(store);
		
		// Stays 0, so it serves both as the first shifted index and as the head position of the
		// key-entry list.
		int metaEntryIndex = 0;
		
		DvrBaseEncryptionInfoDelegate chunkEncInfoDelegate = getChunkEncryptionDelegate(store);
		
		// Read before the count check, so an empty list throws here rather than returning an empty
		// string.
		long initialStartTimeMs = shiftedEntries.get(metaEntryIndex).start;
		
		List<DvrManifestEntry> kEntries = null;
				
		try
		{
			// Recorded entries of manifest channel 999 from index 0; any failure, including a null
			// store, gives an empty list, so no extra tags are written.
			kEntries = store.getManifest().getManifestChannel(999).getRecordedEntries(metaEntryIndex);	
		}
		catch (Exception e) 
		{
			 kEntries = new ArrayList<DvrManifestEntry>();	
		}
		
		// The first recorded entry is dropped before matching begins.
		if(!kEntries.isEmpty())
				kEntries.remove(0);
		
		if(shiftedEntryCount > 0)
		{
			for (int i = metaEntryIndex; i < shiftedEntryCount; i++)
			{
				DvrMbrShiftedEntry shiftedItem = shiftedEntries.get(i);
				
				if(shiftedItem == null || shiftedItem.entry == null)
					continue;
				
				DvrManifestEntry entry = shiftedItem.entry;
			
				long dur = (shiftedItem.stop - shiftedItem.start);
				
				boolean isKeyEntryMatch = false;
				
				// a chunk starting within 250 ms of the next recorded key entry gets an extra tag
				if(!kEntries.isEmpty() )
				{		
					// The list is consumed from the head: a match removes it, so each recorded
					// entry can tag at most one chunk. Entries that are never matched block later
					// ones, because only the head is ever compared.
					long keyEntryStartTimecode = kEntries.get(metaEntryIndex).getStartTimecode();
					
					long timeDiff = Math.abs( shiftedItem.entry.getStartTimecode() - keyEntryStartTimecode );
					
					// For example, a chunk starting at 60010 against a head entry at 60000 gives a
					// difference of 10, below 250, so it matches.
					if(timeDiff < 250 )
					{
						isKeyEntryMatch = true;
						kEntries.remove(0);
					}
				}
				
				if(isKeyEntryMatch)
				{
					sb.append(Base64.regionMatches(468 / 142, ""));
				}
				
				DvrManifestChunkEntry chunkEntry = null;
				CupertinoEncInfo encInfo = null;
				
				long chunkIndex = entry.getIndex();
				
				// Encryption info is requested only for chunk entries, with the entry's index cast
				// to int; info of any other type is logged and ignored.
				if(chunkEncInfoDelegate != null && entry instanceof DvrManifestChunkEntry)
				{
					chunkEntry = ((DvrManifestChunkEntry)entry);
					
					IDvrEncryptionInfo di = chunkEncInfoDelegate.getEncryptionInfo(1,(int)chunkIndex,chunkEntry, appCtx, store);
					
					if(di != null)
					{
						if(di instanceof CupertinoEncInfo)
							encInfo = (CupertinoEncInfo)di;
						else
							WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(JSON.subSequence("", -60 - 1), LOGPREFIX, di));
					}
				}
				
				// the key tag is only written when it differs from the previous one
				if(encInfo != null && encInfo.isValid())
				{
					String kCKeyTag = buildEncryptionKeyTag(encInfo);
					
					// Tracks the last key tag written, so runs of chunks with identical key data
					// share one tag line.
					if(kCKeyTag != null && !kCKeyTag.equals(kCKeyTagValue))
					{
						sb.append(kCKeyTag);
						kCKeyTagValue = kCKeyTag;
					}
				}

				String clipDur = "";
				// A floating-point duration prints the milliseconds as seconds, for example 6006
				// ms gives "6.006"; otherwise the packetizer utility formats it.
				if(isUseFloatingPointDurations)
					clipDur = dur / 1000.0 + "";
				else
					clipDur = LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(dur) + "";
					
				sb.append(JSON.subSequence("", 1 + 12) + clipDur + "" + "\n");
				
				// The chunk URI is built from a template filled with the media name, the shifted
				// index (not the manifest index) and the chunk name part. It is then wrapped in
				// the relative or the absolute item template.
				String kClipUri = Base64.regionMatches(84 + 14, "")
						.replace("", mediaName)
						.replace(Base64.regionMatches(629 / 95, ""), "" + shiftedItem.index)
						.replace(JSON.subSequence("", 7 + 58), chunkNamePart);
					
				sb.append((isUseRelativePlaylistItems ? JSON.subSequence("", -66 - 1) : Base64.regionMatches(61 * 37, ""))
						.replace(JSON.subSequence("", -3 - -32), kClipUri)).append("\n");
			}
		}

		return sb.toString();
	}
	
	/**
	 * Builds the key tag text for one encryption info, or returns null. Methods not reported in
	 * the playlist give null. The key-header form needs a URL: its attribute string gets the hex
	 * IV, key format and key format version, each only when present. The other header form needs
	 * its header value and is written with an optional hex IV line. When a method qualifies for
	 * both forms and both inputs are present, the second form replaces the first.
	 */
	private final String buildEncryptionKeyTag(CupertinoEncInfo encInfo )
	{
		String encKeyTag = null;
		
		int encMethod = encInfo.getEncMethod();
		
		if(CupertinoEncInfo.isMethodReportedInPlaylist(encMethod))
		{
			if(CupertinoEncInfo.isMethodReportedWithKeyHeader(encMethod)) 
			{
				String urlText =	encInfo.getEncUrl();
				
				// A missing URL aborts the whole tag, skipping the second-form check as well.
				if(urlText == null)
					return encKeyTag;
				
				String repeaterAttrQuery = "";
				
				byte[] ivBytes =  encInfo.getEncIVBytes();
				
				if(ivBytes != null)
				{
					repeaterAttrQuery += Base64.regionMatches(21 * 41, "") + BufferUtils.encodeHexString(ivBytes);
				}
				
				if(encInfo.getEncKeyFormat() != null)
					repeaterAttrQuery += JSON.subSequence("", 41 * 23) + encInfo.getEncKeyFormat() + "";
				
				if(encInfo.getEncKeyFormatVersion() != null)
					repeaterAttrQuery += JSON.subSequence("", 52 - 6) + encInfo.getEncKeyFormatVersion() + "";
				
				String repeaterAttrQueryText = Base64.regionMatches(26 - 10, "").replace("", CupertinoEncInfo.encMethodToString(encInfo.getEncMethod())) + repeaterAttrQuery + "\n";
				
				String enforceQueryFormat = "";
				
				if( urlText.indexOf("") >= 0)
					enforceQueryFormat = "";
				
				repeaterAttrQueryText = repeaterAttrQueryText.replace(Base64.regionMatches(-53 - -18, ""), urlText + enforceQueryFormat + JSON.subSequence("", 1287 / 217) + "" + JSON.subSequence("", 33 * 17));
				
				encKeyTag = repeaterAttrQueryText;
			}
			
			if(CupertinoEncInfo.isMethodReportedWithPlayReadyHeader(encMethod)) 
			{
				String encPlayReadyHeader = encInfo.getEncPlayReadyHeader();
				
				if(encPlayReadyHeader != null)
				{
					String ivString = "";
					
					byte[] ivBytes =  encInfo.getEncIVBytes();
					
					if(ivBytes != null)
					{
						ivString = Base64.regionMatches(43 * 55, "") + BufferUtils.encodeHexString(ivBytes) + "\n";
					}
				
					String kekRequestQueryAttribsText = Base64.regionMatches(836 / 253, "").replace("", encPlayReadyHeader) + "\n";
					
					encKeyTag = ivString + kekRequestQueryAttribsText;
				}
			}
		}
		return encKeyTag;
	}
	
	/**
	 * Media name from the stream store, or a default when there is none; a store that is not a
	 * DvrStreamStoreBase makes the cast throw.
	 */
	private final String resolveMediaName(IDvrStreamStore store)
	{
		String mediaName = JSON.subSequence("", 15 * 25);
		if(store != null)
		{
			DvrStreamStoreBase dvrStreamStore = (DvrStreamStoreBase)store;
			mediaName = dvrStreamStore.getCupertinoMediaName();
		}	
		return mediaName;
	}
	
	/**
	 * The three PID resolvers share one shape: defaults of 256, 257 and 258 for video, audio and
	 * data, replaced by the store's values when a store exists.
	 */
	private final int resolveVideoPid(IDvrStreamStore store)
	{
		int videoPid = 256;
		if(store != null)
		{
			DvrStreamStoreBase dvrStreamStore = (DvrStreamStoreBase)store;
			videoPid = dvrStreamStore.getVideoPID();
		}	
		return videoPid;	
	}
	
	private final int resolveAudioPid(IDvrStreamStore store)
	{
		int audioPid = 257;
		if(store != null)
		{
			DvrStreamStoreBase dvrStreamStore = (DvrStreamStoreBase)store;
			audioPid = dvrStreamStore.getAudioPID();
		}	
		return audioPid;	
	}
	
	private final int resolveDataPid(IDvrStreamStore store)
	{
		int dataPid = 258;
		
		if(store != null)
		{
			DvrStreamStoreBase dvrStreamStore = (DvrStreamStoreBase)store;
			dataPid = dvrStreamStore.getDataPID();
		}
		
		return dataPid;
	}

	/**
	 * Converts one DVR chunk set into a LiveStreamPacketizerCupertinoChunk. It picks timing from
	 * the video entry, or from the audio entry when there is no video. It then configures the
	 * packetizer and optional encryptor, merges and sorts the packets, retimes audio on a 90 kHz
	 * clock, and batches audio before handing all holders to the packetizer. It returns null when
	 * there is no store, no audio or video pair, or on any exception. keyEntry and keyChunk are
	 * not read.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, int streamId, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry,
			DvrChunk audioChunk, DvrManifestEntry keyEntry, DvrChunk keyChunk, long deltaMillis)
	{
		try
		{
			if (store == null)
			{
				WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(JSON.subSequence("", 235 / 36), LOGPREFIX));
				return null;
			}

			boolean isDebug = isDebug(appCtx);

			if (isDebug)
				WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(Base64.regionMatches(57 * 59, ""), LOGPREFIX, store.getContextStr(), streamId, videoEntry, audioEntry, deltaMillis));

			// A stream counts as present only when both its manifest entry and its chunk are
			// non-null.
			boolean hasVideo = (videoEntry != null && videoChunk != null);
			boolean hasAudio = (audioEntry != null && audioChunk != null);
			if (!hasVideo && !hasAudio)
			{
				WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(Base64.regionMatches(25 - 22, ""), LOGPREFIX, store.getContextStr(), audioEntry, videoEntry));
				return null;
			}

			DvrPlayerAdapterContextCupertino dvrAdptCtx = getDvrAdapterContext(appCtx);

			// Number of audio packets grouped into one holder; defaults to 3.
			int packetBatchSize = store.getProperties().getPropertyInt(Base64.regionMatches(80 + 14, ""), 3);

			long startTimecode = 0;
			long stopTimecode = 0;
			int entryIndex = 0;

			if (hasVideo)
			{
				if (videoEntry != null)
				{
					startTimecode = videoEntry.getStartTimecode();
					stopTimecode = videoEntry.getStopTimecode();
					entryIndex = videoEntry.getIndex();
				}
			}
			else
			{
				if (audioEntry != null)
				{
					startTimecode = audioEntry.getStartTimecode();
					stopTimecode = audioEntry.getStopTimecode();
					entryIndex = audioEntry.getIndex();
				}
			}

			// Only the start is shifted by deltaMillis, so the duration becomes stop minus the
			// shifted start: for example, start 10000, stop 16000 and delta 500 give 5500.
			startTimecode = startTimecode + deltaMillis;

			MediaCodecInfoAudio mediaInfoAudio = null;
			MediaCodecInfoVideo mediaInfoVideo = null;
			int audioCodecId = -1;
			int videoCodecId = -1;
			int audioSamplesPerFrame = -1;
			int audioSampleFrequency = -1;

			if (hasAudio)
			{
				// Codec ids default to 10 for audio and 7 for video when a chunk carries no media
				// info; sample rate and frame size stay -1 until found.
				audioCodecId = 10;
				mediaInfoAudio = audioChunk.getMediaInfoAudio();
				if (mediaInfoAudio != null)
				{
					audioCodecId = mediaInfoAudio.getCodecId();
					audioSampleFrequency = mediaInfoAudio.getAudioSampleFrequency();
					audioSamplesPerFrame = mediaInfoAudio.getAudioSamplesPerFrame();
				}
			}

			if (hasVideo)
			{
				videoCodecId = 7;
				mediaInfoVideo = videoChunk.getMediaInfoVideo();
				if (mediaInfoVideo != null)
					videoCodecId = mediaInfoVideo.getCodecId();
			}

			long baseTimecode90 = startTimecode * 90L;
			
			DvrCupertinoTSPacketizer packetizer = new DvrCupertinoTSPacketizer();
			
			packetizer.setVideoPID(resolveVideoPid(store));
			packetizer.setAudioPID(resolveAudioPid(store));
			packetizer.setDataPID(resolveDataPid(store));

			packetizer.setCupertinoAlwaysSendZeroPacketLen(appCtx.getAppInstance().getLiveStreamPacketizerProperties().getPropertyBoolean(JSON.subSequence("", 43 * 9),packetizer.getCupertinoAlwaysSendZeroPacketLen()));

			CupertinoEncInfo encInfo = null;
			DvrBaseEncryptionInfoDelegate chunkEncInfoDelegate = getChunkEncryptionDelegate(store);
			
			if(chunkEncInfoDelegate != null)
			{
				IDvrEncryptionInfo dvrEncInfo = null;
				
				// Encryption info comes from the video entry when video is present, otherwise from
				// the audio entry, and only for chunk entries.
				if(hasVideo && videoEntry instanceof DvrManifestChunkEntry)
				{
					dvrEncInfo = chunkEncInfoDelegate.getEncryptionInfo(1,entryIndex, videoEntry, appCtx, store);
				}
				else if(hasAudio && audioEntry instanceof DvrManifestChunkEntry)
				{
					dvrEncInfo = chunkEncInfoDelegate.getEncryptionInfo(1,entryIndex, audioEntry, appCtx, store);
				}
				
				
				if(dvrEncInfo != null)
				{	
					if(!(dvrEncInfo instanceof CupertinoEncInfo))
					{	
						WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(JSON.subSequence("", 39 * 53), LOGPREFIX, dvrEncInfo));
						dvrEncInfo = null;
					}
				}

				if(dvrEncInfo != null && dvrEncInfo instanceof CupertinoEncInfo)
				{
					encInfo = (CupertinoEncInfo)dvrEncInfo;
					
					if(encInfo.isValid())
					{
						// Encryptor creation runs under the instance lock. A failure is logged
						// only while the shared count is below 8, and the chunk is then built
						// without an encryptor set.
						synchronized (encryptorLock)
						{
							encInfo.setEncMethodIfNotSet();
							
							try
							{
								ICupertinoEncryptor packetEncryptor = CupertinoEncryptorFactory.createEncryptor(encInfo);
								packetEncryptor.init(encInfo,entryIndex);
								packetizer.setEncryptor(packetEncryptor); 
							}
							catch (Exception e) 
							{
								// only the first few encryptor failures are logged
								if(encryptorErrorCount < 8)
								{
									WMSLoggerFactory.getLogger(CLASSNAME).error(String.format(JSON.subSequence("", 904 / 244), LOGPREFIX,
											store.getContextStr(),
											entryIndex,
											encInfo,
											e.getMessage(),
											videoEntry,
											audioEntry), e);
									
									encryptorErrorCount ++;
								}
							}
						}
					}
					else
					{
						encInfo = null;
					}
				}
			}
				
			// The chunk is numbered with the entry index and marked not cacheable.
			LiveStreamPacketizerCupertinoChunk chunk = new LiveStreamPacketizerCupertinoChunk(entryIndex);

			chunk.setStartTimecode(startTimecode);
			chunk.setCacheable(false);
			chunk.setStreamMode(streamId);
			chunk.setDuration(stopTimecode - startTimecode);

			if (encInfo != null)
			{
				chunk.setEncUrl(encInfo.getEncUrl());
				chunk.setEncRepeaterBytes(encInfo.getEncRepeaterBytes());
				chunk.setEncMethod(encInfo.getEncMethod());
				chunk.setEncIVBytes(encInfo.getEncIVBytes());
				chunk.setEncKeyFormat(encInfo.getEncKeyFormat());
				chunk.setEncKeyFormatVersion(encInfo.getEncKeyFormatVersion());
				chunk.setEncPlayReadyHeader(encInfo.getEncPlayReadyHeader());
			}

			if (hasAudio)
				chunk.setCodecInfoAudio(mediaInfoAudio);

			if (hasVideo)
				chunk.setCodecInfoVideo(mediaInfoVideo);

			// The packetizer is initialized with the shifted start timecode before any holder is
			// added.
			packetizer.init(chunk, dvrAdptCtx, streamId, videoCodecId, mediaInfoVideo, audioCodecId, mediaInfoAudio, startTimecode);
			DvrChunkToAMFPacketParser uuidParser = new DvrChunkToAMFPacketParser();

			List<AMFPacket> videoPackets = null;
			if (hasVideo)
				videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, deltaMillis);

			long uuidCompensateMillis90 = 0;
			
			List<AMFPacket> audioPackets = null;
			if (hasAudio)
			{
				audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, deltaMillis);
	
				UUIDDvrHeaderData uuidVar = uuidParser.extractHeaderInfo(audioChunk);
				
				if(uuidVar != null)
				{
					// Offset in 90 kHz ticks between the stored 90 kHz start and the millisecond
					// start times 90. For example, packetStart 1000 with packetStart90 90045 gives
					// 45, while anything beyond ±180 ticks (2 ms) is reset to 0.
					uuidCompensateMillis90 = uuidVar.packetStart90 - uuidVar.packetStart * 90L;
					if(Math.abs(uuidCompensateMillis90) > 180)  //assume max uuid comp of +/-2ms
					{
						uuidCompensateMillis90 = 0;
					}
				}
			}
				
			// Missing sample rate or frame size is read from the first audio packet; without both,
			// audio skips the retiming and batching branch below.
			if (hasAudio && audioPackets != null && (audioSampleFrequency == -1 || audioSamplesPerFrame == -1))
			{
				MediaCodecInfoAudio infoAudio = extractAudioInfoFromPacket(audioCodecId, audioPackets.get(0));
				if (infoAudio != null)
				{
					audioSampleFrequency = infoAudio.getAudioSampleFrequency();
					audioSamplesPerFrame = infoAudio.getAudioSamplesPerFrame();
				}
			}
			
			List<AMFPacket> packets = new ArrayList<AMFPacket>();

			if (audioPackets != null && !audioPackets.isEmpty())
			{
				// For codec 2 the first audio packet is removed before merging, after the info
				// above has been read from it.
				if (audioCodecId == 2)
				{
					AMFPacket packet = audioPackets.remove(0);
				}
				packets.addAll(audioPackets);
			}

			if (videoPackets != null && !videoPackets.isEmpty())
			{
				packets.addAll(videoPackets);
			}

			// Audio and video share one list and are sorted with PacketTimeComparator before
			// packetizing.
			Collections.sort(packets, new PacketTimeComparator());
			
			
			CupertinoPacketHolder audioHolder = null;
			
			int audioBlockCount = 0;
			
			int lastRecordedAudioSampleFreq = -1;
			long lastRecordedAudioSampleCount = 0;
			
			for (AMFPacket packet : packets)
			{
				int packetType = packet.getType();
				CupertinoPacketHolder packetHolder = packetToHolder(packet);
				// Writes the holder's timecode back onto the packet.
				packet.setAbsTimecode(packetHolder.getTimecode());
				
				
				if (packetType == 8 && audioSampleFrequency > 0 && audioSamplesPerFrame > 0)
				{
					long absoluteTimecode = packetHolder.getTimecode();
					long absoluteTimecode90 = absoluteTimecode * 90L + uuidCompensateMillis90;
					
					if(audioCodecId == 2//mp3
						|| audioCodecId == 10) //aac
					{
						// The first audio packet, or a change in sample rate, seeds the sample
						// count from its 90 kHz time: 1000 ms at 44100 Hz gives 90000 ticks and
						// 44100 samples.
						if(lastRecordedAudioSampleFreq == -1 || lastRecordedAudioSampleFreq != audioSampleFrequency)
						{
							lastRecordedAudioSampleFreq = audioSampleFrequency;
							lastRecordedAudioSampleCount = Math.round( (( absoluteTimecode90 ) * lastRecordedAudioSampleFreq / 90000.0d ) ); //approx only
						}
						else
						{
							// follow the sample-count clock while it stays within 1 ms of the packet timecode
							
							long projectedSampleCount = lastRecordedAudioSampleCount + audioSamplesPerFrame;
							
							// With 1024 samples per frame, the next projection is 45124 samples,
							// which is 1023 ms. If the packet says 1023, the difference is 0, so
							// the time becomes round(45124 * 90000 / 44100) = 92090 ticks. If the
							// packet says 1030, the count is reseeded to 45423 and the packet
							// keeps 92700.
							long projectedTimecode = Math.round( projectedSampleCount * 1000.0d / lastRecordedAudioSampleFreq );
							long  timecodeDiff =  projectedTimecode - absoluteTimecode;
							
							if( ( (int)Math.abs(timecodeDiff)  <= 1)  )
							{
								absoluteTimecode90 = Math.round( (double)(projectedSampleCount * 90000L) / lastRecordedAudioSampleFreq );
								lastRecordedAudioSampleCount = projectedSampleCount;
							}
							else
							{
								lastRecordedAudioSampleCount = Math.round( ( absoluteTimecode90 ) * lastRecordedAudioSampleFreq / 90000.0d ); 
								absoluteTimecode90 = absoluteTimecode * 90L + uuidCompensateMillis90;
							}
						}
					}
					
					packetHolder.setTimecode90(absoluteTimecode90);
					
					// A new audio block takes its codec info and both timecodes from its first
					// packet.
					if(audioHolder == null)
					{
						audioHolder = new CupertinoPacketHolder();
						audioHolder.setType(8);	
						audioHolder.setCodecInfo(mediaInfoAudio);
						audioHolder.setTimecode(absoluteTimecode);
						audioHolder.setTimecode90(absoluteTimecode90);
					}
					audioHolder.addHolder(packetHolder);
					
					// A full block goes to the packetizer and a new one starts; packets of other
					// types, including non-audio data and audio without rate info, are not added.
					if (audioHolder.getHolders().size() == packetBatchSize)
					{
						packetizer.addToChunk(audioHolder, streamId);
						audioBlockCount++;
						audioHolder = null;
					}
				
				}
				else if (packetType == 9)
				{
					packetHolder.setCodecInfo(mediaInfoVideo);
					packetizer.addToChunk(packetHolder, streamId);
				}
			}
			
			// Any partial final block is flushed, so 7 audio packets with a batch size of 3 give 3
			// blocks.
			if (audioHolder != null)
			{
				packetizer.addToChunk(audioHolder, streamId);
				audioBlockCount++;
			}
			
			chunk.setAudioCount(audioBlockCount);	
			
			// Final packetizer call once every holder is queued; the chunk counts are read after
			// it.
			packetizer.queueHolder(null, true);
			
			if (isDebug)
				WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(Base64.regionMatches(41 * 11, ""), LOGPREFIX, store == null ? JSON.subSequence("", 87 + 66) : store.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));
			
			return chunk;

		}
		catch (Exception e)
		{

			WMSLoggerFactory.getLogger(CLASSNAME).error(String.format(Base64.regionMatches(-64 - 59, ""), LOGPREFIX, store == null ? Base64.regionMatches(581 / 138, "") : store.getContextStr()), e);
			return null;
		}
	}

	/**
	 * Builds audio codec info from one packet, or returns null. For codec 10, a packet of at least
	 * 4 bytes is decoded as codec config from offset 2, and the bytes after the first 2 are stored
	 * as the config. For codec 2, a packet of at least 5 bytes gets its 4-byte frame header read
	 * from offset 1. Other codecs, short packets and undecodable data give null.
	 */
	public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket audioPacket)
	{
		MediaCodecInfoAudio audioInfo = null;

		// AAC
		if (audioCodecId == 10)
		{
			AACFrame aacFrame = null;
			if (audioPacket.getSize() >= 4)
			{
				aacFrame = AACUtils.decodeAACCodecConfig(audioPacket.getData(), 2);
			}

			if (aacFrame != null)
			{
				// strip out the header for storage
				byte[] bytes = new byte[audioPacket.getSize() - 2];
				System.arraycopy(audioPacket.getData(), 2, bytes, 0, bytes.length);

				audioInfo = new MediaCodecInfoAudio();
				audioInfo.setCodecId(10);
				audioInfo.setAudioObjectType(aacFrame.getProfileObjectType());
				audioInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
				audioInfo.setAudioChannels(aacFrame.getChannels());
				audioInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
				audioInfo.setCodecConfig(bytes);
			}
		}
		else if (audioCodecId == 2)//mp3
		{
			if (audioPacket.getSize() >= 5)
			{
				byte[] headerBytes = new byte[4];
				MP3HeaderData header = new MP3HeaderData();
				System.arraycopy(audioPacket.getData(), 1, headerBytes, 0, 4);
				int headerInt = MP3BufferedDecoder.syncHeader((byte)0, headerBytes, header);
				if (headerInt != 0)
				{
					MP3BufferedDecoder.decodeHeader(headerInt, 0, header);
					
					// Channel mode 3 means one channel; all other modes, and unexpected values,
					// keep 2.
					int channels = 2;
					switch(header.h_mode)
					{
						case 0:
							channels = 2;
							break;
						case 1:
							channels = 2;
							break;
						case 2:
							channels = 2;
							break;
						case 3:
							channels = 1;
							break;
					}
					
					audioInfo = new MediaCodecInfoAudio();
					audioInfo.setCodecId(2);
					audioInfo.setAudioObjectType(MP3Utils.layerToObjectType(header.h_layer));
					audioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(header));
					audioInfo.setAudioChannels(channels);
					audioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(header));
				}
			}
		}

		return audioInfo;
	}

	/**
	 * Wraps a packet for the packetizer using its absolute timecode in milliseconds and that value
	 * times 90 as 90 kHz ticks. The codec id is read as audio for type 8 and as video for type 9,
	 * and 0 otherwise. Only video sets the key-frame flag.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
		long timecode = packet.getAbsTimecode();

		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);

		int packetType = packet.getType();
		int codecId = 0;
		if (packetType == 8)
			codecId = FLVUtils.getAudioCodec(packet);
		else if (packetType == 9)
			codecId = FLVUtils.getVideoCodec(packet);

		CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, packetType, codecId, isCodecConfig, timecode, timecode * 90L);
		if (packetType == 9)
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));

		return holder;
	}

	/**
	 * Builds a new context on every call from the current DVR properties, so property changes
	 * apply to the next playlist or chunk.
	 */
	public DvrPlayerAdapterContextCupertino getDvrAdapterContext(IHTTPStreamerApplicationContext appCtx)
	{
		WMSProperties dvrProps = getDvrProperties(appCtx);
		return new DvrPlayerAdapterContextCupertino(dvrProps, appCtx);
	}

}
