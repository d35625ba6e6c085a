/*
 * Holds one two-byte CEA-608 code pair with the field it came from, and pulls parity-free bytes,
 * channel and service numbers out of it by bit masking.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.Base64;

public class CEA608Command
{
	public short command=0;
	public short field=0;
	
	public CEA608Command(short field, short command)
	{
		this.field=field;
		this.command=command;
	}

	public short getField()
	{
		return field;
	}

	public byte getHighByteNoParity()
	{
		return (byte) ((command & 0x7F00) >> 8);
	}

	public byte getLowByteNoParity()
	{
		return (byte) ((command & 0x007F));
	}
	
	public short getCommandNoParity()
	{
		return (short) (command & 0x7F7F);
	}

	public short getCCChannel()
	{
		// Bit 3 of the parity-free high byte picks the channel, e.g. a high byte of 0x14 gives 0
		// and 0x1C gives 1.
		return (short) ((getHighByteNoParity() & 0x0008) >> 3); 
	}

	public short getCCService()
	{
		// Field 1 moves the same bit into the 2 to 3 range, so services 0 to 3 cover both fields.
		short service = (short) ((getHighByteNoParity() & 0x0008) >> 3); 
		if (field == 1)
			service = (short) (service + 2);
		return service; 
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.regionMatches(9 + 59, ""), field + 1, command);
	}
}
