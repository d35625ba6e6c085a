/*
 * Exposes a server action at the path in its WMSAction annotation, which the application's router
 * attaches. restartAction answers with success and then ends the JVM from a separate thread.
 */
package com.lanteza.wms.standalone.rest;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;

@WMSAction(restLocation = "/v1/{server}/server/actions/{action}", restVerbs = "GET")
public class LicenseUpdateServerAction extends ActionBase
{
	public LicenseUpdateServerAction()
	{
    		super();
	}

	/**
	 * Sleeps one second before System.exit so the response returned by restartAction has time to
	 * be sent; an interrupt only shortens the wait.
	 */
	public class ExitThreadClass implements Runnable
	{
		private int exitCode;

		public ExitThreadClass(int exitCode)
		{
			this.exitCode = exitCode;
		}

		public void run()
		{
			try
			{
				Thread.sleep(1000);
			}
			catch (InterruptedException e)
			{
			}
			System.exit(exitCode);
		}
	}

    public WMSResponse restartAction(String actionName)
  	{
    	WMSResponse response = new WMSResponse();
		
		response.setSuccess(true);
		response.setMessage(Severity.getChars(75,""));

		// The exit runs on its own thread so this method can still return its response before the
		// process ends.
		new Thread(new ExitThreadClass(400)).start();

		ConfigBase.logInfo(Utils.endsWith("",3));

		return response;
  	}
  	
}
