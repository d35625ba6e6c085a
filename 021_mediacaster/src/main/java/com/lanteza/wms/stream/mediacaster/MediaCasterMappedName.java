/*
 * Plain public fields: playStart starts at 0, playLen at -1 and playTransition at 0 until they are
 * filled.
 */
package com.lanteza.wms.stream.mediacaster;

// a play request whose stream name was mapped to a media caster name
public class MediaCasterMappedName
{
	public String name = null;
	public String oldName = null;
	public String ext = null;
	public String queryStr = null;
	public double playStart = 0;
	public double playLen = -1;
	public int playTransition = 0;
}
