/*
 * Registry of shared objects by name, with one storage directory, listeners for object life
 * events, load to fill it, and removeClient to drop a client.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjects
{
	public ISharedObject get(String name);
	public void put(String name, ISharedObject sharedObj);
	public void removeClient(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify listener);
	public void removeSharedObjectListener(ISharedObjectNotify listener);
	public String getStorageDir();
	public void setStorageDir(String dir);
	public void load();
}
