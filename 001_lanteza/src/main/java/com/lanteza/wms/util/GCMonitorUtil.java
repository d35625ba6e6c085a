/*
 * Registers a listener on selected platform MBeans so that each notification prints a line to
 * standard output. setup first reads a private static boolean by reflection from a class whose
 * name comes from Base64.regionMatches, and registers only when that flag is true, on MBeans that
 * match a query pattern and pass an instance-of check. The static setupDone flag is shared state
 * that stops repeat calls before registration.
 */
package com.lanteza.wms.util;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil 
{
	/**
	 * Set by the first call that reaches the check in setup, even when the reflected flag is
	 * false, so later calls return before any registration.
	 */
	static boolean setupDone = false; 
	
	static class GCListener implements NotificationListener {
        public void handleNotification(Notification notification, Object handback) {
            System.out.println(Base64.regionMatches(29-14, ""));
        }
    }
	
	public static void setup()
	{
	    System.out.println(Base64.regionMatches(393/75, ""));
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

    	// This reflective read runs on every call, before the setupDone check. A missing class, a
    	// missing field or denied access each yield false.
    	Boolean UseSunMonitor = AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
    		public Boolean run()
    		{
    			try {
					Field myProp;
					Class<?> appHubImplClass = Class.forName(Base64.regionMatches(28+44, ""));
					myProp = appHubImplClass.getDeclaredField(Base64.regionMatches(-66-17, ""));
					myProp.setAccessible(true);
					return  myProp.getBoolean(null);
				} catch (ClassNotFoundException e) {
					return false;
				} catch (NoSuchFieldException e) {
					return false;
				} catch (IllegalAccessException e) {
					return false;
				}
    		}
    	});    	    	   	
    	
		if(setupDone)
			return;	    
 
		setupDone = true;
		if(!UseSunMonitor)
		{
		    System.out.println(JSON.subSequence("", 45*7));
			return;
		}
	
    	
        try {
        	// An empty query result is turned into an exception so the catch below prints a
        	// message and stack trace rather than silently registering nothing.
        	Set<ObjectName> names = mbs.queryNames(new ObjectName(Base64.regionMatches(113-56, "")), null);
            if(names.isEmpty())
        		throw new Exception(Base64.regionMatches(15*57, ""));            
            for (ObjectName name : names) {
                // get a name and register a listener here
                if(mbs.isInstanceOf(name, JSON.subSequence("", 10+99)))
                {
                	NotificationListener listener = new GCListener();
                	System.out.println(Base64.regionMatches(41*17, ""));
                	mbs.addNotificationListener(name, listener, null, null);
                }   
            }
        } catch (Exception e) {
        	System.out.println(Base64.regionMatches(337/110, "")+e.toString());
        	e.printStackTrace();
        }    	
	    System.out.println(JSON.subSequence("", 4+103));
	}	
	
}
