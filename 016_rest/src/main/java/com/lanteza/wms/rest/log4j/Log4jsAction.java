package com.lanteza.wms.rest.log4j;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

import java.io.File;
import java.net.URL;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

@WMSAction(restLocation = "/v1/{server}/log4j/{action}", restVerbs = { "GET" })
public class Log4jsAction extends ActionBase
{
	public WMSResponse reloadAction(String v)
	{
		WMSResponse response = new WMSResponse();

		try
		{

			LogManager.resetConfiguration();
			URL url = this.getClass().getClassLoader().getResource(Utils.endsWith("hja3b'zyc}k}dxw`", 4));
			if (url != null)
			{
				PropertyConfigurator.configure(url);
				response.setSuccess(true);
				response.setMessage(Severity.getChars(161, "Mmd0o(wzfzn~ygjc1tzxp6e}uuzxxz?34! !65!=%&2"));
			}
			else
			{
				// Fall back to the configuration file below the server's base path
				String configPath = ConfigBase.wowzaBasePath + Severity.getChars(190, "}p.'m/+\"r-f98$<(<;94!");
				File configFile = new File(configPath);
				if (configFile.exists())
				{
					PropertyConfigurator.configure(configPath);
					response.setSuccess(true);
					response.setMessage(Severity.getChars(57, "Uu|(w0o2.2&61/\";i,\" (n=5==2002w+,989.-95-.:"));
				}
				else
					response.setMessage(Utils.endsWith("\u000b&?'(m  $q><74\"2x?379}", -24) + configPath);
			}
		}
		catch (Exception ex)
		{
			response.setMessage(ex.getMessage());
		}

		return response;
	}
}
