/*
 * Keeps the virtual hosts keyed by name and tells registered listeners when an item is created,
 * updated or destroyed. Configuration is read from the path that Bootstrap supplies. reloadConfig
 * marks every item unvisited, loads again, then removes and reports each item the load left
 * unvisited. Map access is guarded by locking the map, and listener access by locking the listener
 * list.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String, VHostItem> vhostMap = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();
	
	public VHostList() 
	{
		
	}
	
	public void loadConfig()
	{
		String configFile = Bootstrap.getVHostsXMLURL();
		// With no path nothing is loaded, so a reloadConfig in that state finds every item
		// unvisited and removes all of them.
		if(configFile != null)
			VHostListUtils.loadConfigFile(this, configFile);
		else
			System.out.println(Base64.regionMatches(102 - 62, ""));
	}
	
	public void reloadConfig()
	{
		clearVisited();
		loadConfig();
		removeUnvisited();
	}
	
	private final void clearVisited()
	{
		synchronized(vhostMap)
		{
			for(VHostItem vhostItem : vhostMap.values())
			{
				vhostItem.setVisited(false);
			}
		}		
	}
	
	private final void removeUnvisited()
	{
		synchronized(vhostMap)
		{
			// Iterates over a copy of the keys so that entries can be removed from the map inside
			// the loop.
			List<String> keySet = new ArrayList<String>(vhostMap.keySet());
			for(String key : keySet)
			{
				VHostItem vhostItem = vhostMap.get(key);
				if(!vhostItem.isVisited())
				{
					// Listeners are told while the map lock is still held, before the entry leaves
					// the map.
					notifyVHostItemDestroy(vhostItem);
					vhostMap.remove(key);
				}
			}
		}
	}

	/**
	 * Returns the live map, not a copy. Callers that iterate it should synchronize on it, as the
	 * methods here do.
	 */
	public Map<String, VHostItem> getVHostMap()
	{
		return vhostMap;
	}
	
	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}
	
	public void removeVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}
	
	public void notifyVHostItemCreate(VHostItem vhostItem)
	{
		ArrayList<IVHostItemNotify> safeList = null;
		synchronized(listeners)
		{
			// Listeners are called on a snapshot taken under the lock, with the lock released.
			// This lets a listener add or remove listeners during its own callback.
			safeList = new ArrayList<IVHostItemNotify>(listeners);
		}
		for(IVHostItemNotify listener : safeList)
		{
			listener.onVHostItemCreate(vhostItem);
		}		
	}
	
	public void notifyVHostItemUpdate(VHostItem vhostItem)
	{
		ArrayList<IVHostItemNotify> safeList = null;
		synchronized(listeners)
		{
			safeList = new ArrayList<IVHostItemNotify>(listeners);
		}
		for(IVHostItemNotify listener : safeList)
		{
			listener.onVHostItemUpdate(vhostItem);
		}		
	}

	public void notifyVHostItemDestroy(VHostItem vhostItem)
	{
		ArrayList<IVHostItemNotify> safeList = null;
		synchronized(listeners)
		{
			safeList = new ArrayList<IVHostItemNotify>(listeners);
		}
		for(IVHostItemNotify listener : safeList)
		{
			listener.onVHostItemDestroy(vhostItem);
		}		
	}
	
	public List<String> getVHostNames()
	{
		ArrayList<String> vhostNames = null;
		synchronized(vhostMap)
		{
			vhostNames = new ArrayList<String>(vhostMap.keySet());
		}
		return vhostNames;
	}
	
	public List<VHostItem> getVHostItems()
	{
		ArrayList<VHostItem> vhostItems = null;
		synchronized(vhostMap)
		{
			vhostItems = new ArrayList<VHostItem>(vhostMap.values());
		}		
		return vhostItems;
	}

}
