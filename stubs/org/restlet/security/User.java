// Stand-in for Restlet (org.restlet.security.User): the authenticated user of a request.
package org.restlet.security;

public class User
{
	private final String identifier;

	public User(String identifier)
	{
		this.identifier = identifier;
	}

	public String getIdentifier()
	{
		return identifier;
	}

	// the login name the user authenticated with
	public String getName()
	{
		return identifier;
	}

	public String toString()
	{
		return identifier;
	}
}
