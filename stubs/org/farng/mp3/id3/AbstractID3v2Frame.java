/*
 * Stand-in for jid3lib's ID3v2 frame (org.farng.mp3.id3.AbstractID3v2Frame), which no package
 * registry serves: one frame of an ID3v2 tag, its identifier and its decoded body.
 */
package org.farng.mp3.id3;

import org.farng.mp3.AbstractMP3FragmentBody;

public class AbstractID3v2Frame
{
	private String identifier = null;
	private AbstractMP3FragmentBody body = null;

	public AbstractID3v2Frame(String identifier, AbstractMP3FragmentBody body)
	{
		this.identifier = identifier;
		this.body = body;
	}

	/**
	 * The frame id (TIT2, TPE1, ... or TT2, TP1, ... in ID3v2.2); as in jid3lib, frames that
	 * carry a description (TXXX, WXXX, COMM, USLT) add a NUL and that description.
	 */
	public String getIdentifier()
	{
		return identifier;
	}

	public AbstractMP3FragmentBody getBody()
	{
		return body;
	}
}
