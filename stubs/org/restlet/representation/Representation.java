// Stand-in for Restlet (org.restlet.representation.Representation): the body of a request or response.
package org.restlet.representation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;
import org.restlet.data.Reference;

public abstract class Representation
{
	private MediaType mediaType;
	private Reference locationRef;

	public Representation(MediaType mediaType)
	{
		this.mediaType = mediaType;
	}

	public abstract InputStream getStream() throws IOException;

	public MediaType getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(MediaType mediaType)
	{
		this.mediaType = mediaType;
	}

	public Reference getLocationRef()
	{
		return locationRef;
	}

	public void write(OutputStream out) throws IOException
	{
		try (InputStream in = getStream())
		{
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
		}
	}

	public String getText() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out);
		// Always decoded as UTF-8 in this stub, unlike Restlet, which uses the representation's
		// character set.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
