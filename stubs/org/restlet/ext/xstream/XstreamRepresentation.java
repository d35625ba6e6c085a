// Stand-in for Restlet's XStream extension (org.restlet.ext.xstream.XstreamRepresentation): an object
// written as XML, or XML read back into an object of the given class, with XStream.
package org.restlet.ext.xstream;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.thoughtworks.xstream.XStream;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

public class XstreamRepresentation<T> extends Representation
{
	private T object;
	private final Class<T> objectClass;
	private final Representation source;
	private XStream xstream;

	public XstreamRepresentation(T object)
	{
		super(MediaType.APPLICATION_XML);
		this.object = object;
		this.objectClass = null;
		this.source = null;
		if (object != null)
			getXstream().processAnnotations(object.getClass());
	}

	public XstreamRepresentation(Representation source, Class<T> objectClass)
	{
		super(MediaType.APPLICATION_XML);
		this.source = source;
		this.objectClass = objectClass;
		getXstream().processAnnotations(objectClass);
		getXstream().allowTypes(new Class[] {objectClass});
	}

	public XStream getXstream()
	{
		// This stub always uses XStream's default XML driver, unlike Restlet, which picks the
		// driver by media type and can write JSON through Jettison.
		if (xstream == null)
			xstream = new XStream();
		return xstream;
	}

	@SuppressWarnings("unchecked")
	public T getObject() throws IOException
	{
		if (object == null && source != null)
			object = (T) getXstream().fromXML(source.getText());
		return object;
	}

	public InputStream getStream() throws IOException
	{
		if (object == null && source != null)
			return source.getStream();
		return new ByteArrayInputStream(getXstream().toXML(object).getBytes(StandardCharsets.UTF_8));
	}
}
