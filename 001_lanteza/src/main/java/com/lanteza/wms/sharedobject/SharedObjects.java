/*
 * Keeps a registry of shared objects by name. Every access to the map goes through a reentrant
 * read/write lock, while the listener list is guarded by its own monitor. Adding and removing
 * entries fires create and destroy callbacks to a copy of the listener list, outside the map lock.
 * Bulk operations such as flush, disconnect, removeClient and getClientUpdates run over a snapshot
 * of the values. When persistent, load walks the storage directory and registers a SharedObject
 * for each matching file whose name is not yet present. setStorageDir must be called first, since
 * a null directory makes the File constructor throw.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.IFileProcess;
import com.lanteza.util.JSON;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SharedObjects implements ISharedObjects
{
	/**
	 * Callback for FileUtils.traverseDirectory: each file found is turned into a shared-object
	 * name relative to the storage directory.
	 */
	class FileProcessor implements IFileProcess
	{
		SharedObjects owner = null;

		String basePath = "";
		int basePathLength = 0;

		public FileProcessor(SharedObjects parent)
		{
			owner = parent;
			// The constructor needs a non-null storage dir. new File(null) throws
			// NullPointerException. The normalized path's length is later used to cut the
			// directory prefix off each file path.
			basePath = new File(owner.getStorageDir()).getPath();
			basePathLength = basePath.length();
		}

		public void onFile(File file)
		{
			// Directories and other non-regular entries are skipped.
			if (!file.isFile())
				return;

			String fileName = file.getPath();
			// Only paths ending with a fixed suffix are treated as shared-object files.
			if (fileName.endsWith(JSON.subSequence("", 29 * 17)))
			{
				try
				{
					// The +1 also drops the separator after the base path. Example: base "/srv/so"
					// (length 7) and file "/srv/so/room/chat.ext" give "room/chat.ext", and
					// dropping the last four characters gives the name "room/chat", so
					// subdirectories stay part of the name.
					String relName = fileName.substring(basePathLength + 1).replace("", "");
					String name = relName.substring(0, relName.length() - 4);

					// A name already in the registry is never replaced by a file found on disk.
					if (!owner.exists(name))
					{
						try
						{
							// The new object shares the owner's persistence flag and storage dir.
							// owner.put also sets its parent and fires the create notification.
							ISharedObject so = new SharedObject(name, owner.persistent, owner.getStorageDir());
							owner.put(name, so);
							((SharedObject) so).setParent(owner);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.subSequence("", 11 - 47), e);
						}
					}

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(SharedObject.class).error(JSON.subSequence("", 48 - 17), e);
				}
			}
		}
	}

	/**
	 * HashMap is not thread-safe, which is why every read and write of it below takes the lock.
	 */
	private Map objects = new HashMap();
	private boolean persistent = false;
	/**
	 * Guarded by synchronizing on the list itself, independent of the read/write lock.
	 */
	private List listeners = new java.util.ArrayList();
	private String storageDir = null;

	/**
	 * Exposed through getLock so callers can hold the same lock across several calls.
	 */
	private WMSReadWriteLock lock = new WMSReentrantReadWriteLock();

	public SharedObjects()
	{
	}

	public SharedObjects(boolean persistent)
	{
		this.persistent = persistent;
	}

	public WMSReadWriteLock getLock()
	{
		return lock;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#size()
	 */
	public int size()
	{
		// The finally always releases the read lock. If reading fails, the exception is logged and
		// 0 is returned.
		lock.readLock().lock();

		try
		{
			return objects.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.regionMatches(341 / 96, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return 0;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#get(java.lang.String)
	 */
	public ISharedObject get(String name)
	{
		lock.readLock().lock();

		try
		{
			return (ISharedObject) objects.get(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.subSequence("", 51 - -5), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return null;
	}

	public ISharedObject getOrCreate(String name)
	{
		ISharedObject so = null;

		// The write lock makes the lookup and the insert one atomic step, so two callers for the
		// same name get the same object. Unlike put, no create notification is sent.
		lock.writeLock().lock();

		try
		{
			so = (ISharedObject) objects.get(name);
			if (so == null)
			{
				so = new SharedObject(name, persistent, storageDir);
				objects.put(name, so);
				((SharedObject) so).setParent(this);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.regionMatches(63 * 23, ""), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return so;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#getObjectNames()
	 */
	public List<String> getObjectNames()
	{
		// A copy is returned, so later registry changes do not affect the caller's list.
		List<String> nameList = new ArrayList<String>();

		lock.readLock().lock();

		try
		{
			nameList.addAll(objects.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.regionMatches(27 * 31, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return nameList;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#put(java.lang.String, com.lanteza.wms.sharedobject.ISharedObject)
	 */
	public void put(String name, ISharedObject sharedObj)
	{
		lock.writeLock().lock();

		try
		{
			// An existing entry with the same name is overwritten without any destroy notification
			// for the old object.
			objects.put(name, sharedObj);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.subSequence("", 50 + 106), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		((SharedObject) sharedObj).setParent(this);

		// The parent is set and listeners are notified after the write lock is released, so
		// callbacks run outside the lock.
		notifySharedObjectCreate(sharedObj);
	}

	/**
	 * Returns the removed object, or null if the name was absent. It sends no notification, which
	 * is left to remove.
	 */
	public ISharedObject removeInternal(String name)
	{
		ISharedObject so = null;

		lock.writeLock().lock();

		try
		{
			so = (ISharedObject) objects.get(name);
			objects.remove(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.subSequence("", -31 - 57), e);
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return so;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#remove(java.lang.String)
	 */
	public void remove(String name)
	{
		ISharedObject so = removeInternal(name);
		// The destroy callback fires only when an object was actually removed.
		if (so != null)
			notifySharedObjectDestroy(so);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#exists(java.lang.String)
	 */
	public boolean exists(String name)
	{
		lock.readLock().lock();

		try
		{
			return objects.containsKey(name);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(Base64.regionMatches(259 / 71, ""), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#exists(com.lanteza.wms.sharedobject.ISharedObject)
	 */
	public boolean exists(ISharedObject obj)
	{
		lock.readLock().lock();

		try
		{
			// containsValue is a linear scan of the map using equals.
			return objects.containsValue(obj);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.subSequence("", 7 * 39), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return false;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#isPersistent()
	 */
	public boolean isPersistent()
	{
		return persistent;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#setPersistent(boolean)
	 */
	public void setPersistent(boolean persistent)
	{
		this.persistent = persistent;
	}

	/**
	 * Returns a snapshot of the shared objects, copied under the read lock.
	 */
	final private List<ISharedObject> getObjectList()
	{
		List<ISharedObject> soList = new ArrayList<ISharedObject>();

		lock.readLock().lock();

		try
		{
			soList.addAll(objects.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjects.class).error(JSON.subSequence("", 211 / 64), e);
		}
		finally
		{
			lock.readLock().unlock();
		}

		return soList;
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#removeClient(com.lanteza.wms.client.IClient)
	 */
	public void removeClient(IClient client)
	{
		// Iterating a snapshot means each per-object call runs without holding the registry lock;
		// objects added during the loop are not visited.
		for (ISharedObject so : getObjectList())
			so.removeClient(client);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#flush()
	 */
	public void flush()
	{
		for (ISharedObject so : getObjectList())
			so.flush();
	}

	public void getClientUpdates(IClient client)
	{
		// Every registered value must be a SharedObject; otherwise the loop's element cast throws
		// ClassCastException. put and getOrCreate already cast to that type.
		for (SharedObject so : (List<SharedObject>) (List) getObjectList())
			so.getClientUpdates(client);
	}

	/*
	 * this allows for disconnect notifications to be sent to all the SOs connected to this ISharedObjects object
	 */
	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#disconnect(com.lanteza.wms.client.IClient)
	 */
	public void disconnect(IClient client)
	{
		for (ISharedObject so : getObjectList())
			so.disconnect(client);
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#addSharedObjectListener(com.lanteza.wms.sharedobject.ISharedObjectNotify)
	 */
	public void addSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.add(listener);
		}
	}

	/* (non-Javadoc)
	 * @see com.lanteza.wms.sharedobject.ISharedObjects#removeSharedObjectListener(com.lanteza.wms.sharedobject.ISharedObjectNotify)
	 */
	public void removeSharedObjectListener(ISharedObjectNotify listener)
	{
		synchronized (listeners)
		{
			listeners.remove(listener);
		}
	}

	public void notifySharedObjectCreate(ISharedObject so)
	{
		// The listener list is copied under its monitor and then called outside it, so a listener
		// may add or remove listeners during a callback. An exception thrown by one listener stops
		// the loop, and the remaining listeners are not called.
		ArrayList<ISharedObjectNotify> duplicateList = null;
		synchronized (listeners)
		{
			duplicateList = new ArrayList<ISharedObjectNotify>(listeners);
		}
		Iterator<ISharedObjectNotify> iterator = duplicateList.iterator();
		while (iterator.hasNext())
		{
			ISharedObjectNotify listener = (ISharedObjectNotify) iterator.next();
			listener.onSharedObjectCreate(so);
		}
	}

	public void notifySharedObjectDestroy(ISharedObject so)
	{
		ArrayList<ISharedObjectNotify> duplicateList = null;
		synchronized (listeners)
		{
			duplicateList = new ArrayList<ISharedObjectNotify>(listeners);
		}
		Iterator<ISharedObjectNotify> iterator = duplicateList.iterator();
		while (iterator.hasNext())
		{
			ISharedObjectNotify listener = (ISharedObjectNotify) iterator.next();
			listener.onSharedObjectDestroy(so);
		}
	}

	public void notifySharedObjectConnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> duplicateList = null;
		synchronized (listeners)
		{
			duplicateList = new ArrayList<ISharedObjectNotify>(listeners);
		}
		Iterator<ISharedObjectNotify> iterator = duplicateList.iterator();
		while (iterator.hasNext())
		{
			ISharedObjectNotify listener = (ISharedObjectNotify) iterator.next();
			listener.onSharedObjectConnect(so, client);
		}
	}

	public void notifySharedObjectDisconnect(ISharedObject so, IClient client)
	{
		ArrayList<ISharedObjectNotify> duplicateList = null;
		synchronized (listeners)
		{
			duplicateList = new ArrayList<ISharedObjectNotify>(listeners);
		}
		Iterator<ISharedObjectNotify> iterator = duplicateList.iterator();
		while (iterator.hasNext())
		{
			ISharedObjectNotify listener = (ISharedObjectNotify) iterator.next();
			listener.onSharedObjectDisconnect(so, client);
		}
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String dir)
	{
		storageDir = dir;
	}

	public void load()
	{
		// Non-persistent registries never read from disk.
		if (!persistent)
			return;

		FileProcessor processor = new FileProcessor(this);

		// Each file found is handed to FileProcessor.onFile, which registers new names through
		// put, so create listeners fire for objects loaded from disk.
		FileUtils.traverseDirectory(new File(storageDir), processor);
	}
}
