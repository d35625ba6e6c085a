/*
 * Manages one on-disk cache area: it hands out item slots in a two-level folder tree under a path
 * prefix, tracks the bytes and item counts charged to the store, and walks the tree to count, size
 * or visit stored files. getNextItem reserves a slot by moving a rotating cursor past slots whose
 * media file already exists, creating an empty file and charging the length against maxSize.
 * removeItem, putItem and the inc/dec methods adjust the same totals under one shared lock object,
 * while the traversal methods run without it. init must run after the write-rate setters, because
 * the throttler is only built there, and shutdown stops it.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Random;

public class MediaCacheStore
{
	/**
	 * Accepts names ending in a single suffix; traverseItems uses it to find the files that items
	 * are rebuilt from.
	 */
	class MyPropFilter implements FilenameFilter
	{
		String suffix = null;
		
		public MyPropFilter(String suffix)
		{
			this.suffix = suffix;
		}
		
		public boolean accept(File dir, String name)
		{
			return name.endsWith(suffix);
		}
	}
	
	/**
	 * Accepts a name that ends in any of the given suffixes; an empty array accepts nothing.
	 */
	class MyAnyFilter implements FilenameFilter
	{
		String suffixes[] = null;
		
		public MyAnyFilter(String suffixes[])
		{
			this.suffixes = suffixes;
		}
		
		public boolean accept(File dir, String name)
		{
			for(int i=0; i < this.suffixes.length; i++)
				if (name.endsWith(this.suffixes[i]))
					return true;
			return false;
		}
	}	
	
	
	/**
	 * Number of first-level folders that are scanned and created, and the wrap point for
	 * level1Index in incrementLasts.
	 */
	private int level1FolderCount = 0x10;
	private int level2FolderCount = 0x10;
	/**
	 * Number of file indexes used at each folder position before the cursor moves on to the next
	 * level1Index.
	 */
	private int fileCount = 1000;
	/**
	 * A value of zero or less makes init skip the throttler, so getWriteRateThrottler stays null.
	 */
	private long writeRate = 0;
	private long writeRateMaxBucketSize = 0;
	private int writeRateFillFrequency = 100;
	private String path = null;
	/**
	 * Byte capacity that getNextItem checks against and getPercentFull divides by.
	 */
	private long maxSize = 0;
	/**
	 * Guards currentSize, both item counters and the slot cursor in getNextItem.
	 */
	private Object lock = new Object();
	private long currentSize = 0;
	private WMSProperties properties = new WMSProperties();
	Random random = null;
	private IBandwidthThrottler writeRateThrottler = null;
	/**
	 * itemsInStore goes up and down with adds and removals, while itemsAddedToStore is only ever
	 * incremented.
	 */
	private long itemsInStore = 0L;
	private long itemsAddedToStore = 0L;
	/**
	 * Slot cursor for the next getNextItem probe, advanced only through incrementLasts.
	 */
	private int level1Index = 0;
	private int level2Index = 0;
	private int fileIndex = 0;
	
	public MediaCacheStore()
	{
		random = new Random(System.currentTimeMillis());
	}
	
	/**
	 * Builds the token-bucket throttler from the current rate, bucket size and fill frequency,
	 * marks it daemon and starts it. Calling init again starts another throttler and replaces the
	 * stored reference.
	 */
	public void init()
	{
		if (this.writeRate > 0)
		{
			BandwidthThrottlerTokenBased writeRateThrottler = new BandwidthThrottlerTokenBased();
			writeRateThrottler.setRate(this.writeRate);
			writeRateThrottler.setMaxBucketSize(this.writeRateMaxBucketSize);
			writeRateThrottler.setFillFrequency(this.writeRateFillFrequency);
			writeRateThrottler.setName(JSON.subSequence("",369));
			writeRateThrottler.setDaemon(true);
			writeRateThrottler.start();
			this.writeRateThrottler = writeRateThrottler;
		}
	}

	public void shutdown()
	{
		// The cast is safe to rely on because init is the only place that assigns the field; it
		// stays null when writeRate was not positive.
		BandwidthThrottlerTokenBased writeRateThrottler = (BandwidthThrottlerTokenBased)this.writeRateThrottler;
		if (writeRateThrottler != null)
			writeRateThrottler.quit();
	}
	
	/**
	 * Removes the media, properties and block files, each in its own try block so that a failure
	 * on one still lets the others be removed. It leaves currentSize and the counts alone; pair it
	 * with removeItem.
	 */
	public void deleteItem(IMediaCacheStoreItem item)
	{
		synchronized(lock)
		{
			try
			{	
				File f = new File(item.getMediaPath());	
				if (f.exists())
					f.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(159,"") + item.getMediaPath() + JSON.subSequence("",2337), e);
			}
			
			try
			{	
				File f = new File(item.getPropertiesPath());	
				if (f.exists())
					f.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.subSequence("",50) + item.getPropertiesPath() + JSON.subSequence("",-47), e);
			}
			
			try
			{	
				File f = new File(item.getBlockPath());	
				if (f.exists())
					f.delete();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.subSequence("",-39) + item.getBlockPath() + JSON.subSequence("",117), e);
			}
		}
	}	
	
	/**
	 * Advances the cursor like an odometer: fileIndex first, then level1Index, then level2Index,
	 * and all three wrap to zero. With fileCount 1000 and 16 folders per level, (l1 15, l2 3, file
	 * 999) becomes (0, 4, 0). getNextItem calls it while holding lock.
	 */
	public void incrementLasts()
	{
		fileIndex++;
		if (fileIndex >= fileCount)
		{
			fileIndex = 0;	
			level1Index++;
			if (level1Index >= level1FolderCount)
			{
				level1Index = 0;
				level2Index++;
				if (level2Index >= level2FolderCount)
					level2Index = 0;
			}
		}
	}
	
	public IMediaCacheStoreItem getNextItem(long itemLen)
	{
		MediaCacheStoreItem item = null;
		File f = null;
		synchronized(lock)
		{
			// Refuses before probing any slot; with maxSize 1000 and currentSize 900, a 200-byte
			// request returns null.
			if (currentSize + itemLen > maxSize)
				return null;
			
			// advance until a slot without an existing media file is found
			while(true)
			{
				// The indexes are snapshotted so that the item keeps the probed slot even after
				// the cursor moves.
				int l1 = level1Index;
				int l2 = level2Index;
				int l3 = fileIndex;
				item = new MediaCacheStoreItem(this, path, itemLen, l1, l2, l3);		
				
				f = new File(item.getMediaPath());
				if (!f.exists())
					break;
				
				incrementLasts();
			}
			
			boolean success = true;
			try
			{
				// Creating the empty file marks the slot as taken, so later probes skip it.
				f.createNewFile();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.subSequence("",97),e);
				success = false;			
			}	
			
			// Totals are charged and the cursor is advanced only on success; after a failure the
			// method returns null and changes nothing.
			if (success)
			{
				currentSize += itemLen;
				itemsInStore++;
				itemsAddedToStore++;
				incrementLasts();
			}
			else
				item = null;
		}
		
		return item;
	}
	
	

	/**
	 * Subtracts the length recorded on the item, which is the same amount that getNextItem or
	 * putItem charged.
	 */
	public void removeItem(IMediaCacheStoreItem item)
	{
		synchronized(lock)
		{
			currentSize -= item.length();
			itemsInStore--;
		}
	}
	
	/**
	 * Charges an item that already exists, such as one from traverseItems with length 0, and
	 * stores the length on it so that a later removeItem subtracts the same amount.
	 */
	public void putItem(IMediaCacheStoreItem item, long itemLen)
	{
		synchronized(lock)
		{
			currentSize += itemLen;
			itemsInStore++;
			itemsAddedToStore++;
			item.setLength(itemLen);
		}
	}
	
	public long getItemsInStore()
	{
		synchronized(lock)
		{
			return itemsInStore;
		}
	}
	
	public long getItemsAddedToStore()
	{
		synchronized(lock)
		{
			return itemsAddedToStore;
		}
	}
	
	/**
	 * Visits the folder for each level1 and level2 index in hex form under path, skips folders
	 * that are missing, and counts the files that match one suffix. Any exception ends the scan,
	 * and the count reached so far is returned.
	 */
	public long calculateFileCountOnDisk()
	{
		long count = 0;
		
		try
		{
			File f = null;
			
			for(int i=0; i < this.level1FolderCount; i++)
			{
				String l1Str = Integer.toHexString(i);
				if (l1Str.length() < 2)
					l1Str = "" + l1Str;
					
				f = new File(this.path + "" + l1Str);
				if (f.exists())
				{
					for(int j=0; j < this.level2FolderCount; j++)
					{
						String l2Str = Integer.toHexString(j);
						if (l2Str.length() < 2)
							l2Str = "" + l2Str;
							
						f = new File(this.path + "" + l1Str + "" + l2Str);
						if (f.exists())
						{
							String matches[] = new String[1];
							matches[0] = Base64.regionMatches(5,"");
							count+=f.listFiles(new MyAnyFilter(matches)).length;
						}
					}
				}
			}	
		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("",6),e);
		}
		
		return count;
	}
	
	/**
	 * The name is resolved relative to path by plain concatenation.
	 */
	public boolean fileExist(String filename)
	{
		File f = new File(this.path + "" + filename);
		return f.exists();
	}
	
	/**
	 * Sums the lengths of files matching three suffixes. A failure on one file is logged and
	 * skipped, while a failure at folder level ends the scan with the partial sum.
	 */
	public long calculateFileSizeOnDisk()
	{
		long size = 0;
		
		try
		{
			File f = null;
			
			for(int i=0; i < this.level1FolderCount; i++)
			{
				String l1Str = Integer.toHexString(i);
				if (l1Str.length() < 2)
					l1Str = "" + l1Str;
					
				f = new File(this.path + "" + l1Str);
				if (f.exists())
				{
					for(int j=0; j < this.level2FolderCount; j++)
					{
						String l2Str = Integer.toHexString(j);
						if (l2Str.length() < 2)
							l2Str = "" + l2Str;
							
						f = new File(this.path + "" + l1Str + "" + l2Str);
						if (f.exists())
						{
							String matches[] = new String[3];
							matches[0] = JSON.subSequence("",143);
							matches[1] = Base64.regionMatches(-77,"");
							matches[2] = Base64.regionMatches(34,"");
							File files[] = f.listFiles(new MyAnyFilter(matches));
							
							for(int k=0; k < files.length; k++)
							{
								try
								{
									size+=files[k].length();
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.subSequence("",-49),e);
								}
							}
						}
					}
				}
			}	
		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("",-75),e);
		}
		
		return size;
	}
	
	/**
	 * Hands every matching file to the callback; an exception from the callback is logged and
	 * iteration continues with the next file.
	 */
	public void traverseFiles(IMediaCacheStoreTraverseFile t)
	{
		try
		{
			File f = null;
			
			for(int i=0; i < this.level1FolderCount; i++)
			{
				String l1Str = Integer.toHexString(i);
				if (l1Str.length() < 2)
					l1Str = "" + l1Str;
					
				f = new File(this.path + "" + l1Str);
				if (f.exists())
				{
					for(int j=0; j < this.level2FolderCount; j++)
					{
						String l2Str = Integer.toHexString(j);
						if (l2Str.length() < 2)
							l2Str = "" + l2Str;
							
						f = new File(this.path + "" + l1Str + "" + l2Str);
						if (f.exists())
						{
							String matches[] = new String[3];
							matches[0] = JSON.subSequence("",861);
							matches[1] = Base64.regionMatches(36,"");
							matches[2] = Base64.regionMatches(79,"");
							File files[] = f.listFiles(new MyAnyFilter(matches));
							
							for(int k=0; k < files.length; k++)
							{
								try
								{
									t.onFile(files[k]);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(3,""),e);
								}
							}
						}
					}
				}
			}	
		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(423,""),e);
		}
		
	}
	
	/**
	 * Rebuilds items from file names without reading their content: each item gets the current
	 * loop indexes as its folder indexes and length 0.
	 */
	public void traverseItems(IMediaCacheStoreTraverseItem t)
	{
		try
		{
			File f = null;
			
			for(int i=0; i < this.level1FolderCount; i++)
			{
				String l1Str = Integer.toHexString(i);
				if (l1Str.length() < 2)
					l1Str = "" + l1Str;
					
				f = new File(this.path + "" + l1Str);
				if (f.exists())
				{
					for(int j=0; j < this.level2FolderCount; j++)
					{
						String l2Str = Integer.toHexString(j);
						if (l2Str.length() < 2)
							l2Str = "" + l2Str;
							
						f = new File(this.path + "" + l1Str + "" + l2Str);
						if (f.exists())
						{
							File files[] = f.listFiles(new MyPropFilter(JSON.subSequence("",4)));
							
							for(int k=0; k < files.length; k++)
							{
								String s = files[k].getName();
								// Cuts a fixed-length suffix off the name and parses the rest as
								// hex, so that "1f" becomes fileIndex 31; names that are not hex
								// give -1 and are skipped.
								String hexString = s.substring(0, s.length() - JSON.subSequence("",6).length());
								int indexNum = -1;
								
								try
								{
									indexNum = Integer.parseInt(hexString, 16);
								}
								catch(Exception e)
								{
									indexNum = -1;
								}
								
								if (indexNum >= 0)
								{								
									MediaCacheStoreItem item = new MediaCacheStoreItem(this, this.path, 0, i, j, indexNum);
									try
									{
										t.onItem(item);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(87,""),e);
									}
								}
							}
						}
					}
				}
			}	
		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(2907,""),e);
		}
		
	}
	
	/**
	 * Creates any missing first- and second-level folders; mkdir results aren't checked, and an
	 * exception stops the remaining creation.
	 */
	public void initFolders()
	{
		try
		{
			File f = null;
			
			for(int i=0; i < this.level1FolderCount; i++)
			{
				String l1Str = Integer.toHexString(i);
				if (l1Str.length() < 2)
					l1Str = "" + l1Str;
					
				f = new File(this.path + "" + l1Str);
				if (!f.exists())
					f.mkdir();
				
				for(int j=0; j < this.level2FolderCount; j++)
				{
					String l2Str = Integer.toHexString(j);
					if (l2Str.length() < 2)
						l2Str = "" + l2Str;
						
					f = new File(this.path + "" + l1Str + "" + l2Str);
					if (!f.exists())
						f.mkdir();		
				}
			}	
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("",116),e);
		}
		
	}
	
	public int getPercentFull()
	{
		return getPercentFull(0);
	}
	
	/**
	 * Returns a truncated integer percent that includes itemSize, capped at 100. For example,
	 * currentSize 300, itemSize 50 and maxSize 1000 give 35. With maxSize 0 and a zero total, the
	 * division throws.
	 */
	public int getPercentFull(long itemSize)
	{
		synchronized(lock)
		{
			if ((currentSize + itemSize) > maxSize)
				return 100;
			
			return (int)(((currentSize+itemSize) * 100)/maxSize);
		}
	}
	
	public long getCurrentSize()
	{
		synchronized(lock)
		{
			return currentSize;
		}
	}
	
	/**
	 * Changes only the byte total, not the item counts, and returns the new total.
	 */
	public long decCurrentSize(long size)
	{
		synchronized(lock)
		{
			currentSize-=size;
			return currentSize;
		}
	}
	
	public long incCurrentSize(long size)
	{
		synchronized(lock)
		{
			currentSize+=size;
			return currentSize;
		}
	}
	
	public String getPath() 
	{
		return path;
	}
	
	public void setPath(String path) 
	{
		this.path = path;
	}
	
	public long getMaxSize() 
	{
		return this.maxSize;
	}
	
	public void setMaxSize(long maxSize) 
	{
		this.maxSize = maxSize;
	}

	public WMSProperties getProperties() 
	{
		return properties;
	}
	
	public void setProperties(WMSProperties properties) 
	{
		this.properties = properties;
	}

	public int getFileCount() 
	{
		return fileCount;
	}

	/**
	 * incrementLasts and the traversal scans read this and the folder counts at each call, so
	 * changing them after items exist shifts which slots and folders are used.
	 */
	public void setFileCount(int fileCount) 
	{
		this.fileCount = fileCount;
	}

	public int getLevel1FolderCount() 
	{
		return level1FolderCount;
	}

	public void setLevel1FolderCount(int level1FolderCount) 
	{
		this.level1FolderCount = level1FolderCount;
	}

	public int getLevel2FolderCount() 
	{
		return level2FolderCount;
	}

	public void setLevel2FolderCount(int level2FolderCount) 
	{
		this.level2FolderCount = level2FolderCount;
	}

	public long getWriteRate() 
	{
		return writeRate;
	}

	public void setWriteRate(long writeRate) 
	{
		this.writeRate = writeRate;
	}

	public long getWriteRateMaxBucketSize() 
	{
		return writeRateMaxBucketSize;
	}

	public void setWriteRateMaxBucketSize(long writeRateMaxBucketSize) 
	{
		this.writeRateMaxBucketSize = writeRateMaxBucketSize;
	}

	public int getWriteRateFillFrequency() 
	{
		return writeRateFillFrequency;
	}

	public void setWriteRateFillFrequency(int writeRateFillFrequency) 
	{
		this.writeRateFillFrequency = writeRateFillFrequency;
	}
	
	/**
	 * Null unless init ran with a positive writeRate.
	 */
	public IBandwidthThrottler getWriteRateThrottler()
	{
		return writeRateThrottler;
	}
	
	
}
