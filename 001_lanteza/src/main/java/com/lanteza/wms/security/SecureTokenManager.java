/*
 * Keeps one manager per vhost name, created on the first request and shared after that, each
 * holding a map of tokens by name. Definitions are not stored; each getSecureTokenDefs call
 * rebuilds them from the vhost's properties, so property changes show up at the next call. newGUID
 * supplies random 32-character hex identifiers.
 */
package com.lanteza.wms.security;

import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/*
 * The secure tokens of a vhost and their definitions; a definition is a vhost property named
 * secureTokenDef.<seed name> whose value is the shared secret
 */
public class SecureTokenManager
{
	public static final String DEF_PROPERTY_PREFIX = "secureTokenDef.";

	private static final Map<String, SecureTokenManager> instances = new HashMap<String, SecureTokenManager>();

	private IVHost vhost = null;
	private Map<String, SecureToken> tokenList = new HashMap<String, SecureToken>();

	private SecureTokenManager(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public static SecureTokenManager getInstance(IVHost vhost)
	{
		synchronized (instances)
		{
			// Keyed by vhost name, not by the vhost object: a second vhost with the same name gets
			// the first manager, along with that manager's vhost reference.
			SecureTokenManager manager = instances.get(vhost.getName());
			if (manager == null)
			{
				manager = new SecureTokenManager(vhost);
				instances.put(vhost.getName(), manager);
			}
			return manager;
		}
	}

	/**
	 * Returns the live HashMap itself, not a copy, and nothing here synchronizes access to it.
	 */
	public Map<String, SecureToken> getTokenList()
	{
		return tokenList;
	}

	public Map<String, SecureTokenDef> getSecureTokenDefs()
	{
		Map<String, SecureTokenDef> defs = new HashMap<String, SecureTokenDef>();
		Iterator<?> iter = vhost.getProperties().keySet().iterator();
		while (iter.hasNext())
		{
			String key = String.valueOf(iter.next());
			if (key.startsWith(DEF_PROPERTY_PREFIX))
			{
				// For example, the key secureTokenDef.live yields a definition named live whose
				// secret is that property's value.
				String name = key.substring(DEF_PROPERTY_PREFIX.length());
				defs.put(name, new SecureTokenDef(name, vhost.getProperties().getPropertyStr(key)));
			}
		}
		return defs;
	}

	public String newGUID()
	{
		// A random UUID string has 36 characters including four dashes; removing the dashes leaves
		// 32 hex digits.
		return UUID.randomUUID().toString().replace("-", "");
	}
}
