// Stand-in for Restlet (org.restlet.data.Reference): a URI with its path and query.
package org.restlet.data;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

public class Reference
{
	private final String uri;

	public Reference(String uri)
	{
		this.uri = uri;
	}

	public String getPath()
	{
		String path = URI.create(uri).getRawPath();
		// A URI without a path gives an empty string here; Restlet's getPath returns null.
		return path == null ? "" : path;
	}

	public String getQuery()
	{
		return URI.create(uri).getRawQuery();
	}

	public String getQuery(boolean decode)
	{
		String query = getQuery();
		if (!decode || query == null)
			return query;
		try
		{
			return URLDecoder.decode(query, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			return query;
		}
	}

	public String toString()
	{
		return uri;
	}
}
