/*
 * Writes a DvrChunk's bytes to storage using a writer whose class name comes from the stream
 * store's properties, built through DvrChunkWriterFactory. persistChunk is the public entry point:
 * it delegates to writeChunk and hands back the chunk it was given. Failures are logged rather
 * than reported to the caller.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils {

	/**
	 * Steps run in order: build the writer, open it, write the whole byte array in one call, then
	 * close. A failed close is ignored. Any other exception, including one from a chunk with no
	 * bytes, is caught and logged.
	 */
	private static void writeChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String name, DvrChunk chunk)
	{
		try
		{
			String appKey = appInstance.getContextStr();

			String className = streamStore.getProperties().getPropertyStr(Base64.regionMatches(29 * 39, ""), JSON.subSequence("", 9 * 39));
			IDvrChunkWriter chunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, className, streamStore.getFileSystem(), name);
			if (chunkWriter != null)
			{
				chunkWriter.open();
				byte[]bytes = chunk.getBytes();
				chunkWriter.write(bytes, 0, bytes.length);
				try
				{
					chunkWriter.close();
				}
				catch (Exception e) {}
				chunkWriter = null;				
			}
			else
			{
				// With no writer nothing is written; only this warning records it.
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(Base64.regionMatches(88 - 17, ""), JSON.subSequence("", 39 + 99), appKey, className));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(JSON.subSequence("", 54 - 39), Base64.regionMatches(42 + 106, ""), name), e);
		}		
	}
	
	/**
	 * The returned chunk is the argument unchanged, so callers cannot tell from it whether the
	 * write succeeded.
	 */
	public static DvrChunk persistChunk(IDvrStreamStore streamStore, IApplicationInstance appInstance, String name, DvrChunk chunk)
	{
		try
		{
			writeChunk(streamStore, appInstance, name, chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(JSON.subSequence("", -52 - 43), Base64.regionMatches(43 + 101, ""), name), e);
		}

		return chunk;
	}

}
