/*
 * Turns recorded DVR stream data into what an HTTP player of this format fetches: ABST bootstrap
 * boxes, F4M manifest text for one stream or a set of bitrates, and media chunks built from stored
 * audio, video and metadata. Playlist methods read manifest entries from an IDvrStreamStore, shift
 * or filter them, and hand them to buildAbst or to string builders that take frame sizes from
 * codec entries or, failing that, from parsed metadata. convertDvrChunks passes each AMF packet
 * through createPacketHolder, convertAndAddHolder, encryptAndAddHolder and addHolderToChunk in
 * that order. Settings come from a context object built afresh from the DVR properties on each
 * call, and the only state this class keeps between calls is the bootstrap version counter and the
 * encryptor field.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * getEntries, the shifted-entry conversion, the DVR properties and the base debug setting are
 * inherited from DvrPlayerAdapterBase; each instance holds its own bootstrap version counter, so
 * ABST versions count per adapter object.
 */
public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private final static Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;

	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";	
	
	/**
	 * When set, each holder is passed to its encryptChunk before being added to a chunk; while
	 * null, holders are added as they are.
	 */
	private SanJoseEncryptor encryptor = null;
	/**
	 * Written as the ABST bootstrap info version; buildAbst writes it and then increments it, so
	 * successive boxes from this adapter carry 0, 1, 2 and so on.
	 */
	private int packetSequence = 0;

	/**
	 * Starts from the base class setting, then lets a boolean in the HTTP context properties
	 * override it and, when an application instance exists, a boolean in its DVR properties
	 * override that. Each lookup takes the value so far as its default, so a missing property
	 * changes nothing.
	 */
	@Override
	protected boolean isDebug(IHTTPStreamerApplicationContext httpContext)
	{
		boolean __isDebug = super.isDebug(httpContext);
		
		if (httpContext != null)
		{
			__isDebug = httpContext.getProperties().getPropertyBoolean(Base64.regionMatches(2 - -4,  ""), __isDebug);

			// Allow per-DVR override
			if (httpContext.getAppInstance() != null)
				__isDebug = httpContext.getAppInstance().getDvrProperties().getPropertyBoolean(Base64.regionMatches(-30 - -39,  ""), __isDebug);
		}
		
		return __isDebug;
	}	
	
	/**
	 * Renders the holder into a tag block with holderToRTMPBlock and wraps it in a SanJoseTSHolder
	 * with the same type, codec, timecode and data length. Audio (8) and video (9) holders flagged
	 * as codec config are dropped, so config packets carried inside the recorded data are not
	 * repeated after the config that convertDvrChunks places at the front; those generated holders
	 * are built with the flag false and pass. Other types always pass, and a null block drops the
	 * holder.
	 */
	private final void convertAndAddHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder holder)
	{
		if (holder.getType() == 8)
		{
			if (!holder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null)
				{
					SanJoseTSHolder tempHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					tempHolder.setDataLen(holder.getDataLen());
					encryptAndAddHolder(chunk, tempHolder);
				}
			}
		}
		else if (holder.getType() == 9)
		{
			if (!holder.isCodecConfig())
			{
				byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
				if (block != null)
				{
					SanJoseTSHolder tempHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
					tempHolder.setDataLen(holder.getDataLen());

					// Only video holders carry the key-frame flag, which addHolderToChunk uses for
					// the key-frame count.
					if (holder.getType() == 9)
						tempHolder.setKey(holder.isKey());

					encryptAndAddHolder(chunk, tempHolder);
				}
			}
		}
		else
		{
			byte[] block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block != null)
			{
				SanJoseTSHolder tempHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
				tempHolder.setDataLen(holder.getDataLen());
				encryptAndAddHolder(chunk, tempHolder);
			}
		}
	}
	
	/**
	 * Null holders are ignored. When encryption returns bytes, the holder is repointed at the new
	 * array from offset 0 for its full length; when it returns null the original bytes are added
	 * unencrypted. The data length is left as it was, so the chunk's data size keeps counting the
	 * unencrypted payload.
	 */
	private final void encryptAndAddHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (holder != null)
		{
			// If we have an encryption method, encrypt, otherwise just add it.
			if (encryptor != null)
			{
				byte[] holderBlock = holder.getBlock();
				int holderOffset = holder.getOffset();
				int holderLen = holder.getLen();

				boolean fastEnc = true;

				byte[] encData = encryptor.encryptChunk(holderBlock, holderOffset, holderLen, fastEnc);
				if (encData != null)
				{
					holder.setBlock(encData);
					holder.setOffset(0);
					holder.setLen(encData.length);
				}
			}

			addHolderToChunk(chunk, holder);
		}
	}
	
	/**
	 * Updates the chunk counters from the holder type: video (9) raises the video count and, for
	 * key frames, the key count; audio (8) raises the audio count; other types, such as the type
	 * 18 header, raise neither. The holder's byte slice is then appended and its data length added
	 * to the data size. A null chunk makes this a no-op.
	 */
	private final void addHolderToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder holder)
	{
		if (chunk != null)
		{
			byte[] data = holder.getBlock();

			switch (holder.getType())
			{
			case 9:
				chunk.incVideoCount();
				if (holder.isKey())
					chunk.incVideoKeyCount();
				break;
			case 8:
				chunk.incAudioCount();
				break;
			}

			// Add the remainder
			chunk.addBlock(data, holder.getOffset(), holder.getLen());
			chunk.incDataSize(holder.getDataLen());
		}
	}

	/**
	 * Pairs ABST bytes with start and end file positions, both -1 until set.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long startPos = -1;
		long endPos = -1;
	}	

	// -------------------------------------------------------------------------
	// Multibitrate DVR Methods
	// -------------------------------------------------------------------------

	// Builds an ABST given a DVR manifest, store and start time
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignmentCache)
	{
		// Converts the request into the manifest's DVR time scale, fetches entries with false as
		// getEntries' last argument, unlike getPlaylistAbst, and passes the alignment cache on to
		// buildAbst. A null store, a null manifest or no entries give null, as does any exception,
		// which is logged with the store's context.
		try
		{
			if (store == null)
				return null;

			if (alignmentCache != null)
				alignmentCache.get(store.getStreamName());

			IDvrManifest manifest = store.getManifest();
			if (manifest != null)
			{
				List<DvrManifestEntry> dvrEntries = getEntries(store, DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest), false);
				if (dvrEntries == null || dvrEntries.isEmpty())
					return null;

				return buildAbst(httpContext, store, dvrEntries, store.getStreamName(), playlistRequest, alignmentCache);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(1248 / 213,  ""), JSON.subSequence("",  4 - 54), store.getContextStr()), e);
		}

		return null;
	}
	
	/**
	 * Single-bitrate counterpart of getMultiBitratePlaylistAbst: the same time-scale conversion,
	 * but getEntries is called with true and buildAbst gets no alignment cache. Returns null on a
	 * null store or manifest, on no entries, or after logging an exception.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		try
		{
			if (store == null)
				return null;			
						
			IDvrManifest manifest = store.getManifest();
			if (manifest == null)
				return null;
			
			List<DvrManifestEntry> dvrEntries = getEntries(store, DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest), true);
			if (dvrEntries == null || dvrEntries.isEmpty())
				return null;

			return buildAbst(httpContext, store, dvrEntries, store.getStreamName(), playlistRequest, null);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.subSequence("", 39 - 26),  JSON.subSequence("",  29 * 5), store.getContextStr()), e);
		}

		return null;
	}

	// Generates an ABST byte[] from a store, a track name and a list of dvr manifest entries
	private final byte[] buildAbst(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, List<DvrManifestEntry> entries, String streamName, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignmentCache)
	{
		boolean isDebug = isDebug(httpContext);

		// ensure we have a DVR manifest
		if (CollectionUtils.isEmpty(entries) == false && store != null)
		{
			// The context's chunkCount is written as the ABST time scale, and timeScaleRatio
			// converts entry times, treated as milliseconds, into that scale: a chunkCount of 1000
			// gives 1.0 and leaves times unchanged, while 10000 gives 10.0, so a start of 2500
			// becomes 25000.
			DvrPlayerAdapterContextSanJose dc = getContextSanJose(httpContext);
			double timeScaleRatio = 1.0 * dc.chunkCount / 1000.0;

			// Entries are shifted and filtered against the request and, for multi-bitrate, the
			// alignment cache; an empty result ends the build with null, after logging the details
			// when debugging of empty shifted entries is turned on.
			List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(httpContext, store, entries, playlistRequest, alignmentCache);
			
			if (CollectionUtils.isEmpty(shiftedEntries))
			{
				if (isMbrDebugOnEmptyShiftedEntries(httpContext))
				{
					logDetailsWhenShiftingFails(store, entries, playlistRequest, alignmentCache);
				}

				return null;
			}

			// How many fragments will be needed?
			int fragmentCount = shiftedEntries.size();		

			// Setup the bit offset
			boolean isLive = playlistRequest.isLiveRequest();
			// A request counts as live only when the store is live too; the result sets the live
			// bit in the flags byte below.
			if (store != null)
				isLive = isLive && store.isLive();

			int bookmark = 0;
			long fileStartPos = -1;
			long fileEndPos = -1;

			SanJoseRandomAccessBuffer buffer = null;

			try
			{
				// The box describes a single segment that holds every fragment, so the segment run
				// table has one entry.
				int versionNumber = 1;
				int segmentEntryCount = 1;
						
				String trackId = streamName;
				
				String qualityModifiers = JSON.subSequence("",  728 / 111);
				
				String movieIdentfier = "";
				String timeScale = "";
				String movieData = "";
				String movieExtraData = "";

				// Debug entries
				DvrMbrShiftedEntry first = shiftedEntries.get(0);
				// first and last are used for debug logging, and last.start also sets the current
				// media time.
				DvrMbrShiftedEntry last = shiftedEntries.get(fragmentCount - 1);
				if (isDebug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", -14 - -1), store.getContextStr(), first));
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(1513 / 239, ""), store.getContextStr(), last));
				}

				/**
				 * BEGIN CALCULATE ABST SIZE
				 */

				int abstSize = 0;
				abstSize += 8;							// size, type
				abstSize += 4; 							// version, flags
				abstSize += 4;							// bootstrapInfoVersion: DWORD
				abstSize += 1;   						// profile, live, update: BYTE
				abstSize += 4;							// timeScale: DWORD
				abstSize += 8;							// currentMediaTime: QWORD
				abstSize += 8;							// smpteTimeCodeOffset: QWORD
				abstSize += SanJoseUtilities.getABSTStringLength(trackId);
				abstSize += 1;
				abstSize += 1;
				abstSize += 1;
				abstSize += SanJoseUtilities.getABSTStringLength(qualityModifiers) + SanJoseUtilities.getABSTStringLength(movieIdentfier) + SanJoseUtilities.getABSTStringLength(timeScale);
				abstSize += 1;							// segment run table count: BYTE
				abstSize += 8;							// size, type
				abstSize += 4;							// version, flags
				abstSize += 1;							// quality entry count: BYTE
				abstSize += SanJoseUtilities.getABSTStringLength(movieData);
				abstSize += 4;							// segmentEntryCount: DWORD
				abstSize += (segmentEntryCount << 3);	// segNum, fragCount: DWORD's
				abstSize += 1;							// fragment run table count: BYTE
				abstSize += 8; 							// size, type
				abstSize += 4; 							// version, flags
				abstSize += 4;							// timeScale: DWORD
				abstSize += 1;							// quality entry count: BYTE
				abstSize += SanJoseUtilities.getABSTStringLength(movieExtraData);
				abstSize += 4;							// fragCount: DWORD
				// Each fragment run entry is a 4-byte number, an 8-byte start and a 4-byte
				// duration, 16 bytes, so the shift by 4 multiplies by 16; 30 entries add 480
				// bytes. Sizing by the shifted entry count covers the most rows
				// buildFragmentEntries can return, as it emits at most one per entry.
				abstSize += (fragmentCount << 4);		// each fragment entry is a DWORD + QWORD + DWORD					 

				/**
				 * END CALCULATE ABST SIZE
				 */

				// create write buffer
				buffer = new SanJoseRandomAccessBuffer(abstSize);

				// Temporary byte arrays to hold our numeric data
				byte[] tempByte4 = new byte[4];
				byte[] tempByte8 = new byte[8];
				
				// start of the atom
				long atom0 = buffer.getFilePointer();
				// Size placeholder, patched by writeAtomSize(atom0) once everything is written;
				// the segment and fragment run tables use the same placeholder-then-patch steps
				// with segOffset and fragOffset.
				buffer.write(tempByte4); // temp atom size				
				buffer.write(Base64.regionMatches(261 / 41,  "").getBytes()); // atom name

				// write version
				BufferUtils.longToByteArray(versionNumber, tempByte4, 0, 1);
				buffer.write(tempByte4, 0, 1); // version

				// BEGIN FLAGS
				
				// flags
				BufferUtils.longToByteArray(0, tempByte4, 0, 3);
				buffer.write(tempByte4, 0, 3); // flags
				// END FLAGS

				// bootstrapinfoversion: incrementing sequence number
				BufferUtils.intToByteArray(packetSequence++, tempByte4, 0, 4);
				buffer.write(tempByte4); // bootstrapInfoVersion

				// profile, live, update, spare
				boolean SWF_Verification = true;
				int profile = 0; // 0 - HttpStreaming
				
				// Packs the profile into the top two bits, the live bit as 32 and the verification
				// bit as 1: with profile 0, a live stream gives 0 + 32 + 1 = 33 and a recorded one
				// gives 1.
				int flags = (profile << 6) + (isLive ? 32 : 0) + (SWF_Verification ? 1 : 0);
				
				if (isDebug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(-40 - 43,  ""), store.getContextStr(), profile, isLive, SWF_Verification, flags));
				
				BufferUtils.intToByteArray(flags, tempByte4, 0, 1); // profile | live | update | spare
				buffer.write(tempByte4, 0, 1); // profile, live, update, spare

				// time scale				
				BufferUtils.longToByteArray(dc.chunkCount, tempByte4, 0, 4);
				// The fragment run table writes the same chunkCount as its time scale, so both
				// tables agree on units.
				buffer.write(tempByte4, 0, 4);				
				
				// current media time
				long cmt = Math.round(timeScaleRatio * (last.start));
				// Current media time is the start of the last shifted entry, scaled: with a ratio
				// of 1.0 and a last start of 120000, 120000 is written.
				BufferUtils.longToByteArray(cmt, tempByte8, 0, 8);
				buffer.write(tempByte8); // current media time

				if (isDebug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("",  605 / 113), store.getContextStr(), cmt));

				// SMPTE timecode offset: 0
				BufferUtils.longToByteArray(0, tempByte8, 0, 8);
				buffer.write(tempByte8); // smpteTimeCodeOffset				

				// Movie ID, server, quality, drm and meta
				buffer.write(trackId.getBytes());
				buffer.write(0); // number of servers: we will not be specifying any
				buffer.write(1); // number of bitrates

				{
					// support bitrate
					buffer.write(0); // quality segment modifiers
					buffer.write(1);
					buffer.write(qualityModifiers.getBytes());
					buffer.write(0);
				}

				buffer.write(movieIdentfier.getBytes());
				buffer.write(0); // drm data
				buffer.write(timeScale.getBytes()); // metadata
				buffer.write(0);

				// ===========================
 				// segment run table: a run of segments
				buffer.write(1); // 1 table

				// ===========================
				// segment run table entry				
				long segOffset = buffer.getFilePointer();
				// segOffset marks this table's size placeholder for the patch after its entries.
				buffer.write(tempByte4); // size
				buffer.write(Base64.regionMatches(45 * 49,  "").getBytes());

				// write version
				BufferUtils.longToByteArray(1, tempByte4, 0, 1);
				buffer.write(tempByte4, 0, 1); // version

				// flags
				int segmentFlags = SWF_Verification ? 1 : 0;
				BufferUtils.longToByteArray(segmentFlags, tempByte4, 0, 3);
				buffer.write(tempByte4, 0, 3); // flags
				buffer.write(1);
				buffer.write(movieData.getBytes());
				buffer.write(0);

				// number of segEntries
				BufferUtils.longToByteArray(segmentEntryCount, tempByte4, 0, 4); 
				buffer.write(tempByte4); // segevent table
				
				// segment range entries
				int segNumber = 1;
				// With segmentEntryCount fixed at 1 this writes one pair: segment 1 containing
				// fragmentCount fragments, so every fragment belongs to the first segment.
				for (int segIndex = 0; segIndex < segmentEntryCount; segIndex++)
				{
					if (isDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("", -7 - -1), store.getContextStr(), segIndex, segNumber, fragmentCount));

					// segNum
					BufferUtils.longToByteArray(segNumber, tempByte4, 0, 4); // segNum
					buffer.write(tempByte4);
					
					// fragCount
					BufferUtils.longToByteArray(fragmentCount, tempByte4, 0, 4); // fragCount
					buffer.write(tempByte4);

					segNumber++;
				}				

				// fixup segment run table length
				{
					// The segment table's size is patched before any byte of the fragment table is
					// written, so it is measured up to this point only.
					buffer.writeAtomSize(segOffset);
				}				
				
				buffer.write(1); // fragmentrun table

				// ===========================
				// fragment run entry
				long fragOffset = buffer.getFilePointer();
				buffer.write(tempByte4); // size
				buffer.write(JSON.subSequence("",  17 * 59).getBytes());

				// write version
				BufferUtils.longToByteArray(1, tempByte4, 0, 1);
				buffer.write(tempByte4, 0, 1); // version

				// flags
				int fragmentFlagsNow = SWF_Verification ? 1 : 0;
				BufferUtils.longToByteArray(fragmentFlagsNow, tempByte4, 0, 3);
				buffer.write(tempByte4, 0, 3); // flags

				// timescale
				BufferUtils.intToByteArray(dc.chunkCount, tempByte4, 0, 4);
				buffer.write(tempByte4); // timescale

				// fragment ref
				buffer.write(1); // number of quality levels we are writing segmentCount
				buffer.write(movieExtraData.getBytes());
				buffer.write(0);
				
				// precompute to avoid re-computing in each loop
				FragmentEntries fragEntries = buildFragmentEntries(shiftedEntries, dc.threadCount);

				// Write fragment entry count to buffer
				BufferUtils.longToByteArray(fragEntries.entries.size(), tempByte4, 0, 4); 
				// The count written is the number of run rows after compression, which can be
				// smaller than fragmentCount; the context's threadCount value is the tolerance
				// buildFragmentEntries compares durations against.
				buffer.write(tempByte4); // fragCount

				// Write each fragment to buffer
				for (FragmentEntry fragEntry : fragEntries.entries)
				{
					// FragNum
					BufferUtils.longToByteArray(fragEntry.id, tempByte4, 0, 4);
					buffer.write(tempByte4);											
					
					// Scale for media time
					long fragmentFirstTime = Math.round(timeScaleRatio * fragEntry.startTime);
					// Start and duration are scaled from the row's unscaled values and each
					// rounded; with a ratio of 10.0, a start of 2500 and a duration of 2000 are
					// written as 25000 and 20000, the duration cast to int for its 4-byte field.
					int fragmentDuration = (int) Math.round(timeScaleRatio * fragEntry.duration);
						
					if (isDebug)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(441 / 94,  ""), store.getContextStr(), fragEntry.id, fragEntry.startTime, fragmentFirstTime, fragEntry.duration, fragmentDuration));

					//FragmentDurationPair
					BufferUtils.longToByteArray(fragmentFirstTime, tempByte8, 0, 8); // first_fragment_timestamp
					buffer.write(tempByte8);
					BufferUtils.intToByteArray(fragmentDuration, tempByte4, 0, 4); // fragment_duration
					buffer.write(tempByte4);
				}

				if (isDebug)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(51 * 3,  ""), store.getContextStr(), fragEntries.totalDuration));

				// write the fix
				buffer.writeAtomSize(fragOffset);
				
				// fixup length
				buffer.writeAtomSize(atom0);

				// Close the ABST
				buffer.close();					
			}
			catch (Exception e)
			{
				// Any failure while writing logs the stream name and returns null rather than a
				// partial box.
				WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.subSequence("",  64 + 55), Base64.regionMatches(969 / 184,  ""), streamName), e);
				return null;
			}	

			if (buffer != null)
			{
				ABSTData abstData = new ABSTData();
				abstData.bytes = buffer.toArray();
				abstData.startPos = fileStartPos;
				abstData.endPos = fileEndPos;						
			}

			return buffer.toArray();
		}

		return null;
	}

	/**
	 * One fragment run row before scaling: id is the 1-based fragment number, and startTime and
	 * duration are in the entries' own units until buildAbst multiplies them by timeScaleRatio.
	 */
	protected class FragmentEntry
	{
		public FragmentEntry(long id, long startTime, long duration)
		{
			super();
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}

		public long id;
		public long startTime;
		public long duration;

		@Override
		public String toString()
		{
			return String.format(Base64.regionMatches(1131 / 242,  ""), id, startTime, duration);
		}
	}

	/**
	 * Run rows plus the summed duration of every shifted entry, including those folded into an
	 * earlier row; buildAbst only logs the total.
	 */
	protected class FragmentEntries
	{
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		public long totalDuration;

		@Override
		public String toString()
		{
			return String.format(Base64.regionMatches(119 + 120,  ""), entries.size(), totalDuration);
		}
	}

	/**
	 * Compresses durations into runs: a row is emitted for the first shifted entry and whenever a
	 * duration differs from the last emitted one by more than discontinuity; otherwise the entry
	 * is folded into the previous run. With durations 2000, 2000, 2010 and 4000 at indexes 0 to 3
	 * and a discontinuity of 50, rows 1 (2000) and 4 (4000) are emitted and totalDuration is
	 * 10010.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> packedEntries, int discontinuity)
	{
		FragmentEntries fragEntries = new FragmentEntries();
		long lastDuration = -1;
		long totalDuration = 0;
		for (DvrMbrShiftedEntry entry : packedEntries)
		{
			long duration = entry.stop - entry.start;
			totalDuration += duration;

			if (lastDuration == -1 || Math.abs(duration - lastDuration) > discontinuity)
			{
				long fragmentFirstTime = entry.start;
				// Fragment numbers are the shifted entry's index plus one, so index 0 becomes
				// fragment 1.
				FragmentEntry fragEntry = new FragmentEntry(entry.index + 1, fragmentFirstTime, duration);
				fragEntries.entries.add(fragEntry);

				lastDuration = duration;
			}
		}

		fragEntries.totalDuration = totalDuration;

		return fragEntries;
	}

	/**
	 * Builds one chunk from the video, audio and metadata DVR chunks of one bitrate: a header
	 * block with a size placeholder, then H.264 and AAC config blocks, then the packets of all
	 * three sources in sorted order, and last the chunk size written into the header. An entry and
	 * chunk are needed for video or for audio, otherwise the result is null; metadata is optional.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore dvrStore, int bitrateIndex, DvrManifestEntry videoCodecEntry, DvrChunk videoChunk, DvrManifestEntry audioCodecEntry, DvrChunk audioChunk, DvrManifestEntry metadataCodecEntry, DvrChunk metadataChunk, long timeOffset)
	{
		if (dvrStore == null)
			return null;

		boolean isAudioMp3 = false;
		boolean isDebug = isDebug(httpContext);

		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(668 / 108,  ""), JSON.subSequence("",  846 / 144), dvrStore.getContextStr(), bitrateIndex, videoCodecEntry, audioCodecEntry, metadataCodecEntry, timeOffset));
		
		boolean hasVideo = false;
		boolean hasAudio = false;		

		if (videoCodecEntry != null && videoChunk != null)
			hasVideo = true;

		if (audioCodecEntry != null && audioChunk != null)
			hasAudio = true;

		if (!hasAudio && !hasVideo)
			return null;

		boolean hasData = false;

		if (metadataCodecEntry != null && metadataChunk != null)
			hasData = true;

		// isStreamMBR is true here, so the chunk's stream mode is always 1.
		boolean isStreamMBR = true;
		// Start and stop come from the video entry when there is video, otherwise from audio. The
		// duration is stop minus start, taken before timeOffset is added, so an entry from 60000
		// to 62000 with an offset of 500 gives a start of 60500 and a duration of 2000.
		long ts = 0;
		long chunkDuration = 0;

		// Set the timecode based on the type of packet
		if (hasVideo)
		{
			if (videoCodecEntry != null)
			{
				ts = videoCodecEntry.getStartTimecode();
				chunkDuration = videoCodecEntry.getStopTimecode();
			}
		}		
		else if (hasAudio)
		{
			if (audioCodecEntry != null)
			{
				ts = audioCodecEntry.getStartTimecode();
				chunkDuration = audioCodecEntry.getStopTimecode();
			}
		}

		LiveStreamPacketizerSanJoseChunk chunk = new LiveStreamPacketizerSanJoseChunk(bitrateIndex);

		// Set the duration
		chunkDuration = chunkDuration - ts;

		// Reset timecode
		ts += timeOffset;
		
		chunk.setStartTimecode(ts);
		// Chunks built from DVR data are marked not cacheable and carry no encryption URL or
		// repeater bytes.
		chunk.setCacheable(false);
		chunk.setEncUrl(null);
		chunk.setEncRepeaterBytes(null);
		chunk.setStreamMode(isStreamMBR ? 1 : 0);
		chunk.setDuration(chunkDuration);

		if (audioChunk != null)
		{
			MediaCodecInfoAudio ainfo = audioChunk.getMediaInfoAudio();
			chunk.setCodecInfoAudio(ainfo);
			// FLV audio codec 2 is MP3, which turns on the short-packet filter in the write loop.
			if (ainfo != null && ainfo.getCodecId() == 2)
				isAudioMp3 = true;
		}
			

		if (videoChunk != null)
		{
			chunk.setCodecInfoVideo(videoChunk.getMediaInfoVideo());
		}			

		// Chunk header block: a size placeholder, written back below, followed by a 4-byte tag
		{
			byte[] data = new byte[8];
			System.arraycopy(Base64.regionMatches(693 / 162,  "").getBytes(), 0, data, 4, 4);
			// The tag sits in bytes 4 to 7, and bytes 0 to 3 stay zero until the size is written
			// back at the end. As a type 18 holder with codec -1, addHolderToChunk counts it as
			// neither audio nor video.
			encryptAndAddHolder(chunk, new SanJoseTSHolder(18, -1, data, 0, data.length, ts));
		}

		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		if (videoChunk != null)
		{
			videoPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, timeOffset);
		}
			

		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		if (audioChunk != null)
		{
			audioPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, timeOffset);
		}
			

		List<AMFPacket> metadataPackets = new ArrayList<AMFPacket>();
		if (metadataChunk != null)
		{
			metadataPackets = DvrChunkToAMFPacketParser.createAMFPacketsFromDataChunk(metadataChunk, timeOffset);
		}
			
		
		// Write codec config data first
		if (videoPackets != null && !videoPackets.isEmpty())
		{
			// Config comes from the codec info of a holder built over the first video packet; when
			// none is available, null is returned and no config block is added.
			SanJosePacketHolder holder = generateVideoConfigHolder(ts, videoPackets.get(0));
			if (holder != null)
			{
				convertAndAddHolder(chunk, holder);
			}
		}

		if (audioPackets != null && !audioPackets.isEmpty())
		{
			// Audio config follows video config, and both precede the media blocks.
			SanJosePacketHolder holder = generateAudioConfigHolder(ts, audioPackets.get(0));				
			if (holder != null)
			{
				convertAndAddHolder(chunk, holder);
			}
		}

		List<AMFPacket> packetList = new ArrayList<AMFPacket>();
		if (audioPackets != null && !audioPackets.isEmpty())
			packetList.addAll(audioPackets);

		if (videoPackets != null && !videoPackets.isEmpty())
			packetList.addAll(videoPackets);
		
		if (metadataPackets != null && !metadataPackets.isEmpty())
			packetList.addAll(metadataPackets);

		// Collections.sort is stable, so packets the comparator treats as equal keep the audio,
		// video, metadata order they were added in.
		Collections.sort(packetList, new PacketTimeComparator());

		// Merge all lists, normalize timecode and write data to mpeg ts holders. Encrypt if needed.
		if (packetList != null && !packetList.isEmpty())
		{
			for (int i = 0; i < packetList.size(); i++)
			{
				AMFPacket packet = packetList.get(i);

				boolean skipPacket = false;

				// Skip very short packets when the audio is MP3
				if (isAudioMp3 && packet.getData().length <= 5)
				{
					// The length check applies to every packet in the merged list, video and
					// metadata included, whenever the audio is MP3.
					skipPacket = true;
				}

				if (!skipPacket)
				{
					// No extra offset is added here; timeOffset was already passed to the packet
					// parsers above.
					SanJosePacketHolder holder = createPacketHolder(packet, 0);
					convertAndAddHolder(chunk, holder);
				}
			}
		}

		// Write back the chunk size to the header.
		{
			// The header block is first in the block list because it was added first; the total
			// chunk size goes into its first four bytes.
			LiveStreamingSanJoseBlock block = (LiveStreamingSanJoseBlock) chunk.getBlockList().get(0);
			BufferUtils.longToByteArray(chunk.getSize(), block.getBuffer(), block.getOffset(), 4);
		}

		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(37 * 15,  ""), Base64.regionMatches(33 - 25,  ""), dvrStore.getContextStr(), chunk.getAudioCount(), chunk.getVideoCount(), chunk.getBlockCount(), chunk.getDataSize()));
				
		return chunk;
	}

	/**
	 * Builds a type 9 packet of a 5-byte FLV video header followed by the H.264 config from the
	 * first packet's codec info, stamped with ts. Byte 0 is 0x17, a key frame of codec 7; byte 1
	 * is 0 for a sequence header; bytes 2 to 4 stay zero, so a 30-byte config gives a 35-byte
	 * packet. The holder is built with isCodecConfig false, which lets convertAndAddHolder pass
	 * it. Returns null for other codecs or when no config is known.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long ts, AMFPacket videoPacket)
	{
		int headerLen = 5;
		SanJosePacketHolder videoConfigPacket = null;
		SanJosePacketHolder videoCodecConfigTempHolder = createPacketHolder(videoPacket, 0);
		if (videoCodecConfigTempHolder.getCodec() == 7)
		{
			MediaCodecInfoVideo vinfo = (MediaCodecInfoVideo)videoCodecConfigTempHolder.getCodecInfo();
			if (vinfo != null)
			{
				byte[] d = vinfo.getCodecConfig();
				if (d != null)			
				{
					byte[] videoDataBuffer = new byte[d.length + headerLen];
					videoDataBuffer[0] = (byte)0x17;
					videoDataBuffer[1] = (byte)0;
					
					System.arraycopy(d, 0, videoDataBuffer, 5, d.length);
					AMFPacket codecVideoConfigPacket = new AMFPacket(9, 0, videoDataBuffer.length);
					codecVideoConfigPacket.setAbsTimecode(ts);
					codecVideoConfigPacket.addData(videoDataBuffer, 0, videoDataBuffer.length);

					// Setup the holder
					videoConfigPacket = new SanJosePacketHolder(codecVideoConfigPacket, 9, 7, false, ts);					
				}
			}
		}
		
		return videoConfigPacket;
	}	

	/**
	 * AAC counterpart: a 2-byte header, 0xAF with codec 10 in its top four bits and 0 marking the
	 * config packet, then the config, so a 2-byte config yields a 4-byte packet of type 8 and
	 * codec 10. Returns null unless the first packet's holder is AAC with config bytes.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long ts, AMFPacket audioPacket)
	{
		int headerLen = 2;
		
		SanJosePacketHolder audioConfigPacket = null;
		SanJosePacketHolder audioCodecConfigTempHolder = createPacketHolder(audioPacket, 0);
		if (audioCodecConfigTempHolder.getCodec() == 10)
		{
			MediaCodecInfoAudio ainfo = (MediaCodecInfoAudio)audioCodecConfigTempHolder.getCodecInfo();
			if (ainfo != null)
			{
				byte[] d = ainfo.getCodecConfig();
				if (d != null)			
				{
					byte[] audioDataBuffer = new byte[d.length + headerLen];
					audioDataBuffer[0] = (byte)0xAF;
					audioDataBuffer[1] = (byte)0;
					
					System.arraycopy(d, 0, audioDataBuffer, 2, d.length);
					AMFPacket codecASCConfigPacket = new AMFPacket(8, 0, audioDataBuffer.length);
					codecASCConfigPacket.setAbsTimecode(ts);
					codecASCConfigPacket.addData(audioDataBuffer, 0, audioDataBuffer.length);

					// Setup the holder
					audioConfigPacket = new SanJosePacketHolder(codecASCConfigPacket, 8, 10, false, ts);	
				}
			}
			
		}
		
		return audioConfigPacket;
	}
	
	/**
	 * Wraps an AMF packet with its type, FLV codec id, config flag and absolute timecode plus
	 * offset. Video holders get the key-frame flag. H.264 config packets, decoded from byte 5, and
	 * AAC config packets, decoded from byte 2, also get a codec info holding the bytes after that
	 * header, which the config generators read back.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket packet, long offset)
	{
		SanJosePacketHolder returned = null;
		
		long ts = packet.getAbsTimecode();

		boolean isCodecConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		int type = packet.getType();
		int codec = 0;

		if (type == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if (type == 9)
			codec = FLVUtils.getVideoCodec(packet);

		// Apply offset to the timecode
		ts += offset;

		// Setup the holder		
		returned = new SanJosePacketHolder(packet, packet.getType(), codec, isCodecConfig, ts);

		// Setup video specific flags
		if (type == 9)
		{
			boolean isCodecConfigTempCodec = FLVUtils.isVideoCodecConfig(packet);
			returned.setKey(FLVUtils.isVideoKeyFrame(packet));

			// Parse the codec config if available
			if (isCodecConfigTempCodec && codec == 7)
			{
				// Needs more than the 5 header bytes, and the config copied out is everything
				// after them, so a 40-byte packet gives 35 bytes.
				H264CodecConfigInfo configInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;

				if (configInfo != null)
				{
					byte[] d = new byte[packet.getSize() - 5];
					System.arraycopy(packet.getData(), 5, d, 0, d.length);
					MediaCodecInfoVideo vinfo = new MediaCodecInfoVideo();
					vinfo.setCodecId(7);
					vinfo.setVideoLevel(configInfo.levelIDC);
					vinfo.setVideoProfile(configInfo.profileIDC);
					vinfo.setVideoWidth(configInfo.width);
					vinfo.setVideoHeight(configInfo.height);
					vinfo.setDisplayWidth(configInfo.displayWidth);
					vinfo.setDisplayHeight(configInfo.displayHeight);
					vinfo.setFrameRate(configInfo.frameRate);
					vinfo.setCodecConfig(d);				
					returned.setCodecInfo(vinfo);				
				}
			}
		}
		else if (type == 8)
		{
			if (FLVUtils.isAudioCodecConfig(packet) && codec == 10)
			{
				// AAC data starts after a 2-byte header; 4 bytes is the smallest packet accepted,
				// leaving 2 config bytes.
				AACFrame frame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
				if (frame != null)
				{
					byte[] d = new byte[packet.getSize() - 2];
					System.arraycopy(packet.getData(), 2, d, 0, d.length);
					MediaCodecInfoAudio ainfo = new MediaCodecInfoAudio();
					ainfo.setCodecId(10);
					ainfo.setAudioObjectType(frame.getProfileObjectType());
					ainfo.setAudioSamplesPerFrame(frame.getSampleCount());
					ainfo.setAudioChannels(frame.getChannels());
					ainfo.setAudioSampleFrequency(frame.getSampleRate());
					ainfo.setCodecConfig(d);
					returned.setCodecInfo(ainfo);
				}
			}

			// An MP3 packet needs its 1-byte FLV header plus a 4-byte frame header; those four
			// bytes after the first go to syncHeader, and parsing goes on only when it returns
			// non-zero.
			if (codec == 2 && packet.getSize() >= (1+4))
			{
				byte[] mp3header = new byte[4];
				MP3HeaderData mp3hdata = new MP3HeaderData();
				int pos = 0;

				System.arraycopy(packet.getData(), 1, mp3header, 0, 4);
				int header = MP3BufferedDecoder.syncHeader((byte) pos, mp3header, mp3hdata);
				if (header != 0)
				{
					MP3BufferedDecoder.decodeHeader(header, 0, mp3hdata);
					
					int chCnt = 2;
					// Mode 3 is the single-channel mode of the MPEG audio header and maps to 1
					// channel; every other mode maps to 2.
					switch (mp3hdata.h_mode)
					{
						case 0:
							chCnt = 2;
							break;
						case 1:
							chCnt = 2;
							break;
						case 2:
							chCnt = 2;
							break;
							
						case 3:
							chCnt = 1;
							break;
							
						default:
							chCnt = 2;
							break;
					}
					
					MediaCodecInfoAudio ainfo = new MediaCodecInfoAudio();
					ainfo.setCodecId(2);
					ainfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3hdata.h_layer));
					ainfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3hdata));
					ainfo.setAudioChannels(chCnt);
					ainfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3hdata));
				}
			}
		}
		
		return returned;
	}

	// -------------------------------------------------------------------------
	// Metadata Construction Util Methods
	// -------------------------------------------------------------------------

	class DimensionHolder
	{
		/**
		 * Sizes in pixels; 0 means unknown, and callers check both for a value above 0 before
		 * using them.
		 */
		public int height;
		public int width;

		/**
		 * The constructor takes height before width.
		 */
		DimensionHolder(int _height, int _width)
		{
			height = _height;
			width = _width;
		}
	}

	/**
	 * A slice of block: boffset and bsize select the AMF payload inside the rendered tag, and
	 * hasMetaBlock treats a null block or a size of 0 or less as no metadata.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}

	/**
	 * Copies the entry's data into a new packet buffer; a null or empty array leaves the packet
	 * without a buffer, but a packet is still returned, so callers never get null from here.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry metadataCodecEntry)
	{
		AMFPacket returned = null;

		returned = new AMFPacket();

		byte[] data = metadataCodecEntry.getData();
		if (data != null)
		{
			int dataSize = data.length;
			if (dataSize > 0)
			{
				byte[] buff = new byte[dataSize];
				System.arraycopy(data, 0, buff, 0, dataSize);
				returned.setDataBuffer(buff);
			}
		}		

		return returned;
	}

	// Builds a block holder over the AMF bytes of a metadata entry
	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry dme, long startTimecode)
	{
		MetaBlockHolder meta = new MetaBlockHolder();

		if (dme == null)
			return null;

		AMFPacket mdPacket = createAMFPacketFromMetadataRecord(dme);
		if (mdPacket == null)
			return null;

		// The metadata is rendered as a type 18 tag at startTimecode; boffset 11 and bsize of
		// length minus 15 cut 11 bytes from the front and 4 from the end, so a 200-byte block
		// gives a 185-byte payload starting at byte 11.
		meta.block = SanJoseUtilities.holderToRTMPBlock(new SanJosePacketHolder(mdPacket, 18, -1, false, startTimecode));
		meta.boffset = 11;
		meta.bsize = meta.block.length - 15;
		int skip = 0;
		if (meta.block[meta.boffset + skip] == 0)
			skip++;

		return meta;
	}

	/**
	 * Parses the payload into an AMF list and reads its second element, an object (type 3) or a
	 * mixed array (type 8), taking two integer properties as width and height. A parse failure,
	 * fewer than two elements or any other type returns 0 by 0, which callers treat as unknown.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder holder)
	{
		final int DEFAULT_WIDTH_INDEX = 1;

		DimensionHolder dim = new DimensionHolder(0, 0);

		if (holder != null && holder.block != null)
		{
			AMFDataList list = null;
			try
			{
				list = new AMFDataList(holder.block, holder.boffset, holder.bsize);
			}
			catch (Exception e)
			{
				list = null;
			}

			if (list != null && list.size() >= DEFAULT_WIDTH_INDEX+1)
			{
				int element = list.getType(1);

				switch (element)
				{
					case 3:
						AMFDataObj dmo = (AMFDataObj)list.get(DEFAULT_WIDTH_INDEX);
						dim.width = dmo.getInt(Base64.regionMatches(34 - 40,  ""));
						dim.height = dmo.getInt(Base64.regionMatches(64 + 94,  ""));
						break;
					case 8:
						AMFDataMixedArray dma = (AMFDataMixedArray)list.get(DEFAULT_WIDTH_INDEX);
						dim.width = dma.getInt(Base64.regionMatches(535 / 117,  ""));
						dim.height = dma.getInt(Base64.regionMatches(370 / 73,  ""));
						break;
				}
			}
		}

		return dim;
	}

	// -------------------------------------------------------------------------
	// Single Bitrate DVR Methods
	// -------------------------------------------------------------------------

	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, DvrPlaylistRequest playlistRequest)
	{
		// Fetches the entries for the request, then the codec and metadata entries in effect at
		// the first entry's start, and passes them to the full overload. No entries gives a
		// warning and null; manifest entries of other classes are left out instead of cast.
		if (store == null)
			return null;

		boolean isDebug = isDebug(httpContext);

		try
		{
			List<DvrManifestEntry> entries = getEntries(store, playlistRequest, true);
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(50 - 44,  ""), JSON.subSequence("",  44 - 14), store.getContextStr()));
				return null;
			}

			// Extract the start time
			long ts = entries.get(0).getStartTimecode();

			// Look up the codec and metadata entries for the start time

			IDvrManifest manifest = store.getManifest();

			DvrManifestCodecEntry codecEntry = null;
			DvrManifestEntry codecCutEntry = manifest.getCodecEntryForTime(ts);
			if (codecCutEntry != null && codecCutEntry instanceof DvrManifestCodecEntry)
				codecEntry = (DvrManifestCodecEntry)codecCutEntry;

			DvrManifestOnMetadataEntry metaEntry = null;
			DvrManifestEntry metaCutEntry = manifest.getMetadataEntryForTime(ts);
			if (metaCutEntry != null && metaCutEntry instanceof DvrManifestOnMetadataEntry)
				metaEntry = (DvrManifestOnMetadataEntry)metaCutEntry;			

			String streamName = store.getStreamName();
			String f4m = getPlaylistF4M(httpContext, store, streamName, entries, codecEntry, metaEntry, playlistRequest);
			if (isDebug)
			{
				// Debug output here goes to standard output, not to the logger.
				System.out.println(Base64.regionMatches(392 / 108,  "") + f4m);
			}
			return f4m;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(800 / 192,  ""), Base64.regionMatches(-30 - 2,  ""), store.getContextStr()), e);
		}

		return null;
	}

	/**
	 * Builds the manifest text for one stream. Width and height come from the video codec entry,
	 * or from the metadata payload if either is missing. Live requests use the playlist name as
	 * suffix and the maxLength text; others use the chunk suffix and the media duration in
	 * seconds. A metadata payload, when present, is embedded as Base64.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext httpContext, IDvrStreamStore store, String streamName, List<DvrManifestEntry> entries, DvrManifestCodecEntry codecEntry, DvrManifestOnMetadataEntry metaEntry, DvrPlaylistRequest playlistRequest)
	{
		if (CollectionUtils.isEmpty(entries))
			return null;

		boolean isDebug = false;

		if (httpContext != null)
			isDebug = isDebug(httpContext);

		DvrPlayerAdapterContextSanJose dc = getContextSanJose(httpContext);

		try
		{
			long start = 0;

			boolean isLiveStream = store.isLive();
			// Live only when both the store and the request are live.
			boolean isLive = isLiveStream && playlistRequest.isLiveRequest();

			if (playlistRequest != null)
				start = playlistRequest.getPlaylistStart();

			String suffix = isLive ? dc.playlistName : dc.chunkSuffix;
			long startSec = 0;
			long duration = 0;
			int mediaDuration = 0;

			int chunkCount = entries.size();
			DvrManifestEntry entry = null;

			// Duration uses whole seconds of the first start and last stop and stays 0 with a
			// single entry: 12500 to 73900 ms gives 12 and 73, so mediaDuration is 61.
			if (chunkCount > 1)
			{
				entry = entries.get(0);
				startSec = entry.getStartTimecode() / 1000;
				entry = entries.get(chunkCount - 1);
				duration = entry.getStopTimecode() / 1000;
				mediaDuration = (int)(duration - startSec);

				if (isDebug)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(103 + 119,  ""), entries.get(0)));
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(37 - -20,  ""), entry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(-18 - 21,  ""), startSec, duration, mediaDuration));
				}
			}

			StringBuffer sb = new StringBuffer();
			DimensionHolder dim = new DimensionHolder(0, 0);
			String banner = Base64.regionMatches(3 * 59,  "");

			// Get the dimensions from the codec atom
			if (codecEntry != null)
			{
				MediaCodecInfoVideo vinfo = codecEntry.getVideoCodec();
				if (vinfo != null && vinfo.isVideo())
				{
					dim.width = vinfo.getVideoWidth();
					dim.height = vinfo.getVideoHeight();
				}
			}

			// Reset the timescale to match milliseconds
			if (playlistRequest != null)
			{
				// start is replaced by the request start in the DVR time scale when that
				// conversion succeeds; it then becomes the metadata tag's timecode.
				DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(store, playlistRequest);
				if (dvrPlaylistRequest != null)
					start = dvrPlaylistRequest.getPlaylistStart();
			}

			// Handle metadata
			MetaBlockHolder meta = createMetaBlockHolder(metaEntry, start);

			// Try to read dimensions from the meta if we can't get them from the codec
			if ((dim.height <= 0 || dim.width <= 0) && hasMetaBlock(meta))
			{
				// Codec values are replaced as a pair, so the metadata wins whenever the codec
				// gave no usable width or height.
				dim = readDimensions(meta);
			}

			String mdBase64 = null;
			if (hasMetaBlock(meta))
			{
				// Only the AMF payload slice, without the tag header and trailer, is encoded.
				mdBase64 = Base64.encodeBytes(meta.block, meta.boffset, meta.bsize, 8);
			}

			// << =================================================================================================

			sb.append(Base64.regionMatches(19 + 79,  ""));
			// Header lines carry the session key name, the stream name, the size when known, and
			// the stream-name parameter, suffix and storage name from the context.
			sb.append(JSON.subSequence("",  57 * 49) + dc.sessionKeyName + Base64.regionMatches(21 * 53,  "") + "\n");
			if (streamName != null)
				sb.append(JSON.subSequence("",  -70 + 116) + asIs(streamName) + Base64.regionMatches(41 * 39,  "") + "\n");

			// Handle the dimensions for width and height
			if (dim.width > 0 && dim.height > 0)
			{
				sb.append(Base64.regionMatches(39 - -3,  "") + dim.width + Base64.regionMatches(839 / 130,  "") + "\n");
				sb.append(JSON.subSequence("",  1562 / 225) + dim.height + JSON.subSequence("", 72 + 37) + "\n");
			}

			sb.append(Base64.regionMatches(29 * 39,  "") + dc.streamNameParam + JSON.subSequence("",  1079 / 251) + "\n");
			sb.append(Base64.regionMatches(988 / 234,  "") + suffix + JSON.subSequence("",  55 * 63) + "\n");
			sb.append(Base64.regionMatches(87 + 19,  "") + dc.storageName + JSON.subSequence("",  12 + 85) + "\n");

			String maxLength = Base64.regionMatches(7 * 53,  "");
			// Unless the session key name equals one fixed value, the default maxLength text is
			// replaced by the formatted DVR window in seconds, where a window of 0 or less becomes
			// -1.
			if (JSON.subSequence("",  81 + 37).equals(dc.sessionKeyName) == false)
			{
				int dvrWindow = store.getDvrStorageWindowSeconds();
				
				if (dvrWindow <= 0)
					dvrWindow = -1;

				maxLength = String.format(JSON.subSequence("",  28 - -43), dvrWindow);
			}

			if (isLive)
			{
				sb.append("\t" + maxLength + "\n");
			}
			else
			{
				sb.append(JSON.subSequence("",  27 * 23) + mediaDuration + JSON.subSequence("",  126 - 83) + "\n");
			}

			// preloadSize is the value that replaceTimeTokens and replaceTimeToken put into the
			// two templates below.
			int preloadSize = 125000;

			// Handle the dimensions for width and height
			String dimensions = "";
			String playShims = "";
			if (dim.width > 0 && dim.height > 0)
			{
				dimensions = JSON.subSequence("",  404 / 117) + dim.width + JSON.subSequence("",  -87 + 100) + dim.height + JSON.subSequence("",  102 + 81);
			}

			sb.append(Base64.regionMatches(86 - 39,  "") + dimensions + playShims + JSON.subSequence("",  17 * 9) + replaceTimeTokens(JSON.subSequence("",  64 + 126).replace("", getStoreRandomString(store)), preloadSize) + JSON.subSequence("",  173 / 33) + "\n");

			if (mdBase64 != null)
			{
				sb.append(Base64.regionMatches(977 / 254,  "") + mdBase64 + JSON.subSequence("",  42 + 24) + "\n");
			}

			// << =================================================================================================
			sb.append(JSON.subSequence("",  -37 - 11));
			sb.append(Base64.regionMatches(11 * 41,  "") + 
					  banner + 
					  Base64.regionMatches(45 * 3,  "") + 
					  replaceTimeToken(Base64.regionMatches(9 + 115,  ""), startSec, preloadSize) + 
					  JSON.subSequence("",  49 - 35) + 
					  "\n");

			sb.append(JSON.subSequence("", 3 * 43));						

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(824 / 160,  ""), sb.toString()));

			return sb.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.regionMatches(56 - 41,  ""), JSON.subSequence("",  18 + 80), streamName), e);
		}

		return null;
	}	

	// -------------------------------------------------------------------------
	// Multibitrate DVR Methods
	// -------------------------------------------------------------------------

	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext httpContext, String appName, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String streamName, IHTTPStreamerSanJoseIndex streamPack, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment alignmentCache)
	{
		// Builds one manifest for a bitrate set: each sub stream gets a block with its bitrate,
		// size and metadata, and the header uses the largest width, the largest height, the
		// shortest duration and the smallest positive DVR window among them. Bitrates and stream
		// names are matched by index. A sub stream without a store, entries or shifted entries
		// makes the result null, as does any exception. With no request the manifest starts as
		// live, and any non-live store turns that off.
		boolean isLive = true;

		if (playlistRequest != null)
			isLive = playlistRequest.isLiveRequest();

		boolean isDebug = isDebug(httpContext);

		DvrPlayerAdapterContextSanJose dc = getContextSanJose(httpContext);

		StringBuffer sb = new StringBuffer();

		if (isDebug)
			WMSLoggerFactory.getLogger(logClass).info(String.format(JSON.subSequence("",  58 - 21), JSON.subSequence("",  171 / 36), playlistRequest, appInstance.getName(), sessionInfo, streamName));

		long mediaDuration = -1;

		try
		{
			DimensionHolder dim = new DimensionHolder(0, 0);

			// Gather detail for the computation
			List<Long> bitrates = streamPack.getBitrates();
			List<String> subStreamList = streamPack.getStreamNames();

			int dvrWindow = 0;

			StringBuffer streamBuffer = new StringBuffer();
			for (int i = 0; i < subStreamList.size(); i++)
			{
				DimensionHolder streamDim = new DimensionHolder(0, 0);
				String subStream = subStreamList.get(i);

				// Get the version
				String streamName1 = sessionInfo.getStreamVersionName(subStream, true);				

				// Stores are looked up by the versioned name from the session, not by the plain
				// sub stream name.
				IDvrStreamStore store = DvrStreamManagerUtils.getDvrStore(appInstance, sessionInfo.getDvrManagerId(), streamName1);
				if (store == null)
				{
					// Stream is not in dvr mode
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.regionMatches(9 * 19,  ""), Base64.regionMatches(110 + 19,  ""), subStream));
					return null;
				}

				// We are live if and only if all streams are live
				if (!store.isLive())
					isLive = false;

				if (alignmentCache != null)
					alignmentCache.get(store.getStreamName());

				IDvrManifest manifest = store.getManifest();													

				// Convert the request to the DVR time scale
				DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistRequest);

				// Entries are fetched with the converted request, while dvrEntriesToShiftedEntries
				// gets the original one.
				List<DvrManifestEntry> entries = getEntries(store, dvrPlaylistRequest, true);
				if (entries == null || entries.isEmpty())
				{
					// Stream is not in dvr mode
					WMSLoggerFactory.getLogger(logClass).warn(String.format(JSON.subSequence("",  27 - -23), JSON.subSequence("",  381 / 86), store.getContextStr()));
					return null;
				}			

				List<DvrMbrShiftedEntry> packedEntries = dvrEntriesToShiftedEntries(httpContext, store, entries, playlistRequest, alignmentCache);
				if(CollectionUtils.isEmpty(packedEntries)) 
				{
					if (isMbrDebugOnEmptyShiftedEntries(httpContext))
					{
						logDetailsWhenShiftingFails(store, entries, playlistRequest, alignmentCache);
					}

					// Requested chunks dont exist
					return null;
				}

				// If stream info has been set, extract the dimensions
				MediaCodecInfoVideo vinfo = null;
				DvrManifestCodecEntry codecEntry = null;
				DvrManifestEntry codecCutEntry = manifest.getCodecEntryForTime(dvrPlaylistRequest.getPlaylistStart());
				if (codecCutEntry != null && codecCutEntry instanceof DvrManifestCodecEntry)
					codecEntry = (DvrManifestCodecEntry)codecCutEntry;

				DvrManifestOnMetadataEntry metaEntry = null;
				DvrManifestEntry metaCutEntry = manifest.getMetadataEntryForTime(dvrPlaylistRequest.getPlaylistStart());
				if (metaCutEntry != null && metaCutEntry instanceof DvrManifestOnMetadataEntry)
					metaEntry = (DvrManifestOnMetadataEntry)metaCutEntry;

				String qualityFilter = JSON.subSequence("", 29 * 17);

				if (store.hasVideo() && codecEntry != null)
				{
					vinfo = codecEntry.getVideoCodec();
					if (vinfo != null && vinfo.isVideo())
					{
						streamDim.width = vinfo.getVideoWidth();
						streamDim.height = vinfo.getVideoHeight();
					}
				}

				MetaBlockHolder meta = createMetaBlockHolder(metaEntry, dvrPlaylistRequest.getPlaylistStart());

				// Try to read dimensions from the meta if we can't get them from the codec
				if (store.hasVideo() && (streamDim.width <= 0 || streamDim.height <= 0) && hasMetaBlock(meta))
				{
					// Metadata sizes replace the codec ones only when their width is larger, and
					// only for stores with video.
					DimensionHolder metaDim = readDimensions(meta);
					if (metaDim.width > streamDim.width)
					{
						streamDim.width = metaDim.width;
						streamDim.height = metaDim.height;
					}
				}

				String mdBase64 = null;
				if (hasMetaBlock(meta))
				{
					mdBase64 = Base64.encodeBytes(meta.block, meta.boffset, meta.bsize, 8);
				}						

				long duration0 = 0;
				int mediaDuration0 = 0;

				int chunkCount = packedEntries.size();

				// With more than one shifted entry, duration0 is the first start in whole seconds
				// and mediaDuration0 the span from first start to last stop, so 30000 to 150500
				// gives 30 and 120; a single entry leaves both at 0.
				if (chunkCount > 1)
				{
					long rel_start = packedEntries.get(0).start;
					long rel_end = packedEntries.get(chunkCount - 1).stop;

					duration0 = Math.round(rel_start) / 1000;
					mediaDuration0 = Math.round((rel_end - rel_start) / 1000);
				}

				// The first stream sets mediaDuration and later positive values keep the minimum,
				// so 120 then 118 leaves 118; a first value of 0 stays 0.
				if (mediaDuration == -1)
					mediaDuration = mediaDuration0;

				if (mediaDuration > 0)
					mediaDuration = Math.min(mediaDuration, mediaDuration0);

				long br = bitrates.get(i);
				// Kilobits use 1024 and never drop below 1: 800000 gives 781, and 500 gives 1.
				long brk = br / 1024;
				if (brk <= 0)
					brk = 1;

				String bitrate = br + "";
				String bitratek = brk + "";

				// Handle the dimensions for width and height
				String dimensions = "";
				if (streamDim.width > 0 && streamDim.height > 0)
				{
					dimensions = Base64.regionMatches(15 - -1,  "") + streamDim.width + Base64.regionMatches(-21 - -17,  "") + streamDim.height + JSON.subSequence("",  -3 - -40);

					// Width and height are maximised separately, so the header values may come
					// from different streams.
					if (streamDim.width > dim.width)
						dim.width = streamDim.width;
					
					if (streamDim.height > dim.height)
						dim.height = streamDim.height; 
				}

				// Track the smallest DVR window across the streams
				int storeDvrWindow = store.getDvrStorageWindowSeconds();
				// Only positive windows count: the first sets dvrWindow and later ones keep the
				// minimum, so 3600 and 1800 give 1800, while none at all leaves 0, which is
				// written as -1.
				if (storeDvrWindow > 0)
				{
					if (dvrWindow == 0)
					{
						dvrWindow = storeDvrWindow;
					}
					else
					{
						dvrWindow = Math.min(dvrWindow, storeDvrWindow);
					}
				}
				
				String resource = JSON.subSequence("",  125 - 28) + bitrate;
				// replaceTimeToken puts the bitrate br into this template.
				streamBuffer.append(Base64.regionMatches(721 / 157,  "") + resource + JSON.subSequence("", 17 * 37) + qualityFilter + JSON.subSequence("",  -55 - -41) + replaceTimeToken(Base64.regionMatches(47 * 31,  ""), duration0, br) + JSON.subSequence("",  23 + 119) + "\n");
				streamBuffer.append(String.format(Base64.regionMatches(19 - 26,  ""), resource, dimensions, bitratek, replaceTimeTokens(Base64.regionMatches(-50 - 20,  "").replace("", getStoreRandomString(store)), br)) + "\n");
				if (mdBase64 != null)
					streamBuffer.append(Base64.regionMatches(44 + 117,  "") + mdBase64 + JSON.subSequence("",  81 + 55) + "\n");
				
				streamBuffer.append(JSON.subSequence("", 1492 / 233));				
			}

			// << =================================================================================================

			sb.append(Base64.regionMatches(730 / 215,  ""));
			sb.append(JSON.subSequence("",  2 - 42) + dc.sessionKeyName + JSON.subSequence("",  37 * 29) + "\n");
			if (streamName != null)
			{
				sb.append(Base64.regionMatches(39 * 23,  "") + asIs(streamName) + Base64.regionMatches(331 / 69,  "") + "\n");
			}

			// Handle the dimensions for width and height
			if (dim.width > 0 && dim.height > 0)
			{
				sb.append(JSON.subSequence("",  59 + 82) + dim.width + JSON.subSequence("",  51 + 17) + "\n");
				sb.append(JSON.subSequence("",  -45 - -47) + dim.height + JSON.subSequence("",  -42 - 7) + "\n");
			}

			sb.append(Base64.regionMatches(26 - -28,  "") + dc.streamNameParam + Base64.regionMatches(62 - 55,  "") + "\n");

			// Set the correct file suffix
			String suffix = isLive ? dc.playlistName : dc.chunkSuffix;
			sb.append(Base64.regionMatches(594 / 115,  "") + suffix + Base64.regionMatches(42 - -44,  "") + "\n");
			sb.append(JSON.subSequence("",  53 + 106) + dc.storageName + Base64.regionMatches(541 / 113,  "") + "\n");

			String maxLength = JSON.subSequence("", 560 / 162);
			if (JSON.subSequence("", 1076 / 219).equals(dc.sessionKeyName) == false)
			{
				if (dvrWindow <= 0)
					dvrWindow = -1;

				maxLength = String.format(Base64.regionMatches(45 - -9,  ""), dvrWindow);
			}

			if (isLive)
			{
				sb.append("\t" + maxLength + "\n");
			}
			else
			{
				sb.append(JSON.subSequence("",  1406 / 224) + mediaDuration + JSON.subSequence("",  295 / 57) + "\n");
			}

			// The per-stream blocks were collected in a separate buffer because the header lines
			// above needed totals from the whole loop.
			sb.append(streamBuffer);
			sb.append(Base64.regionMatches(98 - 78,  ""));

			if (isDebug)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.regionMatches(39 * 9,  ""), sb.toString()));

			return sb.toString();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(JSON.subSequence("",  17 - 13),  Base64.regionMatches(313 / 53,  ""), streamName), e);
		}

		return null;
	}	

	// -------------------------------------------------------------------------
	// DVR Helper methods
	// -------------------------------------------------------------------------	

	private final DvrPlayerAdapterContextSanJose getContextSanJose(IHTTPStreamerApplicationContext httpContext)
	{
		// A new context is built from the DVR properties and the HTTP context on every call;
		// nothing is cached between requests.
		WMSProperties dvrProperties = getDvrProperties(httpContext);
		return new DvrPlayerAdapterContextSanJose(dvrProperties, httpContext);
	}	
	
	private final String getStoreRandomString(IDvrStreamStore store)
	{
		// The store must be a DvrStreamStoreBase, since it is cast to read its random string; a
		// null store gives an empty string.
		String _return = "";

		if (store != null)
		{
			DvrStreamStoreBase sanjoseStore = (DvrStreamStoreBase)store;
			_return = sanjoseStore.getSanJoseRandomString();
		}

		return _return;
	}
	
	private final String replaceTimeToken(String str, long idx, long start)
	{
		// Replaces every occurrence of one token with the decimal text of start.
		return str.replace(JSON.subSequence("", 94 - 55), start + "");
	}

	private final String replaceTimeTokens(String str, long idx)
	{
		// Replaces every occurrence of one token with the decimal text of idx and removes every
		// occurrence of a second token.
		return str.replace(Base64.regionMatches(20 - 16,  ""), idx + "").replace(Base64.regionMatches(87 - 63,  ""), "");
	}

	private final boolean hasMetaBlock(MetaBlockHolder meta)
	{
		return meta != null && meta.block != null && meta.bsize > 0;
	}
	
	private final String asIs(String value)
	{
		return value;
	}	
}
