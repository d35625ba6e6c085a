// Stand-in for Restlet's Jackson extension (org.restlet.ext.jackson.JacksonRepresentation): an object
// written as JSON, or JSON read back into an object, with Jackson 1.9 (org.codehaus.jackson).
package org.restlet.ext.jackson;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

public class JacksonRepresentation<T> extends Representation
{
	private T object;
	private final Class<T> objectClass;
	private final Representation source;

	public JacksonRepresentation(T object) throws IOException
	{
		super(MediaType.APPLICATION_JSON);
		this.object = object;
		this.objectClass = null;
		this.source = null;
	}

	public JacksonRepresentation(Representation source, Class<T> objectClass)
	{
		super(MediaType.APPLICATION_JSON);
		this.source = source;
		this.objectClass = objectClass;
	}

	public static ObjectMapper createObjectMapper()
	{
		ObjectMapper mapper = new ObjectMapper();
		// Unknown JSON properties are ignored in this stub, unlike Restlet's default mapper, which
		// fails on them as Jackson does.
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		return mapper;
	}

	public T getObject() throws IOException
	{
		if (object == null && source != null)
			object = createObjectMapper().readValue(source.getText(), objectClass);
		return object;
	}

	public InputStream getStream() throws IOException
	{
		if (object == null && source != null)
			return source.getStream();
		return new ByteArrayInputStream(createObjectMapper().writeValueAsBytes(object));
	}
}
