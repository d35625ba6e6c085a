// Stand-in for Restlet (org.restlet.representation.StringRepresentation): a body held as text (UTF-8).
package org.restlet.representation;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.restlet.data.MediaType;

public class StringRepresentation extends Representation
{
	private final String text;

	public StringRepresentation(CharSequence text)
	{
		this(text, MediaType.TEXT_PLAIN);
	}

	public StringRepresentation(CharSequence text, MediaType mediaType)
	{
		super(mediaType);
		// Null text becomes empty here; Restlet's getText returns null instead.
		this.text = text == null ? "" : text.toString();
	}

	public InputStream getStream()
	{
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}

	public String getText()
	{
		return text;
	}
}
