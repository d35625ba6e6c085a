/*
 * Declares the operations on one named shared object: a set of named slots holding AMF values, an
 * object version, the connected clients, a reference count, persistence with a storage directory,
 * and listeners for slot changes. Properties can be set from plain Java values or from AMFData.
 * Set and delete errors are written to one client, naming the shared object, the slot and an error
 * code.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.client.IClient;

import java.util.Date;
import java.util.List;

public interface ISharedObject
{
	public int size();
	public int purge(int minVersion);
	public void clear();
	public List<ISharedObjectSlot> getSlots();
	public List<String> getSlotNames();
	public ISharedObjectSlot getSlot(String slotName);
	public void putSlot(String slotName, ISharedObjectSlot slot);
	/**
	 * Each entry pairs an IClient with its own version number, so a client's version and
	 * getVersion here are separate values.
	 */
	public List<SharedObjectClient> getClients();
	public boolean isClient(IClient client);
	public void addClient(IClient client);
	public void removeClient(IClient client);
	/**
	 * acquire and release sit beside getRefCount, which reports the count they work on.
	 */
	public void acquire();
	public void release();
	public int getRefCount();
	public boolean isPersistent();
	public void setPersistent(boolean persistent);
	public int getVersion();
	public void setVersion(int version);
	public void deleteSlot(String slotName);
	public boolean containsProperty(String key);
	public boolean containsSlot(String key);
	/**
	 * The overload that takes a client matches writeDeleteError, which also names the client to
	 * report to.
	 */
	public void deleteSlot(IClient client, String slotName);
	public AMFData getProperty(String key);
	public void setProperty(String key, boolean value);
	public void setProperty(String key, Date value);
	public void setProperty(String key, double value);
	public void setProperty(String key, long value);
	public void setProperty(String key, int value);
	public void setProperty(String key, String value);
	public void setProperty(String key, AMFData value);
	/**
	 * The boolean parameter is named unused and is passed along with the client, object name, slot
	 * name and error code.
	 */
	public void writeSetValueError(IClient client, String soName, boolean unused, String slotName, String errorCode);
	public void writeDeleteError(IClient client, String soName, boolean unused, String slotName, String errorCode);
	public void disconnect(IClient client);
	public String getName();
	public void setName(String name);
	public void send(String handler, Object... arguments);
	public void send(String handler);
	public void addSlotListener(ISharedObjectSlotNotify listener);
	public void removeSlotListener(ISharedObjectSlotNotify listener);
	public String getStorageDir();
	public void setStorageDir(String storageDir);
	public void flush();
	public void close();
	/**
	 * lock and unlock form a pair around work on this object.
	 */
	public void lock();
	public void unlock();
	public ISharedObjects getParent();
}
