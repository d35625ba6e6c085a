// Stand-in for Restlet's XML extension (org.restlet.ext.xml.DomRepresentation): a body built as a DOM document.
package org.restlet.ext.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.restlet.data.MediaType;
import org.restlet.representation.Representation;
import org.w3c.dom.Document;

public class DomRepresentation extends Representation
{
	private Document document;

	public DomRepresentation(MediaType mediaType)
	{
		super(mediaType);
	}

	public Document getDocument() throws IOException
	{
		if (document == null)
		{
			try
			{
				document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			}
			catch (Exception e)
			{
				throw new IOException(e);
			}
		}
		return document;
	}

	public InputStream getStream() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			// Written with the transformer's default settings, unlike Restlet's DomRepresentation,
			// which also applies its indenting and DOCTYPE settings.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(getDocument()), new StreamResult(out));
		}
		catch (Exception e)
		{
			throw new IOException(e);
		}
		return new ByteArrayInputStream(out.toByteArray());
	}
}
