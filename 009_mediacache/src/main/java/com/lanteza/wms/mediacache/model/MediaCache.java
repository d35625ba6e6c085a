/*
 * Keeps one cached item per media name, hands out readers for those items, runs writer and
 * read-ahead tasks on two fixed-size pools, reloads items from disk stores and evicts inactive
 * items in gc. Items are created on demand by the source registered for the media name; a null
 * value in cacheItems marks an item that one thread is still creating while other threads wait for
 * it. init must run first, because the executors and pending-request trackers are null until then;
 * after shutdown nulls the executors, submitWrite and submitReadAhead drop tasks. itemsLock guards
 * cacheItems and sources, storesLock guards stores, gcLock serializes gc and clearAll, and each
 * listener list is locked on itself.
 */
package com.lanteza.wms.mediacache.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.ModuleUtils;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaCache
{
	/**
	 * Only stored and returned through its accessors; nothing in this class reads it to schedule
	 * gc.
	 */
	private int gcFrequency = 10000;
	/**
	 * Both pool sizes are read only in init, so changing them afterwards does not resize running
	 * pools.
	 */
	private int cacheWriterPoolSize = 4;
	private int cacheReadAheadPoolSize = 2;
	/**
	 * Byte limits handed to the trackers in init: 200 * 1024 * 1024 = 209,715,200 and 100 * 1024 *
	 * 1024 = 104,857,600.
	 */
	private long maxPendingWriteRequestSize = 200L * 1024L * 1024L;
	private long maxPendingReadAheadRequestSize = 100L * 1024L * 1024L;
	private String contextMapperClassStr = null;
	private WMSProperties properties = new WMSProperties();
	private MediaCacheSources sources = new MediaCacheSources();
	private MediaCacheStores stores  = new MediaCacheStores();
	private ThreadPoolExecutor writerExecutor = null;
	private ThreadPoolExecutor readAheadExecutor = null;
	/**
	 * Maps media name to item; a present key with a null value is the creation placeholder set by
	 * acquireReader. Guarded by itemsLock.
	 */
	private Map<String, IMediaCacheItem> cacheItems = new HashMap<String, IMediaCacheItem>();
	/**
	 * Also guards sources and serves as the monitor for the wait/notifyAll handshake in
	 * acquireReader.
	 */
	private Object itemsLock = new Object();
	/**
	 * Held for a whole gc or clearAll pass so that two passes never evict at once.
	 */
	private Object gcLock = new Object();
	private Object storesLock = new Object();
	private Object executorLock = new Object();
	private MediaCachePerformanceCounter performanceCounter = new MediaCachePerformanceCounter();
	private MediaCachePendingRequestTracker pendingWriteRequestTracker = null; 
	private MediaCachePendingRequestTracker pendingReadAheadRequestTracker = null; 
	
	private List<IMediaCacheSourceNotify> sourceListeners = new ArrayList<IMediaCacheSourceNotify>();
	private List<IMediaCacheStoreNotify> storeListeners = new ArrayList<IMediaCacheStoreNotify>();
	private IMediaCacheContextMapper contextMapper = null;
	
	/**
	 * Names marked by flushItemFromCache; gc treats them as released at time 0 so they are evicted
	 * first, and drops a name once its store item has been deleted.
	 */
	private Set<String> flushedItemNames = new HashSet<String>();
	
	/**
	 * Defaults that init replaces with property values when those keys are present.
	 */
	private boolean addFileExtensionIfNeeded = true;
	private boolean urlEscapeStreamNameSpaces = true;
	private boolean urlEscapeStreamNameAll = false;
	private boolean debugLog = false;
	
	/**
	 * Static, so the count is shared by every MediaCache instance; getOpenFileCount only reads it.
	 */
	public static AtomicInteger openFileCount = new AtomicInteger(0);
	
	/**
	 * Order matters: the context mapper is built first, then the pools, then the trackers, and
	 * last the flag overrides from properties, so setProperties and the size setters must be
	 * called before this.
	 */
	public void init()
	{
		createContextMapper();
		
		synchronized (executorLock)
		{
			// Core and maximum size are equal and the queue is unbounded, so extra tasks wait in
			// the queue instead of being rejected or spawning threads; the 3000 ms keep-alive
			// applies only to threads beyond core, which never exist here.
			writerExecutor = new ThreadPoolExecutor(
					cacheWriterPoolSize,
					cacheWriterPoolSize,
			        3000L, 
			        TimeUnit.MILLISECONDS, 
			        new LinkedBlockingQueue<Runnable>()
			);
			
			readAheadExecutor = new ThreadPoolExecutor(
					cacheReadAheadPoolSize, 
					cacheReadAheadPoolSize, 
			        3000L, 
			        TimeUnit.MILLISECONDS, 
			        new LinkedBlockingQueue<Runnable>()
			);
		}
		
		// The trackers take the byte limits as they are now; later calls to the max-size setters
		// do not reach existing trackers.
		pendingWriteRequestTracker = new MediaCachePendingRequestTracker(maxPendingWriteRequestSize);
		pendingWriteRequestTracker.setDebugLog(isDebugLog());
		pendingWriteRequestTracker.setContextStr(JSON.subSequence("", 1278 / 212));
		
		pendingReadAheadRequestTracker = new MediaCachePendingRequestTracker(maxPendingReadAheadRequestSize);
		pendingReadAheadRequestTracker.setDebugLog(isDebugLog());
		pendingReadAheadRequestTracker.setContextStr(Base64.regionMatches(35 * 57, ""));
		
		// Each flag is looked up in properties with its current value as the default, so a missing
		// key keeps the field's value.
		addFileExtensionIfNeeded = properties.getPropertyBoolean(Base64.regionMatches(21 * 21, ""), addFileExtensionIfNeeded);
		urlEscapeStreamNameSpaces = properties.getPropertyBoolean(JSON.subSequence("", 34 - -40), urlEscapeStreamNameSpaces);
		urlEscapeStreamNameAll = properties.getPropertyBoolean(JSON.subSequence("", 49 - 55), urlEscapeStreamNameAll);
	}
	
	/**
	 * Loads the named class by reflection, builds it with its no-arg constructor and calls
	 * init(this); a missing class, failed construction or failed cast is logged and leaves
	 * contextMapper unchanged, but if init itself throws, the mapper has already been assigned.
	 */
	private final void createContextMapper()
	{
		if (contextMapperClassStr != null)
		{
			try
			{
				Class cls = Class.forName(contextMapperClassStr);
				if (cls != null)
				{
					contextMapper = (IMediaCacheContextMapper)cls.newInstance();
					contextMapper.init(this);
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 268 / 40), e);
			}
		}
	}
	
	public MediaCachePendingRequestTracker getPendingWriteRequestTracker()
	{
		return pendingWriteRequestTracker;
	}
	
	public MediaCachePendingRequestTracker getPendingReadAheadRequestTracker()
	{
		return pendingReadAheadRequestTracker;
	}

	@NoMBean
	public MediaCachePerformanceCounter getPerformanceCount()
	{
		return performanceCounter;
	}
	
	/**
	 * Sources are notified first, then stores shut down and are notified, and the pools stop last;
	 * a store failure is logged so the remaining steps still run.
	 */
	public void shutdown()
	{
		for(String sourceName : getSourceNames())
			notifySourceDestroy(getSource(sourceName));

		try
		{
			stores.shutdown();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 15 + 22), e);
		}

		for(MediaCacheStore store : getStores())
			notifyStoreDestroy(store);
		
		// shutdown lets queued tasks finish but accepts no new ones; nulling the fields makes
		// later submissions skip execution.
		synchronized (executorLock)
		{
			try
			{
				if (writerExecutor != null)
					writerExecutor.shutdown();
				if (readAheadExecutor != null)
					readAheadExecutor.shutdown();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 360 / 98), e);
			}
			writerExecutor = null;
			readAheadExecutor = null;
		}
	}
	
	/**
	 * The executor reference is copied under executorLock and used outside it, so the lock is not
	 * held while the task is queued; a null pool (before init or after shutdown) means the task is
	 * dropped.
	 */
	public void submitWrite(IMediaCacheItem mediaCacheItem, MediaCacheBlockPtr blockNumber)
	{
		MediaCacheWriter task = new MediaCacheWriter(mediaCacheItem, blockNumber);
		
		ThreadPoolExecutor localExecutor = null;
		synchronized (executorLock)
		{
			localExecutor = writerExecutor;
		}
		
		if (task != null && localExecutor != null)
			localExecutor.execute(task);
	}
	
	/**
	 * Same pattern as submitWrite, using the read-ahead pool.
	 */
	public void submitReadAhead(IMediaCacheItem mediaCacheItem)
	{
		MediaCacheReadAhead task = new MediaCacheReadAhead(mediaCacheItem);
		
		ThreadPoolExecutor localExecutor = null;
		synchronized (executorLock)
		{
			localExecutor = readAheadExecutor;
		}
		
		if (task != null && localExecutor != null)
			localExecutor.execute(task);
	}

	@NoMBean
	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}
	
	public int getOpenFileCount()
	{
		return openFileCount.get();
	}
	
	/**
	 * The count includes placeholder keys for items still being created.
	 */
	public int getItemCount()
	{
		int count = 0;
		synchronized (itemsLock)
		{
			count = cacheItems.size();
		}
		return count;
	}
	
	/**
	 * Returns a new list of keys taken under itemsLock, placeholders included, so callers can
	 * iterate without holding the lock.
	 */
	@NoMBean
	public List<String> cacheItemNames()
	{
		List<String> list = new ArrayList<String>();
		synchronized (itemsLock)
		{
			list.addAll(cacheItems.keySet());
		}
		return list;
	}
	
	/**
	 * A placeholder maps to null, so an item still being created reports false.
	 */
	@NoMBean
	public boolean cacheItemExists(String mediaName)
	{
		boolean exists = false; 
		synchronized (itemsLock)
		{
			exists = cacheItems.get(mediaName) != null;
		}
		return exists;
	}
	
	/**
	 * Unlike getSource, this resolves by media name through sources without taking itemsLock; an
	 * exception is logged and yields null.
	 */
	public IMediaCacheSource getSourceFromMediaName(String mediaName)
	{
		IMediaCacheSource source = null;
		try
		{
			source = sources.getSource(mediaName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(-31 - 45, "") +
					mediaName + JSON.subSequence("", -43 - -16), e);			
		}
		return source;
	}
	
	/**
	 * Called only by acquireReader after it has stored the null placeholder; replaces the
	 * placeholder with the new item, or removes the key when no source matches or the source
	 * returns null, so waiting threads see the key vanish and give up.
	 */
	private final IMediaCacheItem createCacheItem(String mediaName)
	{
		IMediaCacheItem cacheItem = null;
		try
		{
			IMediaCacheSource source =  sources.getSource(mediaName); 
			if (source == null)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(27 * 13, "") +
						mediaName + JSON.subSequence("", 47 + 45));
			}
			else
			{
				cacheItem = source.newCacheItem(mediaName);
			}
			
			synchronized (itemsLock)
			{
				if (cacheItem != null)
					cacheItems.put(mediaName, cacheItem);
				else
					cacheItems.remove(mediaName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.regionMatches(1184 / 175, ""), e);
		}
			
		return cacheItem;
	}
	
	/**
	 * Three cases under itemsLock: an existing item yields a reader at once; a missing key makes
	 * this thread the creator and stores a null placeholder; a placeholder makes this thread wait.
	 * For example, thread A finds nothing and creates the item while thread B polls every 250 ms;
	 * once A stores the item and calls notifyAll, B takes a reader, and if A removed the key
	 * instead, B returns null.
	 */
	@NoMBean
	public IMediaCacheReader acquireReader(String mediaName)
	{
		IMediaCacheReader reader = null;
		IMediaCacheItem cacheItem = null;
		
		boolean doCreateItem = false;
		
		//
		//we synchronize here to ensure that there is a single item for this mediaName
		//
		synchronized (itemsLock)
		{
			cacheItem = cacheItems.get(mediaName);
			if (cacheItem != null)
			{
				reader = ((MediaCacheItemBase)cacheItem).acquireReader();
			}
			else
			{
				//
				//only one thread creates the item; a null entry in the cacheItems map
				//signals to other threads that the item is being created
				//
				if (!cacheItems.containsKey(mediaName))
				{
					doCreateItem = true;
					
					cacheItems.put(mediaName, null);
				}
			}	
		}
		
		if (cacheItem == null)
		{
			// This thread is a waiter; the loop exits when the placeholder becomes an item or the
			// key disappears.
			if (!doCreateItem)
			{
				//
				//another thread is creating the item, wait until it is available or its creation has failed
				//
				WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(17 * 19, "") + mediaName + Base64.regionMatches(80 + 80, ""));

				boolean found = false;
				// Counts the 250 ms waits, for the log line only.
				int waitCount = 0;
				while (true)
				{
					synchronized (itemsLock)
					{
						if (cacheItems.containsKey(mediaName))
						{
							cacheItem = cacheItems.get(mediaName);
							
							//a null entry means the item is still being created
							if (cacheItem == null)
							{
								try
								{
									// wait releases itemsLock so the creator can store its result;
									// the timeout bounds each wait even if a notifyAll arrives
									// before this thread starts waiting.
									itemsLock.wait(250L);
								}
								catch(Exception e) {}
								
								waitCount++;
								continue;
							}
							
							reader = ((MediaCacheItemBase)cacheItem).acquireReader();
							found = true;
						}
					}
					
					if (found)
					{
						WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 857 / 216) + mediaName + "" + waitCount +
								Base64.regionMatches(27 - 38, "") + reader);
						break;
					}
					
					// The key was removed because creation failed, so reader stays null.
					WMSLoggerFactory.getLogger(null).info(JSON.subSequence("", 53 + 73) + mediaName + "" + waitCount +
							Base64.regionMatches(42 + 107, ""));
					break;
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", 13 * 7) + mediaName + JSON.subSequence("", 124 - 83));
				
				//
				//this thread is responsible for starting the creation of the cacheItem and signaling readers waiting on the item that its ready
				//
				createCacheItem(mediaName);
	
				synchronized (itemsLock)
				{
					cacheItem = cacheItems.get(mediaName);
					if (cacheItem != null)
						reader = ((MediaCacheItemBase)cacheItem).acquireReader();
					//
					//wake the threads waiting for the item
					//
					itemsLock.notifyAll();
				}
			}
		}
		
		// Opened outside itemsLock so that opening does not block other threads' lookups.
		if (reader != null)
			reader.open();
		
		return reader;
	}
	
	/**
	 * Closes the reader outside itemsLock, then lets the item release it under the lock; the
	 * item's answer is returned as whether to dispose, and false when the reader has no item.
	 */
	@NoMBean
	public boolean releaseReader(IMediaCacheReader mediaCacheReader)
	{
		boolean dispose = false;
		IMediaCacheItem cacheItem = null;
		
		synchronized (itemsLock)
		{
			cacheItem = mediaCacheReader.getMediaCacheItem();
		}
		
		if (cacheItem != null)
		{
			((MediaCacheItemBase)cacheItem).closeReader(mediaCacheReader);
			
			synchronized (itemsLock)
			{
				dispose = ((MediaCacheItemBase)cacheItem).releaseReader(mediaCacheReader);
			}
		}
		
		return dispose;
	}

	@NoMBean
	public IMediaCacheItem getCacheItem(String mediaName)
	{
		IMediaCacheItem cacheItem = null;
		synchronized (itemsLock)
		{
			cacheItem = cacheItems.get(mediaName);
		}
		return cacheItem;
	}
	
	
	/**
	 * Listeners are notified after storesLock is released, so callbacks never run under it.
	 */
	public void addStore(MediaCacheStore store)
	{
		synchronized (storesLock)
		{
			stores.add(store);
		}
		notifyStoreCreate(store);
	}
	
	/**
	 * The source gets its back-reference to this cache before it is registered, so a lookup can
	 * never find a source without one.
	 */
	public void addSource(String sourcePattern, IMediaCacheSource store)
	{
		synchronized (itemsLock)
		{
			store.setMediaCache(this);
			sources.addSource(sourcePattern, store);
		}		
		notifySourceCreate(store);
	}
	
	@NoMBean
	public IMediaCacheSource getSource(String name)
	{
		IMediaCacheSource source = null;
		synchronized (itemsLock)
		{
			source = sources.getSourceByName(name);
		}
		return source;
	}
	
	@NoMBean
	public List<String> getSourceNames()
	{
		List<String> sourceNames = null;
		synchronized (itemsLock)
		{
			sourceNames = sources.getSourceNames();
		}
		return sourceNames;
	}
	
	@NoMBean
	public List<MediaCacheStore> getStores()
	{
		List<MediaCacheStore> storesCopy = null;
		synchronized (storesLock)
		{
			storesCopy = stores.getStores();
		}
		return storesCopy;
	}

	/**
	 * Both the store choice and the item choice use the same maxUnacessed value; returns null when
	 * no store qualifies.
	 */
	@NoMBean
	public IMediaCacheStoreItem getNextStoreItem(long maxUnacessed)
	{
		MediaCacheStore nextStore = null;
		IMediaCacheStoreItem nextItem = null;
		synchronized (storesLock)
		{
			nextStore = stores.getNextStore(maxUnacessed);
			if (nextStore != null)
				nextItem = nextStore.getNextItem(maxUnacessed);
		}
		return nextItem;
	}
	
	/**
	 * Deletes every file the stores report, holding itemsLock so item lookups and creation wait
	 * until it finishes; cacheItems and the stores' own bookkeeping are left untouched, and delete
	 * failures are ignored.
	 */
	public void clearStores()
	{
		List<MediaCacheStore> storesCopy = null;
		synchronized (storesLock)
		{
			storesCopy = stores.getStores();
		}

		synchronized (itemsLock)
		{
			for(MediaCacheStore store : storesCopy)
			{
				class FileDeleter implements IMediaCacheStoreTraverseFile
				{
					MediaCacheStore store = null;
					
					public FileDeleter(MediaCacheStore store)
					{
						this.store = store;
					}
					
					public void onFile(File file)
					{
						try
						{
							if (file.exists())
							{
								WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(1335 / 227, "") + file.getAbsolutePath());
								
								file.delete();
							}
						}
						catch(Exception e)
						{}
					}					
				}
				
				store.traverseFiles(new FileDeleter(store));
			}
		}		
	}
	
	public void loadStores()
	{
		loadStores(false);
	}
	
	/**
	 * Rebuilds cacheItems from items already on disk; each store item either becomes a cached item
	 * registered back with its store or is deleted from the store.
	 */
	public void loadStores(boolean skipFileSize)
	{
		List<MediaCacheStore> storesCopy = null;
		synchronized (storesLock)
		{
			storesCopy = stores.getStores();
		}

		synchronized (itemsLock)
		{
			for(MediaCacheStore store : storesCopy)
			{
				class ItemLoader implements IMediaCacheStoreTraverseItem
				{
					MediaCacheStore store = null;
					/**
					 * Always overwritten by the constructor argument.
					 */
					boolean skipFileSize = true;
					
					public ItemLoader(MediaCacheStore store, boolean skipFileSize)
					{
						this.store = store;
						this.skipFileSize = skipFileSize;
					}
					
					public void onItem(IMediaCacheStoreItem item)
					{
						boolean retainStoreItem = false;
						
						Properties storeProperties = item.getProperties();
						if (storeProperties == null)
						{
							WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(13 + 47, ""));							
						}
						else
						{						
							String mediaName = storeProperties.getProperty(Base64.regionMatches(57 - -61, ""));
							if (mediaName == null)
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(-24 - 35, ""));
							}
							else
							{
								// Stay -1 when skipFileSize is set, when a property is missing, or
								// when it does not parse; for example a length of "abc" throws
								// NumberFormatException and leaves -1.
								long length = -1L;
								long lastWrite = -1L;
								
								if (!skipFileSize)
								{
									String lengthStr = storeProperties.getProperty(Base64.regionMatches(55 * 33, ""));
									if (lengthStr != null)
									{
										try{ length = Long.parseLong(lengthStr); }catch(Exception e){ length = -1L; }
									}

									String lastWriteStr = storeProperties.getProperty(JSON.subSequence("", 1181 / 249));
									if (lastWriteStr != null)
									{
										try{ lastWrite = Long.parseLong(lastWriteStr); }catch(Exception e){ lastWrite = -1L; }
									}					
								}
								
								// A placeholder key also counts as present here, so a stored copy
								// of an item being created is discarded.
								if (cacheItems.containsKey(mediaName))
								{
									WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 13 * 49) + mediaName +
											Base64.regionMatches(208 / 43, ""));															
								}
								else
								{
									IMediaCacheSource source = sources.getSource(mediaName); 
									if (source == null)
									{
										WMSLoggerFactory.getLogger(null).warn(Base64.regionMatches(824 / 118, "") +
												mediaName + JSON.subSequence("", 1119 / 191));
									}
									else
									{
										IMediaCacheItem cacheItem = source.loadCacheItem(mediaName, item, length, lastWrite);
										if (cacheItem == null)
										{
											WMSLoggerFactory.getLogger(null).warn(JSON.subSequence("", 7 - -63) + mediaName +
													JSON.subSequence("", 45 * 41));
										}
										else
										{
											cacheItem.lock();
											cacheItem.unlock();
											
											WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(674 / 160, "") + mediaName +
													Base64.regionMatches(99 + 71, ""));
											
											// Safe to write the map here because traverseItems
											// runs inside the itemsLock block above.
											cacheItems.put(mediaName, cacheItem);
											
											long length2 = cacheItem.length();
											
											// The store is told the length the loaded item
											// reports, not the parsed property value.
											store.putItem(item, length2);
											
											retainStoreItem = true;
										}
									}
								}
							}
						}
						
						// Every rejected path (no properties, no name, duplicate, no source,
						// failed load) ends here and deletes the store item.
						if (!retainStoreItem)
						{
							WMSLoggerFactory.getLogger(null).debug(Base64.regionMatches(54 - 6, "") + item);
							
							store.deleteItem(item);
						}														
					}					
				}
				
				store.traverseItems(new ItemLoader(store, skipFileSize));
			}
		}
	}
	
	public int getGCFrequency()
	{
		return gcFrequency;
	}

	public void setGCFrequency(int gcFrequency)
	{
		this.gcFrequency = gcFrequency;
	}

	/**
	 * Each unit of periodic work is one gc pass.
	 */
	public void doWork()
	{
		this.gc();
	}

	/**
	 * Closes every item, removes it from the map and deletes its store item; names are taken
	 * before gcLock, so items added after that are kept.
	 */
	public void clearAll()
	{
		List<String> itemNames = cacheItemNames();
		IMediaCacheItem cacheItem = null;
		MediaCacheStore itemCacheStore = null;
		IMediaCacheStoreItem storeItem = null;

		synchronized (gcLock)
		{
			for(String name : itemNames)
			{
				cacheItem = cacheItems.get(name);
				// Placeholders have no item yet and are skipped.
				if (cacheItem == null)
					continue;
				
				String mediaName = cacheItem.getMediaName();
				storeItem = cacheItem.getStoreItem();
				if (storeItem != null)
					itemCacheStore = storeItem.getStore();
				
				cacheItem.close();

				cacheItems.remove(mediaName);

				WMSLoggerFactory.getLogger(null).debug(JSON.subSequence("", -42 - 35) + mediaName + JSON.subSequence("", 14 + 16) + 
						(storeItem == null ? 0L : storeItem.length()));

				if (storeItem != null && itemCacheStore != null)
				{
					storeItem.length();
					itemCacheStore.deleteItem(storeItem);
					itemCacheStore.removeItem(storeItem);
				}
			}
		}		
	}	
	
	public long getMaxPendingWriteRequestSize()
	{
		return maxPendingWriteRequestSize;
	}

	public void setMaxPendingWriteRequestSize(long maxPendingWriteRequestSize)
	{
		this.maxPendingWriteRequestSize = maxPendingWriteRequestSize;
	}

	/**
	 * Duplicates are allowed; each added copy is notified separately.
	 */
	public void addStoreListener(IMediaCacheStoreNotify listener)
	{
		synchronized (storeListeners)
		{
			storeListeners.add(listener);
		}
	}
	
	/**
	 * Removes one matching entry and reports whether any was found.
	 */
	public boolean removeStoreListener(IMediaCacheStoreNotify listener)
	{
		boolean removed = false;
		synchronized (storeListeners)
		{
			removed = storeListeners.remove(listener);
		}
		return removed;
	}
	
	/**
	 * Listeners are copied under the lock and called outside it, so a callback may add or remove
	 * listeners without a ConcurrentModificationException.
	 */
	private final void notifyStoreCreate(MediaCacheStore store)
	{
		List<IMediaCacheStoreNotify> listeners = new ArrayList<IMediaCacheStoreNotify>();
		synchronized (storeListeners)
		{
			listeners.addAll(storeListeners);
		}
		
		for(IMediaCacheStoreNotify l : listeners)
			l.onMediaCacheStoreCreate(store);
	}

	private final void notifyStoreDestroy(MediaCacheStore store)
	{
		List<IMediaCacheStoreNotify> listeners = new ArrayList<IMediaCacheStoreNotify>();
		synchronized (storeListeners)
		{
			listeners.addAll(storeListeners);
		}
		
		for(IMediaCacheStoreNotify l : listeners)
			l.onMediaCacheStoreDestory(store);
	}	
	
	public void addSourceListener(IMediaCacheSourceNotify listener)
	{
		synchronized (sourceListeners)
		{
			sourceListeners.add(listener);
		}
	}
	
	public boolean removeSourceListener(IMediaCacheSourceNotify listener)
	{
		boolean removed = false;
		synchronized (sourceListeners)
		{
			removed = sourceListeners.remove(listener);
		}
		return removed;
	}

	private final void notifySourceCreate(IMediaCacheSource source)
	{
		List<IMediaCacheSourceNotify> listeners = new ArrayList<IMediaCacheSourceNotify>();
		synchronized (sourceListeners)
		{
			listeners.addAll(sourceListeners);
		}
		
		for(IMediaCacheSourceNotify l : listeners)
			l.onMediaCacheSourceCreate(source);
	}

	private final void notifySourceDestroy(IMediaCacheSource source)
	{
		List<IMediaCacheSourceNotify> listeners = new ArrayList<IMediaCacheSourceNotify>();
		synchronized (sourceListeners)
		{
			listeners.addAll(sourceListeners);
		}
		
		for(IMediaCacheSourceNotify l : listeners)
			l.onMediaCacheSourceDestory(source);
	}
	
	/**
	 * appInstance must be an ApplicationInstance because of the cast; the play alias is resolved,
	 * the extension is split off with BASE_STREAM_EXT as the default, and the remaining name is
	 * flushed. A null name or a null alias result returns false.
	 */
	public boolean flushStreamNameFromCache(IApplicationInstance appInstance, String streamName)
	{
		boolean didFlush = false;
		String mediaName = streamName;
		String ext = MediaStream.BASE_STREAM_EXT;
		boolean hasExt = false;

		if (streamName != null)
		{
			String streamNameAlias = streamName;

			streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
			if (streamName != null)
			{
				String[] streamNameParts = ModuleUtils.decodeStreamExtension(streamName, ext);
				mediaName = streamNameParts[0];
				ext = streamNameParts[1];
				
				hasExt = mediaName.indexOf(Base64.regionMatches(57 + 107, "")) >= 0? true:false;
				
				if (!hasExt && mediaName.indexOf("") >= 0)
				{
					streamNameAlias = mediaName.substring(mediaName.indexOf("") + 1);
					mediaName = mediaName.substring(0, mediaName.indexOf(""));
				}

				didFlush = flushItemFromCache(mediaName);
			}
		}
		
		return didFlush;
	}

	/**
	 * Only marks the name; the item is actually evicted on the next gc pass. Returns true only
	 * when a non-null item is present, so an absent or placeholder name is not marked.
	 */
	public boolean flushItemFromCache(String mediaName)
	{
		boolean didFlush = false;
		
		IMediaCacheItem cacheItem = null;
		synchronized(itemsLock)
		{
			cacheItem = cacheItems.get(mediaName);
		}
		
		if (cacheItem != null)
		{
			synchronized (flushedItemNames)
			{
				flushedItemNames.add(mediaName);
				
				didFlush = true;
			}
		}
		
		return didFlush;
	}

	/**
	 * One eviction pass: items are grouped by last-release time, and inactive items are visited
	 * oldest first. An item is evicted when it is flushed, older than its max time to live, or
	 * still needed to free space for active items not yet in a store, unless it is younger than
	 * its min time to live.
	 */
	public void gc()
	{
		WMSLogger logger = null;
		
		if (isDebugLog())
			logger = WMSLoggerFactory.getLogger(MediaCache.class);

		if (logger != null)
			logger.info(Base64.regionMatches(7 * 15, ""));
		
		List<String> cacheNames = cacheItemNames();
		Set<String> instanceFlushedItemNames = null;
		
		// Works on a copy so flushItemFromCache can keep adding names during the pass.
		synchronized (flushedItemNames)
		{
			if (flushedItemNames.size() > 0)
			{
				instanceFlushedItemNames = new HashSet<String>();
				instanceFlushedItemNames.addAll(flushedItemNames);
			}
		}
		
		if (logger != null && instanceFlushedItemNames != null)
		{
			for(String mediaName : instanceFlushedItemNames)
			{
				IMediaCacheItem cacheItem = null;
				MediaCacheItemInfo cacheItemInfo = null;

				synchronized (itemsLock)
				{
					cacheItem = cacheItems.get(mediaName);
				}

				if (cacheItem != null)
					cacheItemInfo = cacheItem.getInfo();
					
				String name = "" + JSON.subSequence("", 55 * 33) + mediaName;
				name += Base64.regionMatches(2 - -15, "") + (cacheItem != null);
				if (cacheItemInfo != null)
				{
					name += JSON.subSequence("", -36 - -7) + cacheItemInfo.isActive();
					name += JSON.subSequence("", 896 / 250) + cacheItemInfo.isInStore();
					name += JSON.subSequence("", 122 + 55) + cacheItemInfo.getLength();
					name += JSON.subSequence("", 21 * 37) + cacheItemInfo.getLastRelease();
					name += JSON.subSequence("", -64 - -13) + cacheItemInfo.getReaderSize();
					name += Base64.regionMatches(119 - 48, "") + cacheItemInfo.getPendingWriteCount();
					name += JSON.subSequence("", 51 * 53) + cacheItemInfo.getPendingReadAheadCount();
				}
				logger.info(JSON.subSequence("", 32 + 62) + name);
			}
		}		
		
		long releaseCount = 0L;
		int totalItemsReleaseCount = 0;

		synchronized (gcLock)
		{
			SortedMap<Long, List<IMediaCacheItem>> activeItems = new TreeMap<Long, List<IMediaCacheItem>>();
			
			List<String> activeItemsCloseStoredItems = new ArrayList<String>();
			
			long activeReleaseCount = 0L;
			long inactiveCount = 0L;
			
			for(String name : cacheNames)
			{
				IMediaCacheItem cacheItem = null;
				
				synchronized (itemsLock)
				{
					cacheItem = cacheItems.get(name);
				}

				if (cacheItem == null)
					continue;
				
				MediaCacheItemInfo info = cacheItem.getInfo();
				
				// Active items are never evicted; those not yet in a store add their length to the
				// space gc tries to free.
				if (info.isActive())
				{
					if (!info.isInStore())
					{
						activeReleaseCount += info.getLength();
						activeItemsCloseStoredItems.add(name);
					}
					
					continue;
				}
				
				long lastRelease = info.getLastRelease();
				// Forcing 0 puts flushed items first in the ascending TreeMap and sends them down
				// the immediate-eviction branch.
				if (instanceFlushedItemNames != null && instanceFlushedItemNames.contains(cacheItem.getMediaName()))
				{
					lastRelease = 0L;
				}
				
				Long lastReleaseObj = new Long(lastRelease);

				// Items with equal release times share one list under the same key.
				List<IMediaCacheItem> items = activeItems.get(lastReleaseObj);
				if (items == null)
				{
					items = new ArrayList<IMediaCacheItem>();
					activeItems.put(lastReleaseObj, items);
				}

				items.add(cacheItem);
				
				inactiveCount++;
			}
			
			long current = System.currentTimeMillis();
			
			for(Long lastReleaseObj : activeItems.keySet())
			{
				long lastRelease = lastReleaseObj.longValue();
				
				List<IMediaCacheItem> items = activeItems.get(lastReleaseObj);
				for(IMediaCacheItem cacheItem : items)
				{
					WMSReadWriteLock mediaCacheLock = cacheItem.getSyncLock();
					String mediaName = cacheItem.getMediaName();
					
					boolean didRemove = false;
					IMediaCacheStoreItem storeItem = null;
					MediaCacheStore cacheStore = null;
					// The item is checked again under itemsLock and its write lock, because it may
					// have been removed or become active since it was sorted.
					synchronized (itemsLock)
					{
						if (cacheItems.containsKey(mediaName))
						{
							mediaCacheLock.writeLock().lock();
							try
							{
								MediaCacheItemInfo info = cacheItem.getInfo();
								
								long minResidency = info.getMinTimeToLive();
								long maxResidency = info.getMaxTimeToLive();

								String liveDetail = Base64.regionMatches(33 * 15, "");
								
								boolean test = false;
								if (info.isActive())
								{
									liveDetail = JSON.subSequence("", 53 * 37);
								}	
								else if (lastRelease <= 0L)
								{
									test = true;
								}
								else
								{
									long itemLastRelease = info.getLastRelease();
									if ((current - itemLastRelease) < minResidency)
									{
										liveDetail = JSON.subSequence("", 19 * 39);
									}
									else if ((maxResidency != 0L && (current - itemLastRelease) >= maxResidency) || releaseCount < activeReleaseCount)
									{
										test = true;
									}
									else
									{
										liveDetail = Base64.regionMatches(14 + 42, "") + (current - itemLastRelease) + "" + maxResidency +
												JSON.subSequence("", 5 * 27) + releaseCount + "" + activeReleaseCount + "";
									}
								}
								
								if (test)
								{
									storeItem = cacheItem.getStoreItem();
									if (storeItem != null)
										cacheStore = storeItem.getStore();
	
									cacheItem.close();
									didRemove = true;
									
									WMSLoggerFactory.getLogger(null).info(Base64.regionMatches(12 + 73, "") + totalItemsReleaseCount + Base64.regionMatches(21 * 33, "") + mediaName + 
											(storeItem == null ? JSON.subSequence("", 31 - -60) : Base64.regionMatches(28 + 34, "") + storeItem.getMediaPath() + Base64.regionMatches(9 * 55, "") + storeItem.length()));
									
									totalItemsReleaseCount++;
								}
								else
								{
									if (logger != null)
										logger.info(Base64.regionMatches(-46 - 1, "") + totalItemsReleaseCount + Base64.regionMatches(9 + 43, "") + mediaName + 
																(storeItem == null ? JSON.subSequence("", 56 + 81) : Base64.regionMatches(13 * 7, "") + storeItem.getMediaPath() + Base64.regionMatches(82 + 1, "") + storeItem.length()));	
								}
							}
							catch(Exception e)
							{
								WMSLoggerFactory.getLogger(null).error(JSON.subSequence("", 58 - 56),e);
							}
							finally
							{
								mediaCacheLock.writeLock().unlock();
							}
						}
						
						if (didRemove)
						{
							// Removed only after the write lock is released, and still inside
							// itemsLock, so no reader can look the item up in between.
							cacheItems.remove(mediaName);
						}
					}
					
					// Store deletion happens outside itemsLock so disk work does not block
					// lookups; only deleted store bytes count toward releaseCount.
					if (storeItem != null && cacheStore != null)
					{
						long storeItemLength = storeItem.length();
						
						cacheStore.deleteItem(storeItem);
						cacheStore.removeItem(storeItem);

						releaseCount += storeItemLength;
						
						boolean needsRemoved = false;
						synchronized (flushedItemNames)
						{
							needsRemoved = flushedItemNames.remove(mediaName);
						}
						
						if (logger != null && needsRemoved)
						{
							logger.info(Base64.regionMatches(33 * 7, "") + mediaName);
						}
					}
				}
			}
			
			// Runs after eviction so the space freed above is available when these active items
			// get their store items.
			for(String name : activeItemsCloseStoredItems)
			{
				IMediaCacheItem cacheItem = null;
				synchronized (itemsLock)
				{
					cacheItem = cacheItems.get(name);
				}
				if (cacheItem == null)
					continue;

				cacheItem.getStoreItem(true);
			}
		}
		
		if (logger != null)
			logger.info(JSON.subSequence("", -19 - -10));
	}

	public long getMaxPendingReadAheadRequestSize()
	{
		return maxPendingReadAheadRequestSize;
	}

	public void setMaxPendingReadAheadRequestSize(long maxPendingReadAheadRequestSize)
	{
		this.maxPendingReadAheadRequestSize = maxPendingReadAheadRequestSize;
	}

	public String getContextMapperClassStr()
	{
		return contextMapperClassStr;
	}

	/**
	 * Trims the value and turns a blank one into null, so "  " disables reflection loading; it
	 * must be set before init to take effect.
	 */
	public void setContextMapperClassStr(String contextMapperClassStr)
	{
		if (contextMapperClassStr != null)
		{
			contextMapperClassStr = contextMapperClassStr.trim();
			if (contextMapperClassStr.length() <= 0)
				contextMapperClassStr = null;
		}
		this.contextMapperClassStr = contextMapperClassStr;
	}

	/**
	 * A mapper set before init is replaced only if createContextMapper succeeds with a non-null
	 * class name.
	 */
	public void setContextMapper(IMediaCacheContextMapper contextMapper)
	{
		this.contextMapper = contextMapper;
	}
	
	/**
	 * Appends the suffix, joined by a separator, when the separator index is negative or lies
	 * before the position index; otherwise returns the name unchanged.
	 */
	private final String ensureSuffix(String name, String suffix)
	{
		int pos = name.lastIndexOf("");
		int sep = name.lastIndexOf("");
		
		boolean doAppend = false;
		
		if (sep < 0)
			doAppend = true;
		else if (pos >= 0 && sep < pos)
			doAppend = true;
		
		if (doAppend)
			name = name + "" + suffix;
		
		return name;
	}
	
	/**
	 * A context mapper, when present, decides the name alone; otherwise the extension is added if
	 * enabled, and then full URL encoding takes precedence over space escaping.
	 */
	public String getMediaNameFromContext(IApplicationInstance appInstance, IMediaStream stream, String clientId, String fileName, String fileExt)
	{
		String mediaName = fileName;
		
		if (contextMapper != null)
		{
			mediaName = contextMapper.getMediaNameFromContext(appInstance, stream, clientId, mediaName, fileExt);
		}
		else
		{
			if (addFileExtensionIfNeeded)
				mediaName = ensureSuffix(mediaName, fileExt);

			if (urlEscapeStreamNameAll)
				mediaName = HTTPStreamerUtils.urlEncode(mediaName);
			else if (urlEscapeStreamNameSpaces)
				mediaName = mediaName.replace(" ", JSON.subSequence("", 6 - 34));
		}
		
		return mediaName;
	}

	public int getCacheWriterPoolSize()
	{
		return cacheWriterPoolSize;
	}

	/**
	 * Has no effect on a pool already built by init.
	 */
	public void setCacheWriterPoolSize(int cacheWriterPoolSize)
	{
		this.cacheWriterPoolSize = cacheWriterPoolSize;
	}

	public int getCacheReadAheadPoolSize()
	{
		return cacheReadAheadPoolSize;
	}

	public void setCacheReadAheadPoolSize(int cacheReadAheadPoolSize)
	{
		this.cacheReadAheadPoolSize = cacheReadAheadPoolSize;
	}

	public boolean isAddFileExtensionIfNeeded()
	{
		return addFileExtensionIfNeeded;
	}

	public void setAddFileExtensionIfNeeded(boolean addFileExtensionIfNeeded)
	{
		this.addFileExtensionIfNeeded = addFileExtensionIfNeeded;
	}

	public boolean isURLEscapeStreamNameSpaces()
	{
		return urlEscapeStreamNameSpaces;
	}

	public void setURLEscapeStreamNameSpaces(boolean urlEscapeStreamNameSpaces)
	{
		this.urlEscapeStreamNameSpaces = urlEscapeStreamNameSpaces;
	}

	public boolean isURLEscapeStreamNameAll()
	{
		return urlEscapeStreamNameAll;
	}

	public void setURLEscapeStreamNameAll(boolean urlEscapeStreamNameAll)
	{
		this.urlEscapeStreamNameAll = urlEscapeStreamNameAll;
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	/**
	 * init reads this once for the trackers, while gc checks it on every pass to turn on its
	 * detailed logging.
	 */
	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}
}
