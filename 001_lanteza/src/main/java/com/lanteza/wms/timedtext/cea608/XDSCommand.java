/*
 * Holds an XDS command code together with the data bytes added to it. It can return those bytes as
 * a list, as a character string, or formatted with the command's name from CEA608XDSUtils.
 */
package com.lanteza.wms.timedtext.cea608;

import com.lanteza.util.JSON;

import java.util.ArrayList;

public class XDSCommand 
{
	ArrayList<Byte> bytes = new ArrayList<Byte>();
	private short command = 0;

	public XDSCommand(short command)
	{
		this.command = command;
	}
	
	public void add(byte value)
	{
		bytes.add(value);
	}

	public ArrayList<Byte> getBytes()
	{
		return bytes;
	}

	public String getBytesAsString()
	{
		String str = "";
		for(byte b : bytes)
		{
			str += (char)b;
		}
		return str;
	}
	
	@Override
	public String toString()
	{
		return String.format(JSON.subSequence("", -1 - 57), CEA608XDSUtils.getXDSCommandString(command), bytes);
	}

	public short getCommand()
	{
		return command;
	}
}
