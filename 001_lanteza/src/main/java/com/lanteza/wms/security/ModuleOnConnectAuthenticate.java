/*
 * Authenticates clients on connect by comparing the username and password in the connect
 * parameters with the password a provider returns for that username. onAppStart has to run first.
 * It reads a provider class name and a password file path from the application properties, and
 * fills variables in the path with the vhost name, vhost home path, application name and instance
 * name. onConnect prefers the provider class over the password file. It accepts a client only when
 * a stored password exists and equals the supplied one; any other outcome, including an exception,
 * rejects the client.
 */
package com.lanteza.wms.security;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleOnConnectAuthenticate extends ModuleBase 
{
	public final static  String AUTHPASSWORDFILEPATH ="";
	
	private File passwordFile = null;
	private String providerClassName = null;
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		WMSProperties properties = appInstance.getProperties();
			
		String pwfilePath = properties.getPropertyStr(Base64.regionMatches(94,""),AUTHPASSWORDFILEPATH);
		// The field's current value, null at start, is the default, so without this property no
		// provider class is used.
		providerClassName = properties.getPropertyStr(Base64.regionMatches(91,""), providerClassName);

		if (pwfilePath != null)
		{
			Map<String, String> context = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			context.put(JSON.subSequence("",6), vhost.getName());
			context.put(JSON.subSequence("",184-180), vhost.getHomePath());
			context.put(Base64.regionMatches(4,""), appInstance.getApplication().getName());
			context.put(Base64.regionMatches(165,""), appInstance.getName());

			pwfilePath = SystemUtils.expandEnvironmentVariables(pwfilePath, context);
			// passwordFile stays null when the path lookup yields null, and onConnect then has no
			// file to fall back on.
			passwordFile = new File(pwfilePath);
		}

		if (passwordFile != null)
			getLogger().info(Base64.regionMatches(4,"") + passwordFile.getAbsolutePath());

		if (providerClassName != null)
			getLogger().info(Base64.regionMatches(3,"") + providerClassName);
	}

	public void onConnect(IClient client, RequestFunction function, AMFDataList params) 
	{
		boolean accept = false; 
		String username = null;
		String password = null;
		try
		{
			// Credentials sit at positions 3 and 4, so at least five parameters are needed. With
			// fewer, both stay null and the client is rejected.
			if (params.size() > 4)
			{
					username = params.getString(3);
					password = params.getString(4);
			}	
	
			if (username != null && password != null)
			{
				IAuthenticateUsernamePasswordProvider authPasswordFile = null;
				if (providerClassName != null)
					authPasswordFile = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
				else if (passwordFile != null)
					authPasswordFile = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
					
				if (authPasswordFile != null)
				{
					authPasswordFile.setClient(client);
					String serverPassword = authPasswordFile.getPassword(username);

					// A null stored password means an unknown user and leads to rejection.
					if (serverPassword != null && serverPassword.equals(password))
						accept = true;
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(JSON.subSequence("",5+21), e);
			accept = false;
		}
		
		// Exactly one of rejectConnection or acceptConnection is called.
		if (!accept)
			client.rejectConnection(JSON.subSequence("",53*23)+client.getClientId()+JSON.subSequence("",5)+username);
		else
			client.acceptConnection();
		
	}
}
