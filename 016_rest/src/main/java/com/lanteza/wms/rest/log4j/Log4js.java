/*
 * Lists every current log4j logger with its effective level for the REST location in the
 * annotation. loadObject refills the list from LogManager, taking a level from the nearest
 * ancestor when a logger has none, and stores each result as a name and level pair in the nested
 * WMSLoggerConfig.
 */
package com.lanteza.wms.rest.log4j;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.WMSAction;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Category;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.codehaus.jackson.annotate.JsonProperty;

@WMSAction(restLocation = "/v1/{server}/log4j", restVerbs = { "GET" })
@XStreamAlias(value = "loggers")
public class Log4js extends ConfigBase
{
	@JsonProperty("loggers")
	@XStreamImplicit(itemFieldName = "logger")
	private List<WMSLoggerConfig> loggers = null;

	public Log4js()
	{
		loggers = new ArrayList<WMSLoggerConfig>();
	}

	public boolean loadObject()
	{
		int n = 0;

		// Clearing first keeps repeated loads from duplicating entries.
		loggers.clear();

		Enumeration<?> enumeration = LogManager.getCurrentLoggers();
		while (enumeration.hasMoreElements())
		{
			Logger logger = (Logger) enumeration.nextElement();

			// Walk up the parents until a logger with an explicit level is found
			Level level = logger.getLevel();
			// With logger "a.b" unset under "a" at WARN, the walk stops at "a" and reports "WARN";
			// it also ends once the top of the hierarchy is passed.
			Category currentCategory = logger.getParent();
			while (level == null && currentCategory != null)
			{
				level = currentCategory.getLevel();
				currentCategory = currentCategory.getParent();
			}
			String levelString = null;
			if (level == null)
			{
				// Used only when neither the logger nor any ancestor has a level.
				levelString = Severity.getChars(66, "\u0017-/+)0&");
			}
			else
			{
				levelString = level.toString();
			}

			loggers.add(new WMSLoggerConfig(logger.getName(), levelString));
		}

		return true;
	}

	public static class WMSLoggerConfig extends ConfigBase
	{
		@JsonProperty("name")
		public String name;

		@JsonProperty("logLevel")
		public String logLevel;

		public WMSLoggerConfig(String name, String logLevel)
		{
			this.name = name;
			this.logLevel = logLevel;
		}
	}
}
