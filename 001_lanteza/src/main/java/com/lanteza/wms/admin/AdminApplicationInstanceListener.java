/*
 * Mirrors the application instances of one application into the admin side. When an instance is
 * created, it registers the instance, its properties, its connection and I/O counters and its
 * stream manager with the Commons Modeler registry. It then attaches one admin client, media
 * stream, shared object, module and media caster listener to the instance. When the instance is
 * destroyed, it unregisters names under the same base name and detaches those listeners. The five
 * maps, keyed by instance, are the only record of which listener objects were attached, and every
 * access to them holds the lock on this object.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.IApplicationInstanceNotify;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminApplicationInstanceListener
  implements IApplicationInstanceNotify
{
  public static final String APPLICATIONINSTANCE_OBJECTNAME = "";
  public static final String APPLICATIONINSTANCE_FILTERNAME = "";
  /**
   * Context handed to every admin listener this class creates. It is set once in the constructor
   * and never reassigned here.
   */
  private AdminAgent agent = null;
  private IVHost vhost = null;
  private IApplication application = null;
  /**
   * Raw HashMaps from IApplicationInstance to the listener attached to it. HashMap is not
   * thread-safe, so every put and remove below runs inside synchronized (this).
   */
  private Map clientListeners = new HashMap();
  private Map mediaStreamListeners = new HashMap();
  private Map sharedObjectListeners = new HashMap();
  private Map moduleListeners = new HashMap();
  private Map mediaCasterListeners = new HashMap();
  /**
   * Gates only the registry calls. The listener maps and attachments are maintained whether it is
   * true or false.
   */
  private boolean jmxRegistrationEnabled;

  public AdminApplicationInstanceListener(AdminAgent agent, IVHost vhost, IApplication application)
  {
    // This initial true is always overwritten below, so the final value depends only on the
    // server's admin interface object list.
    this.jmxRegistrationEnabled = true;

    this.agent = agent;
    this.vhost = vhost;
    this.application = application;
    // Enabled only when the server's admin interface object list contains the lowercased string
    // from JSON.subSequence. The check runs once, so later changes to that list do not affect this
    // listener.
    this.jmxRegistrationEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.subSequence("", -56 - 28).toLowerCase());
  }

  /**
   * Builds the base name shared by all of one instance's components. It joins strings from
   * Base64.regionMatches and JSON.subSequence with the raw vhost name and the application and
   * instance names, the last two passed through AdminUtils.encodeValue. The name is recomputed on
   * each call, so create and destroy produce the same base only while those three names stay
   * unchanged.
   */
  private final String buildObjectName(IApplicationInstance applicationInstance)
  {
    return Base64.regionMatches(1179 / 186, "") + vhost.getName() + "" + Base64.regionMatches(93 - 23, "") + AdminUtils.encodeValue(application.getName()) + "" + JSON.subSequence("", 22 - -3) + AdminUtils.encodeValue(applicationInstance.getName());
  }

  @Override
  public void onApplicationInstanceCreate(IApplicationInstance applicationInstance)
  {
    try
    {
      // When this is false, registration is skipped but the listener setup further down still
      // runs.
      if (this.jmxRegistrationEnabled)
      {
        // Each call registers one object under the base name plus its own suffix, with the
        // object's runtime class name as its type. Connection counters are registered for the
        // index-less aggregate and then indices 0, 1, 2, 4 and 3, in that order.
        Registry.getRegistry(null, null).registerComponent(applicationInstance, buildObjectName(applicationInstance) + JSON.subSequence("", 11 * 45), applicationInstance.getClass().getName());
        Registry.getRegistry(null, null).registerComponent(applicationInstance.getProperties(), buildObjectName(applicationInstance) + JSON.subSequence("", 59 * 11), applicationInstance.getProperties().getClass().getName());
        Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(), buildObjectName(applicationInstance) + JSON.subSequence("", -59 - 60), applicationInstance.getConnectionCounter().getClass().getName());
        Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(0), buildObjectName(applicationInstance) + Base64.regionMatches(-15 - 30, ""), applicationInstance.getConnectionCounter(0).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(1), buildObjectName(applicationInstance) + JSON.subSequence("", 977 / 250), applicationInstance.getConnectionCounter(1).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(2), buildObjectName(applicationInstance) + JSON.subSequence("", 41 * 27), applicationInstance.getConnectionCounter(2).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(4), buildObjectName(applicationInstance) + Base64.regionMatches(23 * 41, ""), applicationInstance.getConnectionCounter(4).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(applicationInstance.getConnectionCounter(3), buildObjectName(applicationInstance) + JSON.subSequence("", 23 * 59), applicationInstance.getConnectionCounter(3).getClass().getName());
        // I/O counters follow the same pattern as the connection counters: the aggregate first,
        // then indices 0, 1, 2, 4 and 3.
        Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(), buildObjectName(applicationInstance) + JSON.subSequence("", 24 - 41), applicationInstance.getIOPerformanceCounter().getClass().getName());
        Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(0), buildObjectName(applicationInstance) + JSON.subSequence("", 340 / 50), applicationInstance.getIOPerformanceCounter(0).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(1), buildObjectName(applicationInstance) + Base64.regionMatches(1223 / 192, ""), applicationInstance.getIOPerformanceCounter(1).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(2), buildObjectName(applicationInstance) + JSON.subSequence("", 6 - 32), applicationInstance.getIOPerformanceCounter(2).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(4), buildObjectName(applicationInstance) + JSON.subSequence("", 926 / 204), applicationInstance.getIOPerformanceCounter(4).getClass().getName());
        Registry.getRegistry(null, null).registerComponent(applicationInstance.getIOPerformanceCounter(3), buildObjectName(applicationInstance) + JSON.subSequence("", 1283 / 209), applicationInstance.getIOPerformanceCounter(3).getClass().getName());
        // The stream manager is reached through getMediaCasterStreams. If that or any earlier call
        // throws, control jumps to the catch and the listener block below never runs.
        Registry.getRegistry(null, null).registerComponent(applicationInstance.getMediaCasterStreams().getStreamManager(), buildObjectName(applicationInstance) + Base64.regionMatches(19 * 5, ""), applicationInstance.getMediaCasterStreams().getStreamManager().getClass().getName());
      }


      // Reached only when registration succeeded or was disabled. After a registration exception,
      // the instance gets no admin listeners and no map entries.
      synchronized (this)
      {
        AdminClientListener clientListener = new AdminClientListener(this.agent, this.vhost, this.application, applicationInstance);
        // Stored in the map before being added to the instance, so destroy can later look up and
        // remove this exact object.
        this.clientListeners.put(applicationInstance, clientListener);
        applicationInstance.addClientListener(clientListener);

        AdminMediaStreamListener mediaStreamListener = new AdminMediaStreamListener(this.agent, this.vhost, this.application, applicationInstance);
        this.mediaStreamListeners.put(applicationInstance, mediaStreamListener);
        applicationInstance.addMediaStreamListener(mediaStreamListener);

        AdminSharedObjectListener sharedObjectListener = new AdminSharedObjectListener(this.agent, this.vhost, this.application, applicationInstance);
        this.sharedObjectListeners.put(applicationInstance, sharedObjectListener);
        // The same listener object is added twice, once with false and once with true. Destroy
        // removes it with both flag values as well.
        applicationInstance.addSharedObjectListener(sharedObjectListener, false);
        applicationInstance.addSharedObjectListener(sharedObjectListener, true);

        AdminModuleListener moduleListener = new AdminModuleListener(this.agent, this.vhost, this.application, applicationInstance);
        this.moduleListeners.put(applicationInstance, moduleListener);
        applicationInstance.addModuleListener(moduleListener);

        AdminMediaCasterListener mediaCasterListener = new AdminMediaCasterListener(this.agent, this.vhost, this.application, applicationInstance);
        this.mediaCasterListeners.put(applicationInstance, mediaCasterListener);
        applicationInstance.addMediaCasterListener(mediaCasterListener);
      }
    }
    catch (Exception e) {
      // The exception is logged and never reaches the caller of this notification.
      WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(Base64.regionMatches(-44 - 59, ""), e);
    }
  }

  @Override
  public void onApplicationInstanceDestroy(IApplicationInstance applicationInstance)
  {
    try
    {
      // Unregisters fifteen names under the instance's base name, the same count registered on
      // create. A component added to the create list needs its own line here too.
      if (this.jmxRegistrationEnabled)
      {
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + JSON.subSequence("", 1500 / 239));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + JSON.subSequence("", 756 / 115));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + Base64.regionMatches(947 / 204, ""));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + JSON.subSequence("", 25 * 35));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + Base64.regionMatches(18 - 21, ""));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + Base64.regionMatches(107 + 53, ""));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + Base64.regionMatches(-1 - 4, ""));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + Base64.regionMatches(55 * 17, ""));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + Base64.regionMatches(88 - 79, ""));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + JSON.subSequence("", 14 - 12));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + JSON.subSequence("", 1158 / 174));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + JSON.subSequence("", 4 + 10));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + Base64.regionMatches(-27 + 55, ""));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + JSON.subSequence("", 124 - 79));
        Registry.getRegistry(null, null).unregisterComponent(buildObjectName(applicationInstance) + JSON.subSequence("", -44 + 49));
      }
      // Listeners are taken out of the maps under the lock and detached after it is released, so
      // calls into the application instance never run while holding this object's monitor.
      AdminMediaCasterListener mediaCasterListener = null;
      AdminSharedObjectListener sharedObjectListener = null;
      AdminModuleListener moduleListener = null;
      AdminMediaStreamListener mediaStreamListener = null;
      AdminClientListener clientListener = null;
      synchronized (this) {
        clientListener = (AdminClientListener)this.clientListeners.remove(applicationInstance);
        mediaStreamListener = (AdminMediaStreamListener)this.mediaStreamListeners.remove(applicationInstance);
        sharedObjectListener = (AdminSharedObjectListener)this.sharedObjectListeners.remove(applicationInstance);
        moduleListener = (AdminModuleListener)this.moduleListeners.remove(applicationInstance);
        mediaCasterListener = (AdminMediaCasterListener)this.mediaCasterListeners.remove(applicationInstance);
      }

      // A lookup yields null when create never reached the listener block for this instance
      // (registration threw, or create was never called), so each detach is guarded.
      if (clientListener != null)
        applicationInstance.removeClientListener(clientListener);
      if (mediaStreamListener != null)
        applicationInstance.removeMediaStreamListener(mediaStreamListener);
      if (moduleListener != null)
        applicationInstance.removeModuleListener(moduleListener);
      if (mediaCasterListener != null)
        applicationInstance.removeMediaCasterListener(mediaCasterListener);
      // Removed for both flag values, mirroring the two adds made on create.
      if (sharedObjectListener != null) {
        applicationInstance.removeSharedObjectListener(sharedObjectListener, false);
        applicationInstance.removeSharedObjectListener(sharedObjectListener, true);
      }

    }
    catch (Exception e)
    {
      WMSLoggerFactory.getLogger(AdminApplicationInstanceListener.class).error(JSON.subSequence("", 277 / 92), e);
    }
  }
}
