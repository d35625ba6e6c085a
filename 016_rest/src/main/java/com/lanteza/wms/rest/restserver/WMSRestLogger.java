/*
 * Creating an instance attaches it to the org.restlet java.util.logging logger unless a handler of
 * this class is already there, so only the first instance ever receives records. publish then maps
 * each record's level onto log4j.
 */
package com.lanteza.wms.rest.restserver;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.apache.log4j.Logger;

/**
 * The log4j logger of the REST interface. An instance is a java.util.logging handler that passes what the
 * REST framework (org.restlet) logs there on to that logger.
 */
public class WMSRestLogger extends Handler
{
	private static final Logger logger = Logger.getLogger(WMSRestLogger.class);

	public WMSRestLogger()
	{
		java.util.logging.Logger restletLogger = java.util.logging.Logger.getLogger("org.restlet");
		for (Handler handler : restletLogger.getHandlers())
		{
			if (handler instanceof WMSRestLogger)
				return;
		}
		// Parent handlers are turned off, so restlet records reach only log4j and are not also
		// printed by the root handler.
		restletLogger.setUseParentHandlers(false);
		restletLogger.addHandler(this);
	}

	public static Logger getLogger()
	{
		return logger;
	}

	public void publish(LogRecord record)
	{
		int level = record.getLevel().intValue();
		String message = record.getMessage();
		// Levels between the standard ones fall to the next lower log4j level; CONFIG (700) and
		// FINE both go to debug.
		if (level >= Level.SEVERE.intValue())
			logger.error(message, record.getThrown());
		else if (level >= Level.WARNING.intValue())
			logger.warn(message, record.getThrown());
		else if (level >= Level.INFO.intValue())
			logger.info(message, record.getThrown());
		else
			logger.debug(message, record.getThrown());
	}

	public void flush()
	{
	}

	public void close()
	{
	}
}
