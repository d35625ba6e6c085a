/*
 * Counts media caster ids up from a start value; the increment comes before the return, so a start
 * of 0 gives 1 first.
 */
package com.lanteza.wms.mediacaster;

public class MediaCasterID
{
	private int mediaCasterId = 0;

	public MediaCasterID(int startId)
	{
		this.mediaCasterId = startId;
	}

	public int incMediaCasterID()
	{
		return ++mediaCasterId;
	}
}
