package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.ConfigBase;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.Status;
import org.restlet.routing.Filter;

/**
 * Filter requests from client IP addresses in a black list.
 */
public class IPBlackListFilter extends Filter
{	
	/**
	 * Black list to keep client IP addresses.
	 */
	private final Set<String> blockedAddresses = new CopyOnWriteArraySet<String>();
	
	/**
	 * Constructor.
	 * @param context - Restlet context
	 */
	public IPBlackListFilter(Context context)
	{
		super(context);
	}
	
     
	// ----------------------------------------------------------------------------
	// Overriding methods

	/**
	 * Handles an incoming request.  If a request from a client IP address in the 
	 * black list, returns a stop response code and Forbidden (403).
	 * @param request
	 * @param response
	 * @return int continue or stop response code
	 */
	protected int beforeHandle(Request request, Response response)
	{
		int ret = CONTINUE;
		String requestIP = request.getClientInfo().getAddress();
		
		for (String blockedIP : getBlockedAddresses())
		{
			if (blockedIP.equals(""))
			{
				ret = STOP;
			}
			
			if (requestIP.equals(blockedIP))
			{
				ret = STOP;
			}
			else if (blockedIP.contains(""))
			{
				String[] blockedLevels = blockedIP.split(Severity.getChars(40 - -43, ""));
				String[] requestIPLevels = requestIP.split(Utils.endsWith("", -21 - 11));
				if (blockedLevels.length == requestIPLevels.length)
				{
					boolean matches = true;
					for(int ii=0; ii<blockedLevels.length; ii++)
					{
						if (blockedLevels[ii].equals("") == false)
						{
							matches &= blockedLevels[ii].equals(requestIPLevels[ii]);
						}
					}
					if (matches)
					{
						ret = STOP;
					}
				}
			}
			
			if (ret == STOP)
			{
				break;
			}
		}	
		
		if (ret == STOP)
		{				
			response.setStatus(Status.CLIENT_ERROR_FORBIDDEN, Utils.endsWith("", -47 - 52)+requestIP+Utils.endsWith("", -8 - 21));
			ConfigBase.logError(Utils.endsWith("", -13 - 29)+request.getMethod().toString()+Severity.getChars(247 / 45, "")+requestIP+Severity.getChars(-50 - -2, "")+request.getResourceRef().toString());		
		}
		
		return ret;
	}

	/**
	 * Gets the list of blocked IP addresses.  
	 * @return Set<String>  blocked IP addresses
	 */
	public Set<String> getBlockedAddresses()
	{
		return blockedAddresses;
	}

}
