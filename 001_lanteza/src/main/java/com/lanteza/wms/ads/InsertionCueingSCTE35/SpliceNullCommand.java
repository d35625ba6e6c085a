/*
 * A payload-free command of type 0x00 whose text form is just its name.
 */
package com.lanteza.wms.ads.InsertionCueingSCTE35;

import com.lanteza.util.Base64;

public class SpliceNullCommand extends SpliceCommand 
{
	public SpliceNullCommand()
	{
        type = SPLICE_COMMAND_NULL;
        name = Base64.regionMatches(-12 - -37,"");
	}
	
	public String toString()
	{
		return name;
	}
}
