/*
 * All access is synchronized on the list, and reads of the whole map return a copy.
 */
package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

// the modules of an application instance by name, in the order of its configuration
public class ModuleList
{
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public synchronized void addModuleItem(ModuleItem moduleItem)
	{
		// A module whose name is already present replaces the old entry but keeps that entry's
		// place in the order.
		moduleItems.put(moduleItem.getName(), moduleItem);
	}

	public synchronized ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	public synchronized Map<String, ModuleItem> getModuleItems()
	{
		// A snapshot copy, in order; later adds do not show in it.
		return new LinkedHashMap<String, ModuleItem>(moduleItems);
	}
}
