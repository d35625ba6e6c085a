/*
 * Sends JMX notifications about connections that hit a license limit, through one shared
 * NotificationBroadcasterSupport instance. sendConnectionLicenseLimit fills a
 * ConnectionLicenseLimit from the client's vhost, application, instance, IP and referrer. It then
 * sends that object's toString as the message, with the caller's error type as the notification
 * type. getNotificationInfo describes the types this broadcaster declares.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean
{
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";
	
    public static AdminServerNotifier instance = null;
    /**
     * Post-incremented on each send, so the first notification gets 0, the next 1, and so on.
     */
    private int sequenceNumber = 0;
    
    public MBeanNotificationInfo[] getNotificationInfo()
    {
        String[] types = new String[]
        {
       		JSON.subSequence("", 29 * 31),
       		JSON.subSequence("", 915 / 159),
       		Base64.regionMatches(43 + 79, ""),
       		Base64.regionMatches(51 * 3, "")
        };
        MBeanNotificationInfo[] notifications = new MBeanNotificationInfo[1];
        notifications[0] = new MBeanNotificationInfo(types, Base64.regionMatches(49 * 59, ""), "Media Server License Limit Notifier");
        return notifications;
    }

   /**
    * Created on the first call and reused on every later call.
    */
   public static AdminServerNotifier getInstance()
   {
   	if (instance == null)
   		instance = new AdminServerNotifier();
   	return instance;
   }
     
    public static void sendConnectionLicenseLimit(IClient client, String errorType)
	{
    	// A null client sends nothing.
    	if (client != null)
    	{
			ConnectionLicenseLimit connectionLicenseLimit = new ConnectionLicenseLimit();
			connectionLicenseLimit.setVhostName(client.getVHost().getName());
			// Without an application instance, both the instance and the application names are
			// left null.
			connectionLicenseLimit.setApplicationInstanceName(client.getAppInstance()!=null?client.getAppInstance().getName():null);
			connectionLicenseLimit.setApplicationName(client.getAppInstance()!=null?client.getApplication().getName():null);
			connectionLicenseLimit.setIpAddress(client.getIp());
			connectionLicenseLimit.setReferrer(client.getReferrer());
			String logMessage = connectionLicenseLimit.toString();
			
			AdminServerNotifier adminServerNotifier = AdminServerNotifier.getInstance();
	   	// errorType is used as the notification type exactly as passed; it is not checked against
	   	// the declared types.
	   	Notification n = new Notification(errorType, logMessage, adminServerNotifier.sequenceNumber++);
	  		adminServerNotifier.sendNotification(n);
    	}
	}
}
