/*
 * Reads a stored DVR chunk fully into memory and turns it into a DvrChunk. One path looks up a
 * reader class in the stream store's properties and builds the reader through
 * DvrChunkReaderFactory; the other takes a reader from the caller. Both read the whole chunk with
 * readChunkFile, parse the bytes into an atom tree, and copy header timing fields and audio or
 * video codec info from two GUID-keyed child atoms into the chunk. Errors are logged, not thrown;
 * when no bytes come back the result is null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils {

	private static final Class<DvrChunkReaderUtils> loggerClass = DvrChunkReaderUtils.class;
	
	/**
	 * Returns null when no reader can be built, when readChunkFile returns null, or when an
	 * exception is caught. The reader is created with a null stream, so it has no I/O trackers.
	 */
	private static byte[] loadChunkBytes(IDvrStreamStore streamStore, IApplicationInstance appInstance, String name)
	{
		byte[] chunkBytes = null;
		
		try
		{
			String appKey = appInstance.getContextStr();
	
			// The reader implementation is chosen by a class name stored in the stream store's
			// properties, so a different reader needs only a property change.
			String className = streamStore.getProperties().getPropertyStr(JSON.subSequence("", 19 * 33), Base64.regionMatches(30 - -10, ""));
			IDvrChunkReader chunkReader = DvrChunkReaderFactory.createInstance(appInstance, null, className, streamStore.getFileSystem(), name);
			if (chunkReader != null)
			{
				chunkBytes = DvrChunkReaderUtils.readChunkFile(chunkReader);
			}
			else
			{
				// appKey is only used to identify the application in this warning.
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.regionMatches(17 * 41, ""), JSON.subSequence("", 270 / 56), appKey, className));
			}
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(16 + 65, ""), JSON.subSequence("", 1039 / 213), name), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(1350 / 207, ""), JSON.subSequence("", 12 - -56), name), e);
		}		
		
		return chunkBytes;
	}

	/**
	 * Opens the reader, sizes one buffer from reader.length(), and requires a single read call to
	 * fill it. Returns the bytes on success, null for a null reader or a short read, and logs any
	 * caught exception instead of letting it propagate.
	 */
	public static byte[] readChunkFile(IDvrChunkReader reader) throws IOException
	{
		byte[] chunkBytes = null;
	
		if (reader == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 3 + 123), JSON.subSequence("", 49 * 19)));
			return null;
			
		}
		
		String name = reader.getMediaName();
		try
		{
			// open must come before length() and read().
			reader.open();
			// The whole chunk is held in memory at once, one byte per byte of stored length.
			chunkBytes = new byte[(int)reader.length()];
			int bytesRead = reader.read(chunkBytes, 0, chunkBytes.length);
			// A single read call must return the full length; for example, if length() is 5000 but
			// read returns 4096, a warning is logged and null is returned.
			if (bytesRead != chunkBytes.length)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.subSequence("", -18 - 3), Base64.regionMatches(-26 - -7, ""), name, bytesRead, chunkBytes.length));
				return null;
			}
			try
			{
				// A failed close is ignored because the bytes are already in hand.
				reader.close();
			}
			catch (Exception e) {}
			// This only clears the local reference; the caller's reader object is unaffected.
			reader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(3 * 61, ""), JSON.subSequence("", 51 * 19), name), e);
		}		
		
		return chunkBytes;
	}

	/**
	 * Returns a new DvrChunk holding the raw bytes plus whatever header and codec fields were
	 * found, or null when no bytes could be loaded. If parsing throws, the partly filled chunk is
	 * still returned after logging.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String chunkName)
	{
		DvrChunk chunk = new DvrChunk();
		
		try
		{
			byte[] chunkBytes = loadChunkBytes(streamStore, appInstance, chunkName);
			
			if (chunkBytes != null)
			{
				chunk.setBytes(chunkBytes);
				
				// The top-level atom is looked up in the parsed tree; if it is absent, the chunk
				// keeps only its raw bytes.
				IAtom chunkAtom = new AtomBytesToTree().bytesToAtoms(chunkBytes).getAtom(Base64.regionMatches(15 * 31, ""));
				if (chunkAtom != null)
				{
					// Child atoms are matched by GUID constants from DvrChunkCreator, so these
					// lookups depend on the same GUIDs used when the chunk was built.
					IAtom infoAtom = chunkAtom.getAtom(JSON.subSequence("", -50 - -12), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if (infoAtom != null)
						setChunkFieldsByHeaderData(chunk, AtomDetailParser.parseUUIDDvrHeader(infoAtom));
					
					IAtom codecAtom = chunkAtom.getAtom(Base64.regionMatches(1346 / 198, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if (codecAtom != null)
					{
						UUIDCodecInfoData codecInfo = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
						// Type 9 fills the video info and type 8 the audio info; any other type
						// leaves both unset. The casts rely on codecInfo matching its type.
						if (codecInfo.type == 9)
						{
							chunk.setMediaInfoVideo((MediaCodecInfoVideo) codecInfo.codecInfo);
						}
						else if (codecInfo.type == 8)
						{
							chunk.setMediaInfoAudio((MediaCodecInfoAudio) codecInfo.codecInfo);
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 90 + 123), Base64.regionMatches(54 - 9, ""), chunkName));
				chunk = null;
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(25 - 57, ""), Base64.regionMatches(272 / 61, ""), chunkName), e);
		}
		
		return chunk;
	}
	
	/**
	 * Copies the parsed header into the chunk field by field; realStart is stored as the UTC
	 * start, and both packetStart and packetStart90 are kept.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk chunk, UUIDDvrHeaderData headerData)
	{
		chunk.setDvrStart(headerData.dvrStart);
		chunk.setUtcStart(headerData.realStart);
		chunk.setPacketStart(headerData.packetStart);
		chunk.setPacketStart90(headerData.packetStart90);
		chunk.setDuration(headerData.duration);
		chunk.setBitrate(headerData.bitrate);
		chunk.setEncrypts(headerData.encrypts);
	}

	/**
	 * Same parsing as the store-based overload, but uses the caller's reader instead of building
	 * one from properties. A null reader is logged and gives null.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader reader)
	{
		if (reader == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(15 * 41, ""), JSON.subSequence("", 110 + 29)));
			return null;			
		}
		
		String name = reader.getMediaName();
		DvrChunk chunk = new DvrChunk();
		try
		{
			// readChunkFile calls open and close on this reader itself.
			byte[] chunkBytes = readChunkFile(reader);
			
			if (chunkBytes != null)
			{
				chunk.setBytes(chunkBytes);
				
				IAtom chunkAtom = new AtomBytesToTree().bytesToAtoms(chunkBytes).getAtom(JSON.subSequence("", 282 / 48));
				if (chunkAtom != null)
				{
					IAtom infoAtom = chunkAtom.getAtom(Base64.regionMatches(1099 / 170, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if (infoAtom != null)
						setChunkFieldsByHeaderData(chunk, AtomDetailParser.parseUUIDDvrHeader(infoAtom));
					
					IAtom codecAtom = chunkAtom.getAtom(Base64.regionMatches(-51 - 9, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if (codecAtom != null)
					{
						UUIDCodecInfoData codecInfo = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
						if (codecInfo.type == 9)
							chunk.setMediaInfoVideo((MediaCodecInfoVideo) codecInfo.codecInfo);
						else if (codecInfo.type == 8)
							chunk.setMediaInfoAudio((MediaCodecInfoAudio) codecInfo.codecInfo);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.regionMatches(1365 / 197, ""), Base64.regionMatches(1064 / 235, ""), name));
				chunk = null;
			}
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 11 * 63), Base64.regionMatches(41 * 27, ""), name), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.subSequence("", 11 - 9), JSON.subSequence("", -49 - 34), name), e);
		}
		
		return chunk;
	}
	
}
