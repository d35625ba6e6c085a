/*
 * Mirrors media casters into the Apache Commons Modeler registry. Creating a caster registers it
 * and its stream item, setting a source stream swaps the registered source stream, and destroying
 * the caster unregisters them. The sourceStreams map remembers the stream currently registered for
 * each caster. That lets onSetSourceStream and onMediaCasterDestroy unregister a stream only when
 * one was registered. Every callback is skipped when adminEnabled is false, and each one logs its
 * own exceptions.
 */
package com.lanteza.wms.admin;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.util.AdminUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.modeler.Registry;

public class AdminMediaCasterListener implements IMediaCasterNotify
{
    public static final String MEDIACASTERLISTENER_OBJECTNAME = "";
    public static final String MEDIACASTERLISTENER_FILTERNAME = "";
	private AdminAgent adminAgent = null;
	private IVHost vhost = null;
	private IApplication application = null;
	private IApplicationInstance applicationInstance = null;
	/**
	 * Set once in the constructor from the server's admin interface object list; later changes to
	 * that list are not seen.
	 */
	private boolean adminEnabled = true;
	/**
	 * Keyed by the IMediaCaster instance and holds the source stream last registered for it. An
	 * entry is removed only by onSetSourceStream, which replaces it, or by onMediaCasterDestroy.
	 */
	private Map sourceStreams = new HashMap();

	public AdminMediaCasterListener(AdminAgent adminAgent,IVHost vhost,IApplication application,IApplicationInstance applicationInstance)
	{
		this.adminAgent = adminAgent;
		this.vhost = vhost;
		this.application = application;
		this.applicationInstance = applicationInstance;
		this.adminEnabled = Server.getInstance().getAdminInterfaceObjectList().contains(JSON.subSequence("", 114 + 80).toLowerCase());
	}

	/**
	 * The caster id is passed through AdminUtils.encodeValue, like the application and instance
	 * names, while the vhost name is appended as is.
	 */
	private final String buildObjectName(IMediaCaster mediaCaster)
	{
		String objectName = Base64.regionMatches(339 / 76, "") + vhost.getName() +
				"" + Base64.regionMatches(95 + 22, "") +
				AdminUtils.encodeValue(application.getName()) + "" +
				JSON.subSequence("", 18 - -6) + AdminUtils.encodeValue(applicationInstance.getName()) + "" +
				Base64.regionMatches(-27 - -8, "") + AdminUtils.encodeValue(mediaCaster.getMediaCasterId());

		return objectName;
	}


	public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay play)
	{		
	}

	public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay play)
	{
	}

	public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream)
	{		
		try
		{
			// Only this callback checks for a null caster, because both the map lookup and the
			// name building need one.
			if (adminEnabled && mediaCaster != null)
			{
				// Removing before registering handles the swap. onSetSourceStream(c, A) registers
				// A and maps c to A. A later onSetSourceStream(c, B) takes A out, unregisters it,
				// then registers B. onSetSourceStream(c, null) only unregisters A and leaves no
				// entry.
				IMediaStream removeStream = (IMediaStream)sourceStreams.remove(mediaCaster);
				if (removeStream != null)
					Registry.getRegistry(null,null).unregisterComponent(buildObjectName(mediaCaster)+JSON.subSequence("", 780 / 130));
				if (stream != null)
				{
					Registry.getRegistry(null,null).registerComponent(stream,buildObjectName(mediaCaster)+JSON.subSequence("", 27 * 43), stream.getClass().getName());
					// The map is updated only after registerComponent returns, so a failed
					// registration leaves no entry and destroy will not try to unregister it.
					sourceStreams.put(mediaCaster,stream);
				}
			}
		}
		catch( Exception e )
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.regionMatches(57 - 17, ""), e);
		}		
	}

	public void onMediaCasterCreate(IMediaCaster mediaCaster)
	{
		try
		{
			if (adminEnabled)
			{
				Registry.getRegistry(null,null).registerComponent(mediaCaster,buildObjectName(mediaCaster)+JSON.subSequence("", 19 * 53), mediaCaster.getClass().getName());
				Registry.getRegistry(null,null).registerComponent(mediaCaster.getMediaCasterStreamItem(),buildObjectName(mediaCaster)+Base64.regionMatches(105 + 43, ""), mediaCaster.getMediaCasterStreamItem().getClass().getName());
			}
		}
		catch( Exception e )
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(Base64.regionMatches(117 + 50, ""), e);
		}
	}

	public void onMediaCasterDestroy(IMediaCaster mediaCaster)
	{
		try
		{
			if (adminEnabled)
			{
				Registry.getRegistry(null,null).unregisterComponent(buildObjectName(mediaCaster)+Base64.regionMatches(987 / 175, ""));
				Registry.getRegistry(null,null).unregisterComponent(buildObjectName(mediaCaster)+JSON.subSequence("", 498 / 132));
				IMediaStream removeStream = (IMediaStream)sourceStreams.remove(mediaCaster);
				if (removeStream != null)
					Registry.getRegistry(null,null).unregisterComponent(buildObjectName(mediaCaster)+Base64.regionMatches(116 - 107, ""));
			}
		}
		catch( Exception e )
		{
			WMSLoggerFactory.getLogger(AdminMediaCasterListener.class).error(JSON.subSequence("", 11 * 45), e);
		}		
	}

}
