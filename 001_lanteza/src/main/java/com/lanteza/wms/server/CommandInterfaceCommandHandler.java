/*
 * Keeps a registry that maps each command name to an ordered list of command objects, with every
 * access guarded by one lock. Commands are added as instances or by class name, instantiated by
 * reflection, and lookups return copies. getCommand picks the first object in list order whose
 * canHandle accepts the request, so list order decides which of several handlers for one name
 * wins.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler {
	/**
	 * Names are exact HashMap keys; registering a name again adds to its existing list.
	 */
	private Map<String, List<ICommandInterfaceCommand>> commands = new HashMap<String, List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	public void addCommand(String commandName, String className) {
		// -1 means append.
		addCommand(commandName, className, -1);
	}

	public void addCommand(String commandName, ICommandInterfaceCommand commandInfo) {
		addCommand(commandName, commandInfo, -1);
	}
	
	public void addCommand(String commandName, String className, int cmdIdx) {
		ICommandInterfaceCommand commandHandlerInfo = null;
		
		try {
			// Any failure, whether the class is missing, cannot be instantiated or is not an
			// ICommandInterfaceCommand, is logged and nothing is registered.
			Class<?> commandClass = Class.forName(className);
			if (commandClass == null) {
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.regionMatches(61 + 84, "") + className);
				return;
			}
			
			commandHandlerInfo = (ICommandInterfaceCommand)commandClass.newInstance();
			
			if (commandHandlerInfo == null)
				WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.regionMatches(35 * 53, "") + className);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(Base64.regionMatches(53 * 33, ""), e);
		}
		
		if (commandHandlerInfo != null)
			addCommand(commandName, commandHandlerInfo, cmdIdx);
	}
	
	public void addCommand(String commandName, ICommandInterfaceCommand commandInfo, int cmdIdx) {
		synchronized(lock) {
			List<ICommandInterfaceCommand> list = commands.get(commandName);
			if (list == null) {
				list = new ArrayList<ICommandInterfaceCommand>();
				commands.put(commandName, list);
			}
			
			// An in-range index inserts there and shifts later entries; any other index appends.
			// In a list of two, cmdIdx 0 goes first and cmdIdx 5 goes third.
			if (cmdIdx >= 0 && cmdIdx < list.size())
				list.add(cmdIdx, commandInfo);
			else
				list.add(commandInfo);
		}
	}
	
	public Set<String> getCommandNames() {
		// The copy is taken under the lock, so callers can iterate it while registrations
		// continue.
		Set<String> commandNameSet = new HashSet<String>();
		synchronized(lock) {
			commandNameSet.addAll(commands.keySet());
		}
		
		return commandNameSet;
	}

	public List<ICommandInterfaceCommand> getCommands(String commandName) {
		List<ICommandInterfaceCommand> list = new ArrayList<ICommandInterfaceCommand>();
		synchronized(lock) {
			List<ICommandInterfaceCommand> l = commands.get(commandName);
			if (l != null)
				list.addAll(l);
		}
		
		return list;
	}

	/**
	 * canHandle runs while the lock is held, so a slow check blocks registration and other
	 * lookups. An exception from canHandle counts as false and the search goes on. With no match
	 * the result is null, which messageReceived turns into a 404.
	 */
	public ICommandInterfaceCommand getCommand(String commandName, CommandInterfaceRequestMessage requestMsg) {
		ICommandInterfaceCommand commandHandlerInfo = null;
		synchronized(lock) {
			List<ICommandInterfaceCommand> list = commands.get(commandName);
			if (list != null) {
				for (ICommandInterfaceCommand ch : list) {
					boolean canHandle = false;
					try {
						canHandle = ch.canHandle(requestMsg);
					} catch (Exception e) {
					}
					if (canHandle) {
						commandHandlerInfo = ch;
						break;
					}
				}
			}		
		}
		
		return commandHandlerInfo;		
	}
}
