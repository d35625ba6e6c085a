/*
 * Stand-in for the body class of jid3lib (org.farng.mp3.AbstractMP3FragmentBody), which no
 * package registry serves: the decoded fields of one ID3v2 frame, by jid3lib's field names
 * ("TextEncoding", "Text", "Description", "MIME Type", "Picture Type", "Picture Data", ...).
 */
package org.farng.mp3;

import java.util.HashMap;
import java.util.Map;

/**
 * Concrete here and built from a fixed description; jid3lib's class is abstract, with
 * frame-specific subclasses.
 */
public class AbstractMP3FragmentBody
{
	private Map<String, Object> objects = new HashMap<String, Object>();
	private String briefDescription = null;

	public AbstractMP3FragmentBody(String briefDescription)
	{
		this.briefDescription = briefDescription;
	}

	public void setObject(String identifier, Object value)
	{
		objects.put(identifier, value);
	}

	public Object getObject(String identifier)
	{
		return objects.get(identifier);
	}

	/**
	 * The frame's value in short: the text of a text, comment or URL frame, the description
	 * of a picture; null for frames whose content is not text.
	 */
	public String getBriefDescription()
	{
		return briefDescription;
	}
}
