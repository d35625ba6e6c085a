/*
 * Holds a token's name and the definition it was made from, and stamps its creation time in
 * milliseconds when the object is built; only the name can be read back.
 */
package com.lanteza.wms.security;

// a token handed out to a client, with the definition it was made from
public class SecureToken
{
	private String name = null;
	private SecureTokenDef secureTokenDef = null;
	private long createTime = System.currentTimeMillis();

	public SecureToken(String name, SecureTokenDef secureTokenDef)
	{
		this.name = name;
		this.secureTokenDef = secureTokenDef;
	}

	public String getName()
	{
		return name;
	}
}
