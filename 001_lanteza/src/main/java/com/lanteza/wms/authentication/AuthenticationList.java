/*
 * Every method locks the list, so threads share one consistent map. LinkedHashMap keeps names in
 * the order they were first put, and putting an existing name replaces its item.
 */
package com.lanteza.wms.authentication;

import java.util.LinkedHashMap;
import java.util.Map;

// the authentication methods of a vhost by name
public class AuthenticationList
{
	private Map<String, AuthenticationItem> items = new LinkedHashMap<String, AuthenticationItem>();

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized void put(String name, AuthenticationItem item)
	{
		items.put(name, item);
	}

	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		// null when no item has that name.
		return items.get(name);
	}
}
