/*
 * Keeps one shared registry of IoSession objects, grouped by a mount point string and held by a
 * single static instance. Both static methods lock the instance's map while they run, update the
 * list for a mount point, and log its new size.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	
	/**
	 * A list may hold the same session more than once, and entries stay in the map even after
	 * their list is emptied.
	 */
	private Map<String, List<IoSession>> sessions = new HashMap<String, List<IoSession>>();
	
	public static void addSession(String mountPoint, IoSession session)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> sessions = instance.sessions.get(mountPoint);
			if (sessions == null)
			{
				sessions = new ArrayList<IoSession>();
				instance.sessions.put(mountPoint, sessions);
			}
			
			sessions.add(session);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(Base64.regionMatches(28-(59), "") + mountPoint + Base64.regionMatches(-5-(6), "") + sessions.size());
		}
	}
	
	public static void removeSession(String mountPoint, IoSession session)
	{
		synchronized(instance.sessions)
		{
			List<IoSession> sessions = instance.sessions.get(mountPoint);
			// Removing under an unknown mount point still creates an empty list for it; remove
			// drops only the first matching session, and rc reports whether one was found.
			if (sessions == null)
			{
				sessions = new ArrayList<IoSession>();
				instance.sessions.put(mountPoint, sessions);
			}
			
			boolean rc = sessions.remove(session);
			
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(JSON.subSequence("", 8+9) + mountPoint + Base64.regionMatches(56+115, "") + sessions.size() + "" + rc);
		}
	}
}
