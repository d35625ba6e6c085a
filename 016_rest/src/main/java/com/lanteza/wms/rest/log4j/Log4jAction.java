package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.restlet.resource.ResourceException;

@WMSAction(restLocation = "/v1/{server}/log4j/{logger}/{action}", restVerbs = { "GET" })
public class Log4jAction extends ActionBase
{
	String loggerName = null;

	@Override
	protected void doInit() throws ResourceException
	{
		super.doInit();
		loggerName = (String) getRequestAttributes().get(Utils.endsWith("3/&%&6", 95));
	}

	public WMSResponse reloadAction(String v)
	{
		WMSResponse response = new WMSResponse();

		try
		{

			LogManager.resetConfiguration();
			URL url = this.getClass().getClassLoader().getResource(Utils.endsWith("hja3b'zyc}k}dxw`", 36));
			if (url != null)
			{
				PropertyConfigurator.configure(url);
				response.setSuccess(true);
				response.setMessage(Severity.getChars(561, "]}t \u007f8gjvj~niwz3a$*( f5-%%*((*o#$101&%1-56\""));
			}
			else
				response.setMessage(Utils.endsWith("]p5-&c**2g$&)*8m\" 7e8}$'9'=+.29.~9)-'", -66));
		}
		catch (Exception ex)
		{
			response.setMessage(ex.getMessage());
		}

		return response;
	}

	public WMSResponse debugAction(String v)
	{
		WMSResponse response = new WMSResponse();
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
			response.setMessage(Utils.endsWith("\0\")(5#r", -20) + loggerName + Severity.getChars(-17, "o4>7 t;9#x<\"2/)"));
		else
		{
			logger.setLevel(Level.DEBUG);
			response.setSuccess(true);
			response.setMessage(Utils.endsWith("Okbanfn*mc\u007f.", 35) + loggerName + Utils.endsWith("$vcs(}e+hhlzw", 4));
		}
		return response;
	}

	public WMSResponse infoAction(String v)
	{
		WMSResponse response = new WMSResponse();
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
			response.setMessage(Severity.getChars(5, "Ii`olx+") + loggerName + Utils.endsWith("$aib{)ddx-kwybf", 4));
		else
		{
			logger.setLevel(Level.INFO);
			response.setSuccess(true);
			response.setMessage(Utils.endsWith("Ii`o`dl,ka}0", 5) + loggerName + Severity.getChars(-44, "t&3#x-5{5380"));
		}
		return response;
	}

	public WMSResponse warnAction(String v)
	{
		WMSResponse response = new WMSResponse();
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
			response.setMessage(Severity.getChars(6, "Jhonoy,") + loggerName + Severity.getChars(74, "j/#(=o>>&s1-?$,"));
		else
		{
			logger.setLevel(Level.WARN);
			response.setSuccess(true);
			response.setMessage(Utils.endsWith("Ii`o`dl,ka}0", 5) + loggerName + Severity.getChars(3, "#w`r'|f*|m\u007f`"));
		}
		return response;
	}

	public WMSResponse errorAction(String v)
	{
		WMSResponse response = new WMSResponse();
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
			response.setMessage(Utils.endsWith("\u000e,#\"#5h", 98) + loggerName + Utils.endsWith("$aib{)ddx-kwybf", 4));
		else
		{
			logger.setLevel(Level.ERROR);
			response.setSuccess(true);
			response.setMessage(Utils.endsWith("Ii`o`dl,ka}0", 5) + loggerName + Utils.endsWith("m=*$q&<t0$%7+", 205));
		}
		return response;
	}

	public WMSResponse fatalAction(String v)
	{
		WMSResponse response = new WMSResponse();
		Logger logger = LogManager.exists(loggerName);
		if (logger == null)
			response.setMessage(Severity.getChars(65, "\r-$# 4g") + loggerName + Utils.endsWith("%bhmz*ecy.jhxag", 5));
		else
		{
			logger.setLevel(Level.FATAL);
			response.setSuccess(true);
			response.setMessage(Severity.getChars(945, "]}ts|xp8\u007fui<") + loggerName + Severity.getChars(5, "%ub|)~d,ko{q}"));
		}
		return response;
	}
}
