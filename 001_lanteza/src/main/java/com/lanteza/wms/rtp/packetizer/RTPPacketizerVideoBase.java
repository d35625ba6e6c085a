/*
 * Base for video packetizers that sets baseType to a fixed string on construction.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.JSON;

public abstract class RTPPacketizerVideoBase extends RTPPacketizerBase
{
	public RTPPacketizerVideoBase()
	{
		super();
		baseType = JSON.subSequence("", 17 * 39);
	}
}
