package com.lanteza.wms.rest.restserver;

import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.user.UserConfig;
import com.lanteza.wms.rest.user.UsersConfig;

import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.Restlet;
import org.restlet.data.MediaType;

/**
 * This class prints diagnostic information about the client who issued the request.
 */
public class Diag extends Restlet
{
	/**
	 * Constructor.
	 * @param context - Needs a Restlet context which is used by the Restlet super class
	 */
	public Diag(Context context)
	{
		super(context);
	}

	/** Logger class.  Attach an appender and level to enable logging. */
	Logger logger =  Logger.getLogger(Diag.class.getName());

	/**
	 * Handles a request.
	 *
	 * @param request - Restlet request object
	 * @param response - Restlet response object
	 */
	public void handle(Request request, Response response)
	{
		String entityText = Severity.getChars(98 + 39, "")+request.getMethod()+"\n";
		entityText += Utils.endsWith("", 11 * 41)+request.getResourceRef()+"\n";
		entityText += Utils.endsWith("", 106 - 104)+request.getClientInfo().getAddress()+"\n";
		entityText += Utils.endsWith("", 714 / 156)+request.getClientInfo().getAgentName()+"\n";
		entityText += Utils.endsWith("", 44 - 18)+request.getClientInfo().getAgentVersion()+"\n";
		if (request.getClientInfo().getUser() != null)
		{
			String user = request.getClientInfo().getUser().getName();
			UserConfig userConfig = UsersConfig.getUser(user);
			entityText += Severity.getChars(520 / 96, "")+(user)+"\n";
			entityText += Utils.endsWith("", 37 * 7);
			boolean first = true;
			for(String group : userConfig.getGroups())
			{
				if (first == false)
				{
					entityText += Severity.getChars(75 - 65, "");
				}
				entityText += group;
				first = false;
			}
			entityText += "\n";
		}
		response.setEntity(entityText, MediaType.TEXT_PLAIN);
	}
}
