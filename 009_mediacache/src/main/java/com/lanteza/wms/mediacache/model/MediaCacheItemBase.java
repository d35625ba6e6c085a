/*
 * Keeps one media item's copy in a block-based disk cache. A byte mask records which fixed-size
 * blocks are stored, and a properties set holds the media size and modification time so that a
 * stored copy can be checked against the source. init either builds a fresh mask and reserves a
 * store slot, or adopts an existing store item after validating it. tiggerReadAhead and preload
 * queue block ids and let startReadAhead hand the item to the cache; readAhead then reads one
 * block from the source, wakes waiters on its MediaCacheBlockPtr and submits it for writing, and
 * saveBlock writes it to the store file under a throttler and sets its mask bit. One reentrant
 * read-write lock guards the mask, queues and counters, while a separate monitor guards the reader
 * list.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.BandwidthThrottlerTokenBased;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IBandwidthThrottler;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.io.FileDescriptor;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class MediaCacheItemBase implements IMediaCacheItem
{
	/**
	 * The mask starts with a 16-byte header: bytes 0-7 hold the block size and bytes 8-15 hold the
	 * block count. Per-block bits follow it.
	 */
	public static final int MASK_HEADERSIZE = 16;
	/**
	 * Each mask byte after the header carries the bits of eight consecutive blocks; block n uses
	 * bit (n % 8) of byte 16 + n / 8.
	 */
	public static final int MASK_BLOCKSPERBYTE = 8;
	/**
	 * Extra bytes added to the requested store size beyond the media and its mask, to leave room
	 * for the stored properties.
	 */
	public static final int STORESIZE_PROPSEXTRA = 1024 * 3;
	

	protected IMediaCacheSource mediaCacheSource = null;
	/**
	 * Guards the mask, the pending queues, the counters and the store item. Methods here nest
	 * calls that take it again, so it must be reentrant, and the write-lock holder must also be
	 * able to take the read lock.
	 */
	protected WMSReadWriteLock lock = new WMSReentrantReadWriteLock();
	/**
	 * Count of lock() calls not yet matched by unlock(). getInfo reports the item as active while
	 * it is above zero.
	 */
	protected int lockCount = 0;
	/**
	 * Time of the last unlock() or releaseReader(). A value of -1 means neither has happened yet,
	 * and getInfo then treats the item as active.
	 */
	protected long lastRelease = -1;

	/**
	 * Readers created by acquireReader and not yet released. This list is guarded by readerLock,
	 * not by lock.
	 */
	protected List<IMediaCacheReader> readers = new ArrayList<IMediaCacheReader>();
	protected Object readerLock = new Object();

	protected String mediaName = null;
	protected IMediaCacheStoreItem mediaCacheStoreItem = null;
	protected Properties props = new Properties();
	protected byte[] blockMask = null;
	protected long blockSize = 0;
	protected long blockCount = 0;

	/**
	 * Blocks read from the source but not yet written to the store, keyed by block id. Readers can
	 * wait on the pointer held here until its readResult changes.
	 */
	protected Map<Long, MediaCacheBlockPtr> pendingWrites = new HashMap<Long, MediaCacheBlockPtr>();

	protected String localPath = null;
	protected boolean isLocal = false;						// true to read the media with MediaCacheReaderLocal

	/**
	 * Block ids queued for read-ahead, served from the front; readAhead puts a block back at the
	 * front when the tracker refuses its bytes.
	 */
	protected List<Long> pendingReadAheads = new ArrayList<Long>();
	/**
	 * Next block that preload should fetch, or -1 when no preload is running. readAhead advances
	 * it and resets it to -1 after the last block.
	 */
	protected long preloadBlock = -1;
	/**
	 * Set while a read-ahead run is queued or running, so that startReadAhead submits at most one
	 * run at a time.
	 */
	protected boolean isReadAheadRunning = false;
	/**
	 * Cleared by close(). After that, readAhead picks no more blocks.
	 */
	protected boolean isOpen = true;
	protected long pendingWriteCount = 0;
	protected long maxTimeToLive = 20 * (60 * 1000);			// 20 minutes (max)
	protected long minTimeToLive = 1 * 60 * 1000;				// 1 minute (min)
	/**
	 * Lets init warn about a missing or empty media file only once per item.
	 */
	protected boolean reportMissing = true;
	
	/**
	 * Both are set from outside through setLength and setLastModified. validate compares them with
	 * the stored properties.
	 */
	protected long length = -1;								// length of media
	protected long lastModified = -1;						// last modified timestamp of media
	
	protected boolean debugLog = false;
	protected long lastDebugLog = -1;
	
	@Override
	public String getMediaName()
	{
		return this.mediaName; 
	}
	
	@Override
	public WMSReadWriteLock getSyncLock()
	{
		return this.lock;
	}

	@Override
	public IMediaCacheSource getMediaCacheSource()
	{
		return this.mediaCacheSource;
	}
	
	@Override
	public void setMediaCacheSource(IMediaCacheSource mediaCacheSource)
	{
		this.mediaCacheSource = mediaCacheSource;
	}

	/**
	 * Increments the count of reads that are waiting for a store write. getInfo uses it to report
	 * the item as active.
	 */
	@Override
	public void incPendingWriteCount()
	{
		this.lock.writeLock().lock();
		try
		{
			this.pendingWriteCount++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(117 / 36, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}
	
	@Override
	public void decPendingWriteCount()
	{
		this.lock.writeLock().lock();
		try
		{
			this.pendingWriteCount--;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", -24 - -44), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}
	
	@Override
	public long getPendingWriteCount()
	{
		long rc = 0;
		this.lock.readLock().lock();
		try
		{
			rc = this.pendingWriteCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-66 - -5, ""), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return rc;
	}
	
	/**
	 * Registers a block between its source read and its store write; a later entry for the same
	 * block id replaces the earlier one.
	 */
	@Override
	public void addPendingWrites(MediaCacheBlockPtr blockPtr)
	{
		this.lock.writeLock().lock();
		try
		{
			this.pendingWrites.put(new Long(blockPtr.getBlockId()), blockPtr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 683 / 167), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}

	@Override
	public MediaCacheBlockPtr removePendingWrites(long blockId)
	{
		MediaCacheBlockPtr blockPtr = null;
		this.lock.writeLock().lock();
		try
		{
			blockPtr = this.pendingWrites.remove(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 104 + 114), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		return blockPtr;
	}

	/**
	 * Not an override. readAhead calls it while already holding the write lock, which only works
	 * because the lock is reentrant.
	 */
	public boolean isPendingWrites(long blockId)
	{
		boolean rc = false;
		this.lock.readLock().lock();
		try
		{
			rc = this.pendingWrites.containsKey(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(993 / 208, ""), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return rc;
	}

	@Override
	public MediaCacheBlockPtr getPendingWrites(long blockId)
	{
		MediaCacheBlockPtr rc = null;
		this.lock.readLock().lock();
		try
		{
			rc = this.pendingWrites.get(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(78 + 84, ""), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return rc;
	}

	/**
	 * Adds to a usage counter and returns the new count. It does not hold the read-write lock
	 * after it returns; the lock is only used to update the counter atomically.
	 */
	@Override
	public int lock()
	{
		int rc = 0;
		this.lock.writeLock().lock();
		try
		{
			this.lockCount++;
			rc = this.lockCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(869 / 192, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		return rc;
	}

	/**
	 * Decrements the usage counter and stamps lastRelease. Eviction code can use that time with
	 * the time-to-live values reported by getInfo.
	 */
	@Override
	public int unlock()
	{
		int rc = 0;
		this.lock.writeLock().lock();
		try
		{
			this.lockCount--;
			rc = this.lockCount;
			this.lastRelease = System.currentTimeMillis();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 8 - -10), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		return rc;
	}

	/**
	 * Returns the counter while holding the read lock. The final return is reached only if reading
	 * the field throws.
	 */
	@Override
	public int getLockCount()
	{
		this.lock.readLock().lock();
		try
		{
			return this.lockCount;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(110 - 61, ""), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return this.lockCount;
	}

	/**
	 * Creates a reader and registers it in readers. A class named by the source is created by
	 * reflection and needs a public no-argument constructor; otherwise isLocal chooses between the
	 * local reader and the cached reader. Returns null when the class cannot be loaded or
	 * instantiated.
	 */
	protected IMediaCacheReader acquireReader()
	{
		IMediaCacheReader reader = null;

		synchronized(this.readerLock)
		{
			String readerClassName = this.mediaCacheSource.getReaderClass();
			if (readerClassName != null)
			{
				try
				{
					Class<?> readerClass = Class.forName(readerClassName);
					if (readerClass == null)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 737 / 208) + readerClassName);
						return null;
					}
					reader = (IMediaCacheReader)readerClass.newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 126 - 104), e);
				}
			}
			else
			{
				if (this.isLocal)
					reader = new MediaCacheReaderLocal();
				else
					reader = new MediaCacheReaderCached();
			}

			if (reader == null)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 19 * 7) + readerClassName);
				return null;
			}

			// The reader must be bound to this item before its open() is called by readAhead.
			reader.setMediaCacheItem(this);
			
			this.readers.add(reader);
		}
		
		return reader;
	}

	/**
	 * Closes the reader while holding the write lock, so the close cannot overlap other lock
	 * holders. It does not remove the reader from readers; releaseReader does that.
	 */
	protected void closeReader(IMediaCacheReader reader)
	{
		this.lock.writeLock().lock();
		try
		{
			reader.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(341 / 62, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * Removes the reader from the list and stamps lastRelease. Returns false if the reader was not
	 * registered.
	 */
	protected boolean releaseReader(IMediaCacheReader reader)
	{
		synchronized(this.readerLock)
		{
			this.lastRelease = System.currentTimeMillis();
			return this.readers.remove(reader);
		}
	}

	/**
	 * Builds a snapshot for the cache's housekeeping. The reader count is read under readerLock
	 * first and the other fields under the read lock, so the two are not taken at the same moment.
	 */
	@Override
	public MediaCacheItemInfo getInfo()
	{
		MediaCacheItemInfo info = new MediaCacheItemInfo();
		
		int readerSize = 0;
		synchronized(this.readerLock)
		{
			readerSize = this.readers.size();
		}
		
		this.lock.readLock().lock();
		try
		{
			// The item is active if it is locked, has readers, has pending writes or read-aheads,
			// or has never been released (lastRelease of 0 or -1).
			boolean isActive = (this.lockCount > 0 || readerSize > 0 || (this.pendingWriteCount > 0 || this.pendingReadAheads.size() > 0) || (this.lastRelease <= 0));
			long lastRelease = this.lastRelease;
			boolean inStore = this.mediaCacheStoreItem != null;
			long mediaLength = length();
			
			info.setPendingReadAheadCount(this.pendingReadAheads.size());
			info.setReaderSize(readerSize);
			info.setPendingWriteCount(this.pendingWriteCount);
			info.setActive(isActive);
			info.setLastRelease(lastRelease);
			info.setInStore(inStore);
			info.setLength(mediaLength);
			info.setMinTimeToLive(this.minTimeToLive);
			info.setMaxTimeToLive(this.maxTimeToLive);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(29 * 57, ""), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return info;
	}

	/**
	 * Adopts an existing store item. Four property keys must be present, and the mask must be
	 * longer than its 16-byte header. Block size and count are then read from the header, and
	 * validate() checks the stored size and time against the current media. Returns false if any
	 * check fails, but the store item and its properties are kept in the fields even then.
	 */
	private final boolean applyStoreItem(IMediaCacheStoreItem storeItem)
	{
		boolean rc = false;
		this.lock.writeLock().lock();
		try
		{
			this.mediaCacheStoreItem = storeItem;
			this.props = this.mediaCacheStoreItem.getProperties();
			if (this.props == null)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", -5 - 43) + storeItem + Base64.regionMatches(401 / 79, ""));
				return false;
			}
			if (!this.props.containsKey(Base64.regionMatches(13 * 59, "")))
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(66 + 5, "") + storeItem + Base64.regionMatches(13 * 61, ""));
				return false;
			}
			if (!this.props.containsKey(Base64.regionMatches(543 / 78, "")))
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 29 * 15) + storeItem + Base64.regionMatches(-57 - -47, ""));
				return false;
			}
			if (!this.props.containsKey(JSON.subSequence("", -27 - 26)))
			{
				WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(44 - -64, "") + storeItem + JSON.subSequence("", 119 - 36));
				return false;
			}
			if (!this.props.containsKey(Base64.regionMatches(263 / 52, "")))
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 99 + 41) + storeItem + Base64.regionMatches(-57 - -18, ""));
				return false;
			}

			// A null mask or one no longer than the header is only logged and leaves rc false;
			// blockSize and blockCount keep their earlier values.
			this.blockMask = this.mediaCacheStoreItem.getBlockMask();
			if (this.blockMask == null)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 55 - 11) + storeItem + Base64.regionMatches(292 / 48, ""));
			}
			else if (this.blockMask.length <= MASK_HEADERSIZE)
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 34 - 60) + storeItem + JSON.subSequence("", 37 * 9));
			}
			else
			{
				this.blockSize = BufferUtils.byteArrayToLong(this.blockMask, 0, 8);
				this.blockCount = BufferUtils.byteArrayToLong(this.blockMask, 8, 8);
				rc = validate();
				if (!rc)
					WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(19 - -9, "") + storeItem + Base64.regionMatches(860 / 244, ""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 11 + 3), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		return rc;
	}
	
	@Override
	public IMediaCacheStoreItem getStoreItem()
	{
		return getStoreItem(false);
	}

	/**
	 * Computes the bytes to reserve: media, then header plus one bit per block rounded up, then
	 * the properties allowance. With 1,000,000 bytes and a block size of 65536 this gives 16
	 * blocks (15 full blocks plus a 16,960-byte tail), a mask of 16 + 2 = 18 bytes, and 1,000,000
	 * + 18 + 3072 = 1,003,090. It also overwrites blockSize and blockCount with values based on
	 * the default block size.
	 */
	private final long computeStoreSize()
	{
		long mediaSize = length();

		this.blockSize = this.mediaCacheSource.getDefaultBlockSize();
		this.blockCount = (mediaSize / this.blockSize) + ((mediaSize % this.blockSize) > 0 ? 1 : 0);

		int blockMaskSize = MASK_HEADERSIZE + (int) ((this.blockCount / MASK_BLOCKSPERBYTE) + ((this.blockCount % MASK_BLOCKSPERBYTE) > 0 ? 1 : 0));
		long storeSize = mediaSize + blockMaskSize + STORESIZE_PROPSEXTRA;

		return storeSize;
	}
	
	/**
	 * Reserves a store item on first use when create is true, then hands it the current mask and
	 * properties and sizes it for the media. If the cache has no room, the field stays null, the
	 * method returns null, and callers skip persisting.
	 */
	@Override
	public IMediaCacheStoreItem getStoreItem(boolean create)
	{
		IMediaCacheStoreItem rc = null;
		this.lock.writeLock().lock();
		try
		{
			if (create && this.mediaCacheStoreItem == null)
			{
				MediaCache mediaCache = this.mediaCacheSource.getMediaCache();
				long mediaSize = length();
				long storeSize = computeStoreSize();
				this.mediaCacheStoreItem = mediaCache.getNextStoreItem(storeSize);
				if (this.mediaCacheStoreItem != null)
				{
					this.mediaCacheStoreItem.setBlockMask(this.blockMask);
					this.mediaCacheStoreItem.setProperties(this.props);
					this.mediaCacheStoreItem.initMedia(mediaSize);
				}
			}
			rc = this.mediaCacheStoreItem;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(6 - 12, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		return rc;
	}

	@Override
	public abstract boolean exists();
	
	/**
	 * Needs mediaCacheSource to be set first, because debugLog and the block size come from it.
	 * The source's own property overrides the cache-wide debug setting.
	 */
	@Override
	public boolean init(String mediaName, IMediaCacheStoreItem storeItem)
	{
		boolean rc = false;

		this.mediaName = mediaName;
		this.debugLog = this.mediaCacheSource.getMediaCache().isDebugLog();
		this.debugLog = this.mediaCacheSource.getProperties().getPropertyBoolean(JSON.subSequence("", 15 * 21), this.debugLog);
		
		this.lock.writeLock().lock();
		try
		{
			// exists(), length() and lastModified() are called under the write lock, so length and
			// lastModified should be set before init.
			boolean exists = exists();
			long mediaSize = length();
			long mediaTime = lastModified();
			
			// A missing or empty media file leaves rc false and allocates nothing; it is warned
			// about only once per item.
			if (!exists)
			{
				if (this.reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 37 * 35) + mediaName);
					this.reportMissing = false;
				}
			}
			else if (mediaSize <= 0)
			{
				if (this.reportMissing)
				{
					WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 37 * 35) + mediaSize + JSON.subSequence("", 831 / 159) + mediaName);
					this.reportMissing = false;
				}
			}
			else if (storeItem == null)
			{
				this.blockSize = this.mediaCacheSource.getDefaultBlockSize();
				this.blockCount = (mediaSize / this.blockSize) + ((mediaSize % this.blockSize) > 0 ? 1 : 0);

				int blockMaskSize = MASK_HEADERSIZE + (int) ((this.blockCount / MASK_BLOCKSPERBYTE) + ((this.blockCount % MASK_BLOCKSPERBYTE) > 0 ? 1 : 0));

				this.blockMask = new byte[blockMaskSize];

				BufferUtils.longToByteArray(this.blockSize, this.blockMask, 0, 8);
				BufferUtils.longToByteArray(this.blockCount, this.blockMask, 8, 8);

				this.props.setProperty(JSON.subSequence("", 1115 / 246), mediaSize + "");
				this.props.setProperty(Base64.regionMatches(127 + 71, ""), mediaTime + "");
				this.props.setProperty(JSON.subSequence("", 1419 / 243), mediaName);
				this.props.setProperty(JSON.subSequence("", 482 / 74), this.mediaCacheSource.getName());

				getStoreItem(true);
				rc = true;
			}
			else
			{
				rc = applyStoreItem(storeItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(1290 / 203, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		return rc;
	}

	@Override
	public boolean validate()
	{
		return validate(null);
	}

	/**
	 * Compares the stored size and time strings with length() and lastModified() rendered as
	 * decimal text. A missing size or time property, or any difference, makes the result false.
	 * With null testProps the item's own properties are checked.
	 */
	@Override
	public boolean validate(Properties testProps)
	{
		boolean rc = false;
		this.lock.readLock().lock();
		try
		{
			long originMediaSize = length();
			long originMediaTime = lastModified();

			if (testProps == null)
				testProps = this.props;
			String propsMediaSize = testProps.getProperty(JSON.subSequence("", 66 + 44));
			if (propsMediaSize != null)
			{
				String propsMediaTime = testProps.getProperty(JSON.subSequence("", 56 - -56));
				if (propsMediaTime != null && propsMediaSize.equals(originMediaSize + "") && propsMediaTime.equals(originMediaTime + ""))
					rc = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(3 * 25, ""), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return rc;
	}

	@Override
	public long blockSize()
	{
		return blockSize;
	}

	/**
	 * Example: block 19 is tested in byte 16 + 19 / 8 = 18 with mask 1 << 3 = 8. A block id beyond
	 * the mask throws inside the try, is logged, and is reported as not cached.
	 */
	@Override
	public boolean isBlockInCache(long blockId)
	{
		boolean rc = false;
		this.lock.readLock().lock();
		try
		{
			long arrayOffset = MASK_HEADERSIZE + ((blockId / MASK_BLOCKSPERBYTE));
			byte blockBit = (byte) (1 << (int) (blockId % MASK_BLOCKSPERBYTE));
			rc = ((this.blockMask[(int) arrayOffset] & blockBit) == blockBit); // block is available if bit is set.
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(17 - 63, ""), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return rc;
	}

	/**
	 * Sets one block's bit and persists only the changed mask byte to the store item. Callers hold
	 * the write lock; the call here does not take it.
	 */
	protected void setBlockMask(long blockId)
	{
		long byteOffset = MASK_HEADERSIZE + ((blockId / MASK_BLOCKSPERBYTE));
		int bitShift = (int) (blockId % MASK_BLOCKSPERBYTE);
		int bitsToSet = (1 << bitShift);
		this.blockMask[(int) byteOffset] |= (byte) bitsToSet;
		IMediaCacheStoreItem storeItem = getStoreItem(true);
		if (storeItem != null)
			storeItem.updateBlockMask(this.blockMask, byteOffset, 1);
	}

	/**
	 * Sets the bits for a run of blocks and persists the byte range they cover in one call.
	 * Example: blockId 6 with count 4 sets bits in bytes 16 and 17, so updateBlockMask gets offset
	 * 16 and length 2.
	 */
	protected void setBlockMask(long blockId, long blockCount)
	{
		long firstByteOffset = MASK_HEADERSIZE + ((blockId / MASK_BLOCKSPERBYTE));
		long lastByteOffset = firstByteOffset;

		for (int i = 0; i < blockCount; i++)
		{
			lastByteOffset = MASK_HEADERSIZE + (((blockId + i) / MASK_BLOCKSPERBYTE));
			int bitShift = (int) ((blockId + i) % MASK_BLOCKSPERBYTE);
			int bitsToSet = (1 << bitShift);
			this.blockMask[(int) lastByteOffset] |= (byte) bitsToSet;
		}
		
		IMediaCacheStoreItem storeItem = getStoreItem(true);
		if (storeItem != null)
			storeItem.updateBlockMask(this.blockMask, firstByteOffset, (lastByteOffset-firstByteOffset)+1);
	}
	
	/**
	 * Maps a byte range to the blocks it touches. Example: offset 100,000 and len 50,000 with
	 * block size 65536 give start block 1 and end block 149,999 / 65536 = 2, so blockCount is 2. A
	 * len of 0 or less gives wrong block ids, so callers must pass len of at least 1.
	 */
	@Override
	public MediaCacheBlockPtr getBlockPtr(long offset, long len)
	{
		MediaCacheBlockPtr block = new MediaCacheBlockPtr();
		long startBlockId = offset / this.blockSize;
		long endBlockId = (offset + len - 1) / this.blockSize;
		
		block.blockId = startBlockId;
		block.blockSize = this.blockSize;
		block.blockCount = (endBlockId-startBlockId)+1;

		return block;
	}
	
	/**
	 * Claims the running flag under the lock but submits to the cache after releasing it. A run
	 * that is already queued will pick up new work, and readAhead clears the flag when the queues
	 * are empty.
	 */
	public void startReadAhead()
	{
		boolean startReadAhead = false;
		MediaCache mc = getMediaCacheSource().getMediaCache();
		this.lock.writeLock().lock();
		try
		{
			if (!this.isReadAheadRunning)
			{
				this.isReadAheadRunning = true;
				startReadAhead = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 22 - 17), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		
		if (startReadAhead)
			mc.submitReadAhead(this);
		
	}
	
	public boolean isPendingReadAhead(long blockId)
	{
		boolean rc = false;
		this.lock.readLock().lock();
		try
		{
			rc = this.pendingReadAheads.contains(new Long(blockId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 927 / 140), e);
		}
		finally
		{
			this.lock.readLock().unlock();
		}
		return rc;
	}
	
	/**
	 * Queues the block and makes sure a read-ahead run is scheduled. Duplicates are not filtered
	 * here; tiggerReadAhead checks before calling it.
	 */
	public void addReadAhead(long blockId)
	{
		Long key = new Long(blockId);
		this.lock.writeLock().lock();
		try
		{
			this.pendingReadAheads.add(key);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(31 * 9, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		startReadAhead();
	}

	/**
	 * Restarts a sequential fetch from block 0. readAhead then skips blocks already cached or
	 * pending.
	 */
	@Override
	public void preload()
	{
		this.lock.writeLock().lock();
		try
		{
			this.preloadBlock = 0;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(702 / 211, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
		startReadAhead();
	}
	
	/**
	 * Example: with block size 65536, position 150,000 is in block 2.
	 */
	@Override
	public long posToBlock(long pos)
	{
		return pos / getBlockSize();
	}
	
	/**
	 * True once pos is more than triggerPercent of the way into its block. Example: with block
	 * size 65536 and 75 percent, the threshold is 49,152, so pos 120,000 (block base 65,536, limit
	 * 114,688) triggers.
	 */
	@Override
	public boolean isReadAheadTrigger(long pos, int triggerPercent)
	{
		long blockSize = getBlockSize();
		long base = (pos / blockSize) * blockSize;
		long threshold = (blockSize * triggerPercent) / 100;
		return (pos > base + threshold);
	}
	
	/**
	 * Queues the block after the one containing pos. Nothing is queued when that block is past the
	 * end, already queued, being written, or already cached. Example: pos 120,000 with block size
	 * 65536 queues block 2.
	 */
	@Override
	public void tiggerReadAhead(long pos)
	{
		long nextBlockId = (pos / getBlockSize()) + 1;
		Long nextBlockIdL = new Long(nextBlockId);
		boolean needsReadAhead = false;
		if (nextBlockId < getBlockCount())
		{
			this.lock.readLock().lock();
			try
			{
				needsReadAhead = (!this.pendingReadAheads.contains(nextBlockIdL) && !this.pendingWrites.containsKey(nextBlockIdL) && !isBlockInCache(nextBlockId));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(62 - -34, ""), e);
			}
			finally
			{
				this.lock.readLock().unlock();
			}
		}
		
		if (needsReadAhead)
			addReadAhead(nextBlockId);
		
	}
	
	/**
	 * Each call handles at most one block. Block selection and the tracker reservation happen
	 * under the write lock; the slow source read happens outside it. If more work remains, the
	 * item resubmits itself to the cache at the end.
	 */
	@Override
	public void readAhead()
	{
		MediaCache mc = getMediaCacheSource().getMediaCache();
		
		boolean moreReadAhead = false;
		MediaCacheBlockPtr blockPtr = null;
		long blockId = -1;

		long offset = 0;
		long len = 0;

		this.lock.writeLock().lock();
		try
		{
			// Blocks are only picked while the item is open and a store file exists; getMediaFile
			// may reserve the store slot here.
			if (this.isOpen && getMediaFile() != null)
			{
				// get next pendingReadAheads
				while (this.pendingReadAheads.size() > 0)
				{
					Long blockIdObj = this.pendingReadAheads.remove(0);
					blockId = blockIdObj.longValue();

					if (!isBlockInCache(blockId) && !isPendingWrites(blockId))
					{
						break;
					}
					blockId = -1; // ensure we try the next pendingReadAhead or go to preload if there is one
				}

				// get next preload block, if any.
				if (blockId < 0 && this.preloadBlock >= 0)
				{
					while (true)
					{
						blockId = this.preloadBlock;
						this.preloadBlock++;
						if (this.preloadBlock >= getBlockCount())
							this.preloadBlock = -1;

						if (!isBlockInCache(blockId) && !isPendingWrites(blockId))
						{
							break;
						}
						blockId = -1;
						if (this.preloadBlock < 0)
							break;
					}
				}

			}

			// The last block is shorter than the rest. Example: 1,000,000 bytes with block size
			// 65536 gives block 15 an offset of 983,040, so len is clipped to 16,960.
			if (blockId >= 0)
			{
				long contentLength = length();
				long blockSize = getBlockSize();

				offset = blockId * blockSize;
				len = blockSize;
				if (offset + len > contentLength)
					len = (contentLength - offset); // read the last block

				// if we can alloc room otherwise complete thread and requeue for another run
				MediaCachePendingRequestTracker prt = mc.getPendingReadAheadRequestTracker();
				// Reserves len bytes in the cache-wide read-ahead budget. If the budget is full,
				// the block goes back to the front of the queue and is retried on the next run.
				boolean incrOk = prt.incPendingRequestSizeIfOK(len);
				if (incrOk)
				{
					blockPtr = new MediaCacheBlockPtr();
					blockPtr.blockId = blockId;
					blockPtr.blockSize = blockSize;
					blockPtr.blockCount = 1;
					blockPtr.bufferOffset = 0;
					blockPtr.bufferLen = len;
					// readResult 0 means awaiting, 1 ready, 2 failed. Waiters synchronize on the
					// block pointer and are woken by notifyAll below.
					blockPtr.readResult = 0; // awaiting read
					blockPtr.setPendingRequestTracker(prt);
					addPendingWrites(blockPtr);
					incPendingWriteCount();
				}
				else
				{
					this.pendingReadAheads.add(0, new Long(blockId));
				}

				moreReadAhead = (this.pendingReadAheads.size() > 0 || this.preloadBlock >= 0);
			}
			// Clearing the flag only when nothing is left lets the next startReadAhead schedule a
			// new run.
			if (!moreReadAhead)
			{
				this.isReadAheadRunning = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(1735 / 248, ""), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}

		if (blockPtr != null)
		{
			MediaCacheReadResult readResult = null;
			MediaCachePerformanceCounter apc = mc.getPerformanceCount();
			MediaCachePerformanceCounter gpc = getMediaCacheSource().getPerformanceCount();
			apc.incReadSource(len);
			gpc.incReadSource(len);

			// Raises the usage counter so getInfo reports the item as active while the source read
			// and the handoff happen.
			lock(); // keep item locked until write completes
			try
			{
				IMediaCacheReader reader = null;
				boolean isWriting = false;
				try
				{
					reader = this.acquireReader();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(511 / 159, ""), e);
				}
				
				if (reader != null)
				{
					boolean readerOpened = false;
					try
					{
						reader.open();
						readerOpened = true;
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(745 / 121, ""), e);
					}

					if (readerOpened)
					{
						boolean readOk = false;
						try
						{
							readResult = this.read(new MediaCacheReadContext(reader), offset, (int) len);
							// A short read counts as failure, so the block is not written and its
							// mask bit stays clear.
							readOk = (readResult.len == len);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 63 * 49), e);
						}

						// signal anyone waiting on a read that the buffer is ready
						try
						{
							// Waiters are woken whether the read worked or failed, so none of them
							// blocks forever on a failed read.
							synchronized(blockPtr)
							{
								if (readOk)
								{
									blockPtr.buffer = readResult.buffer;
									blockPtr.bufferOffset = readResult.offset;
									blockPtr.readResult = 1; // ready
								}
								else
								{
									blockPtr.readResult = 2; // failed
								}
								blockPtr.notifyAll();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(1011 / 234, ""), e);
						}

						if (readOk)
						{
							try
							{
								mc.submitWrite(this, blockPtr);
								isWriting = true;
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 37 * 21), e);
							}
						}
					}

					if (readerOpened)
					{
						try
						{
							this.closeReader(reader);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-30 - -62, ""), e);
						}
					}
					
					try
					{
						this.releaseReader(reader);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", -107 + 110), e);
					}
				}

				// When no write was submitted, the tracker reservation and the pending-write entry
				// are released here; otherwise saveBlock releases them after writing.
				if (!isWriting)
				{
					try
					{
						MediaCachePendingRequestTracker futureRequestTracker = blockPtr.getPendingRequestTracker();
						if (futureRequestTracker != null)
							futureRequestTracker.decPendingRequestSize(blockPtr.getBufferLen());
						this.pendingWriteCount--;

						this.removePendingWrites(blockPtr.getBlockId());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 787 / 168), e);
					}
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 29 * 29), e);
			}
			finally
			{
				unlock();
			}
		}

		// submit readAhead if we have more blocks to read
		if (moreReadAhead)
			mc.submitReadAhead(this);	// trigger another read ahead
	}

	/**
	 * Needs a store item to exist already. Writes the block into the store's media file in
	 * throttled slices, then marks its blocks in the mask and releases the tracker bytes and
	 * pending-write entry. If the file cannot be opened or no store item is available, the loop
	 * exits without marking the block.
	 */
	@Override
	public void saveBlock(MediaCacheBlockPtr blockPtr)
	{
		long blockId = -1;
		boolean blockComplete = false;

		getMediaCacheSource().getMediaCache();
		MediaCacheStore store = getStoreItem().getStore();
		IBandwidthThrottler throttler = store.getWriteRateThrottler();
		
		byte[] buffer = blockPtr.getBuffer();
		int pos = (int) blockPtr.getBufferOffset();
		long fileOffset = blockPtr.getBlockOffset();
		int bufferWriteLen = 0;
		int bufferRemaining = (int) blockPtr.getBufferLen();

		// Sleeps half the throttler's fill frequency between slices, or 50 ms when that is zero or
		// less. A frequency of 100 gives 50 ms, and a frequency of 1 halves to 0 and also falls
		// back to 50 ms.
		int throttlerWait = store.getWriteRateFillFrequency();
		if (throttlerWait > 0)
			throttlerWait = throttlerWait / 2;
		if (throttlerWait <= 0)
			throttlerWait = 50;

		RandomAccessFile raf = null;
		File mediaFile = new File(this.mediaCacheStoreItem.getMediaPath());
		try
		{
			raf = new WowzaRandomAccessFile(mediaFile, Base64.regionMatches(125 + 5, ""));
			MediaCache.openFileCount.incrementAndGet();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(54 + 23, "") + mediaFile + JSON.subSequence("", 259 / 43), e);
		}

		while (true)
		{
			IMediaCacheStoreItem storeItem = null;
			
			this.lock.writeLock().lock();
			try
			{
				storeItem = getStoreItem(true);
				if (storeItem == null)
				{
					break;
				}
				
				if (raf == null)
					break;
				
				int fileBytesToWrite = bufferRemaining;
				
				// The throttler may grant fewer bytes than remain, or none; with no throttler the
				// whole remainder is written at once.
				if (throttler != null)
					fileBytesToWrite = (int)throttler.getByteAllocation(fileBytesToWrite);
	
				if (fileBytesToWrite > 0)
				{
					try
					{
						// Each slice continues where the last one ended, at the block's file
						// offset plus the bytes already written.
						raf.seek(fileOffset + bufferWriteLen);
						raf.write(buffer, pos + bufferWriteLen, fileBytesToWrite);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 5 * 23) + mediaFile.getAbsolutePath() + Base64.regionMatches(25 - 16, "") + pos + Base64.regionMatches(47 + 48, "") + bufferWriteLen + "" + fileBytesToWrite + Base64.regionMatches(30 + 117, "") + buffer.length + Base64.regionMatches(790 / 248, "")
								+ fileOffset + JSON.subSequence("", 54 - 7) + raf.length() + Base64.regionMatches(33 * 35, "") + blockPtr.getBufferLen() +" ", e);
					}
					
					// Syncing after each slice forces the bytes to disk before the mask can claim
					// the block as stored.
					FileDescriptor fd = raf.getFD();
					if (fd != null)
						fd.sync();
				}

				bufferWriteLen += fileBytesToWrite;
				bufferRemaining -= fileBytesToWrite;

				// The mask bits are set only after the last byte is written, so readers never see
				// a block marked as cached before it is complete.
				if (bufferRemaining <= 0)
				{
					try
					{
						blockId = blockPtr.getBlockId();
						setBlockMask(blockId, blockPtr.getBlockCount());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(49 + 110, "") + mediaFile.getAbsolutePath() + Base64.regionMatches(-49 - 9, "") + pos + JSON.subSequence("", 47 * 43) + bufferWriteLen + "" + fileBytesToWrite + JSON.subSequence("", 57 - 7) + buffer.length + Base64.regionMatches(23 * 21, "")
								+ fileOffset + JSON.subSequence("", 825 / 208) + raf.length() + Base64.regionMatches(27 - 47, "") + blockPtr.getBufferLen() + JSON.subSequence("", 13 * 53) + blockId + Base64.regionMatches(80 - 22, "") + blockPtr.getBlockCount() + " ", e);
					}
					
					try
					{
						MediaCachePendingRequestTracker futureRequestTracker = blockPtr.getPendingRequestTracker();
						if (futureRequestTracker != null)
							futureRequestTracker.decPendingRequestSize(blockPtr.getBufferLen());
						this.pendingWriteCount--;
						this.removePendingWrites(blockId);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(517 / 97, "") + mediaFile.getAbsolutePath() + JSON.subSequence("", 45 + 12) + pos + JSON.subSequence("", -27 - 1) + bufferWriteLen + "" + fileBytesToWrite + JSON.subSequence("", 31 * 37) + buffer.length + Base64.regionMatches(246 / 65, "")
								+ fileOffset + JSON.subSequence("", 108 - 70) + raf.length() + Base64.regionMatches(19 - -33, "") + blockPtr.getBufferLen() + JSON.subSequence("", -11 - 32) + blockId + Base64.regionMatches(51 - -43, "") + blockPtr.getBlockCount() + " ", e);
					}
					blockComplete = true;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 45 - 22), e);
			}
			finally
			{
				this.lock.writeLock().unlock();
			}
			
			// The write lock is released before sleeping, so other threads can use the item
			// between slices.
			if (blockComplete)
				break;

			try
			{
				Thread.sleep(throttlerWait);
			}
			catch (Exception e)
			{
			}
		}

		// The open-file counter is decremented only when close succeeds, matching the increment
		// made when the open succeeded.
		if (raf != null)
		{
			try
			{
				raf.close();
				MediaCache.openFileCount.decrementAndGet();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(55 * 11, "") + mediaFile + Base64.regionMatches(916 / 248, ""), e);
			}
			raf = null;
		}
		
		if (this.debugLog)
		{
			if (throttler != null && throttler instanceof BandwidthThrottlerTokenBased)
			{
				long now = System.currentTimeMillis();
				// Logs throttler statistics at most once every 5 seconds per item. The last figure
				// is throughput as a percentage of rate, truncated to two decimals; for example,
				// throughput 512 and rate 1024 give 50.0.
				if (this.lastDebugLog < 0 || now - this.lastDebugLog > 5000)
				{
					this.lastDebugLog = now;
					double throughput = ((BandwidthThrottlerTokenBased) throttler).getThroughput() / 1024.0;
					double rate = ((BandwidthThrottlerTokenBased) throttler).getRate() / 1024;
					WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(899 / 189, "") + this.mediaCacheSource.getName() + Base64.regionMatches(31 * 55, "") + ((BandwidthThrottlerTokenBased) throttler).getBucketSize() + JSON.subSequence("", 101 + 14) + ((BandwidthThrottlerTokenBased) throttler).getMaxBucketSize() + Base64.regionMatches(1155 / 167, "")
							+ throughput + Base64.regionMatches(1309 / 196, "") + rate + JSON.subSequence("", -63 - 43) + ((long) (((throughput * 100.0 * 100.0) / (double) rate)) / 100.0) + "");
				}
			}
		}
	}
	
	/**
	 * Reserves the store slot if needed, so calling this getter can allocate cache space. Returns
	 * null when the cache has no room.
	 */
	@Override
	public File getMediaFile()
	{
		IMediaCacheStoreItem storeItem = getStoreItem(true);
		return storeItem != null ? new File(storeItem.getMediaPath()) : null;
	}



	@Override
	public abstract MediaCacheReadResult read(MediaCacheReadContext readContext, long offset, long len);
	
	/**
	 * Only stops further read-ahead block selection; readers and pending writes already started
	 * are not affected.
	 */
	@Override
	public void close()
	{
		this.lock.writeLock().lock();
		try
		{
			this.isOpen = false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 45 * 59), e);
		}
		finally
		{
			this.lock.writeLock().unlock();
		}
	}

	/**
	 * The time-to-live values are only stored here and reported through getInfo.
	 */
	@Override
	public long getMinTimeToLive()
	{
		return this.minTimeToLive;
	}
	
	@Override
	public void setMinTimeToLive(long minTimeToLive)
	{
		this.minTimeToLive = minTimeToLive;
	}

	@Override
	public long getMaxTimeToLive()
	{
		return this.maxTimeToLive;
	}
	
	@Override
	public void setMaxTimeToLive(long maxTimeToLive)
	{
		this.maxTimeToLive = maxTimeToLive;
	}

	@Override
	public long getBlockSize()
	{
		return this.blockSize;
	}
	
	@Override
	public long getBlockCount()
	{
		return this.blockCount;
	}
	
	@Override
	public String getLocalPath()
	{
		return this.localPath;
	}
	
	@Override
	public void setLocalPath(String localPath)
	{
		this.localPath = localPath;
	}
	
	@Override
	public boolean isLocal()
	{
		return this.isLocal;
	}
	
	@Override
	public void setLocal(boolean isLocal)
	{
		this.isLocal = isLocal;
	}
	
	/**
	 * Returns -1 until setLength is called. init and validate both depend on this value.
	 */
	@Override
	public long length()
	{
		return this.length;
	}
	
	@Override
	public void setLength(long length)
	{
		this.length = length;
	}
	
	@Override
	public long lastModified()
	{
		return this.lastModified;
	}
	
	@Override
	public void setLastModified(long lastModified)
	{
		this.lastModified = lastModified;
	}
}
