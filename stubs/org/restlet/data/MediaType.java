// Stand-in for Restlet (org.restlet.data.MediaType): a content type such as application/json.
package org.restlet.data;

public final class MediaType
{
	public static final MediaType APPLICATION_JSON = new MediaType("application/json");
	public static final MediaType APPLICATION_XML = new MediaType("application/xml");
	public static final MediaType TEXT_XML = new MediaType("text/xml");
	public static final MediaType TEXT_HTML = new MediaType("text/html");
	public static final MediaType TEXT_PLAIN = new MediaType("text/plain");
	public static final MediaType APPLICATION_OCTET_STREAM = new MediaType("application/octet-stream");

	private static final MediaType[] KNOWN = {APPLICATION_JSON, APPLICATION_XML, TEXT_XML, TEXT_HTML, TEXT_PLAIN, APPLICATION_OCTET_STREAM};

	private final String name;

	private MediaType(String name)
	{
		this.name = name;
	}

	// the type of a Content-Type or Accept entry, its parameters left out
	public static MediaType valueOf(String contentType)
	{
		if (contentType == null)
			return null;
		String name = contentType.split(";")[0].trim().toLowerCase();
		for (MediaType mediaType : KNOWN)
		{
			if (mediaType.name.equals(name))
				return mediaType;
		}
		return new MediaType(name);
	}

	public String getName()
	{
		return name;
	}

	// true when this type, which may hold wildcards (*/*, text/*), covers the other
	public boolean includes(MediaType other)
	{
		if (name.equals("*/*") || name.equals(other.name))
			return true;
		return name.endsWith("/*") && other.name.startsWith(name.substring(0, name.length() - 1));
	}

	public boolean equals(Object other)
	{
		return other instanceof MediaType && ((MediaType) other).name.equals(name);
	}

	public int hashCode()
	{
		return name.hashCode();
	}

	public String toString()
	{
		return name;
	}
}
