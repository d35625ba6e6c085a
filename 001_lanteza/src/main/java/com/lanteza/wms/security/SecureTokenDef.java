/*
 * Pairs a definition name with its shared secret, both set once by the constructor and only read
 * afterwards.
 */
package com.lanteza.wms.security;

// a named shared secret that secure tokens are encrypted with
public class SecureTokenDef
{
	private String name = null;
	private String sharedSecret = null;

	public SecureTokenDef(String name, String sharedSecret)
	{
		this.name = name;
		this.sharedSecret = sharedSecret;
	}

	public String getName()
	{
		return name;
	}

	public String getSharedSecret()
	{
		return sharedSecret;
	}
}
