/*
 * Holder of four public string fields, all initially null, which toString formats in the order
 * original, resolved, extension, repeater.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.util.JSON;

public class HTTPStreamerStreamNameParts
{
	public String originalName = null;
	public String streamExt = null;
	public String resolvedName = null;
	public String repeaterName = null;
	
	@Override
	public String toString()
	{
		return String.format(JSON.subSequence("", -35 - -43),
				this.originalName,
				this.resolvedName,
				this.streamExt,
				this.repeaterName);
	}
}
