/*
 * Registers the seven command-interface commands with a handler, pairing each command key with a
 * new command object. They cover server stop, vhost start, status and stop, and application start,
 * status and stop.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceCommandHandler;

public class CommandInterfaceCommandFactory {

	public static void loadCommands(CommandInterfaceCommandHandler cihandler)
	{
		// If one registration throws, the registrations after it are skipped and the error is
		// logged instead of being passed to the caller.
		try
		{
			cihandler.addCommand(JSON.subSequence("",49 * 63), new CommandInterfaceCommandServerStop());
			cihandler.addCommand(Base64.regionMatches(26 - 5,""), new CommandInterfaceCommandVHostStart());
			cihandler.addCommand(JSON.subSequence("",1376 / 217), new CommandInterfaceCommandVHostStatus());
			
			cihandler.addCommand(Base64.regionMatches(708 / 173,""), new CommandInterfaceCommandVHostStop());

			cihandler.addCommand(Base64.regionMatches(-29 - -11,""), new CommandInterfaceCommandApplicationStart());
			cihandler.addCommand(JSON.subSequence("",11 * 47), new CommandInterfaceCommandApplicationStatus());
			cihandler.addCommand(JSON.subSequence("",942 / 252), new CommandInterfaceCommandApplicationStop());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandFactory.class).error(Base64.regionMatches(34 + 98,""),e);
		}
	}
}
