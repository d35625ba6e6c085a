/*
 * Represents one cache entry addressed by two folder indexes and a file index; its base path is
 * built once from the prefix and their hex forms. The media, properties and block-mask files share
 * that base with different endings. Properties are kept as XML, the block mask as raw bytes that
 * are read whole or patched in place, and initMedia preallocates the media file. I/O errors are
 * logged rather than thrown, and each stream is closed in its own try block.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Properties;

public class MediaCacheStoreItem implements IMediaCacheStoreItem 
{	
	static public final String FILEEXT_MEDIA = "";
	static public final String FILEEXT_PROPERTIES = "";
	static public final String FILEEXT_BLOCKS = "";
	static public final String TRAVERSE_MASK = "";
	
	private MediaCacheStore store = null;
	private int level1Index = 0;
	private int level2Index = 0;
	private int fileIndex = 0;
	private String prefix = null;
	private String basePath = null;
	private long length = 0;

	public MediaCacheStoreItem(MediaCacheStore store, String prefix, long length, int level1Index, int level2Index, int fileIndex)
	{
		this.fileIndex = fileIndex;
		this.level1Index = level1Index;
		this.level2Index = level2Index;
		this.prefix = prefix;
		this.length = length;
		// basePath is fixed here and never recomputed, since the indexes have no setters.
		this.basePath = buildPath();
		this.store = store;
	}

	public void setLength(long length)
	{
		this.length = length;
	}
	
	public long length()
	{
		return this.length;
	}
	
	public MediaCacheStore getStore()
	{
		return this.store;
	}
	
	public String getMediaPath()
	{
		return basePath + JSON.subSequence("",-53);
	}
	
	public String getPropertiesPath()
	{
		return basePath + JSON.subSequence("",136);
	}
	
	public String getBlockPath()
	{
		return basePath + Base64.regionMatches(93,"");
	}
	
	
	
	
	/**
	 * Concatenates the prefix with the hex forms of level1Index, level2Index and fileIndex, in
	 * that order.
	 */
	private final String buildPath()
	{
		String l1Str = Integer.toHexString(this.level1Index);
		if (l1Str.length() < 2)
			l1Str = "" + l1Str;
		
		String l2Str = Integer.toHexString(this.level2Index);
		if (l2Str.length() < 2)
			l2Str = "" + l2Str;
			
		String l3Str = Integer.toHexString(this.fileIndex);
		while(l3Str.length() < 8)
			l3Str = "" + l3Str;
			
		return this.prefix + "" + l1Str + "" + l2Str + "" + l3Str;
	}

	/**
	 * A missing file gives an empty Properties object; on a load error the exception is logged and
	 * whatever props holds is returned.
	 */
	public Properties getProperties() 
	{
		InputStream is = null;	
		Properties props = new Properties();
		try
		{
			File f = new File(getPropertiesPath());
			if (f.exists())
			{
				is = new FileInputStream(f);	
				props.loadFromXML(is);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-3,""),  e);
		}
		
		try
		{
			if (is != null)
				is.close();
			is = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(55,""),  e);
		}
		
		return props;
	}

	/**
	 * Overwrites the properties file with an XML dump of props.
	 */
	public void setProperties(Properties props) 
	{
		OutputStream os = null;
		try
		{
			os = new FileOutputStream(new File(getPropertiesPath()));
			props.storeToXML(os, JSON.subSequence("",190), "");
			os.flush();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("",5), e);
		}
		
		try
		{
			if (os != null)
				os.close();
			os = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("",6), e);
		}
	}
	
	/**
	 * Returns null when the block file is missing or fails before allocation. Reads loop because
	 * one read can return fewer bytes; from a 10-byte file, a first read of 6 leaves pos 6 and
	 * toRead 4. An early end of file leaves the tail zeroed.
	 */
	public byte[] getBlockMask()
	{
		byte[] blockMask = null;
		InputStream is = null;
		
		try
		{
			File f = new File(getBlockPath());
			if (f.exists())
			{
				int toRead = (int)f.length();
				blockMask = new byte[toRead];
				is = new FileInputStream(f);
				int read = 0;
				int pos = 0;
				do
				{
					read = is.read(blockMask, pos, toRead);
					if (read <= 0)
						break;
					toRead-=read;
					pos+=read;
				}while(toRead > 0);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("",5), e);
		}
		
		try
		{
			if (is != null)
				is.close();
			is = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(1275,""),  e);
		}
		
		return blockMask;
	}
	
	/**
	 * blockPos is both the file offset and the array offset, so blockMask must be the full mask.
	 * With blockPos 4 and count 2, array bytes 4 and 5 go to file offset 4. Without a file, the
	 * whole mask is written.
	 */
	public void updateBlockMask(byte[] blockMask, long blockPos, long blockMaskToWrite)
	{
		RandomAccessFile ai = null;
		
		try
		{
			File f = new File(getBlockPath());
			if (f.exists())
			{
				ai = new WowzaRandomAccessFile(f, Base64.regionMatches(4,""));
				ai.seek(blockPos);
				ai.write(blockMask, (int)blockPos, (int)blockMaskToWrite);
			}
			else
			{
				setBlockMask(blockMask);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(69,""), e);
		}
		
		try
		{
			if (ai != null)
				ai.close();
			ai = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("",124), e);
		}		
		
	}

	/**
	 * Replaces the whole block file with the given bytes.
	 */
	public void setBlockMask(byte[] blockMask) 
	{
		OutputStream os = null;		
		try
		{
			os = new FileOutputStream(new File(getBlockPath()));
			os.write(blockMask);
			os.flush();	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(51,""), e);
		}
		
		try
		{
			if (os != null)
				os.close();
			os = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(94,""), e);
		}
	}
	
	/**
	 * Deletes any old media file, then writes one zero byte at size-1 so the new file is exactly
	 * size bytes long; size 4096 puts that byte at offset 4095. A size of zero or less writes
	 * nothing.
	 */
	public void initMedia(long size)
	{
		File f = new File(getMediaPath());
		try
		{
			if (f.exists())
				f.delete();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(6,""),e);
		}
		
		RandomAccessFile ai = null;
		
		try
		{
			ai = new WowzaRandomAccessFile(f, JSON.subSequence("",-38));
			if (size > 0)
			{
				ai.seek((long)(size-1));
				ai.write((byte)0);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("",35),e);
		}
		
		try
		{
			if (ai != null)
				ai.close();
			ai = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(144,""),e);
		}	
	}

	public String toString()
	{
		return getPropertiesPath();
	}

}
