/*
 * Data-track part of a destination; it stores only its owning destination, and toString returns
 * fixed text.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;

public class TranscoderStreamDestinationData extends TranscoderStreamDestinationBase
{
	
	public TranscoderStreamDestinationData(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	@Override
	public String toString()
	{
		return Base64.regionMatches(14 - -22, "");
	}
}
