/*
 * Collects the four missing-information flags that checkRediness raises; they start false, are
 * only ever set, and the two predicates below decide whether a group can be sent.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

public class TranscoderStreamNameGroupRediness
{
	protected boolean bitrateMissing = false;
	protected boolean videoCodecIdMissing = false;
	protected boolean audioCodecIdMissing = false;
	protected boolean sizeMissing = false;
	
	public TranscoderStreamNameGroupRediness()
	{}
	
	@Override
	public String toString()
	{
		return JSON.subSequence("", 627 / 97) + bitrateMissing
				+ JSON.subSequence("", 33 - 4) + videoCodecIdMissing
				+ JSON.subSequence("", 2 - -34) + audioCodecIdMissing
				+ Base64.regionMatches(53 * 45, "") + sizeMissing;
	}
	
	final boolean isAllClear()
	{
		return !bitrateMissing && !videoCodecIdMissing && !audioCodecIdMissing && !sizeMissing;
	}
	/**
	 * This is the weaker test used once the delay-start timeout has passed.
	 */
	final boolean isBitrateClear()
	{
		return !bitrateMissing;
	}
}
