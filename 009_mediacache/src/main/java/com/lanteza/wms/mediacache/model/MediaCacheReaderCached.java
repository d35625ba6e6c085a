/*
 * Serves reads of a cached media item block by block, taking each block from one of four places: a
 * fetch of that block another reader has already started (waiting for it to finish), the local
 * store file, a fresh source fetch that this call registers so others can wait on it and then
 * submits for writing, or a direct source read when the pending-write budget is full. Each read
 * advances the inherited position by the bytes copied and stops at the first block that cannot be
 * fully served. The store file handle is guarded by a single lock object, opened lazily, and
 * closed again after a read if close() ran meanwhile. After a read, read-ahead may be triggered,
 * at most once per block, and hits and misses are counted on both the cache-wide and the
 * per-source performance counters.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.RandomAccessFile;

public class MediaCacheReaderCached extends MediaCacheReaderBase implements IMediaCacheReader
{
	/**
	 * Item length captured by open(); read() clips requests against this snapshot, not against the
	 * live value that length() returns, so open() must run before read().
	 */
	protected long length = 0;
	/**
	 * Handle on the store file, guarded by lock; each successful open or close changes
	 * MediaCache.openFileCount by one.
	 */
	protected RandomAccessFile filePtr = null;
	/**
	 * Block id at which read-ahead was last triggered, so repeated reads within that block don't
	 * trigger it again; -1 means none yet.
	 */
	protected long lastReadAheadBlockId = -1;
	/**
	 * Set by close(); a store read that reopened the file checks it afterwards and closes the file
	 * again.
	 */
	protected boolean isClose = false;
	protected Object lock = new Object();
		
	public MediaCacheReaderCached()
	{
	}

	@Override
	public void open()
	{
		length = mediaCacheItem.length();
		openFile(mediaCacheItem.getMediaFile());
	}

	/**
	 * Replaces any current handle with a new one on the given file; with a null file or a failed
	 * open, filePtr stays null. Errors are logged, never thrown.
	 */
	private final void openFile(File file)
	{
		synchronized(lock)
		{
			if (filePtr != null)
			{
				try
				{
					filePtr.close();
					MediaCache.openFileCount.decrementAndGet();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 1043 / 242)+mediaCacheItem.getMediaName()+Base64.regionMatches(79 + 34, ""), e);
				}
				filePtr = null;
			}

			try
			{
				if (file != null)
				{
					filePtr = new WowzaRandomAccessFile(file, "");
					MediaCache.openFileCount.incrementAndGet();
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(1341 / 202, "")+mediaCacheItem.getMediaName()+Base64.regionMatches(41 - -13, ""), e);
			}
		}
	}

	/**
	 * Opens lazily and reports whether filePtr can now be used; synchronizing on lock again is
	 * reentrant, so callers already holding it are fine.
	 */
	private final boolean ensureOpen(File file)
	{
		synchronized(lock)
		{
			if (filePtr == null)
			{
				openFile(file);
			}
			return (filePtr != null);
		}
	}
	
	private final void closeFile()
	{
		synchronized(lock)
		{
			if (filePtr != null)
			{
				try
				{
					filePtr.close();
					MediaCache.openFileCount.decrementAndGet();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(41 + 35, ""), e);
				}
			}
			// Cleared even when close threw, so a failed handle is never reused.
			filePtr = null;		
		}
	}

	@Override
	public void close()
	{
		synchronized(lock)
		{
			closeFile();
			isClose = true;
		}
	}

	@Override
	public long length()
	{
		return mediaCacheItem.length();
	}

	@Override
	public long lastModified()
	{
		return mediaCacheItem.lastModified();
	}

	@Override
	public int read(byte[] buffer, int offset, int length)
	{
		int requestedLength = length;
		
		// Clips to the snapshot length: with length 1000, pos 900 and a request of 300, only 100
		// bytes are read.
		if (pos + length > this.length)
			length = (int) (this.length-pos);

		int count = 0;

		if (length <= 0)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(55 * 15, ""));
			return 0;
		}

		IMediaCacheSource mediaCacheSource = mediaCacheItem.getMediaCacheSource();
		MediaCache mediaCache = mediaCacheSource.getMediaCache();
		
		MediaCachePerformanceCounter perfmeonSource = mediaCache.getPerformanceCount();		
		MediaCachePerformanceCounter perfmeonReader = mediaCacheItem.getMediaCacheSource().getPerformanceCount();		
		
		File mediaFile = mediaCacheItem.getMediaFile();
	
		// Without a store file, the else branch reads the whole range straight from the source.
		if (mediaFile != null)
		{
			MediaCacheBlockPtr blockPtr = mediaCacheItem.getBlockPtr(pos, length);
			
			long blockId = blockPtr.getBlockId(); 
			long blockCount = blockPtr.getBlockCount();
			
			for(int i=0;i<blockCount;i++)
			{
				long blockSize = blockPtr.getBlockSize();
				// Example with block size 100, pos 250 and length 120, giving blocks 2 and 3:
				// block 2 has loc 200, writeLoc 250, writeLen min(120, 100-50)=50; block 3 has loc
				// 300, writeLoc 300, writeLen min(120-50, 100)=70.
				long loc = (blockId + i) * blockSize;
				long writeLoc = loc; 

				if (writeLoc < pos)
					writeLoc = pos;

				long writeLen = length - (writeLoc - pos);
				if (writeLen > blockSize - (writeLoc - loc))
					writeLen = blockSize - (writeLoc - loc);

				// fileLen is the block's full size in the media, shorter for the last block: with
				// length 1000 and block size 256, block 3 starts at 768 and holds 232 bytes.
				long fileLen = blockSize;
				if (loc + fileLen > this.length)
					fileLen = this.length - loc;

				MediaCacheBlockPtr buffPtr = null;
				boolean bFoundInStore = false;
				MediaCacheBlockPtr newPtr = null;
				WMSReadWriteLock syncLock = mediaCacheItem.getSyncLock();

				// The check for a pending fetch, the store lookup and the registration of a new
				// pending entry all happen under the item's write lock, so two readers using this
				// lock cannot both register the same block.
				syncLock.writeLock().lock();
				try
				{
					buffPtr = mediaCacheItem.getPendingWrites(blockId + i);
					if (buffPtr == null)
					{
						bFoundInStore = mediaCacheItem.isBlockInCache(blockId + i);
						if (!bFoundInStore)
						{
							MediaCachePendingRequestTracker mediaCachePendingWriteRequestTracker = mediaCache.getPendingWriteRequestTracker();
							// The tracker must accept fileLen more pending bytes; if it refuses,
							// newPtr stays null and the block is read from the source without
							// being cached.
							if (mediaCachePendingWriteRequestTracker.incPendingRequestSizeIfOK(fileLen))
							{
								newPtr = new MediaCacheBlockPtr();
								newPtr.blockId = blockId + i;
								newPtr.blockSize = blockSize;
								newPtr.blockCount = 1;
								newPtr.bufferOffset = 0;
								newPtr.bufferLen = fileLen;
								// readResult: 0 pending, 1 loaded, 2 failed
								newPtr.readResult = 0;
								newPtr.setPendingRequestTracker(mediaCachePendingWriteRequestTracker);
								mediaCacheItem.addPendingWrites(newPtr);
								mediaCacheItem.incPendingWriteCount();
							}
						}
					}
				}
				catch(Exception e)
				{
					String sErrors=Base64.regionMatches(5 + 90, "");
					Throwable wc = e;
					if (wc != null)
					{
						StackTraceElement[] stack = wc.getStackTrace();
						if (stack != null && stack.length > 0)
							sErrors = stack[0].getClassName() + "" + stack[0].getMethodName() + "" + stack[0].getFileName() + "" + stack[0].getLineNumber() + "";
						sErrors = wc.toString() + JSON.subSequence("", 59 * 45) + sErrors + ""; 
					}						
					
					WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 1 + 96)+sErrors+Base64.regionMatches(13 + 59, ""), e);
				}					
				finally
				{
					syncLock.writeLock().unlock();
				}

				// Any block not fully served ends the loop, so no block past a gap is read.
				boolean bReadCache = false;
				if (buffPtr != null)
				{
					perfmeonSource.incHitPendingWrites(writeLen);
					perfmeonReader.incHitPendingWrites(writeLen);
					
					perfmeonSource.incReadCache(writeLen);
					perfmeonReader.incReadCache(writeLen);
					
					bReadCache = true;

					byte[]	buffBytes = null;
					long 	buffOffset = 0;
					
					// Polls in 1 ms waits until the owner of the entry sets readResult to 1
					// (loaded) or 2 (failed); only on 1 is the buffer copied, on 2 this read stops
					// here.
					while(true)
					{
						synchronized (buffPtr)
						{
							if (buffPtr.getReadResult() == 0)
							{
								try
								{
									buffPtr.wait(1);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(47 * 43, ""), e);
								}
							}
						}
						synchronized (buffPtr)
						{
							int buffResult = buffPtr.getReadResult();
							if (buffResult != 0)
							{
								if (buffResult == 1)
								{
									buffBytes = buffPtr.getBuffer();
									buffOffset = buffPtr.getBufferOffset();
								}
								break;
							}
						}
					}
					
					if (buffBytes != null)
					{
						System.arraycopy(buffBytes, (int) (buffOffset + (writeLoc - loc)), buffer, (int) (offset + (writeLoc - pos)), (int) writeLen);
						count += writeLen;
					}
					else
						bReadCache = false;
				}						
				else
				{
					if (bFoundInStore)
					{
						perfmeonSource.incHitStore(writeLen);
						perfmeonReader.incHitStore(writeLen);

						perfmeonSource.incReadCache(writeLen);
						perfmeonReader.incReadCache(writeLen);
						
						int cnt = 0;
						int toRead = (int) writeLen;

						// Seek and reads run under lock so another thread on this reader cannot
						// move the file pointer between them.
						synchronized (lock)
						{
							if (ensureOpen(mediaFile))
							{
								try
								{
									filePtr.seek(writeLoc);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(26 - -38, "")+mediaCacheItem.getMediaName()+""+filePtr+""+buffer+JSON.subSequence("", 51 * 63), e);
								}

								// Loops until writeLen bytes are read, or read returns 0 or -1, or
								// throws (n stays 0).
								while (true)
								{
									int n = 0;
									try
									{
										n = filePtr.read(buffer, (int) (offset + (writeLoc - pos) + cnt), toRead);
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", -19 - 57)+mediaCacheItem.getMediaName()+""+filePtr+""+buffer+Base64.regionMatches(-21 + 86, ""), e);
									}
									if (n <= 0)
										break;
									cnt += n;
									toRead -= n;
									if (toRead <= 0)
										break;
								}
								
								// If close() ran while this read reopened the file, close it again
								// so the handle is not left open.
								if (isClose)
									closeFile();		
							}							
						}
						
						count += cnt;
						if (cnt == writeLen)
							bReadCache = true;
					}
					else if (newPtr != null)
					{
						boolean bSubmitSuccess = false;
						
						try
						{
							perfmeonSource.incMissNotInCache(writeLen);
							perfmeonReader.incMissNotInCache(writeLen);
							
							perfmeonSource.incReadSource(fileLen);
							perfmeonReader.incReadSource(fileLen);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(40 - -62, ""), e);
						}
												
						MediaCacheReadResult readResult = null;
						
						boolean bResult=false;
						
						try
						{
							// Fetches the whole block rather than just the requested part, so it
							// can be stored; success needs exactly fileLen bytes.
							readResult = mediaCacheItem.read(new MediaCacheReadContext(this), loc, (int) fileLen);
							
							bResult = readResult.len == fileLen;
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(46 + 18, ""), e);
						}
						
						if (bResult)
						{
							try
							{
								System.arraycopy(readResult.buffer, (int) (readResult.offset + (writeLoc - loc)), buffer, (int) (offset + (writeLoc - pos)), (int) writeLen);
								count += writeLen;
								bReadCache = true;
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(5 * 25, ""), e);
							}
						}
						
						try
						{
							// Publishing a result of 1 or 2 and notifying ends the polling of
							// other readers waiting on this entry; without it they would keep
							// polling.
							synchronized (newPtr)
							{
								if (bResult)
								{
									newPtr.buffer = readResult.buffer;
									newPtr.bufferOffset = readResult.offset;
									newPtr.readResult = 1;
								}
								else
								{
									newPtr.readResult = 2;
								}
								newPtr.notifyAll();
							}
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 33 * 45), e);
						}
						
						if (bResult)
						{
							try
							{
								// After a successful submit the pending entry stays registered;
								// this method removes it only when no submit happened.
								mediaCache.submitWrite(mediaCacheItem, newPtr);
								bSubmitSuccess = true;
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(337 / 49, ""), e);
							}							
						}
						
						// undo the pending write registration when the block will not be written to the store
						if (!bSubmitSuccess)
						{
							try
							{
								// Undo: release the bytes reserved with the tracker, then drop the
								// pending count and entry under the item's write lock.
								MediaCachePendingRequestTracker pendingRequestTracker = newPtr.getPendingRequestTracker();
								if (pendingRequestTracker != null)
									pendingRequestTracker.decPendingRequestSize(newPtr.getBufferLen());
								
								WMSReadWriteLock syncLockRevert = mediaCacheItem.getSyncLock();
								syncLockRevert.writeLock().lock();
								try
								{
									mediaCacheItem.decPendingWriteCount();
									mediaCacheItem.removePendingWrites(blockId + i);
								}
								catch(Exception e)
								{
									WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 1333 / 244), e);
								}					
								finally
								{
									syncLockRevert.writeLock().unlock();
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(888 / 168, ""), e);
							}
						}
					}
					else
					{
						// Pending budget full: read only the requested range from the source,
						// bypassing the store.
						perfmeonSource.incMissWriteFull(writeLen);
						perfmeonReader.incMissWriteFull(writeLen);
						
						perfmeonSource.incReadSource(writeLen);
						perfmeonReader.incReadSource(writeLen);
						
						long cnt = mediaCacheItem.read(new MediaCacheReadContext(this), writeLoc, buffer, offset + (int) (writeLoc - pos), (int) writeLen);
						count += cnt;
						if (cnt == writeLen)
							bReadCache = true;
					}
				}
				if (!bReadCache)
					break;
			}

			// Read-ahead is judged at the position just past the copied bytes, so a short read
			// triggers from where it stopped.
			if (mediaCacheSource.isReadAhead())
			{
				long readAheadLoc = pos + count;
				long readAheadBlockId = mediaCacheItem.posToBlock(readAheadLoc);
				if (readAheadBlockId != lastReadAheadBlockId)
				{
					int threshold = mediaCacheSource.getReadAheadThreshold();
					if (mediaCacheItem.isReadAheadTrigger(readAheadLoc, threshold))
					{
						lastReadAheadBlockId = readAheadBlockId;
						mediaCacheItem.tiggerReadAhead(readAheadLoc);						
					}
				}
			}
		}
		else
		{
			perfmeonSource.incMissStoreFull(length);
			perfmeonReader.incMissStoreFull(length);
			
			perfmeonSource.incReadSource(length);
			perfmeonReader.incReadSource(length);
			
			count += mediaCacheItem.read(new MediaCacheReadContext(this), pos, buffer, offset, length);
		}

		// pos advances only by what was copied, so after a short read the next read starts at the
		// first missing byte.
		pos += count;
		
		if (count != requestedLength)
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(683 / 198, "") + count + "" + requestedLength);
		}
		
		return count;	
	}
}
