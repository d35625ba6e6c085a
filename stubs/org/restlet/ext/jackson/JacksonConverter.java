// Stand-in for Restlet's Jackson extension (org.restlet.ext.jackson.JacksonConverter): once registered
// with the Engine, it turns the objects resources return into JSON when JSON is asked for.
package org.restlet.ext.jackson;

import java.io.IOException;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;

/**
 * Unlike Restlet's, which extends ConverterHelper, this stub has no superclass.
 */
public class JacksonConverter
{
	public Representation toRepresentation(Object source, MediaType target) throws IOException
	{
		if (!MediaType.APPLICATION_JSON.equals(target))
			return null;
		return new JacksonRepresentation<Object>(source);
	}
}
