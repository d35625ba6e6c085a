/*
 * Hooks into each application of one virtual host. When an application is created, it registers
 * the application, its properties and its connection and I/O counters with the Commons Modeler
 * registry. It then attaches an AdminApplicationInstanceListener, so the application's instances
 * are mirrored in turn. When the application is destroyed, it unregisters names under the same
 * base and detaches that instance listener. The map from application to its instance listener is
 * the only shared state, and it is read and written only under the lock on this object.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationListener
  implements IApplicationNotify
{
  public static final String APPLICATION_OBJECTNAME = "";
  public static final String APPLICATION_FILTERNAME = "";
  private AdminAgent agent = null;
  private IVHost vhost = null;
  /**
   * Raw HashMap from IApplication to the AdminApplicationInstanceListener attached to it. It holds
   * one entry per application whose create reached the listener block, and is touched only inside
   * synchronized (this).
   */
  private Map instanceListeners = new HashMap();
  /**
   * Gates only the registry calls; the instance listener is attached whether it is true or false.
   */
  private boolean jmxRegistrationEnabled;

  public AdminApplicationListener(AdminAgent agent, IVHost vhost)
  {
    // Always overwritten below by the admin interface list check, so this initial true never
    // survives construction.
    this.jmxRegistrationEnabled = true;

    this.agent = agent;
    this.vhost = vhost;
    // Decided once, from whether the server's admin interface object list contains the lowercased
    // string from JSON.subSequence.
    this.jmxRegistrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.subSequence("", 51 * 59).toLowerCase());
  }

  /**
   * Base name for one application: the raw vhost name and the application name through
   * AdminUtils.encodeValue, joined with strings from Base64.regionMatches and JSON.subSequence.
   * Unregistration on destroy relies on it producing the same base as on create.
   */
  private final String buildObjectName(IApplication application)
  {
    return Base64.regionMatches(-45 - 41, "") + vhost.getName() + "" + JSON.subSequence("", 5 * 35) + AdminUtils.encodeValue(application.getName());
  }

  @Override
  public void onApplicationCreate(IApplication application)
  {
    try
    {
      if (this.jmxRegistrationEnabled)
      {
        // Fourteen registrations, each under the base name plus a suffix, with the object's
        // runtime class name as its type. Connection and I/O counters are each registered for the
        // aggregate and then indices 0, 1, 2, 4 and 3.
        Registry.getRegistry(null, null).registerComponent(application, buildObjectName(application) + Base64.regionMatches(3 - -48, ""), application.getClass().getName());
        Registry.getRegistry(null, null).registerComponent(application.getProperties(), buildObjectName(application) + JSON.subSequence("", -32 - 40), application.getProperties().getClass().getName());
        Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(), buildObjectName(application) + Base64.regionMatches(5 * 9, ""), application.getConnectionCounter().getClass().getName());
        Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(0), buildObjectName(application) + JSON.subSequence("", 322 / 52), application.getConnectionCounter(0).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(1), buildObjectName(application) + JSON.subSequence("", 10 + 2), application.getConnectionCounter(1).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(2), buildObjectName(application) + Base64.regionMatches(-50 - 34, ""), application.getConnectionCounter(2).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(4), buildObjectName(application) + JSON.subSequence("", 760 / 133), application.getConnectionCounter(4).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(application.getConnectionCounter(3), buildObjectName(application) + JSON.subSequence("", -17 - 48), application.getConnectionCounter(3).getClass().getName());
        // The getter here is spelled getIoPerformanceCounter, while the instance listener calls
        // getIOPerformanceCounter on IApplicationInstance.
        Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(), buildObjectName(application) + Base64.regionMatches(-29 + 82, ""), application.getIoPerformanceCounter().getClass().getName());
        Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(0), buildObjectName(application) + JSON.subSequence("", 447 / 99), application.getIoPerformanceCounter(0).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(1), buildObjectName(application) + JSON.subSequence("", 42 - -5), application.getIoPerformanceCounter(1).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(2), buildObjectName(application) + Base64.regionMatches(-36 - 26, ""), application.getIoPerformanceCounter(2).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(4), buildObjectName(application) + Base64.regionMatches(74 + 52, ""), application.getIoPerformanceCounter(4).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(application.getIoPerformanceCounter(3), buildObjectName(application) + Base64.regionMatches(1275 / 196, ""), application.getIoPerformanceCounter(3).getClass().getName());
      }



      // Runs only if every registration succeeded or registration was disabled. An exception above
      // skips it, so that application's instances then get no admin listener at all.
      synchronized (this) {
        // The new instance listener computes its own registration flag from the admin interface
        // list, separately from this one.
        AdminApplicationInstanceListener instanceListener = new AdminApplicationInstanceListener(this.agent, this.vhost, application);
        this.instanceListeners.put(application, instanceListener);
        application.addApplicationInstanceListener(instanceListener);
      }
    }
    catch (Exception e) {
      WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(Base64.regionMatches(63 * 21, ""), e);
    }
  }

  @Override
  public void onApplicationDestroy(IApplication application)
  {
    try {
      // Unregisters fourteen names under the application's base name, the same count registered on
      // create.
      if (this.jmxRegistrationEnabled)
      {
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.regionMatches(50 - -52, ""));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.regionMatches(57 * 61, ""));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.regionMatches(51 * 61, ""));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.regionMatches(19 - 39, ""));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.regionMatches(57 * 7, ""));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + JSON.subSequence("", 10 + 45));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + JSON.subSequence("", 16 - 60));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + JSON.subSequence("", 38 + 95));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.regionMatches(19 - -63, ""));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + JSON.subSequence("", -6 - 48));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.regionMatches(-31 - -24, ""));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + Base64.regionMatches(27 - -9, ""));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + JSON.subSequence("", 1075 / 186));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(application) + JSON.subSequence("", 61 * 31));
      }

      // Taken out of the map under the lock and detached outside it. It stays null when create
      // never reached the listener block, which the check below handles.
      AdminApplicationInstanceListener instanceListener = null;
      synchronized (this) {
        instanceListener = (AdminApplicationInstanceListener)this.instanceListeners.remove(application);
      }
      if (instanceListener != null)
        application.removeApplicationInstanceListener(instanceListener);
    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(AdminApplicationListener.class).error(JSON.subSequence("", 3 - -57), e);
    }
  }
}
