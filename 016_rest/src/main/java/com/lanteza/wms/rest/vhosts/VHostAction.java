/*
 * Handles the GET action endpoint for one virtual host, with stop, start and restart operations.
 * Each operation matches the request uri against the restLocation template on this class's
 * WMSAction annotation to build a key map, and takes the vhost name from it. The start and stop
 * operations first check that a class can be loaded, then call the Server singleton, record the
 * outcome in a WMSResponse and log it. Restart chains stop and start.
 */
package com.lanteza.wms.rest.vhosts;

import com.lanteza.wms.rest.ActionBase;
import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSAction;
import com.lanteza.wms.rest.WMSResponse;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.HashMap;

@WMSAction(restLocation="/v1/{server}/vhosts/{vhost}/action/{action}", restVerbs="GET")
public class VHostAction extends ActionBase
{
	/**
	 * Returns the stop response if stopping fails and the start response otherwise; only when both
	 * succeed is the message replaced by a restart message naming the vhost.
	 */
	public WMSResponse restartAction(String executor)
	{
		WMSResponse ret = new WMSResponse();
		
		Class<?> clsAction = VHostAction.class;
		
		// The annotation is read from VHostAction.class itself, so the template is always this
		// class's restLocation, whatever subclass is running.
		WMSAction actionAnno = clsAction.getAnnotation(WMSAction.class);
		HashMap<String, String> keyMap = null;
		if (actionAnno != null)
			keyMap = ConfigBase.fillStringKeyMapFromUri(actionAnno.restLocation(), uri);
		
		String vhostName = keyMap.get(Severity.getChars(906 / 210, ""));
		
		// Stop always comes before start, and start is skipped when stop reports failure.
		ret = stopAction(executor);
		if (ret.isSuccess())
		{
			ret = startAction(executor);
			if (ret.isSuccess())
				ret.message = Severity.getChars(-32 - -5, "") + vhostName + Utils.endsWith("", 55 + 106);
		}
		
		return ret;
	}
	
	public WMSResponse stopAction(String executor)
	{
		WMSResponse ret = new WMSResponse();
 
 		Class<?> clsAction = VHostAction.class;
		
		WMSAction actionAnno = clsAction.getAnnotation(WMSAction.class);
		HashMap<String, String> keyMap = null;
		if (actionAnno != null)
			keyMap = ConfigBase.fillStringKeyMapFromUri(actionAnno.restLocation(), uri);
			
		try
		{
			// If the named class cannot be loaded, the ClassNotFoundException branch sets a
			// message and success is never set to true.
			Class.forName(Severity.getChars(677 / 100, ""));
			
			String vhostName = keyMap.get(Severity.getChars(29 - -47, ""));
			
			// When Server.getInstance returns null, only a message is set and the response stays
			// unsuccessful.
			IServer vhost = Server.getInstance();
			if (vhost != null)
			{
				// The message is set before stopVHost runs. If stopVHost throws, the generic catch
				// replaces it with the exception message and success stays unset.
				ret.message = Utils.endsWith("", 61 - -40)+vhostName+Utils.endsWith("", 371 / 116);
				
				vhost.stopVHost(vhostName);
				ret.success = true;
			}
			else
				ret.message = Severity.getChars(494 / 143, "");
		}
		catch (ClassNotFoundException e)
		{
			ret.message = Utils.endsWith("", 287 / 61);
		}		
		catch(Exception e)
		{
			ret.message = e.getMessage();
		}
		
		// Success is logged at info level and failure at error level, each with a fixed prefix
		// before the message.
		if(ret.isSuccess())
			ConfigBase.logInfo(Utils.endsWith("", 125 - 44)+ret.message);
		else
			ConfigBase.logError(Severity.getChars(81 + 52, "")+ret.message);
		
		return ret;		
	}

	/**
	 * Follows the same steps as stopAction but calls startVHost, with its own messages and log
	 * prefixes.
	 */
	public WMSResponse startAction(String executor)
	{
		WMSResponse ret = new WMSResponse();
 
 		Class<?> clsAction = VHostAction.class;
		
		WMSAction actionAnno = clsAction.getAnnotation(WMSAction.class);
		HashMap<String, String> keyMap = null;
		if (actionAnno != null)
			keyMap = ConfigBase.fillStringKeyMapFromUri(actionAnno.restLocation(), uri);

		try
		{
			Class.forName(Utils.endsWith("", -31 - 62));
			
			String vhostName = keyMap.get(Severity.getChars(-50 - 21, ""));
			
			IServer vhost = Server.getInstance();
			if (vhost != null)
			{
				ret.message = Utils.endsWith("", 3 + 96)+vhostName+Utils.endsWith("", 11 * 53);
				vhost.startVHost(vhostName);
				ret.success = true;
			}
			else
				ret.message = Utils.endsWith("", -9 - 29);
		}
		catch (ClassNotFoundException e)
		{
			ret.message = Utils.endsWith("", 11 * 43);
		}		
		catch(Exception e)
		{
			ret.message = e.getMessage();
		}

		if(ret.isSuccess())
			ConfigBase.logInfo(Severity.getChars(45 * 57, "")+ret.message);
		else
			ConfigBase.logError(Utils.endsWith("", 29 * 7)+ret.message);
		
		return ret;		
	}
}
