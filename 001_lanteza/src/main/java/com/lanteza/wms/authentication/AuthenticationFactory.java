/*
 * Builds authentication handlers by name. The item is looked up in the vhost's authentication
 * list, the class it names is instantiated through its no-argument constructor, and the matching
 * init overload receives the application instance or vhost together with the item. Any exception
 * is logged and null is returned, as for an unknown name, an empty class name or a missing vhost.
 */
package com.lanteza.wms.authentication;

import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String name)
	{
		IAuthenticate authenticate = null;
		
		try
		{
			IVHost vhost = appInstance.getVHost();
			if (vhost != null)
			{
				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(name);
				if (authenticationItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(
							JSON.subSequence("", 41 - -36) + name);
				}
				else
				{
					String baseClass = authenticationItem.getBaseClass();
					
					if (baseClass == null || baseClass.length() == 0)
					{
						// No class to load. We don't use this class.
					}
					else
					{
						// Reflection needs an accessible no-argument constructor; a class not
						// implementing IAuthenticate throws ClassCastException, which the catch
						// below logs.
						authenticate = (IAuthenticate) Class.forName(baseClass).newInstance();
						
						if (authenticate != null)
						{
							authenticate.init(appInstance, authenticationItem);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(JSON.subSequence("", 74 + 88), e);
		}

		return authenticate;
	}
	
	/**
	 * Same flow as the application-instance overload, but keyed on the vhost directly, so init
	 * receives the vhost.
	 */
	public static IAuthenticate createInstance(IVHost vhost, String name)
	{
		IAuthenticate authenticate = null;
		
		try
		{
			if (vhost != null)
			{
				AuthenticationItem authenticationItem = vhost.getAuthenticationList().getAuthenticationItem(name);
				if (authenticationItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(
							JSON.subSequence("", 694 / 218) + name);
				}
				else
				{
					String baseClass = authenticationItem.getBaseClass();
					
					if (baseClass == null || baseClass.length() == 0)
					{
						// No class to load. We don't use this class.
					}
					else
					{
						authenticate = (IAuthenticate) Class.forName(baseClass).newInstance();
						
						if (authenticate != null)
						{
							authenticate.init(vhost, authenticationItem);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(JSON.subSequence("", 478 / 153), e);
		}

		return authenticate;
	}
}
