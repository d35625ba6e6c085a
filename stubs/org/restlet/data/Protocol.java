// Stand-in for Restlet (org.restlet.data.Protocol): the protocol a server connector speaks.
package org.restlet.data;

public final class Protocol
{
	public static final Protocol HTTP = new Protocol("http");
	public static final Protocol HTTPS = new Protocol("https");

	private final String schemeName;

	private Protocol(String schemeName)
	{
		this.schemeName = schemeName;
	}

	public String getSchemeName()
	{
		return schemeName;
	}

	/**
	 * Gives HTTP or HTTPS with no version, unlike Restlet, whose protocol names carry one, such as
	 * HTTP/1.1.
	 */
	public String toString()
	{
		return schemeName.toUpperCase();
	}
}
