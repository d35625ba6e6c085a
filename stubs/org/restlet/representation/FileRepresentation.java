// Stand-in for Restlet (org.restlet.representation.FileRepresentation): a body read from a file.
package org.restlet.representation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.restlet.data.MediaType;

public class FileRepresentation extends Representation
{
	private final File file;

	/**
	 * Size and modification date are not taken from the file, unlike Restlet.
	 */
	public FileRepresentation(File file, MediaType mediaType)
	{
		super(mediaType);
		this.file = file;
	}

	public InputStream getStream() throws IOException
	{
		return new FileInputStream(file);
	}
}
