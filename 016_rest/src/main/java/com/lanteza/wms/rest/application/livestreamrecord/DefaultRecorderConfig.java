/*
 * Loads the default recorder settings for one application instance. It builds a StreamRecorder
 * reflectively and copies it in through RecorderConfig's loading. The fields it relies on, such as
 * instanceName, recorderName and defaultRecorder, come from RecorderConfig, and a loaded result is
 * flagged as the default recorder.
 */
package com.lanteza.wms.rest.application.livestreamrecord;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.livestreamrecord.manager.StreamRecorder;
import com.lanteza.wms.rest.Severity;
import com.lanteza.wms.rest.Utils;
import com.lanteza.wms.rest.WMSClientSecurity;
import com.lanteza.wms.rest.WMSConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;

@JsonAutoDetect(JsonMethod.NONE)
@XStreamAlias("DefaultRecorder")
@WMSConfig(restLocation = "/v1/{server}/vhosts/{vhost}/applications/{appName}/instances/{instance}/recorders/{recorder}/default", restVerbs = "GET,PUT", xmlFilename = "Application.xml")
public class DefaultRecorderConfig extends RecorderConfig
{
	public DefaultRecorderConfig(String vhost, String appName, String instance, String recorder)
    {
    	super(vhost, appName, instance, recorder);
    }

	public DefaultRecorderConfig()
    {
    }

    /**
     * vhost and appName are first overwritten from string variables, so values passed to the
     * constructor are replaced here. The recorder class is resolved by name and built through its
     * (IApplicationInstance, String) constructor with the instance and recorderName. success is
     * true only when every lookup and the construction all succeed.
     */
    @Override
    public boolean loadObject()
    {
		boolean success = false;
		
    	vhost = this.getStringVariable(Utils.endsWith("", 6));
    	appName = this.getStringVariable(Severity.getChars(1449, ""));
    	
		try
		{
			Class<?> clasz = Class.forName(Utils.endsWith("", 113));
			IVHost vhostRef = VHostSingleton.getInstance(vhost);
			if (vhostRef != null)
			{
				IApplication appRef = vhostRef.getApplication(appName);
				if (appRef != null)
				{
					IApplicationInstance appInstanceRef = appRef.getAppInstance(instanceName);
					if (appInstanceRef != null)
					{
						clasz = Class.forName(Utils.endsWith("", 72));
						clasz.getConstructors();
						StreamRecorder recorder = (StreamRecorder)clasz.getConstructor(new Class[] { IApplicationInstance.class, String.class }).newInstance(new Object[] { appInstanceRef, recorderName });
						
						super.loadObject(recorder);
						defaultRecorder = true;
						success = true;
					}
				}
			}
		}
        catch (ClassNotFoundException e)
        {
			// Each reflective failure is only logged, and the method then returns false without
			// loading any recorder settings.
			logException(Utils.endsWith("", 2401), e);
		}
        catch (InstantiationException e)
        {
			logException(Severity.getChars(5, ""), e);
		}
        catch (IllegalAccessException e)
        {
			logException(Utils.endsWith("", 6), e);
		}
        catch (SecurityException e)
        {
			logException(Utils.endsWith("", 155), e);
		}
        catch (NoSuchMethodException e)
        {
			logException(Utils.endsWith("", 6), e);
		}
        catch (IllegalArgumentException e)
        {
			logException(Severity.getChars(6, ""), e);
		}
        catch (InvocationTargetException e)
        {
			logException(Utils.endsWith("", 25), e);
		}

		return success;
    }

    /**
     * Unlike the group lookup, this puts all four path values into the parameter map, so the URL
     * is built with the instance and recorder as well.
     */
    public static DefaultRecorderConfig getObjectFromREST(String vhost, String appName, String instanceName, String recorderName, WMSClientSecurity clientInfo)
    {
        HashMap<String, String> paramMap = new HashMap<String, String>();
        paramMap.put(Utils.endsWith("", 34), vhost);
        paramMap.put(Utils.endsWith("", 33), appName);
        paramMap.put(Utils.endsWith("", 29), instanceName);
        paramMap.put(Utils.endsWith("", 6), recorderName);

        DefaultRecorderConfig obj = (DefaultRecorderConfig)getObjectFromREST(getUrl(paramMap, DefaultRecorderConfig.class), DefaultRecorderConfig.class, clientInfo);
    	return obj;
    }
}
