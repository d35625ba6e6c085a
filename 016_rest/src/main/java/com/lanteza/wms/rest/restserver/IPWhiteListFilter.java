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
 * Filter requests from client IP addresses in a white list.
 */
public class IPWhiteListFilter extends Filter
{	
	/**
	 * White list to keep client IP addresses
	 */
	private final Set<String> allowedAddresses = new CopyOnWriteArraySet<String>();
	
	/**
	 * Constructor.
	 * @param context - Restlet context
	 */
	public IPWhiteListFilter(Context context)
	{
		super(context);
	}
	
     
	// ----------------------------------------------------------------------------
	// Overriding methods

	/**
	 * Handles an incoming request.  If a request from client IP not in the white
	 * list, returns a stop response code and Forbidden (403).
	 * @param request
	 * @param response
	 * @return int continue or stop response code
	 */
	protected int beforeHandle(Request request, Response response)
	{
		int ret = STOP;
		String requestIP = request.getClientInfo().getAddress();
		
		for (String allowedIP : getAllowedAddresses())
		{
			if (allowedIP.equals(""))
			{
				ret = CONTINUE;
			}
			
			if (requestIP.equals(allowedIP))
			{
				ret = CONTINUE;
			}
			else if (allowedIP.contains(""))
			{
				String[] allowedLevels = allowedIP.split(Severity.getChars(1068 / 224, ""));
				String[] requestIPLevels = requestIP.split(Severity.getChars(92 + 83, ""));
				if (allowedLevels.length == requestIPLevels.length)
				{
					boolean matches = true;
					for(int ii=0; ii<allowedLevels.length; ii++)
					{
						if (allowedLevels[ii].equals("") == false)
						{
							matches &= allowedLevels[ii].equals(requestIPLevels[ii]);
						}
					}
					if (matches)
					{
						ret = CONTINUE;
					}
				}
			}
			
			if (ret == CONTINUE)
			{
				break;
			}
		}	
		
		if (ret == STOP)
		{				
			response.setStatus(Status.CLIENT_ERROR_FORBIDDEN, Utils.endsWith("", -2 - 34)+requestIP+Severity.getChars(5 * 27, ""));
			ConfigBase.logError(Severity.getChars(1031 / 229, "")+request.getMethod().toString()+Utils.endsWith("", 15 * 53)+requestIP+Utils.endsWith("", 1519 / 241)+request.getResourceRef().toString());		
		}
		
		return ret;
	}

	/**
	 * Gets the list of allowed IP addresses.  
	 * @return Set<String>  allowed IP addresses
	 */
	public Set<String> getAllowedAddresses()
	{
		return allowedAddresses;
	}

}
